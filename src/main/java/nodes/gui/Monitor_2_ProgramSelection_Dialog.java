package nodes.gui;

import ValnoVik.AppOptions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses the programs a monitor menu or variable belongs to. The item's program field is a bit
 * mask that the block writes from bit 2 of the item's configuration word, below the binary type at
 * bit 8, so it holds six programs: bit 0 is program 1. getProgramAssignement returns the mask as
 * decimal text; after Cancel it is the mask given to showDialog.
 */
public class Monitor_2_ProgramSelection_Dialog extends javax.swing.JDialog {

    public static final int NUM_OF_PROGRAMS = 6;

    public JCheckBox[] chkProgram = new JCheckBox[NUM_OF_PROGRAMS];
    public JButton btnOK;
    public JButton btnCancel;
    private JLabel lblItem = new JLabel();
    private int program;

    public Monitor_2_ProgramSelection_Dialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));

        setTitle(message.getString("programSelection"));
        JPanel pnlPrograms = new JPanel(new GridLayout(0, 1));
        pnlPrograms.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        pnlPrograms.add(lblItem);
        for (int i = 0; i < NUM_OF_PROGRAMS; i++) {
            chkProgram[i] = new JCheckBox(message.getString("programma") + " " + (i + 1));
            pnlPrograms.add(chkProgram[i]);
        }

        btnOK = new JButton("OK");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                program = 0;
                for (int i = 0; i < NUM_OF_PROGRAMS; i++) {
                    if (chkProgram[i].isSelected()) {
                        program |= 1 << i;
                    }
                }
                setVisible(false);
            }
        });
        btnCancel = new JButton(message.getString("cancel"));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnOK);
        pnlButtons.add(btnCancel);

        getContentPane().add(pnlPrograms, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Shows the item's label and ticks the programs set in its mask; a modal dialog returns when
     * OK or Cancel is pressed.
     */
    public void showDialog(String label, int program) {
        this.program = program;
        lblItem.setText(label);
        for (int i = 0; i < NUM_OF_PROGRAMS; i++) {
            chkProgram[i].setSelected((program & (1 << i)) != 0);
        }
        pack();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    public String getProgramAssignement() {
        return "" + program;
    }
}
