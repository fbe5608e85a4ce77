/*
 * Keeps a device block's pins in step with an editable menu tree of menus, single variables and
 * touch variables. The properties dialog edits a deep copy that shares the same AFOPin references;
 * on confirm the copy replaces menuModel and checkPins reconciles the pins. Saved pin indexes in
 * the XML let addPinsFromTree recreate pins in their old order. All pin-creating methods share the
 * numberOfInputs and nOfOut counters, which set each new pin's ID and channel. The tree also
 * yields <BL set command lines, and output values are polled and received by address.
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
import nodes.devices.MonitorVars6.MonitorBaseItem;
import nodes.devices.MonitorVars6.MonitorLeafItem;
import nodes.devices.MonitorVars6.MonitorMenuItem;
import nodes.devices.MonitorVars6.MonitorSingleVariableItem;
import nodes.devices.MonitorVars6.MonitorTouchVariable;
import nodes.gui.Monitor_6.MonitorDialog_6;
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
 * Listens both to its own dialog buttons and to the simulation frame's exit button;
 * actionPerformed tells them apart by event source.
 */
public class MonitorNode_6 extends DeviceNode implements ActionListener {

    /**
     * Count of fixed pins created before any tree pins. addStandardPins sets the output count to 1
     * (the Prog pin) and the input count to 0, so tree-derived pins start at pinList index 1, and
     * loops that skip the standard pins start there.
     */
    private int NUM_DEFAULT_OUT_PINS = 0;
    private int NUM_DEFAULT_IN_PINS = 0;

    private BoardsTypesAndDescription.BoardType boardType;
    private final String type;
    /**
     * Six 2-bit digits packed into 12 bits, one per password combo; see getNewPasswordFromDialog
     * for the layout. It is written to base address + MAX_NUM_VAR + 1 by getVarConfiguration and
     * saved as the Password attribute.
     */
    Integer password = 0;
    /**
     * Number of output pins, which is also the last OUT number handed out. Each new output
     * increments it and takes OUT<nOfOut> with channel nOfOut-1. The initial 13 is replaced by 1
     * when addStandardPins runs during construction.
     */
    int nOfOut = 13;
    /**
     * Running counters for the recursion in getNodeConfigString: menuID is the last menu ID handed
     * out and parentMenuID is the ID of the menu being walked. getVarConfiguration resets them to
     * FIRST_MENU_ID and 0 before each walk, so they only carry meaning during one config build.
     */
    private int menuID = 3;
    private int parentMenuID = 0;
    Integer nOfinChannel = 1;
    /**
     * The authoritative tree. Each node's user object is a MonitorBaseItem, and variables hold
     * references to the AFOPin objects they own, which is how pins are matched back to tree nodes.
     * showPropertiesDialog replaces this model with a fresh copy on confirm.
     */
    DefaultTreeModel menuModel;

    /**
     * Sent by getVarConfiguration at the address after the password address; it is private and
     * only read in this class.
     */
    private Integer defaultLanguage = 0;
    /**
     * Starting value for menuID. After one increment the first root menu takes ID 3, and that menu
     * is walked but not emitted; see getNodeConfigString.
     */
    private int FIRST_MENU_ID = 2;      // first non null menu

    /**
     * Also fixes where the password is written: getVarConfiguration uses base + 201, for example
     * 1201 for base 1000, which lies inside the 250-address space.
     */
    public final static Integer MAX_NUM_VAR = 200;      // max number of variables of every type
    public final static Integer MAX_NUM_MENU = 50;      // max number of submenu
    public final static Integer MAX_MENU_ITEM = 16;      // max number of variables for every submenu

    /**
     * Display names for icon types. iconTypeOn values index this array to build icon pin labels,
     * so they must lie in 0..25 (26 entries), or pin creation throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] icons = {"ON",  "Check",  "Cancel",  "Clock",  "Sync",  "List",  "Droplet",  "Warning",
        "Down",  "Up",  "Head",  "WiFi",  "Hand",  "Usb",  "Snow",  "Fire",  "Wind",
        "RoundCheck",  "RoundCanc",  "Home",  "RoundUp", "RoundDown",  "Gear",  "Thermo", "Right", "Left"};
    /**
     * Saved as the States attribute and sent as 1.0 or 0.0 at the end of getConfigString. It
     * defaults to true, and it is also true when loading the attribute fails.
     */
    Boolean manageStates = true;

    /**
     * One row per simulated output. Rows below NUM_DEFAULT_OUT_PINS stand for the standard pins
     * and have a null PinID. Later rows carry the AFOPin they drive in the PinID column, and
     * simulate relies on that split.
     */
    private DefaultTableModel simTableModel;
    public final static int MAX_LABEL_LEN = 18;

    /**
     * Column order of simTableModel. ordinal() is used as the column index throughout, so
     * reordering the constants moves data between columns and changes the attribute names saved
     * for each SimTableRow.
     */
    public static enum simModelColumns {

        Label, Type, Amplitude, Offset, Period, PinID
    };

    /**
     * Advanced once for each pin that the touch-variable methods create or skip over. checkPins
     * resets it to 1 to account for the Prog pin.
     */
    private int pinListPosition = 0;
    /**
     * First token of the string returned by getConfigString.
     */
    public final static int Monitor_6 = 66;

    /**
     * Builds the widget with the Prog pin first, then the default tree, then one simulation row
     * for each output pin that exists at that point, which is only the Prog pin. simMultiInFrame
     * is already non-null when the listener is registered, because field initializers run before
     * the constructor body. createCodici runs last, after the pins and the tree exist.
     */
    public MonitorNode_6(String id, String label, String UID, final AFOGraphPinScene scene, BoardsTypesAndDescription.BoardType board) {
        super(id, label, "Monitor_6", scene);
        type = label;
        boardType = board;
        this.blockType = CommonDefinitions.blockTypes.Monitor_6;
        numberOfInputs = 3;
        createWidget();
        createDefaultTree();
        addressSpace = 250;     // numero di indirizzi messi a disposizione del nodo
        simTableModel = new DefaultTableModel(new Object[]{simModelColumns.Label.toString(), simModelColumns.Type.toString(), simModelColumns.Amplitude.toString(), simModelColumns.Offset.toString(), simModelColumns.Period.toString(), simModelColumns.PinID}, 0);
        Iterator<AFOPin> pinIt = this.getPinList().iterator();
        while (pinIt.hasNext()) {
            AFOPin pinExamined = pinIt.next();
            if (pinExamined.getPinType() == AFOPin.E_PinType.PIN_OUTPUT) {
                // Default simulation row: a constant waveform with amplitude, offset and period
                // all 1.0 and no PinID. This is the shape that simulate and findSimRowIndexFromPin
                // expect for standard pins.
                simTableModel.addRow(new Object[]{pinExamined.getLabel(), SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "1.0", "1.0", null});
            }
        }
        simMultiInFrame.btnExit.addActionListener(this);

        createCodici();

    }

    /**
     * A JTree is created only to obtain its DefaultTreeModel. The no-argument JTree comes with
     * sample content, which removeAllChildren discards before Config is added as the root's only
     * child. getConfigTreeNode later takes the first Menu child of the root as this Config menu.
     */
    private void createDefaultTree() {
        JTree treeMenu = new JTree();
        treeMenu.setUI(new MetalTreeUI()); //Standard line style
        treeMenu.putClientProperty("JTree.lineStyle", "Angled");
        menuModel = (DefaultTreeModel) treeMenu.getModel();
        DefaultMutableTreeNode top = (DefaultMutableTreeNode) menuModel.getRoot();
        top.setUserObject(new MonitorMenuItem("Menu Principale", "Main Menu"));
        top.removeAllChildren();
        MonitorBaseItem newItem = new MonitorBaseItem();
        newItem = new MonitorMenuItem("Config", "Config");
        // Config is marked non-deletable. The callers of getConfigTreeNode use its result without
        // a null check, so the root must keep a Menu child.
        newItem.allowsDelete = false;
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newItem);
        top.add(newNode);
        menuModel.nodeStructureChanged(top);
        menuModel.reload();

    }

    /**
     * Copies the tree structure and the item settings so the dialog can edit without touching
     * menuModel. Pin references are carried over, so an item in the copy still points at the same
     * AFOPin as its source, and checkPins can match it later.
     */
    private DefaultTreeModel copyTree(DefaultTreeModel origin) {
        DefaultMutableTreeNode rootCopy = copyNode((DefaultMutableTreeNode) (DefaultMutableTreeNode) origin.getRoot());
        DefaultTreeModel modelCopy = new DefaultTreeModel(rootCopy);
        return modelCopy;
    }

    /**
     * Rebuilds one node and then recurses into its children in order. An item of any type other
     * than the three handled here yields a node with no user object. Copying with System.arraycopy
     * into the clone's own arrays assumes each clone array, created by the item constructor, is at
     * least as long as the source array.
     */
    private DefaultMutableTreeNode copyNode(DefaultMutableTreeNode originNode) {
        MonitorBaseItem base = (MonitorBaseItem) originNode.getUserObject();
        // Create elements depending on node type
        DefaultMutableTreeNode copy = new DefaultMutableTreeNode();
        if (base instanceof MonitorMenuItem) {
            MonitorMenuItem mnu = (MonitorMenuItem) base;
            MonitorMenuItem mnuClone = new MonitorMenuItem(base.label[0], base.label[1]);
            mnuClone.program = base.program;
            mnuClone.passwordProtected = mnu.passwordProtected;
            mnuClone.allowsDelete = mnu.allowsDelete;
            copy.setUserObject(mnuClone);
        } else if (base instanceof MonitorSingleVariableItem) {
            MonitorSingleVariableItem monitorVar = (MonitorSingleVariableItem) base;
            MonitorSingleVariableItem varClone = new MonitorSingleVariableItem(base.label[0], base.label[1]);
            varClone.defVal = monitorVar.defVal;
            varClone.maxVal = monitorVar.maxVal;
            varClone.minVal = monitorVar.minVal;
            // Pin, pinNumber and channel are copied as they are, so once the copy replaces
            // menuModel the existing pin stays attached to this item.
            varClone.pin = monitorVar.pin;
            varClone.pinNumber = monitorVar.pinNumber;
            varClone.step = monitorVar.step;
            varClone.channel = monitorVar.channel;
            varClone.dataType = monitorVar.dataType;
            varClone.program = monitorVar.program;
            varClone.forceFront = monitorVar.forceFront;
            varClone.allowsDelete = monitorVar.allowsDelete;
            varClone.binaryType = monitorVar.binaryType;
            varClone.suffixIndex = monitorVar.suffixIndex;
            // For single variables comboItems is assigned by reference, so the copy and the source
            // share one array. Touch variables copy their comboItems element by element further
            // down.
            varClone.comboItems = monitorVar.comboItems;
            copy.setUserObject(varClone);
        } else if (base instanceof MonitorTouchVariable) {
            MonitorTouchVariable monitorVar = (MonitorTouchVariable) base;
            MonitorTouchVariable varClone = new MonitorTouchVariable(base.label[0], base.label[1]);
            varClone.defVal = monitorVar.defVal;
            varClone.maxVal = monitorVar.maxVal;
            varClone.minVal = monitorVar.minVal;
            // The pins array is copied element-wise: the clone gets its own array, but the entries
            // are the same AFOPin objects.
            System.arraycopy(monitorVar.pins, 0, varClone.pins, 0, monitorVar.pins.length);
            System.arraycopy(monitorVar.pinNumber, 0, varClone.pinNumber, 0, monitorVar.pinNumber.length);
            System.arraycopy(monitorVar.channel, 0, varClone.channel, 0, monitorVar.channel.length);
            System.arraycopy(monitorVar.useIcons, 0, varClone.useIcons, 0, monitorVar.useIcons.length);
            System.arraycopy(monitorVar.icoForceFront, 0, varClone.icoForceFront, 0, monitorVar.icoForceFront.length);
            System.arraycopy(monitorVar.IconsType, 0, varClone.IconsType, 0, monitorVar.IconsType.length);
            System.arraycopy(monitorVar.iconTypeOn, 0, varClone.iconTypeOn, 0, monitorVar.iconTypeOn.length);
            System.arraycopy(monitorVar.iconTypeOff, 0, varClone.iconTypeOff, 0, monitorVar.iconTypeOff.length);
            System.arraycopy(monitorVar.iconColorOn, 0, varClone.iconColorOn, 0, monitorVar.iconColorOn.length);
            System.arraycopy(monitorVar.iconColorOff, 0, varClone.iconColorOff, 0, monitorVar.iconColorOff.length);
            varClone.showSwitchOnTile = monitorVar.showSwitchOnTile;
            varClone.switchIco = monitorVar.switchIco;
            varClone.step = monitorVar.step;
            varClone.dataType = monitorVar.dataType;
            varClone.program = monitorVar.program;
            varClone.allowsDelete = monitorVar.allowsDelete;
            varClone.binaryType = monitorVar.binaryType;
            varClone.useSubVar = monitorVar.useSubVar;
            varClone.useMiniVar = monitorVar.useMiniVar;
            System.arraycopy(monitorVar.comboItems, 0, varClone.comboItems, 0, monitorVar.comboItems.length);
            System.arraycopy(monitorVar.extendedIcoLabels, 0, varClone.extendedIcoLabels, 0, monitorVar.extendedIcoLabels.length);
            varClone.pinChanged = monitorVar.pinChanged;
            varClone.suffixIndex = monitorVar.suffixIndex;
            varClone.miniVarSuffixIndex = monitorVar.miniVarSuffixIndex;
            copy.setUserObject(varClone);
        }
        // Leaves stop here; only menus continue into their children.
        if (originNode.isLeaf()) {
            return copy;
        }
        int childCount = originNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            copy.add(copyNode((DefaultMutableTreeNode) originNode.getChildAt(i)));
        }
        return copy;
    }

    /**
     * Shows indexLabel when controlAddress accepts the typed address with true as its second
     * argument, and hides it otherwise. The leading empty-address check only hides the label, and
     * the test that follows overrides it. actionPerformed treats a visible indexLabel as an
     * address already in use and refuses OK.
     */
    public void control() {

        if (getAddress().equals("")) {
            ((MonitorDialog_6) propertiesDialog).indexLabel.setVisible(false);
        }

        if (controlAddress(getAddress(), true)) {
            ((MonitorDialog_6) propertiesDialog).indexLabel.setVisible(true);
        } else {
            ((MonitorDialog_6) propertiesDialog).indexLabel.setVisible(false);
        }

    }

    /**
     * Returns the raw text of the address field without parsing it, so propertiesDialog must be
     * the MonitorDialog_6 that showPropertiesDialog created.
     */
    public String getAddress() {
        String newAddress = ((MonitorDialog_6) propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    /**
     * Resets both pin counters and creates the single standard output, Prog, as OUT1. Afterwards
     * numberOfInputs is 0 and nOfOut is 1, so the first tree output becomes OUT2 with channel 1
     * and the first tree input becomes IN1 with channel 0. cleanAndRebuildWidget calls this after
     * clearing pinList, which puts Prog at index 0.
     */
    private void addStandardPins() {
        // only files pin, no more menu pins
        String pinID;
        String pinLabel;
        NUM_DEFAULT_OUT_PINS = 0;
        int pinCount = 1;
        nOfOut = 0; // reset count already defined pins
        AFOPin newPin;

        // File page (1xOUT)
        //Create Ui Pin
        pinLabel = "Prog";
        // pinIDCounter is a scene field. Incrementing it before use gives each new pin an id
        // string not used by earlier calls.
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));
        newPin.setPinIDString("OUT" + pinCount++);
        //Add UI and Pin to lists and scene
        getScene().addPin(this, newPin);
        this.pinList.add(newPin);
        NUM_DEFAULT_OUT_PINS++;

        NUM_DEFAULT_IN_PINS = 0;
        this.numberOfInputs = NUM_DEFAULT_IN_PINS;
        this.nOfOut = NUM_DEFAULT_OUT_PINS;
        this.pinListPosition += 1;
    }

    /**
     * The node is added to the scene before addStandardPins registers the Prog pin against it. The
     * editor action is attached to the module comment widget.
     */
    private void createWidget() {

        this.widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) this.widget).setName("Display 4.3\"");
        this.getScene().addNode(this);
        ((AFONodeWidget) this.widget).getModuleComment().getActions().addAction(this.editorAction);
        addStandardPins();

        this.getScene().revalidate();
    }

    /**
     * Handles three sources. OK is refused with a message while indexLabel is visible; otherwise
     * the typed address becomes the base and addressList is refilled with addressSpace consecutive
     * values. Cancel only hides the dialog. The simulation frame's exit button copies the edited
     * table back, and that check runs outside the dialog null test, so it works before any
     * properties dialog exists.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (propertiesDialog != null) {
            if (e.getSource().equals(((MonitorDialog_6) propertiesDialog).btnOK)) {
                if (((MonitorDialog_6) propertiesDialog).indexLabel.isVisible()) {
                    JOptionPane.showMessageDialog(null, "L'indirizzo inserito è già in uso!");
                    return;
                }
                int baseAddress = Integer.parseInt(getAddress());
                addressList.clear();
                // Reserves addressSpace consecutive addresses from the typed base: base 1000 gives
                // 1000..1249. A non-numeric address throws NumberFormatException above, before the
                // list is cleared.
                for (int i = 0; i < addressSpace; i++) {
                    addressList.add(baseAddress + i);
                }
                propertiesDialog.setVisible(false);
            } else if (e.getSource().equals(((MonitorDialog_6) propertiesDialog).btnCancel)) {
                propertiesDialog.setVisible(false);
            }
        }
        if (e.getSource().equals(simMultiInFrame.btnExit)) {
            simDialogClosed();
        }
    }

    /**
     * Creates a new dialog on every call, so no widget state carries over from an earlier edit;
     * showPropertiesDialog fills every field again.
     */
    private void createPropertiesDialog() {
        propertiesDialog = new MonitorDialog_6(null, true);
    }

    /**
     * Empties the model by removing row 0 until no rows remain. It is static, so it can clear any
     * DefaultTableModel.
     */
    public static void tableClear(DefaultTableModel table) {
        while (table.getRowCount() > 0) {
            table.removeRow(0);
        }
    }

    /**
     * Replaces the rows of destTable with the first six cells of each srcTable row, so both tables
     * need the six simModelColumns columns. Cell objects, including the PinID pins, are shared
     * rather than duplicated.
     */
    public void simTableCopy(DefaultTableModel destTable, DefaultTableModel srcTable) {
        tableClear(destTable);
        for (int i = 0; i < srcTable.getRowCount(); i++) {
            destTable.addRow(new Object[]{srcTable.getValueAt(i, 0), srcTable.getValueAt(i, 1), srcTable.getValueAt(i, 2), srcTable.getValueAt(i, 3), srcTable.getValueAt(i, 4), srcTable.getValueAt(i, 5)});
        }
    }

    @Override
    public void setConnectionStatus(boolean isConnected) {
        //This procedure will be called when connection status changes
    }

    /**
     * Packs the six combo indexes into password at two bits each, with combo 1 in bits 0-1 up to
     * combo 6 in bits 10-11. Indexes 1, 2, 0, 0, 0, 3 give 1 | 2<<2 | 3<<10 = 1 + 8 + 3072 = 3081.
     * An index above 3 would spill into the next field, so each combo can offer at most four
     * choices.
     */
    void getNewPasswordFromDialog() {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;
        pass1 = ((MonitorDialog_6) propertiesDialog).comboPwd1.getSelectedIndex();
        pass2 = ((MonitorDialog_6) propertiesDialog).comboPwd2.getSelectedIndex();
        pass3 = ((MonitorDialog_6) propertiesDialog).comboPwd3.getSelectedIndex();
        pass4 = ((MonitorDialog_6) propertiesDialog).comboPwd4.getSelectedIndex();
        pass5 = ((MonitorDialog_6) propertiesDialog).comboPwd5.getSelectedIndex();
        pass6 = ((MonitorDialog_6) propertiesDialog).comboPwd6.getSelectedIndex();
        password = 0;
        password = pass1 | (pass2 << 2) | (pass3 << 4) | (pass4 << 6) | (pass5 << 8) | (pass6 << 10);
        // end pass managing
    }

    /**
     * Unpacks password into the six combos, the reverse of getNewPasswordFromDialog. For 3081:
     * 3081 & 0x3 = 1, (3081 & 0xC) >> 2 = 2, and (3081 & 0xC00) >> 10 = 3. Bits above 11 are
     * ignored.
     */
    void setComboPassword() {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;

        pass1 = (password & (0x3)) >> 0;
        pass2 = (password & (0xC)) >> 2;
        pass3 = (password & (0x30)) >> 4;
        pass4 = (password & (0xC0)) >> 6;
        pass5 = (password & (0x300)) >> 8;
        pass6 = (password & (0xC00)) >> 10;
        ((MonitorDialog_6) propertiesDialog).comboPwd1.setSelectedIndex(pass1);
        ((MonitorDialog_6) propertiesDialog).comboPwd2.setSelectedIndex(pass2);
        ((MonitorDialog_6) propertiesDialog).comboPwd3.setSelectedIndex(pass3);
        ((MonitorDialog_6) propertiesDialog).comboPwd4.setSelectedIndex(pass4);
        ((MonitorDialog_6) propertiesDialog).comboPwd5.setSelectedIndex(pass5);
        ((MonitorDialog_6) propertiesDialog).comboPwd6.setSelectedIndex(pass6);
        // end pass managing
    }

    /**
     * Decrements the counter for the pin's direction; any pin that is not an input counts as an
     * output. Callers run it when removing a pin so the next pin of that direction reuses the
     * freed number: with three inputs, removing one and adding an input gives IN3 again.
     */
    void updateNumberOfIO(AFOPin pin) {

        if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
            numberOfInputs--;
        } else {
            nOfOut--;
        }

    }

    /**
     * Loads the dialog from current state: board type, the address from addressList.get(0) (so
     * addressList must not be empty), password digits, the states checkbox and a copy of
     * menuModel. OK is disabled while kernelConnected is true. Nothing is read back unless the
     * dialog returns status 1 and reports changed data. In that case menuModel is replaced first
     * because checkPins walks it, and createCodici runs after the pins are reconciled.
     */
    @Override
    public void showPropertiesDialog() throws Exception {
        createPropertiesDialog();

        ((MonitorDialog_6) propertiesDialog).setBoardType(getProject().getBoardType());

        ((MonitorDialog_6) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        setComboPassword();

        ((MonitorDialog_6) propertiesDialog).chkUseStates.setVisible(true);
        ((MonitorDialog_6) propertiesDialog).chkUseStates.setSelected(manageStates);
        // The dialog edits this copy, so on cancel menuModel and all pins stay unchanged.
        DefaultTreeModel dialogTree = copyTree(menuModel);
        ((MonitorDialog_6) propertiesDialog).setTreeModel(dialogTree);

        ((MonitorDialog_6) propertiesDialog).btnOK.setEnabled(!kernelConnected);

        ((MonitorDialog_6) propertiesDialog).indexLabel.setVisible(false);
        ((MonitorDialog_6) propertiesDialog).showDialog();

        if (((MonitorDialog_6) propertiesDialog).getReturnStatus() == 1) {
            if (!((MonitorDialog_6) propertiesDialog).getDataChanged()) {
                propertiesDialog.dispose();
                return;
            }

            scene.sceneChanged();
            getNewPasswordFromDialog();
            // Copied again so that menuModel shares no tree nodes with the dialog's model, which
            // is disposed below.
            menuModel = copyTree(((MonitorDialog_6) propertiesDialog).getTreeModel());
            // Brings pins in line with the new tree: pins whose item was deleted are removed, new
            // items get pins, and pins whose direction changed are rebuilt.
            checkPins();
            checkSimTable();
            createCodici(); //codici per nuova configurazione
            manageStates = ((MonitorDialog_6) propertiesDialog).chkUseStates.isSelected();
        }
        propertiesDialog.dispose();
    }

    private void checkSimTable() {

    }

    /**
     * Linear search of the rows after the standard ones, comparing each PinID cell with pin by
     * equals. Returns the first matching row, or -1 when none matches or when a cell access fails,
     * for example on a null PinID cell; that failure is logged.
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
            Logger.getLogger(MonitorNode_2.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
        }
        return retVal;
    }

    /**
     * Depth-first search below parentNode for the leaf that owns pin: a single variable through
     * its pin field, a touch variable through any slot of its pins array. Returns the first match
     * in child order, or null when there is none, which includes a null pin. Exceptions such as a
     * failed cast are printed, and the result found so far is returned.
     */
    private DefaultMutableTreeNode findTreeNodeFromPin(DefaultMutableTreeNode parentNode, AFOPin pin) {
        DefaultMutableTreeNode retVal = null;
        try {
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
                MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
                if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                    retVal = findTreeNodeFromPin(node, pin);
                    if (retVal != null) {
                        return retVal;
                    }
                } else if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Variable)) {
                    AFOPin checkPin = (((MonitorSingleVariableItem) (node.getUserObject())).pin);
                    if (checkPin != null && checkPin.equals(pin)) {
                        return node;
                    }
                } else if (nodeType.equals(MonitorBaseItem.monitorVarTypes.TouchVariable)) {
                    AFOPin[] checkPin = (((MonitorTouchVariable) (node.getUserObject())).pins);
                    for (int j = 0; j < checkPin.length; j++) {
                        if (checkPin[j] != null && checkPin[j].equals(pin)) {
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
     * Finds monitorVar among all variable leaves of menuModel and creates pins for the first leaf
     * whose item equals it. An item that is not in the tree gets no pin. loadingFromFile is passed
     * on only for touch variables.
     */
    private void addPinFromVar(MonitorBaseItem monitorVar, boolean loadingFromFile) {
        ArrayList<DefaultMutableTreeNode> leafList = getLeafList((DefaultMutableTreeNode) menuModel.getRoot());

        for (DefaultMutableTreeNode nd : leafList) {
            if (!((MonitorBaseItem) (nd.getUserObject())).equals(monitorVar)) {
                continue;
            }

            if (monitorVar.getType().equals(MonitorBaseItem.monitorVarTypes.Variable)) {
                addPinFromNode(nd);
            } else {
                addPinsFromTouchNode(nd, loadingFromFile);
            }
            break;
        }
    }

    /**
     * Creates the pin for one slot idx of a touch variable and records its pin, its pinNumber (the
     * pin's index in pinList) and its channel. Slots 0-2 are main, sub and mini; 3-11 are icons.
     * Basic icons become outputs when IconsType is above 0 and extended icons when it is above 1.
     * A non-numeric step throws NumberFormatException for slot 1, and for slot 0 when there is no
     * sub variable.
     */
    private void addSinglePinFromTouchVar(DefaultMutableTreeNode node, int idx) {
        AFOPin newPin;

        String postLabel = "";
        MonitorTouchVariable monitorVar = (MonitorTouchVariable) (node.getUserObject());
        String parentLabel = "";
        // Builds the label from the path below the root, starting at index 1 to skip the root
        // itself. A root touch variable named Temp gives /Temp, and the slot suffix then makes
        // /Temp-Main. Any failure keeps the label built so far.
        try {
            TreeNode[] path = menuModel.getPathToRoot(node);
            for (int i = 1; i < path.length; i++) {
                DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) path[i];
                MonitorBaseItem pathItem = (MonitorBaseItem) pathNode.getUserObject();
                parentLabel += "/" + pathItem.label[0];
            }

        } catch (Exception ex) {

        }

        switch (idx) {
            case 0: // Main var
                postLabel = "-Main";
                // With a sub variable, the main slot is always an input, whatever the step.
                if (monitorVar.useSubVar) {
                    numberOfInputs++;
                    newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                    monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
                } else {
                    // Without a sub variable, step 0 makes the main slot an input and any other
                    // step makes it an output. The output pin is labelled with the path alone,
                    // without -Main.
                    double varStep = Double.parseDouble(monitorVar.step);
                    if (varStep == 0) {
                        numberOfInputs++;
                        newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                        monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
                    } else {
                        nOfOut++;
                        newPin = addIOPin(false /*IS OUTPUT*/, parentLabel, nOfOut, monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                        monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] = nOfOut - 1;
                    }
                }
                monitorVar.pins[MonitorTouchVariable.MAIN_VAR_IDX] = newPin;
                // pinNumber is the pin's position in pinList, which is the same number
                // serializeTreeNode writes as PinID.
                monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX] = pinList.indexOf(newPin);
                break;
            case 1: // Sub Var
                postLabel = "-SubVar";
                {
                    double varStep = Double.parseDouble(monitorVar.step);
                    if (varStep == 0) // CONTROL STEP AT INIT TIME!!!
                    {
                        numberOfInputs++;
                        newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                        monitorVar.channel[MonitorTouchVariable.SUB_VAR_IDX] = numberOfInputs - 1;
                    } else {
                        nOfOut++;
                        newPin = addIOPin(false /*IS OUTPUT*/, parentLabel + postLabel, nOfOut, monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                        monitorVar.channel[MonitorTouchVariable.SUB_VAR_IDX] = nOfOut - 1;
                    }
                    monitorVar.pins[MonitorTouchVariable.SUB_VAR_IDX] = newPin;
                    monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX] = pinList.indexOf(newPin);

                    this.pinListPosition++;
                }
                break;
            case 2: // MiniVar
                postLabel = "-MiniVar";
                numberOfInputs++;
                newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.MINI_VAR_IDX]);
                monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX] = newPin;
                monitorVar.channel[MonitorTouchVariable.MINI_VAR_IDX] = numberOfInputs - 1;
                this.pinListPosition++;

                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // icoIdx is the icon position; positions above 4 are extended icons, which take
                // their label from extendedIcoLabels and need IconsType above 1 to become outputs.
                // The icons lookup runs first for every position, so iconTypeOn must be a valid
                // icons index even for extended icons.
                int icoIdx = idx - MonitorTouchVariable.ICO1_VAR_IDX;
                int inputCheckVal = 0;
                postLabel = "-" + icons[monitorVar.iconTypeOn[icoIdx]];
                if (icoIdx > 4) {
                    // extended icons use their own labels
                    inputCheckVal = 1;
                    postLabel = "-" + monitorVar.extendedIcoLabels[idx - MonitorTouchVariable.ICO1_VAR_IDX - 5];
                }
                if (monitorVar.IconsType[icoIdx] > inputCheckVal) { // above the threshold: output, otherwise input
                    nOfOut++;
                    newPin = addIOPin(false /*IS OUTPUT*/, parentLabel + postLabel, nOfOut, monitorVar.pinNumber[idx]);
                    monitorVar.channel[idx] = nOfOut - 1;
                } else {
                    numberOfInputs++;
                    newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[idx]);
                    monitorVar.channel[idx] = numberOfInputs - 1;
                }
                monitorVar.pins[idx] = newPin;
                monitorVar.pinNumber[idx] = pinList.indexOf(newPin);
                pinListPosition++;
                break;
        }

    }

    /**
     * Creates pins for every enabled slot of a touch variable that has no pin yet, in a fixed slot
     * order: main, sub, mini, five basic icons, then four extended icons. Slots that already hold
     * a pin are left alone but still advance pinListPosition. A disabled sub or icon slot is
     * cleared to null with pinNumber -1. A fresh variable's pins therefore take consecutive
     * pinList indexes in slot order.
     */
    private void addPinsFromTouchNode(DefaultMutableTreeNode node, boolean loadingFromFile) {
        AFOPin newPin;
        MonitorTouchVariable monitorVar = (MonitorTouchVariable) (node.getUserObject());
        DefaultMutableTreeNode parentNode = null;
        String parentLabel = "";

        String postLabel = "";
        try {
            TreeNode[] path = menuModel.getPathToRoot(node);
            for (int i = 1; i < path.length; i++) {
                DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) path[i];
                MonitorBaseItem pathItem = (MonitorBaseItem) pathNode.getUserObject();
                parentLabel += "/" + pathItem.label[0];
            }

        } catch (Exception ex) {

        }
        postLabel = "-Main";
        // Main slot: same direction rule as slot 0 in addSinglePinFromTouchVar, and an output pin
        // again carries only the path as its label.
        if (monitorVar.pins[MonitorTouchVariable.MAIN_VAR_IDX] == null) {
            if (monitorVar.useSubVar) {
                numberOfInputs++;
                newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
            } else {
                double varStep = Double.parseDouble(monitorVar.step);
                if (varStep == 0) {
                    numberOfInputs++;
                    newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                    monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] = numberOfInputs - 1;
                } else {
                    nOfOut++;
                    newPin = addIOPin(false /*IS OUTPUT*/, parentLabel, nOfOut, monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX]);
                    monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] = nOfOut - 1;
                }
            }

            monitorVar.pins[MonitorTouchVariable.MAIN_VAR_IDX] = newPin;
            monitorVar.pinNumber[MonitorTouchVariable.MAIN_VAR_IDX] = pinList.indexOf(newPin);
        }
        this.pinListPosition++;

        postLabel = "-SubVar";
        if (monitorVar.pins[MonitorTouchVariable.SUB_VAR_IDX] == null) {
            // The sub slot exists only when useSubVar is set, and its direction follows step: 0
            // gives an input, any other value an output.
            if (monitorVar.useSubVar) {
                double varStep = Double.parseDouble(monitorVar.step);
                if (varStep == 0) // CONTROL STEP AT INIT TIME!!!
                {
                    numberOfInputs++;
                    newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                    monitorVar.channel[MonitorTouchVariable.SUB_VAR_IDX] = numberOfInputs - 1;
                } else {
                    nOfOut++;
                    newPin = addIOPin(false /*IS OUTPUT*/, parentLabel + postLabel, nOfOut, monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX]);
                    monitorVar.channel[MonitorTouchVariable.SUB_VAR_IDX] = nOfOut - 1;
                }
                monitorVar.pins[MonitorTouchVariable.SUB_VAR_IDX] = newPin;
                monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX] = pinList.indexOf(newPin);

                this.pinListPosition++;
            } else {
                monitorVar.pins[MonitorTouchVariable.SUB_VAR_IDX] = null;
                monitorVar.pinNumber[MonitorTouchVariable.SUB_VAR_IDX] = -1;
            }
        } else {
            this.pinListPosition++;
        }

        postLabel = "-MiniVar";
        if (monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX] == null) {
            // The mini slot is always an input. When useMiniVar is off and no pin exists, the slot
            // is left as it is; the sub and icon slots are reset in that case.
            if (monitorVar.useMiniVar) {
                numberOfInputs++;
                newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[MonitorTouchVariable.MINI_VAR_IDX]);
                monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX] = newPin;
                monitorVar.channel[MonitorTouchVariable.MINI_VAR_IDX] = numberOfInputs - 1;
                this.pinListPosition++;
            }
        } else {
            this.pinListPosition++;
        }

        // The five basic icons: IconsType 1 gives an output and any other value an input. Labels
        // come from icons[iconTypeOn[i]], so iconTypeOn 22 gives the suffix -Gear.
        for (int i = 0; i < 5; i++) {
            postLabel = "-" + icons[monitorVar.iconTypeOn[i]];

            if (monitorVar.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] == null) {
                if (monitorVar.useIcons[i]) {
                    if (monitorVar.IconsType[i] == 1) // type 1: output
                    {
                        nOfOut++;
                        newPin = addIOPin(false /*IS OUTPUT*/, parentLabel + postLabel, nOfOut, monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX]);
                        monitorVar.channel[i + MonitorTouchVariable.ICO1_VAR_IDX] = nOfOut - 1;
                    } else {
                        numberOfInputs++;
                        newPin = addIOPin(true, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX]);
                        monitorVar.channel[i + MonitorTouchVariable.ICO1_VAR_IDX] = numberOfInputs - 1;
                    }

                    monitorVar.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] = newPin;
                    monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX] = pinList.indexOf(newPin);
                    this.pinListPosition++;
                } else {
                    monitorVar.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] = null;
                    monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX] = -1;
                }
            } else {
                this.pinListPosition++;
            }
        }

        // The four extended icons at positions 5-8 are labelled from extendedIcoLabels[i-5].
        // IconsType above 1 gives an output; 0 or 1 gives an input.
        for (int i = 5; i < 9; i++) {
            postLabel = "-" + monitorVar.extendedIcoLabels[i - 5];

            if (monitorVar.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] == null) {
                if (monitorVar.useIcons[i]) {
                    if (monitorVar.IconsType[i] > 1) // extended icon, type above 1: output
                    {
                        nOfOut++;
                        newPin = addIOPin(false /*IS OUTPUT*/, parentLabel + postLabel, nOfOut, monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX]);
                        monitorVar.channel[i + MonitorTouchVariable.ICO1_VAR_IDX] = nOfOut - 1;
                    } else {
                        numberOfInputs++;
                        newPin = addIOPin(true /*IS INPUT*/, parentLabel + postLabel, numberOfInputs, monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX]);
                        monitorVar.channel[i + MonitorTouchVariable.ICO1_VAR_IDX] = numberOfInputs - 1;
                    }

                    monitorVar.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] = newPin;
                    monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX] = pinList.indexOf(newPin);
                    this.pinListPosition++;
                } else {
                    monitorVar.pins[i + MonitorTouchVariable.ICO1_VAR_IDX] = null;
                    monitorVar.pinNumber[i + MonitorTouchVariable.ICO1_VAR_IDX] = -1;
                }
            } else {
                this.pinListPosition++;
            }
        }
    }

    /**
     * Creates the one pin of a single variable: step 0 gives an input and any other step an
     * output, labelled with the variable's path. channel follows the counter just incremented.
     * pinNumber is filled only while it is -1, so a number restored from a file is kept; a new
     * variable whose pin lands at pinList index 4 gets pinNumber 4.
     */
    private AFOPin addPinFromNode(DefaultMutableTreeNode node) {

        AFOPin newPin;

        MonitorSingleVariableItem monitorVar = (MonitorSingleVariableItem) (node.getUserObject());
        DefaultMutableTreeNode parentNode = null;
        String parentLabel = "";
        try {
            TreeNode[] path = menuModel.getPathToRoot(node);
            for (int i = 1; i < path.length; i++) {
                DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) path[i];
                MonitorBaseItem pathItem = (MonitorBaseItem) pathNode.getUserObject();
                parentLabel += "/" + pathItem.label[0];
            }

        } catch (Exception ex) {

        }

        // A null step throws NullPointerException and a non-numeric one NumberFormatException.
        // Forms such as 0.0 parse as zero and give an input.
        double varStep = Double.parseDouble(monitorVar.step);
        if (varStep == 0) {

            numberOfInputs++;
            newPin = addIOPin(true /*IS INPUT*/, parentLabel, numberOfInputs, monitorVar.pinNumber);
            monitorVar.channel = numberOfInputs - 1;
        } else {
            nOfOut++;
            newPin = addIOPin(false /*IS OUTPUT*/, parentLabel, nOfOut, -1);
            monitorVar.channel = nOfOut - 1;

        }
        monitorVar.pin = newPin;
        if (monitorVar.pinNumber == -1) {
            monitorVar.pinNumber = pinList.indexOf(monitorVar.pin);
        }

        return newPin;
    }

    /**
     * Returns the first Menu child of the root, which after createDefaultTree is Config, or null
     * if the root has no menu child. Callers pass the result straight on, so a root without menus
     * makes them throw.
     */
    private DefaultMutableTreeNode getConfigTreeNode() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (menuModel.getRoot());
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode configNode = (DefaultMutableTreeNode) root.getChildAt(i);
            MonitorBaseItem item = (MonitorBaseItem) configNode.getUserObject();
            if (item.itemType == MonitorBaseItem.monitorVarTypes.Menu) {
                return configNode;
            }
        }
        return null;
    }

    /**
     * Collects every non-menu item below parentNode, depth-first in child order, and casts each to
     * MonitorSingleVariableItem. A touch variable inside this menu would throw ClassCastException.
     */
    private ArrayList<MonitorSingleVariableItem> getConfigMenuVarList(DefaultMutableTreeNode parentNode) {
        ArrayList<MonitorSingleVariableItem> retVal = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
            MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
            if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                retVal.addAll(getConfigMenuVarList(node));
            } else {
                retVal.add((MonitorSingleVariableItem) (node.getUserObject()));
            }
        }
        return retVal;
    }

    /**
     * Same walk as getConfigMenuVarList, but it returns the nodes, for callers that need tree
     * paths to build labels.
     */
    private ArrayList<DefaultMutableTreeNode> getConfigMenuNodeList(DefaultMutableTreeNode parentNode) {
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
            MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
            if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                retVal.addAll(getConfigMenuNodeList(node));
            } else {
                retVal.add(node);
            }
        }
        return retVal;
    }

    /**
     * Returns only the non-menu direct children of parentNode. It does not descend into menus, so
     * variables inside Config are not included.
     */
    private ArrayList<DefaultMutableTreeNode> getTouchVarNodeList(DefaultMutableTreeNode parentNode) {
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
            MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
            if (!nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                retVal.add(node);
            }
        }
        return retVal;
    }

    /**
     * Like getTouchVarNodeList, but it returns the items cast to MonitorTouchVariable, so every
     * non-menu root child must be a touch variable or the cast throws.
     */
    private ArrayList<MonitorTouchVariable> getTouchVarList(DefaultMutableTreeNode parentNode) {
        ArrayList<MonitorTouchVariable> retVal = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
            MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
            if (!nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                retVal.add((MonitorTouchVariable) (node.getUserObject()));
            }
        }
        return retVal;
    }

    /**
     * Collects variable and touch-variable nodes at any depth by descending into menus; nodes of
     * any other type are skipped.
     */
    private ArrayList<DefaultMutableTreeNode> getLeafList(DefaultMutableTreeNode parentNode) {
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
            MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
            if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                retVal.addAll(getLeafList(node));
            } else if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Variable) || nodeType.equals(MonitorBaseItem.monitorVarTypes.TouchVariable)) {
                retVal.add(node);
            }
        }
        return retVal;
    }

    /**
     * Orders single variables by pinNumber and touch variables by ID. The type of o1 decides the
     * cast for both arguments, so comparing a single variable with a touch variable throws
     * ClassCastException.
     */
    private class CustomComparator implements Comparator<MonitorLeafItem> {

        @Override
        public int compare(MonitorLeafItem o1, MonitorLeafItem o2) {
            if (o1.itemType.equals(MonitorBaseItem.monitorVarTypes.Variable)) {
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
     * Detaches every edge from every pin, empties the widget and pinList, then recreates Prog and
     * all tree pins. The counters restart in addStandardPins, so pins are renumbered from IN1 and
     * OUT2 in the order addPinsFromTree creates them, and earlier connections are dropped.
     */
    private void cleanAndRebuildWidget() {
        for (AFOPin pin : this.pinList) {
            ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(pin, true, true);

            for (AFOEdge edge : edgeList) {
                this.scene.removeEdge(edge);
            }

        }
        ((AFONodeWidget) this.widget).clearOutputPins();
        ((AFONodeWidget) this.widget).clearInputPins();
        ((AFONodeWidget) this.widget).getModuleOUTPinNames().removeChildren();
        ((AFONodeWidget) this.widget).getModuleINPinNames().removeChildren();

        this.pinList.clear();

        addStandardPins();

        addPinsFromTree(false);

        scene.validate();
    }

    /**
     * Reconciles one slot of a touch variable with its settings. A pin whose direction no longer
     * matches is removed with its edges and created again. A newly enabled slot gets a pin, and a
     * disabled sub, mini or icon slot loses its pin. The node is found through the main pin, so pins[0] must be
     * set.
     */
    private void checkTouchVar(MonitorTouchVariable monitorVar, int subIdx) {
        int idx = 0;
        AFOPin pin = monitorVar.pins[subIdx];

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();

        // The node is found through the main pin. It is needed whenever a slot's pin is recreated,
        // because addSinglePinFromTouchVar builds the label from the node's path.
        DefaultMutableTreeNode node = findTreeNodeFromPin(root, monitorVar.pins[0]);
        if (subIdx == -1) {
            System.out.println("*********** PIN NON TROVATO **************");
            return;
        }

        // step must parse as a number even for slots that ignore it, because it is read before the
        // switch.
        double step = Double.parseDouble(monitorVar.step);

        switch (subIdx) {
            case 0: // Main VAR
                // With a sub variable, the main pin is rebuilt only when it is an output and step
                // is nonzero; addSinglePinFromTouchVar then recreates it as an input.
                if (monitorVar.useSubVar) {
                    if (step == 0 || !pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT)) {
                        break;
                    }

                    // Removal order: edges first, then the widget pin, the counter, the pinList
                    // entry and the item's slot, and only then a new pin. updateNumberOfIO has to
                    // run before the new pin is added, so that its number and channel come from
                    // the reduced counter.
                    ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[subIdx], true, true);
                    for (AFOEdge edge : edgeList) {
                        this.scene.removeEdge(edge);
                    }
                    ((AFONodeWidget) this.widget).removePin(pin);
                    updateNumberOfIO(monitorVar.pins[subIdx]);
                    this.pinList.remove(monitorVar.pins[subIdx]);
                    monitorVar.DeletePin(subIdx);
                    addSinglePinFromTouchVar(node, subIdx);
                    scene.validate();
                } else {
                    // Without a sub variable, a pin whose direction disagrees with step is
                    // rebuilt, where step 0 calls for an input and any other step for an output.
                    if ((step != 0 && pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
                            || (step == 0 && pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT))) {
                        ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[subIdx], true, true);
                        for (AFOEdge edge : edgeList) {
                            this.scene.removeEdge(edge);
                        }
                        ((AFONodeWidget) this.widget).removePin(pin);
                        updateNumberOfIO(monitorVar.pins[subIdx]);
                        this.pinList.remove(monitorVar.pins[subIdx]);
                        monitorVar.DeletePin(subIdx);
                        addSinglePinFromTouchVar(node, subIdx);
                        scene.validate();
                    }
                }
                break;

            case 1: // Sub Var
                if (monitorVar.useSubVar) {
                    if (monitorVar.pins[subIdx] == null) { // caso 0->1 non esiste nessun Pin
                        addSinglePinFromTouchVar(node, MonitorTouchVariable.SUB_VAR_IDX);
                        scene.validate();
                    } else {
                        if ((step != 0 && pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
                                || (step == 0 && pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT))) {
                            ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[subIdx], true, true);
                            for (AFOEdge edge : edgeList) {
                                this.scene.removeEdge(edge);
                            }
                            ((AFONodeWidget) this.widget).removePin(pin);
                            updateNumberOfIO(monitorVar.pins[subIdx]);
                            this.pinList.remove(monitorVar.pins[subIdx]);
                            monitorVar.DeletePin(subIdx);
                            addSinglePinFromTouchVar(node, subIdx);
                            scene.validate();
                        }
                    }

                } else if (monitorVar.pins[subIdx] != null) { // caso 1->0 bisogna togliere il PIN
                    ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[subIdx], true, true);
                    for (AFOEdge edge : edgeList) {
                        this.scene.removeEdge(edge);
                    }
                    ((AFONodeWidget) this.widget).removePin(monitorVar.pins[subIdx]);
                    updateNumberOfIO(monitorVar.pins[subIdx]);
                    this.pinList.remove(monitorVar.pins[subIdx]);
                    monitorVar.DeletePin(subIdx);
                }
                break;

            case 2: // MiniVar
                if (monitorVar.useMiniVar) {
                    if (monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX] == null) {
                        addSinglePinFromTouchVar(node, MonitorTouchVariable.MINI_VAR_IDX);
                        scene.validate();
                    }
                } else if (monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX] != null) {
                    ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX], true, true);
                    for (AFOEdge edge : edgeList) {
                        this.scene.removeEdge(edge);
                    }
                    ((AFONodeWidget) this.widget).removePin(monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX]);
                    updateNumberOfIO(monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX]);
                    this.pinList.remove(monitorVar.pins[MonitorTouchVariable.MINI_VAR_IDX]);
                    monitorVar.DeletePin(MonitorTouchVariable.MINI_VAR_IDX);
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Icon slots: positions above 4 are extended and become outputs only when
                // IconsType exceeds 1. A pin is rebuilt when the wanted direction (IconsType above
                // the threshold) differs from its current one; for example, a basic icon with
                // IconsType 1 that holds an input pin is recreated as an output.
                idx = subIdx - MonitorTouchVariable.ICO1_VAR_IDX;
                int inputCheckVal = 0;
                if (idx > 4) {
                    inputCheckVal = 1;
                }

                if (monitorVar.useIcons[idx]) {
                    if (monitorVar.pins[subIdx] == null) { // caso 0->1 non esiste nessun Pin
                        addSinglePinFromTouchVar(node, subIdx);
                        scene.validate();
                    } else {
                        if (monitorVar.IconsType[idx] > inputCheckVal != (monitorVar.pins[subIdx].getPinType() == AFOPin.E_PinType.PIN_OUTPUT)) {
                            ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[subIdx], true, true);
                            for (AFOEdge edge : edgeList) {
                                this.scene.removeEdge(edge);
                            }
                            ((AFONodeWidget) this.widget).removePin(pin);
                            updateNumberOfIO(monitorVar.pins[subIdx]);
                            this.pinList.remove(monitorVar.pins[subIdx]);
                            monitorVar.DeletePin(subIdx);
                            addSinglePinFromTouchVar(node, subIdx);
                            scene.validate();
                        }
                    }
                } else if (monitorVar.pins[subIdx] != null) { // caso 1->0 bisogna togliere il PIN
                    ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(monitorVar.pins[subIdx], true, true);
                    for (AFOEdge edge : edgeList) {
                        this.scene.removeEdge(edge);
                    }
                    ((AFONodeWidget) this.widget).removePin(monitorVar.pins[subIdx]);
                    updateNumberOfIO(monitorVar.pins[subIdx]);
                    this.pinList.remove(monitorVar.pins[subIdx]);
                    monitorVar.DeletePin(subIdx);
                }
                break;
        }

    }

    /**
     * Rebuilds a single variable's pin when step and pin direction disagree: step 0 needs an input
     * and any other step an output. monitorVar.pin must be non-null, since it is read before the
     * try; checkPins calls this only in that case. Failures inside the rebuild are printed by
     * Exceptions.printStackTrace and do not reach the caller.
     */
    private void checkSingleVar(MonitorSingleVariableItem monitorVar) {
        double varStep = Double.parseDouble(monitorVar.step);
        if ((varStep != 0 && monitorVar.pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT))
                || (varStep == 0 && monitorVar.pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT))) {
            try {
                AFOPin pin = (AFOPin) (monitorVar.pin);
                ((AFONodeWidget) this.widget).removePin(pin);
                updateNumberOfIO(pin);
                this.pinList.remove(pin);
                monitorVar.DeletePin();
                scene.validate();

                addPinFromVar(monitorVar, false);
                scene.validate();
            } catch (Exception e) {
                Exceptions.printStackTrace(e);
            }
        }
    }

    /**
     * Works in three phases against the current menuModel. First, each pin after the standard ones
     * that has no tree node is removed along with its edges. Next, root touch variables without a
     * main pin get all their pins, while the rest have each slot 0..ICO9 checked by checkTouchVar.
     * Last, Config variables without a pin get one and the others are checked for direction.
     * Matching works because copyTree kept the AFOPin references of surviving items.
     */
    private void checkPins() {
        boolean deleted = false;
        this.pinListPosition = 1;

        // Starting after the standard pins means the Prog pin is never examined or removed.
        for (int i = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS; i < pinList.size(); i++) {
            AFOPin newPin = pinList.get(i);
            DefaultMutableTreeNode node = findTreeNodeFromPin((DefaultMutableTreeNode) menuModel.getRoot(), newPin);
            if (node == null) {
                if (newPin == null) {
                    continue;
                }
                ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>) this.scene.findPinEdges(newPin, true, true);
                for (AFOEdge edge : edgeList) {
                    this.scene.removeEdge(edge);
                }
                ((AFONodeWidget) this.widget).removePin(newPin);
                updateNumberOfIO(newPin);
                this.pinList.remove(newPin);
                // Steps back because remove shifted the next pin into position i; without this,
                // that pin would be skipped.
                i--;
                scene.validate();
                deleted = true;

            }
        }

        ArrayList<MonitorTouchVariable> touchVarList = getTouchVarList((DefaultMutableTreeNode) menuModel.getRoot());

        // getTouchVarList looks only at root children, so the touch variables reconciled here are
        // those at root level.
        for (int i = 0; i < touchVarList.size(); i++) {
            if (touchVarList.get(i).pins[MonitorTouchVariable.MAIN_VAR_IDX] == null) {
                addPinFromVar(touchVarList.get(i), false);
            } else {
                for (int k = 0; k <= MonitorTouchVariable.ICO9_VAR_IDX; k++) {
                    checkTouchVar(touchVarList.get(i), k);
                }
            }

        }

        DefaultMutableTreeNode confNode = getConfigTreeNode();
        ArrayList<MonitorSingleVariableItem> configList = getConfigMenuVarList(confNode);
        for (int i = 0; i < configList.size(); i++) {

            MonitorSingleVariableItem monitorVar = configList.get(i);
            double varStep = Double.parseDouble(monitorVar.step);

            if (monitorVar.pin == null) {
                addPinFromVar(monitorVar, false);
            } else {
                checkSingleVar(monitorVar);
            }
        }

    }

    /**
     * Returns the type code, the common block data and the number of output pin names on the
     * widget, followed by 1.0 or 0.0 for manageStates. recalcChannels runs as a side effect; the
     * returned string does not use channels, but the lines getNodeConfigString builds do.
     */
    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        String retVal = "";
        retVal += Monitor_6 + " ";
        retVal += getCommonData();
        retVal += ((AFONodeWidget) this.widget).getModuleOUTPinNames().getChildren().size();

        if (manageStates) {
            retVal += " 1.0";
        } else {
            retVal += " 0.0";
        }
        recalcChannels();
        return retVal;
    }

    /**
     * Writes the States, Password, SimNofRows and nOfPins attributes, the whole tree under a
     * MainMenu element, and one SimTableRow element per simulation row with one attribute per
     * simModelColumns name. nOfPins counts both directions, Prog included. Pin positions inside
     * the tree are stored by serializeTreeNode as pinList indexes.
     */
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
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
                // Null cells, such as the PinID of standard rows, are written as a single space
                // and other cells through toString. PinID is therefore stored only in string form,
                // and deserializeNode does not read it back.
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
     * Restores manageStates, then the tree from MainMenu. For files that have TableRow elements
     * instead, it builds root-level single variables numbered 1, 2, 3 in file order. Pins are then
     * created from the tree in saved order, the password is parsed, and saved simulation values
     * are written into existing rows by position, with rows past the table's end skipped silently.
     * createCodici runs last.
     */
    @Override
    public void deserializeNode(Node node) throws Exception {
        try {
            // A missing attribute keeps the default true; any text other than true (ignoring case)
            // gives false.
            String states = SceneSerializer.getAttributeValue(node, "States");
            manageStates = states == null ? true : Boolean.parseBoolean(states);

        } catch (Exception ex) {
            manageStates = true;
        }

        int pinNumber = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();
        // The loop stops at the first MainMenu element, so TableRow elements are read only when
        // they come before it.
        for (Node element : SceneSerializer.getChildNode(node)) {
            if (element.getNodeName().equals("MainMenu")) {
                ((DefaultMutableTreeNode) menuModel.getRoot()).removeAllChildren();
                deserializeTree(element, root);
                break;
            }
            if (element.getNodeName().equals("TableRow")) {
                MonitorSingleVariableItem monitorVar = new MonitorSingleVariableItem();
                monitorVar.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                monitorVar.label[1] = SceneSerializer.getAttributeValue(element, "Label_2");
                monitorVar.maxVal = SceneSerializer.getAttributeValue(element, "Max");
                monitorVar.minVal = SceneSerializer.getAttributeValue(element, "Min");
                monitorVar.defVal = SceneSerializer.getAttributeValue(element, "Default");
                monitorVar.step = SceneSerializer.getAttributeValue(element, "Step");
                try {
                    // The older Integer flag maps to dataType 2 when true and to 0 otherwise.
                    boolean integer = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "Integer"));
                    if (integer) {
                        monitorVar.dataType = 2;
                    } else {
                        monitorVar.dataType = 0;
                    }
                } catch (Exception ex) {
                    monitorVar.dataType = 0;
                }
                try {
                    monitorVar.binaryType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "BinaryType"));
                } catch (Exception ex) {
                    monitorVar.binaryType = 0;
                }
                try {
                    monitorVar.allowsDelete = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "AllowDelete"));
                } catch (Exception ex) {
                    monitorVar.allowsDelete = true;
                }
                try {
                    monitorVar.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                } catch (Exception ex) {
                    monitorVar.program = 0;
                }
                try {
                    monitorVar.forceFront = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "ForceFront"));
                } catch (Exception ex) {
                    monitorVar.forceFront = false;
                }
                try {
                    monitorVar.suffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "mainVarSuffix"));
                } catch (Exception ex) {
                    monitorVar.suffixIndex = 0;
                }

                // Rows in this format get consecutive pin numbers from 1, which match the pinList
                // indexes they take after Prog at index 0.
                monitorVar.pinNumber = pinNumber++;
                root.add(new DefaultMutableTreeNode(monitorVar));
            }
        }
        menuModel.reload();

        // Pins are created fresh here from the pin numbers just restored into the tree.
        addPinsFromTree(true);
        String passwordStr = SceneSerializer.getAttributeValue(node, "Password");
        if (passwordStr != null) {
            try {
                // A non-numeric password leaves the previous value in place.
                password = Integer.parseInt(passwordStr);
            } catch (NumberFormatException ex) {

            }
        }

        checkSimTable();

        int row = 0;
        // Saved rows are matched to table rows by their order, not by label.
        for (Node element : SceneSerializer.getChildNode(node)) {
            if (element.getNodeName().equals("SimTableRow")) {
                String label = SceneSerializer.getAttributeValue(element, simModelColumns.Label.toString());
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

    /**
     * Recreates pins in ascending saved pin number. Each pass scans the root's non-menu nodes and
     * then the Config leaves for the first item that owns the number in counter, creates that pin
     * and restarts the scan. A touch variable can use up several consecutive numbers in one visit
     * when its slots are in order. The loop ends when a pass finds nothing, so saved numbers 1, 2,
     * 4 create only 1 and 2. Slots saved as -1 never match.
     */
    private void addPinsFromTree(boolean loadingFromFile) {
        ArrayList<DefaultMutableTreeNode> leafList = getTouchVarNodeList((DefaultMutableTreeNode) menuModel.getRoot());
        DefaultMutableTreeNode configNode = getConfigTreeNode();
        ArrayList<DefaultMutableTreeNode> configLeafList = getConfigMenuNodeList(configNode);
        leafList.addAll(configLeafList);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (menuModel.getRoot());

        // Add pins in the order of their saved pin numbers
        int counter = 1;
        boolean found;
        do {
            found = false;
            for (DefaultMutableTreeNode node : leafList) {

                MonitorBaseItem baseItem = (MonitorBaseItem) (node.getUserObject());
                if (baseItem instanceof MonitorTouchVariable) {

                    MonitorTouchVariable varTouch = (MonitorTouchVariable) baseItem;
                    for (int i = 0; i <= MonitorTouchVariable.ICO9_VAR_IDX; i++) {
                        if (varTouch.pinNumber[i] == counter) {
                            found = true;
                            addSinglePinFromTouchVar(node, i);
                            scene.validate();
                            counter++;
                        }
                    }
                    // A touch variable that matched nothing lets the scan go on to the next node;
                    // one that matched breaks out so the scan restarts from the first node.
                    if (!found) {
                        continue;
                    }
                } else if (baseItem instanceof MonitorSingleVariableItem) {
                    MonitorSingleVariableItem varSingle = (MonitorSingleVariableItem) baseItem;
                    if (varSingle.pinNumber == counter) {
                        addPinFromVar(varSingle, false);
                        scene.validate();
                        counter++;
                        found = true;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

                break;
            }
        } while (found);

    }

    /**
     * Returns false for commands not meant for this node. A command at the base address updates
     * the block configuration. Any other address maps to an output: with base 1000, address 1003
     * gives msgAddress 2 and pin OUT3. ADDRESS must be numeric. TOKEN3 is stored on the pin,
     * passed to targets and the chart, and written to the database as a float, with parse failures
     * logged.
     */
    @Override
    public boolean execCommand(ICmd cmd) throws Exception {
        // Check if the message is for this node
        if (isMsgForMe(cmd) == false) {
            return false; //Message not for me, IGNORE it
        }
        //message for me, now the message has to be interpreted
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) { //Update block configuration
            parseStandardBlockCmd(cmd);
        } else {
            //Read the received message and set pins
            String value = "";

            // The offset of 1 matches requestData, which polls output i at base + i.
            int msgAddress = Integer.parseInt(cmd.getValue("ADDRESS")) - addressList.get(0) - 1;
            value = cmd.getValue("TOKEN3");

            //Read all outputs
            if (msgAddress < getNofOutputPins()) {
                String output = "OUT" + (msgAddress + 1);
                setPinValue(output, value);
                try {
                    setTargetPinValue(output, value);
                } catch (Exception ex) {
                    Logger.getLogger(MonitorNode_2.class.getName()).log(Level.SEVERE, ex.getStackTrace().toString());
                }
                sendValueToChart(output, value); //Send value to chart if present
                try {
                    AFOPin pin = getPinByID(output);
                    if (pin != null) {
                        updateDB(Float.parseFloat(value), 3, output); //Update data base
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

    /**
     * Renumbers every pin in pinList order, with inputs starting at IN0 and outputs at OUT1,
     * because the counters start from NUM_DEFAULT_IN_PINS (0) and NUM_DEFAULT_OUT_PINS (1).
     */
    private void reassignPinID() {
        int inNumber = this.NUM_DEFAULT_IN_PINS;
        int outNumber = this.NUM_DEFAULT_OUT_PINS;
        for (AFOPin pin : pinList) {
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_INPUT)) {
                pin.setPinIDString("IN" + inNumber++);
            } else {
                pin.setPinIDString("OUT" + outNumber++);
            }
        }
    }

    /**
     * Sets each variable's channel to its pin's position in the list of pins of the same
     * direction: inputs in the first pass, outputs in the second. Inputs [A, B, C] give channels
     * 0, 1 and 2. A touch variable's slot is found with GetSubIndexFromPin. Pins without a tree
     * node are reported on standard output and skipped, but they still hold their position, so
     * later channels do not shift.
     */
    private void recalcChannels() {
        int i;
        int subIndex;
        AFOPin pin;
        boolean input = true;
        MonitorBaseItem baseItem;
        MonitorTouchVariable item;
        MonitorSingleVariableItem item2;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (menuModel.getRoot());

        // first pass inputs, second pass outputs
        for (int j = 0; j < 2; j++) {
            ArrayList<AFOPin> list = getPinListByType(input);

            for (i = 0; i < list.size(); i++) {
                pin = list.get(i);
                if (pin == null) {
                    System.out.println("recalcChannels - PIN non trovato input:" + input + " indice:" + i);
                } else {
                    DefaultMutableTreeNode node = findTreeNodeFromPin(root, pin);
                    if (node == null) {
                        System.out.println("recalcChannels - Nodo albero non trovato input:" + input + " indice:" + i);
                    } else {
                        baseItem = (MonitorBaseItem) (node.getUserObject());
                        if (baseItem.itemType == MonitorBaseItem.monitorVarTypes.TouchVariable) {
                            item = (MonitorTouchVariable) baseItem;
                            subIndex = item.GetSubIndexFromPin(pin);
                            if (node == null) {
                                System.out.println("recalcChannels - SubIndex non trovato input:" + input + " indice:" + i);
                            } else {
                                item.channel[subIndex] = i;
                            }
                        } else if (baseItem.itemType == MonitorBaseItem.monitorVarTypes.Variable) {
                            item2 = (MonitorSingleVariableItem) baseItem;
                            item2.channel = i;
                        }
                    }
                }
            }
            input = false;
        }
    }

    /**
     * When the kernel is connected and no queued send is running, queues one get command per
     * output pin at addresses base+1 to base+N and sends them. With base 1000 and 3 outputs these
     * are 1001, 1002 and 1003, which execCommand maps back to OUT1..OUT3. The base address itself
     * is not polled, and addressList must hold at least N+1 entries.
     */
    @Override
    public void requestData() throws Exception {
        String msg;
        if (kernel != null && kernel.isConnected()) {
            if (sendingCommandQueue == false) {
                commandQueue.clear();
                for (int i = 1; i <= getNofOutputPins(); i++) {
                    msg = "<BL get " + addressList.get(i) + " >";
                    commandQueue.add(msg);
                }
                sendMessageQueue(false);
            } else {
                JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Renumbers every pin in pinList order from IN1 and OUT1. For each pin owned by a tree item,
     * it writes the pin's index and new channel into the single slot touchVarIndex. Every owning
     * item is cast to MonitorTouchVariable, so a pin owned by a single variable would throw
     * ClassCastException.
     */
    private void reassignTouchPinID(int touchVarIndex) {
        int inNumber = 1;
        int outNumber = 1;
        int channel = 0;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (menuModel.getRoot());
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
                MonitorTouchVariable monitorVar = ((MonitorTouchVariable) node.getUserObject());
                monitorVar.pinNumber[touchVarIndex] = pinList.indexOf(pin);
                monitorVar.channel[touchVarIndex] = channel;
            }

        }
    }

    /**
     * Creates one pin named label with the id IN<pinIDNumber> or OUT<pinIDNumber> and a new scene
     * pin id. It sets this node as parent and adds the pin to the widget, to the end of pinList
     * and to the scene. Callers pass the counter they just incremented, so the pin IDs stay in
     * step with numberOfInputs and nOfOut, and the new pin's pinList index is the last one.
     */
    private AFOPin addIOPin(boolean isInput, String label, int pinIDNumber, int touchVarIdx) {
        String pinLabel = label;
        AFOPin newPin;

        if (isInput) {
            // add input pin
            String pinID = "pin" + (scene.pinIDCounter += 1);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("IN" + pinIDNumber);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));

        } else { // output pin
            String pinID = "pin" + (scene.pinIDCounter += 1);
            newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setParentNode(this);
            newPin.setPinIDString("OUT" + pinIDNumber);
            newPin.setWidget(((AFONodeWidget) this.widget).addPin(newPin));

        }
        this.pinList.add(newPin);
        getScene().addPin(this, newPin);
        this.getScene().revalidate();
        return newPin;
    }

    /**
     * Recursively builds the configuration lines for parentNode. At the root it first emits one
     * line with 2 after the address for each root touch variable. Each child menu then takes the
     * next menuID, skipping 4, and emits a line with 1, its ID minus one and its parent's ID minus
     * one, except the menu reaching ID 3. Variables inside a menu emit a line with 0; root-level
     * single variables emit nothing. The counters are shared fields, so getVarConfiguration resets
     * them first.
     */
    private String getNodeConfigString(DefaultMutableTreeNode parentNode) {
        String retVal = "";
        int myMenuID = menuID;
        int myParentID = parentMenuID;

        if (parentNode.isRoot()) {
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
                MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
                if (!nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                    if (nodeType.equals(MonitorBaseItem.monitorVarTypes.TouchVariable)) {
                        MonitorTouchVariable monitorVar = (MonitorTouchVariable) (node.getUserObject());

                        // Spaces in labels become underscores so that each label stays a single
                        // space-separated field of the command line.
                        retVal += "<BL set " + addressList.get(0) + " 2 " + monitorVar.label[0].replace(' ', '_') + " " + monitorVar.label[1].replace(' ', '_') + " ";
                        retVal += monitorVar.minVal + " " + monitorVar.maxVal + " " + monitorVar.step + " " + monitorVar.defVal + " " + monitorVar.dataType + " ";
                        retVal += monitorVar.channel[MonitorTouchVariable.MAIN_VAR_IDX] + " "; // primo pin
                        retVal += (monitorVar.useSubVar ? 1 : 0) + " ";
                        retVal += monitorVar.channel[MonitorTouchVariable.SUB_VAR_IDX] + " "; // secondo pin: setpoint
                        retVal += (monitorVar.useMiniVar ? 1 : 0) + " ";
                        retVal += monitorVar.channel[MonitorTouchVariable.MINI_VAR_IDX] + " "; // terzo pin: miniview
                        retVal += (monitorVar.showSwitchOnTile ? 1 : 0) + " ";
                        retVal += monitorVar.switchIco + " ";
                        // Nine icon blocks, each made of the use flag, the on and off types and
                        // colours, IconsType and the channel. The five basic icons add a
                        // force-front flag after the use flag; the four extended icons add their
                        // label and combo items after the channel.
                        for (int idx = 0; idx < 9; idx++) {
                            retVal += (monitorVar.useIcons[idx] ? 1 : 0) + " ";
                            if (idx < 5) {
                                retVal += (monitorVar.icoForceFront[idx] ? 1 : 0) + " ";
                            }
                            retVal += monitorVar.iconTypeOn[idx] + " ";
                            retVal += monitorVar.iconColorOn[idx] + " ";
                            retVal += monitorVar.iconTypeOff[idx] + " ";
                            retVal += monitorVar.iconColorOff[idx] + " ";
                            retVal += monitorVar.IconsType[idx] + " ";
                            retVal += monitorVar.channel[MonitorTouchVariable.ICO1_VAR_IDX + idx] + " ";
                            if (idx > 4) {
                                retVal += monitorVar.extendedIcoLabels[idx - 5].replace(' ', '_') + " ";
                            }
                            if (idx > 4) {
                                retVal += monitorVar.comboItems[idx - 5].replace(' ', '_') + " ";
                            }
                        }
                        retVal += monitorVar.program + " ";
                        retVal += monitorVar.suffixIndex + " ";
                        retVal += monitorVar.miniVarSuffixIndex + " ";
                        retVal += " >\r\n";
                    }
                }
            }
        }

        // menu ID 4 is skipped
        if (myMenuID == 4) {
            myMenuID = 5;
        }
        // A menu is emitted with ID menuID-1, so myMenuID drops by one to give its variables the
        // same number. Variables inside the first root menu (Config, reached at menuID 3 and not
        // emitted) report 2. A menu inside it reaches 5 after 4 is skipped and is emitted as 4
        // with parent 2.
        myMenuID--;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) parentNode.getChildAt(i));
            MonitorBaseItem.monitorVarTypes nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();
            if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                menuID++;
                if (menuID == 4) {
                    menuID = 5;
                }

                if (menuID != 3) {
                    retVal += "<BL set " + addressList.get(0) + " 1 " + (((MonitorBaseItem) (node.getUserObject())).label[0]).replace(' ', '_') + " "
                            + (((MonitorBaseItem) (node.getUserObject())).label[1]).replace(' ', '_') + " "
                            + (menuID - 1) + " " + (myParentID - 1) + " ";
                    if (((MonitorMenuItem) (node.getUserObject())).passwordProtected) {
                        retVal += "1 ";
                    } else {
                        retVal += "0 ";
                    }

                    // Menu extra field: program is shifted to bit 2 and up, so program 3 gives 12,
                    // and the low two bits stay 0.
                    int extraConfig = 0;
                    // add extra information (Program) from bit 2
                    extraConfig |= ((MonitorBaseItem) (node.getUserObject())).program << 2;
                    retVal += "" + extraConfig + " ";

                    retVal += ">\r\n";
                }

                // parentMenuID carries this menu's ID into the recursion and is restored
                // afterwards, so the next sibling menu still reports the same parent.
                parentMenuID = menuID;
                retVal += getNodeConfigString(node);
                parentMenuID = myParentID;

            } else if (nodeType.equals(MonitorBaseItem.monitorVarTypes.Variable)) {
                MonitorSingleVariableItem monitorVar = (MonitorSingleVariableItem) (node.getUserObject());
                if (!parentNode.isRoot()) {

                    retVal += "<BL set " + addressList.get(0) + " 0 " + monitorVar.label[0].replace(' ', '_') + " " + monitorVar.label[1].replace(' ', '_') + " ";
                    retVal += monitorVar.minVal + " " + monitorVar.maxVal + " " + monitorVar.step + " " + monitorVar.defVal + " ";
                    retVal += monitorVar.channel + " ";

                    // Variable extra field: dataType in the low bits, program from bit 2,
                    // binaryType from bit 8 and forceFront at bit 15. dataType 2, program 1 and
                    // binaryType 3 with forceFront set give 2 | 4 | 768 | 32768 = 33542.
                    int extraConfig = 0;
                    extraConfig = monitorVar.dataType;
                    extraConfig |= monitorVar.binaryType << 8;
                    if (monitorVar.forceFront) {
                        extraConfig |= 1 << 15;
                    }

                    // add extra information (Program) from bit 2
                    extraConfig |= monitorVar.program << 2;
                    retVal += "" + extraConfig + " ";

                    if (parentNode.isRoot()) {
                        retVal += "0";
                    } else {
                        retVal += "" + myMenuID;
                    }
                    retVal += " " + monitorVar.dataType + " ";

                    retVal += "" + monitorVar.suffixIndex + " ";

                    retVal += " >\r\n";
                }
            }
        }
        return retVal;
    }

    /**
     * Resets the menu counters, builds the tree lines, then appends two more set lines: the packed
     * password at base + MAX_NUM_VAR + 1 and defaultLanguage at the next address. With base 1000
     * these are 1201 and 1202.
     */
    public String getVarConfiguration() {
        String retVal = "";
        menuID = FIRST_MENU_ID;
        parentMenuID = 0;
        retVal = getNodeConfigString((DefaultMutableTreeNode) menuModel.getRoot());
        int baseAddr = addressList.get(0) + MAX_NUM_VAR + 1;
        retVal += "<BL set ";
        retVal += baseAddr + " ";
        retVal += password;
        retVal += ">\r\n";
        baseAddr++;
        retVal += "<BL set ";
        if (boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2)
                || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017)) {
            retVal += baseAddr + " ";
        } else {
            retVal += baseAddr + " ";
        }
        retVal += defaultLanguage + " ";
        retVal += ">\r\n";
        baseAddr++;

        return retVal;
    }
    // SIMULATION PART

    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    /**
     * Runs the parent's setup first, then gives this node a fresh SimTimer.
     */
    @Override
    public void initSimulation() {
        super.initSimulation();
        simInputTimer = new GenericNode.SimTimer();
    }

    /**
     * Maps a stored type name back to its enum by comparing toString values; an unknown name or
     * null falls back to Costant.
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
     * Computes one waveform value per simulation row from its type, amplitude, offset and period.
     * Rows for standard pins (index below NUM_DEFAULT_OUT_PINS) write into the node's simulation
     * data and refresh the outputs. Other rows push the value to the AFOPin in their PinID cell.
     * Every numeric cell must parse as a double, or the call throws.
     */
    @Override
    public void simulate() {
        super.simulate();
        SimInputFrame.SIM_IN_TYPES rowType;
        double amp;
        double offset;
        double period;
        double x;

        for (int i = 0; i < simTableModel.getRowCount(); i++) {
            rowType = getTypeFromString(simTableModel.getValueAt(i, simModelColumns.Type.ordinal()).toString());
            amp = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Amplitude.ordinal()).toString());
            offset = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Offset.ordinal()).toString());
            period = Double.parseDouble(simTableModel.getValueAt(i, simModelColumns.Period.ordinal()).toString());
            x = waveGenerator(rowType, period, amp, offset);
            if (i < this.NUM_DEFAULT_OUT_PINS) {
                GenericNode.SimData data = GetMData(i);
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
     * Shows the frame on a copy of simTableModel with the PinID column hidden. Edits reach
     * simTableModel only when simDialogClosed copies them back, which actionPerformed does for the
     * exit button.
     */
    @Override
    public void showSimulationDialog() {
        simMultiInFrame.cleanTable();
        DefaultTableModel dialogTable = new DefaultTableModel(new Object[][]{}, new Object[]{"Label", "Type", "Amplitude", "Offset", "Period", "PinID"});
        simTableCopy(dialogTable, this.simTableModel);
        simMultiInFrame.table.setModel(dialogTable);
        simMultiInFrame.setupCombo();
        simMultiInFrame.hideColumn(simModelColumns.PinID.ordinal());
        simMultiInFrame.setVisible(true);
    }

    /**
     * Copies the frame's table back over simTableModel, replacing all of its rows.
     */
    @Override
    protected void simDialogClosed() {
        DefaultTableModel dialogTable = (DefaultTableModel) simMultiInFrame.table.getModel();
        simTableCopy(simTableModel, dialogTable);
    }

    /**
     * Writes each child of treeNode as a Var, VarTouch or Menu element and recurses into menus, so
     * the XML nests like the tree. Pin positions are saved as pinList indexes, or -1 for a missing
     * pin, and deserializeTree reads them back into pinNumber for addPinsFromTree. Attribute
     * names, including the spelling USeMiniVar, must match what deserializeTree reads, or saved
     * files stop loading those values.
     */
    private void serializeTreeNode(Document doc, Element xmlNode, DefaultMutableTreeNode treeNode) {

        MonitorBaseItem item;
        int childCount = treeNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            DefaultMutableTreeNode child = ((DefaultMutableTreeNode) treeNode.getChildAt(i));
            item = (MonitorBaseItem) child.getUserObject();

            if (item.getType().equals(MonitorBaseItem.monitorVarTypes.Variable)) {
                MonitorSingleVariableItem monitorVar = (MonitorSingleVariableItem) item;
                Element varXML = doc.createElement("Var");
                SceneSerializer.setAttribute(doc, varXML, "Label", monitorVar.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", monitorVar.label[1]);
                SceneSerializer.setAttribute(doc, varXML, "MaxVal", monitorVar.maxVal);
                SceneSerializer.setAttribute(doc, varXML, "MinVal", monitorVar.minVal);
                SceneSerializer.setAttribute(doc, varXML, "Default", monitorVar.defVal);
                SceneSerializer.setAttribute(doc, varXML, "Step", monitorVar.step);
                SceneSerializer.setAttribute(doc, varXML, "DataType", monitorVar.dataType + "");
                SceneSerializer.setAttribute(doc, varXML, "BinaryType", monitorVar.binaryType + "");
                SceneSerializer.setAttribute(doc, varXML, "Program", monitorVar.program + "");
                SceneSerializer.setAttribute(doc, varXML, "pinID", pinList.indexOf(monitorVar.pin) + "");
                SceneSerializer.setAttribute(doc, varXML, "ForceFront", monitorVar.forceFront + "");
                SceneSerializer.setAttribute(doc, varXML, "AllowDelete", monitorVar.allowsDelete + "");
                SceneSerializer.setAttribute(doc, varXML, "mainVarSuffix", monitorVar.suffixIndex + "");

                xmlNode.appendChild(varXML);
            } else if (item.getType().equals(MonitorBaseItem.monitorVarTypes.TouchVariable)) {
                MonitorTouchVariable monitorVar = (MonitorTouchVariable) item;
                Element varXML = doc.createElement("VarTouch");
                SceneSerializer.setAttribute(doc, varXML, "Label", monitorVar.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", monitorVar.label[1]);
                SceneSerializer.setAttribute(doc, varXML, "MaxVal", monitorVar.maxVal);
                SceneSerializer.setAttribute(doc, varXML, "MinVal", monitorVar.minVal);
                SceneSerializer.setAttribute(doc, varXML, "Default", monitorVar.defVal);
                SceneSerializer.setAttribute(doc, varXML, "Step", monitorVar.step);
                SceneSerializer.setAttribute(doc, varXML, "DataType", monitorVar.dataType + "");
                SceneSerializer.setAttribute(doc, varXML, "BinaryType", monitorVar.binaryType + "");
                SceneSerializer.setAttribute(doc, varXML, "Program", monitorVar.program + "");
                SceneSerializer.setAttribute(doc, varXML, "AllowDelete", monitorVar.allowsDelete + "");
                SceneSerializer.setAttribute(doc, varXML, "mainVarSuffix", monitorVar.suffixIndex + "");
                SceneSerializer.setAttribute(doc, varXML, "miniVarSuffix", monitorVar.miniVarSuffixIndex + "");
                SceneSerializer.setAttribute(doc, varXML, "showSwitch", monitorVar.showSwitchOnTile + "");
                SceneSerializer.setAttribute(doc, varXML, "switchIndex", monitorVar.switchIco + "");

                Element pinXML = doc.createElement("Pins");
                // One PIN element is written for every slot 0..ICO9, used or not, so on load each
                // ID names an existing slot.
                for (int j = 0; j <= MonitorTouchVariable.ICO9_VAR_IDX; j++) {
                    Element ele = doc.createElement("PIN");
                    SceneSerializer.setAttribute(doc, ele, "ID", "" + j);
                    if (monitorVar.pins[j] == null) {
                        SceneSerializer.setAttribute(doc, ele, "PinID", "-1");
                    } else {
                        SceneSerializer.setAttribute(doc, ele, "PinID", "" + pinList.indexOf(monitorVar.pins[j]));
                    }

                    pinXML.appendChild(ele);
                }
                varXML.appendChild(pinXML);

                Element iconsXML = doc.createElement("Icons");
                // An Icon element is written for every useIcons entry; AsOutput holds the integer
                // IconsType, not a boolean.
                for (int j = 0; j < monitorVar.useIcons.length; j++) {
                    Element ele = doc.createElement("Icon");
                    SceneSerializer.setAttribute(doc, ele, "ID", "" + j); // for everyone
                    SceneSerializer.setAttributeBool(doc, ele, "Use", monitorVar.useIcons[j]);   // for everyone
                    SceneSerializer.setAttribute(doc, ele, "AsOutput", "" + monitorVar.IconsType[j]); // for everyone
                    SceneSerializer.setAttribute(doc, ele, "IconTypeON", "" + monitorVar.iconTypeOn[j]); // for everyone
                    SceneSerializer.setAttribute(doc, ele, "IconTypeOFF", "" + monitorVar.iconTypeOff[j]); // for everyone
                    SceneSerializer.setAttribute(doc, ele, "IconColorON", "" + monitorVar.iconColorOn[j]); // for everyone
                    SceneSerializer.setAttribute(doc, ele, "IconColorOFF", "" + monitorVar.iconColorOff[j]); // for everyone
                    if (j > 4) {
                        SceneSerializer.setAttribute(doc, ele, "ComboItems", monitorVar.comboItems[j - 5]);
                        SceneSerializer.setAttribute(doc, ele, "Label", monitorVar.extendedIcoLabels[j - 5]);

                    } else {
                        SceneSerializer.setAttributeBool(doc, ele, "forceFront", monitorVar.icoForceFront[j]);   // first 5 only
                    }
                    iconsXML.appendChild(ele);
                }
                varXML.appendChild(iconsXML);

                SceneSerializer.setAttributeBool(doc, varXML, "UseSubVar", monitorVar.useSubVar);
                SceneSerializer.setAttributeBool(doc, varXML, "USeMiniVar", monitorVar.useMiniVar);

                xmlNode.appendChild(varXML);
            } else if (item.getType().equals(MonitorBaseItem.monitorVarTypes.Menu)) {
                MonitorMenuItem monitorVar = (MonitorMenuItem) item;
                Element varXML = doc.createElement("Menu");
                SceneSerializer.setAttribute(doc, varXML, "Label", monitorVar.label[0]);
                SceneSerializer.setAttribute(doc, varXML, "Label2", monitorVar.label[1]);
                if (((MonitorMenuItem) item).passwordProtected) {
                    SceneSerializer.setAttribute(doc, varXML, "Password", "1");
                } else {
                    SceneSerializer.setAttribute(doc, varXML, "Password", "0");
                }

                SceneSerializer.setAttribute(doc, varXML, "Program", monitorVar.program + "");

                SceneSerializer.setAttribute(doc, varXML, "AllowDelete", monitorVar.allowsDelete + "");

                serializeTreeNode(doc, varXML, child);

                xmlNode.appendChild(varXML);
            }

        }
    }

    /**
     * Rebuilds tree nodes under treeNode from Var, VarTouch and Menu elements in file order,
     * recursing into Menu elements; other element names are ignored. Most attributes fall back to
     * defaults when missing or malformed. A Var's pinID and the IDs and PinIDs of touch PIN and
     * Icon elements have no fallback, so a bad value aborts the load with NumberFormatException.
     * Pins are not created here.
     */
    private void deserializeTree(Node xmlNode, DefaultMutableTreeNode treeNode) {

        for (Node element : SceneSerializer.getChildNode(xmlNode)) {
            switch (element.getNodeName()) {
                case "Var":
                    MonitorSingleVariableItem monitorVar = new MonitorSingleVariableItem();
                    monitorVar.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                    monitorVar.label[1] = SceneSerializer.getAttributeValue(element, "Label2");
                    monitorVar.maxVal = SceneSerializer.getAttributeValue(element, "MaxVal");
                    monitorVar.minVal = SceneSerializer.getAttributeValue(element, "MinVal");
                    monitorVar.defVal = SceneSerializer.getAttributeValue(element, "Default");
                    monitorVar.step = SceneSerializer.getAttributeValue(element, "Step");
                    try {
                        monitorVar.dataType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "DataType"));
                    } catch (Exception ex) {
                        monitorVar.dataType = 0;
                    }
                    try {
                        monitorVar.binaryType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "BinaryType"));
                    } catch (Exception ex) {
                        monitorVar.binaryType = 0;
                    }
                    try {
                        monitorVar.allowsDelete = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "AllowDelete"));
                    } catch (Exception ex) {
                        monitorVar.allowsDelete = true;
                    }
                    try {
                        monitorVar.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                    } catch (Exception ex) {
                        monitorVar.program = 0;
                    }
                    try {
                        monitorVar.forceFront = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "ForceFront"));
                    } catch (Exception ex) {
                        monitorVar.forceFront = false;
                    }
                    try {
                        monitorVar.suffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "mainVarSuffix"));
                    } catch (Exception ex) {
                        monitorVar.suffixIndex = 0;
                    }

                    monitorVar.pinNumber = Integer.parseInt(SceneSerializer.getAttributeValue(element, "pinID"));
                    treeNode.add(new DefaultMutableTreeNode(monitorVar));
                    break;
                case "VarTouch":
                    MonitorTouchVariable monitorVarTouch = new MonitorTouchVariable();
                    monitorVarTouch.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                    monitorVarTouch.label[1] = SceneSerializer.getAttributeValue(element, "Label2");
                    monitorVarTouch.maxVal = SceneSerializer.getAttributeValue(element, "MaxVal");
                    monitorVarTouch.minVal = SceneSerializer.getAttributeValue(element, "MinVal");
                    monitorVarTouch.defVal = SceneSerializer.getAttributeValue(element, "Default");
                    monitorVarTouch.step = SceneSerializer.getAttributeValue(element, "Step");
                    try {
                        monitorVarTouch.showSwitchOnTile = SceneSerializer.getAttributeBoolean(element, "showSwitch");
                    } catch (Exception ex) {
                        monitorVarTouch.showSwitchOnTile = false;
                    }
                    try {
                        monitorVarTouch.switchIco = Integer.parseInt(SceneSerializer.getAttributeValue(element, "switchIndex"));
                    } catch (Exception ex) {
                        monitorVarTouch.switchIco = 0;
                    }
                    try {
                        monitorVarTouch.dataType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "DataType"));
                    } catch (Exception ex) {
                        monitorVarTouch.dataType = 0;
                    }
                    try {
                        monitorVarTouch.binaryType = Integer.parseInt(SceneSerializer.getAttributeValue(element, "BinaryType"));
                    } catch (Exception ex) {
                        monitorVarTouch.binaryType = 0;
                    }
                    try {
                        monitorVarTouch.allowsDelete = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "AllowDelete"));
                    } catch (Exception ex) {
                        monitorVarTouch.allowsDelete = true;
                    }
                    try {
                        monitorVarTouch.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                    } catch (Exception ex) {
                        monitorVarTouch.program = 0;
                    }
                    try {
                        monitorVarTouch.miniVarSuffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "miniVarSuffix"));
                    } catch (Exception ex) {
                        monitorVarTouch.miniVarSuffixIndex = 0;
                    }

                    try {
                        monitorVarTouch.suffixIndex = Integer.parseInt(SceneSerializer.getAttributeValue(element, "mainVarSuffix"));
                    } catch (Exception ex) {
                        monitorVarTouch.suffixIndex = 0;
                    }

                    for (Node subEle : SceneSerializer.getChildNode(element)) {
                        switch (subEle.getNodeName()) {
                            case "Pins":
                                for (Node pinEle : SceneSerializer.getChildNode(subEle)) {
                                    if (pinEle.getNodeName().equals("PIN")) {
                                        // The ID attribute chooses the slot, so PIN elements may
                                        // come in any order, but an ID outside the pinNumber array
                                        // throws.
                                        int idx = Integer.parseInt(SceneSerializer.getAttributeValue(pinEle, "ID"));

                                        monitorVarTouch.pinNumber[idx] = Integer.parseInt(SceneSerializer.getAttributeValue(pinEle, "PinID"));
                                    }
                                }
                                break;
                            case "Icons":
                                for (Node pinEle : SceneSerializer.getChildNode(subEle)) {
                                    if (pinEle.getNodeName().equals("Icon")) {
                                        int idx = Integer.parseInt(SceneSerializer.getAttributeValue(pinEle, "ID"));
                                        monitorVarTouch.useIcons[idx] = SceneSerializer.getAttributeBoolean(pinEle, "Use");

                                        String attribute = "";
                                        attribute = SceneSerializer.getAttributeValue(pinEle, "AsOutput");
                                        try {
                                            monitorVarTouch.IconsType[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            monitorVarTouch.IconsType[idx] = 0;
                                        }
                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconTypeON");
                                        try {
                                            monitorVarTouch.iconTypeOn[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            monitorVarTouch.iconTypeOn[idx] = 0;
                                        }

                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconTypeOFF");
                                        try {
                                            monitorVarTouch.iconTypeOff[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            monitorVarTouch.iconTypeOff[idx] = 0;
                                        }

                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconColorON");
                                        try {
                                            monitorVarTouch.iconColorOn[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            // A missing or malformed ON colour defaults to 1; the
                                            // other icon fields default to 0.
                                            monitorVarTouch.iconColorOn[idx] = 1;
                                        }
                                        attribute = SceneSerializer.getAttributeValue(pinEle, "IconColorOFF");
                                        try {
                                            monitorVarTouch.iconColorOff[idx] = Integer.parseInt(attribute);
                                        } catch (Exception ex) {
                                            monitorVarTouch.iconColorOff[idx] = 0;

                                        }

                                        if (idx > 4) {
                                            attribute = SceneSerializer.getAttributeValue(pinEle, "Label");
                                            try {
                                                monitorVarTouch.extendedIcoLabels[idx - 5] = attribute;
                                            } catch (Exception ex) {
                                                monitorVarTouch.extendedIcoLabels[idx - 5] = "Label";

                                            }
                                            attribute = SceneSerializer.getAttributeValue(pinEle, "ComboItems");
                                            try {
                                                monitorVarTouch.comboItems[idx - 5] = attribute;
                                            } catch (Exception ex) {
                                                monitorVarTouch.comboItems[idx - 5] = "1,2,3,4";
                                            }
                                        } else {
                                            try {
                                                monitorVarTouch.icoForceFront[idx] = SceneSerializer.getAttributeBoolean(pinEle, "forceFront");
                                            } catch (Exception ex) {
                                                monitorVarTouch.icoForceFront[idx] = false;

                                            }

                                        }

                                    }
                                }
                                break;
                        }
                    }
                    monitorVarTouch.useSubVar = SceneSerializer.getAttributeBoolean(element, "UseSubVar");
                    monitorVarTouch.useMiniVar = SceneSerializer.getAttributeBoolean(element, "USeMiniVar");
                    treeNode.add(new DefaultMutableTreeNode(monitorVarTouch));
                    break;
                case "Menu":
                    MonitorMenuItem monitorVar1 = new MonitorMenuItem();
                    monitorVar1.label[0] = SceneSerializer.getAttributeValue(element, "Label");
                    monitorVar1.label[1] = SceneSerializer.getAttributeValue(element, "Label2");

                    DefaultMutableTreeNode menuNode = new DefaultMutableTreeNode(monitorVar1);
                    try {
                        // Only the text 1 marks the menu as password protected; any failure while
                        // reading the attribute gives false.
                        monitorVar1.passwordProtected = SceneSerializer.getAttributeValue(element, "Password").equals("1");
                    } catch (Exception ex) {
                        monitorVar1.passwordProtected = false;
                    }
                    try {
                        monitorVar1.program = Integer.parseInt(SceneSerializer.getAttributeValue(element, "Program"));
                    } catch (Exception ex) {
                        monitorVar1.program = 0;
                    }
                    try {
                        monitorVar1.allowsDelete = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "AllowDelete"));
                    } catch (Exception ex) {
                        monitorVar1.allowsDelete = true;
                    }

                    deserializeTree(element, menuNode);

                    treeNode.add(menuNode);
                    break;
            }

        }
    }

}
