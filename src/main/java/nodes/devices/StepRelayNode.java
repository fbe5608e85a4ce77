/*
 * Models a step relay block for the node editor: one output pin, two inputs (Cmd and State), three
 * consecutive device addresses and a step time in milliseconds kept as text. The properties dialog
 * and incoming kernel commands both write the step time and refresh the widget label. An accepted
 * dialog edit is also sent to the kernel as a set command on the third address. The step time is
 * saved to and restored from the scene XML and appended to the configuration string. In simulation
 * a timer paced by the step time makes the output pulse while the two inputs differ.
 */
package nodes.devices;

import connection.ICmd;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

//*******************************************************************************************
//* StepRelayNode class implementation
//******************************************************************************************/
public class StepRelayNode extends GenericNode
{
    
    /**
     * Held as text because it feeds the label, the dialog field, the XML attribute and outgoing
     * messages directly; it is parsed only for the range check and in simulation.
     */
    private String stepTime="500";
    /**
     * Inclusive bounds in ms, checked only when the dialog is accepted; the error message spells
     * out the same numbers separately, so both must change together.
     */
    private int MAX_STEP_TIME=3600000;
    private int MIN_STEP_TIME=100;
    public final static int STEP_RELAY_ID=50;

    public StepRelayNode(final String id, final String label, AFOGraphPinScene scene)
    {
        super(id, label, scene);

        subType= CommonDefinitions.subBlockTypes.NONE;
        CreateWidget();
        // add node info to trigger the getconfig string
        blockType= CommonDefinitions.blockTypes.StepRelay;
        // Address index 0 takes standard block commands and index 2 carries the step time;
        // execCommand does not handle index 1.
        addressSpace=3;
        numberOfInputs=2;
        createCodici();
        
    }

    public String getAddress() { String newAddress=((GenericBlockDialog)propertiesDialog).txtAddress.getText(); return newAddress;};

/**
 * Returns false only for messages isMsgForMe rejects; every other message yields true, even when
 * its address matches neither handled entry. A step time on the third address, e.g. TOKEN3 "750"
 * on address 22 with base 20, replaces stepTime without a range check and relabels the block "750
 * ms".
 */
@Override
public boolean execCommand(ICmd cmd) throws Exception
{
        //il messaggio è per me?
        if(isMsgForMe(cmd)==false)
            return false;
        
        //passo il messaggio a qualche pin?
        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {   
            parseStandardBlockCmd(cmd);
        }
        else if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString()))
        {   
            // nuovo tempo
            stepTime=cmd.getValue("TOKEN3");
            // update
            if(propertiesDialog!=null)
                ((GenericBlockDialog)propertiesDialog).txtField1.setText(stepTime);
            // update icon
                ((AFONodeWidget)widget).setSubType(stepTime + " ms");
             
        }
        return true;
}

    

    /**
     * Adds the node to the scene, then creates pins OUT1, IN1 and IN2 in that order, so pinList
     * holds the output first. Each ID comes from pre-incrementing the scene's shared counter: a
     * counter at 7 yields pin8, pin9 and pin10.
     */
    private void CreateWidget()
    {
        //crea il widget ----------------------------------------------------
        widget=new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName("StepRelay");
        //aggiungi il modulo alla scena---------------------------------------
        getScene().addNode(this);

        //creo i pin-----uscita------
        String pinLabel=("OUT");
        String pinID=("pin") + (scene.pinIDCounter+=1);
        AFOPin newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        //creo i pin-----ingressi------
        pinLabel=("Cmd");
        pinID=("pin") + (scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN1");
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        pinLabel=("State");//oscilla o spegne
        pinID=("pin") + (scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setPinIDString("IN2");
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        ((AFONodeWidget)widget).setSubType(stepTime + " ms");

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }


    /**
     * Builds a fresh dialog on each call by reshaping the generic block dialog: the sub-type combo
     * and the second field are hidden, and the first field holds the step time.
     */
    private void CreatePropertiesDialog()
    {
        propertiesDialog = new GenericBlockDialog(null, true, this); //open the dialog form
        ((GenericBlockDialog)propertiesDialog).txtAddress.setText("NA");

        ((GenericBlockDialog)propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).comboSubType.setVisible(false);

        ((GenericBlockDialog)propertiesDialog).jPanel2.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).lblField1.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).lblField1.setText("Step Time (ms) :");
        ((GenericBlockDialog)propertiesDialog).txtField1.setVisible(true);
        
        ((GenericBlockDialog)propertiesDialog).lblField2.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).txtField2.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);
       


        
    }

    @Override 
    public void showPropertiesDialog() throws Exception
    {
         // create the dialog
        CreatePropertiesDialog();

        requestData();

        // update the fields
        ((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((GenericBlockDialog)propertiesDialog).txtField1.setText(stepTime);

        // Because the dialog is modal, setVisible returns only after it closes, so the status and
        // field values read below are final.
        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);

        //********************V I S U A L I Z Z A     DIALOGO**************************
        if(((GenericBlockDialog)propertiesDialog).getReturnStatus()==1)
        {
            if(((GenericBlockDialog)propertiesDialog).fieldChanged==false)
                return;
            // update the addresses
            int newBase=Integer.parseInt(getAddress());
            addressList.clear();
                        
            // Rebuilds all three addresses from the typed base, e.g. "20" gives [20, 21, 22]. Text
            // that is not a number throws NumberFormatException out of this method, before the list
            // is cleared.
            for(int i=0;i<addressSpace;i++)
                addressList.add(newBase+i);

            
            // close the dialog
            propertiesDialog.setVisible(false);

            // update the fields
            String newTime=((GenericBlockDialog)propertiesDialog).txtField1.getText();
            // The check runs only after addressList was rebuilt, so a rejected time still leaves
            // the new addresses in place. "100" and "3600000" pass, "99" fails, and "1.5" or "abc"
            // makes parseInt throw into the catch, which shows the same message.
            try
            {
                if(Integer.parseInt(newTime)>MAX_STEP_TIME || Integer.parseInt(newTime)<MIN_STEP_TIME)
                {
                    JOptionPane.showMessageDialog(null, "Value out of range (100 - 3600000)", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch(Exception ex)
            {
                JOptionPane.showMessageDialog(null, "Value out of range (100 - 3600000)", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            stepTime=newTime;
            ((AFONodeWidget)widget).setSubType(stepTime + " ms");
            widget.revalidate();

            //send a message to the kernel
            if(kernel!=null && kernel.isConnected())
            {
                // The queue is cleared so this is the only command sent; with base 20 and a time
                // of 750 it is <BL set 22 750 >.
                commandQueue.clear();
                String msg="<BL set "+  addressList.get(2) +" "+  stepTime +" >"; //<RL set 26 2.23>
                commandQueue.add(msg);
                sendMessageQueue(true);
            }
            else
                scene.sceneChanged();
        }//end if(((GenericBlockDialog)propertiesDialog).getReturnStatus()==1)
        //**********************FINE DIALOGO***************************        

       
        // destroy the dialog
        propertiesDialog = null;
        
        
        
    }

    /**
     * Concatenates "50 ", getCommonData() and stepTime, adding no separator after the common data,
     * e.g. "50 " + common data + "500".
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal="";
        float fsubtype = Float.parseFloat(""+subType.ordinal());
        retVal+=STEP_RELAY_ID+" "+getCommonData()+stepTime;
        return retVal;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement)  throws Exception
    {
        //salva lo step di tempo
        SceneSerializer.setAttribute(document,nodeElement,"StepTime", stepTime);
        return nodeElement;
    }


    /**
     * Falls back to the default "500" when the StepTime attribute is missing, then relabels the
     * widget and validates the scene.
     */
    @Override
    public void deserializeNode(Node node)  throws Exception
    {
         stepTime=SceneSerializer.getAttributeValue(node,"StepTime");
         if(stepTime==null)
            stepTime="500";
        ((AFONodeWidget)widget).setSubType(stepTime+" ms");
        scene.validate();
    }

    //*****************************************************
    //simulation functions
    //****************************************************
    final int STEP_TIME_MS=500;
    SimTimer m_StepTimer;

        /**
         * Arms the timer with 1 instead of the step time so the first switch does not wait a full
         * period. It then stores the step time as register 0 and starts from a valid low output.
         */
        @Override
    public void initSimulation() {
        super.initSimulation();
        m_StepTimer=new SimTimer();
        m_StepTimer.setTimer(1);
        registerArray.add(Double.parseDouble(stepTime)); //only one register; the index = 0
        SimData out =GetMData(0);
        out.data=0;
        out.isValid=true;
        updateSimOutputs();
    }

    /**
     * Each call first compares parameter 0 with stepTime; on a mismatch, e.g. after the dialog or
     * a kernel command changed the time, register 0 is rewritten and the timer restarted. If
     * reading either input throws, the outputs are invalidated and published and the step ends.
     */
    @Override
    public void simulate() {
        super.simulate();
        double in1=0, in2=0;
        SimData out =GetMData(0);
        if((int)GetParameter(0)!=Integer.parseInt(stepTime))
        {
            registerArray.set(0,Double.parseDouble(stepTime));
            m_StepTimer.setTimer((int)GetParameter(0)); //reset the timer
        }

        //inputs
        try{
            in1=GetInputData(0);
            in2=GetInputData(1);
        }
        catch (Exception ex)
        {
            //no inputs, no outputs
            invalidateOutputs();
            updateSimOutputs();
            return;
        }

        //Logic
        if (m_StepTimer.isTimerExpired())
        {
            // A low output rises only when the inputs differ, and a high output always falls; each
            // change restarts the timer. With in1=1, in2=0 and 500 ms the output toggles every 500
            // ms. With equal inputs it stays low with the timer already expired, so it rises on
            // the first call after the inputs diverge.
            out.isValid=true;
            if(out.data==0)
            {
                if(in1!=in2) //false only if in1=low and in2=low, or in1=high and in2=high
                {
                    out.data=1;
                    m_StepTimer.setTimer((int)GetParameter(0));
                }
            }
            else
            {
                out.data=0;
                m_StepTimer.setTimer((int)GetParameter(0));
            }
        }
        //end Logic

        //Outputs
        SetMData(0,out); //only one output
        updateSimOutputs();
    }

    @Override
    public void showSimulationDialog() {
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();
    }

    
}
