/*
 * Builds the right-click menu for a graph scene and turns the chosen item into an action on the
 * project or the system manager. The constructor builds the menu once, in one of two layouts. The
 * top-level layout offers communication devices, address, subsystem, timer, comment, import and
 * project properties. The subsystem layout lists block types grouped by category. Each popup
 * request then re-enables or disables items from the live project state and records the click
 * point. actionPerformed matches the item's action command against localized strings or block type
 * names and dispatches using that recorded point, so a popup must be shown before any action can
 * be placed.
 */
package nodes;

import ValnoVik.AppOptions;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.undo.UndoManager;

import nodes.devices.AddressNode;
import nodes.devices.CheckCommNode;
import nodes.devices.LoggerNode;

import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.widget.Widget;

import sceneManager.AFONode;

/**
 * One instance is both the scene's popup provider and the listener for every item it creates, so
 * all clicks arrive in actionPerformed.
 */
public class AFOScenePopup implements PopupMenuProvider, ActionListener {

    /**
     * Scene location of the most recent popup request, set in getPopupMenu and passed to every
     * add, paste and import action; it is null until the first popup.
     */
    private Point point;
    private MyGraphPinScene scene;
    private Project prj;
    private javax.swing.JPopupMenu mainMenu;
    private javax.swing.JMenu addMenu;
    private AFOSystemManager systemManager;
    private javax.swing.JMenuItem menuItemProjectProperties;
    private javax.swing.JMenuItem menuItemAddSubSystem;
    private javax.swing.JMenuItem menuImportSubsystem;
    /**
     * Created only when the system manager is a subsystem; on the top-level system it stays null.
     */
    public javax.swing.JMenuItem menuPaste;
    private javax.swing.JMenuItem menuAddTimer;
    private javax.swing.JMenuItem menuModbusIN;
    private javax.swing.JMenuItem menuModbusOUT;
    private javax.swing.JMenuItem menuIModbus;
    private javax.swing.JMenuItem menuLogger;
    private javax.swing.JMenuItem menuPrint;
    private javax.swing.JMenuItem menuAddress;
    private javax.swing.JMenuItem menuCheckComm;
    /**
     * Undo and redo are built disabled, and nothing in this class enables them again.
     */
    public javax.swing.JMenuItem menuUndo;
    public javax.swing.JMenuItem menuRedo;
    /**
     * Assigned only in the top-level layout, like the other communication items.
     */
    public javax.swing.JMenuItem menuModbusStation;
    private JMenu menuEdit;
    Locale currentLocale;
    ResourceBundle message;
    private AppOptions options = new AppOptions();
    /**
     * The board type decides whether a timer item is built, whether the Clock block is listed, and
     * which boards get the timer re-enabled when the kernel check fails.
     */
    final private BoardsTypesAndDescription.BoardType type;
    /**
     * Holds the system comment read after the most recent print action.
     */
    static public String st;

    /**
     * The subsystem flag is read once here, so the menu layout is fixed for the life of this
     * object. The scene, manager and project fields are only assigned at the end, which is why the
     * build reads the systemManager parameter rather than the field.
     */
    public AFOScenePopup(Project prj, MyGraphPinScene scene, AFOSystemManager systemManager, BoardsTypesAndDescription.BoardType type) {
        this.type = type;
        mainMenu = new javax.swing.JPopupMenu();
        // Saved language and country choose the message bundle. getBundle throws
        // MissingResourceException when no bundle for the base name can be found.
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        menuEdit = new JMenu("Edit...");
        if (systemManager.isSubSystem()) {
            menuPaste = new javax.swing.JMenuItem(message.getString("incollaoggetto"));
            // The localized label doubles as the action command. actionPerformed compares against
            // the same bundle key, so label and command must keep coming from one key.
            menuPaste.setActionCommand(message.getString("incollaoggetto"));
            menuPaste.addActionListener(this);
            menuPaste.setEnabled(true);
            menuEdit.add(menuPaste);
            menuEdit.add(new JSeparator());
        }
        menuUndo = new JMenuItem(message.getString("undo"));
        menuUndo.setActionCommand(message.getString("undo"));
        menuUndo.addActionListener(this);
        menuUndo.setEnabled(false);
        menuEdit.add(menuUndo);
        menuRedo = new JMenuItem(message.getString("redo"));
        menuRedo.setActionCommand(message.getString("redo"));
        menuRedo.addActionListener(this);
        menuRedo.setEnabled(false);
        menuEdit.add(menuRedo);
        // This separator goes onto the main menu before the Edit submenu is added, so it ends up
        // as the first entry.
        mainMenu.add(new JSeparator());
        menuPrint = new JMenuItem(message.getString("stampa"));
        menuPrint.setActionCommand(message.getString("stampa"));
        menuPrint.addActionListener(this);
        menuEdit.add(menuPrint);
        mainMenu.add(menuEdit);
        mainMenu.add(new JSeparator());
        // Top-level layout. Every item assigned in this branch stays null in the subsystem layout,
        // and getPopupMenu touches them only on this same branch.
        if (!systemManager.isSubSystem()) {
            addMenu = new javax.swing.JMenu(message.getString("agg"));
            mainMenu.add(addMenu);
            JMenu subMenu = new JMenu("Communication");

            menuModbusIN = new JMenuItem("Modbus IN");
            // Commands here are enum names. Subsystem has its own branch in actionPerformed.
            // Modbus IN, Gateway and the other items fall through to addElementToSystem as a
            // one-element command.
            menuModbusIN.setActionCommand(CommonDefinitions.blockTypes.ModbusIN.toString());
            menuModbusIN.addActionListener(this);
            subMenu.add(menuModbusIN);
            menuIModbus = new JMenuItem("IModbus");
            menuIModbus.setActionCommand(CommonDefinitions.blockTypes.IModbus.toString());
            menuIModbus.addActionListener(this);
            subMenu.add(menuIModbus);
            menuModbusStation = new JMenuItem("ModbusStation");
            menuModbusStation.setActionCommand(CommonDefinitions.blockTypes.ModbusStation.toString());
            menuModbusStation.addActionListener(this);
            subMenu.add(menuModbusStation);
            menuCheckComm = new JMenuItem("CheckComm");
            menuCheckComm.setActionCommand(CommonDefinitions.blockTypes.CheckComm.toString());
            menuCheckComm.addActionListener(this);
            subMenu.add(menuCheckComm);
            JMenuItem gatewayItem = new JMenuItem("Gateway");
            gatewayItem.setActionCommand(CommonDefinitions.blockTypes.Gateway.toString());
            gatewayItem.addActionListener(this);
            subMenu.add(gatewayItem);
            addMenu.add(subMenu);
            menuAddress = new JMenuItem("Address");
            menuAddress.setActionCommand(CommonDefinitions.blockTypes.Address.toString());
            menuAddress.addActionListener(this);
            addMenu.add(menuAddress);
            // The label joins the localized word for block, a space, and the enum name. The
            // command is the bare enum name.
            String menuString = message.getString("bloc") + " " + CommonDefinitions.blockTypes.Subsystem.toString();
            menuItemAddSubSystem = new javax.swing.JMenuItem(menuString);
            menuItemAddSubSystem.setActionCommand(CommonDefinitions.blockTypes.Subsystem.toString());
            menuItemAddSubSystem.addActionListener(this);
            addMenu.add(menuItemAddSubSystem);
            // The timer item is skipped for these four boards, which leaves menuAddTimer null.
            // That is why getPopupMenu checks it for null before use.
            if (!(type.equals(BoardsTypesAndDescription.BoardType.mPID2NTHR) || type.equals(BoardsTypesAndDescription.BoardType.mPID2NTR) || type.equals(BoardsTypesAndDescription.BoardType.mPID4CLT) || type.equals(BoardsTypesAndDescription.BoardType.mPID4_EXP))) {
                menuAddTimer = new javax.swing.JMenuItem();
                menuAddTimer = new javax.swing.JMenuItem(message.getString("aggtimer"));
                menuAddTimer.setActionCommand(message.getString("aggtimer"));
                menuAddTimer.addActionListener(this);
                addMenu.add(menuAddTimer);
            }
            menuString = message.getString("bloc") + " " + CommonDefinitions.blockTypes.Comment;
            JMenuItem commentItem = new javax.swing.JMenuItem(menuString);
            commentItem.setActionCommand(CommonDefinitions.blockTypes.Comment.toString());
            commentItem.addActionListener(this);
            addMenu.add(commentItem);

            mainMenu.add(new javax.swing.JSeparator());
            menuImportSubsystem = new javax.swing.JMenuItem(message.getString("impss"));
            menuImportSubsystem.setActionCommand(message.getString("impss"));
            menuImportSubsystem.addActionListener(this);
            mainMenu.add(menuImportSubsystem);
            menuItemProjectProperties = new javax.swing.JMenuItem(message.getString("propproj"));
            menuItemProjectProperties.setActionCommand(message.getString("propproj"));
            menuItemProjectProperties.addActionListener(this);
            mainMenu.add(menuItemProjectProperties);
        } else {
            // Subsystem layout. It has import but no project properties, subsystem, address or
            // device items.
            addMenu = new javax.swing.JMenu(message.getString("agg"));
            mainMenu.add(addMenu);
            menuImportSubsystem = new javax.swing.JMenuItem(message.getString("impss"));
            menuImportSubsystem.setActionCommand(message.getString("impss"));
            menuImportSubsystem.addActionListener(this);
            mainMenu.add(menuImportSubsystem);
            for (CommonDefinitions.menuBlockTypes bt : CommonDefinitions.menuBlockTypes.values()) {
                // ModbusIN and ModbusOUT are dropped. So is every menu entry whose position comes
                // before Subsystem's position in the other enum. For example, if Subsystem has
                // ordinal 5 in blockTypes, menuBlockTypes entries 0 to 4 are never listed.
                if (!bt.equals(CommonDefinitions.menuBlockTypes.ModbusIN) && !bt.equals(CommonDefinitions.menuBlockTypes.ModbusOUT) && bt.ordinal() >= CommonDefinitions.blockTypes.Subsystem.ordinal()) {
                    if (bt == CommonDefinitions.menuBlockTypes.IF) {
                        JMenu subMenu = new JMenu(message.getString("aggif"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.ifTypes it : CommonDefinitions.ifTypes.values()) {
                            // The visible label comes from a string array indexed by the enum
                            // ordinal. The array needs at least as many entries as the enum has
                            // values, or this line throws ArrayIndexOutOfBoundsException.
                            JMenuItem menuItem = new JMenuItem(CommonDefinitions.ifStrings[it.ordinal()]);
                            // The command carries category and variant joined by a comma, such as
                            // "IF,<variant>". actionPerformed splits it back into two parts.
                            menuItem.setActionCommand(bt.toString() + "," + it.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Arithmetic) {
                        JMenu subMenu = new JMenu(message.getString("aggar"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.arithmeticTypes it : CommonDefinitions.arithmeticTypes.values()) {
                            JMenuItem menuItem = new JMenuItem(CommonDefinitions.arithmeticStrings[it.ordinal()]);
                            menuItem.setActionCommand(bt.toString() + "," + it.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Trigger) {
                        JMenu subMenu = new JMenu(message.getString("agtr"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.triggerTypes it : CommonDefinitions.triggerTypes.values()) {
                            JMenuItem menuItem = new JMenuItem(it.toString());
                            menuItem.setActionCommand(bt.toString() + "," + it.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Logic) {
                        JMenu subMenu = new JMenu(message.getString("aglog"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.logicTypes it : CommonDefinitions.logicTypes.values()) {
                            JMenuItem menuItem = new JMenuItem(it.toString());
                            menuItem.setActionCommand(bt.toString() + "," + it.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.PID) {
                        JMenu subMenu = new JMenu(message.getString("agreg"));
                        addMenu.add(subMenu);
                        // PID, Timed, Communication, Control and Teleport items use the bare block
                        // name as their command, with no category prefix, so they reach
                        // addElementToSystem as one part.
                        for (CommonDefinitions.fieldControlBlocks fcb : CommonDefinitions.fieldControlBlocks.values()) {
                            JMenuItem menuItem = new JMenuItem(fcb.toString());
                            menuItem.setActionCommand(fcb.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Timed) {
                        JMenu subMenu = new JMenu(message.getString("agtime"));
                        addMenu.add(subMenu);
                        // This test relies on BoardType declaration order. A board declared before
                        // mPID6MX gets every timed block except Clock. A board declared at or
                        // after it gets them all.
                        for (CommonDefinitions.timedBlocks pcb : CommonDefinitions.timedBlocks.values()) {
                            // The Clock block is only offered on boards from mPID6MX onwards
                            if ((type.ordinal() >= BoardsTypesAndDescription.BoardType.mPID6MX.ordinal()) || (!pcb.equals(CommonDefinitions.timedBlocks.Clock))) {
                                JMenuItem menuItem = new JMenuItem(pcb.toString());
                                menuItem.setActionCommand(pcb.toString());
                                menuItem.addActionListener(this);
                                subMenu.add(menuItem);
                            }
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Communication) {
                        JMenu subMenu = new JMenu(message.getString("agcomm"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.communicationBlocks pcb : CommonDefinitions.communicationBlocks.values()) {
                            JMenuItem menuItem = new JMenuItem(pcb.toString());
                            menuItem.setActionCommand(pcb.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Control) {
                        JMenu subMenu = new JMenu(message.getString("agctrl"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.programControlBlocks pcb : CommonDefinitions.programControlBlocks.values()) {
                            JMenuItem menuItem = new JMenuItem(pcb.toString());
                            menuItem.setActionCommand(pcb.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else if (bt == CommonDefinitions.menuBlockTypes.Teleport) {
                        JMenu subMenu = new JMenu(message.getString("agtlprt"));
                        addMenu.add(subMenu);
                        for (CommonDefinitions.teleportBlocks pcb : CommonDefinitions.teleportBlocks.values()) {
                            JMenuItem menuItem = new JMenuItem(pcb.toString());
                            menuItem.setActionCommand(pcb.toString());
                            menuItem.addActionListener(this);
                            subMenu.add(menuItem);
                        }
                    } else {
                        // Any category without its own submenu becomes one item, labelled like the
                        // top-level ones and commanded by the bare enum name.
                        String menuString = message.getString("bloc") + " " + bt.toString();
                        JMenuItem menuItem = new JMenuItem(menuString);
                        menuItem.setActionCommand(bt.toString());
                        menuItem.addActionListener(this);
                        addMenu.add(menuItem);

                        // A separator follows the OUT item, splitting the items listed up to OUT
                        // from those listed after it.
                        if (bt == CommonDefinitions.menuBlockTypes.OUT) {
                            addMenu.add(new JSeparator());
                        }

                    }
                }

            }
        }
        this.scene = scene;
        this.systemManager = systemManager;
        this.prj = prj;
    }

    /**
     * The same menu instance is returned on every call. Only the enabled states and the stored
     * point change between calls.
     */
    @Override
    public javax.swing.JPopupMenu getPopupMenu(Widget widget, Point point) {
        if (!systemManager.isSubSystem()) {
            // Once the project has one or more subsystems, adding or importing another one from
            // the top level is disabled. With none, both are enabled again.
            if (prj.getSubSystemList().size() > 0) {
                menuItemAddSubSystem.setEnabled(false);
                menuImportSubsystem.setEnabled(false);
            } else {
                menuItemAddSubSystem.setEnabled(true);
                menuImportSubsystem.setEnabled(true);
            }
            boolean nodePresent = false;
            for (AFONode nd : systemManager.getNodeList()) {
                if (nd instanceof LoggerNode) {
                    nodePresent = true;
                    break;
                }
            }
            // Address and CheckComm are treated as single-instance. Each item is disabled as soon
            // as a node of that class appears in the system's node list, and re-enabled once none
            // is found.
            nodePresent = false;
            for (AFONode nd : systemManager.getNodeList()) {
                if (nd instanceof AddressNode) {
                    nodePresent = true;
                    break;
                }
            }
            if (nodePresent) {
                menuAddress.setEnabled(false);
            } else {
                menuAddress.setEnabled(true);
            }
            nodePresent = false;
            for (AFONode nd : systemManager.getNodeList()) {
                if (nd instanceof CheckCommNode) {
                    nodePresent = true;
                    break;
                }
            }
            if (nodePresent) {
                menuCheckComm.setEnabled(false);
            } else {
                menuCheckComm.setEnabled(true);
            }
            // Any exception thrown inside this block, including one from getKernel(), ends in the
            // catch below. The menu then falls back to enabling project properties, and the timer
            // for the boards listed there.
            try {

                // While the kernel reports a connection, Modbus IN, IModbus, the timer and project
                // properties are all disabled. When it is not connected, they are enabled again.
                if (prj.getKernel().isConnected()) {
                    menuModbusIN.setEnabled(false);
                    // The timer item exists only for boards outside the four excluded in the
                    // constructor.
                    if (menuAddTimer != null) {
                        menuAddTimer.setEnabled(false);
                    }
                    menuIModbus.setEnabled(false);
                    menuItemProjectProperties.setEnabled(false);
                } else {
                    menuModbusIN.setEnabled(true);
                    menuIModbus.setEnabled(true);
                    menuItemProjectProperties.setEnabled(true);
                    if (menuAddTimer != null) {
                        menuAddTimer.setEnabled(true);
                    }
                    if (systemManager.isSubSystem()) {
                        addMenu.setEnabled(true);
                    }
                }
            } catch (Exception ex) {
                menuItemProjectProperties.setEnabled(true);
                // None of these six boards is among the four excluded in the constructor, so
                // menuAddTimer is non-null whenever this line runs.
                if (type.equals(BoardsTypesAndDescription.BoardType.mPID6ST) || (type.equals(BoardsTypesAndDescription.BoardType.mPID6MX)) || type.equals(BoardsTypesAndDescription.BoardType.mPID3PTH) || type.equals(BoardsTypesAndDescription.BoardType.mPID3PT) || (type.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1)) || (type.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2))) {
                    menuAddTimer.setEnabled(true);
                }
            }
        } else {//Subsystem
            // Inside a subsystem, a connected kernel disables the whole add submenu and import
            // together. If the kernel check throws, both are enabled.
            try {
                if (prj.getKernel().isConnected()) {
                    addMenu.setEnabled(false);
                    menuImportSubsystem.setEnabled(false);
                } else {
                    addMenu.setEnabled(true);
                    menuImportSubsystem.setEnabled(true);
                }
            } catch (Exception ex) {
                addMenu.setEnabled(true);
                menuImportSubsystem.setEnabled(true);
            }
        }
        // Recorded after the enable pass so that the next action places its element where this
        // popup opened.
        this.point = point;
        return mainMenu;
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent event) {
        // A comma-joined command like "Trigger,<variant>" becomes two parts. A bare name like
        // "Gateway" stays one part.
        String[] splittedEvent = event.getActionCommand().split(",");
        List<String> command = new ArrayList<>();
        for (int i = 0; i < splittedEvent.length; i++) {
            command.add(splittedEvent[i]);
        }
        if (command.size() == 1) {
            command.add("");
        }

        // Localized commands are tested before the block-name fallback. If a translated label ever
        // matched a block name, the earlier branch would take it.
        if (event.getActionCommand().equals(message.getString("propproj"))) {
            prj.showDialog();
        } else if (event.getActionCommand().equals(CommonDefinitions.blockTypes.Subsystem.toString())) {
            if (!systemManager.isSubSystem()) {
                // The top-level manager adds a subsystem to the project directly. A subsystem
                // manager passes itself so the new subsystem is nested inside it.
                prj.addSubSystem(point, null);
            } else {
                prj.addSubSystem(systemManager, point, null);
            }
        } else if (event.getActionCommand().equals(message.getString("aggtimer"))) {
            prj.addTimer();
        } else if (event.getActionCommand().equals(message.getString("impss"))) {
            // Import goes through the manager's own project reference rather than the prj field,
            // passing the manager as the target.
            systemManager.getProject().importSubsystem(systemManager, point);
        } else if (event.getActionCommand().equals(message.getString("incollaoggetto"))) {
            systemManager.paste(scene, point);
        } else if (event.getActionCommand().equals(message.getString("undo"))) {
            systemManager.undo();
        } else if (event.getActionCommand().equals(message.getString("redo"))) {
            systemManager.redo();
        } else if (event.getActionCommand().equals(message.getString("stampa"))) {
            // The view is printed first. Then the system comment is copied into the static field
            // and echoed to standard output.
            PrintUIWindow.printComponent(systemManager.getAfoView());
            st = systemManager.getComment();
            System.out.println(st);
        } else {
            // Every block-type command lands here with its split parts, one or two, plus the
            // stored point and the project's database flag.
            systemManager.addElementToSystem(splittedEvent, point, null, null, systemManager.getProject().isDbEnabled(), false);
        }
    }

    private UndoManager undoManager=new UndoManager();
}
