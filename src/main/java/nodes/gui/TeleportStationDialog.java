package nodes.gui;

import java.awt.Frame;

import nodes.devices.GenericNode;

/**
 * The properties dialog of the TeleportStation block: its address, update interval, write delay
 * on start and its table of teleported registers, one row an output (register address,
 * continuous write, comment). The block puts a copy of its rows in table,
 * opens the dialog with showDialog() and, as listener on btnOk and btnCancel, closes it.
 */
public class TeleportStationDialog extends BlockDialogSupport.VarTableDialog {

    public static final int RET_CANCEL = BlockDialogSupport.RET_CANCEL;
    public static final int RET_OK = BlockDialogSupport.RET_OK;

    public TeleportStationDialog(Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, parentNode,
                new Object[] {"Addr.", "ConWr", "Comment", "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"});
    }
}
