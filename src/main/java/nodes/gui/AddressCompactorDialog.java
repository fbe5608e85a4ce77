package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nodes.devices.GenericNode;

/**
 * Properties dialog of the Address Compactor block: its base address and the table of its inputs,
 * one row per input pin (comment, then the simulation columns and the pin, which are not shown
 * here). The block puts its copy of the table in {@link #table} before showDialog. The block
 * handles OK and Cancel: it checks the address and hides the dialog; OK and Cancel here set the
 * return status.
 */
public class AddressCompactorDialog extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    private int returnStatus = RET_CANCEL;
    /**
     * Set by any edit made while the dialog is shown, read through getDataChanged.
     */
    public boolean fieldChanged = false;
    GenericNode parentNode;
    private final FieldChangeListener fcl = new FieldChangeListener();

    public AddressCompactorDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        table = new JTable();
        btnInsert = new JButton("Insert");
        btnDeleteRow = new JButton("Delete");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Address Compactor");
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Address :"));
        top.add(txtAddress);
        top.add(indexLabel);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(360, 200));
        JPanel rowButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rowButtons.add(btnInsert);
        rowButtons.add(btnDeleteRow);

        JPanel body = new JPanel(new BorderLayout());
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        body.add(top, BorderLayout.NORTH);
        body.add(scroll, BorderLayout.CENTER);
        body.add(rowButtons, BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(body, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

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
                ((DefaultTableModel) table.getModel()).addRow(new Object[]{"",
                    SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "0.0", "60.0", null});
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
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Values the block writes while the dialog is hidden are not edits.
     */
    class FieldChangeListener implements DocumentListener, TableModelListener {
        public void insertUpdate(DocumentEvent e) { changed(); }
        public void removeUpdate(DocumentEvent e) { changed(); }
        public void changedUpdate(DocumentEvent e) { changed(); }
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
        table.getModel().removeTableModelListener(fcl);
        table.getModel().addTableModelListener(fcl);
        for (int i = 1; i < table.getColumnCount(); i++) {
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
    public JButton btnInsert;
    public JButton btnOk;
    public JLabel indexLabel;
    public JTable table;
    public JTextField txtAddress;
}
