package nodes.gui;

import Util.FieldChecker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.devices.GenericNode;

/**
 * Properties dialog of the three-point controller block (C3PointCtrl_2). The block fills the
 * fields, shows the dialog and, on RET_OK, applies the fields only when checkFields() accepts them.
 */
public class C3Point2Dialog extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    private int returnStatus = RET_CANCEL;
    GenericNode parentNode;

    public C3Point2Dialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        txtSetpoint = new JTextField(8);
        txtBand = new JTextField(8);
        txtNullzone = new JTextField(8);
        txtCourseTime = new JTextField(8);
        checkSummer = new JCheckBox("Summer");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("3 Point V2");
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), indexLabel);
        row(form, new JLabel("Setpoint :"), txtSetpoint);
        row(form, new JLabel("Band :"), txtBand);
        row(form, new JLabel("Null zone :"), txtNullzone);
        row(form, new JLabel("Course time (s) :"), txtCourseTime);
        row(form, new JLabel(""), checkSummer);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        txtAddress.getDocument().addDocumentListener(new AddressListener());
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

    /**
     * An edited address shows indexLabel while it is empty or already used by another block.
     */
    class AddressListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) { control(); }
        public void removeUpdate(DocumentEvent e) { control(); }
        public void changedUpdate(DocumentEvent e) { control(); }
        void control() {
            if (!isShowing()) return;
            String text = txtAddress.getText();
            indexLabel.setVisible(text.equals("") || (parentNode != null && parentNode.controlAddress(text, false)));
        }
    }

    /**
     * Checks that the parameters are numbers, telling the user which one is not.
     * @return true when every parameter field holds a number
     */
    public boolean checkFields() {
        return FieldChecker.checkStringIsNumeric(txtSetpoint.getText(), "Setpoint Errato")
                && FieldChecker.checkStringIsNumeric(txtBand.getText(), "Band Errato")
                && FieldChecker.checkStringIsNumeric(txtNullzone.getText(), "Null zone Errato")
                && FieldChecker.checkStringIsNumeric(txtCourseTime.getText(), "Course time Errato");
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            returnStatus = RET_CANCEL;
            pack();
        }
        super.setVisible(b);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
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
