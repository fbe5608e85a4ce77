/*
 * Models a graph node that takes temperature and relative humidity on two input pins and gives a
 * dew point and a humidity figure on two output pins. The constructor sets the block type, the
 * address span and the input count, then builds the widget and pins and registers them on the
 * scene. The properties dialog turns one base address into a run of consecutive addresses. These
 * addresses are then matched by execCommand and written out with the configuration string.
 * simulate reads both inputs, computes the two outputs and stores them as M data 0 and 1 before
 * refreshing the display.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.Locale;
import java.util.ResourceBundle;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.gui.GenericBlockDialog;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Classe che rappresenta un blocco dewpoint
 * 
 */
public class DewPoint extends GenericNode{

	
	/**
	 * Loaded in CreateWidget only to choose the locale for the message bundle.
	 */
	private AppOptions options = new AppOptions();
	/**
	 * Written first in the configuration string, ahead of the common data.
	 */
	public static final int Dew_ID = 31;

	//costruttore
	public DewPoint(String id, String label, AFOGraphPinScene scene) {
		super(id,label,scene);
		blockType = CommonDefinitions.blockTypes.DewPoint;
		// Number of consecutive addresses that showPropertiesDialog builds from the base address.
		addressSpace = 3;
		this.numberOfInputs = 2;	
		CreateWidget();	
		createCodici();	
		
	}//DewPoint

	@Override
	public void showSimulationDialog() {
		// The dialog is rebuilt and cleared on each call before the superclass shows it.
		createSimulationDialog();
		cleanSimDialog();
		super.showSimulationDialog();
	}

	/**
	 * @return l'indirizzo inserito nel dialog delle proprieta'
	 */
	public String getAddress() {
		// Returns the raw text; in showPropertiesDialog a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		String newAddress = ((GenericBlockDialog)propertiesDialog).txtAddress.getText();
		return newAddress;
	}//getAddress
	

	private void CreateWidget(){

		widget = new AFONodeWidget(this.getScene());

		//load il language
		options.LoadOptions();
		currentLocale = new Locale(options.language, options.country);
		// The node's display name comes from the key "dewpoint" in the bundle for this locale.
		message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

		((AFONodeWidget)widget).setName(message.getString("dewpoint"));
		this.getScene().addNode(this);

		//pin1 T
		String str = "T";//pin1
		// The pre-increment of the shared scene counter gives each pin its own id; a counter at 7
		// yields pin8 to pin11 across the four pins.
		String strid = "pin" + ++scene.pinIDCounter;
		AFOPin neweinpin1 = new AFOPin(strid,str,AFOPin.E_PinType.PIN_INPUT);
		neweinpin1.setAsBusPin(false);
		neweinpin1.setWidget(((AFONodeWidget)widget).addPin(neweinpin1));
		neweinpin1.setPinIDString("IN1");
		// Inputs are added T then H, the same order as the e_Inputs ordinals 0 and 1 that simulate
		// uses to index inputData.
		pinList.add(neweinpin1);
		getScene().addPin(this, neweinpin1);

		//pin 2 -  H
		str = "H";
		strid = "pin" + ++scene.pinIDCounter;
		AFOPin neweinpin2 = new AFOPin(strid,str,AFOPin.E_PinType.PIN_INPUT);
		neweinpin2.setAsBusPin(false);
		neweinpin2.setWidget(((AFONodeWidget)widget).addPin(neweinpin2));
		neweinpin2.setPinIDString("IN2");
		pinList.add(neweinpin2);
		getScene().addPin(this, neweinpin2);


		//pin 3 -  OUT
		str = "DP";
		strid = "pin" + ++scene.pinIDCounter;
		// The two outputs, DP and Abs H, are the values simulate stores as M data 0 and 1.
		AFOPin neweoutpin = new AFOPin(strid,str,AFOPin.E_PinType.PIN_OUTPUT);
		neweoutpin.setAsBusPin(false);
		neweoutpin.setWidget(((AFONodeWidget)widget).addPin(neweoutpin));
		neweoutpin.setPinIDString("OUT1");
		pinList.add(neweoutpin);
		getScene().addPin(this, neweoutpin);

		//pin 4 -  absolute humidity
		str = "Abs H";
		strid = "pin" + ++scene.pinIDCounter;
		AFOPin neweoutpinh = new AFOPin(strid,str,AFOPin.E_PinType.PIN_OUTPUT);
		neweoutpinh.setAsBusPin(false);
		neweoutpinh.setWidget(((AFONodeWidget)widget).addPin(neweoutpinh));
		neweoutpinh.setPinIDString("OUT2");
		pinList.add(neweoutpinh);
		getScene().addPin(this, neweoutpinh);

		((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
	}//CreateWidget

	private void CreatePropertiesDialog(){
		propertiesDialog = new GenericBlockDialog(null,true,this);
		//resetta alcuni field non necessari
		((GenericBlockDialog)propertiesDialog).comboSubType.setVisible(false);
		((GenericBlockDialog)propertiesDialog).lblCombo.setVisible(false);
		((GenericBlockDialog)propertiesDialog).lblField1.setVisible(false);
		((GenericBlockDialog)propertiesDialog).txtField1.setVisible(false);
		((GenericBlockDialog)propertiesDialog).lblField2.setVisible(false);
		((GenericBlockDialog)propertiesDialog).txtField2.setVisible(false);
		((GenericBlockDialog)propertiesDialog).btnSendParam2.setVisible(false);
		((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);

	}//CreatePropertiesDialog

	@Override
	public void showPropertiesDialog() throws Exception {
		CreatePropertiesDialog();
		((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
		propertiesDialog.setVisible(true);

		/* se premuto su btnOK */
		if(((GenericBlockDialog)propertiesDialog).getReturnStatus() == 1) {

			/* se i dati non sono stati modificati */
			if(!((GenericBlockDialog)propertiesDialog).fieldChanged) {
				return;
			}//if

			int baseAddress = Integer.parseInt(getAddress());
			addressList.clear();
			/* aggiorna i dati interni del nodo */
			for(int i=0; i<addressSpace; i++) {
			// A base address of 40 with addressSpace 3 gives 40, 41 and 42.
			addressList.add(baseAddress+i);
			}

			propertiesDialog.setVisible(false);

		}//if
		// Cleared so that the next call builds a new dialog.
		propertiesDialog = null;
	}//showPropertiesDialog


	@Override
	public String getConfigString(int deviceIndex) throws Exception {
		String retVal = "";
		// For example "31 " followed by the text from getCommonData.
		retVal+=Dew_ID+" ";
		retVal+=getCommonData();

		return retVal;
	}

	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
		if(!this.isMsgForMe(cmd)) return false;

		// A message for this node whose ADDRESS differs from the first address is still reported
		// as handled, but it is not parsed.
		if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString())){
			parseStandardBlockCmd(cmd);
		}
		return true;
	}
	
	enum e_Inputs{DEW_IN_T,DEW_IN_H};

	@Override
	public void simulate()  {
		super.simulate();
		
		SimData out = GetMData(0);
		SimData out1 = GetMData(1);
		
		// If either input is unconnected, both outputs become -100 and are marked invalid.
		if (inputData.get(e_Inputs.DEW_IN_T.ordinal()).connected && inputData.get(e_Inputs.DEW_IN_H.ordinal()).connected){
			
			double temp = (double) inputData.get(e_Inputs.DEW_IN_T.ordinal()).data;
			double hum = (double) inputData.get(e_Inputs.DEW_IN_H.ordinal()).data;
			out.data = CalcDewPoint(temp, hum);
			out.isValid = true;
			
			out1.data = calcAbsHumidity(temp, hum);
			out1.isValid = true;
		}
		else{
			out.data=-100;
			out.isValid=false;
			out1.data=-100;
			out1.isValid=false;
		}
		SetMData(0,out);
		SetMData(1,out1);

		updateSimOutputs();  // visualizza i dati
		
	}//simulate
	
	final static double[][] psicroData = {
			{ 10.5, 12.9, 14.9, 16.8, 18.4, 20.0, 21.4, 22.7, 23.9, 25.1, 26.2, 27.2, 28.2,29.1 }, 
			{ 9.7, 12.0, 14.0, 15.9, 17.5, 19.0, 20.4, 21.7, 23.0, 24.1, 25.2, 26.2, 27.2,28.1 }, 
			{ 8.8, 11.1, 13.1, 15.0, 16.6, 18.1, 19.5, 20.8, 22.0, 23.2, 24.2, 25.2, 26.2,27.1 },
			{ 7.1, 9.4, 11.4, 13.2, 14.8, 16.3, 17.6, 18.9, 20.1, 21.2, 22.3, 23.3, 24.2,25.1 },
			{ 6.2, 8.5, 10.5, 12.2, 13.9, 15.3, 16.7, 18.0, 19.1, 20.3, 21.3, 22.3, 23.2,24.1 }, 
			{ 5.4, 7.6, 9.6, 11.3, 12.9, 14.4, 15.8, 17.0, 18.2, 19.3, 20.3, 21.3, 22.3,23.1 },
			{ 4.5, 6.7, 8.7, 10.4, 12.0, 13.5, 14.8, 16.1, 17.2, 18.3, 19.4, 20.3, 21.3,22.2 },
			{ 3.6, 5.9, 7.8, 9.5, 11.1, 12.5, 13.9, 15.1, 16.3, 17.4, 18.4, 19.4, 20.3,21.2 },
			{ 2.8, 5.0, 6.9, 8.6, 10.2, 11.6, 12.9, 14.2, 15.3, 16.4, 17.4, 18.4, 19.3,20.2 },
			{ 1.9, 4.1, 6.0, 7.7, 9.3, 10.7, 12.0, 13.2, 14.4, 15.4, 16.4, 17.4, 18.3, 19.2 },
			{ 1.0, 3.2, 5.1, 6.8, 8.3, 9.8, 11.1, 12.3, 13.4, 14.5, 15.5, 16.4, 17.3,18.2}, 
			{ 0.2, 2.3, 4.2, 5.9, 7.4, 8.8, 10.1, 11.3, 12.5, 13.5,14.5, 15.4, 16.3, 17.2 }, 
			{ -0.6, 1.4, 3.3, 5.0, 6.5, 7.9, 9.2, 10.4, 11.5, 12.5,13.5, 14.5, 15.3, 16.2 }, 
			{ -1.4, 0.5, 2.4, 4.1, 5.6, 7.0, 8.2, 9.4, 10.5, 11.6, 12.6,13.5, 14.4, 15.2 }, 
			{ -2.2, -0.3, 1.5, 3.2, 4.7, 6.1, 7.3, 8.5, 9.6, 10.6, 11.6, 12.5, 13.4, 14.2 },
			{ -2.9, -1.0, 0.6, 2.3, 3.7, 5.1, 6.4, 7.5, 8.6, 9.6, 10.6, 11.5, 12.4, 13.2 }, 
			{ -3.7, -1.9, -0.1, 1.3, 2.8, 4.2, 5.5, 6.6, 7.7, 8.7, 9.6, 10.5,11.4, 12.2 }, 
			{ -4.5, -2.6, -1.0, 0.4, 1.9, 3.2, 4.5, 5.7, 6.7, 7.7, 8.7, 9.6,10.4, 11.2 }, 
			{ -5.2, -3.4, -1.8, -0.4, 1.0, 2.3, 3.5, 4.7, 5.8, 6.7, 7.7, 8.6, 9.4, 10.2 }, 
			{ -6.0, -4.2, -2.6, -1.2, 0.1, 1.4, 2.6, 3.7, 4.8, 5.8, 6.7,7.6, 8.4, 9.2 }, 
	};
	
	final static int minTemp = 10;
	final static int maxTemp = 30;
	final static int minHum = 30;
	final static int maxHum = 95;
	
	/**
	 * Humidity is turned into a fraction h, and the result is
	 * airTemp*(-0.1125h²+0.331h+0.7797)-12.12225h²+36.07h-24.0859; at 20 and 50, h=0.5 gives about
	 * 9.26.
	 */
	double CalcDewPoint( double  airTemp, double airHum){
		
		airHum/=100;

		// approssimazione polinomiale del punto di rugiada (umidita' in frazione)
		return airTemp*(-0.1125*Math.pow(airHum,2)+0.3310* airHum+0.7797)
			   -12.12225*Math.pow(airHum,2)+36.07*airHum-24.0859;
		
	}//calcDewPoint
	
	double calcAbsHumidity(double temp, double relHumidity){
		// Magnus-style saturation vapour pressure; at 20 it gives 6.11*10^(150/257.7), about
		// 23.34.
		double P0 = 6.11 * Math.pow(10, 7.5*temp / (237.7 + temp));
		// The mixing-ratio form 622*P0/(1013-P0); with P0=23.34 it gives about 14.67.
		double r =  622 * P0 /(1013 - P0);
		// Scaled by relative humidity in percent, so 50 at 20 gives about 7.33.
		double q = r * relHumidity / 100;
		return q;
	}//calcAbsHumidity

}//DewPoint
