package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog shared by the simple blocks: the address, a combo, up to three text fields
 * and two check boxes. Each block labels, shows and hides the parts it uses, fills them before
 * showing the dialog and reads them back when getReturnStatus() is RET_OK.
 */
public class GenericBlockDialog extends BlockDialogSupport.BlockDialog {

    /** While set, edits made by the block don't count as changes. */
    public boolean disableChangeListener = false;
    /** Kept for the block: tells whether it has filled the fields during this showing. */
    public boolean updated = false;

    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JLabel lblCombo = new JLabel("Type :");
    public JComboBox<Object> comboSubType = new JComboBox<>();
    public JLabel lblField1 = new JLabel("Value 1 :");
    public JTextField txtField1 = new JTextField(10);
    public JLabel lblField2 = new JLabel("Value 2 :");
    public JTextField txtField2 = new JTextField(10);
    public JButton btnSendParam2 = new JButton("Send");
    public JLabel lblField3 = new JLabel("Value 3 :");
    public JTextField txtField3 = new JTextField(10);
    public JCheckBox chk1 = new JCheckBox();
    public JCheckBox chk2 = new JCheckBox();
    public JPanel jPanel2;
    public JButton btnOk = new JButton("OK");
    public JButton btnCancel = new JButton("Cancel");

    public GenericBlockDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        btnSendParam2.setVisible(false);
        lblField3.setVisible(false);
        txtField3.setVisible(false);
        chk1.setVisible(false);
        chk2.setVisible(false);

        JPanel address = BlockDialogSupport.form(row(new JLabel("Address :"), txtAddress, indexLabel));
        jPanel2 = BlockDialogSupport.form(
                row(lblCombo, comboSubType),
                row(lblField1, txtField1),
                row(lblField2, txtField2, btnSendParam2),
                row(lblField3, txtField3),
                row(chk1),
                row(chk2));

        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        BlockDialogSupport.onEdit(this::changed, txtAddress, comboSubType, txtField1, txtField2, txtField3, chk1, chk2);
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        JPanel fields = new JPanel(new BorderLayout());
        fields.add(address, BorderLayout.NORTH);
        fields.add(jPanel2, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        setSize(420, 320);
        setLocationRelativeTo(parent);
    }

    /**
     * Edits count unless disableChangeListener is set.
     */
    @Override
    void changed() {
        if (!disableChangeListener) {
            super.changed();
        }
    }
}
