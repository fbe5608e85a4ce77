/*
 * Models a Modbus master block in the graph editor. Each row of a ten-column register table
 * becomes one pin: read functions 01 to 04 give output pins, write functions 05 and up give input
 * pins, beside a fixed "N. Reg OK" output and "EN" input. The properties dialog and scaling panel
 * edit the rows and fifteen station parameters; on OK the rows are merged back, pins are rebuilt
 * or renumbered, and a connected kernel at firmware 660 or later gets the parameters as "<BL set>"
 * commands. requestData sends matching "<BL get>" commands, and execCommand maps the replies back
 * by address offset. The same parameters, in one fixed order, are written by getConfigString and
 * saved and restored as XML attributes, while read rows also drive the simulation and the web
 * visor export.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.ModbusStationDialog;
import nodes.gui.MyComboBoxEditor;
import nodes.gui.ScalingPanel;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;

import org.netbeans.api.visual.widget.LabelWidget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Acts as its own listener for the simulation frame's exit button and the properties dialog's
 * buttons; actionPerformed tells them apart by event source.
 */
public class ModbusStation extends DeviceNode implements ActionListener {
	/**
	 * Register rows owned by this node, with columns slave, start register, function text,
	 * zero-on-error, label, four simulation settings and, in column 9, the AFOPin built for the
	 * row; every column index used below assumes this layout.
	 */
	private DefaultTableModel tableModel;
	/**
	 * Label passed at construction, used as the widget's name in createWidget.
	 */
	private String typeName;
        private static AppOptions options = new AppOptions();
	
	/**
         * Modbus Master Configuration Variabes
         */
        
        /**
         * Interface ID = SERIAL PORT: COM1=1, COM2=2, RS3=3
         */
	private int interfaceID = 2;

        
        // Scaling params
        private int scalingtype;
        /**
         * Project board type read in the constructor; its ordinal indexes boardNOfSerialPorts to
         * decide which ports the port combo offers and how interfaceID is limited.
         */
        public BoardsTypesAndDescription.BoardType boardtypeproj;
        /**
         * Scaling sub-dialog, recreated with each properties dialog; setDialogFields and
         * getDialogFields both read it, so it must exist before either runs.
         */
        public ScalingPanel panel;
        private BoardsTypesAndDescription.BoardType boardType;
        
        /**
         * Scaling type kept as a float string of the combo index, e.g. index 1 stored as "1.0";
         * setDialogFields turns it back into an index through Float.parseFloat.
         */
        private String transformType = "0.0";
        private final static String TRANSFORM_FLOAT = "0.0";
        /**
         * Decimal places in the same float-string form, e.g. a spinner value of 2 stored as "2.0".
         */
        private String decimalPlaces = "1.0";
        
        /**
         * Range bounds are kept as the text entered and go to the device and config string without
         * parsing.
         */
        private String minRawVal = "0";
        private String minScaledVal = "0";
        
        /**
         * Upper bounds default to 65535 raw and 65535.0 scaled.
         */
        private String maxRawVal = "65535";
        private String maxScaledVal = "65535.0";
	
        /**
         * Monitors variables to be updated each
         * commValue milliseconds
         */
	private String commIntervalMs = "5000";
        /**
         * Start-up write delay as text; deserializeNode falls back to "0" when the attribute is
         * absent.
         */
        private String writeDelayOnStart = "0";
        
        /**
         * if true, does NOT scale values before sending on Modbus line
         */
        private Boolean disableMasterScaling = false;  
        
	/**
	 * Sent, exported and read back as 1 or 0.
	 */
	private boolean continuosWrite = false;
        
	private int writeCoilFuncIdx = 0; // 0 = Func 05 / 1 = Func 15
	private int writeHoldFuncIdx = 0; // 0 = Func 06 / 1 = Func 16
	
        /**
         * Timeout as text, default "250", which deserializeNode also uses when the attribute is
         * absent.
         */
        private String masterTimeout = "250";
        /**
         * Error limit, default 14; deserializeNode falls back to 14 when the attribute is missing
         * or not an integer.
         */
        private int maxNumErrors = 14;
	
	/**
	 * Highest OUT number in use, with "N. Reg OK" counted as OUT1; createSinglePin pre-increments
	 * it for a new read row and reassignPinID resets it.
	 */
	private int nOfOut = 0;

	/**
	 * Choices for the Function column. All code reads the first two characters as the function
	 * number, so each entry needs that two-digit prefix: 01 to 04 are reads and become output
	 * pins, the rest are writes and become input pins.
	 */
	public static final String[] modBusFunctions = {"01 - Read Coil", "02 - Read Discrete", "03 - Read Holding",
													"04 - Read Input", "05 - Force Single Coil", "06 - Preset Single Register", 
													"15 - Write Multiple Coils", "16 - Write Multiple Registers"};
											
	/**
	 * Block type code written first by getConfigString. Because this field has the class's name,
	 * the simple name in an expression resolves to the field, not the type.
	 */
	public static final int ModbusStation = 39; 


	/**
	 * Builds the widget before any pin, since addIOPin attaches every pin to it; a new node starts
	 * with an empty table, so createAllPins gives it only the two fixed pins.
	 */
	public ModbusStation(String id, String label, AFOGraphPinScene scene, Project proj) {
		super(id, label, "Modbus Station", scene);
	
		typeName = label;

		blockType = CommonDefinitions.blockTypes.ModbusStation;
		numberOfInputs = 0;


		// The anonymous subclass only fixes the column classes, so a JTable shows the Boolean
		// column as check boxes; column 9 is typed AFOPin.
		tableModel = new DefaultTableModel(new Object[][] { }, 
				   new String[] {  "Slave Addr.", "Register Start  Addr.", "Function", "Zero", "Comment",
                                                "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"}
				   ) {

				Class[] types = new Class[] {
					Integer.class, Integer.class, String.class, Boolean.class, String.class, String.class,
                                        String.class, String.class, String.class, String.class, AFOPin.class
				};
			
				@Override
                                    public Class getColumnClass(int columnIndex) {
                                        return types[columnIndex];
                                    }

			};
		
		setConnectionStatus(false);

		createWidget();
        // A board with a single serial port can only use port 1, so interfaceID is forced there;
        // the same check runs again when the dialog opens.
        boardtypeproj = proj.getBoardType();
        if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
            interfaceID = 1;
        }
		
                // Each node spans 50 consecutive addresses from its base; requestData reads
                // addressList up to index getNofOutputPins()+15, so that index has to stay below
                // 50.
                addressSpace = 15 + 35;
		
		// This list does not last: createAllPins, called below, assigns codici a new list of its
		// own.
		createCodici();
                
		codici.add("ModbusPort");
		codici.add("SlaveRegister");
                codici.add("ScalingType");
                codici.add("DecimalNumber");
                codici.add("MinRawValue");
                codici.add("MinScaleValue");
                codici.add("MaxRawValue");
                codici.add("MaxScaleValue");
                codici.add("CommInterval");
                codici.add("WriteDelay"); 
                codici.add("ContinuosWrite");
                 codici.add("WriteCoilFunc");
                codici.add("WriteHoldFunc");
                codici.add("MasterTimeout");
                codici.add("MaxNumErrors");
                codici.add("DisabelScaling");

		tableClear(tableModel);
		// "N. Reg OK" and "EN", as a loaded station has them.
		createAllPins();
                //simulation
                simMultiInFrame.btnExit.addActionListener(this);
	}
	
	/**
	 * Rebuilds the shared codici list and returns it, not a copy: two fixed names, then the label
	 * of each read row, one entry per row because nOfRegs is fixed at 1. Rows "03 …" labelled T1
	 * and "06 …" labelled Set1 give ModbusStation, NofReg, T1.
	 */
	@Override
	public ArrayList<String> getCodici() {
		codici.clear();
		
		codici.add("ModbusStation");
		codici.add("NofReg");
		
        for (int i = 0; i < tableModel.getRowCount(); i++) {
        	//input case
        	Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
        	if (function < 5) {
        		int nOfRegs = 1;
	        	for (int j =0; j < nOfRegs; j++) {
	        		codici.add(tableModel.getValueAt(i, 4).toString());	
	        	}
        	}
        }
		return codici;
	}
	
	/**
	 * Reads the base address as typed in the open properties dialog, so it only works while
	 * propertiesDialog is set.
	 */
	public String getAddress() {
		String newAddress =((ModbusStationDialog) propertiesDialog).txtAddress.getText();
		return newAddress;
	}
	
	/**
	 * Opens the editor on a copy of the table. On accept with changes, it applies address,
	 * parameters and rows, rebuilds or renumbers pins, and pushes the parameters to a connected
	 * device. propertiesDialog is cleared at the end so later device replies don't write into a
	 * closed dialog.
	 */
	@Override
	public void showPropertiesDialog() throws Exception {
		
		// Dialog and scaling panel are built fresh each time; setDialogFields below needs both.
		createPropertiesDialog();
		
		((ModbusStationDialog)propertiesDialog).txtAddress.setText(((Integer)addressList.get(0)).toString());
                
               if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
                interfaceID = 1;
                }
		// Filling the fields can mark the dialog changed, so fieldChanged is reset right after,
		// and only user edits count.
		setDialogFields();
		((ModbusStationDialog)propertiesDialog).fieldChanged = false;
		
		// Working copy for the dialog; tableCopy makes its rows hold the same pin objects as
		// tableModel, which lets deleteUnusedPins match rows by pin after editing.
		DefaultTableModel dialogTable = new DefaultTableModel(new Object[][] { }, 
						   new String[] {   "Slave Addr.", "Register Start  Addr.", "Function", "Zero", "Comment",
                                                                    "SimType", "SimAmplitude", "SimOffset", "SimPeriod", "PinID"}
						   ) {

					Class[] types = new Class[] {
						Integer.class, Integer.class, String.class, Boolean.class, String.class, String.class,
                                                    String.class, String.class, String.class, String.class, Integer.class
					};
				
					@Override
                                        public Class getColumnClass(int columnIndex) {
                                            return types[columnIndex];
                                        }

				};
		
		tableCopy(dialogTable, tableModel);
		((ModbusStationDialog)propertiesDialog).table.setModel(dialogTable);

                // Firmware 660 or later can report the current parameters; the replies reach
                // execCommand, which refreshes the open dialog through setDialogFields.
                if ((kernel != null) && (kernel.getFirmwareVersionDouble() >= 660)) {
                    requestData();
                }
		
		// The body only uses column indices, so every pass installs the same function combo and
		// Boolean editor; with no rows the default editors stay.
		for (int i =0; i < ((ModbusStationDialog)propertiesDialog).table.getRowCount(); i++) {
			int vColIndex = 2;
			TableColumn col = ((ModbusStationDialog)propertiesDialog).table.getColumnModel().getColumn(vColIndex);
					
			MyComboBoxEditor combo = new MyComboBoxEditor(modBusFunctions);
			col.setCellEditor(combo);
				
			vColIndex = 3;
			col = ((ModbusStationDialog)propertiesDialog).table.getColumnModel().getColumn(vColIndex);
			col.setCellEditor(((ModbusStationDialog)propertiesDialog).table.getDefaultEditor(Boolean.class));				
		}
				
		((ModbusStationDialog)propertiesDialog).btnDeleteRow.setEnabled(!kernelConnected);
		((ModbusStationDialog)propertiesDialog).btnInsert.setEnabled(!kernelConnected);
		((ModbusStationDialog)propertiesDialog).btnSu.setEnabled(!kernelConnected);
		((ModbusStationDialog)propertiesDialog).btnGiu.setEnabled(!kernelConnected);
		((ModbusStationDialog)propertiesDialog).fieldChanged = false;
		((ModbusStationDialog)propertiesDialog).showDialog();
		
		// Only return status 1 applies anything, and an unchanged dialog also returns here.
		if (((ModbusStationDialog)propertiesDialog).getReturnStatus() == 1) {
			if (((ModbusStationDialog)propertiesDialog).getDataChanged() == false) {
				
				return;
			}
			
			// The new base rebuilds addressList as addressSpace consecutive values, e.g. base 200
			// gives 200 to 249.
			int baseAddress = Integer.parseInt(getAddress());
			scene.sceneChanged();
			
			addressList.clear();
	        for (int i = 0; i < addressSpace; i++) {
	        	addressList.add(baseAddress + i);
	        }
	        
	        boolean deleteEdges = true;
			
	        // Must run while the dialog and panel still exist; it copies every parameter into the
	        // fields that sendBlockParameters reads below.
	        getDialogFields();
	        
	        dialogTable = (DefaultTableModel)((ModbusStationDialog)propertiesDialog).table.getModel();
			
			//COMPARE tables

			if (tableModel.getRowCount() == 0 || dialogTable.getRowCount() == 0) {
				// With either side empty there is nothing to match, so the rows are copied and
				// every pin is rebuilt from scratch.
				tableCopy(tableModel, dialogTable);
				createAllPins();
			} else {			
				// Pins of rows dropped in the dialog are removed. Rows added in the dialog have a
				// null pin and get one in updatePins_Ex.
				deleteUnusedPins(dialogTable);

				// After the copy, kept rows hold their old pins; updatePins_Ex then replaces pins
				// whose row switched between read and write and refreshes labels.
				tableCopy(tableModel, dialogTable);
				updatePins_Ex();
			}
			
			// Same sixteen names as in the constructor and deserializeNode, which build this list
			// the same way.
			createCodici();
			codici.add("ModbusPort");
			codici.add("SlaveRegister");
			codici.add("ScalingType");
                        codici.add("DecimalNumber");
			codici.add("MinRawValue");
			codici.add("MinScaleValue");
			codici.add("MaxRawValue");
			codici.add("MaxScaleValue");
                        codici.add("CommInterval");
			codici.add("WriteDelay");
			codici.add("ContinuosWrite");
			codici.add("WriteCoilFunc");
			codici.add("WriteHoldFunc");
			codici.add("MasterTimeout");
			codici.add("MaxNumErrors");
			codici.add("DisabelScaling");

			// send command to DEVICE to confirm data
                        if ((kernel != null) && (kernel.getFirmwareVersionDouble() >= 660)) {
                            // Without a kernel at firmware 660 or later the new values stay local
                            // to this node.
                            sendBlockParameters();
                        }
		}
		
		// Dropping the reference makes setDialogFields return at once for replies that arrive
		// later.
		propertiesDialog = null;
	}
	
	/**
	 * Queues fifteen "<BL set address value >" commands, one per parameter slot, starting just
	 * past the output pins. With base 100 and getNofOutputPins() returning 3, the slots are 104 to
	 * 118. The order must match execCommand's cases 0 to 14. If a queue is already being sent,
	 * nothing is queued and a warning is shown.
	 */
	private void sendBlockParameters(){
            
            if(kernel == null || !kernel.isConnected()){
               return; 
            }
            
            if(!sendingCommandQueue){
               // Clearing drops leftover commands so only this batch goes out.
               commandQueue.clear();
               
               // Send transform parameters
               int offset = addressList.get(0) + (getNofOutputPins() + 1);
               String msg = "<BL set " + offset++ + " " + interfaceID + " >";
               commandQueue.add(msg);
            
               msg = "<BL set " + offset++ + " " + transformType + " >";
               commandQueue.add(msg);
 
               msg = "<BL set " + offset++ + " " + decimalPlaces + " >";
               commandQueue.add(msg);

               msg = "<BL set " + offset++ + " " + minRawVal + " >";
               commandQueue.add(msg);

               msg = "<BL set " + offset++ + " " + minScaledVal + " >";
               commandQueue.add(msg);

               msg = "<BL set " + offset++ + " " + maxRawVal + " >";
               commandQueue.add(msg);

               msg = "<BL set " + offset++ + " " + maxScaledVal + " >";
               commandQueue.add(msg);
        
               msg = "<BL set " + offset++ + " " + commIntervalMs + " >";
               commandQueue.add(msg);
               
               msg = "<BL set " + offset++ + " " + writeDelayOnStart + " >";
               commandQueue.add(msg);

               // Booleans go out as 1 or 0, and the write choices as Modbus function numbers: coil
               // index 0 as 5, otherwise 15; holding index 0 as 6, otherwise 16.
               if(continuosWrite) {
                   msg = "<BL set " + offset++  + " " + 1 + " >";
               } else {
                   msg = "<BL set " + offset++  + " " + 0 + " >";
               }
               commandQueue.add(msg);

               if(writeCoilFuncIdx == 0){
                   msg = "<BL set " + offset++ + " " + 5 + " >";
               } else {
                   msg = "<BL set " + offset++ + " " + 15 + " >";
               }
               commandQueue.add(msg);

               if(writeHoldFuncIdx == 0){
                   msg = "<BL set " + offset++ + " " + 6 + " >";
               } else {
                   msg = "<BL set " + offset++ + " " + 16 + " >";
               }
               commandQueue.add(msg);

                msg = "<BL set " + offset++ + " " + masterTimeout + " >";
                commandQueue.add(msg);

                msg = "<BL set " + offset++ + " " + maxNumErrors + " >";
                commandQueue.add(msg);
                
                
                if (disableMasterScaling) {
                  msg = "<BL set " + offset++ + " " + 1 + " >";
                } else {
                    msg = "<BL set " + offset++ + " " + 0 + " >";
                }
                commandQueue.add(msg);
                
               sendMessageQueue(true);
            }else {
                JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
            }
	}
    
        //prende in considerazione input e output
	private void reassignPinID() {
		// "EN" and "N. Reg OK" keep their IDs, so row pins start at IN2 and OUT2 as in createAllPins.
		int inNumber= 1;
		// Both counters start at 1 because EN and "N. Reg OK" keep their IDs. They are
		// pre-incremented per row in table order, so rows read, write, read give OUT2, IN2, OUT3.
		int outNumber = 1;
		
		for (int i =0; i < tableModel.getRowCount(); i++) {
			// Rows without a pin yet are skipped and take no number.
			AFOPin pin = (AFOPin) tableModel.getValueAt(i, 9);
			if (pin == null)
				continue;
			
			if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
				pin.setPinIDString("IN" + ++inNumber);
			else pin.setPinIDString("OUT" + ++outNumber);
		}
		// The counters end at the highest numbers handed out, here 2 and 3 for the example above,
		// and createSinglePin continues from them.
		numberOfInputs = inNumber;
		nOfOut = outNumber;

	}
	
	/**
	 * Brings pins in line with tableModel after the dialog's rows were copied in. Rows with no pin
	 * get one. Rows whose function switched between read and write lose their old pin and get one
	 * of the new direction. Other rows only take their label from the Comment column. Ends by
	 * renumbering and validating the scene.
	 */
	private void updatePins_Ex() {
		
		for (int i =0; i < tableModel.getRowCount(); i++) {
			// pin not yet inserted in table
			if (tableModel.getValueAt(i, 9) == null) {
				createSinglePin(i);
			} else {
				AFOPin pinToCheck = (AFOPin) tableModel.getValueAt(i, 9);
				Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
				// The pin is looked up again by its ID string in this node's pin list before its
				// direction is checked.
				AFOPin existingPIN = getPinByID(pinToCheck.getPinIDString());
				
				// A read function whose pin is still an input means the row was changed from a
				// write to a read; the next branch handles the reverse.
				if ((function < 5) && (existingPIN.getPinType() == AFOPin.E_PinType.PIN_INPUT)) {
					// changed pin type -> remove input and add pins starting in proper position
					AFONodeWidget wdg = (AFONodeWidget) this.widget;
					wdg.removePin(existingPIN);
					pinList.remove(existingPIN);
					numberOfInputs--;
					// create output
					createSinglePin(i);
					// move row
					moveTableRow(tableModel, i, -1);
					reassignPinID();
					// Revisits index i, which now holds the next row; the moved row is reached
					// again at the end with a pin of the right type, so it only gets its label and
					// the loop ends.
					i--;
					
				} else if ((function >= 5) && (existingPIN.getPinType() == AFOPin.E_PinType.PIN_OUTPUT)) {
					// changed pin type -> remove output and add pins starting in proper position
					AFONodeWidget wdg = (AFONodeWidget) this.widget;
					wdg.removePin(existingPIN);
					pinList.remove(existingPIN);
					nOfOut--;
					// create input
					createSinglePin(i);
					// move row
					moveTableRow(tableModel, i, -1);
					reassignPinID();
					i--;
				} else {
					//Riempo la tabella (scrittura nome delle variabili)
					String pinLabel = tableModel.getValueAt(i, 4).toString();			
					LabelWidget lblWdg = existingPIN.getPinNameWidget();		
					lblWdg.setLabel(pinLabel);
				}
			}
		}
		// A final pass closes gaps left by removed pins, since deleteUnusedPins does not lower the
		// counters that createSinglePin numbers from.
		reassignPinID();
		
		scene.validate();
	}
	
	/**
	 * Relabels pins by position and rebuilds codici from read rows. j walks the pin list while i
	 * walks the rows; a pin whose ID is OUT1 is stepped over so its label stays. The register
	 * count per read row here is the function number itself, so a "03 …" row starting at 40 adds
	 * 40, 41 and 42.
	 */
	private void updatePins() {
		int i = 0, numin = 0, j = 0;

		if (tableModel.getRowCount() != 0) {
			i = 0;
                    
                        // Update label -- skip EN and N. Reg OK pins
			for (j = 0; (i < tableModel.getRowCount()); j++) {
				AFOPin pin = getPinAt(j);
				LabelWidget lblWdg = pin.getPinNameWidget();

				if(pin.getPinIDString().equalsIgnoreCase("out1")) {
                                    j++;
                                    pin = getPinAt(j);
                                    lblWdg = pin.getPinNameWidget();
                               }

				lblWdg.setLabel(tableModel.getValueAt(i, 4).toString());
				i++;
			}
		}
		
		scene.revalidate();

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
        for (i = 0; i < tableModel.getRowCount(); i++) {
        	//input case
        	Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
        	if (function < 5) {
        		int nOfRegs = new Integer(Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2)));
	        	for (j =0; j < nOfRegs; j++) {
	        		codici.add(Integer.toString(Integer.parseInt(tableModel.getValueAt(i, 1).toString()) + j));	
	        	}
        	} else
        		numin++;
        }	
		
		setList(codici);
	}
	
	
	/**
	 * Builds the device configuration line: block code 39, the common block data, the output
	 * count, then the fifteen parameters in the same order as sendBlockParameters. With default
	 * fields and port 2, the part after the output count reads "2 0.0 1.0 0 0 65535 65535.0 5000 0
	 * 0 5 6 250 14 0".
	 */
	@Override
	public String getConfigString(int deviceIndex) throws Exception {
		String retVal 	=	"";
		retVal = retVal + ModbusStation + " " +
				getCommonData(); 

		//get2: insert the count of modbus output
		retVal = retVal + (((AFONodeWidget) widget).getModuleOUTPinNames().getChildren().size() - 1)+ " ";
		// Port is 1-based, equal to the port combo index plus one.
		retVal = retVal + interfaceID + " ";
		retVal = retVal + transformType;
		retVal = retVal + " " + decimalPlaces + " " + minRawVal + " " + minScaledVal + " " + maxRawVal;
		retVal = retVal + " " + maxScaledVal + " " + commIntervalMs + " " + writeDelayOnStart;
		
		if(continuosWrite) {
			retVal = retVal + " " + 1;
		} else {
			retVal = retVal + " " + 0;
		}
		
		if(writeCoilFuncIdx == 0) {
			retVal = retVal + " " + 5;
		} else {
			retVal = retVal + " " + 15;
		}
		
		if(writeHoldFuncIdx == 0) {
			retVal = retVal + " " + 6;
		} else {
			retVal = retVal + " " + 16;
		}

		retVal = retVal + " " + masterTimeout;
		
		retVal = retVal + " " + maxNumErrors;
                
                
                if (disableMasterScaling) {
                    retVal = retVal + " " + 1;
                } else {
                    retVal = retVal + " " + 0;
                }
		return retVal;
	}
	
	/**
	 * Dispatches by event source. The simulation exit copies simulation settings back into
	 * tableModel. OK refuses to close while indexLabel is visible and shows an Italian message
	 * that the address is already in use; otherwise it rebuilds addressList from the typed base
	 * and hides the dialog. Cancel only hides it. The scaling button opens the panel and flags the
	 * dialog changed when the panel's returnStatus is 1.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(simMultiInFrame.btnExit)) 
		simDialogClosed();
            else if (e.getSource().equals(((ModbusStationDialog)propertiesDialog).btnOk)) {
				
			if (((ModbusStationDialog)propertiesDialog).indexLabel.isVisible() == true) {
                            JOptionPane.showMessageDialog(null, "L'indirizzo inserito \u00e8 gi\u00e0 in uso!");
                            return;
			}

			// Same rebuild as in showPropertiesDialog: addressSpace consecutive values from the
			// typed base.
			int baseAddress = Integer.parseInt(getAddress());
			addressList.clear();
                        
       			for (int i = 0; i < addressSpace; i++) {
        			addressList.add(baseAddress + i);
       			}
        	
        
                       propertiesDialog.setVisible(false);
		}
		else if (e.getSource().equals(((ModbusStationDialog)propertiesDialog).btnCancel)) {
			propertiesDialog.setVisible(false);
		}
        else if (e.getSource().equals(((ModbusStationDialog)propertiesDialog).btnScaling))  {
            panel.setVisible(true);
            if(panel.returnStatus == 1) {
                ((ModbusStationDialog)propertiesDialog).fieldChanged = true;
            }
       }
	}

	/**
	 * Handles messages that isMsgForMe accepts and returns true for each of them. A message at the
	 * base address is a standard block message. Any other address is a parameter reply, mapped to
	 * a slot by subtracting the base and getNofOutputPins()+1: with base 100 and 3 outputs,
	 * address 110 is slot 6 and sets maxScaledVal. An offset outside 0 to 14 changes no field.
	 */
	@Override
	public boolean execCommand(ICmd cmd) throws Exception {
          if (!isMsgForMe(cmd)) {
            return false;
          }  
            
            if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
                parseStandardBlockCmd(cmd);
              } else {
                String value = "";
                int func = 0;
                int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS"));
                value = cmd.getValue("TOKEN3");

                switch (msgAddress - addressList.get(0) - (getNofOutputPins() + 1)) {
                case 0:
                  {
                      interfaceID = Integer.parseInt(value);
                      break;
                  }  

                case 1:
                  {
                      transformType = value;
                      break;
                  }  
                case 2:
                  {
                      decimalPlaces = value;
                      break;
                  }  
                case 3:
                  {
                      minRawVal = value;
                      break;
                  }  
                case 4:
                  {
                      minScaledVal = value;
                      break;
                  }  
                case 5:
                  {
                      maxRawVal = value;
                      break;
                  }
                case 6:
                  {
                      maxScaledVal = value;
                      break;
                  }  
                case 7:
                  {
                      commIntervalMs = value;
                      break;
                  }
                case 8:
                  {
                      writeDelayOnStart = value;
                      break;
                  }  
                case 9:
                  {
                      // Any non-zero value turns continuous writing on.
                      continuosWrite = Integer.parseInt(value) == 0 ? false : true;
                      break;
                  }
                case 10:
                  {
                      // Only 5 selects index 0; any other number, 15 included, selects index 1.
                      func = Integer.parseInt(value);
                      if(func == 5) {
                          writeCoilFuncIdx = 0;
                      } else {
                          writeCoilFuncIdx = 1;
                      }
                      break;
                  }
                case 11:
                  {
                      // Only 6 selects index 0; any other number, 16 included, selects index 1.
                      func = Integer.parseInt(value);
                      if(func == 6) {
                          writeHoldFuncIdx = 0;
                      } else {
                          writeHoldFuncIdx = 1;
                      }
                      break;
                  }
                case 12:
                  {
                      masterTimeout = value;
                      break;
                  }  
                case 13:
                  {
                      maxNumErrors = Integer.parseInt(value);
                      break;
                  }
                case 14:
                  {
                      disableMasterScaling = (Integer.parseInt(value) == 0) ? false : true;
                      break;
                  }  
                }
                // Refreshes the open dialog, if any, after every parameter reply, including one
                // that matched no slot.
                setDialogFields();   
              }
            return true;
	}
	
	/**
	 * Creates one pin for the row at rowIndex and stores it in column 9. A read row bumps nOfOut
	 * and becomes OUTn; a write row bumps numberOfInputs and becomes INn. Numbers continue from
	 * the counters' current values, and reassignPinID settles the final numbering.
	 */
	private void createSinglePin(int rowIndex) {
		
		AFOPin pin = null;
		
		//COSTRUZIONE DELLA TABELLA attraverso le linee di codice:
		
			Integer function = Integer.parseInt(tableModel.getValueAt(rowIndex, 2).toString().substring(0, 2));
			//Caso inputs
			if (function < 5) {
				
				// The loop runs once because nOfRegs is fixed at 1, so each read row gets exactly
				// one output pin.
				Integer nOfRegs = new Integer(1);
				for (int j = 0; j < nOfRegs; j++) {
					nOfOut++;
					String pinLabel = tableModel.getValueAt(rowIndex, 4).toString();
					pin = addIOPin(false, "" +  pinLabel, nOfOut);	    				
				}
			}
			//Caso outputs
			else {
				numberOfInputs++;
				pin = addIOPin(true, tableModel.getValueAt(rowIndex, 4).toString(), numberOfInputs);
			}
    	
		tableModel.setValueAt(pin, rowIndex, 9);
	}
	
    /**
     * Removes every pin of this node through removePinWithEdges and rebuilds the pin set from
     * tableModel: "N. Reg OK" as OUT1, EN, then one pin per row in table order. It also replaces
     * codici with fixed names plus the start register of each read row and passes that list to
     * setList.
     */
    private void createAllPins() {
            int i = 0;
            int j = 0;
            int numin = 0;
            int numout = 0;

            for (AFOPin pin : pinList)
                {
                    scene.removePinWithEdges(pin);
                }

            // remove ALL pins from list
            ((AFONodeWidget)widget).clearPins(); 
            ((AFONodeWidget)widget).getModuleINPinNames().removeChildren();
            ((AFONodeWidget)widget).getModuleOUTPinNames().removeChildren();
            pinList.clear();
            numberOfInputs = 0;


            // "N. Reg OK" takes OUT1, and nOfOut is set to 1 to match, so the first read row
            // becomes OUT2.
            AFOPin pin = addIOPin(false, "N. Reg OK", 1);	
            // The post-increment passes 0, so EN's ID string is IN0 while numberOfInputs becomes
            // 1; the first write row then gets IN2 through the pre-increment in the row loop.
            pin = addIOPin(true, "EN", numberOfInputs++);
            nOfOut = 1;

            for (i = 0; (i < tableModel.getRowCount()); i++) {
                int rowIndex = i;

                //COSTRUZIONE DELLA TABELLA attraverso le linee di codice:

                    Integer function = Integer.parseInt(tableModel.getValueAt(rowIndex, 2).toString().substring(0, 2));
                    //Caso inputs
                    if (function < 5) {
                        Integer nOfRegs = new Integer(1);

                        for (j = 0; j < nOfRegs; j++) {
                            nOfOut++;
                            String pinLabel = tableModel.getValueAt(rowIndex, 4).toString();

                            pin = addIOPin(false, "" +  pinLabel, nOfOut);			    				
                        }
                    }
                    //Caso outputs
                    else {
                        pin = addIOPin(true, tableModel.getValueAt(rowIndex, 4).toString(), ++numberOfInputs);
                    }

                tableModel.setValueAt(pin, rowIndex, 9);
            }

            // This list includes SlaveAddress and adds the register start of each read row, e.g.
            // "10" for a "02 - Read Discrete" row starting at 10.
            codici = new ArrayList<String>();
            codici.add("ModbusStation");
            codici.add("ModbusPort");
            codici.add("SlaveAddress");
            codici.add("SlaveRegister");
            codici.add("ScalingType");
            codici.add("DecimalNumber");
            codici.add("MinRawValue");
            codici.add("MinScaleValue");
            codici.add("MaxRawValue");
            codici.add("MaxScaleValue");

            numin = 0;
            numout = 0;

            for (i = 0; i < tableModel.getRowCount();i++) {

                Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));

                if (function > 4) {
                    numin++;
                }
                else {
                        numout++;
                        codici.add(tableModel.getValueAt(i, 1).toString());
                    }
            }

            setList(codici);
            System.out.println(codici);

            for (AFOPin childPin : pinList) {
                    childPin.setParentNode(this);
            }
            scene.revalidate();
    }
    

    /**
     * Creates one non-bus pin. Its scene ID comes from the scene's shared counter, pre-incremented
     * so each call uses a new number. Its ID string is IN or OUT plus number. It is added to the
     * widget, pinList and the scene, and isInput is the only difference between the two branches.
     */
    private AFOPin addIOPin(boolean isInput, String label, int number) {
    	    	
        String pinLabel = label;
    	AFOPin newPin;
    	
    	if (isInput == true) {
            String pinID = "pin" + ++scene.pinIDCounter;
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);

            newPin.setParentNode(this);
            newPin.setPinIDString("IN" + number);
            newPin.setWidget( ((AFONodeWidget)widget).addPin(newPin));
            pinList.add(newPin);
            
            getScene().addPin(this, newPin); 
            
    	} else {
    		String pinID = "pin" + ++scene.pinIDCounter;
    		newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
    		newPin.setAsBusPin(false);
    		newPin.setParentNode(this);
    		newPin.setPinIDString("OUT" + number);
    		newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
    		pinList.add(newPin);
    		
    		getScene().addPin(this, newPin);
    	}
    	
     	return newPin;
	}

	/**
	 * Removes row 0 until none are left; works on any DefaultTableModel, the dialog copies
	 * included.
	 */
	public static void tableClear(DefaultTableModel table) {
	   while(table.getRowCount() > 0)
	      table.removeRow(0);
	}
	
	/**
	 * Replaces destTable's rows with srcTable's, copying the ten cell references per row, so pins
	 * in column 9 are shared, not duplicated. Passing the same table for both empties it, because
	 * clearing runs first.
	 */
	public static void tableCopy(DefaultTableModel destTable, DefaultTableModel srcTable) {
		tableClear(destTable);
		
		for (int i = 0; i < srcTable.getRowCount(); i++) { 
			destTable.addRow(new Object[]{ srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1), 
										srcTable.getValueAt(i, 2),srcTable.getValueAt(i, 3), 
										srcTable.getValueAt(i, 4),
                                                                srcTable.getValueAt(i, 5),
                                                                srcTable.getValueAt(i, 6),
                                                                srcTable.getValueAt(i, 7),
                                                                srcTable.getValueAt(i, 8),
                                                                srcTable.getValueAt(i, 9)});
		}
		
	}
	
	
	/**
	 * Moves one row by removing and reinserting it; destRow counts rows after the removal, and -1
	 * or any index at or past the new row count appends. With four rows, moving row 1 to 3 appends
	 * it, because only three rows remain at the test.
	 */
	public static void moveTableRow(DefaultTableModel table, int srcRow, int destRow) {
		Object [] row = new Object[10];
		
		row[0] = table.getValueAt(srcRow, 0);
		row[1] = table.getValueAt(srcRow, 1);
	    row[2] = table.getValueAt(srcRow, 2);
	    row[3] = table.getValueAt(srcRow, 3);
	    row[4] = table.getValueAt(srcRow, 4);
            row[5] = table.getValueAt(srcRow, 5);
            row[6] = table.getValueAt(srcRow, 6);
            row[7] = table.getValueAt(srcRow, 7);
            row[8] = table.getValueAt(srcRow, 8);
            row[9] = table.getValueAt(srcRow, 9);
	    		
	    table.removeRow(srcRow);
	    
	    if (destRow != -1 && destRow < table.getRowCount()) {
	    	table.insertRow(destRow, row);
	    } else {
	    	table.addRow(row);
	    }
	}
	
	/**
	 * Creates the node widget named after typeName, registers the node with the scene and attaches
	 * the editor action to the module comment; must run before any pin is added.
	 */
	private void createWidget() {
		widget = new AFONodeWidget(getScene());
		((AFONodeWidget)widget).setName(typeName);
                
		getScene().addNode(this);
                
                ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
		getScene().revalidate();
	}

	/**
	 * Builds a fresh properties dialog bound to this node and fits its port combo to the board:
	 * one serial port removes the second entry, three ports add RS3. setDialogFields later selects
	 * index interfaceID - 1, so the combo has to offer that entry. The address-in-use label and
	 * the row up and down buttons start hidden, and a new scaling panel is built.
	 */
	private void createPropertiesDialog() {
		propertiesDialog = new ModbusStationDialog(null, true, this);
                ((ModbusStationDialog)propertiesDialog).btnScaling.addActionListener(this);
                if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1)
                {
                ((ModbusStationDialog) propertiesDialog).comboPort.removeItemAt(1);
                ((ModbusStationDialog) propertiesDialog).comboPort.setSelectedIndex(0);
                }else if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 3) // AGGIUNTA RS3
                    {
                ((ModbusStationDialog) propertiesDialog).comboPort.addItem("RS3");
                    }
                
                ((ModbusStationDialog) propertiesDialog).indexLabel.setVisible(false);
                ((ModbusStationDialog) propertiesDialog).btnSu.setVisible(false);
                ((ModbusStationDialog) propertiesDialog).btnGiu.setVisible(false);
                createPanelDialog();

	}
        
        // scaling type
        
        private void createPanelDialog() {
        // A new panel each time, so setDialogFields has to refill it.
        panel = new ScalingPanel(null, true);
       
        }
        
	/**
	 * Pushes the node's fields into the open dialog and scaling panel, and returns at once when
	 * none is open. Float strings become integer indices, e.g. transformType "2.0" selects scaling
	 * type 2. The port combo gets index interfaceID - 1, so interfaceID 3 needs the RS3 entry.
	 */
	private void setDialogFields() {
            
                if(propertiesDialog == null) {
                   return; 
                } 
                 
		((ModbusStationDialog)propertiesDialog).txtUpdateInterval.setText(commIntervalMs);
		((ModbusStationDialog)propertiesDialog).comboPort.setSelectedIndex(interfaceID -1);
                ((ModbusStationDialog)propertiesDialog).chkContWrite.setSelected(continuosWrite);
                ((ModbusStationDialog)propertiesDialog).txtMasterTimeout.setText(masterTimeout);
                ((ModbusStationDialog)propertiesDialog).txtWriteDelayOnStart.setText(writeDelayOnStart);
                ((ModbusStationDialog)propertiesDialog).spnrMaxNumErrors.setValue(maxNumErrors);
		((ModbusStationDialog)propertiesDialog).comboWriteCoil.setSelectedIndex(writeCoilFuncIdx);
		((ModbusStationDialog)propertiesDialog).comboWriteHolding.setSelectedIndex(writeHoldFuncIdx);
		panel.comboScalingType.setSelectedIndex((int)Float.parseFloat(transformType));
                panel.spnrDecimalPlaces.setValue((int)Float.parseFloat(decimalPlaces));
                panel.txtMinRaw.setText(minRawVal);
                panel.txtMinScaled.setText(minScaledVal);
                panel.txtMaxRaw.setText(maxRawVal);
                panel.txtMaxScaled.setText(maxScaledVal);
                panel.chkScaleOut.setSelected(disableMasterScaling);
	}
	
	/**
	 * Writes the station parameters as attributes and each row as a TableRow child. The pin column
	 * is not saved, since deserializeNode rebuilds pins from the rows. Attribute names here must
	 * match those deserializeNode reads.
	 */
	@Override
	public Element serializeNode(Document document, Element nodeElement) throws Exception {
			
		SceneSerializer.setAttribute(document, nodeElement, "NofRows", "" + tableModel.getRowCount());
		SceneSerializer.setAttribute(document, nodeElement, "InterfaceID", "" + interfaceID);
		SceneSerializer.setAttribute(document, nodeElement, "ScalingType", transformType);
		SceneSerializer.setAttribute(document, nodeElement, "NofDecimals", decimalPlaces);
		SceneSerializer.setAttribute(document, nodeElement, "MinRaw", minRawVal);
		SceneSerializer.setAttribute(document, nodeElement, "MinScaled", minScaledVal);
		SceneSerializer.setAttribute(document, nodeElement, "MaxRaw", maxRawVal);
		SceneSerializer.setAttribute(document, nodeElement, "MaxScaled", maxScaledVal);
                SceneSerializer.setAttribute(document, nodeElement, "CommIntervalMs", commIntervalMs);
                SceneSerializer.setAttribute(document, nodeElement, "WriteDelayOnStart", writeDelayOnStart);
                SceneSerializer.setAttribute(document, nodeElement, "MasterTimeout", masterTimeout);               
                SceneSerializer.setAttribute(document, nodeElement, "MaxNumErrors", ""+maxNumErrors);
                SceneSerializer.setAttribute(document, nodeElement, "WriteCoilFunctionIndex", ""+writeCoilFuncIdx);
                SceneSerializer.setAttribute(document, nodeElement, "WriteHoldingFunctionIndex", ""+writeHoldFuncIdx);
                SceneSerializer.setAttributeBool(document, nodeElement, "ContinuosWrite",continuosWrite);
                SceneSerializer.setAttributeBool(document, nodeElement, "DisableMasterScaling",disableMasterScaling);

		
		for (int i = 0; i < tableModel.getRowCount(); i++) { 
			Element climaticElement = document.createElement("TableRow");
			
			//scrivo dati pin input tabella
			SceneSerializer.setAttribute(document, climaticElement, "SlaveAddr", tableModel.getValueAt(i, 0).toString());
			SceneSerializer.setAttribute(document, climaticElement, "Address", tableModel.getValueAt(i, 1).toString());
                        SceneSerializer.setAttribute(document, climaticElement, "Function", tableModel.getValueAt(i, 2).toString());
			SceneSerializer.setAttribute(document, climaticElement, "ZeroOnError", tableModel.getValueAt(i, 3).toString());
                        SceneSerializer.setAttribute(document, climaticElement, "simType", tableModel.getValueAt(i, 5).toString());
                        SceneSerializer.setAttribute(document, climaticElement, "simAmplitude", tableModel.getValueAt(i, 6).toString());
                        SceneSerializer.setAttribute(document, climaticElement, "simOffset", tableModel.getValueAt(i, 7).toString());
                        SceneSerializer.setAttribute(document, climaticElement, "simPeriod", tableModel.getValueAt(i, 8).toString());
			  
			String commento = tableModel.getValueAt(i, 4).toString();
			
			if (commento == null)
				commento = "-";
		
			SceneSerializer.setAttribute(document, climaticElement, "Comment", commento);
			nodeElement.appendChild(climaticElement);
		}
		
		return nodeElement;
	}
	
        /**
         * Restores the parameters and rows written by serializeNode and fills defaults for
         * attributes that may be missing. Rows are added with nine values; DefaultTableModel pads
         * the tenth, the pin column, with null until createAllPins fills it.
         */
        @Override
	public void deserializeNode(Node node) throws Exception {
		int row = 0;
		tableClear(tableModel);

                
                interfaceID = Integer.parseInt(SceneSerializer.getAttributeValue(node, "InterfaceID"));
                
               // The saved port is fitted to the project's board: a one-port board always uses
               // port 1, and a two-port board turns anything above 2 into 2, so a node saved with
               // 3 loads as 2 there.
               if (BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 1) {
                interfaceID = 1;
                }else if ((BoardsTypesAndDescription.boardNOfSerialPorts[boardtypeproj.ordinal()] == 2) && (interfaceID > 2)){
                interfaceID = 2;}
                
                transformType = SceneSerializer.getAttributeValue(node, "ScalingType");
                decimalPlaces = SceneSerializer.getAttributeValue(node, "NofDecimals");
                minRawVal = SceneSerializer.getAttributeValue(node, "MinRaw");
                minScaledVal = SceneSerializer.getAttributeValue(node, "MinScaled");
                maxRawVal = SceneSerializer.getAttributeValue(node, "MaxRaw");
                maxScaledVal = SceneSerializer.getAttributeValue(node, "MaxScaled");
                commIntervalMs =  SceneSerializer.getAttributeValue(node, "CommIntervalMs");
                
                if (commIntervalMs == null) {
                    commIntervalMs = "5000";
                }
                
                writeDelayOnStart =  SceneSerializer.getAttributeValue(node, "WriteDelayOnStart");
                
                if (writeDelayOnStart == null) {
                    writeDelayOnStart = "0";
                }
                
		continuosWrite =  SceneSerializer.getAttributeBoolean(node, "ContinuosWrite");
                
                // When the attribute is absent or unreadable, scaling stays enabled.
                try {
                disableMasterScaling =  SceneSerializer.getAttributeBoolean(node, "DisableMasterScaling");
                } catch (Exception ex) {
                    disableMasterScaling = false;
                }
		
		String appo = SceneSerializer.getAttributeValue(node, "WriteCoilFunctionIndex");

                if (appo == null) {
                    writeCoilFuncIdx = 0;
                }
                
                // Integer.parseInt throws on null as well as on bad text, so this catch also
                // covers a missing attribute and leaves index 0.
                try {
                    writeCoilFuncIdx = Integer.parseInt(appo);
                } catch (Exception ex) {
                    writeCoilFuncIdx = 0;
                }
		
		appo = SceneSerializer.getAttributeValue(node, "WriteHoldingFunctionIndex");  
                
                if (appo == null) {
                    writeHoldFuncIdx = 0;
                }
                
		try {
                    writeHoldFuncIdx = Integer.parseInt(appo);
                } catch (Exception ex) {
                    writeHoldFuncIdx = 0;
                }
		
                masterTimeout = SceneSerializer.getAttributeValue(node, "MasterTimeout");
                
                if (masterTimeout == null) {
                    masterTimeout = "250";
                }
                
		// A missing or non-numeric value gives the default of 14.
		try {
                    maxNumErrors = Integer.parseInt(SceneSerializer.getAttributeValue(node, "MaxNumErrors"));
                } catch (Exception ex) {
                    maxNumErrors = 14;
                }

		for (Node element : SceneSerializer.getChildNode(node)) { 
			if (element.getNodeName().equals("TableRow")) {
				String slaveAddr = SceneSerializer.getAttributeValue(element, "SlaveAddr");
				// Rows saved without a slave address get slave 1.
				if (slaveAddr == null) {
					slaveAddr = "1";
				}
                        
				String addr = SceneSerializer.getAttributeValue(element, "Address");
				String inout = SceneSerializer.getAttributeValue(element, "Function");
				
				Boolean zero = false;
				
				try {
                                    zero = SceneSerializer.getAttributeBoolean(element, "ZeroOnError");
				} catch (Exception ex) {
                                    zero = false;
				}

				String commento = SceneSerializer.getAttributeValue(element, "Comment");
				
				// A row without a comment is labelled with its register address.
				if (commento == null) {
					commento = addr;
				}
                                
                                String type = SceneSerializer.getAttributeValue(element, "simType");
                                String amplitude = SceneSerializer.getAttributeValue(element, "simAmplitude");
                                String offset = SceneSerializer.getAttributeValue(element, "simOffset");
                                String period = SceneSerializer.getAttributeValue(element, "simPeriod");
				
				// Missing simulation settings default to a constant with amplitude 1.0, offset 0.0
				// and period 60.0.
				if (type == null)
                                    type = SimInputFrame.SIM_IN_TYPES.Costant.toString();
				
				if (amplitude == null) {
					amplitude = "1.0";
				}
                                
                                if (offset == null) {
					offset = "0.0";
				}
                                
                                if (period == null) {
					period = "60.0";
				}
                                
                                tableModel.addRow(new Object[]{ slaveAddr, addr, inout, zero, commento,
                                                        type, amplitude, offset, period});
				
				row++;
			}
		}
		
		// Pins are built only after every row is in place; createAllPins sets codici to its own
		// list, and the lines below rebuild it through createCodici.
		createAllPins();
		
		createCodici();
                codici.add("ModbusPort");
		codici.add("SlaveRegister");
                codici.add("ScalingType");
                codici.add("DecimalNumber");
                codici.add("MinRawValue");
                codici.add("MinScaleValue");
                codici.add("MaxRawValue");
                codici.add("MaxScaleValue");
                codici.add("CommInterval");
                codici.add("WriteDelay");
                codici.add("ContinuosWrite");
                codici.add("WriteCoilFunc");
                codici.add("WriteHoldFunc");
                codici.add("MasterTimeout");
                codici.add("MaxNumErrors");
                codici.add("DisabelScaling");
	}	
	
	/**
	 * Copies dialog and panel values into the fields, the reverse of setDialogFields. Text fields
	 * are taken as typed, and indices are stored as float strings, e.g. scaling index 2 becomes
	 * "2.0" and 3 decimal places become "3.0".
	 */
	private void getDialogFields() {
		
		ModbusStationDialog dlg = (ModbusStationDialog)propertiesDialog;
		interfaceID = dlg.comboPort.getSelectedIndex() + 1;
		commIntervalMs = dlg.txtUpdateInterval.getText();
	writeDelayOnStart = dlg.txtWriteDelayOnStart.getText();
	masterTimeout = dlg.txtMasterTimeout.getText();
	try {
            // commitEdit takes text still being typed in the spinner; if it doesn't parse,
            // maxNumErrors keeps its old value.
            dlg.spnrMaxNumErrors.commitEdit();
            maxNumErrors = (Integer)dlg.spnrMaxNumErrors.getValue();
	} catch (ParseException ex) {

	}
		minRawVal = ""+panel.txtMinRaw.getText();
		minScaledVal = ""+panel.txtMinScaled.getText();
		maxRawVal = ""+panel.txtMaxRaw.getText();
		maxScaledVal = ""+panel.txtMaxScaled.getText();
		transformType = "" + (float) panel.comboScalingType.getSelectedIndex();
                decimalPlaces = "" + (float)Integer.parseInt(panel.spnrDecimalPlaces.getValue().toString());
                
		continuosWrite = dlg.chkContWrite.isSelected();
		writeCoilFuncIdx =  dlg.comboWriteCoil.getSelectedIndex();
		writeHoldFuncIdx =  dlg.comboWriteHolding.getSelectedIndex();
                disableMasterScaling = panel.chkScaleOut.isSelected();

	}

	/**
	 * Insertion sort of the rows by function prefix, moving one row up a step at a time with
	 * moveRow, so pins in column 9 travel with their rows. A larger code rises above a smaller
	 * one, so "03" and "16" end as 16 then 03.
	 */
	protected void sort(DefaultTableModel model) {
        for(int i = 1; i < model.getRowCount(); i ++) {
            for ( int j = i;
                 j > 0 && compare(model, j-1, j) > 0;
                 j--) {
            	model.moveRow(j, j, j-1);
            }
        }
    }


    /**
     * Compares the two-digit prefixes as strings, which matches numeric order because every
     * function entry has two digits. The reversed comparison gives descending order.
     */
    protected int compare(DefaultTableModel model, int i, int j) {
    	String s1 = model.getValueAt(i, 2).toString().substring(0, 2);
    	String s2 = model.getValueAt(j, 2).toString().substring(0, 2);

        return s2.compareTo(s1);
    }
    
    /**
     * Builds one "<BL set …>" line per row, ended by CR LF, with base address, slave, start
     * register, function number and zero-on-error as 1 or 0. Base 100, slave 1, start 40, "03 -
     * Read Holding" and a checked box give "<BL set 100 1 40 3 1 >", since Integer.toString drops
     * the leading zero. Column 3 has to hold a Boolean.
     */
    public String getVarConfiguration() {
    	
    	String retVal = "";
        
        for (int i = 0; i < tableModel.getRowCount(); i++) {
			retVal += "<BL set ";
			// Address
			retVal += addressList.get(0) + " ";
			retVal += tableModel.getValueAt(i, 0).toString() + " ";
			// Register Address
			retVal += tableModel.getValueAt(i, 1).toString() + " ";
			// Function code
			Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
			retVal += function.toString() + " ";
                        // Zero on error
                        if(((Boolean)tableModel.getValueAt(i, 3)) == true) {
                            retVal += "1 ";
                        } else {
                            retVal += "0 ";
                        }
			retVal += ">\r\n";
    	}

    	return retVal;
    }

    
//METODI PER LA SIMULAZIONE    
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    /**
     * Each simulation start creates a fresh SimTimer after the base setup.
     */
    @Override
    public void initSimulation() {
        super.initSimulation();
        simInputTimer = new SimTimer();
  }
    
    /**
     * Matches the stored type name against each constant's toString; an unknown or empty name
     * falls back to Costant, the same default deserializeNode uses.
     */
    private SimInputFrame.SIM_IN_TYPES getTypeFromString(String name) {
        for(SimInputFrame.SIM_IN_TYPES sim: SimInputFrame.SIM_IN_TYPES.values()) {
            if(sim.toString().equals(name)) {
                return sim;
            }
        }
        
        return SimInputFrame.SIM_IN_TYPES.Costant;
    }

   /**
    * Writes one generated value per read row to MData slots 1, 2 and so on in table order. It then
    * marks the object GetMData(0) returns valid with the count of read rows. Rows read, write,
    * read fill slots 1 and 2 and give slot 0 the value 2.
    */
   @Override
   public void simulate() {
       super.simulate();
       int outIndex = 1;
       double x;

       for(int i = 0; i < tableModel.getRowCount(); i++){
            Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
            if(function < 5) {
                // Generate Float Output
                SimInputFrame.SIM_IN_TYPES rowType = getTypeFromString(tableModel.getValueAt(i, 5).toString());
               // Amplitude, offset and period are parsed from the table text on every step, so a
               // non-numeric cell throws here.
               double amp = Double.parseDouble(tableModel.getValueAt(i, 6).toString());
               double offset = Double.parseDouble(tableModel.getValueAt(i, 7).toString());
               double period = Double.parseDouble(tableModel.getValueAt(i, 8).toString());
               
               x = waveGenerator(rowType, period, amp, offset);
               
               SimData out =  GetMData(outIndex);
               out.isValid = true;
               out.data = x;
               SetMData(outIndex, out);
               outIndex++;
           }
       }
       
       SimData out =  GetMData(0);
       out.isValid = true;
       out.data = outIndex - 1;
       
       updateSimOutputs();
   }
    
  /**
   * Shows only read rows in the simulation frame. The sixth column holds each row's index in
   * tableModel, not a pin, and is hidden; simTableCopyFromDialog uses it to write edits back to
   * the right row.
   */
  @Override
    public void showSimulationDialog() {
        simMultiInFrame.cleanTable();
        
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][] { }, 
				   new Object[] { "Label", "Type", "Amplitude", "Offset", "Period", "PinID"}
               );
        
    	simTableCopyToDialog(dialogTable, tableModel);
        
    	simMultiInFrame.table.setModel(dialogTable);
    	simMultiInFrame.setupCombo();
        simMultiInFrame.hideColumn(5);
        simMultiInFrame.setVisible(true);
    }
 
    /**
     * Runs when the frame's exit button fires and copies the edited settings back into tableModel.
     */
    @Override
    protected void simDialogClosed() {
        DefaultTableModel dialogTable = (DefaultTableModel)simMultiInFrame.table.getModel();
        simTableCopyFromDialog(tableModel, dialogTable);
    }
    
    /**
     * Copies label, type, amplitude, offset and period of each read row and appends its source row
     * index. The function is read from tableModel, so srcTable is expected to be tableModel.
     */
    public void simTableCopyToDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
        tableClear(destTable);
        
        for (int i = 0; i < srcTable.getRowCount(); i++) { 
            Integer function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
            if(function < 5) {
                destTable.addRow(new Object[]{ srcTable.getValueAt(i, 4),
                                                srcTable.getValueAt(i, 5),
                                                srcTable.getValueAt(i, 6),
                                                srcTable.getValueAt(i, 7),
                                                srcTable.getValueAt(i, 8), i});
            }
        }
    }

     /**
      * Writes type, amplitude, offset and period from each dialog row into columns 5 to 8 of the
      * tableModel row named by the dialog's sixth column; labels are not copied back.
      */
     public void simTableCopyFromDialog(DefaultTableModel destTable, DefaultTableModel srcTable) {
   
		for (int i = 0; i < srcTable.getRowCount(); i++) { 
                        int rowIndex = Integer.parseInt(srcTable.getValueAt(i, 5).toString());
                        	
                        destTable.setValueAt(srcTable.getValueAt(i, 1), rowIndex, 5);
                        destTable.setValueAt(srcTable.getValueAt(i, 2), rowIndex, 6);
                        destTable.setValueAt(srcTable.getValueAt(i, 3), rowIndex, 7);
                        destTable.setValueAt(srcTable.getValueAt(i, 4), rowIndex, 8);
		}
	}
    
	/**
	 * Compares each current row's pin, using equals, against the dialog's column 9, and removes
	 * every pin whose row is gone from the widget and pinList. Each tableModel row needs a pin
	 * here. Rows stay in tableModel and the pin counters are not lowered; the caller overwrites
	 * the table next, and updatePins_Ex renumbers.
	 */
	private void deleteUnusedPins(DefaultTableModel dialogTable) {
		for (int i = 0; i  < tableModel.getRowCount(); i++) {
			boolean exists = false;
			
			for (int j = 0; j  < dialogTable.getRowCount(); j++) {
				if (tableModel.getValueAt(i, 9).equals(dialogTable.getValueAt(j, 9))) {
					exists = true;
					break;
				}
			}
			
			if (exists == false) {
                            AFOPin pinToDelete = (AFOPin)tableModel.getValueAt(i, 9);
                            
                            AFONodeWidget wdg = (AFONodeWidget) widget;
                            wdg.removePin(pinToDelete);
                            pinList.remove(pinToDelete);
			}
		}

	}
        
       /**
        * Queues fifteen "<BL get address >" requests, reading addressList from index
        * getNofOutputPins()+1 through getNofOutputPins()+15. With base 100 and 3 outputs these are
        * addresses 104 to 118, the slots sendBlockParameters writes, and the replies land in
        * execCommand. Nothing is queued without a live connection, and a warning appears if a
        * queue is already being sent.
        */
       @Override
       public void requestData() throws Exception{

            if(kernel == null || !kernel.isConnected()){
               return; 
            }
            
            if(!sendingCommandQueue){
               commandQueue.clear();
            
                // Request address range offset
               for(int i = getNofOutputPins() + 1; i <= (getNofOutputPins() + 15); i++) {
                 String msg = "<BL get " + addressList.get(i) + " >";
                 commandQueue.add(msg);
               }
                sendMessageQueue(false);
               
            } else {
                JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }

    /**
     * Joins one JSON point per read row with ",\r\n": functions 01 and 02 as coils, 03 and 04 as
     * holding registers, write rows skipped. Addresses start at the base plus 2 and advance only
     * for read rows, so base 100 with rows 01, 16, 03 uses 102 and 103. The final three-character
     * separator is cut off, and with no read rows the result is empty.
     */
    @Override
    public String getWebVisorConfig(int boardID, String dsXID, String dsName, String prefix) {
        String config;
        String regLabel;
        Integer function;
        int varAddr;
        
        config = "";
        
        varAddr = (int)getAddressList().get(0);
        varAddr += 2;
        
        for(int i = 0; i < tableModel.getRowCount(); i++) {
            function = Integer.parseInt(tableModel.getValueAt(i, 2).toString().substring(0, 2));
            regLabel = tableModel.getValueAt(i, 4).toString();
            
            if(function <= 2) {
                //Coil status
                config = config + getWebVisorCoilConfig(boardID, regLabel, varAddr, dsXID, dsName, prefix);
                config = config + ",\r\n";
                varAddr++;
            } else if (function <= 4) {
                //Holding registers
                config = config + getWebVisorHoldingConfig(boardID, regLabel, varAddr, dsXID, dsName, prefix);
                config = config + ",\r\n";
                varAddr++;
            }
        }
        
        if(config.length() > 3) {
            config = config.substring(0, config.length() - 3);
        }
        
        return config;
    }
    
    /**
     * Returns one JSON object for a binary coil point at the given offset and slave ID, written
     * with enabled false. Both xid and name are prefix, the node comment through jsonEscape, "_"
     * and the row label; only the comment is escaped.
     */
    private String getWebVisorCoilConfig(int boardID, String varLabel, int address, String dsXID, String dsName, String prefix) {
        String config;

        config = "{\r\n" +
                "\"xid\":\"" + prefix + jsonEscape(this.getComment()) + "_" + varLabel + "\"," +"\r\n" +
                "\"loggingType\":\"INTERVAL\"," +"\r\n" +
                "\"intervalLoggingPeriodType\":\"MINUTES\"," +"\r\n" +
                "\"intervalLoggingType\":\"INSTANT\"," +"\r\n" +
                "\"purgeType\":\"YEARS\"," +"\r\n" +
                "\"pointLocator\":{" +"\r\n" +
                "\"range\":\"COIL_STATUS\"," +"\r\n" +
                "\"modbusDataType\":\"BINARY\"," +"\r\n" +
                "\"additive\":0.0," +"\r\n" +
                "\"bit\":0," +"\r\n" +
                "\"charset\":\"ASCII\"," +"\r\n" +
                "\"multiplier\":1.0," +"\r\n" +
                "\"offset\":" + address + "," + "\r\n" +
                "\"registerCount\":0," +"\r\n" +
                "\"settableOverride\":true," +"\r\n" +
                "\"slaveId\":" + boardID +  "," +"\r\n" +
                "\"slaveMonitor\":false," +"\r\n" +
                "\"socketMonitor\":false" +"\r\n" +
        "}," +"\r\n" +
        "\"eventDetectors\":[" +"\r\n" +
        "]," +"\r\n" +
        "\"engineeringUnits\":\"\"," +"\r\n" +
        "\"chartColour\":null," +"\r\n" +
        "\"chartRenderer\":null," +"\r\n" +
        "\"dataSourceXid\":\"" + dsXID + "\"," + "\r\n" +
        "\"defaultCacheSize\":1," +"\r\n" +

        "\"deviceName\":\"" + dsName + "\"," + "\r\n" +

        "\"discardExtremeValues\":false," +"\r\n" +
        "\"discardHighLimit\":1.7976931348623157E308," +"\r\n" +
        "\"discardLowLimit\":-1.7976931348623157E308," +"\r\n" +
        "\"enabled\":false," +"\r\n" +
        "\"intervalLoggingPeriod\":15," + "\r\n" +

        "\"name\":\"" + prefix + jsonEscape(this.getComment()) + "_" + varLabel + "\"," + "\r\n" +

        "\"purgePeriod\":1," + "\r\n" +
        "\"textRenderer\":{" +"\r\n" +
        "\"type\":\"PLAIN\"," +"\r\n" +
        "\"suffix\":\"\"" +"\r\n" +
        "}," +"\r\n" +
        "\"tolerance\":0.0" +"\r\n" +
        "}";

        return config;
    }
    
    /**
     * Same layout as the coil point, but typed as a signed two-byte holding register with
     * multiplier 0.1 and an analog text renderer formatted "0.0".
     */
    private String getWebVisorHoldingConfig(int boardID, String varLabel, int address, String dsXID, String dsName, String prefix) {
        String config;

        config = "{\r\n" +
                "\"xid\":\"" + prefix + jsonEscape(this.getComment()) + "_" + varLabel + "\"," +"\r\n" +
                "\"loggingType\":\"INTERVAL\"," +"\r\n" +
                "\"intervalLoggingPeriodType\":\"MINUTES\"," +"\r\n" +
                "\"intervalLoggingType\":\"INSTANT\"," +"\r\n" +
                "\"purgeType\":\"YEARS\"," +"\r\n" +
                "\"pointLocator\":{" +"\r\n" +
                "\"range\":\"HOLDING_REGISTER\"," +"\r\n" +
                "\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\"," +
                "\"additive\":0.0," +"\r\n" +
                "\"bit\":0," +"\r\n" +
                "\"charset\":\"ASCII\"," +"\r\n" +
                "\"multiplier\":0.1," +"\r\n" +
                "\"offset\":" + address + "," + "\r\n" +
                "\"registerCount\":0," +"\r\n" +
                "\"settableOverride\":true," +"\r\n" +
                "\"slaveId\":" + boardID +  "," +"\r\n" +
                "\"slaveMonitor\":false," +"\r\n" +
                "\"socketMonitor\":false" +"\r\n" +
        "}," +"\r\n" +
        "\"eventDetectors\":[" +"\r\n" +
        "]," +"\r\n" +
        "\"engineeringUnits\":\"\"," +"\r\n" +
        "\"chartColour\":null," +"\r\n" +
        "\"chartRenderer\":null," +"\r\n" +
        "\"dataSourceXid\":\"" + dsXID + "\"," + "\r\n" +
        "\"defaultCacheSize\":1," +"\r\n" +

        "\"deviceName\":\"" + dsName + "\"," + "\r\n" +

        "\"discardExtremeValues\":false," +"\r\n" +
        "\"discardHighLimit\":1.7976931348623157E308," +"\r\n" +
        "\"discardLowLimit\":-1.7976931348623157E308," +"\r\n" +
        "\"enabled\":false," +"\r\n" +
        "\"intervalLoggingPeriod\":15," + "\r\n" +
        "\"name\":\"" + prefix + jsonEscape(this.getComment()) + "_" + varLabel + "\"," + "\r\n" +

        "\"purgePeriod\":1," + "\r\n" +
        "\"textRenderer\":{" +"\r\n" +
        "\"type\":\"ANALOG\"," +"\r\n" +
        "\"format\":\"0.0\"," +
        "\"suffix\":\"\"" +"\r\n" +
        "}," +"\r\n" +
        "\"tolerance\":0.0" +"\r\n" +
        "}";

        return config;
    }
}
