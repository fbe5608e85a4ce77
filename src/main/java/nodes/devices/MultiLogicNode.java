/*
 * Models a selector block in a node-graph scene: input IN1 chooses which of N data inputs reaches
 * the output, and each data input has a default value kept in a two-column table (input index,
 * value). The table's row count drives the rest: createPins and addPins build the selector pin
 * plus one input/output pair per row, numberOfInputs is kept at rows + 1, and the config string
 * and XML carry one entry per row. The properties dialog edits a copy of the table that is copied
 * back on accept. Changes go to a connected kernel as "<BL set>" messages, and execCommand applies
 * replies at offsets from the base address: numberOfInputs holds the type, +1 the point count, +2
 * onward the row defaults.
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

public class MultiLogicNode extends GenericNode{

	/**
	 * Each row is one data input: column 0 holds its index and column 1 its default, stored as
	 * String, Integer or Float depending on which path wrote it last, which is why readers go
	 * through toString or string parsing.
	 */
	private DefaultTableModel tableModel;
	public boolean propertyChanged = false;
	/**
	 * Leading token of the string built by getConfigString.
	 */
	public final static int MULTI_LOGIC_ID = 69;

	public MultiLogicNode(String id, String label, AFOGraphPinScene scene){
            super(id,label,scene);
            blockType = CommonDefinitions.blockTypes.MultiLogic;
            // Provisional only; createPins inside CreateWidget overwrites it with the table's row
            // count plus one.
            numberOfInputs = 3;
            addressSpace = 100;
            subType = CommonDefinitions.subBlockTypes.AND;
            codici = new ArrayList<String>();
            // The table must exist before CreateWidget, because createPins reads its row count;
            // with these two rows numberOfInputs becomes 3 and five pins are built.
            tableModel = new DefaultTableModel(
            new Object[][] {
                    {"0", "0"},
                    {"0", "0"},
            },
            new String[] {
                "IN", "Value"
            }
            );
            CreateWidget();
            createCodici();
            codici.add("SubType");
            codici.add("NumberOfPoints");
            for(int i=1; i<numberOfInputs; i++){
                codici.add("Default"+(i-1));
            }
            // Rebuilds the same number of rows with integer indexes 0..numberOfInputs-2 and
            // default 0 in place of the string cells, so the pins built earlier still match.
            tableClear(tableModel);
            for (int i=0; i<numberOfInputs-1; i++)
            	tableModel.addRow(new Object[]{i,0});
            // The label sets the subtype only when it equals a constant's name exactly; otherwise
            // AND stays.
            for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values()){
            	if (mytype.toString().equals(label)){
            		subType = mytype;
            		break;
            	}
            }
            ((AFONodeWidget)this.widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
	}
	
	/**
	 * Reads the address as typed in the properties dialog, so a MultiOperDialog must already
	 * exist; the text is not checked to be numeric here.
	 */
	public String getAddress(){
		String newAddress = ((MultiOperDialog)propertiesDialog).txtAddress.getText();
		return newAddress;
	}
	
	/**
	 * Removes row 0 until none remain; an already empty table is left unchanged.
	 */
	public static void tableClear(DefaultTableModel table){
	    while (table.getRowCount()>0){
	    	table.removeRow(0);
	    }
	}

	/**
	 * Must run before createPins, which adds its pins to this widget; the subtype shown here is
	 * the provisional AND until the constructor sets the final one.
	 */
	private void CreateWidget() {
            widget = new AFONodeWidget(getScene());
            ((AFONodeWidget)widget).setName("Multi Logic");
            this.getScene().addNode(this);
            this.createPins();

            ((AFONodeWidget)this.widget).getModuleComment().getActions().addAction(editorAction);
            ((AFONodeWidget)this.widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
	}

	/**
	 * Copies the internal table into the dialog's model; it returns early while no dialog exists,
	 * so execCommand can call it at any time.
	 */
	private void updateDialogTable (){
		if (propertiesDialog==null)
			return;
	    DefaultTableModel dialogTable = (DefaultTableModel)((MultiOperDialog)propertiesDialog).table.getModel();
	    tableCopy(dialogTable,tableModel);
	    ((MultiOperDialog)propertiesDialog).table.setModel(dialogTable);
	    ((MultiOperDialog)propertiesDialog).validate();
	}
	
	/**
	 * Reverse of updateDialogTable: the dialog's rows replace the internal ones, so the properties
	 * dialog must exist.
	 */
	private void updateInternalTable (){
		DefaultTableModel dialogTable = (DefaultTableModel)((MultiOperDialog)propertiesDialog).table.getModel();
	    tableCopy(tableModel,dialogTable);
	}

	/**
	 * The destination ends with exactly the source's row count, and only the first two columns are
	 * copied.
	 */
	public static void tableCopy(DefaultTableModel destTable, DefaultTableModel srcTable){
		tableClear(destTable);
		for (int i=0; i<srcTable.getRowCount(); i++){
	    	destTable.addRow(new Object[]{srcTable.getValueAt(i, 0),srcTable.getValueAt(i, 1)});
		}
	}
	
	private void createPins(){
            // rimuovo gli edge relativi ai pin già creati
            for(AFOPin pin : pinList) {
                ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(pin, false, true);
                for(AFOEdge edge : edgeList)
                    scene.removeEdge(edge);
            }

            ((AFONodeWidget)this.widget).clearInputPins();
            ((AFONodeWidget)this.widget).clearOutputPins();
            ((AFONodeWidget)this.widget).getModuleINPinNames().removeChildren();
            ((AFONodeWidget)this.widget).getModuleOUTPinNames().removeChildren();
            pinList.clear();

            // The count follows the table, never the reverse; the +1 is the selector pin.
            numberOfInputs = tableModel.getRowCount()+1;
            if (addressList!=null && !addressList.isEmpty())
                regenerateAddressList(addressList.get(0));

            // Gives "MultiIFNode", "SubType", "NumberOfPoints" and then one DefaultN per row, e.g.
            // Default0 and Default1 for two rows.
            codici.clear();
            codici.add("MultiIFNode");
            codici.add("SubType");
            codici.add("NumberOfPoints");
            for(int i=0; i<tableModel.getRowCount(); i++){
                codici.add("Default"+i);
            }

            String pinLabel = "Val";
            // Each pin takes the next value of the scene-wide counter, so rebuilt pins get new IDs
            // rather than reusing old ones.
            String pinID = "pin" + (++scene.pinIDCounter);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("IN1");
            newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
            pinList.add(newPin);
            this.getScene().addPin(this, newPin);

            // Because the selector holds ID IN1, data inputs are shifted by one while outputs
            // start at OUT1: for two rows this adds IN0 (IN2), OUT0 (OUT1), IN1 (IN3), OUT1
            // (OUT2).
            for(int i=1; i<numberOfInputs; i++){
            	 pinLabel = "IN"+(i-1);
            	 pinID = "pin" + (++scene.pinIDCounter);
            	 newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            	 newPin.setAsBusPin(false);
            	 newPin.setPinIDString("IN" + (i+1));
            	 newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
                 pinList.add(newPin);
                 this.getScene().addPin(this, newPin);
                 pinLabel="OUT"+(i-1);
                 pinID = "pin" + (++scene.pinIDCounter);
                 newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
                 newPin.setAsBusPin(false);
                 newPin.setPinIDString("OUT" + (i));
                 newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
                 pinList.add(newPin);
                 this.getScene().addPin(this, newPin);
            }

            for(AFOPin pin : pinList){
                pin.setParentNode(this);
            }

            // Pin values are reset and the scene revalidated so the new pins are laid out.
            resetPinValues();
            scene.validate();
	}

	@Override
	public String getConfigString(int deviceIndex) throws Exception {
		String retVal="";
		DefaultTableModel model = this.tableModel;
		// The type code is the subtype's position counted from AND, starting at 1; the string
		// round trip prints it as a float, e.g. 1.0 for AND.
		float type = Float.parseFloat(""+(subType.ordinal()-CommonDefinitions.subBlockTypes.AND.ordinal()+1.0));
		retVal += MultiLogicNode.MULTI_LOGIC_ID +" "+getCommonData()+type+" ";
		// numberOfInputs - 1 is the row count, i.e. the number of data inputs.
		retVal += (numberOfInputs-1) + " ";
		for(int i=0; i<model.getRowCount(); i++){
			// Each default is normalized through float parsing, so "3" or Integer 3 prints as 3.0
			// and a non-numeric cell throws out of this method; AND with two zero rows gives "69 "
			// + common data + "1.0 2 0.0 0.0 ".
			retVal += Float.parseFloat(""+Float.parseFloat(""+model.getValueAt(i,1)))+" ";
		}
		return retVal;
	}

	private void CreatePropertiesDialog() {
		// A new dialog is built on every call; the combo is filled in logicTypes order, which
		// showPropertiesDialog indexes by the subtype's offset from AND.
		propertiesDialog = new MultiOperDialog(null, true, this);
		((MultiOperDialog)propertiesDialog).spnrNumIn.setVisible(true);
		for (CommonDefinitions.logicTypes myType : CommonDefinitions.logicTypes.values()){
			((MultiOperDialog)propertiesDialog).comboOperType.addItem(myType.toString());
		}
	}
        
        /**
         * Appends nOfPins pairs after the existing ones, leaving current pins and their edges in
         * place and naming them as createPins would: with numberOfInputs 3 and nOfPins 1 it adds
         * IN2 (ID IN4) and OUT2 (ID OUT3).
         */
        private void addPins(int nOfPins) {
            for (int i=0; i<nOfPins; i++){
                String pinLabel = "IN"+(numberOfInputs+(i-1));
                String pinID = "pin" + (++scene.pinIDCounter);
                AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
                newPin.setAsBusPin(false);
                newPin.setPinIDString("IN" + (numberOfInputs+i+1));
                newPin.setWidget(((AFONodeWidget)this.widget).addPin(newPin));
                pinList.add(newPin);
                this.getScene().addPin(this, newPin);
                newPin.setParentNode(this);

              	pinLabel = "OUT" + (numberOfInputs+(i - 1));
                pinID = "pin" + (++scene.pinIDCounter);
                newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
                newPin.setAsBusPin(false);
                newPin.setPinIDString("OUT" + (numberOfInputs+i));
                newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
                pinList.add(newPin);
                this.getScene().addPin(this, newPin);
                newPin.setParentNode(this);
            }
            // Raised only after the loop, because the labels above are computed from the old
            // count.
            numberOfInputs += nOfPins;
            resetPinValues();
            scene.validate();
	}

	@Override
	public void requestData() throws Exception{
            if (kernel == null || !kernel.isConnected())
                return;

            // Only one queue is sent at a time; a busy queue just warns the user.
            if (!sendingCommandQueue){
                commandQueue.clear();
                String msg;
                // The type register sits at base + numberOfInputs and the point count right after
                // it; base 100 with two rows asks for 103 and 104.
                msg = "<BL get "+ (addressList.get(0)+numberOfInputs)+ " >";
                commandQueue.add(msg);
                msg = "<BL get "+ (addressList.get(0)+numberOfInputs+1)+ " >";
                commandQueue.add(msg);
                // One more read per row, whose replies execCommand maps from offset 2 onward to
                // table rows.
                for (int i=0; i < tableModel.getRowCount(); i++){
                    msg = "<BL get "+ (addressList.get(i)+numberOfInputs+2)+ " >";
                    this.commandQueue.add(msg);
                }
                if( commandQueue.size() > 0)
                    sendMessageQueue(false);
            }else{
                JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
            }
	}

	@Override
	public void showPropertiesDialog() throws Exception  {
            // Address and input-count fields are locked while the kernel is connected.
            CreatePropertiesDialog();
            ((MultiOperDialog)this.propertiesDialog).txtAddress.setText(this.addressList.get(0).toString());
            ((MultiOperDialog)this.propertiesDialog).txtAddress.setEditable(!kernelConnected);
            ((MultiOperDialog)this.propertiesDialog).spnrNumIn.setValue(this.tableModel.getRowCount());
            ((MultiOperDialog)this.propertiesDialog).spnrNumIn.setEnabled(!kernelConnected);
            ((MultiOperDialog)this.propertiesDialog).comboOperType.setSelectedIndex(this.subType.ordinal()-CommonDefinitions.subBlockTypes.AND.ordinal());

            updateDialogTable();

            // Replies handled by execCommand refresh the dialog table through updateDialogTable.
            requestData();
            propertiesDialog.setModal(true);
            ((MultiOperDialog)this.propertiesDialog).fieldChanged = false;
            // The dialog is modal, so this call returns only once it is closed.
            propertiesDialog.setVisible(true);
            // Only status 1 applies changes; other results fall through to dispose.
            if( ((MultiOperDialog) propertiesDialog).getReturnStatus() == 1) {
                if (! ((MultiOperDialog)this.propertiesDialog).fieldChanged){
                    propertiesDialog.dispose();
                    return;
                }
                // A non-numeric address throws here, before table, pins or subtype change.
                regenerateAddressList(Integer.parseInt(((MultiOperDialog)this.propertiesDialog).txtAddress.getText()));
                propertiesDialog.setVisible(false);
                scene.sceneChanged();
                // addPins needs the old row count, both for the difference and for labels, so it
                // runs before the table is copied; existing edges survive.
                if (((MultiOperDialog) this.propertiesDialog).table.getRowCount() > tableModel.getRowCount()) {
                		this.addPins(((MultiOperDialog) this.propertiesDialog).table.getRowCount() - tableModel.getRowCount());
                		updateInternalTable(); 
                } else if (((MultiOperDialog) this.propertiesDialog).table.getRowCount() < tableModel.getRowCount()) {
                		updateInternalTable();
                		this.createPins();
            	} else {
                		updateInternalTable();
            	}

                // The subtype changes only if the combo text matches a subBlockStrings entry;
                // otherwise the previous one is kept.
                String newType = ((MultiOperDialog)this.propertiesDialog).comboOperType.getSelectedItem().toString();
                for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values()){
                	if (CommonDefinitions.subBlockStrings[mytype.ordinal()].equals(newType)){
                		subType = mytype;
                		break;
                	}
                }
                ((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);

                // Send data to server
                if (this.kernel != null && kernel.isConnected()){
                    if (!sendingCommandQueue){
                        commandQueue.clear();
                        // Writes mirror the read layout: type at base + numberOfInputs, the
                        // point-count register is skipped, then the defaults; base 100 with two
                        // rows writes 103, then 105 and 106.
                        int offset = numberOfInputs;
                        int type = subType.ordinal() - CommonDefinitions.subBlockTypes.AND.ordinal()+ 1;
                        String msg = "<BL set "+ (addressList.get(0) + offset++) + " " + type + " >";
                        commandQueue.add(msg);
                        offset++;
                        for (int i=0;i<tableModel.getRowCount(); i++){
                            msg = "<BL set "+(addressList.get(0)+offset++)+" "+tableModel.getValueAt(i,1)+" >";
                            commandQueue.add(msg);
                        }
                        sendMessageQueue(true);
                    }else{
                        JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                }
                // Aggiorno il mapping dei codici
                createCodici();
                codici.add("SubType");
                codici.add("NumberOfPoints");
                for (int i=1; i<numberOfInputs; i++){
                        codici.add("Default"+(i-1));
                }
            }
        // Reached on cancel and on accepted changes, so the dialog is released on both paths.
        propertiesDialog.dispose();
    }

	
	/**
	 * Same as tableClear, applied to this node's own table.
	 */
	private void clearTableModel() {
		while (tableModel.getRowCount() > 0) {
			tableModel.removeRow(0);
		}
	}
	
	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
            String value="";
            // False only when the message is not for this node; every other message counts as
            // handled, even ones that change nothing.
            if (!isMsgForMe(cmd))
                return false;
            // The base address itself carries the standard block data.
            if (cmd.getValue("ADDRESS").equals(this.addressList.get(0).toString()) ) {
                this.parseStandardBlockCmd(cmd);

            } else {
                int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS") );
                value = cmd.getValue("TOKEN3");
                // Offsets below zero fall before this block's registers and are consumed without
                // effect.
                int addr = msgAddress - addressList.get(0) -numberOfInputs;
                if (addr < 0)
                    return true;
                switch(addr) {
                    case 0:
                        // Inverse of the type code: 1 maps to AND and each step up picks the next
                        // constant; the cast truncates, so 1.9 also gives AND, and a result
                        // outside the enum throws.
                        float fval = Float.parseFloat(value) + CommonDefinitions.subBlockTypes.AND.ordinal() - 1.0F;
                        this.subType = CommonDefinitions.subBlockTypes.values()[(int)fval];
                        ((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
                        if (this.propertiesDialog!= null)
                            ((MultiOperDialog)this.propertiesDialog).comboOperType.setSelectedIndex(this.subType.ordinal()-CommonDefinitions.subBlockTypes.AND.ordinal());
                        break;
                    case 1:
                        // The point count is not applied, since the row count comes from the table
                        // and dialog.
                        break;
                    default:
                        // Offset 2 is row 0; a row outside the table returns before the dialog is
                        // refreshed.
                        int row = addr-2;
                        if (row < tableModel.getRowCount() && row >= 0){
                                fval = Float.parseFloat(value);
                                tableModel.setValueAt(fval, row, 1);
                        } else {
                            return true;
                        }
                }
                updateDialogTable();
            }
            return true;
	}

	@Override
	public Element serializeNode(Document document,Element nodeElement) throws Exception {

		SceneSerializer.setAttribute(document, nodeElement, "subType", subType.toString());
		// NOfInputs counts the selector, so two rows are saved as 3; each row becomes a TableRow
		// whose In and Val hold its two columns as text.
		SceneSerializer.setAttribute(document, nodeElement, "NOfInputs", ""+(tableModel.getRowCount()+1));
                for (int i=0; i< tableModel.getRowCount(); i++){
			Element climaticElement = document.createElement("TableRow");
			SceneSerializer.setAttribute(document, climaticElement, "In", tableModel.getValueAt(i, 0).toString());
			SceneSerializer.setAttribute(document, climaticElement, "Val", tableModel.getValueAt(i, 1).toString());
			nodeElement.appendChild(climaticElement);
		}
		return nodeElement;
	}

	@Override
	public void deserializeNode(Node node) throws Exception{
		((AFONodeWidget)widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
		// A missing NOfInputs is read as 3, i.e. two rows.
		String nOfInputs = SceneSerializer.getAttributeValue(node, "NOfInputs");
		if (nOfInputs==null){
			nOfInputs = "3";
		}
		try {
			numberOfInputs = Integer.parseInt(nOfInputs);
			int row = 0;
			clearTableModel();
			for (int i = 1; i < numberOfInputs; i++) {
				// An empty Object[][] is passed as a zero-length row, so both cells are set
				// explicitly afterwards.
				tableModel.addRow(new Object[][] {});
				tableModel.setValueAt(i - 1, i - 1, 0);
				tableModel.setValueAt(0, i - 1, 1);
			}
			for (Node element : SceneSerializer.getChildNode(node)) {
	                    if (element.getNodeName().equals("TableRow")) {
	                        int in = Integer.parseInt(SceneSerializer.getAttributeValue(element, "In"));
	                        String value = SceneSerializer.getAttributeValue(element, "Val");
	                        // Overlays the saved default, as a String, on the row named by In.
	                        tableModel.setValueAt(value, in, 1);
	                    }
			}
		} catch (Exception ex) {
			// Any failure, such as a non-numeric NOfInputs or an In outside the rows, rebuilds
			// all-zero rows; if NOfInputs failed to parse, numberOfInputs keeps its previous
			// value.
			clearTableModel();
			for (int i = 1; i < numberOfInputs; i++) {
				tableModel.addRow(new Object[][] {});
				tableModel.setValueAt(i - 1, i - 1, 0);
				tableModel.setValueAt(0, i - 1, 1);
			}
		}
		createPins(); // Using stored NOfInputs!!
		createCodici();
		codici.add("SubType");
		codici.add("NumberOfPoints");
		for (int i = 1; i < numberOfInputs; i++) {
			codici.add("Default" + (i - 1));
		}
	}

	@Override
	public void initSimulation() {
		super.initSimulation();
		// Replaces whatever the parent set up with the row defaults, in row order.
		this.registerArray.clear();
		for (int i=0; i<this.tableModel.getRowCount(); i++)
			this.registerArray.add(Double.parseDouble(this.tableModel.getValueAt(i, 1).toString()));
	}

	@Override
	public void simulate() {
        super.simulate();
        double inputdata = 0;
        double inputIdx = 0;
        try {
            inputIdx = GetInputData(0);
            // Input 0 is the selector and must select one of the data inputs after it; otherwise every
            // output is invalidated.
            if (inputIdx < 0 || inputIdx >= inputData.size()-1)
                throw new Exception("Index out of bounds");
        } catch (Exception ex) {
            this.invalidateOutputs();
            this.updateSimOutputs();
            return;
        }

        SimData out = GetMData(0);
        // Connected inputs are read only to catch failures: one failing read invalidates every
        // output, and the values read are discarded.
        for (int i=1; i<inputData.size(); i++){
            if (this.isInputConnected(i)){
                try{
                    inputdata = GetInputData(i);
                    } catch (Exception ex) {
                        this.invalidateOutputs();
                        this.updateSimOutputs();
                        return;
                    }
            }
        }
        // The selector is cast to int and shifted past itself: with two data inputs, 0 forwards
        // input 1 and 1.7 forwards input 2.
        if (isInputConnected((int) (inputIdx+1))){
            try {
                inputdata = GetInputData((int)(inputIdx+1));
                out.data = inputdata;
                out.isValid = true;
            } catch (Exception ex) {
                // A failed read of the selected input marks only this output invalid with data
                // -100.
                out.data = -100;
                out.isValid = false;
            }
        } else {
           // An unconnected selected input falls back to the parameter at the selector's index,
           // marked valid.
           out.data = GetParameter((int) (inputIdx + 0));
           out.isValid = true;
        }

        // Only output 0 is written here.
        SetMData(0, out);
        this.updateSimOutputs();
    }
	
	@Override
	public void showSimulationDialog(){
			// A new simulation dialog is created and cleared on every call before the parent shows
			// it.
			createSimulationDialog();
			cleanSimDialog();
			super.showSimulationDialog();			
	}
}
