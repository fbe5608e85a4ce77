/*
 * Models a graph node for block type 62 whose rows live in a six-column table of comment,
 * simulation type, amplitude, offset, period and the pin created for that row. The properties
 * dialog edits a copy of that table. On confirmation the base address is read and addressList is
 * refilled with addressSpace consecutive addresses, then the pins are reconciled with the rows:
 * either every pin is rebuilt, or pins of vanished rows are deleted and pins are created for new
 * rows. Every row gets one input pin labelled with its comment. XML serialization stores only the
 * first five columns and rebuilds the pins on load. The multi-input simulation frame edits the
 * four simulation columns and writes them back by row index when it is closed.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.AddressCompactorDialog;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;

import org.netbeans.api.visual.widget.LabelWidget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class AddressCompactor extends DeviceNode implements ActionListener {

    /**
     * Authoritative row data for the node; column 5 holds the AFOPin made for the row and stays
     * null until createSinglePin fills it, which is how new rows are recognised.
     */
    private DefaultTableModel tableModel;
    private String typeName;
    private static AppOptions options = new AppOptions();

    public BoardsTypesAndDescription.BoardType boardtypeproj;
    private int nOfOut = 0;
    /**
     * Same number that getConfigString writes as the leading token of the configuration line.
     */
    public static final int blockID = 62;

    public AddressCompactor(String id, String label, AFOGraphPinScene scene, Project proj) {
        super(id, label, "Address Compactor", scene);

        typeName = label;

        blockType = CommonDefinitions.blockTypes.Address_Compactor;

        numberOfInputs = 0;

        // getColumnClass is overridden so a JTable shown on this model treats column 5 as AFOPin
        // values rather than plain objects.
        tableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Comment", "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"}) {

            Class[] types = {String.class, String.class, String.class, String.class, String.class, AFOPin.class};

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }
        };

        setConnectionStatus(false);

        // Must run before any pin is added, because addIOPin casts widget to AFONodeWidget and
        // adds pin widgets to it.
        createWidget();

        boardtypeproj = proj.getBoardType();
        // With a space of 100 and a base address of 200, addressList later holds 200 through 299.
        addressSpace = 100; //memoria di partenza a 100


        tableClear(tableModel);
        // Registering here makes actionPerformed copy the simulation frame's edits back into
        // tableModel whenever that frame's exit button is pressed.
        simMultiInFrame.btnExit.addActionListener(this);
    }

    //#########################################
    //#########################################
    // METODI DEDICATI ALLA GESTIONE DEL CODICE
    //#########################################
    //#########################################

    @Override
    public ArrayList<String> getCodici() {

        // Rebuilt on each call: the codes of createCodici, then one entry per row.
        createCodici();
        // Column 0 is the row comment, so each row adds its comment after the codes from
        // createCodici; a null comment cell throws NullPointerException on toString.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            codici.add(tableModel.getValueAt(i, 0).toString());
        }
        return codici;
    }

    public String getAddress() {

        String newAddress;

        // Returns the raw field text; callers pass it to Integer.parseInt, so non-numeric text
        // throws NumberFormatException.
        newAddress = ((AddressCompactorDialog) propertiesDialog).txtAddress.getText();

        return newAddress;
    }

    @Override
    public void showPropertiesDialog() throws Exception {

        createPropertiesDialog();

        //flusso apertura dialog
        ((AddressCompactorDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());

        setDialogFields();

        ((AddressCompactorDialog) propertiesDialog).enableFields(!kernelConnected);
        ((AddressCompactorDialog) propertiesDialog).fieldChanged = false;

        // The dialog gets its own model so that a cancelled edit leaves tableModel and the pins
        // untouched; only confirmed changes are copied back.
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][]{}, new String[]{"Comment", "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"}) {

            Class[] types = {String.class, String.class, String.class, String.class, String.class, AFOPin.class};

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }
        };

        // Cells are copied by reference, so the dialog rows carry the very AFOPin objects of
        // tableModel, and deleteUnusedPins can match them later.
        tableCopy(dialogTable, tableModel);

        ((AddressCompactorDialog) propertiesDialog).table.setModel(dialogTable);
        ((AddressCompactorDialog) propertiesDialog).table.setEnabled(!kernelConnected);
        ((AddressCompactorDialog) propertiesDialog).btnOk.setEnabled(!kernelConnected);
        ((AddressCompactorDialog) propertiesDialog).fieldChanged = false;

        ((AddressCompactorDialog) propertiesDialog).showDialog();

        // Changes are applied only for return status 1; any other status just disposes the dialog.
        if (((AddressCompactorDialog) propertiesDialog).getReturnStatus() == 1) {
            // With nothing changed, the address list and the pins stay exactly as they were.
            if (!(((AddressCompactorDialog) propertiesDialog).getDataChanged())) {
                propertiesDialog.dispose();
                return;
            }
            // The base address is read again after the dialog closes and expanded to addressSpace
            // consecutive values, e.g. "200" becomes 200..299.
            int baseAddress = Integer.parseInt(this.getAddress());
            scene.sceneChanged();

            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }

            getDialogFields();

            // The model is read back from the dialog table, since the dialog may have replaced the
            // model that was set above.
            dialogTable = (DefaultTableModel) ((AddressCompactorDialog) propertiesDialog).table.getModel();

            boolean deleteEdges = true;

            // A full rebuild is used when either side is empty, e.g. a first configuration with no
            // rows, or a dialog whose rows were all deleted, which then removes every pin.
            if (tableModel.getRowCount() == 0 || dialogTable.getRowCount() == 0) {
                tableCopy(tableModel, dialogTable);
                createAllPins();
            } else {
                // Pins must be deleted before tableCopy, because deleteUnusedPins walks the old
                // rows of tableModel, and the copy replaces them.
                deleteUnusedPins(dialogTable);
                tableCopy(tableModel, dialogTable);
                // Rows added in the dialog have null in column 5, so updatePins_Ex creates pins
                // for exactly those rows and keeps the existing ones.
                updatePins_Ex();
            }
            createCodici();
            // getCodici runs createCodici again and appends one comment per row, leaving codici up
            // to date.
            getCodici();
        }
        propertiesDialog.dispose();
    }

    /**
     * Pins are matched by the AFOPin object in column 5; an old row whose pin no longer appears in
     * any dialog row loses that pin.
     */
    private void deleteUnusedPins(DefaultTableModel dialogTable) {
        boolean exists;
        // Iterating backwards keeps the indexes of rows not yet checked valid while pinList
        // shrinks; pinList index i is taken to belong to table row i.
        for (int i = tableModel.getRowCount() - 1; i >= 0 ; i--) {
            exists = false;
            for (int j = 0; j < dialogTable.getRowCount(); j++) {
                // Old rows always carry a pin at this point, because every row got one in
                // createSinglePin, so the left side of equals is not null.
                if (tableModel.getValueAt(i, 5).equals(dialogTable.getValueAt(j, 5))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                AFOPin pinToDelete = pinList.get(i);
                ((AFONodeWidget) widget).removePin(pinToDelete);
                pinList.remove(pinToDelete);
            }
        }
    }

    private void reassignPinID() {
        int inNumber=1, outNumber=1;
        AFOPin pin;

        for (int i=0; i<tableModel.getRowCount(); i++) {
            pin = (AFOPin)tableModel.getValueAt(i, 9);
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                pin.setPinIDString("IN" + inNumber++);
            } else {
                pin.setPinIDString("OUT" + outNumber++);
            }
        }
    }
    /**
     * Crea il pin se non esiste, altrimenti lascia invariato.
     * Non controlla che rimangano pin inutilizzati
     */
    private void updatePins_Ex() {

        // Only rows without a pin get one; existing pins keep their IDs and edges, and the new pin
        // numbers continue from numberOfInputs.
        for (int i=0; i<tableModel.getRowCount(); i++) {
            if (tableModel.getValueAt(i, 5)==null)
                createSinglePin(i);
        }
        scene.validate();

    }

    private void updatePins() {

        AFOPin pin;
        int i, j;

        if (tableModel.getRowCount() != 0) {

            for (i = 0, j = 0; i < tableModel.getRowCount(); i++, j++) {

                pin = getPinAt(j);
                LabelWidget lblWdg = pin.getPinNameWidget();
                if (pin.getPinIDString().equalsIgnoreCase("out1")) {
                    j++;
                    pin = getPinAt(j);
                    lblWdg = pin.getPinNameWidget();
                }

                lblWdg.setLabel(tableModel.getValueAt(i, 4).toString());
            }
        }
        scene.revalidate();

        //riordino in codici i dati della tabella
        int numin, reg;

        codici = new ArrayList<String>();
        codici.add("ModbusStation");
        codici.add("ModbusPort");
        codici.add("ScalingType");
        codici.add("DecimalNumber");
        codici.add("MinRawValue");
        codici.add("MinScaleValue");
        codici.add("MaxRawValue");
        codici.add("MaxScaleValue");

        numin = 0;
        String nome;

        for (i = 0; i < tableModel.getRowCount(); i++) {

            Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
            if (function < 5) {
                Integer nOfRegs = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
                for (j = 0; j < nOfRegs; j++) {
                    reg = Integer.parseInt(tableModel.getValueAt(i, 1).toString());
                    nome = Integer.toString(reg + j);
                    codici.add(nome);
                }
            } else {
                numin++;
            }
        }

        this.setList(codici);
    }

    /**
     * The configuration line is the block ID followed by the common data of the node.
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        retVal = retVal + "62 " + getCommonData();
        return retVal;
    }

    //#######################################
    //#######################################
    // METODI DEDICATI ALLA GESTIONE DEI DATI
    //#######################################
    //#######################################

    @Override
    public void actionPerformed(ActionEvent e) {

        // Closing the simulation frame writes its edited simulation columns back into tableModel.
        if (e.getSource().equals(simMultiInFrame.btnExit)) {
            simDialogClosed();
        } else if (e.getSource().equals(((AddressCompactorDialog) propertiesDialog).btnOk)) {
            // A visible index label is treated as the address-in-use flag: the user is warned and
            // the dialog stays open.
            if (((AddressCompactorDialog) propertiesDialog).indexLabel.isVisible()) {
                JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                return;
            }
            // addressList is already refilled when OK is pressed; showPropertiesDialog refills it
            // again after the dialog returns.
            int baseAddress = Integer.parseInt(this.getAddress());
            addressList.clear();
            for (int i = 0; i < addressSpace; i++) {
                addressList.add(baseAddress + i);
            }
            propertiesDialog.setVisible(false);
        } else if (e.getSource().equals(((AddressCompactorDialog) propertiesDialog).btnCancel)) {
            propertiesDialog.setVisible(false);
        }
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // Returning false for commands addressed to other nodes lets the caller offer them
        // elsewhere.
        if (!isMsgForMe(cmd)) {
            return false;
        }
        parseStandardBlockCmd(cmd);
        return true;
    }
    //#################################
    //#################################
    // METODI DEDICATI ALLA GESTIONE PIN
    //#################################
    //#################################

    private void createSinglePin(int rowIndex) {

        AFOPin pin = null;
        // The row comment becomes the pin label.
        String pinLabel = tableModel.getValueAt(rowIndex, 0).toString();

        // The pre-increment numbers the inputs IN1, IN2, and so on; createAllPins resets the
        // counter so that a rebuild starts again at IN1.
        ++numberOfInputs;
        pin = addIOPin(true, pinLabel, numberOfInputs);
        // Storing the pin in the row is what links rows to pins for deleteUnusedPins and
        // updatePins_Ex.
        tableModel.setValueAt(pin, rowIndex, 5);

    }

    private void createAllPins() {

        // Pins are removed from the scene together with their edges before the widget is cleared,
        // so no connection is left pointing at a removed pin.
        for (AFOPin pin : pinList) {
            scene.removePinWithEdges(pin);
        }
        ((AFONodeWidget) widget).clearPins();
        ((AFONodeWidget) widget).getModuleINPinNames().removeChildren();
        ((AFONodeWidget) widget).getModuleOUTPinNames().removeChildren();
        pinList.clear();
        numberOfInputs = 0;
        nOfOut = 0;
        for (int i = 0; i<tableModel.getRowCount(); i++) {
            createSinglePin(i);
        }

        // codici is replaced by an empty list and handed to setList; callers such as
        // deserializeNode refill it afterwards through createCodici and getCodici.
        codici = new ArrayList<String>();
        this.setList(codici);
        System.out.println(codici);

        for (AFOPin pin : pinList) {
            pin.setParentNode(this);
        }
        scene.revalidate();
    }

    private AFOPin addIOPin(boolean isInput, String label, int number) {
        AFOPin newPin;
        String pinLabel = label;

        if (isInput) {
            // pinIDCounter belongs to the scene and is incremented before use, so IDs are unique
            // across the scene: a counter of 41 yields "pin42".
            String pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("IN" + number);
            // The widget returned by AFONodeWidget.addPin is kept on the pin, and the pin is also
            // registered with the scene so that edges can attach to it.
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        } else {
            String pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("OUT" + number);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        }

        return newPin;
    }

    public static void tableClear(DefaultTableModel table) {
        // Removing row 0 until the count is zero empties the model; an empty model is left as it
        // is.
        while (table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }

    public static void tableCopy(DefaultTableModel destTable, DefaultTableModel srcTable) {
        // The destination is emptied first, so after the call it mirrors the source row for row,
        // sharing the same cell objects.
        tableClear(destTable);

        for (int i = 0; i < srcTable.getRowCount(); i++) {
            destTable.addRow(new Object[]{srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1), srcTable.getValueAt(i, 2), srcTable.getValueAt(i, 3), srcTable.getValueAt(i, 4), srcTable.getValueAt(i, 5)});
        }
    }

    /**
     * destRow is applied after the source row has been removed. With rows 0..4, moving row 1 to 3
     * places it before the row that was originally 4; -1 or an index past the end appends it.
     */
    public static void moveTableRow(DefaultTableModel table, int srcRow, int destRow) {
        Object[] row = new Object[]{table.getValueAt(srcRow, 0), table.getValueAt(srcRow, 1), table.getValueAt(srcRow, 2), table.getValueAt(srcRow, 3), table.getValueAt(srcRow, 4), table.getValueAt(srcRow, 5)};
        table.removeRow(srcRow);
        if ((destRow != -1) && (destRow < table.getRowCount())) {
            table.insertRow(destRow, row);
        } else {
            table.addRow(row);
        }
    }

    private void createWidget() {

        this.widget = new AFONodeWidget(getScene());

        ((AFONodeWidget) widget).setName(typeName);
        // The node is added to the scene before pins exist; addIOPin later registers each pin
        // against this node.
        getScene().addNode(this);

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        getScene().revalidate();

    }

    //#####################################
    //#####################################
    // METODI DEDICATI ALLA GESTIONE DIALOG
    //#####################################
    //#####################################

    private void createPropertiesDialog() {

        // A fresh modal dialog is created on every opening, with no owner frame and this node
        // passed to it.
        propertiesDialog = new AddressCompactorDialog(null, true, this);

        createPanelDialog();
    }

    private void createPanelDialog() {
    }

    private void setDialogFields() {
        if (propertiesDialog == null) {
            return;
        }
    }

    //#################################
    //#################################
    // METODI DEDICATI ALLA SERIALIZZAZIONE
    //#################################
    //#################################

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {

        //serializzo tutti i valori della tabella
        SceneSerializer.setAttribute(document, nodeElement, "NofRows", "" + tableModel.getRowCount());

        // Pins are not written; deserializeNode creates new ones through createAllPins, so pin IDs
        // are not kept across a save and load.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Element climaticElement = document.createElement("TableRow");
            SceneSerializer.setAttribute(document, climaticElement, "simType", tableModel.getValueAt(i, 1).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simAmplitude", tableModel.getValueAt(i, 2).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simOffset", tableModel.getValueAt(i, 3).toString());
            SceneSerializer.setAttribute(document, climaticElement, "simPeriod", tableModel.getValueAt(i, 4).toString());
            String commento = tableModel.getValueAt(i, 0).toString();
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

        // Existing rows are dropped so that loading replaces the table instead of appending to it.
        tableClear(tableModel);
        //deserializzo tutti i valori della tabella

        for (Node element : SceneSerializer.getChildNode(node)) {
            // Only TableRow children become rows; other child elements are ignored.
            switch (element.getNodeName()) {
            case "TableRow":
                String commento = SceneSerializer.getAttributeValue(element, "Comment");
                if (commento == null) {
                    commento = "--";
                }
                String type = SceneSerializer.getAttributeValue(element, "simType");
                String amplitude = SceneSerializer.getAttributeValue(element, "simAmplitude");
                String offset = SceneSerializer.getAttributeValue(element, "simOffset");
                String period = SceneSerializer.getAttributeValue(element, "simPeriod");

                // A missing attribute falls back to a default: Costant type, amplitude 1.0, offset
                // 0.0, period 60.0.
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

                // Only five values are given, so column 5 starts null until createAllPins puts a
                // pin in each row.
                tableModel.addRow(new Object[]{commento, type, amplitude, offset, period});
                row++;
                break;
            }
        }

        createAllPins();

        createCodici();
        getCodici();
    }

    private void getDialogFields() {

        AddressCompactorDialog dlg = (AddressCompactorDialog) propertiesDialog;
    }

    /**
     * Insertion sort on the model: moveRow(j, j, j - 1) swaps row j with the row above it while
     * compare reports the pair as out of order.
     */
    protected void sort(DefaultTableModel model) {
        for (int i = 1; i < model.getRowCount(); i++) {
            for (int j = i; j > 0 && compare(model, j - 1, j) > 0; j--) {
                model.moveRow(j, j, j - 1);
            }
        }
    }

    /**
     * Compares the first two characters of column 2 in reverse, giving descending order: "12" in
     * row j against "05" in row j-1 gives a positive result, so "12" moves up. A value shorter
     * than two characters throws StringIndexOutOfBoundsException.
     */
    protected int compare(DefaultTableModel model, int i, int j) {
        String s1 = model.getValueAt(i, 2).toString().substring(0, 2);
        String s2 = model.getValueAt(j, 2).toString().substring(0, 2);
        return s2.compareTo(s1);
    }

    /**
     * Each row yields one line "<BL set base comment flag >" ending in CRLF. The flag is 1 only
     * when column 1 parses as true, ignoring case, so base 200 with comment "A" and a non-true
     * column gives "<BL set 200 A 0 >".
     */
    public String getVarConfiguration() {
        String retVal = "";
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            retVal = retVal + "<BL set ";
            retVal = retVal + addressList.get(0) + " ";
            retVal = retVal + tableModel.getValueAt(i, 0).toString() + " ";
            // The cell is cast to String, so a non-String value in column 1 throws
            // ClassCastException.
            if (Boolean.parseBoolean((String) tableModel.getValueAt(i, 1))) {
                retVal = retVal + "1 ";
            } else {
                retVal = retVal + "0 ";
            }
            retVal = retVal + ">\r\n";
        }
        return retVal;
    }

    /**
     * Field initializers run before the constructor body, so the frame and its exit button exist
     * when the constructor registers the listener.
     */
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    /**
     * * Simulation Management ***
     */

    @Override
    public void initSimulation() {
        super.initSimulation();
        // A new timer is made on every simulation start, after the superclass initialisation.
        simInputTimer = new GenericNode.SimTimer();
    }

    private SimInputFrame.SIM_IN_TYPES getTypeFromString(String str) {
        for (SimInputFrame.SIM_IN_TYPES sim: SimInputFrame.SIM_IN_TYPES.values()) {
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

        // The frame's table is emptied before the dialog is rebuilt, and its tabs are cleared
        // before the superclass shows it.
        simMultiInFrame.cleanTable();
        createSimulationDialog();

        simDialog.tabbedPaneMain.removeAll();
        super.showSimulationDialog();
    }

    @Override
    protected void simDialogClosed() {
        // Column 5 of the frame's model holds the original row index, not a pin; that index maps
        // each edited row back.
        DefaultTableModel dialogTable = (DefaultTableModel) simMultiInFrame.table.getModel();
        simTableCopyFromDialog(tableModel, dialogTable);
    }
    public void simTableCopyToDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
        tableClear(destTable);

        for (int i = 0; i < srcTable.getRowCount(); i++) {
            // Column 5 receives the row index i in place of the pin, so rows can be matched back
            // even if the frame reorders them.
            destTable.addRow(new Object[] { srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1), srcTable.getValueAt(i, 2), srcTable.getValueAt(i, 3), srcTable.getValueAt(i, 4), i});
        }
    }

    public void simTableCopyFromDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {

        for (int i = 0; i < srcTable.getRowCount(); i++) {
            // Only columns 1 to 4 are written back to the row named in column 5; the comment and
            // the pin in tableModel stay unchanged.
            int rowIndex = Integer.parseInt(srcTable.getValueAt(i, 5).toString());
            destTable.setValueAt(srcTable.getValueAt(i, 1), rowIndex, 1);
            destTable.setValueAt(srcTable.getValueAt(i, 2), rowIndex, 2);
            destTable.setValueAt(srcTable.getValueAt(i, 3), rowIndex, 3);
            destTable.setValueAt(srcTable.getValueAt(i, 4), rowIndex, 4);
        }
    }


    @Override
    public void requestData() throws Exception {
    }
}
