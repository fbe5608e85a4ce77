/*
 * Defines a diagram device node whose settings are a table of rows (address, continuous-write
 * flag, comment, simulation parameters, pin reference), and keeps the node's input pins in step
 * with that table, two input pins per row. The properties dialog edits a copy of the table; on
 * confirmation the copy replaces the table, and the pins are either rebuilt from scratch or pruned
 * and extended. Serialization writes the rows as XML child elements, and deserialization rebuilds
 * the table and every pin from them. The table also feeds the device config string, the per-row
 * set commands and the simulation frame, which edits the simulation columns and writes them back
 * by row index.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;
import nodes.gui.TeleportStationDialog;

import org.netbeans.api.visual.widget.LabelWidget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

//============================================================================
/**
 * Teleport Station node
 * 
 * Every row of the table adds an enable input pin ("EN-" + comment) and a value input pin to the node.
 */
public class TeleportStation extends DeviceNode implements ActionListener {
     
    /**
     * Working table of the node. Columns 0 to 7 are Addr., ConWr, Comment, SimType, SimAmplitude,
     * SimOffset, SimPeriod and PinID. Column 7 holds the value-input AFOPin created for the row,
     * or null until one is made.
     */
    private DefaultTableModel tableModel;
    
    /**
     * Node label passed to the constructor; createWidget shows it as the widget name.
     */
    private String typeName;
    private static AppOptions options = new AppOptions();
    public BoardsTypesAndDescription.BoardType   boardtypeproj;

    /**
     * Kept as text because it is copied straight to and from the dialog field, the XML attribute
     * and the config string; 5000 is also the fallback when the attribute is missing on load.
     */
    private String commIntervalMs = "5000"; 
     /**
      * Same string handling as commIntervalMs, with "0" as the default and as the load fallback.
      */
     private String writeDelayOnStart = "0";
    private int nOfOut=0;
    
    /**
     * Written as the first token of getConfigString.
     */
    public final static int   blockID   = 58;    

    //------------------------------------------------------------------------
    public TeleportStation(String id,      // string ID = "noded0", "noded1" ....
                          String label,                             // node label/name
                          AFOGraphPinScene scene,
                          Project proj) {
        
        // Starts with no inputs; pins are only created from table rows later, by createAllPins or
        // updatePins_Ex.
        super(id, label, "Teleport Station", scene);
        typeName = label;
        blockType = CommonDefinitions.blockTypes.TeleportStation;
        numberOfInputs = 0;
        
        tableModel = new DefaultTableModel(new Object[][] {},
                new String[] {
                    "Addr.", "ConWr","Comment","SimType","SimAmplitude","SimOffset","SimPeriod", "PinID" 
                }) {
                // Maps each column index to its class so a JTable shows column 1 as a checkbox.
                // The order must match the eight column names above.
                Class[] types = new Class[]{Integer.class, Boolean.class,  String.class , String.class, String.class, String.class, String.class , AFOPin.class };
                @Override
                public Class getColumnClass(int columnIndex) {
                    return types[columnIndex];
                }
            };;
        // The widget has to exist before any pin is added, because addIOPin attaches pin widgets
        // to it.
        setConnectionStatus(false);
		createWidget();
		boardtypeproj=proj.getBoardType();
        // The node takes 50 consecutive addresses; showPropertiesDialog and the OK handler fill
        // addressList with base..base+49.
        addressSpace=50;
       tableClear(tableModel);
       // simMultiInFrame is a field with an initializer, which runs after super() returns and
       // before this body, so it is already non-null here.
       simMultiInFrame.btnExit.addActionListener(this);
    }  

    //------------------------------------------------------------------------
    @Override
    public ArrayList<String> getCodici() {
          // Always hands back the shared list emptied, so callers see no codes from this node.
          codici.clear();
        return codici;
    }
    //****************************************************
    public String getAddress()
    {
        // Reads the base address text straight from the open dialog, so it only works while
        // propertiesDialog is set; it is set to null again at the end of showPropertiesDialog.
        String newAddress = ((TeleportStationDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }
    
    //****************************************************
    @Override
    public void showPropertiesDialog() throws Exception {
        // A new dialog is built on each call and is filled from the node's current fields before
        // it is shown.
        createPropertiesDialog();
        ((TeleportStationDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setDialogFields();
        ((TeleportStationDialog)propertiesDialog).enableFields(!kernelConnected);
        ((TeleportStationDialog)propertiesDialog).fieldChanged = false;
        // copy original values into dialog table
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][] {},
                new String[] {
                    "Addr.", "ConWr","Comment","SimType","SimAmplitude","SimOffset","SimPeriod","PinID"
                }) {
                Class[] types = new Class[]{Integer.class, Boolean.class,  String.class , String.class, String.class, String.class,  String.class , AFOPin.class };
                @Override
                public Class getColumnClass(int columnIndex) {
                    return types[columnIndex];
                }
            };
        
        tableCopy(dialogTable, tableModel);
         ((TeleportStationDialog)propertiesDialog).table.setModel(dialogTable);
         
         for(int i = 0; i < ((TeleportStationDialog)propertiesDialog).table.getRowCount() ; i++)
        {
            // Column 1 (ConWr) gets the Boolean checkbox editor; with zero rows the loop never
            // runs.
            int vColIndex =1;
            TableColumn col = ((TeleportStationDialog)propertiesDialog).table.getColumnModel().getColumn(vColIndex);
            col.setCellEditor(((TeleportStationDialog)propertiesDialog).table.getDefaultEditor(Boolean.class));

        }
         ((TeleportStationDialog)propertiesDialog).table.setEnabled(!kernelConnected);
          ((TeleportStationDialog)propertiesDialog).btnOk.setEnabled(!kernelConnected);
             ((TeleportStationDialog)propertiesDialog).txtUpdateInterval.setEnabled(!kernelConnected);
             ((TeleportStationDialog)propertiesDialog).txtWriteDelayOnStart2.setEnabled(!kernelConnected);
             ((TeleportStationDialog)propertiesDialog).fieldChanged = false;
             ((TeleportStationDialog)propertiesDialog).showDialog();

           
        // A return status of 1 is the only path that changes the node; any other status just drops
        // the dialog.
        if(((TeleportStationDialog)propertiesDialog).getReturnStatus() == 1) 
        { 
            if(((TeleportStationDialog)propertiesDialog).getDataChanged() == false) 
            {
                    // no changes
                    return;
            } 
            
            else //data changed
            { 
                
                 scene.sceneChanged();
                 addressList.clear();
                 // Example: base address 100 gives addressList 100, 101, ..., 149, since
                 // addressSpace is 50.
                 for(int i=0; i<addressSpace; i++)
                {
                    addressList.add(Integer.parseInt(getAddress())+i);
                }
                
                getDialogFields();
                
                dialogTable = (DefaultTableModel) ((TeleportStationDialog)propertiesDialog).table.getModel();
                // If either table is empty there are no pins to keep, so every pin is rebuilt.
                // Otherwise only the pins of removed rows are dropped and the new rows get pins.
                if (tableModel.getRowCount()==0 || dialogTable.getRowCount() == 0)
                {
                    tableCopy(tableModel, dialogTable);
                    createAllPins(); //if the original table is empty it creates all pins
                    
                }
                else
                {
                    
                    // Has to run before tableCopy, because it pairs the old row indices of
                    // tableModel with pinList positions (2*i and 2*i+1).
                    deleteUnusedPins(dialogTable);

                    tableCopy(tableModel, dialogTable);
                    // Rows added in the dialog have a null PinID, and updatePins_Ex gives exactly
                    // those rows their pins.
                    updatePins_Ex();
                    
                }
                // Fixed code names are appended after whatever createCodici puts in codici.
                createCodici();
                codici.add("ModbusPort");
                codici.add("SlaveRegister");
                codici.add("ScalingType");
                codici.add("DecimalNumber");
                codici.add("MinRawValue");
                codici.add("MinScaleValue");
                codici.add("MaxRawValue");
                codici.add("MaxScaleValue");
                
                }
         }
        // Dropping the dialog here makes getAddress and the dialog branches of actionPerformed
        // depend on a later call creating a new one.
        propertiesDialog = null;
        
    }
    
    //------------------------------------------------------------------------
    private void  reassignPinID()
    {
        // Renumbers pins in table order: input pins become IN1, IN2, ... and all others OUT1,
        // OUT2, ..., each sequence counting on its own.
        int inNumber=1;int outNumber=1;
         for(int i=0; i<tableModel.getRowCount(); i++)
         {
             AFOPin pin= (AFOPin)tableModel.getValueAt(i, 9);
             if(pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
             {
                 pin.setPinIDString("IN"+(inNumber++));
             }else
             {
                 pin.setPinIDString("OUT"+(outNumber++));
             }
         }
    }  
    //------------------------------------------------------------------------
    private void  updatePins_Ex()
    {
       //creates pins for rows that don't have one yet:
         for(int i=0; i<tableModel.getRowCount(); i++)
         {
             // A null PinID marks a row added in the dialog; rows that already have a pin are
             // skipped, so no pins are duplicated.
             if(tableModel.getValueAt(i, 7)==null)
                createSinglePin(i);
         }
        
         // Lays the scene out again so the new pins become visible.
         scene.validate();
    }
    
    //------------------------------------------------------------------------
    private void  updatePins()
    {
       //updates pins:       
        if(tableModel.getRowCount()!=0)
        {
              // j walks the node's pins next to the row index i. When the pin at j has ID "out1",
              // that pin is stepped over, so its label is never rewritten.
              int j=0;
              for(int i=0; i<tableModel.getRowCount(); i++)
              {
                AFOPin pin= getPinAt(j);
                LabelWidget lblWdg = pin.getPinNameWidget();
                if(pin.getPinIDString().equalsIgnoreCase("out1"))
                {                          
                    j++;
                    pin= getPinAt(j);
                    lblWdg = pin.getPinNameWidget();
                }
                 lblWdg.setLabel(tableModel.getValueAt(i, 4).toString());
                 j++;
                 
              }                      
         }
        scene.revalidate();
        codici = new ArrayList<>();
        codici.add("ModbusStation");
        codici.add("ModbusPort");
        codici.add("ScalingType");
        codici.add("DecimalNumber");
        codici.add("MinRawValue");
        codici.add("MinScaleValue");
        codici.add("MaxRawValue");
        codici.add("MaxScaleValue");
        int numin=0;
             for (int i =0; i<tableModel.getRowCount(); i++)
        {
            // Reads the first two characters of the Comment column as a number, so a comment
            // shorter than two characters throws StringIndexOutOfBoundsException and a non-numeric
            // one throws NumberFormatException. Rows whose number is 5 or more are only counted in
            // numin.
            Integer  function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
                if(function<5) {
                    Integer nOfRegs = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
                    for(int j=0; j<nOfRegs; j++)
                    {
                        codici.add(Integer.toString(Integer.parseInt(tableModel.getValueAt(i, 1).toString())+j));
                    }
                }
                else{
                    numin++;
                }
        }
           
        // The rebuilt list replaces the previous one through setList.
        setList(codici);
    }
     
    //----------------------------------------------------------------------------
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
       
        
        // Output is space-separated: block ID, common data, output count, interval, start delay,
        // then a constant 1. Example: three children in the output-name container, 5000 and 0 give
        // "58 " + common data + "2 5000 0 1".
        retVal += blockID + " ";
        retVal += getCommonData();
        // One less than the number of children in the output pin-name container.
        retVal += (((AFONodeWidget)widget).getModuleOUTPinNames().getChildren().size()-1) + " "; // nOut
        retVal += commIntervalMs + " ";
        retVal += writeDelayOnStart + " " ;
        retVal +=1;
        return retVal;
    }
    
    //****************************************************
    @Override
    public void actionPerformed(ActionEvent e) 
    { 
       // The simulation frame's exit button is checked first, because that branch does not use
       // propertiesDialog.
       if(e.getSource().equals(simMultiInFrame.btnExit)) {
            simDialogClosed();
       }  
       else if(e.getSource().equals(((TeleportStationDialog)propertiesDialog).btnOk))
        { 
          // The dialog shows indexLabel when the typed address is taken; the message says the
          // address is already in use and the dialog stays open.
          if(((TeleportStationDialog)propertiesDialog).indexLabel.isVisible() == true)
          {
                JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                return;
          }
            
            else    
           {
                // Rebuilds addressList from the typed base (base..base+49) before hiding the
                // dialog, so that showPropertiesDialog reads the new range once showDialog
                // returns.
                int baseAddress = Integer.parseInt(getAddress());
                addressList.clear();
                    for(int i=0; i<addressSpace; i++)
                    {
                        addressList.add(baseAddress+i);
                    }
                
                int sab=addressList.size();
                propertiesDialog.setVisible(false);
                
           }
        } 
         else if( e.getSource().equals(((TeleportStationDialog)propertiesDialog).btnCancel)) 
        {
                 propertiesDialog.setVisible(false);
                 }
    }
    
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        
        // Commands not meant for this node are left for other nodes by returning false.
        if(!isMsgForMe(cmd)) return false;
        
        // Only the standard block command handling applies; this node adds no handling of its own.
        parseStandardBlockCmd(cmd);
        
        return true;
    }
    
    //****************************************************
    private void createSinglePin(int rowIndex)
    {
        AFOPin pin = null;
        // The Comment column gives the pin labels, so two rows with the same comment give pins
        // with the same labels.
        String pinLabel = tableModel.getValueAt(rowIndex, 2).toString();


            //******** ENABLE INPUT *************
           numberOfInputs++;
           // Each row takes two consecutive input numbers. Example: row 0 gets enable IN1 and
           // value IN2, row 1 gets IN3 and IN4, as long as numberOfInputs started at 0.
           pin = addIOPin(true, "EN-"+ pinLabel, numberOfInputs);
           
            //******** VALUE INPUT *************
           numberOfInputs++;
           pin = addIOPin(true, pinLabel, numberOfInputs);
           
            // Only the value pin is kept in the row; the enable pin is found only by its position
            // in pinList.
            tableModel.setValueAt(pin, rowIndex, 7);
    }
    //****************************************************
    private void createAllPins()
     {
        // Erase pins ---------------------
        for(AFOPin pin : pinList) {
                // Removes every old pin from the scene together with its edges, so links to this
                // node are dropped before the pins are rebuilt.
                scene.removePinWithEdges(pin);
        }
        ((AFONodeWidget)widget).clearPins();
        ((AFONodeWidget)widget).getModuleINPinNames().removeChildren();//Clear all input pin names
        ((AFONodeWidget)widget).getModuleOUTPinNames().removeChildren();//Clear all output pin names
        pinList.clear();
        // Counters go back to zero so that the rebuilt pins are numbered from IN1 again.
        numberOfInputs  = 0;
        nOfOut       = 0;
        
        for(int i=0; i<tableModel.getRowCount(); i++)
        {
            createSinglePin(i); 
        }
              
        // The node's code list is set to a new empty list, and the list is printed to standard
        // output.
        codici = new ArrayList<>();
        setList(codici);
        System.out.println(codici);
        
        // update parent node
        for(AFOPin pin : pinList) {
                // Sets the parent again on every pin; addIOPin already did this for each new pin.
                pin.setParentNode(this);
        }
        scene.revalidate();   
    }
    
    //------------------------------------------------------------------------
    private AFOPin addIOPin(boolean isInput, String label, int number)
    {
        AFOPin newPin;
        String pinLabel = label;

        if(isInput) 
        {
            // add new pin name at the end of all pins
            String pinID = "pin" + (scene.pinIDCounter+=1);
            newPin = new AFOPin(pinID , pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false); //NB change must be done before setting connectable status
		newPin.setParentNode(this);
                newPin.setPinIDString("IN"+number);
		// The pin is added to the widget first and to the scene after, so the pin has its widget
		// by the time the scene registers it.
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		pinList.add(newPin);
		getScene().addPin(this, newPin);
                
               
        }
        
        else 
        {
            // add new pin name at the end of all pins
            String pinID = "pin" + (scene.pinIDCounter+=1);
            newPin = new AFOPin(pinID , pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false); //NB change must be done before setting connectable status
		newPin.setParentNode(this);
                newPin.setPinIDString("OUT"+number);
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		pinList.add(newPin);
		getScene().addPin(this, newPin);
        }
        
        return newPin;
    }

    //------------------------------------------------------------------------
    static public void tableClear(DefaultTableModel table)
    {
        // Always removes row 0 until none are left, so it works for any row count, including zero.
        while(table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }
    
    //------------------------------------------------------------------------
    static public void tableCopy(DefaultTableModel destTable, DefaultTableModel srcTable)
    {
        // The destination is cleared first, so the result matches the source row for row. Cell
        // objects are shared, not cloned.
        tableClear(destTable);
        for(int i=0; i<srcTable.getRowCount(); i++)
        {
            destTable.addRow(new Object[] {srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1), srcTable.getValueAt(i,2),srcTable.getValueAt(i, 3),srcTable.getValueAt(i, 4), srcTable.getValueAt(i, 5), srcTable.getValueAt(i, 6), srcTable.getValueAt(i, 7)});
        }
    }
    
    //------------------------------------------------------------------------
    static public void moveTableRow(DefaultTableModel table, int srcRow, int destRow)
    {
        // Copies all eight cells before the row is removed.
        Object[] row = new Object[] {table.getValueAt(srcRow, 0), table.getValueAt(srcRow, 1), table.getValueAt(srcRow, 2),table.getValueAt(srcRow, 3),table.getValueAt(srcRow, 4), table.getValueAt(srcRow, 5), table.getValueAt(srcRow, 6), table.getValueAt(srcRow, 7)};
        
        // first delete src row
        table.removeRow(srcRow);
        
        // Indices are counted after the source row is gone. Example: with 3 rows, moving row 0 to
        // 2 leaves 2 rows; 2 >= 2, so the row is appended and ends up last. Passing -1 also
        // appends.
        if(destRow == -1 || destRow >= table.getRowCount())
            table.addRow(row);
        else
            table.insertRow(destRow, row);
    }
    
    
    //------------------------------------------------------------------------
    private void createWidget()
    {
        widget = new AFONodeWidget(this.getScene());
        
        //------- create Module Name
        ((AFONodeWidget)widget).setName(this.typeName);

        // The node is registered in the scene before the comment action is attached and the layout
        // runs.
        getScene().addNode(this);

        // =================================
        // add to listeners
        // =================================
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
        getScene().revalidate();
    }
     
    //------------------------------------------------------------------------
    private void createPropertiesDialog() 
    {
            // Passes this node so the dialog's buttons can reach actionPerformed.
            propertiesDialog = new TeleportStationDialog(null, true, this);
            createPanelDialog();
    }

    //------------------------------------------------------------------------
    private void createPanelDialog()
    { 
        // Does nothing; createPropertiesDialog needs no panel setup for this node.
        ;
    }

    //------------------------------------------------------------------------
    //  setDialogFields
    //------------------------------------------------------------------------
    private void setDialogFields() 
    {
          // Does nothing when no dialog exists, so it is safe to call before the dialog is
          // created.
          if(propertiesDialog == null) return;
        
        ((TeleportStationDialog)propertiesDialog).txtUpdateInterval.setText(commIntervalMs);
        ((TeleportStationDialog)propertiesDialog).txtWriteDelayOnStart2.setText(writeDelayOnStart);
    }

    //------------------------------------------------------------------------
    // serializeNode
    //------------------------------------------------------------------------
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {

       
        // write params
        SceneSerializer.setAttribute(document, nodeElement, "NofRows", ""+tableModel.getRowCount());
        // Interval and start delay are stored as node attributes; each row becomes a TableRow
        // child element.
        SceneSerializer.setAttribute(document, nodeElement, "CommIntervalMs", commIntervalMs);
        SceneSerializer.setAttribute(document, nodeElement, "WriteDelayOnStart", writeDelayOnStart);

        
        // PinID is not saved; deserializeNode builds the pins again from the rows.
        for (int i=0; i<tableModel.getRowCount(); i++) {
            Element climaticElement = document.createElement( "TableRow" );
            SceneSerializer.setAttribute(document, climaticElement, "Addr", tableModel.getValueAt(i, 0).toString());
            SceneSerializer.setAttribute(document, climaticElement, "ContWrite", tableModel.getValueAt(i, 1).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simType", tableModel.getValueAt(i, 3).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simAmplitude", tableModel.getValueAt(i, 4).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simOffset", tableModel.getValueAt(i, 5).toString());
             SceneSerializer.setAttribute(document, climaticElement, "simPeriod", tableModel.getValueAt(i, 6).toString());
             // toString on the cell runs before the null check.
             String commento = tableModel.getValueAt(i, 2).toString();
            if (commento == null)
                commento="-";
             SceneSerializer.setAttribute(document, climaticElement, "Comment",commento);
             nodeElement.appendChild(climaticElement); 
        }
     
         return nodeElement;
    }

    //------------------------------------------------------------------------
    @Override
    public void deserializeNode(Node node) throws Exception {       
        // Holds the ConWr flag of the row being read. A missing or unreadable ContWrite attribute
        // leaves it false.
        Boolean zero;
        int row=0;
        
        // clear actual table
        tableClear(tableModel);
        
        // Missing attributes fall back to the constructor defaults "5000" and "0".
        commIntervalMs = SceneSerializer.getAttributeValue(node, "CommIntervalMs");
        if(commIntervalMs == null) commIntervalMs = "5000"; 
        writeDelayOnStart = SceneSerializer.getAttributeValue(node, "WriteDelayOnStart");
        if(writeDelayOnStart == null) writeDelayOnStart = "0";
        
        // Only TableRow children become rows; any other child nodes are ignored.
        for (Node element : SceneSerializer.getChildNode(node))
        {
            if (element.getNodeName().equals("TableRow")) {
                  String slaveAddr = SceneSerializer.getAttributeValue(element, "Addr");
                if(slaveAddr == null) slaveAddr = "1";
                zero = false;
                try{
                zero = SceneSerializer.getAttributeBoolean(element, "ContWrite");
                }catch(Exception ex)
                {zero=false;}
                String commento = SceneSerializer.getAttributeValue(element, "Comment");
                if(commento == null) commento = "--";
                String type = SceneSerializer.getAttributeValue(element, "simType");
                String amplitude= SceneSerializer.getAttributeValue(element, "simAmplitude");
                String offset = SceneSerializer.getAttributeValue(element, "simOffset");
                 String period = SceneSerializer.getAttributeValue(element, "simPeriod");
                
                // A missing simType falls back to the Costant type, and the other simulation
                // fields get 1.0, 0.0 and 60.0.
                if (type == null)
                    type =SimInputFrame.SIM_IN_TYPES.Costant.toString();
                
                if(amplitude == null) amplitude = "1.0";
                if(offset == null) offset = "0.0";
                if(period == null) period = "60.0";
                    // Only seven values are given; DefaultTableModel pads the missing PinID cell
                    // with null, and createAllPins then fills it.
                    tableModel.addRow(new Object[] {slaveAddr, zero, commento, type, amplitude, offset, period});
                    
                    row++;
                    
                }
                
               
        }
        // Pins are built only after every row is loaded, so their numbers follow the saved row
        // order.
        createAllPins();
        createCodici();
                
    }

    //------------------------------------------------------------------------
    private void getDialogFields()
    {   
        TeleportStationDialog dlg = (TeleportStationDialog)propertiesDialog;

        // Copies the dialog text without checking it; getConfigString writes whatever was typed.
        commIntervalMs        = dlg.txtUpdateInterval.getText();
        writeDelayOnStart     = dlg.txtWriteDelayOnStart2.getText();
    }

     protected void sort(DefaultTableModel model) {
        // Insertion sort that moves row j up while compare says the row above should come after
        // it.
        for (int i = 1; i < model.getRowCount(); i++) {
          for (int j = i; j > 0 &&  compare(model, j - 1, j)>0; j--) {
            // moveRow(j, j, j - 1) moves the single row j to index j - 1, swapping it with the row
            // above.
            model.moveRow(j, j, j - 1);
          }
        }
        }

  protected int compare(DefaultTableModel model, int i, int j) {
       // Compares only the first two characters of the Comment column. A positive result when row
       // j's prefix is greater gives descending order. Example: prefixes "01" then "03" become
       // "03", "01".
       String s1 = model.getValueAt(i, 2).toString().substring(0, 2);
           String s2 = model.getValueAt(j, 2).toString().substring(0, 2);
        return (s2.compareTo(s1));
          
    }

     public String getVarConfiguration()
     {
         // Builds one line per row: "<BL set", the node's base address, the row address and 1 or 0
         // from ConWr, ending in CRLF. Example: base 100, address 5, ConWr true gives "<BL set 100
         // 5 1 >\r\n".
         String retVal="";
         for (int i=0; i<tableModel.getRowCount(); i++)
         {
             retVal+="<BL set ";
             retVal += addressList.get(0)+" ";
             retVal+= tableModel.getValueAt(i, 0).toString()+" ";
             // The cast needs column 1 to hold a Boolean, as set by the dialog checkbox and by
             // deserializeNode.
             if ((Boolean)tableModel.getValueAt(i, 1))
                retVal+="1 ";
             else
                retVal+="0 ";
             retVal+=">\r\n";
                     
         }
         
         
         return retVal;
     }  
    //--------------------------------------------------------------------------
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();
    
    
    @Override
    public void initSimulation()
    {        
        super.initSimulation();
        // A new timer is made after the parent's setup on every simulation start.
        simInputTimer = new GenericNode.SimTimer();
    } 
    private SimInputFrame.SIM_IN_TYPES getTypeFromString(String str)
    {
        // Returns the enum constant whose name matches str exactly; no match, or null, gives
        // Costant.
        for(SimInputFrame.SIM_IN_TYPES sim : SimInputFrame.SIM_IN_TYPES.values())
            if(sim.toString().equals(str))
                return sim;
        return SimInputFrame.SIM_IN_TYPES.Costant;
    }
    
    @Override
    public void simulate()
    {
        // Nothing is added to the parent's simulation step.
        super.simulate(); 
    }
    
    //------------------------------------------------------------------------
    @Override
    public void showSimulationDialog() {
        
        // The frame table is cleared before the dialog is built again, so no rows from an earlier
        // session remain.
        simMultiInFrame.cleanTable();
        createSimulationDialog();        
        //Remove old tabs
        simDialog.tabbedPaneMain.removeAll();
        super.showSimulationDialog();
    }

    //------------------------------------------------------------------------
    @Override
    protected void simDialogClosed() {
        // Called when the simulation frame's exit button fires, and writes the edited simulation
        // columns back into tableModel.
        DefaultTableModel dialogTable = (DefaultTableModel)simMultiInFrame.table.getModel();; 
        simTableCopyFromDialog(tableModel, dialogTable);
    }
    
    //------------------------------------------------------------------------
    public void simTableCopyToDialog(DefaultTableModel destTable, DefaultTableModel srcTable){
        
        tableClear(destTable);
        for(int i=0; i<srcTable.getRowCount(); i++)
        {
            // Only rows whose first two comment characters give a number below 5 are shown. The
            // row's own index is appended as the last cell so simTableCopyFromDialog can find the
            // row again.
            Integer  function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
            if(function<5)
                destTable.addRow(new Object[] {srcTable.getValueAt(i, 4), 
                        srcTable.getValueAt(i, 5), 
                        srcTable.getValueAt(i, 6), 
                        srcTable.getValueAt(i, 7), 
                        srcTable.getValueAt(i, 8),
                        i});
        }
   
    }
    
    //------------------------------------------------------------------------
    public void simTableCopyFromDialog(DefaultTableModel destTable, DefaultTableModel srcTable){
        
        
        for(int i=0; i<srcTable.getRowCount(); i++)
        {          
                // Column 5 of the dialog holds the index of the source row stored by
                // simTableCopyToDialog. Example: a dialog row carrying 2 updates row 2 of
                // tableModel.
                int rowIndex = Integer.parseInt(srcTable.getValueAt(i, 5).toString());
                // Dialog columns 1 to 4 map onto model columns 3 to 6 (SimType, SimAmplitude,
                // SimOffset, SimPeriod); the other model columns are left as they are.
                destTable.setValueAt(srcTable.getValueAt(i, 1), rowIndex, 3);
                destTable.setValueAt(srcTable.getValueAt(i, 2), rowIndex, 4);
                destTable.setValueAt(srcTable.getValueAt(i, 3), rowIndex, 5);
                destTable.setValueAt(srcTable.getValueAt(i, 4), rowIndex, 6);
        }
   
    }
    
    
    //****************************************************
        private void deleteUnusedPins(DefaultTableModel dialogTable)
    {
      
        
         // Loops from the last row to the first so that removing a pair from pinList does not
         // shift the positions 2*i and 2*i+1 of rows not yet visited.
         boolean exists;
         //Delete Pins
         for(int i=tableModel.getRowCount()-1; i>=0; i--)
         {
            exists = false;
            for(int j=0; j<dialogTable.getRowCount(); j++)
            {
                // Rows are matched by their value pin in column 7. A row kept in the dialog still
                // holds the same AFOPin object, because tableCopy shares cell objects.
                if(tableModel.getValueAt(i, 7).equals(dialogTable.getValueAt(j, 7)))
                    { exists = true;
                    break;
                    }
            }
            
            // createSinglePin adds the enable pin and then the value pin, so row i owns pinList
            // entries 2*i and 2*i+1.
            if(exists == false)
            {
                
                // dialog table does not contain pin -> delete old pins (two per row)
                AFOPin pinToDelete = pinList.get(2*i);

                // remove from node
                ((AFONodeWidget)widget).removePin(pinToDelete);
                
                // Both pins are looked up before either is removed from pinList, so the second
                // index still points at the right pin.
                AFOPin pinToDelete2 = pinList.get(2*i+1);

                // remove from node
                ((AFONodeWidget)widget).removePin(pinToDelete2);
                
                // remove from pin list
                pinList.remove(pinToDelete);
                 // The pins are removed from the widget and from pinList; this method does not
                 // call the scene.
                 pinList.remove(pinToDelete2);
            }
         }
    }
        
    /**
     * This node requests no data, so the override does nothing.
     */
    @Override
    public void requestData() throws Exception {}

//**************************************************************************
    
}
