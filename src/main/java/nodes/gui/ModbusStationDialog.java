/*
 * Lays out the master settings above a scrolling register table with Insert, Delete, Up and Down
 * buttons, and OK and Cancel at the bottom. The settings fields report edits through the shared
 * fcl. showDialog passes that listener, the table and the first hidden column to
 * BlockDialogSupport.showOverTable. Insert appends a row with default values, Delete removes the
 * selected rows, and Up and Down move one selected row. Insert and the moves first stop any cell
 * editing, so a typed value is committed before the rows shift.
 */
package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import nodes.devices.GenericNode;
import nodes.devices.ModbusStation;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the ModbusStation block: the master settings and the table of registers,
 * one row per register (slave, register, function, zero on error, comment, then the simulation
 * columns and the pin, which are not shown here). The block puts its copy of the table in
 * {@link #table} before showDialog. The block handles OK and Cancel: it checks the address and
 * hides the dialog; OK and Cancel here set the return status.
 */
public class ModbusStationDialog extends BlockDialogSupport.BlockDialog {

    /**
     * The first table column that is not shown: simulation values and the row's pin.
     */
    private static final int FIRST_HIDDEN_COLUMN = 5;
    /**
     * Assigned before initComponents, so checkAddress and closeByBlock receive the block and not
     * null.
     */
    GenericNode parentNode;
    /**
     * Kept as a field because showDialog hands the same listener on, not only the settings fields.
     */
    private final BlockDialogSupport.FieldChangeListener fcl = new BlockDialogSupport.FieldChangeListener(this::changed);

    public ModbusStationDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, false);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
        comboPort = new JComboBox(new String[]{"RS1", "RS2"});
        txtUpdateInterval = new JTextField(8);
        txtWriteDelayOnStart = new JTextField(8);
        txtMasterTimeout = new JTextField(8);
        // Starts at 14, never goes below 0 and has no upper limit.
        spnrMaxNumErrors = new JSpinner(new SpinnerNumberModel(Integer.valueOf(14), Integer.valueOf(0), null, Integer.valueOf(1)));
        // Index 0 is function 05 (06), index 1 is function 15 (16).
        comboWriteCoil = new JComboBox(new String[]{"05 - Force Single Coil", "15 - Write Multiple Coils"});
        comboWriteHolding = new JComboBox(new String[]{"06 - Preset Single Register", "16 - Write Multiple Registers"});
        chkContWrite = new JCheckBox("Continuous write");
        btnScaling = new JButton("Scaling ...");
        table = new JTable();
        btnInsert = new JButton("Insert");
        btnDeleteRow = new JButton("Delete");
        btnSu = new JButton("Up");
        btnGiu = new JButton("Down");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Modbus Station");

        JPanel form = new JPanel(new GridBagLayout());
        addRow(form, new JLabel("Address :"), txtAddress);
        addRow(form, new JLabel(""), indexLabel);
        addRow(form, new JLabel("Port :"), comboPort);
        addRow(form, new JLabel("Update interval (ms) :"), txtUpdateInterval);
        addRow(form, new JLabel("Write delay on start :"), txtWriteDelayOnStart);
        addRow(form, new JLabel("Master timeout (ms) :"), txtMasterTimeout);
        addRow(form, new JLabel("Max number of errors :"), spnrMaxNumErrors);
        addRow(form, new JLabel("Write coil function :"), comboWriteCoil);
        addRow(form, new JLabel("Write holding function :"), comboWriteHolding);
        addRow(form, chkContWrite, btnScaling);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(520, 200));
        JPanel pnlTable = new JPanel(new BorderLayout());
        pnlTable.add(scroll, BorderLayout.CENTER);
        pnlTable.add(BlockDialogSupport.buttons(FlowLayout.LEFT, btnInsert, btnDeleteRow, btnSu, btnGiu), BorderLayout.SOUTH);

        JPanel body = new JPanel(new BorderLayout());
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        body.add(form, BorderLayout.NORTH);
        body.add(pnlTable, BorderLayout.CENTER);

        getContentPane().add(body, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        // The table and the Scaling button are not in this list, so this listener does not track
        // their changes.
        fcl.listen(txtAddress, comboPort, txtUpdateInterval, txtWriteDelayOnStart, txtMasterTimeout, spnrMaxNumErrors,
                comboWriteCoil, comboWriteHolding, chkContWrite);
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        // OK and Cancel are wired through closeByBlock with the table and the block, and not
        // through doClose.
        BlockDialogSupport.closeByBlock(this, table, btnOk, btnCancel, parentNode);
        // The new row holds slave 1, register 0, the third entry of modBusFunctions, zero on error
        // off, an empty comment, then constant simulation with 1.0, 0.0 and 60.0, and no pin.
        btnInsert.addActionListener(e -> {
            // Commits an open cell edit first, so the value being typed stays in its own row.
            if (table.isEditing()) table.getCellEditor().stopCellEditing();
            ((DefaultTableModel) table.getModel()).addRow(new Object[]{1, 0, ModbusStation.modBusFunctions[2], false, "",
                SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "0.0", "60.0", null});
            // Reattached on each insert, so column 2, the function column, uses the combo editor
            // even if the table's columns were rebuilt since the last insert.
            table.getColumnModel().getColumn(2).setCellEditor(new MyComboBoxEditor(ModbusStation.modBusFunctions));
        });
        btnDeleteRow.addActionListener(e -> BlockDialogSupport.removeSelectedRows(table));
        // A step of -1 moves the row up and 1 moves it down.
        btnSu.addActionListener(e -> moveSelectedRow(-1));
        btnGiu.addActionListener(e -> moveSelectedRow(1));
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Moves the single selected row one place up (-1) or down (1), keeping it selected.
     */
    private void moveSelectedRow(int step) {
        // Gives -1 when nothing is selected; the count check below then returns before any move.
        int row = table.getSelectedRow();
        int dest = row + step;
        // With 4 rows and row 3 selected, a step of 1 gives dest 4, which is not below 4, so
        // nothing moves; a step of -1 gives dest 2 and the row moves.
        if (table.getSelectedRowCount() != 1 || dest < 0 || dest >= table.getRowCount()) return;
        // Stops editing so the typed value is committed to its row before that row moves.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        ((DefaultTableModel) table.getModel()).moveRow(row, row, dest);
        // Selects the row at its new index, so repeated presses keep moving the same row.
        table.setRowSelectionInterval(dest, dest);
    }

    /**
     * Shows the dialog over the table model the block has set; when modal it returns once the
     * dialog is hidden.
     */
    public void showDialog() {
        BlockDialogSupport.showOverTable(this, table, fcl, FIRST_HIDDEN_COLUMN);
    }

    public boolean getDataChanged() {
        // Returns the fieldChanged flag inherited from the base dialog.
        return fieldChanged;
    }

    public JButton btnCancel;
    public JButton btnDeleteRow;
    public JButton btnGiu;
    public JButton btnInsert;
    public JButton btnOk;
    public JButton btnScaling;
    public JButton btnSu;
    public JCheckBox chkContWrite;
    public JComboBox comboPort;
    public JComboBox comboWriteCoil;
    public JComboBox comboWriteHolding;
    public JLabel indexLabel;
    public JSpinner spnrMaxNumErrors;
    /**
     * Each row follows the layout of the Insert default: column 2 holds the Modbus function, and
     * columns from FIRST_HIDDEN_COLUMN on are not shown.
     */
    public JTable table;
    public JTextField txtAddress;
    public JTextField txtMasterTimeout;
    public JTextField txtUpdateInterval;
    public JTextField txtWriteDelayOnStart;
}
