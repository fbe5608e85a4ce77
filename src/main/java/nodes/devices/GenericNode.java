package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;
import connection.IKernel;
import connection.IKernelEventListener;
import connection.KernelEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nodes.AFONodeWidget;
import nodes.AFOSystemManager;
import nodes.AfoDBDao;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.SimInputFrame;
import nodes.gui.SimInputFrame.SIM_IN_TYPES;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.TextFieldInplaceEditor;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Widget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFONode;
import sceneManager.AFOPin;

/**
 * Base of every block: its model (type, pins, board addresses, register names), its link to the
 * board (kernel, command queue), its configuration line, its save hooks and its simulation.
 * Each block builds its own widget and pins in its constructor.
 */
public class GenericNode extends AFONode {

    /** The texts of the blocks; static because blocks read GenericNode.message. */
    public static ResourceBundle message;
    public Locale currentLocale;

    // ------------------------------------------------------------------ model
    protected CommonDefinitions.blockTypes blockType;
    protected CommonDefinitions.subBlockTypes subType;
    protected int numberOfInputs = 0;
    protected int numberOfOutputs = 0;
    /** Number of consecutive board registers the block takes, from its base address. */
    protected int addressSpace = 1;
    protected ArrayList<Integer> addressList = new ArrayList<Integer>();
    /** Names of the registers: codici.get(i) names addressList.get(i). */
    protected ArrayList<String> codici = new ArrayList<String>();
    /** The block's pins; a pin added here gets this block as its parent node. */
    protected ArrayList<AFOPin> pinList = new ArrayList<AFOPin>() {
        @Override
        public boolean add(AFOPin pin) {
            pin.setParentNode(GenericNode.this);
            return super.add(pin);
        }

        @Override
        public void add(int index, AFOPin pin) {
            pin.setParentNode(GenericNode.this);
            super.add(index, pin);
        }
    };
    protected AFOGraphPinScene scene;
    protected String comment = "";
    protected Project prj;

    // ------------------------------------------------------------------ GUI
    protected JDialog propertiesDialog;
    /** In-place editor of the comment label of the block's widget. */
    protected WidgetAction editorAction;

    // ------------------------------------------------------------------ board
    protected IKernel kernel;
    public boolean kernelConnected = false;
    protected ArrayList<String> commandQueue = new ArrayList<String>();
    protected boolean sendingCommandQueue = false;
    private boolean checkQueueReply;
    private final IKernelEventListener queueListener = new IKernelEventListener() {
        @Override
        public void kernelEventOccurred(KernelEvent evt) {
            queueEvent(evt);
        }
    };
    protected AfoDBDao database;

    // ------------------------------------------------------------------ simulation
    /** One value of the simulation: an input or an output of a block. */
    public static class SimData {

        public double data;
        public boolean isValid;
        public boolean connected;

        public SimData() {
            data = 0.0;
            isValid = false;
            connected = false;
        }

        public SimData(double data, boolean isValid) {
            this.data = data;
            this.isValid = isValid;
            this.connected = true;
        }
    }

    /**
     * A timer on the simulation clock (actTimeMs). It counts from its creation until setTimer
     * is called, then from setTimer. A timer never set counts as expired.
     */
    public class SimTimer {

        private long startMs;
        private long intervalMs;
        private boolean started = false;

        public SimTimer() {
            startMs = actTimeMs;
        }

        public void setTimer(int ms) {
            startMs = actTimeMs;
            intervalMs = ms;
            started = true;
        }

        public boolean isTimerStarted() {
            return started;
        }

        public boolean isTimerExpired() {
            return !started || GetTimeElapsed() >= intervalMs;
        }

        public long GetTimeElapsed() {
            return actTimeMs - startMs;
        }
    }

    /** One per input, refreshed by simulate() from the output wired to it. */
    protected List<SimData> inputData = new ArrayList<SimData>();
    /** One per output. */
    protected List<SimData> m_Data = new ArrayList<SimData>();
    protected List<Double> registerArray = new ArrayList<Double>();
    /** Milliseconds since the simulation started. */
    protected long actTimeMs = 0;
    /** A scene.validate() is queued on the event thread and has not run yet. */
    private volatile boolean validatePending = false;

    protected SIM_IN_TYPES simInputType = SIM_IN_TYPES.Costant;
    protected String simInputAmplitude = "1.0";
    protected String simInputOffset = "0.0";
    protected String simInputPeriod = "60.0";
    protected SimTimer simInputTimer;
    protected SimInputFrame simDialog;
    /** Set once simDialog has been shown: the next showing gets a new frame. */
    private boolean simDialogShown = false;

    public GenericNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, null);
        this.scene = scene;

        AppOptions options = new AppOptions();
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

        editorAction = ActionFactory.createInplaceEditorAction(new TextFieldInplaceEditor() {
            @Override
            public boolean isEnabled(Widget widget) {
                return true;
            }

            @Override
            public String getText(Widget widget) {
                return ((LabelWidget) widget).getLabel();
            }

            @Override
            public void setText(Widget widget, String text) {
                setComment(text);
                if (getScene() != null) {
                    getScene().sceneChanged();
                }
            }
        });

        simInputTimer = new SimTimer();
        createSimulationDialog();
    }

    // ================================================================== model

    @Override
    public CommonDefinitions.blockTypes getBlockType() {
        return blockType;
    }

    public CommonDefinitions.subBlockTypes getSubType() {
        return subType;
    }

    public int getNumberOfInputs() {
        return numberOfInputs;
    }

    @Override
    public List<Integer> getAddressList() {
        return addressList;
    }

    @Override
    public int getAddressSpace() {
        return addressSpace;
    }

    public ArrayList<String> getCodici() {
        return codici;
    }

    public void setList(ArrayList<String> codici) {
        this.codici = codici;
    }

    public AFOGraphPinScene getScene() {
        return scene;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
        if (widget instanceof AFONodeWidget) {
            ((AFONodeWidget) widget).getModuleComment().setLabel(this.comment);
        }
    }

    public Project getProject() {
        return prj;
    }

    public void setProject(Project prj) {
        this.prj = prj;
    }

    @Override
    public String toString() {
        String text = blockType == null ? label : blockType.toString();
        if (!addressList.isEmpty()) {
            text += " " + addressList.get(0);
        }
        if (comment != null && !comment.isEmpty()) {
            text += " - " + comment;
        }
        return text;
    }

    // ================================================================== pins

    @Override
    public List<AFOPin> getPinList() {
        return pinList;
    }

    public AFOPin getPinAt(int index) {
        return pinList.get(index);
    }

    /** The pin whose pinIDString ("IN1", "OUT2", ...) is pinID; null when none. */
    public AFOPin getPinByID(String pinID) {
        for (AFOPin pin : pinList) {
            if (pinID != null && pinID.equals(pin.getPinIDString())) {
                return pin;
            }
        }
        return null;
    }

    public ArrayList<AFOPin> getPinListByType(boolean input) {
        AFOPin.E_PinType type = input ? AFOPin.E_PinType.PIN_INPUT : AFOPin.E_PinType.PIN_OUTPUT;
        ArrayList<AFOPin> list = new ArrayList<AFOPin>();
        for (AFOPin pin : pinList) {
            if (pin.getPinType() == type) {
                list.add(pin);
            }
        }
        return list;
    }

    @Override
    public int getNofOutputPins() {
        return getPinListByType(false).size();
    }

    /** The output pin "OUT"+(channel+1); null when none. */
    public AFOPin getOutputPinFromChannel(int channel) {
        return getPinByID("OUT" + (channel + 1));
    }

    /**
     * Stores and shows a value the board reported for a pin.
     */
    public void setPinValue(String pinIDString, String value) {
        AFOPin pin = getPinByID(pinIDString);
        if (pin == null) {
            return;
        }
        pin.setValue(value);
    }

    /** Shows a value of an output pin on the input pins its edges lead to. */
    public void setTargetPinValue(String pinIDString, String value) throws Exception {
        AFOPin pin = getPinByID(pinIDString);
        if (pin == null || scene == null) {
            return;
        }
        for (AFOEdge edge : scene.findPinEdges(pin, true, false)) {
            AFOPin target = scene.getEdgeTarget(edge);
            if (target != null) {
                target.setValue(value);
            }
        }
    }

    public void resetPinValues() {
        for (AFOPin pin : pinList) {
            pin.setValue("");
        }
    }

    /** Whether input index (0 = "IN1") has an edge. */
    public boolean isInputConnected(int index) {
        AFOPin pin = getInputPin(index);
        return pin != null && scene != null && scene.isPin(pin)
                && !scene.findPinEdges(pin, false, true).isEmpty();
    }

    /** Input index 0 is "IN1", or else the first input pin in the list. */
    private AFOPin getInputPin(int index) {
        AFOPin pin = getPinByID("IN" + (index + 1));
        if (pin == null || pin.getPinType() != AFOPin.E_PinType.PIN_INPUT) {
            List<AFOPin> inputs = getPinListByType(true);
            pin = index < inputs.size() ? inputs.get(index) : null;
        }
        return pin;
    }

    /** The index of an output pin: n-1 for "OUTn", else its place among the output pins. */
    private int outputIndex(AFOPin pin) {
        String idString = pin.getPinIDString();
        if (idString != null && idString.startsWith("OUT")) {
            try {
                return Integer.parseInt(idString.substring(3)) - 1;
            } catch (NumberFormatException ex) {
                // falls back to the place in the list
            }
        }
        return getPinListByType(false).indexOf(pin);
    }

    // ================================================================== GUI

    public void showPropertiesDialog() throws Exception {
    }

    /**
     * True when addr is not a number, or when the registers it would give this block collide with
     * another block's. With checkWholeSpace false only the base address is checked.
     */
    public boolean controlAddress(String addr, boolean checkWholeSpace) {
        int base;
        try {
            base = Integer.parseInt(addr.trim());
        } catch (Exception ex) {
            return true;
        }
        int last = checkWholeSpace ? base + Math.max(addressSpace, 1) - 1 : base;
        for (AFONode node : allNodes()) {
            if (node == this) {
                continue;
            }
            for (Integer a : node.getAddressList()) {
                if (a != null && a >= base && a <= last) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every block of the project, or of this block's scene when there is no project. */
    private List<AFONode> allNodes() {
        List<AFONode> nodes = new ArrayList<AFONode>();
        if (prj != null && prj.getMainSystem() != null) {
            nodes.addAll(prj.getNodeList());
        } else if (scene != null) {
            nodes.addAll(scene.getNodes());
        }
        return nodes;
    }

    // ================================================================== board

    public void setKernel(IKernel kernel) {
        this.kernel = kernel;
    }

    public void setConnectionStatus(boolean isConnected) {
        kernelConnected = isConnected;
    }

    /**
     * Sends commandQueue one command at a time: the next goes when the board answered the
     * previous one; an error or a timeout drops the rest (and tells the user when checkReply).
     */
    public void sendMessageQueue(boolean checkReply) {
        if (kernel == null || commandQueue.isEmpty()) {
            return;
        }
        checkQueueReply = checkReply;
        sendingCommandQueue = true;
        kernel.removeKernelEventListener(queueListener);
        kernel.addKernelEventListener(queueListener);
        if (!kernel.sendCommand(commandQueue.get(0))) {
            endQueue();
        }
    }

    private synchronized void queueEvent(KernelEvent evt) {
        if (!sendingCommandQueue) {
            return;
        }
        String type = evt.getEventType();
        if (type.equals("Command Executed") || type.equals("Valid Reply Received")) {
            if (!commandQueue.isEmpty()) {
                commandQueue.remove(0);
            }
            if (commandQueue.isEmpty() || !kernel.sendCommand(commandQueue.get(0))) {
                endQueue();
            }
        } else if (type.equals("Command Not Executed") || type.equals("Timeout on command")) {
            endQueue();
            if (checkQueueReply) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, message.getString("commandko"),
                                message.getString("er"), JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }
    }

    private void endQueue() {
        commandQueue.clear();
        sendingCommandQueue = false;
        kernel.removeKernelEventListener(queueListener);
    }

    /** The block's registers from base on: base .. base+addressSpace-1. */
    public void regenerateAddressList(int base) {
        addressList.clear();
        for (int i = 0; i < addressSpace; i++) {
            addressList.add(base + i);
        }
    }

    /** Asks the board for the block's registers after the base one. */
    public void requestData() throws Exception {
        if (kernel == null || !kernel.isConnected() || sendingCommandQueue) {
            return;
        }
        commandQueue.clear();
        for (int i = 1; i < addressList.size(); i++) {
            commandQueue.add("<BL get " + addressList.get(i) + " >");
        }
        sendMessageQueue(false);
    }

    /** Asks the board for the block's base register (its outputs). */
    public void updateBlockIO() {
        if (kernel == null || !kernel.isConnected() || sendingCommandQueue || addressList.isEmpty()) {
            return;
        }
        commandQueue.clear();
        commandQueue.add("<BL get " + addressList.get(0) + " >");
        sendMessageQueue(false);
    }

    /** A block reply ("BL") for one of this block's registers. */
    public boolean isMsgForMe(ICmd cmd) {
        if (!"BL".equals(cmd.getValue("MESSAGE_TYPE"))) {
            return false;
        }
        try {
            return addressList.contains(Integer.valueOf(cmd.getValue("ADDRESS").trim()));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * The reply to the base register: each pin's value under its pinIDString, shown and, when the
     * block has a database, logged.
     */
    public void parseStandardBlockCmd(ICmd cmd) {
        for (AFOPin pin : new ArrayList<AFOPin>(pinList)) {
            String id = pin.getPinIDString();
            if (id == null) {
                continue;
            }
            String value = cmd.getValue(id);
            if (value != null && !value.isEmpty()) {
                setPinValue(id, value);
                if (database != null) {
                    try {
                        updateDB(Float.parseFloat(value), id.contains("IN") ? 2 : 3, id);
                    } catch (NumberFormatException ex) {
                        // not a number: shown, not logged
                    }
                }
            }
        }
    }

    public boolean execCommand(ICmd cmd) throws Exception {
        return false;
    }

    public boolean parseCmd(ICmd cmd) {
        return false;
    }

    /** Forwards a value of an output pin to the scopes its edges lead to. */
    public void sendValueToChart(String pinIDString, String value) {
        AFOPin pin = getPinByID(pinIDString);
        if (pin == null || scene == null || !scene.isPin(pin)) {
            return;
        }
        double v;
        try {
            v = Double.parseDouble(value);
        } catch (Exception ex) {
            return;
        }
        for (AFOEdge edge : scene.findPinEdges(pin, true, false)) {
            AFOPin target = scene.getEdgeTarget(edge);
            AFONode node = target == null ? null : scene.getPinNode(target);
            if (node instanceof ScopeNode) {
                ((ScopeNode) node).addValue(target, v);
            }
        }
    }

    public void setDatabase(AfoDBDao db) {
        database = db;
        if (db != null && !addressList.isEmpty()) {
            db.addDevice(addressList.get(0), String.valueOf(blockType), comment);
        }
    }

    public void updateDB(float value, int kind, String pinID) {
        if (database != null && !addressList.isEmpty()) {
            database.insertValue(addressList.get(0), pinID, kind, value);
        }
    }

    // ================================================================== configuration

    public String getConfigString(int deviceIndex) throws Exception {
        return "";
    }

    /**
     * The fields every configuration line carries after the block id, each followed by a space:
     * the base address, the number of inputs, and for each input the register of the output
     * wired to it (source base address + output number), 0 when unconnected.
     */
    public String getCommonData() {
        StringBuilder sb = new StringBuilder();
        sb.append(addressList.isEmpty() ? 0 : addressList.get(0)).append(' ');
        List<AFOPin> inputs = sortedInputs();
        sb.append(inputs.size()).append(' ');
        for (AFOPin in : inputs) {
            int register = 0;
            if (scene != null) {
                AFOPin source = AFOSystemManager.findSourcePin(scene, in);
                GenericNode node = AFOSystemManager.findSourceNode(scene, in);
                if (source != null && node != null && !node.getAddressList().isEmpty()) {
                    register = node.getAddressList().get(0) + node.outputIndex(source) + 1;
                }
            }
            sb.append(register).append(' ');
        }
        return sb.toString();
    }

    /** The input pins in input order ("IN1", "IN2", ...). */
    private List<AFOPin> sortedInputs() {
        List<AFOPin> inputs = new ArrayList<AFOPin>();
        int n = getPinListByType(true).size();
        for (int i = 0; i < n; i++) {
            AFOPin pin = getInputPin(i);
            if (pin != null && !inputs.contains(pin)) {
                inputs.add(pin);
            }
        }
        for (AFOPin pin : getPinListByType(true)) {
            if (!inputs.contains(pin)) {
                inputs.add(pin);
            }
        }
        return inputs;
    }

    /** Extra configuration lines ("...\r\n") written after the block's own. */
    public String getInputConfig() {
        return "";
    }

    /** The register names: the base register, then one per output. */
    public void createCodici() {
        codici.clear();
        codici.add("Base");
        for (AFOPin pin : getPinListByType(false)) {
            codici.add(pin.getPinIDString() == null ? "OUT" : pin.getPinIDString());
        }
    }

    /**
     * The address file's lines of this block: one per address, "address;register;type comment".
     */
    public String getAddresses() {
        String lines = "";
        for (int i = 0; i < addressList.size(); i++) {
            lines += addressList.get(i) + ";" + (i < codici.size() ? codici.get(i) : "") + ";" + blockType + " " + comment + "\r\n";
        }
        return lines;
    }

    public String getWebVisorConfig(int boardID, String dsXID, String dsName, String prefix) {
        return "";
    }

    public String getWebvisorHyerarchy(int boardID, String dsXID, String dsName, String prefix) {
        return "";
    }

    // ================================================================== serialization

    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        return nodeElement;
    }

    public void deserializeNode(Node node) throws Exception {
    }

    public Element serializeSimParams(Document document, Element nodeElement) {
        SceneSerializer.setAttribute(document, nodeElement, "simInputType", simInputType.toString());
        SceneSerializer.setAttribute(document, nodeElement, "simInputPeriod", simInputPeriod);
        SceneSerializer.setAttribute(document, nodeElement, "simInputAmplitude", simInputAmplitude);
        SceneSerializer.setAttribute(document, nodeElement, "simInputOffset", simInputOffset);
        return nodeElement;
    }

    public void deserializeSimParam(Node node) {
        String param = SceneSerializer.getAttributeValue(node, "simInputType");
        if (param != null) {
            for (SIM_IN_TYPES t : SIM_IN_TYPES.values()) {
                if (t.toString().equals(param)) {
                    simInputType = t;
                }
            }
        }
        param = SceneSerializer.getAttributeValue(node, "simInputPeriod");
        if (param != null) {
            simInputPeriod = param;
        }
        param = SceneSerializer.getAttributeValue(node, "simInputAmplitude");
        if (param != null) {
            simInputAmplitude = param;
        }
        param = SceneSerializer.getAttributeValue(node, "simInputOffset");
        if (param != null) {
            simInputOffset = param;
        }
    }

    // ================================================================== simulation

    public void setActTime(long ms) {
        actTimeMs = ms;
    }

    /** Clears the simulation state: one invalid value per input and output, no registers. */
    public void initSimulation() {
        actTimeMs = 0;
        inputData = new ArrayList<SimData>();
        for (int i = 0; i < getPinListByType(true).size(); i++) {
            inputData.add(new SimData());
        }
        int outputs = 0;
        for (AFOPin pin : getPinListByType(false)) {
            outputs = Math.max(outputs, outputIndex(pin) + 1);
        }
        m_Data = new ArrayList<SimData>();
        for (int i = 0; i < outputs; i++) {
            m_Data.add(new SimData());
        }
        registerArray.clear();
        if (simDialog == null) {
            createSimulationDialog();
        }
        resetPinValues();
    }

    /** Reads each input from the output wired to it, across subsystem ports. */
    public void simulate() {
        for (int i = 0; i < inputData.size(); i++) {
            SimData in = new SimData();
            AFOPin pin = getInputPin(i);
            if (pin != null && scene != null) {
                AFOPin source = AFOSystemManager.findSourcePin(scene, pin);
                GenericNode node = AFOSystemManager.findSourceNode(scene, pin);
                if (source != null && node != null) {
                    in.connected = true;
                    SimData out = node.getSimOutput(source);
                    if (out != null) {
                        in.data = out.data;
                        in.isValid = out.isValid;
                    }
                }
            }
            inputData.set(i, in);
        }
    }

    /** The simulated value of one of this block's output pins; null when it has none. */
    public SimData getSimOutput(AFOPin outputPin) {
        int index = outputIndex(outputPin);
        return index >= 0 && index < m_Data.size() ? m_Data.get(index) : null;
    }

    public SimData GetMData(int index) {
        return m_Data.get(index);
    }

    public void SetMData(int index, SimData data) {
        m_Data.set(index, data);
    }

    /** The value of input index; throws when it is unconnected or invalid. */
    public double GetInputData(int index) throws Exception {
        SimData in = inputData.get(index);
        if (!in.connected) {
            throw new Exception("Input " + (index + 1) + " not connected");
        }
        if (!in.isValid) {
            throw new Exception("Input " + (index + 1) + " not valid");
        }
        return in.data;
    }

    public double GetParameter(int index) {
        return registerArray.get(index);
    }

    public void setParameter(int index, double value) {
        while (registerArray.size() <= index) {
            registerArray.add(0.0);
        }
        registerArray.set(index, value);
    }

    public void invalidateOutputs() {
        for (SimData out : m_Data) {
            out.isValid = false;
        }
    }

    /** Shows m_Data on the output pins and sends the valid values to wired scopes. */
    public void updateSimOutputs() {
        for (AFOPin pin : getPinListByType(false)) {
            SimData out = getSimOutput(pin);
            if (out == null) {
                continue;
            }
            String value = out.isValid ? Float.toString((float) out.data) : "---";
            pin.setValue(value);
            if (out.isValid) {
                sendValueToChart(pin.getPinIDString(), value);
            }
        }
        if (scene != null && !validatePending) {
            validatePending = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    validatePending = false;
                    scene.validate();
                }
            });
        }
    }

    /** Sets and shows the simulated value of one output pin. */
    public void updateSingleOutput(AFOPin outputPin, SimData data) {
        int index = outputIndex(outputPin);
        if (index < 0 || index >= m_Data.size()) {
            return;
        }
        m_Data.set(index, data);
        String value = data.isValid ? Float.toString((float) data.data) : "---";
        outputPin.setValue(value);
        if (data.isValid) {
            sendValueToChart(outputPin.getPinIDString(), value);
        }
    }

    public boolean doubleToBool(double value) {
        return value != 0.0;
    }

    public double boolToDouble(boolean value) {
        return value ? 1.0 : 0.0;
    }

    public Integer boolToInteger(boolean value) {
        return value ? 1 : 0;
    }

    public String boolToIntString(boolean value) {
        return value ? "1" : "0";
    }

    /** The simulated input of the block, from its wave settings. */
    public double waveGenerator() {
        return waveGenerator(simInputType, Double.parseDouble(simInputPeriod),
                Double.parseDouble(simInputAmplitude), Double.parseDouble(simInputOffset));
    }

    /**
     * A wave at the time of simInputTimer; the phase t*360/period is in degrees. Costant gives the
     * amplitude (the offset is not added).
     */
    public double waveGenerator(SIM_IN_TYPES type, double period, double amplitude, double offset) {
        double x = 0.0;
        double t = simInputTimer == null ? actTimeMs / 1000.0 : simInputTimer.GetTimeElapsed() / 1000.0;
        if (type == SIM_IN_TYPES.SawTooth1 || type == SIM_IN_TYPES.SawTooth2) {
            for (int k = 1; k <= 50; k++) {
                x += (Math.pow(-1, k + 1)) * (Math.sin(Math.toRadians(k * t * 360 / period))) / k;
            }
            x = x * 2 / Math.PI;
            if (type == SIM_IN_TYPES.SawTooth2) {
                x = -x;
            }
            x = x * amplitude + offset;
        } else if (type == SIM_IN_TYPES.Sinusoidal) {
            x = Math.sin(Math.toRadians(t * 360 / period)) * amplitude + offset;
        } else if (type == SIM_IN_TYPES.Triangle) {
            for (int k = 0; k <= 25; k++) {
                x += (Math.pow(-1, k)) * (Math.sin(Math.toRadians((2 * k + 1) * t * 360 / period))) / (Math.pow((2 * k + 1), 2));
            }
            x = x * 8 / Math.pow(Math.PI, 2);
            x = x * amplitude + offset;
        } else if (type == SIM_IN_TYPES.Square) {
            for (int k = 1; k <= 50; k += 2) {
                x += Math.sin(Math.toRadians(k * t * 360 / period)) / k;
            }
            if (x > 0.75) {
                x = 1;
            } else if (x < -0.75) {
                x = -1;
            }
            x = x * amplitude + offset;
        } else {
            x = amplitude;
        }
        return x;
    }

    /** A new simulated-input window whose Exit button copies its values back. */
    public void createSimulationDialog() {
        final SimInputFrame frame = new SimInputFrame();
        frame.btnExit.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (simDialog == frame) {
                    simDialogClosed();
                }
            }
        });
        simDialog = frame;
        simDialogShown = false;
    }

    /** Fills the window with the wave settings and shows it. */
    public void showSimulationDialog() {
        if (simDialog == null || simDialogShown) {
            createSimulationDialog();
        }
        simDialog.comboWaveType.setSelectedItem(simInputType);
        simDialog.txtAmplitude.setText(simInputAmplitude);
        simDialog.txtOffset.setText(simInputOffset);
        simDialog.txtPeriod.setText(simInputPeriod);
        simDialogShown = true;
        simDialog.setVisible(true);
    }

    /** Copies the wave settings back from the window. */
    protected void simDialogClosed() {
        if (simDialog == null) {
            return;
        }
        Object type = simDialog.comboWaveType.getSelectedItem();
        if (type instanceof SIM_IN_TYPES) {
            simInputType = (SIM_IN_TYPES) type;
        }
        simInputAmplitude = simDialog.txtAmplitude.getText();
        simInputOffset = simDialog.txtOffset.getText();
        simInputPeriod = simDialog.txtPeriod.getText();
    }

    /** Removes the wave tabs, for blocks with no simulated input. */
    public void cleanSimDialog() {
        if (simDialog != null) {
            simDialog.tabbedPaneMain.removeAll();
        }
    }
}
