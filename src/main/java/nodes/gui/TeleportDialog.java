package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog of the teleport blocks: the address, the teleported register's address,
 * the update interval and the continuous write switch. Teleport IN hides the last two.
 */
public class TeleportDialog extends JDialog {

    public static final int RET_CANCEL = BlockDialogSupport.RET_CANCEL;
    public static final int RET_OK = BlockDialogSupport.RET_OK;

    private int exitStatus = RET_CANCEL;

    /** Set by any edit made while the dialog is shown. */
    public boolean fieldChanged = false;

    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JTextField txtRegAddress = new JTextField(8);
    public JLabel jLabel2 = new JLabel("Update Interval (ms) :");
    public JTextField txtUpdateInterval = new JTextField(8);
    public JCheckBox chkContWrite = new JCheckBox("Continuous Write");
    private JButton btnOk = new JButton("OK");
    private JButton btnCancel = new JButton("Cancel");

    public TeleportDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        BlockDialogSupport.onEdit(this::changed, txtAddress, txtRegAddress, txtUpdateInterval, chkContWrite);
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(new JLabel("Register Address :"), txtRegAddress),
                row(jLabel2, txtUpdateInterval),
                row(chkContWrite)), BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        setSize(420, 220);
        setLocationRelativeTo(parent);
    }

    private void changed() {
        if (isVisible()) {
            fieldChanged = true;
        }
    }

    private void doClose(int status) {
        exitStatus = status;
        setVisible(false);
    }

    /**
     * Enables or disables the address, the update interval and the continuous write switch; the
     * blocks set the register address's state themselves.
     */
    public void enableFields(boolean enable) {
        txtAddress.setEnabled(enable);
        txtUpdateInterval.setEnabled(enable);
        chkContWrite.setEnabled(enable);
    }

    /**
     * @return RET_OK when the dialog was closed with OK, else RET_CANCEL
     */
    public int getExitStatus() {
        return exitStatus;
    }
}
