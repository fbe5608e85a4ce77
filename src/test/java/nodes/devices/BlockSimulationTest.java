/*
 * Builds small block programs in one AFOGraphPinScene and wires output pins to input pins with
 * scene.connect. run steps them the way the simulator does: initSimulation on every block, then
 * for each simulated second, setActTime and simulate on each block in list order. The lists put
 * each source before the blocks that read it. Results are read from GetMData, GetInputData and the
 * text of output pins. Simulated analog inputs are set up through their simulation window. The
 * last test sends a Costant's parameters to a board process over a local socket and reads them
 * back with get commands.
 */
package nodes.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import connection.IKernel;
import nodes.BoardsTypesAndDescription;
import nodes.ComPort;
import nodes.Project;
import nodes.gui.GenericBlockDialog;
import nodes.gui.SimInputFrame.SIM_IN_TYPES;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import sceneManager.AFOGraphPinScene;

/**
 * The blocks' simulation, run as the main window's simulator runs it (initSimulation, then
 * setActTime and simulate on each block in turn), and a block's parameters sent to the board.
 */
class BlockSimulationTest {

    @TempDir
    Path dir;

    private final AFOGraphPinScene scene = new AFOGraphPinScene();

    private CostantNode constant(String value) {
        // The scene's current pinIDCounter is added to the id, so two constants with the same
        // value still get different ids.
        CostantNode c = new CostantNode("c" + value + scene.pinIDCounter, "Costant", scene);
        c.setValue(value);
        return c;
    }

    private void wire(GenericNode from, String out, GenericNode to, String in) {
        // connect returns null when the wiring is refused, so a misspelled pin id fails here
        // rather than later.
        assertTrue(scene.connect(from.getPinByID(out), to.getPinByID(in)) != null);
    }

    /** One simulator pass per second of simulated time, up to seconds (inclusive). */
    private static void run(List<GenericNode> program, int seconds) {
        // initSimulation runs once before any step. Then s runs from 0 through seconds: a value of
        // 3 gives four passes, at 0, 1000, 2000 and 3000 ms.
        for (GenericNode n : program) {
            n.initSimulation();
        }
        for (int s = 0; s <= seconds; s++) {
            for (GenericNode n : program) {
                n.setActTime(s * 1000L);
                n.simulate();
            }
        }
    }

    @Test
    void aSmallProgramGivesTheValuesTheBlocksCompute() throws Exception {
        CostantNode three = constant("3");
        CostantNode four = constant("4");
        CostantNode zero = constant("0");
        CostantNode count = constant("5");
        ArithmeticNode add = new ArithmeticNode("add", "ADD", scene);
        ArithmeticNode mul = new ArithmeticNode("mul", "MUL", scene);
        LogicNode and = new LogicNode("and", "AND", scene);
        LogicNode xor = new LogicNode("xor", "XOR", scene);
        MultiIfNode select = new MultiIfNode("if", "IF_EQ", scene);
        TimerNode timer = new TimerNode("tmr", "Timer", scene);
        AnalogNode out1 = new AnalogNode("o1", "AnalogOUT", "Y1", scene);
        AnalogNode out2 = new AnalogNode("o2", "AnalogOUT", "Y2", scene);
        AnalogNode out3 = new AnalogNode("o3", "AnalogOUT", "Y3", scene);
        ScopeNode scope = new ScopeNode("scope", "Scope", scene);

        wire(three, "OUT1", add, "IN1");
        wire(four, "OUT1", add, "IN2");          // 3 + 4 = 7
        wire(add, "OUT1", mul, "IN1");
        wire(three, "OUT1", mul, "IN2");         // 7 * 3 = 21
        wire(add, "OUT1", and, "IN1");
        wire(zero, "OUT1", and, "IN2");          // 7 AND 0 = 0
        wire(add, "OUT1", xor, "IN1");
        wire(zero, "OUT1", xor, "IN2");          // 7 XOR 0 = 1
        wire(xor, "OUT1", select, "IN1");        // selector 1 picks the second value input
        wire(add, "OUT1", select, "IN2");
        wire(mul, "OUT1", select, "IN3");
        wire(select, "OUT1", out1, "IN1");
        wire(count, "OUT1", timer, "IN3");       // the timer counts to 5 seconds
        wire(timer, "OUT2", out2, "IN1");
        wire(and, "OUT1", out3, "IN1");
        wire(add, "OUT1", scope, "IN2");         // a scope is charted, not simulated
        // The scope is left out of the list and never simulated.
        List<GenericNode> program = Arrays.asList(three, four, zero, count, add, mul, and, xor, select, timer,
                out1, out2, out3);

        run(program, 3);
        assertEquals(7.0, add.GetMData(0).data, 1e-9);
        assertEquals(21.0, mul.GetMData(0).data, 1e-9);
        assertEquals(0.0, and.GetMData(0).data, 1e-9);
        assertEquals(1.0, xor.GetMData(0).data, 1e-9);
        assertEquals(21.0, out1.GetInputData(0), 1e-9);
        assertEquals(0.0, out3.GetInputData(0), 1e-9);
        assertEquals(3.0, timer.GetMData(0).data, 1e-9);   // elapsed seconds
        assertEquals(0.0, out2.GetInputData(0), 1e-9);     // T>=C not yet
        // The first character of the pin's text is dropped, and the rest must be the selected
        // value.
        assertEquals("21.0", select.getPinByID("OUT1").getValue().substring(1));
        // This empty call waits for work already queued on the event thread, so the scope's series
        // are read only once filled.
        SwingUtilities.invokeAndWait(() -> { });
        // Series 1 belongs to the wired IN2 and holds 7. Series 0, for the open IN1, has no items.
        assertEquals(7.0, scope.getSeries(1).getValue(0).doubleValue(), 1e-9);
        assertEquals(0, scope.getSeries(0).getItemCount());

        // This second run calls initSimulation again, so time restarts at 0 and goes to 6 s.
        run(program, 6);
        assertEquals(1.0, out2.GetInputData(0), 1e-9);     // 6 s >= 5 s
        assertEquals(0.0, timer.GetMData(2).data, 1e-9);   // T<=C off
    }

    @Test
    void blocksWithATimerRunTheirFirstStepBeforeTheTimerIsSet() {
        CostantNode ten = constant("10");
        CostantNode twenty = constant("20");
        PIDEXNode pid = new PIDEXNode("pid", "PID", scene);
        SampleAndHoldNode hold = new SampleAndHoldNode("sh", "SampleAndHold", scene);
        wire(ten, "OUT1", pid, "IN1");           // measure 10
        wire(twenty, "OUT1", pid, "IN3");        // setpoint 20
        wire(ten, "OUT1", hold, "IN1");
        // One second means two passes, at 0 and at 1000 ms.
        run(Arrays.asList(ten, twenty, pid, hold), 1);

        assertTrue(pid.GetMData(0).isValid);
        assertEquals(10.0, pid.GetMData(0).data, 1e-9);    // far below the setpoint: full output
        assertEquals(10.0, hold.GetMData(0).data, 1e-9);
    }

    @Test
    void anUnconnectedInputMakesTheOutputInvalid() {
        CostantNode one = constant("1");
        ArithmeticNode sub = new ArithmeticNode("sub", "SUB", scene);
        LogicNode or = new LogicNode("or", "OR", scene);
        AnalogNode out = new AnalogNode("o", "AnalogOUT", "Y1", scene);
        wire(one, "OUT1", or, "IN1");            // IN2 left open
        wire(sub, "OUT1", out, "IN1");           // sub has no input at all
        run(Arrays.asList(one, sub, or, out), 1);

        assertFalse(sub.GetMData(0).isValid);
        assertFalse(or.GetMData(0).isValid);
        assertFalse(sub.isInputConnected(0));
        assertTrue(or.isInputConnected(0));
        assertThrows(Exception.class, () -> out.GetInputData(0));     // connected, but invalid
        assertThrows(Exception.class, () -> out.GetInputData(1));     // not connected
        // An invalid output shows "---" after its first character.
        assertEquals("---", sub.getPinByID("OUT1").getValue().substring(1));
    }

    @Test
    void aSelectorPastTheLastInputAndANandOfThreeInputsGiveWhatTheBlocksDefine() throws Exception {
        CostantNode one = constant("1");
        CostantNode two = constant("2");
        MultiIfNode select = new MultiIfNode("if", "IF_EQ", scene);
        MuxNode mux = new MuxNode("mux", "Mux", scene);
        LogicNode nand = new LogicNode("nand", "NAND", scene);
        // A node element carrying NOfInputs=3, made in a new empty DOM document, is deserialized
        // into the NAND to give it three inputs.
        Element threeInputs = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Node");
        threeInputs.setAttribute("NOfInputs", "3");
        nand.deserializeNode(threeInputs);
        // The selector and the mux get the same wiring: value 2 on IN1 and value 1 on IN2 and IN3.
        for (GenericNode n : Arrays.asList(select, mux)) {
            wire(two, "OUT1", n, "IN1");         // two value inputs: selector 2 picks none
            wire(one, "OUT1", n, "IN2");
            wire(one, "OUT1", n, "IN3");
        }
        for (String in : new String[]{"IN1", "IN2", "IN3"}) {
            wire(one, "OUT1", nand, in);
        }
        run(Arrays.asList(one, two, select, mux, nand), 1);

        assertFalse(select.GetMData(0).isValid);
        assertFalse(mux.GetMData(0).isValid);
        assertEquals(0.0, nand.GetMData(0).data, 1e-9);    // NOT (1 AND 1 AND 1)
    }

    /** Sets the wave in the block's simulation window, as a user does, and closes it. */
    private static void setWave(AnalogNode in, SIM_IN_TYPES type, String amplitude, String offset, String period)
            throws Exception {
        // All steps run on the event thread. The test reads the wave settings back through
        // initSimulation and simulate once Exit is clicked.
        SwingUtilities.invokeAndWait(() -> {
            in.showSimulationDialog();
            in.simDialog.comboWaveType.setSelectedItem(type);
            in.simDialog.txtAmplitude.setText(amplitude);
            in.simDialog.txtOffset.setText(offset);
            in.simDialog.txtPeriod.setText(period);
            in.simDialog.btnExit.doClick();
        });
    }

    private static double valueAt(AnalogNode in, long ms) {
        // Sets the time and runs one step, then returns output 0.
        in.setActTime(ms);
        in.simulate();
        return in.GetMData(0).data;
    }

    @Test
    void aSimulatedInputFollowsItsWaveTypeAmplitudeOffsetAndPeriod() throws Exception {
        AnalogNode in = new AnalogNode("ai", "AnalogIN", "X1", scene);

        // Amplitude 2, offset 1 and period 8 s give 1 at 0 ms, 1 + 2 = 3 at 2000 ms and 1 - 2 = -1
        // at 6000 ms.
        setWave(in, SIM_IN_TYPES.Sinusoidal, "2", "1", "8");
        in.initSimulation();
        assertEquals(1.0, valueAt(in, 0), 1e-9);
        assertEquals(3.0, valueAt(in, 2000), 1e-9);      // quarter period: offset + amplitude
        assertEquals(-1.0, valueAt(in, 6000), 1e-9);     // three quarters: offset - amplitude
        assertTrue(in.GetMData(0).isValid);

        // Amplitude 5, offset 10 and period 20 s give 15 at 5 s, in the first half, and 5 at 15 s,
        // in the second.
        setWave(in, SIM_IN_TYPES.Square, "5", "10", "20");
        in.initSimulation();
        assertEquals(15.0, valueAt(in, 5000), 1e-9);
        assertEquals(5.0, valueAt(in, 15000), 1e-9);

        setWave(in, SIM_IN_TYPES.SawTooth1, "4", "0", "10");
        in.initSimulation();
        assertEquals(2.0, valueAt(in, 2500), 0.1);       // a ramp: half way up at a quarter period
        setWave(in, SIM_IN_TYPES.SawTooth2, "4", "0", "10");
        in.initSimulation();
        // SawTooth2 with the same settings gives the opposite sign, -2.
        assertEquals(-2.0, valueAt(in, 2500), 0.1);

        setWave(in, SIM_IN_TYPES.Triangle, "3", "1", "10");
        in.initSimulation();
        // Amplitude 3 over offset 1 peaks at 4.
        assertEquals(4.0, valueAt(in, 2500), 0.05);      // the peak at a quarter period

        setWave(in, SIM_IN_TYPES.Costant, "7.5", "100", "10");
        in.initSimulation();
        assertEquals(7.5, valueAt(in, 3000), 1e-9);      // a constant is its amplitude alone
    }

    // ---------------------------------------------------------------- board

    /** stubs/BoardStandIn.java on a free port of this machine. */
    private static Process startBoard(int port) throws Exception {
        // The board program is started with this JDK's java launcher in source-file mode, and its
        // output is discarded.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "stubs/BoardStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // A connection is tried every 200 ms. Once 30 s have passed, or if the process has
            // exited, the process is destroyed and the start fails with the last connection error.
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end || !p.isAlive()) {
                    p.destroy();
                    throw new IllegalStateException("board stand-in did not start", notYet);
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    void aPropertiesDialogAcceptedWritesTheParametersAndSendsThemToTheBoard() throws Exception {
        int port;
        // Port 0 picks a free port, which is released again for the child process.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process board = startBoard(port);
        IKernel kernel = null;
        try {
            // The Costant is added through the main system, as a placed block is. Its dialog then
            // updates both the block and the board.
            Project prj = new Project("test", dir.toString(), BoardsTypesAndDescription.BoardType.values()[0]);
            CostantNode c = (CostantNode) prj.getMainSystem().addElementToSystem(new String[]{"Costant"},
                    new Point(10, 10), null, 40, false, true);
            ComPort p = prj.getPortInUse();
            p.typeOfPort = ComPort.PORT_ETHERNET;
            p.ipAddress = "127.0.0.1";
            p.ipPort = String.valueOf(port);
            prj.createKernel();
            kernel = prj.getKernel();
            LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
            // The listener is added before connect so that no reply is missed. Only received
            // messages are queued.
            kernel.addKernelEventListener(evt -> {
                if (evt.getEventType().equals("New Message Received")) {
                    replies.offer(evt.getEventMessage());
                }
            });
            kernel.connect();
            long end = System.currentTimeMillis() + 30000;
            // The wait for isConnected lasts up to 30 s, and the assertion then fails if it never
            // came.
            while (!kernel.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue(kernel.isConnected());

            AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
            // The properties dialog is modal, so it is opened off the test thread, which keeps
            // polling for it.
            Thread user = new Thread(() -> {
                try {
                    c.showPropertiesDialog();
                } catch (Throwable t) {
                    failure.set(t);
                }
            });
            user.start();
            GenericBlockDialog dlg = null;
            // The field is reread every 20 ms, up to 500 times, until the dialog exists and shows.
            for (int i = 0; i < 500 && (dlg == null || !dlg.isShowing()); i++) {
                Thread.sleep(20);
                dlg = (GenericBlockDialog) c.propertiesDialog;
            }
            assertTrue(dlg != null && dlg.isShowing());
            GenericBlockDialog shown = dlg;
            SwingUtilities.invokeAndWait(() -> {
                shown.txtField1.setText("12.5");
                shown.chk1.setSelected(false);
                shown.fieldChanged = true;
                shown.btnOk.doClick();
            });
            user.join(10000);
            if (failure.get() != null) {
                throw new AssertionError(failure.get());
            }
            assertEquals("12.5", c.getValue());
            assertTrue(c.getConfigString(0).endsWith("12.5 0.0"), c.getConfigString(0));

            // the block sends its queue one command per reply; then the board holds the values
            end = System.currentTimeMillis() + 30000;
            // Commands are read only after the block has emptied its command queue, so the get
            // replies reflect the sent values.
            while (c.sendingCommandQueue && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertFalse(c.sendingCommandQueue);
            // Earlier replies are cleared, so only the replies to the two gets are matched.
            replies.clear();
            kernel.sendCommand("<BL get 41 >");
            kernel.sendCommand("<BL get 42 >");
            // Each await drops messages that don't match. The reply for 41 must therefore arrive
            // before 42's, or 42's would be consumed while waiting for 41.
            assertTrue(awaitReply(replies, "BL 41 12.5"));
            assertTrue(awaitReply(replies, "BL 42 0"));
        } finally {
            if (kernel != null) {
                kernel.disconnect();
            }
            board.destroy();
        }
    }

    private static boolean awaitReply(LinkedBlockingQueue<String> replies, String body) throws InterruptedException {
        // The 20 s cover the whole wait. A match needs the body followed by a space, e.g. "BL 41
        // 12.5 ", so "BL 41 12.50" does not count.
        long end = System.currentTimeMillis() + 20000;
        String msg;
        while ((msg = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (msg.contains(body + " ")) {
                return true;
            }
        }
        return false;
    }
}
