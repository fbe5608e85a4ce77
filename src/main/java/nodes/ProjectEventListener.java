/*
 * Callback contract for objects notified when a ProjectEvent occurs.
 */
package nodes;

import java.util.EventListener;

public interface ProjectEventListener extends EventListener{
    public void projectEventOccurred(ProjectEvent event);
    
}
