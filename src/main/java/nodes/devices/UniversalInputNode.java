/*
 * Models a universal input device as a node in a graph scene. It builds a widget with one output
 * pin and one input pin, and keeps the input's settings: type index, min/max, beta value,
 * compensation and normally-closed flag. A modal dialog edits these settings; when a kernel is
 * connected, the changes go out as "<BL set address value>" commands over the node's block of
 * eight addresses. Settings are saved to and restored from XML attributes, flattened into a config
 * string and updated from incoming commands. The node also runs a simple simulation and emits
 * Webvisor point JSON, a coil for the Digital type and a holding register otherwise.
 */
package nodes.devices;

import connection.ICmd;

import java.util.Random;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.UniversalInputDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Device node whose base address is addressList.get(0); the settings sit at base+2 through base+7
 * in the order min, max, beta, compensation, normally-closed, input type.
 */
public class UniversalInputNode extends DeviceNode{
    
    
  
    
    /**
     * Index into ntcUniversal_mPID4; getType and the config string depend on it staying within
     * 0..7.
     */
    private int inputIndex=0;
    /**
     * Min, max, beta and compensation are kept as text and sent or serialized exactly as typed,
     * with no numeric check.
     */
    private String minVal="0.0";
    private String maxVal="10.0";
    private String txtbetavalue="3435";
    private String compensation="0.0";
        
    private boolean normallyClosed=false;
    
    /**
     * The order matters: the position of each entry is the numeric type code stored in inputIndex,
     * sent to the board and saved in the scene; index 4 is "Digital" and index 7 may be dropped
     * from the dialog.
     */
    public static final String[] ntcUniversal_mPID4={"NTC","0-10V","PT1000","Ni1000","Digital","KTY81","Ritaratore","0-20mA"};
    
    /**
     * Same value as the leading "5" that getConfigString writes as its record type.
     */
    public static final String UNIVERSAL_IN_ID="5";
    
    public UniversalInputNode(String id,String label,String UID,AFOGraphPinScene scene)
    {
        super(id,label,UID,scene);
        blockType=CommonDefinitions.blockTypes.UniversalIN;
        // Starts at zero because createWidget increments it once for the single input pin, leaving
        // it at 1.
        numberOfInputs=0;
        this.setConnectionStatus(false);
        // The widget and pins are created before addressSpace is set, so nothing in createWidget
        // may rely on the address block size.
        createWidget();
        createCodici();
        // Eight consecutive addresses: the base, base+1 (used as the Webvisor offset) and six
        // parameter slots at base+2..base+7.
        addressSpace=8;
    }
    
    public String getAddress()
    {
        // Reads the live dialog text, so this works only while propertiesDialog exists;
        // showPropertiesDialog calls it before the dialog is dropped.
        String  newAddress=((nodes.gui.UniversalInputDialog)propertiesDialog).txtAddress.getText();
                
        return newAddress;
    }
    
    /**
     * Each new pin takes the next value of the scene-wide pinIDCounter, so pin IDs stay unique
     * across all nodes in the scene.
     */
    private void createWidget()
    {
        widget = new AFONodeWidget(this.getScene());
        ((AFONodeWidget)widget).setName("Universal IN");
        getScene().addNode(this);
        
        //make an output pin
        String pinLabel = "OUT";
        // The pre-increment runs before concatenation, so the first pin of a fresh scene with
        // counter 0 gets ID "pin1".
        String pinID = "pin" + ++scene.pinIDCounter;
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget ( ((AFONodeWidget)widget).addPin(newPin));
        // The stable string IDs "OUT1" and "IN1" identify the pins independently of the
        // scene-generated pinID.
        newPin.setPinIDString("OUT1");
        pinList.add(newPin); 
        // This first subtype is replaced at the end of the method by deviceID plus the type name,
        // so the later value is the one shown.
        getScene().addPin(this, newPin);
         ((nodes.AFONodeWidget)widget).setSubType("U"+deviceID.substring(2));
        
        
        
        //make an input pin
        pinLabel = "IN";
       
        pinID = "pin" + ++scene.pinIDCounter;
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("IN1");
        pinList.add(newPin); 
        getScene().addPin(this, newPin);
        // Brings numberOfInputs from 0 to 1 to match the single IN pin.
        numberOfInputs++;
        
        //add actions on comment
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);

        ((AFONodeWidget)widget).setSubType(deviceID+" - "+getType());
    }
    
    
    @Override
    public void setProject(Project prj)
    {
        // Only the project reference is kept; createPropertiesDialog reads the board type from it.
        this.prj=prj;
    }
    
    /**
     * Create the propertiesDialog based on the used class.
     */
    private void createPropertiesDialog()
    {
        // A fresh dialog is built every time it is shown, and showPropertiesDialog sets the field
        // back to null afterwards.
        propertiesDialog=new UniversalInputDialog(null,true,this);
        
        ((UniversalInputDialog)propertiesDialog).comboChannel.removeAllItems();
        ((UniversalInputDialog)propertiesDialog).comboChannel.addItem(this.deviceID);
  
         ((UniversalInputDialog)propertiesDialog).comboInType.removeAllItems();
         ((UniversalInputDialog)propertiesDialog).ignoreComboModification=true;
        
         // ignoreComboModification is true while items are added, so filling the combo is not
         // taken as a user change.
         for (String val:ntcUniversal_mPID4)
         ((UniversalInputDialog)propertiesDialog).comboInType.addItem(val);
         
         //Remove last field if not new system
         try{
          // On boards other than the two mPID9_2017 types, the eighth entry ("0-20mA") is removed.
          // If the project is null or the lookup throws, the exception is swallowed and all eight
          // entries stay.
          if(!(prj.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID9_2017)||prj.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID9_2017_DSP)))
            ((UniversalInputDialog)propertiesDialog).comboInType.removeItemAt(7);
         }catch(Exception ex)
         {
             
         }
         ((UniversalInputDialog)propertiesDialog).ignoreComboModification=false;
         
         ((UniversalInputDialog)propertiesDialog).indexLabel.setVisible(false);
        ((UniversalInputDialog)propertiesDialog).installActionListener();
        
    }
    
    
    /**
     * Only the address field is toggled; showPropertiesDialog locks it while a kernel is
     * connected, so the address block cannot move under a live connection.
     */
    private void enableDialogChange(boolean enable)
    {
        ((UniversalInputDialog)propertiesDialog).txtAddress.setEnabled(enable);
        
    }
    
    /**
     * Set the Properties Dialog fields for user change
     */
   private  void setDialogFields()
        {
            // Guards the calls from execCommand, which can arrive after showPropertiesDialog has
            // set the dialog to null.
            if(propertiesDialog==null) return;
             ((UniversalInputDialog)propertiesDialog).setInputTypeIndex(inputIndex);
                 ((UniversalInputDialog)propertiesDialog).txtMinOut.setText(minVal);
            ((UniversalInputDialog)propertiesDialog).txtMaxOut.setText(maxVal);
            ((UniversalInputDialog)propertiesDialog).txtbetavalue.setText(txtbetavalue);
            ((UniversalInputDialog)propertiesDialog).txtCompensation.setText(compensation);
             
         ((UniversalInputDialog)propertiesDialog).chkNormallyClosed.setSelected(normallyClosed);
        }
    
    /**
     * Show properties dialog.Populate it with node data
     * @throws Exception 
     */
    @Override
    public void showPropertiesDialog() throws Exception
    {
        // Order matters: the dialog is built and filled, then requestData runs, then fieldChanged
        // is reset just before the modal dialog opens, so only user edits count as changes.
        createPropertiesDialog();
       ((UniversalInputDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        
       
       
       setDialogFields();
        requestData();
        setConnectionStatus(kernelConnected);
        if(!((UniversalInputDialog)propertiesDialog).actionListenerInstalled)
            ((UniversalInputDialog)propertiesDialog).installActionListener();

        // Allows address edits only when no kernel is connected.
        enableDialogChange(!kernelConnected);
        (((UniversalInputDialog)propertiesDialog)).fieldChanged=false;
        // Blocks here because the dialog is modal; the code below runs after the user closes it.
        propertiesDialog.setVisible(true);
         // A return status of 1 is the accept case; any other status discards the edits.
         if(((UniversalInputDialog)propertiesDialog).getReturnStatus()==1) 
         {
             //Check if something is changed
             if(!(((UniversalInputDialog)propertiesDialog)).fieldChanged) //If no fields chenged , return
                 return;
             
            // A non-numeric address throws NumberFormatException out of this method, before the
            // address list or any field is changed.
            int baseAddress=Integer.parseInt(getAddress());
            scene.sceneChanged();
            // Rebuilds the block from the new base; for example, base 100 gives addresses
            // 100..107.
            addressList.clear();
            for(int i=0;i<addressSpace;i++)
                addressList.add(baseAddress+i);
        
            propertiesDialog.setVisible(false);
           
           //update object parameters
             inputIndex=((UniversalInputDialog)propertiesDialog).comboInType.getSelectedIndex();
             ((nodes.AFONodeWidget)widget).setSubType(deviceID+" - "+getType());
             
             // The new values are committed to the node before any command is built, so a failed
             // send still leaves the node holding the edited values.
             minVal=((UniversalInputDialog)propertiesDialog).txtMinOut.getText();
             maxVal=((UniversalInputDialog)propertiesDialog).txtMaxOut.getText();
            txtbetavalue=((UniversalInputDialog)propertiesDialog).txtbetavalue.getText();
         compensation=((UniversalInputDialog)propertiesDialog).txtCompensation.getText();
             
         normallyClosed=((UniversalInputDialog)propertiesDialog).chkNormallyClosed.isSelected();
           //Run all commands
         if(kernel!=null && kernel.isConnected())
         {
        // Only one queued send runs at a time; if another is in progress, the user gets a warning
        // and nothing is queued, though the node keeps the new values.
        if(!sendingCommandQueue)
        {   
             commandQueue.clear();
            
            // Starts at base+2. Each post-increment moves to the next slot: with base 100 the six
            // commands target 100+2 through 100+7, which matches execCommand's switch on address
            // minus base minus 1 (cases 1..6).
            int offset=2;
            
            String msg;
            msg="<BL set "+(addressList.get(0)+offset++)+" "+minVal+" >";
            commandQueue.add(msg);
            msg="<BL set "+(addressList.get(0)+offset++)+" "+maxVal+" >";
            commandQueue.add(msg);
            
              msg="<BL set "+(addressList.get(0)+offset++)+" "+txtbetavalue+" >";
            commandQueue.add(msg);
            msg="<BL set "+(addressList.get(0)+offset++)+" "+compensation+" >";
            commandQueue.add(msg);
            
            // The flag is sent as 1 or 0, matching execCommand, which treats any nonzero integer
            // as normally closed.
            if(normallyClosed)
                msg="<BL set "+(addressList.get(0)+offset++)+" "+1+" >";
            else
                msg="<BL set "+(addressList.get(0)+offset++)+" "+0+" >";
            commandQueue.add(msg);
            
            msg="<BL set "+(addressList.get(0)+offset++)+" "+inputIndex+" >";
            commandQueue.add(msg);
            
            
            
            
            // Sends the six queued commands in the order they were added.
            sendMessageQueue(true);
        }
        else
        {
             JOptionPane.showMessageDialog(null, "Another Send is in progress", 
      "Warning",JOptionPane.WARNING_MESSAGE);
        }
         }
          
         }
         // Dropping the dialog makes later setDialogFields calls do nothing until the dialog is
         // opened again.
         propertiesDialog=null;
        
    }
 
    public String getType()
    {
        // Throws ArrayIndexOutOfBoundsException if inputIndex lies outside 0..7, for example after
        // a stored or received type code of 8.
        return ntcUniversal_mPID4[inputIndex];
    }


  @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
         
      
        //Serialize all properties specific to this class
        SceneSerializer.setAttribute(document,nodeElement,"inputType",""+inputIndex);    
        // The strings are written as-is; deserializeNode reads them back under the same attribute
        // names.
        SceneSerializer.setAttribute(document,nodeElement,"minVal",minVal);    
        SceneSerializer.setAttribute(document,nodeElement,"maxVal",maxVal);   
        SceneSerializer.setAttribute(document,nodeElement,"txtbetavalue",txtbetavalue);
        SceneSerializer.setAttribute(document,nodeElement,"compensation",compensation);
        SceneSerializer.setAttributeBool(document,nodeElement,"normallyClosed",normallyClosed);
        //Serialize the simulation parameters
        nodeElement=serializeSimParams(document, nodeElement);
        return nodeElement;
    }
    /**
     * Deserialize from node , all properties for this class
     * Also deserialize the simulation parameters
     * @param node - is the node to be deserialized
     */
    @Override
     public void deserializeNode(Node node) throws Exception
     {
          //Deserialize all properties specific to this class;   
          deviceID=SceneSerializer.getAttributeValue(node,"driverID");
         // A missing or non-numeric inputType falls back to 0 (NTC), but an out-of-range number is
         // kept and makes getType throw on the next line.
         try{
         inputIndex= Integer.parseInt(SceneSerializer.getAttributeValue(node,"inputType"));
         }catch(Exception ex){inputIndex=0;}
         ((nodes.AFONodeWidget)widget).setSubType(deviceID+" - "+getType());
         minVal=SceneSerializer.getAttributeValue(node,"minVal");
         maxVal=SceneSerializer.getAttributeValue(node,"maxVal");
         txtbetavalue=SceneSerializer.getAttributeValue(node,"txtbetavalue");
         compensation=SceneSerializer.getAttributeValue(node,"compensation");
         // Only compensation gets a default when its attribute is absent; minVal, maxVal and
         // txtbetavalue keep whatever getAttributeValue returns.
         if(compensation==null) 
             compensation="0.0";
         normallyClosed=SceneSerializer.getAttributeBoolean(node,"normallyClosed");
         deserializeSimParam(node);
       
     }
    @Override
     public String getConfigString(int devIndex)throws Exception
     {
        String retVal="";
         // The text after the first two characters of deviceID is parsed as a number and reduced
         // by one; for example, if that text is "3" the channel becomes 2.0. Non-numeric text
         // throws NumberFormatException.
         float num=Float.parseFloat(deviceID.substring(2))-1;
        // Held as a float, so the type code prints with a decimal: index 4 appears as "4.0".
        float uiType=inputIndex;
       
       
        // Fields are space-separated in this order: record type, common data, channel, type, min,
        // max, beta, compensation, then 1 or 0 for the normally-closed flag.
        retVal="5 "+getCommonData()+(num)+" "+(uiType)+" "+minVal+" "+maxVal+" "+txtbetavalue+" "+compensation;
        
        if(this.normallyClosed)
        retVal+=" 1";
        else
         retVal+=" 0";
         
        return retVal;
     }
    
    

    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
      // Returns false only for commands not meant for this node; every other path returns true
      // whether or not a field matched.
      if(!isMsgForMe(cmd)) return false;
        
      //If is message for the base address
      if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
      {
          // Commands on the base address go to the shared block handler. Other addresses in the
          // block map to fields through address minus base minus 1.
          parseStandardBlockCmd(cmd);
      }
      else
            {
                //Message for this node , read data fields
            int msgAddress= Integer.parseInt(cmd.getValue("ADDRESS"));
            String value=cmd.getValue("TOKEN3");
            // For example, with base 100 an address of 103 gives case 2 (maxVal). Base+1 gives
            // case 0, which matches no case and only refreshes the dialog.
            switch(msgAddress-addressList.get(0)-1)
            {
                case 1:
                    minVal=value;
                    break;
                case 2:
                    maxVal=value;
                    break;
                    
                    case 3:
                    txtbetavalue=value;
                    
                    break;
                    case 4:
                        compensation=value;
                        break;
                case 5:
                    int valInt=0;
                    try{
                        // A value that cannot be parsed leaves valInt at 0, so the input is
                        // treated as normally open.
                        valInt=Integer.parseInt(value);
                        }catch(Exception ex)
                        {
                            
                        }
                    if(valInt!=0)
                        normallyClosed=true;
                    else
                        normallyClosed=false;
                    break;
                case 6:
                    // Unlike case 5, a non-numeric value here throws out of execCommand, and an
                    // out-of-range number makes getType throw on the next line.
                    inputIndex=Integer.parseInt(value);
                    ((nodes.AFONodeWidget)widget).setSubType(deviceID+" - "+getType());
                    break;
                    
            }
            
            // Shows the received value in the dialog if it is open; otherwise the call does
            // nothing.
            setDialogFields();
            }
     return true;
    }
    
    
    @Override
     public void initSimulation()
     {
         super.initSimulation();
         
         // A new timer is made on each simulation start, after the base class has initialized.
         simInputTimer=new SimTimer();
         simDialog.setTitle(this.deviceID);
         
         
         
     }
    
     @Override
     public void simulate()
     {
         super.simulate();
         
          // Output slot 0 corresponds to the single OUT pin; its value comes from the wave
          // generator and is marked valid on every step.
          SimData out=GetMData(0);
                            double x=this.waveGenerator();
                            
                             out.data=x;
                           out.isValid=true;
                           SetMData(0, out);
         
          // Called after SetMData so connected nodes see this step's value.
          updateSimOutputs();
         
     }
     @Override
     public void showSimulationDialog()
     {
         
         
         createSimulationDialog();
          // The dialog is created first so its second tab can be removed and the first renamed
          // before the base class shows it.
          simDialog.tabbedPaneMain.remove(1);
         simDialog.tabbedPaneMain.setTitleAt(0, "Params");
          
         
         super.showSimulationDialog();
     }
     @Override
     protected void  simDialogClosed()
     {
          super.simDialogClosed();
         
     }
    private String getCoilWebvisorConfig(int boardID,String dsXID,String dsName,String prefix)
    {
       
        String config="";
         // The Webvisor point sits at base+1, the one address in the block that carries no
         // parameter.
         int myAddress=addressList.get(0)+1;
        String tagMnemonic=getComment();
        // Truncation to 45 characters happens before escaping, so an escape sequence is never cut
        // in half.
        if(tagMnemonic.length()>45)
            tagMnemonic=tagMnemonic.substring(0,45);
        tagMnemonic=jsonEscape(tagMnemonic);
        // The xid joins prefix, deviceID, an underscore and the tag, while the name field below
        // has no underscore; getWebvisorHyerarchy builds the same xid string.
        config="{\r\n"
                + "\"xid\":\""+prefix+deviceID+"_"+tagMnemonic+"\",\r\n"
                +"\"loggingType\":\"INTERVAL\",\r\n"
                +"\"intervalLoggingPeriodType\":\"MINUTES\",\r\n"
                +"\"intervalLoggingType\":\"INSTANT\",\r\n"
                +"\"purgeType\":\"YEARS\",\r\n"
                +"\"pointLocator\":{\r\n"
                +"\"range\":\"COIL_STATUS\",\r\n"
                +"\"modbusDataType\":\"BINARY\",\r\n"
                +"\"additive\":0.0,\r\n"
                +"\"bit\":0,\r\n"
                +"\"charset\":\"ASCII\",\r\n"
                +"\"multiplier\":1.0,\r\n"
                +"\"offset\":"+myAddress+",\r\n"
                +"\"registerCount\":0,\r\n"
                +"\"settableOverride\":false,\r\n"
                +"\"slaveId\":"+boardID+",\r\n"
                +"\"slaveMonitor\":false,\r\n"
                +"\"socketMonitor\":false\r\n"
                +"},\r\n"
                +"\"eventDetectors\":[\r\n"
                +"],\r\n"
                +"\"engineeringUnits\":\"\",\r\n"
                +"\"chartColour\":null,\r\n"
                +"\"chartRenderer\":null,\r\n"
                +"\"dataSourceXid\":\""+dsXID+"\",\r\n"
                +"\"defaultCacheSize\":1,\r\n"
                +"\"deviceName\":\""+dsName+"\",\r\n"
                +"\"discardExtremeValues\":false,\r\n"
                +"\"discardHighLimit\":1.7976931348623157E308,\r\n"
                +"\"discardLowLimit\":-1.7976931348623157E308,\r\n"
                +"\"enabled\":false,\r\n"
                +"\"intervalLoggingPeriod\":15,\r\n"
                +"\"name\":\""+prefix+deviceID+tagMnemonic+"\",\r\n"
                +"\"purgePeriod\":1,\r\n"
                +"\"textRenderer\":{\r\n"
                +"\"type\":\"PLAIN\",\r\n"
                +"\"suffix\":\"\"\r\n"
                +"},\r\n"
                +"\"tolerance\":0.0\r\n"
                +"}";
        
        
        // Returns a coil point read as binary with multiplier 1.0, used for the Digital input
        // type.
        return config;
                
    }
    
    private String getHoldingWebVisorConfig(int boardID,String dsXID,String dsName,String prefix)
    {
        String config="";
         int myAddress=addressList.get(0)+1;
        String tagMnemonic=getComment();
        if(tagMnemonic.length()>45)
            tagMnemonic=tagMnemonic.substring(0,45);
        tagMnemonic=jsonEscape(tagMnemonic);
       // Same layout as the coil config, but read as a signed 16-bit holding register.
       config="{\r\n"
                +"\"xid\":\""+prefix+deviceID+"_"+tagMnemonic+"\",\r\n"
                +"\"loggingType\":\"INTERVAL\",\r\n"
                +"\"intervalLoggingPeriodType\":\"MINUTES\","
                +"\"intervalLoggingType\":\"INSTANT\",\r\n"
               +"\"purgeType\":\"YEARS\",\r\n"
                +"\"pointLocator\":{\r\n"
                +"\"range\":\"HOLDING_REGISTER\",\r\n"
                +"\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\",\r\n"
                +"\"additive\":0.0,\r\n"
                +"\"bit\":0,\r\n"
                +"\"charset\":\"ASCII\",\r\n"
                +"\"multiplier\":0.1,\r\n"
                +"\"offset\":"+myAddress+",\r\n"
                +"\"registerCount\":0,\r\n"
                +"\"settableOverride\":false,\r\n"
                +"\"slaveId\":"+boardID+",\r\n"
                +"\"slaveMonitor\":false,\r\n"
                +"\"socketMonitor\":false\r\n"
                +"},\r\n"
                +"\"eventDetectors\":["
                +"],\r\n"
                +"\"engineeringUnits\":\"\",\r\n"
                +"\"chartColour\":null,\r\n"
                 +"\"chartRenderer\":null,\r\n"
                 +"\"dataSourceXid\":\""+dsXID+"\",\r\n"
                 +"\"defaultCacheSize\":1,\r\n"
                 +"\"deviceName\":\""+dsName+"\",\r\n"
                 +"\"discardExtremeValues\":false,\r\n"
                 +"\"discardHighLimit\":1.7976931348623157E308,\r\n"
                 +"\"discardLowLimit\":-1.7976931348623157E308,\r\n"
                 +"\"enabled\":false,\r\n"
                 +"\"intervalLoggingPeriod\":15,\r\n"
                 +"\"name\":\""+prefix+deviceID+tagMnemonic+"\",\r\n"
                 +"\"purgePeriod\":1,\r\n"
                 +"\"textRenderer\":{\r\n"
                 +"\"type\":\"ANALOG\",\r\n"
                 +"\"format\":\"0.0\",\r\n"
                 +"\"suffix\":\"\""
                 + "\r\n},\r\n"
                 +"\"tolerance\":0.0\r\n"
                 +"}";
        
        
        
        return config;
    }
     
    @Override
    public String getWebvisorHyerarchy(int boardID,String dsXID,String dsName,String prefix)
    {
        String config="";
        String tagMnemonic=this.getComment();
        if(tagMnemonic.length()>45)
            tagMnemonic=tagMnemonic.substring(0,45);
        // Builds the quoted xid exactly as in the two point configs, so hierarchy entries refer to
        // the generated points.
        config= "\""+prefix+deviceID+"_"+jsonEscape(tagMnemonic)+"\"";
           
        return config;
    }
    
     /**
      * Returns the Webvisor configuration from the parameters
      * @param boardID
      * @param dsXID
      * @param dsName
      * @param prefix
      * @return the coil configuration for digital inputs, the holding register configuration otherwise
      */
    @Override
     public String getWebVisorConfig(int boardID,String dsXID,String dsName,String prefix)
     {
        Random rand = new Random();
         
        // The choice is made by type name, so only index 4 ("Digital") produces a coil point;
        // every other type, including out-of-range ones that first hit the array bound, goes to
        // the holding register path.
        if(ntcUniversal_mPID4[this.inputIndex].equals("Digital"))
            return this.getCoilWebvisorConfig(boardID, dsXID, dsName,prefix);
        else
        return this.getHoldingWebVisorConfig(boardID, dsXID, dsName,prefix);
     }
 
    
    
   
    
}
