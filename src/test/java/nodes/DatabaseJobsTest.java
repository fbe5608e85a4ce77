/*
 * Exercises the project database, kept in Derby files under a temporary directory. Each test
 * starts from a new project on an mPID3PTH board with its default blocks and the database enabled,
 * and takes its NTC block. It stores values for that block's first address under label OUT1 with
 * type 3, then reads them back through AfoDBDao. storeValues aligns the writes to wall-clock
 * seconds so the per-second and per-day groupings have known results, and values() checks the read
 * order as it collects. The database is disconnected after each test; the reconnect and
 * regeneration tests reopen it through a new Project or a new AfoDBDao.
 */
package nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import nodes.AfoDBDao.TimeDiscretization;
import nodes.BoardsTypesAndDescription.BoardType;
import nodes.devices.GenericNode;
import nodes.gui.ManageDBFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sceneManager.AFONode;

/**
 * The project database: enabled on a project, its blocks registered, the values a block
 * stores read back by pin and interval, cleaned, and kept across disconnect and reconnect.
 */
class DatabaseJobsTest {

    /**
     * Project directory; the first test checks that enabling the database made a folder db/test
     * under it.
     */
    @TempDir
    Path dir;

    Project project;
    /**
     * The last NTC block in the main system; it stays null if the board has none.
     */
    GenericNode block;

    /** A new project with its board's blocks and the database enabled, as the useDB option does. */
    @BeforeEach
    void openProject() {
        project = newProject();
        // Only the last NTC node found is kept; if the default blocks hold none, block stays null
        // and later calls on it throw NullPointerException.
        for (AFONode node : project.getMainSystem().getNodeList()) {
            if (node.getBlockType() == CommonDefinitions.blockTypes.NTC) {
                block = (GenericNode) node;
            }
        }
    }

    @AfterEach
    void closeDB() {
        project.disconnectDB();
    }

    private Project newProject() {
        Project p = new Project("test.prj", dir.toString(), BoardType.mPID3PTH);
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("scene", new JPanel());
        p.setTabbedPane(tabs);
        p.generateDefaultBlocks();
        p.setDbEnabled(true);
        return p;
    }

    /**
     * Reads the block's OUT1 rows of type 3 grouped by interval and fails unless their timestamps
     * rise strictly; the first row is compared with 0.
     */
    private List<Float> values(AfoDBDao db, TimeDiscretization interval) {
        List<Float> values = new ArrayList<Float>();
        long last = 0;
        for (SingleValDataEntry entry : db.getTableDataByAddressLabelAndTime(block.getAddressList().get(0), "OUT1", 3, interval)) {
            assertTrue(entry.getTimestamp().getTime() > last, "not in time order");
            last = entry.getTimestamp().getTime();
            values.add(entry.getValue());
        }
        return values;
    }

    /** 1 and 3 early in one second, 5 in the next one. */
    private void storeValues() throws InterruptedException {
        // Sleeps to the start of the next whole second, so 1 and 3 land in the same second with
        // most of it left and 5 lands in the following one.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        block.updateDB(1f, 3, "OUT1");
        block.updateDB(3f, 3, "OUT1");
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        block.updateDB(5f, 3, "OUT1");
    }

    @Test
    void valuesComeBackInTimeOrderGroupedByTheChosenInterval() throws Exception {
        assertTrue(new File(dir.toFile(), "db" + File.separator + "test").isDirectory());
        storeValues();
        AfoDBDao db = project.getProjectDB();
        // Per second, 1 and 3 come back as their mean 2, then 5; per day all three average to (1 +
        // 3 + 5) / 3 = 3.
        assertEquals(List.of(2f, 5f), values(db, TimeDiscretization.SECOND));
        assertEquals(List.of(3f), values(db, TimeDiscretization.DAY));
        // another pin and the input table hold nothing
        assertTrue(db.getTableDataByAddressLabelAndTime(block.getAddressList().get(0), "OUT2", 3, TimeDiscretization.SECOND).isEmpty());
        // Type 2 instead of 3 finds nothing, because every value was stored with type 3.
        assertTrue(db.getTableDataByAddressLabelAndTime(block.getAddressList().get(0), "OUT1", 2, TimeDiscretization.SECOND).isEmpty());
    }

    @Test
    void cleaningEmptiesTheValuesAndKeepsTheDevices() throws Exception {
        storeValues();
        AfoDBDao db = project.getProjectDB();
        // cleanDBData reports success with true; afterwards the values are gone, while the DEVICES
        // table, read straight over JDBC at the database location, still lists the block's
        // address.
        assertTrue(db.cleanDBData());
        assertTrue(values(db, TimeDiscretization.SECOND).isEmpty());
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db.getDatabaseLocation());
                ResultSet rs = c.createStatement().executeQuery("SELECT ADDRESS FROM DEVICES")) {
            List<Integer> devices = new ArrayList<Integer>();
            while (rs.next()) {
                devices.add(rs.getInt(1));
            }
            assertTrue(devices.contains(block.getAddressList().get(0)), devices.toString());
        }
    }

    @Test
    void theDatabaseSurvivesDisconnectAndReconnect() throws Exception {
        storeValues();
        // Disconnecting leaves the files in place; a new Project with the same name and directory
        // reopens them and reads the same two per-second values.
        project.disconnectDB();
        assertTrue(!project.getProjectDB().isConnected());
        // the same project opened again
        project = newProject();
        assertEquals(List.of(2f, 5f), values(project.getProjectDB(), TimeDiscretization.SECOND));
    }

    /** The database window's Regen DB, confirmed; the blocks log into the new database. */
    @Test
    void theBlocksKeepLoggingIntoARegeneratedDatabase() throws Exception {
        // Stored before regeneration, so the empty result later shows the regenerated database did
        // not keep it.
        block.updateDB(1f, 3, "OUT1");
        ManageDBFrame frame = new ManageDBFrame(project);
        // Regen DB is found by its text among the frame's direct children only; if it is missing,
        // regen stays null and doClick throws.
        JButton regen = null;
        for (Component c : frame.getContentPane().getComponents()) {
            if (c instanceof JButton && "Regen DB".equals(((JButton) c).getText())) {
                regen = (JButton) c;
            }
        }
        // the confirmation is modal: OK is pressed from another thread
        Thread ok = new Thread(() -> {
            // Polls every 50 ms for up to ten seconds for a showing dialog owned by the frame,
            // then sets OK on its option pane on the event thread, which ends the confirmation
            // that doClick is waiting on.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && w.getOwner() == frame) {
                        // The option pane is taken to be the dialog content pane's first child.
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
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
        ok.start();
        // Returns only once the confirmation has closed and the regeneration has run.
        regen.doClick();
        frame.dispose();
        // A new AfoDBDao with no arguments, once connected, reads the regenerated database: the
        // earlier 1 is absent and the block's next value, 7, arrives there.
        AfoDBDao regenerated = new AfoDBDao();
        regenerated.connect();
        assertTrue(values(regenerated, TimeDiscretization.SECOND).isEmpty());
        block.updateDB(7f, 3, "OUT1");
        assertEquals(List.of(7f), values(regenerated, TimeDiscretization.SECOND));
    }
}
