/*
 * Models a timer block in the node graph, with a Swing properties dialog, device synchronisation,
 * XML persistence and a local simulation. The constructor builds the widget and its pins, then
 * showPropertiesDialog edits the time base, retain flag and count. Edits are pushed as "<BL set
 * ...>" commands to three registers at offsets 4 to 6 of a seven-address block, and execCommand
 * applies device replies for those same offsets back onto the fields. getConfigString and
 * serializeNode/deserializeNode turn those three settings into text. During simulation
 * initSimulation seeds registerArray, and each simulate call adds up elapsed milliseconds and
 * drives the three outputs.
 */
package nodes.devices;

import connection.ICmd;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Time base, retain flag and count are kept both as fields and in the open dialog, and execCommand
 * updates whichever exists.
 */
public class TimerNode extends GenericNode {

    public static final int TIMER_ID = 24;
    //** Variabili di Istanza **//
    private String timerBase = "Sec.";
    /**
     * Position in the dialog combo (0 Sec., 1 Min., 2 Hour), matching the ordinals of
     * e_TimerCountBase; this index, not timerBase, is what the device, the config string and the
     * simulation use.
     */
    private int timerBaseIndex = 0;
    private Boolean retainTime = false;
    /**
     * Kept as raw text, so it is sent and serialised exactly as typed; initSimulation parses it as
     * a double.
     */
    private String amountToCount = "0";
    // simulation support
    long m_ElapsedMs;
    /**
     * Simulation time of the previous simulate call, used to compute the step delta.
     */
    long m_LastUpdateTime;
    long m_AmountToCount;

    /**
     * numberOfInputs starts at 0 because CreateWidget increments it once per input pin, leaving 4.
     */
    public TimerNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.Timer;
        numberOfInputs = 0;
        // Seven consecutive addresses from the base; showPropertiesDialog rebuilds them and
        // execCommand reads indices 0, 4, 5 and 6.
        addressSpace = 7;
        CreateWidget();
        createCodici();
    }

    /**
     * Reads the dialog text field, so it only works while propertiesDialog is set, i.e. inside
     * showPropertiesDialog.
     */
    public String getAddress() {
        String newAddress;
        newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget() {

        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Timer");
        this.getScene().addNode(this);

        //** AFOPin OUT1 - Restituisce il tempo trascorso **//
        String pinLabel = "Time";
        String pinID;
        // Pre-increment of the shared scene counter gives each pin a scene-unique id: a counter at
        // 10 yields "pin11".
        pinID = "pin" + (scene.pinIDCounter += 1);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);

        //** AFOPin IN1 Reset**//
        pinLabel = "Reset";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("IN1");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);
        // Only input pins bump numberOfInputs; output pins are added to pinList without it.
        numberOfInputs++;

        //** AFOPin IN2 Start **//
        pinLabel = "Start";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("IN2");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);
        numberOfInputs++;

        //** AFOPin OUT2 T>= C **//
        pinLabel = "T>=C";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT2");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);

        //** AFOPin OUT3 T<= C **//
        pinLabel = "T<=C";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT3");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);

        //** AFOPin IN3 Counter **//
        pinLabel = "Counter";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("IN3");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);
        numberOfInputs++;

        //** AFOPin IN4 NReset **//
        pinLabel = "NReset";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("IN4");
        pinList.add(newPin);
        this.getScene().addPin(this, newPin);
        numberOfInputs++;

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        ((AFONodeWidget) widget).setSubType("Timer Base: " + timerBase);

    }

    /**
     * The combo items must stay in the order Sec., Min., Hour, because their selected index is
     * stored as timerBaseIndex and compared against e_TimerCountBase ordinals.
     */
    private void CreatePropertiesDialog() {
        propertiesDialog = new GenericBlockDialog(null, true, this);
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText("NA");

        ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).lblCombo.setText("Timer Base:");
        ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).comboSubType.removeAllItems();
        ((GenericBlockDialog) propertiesDialog).comboSubType.addItem("Sec.");
        ((GenericBlockDialog) propertiesDialog).comboSubType.addItem("Min.");
        ((GenericBlockDialog) propertiesDialog).comboSubType.addItem("Hour");

        ((GenericBlockDialog) propertiesDialog).chk1.setText("Contatore Ritentivo");
        ((GenericBlockDialog) propertiesDialog).chk1.setVisible(true);

        ((GenericBlockDialog) propertiesDialog).lblField1.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).lblField1.setText("Valore da contare:");
        ((GenericBlockDialog) propertiesDialog).txtField1.setVisible(true);

        ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        int returnStatus;

        // A new dialog is built on every call and dropped at the end, so no dialog state survives
        // between edits.
        CreatePropertiesDialog();

        requestData();

        // Inizializza le proprietà
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((GenericBlockDialog) propertiesDialog).comboSubType.setSelectedItem(timerBase);
        ((GenericBlockDialog) propertiesDialog).chk1.setSelected(retainTime);
        ((GenericBlockDialog) propertiesDialog).txtField1.setText("" + amountToCount);

        // Mostra la Dialog Box
        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);
        // showPropertiesDialog blocks here until the user closes the dialog, because it is modal;
        // a status of 1 means confirmed.
        returnStatus = ((GenericBlockDialog) propertiesDialog).getReturnStatus();

        // controlla se la dialog è stata confermata
        if (returnStatus == 1) {
            // Confirmed without edits returns at once, leaving fields, addresses and device
            // untouched.
            if (!((GenericBlockDialog) propertiesDialog).fieldChanged) {
                return;
            }

            // ricostruisce la lista degli indirizzi
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            int i;
            for (i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }

            int exData = addressList.size();

            this.scene.sceneChanged();


            // Aggiorno i dati leggendoli dalla dialogBox

            timerBase = ((GenericBlockDialog) propertiesDialog).comboSubType.getSelectedItem().toString();
            timerBaseIndex = ((GenericBlockDialog) propertiesDialog).comboSubType.getSelectedIndex();
            amountToCount = ((GenericBlockDialog) propertiesDialog).txtField1.getText();
            retainTime = ((GenericBlockDialog) propertiesDialog).chk1.isSelected();

            // Subtitle shows the settings, e.g. "Timer Base: Min. - Ritentivo - Count:30".
            String subLabel = "Timer Base: " + timerBase;
            if (retainTime) {
                subLabel += " - Ritentivo";
            }
            subLabel += " - Count:" + amountToCount;
            ((AFONodeWidget) widget).setSubType(subLabel);

            // Device sync happens only when a kernel exists and is connected; otherwise the change
            // stays local.
            if (kernel != null) {
                if (kernel.isConnected()) {
                    if (!sendingCommandQueue) {
                        commandQueue.clear();

                        // offset is post-incremented, so the three commands go to base+4, +5 and
                        // +6; with base 100 the first is "<BL set 104 1 >" for Min.
                        int offset = 4;

                        String msg = "<BL set " + (addressList.get(0) + offset++)
                                + " " + timerBaseIndex + " " + ">";
                        commandQueue.add(msg);

                        if (retainTime) {
                            msg = "<BL set " + (addressList.get(0) + offset++)
                                    + " 1 " + 0 + ">";
                        } else {
                            msg = "<BL set " + (addressList.get(0) + offset++)
                                    + " 0 " + 0 + ">";
                        }
                        commandQueue.add(msg);

                        msg = "<BL set " + (addressList.get(0) + offset++)
                                + " " + amountToCount + " " + ">";
                        commandQueue.add(msg);

                        // Three commands are queued and sent together; commandQueue is cleared
                        // first so nothing stale goes along.
                        sendMessageQueue(true);

                    } else {
                        // Local fields are already updated here, but nothing reaches the device
                        // while another queue is sending.
                        JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
        // Clearing the reference stops execCommand from writing into a dialog that is no longer
        // shown.
        propertiesDialog = null;
    }

    // Genera la stringa di configurazione
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        // With base index 1, retain on and count "30", the text after the common data is "1 1 30
        // 0".
        String retVal = "";
        // The fields follow in this order: timer base index, retain flag as 0 or 1, count, then a
        // fixed 0.
        retVal += TIMER_ID + " ";
        retVal += getCommonData();
        retVal += timerBaseIndex;

        if (retainTime) {
            retVal += " 1";
        } else {
            retVal += " 0";
        }

        retVal += " " + amountToCount;
        retVal += " 0";
        return retVal;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // All four values are stored as strings; deserializeNode reads them back under the same
        // attribute names.
        SceneSerializer.setAttribute(document, nodeElement, "TimerBase", timerBase);
        SceneSerializer.setAttribute(document, nodeElement, "TimerBaseIndex", "" + timerBaseIndex);
        SceneSerializer.setAttribute(document, nodeElement, "RetainTime", retainTime.toString());
        SceneSerializer.setAttribute(document, nodeElement, "AmountToCount", amountToCount);

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        // A missing TimerBase or an unparsable index resets both to "Sec." and 0, keeping name and
        // index consistent.
        try {
            timerBase = SceneSerializer.getAttributeValue(node, "TimerBase");
            if (timerBase == null) {
                throw new Exception("Errore");
            }
            timerBaseIndex = Integer.parseInt(SceneSerializer.getAttributeValue(node, "TimerBaseIndex"));
        } catch (Exception ex) {
            timerBase = "Sec.";
            timerBaseIndex = 0;
        }

        try {
            // Boolean.parseBoolean gives false for null or any text other than "true" (case
            // ignored), so a missing attribute means not retentive.
            retainTime = Boolean.parseBoolean(SceneSerializer.getAttributeValue(node, "RetainTime"));
        } catch (Exception ex) {
            retainTime = false;
        }

        try {
            amountToCount = SceneSerializer.getAttributeValue(node, "AmountToCount");
            if (amountToCount == null) {
                amountToCount = "0";
            }
        } catch (Exception ex) {
            amountToCount = "0";
        }

        // The same subtitle as after a dialog edit, so a loaded node looks the same as an edited
        // one.
        String subLabel = "Timer Base: " + timerBase;
        if (retainTime) {
            subLabel += " - Ritentivo";
        }
        subLabel += " - Count:" + amountToCount;
        ((AFONodeWidget) widget).setSubType(subLabel);
    }

    /**
     * Returns false only for commands not addressed to this block; any matching address, even an
     * unhandled offset, returns true.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {

        if (!isMsgForMe(cmd)) {
            return false;
        }

        // The base address carries the standard block data, handled by the parent class.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            super.parseStandardBlockCmd(cmd);
        } else {
            String value = "";
            int adrr = Integer.parseInt(cmd.getValue("ADDRESS"));

            // TOKEN3 holds the value being reported for the addressed register.
            value = cmd.getValue("TOKEN3");


            if (cmd.getValue("ADDRESS").equals(addressList.get(4).toString())) {
                timerBaseIndex = Integer.parseInt(value);

                if (propertiesDialog != null) {
                    ((GenericBlockDialog) propertiesDialog).comboSubType.setSelectedIndex(timerBaseIndex);
                }
            } else if (cmd.getValue("ADDRESS").equals(addressList.get(5).toString())) {
                // Any non-zero value counts as retentive, matching the 1/0 encoding sent from the
                // dialog.
                if (Integer.parseInt(value) != 0) {
                    retainTime = true;
                } else {
                    retainTime = false;
                }

                if (propertiesDialog != null) {
                    ((GenericBlockDialog) propertiesDialog).chk1.setSelected(retainTime);
                }
            } else if (cmd.getValue("ADDRESS").equals(addressList.get(6).toString())) {
                amountToCount = value;

                if (propertiesDialog != null) {
                    ((GenericBlockDialog) propertiesDialog).txtField1.setText(amountToCount);
                }
            }

        }
        return true;
    }

    // simulation support
    enum e_TimerCountBase {

        TMR_SEC,
        TMR_MIN,
        TMR_HOUR,
        TMR_NUMTOT
    }

    /**
     * Ordinals give each parameter's slot in registerArray, in the order initSimulation appends
     * them.
     */
    enum e_TimerParameter {

        TMR_PAR_TIMEBASE,
        TMR_PAR_AMOUNT
    }

    @Override
    public void initSimulation() {
        super.initSimulation();

        // Both clocks restart at 0, so the first simulate step adds the whole current actTimeMs as
        // its delta.
        m_ElapsedMs = 0;
        m_LastUpdateTime = 0;

        registerArray.add((double) timerBaseIndex);
        // Throws NumberFormatException if amountToCount is not numeric text.
        registerArray.add(Double.parseDouble(amountToCount));
    }

    @Override
    public void simulate() {
        super.simulate();
        // Inputs that are not connected, or that throw on read, keep these defaults: no reset, and
        // start 1 so the timer runs.
        boolean res = false;
        double start = 1;

        long actTime = actTimeMs;

        if (isInputConnected(0)) {
            try {
                res = GetInputData(0) != 0;
            } catch (Exception ex) {
            }
        }

        if (isInputConnected(3)) {
            try {
                // Input 3 is active-low: a value of 0 resets, ORed with input 0 being non-zero.
                res = res || GetInputData(3) == 0;
            } catch (Exception ex) {
            }
        }

        if (isInputConnected(1)) {
            try {
                start = GetInputData(1);
            } catch (Exception ex) {
            }
        }

        if (isInputConnected(2)) {
            try {
                // A connected input 2 overrides the count at run time by replacing the amount slot
                // in registerArray.
                registerArray.set(e_TimerParameter.TMR_PAR_AMOUNT.ordinal(), GetInputData(2));
            } catch (Exception ex) {
            }
        }

        if (res) {
            // reset
            m_ElapsedMs = 0;
        } else {
            // count
            if (start == 1) {
                m_ElapsedMs += actTime - m_LastUpdateTime;
            }
        }

        // Updated even while reset or paused, so a pause drops that time instead of catching it up
        // later.
        m_LastUpdateTime = actTime;

        SimData out = new SimData(CalcTimeElapsed(), true);
        SetMData(0, out);

        // Compares whole elapsed units: base Sec with 2500 ms gives 2, so a count of 2 sets output
        // 1 to 1 and output 2 to 0; output 2 is 1 only while strictly below the count.
        if (CalcTimeElapsed() >= registerArray.get(e_TimerParameter.TMR_PAR_AMOUNT.ordinal())) {
            SimData out1 = new SimData((double) 1, true);
            SimData out2 = new SimData((double) 0, true);
            SetMData(1, out1);
            SetMData(2, out2);
        } else {
            SimData out1 = new SimData((double) 0, true);
            SimData out2 = new SimData((double) 1, true);
            SetMData(1, out1);
            SetMData(2, out2);
        }

        updateSimOutputs();
    }

    /**
     * Truncates to whole units of the selected base: 90000 ms is 90 s, 1 min or 0 h.
     */
    long CalcTimeElapsed() {
        if ((int) GetParameter(0) == e_TimerCountBase.TMR_SEC.ordinal()) {
            return (long) (m_ElapsedMs / 1000.0);
        } else if ((int) GetParameter(0) == e_TimerCountBase.TMR_MIN.ordinal()) {
            return (long) (m_ElapsedMs / 60000.0);
        } else if ((int) GetParameter(0) == e_TimerCountBase.TMR_HOUR.ordinal()) {
            return (long) (m_ElapsedMs / 3600000.0);
        } else {
            return 0;
        }
    }

    @Override
    public void showSimulationDialog() {
        // The simulation dialog is recreated and cleared before the parent shows it.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();
    }
}
