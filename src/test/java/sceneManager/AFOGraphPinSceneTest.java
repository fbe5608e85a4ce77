/*
 * Checks the scene's edge rules on two ADD blocks, with all work run on the Swing event thread.
 * setUp builds a fresh scene and both nodes, and records the type of every scene event into a list
 * that each test reads. The first test checks that refused connections add no edge and fire no
 * event. The second checks that removing a pin also drops its edges and its slot in the widget.
 */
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
import nodes.devices.ArithmeticNode;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The edge rules of the scene, on two of the program's blocks. */
class AFOGraphPinSceneTest {

    private AFOGraphPinScene scene;
    private ArithmeticNode a, b;
    private final List<String> events = new ArrayList<String>();

    /** Widgets are Swing objects: the scene is built and used on the event thread. */
    private static void onEdt(Runnable body) throws Throwable {
        try {
            SwingUtilities.invokeAndWait(body);
        } catch (InvocationTargetException e) {
            // Rethrows the cause so a failed assertion inside the body fails the test itself, not
            // as a wrapped invocation exception.
            throw e.getCause();
        }
    }

    @BeforeEach
    void setUp() throws Throwable {
        onEdt(() -> {
            scene = new AFOGraphPinScene();
            a = new ArithmeticNode("a", "ADD", scene);
            b = new ArithmeticNode("b", "ADD", scene);
            scene.addSceneEventListener(evt -> events.add(evt.getEventType()));
        });
    }

    @Test
    void refusedConnectionsLeaveTheSceneUnchanged() throws Throwable {
        onEdt(() -> {
            assertNull(scene.connect(a.getPinByID("IN1"), b.getPinByID("IN1")), "input to input");
            assertNull(scene.connect(b.getPinByID("IN1"), a.getPinByID("OUT1")), "input to output");
            assertNotNull(scene.connect(a.getPinByID("OUT1"), b.getPinByID("IN1")));
            // The only accepted connection must fire exactly one SCENE_CHANGED event.
            assertEquals(List.of(SceneEvent.SCENE_CHANGED), events);
            // Cleared so that the check on events below sees only what the refused attempt fires.
            events.clear();
            // b's IN1 already holds the edge from a's OUT1, so this must be refused.
            assertNull(scene.connect(b.getPinByID("OUT1"), b.getPinByID("IN1")), "second edge on one input");

            assertEquals(1, scene.getEdges().size());
            assertTrue(events.isEmpty());
        });
    }

    @Test
    void aRemovedPinTakesItsEdgesWithIt() throws Throwable {
        onEdt(() -> {
            AFOPin in = b.getPinByID("IN1");
            AFOEdge edge = scene.connect(a.getPinByID("OUT1"), in);
            AFONodeWidget widget = (AFONodeWidget) b.getWidget();
            // Counted before removal, so the later check expects exactly one child fewer.
            int inputs = widget.getInputs().getChildren().size();

            widget.removePin(in);

            assertFalse(scene.isEdge(edge));
            assertFalse(scene.isPin(in));
            assertEquals(inputs - 1, widget.getInputs().getChildren().size());
            // a's OUT1 had only the removed edge, so it must now report none.
            assertTrue(scene.findPinEdges(a.getPinByID("OUT1"), true, false).isEmpty());
        });
    }
}
