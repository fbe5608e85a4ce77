/*
 * Edits blocks through their properties dialogs, run on the event thread itself. editInDialog
 * starts a Swing Timer and then calls showPropertiesDialog inside invokeAndWait. While the modal
 * dialog is open, its event loop keeps firing the timer, which stops itself and queues the edits
 * once the dialog is visible. invokeAndWait returns when the dialog closes. answerMessages runs a
 * second repeating timer that clicks through message boxes and records their text; tests stop it
 * in finally. The block's configuration line and addresses are compared before and after.
 */
package nodes.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.Project;
import nodes.gui.AddressCompactorDialog;
import nodes.gui.C3Point2Dialog;
import nodes.gui.DelayDialog;
import nodes.gui.GenericBlockDialog;
import nodes.gui.HysteresisDialog2;
import nodes.gui.ModbusStationDialog;
import nodes.gui.SimplePropertiesDlg;
import sceneManager.AFOGraphPinScene;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Blocks of different kinds edited through their own properties dialogs, answered from the test
 * as a user would: the dialog closes itself (Delay), the block listens to OK (Hysteresis), the
 * block checks the fields after OK (3 Point), the block's table of registers (ModbusStation).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BlockPropertiesDialogsTest {

    private static <T extends GenericNode> T placed(T node, int base) {
        node.addressList.clear();
        for (int i = 0; i < node.addressSpace; i++) {
            node.addressList.add(base + i);
        }
        return node;
    }

    /** Opens the block's dialog, runs the edits on it once it shows, and waits until it closes. */
    static void editInDialog(GenericNode node, Consumer<JDialog> edits) throws Exception {
        // A one-element array lets the lambda stop its own Timer, which does not exist yet when
        // the lambda is written.
        Timer[] timer = new Timer[1];
        timer[0] = new Timer(50, e -> {
            // The dialog may not exist yet, or not be visible. The check repeats every 50 ms until
            // both hold.
            if (node.propertiesDialog != null && node.propertiesDialog.isVisible()) {
                timer[0].stop();
                JDialog dlg = node.propertiesDialog;
                // The edits run in a later event rather than inside the timer's own event. A
                // message box they raise then runs its own loop, where answerMessages' timer can
                // still fire.
                SwingUtilities.invokeLater(() -> edits.accept(dlg));
            }
        });
        timer[0].start();
        // The test thread stays blocked until the modal dialog closes. An exception from
        // showPropertiesDialog is wrapped here and comes out of invokeAndWait as
        // InvocationTargetException. That is what the non-numeric address test expects.
        SwingUtilities.invokeAndWait(() -> {
            try {
                node.showPropertiesDialog();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The timer is stopped again in case the dialog never became visible.
        timer[0].stop();
    }

    /** Answers every message box while it runs, keeping the messages shown. */
    private static Timer answerMessages(List<Object> messages) {
        // Every showing message box found on a tick is recorded and then answered with OK. The
        // list is filled only on the event thread and read after the timer stops.
        Timer timer = new Timer(50, e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog
                        && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    messages.add(pane.getMessage());
                    pane.setValue(JOptionPane.OK_OPTION);
                }
            }
        });
        timer.start();
        return timer;
    }

    @Test
    void delayEditedAndAcceptedChangesItsLineAndCancelLeavesIt() throws Exception {
        DelayNode delay = placed(new DelayNode("n1", "Delay", new AFOGraphPinScene()), 200);
        String before = delay.getConfigString(0);

        editInDialog(delay, d -> {
            DelayDialog dlg = (DelayDialog) d;
            dlg.spnrDelay.setValue(7);
            dlg.btnCancel.doClick();
        });
        // Cancel must leave the line exactly as it was, even though the spinner was set to 7.
        assertEquals(before, delay.getConfigString(0));

        editInDialog(delay, d -> {
            DelayDialog dlg = (DelayDialog) d;
            dlg.spnrDelay.setValue(5);
            dlg.comboTimeBase.setSelectedIndex(1);
            dlg.txtDefVal.setText("2.5");
            dlg.btnOk.doClick();
        });
        // The line ends with the delay 5, the time base index 1 and the default 2.5, in that
        // order.
        assertTrue(delay.getConfigString(0).endsWith("5 1 2.5"), delay.getConfigString(0));
    }

    @Test
    void aNonNumericAddressLeavesTheBlockItsAddresses() throws Exception {
        ClockNode clock = placed(new ClockNode("n9", "Clock", new AFOGraphPinScene()), 400);
        // "4OO" is not a number. The OK path throws, and the addresses must stay 400 onward, with
        // addressSpace entries still present.
        assertThrows(Exception.class, () -> editInDialog(clock, d -> {
            GenericBlockDialog dlg = (GenericBlockDialog) d;
            dlg.txtAddress.setText("4OO");
            dlg.btnOk.doClick();
        }));
        assertEquals(Integer.valueOf(400), clock.addressList.get(0));
        assertEquals(clock.addressSpace, clock.addressList.size());
    }

    @Test
    void anArithmeticKeepsItsImplicitOperandWhenTheTypedOneIsNotANumber() throws Exception {
        ArithmeticNode add = placed(new ArithmeticNode("n8", "ADD", new AFOGraphPinScene()), 500);
        editInDialog(add, d -> {
            GenericBlockDialog dlg = (GenericBlockDialog) d;
            dlg.txtField1.setText("abc");
            dlg.btnOk.doClick();
        });
        // The typed operand "abc" is not taken, and the line still holds " 0.0 " for it.
        assertTrue(add.getConfigString(0).contains(" 0.0 "), add.getConfigString(0));
    }

    @Test
    void hysteresisRefusesANonNumericSetpointAndTakesACorrectedOne() throws Exception {
        HysteresisNode2 hyst = placed(new HysteresisNode2("n2", "Hysteresys2", new AFOGraphPinScene()), 300);
        List<Object> messages = new ArrayList<>();
        List<Boolean> openAfterRefusal = new ArrayList<>();
        Timer answer = answerMessages(messages);
        try {
            // The first OK with "abc" raises "Setpoint Errato" and leaves the dialog visible. The
            // second OK, with numbers, closes it.
            editInDialog(hyst, d -> {
                HysteresisDialog2 dlg = (HysteresisDialog2) d;
                dlg.txtSetpoint.setText("abc");
                dlg.btnOk.doClick();
                openAfterRefusal.add(dlg.isVisible());
                dlg.txtSetpoint.setText("22.5");
                dlg.txtBandPlus.setText("0.5");
                dlg.btnOk.doClick();
            });
        } finally {
            answer.stop();
        }
        assertEquals(List.of("Setpoint Errato"), messages);
        assertEquals(List.of(true), openAfterRefusal);
        // The tail starts with setpoint 22.5, and band plus 0.5 is its fourth value.
        assertTrue(hyst.getConfigString(0).endsWith("22.5 0.0 1.0 0.5 1.0 0"), hyst.getConfigString(0));
    }

    @Test
    void threePointIgnoresTheEditsWhenABandIsNotANumber() throws Exception {
        C3PointCtrl2_Node valve = placed(new C3PointCtrl2_Node("n3", "C3PointCtrl_2", new AFOGraphPinScene()), 400);
        String before = valve.getConfigString(0);
        List<Object> messages = new ArrayList<>();
        Timer answer = answerMessages(messages);
        try {
            // The setpoint is valid but the band is not. All edits are dropped, and the line stays
            // equal to before.
            editInDialog(valve, d -> {
                C3Point2Dialog dlg = (C3Point2Dialog) d;
                dlg.txtSetpoint.setText("30.0");
                dlg.txtBand.setText("wide");
                dlg.btnOk.doClick();
            });
        } finally {
            answer.stop();
        }
        assertEquals(List.of("Band Errato"), messages);
        assertEquals(before, valve.getConfigString(0));
    }

    @Test
    void modbusStationRowsAddedInTheDialogBecomePinsAndSettingsReachItsLine() throws Exception {
        File folder = Files.createTempDirectory("station").toFile();
        // The station's constructor needs a project, which is given its own temporary folder.
        Project prj = new Project("station", folder.getPath(), BoardType.mPID4DSP_2017);
        ModbusStation station = placed(new ModbusStation("n4", "ModbusStation", new AFOGraphPinScene(), prj), 500);

        editInDialog(station, d -> {
            ModbusStationDialog dlg = (ModbusStationDialog) d;
            // Two rows are inserted. Row 0 keeps its default function and row 1 is switched to the
            // register preset function, and both get a name in column 4.
            dlg.btnInsert.doClick();
            dlg.btnInsert.doClick();
            DefaultTableModel rows = (DefaultTableModel) dlg.table.getModel();
            rows.setValueAt("Temp", 0, 4);
            rows.setValueAt("06 - Preset Single Register", 1, 2);
            rows.setValueAt("Setp", 1, 4);
            dlg.txtUpdateInterval.setText("1000");
            dlg.chkContWrite.setSelected(true);
            dlg.btnOk.doClick();
        });
        // "N. Reg OK" and the read row are outputs; "EN" and the write row are inputs.
        assertEquals(4, station.getPinList().size());
        // After OK, the dialog must be closed.
        assertFalse(station.propertiesDialog != null && station.propertiesDialog.isVisible());
        String line = station.getConfigString(0);
        // The update interval 1000 from the dialog leads this part of the line.
        assertTrue(line.contains(" 1000 0 1 5 6 250 14 0"), line);
    }

    @Test
    void dateTimeAcceptedWithANewAddressTakesIt() throws Exception {
        DateTimeNode clock = placed(new DateTimeNode("n5", "DateTime", new AFOGraphPinScene()), 600);

        editInDialog(clock, d -> {
            SimplePropertiesDlg dlg = (SimplePropertiesDlg) d;
            // Address 700 moves the block onto 700, 701 and 702. The line's second field becomes
            // 700.
            dlg.txtAddress.setText("700");
            dlg.btnOk.doClick();
        });
        assertEquals(List.of(700, 701, 702), clock.getAddressList());
        assertTrue(clock.getConfigString(0).startsWith("51 700 "), clock.getConfigString(0));
    }

    @Test
    void anAddressCompactorRowIsExportedWithTheConfiguration() throws Exception {
        File folder = Files.createTempDirectory("compactor").toFile();
        Project prj = new Project("compactor", folder.getPath(), BoardType.mPID4DSP_2017);
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("scene", new JPanel());
        prj.setTabbedPane(tabs);
        // The compactor is added by name into a new subsystem, the way the scene adds blocks.
        prj.addSubSystem(new Point(10, 10), null);
        AddressCompactor compactor = (AddressCompactor) prj.getSubSystemList().get(0).addElementToSystem(
                new String[]{"Address_Compactor"}, new Point(10, 10), null, null, false, true);

        editInDialog(compactor, d -> {
            AddressCompactorDialog dlg = (AddressCompactorDialog) d;
            // One row is inserted and named Caldaia.
            dlg.btnInsert.doClick();
            dlg.table.getModel().setValueAt("Caldaia", 0, 0);
            dlg.btnOk.doClick();
        });
        List<Object> messages = new ArrayList<>();
        // createConfigFile may raise message boxes. These are answered, and their text goes into
        // the failure message.
        Timer answer = answerMessages(messages);
        try {
            assertTrue(prj.createConfigFile(), messages.toString());
        } finally {
            answer.stop();
        }
        List<String> lines = Files.readAllLines(new File(folder, "config.txt").toPath());
        // The row becomes a set line at the compactor's first address, carrying the typed name.
        assertTrue(lines.contains("<BL set " + compactor.getAddressList().get(0) + " Caldaia 0 >"), lines.toString());
    }
}
