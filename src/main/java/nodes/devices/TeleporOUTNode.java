/*
 * Models an output teleport block with inputs IN and EN, one OUT pin, and five consecutive
 * addresses. The last three addresses carry a register number, an update interval in ms and a
 * continuous-write flag. The properties dialog edits these three values and, when the kernel is
 * connected and no send is running, queues one set command per value. Kernel messages on the same
 * addresses update the fields and refresh an open dialog. The values are saved to the scene XML
 * with the simulation parameters and appended to the configuration string, and in simulation the
 * output follows the wave generator.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.TeleportDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

//*******************************************************************************************
//* TeleportOUTNode class implementation
//******************************************************************************************/
public class TeleporOUTNode extends GenericNode
{

    private String typeName; // può essere vuoto
    private String registerAddress="0"; //number of the variable to update
    private String updateInterval_ms="2000"; //default to 2 seconds
    /**
     * Sent and configured as 1 or 0; a value from the kernel clears it only when it equals exactly
     * 0.
     */
    private boolean continuousWrite=false;

    public BoardsTypesAndDescription.BoardType boardtypeproj;
    private BoardsTypesAndDescription.BoardType boardType;

    /**
     * Static, so every instance shares one options object; LoadOptions reloads it each time a
     * dialog is built.
     */
    private static AppOptions options=new AppOptions();
    
    /**
     * typeName is assigned before CreateWidget because the widget takes it as its name.
     * numberOfInputs is reset to 0 here and counted back up to 2 by CreateWidget.
     */
    public TeleporOUTNode(final String id, final String label, AFOGraphPinScene scene)
    {
        super(id, label, scene);
        typeName=label;
        blockType=CommonDefinitions.blockTypes.TeleportOUT;
        numberOfInputs=0;
        CreateWidget();
        addressSpace=5;
    }

    public String getAddress() { String newAddress=((TeleportDialog)propertiesDialog).txtAddress.getText(); return newAddress;};

    /**
     * Reloads the options on every call so currentLocale and the message bundle follow the current
     * language setting.
     */
    private void CreatePropertiesDialog()
    {
        propertiesDialog = new TeleportDialog(null, true, this); //open the dialog form
        options.LoadOptions(); //load the option file to obtain first the language
        currentLocale=new Locale(options.language, options.country); //setup the locale
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        ((TeleportDialog)propertiesDialog).setTitle("Teleport OUT");
    }

    /**
     * Creates pins IN1 (IN), IN2 (EN), then OUT1, each with an ID from the scene's pre-incremented
     * counter. numberOfInputs is counted as the inputs are added and ends at 2.
     */
    private void CreateWidget()
    {
        //crea il widget
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName(typeName);
        //aggiungi il nodo alla scena
        getScene().addNode(this);

        //creo i pin-----ingresso------
        String pinLabel="IN";
        String pinID=("pin") + (scene.pinIDCounter+=1);
        AFOPin newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("IN1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        numberOfInputs=1;

        //create the second pin-----ENABLE------
        pinLabel="EN";
        pinID=("pin") + (scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("IN2");
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        numberOfInputs++;

        //creo i pin-----uscita------
        pinLabel=("OUT");
        pinID=("pin") + (scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }

    /**
     * Copies the current values into the open dialog and does nothing when no dialog exists, which
     * lets execCommand call it whether or not the dialog is showing.
     */
    private void setDialogFields()
    {
        if(propertiesDialog==null)
            return;
        TeleportDialog dlg =(TeleportDialog)propertiesDialog;
        dlg.txtAddress.setText(addressList.get(0).toString());
        dlg.txtRegAddress.setText(getRegisterAddress());
        dlg.txtUpdateInterval.setText(updateInterval_ms);
        dlg.chkContWrite.setSelected(continuousWrite);
        dlg.validate();
    }

    /**
     * Stores the dialog text as typed, with no validation; empty or non-numeric text is kept and
     * later sent as is.
     */
    private void getDialogFields()
    {
        TeleportDialog dlg =(TeleportDialog)propertiesDialog;
        registerAddress=""+dlg.txtRegAddress.getText();
        updateInterval_ms=dlg.txtUpdateInterval.getText();
        continuousWrite=dlg.chkContWrite.isSelected();
    }

    @Override
    public void showPropertiesDialog() throws Exception
    {
        // create the dialog
        CreatePropertiesDialog();
        //save properties to fields
        ((TeleportDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());

        //set the current values

        setDialogFields();

        // Fields are filled, connection state applied and data requested before fieldChanged is
        // reset further down, so changes made by this setup are not counted as user edits.
        setConnectionStatus(kernelConnected);

        // request current data
        requestData();
        // Enable the fields
        ((TeleportDialog)propertiesDialog).enableFields(true);
        ((TeleportDialog)propertiesDialog).fieldChanged=false;
        ((TeleportDialog)propertiesDialog).indexLabel.setVisible(false);
        ((TeleportDialog)propertiesDialog).txtAddress.setEnabled(true);

        // display the dialog
        propertiesDialog.setVisible(true);

         //********************  D I A L O G    V I S U A L I Z Z A T O***************************
        if (((TeleportDialog)propertiesDialog).getExitStatus()==1)
        {
            // An accepted dialog with no edits returns here, before the addresses are rebuilt or
            // anything is sent.
            if(((TeleportDialog)propertiesDialog).fieldChanged==false)
                return; //esce dal dialogo e non fa nulla
            // update the adddresses
            int baseAddress=Integer.parseInt(getAddress());
            // Rebuilds five addresses from the typed base, e.g. "10" gives 10 to 14; non-numeric
            // text makes parseInt throw out of the method before this clear.
            addressList.clear();

            for(int i=0;i<addressSpace;i++)
                addressList.add(baseAddress+i);

            // get the dialog fields
            getDialogFields();

            //send messages to the board
            if(kernel!=null && kernel.isConnected())
            {
                // check if a send command is in progress
                if(sendingCommandQueue==false)
                {
                    // Commands target the third, fourth and fifth addresses through the
                    // post-incremented offset. With base 10, register 7, interval 2000 and
                    // continuous write on, the queue holds <BL set 12 7 >, <BL set 13 2000 > and
                    // <BL set 14 1 >. When the kernel is not connected, the edited values are only
                    // kept locally.
                    commandQueue.clear();

                    int offset=2;
                    
                    //registers


                    String msg="<BL set "+  (addressList.get(0)+offset++) +" "+ registerAddress+" >"; //<BL set 9 0 >
                    commandQueue.add(msg);

                    msg="<BL set "+  (addressList.get(0)+offset++) +" "+ updateInterval_ms +" >"; //<BL set 9 0 >
                    commandQueue.add(msg);

                    if(continuousWrite)
                        msg="<BL set "+  (addressList.get(0)+offset++) +" 1 >"; //<BL set 9 0 >
                    else
                        msg="<BL set "+  (addressList.get(0)+offset++) +" 0 >"; //<BL set 9 0 >
                    commandQueue.add(msg);
                    sendMessageQueue(true);
                }
                else
                    JOptionPane.showMessageDialog(null,"Another Send is in progress", "Warning",JOptionPane.WARNING_MESSAGE);
            }
        }

        // destroy the dialog
        propertiesDialog = null;
    }

    /**
     * Keeps the register-address box editable only while disconnected; does nothing without an
     * open dialog.
     */
    @Override
    public void setConnectionStatus(boolean isConnected)
    {
        //abilita il contenuto solo se non connesso
        if(propertiesDialog==null)
            return;
        TeleportDialog dlg =(TeleportDialog)propertiesDialog;
        if(dlg!=null)
        {
            dlg.txtRegAddress.setEnabled(!isConnected);
        }
    }

    /**
     * Mirrors serializeNode: reads the same three attribute names, then the simulation parameters.
     */
    @Override
    public void deserializeNode(Node node) throws Exception
    {
        registerAddress=SceneSerializer.getAttributeValue(node,"RegisterAddr");
        updateInterval_ms=SceneSerializer.getAttributeValue(node,"UpdateInterval");
        continuousWrite=SceneSerializer.getAttributeBoolean(node, "ContinuousWrite");

        deserializeSimParam(node);
    }

    @Override
     public Element serializeNode(Document document, Element nodeElement)  throws Exception
    {
        SceneSerializer.setAttribute(document,nodeElement,"RegisterAddr",getRegisterAddress());
        SceneSerializer.setAttribute(document,nodeElement,"UpdateInterval",updateInterval_ms);
        SceneSerializer.setAttributeBool(document,nodeElement,"ContinuousWrite",continuousWrite);

        serializeSimParams(document,nodeElement);
        return nodeElement;
    }



    private static int TELEPORTOUT_ID=56;

    /**
     * Builds "56 " + getCommonData() + register + space + interval + space + flag, e.g. "56 " +
     * common data + "7 2000 1".
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal="";
        retVal+=TELEPORTOUT_ID+" "+getCommonData();
        retVal += getRegisterAddress() +" "+updateInterval_ms +" ";
        if(continuousWrite)
            retVal+="1";
        else
            retVal+="0";

        return retVal;
    }

    @Override
    public boolean parseCmd(ICmd com)
    {
        return false;
    }
    
    /**
     * Returns false on every path, including messages it has handled. Address 0 goes to the
     * standard block parser, and addresses 2, 3 and 4 set the register number, update interval and
     * continuous-write flag from TOKEN3. For the flag, any value other than 0, e.g. "1" or "0.5",
     * turns it on. Any other address of this block changes nothing but still refreshes an open
     * dialog.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        
        if(isMsgForMe(cmd)==false)
            return false;
        
        
        //check if the message is a request to update the indexAddress
        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
        {   
            parseStandardBlockCmd(cmd);
        }
        else
        {
            //verifica
            String value="";
            Integer intAdd=Integer.parseInt(cmd.getValue("ADDRESS"));
            value=cmd.getValue("TOKEN3");

            if(cmd.getValue("ADDRESS").equals(addressList.get(2).toString()))
                registerAddress=cmd.getValue("TOKEN3"); //<address> <value> -> Format
            else
               if(cmd.getValue("ADDRESS").equals(addressList.get(3).toString()))
                    updateInterval_ms=cmd.getValue("TOKEN3");
               else
                   if(cmd.getValue("ADDRESS").equals(addressList.get(4).toString()))
                   {
                     if(Double.parseDouble(cmd.getValue("TOKEN3"))==0.0)
                         continuousWrite=false;
                     else
                         continuousWrite=true;
                   }
            // update the dialog fields
            setDialogFields();
        }
              
        return false;
    }

    //*****************************************************
    //simulation functions
    //****************************************************

    @Override
    public void initSimulation() {
        super.initSimulation();
        simInputTimer=new SimTimer();
        simDialog.setTitle("TeleportNode: "+comment);
    }

    /**
     * Each step drives output 0 with the next wave generator value and marks it valid; the IN and
     * EN pins are not read.
     */
    @Override
    public void simulate() {
        super.simulate();
        SimData out =GetMData(0);
        //call the wave generator
        double x=waveGenerator();
            out.data=x;
            out.isValid=true;
            SetMData(0 , out);
            updateSimOutputs();
    }

    @Override
    public void showSimulationDialog() {
        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed() {
        super.simDialogClosed();

     }
    //end simulation functions

    //******************************* G E T / S E T S   F U N C T I O N S**************************
    public String getRegisterAddress() {return registerAddress;}
     

}
