/*
 * Collects the scaling settings as public fields that the caller fills before showing the dialog
 * and reads after it closes. The caller decides from returnStatus whether to keep the values:
 * showing the dialog resets it to RET_CANCEL, and only the OK button sets RET_OK before hiding.
 * Because closing the window only hides it, the same instance and its field values can be shown
 * again.
 */
package nodes.gui;

import static nodes.gui.BlockDialogSupport.addRow;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Scaling settings of the ModbusStation block, opened from its dialog's Scaling button.
 * returnStatus is 1 after OK and 0 after Cancel or closing the window.
 */
public class ScalingPanel extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * Starts as RET_CANCEL and is set back to it on every show, so a stale RET_OK from an earlier
     * run is never read.
     */
    public int returnStatus = RET_CANCEL;

    public ScalingPanel(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        // Index 0 is the float value as read, index 1 the user's scaling below.
        comboScalingType = new JComboBox(new String[]{"Float", "User"});
        // Starts at 1 decimal place, allows 0 to 10, step 1.
        spnrDecimalPlaces = new JSpinner(new SpinnerNumberModel(1, 0, 10, 1));
        txtMinRaw = new JTextField(8);
        txtMinScaled = new JTextField(8);
        txtMaxRaw = new JTextField(8);
        txtMaxScaled = new JTextField(8);
        chkScaleOut = new JCheckBox("Do not scale the values sent on the Modbus line");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        // Hiding instead of disposing keeps the instance reusable; the window's close button
        // leaves returnStatus at RET_CANCEL, since only doClose changes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Scaling");

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Scaling type :"), comboScalingType);
        addRow(form, new JLabel("Decimal places :"), spnrDecimalPlaces);
        addRow(form, new JLabel("Min raw :"), txtMinRaw);
        addRow(form, new JLabel("Min scaled :"), txtMinScaled);
        addRow(form, new JLabel("Max raw :"), txtMaxRaw);
        addRow(form, new JLabel("Max scaled :"), txtMaxScaled);
        // The empty label fills the label column so the checkbox lines up with the other inputs.
        addRow(form, new JLabel(""), chkScaleOut);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose(RET_OK);
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        pack();
        // A null reference centres the dialog on the screen rather than on the parent.
        setLocationRelativeTo(null);
    }

    @Override
    public void setVisible(boolean b) {
        // Reset only when showing; hiding through doClose must keep the status it has just set.
        if (b) {
            returnStatus = RET_CANCEL;
        }
        super.setVisible(b);
    }

    /**
     * The status is stored before hiding because, for a modal dialog, hiding lets the caller's
     * setVisible(true) return and read returnStatus at once.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
    }

    public JButton btnCancel;
    public JButton btnOk;
    public JCheckBox chkScaleOut;
    public JComboBox comboScalingType;
    public JSpinner spnrDecimalPlaces;
    public JTextField txtMaxRaw;
    public JTextField txtMaxScaled;
    public JTextField txtMinRaw;
    public JTextField txtMinScaled;
}
