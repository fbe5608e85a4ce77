/*
 * A device node with a single input pin labelled "Addr" whose widget subtype shows a value string.
 * The constructor builds the widget and pin, registers both with the scene, sets one input and an
 * address space of one, then calls createCodici. The properties dialog edits the base address,
 * from which addressList is rebuilt. execCommand applies kernel messages meant for this node, and
 * value is carried into the config string and saved as the "Costant" attribute.
 */
package nodes.devices;

import connection.ICmd;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class AddressNode extends DeviceNode {

    /**
     * The default value is shown as the widget subtype at creation and appended to the config
     * string.
     */
    private String value = "0.0";
    public static final String ADDRESS_ID = "46";

    public AddressNode(String id, String label, String UID, AFOGraphPinScene scene) {
        super(id, label, "Address", scene);

        CreateWidget();
        blockType = CommonDefinitions.blockTypes.Address;
        numberOfInputs = 1;
        addressSpace = 1;

        createCodici();
    }
    /**
     * Reads the dialog's text field directly, so it works only while propertiesDialog exists.
     */
    public String getAddress() {
        String newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    private void CreateWidget() {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Address");

        String pinLabel = "Addr";
        // Pin ids come from a per-scene counter that is incremented first; for example, counter 7
        // gives "pin8".
        String pinID = "pin" + (scene.pinIDCounter += 1);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        newPin.setPinIDString("IN1");
        pinList.add(newPin);

        // The node is registered before its pin, because addPin takes this node as the pin's
        // owner.
        getScene().addNode(this);
        getScene().addPin(this, newPin);

        ((AFONodeWidget) widget).setSubType(getValue());


        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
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
        setConnectionStatus(kernelConnected);


        // The address box shows the first entry of addressList.
        requestData();
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((GenericBlockDialog) propertiesDialog).txtField1.setText(value);
        ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);

        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);
        // Any status other than 1 discards the dialog. A confirmed dialog with no changed field
        // also leaves the addresses untouched.
        if (((GenericBlockDialog) propertiesDialog).getReturnStatus() != 1) {
            propertiesDialog = null;
            return;
        } else {
            if (!((GenericBlockDialog) propertiesDialog).fieldChanged) {
                return;
            }
            // parseInt throws NumberFormatException on non-numeric text, which propagates to the
            // caller. With addressSpace 1, typing "12" yields the list [12].
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();

            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }

            propertiesDialog.setVisible(false);
            createCodici();
            scene.sceneChanged();
        }
        propertiesDialog = null;
    }

    private void CreatePropertiesDialog() {
        propertiesDialog = new GenericBlockDialog(null, true, this);
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText("NA");
        ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).lblField1.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).txtField1.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // The config line is ADDRESS_ID, a space, the common data, then value, concatenated with
        // no further separator.
        retVal += ADDRESS_ID + " " + getCommonData() + value;
        return retVal;
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
       if (!isMsgForMe(cmd)) {
            return false;
        }
       // Replies are matched by their ADDRESS field. The first address updates the widget label
       // from OUT1, and the second updates value from TOKEN3, mirroring it into the dialog if one
       // is open.
       if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
            String newLabel = cmd.getValue("OUT1");
            ((AFONodeWidget) widget).setSubType(newLabel);
        } else if (cmd.getValue("ADDRESS").equals(addressList.get(1).toString())) {
            value = cmd.getValue("TOKEN3");
            if (propertiesDialog != null) {
                ((GenericBlockDialog) propertiesDialog).txtField1.setText(value);
            }
        }
        // Returns true for any message addressed to this node, even when neither address matched.
        return true;

    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
       // Only value is written, under "Costant"; deserializeNode reads the same name, so the two
       // must change together.
       SceneSerializer.setAttribute(document,nodeElement,"Costant",value);
       return nodeElement;
   }

    @Override
    public void deserializeNode(Node node) throws Exception {
      value=SceneSerializer.getAttributeValue(node,"Costant");
      // After value is restored, createCodici runs again.
      createCodici();
   }

}
