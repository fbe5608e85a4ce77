/*
 * Drives properties dialogs that block the caller until they close. Each dialog is opened on its
 * own thread through showPropertiesDialog, and the test waits until it shows. The clicks then run
 * on the Swing event thread, and the opener thread is joined, with anything it caught rethrown.
 * Results are read back through getValue, numberOfInputs, addressList, getConfigString(0) and
 * getVarConfiguration. Message boxes raised during validation are found among all open windows and
 * dismissed by closeMessage. The separate-thread timeout ends a test whose dialog never closes.
 */
package nodes.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.Project;
import nodes.gui.GenericBlockDialog;
import nodes.gui.MultiCostantDialog;
import nodes.gui.MultiOperDialog;
import nodes.gui.ThermostatDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sceneManager.AFOGraphPinScene;

/**
 * Editing a block's properties dialog and accepting it changes the block's parameters and its
 * configuration line; cancelling leaves them; a value the block rejects can't be accepted.
 * The modal dialog is answered from the test thread while the block waits on its own thread.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BlockDialogsEditingTest {

    /**
     * JUnit makes a new instance for each test, so every test has its own scene. In the
     * MultiCostant test, the Costant placed at 600 shares the scene with the MultiCostant, which
     * is how 600 counts as in use.
     */
    private final AFOGraphPinScene scene = new AFOGraphPinScene();

    /**
     * Fills addressList with addressSpace consecutive addresses from base after clearing it. With
     * three addresses and base 40, the list is 40, 41, 42.
     */
    private static <T extends GenericNode> T placed(T node, int base) {
        node.addressList.clear();
        for (int i = 0; i < node.addressSpace; i++) {
            node.addressList.add(base + i);
        }
        return node;
    }

    /** Opens the block's properties dialog on its own thread, as a user double click would. */
    private static Thread open(GenericNode node, AtomicReference<Throwable> failure) {
        // The Throwable is kept rather than lost with the thread, so the caller can rethrow it
        // after join.
        Thread t = new Thread(() -> {
            try {
                node.showPropertiesDialog();
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        t.start();
        return t;
    }

    /**
     * The probe is called up to 500 times, 20 ms apart, about ten seconds in all. A non-null
     * result ends the wait.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 500; i++) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static JDialog shownDialog(GenericNode node) throws Exception {
        return waitFor(() -> {
            // The dialog is read from the test thread. It counts as found only once it is actually
            // showing.
            JDialog d = (JDialog) node.propertiesDialog;
            return d != null && d.isShowing() ? d : null;
        });
    }

    /** Runs the answer on the event thread, then waits for the block to take the result. */
    private static void answer(GenericNode node, Runnable answer) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread t = open(node, failure);
        shownDialog(node);
        // invokeAndWait runs the whole answer, including the dialog's listeners, before the join
        // starts.
        SwingUtilities.invokeAndWait(answer);
        // If the thread is still alive after 10 s, the click did not close the modal dialog.
        t.join(10000);
        assertFalse(t.isAlive(), "the dialog is still open");
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    private static <D> D dlg(GenericNode node, Class<D> type) {
        return type.cast(node.propertiesDialog);
    }

    @Test
    void constantValueAcceptedReachesConfigLineAndCancelKeepsIt() throws Exception {
        // The Costant takes addresses from 40.
        CostantNode node = placed(new CostantNode("n1", "Costant", scene), 40);

        answer(node, () -> {
            GenericBlockDialog d = dlg(node, GenericBlockDialog.class);
            d.txtField1.setText("5");
            d.chk1.setSelected(false);
            d.btnOk.doClick();
        });
        assertEquals("5", node.getValue());
        assertTrue(node.getConfigString(0).endsWith("5 0.0"), node.getConfigString(0));

        // The second run types 7 but cancels, so both the value and the line must still show 5.
        answer(node, () -> {
            GenericBlockDialog d = dlg(node, GenericBlockDialog.class);
            d.txtField1.setText("7");
            d.btnCancel.doClick();
        });
        assertEquals("5", node.getValue());
        assertTrue(node.getConfigString(0).endsWith("5 0.0"), node.getConfigString(0));
    }

    @Test
    void thermostatParametersAcceptedReachConfigLine() throws Exception {
        Thermostat node = placed(new Thermostat("n2", "Thermostat", scene), 200);
        String before = node.getConfigString(0);

        answer(node, () -> {
            ThermostatDialog d = dlg(node, ThermostatDialog.class);
            d.txtSetTemp.setText("22.5");
            // Dispatching WINDOW_CLOSING does what the window's close button does.
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
        });
        assertEquals(before, node.getConfigString(0), "closing the window cancels");

        answer(node, () -> {
            ThermostatDialog d = dlg(node, ThermostatDialog.class);
            d.txtSetTemp.setText("22.5");
            d.chkSummer.setSelected(true);
            okOf(d).doClick();
        });
        // The whole tail of parameters is compared, so a change to any default parameter also
        // fails here.
        assertTrue(node.getConfigString(0).endsWith("22.5 50.0 1 0.2 3.0 14.0 18.0 15.0 0.0 1.0 "), node.getConfigString(0));
    }

    @Test
    void multiLogicSpinnerAddsInputsWithTheirValues() throws Exception {
        MultiLogicNode node = placed(new MultiLogicNode("n3", "AND", scene), 300);

        answer(node, () -> {
            MultiOperDialog d = dlg(node, MultiOperDialog.class);
            // A spinner value of 4 gives numberOfInputs 5. The line ends with the 4, then one
            // value per table row: three 0.0 and the 1.0 typed into row 3.
            d.spnrNumIn.setValue(4);
            d.table.setValueAt("1", 3, 1);
            okOf(d).doClick();
        });
        assertEquals(5, node.numberOfInputs);
        assertTrue(node.getConfigString(0).endsWith("4 0.0 0.0 0.0 1.0 "), node.getConfigString(0));
    }

    @Test
    void logicInputCountOutOfRangeIsRefused() throws Exception {
        LogicNode node = placed(new LogicNode("n4", "AND", scene), 400);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread t = open(node, failure);
        GenericBlockDialog d = (GenericBlockDialog) shownDialog(node);

        // invokeLater is used because the text change raises a modal message box. That box must be
        // closed from the test thread by closeMessage, while the event thread is inside it.
        SwingUtilities.invokeLater(() -> d.txtField2.setText("20"));
        assertEquals("Errore nel campo Numero Ingressi", closeMessage());
        // The test waits until the refused value has disabled OK.
        waitFor(() -> d.btnOk.isEnabled() ? null : Boolean.TRUE);
        SwingUtilities.invokeAndWait(() -> d.btnOk.doClick());
        // A click on a disabled button does nothing, so the opener thread must still be waiting.
        assertTrue(t.isAlive(), "a disabled OK can't close the dialog");
        SwingUtilities.invokeAndWait(() -> d.btnCancel.doClick());
        t.join(10000);
        assertFalse(t.isAlive());
        // After cancelling, the block keeps its input count of 2.
        assertEquals(2, node.numberOfInputs);
    }

    @Test
    void multiConstantRefusesAnAddressInUseAndTakesNewRows(@TempDir Path dir) throws Exception {
        placed(new CostantNode("n6", "Costant", scene), 600);
        Project prj = new Project("mc", dir.toString(), BoardType.mPID4DSP_2017);
        MultiCostant node = placed(new MultiCostant("n5", "MultiCostant", scene, prj), 500);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread t = open(node, failure);
        MultiCostantDialog d = (MultiCostantDialog) shownDialog(node);

        // invokeLater is used for the same reason as in the previous test: OK raises a message box
        // that closeMessage answers from this thread.
        SwingUtilities.invokeLater(() -> {
            d.txtAddress.setText("600");
            d.btnOk.doClick();
        });
        assertEquals("L'indirizzo inserito è già in uso!", closeMessage());
        assertTrue(d.isShowing(), "the dialog stays open to correct the address");

        // With the free address 510, one row is added and given 3.5, and OK is accepted.
        SwingUtilities.invokeAndWait(() -> {
            d.txtAddress.setText("510");
            findButton(d.getContentPane(), "Add").doClick();
            d.table.setValueAt(3.5f, 0, 0);
            d.btnOk.doClick();
        });
        t.join(10000);
        assertFalse(t.isAlive(), "the dialog is still open");
        assertEquals(510, node.addressList.get(0).intValue());
        assertEquals(1, node.getNofOutputPins());
        // One table row gives one output pin. It also gives the row count 1 at the end of the
        // block line and a single "<BL set ...>" line for address 510.
        assertTrue(node.getConfigString(0).endsWith(" 1 "), node.getConfigString(0));
        assertEquals("<BL set 510 3.5 0 >\r\n", node.getVarConfiguration());
    }

    /** Waits for a message box, closes it and returns its message. */
    private static Object closeMessage() throws Exception {
        // Looks for any showing JDialog whose first content component is a JOptionPane, as
        // JOptionPane's message dialogs are built.
        JOptionPane pane = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return null;
        });
        // Setting the pane's value closes the dialog the JOptionPane created. This happens on the
        // event thread, where Swing expects it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return pane.getMessage();
    }

    private static JButton okOf(JDialog d) {
        return findButton(d.getContentPane(), "OK");
    }

    /**
     * Searches depth-first by button text and returns the first match, or null when none is found.
     */
    private static JButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton b = findButton((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
