/*
 * Defines a sample-and-hold node with one output and two inputs, a value to sample and an optional
 * interval. The interval and its time base are stored as strings, shown on the widget label and
 * edited through a DelayDialog, which rebuilds the address list and, with a connected kernel,
 * queues "BL set" commands to base+2 and base+3. execCommand copies reported values from those
 * same addresses back into the fields. In simulation a timer fires every interval, converted
 * through the time base; on each expiry input 0 is read and written to the output, which otherwise
 * keeps its previous value.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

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

public class SampleAndHoldNode extends GenericNode
{

    /**
     * Interval as an integer string; the dialog spinner and initSimulation parse it, so it must
     * stay numeric.
     */
    private String sampleTime = "1";
    /**
     * Time base index: "0" seconds, "1" minutes, "2" hours; any other value gives an empty unit on
     * the label.
     */
    private String timeBase = "0";
    // application options
    private static AppOptions options = new AppOptions();
    /**
     * Written as the leading token of getConfigString.
     */
    public static final int SAMPLE_AND_HOLD_ID = 40+8;

    public SampleAndHoldNode(String id, String label, AFOGraphPinScene scene)
    {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.SampleAndHold;
        addressSpace = 4;
        numberOfInputs = 2;
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        // message supplies the localised time-base names for the dialog's combo box.
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

        setList(codici);
        CreateWidget();
        // "SampleTime" is appended after the common codes that createCodici sets up.
        createCodici();
        codici.add("SampleTime");
    }

    public String getAddress()
    {
        // Reads the typed address while the dialog is still referenced; after showPropertiesDialog
        // sets it to null this throws NullPointerException.
        String newAddress = ((DelayDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget()
    {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Sample And Hold");

        getScene().addNode(this);
        String pinLabel = "OUT";

        String pinID;
        AFOPin newPin;
        // Output comes first, so pinList holds OUT1, IN1, IN2 in that order; input index 0 is the
        // sampled value and index 1 the interval.
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        pinLabel = "In";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN1");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        pinLabel = "Interval";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN2");
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        // Builds the label from the initial defaults, giving "1 sec"; deserializeNode and the
        // dialog rebuild it later with the same mapping.
        String times = "";
        if (timeBase.equals("0"))
        {
            times = "sec";
        }
        if (timeBase.equals("1"))
        {
            times = "min";
        }
        if (timeBase.equals("2"))
        {
            times = "h";
        }
        ((AFONodeWidget) widget).setSubType(sampleTime + " " + times);

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
    }

    private void CreatePropertiesDialog()
    {
        // A fresh DelayDialog is built on each opening and released at the end of
        // showPropertiesDialog.
        propertiesDialog = new DelayDialog(null, true, this);

        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

        ((DelayDialog) propertiesDialog).lblRit.setText("Sample Time :");
        ((DelayDialog) propertiesDialog).spnrDelay.setValue(Integer.parseInt(sampleTime));
        ((DelayDialog) propertiesDialog).comboTimeBase.removeAllItems();
        ((DelayDialog) propertiesDialog).comboTimeBase.addItem(message.getString("secondi"));
        ((DelayDialog) propertiesDialog).comboTimeBase.addItem(message.getString("minuti"));
        ((DelayDialog) propertiesDialog).comboTimeBase.addItem(message.getString("ore"));
        ((DelayDialog) propertiesDialog).comboTimeBase.setSelectedIndex(Integer.parseInt(timeBase));
        ((DelayDialog) propertiesDialog).lblDefVal.setVisible(false);
        ((DelayDialog) propertiesDialog).txtDefVal.setVisible(false);
        ((DelayDialog) propertiesDialog).indexLabel.setVisible(false);

    }

    private void setDialogFields()
    {
        // Commands can arrive while no dialog is open; then only the fields change.
        if (propertiesDialog == null)
        {
            return;
        }

        ((DelayDialog) propertiesDialog).spnrDelay.setValue(Integer.parseInt(sampleTime));
        ((DelayDialog) propertiesDialog).comboTimeBase.setSelectedIndex(Integer.parseInt(timeBase));
    }

    @Override
    public void showPropertiesDialog() throws Exception
    {
        CreatePropertiesDialog();
        ((DelayDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        requestData();
        ((DelayDialog) propertiesDialog).showDialog();
        if (((DelayDialog) propertiesDialog).getReturnStatus() == 1)
        {
            // Accepted with no edits: addresses, fields and label are left as they were.
            if (!((DelayDialog) propertiesDialog).fieldChanged)
            {
                return;
            }
            // For base 100 the list becomes 100 to 103; non-numeric address text throws
            // NumberFormatException.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++)
            {
                addressList.add(baseAddress + i);
            }
            int addrSize = addressList.size();
            propertiesDialog.setVisible(false);
            sampleTime = ((DelayDialog) propertiesDialog).spnrDelay.getValue().toString();

            // Stores the combo index as text, e.g. selecting minutes gives "1".
            timeBase = "" + ((DelayDialog) propertiesDialog).comboTimeBase.getSelectedIndex();
            String tim = "";
            if (timeBase.equals("0"))
            {
                tim = "sec";
            }
            if (timeBase.equals("1"))
            {
                tim = "min";
            }
            if (timeBase.equals("2"))
            {
                tim = "h";
            }
            ((AFONodeWidget) widget).setSubType(sampleTime + " " + tim);
            // When connected the new values go to the kernel, otherwise the scene is marked
            // changed.
            if (kernel != null && kernel.isConnected())
            {
                commandQueue.clear();

                // Interval goes to base+2 and time base to base+3, both as floats, e.g. "<BL set
                // 102 5.0 >" and "<BL set 103 1.0 >" for 5 minutes at base 100.
                String msg = "<BL set " + addressList.get(2) + " " + Float.parseFloat(sampleTime) + " >";
                commandQueue.add(msg);
                msg = "<BL set " + addressList.get(3) + " " + Float.parseFloat(timeBase) + " >";
                commandQueue.add(msg);
                sendMessageQueue(true);
            }
            else
            {
                scene.sceneChanged();
            }
        }
        propertiesDialog = null;
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal = "";

        // The parse result is discarded; the call throws NumberFormatException when sampleTime is
        // not numeric, before any text is built.
        Float.parseFloat(sampleTime);

        retVal = retVal + "" + SAMPLE_AND_HOLD_ID + " " + getCommonData();
        // Writes sampleTime and timeBase as stored text, so an interval of "5" in minutes gives "5
        // 1".
        retVal = retVal + sampleTime + " " + timeBase;
        return retVal;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception
    {
        // The interval is stored under the attribute name "delay", which deserializeNode reads
        // back.
        SceneSerializer.setAttribute(document, nodeElement, "delay", sampleTime);
        SceneSerializer.setAttribute(document, nodeElement, "timebase", timeBase);


        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception
    {
        // Any failure while reading falls back to "1" and "0", the same defaults used for a
        // missing attribute.
        try
        {
            sampleTime =
                    SceneSerializer.getAttributeValue(node, "delay");
            timeBase =
                    SceneSerializer.getAttributeValue(node, "timebase");
            if (sampleTime == null)
            {
                sampleTime = "1";
            }
            if (timeBase == null)
            {
                timeBase = "0";
            }
        }
        catch (Exception ex)
        {
            sampleTime = "1";
            timeBase = "0";
            ex.printStackTrace();
        }
        String time = "";
        if (timeBase.equals("0"))
        {
            time = "sec";
        }
        if (timeBase.equals("1"))
        {
            time = "min";
        }
        if (timeBase.equals("2"))
        {
            time = "h";
        }
        ((AFONodeWidget) widget).setSubType(sampleTime + " " + time);
    }


    @Override
    public boolean  execCommand(ICmd cmd) throws Exception
    {
        if (!isMsgForMe(cmd))
        {
            return false;
        }

        // The base address carries standard block commands; base+2 and base+3 carry the interval
        // and time base.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {
            parseStandardBlockCmd(cmd);
        }
        else
        {
            if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString()))
            {
                // Reported floats are truncated, e.g. "2.7" becomes an interval of "2", keeping
                // sampleTime parseable as an integer for the spinner.
                int delay = (int) (Float.parseFloat(cmd.getValue("TOKEN3")));
                sampleTime = "" + delay;
                String unit = timeBase.equals("0") ? "sec" : timeBase.equals("1") ? "min" : timeBase.equals("2") ? "h" : "";
                ((AFONodeWidget) widget).setSubType(sampleTime + " " + unit);
            }
            else if (cmd.getValue("ADDRESS").equals(addressList.get(3).toString()))
            {
                // Also truncated, e.g. "1.0" becomes "1".
                timeBase = "" + (int) (Float.parseFloat(cmd.getValue("TOKEN3")));
            }
            // Refreshes an open dialog for either report; with no dialog this does nothing.
            setDialogFields();
        }

        return true;
    }

  
    /**
     * Ordinals index registerArray: SH_INTERVAL is 0 and SH_TIMEBASE is 1, matching the order
     * initSimulation adds them.
     */
    enum e_Params
    {

        SH_INTERVAL,
        SH_TIMEBASE,
        SH_DEFVAL,
        SH_NUMTOT
    }
    /**
     * Upper bound for an interval read from input 1; values above it or below zero are replaced by
     * it.
     */
    final double SAMPLE_MAX_AMOUNT = 60;
    /**
     * Set to a new timer on each initSimulation and reloaded on every expiry.
     */
    GenericNode.SimTimer m_SampleTimer;

    @Override
    public void initSimulation()
    {
        super.initSimulation();
        // Register 0 holds the interval and register 1 the time base, read back via GetParameter.
        registerArray.add(Double.parseDouble(sampleTime));
        registerArray.add(Double.parseDouble(timeBase));
        m_SampleTimer = new SimTimer();
    }

    @Override
    public void simulate()
    {

        super.simulate();


        double inVal = 0;
        // Output when sampling with input 0 unconnected or unreadable.
        double data = -100.0;
        boolean sample = false;
        // Starts from the stored output, so between samples the same value is written back and
        // held.
        GenericNode.SimData out = GetMData(0);

        if (m_SampleTimer.isTimerExpired())
        {

            sample = true;

            // Multiplier per interval unit, 1000 per second as the comments label; any time base
            // other than 0 or 1 is treated as hours.
            int tmrVal = 1000;
            if (GetParameter((int) e_Params.SH_TIMEBASE.ordinal()) == 0)
            {
                tmrVal = 1000; //sec
            }
            else if (GetParameter((int) e_Params.SH_TIMEBASE.ordinal()) == 1)
            {
                tmrVal = 1000 * 60;  //min
            }
            else
            {
                tmrVal = 1000 * 60 * 60; //h

            }

            //check if values are variable
            if (isInputConnected(1))
            {
                // Starts from the current interval so a failed read keeps it.
                Double newSampleTime = (double) GetParameter((int) e_Params.SH_INTERVAL.ordinal());
                try
                {
                    // If the read fails, newSampleTime keeps the current interval.
                    newSampleTime = GetInputData(1);
                }
                catch (Exception ex)
                {
                }
                // Clamps out-of-range input to the maximum, e.g. 75 or -3 becomes 60, while 0 to
                // 60 passes unchanged.
                if (newSampleTime > SAMPLE_MAX_AMOUNT || newSampleTime < 0)
                {
                    newSampleTime = SAMPLE_MAX_AMOUNT;
                }
                setParameter(e_Params.SH_INTERVAL.ordinal(), newSampleTime);
            }

            // Next expiry is multiplier times interval, e.g. time base 1 and interval 2 gives 1000
            // * 60 * 2 = 120000; a fractional interval from input 1 is truncated only after
            // multiplying.
            m_SampleTimer.setTimer((int) (tmrVal * (GetParameter((int) e_Params.SH_INTERVAL.ordinal()))));
        }


        if (sample)
        {
            //get data input
            if (isInputConnected(0))
            {
                try
                {
                    data = GetInputData(0);
                }
                catch (Exception ex)
                {
                }
            }

            // On expiry the output always becomes valid, even when it carries the -100.0 default.
            out.data = data;

            out.isValid = true;
        }

        //setOut
        SetMData(0, out);

        updateSimOutputs();
    }

    @Override
    public void showSimulationDialog()
    {
        createSimulationDialog();
        // Clears the standard simulation dialog before showing it.
        cleanSimDialog();
        super.showSimulationDialog();


    }
}
