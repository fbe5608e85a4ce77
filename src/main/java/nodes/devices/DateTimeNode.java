/*
 * Builds a source node with no inputs and seven output pins that, when simulated, publishes the
 * system clock's hour, minute, day of month, month, year, day of week and day of year. The
 * constructor fixes the block type and a three-address space, then creates the widget and pins in
 * the same order that simulate writes its values, hour first and day of year last. The properties
 * dialog only changes the base address, which is then expanded into consecutive addresses. The
 * config string is the type code followed by the common data, and serialization adds no attributes
 * of its own.
 */
package nodes.devices;

import connection.ICmd;

import java.util.Calendar;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class DateTimeNode extends GenericNode {

    private String value = "0.0";
    /**
     * Type code written first in the config string and offered as the only choice in the
     * properties dialog combo.
     */
    public final static String DATETIME_ID = "51";
    private Boolean persistentData = true;
    
    public DateTimeNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.DateTime;        
        numberOfInputs = 0;
        // showPropertiesDialog allocates this many consecutive addresses from the base, so base 40
        // gives 40, 41 and 42.
        addressSpace = 3;
        CreateWidget();
        createCodici();
    }

    public String getAddress() {
        // Returns the raw text; showPropertiesDialog parses it with Integer.parseInt, so
        // non-numeric text throws NumberFormatException there.
        String newAddress = ((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget() {
        widget = new AFONodeWidget(getScene());

        ((AFONodeWidget) this.widget).setName("DateTime");

        scene.addNode(this);

        String pinLabel, pinID;
        AFOPin newPin;

        pinLabel = "Hour";
        // The scene-wide counter is incremented before use, so a counter at 0 yields "pin1" and no
        // two pins in the scene share an ID.
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        // The OUTn strings follow creation order, OUT1 for hour through OUT7 for day of year.
        newPin.setPinIDString("OUT1");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        pinLabel = "Min";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT2");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        pinLabel = "MDay";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT3");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        pinLabel = "Mon";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT4");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        pinLabel = "Year";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT5");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        pinLabel = "wDay";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT6");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        pinLabel = "yDay";
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("OUT7");
        scene.addPin(this, newPin);
        pinList.add(newPin);
        
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }

    @Override
    public void showSimulationDialog() {
        // The simulation dialog is rebuilt and cleared on every call before the superclass shows
        // it, so no values from an earlier run remain.
        createSimulationDialog();
        cleanSimDialog();
        super.showSimulationDialog();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        CreatePropertiesDialog();
        ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        // The lines after this read the dialog's return status and fields, so they rely on this
        // call returning only once the user has closed the dialog.
        propertiesDialog.setVisible(true);

        // See if the dialog was closed with OK
        if (((SimplePropertiesDlg)propertiesDialog).getReturnStatus() == 1) {
            // Checks if address is already in use                
            if (((SimplePropertiesDlg)propertiesDialog).indexLabel.isVisible() == true) {
                // The address list is left untouched when the chosen address is taken.
                JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                return;
            }
            
            // With no field edited, the scene is not marked changed and the addresses stay as they
            // were.
            if (((SimplePropertiesDlg)propertiesDialog).fieldChanged == false) {
                return;
            }
            
            // The addresses are rebuilt from the new base only after both checks pass; the base
            // must parse as an integer.
            int baseAddress = Integer.parseInt(getAddress());
            scene.sceneChanged();
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }

            propertiesDialog.setVisible(false);            
        }
    }

    private void CreatePropertiesDialog() {
        // Each call creates a new dialog, so fields are refilled from the node every time it
        // opens.
        propertiesDialog = new SimplePropertiesDlg(null, true, DATETIME_ID, this);
        
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(DATETIME_ID);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);  
        ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
    }

    private void setDialogFields() {
        if (propertiesDialog == null) {
            return;
        }
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(DATETIME_ID);
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // Produces "51 " followed by whatever getCommonData returns; this node adds no parameters
        // of its own.
        retVal += DATETIME_ID + " " + getCommonData();
        return retVal;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        if (isMsgForMe(cmd) == false) {
            return false;
        }
        // Only a command for the base address is parsed, yet true is returned for any command
        // isMsgForMe accepts, marking it as handled by this node.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        }
        return true;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {

        // The element is returned unchanged because the node has no settings beyond the common
        // ones.
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        
    }
    
    @Override
    public void simulate() {
        // Ottiene la data di sistema
        Calendar cal = Calendar.getInstance();              
        SetMData(0, new SimData(cal.get(Calendar.HOUR_OF_DAY), true));
        SetMData(1, new SimData(cal.get(Calendar.MINUTE), true));
        SetMData(2, new SimData(cal.get(Calendar.DATE), true));
        // Calendar.MONTH counts from 0, so March gives 2 and the +1 publishes 3; DAY_OF_WEEK runs
        // from 1 for Sunday to 7 for Saturday.
        SetMData(3, new SimData(cal.get(Calendar.MONTH) + 1, true));
        SetMData(4, new SimData(cal.get(Calendar.YEAR), true));
        SetMData(5, new SimData(cal.get(Calendar.DAY_OF_WEEK), true));
        SetMData(6, new SimData(cal.get(Calendar.DAY_OF_YEAR), true));  
        
        // Values written with SetMData reach the pins only through this call, so it must follow
        // all seven writes.
        updateSimOutputs();
    }
}
