/*
 * Drives the main window end to end through its action methods, named components and menu items.
 * MainWindow.Answers scripts the file choosers, option panes and dialogs that each action opens.
 * Every test starts and ends with no project open, and most build a fresh project in the JUnit
 * temporary directory through the New Project dialog. Results are checked on the project model,
 * the tabbed pane, the scenes and the options file AppOptions writes, with some private fields
 * read by reflection. Opening and printing share the window's progress dialog, which
 * GenericProgressDialogWait polls.
 */
package ValnoVik;

import static ValnoVik.MainWindow.Answers;
import static ValnoVik.MainWindow.field;
import static ValnoVik.MainWindow.named;
import static ValnoVik.MainWindow.newProject;
import static ValnoVik.MainWindow.onEdt;
import static ValnoVik.MainWindow.project;
import static ValnoVik.MainWindow.run;
import static ValnoVik.MainWindow.showing;
import static ValnoVik.MainWindow.tabs;
import static ValnoVik.MainWindow.view;
import static ValnoVik.MainWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nodes.AFOSystemManager;
import nodes.BoardsTypesAndDescription.BoardType;
import nodes.Project;
import nodes.devices.AddressCompactor;
import nodes.devices.GenericNode;
import nodes.gui.AddressCompactorDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import sceneManager.AFOEdge;
import sceneManager.AFONode;
import sceneManager.AFOPin;

/**
 * The main window's jobs from the program's start, driven through the
 * window's own actions, with the dialogs answered as a user would.
 */
@Timeout(120)
class MainWindowJobsTest {

    @TempDir
    Path dir;

    /**
     * The options file the window saves its settings to; savedOptions reads it back to check what
     * was written.
     */
    File options;

    @BeforeEach
    void start() throws Exception {
        // The program starts once per JVM, so a project left open by an earlier test is closed
        // first.
        options = AppOptions.optionsFile();
        view();
        MainWindow.closeProject();
    }

    @AfterEach
    void closeAll() throws Exception {
        MainWindow.closeProject();
    }

    /**
     * Loads the file anew on each call, so every assertion sees the latest save.
     */
    private Properties savedOptions() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(options)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void startOpensTheMainWindowWithMenusToolbarStatusBarAndIcons() throws Exception {
        // The title is "Valnovik " followed by the version, and Save is disabled while no project
        // is open.
        JFrame frame = view().getFrame();
        assertTrue(frame.isShowing());
        assertEquals("Valnovik " + ValnoVikAboutBox.getCurrentVersion(), frame.getTitle());
        assertNotNull(frame.getIconImage());
        JMenuBar menus = frame.getJMenuBar();
        assertEquals(5, menus.getMenuCount());
        JToolBar toolBar = named("toolBar");
        assertTrue(toolBar.isShowing());
        JButton newButton = named("btnToolNew");
        assertNotNull(newButton.getIcon());
        assertTrue(newButton.isEnabled());
        assertFalse(((JButton) named("btnToolSave")).isEnabled(), "nothing to save before a project is open");
        JLabel status = named("statusMessageLabel");
        assertTrue(status.isShowing());
        assertFalse(status.getText().isEmpty());
        assertNotNull(((JLabel) named("statusAnimationLabel")).getIcon());
    }

    @Test
    void newProjectFromTheDialogOpensTheBoardsBlocksAndTimers() throws Exception {
        // The project folder is the chosen location plus the project name and a trailing
        // separator. There is one tab for the project scene and one for each timer, so one timer
        // gives two tabs. The board type is also written to the options as "type".
        Project p = newProject("plant", dir.toFile(), BoardType.mPID6MX);
        assertNotNull(p);
        assertEquals(dir.resolve("plant").toString() + File.separator, p.getProjectFolder());
        assertTrue(dir.resolve("plant").toFile().isDirectory());
        assertEquals(BoardType.mPID6MX, p.getBoardType());
        assertEquals("plant.prj", tabs().getTitleAt(0));
        assertEquals(1, p.getTimerList().size());
        assertEquals(2, tabs().getTabCount());
        assertFalse(p.getMainSystem().getNodeList().isEmpty(), "the board's default blocks");
        assertTrue(((JButton) named("btnToolSave")).isEnabled());
        assertEquals("mPID6MX", savedOptions().getProperty("type"));
    }

    /**
     * Creates a project, saves it and returns the .prj file, named after the project, inside its
     * folder.
     */
    private File savedProject(String name) throws Exception {
        Project p = newProject(name, dir.toFile(), BoardType.mPID6MX);
        run(() -> view().saveProject());
        File file = new File(p.getProjectFolder(), name + ".prj");
        assertTrue(file.isFile());
        return file;
    }


    /** Open (progress dialog, then the project) and the version check that refuses a newer file. */
    @Test
    void openLoadsASavedProjectAndRefusesOneFromANewerVersion() throws Exception {
        File file = savedProject("opened");
        int blocks = project().getNofBlocks();
        MainWindow.closeProject();

        // Loading continues after openProject returns, behind the progress dialog, so untilLoaded
        // waits for the project, a tab and the hidden dialog.
        Answers chooser = new Answers().file(file);
        run(() -> view().openProject());
        chooser.assertDone();
        GenericProgressDialogWait.untilLoaded();
        Project opened = project();
        assertNotNull(opened);
        assertEquals("opened.prj", tabs().getTitleAt(0));
        assertEquals(blocks, opened.getNofBlocks());
        assertEquals(1, opened.getTimerList().size());
        MainWindow.closeProject();

        // Rewrites the root element's version attribute to 99.0.0. Current versions have one digit
        // per part, so this file is always newer, and opening it must be refused.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        doc.getDocumentElement().setAttribute("version", "99.0.0");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        // The chooser picks the file, and the refusal pane then gets its first button.
        Answers refusal = new Answers().file(file).option(0);
        run(() -> view().openProject());
        // await rather than assertDone, because the refusal pane opens only after openProject has
        // returned.
        refusal.await(10000);
        waitFor(() -> !GenericProgressDialogWait.progress().isVisible(), 10000);
        assertNull(project());
        assertEquals(0, tabs().getTabCount());
    }

    /** An old project imported from the File menu, after the same-version question. */
    @Test
    void importOldProjectLoadsItsBlocks() throws Exception {
        File file = savedProject("old");
        int blocks = project().getNofBlocks();
        MainWindow.closeProject();

        // Import asks first for the file and then a question, answered with its first button. The
        // result is checked by name and block count against the saved original.
        Answers answers = new Answers().file(file).option(0);
        run(() -> ((AbstractButton) named("ImportPrijItem")).doClick());
        answers.assertDone();
        Project imported = project();
        assertNotNull(imported);
        assertEquals("old.prj", tabs().getTitleAt(0));
        assertEquals(blocks, imported.getNofBlocks());
    }

    /**
     * Close and Exit ask to save a changed project; Cancel keeps it open, Yes saves it; Save as writes the new
     * file and overwrites one only after Yes; Close disables Print.
     */
    @Test
    void closeAsksToSaveAChangedProjectAndSaveAsWritesTheNewFile() throws Exception {
        Project p = newProject("changed", dir.toFile(), BoardType.mPID6MX);
        // The target lies in a different folder from the project, and Save as renames both the tab
        // and the project to the new file's name.
        File saveAs = dir.resolve("other").resolve("renamed.prj").toFile();
        saveAs.getParentFile().mkdirs();
        Answers answers = new Answers().file(saveAs);
        run(() -> view().saveAs());
        answers.assertDone();
        assertTrue(saveAs.isFile());
        assertEquals("renamed.prj", tabs().getTitleAt(0));
        assertEquals("renamed.prj", p.getProjectName());
        // Fills the target with known content. Answering the "sovrascr" pane with its third button
        // must leave "kept" in place, which shows nothing was written.
        Files.writeString(saveAs.toPath(), "kept");
        Answers keep = new Answers().file(saveAs).option(2, "sovrascr");
        run(() -> view().saveAs());
        keep.assertDone();
        assertEquals("kept", Files.readString(saveAs.toPath()));

        // Marks the project changed so that each close path prompts. The third button cancels
        // close, Exit and the window's close event alike, and the same project stays open each
        // time.
        p.projectDirty = true;
        Answers cancel = new Answers().option(2);
        assertFalse(onEdt(() -> view().closeProject()));
        cancel.assertDone();
        assertSame(p, project());
        Answers stay = new Answers().option(2);
        run(() -> ((AbstractButton) named("menuExit")).doClick());
        stay.assertDone();
        assertSame(p, project());
        Answers stayOpen = new Answers().option(2);
        run(() -> view().getFrame().dispatchEvent(new WindowEvent(view().getFrame(), WindowEvent.WINDOW_CLOSING)));
        stayOpen.assertDone();
        // A cancelled close must leave bCanExit false.
        assertFalse(view().bCanExit, "a cancelled close keeps the program from exiting");

        // The file is deleted first, so that its reappearance proves the Yes answer saved it.
        assertTrue(saveAs.delete());
        Answers yes = new Answers().option(0);
        assertTrue(onEdt(() -> view().closeProject()));
        yes.assertDone();
        assertNull(project());
        assertTrue(saveAs.isFile(), "saved on close");
        assertTrue(view().bCanExit, "once the project is closed the window may close");
        assertFalse(((JMenuItem) named("print")).isEnabled());
    }

    /** The main system and a subsystem never opened. */
    @Test
    void printWritesThePdfOfTheSceneAndRemovesItsImages() throws Exception {
        Project p = newProject("printed", dir.toFile(), BoardType.mPID6MX);
        run(() -> p.addSubSystem(new Point(300, 300), null));
        // Deleted beforehand so that an earlier file cannot pass the check. The finally block
        // removes it again.
        File pdf = new File("Anteprima di stampa.pdf ");
        pdf.delete();
        try {
            run(() -> view().printProject());
            // Printing runs behind the progress dialog, so the check waits for it to hide.
            waitFor(() -> !GenericProgressDialogWait.progress().isVisible(), 30000);
            assertTrue(pdf.isFile());
            byte[] head = Files.readAllBytes(pdf.toPath());
            // ISO-8859-1 maps each byte to one character, so the first four bytes compare exactly
            // with the PDF signature.
            assertEquals("%PDF", new String(head, 0, 4, "ISO-8859-1"));
            // One image per system, the main one and the never-opened subsystem, must be gone from
            // the project folder after printing.
            assertFalse(new File(p.getProjectFolder(), "Principal.jpeg").exists());
            assertFalse(new File(p.getProjectFolder(), "Subsystem1.jpeg").exists());
        } finally {
            pdf.delete();
        }
    }

    /** The selected subsystem exported to a .sub file and imported into another project. */
    @Test
    void exportedSubsystemIsImportedIntoAnotherProject() throws Exception {
        Project p = newProject("exporting", dir.toFile(), BoardType.mPID6MX);
        AFOSystemManager sub = onEdt(() -> {
            p.addSubSystem(new Point(300, 300), null);
            AFOSystemManager s = p.getSubSystemList().get(0);
            // The subsystem's comment becomes the exported file's name, pump.sub, in the chosen
            // directory.
            s.setComment("pump");
            s.addElementToSystem(new String[]{"Costant"}, new Point(50, 50), null, null, false, false);
            s.addElementToSystem(new String[]{"Logic", "AND"}, new Point(200, 50), null, null, false, false);
            return s;
        });
        // Whatever the count is, the imported copy must hold the same number of blocks.
        int blocks = sub.getNodeListSize();
        File target = dir.resolve("library").toFile();
        target.mkdirs();
        Answers save = new Answers().file(target);
        run(() -> {
            // Export works on the scene's selection, so the subsystem is selected in the same
            // event-thread task.
            p.getMainScene().setSelectedObjects(Collections.singleton(sub));
            view().exportSubSystemAction();
        });
        save.assertDone();
        File exported = new File(target, "pump.sub");
        assertTrue(exported.isFile());

        Project other = newProject("importing", dir.toFile(), BoardType.mPID6MX);
        Answers open = new Answers().file(exported);
        run(() -> view().importSubSystemAction());
        open.assertDone();
        assertEquals(1, other.getSubSystemList().size());
        AFOSystemManager imported = other.getSubSystemList().get(0);
        assertEquals(blocks, imported.getNodeListSize());
        // The imported subsystem shows up both in the subsystem list and as a node of the main
        // system.
        assertTrue(other.getMainSystem().getNodeList().contains(imported));
    }

    /** Debug mode and language are saved, and a later save of the window does not undo the language. */
    @Test
    void debugModeAndLanguageAreSavedInTheOptions() throws Exception {
        JCheckBoxMenuItem debug = named("menuDebugMode");
        boolean before = debug.isSelected();
        // Each click flips the setting and writes it at once, so the saved value is the opposite
        // of the starting one.
        run(() -> debug.doClick());
        assertEquals(!before, debug.isSelected());
        assertEquals(String.valueOf(!before), savedOptions().getProperty("debugMode"));

        // The second language, index 1, is saved as "en". An option pane follows, answered with
        // its first button.
        Answers answers = new Answers().window(Language.class, l -> {
            l.comboLanguage.setSelectedIndex(1);
            l.btnOk.doClick();
        }).option(0);
        run(() -> view().changeLanguageAction());
        answers.await(10000);
        assertEquals("en", savedOptions().getProperty("language"));

        // A later save of the window, triggered by the debug toggle, must keep "en" and restore
        // the original debug value.
        run(() -> debug.doClick());
        assertEquals("en", savedOptions().getProperty("language"), "kept by the window's next save");
        assertEquals(String.valueOf(before), savedOptions().getProperty("debugMode"));
    }

    /** The edge colour reaches the main scene and every subsystem scene on OK, and none on Cancel. */
    @Test
    void edgeColourIsAppliedOnOkOnly() throws Exception {
        Project p = newProject("coloured", dir.toFile(), BoardType.mPID6MX);
        AFOSystemManager sub = onEdt(() -> {
            p.addSubSystem(new Point(300, 300), null);
            return p.getSubSystemList().get(0);
        });
        AFOEdge edge = onEdt(() -> {
            // Collects every output pin (getPinListByType(false)) and every input pin (true) of
            // the main-system blocks, and joins the first of each so the scene holds one edge.
            List<AFOPin> outputs = new ArrayList<AFOPin>(), inputs = new ArrayList<AFOPin>();
            for (AFONode block : p.getMainSystem().getNodeList()) {
                outputs.addAll(((GenericNode) block).getPinListByType(false));
                inputs.addAll(((GenericNode) block).getPinListByType(true));
            }
            return p.getMainScene().connect(outputs.get(0), inputs.get(0));
        });
        // edgeColor is private, so it is read by reflection before and after each colour dialog.
        Color before = field(p.getMainScene(), "edgeColor");
        Answers cancel = colour(Color.red, "cancel");
        run(() -> view().actionChangeEdgeColor());
        cancel.assertDone();
        assertEquals(before, field(p.getMainScene(), "edgeColor"));

        Answers ok = colour(Color.red, "OK");
        run(() -> view().actionChangeEdgeColor());
        ok.assertDone();
        assertEquals(Color.red, field(p.getMainScene(), "edgeColor"));
        assertEquals(Color.red, field(sub.getSubSystemScene(), "edgeColor"));
        // The edge already drawn is repainted too: its widget's foreground becomes red.
        assertEquals(Color.red, p.getMainScene().findWidget(edge).getForeground(), "the line is painted red");
    }

    /** The colour dialog gets this colour and is closed with the button of this action command. */
    private static Answers colour(Color colour, String command) {
        // Matches the first showing JDialog, sets the chooser's colour, then clicks the button
        // whose action command is "OK" or "cancel".
        return new Answers().window(JDialog.class, d -> {
            ((JColorChooser) MainWindow.find(d, c -> c instanceof JColorChooser)).setColor(colour);
            ((JButton) MainWindow.find(d, c -> c instanceof JButton && command.equals(((JButton) c).getActionCommand()))).doClick();
        });
    }

    /** Unused blocks hidden and shown again. */
    @Test
    void unusedBlocksAreHiddenAndShownAgain() throws Exception {
        Project p = newProject("unused", dir.toFile(), BoardType.mPID6MX);
        // In a fresh project this block has no edges, so it counts as unused.
        AFONode block = p.getMainSystem().getNodeList().get(0);
        assertTrue(block.getWidget().isVisible());
        JCheckBoxMenuItem show = named("menuShowUnusedBlocks");
        // Hiding is saved at once as showUnusedBlocks=false, and a second click shows the block
        // again.
        run(() -> show.doClick());
        assertFalse(block.getWidget().isVisible(), "a block without edges is hidden");
        assertEquals("false", savedOptions().getProperty("showUnusedBlocks"));
        run(() -> show.doClick());
        assertTrue(block.getWidget().isVisible());
    }

    /** Satellite view, and the block search, which follows the project open now. */
    @Test
    void satelliteViewAndSearchByAddressShowTheBlockOfTheOpenProject() throws Exception {
        newProject("first", dir.toFile(), BoardType.mPID6MX);
        run(() -> view().openSateliteView());
        // The satellite dialog holds a single component in its content pane.
        SatelliteDialog satellite = showing(SatelliteDialog.class);
        assertNotNull(satellite);
        assertEquals(1, satellite.getContentPane().getComponentCount());
        // The search dialog is opened while the first project is still open. It must then search
        // the second project, not the one it was opened with.
        run(() -> view().actionSearchBlock());
        MainWindow.closeProject();

        Project second = newProject("second", dir.toFile(), BoardType.mPID6MX);
        AFONode block = null;
        for (AFONode n : second.getMainSystem().getNodeList()) {
            // Picks a block that has an address and a positive address space, so a search by
            // address can find it.
            if (!n.getAddressList().isEmpty() && n.getAddressSpace() > 0) {
                block = n;
                break;
            }
        }
        assertNotNull(block);
        String address = String.valueOf(block.getAddressList().get(0));
        run(() -> view().actionSearchBlock());
        SearchBlockDialog search = showing(SearchBlockDialog.class);
        assertNotNull(search);
        // Answers a "nothing found" pane if one opens. stop() then drops the step without failing,
        // and the results check decides the outcome.
        Answers nothingFound = new Answers().option(0);
        run(() -> {
            search.txtSearch.setText(address);
            search.optAddress.setSelected(true);
            search.search();
        });
        nothingFound.stop();
        assertTrue(search.results.contains(block), "found in the project open now");
        AFONode found = block;
        run(() -> search.showBlock(found));
        // Showing a result selects exactly that block in the main scene.
        assertEquals(Collections.singleton(block), second.getMainScene().getSelectedObjects());
    }

    /** Delete the selected block. */
    @Test
    void deleteRemovesTheSelectedBlock() throws Exception {
        Project p = newProject("deleting", dir.toFile(), BoardType.mPID6MX);
        // A Comment block is added so that deleting it leaves the board's default blocks
        // untouched.
        GenericNode comment = onEdt(() -> p.getMainSystem().addElementToSystem(new String[]{"Comment"}, new Point(400, 40), null, null, false, false));
        assertTrue(p.getMainSystem().getNodeList().contains(comment));
        run(() -> {
            p.getMainScene().setSelectedObjects(Collections.singleton(comment));
            view().deleteBlock();
        });
        assertFalse(p.getMainSystem().getNodeList().contains(comment));
        assertFalse(p.getMainScene().getNodes().contains(comment));
    }

    /** The configuration shown from its file, and the address list from the address dialog. */
    @Test
    void configurationAndAddressListAreShown() throws Exception {
        Project p = newProject("exported", dir.toFile(), BoardType.mPID6MX);
        run(() -> ((AbstractButton) named("btnExportToINI")).doClick());
        ConfigFileView config = showing(ConfigFileView.class);
        assertNotNull(config);
        // The export writes config.txt into the project folder and shows it with that title. The
        // shown text must equal the file and contain a "<BL " line.
        assertEquals("config.txt", config.getTitle());
        String text = new String(Files.readAllBytes(new File(p.getProjectFolder(), "config.txt").toPath()));
        assertEquals(text, config.txtContent.getText());
        assertTrue(text.contains("<BL "));
        run(() -> config.dispose());

        run(() -> p.addSubSystem(new Point(300, 300)));
        AddressCompactor compactor = onEdt(() -> (AddressCompactor) p.getSubSystemList().get(0).addElementToSystem(
                new String[]{"Address_Compactor"}, new Point(10, 10), null, null, false, true));
        // Adds one row named TempMandata to the compactor's dialog, so that its name appears in
        // the address list.
        Answers rows = new Answers().window(AddressCompactorDialog.class, d -> {
            d.btnInsert.doClick();
            d.table.getModel().setValueAt("TempMandata", 0, 0);
            d.btnOk.doClick();
        });
        run(() -> compactor.showPropertiesDialog());
        rows.assertDone();

        Answers answers = new Answers().window(AddressDialog.class, d -> {
            d.optMovicon.setSelected(true);
            d.btnCreate.doClick();
        });
        run(() -> ((AbstractButton) named("btnAddressFile")).doClick());
        answers.assertDone();
        ConfigFileView movicon = showing(ConfigFileView.class);
        assertNotNull(movicon);
        // "(?s)" lets ".*" run across lines, so only the start of the text is matched, in the
        // shape name_3,HR12,WORD, with an underscore number and an HR number.
        assertTrue(movicon.txtContent.getText().matches("(?s)\\w+_\\d+,HR\\d+,WORD,.*"), movicon.txtContent.getText());
        assertTrue(movicon.txtContent.getText().contains("TempMandata_"), movicon.txtContent.getText());
    }

    /** Add a timer and delete the last one from the main window. */
    @Test
    void addAndDeleteTimerFollowTheTabs() throws Exception {
        // An mPID3PT project starts with one timer.
        Project p = newProject("timers", dir.toFile(), BoardType.mPID3PT);
        assertEquals(1, p.getTimerList().size());
        assertTrue(((JButton) named("btnAddTimer")).isEnabled());
        // Adding a timer puts a tab "Clock 2" at index 2. Deleting removes the last timer, leaving
        // "Clock 1" at index 1.
        run(() -> view().addTimer());
        assertEquals(2, p.getTimerList().size());
        assertEquals(3, tabs().getTabCount());
        assertEquals("Clock 2", tabs().getTitleAt(2));
        run(() -> view().deleteTimer());
        assertEquals(1, p.getTimerList().size());
        assertEquals(2, tabs().getTabCount());
        assertEquals("Clock 1", tabs().getTitleAt(1));
    }

    /** Simulation started and stopped from the main window. */
    @Test
    void simulateStartsAndStopsTheSimulation() throws Exception {
        Project p = newProject("simulated", dir.toFile(), BoardType.mPID6MX);
        JLabel status = named("lblSImulationStatus");
        // Starting the simulation disables Connect, and the status label soon shows the running
        // time.
        run(() -> view().actionSimulate());
        assertTrue(p.getSimulationStatus());
        assertFalse(((JButton) named("btnConnect")).isEnabled(), "no connection while simulating");
        waitFor(() -> status.getText().startsWith("Simulation Started -- Time:"), 10000);
        // The thread is read before stopping, because stopping sets the field to null. join then
        // proves the thread ends within 10 s.
        Thread simulator = field(view(), "simulator");
        run(() -> view().actionSimulate());
        assertFalse(p.getSimulationStatus());
        assertNull(field(view(), "simulator"));
        assertTrue(((JButton) named("btnConnect")).isEnabled());
        simulator.join(10000);
        assertFalse(simulator.isAlive(), "the simulation thread ends");
    }

    /** The about box shows the program's version. */
    @Test
    void aboutBoxShowsTheVersion() throws Exception {
        // An AtomicReference carries the label found on the event thread back to the test thread.
        AtomicReference<Component> versionLabel = new AtomicReference<>();
        Answers answers = new Answers().window(ValnoVikAboutBox.class, box -> {
            versionLabel.set(MainWindow.find(box, c -> c instanceof JLabel
                    && ((JLabel) c).getText().endsWith(" " + ValnoVikAboutBox.getCurrentVersion())));
            box.dispose();
        });
        run(() -> view().showAboutBox());
        answers.assertDone();
        assertNotNull(versionLabel.get());
        // One digit per part, as in 1.2.3.
        assertTrue(ValnoVikAboutBox.getCurrentVersion().matches("\\d\\.\\d\\.\\d"), "the form the project-file checks read");
    }

    /** The window's progress dialog, shared by loading and printing. */
    static final class GenericProgressDialogWait {
        static JDialog progress() {
            try {
                // The shared progress dialog is the private field "pf". The checked exception is
                // wrapped so the helper can run inside waitFor lambdas.
                return field(view(), "pf");
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }

        /**
         * Loaded means a project is set, at least one tab exists and the progress dialog is
         * hidden. An exception while polling counts as not loaded yet.
         */
        static void untilLoaded() throws Exception {
            waitFor(() -> {
                try {
                    return project() != null && tabs().getTabCount() > 0 && !progress().isVisible();
                } catch (Exception ex) {
                    return false;
                }
            }, 30000);
        }
    }
}
