/*
 * Defines a graph-editor block for pump control with eight pump channels. It keeps five parameters
 * as strings: swap time, whether that time is in days, overlap time, a swap-on-change flag and the
 * number of pumps. These values move between the properties dialog, the scene XML, the controller
 * command stream and the block's config string. The constructor builds the pins and address range,
 * showPropertiesDialog writes edits back and queues one set message per parameter when a kernel is
 * connected, and execCommand applies controller replies to the same fields and refreshes the
 * dialog. All of these rely on the parameters sitting at the five addresses after the eight
 * command outputs.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Listens to its own dialog checkboxes, so toggling one marks the dialog as changed even when no
 * text field was edited.
 */
public class PumpCtrlNode2 extends GenericNode implements ItemListener{
    
    /**
     * Parameters are kept as the raw text typed, so they go into the config string and set
     * messages unchanged. The defaults are a swap time of 10.0 in days, an overlap of 60, swap on
     * change, and 2 pumps.
     */
    private String swapTime = "10.0";
    private Boolean timeIsIndays = true;
    private String overLapTime = "60";
    private Boolean swapOnChange = true;
    private String nOfPumps = "2";
    /**
     * Set by itemStateChanged and cleared in showPropertiesDialog just before the dialog opens;
     * together with the dialog's fieldChanged it decides whether OK applies anything.
     */
    boolean dialogChanged = false;
    /**
     * Number of pump channels built into the widget, and the upper bound accepted for nOfPumps.
     */
    private static int NOF_PUMPS = 8;

    /**
     * First token of the config string.
     */
    public static final int PUMPCTRL2_ID = 70;

    public PumpCtrlNode2(String id, String label, AFOGraphPinScene scene)
    {
        super(id, label, scene);

        // The counters start at zero because CreateWidget increments them once per pin.
        // addressSpace starts at 6 and grows by one per pump, ending at 14.
        blockType = CommonDefinitions.blockTypes.PumpControl2;

        addressSpace = 6;
        numberOfInputs = 0;
        numberOfOutputs = 0;
        
        // generate node icons and pins
        CreateWidget();

        // create codici elenco
        createCodici();

        // Codes are added in the same order as the parameter addresses and the config string tail,
        // matching cases 0 to 4 in execCommand.
        codici.add("SwapTime");
        codici.add("FlagTime(Days)");
        codici.add("OverLapTime");
        codici.add("swapOnChange");
        codici.add("NofPumps");
    }

    public String getAddress()
    {
        // Reads the address typed in the dialog, so this is only valid once CreatePropertiesDialog
        // has built propertiesDialog.
        String newAddress = ((GenericBlockDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget()
    {
        // create widget
        widget = new AFONodeWidget(getScene());

        // set name
        ((AFONodeWidget)widget).setName("Pump Ctrl 2");

        // add to scene
        getScene().addNode(this);

        // Each pump adds three inputs (AL, ST, AVAL) and one CMD output. Pump 1 gets IN1 to IN3
        // and OUT1, pump 2 gets IN4 to IN6 and OUT2, and after eight pumps there are IN1 to IN24
        // and OUT1 to OUT8. Pin ids come from the scene-wide counter, so they stay unique across
        // nodes.
        int i = 0;
        for(i=0; i < NOF_PUMPS; i++)
        {
            // create the pin objects
            numberOfInputs ++;
            String pinLabel = "AL" + (i+1);
            String pinID = "pin" + (++scene.pinIDCounter);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;
            pinLabel = "ST" + (i+1);
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;
            pinLabel = "AVAL" + (i+1);
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfOutputs ++;
            pinLabel = "CMD" + (i+1);
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("OUT" + numberOfOutputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            addressSpace++;
        }
            // Seven shared control inputs follow the pump pins, numbered IN25 to IN31 in the order
            // nOfPumps, FORCE, MAX Pumps, OverLTime, SwapTime, RESET, NRESET.
            numberOfInputs ++;	 // numberOfPumps
            String pinLabel = "nOfPumps";
            String pinID = "pin" + (++scene.pinIDCounter);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;	 // FORCESTART
            pinLabel = "FORCE";
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;	 // MAXPUMPS
            pinLabel = "MAX Pumps";
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;	 // OVERLAPTIME
            pinLabel = "OverLTime";
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;	 // SWAPTIME
            pinLabel = "SwapTime";
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN" + numberOfInputs);
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;
            pinLabel = "RESET";
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setPinIDString("IN" + numberOfInputs);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            numberOfInputs ++;
            pinLabel = "NRESET";
            pinID = "pin" + (++scene.pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setPinIDString("IN" + numberOfInputs);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            getScene().addPin(this, newPin);
            pinList.add(newPin);


            // enable comment management
            ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }

    private void CreatePropertiesDialog()
    {
        // A new dialog is built on every call, and the text defaults set below are overwritten by
        // setDialogFields with the stored values. Both checkboxes register this node as item
        // listener, so any toggle sets dialogChanged.
        propertiesDialog = new GenericBlockDialog(null, true, this);
        propertiesDialog.setResizable(false);

        // SUBTIPO
        ((GenericBlockDialog)propertiesDialog).comboSubType.setEnabled(false);
        ((GenericBlockDialog)propertiesDialog).comboSubType.removeAllItems();
        ((GenericBlockDialog)propertiesDialog).comboSubType.addItem("NA");

        ((GenericBlockDialog)propertiesDialog).lblField1.setText(GenericNode.message.getString("swap"));
        ((GenericBlockDialog)propertiesDialog).txtField1.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField1.setText("10");

        ((GenericBlockDialog)propertiesDialog).lblField2.setText(GenericNode.message.getString("overlap"));
        ((GenericBlockDialog)propertiesDialog).lblField2.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField2.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField2.setText("0");

        ((GenericBlockDialog)propertiesDialog).lblField3.setText(GenericNode.message.getString("maxPumps"));
        ((GenericBlockDialog)propertiesDialog).lblField3.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField3.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField3.setText("2");

        // time as days or hours
        ((GenericBlockDialog)propertiesDialog).chk1.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).chk1.setText(GenericNode.message.getString("tempogiorni"));
        ((GenericBlockDialog)propertiesDialog).chk1.addItemListener(this);
        
        ((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);

        // swap on change
        ((GenericBlockDialog)propertiesDialog).chk2.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).chk2.setText(GenericNode.message.getString("swapOnChange"));
        ((GenericBlockDialog)propertiesDialog).chk2.addItemListener(this);

        propertiesDialog.invalidate();
}

    /**
     * The configString is the brief string describing the block, memorized
     * on the controller driving the ics.
     *
     * obtained from the properties dialog fields (the controller is not polled for data)
     *
     * @throws java.lang.Exception
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        // Fields are space separated in the order block id, common data, swap time, days flag,
        // overlap, swap-on-change flag and pump count, with booleans written as 1.0 or 0.0. With
        // the defaults, the text after the common data is "10.0 1.0 60 1.0 2".
        String retVal ="";

        // blockID number
        retVal += PUMPCTRL2_ID + " ";

        // common data
        retVal += getCommonData();

        // swaptime hours or days
        retVal += swapTime +" ";

        // time is in days
        if (timeIsIndays)
            retVal += "1.0 ";
        else
            retVal += "0.0 ";

        // overlap time
        retVal += overLapTime + " ";

        // swapOnChange
        if (swapOnChange)
            retVal +="1.0 ";
        else
            retVal +="0.0 ";

        // nOfPumps
        retVal += nOfPumps;

        return retVal;
    }


    private void setDialogFields()
    {
        // Also called from execCommand, where no dialog may exist yet; in that case the values are
        // only kept in the fields.
        if (propertiesDialog == null)
            return;

        ((GenericBlockDialog)propertiesDialog).txtField1.setText(swapTime);
        ((GenericBlockDialog)propertiesDialog).txtField2.setText(overLapTime);
        ((GenericBlockDialog)propertiesDialog).txtField3.setText(nOfPumps);

        ((GenericBlockDialog)propertiesDialog).chk1.setSelected(timeIsIndays);
        ((GenericBlockDialog)propertiesDialog).chk2.setSelected(swapOnChange);

        propertiesDialog.validate();
	}

    /**
     * shows the properties dialog
     *
     * @throws java.lang.Exception
     */
    @Override
    public void showPropertiesDialog() throws Exception
    {
        CreatePropertiesDialog();

        ((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());

        setDialogFields();

        requestData();

        // Reset only after the fields were filled and data requested, so item events raised while
        // the checkboxes were set by code do not count as user edits.
        dialogChanged = false;
        
        // show properties dialog
        propertiesDialog.setModal(true);
        // Modal, so this call blocks until the user closes the dialog.
        propertiesDialog.setVisible(true);

        if (((GenericBlockDialog)propertiesDialog).getReturnStatus() == 1)
        {
            // it's better to avoid unnecessary updates ...
            if (((GenericBlockDialog)propertiesDialog).fieldChanged || dialogChanged)
            {	 // Modified dialogCase

                int baseAddress = Integer.parseInt(getAddress());
                // Dialog was OK'ed so notify that a change was made in the contents
                if (dialogChanged || ((GenericBlockDialog)propertiesDialog).fieldChanged)
                    scene.sceneChanged();

                // setAddress
                addressList.clear();
                // The block takes addressSpace consecutive addresses starting at the typed
                // address. For example, with base 100 and 14 slots the list is 100..113, and the
                // parameters sit at 109..113. A non-numeric address makes parseInt throw above,
                // before the list is cleared.
                for (int i=0; i<addressSpace; i++)
                    addressList.add(baseAddress+i);
                // init commandList
                commandQueue.clear();

                // set data
                swapTime = ((GenericBlockDialog)propertiesDialog).txtField1.getText();
                // Values are taken as typed; only nOfPumps is checked.
                timeIsIndays = ((GenericBlockDialog)propertiesDialog).chk1.isSelected();
                swapOnChange = ((GenericBlockDialog)propertiesDialog).chk2.isSelected();
                overLapTime = ((GenericBlockDialog)propertiesDialog).txtField2.getText();
                nOfPumps = ((GenericBlockDialog)propertiesDialog).txtField3.getText();
                try	// sanity check on nOfPumps field
                {
                    // nOfPumps must parse as an integer from 2 to NOF_PUMPS. Anything else, such
                    // as "9", "1" or " 3" with a space, is replaced by "2", while "5" is kept.
                    if (((Integer.parseInt(nOfPumps))<2)|| ((Integer.parseInt(nOfPumps)) > NOF_PUMPS))
                            nOfPumps = "2";
                }
                catch(NumberFormatException e)
                {
                    nOfPumps = "2";
                }
                // k starts at 1, so the first parameter goes to list index numberOfOutputs+1 = 9.
                // The five messages use indices 9 to 13, in the same order as the codici names and
                // the config string.
                int k=1;
                                
                // Messages are queued only with a connected kernel; otherwise the new values are
                // just stored in the fields. With base address 100 and default values, the first
                // message is "<BL set 109 10.0 >".
                if ((kernel != null) && (kernelConnected))
                {
                    // add data to list
                    String msg = "<BL set " + addressList.get(numberOfOutputs+k++) +" " + swapTime + " >";
                    commandQueue.add(msg);

                    msg = "<BL set " + addressList.get(numberOfOutputs+k++) +" ";
                    // The days flag is sent as 1.0 or 0.0, the same encoding the config string
                    // uses and execCommand reads back.
                    if (timeIsIndays)
                        msg += "1.0 >";
                    else
                        msg += "0.0 >";
                    commandQueue.add(msg);

                    msg = "<BL set " + addressList.get(numberOfOutputs+k++) +" " + overLapTime + " >";
                    commandQueue.add(msg);

                    msg = "<BL set " + addressList.get(numberOfOutputs+k++) +" ";
                    if (swapOnChange)
                        msg += "1.0 >";
                    else
                        msg += "0.0 >";
                    commandQueue.add(msg);

                    msg = "<BL set " + addressList.get(numberOfOutputs+k++) +" "+ nOfPumps +" >";
                    commandQueue.add(msg);

                    sendMessageQueue(true);
                }
            } // dialog was changed
            else
            {
                // Nothing changed, so the dialog closes without touching addresses, queue or
                // values.
                propertiesDialog.dispose();
                return;
            }
        }

        // Reached after changes were applied, or when the dialog returned a status other than 1.
        propertiesDialog.dispose();
    }


    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception
    {
        // set data
        SceneSerializer.setAttribute(document, nodeElement, "SwapTime", swapTime);
        // Booleans are stored as "true" or "false", so deserializeNode can read them with
        // Boolean.parseBoolean.
        SceneSerializer.setAttribute(document, nodeElement, "TimeInDays", timeIsIndays.toString());
        SceneSerializer.setAttribute(document, nodeElement, "OverlapTime", overLapTime);
        SceneSerializer.setAttribute(document, nodeElement, "SwapOnChange", swapOnChange.toString());
        SceneSerializer.setAttribute(document, nodeElement, "NofPumps", nOfPumps);

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception
    {
        // Reads back the attribute names written by serializeNode. parseBoolean gives false for
        // anything but a case-insensitive "true", so an unreadable flag turns off days mode or
        // swap-on-change. nOfPumps is not range-checked here, unlike in the dialog.
        swapTime = SceneSerializer.getAttributeValue(node, "SwapTime");
        timeIsIndays = Boolean.parseBoolean(SceneSerializer.getAttributeValue(node, "TimeInDays"));
        swapOnChange = Boolean.parseBoolean(SceneSerializer.getAttributeValue(node, "SwapOnChange"));
        overLapTime = SceneSerializer.getAttributeValue(node, "OverlapTime");
        nOfPumps = SceneSerializer.getAttributeValue(node, "NofPumps");
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        if (!isMsgForMe(cmd))
            return false;
        
        // A message at the base address is handled as a standard block message; any other address
        // is taken as a parameter reply whose third token is the value.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
            parseStandardBlockCmd(cmd);
        else // parsing data
        {
            String value = "";
            // A non-numeric address makes parseInt throw out of execCommand.
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));
            value = cmd.getValue("TOKEN3");

            // The offset is counted from the first parameter address, base + numberOfOutputs + 1.
            // With base 100, address 109 maps to case 0 (swap time) and 113 to case 4 (pump
            // count). Addresses 101 to 108 give negative offsets, match no case and only refresh
            // the dialog.
            switch (msgAddress - addressList.get(0) - numberOfOutputs - 1) {
                case 0: swapTime = value;
                break;
                // Any numeric value other than zero counts as true, so "0.0" clears the flag and
                // "1" or "2.5" sets it. A non-numeric value makes parseFloat throw out of
                // execCommand.
                case 1: if (Float.parseFloat(value) == 0)
                            timeIsIndays = false;
                        else
                            timeIsIndays = true;
                break;
                case 2: overLapTime = value;
                break;
                case 3: if (Float.parseFloat(value) == 0)
                            swapOnChange = false;
                        else
                            swapOnChange = true;
                break;
                // Stored as received, without the 2 to NOF_PUMPS check the dialog applies.
                case 4: nOfPumps = value;
            }
            // Runs for every non-base address, so an open dialog always shows the latest stored
            // values.
            setDialogFields();
        }

        return true;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // The flag is set on every checkbox event, so any checkbox change counts as a change.
        dialogChanged = true;
    }



    enum e_Inputs
    {
        IN_AL1,     ///< canale ingresso al
        IN_ST1,     ///< canale ingresso stato
        IN_AL2,     ///< canale ingresso al
        IN_ST2,     ///< canale ingresso stato
        IN_TIME,    ///< time (for testing)
        IN_EN,      ///< enable
        IN_RESETN,   ///< sanity reset
    };

    enum   e_PumpStatus
    {
        PUMP_OFF,     ///< pump turned off (dopo spegnimento)
        PUMP_ON,      ///< pump turned on (dopo accensione)
        PUMP_ALARM,   ///< alarm
    };

    enum   e_Param
    {
        CHANGE_TIME,          ///< swap time (in hours/days)
        TIME_IS_DAY,           ///< interpretation of swapTime
        PMPCTRL_PARAM_NUMTOT,
    };

    enum   e_Output
    {
        CMD_PUMP1,    ///< command pump 1
        CMD_PUMP2,    ///<  command pump 2
    };

    // Costanti
    final int PUMPCTRL_SWAPTIMEOUT = 20000;


    // Variabili di simulazione

    // stato di ogni singola pompa, impostazione standard sui 2 relè di uscita
    e_PumpStatus m_PumpArray[] = new e_PumpStatus[2];


    // orario ultimo swap
    long m_LastSwapTime;

    SimTimer m_SwapTimeOut;

    @Override
    public void initSimulation()
    {
        // Only the base implementation runs; this block adds no simulation steps of its own.
        super.initSimulation();
    }

    @Override
    public void simulate()
    {
        // Simulation steps are left entirely to the base class.
        super.simulate();
    } 

    @Override
    public void showSimulationDialog()
    {
        // The simulation dialog is built and cleared before the base class shows it.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();
    }
    
}
