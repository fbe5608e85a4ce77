/*
 * Models a DIP switch block that has output pins only. createWidget adds MIN_BITS pins, and
 * setProject adds two or four more for certain board types, raising MIN_BITS and addressSpace to
 * match. A properties dialog picks the number of reserved RS485 bits, which goes into the
 * configuration string and the scene XML and makes simulation skip the first bits. A table with
 * one waveform row per bit (type, amplitude, offset, period) is saved as TableRow elements and
 * read on each simulate cycle. It is edited through SimMultiInputFrame, whose hidden PinID column
 * carries each row's index back.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ActionEvent;

import javax.swing.table.DefaultTableModel;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;
import nodes.gui.SimplePropertiesDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class DipSwitchNode extends DeviceNode implements java.awt.event.ActionListener
{
  /**
   * Set from the label and used as the widget name.
   */
  private String type;

    public static final int DipSwitch_ID = 27;
    /**
     * Index chosen in the properties combo; outputs below it are skipped by simulate and left out
     * of the simulation dialog, and it must not exceed MIN_BITS, the last combo item.
     */
    int rs485ReservedBits = 0;
    /**
     * Not a constant: setProject raises it to the real output count (4, 6 or 8), and simulate and
     * simTableCopyToDialog loop up to it, so it must stay within the table's eight default rows.
     */
    private int MIN_BITS = 4;//minimum bits
    /**
     * Row i drives output i; columns 1 to 4 hold type, amplitude, offset and period as strings
     * parsed on every cycle.
     */
    DefaultTableModel simTableModel;

  public DipSwitchNode(String id, String label, String analogID, AFOGraphPinScene scene)
  {
    super(id, label, analogID, scene);
    type = label;
    blockType = CommonDefinitions.blockTypes.DipSwitch;
    numberOfInputs = 0;
    setConnectionStatus(false);
    createWidget();
    createCodici();
    // One base address plus one per bit, for example 5 with four bits; setProject adds its extra
    // pins here too.
    addressSpace = MIN_BITS+1;
    createSimTable();
    // simMultiInFrame is a field initializer, which Java runs before this constructor body, so it
    // already exists here; its exit button copies the dialog table back through actionPerformed.
    simMultiInFrame.btnExit.addActionListener(this);
  }//end constructor
    
    
    private void CreatePropertiesDialog()
    {
        propertiesDialog = new SimplePropertiesDlg(null, true, deviceID, this);
        ((SimplePropertiesDlg)propertiesDialog).jLabel1.setText("RS485 Bits:");
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.removeAllItems();
        // Items run from 0 to MIN_BITS, so the selected index equals the reserved-bit count, for
        // example 0 to 8 after setProject added four pins.
        for(int i =0 ; i<MIN_BITS+1; i++) {
            ((SimplePropertiesDlg)propertiesDialog).comboGeneric.addItem(""+i);
        }//end up counting
        ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(0);
        ((SimplePropertiesDlg)propertiesDialog).txtValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).lblValue.setVisible(false);
        ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);

   }//end CreatePropertiesDialog

    
  private void createSimTable() { 
    // The PinID column gets no value in these rows; indexes are written only into the dialog's
    // copy.
    simTableModel = new DefaultTableModel(new Object[]{MonitorNode_2.simModelColumns.Label.toString(), MonitorNode_2.simModelColumns.Type.toString(), MonitorNode_2.simModelColumns.Amplitude.toString(), MonitorNode_2.simModelColumns.Offset.toString(), MonitorNode_2.simModelColumns.Period.toString(),MonitorNode_2.simModelColumns.PinID},0);
    for(int i=0; i<8; i++) {
      simTableModel.addRow(new Object[]{"Bit"+(i+1) , "Costant", "1.0","0.0","60.0"}); 
    }//end row loop
  }//end createSimTable
    
    
        //check if the current address is in use or not
  public void control()
  {
    if (getAddress().equals(""))
    {
      ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
    }
    // Shows the index label when controlAddress returns true and hides it otherwise; like
    // getAddress, this needs the properties dialog to exist.
    if (controlAddress(getAddress(), false))
    {
      ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(true);
    }
    else
    {
      ((SimplePropertiesDlg)propertiesDialog).indexLabel.setVisible(false);
    }
  }//end control address
    
    //add extra output pins depending on the board type
    @Override
    public void setProject(Project prj){
        // Each call appends pins and raises MIN_BITS and addressSpace again, so calling it twice
        // on one node adds the extra pins twice.
        this.prj = prj;
        int nOfPInsToAdd = 0;
        if(prj.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID4CLT))
         nOfPInsToAdd = 2;  
        else if(prj.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID2NTHR)||prj.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID2NTR))
          nOfPInsToAdd = 4;
        
        String pinLabel = "";
        String pinID = "";
        // Labels and IDs continue after the base pins: on an mPID2NTR board with MIN_BITS 4 this
        // adds pins 5 to 8 (OUT5 to OUT8), after which MIN_BITS is 8 and addressSpace is 9.
        for (int i = 0; i < nOfPInsToAdd; i++){
            pinLabel = ""+(i+MIN_BITS+1);
            pinID = "pin" + (++scene.pinIDCounter);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            newPin.setPinIDString("OUT"+(i+MIN_BITS+1));
            pinList.add(newPin);
            newPin.setParentNode(this);        
            getScene().addPin(this, newPin);
            setPinValue(newPin.getPinIDString(), "-100.0");
        }
        MIN_BITS += nOfPInsToAdd;
        addressSpace += nOfPInsToAdd;
    }

    
    

    public String getAddress()
    {
    
        String newAddress = ((SimplePropertiesDlg)propertiesDialog).txtAddress.getText();
    return newAddress;
    }


    private void createWidget()
    {
      

      this.widget = new AFONodeWidget(getScene());
      ((AFONodeWidget) this.widget).setName(type);
      getScene().addNode(this);
      // Clears the ID passed to the constructor, so the widget subtype stays empty until
      // deserializeNode reads driverID.
      deviceID = "";

      String pinLabel = "";
      String pinID = "";

      // Creates OUT1 to OUT4, labelled 1 to 4, for the initial MIN_BITS.
      for (int i = 0; i < MIN_BITS; i++)
      {
        pinLabel = ""+(i+1);
        pinID = "pin" + (++scene.pinIDCounter);

        // Setup the output pins.
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT"+(i+1));

        pinList.add(newPin);
        getScene().addPin(this, newPin);

      }
      ((AFONodeWidget) this.widget).setSubType(deviceID);

      // Insert Node pane listener to open the properties dialog.
      ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
      
    }

  private void setDialogFields()
  {
      if(propertiesDialog == null) return;

      ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setSelectedIndex(rs485ReservedBits);
      
      ((SimplePropertiesDlg)propertiesDialog).comboGeneric.setEnabled(!kernelConnected);
      
      
    propertiesDialog.validate();
  }


  @Override
  public void showPropertiesDialog() throws Exception
  {
    CreatePropertiesDialog();

    ((SimplePropertiesDlg)propertiesDialog).txtAddress.setText(addressList.get(0).toString());

    setDialogFields();
        propertiesDialog.setVisible(true);
        
        
        if( ((SimplePropertiesDlg)propertiesDialog).getReturnStatus()==1 && ((SimplePropertiesDlg)propertiesDialog).fieldChanged) {
            // A non-numeric address throws NumberFormatException and leaves the address list as it
            // was; base 200 with addressSpace 5 gives 200 to 204.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();
            for(int i =0; i<addressSpace; i++) {
                addressList.add(baseAddress+i);
            }
            int addrSize = addressList.size();
            propertiesDialog.setVisible(false);
            scene.sceneChanged();
            rs485ReservedBits =((SimplePropertiesDlg) propertiesDialog).comboGeneric.getSelectedIndex();
        }//end OK button
    // After this, getAddress, control and setDialogFields cannot be used until the next
    // showPropertiesDialog.
    propertiesDialog = null;
  }

  
  

  @Override
	public String getConfigString(int deviceIndex) throws Exception
  {
      String retVal = "";
      // The reserved-bit count is the last token.
      retVal += DipSwitch_ID + " ";//block type
      retVal += getCommonData();
      // Two reserved bits give "27 ", then the common data, then "2".
      retVal +=  rs485ReservedBits;
      return retVal;
  }

  @Override
	public boolean execCommand(ICmd cmd) throws Exception {

      // parse and call common functions
      if(!isMsgForMe(cmd)) return false;
      // Only standard block replies are handled; no bit-specific command is parsed.
      parseStandardBlockCmd(cmd);
    return true;
  }

  @Override
  public void setConnectionStatus(boolean isConnected)
  {
  }

  @Override
	public Element serializeNode(Document document, Element nodeElement) throws Exception
  {
    SceneSerializer.setAttribute(document, nodeElement, "ReservedBits", "" + rs485ReservedBits);
    
    //add simulation table rows
    for(int i =0; i<8; i++) {
        Element climaticElement = document.createElement("TableRow");
        SceneSerializer.setAttribute(document, climaticElement, "simType", simTableModel.getValueAt(i,1).toString());
        SceneSerializer.setAttribute(document, climaticElement, "simAmplitude", simTableModel.getValueAt(i,2).toString());
        SceneSerializer.setAttribute(document, climaticElement, "simOffset", simTableModel.getValueAt(i,3).toString());
        SceneSerializer.setAttribute(document, climaticElement, "simPeriod", simTableModel.getValueAt(i,4).toString());
       nodeElement.appendChild(climaticElement);
    }//end row loop
    
    
    return nodeElement;
  }

  @Override
	public void deserializeNode(Node node) throws Exception
  {
      deviceID = SceneSerializer.getAttributeValue(node, "driverID");
      ((AFONodeWidget) widget).setSubType(deviceID);        
      // A missing ReservedBits attribute makes parseInt throw NumberFormatException before the
      // table is cleared.
      rs485ReservedBits = Integer.parseInt(SceneSerializer.getAttributeValue(node, "ReservedBits") );

            tableClear(simTableModel);
            int count = 1;
      // Rows are labelled Bit1, Bit2 and so on in the order of the TableRow children, and each
      // missing attribute takes the createSimTable default.
      for (Node element : SceneSerializer.getChildNode(node))
      {
          if(element.getNodeName().equals("TableRow")) {
              //parse settings
              String myType = SceneSerializer.getAttributeValue(element, "simType");
              String amplitude = SceneSerializer.getAttributeValue(element, "simAmplitude");
              String offset = SceneSerializer.getAttributeValue(element, "simOffset");
              String period = SceneSerializer.getAttributeValue(element, "simPeriod");
              if(myType==null)
                  myType = SimInputFrame.SIM_IN_TYPES.Costant.toString();
              if(amplitude==null)
                  amplitude = "1.0";
              if(offset==null)
                  offset = "0.0";
              if(period==null)
                  period = "60.0";
              simTableModel.addRow(new Object[]{"Bit"+count, myType, amplitude, offset, period});
              count++;
          }//end that the node is table row node
      }//end nodes loop
      
      // With no saved rows, the eight default rows are rebuilt; createSimTable assigns a new model
      // instead of filling the cleared one.
      if (simTableModel.getRowCount() == 0 ){
          createSimTable();
      }
  }
    
    //*************************
    //  simulation parameters
    //*************************
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    @Override
    public void initSimulation(){
        // Only the waveform timer is recreated; no per-bit state is kept between cycles.
        super.initSimulation();

        //start timer for waveform generation
        simInputTimer = new SimTimer();
    }//end initSimulation


  /**
   * Unknown or null strings fall back to Costant instead of failing.
   */
  private SimInputFrame.SIM_IN_TYPES getTypeFromString(String str) {
      for(SimInputFrame.SIM_IN_TYPES sim : SimInputFrame.SIM_IN_TYPES.values()) {
          if(sim.toString().equals(str)) {
              return sim;
          }
      }
      return SimInputFrame.SIM_IN_TYPES.Costant;
  }//end get type
  
  
  @Override
  public void simulate() {
        super.simulate();

        // One bit per output pin (MIN_BITS, raised by setProject for the board). With 2 reserved
        // bits on an 8-bit board, outputs 2..7 are driven.
        int nOfBits = MIN_BITS;
                
        // Cells are parsed on every cycle, so a non-numeric cell throws NumberFormatException in
        // simulate, and outputs below rs485ReservedBits are not written.
        for(int i= rs485ReservedBits; i<nOfBits; i++){
                SimInputFrame.SIM_IN_TYPES rowType = getTypeFromString(simTableModel.getValueAt(i, 1).toString());
                double amp = Double.parseDouble(simTableModel.getValueAt(i, 2).toString());
                double offset = Double.parseDouble(simTableModel.getValueAt(i, 3).toString());
                double period = Double.parseDouble(simTableModel.getValueAt(i, 4).toString());
                double x = waveGenerator(rowType, period, amp, offset);
                GenericNode.SimData out = GetMData(i);
                out.isValid = true;
                out.data = x;
                SetMData(i, out);
            }
        updateSimOutputs();
    }//end simulate


  @Override
  public void showSimulationDialog() {
    //populate table
    simMultiInFrame.cleanTable();
    // A fresh model is built on each opening, so dialog edits reach simTableModel only through
    // simDialogClosed.
    DefaultTableModel dialogTable = new DefaultTableModel(new Object[][]{}, new Object[]{"Label", "Type","Amplitude", "Offset", "Period", "PinID"});
    simTableCopyToDialog(dialogTable, simTableModel);
    simMultiInFrame.table.setModel(dialogTable);
    simMultiInFrame.setupComboForDigital();
    // Column 5 holds each row's index in simTableModel, which simTableCopyFromDialog needs, so it
    // is hidden rather than dropped.
    simMultiInFrame.hideColumn(5);//hide pin ID
    
    simMultiInFrame.setVisible(true);
  }


  @Override
  protected void simDialogClosed() {
    //copy table
    DefaultTableModel dialogTable = (DefaultTableModel)simMultiInFrame.table.getModel();
    simTableCopyFromDialog(simTableModel, dialogTable);
  }

    
    
  //generic method
  public static void tableClear(DefaultTableModel table) {
      // Removes row 0 until no rows remain.
      while(table.getRowCount()>0)
          table.removeRow(0);
  }//end clear table


  public void simTableCopyToDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
      //clean dest table
      tableClear(destTable);
      
      // One row per output pin, matching simulate.
      int nOfBits = MIN_BITS;

      // With two reserved bits and MIN_BITS 4, the dialog gets rows Bit3 and Bit4 with PinID 2 and
      // 3.
      for(int i =rs485ReservedBits; i<nOfBits; i++){
          Object[] dataArray = new Object[]{"Bit"+(i+1),srcTable.getValueAt(i,1),srcTable.getValueAt(i,2),srcTable.getValueAt(i,3),srcTable.getValueAt(i,4), i};
          destTable.addRow(dataArray); 
      }
  }//end dialog copy to table
  
  
  
  public void simTableCopyFromDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
      for(int i =0; i<srcTable.getRowCount(); i++){
          // Each dialog row is mapped back through its PinID, so dialog row order does not matter;
          // only type, amplitude, offset and period are copied, and the label is kept.
          int rowIndex = Integer.parseInt(srcTable.getValueAt(i,5).toString());
          destTable.setValueAt(srcTable.getValueAt(i,1), rowIndex, 1);
          destTable.setValueAt(srcTable.getValueAt(i,2), rowIndex, 2);
          destTable.setValueAt(srcTable.getValueAt(i,3), rowIndex, 3);
          destTable.setValueAt(srcTable.getValueAt(i,4), rowIndex, 4);
      }
  }//end dialog copy from table

  @Override
  public void actionPerformed(ActionEvent e) {
      // Only the exit button triggers the copy-back, through the listener registered in the
      // constructor.
      if(e.getSource().equals(simMultiInFrame.btnExit))
        simDialogClosed();
    }
  
}
