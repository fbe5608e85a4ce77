package nodes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Widget;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * The box that draws a block: a title, a subtype line, a row with the input pins and their names
 * on the left and the output names and pins on the right, and the block's editable comment.
 * Everything sits in one body child at (0,0), which AFOCollisionCollector takes as the obstacle.
 * Each pin widget's parent is getInputs() or getOutputs(), and each name column holds exactly one
 * label per pin, in the same order.
 */
public class AFONodeWidget extends Widget {

    /** Height of a pin row, the same for pin widgets and their names so the rows line up. */
    private static final int ROW_HEIGHT = 16;
    private static final Color SELECTED_BACKGROUND = new Color(220, 230, 255);

    private AFOGraphPinScene scene;
    private Widget body;
    private LabelWidget title;
    private LabelWidget subType;
    private LabelWidget moduleComment;
    private Widget inputs;
    private Widget outputs;
    private Widget inPinNames;
    private Widget outPinNames;

    public AFONodeWidget(AFOGraphPinScene scene) {
        super(scene);
        this.scene = scene;

        body = new Widget(scene);
        body.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.JUSTIFY, 1));
        body.setBorder(BorderFactory.createLineBorder(1, Color.BLACK));
        body.setOpaque(true);
        body.setBackground(Color.WHITE);
        addChild(body);

        title = new LabelWidget(scene, "");
        title.setFont(scene.getDefaultFont().deriveFont(Font.BOLD));
        title.setAlignment(LabelWidget.Alignment.CENTER);
        title.setBorder(BorderFactory.createEmptyBorder(1, 4));
        body.addChild(title);

        subType = new LabelWidget(scene, "");
        subType.setAlignment(LabelWidget.Alignment.CENTER);
        subType.setBorder(BorderFactory.createEmptyBorder(0, 4));
        body.addChild(subType);

        Widget pinRow = new Widget(scene);
        pinRow.setLayout(LayoutFactory.createHorizontalFlowLayout(LayoutFactory.SerialAlignment.LEFT_TOP, 4));
        inputs = pinColumn(LayoutFactory.SerialAlignment.LEFT_TOP);
        inPinNames = pinColumn(LayoutFactory.SerialAlignment.LEFT_TOP);
        outPinNames = pinColumn(LayoutFactory.SerialAlignment.RIGHT_BOTTOM);
        outputs = pinColumn(LayoutFactory.SerialAlignment.RIGHT_BOTTOM);
        Widget gap = new Widget(scene);
        gap.setMinimumSize(new Dimension(8, 0));
        pinRow.addChild(inputs);
        pinRow.addChild(inPinNames);
        pinRow.addChild(gap, 1);
        pinRow.addChild(outPinNames);
        pinRow.addChild(outputs);
        body.addChild(pinRow);

        moduleComment = new LabelWidget(scene, "");
        moduleComment.setAlignment(LabelWidget.Alignment.CENTER);
        moduleComment.setForeground(Color.BLUE);
        moduleComment.setMinimumSize(new Dimension(40, ROW_HEIGHT));
        body.addChild(moduleComment);
    }

    private Widget pinColumn(LayoutFactory.SerialAlignment alignment) {
        Widget column = new Widget(scene);
        column.setLayout(LayoutFactory.createVerticalFlowLayout(alignment, 0));
        return column;
    }

    private void setRowSize(Widget widget, int minWidth) {
        widget.setMinimumSize(new Dimension(minWidth, ROW_HEIGHT));
        widget.setMaximumSize(new Dimension(Integer.MAX_VALUE, ROW_HEIGHT));
    }

    public void setName(String name) {
        title.setLabel(name);
    }

    public String getName() {
        return title.getLabel();
    }

    public void setSubType(String text) {
        subType.setLabel(text);
    }

    public String getSubType() {
        return subType.getLabel();
    }

    /** The comment line, where blocks add their in-place editor. */
    public LabelWidget getModuleComment() {
        return moduleComment;
    }

    /** The box of the block. */
    public Widget getOverallWidget() {
        return body;
    }

    public Widget getInputs() {
        return inputs;
    }

    public Widget getOutputs() {
        return outputs;
    }

    public Widget getModuleINPinNames() {
        return inPinNames;
    }

    public Widget getModuleOUTPinNames() {
        return outPinNames;
    }

    /**
     * Adds the widget of a pin and its name label to the column of its type, links the label to
     * the pin, and returns the pin widget (the pin's value is shown on it).
     */
    public Widget addPin(AFOPin pin) {
        boolean input = pin.getPinType() == AFOPin.E_PinType.PIN_INPUT;

        LabelWidget pinWidget = new LabelWidget(scene, "");
        pinWidget.setBorder(BorderFactory.createLineBorder(1, Color.DARK_GRAY));
        pinWidget.setOpaque(true);
        pinWidget.setBackground(input ? Color.LIGHT_GRAY : Color.ORANGE);
        setRowSize(pinWidget, 10);

        LabelWidget nameWidget = new LabelWidget(scene, pin.getLabel());
        setRowSize(nameWidget, 0);
        pin.setPinNameWidget(nameWidget);

        if (input) {
            inputs.addChild(pinWidget);
            inPinNames.addChild(nameWidget);
        } else {
            outputs.addChild(pinWidget);
            outPinNames.addChild(nameWidget);
        }
        return pinWidget;
    }

    /** Removes the pin's widget and name, and the pin with its edges from the scene. */
    public void removePin(AFOPin pin) {
        if (scene.isPin(pin)) {
            scene.removePinWithEdges(pin);
        }
        if (pin.getWidget() != null && pin.getWidget().getParentWidget() != null) {
            pin.getWidget().removeFromParent();
        }
        if (pin.getPinNameWidget() != null && pin.getPinNameWidget().getParentWidget() != null) {
            pin.getPinNameWidget().removeFromParent();
        }
    }

    public void clearPins() {
        clearInputPins();
        clearOutputPins();
    }

    public void clearInputPins() {
        clearColumn(inputs, inPinNames);
    }

    public void clearOutputPins() {
        clearColumn(outputs, outPinNames);
    }

    /** Removes the pins still in the scene, with their edges, then empties both columns. */
    private void clearColumn(Widget pins, Widget names) {
        for (Widget pinWidget : pins.getChildren().toArray(new Widget[0])) {
            Object pin = scene.findObject(pinWidget);
            if (scene.isPin(pin)) {
                scene.removePinWithEdges((AFOPin) pin);
            }
        }
        pins.removeChildren();
        names.removeChildren();
    }

    public void moveInputPin(AFOPin pin, int index) {
        movePin(pin, index, inputs, inPinNames);
    }

    public void moveOutputPin(AFOPin pin, int index) {
        movePin(pin, index, outputs, outPinNames);
    }

    /** Puts the pin's widget and name at the given row of their columns. */
    private void movePin(AFOPin pin, int index, Widget pins, Widget names) {
        moveChild(pins, pin.getWidget(), index);
        moveChild(names, pin.getPinNameWidget(), index);
    }

    private void moveChild(Widget column, Widget child, int index) {
        if (child == null || child.getParentWidget() != column) {
            return;
        }
        column.removeChild(child);
        column.addChild(Math.max(0, Math.min(index, column.getChildren().size())), child);
    }

    @Override
    protected void notifyStateChanged(ObjectState previousState, ObjectState state) {
        body.setBorder(BorderFactory.createLineBorder(1, state.isSelected() ? Color.BLUE : Color.BLACK));
        body.setBackground(state.isSelected() ? SELECTED_BACKGROUND : Color.WHITE);
    }
}
