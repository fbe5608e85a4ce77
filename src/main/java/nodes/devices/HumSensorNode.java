/*
 * Models a temperature-style sensor block with two tunable parameters, a beta factor and a
 * compensation value, kept as strings. The node draws itself as a widget with one output pin and
 * one input pin and reserves four consecutive addresses. The properties dialog edits the
 * parameters and, when a kernel is connected, pushes them to the two addresses after the first two
 * in the address list. Incoming commands for those same addresses update the parameters and the
 * open dialog. The parameters are written to and read back from the scene XML, and during
 * simulation the output is fed from the wave generator.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/*Modulo per la gestione di un sensore di umidità
 * 
 */
public class HumSensorNode extends DeviceNode implements ActionListener {
	private String type;
	/**
	 * Written as the first token of the configuration string.
	 */
	public static final int NTC_ID=29;
	private String betaFactor="3900";
	private String compensation="0.0";
	/**
	 * Set when the properties dialog is shown for device number 3 or the Internal ID, and then
	 * locks the beta field.
	 */
	private boolean betaReadOnly=false;
	/**
	 * Only offered as a checkbox on mPID4CLT boards, but it is saved and restored for every board.
	 */
	private Boolean isDigitalInput=false;
	private BoardsTypesAndDescription.BoardType boardType;
	public HumSensorNode(String deviceID, String type,String altID, AFOGraphPinScene scene, BoardsTypesAndDescription.BoardType b_type) {
		super(deviceID,type, altID, scene);
		this.type=type;
		this.boardType=b_type;
		// On mPID3PT boards the alternate ID NTC-3 is mapped to the Internal device, which later
		// counts as number 3.
		if(boardType.equals(BoardsTypesAndDescription.BoardType.mPID3PT) && altID.equals("NTC-3")){
			this.deviceID="Internal";
		}
		blockType=CommonDefinitions.blockTypes.NTC;
		numberOfInputs=0;
		setConnectionStatus(false);
		createWidget();
		// Four addresses are reserved: base for standard block commands, base+2 for beta and
		// base+3 for compensation.
		addressSpace=4;
		createCodici();
		
	}
	/**
	 * Reuses the generic dialog's min and max output fields to hold the beta factor and
	 * compensation, and hides the value field.
	 */
	private void CreatePropertiesDialog() {
		propertiesDialog = new SimplePropertiesDlg(null,true,this.deviceID, this);
		((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
		((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
		((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);

		((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
		((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
		((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
		
		if(boardType.equals(BoardsTypesAndDescription.BoardType.mPID4CLT)){
			((SimplePropertiesDlg)propertiesDialog).chkBox.setVisible(true);
			((SimplePropertiesDlg)propertiesDialog).chkBox.setText("Use as Digital Input");
		}
		((SimplePropertiesDlg)propertiesDialog).jLabel3.setText("Beta Factor:");
		((SimplePropertiesDlg)propertiesDialog).jLabel3.setVisible(true);
		((SimplePropertiesDlg)propertiesDialog).jLabel5.setText("Compensation :");
		((SimplePropertiesDlg)propertiesDialog).jLabel5.setVisible(true);
		((SimplePropertiesDlg)propertiesDialog).txtMinOut.setText(betaFactor);
		((SimplePropertiesDlg)propertiesDialog).txtMinOut.setVisible(true);
		((SimplePropertiesDlg)propertiesDialog).txtMaxOut.setText(compensation);
		((SimplePropertiesDlg)propertiesDialog).txtMaxOut.setVisible(true);
		
		((SimplePropertiesDlg)propertiesDialog).btnOk.addActionListener(this);
		((SimplePropertiesDlg)propertiesDialog).btnCancel.addActionListener(this);
		((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
	}
	/**
	 * Reads the raw text of the address field, so the caller has to parse it and handle
	 * non-numeric input.
	 */
	public String getAddress() {
		String newAddress=((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();	
		return newAddress;
	}

	

	/**
	 * The pin ID counter on the scene is pre-incremented for each pin, so both pins get fresh
	 * scene-wide IDs.
	 */
	private void createWidget() {
		// Use of AFOWidget class
		widget = new AFONodeWidget(getScene());
		((AFONodeWidget)widget).setName(type);
		getScene().addNode(this);
		//create default pins
		String pinLabel = "T";
		String pinID = "pin"+(++scene.pinIDCounter);
		AFOPin newPin = new AFOPin( pinID,pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		newPin.setPinIDString("OUT1");
		pinList.add(newPin);
		getScene().addPin(this, newPin);
		
		// The second pin is the only input, which brings the input count from 0 to 1.
		pinLabel = "COMP";
		pinID = "pin"+(++scene.pinIDCounter);
		newPin = new AFOPin( pinID,pinLabel, AFOPin.E_PinType.PIN_INPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		newPin.setPinIDString("IN1");
		pinList.add(newPin);
		getScene().addPin(this, newPin);
		numberOfInputs++;
		

		((AFONodeWidget)widget).setSubType(deviceID);
		((AFONodeWidget)widget).getModuleComment().getActions().addAction(this.editorAction);
	}
	//-----------------------------------------------------------------------------------------------
	@Override
	public void showPropertiesDialog() throws Exception {
		
		// A new dialog is built on every call, and it is disposed at the end of this method.
		CreatePropertiesDialog();
		requestData();
		((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(deviceID);
		((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());

		//caso speciale per ID interno
		int num=3;
		// The device number is the text from index 4 of the ID; for an ID like NTC-2 that gives 2,
		// while Internal is treated as 3.
		if(!deviceID.equals("Internal"))
			 num=Integer.parseInt(deviceID.substring(4));
		if(num ==3)
			betaReadOnly=true;
		//fine
		((SimplePropertiesDlg)propertiesDialog).txtMinOut.setText(betaFactor);
		((SimplePropertiesDlg)propertiesDialog).txtMinOut.setEditable(!betaReadOnly);
		((SimplePropertiesDlg)propertiesDialog).txtMaxOut.setText(compensation);
		((SimplePropertiesDlg)propertiesDialog).chkBox.setSelected(isDigitalInput);
		// The return status is read right after this call, so the code relies on setVisible
		// blocking until the user closes the dialog.
		propertiesDialog.setVisible(true);
		
		// A status of 1 means the user confirmed; on any other status the stored values are left
		// as they were.
		if(((SimplePropertiesDlg)propertiesDialog).getReturnStatus()==1){
			propertiesDialog.setVisible(false);

			betaFactor=((SimplePropertiesDlg)propertiesDialog).txtMinOut.getText();
			compensation=((SimplePropertiesDlg)propertiesDialog).txtMaxOut.getText();
			isDigitalInput=((SimplePropertiesDlg)propertiesDialog).chkBox.isSelected();
			scene.sceneChanged();
			if(kernel !=null && kernel.isConnected()){
				// If a previous queue is still being sent, nothing is queued and the user is
				// warned, so the new values stay local until the next send.
				if(!sendingCommandQueue)
				{
					commandQueue.clear();
					// The offset starts at 2, so with base address 100 the beta factor goes to
					// 101+1=102 and the compensation to 103, which matches the mapping in
					// execCommand.
					int offset = 2;
					String msg ="<BL set "+(addressList.get(0)+offset++)+ " "+betaFactor+ " >";
					commandQueue.add(msg);
					msg ="<BL set "+(addressList.get(0)+offset++)+ " "+compensation+ " >";
					commandQueue.add(msg);
					sendMessageQueue(true);
				}
				else
				{
					JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
				}
			}			
		}
		propertiesDialog.dispose();
	
		
		
	}
	//--------------------------------------------
	
	@Override
	public String getConfigString(int deviceIndex) throws Exception {
		String retVal = "";
		int num=3;
		if(!deviceID.equals("Internal"))
			 num=Integer.parseInt(deviceID.substring(4));
		// The number is sent zero-based, so device 2 becomes 1 and Internal becomes 2.
		num--;
		retVal += NTC_ID+" "+getCommonData()+num+" "+betaFactor+" "+compensation;
		return retVal;
	}
	//-----------------------------------------------------------------------
	@Override
	public boolean execCommand(ICmd cmd) throws Exception 
	{

		if(!isMsgForMe(cmd))
			return false;
		String value="";
		// Addresses are compared as text, so a command for the base address goes to the standard
		// block parser.
		if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
		{
			parseStandardBlockCmd(cmd);

		}
		else
		{
			value="";
			int msgAddress=Integer.parseInt(cmd.getValue("ADDRESS"));
			value=cmd.getValue("TOKEN3");

			// The case is picked by the distance from base+2: with base 100, address 102 sets
			// beta, 103 sets compensation, and 101 matches no case and is ignored apart from the
			// invalidate below.
			switch(msgAddress-addressList.get(0)-2)//offset !!!
			{
			case 0: if(propertiesDialog!=null)
						((SimplePropertiesDlg)propertiesDialog).txtMinOut.setText(value);
					betaFactor=value;
					break;
			case 1: if(propertiesDialog!=null)
						((SimplePropertiesDlg)propertiesDialog).txtMaxOut.setText(value);
					compensation=value;
					break;
			}
		}
		if(propertiesDialog!=null)
			propertiesDialog.invalidate();
		return true;
	}
	
	//-----------------------------------------------------------------------
	// Metodo di gestione degli eventi relativi all'interfaccia utente del dialog
	// properties 
	@Override
	public void actionPerformed(ActionEvent e) {
		// The list is rebuilt only when the dialog reports a changed field; otherwise the OK
		// button just hides the dialog.
		if(propertiesDialog != null && e.getSource().equals(((SimplePropertiesDlg)propertiesDialog).btnOk)){
			if(((SimplePropertiesDlg)propertiesDialog).fieldChanged){
				// A non-numeric address in the dialog makes parseInt throw here, before the list is cleared.
				int baseAddress=Integer.parseInt(this.getAddress());
				// With base 100 and an address space of 4, the list becomes 100, 101, 102, 103.
				addressList.clear();
				for(int i=0; i<addressSpace; i++){
					
					addressList.add(baseAddress+i);
				}
				int num=addressList.size();
				
			
			
				
			}
			
			propertiesDialog.setVisible(false);
		}
		else if (propertiesDialog != null && e.getSource().equals(((SimplePropertiesDlg)propertiesDialog).btnCancel)){
			propertiesDialog.setVisible(false);
		}
		else if(e.getSource().equals(simDialog.btnExit)){
			simDialogClosed();
			
		}
	}
	//-----------------------------------------------------------------------
	@Override
	public void setConnectionStatus(boolean isConnected) {
	}
	
	//-----------------------------------------------------------------------
	@Override
	public Element serializeNode(Document doc, Element nodeElement) throws Exception {
		// The attribute names used here must match those read back in deserializeNode.
		SceneSerializer.setAttribute(doc, nodeElement, "Beta", betaFactor);
		SceneSerializer.setAttribute(doc, nodeElement, "Compensation", compensation);
		SceneSerializer.setAttribute(doc, nodeElement, "DigitalIN", isDigitalInput.toString());
		serializeSimParams(doc,nodeElement);
		return nodeElement;
	}
	//-----------------------------------------------------------------------
	@Override
	public void deserializeNode(Node nodeElement) throws Exception {
		String attrValue;
		deviceID=SceneSerializer.getAttributeValue(nodeElement, "driverID");
		((AFONodeWidget)widget).setSubType(deviceID);	
		betaFactor=SceneSerializer.getAttributeValue(nodeElement, "Beta");
		// Scenes without these attributes fall back to the same defaults as the field
		// initializers: 3900, 0.0 and not a digital input.
		if(betaFactor==null)
			betaFactor="3900";
		compensation=SceneSerializer.getAttributeValue(nodeElement, "Compensation");
		if(compensation==null)
			compensation="0.0";
		
		//lettura della gestione INPUT per 4CLT
		attrValue=SceneSerializer.getAttributeValue(nodeElement, "DigitalIN");
		if(attrValue==null)
			isDigitalInput=false;
		else 
			isDigitalInput=Boolean.parseBoolean(attrValue);
		deserializeSimParam(nodeElement);
	}
	@Override
	public void initSimulation(){
		super.initSimulation();
		
		// Runs after the superclass set-up, which has to create simDialog before its title can be
		// set here.
		simInputTimer = new SimTimer();
		
		simDialog.setTitle(deviceID);
	}
	@Override
	public void simulate() {
		super.simulate();
		
		GenericNode.SimData out=GetMData(0);
		
		
			// Every step overwrites output 0 with a new generated sample and marks it valid before
			// the outputs are refreshed.
			double x=waveGenerator();
			out.data=x;
			out.isValid=true;
		
		SetMData(0, out);
	
		updateSimOutputs();

	}
	@Override
	public void showSimulationDialog(){
		createSimulationDialog();
		// The second tab is removed before the dialog is shown, so that only the parameters tab,
		// renamed here, is left.
		simDialog.tabbedPaneMain.remove(1); //cancella la voce generic dei sim params
		simDialog.tabbedPaneMain.setTitleAt(0, "Params");
			
		super.showSimulationDialog();
		
	}
	// metodo di gestione degli eventi di chiusura del dialogo di simulazione;
	@Override
	protected void simDialogClosed(){
		// metodo della superclasse 
		super.simDialogClosed();
	}	
}
