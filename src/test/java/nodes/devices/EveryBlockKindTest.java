/*
 * Drives every kind of block through the jobs a user would give it and collects each failure in
 * one list that must end empty, so one run reports every broken kind at once. For each board a
 * fresh project in its own temporary folder supplies its default blocks. The first board also gets
 * every menu kind, added to its main system or to a new subsystem. Each block goes through
 * runJobs, then the whole project is saved, read into a blank project, and each block's
 * description compared before and after. Every job runs on the Swing event thread while a timer
 * answers the dialogs and windows it opens.
 */
package nodes.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import connection.testProtocol.TestCmd;
import nodes.AFOSystemManager;
import nodes.BoardsTypesAndDescription.BoardType;
import nodes.Project;
import nodes.SceneSerializer;
import sceneManager.AFONode;
import sceneManager.AFOPin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every block kind the program creates (the Add menus, the boards' default blocks, the types only
 * a loaded file holds), as a user meets it: its properties dialog accepted unchanged, its
 * simulation window and a few simulation steps, its configuration line, a board reply for its
 * registers, and the project saved and opened again.
 */
@Timeout(value = 600, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EveryBlockKindTest {

    /**
     * Kinds added straight to the main system, each stored under its own name as the key.
     */
    private static final String[] TOP_LEVEL = {"ModbusIN", "IModbus", "ModbusStation", "CheckComm", "Gateway", "Address",
        "Comment", "RemoteChrono", "Monitor_5", "ModbusOUT"};
    /**
     * Kinds added inside a subsystem; an entry with a comma is split into the words the add call
     * takes, so "Arithmetic,SQRT" becomes {"Arithmetic", "SQRT"}, while the whole entry stays its
     * key.
     */
    private static final String[] SUBSYSTEM = {"IN", "OUT", "IF,IF_EQ", "IF,IF_NE", "Arithmetic,ADD", "Arithmetic,SQRT",
        "Logic,AND", "Logic,NOT", "MultiLogic", "PID", "Derivate", "Integral", "Hysteresys2", "C3PointCtrl_2", "Thermostat",
        "PumpControl2", "Cascade", "CentralizedHeater", "Clock", "Delay", "Timer", "PWM", "DateTime", "MovingAverage",
        "SampleAndHold", "StepRelay", "Costant", "MultiCostant", "Mux", "BinaryEncoder", "BinaryDecoder", "Logger",
        "Address_Compactor", "TeleportIn", "TeleportOUT", "TeleportStation", "DewPoint", "ClimaticCurve", "Scope"};
    /** Between them their default blocks hold every board device type. */
    private static final BoardType[] BOARDS = {BoardType.mPID4DSP_2017, BoardType.mPID2THR, BoardType.mPID1CO, BoardType.mPID3PTH,
        BoardType.mPID4_CLT_2017};

    @TempDir
    Path dir;

    /**
     * Failures are collected here rather than thrown, so a run goes on past a broken kind and the
     * final assertion lists them all.
     */
    private final List<String> faults = new ArrayList<String>();

    @Test
    void everyKindRunsThroughItsJobs() throws Exception {
        for (BoardType board : BOARDS) {
            // Each board works in a folder named after it, so boards do not share a configuration
            // file or saved project.
            File folder = dir.resolve(board.toString()).toFile();
            folder.mkdirs();
            // A one-slot array lets the event-thread lambda hand the project back out.
            Project[] project = new Project[1];
            Map<String, GenericNode> kinds = new LinkedHashMap<String, GenericNode>();
            onEdt(() -> {
                project[0] = new Project("kinds.prj", folder.getPath() + File.separator, board);
                project[0].setTabbedPane(tabs());
                project[0].generateDefaultBlocks();
                for (AFONode node : project[0].getMainSystem().getNodeList()) {
                    // The key carries the board, so one type on two boards is run twice, while
                    // putIfAbsent keeps only the first block of a type on one board.
                    kinds.putIfAbsent(board + " " + node.getBlockType(), (GenericNode) node);
                }
                // Only the first board gets the menu kinds; the others contribute only their
                // default blocks.
                if (board == BOARDS[0]) {
                    AFOSystemManager main = project[0].getMainSystem();
                    project[0].addSubSystem(new Point(600, 0), null);
                    // The project is new, so the subsystem just added is its first.
                    AFOSystemManager sub = project[0].getSubSystemList().get(0);
                    kinds.put("Temp", main.addElementToSystem(new String[]{"Temp", "T_1"}, new Point(0, 0), null, null, false, true));
                    for (String kind : TOP_LEVEL) {
                        kinds.put(kind, main.addElementToSystem(kind.split(","), new Point(0, 0), null, null, false, false));
                    }
                    for (String kind : SUBSYSTEM) {
                        kinds.put(kind, sub.addElementToSystem(kind.split(","), new Point(0, 0), null, null, false, false));
                    }
                }
            });
            // The jobs run outside the lambda above, so each one goes through step with its own
            // window-answering timer.
            for (Map.Entry<String, GenericNode> kind : kinds.entrySet()) {
                runJobs(kind.getKey(), kind.getValue());
            }
            if (board == BOARDS[0]) {
                step("project", "configuration file", () -> project[0].createConfigFile());
                String config = Files.readString(new File(folder, "config.txt").toPath());
                // The Monitor_5 block's variable configuration must appear verbatim in the file
                // written for the board.
                assertTrue(config.contains(((MonitorNode_5_EX) kinds.get("Monitor_5")).getVarConfiguration()));
                // the Logger's save location (EEPROM) and SD file name go to the board with its other settings
                int logger = kinds.get("Logger").getAddressList().get(0);
                // With the Logger at base 100 the file must hold "<BL set 105 1  >" followed on
                // the next line by "<BL set 108", and also "<BL set 107 NA >".
                assertTrue(config.contains("<BL set " + (logger + 5) + " 1  >\r\n<BL set " + (logger + 8)), config);
                assertTrue(config.contains("<BL set " + (logger + 7) + " NA >"), config);
            }
            // Every board's collected blocks are saved and reopened, not only the first board's.
            checkSavedAndOpened(project[0], folder, kinds);
        }
        // Comparing with an empty list makes a failure print every collected fault.
        assertEquals(new ArrayList<String>(), faults);
    }

    /**
     * Runs the properties, simulation and board-reply jobs on one block in that order, each
     * through step, with checks between them; line holds the configuration line before and after
     * the dialog.
     */
    private void runJobs(String kind, GenericNode node) throws Exception {
        String[] line = new String[2];
        step(kind, "properties", () -> {
            line[0] = node.getConfigString(0);
            node.showPropertiesDialog();
            line[1] = node.getConfigString(0);
        });
        // Accepting the dialog unchanged must leave the line as it was; a block with no line
        // before is not checked.
        if (line[0] != null && !line[0].equals(line[1])) {
            faults.add(kind + ": accepted unchanged, its line went from " + line[0] + " to " + line[1]);
        }
        step(kind, "simulation", () -> {
            node.showSimulationDialog();
            node.initSimulation();
            // Three steps at times 0, 1000 and 2000 once the simulation is set up.
            for (int t = 0; t < 3; t++) {
                node.setActTime(t * 1000);
                node.simulate();
            }
        });
        // A block with registers must have a line of digits, a space, its first address and a
        // space, as "3 100 ..." for base 100.
        if (!node.getAddressList().isEmpty() && line[1] != null
                && !line[1].matches("\\d+ " + node.getAddressList().get(0) + " .*")) {
            faults.add(kind + ": configuration line " + line[1]);
        }
        step(kind, "reply", () -> {
            // two registers after the base, then the base register with the outputs
            List<Integer> addresses = node.getAddressList();
            // Registers at indices 2, 1 and 0 get a reply in that order, fewer when the block has
            // fewer: with one address only index 0, with none min(2, -1) is -1 and nothing is
            // sent.
            for (int i = Math.min(2, addresses.size() - 1); i >= 0; i--) {
                // The base register gets forty 7s and the others forty 1s, so an output ending in
                // 7 shows the base register's values arrived.
                String values = (i == 0 ? " 7" : " 1").repeat(40);
                node.execCommand(new TestCmd("<001 BL " + addresses.get(i) + values + " >"));
            }
        });
        // Every pin, including any the dialog or reply added, must point back to this block.
        for (AFOPin pin : node.getPinList()) {
            if (pin.getParentNode() != node) {
                faults.add(kind + ": " + pin.getPinIDString() + " has no parent block");
            }
        }
        // Only pins named OUT... of a block with registers are checked; their value, as text, must
        // end in the 7 sent to the base register.
        for (AFOPin pin : node.getPinListByType(false)) {
            if (pin.getPinIDString() != null && pin.getPinIDString().startsWith("OUT") && !node.getAddressList().isEmpty()
                    && !String.valueOf(pin.getValue()).endsWith("7")) {
                faults.add(kind + ": the reply did not reach " + pin.getPinIDString() + " (" + pin.getValue() + ")");
            }
        }
    }

    /**
     * Records each collected block's description by id, saves the project, reads the file into a
     * fresh Project and compares each reopened block; ids still left in saved afterwards were
     * lost.
     */
    private void checkSavedAndOpened(Project project, File folder, Map<String, GenericNode> kinds) throws Exception {
        Map<String, String> saved = new LinkedHashMap<String, String>();
        Project[] opened = new Project[1];
        step("project", "save and open", () -> {
            for (GenericNode node : kinds.values()) {
                saved.put(node.getId(), describe(node));
            }
            project.saveProject();
            File file = new File(folder, "kinds.prj");
            // The file's version and type are read before its content.
            SceneSerializer.deserializeVersion(file, false);
            SceneSerializer.deserializeType(file, false);
            opened[0] = new Project();
            // The loading flag is up only while the scene is read, and is lowered before
            // finalizeOpen.
            opened[0].projectIsLoading = true;
            opened[0].setProjectFolder(folder.getPath() + File.separator);
            opened[0].setProjectName("kinds.prj");
            opened[0].setTabbedPane(tabs());
            SceneSerializer.deserialize(opened[0], opened[0].getMainScene(), file, false);
            opened[0].projectIsLoading = false;
            opened[0].finalizeOpen();
            for (AFONode node : opened[0].getNodeList()) {
                // remove leaves in saved only ids no reopened block claimed; reopened blocks that
                // were not collected have no entry and are skipped.
                String before = saved.remove(node.getId());
                if (before != null && !before.equals(describe((GenericNode) node))) {
                    faults.add(node.getBlockType() + " reopened as " + describe((GenericNode) node) + " instead of " + before);
                }
            }
        });
        // If the step failed before the project opened, every id would still be in saved, so that
        // failure is not reported a second time.
        if (opened[0] != null && !saved.isEmpty()) {
            faults.add("not reopened: " + saved.keySet());
        }
    }

    /** The block's saved settings, its addresses and its configuration line. */
    private static String describe(GenericNode node) throws Exception {
        // The node writes itself into a fresh Node element, which is turned into text so two
        // descriptions compare as plain strings.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = doc.createElement("Node");
        doc.appendChild(element);
        node.serializeNode(doc, element);
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
        return node.getBlockType() + " " + node.getAddressList() + " [" + node.getConfigString(0) + "] " + text;
    }

    /**
     * Like Runnable, but allowed to throw a checked exception, which onEdt passes on.
     */
    private interface Job {
        void run() throws Exception;
    }

    /** Runs a job on the event thread, accepting every dialog and window it opens. */
    private void step(String kind, String job, Job body) throws Exception {
        // The timer fires on the event thread every 50 ms; a modal dialog opened by the job keeps
        // events flowing, so the timer can answer it while the job waits.
        Timer answer = new Timer(50, e -> answerWindows(kind));
        answer.start();
        try {
            onEdt(body);
        } catch (Exception ex) {
            // The job's failure becomes a fault, showing its cause where there is one so a wrapped
            // failure names the underlying exception.
            faults.add(kind + " " + job + ": " + (ex.getCause() != null ? ex.getCause() : ex));
        } finally {
            answer.stop();
            // A last pass on the event thread deals with windows left open when the job returned.
            SwingUtilities.invokeAndWait(() -> answerWindows(kind));
        }
    }

    /**
     * For each showing window: an option pane has its error or warning text recorded as a fault
     * and its first button clicked; any other dialog or frame gets the first of its public btnOk,
     * btnOK or btnExit fields clicked, and is hidden if still showing.
     */
    private void answerWindows(String kind) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) {
                continue;
            }
            JOptionPane pane = find(w, JOptionPane.class);
            if (pane != null) {
                if (pane.getMessageType() == JOptionPane.ERROR_MESSAGE || pane.getMessageType() == JOptionPane.WARNING_MESSAGE) {
                    faults.add(kind + ": message " + pane.getMessage());
                }
                find(pane, AbstractButton.class).doClick();
            } else if (w instanceof JDialog || w instanceof JFrame) {
                // getField sees only public fields, so a window whose button is not public falls
                // through to being hidden.
                for (String name : new String[]{"btnOk", "btnOK", "btnExit"}) {
                    try {
                        ((AbstractButton) w.getClass().getField(name).get(w)).doClick();
                        break;
                    } catch (ReflectiveOperationException ex) {
                        // the window has no such button
                    }
                }
                if (w.isShowing()) {
                    w.setVisible(false);
                }
            }
        }
    }

    /**
     * Depth-first search in component order; returns the first match, or null when there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T found = find((Container) k, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the job on the event thread and waits; an exception it throws is caught there and
     * rethrown here on the caller's thread, so callers see the job's own exception.
     */
    private static void onEdt(Job body) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                body.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * A tabbed pane with one empty tab, given to each project before its blocks are created or
     * read.
     */
    private static JTabbedPane tabs() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("scene", new JPanel());
        return tabs;
    }
}
