/*
 * Builds a form of address, port, slave address, number of splits and scan interval, with OK and
 * Cancel, directly on JDialog. Each showing resets retVal and fieldChanged. An edit sets
 * fieldChanged only while the dialog is on screen. The buttons store "Ok" or "Cancel" and then
 * hide the dialog, while closing the window hides it and leaves retVal at "Cancel".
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
 * Properties dialog of the IModbus block. retVal is "Ok" after OK and "Cancel" otherwise; the block
 * reads the fields back after "Ok" when fieldChanged is set.
 */
public class ImodbusDialog extends javax.swing.JDialog {

    /**
     * Starts as "Cancel", so a dialog closed from the window frame reads as cancelled.
     */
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
        lblAddressError = BlockDialogSupport.indexLabel("Address already in use");
        comboPort = new JComboBox(new String[]{"RS1", "RS2"});
        // Starts at 247 and allows from 0 to 255.
        spnrAddress = new JSpinner(new SpinnerNumberModel(247, 0, 255, 1));
        // Starts at 64, must be at least 1 and has no upper limit.
        spnrNumSplit = new JSpinner(new SpinnerNumberModel(Integer.valueOf(64), Integer.valueOf(1), null, Integer.valueOf(1)));
        // Starts at 1000 ms; 0 is allowed and there is no upper limit.
        spnrScanInterval = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1000), Integer.valueOf(0), null, Integer.valueOf(1)));
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("IModbus");

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Address :"), txtAddress);
        addRow(form, new JLabel(""), lblAddressError);
        addRow(form, new JLabel("Port :"), comboPort);
        addRow(form, new JLabel("Slave address :"), spnrAddress);
        addRow(form, new JLabel("Number of splits :"), spnrNumSplit);
        addRow(form, new JLabel("Scan interval (ms) :"), spnrScanInterval);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        new BlockDialogSupport.FieldChangeListener(this::changed).listen(txtAddress, comboPort, spnrAddress, spnrNumSplit,
                spnrScanInterval);
        // parentNode is assigned before initComponents runs, so the check receives the block.
        BlockDialogSupport.checkAddress(this, txtAddress, lblAddressError, parentNode);
        btnOk.addActionListener(e -> doClose("Ok"));
        btnCancel.addActionListener(e -> doClose("Cancel"));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Values the block writes while the dialog is hidden are not edits.
     */
    private void changed() {
        if (isShowing()) fieldChanged = true;
    }

    @Override
    public void setVisible(boolean b) {
        // Only showing resets the state; hiding keeps retVal and fieldChanged for the caller to
        // read once a modal setVisible(true) returns.
        if (b) {
            retVal = "Cancel";
            fieldChanged = false;
            // Repacks on each showing, so the size follows what the fields hold at that moment.
            pack();
        }
        super.setVisible(b);
    }

    private void doClose(String ret) {
        // Set before hiding, because hiding a modal dialog lets the blocked setVisible(true) call
        // return, and the caller reads retVal right after.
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
