/*
 * Jumper block whose single output pin "J" (OUT1) carries a 0/1 state, using two consecutive
 * addresses. The properties dialog shows only the device ID and the base address. When the user
 * accepts a changed dialog that has no address clash, it rebuilds the addresses and, over a
 * SerialKernel, queues a "<BL set" of 0.0 or 1.0 for the second address. parseCmd shows the
 * device's JUMPER value on the pin label. In simulation the output comes from waveGenerator, and
 * the dialog offers only constant and square waves.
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

/**
 * Simulation definitions and widget creation for the nodeND jumper block 
 *
 * A Jumper has only an output connected to a digital variable with value 0 / 1
 */

public class JumperNode extends DeviceNode
{
    private String typeName;
    /**
     * Leading token of getConfigString's line; the int is concatenated as decimal text.
     */
    public static final int Jumper_ID = 43;


    public JumperNode(String id, String label, String deviceID, AFOGraphPinScene scene)
    {
        super( id,  label,  deviceID, scene);
        // mantengo typeName solo per leggibilita'
            typeName = label;
            blockType = CommonDefinitions.blockTypes.Jumper;
            numberOfInputs = 0;
            // Offset 0 carries standard block status and offset 1 receives the jumper state
            // command.
            addressSpace = 2;
            CreateWidget();
            createCodici();
    }


    //-----------------------------------------------------------------------
    /***** minimal properties dialog handling (is different from a SimPropertiesDLg) */

    private void CreatePropertiesDialog()
    {


        // The dialog lists only this block's device ID and starts with the value field and the
        // address-in-use label hidden.
        propertiesDialog = new SimplePropertiesDlg (null, true, deviceID, this);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem (deviceID);
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
        
    }


    /**
     * The in-use label ends up visible exactly when controlAddress reports the typed address as in
     * use; showPropertiesDialog refuses the change while it is visible.
     */
    public void control()
    {
        if (getAddress().equals(""))
            ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
        
        if(controlAddress (getAddress(), false))
            ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(true);
        else
            ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
    }

    public String getAddress ()
    {
        String newAddress = ((SimplePropertiesDlg) propertiesDialog).txtAddress.getText();
        return newAddress;
    }


    private void CreateWidget()
    {
        widget = new AFONodeWidget (getScene()); // create a widget
        ((AFONodeWidget) widget).setName(typeName);
        getScene().addNode (this); // add node to scene

        // Initial label; parseCmd later replaces it with the device value in the form "(value)IN".
        String pinLabel = "J";
        String pinID = "pin" + ( ++scene.pinIDCounter);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin (false);

        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        ((AFONodeWidget) widget).setSubType ("JP3c");
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
       

    }

    @Override
    public void showPropertiesDialog() throws Exception
    {
         //create the dialog
        CreatePropertiesDialog();

        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());

        propertiesDialog.setVisible(true);

        // Return status 1 means accepted. An address already in use shows a message and returns
        // without changing anything.
        if(((SimplePropertiesDlg) propertiesDialog).getReturnStatus() == 1) {

            // prima di tutto controllo errori nell'indirizzo
            if(((SimplePropertiesDlg) propertiesDialog).indexLabel.isVisible())
            {
                JOptionPane.showMessageDialog (null, "L'indirizzo inserito \u00e8 gi\u00e0 in uso!");
                return;
            }

            // Controllo che ci siano variazioni altrimenti non mando niente al driver
            if(((SimplePropertiesDlg)propertiesDialog).fieldChanged == true)
            {    
                // ****** Se varia l'indirizzo vanno ricreati gli indirizzi relativi
                int baseAddress = Integer.parseInt(getAddress());
                // The scene is marked changed before the address range is rebuilt; a base of 50
                // yields 50 and 51.
                scene.sceneChanged();
                addressList.clear();
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(baseAddress + i);
                }

                propertiesDialog.setVisible(false);
                // invio comandi al device
                if (kernel != null && kernel instanceof SerialKernel) {
                    // se cambio lo stato del jumper devo mandare un comando

                    commandQueue.clear();
                    // deviceID is "Jumper<n>": the channel number follows the sixth character.
                    Integer.parseInt(deviceID.substring(6));
                    int valInt = 0;
                    // The state command targets the second address of the range.
                    String msg = "<BL set " + addressList.get(1) + " ";
                    String val = ((SimplePropertiesDlg) propertiesDialog).txtValue.getText();
                    // The text is parsed as a float and truncated, so "0.7" sends 0.0 and "2" or
                    // "-1" sends 1.0; empty or non-numeric text throws NumberFormatException out
                    // of this method.
                    valInt = (int) Float.parseFloat(val);
                    if (valInt == 0) {
                        msg = msg + "0.0";

                    } else {
                        msg = msg + "1.0";
                    }
                    msg = msg + " >" ;
                    commandQueue.add(msg);
                    sendMessageQueue(true);
                }
            }
        }
        // The dialog is dropped only on this path; the in-use early return leaves it set.
        propertiesDialog = null;
    }

    @Override
    public Element serializeNode (Document document, Element nodeElement) throws Exception
    {

        // Only the simulation parameters are written here.
        serializeSimParams(document, nodeElement);

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception
    {
        // The stored driverID becomes both the device ID and the widget's subtype label before the
        // simulation parameters are restored.
        deviceID = SceneSerializer.getAttributeValue (node, "driverID");
        ((AFONodeWidget) widget).setSubType (deviceID);
        deserializeSimParam (node);
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal = "";

        // Produces "43 " followed by the common data, with no extra parameters.
        retVal = retVal + Jumper_ID + " ";
        retVal = retVal + getCommonData(); 
        

        return retVal;
    }


    @Override
    public boolean parseCmd(ICmd com)
    {
      
        // When the command's ADDRESS matches the first address, its JUMPER value relabels the only
        // pin; for a value of 1 the label reads "(1)IN".
        if(UtilXML.cmpCmdValue (com, "ADDRESS", addressList.get(0).intValue()))
        {
            AFOPin pin = pinList.get(0);
            String tempVal = com.getValue("JUMPER");

             pin.getPinNameWidget().setLabel("("+ tempVal + ")"+ "IN");

            // Validating the scene redraws the changed label.
            getScene().validate();
            return true;
        }
        return false;
    }

    @Override
    public boolean execCommand (ICmd cmd) throws Exception
    {
       if (isMsgForMe(cmd) == false) // comando diretto ad un altro indirizzo ?
       {
           return false;
       }

        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {
            parseStandardBlockCmd(cmd);
        }


        // Returns true for any message that passes isMsgForMe, whether or not it hit the first
        // address.
        return true;
    }

    @Override
    public void setConnectionStatus(boolean isConnected)
    {
        // nothing to do 
    }


    // *******************************************************************************

    @Override
    public void initSimulation()
    {
       super.initSimulation();

       // Each simulation run gets a fresh input timer.
       simInputTimer  = new SimTimer();  // simulation input timer
    }

    // *******************************************************************************
    // simulate for this block is specific (just output interest, no inputs)

    @Override
    public void simulate()
    {
        super.simulate();
        SimData out = GetMData(0 );
        // The block has no inputs, so the output is always marked valid and takes whatever
        // waveGenerator returns.
        double x = waveGenerator();        // gen data

        out.data = (double)x;
        out.isValid = true;

        SetMData(0 , out);

        updateSimOutputs();
    }


     // ************************* Simulation dialog ************************************

    @Override
    public void showSimulationDialog()
    {
        createSimulationDialog();
        // The alarm tab at index 1 is removed before tab 0 is renamed.
        simDialog.tabbedPaneMain.remove(1);  //alarm panel
        simDialog.tabbedPaneMain.setTitleAt (0, "Params");

        // The wave choices are limited to constant and square, matching a 0/1 jumper.
        simDialog.comboWaveType.removeAllItems ();
        simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Costant);
        simDialog.comboWaveType.addItem(SimInputFrame.SIM_IN_TYPES.Square);

        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed()
    {
        // No behavior is added beyond the superclass on close.
        super.simDialogClosed();
    }


}
