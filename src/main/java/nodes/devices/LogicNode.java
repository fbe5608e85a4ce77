/*
 * Models a logic gate block (NOT, AND, OR, XOR, NAND, NOR, XNOR) in a graph pin scene. The
 * constructor picks the subtype by matching the node name, then builds a widget with one OUT pin
 * and a set of IN pins. The properties dialog lets the user change the subtype, the base address
 * and the input count, and it rebuilds the input pins only when the count differs. serializeNode
 * writes the subtype and the input count, while deserializeNode reads only the count and rebuilds
 * the pins for the subtype already set. getConfigString emits a line led by LOGIC_ID, and simulate
 * folds all inputs into one output value.
 */
package nodes.devices;

import connection.ICmd;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class LogicNode extends GenericNode {

    /**
     * Identifier placed first in the configuration line built by getConfigString.
     */
    public static final int LOGIC_ID = 9;

    /**
     * The subtype is chosen by exact toString match against the node name, and the loop has no
     * break, so the last matching constant wins; a name of "NOT" gives one input, any other
     * matched gate two.
     */
    public LogicNode(String nodeid, String nodeName, AFOGraphPinScene nodeScene) {
        super(nodeid, nodeName, nodeScene);
        for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values()) {

            if (mytype.toString().equals(nodeName)) {
                subType = mytype;
            }
        }
        
        // Each block takes two consecutive addresses; showPropertiesDialog fills addressList with
        // the base and base + 1.
        addressSpace = 2;
        
        if (subType == CommonDefinitions.subBlockTypes.NOT) {
            numberOfInputs = 1;
        } else
            numberOfInputs = 2;
        // subType and numberOfInputs must be set before this call, since CreateWidget builds the
        // input pins from the count and labels the widget with the subtype.
        CreateWidget();
        createCodici();
        codici.add("Implicit");
        
        blockType = CommonDefinitions.blockTypes.Logic;
    }

    /**
     * Reads the dialog's address field, so propertiesDialog must be non-null; showPropertiesDialog
     * calls it before it resets the dialog to null.
     */
    public String getAddress() {
        String newAddress = "";
        newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();

        return newAddress;
    }

    private void CreateWidget() {
        widget = new AFONodeWidget((AFOGraphPinScene) getScene());

        ((AFONodeWidget) widget).setName("Logic");

        String pinLabel = "OUT";
        String pinID = "pin" + (((AFOGraphPinScene) scene).pinIDCounter += 1);// Serve a rendere univoco ID a tutti i pin
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
        
        // The ID string "OUT1" is the pin's fixed name, separate from the scene-unique pinID
        // above.
        newPin.setPinIDString("OUT1");
        pinList.add(newPin);

        // The node is added to the scene before addPin, which attaches the pin to this node.
        getScene().addNode(this);

        getScene().addPin(this, newPin);

        createInputPins();

        ((AFONodeWidget) widget).setSubType(subType.toString());

        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
    }

    /**
     * Replaces all input pins with numberOfInputs fresh ones labelled IN1..INn, leaving the OUT
     * pin in place; it runs at construction, after a count change in the dialog and on
     * deserialization.
     */
    private void createInputPins() {

        // (De)Alloco i pin di ingresso e setto i parametri del blocco con quelli opportunamente importati dai dati modifica
        // Remove Input Pins
        //First Remove Edges
        for (AFOPin pin : pinList) {
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                // Edges on the old input pins are removed first, so no edge is left pointing at a
                // pin deleted below.
                ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) ((AFOGraphPinScene) scene).findPinEdges(pin, false, true);
                for (AFOEdge edge : edgeList) {
                    ((AFOGraphPinScene) scene).removeEdge(((AFOEdge) edge)); // Elimino Archi
                }
            }
        }
        ((AFONodeWidget) widget).clearInputPins();
        ((AFONodeWidget) widget).getModuleINPinNames().removeChildren();
        for (int i = 0; i < pinList.size(); i++) {
            if (pinList.get(i).getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                pinList.remove(i);
                // Stepping back after a removal rechecks the slot that the next element shifted
                // into; with [OUT, IN1, IN2], removing IN1 at index 1 moves IN2 to index 1, and
                // i-- makes the loop visit it.
                i--;
            }
        }

        //Create Input Pins 
        for (int i = 1; i <= numberOfInputs; i++) {
            String pinLabel = "IN" + i;
            String pinID = "pin" + (((AFOGraphPinScene) scene).pinIDCounter += 1);
            AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setPinIDString("IN" + i);
            newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
            pinList.add(newPin);
            getScene().addPin(this, newPin);
        }

        // Every pin, OUT included, gets this node as parent.
        for (AFOPin pin : pinList) {
            pin.setParentNode(this);

        }

        resetPinValues();

        ((AFOGraphPinScene) scene).validate();
    }

    /**
     * Builds a new dialog on each call, fills the subtype combo from logicTypes, and reuses the
     * second text field for the input count with a listener that checks each edit.
     */
    private void CreatePropertiesDialog() {
        propertiesDialog = new GenericBlockDialog(null, true, this);
        ((GenericBlockDialog) propertiesDialog).txtAddress.setText("NA");

        for (CommonDefinitions.logicTypes myType : CommonDefinitions.logicTypes.values()) {
            ((GenericBlockDialog) propertiesDialog).comboSubType.addItem(myType.toString());
        }
        ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(true);

        ((GenericBlockDialog) propertiesDialog).lblField1.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).txtField1.setVisible(false);

        ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).lblField2.setText("Number of Inputs :");
        ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(true);
        ((GenericBlockDialog) propertiesDialog).txtField2.getDocument().addDocumentListener(new FieldChangeListener());

        ((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);
        ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);

    }

    /**
     * Does nothing before the dialog exists; for NOT the count field is disabled because that gate
     * always has one input.
     */
    private void setDialogFields() {
        if (propertiesDialog == null) {
            return;
        }

        ((GenericBlockDialog) propertiesDialog).comboSubType.setSelectedItem(subType.toString());
        ((GenericBlockDialog) propertiesDialog).txtField2.setText(numberOfInputs + "");

        if (subType.equals(CommonDefinitions.subBlockTypes.NOT)) {
            ((GenericBlockDialog) propertiesDialog).txtField2.setEnabled(false);
        } else
            ((GenericBlockDialog) propertiesDialog).txtField2.setEnabled(true);
    }

    @Override
    public void showPropertiesDialog() throws Exception {
        int newNIns;

        CreatePropertiesDialog();

        ((GenericBlockDialog) propertiesDialog).txtAddress.setText((addressList.get(0)).toString());
        setDialogFields();
        ((GenericBlockDialog) propertiesDialog).comboSubType.setEnabled(!kernelConnected);
        ((GenericBlockDialog) propertiesDialog).btnOk.setEnabled(!kernelConnected);


        propertiesDialog.setModal(true);
        // With the dialog modal, setVisible blocks until it closes, so the reads below see the
        // user's final values.
        propertiesDialog.setVisible(true);

        if (((GenericBlockDialog) propertiesDialog).getReturnStatus() == 1) {

            // Changes are applied only when the dialog reports an edited field; otherwise the
            // method returns here.
            if (((GenericBlockDialog) propertiesDialog).fieldChanged) {
                // A non-numeric address throws NumberFormatException out of this method; a base of
                // 10 gives addressList [10, 11].
                int baseAddress = Integer.parseInt(getAddress());
                addressList.clear();

                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(baseAddress + i);
                }

                propertiesDialog.setVisible(false);

                ((AFOGraphPinScene) scene).sceneChanged();
            } else {
                return;
            } // the user didn't change any value 

            // The combo text is matched against subBlockTypes even though the combo was filled
            // from logicTypes, so only equal names are found; with no match subType stays as it
            // was.
            String newType = ((GenericBlockDialog) propertiesDialog).comboSubType.getSelectedItem().toString();
            for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values()) {
                if (mytype.toString().equals(newType)) {
                    subType = mytype;
                    break;
                }
            }
            // (De)Alloco i pin di ingresso e setto i parametri del blocco con quelli opportunamente importati dai dati modifica
            if (subType.equals(CommonDefinitions.subBlockTypes.NOT)) {
                newNIns = 1;
            } else {
                // The text is parsed as a float and then truncated, so "3.7" gives 3; a count of 1
                // is raised to 2, so a gate other than NOT keeps at least two inputs.
                newNIns = (int) Float.parseFloat(((GenericBlockDialog) propertiesDialog).txtField2.getText());
                if (newNIns == 1) {
                    newNIns++;
                }
            }
            // A count of zero or less leaves the pins as they are.
            if (newNIns > 0) {
                if (newNIns != numberOfInputs) { // Recreate pins only when changed
                    numberOfInputs = newNIns;
                    createInputPins();
                }
            }
            ((AFONodeWidget) widget).setSubType(subType.toString());
        }

        // The next showPropertiesDialog call builds a new dialog.
        propertiesDialog = null;
    }

    @Override
    public String getConfigString(int serial) throws Exception {

        String retVal = "";
        // The code is the subtype's 1-based position counted from AND in subBlockTypes order, so
        // AND gives 1.0; as a float it is appended as "1.0".
        float type = (float) (subType.ordinal() - CommonDefinitions.subBlockTypes.AND.ordinal() + 1);
        retVal += LOGIC_ID + " " + getCommonData() + type;
        return retVal;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // A command meant for another block returns false so that the caller can offer it
        // elsewhere.
        if (!isMsgForMe(cmd)) {
            return false;
        }
        parseStandardBlockCmd(cmd);
        return true;
    }

    @Override
    public Element serializeNode(Document myDocument, Element nodeID) throws Exception {
        // Only the subtype and the input count are written, onto the element passed in, which is
        // returned.
        SceneSerializer.setAttribute(myDocument, nodeID, "subType", this.subType.toString());
        SceneSerializer.setAttribute(myDocument, nodeID, "NOfInputs", "" + this.numberOfInputs);

        return nodeID;
    }

    @Override
    public void deserializeNode(Node currentNode) throws Exception {
        // -1 marks the count as not yet decided: a missing attribute gives 2, NOT always gives 1,
        // and otherwise the stored text is parsed.
        numberOfInputs = -1;
        String nOfInputs = SceneSerializer.getAttributeValue(currentNode, "NOfInputs");
        if (nOfInputs == null) {
            numberOfInputs = 2;
        }
        if (subType == CommonDefinitions.subBlockTypes.NOT) {
            numberOfInputs = 1;
        } else {
            if (numberOfInputs == -1) {
                numberOfInputs = Integer.parseInt(nOfInputs);
            }
        }
        createInputPins();


        ((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
    }
   
    class FieldChangeListener implements DocumentListener {

        /**
         * Upper limit on the input count; the lower limit of 1 is applied in control.
         */
        private int MAX_INPUTS = 16;

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Insertions and deletions are both checked.
            control();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // An emptied field only disables OK, so no message interrupts retyping the count.
            if (((GenericBlockDialog) propertiesDialog).txtField2.getText().isEmpty()) {
                ((GenericBlockDialog) propertiesDialog).btnOk.setEnabled(false);
            } else {
                control();
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        public void control() {
            int nOfIn = 0;

            try {
                // Parse failures and counts outside 1..16 both end in the catch, which shows an
                // error and disables OK; both subtype branches apply the same range.
                nOfIn = (int) Float.parseFloat(((GenericBlockDialog) propertiesDialog).txtField2.getText());
                if (subType == CommonDefinitions.subBlockTypes.NOT) {
                    if (nOfIn > MAX_INPUTS || nOfIn < 1) {
                        throw new Exception("Max Num Inputs");
                    }
                } else {
                    if (nOfIn > MAX_INPUTS || nOfIn < 1) {
                        throw new Exception("Max Num Inputs");
                    }


                }
                ((GenericBlockDialog) propertiesDialog).btnOk.setEnabled(true);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Errore nel campo Numero Ingressi", "Errore", JOptionPane.ERROR_MESSAGE);
                ((GenericBlockDialog) propertiesDialog).btnOk.setEnabled(false);
            }


        }
    }
    

    @Override
    public void initSimulation() {
        super.initSimulation();
    }

    @Override
    public void simulate() {
        super.simulate();

        double inVal = 0;
        // Output slot 0 is reused; an unreadable input marks it invalid with -100 and publishes it
        // at once.
        SimData out = GetMData(0);
        try {
            inVal = GetInputData(0);
            out.isValid = true;
        } catch (Exception ex) {
            out.isValid = false;
            out.data = -100;
            updateSimOutputs();
            return;
        }
        if (subType == CommonDefinitions.subBlockTypes.NOT) {

            // NOT gives 0 for any nonzero input and 1 for zero.
            if (inVal != 0.0f) {
                out.data = 0.0f;
            } else {
                out.data = 1.0f;
            }
            SetMData(0, out);
            updateSimOutputs();
            return;
        }
        // The output starts as the first input and each further input is combined into it; for AND
        // with inputs 1, 0, 1 it goes 1, then 0, then stays 0.
        out.data = inVal;

        // Fold the remaining inputs into the output, one at a time
        for (int i = 1; i < inputData.size(); i++) {
           try {
                inVal = GetInputData(i);
                out.isValid = true;
            } catch (Exception ex) {
                out.isValid = false;
                out.data = -100;
                updateSimOutputs();
                return;
            }
                        
			switch(subType)
			{
                               
			case AND:   
				out.data =  boolToDouble(doubleToBool(out.data) && doubleToBool(inVal));					
				break;
			case OR:					
				out.data = boolToDouble(doubleToBool(out.data) || doubleToBool(inVal));					
				break;
			case XOR:									
				// XOR folded over many inputs yields 1 when an odd number are true; with 1, 1, 1
				// it goes 1, then 0, then 1.
				out.data = boolToDouble((doubleToBool(out.data) && !doubleToBool(inVal)) || (!doubleToBool(out.data) && doubleToBool(inVal)));					
				break;
			// NAND, NOR and XNOR fold as AND, OR and XOR here, and the result is negated once
			// after the loop.
			case NAND:										
				out.data = boolToDouble(doubleToBool(out.data) && doubleToBool(inVal));
				break;
			case NOR:				
				out.data = boolToDouble(doubleToBool(out.data) || doubleToBool(inVal));
				break;
			case XNOR:  
				out.data = boolToDouble((doubleToBool(out.data) && !doubleToBool(inVal)) || (!doubleToBool(out.data) && doubleToBool(inVal)));
				break;
			// Any other subtype marks the output invalid with -100.
			default :
				out.data = -100;
					out.isValid = false;
				break;		
			}			
		} // for
        // Negation is skipped for an invalid output so that -100 is kept; NAND of 1 and 1 folds to
        // 1 and ends as 0.
        if (out.isValid && (subType == CommonDefinitions.subBlockTypes.NAND || subType == CommonDefinitions.subBlockTypes.NOR || subType == CommonDefinitions.subBlockTypes.XNOR)) {
            out.data = boolToDouble(!doubleToBool(out.data));
        }
        
        SetMData(0, out);
        
        updateSimOutputs();
    }
    

    @Override
    public void showSimulationDialog() {

        // The dialog is created and cleared before the base class shows it.
        createSimulationDialog();
        cleanSimDialog();

        super.showSimulationDialog();

    }
    
}
