/*
 * Models an encoder block that packs several digital inputs into one integer output whose bit i is
 * set when input i is nonzero. The constructor builds one OUT pin, then calls createInputPins,
 * which also rebuilds the inputs whenever the properties dialog or deserialization changes
 * numberOfInputs. The checkin flag is shared by the dialog, the kernel "BL set" message, the
 * config string and XML serialization. The propertiesDialog field exists only while
 * showPropertiesDialog runs, so getAddress and FieldChangeListener rely on being called during
 * that window.
 */
package nodes.devices;

import connection.ICmd;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class BinaryEncoderNode extends GenericNode {

    /**
     * Toggled when the dialog returns status 2, sent to the kernel as 1/0, exported in the config
     * string and saved as the "CheckIN" attribute.
     */
    boolean checkin = true;
    
    /**
     * Leads every string returned by getConfigString.
     */
    public static final int BIN_ENCDEC_ID = 18;

    public BinaryEncoderNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        this.blockType = CommonDefinitions.blockTypes.BinaryEncoder;
        // Two addresses: the base one matched in execCommand, and base+1, which is the target of
        // the "BL set" message.
        this.addressSpace = 2;
       
        
        // Must be set before CreateWidget, because createInputPins reads it to decide how many IN
        // pins to build.
        this.numberOfInputs = 4;
        CreateWidget();
        createCodici();

    }
    /**
     * Reads the dialog's text field, so it only works while propertiesDialog is non-null.
     */
    public String getAddress() {
        String newAddress = ((GenericBlockDialog)this.propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    @Override
    public void showSimulationDialog() {
        // The simulation dialog is built and cleared before the base class shows it.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();
    }

    private void CreateWidget() {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Encoder");

        getScene().addNode(this);
        
        //OUTPUT creare il pin in uscita
        String pinLabel="OUT";
        // The scene-wide counter is incremented before use, so if it was 7 this pin gets "pin8"
        // and IDs stay unique across nodes.
        String pinID="pin"+(scene.pinIDCounter+=1);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        
        createInputPins();

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);

    }
    
    /**
     * Rebuilds all input pins to match numberOfInputs: it drops their edges, widgets and list
     * entries, then creates IN1..INn, leaving the OUT pin in place.
     */
    private void createInputPins(){
        //cancello eventuali link con i pin di ingresso
        for (AFOPin pin : pinList) {
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                // Edges are removed first, so no edge in the scene still points at a pin about to
                // leave pinList.
                ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(pin, false, true);
                for(AFOEdge edge : edgeList){
                    scene.removeEdge(edge);
                }
            }
        }
        
        //cancello i widget in ingresso del nodo e i nomi
        ((AFONodeWidget) widget).clearInputPins();
        ((AFONodeWidget) widget).getModuleINPinNames().removeChildren();
        
        //cancello i pin di ingresso
        for (int k = 0; k < pinList.size(); k++) {      
            if (pinList.get(k).getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                // After a removal the next pin shifts into slot k, so k is stepped back to test
                // it; with [OUT, IN1, IN2] both inputs are removed.
                pinList.remove(k);
                k--;
            }
        }
        
        //creo i nuovi pin in ingresso
        for (int i = 1; i <= numberOfInputs; i++) {
            String pinLabel="IN"+i;
            String pinID="pin"+(scene.pinIDCounter+=1);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("IN"+i);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        }
        
                
        // Sets the parent on every pin, including the OUT pin built earlier.
        for (AFOPin pin : pinList) {
            pin.setParentNode(this);
        }

        // Pin values are reset and the scene revalidated so the widget shows the new pin layout.
        resetPinValues();        
        scene.validate();
    }

    /**
     * Reuses the generic block dialog: only field 2 (input count, checked live by
     * FieldChangeListener) and chk1 (the checkin flag) are shown.
     */
    private void CreatePropertiesDialog() {
        propertiesDialog = new GenericBlockDialog(null, true,this);

        ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).lblField1.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).txtField1.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).lblField2.setText("Number of Inputs :");
        ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).txtField2.getDocument().addDocumentListener(new FieldChangeListener());
        ((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).chk1.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).chk1.setSelected(checkin);
        ((GenericBlockDialog) propertiesDialog).chk1.setText("Controllo ingresso non valido.");

    }

    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        requestData(); //--- Request!

        ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((GenericBlockDialog) propertiesDialog).comboSubType.setEnabled(!kernelConnected);
        ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);

        ((GenericBlockDialog) propertiesDialog).txtField2.setText("" + numberOfInputs);
        
        ((GenericBlockDialog) propertiesDialog).btnOk.setEnabled(!kernelConnected);
        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);

        // Return status 2 flips checkin whatever state the checkbox shows.
        if(((GenericBlockDialog) propertiesDialog).getReturnStatus() == 2) {
            if(checkin){
                checkin = false;
            }else{
                checkin = true;
            }
        }
        
        // Status 1 is OK; if no field changed, the method returns here and leaves addresses and
        // pins untouched.
        if (((GenericBlockDialog) propertiesDialog).getReturnStatus() == 1) {

            if (!((GenericBlockDialog) propertiesDialog).fieldChanged) {
                return;
            }

            // Rebuilds the address range from the typed base; base 40 with addressSpace 2 gives
            // [40, 41].
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }

            propertiesDialog.setVisible(false);
            scene.sceneChanged();
            int check;
            if(checkin){
                check = 1;
            }else{
                check = 0;
            }
            if (kernel != null && kernel.isConnected()) {
                commandQueue.clear();

                // Sent to the second address, e.g. "<BL set 41 1 >" when checkin is true.
                String msg = "<BL set " + addressList.get(1) + " " + check+   " >";
                commandQueue.add(msg);
                sendMessageQueue(true);
            }

            // Parsed as a float and truncated, so "5.7" gives 5; pins are rebuilt only for a count
            // above 1 that differs from the current one.
            int newNIns =  (int) Float.parseFloat(((GenericBlockDialog) propertiesDialog).txtField2.getText());
            if(newNIns>1 && newNIns != numberOfInputs){
                this.numberOfInputs = newNIns;
                createInputPins();
            }
        }

        // Dropping the dialog means getAddress and the listener can't be used until the dialog is
        // shown again.
        propertiesDialog = null;

    }
    
    @Override
    public String getConfigString(int deviceIndex) throws Exception{

        //devo esportare le configurazioni sotto forma di una stringa
        String retVal ="";

	// Here checkin true is encoded as 0 and false as 1.
	int check;
	if(checkin){
            check = 0;
        }else{
            check = 1;
        }

        // Fields follow the ID and common data: one state variable, initial condition 0.0, then
        // the check code.
        retVal += BIN_ENCDEC_ID+" "+getCommonData()+
                1.0+" "+//num di variabili di stato
                0.0+" "+ // condizione iniziale
                check; // codice passato alla transition function
        return retVal;

    }
    
    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        // Any message for this node returns true, even when its ADDRESS isn't the base address and
        // nothing is parsed.
        if (!isMsgForMe(cmd)) {
            return false;
        }
    
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        }

        return true;
    }    
    
    class FieldChangeListener implements DocumentListener {

        /**
         * Counts above this are rejected by control().
         */
        private int MAX_INPUTS = 16;

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Only insertions trigger validation; deleting characters leaves the OK button as it
            // was.
            control();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {

        }

        @Override
        public void changedUpdate(DocumentEvent e) {

        }

        /**
         * E.g. "20" exceeds 16 and "abc" fails to parse, so both show the error and disable OK;
         * "1" silently disables OK; "4" enables it.
         */
        public void control() {
            int nOfIn =0;
            try {
                nOfIn = (int) Float.parseFloat(((GenericBlockDialog)propertiesDialog).txtField2.getText());
                if(nOfIn > MAX_INPUTS)throw new Exception("Max Num Inputs");
                if(nOfIn < 2){
                    ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
                }else{
                    ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(true);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Errore nel campo Numero Ingressi", "Errore", JOptionPane.ERROR_MESSAGE);                
                ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
            } 
            
        }
    }
    
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception
    {
        SceneSerializer.setAttribute(document, nodeElement, "NOfInputs",""+numberOfInputs);
        SceneSerializer.setAttribute(document, nodeElement, "CheckIN",""+checkin);
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception
    {
        // A missing attribute falls back to the constructor's default of 4 inputs.
        String nOfInputs = SceneSerializer.getAttributeValue(node, "NOfInputs");
        if (nOfInputs == null) {
            this.numberOfInputs = 4;
        } else {
            this.numberOfInputs = Integer.parseInt(nOfInputs);
        }
            
        //creo i pin
        createInputPins();
        
        // Any value other than "false", including a missing one, leaves checkin true.
        String checkinstring = SceneSerializer.getAttributeValue(node, "CheckIN");
        if (checkinstring == null) {
            checkin = true;
        } else if (checkinstring.equals("true")) {
            checkin = true;
        }else if (checkinstring.equals("false")) {
            checkin = false;
        }else{
            checkin = true;
        }
    }

     @Override
    public void simulate() {
        super.simulate();
        
        // Each input counts only if connected and valid; e.g. inputs 1, 0, 0.5, 0 set bits 0 and
        // 2, giving 5.
        int output = 0;
        for(int i = 0; i < inputData.size(); i++) {
            double input = 0;
            if(this.isInputConnected(i) && inputData.get(i).isValid) {
                input = inputData.get(i).data;
            }
            if(input!=0){
               output |= 1 << i;
            }
        }
        
        // The packed integer goes into output slot 0, marked valid, before the outputs are
        // propagated.
        m_Data.set(0, new GenericNode.SimData(output,true));
        updateSimOutputs();
    }

}
