/*
 * Models a communication-check device block with one output pin, "Comm OK", and a timeout in
 * seconds kept as text. The constructor builds the widget and registers the node and its pin with
 * the scene. The properties dialog edits the base address and the timeout; on a confirmed change
 * it rebuilds a three-entry address list and, when a kernel is connected, sends the timeout to the
 * third address. Incoming commands on that third address overwrite the timeout. The timeout is
 * also written into the config string and saved as the "Timeout" attribute.
 */
package nodes.devices;

import connection.ICmd;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;
import nodes.gui.SimInputFrame;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class CheckCommNode extends DeviceNode{
        
    /**
     * Default timeout. It is checked with Float.parseFloat only on the dialog path; execCommand
     * and deserializeNode assign it unchecked.
     */
    private String value = "60.0";
    
    
    /**
     * Leading token of the string built by getConfigString.
     */
    public static final String CHECKCOMM_ID = "45";
    
    public CheckCommNode( String id, String label, String UID ,AFOGraphPinScene scene) {
        super(id,label,"CheckComm", scene);

        CreateWidget();

        blockType = CommonDefinitions.blockTypes.CheckComm;
       
        numberOfInputs=0;
        
        // The dialog expands the base address into this many consecutive entries, e.g. base 100
        // gives 100, 101, 102; index 2 (102) is the timeout address used for sending and
        // receiving.
        addressSpace= 3;
        
        createCodici();
        codici.add("Timeout");
        
        
    }
    
    public String getAddress() {
        // Reads the dialog field, so it works only while propertiesDialog is set, i.e. during
        // showPropertiesDialog.
        String newAddress = ((GenericBlockDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    private void CreateWidget () {
           widget = new AFONodeWidget(getScene());
                  
         ((AFONodeWidget)widget).setName("Check Comm");
         
         AFOPin newPin = null;        String pinLabel;   String pinID;

            pinLabel = "Comm OK";
            // Pre-increments the scene-wide counter, so the first pin id uses the counter value
            // plus one.
            pinID ="pin"+ ++scene.pinIDCounter;
            newPin = new AFOPin(pinID,pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("OUT1");
            pinList.add(newPin);

            // The node is registered with the scene first, and addPin then receives the node the
            // pin belongs to.
            getScene().addNode(this);
            getScene().addPin(this, newPin);

            ((AFONodeWidget)widget).setSubType(getValue());
            
            ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
          
    }
    
    

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        
        // crea il dialogo di properties
        CreatePropertiesDialog();
        
        //richiedi dati al modulo collegato
        requestData();
        
        ((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        
            ((GenericBlockDialog)propertiesDialog).txtField1.setText(value);
        
            ((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);
        
            // Being modal, setVisible blocks until the user closes the dialog, so the return
            // status read next is already final.
            propertiesDialog.setModal(true);
            propertiesDialog.setVisible(true);
                  
            //se l'utente ha premuto OK salva
            if (((GenericBlockDialog)propertiesDialog).getReturnStatus() == 1) {
                
                        // controlla se i campi del dialog sono stati modificati
                if (!((GenericBlockDialog)propertiesDialog).fieldChanged) {

                    // When no field changed, nothing is saved or sent.
                    return;
                }
                // A non-numeric address throws NumberFormatException out of this method before the
                // address list is touched.
                int baseAddress = Integer.parseInt(getAddress());
                //pulisci la lista indirizzi
                addressList.clear();
                // completa la lista indirizzi
                for (int i=0; i< addressSpace; i++)
                    addressList.add(baseAddress+i);

                //nascondi il dialogo di properties

                propertiesDialog.setVisible(false);
                // The scene is marked changed before the timeout is validated, so a bad timeout
                // still leaves the new addresses in place.
                scene.sceneChanged();
                String newValue = ((GenericBlockDialog)propertiesDialog).txtField1.getText();
                try {
                    Float.parseFloat(newValue);
                } catch (NumberFormatException e) {
                    // A timeout that is not a number keeps the previous value.
                    propertiesDialog = null;
                    return;
                }
                value = newValue;
                
                ((AFONodeWidget)widget).setSubType(value);
                
                // The queue is cleared so only this message is sent. With base 100 and timeout
                // "30", the message is "<BL set 102 30.0 >", because the float is printed back in
                // Java's float format.
                if (( kernel != null ) && (kernel.isConnected())){
                    commandQueue.clear();
                    float val = Float.parseFloat(value);
                    String msg = "<BL set "+addressList.get(2) + " "+ val +" >";
                     commandQueue.add(msg);
                     this.sendMessageQueue(true);
                }
            }// if di OK

        propertiesDialog = null;
        
    }
    
    private void CreatePropertiesDialog() {
                
        propertiesDialog = new GenericBlockDialog( null, true, this);
        ((GenericBlockDialog)propertiesDialog).txtAddress.
                setText("NA");
        ((GenericBlockDialog)propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).comboSubType.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).lblField1.setText("Timeout (sec):");
        ((GenericBlockDialog)propertiesDialog).txtField1.setText(value);
        ((GenericBlockDialog)propertiesDialog).lblField2.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).txtField2.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).btnSendParam2.setVisible(false);
        

    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        
        String retVal = "";
        
        // Joins the id, a space, getCommonData() and the timeout with no extra separator, e.g. "45
        // " + common data + "60.0".
        retVal += CHECKCOMM_ID+" "+ getCommonData() + value;
        
        return retVal;
    }

    
    /**
     * Connection status changes have no effect on this node.
     */
    @Override
    public void setConnectionStatus(boolean isConnected) {
               
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        
        // Commands rejected by isMsgForMe return false and change nothing.
        if(!isMsgForMe(cmd))
            return false;

        
        // A command on the base address is handled as a standard block command.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())){
                parseStandardBlockCmd(cmd);
                cmd.getValue("OUT1");
               
        }
        
       else if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString())){
                // A command on the timeout address carries the new value in TOKEN3; an open dialog
                // and the widget are both refreshed to show it.
                value = cmd.getValue("TOKEN3");

                if (propertiesDialog != null) {
                    ((GenericBlockDialog)propertiesDialog).txtField1.setText(value);
                }

                ((AFONodeWidget)widget).setSubType(getValue());;

            }
    
        // Reached for every accepted command, even if neither address matched.
        return true;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // Only the timeout is written here, under the same attribute name deserializeNode reads.
        SceneSerializer.setAttribute(document, nodeElement, "Timeout", value);
        
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        // After loading, the widget subtype is refreshed so the displayed timeout matches.
        value = SceneSerializer.getAttributeValue(node, "Timeout");
        ((AFONodeWidget)widget).setSubType(getValue());
    }

    @Override
    public void initSimulation() {
        super.initSimulation();
        
        // Each simulation start gets a fresh timer.
        simInputTimer = new SimTimer();
        
        simDialog.setTitle(deviceID);
        // The wave choices are limited to constant and square.
        simDialog.comboWaveType.removeAllItems();
        simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Costant);
        simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Square);
        
    }

    @Override
    public void simulate() {
        super.simulate();
        
        double x = waveGenerator();
        
        // The generated sample goes to output 0, is marked valid, and updateSimOutputs then
        // propagates it.
        SimData out = GetMData(0);
        out.data = x;
        out.isValid = true ;
        SetMData(0, out);
        
        updateSimOutputs();
    }

    @Override
    public void showSimulationDialog() {

        // The dialog must exist before its tabs are removed or renamed.
        createSimulationDialog();
        
        //nasconde il tab degli input (non necessario)
        simDialog.tabbedPaneMain.remove(1);
        
        //rinomina il tab dei parametri dell'onda
        simDialog.tabbedPaneMain.setTitleAt(0, "Params");
                
        super.showSimulationDialog();
                
    }

    @Override
    protected void simDialogClosed() {
        // Only delegates to the base class.
        super.simDialogClosed();
    }
    
}
