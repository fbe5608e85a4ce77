/*
 * Touch variable item with ten pin slots, one per role: main, sub and mini variable, five icons,
 * then fan out and fan in, addressed by the static *_VAR_IDX constants 0 to 9. Parallel arrays
 * hold each slot's pin, pin number and channel, and five-entry arrays hold per-icon settings.
 * Constructors build blank, labelled or copied items. DeletePin, ClearPins and GetSubIndexFromPin
 * read and change the slots, and DeletePin records a real removal in pinChanged.
 */
package nodes.devices.MonitorVars;

import java.util.Arrays;

import sceneManager.AFOPin;

public class MonitorTouchVariable extends MonitorLeafItem
{
    public int ID=-1;
    
    public boolean useSubVar=false;
    public boolean useMiniVar=false;
    public int miniVarSuffixIndex=0;
    /**
     * Slot indices into pins, pinNumber and channel; FAN_IN_VAR_IDX+1 = 10 gives the slot array
     * length. These are not final, so their current values decide later allocation sizes and loop
     * bounds.
     */
    public static int MAIN_VAR_IDX=0;
    public static int SUB_VAR_IDX=1;
    public static int MINI_VAR_IDX=2;
    public static int ICO1_VAR_IDX=3;
    public static int ICO2_VAR_IDX=4;
    public static int ICO3_VAR_IDX=5;
    public static int ICO4_VAR_IDX=6;
    public static int ICO5_VAR_IDX=7;
    public static int FAN_OUT_VAR_IDX=8;
    public static int FAN_IN_VAR_IDX=9;
    /**
     * Ten entries each, indexed by the slot constants. pinNumber -1 marks an empty slot, while
     * channel entries start at 0.
     */
    public AFOPin pins[];
    public int pinNumber[];
    public int channel[];
    /**
     * Per-icon arrays of five entries, with index 0 for the first icon.
     */
    public boolean useIcons[];
    public boolean IconsAsOutput[];
    public int iconTypeOn[];
    public int iconTypeOff[];
    public int iconColorOn[];
    public int iconColorOff[];
    public boolean useFanControl;
    public int fanType;
    public int fanSpeeds;
    /**
     * Set only by DeletePin when it clears an occupied slot; nothing here resets it.
     */
    public boolean pinChanged=false;
    
    /**
     * New icons get on colour 1 and off colour 0, and fan control starts off with three speeds.
     */
    public MonitorTouchVariable()
    {
        pins = new AFOPin[FAN_IN_VAR_IDX+1]; 
        pinNumber = new int[FAN_IN_VAR_IDX+1];
        channel = new int[FAN_IN_VAR_IDX+1];
        useIcons = new boolean[5];
        IconsAsOutput = new boolean[5];
        iconTypeOn = new int[5];
        iconTypeOff = new int[5];
        iconColorOn = new int[5];
        Arrays.fill(iconColorOn,1);
        iconColorOff = new int[5];
        dataType = 0;
        binaryType = 0; 
        useFanControl=false;
        fanType=0;
        fanSpeeds=3;
        itemType = monitor4Types.TouchVariable;
        // Pin numbers start at -1 so that empty slots are not read as pin 0.
        InitPinNumbers();
    }
    
    /**
     * Touches only pinNumber; pins stay null and channels 0 from allocation.
     */
    private void InitPinNumbers()
    {
        for(int i=0;  i<pinNumber.length;   i++)
            pinNumber[i] = -1;
    }
    
    /**
     * Gives the same defaults as the no-argument constructor, plus the two labels.
     */
    public MonitorTouchVariable(String x, String y)
    {
        itemType = monitor4Types.TouchVariable;
        label[0] = x;
        label[1] = y;
        pins = new AFOPin[FAN_IN_VAR_IDX+1]; 
        pinNumber = new int[FAN_IN_VAR_IDX+1];
        channel = new int[FAN_IN_VAR_IDX+1];
        useIcons = new boolean[5];
        IconsAsOutput = new boolean[5];
        iconTypeOn = new int[5];
        iconTypeOff = new int[5];
        iconColorOn = new int[5];
        Arrays.fill(iconColorOn,1);
        iconColorOff = new int[5];
        useFanControl=false;
        fanType=0;
        fanSpeeds=3;
        dataType = 0;
        binaryType = 0;
        InitPinNumbers();
    }
    
    /**
     * Starts unbound, with icon and fan settings reset to their defaults. From the source it takes
     * only the value range, data and binary types, program and labels.
     */
    public MonitorTouchVariable(MonitorTouchVariable other)
    {
        itemType = monitor4Types.TouchVariable;
        this.minVal = other.minVal;
        this.maxVal = other.maxVal;
        this.defVal = other.defVal;
        this.step = other.step;
        this.pins = new AFOPin[FAN_IN_VAR_IDX+1]; 
        this.pinNumber = new int[FAN_IN_VAR_IDX+1];
        this.channel = new int[FAN_IN_VAR_IDX+1];
        InitPinNumbers();
        this.useIcons = new boolean[5];
        this.IconsAsOutput = new boolean[5];
        this.iconTypeOn = new int[5];
        this.iconTypeOff = new int[5];
        this.iconColorOn = new int[5];
        Arrays.fill(iconColorOn,1);
        this.iconColorOff = new int[5];
        this.useFanControl=false;
        this.fanType=0;
        this.fanSpeeds=3;
        
        this.dataType = other.dataType;
        this.binaryType = other.binaryType; 
        this.program = other.program; 
        label[0] = other.label[0];
        label[1] = other.label[1];
    }    

    /**
     * Both branches copy the five icon settings element by element into new arrays; after them the
     * sub, mini and fan settings are copied too.
     */
    public MonitorTouchVariable(MonitorTouchVariable other, boolean changemode)
    {
        itemType = monitor4Types.TouchVariable;
        this.minVal = other.minVal;
        this.maxVal = other.maxVal;
        this.defVal = other.defVal;
        this.step = other.step;
        
        if(changemode){
            // Keep the pin assignments of the original item
            this.pins = other.pins;
            // These are the source's own arrays, not copies. A later DeletePin or ClearPins on
            // either item therefore empties the slot in both, though pinChanged is set only on the
            // item called.
            this.pinNumber = other.pinNumber;
            this.channel = other.channel;
            
            this.useIcons = new boolean[5];
            this.IconsAsOutput = new boolean[5];
            this.iconTypeOn = new int[5];
            this.iconTypeOff = new int[5];
            this.iconColorOn = new int[5];
            this.iconColorOff = new int[5];

            for(int i=0; i<5; i++)
            {
                this.useIcons[i] = other.useIcons[i];
                this.IconsAsOutput[i] = other.IconsAsOutput[i];
                this.iconTypeOn[i] = other.iconTypeOn[i];
                this.iconTypeOff[i] = other.iconTypeOff[i];
                this.iconColorOn[i] = other.iconColorOn[i];
                this.iconColorOff[i] = other.iconColorOff[i];
            }
        }
        else{
            // When the binding is not kept, the slots are fresh and empty, with pin numbers at -1.
            this.pins = new AFOPin[FAN_IN_VAR_IDX+1]; 
            this.pinNumber = new int[FAN_IN_VAR_IDX+1];
            this.channel = new int[FAN_IN_VAR_IDX+1];
            InitPinNumbers();
            this.useIcons = new boolean[5];
            this.IconsAsOutput = new boolean[5];
            this.iconTypeOn = new int[5];
            this.iconTypeOff = new int[5];
            this.iconColorOn = new int[5];
            this.iconColorOff = new int[5];
            for(int i=0; i<5; i++)
            {
                this.useIcons[i] = other.useIcons[i];
                this.IconsAsOutput[i] = other.IconsAsOutput[i];
                this.iconTypeOn[i] = other.iconTypeOn[i];
                this.iconTypeOff[i] = other.iconTypeOff[i];
                this.iconColorOn[i] = other.iconColorOn[i];
                this.iconColorOff[i] = other.iconColorOff[i];
            }
        }

        // miniVarSuffixIndex, forceFront, suffixIndex and the simulation fields are not taken from
        // other in either branch and keep their defaults.
        this.useSubVar = other.useSubVar;
        this.useMiniVar = other.useMiniVar;
        this.useFanControl = other.useFanControl;
        this.fanType = other.fanType;
        this.fanSpeeds = other.fanSpeeds;
        
        this.dataType = other.dataType;
        this.binaryType = other.binaryType; 
        this.program = other.program; 
        label[0] = other.label[0];
        label[1] = other.label[1];
    }    

    
    
    /**
     * idx must lie in 0 to 9 or the array access throws. An empty slot is left alone without
     * setting pinChanged, and the channel entry is never cleared.
     */
    public void DeletePin(int idx)
    {
        if(pins[idx] != null){
            pins[idx] = null;
            pinNumber[idx] = -1;
            pinChanged=true;
        }
    }
    
    /**
     * Empties every slot without setting pinChanged; channels keep their values.
     */
    public void ClearPins()
    {
        for(int i=0; i<pins.length; i++)
            pins[i] = null;
        for(int i=0; i<pinNumber.length; i++)
            pinNumber[i] = -1;
    }
    
    /**
     * Returns the first slot from 0 to 7 whose pin is the same object, compared by identity, or -1
     * if none; the fan slots 8 and 9 are never searched. A null argument finds the first empty
     * slot, so with only slot 0 bound it returns 1.
     */
    public int GetSubIndexFromPin(AFOPin pin)
    {
        int retVal = -1;
        for(int i=0; i<FAN_OUT_VAR_IDX; i++){
            if(pins[i] == pin){
                retVal = i;
                break;
            }
                
        }
        return retVal;
    }
}
