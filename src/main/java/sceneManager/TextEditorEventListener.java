/*
 * Callback interface for receiving TextEditorEvent notifications through the standard
 * EventListener marker.
 */
package sceneManager;

import java.util.EventListener;

public interface TextEditorEventListener extends EventListener {
	void textEditorEventOccurred(TextEditorEvent evt);
}
