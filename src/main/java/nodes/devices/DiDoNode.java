/*
 * Models a digital input or digital output block on a node scene, with the kind chosen by
 * comparing the category code against the DigitalIN and DigitalOUT block type names. The
 * constructor fixes the pin count and address span, then builds the widget and pins. Inputs on
 * mPID6MX, mPID6ST, mPID9_2017 and mPID9_2017_DSP boards get extra Counter and Reset pins and five
 * addresses. The properties dialog, board commands, board replies, XML save and load, and the
 * board config line all share the address list, the persistent and normally-closed flags and
 * deviceID. Web Visor methods emit Modbus coil point JSON, and the simulation part drives one or
 * two outputs from generated waveforms.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.Locale;
import java.util.ResourceBundle;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription.BoardType;
import nodes.CommonDefinitions.blockTypes;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.SimInputFrame.SIM_IN_TYPES;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;
import sceneManager.AFOPin.E_PinType;

/**
 *
 * Node representing a digital input/ Output
 * Support for WebVisor
 */


public class DiDoNode  extends DeviceNode {

    /**
     * Category code given to the constructor; every branch tests it against the DigitalIN or
     * DigitalOUT names, and a code matching neither builds no widget and no pins.
     */
    private String typeName;
        
    /**
     * Type ids written as the first field of the line built by getConfigString.
     */
    public static final int DIGITAL_IN_ID=3;
    public static final int DIGITAL_OUT_ID=2;

    /**
     * Loaded in the constructor only to choose the locale for the message bundle.
     */
    private AppOptions options = new AppOptions();
    /**
     * Board type copied from the project at construction; it decides the address span, the extra
     * input pins, the dialog check boxes and the simulated channels.
     */
    public BoardType boardtypeproj; // temp card property project
    private BoardType boardType; // temp card property project
    /**
     * Persistent flag of an input; set from the dialog, from the saved XML, or from a board reply
     * at the fourth address, and written into the config line.
     */
    private Boolean persistentData=false;
    /**
     * Normally-closed flag of an input; set from the dialog's second check box, from the XML, or
     * from a board reply at the fifth address.
     */
    private Boolean normallyClosed=false;
             
    /**
     * Constructor order matters: locale, then board type, then block type and address span, and
     * only then the widget, because CreateWidget reads typeName and boardtypeproj.
     */
    public DiDoNode(String ID,String codiceCategoria,String Dev,AFOGraphPinScene graphScene1,Project proj) {
        
        super(ID,codiceCategoria,Dev,graphScene1);
        typeName=codiceCategoria;
                                        
        // read locale information
        options.LoadOptions();

        // language and country come from the options loaded just above; the bundle is then looked
        // up for that locale.
        currentLocale=new Locale(options.language, options.country);
        message=ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
                        
        // Must not be null, since every later board check calls equals on it.
        boardtypeproj=proj.getBoardType();
          
        if (typeName.equals(blockTypes.DigitalIN.toString()))
        {
            blockType=blockTypes.DigitalIN;
            
            // Only these four boards give an input the Reset input and Counter output, so one
            // input pin and five addresses.
            if (boardtypeproj.equals(BoardType.mPID6MX) || boardtypeproj.equals(BoardType.mPID6ST) || boardtypeproj.equals(BoardType.mPID9_2017)  
                || boardtypeproj.equals(BoardType.mPID9_2017_DSP))
            {  
                // we have an input card
                numberOfInputs=1;
                
                // we have 5 address allocated for the card
                addressSpace=5;

            } else {
                // Other boards: no input pins, and two addresses covering the block status and the
                // value.
                numberOfInputs=0;
                // we have 2 address allocated for the card
                addressSpace=2;
            }
            
            CreateWidget();
            createCodici();
        } else if (typeName.equals(blockTypes.DigitalOUT.toString()))
        {
            blockType=blockTypes.DigitalOUT;
            // Three inputs to match the three input pins OUT1, Auto and SetMan made in
            // CreateWidget.
            numberOfInputs=3;
                           
            // we have 3 address allocated for the card
            addressSpace=3;
            
            CreateWidget();
            createCodici();
            // Appended after createCodici so these two entries follow the ones it adds.
            codici.add("Value");
            codici.add("Manual");
        }
  
    }


     
    /**
     * Get the address typed in the properties dialog
     */
    public String getAddress() {
        // Reads the raw text of the address field, so it only works while propertiesDialog is set;
        // showPropertiesDialog parses the result with Integer.parseInt, so non-numeric text throws
        // there.
        String newAddress="";
                        
        newAddress=((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
        return(newAddress);
    }


     /**
     * get values for DI Web Visor config
     * @param dsXID Web Visor Data Source XID
     * @param dsName Web Visor Data Source Name
     * @return JSON config string
     */
    private String getDIWebVisorConfig(int boardID,String dsXID,String dsName,String prefix)
    {
        
        String config="";
        
        // The Modbus offset is the first address plus one, e.g. base address 100 gives offset 101;
        // addressList must not be empty.
        int myAddress=addressList.get(0)+1;   
    
        // Built by string concatenation: the comment goes through jsonEscape, while prefix, dsXID
        // and dsName are inserted as given. xid and name get the same value, prefix + deviceID +
        // "_" + comment, and this input point logs every 15 minutes with settableOverride false.
        config = "{\r\n" +
                "\"xid\":\""+prefix+deviceID+"_"+jsonEscape(getComment())+"\",\r\n" +
                "\"loggingType\":\"INTERVAL\",\r\n" +
                "\"intervalLoggingPeriodType\":\"MINUTES\",\r\n" +
                "\"intervalLoggingType\":\"INSTANT\",\r\n" +
                "\"purgeType\":\"YEARS\",\r\n" +
                "\"pointLocator\":{\r\n" +
                "\"range\":\"COIL_STATUS\",\r\n" +
                "\"modbusDataType\":\"BINARY\",\r\n" +
                "\"additive\":0.0,\r\n" +
                "\"bit\":0,\r\n" +
                "\"charset\":\"ASCII\",\r\n" +
                "\"multiplier\":1.0,\r\n" +
                "\"offset\":"+myAddress+",\r\n" +
                "\"registerCount\":0,\r\n" +
                "\"settableOverride\":false,\r\n" +
                "\"slaveId\":"+boardID+",\r\n" +
                "\"slaveMonitor\":false,\r\n" +
                "\"socketMonitor\":false\r\n" +
                "},\r\n" +
                "\"eventDetectors\":[\r\n" +
                "],\r\n" +
                "\"engineeringUnits\":\"\",\r\n" +
                "\"chartColour\":null,\r\n" +
                "\"chartRenderer\":null,\r\n" +
                "\"dataSourceXid\":\""+dsXID+"\",\r\n" +
                "\"defaultCacheSize\":1,\r\n" +
                "\"deviceName\":\""+dsName+"\",\r\n" +
                "\"discardExtremeValues\":false,\r\n" +
                "\"discardHighLimit\":1.7976931348623157E308,\r\n" +
                "\"discardLowLimit\":-1.7976931348623157E308,\r\n" +
                "\"enabled\":false,\r\n" +
                "\"intervalLoggingPeriod\":15,\r\n" +
                "\"name\":\""+prefix+deviceID+"_"+jsonEscape(getComment())+"\",\r\n" +
                "\"purgePeriod\":1,\r\n" +
                "\"textRenderer\":{\r\n" +
                "\"type\":\"PLAIN\",\r\n" +
                "\"suffix\":\"\"\r\n" +
                "},\r\n" +
                "\"tolerance\":0.0\r\n" +
                "}";
                       
        return(config);
           
    }
    
    /**
     * get values for DO Web Visor config
     * @param dsXID Web Visor Data Source XID
     * @param dsName Web Visor Data Source Name
     * @return JSON config string
     */
    private String getDOWebVisorConfig(int boardID,String dsXID,String dsName,String prefix)
    {
        
        String config="";
        
        int myAddress=addressList.get(0)+1;   
    
        // Same point layout as the input version; the only differences are ON_CHANGE logging and
        // settableOverride true, so an output point can be written.
        config = "{\r\n" +
                "\"xid\":\""+prefix+deviceID+"_"+jsonEscape(getComment())+"\",\r\n" +
                "\"loggingType\":\"ON_CHANGE\",\r\n" +
                "\"intervalLoggingPeriodType\":\"MINUTES\",\r\n" +
                "\"intervalLoggingType\":\"INSTANT\",\r\n" +
                "\"purgeType\":\"YEARS\",\r\n" +
                "\"pointLocator\":{\r\n" +
                "\"range\":\"COIL_STATUS\",\r\n" +
                "\"modbusDataType\":\"BINARY\",\r\n" +
                "\"additive\":0.0,\r\n" +
                "\"bit\":0,\r\n" +
                "\"charset\":\"ASCII\",\r\n" +
                "\"multiplier\":1.0,\r\n" +
                "\"offset\":"+myAddress+",\r\n" +
                "\"registerCount\":0,\r\n" +
                "\"settableOverride\":true,\r\n" +
                "\"slaveId\":"+boardID+",\r\n" +
                "\"slaveMonitor\":false,\r\n" +
                "\"socketMonitor\":false\r\n" +
                "},\r\n" +
                "\"eventDetectors\":[\r\n" +
                "],\r\n" +
                "\"engineeringUnits\":\"\",\r\n" +
                "\"chartColour\":null,\r\n" +
                "\"chartRenderer\":null,\r\n" +
                "\"dataSourceXid\":\""+dsXID+"\",\r\n" +
                "\"defaultCacheSize\":1,\r\n" +
                "\"deviceName\":\""+dsName+"\",\r\n" +
                "\"discardExtremeValues\":false,\r\n" +
                "\"discardHighLimit\":1.7976931348623157E308,\r\n" +
                "\"discardLowLimit\":-1.7976931348623157E308,\r\n" +
                "\"enabled\":false,\r\n" +
                "\"intervalLoggingPeriod\":15,\r\n" +
                "\"name\":\""+prefix+deviceID+"_"+jsonEscape(getComment())+"\",\r\n" +
                "\"purgePeriod\":1,\r\n" +
                "\"textRenderer\":{\r\n" +
                "\"type\":\"PLAIN\",\r\n" +
                "\"suffix\":\"\"\r\n" +
                "},\r\n" +
                "\"tolerance\":0.0\r\n" +
                "}";
                       
        return(config);
           
    }
    
    /**
     * get values for Digital Web Visor config
     * @param dsXID Web Visor Data Source XID
     * @param dsName Web Visor Data Source Name
     * @return JSON config string
     */
    @Override
    public String getWebVisorConfig(int boardID,String dsXID,String dsName,String prefix)
    {           
        // Any typeName other than DigitalOUT gets the input config.
        if (typeName.equals(blockTypes.DigitalOUT.toString()))  
        {
            return (getDOWebVisorConfig(boardID,dsXID,dsName,prefix));
        } else {
            return (getDIWebVisorConfig(boardID,dsXID,dsName,prefix));
        }
        
    }
    
    /**
     * get the Web Visor hierarchy entry for this node
     * @param dsXID Web Visor Data Source XID
     * @param dsName Web Visor Data Source Name
     * @return quoted point name
     */
    @Override
    public String getWebvisorHyerarchy(int boardID,String dsXID,String dsName,String prefix)
    {           
        
        String config="";
        
        // The same text as the point's xid and name, wrapped in quotes, so the hierarchy entry
        // names the point built by getWebVisorConfig.
        config = "\""+prefix+deviceID+"_"+jsonEscape(getComment())+"\"";               
           
        return(config);
        
    }
    

 /**
     * Create node widget
     */
    
    
    private void CreateWidget() {
       
        // The widget is created and the node registered with the scene before any pin, since each
        // pin's widget comes from addPin on this widget.
        widget=new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName(typeName);
        
        
        (getScene()).addNode(this);
            
        
        if (typeName.equals(blockTypes.DigitalOUT.toString()))
        {
            
            
            // Adding Scene pins
            String pinLabel="OUT1";
            // Pin ids come from the scene-wide counter, pre-incremented, so on a scene whose
            // counter is 0 this pin is "pin1"; each pin takes one number.
            String pinID="pin"+ ++((AFOGraphPinScene)scene).pinIDCounter;
            // An output block takes only input pins; its labels (OUT1, Auto, SetMan) differ from
            // the ID strings IN1, IN2, IN3 given in that order.
            AFOPin newPin=new AFOPin(pinID,pinLabel,E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN1");
            pinList.add(newPin);
            getScene().addPin(this, newPin);
            
        
        
            // Second input, ID string IN2.
            pinLabel="Auto";
            pinID="pin"+ ++((AFOGraphPinScene)scene).pinIDCounter;
            newPin=new AFOPin(pinID,pinLabel,E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN2");
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        
        
        
            // Third input, ID string IN3.
            pinLabel="SetMan";
            pinID="pin"+ ++((AFOGraphPinScene)scene).pinIDCounter;
            newPin=new AFOPin(pinID,pinLabel,E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("IN3");
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        
            
        } else if (typeName.equals(blockTypes.DigitalIN.toString()))
        {
             // Adding Scene pins
            String pinLabel="IN1";
            String pinID="pin"+ ++((AFOGraphPinScene)scene).pinIDCounter;
            // An input block's first pin is an output, labelled IN1 with ID string OUT1.
            AFOPin newPin=new AFOPin(pinID,pinLabel,E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("OUT1");
            pinList.add(newPin);
            getScene().addPin(this, newPin);
            
            // Same board list as the constructor, so the one extra input pin here matches
            // numberOfInputs 1 there.
            if (boardtypeproj.equals(BoardType.mPID6MX) || boardtypeproj.equals(BoardType.mPID6ST) || boardtypeproj.equals(BoardType.mPID9_2017) 
                    || boardtypeproj.equals(BoardType.mPID9_2017_DSP))
            {
                   // Adding Scene pins
                pinLabel="Counter";
                pinID="pin"+ ++((AFOGraphPinScene)scene).pinIDCounter;
                newPin=new AFOPin(pinID,pinLabel,E_PinType.PIN_OUTPUT);
                newPin.setAsBusPin(false);
                newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
                newPin.setPinIDString("OUT2");
            
                pinList.add(newPin);
                getScene().addPin(this, newPin);
            
                pinLabel="Reset";
                pinID="pin"+ ++((AFOGraphPinScene)scene).pinIDCounter;
                newPin=new AFOPin(pinID,pinLabel,E_PinType.PIN_INPUT);
                newPin.setAsBusPin(false);
                newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
                // Reset is the node's only input pin, so it takes ID string IN1 even though the
                // status output is labelled IN1.
                newPin.setPinIDString("IN1");
            
                pinList.add(newPin);
                getScene().addPin(this, newPin);
             
            }          
            
         }
         // Called after the pins exist; the subtitle depends only on deviceID and the board type.
         setSubType();
         
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }

    /**
     * Define node Sub type 
     */
    private void setSubType() {
        
        // Any exception in the relabelling, such as a non-digit last character or an empty
        // deviceID, falls back to showing deviceID unchanged.
        try {
            if (!deviceID.equalsIgnoreCase("None"))
            {
                              
               
            
                // On these two boards channels above 3 are relabelled: an id ending in '5' parses
                // to 5 and shows "O2", while one ending in '2' keeps its own id.
                if (boardtypeproj.equals(BoardType.mPID4DSP_2014_1) || boardtypeproj.equals(BoardType.mPID4DSP_2014_2) )
                {
                    float num=Float.parseFloat(deviceID.substring((deviceID.length())-1));
                    if (num<=3)
                    {
                        ((AFONodeWidget)widget).setSubType(deviceID);
                    } else {
                        ((AFONodeWidget)widget).setSubType("O"+(int)(num-3));
                    }
                } else {
                    ((AFONodeWidget)widget).setSubType(deviceID);
        
                }
            } else {
                ((AFONodeWidget)widget).setSubType(deviceID);
            }
        } catch (Exception ex)
        {
            ((AFONodeWidget)widget).setSubType(deviceID);
         }
}

      /**
     * Create properties dialog
     */
    private void CreatePropertiesDialog() {
               
            // A new dialog is built on every call; the combo holds only the current deviceID, so
            // the device cannot be switched here.
            propertiesDialog=new SimplePropertiesDlg(null,true,deviceID,this);

            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(deviceID);
            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
            
            // Inputs hide the value field; only the four boards with a counter show the Persistent
            // Data and Normally Closed boxes.
            if (typeName.equals(blockTypes.DigitalIN.toString()))
            {
               if (boardtypeproj.equals(BoardType.mPID6MX) || boardtypeproj.equals(BoardType.mPID6ST) || boardtypeproj.equals(BoardType.mPID9_2017) 
                       || boardtypeproj.equals(BoardType.mPID9_2017_DSP))
               {
                    ((SimplePropertiesDlg)propertiesDialog).chkBox.setVisible(true);
                    ((SimplePropertiesDlg)propertiesDialog).chkBox.setText("Persistent Data");

                    ((SimplePropertiesDlg)propertiesDialog).chkBox2.setVisible(true);
                    ((SimplePropertiesDlg)propertiesDialog).chkBox2.setText("Normally Closed");
               }
                           
               ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
               ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
                       
            } else if (typeName.equals(blockTypes.DigitalOUT.toString()))
            {
               ((SimplePropertiesDlg)propertiesDialog).chkBox.setVisible(true);
               ((SimplePropertiesDlg)propertiesDialog).chkBox.setText("Manual operation");
            }
            
        
    }
        
           
    /**
     * Builds the dialog, asks the board for current values, shows the dialog and, on an accepted
     * change, rebuilds the address list, stores the flags and, when connected, writes the new
     * settings to the board.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        
        // Created before requestData so that replies reaching execCommand find propertiesDialog
        // set and can fill its fields.
        CreatePropertiesDialog();
      
        requestData();
        
        if (typeName.equals(blockTypes.DigitalIN.toString()))
        {
            ((SimplePropertiesDlg)propertiesDialog).chkBox.setSelected(persistentData);
            ((SimplePropertiesDlg)propertiesDialog).chkBox2.setSelected(normallyClosed);
        }
        

        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedItem(deviceID);
        ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
       
        // modify options according to connection status

        if (typeName.equals(blockTypes.DigitalIN.toString()))
        {
            // While connected the persistent box is locked; the normally-closed box stays
            // editable.
            if (kernel!=null && kernel.isConnected())
            {
               ((SimplePropertiesDlg)propertiesDialog).chkBox.setEnabled(false); 
            } else {
                ((SimplePropertiesDlg)propertiesDialog).chkBox.setEnabled(true);
            }
        }
        
        // The code after this reads the dialog's result, so it relies on setVisible returning only
        // after the dialog is closed.
        propertiesDialog.setVisible(true);
        
        // if user clicked Ok button
        if ((((SimplePropertiesDlg)propertiesDialog).getReturnStatus()==1) && (((SimplePropertiesDlg)propertiesDialog).fieldChanged==true)) {

            // Reached only when return status is 1 and a field changed; otherwise nothing is
            // stored or sent.
            scene.sceneChanged();
            
            // The address is parsed before the list is cleared, so bad text throws and leaves the
            // old list. Otherwise the list becomes addressSpace consecutive addresses, e.g. base
            // 40 on an mPID6MX input gives 40, 41, 42, 43, 44.
            int baseAddress=Integer.parseInt(getAddress());
            addressList.clear();

            for (int i=0;i<addressSpace;i++)
            {
                addressList.add(baseAddress+i);
                
            }
        
            // The list size decides below whether a fifth address exists for the normally-closed
            // write.
            int addressL=addressList.size();
            propertiesDialog.setVisible(false);
            
            if (typeName.equals(blockTypes.DigitalIN.toString()))
            {
                // Flags are stored from the dialog whether or not the board is connected.
                persistentData=((SimplePropertiesDlg)propertiesDialog).chkBox.isSelected();
                normallyClosed=((SimplePropertiesDlg)propertiesDialog).chkBox2.isSelected();
            }
            
   
            // The queue is cleared first so that only these writes go out.
            if (kernel!=null && kernel.isConnected())
            {
                // send commands to board
                commandQueue.clear();
          
                // send input value
                int valInt=0;
                // The value text must parse as a float; its integer part picks 0.0 or 1.0, e.g.
                // "0.7" truncates to 0 and sends 0.0, while "2" or "-1" sends 1.0.
                String msg="<BL set "+addressList.get(1)+" ";
                String val=((SimplePropertiesDlg)propertiesDialog).txtValue.getText();

                valInt=(int)Float.parseFloat(val);
                if (valInt==0) {
                    msg+="0.0";
                    
                } else {
                    msg+="1.0";
                }
         
                msg+=" >";  
                commandQueue.add(msg);
                
                if (typeName.equals(blockTypes.DigitalOUT.toString()))
                {
                    // send manual operation status from check box
                    msg="<BL set "+addressList.get(2)+" ";
                    // Output blocks write the manual-operation box as 1.0 or 0.0 to the third
                    // address.
                    if (((SimplePropertiesDlg)propertiesDialog).chkBox.isSelected())
                    {
                        msg+="1.0";
                        
                    } else {
                        msg+="0.0";
                    }

                    msg+=" >";
                    commandQueue.add(msg);

                } else if (addressL>4) {
                    // send normally closed bool parameter
                    msg="<BL set "+addressList.get(4)+" ";
                    // Inputs with at least five addresses, which means the four counter boards,
                    // write the normally-closed box to the fifth address; the persistent flag is
                    // not sent from here.
                    if (((SimplePropertiesDlg)propertiesDialog).chkBox2.isSelected())
                    {
                        msg+="1.0";
                        
                    } else {
                        msg+="0.0";
                    }

                    msg+=" >";
                    commandQueue.add(msg);
                }
                // All queued writes are sent together after the queue is filled.
                sendMessageQueue(true);
                
             }
        }
        
        // Cleared so that later replies in execCommand stop writing into a closed dialog.
        propertiesDialog=null;
    }

    // saves and loads object data
    
     @Override
    public Element  serializeNode(Document doc, Element nodeElement) throws Exception
    {
         // PersistentData is stored as the text "true" or "false" and read back with
         // Boolean.parseBoolean; NormallyClosed uses the serializer's bool helpers on both sides.
         SceneSerializer.setAttribute(doc, nodeElement, "PersistentData", persistentData.toString());
         SceneSerializer.setAttributeBool(doc, nodeElement, "NormallyClosed", normallyClosed);
      
         serializeSimParams(doc, nodeElement);
         
         return(nodeElement);
     }
    
     @Override
    public void deserializeNode(Node nde) throws Exception {
      
       
       // deviceID is restored from the driverID attribute first, then the subtitle is refreshed
       // because it is derived from it.
       deviceID=SceneSerializer.getAttributeValue(nde,"driverID");

       setSubType();
       
       try
       {
           // A missing PersistentData attribute means false.
           String strVal=SceneSerializer.getAttributeValue(nde,"PersistentData");
           if (strVal==null)
           {
               persistentData=false;
           } else {
               persistentData=Boolean.parseBoolean(strVal);
           }
    
           // If reading this attribute throws, the catch resets only persistentData;
           // normallyClosed keeps its previous value.
           normallyClosed=SceneSerializer.getAttributeBoolean(nde,"NormallyClosed");
       } catch (Exception ex)
       {
           // fall back to non persistent data
           persistentData=false;
       }
       
       // Simulation settings are restored last, even when the flag parsing failed.
       deserializeSimParam(nde);

    }
    
    
    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        // The config line is the type id (DIGITAL_IN_ID 3 or DIGITAL_OUT_ID 2), then the common
        // data, the channel index, the persistent flag and the normally closed flag. For example:
        // "3 <common>3.0 1.0 0.0". The board reads these fields by position, so their order must
        // not change.
        String retVal="";
    
        
        if (typeName.equals(blockTypes.DigitalIN.toString()))        
        {
            retVal+=DIGITAL_IN_ID+" ";
        } else
        {
            retVal+=DIGITAL_OUT_ID+" ";
        }
        
        // The channel index is the last character of deviceID minus one, kept as a float: an id
        // ending in '3' gives 2.0, printed as "2.0". A non-digit last character throws
        // NumberFormatException out of this method.
        float num=Float.parseFloat(deviceID.substring((deviceID.length())-1))-1;
              
        // No separator is added between the common data and the channel index here.
        retVal+=super.getCommonData();
        retVal+=num;
        
        // Each flag adds a space and then 1.0 or 0.0.
        if (persistentData==true)
        {
            retVal+=" 1.0";
        } else
        {
            retVal+=" 0.0";
        }
        
         if (normallyClosed==true)
        {
            retVal+=" 1.0";
        } else
        {
            retVal+=" 0.0";
        }
        
        return(retVal);
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        
    }
    
    /**
     * Returns false for commands not addressed to this node and true for any it accepts, even when
     * the address matches none of its slots.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        if (!isMsgForMe(cmd))
        {
            return(false);
        }
        
        int msgAddr=0;
        
        // ADDRESS must be an integer string, or parseInt throws out of this method.
        msgAddr=Integer.parseInt(cmd.getValue("ADDRESS"));
        
        
        // Slots by position in addressList: 0 block status, 1 value, 2 manual mode, 3 persistent
        // mode, 4 normally closed.
        if (msgAddr==addressList.get(0))
        {
            parseStandardBlockCmd(cmd);
            
            if (blockType.equals(blockTypes.DigitalOUT))
            {
                String tempVal;
                // An output shows its OUT1 value in the subtitle, replacing the label from
                // setSubType until the subtitle is set again.
                tempVal=cmd.getValue("OUT1");
        
                ((AFONodeWidget)widget).setSubType(deviceID+" -- Val: "+tempVal);
                // Revalidates the scene so the new subtitle is laid out.
                scene.validate();
            }
            
        } else if (msgAddr==addressList.get(1))
        {
            /* it's a fetch input message.. we just update the properties dialog 
            if available. we discard the command */
            if (propertiesDialog!=null)
            {
                ((SimplePropertiesDlg)propertiesDialog).txtValue.setText(cmd.getValue("TOKEN3"));
            }
        } else if (msgAddr==addressList.get(2))
        {
            /* it's a fetch manual operation mode for digital OUTs... we just update the properties dialog 
            if available. we discard the command */
                       
            Integer value=Integer.parseInt(cmd.getValue("TOKEN3"));
            
            // TOKEN3 must be an integer; 1 ticks the manual box and any other value clears it, and
            // only output blocks with an open dialog are affected.
            if (blockType.equals(blockTypes.DigitalOUT) && propertiesDialog!=null)
            {
                ((SimplePropertiesDlg)propertiesDialog).chkBox.setSelected(value==1);
            }
            
        } else if (msgAddr==addressList.get(3))
        {
            /* it's a fetch persistent mode for digital INs... we store it and update the properties dialog 
            if available */
                       
            Integer value=Integer.parseInt(cmd.getValue("TOKEN3"));
            
            // For inputs the reply is stored even with no dialog open; 1 means persistent and any
            // other value means not.
            if (blockType.equals(blockTypes.DigitalIN))
            {
                persistentData=value==1;
             
                if (propertiesDialog!=null)
                {
                    ((SimplePropertiesDlg)propertiesDialog).chkBox.setSelected(persistentData);
                }
            
            }
            
        } else if (msgAddr==addressList.get(4))
        {
            /* it's a fetch normally closed mode for digital INs... we store it and update the properties dialog 
            if available */  
            Integer value=Integer.parseInt(cmd.getValue("TOKEN3"));
            
            // Same rule for the normally-closed flag: 1 sets it, any other integer clears it.
            if (blockType.equals(blockTypes.DigitalIN))
            {
                normallyClosed=value==1;
             
                if (propertiesDialog!=null)
                {
                    ((SimplePropertiesDlg)propertiesDialog).chkBox2.setSelected(normallyClosed);
                }
            
            }
         
        }
                        
        return(true);
    }
    
    
   //----------------------------------------------------------------------------------
    // Simulator data
    //-----------------------------------------------------------------------------------

    private SIM_IN_TYPES simInputType1=SIM_IN_TYPES.Costant;
    /**
     * Settings of the second simulated channel (data index 1), kept as the dialog's text and
     * parsed on every step, so non-numeric text throws NumberFormatException there. With the
     * default constant type the channel outputs the amplitude, 1.0.
     */
    private String simInputPeriod1="60.0";
    private String simInputAmplitude1="1.0";
    private String simInputOffset1="0.0";
        
    @Override
    public void initSimulation()
    {
        super.initSimulation();
            // A new timer restarts the elapsed time that drives the waveforms; simulate reads it,
            // so this must run first.
            simInputTimer=new SimTimer();
        
    }
      
    @Override
    public void simulate()
    {
        super.simulate();
        
        // Only input blocks produce simulated outputs; for outputs only the base class step runs.
        if (blockType.equals(blockTypes.DigitalIN))
        {
            if (boardtypeproj.equals(BoardType.mPID6MX) || boardtypeproj.equals(BoardType.mPID6ST) || boardtypeproj.equals(BoardType.mPID9_2017)
                    || boardtypeproj.equals(BoardType.mPID9_2017_DSP))
            {
                
                double inVal=0.0;
                // Input 0 is the Reset pin, the node's only input, and an unconnected Reset counts
                // as 0.0.
                if (isInputConnected(0))
                    inVal=inputData.get(0).data;
                
                // Both data channels are fetched, changed and written back with SetMData.
                SimData out=GetMData(0);
                SimData out1=GetMData(1);
                
                // On mPID6MX, mPID6ST and mPID9 boards, a nonzero value on the connected Reset input
                // forces both outputs to 0. Otherwise both channels follow their simulated
                // waveforms.
                if (inVal!=0.0)
                {
                    out.data=0;
                    out.isValid=true;
                    out1.data=0;
                    out1.isValid=true;
                } else {

                    double x;
                    x=waveGenerator();
                    out.data=x;
                    out.isValid=true;
                    
                    x=waveGenerator1();
                    out1.data=x;
                    out1.isValid=true;
                    
                }
                            
                SetMData(0, out);
                SetMData(1, out1);
                
            } else {
                // Boards without a counter simulate only the status channel.
                SimData out=GetMData(0);

                double x;
                x=waveGenerator();
                out.data=x;
                out.isValid=true;
            
                SetMData(0, out);
            }
            
        
            // Runs after SetMData so the outputs show this step's values.
            updateSimOutputs();
        }
        
     }
    
    /**
     * Generates the second channel's value from the elapsed time t in seconds, converting the
     * phase k*t*360/period to radians. Examples: a sinusoid at t = period/4 gives sin(90°) = 1, so
     * amplitude plus offset. A period of 0 yields NaN for all but the constant type, and an
     * unknown type returns 0.0.
     */
    double waveGenerator1()
    {
        double x=0.0;
        int nOfSines=1;
        
        double period=Double.parseDouble(simInputPeriod1);
        if (simInputType1==SIM_IN_TYPES.SawTooth1)
        {
            // Sum over 50 harmonics of (-1)^(k+1) sin(k*phase)/k, scaled by 2/π, gives a rising
            // sawtooth of roughly ±1 before amplitude and offset are applied.
            nOfSines=50;
            double t=simInputTimer.GetTimeElapsed()/1000.0;
            for (int k = 1; k <= nOfSines; k++)
            { 
                x += (Math.pow(-1, k + 1))*(Math.sin(Math.toRadians(k*t*360/period))) / k; 
            }
            
            x=x*2/Math.PI;
            
            x=x*Double.parseDouble( simInputAmplitude1)+Double.parseDouble( simInputOffset1);
            
        } else if (simInputType1==SIM_IN_TYPES.SawTooth2)
        {
            nOfSines=50;
            double t=simInputTimer.GetTimeElapsed()/1000.0;
            for (int k = 1; k <= nOfSines; k++)
            { 
                x += (Math.pow(-1, k + 1))*(Math.sin(Math.toRadians(k*t*360/period))) / k; 
            }
            
            x=x*2/Math.PI;
            
            // The mirrored sawtooth: only the scaled wave is negated, not the offset.
            x=-1.0*x*Double.parseDouble( simInputAmplitude1)+Double.parseDouble( simInputOffset1);
        }            
        else if (simInputType1==SIM_IN_TYPES.Sinusoidal)
        {
            double t=simInputTimer.GetTimeElapsed()/1000.0;
            x=Math.sin(Math.toRadians(t*360/period));
            
           x=x*Double.parseDouble( simInputAmplitude1)+Double.parseDouble( simInputOffset1);
            
        }  else if (simInputType1==SIM_IN_TYPES.Costant)
        {
            // A constant returns the amplitude alone; the offset is ignored.
            x=Double.parseDouble( simInputAmplitude1);
        } else if (simInputType1==SIM_IN_TYPES.Triangle)
        {
            // Odd harmonics 1, 3, …, 51 (k from 0 to 25) with alternating signs and 1/(2k+1)²
            // weights, scaled by 8/π², give a triangle peaking at ±1 at a quarter period.
            nOfSines=25;
            double t=simInputTimer.GetTimeElapsed()/1000.0;
            for (int k = 0; k <= nOfSines; k++)
            { 
               x += (Math.pow(-1, k ))*(Math.sin(Math.toRadians((2*k+1)*t* 360 / period))) / (Math.pow((2 * k + 1), 2));
            }
            
            x=x*8/Math.pow(Math.PI,2); 
            
            x=x*Double.parseDouble( simInputAmplitude1)+Double.parseDouble( simInputOffset1);
            
        } else if (simInputType1==SIM_IN_TYPES.Square)
        {
            nOfSines=50;
            double t=simInputTimer.GetTimeElapsed()/1000.0;
            // Odd harmonics 1, 3, …, 49 summed as sin/k approach π/4 ≈ 0.785 on a plateau, so the
            // ±0.75 threshold snaps most of each half-period to ±1; values near the edges stay
            // unsnapped.
            for (int k = 1; k <= nOfSines; k+=2)
            { 
               x += Math.sin(Math.toRadians(k*t* 360 / period))/ k;
            }
            
            if (x>0.75) 
            {
                x=1;
            } else if (x<-0.75) 
            {
                x=-1;
            }
            
            x=x*Double.parseDouble( simInputAmplitude1)+Double.parseDouble( simInputOffset1);
                    
        } 
                        
        return(x);
    }
    
    /**
     * Loads the second channel's settings into the dialog, adjusts tabs and wave choices for the
     * block kind, then lets the base class finish.
     */
    @Override
    public void showSimulationDialog()
    {
        createSimulationDialog();
        
        simDialog.setTitle(deviceID);
        simDialog.comboWaveType1.setSelectedItem(simInputType1);
        simDialog.txtAmplitude1.setText(simInputAmplitude1);
        simDialog.txtOffset1.setText(simInputOffset1);
        simDialog.txtPeriod1.setText(simInputPeriod1);
        
        if (typeName.equals(blockTypes.DigitalIN.toString()))
        {
            // Only mPID9 boards keep both tabs, titled Status and Count; all other boards drop tab
            // 1 and rename tab 0.
            if (boardtypeproj.equals(BoardType.mPID9_2017) || boardtypeproj.equals(BoardType.mPID9_2017_DSP))
            {
                simDialog.tabbedPaneMain.setTitleAt(0,"Status");

                simDialog.tabbedPaneMain.setTitleAt(1,"Count");
            } else
            {
                simDialog.tabbedPaneMain.remove(1);
                simDialog.tabbedPaneMain.setTitleAt(0,"Params");
                
            }
           
            // For inputs the first channel is limited to Costant and Square.
            simDialog.comboWaveType.removeAllItems();
            simDialog.comboWaveType.addItem(SIM_IN_TYPES.Costant);
         
            simDialog.comboWaveType.addItem(SIM_IN_TYPES.Square);
                        
            
        } else 
            if (typeName.equals(blockTypes.DigitalOUT.toString()))
            {
                // Output blocks get a cleared dialog.
                cleanSimDialog();
            }
        
           
        // Called last so the base class works on the already adjusted dialog.
        super.showSimulationDialog();
            
        
    }
    
    @Override
    protected void simDialogClosed()
    {
        // Only input blocks read the second channel back; output blocks keep their previous
        // values.
        if (blockType.equals(blockTypes.DigitalIN))
        {
            super.simDialogClosed();
            
            // Stored as the dialog's raw text; nothing is parsed until the next simulate step.
            simInputType1=(SIM_IN_TYPES)simDialog.comboWaveType1.getSelectedItem();

            simInputAmplitude1=simDialog.txtAmplitude1.getText();
            simInputOffset1=simDialog.txtOffset1.getText();
            simInputPeriod1=simDialog.txtPeriod1.getText();
        }

    }
    
    
}
