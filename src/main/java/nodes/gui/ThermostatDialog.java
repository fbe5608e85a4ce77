/*
 * Builds the Thermostat form of eleven rows: the address, nine text fields and the Summer switch.
 * OK and Cancel close through doClose with RET_OK or RET_CANCEL, and every control except the two
 * buttons reports its edits to changed().
 */
package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog of the Thermostat block: the address and the block's parameters, in the
 * block's order.
 */
public class ThermostatDialog extends BlockDialogSupport.BlockDialog {

    /**
     * These are public so the block can fill each field before showing the dialog and read it back
     * after OK.
     */
    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JTextField txtSetTemp = new JTextField(8);
    public JTextField txtSetUmid = new JTextField(8);
    public JCheckBox chkSummer = new JCheckBox("Summer");
    public JTextField txtIstTemp = new JTextField(8);
    public JTextField txtIstUmid = new JTextField(8);
    public JTextField txtTSicRug = new JTextField(8);
    public JTextField txtMaxTRug = new JTextField(8);
    public JTextField txtRitRug = new JTextField(8);
    public JTextField txtDeltaDeuOff = new JTextField(8);
    public JTextField txtDeuID = new JTextField(8);
    /**
     * Unlike the fields, the buttons are private, so the block learns the outcome only through the
     * status that doClose records.
     */
    private JButton btnOk = new JButton("OK");
    private JButton btnCancel = new JButton("Cancel");

    public ThermostatDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        BlockDialogSupport.onEdit(this::changed, txtAddress, txtSetTemp, txtSetUmid, chkSummer, txtIstTemp, txtIstUmid,
                txtTSicRug, txtMaxTRug, txtRitRug, txtDeltaDeuOff, txtDeuID);
        // The supplied action closes with RET_CANCEL, the same outcome as the Cancel button.
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        // A new parameter needs its field added both here and to the onEdit list above; otherwise
        // its edits are not reported to changed().
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(new JLabel("Temp. Set :"), txtSetTemp),
                row(new JLabel("Umid. Set :"), txtSetUmid),
                row(chkSummer),
                row(new JLabel("Temp. Hyst. :"), txtIstTemp),
                row(new JLabel("Umid. Hyst. :"), txtIstUmid),
                row(new JLabel("Sic. T Rug. :"), txtTSicRug),
                row(new JLabel("Max T Rug. :"), txtMaxTRug),
                row(new JLabel("Rit. Rug. :"), txtRitRug),
                row(new JLabel("Delta Deu. Off :"), txtDeltaDeuOff),
                row(new JLabel("Deu. ID :"), txtDeuID)), BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        // pack() runs after the rows are added, so the size fits all eleven of them;
        // setLocationRelativeTo follows it so centring over the parent uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }
}
