package connection.gui;

import ValnoVik.AppOptions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Log of the errors met while talking to the board: failed connections, timeouts and the
 * board's ERROR replies. Closing it only hides it; the log is kept.
 */
public class ErrorDialog extends JDialog
{
    public JTextArea txtErrors;
    public JButton btnClear;

    public ErrorDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle messages = ResourceBundle.getBundle("nodes.resources/MessagesBundle",
                new Locale(options.language, options.country));
        setTitle(messages.getString("er"));

        txtErrors = new JTextArea(15, 60);
        txtErrors.setEditable(false);
        btnClear = new JButton(messages.getString("errdlg_clear"));
        btnClear.addActionListener(e -> txtErrors.setText(""));
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnClear);

        getContentPane().add(new JScrollPane(txtErrors), BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Appends one line with the time it happened. */
    public void addError(String error)
    {
        txtErrors.append(new Date().toString() + " " + error + "\n");
    }
}
