/*
 * Tests the weekly timer of a project built on an mPID3PTH board in a temporary folder.
 * editSchedule changes the timer's panel widgets. Each test then checks the text from
 * getConfiguration after a save and reopen, after a round trip with a board process over a local
 * socket, after Monday's Insert and Delete buttons, and in the exported config.txt. Every test
 * builds its own project through newProject. The board test starts its own board process and
 * destroys it.
 */
package nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connection.SerialKernel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.devices.ITimer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The weekly timers: a schedule edited in the timer's panel is saved and opened again,
 * sent to the board stand-in and read back, and written into the board configuration.
 */
@Timeout(120)
class TimerJobsTest {

    /**
     * JUnit gives each test a fresh temporary folder, so test.prj and config.txt from one test are
     * never seen by another.
     */
    @TempDir
    Path dir;

    /**
     * The tabbed pane gets one scene tab before setTabbedPane. The first test later selects index
     * 1 after addTimer and index 0 to leave it.
     */
    private Project newProject() {
        Project project = new Project("test.prj", dir.toString(), BoardType.mPID3PTH);
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("scene", new JPanel());
        project.setTabbedPane(tabs);
        return project;
    }

    /**
     * This is a depth-first search in container order, parents before their children. That order
     * is what makes the get(0) and get(1) picks in the tests stable. Matching is on the exact
     * class, so subclasses are skipped. A match that is itself a container is still searched.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (c.getClass() == type) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Edits the timer's panel as a user does: its title, its bounds and levels (one below zero)
     * and Tuesday's first interval. Its spinners are min, max, step, then the levels.
     */
    private static void editSchedule(ITimer timer, double winter1, double max, String tuesdayFirst) {
        // The first text field in the panel is the one the title is typed into.
        find(timer.getTimerPanel(), JTextField.class).get(0).setText("Caldaia");
        List<JSpinner> spinners = find(timer.getTimerPanel(), JSpinner.class);
        // The bounds -10.0 and the given max appear after the six levels in the levels line that
        // assertEdited checks, e.g. "... 26.0 -10.0 40.0 0.5".
        spinners.get(0).setValue(-10.0);
        spinners.get(1).setValue(max);
        timer.getAnalogLevels()[0].setValue(winter1);
        timer.getAnalogLevels()[3].setValue(18.5);
        // Table 2 is Tuesday ("set day 2"), as table 1 is Monday in the buttons test. Column 0
        // takes the start time and column 1 the level, so "07:15" with level "1" becomes "0715-1".
        timer.getTzTable()[2].getModel().setValueAt(tuesdayFirst, 0, 0);
        timer.getTzTable()[2].getModel().setValueAt("1", 0, 1);
    }

    /**
     * The day line is checked only up to its first interval. Its zone count 6 and "0715-1" are
     * what the edit decides.
     */
    private static void assertEdited(String configuration) {
        assertTrue(configuration.contains("<BL tmr 1 set lbl Caldaia Chrono1 >"), configuration);
        assertTrue(configuration.contains("<BL tmr 1 set lev -5.0 20.0 30.0 16.0 18.5 26.0 -10.0 40.0 0.5  >"), configuration);
        assertTrue(configuration.contains("<BL tmr 1 set day 2 6 0715-1 "), configuration);
    }

    @Test
    void aScheduleSetInItsPanelSurvivesSaveAndOpen() throws Exception {
        Project project = newProject();
        project.addTimer();
        ITimer timer = project.getTimerList().get(0);
        project.getTabbedPane().setSelectedIndex(1);
        editSchedule(timer, -5.0, 40.0, "07:15");
        // leaving the tab keeps the panel in the timer
        project.getTabbedPane().setSelectedIndex(0);
        // The save is made after the tab switch, so the panel's edits must already be in the timer
        // when the file is written.
        project.saveProject();

        // A second, empty project is pointed at the same folder and file. projectIsLoading is set
        // before deserializing, and the tabbed pane is given before it too.
        Project opened = new Project();
        opened.projectIsLoading = true;
        opened.setProjectFolder(dir.toString() + File.separator);
        opened.setProjectName("test.prj");
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("scene", new JPanel());
        opened.setTabbedPane(tabs);
        SceneSerializer.deserialize(opened, opened.getMainScene(), new File(dir.toFile(), "test.prj"), false);

        // Exactly one timer must come back. Its whole configuration text must equal the saved
        // timer's, not just the three checked lines.
        assertEquals(1, opened.getTimerList().size());
        assertEdited(opened.getTimerList().get(0).getConfiguration());
        assertEquals(timer.getConfiguration(), opened.getTimerList().get(0).getConfiguration());
    }

    @Test
    void aTimerSentToTheBoardIsReadBackTheSame() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed again so the
        // board process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The board program runs with this JDK's own java launcher in source-file mode. Its output
        // is discarded, so a failed start shows only through the probe loop below.
        Process board = new ProcessBuilder(java, "stubs/BoardStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        SerialKernel kernel = null;
        try {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                // A connection is tried every 200 ms for up to 30 seconds. The assertion fails
                // early if the process has already exited.
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    assertTrue(System.currentTimeMillis() < end && board.isAlive(), "board stand-in did not start");
                    Thread.sleep(200);
                }
            }
            Project project = newProject();
            project.addTimer();
            ITimer timer = project.getTimerList().get(0);
            ComPort portInUse = project.getPortInUse();
            // The port settings are changed before createKernel, so the kernel is built for the
            // local socket rather than a serial line.
            portInUse.typeOfPort = ComPort.PORT_ETHERNET;
            portInUse.ipAddress = "127.0.0.1";
            portInUse.ipPort = String.valueOf(port);
            project.createKernel();
            kernel = (SerialKernel) project.getKernel();
            LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
            kernel.connect();
            end = System.currentTimeMillis() + 30000;
            // The test waits until the kernel reports firmware version 700.0 and treats that as
            // the board having answered. The listener is added only afterwards, so events from the
            // connection handshake are not counted by await.
            while (kernel.getFirmwareVersionDouble() != 700.0) {
                assertTrue(System.currentTimeMillis() < end, "not connected");
                Thread.sleep(50);
            }
            kernel.addKernelEventListener(evt -> events.offer(evt.getEventType()));

            // the configuration upload has added the timer on the board
            kernel.sendCommand("<BL tmr 1 add >");
            await(events, "Command Executed", 1);
            // The schedule is edited after the board has added timer 1, so sendTimer targets an
            // existing timer.
            editSchedule(timer, -5.0, 40.0, "07:15");
            timer.sendTimer();
            // label, levels, seven days and sav
            await(events, "Command Executed", 10);
            String sent = timer.getConfiguration();
            assertEdited(sent);

            // This second edit uses other values and is never sent. The panel's first button asks
            // the board for the timer, and the replies overwrite the edit. So the lines read back
            // must equal the ones sent before, not these.
            editSchedule(timer, 99.0, 60.0, "09:00");
            JButton update = find(timer.getTimerPanel(), JButton.class).get(0);
            update.doClick();
            // one levels line and seven day lines; the next reply comes after they are handled
            await(events, "Valid Reply Received", 8);
            // This command only serves as a marker. Its reply comes after the eight replies to the
            // button's requests.
            kernel.sendCommand("<RT ? >");
            await(events, "Valid Reply Received", 1);
            // Splitting on CRLF puts the label at index 0. Indexes 1 to 8 hold the levels line and
            // the seven day lines.
            List<String> read = Arrays.asList(timer.getConfiguration().split("\r\n"));
            // the labels are not read from the board
            assertEquals(Arrays.asList(sent.split("\r\n")).subList(1, 9), read.subList(1, 9));
        } finally {
            // Both cleanup steps run even when an assertion failed. The kernel is disconnected
            // before its peer process is killed.
            if (kernel != null) {
                kernel.disconnect();
            }
            board.destroy();
        }
    }

    /**
     * The 30 seconds cover the whole wait, not each event. Events of other types are taken from
     * the queue and dropped, so a later call never sees them. Once the time is up, poll gets a
     * negative timeout, returns null, and the assertion fails.
     */
    private static void await(LinkedBlockingQueue<String> events, String type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (count > 0) {
            String evt = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertTrue(evt != null, "missing \"" + type + "\"");
            if (evt.equals(type)) {
                count--;
            }
        }
    }

    @Test
    void aDaysButtonsDeleteAndInsertItsZones() throws Exception {
        Project project = newProject();
        project.addTimer();
        ITimer timer = project.getTimerList().get(0);
        JTable monday = timer.getTzTable()[1];
        List<JButton> insert = new ArrayList<JButton>();
        List<JButton> delete = new ArrayList<JButton>();
        // Each day has its own Insert and Delete buttons, told apart only by action command. Index
        // 1 of each list is Monday's, in panel order.
        for (JButton button : find(timer.getTimerPanel(), JButton.class)) {
            if (button.getActionCommand().equals("Insert")) {
                insert.add(button);
            } else if (button.getActionCommand().equals("Delete")) {
                delete.add(button);
            }
        }
        // 06:00 moved to 23:00 is shown last, and deleted there
        monday.getModel().setValueAt("23:00", 0, 0);
        // Reading the configuration is what reorders the rows, putting the 23:00 zone last, at row
        // 5 of six.
        timer.getConfiguration();
        monday.setRowSelectionInterval(5, 5);
        delete.get(1).doClick();
        // One zone fewer leaves five, and the count 5 leads the list.
        assertTrue(timer.getConfiguration().contains("<BL tmr 1 set day 1 5 0830-2 1200-3 1400-2 1700-3 2200-2 >"),
                timer.getConfiguration());
        // a new zone starts at level 0
        monday.setRowSelectionInterval(0, 0);
        // Insert adds a row at the selected row 0. Giving it 07:00 makes six zones, with the new
        // one first at level 0.
        insert.get(1).doClick();
        monday.getModel().setValueAt("07:00", 0, 0);
        assertTrue(timer.getConfiguration().contains("<BL tmr 1 set day 1 6 0700-0 0830-2 "), timer.getConfiguration());
        // Disabling the timer must also disable Monday's two buttons.
        timer.setEnabled(false);
        assertFalse(insert.get(1).isEnabled() || delete.get(1).isEnabled());
    }

    @Test
    void theConfigurationExportCarriesTheTimersLines() throws Exception {
        Project project = newProject();
        project.addTimer();
        editSchedule(project.getTimerList().get(0), -5.0, 40.0, "07:15");
        // This call comes between the edit and the export, so createConfigFile writes the edited
        // values.
        project.getTimerList().get(0).getTimerPanelData();

        assertTrue(project.createConfigFile());
        // The file is decoded as ISO-8859-1, one character per byte.
        String config = new String(Files.readAllBytes(dir.resolve("config.txt")), "ISO-8859-1");
        // The timer's lines must sit as one block: after the removal of timer 0 and the add of
        // timer 1, and right before the save line.
        assertTrue(config.contains("<BL tmr 0 rem >\r\n<BL tmr 1 add >\r\n"
                + project.getTimerList().get(0).getConfiguration() + "<BL save >"), config);
        assertEdited(config);
    }
}
