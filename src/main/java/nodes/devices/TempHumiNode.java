/*
 * Models a combined temperature and humidity device block in the scene graph. Construction builds
 * a widget with two output pins and reserves three consecutive addresses, which the properties
 * dialog can move to a new base. The configuration string identifies the block by type code 28. On
 * each simulation step, two output channels are filled: the first from waveGenerator() and the
 * second from waveGenerator1(), whose shape, period, amplitude and offset live in fields that the
 * simulation dialog edits and the XML load and save methods persist. The properties dialog is
 * rebuilt on every open and dropped on close, so getAddress only works while one exists.
 */
package nodes.devices;

import connection.ICmd;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.SimInputFrame;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class TempHumiNode extends DeviceNode {

    /**
     * Holds the constructor's label; createWidget uses it as the widget name, so it must be
     * assigned before createWidget runs.
     */
    private String type;
  
    /**
     * Type code written first in getConfigString.
     */
    public static final int  TempUmi_ID = 28;
    
    /**
     * Sets type and the block fields before createWidget, which reads type; the addressSpace of 3
     * is how many consecutive addresses showPropertiesDialog rebuilds.
     */
    public TempHumiNode(String id, String label, String analogID, AFOGraphPinScene scene) {
        super(id, label, analogID, scene);
        
        type = label;
        
        blockType = CommonDefinitions.blockTypes.TempHumi;
        
        numberOfInputs = 0;
        createWidget();  
        
        addressSpace = 3;
        createCodici();
    }

    /**
     * Builds a new dialog with the generic combo, the value field, their labels and the index
     * label hidden, leaving the address field as the only editable input; the hidden combo is
     * still loaded with deviceID as its single item.
     */
    private void CreatePropertiesDialog() {
        
        propertiesDialog = new SimplePropertiesDlg(null, true, deviceID, this);
        ((SimplePropertiesDlg)propertiesDialog).jLabel1.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);

        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
 
    }

    /**
     * Reads the address text straight from the dialog; once showPropertiesDialog returns normally
     * propertiesDialog is null, so calling this afterwards throws a NullPointerException.
     */
    public String getAddress() {
        String newAddress = ((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    /**
     * Names the widget, registers the node with the scene, then adds two output pins in fixed
     * order: T with pin ID string OUT1, then H with OUT2, so pinList index 0 is T and index 1 is
     * H. Each pin takes the next scene-wide number from the pre-incremented scene.pinIDCounter, so
     * a counter at 4 yields pin5 and pin6.
     */
    private void createWidget (){
        
        widget = new AFONodeWidget(this.getScene());
        ((AFONodeWidget)widget).setName(type);
        
        //Aggiunge il blocco alla scena come nodo
        getScene().addNode(this);
         
        String pinLabel = "T";
        String pinID = "pin" + (++scene.pinIDCounter);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        
        pinLabel = "H";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT2");
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        
        ((AFONodeWidget)widget).setSubType(deviceID);
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }
    

    /**
     * Seeds the address field from addressList.get(0), so addressList must hold at least one
     * entry. Only an OK return (status 1) with a changed field rewrites addressList as
     * addressSpace consecutive values from the typed base: base 40 gives 40, 41, 42. A non-numeric
     * address throws NumberFormatException out of the method before propertiesDialog is cleared.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        
        propertiesDialog.setVisible(true);
        if (((SimplePropertiesDlg)propertiesDialog).getReturnStatus() == 1) {
            
            if (((SimplePropertiesDlg)propertiesDialog).fieldChanged) {
                
                int baseAddress = Integer.parseInt(this.getAddress());
                addressList.clear();
                for (int i=0; i < addressSpace; i++) addressList.add(baseAddress + i);
                
                int z = addressList.size();
                
                propertiesDialog.setVisible(false);
            }
            
            
        }
        
        // Drops the dialog so the next open builds a new one from current state.
        propertiesDialog = null;
    }

    /**
     * Ignores deviceIndex; the result is the type code, a space, getCommonData() and a trailing
     * space, e.g. "28 " + getCommonData() + " ".
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        retVal += TempUmi_ID + " " + this.getCommonData() + " ";
        
        return retVal;
    }

    /**
     * Returns false with no side effects when isMsgForMe rejects the command; otherwise hands it
     * to parseStandardBlockCmd and reports it handled.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception 
    {
        if(!isMsgForMe(cmd)) return false;

        parseStandardBlockCmd(cmd);
        
        return true;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        
    }

    ////////////////////////////////////////////////////////
    // XML Load and Save functions
    ////////////////////////////////////////////////////////
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception 
    {
        // Campionatura
        SceneSerializer.setAttribute(document, nodeElement, "simInputType1", this.simInputType1.toString());
        // Settings are written as their stored strings and the shape by its enum name, which
        // deserializeNode matches back by toString.
        SceneSerializer.setAttribute(document, nodeElement, "simInputPeriod1", this.simInputPeriod1);
        SceneSerializer.setAttribute(document, nodeElement, "simInputAmplitude1", this.simInputAmplitude1);
        SceneSerializer.setAttribute(document, nodeElement, "simInputOffset1", this.simInputOffset1);
        
        serializeSimParams(document,nodeElement);   // Parametri di simulazione
        return nodeElement;
    }

    /**
     * Restores deviceID from driverID and pushes it to the widget subtype. Each generator
     * attribute is optional: a missing one keeps the current field value, and a shape name
     * matching no SIM_IN_TYPES constant leaves simInputType1 unchanged.
     */
    @Override
    public void deserializeNode(Node node) throws Exception 
    {
        deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        ((AFONodeWidget)widget).setSubType(deviceID);
        
        String param;
        
        param = SceneSerializer.getAttributeValue(node, "simInputType1");
        if (param != null) {
            for (SimInputFrame.SIM_IN_TYPES it : SimInputFrame.SIM_IN_TYPES.values()) {
                if (it.toString().equals(param)) {
                    this.simInputType1 = it;
                    break;
                }
            }
        }
        
        param = SceneSerializer.getAttributeValue(node, "simInputPeriod1");
        if (param != null)
            this.simInputPeriod1 = param;
        
        param = SceneSerializer.getAttributeValue(node, "simInputAmplitude1");
        if (param != null)
            this.simInputAmplitude1 = param;

        param = SceneSerializer.getAttributeValue(node, "simInputOffset1");
        if (param != null)
            this.simInputOffset1 = param;
                
        this.deserializeSimParam(node);
    }
    
    /////////////////////////////////////////
    // Simulazione
    /////////////////////////////////////////
    
    private SimInputFrame.SIM_IN_TYPES simInputType1 = SimInputFrame.SIM_IN_TYPES.Costant;
    /**
     * Generator settings are kept as text and parsed on every waveGenerator1 call. The period is
     * in seconds, since elapsed milliseconds are divided by 1000 before use. The defaults give a
     * constant output of 1.0.
     */
    private String simInputPeriod1 = "60.0";
    private String simInputAmplitude1 = "1.0";
    private String simInputOffset1 = "0.0";
    
    
    /**
     * Calls super first, then installs a new SimTimer, whose elapsed milliseconds waveGenerator1
     * reads.
     */
    @Override
    public void initSimulation() {
        super.initSimulation();                 
        this.simInputTimer = new SimTimer();
        simDialog.setTitle(deviceID);
    }

    @Override
    public void simulate() {
        super.simulate();       // Lasciare sempre in testa, gestisce il tempo
        
        // 
        // Genera i segnali simulati di temperatura e umidita'
        //
        SimData out = GetMData(0);
        SimData out1 = GetMData(1);
        
        // Channel 0 comes from waveGenerator() and channel 1 from waveGenerator1(); both are
        // flagged valid and stored back with SetMData before updateSimOutputs.
        double x = waveGenerator();
        out.data = x;
        out.isValid = true;
        
        x = waveGenerator1();
        out1.data = x;
        out1.isValid = true;
        
        SetMData(0,out);
        SetMData(1,out1);
        updateSimOutputs();
        
    }
    
    /**
     * The dialog must be created and its tab titles and fields filled from the saved settings
     * before super.showSimulationDialog, so the user starts from the current values.
     */
    @Override
    public void showSimulationDialog() {
        this.createSimulationDialog();
        
        this.simDialog.tabbedPaneMain.setTitleAt(0, "Temp");
        this.simDialog.tabbedPaneMain.setTitleAt(1, "Hum");
                
        simDialog.comboWaveType1.setSelectedItem(simInputType1);
        simDialog.txtAmplitude1.setText(simInputAmplitude1);
        simDialog.txtOffset1.setText(simInputOffset1);
        simDialog.txtPeriod1.setText(simInputPeriod1);
       
        super.showSimulationDialog();
    }
    
    /**
     * Copies the edited settings back after super handles the close; the text is stored as typed,
     * so a non-numeric entry only fails later when waveGenerator1 parses it.
     */
    @Override
    protected void simDialogClosed() {
        super.simDialogClosed();
        
        simInputType1 = (SimInputFrame.SIM_IN_TYPES)simDialog.comboWaveType1.getSelectedItem();
        simInputAmplitude1 = simDialog.txtAmplitude1.getText();
        simInputOffset1 = simDialog.txtOffset1.getText();
        simInputPeriod1 = simDialog.txtPeriod1.getText();
    }
    
     // Funzione di riferimento per il generatore di segnali
    double waveGenerator1() {
        // Computes the value for the selected shape at elapsed time t in seconds; any shape not
        // handled below returns 0.
        int nOfSines = 1;
        double x = 0;
        
        // Parsed for every shape, so a non-numeric period throws NumberFormatException even for
        // Costant. A period of 0 makes the angle infinite or NaN, so any shape that uses it
        // returns NaN.
        double period = Double.parseDouble(simInputPeriod1);
        
        // Sawtooth from its Fourier series: 50 alternating-sign harmonics scaled by 2/π, rising
        // from -1 to 1 each period before amplitude and offset are applied. With period 60 and t
        // of 15 s the phase is 90°, where the series approaches 0.5.
        if (simInputType1 == SimInputFrame.SIM_IN_TYPES.SawTooth1) {
            nOfSines = 50;
            double t = (double)simInputTimer.GetTimeElapsed();
            t = t / 1000.0;
            for (int k= 1; k <= nOfSines; k++) {
                x = x + ( (Math.pow(-1.0, k+1)) * Math.sin(Math.toRadians(k*t*360/period)) / k);
            }
            x = x * (2.0/Math.PI);
            x = x * Double.parseDouble(simInputAmplitude1) + Double.parseDouble(simInputOffset1);
            
        }
        else if (simInputType1 == SimInputFrame.SIM_IN_TYPES.SawTooth2) {
            nOfSines = 50;
            double t = (double)simInputTimer.GetTimeElapsed();
            t = t / 1000.0;
            for (int k= 1; k <= nOfSines; k++) {
                x = x + ( (Math.pow(-1.0, k+1)) * Math.sin(Math.toRadians(k*t*360/period)) / k);
            }
            x = x * (2.0/Math.PI);
            
            // SawTooth2 negates the same series, giving a falling ramp.
            x = (-1.0*x) * Double.parseDouble(simInputAmplitude1) + Double.parseDouble(simInputOffset1);
            
        }
        else if (simInputType1 == SimInputFrame.SIM_IN_TYPES.Sinusoidal) {
           
            double t = (double)simInputTimer.GetTimeElapsed();
            t = t / 1000.0;
            
            // With period 60 and t of 15 s the angle is 90°, so x is 1 and the output is amplitude
            // plus offset.
            x =  Math.sin(Math.toRadians(t*360/period));
            x = x * Double.parseDouble(simInputAmplitude1) + Double.parseDouble(simInputOffset1);
        }
        
        else if (simInputType1 == SimInputFrame.SIM_IN_TYPES.Costant) {
           
            // Constant output is the amplitude alone; the offset is not added.
            x = Double.parseDouble(simInputAmplitude1);
                        
        }
        else if (simInputType1 == SimInputFrame.SIM_IN_TYPES.Triangle) {
            // Triangle uses 26 odd harmonics (k from 0 to 25, frequency 2k+1) with alternating
            // signs and inverse-square weights, scaled by 8/π² so the peak at a quarter period
            // reaches 1.
            nOfSines = 25;
            double t = (double)simInputTimer.GetTimeElapsed();
            t = t / 1000.0;
            for (int k= 0; k <= nOfSines; k++) {
                x = x + (Math.pow(-1.0, k)) * Math.sin(Math.toRadians((2*k+1)*t*360.0/period))/Math.pow((2*k+1),2.0);
            }
            x = x * (8.0/Math.pow(Math.PI, 2.0));
            x = x * Double.parseDouble(simInputAmplitude1) + Double.parseDouble(simInputOffset1);
        }
        else if (simInputType1 == SimInputFrame.SIM_IN_TYPES.Square) {
            // Square sums the 25 odd harmonics 1 to 49 with weights 1/k and no 4/π factor, so its
            // plateaus sit near π/4, about 0.785.
            nOfSines = 50;
            double t = (double)simInputTimer.GetTimeElapsed();
            t = t / 1000.0;
            for (int k= 1; k <= nOfSines; k=k+2) {
                x = x + ( Math.sin(Math.toRadians(k*t*360/period)) / k);
            }
            
            // Plateau values beyond ±0.75 snap to ±1; samples near the edges that fall inside that
            // band pass through unchanged.
            if (x > 0.75) x = 1.0;
            else if (x < -0.75) x = -1.0;
            
            x = x * Double.parseDouble(simInputAmplitude1) + Double.parseDouble(simInputOffset1);
        }     
        
        return x;
    }
    
    
}
