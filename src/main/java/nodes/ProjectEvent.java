package nodes;

import java.util.EventObject;

/**
 * An event a project sends to its listeners; the only type used is "Scene Changed".
 */
public class ProjectEvent extends EventObject {

    private final String eventType;

    public ProjectEvent(Object source, String eventType) {
        super(source);
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
