/*
 * Scene notification that carries a type string (usually one of the constants below), an int value
 * and an optional payload object. Fields a constructor does not set keep their defaults: a null
 * type, 0 and a null object. The payload can only be set through the constructor.
 */
package sceneManager;

import java.util.EventObject;

public class SceneEvent extends EventObject {

	public final static String SCENE_CHANGED = "Scene Changed";	
	public final static String SCENE_UNDO    = "Scene Perform Undo";
	public final static String SCENE_REDO    = "Scene Perform Redo";
	public final static String SCENE_COPY    = "Scene Copy";
	public final static String SCENE_PASTE   = "Scene Paste";
	public final static String SCENE_DELETE_REQUEST = "Scene delete requested";
	public final static String SCENE_EDIT_REQUEST = "Scene node edit requested";
	
	private String eventType;
	private int    eventValue;
	private Object eventObject;
	
	
	public SceneEvent(Object source) {
		super(source);
	}

	public SceneEvent(Object source, String eventType) {
		super(source);
		this.eventType = eventType;
		
	}

	public SceneEvent(Object source, String eventType, int value) {
		super(source);
		this.eventType = eventType;
		this.eventValue = value;
	}	
	
	public SceneEvent(Object source, String eventType, Object node) {
		super(source);
		this.eventType = eventType;
		// Events that carry a payload get -1 as their value instead of the default 0.
		this.eventValue = -1;
		this.eventObject = node;
	}
	
	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getEventValue() {
		return eventValue;
	}

	public void setEventValue(int eventValue) {
		this.eventValue = eventValue;
	}

	public Object getEventObject() {
		return eventObject;
	}

}
