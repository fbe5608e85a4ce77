/*
 * Lays out the editor of a multi-operation block, whose public fields the block fills before
 * showing it and reads afterwards. OK and Cancel both end in doClose, with RET_OK or RET_CANCEL,
 * and each edit to the address, operation, input count or table is reported through changed. The
 * table sits in a scroll pane in the centre, so long input lists scroll.
 */
package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog of the blocks with a variable number of operations (MultiIF, MultiLogic):
 * the address, the operation, the number of inputs and the table of the inputs' values. The
 * spinner keeps the table's row count.
 */
public class MultiOperDialog extends BlockDialogSupport.BlockDialog {

    public JTextField txtAddress = new JTextField(8);
    private JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JComboBox<Object> comboOperType = new JComboBox<>();
    /**
     * Starts at 1 with a minimum of 1, no maximum (null) and a step of 1, so the table never
     * shrinks below one row.
     */
    public JSpinner spnrNumIn = new JSpinner(new SpinnerNumberModel(1, 1, null, 1));
    public JTable table = BlockDialogSupport.inputValueTable();
    private JButton btnOk = new JButton("OK");
    private JButton btnCancel = new JButton("Cancel");

    public MultiOperDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        BlockDialogSupport.bindRowCount(spnrNumIn, table);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        // The table is in the list, so editing an input's value is reported as well as resizing
        // the table through the spinner.
        BlockDialogSupport.onEdit(this::changed, txtAddress, comboOperType, spnrNumIn, table);
        // setup gets the address field, its index label, the node, and a callback that closes the
        // dialog exactly as Cancel does.
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(new JLabel("Operation :"), comboOperType),
                row(new JLabel("Number of Inputs :"), spnrNumIn)), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        // A fixed 420 by 400 size is used instead of pack(), so the window keeps the same size
        // whatever the number of rows.
        setSize(420, 400);
        setLocationRelativeTo(parent);
    }
}
