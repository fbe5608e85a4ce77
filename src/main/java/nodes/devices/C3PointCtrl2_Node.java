/*
 * Models a three-point valve controller block as an editable scene node with three outputs and
 * nine inputs, and also simulates it. Its five parameters are kept as strings. They are edited
 * through a modal properties dialog, saved to and loaded from XML attributes, and written into a
 * space-separated configuration string. When a serial kernel is connected, they are also pushed to
 * the device as "<BL set address value >" commands. Incoming device messages write back into the
 * same fields by address offset. For simulation, initSimulation parses the strings into doubles,
 * and each simulate call switches the open and close relays from the control input's distance to
 * the setpoint.
 */
package nodes.devices;

import connection.ICmd;
import connection.SerialKernel;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.C3Point2Dialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class C3PointCtrl2_Node extends GenericNode{


	/**
	 * Defaults used until the dialog, a loaded scene or a device message replaces them. summer
	 * holds "1" or "0", and setDialogFields ticks the checkbox only for "1".
	 */
	private String setpoint = "20.0";
    private String band="5.0";
    private String nullZone = "0.5";
    private String courseTime = "180";
    private String summer="0";

    private String address;

    /**
     * Leading token of the configuration string that identifies this block type.
     */
    public static final int C3P2OINT_ID =    55;

    /**
     * Pins must be created before the mnemonics are filled, because CreateWidget increments
     * numberOfInputs from zero to nine.
     */
    public C3PointCtrl2_Node(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.C3PointCtrl_2;
        addressSpace = 10;
        numberOfInputs=0;
        
        CreateWidget();
        createCodici();
        //assegnamento mnemonici sugli ingressi
        codici.add("Setpoint");
        codici.add("Band");
        codici.add("Null zone");
        codici.add("Summer");
    }


    /**
     * The order of pin creation is a contract: input pins appear in the same order as the
     * e_C32Inputs constants, and OPEN and CLOSE come first as in e_C32Outputs. The simulation
     * indexes inputs and outputs by those ordinals, so reordering pins here breaks it.
     */
    private void CreateWidget() {
        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("3 Point V2");




        getScene().addNode(this);
        String pinLabel="";
        String pinID="";

        //USCITA 0
        pinLabel = "OPEN";
        // Each pin takes the next value of the scene-wide counter, so its ID stays unique across
        // all nodes.
        pinID = "pin" + (++scene.pinIDCounter);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        //USCITA 1
        pinLabel = "CLOSE";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT2");
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        pinLabel = "PERC";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT3");
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        

        ////////////////////////////////////////////
        // INGRESSI
        ////////////////////////////////////////////
        //INGRESSO 0
        pinLabel = "Ctrl IN";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        // numberOfInputs is incremented before use, so the inputs are named IN1 to IN9 in creation
        // order.
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);


        //INGRESSO 1
        pinLabel = "Setpoint";
        pinID = "pin" + (++scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        getScene().addPin(this, newPin);
        pinList.add(newPin);
        
        //INGRESSO 2
        pinLabel = "Summer";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        
        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);
        
        //INGRESSO 3
        pinLabel = "Band";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);

        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        //INGRESSO 4
        pinLabel = "NZ";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);

        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);
        
        //INGRESSO 5
        pinLabel = "COURSE";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);

        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);
           
        //INGRESSO 6
        pinLabel = "EN";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);

        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        //INGRESSO 7
        pinLabel = "Reset";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);

        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);
        
        //INGRESSO 8
        pinLabel = "NReset";
        pinID = "pin" + (++ scene.pinIDCounter);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);

        numberOfInputs++;
        newPin.setPinIDString("IN" + (numberOfInputs));
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        getScene().addPin(this, newPin);
        pinList.add(newPin);

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
    }

    @Override
    public void showSimulationDialog () {

        // The simulation dialog is rebuilt and cleared on each call before the inherited display
        // runs.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();

    }

    
    private void CreatePropertiesDialog(){
        // A fresh modal dialog is built on each properties request, so no edits carry over from an
        // earlier opening.
        propertiesDialog = new C3Point2Dialog(null, true, this);
        
        propertiesDialog.setResizable(false);
    }
    
    @Override
    public String getConfigString(int deviceIndex) throws Exception{
        // generic format BLOCKNUM   AFONET_TYPE   < BLOCK_SPECIFIC_STUFF>

	String retVal="";

	// With the defaults this produces "55 ", then the common data, then "20.0 5.0 0.5 0.0 0 180".
	// Summer goes through Float.parseFloat, so "1" becomes "1.0". A summer value that is not
	// numeric makes the call throw.
	retVal+=C3P2OINT_ID+ " ";
	retVal+=this.getCommonData();
        retVal+=this.setpoint+" ";	
	retVal+=this.band+" ";
	retVal+=this.nullZone+" ";
	retVal+=Float.parseFloat(this.summer)+" ";

        retVal+="0 ";
        retVal+=this.courseTime;

	return retVal;
    }
    
    private void setDialogFields(){
        // This is also called from execCommand, where no dialog may be open, so a missing dialog
        // is a no-op.
        if (propertiesDialog==null) return;
        ((C3Point2Dialog)propertiesDialog).indexLabel.setVisible(false);
        ((C3Point2Dialog)propertiesDialog).txtSetpoint.setText(this.setpoint);
        
        ((C3Point2Dialog) propertiesDialog).txtBand.setText(this.band);
        
        if(this.summer.equals("1")){
            ((C3Point2Dialog)propertiesDialog).checkSummer.setSelected(true);
        }else{
            ((C3Point2Dialog)propertiesDialog).checkSummer.setSelected(false);
        }
        ((C3Point2Dialog)propertiesDialog).txtNullzone.setText(this.nullZone);
        ((C3Point2Dialog) propertiesDialog).txtCourseTime.setText(this.courseTime);
        propertiesDialog.invalidate();
    }
    
    private void getDialogFields(){
    this.setpoint=((C3Point2Dialog)propertiesDialog).txtSetpoint.getText();
    // The checkbox state is converted back to the string form that setDialogFields compares
    // against "1".
    this.summer = boolToIntString(((C3Point2Dialog)propertiesDialog).checkSummer.isSelected());
    
    this.nullZone=((C3Point2Dialog)propertiesDialog).txtNullzone.getText();
    this.band=((C3Point2Dialog)propertiesDialog).txtBand.getText();
    this.courseTime=((C3Point2Dialog)propertiesDialog).txtCourseTime.getText();
    }
    
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        ((C3Point2Dialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        
        requestData();

        setDialogFields();

        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);

        // A status of 1 means the user confirmed the dialog. Any other status skips straight to
        // discarding the dialog.
        if (((C3Point2Dialog)propertiesDialog).getReturnStatus() == 1) {

            if(!((C3Point2Dialog)propertiesDialog).checkFields()) return;
            getDialogFields();

            // Non-numeric text throws NumberFormatException here, after the fields are already
            // copied but before the address list is touched.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();

            // Rebuilds the addressSpace (10) consecutive addresses from the typed base. For
            // example, 200 gives 200..209.
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }

            // The scene is flagged as changed before any device traffic, so an offline edit is
            // still recorded.
            scene.sceneChanged();

            // With no kernel, or a disconnected one, the edit stays local only.
            if (kernel == null || kernel.isConnected() == false) {
                propertiesDialog.setVisible(false);
                return;
            }
            
            if (kernel instanceof SerialKernel) {

                commandQueue.clear();
                // Device parameters sit at offsets from the base address. With base 200, the
                // setpoint goes to 204, band to 205, null zone to 206 and summer to 207. Each get
                // uses the offset and then advances it by one.
                int paramBaseAddr = 4;

                String msg = "<BL set " + addressList.get(paramBaseAddr++) + " " + ((C3Point2Dialog)propertiesDialog).txtSetpoint.getText() + " >"; // address + 4 è il setpoint
                commandQueue.add(msg);

                msg = "<BL set " + addressList.get(paramBaseAddr++) + " " + ((C3Point2Dialog)propertiesDialog).txtBand.getText() + " >";
                commandQueue.add(msg);

                msg = "<BL set " + addressList.get(paramBaseAddr++) + " " + ((C3Point2Dialog)propertiesDialog).txtNullzone.getText() + " >";
                commandQueue.add(msg);
                // Summer is sent as 1.0 or 0.0 from the checkbox rather than from the stored
                // string. The course time is not included in this queue.
                if (((C3Point2Dialog) propertiesDialog).checkSummer.isSelected()) {
                    msg = "<BL set " + addressList.get(paramBaseAddr++) + " " + 1.0 + " >";
                } else {
                    msg = "<BL set " + addressList.get(paramBaseAddr++) + " " + 0.0 + " >";
                }
                commandQueue.add(msg);

                // The queue is cleared above, so only these four commands are sent.
                sendMessageQueue(true);
                
            }
        }
        // Dropping the reference lets setDialogFields ignore later device messages until the
        // dialog is opened again.
        propertiesDialog = null;
    }
    
    
        /**
         * These are the XML attribute names. Renaming one stops existing saved scenes from
         * restoring that parameter.
         */
        public final String SETPOINT="Setpoint";
    public final String BAND="Band";
    public final String NULLZONE="NullZone";
    public final String SUMMER="Summer";
    public final String COURSE="CourseTime";
    
    
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception{
         
        SceneSerializer.setAttribute(document, nodeElement, SETPOINT, this.setpoint);
       
        SceneSerializer.setAttribute(document, nodeElement, BAND, this.band);
       
        SceneSerializer.setAttribute(document, nodeElement, NULLZONE, this.nullZone);
       
        SceneSerializer.setAttribute(document, nodeElement, SUMMER, this.summer);
        
        SceneSerializer.setAttribute(document, nodeElement, COURSE, this.courseTime);
        
        return nodeElement;
    }
    
    
    @Override
    public void deserializeNode(Node node) throws Exception{
        
        // Values are taken exactly as returned by the serializer. Only courseTime falls back to a
        // default, so scenes saved without that attribute load with 180.
        this.setpoint=SceneSerializer.getAttributeValue(node, SETPOINT);
          
        this.band = SceneSerializer.getAttributeValue(node, BAND );
        
        this.nullZone = SceneSerializer.getAttributeValue(node, NULLZONE);
        
        this.summer = SceneSerializer.getAttributeValue(node, SUMMER);
        this.courseTime = SceneSerializer.getAttributeValue(node, COURSE);
        if(this.courseTime == null)
            this.courseTime="180";
        
    }
    
    
   

    @Override
    public boolean execCommand(ICmd cmd) throws Exception{
        // Messages that fail isMsgForMe are reported as not handled, so another node can take
        // them.
        if (!isMsgForMe(cmd)) {
            return false;
        }

        // A message addressed to the base address is a standard block message. Any other address
        // is treated as a parameter write.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        } else {
            String value = "";
            // A non-numeric ADDRESS throws NumberFormatException out of this method.
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));

            // The value is taken raw from TOKEN3. A summer value such as "1.0" is stored as "1"
            // or "0", which is what setDialogFields tests for.
            value = ((ICmd) cmd).getValue("TOKEN" + 3);

            /* parameters start at the base address + 4 */
            switch (msgAddress - addressList.get(0) - 4) {
                
                case 0: //setpoint for the C3
                    setpoint = value;
                   
                    break;
                case 1: //band
                    band = value;
                    
                    break;
                case 2: //nz
                    nullZone = value;
                   
                    break;
                case 3: //summer
                    // Any nonzero numeric value counts as summer on. A non-numeric value throws.
                    summer = boolToIntString(Float.parseFloat(value) != 0);
                    
                    break;
                 case 5: //Course time
                    courseTime = value;
                    
                    break;

            }

        }
        // Shows the newly received value if the dialog is open; otherwise this does nothing.
        setDialogFields();
        return true;

    }


    public String getAddress() {
        // Reads the address the user typed, so it can only be called while a dialog exists.
        String newAddress = ((C3Point2Dialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    @Override
    public void setConnectionStatus(boolean isConnected){

    }
    
    /**
     * Ordinals are the input pin indices, following the order of pin creation.
     */
    enum e_C32Inputs{
            C3P_CTRL_IN,
            C3P_SETP_IN,
            C3P_SUMMER_IN,
            C3P_BAND_IN,
            C3P_NULLZONE_IN,
            C3P_COURSE_IN,
            C3P_EN,
            C3P_RESET,
            C3P_NRESET
    }
    
    enum e_C32Outputs{
        C3P_OPEN_OUT,
        C3P_CLOSE_OUT
    }
    
    enum e_ValveStatus{
            C3P_OPENING,
            C3P_CLOSING,
            C3P_FULLOPEN,
            C3P_FULLCLOSED,
            C3P_STOPPED
    }
    
    /**
     * Working copies for simulation. initSimulation overwrites them, and connected inputs update
     * them on each cycle.
     */
    private double Sim_setpoint = 20.00;
    private double Sim_band = 180;
    private double Sim_nullZone = 3.0;
    private double Sim_summer = 0.0;
    private MyPWM openPWM;
    private MyPWM closePWM;
    
    private e_ValveStatus Sim_ValveStatus;
    
    /**
     * Turns a 0 to 100 demand into an on/off signal whose on time is that percentage of each
     * period of sampleTimeMs.
     */
    class MyPWM{
        SimTimer m_SampleTimer;
        double sampleTimeMs;

        public MyPWM(Double sampleTime) {
            sampleTimeMs = sampleTime;
            m_SampleTimer = new SimTimer();
        }
        
        /**
         * rampVal rises from 0 towards 100 across the period. For example, with a period of
         * 100000, after 25000 elapsed rampVal is 25, so an input of 40 gives 1.0. After 50000
         * elapsed rampVal is 50 and the same input gives 0.0. When the timer expires it is
         * rearmed, and the ramp starts again.
         */
        public double update(double inVal){
            double rampVal = 0.0;
            if(m_SampleTimer.isTimerExpired())
                RearmTimer();
            long timeElapsed = m_SampleTimer.GetTimeElapsed();
            rampVal = ((double)timeElapsed)*100 / sampleTimeMs;
            if(inVal > rampVal)
                return 1.0;
            else
                return 0.0;
        }
        
        void RearmTimer(){
            m_SampleTimer.setTimer((int)sampleTimeMs);
        }
        
        public void reset(){
            // Sets the timer to 1 rather than to the full period.
            m_SampleTimer.setTimer(1);
        }
    }
    
    @Override
    public void initSimulation() {
        super.initSimulation();
        
        // The strings are parsed here, so a non-numeric saved value throws when the simulation
        // starts. Summer is parsed from "1" or "0".
        Sim_setpoint = Double.parseDouble(this.setpoint);
        Sim_band = Double.parseDouble(this.band);
        Sim_nullZone = Double.parseDouble(this.nullZone);
        Sim_summer = Double.parseDouble(this.summer);
        Sim_ValveStatus = e_ValveStatus.C3P_STOPPED;
        
        openPWM =  new MyPWM(100000.0);
        closePWM = new MyPWM(100000.0);
        // Both relay outputs start at 0 and are marked valid.
        Stop();
        
    }
    
    @Override
    public void simulate() {
        boolean reset = false;
        super.simulate(); 
        AcquireParamIn();
        // Reset is active when the Reset input is nonzero or the NReset input is exactly zero. An
        // exception while reading inputs is swallowed, so reset keeps whatever was decided before
        // the failure.
        try {
            if (isInputConnected(e_C32Inputs.C3P_RESET.ordinal())) {   
                reset = GetInputData(e_C32Inputs.C3P_RESET.ordinal())!= 0.0; 
		}
            if (isInputConnected(e_C32Inputs.C3P_NRESET.ordinal())) {
                reset = reset || (GetInputData(e_C32Inputs.C3P_NRESET.ordinal())== 0.0); 
		}
        }catch(Exception ex){
            
        
        }
        // Reset takes priority over control and drives the valve closed.
        if(reset){
            Close(100.0);
        } else{
            UpdateControl();
        }
        // Outputs are published on every cycle, including after reset.
        updateSimOutputs();
    }
    
    /**
     * Only connected pins override the parameters. Unconnected ones keep their current value from
     * initSimulation or an earlier cycle.
     */
    void AcquireParamIn(){
        if (isInputConnected(e_C32Inputs.C3P_SETP_IN.ordinal()))   
            Sim_setpoint = inputData.get(e_C32Inputs.C3P_SETP_IN.ordinal()).data; 
        if (isInputConnected(e_C32Inputs.C3P_SUMMER_IN.ordinal()))   
            Sim_summer = inputData.get(e_C32Inputs.C3P_SUMMER_IN.ordinal()).data; 
        if (isInputConnected(e_C32Inputs.C3P_BAND_IN.ordinal()))   
            Sim_band = inputData.get(e_C32Inputs.C3P_BAND_IN.ordinal()).data; 
        if (isInputConnected(e_C32Inputs.C3P_NULLZONE_IN.ordinal()))   
            Sim_nullZone = inputData.get(e_C32Inputs.C3P_NULLZONE_IN.ordinal()).data; 
    
    }
    
    void UpdateControl(){
        SimData input = inputData.get(e_C32Inputs.C3P_CTRL_IN.ordinal());
        
         /* Default Behaviour, no warning */
        if (!input.connected || !input.isValid) {
            invalidateOutputs();
            return;
        }
        // Worked example with setpoint 20, band 5, null zone 0.5 and summer off. A temperature of
        // 17 gives an error of 3, which calls Open(60). A temperature of 23 gives -3, which calls
        // Close(-60). A temperature between 19.5 and 20.5 calls Stop.
        double error = GetError(input.data, Sim_setpoint, false);
        if(error > Sim_nullZone) Open(error * (100/Sim_band));
        else if (error < -Sim_nullZone) Close(error * (100/Sim_band));
        else Stop();
        
    
    }
    
    /**
     * isLmd forces the error to temperature minus setpoint. Otherwise summer chooses the sign:
     * with summer on, a temperature above the setpoint gives a positive error and opens the valve.
     */
    double GetError(double temp, double setpoint, boolean isLmd){
         double error; 
        if (isLmd) {
            error = temp - setpoint; 
        } 
    	 else 
        { 
                  if (Sim_summer != 0) 
                  { 
                           error = temp - setpoint;
                  } 
                  else 
                  { 
                           error = setpoint - temp; 
                  } 
        }
         return error;
    
    }
    
    /**
     * Opening is zeroed before closing is set, so both relays are never on together.
     */
    void Close(double amount){
           //We control 2 relays 
           SimData outClose = m_Data.get(e_C32Outputs.C3P_CLOSE_OUT.ordinal());
	   SimData outOpen = m_Data.get(e_C32Outputs.C3P_OPEN_OUT.ordinal());
	   outOpen.data = 0.0;           
           m_Data.set(e_C32Outputs.C3P_OPEN_OUT.ordinal(), outOpen);
	   outClose.data = 1.0;                
	   m_Data.set(e_C32Outputs.C3P_CLOSE_OUT.ordinal(), outClose);
           Sim_ValveStatus = e_ValveStatus.C3P_CLOSING;
    }
    
    /**
     * This mirrors Close: closing is zeroed, then opening is set to 1.
     */
    void Open(double amount){
         //We control 2 relays 
           SimData outClose = m_Data.get(e_C32Outputs.C3P_CLOSE_OUT.ordinal());
	   SimData outOpen = m_Data.get(e_C32Outputs.C3P_OPEN_OUT.ordinal());

	   outClose.data = 0.0;           
	   m_Data.set(e_C32Outputs.C3P_CLOSE_OUT.ordinal(), outClose);
	   outOpen.data = 1.0;                
	   m_Data.set(e_C32Outputs.C3P_OPEN_OUT.ordinal(), outOpen);
           Sim_ValveStatus = e_ValveStatus.C3P_OPENING;
    
    }
    
    /**
     * Unlike Open and Close, this also marks both outputs valid again. That matters after
     * invalidateOutputs, when the control input returns within the null zone.
     */
    void Stop(){            
            SimData outOpen = m_Data.get(e_C32Outputs.C3P_OPEN_OUT.ordinal());
	    SimData outClose = m_Data.get(e_C32Outputs.C3P_CLOSE_OUT.ordinal());

            Sim_ValveStatus = e_ValveStatus.C3P_STOPPED;
            
                    outOpen.data = 0.0;                 
                    outOpen.isValid = true;
            
                    outClose.data = 0.0;                
                    outClose.isValid = true;

	    m_Data.set(e_C32Outputs.C3P_OPEN_OUT.ordinal(), outOpen);
	    m_Data.set(e_C32Outputs.C3P_CLOSE_OUT.ordinal(), outClose);
    }
    
}
