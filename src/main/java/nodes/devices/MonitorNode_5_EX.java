/*
 * Models a display-panel block in a graph scene whose user-editable tree of menus and variables
 * decides its pins, its device configuration text and its saved XML. The properties dialog edits a
 * deep copy of the tree. On OK the copy replaces menuModel, and checkPins brings pinList in line
 * with it: it drops pins no item references, replaces pins whose direction no longer matches step
 * or flags, and renumbers IN/OUT IDs. getVarConfiguration walks the tree into "<BL set ...>" lines
 * using channel fields that the pin-creation methods and recalcChannels keep in step with pin
 * order. Saving stores each item's pinList index, and loading rebuilds pins in that index order
 * through addPinsFromTree.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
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
import nodes.devices.MonitorVars.MonitorBaseItem.monitor4Types;
import nodes.devices.MonitorVars.MonitorLeafItem;
import nodes.devices.MonitorVars.MonitorMenuItem;
import nodes.devices.MonitorVars.MonitorSingleVariableItem;
import nodes.devices.MonitorVars.MonitorTouchVariable;
import nodes.gui.Monitor_5.MonitorDialog_5;
import nodes.gui.SimInputFrame;
import nodes.gui.SimMultiInputFrame;

import org.openide.util.Exceptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Monitor 5
 */
public class MonitorNode_5_EX extends DeviceNode implements ActionListener {

    /**
     * Count of fixed pins at the front of pinList, ahead of any variable pin. addStandardPins sets
     * it to 1 for the "Prog" output, and checkPins, findSimRowIndexFromPin and simulate start
     * their per-variable work after it.
     */
    private int NUM_DEFAULT_OUT_PINS = 0;
    /**
     * Fixed input pins ahead of the variable pins. addStandardPins sets it to 0, so the first
     * variable pin lives at pinList index 1 and deserializeNode numbers old-format variables from
     * 1.
     */
    private int NUM_DEFAULT_IN_PINS = 0;


    /**
     * Board the block was created for; getVarConfiguration compares it against three board types
     * when writing the language line.
     */
    private BoardsTypesAndDescription.BoardType boardType;

    private final String type;

    /**
     * Six two-bit combo selections packed into the low 12 bits. getNewPasswordFromDialog packs
     * them, setComboPassword unpacks them, and getVarConfiguration writes the integer on its own
     * set line.
     */
    Integer password = 0;
    /**
     * Current number of output pins, including "Prog". Each new output pin increments it, takes
     * the new value as its OUT number and the value minus one as its channel, and updateNumberOfIO
     * decrements it on removal.
     */
    int nOfOut = 13;
    /**
     * Scratch state for getNodeConfigString's recursion. menuID is the running menu number shared
     * across all levels, and parentMenuID hands the caller's number down to the recursive call.
     * getVarConfiguration resets both before each walk.
     */
    private int menuID = 3;
    private int parentMenuID = 0;
    Integer nOfinChannel = 1;

    /**
     * The item tree, whose root's user object is a MonitorMenuItem. getTouchVarList treats the
     * root's direct non-menu children as touch variables, and getConfigTreeNode treats its first
     * Menu child as Config. Pin references live inside the items, so replacing this model changes
     * which pins checkPins keeps.
     */
    DefaultTreeModel menuModel;

    /**
     * Value written on the language line of getVarConfiguration; nothing in this class changes it.
     */
    private Integer defaultLanguage = 0;

    /**
     * Starting value of menuID for each getVarConfiguration walk.
     */
    private int FIRST_MENU_ID = 1;
    /**
     * Offset that places the password line at base address + MAX_NUM_VAR + 1, which is 201 past
     * the block's first address.
     */
    public static final Integer MAX_NUM_VAR = 200;
    public static final Integer MAX_NUM_MENU = 32;

    /**
     * Icon names indexed by a touch variable's iconTypeOn value to form pin labels; iconTypeOn 3
     * yields the suffix "-Clock". An index past the 26 entries throws
     * ArrayIndexOutOfBoundsException while pins are being built.
     */
    private final String icons[] = {"ON", "Check", "Cancel", "Clock",
        "Sync", "List", "Droplet", "Warning",
        "Down", "Up", "Head", "WiFi",
        "Hand", "Usb", "Snow", "Fire",
        "Wind", "RoundCheck", "RoundCanc", "Home",
        "RoundUp", "RoundDown", "Gear", "Thermo",
        "Right", "Left"};

    //Boolean that enables state management.
    Boolean manageStates = true;

    //SIMULATION DATA
    private DefaultTableModel simTableModel;
    public static final int MAX_LABEL_LEN = 11;

    //constants relative to the simulation table model
    public enum simModelColumns {

        /**
         * Column order of simTableModel. ordinal() is used as the column index everywhere, so
         * reordering these constants changes which cell every read and write touches. The PinID
         * cell holds the AFOPin that a row drives.
         */
        Label, Type, Amplitude, Offset, Period, PinID
    };

    private int pinListPosition = 0;

    /**
     * Block type number that getConfigString puts first in the configuration string.
     */
    public static final int Monitor_5_ID = 59;

    /**
     * Construction order matters. createWidget registers the node and adds the "Prog" pin, after
     * which addStandardPins leaves numberOfInputs at 0 and nOfOut at 1. createDefaultTree then
     * builds the Main Menu with an undeletable Config menu, and addressSpace sets how many
     * consecutive addresses actionPerformed reserves.
     */
    public MonitorNode_5_EX(String id, String label, String UID, AFOGraphPinScene scene, BoardsTypesAndDescription.BoardType board) {
        super(id, label, "Monitor_5", scene);
        this.type = label;
        boardType = board;
        this.blockType = CommonDefinitions.blockTypes.Monitor_5;
        numberOfInputs = 3;
        createWidget();
        createDefaultTree();
        addressSpace = 250;

        // One simulation row is added per output pin present now. With the default tree that is
        // only "Prog", which simulate routes through GetMData rather than the PinID cell, so that
        // cell stays null.
        simTableModel = new DefaultTableModel(
                new Object[]{simModelColumns.Label.toString(), //0  LABEL
                    simModelColumns.Type.toString(), //1     TYPE
                    simModelColumns.Amplitude.toString(), //2      AMPITUDE
                    simModelColumns.Offset.toString(), //3     OFFSET
                    simModelColumns.Period.toString(), //4     PERIOD
                    simModelColumns.PinID //5
                }, 0);

        Iterator<AFOPin> pinIt = getPinList().iterator();
        while (pinIt.hasNext()) {
            AFOPin pinExamined = pinIt.next();
            if (pinExamined.getPinType() == AFOPin.E_PinType.PIN_OUTPUT) {
                simTableModel.addRow(new Object[]{
                    pinExamined.getLabel(),
                    SimInputFrame.SIM_IN_TYPES.Costant.toString(),
                    "1.0", "1.0", "1.0",
                    null
                });
            }
        }
        // simMultiInFrame is initialised at its declaration, which runs before this constructor
        // body, so the listener can be attached here. Pressing Exit in the frame then reaches
        // actionPerformed and simDialogClosed.
        simMultiInFrame.btnExit.addActionListener(this);
        createCodici();
    }

    /**
     * Builds the initial tree: a root labelled "Menu Principale"/"Main Menu" holding a single
     * Config menu that cannot be deleted.
     */
    private void createDefaultTree() {
        // The JTree serves only to obtain a DefaultTreeModel; its look and line style do not
        // matter to the stored tree.
        JTree treeMenu = new JTree();
        treeMenu.setUI(new MetalTreeUI());
        treeMenu.putClientProperty("JTree.lineStyle", "Angled");

        menuModel = (DefaultTreeModel) treeMenu.getModel();

        DefaultMutableTreeNode top = (DefaultMutableTreeNode) menuModel.getRoot();

        top.setUserObject(new MonitorMenuItem("Menu Principale", "Main Menu"));
        // Discards the sample nodes a fresh JTree model starts with, so Config becomes the root's
        // only child.
        top.removeAllChildren();

        MonitorBaseItem newItem = new MonitorBaseItem();
        newItem = new MonitorMenuItem("Config", "Config");

        // Config must stay, because getConfigTreeNode, checkPins and addPinsFromTree look it up as
        // the first Menu child of the root.
        newItem.allowsDelete = false;

        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newItem);
        top.add(newNode);
        menuModel.nodeStructureChanged(top);
        menuModel.reload();
    }

    //returns a deep copy of the source treeModel
    private DefaultTreeModel copyTree(DefaultTreeModel origin) {
        // The copy shares no tree nodes or item objects with origin, so the dialog can edit it and
        // a Cancel leaves menuModel untouched. The AFOPin references inside the items are still
        // the same objects.
        DefaultMutableTreeNode rootCopy = copyNode((DefaultMutableTreeNode) origin.getRoot());
        DefaultTreeModel modelCopy = new DefaultTreeModel(rootCopy);
        return modelCopy;
    }

    // Defines a deep copy of the OriginNode "less the parent"
    private DefaultMutableTreeNode copyNode(DefaultMutableTreeNode OriginNode) {

        // Rebuilds the item by its runtime type and copies fields one by one, so a field added to
        // an item class does not survive the dialog round-trip unless it is copied here. Pin
        // fields copy references, which lets checkPins and findTreeNodeFromPin match the edited
        // tree against the existing pinList.
        MonitorBaseItem base = (MonitorBaseItem) OriginNode.getUserObject();
        DefaultMutableTreeNode Copy = new DefaultMutableTreeNode();

        if (base instanceof MonitorMenuItem) {
            MonitorMenuItem mnu = (MonitorMenuItem) base;
            MonitorMenuItem mnuClone = new MonitorMenuItem(base.label[0], base.label[1]);
            mnuClone.program = base.program;
            mnuClone.passwordProtected = mnu.passwordProtected;
            mnuClone.allowsDelete = mnu.allowsDelete;
            Copy.setUserObject(mnuClone);
        } else if (base instanceof MonitorSingleVariableItem) {
            MonitorSingleVariableItem var = (MonitorSingleVariableItem) base;
            MonitorSingleVariableItem varClone = new MonitorSingleVariableItem(base.label[0], base.label[1]);
            varClone.defVal = var.defVal;
            varClone.maxVal = var.maxVal;
            varClone.minVal = var.minVal;
            varClone.pin = var.pin;
            varClone.pinNumber = var.pinNumber;

            varClone.step = var.step;
            varClone.channel = var.channel;
            varClone.dataType = var.dataType;
            varClone.program = var.program;
            varClone.forceFront = var.forceFront;
            varClone.allowsDelete = var.allowsDelete;
            varClone.binaryType = var.binaryType;
            varClone.suffixIndex = var.suffixIndex;
            Copy.setUserObject(varClone);
        } else if (base instanceof MonitorTouchVariable) {

            MonitorTouchVariable var = (MonitorTouchVariable) base;
            MonitorTouchVariable varClone = new MonitorTouchVariable(base.label[0], base.label[1]);

            varClone.defVal = var.defVal;
            varClone.maxVal = var.maxVal;
            varClone.minVal = var.minVal;

            // Copies element by element into the arrays varClone already holds; a source array
            // longer than the clone's would throw IndexOutOfBoundsException.
            System.arraycopy(var.pins, 0, varClone.pins, 0, var.pins.length);
            System.arraycopy(var.pinNumber, 0, varClone.pinNumber, 0, var.pinNumber.length);
            System.arraycopy(var.channel, 0, varClone.channel, 0, var.channel.length);
            System.arraycopy(var.useIcons, 0, varClone.useIcons, 0, var.useIcons.length);
            System.arraycopy(var.IconsAsOutput, 0, varClone.IconsAsOutput, 0, var.IconsAsOutput.length);

            System.arraycopy(var.iconTypeOn, 0, varClone.iconTypeOn, 0, var.iconTypeOn.length);
            System.arraycopy(var.iconTypeOff, 0, varClone.iconTypeOff, 0, var.iconTypeOff.length);
            System.arraycopy(var.iconColorOn, 0, varClone.iconColorOn, 0, var.iconColorOn.length);
            System.arraycopy(var.iconColorOff, 0, varClone.iconColorOff, 0, var.iconColorOff.length);

            varClone.step = var.step;
            varClone.dataType = var.dataType;
            varClone.program = var.program;
            varClone.allowsDelete = var.allowsDelete;
            varClone.binaryType = var.binaryType;
            varClone.useSubVar = var.useSubVar;
            varClone.useMiniVar = var.useMiniVar;
            varClone.useFanControl = var.useFanControl;
            varClone.fanType = var.fanType;
            varClone.fanSpeeds = var.fanSpeeds;
            varClone.pinChanged = var.pinChanged;
            varClone.suffixIndex = var.suffixIndex;
            varClone.miniVarSuffixIndex = var.miniVarSuffixIndex;
            Copy.setUserObject(varClone);
        }
        // Leaves return at once; menus recurse so the whole subtree is copied in child order.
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
     * Sets the warning label from controlAddress's result for the typed address. actionPerformed
     * refuses OK while the label is visible.
     */
    public void control() {
        //Show warning label if address not zero and not in list:         
        if (getAddress().equals("")) {
            ((MonitorDialog_5) propertiesDialog).indexLabel.setVisible(false);
        }
        if (controlAddress(getAddress(), true)) {
            ((MonitorDialog_5) propertiesDialog).indexLabel.setVisible(true);
        } else {
            ((MonitorDialog_5) propertiesDialog).indexLabel.setVisible(false);
        }
    }

    /**
     * Reads the dialog field, so propertiesDialog must be a MonitorDialog_5 when this is called.
     */
    public String getAddress() {
        String newAddress = ((MonitorDialog_5) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    /**
     * Adds the single fixed "Prog" output as OUT1 and resets the pin counters to match it:
     * afterwards nOfOut and NUM_DEFAULT_OUT_PINS are 1 and numberOfInputs is 0. Because the
     * counters are reset rather than added to, it belongs at the start of a pin rebuild.
     */
    private void addStandardPins() {
        NUM_DEFAULT_OUT_PINS = 0;
        int pinCount = 1;
        nOfOut = 0;
        String pinLabel = "Prog";
        // Each new pin takes the next value of the scene's shared pinIDCounter as its "pin<n>" ID.
        String pinID = "pin" + (scene.pinIDCounter += 1L);
        AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));

        newPin.setPinIDString("OUT" + (pinCount++));
        getScene().addPin(this, newPin);
        pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        NUM_DEFAULT_IN_PINS = 0;
        numberOfInputs = NUM_DEFAULT_IN_PINS;
        nOfOut = NUM_DEFAULT_OUT_PINS;
        pinListPosition++;
    }

    /**
     * The widget must exist and the node must be in the scene before addStandardPins, which hands
     * the new pin to both.
     */
    private void createWidget() {
        this.widget = new AFONodeWidget(getScene());
        //NAME  STRING ALWAYS Display
        ((AFONodeWidget) this.widget).setName("Display");
        getScene().addNode(this);

        ((AFONodeWidget) this.widget).getModuleComment().getActions().addAction(editorAction);
        addStandardPins();
        getScene().revalidate();
    }

    /**
     * Handles three buttons: dialog OK reserves addresses, dialog Cancel hides the dialog, and the
     * simulation frame's Exit copies its table back.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        //set default address from Dialog

        if (propertiesDialog != null) {
            if (e.getSource().equals(((MonitorDialog_5) propertiesDialog).btnOK)) {

                // The warning label set by control() blocks OK for an address reported as in use.
                if (((MonitorDialog_5) propertiesDialog).indexLabel.isVisible()) {
                    JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                    return;
                }
                // addressList becomes addressSpace consecutive addresses from the typed base: base
                // 500 with addressSpace 250 yields 500 to 749. Non-numeric text makes parseInt
                // throw before the list is cleared, so the old addresses remain.
                int baseAddress = Integer.parseInt(getAddress());
                addressList.clear();
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add((baseAddress + i));
                }
                propertiesDialog.setVisible(false);
            } else if (e.getSource().equals(((MonitorDialog_5) propertiesDialog).btnCancel)) {
                propertiesDialog.setVisible(false);
            }
        }
        // Checked outside the dialog test because the simulation frame exists even when no
        // properties dialog has been created.
        if (e.getSource().equals(simMultiInFrame.btnExit)) {
            simDialogClosed();
        }
    }

    /**
     * A fresh modal dialog is built for every showPropertiesDialog call and disposed at its end.
     */
    private void createPropertiesDialog() {

        propertiesDialog = new MonitorDialog_5(null, true);

    }

    //clears the passed table
    public static void tableClear(DefaultTableModel table) {
        // Removing index 0 each time avoids skipping rows as later rows shift up. An empty table
        // is left as it is.
        while (table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }

    //Copies in the destination table the contents of the source table
    public void simTableCopy(DefaultTableModel destTable, DefaultTableModel srcTable) {
        // The destination is cleared first, so passing the same model as source and destination
        // empties it. Exactly six columns are copied, in simModelColumns order.
        tableClear(destTable);
        for (int i = 0; i < srcTable.getRowCount(); i++) {
            destTable.addRow(new Object[]{srcTable.getValueAt(i, 0),
                srcTable.getValueAt(i, 1),
                srcTable.getValueAt(i, 2),
                srcTable.getValueAt(i, 3),
                srcTable.getValueAt(i, 4),
                srcTable.getValueAt(i, 5)
            });
        }
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
    }

    /**
     * Packs the six combo indices at two bits each, combo 1 lowest. Indices 1,2,3,0,1,2 give 1 | 8
     * | 48 | 0 | 256 | 2048 = 2361. Only indices 0 to 3 fit in their two bits.
     */
    void getNewPasswordFromDialog() {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;

        pass1 = ((MonitorDialog_5) propertiesDialog).comboPwd1.getSelectedIndex();
        pass2 = ((MonitorDialog_5) propertiesDialog).comboPwd2.getSelectedIndex();
        pass3 = ((MonitorDialog_5) propertiesDialog).comboPwd3.getSelectedIndex();
        pass4 = ((MonitorDialog_5) propertiesDialog).comboPwd4.getSelectedIndex();
        pass5 = ((MonitorDialog_5) propertiesDialog).comboPwd5.getSelectedIndex();
        pass6 = ((MonitorDialog_5) propertiesDialog).comboPwd6.getSelectedIndex();

        password = 0;
        password = ((pass1 | (pass2 << 2)) | (pass3 << 4) | (pass4 << 6) | (pass5 << 8)
                | (pass6 << 10));

    }

    /**
     * Inverse of getNewPasswordFromDialog: each mask selects two bits and the shift brings them
     * down, so 2361 gives back 1,2,3,0,1,2. It needs the dialog to exist already, as
     * showPropertiesDialog ensures by creating it first.
     */
    void setComboPassword() {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;

        pass1 = (int) (((password) & (0x00000003)) >> 0);
        pass2 = (int) (((password) & (0x0000000C)) >> 2);
        pass3 = (int) (((password) & (0x00000030)) >> 4);
        pass4 = (int) (((password) & (0x000000C0)) >> 6);
        pass5 = (int) (((password) & (0x00000300)) >> 8);
        pass6 = (int) (((password) & (0x00000C00)) >> 10);

        ((MonitorDialog_5) propertiesDialog).comboPwd1.setSelectedIndex(pass1);
        ((MonitorDialog_5) propertiesDialog).comboPwd2.setSelectedIndex(pass2);
        ((MonitorDialog_5) propertiesDialog).comboPwd3.setSelectedIndex(pass3);
        ((MonitorDialog_5) propertiesDialog).comboPwd4.setSelectedIndex(pass4);
        ((MonitorDialog_5) propertiesDialog).comboPwd5.setSelectedIndex(pass5);
        ((MonitorDialog_5) propertiesDialog).comboPwd6.setSelectedIndex(pass6);
    }

    /**
     * Keeps numberOfInputs and nOfOut equal to the pin counts when a pin is removed; any type
     * other than PIN_INPUT counts as an output.
     */
    void updateNumberOfIO(AFOPin pin) {
        if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
            numberOfInputs--;
        } else {
            nOfOut--;
        }
    }

    //Recalculates the channel of every variable in the tree from the pin order.
    private void recalcChannels() {
        // Makes two passes, inputs first and then outputs. In each pass, a pin's position i in
        // getPinListByType's list becomes the channel of the item, or the touch sub-slot, that
        // owns it. Pins with no owning item only get a console message, and the items keep their
        // old channel.
        boolean input = true;
        DefaultMutableTreeNode root = ((DefaultMutableTreeNode) menuModel.getRoot());

        for (int j = 0; j < 2; j++) {
            ArrayList<AFOPin> list = getPinListByType(input);
            for (int i = 0; i < list.size(); i++) {
                AFOPin pin = list.get(i);
                if (pin == null) {
                    System.out.println("recalcChannels - PIN non trovato input:" + input + " indice:" + i);
                } else {
                    //Retrieve Node in treetable that match Pin: 
                    DefaultMutableTreeNode node = findTreeNodeFromPin(root, pin);
                    if (node == null) {
                        System.out.println("recalcChannels - Nodo albero non trovato input:" + input + " indice:" + i);
                    } else {
                        MonitorBaseItem baseItem = (MonitorBaseItem) node.getUserObject();
                        if (baseItem.itemType == monitor4Types.TouchVariable) {
                            MonitorTouchVariable item = (MonitorTouchVariable) baseItem;
                            // GetSubIndexFromPin tells which of the touch variable's slots holds
                            // this pin; a negative result leaves the channels unchanged.
                            int subIndex = item.GetSubIndexFromPin(pin);
                            if ((node != null) && (subIndex >= 0)) {
                                item.channel[subIndex] = i;
                            } else {
                                System.out.println("recalcChannels - SubIndex non trovato input:" + input + " indice:" + i + " SubIndice:" + subIndex);
                            }
                        } else if (baseItem.itemType == monitor4Types.Variable) {
                            MonitorSingleVariableItem item = (MonitorSingleVariableItem) baseItem;
                            item.channel = i;
                        }
                    }
                }
            }
            input = false;
        }
    }

    /**
     * The dialog edits copyTree(menuModel), so Cancel or an unchanged OK leaves the live tree as
     * it was. On OK with changes, menuModel is replaced by a copy of the dialog's tree. checkPins
     * must run after that replacement because it reads menuModel.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        createPropertiesDialog();
        ((MonitorDialog_5) propertiesDialog).setBoardType(this.getProject().getBoardType());
        ((MonitorDialog_5) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        //Set last value of password selected and store it only if OK pressed:
        setComboPassword();
        ((MonitorDialog_5) propertiesDialog).chkUseStates.setVisible(true);
        ((MonitorDialog_5) propertiesDialog).chkUseStates.setSelected(manageStates);

        //Passes tree to the dialog      
        DefaultTreeModel dialogTree = copyTree(menuModel);
        ((MonitorDialog_5) propertiesDialog).setTreeModel(dialogTree);

        ((MonitorDialog_5) propertiesDialog).btnOK.setEnabled(!kernelConnected);
        ((MonitorDialog_5) propertiesDialog).indexLabel.setVisible(false);

        //wait intentionally disables parent dialog
        ((MonitorDialog_5) propertiesDialog).showDialog();

        // Save variables if OK option pressed
        if (((MonitorDialog_5) propertiesDialog).getReturnStatus() == 1) {
            // An OK without edits returns before sceneChanged, so the scene is not notified.
            if (!((MonitorDialog_5) propertiesDialog).getDataChanged()) {
                propertiesDialog.dispose();
                return;
            }
            scene.sceneChanged();

            getNewPasswordFromDialog();
            // Replacing the model with a copy keeps the dialog's objects out of the live tree. Pin
            // references in the items survive the copy, which is how checkPins tells kept pins
            // from dropped ones.
            menuModel = copyTree(((MonitorDialog_5) propertiesDialog).getTreeModel());
            checkPins();
            checkSimTable();
            createCodici();
            manageStates = ((MonitorDialog_5) propertiesDialog).chkUseStates.isSelected();
        }
        propertiesDialog.dispose();
    }

    private void checkSimTable() {
    }

    /**
     * Linear search of the PinID column that starts after the fixed rows. Returns -1 when no row
     * holds the pin or when reading a row throws.
     */
    private int findSimRowIndexFromPin(DefaultTableModel table, AFOPin pin) {
        int retVal = -1;
        try {
            for (int i = NUM_DEFAULT_OUT_PINS; i < table.getRowCount(); i++) {
                AFOPin myPin = (AFOPin) table.getValueAt(i, simModelColumns.PinID.ordinal());
                if (myPin.equals(pin)) {
                    retVal = i;
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(MonitorNode_2.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
        }
        return retVal;
    }

    /**
     * Depth-first search below parentNode in child order, returning the first variable node whose
     * pin, or one of a touch variable's pins, equals pin. Menus are searched recursively and null
     * pin slots are skipped. Returns null when nothing matches.
     */
    private DefaultMutableTreeNode findTreeNodeFromPin(DefaultMutableTreeNode parentNode, AFOPin pin) {
        DefaultMutableTreeNode retVal = null;
        try {
            DefaultMutableTreeNode node;
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                monitor4Types nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
                if (nodeType.equals(monitor4Types.Menu)) {
                    retVal = findTreeNodeFromPin(node, pin);
                    if (retVal != null) {
                        break;
                    }
                } else if (nodeType.equals(monitor4Types.Variable)) {
                    AFOPin checkPin = ((MonitorSingleVariableItem) node.getUserObject()).pin;
                    if (checkPin != null) {
                        if (checkPin.equals(pin)) {
                            retVal = node;
                            break;
                        }
                    }
                } else if (nodeType.equals(monitor4Types.TouchVariable)) {
                    AFOPin checkPin[] = ((MonitorTouchVariable) node.getUserObject()).pins;
                    boolean found = false;
                    for (int j = 0; j < checkPin.length; j++) {
                        if (checkPin[j] != null) {
                            if (checkPin[j].equals(pin)) {
                                retVal = node;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Finds the tree node holding var by equals over all leaves and builds its pins: one for a
     * single variable, any missing ones for a touch variable. A var that is not in the tree adds
     * nothing.
     */
    private void addPinFromVar(MonitorBaseItem var, boolean loadingFromFile) {
        ArrayList<DefaultMutableTreeNode> leafList = getLeafList((DefaultMutableTreeNode) menuModel.getRoot());
        for (DefaultMutableTreeNode nd : leafList) {
            if (!((MonitorBaseItem) nd.getUserObject()).equals(var)) {
                continue;
            }
            if (var.getType().equals(monitor4Types.Variable)) {
                addPinFromNode(nd);
            } else {
                addPinsFromTouchNode(nd, loadingFromFile);
            }
            break;
        }
    }

    /**
     * Creates the one pin for slot idx of a touch variable and appends it to pinList. Its number
     * and channel come from the running counters: with numberOfInputs at 2, an input becomes IN3
     * with channel 2. Every slot except 2 then stores the new pin's pinList index in pinNumber.
     */
    private void addSinglePinFromTouchVar(DefaultMutableTreeNode node, int idx) {

        String parentLabel = "";
        String postLabel = "";
        MonitorTouchVariable var = (MonitorTouchVariable) node.getUserObject();

        //GENERATE LABEL
        try {
            DefaultMutableTreeNode pp;
            MonitorBaseItem it;

            //path from Root
            TreeNode[] path = menuModel.getPathToRoot(node);

            // The label is the path of first-language labels below the root, for example "/Temp"
            // for a touch variable directly under the root. Any failure leaves the label as built
            // so far.
            for (int i = 1; i < path.length; i++) {
                pp = (DefaultMutableTreeNode) path[i];
                it = (MonitorBaseItem) pp.getUserObject();
                parentLabel = parentLabel + "/" + it.label[0];
            }
        } catch (Exception ex) {
        }

        AFOPin newPin;

        switch (idx) {
            case 0:
                postLabel = "-Main";
                // With a sub variable the main slot is always an input. Otherwise step decides:
                // step 0 makes an input and any other step an output, whose label omits the
                // "-Main" suffix.
                if (var.useSubVar) {
                    numberOfInputs++;
                    newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                    var.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
                } else {
                    // A null or non-numeric step makes parseDouble throw, so no pin is created for
                    // this slot.
                    double varStep = Double.parseDouble(var.step);
                    if (varStep == 0.0f) {
                        numberOfInputs++;
                        newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                        var.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
                    } else {
                        nOfOut++;
                        newPin = addIOPin(false, parentLabel, nOfOut, var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                        var.channel[MonitorTouchVariable.MAIN_VAR_IDX] = nOfOut - 1;
                    }
                }
                var.pins[MonitorTouchVariable.MAIN_VAR_IDX] = newPin;
                {
                    var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX] = pinList.indexOf(newPin);
                }
                break;

            case 1:
                postLabel = "-SubVar";
                double varStep = Double.parseDouble(var.step);
                if (varStep == 0.0f) {
                    numberOfInputs++;
                    newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                    var.channel[MonitorTouchVariable.SUB_VAR_IDX] = numberOfInputs - 1;
                } else {
                    nOfOut++;
                    newPin = addIOPin(false, parentLabel + postLabel, nOfOut, var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                    var.channel[MonitorTouchVariable.SUB_VAR_IDX] = nOfOut - 1;
                }
                var.pins[MonitorTouchVariable.SUB_VAR_IDX] = newPin;
                {
                    var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX] = pinList.indexOf(newPin);
                }
                pinListPosition++;
                break;

            case 2:
                postLabel = "-MiniVar";
                numberOfInputs++;
                newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.MINI_VAR_IDX]);
                var.pins[MonitorTouchVariable.MINI_VAR_IDX] = newPin;
                var.channel[MonitorTouchVariable.MINI_VAR_IDX] = numberOfInputs - 1;
                pinListPosition++;
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Slots 3 to 7 become icon indices by subtracting ICO1_VAR_IDX. The icon's ON type
                // names the pin, and IconsAsOutput picks its direction.
                int icoIndex = idx - MonitorTouchVariable.ICO1_VAR_IDX;
                postLabel = "-" + icons[var.iconTypeOn[icoIndex]];

                if (var.IconsAsOutput[icoIndex]) {
                    nOfOut++;
                    newPin = addIOPin(false, parentLabel + postLabel, nOfOut, var.pinNumber[idx]);
                    var.channel[idx] = nOfOut - 1;
                } else {
                    numberOfInputs++;
                    newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[idx]);
                    var.channel[idx] = numberOfInputs - 1;
                }

                var.pins[idx] = newPin;
                var.pinNumber[idx] = pinList.indexOf(newPin);
                pinListPosition++;
                break;
            case 8:

                // The fan slot is always an output.
                postLabel = "-FAN";
                nOfOut++;
                newPin = addIOPin(false, parentLabel + postLabel, nOfOut, var.pinNumber[MonitorTouchVariable.FAN_OUT_VAR_IDX]);
                var.pins[MonitorTouchVariable.FAN_OUT_VAR_IDX] = newPin;
                var.channel[MonitorTouchVariable.FAN_OUT_VAR_IDX] = nOfOut - 1;

                var.pinNumber[MonitorTouchVariable.FAN_OUT_VAR_IDX] = pinList.indexOf(newPin);
                pinListPosition++;
                break;
            default:
                break;
        } //switch
    }

    /**
     * Builds each pin a touch variable needs but does not yet have, in a fixed slot order: main,
     * sub, mini, the five icons, then fan. The main slot always gets a pin; the other slots get
     * one only when their flag is set. Sub and icon slots with no pin are reset to null and -1
     * when their flag is off. A slot that already holds a pin is left for checkTouchVar to
     * reconcile.
     */
    private void addPinsFromTouchNode(DefaultMutableTreeNode node, boolean loadingFromFile) {
        int i;
        MonitorTouchVariable var = (MonitorTouchVariable) node.getUserObject();
        DefaultMutableTreeNode parentNode = null;
        AFOPin newPin;
        String parentLabel = "";
        String postLabel = "";

        try {
            DefaultMutableTreeNode pp;
            MonitorBaseItem it;

            //path from Root
            TreeNode[] path = menuModel.getPathToRoot(node);
            for (i = 1; i < path.length; i++) {
                pp = (DefaultMutableTreeNode) path[i];
                it = (MonitorBaseItem) pp.getUserObject();
                parentLabel = parentLabel + "/" + it.label[0];
            }
        } catch (Exception ex) {
        }

        // Main var. If no main var, or sub var, generate pin
        postLabel = "-Main";
        // A missing main pin is always created, with its direction chosen by the same rule as in
        // addSinglePinFromTouchVar.
        if (var.pins[MonitorTouchVariable.MAIN_VAR_IDX] == null) {
            if (var.useSubVar) {
                numberOfInputs++;
                newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                var.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
            } else {
                double varStep = Double.parseDouble(var.step);
                if (varStep == 0.0f) {
                    numberOfInputs++;
                    newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                    var.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
                } else {
                    nOfOut++;
                    newPin = addIOPin(false, parentLabel, nOfOut, var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                    var.channel[MonitorTouchVariable.MAIN_VAR_IDX] = nOfOut - 1;
                }
            }
            var.pins[MonitorTouchVariable.MAIN_VAR_IDX] = newPin;
            {
                var.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX] = pinList.indexOf(newPin);
            }
        }
        pinListPosition++;

        // SUBVAR pin
        postLabel = "-SubVar";
        if (var.pins[MonitorTouchVariable.SUB_VAR_IDX] == null) {
            if (var.useSubVar) {
                double varStep = Double.parseDouble(var.step);
                if (varStep == 0.0f) {
                    numberOfInputs++;
                    newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                    var.channel[MonitorTouchVariable.SUB_VAR_IDX] = numberOfInputs - 1;
                } else {
                    nOfOut++;
                    newPin = addIOPin(false, parentLabel + postLabel, nOfOut, var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                    var.channel[MonitorTouchVariable.SUB_VAR_IDX] = nOfOut - 1;
                }
                var.pins[MonitorTouchVariable.SUB_VAR_IDX] = newPin;
                {
                    var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX] = pinList.indexOf(newPin);
                }
                pinListPosition++;
            } else {
                var.pins[MonitorTouchVariable.SUB_VAR_IDX] = null;
                var.pinNumber[MonitorTouchVariable.SUB_VAR_IDX] = -1;
            }
        } else {
            pinListPosition++;
        }
        // MINI VAR (in input!)
        postLabel = "-MiniVar";
        // The mini variable pin is always an input.
        if (var.pins[MonitorTouchVariable.MINI_VAR_IDX] == null) {
            if (var.useMiniVar) {
                numberOfInputs++;
                newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[MonitorTouchVariable.MINI_VAR_IDX]);
                var.pins[MonitorTouchVariable.MINI_VAR_IDX] = newPin;
                var.channel[MonitorTouchVariable.MINI_VAR_IDX] = numberOfInputs - 1;
                pinListPosition++;
            }

        } else {
            pinListPosition++;
        }
        // ICONS
        for (i = 0; i < 5; i++) {
            postLabel = "-" + icons[var.iconTypeOn[i]];
            if (var.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] == null) {
                if (var.useIcons[i]) {
                    if (var.IconsAsOutput[i]) {
                        nOfOut++;
                        newPin = addIOPin(false, parentLabel + postLabel, nOfOut, var.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX]);
                        var.channel[i + MonitorTouchVariable.ICO1_VAR_IDX] = nOfOut - 1;
                    } else {
                        numberOfInputs++;
                        newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, var.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX]);
                        var.channel[i + MonitorTouchVariable.ICO1_VAR_IDX] = numberOfInputs - 1;
                    }
                    var.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] = newPin;
                    var.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX] = pinList.indexOf(newPin);
                    pinListPosition++;
                } else {
                    var.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] = null;
                    var.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX] = -1;
                }
            } else {
                pinListPosition++;
            }
        }
        //FAN CONTROL
        if (var.pins[MonitorTouchVariable.FAN_OUT_VAR_IDX] == null) {
            postLabel = "-FAN";
            if (var.useFanControl) {
                nOfOut++;
                newPin = addIOPin(false, parentLabel + postLabel, nOfOut, var.pinNumber[MonitorTouchVariable.FAN_OUT_VAR_IDX]);
                var.pins[MonitorTouchVariable.FAN_OUT_VAR_IDX] = newPin;
                var.channel[MonitorTouchVariable.FAN_OUT_VAR_IDX] = nOfOut - 1;

                var.pinNumber[MonitorTouchVariable.FAN_OUT_VAR_IDX] = pinList.indexOf(newPin);
                pinListPosition++;
            }
        } else {
            pinListPosition++;
        }
    }

    /**
     * Creates the pin of a single variable, labelled with its path such as "/Config/Speed". Step 0
     * gives an input numbered from numberOfInputs; any other step gives an output numbered from
     * nOfOut. The channel is the new count minus one. pinNumber is set to the pin's pinList index
     * only when it is -1, so a number read from a file is kept.
     */
    private AFOPin addPinFromNode(DefaultMutableTreeNode node) {
        AFOPin newPin;
        MonitorSingleVariableItem var = (MonitorSingleVariableItem) node.getUserObject();
        DefaultMutableTreeNode parentNode = null;
        String parentLabel = "";

        try {
            DefaultMutableTreeNode pp;
            MonitorBaseItem it;

            //path from Root
            TreeNode[] path = menuModel.getPathToRoot(node);
            for (int i = 1; i < path.length; i++) {
                pp = (DefaultMutableTreeNode) path[i];
                it = (MonitorBaseItem) pp.getUserObject();
                parentLabel = parentLabel + "/" + it.label[0];
            }
        } catch (Exception ex) {

        }
        double varStep = Double.parseDouble(var.step);
        if (varStep == 0.0f) {
            numberOfInputs++;
            newPin = addIOPin(true, parentLabel, numberOfInputs, var.pinNumber);
            var.channel = numberOfInputs - 1;
        } else {
            nOfOut++;
            newPin = addIOPin(false, parentLabel, nOfOut, -1);
            var.channel = nOfOut - 1;
        }

        var.pin = newPin;
        if (var.pinNumber == -1) {
            var.pinNumber = pinList.indexOf(var.pin);
        }
        return newPin;

    }

    // returns configTreeNode
    private DefaultMutableTreeNode getConfigTreeNode() {
        // Returns the first Menu child of the root, which createDefaultTree makes the Config menu,
        // or null when the root has no Menu child.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();
        DefaultMutableTreeNode configNode;
        MonitorBaseItem item;

        for (int i = 0; i < root.getChildCount(); i++) {
            configNode = (DefaultMutableTreeNode) root.getChildAt(i);
            item = (MonitorBaseItem) configNode.getUserObject();
            if (item.itemType == monitor4Types.Menu) {
                return configNode;
            }
        }
        return null;
    }

    /**
     * Collects every leaf under parentNode, descending into submenus, and casts each one to
     * MonitorSingleVariableItem. Any other leaf type below Config throws ClassCastException.
     */
    private ArrayList<MonitorSingleVariableItem> getConfigMenuVarList(DefaultMutableTreeNode parentNode) {
        ArrayList<MonitorSingleVariableItem> retVal = new ArrayList<>();
        monitor4Types nodeType;
        DefaultMutableTreeNode node;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
            if (nodeType.equals(monitor4Types.Menu)) {
                retVal.addAll(getConfigMenuVarList(node));
            } else {
                retVal.add((MonitorSingleVariableItem) node.getUserObject());
            }
        }
        return retVal;
    }

    /**
     * Same walk as getConfigMenuVarList, but it returns the nodes, which addPinsFromTree needs for
     * path-based pin labels.
     */
    private ArrayList<DefaultMutableTreeNode> getConfigMenuNodeList(DefaultMutableTreeNode parentNode) {
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<>();
        monitor4Types nodeType;
        DefaultMutableTreeNode node;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
            if (nodeType.equals(monitor4Types.Menu)) {
                retVal.addAll(getConfigMenuNodeList(node));
            } else {
                retVal.add(node);
            }
        }
        return retVal;
    }

    //return all touchVar Nodes
    private ArrayList<DefaultMutableTreeNode> getTouchVarNodeList(DefaultMutableTreeNode parentNode) {
        // Only direct children of parentNode are examined and submenus are not searched.
        // Root-level variables are returned; Config's variables are not.
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<>();
        monitor4Types nodeType;
        DefaultMutableTreeNode node;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
            if (!nodeType.equals(monitor4Types.Menu)) {
                retVal.add(node);
            }
        }
        return retVal;
    }

    //return all touchVar
    private ArrayList<MonitorTouchVariable> getTouchVarList(DefaultMutableTreeNode parentNode) {
        // Casts the direct non-menu children to MonitorTouchVariable; a single variable at this
        // level would throw ClassCastException.
        ArrayList<MonitorTouchVariable> retVal = new ArrayList<>();
        monitor4Types nodeType;
        DefaultMutableTreeNode node;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
            if (!nodeType.equals(monitor4Types.Menu)) {
                retVal.add((MonitorTouchVariable) node.getUserObject());
            }
        }
        return retVal;
    }

    //all variables, searching inside menus
    private ArrayList<DefaultMutableTreeNode> getLeafList(DefaultMutableTreeNode parentNode) {
        // Recursive walk in child order that returns Variable and TouchVariable nodes from every
        // menu level.
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<>();
        monitor4Types nodeType;
        DefaultMutableTreeNode node;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
            if (nodeType.equals(monitor4Types.Menu)) {
                retVal.addAll(getLeafList(node));
            } else if (nodeType.equals(monitor4Types.Variable) || nodeType.equals(monitor4Types.TouchVariable)) {
                retVal.add(node);
            }
        }
        return retVal;
    }

    /**
     * Orders leaves by o1's type: single variables by pinNumber, touch variables by ID. Both
     * arguments must be the same kind, or the casts throw ClassCastException.
     */
    private class CustomComparator implements Comparator<MonitorLeafItem> {

        @Override
        public int compare(MonitorLeafItem o1, MonitorLeafItem o2) {
            if (o1.itemType.equals(monitor4Types.Variable)) {
                MonitorSingleVariableItem it1 = (MonitorSingleVariableItem) o1;
                MonitorSingleVariableItem it2 = (MonitorSingleVariableItem) o2;
                if (it1.pinNumber < it2.pinNumber) {
                    return -1;
                } else if (it1.pinNumber == it2.pinNumber) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                MonitorTouchVariable it1 = (MonitorTouchVariable) o1;
                MonitorTouchVariable it2 = (MonitorTouchVariable) o2;
                if (it1.ID < it2.ID) {
                    return -1;
                } else if (it1.ID == it2.ID) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Tears down every pin and its edges, then rebuilds from scratch. addStandardPins restores
     * "Prog" and resets the counters, and addPinsFromTree recreates the variable pins in stored
     * pinNumber order. Edges that were attached to the old pins are not restored.
     */
    private void cleanAndRebuildWidget() {
        ArrayList<AFOEdge> edgeList;
        for (AFOPin pin : pinList) {
            edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(pin, true, true);
            for (AFOEdge edge : edgeList) {
                scene.removeEdge(edge);
            }
        }
        ((AFONodeWidget) widget).clearOutputPins();
        ((AFONodeWidget) widget).clearInputPins();
        ((AFONodeWidget) widget).getModuleOUTPinNames().removeChildren();
        ((AFONodeWidget) widget).getModuleINPinNames().removeChildren();
        pinList.clear();
        addStandardPins();
        addPinsFromTree(false);
        scene.validate();
    }

    /**
     * Reconciles one slot of a touch variable with its current flags and step. A missing pin is
     * added and an unneeded one is removed. A pin with the wrong direction is disconnected,
     * removed and recreated at the end of pinList. The owning node is found through the main pin
     * before any removal, because the recreated pin needs that node for its label.
     */
    private void checkTouchVar(MonitorTouchVariable var, int subIdx) {
        AFOPin pin = var.pins[subIdx];
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();
        DefaultMutableTreeNode node = findTreeNodeFromPin(root, var.pins[0]);

        if (subIdx == -1) {
            System.out.println("*********** PIN NON TROVATO **************");
            return;
        }

        double step = Double.parseDouble(var.step);
        switch (subIdx) {
            case 0:
                if (var.useSubVar) {
                    //With a sub variable the main variable must be an input
                    if (pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)) {
                        ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                        for (AFOEdge edge : edgeList) {
                            scene.removeEdge(edge);
                        }
                        ((AFONodeWidget) widget).removePin(pin);
                        updateNumberOfIO(var.pins[subIdx]);
                        pinList.remove(var.pins[subIdx]);

                        //Delete old pin (same type!), the unconnected pin, and generate new pin
                        var.DeletePin(subIdx);
                        addSinglePinFromTouchVar(node, subIdx);
                        scene.validate();
                    }
                } else {
                    // Without a sub variable, step decides the main pin's direction: step 0 needs
                    // an input and any other step an output. A mismatch either way triggers
                    // replacement.
                    if ((step != 0.0f && pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
                            || ((step == 0.0f && pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)))) {
                        ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                        for (AFOEdge edge : edgeList) {
                            scene.removeEdge(edge);
                        }
                        ((AFONodeWidget) widget).removePin(pin);
                        updateNumberOfIO(var.pins[subIdx]);
                        pinList.remove(var.pins[subIdx]);

                        //Delete old pin (same type!), the unconnected pin, and generate new pin
                        var.DeletePin(subIdx);
                        addSinglePinFromTouchVar(node, subIdx);
                        scene.validate();
                    }
                }
                break;
            case 1:
                if (var.useSubVar) {
                    if (var.pins[subIdx] == null) {
                        addSinglePinFromTouchVar(node, subIdx);
                        scene.validate();
                    } else {
                        // The sub slot follows the same step rule as the main slot.
                        if ((step != 0.0f && pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
                                || ((step == 0.0f && pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)))) {
                            ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                            for (AFOEdge edge : edgeList) {
                                scene.removeEdge(edge);
                            }
                            ((AFONodeWidget) widget).removePin(pin);
                            updateNumberOfIO(var.pins[subIdx]);
                            pinList.remove(var.pins[subIdx]);

                            //Delete old pin (same type!), the unconnected pin, and generate new pin
                            var.DeletePin(subIdx);
                            addSinglePinFromTouchVar(node, subIdx);
                            scene.validate();
                        }
                    }
                } else if (var.pins[subIdx] != null) {
                    ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                    for (AFOEdge edge : edgeList) {
                        scene.removeEdge(edge);
                    }
                    ((AFONodeWidget) widget).removePin(pin);
                    updateNumberOfIO(var.pins[subIdx]);
                    pinList.remove(var.pins[subIdx]);

                    //Delete old pin
                    var.DeletePin(subIdx);
                    scene.validate();
                }
                break;

            case 2:
                // The mini slot is always an input, so only whether the pin exists is reconciled,
                // never its direction.
                if (var.useMiniVar) {
                    if (var.pins[MonitorTouchVariable.MINI_VAR_IDX] == null) {
                        addSinglePinFromTouchVar(node, MonitorTouchVariable.MINI_VAR_IDX);
                        scene.validate();
                    } else {
                        //Nothing to do!
                    }
                } else {
                    if (var.pins[MonitorTouchVariable.MINI_VAR_IDX] != null) {
                        ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[MonitorTouchVariable.MINI_VAR_IDX], true, true);
                        for (AFOEdge edge : edgeList) {
                            scene.removeEdge(edge);
                        }
                        ((AFONodeWidget) widget).removePin(var.pins[MonitorTouchVariable.MINI_VAR_IDX]);
                        updateNumberOfIO(var.pins[MonitorTouchVariable.MINI_VAR_IDX]);
                        pinList.remove(var.pins[MonitorTouchVariable.MINI_VAR_IDX]);
                        var.DeletePin(MonitorTouchVariable.MINI_VAR_IDX);
                        scene.validate();
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                int icoIdx = subIdx - MonitorTouchVariable.ICO1_VAR_IDX;

                if (var.useIcons[icoIdx]) {
                    if (var.pins[subIdx] == null) {
                        addSinglePinFromTouchVar(node, subIdx);
                        scene.validate();
                    } else {
                        // Replaces the pin when IconsAsOutput disagrees with whether the current
                        // pin is an output.
                        if (var.IconsAsOutput[icoIdx] != var.pins[subIdx].getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)) {
                            ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                            for (AFOEdge edge : edgeList) {
                                scene.removeEdge(edge);
                            }
                            ((AFONodeWidget) widget).removePin(pin);
                            updateNumberOfIO(var.pins[subIdx]);
                            pinList.remove(var.pins[subIdx]);

                            //Delete old pin (same type!), the unconnected pin, and generate new pin
                            var.DeletePin(subIdx);
                            addSinglePinFromTouchVar(node, subIdx);
                            scene.validate();
                        }
                    }
                } else {
                    if (var.pins[subIdx] != null) {
                        ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                        for (AFOEdge edge : edgeList) {
                            scene.removeEdge(edge);
                        }
                        ((AFONodeWidget) widget).removePin(var.pins[subIdx]);
                        updateNumberOfIO(var.pins[subIdx]);
                        pinList.remove(var.pins[subIdx]);

                        //Delete old pin
                        var.DeletePin(subIdx);
                    }
                }
                break;

            case 8:
                // The fan output is added or removed to follow useFanControl; its direction never
                // changes.
                if (var.useFanControl && var.pins[subIdx] == null) {
                    addSinglePinFromTouchVar(node, subIdx);
                    scene.validate();
                } else if (!var.useFanControl && var.pins[subIdx] != null) {
                    ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(var.pins[subIdx], true, true);
                    for (AFOEdge edge : edgeList) {
                        scene.removeEdge(edge);
                    }
                    ((AFONodeWidget) widget).removePin(pin);
                    updateNumberOfIO(var.pins[subIdx]);
                    pinList.remove(var.pins[subIdx]);

                    //Delete old pin
                    var.DeletePin(subIdx);
                    scene.validate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces a single variable's pin when its direction no longer matches step, where step 0
     * means input. The old pin leaves the widget, the counters and pinList, and then addPinFromVar
     * appends a new one. Any exception is printed, and the variable stays as far as processing had
     * reached.
     */
    private void checkSingleVar(MonitorSingleVariableItem var) {
        double varStep = Double.parseDouble(var.step);
        //IF var direction (depend on step) is different from the pin direction
        //replace the pin
        if ((varStep != 0.0f && var.pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
                || ((varStep == 0.0f && var.pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)))) {
            try {
                AFOPin pin = var.pin;
                ((AFONodeWidget) widget).removePin(pin);
                updateNumberOfIO(pin);
                pinList.remove(pin);

                //Delete old pin (same type!), the unconnected pin, and generate new pin
                var.DeletePin();
                scene.validate();
                addPinFromVar(var, false);
                scene.validate();
            } catch (Exception e) {
                org.openide.util.Exceptions.printStackTrace(e);
            }
        }
    }

    /**
     * Brings pinList in line with menuModel after a dialog edit, in four steps. It drops pins no
     * item references, reconciles root-level touch variables slot by slot, reconciles Config
     * variables, and renumbers IN and OUT IDs. Reconciliation can append pins, so renumbering has
     * to come last.
     */
    private void checkPins() {
        AFOPin newPin;
        boolean deleted = false;
        pinListPosition = 1;

        // Starts after the fixed pins so "Prog" is never dropped; i-- compensates for the shift
        // left after a removal.
        for (int i = (NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS); i < pinList.size(); i++) {
            newPin = pinList.get(i);
            DefaultMutableTreeNode node = findTreeNodeFromPin((DefaultMutableTreeNode) menuModel.getRoot(), newPin);
            if (node == null && newPin != null) {
                //Delete old pins that no longer exist in the tree
                ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) scene.findPinEdges(newPin, true, true);
                for (AFOEdge edge : edgeList) {
                    scene.removeEdge(edge);
                }
                ((AFONodeWidget) widget).removePin(newPin);
                updateNumberOfIO(newPin);
                pinList.remove(newPin);
                i--;
                scene.validate();
                deleted = true;

            }
        }

        ArrayList<MonitorTouchVariable> touchVarList = getTouchVarList((DefaultMutableTreeNode) menuModel.getRoot());
        for (int i = 0; i < touchVarList.size(); i++) {
            // A touch variable without a main pin is new and gets all its pins at once; otherwise
            // each of the nine slots is checked in order.
            if (touchVarList.get(i).pins[MonitorTouchVariable.MAIN_VAR_IDX] == null) {
                addPinFromVar(touchVarList.get(i), false);
            } else {
                for (int k = 0; k < 9; k++) {
                    checkTouchVar(touchVarList.get(i), k);
                }
            }
        }

        // Config variables are found recursively under the Config menu. A variable with no pin is
        // new and gets one; the others are checked for direction.
        DefaultMutableTreeNode confNode = getConfigTreeNode();
        ArrayList<MonitorSingleVariableItem> configList = getConfigMenuVarList(confNode);
        for (int i = 0; i < configList.size(); i++) {
            MonitorSingleVariableItem var = configList.get(i);
            double varStep = Double.parseDouble(var.step);
            if (var.pin == null) {
                addPinFromVar(var, false);
            } else {
                checkSingleVar(var);
            }
        }

        // Pins removed or replaced above leave gaps, so IN and OUT numbers follow pinList order
        // again, as a reload numbers them.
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

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        // The output pin count is appended directly after getCommonData, followed by 1.0 or 0.0
        // for manageStates.
        retVal = retVal + Monitor_5_ID + " " + getCommonData();
        // The count is the number of OUT pin name children on the widget, including "Prog".
        retVal = retVal + ((AFONodeWidget) widget).getModuleOUTPinNames().getChildren().size();
        if (manageStates) {
            retVal = retVal + " 1.0";
        } else {
            retVal = retVal + " 0.0";
        }
        // Channels are refreshed from the current pin order after the string is built. The string
        // itself does not use them, but getNodeConfigString writes them.
        recalcChannels();
        return retVal;
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        // Writes the States flag, the whole tree under a MainMenu element, the packed password,
        // the simulation row count, the total pin count and one SimTableRow per simulation row.
        // Tree items record their pins as pinList indices, so pinList order at save time decides
        // the order deserializeNode rebuilds in.
        SceneSerializer.setAttribute(document, nodeElement, "States", manageStates.toString());
        Element menuNode = document.createElement("MainMenu");
        serializeTreeNode(document, menuNode, (DefaultMutableTreeNode) menuModel.getRoot());
        nodeElement.appendChild(menuNode);
        SceneSerializer.setAttribute(document, nodeElement, "Password", password.toString());
        SceneSerializer.setAttribute(document, nodeElement, "SimNofRows", "" + simTableModel.getRowCount());
        SceneSerializer.setAttribute(document, nodeElement, "nOfPins", "" + (nOfOut + numberOfInputs));

        for (int i = 0; i < simTableModel.getRowCount(); i++) {
            Element climaticElement = document.createElement("SimTableRow");
            for (simModelColumns lbl : simModelColumns.values()) {
                String val = " ";
                // Null cells, such as the "Prog" row's PinID, are written as a single space so
                // every column attribute exists. An AFOPin cell is written through its toString.
                if (simTableModel.getValueAt(i, lbl.ordinal()) != null) {
                    val = simTableModel.getValueAt(i, lbl.ordinal()).toString();
                }
                SceneSerializer.setAttribute(document, climaticElement, lbl.toString(), val);
            }
            nodeElement.appendChild(climaticElement);
        }
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        // Restores in dependency order: States, the tree, pins rebuilt from the tree, the
        // password, simulation values, then createCodici. The tree comes either from the MainMenu
        // format or from the older flat TableRow list. A missing States attribute means true.
        try {
            String states = SceneSerializer.getAttributeValue(node, "States");
            manageStates = states == null ? true : Boolean.parseBoolean(states);
        } catch (Exception ex) {
            manageStates = true;
        }

        int pinNumber = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();

        for (Node element : SceneSerializer.getChildNode(node)) {
            // The first MainMenu element replaces the root's children and ends the scan, so
            // TableRow elements after it are not read.
            if (element.getNodeName().equals("MainMenu")) {
                ((DefaultMutableTreeNode) menuModel.getRoot()).removeAllChildren();
                deserializeTree(element, root);
                break;
            }
            //Older format: flat list of variables
            if (element.getNodeName().equals("TableRow")) {
                // Old-format rows become single variables directly under the root, next to the
                // default Config menu. Integer=true maps to dataType 2 and anything else to 0.
                MonitorSingleVariableItem var = new MonitorSingleVariableItem();
                var.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                var.label[1] = SceneSerializer.getAttributeValue(element, "Label_2");
                var.maxVal = SceneSerializer.getAttributeValue(element, "Max");
                var.minVal = SceneSerializer.getAttributeValue(element, "Min");
                var.defVal = SceneSerializer.getAttributeValue(element, "Default");
                var.step = SceneSerializer.getAttributeValue(element, "Step");
                try {
                    boolean integer = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "Integer"));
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
                    var.forceFront = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "ForceFront"));
                } catch (Exception ex) {
                    var.forceFront = false;
                }
                try {
                    var.suffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "mainVarSuffix"));
                } catch (Exception ex) {
                    var.suffixIndex = 0;
                }
                // With one fixed pin the first row gets pinNumber 1 and the next gets 2, matching
                // the counter addPinsFromTree starts from.
                var.pinNumber = pinNumber++;
                root.add(new DefaultMutableTreeNode(var));
            }
        }
        menuModel.reload();
        // Pins are recreated in their saved index order before the simulation rows are restored.
        addPinsFromTree(true);

        String passwordStr = SceneSerializer.getAttributeValue(node, "Password");
        if (passwordStr != null) {
            try {
                password = Integer.parseInt(passwordStr);
            } catch (NumberFormatException ex) {
            }
        }

        checkSimTable();
        int row = 0;
        // Saved rows are applied by position starting at row 0, and only Type, Amplitude, Offset
        // and Period are restored. Rows beyond the table's current row count make setValueAt
        // throw, and the empty catch ignores them.
        for (Node element : SceneSerializer.getChildNode(node)) {
            if (element.getNodeName().equals("SimTableRow")) {
                SceneSerializer.getAttributeValue(element, simModelColumns.Label.toString());
                String amplitude = SceneSerializer.getAttributeValue(element, simModelColumns.Amplitude.toString());
                String offset = SceneSerializer.getAttributeValue(element, simModelColumns.Offset.toString());
                String period = SceneSerializer.getAttributeValue(element, simModelColumns.Period.toString());
                String varType = SceneSerializer.getAttributeValue(element, simModelColumns.Type.toString());
                try {
                    simTableModel.setValueAt(varType, row, simModelColumns.Type.ordinal());
                    simTableModel.setValueAt(amplitude, row, simModelColumns.Amplitude.ordinal());
                    simTableModel.setValueAt(offset, row, simModelColumns.Offset.ordinal());
                    simTableModel.setValueAt(period, row, simModelColumns.Period.ordinal());
                } catch (Exception e) {
                }
                row++;
            }
        }
        createCodici();
    }

    //Adds the pins of all variables in the order given by their stored pin number
    private void addPinsFromTree(boolean loadingFromFile) {
        // Candidates are the root-level non-menu nodes plus every leaf under Config. Each pass
        // finds the item whose stored pinNumber equals counter, adds that pin and advances
        // counter. Counting starts at 1 because index 0 is "Prog". The loop ends at the first
        // number no item holds, so items past a gap get no pin.
        ArrayList<DefaultMutableTreeNode> leafList = getTouchVarNodeList((DefaultMutableTreeNode) menuModel.getRoot());
        DefaultMutableTreeNode configNode = getConfigTreeNode();
        ArrayList<DefaultMutableTreeNode> configLeafList = getConfigMenuNodeList(configNode);
        leafList.addAll(configLeafList);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();

        int counter = 1;
        boolean found;
        do {
            found = false;
            for (DefaultMutableTreeNode node : leafList) {
                MonitorBaseItem var = (MonitorBaseItem) node.getUserObject();
                if (var instanceof MonitorTouchVariable) {
                    MonitorTouchVariable varTouch = (MonitorTouchVariable) var;
                    // One pass may add several slots of the same touch variable when their numbers
                    // rise in slot order: pinNumber {1,2,-1,...} adds main and then sub before the
                    // break. If slot 0 holds 2 and slot 1 holds 1, only slot 1 is added in that
                    // pass and slot 0 waits for the next pass.
                    for (int i = 0; i < 9; i++) {
                        if (varTouch.pinNumber[i] == counter) {
                            found = true;
                            addSinglePinFromTouchVar(node, i);
                            scene.validate();
                            counter++;
                        }
                    }
                    if (found) {
                        break;
                    }
                } else if (var instanceof MonitorSingleVariableItem) {
                    MonitorSingleVariableItem varSingle = (MonitorSingleVariableItem) var;
                    if (varSingle.pinNumber == counter) {
                        // addPinFromVar searches the whole tree for the item again and keeps its
                        // pinNumber, since that number is not -1.
                        addPinFromVar(varSingle, false);
                        scene.validate();
                        counter++;
                        found = true;
                        break;
                    }
                }
            }
        } while (found);
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // Messages for the block's base address go to parseStandardBlockCmd. Any other address is
        // an output index counted from base + 1: with base 1000, address 1003 updates OUT3 with
        // TOKEN3's value. Indices at or beyond getNofOutputPins are ignored, and true is returned
        // whenever the message is for this block.
        if (!isMsgForMe(cmd)) {
            return false;
        }
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
            parseStandardBlockCmd(cmd);
        } else {
            String value = "";
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS")) - addressList.get(0) - 1;
            value = cmd.getValue("TOKEN3");
            if (msgAddress < getNofOutputPins()) {
                String output = "OUT" + (msgAddress + 1);
                setPinValue(output, value);
                try {
                    setTargetPinValue(output, value);
                } catch (Exception ex) {
                    Logger.getLogger(MonitorNode_2.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
                }
                sendValueToChart(output, value);
                try {
                    AFOPin pin = getPinByID(output);
                    if (pin != null) {
                        // updateDB runs only for a pin found by ID, and only when the value parses
                        // as a float. A parse failure is logged and the message still counts as
                        // handled.
                        updateDB(Float.parseFloat(value), 3, output);
                    }
                } catch (NumberFormatException ex) {
                    Logger.getLogger(MonitorNode_2.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
                }
            }
        }
        return true;
    }

    private void cleanPinList() {
        for (AFOPin pin : pinList) {
            if (pin == null) {
                pinList.remove(pin);
            }
        }
    }

    //REassigns all pin ID of the pin list.
    private void reassignPinID() {
        // Numbers pins in pinList order, inputs and outputs separately, starting from the fixed
        // pin counts. With the counts set by addStandardPins, the first input becomes IN0 and
        // "Prog" becomes OUT1.
        int inNumber = NUM_DEFAULT_IN_PINS;
        int outNumber = NUM_DEFAULT_OUT_PINS;
        for (AFOPin pin : pinList) {
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                pin.setPinIDString("IN" + inNumber++);
            } else {
                pin.setPinIDString("OUT" + outNumber++);
            }
        }
    }

    /**
     * Renumbers all pins from IN1/OUT1 in pinList order. For each pin owned by a tree item, it
     * writes the pin's list index and its channel (number minus one) into slot touchVarIndex of
     * that item, which is cast to MonitorTouchVariable.
     */
    private void reassignTouchPinID(int touchVarIndex) {
        int inNumber = 1;
        int outNumber = 1;
        MonitorTouchVariable var;
        int channel = 0;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (DefaultMutableTreeNode) menuModel.getRoot();

        for (AFOPin pin : pinList) {
            DefaultMutableTreeNode node = findTreeNodeFromPin(root, pin);

            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                channel = inNumber - 1;
                pin.setPinIDString("IN" + inNumber++);
            } else {
                channel = outNumber - 1;
                pin.setPinIDString("OUT" + outNumber++);
            }

            if (node != null) {
                var = (MonitorTouchVariable) node.getUserObject();
                var.pinNumber[touchVarIndex] = pinList.indexOf(pin);
                var.channel[touchVarIndex] = channel;
            }
        }
    }

    /**
     * Creates an input or output pin with the given label and an ID string of IN or OUT plus
     * pinIDNumber. The pin is added to the widget and the scene and appended to pinList, so its
     * pinList index equals the list size before the call.
     */
    private AFOPin addIOPin(boolean isInput, String label, int pinIDNumber, int touchVarIdx) {
        String pinID;
        String pinLabel = label;

        AFOPin newPin;
        if (isInput) {
            pinID = "pin" + (scene.pinIDCounter += 1L);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("IN" + pinIDNumber);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        } else {
            pinID = "pin" + (scene.pinIDCounter += 1L);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("OUT" + pinIDNumber);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        }
        pinList.add(newPin);
        getScene().addPin(this, newPin);
        getScene().revalidate();
        return newPin;
    }

    /**
     * Emits one "<BL set base kind ...>" line per item, recursing into menus; kind is 2 for a
     * touch variable, 1 for a menu and 0 for a variable. At the root, touch variable lines are
     * emitted first, and root-level single variables produce no line.
     */
    private String getNodeConfigString(DefaultMutableTreeNode parentNode) {
        int myMenuID = menuID;
        int myParentID = parentMenuID;
        String retVal = "";

        //Only for Root: configuration of the touch variables
        if (parentNode.isRoot()) {
            DefaultMutableTreeNode node;
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                monitor4Types nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
                if (nodeType.equals(monitor4Types.Menu)) {
                    continue;
                } else if (nodeType.equals(monitor4Types.TouchVariable)) {
                    MonitorTouchVariable var = (MonitorTouchVariable) node.getUserObject();

                    // Touch line fields in order: the two labels with spaces turned into
                    // underscores so each stays one token, then min, max, step, default and
                    // dataType. Then come the main channel, the sub flag and channel, the mini
                    // flag and channel, and seven fields for each of the five icons. Last come
                    // program, the fan flag, type, speeds and channel, and the two suffix indices.
                    retVal = retVal + "<BL set " + addressList.get(0) + " " + 2 + " "
                            + var.label[0].replace(' ', '_') + " "
                            + var.label[1].replace(' ', '_') + " "
                            + var.minVal + " " + var.maxVal + " " + var.step + " " + var.defVal + " ";
                    retVal = retVal + var.dataType + " ";

                    retVal = retVal + (var.channel[MonitorTouchVariable.MAIN_VAR_IDX]) + " ";

                    retVal = retVal + (var.useSubVar ? 1 : 0) + " ";
                    retVal = retVal + (var.channel[MonitorTouchVariable.SUB_VAR_IDX]) + " ";

                    retVal = retVal + (var.useMiniVar ? 1 : 0) + " ";
                    retVal = retVal + (var.channel[MonitorTouchVariable.MINI_VAR_IDX]) + " ";

                    for (int idx = 0; idx < 5; idx++) {
                        retVal = retVal + (var.useIcons[idx] ? 1 : 0) + " ";
                        retVal = retVal + (var.iconTypeOn[idx]) + " ";
                        retVal = retVal + (var.iconColorOn[idx]) + " ";
                        retVal = retVal + (var.iconTypeOff[idx]) + " ";
                        retVal = retVal + (var.iconColorOff[idx]) + " ";
                        retVal = retVal + (var.IconsAsOutput[idx] ? 1 : 0) + " ";
                        retVal = retVal + (var.channel[MonitorTouchVariable.ICO1_VAR_IDX + idx]) + " ";
                    }
                    retVal = retVal + (var.program) + " ";
                    if (var.useFanControl) {
                        retVal = retVal + 1 + " ";
                    } else {
                        retVal = retVal + 0 + " ";
                    }
                    retVal = retVal + (var.fanType) + " ";
                    retVal = retVal + (var.fanSpeeds) + " ";
                    retVal = retVal + (var.channel[MonitorTouchVariable.FAN_OUT_VAR_IDX]) + " ";
                    retVal = retVal + (var.suffixIndex) + " ";
                    retVal = retVal + (var.miniVarSuffixIndex) + " ";

                    retVal = retVal + " >\r\n";
                }
            }
        }
        // menuID is shared across the recursion and skips 3. Tracing from getVarConfiguration
        // (menuID 1): the first menu, Config, raises it to 2 and writes no line. A submenu then
        // gets 4, written as ID 3 with parent 1. Variables write myMenuID, which is the entry
        // value minus one, so Config's variables carry 1, matching the IDs written for menus.
        if (myMenuID == 3) {
            myMenuID = 4;
        }

        myMenuID--;
        //menuID starts = 1 parentID=0 (MainRoot)
        DefaultMutableTreeNode node;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            monitor4Types nodeType = ((MonitorBaseItem) node.getUserObject()).getType();
            if (nodeType.equals(monitor4Types.Menu)) {
                menuID++;
                
                // Bumping 3 to 4 means a written menu ID (menuID - 1) is never 2.
                if (menuID == 3){
                   menuID =4;
                }
                        
                // Only the first menu met, Config at menuID 2, gets no line of its own; its
                // children are still emitted by the recursion.
                if (menuID != 2) {
                    retVal = retVal + "<BL set " + addressList.get(0) + " " + 1 + " "
                            + ((MonitorBaseItem) node.getUserObject()).label[0].replace(' ', '_') + " "
                            + ((MonitorBaseItem) node.getUserObject()).label[1].replace(' ', '_') + " "
                            + (menuID - 1) + " " + (myParentID - 1) + " ";
                    if (((MonitorMenuItem) node.getUserObject()).passwordProtected) {
                        retVal = retVal + 1 + " ";
                    } else {
                        retVal = retVal + 0 + " ";
                    }

                    // The menu's extra field holds program shifted left by 2, so program 3 gives
                    // 12.
                    int extraConfig = 0;
                    extraConfig |= (((MonitorBaseItem) node.getUserObject()).program << 2);
                    retVal = retVal + extraConfig + " ";
                    retVal = retVal + ">\r\n";
                }

                // parentMenuID carries this menu's number into the recursive call and is restored
                // afterwards, so later siblings see their own parent.
                parentMenuID = menuID;
                retVal = retVal + (getNodeConfigString(node));
                parentMenuID = myParentID;
            } else if (nodeType.equals(monitor4Types.Variable)) {
                // The variable's extra field packs dataType in the low bits, program << 2,
                // binaryType << 8 and 0x8000 for forceFront. dataType 2, program 1, binaryType 3
                // and forceFront give 2 | 4 | 768 | 32768 = 33542.
                int extraConfig = 0;
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) node.getUserObject();
                if (!parentNode.isRoot()) {
                    retVal = retVal + "<BL set " + addressList.get(0) + " " + 0 + " "
                            + var.label[0].replace(' ', '_') + " "
                            + var.label[1].replace(' ', '_') + " "
                            + var.minVal + " " + var.maxVal + " " + var.step + " " + var.defVal + " ";
                    retVal = retVal + (var.channel) + " ";
                    extraConfig = var.dataType;
                    extraConfig |= (var.binaryType << 8);
                    if (var.forceFront) {
                        extraConfig |= 0x8000;
                    }
                    extraConfig |= (var.program << 2);
                    retVal = retVal + extraConfig + " ";
                    if (parentNode.isRoot()) {
                        retVal = retVal + 0;
                    } else {
                        retVal = retVal + (myMenuID);
                    }
                    retVal = retVal + " " + (var.dataType) + " ";
                    retVal = retVal + (var.suffixIndex) + " ";
                    retVal = retVal + " >\r\n";
                }
            }
        }
        return retVal;
    }

    /**
     * Resets the menu counters and emits the tree lines. Then it writes a password line at base +
     * MAX_NUM_VAR + 1 and a language line one address above it, so base 1000 gives 1201 and 1202.
     * Channels are written as stored, so they reflect the last recalcChannels run or pin creation.
     */
    public String getVarConfiguration() {
        String retVal = "";
        menuID = FIRST_MENU_ID;
        parentMenuID = 0;

        retVal = getNodeConfigString((DefaultMutableTreeNode) menuModel.getRoot());

        //set password config
        int baseAddr = addressList.get(0) + MAX_NUM_VAR + 1;
        retVal = retVal + "<BL set ";
        retVal = retVal + baseAddr + " ";
        retVal = retVal + password;
        retVal = retVal + ">\r\n";

        baseAddr++;
        //set language
        retVal = retVal + "<BL set ";

        if (boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017)) {
            retVal = retVal + baseAddr + " ";
        } else {
            retVal = retVal + baseAddr + " ";
        }

        retVal = retVal + defaultLanguage + " ";
        retVal = retVal + ">\r\n";
        baseAddr++;
        return retVal;
    }

    /**
     * Created with the block and reused by every showSimulationDialog call; the constructor wires
     * its Exit button to actionPerformed.
     */
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    @Override
    public void initSimulation() {
        super.initSimulation();
        // A new SimTimer replaces any previous one, after the base class setup.
        simInputTimer = new SimTimer();
    }

    /**
     * Matches by the enum's toString. Unknown text falls back to Costant, so a bad Type cell still
     * simulates as a constant.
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

        // For each row, computes waveGenerator from Type, Amplitude, Offset and Period. Rows
        // before NUM_DEFAULT_OUT_PINS feed the fixed outputs through GetMData and
        // updateSimOutputs; later rows drive the AFOPin in their PinID cell. Non-numeric values
        // make parseDouble throw out of the loop.
        super.simulate();
        for (int i = 0; i < simTableModel.getRowCount(); i++) {
            SimInputFrame.SIM_IN_TYPES rowType = getTypeFromString(simTableModel.getValueAt(i, simModelColumns.Type.ordinal()).toString());
            double amp = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Amplitude.ordinal()).toString());
            double offset = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Offset.ordinal()).toString());
            double period = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Period.ordinal()).toString());
            double x = waveGenerator(rowType, period, amp, offset);

            if (i < NUM_DEFAULT_OUT_PINS) {
                SimData data = GetMData(i);
                data.data = x;
                data.isValid = true;
                updateSimOutputs();
            } else {
                AFOPin output = (AFOPin) simTableModel.getValueAt(i, simModelColumns.PinID.ordinal());
                updateSingleOutput(output, new SimData(x, true));
            }
        }
    }

    @Override
    public void showSimulationDialog() {
        // The frame edits a copy of simTableModel, and changes come back only through
        // simDialogClosed when Exit is pressed. The PinID column is hidden but kept, so the copy
        // back preserves each row's pin.
        simMultiInFrame.cleanTable();
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][]{}, new Object[]{"Label", "Type", "Amplitude", "Offset", "Period", "PinID"});
        simTableCopy(dialogTable, simTableModel);
        simMultiInFrame.table.setModel(dialogTable);
        simMultiInFrame.setupCombo();
        simMultiInFrame.hideColumn(simModelColumns.PinID.ordinal());
        simMultiInFrame.setVisible(true);
    }

    @Override
    protected void simDialogClosed() {
        // Copies the frame's table over simTableModel, replacing every row.
        DefaultTableModel dialogTable = (DefaultTableModel) simMultiInFrame.table.getModel();
        simTableCopy(simTableModel, dialogTable);
    }

    //converts in/out NodeTree to xml
    private void serializeTreeNode(Document doc, Element xmlNode, DefaultMutableTreeNode treeNode) {
        // Writes children recursively as Var, VarTouch or Menu elements. A Var stores its pin's
        // pinList index in pinID, or -1 without a pin. A VarTouch stores nine PIN elements with
        // slot ID and index, -1 for an empty slot, plus five Icon elements.
        Element varXML;
        int childCount = treeNode.getChildCount();
        DefaultMutableTreeNode child;

        MonitorBaseItem item;
        for (int i = 0; i < childCount; i++) {
            child = ((DefaultMutableTreeNode) treeNode.getChildAt(i));
            item = (MonitorBaseItem) child.getUserObject();
            if (item.getType().equals(monitor4Types.Variable)) {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) item;
                varXML = doc.createElement("Var");
                SceneSerializer.setAttribute(doc, varXML, "Label", var.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", var.label[1]);
                SceneSerializer.setAttribute(doc, varXML, "MaxVal", var.maxVal);
                SceneSerializer.setAttribute(doc, varXML, "MinVal", var.minVal);
                SceneSerializer.setAttribute(doc, varXML, "Default", var.defVal);
                SceneSerializer.setAttribute(doc, varXML, "Step", var.step);
                SceneSerializer.setAttribute(doc, varXML, "DataType", "" + var.dataType);
                SceneSerializer.setAttribute(doc, varXML, "BinaryType", "" + var.binaryType);
                SceneSerializer.setAttribute(doc, varXML, "Program", "" + var.program);
                SceneSerializer.setAttribute(doc, varXML, "pinID", "" + pinList.indexOf(var.pin));
                SceneSerializer.setAttribute(doc, varXML, "ForceFront", "" + var.forceFront);
                SceneSerializer.setAttribute(doc, varXML, "AllowDelete", "" + var.allowsDelete);
                SceneSerializer.setAttribute(doc, varXML, "mainVarSuffix", "" + var.suffixIndex);
                xmlNode.appendChild(varXML);
            } else if (item.getType().equals(monitor4Types.TouchVariable)) {

                MonitorTouchVariable var = (MonitorTouchVariable) item;
                varXML = doc.createElement("VarTouch");
                SceneSerializer.setAttribute(doc, varXML, "Label", var.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", var.label[1]);
                SceneSerializer.setAttribute(doc, varXML, "MaxVal", var.maxVal);
                SceneSerializer.setAttribute(doc, varXML, "MinVal", var.minVal);
                SceneSerializer.setAttribute(doc, varXML, "Default", var.defVal);
                SceneSerializer.setAttribute(doc, varXML, "Step", var.step);
                SceneSerializer.setAttribute(doc, varXML, "DataType", "" + var.dataType);
                SceneSerializer.setAttribute(doc, varXML, "BinaryType", "" + var.binaryType);
                SceneSerializer.setAttribute(doc, varXML, "Program", "" + var.program);
                SceneSerializer.setAttribute(doc, varXML, "AllowDelete", "" + var.allowsDelete);
                
                SceneSerializer.setAttributeBool(doc, varXML, "FanWidget", var.useFanControl);                
                SceneSerializer.setAttribute(doc, varXML, "FanType", "" + var.fanType);
                SceneSerializer.setAttribute(doc, varXML, "FanSpeeds", "" + var.fanSpeeds);
                SceneSerializer.setAttribute(doc, varXML, "mainVarSuffix", "" + var.suffixIndex);
                SceneSerializer.setAttribute(doc, varXML, "miniVarSuffix", "" + var.miniVarSuffixIndex);
                Element pinXML = doc.createElement("Pins");
                for (int j = 0; j < 9; j++) {
                    Element ele = doc.createElement("PIN");
                    SceneSerializer.setAttribute(doc, ele, "ID", "" + j);
                    if (var.pins[j] == null) {
                        SceneSerializer.setAttribute(doc, ele, "PinID", "" + -1);
                    } else {
                        SceneSerializer.setAttribute(doc, ele, "PinID", "" + pinList.indexOf(var.pins[j]));
                    }
                    pinXML.appendChild(ele);
                }
                varXML.appendChild(pinXML);

                pinXML = doc.createElement("Icons");
                for (int j = 0; j < 5; j++) {
                    Element ele = doc.createElement("Icon");
                    SceneSerializer.setAttribute(doc, ele, "ID", "" + j);
                    SceneSerializer.setAttributeBool(doc, ele, "Use", var.useIcons[j]);
                    SceneSerializer.setAttributeBool(doc, ele, "AsOutput", var.IconsAsOutput[j]);

                    SceneSerializer.setAttribute(doc, ele, "IconTypeON", "" + var.iconTypeOn[j]);
                    SceneSerializer.setAttribute(doc, ele, "IconTypeOFF", "" + var.iconTypeOff[j]);

                    SceneSerializer.setAttribute(doc, ele, "IconColorON", "" + var.iconColorOn[j]);
                    SceneSerializer.setAttribute(doc, ele, "IconColorOFF", "" + var.iconColorOff[j]);
                    pinXML.appendChild(ele);
                }
                varXML.appendChild(pinXML);

                SceneSerializer.setAttributeBool(doc, varXML, "UseSubVar", var.useSubVar);
                // The attribute name "USeMiniVar" has to match the one deserializeTree reads.
                SceneSerializer.setAttributeBool(doc, varXML, "USeMiniVar", var.useMiniVar);
                xmlNode.appendChild(varXML);
            } else if (item.getType().equals(monitor4Types.Menu)) {
                MonitorMenuItem var = (MonitorMenuItem) item;
                varXML = doc.createElement("Menu");
                SceneSerializer.setAttribute(doc, varXML, "Label", var.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", var.label[1]);
                if (((MonitorMenuItem) item).passwordProtected) {
                    SceneSerializer.setAttribute(doc, varXML, "Password", "1");
                } else {
                    SceneSerializer.setAttribute(doc, varXML, "Password", "0");
                }
                SceneSerializer.setAttribute(doc, varXML, "Program", "" + var.program);
                SceneSerializer.setAttribute(doc, varXML, "AllowDelete", "" + var.allowsDelete);
                serializeTreeNode(doc, varXML, child);
                xmlNode.appendChild(varXML);
            }
        }
    }

    //convert from XML doc to TreeNode
    private void deserializeTree(Node xmlNode, DefaultMutableTreeNode treeNode) {
        // Rebuilds items under treeNode in document order, and menus recurse into their own
        // element. Optional attributes fall back to defaults when parsing fails. A Var's pinID and
        // a PIN's ID and PinID are parsed with no fallback, so a missing or non-numeric value
        // throws out of the load.
        for (Node element : SceneSerializer.getChildNode(xmlNode)) {
            switch (element.getNodeName()) {
                case "Var": {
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
                        var.forceFront = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "ForceFront"));
                    } catch (Exception ex) {
                        var.forceFront = false;
                    }
                    try {
                        var.suffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "mainVarSuffix"));
                    } catch (Exception ex) {
                        var.suffixIndex = 0;
                    }                   
                    var.pinNumber = Integer.parseInt(SceneSerializer.getAttributeValue(element, "pinID"));

                    treeNode.add(new DefaultMutableTreeNode(var));
                }
                break;
                case "VarTouch": {

                    MonitorTouchVariable var = new MonitorTouchVariable();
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
                        var.useFanControl = SceneSerializer.getAttributeBoolean(element, "FanWidget");
                    } catch (Exception ex) {
                        var.useFanControl = false;
                    }
                    
                    try {
                        var.fanType =  Integer.parseInt(SceneSerializer.getAttributeValue(element, "FanType"));
                    } catch (Exception ex) {
                        var.fanType = 0;
                    }
                    
                    try {
                        var.fanSpeeds =  Integer.parseInt(SceneSerializer.getAttributeValue(element, "FanSpeeds"));
                    } catch (Exception ex) {
                        // A missing FanSpeeds gives 3, unlike the 0 used for most other numbers.
                        var.fanSpeeds = 3;
                    }
                    
                    try {
                        var.miniVarSuffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "miniVarSuffix"));
                    } catch (Exception ex) {
                        var.miniVarSuffixIndex = 0;
                    }
                    
                    try {
                        var.suffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "mainVarSuffix"));
                    } catch (Exception ex) {
                        var.suffixIndex = 0;
                    }

                    for (Node subEle : SceneSerializer.getChildNode(element)) {
                        switch (subEle.getNodeName()) {
                            case "Pins":
                                for (Node pinEle : SceneSerializer.getChildNode(subEle)) {
                                    if (pinEle.getNodeName().equals("PIN")) {
                                        // The ID attribute picks the slot, so PIN elements may
                                        // come in any order. A slot with no PIN element keeps the
                                        // value MonitorTouchVariable's constructor gave it.
                                        int idx = Integer.parseInt(SceneSerializer.getAttributeValue(pinEle, "ID"));
                                        var.pinNumber[idx] = Integer.parseInt(SceneSerializer.getAttributeValue(pinEle, "PinID"));
                                    }
                                }
                                break;
                            case "Icons":
                                for (Node pinEle : SceneSerializer.getChildNode(subEle)) {
                                    if (pinEle.getNodeName().equals("Icon")) {
                                        int idx = Integer.parseInt(SceneSerializer.getAttributeValue(pinEle, "ID"));
                                        var.useIcons[idx] = SceneSerializer.getAttributeBoolean(pinEle, "Use");
                                        var.IconsAsOutput[idx] = SceneSerializer.getAttributeBoolean(pinEle, "AsOutput");
                                        String attribute = "";

                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconTypeON");
                                        try {
                                            var.iconTypeOn[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            var.iconTypeOn[idx] = 0;
                                        }

                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconTypeOFF");
                                        try {
                                            var.iconTypeOff[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            var.iconTypeOff[idx] = 0;
                                        }

                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconColorON");
                                        try {
                                            var.iconColorOn[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            // IconColorON defaults to 1; the other icon numbers
                                            // default to 0.
                                            var.iconColorOn[idx] = 1;
                                        }

                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconColorOFF");
                                        try {
                                            var.iconColorOff[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            var.iconColorOff[idx] = 0;
                                        }
                                    }
                                }
                                break;
                        }
                    }

                    var.useSubVar = SceneSerializer.getAttributeBoolean(element, "UseSubVar");
                    var.useMiniVar = SceneSerializer.getAttributeBoolean(element, "USeMiniVar");
                    treeNode.add(new DefaultMutableTreeNode(var));
                }
                break;
                case "Menu": {
                    MonitorMenuItem var = new MonitorMenuItem();
                    var.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                    var.label[1] = SceneSerializer.getAttributeValue(element, "Label2");
                    DefaultMutableTreeNode menuNode = new DefaultMutableTreeNode(var);
                    try {
                        // Only the exact text "1" marks a menu as password protected; a null value
                        // ends in the catch and gives false.
                        var.passwordProtected = (SceneSerializer.getAttributeValue(element, "Password").equals("1"));
                    } catch (Exception ex) {
                        var.passwordProtected = false;
                    }
                    try {
                        var.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                    } catch (Exception ex) {
                        var.program = 0;
                    }
                    try {
                        var.allowsDelete = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "AllowDelete"));
                    } catch (Exception ex) {
                        var.allowsDelete = true;
                    }
                    // Children are read into menuNode before it is attached, and their order
                    // within it follows the document.
                    deserializeTree(element, menuNode);
                    treeNode.add(menuNode);
                }
                break;
            }
        }
    }
}
