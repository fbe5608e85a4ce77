/*
 * Drives the main window's board jobs against a separate Java process run from
 * stubs/BoardStandIn.java, which listens on a loopback TCP port. Before each test a fresh process
 * starts on a free port. A new mPID6MX project then has its port in use switched to Ethernet at
 * that address, and the window connects. After each test the project is closed and the process
 * destroyed. Results are read from the enabled state of named buttons, from the kernel's
 * connection and acquisition status, and from option panes matched by their message-bundle key.
 */
package ValnoVik;

import static ValnoVik.MainWindow.Answers;
import static ValnoVik.MainWindow.named;
import static ValnoVik.MainWindow.newProject;
import static ValnoVik.MainWindow.run;
import static ValnoVik.MainWindow.view;
import static ValnoVik.MainWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import javax.swing.JButton;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.ComPort;
import nodes.Project;
import nodes.devices.GenericNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's board jobs against the board stand-in
 * (stubs/BoardStandIn.java) on 127.0.0.1, the project's Ethernet setting pointing at it.
 */
@Timeout(120)
class MainWindowBoardJobsTest {

    @TempDir
    Path dir;

    Process board;
    Project project;

    @BeforeEach
    void connect() throws Exception {
        int port;
        // Binding port 0 finds a free port; the socket is closed at once so the child process can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Uses the java launcher of the JVM running the tests. Given a .java file, the launcher
        // compiles and runs it as a single-file source program.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child's output is discarded, so it can never stall on a pipe that nobody reads.
        board = new ProcessBuilder(java, "stubs/BoardStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes every 200 ms for up to 30 s, and gives up early if the process has already
        // exited. A probe that connects is closed right away by try-with-resources.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end || !board.isAlive()) {
                    throw new IllegalStateException("board stand-in did not start", notYet);
                }
                Thread.sleep(200);
            }
        }

        // The first call in the JVM starts the program; later calls return the same window.
        view();
        project = newProject("board", dir.toFile(), BoardType.mPID6MX);
        // The Ethernet settings are set on the project's port object, which connectAction reads
        // afterwards.
        ComPort ethernet = project.getPortInUse();
        ethernet.typeOfPort = ComPort.PORT_ETHERNET;
        ethernet.ipAddress = "127.0.0.1";
        ethernet.ipPort = String.valueOf(port);

        // A fresh stand-in holds program hash 0, the hash of a project not yet changed since it
        // was made: the board holds this project's program, so no "different program" question.
        project.projectDirty = false;
        // The connect action returns before the link is up, so both buttons are awaited: the
        // window has finished connecting only once Disconnect and Acquire are enabled.
        run(() -> view().connectAction());
        waitFor(() -> button("btnDisconnect").isEnabled(), 20000);
        waitFor(() -> button("btnAcquireData").isEnabled(), 20000);
    }

    @AfterEach
    void disconnect() throws Exception {
        // The finally block destroys the process even when closing the project throws.
        try {
            MainWindow.closeProject();
        } finally {
            board.destroy();
        }
    }

    /**
     * Wraps the checked exception so that the helper can be called inside the BooleanSupplier
     * lambdas passed to waitFor.
     */
    private static JButton button(String name) {
        try {
            return named(name);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Connected buttons, console, error log, then disconnect. */
    @Test
    void connectShowsTheConsoleAndDisconnectRestoresTheButtons() throws Exception {
        // While connected, Connect and Simulate are disabled and Upload is enabled.
        assertFalse(button("btnConnect").isEnabled());
        assertFalse(button("btnSimulate").isEnabled());
        assertTrue(button("btnUploadConfiguration").isEnabled());
        run(() -> view().openConsoleAction());
        assertTrue(project.getKernel().getTerminalDialog().isShowing());
        run(() -> view().showErrorLogAction());
        assertTrue(project.getKernel().getDlgError().isShowing());

        // After Disconnect the buttons return to their offline state, and the kernel no longer
        // reports a connection.
        run(() -> view().disconnectAction());
        waitFor(() -> button("btnConnect").isEnabled(), 20000);
        assertFalse(button("btnDisconnect").isEnabled());
        assertFalse(button("btnUploadConfiguration").isEnabled());
        assertFalse(project.getKernel().isConnected());
    }

    /** Run the program on the board, then stop it after the confirmation. */
    @Test
    void runAndStopTheProgramOnTheBoard() throws Exception {
        // Running the program swaps Run and Stop, and stopping swaps them back.
        run(() -> view().runProgramAction());
        waitFor(() -> button("btnStopProgram").isEnabled() && !button("btnRunProgram").isEnabled(), 20000);

        // Stopping asks for confirmation in the pane with key "stop", answered with its first
        // button.
        Answers confirm = new Answers().option(0, "stop");
        run(() -> view().stopProgramAction());
        confirm.assertDone();
        waitFor(() -> button("btnRunProgram").isEnabled() && !button("btnStopProgram").isEnabled(), 20000);
    }

    /** Start and stop data acquisition. */
    @Test
    void startAndStopDataAcquisition() throws Exception {
        // Acquisition is checked both through the buttons and through the kernel's collect status,
        // going from true to false.
        run(() -> view().actionStartDataAcquiring());
        waitFor(() -> button("btnStopAcquire").isEnabled() && !button("btnAcquireData").isEnabled(), 10000);
        assertTrue(project.getKernel().getCollectStatus());
        run(() -> view().actionStopDataAcquiring());
        waitFor(() -> button("btnAcquireData").isEnabled() && !button("btnStopAcquire").isEnabled(), 10000);
        assertFalse(project.getKernel().getCollectStatus());
    }

    /**
     * A block added offline, Connect (which saves), upload, Connect again: the saved
     * project no longer counts as changed, so the board holds the project's program and
     * acquisition shows the board's values.
     */
    @Test
    void afterAnUploadTheBoardHoldsTheProjectsProgram() throws Exception {
        // Each test begins connected, so the block is added only after disconnecting.
        run(() -> view().disconnectAction());
        waitFor(() -> button("btnConnect").isEnabled(), 20000);
        GenericNode block = MainWindow.onEdt(() -> project.getMainSystem()
                .addElementToSystem(new String[]{"Costant"}, new Point(300, 300), null, null, false, false));
        // Adding the block marks the project changed, and that change is what makes the board's
        // program differ.
        assertTrue(project.projectDirty);
        // the board still holds the program without the block: go on, without acquisition
        Answers differs = new Answers().option(0, "programmadiverso").option(0, "datastop");
        run(() -> view().connectAction());
        differs.await(20000);
        assertFalse(project.projectDirty);

        // Upload asks the "sendconfig" pane and then the "disconn" pane, first button each, and
        // the window ends disconnected with Connect enabled again.
        Answers upload = new Answers().option(0, "sendconfig").option(0, "disconn");
        run(() -> view().sendConfigToDevice());
        upload.await(30000);
        waitFor(() -> button("btnConnect").isEnabled(), 20000);
        // Hides any dialog left from the earlier steps, so a pane still showing cannot later be
        // counted by programDiffers.
        MainWindow.closeOtherWindows();

        // run the uploaded program: the board's reply carries its program's hash, and acquisition starts
        run(() -> view().connectAction());
        waitFor(() -> project.getKernel().isConnected(), 20000);
        run(() -> view().runProgramAction());
        // The block's first address receives the value 42 through a raw command, and acquisition
        // should then carry it onto the block's first pin.
        int base = block.getAddressList().get(0);
        project.getKernel().sendCommand("<BL set " + base + " 42 >");
        // The wait ends as soon as either the value shows or a "programmadiverso" pane opens, so a
        // mismatched program fails the next assertion quickly instead of running out the 20 s.
        waitFor(() -> String.valueOf(block.getPinList().get(0).getValue()).endsWith("42")
                || programDiffers(), 20000);
        assertFalse(programDiffers());
        assertTrue(project.getKernel().getCollectStatus());
    }

    /**
     * True when any showing window is an option pane whose message starts with the Italian or
     * English text for "programmadiverso".
     */
    private static boolean programDiffers() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && MainWindow.saying(w, "programmadiverso")) {
                return true;
            }
        }
        return false;
    }
}
