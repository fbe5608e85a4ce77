/*
 * Builds the cascade block's form with an address, nine parameter fields, two check boxes and a
 * reset-hours button, and records whether the user edited it. A single FieldChangeListener on the
 * fields and both check boxes calls changed(), which sets fieldChanged only while the dialog is
 * visible. Resetting on show clears that flag and the return status before each showing. The block
 * fills the fields and shows the modal dialog; when it returns, the block sees RET_OK only if OK
 * was pressed, since OK and Cancel both hide it through doClose.
 */
package nodes.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the generator cascade block. The block fills the fields, shows the dialog
 * and reads them back when getReturnStatus() is RET_OK and fieldChanged is set. The block listens
 * to btnResetHours itself.
 */
public class CascadeDialog extends BlockDialogSupport.BlockDialog {

    /**
     * Asked by the address check whether a typed address collides; when null, only an empty
     * address shows indexLabel.
     */
    GenericNode parentNode;

    public CascadeDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        // True: setVisible(true) clears fieldChanged and repacks, so no edit flag carries over
        // from an earlier showing.
        super(parent, modal, true);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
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

        // Closing the window only hides it; with the reset on show, returnStatus then stays
        // RET_CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Address :"), txtAddress);
        addRow(form, new JLabel(""), indexLabel);
        addRow(form, new JLabel("Set temperature :"), txtSetTemp);
        addRow(form, new JLabel("Number of generators :"), txtNGc);
        addRow(form, new JLabel("Generators in reserve :"), txtNGcToReserve);
        addRow(form, new JLabel("Modulation to start next generator (%) :"), txtModGcOn);
        addRow(form, new JLabel("Hours between rotations :"), txtSqzModif);
        addRow(form, new JLabel("Start delay (s) :"), txtSqzBlocOn);
        addRow(form, new JLabel("Stop delay (s) :"), txtSqzBlocOff);
        addRow(form, new JLabel("Kp :"), txtKP);
        addRow(form, new JLabel("Ti :"), txtTI);
        // The check box sits in the label column at its own size, while the reset button fills the
        // second column.
        addRow(form, chkRetainHours, btnResetHours);
        addRow(form, new JLabel(""), chkSummer);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        // Check boxes are AbstractButtons, so listen hooks their actions and a click counts as an
        // edit; btnResetHours is not passed here, so pressing it leaves fieldChanged unchanged.
        new BlockDialogSupport.FieldChangeListener(this::changed).listen(txtAddress, txtSetTemp, txtNGc, txtNGcToReserve,
                txtModGcOn, txtSqzModif, txtSqzBlocOn, txtSqzBlocOff, txtKP, txtTI, chkRetainHours, chkSummer);
        // Shares the address document with the listener above, so one edit both flags the dialog
        // as changed and rechecks the address.
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        // doClose sets the status before hiding, so when the modal setVisible returns, the block
        // sees RET_OK only after OK.
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        pack();
        setLocationRelativeTo(null);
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
