package connection.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A small undecorated notice whose text the caller sets in label; showTimedDialog shows it for a
 * number of seconds.
 */
public class InfoDialog extends JDialog
{
    public JLabel label;

    public InfoDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        setUndecorated(true);
        label = new JLabel(" ", SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(label, BorderLayout.CENTER);
        setSize(300, 80);
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog and hides it after the given seconds. The timer starts before the dialog
     * is shown, so a modal dialog is closed too.
     */
    public void showTimedDialog(int seconds)
    {
        Timer hideTimer = new Timer(seconds * 1000, e -> setVisible(false));
        hideTimer.setRepeats(false);
        hideTimer.start();
        setVisible(true);
    }
}
