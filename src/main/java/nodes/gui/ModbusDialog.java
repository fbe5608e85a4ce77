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
import javax.swing.BoxLayout;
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
 * Properties dialog of the Modbus IN/OUT blocks (also used by RemoteChrono): port, slave, register,
 * Modbus function, master timeout and the scaling of the value. OK and Cancel close the dialog; the
 * block reads the fields back when getExitStatus() is 1 and fieldChanged is set.
 */
public class ModbusDialog extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    private int exitStatus = RET_CANCEL;
    /**
     * Set by any edit made while the dialog is shown; cleared each time it is shown.
     */
    public boolean fieldChanged = false;
    GenericNode parentNode;
    /**
     * The dialog's panels, top to bottom; GatewayDialog adds its own before the buttons.
     */
    JPanel body;
    /**
     * Holds the Modbus function and the master timeout.
     */
    JPanel pnlModbus;
    final FieldChangeListener fcl = new FieldChangeListener();

    public ModbusDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        comboPort = new JComboBox(new String[]{"RS1", "RS2"});
        spnrSlaveAddr = new JSpinner(new SpinnerNumberModel(254, 0, 255, 1));
        txtRegAddress = new JTextField(8);
        lblRegDefaultVal = new JLabel("Default value :");
        spnrRegDefaultVal = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
        // The block stores the selected index + 1, so the entries run from function 01 up.
        comboModbusFunction = new JComboBox(new String[]{"01 - Read Coil", "02 - Read Discrete", "03 - Read Holding",
            "04 - Read Input", "05 - Force Single Coil", "06 - Preset Single Register"});
        txtMasterTimeout = new JTextField(8);
        // Index 0 is the float value as read, index 1 the user's scaling below.
        comboScalingType = new JComboBox(new String[]{"Float", "User"});
        spnrDecimalPlaces = new JSpinner(new SpinnerNumberModel(1, 0, 10, 1));
        txtMinRaw = new JTextField(8);
        txtMinScaled = new JTextField(8);
        txtMaxRaw = new JTextField(8);
        txtMaxScaled = new JTextField(8);
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);

        JPanel pnlMain = new JPanel(new GridBagLayout());
        row(pnlMain, new JLabel("Address :"), txtAddress);
        row(pnlMain, new JLabel(""), indexLabel);
        row(pnlMain, new JLabel("Port :"), comboPort);
        row(pnlMain, new JLabel("Slave address :"), spnrSlaveAddr);
        row(pnlMain, new JLabel("Register address :"), txtRegAddress);
        row(pnlMain, lblRegDefaultVal, spnrRegDefaultVal);

        pnlModbus = new JPanel(new GridBagLayout());
        row(pnlModbus, new JLabel("Modbus function :"), comboModbusFunction);
        row(pnlModbus, new JLabel("Master timeout (ms) :"), txtMasterTimeout);

        pnlScaling = new JPanel(new GridBagLayout());
        pnlScaling.setBorder(BorderFactory.createTitledBorder("Scaling"));
        row(pnlScaling, new JLabel("Scaling type :"), comboScalingType);
        row(pnlScaling, new JLabel("Decimal places :"), spnrDecimalPlaces);
        row(pnlScaling, new JLabel("Min raw :"), txtMinRaw);
        row(pnlScaling, new JLabel("Min scaled :"), txtMinScaled);
        row(pnlScaling, new JLabel("Max raw :"), txtMaxRaw);
        row(pnlScaling, new JLabel("Max scaled :"), txtMaxScaled);

        body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        body.add(pnlMain);
        body.add(pnlModbus);
        body.add(pnlScaling);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(body, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        listen(comboPort, spnrSlaveAddr, txtRegAddress, spnrRegDefaultVal, comboModbusFunction, txtMasterTimeout,
                comboScalingType, spnrDecimalPlaces, txtMinRaw, txtMinScaled, txtMaxRaw, txtMaxScaled);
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
    static void row(JPanel form, JComponent label, JComponent field) {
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

    void listen(JComponent... fields) {
        for (JComponent f : fields) {
            if (f instanceof JTextField) ((JTextField) f).getDocument().addDocumentListener(fcl);
            else if (f instanceof JSpinner) ((JSpinner) f).addChangeListener(fcl);
            else if (f instanceof JComboBox) ((JComboBox) f).addActionListener(fcl);
            else if (f instanceof AbstractButton) ((AbstractButton) f).addActionListener(fcl);
        }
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

    /**
     * Enables or disables every field the user can edit.
     */
    public void enableFields(boolean enable) {
        for (JComponent c : new JComponent[]{txtAddress, comboPort, spnrSlaveAddr, txtRegAddress, spnrRegDefaultVal,
            comboModbusFunction, txtMasterTimeout, comboScalingType, spnrDecimalPlaces, txtMinRaw, txtMinScaled,
            txtMaxRaw, txtMaxScaled}) {
            c.setEnabled(enable);
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            exitStatus = RET_CANCEL;
            fieldChanged = false;
            pack();
        }
        super.setVisible(b);
    }

    /**
     * @return 1 after OK, 0 after Cancel or closing the window
     */
    public int getExitStatus() {
        return exitStatus;
    }

    private void doClose(int status) {
        exitStatus = status;
        setVisible(false);
    }

    public JButton btnCancel;
    public JButton btnOk;
    public JComboBox comboModbusFunction;
    public JComboBox comboPort;
    public JComboBox comboScalingType;
    public JLabel indexLabel;
    public JLabel lblRegDefaultVal;
    public JPanel pnlScaling;
    public JSpinner spnrDecimalPlaces;
    public JSpinner spnrRegDefaultVal;
    public JSpinner spnrSlaveAddr;
    public JTextField txtAddress;
    public JTextField txtMasterTimeout;
    public JTextField txtMaxRaw;
    public JTextField txtMaxScaled;
    public JTextField txtMinRaw;
    public JTextField txtMinScaled;
    public JTextField txtRegAddress;
}
