package sceneManager;

import org.netbeans.api.visual.widget.Widget;

/**
 * Base of every object placed on an AFOGraphPinScene (nodes, pins and edges): an id, a label and
 * the widget that shows it.
 */
public abstract class AFOGraphElement {

    protected String id;
    protected String label;
    protected Widget widget;

    public AFOGraphElement(String id, String label, Widget widget) {
        this.id = id;
        this.label = label;
        this.widget = widget;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Widget getWidget() {
        return widget;
    }

    public void setWidget(Widget widget) {
        this.widget = widget;
    }
}
