package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.devices.GenericNode;

/**
 * Properties dialog shared by the Delay, MovingAverage, PWM and SampleAndHold blocks. Each block
 * sets the labels, hides what it does not use, calls showDialog and reads the fields back when
 * getReturnStatus() is RET_OK.
 */
public class DelayDialog extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    private int returnStatus = RET_CANCEL;
    /**
     * Set by any edit made while the dialog is shown; cleared each time it is shown.
     */
    public boolean fieldChanged = false;
    GenericNode parentNode;

    public DelayDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        lblRit = new JLabel("Delay :");
        spnrDelay = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(0), null, Integer.valueOf(1)));
        comboTimeBase = new JComboBox();
        lblDefVal = new JLabel("Default Value :");
        txtDefVal = new JTextField(8);
        jLabel2 = new JLabel("Default Value :");
        txtExtraDef = new JTextField(8);
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);
        // Only MovingAverage shows the extra default value.
        jLabel2.setVisible(false);
        txtExtraDef.setVisible(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), indexLabel);
        row(form, lblRit, spnrDelay);
        row(form, new JLabel(""), comboTimeBase);
        row(form, lblDefVal, txtDefVal);
        row(form, jLabel2, txtExtraDef);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        listen(spnrDelay, comboTimeBase, txtDefVal, txtExtraDef);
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

    private void listen(JComponent... fields) {
        FieldChangeListener fcl = new FieldChangeListener();
        for (JComponent f : fields) {
            if (f instanceof JTextField) ((JTextField) f).getDocument().addDocumentListener(fcl);
            else if (f instanceof JSpinner) ((JSpinner) f).addChangeListener(fcl);
            else if (f instanceof JComboBox) ((JComboBox) f).addActionListener(fcl);
            else if (f instanceof AbstractButton) ((AbstractButton) f).addActionListener(fcl);
        }
    }

    /**
     * Values the blocks write while the dialog is hidden are not edits.
     */
    class FieldChangeListener implements DocumentListener, ChangeListener, ActionListener {
        public void insertUpdate(DocumentEvent e) { changed(); }
        public void removeUpdate(DocumentEvent e) { changed(); }
        public void changedUpdate(DocumentEvent e) { changed(); }
        public void stateChanged(ChangeEvent e) { changed(); }
        public void actionPerformed(ActionEvent e) { changed(); }
        void changed() {
            if (isShowing()) fieldChanged = true;
        }
    }

    /**
     * An edited address shows indexLabel while it is empty or already used by another block.
     */
    class AddressListener extends FieldChangeListener {
        @Override
        void changed() {
            if (!isShowing()) return;
            fieldChanged = true;
            String text = txtAddress.getText();
            indexLabel.setVisible(text.equals("") || (parentNode != null && parentNode.controlAddress(text, false)));
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            returnStatus = RET_CANCEL;
            fieldChanged = false;
            pack();
        }
        super.setVisible(b);
    }

    /**
     * Shows the dialog; when modal it returns once OK or Cancel closes it.
     */
    public void showDialog() {
        setVisible(true);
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
    public JComboBox comboTimeBase;
    public JLabel indexLabel;
    public JLabel jLabel2;
    public JLabel lblDefVal;
    public JLabel lblRit;
    public JSpinner spnrDelay;
    public JTextField txtAddress;
    public JTextField txtDefVal;
    public JTextField txtExtraDef;
}
