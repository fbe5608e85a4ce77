/*
 * Builds the editor of the centralized heater block as a single column of labelled fields with OK
 * and Cancel at the bottom. The block fills the public fields, shows the dialog and reads them
 * back; OK and Cancel close it through doClose with RET_OK or RET_CANCEL. Every text field and the
 * serial port combo report edits through changed. The reset button is laid out last in the form
 * and gets no listener here, so any action on it comes from the block.
 */
package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog of the centralized heater block: the address, the block's parameters in
 * the block's order, the serial port (index 0 is port 1) and the hours reset, which the block
 * handles as listener on btnResetHours.
 */
public class RadiantCentralizzatoDialog extends BlockDialogSupport.BlockDialog {

    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JTextField txtSetTemp = new JTextField(8);
    public JTextField txtSetTempACS = new JTextField(8);
    /**
     * Not given to onEdit below, so pressing it is not reported through changed by this class.
     */
    public JButton btnResetHours = new JButton("Reset Hours");
    public JTextField txtModGcMax = new JTextField(8);
    public JTextField txtModGcOn = new JTextField(8);
    public JTextField txtModGcOff = new JTextField(8);
    public JTextField txtModGcMin = new JTextField(8);
    public JTextField txtNGcACS = new JTextField(8);
    public JTextField txtNGcRisc = new JTextField(8);
    public JTextField txtSqzGc = new JTextField(8);
    public JTextField txtSqzModif = new JTextField(8);
    public JTextField txtSqzBlocOn = new JTextField(8);
    public JTextField txtSqzBlocOff = new JTextField(8);
    /**
     * Three fixed entries; for example selected index 2 shows RS3, index 0 shows RS1.
     */
    public JComboBox<Object> comboSerialPort = new JComboBox<>(new Object[] {"RS1", "RS2", "RS3"});
    public JTextField txtKP = new JTextField(8);
    public JTextField txtTI = new JTextField(8);
    private JButton btnOk = new JButton("OK");
    private JButton btnCancel = new JButton("Cancel");

    public RadiantCentralizzatoDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        // Every input on the form except btnResetHours is listed, including the serial port combo,
        // so a change to any parameter is reported to changed.
        BlockDialogSupport.onEdit(this::changed, txtAddress, txtSetTemp, txtSetTempACS, txtModGcMax, txtModGcOn,
                txtModGcOff, txtModGcMin, txtNGcACS, txtNGcRisc, txtSqzGc, txtSqzModif, txtSqzBlocOn, txtSqzBlocOff,
                comboSerialPort, txtKP, txtTI);
        // setup receives the address field with its index label and the node, plus a callback that
        // closes with RET_CANCEL like the Cancel button.
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        // One row per parameter, top to bottom in the order of the fields above, with the reset
        // button alone in the last row.
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(new JLabel("Set Temp. :"), txtSetTemp),
                row(new JLabel("Set Temp. ACS :"), txtSetTempACS),
                row(new JLabel("Mod. Gc Max :"), txtModGcMax),
                row(new JLabel("Mod. Gc On :"), txtModGcOn),
                row(new JLabel("Mod. Gc Off :"), txtModGcOff),
                row(new JLabel("Mod. Gc Min :"), txtModGcMin),
                row(new JLabel("N. Gc ACS :"), txtNGcACS),
                row(new JLabel("N. Gc Risc. :"), txtNGcRisc),
                row(new JLabel("Sqz. Gc :"), txtSqzGc),
                row(new JLabel("Sqz. Modif. :"), txtSqzModif),
                row(new JLabel("Sqz. Bloc. On :"), txtSqzBlocOn),
                row(new JLabel("Sqz. Bloc. Off :"), txtSqzBlocOff),
                row(new JLabel("Serial Port :"), comboSerialPort),
                row(new JLabel("KP :"), txtKP),
                row(new JLabel("TI :"), txtTI),
                row(btnResetHours)), BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        // pack() fits the window to the form's preferred size, which is fixed because the number
        // of rows is fixed.
        pack();
        setLocationRelativeTo(parent);
    }
}
