/*
 * Models a PID block with high and low limit loops as a scene node. It builds a widget with
 * fifteen input pins and two output pins, and holds setpoints, gains, a summer flag and an
 * error-scale index. Those values move between the properties dialog, XML attributes, a device
 * config string and "BL set" commands queued for a connected kernel, and execCommand copies device
 * replies back into them. For simulation, initSimulation appends the values to registerArray in
 * e_PID_PARAMS order. simulate then runs at most once per PID_RUN_INTERVAL_MS, refreshing
 * parameters from pins and running one PID on the control input, or three PIDs combined when the
 * limit input is connected.
 */
package nodes.devices;

import connection.ICmd;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.PidEXPropertiesDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Node whose settings live as text in pidParameters and pidSetpoint, so they are written verbatim
 * into commands, config strings and XML, and parsed only when simulating.
 */
public class PIDEXNode extends GenericNode {
	
	/**
	 * Gains for the two controllers: indexes 0-2 are Kp, Ti, Td of the first, 3-5 those of the
	 * second, matching the KP1..TD2 dialog fields and the kp..kd2 attributes.
	 */
	public String[] pidParameters={"0.3",   "120",    "0.0",    "0.7",    "30",   "0.0"};
	/**
	 * Index 0 is the main setpoint, 1 the high-limit setpoint (SPH), 2 the low-limit setpoint
	 * (SPL).
	 */
	public String[] pidSetpoint = {"20.0" , "35.0",   "15.0"};
	
	/**
	 * Indexed by errorScaleFactorIdx; the product of the factor and Kp is the error span that maps
	 * to the full 0..10 output in Simulate_UpdatePID, Simulate_Integrate and Simulate_Derivate.
	 */
	public int [] kpScaleFactors={1, 10, 100, 1000, 10000};
	/**
	 * Selects the error sign: true computes control minus setpoint, false setpoint minus control;
	 * stored as 1.0/0.0 in commands, simulation registers and the config string.
	 */
	boolean isSummer=false;
	/**
	 * Stored, sent and serialized as the index itself, not the factor, so the dialog combo entries
	 * must follow kpScaleFactors order (0 means x1, 4 means x10000).
	 */
	private int errorScaleFactorIdx=0;
	
	
	/**
	 * Attribute names shared by serializeNode and deserializeNode; changing one breaks reading of
	 * saved scenes.
	 */
	private static final String PID_SETPOINT = "setpoint";
	private static final String PID_SETPOINTH = "setpointh";
	private static final String PID_SETPOINTL = "setpointl";
	private static final String PID_KP = "kp";
	private static final String PID_KI = "ki";
	private static final String PID_KD = "kd";
	
	private static final String PID_KP2 = "kp2";
	private static final String PID_KI2 = "ki2";
	private static final String PID_KD2 = "kd2";
	private static final String PID_SUMMER = "summer";
	private static final String PID_SCALEFACTOR = "scaleFactor";
	 
	
		
	public enum Type {
		PID,SetPoint,SetPointH,SetPointL,summer,Kp_diretto,Ti_diretto,Td_diretto,Kp_limite,Ti_limite,Td_limite,Forzatura0_10V
	}
	
	
	/**
	 * First token of the string built by getConfigString.
	 */
	public static final int PID_ID=60;
				
	/**
	 * addressSpace 14 is the number of consecutive device addresses rebuilt in
	 * showPropertiesDialog; numberOfInputs starts at 0 because CreateWidget increments it once per
	 * input pin while naming them IN1..IN15.
	 */
	public PIDEXNode(String id, String label, AFOGraphPinScene scene) {
		super(id, label, scene);
		blockType=CommonDefinitions.blockTypes.PID;
		subType=CommonDefinitions.subBlockTypes.PID_LIMIT_2;
		addressSpace=14;
		numberOfInputs=0;
		CreateWidget();
		// The eleven codes added below follow e_PID_PARAMS from PID_PARAM_SP to
		// PID_PARAM_LIMIT_THRESHOLD.
		createCodici();
		codici.add("SetPoint");
		codici.add("SetpointH");
		codici.add("SetpointL");
		codici.add("Summer");
		codici.add("Kp_Diretto");
		codici.add("Ti_diretto");
		codici.add("Td_diretto");
		codici.add("Kp_limite");
		codici.add("Ti_limite");
		codici.add("Td_limite");
		codici.add("ErrorScale");
		
		
	}
	
	/**
	 * Returns the raw address text of the dialog, so propertiesDialog must already exist;
	 * showPropertiesDialog parses it as the base address.
	 */
	public String getAddress() {
		String newAddress;
		newAddress=((PidEXPropertiesDialog)propertiesDialog).txtAddress.getText();
		
		return newAddress;
	}

	

	/**
	 * Registers the node with the scene before adding pins; each pin takes a new id from the
	 * scene-wide pinIDCounter, and input pins are created in the same order as e_PID_INPUTS, so
	 * IN1 is PID_IN_CTRL and IN15 is PID_IN_NRESET.
	 */
	private void CreateWidget() {
		widget = new AFONodeWidget(getScene());
		(( AFONodeWidget) widget).setName("PID Limit 2");
				
		getScene().addNode(this);		
		// First output, OUT1, is a non-bus pin; its value is written by SetMData(0, ...) in the
		// simulation paths.
		String pinLabel="OUT";
		String pinID="pin"+(scene.pinIDCounter+=1);
		
		AFOPin newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_OUTPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		newPin.setPinIDString("OUT1");
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		
		// numberOfInputs is incremented before naming, so this first input becomes IN1 and the
		// count ends at 15.
		pinLabel="Ctrl IN";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="LM IN";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
	
		
		pinLabel="Setpoint";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="Summer";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="SPH";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="SPL";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="KP1";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="TI1";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="TD1";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="KP2";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="TI2";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="TD2";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="EN";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="RESET";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel="NRESET";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);		
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		// Second output is named OUT2 explicitly; output names are not tied to numberOfInputs.
		pinLabel="Perc";
		pinID="pin"+(scene.pinIDCounter+=1);
		newPin=new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_OUTPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget((( AFONodeWidget) widget).addPin(newPin));
		newPin.setPinIDString("OUT2");
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		
		
		(( AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
	}
	/**
	 * Creates a fresh modal dialog on each call; the "NA" address is replaced right after by
	 * showPropertiesDialog with the current base address.
	 */
	private void CreatePropertiesDialog() {
		propertiesDialog=new PidEXPropertiesDialog(null, true,this);
		((PidEXPropertiesDialog)propertiesDialog).txtAddress.setText("NA");
		((PidEXPropertiesDialog)propertiesDialog).setTitle("PID Properties");
		((PidEXPropertiesDialog)propertiesDialog).indexLabel.setVisible(false);
		
		
	}
	/**
	 * Returns without effect when no dialog has been created yet, since execCommand calls this for
	 * every parameter reply, even if the dialog was never opened.
	 */
	private void setDialogFields() {
		if (propertiesDialog==null) return;
		((PidEXPropertiesDialog)propertiesDialog).txtKP1.setText(this.pidParameters[0]);
		((PidEXPropertiesDialog)propertiesDialog).txtTI1.setText(this.pidParameters[1]);
		((PidEXPropertiesDialog)propertiesDialog).txtTD1.setText(this.pidParameters[2]);
		
		((PidEXPropertiesDialog)propertiesDialog).txtKP2.setText(this.pidParameters[3]);
		((PidEXPropertiesDialog)propertiesDialog).txtTI2.setText(this.pidParameters[4]);
		((PidEXPropertiesDialog)propertiesDialog).txtTD2.setText(this.pidParameters[5]);
		
		((PidEXPropertiesDialog)propertiesDialog).txtSetpoint.setText(this.pidSetpoint[0]);
		((PidEXPropertiesDialog)propertiesDialog).txtSetpointH.setText(this.pidSetpoint[1]);
		((PidEXPropertiesDialog)propertiesDialog).txtSetpointL.setText(this.pidSetpoint[2]);
		
		((PidEXPropertiesDialog)propertiesDialog).checkSummer.setSelected(this.isSummer);
		((PidEXPropertiesDialog)propertiesDialog).comboScaleFactor.setSelectedIndex(errorScaleFactorIdx);
				
	}
	/**
	 * Copies the dialog text back unparsed; non-numeric text is only detected later by
	 * Double.parseDouble in initSimulation.
	 */
	private void getDialogFields() {
		pidParameters[0]= ((PidEXPropertiesDialog)propertiesDialog).txtKP1.getText();
		pidParameters[1]= ((PidEXPropertiesDialog)propertiesDialog).txtTI1.getText();
		pidParameters[2]= ((PidEXPropertiesDialog)propertiesDialog).txtTD1.getText();
		pidParameters[3]= ((PidEXPropertiesDialog)propertiesDialog).txtKP2.getText();
		pidParameters[4]= ((PidEXPropertiesDialog)propertiesDialog).txtTI2.getText();
		pidParameters[5]= ((PidEXPropertiesDialog)propertiesDialog).txtTD2.getText();
		pidSetpoint[0] = ((PidEXPropertiesDialog)propertiesDialog).txtSetpoint.getText();
		pidSetpoint[1] = ((PidEXPropertiesDialog)propertiesDialog).txtSetpointH.getText();
		pidSetpoint[2] = ((PidEXPropertiesDialog)propertiesDialog).txtSetpointL.getText();
		isSummer=((PidEXPropertiesDialog)propertiesDialog).checkSummer.isSelected();
		errorScaleFactorIdx=Integer.valueOf(((PidEXPropertiesDialog)propertiesDialog).comboScaleFactor.getSelectedIndex());
		
		
		
		
	}
	/**
	 * Builds the dialog, fills it, and shows it modally; on accept with changed fields it stores
	 * the values, rebuilds the address list, marks the scene changed and, with a connected kernel,
	 * queues one set command per parameter.
	 */
	@Override
	public void showPropertiesDialog() throws Exception {
		CreatePropertiesDialog();
		((PidEXPropertiesDialog)propertiesDialog).txtAddress.setText(this.addressList.get(0).toString());
		this.requestData();
		setDialogFields();
		
		propertiesDialog.setModal(true);
		propertiesDialog.setVisible(true);
		// Changes are applied only when the dialog returns status 1 and reports a changed field;
		// otherwise the stored values stay as they were.
		if (((PidEXPropertiesDialog)propertiesDialog).getReturnStatus() == 1) {
			if (!((PidEXPropertiesDialog)propertiesDialog).fieldChanged) {
				propertiesDialog.dispose();
				return;
			}
			
			// Parsed before any field is copied, so a non-numeric address throws
			// NumberFormatException and leaves the stored parameters untouched.
			int baseAddress = Integer.parseInt(getAddress());
			this.getDialogFields();
			this.addressList.clear();
			// Base 100 gives addresses 100..113, one for each of the 14 slots in addressSpace.
			for (int i=0;i<this.addressSpace;i++) {
				this.addressList.add(baseAddress+i);
			}

			this.scene.sceneChanged();
			
			// Without a connected kernel the new values are kept only in the node and the saved
			// scene.
			if ((this.kernel!=null) && (this.kernel.isConnected())) {
				// While a previous queue is still being sent, nothing is queued and the user is
				// warned instead.
				if (this.sendingCommandQueue==false) {
					commandQueue.clear();
					
					String msg;
					//the parameters are written from the fourth address on, in e_PID_PARAMS order
					int offset=3;
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtSetpoint.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtSetpointH.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtSetpointL.getText()+" >");
					commandQueue.add(msg);
					// The summer flag is sent as 1.0 or 0.0, matching the numeric test in
					// execCommand.
					if (((PidEXPropertiesDialog)this.propertiesDialog).checkSummer.isSelected()) {
						msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" 1.0 >");
					} else {
						msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" 0.0 >");
					}
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtKP1.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtTI1.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtTD1.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtKP2.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtTI2.getText()+" >");
					commandQueue.add(msg);
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+((PidEXPropertiesDialog)this.propertiesDialog).txtTD2.getText()+" >");
					commandQueue.add(msg);
					// Sends the combo index itself, for example "2" for x100, not the scale
					// factor.
					Integer threshold=errorScaleFactorIdx;
					msg=new String("<BL set "+(this.addressList.get(0)+(offset++))+" "+threshold.toString()+" >");
					commandQueue.add(msg);
					
					sendMessageQueue(true);
				} else {
					JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
				}
			}
			
			
		}
		propertiesDialog.dispose();
	}
	
	
	/**
	 * Writes subType and every parameter as text; summer is written as "true"/"false" and the
	 * scale index as a decimal integer.
	 */
	@Override
	public Element  serializeNode(Document doc, Element ret)throws Exception  {
		SceneSerializer.setAttribute(doc, ret, "subType", subType.toString());
		SceneSerializer.setAttribute(doc, ret, PID_SETPOINT, this.pidSetpoint[0]);
		SceneSerializer.setAttribute(doc, ret, PID_SETPOINTH, this.pidSetpoint[1]);
		SceneSerializer.setAttribute(doc, ret, PID_SETPOINTL, this.pidSetpoint[2]);
		SceneSerializer.setAttribute(doc, ret, PID_KP, this.pidParameters[0]);
		SceneSerializer.setAttribute(doc, ret, PID_KI, this.pidParameters[1]);
		SceneSerializer.setAttribute(doc, ret, PID_KD, this.pidParameters[2]);
		SceneSerializer.setAttribute(doc, ret, PID_KP2, this.pidParameters[3]);
		SceneSerializer.setAttribute(doc, ret, PID_KI2, this.pidParameters[4]);
		SceneSerializer.setAttribute(doc, ret, PID_KD2, this.pidParameters[5]);
		SceneSerializer.setAttribute(doc, ret,PID_SUMMER, Boolean.toString(this.isSummer));
		SceneSerializer.setAttribute(doc, ret,PID_SCALEFACTOR, Integer.toString(this.errorScaleFactorIdx));
				
		return ret;
	}
	
	@Override
	public void deserializeNode(Node nd) throws Exception {
		this.pidSetpoint[0]=SceneSerializer.getAttributeValue(nd, PID_SETPOINT);
		this.pidSetpoint[1]=SceneSerializer.getAttributeValue(nd, PID_SETPOINTH);
		this.pidSetpoint[2]=SceneSerializer.getAttributeValue(nd, PID_SETPOINTL);
		this.pidParameters[0]=SceneSerializer.getAttributeValue(nd, PID_KP);
		this.pidParameters[1]=SceneSerializer.getAttributeValue(nd, PID_KI);
		this.pidParameters[2]=SceneSerializer.getAttributeValue(nd, PID_KD);
		this.pidParameters[3]=SceneSerializer.getAttributeValue(nd, PID_KP2);
		this.pidParameters[4]=SceneSerializer.getAttributeValue(nd, PID_KI2);
		this.pidParameters[5]=SceneSerializer.getAttributeValue(nd, PID_KD2);
		this.isSummer =Boolean.parseBoolean(SceneSerializer.getAttributeValue(nd, PID_SUMMER));
		// Legge il fattore di scala
		try {
			// A missing or non-integer scaleFactor attribute falls back to index 0 through the
			// catch below.
			this.errorScaleFactorIdx=Integer.parseInt(SceneSerializer.getAttributeValue(nd, PID_SCALEFACTOR));
		} catch (Exception ex) {
			this.errorScaleFactorIdx=0;// This is the default value during deserialization
		}
	}
	@Override
	public String getConfigString(int deviceIndex) throws Exception {
		String retVal="";
		//il PID puo` essere di diversi tipi, quindi ci sono diverse "sotto versioni" del blocco
		float pidType;
		pidType=(float)(1+((float)(subType.ordinal()-CommonDefinitions.subBlockTypes.PID_PF.ordinal())));
		// Result looks like "60 <common data> 20.0 35.0 15.0 0.0 0.3 120 0.0 0.7 30 0.0 0.0" for
		// the default values.
		retVal=PIDEXNode.PID_ID+" "+this.getCommonData()+" ";
		//questa prima parte e` comune a tutti i pid: sequenza di setpoint, summer, kp,ti, td
		retVal+=this.pidSetpoint[0]+" "+this.pidSetpoint[1]+" "+this.pidSetpoint[2]; 
		// The summer flag becomes "1.0" or "0.0" here.
		retVal+=" "+(boolToInteger(this.isSummer)).floatValue();
		retVal+=" "+this.pidParameters[0]+" "+this.pidParameters[1]+" "+this.pidParameters[2];
		retVal+=" "+this.pidParameters[3]+" "+this.pidParameters[4]+" "+this.pidParameters[5];
		//finisce con l'indice del fattore di scala
		retVal+=" "+new Float(this.errorScaleFactorIdx);
		
		return retVal;
	}
	
	@Override
	public void setConnectionStatus(boolean isConnected) {
	}
	
	
	/**
	 * Replies for the base address go to the standard block parser; any other address is decoded
	 * as a parameter, and the method returns false only when isMsgForMe rejects the command.
	 */
	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
		int msgAddress;
		if (!this.isMsgForMe(cmd)) return (false);
				if (	cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
						parseStandardBlockCmd(cmd);
				} else {
					String value="";
					msgAddress=Integer.parseInt(cmd.getValue("ADDRESS"));
					value =cmd.getValue("TOKEN3");
					// the offset from the fourth address is the e_PID_PARAMS ordinal
					switch (msgAddress-addressList.get(0)-3) {
		    		case 0://PID_PARAM_SP
		    			this.pidSetpoint[0]=value;
		    			break;
		    		case 1://PID_PARAM_SPH
		    			this.pidSetpoint[1]=value;
		    			break;
		    		case 2://PID_PARAM_SPL
		    			this.pidSetpoint[2]=value;
		    			break;
		    		case 3://PID_PARAM_SUMMER
		    					// Any nonzero number turns summer on; non-numeric text throws
		    					// NumberFormatException out of execCommand.
		    					if (Float.parseFloat(value)==0) this.isSummer=false;else this.isSummer=true;
		    			break;
		    		//-------Parametri primo pid: kproporzionale, ti, td
		    		case 4://PID_PARAM_KP1
		    			this.pidParameters[0]=value;
		    			break;
		    		case 5://PID_PARAM_TI1
		    			this.pidParameters[1]=value;
		    			break;
		    		case 6://PID_PARAM_TD1
		    			this.pidParameters[2]=value;
		    			break;
		    		//-------Parametri secondo pid: kproporzionale, ti, td
		    		case 7://PID_PARAM_KP2
		    			this.pidParameters[3]=value;
		    			break;
		    		case 8://PID_PARAM_TI2
		    			this.pidParameters[4]=value;
		    			break;
		    		case 9://PID_PARAM_TD2
		    			this.pidParameters[5]=value;
		    			break;
		    		//soglia limite
		    		case 10://PID_PARAM_LIMIT_THRESHOLD
		    			try {
		    				// Only integer text such as "2" is accepted; text such as "2.0"
		    				// throws, is printed, and leaves the index unchanged.
		    				this.errorScaleFactorIdx=Integer.parseInt(value);
		    			} catch (Exception ex) {
		    				ex.printStackTrace();
		    			}
		    			break;
		    		default:
		    			break;
					}
					// Mirrors the new value into the dialog if one exists.
					setDialogFields();
					
				}
		
		return true;
	}
	
	
	
	/**
	 * Ordinals are both the offsets from base address plus 3 used in commands and replies, and the
	 * parameter slots read by GetParameter and written by setParameter; PID_NUM_PARAM is the
	 * count, 11.
	 */
	enum e_PID_PARAMS {
		PID_PARAM_SP,
		PID_PARAM_SPH,
		PID_PARAM_SPL,
		PID_PARAM_SUMMER,
		PID_PARAM_KP1,
		PID_PARAM_TI1,
		PID_PARAM_TD1,
		
		PID_PARAM_KP2,
		PID_PARAM_TI2,
		PID_PARAM_TD2,
		
		PID_PARAM_LIMIT_THRESHOLD,
		PID_NUM_PARAM
			
	};
	/**
	 * Positions match kpScaleFactors and scaleArray, from x1 to x10000; PID_NUM_SCALE is the
	 * count, 5.
	 */
	enum e_PID_SCALE {
		PID_SCALE_1,
		PID_SCALE_10,
		PID_SCALE_100,
		PID_SCALE_1000,
		PID_SCALE_10000,
		
		PID_NUM_SCALE
	};
	
	/**
	 * Ordinals index inputData and GetInputData, in the same order the input pins are created in
	 * CreateWidget; PID_NUM_INPUTS is 15.
	 */
	enum e_PID_INPUTS {
		PID_IN_CTRL,
		PID_IN_LMD,
		PID_IN_SP,
		PID_IN_SUM,
		PID_IN_SPH,
		PID_IN_SPL,
		PID_IN_KP1,
		PID_IN_KI1,
		PID_IN_KD1,
		PID_IN_KP2,
		PID_IN_KI2,
		PID_IN_KD2,
		PID_IN_EN,
		PID_IN_RESET,
		PID_IN_NRESET,
		PID_NUM_INPUTS
		
	};
	/**
	 * Indexes into the per-controller state arrays: PID1 is the main loop on the control input,
	 * PID2 works on the limit input against SPH, PID3 on the limit input against SPL.
	 */
	final int PID1=0;
	final int PID2=1;
	final int PID3=2;
	/**
	 * Per-controller integral and derivative terms and last error; cleared in initSimulation and
	 * on reset.
	 */
	double [] m_IntegralState={0.0,0.0,0.0};
	double [] m_DerivativeState={0.0,0.0,0.0};
	int [] derivateNOfSamples={0,0,0};
	double [] m_LastError={0.0,0.0,0.0};
	double [] m_MaxIntegralError={10.0,10.0,10.0};
	final static double [] scaleArray={1.0,10.0,100.0,1000.0,10000.0};
	/**
	 * Output range of each PID; the span of 10 also sets the proportional gain as 10 divided by
	 * the error span.
	 */
	final static double PID_MAX_OUTPUT=10.0;
	final static double PID_MIN_OUTPUT=0.0;
	/**
	 * Minimum time between PID steps, enforced through m_RunInterval in simulate.
	 */
	final static int PID_RUN_INTERVAL_MS=150;
	SimTimer m_RunInterval;//when expired run again the simulation
	boolean m_thresholdSuperata=false;
	/**
	 * Restarted with setTimer(1) after each computed step and on reset or disable;
	 * Simulate_Integrate and Simulate_Derivate read GetTimeElapsed from it.
	 */
	SimTimer m_StepTimer; //keeps track of time between calls to the simulation

	/**
	 * Appends the 11 stored values after the base setup in e_PID_PARAMS order, summer as 1.0/0.0
	 * and the scale index as a double; non-numeric stored text makes Double.parseDouble throw
	 * here.
	 */
	@Override
	public void initSimulation() {
		super.initSimulation();
		this.registerArray.add(Double.parseDouble(pidSetpoint[0]));
		registerArray.add(Double.parseDouble(pidSetpoint[1]));
		registerArray.add(Double.parseDouble(pidSetpoint[2]));
		registerArray.add(boolToDouble(this.isSummer));
		registerArray.add(Double.parseDouble(pidParameters[0]));
		registerArray.add(Double.parseDouble(pidParameters[1]));
		registerArray.add(Double.parseDouble(pidParameters[2]));
		registerArray.add(Double.parseDouble(pidParameters[3]));
		registerArray.add(Double.parseDouble(pidParameters[4]));
		registerArray.add(Double.parseDouble(pidParameters[5]));
		registerArray.add(new Double(this.errorScaleFactorIdx));
		
		// Clears integral, derivative and last-error state for all three controllers so a new run
		// starts without memory.
		for (int i=0;i<3;i++) {
			m_IntegralState[i]=m_DerivativeState[i]=m_LastError[i]=0.0;
			derivateNOfSamples[i]=0;
		}
		Simulate_SetupInternals();
		m_RunInterval=new SimTimer();
		m_StepTimer=new SimTimer();
		this.m_StepTimer.setTimer(1);
		
	}
	/**
	 * Refreshes SPH, SPL and the six gains from their pins when connected, otherwise from the
	 * stored text; a failed read or parse skips setParameter, so that parameter keeps its previous
	 * value.
	 */
	void AcquireParamIn() {
		Double param=0.0;
			try {
				if (this.inputData.get(e_PID_INPUTS.PID_IN_SPH.ordinal()).connected)
					param=GetInputData(e_PID_INPUTS.PID_IN_SPH.ordinal());
				else param=Double.parseDouble(this.pidSetpoint[1]);
				setParameter(e_PID_PARAMS.PID_PARAM_SPH.ordinal(), param);
			} catch (Exception ex){ ;}//if the input is not connected nothing happens ;)
		
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_SPL.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_SPL.ordinal());
			else param=Double.parseDouble(this.pidSetpoint[2]);
			setParameter(e_PID_PARAMS.PID_PARAM_SPL.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
			//-----GAINS------------
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_KP1.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_KP1.ordinal());
			else param=Double.parseDouble(this.pidParameters[0]);
			//a zero kp is replaced by 0.3
			if (param==0.0) param=0.3;
			setParameter(e_PID_PARAMS.PID_PARAM_KP1.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_KI1.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_KI1.ordinal());
			else param=Double.parseDouble(this.pidParameters[1]);
			setParameter(e_PID_PARAMS.PID_PARAM_TI1.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_KD1.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_KD1.ordinal());
			else param=Double.parseDouble(this.pidParameters[2]);
			setParameter(e_PID_PARAMS.PID_PARAM_TD1.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
	
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_KP2.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_KP2.ordinal());
			else param=Double.parseDouble(this.pidParameters[3]);
			setParameter(e_PID_PARAMS.PID_PARAM_KP2.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_KI2.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_KI2.ordinal());
			else param=Double.parseDouble(this.pidParameters[4]);
			setParameter(e_PID_PARAMS.PID_PARAM_TI2.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
		try {
			if (this.inputData.get(e_PID_INPUTS.PID_IN_KD2.ordinal()).connected)
				param=GetInputData(e_PID_INPUTS.PID_IN_KD2.ordinal());
			else param=Double.parseDouble(this.pidParameters[5]);
			setParameter(e_PID_PARAMS.PID_PARAM_TD2.ordinal(), param);
		} catch (Exception ex){;}//if the input is not connected nothing happens ;)
		
		

		Simulate_SetupInternals();
	}

	/**
	 * Has an empty body; it is called after parameters are set up in initSimulation and
	 * AcquireParamIn.
	 */
	void Simulate_SetupInternals(){//called every time the parameters are acquired
		}

		
		/**
		 * Summer and setpoint are refreshed on each call; the rest runs only when m_RunInterval
		 * has expired, then checks reset, then enable, then refreshes parameters and runs the
		 * simple or limited control.
		 */
		@Override
		public void simulate() {
			super.simulate();
			double performUpdate=1.0;
			GetSummer();
			GetSetpoint();
			if (!m_RunInterval.isTimerExpired())
				return;
			SimData out=GetMData(0);
			// Rearmed at once, so the next step is measured from the start of this one.
			m_RunInterval.setTimer(PID_RUN_INTERVAL_MS);
			// check if there is a reset or enable condition
			boolean reset=false;
			// Reset is active when RESET reads nonzero or NRESET reads zero; a pin whose read
			// throws does not trigger it.
			if (isInputConnected(e_PID_INPUTS.PID_IN_RESET.ordinal()))
			{
				try {
					reset=GetInputData(e_PID_INPUTS.PID_IN_RESET.ordinal())!=0.0;
				} catch (Exception ex) {;}
			}
			if (isInputConnected(e_PID_INPUTS.PID_IN_NRESET.ordinal()))
			{
			
				try {
					reset=reset || (GetInputData(e_PID_INPUTS.PID_IN_NRESET.ordinal())==0.0);
				} catch (Exception ex) {;}
			}
			if (reset)
			{
			// counters, timers and outputs are restarted
				for (int i=0;i<3;i++) {
					m_IntegralState[i]=m_DerivativeState[i]=m_LastError[i]=0.0;
					derivateNOfSamples[i]=0;
				}
				m_thresholdSuperata=false;
				m_StepTimer.setTimer(1);
				out.isValid=true;
				out.data=0.0;
				SetMData(0, out);
				updateSimOutputs();
				return;
			}
			if (isInputConnected(e_PID_INPUTS.PID_IN_EN.ordinal()))
			{
				try {
					// If the read throws, performUpdate stays 1.0 and the controller runs
					// normally.
					performUpdate=GetInputData(e_PID_INPUTS.PID_IN_EN.ordinal());
				} catch (Exception ex) {;}
				if (performUpdate==0.0)
				{
				//just keep the current output value
					if (out.data < 0.0)
						out.data = 0.0;
					// restart the step timer
					
					m_StepTimer.setTimer(1);
					out.isValid=true;
					SetMData(0, out);
					updateSimOutputs();
					return;
				}
			}
			// get parameters that can change during the simulation from the input pins
			AcquireParamIn();
			// A connected limit input switches from the single main loop to the three-loop
			// combination.
			if (isInputConnected(e_PID_INPUTS.PID_IN_LMD.ordinal())) {
				Simulate_UpdateLMDControl();
			} else Simulate_UpdateSimpleControl();
		
	
			updateSimOutputs();
		}

		/**
		 * Uses the SP pin when connected, otherwise the stored text; on failure the setpoint
		 * parameter keeps its previous value.
		 */
		void GetSetpoint() {
			double newSP=0.0;
			try {
				if (this.inputData.get(e_PID_INPUTS.PID_IN_SP.ordinal()).connected)
					newSP=GetInputData(e_PID_INPUTS.PID_IN_SP.ordinal());
				else 
					newSP=Double.parseDouble(this.pidSetpoint[0]);
				setParameter(e_PID_PARAMS.PID_PARAM_SP.ordinal(), newSP);
			} catch (Exception ex) {;}
			}
		/**
		 * Returns one PID output in 0..10 and updates that controller's state. The sign flips
		 * leave PID2 always using control minus setpoint and PID3 always setpoint minus control,
		 * whatever the summer flag; PID2 and PID3 both use the second gain set.
		 */
		double  Simulate_UpdatePID(double  ctrlVar, double  setpoint, int pidIndex)
		{
			double retVal=0.0;
			double integ,deriv,prop,maxError,error1=0.0;
			int ordinal = 0;
			if (GetParameter(e_PID_PARAMS.PID_PARAM_SUMMER.ordinal()) != 0.0) {
			   error1 = ctrlVar - setpoint;
			} else {
			   error1 = setpoint - ctrlVar;
			}
			if (pidIndex==PID1) {
				ordinal=e_PID_PARAMS.PID_PARAM_KP1.ordinal();
			} else if (pidIndex==PID2) {
			ordinal=e_PID_PARAMS.PID_PARAM_KP2.ordinal();
			if (GetParameter(e_PID_PARAMS.PID_PARAM_SUMMER.ordinal())==0.0)
				error1=-error1;
			} else {
				//PID 3 
				if (GetParameter(e_PID_PARAMS.PID_PARAM_SUMMER.ordinal())!=0.0)
				{
					error1=-error1;
				}
				ordinal=e_PID_PARAMS.PID_PARAM_KP2.ordinal();
			}
			// Example: Kp 0.3 at index 0 gives a span of 0.3 and a gain of 10/0.3 = 33.3, so an
			// error of 0.15 gives prop 5.0; at index 1 the span is 3.0 and the same error gives
			// 0.5.
			maxError=kpScaleFactors[this.errorScaleFactorIdx]*GetParameter(ordinal);
			prop=(PID_MAX_OUTPUT-PID_MIN_OUTPUT)/maxError*error1;
			integ=Simulate_Integrate(pidIndex,error1);
			deriv=Simulate_Derivate(pidIndex,error1);
			retVal=prop+integ+deriv;
			if (retVal>PID_MAX_OUTPUT)
			{
				retVal=PID_MAX_OUTPUT;
				// Sets the integral so prop + integ + deriv equals exactly 10; with prop 12 and
				// deriv 0 the integral becomes -2.
				m_IntegralState[pidIndex]=PID_MAX_OUTPUT-prop-deriv;//anti windup
			}
			else if (retVal<PID_MIN_OUTPUT)
			{
			retVal=PID_MIN_OUTPUT;
				// With a positive proportional part the integral is set to cancel it exactly at 0;
				// otherwise the integral is cleared.
				if (prop>0.0)//it would go negative now, then we need to subtract the proportional contibution
				{
					m_IntegralState[pidIndex]=PID_MIN_OUTPUT-prop-deriv;//anti windup
				}else
				//otherwise the integral state is cleared
				m_IntegralState[pidIndex]=0.0;
			}
			return(retVal);
		}
		
		/**
		 * Runs only PID1 on the control input against the setpoint; if the control input cannot be
		 * read, outputs are invalidated and no state changes.
		 */
		void Simulate_UpdateSimpleControl(){
			Double controlVar=0.0;
			Double setpoint=0.0;
			Double pid1_Output=0.0;
		
			SimData out=GetMData(0);
			try {
			controlVar=GetInputData(e_PID_INPUTS.PID_IN_CTRL.ordinal());
			} catch (Exception ex) {
				this.invalidateOutputs();
				updateSimOutputs();
				return;
			}
		    pid1_Output=Simulate_UpdatePID(controlVar,GetParameter(e_PID_PARAMS.PID_PARAM_SP.ordinal()),PID1);
			m_StepTimer.setTimer(1);
			out.data=pid1_Output;
			out.isValid=true;
			SetMData(0, out);
		
		}
		
		/**
		 * Runs PID1 on the control input and PID2/PID3 on the limit input, all three in the same
		 * step, then combines and clamps them; a failed read of either input invalidates outputs.
		 */
		void Simulate_UpdateLMDControl() {
			Double controlVar=0.0;
			Double setpoint=0.0;
			Double limitVar=0.0;
			Double limitSP=0.0;
			
			Double pid1_Output=0.0;
			Double pid2_Output=0.0;
			Double pid3_Output=0.0;
			
			double pidOutput=0.0;
			SimData out=GetMData(0);
			
			try {
			controlVar=GetInputData(e_PID_INPUTS.PID_IN_CTRL.ordinal());
			} catch (Exception ex) {
				this.invalidateOutputs();
				updateSimOutputs();
				return;
			}
		    pid1_Output=Simulate_UpdatePID(controlVar,GetParameter(e_PID_PARAMS.PID_PARAM_SP.ordinal()),PID1);
		    try {
		    	limitVar=GetInputData(e_PID_INPUTS.PID_IN_LMD.ordinal());
				} catch (Exception ex) {
					this.invalidateOutputs();
					updateSimOutputs();
					return;
				}
		    pid2_Output=Simulate_UpdatePID(limitVar,GetParameter(e_PID_PARAMS.PID_PARAM_SPH.ordinal()),PID2);
		    pid3_Output=Simulate_UpdatePID(limitVar,GetParameter(e_PID_PARAMS.PID_PARAM_SPL.ordinal()),PID3);
		    
		    m_StepTimer.setTimer(1);
		    if (GetParameter(e_PID_PARAMS.PID_PARAM_SUMMER.ordinal())!=0.0) {
		    	// Example with summer off: pid1 6, pid2 2, pid3 0 gives 6 - 2 + 0 = 4; a result
		    	// below 0 or above 10 is clamped.
		    	pidOutput=pid1_Output+pid2_Output-pid3_Output;
		    } else {
		    	pidOutput=pid1_Output-pid2_Output+pid3_Output;
		    }
		    if (pidOutput < 0.0)
		    {
		    	pidOutput = 0.0;
		    }
		    else if (pidOutput > PID_MAX_OUTPUT)
		    {
		    	pidOutput = PID_MAX_OUTPUT;
		    }
		    out.data = pidOutput;
		    out.isValid=true;
		    SetMData(0, out);
			
		}
		
		/**
		 * Uses the Summer pin when connected, otherwise the stored flag as 1.0/0.0;
		 * Simulate_UpdatePID and Simulate_UpdateLMDControl treat any nonzero value as on.
		 */
		void GetSummer() {
			// read the summer selection parameter
			Double summer=0.0;
			try {
				if (this.inputData.get(e_PID_INPUTS.PID_IN_SUM.ordinal()).connected)
					summer=GetInputData(e_PID_INPUTS.PID_IN_SUM.ordinal());
				else 
					summer=boolToDouble(this.isSummer);
				setParameter(e_PID_PARAMS.PID_PARAM_SUMMER.ordinal(), summer);
			} catch (Exception ex){; }
		}
	/**
	 * Adds gain/(Ti*1000) * elapsed * error to the integral. Example: Kp 0.3 at index 0 gives gain
	 * 33.33; Ti 120 gives 120000; elapsed 150 and error 0.6 add 33.33/120000*150*0.6 = 0.025. PID2
	 * and PID3 use the second gain set.
	 */
	double Simulate_Integrate(int pidIndex, double value)
	{
		double kpParam=0,tIParam=0,maxError=0.0;
		if (pidIndex==PID1) {
			maxError=kpScaleFactors[this.errorScaleFactorIdx]*GetParameter(e_PID_PARAMS.PID_PARAM_KP1.ordinal());
			kpParam=(PID_MAX_OUTPUT-PID_MIN_OUTPUT)/maxError;
			tIParam=GetParameter(e_PID_PARAMS.PID_PARAM_TI1.ordinal())*1000.0;
			} else {
			
			maxError=kpScaleFactors[this.errorScaleFactorIdx]*GetParameter(e_PID_PARAMS.PID_PARAM_KP2.ordinal());
			kpParam=(PID_MAX_OUTPUT-PID_MIN_OUTPUT)/maxError;
			tIParam=GetParameter(e_PID_PARAMS.PID_PARAM_TI2.ordinal())*1000.0;
			}
			// A Ti of zero disables the integral term by clearing its state on each step.
			if (tIParam==0.0) {//integral time is 0, we empty the integral memory
				m_IntegralState[pidIndex]=0.0;
			} else {
			double time=m_StepTimer.GetTimeElapsed();
			double coeff=kpParam/tIParam;
			double addendum=coeff*time;
			m_IntegralState[pidIndex]+=addendum*value;
			}
			return(m_IntegralState[pidIndex]);
	}
	/**
	 * Returns gain*Td/elapsed * (error - last error). Example: gain 33.33, Td 2, elapsed 150 and
	 * an error change of 0.3 give 0.133. With the default Td of 0.0 the term is 0; the first step
	 * compares against a last error of 0.
	 */
	double Simulate_Derivate(int pidIndex, double value)//called during regular runs
	{
		double retVal=0.0;
		double kpParam=0,tDParam=0,maxError=0.0;
		if (pidIndex==PID1) {
			maxError=kpScaleFactors[this.errorScaleFactorIdx]*GetParameter(e_PID_PARAMS.PID_PARAM_KP1.ordinal());
			kpParam=(PID_MAX_OUTPUT-PID_MIN_OUTPUT)/maxError;
			tDParam=GetParameter(e_PID_PARAMS.PID_PARAM_TD1.ordinal());
			} else {
			
			maxError=kpScaleFactors[this.errorScaleFactorIdx]*GetParameter(e_PID_PARAMS.PID_PARAM_KP2.ordinal());
			kpParam=(PID_MAX_OUTPUT-PID_MIN_OUTPUT)/maxError;
			tDParam=GetParameter(e_PID_PARAMS.PID_PARAM_TD2.ordinal());
			}
		// The last error is updated only here, so a step with zero elapsed time keeps both the
		// derivative and the error reference.
		if (m_StepTimer.GetTimeElapsed()==0.0) {//with no elapsed time the previous derivative is kept
			retVal=m_DerivativeState[pidIndex];
		} else {
			retVal=kpParam*tDParam/(m_StepTimer.GetTimeElapsed())*(value-m_LastError[pidIndex]);
			m_DerivativeState[pidIndex]=retVal;
			m_LastError[pidIndex]=value;
		}
		return (retVal);
	}
	
	
	/**
	 * Creates the simulation dialog and clears it before the base class shows it.
	 */
	@Override
	public void showSimulationDialog() {
		createSimulationDialog();
		cleanSimDialog();
		super.showSimulationDialog();
	}
}
