/*
 * Models a centralized heater block with eight generators as a node in a graph scene. The
 * constructor builds 34 output pins, 20 input pins, a properties dialog and 16 string parameters,
 * which are kept in an array indexed by nodeParametersEnum. The parameters move between that array
 * and the dialog fields. They are also saved into the scene as XML attributes, written into a
 * space-separated config string, and sent to a connected board as "<BL get ... >" and "<BL set ...
 * >" messages. Every register address is the base address plus nOfOut plus 1 plus the parameter
 * ordinal, so base 200 puts SetTemp at 235 and TI at 250. Replies come back through execCommand,
 * which stores the value in the array and refreshes the dialog.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.RadiantCentralizzatoDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Implements ActionListener to receive clicks from the reset-hours button and the simulation
 * dialog's exit button in actionPerformed.
 */
public class RadiantCentralizzato extends GenericNode implements ActionListener {

	
	// SIMULATION PARAMETERS
	private final int NOF_GENERATORS = 8;
	
	
	/**
	 * Static, so one AppOptions instance is shared by all blocks of this type. Each constructor
	 * reloads it before reading the language and country.
	 */
	private static AppOptions options = new AppOptions();



	// Simulation variables
	boolean isSummer = false;
	

	
	/**
	 * CreateWidget counts this up to 34. Every register offset adds nOfOut + 1 to the base
	 * address, so the pin count must be final before any address is computed.
	 */
	int nOfOut = 0;
	/**
	 * The constructor sets this to nOfOut + 1 + 16 = 51. requestData reads register addresses from
	 * nOfOut + 1 up to, but not including, this value.
	 */
	int internalAddressSpace = 0;
	// Parameter Array of String
	private String[] nodeParametersArray;
	/**
	 * Fills every slot except NOfParams, which is only the count, so the array has 16 entries.
	 * deserializeNode keeps these defaults for any attribute missing from a saved scene.
	 */
	private void createDefaultParameters() {
		nodeParametersArray = new String[nodeParametersEnum.NOfParams.ordinal()];
		nodeParametersArray[nodeParametersEnum.SetTemp.ordinal()] = "45.0";
		nodeParametersArray[nodeParametersEnum.SetTempACS.ordinal()] = "55.0";
		nodeParametersArray[nodeParametersEnum.ResetHours.ordinal()] = "0.0";
		nodeParametersArray[nodeParametersEnum.ModGcMax.ordinal()] = "80.0";
		nodeParametersArray[nodeParametersEnum.ModGcOn.ordinal()] = "80.0";
		nodeParametersArray[nodeParametersEnum.ModGcOff.ordinal()] = "30.0";
		nodeParametersArray[nodeParametersEnum.ModGcMin.ordinal()] = "0.0";
		nodeParametersArray[nodeParametersEnum.NGcACS.ordinal()] = "0.0";
		nodeParametersArray[nodeParametersEnum.NGcRisc.ordinal()] = "0.0";
		nodeParametersArray[nodeParametersEnum.SqzGc.ordinal()] = "1.0";
		nodeParametersArray[nodeParametersEnum.SqzModif.ordinal()] = "10.0";
		nodeParametersArray[nodeParametersEnum.SqzBlocOn.ordinal()] = "0.0";
		nodeParametersArray[nodeParametersEnum.SqzBlocOff.ordinal()] = "0.0";
		// Port is stored one higher than the combo box index, so "1" selects the first entry in
		// setDialogFields.
		nodeParametersArray[nodeParametersEnum.Port.ordinal()] = "1";
		nodeParametersArray[nodeParametersEnum.Kp.ordinal()] = "0.3";
		nodeParametersArray[nodeParametersEnum.TI.ordinal()] = "5.0";
	}


	/**
	 * Each constant's ordinal is both its slot in nodeParametersArray and its register offset
	 * after nOfOut + 1. Its name is also its XML attribute name. Reordering or renaming constants
	 * therefore changes register addresses, the config string order and which saved attributes
	 * load.
	 */
	private enum nodeParametersEnum { 
	/*0*/	SetTemp,
	/*1*/	SetTempACS,
	/*2*/	ResetHours,
	/*3*/	ModGcMax,
	/*4*/	ModGcOn,
	/*5*/	ModGcOff,
	/*6*/	ModGcMin,
	/*7*/	NGcACS,
	/*8*/	NGcRisc,
	/*9*/	SqzGc,
	/*10*/	SqzModif,
	/*11*/	SqzBlocOn,
	/*12*/	SqzBlocOff,
	/*13*/	Port,
	/*14*/	Kp,
	/*15*/	TI,
	/*16*/	NOfParams };
	
	/**
	 * Leading number of the string built by getConfigString.
	 */
	public static final int CENT_HEAT	= 57;
			
	public RadiantCentralizzato(String id, String label, AFOGraphPinScene scene) {
		super(id, label, scene);
		// Common Initialization
		blockType = CommonDefinitions.blockTypes.CentralizedHeater;
		// Reloaded before the locale is built, so the message bundle follows the current language
		// and country options.
		options.LoadOptions();
		currentLocale =  new Locale(options.language, options.country);
		message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
		// Number of addresses the properties dialog assigns from the base address; 100 covers the
		// 51 register offsets the block uses.
		addressSpace = 100;
		// Reset before CreateWidget, which increments it once per input pin up to 20 and numbers
		// the pins IN1 to IN20 from it.
		numberOfInputs = 0;
		// Widget
		CreateWidget();
		// Internal Address Space
		internalAddressSpace = nOfOut + 1 + nodeParametersEnum.NOfParams.ordinal();
		// Properties Dialog
		CreatePropertiesDialog();
		// Simulation Dialog
		cleanSimDialog();
		// Default parameters
		createDefaultParameters();
	}
	

	
	/**
	 * returns address (from dialog)
	 */
	public String getAddress(){
		// Reads the text field, not addressList, so it returns whatever was typed, initially "NA".
		// showPropertiesDialog parses this text as an integer.
		String newAddress = ((RadiantCentralizzatoDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
	}
	
	/**
	 * Create Widget
	 */
	private void CreateWidget() {
		// Each pin takes its ID from the scene-wide counter, pre-incremented, so IDs keep rising
		// across nodes. Each pin is added to the widget, then the scene, then pinList.
		String pinLabel = "", pinID = "";
		// Create the widget
		widget = new AFONodeWidget(getScene());
		((AFONodeWidget) widget).setName("CentralizedHeater");
		// Registers the node before any of its pins is passed to addPin(this, ...).
		getScene().addNode(this);
		// Create Out Pins
		// --------------------------------	
		for(int i = 0; i < NOF_GENERATORS; i++){
			// Each generator adds four outputs in this order, so generator k gets OUT(4k-3) to
			// OUT(4k). For k = 2, GcMode2 is OUT5 and OreGc2 is OUT8.
			pinLabel = "GcMode"+(i+1);
			pinID = "pin" + (++scene.pinIDCounter);
			AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
			newPin.setAsBusPin(false);
			newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
			// The OUT number is built before nOfOut is incremented, so numbering starts at OUT1.
			newPin.setPinIDString("OUT"+(nOfOut+1));
			nOfOut++;
			// Add the Pin to the scene
			getScene().addPin(this, newPin);
			pinList.add(newPin);
			
			pinLabel = "ModulGc"+(i+1);
			pinID = "pin" + (++scene.pinIDCounter);
			newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
			newPin.setAsBusPin(false);
			newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
			newPin.setPinIDString("OUT"+(nOfOut+1));
			nOfOut++;
			// Add the Pin to the scene
			getScene().addPin(this, newPin);
			pinList.add(newPin);
			
			pinLabel = "Power"+(i+1);
			pinID = "pin" + (++scene.pinIDCounter);
			newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
			newPin.setAsBusPin(false);
			newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
			newPin.setPinIDString("OUT"+(nOfOut+1));
			nOfOut++;
			// Add the Pin to the scene
			getScene().addPin(this, newPin);
			pinList.add(newPin);
			
			pinLabel = "OreGc"+(i+1);
			pinID = "pin" + (++scene.pinIDCounter);
			newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
			newPin.setAsBusPin(false);
			newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
			newPin.setPinIDString("OUT"+(nOfOut+1));
			nOfOut++;
			// Add the Pin to the scene
			getScene().addPin(this, newPin);
			pinList.add(newPin);
		}
			
		// After the loop nOfOut is 32, so NGc becomes OUT33 and PwrInUse becomes OUT34.
		pinLabel = "NGc";
		pinID = "pin" + (++scene.pinIDCounter);
		AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		newPin.setPinIDString("OUT"+(nOfOut+1));
		nOfOut++;
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);		
			
		pinLabel = "PwrInUse";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		newPin.setPinIDString("OUT"+(nOfOut+1));
		nOfOut++;
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);	
		
		// Create In Pins
		// --------------------------------
		pinLabel = "Temp";
		// Input pins increment numberOfInputs first and then use it, giving Temp IN1 through RESET
		// IN20. Unlike the outputs, they do not call setAsBusPin.
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "Setpoint";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "Temp ACS";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
			
		pinLabel = "Set ACS";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);

		pinLabel = "ReqACS";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "ZeroH";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "ModGcMax";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "ModGcOn";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "ModGcOff";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "ModGcMin";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "NGcACS";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);

		pinLabel = "NGcRisc";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
			
		pinLabel = "SqzGc";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "SqzModif";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);

		pinLabel = "SqzBlocOn";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
			
		pinLabel = "SqzBlocOff";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "KP";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "TI";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "EN";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
		
		pinLabel = "RESET";
		pinID = "pin" + (++scene.pinIDCounter);
		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
		numberOfInputs++;
		newPin.setPinIDString("IN"+numberOfInputs);		
		// Add the Pin to the scene
		getScene().addPin(this, newPin);
		pinList.add(newPin);
				
		((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
	}
		
	
	
	/**
	 * Create the General Properties Dialog
	 */
	private void CreatePropertiesDialog() {
		// Modal dialog with no parent owner. "NA" stays in the address field until
		// setDialogFields(true) copies the first address in. This block is registered as the
		// listener of btnResetHours, so its clicks reach actionPerformed.
		propertiesDialog = new RadiantCentralizzatoDialog(null, true, this);
		((RadiantCentralizzatoDialog) propertiesDialog).txtAddress.setText("NA");
		((RadiantCentralizzatoDialog) propertiesDialog).setTitle("PID Properties");
		((RadiantCentralizzatoDialog) propertiesDialog).btnResetHours.addActionListener(this);
	}
	
	
	
	/**
	 * Update Properties Dialog from parametersList
	 */
	private void setDialogFields(boolean address){
		// Only showPropertiesDialog passes true, which reads addressList.get(0); execCommand
		// passes false, leaving the address field as it is. ResetHours has no text field and is
		// not copied.
		if(address)
			((RadiantCentralizzatoDialog) propertiesDialog).txtAddress.setText(this.addressList.get(0).toString());
		((RadiantCentralizzatoDialog) propertiesDialog).txtSetTemp.setText(nodeParametersArray[nodeParametersEnum.SetTemp.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtSetTempACS.setText(nodeParametersArray[nodeParametersEnum.SetTempACS.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtModGcMax.setText(nodeParametersArray[nodeParametersEnum.ModGcMax.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtModGcMin.setText(nodeParametersArray[nodeParametersEnum.ModGcMin.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtModGcOn.setText(nodeParametersArray[nodeParametersEnum.ModGcOn.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtModGcOff.setText(nodeParametersArray[nodeParametersEnum.ModGcOff.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtNGcACS.setText(nodeParametersArray[nodeParametersEnum.NGcACS.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtNGcRisc.setText(nodeParametersArray[nodeParametersEnum.NGcRisc.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtSqzModif.setText(nodeParametersArray[nodeParametersEnum.SqzModif.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtSqzBlocOn.setText(nodeParametersArray[nodeParametersEnum.SqzBlocOn.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtSqzBlocOff.setText(nodeParametersArray[nodeParametersEnum.SqzBlocOff.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtSqzGc.setText(nodeParametersArray[nodeParametersEnum.SqzGc.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtKP.setText(nodeParametersArray[nodeParametersEnum.Kp.ordinal()]);
		((RadiantCentralizzatoDialog) propertiesDialog).txtTI.setText(nodeParametersArray[nodeParametersEnum.TI.ordinal()]);
	
		// Set Selected Serial Port
		// ------------------------
		try{
			// The stored port is one-based, so "1" selects index 0. A non-numeric value, or any
			// exception raised by the selection, falls back to the first entry.
			int interfaceID = Integer.parseInt(nodeParametersArray[nodeParametersEnum.Port.ordinal()]);
			((RadiantCentralizzatoDialog) propertiesDialog).comboSerialPort.setSelectedIndex(interfaceID-1);
		}catch(Exception ex){
			((RadiantCentralizzatoDialog) propertiesDialog).comboSerialPort.setSelectedIndex(0);
		}
	}
	
	
	/**
	 * Update ParametersList from Properties Dialog 
	 */
	private void getDialogFields(){
		// Copies every text field back verbatim, without parsing. ResetHours has no field and
		// keeps its current value.
		nodeParametersArray[nodeParametersEnum.SetTemp.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtSetTemp.getText();
		nodeParametersArray[nodeParametersEnum.SetTempACS.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtSetTempACS.getText();
		nodeParametersArray[nodeParametersEnum.ModGcMax.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtModGcMax.getText();
		nodeParametersArray[nodeParametersEnum.ModGcOn.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtModGcOn.getText();
		nodeParametersArray[nodeParametersEnum.ModGcOff.ordinal()] =  ((RadiantCentralizzatoDialog) propertiesDialog).txtModGcOff.getText();
		nodeParametersArray[nodeParametersEnum.ModGcMin.ordinal()] =  ((RadiantCentralizzatoDialog) propertiesDialog).txtModGcMin.getText();
		nodeParametersArray[nodeParametersEnum.NGcACS.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtNGcACS.getText();
		nodeParametersArray[nodeParametersEnum.NGcRisc.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtNGcRisc.getText();
		nodeParametersArray[nodeParametersEnum.SqzGc.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtSqzGc.getText();
		nodeParametersArray[nodeParametersEnum.SqzModif.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtSqzModif.getText();
		nodeParametersArray[nodeParametersEnum.SqzBlocOn.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtSqzBlocOn.getText();
		nodeParametersArray[nodeParametersEnum.SqzBlocOff.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtSqzBlocOff.getText();
		nodeParametersArray[nodeParametersEnum.Kp.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtKP.getText();
		nodeParametersArray[nodeParametersEnum.TI.ordinal()] = ((RadiantCentralizzatoDialog) propertiesDialog).txtTI.getText();
		// Converts the zero-based combo index back to the one-based port string; for example,
		// index 2 stores "3".
		nodeParametersArray[nodeParametersEnum.Port.ordinal()] = "" + (((RadiantCentralizzatoDialog) propertiesDialog).comboSerialPort.getSelectedIndex()+1);
	}
	
	
	
	/**
	 * Plain holder of per-generator fields with no methods. As an inner class, each instance
	 * belongs to an enclosing RadiantCentralizzato.
	 */
	class Generatore {
		public boolean start;
		public int potenza;
		public int oreFunz;
		public int setFunz;
		public int modoOperativo;
		public double tMnd;
		
		public long lastCheckTime;
		public int lastRegIdx;
		public int nOfErrors;
	}
	

	
	/**
	 * Adds nothing to the inherited initialization.
	 */
	@Override
	public void initSimulation() {
		super.initSimulation();
	}

	
	
	void AcquireParamIn(){
		Double x1 = 0.0;
	}

	
	
	/**
	 * Runs the inherited step, then updateSimOutputs; no output value is computed in this method
	 * itself.
	 */
	@Override
	public void simulate() {
		super.simulate();
		double performUpdate = 1;
		
		updateSimOutputs();
		
	}
	
	void GetSummer() {
	}
	







	/**
	 * Handles two sources. The simulation dialog's exit button closes that dialog, and the
	 * reset-hours button writes 1.0 to the ResetHours register. The reset is sent only when the
	 * kernel is connected and no queue is being sent; otherwise the click is dropped with no
	 * message.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource().equals(simDialog.btnExit)){
			simDialogClosed();
		}
		else if(e.getSource().equals(((RadiantCentralizzatoDialog) propertiesDialog).btnResetHours)){
			
			// Are we executing a "reset command" ?
			if(kernel  != null && kernel.isConnected()){
				// Is there already a Send in progress ?
				if(!sendingCommandQueue){
					// Clearing drops any leftover messages, so the queue holds only this one set.
					commandQueue.clear();
					// Reset hours counter
					int offset = nOfOut+1+nodeParametersEnum.ResetHours.ordinal();
					String msg = "<BL set " + (addressList.get(0) + offset) + " " + 1.0 + " >";
					commandQueue.add(msg);
					sendMessageQueue(true);
				}
			}	
		}
	}



	// CMD Fun
	@Override
	public void requestData() throws Exception{
		// Queues one get per parameter register, reading entries 35 to 50 of addressList, which
		// makes 16 messages. With base 200 the first is "<BL get 235 >". This send passes false,
		// whereas the set paths pass true.
		if(kernel  != null && kernel.isConnected()){
				// Is there already a Send in progress ?
				if(!sendingCommandQueue){
					commandQueue.clear();
					for(int i = nOfOut+1; i < internalAddressSpace; i++){
						String msg = "<BL get " + addressList.get(i) + " >";
						commandQueue.add(msg);
					}	
					sendMessageQueue(false);
				}
				// Else wait...
				else {
					// Unlike the reset button, a busy queue here is reported with a warning
					// dialog.
					JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
				}			
		}	
	}
	
	// CMD Fun
	@Override
	public void showPropertiesDialog() throws Exception{
		// ----------------------------------
		// Send a command to the BOARD 
		// to Read the "internal registers"		
		// ----------------------------------
		requestData();
	
		// Update Text Fields
		setDialogFields(true);
		
		// INTERNAL : USED BY CMD ONLY
		((RadiantCentralizzatoDialog) propertiesDialog).indexLabel.setVisible(false);

		// Show The dialog (MODAL INFINITE CYCLE...)
		propertiesDialog.setModal(true);
		// setVisible blocks here because the dialog is modal, so the code below runs only after it
		// closes. The reads queued by requestData go out before the fields are filled. Replies
		// arriving through execCommand update the array and refresh the fields while the dialog is
		// open.
		propertiesDialog.setVisible(true);
	
		// Update Scene Data -------------------------
		// If OK has been pressed
		if(((RadiantCentralizzatoDialog) propertiesDialog).getReturnStatus() == 1){
			// Return if no dialog field has been modified
			if(!((RadiantCentralizzatoDialog) propertiesDialog).fieldChanged)
				return;
			// Get Dialog Data 
			getDialogFields();
			
			// Recompute AddressList 
			// without internalAddressSpace
			// only addressSpace....
			int baseAddress = Integer.parseInt(getAddress());
			addressList.clear();
			// Rebuilds the address list from the typed base address: base 200 gives 200..299. A
			// non-numeric address, such as the initial "NA", makes parseInt throw before the clear,
			// so addressList keeps its previous content.
			for(int i = 0; i < addressSpace; i++){
				addressList.add(baseAddress + i);
			}
			
			// Force the Scene Modification
			scene.sceneChanged();
			
			// Parameters set command
			if(kernel  != null && kernel.isConnected()){
				// Is there already a Send in progress ?
				if(!sendingCommandQueue){
					// Writes all 16 parameters, ResetHours included, to consecutive registers,
					// sending the values as typed without parsing. With base 200 and defaults,
					// SetTemp goes as "<BL set 235 45.0 >" and TI as "<BL set 250 5.0 >".
					commandQueue.clear();
					
					// Uses the same offset as requestData and execCommand; offset++ moves one
					// register per parameter.
					int offset = nOfOut+1;
					for(int i = 0; i < nodeParametersEnum.NOfParams.ordinal(); i++){
						
						String msg = "<BL set " + (addressList.get(0) + offset++) + " " + nodeParametersArray[i]+ " >";
						commandQueue.add(msg);
					}	
					
					sendMessageQueue(true);
				}
				// Else wait...
				else {
					// The parameters remain changed in the array and in the scene even though
					// nothing is sent to the board.
					JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
				}			
			
			}		 
		}
	}

	
	// CMD Fun
	@Override
	public Element serializeNode(Document document, Element nodeElement) throws Exception {
		// Serialize Parameters
		for(int i = 0; i < nodeParametersEnum.NOfParams.ordinal(); i++){
			// Each parameter becomes an attribute named after its constant, for example
			// SetTemp="45.0". The loop bound excludes NOfParams.
			SceneSerializer.setAttribute(document, nodeElement, nodeParametersEnum.values()[i].toString(), nodeParametersArray[i]);
		}
		return nodeElement;
	}
	
	// CMD Fun
	@Override
	public void deserializeNode(Node node) throws Exception {
		// Set Parameters
		for(int i = 0; i < nodeParametersEnum.NOfParams.ordinal(); i++){
			// A null result leaves the current value, default or earlier, in place, so a saved
			// node lacking an attribute still loads.
			String temp = SceneSerializer.getAttributeValue(node, nodeParametersEnum.values()[i].toString());
			if(temp != null) 
				nodeParametersArray[i] = temp;
		}
	}
	
	// CMD Fun
	@Override
	public String getConfigString(int deviceIndex) throws Exception{
		// Produces "57 " + getCommonData() followed by the 16 parameter values in ordinal order,
		// each with a trailing space. With defaults the tail is "45.0 55.0 0.0 80.0 80.0 30.0 0.0
		// 0.0 0.0 1.0 10.0 0.0 0.0 1 0.3 5.0 ".
		String retVal = "";
        // Common Data first
		retVal = retVal + CENT_HEAT + " " + getCommonData();
		// Start add Specific Fields....
		for(int i = 0; i < nodeParametersArray.length; i++){
			retVal = retVal + nodeParametersArray[i] + " ";
		}
		return retVal;
	}
	

	/**
	 * Left empty; each send path checks kernel.isConnected() itself.
	 */
	@Override
	public void setConnectionStatus(boolean isConnected) {
	}

	
	// CMD Fun
	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
		// Check if the Command is Intended for this particular node
		if(!isMsgForMe(cmd)){
			return false;
		}
		
		// Is It A Param Set or Get Command ? (-> Command Operted on the base address)
		// ---------------------------------------------------------------------
		if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString())){
			// A command on the base address itself is handled as a standard block command. The
			// comparison is on strings, so any other address text goes to the register branch
			// below.
			parseStandardBlockCmd(cmd);
		}else{	
			// Or a SET CMD Of an array Index ?
			// ADDRESS field
			String value = "";
			// parseInt throws NumberFormatException for a non-numeric ADDRESS, and that exception
			// propagates out of execCommand.
			int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));
			// Get Value
			value = cmd.getValue("TOKEN3");
			// Inverts the register formula: with base 200, address 237 gives 237 - 200 - 34 - 1 =
			// 2, the ResetHours slot. Addresses from base+1 to base+34 give negative indexes and
			// are ignored.
			int index = msgAddress - addressList.get(0) - nOfOut - 1;
			// Is IT a command related the block params ?
			// If yes : update fields
			if(index >= 0){
				// Stores the TOKEN3 text as received, then refreshes the dialog fields without
				// touching the address field.
				nodeParametersArray[index] = value;
				setDialogFields(false);
			}
		}
		// Update Properties Dialog (if Open)
		propertiesDialog.invalidate();
		
		// Return
		return true;
	}
 
	
	


}
