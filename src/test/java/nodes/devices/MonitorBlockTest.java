/*
 * Checks the Monitor block of new projects through its own editing paths: the tree editor of
 * MonitorDialog_5 with its popup menu, the table dialog MonitorDialog_2, save and reopen, and
 * simulation. Each test builds fresh projects with newProject, picks the monitor with monitorOf,
 * and edits it through editInDialog or the dialog directly. It then checks the configuration text,
 * pin counts or pin values the block produces. Save and open is exercised by serializing the block
 * into a DOM element and deserializing it into the monitor of a second fresh project.
 */
package nodes.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.Project;
import nodes.gui.MonitorDialog_2;
import nodes.gui.SimInputFrame;
import nodes.gui.Monitor_4.ItemPopup;
import nodes.gui.Monitor_5.MonitorDialog_5;
import sceneManager.AFONode;
import sceneManager.AFOPin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The display's Monitor block, as the new-project defaults create it, edited through its own
 * properties dialog and tree popup.
 */
class MonitorBlockTest {

    /**
     * Shared by all tests; newProject makes a new subfolder on each call, so no two projects share
     * a config file.
     */
    @TempDir
    static Path projects;

    /** A new project for the board, with its default blocks. */
    private static Project newProject(BoardType board) throws Exception {
        File folder = Files.createTempDirectory(projects, "monitor").toFile();
        Project prj = new Project("monitor", folder.getPath(), board);
        prj.generateDefaultBlocks();
        return prj;
    }

    /** The project's monitor block. */
    private static <T extends GenericNode> T monitorOf(Project prj, Class<T> type) {
        // Only the main system is searched and the first instance of the type wins; with none the
        // test fails with an AssertionError.
        for (AFONode n : prj.getMainSystem().getNodeList()) {
            if (type.isInstance(n)) {
                return type.cast(n);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " among the default blocks");
    }

    /** Opens the block's dialog, runs the edits on it once it shows, and waits until it closes. */
    private static void editInDialog(GenericNode node, Consumer<MonitorDialog_5> edits) throws Exception {
        // The dialog is cast to MonitorDialog_5, so a block with another dialog fails with a
        // ClassCastException.
        BlockPropertiesDialogsTest.editInDialog(node, dlg -> edits.accept((MonitorDialog_5) dlg));
    }

    /** Chooses the popup entry with the given command on a tree node, as a right click would. */
    private static void popup(ItemPopup menu, DefaultMutableTreeNode node, String command) {
        // The menu is rebuilt for the given tree node first, so only the entries it offers for
        // that node can be matched.
        menu.setupMenu(node, false);
        for (Component c : menu.getComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getActionCommand().equals(command)) {
                ((JMenuItem) c).doClick();
                return;
            }
        }
        throw new AssertionError("popup offers no " + command);
    }

    private static DefaultMutableTreeNode root(MonitorDialog_5 dlg) {
        return (DefaultMutableTreeNode) dlg.getTreeModel().getRoot();
    }

    @Test
    void menuTreeEditedInTheDialogIsConfiguredAndSurvivesSaveAndOpen() throws Exception {
        Project prj = newProject(BoardType.mPID4DSP_2017);
        MonitorNode_4 monitor = monitorOf(prj, MonitorNode_4.class);

        editInDialog(monitor, dlg -> {
            // The assertions below expect the labels, limits and step set right after each addNode
            // to belong to the node just added.
            dlg.addNode(root(dlg), "Add Menu");
            dlg.txtLabel.setText("Impianto");
            dlg.txtLabel2.setText("Plant");
            DefaultMutableTreeNode menu = (DefaultMutableTreeNode) root(dlg).getLastChild();
            dlg.addNode(menu, "Add Variable");
            dlg.txtLabel.setText("Setpoint");
            dlg.txtLabel2.setText("Setpoint");
            dlg.txtMinVal.setText("5");
            dlg.txtMaxVal.setText("30");
            dlg.txtStep.setText("0.5");
            dlg.txtDefVal.setText("20");
            dlg.addNode(root(dlg), "Add Menu");
            dlg.txtLabel.setText("Allarmi");
            // Moves the Allarmi menu, added last, above Impianto; the order check below depends on
            // this.
            dlg.btnUp.doClick();
            dlg.comboPwd1.setSelectedIndex(2);
            dlg.pnlChronoArray[0].txtLang1.setText("Giorno");
            dlg.pnlChronoArray[0].txtMax.setText("40");
            dlg.btnOK.doClick();
        });

        String config = monitor.getVarConfiguration();
        // In the expected text a menu entry carries 1 and a variable 0, followed by its labels or
        // by its minimum, maximum, step and default.
        assertTrue(config.contains(" 1 Impianto Plant "), config);
        assertTrue(config.contains(" 0 Setpoint 5 30 0.5 20 "), config);
        assertTrue(config.indexOf(" 1 Allarmi ") < config.indexOf(" 1 Impianto "), "moved up: " + config);
        assertTrue(config.contains(" Giorno>"), config);
        // The password register sits MPID4_MAX_NUM_VAR + 1 above the base address, and password
        // index 2 is written there as the value 2.
        int passwordAddress = monitor.getAddressList().get(0) + MonitorNode_4.MPID4_MAX_NUM_VAR + 1;
        assertTrue(config.contains("<BL set " + passwordAddress + " 2>"), config);
        // The same configuration text must also reach config.txt in the project folder.
        assertTrue(prj.createConfigFile());
        String configFile = new String(Files.readAllBytes(new File(prj.getProjectFolder(), "config.txt").toPath()));
        assertTrue(configFile.contains(config), configFile);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element saved = doc.createElement("Node");
        doc.appendChild(saved);
        monitor.serializeNode(doc, saved);

        MonitorNode_4 reopened = monitorOf(newProject(BoardType.mPID4DSP_2017), MonitorNode_4.class);
        reopened.deserializeNode(saved);
        // the menus and passwords; the chrono labels and levels that follow are not kept in the project
        String menus = config.substring(0, config.indexOf("<BL set " + (passwordAddress + 1) + " "));
        assertTrue(reopened.getVarConfiguration().startsWith(menus), reopened.getVarConfiguration());
        // Reopening must also restore the same number of pins.
        assertEquals(monitor.getPinList().size(), reopened.getPinList().size());
    }

    @Test
    void variablesAddedDeletedOrPastedInTheTreeBringTheirPins() throws Exception {
        MonitorNode_2 monitor = monitorOf(newProject(BoardType.mPID3PT), MonitorNode_2.class);
        // Starting counts, so each edit below is checked as a difference from them.
        int pins = monitor.getPinList().size();
        int inputs = monitor.getNumberOfInputs();

        // Add: a variable with step 0 is shown only, so it gets an input pin.
        editInDialog(monitor, dlg -> {
            ItemPopup menu = new ItemPopup(dlg.treeMenu, dlg);
            DefaultMutableTreeNode config = (DefaultMutableTreeNode) root(dlg).getChildAt(0);
            popup(menu, config, ItemPopup.ADD_VARIABLE);
            dlg.txtLabel.setText("Mandata");
            dlg.btnOK.doClick();
        });
        assertEquals(pins + 1, monitor.getPinList().size());
        assertEquals(inputs + 1, monitor.getNumberOfInputs());

        // Copy and paste: the copy is a new variable with a pin of its own.
        editInDialog(monitor, dlg -> {
            ItemPopup menu = new ItemPopup(dlg.treeMenu, dlg);
            DefaultMutableTreeNode config = (DefaultMutableTreeNode) root(dlg).getChildAt(0);
            popup(menu, (DefaultMutableTreeNode) config.getChildAt(0), "Copy Node");
            popup(menu, config, "Paste Node");
            dlg.btnOK.doClick();
        });
        assertEquals(pins + 2, monitor.getPinList().size());

        // Delete both: their pins go.
        editInDialog(monitor, dlg -> {
            ItemPopup menu = new ItemPopup(dlg.treeMenu, dlg);
            DefaultMutableTreeNode config = (DefaultMutableTreeNode) root(dlg).getChildAt(0);
            // Child 1 is deleted before child 0, so the other variable's index is still right when
            // its turn comes.
            popup(menu, (DefaultMutableTreeNode) config.getChildAt(1), "Delete Node");
            popup(menu, (DefaultMutableTreeNode) config.getChildAt(0), "Delete Node");
            dlg.btnOK.doClick();
        });
        assertEquals(pins, monitor.getPinList().size());
        assertEquals(inputs, monitor.getNumberOfInputs());
    }

    @Test
    void aVariableOutputOfAnOpenedProjectIsSimulatedWithItsOwnWave() throws Exception {
        MonitorNode_2 monitor = monitorOf(newProject(BoardType.mPID3PT), MonitorNode_2.class);
        // a step other than 0 makes the variable settable, so it gets an output pin
        editInDialog(monitor, dlg -> {
            ItemPopup menu = new ItemPopup(dlg.treeMenu, dlg);
            popup(menu, (DefaultMutableTreeNode) root(dlg).getChildAt(0), ItemPopup.ADD_VARIABLE);
            dlg.txtLabel.setText("Onda");
            dlg.txtStep.setText("1.0");
            dlg.btnOK.doClick();
        });
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element saved = doc.createElement("Node");
        doc.appendChild(saved);
        monitor.serializeNode(doc, saved);
        // The first Var element in the saved block gets square-wave simulation settings written
        // straight into the XML before it is reopened.
        Element var = (Element) doc.getElementsByTagName("Var").item(0);
        var.setAttribute("SimType", "" + SimInputFrame.SIM_IN_TYPES.Square.ordinal());
        var.setAttribute("SimAmpl", "10");
        var.setAttribute("Simperiod", "4");

        MonitorNode_2 opened = monitorOf(newProject(BoardType.mPID3PT), MonitorNode_2.class);
        opened.deserializeNode(saved);
        AFOPin wave = null;
        for (AFOPin pin : opened.getPinList()) {
            // The last output pin whose label mentions Onda is the one checked.
            if (pin.getPinType() == AFOPin.E_PinType.PIN_OUTPUT && pin.getLabel().contains("Onda")) {
                wave = pin;
            }
        }
        // At 1000 and 3000 the wave must sit on its two levels; 11.0 and -9.0 differ by 20, twice
        // the amplitude of 10, and the first character of each value is dropped before comparing.
        opened.initSimulation();
        opened.setActTime(1000);
        opened.simulate();
        String high = wave.getValue();
        opened.setActTime(3000);
        opened.simulate();
        assertEquals(List.of("11.0", "-9.0"), List.of(high.substring(1), wave.getValue().substring(1)));
    }

    @Test
    void theTableDialogOfAMonitorMarksItsEditsChecksTheAddressAndReturnsOk() throws Exception {
        MonitorNode_2 monitor = monitorOf(newProject(BoardType.mPID3PT), MonitorNode_2.class);
        MonitorDialog_2[] dialog = new MonitorDialog_2[1];
        // The dialog is built and shown in one event-thread call and edited in a second, so it is
        // showing before any edit.
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new MonitorDialog_2(null, false, "ds18s20", monitor);
            dialog[0].setVisible(true);
        });
        SwingUtilities.invokeAndWait(() -> {
            MonitorDialog_2 dlg = dialog[0];
            // A fresh dialog reports no change until a table cell is written.
            assertFalse(dlg.getDataChanged());
            ((DefaultTableModel) dlg.table.getModel()).setValueAt("Mandata", 0, 0);
            assertTrue(dlg.getDataChanged());
            // The label is hidden first, so only the address check can make it visible again.
            dlg.indexLabel.setVisible(false);
            dlg.txtAddress.setText("x");
            assertTrue(dlg.indexLabel.isVisible(), "an address that is not a number is shown as taken");
            dlg.btnOk.doClick();
            assertEquals(MonitorDialog_2.RET_OK, dlg.getReturnStatus());
            dlg.dispose();
        });
    }
}
