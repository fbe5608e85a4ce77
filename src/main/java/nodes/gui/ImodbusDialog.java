package nodes.gui;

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
 * Properties dialog of the IModbus block. retVal is "Ok" after OK and "Cancel" otherwise; the block
 * reads the fields back after "Ok" when fieldChanged is set.
 */
public class ImodbusDialog extends javax.swing.JDialog {

    public String retVal = "Cancel";
    /**
     * Set by any edit made while the dialog is shown; cleared each time it is shown.
     */
    public boolean fieldChanged = false;
    GenericNode parentNode;

    public ImodbusDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        lblAddressError = new JLabel("Address already in use");
        comboPort = new JComboBox(new String[]{"RS1", "RS2"});
        spnrAddress = new JSpinner(new SpinnerNumberModel(247, 0, 255, 1));
        spnrNumSplit = new JSpinner(new SpinnerNumberModel(Integer.valueOf(64), Integer.valueOf(1), null, Integer.valueOf(1)));
        spnrScanInterval = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1000), Integer.valueOf(0), null, Integer.valueOf(1)));
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("IModbus");
        lblAddressError.setForeground(Color.RED);
        lblAddressError.setVisible(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), lblAddressError);
        row(form, new JLabel("Port :"), comboPort);
        row(form, new JLabel("Slave address :"), spnrAddress);
        row(form, new JLabel("Number of splits :"), spnrNumSplit);
        row(form, new JLabel("Scan interval (ms) :"), spnrScanInterval);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        FieldChangeListener fcl = new FieldChangeListener();
        comboPort.addActionListener(fcl);
        spnrAddress.addChangeListener(fcl);
        spnrNumSplit.addChangeListener(fcl);
        spnrScanInterval.addChangeListener(fcl);
        txtAddress.getDocument().addDocumentListener(new AddressListener());
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose("Ok");
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose("Cancel");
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
     * Values the block writes while the dialog is hidden are not edits.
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
     * An edited address shows lblAddressError while it is empty or already used by another block.
     */
    class AddressListener extends FieldChangeListener {
        @Override
        void changed() {
            if (!isShowing()) return;
            fieldChanged = true;
            String text = txtAddress.getText();
            lblAddressError.setVisible(text.equals("") || (parentNode != null && parentNode.controlAddress(text, false)));
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            retVal = "Cancel";
            fieldChanged = false;
            pack();
        }
        super.setVisible(b);
    }

    private void doClose(String ret) {
        retVal = ret;
        setVisible(false);
    }

    public JButton btnCancel;
    public JButton btnOk;
    public JComboBox comboPort;
    public JLabel lblAddressError;
    public JSpinner spnrAddress;
    public JSpinner spnrNumSplit;
    public JSpinner spnrScanInterval;
    public JTextField txtAddress;
}
