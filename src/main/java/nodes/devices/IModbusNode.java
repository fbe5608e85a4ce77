/*
 * Models an IModbus device block in the scene and carries its Modbus settings: interface port,
 * slave address, split count and scan rate. The constructor builds the widget and reserves a
 * 705-address range. showPropertiesDialog loads the current settings into a modal dialog and, when
 * the user accepts a changed dialog, rebuilds the address range from the typed base and reads the
 * settings back. getConfigString turns the settings into one space-separated configuration line.
 * serializeNode and deserializeNode store and restore the same four settings as XML attributes,
 * and execCommand reacts to device messages sent to the first two addresses.
 */
package nodes.devices;

import connection.ICmd;

import java.util.ArrayList;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.ImodbusDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;

public class IModbusNode extends DeviceNode {


    // device variables
    private String value = "0.0";
    /**
     * Leading token of the line built by getConfigString, so the receiving side can tell which
     * block type the rest of the line describes.
     */
    public static final String IMODBUS_ID = "38";
    /**
     * Stored 1-based: showPropertiesDialog selects combo index interfacePort-1 and reads back
     * index+1, so the default 2 selects the second port entry.
     */
    private int interfacePort = 2;
    /**
     * Defaults here are the same values deserializeNode falls back to when an attribute cannot be
     * parsed.
     */
    private int slaveAddress = 247;
    private int numSplit = 64;
    private int scanrate = 1000;



    /**
     * Passes "--" as the device ID; the block has no inputs and its codes list is built here
     * rather than through createCodici.
     */
    public IModbusNode(String id, String label, AFOGraphPinScene scene)
    {
         super(id, label, "--", scene);
         CreateWidget();
         blockType = CommonDefinitions.blockTypes.IModbus;
         numberOfInputs = 0;
         // Size of the consecutive address range rebuilt in showPropertiesDialog: a base of 100
         // yields addresses 100 to 804.
         addressSpace = 705;
         codici = new ArrayList<>();
         codici.add(0, "IModbus");
         codici.add(1,"IO_IModbus");


         setList(codici);

    }

     /**
      * Reads the dialog's address text field, so propertiesDialog must already exist; with no
      * dialog the cast and call throw a NullPointerException.
      */
     public String getAddress ()
     {
         String newAddress = ((ImodbusDialog) propertiesDialog).txtAddress.getText();
         return newAddress;
     }




    /**
     * Registers the node with the scene without adding any pins; the subtype label starts empty
     * and is later set from OUT1 by execCommand.
     */
    private void CreateWidget()
    {
        widget = new AFONodeWidget (getScene());
        ((AFONodeWidget) widget).setName("IModbus");
        getScene().addNode (this);
        ((AFONodeWidget) widget).setSubType ("");
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
      

    }





    @Override
    public void showPropertiesDialog() throws Exception
    {
        // Builds a new dialog on each call and fills it from the current fields; addressList must
        // already hold at least one entry for the base address.
        CreatePropertiesDialog();
        ((ImodbusDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((ImodbusDialog) propertiesDialog).spnrAddress.setValue(slaveAddress);
        ((ImodbusDialog) propertiesDialog).spnrNumSplit.setValue(numSplit);
        ((ImodbusDialog) propertiesDialog).comboPort.setSelectedIndex(interfacePort-1);
        ((ImodbusDialog) propertiesDialog).spnrScanInterval.setValue(scanrate);
        ((ImodbusDialog) propertiesDialog).fieldChanged = false;
        propertiesDialog.setModal(true);
        // The dialog is modal, so this call blocks until the user closes it, and the lines below
        // then read the user's choices.
        propertiesDialog.setVisible(true);


        // Only the "Ok" result applies changes; when no field was edited, the method returns
        // before touching the addresses or settings.
        if(((ImodbusDialog) propertiesDialog).retVal.equals("Ok")) {
            // se non ho cambiato nessun campo a quindi ne metto cose superflue al server
            if (((ImodbusDialog) propertiesDialog).fieldChanged == false)
            {
                return;
            }

            // Integer.parseInt throws NumberFormatException on non-numeric text, and that
            // exception leaves the method before addressList is cleared.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);

            }
            // The dialog is only hidden, so its controls can still be read below after the scene
            // has been marked as changed.
            propertiesDialog.setVisible(false);
            scene.sceneChanged();
            // DIFFERENZE DA GENERIC
            slaveAddress = Integer.parseInt(((ImodbusDialog) propertiesDialog).spnrAddress.getValue().toString());
            numSplit = Integer.parseInt(((ImodbusDialog) propertiesDialog).spnrNumSplit.getValue().toString());
            // Turns the 0-based combo index back into the 1-based port number.
            interfacePort = ((ImodbusDialog) propertiesDialog).comboPort.getSelectedIndex() + 1;
            scanrate = Integer.parseInt(((ImodbusDialog) propertiesDialog).spnrScanInterval.getValue().toString());
        }
    }



    private void CreatePropertiesDialog()
    {
        // l'address MultiDialog  viene usato per mostrare indirizzo base
        propertiesDialog = new ImodbusDialog (null, true, this);
        ((ImodbusDialog)propertiesDialog).lblAddressError.setVisible(false);
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal = "";

        retVal = retVal + IMODBUS_ID + " "; 
        
        retVal = retVal + getCommonData(); 
        // Fixed tokens sit between the slave address and the split count. With the defaults the
        // tail reads "2 247 3 1 0 64 1000".
        retVal = retVal + interfacePort + " " + slaveAddress + " " + "3" + " " + "1" + " " + "0" + " " + numSplit + " " + scanrate;



        return retVal;
    }




    /**
     * Connection changes need no action for this block.
     */
    @Override
    public void setConnectionStatus(boolean isConnected)
    {
      
 
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception{

        if (isMsgForMe(cmd) == false)
        {
            return false;
        }

        // The first address carries the standard block status, and its OUT1 value becomes the
        // widget's subtype label.
        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {
            // Input assegnato ad IN1
            parseStandardBlockCmd(cmd);
            // cambio l'etichetta al nodo
            String newLabel = cmd.getValue("OUT1");
            ((AFONodeWidget) widget).setSubType(newLabel);
        }
        else
        if(cmd.getValue("ADDRESS").equals(addressList.get(1).toString()))
        {
            // A message on the second address stores TOKEN3 and, if a dialog object exists, copies
            // it into that dialog's address text field.
            value = cmd.getValue("TOKEN3");
            if (propertiesDialog != null)
            {
                ((ImodbusDialog) propertiesDialog).txtAddress.setText(value);
            }
        }

        // Returns true for any message that passes isMsgForMe, even when neither address matched.
        return true;
    }

    @Override
    public Element serializeNode (Document document, Element nodeElement) throws Exception
    {

        // The four attribute names written here must match the names read in deserializeNode.
        SceneSerializer.setAttribute (document, nodeElement, "Port",  "" + interfacePort);         
        SceneSerializer.setAttribute (document, nodeElement, "SlaveAddress",  "" + slaveAddress);         
        SceneSerializer.setAttribute (document, nodeElement, "NumSplit",  "" + numSplit);         
        SceneSerializer.setAttribute (document, nodeElement, "ScanRate",  "" + scanrate);         
                   
        

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception
    {
        // Each attribute is parsed on its own, so a value Integer.parseInt rejects (including
        // null) resets only that field to its default.
        try
        {
            slaveAddress = Integer.parseInt (SceneSerializer.getAttributeValue (node, "SlaveAddress"));
        }
        catch (NumberFormatException ex)
        {
            slaveAddress = 247; 
        }
        try
        {
            numSplit = Integer.parseInt (SceneSerializer.getAttributeValue (node, "NumSplit"));
        }
        catch (NumberFormatException ex)
        {
            numSplit = 64; 
        }
        try
        {
            interfacePort =  Integer.parseInt (SceneSerializer.getAttributeValue (node, "Port"));
        }
        catch (NumberFormatException ex)
        {
            interfacePort = 2; 
        }
        try
        {
            scanrate =  Integer.parseInt (SceneSerializer.getAttributeValue (node, "ScanRate"));
        }
        catch (NumberFormatException ex)
        {
            scanrate = 1000; 
        }
    }


}
