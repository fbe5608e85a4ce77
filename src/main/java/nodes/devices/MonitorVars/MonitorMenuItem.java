/*
 * Menu node of the monitor tree. Each constructor tags it as Menu, and the second and third take
 * the labels from their arguments or from another menu.
 */
package nodes.devices.MonitorVars;

public class MonitorMenuItem extends MonitorBaseItem
{
    public boolean passwordProtected=false;
    
    public MonitorMenuItem()
    {
        itemType = monitor4Types.Menu;
    }
    
    public MonitorMenuItem(String x, String y)
    {
        itemType = monitor4Types.Menu;
        label[0] = x;
        label[1] = y;
    }
    
    /**
     * Takes only the labels and the password flag, so program and allowsDelete keep their
     * defaults.
     */
    public MonitorMenuItem(MonitorMenuItem other)
    {
        itemType = monitor4Types.Menu;
        this.label[0] = other.label[0];
        this.label[1] = other.label[1];
        this.passwordProtected = other.passwordProtected;
    }

    
}
