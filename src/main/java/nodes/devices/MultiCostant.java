/*
 * Models a graph node that holds an editable table of constant values, with one output pin per row
 * and each value stored at a device address above a base address. The properties dialog edits a
 * copy of the table. When the user confirms, the node rebuilds its address range, matches pins to
 * the edited rows and, if the kernel is connected, queues one set command per row. Kernel replies
 * come back through execCommand, which writes parsed values into the table and mirrors them into
 * an open dialog. Rows are saved as XML elements and reloaded with defaults, after which every pin
 * is recreated; a separate simulation frame edits the per-row simulation columns.
 */
package nodes.devices;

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
import nodes.gui.MultiCostantDialog;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;

import org.netbeans.api.visual.widget.LabelWidget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class MultiCostant extends DeviceNode implements ActionListener {

    /**
     * Master table with eight columns: value, persistent flag, comment, four simulation settings
     * and the AFOPin object of the row's output pin. Row order sets both the pin order and each
     * value's address offset.
     */
    private DefaultTableModel tableModel;

    private String typeName;
    public BoardsTypesAndDescription.BoardType boardtypeproj;
    /**
     * Interval and delay text copied from the dialog by getDialogFields; "5000" and "0" apply
     * until the dialog has been confirmed once.
     */
    private String commIntervalMs = "5000";
    private String writeDelayOnStart = "0";
    /**
     * Count of output pins created so far. createSinglePin uses it to number the next pin,
     * createAllPins resets it to zero, and setDialogFields uses it as the number of rows to
     * refresh.
     */
    private int nOfOut =0;

    /**
     * Leading token of the string built by getConfigString.
     */
    public static final int blockID=65;


    public MultiCostant(String id, String name, AFOGraphPinScene scene, Project proj) {

        super(id, name, "Teleport Station", scene);

        typeName = name;
        this.blockType = CommonDefinitions.blockTypes.MultiCostant;

        this.numberOfInputs = 0;

        // Column classes are reported per column so a JTable shows the value as a number and the
        // persistent flag as a checkbox. The same layout is repeated for the dialog copy and must
        // stay aligned with tableCopy and moveTableRow, which copy exactly eight cells.
        tableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Value.", "Persistent","Comment","SimType","SimAmplitude","SimOffset","SimPeriod","PinID"}) {
            Class[] types = new Class[]{Float.class, Boolean.class, String.class, String.class, String.class,String.class,String.class,AFOPin.class};

            @Override
            public Class getColumnClass(int columnIndex) {
                return this.types[columnIndex];
            }
        };

        this.setConnectionStatus(false);
        // The widget must exist before any pin is added, because addIOPin attaches pins to it.
        this.createWidget();
        boardtypeproj=proj.getBoardType();
        // Each instance reserves 100 addresses: the base for the block itself and base+1 onward
        // for the rows, so base 200 gives 200..299.
        this.addressSpace=100;


        tableClear(tableModel);
        // simMultiInFrame is a field initializer, so it already exists here: Java runs instance
        // initializers after the super call and before the rest of the constructor body.
        simMultiInFrame.btnExit.addActionListener(this);
    }

    //@return lista codici
    @Override
    public ArrayList<String> getCodici (){
        // Clears and returns the shared codici list, so this node reports no codes and any caller
        // holding an earlier reference sees that list emptied.
        codici.clear();
        return codici;
    }



    @Override
    public void requestData() throws Exception {
        if (kernel != null) {
            if (kernel.isConnected())
            {

                // While sendingCommandQueue is set, the request is refused with a warning and the
                // queue being sent is left alone.
                if (!sendingCommandQueue) {
                    commandQueue.clear();

                    // Row i-1 is read from addressList.get(i), which is base+i; with base 200 and
                    // three pins the queue holds get commands for 201, 202 and 203.
                    for (int i = 1; i <= getNofOutputPins(); i++) {

                        String msg = "<BL get " + addressList.get(i) + " >";
                        commandQueue.add(msg);
                    }
                    sendMessageQueue(false);
                }
                else {
                    JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    /**
     * Returns the raw text of the address field; callers pass it to Integer.parseInt, which throws
     * NumberFormatException on non-numeric text.
     */
    public String getAddress() {
        String newAddress = ((MultiCostantDialog) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        // A new dialog is built on each call, so no edit from an earlier opening carries over.
        createPropertiesDialog();

        ((MultiCostantDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        // Asks the device for its current values; replies reach the table through execCommand and
        // setDialogFields, possibly while this dialog is shown.
        requestData();

        ((MultiCostantDialog) propertiesDialog).enableFields(!kernelConnected);

        ((MultiCostantDialog) propertiesDialog).fieldChanged = false;
        ((MultiCostantDialog) propertiesDialog).txtUpdateInterval.setVisible(false);
        ((MultiCostantDialog) propertiesDialog).txtWriteDelayOnStart2.setVisible(false);
        ((MultiCostantDialog) propertiesDialog).jLabel2.setVisible(false);
        ((MultiCostantDialog) propertiesDialog).jLabel3.setVisible(false);
        ((MultiCostantDialog) propertiesDialog).MAX_NUM_VARS = 99;

        // The dialog edits this separate copy, so cancelling, or closing without changes, leaves
        // tableModel and the pins untouched.
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][]{}, new String[]{"Value.", "Persistent","Comment","SimType","SimAmplitude","SimOffset","SimPeriod","PinID"}) {
            Class[] types = new Class[]{Float.class, Boolean.class, String.class, String.class, String.class,String.class,String.class,AFOPin.class};

            @Override
            public Class getColumnClass(int columnIndex) {
                return this.types[columnIndex];
            }
        };

        tableCopy(dialogTable, tableModel);

        ((MultiCostantDialog) propertiesDialog).table.setModel(dialogTable);
        // Column 1 gets the Boolean editor so the persistent flag is edited as a checkbox; this
        // only happens when the table has at least one row.
        for (int i = 0; i < (((MultiCostantDialog) propertiesDialog).table.getRowCount()); i++)
            {
                int vColIndex = 1;
                TableColumn col = ((MultiCostantDialog) propertiesDialog).table.getColumnModel().getColumn(vColIndex);
                col.setCellEditor(((MultiCostantDialog) propertiesDialog).table.getDefaultEditor(Boolean.class));
            }
        ((MultiCostantDialog) propertiesDialog).txtUpdateInterval.setEnabled(!kernelConnected);
        ((MultiCostantDialog) propertiesDialog).txtWriteDelayOnStart2.setEnabled(!kernelConnected);
        ((MultiCostantDialog) propertiesDialog).fieldChanged = false;
        ((MultiCostantDialog) propertiesDialog).showDialog();

        // A return status of 1 counts as confirmation; if nothing changed, the dialog is just
        // disposed.
        if (((MultiCostantDialog) propertiesDialog).getReturnStatus() == 1) {
            if (!((MultiCostantDialog) propertiesDialog).getDataChanged()) {
                propertiesDialog.dispose();
                return;
            }

            scene.sceneChanged();
            addressList.clear();
            // The address list is rebuilt from the typed base before any command uses it, so "300"
            // gives 300..399.
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(Integer.parseInt(getAddress()) + i);
            }

            getDialogFields();

            dialogTable = (DefaultTableModel) ((MultiCostantDialog) propertiesDialog).table.getModel();
            boolean deleteEdges = true;
            // If either table is empty there is nothing to match, so every pin is dropped and
            // recreated. Otherwise pins of removed rows are deleted first, the rows are copied,
            // and only rows without a pin object get a new one, which keeps existing pins and
            // their edges.
            if (tableModel.getRowCount() == 0 || dialogTable.getRowCount() == 0){
                tableCopy(tableModel, dialogTable);
                createAllPins();
            }
            else{
                deleteUnusedPins (dialogTable);
                tableCopy(tableModel, dialogTable);
                updatePins_Ex();
            }
            
            if (kernel != null) { 
                if (kernel != null && kernel.isConnected())
                {       
                    if (!sendingCommandQueue) {
                        commandQueue.clear();
                        // Row 0 is written at base+1 and each later row at the next address,
                        // matching the addresses read in requestData and the row index worked out
                        // in execCommand.
                        int offset = addressList.get(0)+1;
                        for (int i = 0; i < tableModel.getRowCount(); i++) {
                                String msg = "<BL set "+offset++ +" " + tableModel.getValueAt(i, 0) + " >";
                                commandQueue.add(msg);
                        }       
                        sendMessageQueue(true);
                    }       
                    else {          
                        JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                    }   

                }    
            }     
                
             createCodici();
        }
        propertiesDialog.dispose();
    }

    private void reassignPinID() {
        int inNumber = 1;
        int outNumber = 1;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            AFOPin pin = (AFOPin) tableModel.getValueAt(i, 9);
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                pin.setPinIDString("IN" + inNumber++);
            } else {
                pin.setPinIDString("OUT" + outNumber++);
            }
        }
    }

    /**
     * Rows copied from the dialog keep the pin object of their source row; only newly added rows
     * carry null in column 7 and get a pin here.
     */
    private void updatePins_Ex() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (tableModel.getValueAt(i,7) == null) {
                createSinglePin(i);
            }
        }
        scene.validate();
    }

    private void updatePins() {
        if (tableModel.getRowCount() == 0) {

        } else {
            int j = 0;
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                AFOPin pin = getPinAt(j);

                LabelWidget lblWdg = (LabelWidget) pin.getPinNameWidget();

                // The pin whose ID is out1 is stepped over, so row labels are written to the pins
                // that follow it.
                if (pin.getPinIDString().equalsIgnoreCase("out1")) {
                    j++;
                    pin = getPinAt(j);
                    lblWdg = (LabelWidget) pin.getPinNameWidget();
                }
                lblWdg.setLabel(tableModel.getValueAt(i, 4).toString());
                j++;
            }
        }
        scene.revalidate();

        codici = new ArrayList<String>();
        //aggiornamento codici
        int numin=0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0,2));
            if (function < 05) {
                Integer nOfRegs = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0,2));
                for (int j = 0; j < nOfRegs; j++) {
                    codici.add(Integer.toString(Integer.parseInt(tableModel.getValueAt(i, 1).toString()) + j));
                }
            }
            else {
                numin=numin+1;
            }
        }
        setList(codici);
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // Produces the block ID, the common device data and the number of children under the
        // widget's output pin-name container, each followed by a space.
        retVal += blockID + " ";
        retVal += getCommonData();
        // TODO  Aggiungere le canalizzazioni nell'oggetto
        retVal += ((AFONodeWidget) widget).getModuleOUTPinNames().getChildren().size() + " ";
        return retVal;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Handles three sources: the simulation frame's exit button and the properties dialog's OK
        // and Cancel buttons.
        if (e.getSource().equals(simMultiInFrame.btnExit)) {
            simDialogClosed();
        }
        else if (e.getSource().equals(((MultiCostantDialog) propertiesDialog).btnOk)) {
                // A visible index label marks the typed address as already in use; the message is
                // shown and the dialog stays open.
                if (((MultiCostantDialog) propertiesDialog).indexLabel.isVisible()) {
                    JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                    return;
                }
                int baseAddress = Integer.parseInt(getAddress());
                addressList.clear();
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(baseAddress + i);
                }
                    int listsize = addressList.size();

                // The dialog is only hidden here; showPropertiesDialog disposes it after reading
                // the return status.
                propertiesDialog.setVisible(false);
            } else if (e.getSource().equals(((MultiCostantDialog) propertiesDialog).btnCancel)) {
                propertiesDialog.setVisible(false);
            }
    }


    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // ignora i messaggi del kernel non destinati a questo nodo
        if (!isMsgForMe(cmd)) {
            return false;
        }
        if (!isMsgForMe(cmd)) {
            return false;
        }

        // A message at the base address concerns the block itself and goes to the standard parser;
        // any other address names a row.
        if (((String) cmd.getValue("ADDRESS")).equals(this.addressList.get(0).toString()))
        {
            parseStandardBlockCmd(cmd);
        } else
        {
            String value = "";
            // The row index is the offset from the base minus one, so with base 200 a message for
            // 203 gives offset 3 and updates row 2. If TOKEN3 is not a float or the offset falls
            // outside the table, the exception is caught and the table is left as it was, yet the
            // method still reports the command as handled.
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS")) - this.addressList.get(0);
            value = cmd.getValue("TOKEN3");
            try {
                float myFloat = Float.parseFloat(value);
                tableModel.setValueAt(myFloat, msgAddress-1, 0);
                setDialogFields();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Only the value column of the first nOfOut rows is pushed into the dialog table.
     */
    private void setDialogFields() {   //SE LA DIALOG E' APERTA, AGGIORNO I VALORI NEI FIELD
        if (propertiesDialog == null) return;
        for (int i = 0; i < nOfOut; i++) {
            ((MultiCostantDialog) propertiesDialog).table.setValueAt(tableModel.getValueAt(i, 0), i, 0);
        }
        ((MultiCostantDialog) propertiesDialog).table.revalidate();
    }

    /**
     * The label comes from the comment column and the pin number from nOfOut+1. The new pin object
     * is stored back in column 7 so later matching can pair rows with pins.
     */
    private void createSinglePin(int rowIndex) {
        AFOPin pin = null;
        String pinLabel = tableModel.getValueAt(rowIndex, 2).toString();
        pin = addIOPin(false, pinLabel, nOfOut + 1);
        nOfOut++;
        tableModel.setValueAt(pin, rowIndex, 7);
    }

    /**
     * Pins are removed through the scene so their edges go with them, and the counters are reset
     * so new pins are numbered OUT1, OUT2 and so on in row order.
     */
    private void createAllPins() { // -> crea un PIN in uscita per ogni riga della tabella
        // remove existing pins
        for (AFOPin pin : pinList) {
            scene.removePinWithEdges(pin);
        }
        ((AFONodeWidget) widget).clearPins();
        ((AFONodeWidget) widget).getModuleINPinNames().removeChildren();
        ((AFONodeWidget) widget).getModuleOUTPinNames().removeChildren();
        pinList.clear();
        numberOfInputs = 0;
        nOfOut = 0;

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            createSinglePin (i);
        }
        // The code list is replaced by an empty one, so the node reports no codes after a rebuild.
        codici = new ArrayList();
        setList(codici);

        System.out.println(codici);


        for (AFOPin p : pinList)
        {
            p.setParentNode(this);
        }

        scene.revalidate();

    }

    /**
     * Pin IDs come from the scene-wide counter, incremented first, so a counter at 7 yields
     * "pin8"; the IN or OUT string uses the per-node number passed in.
     */
    private AFOPin addIOPin(boolean isInput, String label, int number) {
        // adds NEW Input or Output pin to list and returns it
        String pinID;
        String pinLabel = label;
        AFOPin newPin;
        if (isInput) {
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("IN" + number);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        } else {
            pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("OUT" + number);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        }
        return newPin;
    }

    /**
     * Removes rows from the front until none are left; an empty model is left unchanged.
     */
    public static void tableClear(DefaultTableModel table){
        while (table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }

    /**
     * Clears the destination, then adds one row per source row holding the same eight cell
     * objects, so afterwards both tables refer to the same AFOPin instances. Passing one model as
     * both arguments clears it first and copies nothing.
     */
    public static void tableCopy(DefaultTableModel destTable, DefaultTableModel srcTable){
        tableClear(destTable);
        for (int i = 0; i < srcTable.getRowCount(); i++) {
            destTable.addRow(new Object[]{srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1), srcTable.getValueAt(i, 2), srcTable.getValueAt(i, 3), srcTable.getValueAt(i, 4), srcTable.getValueAt(i, 5), srcTable.getValueAt(i, 6), srcTable.getValueAt(i, 7)});
        }
    }

    /**
     * The row is removed before it is inserted, so destRow counts positions in the shortened
     * table. Moving row 0 of A,B,C to 2 removes A, finds 2 equal to the new count of 2 and
     * appends, giving B,C,A. A destRow of -1 also appends.
     */
    public static void moveTableRow(DefaultTableModel table,  int srcRow, int destRow){
        Object[] row = {table.getValueAt(srcRow, 0), table.getValueAt(srcRow, 1), table.getValueAt(srcRow, 2), table.getValueAt(srcRow, 3), table.getValueAt(srcRow, 4), table.getValueAt(srcRow, 5), table.getValueAt(srcRow, 6), table.getValueAt(srcRow, 7)};
        table.removeRow(srcRow);
        if (destRow == -1 || destRow >= table.getRowCount())
            table.addRow(row);
        else
            table.insertRow(destRow, row);
    }
    private void createWidget() {
        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) this.widget).setName(typeName);
        // The node is registered with the scene before its comment action is installed and the
        // scene is revalidated.
        getScene().addNode(this);

		//Add module comment actions

        ((AFONodeWidget) this.widget).getModuleComment().getActions().addAction(editorAction);

        getScene().revalidate();
    }
    
    private void createPropertiesDialog() {
        this.propertiesDialog = new MultiCostantDialog(null, true, MultiCostant.this);
        createPanelDialog();
    }

    /**
     * Empty hook, called after each dialog is created.
     */
    private void createPanelDialog() {
    }



    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // The pin column is not written; pins are recreated from the rows when the node is read
        // back.
        SceneSerializer.setAttribute(document, nodeElement, "NofRows", "" + tableModel.getRowCount());
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Element climaticElement = document.createElement("TableRow");
            SceneSerializer.setAttribute(document, climaticElement, "Value", tableModel.getValueAt(i, 0).toString());
            SceneSerializer.setAttribute(document, climaticElement, "Persistent", tableModel.getValueAt(i, 1).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simType", tableModel.getValueAt(i, 3).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simAmplitude", tableModel.getValueAt(i, 4).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simOffset", tableModel.getValueAt(i, 5).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simPeriod", tableModel.getValueAt(i, 6).toString());
            String commento = tableModel.getValueAt(i, 2).toString();
            if (commento == null) {
                commento = "-";
            }
            SceneSerializer.setAttribute(document, climaticElement, "Comment", commento);
            nodeElement.appendChild(climaticElement);
        }

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        int row = 0;
        // Existing rows are cleared first, so loading replaces the table rather than adding to it.
        tableClear(tableModel);
        for (Node element : SceneSerializer.getChildNode(node)) {
            if (element.getNodeName().equals("TableRow")) {
                String valueStr = SceneSerializer.getAttributeValue(element, "Value");
                // Missing attributes get defaults: value 1, comment "--", type Costant, amplitude
                // 1.0, offset 0.0 and period 60.0. A Persistent attribute that cannot be read as a
                // boolean becomes false.
                if (valueStr == null) {
                    valueStr = "1";
                }
                Float value = Float.parseFloat(valueStr);


                Boolean persistent = false;
                try {
                    persistent = SceneSerializer.getAttributeBoolean(element, "Persistent");
                } catch (Exception ex) {
                    persistent = false;
                }
                String commento = SceneSerializer.getAttributeValue(element, "Comment");
                if (commento == null) {
                    commento = "--";
                }
                String type = SceneSerializer.getAttributeValue(element, "simType");
                String amplitude = SceneSerializer.getAttributeValue(element, "simAmplitude");
                String offset = SceneSerializer.getAttributeValue(element, "simOffset");
                String period = SceneSerializer.getAttributeValue(element, "simPeriod");
                if (type == null) {
                    type = SimInputFrame.SIM_IN_TYPES.Costant.toString();
                }
                if (amplitude == null) {
                    amplitude = "1.0";
                }
                if (offset == null) {
                    offset = "0.0";
                }
                if (period == null) {
                    period = "60.0";
                }
                // Only seven cells are given; DefaultTableModel pads the row to the column count,
                // so the pin column starts as null and is filled by createAllPins.
                tableModel.addRow(new Object[]{value, persistent, commento, type, amplitude, offset, period});
                row++;
            }
        }
        createAllPins();

        createCodici();
    }

    
    /**
     * Copies the two text fields as typed, without checking that they are numbers.
     */
    private void getDialogFields(){
        MultiCostantDialog dlg = (MultiCostantDialog) this.propertiesDialog;
        this.commIntervalMs = dlg.txtUpdateInterval.getText() ;
        this.writeDelayOnStart = dlg.txtWriteDelayOnStart2.getText();
    }

    /**
     * Insertion sort that moves row j up one place while compare ranks the earlier row after it.
     * Because compare reverses the natural order, rows end up in descending order of the comment's
     * first two characters, so "10a","20b" becomes "20b","10a". Every comment needs at least two
     * characters, or substring throws.
     */
    protected void sort(DefaultTableModel model) {
        for (int i = 1; i < model.getRowCount(); i++) {
            for (int j = i; j > 0 && compare(model, j - 1, j) > 0; j--) {
                model.moveRow(j, j, j - 1);
            }
        }
    }

    /**
     * Returns s2.compareTo(s1), the reverse of the natural string order of the two-character
     * prefixes.
     */
    protected int compare(DefaultTableModel model, int i, int j) {
        String s1 = model.getValueAt(i, 2).toString().substring(0,2);
        String s2 = model.getValueAt(j, 2).toString().substring(0,2);
        return s2.compareTo(s1);
    }


    /**
     * Builds one "<BL set" line per row, each ending in CRLF, with the base address, the value and
     * 1 or 0 for the persistent flag; base 200, value 3.5 and persistent give "<BL set 200 3.5 1
     * >".
     */
    public String getVarConfiguration() {
        String retVal = "";
        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            retVal += "<BL set ";
            retVal += addressList.get(0) + " ";
            retVal += tableModel.getValueAt(i, 0).toString() + " ";
            if ((Boolean) tableModel.getValueAt(i, 1)) {
                retVal += "1 ";
            } else {
                retVal += "0 ";
            }
            retVal += ">\r\n";
        }
        return retVal;
    }


    /**
     * Created with the object and reused by every opening of the simulation dialog; the
     * constructor wires its exit button to actionPerformed.
     */
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    @Override
    public void initSimulation() {
        super.initSimulation();
        // Each time simulation starts, a fresh timer replaces any earlier one after the superclass
        // setup.
        this.simInputTimer = new GenericNode.SimTimer();
    }

    /**
     * Matches on the enum constant's string form and falls back to Costant when nothing matches.
     */
    private SimInputFrame.SIM_IN_TYPES getTypeFromString(String str) {
        for (SimInputFrame.SIM_IN_TYPES sim : SimInputFrame.SIM_IN_TYPES.values()) {
            if (sim.toString().equals(str)) {
                return sim;
            }
        }
        return SimInputFrame.SIM_IN_TYPES.Costant;
    }

    @Override
    public void simulate() {
        super.simulate();
    }

    @Override
    public void showSimulationDialog() {
        // The frame's table and the main tabbed pane are emptied before the base class shows the
        // dialog, so no stale rows or tabs remain.
        simMultiInFrame.cleanTable();
        createSimulationDialog();
        simDialog.tabbedPaneMain.removeAll();
        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed() {
        // Simulation edits are written back into tableModel when the frame is closed.
        DefaultTableModel dialogTable = (DefaultTableModel) simMultiInFrame.table.getModel();
        simTableCopyFromDialog(this.tableModel, dialogTable);
    }

    public void simTableCopyToDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
        tableClear(destTable);
        for (int i = 0; i < srcTable.getRowCount(); i++) {
            // Only rows whose comment starts with a two-digit number below 5 are copied. The
            // source row index i is stored as the last cell so simTableCopyFromDialog can write
            // edits back to the right row.
            Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0,2));
            if (function < 05) {
                    
                destTable.addRow(new Object[]{srcTable.getValueAt(i, 4),srcTable.getValueAt(i, 5), srcTable.getValueAt(i, 6), srcTable.getValueAt(i, 7), srcTable.getValueAt(i, 8), i});
            }
            
        }
    }

    public void simTableCopyFromDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
        for (int i = 0; i < srcTable.getRowCount(); i++) {
            // Column 5 of the frame table holds the master row index; frame columns 1 to 4 land in
            // master columns 3 to 6, the simulation type, amplitude, offset and period.
            int rowIndex = Integer.parseInt(srcTable.getValueAt(i, 5).toString());
            destTable.setValueAt(srcTable.getValueAt(i, 1), rowIndex, 3);
            destTable.setValueAt(srcTable.getValueAt(i, 2), rowIndex, 4);
            destTable.setValueAt(srcTable.getValueAt(i, 3), rowIndex, 5);
            destTable.setValueAt(srcTable.getValueAt(i, 4), rowIndex, 6);
        }
    }

    /**
     * Walks the master rows from last to first and drops any pin that no longer appears in column
     * 7 of the edited table, removing it from the widget and from pinList. Matching works because
     * tableCopy shares the same AFOPin objects between both tables.
     */
    private void deleteUnusedPins(DefaultTableModel dialogTable) {   //CERCO I PIN DI FULL-TABLE NELLA DIALOG-TABLE, SE NON CI SONO ELIMINANDOLI
        for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
            boolean exists = false;
            for (int j = 0; j < dialogTable.getRowCount(); j++) {
                if (tableModel.getValueAt(i, 7).equals(dialogTable.getValueAt(j, 7))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                AFOPin pinToDelete = (AFOPin) tableModel.getValueAt(i, 7);
                ((AFONodeWidget) widget).removePin(pinToDelete);
                pinList.remove(pinToDelete);
            }
        }
    }
}
