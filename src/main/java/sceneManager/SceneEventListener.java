package sceneManager;

import java.util.EventListener;

/** 
 * Listener for scene events
 */

public interface SceneEventListener extends EventListener {
	/**
	 * Called once per scene event. Dispatch on getEventType.
	 */
	void sceneEventOccurred(SceneEvent evt);
}
