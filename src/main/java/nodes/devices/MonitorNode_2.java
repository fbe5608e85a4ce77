/*
 * Models a monitor device block on the editing scene. It has a fixed bank of 11 output and 8 input
 * pins, plus a user-edited menu tree whose variable leaves each get one extra pin: an input when
 * the variable's step is 0 and an output otherwise. Edits happen on a copy of menuModel inside
 * MonitorDialog_5; when they are accepted, checkPins brings pinList and the widget in line with
 * the tree, checkSimTable does the same for the simulation rows, and reassignPinID renumbers
 * IN/OUT IDs and per-variable channels from list order. serializeNode and deserializeNode persist
 * the tree, password, state flag and simulation rows as XML, getVarConfiguration turns the tree
 * into "<BL set ...>" lines addressed from addressList's first entry, and execCommand routes
 * incoming values at higher addresses to output pins. menuModel, pinList, simTableModel and the
 * pin counters are shared by all these steps, and the fixed pins must stay at the front of pinList
 * because every index calculation offsets past them.
 */
package nodes.devices;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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

public class MonitorNode_2 extends DeviceNode implements ActionListener
{

    /**
     * Number of fixed output pins made by addStandardPins (11 once it has run); it marks where
     * variable rows start in simTableModel and, added to NUM_DEFAULT_IN_PINS, where variable pins
     * start in pinList.
     */
    private int NUM_DEFAULT_OUT_PINS = 0;
    /**
     * Number of fixed input pins made by addStandardPins (8); added to NUM_DEFAULT_OUT_PINS it
     * gives 19, the offset used when placing variable pins.
     */
    private int NUM_DEFAULT_IN_PINS = 0;
    private BoardsTypesAndDescription.BoardType boardType;
    private final String type;
    /**
     * Six 2-bit combo selections packed into bits 0-11 by getNewPasswordFromDialog and unpacked by
     * setComboPassword; getVarConfiguration writes it unchanged and serializeNode saves it as the
     * Password attribute.
     */
    Integer  password = 0;
    /**
     * Current output pin count. The 13 set here is replaced by 11 in addStandardPins; after that,
     * each output variable pin raises it and each removed one lowers it, and simulate iterates
     * over this many outputs.
     */
    int nOfOut = 13;
    /**
     * Running menu counter for getNodeConfigString; getVarConfiguration resets it to FIRST_MENU_ID
     * before each pass, so its value between passes carries no meaning.
     */
    private int menuID = 3;
    /**
     * ID of the menu whose children getNodeConfigString is currently writing; it is set to a
     * menu's ID before recursing into that menu and restored afterwards.
     */
    private int parentMenuID = 0;
    Integer nOfinChannel = 1;
    /**
     * The committed menu tree. Every node holds either a MonitorMenuItem or a
     * MonitorSingleVariableItem, as copyNode requires. The properties dialog edits only a deep
     * copy, and this field is replaced by a copy of the dialog's tree when changes are accepted.
     */
    DefaultTreeModel menuModel; 
    /**
     * Chrono names, one row per chrono panel: column 0 holds the first language and column 1 the
     * second. getVarConfiguration writes all first-language names before all second-language
     * names.
     */
    private String[][] crono_labels =
    {
        {"Crono1",
            "Chrono1"},
        {"Crono2",
            "Chrono2"},
        {"Crono3",
            "Chrono3"},
        {"Crono4",
            "Chrono4"}
    };
    /**
     * Chrono levels, one row of nine strings per chrono panel, in the column order given by
     * labels; they are exchanged only with the dialog panels and are kept as text without numeric
     * checks.
     */
    private String[][] levels =
    {
        {"0",
            "100",
            "0.5",
            "5",
            "16",
            "20",
            "35",
            "30",
            "26"},
        {"0",
            "100",
            "0.5",
            "5",
            "16",
            "20",
            "35",
            "30",
            "26"},
        {"0",
            "100",
            "0.5",
            "5",
            "16",
            "20",
            "35",
            "30",
            "26"},
        {"0",
            "100",
            "0.5",
            "5",
            "16",
            "20",
            "35",
            "30",
            "26"}
    };
    /**
     * Names the nine columns of each levels row, index for index.
     */
    String[] labels = new String[]
    {
        "Min",
        "Max",
        "Step",
        "L1Winter",
        "L2Winter",
        "L3Winter",
        "L1Summer",
        "L2Summer",
        "L3Summer"
    };
    /**
     * Written as the value on the last line of getVarConfiguration.
     */
    private Integer defaultLanguage = 0;
    /**
     * Starting value of menuID; with 1 here the first menu met gets ID 2, for which
     * getNodeConfigString writes no menu line of its own.
     */
    private int FIRST_MENU_ID = 1;
    /**
     * Size of the variable address block: the password goes to base address + MAX_NUM_VAR + 1, and
     * the chrono names and language follow it.
     */
    public final static Integer MAX_NUM_VAR = 120;
    public final static Integer MAX_NUM_MENU = 20;
    /**
     * Mirrors chkUseStates; it is saved as the States attribute and ends the getConfigString
     * output as " 1.0" or " 0.0".
     */
    Boolean manageStates = true;
    /**
     * Simulation settings. The first NUM_DEFAULT_OUT_PINS rows belong to the fixed outputs in pin
     * order and carry a null PinID; the rest belong to output variables in tree order and carry
     * the variable's AFOPin in the PinID column.
     */
    private DefaultTableModel simTableModel;
    /**
     * Column order of simTableModel; cells are read by ordinal(), so this order must match the
     * column lists built in the constructor and in showSimulationDialog.
     */
    public enum simModelColumns
    {

        Label,
        Type,
        Amplitude,
        Offset,
        Period,
        PinID
    };
    public final static int MAX_LABEL_LEN = 11;
    /**
     * Device type number that starts the string returned by getConfigString.
     */
    public final static int Monitor_2_ID = 36;

    /**
     * Builds the node in a fixed order. createWidget adds the widget and the 19 fixed pins,
     * createDefaultTree sets menuModel, and then one simulation row is added per output pin, so
     * the fixed rows line up with OUT1..OUT11 by index.
     */
    public MonitorNode_2( String id, String label, String UID, AFOGraphPinScene scene, BoardsTypesAndDescription.BoardType board )
    {
        super( id, label, "Monitor_2", scene );
        type = label;
        boardType = board;
        blockType = CommonDefinitions.blockTypes.Monitor_2;
        // Placeholder; addStandardPins, called from createWidget just below, overwrites it with
        // the fixed input count.
        numberOfInputs = 3;
        createWidget();
        createDefaultTree();
        // Each accepted OK in the properties dialog fills addressList with this many consecutive
        // addresses from the typed base; for example, base 100 gives 100..349.
        addressSpace = 250;
        simTableModel = new DefaultTableModel( new Object[]
                {
                    simModelColumns.Label.toString(), simModelColumns.Type.toString(), simModelColumns.Amplitude.toString(), simModelColumns.Offset.toString(), simModelColumns.Period.toString(), simModelColumns.PinID
                }, 0 );
        // Adds one constant-signal row per output pin, with amplitude, offset and period 1.0 and
        // no PinID. Because this runs right after addStandardPins, these are the fixed-output rows
        // that simulate reads by pin index.
        for ( Iterator<AFOPin> pinIt = getPinList().iterator(); pinIt.hasNext(); )
        {
            AFOPin pinExamined = pinIt.next();
            if ( pinExamined.getPinType() == AFOPin.E_PinType.PIN_OUTPUT )
            {
                simTableModel.addRow( new Object[]
                        {
                            pinExamined.getLabel(), SimInputFrame.SIM_IN_TYPES.Costant.toString(), "1.0", "1.0", "1.0", null
                        } );
            }
        }
        // Routes the simulation frame's exit button to actionPerformed, which copies the frame's
        // table back through simDialogClosed.
        simMultiInFrame.btnExit.addActionListener( this );
        createCodici();
    }

    /**
     * Takes the model of a fresh JTree, whose no-argument constructor fills it with sample nodes.
     * It renames the root to the main menu and drops those samples, leaving one "Config" menu
     * flagged as not deletable. Only menuModel survives; the JTree itself is not kept.
     */
    private void createDefaultTree()
    {
        JTree treeMenu = new JTree();
        treeMenu.setUI( new MetalTreeUI() );
        treeMenu.putClientProperty( "JTree.lineStyle", "Angled" );
        menuModel = ( (DefaultTreeModel) treeMenu.getModel() );

        DefaultMutableTreeNode top = (DefaultMutableTreeNode) menuModel.getRoot();
        top.setUserObject( new MonitorMenuItem( "Menu Principale", "Main Menu" ) );
        top.removeAllChildren();

        MonitorBaseItem newItem = new MonitorBaseItem();
        newItem = new MonitorMenuItem( "Config", "Config" );
        newItem.allowsDelete = false;

        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode( newItem );
        top.add( newNode );

        menuModel.nodeStructureChanged( top );
        menuModel.reload();
    }

    /**
     * Deep-copies a menu tree through copyNode, so the dialog can be edited and cancelled without
     * touching menuModel.
     */
    private DefaultTreeModel copyTree( DefaultTreeModel origin )
    {
        DefaultTreeModel modelCopy;
        DefaultMutableTreeNode rootCopy = copyNode( (DefaultMutableTreeNode) (DefaultMutableTreeNode) origin.getRoot() );
        modelCopy = new DefaultTreeModel( rootCopy );
        return modelCopy;
    }

    /**
     * Recursively clones one node and its children, copying item fields one by one. Any user
     * object that is not a MonitorMenuItem is cast to MonitorSingleVariableItem, so the tree must
     * hold only these two kinds or a ClassCastException follows.
     */
    private DefaultMutableTreeNode copyNode( DefaultMutableTreeNode OriginNode )
    {
// Se currentNode e' un menu, dovro guardare i figli...
        MonitorBaseItem base = (MonitorBaseItem) OriginNode.getUserObject();
        DefaultMutableTreeNode Copy = new DefaultMutableTreeNode();
        
        if ( base instanceof MonitorMenuItem )
        {
            MonitorMenuItem mnu = (MonitorMenuItem) base;
            MonitorMenuItem mnuClone = new MonitorMenuItem( base.label[ 0 ], base.label[ 1 ] );
            mnuClone.program = base.program;
            mnuClone.passwordProtected = mnu.passwordProtected;
            mnuClone.allowsDelete = mnu.allowsDelete;
            Copy.setUserObject( mnuClone );
        }
        else
        {
            MonitorSingleVariableItem var = (MonitorSingleVariableItem) base;
            MonitorSingleVariableItem varClone = new MonitorSingleVariableItem( base.label[ 0 ], base.label[ 1 ] );
            varClone.defVal = var.defVal;
            varClone.maxVal = var.maxVal;
            varClone.minVal = var.minVal;
            // Copies the same AFOPin reference rather than creating a pin, so findTreeNodeFromPin
            // run on the copy still matches the pins on the scene.
            varClone.pin = var.pin;
            varClone.pinNumber = var.pinNumber;
            varClone.step = var.step;
            varClone.channel = var.channel;
            varClone.dataType = var.dataType;
            varClone.program = var.program;
            varClone.forceFront = var.forceFront;
            varClone.allowsDelete = var.allowsDelete;
            varClone.binaryType = var.binaryType;
            varClone.sim_amplitude = var.sim_amplitude;
            varClone.sim_offset = var.sim_offset;
            varClone.sim_period = var.sim_period;
            varClone.sim_type = var.sim_type;
            Copy.setUserObject( varClone );
        }
        // A menu with no children is also a leaf, so an empty menu is copied without children,
        // just like a variable.
        if ( OriginNode.isLeaf() )
        {
            return Copy;
        }
        
        int cc = OriginNode.getChildCount();
        
        for ( int i = 0; i < cc; i++ )
        {
            Copy.add( copyNode( (DefaultMutableTreeNode) OriginNode.getChildAt( i ) ) );
        }
        return Copy;
    }

    /**
     * Validates the typed address. Whatever the first test does, indexLabel ends up visible
     * exactly when controlAddress(address, true) returns true, and actionPerformed treats a
     * visible indexLabel as an address already in use and keeps the dialog open.
     */
    public void control()
    {
        if ( getAddress().equals( "" ) )
        {
            ( (MonitorDialog_5) propertiesDialog ).indexLabel.setVisible( false );
        }
        if ( controlAddress( getAddress(), true ) )
        {
            ( (MonitorDialog_5) propertiesDialog ).indexLabel.setVisible( true );
        }
        else
        {
            ( (MonitorDialog_5) propertiesDialog ).indexLabel.setVisible( false );
        }
    }

    /**
     * Reads the address straight from the open dialog, so propertiesDialog must be a
     * MonitorDialog_5; once showPropertiesDialog sets it back to null, calling this throws
     * NullPointerException.
     */
    public String getAddress()
    {
        String newAddress = ( (MonitorDialog_5) propertiesDialog ).txtAddress.getText();
        return newAddress;
    }

    /**
     * Creates the fixed pins in list order: 11 outputs OUT1..OUT11 followed by 8 inputs IN1..IN8,
     * each with a scene-unique "pinN" ID taken from scene.pinIDCounter. It then copies the counts
     * into numberOfInputs and nOfOut. Variable pins are placed after these and reassignPinID
     * numbers pins by list order, so reordering these blocks would renumber every variable pin.
     */
    private void addStandardPins()
    {

        NUM_DEFAULT_OUT_PINS = 0;
        int pinCount = 1;
        nOfOut = 0;
        String pinLabel = "Prog";
        String pinID = "pin" + ( scene.pinIDCounter += 1 );
        AFOPin newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        // Post-increment: this pin gets OUT1, the next gets OUT2, and so on.
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Summer";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Auto";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 2";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch 2";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 3";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch 3";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "Ch SP 4";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        pinLabel = "On Ch 4";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

        newPin.setAsBusPin( false );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "OUT" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_OUT_PINS++;

        // Inputs are numbered separately, starting again at IN1.
        pinCount = 1;
        pinLabel = "Gen1";
        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );
        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "Gen2";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "Gen3";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "Gen4";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "On";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "Summer";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "Auto";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;

        pinLabel = "Warning";

        pinID = "pin" + ( scene.pinIDCounter += 1 );
        newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

        newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
        newPin.setPinIDString( "IN" + pinCount++ );
        getScene().addPin( this, newPin );
        pinList.add( newPin );
        NUM_DEFAULT_IN_PINS++;
        // With all pins made, numberOfInputs is 8 and nOfOut is 11.
        numberOfInputs = NUM_DEFAULT_IN_PINS;
        nOfOut = NUM_DEFAULT_OUT_PINS;
    }

    /**
     * The widget must exist before addStandardPins, because each pin's widget comes from
     * widget.addPin. The node must also be on the scene before getScene().addPin registers pins
     * against it.
     */
    private void createWidget()
    {
        widget = new AFONodeWidget( getScene() );
        ( (AFONodeWidget) widget ).setName( "Display" );
        getScene().addNode( this );
        ( (AFONodeWidget) this.widget ).getModuleComment().getActions().addAction( editorAction );
        addStandardPins();
        getScene().revalidate();
    }

    /**
     * While a dialog is open, handles the properties dialog's OK and Cancel. The simulation
     * frame's exit button is handled only while propertiesDialog is null, which is the normal
     * state after showPropertiesDialog returns.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if ( propertiesDialog != null )
        {
            if ( e.getSource().equals( ( (MonitorDialog_5) propertiesDialog ).btnOK ) )
            {
                // A visible indexLabel, set by control, means the address clashes, so the dialog
                // stays open.
                if ( ( (MonitorDialog_5) propertiesDialog ).indexLabel.isVisible() )
                {
                    JOptionPane.showMessageDialog( null, "L'indirizzo inserito è già in uso!" );
                    return;
                }
                // Integer.parseInt throws NumberFormatException for empty or non-numeric text, and
                // the exception propagates out of this handler.
                int baseAddress = Integer.parseInt( getAddress() );
                // The node owns addressSpace consecutive addresses from the base. The whole list
                // is rebuilt, so a new base replaces every old entry.
                addressList.clear();
                for ( int i = 0; i < addressSpace; i++ )
                {
                    addressList.add( baseAddress + i );
                }
                propertiesDialog.setVisible( false );
            }
            else if ( e.getSource().equals( ( (MonitorDialog_5) propertiesDialog ).btnCancel ) )
            {
                propertiesDialog.setVisible( false );
            }
        }
        else if ( e.getSource().equals( simMultiInFrame.btnExit ) )
        {
            simDialogClosed();
        }
    }

    private void createPropertiesDialog()
    {
        propertiesDialog = new MonitorDialog_5( null, true );
    }

    /**
     * Removes row 0 until no rows are left; an empty table is left as is.
     */
    public static void tableClear( DefaultTableModel table )
    {
        while ( table.getRowCount() > 0 )
        {
            table.removeRow( 0 );
        }
    }

    /**
     * Replaces destTable's rows with srcTable's, copying the six columns cell by cell. Cell
     * objects are shared, so the PinID column points at the same AFOPin objects in both tables.
     * Both tables need at least six columns.
     */
    public void simTableCopy( DefaultTableModel destTable, DefaultTableModel srcTable )
    {
        tableClear( destTable );
        for ( int i = 0; i < srcTable.getRowCount(); i++ )
        {
            destTable.addRow( new Object[]
                    {
                        srcTable.getValueAt( i, 0 ), srcTable.getValueAt( i, 1 ), srcTable.getValueAt( i, 2 ), srcTable.getValueAt( i, 3 ), srcTable.getValueAt( i, 4 ), srcTable.getValueAt( i, 5 )
                    } );
        }
    }

    /**
     * Connection changes have no effect on this node.
     */
    @Override
    public void setConnectionStatus( boolean isConnected )
    {
    }

    /**
     * Packs the six combo indices two bits each, first combo in the lowest bits: indices
     * 1,2,3,0,1,2 give 1 + 8 + 48 + 0 + 256 + 2048 = 2361. Indices must be 0..3, since a larger
     * index spills into the next field, and an unselected combo (index -1) sets every bit.
     */
    void getNewPasswordFromDialog()
    {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;

        pass1 = ( (MonitorDialog_5) propertiesDialog ).comboPwd1.getSelectedIndex();
        pass2 = ( (MonitorDialog_5) propertiesDialog ).comboPwd2.getSelectedIndex();
        pass3 = ( (MonitorDialog_5) propertiesDialog ).comboPwd3.getSelectedIndex();
        pass4 = ( (MonitorDialog_5) propertiesDialog ).comboPwd4.getSelectedIndex();
        pass5 = ( (MonitorDialog_5) propertiesDialog ).comboPwd5.getSelectedIndex();
        pass6 = ( (MonitorDialog_5) propertiesDialog ).comboPwd6.getSelectedIndex();

        password = 0;
        password = pass1 | pass2 << 2 | pass3 << 4 | pass4 << 6 | pass5 << 8 | pass6 << 10;
    }

    /**
     * Panel i feeds row i. The text is taken as typed, spaces included; getVarConfiguration later
     * swaps spaces for underscores.
     */
    void getCronoLabelsFromDialog()
    {
        for ( int i = 0; i < 4; i++ )
        {
            crono_labels[ i ][ 0 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtLang1.getText();
            crono_labels[ i ][ 1 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtLang2.getText();
        }
    }

    /**
     * Columns follow the order of labels, which setCronoPanels also uses, so a value written out
     * comes back in the same slot.
     */
    void getCronoLevelsFromDialog()
    {
        for ( int i = 0; i < 4; i++ )
        {
            levels[ i ][ 0 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtMin.getText();
            levels[ i ][ 1 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtMax.getText();
            levels[ i ][ 2 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtStep.getText();
            levels[ i ][ 3 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtL1Winter.getText();
            levels[ i ][ 4 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtL2Winter.getText();
            levels[ i ][ 5 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtL3Winter.getText();
            levels[ i ][ 6 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtL1Summer.getText();
            levels[ i ][ 7 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtL2Summer.getText();
            levels[ i ][ 8 ] = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ].txtL3Summer.getText();
        }
    }

    /**
     * Shows the chrono labels and levels in the dialog's chrono panels, in the order that
     * getCronoLabelsFromDialog and getCronoLevelsFromDialog read them back.
     */
    void setCronoPanels()
    {
        for ( int i = 0; i < 4; i++ )
        {
            PanelChrono pnl = ( (MonitorDialog_5) propertiesDialog ).pnlChronoArray[ i ];
            pnl.txtLang1.setText( crono_labels[ i ][ 0 ] );
            pnl.txtLang2.setText( crono_labels[ i ][ 1 ] );
            JTextField[] fields =
            {
                pnl.txtMin, pnl.txtMax, pnl.txtStep, pnl.txtL1Winter, pnl.txtL2Winter, pnl.txtL3Winter, pnl.txtL1Summer, pnl.txtL2Summer, pnl.txtL3Summer
            };
            for ( int j = 0; j < fields.length; j++ )
            {
                fields[ j ].setText( levels[ i ][ j ] );
            }
        }
    }

    /**
     * Unpacks password into the six combos, two bits each: 2361 gives 1, 2, 3, 0, 1, 2. Bits above
     * 11 are ignored and each result is 0..3, so each combo needs at least four entries, or
     * setSelectedIndex throws.
     */
    void setComboPassword()
    {
        Integer pass1 = 0;
        Integer pass2 = 0;
        Integer pass3 = 0;
        Integer pass4 = 0;
        Integer pass5 = 0;
        Integer pass6 = 0;

        pass1 = ( password & 3 ) >> 0;
        pass2 = ( password & 0xC ) >> 2;
        pass3 = ( password & 0x30 ) >> 4;
        pass4 = ( password & 0xC0 ) >> 6;
        pass5 = ( password & 0x300 ) >> 8;
        pass6 = ( password & 0xC00 ) >> 10;

        ( (MonitorDialog_5) propertiesDialog ).comboPwd1.setSelectedIndex( pass1 );
        ( (MonitorDialog_5) propertiesDialog ).comboPwd2.setSelectedIndex( pass2 );
        ( (MonitorDialog_5) propertiesDialog ).comboPwd3.setSelectedIndex( pass3 );
        ( (MonitorDialog_5) propertiesDialog ).comboPwd4.setSelectedIndex( pass4 );
        ( (MonitorDialog_5) propertiesDialog ).comboPwd5.setSelectedIndex( pass5 );
        ( (MonitorDialog_5) propertiesDialog ).comboPwd6.setSelectedIndex( pass6 );
    }

    /**
     * Keeps numberOfInputs and nOfOut equal to the live pin counts; it must be called exactly once
     * for each variable pin removed.
     */
    void updateNumberOfIO( AFOPin pin )
    {
        if ( pin.getPinType().equals( AFOPin.E_PinType.PIN_INPUT ) )
        {
            numberOfInputs--;
        }
        else
        {
            nOfOut--;
        }
    }

    /**
     * Opens a fresh MonitorDialog_5 filled from the node's state and a deep copy of menuModel,
     * then reads the result as soon as showDialog returns, so it relies on the dialog being closed
     * by then. Nothing changes unless the return status is 1 and the dialog reports changed data.
     * In that case the password, chrono panels, tree, pins, simulation rows and state flag are all
     * taken over.
     */
    @Override
    public void showPropertiesDialog() throws Exception
    {
        createPropertiesDialog();
        ( (MonitorDialog_5) propertiesDialog ).setBoardType( prj.getBoardType() );
        ( (MonitorDialog_5) propertiesDialog ).txtAddress.setText( addressList.get( 0 ).toString() );
        setComboPassword();
        setCronoPanels();
        ( (MonitorDialog_5) propertiesDialog ).chkUseStates.setVisible( true );
        ( (MonitorDialog_5) propertiesDialog ).chkUseStates.setSelected( manageStates );
        DefaultTreeModel dialogTree = copyTree( menuModel );
        ( (MonitorDialog_5) propertiesDialog ).setTreeModel( dialogTree );
        ( (MonitorDialog_5) propertiesDialog ).btnOK.setEnabled( !kernelConnected );
        ( (MonitorDialog_5) propertiesDialog ).indexLabel.setVisible( false );
        ( (MonitorDialog_5) propertiesDialog ).showDialog();

        if ( ( (MonitorDialog_5) propertiesDialog ).getReturnStatus() == 1 )
        {
            if ( ( (MonitorDialog_5) propertiesDialog ).getDataChanged() || ( (MonitorDialog_5) propertiesDialog ).getSimDataChanged() )
            {
                // Marks the scene as modified before the node's own state is replaced.
                scene.sceneChanged();
                getNewPasswordFromDialog();
                getCronoLabelsFromDialog();
                getCronoLevelsFromDialog();
// Salvo l'albero del monitor
                menuModel = copyTree( ( (MonitorDialog_5) propertiesDialog ).getTreeModel() );
                // Order matters: checkPins gives every variable its pin first, then checkSimTable
                // matches simulation rows to those pins, and createCodici runs on the finished
                // state.
                checkPins();
                checkSimTable();
                createCodici();
                manageStates = ( (MonitorDialog_5) propertiesDialog ).chkUseStates.isSelected();
            }
        }
        // Dropping the dialog makes the next call build a new one and lets actionPerformed reach
        // its simulation-frame branch.
        propertiesDialog = null;
    }

    /**
     * Brings simTableModel in line with menuModel. Rows for variables gone from the tree are
     * removed; then each variable with a non-zero step, taken in tree order, gets its row at
     * NUM_DEFAULT_OUT_PINS + count, either as a new row or by moving its existing row there. With
     * 11 fixed rows, the third output variable lands at row 13. Rows for the fixed outputs are
     * never touched.
     */
    private void checkSimTable()
    {
        int rowCount = simTableModel.getRowCount();
// Remove simulation rows whose variable is no longer in the menu tree
        for ( int i = NUM_DEFAULT_OUT_PINS; i < rowCount; i++ )
        {
            // Decrementing i after a removal re-checks the row that slid into this index: with
            // rows 11..13, removing 12 moves 13 to 12, which is examined next.
            if ( findTreeNodeFromPin( (DefaultMutableTreeNode) (DefaultMutableTreeNode) menuModel.getRoot(), (AFOPin) simTableModel.getValueAt( i, simModelColumns.PinID.ordinal() ) ) == null )
            {
                simTableModel.removeRow( i );
                rowCount--;
                i--;
            }
        }
        
        ArrayList<MonitorSingleVariableItem> leafList = getItemLeafList( ( (DefaultMutableTreeNode) (DefaultMutableTreeNode) menuModel.getRoot() ) );
        int count = 0;
        for ( int i = 0; i < leafList.size(); i++ )
        {
            // Double.parseDouble throws on a null or non-numeric step. Variables with step 0 are
            // inputs and have no row.
            if ( Double.parseDouble( leafList.get( i ).step ) != 0 )
            {
                int rowIndex = findSimRowIndexFromPin( simTableModel, leafList.get( i ).pin );
                if ( rowIndex == -1 )
                {
                    // New rows start as a constant signal whose amplitude is the variable's
                    // default value, with offset and period 1.0.
                    String myLabel = leafList.get( i ).label[ 0 ];
                    String value = leafList.get( i ).defVal;
                    if ( ( count + NUM_DEFAULT_OUT_PINS ) >= simTableModel.getRowCount() )
                    {
                        simTableModel.addRow( new Object[]
                                {
                                    myLabel, "Costant", value, "1.0", "1.0", leafList.get( i ).pin
                                } );
                    }
                    else
                    {
                        simTableModel.insertRow( count + NUM_DEFAULT_OUT_PINS, new Object[]
                                {
                                    myLabel, "Costant", value, "1.0", "1.0", leafList.get( i ).pin
                                } );
                    }
                }
                else
                {
                    if ( Double.parseDouble( leafList.get( i ).step ) == 0 )
                    {
                        simTableModel.removeRow( rowIndex );
                    }
                    else
                    {
                        // Removing and reinserting the same row vector moves the row without
                        // losing its edited simulation values.
                        Vector row = (Vector) simTableModel.getDataVector().elementAt( rowIndex );
                        simTableModel.removeRow( rowIndex );
                        if ( ( count + NUM_DEFAULT_OUT_PINS ) >= simTableModel.getRowCount() )
                        {
                            simTableModel.addRow( row );
                        }
                        else
                        {
                            simTableModel.insertRow( ( count + NUM_DEFAULT_OUT_PINS ), row );
                        }
                    }
                }
                // count advances only for output variables, so it is the zero-based position among
                // the variable rows.
                count++;
            }
        }
    }

    /**
     * Searches linearly from the first variable row, since fixed rows have a null PinID, and
     * returns -1 when no row holds the pin. An exception, such as a null PinID in a variable row,
     * is logged and also yields -1.
     */
    private int findSimRowIndexFromPin( DefaultTableModel table, AFOPin pin )
    {
        int retVal = -1;
        try
        {
            for ( int i = NUM_DEFAULT_OUT_PINS; i < table.getRowCount(); i++ )
            {
                AFOPin myPin = (AFOPin) table.getValueAt( i, simModelColumns.PinID.ordinal() );
                if ( myPin.equals( pin ) )
                {
                    retVal = i;
                    break;
                }
            }
        }
        catch ( Exception ex )
        {
            Logger.getLogger( MonitorNode_2.class.getName() ).log( Level.SEVERE, ex.getStackTrace().toString() );
        }
        return retVal;
    }

    /**
     * Searches depth-first below parentNode, not including parentNode itself, for the variable
     * whose pin equals the given one. It returns the first match in tree order, or null. Menus are
     * searched recursively and their null results skipped; any exception is printed and the result
     * so far is returned.
     */
    private DefaultMutableTreeNode findTreeNodeFromPin( DefaultMutableTreeNode parentNode, AFOPin pin )
    {
        DefaultMutableTreeNode retVal = null;
        try
        {
            for ( int i = 0; i < parentNode.getChildCount(); i++ )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt( i );
                MonitorBaseItem.monitor4Types nodeType = ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).getType();

                if ( nodeType.equals( MonitorBaseItem.monitor4Types.Menu ) )
                {
                    retVal = findTreeNodeFromPin( node, pin );
                    if ( retVal != null )
                    {
                        return retVal;
                    }
                }
                else if ( nodeType.equals( MonitorBaseItem.monitor4Types.Variable ) )
                {
                    AFOPin checkPin = ( (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject() ).pin;
                    if ( checkPin != null )
                    {
                        if ( checkPin.equals( pin ) )
                        {
                            return node;
                        }
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();

        }
        return retVal;
    }

    /**
     * Finds the tree node for var by equals over every variable leaf and creates its pin through
     * addPinFromNode. It returns null if no leaf matches; if several match, each gets a pin and
     * the last one is returned.
     */
    private AFOPin addPinFromVar( MonitorSingleVariableItem var, int position )
    {
        AFOPin newPin = null;
        ArrayList<DefaultMutableTreeNode> leafList = getLeafList( (DefaultMutableTreeNode) menuModel.getRoot() );
        for ( DefaultMutableTreeNode nd : leafList )
        {
            if ( ( (MonitorSingleVariableItem) (MonitorSingleVariableItem) nd.getUserObject() ).equals( var ) )
            {
                newPin = addPinFromNode( nd, position );
            }
        }
        return newPin;
    }

    /**
     * Creates the pin for one variable, labels it with the menu path, then moves it to the
     * requested slot. The path skips the root and ends with the variable itself, so Main Menu >
     * Config > Temp gives "/Config/Temp". A step of 0 makes an input and any other step an output,
     * and the counter for that kind is raised first so the new pin is numbered after the existing
     * ones.
     */
    private AFOPin addPinFromNode( DefaultMutableTreeNode node, int position )
    {
        MonitorSingleVariableItem var;
        var = (MonitorSingleVariableItem) node.getUserObject();
        DefaultMutableTreeNode parentNode = null;
        String parentLabel = "";
        try
        {
            TreeNode[] path = menuModel.getPathToRoot( node );
            for ( int i = 1; i < path.length; i++ )
            {
                DefaultMutableTreeNode pp = (DefaultMutableTreeNode) path[ i ];
                MonitorBaseItem it = (MonitorBaseItem) pp.getUserObject();
                parentLabel = parentLabel + "/" + it.label[ 0 ];
            }
        }
        catch ( Exception ex )
        {
        }

        // If walking the path fails, the label keeps whatever was built so far; a step that does
        // not parse as a number throws to the caller from here.
        double varStep = Double.parseDouble( var.step );
        AFOPin newPin;
        if ( varStep == 0 )
        {
            numberOfInputs++;
            newPin = addIOPin( true, parentLabel, numberOfInputs );
        }
        else
        {
            nOfOut++;
            newPin = addIOPin( false, parentLabel, nOfOut );
        }
        var.pin = newPin;
        // addIOPin appends, so pinNumber is the last index of pinList at this point.
        var.pinNumber = pinList.indexOf( var.pin );
        // When the pin is not where asked, it is moved to position plus the fixed pin count
        // (appended if that is past the end), renumbered by reassignPinID, and moved on the widget
        // to the slot its new ID names.
        if ( var.pinNumber != position )
        {
            try
            {
                pinList.remove( var.pinNumber );
                var.pinNumber = position + ( NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS );
                if ( var.pinNumber >= pinList.size() )
                {
                    pinList.add( var.pin );
                }
                else
                {
                    pinList.add( var.pinNumber, var.pin );
                }
                reassignPinID();
                String pinIDString = var.pin.getPinIDString();
                int newIndex = 0;
                if ( var.pin.getPinType().equals( AFOPin.E_PinType.PIN_INPUT ) )
                {
                    // IDs look like "IN10" or "OUT12", so the digits after the prefix, minus one,
                    // give the widget slot: IN10 is slot 9 and OUT12 is slot 11.
                    newIndex = Integer.parseInt( pinIDString.substring( 2 ) ) - 1;
                    ( (AFONodeWidget) widget ).moveInputPin( var.pin, newIndex );
                }
                else
                {
                    newIndex = Integer.parseInt( pinIDString.substring( 3 ) ) - 1;
                    ( (AFONodeWidget) widget ).moveOutputPin( var.pin, newIndex );
                }
            }
            catch ( Exception ex )
            {
                Logger.getLogger( MonitorNode_2.class.getName() ).log( Level.SEVERE, ex.getStackTrace().toString() );
            }
        }
        return newPin;
    }

    /**
     * Collects every variable item below parentNode depth-first, taking children in order and
     * putting each menu's contents in place of the menu; an empty tree gives an empty list.
     */
    private ArrayList<MonitorSingleVariableItem> getItemLeafList( DefaultMutableTreeNode parentNode )
    {
        ArrayList<MonitorSingleVariableItem> retVal = new ArrayList<MonitorSingleVariableItem>();
        for ( int i = 0; i < parentNode.getChildCount(); i++ )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt( i );
            MonitorBaseItem.monitor4Types nodeType = ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).getType();
            if ( nodeType.equals( MonitorBaseItem.monitor4Types.Menu ) )
            {
                retVal.addAll( getItemLeafList( node ) );
            }
            else if ( nodeType.equals( MonitorBaseItem.monitor4Types.Variable ) )
            {
                retVal.add( (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject() );
            }
        }
        return retVal;
    }

    /**
     * Same walk as getItemLeafList but returns the tree nodes, so index i names the same variable
     * in both lists.
     */
    private ArrayList<DefaultMutableTreeNode> getLeafList( DefaultMutableTreeNode parentNode )
    {
        ArrayList<DefaultMutableTreeNode> retVal = new ArrayList<DefaultMutableTreeNode>();
        for ( int i = 0; i < parentNode.getChildCount(); i++ )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt( i );
            MonitorBaseItem.monitor4Types nodeType = ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).getType();
            if ( nodeType.equals( MonitorBaseItem.monitor4Types.Menu ) )
            {
                retVal.addAll( getLeafList( node ) );
            }
            else if ( nodeType.equals( MonitorBaseItem.monitor4Types.Variable ) )
            {
                retVal.add( node );
            }
        }
        return retVal;
    }

    /**
     * Orders variables by ascending pinNumber, so deserializeNode can create pins in their saved
     * order.
     */
    private class CustomComparator implements Comparator<MonitorSingleVariableItem>
    {

        @Override
        public int compare( MonitorSingleVariableItem o1, MonitorSingleVariableItem o2 )
        {
            if ( o1.pinNumber < o2.pinNumber )
            {
                return -1;
            }
            else if ( o1.pinNumber == o2.pinNumber )
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    }

    private void exploreTreeNode( DefaultMutableTreeNode parentNode ) throws Exception
    {
    }

    /**
     * Syncs pinList and the widget with menuModel in two passes. First, every pin past the fixed
     * ones that has no matching variable is removed from the widget, the counters and the list.
     * Then variables are walked in tree order with index i: a missing pin is created, a pin of the
     * wrong kind (an input for a non-zero step, or an output for step 0) is removed and recreated,
     * and a pin at the wrong index is moved to i plus the fixed pin count. With 19 fixed pins, the
     * third variable belongs at index 21.
     */
    private void checkPins()
    {
        for ( int i = ( NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS ); i < pinList.size(); i++ )
        {
            AFOPin newPin = pinList.get( i );
// Find out if there's a variable related to that pin
            if ( findTreeNodeFromPin( (DefaultMutableTreeNode) menuModel.getRoot(), newPin ) == null )
            {
                ( (AFONodeWidget) widget ).removePin( newPin );
                updateNumberOfIO( newPin );
                pinList.remove( newPin );
                // The list shifted left, so the same index is examined again.
                i--;
                scene.validate();
            }
        }
        ArrayList<MonitorSingleVariableItem> varList = getItemLeafList( (DefaultMutableTreeNode) menuModel.getRoot() );
        for ( int i = 0; i < varList.size(); i++ )
        {
            MonitorSingleVariableItem var = varList.get( i );
            // parseDouble throws on a non-numeric step, which ends the whole method.
            double varStep = Double.parseDouble( var.step );
            if ( var.pin == null )
            {
                // For a new variable, addPinFromVar creates the pin and places it for slot i.
                addPinFromVar( var, i );
            }
            else if ( ( ( varStep != 0 && var.pin.getPinType().equals( AFOPin.E_PinType.PIN_INPUT ) ) ) || ( varStep == 0 && var.pin.getPinType().equals( AFOPin.E_PinType.PIN_OUTPUT ) ) )
            {
                try
                {
                    AFOPin pin = var.pin;
                    ( (AFONodeWidget) widget ).removePin( pin );
                    updateNumberOfIO( pin );
                    // The old pin is dropped completely before addPinFromVar makes one of the
                    // other kind for the same variable.
                    int pinIndex = pinList.indexOf( pin );
                    pinList.remove( pinIndex );
                    scene.validate();
                    addPinFromVar( var, i );
                    reassignPinID();
                    scene.validate();
                }
                catch ( Exception e )
                {
                    Exceptions.printStackTrace( e );
                }
            }
            else if ( ( var.pinNumber != ( i + ( NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS ) ) ) )
            {
                try
                {
                    pinList.remove( var.pin );
                    var.pinNumber = i + ( NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS );
                    // Se PinNumber e' troppo grande, lo modifico
                    if ( pinList.size() < var.pinNumber )
                    {
                        pinList.add( var.pin );
                        // reassignPinID below overwrites pinNumber with the pin's real index, so
                        // the size stored here is only temporary.
                        var.pinNumber = pinList.size();
                    }
                    else
                    {
                        pinList.add( var.pinNumber, var.pin );
                    }
                    reassignPinID();
                    // Read after reassignPinID, so the ID reflects the new list position; its
                    // digits give the widget slot as in addPinFromNode.
                    String pinIDString = var.pin.getPinIDString();
                    int newIndex = 0;
                    if ( var.pin.getPinType().equals( AFOPin.E_PinType.PIN_INPUT ) )
                    {

                        newIndex = Integer.parseInt( pinIDString.substring( 2 ) ) - 1;
                        ( (AFONodeWidget) widget ).moveInputPin( var.pin, newIndex );
                    }
                    else
                    {
                        newIndex = Integer.parseInt( pinIDString.substring( 3 ) ) - 1;
                        ( (AFONodeWidget) widget ).moveOutputPin( var.pin, newIndex );
                    }
                    scene.validate();
                }
                catch ( Exception e )
                {
                    Exceptions.printStackTrace( e );
                }

            }
        }
        scene.validate();
    }

    /**
     * Builds the device line: type 36, then getCommonData, then the number of output pin names on
     * the widget, then " 1.0" if states are managed or " 0.0" otherwise.
     */
    @Override
    public String getConfigString( int deviceIndex ) throws Exception
    {
        String retVal = "";
        retVal += Monitor_2_ID + " " + getCommonData();
        retVal += ( (AFONodeWidget) widget ).getModuleOUTPinNames().getChildren().size();
        if ( manageStates )
        {
            retVal += " 1.0";
        }
        else
        {
            retVal += " 0.0";
        }
        return retVal;
    }

    /**
     * Writes the States attribute, the menu tree under a MainMenu element, the Password attribute,
     * the row count, and one SimTableRow element per simulation row with an attribute per column,
     * in the shape deserializeNode reads back.
     */
    @Override
    public Element serializeNode( Document document, Element nodeElement ) throws Exception
    {
        SceneSerializer.setAttribute( document, nodeElement, "States", manageStates.toString() );
        Element menuNode = document.createElement( "MainMenu" );
        // Renumbers pin IDs and variable channels first, so the saved tree matches the current pin
        // order.
        reassignPinID();
        serializeTreeNode( document, menuNode, (DefaultMutableTreeNode) menuModel.getRoot() );
        nodeElement.appendChild( menuNode );
        SceneSerializer.setAttribute( document, nodeElement, "Password", password.toString() );
        SceneSerializer.setAttribute( document, nodeElement, "SimNofRows", "" + simTableModel.getRowCount() );
        for ( int i = 0; i < simTableModel.getRowCount(); i++ )
        {
//Create an element that will hold every data record info
            Element climaticElement = document.createElement( "SimTableRow" );
            for ( simModelColumns lbl : simModelColumns.values() )
            {
                // Null cells, such as the PinID of the fixed rows, are written as a single space.
                String val = " ";
                if ( simTableModel.getValueAt( i, lbl.ordinal() ) != null )
                {
                    val = simTableModel.getValueAt( i, lbl.ordinal() ).toString();
                }
                SceneSerializer.setAttribute( document, climaticElement, lbl.toString(), val );
            }
            nodeElement.appendChild( climaticElement );
        }
        return nodeElement;
    }

    /**
     * Restores the node in dependency order. The tree comes first, then a pin for each variable
     * sorted by saved pinNumber, then the password, and finally the simulation rows: checkSimTable
     * builds them, and the saved type, amplitude, offset and period are written over them by row
     * position. The fixed pins already exist from the constructor, so variable pins are added
     * after them.
     */
    @Override
    public void deserializeNode( Node node ) throws Exception
    {
        try
        {
            // If the attribute is missing or reading it fails, manageStates falls back to true.
            String states = SceneSerializer.getAttributeValue( node, "States" );
            manageStates = states == null ? true : Boolean.parseBoolean( states );
        }
        catch ( Exception ex )
        {
            manageStates = true;
        }
        // First variable pin number for the flat TableRow format, which numbers its variables in
        // document order.
        int pinNumber = NUM_DEFAULT_IN_PINS + NUM_DEFAULT_OUT_PINS;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) (DefaultMutableTreeNode) menuModel.getRoot();
        // A MainMenu element replaces the whole tree and ends the scan. TableRow elements after it
        // are never read, and those before it are cleared along with the tree.
        for ( Node element : SceneSerializer.getChildNode( node ) )
        {
            if ( element.getNodeName().equals( "MainMenu" ) )
            {
                ( (DefaultMutableTreeNode) (DefaultMutableTreeNode) menuModel.getRoot() ).removeAllChildren();
                deserializeTree( element, root );
                break;
            }
            else if ( element.getNodeName().equals( "TableRow" ) )
            {
                // TableRow elements add variables straight under the root; their Integer flag maps
                // to dataType 2 when true and to 0 otherwise.
                MonitorSingleVariableItem var = new MonitorSingleVariableItem();
                var.label[ 0 ] = SceneSerializer.getAttributeValue( element, "Label" );
                var.label[ 1 ] = SceneSerializer.getAttributeValue( element, "Label_2" );
                var.maxVal = SceneSerializer.getAttributeValue( element, "Max" );
                var.minVal = SceneSerializer.getAttributeValue( element, "Min" );
                var.defVal = SceneSerializer.getAttributeValue( element, "Default" );
                var.step = SceneSerializer.getAttributeValue( element, "Step" );
                try
                {
                    boolean integer = Boolean.parseBoolean( SceneSerializer.getAttributeValue( element, "Integer" ) );
                    if ( integer )
                    {
                        var.dataType = 2;
                    }
                    else
                    {
                        var.dataType = 0;
                    }
                }
                catch ( Exception ex )
                {
                    var.dataType = 0;
                }
                try
                {
                    var.binaryType = Integer.parseInt( SceneSerializer.getAttributeValue( element, "BinaryType" ) );
                }
                catch ( Exception ex )
                {
                    var.binaryType = 0;
                }
                try
                {
                    // Boolean.parseBoolean returns false without throwing for null or any text
                    // other than "true", so the catch default applies only when reading the
                    // attribute itself throws.
                    var.allowsDelete = Boolean.parseBoolean( SceneSerializer.getAttributeValue( element, "AllowDelete" ) );
                }
                catch ( Exception ex )
                {
                    var.allowsDelete = true;
                }
                try
                {
                    var.program = Integer.parseInt( SceneSerializer.getAttributeValue( element, "Program" ) );
                }
                catch ( Exception ex )
                {
                    var.program = 0;
                }
                try
                {
                    var.forceFront = Boolean.parseBoolean( SceneSerializer.getAttributeValue( element, "ForceFront" ) );
                }
                catch ( Exception ex )
                {
                    var.forceFront = false;
                }
                var.pinNumber = pinNumber++;

                root.add( new DefaultMutableTreeNode( var ) );
            }
        }
        menuModel.reload();
        ArrayList<MonitorSingleVariableItem> leafList = getItemLeafList( (DefaultMutableTreeNode) menuModel.getRoot() );
        // Sorting by saved pinNumber makes the pins get created in ascending saved order.
        Collections.sort( leafList, new CustomComparator() );
        for ( MonitorSingleVariableItem var : leafList )
        {
            // The saved pinNumber is passed as the target position, which addPinFromNode offsets
            // by the fixed pin count when it has to move the pin.
            addPinFromVar( var, var.pinNumber );
        }
        String passwordStr = SceneSerializer.getAttributeValue( node, "Password" );
        // A missing or unparsable Password keeps the current value.
        if ( passwordStr != null )
        {
            try
            {
                password = Integer.parseInt( passwordStr );
            }
            catch ( NumberFormatException ex )
            {
            }
        }
        // Creates the variable rows, so the saved values below have rows to land in.
        checkSimTable();
        // Saved rows are applied by position, not by label or pin. A row past the table's end
        // throws inside the try and is skipped, and row still advances.
        int row = 0;
        for ( Node element : SceneSerializer.getChildNode( node ) )
        {
            if ( element.getNodeName().equals( "SimTableRow" ) )
            {
                String labelName = SceneSerializer.getAttributeValue( element, simModelColumns.Label.toString() );
                String amplitude = SceneSerializer.getAttributeValue( element, simModelColumns.Amplitude.toString() );
                String offset = SceneSerializer.getAttributeValue( element, simModelColumns.Offset.toString() );
                String period = SceneSerializer.getAttributeValue( element, simModelColumns.Period.toString() );
                String varType = SceneSerializer.getAttributeValue( element, simModelColumns.Type.toString() );
                try
                {
                    simTableModel.setValueAt( varType, row, simModelColumns.Type.ordinal() );
                    simTableModel.setValueAt( amplitude, row, simModelColumns.Amplitude.ordinal() );
                    simTableModel.setValueAt( offset, row, simModelColumns.Offset.ordinal() );
                    simTableModel.setValueAt( period, row, simModelColumns.Period.ordinal() );
                }
                catch ( Exception ex )
                {
                }
                row++;
            }
        }
// Per creare i codici:
        createCodici();
    }

    /**
     * Handles a message addressed to this node. The base address runs the common block commands;
     * any other address is taken as an output value whose index is the address minus (base + 1),
     * so with base 100, address 103 sets OUT3. The TOKEN3 value goes to the pin, its target and
     * the chart, and to the database when it parses as a float. Returns true for every message
     * meant for this node.
     */
    @Override
    public boolean execCommand( ICmd cmd ) throws Exception
    {
        if ( !isMsgForMe( cmd ) )
        {
            return false; // Return FALSE if this module didnt execute the command
        }
        if ( ( cmd.getValue( "ADDRESS" ).equals( addressList.get( 0 ).toString() ) ) )
        {
            parseStandardBlockCmd( cmd ); //Performs common commands
        }
        else // it's an output message
        {
            String value = "";
            // parseInt is not guarded, so a non-numeric ADDRESS throws out of this method.
            int msgAddress = Integer.parseInt( cmd.getValue( "ADDRESS" ) );
            msgAddress -= ( addressList.get( 0 ) + 1 );
            value = cmd.getValue( "TOKEN3" );
            // Addresses at or past getNofOutputPins() are acknowledged with true but change
            // nothing.
            if ( msgAddress < getNofOutputPins() )
            {
                String output = "OUT" + ( msgAddress + 1 );
                setPinValue( output, value );

                try
                {
                    setTargetPinValue( output, value );
                }
                catch ( Exception ex )
                {
                    Logger.getLogger( MonitorNode_2.class.getName() ).log( Level.SEVERE, ex.getStackTrace().toString() );
                }

                sendValueToChart( output, value );
                try
                {
                    AFOPin pin = getPinByID( output );
                    // The database is updated only for an existing pin and a value that parses as
                    // a float; a parse failure is logged.
                    if ( pin != null )
                    {
                        updateDB( Float.parseFloat( value ), 3, output );
                    }
                }
                catch ( NumberFormatException ex )
                {
                    Logger.getLogger( MonitorNode_2.class.getName() ).log( Level.SEVERE, ex.getStackTrace().toString() );
                }
            }
        }
        return true; // Return TRUE if this module executed the command
    }

    /**
     * Renumbers every pin from its pinList position, counting inputs (IN1, IN2, ...) and outputs
     * (OUT1, OUT2, ...) separately. For pins owned by a variable, it stores the list index as
     * pinNumber and the zero-based per-kind index as channel. When pinList holds just the 19 fixed
     * pins, an output variable appended after them becomes OUT12 with channel 11. Each pin costs a
     * tree search, so the work grows with pins times tree size.
     */
    private void reassignPinID()
    {
        int inNumber = 1;
        int outNumber = 1;
        int channel = 0;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) menuModel.getRoot();
        for ( AFOPin pin : pinList )
        {
            DefaultMutableTreeNode node = findTreeNodeFromPin( root, pin );
            if ( pin.getPinType().equals( AFOPin.E_PinType.PIN_INPUT ) )
            {
                channel = inNumber - 1;
                pin.setPinIDString( "IN" + ( inNumber++ ) );
            }
            else
            {
                channel = outNumber - 1;
                pin.setPinIDString( "OUT" + ( outNumber++ ) );
            }
            if ( node != null )
            {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) node.getUserObject();
                var.pinNumber = pinList.indexOf( pin );
                var.channel = channel;
            }
        }
    }

    /**
     * Creates a variable pin as an input or output, appends it to pinList, and registers it with
     * the widget and the scene. The ID number passed in is provisional, since reassignPinID at the
     * end renumbers from list position.
     */
    private AFOPin addIOPin( boolean isInput, String label, int pinIDNumber )
    {
        AFOPin retVal;
        String pinID;
        String pinLabel = label;
        AFOPin newPin;
        if ( isInput )
        {
            pinID = "pin" + ( scene.pinIDCounter += 1 );
            newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT );

            newPin.setAsBusPin( false );
            newPin.setParentNode( this );
            newPin.setPinIDString( "IN" + pinIDNumber );
            newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
            pinList.add( newPin );
            getScene().addPin( this, newPin );
        }
        else
        {
            pinID = "pin" + ( scene.pinIDCounter += 1 );
            newPin = new AFOPin( pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT );

            newPin.setAsBusPin( false );
            newPin.setParentNode( this );
            newPin.setPinIDString( "OUT" + pinIDNumber );
            newPin.setWidget( ( (AFONodeWidget) widget ).addPin( newPin ) );
            pinList.add( newPin );
            getScene().addPin( this, newPin );
        }
        reassignPinID();
        retVal = newPin;
        return retVal;
    }

    /**
     * Writes one "<BL set ...>" line per menu and variable below parentNode. At the root,
     * variables placed directly under it are written first, with menu ID 0 and dataType capped at
     * 2 in the extra field. Each child menu then gets the next menuID, skipping 3, and a line with
     * both labels, its ID, its parent ID, the password flag and program << 2, unless its ID is 2.
     * Recursion then writes the menu's contents with that ID as parent.
     */
    private String getNodeConfigString( DefaultMutableTreeNode parentNode )
    {
        String retVal = "";
        // Captured on entry because recursion changes both fields; this menu's variables use
        // myMenuID, and sibling menus use myParentID as their parent.
        int myMenuID = menuID;
        int myParentID = parentMenuID;
        if ( parentNode.isRoot() )
        {
            for ( int i = 0; i < parentNode.getChildCount(); i++ )
            {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt( i );
                MonitorBaseItem.monitor4Types nodeType = ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).getType();
                if ( !nodeType.equals( MonitorBaseItem.monitor4Types.Menu ) )
                {
                    if ( nodeType.equals( MonitorBaseItem.monitor4Types.Variable ) )
                    {
                        MonitorSingleVariableItem var = (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject();
                        // Tokens are space-separated, so spaces in labels become underscores.
                        // Order: label, min, max, step, default, varType, then channel, extra
                        // bits, second label, menu ID and dataType.
                        retVal += "<BL set " + addressList.get( 0 ) + " 0 " + var.label[ 0 ].replace( ' ', '_' ) + " " + var.minVal + " " + var.maxVal + " " + var.step + " " + var.defVal + " " + var.varType + " ";
                        retVal += "" + var.channel + " ";
                        // Extra bits: 0-1 dataType, 2 and up program, 8 and up binaryType, 15
                        // forceFront. For example, dataType 2, program 1, binaryType 3 and
                        // forceFront give 2 + 4 + 768 + 32768 = 33542.
                        int extraConfig = 0;
                        if ( var.dataType > 2 )
                        {
                            extraConfig = 2;
                        }
                        else
                        {
                            extraConfig = var.dataType;
                        }
                        extraConfig |= var.binaryType << 8;
                        if ( var.forceFront )
                        {
                            extraConfig |= 0x8000;
                        }
                        extraConfig |= var.program << 2;
                        retVal += extraConfig + " ";
                        retVal += var.label[ 1 ].replace( ' ', '_' ) + " ";
                        if ( parentNode.isRoot() )
                        {
                            retVal += "0";
                        }
                        else
                        {
                            retVal += "" + myMenuID;
                        }
                        retVal += " " + var.dataType;
                        retVal += " >\r\n";
                    }
                }
            }
        }
        for ( int i = 0; i < parentNode.getChildCount(); i++ )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt( i );
            MonitorBaseItem.monitor4Types nodeType = ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).getType();
            if ( nodeType.equals( MonitorBaseItem.monitor4Types.Menu ) )
            {
                // IDs rise across the whole pass, not per level. With FIRST_MENU_ID 1, the first
                // menu gets 2 and writes no line, and the next jumps from 3 to 4: root children
                // Config and A, with Config empty, give Config 2 and A 4.
                menuID++;
                if ( menuID == 3 )
                {
                    menuID = 4;
                }
                if ( menuID != 2 )
                {
                    retVal += "<BL set " + addressList.get( 0 ) + " 1 " + ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).label[ 0 ].replace( ' ', '_' ) + " " + ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).label[ 1 ].replace( ' ', '_' ) + " " + menuID + " " + myParentID + " ";
                    if ( ( (MonitorMenuItem) (MonitorMenuItem) node.getUserObject() ).passwordProtected )
                    {
                        retVal += "1 ";
                    }
                    else
                    {
                        retVal += "0 ";
                    }
                    int extraConfig = 0;
                    extraConfig |= ( (MonitorBaseItem) (MonitorBaseItem) node.getUserObject() ).program << 2;
                    retVal += extraConfig + " ";
                    retVal += ">\r\n";
                }
                // Children see this menu as their parent; the field is restored after the
                // recursive call so the next sibling keeps this menu's parent.
                parentMenuID = menuID;

                retVal += getNodeConfigString( node );
                parentMenuID = myParentID;
            }
            else if ( nodeType.equals( MonitorBaseItem.monitor4Types.Variable ) )
            {
                MonitorSingleVariableItem var = (MonitorSingleVariableItem) (MonitorSingleVariableItem) node.getUserObject();
                // Root variables were already written by the loop above
                if ( !parentNode.isRoot() )
                {
                    retVal += "<BL set " + addressList.get( 0 ) + " 0 " + var.label[ 0 ].replace( ' ', '_' ) + " " + var.minVal + " " + var.maxVal + " " + var.step + " " + var.defVal + " " + var.varType + " ";
                    retVal += "" + var.channel + " ";
                    // Here dataType goes into the extra bits as is, without the cap applied in the
                    // root pass.
                    int extraConfig = 0;
                    extraConfig = var.dataType;
                    extraConfig |= var.binaryType << 8;
                    if ( var.forceFront )
                    {
                        extraConfig |= 0x8000;
                    }
                    extraConfig |= var.program << 2;
                    retVal += extraConfig + " ";
                    retVal += var.label[ 1 ].replace( ' ', '_' ) + " ";
                    if ( parentNode.isRoot() )
                    {
                        retVal += "0";
                    }
                    else
                    {
                        retVal += "" + myMenuID;
                    }
                    retVal += " " + var.dataType;
                    retVal += " >\r\n";
                }
            }
        }
        return retVal;
    }

    /**
     * Produces the full variable configuration: menu and variable lines from the tree, then the
     * password at base + MAX_NUM_VAR + 1, then four first-language chrono names, four
     * second-language chrono names and the default language on the following addresses. With base
     * 100, the password is at 221, the names at 222..229 and the language at 230.
     */
    public String getVarConfiguration()
    {
        //Ricavo il riferimento al nodo del menu.
        //Se ha figli, esploro e aggiungo alla mia stringa in modo ricorsivo.
        //Appena ho una variabile la scrivo.
        String retVal = "";
        // Reset because getNodeConfigString advances these shared fields during the pass.
        menuID = FIRST_MENU_ID;
        parentMenuID = 0;
        // Channels written in variable lines come from reassignPinID, so it runs first.
        reassignPinID();
        retVal = getNodeConfigString( (DefaultMutableTreeNode) menuModel.getRoot() );

        retVal += "<BL set ";
        // The integer sum is computed before the string append, so base 100 gives "221 ".
        retVal += addressList.get( 0 ) + MAX_NUM_VAR + 1 + " ";
        retVal += password;
        retVal += ">\r\n";

        int baseAddr = addressList.get( 0 ) + MAX_NUM_VAR + 1;
        for ( int i = 0; i < 4; i++ )
        {
            retVal += "<BL set ";
            // Pre-increment: the first name goes to base + MAX_NUM_VAR + 2.
            retVal += ( ++baseAddr ) + " ";
            String val = crono_labels[ i ][ 0 ];
            // Spaces would split the token, so they become underscores.
            val = val.replace( ' ', '_' );
            retVal += val;
            retVal += ">\r\n";
        }
        for ( int i = 0; i < 4; i++ )
        {
            retVal += "<BL set ";
            retVal += ( ++baseAddr ) + " ";
            String val = crono_labels[ i ][ 1 ];
            val = val.replace( ' ', '_' );
            retVal += val;
            retVal += ">\r\n";
        }
        retVal += "<BL set ";
        if ( !boardType.equals( BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1 )
                && !boardType.equals( BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2 )
                && !boardType.equals( BoardsTypesAndDescription.BoardType.mPID4DSP_2017 ) )
        {
            retVal += ( ++baseAddr ) + " ";
        }
        else
        {
            retVal += ( ++baseAddr ) + " ";
        }
        // Ends the block with defaultLanguage on the address after the last chrono name.
        retVal += defaultLanguage + " ";
        retVal += ">\r\n";
        if ( !boardType.equals( BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1 )
                && !boardType.equals( BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2 )
                && boardType.equals( BoardsTypesAndDescription.BoardType.mPID4DSP_2017 ) )
        {
        }
        return retVal;
    }
    /**
     * Created by a field initializer, which runs before the constructor body, so the constructor
     * can attach its exit-button listener.
     */
    SimMultiInputFrame simMultiInFrame = new SimMultiInputFrame();

    @Override
    public void initSimulation()
    {
        super.initSimulation();
        // Creates a fresh timer for each simulation run, after the base class has set up its own
        // state.
        simInputTimer = new GenericNode.SimTimer();
    }

    /**
     * Maps a type name from the table to its enum constant; an unknown or misspelt name falls back
     * to Costant.
     */
    private SimInputFrame.SIM_IN_TYPES getTypeFromString( String str )
    {
        for ( SimInputFrame.SIM_IN_TYPES sim : SimInputFrame.SIM_IN_TYPES.values() )
        {
            if ( sim.toString().equals( str ) )
            {
                return sim;
            }
        }
        return SimInputFrame.SIM_IN_TYPES.Costant;
    }

    /**
     * Computes one simulated value per output index below nOfOut. Fixed outputs read type,
     * amplitude, offset and period from simTableModel row i and write into GetMData(i). Variable
     * outputs find their pin by channel and take the waveform from the variable item's sim fields.
     * Non-numeric cells make parseDouble throw.
     */
    @Override
    public void simulate()
    {
        super.simulate();
        SimInputFrame.SIM_IN_TYPES rowType;
        double amp;
        double offset;
        double period;
        double x;
        GenericNode.SimData data;
        for ( int i = 0; i < nOfOut; i++ )
        {
            if ( i < NUM_DEFAULT_OUT_PINS )
            {
                rowType = getTypeFromString( simTableModel.getValueAt( i, simModelColumns.Type.ordinal() ).toString() );
                amp = Double.parseDouble( simTableModel.getValueAt( i, simModelColumns.Amplitude.ordinal() ).toString() );
                offset = Double.parseDouble( simTableModel.getValueAt( i, simModelColumns.Offset.ordinal() ).toString() );
                period = Double.parseDouble( simTableModel.getValueAt( i, simModelColumns.Period.ordinal() ).toString() );
                x = waveGenerator( rowType, period, amp, offset );
                data = GetMData( i );
                data.data = x;
                data.isValid = true;
                // Runs once per fixed output, pushing outputs after each value is set.
                updateSimOutputs();
            }
            else
            {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) (DefaultMutableTreeNode) menuModel.getRoot();
                AFOPin output = getOutputPinFromChannel( i );
                if ( output != null )
                {
                    DefaultMutableTreeNode node = findTreeNodeFromPin( root, output );
                    MonitorSingleVariableItem item = (MonitorSingleVariableItem) node.getUserObject();
                    // sim_type is an index into SIM_IN_TYPES.values(), so it must be within the
                    // enum's range.
                    rowType = SimInputFrame.SIM_IN_TYPES.values()[ item.sim_type ];
                    amp = Double.parseDouble( item.sim_amplitude );
                    offset = Double.parseDouble( item.sim_offset );
                    period = Double.parseDouble( item.sim_period );
                    x = waveGenerator( rowType, period, amp, offset );
                    updateSingleOutput( output, new GenericNode.SimData( x, true ) );
                }
            }
        }

    }

    /**
     * Shows the simulation frame on a copy of simTableModel, so edits reach the node only when the
     * exit button triggers simDialogClosed. The PinID column is hidden but kept for the copy back.
     */
    @Override
    public void showSimulationDialog()
    {
        simMultiInFrame.cleanTable();
        DefaultTableModel dialogTable = new DefaultTableModel(
                new Object[][]
        {
        },
                new String[]
        {
            "Label", "Type", "Amplitude", "Offset", "Period", "PinID"
        } );
        simTableCopy( dialogTable, simTableModel );
        simMultiInFrame.table.setModel( dialogTable );
        simMultiInFrame.setupCombo();
        simMultiInFrame.hideColumn( simModelColumns.PinID.ordinal() );
        simMultiInFrame.setVisible( true );
    }

    /**
     * Copies the frame's table back over simTableModel, PinID column included, replacing all rows.
     */
    @Override
    protected void simDialogClosed()
    {
        DefaultTableModel dialogTable = (DefaultTableModel) simMultiInFrame.table.getModel();
        simTableCopy( simTableModel, dialogTable );
    }

    /**
     * Writes the children of treeNode as nested Var and Menu elements, recursing into menus so the
     * XML mirrors the tree. A Var's pinID is its pin's index in pinList, or -1 if the pin is null
     * or not in the list; deserializeTree reads it back as pinNumber.
     */
    private void serializeTreeNode( Document doc, Element xmlNode, DefaultMutableTreeNode treeNode )
    {
        Element varXML;
        int childCount = treeNode.getChildCount();
        for ( int i = 0; i < childCount; i++ )
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeNode.getChildAt( i );
            MonitorBaseItem item = ( (MonitorBaseItem) (MonitorBaseItem) child.getUserObject() );
            if ( item.getType().equals( MonitorBaseItem.monitor4Types.Variable ) )
            {
                MonitorSingleVariableItem var = ( (MonitorSingleVariableItem) item );
                varXML = doc.createElement( "Var" );
                SceneSerializer.setAttribute( doc, varXML, "Label", var.label[ 0 ] );
                SceneSerializer.setAttribute( doc, varXML, "Label2", var.label[ 1 ] );
                SceneSerializer.setAttribute( doc, varXML, "MaxVal", var.maxVal );
                SceneSerializer.setAttribute( doc, varXML, "MinVal", var.minVal );
                SceneSerializer.setAttribute( doc, varXML, "Default", var.defVal );
                SceneSerializer.setAttribute( doc, varXML, "Step", var.step );
                SceneSerializer.setAttribute( doc, varXML, "DataType", "" + var.dataType );
                SceneSerializer.setAttribute( doc, varXML, "BinaryType", "" + var.binaryType );
                SceneSerializer.setAttribute( doc, varXML, "Program", "" + var.program );
                SceneSerializer.setAttribute( doc, varXML, "pinID", "" + pinList.indexOf( var.pin ) );
                SceneSerializer.setAttribute( doc, varXML, "ForceFront", "" + var.forceFront );
                SceneSerializer.setAttribute( doc, varXML, "AllowDelete", "" + var.allowsDelete );

                SceneSerializer.setAttribute( doc, varXML, "SimType", "" + var.sim_type );
                SceneSerializer.setAttribute( doc, varXML, "SimAmpl", "" + var.sim_amplitude );
                SceneSerializer.setAttribute( doc, varXML, "SimOffset", "" + var.sim_offset );
                SceneSerializer.setAttribute( doc, varXML, "Simperiod", "" + var.sim_period );
                xmlNode.appendChild( varXML );
            }
            else if ( item.getType().equals( MonitorBaseItem.monitor4Types.Menu ) )
            {
                MonitorMenuItem var = ( (MonitorMenuItem) item );
                varXML = doc.createElement( "Menu" );
                SceneSerializer.setAttribute( doc, varXML, "Label", var.label[ 0 ] );
                SceneSerializer.setAttribute( doc, varXML, "Label2", var.label[ 1 ] );
                // Stored as "1" or "0", matching the equals("1") test in deserializeTree.
                if ( ( (MonitorMenuItem) item ).passwordProtected )
                {
                    SceneSerializer.setAttribute( doc, varXML, "Password", "1" );
                }
                else
                {
                    SceneSerializer.setAttribute( doc, varXML, "Password", "0" );
                }
                SceneSerializer.setAttribute( doc, varXML, "Program", "" + var.program );
                SceneSerializer.setAttribute( doc, varXML, "AllowDelete", "" + var.allowsDelete );
                serializeTreeNode( doc, varXML, child );
                xmlNode.appendChild( varXML );
            }
        }
    }

    /**
     * Rebuilds tree nodes under treeNode from Var and Menu elements in document order, using the
     * attribute names serializeTreeNode writes; other element names are ignored. Optional
     * attributes fall back to defaults when parsing throws, but pinID is required: a missing or
     * non-numeric value throws NumberFormatException out of the load.
     */
    private void deserializeTree( Node xmlNode, DefaultMutableTreeNode treeNode )
    {
        for ( Node element : SceneSerializer.getChildNode( xmlNode ) )
        {
            if ( element.getNodeName().equals( "Var" ) )
            {
                MonitorSingleVariableItem var = new MonitorSingleVariableItem();
                var.label[ 0 ] = SceneSerializer.getAttributeValue( element, "Label" );
                var.label[ 1 ] = SceneSerializer.getAttributeValue( element, "Label2" );
                var.maxVal = SceneSerializer.getAttributeValue( element, "MaxVal" );
                var.minVal = SceneSerializer.getAttributeValue( element, "MinVal" );
                var.defVal = SceneSerializer.getAttributeValue( element, "Default" );
                var.step = SceneSerializer.getAttributeValue( element, "Step" );
                try
                {
                    var.dataType = Integer.parseInt( SceneSerializer.getAttributeValue( element, "DataType" ) );
                }
                catch ( Exception ex )
                {
                    var.dataType = 0;
                }
                try
                {
                    var.binaryType = Integer.parseInt( SceneSerializer.getAttributeValue( element, "BinaryType" ) );
                }
                catch ( Exception ex )
                {
                    var.binaryType = 0;
                }
                try
                {
                    var.allowsDelete = Boolean.parseBoolean( SceneSerializer.getAttributeValue( element, "AllowDelete" ) );
                }
                catch ( Exception ex )
                {
                    var.allowsDelete = true;
                }
                try
                {
                    var.program = Integer.parseInt( SceneSerializer.getAttributeValue( element, "Program" ) );
                }
                catch ( Exception ex )
                {
                    var.program = 0;
                }
                try
                {
                    var.forceFront = Boolean.parseBoolean( SceneSerializer.getAttributeValue( element, "ForceFront" ) );
                }
                catch ( Exception ex )
                {
                    var.forceFront = false;
                }
                var.pinNumber = Integer.parseInt( SceneSerializer.getAttributeValue( element, "pinID" ) );
// Simulazione
                try
                {
                    var.sim_type = Integer.parseInt( SceneSerializer.getAttributeValue( element, "SimType" ) );
                }
                catch ( Exception ex )
                {
                    // The simulation defaults apply only if reading the attribute throws;
                    // otherwise the returned value is stored as is.
                    var.sim_type = 1;
                }
                try
                {
                    var.sim_amplitude = SceneSerializer.getAttributeValue( element, "SimAmpl" );
                }
                catch ( Exception ex )
                {
                    var.sim_amplitude = "1";
                }
                try
                {
                    var.sim_offset = SceneSerializer.getAttributeValue( element, "SimOffset" );
                }
                catch ( Exception ex )
                {
                    var.sim_offset = "1";
                }
                try
                {
                    var.sim_period = SceneSerializer.getAttributeValue( element, "Simperiod" );
                }
                catch ( Exception ex )
                {
                    var.sim_period = "60";
                }
                treeNode.add( new DefaultMutableTreeNode( var ) );
            }
            else if ( element.getNodeName().equals( "Menu" ) )
            {
                MonitorMenuItem var = new MonitorMenuItem();
                var.label[ 0 ] = SceneSerializer.getAttributeValue( element, "Label" );
                var.label[ 1 ] = SceneSerializer.getAttributeValue( element, "Label2" );
                // The node is created before its attributes are parsed, and the menu's contents
                // are added by recursion before it is attached to treeNode.
                DefaultMutableTreeNode menuNode = new DefaultMutableTreeNode( var );
                try
                {
                    // Calling equals on a null attribute throws, and the catch turns that into
                    // false.
                    var.passwordProtected = SceneSerializer.getAttributeValue( element, "Password" ).equals( "1" );
                }
                catch ( Exception ex )
                {
                    var.passwordProtected = false;
                }
                try
                {
                    var.program = Integer.parseInt( SceneSerializer.getAttributeValue( element, "Program" ) );
                }
                catch ( Exception ex )
                {
                    var.program = 0;
                }
                try
                {
                    var.allowsDelete = Boolean.parseBoolean( SceneSerializer.getAttributeValue( element, "AllowDelete" ) );
                }
                catch ( Exception ex )
                {
                    var.allowsDelete = true;
                }
                deserializeTree( element, menuNode );
                treeNode.add( menuNode );
            }
        }
    }

}
