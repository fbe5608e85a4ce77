/*
 * Models an arithmetic block in a graph scene: one output pin, one or more numbered input pins,
 * and a subtype that picks the operation. The constructor and the properties dialog set the
 * subtype, input count, implicit operand and integer flag; `createInputPins` rebuilds the input
 * pins whenever the count changes. The same four settings are sent to a connected kernel as `BL
 * set` messages, written into the configuration string, and stored as XML attributes.
 * `execCommand` updates them from incoming commands, and `simulate` computes the output locally
 * from the input values.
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

public class ArithmeticNode extends GenericNode {

	/**
	 * Stands in for the second input when IN2 has no edge; it is kept as text and parsed only when
	 * used.
	 */
	String implicitOperand = "0.0";
	boolean useIntegers = false;
	public static final int ARITHMETIC_ID= 10;

	/**
	 * The subtype is found by matching the label against the enum names and falls back to ADD.
	 * `numberOfInputs` must be set before `CreateWidget`, because `createInputPins` reads it.
	 */
	public ArithmeticNode (String id, String label, AFOGraphPinScene scene){
		super(id,label,scene);

		subType = CommonDefinitions.subBlockTypes.ADD;
		for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values()){
			if (mytype.toString().equals(label)){
				subType = mytype;
				break;
			}
		}
		if (subType == CommonDefinitions.subBlockTypes.SQRT || subType == CommonDefinitions.subBlockTypes.LN ||  subType == CommonDefinitions.subBlockTypes.EXP || subType == CommonDefinitions.subBlockTypes.ABS || subType == CommonDefinitions.subBlockTypes.RND || subType == CommonDefinitions.subBlockTypes.FRAC)
			numberOfInputs=1;
		else
			numberOfInputs=2;
		CreateWidget();
		blockType = CommonDefinitions.blockTypes.Arithmetic;
		addressSpace=4;
		createCodici();
		// Two extra code entries follow the ones from `createCodici`.
		codici.add("Implicit value");
		codici.add("UseIntegers");

	}


	@Override
	public void showSimulationDialog(){
		createSimulationDialog();
		cleanSimDialog();
		super.showSimulationDialog();
	}

	/**
	 * Reads the dialog's address field, so it only works while `propertiesDialog` is non-null,
	 * which is during `showPropertiesDialog`.
	 */
	public String getAddress(){
		String newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();
		return newAddress;
	}

	/**
	 * Adds the output pin OUT1 before the inputs, so it stays in `pinList` when input pins are
	 * later removed and rebuilt. Each pin id takes the next value of the scene's shared
	 * `pinIDCounter`.
	 */
	private void CreateWidget()
	{
		widget = new AFONodeWidget(getScene());
		((AFONodeWidget) widget).setName("Arithmetic");
		getScene().addNode(this);

		String pinLabel = "OUT";
		String pinID = "pin"+(++scene.pinIDCounter);
		AFOPin newPin = new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_OUTPUT);
		newPin.setAsBusPin(false);
		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
		newPin.setPinIDString("OUT1");
		pinList.add(newPin);
		getScene().addPin(this, newPin);

		createInputPins();
		
		((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
		((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
	}

	/**
	 * Rebuilds all input pins from `numberOfInputs`, so any edges attached to the old inputs are
	 * removed first. No edge is left pointing at a pin that no longer exists.
	 */
	private void createInputPins(){
		String pinLabel;
		String pinID;

		for(AFOPin pin:pinList){
			if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)){
				ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(pin, false, true);
				for (AFOEdge edge:edgeList)
					scene.removeEdge(edge);
			}
		}

		((AFONodeWidget)widget).clearInputPins();
		((AFONodeWidget)widget).getModuleINPinNames().removeChildren();
		// After a removal the index steps back, so the element that shifted into slot `i` is still
		// checked.
		for (int i = 0; i < pinList.size(); i++)
			if (pinList.get(i).getPinType().equals(AFOPin.E_PinType.PIN_INPUT)){
				pinList.remove(i);
				i--;
			}
		// Creates IN1 to INn. For example, `numberOfInputs` = 3 gives IN1, IN2 and IN3, each with
		// a fresh scene pin id.
		for (int i = 1; i <= numberOfInputs; i++){
			pinLabel = "IN" + i;
			pinID = "pin"+(++scene.pinIDCounter);
			AFOPin newPin = new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);
			newPin.setAsBusPin(false);
			newPin.setPinIDString("IN"+i);
			newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
			pinList.add(newPin);
			getScene().addPin(this, newPin);
		}

		// Every pin, including OUT1, gets this node as its parent again.
		for(AFOPin pin:pinList)
			pin.setParentNode(this);

		resetPinValues();

		scene.validate();
	}


	/**
	 * Fills the subtype combo from `arithmeticStrings`, while selection and later matching use
	 * `subBlockStrings`. Field 1 holds the implicit operand, field 2 the input count, and `chk1`
	 * the integer flag.
	 */
	private void CreatePropertiesDialog(){
		propertiesDialog = new GenericBlockDialog (null,true,this);
		
		for (CommonDefinitions.arithmeticTypes myType : CommonDefinitions.arithmeticTypes.values())
			((GenericBlockDialog) propertiesDialog).comboSubType.addItem (CommonDefinitions.arithmeticStrings[myType.ordinal()]);

		((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(true);
		((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(true);
		((GenericBlockDialog) propertiesDialog).lblField1.setVisible(true);
		((GenericBlockDialog) propertiesDialog).lblField1.setText("Implicit Operand :");
		((GenericBlockDialog) propertiesDialog).txtField1.setVisible(true);
		((GenericBlockDialog) propertiesDialog).txtField2.getDocument().addDocumentListener(new FieldChangeListener());
		
		((GenericBlockDialog) propertiesDialog).lblField2.setVisible(true);
		((GenericBlockDialog) propertiesDialog).lblField2.setText("Number of Inputs :");
		((GenericBlockDialog) propertiesDialog).txtField2.setVisible(true);
		((GenericBlockDialog) propertiesDialog).txtField2.getDocument().addDocumentListener(new FieldChangeListener());
		
		((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);
		
		((GenericBlockDialog) propertiesDialog).chk1.setText("Use Integers");
		((GenericBlockDialog) propertiesDialog).chk1.setVisible(true);
	}

	/**
	 * Does nothing if no dialog exists yet.
	 */
	private void setDialogFields(){
		if (this.propertiesDialog == null)
			return;

		((GenericBlockDialog) propertiesDialog).comboSubType.setSelectedItem(CommonDefinitions.subBlockStrings[subType.ordinal()]);
		propertiesDialog.invalidate();
	}

	/**
	 * The modal `setVisible(true)` blocks until the dialog closes. The settings are only read
	 * afterwards, and only when the dialog returns status 1 and `fieldChanged` is set.
	 */
	@Override
	public void showPropertiesDialog()throws Exception{

		CreatePropertiesDialog();
		
		((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
		
		requestData();

		setDialogFields();
		int number=-1;
		// The widget subtype text can carry a trailing " operand", so only the part before the
		// first space is used to select the combo item.
		number=((AFONodeWidget)widget).getSubType().indexOf(" ");
		if (number!=-1)
			((GenericBlockDialog)propertiesDialog).comboSubType.setSelectedItem(((AFONodeWidget)widget).getSubType().substring(0,number));
		else
			((GenericBlockDialog)propertiesDialog).comboSubType.setSelectedItem(((AFONodeWidget)widget).getSubType());
		((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);
		((GenericBlockDialog)propertiesDialog).lblField1.setVisible(numberOfInputs>1);
		((GenericBlockDialog)propertiesDialog).txtField1.setVisible(numberOfInputs>1);
		((GenericBlockDialog)propertiesDialog).txtField2.setVisible(numberOfInputs>1);
		((GenericBlockDialog)propertiesDialog).lblField2.setVisible(numberOfInputs>1);
		((GenericBlockDialog)propertiesDialog).txtField1.setText(implicitOperand);
		((GenericBlockDialog)propertiesDialog).txtField2.setText(""+numberOfInputs);
		((GenericBlockDialog)propertiesDialog).comboSubType.setEnabled(!kernelConnected);
		// For POW the input count field is disabled, and for the other subtypes it is disabled
		// while a kernel is connected.
		if (subType == CommonDefinitions.subBlockTypes.POW)
			((GenericBlockDialog)propertiesDialog).txtField2.setEnabled(false);
		else
			((GenericBlockDialog)propertiesDialog).txtField2.setEnabled(!kernelConnected);
		((GenericBlockDialog) propertiesDialog).chk1.setSelected(useIntegers);
		((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(true);
		propertiesDialog.setModal(true);
		propertiesDialog.setVisible(true);

		if (((GenericBlockDialog)propertiesDialog).getReturnStatus() == 1) {
			if (!((GenericBlockDialog)propertiesDialog).fieldChanged)
				return;
			
			// Rebuilds the address list as consecutive addresses. Base 100 with `addressSpace` 4
			// gives 100, 101, 102, 103. Index 2 then holds the implicit operand and index 3 the
			// integer flag. A non-numeric address throws here.
			int baseAddress = Integer.parseInt(getAddress());
			addressList.clear();
			for (int i=0;i<addressSpace;i++)
				addressList.add(baseAddress+i);
			
			propertiesDialog.setVisible(false);
			scene.sceneChanged();

			try {
				// The text is only checked for being a number; the stored operand keeps the exact
				// text the user entered.
				Double.parseDouble(((GenericBlockDialog)propertiesDialog).txtField1.getText());
				implicitOperand = ((GenericBlockDialog)propertiesDialog).txtField1.getText();
			} catch (NumberFormatException e) {
				// An operand that is not a number keeps the previous one.
			}
			useIntegers = ((GenericBlockDialog)propertiesDialog).chk1.isSelected();

			// With a live kernel, two messages are queued, such as "<BL set 102 2.5 >" and "<BL
			// set 103 1 >", and sent together.
			if (kernel != null && kernel.isConnected())
			{
				commandQueue.clear();
				//Prima faccio il set sui parametri
				String msg = "<BL set "+addressList.get(2)+ " " + implicitOperand +" >";
				commandQueue.add(msg);

				if (useIntegers)
					msg = "<BL set "+addressList.get(3)+" 1 >";
				else
					msg = "<BL set "+addressList.get(3)+" 0 >";
				commandQueue.add(msg);

				sendMessageQueue(true);
			}

			// If no `subBlockStrings` entry matches the selected text, the previous subtype is
			// kept.
			String newType = ((GenericBlockDialog)propertiesDialog).comboSubType.getSelectedItem().toString();
			for (CommonDefinitions.subBlockTypes mytype : CommonDefinitions.subBlockTypes.values()){
				if (CommonDefinitions.subBlockStrings[mytype.ordinal()].equals(newType)){
					subType = mytype;
					break;
				}
			}
			((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
			// When IN2 exists but has no edge, the label shows the implicit operand, because that
			// value is what feeds IN2.
			AFOPin pin = getPinByID("IN2");
			if (pin != null)
				if (scene.findPinEdges(pin, false, true).isEmpty())
					((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]+" "+implicitOperand);

			// The count is parsed as a float and truncated, so "3.7" becomes 3. Single-input
			// subtypes are forced to 1, and any other subtype is raised from 1 to 2.
			int newNIns = (int) Float.parseFloat(((GenericBlockDialog)propertiesDialog).txtField2.getText());
			if (subType == CommonDefinitions.subBlockTypes.SQRT || subType == CommonDefinitions.subBlockTypes.LN ||  subType == CommonDefinitions.subBlockTypes.EXP || subType == CommonDefinitions.subBlockTypes.ABS || subType == CommonDefinitions.subBlockTypes.RND || subType == CommonDefinitions.subBlockTypes.FRAC)
				newNIns=1;
			else
				if (subType == CommonDefinitions.subBlockTypes.SQRT)
					newNIns=2;
				else if (newNIns == 1)
					newNIns = 2;
			
			// Pins are rebuilt only when the count really changes, because rebuilding removes
			// every edge on the inputs.
			if (newNIns > 0 && newNIns != numberOfInputs){
				numberOfInputs = newNIns;
				createInputPins();
			}

			createCodici();

		}

		propertiesDialog = null;
	}

	@Override
	public String getConfigString(int deviceIndex)throws Exception{

		String retVal="";
		// Encodes the subtype as its ordinal distance from IF_NE, written as a float. An ordinal 3
		// above IF_NE gives "3.0".
		float type = Float.parseFloat(""+(subType.ordinal()-CommonDefinitions.subBlockTypes.IF_NE.ordinal()));
		
		// Result layout: the block id 10, the common data, the type code, the implicit operand,
		// then 1 or 0 for the integer flag.
		retVal += ARITHMETIC_ID+" ";
		retVal += getCommonData();
		retVal += (type+" "+implicitOperand);
		if (useIntegers)
			retVal += " 1";
		else
			retVal += " 0";
		return retVal;
	}

	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
		AFOPin pin;
		if (!isMsgForMe(cmd))
			return false;

		// Address 0 carries the standard block command, address 2 a new implicit operand in
		// TOKEN3, and address 3 the integer flag, where any nonzero value means true.
		if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())){
			parseStandardBlockCmd(cmd);
		}
		else if (cmd.getValue("ADDRESS").equals(addressList.get(2).toString()))
			implicitOperand = cmd.getValue("TOKEN3");
		else if (cmd.getValue("ADDRESS").equals(addressList.get(3).toString()))
			useIntegers = (Integer.parseInt(cmd.getValue("TOKEN3")) == 0)? false:true;

		// The label is refreshed after every command meant for this block. A connected IN2 shows
		// its pin value without its first character, and an unconnected one shows the implicit
		// operand.
		pin = getPinByID("IN2");
		// single-input blocks have no IN2 pin
		if (pin == null)
			((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]);
		else if (scene.findPinEdges(pin, false, true).isEmpty())
			((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]+" "+implicitOperand);
		else{
			((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]+" "+pin.getValue().substring(1, pin.getValue().length()));
		}
		return true;
	}

	@Override
	public Element serializeNode(Document document, Element nodeElement)
   throws Exception {
      SceneSerializer.setAttribute(document, nodeElement, "subType", subType.toString());
      SceneSerializer.setAttribute(document, nodeElement, "ImplicitOperand", implicitOperand);
      // Stores the flag, the operand text and the input count so that `deserializeNode` can
      // restore them.
      SceneSerializer.setAttributeBool(document, nodeElement, "UseIntegers", (useIntegers? true:false));
      SceneSerializer.setAttribute(document, nodeElement, "NOfInputs", ""+numberOfInputs);
      return nodeElement;
	}
	
	@Override
	public void deserializeNode(Node node)throws Exception{
	   // A missing ImplicitOperand falls back to "0.0" and a missing NOfInputs to 2. If reading
	   // UseIntegers fails for any reason, the flag becomes false.
	   implicitOperand = SceneSerializer.getAttributeValue(node, "ImplicitOperand");
	   if(implicitOperand == null){
	      this.implicitOperand = "0.0";
	   }
	   
	   String nOfInputs = SceneSerializer.getAttributeValue(node, "NOfInputs");
	   if(nOfInputs == null){
	      this.numberOfInputs = 2;
	   }else{
	      this.numberOfInputs = Integer.parseInt(nOfInputs);
	   }
	   
	   try {
         this.useIntegers = SceneSerializer.getAttributeBoolean(node, "UseIntegers");
      } catch (Exception ex) {
         this.useIntegers = false;
      }
	   
	   // Rebuilds the input pins to match the restored count, replacing any pins created by the
	   // constructor.
	   this.createInputPins();
	   
	   ((AFONodeWidget) widget).setSubType(CommonDefinitions.subBlockStrings[subType.ordinal()]+" "+implicitOperand);
	}
	
	/**
	 * Checks the input count field while the user types and enables or disables OK to match.
	 */
	class FieldChangeListener implements DocumentListener {
		private int MAX_INPUTS = 10;
		
		@Override
		public void insertUpdate(DocumentEvent e) { control();}

		@Override
		public void removeUpdate(DocumentEvent e) {
			if (((GenericBlockDialog)propertiesDialog).txtField2.getText().isEmpty())
				((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
			else
				control();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {}
		
		/**
		 * Counts above 10 and unparsable text show an error and disable OK. Counts below 2 only
		 * disable OK.
		 */
		public void control(){
			int nOfIn = 0;
			try {
				// The text is truncated like the final count: "12" raises the error, "1" only
				// disables OK, and "abc" fails parsing and shows the error.
				nOfIn = (int)Float.parseFloat(((GenericBlockDialog)propertiesDialog).txtField2.getText());
				if (nOfIn > MAX_INPUTS)
					throw new Exception("Max Num Inputs");
				if (nOfIn < 2)
					((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
				else
					((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(true);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, "Errore nel campo Numero Ingressi", "Errore", JOptionPane.ERROR_MESSAGE);
				((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
			}
		}
	}

	/**
	 * The first input's validity decides everything. If it is invalid the output is invalid, and
	 * otherwise its value, truncated when `useIntegers` is set, becomes the accumulator.
	 */
	@Override
	public void simulate() {
		super.simulate();
		int i;
		double dimplicitOperand = 1;
		boolean valid;

		if (!inputData.get(0).isValid)
			m_Data.set(0,new SimData());
		else{
			double inVal = inputData.get(0).data;
			if (useIntegers)
				inVal = (int)inVal;

			m_Data.set(0,new SimData(inVal,true));
			// Subtypes ordered at or before MEAN fold the inputs from left to right into the
			// accumulator. SUB with inputs 10, 3, 2 gives 10 - 3 - 2 = 5. The later subtypes use
			// the first input alone.
			if (subType.ordinal() <= CommonDefinitions.subBlockTypes.MEAN.ordinal()){
				double tempValPerMedia = m_Data.get(0).data;

				for (i=1;i<inputData.size();i++){
					valid = inputData.get(i).isValid;
					inVal = inputData.get(i).data;
					// an unconnected second input falls back to the implicit operand
					if ((i==1) && !valid) {
						valid = true;
						inVal = Double.parseDouble(implicitOperand);
					}
					if (!valid){
						m_Data.set(0,new SimData());
						updateSimOutputs();
						return;
					}
					if (useIntegers)
						inVal = (int)inVal;
					SimData data = m_Data.get(0);
					
					if (subType.equals(CommonDefinitions.subBlockTypes.ADD))
						data.data += inVal;
					else if (subType.equals(CommonDefinitions.subBlockTypes.SUB)){
						data.data -= inVal;
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.MUL)){
						data.data  *= inVal;
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.DIV)){
						// A zero divisor makes the output invalid and stops the fold, so no
						// infinity is produced.
						if (inVal !=0){
							data.data /=inVal;
							if (useIntegers)
								data.data = (int)data.data;
						}
						else{
							m_Data.set(0,new SimData());
							updateSimOutputs();
							return;
						}
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.REM)){
						if (inVal !=0){
							// Both sides are truncated to int before the remainder is taken, so
							// 7.9 REM 2.5 gives 7 % 2 = 1.
							data.data =(double) ((int)data.data % (int)inVal);
						}
						else
							m_Data.set(0,new SimData());
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.MIN)){
						if (inVal < data.data)
							data.data = inVal;
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.MAX)){
						if (inVal > data.data)
							data.data = inVal;
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.POW)){
						data.data = Math.pow(data.data, inVal);
						if (useIntegers)
							data.data = (int)data.data;
					}
					else if (subType.equals(CommonDefinitions.subBlockTypes.MEAN)){
						// Keeps a running sum and divides by the number of inputs seen so far. For
						// inputs 2, 4, 9: at i=1 the result is 6/2 = 3, and at i=2 it is 15/3 = 5.
						tempValPerMedia+= inVal;
						data.data = tempValPerMedia / (i+1);
						if (useIntegers)
							data.data = (int)data.data;
					}
				}

			}else{
				// Inputs outside the domain of a function give an invalid output: a negative value
				// for SQRT, and zero or below for LN.
				if (subType.equals(CommonDefinitions.subBlockTypes.SQRT)){
					if (inVal < 0)
						m_Data.set(0,new SimData());
					else
						m_Data.set(0,new SimData(Math.sqrt(inVal),true));
				}else if (subType.equals(CommonDefinitions.subBlockTypes.LN)){
					if (inVal <= 0)
						m_Data.set(0,new SimData());
					else
						m_Data.set(0,new SimData(Math.log(inVal),true));
				}else if (subType.equals(CommonDefinitions.subBlockTypes.EXP)){
					m_Data.set(0,new SimData(Math.exp(inVal),true));
				}else if (subType.equals(CommonDefinitions.subBlockTypes.ABS)){
					m_Data.set(0,new SimData(Math.abs(inVal),true));
				}else if (subType.equals(CommonDefinitions.subBlockTypes.RND)){
					m_Data.set(0,new SimData(Math.round(inVal),true));
				}else if (subType.equals(CommonDefinitions.subBlockTypes.FRAC)){
					// Java's remainder keeps the sign, so -2.5 gives -0.5. With `useIntegers` set,
					// the input is already truncated and the result is 0.
					m_Data.set(0,new SimData(inVal % 1,true));
				}
			}
		}
		// Runs on every path that did not return early, passing `m_Data` on to the outputs.
		updateSimOutputs();

	}
}
