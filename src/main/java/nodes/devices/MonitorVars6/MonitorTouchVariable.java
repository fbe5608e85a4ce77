/*
 * Touch variable item with twelve pin slots, one per role (main, sub and mini variable, then nine
 * icons), addressed by the static *_VAR_IDX constants 0 to 11. Parallel slot arrays hold each pin,
 * its number and its channel. Nine-entry arrays hold per-icon settings, and four-entry arrays hold
 * combo entries and extended icon labels. Constructors create blank, labelled or copied items, and
 * DeletePin, ClearPins and GetSubIndexFromPin work on the slots, with DeletePin recording real
 * removals in pinChanged.
 */
package nodes.devices.MonitorVars6;

import java.util.Arrays;

import sceneManager.AFOPin;

public class MonitorTouchVariable extends MonitorLeafItem
{
    public int ID=-1;
   
    /**
     * Combo and extended label arrays get MAX_NUM_COMBO_ITEMS-1 = 4 entries.
     */
    public static int MAX_NUM_COMBO_ITEMS = 5;
    public boolean useSubVar=false;
    public boolean useMiniVar=false;
    public int miniVarSuffixIndex=0;
    /**
     * Slot indices: ICO9_VAR_IDX+1 = 12 sizes the slot arrays, and ICO9_VAR_IDX-ICO1_VAR_IDX+1 = 9
     * sizes the icon arrays. They are not final, so changing one changes later sizes and loop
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
    public static int ICO6_VAR_IDX=8;
    public static int ICO7_VAR_IDX=9;
    public static int ICO8_VAR_IDX=10;
    public static int ICO9_VAR_IDX=11;
    /**
     * Twelve entries each, indexed by the slot constants. pinNumber -1 marks an empty slot, while
     * channel entries start at 0.
     */
    public AFOPin pins[];
    public int pinNumber[];
    public int channel[];
    public String extendedIcoLabels[];
    public String comboItems[];
    /**
     * Per-icon settings with index 0 for the first icon. icoForceFront has only
     * ICO5_VAR_IDX-ICO1_VAR_IDX+1 = 5 entries, while the others have 9.
     */
    public boolean useIcons[];
    public boolean icoForceFront[];
    public int IconsType[];
    public int iconTypeOn[];
    public int iconTypeOff[];
    public int iconColorOn[];
    public int iconColorOff[];
    /**
     * Set only by DeletePin when it clears an occupied slot; nothing here resets it.
     */
    public boolean pinChanged=false;
    public boolean showSwitchOnTile=false;
    public int switchIco=0;
        
    /**
     * New icons get on colour 1 and off colour 0. Combo entries start as "-" and extended labels
     * as "L".
     */
    public MonitorTouchVariable()
    {
        super();
        pins = new AFOPin[ICO9_VAR_IDX+1]; 
        pinNumber = new int[ICO9_VAR_IDX+1];
        channel = new int[ICO9_VAR_IDX+1];
        useIcons = new boolean[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        icoForceFront = new boolean[ICO5_VAR_IDX-ICO1_VAR_IDX+1];
        IconsType = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        iconTypeOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        iconTypeOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        iconColorOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        Arrays.fill(iconColorOn,1);
        iconColorOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        dataType = 0;
        binaryType = 0; 

        itemType = monitorVarTypes.TouchVariable;
        
        comboItems = new String[MAX_NUM_COMBO_ITEMS-1];
        extendedIcoLabels = new String[MAX_NUM_COMBO_ITEMS-1];
        Arrays.fill(comboItems,"-");
        Arrays.fill(extendedIcoLabels,"L");

        InitPinNumbers();
    }
    
    /**
     * Only pin numbers are reset to -1; pins stay null and channels 0 from allocation.
     */
    private void InitPinNumbers()
    {
        for(int i=0;  i<pinNumber.length;   i++)
            pinNumber[i] = -1;
    }
    
    /**
     * Ends with the same defaults as the no-argument constructor, plus the two labels.
     */
    public MonitorTouchVariable(String x, String y)
    {
        super();
        itemType = monitorVarTypes.TouchVariable;
        label[0] = x;
        label[1] = y;
        pins = new AFOPin[ICO9_VAR_IDX+1]; 
        pinNumber = new int[ICO9_VAR_IDX+1];
        channel = new int[ICO9_VAR_IDX+1];
        useIcons = new boolean[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        icoForceFront = new boolean[ICO5_VAR_IDX-ICO1_VAR_IDX+1];
        IconsType = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        iconTypeOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        iconTypeOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        iconColorOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        comboItems = new String[MAX_NUM_COMBO_ITEMS-1];
        extendedIcoLabels = new String[MAX_NUM_COMBO_ITEMS-1];
        Arrays.fill(iconColorOn,1);
        iconColorOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        dataType = 0;
        binaryType = 0;
        
        
        comboItems = new String[MAX_NUM_COMBO_ITEMS-1];
        extendedIcoLabels = new String[MAX_NUM_COMBO_ITEMS-1];
        Arrays.fill(comboItems,"-");
        Arrays.fill(extendedIcoLabels,"L");

        InitPinNumbers();
    }
    
    /**
     * Starts unbound with default icon settings. From the source it takes the range, data and
     * binary types, program, labels, switch tile settings, combo entries, extended labels and the
     * five icoForceFront flags.
     */
    public MonitorTouchVariable(MonitorTouchVariable other)
    {
        itemType = monitorVarTypes.TouchVariable;
        this.minVal = other.minVal;
        this.maxVal = other.maxVal;
        this.defVal = other.defVal;
        this.step = other.step;
        this.pins = new AFOPin[ICO9_VAR_IDX+1]; 
        this.pinNumber = new int[ICO9_VAR_IDX+1];
        this.channel = new int[ICO9_VAR_IDX+1];
        InitPinNumbers();
        this.useIcons = new boolean[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        this.icoForceFront = new boolean[ICO5_VAR_IDX-ICO1_VAR_IDX+1];
        this.IconsType = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        this.iconTypeOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        this.iconTypeOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        this.iconColorOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        this.iconColorOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
        Arrays.fill(iconColorOn,1);
        this.comboItems = new String[MAX_NUM_COMBO_ITEMS-1];
        this.extendedIcoLabels = new String[MAX_NUM_COMBO_ITEMS-1];
        
        this.dataType = other.dataType;
        this.binaryType = other.binaryType; 
        this.program = other.program; 
        label[0] = other.label[0];
        label[1] = other.label[1];
        this.showSwitchOnTile = other.showSwitchOnTile;
        this.switchIco = other.switchIco;
        
        // The lengths come from this item, so the source arrays must hold at least 4, 4 and 5
        // entries or arraycopy throws.
        System.arraycopy(other.comboItems, 0, this.comboItems, 0, this.comboItems.length);
        System.arraycopy(other.extendedIcoLabels, 0, this.extendedIcoLabels, 0, this.extendedIcoLabels.length);
        System.arraycopy(other.icoForceFront, 0, this.icoForceFront, 0, this.icoForceFront.length);
    }    

    /**
     * Both branches copy the nine per-icon settings into new arrays, and the combo, label and
     * force-front arrays are copied after them. Only the handling of the pin slots differs.
     */
    public MonitorTouchVariable(MonitorTouchVariable other, boolean changemode)
    {
        super();
        itemType = monitorVarTypes.TouchVariable;
        this.minVal = other.minVal;
        this.maxVal = other.maxVal;
        this.defVal = other.defVal;
        this.step = other.step;
        
        if(changemode){
            // Keep the pin assignments of the original item
            this.pins = other.pins;
            // These are the source's own arrays, so a later DeletePin or ClearPins on either item
            // empties the slot in both. pinChanged is set only on the item called.
            this.pinNumber = other.pinNumber;
            this.channel = other.channel;
            
            this.useIcons = new boolean[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.icoForceFront = new boolean[ICO5_VAR_IDX-ICO1_VAR_IDX+1];
            this.IconsType = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconTypeOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconTypeOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconColorOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconColorOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.comboItems = new String[MAX_NUM_COMBO_ITEMS-1];
            this.extendedIcoLabels = new String[MAX_NUM_COMBO_ITEMS-1];
            
            // Runs i from 0 to 8 over all nine icons; icoForceFront is copied separately below.
            for(int i=0; i<=ICO9_VAR_IDX-ICO1_VAR_IDX; i++)
            {
                this.useIcons[i] = other.useIcons[i];
                this.IconsType[i] = other.IconsType[i];
                this.iconTypeOn[i] = other.iconTypeOn[i];
                this.iconTypeOff[i] = other.iconTypeOff[i];
                this.iconColorOn[i] = other.iconColorOn[i];
                this.iconColorOff[i] = other.iconColorOff[i];
            }
        }
        else{
            // When the binding is not kept, the slots are fresh and empty, with pin numbers at -1.
            this.pins = new AFOPin[ICO9_VAR_IDX+1]; 
            this.pinNumber = new int[ICO9_VAR_IDX+1];
            this.channel = new int[ICO9_VAR_IDX+1];
            InitPinNumbers();
            this.useIcons = new boolean[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.icoForceFront = new boolean[ICO5_VAR_IDX-ICO1_VAR_IDX+1];
            this.IconsType = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconTypeOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconTypeOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconColorOn = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.iconColorOff = new int[ICO9_VAR_IDX-ICO1_VAR_IDX+1];
            this.comboItems = new String[MAX_NUM_COMBO_ITEMS-1];
            this.extendedIcoLabels = new String[MAX_NUM_COMBO_ITEMS-1];
            for(int i=0; i<=ICO9_VAR_IDX-ICO1_VAR_IDX; i++)
            {
                this.useIcons[i] = other.useIcons[i];
                this.IconsType[i] = other.IconsType[i];
                this.iconTypeOn[i] = other.iconTypeOn[i];
                this.iconTypeOff[i] = other.iconTypeOff[i];
                this.iconColorOn[i] = other.iconColorOn[i];
                this.iconColorOff[i] = other.iconColorOff[i];
            }
        }

        // showSwitchOnTile, switchIco, miniVarSuffixIndex, forceFront, suffixIndex and the
        // simulation fields are not taken from other here and keep their defaults.
        this.useSubVar = other.useSubVar;
        this.useMiniVar = other.useMiniVar;
        
        this.dataType = other.dataType;
        this.binaryType = other.binaryType; 
        this.program = other.program; 
        label[0] = other.label[0];
        label[1] = other.label[1];
        System.arraycopy(other.comboItems, 0, this.comboItems, 0, this.comboItems.length);
        System.arraycopy(other.extendedIcoLabels, 0, this.extendedIcoLabels, 0, this.extendedIcoLabels.length);
        // A fixed count of 5, matching the length of icoForceFront.
        System.arraycopy(other.icoForceFront, 0, this.icoForceFront, 0, 5);

    }    

    
    
    /**
     * idx must lie in 0 to 11 or the access throws. An empty slot is left as is without setting
     * pinChanged, and the channel entry is never cleared.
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
     * Empties all slots without touching channels or pinChanged.
     */
    public void ClearPins()
    {
        for(int i=0; i<pins.length; i++)
            pins[i] = null;
        for(int i=0; i<pinNumber.length; i++)
            pinNumber[i] = -1;
    }
    
    /**
     * Scans all twelve slots and returns the first whose pin is the same object, compared by
     * identity, or -1 if none. A null argument finds the first empty slot, so with slots 0 and 1
     * bound it gives 2.
     */
    public int GetSubIndexFromPin(AFOPin pin)
    {
        int retVal = -1;
        for(int i=0; i<=ICO9_VAR_IDX; i++){
            if(pins[i] == pin){
                retVal = i;
                break;
            }
                
        }
        return retVal;
    }
}
