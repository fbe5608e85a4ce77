/*
 * Listens to kernel events and turns them into updates of its own window. A "Kernel Connecting
 * Progress" event moves the bar and shows the step text. "Serial Kernel Connected" or "Connection
 * failed" hides and disposes the dialog, and any other type is ignored.
 */
package connection.gui;

import ValnoVik.AppOptions;

import connection.IKernelEventListener;
import connection.KernelEvent;

import java.awt.BorderLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows the progress of a connection to the board and closes once it is made or has failed.
 */
public class ConnectDialog extends JDialog implements IKernelEventListener
{
    public JProgressBar prgConnect;
    public JLabel lblStep;

    public ConnectDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle messages = ResourceBundle.getBundle("nodes.resources/MessagesBundle",
                new Locale(options.language, options.country));
        setTitle(messages.getString("conndlg_title"));

        prgConnect = new JProgressBar(0, 100);
        prgConnect.setStringPainted(true);
        lblStep = new JLabel(" ");
        getContentPane().add(lblStep, BorderLayout.NORTH);
        getContentPane().add(prgConnect, BorderLayout.CENTER);
        ((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setSize(350, 110);
        setLocationRelativeTo(parent);
    }

    @Override
    public void kernelEventOccurred(KernelEvent evt)
    {
        final String type = evt.getEventType();
        final int value = evt.getValue();
        final String step = evt.getEventMessage();
        // The values are copied into final locals, and invokeLater runs the widget changes on the
        // Swing event thread, whatever thread fires the event.
        SwingUtilities.invokeLater(() -> {
            // Types are compared by exact string. The value is shown against the bar's range of 0
            // to 100.
            if (type.equals("Kernel Connecting Progress"))
            {
                prgConnect.setValue(value);
                lblStep.setText(step);
            }
            else if (type.equals("Serial Kernel Connected") || type.equals("Connection failed"))
            {
                // If the dialog is modal, hiding it returns the caller that is waiting in
                // setVisible(true). Success and failure close it in the same way.
                setVisible(false);
                dispose();
            }
        });
    }
}
