package nodes.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The simulated-input window of a block with many simulated values: one table row a value,
 * with the columns Label, Type, Amplitude, Offset, Period and PinID. Blocks put their own copy
 * of the rows in the table and read it back when btnExit is pressed.
 */
public class SimMultiInputFrame extends JFrame {

    /** Column of the wave type. */
    private static final int TYPE_COLUMN = 1;

    public JTable table;
    public JButton btnExit;

    public SimMultiInputFrame() {
        table = new JTable(new DefaultTableModel(new Object[][] {},
                new Object[] {"Label", "Type", "Amplitude", "Offset", "Period", "PinID"}));
        // An open cell editor is closed when Exit takes the focus, so the edit is in the model
        // when the block reads it.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        btnExit = new JButton("Exit");
        btnExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnExit);

        // Closing the window keeps the edits, as Exit does.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                btnExit.doClick();
            }
        });

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(600, 300);
        setLocationRelativeTo(null);
    }

    /**
     * Removes every row of the table's model.
     */
    public void cleanTable() {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        ((DefaultTableModel) table.getModel()).setRowCount(0);
    }

    /**
     * The Type column offers every wave type.
     */
    public void setupCombo() {
        setTypeEditor(new JComboBox<>(SimInputFrame.SIM_IN_TYPES.values()));
    }

    /**
     * The Type column of digital values offers only the constant and the square wave.
     */
    public void setupComboForDigital() {
        setTypeEditor(new JComboBox<>(new SimInputFrame.SIM_IN_TYPES[] {
            SimInputFrame.SIM_IN_TYPES.Costant, SimInputFrame.SIM_IN_TYPES.Square}));
    }

    private void setTypeEditor(JComboBox<SimInputFrame.SIM_IN_TYPES> combo) {
        table.getColumnModel().getColumn(TYPE_COLUMN).setCellEditor(new DefaultCellEditor(combo));
    }

    /**
     * Shrinks a column to nothing; it stays in the model, so its data is still read by index.
     */
    public void hideColumn(int index) {
        TableColumn column = table.getColumnModel().getColumn(index);
        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setWidth(0);
        column.setPreferredWidth(0);
    }
}
