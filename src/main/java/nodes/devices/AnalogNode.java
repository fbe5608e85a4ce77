/*
 * Models one analog device block in a graph scene, as an input with one output pin or an output
 * with three input pins, chosen by matching the label against the AnalogIN or AnalogOUT block
 * names. The constructor fixes the address space, then builds the widget and pins.
 * showPropertiesDialog edits the address and settings and, with a serial kernel attached, queues
 * "<BL set address value >" commands. execCommand routes device replies by which of the node's
 * consecutive addresses they carry. The config-string, web visor and XML methods write out the
 * same settings, and the type field decides the branch taken in each method.
 */
package nodes.devices;

import connection.ICmd;
import connection.SerialKernel;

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

public class AnalogNode extends DeviceNode  {
    /**
     * Holds the construction label; a label matching neither block name leaves the node without
     * pins and makes getConfigString return an empty string.
     */
    private String type;
     /**
      * Leading numbers of the line built by getConfigString, one per block type.
      */
     public  final  static  int ANALOG_OUT_ID = 4;
    public  final  static  int ANALOG_IN_ID = 26;
    /**
     * Range limits are kept as text and copied unparsed into the BL set commands, the config line
     * and the XML attributes.
     */
    public String minValue="0.0";
    public String maxValue="10.0";
    /**
     * Used only by outputs: when set, getConfigString drops the two manual pins while building its
     * line, and deserializeNode sets it to true if the attribute is absent.
     */
    public boolean oldFirmware = false;
    /**
     * Created only for outputs and kept as fields so getConfigString can remove them from pinList
     * and add them back.
     */
    AFOPin manPin;
    AFOPin setManPin;
    /**
     * Inputs get no inputs and two addresses; outputs get three inputs, three addresses and two
     * extra codici entries, "Value" and "Manual".
     */
    public AnalogNode(String id, String label, String analogID,
                      AFOGraphPinScene scene) {
        super(id, label, analogID, scene);
        type = label;
         if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString()))
         {
            blockType = CommonDefinitions.blockTypes.AnalogIN;
            numberOfInputs = 0;
            setConnectionStatus(false);
            createWidget(); //you really need to create the widget

            // addressSpace sets how many consecutive addresses showPropertiesDialog allocates from
            // the base address, here base and base+1.
            addressSpace = 2;
             minValue = "0.0";
             maxValue = "10.0";
             createCodici();

         }
         else if (type.equals(CommonDefinitions.blockTypes.AnalogOUT.toString())) {
             blockType = CommonDefinitions.blockTypes.AnalogOUT;
             numberOfInputs = 3;
             setConnectionStatus(false);
             createWidget(); //you really need to create the widget
             addressSpace = 3;
             createCodici();
             codici.add("Value");
             codici.add("Manual");

         }
    }

    /**
     * Reads the dialog's address text, so it works only while propertiesDialog is set;
     * showPropertiesDialog clears it at the end.
     */
    public String getAddress()
    {
        String newAddress = ((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
        return(newAddress);
    }
    /**
     * The node is added to the scene before its pins, and each pin is then registered with the
     * scene against this node. Pin IDs come from the shared scene counter, so a counter at 7
     * yields "pin8" for the next pin.
     */
    private void createWidget() {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName(type);
        getScene().addNode(this); //this node

        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            String pinLabel = "IN";
            // The compound assignment increments the scene counter first and uses the new value,
            // keeping pin IDs unique across the scene.
            String pinID = "pin" + Long.toString(scene.pinIDCounter += 1);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("OUT1");
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        }
        // Output pins get ID strings IN1 to IN3 in order: value, Auto and SetMan.
        if (type.equals(CommonDefinitions.blockTypes.AnalogOUT.toString())) {
            String pinLabel = "OUT";
            String pinID = "pin" + Long.toString(scene.pinIDCounter += 1);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("IN1");
            pinList.add(newPin);
            getScene().addPin(this, newPin);
            pinLabel = "Auto";
            pinID = "pin" + Long.toString(scene.pinIDCounter += 1);
            manPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            manPin.setAsBusPin(false);
            manPin.setWidget(((AFONodeWidget) widget).addPin(manPin));
            manPin.setPinIDString("IN2");
            pinList.add(manPin);
            getScene().addPin(this, manPin);
            pinLabel = "SetMan";
            pinID = "pin" + Long.toString(scene.pinIDCounter += 1);
            setManPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            setManPin.setAsBusPin(false);
            setManPin.setWidget(((AFONodeWidget) widget).addPin(setManPin));
            setManPin.setPinIDString("IN3");
            pinList.add(setManPin);
            getScene().addPin(this, setManPin);
        }
        ((AFONodeWidget)widget).setSubType(deviceID); //this is the device type

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }
    /**
     * Builds a new dialog on every call. Inputs show the min/max fields; outputs show the
     * manual-operation and pre-6.5 firmware checkboxes. The final combo reset repeats the
     * per-branch reset for both types.
     */
    private void CreatePropertiesDialog()
    {
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString()))
         {
             propertiesDialog = new SimplePropertiesDlg(null, true, deviceID,this);
             ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
             ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
             ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
             ((SimplePropertiesDlg)propertiesDialog).jLabel3.setVisible(true);
             ((SimplePropertiesDlg)propertiesDialog).jLabel5.setVisible(true);
             ((SimplePropertiesDlg)propertiesDialog).txtMaxOut.setVisible(true);
             ((SimplePropertiesDlg)propertiesDialog).txtMinOut.setVisible(true);
         }
        else
         {
             propertiesDialog = new SimplePropertiesDlg(null, true, deviceID,this);
             ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
             ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
             ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
             ((SimplePropertiesDlg)propertiesDialog).chkBox.setVisible(true);
             ((SimplePropertiesDlg)propertiesDialog).chkBox.setText("Manual operation");
             ((SimplePropertiesDlg)propertiesDialog).chkBox2.setVisible(true);
             ((SimplePropertiesDlg)propertiesDialog).chkBox2.setText("Pre 6.5 firmware");
         }
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
    }
    @Override
    public	void showPropertiesDialog() throws Exception {
         CreatePropertiesDialog();
         setConnectionStatus(kernelConnected);
        requestData();
        ((SimplePropertiesDlg) propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((SimplePropertiesDlg) propertiesDialog).indexLabel.setVisible(false);
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            ((SimplePropertiesDlg) propertiesDialog).lblValue.setVisible(false);
            ((SimplePropertiesDlg) propertiesDialog).txtValue.setVisible(false);
            ((SimplePropertiesDlg) propertiesDialog).txtMaxOut.setVisible(true);
            ((SimplePropertiesDlg) propertiesDialog).txtMinOut.setVisible(true);
            ((SimplePropertiesDlg) propertiesDialog).txtMaxOut.setText(maxValue);
            ((SimplePropertiesDlg) propertiesDialog).txtMinOut.setText(minValue);
        }
        else
        {
            ((SimplePropertiesDlg) propertiesDialog).chkBox2.setSelected(oldFirmware);
        }
        // Everything after this reads the values the user left in the dialog.
        propertiesDialog.setVisible(true);
        if (((SimplePropertiesDlg) propertiesDialog).getReturnStatus() == 1 &&
                ((SimplePropertiesDlg) propertiesDialog).fieldChanged) {
            // Rebuilds consecutive addresses from the typed base; base 100 with an output's
            // addressSpace of 3 gives [100, 101, 102]. Non-numeric text throws
            // NumberFormatException out of this method.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress +i);
            }
            propertiesDialog.setVisible(false);
            scene.sceneChanged();
            deviceID = (String) ((SimplePropertiesDlg) propertiesDialog).comboGeneric.getSelectedItem();
            ((AFONodeWidget) widget).setSubType(deviceID);
            if (type.equals(CommonDefinitions.blockTypes.AnalogOUT.toString())) {
                // Writes the same parsed base into index 0 again and echoes it back into the text
                // field.
                addressList.set(0,Integer.parseInt( ((SimplePropertiesDlg) propertiesDialog).txtAddress.getText()));
                ((SimplePropertiesDlg) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
                oldFirmware = ((SimplePropertiesDlg) propertiesDialog).chkBox2.isSelected();
                // Device commands are sent only with a SerialKernel; without one the new address
                // and firmware flag are still stored.
                if ((kernel != null) && (kernel instanceof SerialKernel)){
                    commandQueue.clear();
                    double valInt=0;
                    // The value goes to the second address. Traced with base 100: "-3" sends "<BL
                    // set 101 0.0 >", "12" sends "<BL set 101 10.0 >", and "7.5" is sent as typed.
                    // Text that does not parse makes Float.parseFloat throw.
                    String msg = "<BL set " + addressList.get(1) + " ";
                    String val = ((SimplePropertiesDlg) propertiesDialog).txtValue.getText();
                    valInt = Float.parseFloat(val);
                    // clamp the value to the 0..10 range
                    if (valInt < 0.0f)
                    {
                        valInt = 0.0f;
                        msg+=valInt;
                    }
                    else if (valInt > 10.0f)
                    {
                        valInt =10.0f;
                        msg+=valInt;
                    }
                    else
                        msg += val;
                    msg += " >";
                    commandQueue.add(msg);
                    // The manual flag goes to the third address as 1 or 0, for example "<BL set
                    // 102 1 >".
                    msg = "<BL set " + addressList.get(2) + " ";
                    if (((SimplePropertiesDlg) propertiesDialog).chkBox.isSelected())
                        msg +="1";
                    else
                        msg +="0";
                    msg += " >";
                    commandQueue.add(msg);

                    sendMessageQueue(true);
                }
            }
            else if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
                // Limits are stored even with no kernel, so serializeNode and getConfigString see
                // them.
                minValue = ((SimplePropertiesDlg) propertiesDialog).txtMinOut.getText();
                maxValue = ((SimplePropertiesDlg) propertiesDialog).txtMaxOut.getText();
                if ((kernel != null) && (kernel instanceof SerialKernel)) {
                    minValue = ((SimplePropertiesDlg) propertiesDialog).txtMinOut.getText();
                    maxValue= ((SimplePropertiesDlg) propertiesDialog).txtMaxOut.getText();
                    if ((kernel != null) && (kernel instanceof SerialKernel)) {
                        // Unlike the output branch, this branch refuses to replace a queue that is
                        // still being sent and warns instead.
                        if (!sendingCommandQueue) {
                            commandQueue.clear();

                            // Addresses are computed from the base rather than read from
                            // addressList: base 100 sends the minimum to 102 and the maximum to
                            // 103.
                            int offset=2;
                            String msg = "<BL set " + (addressList.get(0)+offset++) + " " + minValue + " >";
                            commandQueue.add(msg);
                            msg = "<BL set " + (addressList.get(0)+offset++) + " " + maxValue + " >";
                            commandQueue.add(msg);
                            sendMessageQueue(true);
                        } else
                            JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
        // Dropping the dialog stops execCommand from writing into its fields.
        propertiesDialog = null;
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString()) )
        {
            int num = Integer.parseInt(deviceID.substring(deviceID.length() - 1)) - 1; //last digit of the device ID, zero-based
            retVal += ANALOG_IN_ID + " " + getCommonData() + num;
            retVal += " " + minValue + " " + maxValue;
        }
        else if (type.equals(CommonDefinitions.blockTypes.AnalogOUT.toString())) {
            int num = Integer.parseInt(deviceID.substring(deviceID.length() - 1)) - 1; //last digit of the device ID, zero-based
            // With old firmware the common data is built as if only one input existed, then the
            // input count and both manual pins are restored so the scene is unchanged.
            if (oldFirmware)
            {
                this.numberOfInputs = 1;
                pinList.remove(manPin);
                pinList.remove(setManPin);
            }
            retVal += ANALOG_OUT_ID + " " + getCommonData() + num;
            if (oldFirmware) {
                this.numberOfInputs = 3;
                pinList.add(manPin);
                pinList.add(setManPin);
            }
        }
        return retVal;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        if (!isMsgForMe(cmd)) return false;
        int msgAddr = 0;
        msgAddr = Integer.parseInt(cmd.getValue("ADDRESS"));
        if (msgAddr == addressList.get(0)) {
            parseStandardBlockCmd(cmd);
            if (blockType.equals(CommonDefinitions.blockTypes.AnalogOUT)) {
                String tempVal = cmd.getValue("OUT1");
                ((AFONodeWidget) widget).setSubType(deviceID + " -- " + "Val: " + tempVal);
                scene.validate();
            }
        } else if (msgAddr == addressList.get(1)) {
            if (propertiesDialog != null)
                ((SimplePropertiesDlg) propertiesDialog).txtValue.setText(cmd.getValue("TOKEN3"));
        }
        else if (msgAddr == addressList.get(2))
        {
            // TOKEN3 is parsed even with no dialog open, so a non-numeric token throws here. A
            // value of 1 ticks the manual checkbox.
            Integer value =  Integer.parseInt(cmd.getValue("TOKEN3"));
            if (propertiesDialog != null)
                ((SimplePropertiesDlg) propertiesDialog).chkBox.setSelected(value == 1);
        }
        return true;
    }

    @Override
    public String getWebvisorHyerarchy(int boardID,  String dsXID, String dsName, String prefix)
    {
         String config = "";
        config = "\"" + prefix + deviceID + "_" + jsonEscape(getComment()) + "\"";
        return config;
    }
    @Override
    public String getWebVisorConfig(int boardID,  String dsXID, String dsName, String prefix) {
        String config = "";
        int myAddress = addressList.get(0 )+1;
        config = "{\r\n" +
                "\"xid\":\""+prefix+deviceID+"_"+jsonEscape(getComment())+"\",\r\n" +
                "\"loggingType\":\"INTERVAL\",\r\n" +
                "\"intervalLoggingPeriodType\":\"MINUTES\"," +
                "\"intervalLoggingType\":\"INSTANT\",\r\n" +
                "\"purgeType\":\"YEARS\",\r\n" +
                "\"pointLocator\":{\r\n" +
                "\"range\":\"HOLDING_REGISTER\",\r\n" +
                "\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\",\r\n" +
                "\"additive\":0.0,\r\n" +
                "\"bit\":0,\r\n" +
                "\"charset\":\"ASCII\",\r\n" +
                "\"multiplier\":0.1,\r\n" +
                "\"offset\":"+myAddress+",\r\n" +
                "\"registerCount\":0,\r\n" +
                "\"settableOverride\":false,\r\n" +
                "\"slaveId\":"+boardID+",\r\n" +
                "\"slaveMonitor\":false,\r\n" +
                "\"socketMonitor\":false\r\n" +
                "},\r\n" +
                "\"eventDetectors\":["+
                "],\r\n" +
                "\"engineeringUnits\":\"\",\r\n" +
                "\"chartColour\":null,\r\n" +
                "\"chartRenderer\":null,\r\n" +
                "\"dataSourceXid\":\""+dsXID+"\",\r\n" +
                "\"defaultCacheSize\":1,\r\n" +
                "\"deviceName\":\""+dsName+"\",\r\n" +
                "\"discardExtremeValues\":false,\r\n" +
                "\"discardHighLimit\":1.7976931348623157E308,\r\n" +
                "\"discardLowLimit\":-1.7976931348623157E308,\r\n" +
                "\"enabled\":false,\r\n" +
                "\"intervalLoggingPeriod\":15,\r\n" +
                "\"name\":\""+prefix+deviceID+jsonEscape(getComment())+"\",\r\n" +
                "\"purgePeriod\":1,\r\n" +
                "\"textRenderer\":{\r\n" +
                "\"type\":\"ANALOG\",\r\n" +
                "\"format\":\"0.0\",\r\n" +
                "\"suffix\":\"\"\r\n" +
                "},\r\n" +
                "\"tolerance\":0.0\r\n" +
                "}";
        return config;
    }
     /**
      * Left empty, so the calls in the constructor and showPropertiesDialog do nothing for this
      * class.
      */
     @Override
    public void  setConnectionStatus(boolean isConnected)
    {
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            SceneSerializer.setAttribute(document, nodeElement, "minValue", minValue);
            SceneSerializer.setAttribute(document, nodeElement, "maxValue", maxValue);
        }
        else
        {
            SceneSerializer.setAttributeBool(document, nodeElement, "oldFirmware", oldFirmware);
        }
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        ((AFONodeWidget) widget).setSubType(deviceID);
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            maxValue=SceneSerializer.getAttributeValue(node, "maxValue");
            if (maxValue == null)
                maxValue = "10.0";
            minValue=SceneSerializer.getAttributeValue(node, "minValue");
            if (minValue == null)
                minValue =  "0.0";
        }
        else
        {
            String test = SceneSerializer.getAttributeValue(node, "oldFirmware");
            if (test == null)
                oldFirmware = true;
            else
                oldFirmware = SceneSerializer.getAttributeBoolean(node, "oldFirmware");
        }
    }

    @Override
    public void initSimulation() {
        super.initSimulation();
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            simInputTimer = new GenericNode.SimTimer();
        }
    }


    @Override
    public void simulate() {
        super.simulate();
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            GenericNode.SimData out=  GetMData(0);
            double x = this.waveGenerator();
            out.data = x;
            out.isValid = true;
            SetMData(0,out);
            this.updateSimOutputs();
        }
    }

    @Override
    public void showSimulationDialog() {
        createSimulationDialog();
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            this.simDialog.tabbedPaneMain.remove(1);
            this.simDialog.tabbedPaneMain.setTitleAt(0, "Params");
        }
        else
        {
            this.simDialog.tabbedPaneMain.removeAll();
        }
        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed()
    {
        if (type.equals(CommonDefinitions.blockTypes.AnalogIN.toString())) {
            super.simDialogClosed();
        }
    }
}
