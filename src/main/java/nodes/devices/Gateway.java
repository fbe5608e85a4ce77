/*
 * Models a gateway device block. It keeps the gateway's serial settings as strings: interface
 * number, update interval, slave and register address, read and write function codes, register
 * count and the master-scaling flag. These settings move between a GatewayDialog, the project XML,
 * replies from the board and the configuration line. The constructor builds a widget with one
 * output pin and forces interface 1 when the project board has a single serial port.
 * showPropertiesDialog builds a fresh dialog, queries the board, fills the fields and, when edits
 * are accepted, rebuilds the address list from the typed base address. execCommand maps replies at
 * base+2 to base+8 onto the settings.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.GatewayDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class Gateway extends DeviceNode {

    private String typeName;
    /**
     * Type code that starts the line built by getConfigString.
     */
    public static final int GATEWAY_ID = 54;
    // serializer variables
    private int interfaceID = 2;
    /**
     * Settings are stored as strings so they can be written unchanged to the XML attributes and to
     * the configuration line.
     */
    private String updateInterval = "1.0";
    private String slaveAddress = "254", registerAddress = "100";
    private String numOfRegs = "1", writeFunc = "06", readFunc = "03";
    private Boolean disableMasterScaling = false;
    /**
     * Its ordinal indexes BoardsTypesAndDescription.boardNOfSerialPorts, which every port-count
     * check in this class reads.
     */
    public BoardsTypesAndDescription.BoardType boardtypeproj;
    private BoardsTypesAndDescription.BoardType boardType;
    //=======================================================
    private static AppOptions options = new AppOptions();

    public Gateway(String id, String label, AFOGraphPinScene scene, Project proj) {
        super(id, label, "--", scene);// from DeviceNode
        typeName = label;
        blockType = CommonDefinitions.blockTypes.Gateway;
        numberOfInputs = 0;
        CreateWidget();
        setConnectionStatus(false);
        // When the dialog is accepted with changes, 125 consecutive addresses starting at the base
        // are assigned to this block.
        addressSpace = 125;
        boardtypeproj = proj.getBoardType();
        // A board with one serial port can only use RS1, so the default interface 2 is lowered to
        // 1.
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            interfaceID = 1;
        }
        createCodici();
    }

    public String getAddress() {
        String newAddress = ((GatewayDialog) (propertiesDialog)).txtAddress.getText();
        return newAddress;
    }

    /**
     * Builds a new modal dialog and trims the port combo to the board's port count: with one port
     * the second entry is removed and the first selected, and with three ports "RS3" is appended.
     */
    private void CreatePropertiesDialog() {
        propertiesDialog = new GatewayDialog(null, true, this);
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            ((GatewayDialog) propertiesDialog).comboPort.removeItemAt(1);
            ((GatewayDialog) propertiesDialog).comboPort.setSelectedIndex(0);
        } else if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 3) {
            ((GatewayDialog) propertiesDialog).comboPort.addItem("RS3");
        }

        GatewayDialog dlg = ((GatewayDialog) propertiesDialog);
        dlg.pnlScaling.setVisible(false);
        dlg.pnlGateway.setVisible(true);
        // The scaling panel is hidden, and its default-value spinner is relabelled so it holds the
        // update interval that getDialogFields reads back.
        dlg.lblRegDefaultVal.setText("Update Interval(sec.): ");
        ((GatewayDialog) propertiesDialog).setTitle("Gateway");
    }

    private void CreateWidget() {
        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) this.widget).setName(typeName);
        getScene().addNode(this);


        String pinLabel = "IN1";
        // Pin IDs come from the scene's shared counter, so each pin gets a new ID; for example, a
        // counter at 7 gives "pin8".
        String pinID = "pin" + (++(scene.pinIDCounter));
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);// bus pin
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        ((AFONodeWidget) widget).setSubType(deviceID);

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);

    }

    private void setDialogFields() {

        // execCommand calls this even when no dialog is open, so a missing dialog is a no-op.
        if (propertiesDialog == null) {
            return;
        }
        GatewayDialog dlg = (GatewayDialog) propertiesDialog;
        dlg.comboPort.setSelectedIndex(interfaceID - 1);
        // Parsing goes through Float and then truncates, so "254" shows as 254 and an interval of
        // "1.5" shows as 1 in the integer spinner.
        dlg.spnrSlaveAddr.setValue((int) Float.parseFloat(slaveAddress));
        dlg.txtRegAddress.setText(registerAddress);
        dlg.spnrRegDefaultVal.setValue((int) Float.parseFloat(updateInterval));
        dlg.spnrNumOfRegs.setValue(Integer.parseInt(numOfRegs));
        dlg.comboReadFunc.setSelectedItem(readFunc);
        dlg.comboWriteFunc.setSelectedItem(writeFunc);
        dlg.chkDisableMasterScaling.setSelected(disableMasterScaling);
    }

    private void getDialogFields() {
        GatewayDialog dlg = (GatewayDialog) propertiesDialog;
        // The combo index becomes the 1-based interface number; for example, index 0 becomes 1.
        interfaceID = dlg.comboPort.getSelectedIndex() + 1;
        slaveAddress = "" + dlg.spnrSlaveAddr.getValue();
        registerAddress = "" + dlg.txtRegAddress.getText();
        numOfRegs = "" + Integer.parseInt(dlg.spnrNumOfRegs.getValue().toString());
        readFunc = dlg.comboReadFunc.getSelectedItem().toString();
        writeFunc = dlg.comboWriteFunc.getSelectedItem().toString();
        // The integer spinner value is written back as a float string, for example 2 becomes
        // "2.0", which matches the default "1.0" format.
        updateInterval = "" + (float) Integer.parseInt(dlg.spnrRegDefaultVal.getValue().toString());
        disableMasterScaling = dlg.chkDisableMasterScaling.isSelected();
    }

    @Override
    public void requestData() {
        // Without a connected kernel nothing is requested and no warning is shown.
        if ((kernel == null) || (!kernel.isConnected())) {
            return;
        }
        if (!sendingCommandQueue) {
            commandQueue.clear();
            // build command to send
            String msg;

            // Requests address list entries 1 through 9, skipping entry 0, the block's own
            // address; with base 100 it queues gets for 101 to 109. The address list must
            // therefore hold at least ten entries.
            for (int i = 1; i < 10; i++) {
                msg = "<BL get " + addressList.get(i) + " >";
                commandQueue.add(msg);
            }
            // The nine requests are sent as one queued batch. While a batch is still being sent,
            // the else branch warns instead.
            sendMessageQueue(false);
        } else {
            JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        ((GatewayDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setConnectionStatus(kernelConnected);
        //  Load Data

        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            // Keeps single-port boards on RS1 before the fields are filled.
            interfaceID = 1; // set RS1 always
        }
        requestData();
        // Fills the fields from the stored values. Replies handled later by execCommand refresh
        // them again through setDialogFields.
        setDialogFields();

        ((GatewayDialog) propertiesDialog).enableFields(!kernelConnected);
        ((GatewayDialog) propertiesDialog).fieldChanged = false;
        ((GatewayDialog) propertiesDialog).indexLabel.setVisible(false);
        // The dialog is modal, so this blocks until the user closes it.
        propertiesDialog.setVisible(true);

        // Exit status 1 means the dialog was accepted.
        if (((GatewayDialog) propertiesDialog).getExitStatus() == 1) {
            if (((GatewayDialog) propertiesDialog).fieldChanged) {
                //set edited properties
                //create addresses and assign them by the new address (for new pins only)

                int baseAddress = Integer.parseInt(getAddress());
                // Rebuilds every address from the typed base; for example, base 200 gives 200
                // through 324.
                addressList.clear();
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(baseAddress + i);
                }
                // Copies the edited settings back only after the new addresses are in place.
                getDialogFields();
            } else {
                return;
            }

        }
        // With the reference cleared, setDialogFields and setConnectionStatus do nothing until the
        // dialog is opened again.
        propertiesDialog = null;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        // enable disable controls
        GatewayDialog dlg = (GatewayDialog) propertiesDialog;
        // While connected, the setting controls are disabled so they cannot be edited; without a
        // dialog nothing happens.
        if (dlg != null) {
            dlg.txtMaxRaw.setEnabled(!isConnected);
            dlg.txtMaxScaled.setEnabled(!isConnected);
            dlg.txtMinRaw.setEnabled(!isConnected);
            dlg.txtMinScaled.setEnabled(!isConnected);
            dlg.txtRegAddress.setEnabled(!isConnected);
            dlg.spnrDecimalPlaces.setEnabled(!isConnected);
            dlg.spnrRegDefaultVal.setEnabled(!isConnected);
            dlg.spnrSlaveAddr.setEnabled(!isConnected);
            dlg.spnrNumOfRegs.setEnabled(!isConnected);
            dlg.comboWriteFunc.setEnabled(!isConnected);
            dlg.comboReadFunc.setEnabled(!isConnected);
        }
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        // The stored interface is clamped to the board's ports: one port forces 1, and two ports
        // reduce 3 to 2.
        interfaceID = Integer.parseInt(SceneSerializer.getAttributeValue(node, "InterfaceID"));
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            interfaceID = 1; // set RS1 always
        } else if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 2 && interfaceID > 2) {
            interfaceID = 2;
        }
        slaveAddress = SceneSerializer.getAttributeValue(node, "SlaveAddr");
        registerAddress = SceneSerializer.getAttributeValue(node, "RegisterAddr");
        updateInterval = SceneSerializer.getAttributeValue(node, "UpdateInterval");
        numOfRegs = SceneSerializer.getAttributeValue(node, "NumOfRegs");
        readFunc = SceneSerializer.getAttributeValue(node, "ReadFunc");
        writeFunc = SceneSerializer.getAttributeValue(node, "WriteFunc");
        // If DisableScaling cannot be read, master scaling stays enabled.
        try {
            disableMasterScaling = SceneSerializer.getAttributeBoolean(node, "DisableScaling");
        } catch (Exception e) {
            disableMasterScaling = false;
        }
        ((AFONodeWidget) widget).setSubType(deviceID);

        // Reads the simulation parameters.
        deserializeSimParam(node);
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // Writes the same attribute names that deserializeNode reads, each as its stored string.
        SceneSerializer.setAttribute(document, nodeElement, "InterfaceID", "" + interfaceID);
        SceneSerializer.setAttribute(document, nodeElement, "SlaveAddr", slaveAddress);
        SceneSerializer.setAttribute(document, nodeElement, "RegisterAddr", registerAddress);
        SceneSerializer.setAttribute(document, nodeElement, "UpdateInterval", updateInterval);
        SceneSerializer.setAttribute(document, nodeElement, "NumOfRegs", numOfRegs);
        SceneSerializer.setAttribute(document, nodeElement, "ReadFunc", readFunc);
        SceneSerializer.setAttribute(document, nodeElement, "WriteFunc", writeFunc);
        SceneSerializer.setAttributeBool(document, nodeElement, "DisableScaling", disableMasterScaling);
        return nodeElement;
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // The common data is followed directly by the interface, interval, slave, register, read
        // function, write function, register count and scaling flag. For example, with the
        // defaults the line ends in "2 1.0 254 100 03 06 1 0".
        retVal += GATEWAY_ID + " " + getCommonData();
        retVal += interfaceID + " ";
        retVal += updateInterval + " " + slaveAddress + " " + registerAddress + " "
                + readFunc + " " + writeFunc + " " + numOfRegs;
        if (disableMasterScaling) {
            retVal += " 1"; // 1 when master scaling is disabled
        } else {
            retVal += " 0";
        }
        return retVal;
    }

    @Override
    public boolean parseCmd(ICmd com) {
        // Gateway replies are handled in execCommand, not here.
        return false;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        if (!isMsgForMe(cmd)) {
            return false;
        }
        //if address attribute exists then ->
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            //sync the new state ***** ALWAYS *****
            parseStandardBlockCmd(cmd);
        } else { //address sync
            String value = "";
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));

            value = cmd.getValue("TOKEN3");

            // Other replies are offsets from the base, read from TOKEN3. For example, with base
            // 100 a reply at 104 gives case 2 and sets the slave address. Offsets outside 0 to 6
            // are ignored.
            switch (msgAddress - addressList.get(0) - 2) {
                case 0:
                    interfaceID = Integer.parseInt(value);
                    // interface 5 reported by the device maps to interface 2
                    if (interfaceID == 5) {
                        interfaceID = 2;
                    }
                    break;
                case 1:
                    updateInterval = value;
                    break;
                case 2:
                    slaveAddress = value;
                    break;
                case 3:
                    registerAddress = value;
                    break;
                case 4:
                    readFunc = value;
                    break;
                case 5:
                    writeFunc = value;
                    break;
                case 6:
                    numOfRegs = value;
                    break;
            }
        }
        // Refreshes an open dialog with the values just received.
        setDialogFields();

        return true;
    }

    @Override
    public void initSimulation() {
        super.initSimulation();
        // Each simulation run starts with a new timer.
        simInputTimer = new GenericNode.SimTimer();
        simDialog.setTitle(deviceID);
    }

    @Override
    public void simulate() {
        super.simulate();
        // The single output slot is filled from the wave generator and marked valid.
        GenericNode.SimData out = this.GetMData(0);
        double x = this.waveGenerator();
        out.data = x;
        out.isValid = true;
        SetMData(0, out);
        updateSimOutputs();
    }

    @Override
    public void showSimulationDialog() {
        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed() {
        //remove tab 1 (inputs)
        createSimulationDialog();
        // The gateway has no inputs, so after the dialog is rebuilt the inputs tab is dropped and
        // the remaining first tab becomes "Params".
        simDialog.tabbedPaneMain.remove(1);
        simDialog.tabbedPaneMain.setTitleAt(0, "Params");
        super.simDialogClosed();
    }
}
