package nodes;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Widget;

/**
 * Handles the delete, undo and redo keys typed on widgets in the scene.
 *
 */
public class KeyEventLoggerAction extends WidgetAction.Adapter {

    AFOSystemManager systemManager;

    public KeyEventLoggerAction(AFOSystemManager sm) {
        this.systemManager = sm;
    }

    @Override
    public State keyPressed(Widget widget, WidgetAction.WidgetKeyEvent event) {
        // Only typed characters are handled, so presses and releases pass on to other actions.
        return State.REJECTED;
    }

    @Override
    public State keyReleased(Widget widget, WidgetAction.WidgetKeyEvent event) {
        return State.REJECTED;
    }

    @Override
    public State keyTyped(Widget widget, WidgetAction.WidgetKeyEvent event) {
        // Keys are rejected while the board is connected, as the popup menus do; with no kernel,
        // they are handled.
        if (systemManager.getProject().getKernel() != null && systemManager.getProject().getKernel().isConnected()) {
            return State.REJECTED;
        }
        // DEL key
        if (event.getKeyChar() == '\u007f') {
            // The key handler passes false here, while UndoRedo passes true when it replays a
            // change.
            systemManager.deleteElementFromSystem(widget, false);
            // Focus is cleared so it does not stay on the deleted widget.
            systemManager.getSubSystemScene().setFocusedObject(null);
            systemManager.getSubSystemScene().validate();

            return State.CONSUMED;
        }
        // Ctrl+Z
        if (event.getKeyChar() == '\u001A') {
            this.systemManager.undo();

            return State.CONSUMED;
        }
        // Ctrl+Y
        if (event.getKeyChar() == '\u0019') {
            this.systemManager.redo();

            return State.CONSUMED;
        }

        return State.REJECTED;
    }
}
