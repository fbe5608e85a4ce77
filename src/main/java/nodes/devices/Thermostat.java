/*
 * Models a thermostat block in a node scene: it builds a widget with 6 output pins and 15 input
 * pins and keeps 10 tunable parameters as strings in an array indexed by enum ordinal. Those
 * parameters move between the properties dialog, XML attributes, the device config string and a
 * connected kernel, which is reached through "<BL get ... >" and "<BL set ... >" messages. The
 * block's base address is addressList entry 0, and the parameters sit just past the outputs, at
 * base + nOfOut + 1 onward. The constructor must run CreateWidget before sizing
 * internalAddressSpace, because nOfOut is only counted while the pins are created.
 */
package nodes.devices;

import connection.ICmd;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.ThermostatDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class Thermostat extends GenericNode {

    private final int NOF_GENERATORS = 4; // number of generators to manage...

    boolean isSummer = false;
    /**
     * Counts the output pins made in CreateWidget and ends at 6; it serves as the offset that
     * skips the output slots when parameters are addressed.
     */
    int nOfOut = 0;
    /**
     * With 6 outputs and 10 parameters this is 6 + 1 + 10 = 17, the exclusive upper index of the
     * addressList entries polled by requestData.
     */
    int internalAddressSpace = 0; // memory size to implicitly manage 

    public static final int THERMOSTAT = 63; // block number used in the config string

    /**
     * Declaration order is the contract: it fixes each parameter's array index, its XML attribute
     * name, its place in the config string and its address offset, so reordering constants changes
     * all four; NOfParams is only a count sentinel (ordinal 10), not a parameter.
     */
    private enum nodeParametersEnum {

        TempSet,
        UmidSet,
        Summer,
        Temp_Hyst,
        Umid_Hyst, 
        Sic_T_Rug, 
        Max_T_Rug, 
        Rit_Rug, 
        Delta_Deu_Off, 
        DeuID,

        NOfParams
    };

    private String[] nodeParametersArray;
    /**
     * Every value is a decimal string except Summer, which must stay an integer string ("0" or
     * "1") because setDialogFields reads it with Integer.parseInt.
     */
    private void createDefaultParameters() {
        nodeParametersArray = new String[nodeParametersEnum.NOfParams.ordinal()];
        nodeParametersArray[nodeParametersEnum.TempSet.ordinal()] = "20.0";
        nodeParametersArray[nodeParametersEnum.UmidSet.ordinal()] = "50.0";
        nodeParametersArray[nodeParametersEnum.Summer.ordinal()] = "0";
        nodeParametersArray[nodeParametersEnum.Temp_Hyst.ordinal()] = "0.2";
        nodeParametersArray[nodeParametersEnum.Umid_Hyst.ordinal()] = "3.0";
        nodeParametersArray[nodeParametersEnum.Sic_T_Rug.ordinal()] = "14.0";
        nodeParametersArray[nodeParametersEnum.Max_T_Rug.ordinal()] = "18.0";
        nodeParametersArray[nodeParametersEnum.Rit_Rug.ordinal()] = "15.0";
        nodeParametersArray[nodeParametersEnum.Delta_Deu_Off.ordinal()] = "0.0";
        nodeParametersArray[nodeParametersEnum.DeuID.ordinal()] = "1.0";
    }

    /**
     * Creates a new instance of thermostat
     */
    public Thermostat(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.Thermostat;
        // showPropertiesDialog uses this to build the address list: a base of 200 yields the 100
        // addresses 200 to 299.
        addressSpace = 100; // default thermostat address space 
        numberOfInputs = 0; // at the beginning the thermostat has no inputs, will be automatically updated
        // Creating the pins here increments nOfOut to 6 and numberOfInputs to 15; computing
        // internalAddressSpace before this call would give 11 instead of 17.
        CreateWidget();

        internalAddressSpace = nOfOut + 1 + nodeParametersEnum.NOfParams.ordinal(); // total address space (number of variables to manage)

        cleanSimDialog();

        // Defaults must exist before any dialog, deserialization or device reply writes into or
        // reads from the array.
        createDefaultParameters();
        createCodici(); // create list of codici
    }

    /**
     * Reads the address typed in the dialog, so it is only meaningful after CreatePropertiesDialog
     * has made the dialog; the caller parses the text as an integer and a non-numeric entry raises
     * NumberFormatException.
     */
    public String getAddress() {
        String newAddress = ((ThermostatDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    /**
     * Pins are added to pinList outputs first, then inputs, and each gets a scene-wide ID from the
     * shared pinIDCounter plus a per-node name OUT1..OUT6 or IN1..IN15.
     */
    private void CreateWidget() {

        String pinLabel = "";
        String pinID = "";
        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Thermostat");
        getScene().addNode(this);	// To scene and View

        pinLabel = "Testina";
        // Pre-increment gives each pin a fresh ID: a counter at 4 produces "pin5" and leaves the
        // counter at 5.
        pinID = "pin" + (++scene.pinIDCounter);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        // The name is taken before nOfOut is incremented, so the first output is OUT1 and the
        // sixth OUT6.
        newPin.setPinIDString("OUT" + (nOfOut + 1));
        nOfOut++;
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Deumidific.";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT" + (nOfOut + 1));
        nOfOut++;
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Dew";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT" + (nOfOut + 1));
        nOfOut++;
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "AllRug";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT" + (nOfOut + 1));
        nOfOut++;
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Chiamata";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT" + (nOfOut + 1));
        nOfOut++;
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Dew Attiva";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT" + (nOfOut + 1));
        nOfOut++;
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        pinLabel = "Temp";
        pinID = "pin" + (++scene.pinIDCounter);
        // Input pins, unlike outputs, are not marked as non-bus pins.
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        // Here the count is raised before naming, which also yields IN1 for the first input since
        // the constructor reset numberOfInputs to 0.
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Setpoint";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Umid";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Set Umid";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        pinLabel = "Summer";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Temp Hyst";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "Umid Hyst";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        pinLabel = "TSicRug";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "MaxTRug";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "RitRug";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        pinLabel = "DeltaDeuOff";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        pinLabel = "DeuID";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);



        // This and the last two inputs (ON, NRESET) have no entry in nodeParametersEnum, so they
        // have no slot in the parameter array or its addresses.
        pinLabel = "TMandAcqua";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        pinLabel = "ON";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "NRESET";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);

    }


    /**
     * A new modal dialog is built on every opening; the "NA" address is a placeholder that
     * setDialogFields(true) replaces with the stored base address.
     */
    private void CreatePropertiesDialog() {
        propertiesDialog = new ThermostatDialog(null, true, this);
        ((ThermostatDialog) propertiesDialog).txtAddress.setText("NA");
        ((ThermostatDialog) propertiesDialog).setTitle("Thermostat Properties");
    }

    /**
     * Passing false refreshes only the parameter fields, which is how execCommand shows a device
     * reply without overwriting the address text; Summer must parse as an integer, so a value like
     * "1.0" raises NumberFormatException.
     */
    private void setDialogFields(boolean address) {
        if (address) {
            ((ThermostatDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        }
        ((ThermostatDialog) propertiesDialog).txtSetTemp.setText(nodeParametersArray[nodeParametersEnum.TempSet.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtSetUmid.setText(nodeParametersArray[nodeParametersEnum.UmidSet.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtIstTemp.setText(nodeParametersArray[nodeParametersEnum.Temp_Hyst.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtIstUmid.setText(nodeParametersArray[nodeParametersEnum.Umid_Hyst.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtTSicRug.setText(nodeParametersArray[nodeParametersEnum.Sic_T_Rug.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtMaxTRug.setText(nodeParametersArray[nodeParametersEnum.Max_T_Rug.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtRitRug.setText(nodeParametersArray[nodeParametersEnum.Rit_Rug.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtDeltaDeuOff.setText(nodeParametersArray[nodeParametersEnum.Delta_Deu_Off.ordinal()]);
        ((ThermostatDialog) propertiesDialog).txtDeuID.setText(nodeParametersArray[nodeParametersEnum.DeuID.ordinal()]);
        ((ThermostatDialog) propertiesDialog).chkSummer.setSelected(Integer.parseInt(nodeParametersArray[nodeParametersEnum.Summer.ordinal()]) != 0);
    }

    /**
     * Text is copied without validation, so any string typed by the user reaches serialization,
     * the config string and the device; the Summer checkbox is normalized to "1" or "0".
     */
    private void getDialogFields() {
        nodeParametersArray[nodeParametersEnum.TempSet.ordinal()] = ((ThermostatDialog) propertiesDialog).txtSetTemp.getText();
        nodeParametersArray[nodeParametersEnum.UmidSet.ordinal()] = ((ThermostatDialog) propertiesDialog).txtSetUmid.getText();
        nodeParametersArray[nodeParametersEnum.Temp_Hyst.ordinal()] = ((ThermostatDialog) propertiesDialog).txtIstTemp.getText();
        nodeParametersArray[nodeParametersEnum.Umid_Hyst.ordinal()] = ((ThermostatDialog) propertiesDialog).txtIstUmid.getText();
        nodeParametersArray[nodeParametersEnum.Sic_T_Rug.ordinal()] = ((ThermostatDialog) propertiesDialog).txtTSicRug.getText();
        nodeParametersArray[nodeParametersEnum.Max_T_Rug.ordinal()] = ((ThermostatDialog) propertiesDialog).txtMaxTRug.getText();
        nodeParametersArray[nodeParametersEnum.Rit_Rug.ordinal()] = ((ThermostatDialog) propertiesDialog).txtRitRug.getText();
        nodeParametersArray[nodeParametersEnum.Delta_Deu_Off.ordinal()] = ((ThermostatDialog) propertiesDialog).txtDeltaDeuOff.getText();
        nodeParametersArray[nodeParametersEnum.DeuID.ordinal()] = ((ThermostatDialog) propertiesDialog).txtDeuID.getText();

        if (((ThermostatDialog) propertiesDialog).chkSummer.isSelected()) {
            nodeParametersArray[nodeParametersEnum.Summer.ordinal()] = "1";
        } else {
            nodeParametersArray[nodeParametersEnum.Summer.ordinal()] = "0";
        }

    }

    /**
     * Only acts when a kernel is connected and no queued send is running; it queues one get per
     * parameter for addressList indexes nOfOut + 1 through internalAddressSpace - 1, that is 7 to
     * 16, and the replies come back through execCommand.
     */
    @Override
    public void requestData() throws Exception {
        if (kernel != null && kernel.isConnected()) {
            if (!sendingCommandQueue) {
                commandQueue.clear();
                // With 6 outputs this polls 17 - 7 = 10 addresses, one per parameter in enum
                // order.
                for (int i = nOfOut + 1; i < internalAddressSpace; i++) {  // Get initial Input Data, to correctly initialize all internal variables!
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
     * Order matters: the dialog must exist before requestData so replies handled in execCommand
     * can update its fields, and the fields are filled before the modal dialog blocks on
     * setVisible.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        requestData();
        setDialogFields(true);
        ((ThermostatDialog) propertiesDialog).indexLabel.setVisible(false);
        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);
        // A return status of 1 is the only case that saves; anything else falls through to dispose
        // with the parameters unchanged.
        if (((ThermostatDialog) propertiesDialog).getReturnStatus() == 1) {
            // An accepted dialog with no edited field is closed without rebuilding addresses or
            // sending anything.
            if (!((ThermostatDialog) propertiesDialog).fieldChanged) {
                propertiesDialog.dispose();
                return;
            }
            getDialogFields();
            // The address list is rebuilt from the typed base: base 200 becomes 200, 201, ... 299
            // for an addressSpace of 100.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear(); // Delete all current addresses
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }
            scene.sceneChanged();
            // Send all Params to the Node
            if (kernel != null && kernel.isConnected()) {
                if (!sendingCommandQueue) {
                    commandQueue.clear();
                    // Parameters start just past the outputs: with base 200 and 6 outputs, TempSet
                    // goes to 207 and DeuID to 216, matching the indexes requestData polls.
                    int offset = nOfOut + 1;
                    for (int i = 0; i < nodeParametersEnum.NOfParams.ordinal(); i++) {
                        String msg = "<BL set " + (addressList.get(0) + (offset++)) + " " + nodeParametersArray[i] + " >";
                        commandQueue.add(msg);
                    }
                    sendMessageQueue(true);
                } else {
                    JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        propertiesDialog.dispose();
    }

    /**
     * Writes one attribute per parameter named after its enum constant, for example
     * TempSet="20.0", and returns the same element it was given.
     */
    @Override
    public Element serializeNode(Document doc, Element nodeElement) throws Exception {
        for (int i = 0; i < nodeParametersEnum.NOfParams.ordinal(); i++) {
            SceneSerializer.setAttribute(doc, nodeElement, nodeParametersEnum.values()[i].toString(), nodeParametersArray[i]);
        }
        return nodeElement;
    }

    /**
     * Reads the attributes written by serializeNode by the same enum names; a missing attribute
     * becomes "0", which still parses for Summer but replaces any other default such as TempSet's
     * "20.0".
     */
    @Override
    public void deserializeNode(Node node) throws Exception {
        for (int i = 0; i < nodeParametersEnum.NOfParams.ordinal(); i++) {
            String temp = SceneSerializer.getAttributeValue(node, nodeParametersEnum.values()[i].toString());
            if (temp != null) {
                nodeParametersArray[i] = temp;
            } else {
                nodeParametersArray[i] = "0";
            }
        }
    }

    /**
     * Builds "63 " followed by getCommonData() and then every parameter in enum order, each
     * followed by a space; with defaults the tail is "20.0 50.0 0 0.2 3.0 14.0 18.0 15.0 0.0 1.0
     * ".
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        retVal += THERMOSTAT + " ";
        retVal += getCommonData();
        for (int i = 0; i < nodeParametersArray.length; i++) {
            retVal += nodeParametersArray[i] + " ";
        }
        return retVal;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
    }

    /**
     * Returns false only for messages not addressed to this node; any other message is consumed
     * and returns true.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        boolean status = false;
        if (!isMsgForMe(cmd)) {
            return status;
        }
        // A message at the base address is a standard block command; any other address is treated
        // as a reply to a parameter get.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        } else
        {   // Must be a field-data request
            String value = "";
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));
            value = cmd.getValue("TOKEN3");
            // Maps the reply address back to an array slot: with base 200 and 6 outputs, address
            // 207 gives 207 - 200 - 6 - 1 = 0 (TempSet) and 216 gives 9 (DeuID); addresses at or
            // below the outputs give a negative index and are ignored.
            int index = msgAddress - addressList.get(0) - nOfOut - 1;
            if (index >= 0)
            {
                // The value is taken from TOKEN3 as raw text and stored without conversion.
                nodeParametersArray[index] = value;
                setDialogFields(false);
            }
        }
        propertiesDialog.invalidate();
        return true;
    }

    /**
     * Mutable per-generator record with public fields and no behavior of its own.
     */
    class Generatore {

        public boolean start;
        public int potenza;     // power in %
        public int oreFunz;     // Hours of functioning
        public int setFunz;     // hours of functioning requested to start
        public int modoOperativo;   // Operating mode (mnemonic)
        public double tMnd;      // Temperature of the Water
        public long lastCheckTime;
        public int lastRegIdx;
        public int nOfErrors; // number of errors of the device
    };

    /**
     * Adds nothing to the base initialization.
     */
    @Override
    public void initSimulation() {
        super.initSimulation();
    }

    void AcquireParamIn() {
        Double temperature = 0.0;
    }
    
    void GetSummer()
    {
        
    }

    /**
     * The base simulation step runs first, then updateSimOutputs pushes the results to every
     * output pin.
     */
    @Override
    public void simulate() {
        super.simulate();
        double performUpdate=1.0;
        
        updateSimOutputs();  // Update all module Output
    }

}
