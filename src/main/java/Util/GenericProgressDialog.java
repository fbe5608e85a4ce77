package Util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small window that shows the progress of a long job: a message, a block count and a bar from
 * 0 to 100. Its callers set the three public components.
 */
public class GenericProgressDialog extends JDialog {

    public JLabel lblMessageLabel = new JLabel(" ");
    public JLabel lblNofBlocks = new JLabel(" ");
    public JProgressBar prgBarProgBar = new JProgressBar(0, 100);

    public GenericProgressDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        prgBarProgBar.setStringPainted(true);
        JPanel labels = new JPanel(new GridLayout(2, 1, 4, 4));
        labels.add(lblMessageLabel);
        labels.add(lblNofBlocks);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(labels, BorderLayout.CENTER);
        panel.add(prgBarProgBar, BorderLayout.SOUTH);
        getContentPane().add(panel);
        setSize(360, 130);
    }
}
