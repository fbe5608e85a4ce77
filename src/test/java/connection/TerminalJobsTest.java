package connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connection.gui.CalibrationDialog;
import connection.gui.ConfigureComDlg;
import connection.gui.TerminalDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import nodes.BoardsTypesAndDescription;
import nodes.ComPort;
import nodes.Project;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console (TerminalDialog, built by the kernel as the program builds it) and the calibration
 * screen against the board stand-in, driven through their buttons; their dialogs are answered by
 * the test.
 */
class TerminalJobsTest
{
    @TempDir
    Path folder;

    StandIn board;
    Project proj;
    SerialKernel kernel;
    TerminalDialog term;
    /** The board's reply frames, as the kernel reports them. */
    final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();

    @BeforeEach
    void connect() throws Exception
    {
        board = new StandIn();
        proj = new Project("test", folder.toString(), BoardsTypesAndDescription.BoardType.mPID9MX);
        ComPort port = proj.getPortInUse();
        port.typeOfPort = ComPort.PORT_ETHERNET;
        port.ipAddress = "127.0.0.1";
        port.ipPort = String.valueOf(board.port);
        proj.createKernel();
        kernel = (SerialKernel) proj.getKernel();
        term = kernel.getTerminalDialog();
        kernel.addKernelEventListener(evt -> {
            if (evt.getEventType().equals("New Message Received"))
                frames.offer(evt.getEventMessage());
        });
        kernel.connect();
        // The project's connect queue ends with BL ? (firmware 7.0.0); the stopped program turns polling off.
        KernelTest.awaitTrue(() -> kernel.getFirmwareVersionDouble() == 700.0);
        frames.clear();
    }

    @AfterEach
    void disconnect() throws Exception
    {
        if (kernel != null)
            kernel.disconnect();
        if (board != null)
            board.close();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /** Clicks the button on the event thread without waiting, as the click may open a modal dialog. */
    static void click(AbstractButton button)
    {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void onEdt(Runnable task) throws Exception
    {
        SwingUtilities.invokeAndWait(task);
    }

    /** The next reply frame that contains text (earlier frames are dropped). */
    String awaitFrame(String text) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        String frame;
        do
        {
            frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (frame == null)
                throw new AssertionError("no reply containing \"" + text + "\"");
        } while (!frame.contains(text));
        return frame;
    }

    /** Sends a command as the console does when it is typed and sent. */
    void type(String command) throws Exception
    {
        onEdt(() -> term.txtSendCommand.setText(command));
        click(term.btnSend);
    }

    /** True once the console's log shows the command sent and the board's reply after it. */
    boolean answered(String command)
    {
        String log = term.txtLog.getText();
        int sent = log.lastIndexOf("OUT:<001 " + command + " >");
        return sent >= 0 && log.indexOf("IN:<001 OK >", sent) >= 0;
    }

    /** Answers the next option pane with the option of this index (its buttons, left to right). */
    static void answerOptionPane(int index) throws Exception
    {
        KernelTest.awaitTrue(() -> optionPane() != null);
        onEdt(() -> optionPane().setValue(Integer.valueOf(index)));
    }

    static JOptionPane optionPane()
    {
        for (Window w : Window.getWindows())
            if (w.isShowing())
            {
                Component pane = find(w, c -> c instanceof JOptionPane);
                if (pane != null)
                    return (JOptionPane) pane;
            }
        return null;
    }

    static Component find(Component c, Predicate<Component> which)
    {
        if (which.test(c))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, which);
                if (found != null)
                    return found;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** A typed command and its reply in the log, the project's ports left alone; then the log is cleared. */
    @Test
    void aTypedCommandIsSentAndTheLogCleared() throws Exception
    {
        String speed = proj.getPortList()[0].serSpeed, ip = proj.getPortList()[2].ipAddress;
        type("BL set 40 7.5");
        awaitFrame("OK");
        type("BL get 40");
        awaitFrame("BL 40 7.5");
        KernelTest.awaitTrue(() -> term.txtLog.getText().contains("IN:<001 BL 40 7.5 >"));
        assertTrue(term.txtLog.getText().contains("OUT:<001 BL get 40 >"));
        assertEquals(2, term.comboSendCommand.getItemCount());
        // A command that has nothing to do with the ports does not rewrite the project's port settings.
        assertEquals(speed, proj.getPortList()[0].serSpeed);
        assertEquals(ip, proj.getPortList()[2].ipAddress);

        click(term.btnClearLog);
        KernelTest.awaitTrue(() -> term.txtLog.getText().isEmpty());
    }

    /** A command file uploaded from the console reaches the board line by line. */
    @Test
    void aFileIsUploadedFromTheConsole() throws Exception
    {
        Path file = folder.resolve("commands.txt");
        Files.writeString(file, "<BL add 3 40 0 0 >\r\n<BL add 5 41 0 0 >\r\n<BL set 41 2.5 >\r\n");
        onEdt(() -> term.txtFileName.setText(file.toString()));
        click(term.btnUploadFile);
        KernelTest.awaitTrue(() -> term.txtLog.getText().contains("OUT:<001 BL set 41 2.5 >"));
        kernel.sendCommand("<BL ? >");
        awaitFrame("BLK fw 7.0.0 2");
        kernel.sendCommand("<BL get 41 >");
        awaitFrame("BL 41 2.5");
    }

    /** The acquisition button stops and starts the polling. */
    @Test
    void theAcquisitionButtonStartsAndStopsPolling() throws Exception
    {
        // The board's program is stopped, so the connect turned the polling off.
        KernelTest.awaitTrue(() -> term.btnStopDataAcquiring.getText().equals("Run"));
        click(term.btnStopDataAcquiring);
        KernelTest.awaitTrue(() -> kernel.getCollectStatus() && term.btnStopDataAcquiring.getText().equals("Stop"));
        click(term.btnStopDataAcquiring);
        KernelTest.awaitTrue(() -> !kernel.getCollectStatus() && term.btnStopDataAcquiring.getText().equals("Run"));
    }

    /** The board's information and clock are read; a date and time sent are read back. */
    @Test
    void theBoardsInfoAndClockAreReadAndSet() throws Exception
    {
        onEdt(() -> {
            term.txtDate.setText("");
            term.txtTime.setText("");
        });
        click(term.btnReadDateTime);
        KernelTest.awaitTrue(() -> term.txtDate.getText().matches("\\d\\d/\\d\\d/\\d\\d"));
        String info = term.txtSysinfo.getText();
        assertTrue(info.contains("System Blocks:0") && info.contains("Version: 7.0.0"), info);

        onEdt(() -> {
            term.txtDate.setText("01/02/30");
            term.txtTime.setText("04:05");
        });
        click(term.btnSendDateTime);
        awaitFrame("OK");
        onEdt(() -> term.txtDate.setText(""));
        click(term.btnReadDateTime);
        KernelTest.awaitTrue(() -> term.txtDate.getText().equals("01/02/30"));
        assertTrue(term.txtTime.getText().matches("04:0[56]"), term.txtTime.getText());
    }

    /** A new board address is set on the board and in the project; the board, and its ping, then answer there. */
    @Test
    void theBoardAddressIsChanged() throws Exception
    {
        onEdt(() -> term.spnrBoardAddress.setValue(5));
        click(term.btnChangeBoardAddress);
        awaitFrame("OK");
        KernelTest.awaitTrue(() -> proj.getBoardAddress().equals("5"));
        kernel.sendCommand("<BL ? >");
        assertTrue(awaitFrame("BLK fw").startsWith("<005 "));
        onEdt(() -> kernel.actionPerformed(new ActionEvent(kernel.pingTimer, ActionEvent.ACTION_PERFORMED, "")));
        assertTrue(awaitFrame(" RT ").startsWith("<005 "));
    }

    /** The ports dialog shows the board's settings, and a change made there is kept in the project. */
    @Test
    void thePortsAreSetUpFromTheBoard() throws Exception
    {
        // COM2 on the board: Modbus slave (1), 9600 (index 0), 8 bits (3), even parity (1), 2 stop bits (1).
        kernel.sendCommand("<PT set 2 1 0 3 1 1 >");
        awaitFrame("OK");

        click(term.btnSetupPorts);
        KernelTest.awaitTrue(() -> showing(ConfigureComDlg.class) != null);
        KernelTest.awaitTrue(() -> proj.getPortList()[2].ipMac.equals("02:00:00:00:00:01"));
        ConfigureComDlg dlg = showing(ConfigureComDlg.class);
        ComPort com2 = proj.getPortList()[1];
        assertEquals("9600", com2.serSpeed);
        assertEquals("2", com2.serStopBits);
        assertEquals(ComPort.PROTOCOL_MODBUS_SLAVE, com2.typeOfProtocol);
        assertEquals("EVEN", dlg.comboCOM2Parity.getSelectedItem());
        assertEquals("127.0.0.1", dlg.txtEtherIPAddress.getText());

        onEdt(() -> {
            dlg.comboCOM1NumBits.setSelectedItem("7");
            ((AbstractButton) find(dlg, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))).doClick();
        });
        KernelTest.awaitTrue(() -> "7".equals(proj.getPortList()[0].serNumbits));
        KernelTest.awaitTrue(() -> kernel.getCollectStatus());
    }

    /** The expansion flag is written to the board and removed again. */
    @Test
    void theExpansionIsSetAndUnset() throws Exception
    {
        click(term.btnSetMOB);
        answerOptionPane(JOptionPane.YES_OPTION);
        KernelTest.awaitTrue(() -> answered("EW 1 102"));
        kernel.sendCommand("<BL get 0 >");
        awaitFrame("BL 0 ");
        KernelTest.awaitTrue(() -> kernel.isMobBoard());

        click(term.btnUnsetMOB);
        KernelTest.awaitTrue(() -> answered("EW 1 0"));
        kernel.sendCommand("<BL get 0 >");
        assertTrue(awaitFrame("BL 0 ").matches("<001 BL 0 0 0 0 0 >.*"));
    }

    /** The calibration screen as its own construction opens it, with two points entered and the third input chosen. */
    CalibrationDialog openCalibration() throws Exception
    {
        CalibrationDialog[] cal = new CalibrationDialog[1];
        onEdt(() -> {
            cal[0] = new CalibrationDialog(null, false, proj, kernel);
            cal[0].showDialog();
        });
        TableModel points = ((JTable) field(cal[0], "tableCalibrationPoints")).getModel();
        JComboBox<?> input = field(cal[0], "comboInNumber");
        onEdt(() -> {
            points.setValueAt(100.0, 0, 0);
            points.setValueAt(0.0, 0, 1);
            points.setValueAt(138.5, 1, 0);
            points.setValueAt(100.0, 1, 1);
            input.setSelectedIndex(2);
        });
        return cal[0];
    }

    /** Clicks Calibrate, confirms, and waits until the screen shows the outcome and lets the user leave. */
    static void calibrate(CalibrationDialog dlg, String outcome) throws Exception
    {
        AbstractButton exit = field(dlg, "btnExit");
        JTextArea messages = field(dlg, "txtMsgArea");
        click(field(dlg, "btnCalibrate"));
        answerOptionPane(JOptionPane.YES_OPTION);
        KernelTest.awaitTrue(() -> messages.getText().contains(outcome) && exit.isEnabled());
    }

    /** The calibration screen sends the two points and then calibrates the chosen input. */
    @Test
    void anInputIsCalibrated() throws Exception
    {
        CalibrationDialog dlg = openCalibration();
        calibrate(dlg, "<CL cal 3 1> -- Exec OK");
        String messages = ((JTextArea) field(dlg, "txtMsgArea")).getText();
        assertTrue(messages.indexOf("<CL point 1 100.0 0.0 138.5 100.0 > -- Exec OK") < messages.indexOf("<CL cal"), messages);
    }

    /** A calibration whose first command fails is not resumed by a later, unrelated acknowledgement. */
    @Test
    void aFailedCalibrationIsNotResumedLater() throws Exception
    {
        CalibrationDialog dlg = openCalibration();
        proj.setBoardAddress("2");   // no board answers there: the points time out
        calibrate(dlg, "Errore");
        JTextArea messages = field(dlg, "txtMsgArea");

        proj.setBoardAddress("1");
        kernel.sendCommand("<BL save >");
        kernel.sendCommand("<BL ? >");
        awaitFrame("BLK fw");   // the acknowledgement of BL save has been handled by now
        assertFalse(messages.getText().contains("Exec OK"), messages.getText());
        assertFalse(term.txtLog.getText().contains("CL cal"));
    }

    static <T extends Window> T showing(Class<T> type)
    {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }
}
