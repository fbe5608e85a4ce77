package nodes.gui;

import java.awt.Frame;

import nodes.devices.GenericNode;

/**
 * The properties dialog of the MultiCostant block: its address and its table of constants, one
 * row an output (value, persistent flag, comment). The block puts a copy of its rows in table,
 * opens the dialog with showDialog() and, as listener on btnOk and btnCancel, closes it.
 */
public class MultiCostantDialog extends BlockDialogSupport.VarTableDialog {

    public static final int RET_CANCEL = BlockDialogSupport.RET_CANCEL;
    public static final int RET_OK = BlockDialogSupport.RET_OK;

    /** The table holds at most this many rows. */
    public int MAX_NUM_VARS = 99;

    public MultiCostantDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, parentNode,
                new Object[] {"Value.", "Persistent", "Comment", "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"});
    }

    @Override
    boolean canAddRow() {
        return table.getRowCount() < MAX_NUM_VARS;
    }
}
