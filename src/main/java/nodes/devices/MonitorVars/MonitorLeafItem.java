/*
 * Adds to the base item the settings of a leaf value: range, default and step kept as strings,
 * data and binary types, a front flag and simulation parameters. The constructor sets no kind, so
 * a direct instance keeps None.
 */
package nodes.devices.MonitorVars;

public class MonitorLeafItem extends MonitorBaseItem {
    public String minVal = "-99.0";            
    public String maxVal = "99.0";            
    public String defVal = "0";            
    public String step = "0.0";            
    public int dataType = 2;
    public boolean forceFront = false;
    public int binaryType = 0;
    
    public int sim_type=0;
    public String sim_amplitude = "1.0";
    public String sim_offset = "1.0";
    public String sim_period = "1.0";
    public int suffixIndex=0;
    
    public MonitorLeafItem()
    {
        
    }    
}
