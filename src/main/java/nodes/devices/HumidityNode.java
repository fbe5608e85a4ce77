/*
 * Models a humidity sensor block with one output pin. Its channel number is read from deviceID
 * after the first three characters. The properties dialog edits only the address. When the dialog
 * is accepted with changes, the single address is rebuilt and, over a serial kernel, a "<Hum n
 * value >" command is sent with the value limited to 0 to 10. Readings addressed to the block are
 * shown in the pin label, and only driverID is restored from the project XML.
 */
package nodes.devices;

import connection.ICmd;
import connection.SerialKernel;
import connection.XMLCommands.UtilXML;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class HumidityNode extends DeviceNode {
/* H_nome - H_mag - H_logico

/ H_nome= COC (H1)
/ H_mag = Humidity
/ H_logico = Humidity1
*/

private String type;
/**
 * Type code that starts the line built by getConfigString.
 */
public static final int Hum_ID = 3;

	public HumidityNode(String id, String label, String analogID, AFOGraphPinScene scene) {
		super(id, label, analogID  , scene);
	        type=label;
        	blockType=CommonDefinitions.blockTypes.Hum;
	        numberOfInputs=1;
		setConnectionStatus(false);
		createWidget();
		createCodici();
		// One address per block, so an accepted edit leaves a single entry in the address list.
		addressSpace=1;
	}

	/**
	 * The device combo is limited to the current deviceID, so it cannot be changed here. The value
	 * field is hidden, and the address is filled from entry 0, which must exist.
	 */
	private void CreatePropertiesDialog()
		{
		propertiesDialog = new SimplePropertiesDlg(null, true, deviceID, this);

		((SimplePropertiesDlg) propertiesDialog).comboGeneric.removeAllItems();
		((SimplePropertiesDlg) propertiesDialog).comboGeneric.addItem(deviceID);
		((SimplePropertiesDlg) propertiesDialog).comboGeneric.setSelectedIndex(0);
		((SimplePropertiesDlg) propertiesDialog).txtValue.setVisible(false);
		((SimplePropertiesDlg) propertiesDialog).lblValue.setVisible(false);
		((SimplePropertiesDlg) propertiesDialog).comboGeneric.setSelectedItem(deviceID);
		((SimplePropertiesDlg) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
		((SimplePropertiesDlg) propertiesDialog).indexLabel.setVisible(false);
		
		}

	
	public String getAddress() {
		String newAddress=((SimplePropertiesDlg) (propertiesDialog)).txtAddress.getText();
		return newAddress;
	}



	private void createWidget(){
		
        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName(type);
        getScene().addNode(this);




	// create output pins
	if(type.equals( CommonDefinitions.blockTypes.Hum.toString())){
        String pinLabel = "Hum" ;
        // Pin IDs come from the scene's shared counter, so each pin gets a new ID.
        String pinID = "pin" + (++(scene.pinIDCounter));
        AFOPin newPin = new AFOPin(pinID,pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);// bus pin
	 newPin.setWidget(((AFONodeWidget)widget).addPin( newPin));
        newPin.setPinIDString("Hum1");
        pinList.add(newPin);
        getScene().addPin (this, newPin);
		}
	
	((AFONodeWidget)widget).setSubType(deviceID);

	((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);




	 }


@Override
public void showPropertiesDialog() throws Exception{
    CreatePropertiesDialog();
    propertiesDialog.setVisible(true);

    int num;
    double valInt;
    if (((SimplePropertiesDlg) propertiesDialog).getReturnStatus() == 1) {
       // A visible index label marks the typed address as already in use. The user is warned and
       // the method returns, leaving the dialog reference set.
       if(((SimplePropertiesDlg) propertiesDialog).indexLabel.isVisible()== true){
		JOptionPane.showMessageDialog(null, "L'indirizzo inserito \u00e8 gi\u00e0 in uso!");
   	return;
            }
        else if (((SimplePropertiesDlg) propertiesDialog).fieldChanged){
           //set edited properties
           //create addresses and assign them by the new address (for new pins only)

		int baseAddress = Integer.parseInt(getAddress());
		addressList.clear();
		// With addressSpace 1 this loop adds only the base address.
		for(int i=0;i<addressSpace;i++){
			addressList.add (baseAddress+i);
			}


	propertiesDialog.setVisible(false);
	deviceID = (String) ((SimplePropertiesDlg) propertiesDialog).comboGeneric.getSelectedItem();
	 ((AFONodeWidget)widget).setSubType(deviceID);
	addressList.set(0, Integer.parseInt(((SimplePropertiesDlg) propertiesDialog).txtAddress.getText()));

	if (kernel != null && (kernel instanceof SerialKernel)) {
            // deviceID is "Hum<n>": the channel number follows the third character.
            num = Integer.parseInt(deviceID.substring(3));
            valInt = 0.0;
            String msg = "<Hum " + num + " ";
            String val = ((SimplePropertiesDlg) propertiesDialog).txtValue.getText();

            // The hidden value text is still parsed, and a non-numeric text throws out of this
            // method. For example, "12.5" on deviceID "Hum2" sends "<Hum 2 10.0 >".
            valInt = Float.parseFloat(val);
            // clamp the value to the 0..10 range
            if (valInt < 0.0) {
                valInt = 0.0;
                msg += valInt;
            } else if (valInt > 10.0) {
                valInt = 10.0;
                msg += valInt;
            } else {
                // An in-range value is sent as typed, so "5" stays "5" rather than "5.0".
                msg += val;
            }
            msg += " >";
            kernel.sendCommand(msg);

        }

        
		
           }
         }
    propertiesDialog = null;
	 }

@Override
	public void setConnectionStatus(boolean isConnected){
	// The dialog has no controls that depend on the connection.
	return;
	}

	@Override
	public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        int num ;
	// The channel in the configuration line is zero-based; for example, "Hum2" gives 1, so the
	// line reads "3 <common data> 1".
	num=Integer.parseInt(deviceID.substring(3))-1;
	  retVal += Hum_ID  + " " + getCommonData()+ " "+num;
        return retVal;
    }

	@Override
	public boolean parseCmd(connection.ICmd com) {
		//parse attributes			
        	if ( UtilXML.cmpCmdValue(com,"ADDRESS",addressList.get(0)))
		{
			AFOPin pin;
			pin=pinList.isEmpty() ? null : pinList.get(0);
			String tempVal;
			// The reported reading replaces the pin label as "(value)IN Hum". The method returns
			// true whenever the address matches, even when there is no pin to update.
			if(pin!=null && blockType==CommonDefinitions.blockTypes.Hum) {
				tempVal=com.getValue( "Hum");

				pin.getPinNameWidget().setLabel("("+                          tempVal+")"+"IN"+" Hum");
			}

		   //update UI
      
		  
		  
		  getScene().validate();
          		  return true;
		}
		return false;
	}
	
	
	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
		if (!isMsgForMe(cmd))
			return false;
				
		// Commands for this block go through standard block parsing only.
		parseStandardBlockCmd(cmd);
		
		return true;
	}

    @Override
    public Element serializeNode (Document document, Element nodeElement) throws Exception 
        { 
		// No humidity-specific attributes are written.
		return nodeElement; 
        }

    @Override
	public void deserializeNode(Node node) throws Exception
		{
		// Restores only the device ID and shows it on the widget.
		deviceID =  SceneSerializer.getAttributeValue(node,"driverID");
		 ((AFONodeWidget)widget).setSubType(deviceID);
		
	}

}
