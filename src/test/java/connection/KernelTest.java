package connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connection.testProtocol.TestCmd;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nodes.BoardsTypesAndDescription;
import nodes.ComPort;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.devices.CostantNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The kernel over TCP against the board stand-in: connecting, a rejected command, a timeout, an
 * upload and a download.
 */
class KernelTest
{
    /**
     * JUnit makes a new directory for each test and deletes it afterwards; it holds the project
     * and the upload file.
     */
    @TempDir
    Path folder;

    StandIn board;
    Project proj;
    SerialKernel kernel;
    /**
     * Only the event type is queued, not its message; tests clear the queue before acting so an
     * earlier event of the same type cannot satisfy the next wait.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @BeforeEach
    void connect() throws Exception
    {
        board = new StandIn();
        // Uses whichever board type is first in declaration order.
        proj = new Project("test", folder.toString(), BoardsTypesAndDescription.BoardType.values()[0]);
        ComPort port = proj.getPortInUse();
        port.typeOfPort = ComPort.PORT_ETHERNET;
        port.ipAddress = "127.0.0.1";
        port.ipPort = String.valueOf(board.port);
        proj.createKernel();
        kernel = (SerialKernel) proj.getKernel();
        // Registered before connect so the connected event cannot be missed.
        kernel.addKernelEventListener(evt -> events.offer(evt.getEventType()));
        kernel.connect();
        awaitEvent("Serial Kernel Connected");
        // The project's connect queue: BL get 0, RT ?, BL ? (the board answers fw 7.0.0).
        awaitTrue(() -> kernel.getFirmwareVersionDouble() == 700.0);
    }

    @AfterEach
    void disconnect()
    {
        if (kernel != null)
            kernel.disconnect();
        if (board != null)
            board.close();
    }

    void awaitEvent(String type) throws InterruptedException
    {
        // One deadline covers all polls, so a stream of unrelated events cannot stretch the wait
        // past 30 s; each non-matching event is consumed and dropped, and once the time is spent
        // poll returns null at once.
        long end = System.currentTimeMillis() + 30000;
        String evt;
        do
        {
            evt = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (evt == null)
                throw new AssertionError("no event \"" + type + "\"");
        } while (!evt.equals(type));
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before the deadline, so a condition that turns true late still
        // passes; it is re-checked every 50 ms.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
    }

    @Test
    void connectingGetsTheBoardsSystemAndFirmwareReplies() throws Exception
    {
        // These fields were filled from the replies to the connect queue, before the test body
        // starts.
        String info = kernel.getTerminalDialog().txtSysinfo.getText();
        assertTrue(info.contains("System Blocks:0"), info);
        assertTrue(info.contains("Version: 7.0.0"), info);
        assertTrue(kernel.getTerminalDialog().txtTime.getText().matches("\\d\\d:\\d\\d"));
    }

    @Test
    void aCommandTheBoardRejectsReachesTheErrorDialog() throws Exception
    {
        events.clear();
        kernel.sendCommand("<FOO bar >");
        awaitEvent("Command Not Executed");
        assertTrue(kernel.getDlgError().txtErrors.getText().contains("unknown FOO bar"));
    }

    @Test
    void aBoardThatDoesNotAnswerGivesATimeout() throws Exception
    {
        events.clear();
        proj.setBoardAddress("2");
        kernel.sendCommand("<RT ? >");
        awaitEvent("Timeout on command");
    }

    @Test
    void anUploadStoresEveryLineOnTheBoard() throws Exception
    {
        Path config = folder.resolve("config.txt");
        Files.writeString(config, "<BL stop >\r\n<BL rem all >\r\n<BL tmr 0 rem >\r\n<BL add 3 40 0 0 >\r\n"
                + "<BL add 5 41 0 0 >\r\n<BL set 40 5.5 >\r\n<BL tmr 1 add >\r\n"
                + "<BL tmr 1 set lev 1 2 3 4 5 6 0 30 0.5 >\r\n<BL tmr 1 sav >\r\n<BL save >\r\n"
                + "<BL set 0 4321>\r\n<BL start >\r\n<PT set 1 2 4 3 2 0 >\r\n<RESET >\r\n");
        LinkedBlockingQueue<String> uploadEvents = new LinkedBlockingQueue<String>();
        ProgramUploader uploader = new ProgramUploader(config.toString(), kernel);
        uploader.addKernelEventListener(evt -> uploadEvents.offer(evt.getEventType()));
        uploader.start();
        String last;
        do
        {
            // poll gives null after 30 s of silence; the loop stops on null or any event other
            // than progress, and the next assert fails on null.
            last = uploadEvents.poll(30, TimeUnit.SECONDS);
        } while ("Upload Progress".equals(last));
        assertEquals("Upload Terminated", last);

        // Disconnected and set to null before the direct socket is opened, so teardown skips it.
        kernel.disconnect();
        kernel = null;
        try (Socket s = new Socket("127.0.0.1", board.port))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The expected values come from the file: 4321 from BL set 0 4321, and 5.5 from BL set
            // 40 5.5 below.
            TestCmd system = ask(s, in, "BL get 0");
            assertEquals("1", system.getValue("TOKEN3"));
            assertEquals("2", system.getValue("TOKEN4"));
            assertEquals("4321", system.getValue("TOKEN5"));
            assertEquals("5.5", ask(s, in, "BL get 40").getValue("TOKEN3"));
            TestCmd timer = ask(s, in, "BL tmr 1 get");
            assertEquals("lev", timer.getValue("TOKEN4"));
            assertEquals("0.5", timer.getValue("TOKEN13"));
            TestCmd port = ask(s, in, "PT get 1");
            assertEquals("5", port.getValue("TOKEN3"));
            assertEquals("2", port.getValue("TOKEN4"));
        }
    }

    @Test
    void aDownloadReadsTheBoardsValuesIntoTheBlocks() throws Exception
    {
        CostantNode constant = (CostantNode) proj.getMainSystem().addElementToSystem(
                new String[] {CommonDefinitions.blockTypes.Costant.toString()}, new Point(0, 0), null, 40, false, true);
        events.clear();
        kernel.sendCommand("<BL set 41 42.5 >");
        // Waits for the acknowledgement so the download starts only after the board holds 42.5.
        awaitEvent("Command Executed");

        LinkedBlockingQueue<String> downloadEvents = new LinkedBlockingQueue<String>();
        ProgramDownloader downloader = new ProgramDownloader(proj, kernel);
        downloader.addKernelEventListener(evt -> downloadEvents.offer(evt.getEventType()));
        downloader.start();
        String last;
        do
        {
            last = downloadEvents.poll(30, TimeUnit.SECONDS);
        } while ("Download Progress".equals(last));
        assertEquals("Download Terminated", last);
        assertEquals("42.5", constant.getValue());
    }

    /** Sends one command framed as the kernel frames it and reads the first reply line. */
    static TestCmd ask(Socket s, BufferedReader in, String body) throws Exception
    {
        // For body BL get 0, inner is 001 BL get 0 followed by a space; the CRC is computed over
        // inner alone, without the brackets, and written as five zero-padded digits before CRLF.
        String inner = "001 " + body + " ";
        short crc = SerialKernel.CalcCrc((short) 1, inner.toCharArray(), inner.length());
        OutputStream out = s.getOutputStream();
        out.write(("<" + inner + ">" + String.format("%05d", crc) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return new TestCmd(in.readLine());
    }
}
