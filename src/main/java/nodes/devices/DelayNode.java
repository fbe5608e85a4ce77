/*
 * Models a delay block that samples its input once per period of one second, minute or hour and
 * replays those samples after a configurable count of periods, emitting a default value until
 * enough samples exist. Settings live both as strings on the node (delay amount, time-base code
 * 0/1/2, default value) and, during simulation, as parameter registers indexed by e_Params;
 * simulate copies changed strings into those registers and restarts the sampling timer. The
 * properties dialog edits the strings and, when a connection is live, pushes them as "BL set"
 * commands to the address offsets 2 to 5, while execCommand applies values reported back for
 * offsets 2 to 4. The same settings round-trip through the XML attributes delay, timebase and
 * defval.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.DelayDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class DelayNode extends GenericNode {

    private String delayAmount = "1";
    private String timeBase = "0";
    private String defVal = "0.0";
    /**
     * Static, so every DelayNode shares one options object; it is reloaded before each use to pick
     * up the current language and country.
     */
    private static AppOptions options = new AppOptions();    
    public final static int DELAY_ID = 21;
    
    public DelayNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.Delay;
        // Six consecutive addresses are reserved; offsets 2, 3, 4 and 5 carry delay amount, time
        // base, default value and reset in the commands built below.
        addressSpace = 6;
        numberOfInputs = 2;
        
        // The locale chosen from the options selects which MessagesBundle supplies the dialog
        // texts.
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        
        CreateWidget();
        createCodici();
        codici.add("DelayValue"); // 0
        codici.add("Scale");      // 1
        codici.add("DefaultValue");  // 2
        codici.add("Reset");         // 3
    }

    public String getAddress() {
        String newAddress = ((DelayDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    @Override
    public void showSimulationDialog() {
        createSimulationDialog();
        cleanSimDialog();
       super.showSimulationDialog();
    }

    private void CreateWidget() {
        widget = new AFONodeWidget(getScene());

        ((AFONodeWidget) this.widget).setName("Delay Node");

        scene.addNode(this);

        String pinLabel, pinID;
        AFOPin newPin;
        pinLabel = "OUT";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        scene.addPin(this, newPin);

        pinLabel = "In";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN1");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        scene.addPin(this, newPin);

        pinLabel = "Reset";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN2");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        scene.addPin(this, newPin);

        // Maps the time-base code to the unit shown in the widget subtitle; any other code leaves
        // the unit empty, so the defaults give "1 sec". The same mapping is repeated after
        // editing, loading and remote updates.
        String times = "";
        if (timeBase.equals("0")) {
            times = "sec";
        }
        if (timeBase.equals("1")) {
            times = "min";
        }
        if (timeBase.equals("2")) {
            times = "h";
        }
        ((AFONodeWidget) widget).setSubType(delayAmount + " " + times);
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);

    }
    
    private void CreatePropertiesDialog() {
        propertiesDialog = new DelayDialog(null, true, this);
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        ((DelayDialog)propertiesDialog).lblRit.setText(message.getString("ritsec"));
        ((DelayDialog)propertiesDialog).spnrDelay.setValue(Integer.parseInt(delayAmount));
        ((DelayDialog)propertiesDialog).comboTimeBase.removeAllItems();
        ((DelayDialog)propertiesDialog).comboTimeBase.addItem(message.getString("secondi"));
        ((DelayDialog)propertiesDialog).comboTimeBase.addItem(message.getString("minuti"));
        ((DelayDialog)propertiesDialog).comboTimeBase.addItem(message.getString("ore"));
        ((DelayDialog)propertiesDialog).indexLabel.setVisible(false);
    }
    
    private void setDialogFields() {
        if (propertiesDialog == null) {
            return;
        }
        
        ((DelayDialog)propertiesDialog).comboTimeBase.setSelectedIndex(Integer.parseInt(timeBase));
        ((DelayDialog)propertiesDialog).txtDefVal.setText(defVal);
        ((DelayDialog)propertiesDialog).spnrDelay.setValue(Integer.parseInt(delayAmount));               
        // Revalidation lets the dialog relayout after its fields are refilled, including when
        // execCommand updates an open dialog.
        propertiesDialog.validate();     
    }
    
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        ((DelayDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());     
        setDialogFields();
        requestData();
        ((DelayDialog)propertiesDialog).showDialog();

        if (((DelayDialog)propertiesDialog).getReturnStatus() == 1) {
            // Returning here also skips the reset of propertiesDialog to null at the end of the
            // method.
            if (((DelayDialog)propertiesDialog).fieldChanged == false) {
                return;
            }

            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }
            propertiesDialog.setVisible(false);
    
            // Update local data
            delayAmount = ((DelayDialog)propertiesDialog).spnrDelay.getValue().toString();
            // The time base is stored as the combo index; items are added as seconds, minutes,
            // hours, so those become "0", "1" and "2".
            timeBase = "" + ((DelayDialog)propertiesDialog).comboTimeBase.getSelectedIndex();                
            String tim="";
            if (timeBase.equals("0"))
                tim = "sec";
            if (timeBase.equals("1"))
                tim = "min";
            if (timeBase.equals("2"))
                tim = "h";
            ((AFONodeWidget)this.widget).setSubType(delayAmount + " " + tim);

            // The default value is kept as typed; it is later parsed with Float.parseFloat and
            // Double.parseDouble, so it must be numeric.
            defVal = ((DelayDialog)propertiesDialog).txtDefVal.getText();
            // If the block is connected, send configuration data to the block,
            // otherwise just signal the scene has changed.
            if (kernel != null && kernel.isConnected()) {
                 // With base address 100 and a 5-unit delay, the queue holds "<BL set 102 5.0 >",
                 // then the time base to 103, the default to 104 and "1.0" to 105 before being
                 // sent.
                 commandQueue.clear();
                String msg = "<BL set " + addressList.get(2) + " " + Float.parseFloat(delayAmount) + " >";
                commandQueue.add(msg);
                
                msg = "<BL set " + addressList.get(3) + " " + Float.parseFloat(timeBase) + " >";
                commandQueue.add(msg);
                
                msg = "<BL set " + addressList.get(4) + " " + Float.parseFloat(defVal) + " >";
                commandQueue.add(msg);
                
                msg = "<BL set " + addressList.get(5) + " 1.0 >";
                commandQueue.add(msg);
                sendMessageQueue(true);
               
            } else {
                // Offline edits only mark the scene changed; the new values reach the device later
                // through the config string.
                scene.sceneChanged();               
            }
        }
        // Dropping the dialog makes the next call build a fresh one and makes setDialogFields a
        // no-op until then.
        propertiesDialog = null;
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // The parsed value is discarded; the call only makes config generation throw if the delay
        // is not numeric.
        Float.parseFloat(delayAmount);
        retVal += DELAY_ID + " " + getCommonData();

        // The delay, time-base code and default value follow the common data, separated by spaces,
        // in that order.
        retVal += delayAmount + " " + timeBase + " " + defVal;
        return retVal;
    }

     @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        SceneSerializer.setAttribute(document, nodeElement, "delay", delayAmount);
        SceneSerializer.setAttribute(document, nodeElement, "timebase", timeBase);
        SceneSerializer.setAttribute(document, nodeElement, "defval", defVal);
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        try {
        // Missing delay or time-base attributes fall back to 1 and 0; any exception resets all
        // three settings to their defaults.
        delayAmount = SceneSerializer.getAttributeValue(node, "delay");
        timeBase = SceneSerializer.getAttributeValue(node, "timebase");
        defVal = SceneSerializer.getAttributeValue(node, "defval");
        if (delayAmount == null)
            delayAmount = "1";
        if (timeBase == null)
            timeBase = "0";
        }
        catch(Exception ex) {
        delayAmount = "1";
        timeBase = "0";
        defVal = "0.0";
        ex.printStackTrace();
        }
        // The subtitle is refreshed because the widget was built from the defaults before loading.
        String time="";
        if (timeBase.equals("0"))
            time = "sec";
        if (timeBase.equals("1"))
            time = "min";
        if (timeBase.equals("2"))
            time = "h";
        ((AFONodeWidget)this.widget).setSubType(delayAmount + " " + time);
    }
    
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
     if (isMsgForMe(cmd) == false) {
            return false;
        }
        // check cmd type
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        } else if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString())) {                        
            // TOKEN3 arrives as a float string and is truncated, so "5.0" becomes 5 and "2.7"
            // becomes 2.
            int delay = (int) Float.parseFloat(cmd.getValue("TOKEN3"));
            delayAmount = "" + delay;
            ((AFONodeWidget) widget).setSubType(delayAmount + " " + (timeBase.equals("0") ? "sec" : timeBase.equals("1") ? "min" : timeBase.equals("2") ? "h" : ""));
        } else if (cmd.getValue("ADDRESS").equals(addressList.get(3).toString())) {                        
            timeBase = "" + (int) Float.parseFloat(cmd.getValue("TOKEN3"));
        } else if (cmd.getValue("ADDRESS").equals(addressList.get(4).toString())) {                        
            defVal = cmd.getValue("TOKEN3");
        }
        // Keeps an open properties dialog in step with the value just received.
        setDialogFields();
        return true;        
    }
    
   // Node Specific Data
    enum e_Params {
        DELAY_AMOUNT,
        DELAY_TIMEBASE,
        DELAY_DEFVAL,
        DELAY_RESET
    };
    
    /**
     * FIFO of samples taken at each timer expiry; the head is the oldest and is what the output
     * replays.
     */
    ArrayList<Double> m_SampledDataVector;
    /**
     * Reset flag of the previous step, used to detect the step where reset is released.
     */
    Double m_LastReset;
    SimTimer m_SampleTimer;
    /**
     * True until the first timer expiry, so the output shows the default value before any sample
     * has been taken.
     */
    boolean useDefVal = true;
    
    @Override
    public void initSimulation() {
        // The four registers below are appended in the same order as the e_Params ordinals, which
        // GetParameter and setParameter index by.
        super.initSimulation();
        
        // Input 1: delay amount
        registerArray.add(Double.parseDouble(delayAmount));
        // Input 2: time base
        registerArray.add(Double.parseDouble(timeBase));
        // Input 3: init value
        registerArray.add(Double.parseDouble(defVal));
        // Input 4: reset
        registerArray.add(0.0);
               
        m_SampledDataVector = new ArrayList<>();
        
        m_SampleTimer = new SimTimer();
        // RearmTimer reads the time-base register, so it must run after the registers are filled.
        RearmTimer();
        
        m_LastReset = 0.0;
        useDefVal = true;
    }
    
    @Override
    public void simulate() {     
        super.simulate();
        
        double reset = 0;
        // Sentinel stored as the sample when input 0 is not connected.
        double data = -100;
        SimData out = GetMData(0);  // it has to be written anyway                      
        
        // The reset register acts as a one-shot: it is cleared as soon as it is seen, while the
        // reset pin resets for as long as it is connected and positive.
        if(GetParameter(e_Params.DELAY_RESET.ordinal()) != 0.0) {
            reset = 1.0;
            setParameter(e_Params.DELAY_RESET.ordinal(), 0.0);
        }
        else if(inputData.get(1).connected && inputData.get(1).data > 0.0) {
            reset = 1.0;
        }
        
        if(reset != 0) {
            m_SampledDataVector.clear();
            // Set to 100 times the one-second period so no sample is taken while reset stays
            // active; the timer is rearmed normally on the step reset is released.
            m_SampleTimer.setTimer(1000 * 100);
            out.data = GetParameter(e_Params.DELAY_DEFVAL.ordinal());
            out.isValid = true;
        }
        
        // check for parameters change
        if(GetParameter(e_Params.DELAY_DEFVAL.ordinal()) != Double.parseDouble(this.defVal))
            setParameter(e_Params.DELAY_DEFVAL.ordinal(), Double.parseDouble(this.defVal));            
            
        // A change of time base or delay amount restarts the period and drops all queued samples,
        // so old samples never replay at a new rate or length.
        if( GetParameter(e_Params.DELAY_TIMEBASE.ordinal()) != Double.parseDouble(this.timeBase)) {            
            setParameter(e_Params.DELAY_TIMEBASE.ordinal(), Double.parseDouble(this.timeBase));
            RearmTimer();
            m_SampledDataVector.clear();
        }
        
        if( GetParameter(e_Params.DELAY_AMOUNT.ordinal()) != Double.parseDouble(this.delayAmount)) {            
            setParameter(e_Params.DELAY_AMOUNT.ordinal(), Double.parseDouble(this.delayAmount));
            RearmTimer();
            m_SampledDataVector.clear();
        }          
            

        // check for reset
        if( (reset == 0) && (m_LastReset != 0) )
            RearmTimer();
        
        // With the check above, a reset that goes from active to inactive rearms the timer once,
        // on the first step after release.
        m_LastReset = reset;
       
        if(m_SampleTimer.isTimerExpired())  {
                      
           if(inputData.get(0).connected) // automatic disconnection not handled
               data = inputData.get(0).data;

           // Each expiry appends exactly one sample, so queue length counts the periods since the
           // last reset or setting change.
           m_SampledDataVector.add(data);
           
           // With delay 2, the first expiry stores s1 and outputs the default; the second stores
           // s2, removes s1 and outputs it, so with delay 1 each sample is output at once.
           if(m_SampledDataVector.size() < GetParameter(e_Params.DELAY_AMOUNT.ordinal()))  {
                   out.data = GetParameter(e_Params.DELAY_DEFVAL.ordinal());
                   out.isValid = true;
               }
           else {
                out.data = m_SampledDataVector.remove(0);
                out.isValid = true;
            }
            
            // After the first sample, steps between expiries no longer force the default; out then
            // keeps the value GetMData(0) returned.
            useDefVal = false;
            // rearm timer

            RearmTimer();                
        }
        
        else if (useDefVal) {
            // Reached only before the first expiry after initSimulation, since useDefVal is never
            // set back to true during simulation.
            out.data = GetParameter(e_Params.DELAY_DEFVAL.ordinal());
        }
        
        SetMData(0, out);
        updateSimOutputs();
    }
    
    /**
     * Time-base register 0 gives 1000, 1 gives 60000 and any other value 3600000, with 1000 used
     * for one second.
     */
    void RearmTimer() {
        // Register 1= Delay amount, 2= time base
        int tmrVal = 1000;

        if(GetParameter(e_Params.DELAY_TIMEBASE.ordinal()) == 0) // seconds
            tmrVal = 1000;
        else if(GetParameter(e_Params.DELAY_TIMEBASE.ordinal()) == 1) // minutes
            tmrVal = 1000*60;
        else
            tmrVal = 1000*3600; // hours
        m_SampleTimer.setTimer(tmrVal);    
    }
}
