/*
 * Holds one system (the project's main system or a nested subsystem) together with its scene, its
 * view, its block list and its undo history. Blocks come in through addElementToSystem, which
 * builds them by type, gives them a free address range in the project, places them and records an
 * undo step. Key events from the scene arrive in handleSceneEvent. IN and OUT blocks inside a
 * subsystem are mirrored as pins of its block in the parent scene by rescanIOPins, and traceSource
 * follows edges across those ports. createConfigBlocks and createPrintProject recurse into nested
 * subsystems.
 */
package nodes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import nodes.devices.AddressCompactor;
import nodes.devices.AddressNode;
import nodes.devices.AnalogNode;
import nodes.devices.ArithmeticNode;
import nodes.devices.BinaryDecoderNode;
import nodes.devices.BinaryEncoderNode;
import nodes.devices.ButtonNode;
import nodes.devices.C3PointCtrl2_Node;
import nodes.devices.Cascade;
import nodes.devices.CheckCommNode;
import nodes.devices.ClimaticCurveNode;
import nodes.devices.ClockNode;
import nodes.devices.CommentNode;
import nodes.devices.CostantNode;
import nodes.devices.DateTimeNode;
import nodes.devices.DelayNode;
import nodes.devices.DerivateNode;
import nodes.devices.DewPoint;
import nodes.devices.DiDoNode;
import nodes.devices.DipSwitchNode;
import nodes.devices.Gateway;
import nodes.devices.GenericNode;
import nodes.devices.HumSensorNode;
import nodes.devices.HumidityNode;
import nodes.devices.HysteresisNode2;
import nodes.devices.IModbusNode;
import nodes.devices.IntegralNode;
import nodes.devices.JumperNode;
import nodes.devices.LoggerNode;
import nodes.devices.LogicNode;
import nodes.devices.ModbusNode;
import nodes.devices.ModbusStation;
import nodes.devices.MonitorNode_2;
import nodes.devices.MonitorNode_4;
import nodes.devices.MonitorNode_5_EX;
import nodes.devices.MovingAverageNode;
import nodes.devices.MultiCostant;
import nodes.devices.MultiIfNode;
import nodes.devices.MultiLogicNode;
import nodes.devices.MuxNode;
import nodes.devices.PIDEXNode;
import nodes.devices.PWMNode;
import nodes.devices.Pt100Node;
import nodes.devices.PumpCtrlNode2;
import nodes.devices.RadiantCentralizzato;
import nodes.devices.RemoteChrono;
import nodes.devices.RitNode;
import nodes.devices.SampleAndHoldNode;
import nodes.devices.ScopeNode;
import nodes.devices.StepRelayNode;
import nodes.devices.TeleporOUTNode;
import nodes.devices.TeleportINNode;
import nodes.devices.TeleportStation;
import nodes.devices.TempHumiNode;
import nodes.devices.TemperatureNode;
import nodes.devices.Thermostat;
import nodes.devices.TimerNode;
import nodes.devices.UniversalInputNode;

import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Widget;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFONode;
import sceneManager.AFOPin;
import sceneManager.SceneEvent;
import sceneManager.SceneEventListener;

/**
 * The main system or a subsystem: a node of its parent scene (none for the main system) that
 * owns a scene of its own, the list of its blocks, and the undo history of that scene. Every
 * block is created here (addElementToSystem).
 */
public class AFOSystemManager extends GenericNode {

    private final Project project;
    /**
     * False only in the main-system constructor; it gates rescanIOPins, the paste key and the
     * branch importSubsystem takes.
     */
    private final boolean subSystem;
    /**
     * Built once by createScene in either constructor; every scene call in this class goes to it.
     */
    private MyGraphPinScene subScene;
    private JComponent afoView;
    /** Live list: Project reorders it in place before the configuration is written. */
    private ArrayList<AFONode> nodeList = new ArrayList<AFONode>();
    private AFOSystemManager parentSystem;
    private AFOSystemManager parentManager;
    /** Name of the file the subsystem was last written to; " " when none. */
    private String fileName = " ";
    /**
     * One history per system, so undoing in one subsystem's window leaves the other scenes alone.
     */
    private final UndoManager undoManager = new UndoManager();
    /**
     * Built lazily by getForm and only hidden on close, so reopening shows the same frame.
     */
    private JFrame form;

    /**
     * The main system of a project: it sits in no scene.
     */
    public AFOSystemManager(Project prj, BoardsTypesAndDescription.BoardType type) {
        // No parent scene is given, and unlike the subsystem constructor no widget or pins are
        // built here.
        super("Main", "System", null);
        this.project = prj;
        this.subSystem = false;
        setProject(prj);
        blockType = CommonDefinitions.blockTypes.Subsystem;
        // With an address space of 0, assignAddress gives the system no range; createConfigBlocks
        // recurses into a system instead of writing a line for it.
        addressSpace = 0;
        // Runs last, so the scene is built for a system whose project and type are already set.
        createScene();
    }

    /**
     * A subsystem, whose block widget is placed in parentScene. Its own scene gets its popups
     * here; the main scene gets them from the main window.
     */
    public AFOSystemManager(Project prj, String id, String label, MyGraphPinScene parentScene) {
        super(id, label, parentScene);
        this.project = prj;
        this.subSystem = true;
        setProject(prj);
        blockType = CommonDefinitions.blockTypes.Subsystem;
        addressSpace = 0;
        // Stays 0 until rescanIOPins counts the IN blocks of this subsystem.
        numberOfInputs = 0;
        // The widget exists before the node is added to parentScene, the same order IONode's
        // constructor follows.
        widget = new AFONodeWidget(parentScene);
        ((AFONodeWidget) widget).setName(label);
        parentScene.addNode(this);
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        // Must come before the popup calls below, which attach to subScene.
        createScene();
        subScene.setScenePopupMenuAction(new AFOScenePopup(prj, subScene, this, prj.getBoardType()));
        subScene.setWidgetPopupMenuActiom(new WidgetPopupMenu(subScene, this));
    }

    private void createScene() {
        subScene = new MyGraphPinScene(this);
        // The view is made from the scene, so it can only be created once the scene exists.
        afoView = subScene.createView();
        // The edit keys the scene reports from its view's container.
        subScene.addSceneEventListener(new SceneEventListener() {
            public void sceneEventOccurred(SceneEvent evt) {
                // Key events reach this handler once the scene is registered on a visible view's
                // container (see getForm).
                handleSceneEvent(evt);
            }
        });
    }

    private void handleSceneEvent(SceneEvent evt) {
        String type = evt.getEventType();
        // As in the popups, the program is not changed while the board is online.
        boolean online = project.getKernel() != null && project.getKernel().isConnected();
        // While online only the edit request passes, so properties can still be opened but nothing
        // is deleted, undone or pasted.
        if (online && !SceneEvent.SCENE_EDIT_REQUEST.equals(type)) {
            return;
        }
        if (SceneEvent.SCENE_DELETE_REQUEST.equals(type)) {
            // A null widget for an unknown object is passed on, and deleteElementFromSystem
            // returns early for it.
            deleteElementFromSystem(subScene.findWidget(evt.getEventObject()), false);
        } else if (SceneEvent.SCENE_UNDO.equals(type)) {
            undo();
        } else if (SceneEvent.SCENE_REDO.equals(type)) {
            redo();
        } else if (SceneEvent.SCENE_COPY.equals(type) && evt.getEventObject() instanceof AFONode) {
            // Only nodes are copied; a copy request on an edge is ignored.
            copySystem(subScene.findWidget(evt.getEventObject()), subScene);
        } else if (SceneEvent.SCENE_PASTE.equals(type) && subSystem) {
            // In the main scene this key does nothing; pasting at the origin is limited to
            // subsystem scenes.
            paste(subScene, new Point(0, 0));
        } else if (SceneEvent.SCENE_EDIT_REQUEST.equals(type) && evt.getEventObject() instanceof AFONode) {
            try {
                ((AFONode) evt.getEventObject()).showPropertiesDialog();
            } catch (Exception ex) {
                // A failing dialog is only printed, so the key handler keeps running.
                ex.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- accessors

    @Override
    public Project getProject() {
        return project;
    }

    public boolean isSubSystem() {
        return subSystem;
    }

    public MyGraphPinScene getSubSystemScene() {
        return subScene;
    }

    /**
     * The view of this system's scene. The scene of a view not on screen is laid out off screen
     * and the view given its preferred size, so it can be painted into an image.
     */
    public JComponent getAfoView() {
        // A view that is already displayable is laid out by Swing, so this is skipped.
        if (!afoView.isDisplayable()) {
            // Layout needs a Graphics2D; a 1×1 image supplies one without a screen.
            Graphics2D g2d = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            subScene.validate(g2d);
            g2d.dispose();
            Dimension size = afoView.getPreferredSize();
            // Clamped to at least 1×1, because createPrintProject builds a BufferedImage of this
            // size and a zero width or height makes that constructor throw.
            afoView.setSize(Math.max(1, size.width), Math.max(1, size.height));
        }
        return afoView;
    }

    public void setParentSystem(AFOSystemManager parent) {
        parentSystem = parent;
    }

    public void setParentNode(AFOSystemManager parent) {
        parentManager = parent;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<AFONode> getNodeList() {
        // Hands out the list object itself, so changes made by callers act on this system.
        return nodeList;
    }

    public void setNodeList(ArrayList<AFONode> list) {
        // Replaces the reference; later adds, deletes and config output use the new list.
        nodeList = list;
    }

    public int getNodeListSize() {
        return nodeList.size();
    }

    public AFONode getNodeAtIndex(int index) {
        return nodeList.get(index);
    }

    // ---------------------------------------------------------------- subsystem window

    /**
     * The subsystem's window, showing its scene.
     */
    public Component getForm() {
        if (form == null) {
            // The title is the system's comment; showPropertiesDialog refreshes it on every
            // opening in case the comment has changed.
            form = new JFrame(getComment());
            JScrollPane scrollPane = new JScrollPane(afoView);
            // The scene listens for keys on the scroll pane, which is how delete, undo and the
            // other keys reach handleSceneEvent.
            scrollPane.addKeyListener(subScene);
            form.getContentPane().add(scrollPane);
            form.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            // Only the first opening sets this size; later openings keep the frame as the user
            // left it.
            form.setSize(800, 600);
        }
        return form;
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        // Makes sure the frame exists before it is used below.
        getForm();
        // Set again because the comment may have changed since the frame was built.
        form.setTitle(getComment());
        form.setVisible(true);
        form.toFront();
    }

    public void hidePropertiesDialog() {
        // A subsystem whose window was never opened has nothing to hide.
        if (form != null) {
            form.setVisible(false);
        }
    }

    // ---------------------------------------------------------------- adding and deleting

    /**
     * Adds a subsystem node to this system's list; its widget is already in the scene.
     */
    public void addNode(AFOSystemManager node, boolean noUndo) {
        // Only the list is updated; the node's widget and scene entry must already exist.
        nodeList.add(node);
        if (!noUndo) {
            recordUndo(new UndoRedo(node, this, false));
        }
        // Notifies the scene even when noUndo is set, so the view still refreshes.
        subScene.sceneChanged();
    }

    /**
     * Creates a block: params is {type} or {type, channel or subtype}. A null id gets a new one, a
     * null address the first free range. The block is placed at pos and appended to the list.
     * Returns the block, or null for a type no class handles.
     */
    public GenericNode addElementToSystem(String[] params, Point pos, String id, Integer address, boolean dbEnabled, boolean noUndo) {
        String type = params[0];
        // A missing, null or empty second element all give null; for example {"Logic"} and
        // {"Logic", ""} both end up as an AND block in createNode.
        String sub = (params.length > 1 && params[1] != null && !params[1].isEmpty()) ? params[1] : null;
        if (id == null) {
            // Ids are taken from the whole project, so a block pasted or added here does not clash
            // with one in another subsystem.
            id = newNodeID();
        }
        GenericNode node = createNode(type, sub, id);
        if (node == null) {
            // Returns before anything is added, so an unknown type leaves the list, the scene and
            // the undo history as they were.
            System.out.println("No block for type " + type);
            return null;
        }
        node.setProject(project);
        node.setKernel(project.getKernel());
        // With force set, a given address is taken even if it overlaps another block; a null
        // address falls back to the block's current base or the first free range.
        assignAddress(node, address, true);
        if (dbEnabled) {
            // The project database is attached only when the caller asks for it.
            node.setDatabase(project.getProjectDB());
        }
        node.getWidget().setPreferredLocation(pos);
        nodeList.add(node);
        // The node is already in nodeList here, which rescanIOPins walks to build the subsystem's
        // pins, so this must follow the add.
        if (node instanceof IONode) {
            rescanIOPins();
        }
        if (!noUndo) {
            // Recorded as an add (false); deleteElementFromSystem records removals with true.
            recordUndo(new UndoRedo(node, this, false));
        }
        // Laying out before the change notice lets listeners see the new widget in place.
        subScene.validate();
        subScene.sceneChanged();
        return node;
    }

    /**
     * The block class of each type (aliases: IF is MultiIF; PID's Derivate and Integral).
     */
    private GenericNode createNode(String type, String sub, String id) {
        MyGraphPinScene s = subScene;
        Project p = project;
        // A string switch throws NullPointerException on a null type, so params[0] must be set.
        switch (type) {
            case "AnalogIN":
            case "AnalogOUT":
                return new AnalogNode(id, type, sub, s);
            case "DigitalIN":
            case "DigitalOUT":
                return new DiDoNode(id, type, sub, s, p);
            case "Led":
                // A board Led is driven as a digital output.
                return new DiDoNode(id, CommonDefinitions.blockTypes.DigitalOUT.toString(), sub, s, p);
            case "UniversalIN":
                return new UniversalInputNode(id, type, sub, s);
            case "Pt100":
                return new Pt100Node(id, type, sub, s);
            case "NTC":
                // NTC is handled by the humidity-sensor class, which also needs the board type.
                return new HumSensorNode(id, "NTC", sub, s, p.getBoardType());
            case "DipSwitch":
                return new DipSwitchNode(id, type, sub, s);
            case "TempHumi":
                return new TempHumiNode(id, type, sub, s);
            case "Hum":
                return new HumidityNode(id, type, sub, s);
            case "Temp":
                return new TemperatureNode(id, type, sub, s);
            case "Button":
                return new ButtonNode(id, type, sub, s);
            case "Jumper":
                return new JumperNode(id, type, sub, s);
            case "Rit":
                return new RitNode(id, type, sub, s);
            case "Monitor_2":
                return new MonitorNode_2(id, type, sub, s, p.getBoardType());
            case "Monitor_4":
                return new MonitorNode_4(id, type, sub, s, p.getBoardType());
            case "Monitor_5":
                return new MonitorNode_5_EX(id, type, sub, s, p.getBoardType());
            case "Address":
                return new AddressNode(id, type, sub, s);
            case "CheckComm":
                return new CheckCommNode(id, type, sub, s);
            case "ModbusIN":
            case "ModbusOUT":
                // The Modbus blocks take no channel or subtype; sub is dropped.
                return new ModbusNode(id, type, s, p);
            case "IModbus":
                return new IModbusNode(id, type, s);
            case "ModbusStation":
                return new ModbusStation(id, type, s, p);
            case "Gateway":
                return new Gateway(id, type, s, p);
            case "RemoteChrono":
                return new RemoteChrono(id, type, s, p);
            case "Address_Compactor":
                return new AddressCompactor(id, type, s, p);
            case "TeleportStation":
                return new TeleportStation(id, type, s, p);
            case "MultiCostant":
                return new MultiCostant(id, type, s, p);
            case "Logic":
                // Without a subtype these blocks get a default: AND here and for MultiLogic, ADD
                // for Arithmetic, IF_EQ for the IF types.
                return new LogicNode(id, sub != null ? sub : CommonDefinitions.subBlockTypes.AND.toString(), s);
            case "MultiLogic":
                return new MultiLogicNode(id, sub != null ? sub : CommonDefinitions.subBlockTypes.AND.toString(), s);
            case "Arithmetic":
                return new ArithmeticNode(id, sub != null ? sub : CommonDefinitions.subBlockTypes.ADD.toString(), s);
            case "IF":
            case "MultiIF":
                return new MultiIfNode(id, sub != null ? sub : CommonDefinitions.subBlockTypes.IF_EQ.toString(), s);
            case "PID":
                // A PID with subtype Derivate or Integral becomes that block; any other subtype,
                // or none, gives the full PID block.
                if (CommonDefinitions.subBlockTypes.Derivate.toString().equals(sub)) {
                    return new DerivateNode(id, type, s);
                } else if (CommonDefinitions.subBlockTypes.Integral.toString().equals(sub)) {
                    return new IntegralNode(id, type, s);
                }
                return new PIDEXNode(id, type, s);
            case "Derivate":
                // The standalone Derivate and Integral types are created with the type string PID,
                // the same as when chosen as a PID subtype.
                return new DerivateNode(id, CommonDefinitions.blockTypes.PID.toString(), s);
            case "Integral":
                return new IntegralNode(id, CommonDefinitions.blockTypes.PID.toString(), s);
            case "Logger":
                return new LoggerNode(id, type, s);
            case "BinaryDecoder":
                return new BinaryDecoderNode(id, type, s);
            case "BinaryEncoder":
                return new BinaryEncoderNode(id, type, s);
            case "C3PointCtrl_2":
                return new C3PointCtrl2_Node(id, type, s);
            case "Cascade":
                return new Cascade(id, type, s);
            case "CentralizedHeater":
                return new RadiantCentralizzato(id, type, s);
            case "Clock":
                return new ClockNode(id, type, s);
            case "Costant":
                return new CostantNode(id, type, s);
            case "DateTime":
                return new DateTimeNode(id, type, s);
            case "Delay":
                return new DelayNode(id, type, s);
            case "DewPoint":
                return new DewPoint(id, type, s);
            case "Hysteresys2":
                return new HysteresisNode2(id, type, s);
            case "MovingAverage":
                return new MovingAverageNode(id, type, s);
            case "Mux":
                return new MuxNode(id, type, s);
            case "PWM":
                return new PWMNode(id, type, s);
            case "PumpControl2":
                return new PumpCtrlNode2(id, type, s);
            case "SampleAndHold":
                return new SampleAndHoldNode(id, type, s);
            case "StepRelay":
                return new StepRelayNode(id, type, s);
            case "TeleportIn":
                return new TeleportINNode(id, type, s);
            case "TeleportOUT":
                return new TeleporOUTNode(id, type, s);
            case "Thermostat":
                return new Thermostat(id, type, s);
            case "Timer":
                return new TimerNode(id, type, s);
            case "Comment":
                return new CommentNode(id, type, s);
            case "Scope":
                return new ScopeNode(id, type, s);
            case "ClimaticCurve":
                return new ClimaticCurveNode(id, type, s);
            case "IN":
            case "OUT":
                // Only IN and OUT blocks are given this system, which they use for rescanIOPins
                // and for leaving the subsystem in traceSource.
                return new IONode(this, id, type, s);
            default:
                return null;
        }
    }

    /**
     * "noded" + one more than the highest such number in the project.
     */
    private String newNodeID() {
        // Starting at -1 makes the first id in a project without generated ids "noded0".
        int max = -1;
        for (AFONode node : allNodes()) {
            String nodeId = node.getId();
            if (nodeId != null && nodeId.startsWith("noded")) {
                try {
                    // For example noded3, noded7 and nodedX give noded8: the suffix X does not
                    // parse and is skipped, and so does a bare "noded".
                    max = Math.max(max, Integer.parseInt(nodeId.substring(5)));
                } catch (NumberFormatException ex) {
                    // not a generated id
                }
            }
        }
        return "noded" + (max + 1);
    }

    /**
     * Lays out the node's address range (base .. base+addressSpace-1). The preferred base is
     * taken when force is set or the range is free in the project; else the current base if still
     * free; else the first free base from 1 (0 is the board itself).
     */
    void assignAddress(GenericNode node, Integer preferred, boolean force) {
        int space = node.getAddressSpace();
        List<Integer> list = node.getAddressList();
        Integer base;
        // A block without address space, such as a system or an IN/OUT block, keeps an empty list
        // and writes no configuration line.
        if (space <= 0) {
            list.clear();
            return;
        }
        // Example: space 4, preferred 10, force off, another block at 12..13; 10..13 overlaps, so
        // the block's current base is tried next and then firstFree.
        if (preferred != null && (force || isFree(preferred, space, node))) {
            base = preferred;
        } else if (!list.isEmpty() && isFree(list.get(0), space, node)) {
            base = list.get(0);
        } else {
            base = firstFree(space, node);
        }
        // The list is rebuilt as consecutive addresses, for example base 5 and space 3 give 5, 6,
        // 7.
        list.clear();
        for (int i = 0; i < space; i++) {
            list.add(base + i);
        }
    }

    /** Every block of the project, this system's included. */
    private List<AFONode> allNodes() {
        List<AFONode> nodes = project.getNodeList();
        // This system's own blocks are appended when the project lists it neither as the main
        // system nor as a subsystem, so they are still counted.
        if (project.getMainSystem() != this && !project.getSubSystemList().contains(this)) {
            nodes.addAll(nodeList);
        }
        return nodes;
    }

    /** The address ranges {start, end (exclusive)} of every other block of the project. */
    private List<int[]> usedRanges(AFONode self) {
        List<int[]> ranges = new ArrayList<int[]>();
        for (AFONode node : allNodes()) {
            // The block being placed is skipped, so reassigning it never collides with its own old
            // range.
            if (node != self && !node.getAddressList().isEmpty()) {
                int start = node.getAddressList().get(0);
                // Each range is its first address plus the list size, e.g. addresses 20, 21, 22
                // give {20, 23}; the list is taken to be consecutive, as assignAddress builds it.
                ranges.add(new int[]{start, start + node.getAddressList().size()});
            }
        }
        return ranges;
    }

    private boolean isFree(int base, int space, AFONode self) {
        if (base < 1) {
            // Bases below 1 are never free.
            return false;
        }
        for (int[] range : usedRanges(self)) {
            // Half-open overlap test: base 5 with space 3 covers 5..7, and a range {8, 10} gives 5
            // < 10 but not 8 < 8, so ranges that only touch are allowed.
            if (base < range[1] && range[0] < base + space) {
                return false;
            }
        }
        return true;
    }

    private int firstFree(int space, AFONode self) {
        List<int[]> ranges = usedRanges(self);
        // Sorted by start so that the scan below finds the lowest gap.
        Collections.sort(ranges, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                return Integer.compare(a[0], b[0]);
            }
        });
        int candidate = 1;
        for (int[] range : ranges) {
            // Example, ranges {1,4}, {6,8}, {8,12}: space 2 moves the candidate from 1 to 4 and
            // stops, since 4 + 2 <= 6; space 3 moves it on to 8 and then 12, which is returned.
            if (candidate + space <= range[0]) {
                break;
            }
            // The max keeps the candidate from moving back when a range is nested in, or overlaps,
            // one already passed.
            candidate = Math.max(candidate, range[1]);
        }
        return candidate;
    }

    /**
     * Removes an edge, or a block with its edges, from this system. A subsystem also leaves the
     * project's list.
     */
    public void deleteElementFromSystem(Widget widget, boolean noUndo) {
        Object object = widget == null ? null : subScene.findObject(widget);
        // A null widget or a widget the scene does not know is ignored.
        if (object == null) {
            return;
        }
        if (subScene.isEdge(object)) {
            // Edges are removed without an undo step.
            subScene.removeEdge((AFOEdge) object);
        } else if (object instanceof GenericNode && subScene.isNode(object)) {
            GenericNode node = (GenericNode) object;
            if (!noUndo) {
                // Recorded before removal, while the node and its edges are still in the scene.
                recordUndo(new UndoRedo(node, this, true));
            }
            subScene.removeNodeWithEdges(node);
            nodeList.remove(node);
            if (node instanceof AFOSystemManager) {
                // A deleted subsystem leaves the project's subsystem list and its window is
                // hidden, not disposed.
                project.getSubSystemList().remove(node);
                ((AFOSystemManager) node).hidePropertiesDialog();
            } else if (node instanceof IONode) {
                // Run after the list removal, so the subsystem block loses the pin of this IN or
                // OUT block together with its edges.
                rescanIOPins();
            }
        } else {
            // Anything else, such as a pin, is left alone and the scene is not refreshed.
            return;
        }
        subScene.validate();
        subScene.sceneChanged();
    }

    // ---------------------------------------------------------------- undo

    private void recordUndo(UndoRedo edit) {
        undoManager.addEdit(edit);
        // Every edit changes what can be undone, so the menu is refreshed each time.
        updateUndoMenu();
    }

    public void undo() {
        try {
            if (undoManager.canUndo()) {
                // The canUndo check avoids the exception on an empty history; a failing step is
                // only printed, and the menu is still refreshed.
                undoManager.undo();
            }
        } catch (CannotUndoException ex) {
            ex.printStackTrace();
        }
        updateUndoMenu();
    }

    public void redo() {
        try {
            if (undoManager.canRedo()) {
                undoManager.redo();
            }
        } catch (CannotRedoException ex) {
            ex.printStackTrace();
        }
        updateUndoMenu();
    }

    public void resetUndo() {
        // Drops both the undo and the redo steps.
        undoManager.discardAllEdits();
        updateUndoMenu();
    }

    private void updateUndoMenu() {
        AFOScenePopup scenePopup = subScene.getScenePopupMenu();
        // A scene without a popup menu has nothing to enable; the history itself is kept anyway.
        if (scenePopup != null) {
            scenePopup.menuUndo.setEnabled(undoManager.canUndo());
            scenePopup.menuRedo.setEnabled(undoManager.canRedo());
        }
    }

    // ---------------------------------------------------------------- copy, paste, colour

    /**
     * Puts the block of widget on the clipboard as XML.
     */
    public void copySystem(Widget widget, AFOGraphPinScene scene) {
        Object object = scene.findObject(widget);
        // The scene parameter lets this copy from any scene, but only nodes are copied.
        if (!(object instanceof AFONode)) {
            return;
        }
        try {
            // The node is written as a string by SceneSerializer, and paste reads that same string
            // back.
            ClipBoard.writeToClipboard(SceneSerializer.nodeToString((AFONode) object));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-creates the copied block at point, with a new id and address.
     */
    public void paste(MyGraphPinScene scene, Point point) {
        try {
            // Pastes into the system that owns the given scene, falling back to this one when the
            // scene reports none.
            AFOSystemManager target = scene.getSystemManager() != null ? scene.getSystemManager() : this;
            AFONode node = SceneSerializer.nodeFromString(project, target, ClipBoard.readFromClipboard(), point);
            // Only a pasted block gets an undo step, in the target's history; a pasted subsystem
            // or a failed read gets none.
            if (node != null && !(node instanceof AFOSystemManager)) {
                target.recordUndo(new UndoRedo((GenericNode) node, target, false));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recolours the selected edges.
     */
    public void changeEdgeColor(Color color) {
        // Only selected edges change; selected blocks are skipped.
        for (Object object : subScene.getSelectedObjects()) {
            if (subScene.isEdge(object)) {
                ((AFOEdge) object).setColor(color);
                Widget edgeWidget = subScene.findWidget(object);
                if (edgeWidget instanceof ConnectionWidget) {
                    ((ConnectionWidget) edgeWidget).setLineColor(color);
                }
            }
        }
        subScene.validate();
        subScene.sceneChanged();
    }

    // ---------------------------------------------------------------- output

    /**
     * Writes a "&lt;BL add ...&gt;" line for each addressed block, in list order, with the extra
     * lines of the blocks that have them, and goes into nested subsystems. Returns n plus the
     * blocks written.
     */
    public int createConfigBlocks(int n, FileWriter writer) throws Exception {
        // List order is the file order, which is why Project reorders the list before writing.
        for (AFONode node : nodeList) {
            if (node instanceof AFOSystemManager) {
                // The running count is passed down and taken back, so blocks in nested subsystems
                // are counted too.
                n = ((AFOSystemManager) node).createConfigBlocks(n, writer);
                continue;
            }
            // Blocks without an address range write nothing.
            if (node.getAddressList().isEmpty()) {
                continue;
            }
            GenericNode block = (GenericNode) node;
            // Example: n is 5, this list has two addressed blocks and a subsystem that writes
            // three, so 10 is returned.
            writer.write("<BL add " + block.getConfigString(0) + " >\r\n");
            n++;
            // Input lines are written only for these four kinds, and only when the block has
            // inputs.
            if (((block instanceof TeleportStation) || (block instanceof MonitorNode_2) || (block instanceof MonitorNode_4) || (block instanceof ModbusStation)) && (block.getNumberOfInputs() != 0)) {
                writer.write(block.getInputConfig());
            }
            if (block instanceof TeleportStation) {
                writer.write(((TeleportStation) block).getVarConfiguration());
            } else if (block instanceof LoggerNode) {
                writer.write(((LoggerNode) block).getVarConfiguration());
            } else if (block instanceof ModbusStation) {
                writer.write(((ModbusStation) block).getVarConfiguration());
            } else if (block instanceof MonitorNode_2) {
                writer.write(((MonitorNode_2) block).getVarConfiguration());
            } else if (block instanceof MonitorNode_4) {
                writer.write(((MonitorNode_4) block).getVarConfiguration());
            } else if (block instanceof AddressCompactor) {
                writer.write(((AddressCompactor) block).getVarConfiguration());
            } else if (block instanceof MultiCostant) {
                writer.write(((MultiCostant) block).getVarConfiguration());
            }
        }
        return n;
    }

    /**
     * Writes this subsystem's view as Subsystem&lt;n+1&gt;.jpeg in the project folder, then those
     * nested in it. Returns the number of the last image written.
     */
    public int createPrintProject(int n) throws IOException {
        // Counted up first, so a call with n = 2 writes Subsystem3.jpeg.
        n++;
        // Goes through getAfoView so a view that was never shown still gets a layout and a
        // non-zero size.
        JComponent view = getAfoView();
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        view.paint(g2d);
        g2d.dispose();
        // The folder string is joined to the name with no separator, so it must already end with
        // one.
        ImageIO.write(image, "jpeg", new File(project.getProjectFolder() + "Subsystem" + n + ".jpeg"));
        for (AFONode node : nodeList) {
            if (node instanceof AFOSystemManager) {
                // Numbering is depth first: if this is Subsystem3, its first child is 4, that
                // child's own subsystem 5, and the next child 6.
                n = ((AFOSystemManager) node).createPrintProject(n);
            }
        }
        return n;
    }

    /**
     * Adds a new subsystem at position in this system, named systemID, with the blocks of file.
     */
    public void importSubsystem(File file, String systemID, Point position) throws Exception {
        if (subSystem) {
            // Inside a subsystem the new one is nested under this system; the main system uses the
            // other overload.
            project.addSubSystem(this, position, null);
        } else {
            project.addSubSystem(position, null);
        }
        // Takes the last entry of the subsystem list, which relies on addSubSystem appending the
        // new system at the end.
        AFOSystemManager imported = project.getSubSystemList().get(project.getSubSystemList().size() - 1);
        imported.setComment(systemID);
        // The file's blocks are read into the new subsystem's own scene, not into this one.
        SceneSerializer.deserializeScene(project, imported.getSubSystemScene(), file, true);
        subScene.validate();
    }

    // ---------------------------------------------------------------- subsystem ports

    /**
     * Gives the subsystem block one input pin per IN block and one output pin per OUT block, in
     * the order of the list. Pins whose block is gone are removed with their edges; the others
     * keep theirs.
     */
    public void rescanIOPins() {
        if (!subSystem) {
            // The main system has no block in any scene, so there are no ports to update.
            return;
        }
        AFONodeWidget nodeWidget = (AFONodeWidget) widget;
        AFOGraphPinScene parentScene = getScene();
        List<AFOPin> stillUsed = new ArrayList<AFOPin>();
        for (AFONode node : nodeList) {
            if (node instanceof IONode) {
                stillUsed.add(((IONode) node).outerPin);
            }
        }
        // Walks a copy because pinList is changed inside the loop.
        for (AFOPin pin : new ArrayList<AFOPin>(pinList)) {
            if (!stillUsed.contains(pin)) {
                nodeWidget.removePin(pin);
                pinList.remove(pin);
            }
        }
        List<AFOPin> inputs = new ArrayList<AFOPin>();
        List<AFOPin> outputs = new ArrayList<AFOPin>();
        for (AFONode node : nodeList) {
            if (!(node instanceof IONode)) {
                continue;
            }
            IONode io = (IONode) node;
            boolean isInput = io.getBlockType() == CommonDefinitions.blockTypes.IN;
            AFOPin pin = io.outerPin;
            // A pin is rebuilt when the IN or OUT block has none yet, or when its pin is no longer
            // in the parent scene; any old widget and entry are dropped first.
            if (pin == null || !parentScene.isPin(pin)) {
                // new, or taken out of the scene with this subsystem
                if (pin != null) {
                    nodeWidget.removePin(pin);
                    pinList.remove(pin);
                }
                // The id comes from the parent scene's counter, because the pin lives in that
                // scene.
                pin = new AFOPin("pin" + (++parentScene.pinIDCounter), io.getBlockType().toString(), isInput ? AFOPin.E_PinType.PIN_INPUT : AFOPin.E_PinType.PIN_OUTPUT);
                pin.setAsBusPin(false);
                pin.setParentNode(this);
                pin.setWidget(nodeWidget.addPin(pin));
                pinList.add(pin);
                parentScene.addPin(this, pin);
                io.outerPin = pin;
            }
            if (pin.getPinNameWidget() != null) {
                // The pin is labelled with the IN/OUT block's comment, or its block type when the
                // comment is empty.
                pin.getPinNameWidget().setLabel((io.getComment() != null && !io.getComment().isEmpty()) ? io.getComment() : io.getBlockType().toString());
            }
            if (isInput) {
                inputs.add(pin);
            } else {
                outputs.add(pin);
            }
        }
        for (int i = 0; i < inputs.size(); i++) {
            inputs.get(i).setPinIDString("IN" + (i + 1));
            // Example: list order IN a, OUT b, IN c gives a IN1 at slot 0, c IN2 at slot 1 and b
            // OUT1 at slot 0.
            nodeWidget.moveInputPin(inputs.get(i), i);
        }
        for (int i = 0; i < outputs.size(); i++) {
            outputs.get(i).setPinIDString("OUT" + (i + 1));
            nodeWidget.moveOutputPin(outputs.get(i), i);
        }
        pinList.clear();
        // pinList is rebuilt with all inputs before all outputs, whatever order the blocks came
        // in.
        pinList.addAll(inputs);
        pinList.addAll(outputs);
        // These counts always match the IN and OUT blocks now in the list.
        numberOfInputs = inputs.size();
        numberOfOutputs = outputs.size();
        parentScene.validate();
    }

    /**
     * For a pin of this subsystem block: the output pin of its IN block (input pin) or the input
     * pin of its OUT block (output pin); null when none.
     */
    public AFOPin getInnerPin(AFOPin outerPin) {
        for (AFONode node : nodeList) {
            // Matched by identity; the IN or OUT block's only pin is the first in its list.
            if (node instanceof IONode && ((IONode) node).outerPin == outerPin) {
                return node.getPinList().get(0);
            }
        }
        return null;
    }

    /**
     * The output pin of the block that feeds inputPin of scene, following the first edge through
     * IN/OUT blocks and subsystem pins; null when the chain is not connected.
     */
    public static AFOPin findSourcePin(AFOGraphPinScene scene, AFOPin inputPin) {
        Object[] source = traceSource(scene, inputPin);
        // Element 1 of the traced pair is the pin.
        return source == null ? null : (AFOPin) source[1];
    }

    /**
     * The block that owns findSourcePin(scene, inputPin); null when not connected.
     */
    public static GenericNode findSourceNode(AFOGraphPinScene scene, AFOPin inputPin) {
        Object[] source = traceSource(scene, inputPin);
        // Element 0 of the traced pair is the block.
        return source == null ? null : (GenericNode) source[0];
    }

    private static Object[] traceSource(AFOGraphPinScene scene, AFOPin input) {
        // bounded, in case a subsystem is wired into itself
        for (int step = 0; step < 1000 && scene != null && input != null; step++) {
            // A pin that is not in the scene ends the trace.
            if (!scene.isPin(input)) {
                return null;
            }
            // Only the first edge the scene reports for the pin is followed.
            Collection<AFOEdge> edges = scene.findPinEdges(input, false, true);
            if (edges.isEmpty()) {
                return null;
            }
            AFOPin sourcePin = scene.getEdgeSource(edges.iterator().next());
            AFONode sourceNode = scene.getPinNode(sourcePin);
            // A subsystem block's output pin: the trace goes on inside the subsystem, from the
            // input pin of the matching OUT block.
            if (sourceNode instanceof AFOSystemManager) {
                AFOSystemManager system = (AFOSystemManager) sourceNode;
                input = system.getInnerPin(sourcePin);
                scene = system.getSubSystemScene();
            } else if (sourceNode instanceof IONode) {
                IONode io = (IONode) sourceNode;
                input = io.outerPin;
                scene = io.system.getScene();
            } else {
                // Any other block is the real source, returned as {block, pin}.
                return new Object[]{sourceNode, sourcePin};
            }
        }
        // After 1000 steps the trace gives up and reports no source.
        return null;
    }

    /**
     * A subsystem port: an IN block (one output pin, inside) stands for an input pin of the
     * subsystem block, an OUT block (one input pin) for an output pin. No address, no
     * configuration line.
     */
    public static class IONode extends GenericNode {

        /**
         * The subsystem that owns this port; its rescanIOPins runs when the comment changes.
         */
        private final AFOSystemManager system;
        /**
         * The mirrored pin on the subsystem block, set and replaced only by rescanIOPins.
         */
        private AFOPin outerPin;

        IONode(AFOSystemManager system, String id, String type, AFOGraphPinScene scene) {
            super(id, type, scene);
            this.system = system;
            // Any type string other than IN gives an OUT block.
            boolean isIn = type.equals(CommonDefinitions.blockTypes.IN.toString());
            blockType = isIn ? CommonDefinitions.blockTypes.IN : CommonDefinitions.blockTypes.OUT;
            addressSpace = 0;
            numberOfInputs = isIn ? 0 : 1;
            numberOfOutputs = isIn ? 1 : 0;
            widget = new AFONodeWidget(scene);
            ((AFONodeWidget) widget).setName(type);
            scene.addNode(this);
            // The pin id is unique in this scene through its counter; the ID string below is
            // always OUT1 or IN1, since the block has one pin.
            AFOPin pin = new AFOPin("pin" + (++scene.pinIDCounter), isIn ? "OUT" : "IN",
                    isIn ? AFOPin.E_PinType.PIN_OUTPUT : AFOPin.E_PinType.PIN_INPUT);
            pin.setAsBusPin(false);
            pin.setPinIDString(isIn ? "OUT1" : "IN1");
            pin.setParentNode(this);
            pin.setWidget(((AFONodeWidget) widget).addPin(pin));
            pinList.add(pin);
            // The pin is registered in the scene, so edges can be wired to it from now on.
            scene.addPin(this, pin);
            ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        }

        /** The subsystem's pin is named after this comment (rescanIOPins). */
        @Override
        public void setComment(String comment) {
            super.setComment(comment);
            // Before the first rescan there is no outer pin to rename, so nothing is redone.
            if (outerPin != null) {
                system.rescanIOPins();
            }
        }
    }
}
