/*
 * Menu node. All three constructors call the base constructor and tag the item as Menu, and the
 * last copies the labels and the password flag from another menu.
 */
package nodes.devices.MonitorVars6;

public class MonitorMenuItem extends MonitorBaseItem 
{
    public boolean passwordProtected=false;
    
    public MonitorMenuItem()
    {
        super();
        itemType = monitorVarTypes.Menu;
    }
    
    public MonitorMenuItem(String x, String y)
    {
        super();
        itemType = monitorVarTypes.Menu;
        label[0] = x;
        label[1] = y;
    }
    
    /**
     * program and allowsDelete are not taken from other, so they keep 0 and true.
     */
    public MonitorMenuItem(MonitorMenuItem other)
    {
        super();
        itemType = monitorVarTypes.Menu;
        this.label[0] = other.label[0];
        this.label[1] = other.label[1];
        this.passwordProtected = other.passwordProtected;
    }

    
}
