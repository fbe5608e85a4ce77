package sceneManager;

import java.awt.BasicStroke;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.ConnectProvider;
import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.action.ReconnectProvider;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.anchor.AnchorShape;
import org.netbeans.api.visual.graph.GraphPinScene;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.EventProcessingType;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * The scene of a control program. Blocks (AFONode) build their own widgets and add themselves
 * with addNode; their pins (AFOPin) live in the node widget; an edge (AFOEdge) always goes from an
 * output pin to an input pin, and an input takes at most one edge. Edges are routed by AFORouter.
 * Every edit made here is reported through sceneChanged().
 */
public class AFOGraphPinScene extends GraphPinScene<AFONode, AFOEdge, AFOPin> {

    /** Numbers the pins: blocks take "pin" + (++pinIDCounter). */
    public int pinIDCounter = 0;
    /** Numbers the edges made by connect(). */
    public int edgeIDCounter = 0;

    protected LayerWidget mainLayer;
    protected LayerWidget connectionLayer;
    protected LayerWidget interactionLayer;

    /** Cleared while the board is online: no edge can then be made or moved. */
    protected boolean connectEnabled = true;

    protected WidgetAction moveAction;
    protected WidgetAction connectAction;
    protected WidgetAction reconnectAction;

    private final List<SceneEventListener> listeners = new ArrayList<SceneEventListener>();

    public AFOGraphPinScene() {
        mainLayer = new LayerWidget(this);
        connectionLayer = new LayerWidget(this);
        interactionLayer = new LayerWidget(this);
        addChild(mainLayer);
        addChild(connectionLayer);
        addChild(interactionLayer);

        // Keys (delete, undo, redo) go to the selected widget, which the select action focuses.
        setKeyEventProcessingType(EventProcessingType.FOCUSED_WIDGET_AND_ITS_PARENTS);

        moveAction = ActionFactory.createMoveAction(null, new NodeMoveProvider());
        connectAction = ActionFactory.createConnectAction(interactionLayer, new PinConnectProvider());
        reconnectAction = ActionFactory.createReconnectAction(new EdgeReconnectProvider());
    }

    public void addSceneEventListener(SceneEventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void fireSceneEvent(SceneEvent evt) {
        List<SceneEventListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<SceneEventListener>(listeners);
        }
        for (SceneEventListener listener : copy) {
            listener.sceneEventOccurred(evt);
        }
    }

    /** Tells the listeners that the program drawn on this scene has changed. */
    public void sceneChanged() {
        fireSceneEvent(new SceneEvent(this, SceneEvent.SCENE_CHANGED));
    }

    /**
     * An edge may go from an output pin to an input pin of this scene that has no edge yet.
     */
    public boolean isConnectionAllowed(AFOPin source, AFOPin target) {
        if (source == null || target == null || !isPin(source) || !isPin(target)) {
            return false;
        }
        if (source.getPinType() != AFOPin.E_PinType.PIN_OUTPUT || target.getPinType() != AFOPin.E_PinType.PIN_INPUT) {
            return false;
        }
        return findPinEdges(target, false, true).isEmpty();
    }

    /**
     * Joins an output pin to an input pin with a new edge and reports the change. Returns null,
     * and changes nothing, when isConnectionAllowed refuses the pair.
     */
    public AFOEdge connect(AFOPin source, AFOPin target) {
        if (!isConnectionAllowed(source, target)) {
            return null;
        }
        AFOEdge edge = new AFOEdge("edge" + (++edgeIDCounter), "", null);
        addEdge(edge);
        setEdgeSource(edge, source);
        setEdgeTarget(edge, target);
        validate();
        sceneChanged();
        return edge;
    }

    @Override
    protected Widget attachNodeWidget(AFONode node) {
        Widget widget = node.getWidget();
        mainLayer.addChild(widget);
        widget.getActions().addAction(createSelectAction());
        widget.getActions().addAction(moveAction);
        return widget;
    }

    @Override
    protected Widget attachPinWidget(AFONode node, AFOPin pin) {
        Widget widget = pin.getWidget();
        // A block may add the same pin twice; its widget keeps one connect action.
        if (!widget.getActions().getActions().contains(connectAction)) {
            widget.getActions().addAction(connectAction);
        }
        return widget;
    }

    @Override
    protected Widget attachEdgeWidget(AFOEdge edge) {
        ConnectionWidget connection = new ConnectionWidget(this) {
            @Override
            public void notifyStateChanged(ObjectState previousState, ObjectState state) {
                // the line colour reaches the painted line only through the widget's own handling
                super.notifyStateChanged(previousState, state);
                setStroke(new BasicStroke(state.isSelected() ? 2.0f : 1.0f));
            }
        };
        connection.setRouter(new AFORouter(this, connection));
        connection.setTargetAnchorShape(AnchorShape.TRIANGLE_FILLED);
        if (edge.getColor() != null) {
            connection.setLineColor(edge.getColor());
        }
        connection.getActions().addAction(createSelectAction());
        connection.getActions().addAction(reconnectAction);
        connectionLayer.addChild(connection);
        edge.setWidget(connection);
        return connection;
    }

    @Override
    protected void attachEdgeSourceAnchor(AFOEdge edge, AFOPin oldSourcePin, AFOPin sourcePin) {
        ((ConnectionWidget) findWidget(edge)).setSourceAnchor(pinAnchor(sourcePin));
    }

    @Override
    protected void attachEdgeTargetAnchor(AFOEdge edge, AFOPin oldTargetPin, AFOPin targetPin) {
        ((ConnectionWidget) findWidget(edge)).setTargetAnchor(pinAnchor(targetPin));
    }

    private Anchor pinAnchor(AFOPin pin) {
        Widget widget = pin != null ? findWidget(pin) : null;
        return widget != null ? AnchorFactory.createDirectionalAnchor(widget, AnchorFactory.DirectionalAnchorKind.HORIZONTAL) : null;
    }

    private AFOPin pinOf(Widget widget) {
        Object object = widget != null ? findObject(widget) : null;
        return isPin(object) ? (AFOPin) object : null;
    }

    /** Moves node widgets and reports the new place when the drag ends. */
    private class NodeMoveProvider implements MoveProvider {

        public void movementStarted(Widget widget) {
        }

        public void movementFinished(Widget widget) {
            sceneChanged();
        }

        public Point getOriginalLocation(Widget widget) {
            return widget.getPreferredLocation() != null ? widget.getPreferredLocation() : widget.getLocation();
        }

        public void setNewLocation(Widget widget, Point location) {
            widget.setPreferredLocation(location);
        }
    }

    /** Drags a new edge from an output pin to a free input pin. */
    private class PinConnectProvider implements ConnectProvider {

        public boolean isSourceWidget(Widget sourceWidget) {
            AFOPin pin = pinOf(sourceWidget);
            return connectEnabled && pin != null && pin.getPinType() == AFOPin.E_PinType.PIN_OUTPUT;
        }

        public ConnectorState isTargetWidget(Widget sourceWidget, Widget targetWidget) {
            return isConnectionAllowed(pinOf(sourceWidget), pinOf(targetWidget)) ? ConnectorState.ACCEPT : ConnectorState.REJECT;
        }

        public boolean hasCustomTargetWidgetResolver(Scene scene) {
            return false;
        }

        public Widget resolveTargetWidget(Scene scene, Point sceneLocation) {
            return null;
        }

        public void createConnection(Widget sourceWidget, Widget targetWidget) {
            connect(pinOf(sourceWidget), pinOf(targetWidget));
        }
    }

    /** Moves an end of an edge to another output (source) or free input (target) pin. */
    private class EdgeReconnectProvider implements ReconnectProvider {

        public void reconnectingStarted(ConnectionWidget connectionWidget, boolean reconnectingSource) {
        }

        public void reconnectingFinished(ConnectionWidget connectionWidget, boolean reconnectingSource) {
        }

        public boolean isSourceReconnectable(ConnectionWidget connectionWidget) {
            return connectEnabled && isEdge(findObject(connectionWidget));
        }

        public boolean isTargetReconnectable(ConnectionWidget connectionWidget) {
            return connectEnabled && isEdge(findObject(connectionWidget));
        }

        public ConnectorState isReplacementWidget(ConnectionWidget connectionWidget, Widget replacementWidget, boolean reconnectingSource) {
            AFOEdge edge = (AFOEdge) findObject(connectionWidget);
            AFOPin pin = pinOf(replacementWidget);
            if (pin == null) {
                return ConnectorState.REJECT;
            }
            if (reconnectingSource) {
                return pin.getPinType() == AFOPin.E_PinType.PIN_OUTPUT ? ConnectorState.ACCEPT : ConnectorState.REJECT;
            }
            if (pin.getPinType() != AFOPin.E_PinType.PIN_INPUT) {
                return ConnectorState.REJECT;
            }
            for (AFOEdge other : findPinEdges(pin, false, true)) {
                if (other != edge) {
                    return ConnectorState.REJECT;
                }
            }
            return ConnectorState.ACCEPT;
        }

        public boolean hasCustomReplacementWidgetResolver(Scene scene) {
            return false;
        }

        public Widget resolveReplacementWidget(Scene scene, Point sceneLocation) {
            return null;
        }

        public void reconnect(ConnectionWidget connectionWidget, Widget replacementWidget, boolean reconnectingSource) {
            AFOEdge edge = (AFOEdge) findObject(connectionWidget);
            AFOPin pin = pinOf(replacementWidget);
            if (edge == null || pin == null) {
                return;
            }
            if (reconnectingSource) {
                setEdgeSource(edge, pin);
            } else {
                setEdgeTarget(edge, pin);
            }
            validate();
            sceneChanged();
        }
    }
}
