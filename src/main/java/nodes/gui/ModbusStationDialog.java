package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nodes.devices.GenericNode;
import nodes.devices.ModbusStation;

/**
 * Properties dialog of the ModbusStation block: the master settings and the table of registers,
 * one row per register (slave, register, function, zero on error, comment, then the simulation
 * columns and the pin, which are not shown here). The block puts its copy of the table in
 * {@link #table} before showDialog. The block handles OK and Cancel: it checks the address and
 * hides the dialog; OK and Cancel here set the return status.
 */
public class ModbusStationDialog extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * The first table column that is not shown: simulation values and the row's pin.
     */
    private static final int FIRST_HIDDEN_COLUMN = 5;
    private int returnStatus = RET_CANCEL;
    /**
     * Set by any edit made while the dialog is shown, read through getDataChanged.
     */
    public boolean fieldChanged = false;
    GenericNode parentNode;
    private final FieldChangeListener fcl = new FieldChangeListener();

    public ModbusStationDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        comboPort = new JComboBox(new String[]{"RS1", "RS2"});
        txtUpdateInterval = new JTextField(8);
        txtWriteDelayOnStart = new JTextField(8);
        txtMasterTimeout = new JTextField(8);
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
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);

        JPanel form = new JPanel(new GridBagLayout());
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), indexLabel);
        row(form, new JLabel("Port :"), comboPort);
        row(form, new JLabel("Update interval (ms) :"), txtUpdateInterval);
        row(form, new JLabel("Write delay on start :"), txtWriteDelayOnStart);
        row(form, new JLabel("Master timeout (ms) :"), txtMasterTimeout);
        row(form, new JLabel("Max number of errors :"), spnrMaxNumErrors);
        row(form, new JLabel("Write coil function :"), comboWriteCoil);
        row(form, new JLabel("Write holding function :"), comboWriteHolding);
        row(form, chkContWrite, btnScaling);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(520, 200));
        JPanel rowButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rowButtons.add(btnInsert);
        rowButtons.add(btnDeleteRow);
        rowButtons.add(btnSu);
        rowButtons.add(btnGiu);
        JPanel pnlTable = new JPanel(new BorderLayout());
        pnlTable.add(scroll, BorderLayout.CENTER);
        pnlTable.add(rowButtons, BorderLayout.SOUTH);

        JPanel body = new JPanel(new BorderLayout());
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        body.add(form, BorderLayout.NORTH);
        body.add(pnlTable, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(body, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        for (JComponent f : new JComponent[]{comboPort, txtUpdateInterval, txtWriteDelayOnStart, txtMasterTimeout,
            spnrMaxNumErrors, comboWriteCoil, comboWriteHolding, chkContWrite}) {
            if (f instanceof JTextField) ((JTextField) f).getDocument().addDocumentListener(fcl);
            else if (f instanceof JSpinner) ((JSpinner) f).addChangeListener(fcl);
            else if (f instanceof JComboBox) ((JComboBox) f).addActionListener(fcl);
            else if (f instanceof AbstractButton) ((AbstractButton) f).addActionListener(fcl);
        }
        txtAddress.getDocument().addDocumentListener(new AddressListener());
        // The block's own handler checks the address and hides the dialog. Listeners run last
        // added first, so the status below is set before the block's handler runs.
        if (parentNode instanceof ActionListener) {
            btnOk.addActionListener((ActionListener) parentNode);
            btnCancel.addActionListener((ActionListener) parentNode);
        }
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (table.isEditing()) table.getCellEditor().stopCellEditing();
                returnStatus = RET_OK;
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (table.isEditing()) table.getCellEditor().cancelCellEditing();
                returnStatus = RET_CANCEL;
                setVisible(false);
            }
        });
        btnInsert.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (table.isEditing()) table.getCellEditor().stopCellEditing();
                ((DefaultTableModel) table.getModel()).addRow(new Object[]{1, 0, ModbusStation.modBusFunctions[2], false, "",
                    SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "0.0", "60.0", null});
                table.getColumnModel().getColumn(2).setCellEditor(new MyComboBoxEditor(ModbusStation.modBusFunctions));
            }
        });
        btnDeleteRow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (table.isEditing()) table.getCellEditor().cancelCellEditing();
                int[] rows = table.getSelectedRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    ((DefaultTableModel) table.getModel()).removeRow(rows[i]);
                }
            }
        });
        btnSu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedRow(-1);
            }
        });
        btnGiu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedRow(1);
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Adds a label and its field as one row of the form.
     */
    private static void row(JPanel form, JComponent label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = form.getComponentCount();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 4, 3, 4);
        form.add(label, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
    }

    /**
     * Moves the single selected row one place up (-1) or down (1), keeping it selected.
     */
    private void moveSelectedRow(int step) {
        int row = table.getSelectedRow();
        int dest = row + step;
        if (table.getSelectedRowCount() != 1 || dest < 0 || dest >= table.getRowCount()) return;
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        ((DefaultTableModel) table.getModel()).moveRow(row, row, dest);
        table.setRowSelectionInterval(dest, dest);
    }

    /**
     * Values the block writes while the dialog is hidden are not edits.
     */
    class FieldChangeListener implements DocumentListener, ChangeListener, ActionListener, TableModelListener {
        public void insertUpdate(DocumentEvent e) { changed(); }
        public void removeUpdate(DocumentEvent e) { changed(); }
        public void changedUpdate(DocumentEvent e) { changed(); }
        public void stateChanged(ChangeEvent e) { changed(); }
        public void actionPerformed(ActionEvent e) { changed(); }
        public void tableChanged(TableModelEvent e) { changed(); }
        void changed() {
            if (isShowing()) fieldChanged = true;
        }
    }

    /**
     * An edited address shows indexLabel while it is empty or already used by another block.
     */
    class AddressListener extends FieldChangeListener {
        @Override
        void changed() {
            if (!isShowing()) return;
            fieldChanged = true;
            String text = txtAddress.getText();
            indexLabel.setVisible(text.equals("") || (parentNode != null && parentNode.controlAddress(text, false)));
        }
    }

    /**
     * Shows the dialog over the table model the block has set; when modal it returns once the
     * dialog is hidden.
     */
    public void showDialog() {
        table.getModel().removeTableModelListener(fcl);
        table.getModel().addTableModelListener(fcl);
        for (int i = FIRST_HIDDEN_COLUMN; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setMinWidth(0);
            column.setMaxWidth(0);
            column.setPreferredWidth(0);
        }
        returnStatus = RET_CANCEL;
        pack();
        setVisible(true);
    }

    public boolean getDataChanged() {
        return fieldChanged;
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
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
    public JTable table;
    public JTextField txtAddress;
    public JTextField txtMasterTimeout;
    public JTextField txtUpdateInterval;
    public JTextField txtWriteDelayOnStart;
}
