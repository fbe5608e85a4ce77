/*
 * Models a constant block with a single output pin OUT1. It holds a value string and a
 * persistent-data flag across three addresses: the base receives standard block messages, base+1
 * carries the value and base+2 carries the flag. When an edit is accepted in the properties
 * dialog, the address list is rebuilt and, if a kernel is connected, the flag and then the value
 * are sent. The value and flag are written to the configuration string and the scene XML. In
 * simulation, the inherited wave generator runs with the value as its amplitude.
 */
package nodes.devices;

import connection.ICmd;

import java.util.logging.Level;
import java.util.logging.Logger;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class CostantNode extends GenericNode {

  /**
   * Kept as text and sent or written exactly as entered, without being parsed.
   */
  private String value = "0.0";
  public final static String COSTANT_ID = "8";

  public CostantNode(String id, String label, AFOGraphPinScene scene) {
    super(id, label, scene);

    CreateWidget(); // Create Widget

    blockType = CommonDefinitions.blockTypes.Costant;
    numberOfInputs = 0;
    // Base address for standard messages, base+1 for the value, base+2 for the persistence flag.
    addressSpace = 3;
    createCodici();
  }

  public String getAddress() {
    String newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();
    return newAddress;
  }

  private void CreateWidget() {
    widget = new AFONodeWidget(getScene());
    ((AFONodeWidget) widget).setName("Costant");

    // Pin of Output

    String pinLabel = "OUT";
    String pinID = "pin" + (++scene.pinIDCounter);
    AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
    newPin.setAsBusPin(false);
    newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
    newPin.setPinIDString("OUT1");
    pinList.add(newPin);

    getScene().addNode(this);
    getScene().addPin(this, newPin); // Add pin to the scene

    ((AFONodeWidget) widget).setSubType(getValue());



    ((AFONodeWidget) widget).getModuleComment().getActions().addAction(
            editorAction);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
  /**
   * Defaults to true, and also becomes true when a loaded scene has no PersistentData attribute.
   */
  private Boolean persistentData=true;

  /**
   * Fills the fields at most once per dialog showing, guarded by updated. disableChangeListener is
   * raised while the text and checkbox are set from code.
   */
  private void setDialogFields() {
    if (propertiesDialog == null) {
      return;
    }
    if (((GenericBlockDialog) propertiesDialog).updated) {
      return;

    }
    ((GenericBlockDialog) propertiesDialog).disableChangeListener = true;
    ((GenericBlockDialog) propertiesDialog).txtField1.setText(value);
    ((GenericBlockDialog) propertiesDialog).chk1.setSelected(persistentData);

    ((GenericBlockDialog) propertiesDialog).disableChangeListener = false;
    ((GenericBlockDialog) propertiesDialog).updated = true;
  }

  /**
   * The fields are filled before requestData. Resetting updated to false afterwards lets a reply
   * handled by execCommand refill the fields with the kernel's values.
   */
  public void showPropertiesDialog() throws Exception {
    CreatePropertiesDialog();
    ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
    setDialogFields();

    requestData();


    ((GenericBlockDialog) propertiesDialog).updated = false;
    propertiesDialog.setModal(true);
    propertiesDialog.setVisible(true);

    if (((GenericBlockDialog) propertiesDialog).getReturnStatus() == 1) {
      if (!((GenericBlockDialog) propertiesDialog).fieldChanged) {
        return;
      }
      int baseAddress = Integer.parseInt(getAddress());
      addressList.clear();
      for (int i = 0; i < addressSpace; i++) {
        addressList.add(baseAddress + i);
      }
      propertiesDialog.setVisible(false);
      scene.sceneChanged();
      value = ((GenericBlockDialog) propertiesDialog).txtField1.getText();
      persistentData =((GenericBlockDialog) propertiesDialog).chk1.isSelected();
       
      ((AFONodeWidget) widget).setSubType(value);
      simInputAmplitude=value;

      if (kernel != null && kernel.isConnected()) {
        commandQueue.clear();

        // With base 50, value "2.5" and the flag set, the queue holds "<BL set 52 1 >" followed by
        // "<BL set 51 2.5 >".
        String msg = "<BL set " + addressList.get(2) + " ";
         if (persistentData) {
          msg+="1";
        }
        else{
          msg+="0";
        }
        msg+=" >";
        commandQueue.add(msg);
        msg = "<BL set " + addressList.get(1) + " " + value + " " + ">";
        commandQueue.add(msg);
        sendMessageQueue(true);
      }

    }
    propertiesDialog = null;
  }

  private void CreatePropertiesDialog() {
    propertiesDialog = new GenericBlockDialog(null, true, this);
    //set the default texts,addresses and visibility
    ((GenericBlockDialog) propertiesDialog).txtAddress.setText("NA");
    ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).lblField1.setText("Value:");
    ((GenericBlockDialog) propertiesDialog).txtField1.setText(value);
    ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).chk1.setText("PersistentData");
    ((GenericBlockDialog) propertiesDialog).chk1.setVisible(true);
    ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);
  }

  public String getConfigString(int deviceIndex) throws Exception {

    String retVal = "";
    // Value "2.5" with the flag set gives "8 " + common data + "2.5 1.0".
    retVal += COSTANT_ID + " " + getCommonData() + value +" ";

    if (persistentData) {
      retVal +="1.0";
    }
    else{
      retVal +="0.0";
    }


    return retVal;
  }

  public void setConnectionStatus(boolean isConnected) {
  }

  public boolean execCommand(ICmd cmd) throws Exception {
    if (!isMsgForMe(cmd)) {
      return false;
    }
    if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
      parseStandardBlockCmd(cmd);
      // The OUT1 field of a base-address message becomes the widget label.
      String newLabel = cmd.getValue("OUT1");
      ((AFONodeWidget) widget).setSubType(newLabel);
    } else if (cmd.getValue("ADDRESS").equals(addressList.get(1).toString())) {
      value = cmd.getValue("TOKEN3");
    }// keepData
    else if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString())) {
      String persistent =cmd.getValue("TOKEN3");
      try {
        // Any non-zero number sets the flag. Text that is not a number is logged and leaves the
        // flag unchanged.
        double dVal = Double.parseDouble(persistent);
        if (dVal != 0) {
          persistentData =true;
        }
        else{
          persistentData =false;
        }
      } catch (Exception ex) {
        Logger.getLogger(CostantNode.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    // Runs after every message addressed to this node, but only has an effect while a dialog is
    // open and has not been filled yet.
    setDialogFields();
    return true;
  }

  @Override
  public org.w3c.dom.Element serializeNode(org.w3c.dom.Document document,
          org.w3c.dom.Element nodeElement) throws Exception {

    SceneSerializer.setAttribute(document, nodeElement, "Costant", value);
    SceneSerializer.setAttribute(document, nodeElement, "PersistentData", persistentData.toString());
    serializeSimParams(document, nodeElement);
    return nodeElement;
  }

  @Override
  public void deserializeNode(org.w3c.dom.Node node) throws Exception {


    value = SceneSerializer.getAttributeValue(node, "Costant");
    if (value == null) {
      // Falls back to the mainVal attribute when the Costant attribute is absent.
      value = SceneSerializer.getAttributeValue(node, "mainVal");
    }
    try {
      String strVal = SceneSerializer.getAttributeValue(node, "PersistentData");
      if (strVal  ==null) {
        persistentData =true;
      }
      else{
        // Any text other than "true", ignoring case, yields false.
        persistentData =Boolean.parseBoolean(strVal);
      }
    } catch (Exception ex) {
      persistentData =true;
    }

    ((AFONodeWidget) widget).setSubType(value);
    deserializeSimParam(node);
  }

  @Override
  public void initSimulation() {
    super.initSimulation();
    // A new SimTimer is created on each simulation start, so the generator's timing begins fresh
    // every time.
    simInputTimer = new SimTimer();
    simInputAmplitude = value;
    simDialog.setTitle("Costant");
  }

  @Override
  public void simulate() {
    super.simulate();
    SimData out;
    out = GetMData(0);
    double x = waveGenerator();
    out.data = x;
    out.isValid = true;
    SetMData(0, out);
    updateSimOutputs();

  }

  @Override
  public void showSimulationDialog() {
    super.showSimulationDialog();
    simDialog.txtAmplitude.setText(value);
    // Drops the second tab and renames the first one, leaving only the amplitude parameters.
    simDialog.tabbedPaneMain.remove(1);
    simDialog.tabbedPaneMain.setTitleAt(0, "Params");
  }

  @Override
  protected void simDialogClosed() {
    super.simDialogClosed();
    // Copying the amplitude back means an edit made in the simulation dialog changes the constant
    // itself. That new value then flows into getConfigString and serializeNode.
    value = simDialog.txtAmplitude.getText();
  }
}
