/*
 * Defines a device node with one output pin and an editable lower and upper bound, kept as strings
 * in minValue and maxValue. The properties dialog edits the bounds and the base address, then
 * queues two "BL set" commands when a kernel is connected. execCommand takes incoming values back
 * into the same fields, and serializeNode and deserializeNode store them as XML attributes.
 * getConfigString emits the bounds upper first, and simulation drives the output with a constant
 * wave only.
 */
package nodes.devices;

import connection.ICmd;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;
import nodes.gui.SimInputFrame;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class RitNode extends DeviceNode
{
    private String typeName;
    public static final int Rit_ID = 30;
    private int interfaceID = 2;
    private String type;

    /**
     * Defaults used both at construction and whenever a stored attribute is missing, so a node
     * always has a numeric pair to parse.
     */
    private String minValue = "0.0";
    private String maxValue = "10.0";
    
    /**
     * typeName must be set before CreateWidget, which names the widget from it; the two codici
     * entries follow createCodici so they come after the common codes.
     */
    public RitNode(String id, String label, String UID, AFOGraphPinScene scene)
    {
        super(id, label, UID, scene);
        typeName = label;
        blockType=CommonDefinitions.blockTypes.Rit;
        numberOfInputs=0;
        CreateWidget();
        // Four consecutive addresses are reserved: the base address, then base+2 for the upper
        // bound and base+3 for the lower bound, as used by showPropertiesDialog and execCommand.
        addressSpace=4;
        createCodici();
        codici.add("Min_Rit");
        codici.add("Max_Rit");
        setList(codici);
    }

    public String getAddress ()
    {
        // Throws ClassCastException if the dialog is not a GenericBlockDialog and
        // NullPointerException once showPropertiesDialog has reset it to null.
        String newAddress=((GenericBlockDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }


    private void CreatePropertiesDialog()
    {
        // The dialog is rebuilt on each opening and dropped afterwards, so it never carries state
        // between openings.
        propertiesDialog = new GenericBlockDialog(null ,true,this);
        ((GenericBlockDialog)propertiesDialog).txtAddress.setText("NA");
        ((GenericBlockDialog)propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).comboSubType.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).lblField1.setText("Lower:");
        ((GenericBlockDialog)propertiesDialog).txtField1.setText(minValue);
        ((GenericBlockDialog)propertiesDialog).lblField2.setText("Upper:");
        ((GenericBlockDialog)propertiesDialog).txtField2.setText(maxValue);
        ((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);
        propertiesDialog.setModal(true);
    }

    private void CreateWidget()
    {
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName(typeName);

        getScene().addNode(this);
        String pinLabel = "Rit1";
        // The scene counter is pre-incremented, so the first pin of a new scene gets "pin1" and
        // every pin takes a fresh number.
        String pinID = "pin" + (++scene.pinIDCounter);

        AFOPin newPin;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));

        // "OUT1" is the pin's identifier string, separate from the scene-wide pinID.
        newPin.setPinIDString("OUT1");

        pinList.add(newPin);
        getScene().addPin(this, newPin);
        ((AFONodeWidget)widget).setSubType(this.deviceID);

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }
    
    private void setDialogFields()
    {
        // Incoming commands can arrive while no dialog is open; then only the fields are updated.
        if(propertiesDialog==null)
            return;
        ((GenericBlockDialog)propertiesDialog).txtField2.setText(maxValue);
        ((GenericBlockDialog)propertiesDialog).txtField1.setText(minValue);
        ((GenericBlockDialog)propertiesDialog).validate();
    }
    @Override
    public void showPropertiesDialog() throws Exception
    {
        CreatePropertiesDialog();
        ((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        requestData();
        propertiesDialog.setVisible(true);
        // A return status of 1 is the accept case; any other status skips all updates.
        if (((GenericBlockDialog)propertiesDialog).getReturnStatus() == 1)
        {
            // An accepted dialog with nothing edited leaves addresses and bounds as they were.
            if (!((GenericBlockDialog)propertiesDialog).fieldChanged)
                return;
            // Rebuilds the four addresses from the typed base, e.g. base 100 gives 100, 101, 102,
            // 103; non-numeric text throws NumberFormatException.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for(int i=0; i<addressSpace; i++)
            addressList.add(   baseAddress+i);
            int addrSize=addressList.size();
            scene.sceneChanged();
            maxValue = ((GenericBlockDialog)propertiesDialog).txtField2.getText();
            minValue = ((GenericBlockDialog)propertiesDialog).txtField1.getText();
            ((AFONodeWidget)widget).setSubType(minValue + "-" + maxValue);
            if (kernelConnected){  
                commandQueue.clear();
                // Lower bound goes to base+3 and upper to base+2, e.g. base 100 with bounds 0.0
                // and 10.0 queues "<BL set 103 0.0 >" then "<BL set 102 10.0 >".
                String msg = "<BL set " + addressList.get(3) + " " + ((GenericBlockDialog)propertiesDialog).txtField1.getText() + " >";
                commandQueue.add(msg);
                msg = "<BL set " + addressList.get(2) + " " + ((GenericBlockDialog)propertiesDialog).txtField2.getText() + " >";
                commandQueue.add(msg);
                sendMessageQueue(true);
            }
        }
        // Clearing the dialog lets setDialogFields skip it until the next opening.
        propertiesDialog = null;
    }
    @Override
    public void setConnectionStatus(boolean isConnected) {
    }
    @Override
    public void deserializeNode(Node node) throws Exception
    {
        deviceID = SceneSerializer.getAttributeValue(node, "driverID");
        minValue = SceneSerializer.getAttributeValue(node, "minValue");
        maxValue = SceneSerializer.getAttributeValue(node, "maxValue");
        
        // getAttributeValue can yield null for a missing attribute; the defaults stop the label
        // from showing "null".
        if(minValue == null)
            minValue = "0.0";
        if(maxValue == null)
            maxValue = "10.0";
        
        ((AFONodeWidget)widget).setSubType(minValue + "-" + maxValue);
        
        deserializeSimParam(node);
    }
    @Override
    public Element serializeNode( Document document, Element nodeElement) throws Exception
    {
        // Same fallback as on load, so both attributes are always written.
        if(minValue == null)
            minValue = "0.0";
        if(maxValue == null)
            maxValue = "10.0";
        SceneSerializer.setAttribute(document, nodeElement, "minValue", minValue);
        SceneSerializer.setAttribute(document, nodeElement, "maxValue", maxValue);
        serializeSimParams(document,nodeElement);
        return nodeElement;
    }
    
@Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal="";
        // Prefixing "" turns a null into "null", which fails to parse; each bound must be a
        // numeric string.
        float lower = Float.parseFloat(""+minValue);
    	float upper= Float.parseFloat(""+maxValue);     
        retVal=retVal+"30"+" "+getCommonData()+" ";
        // Upper precedes lower, and float formatting normalises text, e.g. "10" becomes 10.0,
        // giving "30 <common data> 10.0 0.0"; the literal 30 equals Rit_ID.
        retVal=retVal+upper+" "+lower;
        return retVal;
    }
    @Override
    public boolean parseCmd(ICmd com) {
        return false;
    }
    
    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        if (!isMsgForMe(cmd))
                return false;
        // A command for the base address is a standard block command; others are parameter
        // reports.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {            parseStandardBlockCmd(cmd);}

else
  {    //pannello set
        String value = "";
int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));
        value = cmd.getValue("TOKEN3");

// The offset from base+2 selects the field: with base 100, address 102 gives 0 and sets maxValue,
// 103 gives 1 and sets minValue, and 101 matches neither.
switch (msgAddress-addressList.get(0)-2) {
    case 0: maxValue = value;break;

    case 1: minValue = value;break;
    default:break;
}
    setDialogFields();
        }
// Any command that passed isMsgForMe counts as handled, including an unmatched address.
return true;
    }

    @Override
    public void initSimulation()
    {
        super.initSimulation();
        // The wave list is cut to the constant type only.
        simDialog.comboWaveType.removeAllItems();
        simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Costant);
        simInputTimer=new SimTimer();
        simDialog.setTitle(deviceID);
    }
    @Override
    public void simulate()
    {
        super.simulate();
        // Output channel 0 takes the generated value and is marked valid on every step.
        GenericNode.SimData out = GetMData(0);
        double x = waveGenerator();
        out.data=x;
        out.isValid=true;
        SetMData(0, out);
        updateSimOutputs();
    }
    @Override
    public void showSimulationDialog()
    {
        createSimulationDialog();
        // Tab index 1 is removed and tab 0 renamed, leaving a single parameter tab.
        simDialog.tabbedPaneMain.remove(1);
        simDialog.tabbedPaneMain.setTitleAt(0, "Params");
        super.showSimulationDialog();
    }
    @Override
    protected void simDialogClosed()
    {
        super.simDialogClosed();
    }
}
