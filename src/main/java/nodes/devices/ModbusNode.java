/*
 * Models a Modbus block in the graph editor, either an input or an output, chosen by comparing the
 * constructor label with the ModbusIN and ModbusOUT block type names. The constructor builds the
 * widget and its pins, then fills the parameter code list. Each call to showPropertiesDialog
 * builds a new dialog, loads it from the string fields, and copies the edits back only when the
 * dialog exits with status 1 after a field changed. The same fields are saved as XML attributes,
 * reloaded from them, and joined into a space-separated config string that starts with
 * MODBUS_IO_ID. Only the input variant simulates, by feeding wave generator output to its first
 * output.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.Locale;
import java.util.ResourceBundle;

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

public class ModbusNode extends DeviceNode {
    /**
     * Holds the constructor label; the constructor and CreateWidget compare it with the block type
     * names, and a label matching neither leaves the inherited blockType and input count in place
     * and creates no pins.
     */
    private String typeName;
 
    /**
     * Written as the first token of getConfigString.
     */
    public static final int MODBUS_IO_ID = 23;
    
    /**
     * Scaling types are kept as float strings because getDialogFields stores the combo index as a
     * float, so index 1 becomes "1.0", and setDialogFields turns it back into an index with
     * Float.parseFloat and an int cast.
     */
    private static final String TRANSFORM_FLOAT = "0.0";
    private static final String TRANSFORM_USER = "1.0";

    
    private String transformType = TRANSFORM_FLOAT;
    /**
     * One-based serial port number, equal to the port combo index plus one; it is forced to 1 on
     * boards with a single serial port.
     */
    private int interfaceID = 2;
    /**
     * Stored as a float string; a spinner value of 3 is saved as "3.0".
     */
    private String decimalPlaces = "1.0";
    
    private String slaveAddress = "254";
    private String registerAddress = "100";
    private String minRawVal = "0";
    private String minScaledVal ="0";
    private String maxRawVal ="65535";
    private String maxScaledVal ="65535.0";
    /**
     * Set by nothing in this class; it only reaches the config string, in the slot after the max
     * scaled value.
     */
    private String registerDefaultVal ="0.0";
    private String masterTimeout ="250";
    /**
     * One-based; the dialog combo index is this value minus one.
     */
    private int modbusFunction = 1;
    
    /**
     * Taken from the project in the constructor; it indexes boardNOfSerialPorts in the dialog,
     * deserialization and constructor checks.
     */
    public BoardsTypesAndDescription.BoardType boardtypeproj;
    private BoardsTypesAndDescription.BoardType boardType;    
    
    /**
     * Shared by all instances and reloaded each time a properties dialog is built, so language
     * changes apply on the next open.
     */
    private static AppOptions options = new AppOptions();
    
    public ModbusNode(String id, String label /*typeName*/, AFOGraphPinScene scene, Project proj ) {
        super(id, label, "--", scene);
        
        typeName = label;        
        if (typeName.equals(CommonDefinitions.blockTypes.ModbusIN.toString())) {
            blockType = CommonDefinitions.blockTypes.ModbusIN;
            numberOfInputs = 2;
        }
        else if (typeName.equals(CommonDefinitions.blockTypes.ModbusOUT.toString())) {
            blockType = CommonDefinitions.blockTypes.ModbusOUT;
            numberOfInputs = 3;
            cleanSimDialog();
        }
        
       
        // CreateWidget reads typeName, so the label must be stored before this call.
        CreateWidget();
        createCodici();
        setConnectionStatus(false);
        // showPropertiesDialog rebuilds addressList with this many consecutive addresses, so base
        // 100 gives 100 through 112.
        addressSpace = 13;
       
        //valutare se necessario
        boardtypeproj = proj.getBoardType();
        // A board with one serial port can only use port 1, whatever the default says.
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            interfaceID = 1;
        }

        /* Fill codici */
        codici.add("ModbusPort");
        codici.add("Type");
        codici.add("SlaveAddress");
        codici.add("SlaveRegister");
        codici.add("ScalingType");
        codici.add("DecimalNumber");
        codici.add("MinRawValue");
        codici.add("MinScaleValue");
        codici.add("MaxRawValue");
        codici.add("MaxScaleValue");
        codici.add("StartRegisterValue");
        setList(codici);
        
    }
    
    /**
     * Only valid while a properties dialog exists; showPropertiesDialog parses the result as an
     * int, so non-numeric text there throws NumberFormatException.
     */
    public String getAddress() {
        String newAddress = ((ModbusDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    /**
     * Builds a new dialog on every call and fits the port combo to the board: one port removes the
     * second entry and selects the first, three ports append "RS3", and any other count leaves the
     * combo as built.
     */
    private void CreatePropertiesDialog() {

        propertiesDialog = new ModbusDialog(null, true, this);
        /* Set text strings according to language */
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message=ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        ((ModbusDialog)propertiesDialog).setTitle(message.getString("modprop"));
       
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            ((ModbusDialog)propertiesDialog).comboPort.removeItemAt(1);
            ((ModbusDialog)propertiesDialog).comboPort.setSelectedIndex(0);
        } else if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 3) {
            ((ModbusDialog)propertiesDialog).comboPort.addItem("RS3");
        } 
        
        // Hide the index label
        ((ModbusDialog)propertiesDialog).indexLabel.setVisible(false);
    }

    /**
     * Registers the node with the scene before adding pins, because each pin is also added to the
     * scene with this node as its owner.
     */
    private void CreateWidget() {
        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget)this.widget).setName(this.typeName);
       
        getScene().addNode(this);

       
            // The output block gets three input pins, matching numberOfInputs 3; the visible label
            // of the first ("OUT1") differs from its pin ID string ("IN1").
            if (typeName.equals(CommonDefinitions.blockTypes.ModbusOUT.toString())) {
         
            String pinLabel = "OUT1";
            // The scene counter is incremented before use, so a counter at 7 produces "pin8" and
            // every pin gets a new ID.
            String pinID = "pin" + ++scene.pinIDCounter;
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("IN1");
            pinList.add(newPin);
            // Add also to graphScene
            getScene().addPin(this, newPin); 
            
            pinLabel = "ID";
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("IN2");
            pinList.add(newPin);
            // Add also to graphScene
            getScene().addPin(this, newPin);

            pinLabel = "Address";
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("IN3");
            pinList.add(newPin);
            // Add also to graphScene
            getScene().addPin(this, newPin);
        }
       else if (typeName.equals(CommonDefinitions.blockTypes.ModbusIN.toString())) {
            String pinLabel = "IN1";
            String pinID = "pin" + ++scene.pinIDCounter;
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("OUT1");
            pinList.add(newPin); 
            // Add also to graphScene
            getScene().addPin(this, newPin);

            pinLabel = "ID";
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("IN1");
            pinList.add(newPin);
            // Add also to graphScene
            getScene().addPin(this, newPin);

            pinLabel = "Address";
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("IN2");
            pinList.add(newPin);
            // Add also to graphScene
            getScene().addPin(this, newPin);
       }
        ((AFONodeWidget)widget).setSubType(this.deviceID);
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }
    
    /**
     * Combos are zero-based while interfaceID and modbusFunction are one-based, hence the
     * subtractions; slaveAddress goes through Float.parseFloat so both "254" and "254.0" load, but
     * non-numeric text throws.
     */
    private void setDialogFields() {
        if(propertiesDialog == null) {return;}
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        dlg.comboPort.setSelectedIndex(interfaceID - 1);
        dlg.spnrSlaveAddr.setValue((int) Float.parseFloat(slaveAddress));
        dlg.txtRegAddress.setText(registerAddress);
        dlg.txtMinRaw.setText(minRawVal);
        dlg.txtMinScaled.setText(minScaledVal);
        dlg.txtMaxRaw.setText(maxRawVal);
        dlg.txtMaxScaled.setText(maxScaledVal);
        dlg.comboScalingType.setSelectedIndex((int) Float.parseFloat(transformType));
        dlg.spnrDecimalPlaces.setValue((int) Float.parseFloat(decimalPlaces));
        dlg.comboModbusFunction.setSelectedIndex(modbusFunction-1);
        dlg.txtMasterTimeout.setText(masterTimeout);
    }
    
    /**
     * Reverse of setDialogFields with no null check, so it may only run while the dialog exists.
     */
    private void getDialogFields() {
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        interfaceID = 1 + dlg.comboPort.getSelectedIndex();
        slaveAddress ="" + dlg.spnrSlaveAddr.getValue();
        registerAddress = ""+dlg.txtRegAddress.getText();
        minRawVal = ""+dlg.txtMinRaw.getText();
        minScaledVal = ""+dlg.txtMinScaled.getText();
        maxRawVal = "" +dlg.txtMaxRaw.getText();
        maxScaledVal = ""+dlg.txtMaxScaled.getText();
        // Index 0 becomes "0.0", equal to TRANSFORM_FLOAT, and index 1 becomes "1.0", equal to
        // TRANSFORM_USER.
        transformType = ""+(float) dlg.comboScalingType.getSelectedIndex();
        decimalPlaces = "" + (float) Integer.parseInt(dlg.spnrDecimalPlaces.getValue().toString());
        modbusFunction = dlg.comboModbusFunction.getSelectedIndex() + 1;
        masterTimeout = dlg.txtMasterTimeout.getText();
    }
    
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();  
         
        ((ModbusDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            interfaceID = 1;
        }        
        // Runs after the dialog is built, because setConnectionStatus does nothing while
        // propertiesDialog is null.
        setConnectionStatus(kernelConnected);
        requestData();
        setDialogFields();
        ((ModbusDialog) propertiesDialog).enableFields(!kernelConnected);
        
        ((ModbusDialog) propertiesDialog).fieldChanged = false;
        // The lines after this read the exit status, so they expect setVisible to return only once
        // the dialog has closed.
        propertiesDialog.setVisible(true);
        

        // Exit status 1 with at least one changed field marks the scene changed, rebuilds the
        // address range from the typed base, then copies the dialog values into the fields; any
        // other outcome keeps the stored values.
        if(((ModbusDialog)propertiesDialog).getExitStatus() == 1) {
            if(!((ModbusDialog)propertiesDialog).fieldChanged) {
                return;
            }
            int baseAddress = Integer.parseInt(getAddress());
            scene.sceneChanged();
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }
            getDialogFields();
        }
        // Dropping the dialog makes setConnectionStatus and setDialogFields no-ops until the next
        // open.
        propertiesDialog = null;
    }
    
    @Override
    public void setConnectionStatus(boolean isConnected) {
        // Returns when no dialog is open, which is why the constructor can call this before any
        // dialog exists.
        ModbusDialog dlg = (ModbusDialog) propertiesDialog;
        if(dlg == null) { return; }
        /* The following flags will be enabled / disabled according to connection */
        dlg.txtMaxRaw.setEnabled(!isConnected);
        dlg.txtMaxScaled.setEnabled(!isConnected);
        dlg.txtMinRaw.setEnabled(!isConnected);
        dlg.txtMinScaled.setEnabled(!isConnected);
        dlg.txtRegAddress.setEnabled(!isConnected);
        dlg.spnrDecimalPlaces.setEnabled(!isConnected);
        dlg.spnrSlaveAddr.setEnabled(!isConnected);
        dlg.comboModbusFunction.setEnabled(!isConnected);
        dlg.txtMasterTimeout.setEnabled(!isConnected);
    }
    
    /**
     * The saved port is clamped to the board: a single-port board always gets 1, and a two-port
     * board turns a saved 3 into 2.
     */
    @Override
    public void deserializeNode(Node node) throws Exception {
        this.deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        this.interfaceID = Integer.parseInt(SceneSerializer.getAttributeValue(node, "InterfaceID"));
        if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            this.interfaceID = 1;
        }
        else {
            if(BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 2) {
                if(this.interfaceID > 2) {
                    this.interfaceID = 2;
                }
            }
        }
        
        this.slaveAddress = SceneSerializer.getAttributeValue(node, "SlaveAddr");
        this.registerAddress = SceneSerializer.getAttributeValue(node, "RegisterAddr");
        this.transformType =  SceneSerializer.getAttributeValue(node, "ScalingType");
        this.decimalPlaces = SceneSerializer.getAttributeValue(node, "NofDecimals");
        this.minRawVal = SceneSerializer.getAttributeValue(node, "MinRaw");
        this.minScaledVal = SceneSerializer.getAttributeValue(node, "MinScaled");
        this.maxRawVal = SceneSerializer.getAttributeValue(node, "MaxRaw");
        this.maxScaledVal = SceneSerializer.getAttributeValue(node, "MaxScaled");
        // A missing or non-numeric ModbusFunction attribute is ignored, so the current value, 1 by
        // default, stays.
        try{
            this.modbusFunction = Integer.parseInt(SceneSerializer.getAttributeValue(node, "ModbusFunction"));
        } catch (Exception ex) {
            
        }
        this.masterTimeout = SceneSerializer.getAttributeValue(node, "MasterTimeout");
        
        ((AFONodeWidget) widget).setSubType(this.deviceID);
        // Simulation parameters are read after the Modbus attributes, in the same order
        // serializeNode writes them.
        deserializeSimParam(node);
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        SceneSerializer.setAttribute(document, nodeElement, "InterfaceID", "" + this.interfaceID);
        SceneSerializer.setAttribute(document, nodeElement, "SlaveAddr", this.slaveAddress);
        SceneSerializer.setAttribute(document, nodeElement, "RegisterAddr", this.registerAddress);
        SceneSerializer.setAttribute(document, nodeElement, "ScalingType", this.transformType);
        SceneSerializer.setAttribute(document, nodeElement, "NofDecimals", this.decimalPlaces);
        SceneSerializer.setAttribute(document, nodeElement, "MinRaw", this.minRawVal);
        SceneSerializer.setAttribute(document, nodeElement, "MinScaled", this.minScaledVal);
        SceneSerializer.setAttribute(document, nodeElement, "MaxRaw", this.maxRawVal);
        SceneSerializer.setAttribute(document, nodeElement, "MaxScaled", this.maxScaledVal);
        SceneSerializer.setAttribute(document, nodeElement, "ModbusFunction", "" + this.modbusFunction);
        SceneSerializer.setAttribute(document, nodeElement, "MasterTimeout", this.masterTimeout);
        
        serializeSimParams(document, nodeElement);
        return nodeElement;
    }

    /**
     * With the defaults on a two-port board the part after the common data reads "2 1 254 100 0.0
     * 1.0 0 0 65535 65535.0 0.0 250".
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        retVal += MODBUS_IO_ID + " " + getCommonData();
        retVal += this.interfaceID + " ";
        retVal += this.modbusFunction + " ";
        retVal += this.slaveAddress + " " + this.registerAddress + " " + this.transformType;
        retVal += " " + this.decimalPlaces + " " + this.minRawVal + " " + this.minScaledVal + " " + this.maxRawVal;
        retVal += " " + this.maxScaledVal + " " + this.registerDefaultVal + " " + this.masterTimeout;

        return retVal;
    }

    /**
     * Always reports the command as not handled by this node.
     */
    @Override
    public boolean parseCmd(ICmd com) {
        return false;
    }
    
    /**
     * Returns false for commands addressed elsewhere; otherwise it applies the standard block
     * handling and reports the command as handled.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        if (!this.isMsgForMe(cmd)) {
            return false;
        }
        this.parseStandardBlockCmd(cmd);
        return true;
    }

    /**
     * Only the input block gets an input timer and a simulation dialog titled with its device ID.
     */
    @Override
    public void initSimulation(){
        super.initSimulation();
        if (blockType.equals(CommonDefinitions.blockTypes.ModbusIN)){
            simInputTimer = new GenericNode.SimTimer();
            simDialog.setTitle(deviceID);
        }
    }
    
   
    
     /**
      * For the input block, output slot 0 receives the wave generator value marked valid, and
      * updateSimOutputs then publishes it.
      */
     @Override
    public void simulate() {
        super.simulate();
        if (blockType.equals(CommonDefinitions.blockTypes.ModbusIN)){
            
            SimData out = GetMData(0); 
            //La simulazione legge l'uscita simulata occorrente e la passa   
            double x;
                x = waveGenerator();
                out.data = x;
                out.isValid = true;
                SetMData(0, out);
                updateSimOutputs();
    
        }
    }
     
     /**
      * The output block shows no simulation dialog; the input block removes the second tab and
      * renames the first to "Params".
      */
     @Override
    public void showSimulationDialog() {
        if (blockType.equals(CommonDefinitions.blockTypes.ModbusIN)){
            super.showSimulationDialog();
            simDialog.txtAmplitude.setText(simInputAmplitude);
            simDialog.tabbedPaneMain.remove(1);
            simDialog.tabbedPaneMain.setTitleAt(0, "Params");     
        }
    }

    @Override
    protected void simDialogClosed() {
        super.simDialogClosed();
    }
    
    
}
