package nodes;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Set;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Widget;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFONode;
import sceneManager.SceneEvent;

/**
 * The scene of one system (the main program or a subsystem). It puts the scene popup on the
 * scene, and the widget popup and the owner's key handling (KeyEventLoggerAction) on every node
 * and edge, present and later. As a KeyListener of the view's container it reports the edit keys
 * as SceneEvents.
 */
public class MyGraphPinScene extends AFOGraphPinScene implements KeyListener {

    private AFOSystemManager systemManager;
    private WidgetAction keyAction;
    private WidgetAction scenePopupAction;
    private AFOScenePopup scenePopup;
    private WidgetAction widgetPopupAction;
    /** Colour of every later edge; null keeps the default. */
    private Color edgeColor;

    public MyGraphPinScene(AFOSystemManager systemManager) {
        setSystemManager(systemManager);
    }

    public AFOSystemManager getSystemManager() {
        return systemManager;
    }

    public void setSystemManager(AFOSystemManager systemManager) {
        this.systemManager = systemManager;
        WidgetAction oldAction = keyAction;
        keyAction = systemManager != null ? new KeyEventLoggerAction(systemManager) : null;
        replaceWidgetAction(oldAction, keyAction);
    }

    public void setScenePopupMenuAction(AFOScenePopup popup) {
        if (scenePopupAction != null) {
            getActions().removeAction(scenePopupAction);
        }
        scenePopupAction = ActionFactory.createPopupMenuAction(popup);
        getActions().addAction(scenePopupAction);
        scenePopup = popup;
    }

    public AFOScenePopup getScenePopupMenu() {
        return scenePopup;
    }

    public void setWidgetPopupMenuActiom(WidgetPopupMenu popup) {
        WidgetAction oldAction = widgetPopupAction;
        widgetPopupAction = ActionFactory.createPopupMenuAction(popup);
        replaceWidgetAction(oldAction, widgetPopupAction);
    }

    /** Colours every edge of the scene, and every edge made later. */
    public void setEdgeColor(Color color) {
        edgeColor = color;
        for (AFOEdge edge : getEdges()) {
            edge.setColor(color);
            ((ConnectionWidget) findWidget(edge)).setLineColor(color);
        }
        validate();
    }

    /** While false (the board is online), no edge can be drawn or moved. */
    public void enableConnectAndReconnect(boolean enable) {
        connectEnabled = enable;
    }

    @Override
    protected Widget attachNodeWidget(AFONode node) {
        Widget widget = super.attachNodeWidget(node);
        addWidgetActions(widget);
        return widget;
    }

    @Override
    protected Widget attachEdgeWidget(AFOEdge edge) {
        if (edge.getColor() == null && edgeColor != null) {
            edge.setColor(edgeColor);
        }
        Widget widget = super.attachEdgeWidget(edge);
        addWidgetActions(widget);
        return widget;
    }

    private void addWidgetActions(Widget widget) {
        if (widgetPopupAction != null) {
            widget.getActions().addAction(widgetPopupAction);
        }
        if (keyAction != null) {
            widget.getActions().addAction(keyAction);
        }
    }

    /** Swaps an action on every node and edge widget. */
    private void replaceWidgetAction(WidgetAction oldAction, WidgetAction newAction) {
        for (AFONode node : getNodes()) {
            replaceAction(findWidget(node), oldAction, newAction);
        }
        for (AFOEdge edge : getEdges()) {
            replaceAction(findWidget(edge), oldAction, newAction);
        }
    }

    private void replaceAction(Widget widget, WidgetAction oldAction, WidgetAction newAction) {
        if (widget == null) {
            return;
        }
        if (oldAction != null) {
            widget.getActions().removeAction(oldAction);
        }
        if (newAction != null) {
            widget.getActions().addAction(newAction);
        }
    }

    /** The only selected object, or null. */
    private Object singleSelection() {
        Set<?> selected = getSelectedObjects();
        return selected.size() == 1 ? selected.iterator().next() : null;
    }

    public void keyTyped(KeyEvent e) {
        Object selected = singleSelection();
        switch (e.getKeyChar()) {
            case '\u007f': // DEL
                if (selected != null) {
                    fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_DELETE_REQUEST, selected));
                }
                break;
            case '\u001A': // Ctrl+Z
                fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_UNDO));
                break;
            case '\u0019': // Ctrl+Y
                fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_REDO));
                break;
            case '\u0003': // Ctrl+C
                if (selected != null) {
                    fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_COPY, selected));
                }
                break;
            case '\u0016': // Ctrl+V
                fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_PASTE));
                break;
            case '\n': // Enter
                if (isNode(selected)) {
                    fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_EDIT_REQUEST, selected));
                }
                break;
            default:
                break;
        }
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }
}
