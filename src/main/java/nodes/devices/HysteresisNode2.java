/*
 * A hysteresis block for a node graph. It draws a widget with one output and seven inputs, keeps
 * six parameters as text, and edits them in a modal dialog. It saves and loads those parameters as
 * XML attributes, writes them into a config line, and sends them to a connected kernel or applies
 * the kernel's replies. For simulation, the text is parsed into registerArray. Each step compares
 * the level input against setpoint minus Bnd- and setpoint plus Bnd+, and holds the last output
 * while the level is inside that band. propertiesDialog exists only while showPropertiesDialog
 * runs, so the dialog helpers do nothing at other times.
 */
package nodes.devices;

import Util.FieldChecker;

import connection.ICmd;
import connection.SerialKernel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.HysteresisDialog2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class HysteresisNode2 extends GenericNode implements ActionListener {

    /**
     * The parameters are stored exactly as typed or received. They become numbers only in
     * initSimulation, through Double.parseDouble.
     */
    private String setpoint = "20.0";
    private String minOutput = "0.0";
    private String maxOutput = "1.0";
    private String bandPlus = "1.0";
    private String bandMinus = "1.0";
    /**
     * Boxed so that serializeNode can call toString on it. It is sent and simulated as 1.0 or 0.0.
     */
    private Boolean invertLevels = false;
    /**
     * The same code is written as the literal "47" at the start of getConfigString.
     */
    public static final int HYSTERESIS2_NODE = 47;
    /**
     * Becomes true on the first simulate step that writes an output from a comparison. From then
     * on, a level inside the band keeps the previous output.
     */
    boolean m_StateIsValid;

    /**
     * numberOfInputs is zeroed before CreateWidget because that method counts up as it adds
     * inputs, ending at 7.
     */
    public HysteresisNode2(String objID, String modName, AFOGraphPinScene aScene) {
        super(objID, modName, aScene);
        numberOfInputs = 0;
        CreateWidget();
        // Eight consecutive addresses: the base, one more address, then one each for the six
        // parameters from base+2 to base+7.
        addressSpace = 8;
        blockType = CommonDefinitions.blockTypes.Hysteresys2;

        // The names are appended in the same order the parameters are sent, written to the config
        // line and loaded into registerArray.
        createCodici();
        codici.add("SetPoint");
        codici.add("minOutput");
        codici.add("maxOutput");
        codici.add("BandPlus");
        codici.add("BandMinus");
        codici.add("InvertLevels");
    }

    @Override
    public void showSimulationDialog() {
        // The simulation dialog is built and cleared before the base class shows it.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();

    }

    /**
     * Reads the address field as raw text. It only works while the properties dialog exists, and
     * the caller parses it with Integer.parseInt.
     */
    public String getAddress() {
        String newAddress = ((HysteresisDialog2) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    /**
     * The output pin is added first, so pinList index 0 is OUT. The inputs follow as IN1 to IN7 in
     * the order level, Setpoint, Min, Max, Bnd+, Bnd-, Invert. Simulation reads input index 0 as
     * the level and indexes 1 to 6 as the six parameters.
     */
    private void CreateWidget() {

        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Hysteresis 2");
        String pinLabel = "OUT";
        // Each pin takes the next value of the scene-wide counter, so pin IDs do not repeat within
        // the scene.
        String pinID = "pin" + (scene.pinIDCounter += 1);

        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        this.pinList.add(newPin);

        getScene().addNode(this);
        getScene().addPin(this, newPin);

        pinLabel = "IN";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        // Incremented before naming, so the first input is IN1.
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        pinLabel = "Setpoint";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        pinLabel = "Min";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        pinLabel = "Max";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        pinLabel = "Bnd+";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        pinLabel = "Bnd-";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        pinLabel = "Invert";
        pinID = "pin" + (scene.pinIDCounter += 1);

        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + numberOfInputs);
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);

        ((AFONodeWidget) widget).setSubType("SP:" + setpoint + " Bnd+:" + bandPlus + " Bnd-:" + bandMinus);

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);

    }

    /**
     * A new dialog is built on every open. Its Send button is hidden, and this node handles OK and
     * Cancel in actionPerformed.
     */
    private void CreatePropertiesDialog() {
        propertiesDialog = new HysteresisDialog2(null, true, this);
        ((HysteresisDialog2) propertiesDialog).btnSend.setVisible(false);
        ((HysteresisDialog2) propertiesDialog).btnOk.addActionListener(this);
        ((HysteresisDialog2) propertiesDialog).btnCancel.addActionListener(this);
    }

    /**
     * Called from execCommand on every reply, so it returns quietly when no dialog is open.
     * Listeners are removed while the fields are filled and added back afterward, so the dialog's
     * listeners do not react to these writes.
     */
    private void setDialogFields() {
        if (propertiesDialog == null) {
            return;
        }
        ((HysteresisDialog2) propertiesDialog).removeListeners();
        ((HysteresisDialog2) propertiesDialog).txtSetpoint.setText(setpoint);
        ((HysteresisDialog2) propertiesDialog).txtBandPlus.setText(bandPlus);
        ((HysteresisDialog2) propertiesDialog).txtBandMinus.setText(bandMinus);
        ((HysteresisDialog2) propertiesDialog).txtMaxOut.setText(maxOutput);
        ((HysteresisDialog2) propertiesDialog).txtMinOut.setText(minOutput);

        ((HysteresisDialog2) propertiesDialog).checkInvertLevels.setSelected(invertLevels);
        ((HysteresisDialog2) propertiesDialog).addListeners();
        propertiesDialog.validate();

    }

    /**
     * Copies the dialog text back without checking it. The numeric checks run earlier, in
     * actionPerformed on OK.
     */
    private void getDialogFields() {
        setpoint = ((HysteresisDialog2) propertiesDialog).txtSetpoint.getText();
        bandPlus = ((HysteresisDialog2) propertiesDialog).txtBandPlus.getText();
        bandMinus = ((HysteresisDialog2) propertiesDialog).txtBandMinus.getText();
        minOutput = ((HysteresisDialog2) propertiesDialog).txtMinOut.getText();
        maxOutput = ((HysteresisDialog2) propertiesDialog).txtMaxOut.getText();
        invertLevels = ((HysteresisDialog2) propertiesDialog).checkInvertLevels.isSelected();
    }

    /**
     * The calls run in this order: build the dialog, enable Read and Send to match the connection,
     * show the base address, fill the fields, request data, then hide indexLabel. actionPerformed
     * treats indexLabel as an "address in use" flag. setVisible on the modal dialog blocks until
     * OK or Cancel hides it.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        setConnectionStatus(kernelConnected);
        ((HysteresisDialog2) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        requestData();
        ((HysteresisDialog2) propertiesDialog).indexLabel.setVisible(false);

        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);

        // Fields are copied back and sent only when the return status is 1 and the dialog reports
        // a changed field.
        if (((HysteresisDialog2) propertiesDialog).getReturnStatus() == 1) {
            if (((HysteresisDialog2) propertiesDialog).fieldChanged) {
                scene.sceneChanged();
                getDialogFields();
                ((AFONodeWidget) widget).setSubType("SP:" + setpoint + " Bnd+:" + bandPlus + " Bnd-:" + bandMinus);
                if (kernel != null) {
                    if (kernel.isConnected()) {
                        if (!sendingCommandQueue) {
                            String msg;
                            // The queue is cleared first, so only these six set commands go out.
                            commandQueue.clear();
                            // Parameters go to base+2 through base+7, the same slots execCommand
                            // reads. With base 100, the setpoint is sent as "<BL set 102 20.0 >"
                            // and the invert flag goes to address 107.
                            int offset = 2;
                            msg = "<BL set " + (addressList.get(0) + offset++) + " " + setpoint + " >";
                            commandQueue.add(msg);
                            msg = "<BL set " + (addressList.get(0) + offset++) + " " + minOutput + " >";
                            commandQueue.add(msg);
                            msg = "<BL set " + (addressList.get(0) + offset++) + " " + maxOutput + " >";
                            commandQueue.add(msg);
                            msg = "<BL set " + (addressList.get(0) + offset++) + " " + bandPlus + " >";
                            commandQueue.add(msg);
                            msg = "<BL set " + (addressList.get(0) + offset++) + " " + bandMinus + " >";
                            commandQueue.add(msg);
                            // The flag is sent as 1.0 or 0.0, not as true or false.
                            if (invertLevels == true) {
                                msg = "<BL set " + (addressList.get(0) + offset++) + " 1.0 >";

                            } else {
                                msg = "<BL set " + (addressList.get(0) + offset++) + " 0.0 >";
                            }
                            commandQueue.add(msg);
                            sendMessageQueue(true);

                        } else {
                            // The edited values are still kept on the node. They are just not sent
                            // this time.
                            JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                        }

                    }
                }
            }
        }
        // Cleared so that later calls to setDialogFields and setConnectionStatus skip the dialog.
        propertiesDialog = null;
    }

    @Override
    public Element serializeNode(Document aDoc, Element elementNode) throws Exception {

        // Values are written as the stored strings. The invert flag is written as "true" or
        // "false".
        SceneSerializer.setAttribute(aDoc, elementNode, "BandPlus", bandPlus);
        SceneSerializer.setAttribute(aDoc, elementNode, "BandMinus", bandMinus);
        SceneSerializer.setAttribute(aDoc, elementNode, "Setpoint", setpoint);
        SceneSerializer.setAttribute(aDoc, elementNode, "MinOutput", minOutput);
        SceneSerializer.setAttribute(aDoc, elementNode, "MaxOutput", maxOutput);
        SceneSerializer.setAttribute(aDoc, elementNode, "InvertLevels", invertLevels.toString());

        return elementNode;
    }

    @Override
    public void deserializeNode(Node elementNode) throws Exception {
        // Attribute names must match the ones serializeNode writes, including the capital P in
        // "Setpoint".
        setpoint = SceneSerializer.getAttributeValue(elementNode, "Setpoint");
        bandPlus = SceneSerializer.getAttributeValue(elementNode, "BandPlus");
        bandMinus = SceneSerializer.getAttributeValue(elementNode, "BandMinus");
        minOutput = SceneSerializer.getAttributeValue(elementNode, "MinOutput");
        maxOutput = SceneSerializer.getAttributeValue(elementNode, "MaxOutput");
        try {
            // Boolean.parseBoolean never throws; it gives false for null or any text other than
            // "true" in any letter case. So the catch can only be reached by an exception from
            // getAttributeValue.
            invertLevels = Boolean.parseBoolean(SceneSerializer.getAttributeValue(elementNode, "InvertLevels"));
        } catch (Exception ex) {
            //leave as default
        }
        ((AFONodeWidget) widget).setSubType("SP:" + setpoint + " Bnd+:" + bandPlus + " Bnd-:" + bandMinus);
    }

    @Override
    public String getConfigString(int kernelID) throws Exception {

        String retVal = "";
        // With default values the tail of the line is "20.0 0.0 1.0 1.0 1.0", followed by the
        // invert flag below. The order is setpoint, min, max, Bnd+, Bnd-, which matches the
        // register order.
        retVal += "47 " + getCommonData() + setpoint + " " + minOutput + " " + maxOutput + " " + bandPlus + " " + bandMinus;
        // The flag is written as an integer here, while the send path uses 1.0 or 0.0.
        if (invertLevels) {
            retVal += " 1";
        } else {
            retVal += " 0";
        }
        return retVal;
    }

    /**
     * Any message accepted by isMsgForMe returns true, even if its address matches none of the
     * slots. The ADDRESS value is compared as text against each address.
     */
    @Override
    public boolean execCommand(ICmd aCmd) throws Exception {
        if (isMsgForMe(aCmd)) {
            if (aCmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
                // A message to the base address is handled by the shared block parser. The
                // parameter slots are 2 to 7, and a message to slot 1 changes nothing here.
                parseStandardBlockCmd(aCmd);
            } else {
                if (aCmd.getValue("ADDRESS").equals(addressList.get(2).toString())) {
                    setpoint = aCmd.getValue("TOKEN3");
                    ((AFONodeWidget) widget).setSubType("SP:" + setpoint + " Bnd+:" + bandPlus + " Bnd-:" + bandMinus);
                } else if (aCmd.getValue("ADDRESS").equals(addressList.get(3).toString())) {
                    minOutput = aCmd.getValue("TOKEN3");
                } else if (aCmd.getValue("ADDRESS").equals(addressList.get(4).toString())) {
                    maxOutput = aCmd.getValue("TOKEN3");
                } else if (aCmd.getValue("ADDRESS").equals(addressList.get(5).toString())) {
                    bandPlus = aCmd.getValue("TOKEN3");
                    ((AFONodeWidget) widget).setSubType("SP:" + setpoint + " Bnd+:" + bandPlus + " Bnd-:" + bandMinus);
                } else if (aCmd.getValue("ADDRESS").equals(addressList.get(6).toString())) {
                    bandMinus = aCmd.getValue("TOKEN3");
                    ((AFONodeWidget) widget).setSubType("SP:" + setpoint + " Bnd+:" + bandPlus + " Bnd-:" + bandMinus);
                } else if (aCmd.getValue("ADDRESS").equals(addressList.get(7).toString())) {
                    // Any nonzero number counts as inverted. For example, "1.0" gives true and "0"
                    // gives false. Text that is not a number throws out of this method.
                    if (Double.parseDouble(aCmd.getValue("TOKEN3")) != 0) {
                        invertLevels = true;
                    } else {
                        invertLevels = false;
                    }
                }
                // Refreshes the open dialog, if any, with the value just received.
                setDialogFields();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // On OK, the fields are checked in the order setpoint, Bnd+, Bnd-, min, max, and the
        // dialog stays open at the first one that fails. The invert checkbox and the address field
        // are not checked here.
        if (e.getSource().equals(((HysteresisDialog2) propertiesDialog).btnOk)) {
            if (FieldChecker.checkStringIsNumeric(((HysteresisDialog2) propertiesDialog).txtSetpoint.getText(), "Setpoint Errato")) {
                if (FieldChecker.checkStringIsNumeric(((HysteresisDialog2) propertiesDialog).txtBandPlus.getText(), "Band+ Errato")){
                    if (FieldChecker.checkStringIsNumeric(((HysteresisDialog2) propertiesDialog).txtBandMinus.getText(), "Band- Errato")){
                        if(FieldChecker.checkStringIsNumeric(((HysteresisDialog2) propertiesDialog).txtMinOut.getText(), "Min Errato")){
                            if (!FieldChecker.checkStringIsNumeric(((HysteresisDialog2) propertiesDialog).txtMaxOut.getText(), "Max Errato")) {
                                return;
                            }
                        }else{
                            return;
                        }
                    }else{
                        return;
                    }
                
                }else{
                    return;    
                }

            }else{
                return;    
            }
            if (e.getSource().equals(((HysteresisDialog2) propertiesDialog).btnOk)) {
                // A visible indexLabel means the address is already in use, so the dialog stays
                // open.
                if (((HysteresisDialog2) propertiesDialog).indexLabel.isVisible()) {
                    JOptionPane.showMessageDialog(null, "L'indirizzo inserito \u00e8 gi\u00e0 in uso!");
                    return;
                }
                // The address list is rebuilt from the base. Base 100 gives 100 to 107, because
                // addressSpace is 8.
                int baseAddress = Integer.parseInt(getAddress());
                addressList.clear();
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(Integer.valueOf(baseAddress + i));
                }
                // Hiding the modal dialog lets showPropertiesDialog continue past setVisible.
                propertiesDialog.setVisible(false);
            }
        } else if (e.getSource().equals(((HysteresisDialog2) propertiesDialog).btnCancel)) {
            propertiesDialog.setVisible(false);
        } else if (e.getSource().equals(((HysteresisDialog2) propertiesDialog).btnRead)
                && kernel instanceof SerialKernel) {
            // Only with a SerialKernel. Sends a get for addresses base+1 to base+7, and the
            // replies come back through execCommand.
            String msg = "";
            for (int i = 1; i < addressSpace; i++) {
                msg = "<BL get " + addressList.get(i) + " >";
                kernel.sendCommand(msg);
            }
        }
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        // Does nothing when no dialog is open.
        if (propertiesDialog != null) {
            ((HysteresisDialog2) propertiesDialog).btnRead.setEnabled(isConnected);
            ((HysteresisDialog2) propertiesDialog).btnSend.setEnabled(isConnected);
        }
    }

    //SIMULATION
    enum e_HystParams {
        /**
         * The ordinals 0 to 5 index the parameters and registerArray. PARAM_NUMTOT is the count,
         * 6.
         */
        PARAM_SETP,
        PARAM_MINOUT,
        PARAM_MAXOUT,
        PARAM_BAND_PLUS,
        PARAM_BAND_MINUS,
        PARAM_INVERT_LEVELS,
        PARAM_NUMTOT
    }

    /**
     * Input i feeds parameter i-1: input 1 (Setpoint) feeds PARAM_SETP, and so on up to input 6
     * (Invert), which feeds PARAM_INVERT_LEVELS. When an input is unconnected or its read throws,
     * that parameter keeps its earlier value.
     */
    void AcquireParamIn() {
        Double param = 0.0;
        for (int i = 1; i < e_HystParams.PARAM_NUMTOT.ordinal() + 1; i++) {
            try {
                if (isInputConnected(i)) {
                    param = GetInputData(i);
                    setParameter(i - 1, param);
                }
            } catch (Exception ex) {
                //input not updated
            }
        }

    }

    @Override
    public void initSimulation() {
        super.initSimulation();

        // Filled in enum order, so each ordinal indexes its own value. This throws if any stored
        // text does not parse as a double.
        registerArray.clear();
        registerArray.add(Double.parseDouble(setpoint));
        registerArray.add(Double.parseDouble(minOutput));
        registerArray.add(Double.parseDouble(maxOutput));
        registerArray.add(Double.parseDouble(bandPlus));
        registerArray.add(Double.parseDouble(bandMinus));
        if (invertLevels == true) {
            registerArray.add(1.0);
        } else {
            registerArray.add(0.0);
        }

    }

    @Override
    public void simulate() {
        super.simulate();
        double in1 = 0;
        // Output slot 0 is changed in place and written back with SetMData at the end.
        GenericNode.SimData out = GetMData(0);
        AcquireParamIn();
        // The setpoint input is read a second time. Unlike the quiet catch in AcquireParamIn, a
        // failed read here marks the output invalid and ends the step.
        if (isInputConnected(1)) {
            // Input 2 = setpoint (connessione da esterno)
            // se connesso aggiorna il setpoint

            double param = 0.0;
            try {
                param = GetInputData(1);
                setParameter(e_HystParams.PARAM_SETP.ordinal(), param);
            } catch (Exception ex) {
                //connessione all'input di setpoint non aggiornata
                //quindi si arriva qui col vecchio e non può essere valido
                out.isValid = false;
                out.data = -100.0;
                updateSimOutputs();
                return;

            }
        }
        //Input 1 = livello da comparare con valori di riferimento predeterminati (live level)
        try {
            // Input 0 is the level being compared.
            in1 = GetInputData(0);
        } catch (Exception ex) {
            //connessione non aggiornata
            out.isValid = false;
            out.data = -100.0;
            return;
        }

        // Marked valid before the comparison. Every branch below either writes a value or keeps
        // the one already there.
        out.isValid = true;
        // With setpoint 20, Bnd- 1 and Bnd+ 1: a level of 18.5 gives min (or max when inverted),
        // 21.5 gives max (or min when inverted), and 20.5 keeps the previous output. The edges 19
        // and 21 count as inside the band.
        if (in1 < (GetParameter(e_HystParams.PARAM_SETP.ordinal()) - GetParameter(e_HystParams.PARAM_BAND_MINUS.ordinal()))) {
            if (GetParameter(e_HystParams.PARAM_INVERT_LEVELS.ordinal()) != 0.0) {
                out.data = GetParameter(e_HystParams.PARAM_MAXOUT.ordinal());
            } else {
                out.data = GetParameter(e_HystParams.PARAM_MINOUT.ordinal());
            }
            m_StateIsValid = true;

        } else if (in1 > (GetParameter(e_HystParams.PARAM_SETP.ordinal()) + GetParameter(e_HystParams.PARAM_BAND_PLUS.ordinal()))) {
            if (GetParameter(e_HystParams.PARAM_INVERT_LEVELS.ordinal()) != 0.0) {
                out.data = GetParameter(e_HystParams.PARAM_MINOUT.ordinal());
            } else {

                out.data = GetParameter(e_HystParams.PARAM_MAXOUT.ordinal());
            }
            m_StateIsValid = true;
        } else if (m_StateIsValid == true) {
            //sto nella deadband con uno stato gia' valido
            //quindi mantengo l'uscita precedente

        } else {
            //primo ingresso in deadband
            //quindi scrivo il reset
            out.data = GetParameter(e_HystParams.PARAM_MINOUT.ordinal());
            // Nothing in this class clears this flag. The branches outside the band also set it,
            // so the min output is written here only when the first sample lands in the dead band.
            m_StateIsValid = true;
        }

        // Writes the slot back, then pushes it to the connected nodes.
        SetMData(0, out);
        updateSimOutputs();

    }

}
