package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the Address Compactor block: its base address and the table of its inputs,
 * one row per input pin (comment, then the simulation columns and the pin, which are not shown
 * here). The block puts its copy of the table in {@link #table} before showDialog. The block
 * handles OK and Cancel: it checks the address and hides the dialog; OK and Cancel here set the
 * return status.
 */
public class AddressCompactorDialog extends BlockDialogSupport.BlockDialog {

    GenericNode parentNode;
    private final BlockDialogSupport.FieldChangeListener fcl = new BlockDialogSupport.FieldChangeListener(this::changed);

    public AddressCompactorDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
        table = new JTable();
        btnInsert = new JButton("Insert");
        btnDeleteRow = new JButton("Delete");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Address Compactor");

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Address :"));
        top.add(txtAddress);
        top.add(indexLabel);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(360, 200));

        JPanel body = new JPanel(new BorderLayout());
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        body.add(top, BorderLayout.NORTH);
        body.add(scroll, BorderLayout.CENTER);
        body.add(BlockDialogSupport.buttons(FlowLayout.LEFT, btnInsert, btnDeleteRow), BorderLayout.SOUTH);

        getContentPane().add(body, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        fcl.listen(txtAddress);
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        BlockDialogSupport.closeByBlock(this, table, btnOk, btnCancel, parentNode);
        btnInsert.addActionListener(e -> {
            if (table.isEditing()) table.getCellEditor().stopCellEditing();
            ((DefaultTableModel) table.getModel()).addRow(new Object[]{"",
                SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "0.0", "60.0", null});
        });
        btnDeleteRow.addActionListener(e -> BlockDialogSupport.removeSelectedRows(table));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Enables or disables the address and the row buttons.
     */
    public void enableFields(boolean enable) {
        txtAddress.setEnabled(enable);
        btnInsert.setEnabled(enable);
        btnDeleteRow.setEnabled(enable);
    }

    /**
     * Shows the dialog over the table model the block has set, with only the comment column
     * visible; when modal it returns once the dialog is hidden.
     */
    public void showDialog() {
        BlockDialogSupport.showOverTable(this, table, fcl, 1);
    }

    public boolean getDataChanged() {
        return fieldChanged;
    }

    public JButton btnCancel;
    public JButton btnDeleteRow;
    public JButton btnInsert;
    public JButton btnOk;
    public JLabel indexLabel;
    public JTable table;
    public JTextField txtAddress;
}
