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
 * The properties dialog of the universal input block: the address, the channel, the input type,
 * the output range, the NTC beta value, the compensation and the normally closed switch. A change
 * of the input type counts as an edit once installActionListener() has run, unless
 * ignoreComboModification is set.
 */
public class UniversalInputDialog extends BlockDialogSupport.BlockDialog {

    /** While set, a change of the input type doesn't count as an edit. */
    public boolean ignoreComboModification = false;
    public boolean actionListenerInstalled = false;

    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JComboBox<Object> comboChannel = new JComboBox<>();
    public JComboBox<Object> comboInType = new JComboBox<>();
    public JTextField txtMinOut = new JTextField(8);
    public JTextField txtMaxOut = new JTextField(8);
    public JTextField txtbetavalue = new JTextField(8);
    public JTextField txtCompensation = new JTextField(8);
    public JCheckBox chkNormallyClosed = new JCheckBox("Normally Closed");
    private JButton btnOk = new JButton("OK");
    private JButton btnCancel = new JButton("Cancel");

    public UniversalInputDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        BlockDialogSupport.onEdit(this::changed, txtAddress, comboChannel, txtMinOut, txtMaxOut, txtbetavalue,
                txtCompensation, chkNormallyClosed);
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(new JLabel("Channel :"), comboChannel),
                row(new JLabel("Input Type :"), comboInType),
                row(new JLabel("Min Out :"), txtMinOut),
                row(new JLabel("Max Out :"), txtMaxOut),
                row(new JLabel("Beta Value :"), txtbetavalue),
                row(new JLabel("Compensation :"), txtCompensation),
                row(chkNormallyClosed)), BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Makes a change of the input type count as an edit.
     */
    public void installActionListener() {
        comboInType.addActionListener(e -> {
            if (!ignoreComboModification) {
                changed();
            }
        });
        actionListenerInstalled = true;
    }

    /**
     * Selects an input type without counting it as an edit.
     */
    public void setInputTypeIndex(int index) {
        boolean ignore = ignoreComboModification;
        ignoreComboModification = true;
        comboInType.setSelectedIndex(index);
        ignoreComboModification = ignore;
    }
}
