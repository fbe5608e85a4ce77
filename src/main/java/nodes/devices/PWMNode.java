package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SpinnerNumberModel;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.DelayDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * PWM block: the output is 1 while the duty input is above a 0..100 ramp that restarts every
 * sample period. It uses three consecutive registers, and the sample time is held in the third.
 */
public class PWMNode extends GenericNode {

    private String sampleTimeMs = "100";
    private  static AppOptions options = new AppOptions();
    public static final int DELAY_ID = 0x35;


    ArrayList<Double> m_SampledDataVector;
    Double m_LastReset;
    SimTimer m_SampleTimer;
    private double m_PeriodMs;


    public PWMNode(String nodeID, String nodeString, AFOGraphPinScene aScene) {
        super(nodeID, nodeString, aScene);
        
        blockType = CommonDefinitions.blockTypes.PWM;
        
        // Define here the number of interface registers for this device
        addressSpace = 3;
        // One input per register, matching the three input pins: In, Sample Time and Reset.
        numberOfInputs = addressSpace;

        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        
        createCodici();
        codici.add("SampleTime");

        setList(codici);

        CreateWidget();


    }

    public String getAddress() {
        String newAddress = ((DelayDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget() {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("PWM Node");
        getScene().addNode(this);
        String pinLabel, pinID;
        AFOPin newPin;

        // Adding output pin to the widget
        pinLabel = "OUT";
        // The pre-increment hands out a new scene-wide pin id before it is used, so every pin id
        // is distinct.
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT); // Create a new output pin
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin); // Add to pinList (for further processing)
        getScene().addPin(this, newPin);


        // Adding inputs pin to the widget
        pinLabel = "In";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT); // Create a new input pin
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN1");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin); // Add to pinList (for further processing)
        getScene().addPin(this, newPin);


        pinLabel      = "Sample Time";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin        = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT); // Create a new input pin
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN2");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin); // Add to pinList (for further processing)
        getScene().addPin(this, newPin);


        pinLabel      = "Reset";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin        = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT); // Create a new input pin
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN3");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin); // Add to pinList (for further processing)
        getScene().addPin(this, newPin);


        ((AFONodeWidget) widget).setSubType("" + sampleTimeMs);
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);


    }

    /*
    Create custom properties dialog
     */

    private void CreatePropertiesDialog() {
        // crea propDialog custom
        propertiesDialog = new DelayDialog(null, true, this);
        // load locale and message bundle
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

        // The spinner allows 100 to 3600000 ms (one hour) in 1 ms steps. The initial 100 is
        // replaced below by the stored sample time.
        Integer value = new Integer(100);
        Integer min = 100;
        Integer max = 3600000;
        Integer step = 1;

        SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
        // aggiorna il model e le etichette
        ((DelayDialog) propertiesDialog).spnrDelay.setModel(model);
        ((DelayDialog) propertiesDialog).lblRit.setText("Sample Time (ms)");
        ((DelayDialog) propertiesDialog).lblDefVal.setVisible(false);
        ((DelayDialog) propertiesDialog).spnrDelay.setValue(Integer.parseInt(sampleTimeMs));


        // rende invisibili widgets relative a Default Value
        ((DelayDialog) propertiesDialog).comboTimeBase.removeAllItems();
        ((DelayDialog) propertiesDialog).comboTimeBase.setVisible(false);
        ((DelayDialog) propertiesDialog).txtDefVal.setVisible(false);
        ((DelayDialog) propertiesDialog).indexLabel.setVisible(false);
    }

    @Override
    public void showPropertiesDialog() throws Exception {

        // The dialog is rebuilt on every opening and set to null at the end, so execCommand only
        // updates the spinner while the dialog exists.
        CreatePropertiesDialog();

        requestData();

        ((DelayDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((DelayDialog) propertiesDialog).spnrDelay.setValue(Integer.parseInt(sampleTimeMs));

        // lancia popup
        ((DelayDialog) propertiesDialog).showDialog();

        if (((DelayDialog) propertiesDialog).getReturnStatus() == 1) {
            // Nothing was edited, so the addresses and the device are left unchanged.
            if(!((DelayDialog) propertiesDialog).fieldChanged){ propertiesDialog = null; return; }
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                // Addresses are consecutive from the typed base, e.g. base 40 gives 40, 41, 42. A
                // non-numeric base throws NumberFormatException.
                addressList.add(baseAddress + i);
            }
            int value = addressList.size();
            // value is a temporary debug variable
            propertiesDialog.setVisible(false);

            sampleTimeMs = ((DelayDialog) propertiesDialog).spnrDelay.getValue().toString(); // ms
            ((AFONodeWidget) widget).setSubType(sampleTimeMs);

            if (kernel != null && kernel.isConnected()) {
                commandQueue.clear();
                // The sample time goes to the third register as a float, e.g. 250 at base 40 sends
                // "<BL set 42 250.0 >".
                String msg = "<BL set " + addressList.get(2) + " " + Float.parseFloat(sampleTimeMs) + " >";
                commandQueue.add(msg);
                sendMessageQueue(true);

            } else {
                // Signal to scene the node changed
                scene.sceneChanged();
            }
        }
        propertiesDialog = null;
    }


    @Override
    public String getConfigString(int numOfDevice) throws Exception {
        String retVal = "";
        // DELAY_ID concatenates in decimal (53), followed by the common data and the sample time
        // in ms.
        retVal += "" + DELAY_ID + " " + getCommonData();
        retVal += sampleTimeMs;
        return retVal;
    }


    @Override
    public Element serializeNode(Document doc, Element nodeElement) throws Exception {
        // Write info inside module element
        SceneSerializer.setAttribute(doc, nodeElement, "SampleTime" , sampleTimeMs);

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {

        try {
            // A missing or unreadable attribute falls back to the 100 ms default.
            sampleTimeMs = SceneSerializer.getAttributeValue(node, "SampleTime");
        } catch (Exception ex) {
            sampleTimeMs = "100";
            ex.printStackTrace();
        }

        ((AFONodeWidget) widget).setSubType(sampleTimeMs);
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        /*
         Method override to execute commands targeted to this node. Here we execute
         specific commands...
        */

        // filter out commands not targeted to this node
        if (!isMsgForMe(cmd)) return false;

        // take appropriate action based on commands content...

        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            // command is related to IO or debugVar or default
            parseStandardBlockCmd(cmd);
        } else if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString())) {
            // third register holds the sample time (in ms)
            int delay = (int) Float.parseFloat(cmd.getValue("TOKEN3"));
            sampleTimeMs = ((Integer)delay).toString();
            ((AFONodeWidget) widget).setSubType(sampleTimeMs);
            // is propDialog opened??
            if (propertiesDialog != null) {
                // update sampleTime value...
                ((DelayDialog) propertiesDialog).spnrDelay.setValue(Integer.parseInt(sampleTimeMs));
            }
        }
        return true;
    }


    /**
     * The ordinal (0) is what GetParameter receives, so reordering entries changes which parameter
     * is read.
     */
    enum e_Params { PWM_SAMPLETIMEMS, ; }

    public void initSimulation() {
        super.initSimulation();

        // initialize variables
        registerArray.add(Double.parseDouble(sampleTimeMs));    // sample time in milliseconds
        registerArray.add(0.0);

        //initialize local data
        m_SampledDataVector = new ArrayList<>();

        // instantiate sampling timer
        m_SampleTimer = new SimTimer();
        m_LastReset = 0.0;
        m_PeriodMs = Double.parseDouble(sampleTimeMs);
    }

    public void simulate(){
        super.simulate();

        SimData out = GetMData(0);
        out.data = 0.0;
        out.isValid = true;
        double rampVal = 0.0, inVal= 0.0, reset =0.0;

        // Rearming at the end of each period restarts the elapsed time, so the ramp runs from 0 up
        // to 100 again.
        if ( m_SampleTimer.isTimerExpired()) {
            RearmTimer();
        }

        // now compute PWM value
        long timeElapsed = m_SampleTimer.GetTimeElapsed();
        // The ramp is the elapsed share of the current period in percent, e.g. 100 ms into 250 ms
        // gives 40. An input of 60 then yields 1, so the input acts as a duty cycle in percent.
        rampVal = timeElapsed*100.0/m_PeriodMs;
        // read data input
        if(isInputConnected(0)){
            // An unconnected input or a failed read counts as 0, which keeps the output at 0.
            inVal = 0.0;
            try {
                inVal=GetInputData(0);
            } catch (Exception ex) { }
        }
        if(inVal > rampVal) out.data = 1.0;
        else out.data = 0.0;
        // reset if needed
        // read data input
        if(isInputConnected(2)){
            inVal = 0.0;
            try {
                reset=GetInputData(2);
            } catch (Exception ex) { }
        }
        // Any nonzero Reset forces the output to 0 for this step only. The timer keeps running.
        if(reset != 0.0){
            out.data = 0.0;
            out.isValid = true;
        }

        SetMData(0, out);
        updateSimOutputs();
    }


    /**
     * The Sample Time input, when connected, overrides the stored period for the next cycle. The
     * int cast truncates, e.g. 99.9 becomes 99 ms.
     */
    void RearmTimer(){
        double tmrVal = GetParameter(e_Params.PWM_SAMPLETIMEMS.ordinal()); // stored value is already [ms]
        // process additional sample time data input
        if(isInputConnected(1)){
            try {
                tmrVal = GetInputData(1); // tmrval [ms]
            }catch (Exception ex){ }
        }
        m_PeriodMs = (int)tmrVal;
        m_SampleTimer.setTimer((int)tmrVal);    // period in [ms]
    }

    @Override
    public void showSimulationDialog(){
        // The dialog is created and cleared before the base class shows it.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();
    }
}
