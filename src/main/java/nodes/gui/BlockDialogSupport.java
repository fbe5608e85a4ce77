package nodes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import nodes.devices.GenericNode;

/**
 * What the blocks' property dialogs share: the form layout, the OK/Cancel row, the tracking of
 * edits made while a dialog is shown, and the address check that shows a dialog's index label
 * while the typed address collides with another block's range.
 */
final class BlockDialogSupport {

    static final int RET_CANCEL = 0;
    static final int RET_OK = 1;

    private BlockDialogSupport() {
    }

    /**
     * Lays the rows out on a grid: each row's components take the next columns, and the last one
     * of a row spans the rest. A hidden component takes no room.
     */
    static JPanel form(Component[]... rows) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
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

    static JPanel buttons(JButton... buttons) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : buttons) {
            panel.add(b);
        }
        return panel;
    }

    /**
     * The label a dialog shows while its address is taken.
     */
    static JLabel indexLabel() {
        JLabel label = new JLabel("Address already in use!");
        label.setForeground(Color.RED);
        label.setVisible(false);
        return label;
    }

    /**
     * Runs onEdit on every edit of the given text fields, check boxes, combos, spinners and
     * tables.
     */
    static void onEdit(final Runnable onEdit, Object... components) {
        for (Object o : components) {
            if (o instanceof JTextComponent) {
                ((JTextComponent) o).getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) {
                        onEdit.run();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        onEdit.run();
                    }

                    public void changedUpdate(DocumentEvent e) {
                        onEdit.run();
                    }
                });
            } else if (o instanceof AbstractButton) {
                ((AbstractButton) o).addItemListener(e -> onEdit.run());
            } else if (o instanceof JComboBox) {
                ((JComboBox<?>) o).addItemListener(e -> onEdit.run());
            } else if (o instanceof JSpinner) {
                ((JSpinner) o).addChangeListener(e -> onEdit.run());
            } else if (o instanceof JTable) {
                ((JTable) o).getModel().addTableModelListener(e -> onEdit.run());
            }
        }
    }

    /**
     * While the dialog is shown, each edit of the address shows indexLabel exactly when the
     * parent block reports the address as colliding. Closing the window runs onCancel.
     */
    static void setup(final JDialog dialog, final JTextComponent txtAddress, final JLabel indexLabel,
            final GenericNode parentNode, final Runnable onCancel) {
        onEdit(new Runnable() {
            public void run() {
                if (dialog.isVisible()) {
                    indexLabel.setVisible(parentNode.controlAddress(txtAddress.getText(), false));
                }
            }
        }, txtAddress);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel.run();
            }
        });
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
