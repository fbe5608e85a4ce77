/*
 * Models a multi-input selector block: input 0 ("Val") picks which of the other inputs is passed
 * to the output, and a table holds one default value per selectable input. The table's row count
 * drives the pin layout, the config string, the device "get"/"set" commands, XML persistence and
 * simulation registers. The properties dialog edits a copy of the table, and showPropertiesDialog
 * copies it back and reconciles pins. Replies from the device arrive through execCommand, which
 * updates the internal table and, when a dialog exists, pushes the values into it.
 */
package nodes.devices;

import connection.ICmd;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.MultiOperDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class MultiIfNode extends GenericNode
{
    /**
     * Column 0 is the row index and column 1 the default value for that input. Cells may hold a
     * String, Integer or Float, so readers convert through toString or string parsing. The row
     * count plus one is the node's numberOfInputs.
     */
    private DefaultTableModel tableModel;

    public boolean propertyChanged = false;

    /**
     * Leading token of the string built by getConfigString.
     */
    public static final int MULTI_IF_ID = 68;

    public MultiIfNode(String id, String label, AFOGraphPinScene scene)
    {
        // The table model must be built before CreateWidget, because createPins reads its row
        // count to set numberOfInputs (2 rows give 3).
        super(id, label, (AFOGraphPinScene) scene);

        this.blockType = CommonDefinitions.blockTypes.MultiIF;
        this.numberOfInputs = 3;
        addressSpace = 100;
        subType = CommonDefinitions.subBlockTypes.IF_EQ;
        // A label equal to a subBlockTypes name selects that subtype; otherwise IF_EQ stays.
        for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values())
            if (mytype.toString().equals(label))
            {
                subType = mytype;
                break;
            }

        codici = new ArrayList<>();

        tableModel = new DefaultTableModel(
                new Object[][]{
                    {"0", "0"},
                    {"0", "0"}
                },
                new String[]{
                    "IN", "Value"
                }
        );

        CreateWidget();
        createCodici();

        codici.add("SubType");
        codici.add("NumberOfPoints");
        for ( int i=1; i<numberOfInputs; i++ )
            codici.add("Default" + (i-1));

        // Refills the two default rows with numeric index and zero in place of the string
        // placeholders.
        tableClear(tableModel);
        for ( int i=0; i<numberOfInputs-1; i++ )
            tableModel.addRow( new Object[]{i, 0} );
    }



    public String getAddress()
    {
        // Reads the dialog's text field, so the properties dialog must already exist as a
        // MultiOperDialog.
        String newAddress = ((MultiOperDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    public static void tableClear(DefaultTableModel table) {
        // Removes row 0 repeatedly until the model is empty.
        while (table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }


    private void CreateWidget()
    {
        widget = new AFONodeWidget((AFOGraphPinScene) getScene());
        ((AFONodeWidget)widget).setName("Multi IF");

        ((AFOGraphPinScene) getScene()).addNode(this);

        // Pins are built from tableModel, which the constructor sets up before calling this
        // method.
        createPins();

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
        ((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
    }


    private void updateDialogTable()
    {
        // Device replies can arrive when no dialog is open, so there is nothing to refresh then.
        if ( propertiesDialog == null)
            return;
        DefaultTableModel dialogTable = (DefaultTableModel) ((MultiOperDialog)propertiesDialog).table.getModel();
        tableCopy(dialogTable, tableModel);
        ((MultiOperDialog)propertiesDialog).table.setModel(dialogTable);
        ((MultiOperDialog)propertiesDialog).validate();
    }


    private void updateInternalTable()
    {
        // Assumes the dialog exists; only called from showPropertiesDialog after the user
        // confirms.
        DefaultTableModel dialogTable = (DefaultTableModel) ((MultiOperDialog)propertiesDialog).table.getModel();
        tableCopy(tableModel, dialogTable);
    }

    public static void tableCopy(DefaultTableModel destTable, DefaultTableModel srcTable)
    {
        // Clears the destination first, then copies columns 0 and 1 of every source row, so
        // afterwards the destination has exactly the source's row count.
        tableClear(destTable);
        for (int i = 0; i < srcTable.getRowCount(); i++)
            destTable.addRow( new Object[]{srcTable.getValueAt(i, 0),  srcTable.getValueAt(i, 1)});
    }


    private void createPins()
    {
        //remove all edges from pin (otherwise if there are sources from corresponding input pin, it is an error)
        for(AFOPin pin:pinList)
        {
            ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(pin, false, true);
            for(AFOEdge edge:edgeList)
                scene.removeEdge(edge);
        }

        ((AFONodeWidget)widget).clearInputPins();
        ((AFONodeWidget)widget).clearOutputPins();
        ((AFONodeWidget)widget).getModuleINPinNames().removeChildren();
        ((AFONodeWidget)widget).getModuleOUTPinNames().removeChildren();
        pinList.clear();

        // Re-derives the input count from the table, e.g. 2 rows give 3 inputs: the selector plus
        // two data inputs.
        numberOfInputs = tableModel.getRowCount()+1;

        // Rebuilds the address list from the current base address so it matches the new input
        // count.
        if (addressList!=null && !addressList.isEmpty())
            this.regenerateAddressList(addressList.get(0));

        codici.clear();
        codici.add("SubType");
        codici.add("NumberOfPoints");
        for ( int i=0; i<tableModel.getRowCount(); i++ )
            codici.add("Default" + i);

        //create input pins
        String pinLabel = "Val";
        // Pin IDs come from the scene-wide counter, pre-incremented so every new pin gets a fresh
        // number.
        String pinID = "pin"+(++((AFOGraphPinScene) getScene()).pinIDCounter);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        // The selector takes pin ID string IN1, so data inputs start at IN2.
        newPin.setPinIDString("IN" + 1);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        pinList.add(newPin);
        ((AFOGraphPinScene) getScene()).addPin(this, newPin);

        //create input/output pins
        for(int i=1; i<numberOfInputs; i++)
        {
            pinLabel = "IN" + (i-1);
            pinID = "pin"+(++((AFOGraphPinScene) getScene()).pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("IN" + (i+1));
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            pinList.add(newPin);
            ((AFOGraphPinScene) getScene()).addPin(this, newPin);

            pinLabel = "OUT" + (i-1);
            pinID = "pin"+(++((AFOGraphPinScene) getScene()).pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("OUT" + (i));
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            pinList.add(newPin);
            ((AFOGraphPinScene) getScene()).addPin(this, newPin);
        }

        for (AFOPin pin : pinList)
            pin.setParentNode(this);

        resetPinValues();

        scene.validate();
    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal = "";
        DefaultTableModel model = tableModel;

        retVal = retVal + MULTI_IF_ID + " "+ getCommonData() +
                subType.ordinal() + " " +
                (numberOfInputs-1) + " ";

        for (int i = 0; i < model.getRowCount(); i++)
        {
            // Parsing normalizes String, Integer or Float cells to float text; a non-numeric cell
            // throws NumberFormatException out of this method.
            float value = Float.parseFloat("" +  Float.parseFloat("" + model.getValueAt(i, 1)));
            retVal = retVal +  value + " ";
        }

        return retVal;
    }


    private void CreatePropertiesDialog()
    {
        // A new modal dialog is built on each call, so its combo items are filled from scratch.
        propertiesDialog = new MultiOperDialog(null, true, this);

        ((MultiOperDialog)propertiesDialog).spnrNumIn.setVisible(true);

        // Adds the display string for every ifTypes value except the last.
        for (int i = 0; i < CommonDefinitions.ifTypes.values().length-1; i++)
        {
            ((MultiOperDialog)propertiesDialog).comboOperType.addItem(CommonDefinitions.ifStrings[i]);
        }
    }



    private void addPins(int nOfPins)
    {
        // Continues the numbering used by createPins. With numberOfInputs 3 and nOfPins 2 it adds
        // IN2/IN4 with OUT2/OUT3, then IN3/IN5 with OUT3/OUT4, and numberOfInputs becomes 5.
        for(int i=0; i<nOfPins; i++)
        {
            String pinLabel = "IN" + (numberOfInputs+(i-1));
            String pinID = "pin" + (++((AFOGraphPinScene) getScene()).pinIDCounter);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("IN" + (numberOfInputs+i+1));
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            pinList.add(newPin);
            ((AFOGraphPinScene) getScene()).addPin(this, newPin);
            newPin.setParentNode(this);

            pinLabel = "OUT" + (numberOfInputs + (i-1));
            pinID = "pin" + (++((AFOGraphPinScene) getScene()).pinIDCounter);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("OUT" + (numberOfInputs+i));
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            pinList.add(newPin);
            ((AFOGraphPinScene) getScene()).addPin(this, newPin);
            newPin.setParentNode(this);
        }

        // Raised only after the loop, because the labels and IDs above are computed from the old
        // count.
        numberOfInputs += nOfPins;

        resetPinValues();

        scene.validate();
    }


    @Override
    public void requestData() throws Exception
    {
        // Without a connected kernel there is nobody to ask, so nothing is queued.
        if ( kernel == null || !kernel.isConnected())
            return;

        if (!sendingCommandQueue)
        {
            commandQueue.clear();
            String msg = "";

            // The subtype register sits right after the input slots: base 100 with 3 inputs gives
            // "get 103", and the point count is at 104.
            int offset =  addressList.get(0) +  numberOfInputs;
            msg = "<BL get " + offset + " >";
            commandQueue.add(msg);

            ++offset;
            msg = "<BL get " + offset + " >";
            commandQueue.add(msg);

            for (int i = 0; i < tableModel.getRowCount(); i++)
            {
                // Each row's request is built from address list entry i, not entry 0, plus
                // numberOfInputs plus 2.
                msg = "<BL get " + (addressList.get(i) + numberOfInputs + 2) + " >";
                commandQueue.add(msg);
            }

            if (commandQueue.size() > 0)
            {
                sendMessageQueue(false);
            }
        } else {
            JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }



    @Override
    public void showPropertiesDialog() throws Exception
    {
        //create dialog
        CreatePropertiesDialog();

        //put current values in the dialog
        ((MultiOperDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((MultiOperDialog)propertiesDialog).txtAddress.setEditable(!kernelConnected);
        ((MultiOperDialog)propertiesDialog).spnrNumIn.setValue(tableModel.getRowCount());
        ((MultiOperDialog)propertiesDialog).spnrNumIn.setEnabled(!kernelConnected);
        ((MultiOperDialog)propertiesDialog).comboOperType.setSelectedItem(((AFONodeWidget)widget).getSubType());
        // Fills the dialog table before requestData, so device replies handled by execCommand can
        // overwrite these values while the dialog is shown.
        updateDialogTable();

        // Asks the device for live values; this does nothing when it is disconnected.
        requestData();

        //set dialog as modal and visible
        propertiesDialog.setModal(true);

        ((MultiOperDialog)propertiesDialog).fieldChanged = false;

        // The dialog is modal, so this call blocks until the user closes it.
        propertiesDialog.setVisible(true);

        //receives an integer corresponding to the pressed button
        if ((((MultiOperDialog)propertiesDialog).getReturnStatus() == 1))
        {
            //nothing was changed in the dialog
            if (!((MultiOperDialog)propertiesDialog).fieldChanged)
            {
                // Return status 1 with no edited field means there is nothing to apply.
                propertiesDialog.dispose();
                return;
            }
            //change value(s); in this case all text fields
            regenerateAddressList(Integer.parseInt(((MultiOperDialog)propertiesDialog).txtAddress.getText()));
            // Integer.parseInt throws on a non-numeric address, which leaves this method before
            // any pin or table change.
            propertiesDialog.setVisible(false);

            scene.sceneChanged(); //set dirty
            //addPins
            if (((MultiOperDialog)propertiesDialog).table.getRowCount() > tableModel.getRowCount())
            {
                // More rows: new pin pairs are appended using the still-old numberOfInputs, and
                // the table is copied afterwards.
                addPins(((MultiOperDialog)propertiesDialog).table.getRowCount() - tableModel.getRowCount());
                updateInternalTable();
            }
            else if (((MultiOperDialog)propertiesDialog).table.getRowCount() < tableModel.getRowCount())
            {
                // Fewer rows: the table must be copied first, because createPins rebuilds every
                // pin from the new row count and drops their edges.
                updateInternalTable();
                createPins();
            } else
            {
                // Same row count: only the values change, so pins stay untouched.
                updateInternalTable();
            }

            // Maps the chosen display string back to the subtype whose subBlockStrings entry
            // matches; if none matches, subType keeps its value.
            String newType = ((MultiOperDialog)propertiesDialog).comboOperType.getSelectedItem().toString();
            // get the new type
            for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values())
                if (CommonDefinitions.subBlockStrings[mytype.ordinal()].equals(newType))
                {
                    subType = mytype;
                    break;
                }

            ((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);

            if ( kernel != null && kernel.isConnected())
            {
                //send data to AFO
                if (!sendingCommandQueue)
                {
                    commandQueue.clear();

                    // Writes the subtype at base plus numberOfInputs, skips the point-count
                    // register, then writes the values from base plus numberOfInputs plus 2. For
                    // example, base 100 with 3 inputs sets 103, then 105 and 106.
                    int offset = numberOfInputs;
                    String msg = "<BL set " + (addressList.get(0) + offset++) + " "
                            + subType.ordinal() + " >";
                    commandQueue.add(msg);
                    offset++;
                    for (int i = 0; i <  tableModel.getRowCount(); i++)
                    {
                        msg = "<BL set " + (addressList.get(0) + offset++) + " "
                                + tableModel.getValueAt(i, 1) + " >";
                        commandQueue.add(msg);
                    }

                    sendMessageQueue(true);
                }
                else
                    JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);

            }

            // The code list is rebuilt because the number of inputs may have changed.
            createCodici();
            codici.add("SubType");
            codici.add("NumberOfPoints");
            for ( int i=1; i<numberOfInputs; i++ )
                codici.add("Default" + (i-1));

        }

        //dispose dialog
        propertiesDialog.dispose();
    }



    private void clearTableModel()
    {
        while (tableModel.getRowCount() > 0) {
            tableModel.removeRow(0);
        }
    }



    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        // Commands for other nodes return false so the caller can offer them elsewhere; every
        // other path returns true.
        if (!isMsgForMe(cmd))
            return false;

        // A reply on the base address carries standard block data.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
            parseStandardBlockCmd(cmd);
        else
        {
            //should be for the table values
            float fval;

            String value = "";
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));

            int row = 0;

            value = cmd.getValue("TOKEN3");

            // Offset past the input slots. For example, base 100, 3 inputs and address 106 give
            // addr 3, which is table row 1.
            int addr = msgAddress - addressList.get(0) - numberOfInputs;
            if ( addr < 0 )
                return true;
            switch (addr)
            {
                // TOKEN3 is parsed as a float and truncated, then used as a subBlockTypes ordinal;
                // the combo is set to that ordinal minus one.
                case 0: //subtype
                    fval = Float.parseFloat(value);
                    int ifType = (int)fval;
                    subType = CommonDefinitions.subBlockTypes.values()[ifType];

                    ((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
                    if (propertiesDialog != null)
                        ((MultiOperDialog)propertiesDialog).comboOperType.setSelectedIndex(subType.ordinal()-1);

                    break;
                // The point count is fixed by the pin layout, so a device value is ignored.
                case 1: //number of points
                    // do nothing, we do not allow change this from AFO
                    break;
                default:
                    row = addr - 2;
                    // Replies for rows the table does not have are accepted but dropped.
                    if ( row < tableModel.getRowCount() && row >= 0)
                    {
                        fval = Float.parseFloat(value);
                        tableModel.setValueAt(fval, row, 1);
                    }
                    else
                        return true;
            }

            updateDialogTable();
        }

        return true;
    }



    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception
    {
        SceneSerializer.setAttribute(document, nodeElement, "subType", subType.toString());
        // Stores the row count plus one, which is the value deserializeNode reads back as the
        // input count.
        SceneSerializer.setAttribute(document, nodeElement, "NOfInputs", "" + (tableModel.getRowCount()+1));

        for (int i = 0; i < tableModel.getRowCount(); i++)
        {
            Element climaticElement = document.createElement("TableRow");
            // One TableRow element per row holds its index and value as text.
            SceneSerializer.setAttribute(document, climaticElement, "In", tableModel.getValueAt(i, 0).toString());
            SceneSerializer.setAttribute(document, climaticElement, "Val", tableModel.getValueAt(i, 1).toString());
            nodeElement.appendChild(climaticElement);
        }

        return nodeElement;
    }


    @Override
    public void deserializeNode(Node node) throws Exception
    {
        String nOfInputs = SceneSerializer.getAttributeValue(node, "NOfInputs");
        // Nodes saved without this attribute fall back to 3 inputs, i.e. two rows.
        if ( nOfInputs == null )
            nOfInputs = "3";
        try
        {
            this.numberOfInputs = Integer.parseInt(nOfInputs);

            int row = 0;
            clearTableModel();
            for (int i = 1; i < this.numberOfInputs; i++) {
                // Adds an empty row, then fills the index and a zero default.
                this.tableModel.addRow(new Object[][]{});
                this.tableModel.setValueAt(i-1, i-1, 0);
                this.tableModel.setValueAt(0, i-1, 1);
            }

            for (Node element : SceneSerializer.getChildNode(node))
            {
                //get data from the node
                if (element.getNodeName().equals("TableRow"))
                {
                    int in = Integer.parseInt(SceneSerializer.getAttributeValue(element, "In"));
                    String value = SceneSerializer.getAttributeValue(element, "Val");

                    // The saved row index selects the row, and the value is stored as a String. An
                    // out-of-range index throws, and the catch then rebuilds the default table.
                    this.tableModel.setValueAt(value, in, 1);
                }
            }
        } catch (Exception ex)
        {
            //clean the table
            this.clearTableModel();

            // Any failure resets all rows to zero defaults; if parseInt itself failed,
            // numberOfInputs keeps its earlier value.
            for (int i = 1; i < this.numberOfInputs; i++)
            {
                this.tableModel.addRow( new Object[][]{});
                this.tableModel.setValueAt(i-1, i-1, 0);
                this.tableModel.setValueAt(0, i-1, 1);
            }
        }

        // Rebuilds pins from the restored table, which also re-derives numberOfInputs and removes
        // edges from the old pins.
        createPins();

        createCodici();
        codici.add("SubType");
        codici.add("NumberOfPoints");
        for ( int i=1; i<numberOfInputs; i++ )
            codici.add("Default" + (i-1));

        ((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
    }


    @Override
    public void initSimulation()
    {
        super.initSimulation();

        registerArray.clear();

        for (int i = 0; i < tableModel.getRowCount(); i++)
        {
            // Loads each row's default value as a double, one per row in table order.
            registerArray.add(Double.parseDouble(tableModel.getValueAt(i, 1).toString()));
        }
    }

    @Override
    public void simulate() {
        super.simulate();

        double data = 0;
        double inputIdx = 0;

        try {
            // Input 0 is the selector. With 3 inputs, inputData.size() is 3, so only 0 and 1 are
            // valid.
            inputIdx = GetInputData(0);
            if ((inputIdx < 0) || (inputIdx >= (inputData.size() - 1))) {
                throw new Exception("Index out of bounds");
            }
        } catch (Exception ex) {
            invalidateOutputs();
            updateSimOutputs();
            return;
        }

        SimData out = GetMData(0);

        // Reads every connected input only so that a failed read invalidates all outputs; the
        // values read are not kept.
        for (int i = 1; i < inputData.size(); i++) {
            //isConnected
            if (isInputConnected(i)) {
                try {
                    data = GetInputData(i);
                } catch (Exception ex) {
                    invalidateOutputs();
                    updateSimOutputs();
                    return;
                }
            }
        }

        // The selector is truncated to an int: 1.7 reads input 2, or parameter 1 when that input
        // is unconnected.
        if (isInputConnected((int) (inputIdx + 1))){
            try {
                data = GetInputData((int) (inputIdx + 1));
                out.data = data;
                out.isValid = true;
            } catch (Exception ex) {
                // A failed read marks the output invalid and sets its data to -100.
                out.data = -100;
                out.isValid = false;
            }
        } else {
            out.data = GetParameter((int) (inputIdx + 0));
            out.isValid = true;
        }

        // Only output 0 receives the selected value.
        SetMData(0, out);

        updateSimOutputs();
    }

    @Override
    public void showSimulationDialog() {
        //create dialog
        createSimulationDialog();

        //clean Dialog
        cleanSimDialog();

        //display dialog
        super.showSimulationDialog();
    }
}
