package sceneManager;

import java.util.List;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;

import org.netbeans.api.visual.widget.Widget;

/**
 * A block on an AFOGraphPinScene. Callers that hold only an AFONode reach the block through these
 * members; nodes.devices.GenericNode implements them.
 */
public abstract class AFONode extends AFOGraphElement {

    public AFONode(String id, String label, Widget widget) {
        super(id, label, widget);
    }

    public abstract CommonDefinitions.blockTypes getBlockType();

    /** The board registers of the block: base, base+1, ... (empty when it has none). */
    public abstract List<Integer> getAddressList();

    public abstract int getAddressSpace();

    public abstract String getComment();

    public abstract void setComment(String comment);

    public abstract List<AFOPin> getPinList();

    public abstract int getNofOutputPins();

    public abstract void showPropertiesDialog() throws Exception;

    /**
     * The widget that draws the block's box, inside getWidget(). For an AFONodeWidget it is its
     * body; any other widget is its own box.
     */
    public Widget getOverallWidget() {
        if (widget instanceof AFONodeWidget) {
            return ((AFONodeWidget) widget).getOverallWidget();
        }
        return widget;
    }
}
