package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.row;

/**
 * The properties dialog of the TeleportStation block: its address, update interval, write delay
 * on start and its table of teleported registers, one row an output (register address,
 * continuous write, comment). The block puts a copy of its rows in table,
 * opens the dialog with showDialog() and, as listener on btnOk and btnCancel, closes it.
 */
public class TeleportStationDialog extends JDialog {

    public static final int RET_CANCEL = BlockDialogSupport.RET_CANCEL;
    public static final int RET_OK = BlockDialogSupport.RET_OK;

    private int returnStatus = RET_CANCEL;
    private boolean tableChanged = false;
    private DefaultTableModel watchedModel;

    /** Set by any edit of the address or the fields made while the dialog is shown. */
    public boolean fieldChanged = false;

    public JTextField txtAddress = new JTextField(8);
    public JLabel indexLabel = BlockDialogSupport.indexLabel();
    public JLabel jLabel2 = new JLabel("Update Interval (ms) :");
    public JTextField txtUpdateInterval = new JTextField(8);
    public JLabel jLabel3 = new JLabel("Write Delay on Start (ms) :");
    public JTextField txtWriteDelayOnStart2 = new JTextField(8);
    public JTable table = new JTable(new DefaultTableModel(new Object[][] {},
            new Object[] {"Addr.", "ConWr", "Comment", "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"}));
    public JButton btnOk = new JButton("OK");
    public JButton btnCancel = new JButton("Cancel");
    private JButton btnAdd = new JButton("Add");
    private JButton btnDelete = new JButton("Delete");

    public TeleportStationDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        btnAdd.addActionListener(e -> BlockDialogSupport.addVarRow(table));
        btnDelete.addActionListener(e -> BlockDialogSupport.removeSelectedRows(table));
        btnOk.addActionListener(e -> returnStatus = RET_OK);
        btnCancel.addActionListener(e -> returnStatus = RET_CANCEL);
        // The block checks the address and closes the dialog.
        if (parentNode instanceof ActionListener) {
            btnOk.addActionListener((ActionListener) parentNode);
            btnCancel.addActionListener((ActionListener) parentNode);
        }
        BlockDialogSupport.onEdit(this::changed, txtAddress, txtUpdateInterval, txtWriteDelayOnStart2);
        BlockDialogSupport.setup(this, txtAddress, indexLabel, parentNode, () -> {
            returnStatus = RET_CANCEL;
            setVisible(false);
        });

        JPanel rows = new JPanel(new BorderLayout());
        rows.add(new JScrollPane(table), BorderLayout.CENTER);
        rows.add(BlockDialogSupport.buttons(btnAdd, btnDelete), BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(BlockDialogSupport.form(
                row(new JLabel("Address :"), txtAddress, indexLabel),
                row(jLabel2, txtUpdateInterval),
                row(jLabel3, txtWriteDelayOnStart2)), BorderLayout.NORTH);
        getContentPane().add(rows, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);
        setSize(500, 420);
        setLocationRelativeTo(parent);
    }

    private void changed() {
        if (isVisible()) {
            fieldChanged = true;
        }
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
     * Shows the table's address, flag and comment columns and waits, as the dialog is modal, until
     * the block closes it.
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
        BlockDialogSupport.hideColumnsFrom(table, 3);
        setVisible(true);
    }

    /**
     * @return true when the address, a field or the table was edited while the dialog was shown
     */
    public boolean getDataChanged() {
        return fieldChanged || tableChanged;
    }

    /**
     * @return RET_OK when the dialog was closed with OK, else RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }
}
