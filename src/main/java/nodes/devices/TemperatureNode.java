/*
 * Models a single-channel temperature device block. Construction builds a widget with one output
 * pin when the label names the Temp block type, and reserves one address. The properties dialog is
 * rebuilt on every open; it can change the address and deviceID and, when the kernel is a
 * SerialKernel, sends a clamped value command to the device. Incoming commands whose ADDRESS
 * matches addressList.get(0) update the pin label with the reported temperature. The configuration
 * string carries type code 3 and a zero-based channel taken from deviceID, and XML loading
 * restores only deviceID.
 */
package nodes.devices;

import connection.ICmd;
import connection.SerialKernel;
import connection.XMLCommands.UtilXML;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class TemperatureNode extends DeviceNode 
{
    /**
     * Constructor label, compared in createWidget against the Temp block type name.
     */
    private String type;
  
    public static final int  Temp_ID = 3;
    
    public TemperatureNode(String id, String label, String analogID, AFOGraphPinScene scene) {
        super(id, label, analogID, scene);
        
        type = label;
        
        blockType = CommonDefinitions.blockTypes.Temp;
        numberOfInputs = 1;                     // Un solo ingresso per il driver Temp
        createWidget();  
        createCodici();
        // Assigned after createWidget and createCodici, so both run before addressSpace takes this
        // value.
        addressSpace = 1;
    }

    /**
     * Loads the combo with deviceID as its only item, so the combo read back in
     * showPropertiesDialog can only return that ID; the value field and its label are hidden.
     */
    private void CreatePropertiesDialog() {
        
        propertiesDialog = new SimplePropertiesDlg(null, true, deviceID, this);
        
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        
        ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
        
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
 
    }

    public String getAddress() {
        String newAddress = ((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    private void createWidget (){
        
        widget = new AFONodeWidget(this.getScene());
        ((AFONodeWidget)widget).setName(type);
        
        //Aggiunge il blocco alla scena come nodo
        getScene().addNode(this);
         
        String pinLabel;
        String pinID;
        AFOPin newPin;
        
       
            // The output pin is added only when the label equals the Temp block type name. With
            // any other label the node has no pins, and parseCmd, which reads pinList.get(0),
            // would throw.
            if (type.equals(CommonDefinitions.blockTypes.Temp.toString())) {

                pinLabel = "Temp";

                        pinID = "pin" + (++scene.pinIDCounter);
                        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);

                        newPin.setAsBusPin(false);
                        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
                        newPin.setPinIDString("Temp1");
                        pinList.add(newPin);
                        getScene().addPin(this, newPin);
            }
        
        ((AFONodeWidget)widget).setSubType(deviceID);
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }
    
    
    /**
     * Needs a non-empty addressList. On OK (status 1), deviceID and address 0 are always reread
     * from the dialog, even when fieldChanged is false; a changed field first rebuilds addressList
     * from the typed base address.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        
        propertiesDialog.setVisible(true);
        if (((SimplePropertiesDlg)propertiesDialog).getReturnStatus() == 1) {
            
            if (((SimplePropertiesDlg)propertiesDialog).fieldChanged) {
                
                int baseAddress = Integer.parseInt(this.getAddress());
                addressList.clear();
                for (int i=0; i < addressSpace; i++) addressList.add(baseAddress + i);
                
                int z = addressList.size();
                
                propertiesDialog.setVisible(false);
            }
            
            this.deviceID = (String)((SimplePropertiesDlg)propertiesDialog).comboGeneric.getSelectedItem();
            ((AFONodeWidget)widget).setSubType(deviceID);
            addressList.set(0, Integer.parseInt(((SimplePropertiesDlg)propertiesDialog).txtAddress.getText()));
            
            // Utilizzo il kernel connesso per inviare il valore al dispositivo.
            if ( (kernel != null) && (kernel instanceof SerialKernel)) 
            {
                // The number after the two-character prefix is sent as is, whereas getConfigString
                // subtracts 1 from it.
                int num =  Integer.parseInt(deviceID.substring(2)); //Substring toglie il prefisso di due caratteri dal deviceID
                double valInt = 0;
                // Builds "<Temp num value >" with the value clamped to 0..10: typed 12.5 sends
                // 10.0, typed -3 sends 0.0, and typed 4.2 sends the original text 4.2. Text that
                // does not parse as a float throws NumberFormatException.
                String msg = "<Temp " + num + " ";
                String val = ((SimplePropertiesDlg)propertiesDialog).txtValue.getText(); 
                valInt = Float.parseFloat(val);
                if (valInt < 0.0) {
                    valInt = 0.0;
                    msg = msg + valInt;
                }
                else if (valInt > 10.0) {
                    valInt = 10.0;
                    msg = msg + valInt;
                }
                else {
                    msg = msg + val;
                }
                msg = msg + " >";
                kernel.sendCommand(msg);
            }
        }
        
        propertiesDialog = null;
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // The channel is the deviceID suffix minus one, so a suffix of 1 gives "3 " +
        // getCommonData() + " 0"; deviceIndex is not used.
        int num =  Integer.parseInt(deviceID.substring(2)) - 1; //Substring toglie il prefisso di due caratteri dal deviceID
        retVal += Temp_ID + " " + this.getCommonData() + " " + num;
                
        return retVal;
    }
    
    /**
     * On an ADDRESS match with address 0, relabels the first pin to "(value)IN Temp" using the
     * command's Temp value, then validates the scene so the new label is laid out. Returns true
     * for any match, whether or not the label branch ran, and false otherwise.
     */
    @Override
    public boolean parseCmd(ICmd com) 
    {
        if(UtilXML.cmpCmdValue(com, "ADDRESS", addressList.get(0))) {
            AFOPin pin = pinList.get(0);         // Si assume che c'è solo un pin di uscita
            
            if(blockType == CommonDefinitions.blockTypes.Temp) {
                String tempVal = com.getValue("Temp");
                pin.getPinNameWidget().setLabel("(" + tempVal + ")" + "IN Temp");
            }
            
            getScene().validate();
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns false for commands isMsgForMe does not accept; accepted ones go to
     * parseStandardBlockCmd and count as handled.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception 
    {
        if(!isMsgForMe(cmd)) return false;

        parseStandardBlockCmd(cmd);
        
        return true;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        
    }

    ////////////////////////////////////////////////////////
    // XML Load and Save functions
    ////////////////////////////////////////////////////////
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // No node-specific attributes are written.
        return nodeElement;
    }

    /**
     * Reads driverID and shows it as the widget subtype.
     */
    @Override
    public void deserializeNode(Node node) throws Exception {
        
        this.deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        ((AFONodeWidget)widget).setSubType(deviceID);
        // The dialog exists only while it is shown.
        if (propertiesDialog != null) {
            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        }
    }
}
