package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import nodes.devices.GenericNode;

/**
 * What the blocks' property dialogs share: their return status and edit flag (BlockDialog), the
 * form layout, the OK/Cancel row, the tracking of edits made while a dialog is shown, and the
 * address check that shows a dialog's index label while the typed address is empty or collides
 * with another block's range.
 */
final class BlockDialogSupport {

    static final int RET_CANCEL = 0;
    static final int RET_OK = 1;

    private BlockDialogSupport() {
    }

    /**
     * A block's properties dialog: how it was closed and whether it was edited while shown. With
     * resetOnShow, each showing starts from RET_CANCEL and no edit, and packs the dialog.
     */
    static class BlockDialog extends JDialog {

        /** A return status code: the dialog was closed with OK. */
        public static final int RET_OK = BlockDialogSupport.RET_OK;
        /** A return status code: the dialog was cancelled or closed. */
        public static final int RET_CANCEL = BlockDialogSupport.RET_CANCEL;

        int returnStatus = RET_CANCEL;

        /** Set by any edit made while the dialog is shown. */
        public boolean fieldChanged = false;

        private final boolean resetOnShow;

        BlockDialog(Frame parent, boolean modal, boolean resetOnShow) {
            super(parent, modal);
            this.resetOnShow = resetOnShow;
        }

        /**
         * Counts an edit; values the block writes while the dialog is hidden are not edits.
         */
        void changed() {
            if (isVisible()) {
                fieldChanged = true;
            }
        }

        void doClose(int retStatus) {
            returnStatus = retStatus;
            setVisible(false);
        }

        @Override
        public void setVisible(boolean b) {
            if (b && resetOnShow) {
                returnStatus = RET_CANCEL;
                fieldChanged = false;
                pack();
            }
            super.setVisible(b);
        }

        /**
         * @return RET_OK when the dialog was closed with OK, else RET_CANCEL
         */
        public int getReturnStatus() {
            return returnStatus;
        }
    }

    /**
     * The dialog of the blocks with an address, an update interval, a write delay on start and a
     * table of variables, one row an output. The block puts a copy of its rows in table, opens the
     * dialog with showDialog() and, as listener on btnOk and btnCancel, closes it.
     */
    static class VarTableDialog extends BlockDialog {

        private boolean tableChanged = false;
        private DefaultTableModel watchedModel;

        public JTextField txtAddress = new JTextField(8);
        public JLabel indexLabel = BlockDialogSupport.indexLabel();
        public JLabel jLabel2 = new JLabel("Update Interval (ms) :");
        public JTextField txtUpdateInterval = new JTextField(8);
        public JLabel jLabel3 = new JLabel("Write Delay on Start (ms) :");
        public JTextField txtWriteDelayOnStart2 = new JTextField(8);
        public JTable table;
        public JButton btnOk = new JButton("OK");
        public JButton btnCancel = new JButton("Cancel");
        private JButton btnAdd = new JButton("Add");
        private JButton btnDelete = new JButton("Delete");

        /**
         * @param columns the table's columns: the value, the flag and the comment shown, then the
         * four simulation settings and the pin
         */
        VarTableDialog(Frame parent, boolean modal, GenericNode parentNode, Object[] columns) {
            super(parent, modal, false);
            table = new JTable(new DefaultTableModel(new Object[][] {}, columns));
            table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            btnAdd.addActionListener(e -> {
                if (canAddRow()) {
                    addVarRow(table);
                }
            });
            btnDelete.addActionListener(e -> removeSelectedRows(table));
            btnOk.addActionListener(e -> returnStatus = RET_OK);
            btnCancel.addActionListener(e -> returnStatus = RET_CANCEL);
            // The block checks the address and closes the dialog.
            if (parentNode instanceof ActionListener) {
                btnOk.addActionListener((ActionListener) parentNode);
                btnCancel.addActionListener((ActionListener) parentNode);
            }
            onEdit(this::changed, txtAddress, txtUpdateInterval, txtWriteDelayOnStart2);
            setup(this, txtAddress, indexLabel, parentNode, () -> doClose(RET_CANCEL));

            JPanel rows = new JPanel(new BorderLayout());
            rows.add(new JScrollPane(table), BorderLayout.CENTER);
            rows.add(buttons(btnAdd, btnDelete), BorderLayout.SOUTH);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(form(
                    row(new JLabel("Address :"), txtAddress, indexLabel),
                    row(jLabel2, txtUpdateInterval),
                    row(jLabel3, txtWriteDelayOnStart2)), BorderLayout.NORTH);
            getContentPane().add(rows, BorderLayout.CENTER);
            getContentPane().add(buttons(btnOk, btnCancel), BorderLayout.SOUTH);
            setSize(500, 420);
            setLocationRelativeTo(parent);
        }

        /**
         * @return whether Add may append a row now
         */
        boolean canAddRow() {
            return true;
        }

        /**
         * Enables or disables every editable part but the OK and Cancel buttons.
         */
        public void enableFields(boolean enable) {
            txtAddress.setEnabled(enable);
            txtUpdateInterval.setEnabled(enable);
            txtWriteDelayOnStart2.setEnabled(enable);
            table.setEnabled(enable);
            btnAdd.setEnabled(enable);
            btnDelete.setEnabled(enable);
        }

        /**
         * Shows the table's first three columns and waits, as the dialog is modal, until the block
         * closes it.
         */
        public void showDialog() {
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            if (model != watchedModel) {
                watchedModel = model;
                model.addTableModelListener(e -> {
                    if (isVisible()) {
                        tableChanged = true;
                    }
                });
            }
            hideColumnsFrom(table, 3);
            setVisible(true);
        }

        /**
         * @return true when the address, a field or the table was edited while the dialog was shown
         */
        public boolean getDataChanged() {
            return fieldChanged || tableChanged;
        }
    }

    /**
     * Lays the rows out on a grid: each row's components take the next columns, and the last one
     * of a row spans the rest. A hidden component takes no room.
     */
    static JPanel form(Component[]... rows) {
        JPanel panel = newForm();
        int columns = 0;
        for (Component[] row : rows) {
            columns = Math.max(columns, row.length);
        }
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length; x++) {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = x;
                c.gridy = y;
                c.gridwidth = (x == rows[y].length - 1) ? columns - x : 1;
                c.anchor = GridBagConstraints.WEST;
                c.fill = (rows[y][x] instanceof JLabel || rows[y][x] instanceof AbstractButton)
                        ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
                c.weightx = (x == 0) ? 0 : 1;
                c.insets = new Insets(3, 3, 3, 3);
                panel.add(rows[y][x], c);
            }
        }
        return panel;
    }

    static Component[] row(Component... components) {
        return components;
    }

    /**
     * An empty grid form with the dialogs' margin.
     */
    static JPanel newForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        return panel;
    }

    /**
     * Adds a label and its field as the next row of a grid form; the field takes the width left.
     */
    static void addRow(JPanel form, JComponent label, JComponent field) {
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

    static JPanel buttons(JButton... buttons) {
        return buttons(FlowLayout.RIGHT, buttons);
    }

    /**
     * A row of buttons with the given FlowLayout alignment.
     */
    static JPanel buttons(int align, JButton... buttons) {
        JPanel panel = new JPanel(new FlowLayout(align));
        for (JButton b : buttons) {
            panel.add(b);
        }
        return panel;
    }

    /**
     * The label a dialog shows while its address is taken.
     */
    static JLabel indexLabel() {
        return indexLabel("Address already in use!");
    }

    static JLabel indexLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Color.RED);
        label.setVisible(false);
        return label;
    }

    /**
     * Runs onEdit on each event of what it listens to: text edits, spinner changes, the actions or
     * item changes of combos and buttons, and table changes. An instance can be removed again.
     */
    static final class FieldChangeListener
            implements DocumentListener, ChangeListener, ActionListener, ItemListener, TableModelListener {

        private final Runnable onEdit;

        FieldChangeListener(Runnable onEdit) {
            this.onEdit = onEdit;
        }

        public void insertUpdate(DocumentEvent e) {
            onEdit.run();
        }

        public void removeUpdate(DocumentEvent e) {
            onEdit.run();
        }

        public void changedUpdate(DocumentEvent e) {
            onEdit.run();
        }

        public void stateChanged(ChangeEvent e) {
            onEdit.run();
        }

        public void actionPerformed(ActionEvent e) {
            onEdit.run();
        }

        public void itemStateChanged(ItemEvent e) {
            onEdit.run();
        }

        public void tableChanged(TableModelEvent e) {
            onEdit.run();
        }

        /**
         * Listens to the text fields' documents, the spinners, and the actions of the combos and
         * buttons.
         */
        FieldChangeListener listen(JComponent... fields) {
            for (JComponent f : fields) {
                if (f instanceof JTextField) ((JTextField) f).getDocument().addDocumentListener(this);
                else if (f instanceof JSpinner) ((JSpinner) f).addChangeListener(this);
                else if (f instanceof JComboBox) ((JComboBox<?>) f).addActionListener(this);
                else if (f instanceof AbstractButton) ((AbstractButton) f).addActionListener(this);
            }
            return this;
        }

        /**
         * Stops listening to fields given to listen.
         */
        void unlisten(JComponent... fields) {
            for (JComponent f : fields) {
                if (f instanceof JTextField) ((JTextField) f).getDocument().removeDocumentListener(this);
                else if (f instanceof JSpinner) ((JSpinner) f).removeChangeListener(this);
                else if (f instanceof JComboBox) ((JComboBox<?>) f).removeActionListener(this);
                else if (f instanceof AbstractButton) ((AbstractButton) f).removeActionListener(this);
            }
        }
    }

    /**
     * Runs onEdit on every edit of the given text fields, check boxes, combos, spinners and
     * tables.
     */
    static void onEdit(Runnable onEdit, Object... components) {
        FieldChangeListener l = new FieldChangeListener(onEdit);
        for (Object o : components) {
            if (o instanceof JTextComponent) {
                ((JTextComponent) o).getDocument().addDocumentListener(l);
            } else if (o instanceof AbstractButton) {
                ((AbstractButton) o).addItemListener(l);
            } else if (o instanceof JComboBox) {
                ((JComboBox<?>) o).addItemListener(l);
            } else if (o instanceof JSpinner) {
                ((JSpinner) o).addChangeListener(l);
            } else if (o instanceof JTable) {
                ((JTable) o).getModel().addTableModelListener(l);
            }
        }
    }

    /**
     * While the dialog is shown, each edit of the address shows indexLabel exactly when the
     * address is empty or the parent block reports it as colliding.
     */
    static void checkAddress(final JDialog dialog, final JTextComponent txtAddress, final JLabel indexLabel,
            final GenericNode parentNode) {
        onEdit(() -> {
            if (dialog.isVisible()) {
                String text = txtAddress.getText();
                indexLabel.setVisible(text.equals("") || (parentNode != null && parentNode.controlAddress(text, false)));
            }
        }, txtAddress);
    }

    /**
     * Checks the address as checkAddress does. Closing the window runs onCancel.
     */
    static void setup(final JDialog dialog, final JTextComponent txtAddress, final JLabel indexLabel,
            final GenericNode parentNode, final Runnable onCancel) {
        checkAddress(dialog, txtAddress, indexLabel, parentNode);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel.run();
            }
        });
    }

    /**
     * OK and Cancel of a dialog whose block listens to them, checks the address and hides the
     * dialog: before the block's handler runs, OK ends the table's edit and sets RET_OK, Cancel
     * drops the edit, sets RET_CANCEL and hides the dialog.
     */
    static void closeByBlock(final BlockDialog dialog, final JTable table, JButton btnOk, JButton btnCancel,
            GenericNode parentNode) {
        // Listeners run last added first, so the block's handler is added first.
        if (parentNode instanceof ActionListener) {
            btnOk.addActionListener((ActionListener) parentNode);
            btnCancel.addActionListener((ActionListener) parentNode);
        }
        btnOk.addActionListener(e -> {
            if (table.isEditing()) table.getCellEditor().stopCellEditing();
            dialog.returnStatus = RET_OK;
        });
        btnCancel.addActionListener(e -> {
            if (table.isEditing()) table.getCellEditor().cancelCellEditing();
            dialog.doClose(RET_CANCEL);
        });
    }

    /**
     * Shows the dialog over the table model its block has set, from RET_CANCEL: fcl listens to
     * that model once, and the columns from firstHidden on are hidden. When modal it returns once
     * the dialog is hidden.
     */
    static void showOverTable(BlockDialog dialog, JTable table, FieldChangeListener fcl, int firstHidden) {
        table.getModel().removeTableModelListener(fcl);
        table.getModel().addTableModelListener(fcl);
        hideColumnsFrom(table, firstHidden);
        dialog.returnStatus = RET_CANCEL;
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * The table of a block's inputs and their values; only the values can be edited.
     */
    static JTable inputValueTable() {
        JTable table = new JTable(new DefaultTableModel(new Object[][] {}, new Object[] {"IN", "Value"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }
        });
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        return table;
    }

    /**
     * Keeps the table's row count at the spinner's value: new rows are {index, 0}, as the blocks
     * build their rows; surplus rows are removed from the end.
     */
    static void bindRowCount(final JSpinner spinner, final JTable table) {
        spinner.addChangeListener(e -> {
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            int rows = ((Number) spinner.getValue()).intValue();
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            while (model.getRowCount() < rows) {
                model.addRow(new Object[] {model.getRowCount(), 0});
            }
            while (model.getRowCount() > rows) {
                model.removeRow(model.getRowCount() - 1);
            }
        });
    }

    /**
     * Appends a row to a block's variable table (value or register address, flag, comment, the
     * four simulation settings, and the pin that the block adds), with the values the blocks
     * give a row that is loaded without them.
     */
    static void addVarRow(JTable table) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        Object first = Integer.class.equals(model.getColumnClass(0)) ? (Object) 1 : (Object) 1f;
        model.addRow(new Object[] {first, false, "--", SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "0.0", "60.0", null});
    }

    /**
     * Removes the selected rows of a table.
     */
    static void removeSelectedRows(JTable table) {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            ((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(rows[i]));
        }
    }

    /**
     * Shrinks the columns from the given one on to nothing; they stay in the model.
     */
    static void hideColumnsFrom(JTable table, int first) {
        for (int i = first; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setMinWidth(0);
            column.setMaxWidth(0);
            column.setWidth(0);
            column.setPreferredWidth(0);
        }
    }
}
