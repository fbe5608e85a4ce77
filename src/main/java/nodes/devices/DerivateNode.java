/*
 * Models a difference block for the graph editor, with one output and two inputs: a value input
 * and a reset input. It keeps a time step as text, which is edited in a properties dialog, sent to
 * a connected kernel, put in the configuration string and written to and read from the scene XML.
 * initSimulation must run before simulate, because it zeroes the stored values, pushes the parsed
 * time step into registerArray and creates the step timer that simulate uses. Each time the timer
 * expires, the output becomes the change of the input since the previous expiry, and a non-zero
 * reset input zeroes everything.
 */
package nodes.devices;

import connection.ICmd;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.openide.util.Exceptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class DerivateNode extends GenericNode {
    
    
    /**
     * Kept as text so it can go verbatim into the dialog, the kernel message, the config string
     * and the XML; initSimulation parses it, so a non-numeric value throws NumberFormatException
     * there.
     */
    private String timeStep = "1000.0";
    public static final int DERIVATE_ID = 42;
    Double m_LastValue;//old value
    Double m_ActValue;//current input value
    /**
     * Created in initSimulation and used by simulate without a null check, so simulate needs
     * initSimulation to have run first.
     */
    SimTimer m_StepTimer;
    
    public DerivateNode(String id, String label, AFOGraphPinScene scene) {
      super(id, label, scene);
      blockType = CommonDefinitions.blockTypes.PID;
      subType = CommonDefinitions.subBlockTypes.Derivate;
      // Three consecutive addresses: the first carries standard block commands and the third the
      // time step, as execCommand shows; the second is not read in this class.
      addressSpace = 3;
      numberOfInputs = 2;
      CreateWidget();
      createCodici();
      
      
    }

    /**
     * Reads the address field of the properties dialog, so it only works while propertiesDialog is
     * set.
     */
    public String getAddress() {
    
    String newAddress = ((GenericBlockDialog)propertiesDialog).txtAddress.getText();
    return newAddress;
    }
      
    
    
    /**
     * Pins are added as OUT1, IN1, IN2, each taking a fresh ID by pre-incrementing pinIDCounter;
     * with the counter at 10 they become pin11, pin12 and pin13.
     */
    private void CreateWidget() {

        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) this.widget).setName("Derivate");
        getScene().addNode(this);
        String pinLabel = "OUT";
        String pinID = "pin"+ (scene.pinIDCounter+=1);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
         newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
         newPin.setPinIDString("OUT1");
         pinList.add(newPin);
         getScene().addPin(this, newPin);
        
         pinLabel = "IN";
         pinID = "pin"+(scene.pinIDCounter+=1);
         newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
         newPin.setAsBusPin(false);
         newPin.setPinIDString("IN1");
            newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
         pinList.add(newPin);
         getScene().addPin(this, newPin);

         pinLabel = "RESET";
         pinID = "pin"+(scene.pinIDCounter+=1);
         newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
         newPin.setAsBusPin(false);
         newPin.setPinIDString("IN2");
            newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
         pinList.add(newPin);
         getScene().addPin(this, newPin);

        
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
        
        
        
    }
    

  
  @Override
  public void showSimulationDialog() {
      createSimulationDialog();
      cleanSimDialog();
      super.showSimulationDialog();
      
  }  
    
    /**
     * Reuses the generic dialog with only field 1 shown, labelled and filled as the time step in
     * milliseconds.
     */
    private void CreatePropertiesDialog(){
        
        propertiesDialog = new GenericBlockDialog(null, true,this);
        ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).lblField1.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).lblField1.setText("Timestep (ms) :");
        ((GenericBlockDialog) propertiesDialog).txtField1.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).txtField1.setText(timeStep);
        ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);
    }
    
    private void setDialogFields(){
        if(propertiesDialog == null) return;
        ((GenericBlockDialog) propertiesDialog).txtField1.setText(timeStep);            
        propertiesDialog.validate();
        
    }
        
    
    @Override
    public void showPropertiesDialog() throws Exception{
        CreatePropertiesDialog();
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        requestData();
        
        
        setDialogFields();
        propertiesDialog.setVisible(true);
        
        // Return status 1 with no edited field returns at once, without marking the scene changed
        // or clearing propertiesDialog.
        if( ((GenericBlockDialog)propertiesDialog).getReturnStatus()==1) {
            if(!((GenericBlockDialog)propertiesDialog).fieldChanged) return;
            scene.sceneChanged();
            
            // A non-numeric address throws NumberFormatException before the address list is
            // touched; otherwise the list is rebuilt as addressSpace consecutive values, so base
            // 100 gives 100, 101, 102.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for(int i =0; i<addressSpace; i++) {
                addressList.add(baseAddress+i);
            }
            int addrSize = addressList.size();
            propertiesDialog.setVisible(false);
            
            timeStep = ((GenericBlockDialog)propertiesDialog).txtField1.getText();
            
            // The new time step goes to the kernel only when one is connected, addressed to the
            // third address, for example "<BL set 102 500.0 >"; otherwise it is just stored in
            // timeStep.
            if((kernel !=null)&&(kernel.isConnected())) {
                commandQueue.clear();
				 String msg = "<BL set "+addressList.get(2)+" "+timeStep+" >";
                 commandQueue.add(msg);
                 sendMessageQueue(true);
            }            
            
      
        }
        propertiesDialog=null;
    }
   

    @Override
	public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // With the time step 1000.0 the result is "42 ", then getCommonData(), then "1000.0"; no
        // separator is added before the time step here.
        retVal += DERIVATE_ID + " ";//block type
        retVal += getCommonData();
        retVal +=  timeStep;
        return retVal;
    }
   

    @Override
	public boolean execCommand(ICmd cmd) throws Exception {
        
        // parse and call common functions
        if(!isMsgForMe(cmd)) return false;
        
        // Replies for the base address go to the standard parser; replies for the third address
        // carry the time step in TOKEN3, which replaces the local value and refreshes an open
        // dialog.
        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        } else if(cmd.getValue("ADDRESS").equals(addressList.get(2).toString())){
            String value = cmd.getValue("TOKEN3");
		timeStep = value;
        }
        setDialogFields();
        return true;
    }
     
    

   
    @Override
	public Element serializeNode(Document document, Element nodeElement)	throws Exception {
        SceneSerializer.setAttribute(document, nodeElement, "subType", subType.toString());
        SceneSerializer.setAttribute(document, nodeElement, "TimeStep", timeStep);
        return nodeElement;
    }

   
    @Override
	public void deserializeNode(Node node) throws Exception {
       timeStep = SceneSerializer.getAttributeValue(node, "TimeStep");
          
       // A missing or empty attribute falls back to the field's default so initSimulation can
       // parse it.
       if((timeStep==null)||(timeStep.length()==0)) {
           timeStep = "1000.0";
       }
    }

    
 
   @Override
    public void initSimulation(){
        super.initSimulation();
        m_LastValue = 0d;
        m_ActValue = 0d;
        // simulate reads index 0 of registerArray as the timer period, so "1000.0" becomes 1000
        // after intValue().
        registerArray.add(Double.parseDouble(timeStep));
        m_StepTimer = new SimTimer();
    }
   
    @Override
    public void simulate() {
        super.simulate();
        SimData out = GetMData(0);
        if(inputData.get(0).connected &&  inputData.get(0).isValid) {
        
            try {m_ActValue = GetInputData(0);} catch (Exception ex) {m_ActValue = 0d; Exceptions.printStackTrace(ex);}
            out.isValid = true;
            // The first valid cycle only starts the timer, and the output keeps whatever data
            // GetMData(0) returned.
            if(!m_StepTimer.isTimerStarted()) {
                m_StepTimer.setTimer(registerArray.get(0).intValue());
            }else if(m_StepTimer.isTimerExpired()) {
                // The output is the raw change over one step, not divided by the step length; with
                // m_LastValue starting at 0, a constant input of 5 gives 5 at the first expiry and
                // 0 after that, and between expiries the last difference stays on the output.
                out.data = m_ActValue-m_LastValue;
                m_LastValue = m_ActValue;
                m_StepTimer.setTimer(registerArray.get(0).intValue());
            }//else if running a new step is not necessary
            
            //check reset
            if(inputData.get(1).connected && inputData.get(1).isValid) {
                double inVal = inputData.get(1).data;
                // Any non-zero reset clears both stored values and the output on every cycle it
                // stays set, so the first difference after release is measured from 0.
                if(inVal != 0) {
                    m_LastValue = 0d;
                    m_ActValue = 0d;
                    out.data = 0d;
                }
            }
 
            SetMData(0, out);
            updateSimOutputs();
        }else {
            // With the main input unconnected or invalid, the outputs are invalidated and the
            // reset input is not examined.
            invalidateOutputs();
            updateSimOutputs();
        }//end check input valid
        
    }//end simulate
}//end class
