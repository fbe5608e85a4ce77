package sceneManager;

import java.util.EventObject;

/**
 * Sent to TextEditorEventListeners when an in-place text editor commits its text.
 */
public class TextEditorEvent extends EventObject {

    private String text;

    public TextEditorEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
