package nodes.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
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
    public int returnStatus = RET_CANCEL;

    public ScalingPanel(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        // Index 0 is the float value as read, index 1 the user's scaling below.
        comboScalingType = new JComboBox(new String[]{"Float", "User"});
        spnrDecimalPlaces = new JSpinner(new SpinnerNumberModel(1, 0, 10, 1));
        txtMinRaw = new JTextField(8);
        txtMinScaled = new JTextField(8);
        txtMaxRaw = new JTextField(8);
        txtMaxScaled = new JTextField(8);
        chkScaleOut = new JCheckBox("Do not scale the values sent on the Modbus line");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Scaling");

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Scaling type :"), comboScalingType);
        row(form, new JLabel("Decimal places :"), spnrDecimalPlaces);
        row(form, new JLabel("Min raw :"), txtMinRaw);
        row(form, new JLabel("Min scaled :"), txtMinScaled);
        row(form, new JLabel("Max raw :"), txtMaxRaw);
        row(form, new JLabel("Max scaled :"), txtMaxScaled);
        row(form, new JLabel(""), chkScaleOut);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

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
        setLocationRelativeTo(null);
    }

    /**
     * Adds a label and its field as one row of the form.
     */
    private static void row(JPanel form, JComponent label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = form.getComponentCount();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 4, 3, 4);
        form.add(label, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            returnStatus = RET_CANCEL;
        }
        super.setVisible(b);
    }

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
