/*
 * Variable item bound to at most one pin, held as the pin object, its pin number and a channel,
 * with -1 meaning unbound. Constructors make a blank item, a labelled one or a copy. The plain
 * copy always starts unbound, while the changemode copy keeps the binding when asked. DeletePin
 * unbinds the pin but does not touch the channel.
 */
package nodes.devices.MonitorVars;

import sceneManager.AFOPin;

public class MonitorSingleVariableItem extends MonitorLeafItem
{
    public AFOPin pin;
    public int pinNumber;
    public int channel;
    /**
     * Variable type, written after the default value in the variable's configuration line. Nothing
     * in the editor sets it, so it keeps 0.
     */
    public int varType = 0;
    
    /**
     * dataType 0 replaces the leaf default of 2 for new blank variables.
     */
    public MonitorSingleVariableItem()
    {
        pin = null;
        pinNumber = -1;
        channel = -1;
        itemType = monitor4Types.Variable;
        dataType = 0;
        binaryType = 0; 
    }
    
    /**
     * Unlike the no-argument constructor, this leaves dataType at the leaf default of 2.
     */
    public MonitorSingleVariableItem(String x, String y)
    {
        itemType = monitor4Types.Variable;
        pin = null;
        pinNumber = -1;
        channel = -1;
        label[0] = x;
        label[1] = y;
    }
    
    /**
     * Copies every value, simulation and label field but starts unbound, so a duplicated variable
     * never points at the source's pin.
     */
    public MonitorSingleVariableItem(MonitorSingleVariableItem other)
    {
        itemType = monitor4Types.Variable;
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
        this.varType = other.varType;
        label[0] = other.label[0];
        label[1] = other.label[1];
    }

    /**
     * With changemode false the result equals the one-argument copy. With true it also carries
     * pin, pinNumber and channel, referring to the same pin object as the source.
     */
    public MonitorSingleVariableItem(MonitorSingleVariableItem other, boolean changemode)
    {
        itemType = monitor4Types.Variable;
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
        this.varType = other.varType;
        label[0] = other.label[0];
        label[1] = other.label[1];
    }    
    
    /**
     * Resets pin and pinNumber; channel keeps its value.
     */
    public void DeletePin()
    {
        pin = null;
        pinNumber = -1;        
    }
}
