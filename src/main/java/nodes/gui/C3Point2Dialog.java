/*
 * Builds a form with an address, four numeric parameters and a summer flag; OK and Cancel close
 * the dialog themselves. Because the dialog resets on show, each showing starts at RET_CANCEL and
 * repacks. The block therefore reads getReturnStatus() after the modal showing returns. The
 * address label reacts to edits only while the dialog is visible, so values the block writes
 * before showing it leave the label as it was.
 */
package nodes.gui;

import Util.FieldChecker;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the three-point controller block (C3PointCtrl_2). The block fills the
 * fields, shows the dialog and, on RET_OK, applies the fields only when checkFields() accepts them.
 */
public class C3Point2Dialog extends BlockDialogSupport.BlockDialog {

    /**
     * Asked by the address check whether a typed address collides; when null, only an empty
     * address shows indexLabel.
     */
    GenericNode parentNode;

    public C3Point2Dialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        // True: every setVisible(true) resets the return status to RET_CANCEL and repacks, so
        // closing the window, which only hides it, leaves RET_CANCEL.
        super(parent, modal, true);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
        txtSetpoint = new JTextField(8);
        txtBand = new JTextField(8);
        txtNullzone = new JTextField(8);
        txtCourseTime = new JTextField(8);
        checkSummer = new JCheckBox("Summer");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("3 Point V2");

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Address :"), txtAddress);
        // addRow puts each pair at gridy equal to the form's component count (0, 2, 4, ...), so
        // rows keep their order; this blank label places indexLabel under the address field.
        addRow(form, new JLabel(""), indexLabel);
        addRow(form, new JLabel("Setpoint :"), txtSetpoint);
        addRow(form, new JLabel("Band :"), txtBand);
        addRow(form, new JLabel("Null zone :"), txtNullzone);
        addRow(form, new JLabel("Course time (s) :"), txtCourseTime);
        addRow(form, new JLabel(""), checkSummer);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        // Both buttons hide the dialog here rather than through the block, so nothing here stops
        // OK while indexLabel is showing.
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Checks that the parameters are numbers, telling the user which one is not.
     * @return true when every parameter field holds a number
     */
    public boolean checkFields() {
        // The && chain stops at the first failing check; if the setpoint fails, for example, band,
        // null zone and course time are never checked.
        return FieldChecker.checkStringIsNumeric(txtSetpoint.getText(), "Setpoint Errato")
                && FieldChecker.checkStringIsNumeric(txtBand.getText(), "Band Errato")
                && FieldChecker.checkStringIsNumeric(txtNullzone.getText(), "Null zone Errato")
                && FieldChecker.checkStringIsNumeric(txtCourseTime.getText(), "Course time Errato");
    }

    public JButton btnCancel;
    public JButton btnOk;
    public JCheckBox checkSummer;
    public JLabel indexLabel;
    public JTextField txtAddress;
    public JTextField txtBand;
    public JTextField txtCourseTime;
    public JTextField txtNullzone;
    public JTextField txtSetpoint;
}
