/*
 * Builds the shared input/output properties form. The title is the device ID, and the min and max
 * rows and both check boxes start hidden, so each block shows only the rows it needs. OK and
 * Cancel close through doClose with RET_OK or RET_CANCEL, and every editable control reports its
 * edits through changed().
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
 * The properties dialog of the board's inputs and outputs: the address, the channel combo, a
 * value, a minimum and a maximum, and two check boxes. Each block labels, shows and hides the
 * parts it uses and reads them back when getReturnStatus() is RET_OK.
 */
public class SimplePropertiesDlg extends BlockDialogSupport.BlockDialog {

    /**
     * These are public so the block that opens the dialog can fill, label, show and read each
     * control directly.
     */
    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JLabel jLabel1 = new JLabel("Channel :");
    public JComboBox<Object> comboGeneric = new JComboBox<>();
    public JLabel lblValue = new JLabel("Value :");
    public JTextField txtValue = new JTextField(10);
    public JLabel jLabel3 = new JLabel("Min Out :");
    public JTextField txtMinOut = new JTextField(10);
    public JLabel jLabel5 = new JLabel("Max Out :");
    public JTextField txtMaxOut = new JTextField(10);
    /**
     * Both check boxes are created without text, so a block that shows one also sets its caption.
     */
    public JCheckBox chkBox = new JCheckBox();
    public JCheckBox chkBox2 = new JCheckBox();
    public JButton btnOk = new JButton("OK");
    public JButton btnCancel = new JButton("Cancel");

    public SimplePropertiesDlg(Frame parent, boolean modal, String deviceID, GenericNode parentNode) {
        super(parent, modal, false);
        setTitle(deviceID);
        // A block that needs these rows must show each label together with its field, e.g. jLabel3
        // with txtMinOut, or the field appears without its caption.
        jLabel3.setVisible(false);
        txtMinOut.setVisible(false);
        jLabel5.setVisible(false);
        txtMaxOut.setVisible(false);
        chkBox.setVisible(false);
        chkBox2.setVisible(false);

        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        // Hidden controls are registered too, so their edits also reach changed() once a block
        // shows them.
        BlockDialogSupport.onEdit(this::changed, txtAddress, comboGeneric, txtValue, txtMinOut, txtMaxOut, chkBox, chkBox2);
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        // The form sits at NORTH, so it keeps its preferred height; spare height from the fixed
        // 300-pixel size stays empty below the rows, however many rows are hidden.
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(jLabel1, comboGeneric),
                row(lblValue, txtValue),
                row(jLabel3, txtMinOut),
                row(jLabel5, txtMaxOut),
                row(chkBox),
                row(chkBox2)), BorderLayout.NORTH);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        setSize(420, 300);
        setLocationRelativeTo(parent);
    }
}
