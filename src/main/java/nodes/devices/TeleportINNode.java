/*
 * Models an input teleport block with a single VAL output pin and a register number as its only
 * setting. The register number is edited in a reduced properties dialog, locked while the kernel
 * is connected, and saved to the scene XML with the simulation parameters; nothing is sent to the
 * kernel. The block reserves no addresses, contributes an empty configuration string and declines
 * every command. In simulation its output follows the wave generator.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.Locale;
import java.util.ResourceBundle;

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
//* TeleportINNode class implementation
//******************************************************************************************/
public class TeleportINNode extends GenericNode
{
    private String typeName; 
    private String registerAddress="0"; //number of the variable from where read the value

    public BoardsTypesAndDescription.BoardType boardtypeproj;
    private BoardsTypesAndDescription.BoardType boardType;

    /**
     * Shared by every instance and reloaded each time a dialog is built.
     */
    private static AppOptions options=new AppOptions();
    
    /**
     * typeName is set before CreateWidget, which names the widget with it.
     */
    public TeleportINNode(final String id, final String label, AFOGraphPinScene scene)
    {
        super(id, label, scene);
        typeName=label;
        blockType=CommonDefinitions.blockTypes.TeleportIn;
        numberOfInputs=0;
        CreateWidget();
        createCodici();
        addressSpace=0;
    }

    /**
     * Reads the dialog's address box, so it needs an open TeleportDialog.
     */
    public String getAddress() { String newAddress=((TeleportDialog)propertiesDialog).txtAddress.getText(); return newAddress;};

    /**
     * Reuses the output teleport dialog but hides the update-interval label and field and the
     * continuous-write box, leaving only the register address.
     */
    private void CreatePropertiesDialog()
    {
        propertiesDialog = new TeleportDialog(null, true, this); //open the dialog form
        options.LoadOptions(); //load the option file to obtain first the language
        currentLocale=new Locale(options.language, options.country); //setup the locale
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        ((TeleportDialog)propertiesDialog).setTitle("Teleport IN");
        ((TeleportDialog)propertiesDialog).jLabel2.setVisible(false);
        ((TeleportDialog)propertiesDialog).txtUpdateInterval.setVisible(false);
        ((TeleportDialog)propertiesDialog).chkContWrite.setVisible(false);
    }

    /**
     * Creates only the VAL output pin, with an ID from the scene's pre-incremented counter.
     */
    private void CreateWidget()
    {
        //crea il widget
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName(typeName);
        //aggiungi il nodo alla scena
        getScene().addNode(this);

        //creo i pin-----uscita------
        String pinLabel=("VAL");
        String pinID=("pin") + (scene.pinIDCounter+=1);
        AFOPin newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin(this, newPin);

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }

    private void setDialogFields()
    {
        if(propertiesDialog==null)
            return;
        TeleportDialog dlg =(TeleportDialog)propertiesDialog; 
        dlg.txtRegAddress.setText(getRegisterAddress());
    }

    /**
     * Stores the text as typed, with no validation.
     */
    private void getDialogFields()
    {
        TeleportDialog dlg =(TeleportDialog)propertiesDialog;
        registerAddress=""+dlg.txtRegAddress.getText();
    }

    /**
     * Fields are editable only while disconnected, matching setConnectionStatus. Only an accepted
     * dialog with fieldChanged set copies the register number back; cancelling leaves it
     * untouched, and no addresses are rebuilt.
     */
    @Override
    public void showPropertiesDialog() throws Exception
    {
        // create the dialog
        CreatePropertiesDialog();

        //set the current values
        setConnectionStatus(kernelConnected);
        setDialogFields();
        // Enable the fields
        ((TeleportDialog)propertiesDialog).enableFields((kernelConnected==true)?false:true);
        ((TeleportDialog)propertiesDialog).fieldChanged=false;
        ((TeleportDialog)propertiesDialog).indexLabel.setVisible(false);
    
        // display the dialog
        propertiesDialog.setVisible(true);
        
         //********************  D I A L O G    V I S U A L I Z Z A T O***************************
        if (((TeleportDialog)propertiesDialog).getExitStatus()==1)
        {
            if(((TeleportDialog)propertiesDialog).fieldChanged==false)
                return;
            getDialogFields();
        }
       
        // destroy the dialog
        propertiesDialog = null;
    }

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
     * Reads back the RegisterAddr attribute written by serializeNode, then the simulation
     * parameters.
     */
    @Override
    public void deserializeNode(Node node) throws Exception
    {
        registerAddress=SceneSerializer.getAttributeValue(node,"RegisterAddr");
        deserializeSimParam(node);
    }

    @Override
     public Element serializeNode(Document document, Element nodeElement)  throws Exception
    {
        SceneSerializer.setAttribute(document,nodeElement,"RegisterAddr",getRegisterAddress());
        serializeSimParams(document,nodeElement);
        return nodeElement;
    }
  
    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal="";
       
         return retVal;
    }

    @Override
    public boolean parseCmd(ICmd com)
    {
        return false;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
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
     * Each step overwrites output 0 with the next wave generator value and marks it valid.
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

    /**
     * Overridden with an empty body so the base simulation dialog is never shown for this block,
     * although initSimulation still sets its title.
     */
    @Override
    public void showSimulationDialog()
    {
        // no simulation dialog for this node
    }

    @Override
    protected void simDialogClosed() {
        super.simDialogClosed();

     }
    //end simulation functions

    //******************************* G E T / S E T S   F U N C T I O N S**************************
    public String getRegisterAddress() {return registerAddress;}
}
