package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.NewMuxDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
  * Multiplexer node: the selector input chooses which data input is passed to the output.
  * Unconnected data inputs use the default values stored in the table.
  */
public class MuxNode extends GenericNode {

  private DefaultTableModel tableModel;
  public  boolean propertyChanged=false;
  /**
   * The options object is shared by every MuxNode and reloaded in each constructor.
   */
  private static AppOptions options = new AppOptions();

  public MuxNode(String nodeID, String nodeName, AFOGraphPinScene scene) {
    super(nodeID, nodeName, scene);
    
    blockType = CommonDefinitions.blockTypes.Mux;
    this.numberOfInputs=3; //1 sel 2 in di default 
    addressSpace=4;
    codici = new ArrayList<String>();
    
    tableModel = new DefaultTableModel( new Object[][]{{"0","0"},{"0","0"},},new String[]{"IN", "Value"});

    options.LoadOptions();
    currentLocale = new Locale(options.language,options.country);
    message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

    CreateWidget();

    createCodici();

    codici.add("NumberOfPoints");
    for(int i=1;i<numberOfInputs;i++){
      codici.add("Default"+(i-1));
    }

    // This replaces the two placeholder rows from line 46 with rows (index, 0) for each data
    // input.
    tableClear(tableModel);
    for(int i=0; i<numberOfInputs-1; i++){
      tableModel.addRow(new Object[]{i,0});
    }

  }

  public String getAddress() {
    String newAddress = ((NewMuxDialog)propertiesDialog).txtAddress.getText();
    return newAddress;
  }

  public static void tableClear(DefaultTableModel table){
    while (table.getRowCount() > 0) {
      table.removeRow(0);
    }
  }

  /**
   * Creates Widget inside the scene and link it with the object of this class (node).
   * AFONodeWidget is responsible for the GUI representation of the node.
   */
  private void CreateWidget() {
    // create node widget
    widget = new AFONodeWidget(getScene());
    ((AFONodeWidget) widget).setName("Mux");

    //add node and widget together
    getScene().addNode(this);

    //OUT PIN
    String pinLabel = "OUT";
    String pinID = "pin" + ++scene.pinIDCounter;
    AFOPin newPin = new AFOPin(pinID, pinLabel,AFOPin.E_PinType.PIN_OUTPUT);
    newPin.setAsBusPin(false);
    newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
    newPin.setPinIDString("OUT1");
    pinList.add(newPin);
    getScene().addPin(this, newPin);

    createInputPins();
    //action for the module comment
    ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
  }

  private void updateDialogTable() {
    if(propertiesDialog==null) return;
    DefaultTableModel dialogTable = (DefaultTableModel)((NewMuxDialog)propertiesDialog).table.getModel();
    tableCopy(dialogTable,tableModel);
    ((NewMuxDialog)propertiesDialog).table.setModel(dialogTable);

    ((NewMuxDialog)propertiesDialog).validate();
  }

  private void updateInternalTable() {
    DefaultTableModel dialogTable = (DefaultTableModel)((NewMuxDialog)propertiesDialog).table.getModel();
    tableCopy(tableModel,dialogTable);
  }

  public static void tableCopy(DefaultTableModel destTable,DefaultTableModel srcTable) {
    tableClear(destTable); //Just for consistency
    for(int i=0; i<srcTable.getRowCount(); i++){
      destTable.addRow(new Object []{srcTable.getValueAt(i,0),srcTable.getValueAt(i,1)});
    }
  }

  private void createInputPins() {

    // Edges must be removed while the old input pins still exist. Otherwise they would point at
    // pins that are about to be dropped.
    for(AFOPin p:pinList) { //remove all edges connected with input pins
      if(p.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
        ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(p, false, true);
        for(AFOEdge e : edgeList) scene.removeEdge(e);
      }
    }

    //remove existing (old) input pins and input pin names from widget
    ((AFONodeWidget) widget).clearInputPins();
    ((AFONodeWidget) widget).getModuleINPinNames().removeChildren();

    //clean old input pins in pinList
    for(int i=0;i<pinList.size();i++){
      if(pinList.get(i).getPinType().equals(AFOPin.E_PinType.PIN_INPUT)){
        pinList.remove(i);
        // removeInputs shifts later elements down, so the same index is checked again.
        i--;
      }
    }

    // This counts the selector plus one data input per table row.
    numberOfInputs= tableModel.getRowCount()+1;
    // There are three fixed addresses followed by one per default value. Example: 4 rows give 7
    // addresses, and the defaults sit at base+3 to base+6.
    addressSpace=3+tableModel.getRowCount();

    // update addressList in case addressSpace have changed
    if (addressList!=null && !addressList.isEmpty()){
      // The first address is kept and the rest are recomputed for the new addressSpace.
      regenerateAddressList(addressList.get(0));
    }

    codici.clear();
    codici.add("MuxNode");
    codici.add("IO_MuxNode");
    codici.add("NofPoints_MuxNode");
    for(int i=0;i<tableModel.getRowCount();i++){
      codici.add("IN"+(i));
    }

    //add selector input IN1
    String pinLabel = "Sel";
    String pinID = "pin" + ++scene.pinIDCounter;
    AFOPin newPin = new AFOPin(pinID, pinLabel,AFOPin.E_PinType.PIN_INPUT);
    newPin.setAsBusPin(false);
    newPin.setPinIDString("IN1");
    newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
    pinList.add(newPin);
    getScene().addPin(this, newPin);

    //create numberOfInputs-1 new input pins
    for (int i=1; i<numberOfInputs; i++) {
      pinLabel = "IN"+(i-1);
      pinID = "pin" + ++scene.pinIDCounter;
      newPin = new AFOPin(pinID, pinLabel,AFOPin.E_PinType.PIN_INPUT);
      newPin.setAsBusPin(false);
      // IN1 is the selector, so data pins get IN2 onward while their labels start at IN0. Example:
      // row 0 has label IN0 and id IN2.
      newPin.setPinIDString("IN" + (i+1));
      newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
      pinList.add(newPin);
      getScene().addPin(this, newPin);
    }

    // link parentNode -this- in the PinList
    for(AFOPin pin:pinList) pin.setParentNode(this);

    //reset pin values to renew pin widgets
    resetPinValues();

    //refresh scene in case of widget changes
    scene.validate();
  }

  /**
   * Gets configuration string.
   *
   * @param deviceId the device id
   * @return the configuration string
   */
  @Override
  public String getConfigString(int deviceId) throws Exception {
    String retVal = "";

    DefaultTableModel model = tableModel;

    // The format is block id (same value as MUX_ID), common data, number of data inputs, then each
    // default. The reparse turns "3" into "3.0", and a non-numeric value throws.
    retVal = retVal + 17 + " "+getCommonData()+(numberOfInputs-1)+" ";
    for (int i = 0; i < model.getRowCount(); i++) {
      retVal += Float.parseFloat("" + Float.parseFloat(("" + model.getValueAt(i, 1)))) + " ";
    }
    return retVal;
  }

  private void CreatePropertiesDialog() {
    propertiesDialog = new NewMuxDialog(null, true, this);
    ((NewMuxDialog) propertiesDialog).spnrNumIn.setVisible(true);
  }

  public static final int MUX_ID = 17;

  /**
   * Show properties dialog (editor) to modify the number of inputs and the
   * default value of each input.
   *
   * @throws Exception the exception
   */
  @Override
  public void showPropertiesDialog() throws Exception {
    CreatePropertiesDialog();
    //set initial values in the editor
    ((NewMuxDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
    ((NewMuxDialog) propertiesDialog).txtAddress.setEditable(!kernelConnected); // disable if connected
    ((NewMuxDialog) propertiesDialog).spnrNumIn.setValue(tableModel.getRowCount());
    ((NewMuxDialog) propertiesDialog).spnrNumIn.setEnabled(!kernelConnected);//disable if connected
    updateDialogTable();
    requestData();

    propertiesDialog.setModal(true);
    ((NewMuxDialog) propertiesDialog).fieldChanged = false; //setVisible doesn't return if field was changed
    propertiesDialog.setVisible(true);
    if (((NewMuxDialog) propertiesDialog).getReturnStatus() == 1) {
      //nothing to do if no field was changed in the properties dialog
      if(!((NewMuxDialog) propertiesDialog).fieldChanged) {
        return;
      }
      //now update the module with new input number and address values from the dialog
      regenerateAddressList(Integer.parseInt(((NewMuxDialog) propertiesDialog).txtAddress.getText()));
      propertiesDialog.setVisible(false);
      scene.sceneChanged(); //make sure that scene is marked as changed
      //refresh pin number if necessary
      if (((NewMuxDialog) propertiesDialog).table.getRowCount()!=tableModel.getRowCount()) {
        updateInternalTable();
        createInputPins();//input number was changed
      } else {
        updateInternalTable(); //No pin recreation is necessary, just update values
      }
      if(kernel!=null&&(kernel.isConnected())){
        // While another queue is being sent, the new defaults stay local and are not pushed to the
        // kernel.
        if(!sendingCommandQueue) {
          commandQueue.clear();
          // This starts at 3 to match the row mapping in execCommand and the addressSpace layout.
          int offset=3;
          for(int i=0;i <tableModel.getRowCount(); i++){
            String msg ="<BL set "+(addressList.get(0)+offset++)+" "+tableModel.getValueAt(i, 1) + " >";
            commandQueue.add(msg);
          }
          sendMessageQueue(true); //check Kernel response
        }else {
          JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
        }
      }
      // createInputPins overwrites codici, so this list has to be rebuilt after it.
      createCodici();
      codici.add("NumberOfPoints");
      for(int i=1;i<numberOfInputs;i++) {
        codici.add("Default" + (i - 1));
      }
    }
    // With the dialog dropped, updateDialogTable does nothing until the dialog is opened again.
    propertiesDialog = null;
  }

  private void clearTableModel() {
    while (tableModel.getRowCount() > 0) {
      tableModel.removeRow(0);
    }
  }

  @Override
  public boolean execCommand(ICmd cmd) throws Exception {
    if (!isMsgForMe(cmd )) return false;
    if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
      parseStandardBlockCmd (cmd);
    }
    else {
      String value="";
      int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));
      value = cmd.getValue("TOKEN3");
      // Messages at the base address are handled as standard block commands. Other addresses are
      // read relative to base+2, so base+3 maps to row 0. Example: base 100 and a message for 105
      // gives addr 3, which is row 2.
      int addr = msgAddress - addressList.get(0)-2;
      if(addr<0) return true;
      switch(addr){
        case 0:break;
        default:
          int row= addr-1;
          // A row beyond the table is dropped, but the message is still reported as handled.
          if(row>=tableModel.getRowCount()) return true;
          // The value is stored as a Float here, while deserializeNode stores a String. Readers
          // use toString(), so both forms work.
          float fval=Float.parseFloat(value);
          tableModel.setValueAt(fval, row, 1);
          break;
      }
      updateDialogTable();
    }
    return true;
  }

  /**
   * Serialize node to the DOM element.
   *
   * @param document    the document
   * @param nodeElement the node element
   * @return the element
   * @throws Exception the exception
   */
  @Override
  public Element serializeNode(Document document, Element nodeElement) throws Exception {
    SceneSerializer.setAttribute(document, nodeElement, "NOfInputs", "" + (tableModel.getRowCount()+1));

    for(int i=0; i<tableModel.getRowCount(); i++){
      Element rowElement=document.createElement("TableRow");
      SceneSerializer.setAttribute(document, rowElement, "In", tableModel.getValueAt(i,0).toString());
      SceneSerializer.setAttribute(document, rowElement, "Val", tableModel.getValueAt(i,1).toString());
      nodeElement.appendChild(rowElement);
    }
    return nodeElement;
  }

  /**
   * DeSerialize node from the DOM node.
   *
   * @param node the node
   * @throws Exception the exception
   */
  @Override
  public void deserializeNode(Node node) throws Exception {

    String nOfInputs = SceneSerializer.getAttributeValue(node, "NOfInputs");
    // Files without NOfInputs are sized from subType. MUX_4 gives 5 inputs and MUX_8 gives 9.
    // MUX_2, a missing subType or an unknown one gives 3, which is one selector and two data
    // inputs.
    if(nOfInputs==null) { //handle old format based on subType
      String importedSubType = SceneSerializer.getAttributeValue(node, "subType");
      if((importedSubType!=null)&&(!importedSubType.equals(CommonDefinitions.subBlockTypes.MUX_2.toString()))) {
        if (importedSubType.equals(CommonDefinitions.subBlockTypes.MUX_4.toString())) {
          numberOfInputs=5;
        } else if (importedSubType.equals(CommonDefinitions.subBlockTypes.MUX_8.toString())) {
          numberOfInputs=9;
        } else {
          numberOfInputs=3;
        }
      } else {
        numberOfInputs=3;
      }
    } else {
      numberOfInputs=Integer.parseInt(nOfInputs);
    }

    try {
      int in; String value; int row=0;

      clearTableModel();
      for(int i=1; i<numberOfInputs; i++ ){
        tableModel.addRow(new Object[] {});
        // Column 0 holds the zero-based data input index, and column 1 holds the default.
        tableModel.setValueAt(i-1, i-1, 0); // data is in the table starting from zero always even if numberOfInputs are 3
        tableModel.setValueAt(0, i-1, 1);
      }

      for (Node element : SceneSerializer.getChildNode(node)) {
        if (element.getNodeName().equals("TableRow")) {
          in = Integer.parseInt(SceneSerializer.getAttributeValue(element, "In"));
          value = SceneSerializer.getAttributeValue(element, "Val");
          // "In" is used directly as the row index. A bad or out-of-range index throws, and the
          // catch below discards every loaded value and leaves zero defaults.
          tableModel.setValueAt(value, in, 1);
        }
      }
    } catch (Exception ex) {
      clearTableModel();
      for(int i=1; i<numberOfInputs; i++ ) {
        tableModel.addRow(new Object[] {});
        tableModel.setValueAt(i-1, i-1, 0);
        tableModel.setValueAt(0, i-1, 1);
      }
    }

    //Rebuild input pins
    createInputPins();

    createCodici();
    codici.add("NumberOfPoints");
    for(int i=1;i<numberOfInputs;i++){
      codici.add("Default"+(i-1));
    }
  }

  /**
   * renew this method to add for each cycle something to internal system
   * simulation
   */
  @Override
  public void initSimulation() {
    super.initSimulation();
    registerArray.clear();
    for(int i=0; i<tableModel.getRowCount(); i++){
      // There is one entry per row, in row order. A non-numeric value throws here.
      registerArray.add(Double.parseDouble(tableModel.getValueAt(i,1).toString()));
    }
  }

  /**
   * renew this method to add your node to the simulation environment
   */
  @Override
  public void simulate() {
    super.simulate();
    double inputdata = 0;
    double inputIdx = 0;
    try {
      inputIdx=GetInputData(0);
      // The selector value is a double truncated to an index; any value below 0, or at or above
      // inputData.size()-1 (the number of data inputs), invalidates the output.
      if(inputIdx<0 || inputIdx >= inputData.size()-1) throw new Exception("Index out of bounds");
    } catch (Exception ex) { //null input
      invalidateOutputs();
      updateSimOutputs();
      return;
    }
    SimData out = GetMData(0);

    //check also the other inputs
    for (int i=1; i< inputData.size(); i++) {
      if (isInputConnected(i)) {
        try {
          inputdata = GetInputData(i);
        } catch (Exception ex) { //null input
          invalidateOutputs();
          updateSimOutputs();
          return;
        }
      }
    }
    //Ends check inputs

    if(!isInputConnected((int)(inputIdx+1))){
      out.data=GetParameter((int)(inputIdx+0));
      out.isValid=true;
    }else {
      try {
        inputdata = GetInputData((int)(inputIdx+1));
        out.data = inputdata;
        out.isValid = true;
      } catch (Exception ex){
        // A selected input that fails gives an invalid output holding -100.
        out.data = -100;
        out.isValid = false;
      }
    }
    SetMData(0,out);
    updateSimOutputs();

  }

  /**
   * Show simulation dialog.
   */
  @Override
  public void showSimulationDialog() {
    createSimulationDialog();
    cleanSimDialog();

    super.showSimulationDialog();
  }
}
