package nodes.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the Hysteresys2 block. The block listens to btnOk and btnCancel itself: it
 * checks the fields, and it hides the dialog. OK and Cancel here only set the return status. The
 * block turns the edit listeners off with removeListeners while it writes the fields, and back on
 * with addListeners, so fieldChanged reports the user's edits only.
 */
public class HysteresisDialog2 extends BlockDialogSupport.BlockDialog {

    GenericNode parentNode;
    private final BlockDialogSupport.FieldChangeListener fcl = new BlockDialogSupport.FieldChangeListener(() -> fieldChanged = true);

    public HysteresisDialog2(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, true);
        this.parentNode = parentNode;
        initComponents();
        // The block's handler for btnRead asks the board for the parameters.
        if (parentNode instanceof ActionListener) {
            btnRead.addActionListener((ActionListener) parentNode);
        }
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
        txtSetpoint = new JTextField(8);
        txtBandPlus = new JTextField(8);
        txtBandMinus = new JTextField(8);
        txtMinOut = new JTextField(8);
        txtMaxOut = new JTextField(8);
        checkInvertLevels = new JCheckBox("Invert levels");
        btnRead = new JButton("Read");
        btnSend = new JButton("Send");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Hysteresis");

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Address :"), txtAddress);
        addRow(form, new JLabel(""), indexLabel);
        addRow(form, new JLabel("Setpoint :"), txtSetpoint);
        addRow(form, new JLabel("Band + :"), txtBandPlus);
        addRow(form, new JLabel("Band - :"), txtBandMinus);
        addRow(form, new JLabel("Min output :"), txtMinOut);
        addRow(form, new JLabel("Max output :"), txtMaxOut);
        addRow(form, new JLabel(""), checkInvertLevels);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnRead, btnSend, btnOk, btnCancel), BorderLayout.SOUTH);

        new BlockDialogSupport.FieldChangeListener(this::changed).listen(txtAddress);
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        btnOk.addActionListener(e -> returnStatus = RET_OK);
        btnCancel.addActionListener(e -> {
            returnStatus = RET_CANCEL;
            setVisible(false);
        });
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * From now on, edits of the parameters set fieldChanged.
     */
    public void addListeners() {
        fcl.listen(txtSetpoint, txtBandPlus, txtBandMinus, txtMinOut, txtMaxOut, checkInvertLevels);
    }

    /**
     * Edits of the parameters no longer set fieldChanged until addListeners is called.
     */
    public void removeListeners() {
        fcl.unlisten(txtSetpoint, txtBandPlus, txtBandMinus, txtMinOut, txtMaxOut, checkInvertLevels);
    }

    public JButton btnCancel;
    public JButton btnOk;
    public JButton btnRead;
    public JButton btnSend;
    public JCheckBox checkInvertLevels;
    public JLabel indexLabel;
    public JTextField txtAddress;
    public JTextField txtBandMinus;
    public JTextField txtBandPlus;
    public JTextField txtMaxOut;
    public JTextField txtMinOut;
    public JTextField txtSetpoint;
}
