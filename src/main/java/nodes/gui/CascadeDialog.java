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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.devices.GenericNode;

/**
 * Properties dialog of the generator cascade block. The block fills the fields, shows the dialog
 * and reads them back when getReturnStatus() is RET_OK and fieldChanged is set. The block listens
 * to btnResetHours itself.
 */
public class CascadeDialog extends javax.swing.JDialog {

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

    public CascadeDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        txtSetTemp = new JTextField(8);
        txtNGc = new JTextField(8);
        txtNGcToReserve = new JTextField(8);
        txtModGcOn = new JTextField(8);
        txtSqzModif = new JTextField(8);
        txtSqzBlocOn = new JTextField(8);
        txtSqzBlocOff = new JTextField(8);
        txtKP = new JTextField(8);
        txtTI = new JTextField(8);
        chkRetainHours = new JCheckBox("Retain hours");
        chkSummer = new JCheckBox("Summer");
        btnResetHours = new JButton("Reset hours");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), indexLabel);
        row(form, new JLabel("Set temperature :"), txtSetTemp);
        row(form, new JLabel("Number of generators :"), txtNGc);
        row(form, new JLabel("Generators in reserve :"), txtNGcToReserve);
        row(form, new JLabel("Modulation to start next generator (%) :"), txtModGcOn);
        row(form, new JLabel("Hours between rotations :"), txtSqzModif);
        row(form, new JLabel("Start delay (s) :"), txtSqzBlocOn);
        row(form, new JLabel("Stop delay (s) :"), txtSqzBlocOff);
        row(form, new JLabel("Kp :"), txtKP);
        row(form, new JLabel("Ti :"), txtTI);
        row(form, chkRetainHours, btnResetHours);
        row(form, new JLabel(""), chkSummer);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        listen(txtSetTemp, txtNGc, txtNGcToReserve, txtModGcOn, txtSqzModif, txtSqzBlocOn, txtSqzBlocOff,
                txtKP, txtTI, chkRetainHours, chkSummer);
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
            else if (f instanceof AbstractButton) ((AbstractButton) f).addActionListener(fcl);
        }
    }

    /**
     * Values the block writes while the dialog is hidden are not edits.
     */
    class FieldChangeListener implements DocumentListener, ActionListener {
        public void insertUpdate(DocumentEvent e) { changed(); }
        public void removeUpdate(DocumentEvent e) { changed(); }
        public void changedUpdate(DocumentEvent e) { changed(); }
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
    public JButton btnResetHours;
    public JCheckBox chkRetainHours;
    public JCheckBox chkSummer;
    public JLabel indexLabel;
    public JTextField txtAddress;
    public JTextField txtKP;
    public JTextField txtModGcOn;
    public JTextField txtNGc;
    public JTextField txtNGcToReserve;
    public JTextField txtSetTemp;
    public JTextField txtSqzBlocOff;
    public JTextField txtSqzBlocOn;
    public JTextField txtSqzModif;
    public JTextField txtTI;
}
