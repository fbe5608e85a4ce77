/*
 * Variable item bound to at most one pin, held as the pin object, its number and a channel, where
 * -1 means unbound; comboItems adds a single string of combo entries. Constructors make a blank,
 * labelled or copied item. The plain copy always starts unbound, while the changemode copy keeps
 * the binding on request. DeletePin unbinds without touching the channel.
 */
package nodes.devices.MonitorVars6;

import sceneManager.AFOPin;

public class MonitorSingleVariableItem extends MonitorLeafItem
{
    public AFOPin pin;
    public int pinNumber;
    public int channel;
    public String comboItems;
    
    /**
     * dataType 0 replaces the leaf default of 2. The labelled constructor below leaves dataType at
     * 2 and comboItems null.
     */
    public MonitorSingleVariableItem()
    {
        super();
        pin = null;
        pinNumber = -1;
        channel = -1;
        itemType = monitorVarTypes.Variable;
        dataType = 0;
        binaryType = 0; 
    }
    
    public MonitorSingleVariableItem(String x, String y)
    {
        super();
        itemType = monitorVarTypes.Variable;
        pinNumber = -1;
        channel = -1;
        label[0] = x;
        label[1] = y;
    }
    
    /**
     * Copies values, simulation settings, labels and comboItems but starts unbound, so the copy
     * never points at the source's pin.
     */
    public MonitorSingleVariableItem(MonitorSingleVariableItem other)
    {
        super();
        itemType = monitorVarTypes.Variable;
        this.minVal = other.minVal;
        this.maxVal = other.maxVal;
        this.defVal = other.defVal;
        this.step = other.step;
        this.pin = null;
        this.pinNumber = -1;
        this.channel = -1;
        this.dataType = other.dataType;
        this.binaryType = other.binaryType; 
        this.forceFront = other.forceFront; 
        this.program = other.program; 
        this.sim_type = other.sim_type;
        this.sim_amplitude = other.sim_amplitude;
        this.sim_offset = other.sim_offset;
        this.sim_period = other.sim_period;
        this.suffixIndex = other.suffixIndex;
        label[0] = other.label[0];
        label[1] = other.label[1];
        this.comboItems = other.comboItems;
    }

    /**
     * changemode false gives the same result as the one-argument copy. True also shares the
     * source's pin object, pin number and channel.
     */
    public MonitorSingleVariableItem(MonitorSingleVariableItem other, boolean changemode)
    {
        super();
        itemType = monitorVarTypes.Variable;
        this.minVal = other.minVal;
        this.maxVal = other.maxVal;
        this.defVal = other.defVal;
        this.step = other.step;
        
        if(changemode){
            // Keep the pin assignment of the original item
            this.pin = other.pin;
            this.pinNumber = other.pinNumber;
            this.channel = other.channel;
        }
        else{
            this.pin = null;
            this.pinNumber = -1;
            this.channel = -1;
        }
        
        this.dataType = other.dataType;
        this.binaryType = other.binaryType; 
        this.forceFront = other.forceFront; 
        this.program = other.program; 
        this.sim_type = other.sim_type;
        this.sim_amplitude = other.sim_amplitude;
        this.sim_offset = other.sim_offset;
        this.sim_period = other.sim_period;
        this.suffixIndex = other.suffixIndex;
        label[0] = other.label[0];
        label[1] = other.label[1];
        this.comboItems = other.comboItems;
    }    
    
    /**
     * channel is left as it was.
     */
    public void DeletePin()
    {
        pin = null;
        pinNumber = -1;        
    }
}
