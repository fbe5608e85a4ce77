/*
 * Builds the PID block's editor as one column of labelled rows with OK and Cancel below. The block
 * writes and reads the public fields; OK and Cancel both close through doClose, returning RET_OK
 * or RET_CANCEL. Every input component, the Summer checkbox and the scale factor combo included,
 * calls changed when edited. The two KP, TI and TD triples are separate fields laid out one after
 * the other.
 */
package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog of the PID block: the address, the setpoint with its high and low limits,
 * the summer switch, the two sets of KP, TI and TD, and the error scale factor whose index the
 * block stores.
 */
public class PidEXPropertiesDialog extends BlockDialogSupport.BlockDialog {

    public JTextField txtAddress = new JTextField(8);
    /**
     * Public here, so code outside the dialog can reach the label that setup is given alongside
     * the address field.
     */
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JTextField txtSetpoint = new JTextField(8);
    public JTextField txtSetpointH = new JTextField(8);
    public JTextField txtSetpointL = new JTextField(8);
    /**
     * Its text is the fixed word Summer and it sits alone in its row, with no label beside it.
     */
    public JCheckBox checkSummer = new JCheckBox("Summer");
    public JTextField txtKP1 = new JTextField(8);
    public JTextField txtTI1 = new JTextField(8);
    public JTextField txtTD1 = new JTextField(8);
    public JTextField txtKP2 = new JTextField(8);
    public JTextField txtTI2 = new JTextField(8);
    public JTextField txtTD2 = new JTextField(8);
    /** In the order of the block's kpScaleFactors. */
    public JComboBox<Object> comboScaleFactor = new JComboBox<>(new Object[] {"1", "10", "100", "1000", "10000"});
    private JButton btnOk = new JButton("OK");
    private JButton btnCancel = new JButton("Cancel");

    public PidEXPropertiesDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        // The checkbox and the combo are listed with the text fields, so ticking Summer or
        // choosing another scale factor is also reported as an edit.
        BlockDialogSupport.onEdit(this::changed, txtAddress, txtSetpoint, txtSetpointH, txtSetpointL, checkSummer,
                txtKP1, txtTI1, txtTD1, txtKP2, txtTI2, txtTD2, comboScaleFactor);
        // The callback passed to setup closes the dialog with RET_CANCEL, as the Cancel button
        // does.
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        // The rows appear in this order top to bottom; moving one changes only the layout, since
        // the block reaches each component through its field.
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(new JLabel("Setpoint :"), txtSetpoint),
                row(new JLabel("Setpoint High :"), txtSetpointH),
                row(new JLabel("Setpoint Low :"), txtSetpointL),
                row(checkSummer),
                row(new JLabel("KP 1 :"), txtKP1),
                row(new JLabel("TI 1 :"), txtTI1),
                row(new JLabel("TD 1 :"), txtTD1),
                row(new JLabel("KP 2 :"), txtKP2),
                row(new JLabel("TI 2 :"), txtTI2),
                row(new JLabel("TD 2 :"), txtTD2),
                row(new JLabel("Error Scale Factor :"), comboScaleFactor)), BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        // pack() sizes the window to the form, as there is no table whose size could change.
        pack();
        setLocationRelativeTo(parent);
    }
}
