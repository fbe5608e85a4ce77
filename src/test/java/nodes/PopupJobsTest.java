package nodes;

import static ValnoVik.MainWindow.onEdt;
import static ValnoVik.MainWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.devices.GenericNode;
import nodes.devices.ScopeNode;
import nodes.gui.ProjectDialog;
import nodes.gui.SimInputFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.api.visual.widget.Widget;

import sceneManager.AFOEdge;
import sceneManager.AFONode;
import sceneManager.AFOPin;

/**
 * The scene popup, the block popup and the scene's keys and comment editor, driven through
 * their own menu items and key action on the event thread, as the main
 * window sets them on the main scene.
 */
@Timeout(120)
class PopupJobsTest {

    /**
     * Passed both to the project and to the scene popup.
     */
    private static final BoardType BOARD = BoardType.mPID6MX;

    @TempDir
    Path dir;

    private Project project;
    /** The popups' texts, in the language of the options. */
    private ResourceBundle text;
    /**
     * Windows open before the test; every other window is disposed after it.
     */
    private final List<Window> before = new ArrayList<>();

    @BeforeEach
    void newProject() throws Exception {
        before.addAll(java.util.Arrays.asList(Window.getWindows()));
        ValnoVik.AppOptions options = new ValnoVik.AppOptions();
        options.LoadOptions();
        // Keys such as agg, undo and impss are looked up in this bundle to find items by the text
        // they show.
        text = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));
        // The project and its scenes are built on the event thread.
        project = onEdt(() -> {
            Project p = new Project("popup.prj", dir.toString() + File.separator, BOARD);
            JTabbedPane tabs = new JTabbedPane();
            tabs.add("scene", new JPanel());
            p.setTabbedPane(tabs);
            p.generateDefaultBlocks();
            // as the main window does for the main scene
            p.getMainScene().setWidgetPopupMenuActiom(new WidgetPopupMenu(p.getMainScene(), p.getMainSystem()));
            p.getMainScene().setScenePopupMenuAction(new AFOScenePopup(p, p.getMainScene(), p.getMainSystem(), BOARD));
            return p;
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                // Only windows the test opened are disposed, so windows from earlier setup stay
                // open.
                if (!before.contains(w)) {
                    w.dispose();
                }
            }
            return null;
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Answers the next showing window that matches, later on the event thread; join() waits for it. */
    private static Thread answer(Predicate<Window> which, Consumer<Window> act) {
        // Polls every 50 ms for up to 30 seconds and acts on the first match only; if nothing
        // matches the thread just ends, and callers learn of it through answered() or a wait that
        // times out.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && which.test(w)) {
                        try {
                            // invokeAndWait runs act on the event thread and blocks until it
                            // finishes; an exception from act ends this thread with an
                            // AssertionError that the test thread does not receive.
                            SwingUtilities.invokeAndWait(() -> act.accept(w));
                        } catch (Exception ex) {
                            throw new AssertionError(ex);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // A daemon, so a thread still polling cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Depth-first, the root included; a JMenu's items are reached through getMenuComponents
     * because they sit in its popup rather than among its own children. Returns null when nothing
     * matches.
     */
    private static Component find(Component root, Predicate<Component> which) {
        if (which.test(root)) {
            return root;
        }
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component c : children) {
            Component found = find(c, which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A file chooser: select the file and approve. */
    private static Thread chooseFile(File file) {
        // Matches any showing window that contains a JFileChooser; approving the selection closes
        // the chooser with the file chosen.
        return answer(w -> find(w, c -> c instanceof JFileChooser) != null, w -> {
            JFileChooser chooser = (JFileChooser) find(w, c -> c instanceof JFileChooser);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The leaf items of a menu, depth first. */
    private static List<JMenuItem> leaves(Container menu) {
        List<JMenuItem> items = new ArrayList<>();
        Component[] children = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
        for (Component c : children) {
            // JMenu is tested first because it is also a JMenuItem; otherwise submenus would be
            // returned as leaves. Separators and other components are skipped.
            if (c instanceof JMenu) {
                items.addAll(leaves((JMenu) c));
            } else if (c instanceof JMenuItem) {
                items.add((JMenuItem) c);
            }
        }
        return items;
    }

    /**
     * Returns the first leaf with the given command, or null; a button with no command set reports
     * its text, so localized texts find items too.
     */
    private static JMenuItem item(JPopupMenu menu, String command) {
        for (JMenuItem item : leaves(menu)) {
            if (command.equals(item.getActionCommand())) {
                return item;
            }
        }
        return null;
    }

    private JMenu addMenu(JPopupMenu menu) {
        // The Add submenu, matched by the text of key agg; null when the popup has none.
        return (JMenu) find(menu, c -> c instanceof JMenu && text.getString("agg").equals(((JMenu) c).getText()));
    }

    private static JPopupMenu scenePopup(AFOSystemManager system) {
        MyGraphPinScene scene = system.getSubSystemScene();
        // Builds the popup as a right-click at 100, 400 on the system's scene would.
        return scene.getScenePopupMenu().getPopupMenu(scene, new Point(100, 400));
    }

    private static JPopupMenu blockPopup(AFOSystemManager system, AFONode node) {
        MyGraphPinScene scene = system.getSubSystemScene();
        // Uses a new WidgetPopupMenu for the node's widget, whether or not the scene has one set.
        return new WidgetPopupMenu(scene, system).getPopupMenu(scene.findWidget(node), new Point(5, 5));
    }

    private static boolean showing(Predicate<Window> which) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && which.test(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First pin of the given type; the test fails with an AssertionError if the node has none.
     */
    private static AFOPin pin(AFONode node, AFOPin.E_PinType type) {
        for (AFOPin pin : node.getPinList()) {
            if (pin.getPinType() == type) {
                return pin;
            }
        }
        throw new AssertionError("no " + type + " pin");
    }

    /** Whether the window an answer() waited for came and was answered. */
    private static boolean answered(Thread answer) throws InterruptedException {
        // Waits at most five seconds; a thread still alive means the window never came.
        answer.join(5000);
        return !answer.isAlive();
    }

    private AFOSystemManager lastSubSystem() {
        // The subsystem added last, at the end of the project's list.
        return project.getSubSystemList().get(project.getSubSystemList().size() - 1);
    }

    /**
     * Block type an Add item's command should create: the part before the first comma, with IF
     * mapped to MultiIF and Derivate and Integral to PID; a command without a comma, such as
     * Delay, gives itself.
     */
    private static String expectedType(String command) {
        String type = command.split(",")[0];
        switch (type) {
            case "IF":
                return "MultiIF";
            case "Derivate":
            case "Integral":
                return "PID";
            default:
                return type;
        }
    }

    /** Each item of the Add menus, top level and subsystem, adds its block, subsystem or timer. */
    @Test
    void theAddMenusAddEveryBlockTheyOffer() throws Exception {
        onEdt(() -> {
            AFOSystemManager main = project.getMainSystem();
            // Each leaf adds exactly one thing, either a block in the main system or a timer in
            // the project, so the sum of both counts rises by one.
            for (JMenuItem item : leaves(addMenu(scenePopup(main)))) {
                int blocks = main.getNodeListSize();
                int timers = project.getTimerList().size();
                item.doClick();
                assertEquals(blocks + timers + 1, main.getNodeListSize() + project.getTimerList().size(), item.getText());
                // Only when the block count rose is the new block, at the old count's index,
                // checked against the command's type.
                if (blocks < main.getNodeListSize()) {
                    assertEquals(expectedType(item.getActionCommand()), main.getNodeAtIndex(blocks).getBlockType().toString());
                }
            }
            // one Address, CheckComm and subsystem at the top level
            JPopupMenu again = scenePopup(main);
            // After the loop has added each once, these items are off, and so is the item under
            // impss, while project properties stays on.
            assertFalse(item(again, "Address").isEnabled());
            assertFalse(item(again, "CheckComm").isEnabled());
            assertFalse(item(again, "Subsystem").isEnabled());
            assertFalse(item(again, text.getString("impss")).isEnabled());
            assertTrue(item(again, text.getString("propproj")).isEnabled());

            // The subsystem added by the top-level loop's Subsystem item.
            AFOSystemManager sub = lastSubSystem();
            for (JMenuItem item : leaves(addMenu(scenePopup(sub)))) {
                int blocks = sub.getNodeListSize();
                item.doClick();
                // Inside a subsystem every item adds one block and no timer.
                assertEquals(blocks + 1, sub.getNodeListSize(), item.getText());
                assertEquals(expectedType(item.getActionCommand()), sub.getNodeAtIndex(blocks).getBlockType().toString());
                // For IF items the new widget's subtype equals the item's text.
                if (item.getActionCommand().startsWith("IF,")) {
                    assertEquals(item.getText(), ((AFONodeWidget) sub.getNodeAtIndex(blocks).getWidget()).getSubType());
                }
            }
            return null;
        });
    }

    /** Paste, undo and redo from the subsystem's Edit menu; undo, redo, undo again takes the block away. */
    @Test
    void pasteUndoAndRedoFromTheScenePopup() throws Exception {
        onEdt(() -> {
            // The new subsystem holds only the Delay added next, so the counts start at 1.
            item(scenePopup(project.getMainSystem()), "Subsystem").doClick();
            AFOSystemManager sub = lastSubSystem();
            GenericNode delay = sub.addElementToSystem(new String[]{"Delay"}, new Point(10, 10), null, null, false, true);
            // Copies the Delay so the scene popup's paste item adds a second one.
            item(blockPopup(sub, delay), "Copy Object").doClick();
            JPopupMenu menu = scenePopup(sub);
            // Undo is off before any edit and on once the paste is made.
            assertFalse(item(menu, text.getString("undo")).isEnabled());
            item(menu, text.getString("incollaoggetto")).doClick();
            assertEquals(2, sub.getNodeListSize());

            // The popup is built again after each step to read the item states that step left.
            menu = scenePopup(sub);
            assertTrue(item(menu, text.getString("undo")).isEnabled());
            item(menu, text.getString("undo")).doClick();
            assertEquals(1, sub.getNodeListSize());
            menu = scenePopup(sub);
            assertTrue(item(menu, text.getString("redo")).isEnabled());
            item(menu, text.getString("redo")).doClick();
            assertEquals(2, sub.getNodeListSize());
            // An undo after the redo removes the pasted copy again, both from the system's node
            // list and from the scene.
            item(scenePopup(sub), text.getString("undo")).doClick();
            assertEquals(1, sub.getNodeListSize());
            assertEquals(1, sub.getSubSystemScene().getNodes().size());
            return null;
        });
    }

    /** Project properties, print and import a subsystem from the scene popups; export from the block popup. */
    @Test
    void propertiesPrintExportAndImportFromThePopups() throws Exception {
        File file = new File(dir.toFile(), "Heating.sub");
        AFOSystemManager sub = onEdt(() -> {
            // Started before the click because the properties dialog blocks it; sets board address
            // 7 and closes the dialog.
            Thread properties = answer(w -> find(w, c -> c instanceof ProjectDialog) != null, w -> {
                ProjectDialog dialog = (ProjectDialog) find(w, c -> c instanceof ProjectDialog);
                dialog.spnNewBoardAddress.setValue(7);
                dialog.btnClose.doClick();
            });
            item(scenePopup(project.getMainSystem()), text.getString("propproj")).doClick();
            // The address now reads 7, and the first port's serNumbits reads 8.
            assertTrue(answered(properties));
            assertEquals("7", project.getBoardAddress());
            assertEquals("8", project.getPortList()[0].serNumbits);

            item(scenePopup(project.getMainSystem()), "Subsystem").doClick();
            AFOSystemManager s = lastSubSystem();
            // After printing, AFOScenePopup.st holds this comment.
            s.setComment("Heating");
            s.addElementToSystem(new String[]{"IN"}, new Point(0, 0), null, null, false, true);
            s.addElementToSystem(new String[]{"Delay"}, new Point(100, 0), null, null, false, true);

            // the print dialog, or the message that there is no printer
            Thread print = answer(w -> w instanceof java.awt.Dialog, w -> w.dispose());
            // Whichever dialog shows, the print dialog or the no-printer message, is disposed.
            item(scenePopup(s), text.getString("stampa")).doClick();
            assertTrue(answered(print));
            assertEquals("Heating", AFOScenePopup.st);
            return s;
        });
        // Started outside onEdt and joined only after onEdt returns, so the test thread never
        // blocks the event thread while the chooser is up.
        Thread save = chooseFile(file);
        onEdt(() -> {
            // export takes the selected subsystem, as a click on it selects it
            project.getMainScene().setSelectedObjects(java.util.Collections.singleton(sub));
            item(blockPopup(project.getMainSystem(), sub), "Export Node").doClick();
            return null;
        });
        // join has no limit here; the class's two-minute timeout bounds it.
        save.join();
        assertTrue(file.length() > 0);

        Thread open = chooseFile(file);
        onEdt(() -> {
            // Import from the subsystem's own scene popup; completion is polled for with waitFor
            // once the chooser is answered.
            item(scenePopup(sub), text.getString("impss")).doClick();
            return null;
        });
        open.join();
        waitFor(() -> project.getSubSystemList().size() == 2 && lastSubSystem().getNodeListSize() == 2, 20000);
        // sub held IN and Delay, so its third node comes from the import, which also added a
        // second subsystem holding the file's two blocks.
        assertEquals(3, sub.getNodeListSize());
    }

    /** Where the centre of widget, moved by dx, dy, is on the scene's view. */
    private static Point at(Widget widget, int dx, int dy) {
        // Takes the widget's local centre plus the offset to scene coordinates, then to view
        // pixels, because mouse events are given in view coordinates.
        java.awt.Rectangle bounds = widget.getBounds();
        return widget.getScene().convertSceneToView(widget.convertLocalToScene(
                new Point(bounds.x + bounds.width / 2 + dx, bounds.y + bounds.height / 2 + dy)));
    }

    private static void mouse(Widget widget, int id, Point point, int clicks) {
        JComponent view = widget.getScene().getView();
        // Only press and drag carry the left-button-down mask, matching a held button; release and
        // click carry none.
        int mask = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), mask, point.x, point.y, clicks, false, MouseEvent.BUTTON1));
        // Validates after each event so that widget bounds reflect it before the next event is
        // computed.
        widget.getScene().validate();
    }

    /**
     * Press, release and click at the same centre point; clicks set to 2 makes a double click.
     */
    private static void click(Widget widget, int clicks) {
        Point point = at(widget, 0, 0);
        mouse(widget, MouseEvent.MOUSE_PRESSED, point, clicks);
        mouse(widget, MouseEvent.MOUSE_RELEASED, point, clicks);
        mouse(widget, MouseEvent.MOUSE_CLICKED, point, clicks);
    }

    /** Presses on from, drags to the centre of to moved by dx, dy, and releases there. */
    private static void drag(Widget from, Widget to, int dx, int dy) {
        Point start = at(from, 0, 0);
        Point end = at(to, dx, dy);
        mouse(from, MouseEvent.MOUSE_PRESSED, start, 1);
        // One drag event halfway and one at the end give the scene's move and connect actions a
        // path to follow.
        mouse(from, MouseEvent.MOUSE_DRAGGED, new Point((start.x + end.x) / 2, (start.y + end.y) / 2), 1);
        mouse(from, MouseEvent.MOUSE_DRAGGED, end, 1);
        mouse(from, MouseEvent.MOUSE_RELEASED, end, 1);
    }

    private static void key(Widget focused, char key) {
        // A KEY_TYPED event must have VK_UNDEFINED as key code, so only the character is carried.
        KeyEvent event = new KeyEvent(focused.getScene().getView(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key);
        focused.getScene().getView().dispatchEvent(event);
    }

    /** In a subsystem's window: drag an edge, move a block, edit its comment, delete, undo and redo by keys. */
    @Test
    void mouseAndKeysOnASubsystemScene() throws Exception {
        onEdt(() -> {
            item(scenePopup(project.getMainSystem()), "Subsystem").doClick();
            AFOSystemManager sub = lastSubSystem();
            MyGraphPinScene scene = sub.getSubSystemScene();
            // A constant and a NOT far enough apart to connect, and an IN port whose comment is
            // edited.
            GenericNode constant = sub.addElementToSystem(new String[]{"Costant"}, new Point(20, 20), null, null, false, true);
            GenericNode not = sub.addElementToSystem(new String[]{"Logic", "NOT"}, new Point(300, 20), null, null, false, true);
            GenericNode port = sub.addElementToSystem(new String[]{"IN"}, new Point(20, 300), null, null, false, true);
            // The subsystem's window is opened and the scene validated first, so widget bounds are
            // known before any event.
            sub.showPropertiesDialog();
            scene.validate();

            AFOPin out = pin(constant, AFOPin.E_PinType.PIN_OUTPUT);
            AFOPin in = pin(not, AFOPin.E_PinType.PIN_INPUT);
            // Dragging from the constant's output pin onto NOT's input pin makes one edge from
            // that output to that input.
            drag(scene.findWidget(out), scene.findWidget(in), 0, 0);
            assertEquals(1, scene.getEdges().size());
            AFOEdge edge = scene.getEdges().iterator().next();
            assertEquals(out, scene.getEdgeSource(edge));
            assertEquals(in, scene.getEdgeTarget(edge));

            Point was = not.getWidget().getPreferredLocation();
            AFONodeWidget box = (AFONodeWidget) not.getWidget();
            // Dragging the body onto itself shifted by 40, 60 moves it by exactly that offset from
            // was.
            drag(box.getOverallWidget(), box.getOverallWidget(), 40, 60);
            assertEquals(new Point(was.x + 40, was.y + 60), not.getWidget().getPreferredLocation());

            // the comment of an IN block, edited in place, names the subsystem's pin too
            click(((AFONodeWidget) port.getWidget()).getModuleComment(), 2);
            // The double click opened an in-place text field in the view, and Enter commits it.
            JTextField editor = (JTextField) find(scene.getView(), c -> c instanceof JTextField);
            editor.setText("Flow");
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            assertEquals("Flow", port.getComment());
            // The subsystem's first pin label follows the IN block's comment.
            assertEquals("Flow", sub.getPinList().get(0).getPinNameWidget().getLabel());

            // DEL on the selected block, then Ctrl-Z and Ctrl-Y with another block selected
            click(box.getOverallWidget(), 1);
            key(box, '\u007f');
            assertFalse(sub.getNodeList().contains(not));
            assertTrue(scene.getEdges().isEmpty());
            // Undo and redo are typed with the constant selected, since NOT is gone.
            Widget other = ((AFONodeWidget) constant.getWidget()).getOverallWidget();
            click(other, 1);
            key(other, '\u001A');
            assertEquals(3, sub.getNodeListSize());
            AFONode back = sub.getNodeAtIndex(2);
            assertEquals(CommonDefinitions.subBlockTypes.NOT, ((GenericNode) back).getSubType());
            key(other, '\u0019');
            assertEquals(2, sub.getNodeListSize());
            assertFalse(scene.getNodes().contains(back));
            return null;
        });
    }

    /** The block popup: hide, delete, chart, properties and simulation windows. */
    @Test
    void theBlockPopupItems() throws Exception {
        onEdt(() -> {
            AFOSystemManager main = project.getMainSystem();
            // The first default block: its popup has Hide Object but no Delete Object.
            AFONode device = main.getNodeAtIndex(0);
            JPopupMenu menu = blockPopup(main, device);
            assertNull(item(menu, "Delete Object"));
            item(menu, "Hide Object").doClick();
            assertFalse(device.getWidget().isVisible());

            item(scenePopup(main), "Subsystem").doClick();
            AFOSystemManager sub = lastSubSystem();
            // Edit Node on a subsystem shows its form.
            item(blockPopup(main, sub), "Edit Node").doClick();
            assertTrue(sub.getForm().isShowing());

            ScopeNode scope = (ScopeNode) sub.addElementToSystem(new String[]{"Scope"}, new Point(0, 0), null, null, false, true);
            menu = blockPopup(sub, scope);
            // A Scope has no simulation item; Show Chart opens a window holding a JFreeChart
            // ChartPanel.
            assertNull(item(menu, "Edit simulation node"));
            item(menu, "Show Chart").doClick();
            assertTrue(showing(w -> find(w, c -> c instanceof org.jfree.chart.ChartPanel) != null));

            GenericNode delay = sub.addElementToSystem(new String[]{"Delay"}, new Point(0, 200), null, null, false, true);
            item(blockPopup(sub, delay), "Edit simulation node").doClick();
            assertTrue(showing(w -> w instanceof SimInputFrame));
            // Edit Node on a Delay opens a dialog that waits for an answer, so the thread that
            // disposes it is started first.
            Thread close = answer(w -> w instanceof javax.swing.JDialog && !before.contains(w), w -> w.dispose());
            item(blockPopup(sub, delay), "Edit Node").doClick();
            assertTrue(answered(close));

            // Delete removes the Delay from both the system's list and the scene.
            item(blockPopup(sub, delay), "Delete Object").doClick();
            assertFalse(sub.getNodeList().contains(delay));
            assertFalse(sub.getSubSystemScene().getNodes().contains(delay));
            return null;
        });
    }

    /**
     * Connected to the board stand-in (stubs/BoardStandIn.java on 127.0.0.1): the popups lock what
     * changes the program, and the block popup reads a block from the board.
     */
    @Test
    void onlineThePopupsLockTheProgramAndReadBlocksFromTheBoard() throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process board = new ProcessBuilder(java, "stubs/BoardStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            waitFor(() -> {
                try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                    return true;
                } catch (java.io.IOException notYet) {
                    return false;
                }
            }, 20000);
            GenericNode delay = onEdt(() -> {
                item(scenePopup(project.getMainSystem()), "Subsystem").doClick();
                project.getPortInUse().typeOfPort = ComPort.PORT_ETHERNET;
                project.getPortInUse().ipAddress = "127.0.0.1";
                project.getPortInUse().ipPort = String.valueOf(port);
                GenericNode d = lastSubSystem().addElementToSystem(new String[]{"Delay"}, new Point(0, 0), null, null, false, true);
                // a fresh stand-in holds program hash 0, that of a project not changed since it was made
                project.projectDirty = false;
                assertTrue(project.connect(null));
                return d;
            });
            waitFor(() -> project.getKernel().isConnected(), 20000);
            // the board's registers of the block: its output and its delay
            int base = delay.getAddressList().get(0);
            project.getKernel().sendCommand("<BL set " + base + " 3.5 >");
            project.getKernel().sendCommand("<BL set " + (base + 2) + " 9 >");
            onEdt(() -> {
                JPopupMenu menu = scenePopup(project.getMainSystem());
                // While connected, the items under propproj, IModbus and aggtimer are off, and in
                // the subsystem so are Add and the item under impss.
                assertFalse(item(menu, text.getString("propproj")).isEnabled());
                assertFalse(item(menu, "IModbus").isEnabled());
                assertFalse(item(menu, text.getString("aggtimer")).isEnabled());
                menu = scenePopup(lastSubSystem());
                assertFalse(addMenu(menu).isEnabled());
                assertFalse(item(menu, text.getString("impss")).isEnabled());
                menu = blockPopup(lastSubSystem(), delay);
                assertNull(item(menu, "Delete Object"));
                assertNull(item(menu, "Edit simulation node"));
                // Update Node Data reads the block's output from the board, which the output pin
                // then shows as =3.5.
                item(menu, "Update Node Data").doClick();
                return null;
            });
            AFOPin out = pin(delay, AFOPin.E_PinType.PIN_OUTPUT);
            waitFor(() -> "=3.5".equals(out.getValue()), 20000);
            onEdt(() -> {
                // Update Node Params reads the delay register, which the widget then shows as 9
                // sec.
                item(blockPopup(lastSubSystem(), delay), "Update Node Params").doClick();
                return null;
            });
            waitFor(() -> "9 sec".equals(((AFONodeWidget) delay.getWidget()).getSubType()), 20000);
            onEdt(() -> {
                project.disconnect();
                return null;
            });
            waitFor(() -> !project.getKernel().isConnected(), 20000);
            onEdt(() -> {
                JPopupMenu menu = scenePopup(project.getMainSystem());
                // Once disconnected, the same items are on again.
                assertTrue(item(menu, text.getString("propproj")).isEnabled());
                assertTrue(item(menu, "IModbus").isEnabled());
                assertTrue(item(menu, text.getString("aggtimer")).isEnabled());
                return null;
            });
        } finally {
            board.destroy();
        }
    }
}
