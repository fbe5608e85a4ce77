/*
 * Builds a small window with a message line above a progress bar and a Cancel button below it. All
 * three parts are public, so other code sets the text and value and attaches its own cancel
 * action.
 */
package nodes.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the progress of reading chart data from the project database, with a button to cancel it.
 */
public class ChartDBProgressFrame extends JFrame {

    public JLabel lblMessageLabel = new JLabel(" ");
    /**
     * Runs from 0 to 100, so the value set on it reads as a percentage.
     */
    public JProgressBar prgBarProgBar = new JProgressBar(0, 100);
    public JButton btnCancel = new JButton("Annulla");

    public ChartDBProgressFrame() {
        setTitle("Data Chart");
        // Closing the window only hides it, so the same frame and its listeners can be shown
        // again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(lblMessageLabel, BorderLayout.NORTH);
        content.add(prgBarProgBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(btnCancel);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(350, 130);
    }
}
