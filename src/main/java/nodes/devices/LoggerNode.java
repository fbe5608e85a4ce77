/*
 * Models a logger device block in the graph scene. It builds the block's widget with SEND, LOG and
 * ERR outputs and a configurable number of inputs, and keeps the logger settings in fields. Those
 * settings move between a properties dialog, XML attributes and text commands. Each setting lives
 * in a register whose address is the block's base address plus the ordinal of its
 * e_LoggerRegisters entry, so the enum order fixes the address layout. Changes go out as "<BL set
 * address value >" lines through commandQueue and sendMessageQueue, and execCommand parses
 * register messages back into the fields and the dialog.
 */
package nodes.devices;

import Util.FieldChecker;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.LoggerDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class LoggerNode extends DeviceNode implements ActionListener
{    
    /**
     * Number of IN pins that createPins builds; it is set from the dialog spinner or from the
     * NofInputs attribute.
     */
    Integer nOfInputs=1;
    Integer saveInterval=60;
    /**
     * 0 for short values and 1 for float values, matching the radio buttons and the
     * LOG_REG_DATATYPE register.
     */
    Integer dataType=0;
    boolean saveOnEEprom=true;
    String  separator=",";
    String  sdFileName="NA";
    boolean uploadToFTP=true;
    String  ftpAddress="127.0.0.1";
    String  ftpUserName="anonymous";
    String  ftpPassword="guest@mail.example";
    Integer ftpUploadInterval=24;
    String  ftpRemoteFileName="NA";
    /**
     * Index of the selected timestamp combo entry, sent as a number to LOG_REG_FTPTIMESTAMP.
     */
    Integer ftpTimeStamp=0;
    
    /**
     * Action commands that tie each dialog button to a branch of actionPerformed; the same
     * constant both sets and matches the command, and the text is never sent to the device.
     */
    private static final String RESET_INDEXES = "ResetIndexes";    
    private static final String CHANGE_FTP_ACCESS = "ChangeFTPAccess"; 
    private static final String UPLOAD_FTP_DATA = "UploadFTPData"; 
    private static final String CHANGE_UPLOAD_INTERVAL = "ChangeeFTPUPload"; 
    private static final String CHANGE_TIMESTAMP = "FTPChangeTimestamp"; 
    private static final String CHANGE_LOG_INTERVAL = "ChangeLogInterval"; 
 
    /**
     * getConfigString writes this as the first token of the config line; string concatenation
     * renders it in decimal, as 40.
     */
    public static final int LOGGER_ID=0x28;//block id
    /**
     * Register offsets from the block's base address, used through ordinal(). Inserting or
     * reordering entries shifts every register address and the offset arithmetic in execCommand.
     * Example: with base 100, LOG_REG_SAVEINTERVAL is 103 and LOG_REG_FTPFILENAME is 112.
     */
    enum e_LoggerRegisters{
        LOG_REG_RESERVED,//reserved register
        LOG_REG_OUT1,
        LOG_REG_OUT2,
        LOG_REG_SAVEINTERVAL,
        LOG_REG_DATATYPE,//0 short; 1 float
        LOG_REG_SAVELOCATION,//1 eeprom
        LOG_REG_SEPARATOR,
        LOG_REG_SDFILENAME,
        LOG_REG_SENDFTP,//0 no; 1 yes
        LOG_REG_FTPADDR,
        LOG_REG_FTPSENDINTERVAL,//interval
        LOG_REG_FTPUSERNAME,
        LOG_REG_FTPFILENAME,
        LOG_REG_FTPPASS,
        LOG_REG_FTPTIMESTAMP,
        LOG_REG_RESET_INDEXES,
        LOG_REG_SENDNOW

    }
    /**
     * Order matters: CreateWidget needs the scene to register the node and its pins, and
     * CreatePropertiesDialog comes last so the dialog's listeners point at a fully built node.
     */
    public LoggerNode(String id,String label,AFOGraphPinScene scene) 
    {
        super(id,label,"Logger",scene);
        
        numberOfInputs=1;
        CreateWidget();
        blockType=CommonDefinitions.blockTypes.Logger;
        // Count of consecutive register addresses the block takes; showPropertiesDialog refills
        // addressList with this many entries starting at the base address.
        addressSpace=16;
        
        // Names handed to setList for this block type.
        codici=new ArrayList();
        codici.add("LoggerNode");
        codici.add("LoggerNode_R");
        setList(codici);
        
        CreatePropertiesDialog();
    }

    /**
     * Creates the widget, registers the node and adds three output pins, then calls createPins.
     * createPins removes those pins again and rebuilds the full set, so the final pin layout comes
     * from createPins.
     */
    private void CreateWidget() 
    {
        widget=new AFONodeWidget(getScene());
        
        ((AFONodeWidget)widget).setName("Logger");
        getScene().addNode(this);
        
        String pinLabel = "SEND";
        // Each pin ID takes the next value of the scene-wide counter, which keeps IDs distinct
        // across nodes.
        String pinID = "pin" + (scene.pinIDCounter += 1l);
        
        AFOPin newPin = new AFOPin( pinID,pinLabel,  AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);
        getScene().addPin( this, newPin);
        
        
        pinLabel = "LOG";
        pinID = "pin" + (scene.pinIDCounter += 1l);
        
        newPin = new AFOPin( pinID,pinLabel,  AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        
        newPin.setPinIDString("OUT2");
        pinList.add(newPin);  
        getScene().addPin( this, newPin);
        
        pinLabel = "ERR";
        pinID = "pin" + (scene.pinIDCounter += 1l);
        
        newPin = new AFOPin( pinID,pinLabel,  AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        
        newPin.setPinIDString("OUT2");
        pinList.add(newPin);   
        getScene().addPin( this, newPin);
        
        
        createPins();

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }
    /**
     * Rebuilds every pin from scratch. Existing pins are removed from the scene along with their
     * edges and the widget's pin areas are emptied. SEND, LOG and ERR are then added as OUT1 to
     * OUT3, followed by nOfInputs inputs from IN1 upward. Connections to the old pins are lost,
     * which is why the callers here invoke it only when the input count changes.
     */
    public void createPins()
    {
        for(AFOPin pin:pinList) {
            scene.removePinWithEdges(pin);
        }
        ((AFONodeWidget)widget).clearPins();
        ((AFONodeWidget)widget).getModuleINPinNames().removeChildren();
        ((AFONodeWidget)widget).getModuleOUTPinNames().removeChildren();
        pinList.clear();
        // Reset so the loop below counts inputs from one; the output pins do not touch this
        // counter.
        numberOfInputs=0;  
        
        addIOPin(false, "SEND",1);
        addIOPin(false, "LOG",2);
        addIOPin(false, "ERR",3);
        int  nOfOut=1;

        
        // Example: nOfInputs 3 gives pins labelled and identified IN1, IN2 and IN3, leaving
        // numberOfInputs at 3.
        for (int i=0;i<nOfInputs;i++) {
            numberOfInputs++;
            addIOPin(true, "IN"+(i+1),numberOfInputs);
        }
        for(AFOPin pin:pinList) {
            pin.setParentNode(this);
        }
        // Repaints the scene after the widget's pins changed.
        scene.revalidate();
    }
    

    /**
     * Builds one pin, assigns an "IN" or "OUT" identifier from number, then adds it to the widget,
     * pinList and the scene and returns it. The two branches differ only in pin type and
     * identifier prefix.
     */
    private AFOPin addIOPin(boolean isInput, String label,int number) 
    {
        AFOPin newPin;
        String pinLabel = label;
        if (isInput) {
            String pinID = "pin" + (scene.pinIDCounter += 1l);
            newPin = new AFOPin( pinID,pinLabel,  AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("IN"+number);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin( this, newPin);
        }
        else{
            String pinID = "pin" + (scene.pinIDCounter += 1l);
            newPin = new AFOPin( pinID,pinLabel,  AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("OUT"+number);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin( this, newPin);
        }

        return newPin;

    }


    /**
     * Builds the single dialog that every showPropertiesDialog call reuses and routes each action
     * button to actionPerformed with its own command string. The address field reads "NA" until
     * the dialog is shown.
     */
    private void CreatePropertiesDialog() 
    {

        propertiesDialog=new LoggerDialog(null,true,this);
        ((LoggerDialog)propertiesDialog).txtAddress.setText("NA");
        ((LoggerDialog)propertiesDialog).setTitle("Logger Properties");
        
        ((LoggerDialog)propertiesDialog).btnReset.addActionListener(this);
        ((LoggerDialog)propertiesDialog).btnReset.setActionCommand(RESET_INDEXES);
        
        ((LoggerDialog)propertiesDialog).btnChangeFTPData.addActionListener(this);
        ((LoggerDialog)propertiesDialog).btnChangeFTPData.setActionCommand(CHANGE_FTP_ACCESS);   
        
        ((LoggerDialog)propertiesDialog).btnChangeFTPInterval.addActionListener(this);
        ((LoggerDialog)propertiesDialog).btnChangeFTPInterval.setActionCommand(CHANGE_UPLOAD_INTERVAL); 
        
        ((LoggerDialog)propertiesDialog).btnUploadNow.addActionListener(this);
        ((LoggerDialog)propertiesDialog).btnUploadNow.setActionCommand(UPLOAD_FTP_DATA);
        
        ((LoggerDialog)propertiesDialog).btnChangeTimestamp.addActionListener(this);
        ((LoggerDialog)propertiesDialog).btnChangeTimestamp.setActionCommand(CHANGE_TIMESTAMP);   
        
        ((LoggerDialog)propertiesDialog).btnChangeLogInterval.addActionListener(this);
        ((LoggerDialog)propertiesDialog).btnChangeLogInterval.setActionCommand(CHANGE_LOG_INTERVAL);   
    }


    /**
     * Copies every dialog control into the fields. Spinner values go through toString and
     * Integer.parseInt, so they must render as whole numbers.
     */
    private void getDialogFields() 
    {
        nOfInputs=Integer.parseInt(((LoggerDialog)propertiesDialog).spnrNofInputs.getValue().toString());
        
        saveInterval=Integer.parseInt(((LoggerDialog)propertiesDialog).spnrSaveInterval.getValue().toString());
        
        // Any state other than the short-values button being selected counts as float, value 1.
        if(((LoggerDialog)propertiesDialog).radioBtnShortValues.isSelected()){
            dataType=0;
        }
        else{
            dataType=1;
        }
        saveOnEEprom=((LoggerDialog)propertiesDialog).chkSaveOnEEprom.isSelected();
        
        separator=((LoggerDialog)propertiesDialog).comboFileSeparator.getSelectedItem().toString();
        
        sdFileName=((LoggerDialog)propertiesDialog).txtSDFileName.getText();
        
        uploadToFTP=((LoggerDialog)propertiesDialog).chkUploadDataToFTP.isSelected();
        
        ftpAddress=((LoggerDialog)propertiesDialog).txtFTPAddress.getText();
        
        ftpUserName=((LoggerDialog)propertiesDialog).txtFTPUserName.getText();
        
        ftpPassword=((LoggerDialog)propertiesDialog).txtFTPPAssword.getText();
        
        ftpUploadInterval=Integer.parseInt(((LoggerDialog)propertiesDialog).spnrFTPUploadInterval.getValue().toString());
        
        ftpRemoteFileName=((LoggerDialog)propertiesDialog).txtFTPFileName.getText();
        
        // Stores the position of the selection, not its text.
        ftpTimeStamp=((LoggerDialog)propertiesDialog).comboTimestamp.getSelectedIndex();
    }
    /**
     * Reverse of getDialogFields for every setting except dataType, whose radio buttons are set in
     * execCommand when that register's value arrives.
     */
    private void setDialogFields()
    {
        ((LoggerDialog)propertiesDialog).spnrNofInputs.setValue(nOfInputs);
        ((LoggerDialog)propertiesDialog).spnrSaveInterval.setValue(saveInterval);
        ((LoggerDialog)propertiesDialog).chkSaveOnEEprom.setSelected(saveOnEEprom);
        ((LoggerDialog)propertiesDialog).comboFileSeparator.setSelectedItem(separator);
        ((LoggerDialog)propertiesDialog).txtSDFileName.setText(sdFileName);
        ((LoggerDialog)propertiesDialog).chkUploadDataToFTP.setSelected(uploadToFTP);
        ((LoggerDialog)propertiesDialog).txtFTPAddress.setText(ftpAddress);
        ((LoggerDialog)propertiesDialog).txtFTPUserName.setText(ftpUserName);
        ((LoggerDialog)propertiesDialog).txtFTPPAssword.setText(ftpPassword);
        ((LoggerDialog)propertiesDialog).spnrFTPUploadInterval.setValue(ftpUploadInterval);
        ((LoggerDialog)propertiesDialog).txtFTPFileName.setText(ftpRemoteFileName);
        ((LoggerDialog)propertiesDialog).comboTimestamp.setSelectedIndex(ftpTimeStamp);
        
    }

    /**
     * Returns the raw text of the address field; showPropertiesDialog parses it as the new base
     * address.
     */
    public String getAddress() 
    {
            String newAddress=((LoggerDialog)propertiesDialog).txtAddress.getText();
            return newAddress;
    }
    

    @Override
    public void showPropertiesDialog() throws Exception
    {
        // requestData runs before setDialogFields, so any field it changes is shown in the dialog.
        requestData();
        setDialogFields();
        ((LoggerDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        // Enables the controls for the current connection state before the modal dialog opens.
        setupDialogButtons();
        
        propertiesDialog.setModal(true);
        // Blocks here until the modal dialog closes.
        propertiesDialog.setVisible(true); 

        // Edits apply only when the return status is 1 and a field changed; any other close leaves
        // the fields and addresses untouched.
        if (((LoggerDialog) propertiesDialog).getReturnStatus() == 1) 
        {
            if (((LoggerDialog) propertiesDialog).fieldChanged) 
            {
                // Parsed before any field is read, so non-numeric address text throws out of this
                // method and nothing is applied.
                int baseAddress = Integer.parseInt(getAddress());
                getDialogFields();
                //update address list
                addressList.clear();

                // Example: base 100 with addressSpace 16 gives addresses 100 to 115.
                for(int i=0;i<addressSpace;i++){
                    addressList.add(baseAddress+i);
                }
                scene.sceneChanged();
                // Parsed through Float and truncated, so spinner text such as "2.0" still gives 2.
                int newNIns=(int)Float.parseFloat(((LoggerDialog)propertiesDialog).spnrNofInputs.getValue().toString());

                // Pins are rebuilt only for a count of at least one that differs from the current
                // count, so existing connections survive otherwise.
                if(newNIns>=1&&newNIns!=numberOfInputs){
                    //we have to change the number of inputs
                    numberOfInputs=newNIns;
                    createPins();
                }   
            }
        }     
    }

    /**
     * Sends one live change to a connected device. Each branch clears commandQueue, queues one or
     * more "<BL set address value >" lines and sends them with sendMessageQueue(false). Most
     * branches also copy the sent value into its field.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // Localized labels for the confirmation dialog; index 0 is yes.
        Object[] myOptions = {message.getString("yes"),message.getString("no")};

        // With no connected kernel nothing is sent, and the buttons are reset to their
        // disconnected state instead.
        if(kernel==null||!kernel.isConnected()) {
            setupDialogButtons();
            return;
        }
        // Refuses a new command while an earlier queue is still being sent, so the shared
        // commandQueue is not cleared mid-send.
        if(sendingCommandQueue) {
            JOptionPane.showMessageDialog(null,message.getString("SendInProgressError"), message.getString("er"), JOptionPane.WARNING_MESSAGE);
            //a send is already in progress
            return;
        }

        if (e.getActionCommand().equals(RESET_INDEXES)) 
        {
                // Only option index 0, "yes", goes on. "no" or closing the dialog returns.
                if (JOptionPane.showOptionDialog(null, message.getString("sicuro"),message.getString("er"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null, myOptions,myOptions[0]) != 0)
                    return;
                
                // Clearing first drops anything left from an earlier command, so only this reset
                // goes out.
                commandQueue.clear();
                // Example: base 100 gives "<BL set 115 1 >".
                String msg = "<BL set "+(addressList.get(0) + e_LoggerRegisters.LOG_REG_RESET_INDEXES.ordinal())+" "+1+" >";
                commandQueue.add(msg);
                sendMessageQueue(false);
        }
        else if(e.getActionCommand().equals(CHANGE_FTP_ACCESS))
        {
            commandQueue.clear();
            uploadToFTP=((LoggerDialog)propertiesDialog).chkUploadDataToFTP.isSelected();
            String msg="";
            // Value 1 enables upload and 0 disables it. The spacing gives a line such as "<BL set
            // 108 1  >".
            msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SENDFTP.ordinal());
            if(uploadToFTP){
                msg=msg+" "+1+" ";
            }
            else{
                msg=msg+" "+0+" ";
            }
            msg=msg+" >";
            
            commandQueue.add(msg);
            
            // Address, user name and password follow only when upload is enabled; this reads the
            // checkbox directly.
            if(((LoggerDialog)propertiesDialog).chkUploadDataToFTP.isSelected())//we need to send more data
            {
                String errIpMessage=message.getString("errIPAddr");
                boolean res=FieldChecker.isValidIP(((LoggerDialog)propertiesDialog).txtFTPAddress.getText(), errIpMessage);
                
                // An invalid address drops the whole queue, including the enable line already
                // added, so nothing is sent.
                if(!res){//error
                    commandQueue.clear();
                    return;
                }
                
                ftpAddress=((LoggerDialog)propertiesDialog).txtFTPAddress.getText();
                
                msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPADDR.ordinal())+" "+ftpAddress+" >";
                commandQueue.add(msg);

                ftpUserName=((LoggerDialog)propertiesDialog).txtFTPUserName.getText();
                
                msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPUSERNAME.ordinal())+" "+ftpUserName+" >";
                commandQueue.add(msg);

                ftpPassword=((LoggerDialog)propertiesDialog).txtFTPPAssword.getText();

                msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPPASS.ordinal())+" "+ftpPassword+" >";
                commandQueue.add(msg);
            }
            
            sendMessageQueue(false);    
            
        }
        else if(e.getActionCommand().equals(CHANGE_UPLOAD_INTERVAL))
        {
            // The interval comes from the spinner at the moment the button is pressed, not from
            // the last confirmed dialog.
            ftpUploadInterval=Integer.parseInt(((LoggerDialog)propertiesDialog).spnrFTPUploadInterval.getValue().toString());
            commandQueue.clear();
            String msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPSENDINTERVAL.ordinal())+" "+ftpUploadInterval+" >";
            commandQueue.add(msg);
            sendMessageQueue(false);
        }
        else if(e.getActionCommand().equals(CHANGE_TIMESTAMP))
        {
            ftpTimeStamp=((LoggerDialog)propertiesDialog).comboTimestamp.getSelectedIndex();
            ftpRemoteFileName=((LoggerDialog)propertiesDialog).txtFTPFileName.getText();
            commandQueue.clear();
            
            // The remote path goes out as separate tokens. For base 100, "logs/data.csv" becomes
            // "<BL set 112 logs data.csv >", and execCommand joins the tokens back with slashes.
            String[] tokArray=ftpRemoteFileName.split("/");
            
            String msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPFILENAME.ordinal());
            for (String st:tokArray)  msg=msg+" "+st;
            msg=msg+" >";
            commandQueue.add(msg);
            
            msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPTIMESTAMP.ordinal())+" "+ftpTimeStamp+" >";
            commandQueue.add(msg);
            sendMessageQueue(false);
        }
        else if(e.getActionCommand().equals(UPLOAD_FTP_DATA))
        {
            commandQueue.clear();
            // Writes 1 to the send-now register to start an upload right away.
            String msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SENDNOW.ordinal())+" "+1+" >";
            commandQueue.add(msg);
            sendMessageQueue(false);
        }
        else if(e.getActionCommand().equals(CHANGE_LOG_INTERVAL))
        {
            saveInterval=Integer.parseInt(((LoggerDialog)propertiesDialog).spnrSaveInterval.getValue().toString());
            
            commandQueue.clear();
            String msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SAVEINTERVAL.ordinal())+" "+saveInterval+" >";
            commandQueue.add(msg);
            sendMessageQueue(false);
        }
    }
    /**
     * Disconnected, the OK button, input-count spinner, EEPROM checkbox and separator combo are
     * editable, all six live command buttons are off, and the upload-interval spinner follows
     * uploadToFTP. Connected, OK, the input spinner, EEPROM and separator are locked, log interval
     * and reset are on, and the FTP buttons and spinner follow uploadToFTP. This reads
     * kernelConnected, while actionPerformed checks kernel.isConnected() itself.
     */
    private void setupDialogButtons() 
    {
        if(!kernelConnected){
            ((LoggerDialog)propertiesDialog).btnOk.setEnabled(true);
            ((LoggerDialog)propertiesDialog).btnChangeLogInterval.setEnabled(false);
            ((LoggerDialog)propertiesDialog).btnReset.setEnabled(false);
            ((LoggerDialog)propertiesDialog).spnrNofInputs.setEnabled(true);
            ((LoggerDialog)propertiesDialog).btnChangeFTPData.setEnabled(false);
            ((LoggerDialog)propertiesDialog).btnChangeFTPInterval.setEnabled(false);  
            ((LoggerDialog)propertiesDialog).btnUploadNow.setEnabled(false); 
            ((LoggerDialog)propertiesDialog).btnChangeTimestamp.setEnabled(false); 
            ((LoggerDialog)propertiesDialog).spnrFTPUploadInterval.setEnabled(uploadToFTP); 
            
            ((LoggerDialog)propertiesDialog).chkSaveOnEEprom.setEnabled(true);
            ((LoggerDialog)propertiesDialog).comboFileSeparator.setEnabled(true);
        }
        else{//connected
            ((LoggerDialog)propertiesDialog).btnOk.setEnabled(false);
            ((LoggerDialog)propertiesDialog).btnChangeLogInterval.setEnabled(true);
            ((LoggerDialog)propertiesDialog).btnReset.setEnabled(true);
            ((LoggerDialog)propertiesDialog).spnrNofInputs.setEnabled(false);
            if(uploadToFTP){
                ((LoggerDialog)propertiesDialog).btnChangeFTPData.setEnabled(true);
                ((LoggerDialog)propertiesDialog).btnChangeFTPInterval.setEnabled(true);  
                ((LoggerDialog)propertiesDialog).btnChangeTimestamp.setEnabled(true);
                ((LoggerDialog)propertiesDialog).btnUploadNow.setEnabled(true);
                ((LoggerDialog)propertiesDialog).spnrFTPUploadInterval.setEnabled(true); 
            }
            else{
                ((LoggerDialog)propertiesDialog).btnChangeFTPData.setEnabled(false);
                ((LoggerDialog)propertiesDialog).btnChangeFTPInterval.setEnabled(false);  
                ((LoggerDialog)propertiesDialog).btnChangeTimestamp.setEnabled(false);
                ((LoggerDialog)propertiesDialog).btnUploadNow.setEnabled(false); 
                ((LoggerDialog)propertiesDialog).spnrFTPUploadInterval.setEnabled(false); 
            }
            //disabled                
            ((LoggerDialog)propertiesDialog).chkSaveOnEEprom.setEnabled(false);
            ((LoggerDialog)propertiesDialog).comboFileSeparator.setEnabled(false);
        }
    }


    /**
     * Writes each setting as a string attribute on the node element. deserializeNode reads the
     * same attribute names back, so both must change together. subType is written only when set.
     */
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception
    {
        if (subType != null)
            SceneSerializer.setAttribute(document, nodeElement, "subType", subType.toString());
        
        SceneSerializer.setAttribute(document, nodeElement, "NofInputs", ""+nOfInputs);
        SceneSerializer.setAttribute(document, nodeElement, "SaveInterval", ""+saveInterval);
        SceneSerializer.setAttribute(document, nodeElement, "DataType", ""+dataType);
        SceneSerializer.setAttribute(document, nodeElement, "SaveOnEEPROM", ""+saveOnEEprom);
        SceneSerializer.setAttribute(document, nodeElement, "Separator", separator);
        SceneSerializer.setAttribute(document, nodeElement, "Filename", sdFileName);
        SceneSerializer.setAttribute(document, nodeElement, "UploadToFTP", ""+uploadToFTP);
        SceneSerializer.setAttribute(document, nodeElement, "FTPAddress", ftpAddress);
        SceneSerializer.setAttribute(document, nodeElement, "FTPUser", ftpUserName);
        SceneSerializer.setAttribute(document, nodeElement, "FTPPass", ftpPassword);
        SceneSerializer.setAttribute(document, nodeElement, "FTPUpload", ""+ftpUploadInterval);
        SceneSerializer.setAttribute(document, nodeElement, "FTPRemoteFileName", ftpRemoteFileName);
        SceneSerializer.setAttribute(document, nodeElement, "FTPTimestamp", ""+ftpTimeStamp);
             
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception 
    {
        // Numeric attributes go through Integer.parseInt, so a non-integer value throws and stops
        // loading this node.
        nOfInputs=Integer.parseInt(SceneSerializer.getAttributeValue(node, "NofInputs"));
        saveInterval=Integer.parseInt(SceneSerializer.getAttributeValue(node, "SaveInterval"));
        dataType=Integer.parseInt(SceneSerializer.getAttributeValue(node, "DataType"));
        // Boolean.parseBoolean gives true only for "true" in any case; any other text reads as
        // false.
        saveOnEEprom=Boolean.parseBoolean(SceneSerializer.getAttributeValue(node, "SaveOnEEPROM"));
        separator=SceneSerializer.getAttributeValue(node, "Separator");
        sdFileName=SceneSerializer.getAttributeValue(node, "Filename");
        uploadToFTP=Boolean.parseBoolean(SceneSerializer.getAttributeValue(node, "UploadToFTP"));
        ftpAddress=SceneSerializer.getAttributeValue(node, "FTPAddress");
        ftpUserName=SceneSerializer.getAttributeValue(node, "FTPUser");
        ftpPassword=SceneSerializer.getAttributeValue(node, "FTPPass");
        ftpUploadInterval=Integer.parseInt(SceneSerializer.getAttributeValue(node, "FTPUpload"));
        ftpRemoteFileName=SceneSerializer.getAttributeValue(node, "FTPRemoteFileName");
        ftpTimeStamp=Integer.parseInt(SceneSerializer.getAttributeValue(node, "FTPTimestamp"));
        
        // Rebuilds pins for the loaded input count when it is at least one and differs from the
        // pins built in the constructor.
        if (nOfInputs>=1&&nOfInputs!=numberOfInputs) {
            //we have to change the number of inputs
            numberOfInputs=nOfInputs;
            createPins();
        }
    }

    /**
     * Handles a device message for this block. A message at the base address goes to
     * parseStandardBlockCmd. Any other address picks a register by its offset from the base,
     * stores the value in the matching field and refreshes the dialog. Returns false only when
     * isMsgForMe rejects the message.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        if(!isMsgForMe(cmd))return false;
        
        // Compares the message address as text against the base address.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
            parseStandardBlockCmd(cmd);
        else {
            String value = "";
           
            // Example: base 100 and ADDRESS 112 give 112-100-3 = 9, the file name register.
            // Addresses 101 and 102 give negative offsets and fall to default.
            int msgAddress=Integer.parseInt(cmd.getValue("ADDRESS"));
            value = cmd.getValue("TOKEN3");

            //offset 0 is the LOG_REG_SAVEINTERVAL register
            switch (msgAddress-addressList.get(0)-3) {
                case 0://LOG_REG_SAVEINTERVAL
                        try {
                            // Parsed as a double and truncated, so "60.0" stores 60. A parse
                            // failure is printed and leaves the field as it was.
                            this.saveInterval = (int)Double.parseDouble(value);
                        } catch (NumberFormatException ex) {
                            System.out.println(addressList.get(0).toString()+"-- Parse Error:" + value);
                        }
                        break;
                case 1://LOG_REG_DATATYPE
                        try {
                            this.dataType = (int)Double.parseDouble(value);
                            ((LoggerDialog)propertiesDialog).radioBtnShortValues.setSelected(this.dataType==0);
                            ((LoggerDialog)propertiesDialog).radioBtnFloatValues.setSelected(this.dataType==1);

                        } catch (NumberFormatException ex) {
                            System.out.println(addressList.get(0).toString() + "/" + msgAddress + " -- Parse Error:" + value);
                        }
                        break;
                case 2://LOG_REG_SAVELOCATION
                    try{
                        double doubleVal=Double.parseDouble(value);
                        // Only exactly 1 selects EEPROM; any other number clears it.
                        if(doubleVal==1)this.saveOnEEprom=true;
                        else this.saveOnEEprom=false;
                    } catch (NumberFormatException ex) {
                        System.out.println(addressList.get(0).toString()+"-- Parse Error:" + value);
                    }
                    break;
                case 3://LOG_REG_SEPARATOR
                        try {this.separator=value;} catch (NumberFormatException ex) {
                            System.out.println(addressList.get(0).toString() + "-- Parse Error:" + value);
                        }
                        break;
                case 4://LOG_REG_SDFILENAME
                    this.sdFileName=value;
                    break;
                case 5://LOG_REG_SENDFTP
                {
                    // This parse has no catch, so a non-numeric value throws out of execCommand
                    // before setDialogFields runs.
                    double doubleVal = Double.parseDouble(value);
                    if (doubleVal == 1) {
                        this.uploadToFTP = true;
                        break;
                    } else {
                        this.uploadToFTP = false;
                        break;
                    }
                }
                case 6://LOG_REG_FTPADDR
                    this.ftpAddress=value;
                    break;
                case 7://LOG_REG_FTPSENDINTERVAL
                    try {
                        this.ftpUploadInterval = (int)Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        System.out.println(addressList.get(0).toString()+"-- Parse Error:" + value);
                    }
                    break;
                case 8://LOG_REG_FTPUSERNAME
                    this.ftpUserName=value;
                    break;
                case 9://LOG_REG_FTPFILENAME
                {
                    String fileName = value;

                    // Joins the third token and each later one up to getNofTokens() with slashes,
                    // undoing the split done when sending. Example: tokens "logs" and "data.csv"
                    // give "logs/data.csv".
                    for (int i = 4; i <= cmd.getNofTokens(); i++) {
                        value = cmd.getValue("TOKEN" + i);
                        fileName += "/" + value;
                    }

                    this.ftpRemoteFileName=fileName;
                    break;
                }
                case 10://LOG_REG_FTPPASS
                    this.ftpPassword=value;
                    break;
                case 11://LOG_REG_FTPTIMESTAMP
                    try {
                        this.ftpTimeStamp = (int)Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        System.out.println(addressList.get(0).toString()+"-- Parse Error:" + value);
                    }
                    break;
                default:
                    break;

                }
            // Pushes every field back into the dialog after any register update, so unchanged
            // fields are rewritten too.
            setDialogFields();

        }
      
        // Runs for every accepted message, including those at the base address.
        propertiesDialog.invalidate();
        return true;
    }

    /**
     * Returns the block ID followed by getCommonData(); deviceIndex plays no part here.
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception 
    {
        String retVal="";
        retVal= retVal + LOGGER_ID+" "+getCommonData();

        return retVal;
    }

    /**
     * Builds the full register setup as "<BL set address value >" lines joined with CR LF. The
     * reset-indexes write comes first and the save interval last. FTP address, user and password
     * lines appear only when the dialog's upload checkbox is selected, while the other FTP
     * settings are always included.
     */
    public String getVarConfiguration() 
    {     
        String config="";
        String msg;
        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_RESET_INDEXES.ordinal())+" "+1+" >";
        config=msg+"\r\n";
        
        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_DATATYPE.ordinal())+" "+dataType+" >";
        config=config+msg+"\r\n";

        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SAVELOCATION.ordinal());
        if(saveOnEEprom){
            msg=msg+" "+1+" ";
        }
        else{
            msg=msg+" "+0+" ";
        }
        msg=msg+" >";
        config=config+msg+"\r\n";

        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SENDFTP.ordinal());
        if(uploadToFTP){
            msg=msg+" "+1+" ";
        }
        else{
            msg=msg+" "+0+" ";
        }
        msg=msg+" >";
        config=config+msg+"\r\n";
        
        // The separator goes out as a raw token between spaces.
        msg="<BL set "+(addressList.get(0) + e_LoggerRegisters.LOG_REG_SEPARATOR.ordinal())+" "+separator+" >";
        config=config+msg+"\r\n";

        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SDFILENAME.ordinal())+" "+sdFileName+" >";
        config=config+msg+"\r\n";
     
        if(((LoggerDialog)propertiesDialog).chkUploadDataToFTP.isSelected()){
           msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPADDR.ordinal())+" "+ftpAddress+" >";
            config=config+msg+"\r\n";

            msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPUSERNAME.ordinal())+" "+ftpUserName+" >";
            config=config+msg+"\r\n";

            msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPPASS.ordinal())+" "+ftpPassword+" >";
            config=config+msg+"\r\n";
        }
            
        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPSENDINTERVAL.ordinal())+" "+ftpUploadInterval+" >";
        config=config+msg+"\r\n";
        
        // Uses the same path splitting as the timestamp button, so execCommand can rebuild the
        // path from the tokens.
        String[] tokArray=ftpRemoteFileName.split("/");
            
        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPFILENAME.ordinal());
        for (String st:tokArray)  msg=msg+" "+st;
        msg=msg+" >";
        config=config+msg+"\r\n";
        
        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_FTPTIMESTAMP.ordinal())+" "+ftpTimeStamp+" >";
        config=config+msg+"\r\n";
        
        msg="<BL set "+(addressList.get(0)+e_LoggerRegisters.LOG_REG_SAVEINTERVAL.ordinal())+" "+saveInterval+" >";
        config=config+msg+"\r\n";

        return config;
    }

}
