/*
 * Defines a remote chronometer device node, configured through a ModbusDialog. The constructor
 * builds a one-pin widget and the dialog, then trims or extends the port list to match the project
 * board's serial-port count. setDialogFields copies the node's string fields into the dialog
 * before it is shown. getDialogFields copies them back only when the dialog exits with status 1
 * and a field changed. The same fields are stored as XML attributes and appended to the
 * configuration string after the common data, and in simulation output 0 carries waveGenerator
 * samples.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.ModbusDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * 
 * Remote Chronometer Class 
 *
 */
public class RemoteChrono extends DeviceNode {

    private String typeName;
    /**
     * Identifier placed first in the string built by getConfigString.
     */
    public static final int REMOTE_CHRONO_ID = 54;
    /**
     * 1-based index into the dialog's port combo: setDialogFields selects index interfaceID - 1
     * and getDialogFields stores the selected index + 1, so the default 2 selects the second
     * entry.
     */
    private int interfaceID = 2;
    /**
     * Kept as text with a decimal point; setDialogFields truncates it to an int for the spinner
     * ("1.0" shows 1) and getDialogFields writes it back as a float string (1 becomes "1.0").
     */
    private String updateInterval = "1.0";
    private String slaveAddress = "254";
    private String registerAddress="100";
     /**
      * Set in the constructor; the port-count checks in showPropertiesDialog and deserializeNode
      * index by its ordinal, so it must be assigned before they run.
      */
     public BoardsTypesAndDescription.BoardType boardtypeproj;
    private BoardsTypesAndDescription.BoardType boardType;
    /**
     * Shared by all instances; reloaded in CreatePropertiesDialog to pick the locale of the
     * dialog's message bundle.
     */
    private static AppOptions options = new AppOptions();
    

    public RemoteChrono(String id, String label, AFOGraphPinScene scene,Project proj) {
        super(id, label, "--", scene);
        typeName = label;
        blockType = CommonDefinitions.blockTypes.RemoteChrono;
        numberOfInputs = 0;
        // Removes the simulation dialog's second tab and renames the first.
        simDialog.tabbedPaneMain.remove(1);
        super.simDialog.tabbedPaneMain.setTitleAt(0, "Params");
        CreateWidget();
        // The dialog must exist before setConnectionStatus and the port-combo changes below cast
        // and use propertiesDialog.
        CreatePropertiesDialog();
        setConnectionStatus(false); // kernel is not connected, enable configuration fields
        // showPropertiesDialog fills addressList with this many consecutive addresses starting at
        // the base address.
        addressSpace = 100;  //number of register
        boardtypeproj=proj.getBoardType();
            // One-port boards lose the second combo entry and are forced to interface 1, and
            // three-port boards gain a third entry. Any other count keeps the combo as
            // ModbusDialog built it.
            if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) 
          {
            ((ModbusDialog) propertiesDialog).comboPort.removeItemAt(1); //rimuovo RS2
            ((ModbusDialog) propertiesDialog).comboPort.setSelectedIndex(0);
            interfaceID=1;
          }else
          if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 3) 
          {
              ((ModbusDialog) propertiesDialog).comboPort.addItem("RS3");
          }
       
        createCodici();
    }

    public String getAddress() {
        String newAddress = ((ModbusDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreatePropertiesDialog() {

        propertiesDialog = new ModbusDialog(null, true, this);
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        dlg.pnlScaling.setVisible(false);
        dlg.lblRegDefaultVal.setText("Update Interval(sec.): ");

        //get the appropriate message bundle for property dialog

        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        ((ModbusDialog) propertiesDialog).setTitle(message.getString("modprop"));
    }

    private void CreateWidget() {

        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName(typeName);

        getScene().addNode(this);

        // ***************  Pins  ***************
        String pinLabel = "IN1";
        // Pre-increment bumps the scene counter before use, so each pin gets a fresh number, e.g.
        // counter 7 gives "pin8".
        String pinID = "pin" + ++scene.pinIDCounter;
        // The node's only pin, an output; numberOfInputs is 0.
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));

        newPin.setPinIDString("OUT1");
        pinList.add(newPin);

        getScene().addPin(this, newPin);
        ((AFONodeWidget) widget).setSubType(deviceID);
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);

    }

    /**
     * Set properties of ModbusDialog fields.
     */
    private void setDialogFields() {
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        ((ModbusDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        dlg.comboPort.setSelectedIndex(interfaceID - 1);
        // Parsed as float and truncated, so "254" and "254.0" both show 254.
        dlg.spnrSlaveAddr.setValue((int) Float.parseFloat(slaveAddress));
        dlg.txtRegAddress.setText(registerAddress);
        dlg.spnrRegDefaultVal.setValue((int) Float.parseFloat(updateInterval));
    }

    /**
     * Get properties fields of ModbusDialog.
     */
    private void getDialogFields() {
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        interfaceID = dlg.comboPort.getSelectedIndex() + 1;
        slaveAddress = "" + dlg.spnrSlaveAddr.getValue();
        registerAddress = "" + dlg.txtRegAddress.getText();
        // The spinner text is parsed as an int and widened to float, so 2 is stored as "2.0".
        updateInterval = "" + (float) Integer.parseInt(dlg.spnrRegDefaultVal.getValue().toString());
    }

    @Override
    /**
     * Queues "get" requests to the kernel for the block addresses 1 to 5.
     */
    public void requestData() {
        // Does nothing unless a kernel is present and connected.
        if (kernel != null && kernel.isConnected()) {
            if (!sendingCommandQueue) {
                commandQueue.clear();
                // Queues get requests for addressList entries 1 through 5, the five addresses
                // after the base, so the list needs at least six entries.
                for (int i = 1; i < 6; i++) {
                    String msg = "<BL get " + addressList.get(i) + " >";
                    commandQueue.add(msg);
                }
                sendMessageQueue(false);
            } else {
                JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Shows the module configuration/parameter dialog.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        // Forces interface 1 on one-port boards before the fields are loaded, so combo index 0 is
        // selected.
        if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) 
          {
            interfaceID=1;
          }
        requestData();
        setDialogFields();
        ((ModbusDialog) propertiesDialog).enableFields(!kernelConnected);
        // ATTENZIONE: Reset parameter changes
        ((ModbusDialog) propertiesDialog).fieldChanged = false;
        ((ModbusDialog) propertiesDialog).indexLabel.setVisible(false);
        propertiesDialog.setVisible(true);
        // Changes apply only when the exit status is 1 and a field changed; otherwise the node
        // keeps its previous values.
        if (((ModbusDialog) propertiesDialog).getExitStatus() == 1) {
            if (!((ModbusDialog) propertiesDialog).fieldChanged) {
                return;
            }
            // Rebuilds addressList from the typed base, e.g. base 200 with addressSpace 100 gives
            // 200 to 299. A non-numeric address throws here, before the list is cleared.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < this.addressSpace; i++) {
                addressList.add(baseAddress + i);
            }
            getDialogFields();
        }
    }

    @Override
    /**
     * Set ModbusDialog fields, enable or disable fields that cannot be set when kernel is connected
     */
    public void setConnectionStatus(boolean isConnected) {
        // Each listed field is disabled while connected and enabled otherwise; the port combo and
        // address field are left as they are.
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        dlg.txtMaxRaw.setEnabled(!isConnected);
        dlg.txtMaxScaled.setEnabled(!isConnected);
        dlg.txtMinRaw.setEnabled(!isConnected);
        dlg.txtMinScaled.setEnabled(!isConnected);
        dlg.txtRegAddress.setEnabled(!isConnected);
        dlg.spnrDecimalPlaces.setEnabled(!isConnected);
        dlg.spnrRegDefaultVal.setEnabled(!isConnected);
        dlg.spnrSlaveAddr.setEnabled(!isConnected);
    }

    @Override
        /**
         * Deserialize an xml node
         */
    public void deserializeNode(Node node) throws Exception {
        deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        interfaceID = Integer.parseInt(SceneSerializer.getAttributeValue(node, "InterfaceID"));
        // The stored interface is limited to the board's ports: one-port boards always read back
        // 1, three-port boards cap values above 3 at 3.
        if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) 
          {
            interfaceID=1;
          }else if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 3){ 
          
             if(interfaceID>3) interfaceID=3;
          }
        // These three strings are stored as read, without the float parsing that setDialogFields
        // applies when showing them.
        slaveAddress = SceneSerializer.getAttributeValue(node, "SlaveAddr");
        registerAddress = SceneSerializer.getAttributeValue(node, "RegisterAddr");
        updateInterval = SceneSerializer.getAttributeValue(node, "UpdateInterval");
        ((AFONodeWidget) widget).setSubType(deviceID);
        deserializeSimParam(node);
    }

    @Override
        /**
         * Serialize the node to an xml document. 
         */
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // Attribute names must match those read back in deserializeNode.
        SceneSerializer.setAttribute(document, nodeElement, "InterfaceID", "" + interfaceID);
        SceneSerializer.setAttribute(document, nodeElement, "SlaveAddr", slaveAddress);
        SceneSerializer.setAttribute(document, nodeElement, "RegisterAddr", registerAddress);
        SceneSerializer.setAttribute(document, nodeElement, "UpdateInterval", updateInterval);
        serializeSimParams(document, nodeElement);
        return nodeElement;
    }

    @Override
        /**
         * Returns the module configuration parameters, such as CAN or serial port number, baud rates, also address must be included too.
         */
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // With the defaults and interfaceID 2, the text after the common data is "2 1.0 254 100";
        // nothing follows the register address.
        retVal += REMOTE_CHRONO_ID + " " + getCommonData();
        retVal += interfaceID + " ";
        retVal += updateInterval + " " + slaveAddress + " "+registerAddress ;
        return retVal;
    }

    @Override
    public boolean parseCmd(ICmd com) {
        // Always reports the command as not handled.
        return false;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // Commands not addressed to this node return false, leaving them to other handlers.
        // Matching ones go through the standard block parser and return true.
        if (!isMsgForMe(cmd)) {
            return false;
        }
        parseStandardBlockCmd(cmd);
        return true;
    }

    // Simulation ****************************************
    @Override
    public void initSimulation() {
        super.initSimulation();
        
        // Each simulation start gets a new SimTimer.
        simInputTimer = new SimTimer();
        simDialog.setTitle(deviceID);

    }

    @Override
    public void simulate() {
        super.simulate();
        // Reads output slot 0, replaces its value with the next waveGenerator sample and marks it
        // valid, then stores it back before updateSimOutputs runs.
        SimData out = GetMData(0);

        double x = waveGenerator();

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
        super.simDialogClosed();
    }
}
