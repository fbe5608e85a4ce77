package sceneManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AFOGraphPinSceneTest {

    /** A block with one input and one output, built the way the blocks build theirs. */
    static class TwoPinNode extends AFONode {
        final List<AFOPin> pins = new ArrayList<AFOPin>();

        TwoPinNode(String id, AFOGraphPinScene scene) {
            super(id, "test", null);
            widget = new AFONodeWidget(scene);
            ((AFONodeWidget) widget).setName("Test");
            scene.addNode(this);
            addPin(scene, "IN1", AFOPin.E_PinType.PIN_INPUT);
            addPin(scene, "OUT1", AFOPin.E_PinType.PIN_OUTPUT);
        }

        private void addPin(AFOGraphPinScene scene, String idString, AFOPin.E_PinType type) {
            AFOPin pin = new AFOPin("pin" + (++scene.pinIDCounter), idString, type);
            pin.setPinIDString(idString);
            pin.setWidget(((AFONodeWidget) widget).addPin(pin));
            pin.setParentNode(this);
            pins.add(pin);
            scene.addPin(this, pin);
        }

        AFOPin in() { return pins.get(0); }
        AFOPin out() { return pins.get(1); }

        public CommonDefinitions.blockTypes getBlockType() { return CommonDefinitions.blockTypes.Costant; }
        public List<Integer> getAddressList() { return new ArrayList<Integer>(); }
        public int getAddressSpace() { return 0; }
        public String getComment() { return ""; }
        public void setComment(String comment) { }
        public List<AFOPin> getPinList() { return pins; }
        public int getNofOutputPins() { return 1; }
        public void showPropertiesDialog() { }
    }

    private AFOGraphPinScene scene;
    private TwoPinNode a, b;
    private final List<String> events = new ArrayList<String>();

    /** Widgets are Swing objects: the scene is built and used on the event thread. */
    private static void onEdt(Runnable body) throws Throwable {
        try {
            SwingUtilities.invokeAndWait(body);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @BeforeEach
    void setUp() throws Throwable {
        onEdt(() -> {
            scene = new AFOGraphPinScene();
            a = new TwoPinNode("a", scene);
            b = new TwoPinNode("b", scene);
            scene.addSceneEventListener(evt -> events.add(evt.getEventType()));
        });
    }

    @Test
    void connectingOutputToInputMakesAnEdgeAndReportsTheChange() throws Throwable {
        onEdt(() -> {
            AFOEdge edge = scene.connect(a.out(), b.in());

            assertNotNull(edge);
            assertEquals(a.out(), scene.getEdgeSource(edge));
            assertEquals(b.in(), scene.getEdgeTarget(edge));
            assertEquals(List.of(SceneEvent.SCENE_CHANGED), events);
        });
    }

    @Test
    void refusedConnectionsLeaveTheSceneUnchanged() throws Throwable {
        onEdt(() -> {
            assertNull(scene.connect(a.in(), b.in()), "input to input");
            assertNull(scene.connect(b.in(), a.out()), "input to output");
            assertNotNull(scene.connect(a.out(), b.in()));
            events.clear();
            assertNull(scene.connect(b.out(), b.in()), "second edge on one input");

            assertEquals(1, scene.getEdges().size());
            assertTrue(events.isEmpty());
        });
    }

    @Test
    void aRemovedPinTakesItsEdgesWithIt() throws Throwable {
        onEdt(() -> {
            AFOEdge edge = scene.connect(a.out(), b.in());
            AFONodeWidget widget = (AFONodeWidget) b.getWidget();

            widget.removePin(b.in());

            assertFalse(scene.isEdge(edge));
            assertFalse(scene.isPin(b.in()));
            assertTrue(widget.getInputs().getChildren().isEmpty());
            assertTrue(widget.getModuleINPinNames().getChildren().isEmpty());
            assertTrue(scene.findPinEdges(a.out(), true, false).isEmpty());
        });
    }
}
