package sceneManager;

import org.netbeans.api.visual.widget.LabelWidget;

/**
 * A block's input or output pin. The pin's widget sits in the node widget's input or output
 * column, its name label in the matching name column (see nodes.AFONodeWidget.addPin).
 */
public class AFOPin extends AFOGraphElement {

    public enum E_PinType {
        PIN_INPUT, PIN_OUTPUT
    }

    /** Put before every value, so getValue() always holds at least one character. */
    private static final String VALUE_PREFIX = "=";

    private E_PinType pinType;
    /** "IN1".."INn" or "OUT1".."OUTn": the key under which the board reports the pin's value. */
    private String pinIDString;
    private boolean busPin;
    private LabelWidget pinNameWidget;
    private String value = VALUE_PREFIX;
    private AFONode parentNode;

    public AFOPin(String id, String label, E_PinType pinType) {
        super(id, label, null);
        this.pinType = pinType;
    }

    public E_PinType getPinType() {
        return pinType;
    }

    public String getPinIDString() {
        return pinIDString;
    }

    public void setPinIDString(String pinIDString) {
        this.pinIDString = pinIDString;
    }

    public void setAsBusPin(boolean busPin) {
        this.busPin = busPin;
    }

    /** The pin's name label in the node widget. */
    public LabelWidget getPinNameWidget() {
        return pinNameWidget;
    }

    public void setPinNameWidget(LabelWidget pinNameWidget) {
        this.pinNameWidget = pinNameWidget;
    }

    /** The last value shown, after a one-character prefix. */
    public String getValue() {
        return value;
    }

    /** Stores the value and shows it on the pin's widget; null or "" clears it. */
    public void setValue(String newValue) {
        boolean empty = newValue == null || newValue.isEmpty();
        value = VALUE_PREFIX + (empty ? "" : newValue);
        if (widget instanceof LabelWidget) {
            ((LabelWidget) widget).setLabel(empty ? "" : value);
        }
    }

    public AFONode getParentNode() {
        return parentNode;
    }

    public void setParentNode(AFONode parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public String toString() {
        return label + " (" + pinIDString + ")";
    }
}
