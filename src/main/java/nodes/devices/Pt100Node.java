package nodes.devices;

import connection.ICmd;
import connection.XMLCommands.UtilXML;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Pt100 temperature device with one output pin and three registers. The compensation value is
 * written to the third register.
 */
public class Pt100Node extends DeviceNode {

    private String type;
    public static final int Pt100_ID = 0x19;
    private String compensation="0.0";

    public Pt100Node(String nodeID, String nodeText, String devID, AFOGraphPinScene aScene) {
        super(nodeID, nodeText, devID, aScene);

        type = nodeText;
        // Unlike PWMNode, this dialog is built once here and reused on every opening.
        propertiesDialog = new SimplePropertiesDlg(null, true, devID, this);
        ((SimplePropertiesDlg) propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg) propertiesDialog).comboGeneric.addItem(devID);
        ((SimplePropertiesDlg) propertiesDialog).comboGeneric.setSelectedIndex(0);
        ((SimplePropertiesDlg) propertiesDialog).txtValue.setVisible(true);
        ((SimplePropertiesDlg) propertiesDialog).lblValue.setVisible(true);
        ((SimplePropertiesDlg) propertiesDialog).lblValue.setText("Compensation :");

        blockType = CommonDefinitions.blockTypes.Pt100;
        numberOfInputs = 0;

        // The override below is empty, so this call has no effect for this class.
        setConnectionStatus(false);
        createWidget();
        addressSpace = 3;
        codici = new ArrayList<String>();
        codici.add(0,"Pt100");
        codici.add(1,"Pt100");
        setList(codici);
        // Tabbed pane removal is done after setList has been called
        simDialog.tabbedPaneMain.remove(1);
        simDialog.tabbedPaneMain.setTitleAt(0,"Params") ;
    }

    public String getAddress() {
        String newAddress = ((SimplePropertiesDlg) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void createWidget() {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName(type);
        // Add this node to scene
        getScene().addNode(this);
        String pinLabel, pinID;
        AFOPin newPin;

        // Handling different generic input devices
        if (type.equals(CommonDefinitions.blockTypes.Pt100.toString())) {
            // Adding output pin to the widget
            pinLabel = "T";
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT); // Create a new output pin
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("OUT1");
            pinList.add(newPin); // Add to pinList list (for further processing)
            getScene().addPin(this, newPin);
        }

        // Setting the properties of the generic node
        ((AFONodeWidget) widget).setSubType(deviceID);
        // Setting the widget actions
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
    }


    @Override
    public void showPropertiesDialog() throws Exception {

        Double fw=0.0;

        // With no kernel, fw stays 0.0 and the device update below is skipped.
        if(kernel!=null) {
            fw = kernel.getFirmwareVersionDouble();
            if (fw >= 240.0) {
                requestData();
            }
        }

        ((SimplePropertiesDlg) propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((SimplePropertiesDlg) propertiesDialog).indexLabel.setVisible(false);
        ((SimplePropertiesDlg) propertiesDialog).txtValue.setText(compensation);

        // Show the dialog panel
        propertiesDialog.setVisible(true);

        if (((SimplePropertiesDlg) propertiesDialog).getReturnStatus() == 1) {

            // Nothing was edited, so the addresses and compensation are left as they were.
            if(!((SimplePropertiesDlg) propertiesDialog).fieldChanged)return;

            // rebuild list ADDRESS
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                // Consecutive addresses from the typed base, e.g. 100 gives 100, 101, 102.
                addressList.add(baseAddress + i);
            }
            int value = addressList.size();
            // value is a temporary debug variable
            propertiesDialog.setVisible(false);
            // store new values of Parameters

            compensation = ((SimplePropertiesDlg) propertiesDialog).txtValue.getText();

            // Returning here still keeps the new addresses and compensation locally, but the
            // device is not updated.
            if (fw<24.0)return;

            // update device if connected
            if ( kernel != null && kernel.isConnected() ) {
                // While another queue is sending, the user is warned and the new compensation
                // stays local only.
                if(!sendingCommandQueue) {
                            commandQueue.clear();
                            // The compensation text is sent exactly as typed, e.g. "0.5" at base
                            // 100 sends "<BL set 102 0.5 >".
                            String msg = "<BL set " + (addressList.get(0)+2) + " " + compensation + " >";
                            commandQueue.add(msg);
                            sendMessageQueue(true);
                }
                else{
                    JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    @Override
    public String getConfigString(int numOfDevice) throws Exception {
        String retVal = "";
        // device index is the number following the 6-character device ID prefix, zero-based
        int num = (Integer.parseInt(deviceID.substring(6))) - 1;
        // Pt100_ID concatenates in decimal (25), followed by the common data and the zero-based
        // index with no separator.
        retVal += "" + Pt100_ID + " " + getCommonData() + "" + num;
        return retVal;
    }

    @Override
    public boolean parseCmd(ICmd com) {
        // commands have this format
        // ADDRESS TOKEN1----------- TOKEN2(if present)---------- ......
        // <CDS> 259 ant 19.82 > e.g. PT100

        if (UtilXML.cmpCmdValue(com, "ADDRESS", addressList.get(0).intValue())) {
            AFOPin pin = pinList.get(0); // only one pin
            if (blockType == CommonDefinitions.blockTypes.Pt100) {
                // The label shows the reading in front of the pin name, e.g. "(19.82)IN Pt100".
                String tempVal = com.getValue("Pt100");
                pin.getPinNameWidget().setLabel("(" + tempVal + ")" + "IN Pt100"); // for example value int or double inside pin label
            }
            // validate pin
            getScene().validate();
            return true;
        }
        return false;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // filter out commands not targeted to this node
        if (!isMsgForMe(cmd)) return false;
        // take appropriate actions based on commands content and nodeModule current state...
        // execute standard command -> change def value
        parseStandardBlockCmd(cmd);
        // return false to notify switch in commandsList, return true to notify that this command is for this nodeModule and has been processed
        return true;
    }

    @Override
    public void setConnectionStatus(boolean status) {
    }

    @Override
    public Element serializeNode(Document doc, Element nodeElement) throws Exception {
        SceneSerializer.setAttribute(doc, nodeElement, "Compensation", compensation);
        // This allow serialization of simulation parameters....
        serializeSimParams(doc,nodeElement);

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {

        deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        compensation = SceneSerializer.getAttributeValue(node, "Compensation");


        // Sets the label of the block properly
        ((AFONodeWidget) widget).setSubType(deviceID);

        // Older files without the attribute fall back to a compensation of 0.0.
        if(compensation ==null) compensation = "0.0";
        // This allow deserialization of simulation parameters....
        deserializeSimParam(node);
    }

    //---------------------- methods dealing with simulation

    @Override
    public void initSimulation() {
        super.initSimulation();
        simInputTimer = new SimTimer(); //instantiate simulation data timer
        simDialog.setTitle(deviceID);
    }

    @Override
    public void simulate() {
        super.simulate();
        // Here we retrieve data from simulator window and put in the correct Address
        SimData out = GetMData(0);

        // Simulated value comes from the waveform generator
        double  x = waveGenerator();

        // The waveform value is always published as valid.
        out.data = x;
        out.isValid = true;

        SetMData(0, out);
        updateSimOutputs();
    }


    @Override
    public void showSimulationDialog(){
        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed(){
        super.simDialogClosed();

    }


}
