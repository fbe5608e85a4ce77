/*
 * Builds projects for one board in a temporary folder, changes them through the project, system
 * and scene methods, then checks the result. The helper addHeating wires a fixed subsystem to the
 * first NTC and the first digital output of the main system, so it must run after
 * generateDefaultBlocks has created those blocks. The two describe methods reduce a project to a
 * list of strings: blocks with ids, addresses, comments, locations and values; edges by node id
 * and pin index; then subsystems, timers and the board. Save and reopen can then be checked with a
 * single equality. SceneSerializer is used through static members, so what it last read or was set
 * to carries over between calls.
 */
package nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.devices.CostantNode;
import nodes.devices.DeviceNode;
import nodes.devices.GenericNode;
import nodes.devices.ITimer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sceneManager.AFOEdge;
import sceneManager.AFONode;
import sceneManager.AFOPin;

/**
 * Projects, systems and subsystems: default blocks, save and open, undo, copy and paste, subsystem
 * export and import, configuration export.
 */
class SystemProjectTest {

    /**
     * The board decides which default blocks are created and how many; the first test reads the
     * expected counts from the per-board arrays at this constant's ordinal.
     */
    private static final BoardType BOARD = BoardType.mPID3PTH;

    /**
     * JUnit gives each test a fresh folder; test.prj, the .sub files and config.txt are written
     * here and compared or read back from it.
     */
    @TempDir
    Path dir;

    private Project newProject() {
        // saveProject writes test.prj into this folder, where the tests later open it by name.
        Project project = new Project("test.prj", dir.toString(), BOARD);
        project.setTabbedPane(tabs());
        return project;
    }

    private static JTabbedPane tabs() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("scene", new JPanel());
        return tabs;
    }

    /**
     * Returns the index-th pin of the given type in the node's pin order, counting inputs and
     * outputs apart: input 1 is the second input even when outputs sit between. Asking for more
     * pins than exist throws IndexOutOfBoundsException.
     */
    private static AFOPin pin(AFONode node, AFOPin.E_PinType type, int index) {
        List<AFOPin> pins = new ArrayList<AFOPin>();
        for (AFOPin pin : node.getPinList()) {
            if (pin.getPinType() == type) {
                pins.add(pin);
            }
        }
        return pins.get(index);
    }

    /**
     * Returns the first match in node-list order; when there is none, the AssertionError fails the
     * calling test, e.g. on a board with no NTC inputs.
     */
    private static AFONode firstOfType(AFOSystemManager system, CommonDefinitions.blockTypes type) {
        for (AFONode node : system.getNodeList()) {
            if (node.getBlockType() == type) {
                return node;
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * A subsystem "Heating": IN and a constant 21.5 added together into OUT, fed by the first NTC
     * and feeding the first digital output.
     */
    private AFOSystemManager addHeating(Project project) {
        project.addSubSystem(new Point(600, 100), null);
        // The new subsystem is read back as the last entry of the project's subsystem list.
        AFOSystemManager sub = project.getSubSystemList().get(project.getSubSystemList().size() - 1);
        sub.setComment("Heating");
        // The string array names the block type and, when it has one, the subtype, as Arithmetic
        // then ADD below; the point is the block's location in the subsystem scene.
        GenericNode in = sub.addElementToSystem(new String[]{"IN"}, new Point(0, 0), null, null, false, true);
        CostantNode constant = (CostantNode) sub.addElementToSystem(new String[]{"Costant"}, new Point(0, 100), null, null, false, true);
        constant.setValue("21.5");
        GenericNode add = sub.addElementToSystem(new String[]{"Arithmetic", "ADD"}, new Point(200, 50), null, null, false, true);
        GenericNode out = sub.addElementToSystem(new String[]{"OUT"}, new Point(400, 50), null, null, false, true);
        MyGraphPinScene scene = sub.getSubSystemScene();
        scene.connect(pin(in, AFOPin.E_PinType.PIN_OUTPUT, 0), pin(add, AFOPin.E_PinType.PIN_INPUT, 0));
        // Only this edge gets a colour, and describe records edge colours, so a colour that is
        // lost on save or copy shows up as a difference.
        AFOEdge red = scene.connect(pin(constant, AFOPin.E_PinType.PIN_OUTPUT, 0), pin(add, AFOPin.E_PinType.PIN_INPUT, 1));
        red.setColor(Color.RED);
        scene.connect(pin(add, AFOPin.E_PinType.PIN_OUTPUT, 0), pin(out, AFOPin.E_PinType.PIN_INPUT, 0));

        MyGraphPinScene main = project.getMainScene();
        AFONode ntc = firstOfType(project.getMainSystem(), CommonDefinitions.blockTypes.NTC);
        AFONode relay = firstOfType(project.getMainSystem(), CommonDefinitions.blockTypes.DigitalOUT);
        // In the main scene the subsystem is itself a node: its first input is fed by the NTC and
        // its first output drives the digital output. Later tests count these ports and their
        // edges.
        main.connect(pin(ntc, AFOPin.E_PinType.PIN_OUTPUT, 0), pin(sub, AFOPin.E_PinType.PIN_INPUT, 0));
        main.connect(pin(sub, AFOPin.E_PinType.PIN_OUTPUT, 0), pin(relay, AFOPin.E_PinType.PIN_INPUT, 0));
        return sub;
    }

    /** What a system holds: its blocks and their settings, then its edges. */
    private static List<String> describe(AFOSystemManager system) {
        List<String> lines = new ArrayList<String>();
        for (AFONode node : system.getNodeList()) {
            // Each line holds id, block type, address list, comment and widget location; the
            // fields for constants, devices and subtypes are appended below.
            String line = node.getId() + " " + node.getBlockType() + " " + node.getAddressList() + " " + node.getComment()
                    + " " + node.getWidget().getPreferredLocation();
            if (node instanceof CostantNode) {
                line += " value=" + ((CostantNode) node).getValue();
            }
            if (node instanceof DeviceNode) {
                line += " device=" + ((DeviceNode) node).getDeviceID();
            }
            // The subtype is added only when present, so blocks without one produce no "sub=null"
            // text.
            if (node instanceof GenericNode && ((GenericNode) node).getSubType() != null) {
                line += " sub=" + ((GenericNode) node).getSubType();
            }
            lines.add(line);
        }
        MyGraphPinScene scene = system.getSubSystemScene();
        // Edges are written as node id and the pin's position in that node's pin list, not as
        // objects, so two separately built projects can produce equal lines.
        for (AFOEdge edge : scene.getEdges()) {
            AFOPin source = scene.getEdgeSource(edge);
            AFOPin target = scene.getEdgeTarget(edge);
            AFONode sourceNode = scene.getPinNode(source);
            AFONode targetNode = scene.getPinNode(target);
            lines.add(sourceNode.getId() + ":" + sourceNode.getPinList().indexOf(source) + " -> "
                    + targetNode.getId() + ":" + targetNode.getPinList().indexOf(target) + " " + edge.getColor());
        }
        // Sorting makes the comparison independent of the order in which blocks and edges were
        // added or loaded.
        java.util.Collections.sort(lines);
        return lines;
    }

    private static List<String> describe(Project project) {
        // The main system's lines come first, then each subsystem as a header followed by its own
        // sorted lines, then timers and the board. Subsystems and timers are not sorted, so their
        // list order must match too.
        List<String> lines = new ArrayList<String>(describe(project.getMainSystem()));
        for (AFOSystemManager sub : project.getSubSystemList()) {
            lines.add("subsystem " + sub.getId() + " " + sub.getComment());
            lines.addAll(describe(sub));
        }
        for (ITimer timer : project.getTimerList()) {
            lines.add("timer " + timer.getTimerID() + " " + timer.getName());
        }
        lines.add("board " + project.getBoardType());
        return lines;
    }

    @Test
    void newProjectGetsTheBoardsDefaultBlocksWithDistinctAddresses() {
        Project project = newProject();
        project.generateDefaultBlocks();

        int o = BOARD.ordinal();
        Map<CommonDefinitions.blockTypes, Integer> expected = new HashMap<CommonDefinitions.blockTypes, Integer>();
        expected.put(CommonDefinitions.blockTypes.DigitalIN, BoardsTypesAndDescription.boardDigitalInputNumber[o]);
        expected.put(CommonDefinitions.blockTypes.NTC, BoardsTypesAndDescription.boardNTCNumber[o]);
        expected.put(CommonDefinitions.blockTypes.TempHumi, BoardsTypesAndDescription.boardTempHumiNumber[o]);
        expected.put(CommonDefinitions.blockTypes.Button, BoardsTypesAndDescription.boardButtonNumber[o]);
        expected.put(CommonDefinitions.blockTypes.Monitor_2, BoardsTypesAndDescription.boardMonitorNumber[o]);
        // the board's Leds are digital outputs
        expected.put(CommonDefinitions.blockTypes.DigitalOUT,
                BoardsTypesAndDescription.boardDigitalOutputNumber[o] + BoardsTypesAndDescription.boardLedNumber[o]);
        Map<CommonDefinitions.blockTypes, Integer> found = new HashMap<CommonDefinitions.blockTypes, Integer>();
        Set<Integer> addresses = new HashSet<Integer>();
        for (AFONode node : project.getMainSystem().getNodeList()) {
            // Counts nodes per block type; merge starts a type at 1 and adds 1 for each further
            // node.
            found.merge(node.getBlockType(), 1, Integer::sum);
            assertFalse(node.getAddressList().isEmpty(), node.getId());
            for (int address : node.getAddressList()) {
                // Every block must have at least one address, each above zero and never shared
                // with another block.
                assertTrue(address > 0, "address 0 is the board");
                assertTrue(addresses.add(address), "address " + address + " used twice");
            }
        }
        // Types with a zero count on this board create no nodes and never appear in found, so they
        // are removed before comparing the maps. Any extra type in found still fails the
        // comparison.
        expected.values().removeIf(count -> count == 0);
        assertEquals(expected, found);
    }

    @Test
    void aSavedProjectOpensAgainTheSame() throws Exception {
        Project project = newProject();
        project.generateDefaultBlocks();
        // A timer and the subsystem make the saved file hold every kind of content that describe
        // lists.
        project.addTimer();
        addHeating(project);
        project.saveProject();
        File file = new File(dir.toFile(), "test.prj");
        // The subsystem is saved to a file of its own next to the project file.
        assertTrue(new File(dir.toFile(), "SubSystem1.sub").exists());

        // as the main window opens a project
        SceneSerializer.deserializeVersion(file, false);
        // The board type and block count are read back through static getters, which report what
        // these calls last read from the file.
        SceneSerializer.deserializeType(file, false);
        assertEquals(BOARD, SceneSerializer.getTypeSerialized());
        assertEquals(project.getNofBlocks(), SceneSerializer.getNofBlocks());
        Project opened = new Project();
        // projectIsLoading stays true for the whole deserialize and is cleared before
        // finalizeOpen, in the order these calls use.
        opened.projectIsLoading = true;
        // The folder is given here with a trailing separator, while newProject passes it without
        // one.
        opened.setProjectFolder(dir.toString() + File.separator);
        opened.setProjectName("test.prj");
        opened.setTabbedPane(tabs());
        SceneSerializer.deserialize(opened, opened.getMainScene(), file, false);
        opened.projectIsLoading = false;
        opened.finalizeOpen();

        // Equal descriptions mean every block, setting, edge, subsystem, timer and the board came
        // back, including the red edge.
        assertEquals(describe(project), describe(opened));
        // the subsystem's ports are wired again in the main scene
        AFOSystemManager sub = opened.getSubSystemList().get(0);
        assertEquals(2, sub.getPinList().size());
        // Exactly one edge reaches the subsystem's first input in the main scene: the one from the
        // NTC.
        assertEquals(1, opened.getMainScene().findPinEdges(pin(sub, AFOPin.E_PinType.PIN_INPUT, 0), false, true).size());
    }

    @Test
    void addThenUndoThenRedo() {
        Project project = newProject();
        project.generateDefaultBlocks();
        AFOSystemManager sub = addHeating(project);
        // After addHeating the subsystem holds four blocks: IN, the constant, ADD and OUT.
        int before = sub.getNodeListSize();

        // Unlike the blocks in addHeating, this call passes false as its last argument, and undo
        // is expected to remove it.
        GenericNode added = sub.addElementToSystem(new String[]{"Logic", "OR"}, new Point(50, 300), null, null, false, false);
        assertEquals(before + 1, sub.getNodeListSize());

        sub.undo();
        assertEquals(before, sub.getNodeListSize());
        // Undo must take the node out of the scene as well as out of the node list.
        assertFalse(sub.getSubSystemScene().getNodes().contains(added));

        sub.redo();
        assertEquals(before + 1, sub.getNodeListSize());
        // The restored node is read as the last in the list and must keep the id, type and subtype
        // it had before undo.
        AFONode again = sub.getNodeAtIndex(sub.getNodeListSize() - 1);
        assertEquals(added.getId(), again.getId());
        assertEquals(CommonDefinitions.blockTypes.Logic, again.getBlockType());
        assertEquals(CommonDefinitions.subBlockTypes.OR, ((GenericNode) again).getSubType());
        assertTrue(sub.getSubSystemScene().getNodes().contains(again));

        // a deletion is undone too
        sub.deleteElementFromSystem(again.getWidget(), false);
        assertEquals(before, sub.getNodeListSize());
        sub.undo();
        assertEquals(before + 1, sub.getNodeListSize());

        // a deleted subsystem comes back with its ports
        AFOSystemManager main = project.getMainSystem();
        // Deleting the subsystem from the main system removes it from the subsystem list and the
        // node list. Undo must put it back in both, and in the main scene, with both ports
        // registered as pins of that scene.
        main.deleteElementFromSystem(sub.getWidget(), false);
        assertFalse(project.getSubSystemList().contains(sub));
        assertFalse(main.getNodeList().contains(sub));
        main.undo();
        assertTrue(project.getSubSystemList().contains(sub));
        assertTrue(main.getNodeList().contains(sub));
        assertTrue(project.getMainScene().getNodes().contains(sub));
        assertEquals(2, sub.getPinList().size());
        for (AFOPin port : sub.getPinList()) {
            assertTrue(project.getMainScene().isPin(port));
        }
    }

    @Test
    void pasteGivesACopyWithANewIdAndAddress() {
        Project project = newProject();
        project.generateDefaultBlocks();
        AFOSystemManager sub = addHeating(project);
        CostantNode original = (CostantNode) firstOfType(sub, CommonDefinitions.blockTypes.Costant);

        // The constant is copied from its widget and pasted into the same scene at (300, 300).
        sub.copySystem(original.getWidget(), sub.getSubSystemScene());
        sub.paste(sub.getSubSystemScene(), new Point(300, 300));

        AFONode pasted = sub.getNodeAtIndex(sub.getNodeListSize() - 1);
        assertTrue(pasted instanceof CostantNode);
        // The copy must keep the value 21.5 and the number of addresses, but get a new id and none
        // of the original's addresses.
        assertNotEquals(original.getId(), pasted.getId());
        assertEquals("21.5", ((CostantNode) pasted).getValue());
        assertEquals(original.getAddressList().size(), pasted.getAddressList().size());
        for (int address : pasted.getAddressList()) {
            assertFalse(original.getAddressList().contains(address));
        }
        assertEquals(new Point(300, 300), pasted.getWidget().getPreferredLocation());
    }

    @Test
    void anExportedSubsystemImportsWithItsBlocks() throws Exception {
        Project project = newProject();
        project.generateDefaultBlocks();
        AFOSystemManager sub = addHeating(project);
        File file = new File(dir.toFile(), "Heating.sub");
        // subSystemNumber is a static field of SceneSerializer, set before this export.
        SceneSerializer.subSystemNumber = 1;
        SceneSerializer.serialize(project, sub.getSubSystemScene(), file, true);

        List<String> types = new ArrayList<String>();
        for (AFONode node : sub.getNodeList()) {
            types.add(node.getBlockType() + " " + node.getComment());
        }
        // Block types, comments and the edge count are recorded before import, for comparison with
        // the imported copy.
        int edges = sub.getSubSystemScene().getEdges().size();

        sub.importSubsystem(file, "Imported", new Point(600, 300));

        // The imported subsystem is read back as the last entry of the subsystem list, carrying
        // the name passed to importSubsystem.
        AFOSystemManager imported = project.getSubSystemList().get(project.getSubSystemList().size() - 1);
        assertEquals("Imported", imported.getComment());
        List<String> importedTypes = new ArrayList<String>();
        for (AFONode node : imported.getNodeList()) {
            importedTypes.add(node.getBlockType() + " " + node.getComment());
        }
        // Same types and comments in the same order, the same number of edges and the same two
        // ports.
        assertEquals(types, importedTypes);
        assertEquals(edges, imported.getSubSystemScene().getEdges().size());
        assertEquals(2, imported.getPinList().size());
        // its blocks got addresses of their own
        Set<Integer> addresses = new HashSet<Integer>();
        // Addresses must stay unique across every node the project lists, so the imported blocks
        // cannot reuse the original's.
        for (AFONode node : project.getNodeList()) {
            for (int address : node.getAddressList()) {
                assertTrue(addresses.add(address), "address " + address + " used twice");
            }
        }
    }

    @Test
    void configurationHasOneAddLinePerBlockInputsLogicOutputsThenTimersAndPorts() throws Exception {
        Project project = newProject();
        project.generateDefaultBlocks();
        project.addTimer();
        addHeating(project);
        // Marking the first port makes the configuration include a PT set line for it, checked at
        // the end.
        project.getPortList()[0].writeToConfig = true;

        // createConfigFile reports success and writes config.txt into the project folder.
        assertTrue(project.createConfigFile());
        List<String> lines = Files.readAllLines(new File(dir.toFile(), "config.txt").toPath());

        // 0 = board input, 1 = program, 2 = board output
        Map<String, Integer> groupOf = new HashMap<String, Integer>();
        int addressed = 0;
        for (AFONode node : project.getNodeList()) {
            if (node.getAddressList().isEmpty()) {
                continue;
            }
            addressed++;
            int ordinal = node.getBlockType().ordinal();
            // Groups come from the enum's declaration order: ordinals up to AnalogIN count as
            // board inputs (0), those after it up to DigitalOUT as board outputs (2), and all
            // later ones as program blocks (1).
            int group = ordinal <= CommonDefinitions.blockTypes.AnalogIN.ordinal() ? 0
                    : ordinal <= CommonDefinitions.blockTypes.DigitalOUT.ordinal() ? 2 : 1;
            // Each block with an address is expected to produce exactly this line, built from its
            // first config string; blocks without addresses are skipped and not expected.
            groupOf.put("<BL add " + ((GenericNode) node).getConfigString(0) + " >", group);
        }
        int adds = 0;
        int lastGroup = 0;
        for (String line : lines) {
            if (line.startsWith("<BL add ")) {
                adds++;
                Integer group = groupOf.get(line);
                assertTrue(group != null, "unexpected line " + line);
                // The group may only stay the same or rise from line to line, so every input line
                // precedes every program line, which precedes every output line.
                assertTrue(group >= lastGroup, "out of order: " + line);
                lastGroup = group;
            }
        }
        // One add line per addressed block: none missing and none extra.
        assertEquals(addressed, adds);
        // The timer's add line must come after the first line, the start line after the timer
        // line, and the reset line must end the file.
        int timer = lines.indexOf("<BL tmr 1 add >");
        assertTrue(timer > 0);
        assertTrue(lines.indexOf("<BL start >") > timer);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("<PT set 1 ")));
        assertEquals("<RESET >", lines.get(lines.size() - 1));
    }
}
