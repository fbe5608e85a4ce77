package connection;

import java.util.EventObject;

/**
 * An event fired by a kernel or by a job working through it. The type is compared by its exact
 * name; value and message carry a progress percentage or a text where the type has one.
 */
public class KernelEvent extends EventObject
{
    private final String eventType;
    private final int value;
    private final String eventMessage;

    public KernelEvent(Object source, String type)
    {
        this(source, type, 0, "");
    }

    public KernelEvent(Object source, String type, int value, String message)
    {
        super(source);
        this.eventType = type;
        this.value = value;
        this.eventMessage = message;
    }

    public String getEventType()
    {
        return eventType;
    }

    public String getEventMessage()
    {
        return eventMessage;
    }

    public int getValue()
    {
        return value;
    }
}
