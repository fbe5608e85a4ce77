/*
 * Models a moving-average block: it holds the sample count, sample time and default value as
 * strings, shows them on a four-pin widget, and edits them through a DelayDialog. The same three
 * values are written to XML, sent to a connected kernel as "<BL set ...>" commands, and read back
 * from it through execCommand. In simulation, a timer samples input 0 into a window capped at 64
 * entries. The block outputs the window's mean only when the window is full, and the default value
 * otherwise.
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

public class MovingAverageNode extends GenericNode
{
    /**
     * Kept as strings so they can go straight into the config string, the XML and the widget
     * subtype; they are parsed only when numbers are needed.
     */
    private String nOfSamples = "30";
    private String sampleTime = "250";
    private String defaultValue = "0.0";
    /**
     * Static, so every instance shares one options object and reloads it before building the
     * locale.
     */
    private static AppOptions options = new AppOptions();

    /**
     * Constructor
     * @param id Node id
     * @param label Node label
     * @param scene Scene the node belongs to
     */
    public MovingAverageNode(String id, String label, AFOGraphPinScene scene)
    {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.MovingAverage;
        addressSpace = 5;
        // These five addresses are split by use: entry 0 gets standard block commands, and entries
        // 2, 3 and 4 hold the sample count, sample time and default value.
        numberOfInputs = 3;
        options.LoadOptions();
        currentLocale = new Locale( options.language, options.country );
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        codici = new ArrayList<String>();
        codici.add(0, "OUT_MovingAcerage");
        setList(codici);
        CreateWidget();
        // The two parameter names are appended after createCodici, so they follow the output code
        // and whatever createCodici adds.
        createCodici();
        codici.add("NumberOfSamples");
        codici.add("SampleTime");
    }

    public String getAddress()
    {
        // Reads the dialog's address box, so it only works while propertiesDialog holds a
        // DelayDialog, as it does inside showPropertiesDialog.
        String newAddress = ((DelayDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
 private void CreateWidget()
    {
        // Create Widget 
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Moving Average");
        getScene().addNode(this);
        // Output
        String pinLabel = "OUT";
        // The shared counter is incremented before use, so a counter of 7 gives this pin "pin8"
        // and each later pin the next number.
        String pinID = "pin" + (scene.pinIDCounter += 1L);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        // Pins go into pinList in the order output, In, SampleTime, Samples; simulate reads input
        // 1 as the sample time and input 2 as the sample count.
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        // Input
        pinLabel = "In";
        pinID = "pin" + (scene.pinIDCounter += 1L);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN1");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        // Sample Time
        pinLabel = "SampleTime";
        pinID = "pin" + (scene.pinIDCounter += 1L);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN2");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        // NumberOfSamples
        pinLabel = "Samples";
        pinID = "pin" + (scene.pinIDCounter += 1L);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN3");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        // Show number of samples and sample time as the widget subtype
        ((AFONodeWidget) widget).setSubType(nOfSamples + ":" + sampleTime + " ms");
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
    }
   
    private void CreatePropertiesDialog()
    {       
        // The delay dialog is reused: its delay spinner holds the sample count, the default-value
        // box holds the sample time, and the extra box holds the default value.
        propertiesDialog = new DelayDialog(null, true, this);
        options.LoadOptions();
        currentLocale = new Locale( options.language, options.country );
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        ((DelayDialog)propertiesDialog).lblRit.setText("Number of Samples: ");
        ((DelayDialog)propertiesDialog).spnrDelay.setValue(Integer.parseInt(nOfSamples));
        ((DelayDialog)propertiesDialog).comboTimeBase.setVisible(false);
        ((DelayDialog)propertiesDialog).lblDefVal.setText("Sample Time (ms): ");
        ((DelayDialog)propertiesDialog).txtDefVal.setText(sampleTime);
        ((DelayDialog)propertiesDialog).jLabel2.setVisible(true);
        ((DelayDialog)propertiesDialog).txtExtraDef.setVisible(true);
        ((DelayDialog)propertiesDialog).indexLabel.setVisible(false);
    }
    
    private void setDialogFields()
    {
        // Commands can arrive while no dialog is open; then there is nothing to refresh.
        if(propertiesDialog == null)
            return;
        ((DelayDialog)propertiesDialog).spnrDelay.setValue(Integer.parseInt(nOfSamples));
        ((DelayDialog)propertiesDialog).txtDefVal.setText(sampleTime);
        ((DelayDialog)propertiesDialog).txtExtraDef.setText(defaultValue);
        propertiesDialog.validate();
    }

    @Override
    public void showPropertiesDialog() throws Exception
    {
        String msg;

        CreatePropertiesDialog();
        ((DelayDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        // ****** Edit properties *********
        requestData();
        ((DelayDialog)propertiesDialog).showDialog();
        if (((DelayDialog)propertiesDialog).getReturnStatus() == 1)
        {
         if(!((DelayDialog)propertiesDialog).fieldChanged) return;
            // The whole address block is rebuilt from the typed base, for example base 100 gives
            // 100 to 104, so the parameter addresses move with it.
            int baseAddress = Integer.parseInt(this.getAddress());
            addressList.clear();
            for(int i1=0; i1<addressSpace; i1++)
                addressList.add(baseAddress+i1);
            propertiesDialog.setVisible(false);
            nOfSamples = ((DelayDialog)propertiesDialog).spnrDelay.getValue().toString();
            scene.validate();

            sampleTime = ((DelayDialog)propertiesDialog).txtDefVal.getText();
            defaultValue =  ((DelayDialog)propertiesDialog).txtExtraDef.getText();
            ((AFONodeWidget)widget).setSubType(nOfSamples + ":" + sampleTime + " ms");

            // Update download buffer with the new parameters
            if (kernel != null && kernel.isConnected())
            {
                commandQueue.clear();
                // Float.parseFloat turns "30" into 30.0, so with base 100 the first command is
                // "<BL set 102 30.0 >"; a non-numeric field throws here, before anything is
                // queued.
                msg = "<BL set " + addressList.get(2) + " "
                        + Float.parseFloat(nOfSamples) + " >";
                commandQueue.add(msg);
                msg = "<BL set " + addressList.get(3) + " "
                        + Float.parseFloat(sampleTime) + " >";
                commandQueue.add(msg);
                msg = "<BL set " + addressList.get(4) + " "
                        + Float.parseFloat(defaultValue) + " >";
                commandQueue.add(msg);
                // Send buffer data
                this.sendMessageQueue(true);
            }
            else
                scene.sceneChanged();
        }
        propertiesDialog = null;
    }


	@Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal = "";
        // The parsed value is discarded; the call only makes this method throw when the sample
        // count is not numeric, before any text is built.
        Float.parseFloat(nOfSamples);
        // Opcode, common address etc.
        retVal += MOVING_AVERAGE_ID + " " + getCommonData();
        // Number of samples, sample time, default value
        retVal += nOfSamples + " " + sampleTime + " " + defaultValue;
        return retVal;
    }

	@Override
    public Element serializeNode(Document document, Element nodeElement)	throws Exception {
        SceneSerializer.setAttribute(document, nodeElement, "nOfSamples", nOfSamples);
        SceneSerializer.setAttribute(document, nodeElement, "sampleTime", sampleTime);
        // The attribute is spelled "DefaultValue" here and must be spelled the same in
        // deserializeNode.
        SceneSerializer.setAttribute(document, nodeElement, "DefaultValue", defaultValue);

        return nodeElement;
    }

	@Override
    public void deserializeNode(Node node) throws Exception {
        try {
            nOfSamples = SceneSerializer.getAttributeValue(node, "nOfSamples");
            sampleTime = SceneSerializer.getAttributeValue(node, "sampleTime");
            defaultValue = SceneSerializer.getAttributeValue(node, "DefaultValue");
        } catch (Exception ex) {
            // These fallbacks (10 samples, 100 ms) differ from the field initializers (30 and
            // 250). Any read failure resets all three values, including ones already read.
            nOfSamples = "10";   
            sampleTime = "100";
            defaultValue = "0.0";
            ex.printStackTrace();
        }
        // A missing attribute gives null and not an exception, so each value falls back on its
        // own.
        if(nOfSamples == null)
            nOfSamples = "10";
        if(sampleTime == null)
            sampleTime = "100";
        if(defaultValue == null)
            defaultValue = "0.0";
        ((AFONodeWidget)widget).setSubType(nOfSamples + ":" + sampleTime + " ms");
        scene.validate();
    }


 /**
     * Execute command on this device
     *
     * @param cmd Previously parsed command
     * @return true if the command was addressed to this device
     * @throws Exception
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        int delay;
        if (isMsgForMe(cmd) == false) {
            return false;
        }
        
        
        // Addresses are compared as text, so the command's ADDRESS must match the decimal form of
        // the list entry exactly.
        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
            parseStandardBlockCmd(cmd);
        else if(cmd.getValue("ADDRESS").equals(addressList.get(2).toString()))
        {
            // The kernel may report a float; "30.0" is cut to the integer 30 so the widget shows
            // "30:250 ms".
            delay=(int)Float.parseFloat(cmd.getValue("TOKEN3"));
            nOfSamples = "" + delay;
            ((AFONodeWidget)widget).setSubType(nOfSamples + ":" + sampleTime + " ms");
        }
        else if(cmd.getValue("ADDRESS").equals(addressList.get(3).toString()))
        {
            // Sample time and default value are stored exactly as received, without parsing.
            sampleTime = cmd.getValue("TOKEN3");
            ((AFONodeWidget)widget).setSubType(nOfSamples + ":" + sampleTime + " ms");
        }
        else if(cmd.getValue("ADDRESS").equals(addressList.get(4).toString()))
            defaultValue = cmd.getValue("TOKEN3");
        setDialogFields();
        // Any command that isMsgForMe accepts is reported as handled, even when its address
        // matches none of the branches.
        return true;
    }
    
    // ********   Simulation  ************ //
    enum e_Param 
    {                                                                               
        /**
         * The ordinals 0, 1 and 2 are the parameter indices used by GetParameter and setParameter;
         * initSimulation adds the registers in this same order.
         */
        AVMEAN_SAMPLES,
        AVMEAN_INTERVAL,
        AVMEAN_DEFAULT,
        /**
         * Marks the number of parameters.
         */
        AVMEAN_NOFPARAM
    }
    
    SimTimer m_SampleTimer;
    ArrayList<Double> m_SampledDataVector;
    /**
     * Upper limit for a sample count read from input 2; values outside 1 to 64 are replaced by 64.
     */
    final static int AVMEAN_MAX_SAMPLES = 64;

    
    // ********   Simulation  ************ //
    
    @Override
    public void initSimulation()
    {
        super.initSimulation();
        m_SampledDataVector = new ArrayList<Double>();
        m_SampleTimer = new SimTimer();
        // The timer starts at 1 and not at the sample time; after each sample it is reloaded with
        // the interval parameter.
        m_SampleTimer.setTimer(1);
        registerArray.add(Double.parseDouble(nOfSamples));
        registerArray.add(Double.parseDouble(sampleTime));
        registerArray.add(Double.parseDouble(defaultValue));
    }
    
    @Override
    public void simulate()
    {
        // If input 0 is not connected, this value is what enters the window.
        double data = -100.0;
        SimData out;
        double newNOfSamples;
        double newSampleTime;
        int i;
        super.simulate();
        // The previous output is loaded first, so between samples the last average is written back
        // unchanged.
        out = GetMData(0);  //Data init from Super class. 
        if (m_SampleTimer.isTimerExpired()) 
        {
            if (isInputConnected(0)) 
            {
                
                try 
                {
                    data = GetInputData(0);
                } catch (Exception ex) 
                {
                    // A failed read of the main input invalidates the outputs and skips this
                    // sample; the timer is not reloaded.
                    invalidateOutputs();
                    updateSimOutputs();
                    return;
                }
                
            }
            if (isInputConnected(2)) 
            {
                // Used when reading input 2 fails. Range check: 0 or 100 becomes 64, while 5 stays
                // 5.
                newNOfSamples = 10.0;  
                try 
                {
                    newNOfSamples = GetInputData(2);
                } catch (Exception ex) // If input has problem then keep the default value.
                {
                }
                if ((newNOfSamples > AVMEAN_MAX_SAMPLES) || (newNOfSamples < 1)) 
                {
                    newNOfSamples = AVMEAN_MAX_SAMPLES;
                }
                setParameter(e_Param.AVMEAN_SAMPLES.ordinal(), newNOfSamples);
            }
            if (m_SampledDataVector.size() < GetParameter(e_Param.AVMEAN_SAMPLES.ordinal())) 
            {
                m_SampledDataVector.add(data);
            } else if (m_SampledDataVector.size() >= GetParameter(e_Param.AVMEAN_SAMPLES.ordinal())) 
            {
                // When the window is full, the oldest entries are trimmed from the end until N-1
                // remain, and the new sample is then put at index 0. If N drops from 30 to 10,
                // this removes 21 entries in one pass.
                while (m_SampledDataVector.size() > (GetParameter(e_Param.AVMEAN_SAMPLES.ordinal()) - 1)) 
                {
                    try 
                    {
                        m_SampledDataVector.remove(m_SampledDataVector.size() - 1);
                    } catch (Exception ex) 
                    {
                    }

                }
                m_SampledDataVector.add(0, data);
            }
            out.isValid = true;
            data = 0.0;
            for (i = 0; i < m_SampledDataVector.size(); i++) 
            {
                data += m_SampledDataVector.get(i);
            }
            // The mean is output only when the window holds exactly N samples. With N = 3 and
            // samples 1, 2, 3, the first two ticks give the default value and the third gives 2.0.
            if((m_SampledDataVector.size() > 0) && (m_SampledDataVector.size() == GetParameter(e_Param.AVMEAN_SAMPLES.ordinal())))
            {
                out.data = data / m_SampledDataVector.size();
            }
            else
            {
                out.data = GetParameter(e_Param.AVMEAN_DEFAULT.ordinal());
            }
            
            // The countdown restarts only after a sample, so the interval sets the spacing between
            // samples.
            m_SampleTimer.setTimer((int)GetParameter(e_Param.AVMEAN_INTERVAL.ordinal()));    
        }
        // Input 1 is checked on every call, not only when the timer expires. If it gives a new
        // interval, the timer restarts at once; if the read fails, the current interval is kept.
        if (isInputConnected(1)) 
        {
            newSampleTime = GetParameter(e_Param.AVMEAN_INTERVAL.ordinal());
            try 
            {
                newSampleTime = GetInputData(1);
            } catch (Exception ex) 
            {
               
            }
            if (newSampleTime != GetParameter(e_Param.AVMEAN_INTERVAL.ordinal())) 
            {
                setParameter(e_Param.AVMEAN_INTERVAL.ordinal(), newSampleTime);
                m_SampleTimer.setTimer((int)GetParameter(e_Param.AVMEAN_INTERVAL.ordinal()));
            }
        }
        SetMData(0, out);//set Output data
        updateSimOutputs();
    }
    
    @Override
    public void showSimulationDialog() 
    {
        // The dialog is created and its base fields are cleared before the superclass shows it.
        createSimulationDialog();
        cleanSimDialog(); //Clean Super-classe fields.
        super.showSimulationDialog();
    }  
    
    /**
     * Opcode that starts the string from getConfigString.
     */
    public static final int MOVING_AVERAGE_ID=49;
}
