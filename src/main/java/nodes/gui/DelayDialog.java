/*
 * Lays out the block form: the address with its in-use label, the delay spinner, a time-base combo
 * and one or two default-value fields, with OK and Cancel below. Every editable field reports
 * edits to changed(), and the address is also checked against parentNode. The buttons close the
 * dialog with RET_OK or RET_CANCEL.
 */
package nodes.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog shared by the Delay, MovingAverage, PWM and SampleAndHold blocks. Each block
 * sets the labels, hides what it does not use, calls showDialog and reads the fields back when
 * getReturnStatus() is RET_OK.
 */
public class DelayDialog extends BlockDialogSupport.BlockDialog {

    GenericNode parentNode;

    public DelayDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, true);
        // Assigned before initComponents, so checkAddress receives the block and not null.
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
        lblRit = new JLabel("Delay :");
        // Starts at 1, never goes below 0, has no upper limit and steps by 1.
        spnrDelay = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(0), null, Integer.valueOf(1)));
        // Created without items, so any time base it lists must be added from outside.
        comboTimeBase = new JComboBox();
        lblDefVal = new JLabel("Default Value :");
        txtDefVal = new JTextField(8);
        jLabel2 = new JLabel("Default Value :");
        txtExtraDef = new JTextField(8);
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        // Only MovingAverage shows the extra default value.
        jLabel2.setVisible(false);
        txtExtraDef.setVisible(false);

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Address :"), txtAddress);
        addRow(form, new JLabel(""), indexLabel);
        addRow(form, lblRit, spnrDelay);
        addRow(form, new JLabel(""), comboTimeBase);
        addRow(form, lblDefVal, txtDefVal);
        addRow(form, jLabel2, txtExtraDef);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        // Labels and buttons are not listed, so only edits to the value fields count as changes.
        new BlockDialogSupport.FieldChangeListener(this::changed).listen(txtAddress, spnrDelay, comboTimeBase, txtDefVal, txtExtraDef);
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        // Sizes the dialog to its rows before the next line centres it on the screen; centring an
        // unsized dialog would place it wrongly.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Shows the dialog; when modal it returns once OK or Cancel closes it.
     */
    public void showDialog() {
        setVisible(true);
    }

    public JButton btnCancel;
    public JButton btnOk;
    public JComboBox comboTimeBase;
    public JLabel indexLabel;
    /**
     * Label of txtExtraDef; it is hidden and shown together with that field.
     */
    public JLabel jLabel2;
    public JLabel lblDefVal;
    public JLabel lblRit;
    public JSpinner spnrDelay;
    public JTextField txtAddress;
    public JTextField txtDefVal;
    public JTextField txtExtraDef;
}
