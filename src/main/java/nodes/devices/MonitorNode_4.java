/*
 * Models a display block on the graph scene whose menu tree of menus and variables drives its
 * pins, its simulation table and the configuration text it emits. Construction creates the widget,
 * thirteen fixed output pins, one fixed input pin, an empty tree and one simulation row per fixed
 * output. Each variable leaf later gets its own pin, an input when its step is zero and an output
 * otherwise, placed after the fixed pins. The properties dialog edits a copy of the tree, and on
 * confirm checkPins and then checkSimTable bring pins and variable rows in line with it.
 * deserializeNode rebuilds the tree, then the pins, then the table, while execCommand, requestData
 * and the web visor methods map addresses after the base address onto OUT pins in pin-list order.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import nodes.AFONodeWidget;
import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.devices.MonitorVars.MonitorBaseItem;
import nodes.devices.MonitorVars.MonitorMenuItem;
import nodes.devices.MonitorVars.MonitorSingleVariableItem;
import nodes.gui.Monitor_5.MonitorDialog_5;
import nodes.gui.PanelChrono;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;

import org.openide.util.Exceptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Listens for the properties dialog's OK and Cancel buttons and for the simulation frame's exit
 * button; actionPerformed tells them apart by whether propertiesDialog is currently set.
 */
public class MonitorNode_4 extends DeviceNode implements ActionListener {

    /**
     * Number of fixed output pins; addStandardPins resets it and counts it up to 13. Variable
     * pins, variable simulation rows and variable channel numbers all start after this many
     * outputs, so it must be set before any tree variable gets a pin.
     */
    private int NUM_DEFAULT_OUT_PINS = 0;
    /**
     * Number of fixed input pins; addStandardPins increments it once, for the Warning pin, giving
     * 1. Added to NUM_DEFAULT_OUT_PINS it gives 14, the pin-list index where variable pins begin.
     */
    private int NUM_DEFAULT_IN_PINS = 0;
    private BoardsTypesAndDescription.BoardType boardType;
    private final String type;
    /**
     * Six two-bit fields packed by getNewPasswordFromDialog and unpacked by setComboPassword, so
     * the used range is 0 to 4095; it is written to the XML and to the configuration line after
     * the variables.
     */
    Integer password = 0;
    /**
     * Current count of output pins, fixed ones included; addStandardPins sets it to 13,
     * addPinFromNode increments it before numbering a new output, and updateNumberOfIO decrements
     * it when one is removed.
     */
    int nOfOut = 13;
    /**
     * Running menu ID used while getNodeConfigString walks the tree; getVarConfiguration resets it
     * to FIRST_MENU_ID before each walk, so each menu gets the next ID in depth-first order.
     */
    private int menuID = 3;
    /**
     * ID of the menu whose children getNodeConfigString is emitting; set to a menu's ID before
     * recursing into it and restored afterwards, 0 at the root.
     */
    private int parentMenuID = 0;
    Integer nOfinChannel = 1;
    /**
     * Working menu tree; the root holds a MonitorMenuItem and every other node holds a
     * MonitorMenuItem or a MonitorSingleVariableItem. It is replaced by a fresh copy when the
     * properties dialog is confirmed.
     */
    DefaultTreeModel menuModel;

    /**
     * Searches depth first, descending into each menu before looking at its later siblings, for
     * the variable whose pin is the same object as pin; returns null when no variable matches or
     * parentNode has no children.
     */
    private MonitorSingleVariableItem getItemFromPin(DefaultMutableTreeNode parentNode, AFOPin pin) {
        MonitorSingleVariableItem retVal = null;

        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) (DefaultMutableTreeNode) parentNode.getChildAt(i);
            MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).getType();
            if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                retVal = getItemFromPin(node, pin);
                if (retVal != null) {
                    return retVal;
                }
            } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject();
                if (var.pin == pin) {
                    return var;
                }
            }

        }
        return retVal;
    }

    /**
     * Columns of the simulation table, with ordinal giving the column index: Label 0, Type 1,
     * Amplitude 2, Offset 3, Period 4, PinID 5. simTableCopy, showSimulationDialog and
     * simDialogClosed use these indexes as literals, so reordering the constants breaks them.
     */
    public enum simModelColumns {

        Label,
        Type,
        Amplitude,
        Offset,
        Period,
        PinID
    };

    /**
     * Instance field initializers, including simMultiInFrame and the chrono arrays, run after the
     * super call and before the rest of this body, which is why the frame's exit button can
     * already be registered below.
     */
    public MonitorNode_4(String id, String label, String UID, AFOGraphPinScene scene, BoardsTypesAndDescription.BoardType board) {
        //this parameter label should contain which type of device we wish to use...
        super(id, label, "Monitor_2", scene);

        this.type = label;
        this.boardType = board;
        blockType = CommonDefinitions.blockTypes.Monitor_4;
        // Overwritten to 1 by addStandardPins during createWidget just below.
        numberOfInputs = 3;
        // Since we've created this new node only now (and not on scene re-creation)
        // we also need to create display widget into the canvas

        createWidget();
        // The tree is created after the pins and starts empty, so no variable pins exist yet and
        // the table rows built below cover only the fixed outputs.
        createDefaultTree();
        // Number of consecutive addresses reserved from the typed base address when the dialog's
        // OK is accepted.
        addressSpace = 250;

        simTableModel = new DefaultTableModel(new Object[]{
                    simModelColumns.Label.toString(),
                    simModelColumns.Type.toString(),
                    simModelColumns.Amplitude.toString(),
                    simModelColumns.Offset.toString(),
                    simModelColumns.Period.toString(),
                    simModelColumns.PinID}, 0);

        // Only the 13 fixed output pins exist here, so rows 0 to 12 line up with OUT1 to OUT13;
        // each starts as Costant with amplitude, offset and period "1.0" and a null PinID, because
        // simulate writes these rows through GetMData by row index rather than by pin.
        Iterator<AFOPin> pinIt = getPinList().iterator();
        while (pinIt.hasNext()) {
            AFOPin pinExamined = pinIt.next();
            if (pinExamined.getPinType() == AFOPin.E_PinType.PIN_OUTPUT) {
                simTableModel.addRow(new Object[]{pinExamined.getLabel(),
                            SimInputFrame.SIM_IN_TYPES.Costant.ordinal(), "1.0", "1.0", "1.0", null});
            }
        }

        // Exit on the simulation frame reaches actionPerformed, which calls simDialogClosed only
        // while no properties dialog is open.
        simMultiInFrame.btnExit.addActionListener(this);
        // Also run at the end of the dialog's confirm path and of deserializeNode, each time after
        // the tree and pins are final.
        createCodici();
    }
    /**
     * Four chrono entries, each a pair of texts: index 0 comes from a panel's txtLang1 and index 1
     * from its txtLang2. getVarConfiguration writes all first texts, then all second texts, to
     * consecutive addresses.
     */
    private String[][] crono_labels = {
        {"Crono1", "Chrono1"},
        {"Crono2", "Chrono2"},
        {"Crono3", "Chrono3"},
        {"Crono4", "Chrono4"}
    };
    /**
     * Four rows of nine level values kept as text, in the column order of labels below and of the
     * fields in setCronoPanels; getVarConfiguration writes each row as one space-separated line.
     */
    private String[][] levels = {
        {"0", "100", "0.5", "5", "16", "20", "35", "30", "26"},
        {"0", "100", "0.5", "5", "16", "20", "35", "30", "26"},
        {"0", "100", "0.5", "5", "16", "20", "35", "30", "26"},
        {"0", "100", "0.5", "5", "16", "20", "35", "30", "26"}
    };
    /**
     * Names of the nine columns of each levels row, in order.
     */
    String[] labels = {"Min", "Max", "Step", "L1Winter", "L2Winter", "L3Winter", "L1Summer", "L2Summer", "L3Summer"};
    private Integer defaultLanguage = 0;
    /**
     * Start value of menuID for each configuration pass; the first menu gets 3, since menuID is
     * incremented before use.
     */
    private int FIRST_MENU_ID = 2;

    /**
     * A new JTree comes with a sample model; its root is kept, relabelled as the main menu and
     * emptied, and only the model is kept while the JTree itself is dropped.
     */
    private void createDefaultTree() {
        JTree treeMenu = new JTree();
        treeMenu.setUI(new MetalTreeUI());
        treeMenu.putClientProperty("JTree.lineStyle", "Angled");
        menuModel = (DefaultTreeModel) treeMenu.getModel();
        DefaultMutableTreeNode top = (DefaultMutableTreeNode) menuModel.getRoot();
        top.setUserObject(new MonitorMenuItem("Menu Principale", "Main Menu"));
        top.removeAllChildren();
        // Notifies model listeners that the whole structure changed.
        menuModel.reload();
    }

    /**
     * Deep-copies the tree so the properties dialog can edit it without touching menuModel until
     * confirm; the item objects are new, but each variable keeps the same AFOPin object.
     */
    private DefaultTreeModel copyTree(DefaultTreeModel origin) {
        DefaultMutableTreeNode rootCopy = copyNode((DefaultMutableTreeNode) (DefaultMutableTreeNode) origin.getRoot());
        DefaultTreeModel modelCopy = new DefaultTreeModel(rootCopy);
        return modelCopy;
    }

    /**
     * Every user object must be a MonitorMenuItem or a MonitorSingleVariableItem; anything else fails
     * the cast.
     */
    private DefaultMutableTreeNode copyNode(DefaultMutableTreeNode OriginNode) {
        // Menus copy their two labels, program and passwordProtected; variables copy each field
        // listed below, so a field added to MonitorSingleVariableItem is lost on each dialog round
        // trip unless it is copied here too.
        MonitorBaseItem base = (MonitorBaseItem) OriginNode.getUserObject();
        DefaultMutableTreeNode Copy = new DefaultMutableTreeNode();
        if (base instanceof MonitorMenuItem) {
            MonitorMenuItem mnu = (MonitorMenuItem) base;
            MonitorMenuItem mnuClone = new MonitorMenuItem(base.label[0], base.label[1]);
            mnuClone.program = base.program;
            mnuClone.passwordProtected = mnu.passwordProtected;
            Copy.setUserObject(mnuClone);
        } else {
            MonitorSingleVariableItem var = (MonitorSingleVariableItem) base;
            MonitorSingleVariableItem varClone = new MonitorSingleVariableItem(base.label[0], base.label[1]);
            varClone.defVal = var.defVal;
            varClone.maxVal = var.maxVal;
            varClone.minVal = var.minVal;
            // The pin is shared, not duplicated: after the dialog, checkPins finds existing
            // variables by this reference and creates pins only for variables whose pin is still
            // null.
            varClone.pin = var.pin;
            varClone.pinNumber = var.pinNumber;
            varClone.step = var.step;
            varClone.channel = var.channel;
            varClone.dataType = var.dataType;
            varClone.binaryType = var.binaryType;
            varClone.program = var.program;
            varClone.sim_amplitude = var.sim_amplitude;
            varClone.sim_offset = var.sim_offset;
            varClone.sim_period = var.sim_period;
            varClone.sim_type = var.sim_type;
            varClone.forceFront = var.forceFront;
            varClone.varType = var.varType;
            varClone.allowsDelete = var.allowsDelete;

            Copy.setUserObject(varClone);
        }

        // A leaf has no children, so nothing is left to copy.
        if (OriginNode.isLeaf()) {
            return Copy;
        }
        int cc = OriginNode.getChildCount();
        for (int i = 0; i < cc; i++) {
            Copy.add(copyNode((DefaultMutableTreeNode) OriginNode.getChildAt(i)));
        }
        return Copy;
    }

    /**
     * Shows indexLabel when controlAddress accepts the typed address with true and hides it
     * otherwise; actionPerformed treats a visible label as a reason to refuse OK. Requires an open
     * properties dialog.
     */
    public void control() {
        if (this.getAddress().equals("")) {
            ((MonitorDialog_5) this.propertiesDialog).indexLabel.setVisible(false);
        }
        if (this.controlAddress(this.getAddress(), true)) {
            ((MonitorDialog_5) this.propertiesDialog).indexLabel.setVisible(true);
        } else {
            ((MonitorDialog_5) this.propertiesDialog).indexLabel.setVisible(false);
        }
    }

    /**
     * Reads the address text field, so it works only while propertiesDialog is set, between
     * createPropertiesDialog and the end of showPropertiesDialog.
     */
    public String getAddress() {
        String newAddress = ((MonitorDialog_5) this.propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    /**
     * Creates the fixed pins in a fixed order: Prog, then On Ch, Ch SP and Summer for each of four
     * channels, as OUT1 to OUT13, then Warning as IN1. Pin-list indexes 0 to 12 are therefore
     * outputs and 13 is the input, and variable pins are placed from index 14. Each pin is added
     * to the widget, the scene and pinList.
     */
    private void addStandardPins() {

        // Only the output count is reset here; both counts end as the number of pins created, 13
        // and 1.
        NUM_DEFAULT_OUT_PINS = 0;
        int pinCount = 1;

        String pinLabel = "Prog";
        // Incrementing the scene-wide counter first gives each pin an ID no other pin on the scene
        // has; a counter at 40 gives "pin41".
        String pinID = "pin" + (scene.pinIDCounter += 1);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        // Needs the widget, which createWidget creates before calling this method.
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch1";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 1";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Summer1";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch 2";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 2";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Summer2";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch 3";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 3";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Summer3";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch 4";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 4";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Summer4";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        // Inputs are numbered separately from outputs, starting again at IN1.
        pinCount = 1;

        pinLabel = "Warning";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("IN" + pinCount++);
        this.getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_IN_PINS++;

        // Keeps the running counts in step with the fixed pins, so the first variable output
        // becomes OUT14 and the first variable input IN2.
        numberOfInputs = NUM_DEFAULT_IN_PINS;
        nOfOut = NUM_DEFAULT_OUT_PINS;

    }
    /**
     * Limits for the mPID4 board types; MPID4_MAX_NUM_VAR sets how far past the base address
     * getVarConfiguration places the password line.
     */
    final static public Integer MPID4_MAX_NUM_VAR = 150;
    final static public Integer MPID4_MAX_NUM_MENU = 20;
    final static public Integer MPID4_MAX_MENU_ITEM = 16;
    /**
     * Limits for other board types; MPID9_MAX_NUM_VAR plays the same part for those boards.
     */
    final static public Integer MPID9_MAX_NUM_VAR = 200;
    final static public Integer MPID9_MAX_NUM_MENU = 24;
    final static public Integer MPID9_MAX_MENU_ITEM = 24;
    /**
     * Rows 0 to NUM_DEFAULT_OUT_PINS - 1 belong to the fixed outputs in pin order; later rows
     * belong to variables with a non-zero step, in tree order, each with its AFOPin in the PinID
     * column.
     */
    private DefaultTableModel simTableModel;
    final static public int MAX_LABEL_LEN = 16;
    /**
     * Same number as the literal that starts getConfigString's result.
     */
    final static public int Monitor_4_ID = 52;

    /**
     * Builds the widget, registers the node and its fixed pins on the scene, then revalidates so
     * the display shows them.
     */
    private void createWidget() {
        this.widget = new AFONodeWidget(this.getScene());
        ((AFONodeWidget) (this.widget)).setName("Display");

        // The node is added to the scene before its pins, since each scene addPin call names this
        // node as the owner.
        this.getScene().addNode(this);
        ((AFONodeWidget) (this.widget)).getModuleComment().getActions().addAction(editorAction);
        this.addStandardPins();
        // We need to re-validate the scene since we've added another object
        // on it, otherwise the display won't get automagically updated
        this.getScene().revalidate();

    }

    /**
     * While a properties dialog exists, only its OK and Cancel buttons are handled; otherwise only
     * the simulation frame's exit button is.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.propertiesDialog != null) {
            if (e.getSource().equals(((MonitorDialog_5) this.propertiesDialog).btnOK)) {
                // A visible indexLabel means control rejected the address; the dialog stays open
                // and addressList keeps its old contents.
                if (((MonitorDialog_5) this.propertiesDialog).indexLabel.isVisible()) {
                    JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                    return;
                }
                // Reserves addressSpace (250) consecutive addresses starting at the typed one. For
                // example, 100 gives 100 to 349. Text that is not a number throws
                // NumberFormatException here, before the list is cleared.
                int baseAddress = Integer.parseInt(this.getAddress());
                // Afterwards addressList.get(0) is the base address and get(i) the address for
                // OUTi, as requestData and execCommand expect.
                this.addressList.clear();
                for (int i = 0; i < this.addressSpace; i++) {
                    this.addressList.add(baseAddress + i);
                }
                this.propertiesDialog.setVisible(false);
            } else if (e.getSource().equals(((MonitorDialog_5) this.propertiesDialog).btnCancel)) {
                // Cancel leaves addressList untouched.
                this.propertiesDialog.setVisible(false);
            }
        } else {
            if (e.getSource().equals(simMultiInFrame.btnExit)) {
                this.simDialogClosed();
            }
        }
    }

    /**
     * A new dialog each time, so no field keeps text from an earlier opening.
     */
    private void createPropertiesDialog() {
        propertiesDialog = new MonitorDialog_5(null, true);
    }

    /**
     * Removes row 0 until none remain; an empty table is left as it is.
     */
    public static void tableClear(DefaultTableModel table) {
        while (table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }

    /**
     * Copies only the first NUM_DEFAULT_OUT_PINS rows, all six columns; srcTable needs at least
     * that many rows, and destTable loses any rows it had, variable rows included.
     */
    public void simTableCopy(DefaultTableModel destTable, DefaultTableModel srcTable) {
        tableClear(destTable);
        for (int i = 0; i < NUM_DEFAULT_OUT_PINS; i++) {
            destTable.addRow(new Object[]{srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1),
                        srcTable.getValueAt(i, 2), srcTable.getValueAt(i, 3),
                        srcTable.getValueAt(i, 4), srcTable.getValueAt(i, 5)});
        }
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        //Nothing
    }

    /**
     * Each combo index takes two bits, combo 1 the lowest. Indexes above 3 would spill into the
     * next field, since nothing masks them.
     */
    void getNewPasswordFromDialog() {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;

        pass1 = ((MonitorDialog_5) this.propertiesDialog).comboPwd1.getSelectedIndex();
        pass2 = ((MonitorDialog_5) this.propertiesDialog).comboPwd2.getSelectedIndex();
        pass3 = ((MonitorDialog_5) this.propertiesDialog).comboPwd3.getSelectedIndex();
        pass4 = ((MonitorDialog_5) this.propertiesDialog).comboPwd4.getSelectedIndex();
        pass5 = ((MonitorDialog_5) this.propertiesDialog).comboPwd5.getSelectedIndex();
        pass6 = ((MonitorDialog_5) this.propertiesDialog).comboPwd6.getSelectedIndex();
        password = 0;
        // For example indexes 1, 2, 3, 0, 0, 0 give 1 | 8 | 48 = 57.
        password = pass1 | (pass2 << 2) | (pass3 << 4) | (pass4 << 6) | (pass5 << 8) | (pass6 << 10);
    }

    /**
     * Reads both label texts from each of the four chrono panels into crono_labels.
     */
    void getCronoLabelsFromDialog() {
        for (int i = 0; i < 4; i++) {
            crono_labels[i][0] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtLang1.getText();
            crono_labels[i][1] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtLang2.getText();
        }
    }

    /**
     * Column order here must match setCronoPanels and labels, since getVarConfiguration writes the
     * values by index.
     */
    void getCronoLevelsFromDialog() {
        for (int i = 0; i < 4; i++) {
            levels[i][0] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtMin.getText();
            levels[i][1] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtMax.getText();
            levels[i][2] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtStep.getText();
            levels[i][3] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtL1Winter.getText();
            levels[i][4] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtL2Winter.getText();
            levels[i][5] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtL3Winter.getText();
            levels[i][6] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtL1Summer.getText();
            levels[i][7] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtL2Summer.getText();
            levels[i][8] = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i].txtL3Summer.getText();
        }
    }

    /**
     * Shows the chrono labels and levels in the dialog's chrono panels, in the order that
     * getCronoLabelsFromDialog and getCronoLevelsFromDialog read them back.
     */
    void setCronoPanels() {
        for (int i = 0; i < 4; i++) {
            PanelChrono pnl = ((MonitorDialog_5) this.propertiesDialog).pnlChronoArray[i];
            pnl.txtLang1.setText(crono_labels[i][0]);
            pnl.txtLang2.setText(crono_labels[i][1]);
            JTextField[] fields = {pnl.txtMin, pnl.txtMax, pnl.txtStep, pnl.txtL1Winter, pnl.txtL2Winter,
                pnl.txtL3Winter, pnl.txtL1Summer, pnl.txtL2Summer, pnl.txtL3Summer};
            for (int j = 0; j < fields.length; j++) {
                fields[j].setText(levels[i][j]);
            }
        }
    }

    /**
     * Inverse of getNewPasswordFromDialog: each mask keeps two bits and the shift brings them
     * down, so 57 gives indexes 1, 2, 3, 0, 0, 0; bits above bit 11 are ignored.
     */
    void setComboPassword() {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;
        pass1 = password & 0x03;
        pass2 = (password & 0x0C) >> 2;
        pass3 = (password & 0x30) >> 4;
        pass4 = (password & 0xC0) >> 6;
        pass5 = (password & 0x300) >> 8;
        pass6 = (password & 0xC00) >> 10;

        ((MonitorDialog_5) this.propertiesDialog).comboPwd1.setSelectedIndex(pass1);
        ((MonitorDialog_5) this.propertiesDialog).comboPwd2.setSelectedIndex(pass2);
        ((MonitorDialog_5) this.propertiesDialog).comboPwd3.setSelectedIndex(pass3);
        ((MonitorDialog_5) this.propertiesDialog).comboPwd4.setSelectedIndex(pass4);
        ((MonitorDialog_5) this.propertiesDialog).comboPwd5.setSelectedIndex(pass5);
        ((MonitorDialog_5) this.propertiesDialog).comboPwd6.setSelectedIndex(pass6);
    }

    /**
     * Called by checkPins when a pin leaves the block, so the next pin of that direction reuses
     * the number.
     */
    void updateNumberOfIO(AFOPin pin) {
        if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
            numberOfInputs--;
        } else {
            nOfOut--;
        }
    }

    /**
     * Fills a new dialog from the node's state, lets it edit a copy of the tree and applies the
     * results only on confirm; the dialog is dropped at the end either way.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        // addressList must already hold the base address, or filling the address field throws.
        this.createPropertiesDialog();
        ((MonitorDialog_5) this.propertiesDialog).setBoardType(prj.getBoardType());
        ((MonitorDialog_5) this.propertiesDialog).chkUseStates.setVisible(false);
        ((MonitorDialog_5) this.propertiesDialog).txtAddress.setText(this.addressList.get(0).toString());
        this.setComboPassword();
        this.setCronoPanels();
        /* The dialog works on a copy of the tree model, so the working model
         * is only replaced when the user confirms the dialog.
         */
        DefaultTreeModel dialogTree = copyTree(menuModel);
        ((MonitorDialog_5) this.propertiesDialog).setTreeModel(dialogTree);
        ((MonitorDialog_5) this.propertiesDialog).btnOK.setEnabled(!this.kernelConnected);
        ((MonitorDialog_5) this.propertiesDialog).indexLabel.setVisible(false);
        ((MonitorDialog_5) this.propertiesDialog).showDialog4();
        // Only status 1 applies anything; any other status leaves the node as it was.
        if (((MonitorDialog_5) this.propertiesDialog).getReturnStatus() == 1) {
            // Data changes and simulation changes are checked separately, so either can be applied
            // alone.
            if (((MonitorDialog_5) this.propertiesDialog).getDataChanged()) {
                this.scene.sceneChanged();
                this.getNewPasswordFromDialog();
                this.getCronoLabelsFromDialog();
                this.getCronoLevelsFromDialog();
                // Copying again keeps menuModel separate from the dialog's model. checkPins must
                // run before checkSimTable, because table rows are found by the pins that
                // checkPins creates, removes or replaces.
                menuModel = MonitorNode_4.this.copyTree(((MonitorDialog_5) this.propertiesDialog).getTreeModel());
                this.checkPins();
                this.checkSimTable();
                createCodici();
            }
            if (((MonitorDialog_5) this.propertiesDialog).getSimDataChanged()) {
                this.updateSimTable();
            }
        }
        // With no dialog, actionPerformed routes the simulation frame's exit button to
        // simDialogClosed.
        this.propertiesDialog = null;
    }

    /**
     * Copies each output variable's simulation type, amplitude, offset and period into its
     * existing row, found by pin; variables without a row are skipped and no row is added or
     * removed.
     */
    private void updateSimTable() {
        ArrayList<MonitorSingleVariableItem> leafList = getItemLeafList((DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot());
        int count = 0;
        int rowIndex = -1;
        for (int i = 0; i < leafList.size(); i++) {
            // A step of zero marks an input variable, which has no row; a step that is not a
            // number throws NumberFormatException.
            if (Double.parseDouble(leafList.get(i).step) != 0.0) {
                rowIndex = findSimRowIndexFromPin(simTableModel, leafList.get(i).pin);
                if (rowIndex != -1) {
                    simTableModel.setValueAt(leafList.get(i).sim_type, rowIndex, simModelColumns.Type.ordinal());
                    simTableModel.setValueAt(leafList.get(i).sim_amplitude, rowIndex, simModelColumns.Amplitude.ordinal());
                    simTableModel.setValueAt(leafList.get(i).sim_offset, rowIndex, simModelColumns.Offset.ordinal());
                    simTableModel.setValueAt(leafList.get(i).sim_period, rowIndex, simModelColumns.Period.ordinal());
                }
                count++;
            }
        }
    }

    /**
     * First drops variable rows whose pin no longer belongs to any tree variable, then makes sure
     * each output variable has a row at NUM_DEFAULT_OUT_PINS plus its rank among output variables
     * in tree order. Example: outputs A then B, with only B's row at 13: A is inserted at 13,
     * pushing B to 14; B is then found at 14, taken out and put back at 14.
     */
    private void checkSimTable() {
        int rowCount = simTableModel.getRowCount();
        for (int i = NUM_DEFAULT_OUT_PINS; i < rowCount; i++) {
            DefaultMutableTreeNode myNode = findTreeNodeFromPin((DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot(), (AFOPin) simTableModel.getValueAt(i, simModelColumns.PinID.ordinal()));
            if (myNode == null) {
                // Removing a row shifts the later ones up, so the index and the bound step back to
                // look at the same position again.
                simTableModel.removeRow(i);
                rowCount--;
                i--;
            }
        }
        ArrayList<MonitorSingleVariableItem> leafList = getItemLeafList((DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot());
        int count = 0;
        int rowIndex = -1;
        for (int i = 0; i < leafList.size(); i++) {
            if (Double.parseDouble(leafList.get(i).step) != 0.0) {
                rowIndex = findSimRowIndexFromPin(simTableModel, leafList.get(i).pin);
                if (rowIndex == -1) {
                    MonitorSingleVariableItem leaf = leafList.get(i);
                    // A new row starts with the variable's default value as amplitude, and that
                    // value is also stored on the variable; deserializeNode saves and restores
                    // amplitudes around this call for that reason.
                    leaf.sim_amplitude = leaf.defVal;
                    // insertRow needs an index within the table, so a position at or past the end
                    // appends instead.
                    if (count + NUM_DEFAULT_OUT_PINS >= simTableModel.getRowCount()) {
                        simTableModel.addRow(new Object[]{leaf.label[0], leaf.sim_type,
                                    leaf.sim_amplitude, leaf.sim_offset,
                                    leaf.sim_period, leaf.pin});
                    } else {
                        simTableModel.insertRow(count + NUM_DEFAULT_OUT_PINS, new Object[]{leaf.label[0], leaf.sim_type,
                                    leaf.sim_amplitude, leaf.sim_offset,
                                    leaf.sim_period, leaf.pin});
                    }
                } else if (Double.parseDouble(leafList.get(i).step) == 0.0) {
                    simTableModel.removeRow(rowIndex);
                } else {
                    // The row's data is taken before removal so it can be put back at the target
                    // position once the later rows have shifted.
                    Vector row = (Vector) simTableModel.getDataVector().elementAt(rowIndex);
                    simTableModel.removeRow(rowIndex);
                    if (count + NUM_DEFAULT_OUT_PINS >= simTableModel.getRowCount()) {
                        simTableModel.addRow(row);
                    } else {
                        simTableModel.insertRow(count + NUM_DEFAULT_OUT_PINS, row);
                    }
                }
                count++;
            }
        }
    }

    /**
     * Looks only at variable rows, from NUM_DEFAULT_OUT_PINS on, comparing with equals; returns
     * the first match or -1. Any exception, such as a row with a null PinID, ends the search with
     * -1.
     */
    private int findSimRowIndexFromPin(DefaultTableModel table, AFOPin pin) {
        int retVal = -1;
        try {
            for (int i = NUM_DEFAULT_OUT_PINS; i < table.getRowCount(); i++) {
                AFOPin myPin = (AFOPin) table.getValueAt(i, simModelColumns.PinID.ordinal());
                if (myPin.equals(pin)) {
                    retVal = i;
                    return retVal;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(MonitorNode_4.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
        }
        return retVal;
    }

    /**
     * Depth-first search for the node of the variable whose pin equals pin; variables without a
     * pin are skipped. Returns null when none matches; an exception is printed and whatever was
     * found so far is returned.
     */
    private DefaultMutableTreeNode findTreeNodeFromPin(DefaultMutableTreeNode parentNode, AFOPin pin) {
        DefaultMutableTreeNode retVal = null;
        try {
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) (DefaultMutableTreeNode) parentNode.getChildAt(i);
                MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).getType();

                if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                    retVal = findTreeNodeFromPin(node, pin);
                    if (retVal != null) {
                        return retVal;
                    }
                } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                    AFOPin checkPin = ((MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject()).pin;
                    if (checkPin != null) {
                        if (checkPin.equals(pin)) {
                            return node;
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * add a new pin to the block for the tree leaf holding the given variable
     *
     * @param var MonitorSingleVariableItem
     * @param position int
     * @return AFO Pin
     */
    private AFOPin addPinFromVar(MonitorSingleVariableItem var, int position) {
        // Creates a pin for each tree leaf whose item equals var and returns the last one created,
        // or null when var is in no leaf.
        AFOPin newPin = null;
        ArrayList<DefaultMutableTreeNode> leafList = getLeafList((DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot());
        for (DefaultMutableTreeNode nd : leafList) {
            if (((MonitorSingleVariableItem) (MonitorSingleVariableItem) nd.getUserObject()).equals(var)) {
                newPin = addPinFromNode(nd, position);
            }
        }
        return newPin;
    }

    /**
     * Gives the leaf's variable a new pin labelled with its menu path, counting it as an input
     * when its step is zero and an output otherwise, and sets its channel to the zero-based pin
     * number. Example: the first variable output after the fixed ones takes nOfOut from 13 to 14,
     * becomes OUT14 and gets channel 13. If the pin's list index differs from position, it is then
     * moved in the list and on the widget.
     */
    private AFOPin addPinFromNode(DefaultMutableTreeNode node, int position) {
        MonitorSingleVariableItem var = (MonitorSingleVariableItem) node.getUserObject();
        DefaultMutableTreeNode parentNode = null;
        String parentLabel = "";

        try {
            // The path begins at the root, so the loop starts at 1 to leave the root's label out;
            // menu "Setup" holding "Temp" gives "/Setup/Temp". A failure here leaves the label as
            // far as it got.
            TreeNode[] path = this.menuModel.getPathToRoot(node);
            DefaultMutableTreeNode pp;
            for (int i = 1; i < path.length; i++) {
                pp = (DefaultMutableTreeNode) path[i];
                MonitorBaseItem it = (MonitorBaseItem) pp.getUserObject();
                parentLabel = parentLabel + "/" + it.label[0];
            }
        } catch (Exception ex) {

        }
        double varStep = Double.parseDouble(var.step);
        AFOPin newPin;
        if (varStep == 0.0) {
            // input
            this.numberOfInputs++;
            newPin = addIOPin(true, parentLabel, numberOfInputs);
            var.channel = numberOfInputs - 1;
        } else {
            // output
            nOfOut++;
            newPin = addIOPin(false, parentLabel, nOfOut);
            var.channel = nOfOut - 1;
        }
        var.pin = newPin;
        // addIOPin appends the pin, so this is its index at the end of the list.
        var.pinNumber = this.pinList.indexOf(var.pin);
        if (var.pinNumber != position) {
            try {
                this.pinList.remove(var.pinNumber);

                // The position is counted after the 14 fixed pins; for example position 0 lands at
                // index 14. An index past the end appends instead.
                var.pinNumber = position + NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
                if (var.pinNumber >= pinList.size()) {
                    pinList.add(var.pin);
                } else {
                    pinList.add(var.pinNumber, var.pin);
                }
                // Pin IDs follow list order per direction, so the moved pin's ID number gives its
                // rank among pins of its type.
                this.reassignPinID();
                String pinIDString = var.pin.getPinIDString();
                int newIndex = 0;
                if (var.pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                    // "IN" is two characters and "OUT" three, so the number follows them; "OUT15"
                    // gives widget index 14.
                    newIndex = Integer.parseInt(pinIDString.substring(2)) - 1;
                    ((AFONodeWidget) this.widget).moveInputPin(var.pin, newIndex);
                } else {
                    newIndex = Integer.parseInt(pinIDString.substring(3)) - 1;
                    ((AFONodeWidget) this.widget).moveOutputPin(var.pin, newIndex);
                }
            } catch (Exception ex) {
                Logger.getLogger(MonitorNode_2.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
            }
        }
        return newPin;
    }

    /**
     * Collects each variable item in depth-first order, menus flattened; this order gives the
     * ranks that checkPins and checkSimTable use for placement.
     */
    private ArrayList<MonitorSingleVariableItem> getItemLeafList(DefaultMutableTreeNode parentNode) {
        ArrayList<MonitorSingleVariableItem> retVal = new ArrayList<MonitorSingleVariableItem>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) (DefaultMutableTreeNode) parentNode.getChildAt(i);
            MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).getType();

            if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                retVal.addAll(getItemLeafList(node));
            } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                retVal.add((MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject());
            }

        }
        return retVal;
    }

    /**
     * Same walk as getItemLeafList but returns the tree nodes, which addPinFromNode needs for the
     * menu path.
     */
    private ArrayList<DefaultMutableTreeNode> getLeafList(DefaultMutableTreeNode parentNode) {
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<DefaultMutableTreeNode>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) (DefaultMutableTreeNode) parentNode.getChildAt(i);
            MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).getType();

            if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                retVal.addAll(getLeafList(node));
            } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                retVal.add(node);
            }

        }
        return retVal;
    }

    /**
     * Orders variables by pinNumber ascending; Collections.sort is stable, so equal numbers keep
     * their tree order.
     */
    private class CustomComparator implements Comparator<MonitorSingleVariableItem> {

        @Override
        public int compare(MonitorSingleVariableItem o1, MonitorSingleVariableItem o2) {
            if (o1.pinNumber < o2.pinNumber) {
                return -1;
            } else if (o1.pinNumber == o2.pinNumber) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    private void exploreTreeNode(DefaultMutableTreeNode parentNode) throws Exception {
    }

    /**
     * First removes variable pins whose variable has left the tree, then walks variables in tree
     * order, creating a pin for each new one, replacing a pin whose direction no longer fits the
     * step, or moving a pin to index rank plus 14 when it sits elsewhere.
     */
    private void checkPins() {
        boolean deleted = false;
        // if pin has been removed from menu list, remove it from node
        for (int i = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS; i < this.pinList.size(); i++) {
            AFOPin newPin = this.pinList.get(i);
            if (this.findTreeNodeFromPin((DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot(), newPin) == null) {
                // do the delete work
                ((AFONodeWidget) widget).removePin(newPin);
                updateNumberOfIO(newPin);
                this.pinList.remove(newPin);
                // Removal shifts later pins down, so the same index is checked again.
                i--;
                this.scene.validate();
                deleted = true;
            }
        }
        if (deleted) {
            // IDs are renumbered once after all removals, so the remaining pins of each direction
            // are numbered without gaps.
            this.reassignPinID();
        }
        // check if pin has been added to menu list, create a correspondent pin in the block
        ArrayList<MonitorSingleVariableItem> varList = getItemLeafList((DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot());
        for (int i = 0; i < varList.size(); i++) {
            MonitorSingleVariableItem var = varList.get(i);
            double varStep = Double.parseDouble(var.step);
            // Variables added in the dialog arrive with a null pin, while copied ones keep their
            // pin.
            if (var.pin == null) {
                // if pin is null, create a new pin
                var.pin = addPinFromVar(var, i);
                this.reassignPinID();
            } else if (((varStep != 0.0) && (var.pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)))
                    || ((varStep == 0.0) && (var.pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)))) {
                // The step no longer matches the pin's direction, such as an output variable whose
                // step was set to zero: its pin is removed and a new one of the other direction is
                // created in its place. addPinFromVar sets var.pin itself, so its result is not
                // needed.
                try {
                    AFOPin pin = var.pin;
                    ((AFONodeWidget) widget).removePin(pin);
                    updateNumberOfIO(pin);
                    int pinIndex = this.pinList.indexOf(pin);
                    pinList.remove(pinIndex);
                    this.scene.validate();
                    addPinFromVar(var, i);
                    this.reassignPinID();
                    this.scene.validate();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null,
                            message.getString("errgen") + " " + e.toString());
                    Exceptions.printStackTrace(e);
                }
            } else {
                // check if the pin has changed position
                if (var.pinNumber != (i + NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS)) {
                    // The target is rank plus 14; the third variable, rank 2, belongs at index 16.
                    try {
                        this.pinList.remove(var.pin);

                        var.pinNumber = i + NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
                        if (pinList.size() < var.pinNumber) {
                            pinList.add(var.pin);
                            var.pinNumber = pinList.size();
                        } else {
                            pinList.add(var.pinNumber, var.pin);
                        }
                        this.reassignPinID();
                        String pinIDString = var.pin.getPinIDString();
                        int newIndex = 0;
                        if (var.pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                            newIndex = Integer.parseInt(pinIDString.substring(2)) - 1;
                            ((AFONodeWidget) widget).moveInputPin(var.pin, newIndex);
                        } else {
                            newIndex = Integer.parseInt(pinIDString.substring(3)) - 1;
                            ((AFONodeWidget) widget).moveOutputPin(var.pin, newIndex);
                        }
                        // The channel becomes the pin's zero-based number among pins of its
                        // direction, as in addPinFromNode.
                        var.channel = newIndex;
                        this.scene.validate();
                    } catch (Exception e) {
                        Exceptions.printStackTrace(e);
                    }
                }
            }
        }
        this.scene.validate();
    }

    /**
     * The result is "52 " followed by getCommonData's text and the number of output pin names on
     * the widget.
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        retVal = retVal + "52 " + getCommonData();
        retVal = retVal + "" + ((AFONodeWidget) this.widget).getModuleOUTPinNames().getChildren().size();
        return retVal;
    }

    @Override
    /**
     * serialize the tree structure into MainMenu xml tag
     * then create a new tag "SimTableRow" for each default output row of the
     * simulation table and assign attributes
     *
     * @param document
     * @param nodeElement
     * @return
     * @throws Exception
     */
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // The tree goes under one MainMenu element; only the fixed-output simulation rows are
        // written as SimTableRow, since each variable's simulation settings are written as
        // attributes of its Var element.
        Element menuNode = document.createElement("MainMenu");
        this.serializeTreeNode(document, menuNode, (DefaultMutableTreeNode) this.menuModel.getRoot());
        nodeElement.appendChild(menuNode);
        SceneSerializer.setAttribute(document, nodeElement, "Password", password.toString());
        SceneSerializer.setAttribute(document, nodeElement, "SimNofRows", "" + simTableModel.getRowCount());

        for (int i = 0; i < NUM_DEFAULT_OUT_PINS; i++) {
            Element climaticElement = document.createElement("SimTableRow");
            for (simModelColumns lbl : simModelColumns.values()) {
                // Null cells, such as the PinID of fixed rows, are written as a single space.
                String val = " ";
                if (simTableModel.getValueAt(i, lbl.ordinal()) != null) {
                    val = simTableModel.getValueAt(i, lbl.ordinal()).toString();
                }
                SceneSerializer.setAttribute(document, climaticElement, lbl.toString(), val);
            }
            nodeElement.appendChild(climaticElement);
        }
        return nodeElement;
    }

    /**
     * rebuild the menu tree, the variable pins, the password and the
     * simulation table from the xml node
     *
     * @param node
     * @throws Exception
     */
    @Override
    public void deserializeNode(Node node) throws Exception {
        // Fallback pin position for TableRow entries without a pinID, counting on from the first
        // variable index, 14.
        int newPinNumber = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot();
        root.removeAllChildren();
        for (Node element : SceneSerializer.getChildNode(node)) {
            // A MainMenu element rebuilds the whole tree and ends the scan; TableRow elements met
            // before it each become a variable directly under the root.
            if (element.getNodeName().equals("MainMenu")) {
                this.deserializeTree(element, (DefaultMutableTreeNode) (DefaultMutableTreeNode) this.menuModel.getRoot());
                break;
            } else if (element.getNodeName().equals("TableRow")) {
                MonitorSingleVariableItem var = new MonitorSingleVariableItem();
                var.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                var.label[1] = SceneSerializer.getAttributeValue(element, "Label2");
                var.maxVal = SceneSerializer.getAttributeValue(element, "MaxVal");
                var.minVal = SceneSerializer.getAttributeValue(element, "MinVal");
                var.defVal = SceneSerializer.getAttributeValue(element, "Default");
                var.step = SceneSerializer.getAttributeValue(element, "Step");
                try {
                    // IsInteger true gives dataType 2 and anything else 0; Boolean.parseBoolean
                    // returns false for null, so a missing attribute gives 0.
                    boolean integer = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "IsInteger"));
                    if (integer) {
                        var.dataType = 2;
                    } else {
                        var.dataType = 0;
                    }
                } catch (Exception ex) {
                    var.dataType = 0;
                }
                try {
                    var.binaryType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "BinaryType"));
                } catch (Exception ex) {
                    var.binaryType = 0;
                }
                try {
                    // A missing AllowDelete parses as false, since Boolean.parseBoolean does not
                    // throw on null.
                    var.allowsDelete = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "AllowDelete"));
                } catch (Exception ex) {
                    var.allowsDelete = true;
                }
                try {
                    var.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                } catch (Exception ex) {
                    var.program = 0;
                }
                try {
                    var.pinNumber = Integer.parseInt(SceneSerializer.getAttributeValue(element, "pinID"));
                } catch (Exception ex) {
                    // if pinID is not available, use the sequential position
                    var.pinNumber = newPinNumber;
                }
                newPinNumber++;
                root.add(new DefaultMutableTreeNode(var));
            }
        }
        this.menuModel.reload();
        ArrayList<MonitorSingleVariableItem> leafList = getItemLeafList((DefaultMutableTreeNode) this.menuModel.getRoot());
        // Pins are created in order of their saved index so each can be placed at its recorded
        // position.
        Collections.sort(leafList, new CustomComparator());
        for (MonitorSingleVariableItem var : leafList) {
            addPinFromVar(var, var.pinNumber);
        }
        // The password attribute is optional; a missing or non-numeric value keeps the current
        // password.
        String passwordStr = SceneSerializer.getAttributeValue(node, "Password");

        if (passwordStr != null) {
            try {
                password = Integer.parseInt(passwordStr);
            } catch (NumberFormatException ex) {
            }
        }

        // Rebuilds the variable rows from the new tree before the standard rows are overwritten
        // below. The stored amplitudes are put back on the variables and their rows afterwards.
        ArrayList<String> storedAmplitudes = new ArrayList<String>();
        for (MonitorSingleVariableItem var : leafList) {
            storedAmplitudes.add(var.sim_amplitude);
        }
        this.checkSimTable();
        for (int i = 0; i < leafList.size(); i++) {
            leafList.get(i).sim_amplitude = storedAmplitudes.get(i);
        }
        // Writes each variable's loaded simulation settings into its row; the fixed rows are then
        // filled from the SimTableRow elements in document order, row 0 first.
        this.updateSimTable();
        int row = 0;
        for (Node element : SceneSerializer.getChildNode(node)) {
            if (element.getNodeName().equals("SimTableRow")) {
                String amplitude;
                String offset;
                String period;
                int varType = 0;
                // Any failure reading a row, such as a non-numeric Type, resets all four values of
                // that row to the defaults.
                try {
                    SceneSerializer.getAttributeValue(element, simModelColumns.Label.toString());
                    amplitude = SceneSerializer.getAttributeValue(element, simModelColumns.Amplitude.toString());
                    offset = SceneSerializer.getAttributeValue(element, simModelColumns.Offset.toString());
                    period = SceneSerializer.getAttributeValue(element, simModelColumns.Period.toString());
                    varType = Integer.parseInt(SceneSerializer.getAttributeValue(element, simModelColumns.Type.toString()));
                } catch (Exception e) {
                    amplitude = "1.0";
                    offset = "1.0";
                    period = "1.0";
                    varType = 0;
                }
                simTableModel.setValueAt(varType, row, simModelColumns.Type.ordinal());
                simTableModel.setValueAt(amplitude, row, simModelColumns.Amplitude.ordinal());
                simTableModel.setValueAt(offset, row, simModelColumns.Offset.ordinal());
                simTableModel.setValueAt(period, row, simModelColumns.Period.ordinal());
                row++;
            }
        }
        this.createCodici();
    }

    /**
     * Handles a message only when isMsgForMe accepts it, and then returns true. The base address
     * goes to parseStandardBlockCmd; any other address is turned into an output index. Example:
     * base 100 and ADDRESS 115 give 14, that is OUT15, a variable output, so its variable's
     * default also takes TOKEN3's value.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        if (this.isMsgForMe(cmd)) {
            if (cmd.getValue("ADDRESS").equals(this.addressList.get(0).toString())) {
                this.parseStandardBlockCmd(cmd);
            } else {
                String value = "";
                // A non-numeric ADDRESS throws out of this method.
                int msgAddress = (Integer.parseInt(cmd.getValue("ADDRESS")) - this.addressList.get(0).intValue()) - 1;

                value = cmd.getValue("TOKEN3");
                if (msgAddress < this.getNofOutputPins()) {
                    String output = "OUT" + (msgAddress + 1);
                    setPinValue(output, value);
                    try {
                        setTargetPinValue(output, value);
                    } catch (Exception ex) {
                        Logger.getLogger(MonitorNode_4.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
                    }

                    // Only outputs after the 13 fixed ones, OUT14 on, have a tree item to update.
                    if (msgAddress >= NUM_DEFAULT_OUT_PINS) {
                        AFOPin pin = this.getPinByID(output);
                        if (pin != null) {
                            MonitorSingleVariableItem var = getItemFromPin((DefaultMutableTreeNode) this.menuModel.getRoot(), pin);
                            var.defVal = value;
                        }
                    }
                    sendValueToChart(output, value);
                    // The database is updated only when the value parses as a float; otherwise the
                    // error is logged.
                    try {
                        AFOPin pin = this.getPinByID(output);
                        if (pin != null) {
                            this.updateDB(Float.parseFloat(value), 3, output);
                        }
                    } catch (NumberFormatException ex) {
                        Logger.getLogger(MonitorNode_4.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Numbers inputs and outputs separately in list order, so a list of 13 outputs, one input and
     * one more output gives OUT1 to OUT13, IN1 and OUT14.
     */
    private void reassignPinID() {
        int inNumber = 1;
        int outNumber = 1;
        for (AFOPin pin : pinList) {
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                pin.setPinIDString("IN" + inNumber++);
            } else {
                pin.setPinIDString("OUT" + outNumber++);
            }
        }
    }

    /**
     * add a new pin to the pin list
     *
     * @param isInput
     * @param label
     * @param pinIDNumber
     * @return
     */
    private AFOPin addIOPin(boolean isInput, String label, int pinIDNumber) {
        // Creates a pin with a scene-unique ID and adds it to the widget, the end of pinList and
        // the scene; the ID number passed in is replaced when reassignPinID renumbers by list
        // position.
        String pinLabel = label;
        String pinID;
        AFOPin newPin;
        if (isInput) {
            pinID = "pin" + (scene.pinIDCounter += 1);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("IN" + pinIDNumber);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
            this.pinList.add(newPin);
            this.getScene().addPin(this, newPin);
        } else {
            pinID = "pin" + (scene.pinIDCounter += 1);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("OUT" + pinIDNumber);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
            this.pinList.add(newPin);
            this.getScene().addPin(this, newPin);
        }
        this.reassignPinID();
        return newPin;
    }

    /**
     * Emits one "<BL set" line per tree node in depth-first order: a menu line with marker 1,
     * labels, its ID, its parent's ID, password flag and program bits, followed by its children's
     * lines; a variable line with marker 0, label, min, max, step, default, varType, channel,
     * packed flags, second label, its menu's ID and dataType. Spaces in labels become underscores
     * so each field stays one space-separated token.
     */
    private String getNodeConfigString(DefaultMutableTreeNode parentNode) {
        String retVal = "";
        // menuID holds the ID of the menu being expanded when this call starts, since the caller
        // set it just before recursing; it is kept here because menuID keeps rising while child
        // menus are numbered.
        int myMenuID = menuID;
        int myParentID = parentMenuID;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) (DefaultMutableTreeNode) parentNode.getChildAt(i);
            MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).getType();

            if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                // The shared counter gives IDs unique across the whole tree; with FIRST_MENU_ID 2
                // the first menu is 3 and its first submenu 4.
                menuID++;
                retVal = retVal + "<BL set " + addressList.get(0) + " 1 ";
                // Label
                retVal = retVal + "" + (((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).label[0]).replace(' ', '_') + " " + (((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).label[1]).replace(' ', '_') + " ";
                //id
                retVal = retVal + menuID + " ";
                // father
                retVal = retVal + myParentID + " ";
                // Password
                if (((MonitorMenuItem) (MonitorMenuItem) node.getUserObject()).passwordProtected) {
                    retVal = retVal + "1 ";
                } else {
                    retVal = retVal + "0 ";
                }
                //State
                int extraConfig = 0;
                extraConfig |= ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).program << 2;
                retVal = retVal + "" + extraConfig + " ";
                // end
                retVal = retVal + ">\r\n";
                // The child's lines must name this menu as their parent, so parentMenuID is set
                // for the recursion and put back after it.
                parentMenuID = menuID;
                retVal = retVal + getNodeConfigString(node);
                parentMenuID = myParentID;
            } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject();
                //Label
                retVal = retVal + "<BL set " + addressList.get(0) + " 0 " + "" + var.label[0].replace(' ', '_') + " ";
                //min
                retVal = retVal + "" + var.minVal + " ";
                //max
                retVal = retVal + "" + var.maxVal + " ";
                //step
                retVal = retVal + "" + var.step + " ";
                //default
                retVal = retVal + "" + var.defVal + " ";
                //Output
                retVal = retVal + "" + var.varType + " ";
                //Channel
                retVal = retVal + "" + var.channel + " ";
                //State
                int extraConfig = 0;
                // dataType above 2 is written as 2 in the low bits, binaryType goes from bit 8 up
                // and program from bit 2 up; dataType 1, program 1 and binaryType 1 give 1 | 4 |
                // 256 = 261. The full dataType is appended at the end of the line.
                if (var.dataType > 2) {
                    extraConfig = 2;
                } else {
                    extraConfig = var.dataType;
                }
                extraConfig |= (((MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject()).binaryType) << 8;

                extraConfig |= var.program << 2;
                retVal = retVal + "" + extraConfig + " ";
                // label2
                retVal = retVal + "" + var.label[1].replace(' ', '_') + " ";
                // id
                if (parentNode.isRoot()) {
                    // Variables directly under the root name menu 0.
                    retVal = retVal + "0";
                } else {
                    retVal = retVal + "" + myMenuID;
                }
                retVal = retVal + " " + var.dataType;
                retVal = retVal + " >\r\n";
            }
        }
        return retVal;
    }

    /**
     * After the tree lines comes the password at base address plus the board's MAX_NUM_VAR plus 1,
     * then the four index-0 chrono labels, the four index-1 ones, the default language and four
     * level lines at the following addresses. Example: mPID4 board with base 100: password at 251,
     * labels at 252 to 259, language at 260, levels at 261 to 264.
     */
    public String getVarConfiguration() {
        String retVal = "";
        // Resetting the counters makes the menu IDs the same on each call for the same tree.
        this.menuID = FIRST_MENU_ID;
        this.parentMenuID = 0;

        nOfinChannel = 0;
        retVal = getNodeConfigString((DefaultMutableTreeNode) this.menuModel.getRoot());
// password
        retVal = retVal + "<BL set ";

        if (boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017)) {
            retVal = retVal + (addressList.get(0) + MPID4_MAX_NUM_VAR + 1) + " ";
        } else {
            retVal = retVal + (addressList.get(0) + MPID9_MAX_NUM_VAR + 1) + " ";
        }
        retVal = retVal + password;
        retVal = retVal + ">\r\n";
//cronologici
        int baseAddr;
        if (boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017)) {
            baseAddr = addressList.get(0) + MPID4_MAX_NUM_VAR + 1;
        } else {
            baseAddr = addressList.get(0) + MPID9_MAX_NUM_VAR + 1;
        }

        for (int i = 0; i < 4; i++) {
            retVal = retVal + "<BL set ";
            retVal = retVal + ++baseAddr + " ";
            String val = crono_labels[i][0];
            val = val.replace(' ', '_');
            retVal = retVal + val;
            retVal = retVal + ">\r\n";
        }
        for (int i = 0; i < 4; i++) {
            retVal = retVal + "<BL set ";
            retVal = retVal + ++baseAddr + " ";
            String val = crono_labels[i][1];
            val = val.replace(' ', '_');
            retVal = retVal + val;
            retVal = retVal + ">\r\n";
        }
        // default language
        retVal = retVal + "<BL set ";
        // Both branches use the next address.
        if (boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017)) {
            retVal = retVal + ++baseAddr + " ";
        } else {
            retVal = retVal + ++baseAddr + " ";
        }
        retVal = retVal + defaultLanguage + " ";
        retVal = retVal + ">\r\n";
        if (!boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1) && !boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2)
                && boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017)) {
        }

        //livelli cronologici
        for (int i = 0; i < 4; i++) {
            retVal = retVal + "<BL set " + ++baseAddr + " ";
            // Each row writes as many values as the first row has, nine.
            for (int j = 0; j < levels[0].length; j++) {
                retVal = retVal + levels[i][j] + " ";
            }
            retVal = retVal + ">\r\n";
        }
        return retVal;
    }

    /**
     * One frame per node, created with the node; the constructor registers its exit button.
     */
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    @Override
    public void initSimulation() {
        super.initSimulation();
        // A fresh timer each time the simulation is started.
        simInputTimer = new GenericNode.SimTimer();
    }

    /**
     * Maps a type name back to its constant; an unknown name gives Costant.
     */
    private SimInputFrame.SIM_IN_TYPES getTypeFromString(String str) {
        for (SimInputFrame.SIM_IN_TYPES sim : SimInputFrame.SIM_IN_TYPES.values()) {
            if (sim.toString().equals(str)) {
                return sim;
            }
        }
        return SimInputFrame.SIM_IN_TYPES.Costant;
    }

    /**
     * Computes one wave value per table row from its type, amplitude, offset and period; fixed
     * rows are stored in the node's simulation data by row index, and variable rows are sent to
     * the pin in their PinID column.
     */
    @Override
    public void simulate() {
        super.simulate();

        for (int i = 0; i < simTableModel.getRowCount(); i++) {
            int idx = 0;
            try {
                // An unreadable type is printed and treated as index 0.
                idx = Integer.parseInt(simTableModel.getValueAt(i, simModelColumns.Type.ordinal()).toString());
            } catch (Exception ex) {
                System.out.println("Errore su riga numero: " + i);
            }
            SimInputFrame.SIM_IN_TYPES rowType = SimInputFrame.SIM_IN_TYPES.values()[idx];
            // Amplitude, offset and period must parse as numbers; otherwise parseDouble throws out
            // of simulate.
            double amp = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Amplitude.ordinal()).toString());
            double offset = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Offset.ordinal()).toString());
            double period = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Period.ordinal()).toString());
            double x = this.waveGenerator(rowType, period, amp, offset);
            if (i < NUM_DEFAULT_OUT_PINS) {
                GenericNode.SimData data = this.GetMData(i);
                data.data = x;
                data.isValid = true;
                updateSimOutputs();
            } else {
                AFOPin output = (AFOPin) simTableModel.getValueAt(i, simModelColumns.PinID.ordinal());
                updateSingleOutput(output, new GenericNode.SimData(x, true));
            }
        }
    }

    /**
     * Shows only the fixed rows, with type names in place of ordinals; the PinID column stays in
     * the model but is hidden.
     */
    @Override
    public void showSimulationDialog() {
        simMultiInFrame.cleanTable();
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][]{}, new Object[]{"Label", "Type", "Amplitude", "Offset", "Period", "PinID"});
        for (int i = 0; i < NUM_DEFAULT_OUT_PINS; i++) {
            int idx = Integer.parseInt(simTableModel.getValueAt(i, 1).toString());
            String varType = SimInputFrame.SIM_IN_TYPES.values()[idx].toString();
            dialogTable.addRow(new Object[]{simTableModel.getValueAt(i, 0), varType,
                        simTableModel.getValueAt(i, 2),
                        simTableModel.getValueAt(i, 3),
                        simTableModel.getValueAt(i, 4),
                        simTableModel.getValueAt(i, 5)
                    });
        }
        simMultiInFrame.table.setModel(dialogTable);
        simMultiInFrame.setupCombo();
        simMultiInFrame.hideColumn(simModelColumns.PinID.ordinal());
        simMultiInFrame.setVisible(true);

    }

    @Override
    /**
     * this method will read the simulation table and move its data into the 
     * internal table of the class
     */
    protected void simDialogClosed() {
        // Copies the dialog's fixed rows back, turning each type name into its ordinal; the dialog
        // table must still have at least NUM_DEFAULT_OUT_PINS rows.
        DefaultTableModel dialogTable = (DefaultTableModel) simMultiInFrame.table.getModel();
        for (int i = 0; i < NUM_DEFAULT_OUT_PINS; i++) {
            String typeString = dialogTable.getValueAt(i, 1).toString();
            int varType = getTypeFromString(typeString).ordinal();
            simTableModel.setValueAt(dialogTable.getValueAt(i, 0), i, 0);
            simTableModel.setValueAt(varType, i, 1);
            simTableModel.setValueAt(dialogTable.getValueAt(i, 2), i, 2);
            simTableModel.setValueAt(dialogTable.getValueAt(i, 3), i, 3);
            simTableModel.setValueAt(dialogTable.getValueAt(i, 4), i, 4);
            simTableModel.setValueAt(dialogTable.getValueAt(i, 5), i, 5);
        }
    }

    /**
     * Writes each child as a Var or Menu element, recursing into menus so the XML keeps the tree
     * shape. Each Var stores its pin's index in pinList as pinID, which deserializeNode uses to
     * put the pin back at that index.
     */
    private void serializeTreeNode(Document doc, Element xmlNode, DefaultMutableTreeNode treeNode) {
        int childCount = treeNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeNode.getChildAt(i);
            MonitorBaseItem item = (MonitorBaseItem) child.getUserObject();
            if (item.getType().equals(MonitorBaseItem.monitor4Types.Variable)) {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) item;
                Element varXML = doc.createElement("Var");
                SceneSerializer.setAttribute(doc, varXML, "Label", var.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", var.label[1]);
                SceneSerializer.setAttribute(doc, varXML, "MaxVal", var.maxVal);
                SceneSerializer.setAttribute(doc, varXML, "MinVal", var.minVal);
                SceneSerializer.setAttribute(doc, varXML, "Default", var.defVal);
                SceneSerializer.setAttribute(doc, varXML, "Step", var.step);
                SceneSerializer.setAttribute(doc, varXML, "DataType", "" + var.dataType);
                SceneSerializer.setAttribute(doc, varXML, "BinaryType", "" + var.binaryType);
                SceneSerializer.setAttribute(doc, varXML, "ForceFront", "" + var.forceFront);
                SceneSerializer.setAttribute(doc, varXML, "Program", "" + var.program);
                SceneSerializer.setAttribute(doc, varXML, "SimType", "" + var.sim_type);
                SceneSerializer.setAttribute(doc, varXML, "SimAmpl", "" + var.sim_amplitude);
                SceneSerializer.setAttribute(doc, varXML, "SimOffset", "" + var.sim_offset);
                SceneSerializer.setAttribute(doc, varXML, "Simperiod", "" + var.sim_period);
                int idx = this.pinList.indexOf(var.pin);
                // A variable whose pin is not in pinList gets no pinID, so loading falls back to
                // its position.
                if (idx == -1) {
                    JOptionPane.showMessageDialog(null, "PIN non trovato in salvataggio display!!");
                } else {
                    SceneSerializer.setAttribute(doc, varXML, "pinID", "" + idx);
                }
                xmlNode.appendChild(varXML);
            } else {
                if (item.getType().equals(MonitorBaseItem.monitor4Types.Menu)) {
                    MonitorMenuItem var = (MonitorMenuItem) item;
                    Element varXML = doc.createElement("Menu");
                    SceneSerializer.setAttribute(doc, varXML, "Label", var.label[0]);
                    SceneSerializer.setAttribute(doc, varXML, "Label2", var.label[1]);
                    if (((MonitorMenuItem) item).passwordProtected) {
                        SceneSerializer.setAttribute(doc, varXML, "Password", "1");
                    } else {
                        SceneSerializer.setAttribute(doc, varXML, "Password", "0");
                    }
                    SceneSerializer.setAttribute(doc, varXML, "Program", "" + var.program);
                    serializeTreeNode(doc, varXML, child);
                    xmlNode.appendChild(varXML);
                }
            }
        }
    }

    /**
     * Rebuilds the children of treeNode from Var and Menu elements, recursing for menus; other
     * elements are ignored.
     */
    private void deserializeTree(Node xmlNode, DefaultMutableTreeNode treeNode) {
        // Fallback pin position for Vars without pinID; it counts only the Vars of this one
        // element, starting at 14 on each level.
        int pinID = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
        for (Node element : SceneSerializer.getChildNode(xmlNode)) {
            if (element.getNodeName().equals("Var")) {
                MonitorSingleVariableItem var = new MonitorSingleVariableItem();
                var.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                var.label[1] = SceneSerializer.getAttributeValue(element, "Label2");
                var.maxVal = SceneSerializer.getAttributeValue(element, "MaxVal");
                var.minVal = SceneSerializer.getAttributeValue(element, "MinVal");
                var.defVal = SceneSerializer.getAttributeValue(element, "Default");
                var.step = SceneSerializer.getAttributeValue(element, "Step");
                try {
                    var.dataType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "DataType"));
                } catch (Exception ex) {
                    var.dataType = 0;
                }
                try {
                    var.binaryType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "BinaryType"));
                } catch (Exception ex) {
                    var.binaryType = 0;
                }
                try {
                    var.forceFront = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "ForceFront"));
                } catch (Exception ex) {
                    var.forceFront = false;
                }
                try {
                    var.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                } catch (Exception ex) {
                    var.program = 0;
                }
                try {
                    var.pinNumber = Integer.parseInt(SceneSerializer.getAttributeValue(element, "pinID"));
                } catch (Exception ex) {
                    // if pinID is not available, use the sequential position
                    var.pinNumber = pinID;
                }
                try {
                    var.sim_type = Integer.parseInt(SceneSerializer.getAttributeValue(element, "SimType"));
                } catch (Exception ex) {
                    var.sim_type = 0;
                }
                try {
                    var.sim_amplitude = SceneSerializer.getAttributeValue(element, "SimAmpl");
                } catch (Exception ex) {
                    var.sim_amplitude = "1";
                }
                try {
                    var.sim_offset = SceneSerializer.getAttributeValue(element, "SimOffset");
                } catch (Exception ex) {
                    var.sim_offset = "1";
                }
                try {
                    var.sim_period = SceneSerializer.getAttributeValue(element, "Simperiod");
                } catch (Exception ex) {
                    var.sim_period = "1";
                }
                treeNode.add(new DefaultMutableTreeNode(var));
                pinID++;
            } else {
                if (element.getNodeName().equals("Menu")) {
                    MonitorMenuItem var = new MonitorMenuItem();
                    var.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                    var.label[1] = SceneSerializer.getAttributeValue(element, "Label2");
                    DefaultMutableTreeNode menuNode = new DefaultMutableTreeNode(var);
                    try {
                        var.passwordProtected = SceneSerializer.getAttributeValue(element, "Password").equals("1");
                    } catch (Exception ex) {
                        var.passwordProtected = false;
                    }
                    try {
                        var.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                    } catch (Exception ex) {
                        var.program = 0;
                    }
                    // The submenu is filled before it is added to its parent.
                    this.deserializeTree(element, menuNode);
                    treeNode.add(menuNode);
                }
            }
        }
    }

    /**
     * Queues a read request for each output address, base plus 1 up to base plus the number of
     * outputs, matching the address-to-OUT mapping in execCommand; nothing happens without a
     * connected kernel, and a send already under way only brings up a warning.
     */
    @Override
    public void requestData() throws Exception {
        if (this.kernel != null && this.kernel.isConnected()) {
            if (!this.sendingCommandQueue) {
                // Clearing first drops any requests left from a previous run.
                this.commandQueue.clear();
                for (int i = 1; i <= this.getNofOutputPins(); i++) {
                    String msg = "<BL get " + this.addressList.get(i) + " >";
                    this.commandQueue.add(msg);
                }
                this.sendMessageQueue(false);
            } else {
                JOptionPane.showMessageDialog(null, "Another Send is in progress",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);

            }
        }
    }

    /**
     * Builds the JSON text for one Modbus coil point: binary, at the given offset on slave
     * boardID, with xid and name both prefix plus label; labels and names are inserted as they
     * are.
     */
    private String getWebVisorCoilConfig(int boardID, String varLabel, int address, String dsXID, String dsName, String prefix) {
        String config = "";
        config = "{\r\n"
                + "\"xid\":\"" + prefix + varLabel + "\",\r\n"
                + "\"loggingType\":\"ON_CHANGE\",\r\n"
                + "\"intervalLoggingPeriodType\":\"MINUTES\",\r\n"
                + "\"intervalLoggingType\":\"INSTANT\",\r\n"
                + "\"purgeType\":\"YEARS\",\r\n"
                + "\"pointLocator\":{\r\n"
                + "\"range\":\"COIL_STATUS\",\r\n"
                + "\"modbusDataType\":\"BINARY\",\r\n"
                + "\"additive\":0.0,\r\n"
                + "\"bit\":0,\r\n"
                + "\"charset\":\"ASCII\",\r\n"
                + "\"multiplier\":1.0,\r\n"
                + "\"offset\":" + address + ",\r\n"
                + "\"registerCount\":0,\r\n"
                + "\"settableOverride\":true,\r\n"
                + "\"slaveId\":" + boardID + ",\r\n"
                + "\"slaveMonitor\":false,\r\n"
                + "\"socketMonitor\":false\r\n"
                + "},\r\n"
                + "\"eventDetectors\":[\r\n"
                + "],\r\n"
                + "\"engineeringUnits\":\"\",\r\n"
                + "\"chartColour\":null,\r\n"
                + "\"chartRenderer\":null,\r\n"
                + "\"dataSourceXid\":\"" + dsXID + "\",\r\n"
                + "\"defaultCacheSize\":1,\r\n"
                + "\"deviceName\":\"" + dsName + "\",\r\n"
                + "\"discardExtremeValues\":false,\r\n"
                + "\"discardHighLimit\":1.7976931348623157E308,\r\n"
                + "\"discardLowLimit\":-1.7976931348623157E308,\r\n"
                + "\"enabled\":false,\r\n"
                + "\"intervalLoggingPeriod\":15,\r\n"
                + "\"name\":\"" + prefix + varLabel + "\",\r\n"
                + "\"purgePeriod\":1,\r\n"
                + "\"textRenderer\":{\r\n"
                + "\"type\":\"PLAIN\",\r\n"
                + "\"suffix\":\"\"\r\n"
                + "},\r\n"
                + "\"tolerance\":0.0\r\n"
                + "}";

        return config;
    }

    /**
     * Same as the coil text but for a signed 16-bit holding register with multiplier 0.1 and one
     * decimal shown, so a register holding 215 reads 21.5.
     */
    private String getWebVisorHoldingConfig(int boardID, String varLabel, int address, String dsXID, String dsName, String prefix) {
        String config = "";
        config = "{\r\n"
                + "\"xid\":\"" + prefix + varLabel + "\",\r\n"
                + "\"loggingType\":\"ON_CHANGE\",\r\n"
                + "\"intervalLoggingPeriodType\":\"MINUTES\",\r\n"
                + "\"intervalLoggingType\":\"INSTANT\",\r\n"
                + "\"purgeType\":\"YEARS\",\r\n"
                + "\"pointLocator\":{\r\n"
                + "\"range\":\"HOLDING_REGISTER\",\r\n"
                + "\"modbusDataType\":\"TWO_BYTE_INT_SIGNED\","
                + "\"additive\":0.0,\r\n"
                + "\"bit\":0,\r\n"
                + "\"charset\":\"ASCII\",\r\n"
                + "\"multiplier\":0.1,\r\n"
                + "\"offset\":" + address + ",\r\n"
                + "\"registerCount\":0,\r\n"
                + "\"settableOverride\":true,\r\n"
                + "\"slaveId\":" + boardID + ",\r\n"
                + "\"slaveMonitor\":false,\r\n"
                + "\"socketMonitor\":false\r\n"
                + "},\r\n"
                + "\"eventDetectors\":[\r\n"
                + "],\r\n"
                + "\"engineeringUnits\":\"\",\r\n"
                + "\"chartColour\":null,\r\n"
                + "\"chartRenderer\":null,\r\n"
                + "\"dataSourceXid\":\"" + dsXID + "\",\r\n"
                + "\"defaultCacheSize\":1,\r\n"
                + "\"deviceName\":\"" + dsName + "\",\r\n"
                + "\"discardExtremeValues\":false,\r\n"
                + "\"discardHighLimit\":1.7976931348623157E308,\r\n"
                + "\"discardLowLimit\":-1.7976931348623157E308,\r\n"
                + "\"enabled\":false,\r\n"
                + "\"intervalLoggingPeriod\":15,\r\n"
                + "\"name\":\"" + prefix + varLabel + "\",\r\n"
                + "\"purgePeriod\":1,\r\n"
                + "\"textRenderer\":{\r\n"
                + "\"type\":\"ANALOG\",\r\n"
                + "\"format\":\"0.0\","
                + "\"suffix\":\"\"\r\n"
                + "},\r\n"
                + "\"tolerance\":0.0\r\n"
                + "}";

        return config;
    }

    /**
     * Same search as getItemFromPin: depth first, by identity of the pin object, null when nothing
     * matches.
     */
    private MonitorSingleVariableItem GetVarFromPIN(DefaultMutableTreeNode parentNode, AFOPin pin) {
        MonitorSingleVariableItem retVal = null;

        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) (DefaultMutableTreeNode) parentNode.getChildAt(i);
            MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (MonitorBaseItem) node.getUserObject()).getType();
            if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                retVal = GetVarFromPIN(node, pin);
                if (retVal != null) {
                    return retVal;
                }
            } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject();
                if (var.pin == pin) {
                    retVal = var;
                    return retVal;
                }
            }
        }
        return retVal;
    }

    @Override
    public String getWebvisorHyerarchy(int boardID, String dsXID, String dsName, String prefix) {
        // Names have the form prefix, pin label, underscore, node comment; prefix "B1_", label
        // "Prog" and comment "Hall" give "B1_Prog_Hall". Fixed outputs are included.
        String config = "";
        List<AFOPin> myPinList = this.getPinList();
        for (int i = 0; i < myPinList.size(); i++) {
            AFOPin pin = myPinList.get(i);

            if (pin.getPinType() == AFOPin.E_PinType.PIN_OUTPUT) {
                // Lists every output pin name as a quoted string. A separator goes before every
                // name except the first.
                if (!config.isEmpty()) {
                    config = config + ",\r\n";
                }
                config = config + "\"" + prefix + pin.getLabel() + "_" + this.getComment() + "\"";
            }
        }
        return config;
    }

    /**
     * Emits one point per output variable with a non-zero step, in pin-list order, separated by
     * ",\r\n". Each output pin, fixed or variable, takes the next address after the base, so with
     * base 100 and 13 fixed outputs the first variable output is at 114.
     */
    @Override
    public String getWebVisorConfig(int boardID, String dsXID, String dsName, String prefix) {
        String config = "";
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) this.menuModel.getRoot();
        List<AFOPin> myPinList = this.getPinList();
        int offset = 1;
        for (int i = 0; i < myPinList.size(); i++) {
            AFOPin pin = myPinList.get(i);
            if (pin.getPinType() == AFOPin.E_PinType.PIN_OUTPUT) {
                MonitorSingleVariableItem var = GetVarFromPIN(parentNode, pin);
                if (var == null) {
                    // Fixed outputs have no variable but still use an address.
                    offset++;
                } else {
                    double step = Double.parseDouble(var.step);
                    double minVal = Double.parseDouble(var.minVal);
                    double maxVal = Double.parseDouble(var.maxVal);

                    if ((var != null) && (step != 0.0)) {
                        if (var.dataType == 1) {
                            config = config + this.getWebVisorCoilConfig(boardID, pin.getLabel(), addressList.get(0) + offset, dsXID, dsName, prefix);
                        } else {
                            // A 0 to 1 range with step 1 is written as a coil even when dataType
                            // is not 1.
                            if ((minVal == 0.0) && (maxVal == 1.0) && (step == 1.0)) {
                                config = config + this.getWebVisorCoilConfig(boardID, pin.getLabel(), addressList.get(0) + offset, dsXID, dsName, prefix);
                            } else {
                                config = config + this.getWebVisorHoldingConfig(boardID, pin.getLabel(), addressList.get(0) + offset, dsXID, dsName, prefix);
                            }
                        }
                        config = config + ",\r\n";
                        offset++;
                    }
                }
            }
        }
        // drop a trailing separator
        if (!config.isEmpty() && config.charAt(config.length() - 1) == '\n') {
            // The text ends with "}" then ",\r\n", so the comma is three characters from the end
            // and a search from five back finds it; cutting there leaves the last "}" as the end.
            int commaIdx = config.indexOf(',', config.length() - 5);
            config = config.substring(0, commaIdx);
        }
        return config;
    }
}
