/*
 * Integral block for the node scene, holding an initial condition and a timestep as strings. It
 * uses five consecutive addresses and three pins: OUT1, IN1, and RESET as IN2. The properties
 * dialog edits both parameters and, when a kernel is connected, queues "<BL set" commands for
 * addresses 2 and 3; the dialog's reset button sends 1.0 to address 4. In simulation, each expiry
 * of the step timer adds the input to a running state clamped to plus or minus 1000, and a nonzero
 * reset input or reset parameter sets the state back to the initial condition.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
 * Simulation definitions and widget creation for the nodeND integral block
 */

public class IntegralNode extends GenericNode implements ActionListener
{
    /**
     * Kept as text for the dialog and the config line; initSimulation parses it with
     * Double.parseDouble, so it must be numeric by then.
     */
    private String initialCondition = "0.0";
    /**
     * Milliseconds as text; it is parsed as a double and cast to int for the step timer, so
     * "1000.0" and "1000" both arm a 1000 ms timer.
     */
    private String timeStep = "1000"; 
    public static final String INTEGER_ID = "41";

    /**
     * Running integral value, seeded from parameter 0 in initSimulation and clamped by
     * MAX_INTEGRAL in simulate.
     */
    Double m_IntegralState;
    SimTimer m_StepTimer;

    final static double MAX_INTEGRAL = 1000.0;


    public IntegralNode(String id, String label, AFOGraphPinScene scene)
    {
        super( id,  label,   scene);

        // Registered under the PID block type with the Integral subtype; serializeNode writes that
        // subtype out.
        blockType = CommonDefinitions.blockTypes.PID;
        subType = CommonDefinitions.subBlockTypes.Integral;
        // Address offsets used below: 0 for standard block status, 2 for the initial condition, 3
        // for the timestep and 4 for the reset trigger.
        addressSpace = 5 ;

        numberOfInputs = 2;     // 1 con analog 2 col canale di reset
        CreateWidget();
        createCodici();

        // These two codes are appended after whatever createCodici has already placed in the list.
        codici.add ("InitValue");
        codici.add ("Reset");


    }

    @Override
    public void showSimulationDialog()
    {
        // The simulation dialog is created and cleared here before the superclass shows it.
        createSimulationDialog();
        cleanSimDialog();

        super.showSimulationDialog();
    }



    public String getAddress ()
    {
        String newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }




    private void CreateWidget()
    {
        widget = new AFONodeWidget (getScene());
        ((AFONodeWidget) widget).setName("Integral");
        getScene().addNode (this);
        String pinLabel = "OUT";
        // The scene counter is incremented before use, so IDs stay unique across the scene: a
        // counter at 7 gives "pin8", "pin9" and "pin10" for the three pins.
        String pinID = "pin" + (++scene.pinIDCounter);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);

        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
         newPin.setPinIDString("OUT1");   
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        pinLabel = "IN";
        pinID = "pin" + ( ++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin (false);

        newPin.setPinIDString("IN1");   
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        pinLabel = "RESET";
        pinID = "pin" + ( ++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin (false);
        // The reset pin is IN2, which simulate checks as input index 1.
        newPin.setPinIDString("IN2");   
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        ((AFONodeWidget) widget).setSubType (getValue());
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
       


    }

    private void CreatePropertiesDialog()
    {


        // A new dialog is built on each call; btnSendParam2 is relabelled "Reset" and routed to
        // actionPerformed.
        propertiesDialog = new GenericBlockDialog (null, true, this);
        ((GenericBlockDialog)propertiesDialog).comboSubType.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).lblField1.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField1.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField1.setText(initialCondition);
        ((GenericBlockDialog)propertiesDialog).lblField1.setText("Initial Condition : ");
        ((GenericBlockDialog)propertiesDialog).lblField2.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).lblField2.setText("Timestep (ms) :");
        ((GenericBlockDialog)propertiesDialog).txtField2.setVisible(true);
        ((GenericBlockDialog)propertiesDialog).txtField2.setText(timeStep);

        ((GenericBlockDialog)propertiesDialog).btnSendParam2.addActionListener(this);
        ((GenericBlockDialog)propertiesDialog).btnSendParam2.setVisible(true);
         ((GenericBlockDialog)propertiesDialog).btnSendParam2.setText("Reset");
        ((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);
     
    }


    public String getValue() {
       return initialCondition;
    }

    public void setValue(String value) {
        initialCondition = value;
    }

    private void setDialogFields()
    {
        // execCommand calls this even when no dialog is open, so the null check makes it do
        // nothing in that case.
        if(propertiesDialog == null)
            return;

        ((GenericBlockDialog)propertiesDialog).txtField1.setText (initialCondition);
        ((GenericBlockDialog)propertiesDialog).txtField2.setText (timeStep);     
        propertiesDialog.validate();
    }



    @Override
    public void showPropertiesDialog() throws Exception
    {
        CreatePropertiesDialog();
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        // Called after the fields are filled. Replies for addresses 2 and 3 that arrive through
        // execCommand while the dialog is open update the stored strings and the dialog fields.
        requestData();

        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);

        // A return status of 1 means the user accepted; when nothing was edited, the method
        // returns before the reset to null at the end.
        if(((GenericBlockDialog) propertiesDialog).getReturnStatus() == 1) {
            // se non ho cambiato nessun campo a quindi ne metto cose superflue al server
            if (((GenericBlockDialog) propertiesDialog).fieldChanged == false)
            {
                return;
            }
            
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            // ora genera indirizzi partendo da quello base
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }
            // si chiude la dialog
            propertiesDialog.setVisible(false);
            scene.sceneChanged();


            // si leggono i parametri dalla dialog
            initialCondition = ((GenericBlockDialog) propertiesDialog).txtField1.getText();
            ((AFONodeWidget) widget).setSubType(initialCondition);
            timeStep = ((GenericBlockDialog)propertiesDialog).txtField2.getText();
           

            // send the new parameters to the device
            if (kernel != null && kernel.isConnected())
            {
                // Clearing the queue first means only these two set commands are sent.
                commandQueue.clear();

                // With a base of 200 and the default value, this builds "<BL set 202 0.0 >".
                String msg = "<BL set " + addressList.get(2) + " " + initialCondition + " >";
                commandQueue.add(msg);

                msg = "<BL set " + addressList.get(3) + " " + timeStep + " >";
                commandQueue.add(msg);

                sendMessageQueue (true);
            }
        }
        // Dropping the dialog after a normal close makes later setDialogFields calls from
        // execCommand do nothing.
        propertiesDialog = null;
    }


    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal = "";

        retVal = retVal + INTEGER_ID + " ";  

        retVal = retVal + getCommonData(); 
        
        // With the defaults the line ends "41 " + common data + "0.0 1000".
        retVal = retVal + initialCondition + " " + timeStep;

        return retVal;
    }


    @Override
    public boolean execCommand (ICmd cmd) throws Exception
    {

        if (isMsgForMe(cmd) == false)
        {
            return false;
        }

        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {
            // Input assegnato ad IN1
            parseStandardBlockCmd(cmd);
            // cambio l'etichetta al nodo
            String newLabel = cmd.getValue("OUT1");
            ((AFONodeWidget) widget).setSubType(newLabel);
        }
        else if(cmd.getValue("ADDRESS").equals(addressList.get(2).toString()))
        {
            // Device replies on offsets 2 and 3 carry the current value in TOKEN3.
            initialCondition = cmd.getValue("TOKEN3");
        }

        else if(cmd.getValue("ADDRESS").equals(addressList.get(3).toString()))
        {
            timeStep = cmd.getValue("TOKEN3");
        }

        // Refreshes any open dialog after every message for this block, including messages whose
        // address matched none of the branches.
        setDialogFields();
        return true;
        
    }

    @Override
    public Element serializeNode (Document document, Element nodeElement) throws Exception
    {
        // Only the subtype and the two parameter strings are written here.
        SceneSerializer.setAttribute (document, nodeElement, "subType", subType.toString());         
        SceneSerializer.setAttribute (document, nodeElement, "InitialCondition", initialCondition);     
        SceneSerializer.setAttribute (document, nodeElement, "TimeStep", timeStep);     
     

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception
    {

        initialCondition = SceneSerializer.getAttributeValue (node, "InitialCondition");
        // A missing or empty attribute falls back to "0.0", so initSimulation can still parse it.
        if(initialCondition == null || initialCondition.length () ==0)
        {
            initialCondition = "0.0";
        }
        
        timeStep = SceneSerializer.getAttributeValue (node, "TimeStep");
        if(timeStep == null || timeStep.length () ==0)
        {
            // Differs in text from the field's initial "1000", but both parse to the same timer
            // length.
            timeStep = "1000.0"; // in msec
        }
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Sends the reset trigger only when a kernel is connected; with a base of 200 the message
        // is "<BL set 204 1.0  >".
        if (kernel != null && kernel.isConnected())
        {
            commandQueue.clear();

            String msg = "<BL set " + addressList.get(4) + " 1.0  >";
            commandQueue.add(msg);
            sendMessageQueue(true);
        }
        
    }

    // *******************************************************************************
    @Override
    public void initSimulation()
    {
       super.initSimulation();
       // Three values are appended: the initial condition, the timestep and a reset flag starting
       // at 0.0. simulate reads these as parameters 0, 1 and 2.
       registerArray.add (Double.parseDouble(initialCondition));
       registerArray.add (Double.parseDouble(timeStep));
       registerArray.add (0.0);  // old reset value

        m_IntegralState = GetParameter(0);
        
        m_StepTimer = new SimTimer ();
        // The double timestep is truncated to whole milliseconds, so 1000.9 becomes 1000.
        m_StepTimer.setTimer ((int)GetParameter(1));
        return;
    }

    @Override
    public void simulate()
    {
        super.simulate();
        double inVal = 0.0;
        SimData out = GetMData(0);


        // If reading the input throws, the output is marked invalid with -100.
        try{
            inVal = GetInputData(0 );
            out.isValid = true;
        } catch (Exception ex)
        {
            out.isValid = false;
            out.data = -100;
        }

        // When the input is invalid, the integral is neither stepped nor reset, and the output
        // shows -100.
        if(out.isValid == false)
        {
            out.data = -100;
            updateSimOutputs();
            return; // nothing to do
        }

        // *****************************************************************
        // this block has a common time engine. Step on time expiration
        // this is used to permet an uniform integral computation
        if(m_StepTimer.isTimerExpired())
        {
            // The raw input is added once per timer expiry, not scaled by elapsed time. For
            // example, a state of 999.5 plus an input of 2 gives 1001.5, which is clamped to 1000.
            m_IntegralState = m_IntegralState + inVal;

            if(m_IntegralState > MAX_INTEGRAL)
            {
                m_IntegralState = MAX_INTEGRAL;
            }
            else if(m_IntegralState < -MAX_INTEGRAL)
            {
                m_IntegralState = -MAX_INTEGRAL;
            }
            
        // Re-arming only after an expiry keeps one addition per timestep period.
        m_StepTimer.setTimer ((int)GetParameter(1));
         }

        // *****************************************************************
        // Check for reset (need the second analog input)
        if(isInputConnected (1))    // has analog reset ?
        {
            // must check the reset
            try{
                inVal = GetInputData(1);

                if(inVal != 0.0) // reset ?
                {
                    m_IntegralState = GetParameter(0);
                }
            }catch (Exception ex)
            {
                // reset invalid
                if(GetParameter(2) != 0.0)
                {
                    m_IntegralState = GetParameter(0); // initial condition reset
                    setParameter(2, 0.0);
                }
            }
        }
        else // Check for digital reset (the only input is analog only)
        {
            // Parameter 2 acts as a one-shot flag: it is cleared right after it resets the state,
            // so the next call integrates again.
            if(GetParameter(2) != 0.0)
            {
                m_IntegralState = GetParameter(0); // initial condition reset
                setParameter(2, 0.0);
            }   
        }


        // The output holds the current state even on calls where the timer has not expired.
        out.data = m_IntegralState;

        SetMData(0, out);
        updateSimOutputs();
    }

}
