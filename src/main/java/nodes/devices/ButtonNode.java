/*
 * Models a button device with a single output pin "B" and no inputs. The properties dialog edits
 * the base address; on OK, a serial kernel also gets a "BL set" message for the second address.
 * The config string carries Button_ID, the common data and a zero-based index taken from deviceID.
 * Kernel replies with a matching ADDRESS relabel the pin, and in simulation the output follows a
 * constant or square wave.
 */
package nodes.devices;

import connection.ICmd;
import connection.SerialKernel;
import connection.XMLCommands.UtilXML;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.SimInputFrame;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class ButtonNode extends DeviceNode {

    /**
     * Taken from the constructor label and used as the widget's name.
     */
    private String typeName;
    public static final int Button_ID = 34;

    public ButtonNode(String id, String label, String deviceID, AFOGraphPinScene scene) {
        super(id, label, deviceID, scene);
        this.typeName = label;
        this.blockType = CommonDefinitions.blockTypes.Button;
        this.numberOfInputs = 0;
        // Base address plus base+1; the "BL set" message targets the second.
        this.addressSpace = 2;
        CreateWidget();

        createCodici();

    }

    /**
     * Shows indexLabel when controlAddress reports true for the typed address;
     * showPropertiesDialog treats a visible label as an address already in use.
     */
    public void control() {
        if (this.getAddress().equals("")) {
            ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
        }

        boolean controlloAddress = controlAddress(this.getAddress(), false);
        if (controlloAddress) {
            ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(true);
        } else {
            ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
        }
    }

    public String getAddress() {
        String newAddress = ((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget() {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName(typeName);

        getScene().addNode(this);

        //OUTPUT creare il pin in uscita
        String pinLabel = "B";
        // Scene-wide counter incremented before use, so IDs stay unique across nodes.
        String pinID = "pin" + (scene.pinIDCounter += 1);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        ((AFONodeWidget) widget).setSubType("Button");

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);

    }

    @Override
    public void showSimulationDialog() {
        createSimulationDialog();     
        // Removes the second tab and renames the first, so the dialog must hold at least two tabs
        // at this point.
        this.simDialog.tabbedPaneMain.remove(1);        
        this.simDialog.tabbedPaneMain.setTitleAt(0, "Params");  
        super.showSimulationDialog();
    }

    private void CreatePropertiesDialog() {
        // The combo offers only this node's deviceID; the value field is hidden.
        propertiesDialog = new SimplePropertiesDlg(null, true, deviceID,this);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
    }

    @Override
    public void showPropertiesDialog() throws Exception{

        CreatePropertiesDialog();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);

        propertiesDialog.setVisible(true);

        if (((SimplePropertiesDlg)propertiesDialog).getReturnStatus() == 1) {
            // A visible indexLabel aborts with the in-use message and keeps the old addresses.
            if (((SimplePropertiesDlg)propertiesDialog).indexLabel.isVisible()) {
                JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                return;
            }

            if (((SimplePropertiesDlg)propertiesDialog).fieldChanged) {
                // E.g. base 20 gives addresses [20, 21].
                int baseAddress = Integer.parseInt(getAddress());
                scene.sceneChanged();
                addressList.clear();
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(baseAddress + i);
                }

                propertiesDialog.setVisible(false);
                // The message is queued only for a SerialKernel connection.
                if (kernel != null && kernel instanceof SerialKernel) {
                    commandQueue.clear();
                    Integer.parseInt(deviceID.substring(6));
                    int indTemp = 0;
                    String msg = "<BL set " + addressList.get(1) + " ";
                    String val = ((SimplePropertiesDlg)propertiesDialog).txtValue.getText();
                    // Truncated, so "0.4" sends 0.0 and any value whose integer part is nonzero
                    // sends 1.0, giving e.g. "<BL set 21 1.0 >".
                    indTemp = (int) Float.parseFloat(val);

                    if (indTemp == 0) {
                        msg += "0.0";
                    } else {
                        msg += "1.0";
                    }
                    msg += " >";
                    commandQueue.add(msg);
                    sendMessageQueue(true);
                }
            }
        }

        propertiesDialog = null;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {

        // Adds no attributes; deserializeNode reads "driverID" instead.
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        
        // The restored deviceID also becomes the widget's subtype label.
        this.deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        ((AFONodeWidget) this.widget).setSubType(deviceID);
    }
    
    @Override
    public String getConfigString(int deviceIndex) throws Exception{

        //devo esportare le configurazioni sotto forma di una stringa

        String retVal ="";

        retVal+=Button_ID+" ";
	// The characters from index 6 of deviceID must form an integer; a suffix of "3" gives index 2.
	int num = Integer.parseInt(deviceID.substring(6))-1;
        retVal+=getCommonData()+" "+
		num;
        return retVal;

    }

    @Override
    public boolean parseCmd(ICmd com) {

        // For a matching ADDRESS the first pin is relabelled with the BUTTON value, e.g. "1" gives
        // "(1)IN".
        if (UtilXML.cmpCmdValue(com, "ADDRESS", addressList.get(0).intValue())) {
            AFOPin pin = pinList.get(0);
            String tempVal = com.getValue("BUTTON");
            pin.getPinNameWidget().setLabel("(" + tempVal + ")" + "IN");
            getScene().validate();
            return true;
        } 
        return false;
    }
    
    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        // Returns true for any message for this node, even if only the base-address case is
        // parsed.
        if (isMsgForMe(cmd) == false) return false;

        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {
            parseStandardBlockCmd(cmd); 
        }

        return true;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        
    }
    
    @Override
    public void initSimulation() {
        super.initSimulation();
        // A fresh timer drives the wave, and the wave choices are limited to constant and square.
        this.simInputTimer = new SimTimer();
        this.simDialog.setTitle(deviceID);
        this.simDialog.comboWaveType.removeAllItems();
        this.simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Costant);
        this.simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Square);        
    }

    @Override
    public void simulate() {
        super.simulate();
      
        SimData out = this.GetMData(0);
        // The generated value is written to output slot 0 as valid data and then propagated.
        double x = waveGenerator();
        out.data = x;
        out.isValid = true;
        this.SetMData(0, out);
        updateSimOutputs();
    }

}
