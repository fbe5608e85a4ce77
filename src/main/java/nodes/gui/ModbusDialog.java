package nodes.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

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

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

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
    final BlockDialogSupport.FieldChangeListener fcl = new BlockDialogSupport.FieldChangeListener(this::changed);

    public ModbusDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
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

        JPanel pnlMain = new JPanel(new GridBagLayout());
        addRow(pnlMain, new JLabel("Address :"), txtAddress);
        addRow(pnlMain, new JLabel(""), indexLabel);
        addRow(pnlMain, new JLabel("Port :"), comboPort);
        addRow(pnlMain, new JLabel("Slave address :"), spnrSlaveAddr);
        addRow(pnlMain, new JLabel("Register address :"), txtRegAddress);
        addRow(pnlMain, lblRegDefaultVal, spnrRegDefaultVal);

        pnlModbus = new JPanel(new GridBagLayout());
        addRow(pnlModbus, new JLabel("Modbus function :"), comboModbusFunction);
        addRow(pnlModbus, new JLabel("Master timeout (ms) :"), txtMasterTimeout);

        pnlScaling = new JPanel(new GridBagLayout());
        pnlScaling.setBorder(BorderFactory.createTitledBorder("Scaling"));
        addRow(pnlScaling, new JLabel("Scaling type :"), comboScalingType);
        addRow(pnlScaling, new JLabel("Decimal places :"), spnrDecimalPlaces);
        addRow(pnlScaling, new JLabel("Min raw :"), txtMinRaw);
        addRow(pnlScaling, new JLabel("Min scaled :"), txtMinScaled);
        addRow(pnlScaling, new JLabel("Max raw :"), txtMaxRaw);
        addRow(pnlScaling, new JLabel("Max scaled :"), txtMaxScaled);

        body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        body.add(pnlMain);
        body.add(pnlModbus);
        body.add(pnlScaling);

        getContentPane().add(body, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        fcl.listen(txtAddress, comboPort, spnrSlaveAddr, txtRegAddress, spnrRegDefaultVal, comboModbusFunction,
                txtMasterTimeout, comboScalingType, spnrDecimalPlaces, txtMinRaw, txtMinScaled, txtMaxRaw, txtMaxScaled);
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Values the block writes while the dialog is hidden are not edits.
     */
    private void changed() {
        if (isShowing()) fieldChanged = true;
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
