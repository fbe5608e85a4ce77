/*
 * Holds one control-program project: the main block diagram (mainSystem), the subsystem managers
 * nested in it, up to four clock timers, four board port settings and the link used to reach the
 * board. Editing events from every scene arrive in sceneEventOccurred, mark the project dirty and
 * are re-fired to ProjectEventListeners. The project itself is one of those listeners and uses the
 * events to update the import progress dialog. Connecting builds a SerialKernel, hands it to every
 * node and timer, and drives a command queue through kernelEventOccurred and sendMessageList: each
 * acknowledgement sends the next queued command. The project also stores its settings in the scene
 * XML, writes the board command script config.txt, and builds address lists and JSON exports from
 * the blocks of every system.
 */
package nodes;

import Util.GenericProgressDialog;

import ValnoVik.AppOptions;
import ValnoVik.ConfigFileView;
import ValnoVik.NewProjectDialog;

import connection.IKernel;
import connection.IKernelEventListener;
import connection.KernelEvent;
import connection.ProgramDownloader;
import connection.ProgramUploader;
import connection.SerialKernel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;

import nodes.devices.AfoTimerEx;
import nodes.devices.ClimaticCurveNode;
import nodes.devices.CommentNode;
import nodes.devices.DeviceNode;
import nodes.devices.GenericNode;
import nodes.devices.ITimer;
import nodes.devices.LoggerNode;
import nodes.devices.ModbusStation;
import nodes.devices.MonitorNode_2;
import nodes.devices.MonitorNode_4;
import nodes.devices.MonitorNode_5_EX;
import nodes.devices.TeleportStation;
import nodes.gui.ProjectDialog;

import org.jfree.ui.RefineryUtilities;
import org.openide.util.Exceptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFONode;
import sceneManager.AFOPin;
import sceneManager.SceneEvent;
import sceneManager.SceneEventListener;

/**
 * Stores project data and Scene
 */
public class Project implements ChangeListener, IKernelEventListener, SceneEventListener, ProjectEventListener, PropertyChangeListener {

    /**
     * Per-board-type ceilings on the number of blocks; getMaxNumBlocks picks one of the block
     * limits by comparing ordinals of the board type.
     */
    public static final int MAX_NUM_BLOCKS_MPID9_2014 = 1000;
    public static final int MAX_NUM_BLOCKS_MPID9 = 400;
    public static final int MAX_NUM_CLOCKS_MPID9 = 5;
    public static final int MAX_NUM_BLOCKS_MPID3_NT = 320;
    public static final int MAX_NUM_BLOCKS_MPID4_2014 = 250;
    public static final int MAX_NUM_BLOCKS_MPID4_2017 = 320;
    public static final int MAX_NUM_BLOCKS_MPID2_2014 = 250;
    public static final int MAX_NUM_BLOCKS_MPID4_CLT = 320;
    public static final int MAX_NUM_BLOCKS_MPID1_2 = 130;
    public static final int MAX_NUM_CLOCKS_MPID = 4;
    /**
     * Board model. Its ordinal indexes the per-board tables in BoardsTypesAndDescription (serial
     * port count, I/O counts, timer count), and getMaxNumBlocks tests ordinal ranges, so the
     * declaration order of BoardType matters here.
     */
    private BoardsTypesAndDescription.BoardType boardType;
    /**
     * Random program identifier drawn by calcHash. It is saved as the ProjectHash attribute and
     * written into config.txt as "<BL set 0 hash>". It is 0 until drawn, and after a failed
     * deserialize.
     */
    private int programHash = 0;
    /**
     * Board address kept as text. The two JSON exports parse it with Integer.parseInt on every
     * block, so a non-numeric value makes them throw. deserialize sets it to "65535" when loading
     * fails.
     */
    private String boardAddress = "1";
    /**
     * FIFO queue of board commands. sendMessageList removes and sends the head, and each
     * acknowledgement seen by kernelEventOccurred sends the next one, until the list is empty.
     */
    private List<String> outMsgList = new ArrayList<String>();
    private AFOSystemManager mainSystem;
    /**
     * Flat list of every subsystem manager at any nesting depth. Each addSubSystem overload
     * appends to it, and block counting, exports, database registration, kernel distribution and
     * sorting walk this list instead of recursing through the scenes.
     */
    private List<AFOSystemManager> subSystemsList = new ArrayList<AFOSystemManager>();
    /**
     * Clock timers. Tab 1 + i of myTabbedPane shows timerList[i], which deleteTimer relies on. Tab
     * titles are "Clock " plus the timer ID, and the ID is read back with substring(6), so "Clock
     * 3" gives 3.
     */
    private List<ITimer> timerList = new ArrayList<ITimer>();
    /**
     * Set by edits, timer changes and subsystem creation. closeProject asks about saving only when
     * it is true, and saveProject draws a new hash only when it is true.
     */
    public boolean projectDirty = false;
    private boolean isActiveProject;   //active project
    public String projectFolder;
    private String projectName;
    /**
     * Next free numeric subsystem ID. The addSubSystem overloads either take it and increment it,
     * or raise it above an explicit ID so that generated IDs stay clear of IDs read from a file.
     */
    private long nextSubSystemID = 0L;
    private ProjectDialog myDialog;
    private AFOScenePopup scene;
    private JTabbedPane myTabbedPane;
    /**
     * Index of the tab that was shown before the current change; stateChanged uses it to find the
     * timer being left. It is -1 after setTabbedPane, so the first selection is always processed.
     */
    public int lastTabSelected = 0;
    private IKernel kernel;
    /**
     * Settings of the board's four ports. showDialog and createConfigFile never touch index 2, and
     * createConfigFile writes index 3 with port number 2.
     */
    private ComPort[] boardPorts = new ComPort[4];
    /**
     * True while a command sent by sendMessageList awaits its reply. Acknowledgement, failure and
     * timeout events are acted on only while it is set.
     */
    private boolean waitingForAnswer = false;
    Locale currentLocale;
    ResourceBundle message;
    private AppOptions options = new AppOptions();
    public boolean projectIsLoading = false;
    public NewProjectDialog dlg;
    /**
     * Field separator used when building the register CSV in createMoviconFile.
     */
    public final String virgola = ",";       /*separatore CSV*/
    private AfoDBDao projectDB;
    private boolean dbEnabled = false;
    /**
     * Non-modal progress dialog shared by importSubsystem, propertyChange and
     * projectEventOccurred; SubSystemImporter.done hides it.
     */
    GenericProgressDialog pf = new GenericProgressDialog(null, false);
    /**
     * Most recent background importer. propertyChange reacts only to progress events whose source
     * is this instance.
     */
    SubSystemImporter subImporter;
    protected EventListenerList listenerList = new EventListenerList();
    boolean simulationActive = false;
    public int loadNofBlocks = -1;
    /**
     * Link from the PC to the board. typeOfPort 0 means Ethernet (ipAddress and ipPort) and 1
     * means serial (serPort and serSpeed); showDialog writes this encoding and createKernel reads
     * it.
     */
    ComPort portInUse;
    /**
     * When true, createConfigFile leaves out the whole timer section. It is set from the dialog
     * checkbox and from the SkipTimers attribute.
     */
    boolean skipTimers = false;

    /**
     * Builds an empty project whose board type comes from SceneSerializer.getTypeSerialized.
     * Unlike the named constructor it does not call setupDefaultPorts, so the four ports start as
     * plain new ComPort objects, and the name and folder stay null.
     */
    public Project() {
        boardType = SceneSerializer.getTypeSerialized();
        mainSystem = new AFOSystemManager(this, boardType);
        // Registering for scene events lets edits on the main diagram reach sceneEventOccurred,
        // which marks the project dirty.
        mainSystem.getSubSystemScene().addSceneEventListener(this);
        boardPorts[0] = new ComPort();
        boardPorts[1] = new ComPort();
        boardPorts[2] = new ComPort();
        boardPorts[3] = new ComPort();
        portInUse = new ComPort();
        // Options are loaded before the locale is built, so message resolves every later dialog
        // text in the configured language and country.
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);    //Internationalization 
        // The project listens to its own events, so projectEventOccurred can update the progress
        // dialog while blocks are added during an import.
        addEventListener(this);
    }

    public AFOSystemManager getSystemManager() {
        return mainSystem;
    }

    /**
     * Math.random() is below 1, so the hash lies in 0..999999. It is not derived from the
     * program's content: every call gives an unrelated value, and unchanged content can still get
     * a new hash.
     */
    public void calcHash() {
        programHash = (int) (Math.random() * 1000000);
    }

    public int getHash() {
        return programHash;
    }

    public boolean getSimulationStatus() {
        return simulationActive;
    }

    public void setSimulationStatus(boolean status) {
        simulationActive = status;
    }

    /**
     * Counts the blocks of one list, leaving out IN, OUT, Subsystem, Comment and TeleportIn
     * blocks. For example, three function blocks plus one IN and one Comment give 3.
     */
    private int countNodes(List<AFONode> nodes) {
        int cont = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (!nodes.get(i).getBlockType().equals(CommonDefinitions.blockTypes.IN)
                    && !nodes.get(i).getBlockType().equals(CommonDefinitions.blockTypes.OUT)
                    && !nodes.get(i).getBlockType().equals(CommonDefinitions.blockTypes.Subsystem)
                    && !nodes.get(i).getBlockType().equals(CommonDefinitions.blockTypes.Comment)
                    && !nodes.get(i).getBlockType().equals(CommonDefinitions.blockTypes.TeleportIn)) {
                cont++;
            }
        }
        return cont;
    }

    /**
     * Total block count over the main system and every subsystem, leaving out the same five types
     * at both levels. projectEventOccurred shows this number in the progress dialog.
     */
    public int getNofBlocks() {
        int nOfBlocks = 0;
        for (AFONode nd : mainSystem.getNodeList()) {
            if (nd.getBlockType() != CommonDefinitions.blockTypes.Comment
                    && nd.getBlockType() != CommonDefinitions.blockTypes.IN
                    && nd.getBlockType() != CommonDefinitions.blockTypes.OUT
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Subsystem
                    && nd.getBlockType() != CommonDefinitions.blockTypes.TeleportIn) {
                nOfBlocks++;
            }
        }

        // Because subSystemsList is flat, each nested subsystem is counted exactly once here
        // without recursion.
        for (AFOSystemManager mngr : subSystemsList) {
            nOfBlocks += countNodes(mngr.getNodeList());
        }
        return nOfBlocks;
    }

    /**
     * Does nothing when no database object has been created.
     */
    public void disconnectDB() {
        if (projectDB != null) {
            projectDB.disconnect();
        }
    }

    /**
     * Opens the project's database, making it first when the database is enabled, and registers the
     * blocks in it.
     */
    public boolean connectDB() throws Exception {
        if (projectDB == null) {
            createProjectDB();
        }
        // createProjectDB leaves projectDB null while the database is disabled, so this second
        // check returns false in that case.
        if (projectDB == null) {
            return false;
        }
        // The connection is opened before addNodesToDB hands the database to the blocks. An
        // exception from connect propagates to the caller; setDbEnabled catches it.
        projectDB.connect();
        addNodesToDB();
        return true;
    }

    /**
     * Chooses the limit from the board type's ordinal. Two specific types get 1000, three ordinal
     * ranges get 400, 320 and 250, several single types get 250 or 320, and every other type gets
     * 130. The ranges use >= and <= on ordinals, so any type declared between two bounds inherits
     * that range's limit, and the first matching test wins.
     */
    public int getMaxNumBlocks() {
        if (boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID9_2017.ordinal() || boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID9_2017_DSP.ordinal()) {
            return MAX_NUM_BLOCKS_MPID9_2014;
        } else if (boardType.ordinal() >= BoardsTypesAndDescription.BoardType.mPID6MX.ordinal() && boardType.ordinal() <= BoardsTypesAndDescription.BoardType.XmPID9STX.ordinal()) {
            return MAX_NUM_BLOCKS_MPID9;
        } else if (boardType.ordinal() >= BoardsTypesAndDescription.BoardType.mPID3PT.ordinal() && boardType.ordinal() <= BoardsTypesAndDescription.BoardType.mPID3PTH.ordinal()) {
            return MAX_NUM_BLOCKS_MPID3_NT;
        } else if (boardType.ordinal() >= BoardsTypesAndDescription.BoardType.mPID2NTR.ordinal() && boardType.ordinal() <= BoardsTypesAndDescription.BoardType.mPID2NTHR.ordinal()) {
            return MAX_NUM_BLOCKS_MPID2_2014;
        } else if (boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1.ordinal() || boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2.ordinal()) {
            return MAX_NUM_BLOCKS_MPID4_2014;
        } else if (boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID4_CLT_2017.ordinal() || boardType.ordinal() == BoardsTypesAndDescription.BoardType.EXP4_2017.ordinal()) {
            return MAX_NUM_BLOCKS_MPID4_CLT;
        } else if (boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID4DSP_2017.ordinal()) {
            return MAX_NUM_BLOCKS_MPID4_2017;
        } else if (boardType.ordinal() == BoardsTypesAndDescription.BoardType.mPID4CLT.ordinal()) {
            return MAX_NUM_BLOCKS_MPID4_CLT;
        } else {
            return MAX_NUM_BLOCKS_MPID1_2;
        }
    }

    /**
     * Creates a new project with the given name, folder and board type. Unlike the no-argument
     * constructor it applies setupDefaultPorts, and it leaves the database to be created later by
     * createProjectDB or setDbEnabled.
     */
    public Project(String projectName, String projectFolder, BoardsTypesAndDescription.BoardType type) {
        this.projectName = projectName;
        this.projectFolder = projectFolder;
        boardType = type;

        // Paths are later built by plain concatenation, such as projectFolder + "config.txt" and
        // projectFolder + "db/". Without a trailing separator, a folder "work/plant" would produce
        // "work/plantconfig.txt".
        if (!this.projectFolder.endsWith(File.separator)) {
            this.projectFolder += File.separator;
        }
        mainSystem = new AFOSystemManager(this, boardType);
        mainSystem.getSubSystemScene().addSceneEventListener(this);
        boardPorts[0] = new ComPort();
        boardPorts[1] = new ComPort();
        boardPorts[2] = new ComPort();
        boardPorts[3] = new ComPort();
        // setupDefaultPorts writes into the existing ComPort objects, so it has to run after the
        // four assignments above.
        setupDefaultPorts();
        portInUse = new ComPort();
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);    //Internationalization 
        projectDB = null;
        addEventListener(this);
    }

    public AfoDBDao getProjectDB() {
        return this.projectDB;
    }

    /**
     * Port 0 is enabled at 115200 baud, 8 data bits, no parity, 1 stop bit, protocol 2. Ports 1
     * and 3 are disabled but preset to 19200 8N1, protocol 1. Port 2 is only disabled, so its
     * serial fields keep whatever the new ComPort holds.
     */
    public void setupDefaultPorts() {
        boardPorts[0].enabled = true;
        boardPorts[0].typeOfProtocol = 2;
        boardPorts[0].serSpeed = "115200";
        boardPorts[0].serParity = "NONE";
        boardPorts[0].serStopBits = "1";
        boardPorts[0].serNumbits = "8";
        boardPorts[1].enabled = false;
        boardPorts[1].serSpeed = "19200";
        boardPorts[1].serParity = "NONE";
        boardPorts[1].serStopBits = "1";
        boardPorts[1].serNumbits = "8";
        boardPorts[1].typeOfProtocol = 1;
        boardPorts[2].enabled = false;
        boardPorts[3].enabled = false;
        boardPorts[3].serSpeed = "19200";
        boardPorts[3].serParity = "NONE";
        boardPorts[3].serStopBits = "1";
        boardPorts[3].serNumbits = "8";
        boardPorts[3].typeOfProtocol = 1;
    }

    public void addSubSystem(Point point) {
        addSubSystem(point, null);
        projectDirty = true;
    }

    /**
     * Creates a subsystem block on the main diagram. A null id takes nextSubSystemID and advances
     * it. An explicit id must be a decimal long, because parseLong throws otherwise, and it raises
     * the counter above itself: with the counter at 3, id "7" sets it to 8, while id "2" leaves it
     * at 3.
     */
    public void addSubSystem(Point point, String id) {
        projectDirty = true;
        if (id == null) {
            id = new String();
            id = Long.toString(nextSubSystemID++);
        } else {
            if (Long.parseLong(id) >= nextSubSystemID) {
                nextSubSystemID = Long.parseLong(id) + 1L;
            }
        }
        //Generate new widget with subsystem
        AFOSystemManager node = new AFOSystemManager(this, id, "SubSystem", mainSystem.getSubSystemScene());
        (mainSystem.getSubSystemScene()).validate();
        //Set widget location
        node.getWidget().setPreferredLocation(point);
        //Add for subsystem events
        node.getSubSystemScene().addSceneEventListener(this);
        //Set parent system and manager
        node.setParentSystem(mainSystem);
        // The new subsystem receives itself as parent node, while the overload that takes two
        // managers passes the parent manager instead.
        node.setParentNode(node);
        //Add subsystem node to main scene
        mainSystem.addNode(node, false);
        //Add subsystem to subsystem list
        subSystemsList.add(node);
    }

    /**
     * Attaches an already built subsystem manager beneath parent. Its widget is added to the
     * parent's scene, and its current location becomes its preferred location, so it stays where
     * it is. It is then registered for scene events, added to the parent's node list and appended
     * to subSystemsList. nextSubSystemID is not changed by this overload.
     */
    public void addSubSystem(AFOSystemManager parent, AFOSystemManager system) {
        projectDirty = true;
        //Put Widget to scene
        parent.getSubSystemScene().addNode(system);
        parent.getSubSystemScene().revalidate();
        (parent.getSubSystemScene()).validate();
        //Set widget location
        system.getWidget().setPreferredLocation(system.getWidget().getLocation());
        //Add for subsystem events
        system.getSubSystemScene().addSceneEventListener(this);
        //Set parent system and manager
        system.setParentSystem(parent);
        system.setParentNode(parent);
        //Add subsystem node
        parent.addNode(system, true);
        subSystemsList.add(system);
    }

    /**
     * Same as the Point/id overload for the main diagram, but creates the subsystem inside
     * parent's scene and node list; the ID rules are identical.
     */
    public void addSubSystem(AFOSystemManager parent, Point point, String id) {
        projectDirty = true;
        if (id == null) {
            id = new String();
            id = Long.toString(nextSubSystemID++);
        } else {
            if (Long.parseLong(id) >= nextSubSystemID) {
                nextSubSystemID = Long.parseLong(id) + 1L;
            }
        }
        //Generate new widget with subsystem
        AFOSystemManager node = new AFOSystemManager(this, id, "SubSystem", parent.getSubSystemScene());
        (parent.getSubSystemScene()).validate();
        //Set widget location
        node.getWidget().setPreferredLocation(point);
        //Add for subsystem events
        node.getSubSystemScene().addSceneEventListener(this);
        //Set parent system and manager
        node.setParentSystem(parent);
        node.setParentNode(node);
        //Add subsystem node
        parent.addNode(node, false);
        //Add subsystem to subsystem list
        subSystemsList.add(node);
    }

    /**
     * Saves the project, builds a fresh kernel, optionally registers listener on it, and opens the
     * link. Any exception from saving, kernel creation or connecting is shown in an error dialog
     * and turns into false, so callers see only the boolean.
     */
    public boolean connect(IKernelEventListener listener) {
        try {
            // saveProject can show the timer-save prompt and rewrites the .prj and .sub files, so
            // every connect has those side effects.
            saveProject();
            // createKernel replaces any previous kernel and hands the new one to every node and
            // timer before the link is opened.
            createKernel(); //Create a new kernel

            if (listener != null) {
                kernel.addKernelEventListener(listener);
            }
            (getKernel()).connect();
            return true;
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(null, message.getString("err") + ex.toString(), message.getString("er"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Any exception, including one raised when no kernel exists yet, is shown in an error dialog
     * and not rethrown.
     */
    public void disconnect() {
        try {
            (getKernel()).disconnect();
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(null, message.getString("err") + ex.toString(), message.getString("er"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Queues two commands and sends the first. The second, "<BL get 0 >", goes out only when
     * kernelEventOccurred sees the first one acknowledged.
     */
    public void stopEngine() {
        outMsgList.clear();
        outMsgList.add("<BL stop >");
        outMsgList.add("<BL get 0 >");
        sendMessageList();
    }

    /**
     * Same two-step queue as stopEngine, with the start command first.
     */
    public void startEngine() {
        outMsgList.clear();
        outMsgList.add("<BL start >");
        outMsgList.add("<BL get 0 >");
        sendMessageList();
    }

    public void openProject() {

    }

    /**
     * Offers to save a dirty project, then disconnects when a kernel exists and is connected.
     * Failures while checking or disconnecting are only printed to the console.
     */
    public void closeProject() {
        if (projectDirty) {                                            // ask about saving if the project is dirty
            Object[] yesNoOptions = {message.getString("yes"), message.getString("no")};
            if (JOptionPane.showOptionDialog(null, message.getString("save"), message.getString("att"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, yesNoOptions, yesNoOptions[0]) == JOptionPane.YES_OPTION) {
                saveProject();
            }
        }
        try {
            if (getKernel() != null && (getKernel()).isConnected()) {
                disconnect();
            }
        } catch (Exception ex) {
            System.out.println(message.getString("errkern"));
            ex.printStackTrace();
        }
    }

    /**
     * Delete a directory and all it's files recursively
     */
    public static boolean deleteDirectory(File path) {
        // Works depth-first: each subdirectory is emptied and removed by the recursive call before
        // path itself is deleted, because File.delete fails on a non-empty directory. The returned
        // value reflects only the final delete of path.
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Delete all files in this folder whit this extension
     */
    public static boolean deleteFilesByExtension(File path, String extension) {
        // Matches by a case-sensitive name suffix, so ".prj" matches "plant.prj" but not
        // "plant.PRJ". Subdirectories are not entered, and the result is true whether or not the
        // individual deletes succeed.
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(extension)) {
                    files[i].delete();
                }
            }
        }
        return (true);
    }

    /**
     * When a timer tab is selected and that timer has unsaved panel edits, asks whether to keep
     * them, then clears the old project files and serializes the main scene to folder + name.
     */
    public void saveProject() {
        if (getTabbedPane().getSelectedIndex() > 0) {
            String title = getTabbedPane().getTitleAt(getTabbedPane().getSelectedIndex());
            // Timer tab titles are "Clock " followed by the ID, so substring(6) of "Clock 2" gives
            // "2". A title in any other form would throw NumberFormatException here.
            int num = Integer.parseInt(title.substring(6));  //clock
            ITimer tmr = getTimerbyID(num);
            if (tmr.isTimerDirty()) {
                Object[] yesNoOptions = {message.getString("yes"), message.getString("no")};
                if (JOptionPane.showOptionDialog(null, message.getString("savetimer"), message.getString("att"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, yesNoOptions, yesNoOptions[0]) == JOptionPane.YES_OPTION) {
                    if (tmr != null) {
                        // This is the same call stateChanged makes on a timer when its tab is
                        // left.
                        tmr.getTimerPanelData();
                    }
                }
            }
        }

        File file = new File(getProjectFolder() + getProjectName());
        // Every .prj and .sub file in the folder is deleted before serializing, so afterwards the
        // folder holds only the files this save writes.
        deleteFilesByExtension(new File(getProjectFolder()), ".prj");
        deleteFilesByExtension(new File(getProjectFolder()), ".sub");
        // A new random hash is drawn only when something changed; an unchanged project keeps its
        // previous hash.
        if (projectDirty) {
            calcHash();
        }
        // SceneSerializer numbers subsystem files with a static counter, so it is reset to 1
        // before each save.
        SceneSerializer.subSystemNumber = 1;
        SceneSerializer.serialize(this, getMainScene(), file, false);
    }

    /**
     * Two passes over the blocks of every subsystem: the first sets the ID of every climatic-curve
     * block to 0, and the second has each one calculate its ID again. Only subsystem lists are
     * scanned, not the main system's list.
     */
    public void regenerateClimaticIDs() {
        for (AFOSystemManager sm : subSystemsList) //subsystem
        {
            for (AFONode node : sm.getNodeList()) {
                if (node.getBlockType() == CommonDefinitions.blockTypes.ClimaticCurve) {   // se curva climatica
                    ((ClimaticCurveNode) node).setClimateID(0);
                }
            }
        }
        for (AFOSystemManager sm : subSystemsList) //subsystem
        {
            for (AFONode node : sm.getNodeList()) {
                if (node.getBlockType() == CommonDefinitions.blockTypes.ClimaticCurve) {   // se curva climatica
                    ((ClimaticCurveNode) node).calculateClimaticID();
                }
            }
        }

    }

    /**
     * Opens the settings dialog on the current ports and link, disabling its controls while the
     * kernel is connected. After myDialog.showDialog returns, it copies the board address, the
     * link and the serial settings back into the project.
     */
    public void showDialog() {
        BoardsTypesAndDescription.BoardType type = getBoardType();
        System.out.println(type);
        myDialog = new ProjectDialog(this, boardPorts);
        myDialog.setPortInUse(portInUse);
        myDialog.chkSkipTimers.setSelected(skipTimers);

        if (kernel != null) {
            if (kernel.isConnected() == true) {  // if online
                myDialog.enableControls(false);
            }
        }
        myDialog.showDialog(null);
        boardAddress = myDialog.spnNewBoardAddress.getValue().toString();
        // Combo entry 0 is the Ethernet choice: typeOfPort 0 with the IP address and port. Any
        // other entry is a serial port name together with its speed, typeOfPort 1.
        if (myDialog.comboPort.getSelectedIndex() == 0) {
            portInUse.typeOfPort = 0;
            portInUse.ipAddress = myDialog.txtIPAddress.getText();
            portInUse.ipPort = myDialog.txtIPPort.getText();

        } else {
            portInUse.typeOfPort = 1;
            portInUse.serPort = myDialog.comboPort.getSelectedItem().toString();
            portInUse.serSpeed = myDialog.comboPortSpeed.getSelectedItem().toString();

        }

        // These arrays are indexed like boardPorts, with null at index 2. The loop below skips
        // index 2, so boardPorts[2] keeps its settings and the dialog's RS3 controls fill
        // boardPorts[3].
        JComboBox[] speed = {myDialog.comboRS1Speed, myDialog.comboRS2Speed, null, myDialog.comboRS3Speed};
        JComboBox[] parity = {myDialog.comboRS1Parity, myDialog.comboRS2Parity, null, myDialog.comboRS3Parity};
        JComboBox[] protocol = {myDialog.comboRS1Prot, myDialog.comboRS2Prot, null, myDialog.comboRS3Prot};
        JComboBox[] stop = {myDialog.comboRS1Stop, myDialog.comboRS2Stop, null, myDialog.comboRS3Stop};
        JComboBox[] data = {myDialog.comboRS1Data, myDialog.comboRS2Data, null, myDialog.comboRS3Data};
        JCheckBox[] writeToConfig = {myDialog.chkSetRS1, myDialog.chkSetRS2, null, myDialog.chkSetRS3};

        for (int i = 0; i < 4; i++) {
            if (i != 2) {
                boardPorts[i].serSpeed = (String) speed[i].getSelectedItem();
                boardPorts[i].serParity = (String) parity[i].getSelectedItem();
                // The protocol is stored as the combo's selected index, so the order of the combo
                // entries must match the typeOfProtocol codes 0, 1 and 2 that createConfigFile
                // translates.
                boardPorts[i].typeOfProtocol = (int) protocol[i].getSelectedIndex();
                boardPorts[i].serStopBits = (String) stop[i].getSelectedItem();
                boardPorts[i].serNumbits = (String) data[i].getSelectedItem();
                boardPorts[i].writeToConfig = writeToConfig[i].isSelected();
            }
        }
        skipTimers = myDialog.chkSkipTimers.isSelected();
    }

    public long getNextSubSystemID() {
        return nextSubSystemID;
    }

    public void setNextSubSystemID(long nextSubSystemID) {
        this.nextSubSystemID = nextSubSystemID;
    }

    public String getProjectFolder() {
        return projectFolder;
    }

    public void setProjectFolder(String projectFolder) {
        this.projectFolder = projectFolder;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Builds the database object in the db subfolder of the project folder, but only while
     * dbEnabled is true; otherwise projectDB keeps its current value.
     */
    public void createProjectDB() {
        if (this.dbEnabled == false) {
            return;
        }
        projectDB = new AfoDBDao(projectName, projectFolder + "db/");
    }

    public MyGraphPinScene getMainScene() {
        return mainSystem.getSubSystemScene();
    }

    public JComponent getAfoView() {
        return mainSystem.getAfoView();
    }

    public AFOSystemManager getMainSystem() {
        return mainSystem;
    }

    public void setSystemManager(AFOSystemManager systemManager) {
        mainSystem = systemManager;
    }

    public boolean isActiveProject() {
        return isActiveProject;
    }

    public void setAsActiveProject(boolean isActiveProject) {
        this.isActiveProject = isActiveProject;
    }

    /**
     * Returns the list itself, not a copy, so changes made by callers affect counting, exports and
     * sorting.
     */
    public List<AFOSystemManager> getSubSystemList() {
        return subSystemsList;
    }

    /**
     * Builds a JSON point hierarchy with a single folder named AutoGen. Each device block of the
     * main system and each generic block of every subsystem contributes its fragment, followed by
     * a comma and CRLF. The finished text is opened in a ConfigFileView window.
     */
    public boolean createWebvisorHyerarchy(boolean saveFileOnExit, String dsXID, String dsName, String prefix) {

        boolean trimTheEnd = false;
        String configString = "{\r\n"
                + "\"pointHierarchy\":[\r\n"
                + "{\r\n"
                + "\"points\":[\r\n";
        String blockStr = "";

        Iterator<AFONode> nodeManagerIt = mainSystem.getNodeList().iterator();
        Iterator<AFOSystemManager> subSystemIt = subSystemsList.iterator();

        while (nodeManagerIt.hasNext()) {
            AFONode nm = nodeManagerIt.next();
            if (nm instanceof DeviceNode) {
                DeviceNode dn = (DeviceNode) nm;
                // boardAddress is parsed again for every block, so a non-numeric address throws
                // NumberFormatException here.
                blockStr = dn.getWebvisorHyerarchy(Integer.parseInt(boardAddress), dsXID, dsName, prefix);
                if (blockStr.length() > 0) {
                    configString = configString + blockStr + ",\r\n";
                    trimTheEnd = true;
                }
            }
        }

        while (subSystemIt.hasNext()) {
            AFOSystemManager nodeManager = subSystemIt.next();
            List<AFONode> blockList = nodeManager.getNodeList();
            for (AFONode afnd : blockList) {
                // Main-system blocks are tested as DeviceNode and subsystem blocks as GenericNode.
                // Subsystem blocks on the main diagram contribute nothing here, because their
                // contents are reached through subSystemsList.
                if (afnd instanceof GenericNode) {
                    blockStr = ((GenericNode) afnd).getWebvisorHyerarchy(Integer.parseInt(boardAddress), dsXID, dsName, prefix);
                    if (blockStr.length() > 0) {
                        configString = configString + blockStr + ",\r\n";
                        trimTheEnd = true;
                    }
                }
            }
        }

        // Every fragment ends with ",\r\n" (3 characters). Cutting the last three and appending
        // "\r\n" removes the trailing comma, which JSON does not allow: "{a},\r\n{b},\r\n" becomes
        // "{a},\r\n{b}\r\n".
        if (trimTheEnd == true) {
            configString = configString.substring(0, configString.length() - 3) + "\r\n";
        }
        configString = configString + "],\r\n";
        configString = configString + "\"name\":\"AutoGen\",\r\n"
                + "\"subfolders\":[]\r\n"
                + "}\r\n"
                + "]\r\n}";
        //dialog to show data
        ConfigFileView cf = new ConfigFileView(configString, false);
        cf.setVisible(true);
        cf.toFront();

        return true;
    }

    /**
     * Same traversal as the hierarchy export above, but collects each block's data-point fragment
     * into a JSON object with a single dataPoints array, shown in a ConfigFileView.
     */
    public boolean createWebVisorAddressList(boolean saveFileOnExit, String dsXID, String dsName, String prefix) {

        boolean trimTheEnd = false;
        String configString = "{\r\n"
                + "\"dataPoints\":[";
        String blockStr = "";

        Iterator<AFONode> nodeManagerIt = mainSystem.getNodeList().iterator();
        Iterator<AFOSystemManager> subSystemIt = subSystemsList.iterator();

        while (nodeManagerIt.hasNext()) {
            AFONode nm = nodeManagerIt.next();
            if (nm instanceof DeviceNode) {
                DeviceNode dn = (DeviceNode) nm;
                blockStr = dn.getWebVisorConfig(Integer.parseInt(boardAddress), dsXID, dsName, prefix);
                if (blockStr.length() > 0) {
                    configString = configString + blockStr + ",\r\n";
                    trimTheEnd = true;
                }
            }
        }

        while (subSystemIt.hasNext()) {
            AFOSystemManager nodeManager = subSystemIt.next();
            List<AFONode> blockList = nodeManager.getNodeList();
            for (AFONode afnd : blockList) {
                if (afnd instanceof GenericNode) {
                    blockStr = ((GenericNode) afnd).getWebVisorConfig(Integer.parseInt(boardAddress), dsXID, dsName, prefix);
                    if (blockStr.length() > 0) {
                        configString = configString + blockStr + ",\r\n";
                        trimTheEnd = true;
                    }
                }
            }
        }

        // Same trailing-comma removal as above. With no fragments nothing is cut, and the result
        // is an object holding an empty dataPoints array.
        if (trimTheEnd == true) {
            configString = configString.substring(0, configString.length() - 3) + "\r\n";
        }
        configString = configString + "]\r\n"
                + "}";
        //dialog to show data
        ConfigFileView cf = new ConfigFileView(configString, false);
        cf.setVisible(true);
        cf.toFront();

        return true;
    }

    /**
     * Concatenates the address text of every main-system device block and every subsystem generic
     * block and shows it. When saveFileOnExit is true, it then lets the user save the text as a
     * .csv file. Options and locale are reloaded first, so the dialog texts follow the current
     * language setting.
     */
    public boolean createAddressFile(boolean saveFileOnExit) {
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);    //Internationalization 
        String addressList = "";
        String blockStr = "";

        Iterator<AFOSystemManager> subSystemIt = subSystemsList.iterator();
        Iterator<AFONode> nodeManagerIt = mainSystem.getNodeList().iterator();
        while (nodeManagerIt.hasNext()) {
            AFONode nm = nodeManagerIt.next();
            if (nm instanceof DeviceNode) {
                DeviceNode dn = (DeviceNode) nm;
                blockStr = dn.getAddresses();
                addressList = addressList + blockStr;
            }
        }

        while (subSystemIt.hasNext()) {
            AFOSystemManager nodeManager = subSystemIt.next();
            List<AFONode> blockList = nodeManager.getNodeList();
            for (AFONode afnd : blockList) {
                if (afnd instanceof GenericNode) {
                    blockStr = ((GenericNode) afnd).getAddresses();
                    addressList = addressList + blockStr;
                }
            }
        }

        ConfigFileView cf = new ConfigFileView(addressList, false);
        cf.setVisible(true);
        cf.toFront();
        try {
            if (saveFileOnExit) {
                JFileChooser chooser = new JFileChooser();
                // UIManager.put changes defaults for every file chooser created afterwards, not
                // only this one. updateComponentTreeUI then applies the new texts to this chooser,
                // which already exists.
                UIManager.put("FileChooser.openButtonText", message.getString("openbutton")); // translate the FileChooser texts
                UIManager.put("FileChooser.cancelButtonText", message.getString("cancelbutton"));
                UIManager.put("FileChooser.saveButtonText", message.getString("savebutton"));
                UIManager.put("FileChooser.filesOfTypeLabelText", message.getString("tipobutton"));
                UIManager.put("FileChooser.fileNameLabelText", message.getString("nomefilebutton"));
                UIManager.put("FileChooser.lookInLabelText", message.getString("guardainbutton"));
                UIManager.put("FileChooser.cancelButtonToolTipText", message.getString("cancelbuttontooltip"));
                SwingUtilities.updateComponentTreeUI(chooser);
                chooser.setApproveButtonText(message.getString("sal"));
                chooser.setDialogTitle(message.getString("salvac"));
                chooser.setMultiSelectionEnabled(false);
                chooser.setCurrentDirectory(new File(options.lastOpenDir));
                chooser.setVisible(true);

                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    File f = chooser.getSelectedFile();
                    String nameOfFile = "";

                    nameOfFile = f.getPath();
                    // A missing extension is appended, so "addresses" becomes "addresses.csv". The
                    // test is case-sensitive, so "addresses.CSV" becomes "addresses.CSV.csv".
                    if (!nameOfFile.endsWith(".csv")) {
                        nameOfFile = nameOfFile + ".csv";
                    }
                    boolean exists = (new File(nameOfFile)).exists();
                    if (exists) {
                        Object[] myOptions = {message.getString("yes"), message.getString("no")};
                        // Declining to overwrite returns true without writing, the same result as
                        // a successful save or a cancelled chooser. false comes only from an
                        // exception.
                        if (JOptionPane.showOptionDialog(null, message.getString("sovrascr"), message.getString("att"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]) != JOptionPane.YES_OPTION) {
                            return true;
                        }
                    }
                    File addressFile = new File(nameOfFile);
                    FileWriter iniWriter = new FileWriter(addressFile);
                    try {
                        iniWriter.write(addressList);
                        iniWriter.flush();
                    } finally {
                        iniWriter.close();
                    }
                    return true;
                }
            }
            return true;
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(null, message.getString("addressfile"), message.getString("info"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Builds one CSV line per code/address pair of each block: code_address, then "HR" plus the
     * address, then WORD, then block type and comment, each field followed by a comma. For
     * example, code "T" with address 100 gives "T_100,HR100,WORD,<type> <comment>,". Showing and
     * saving the text work as in createAddressFile.
     */
    public boolean createMoviconFile(boolean saveFileOnExit) {
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);

        String addressList = "";
        String blockStr = "";

        Iterator<AFOSystemManager> subSystemIt = subSystemsList.iterator();
        Iterator<AFONode> nodeManagerIt = mainSystem.getNodeList().iterator();
        while (nodeManagerIt.hasNext()) {
            AFONode nm = nodeManagerIt.next();
            if (nm instanceof DeviceNode) {
                DeviceNode dn = (DeviceNode) nm;
                // The loop starts at 1, so entry 0 of each block's code and address lists never
                // appears, and a block with one entry or none adds no line.
                for (int i = 1; i < dn.getCodici().size(); i++) {
                    blockStr = (String) dn.getCodici().get(i) + "_" + dn.getAddressList().get(i);
                    blockStr += virgola;
                    blockStr += "HR" + dn.getAddressList().get(i);
                    blockStr += virgola;
                    blockStr += "WORD";
                    blockStr += virgola;
                    blockStr += dn.getBlockType() + " " + dn.getComment();
                    blockStr += virgola;
                    blockStr += "\r\n";
                    addressList = addressList + blockStr;
                    blockStr = "";
                }
            }
        }

        while (subSystemIt.hasNext()) {
            AFOSystemManager nodeManager = subSystemIt.next();
            List<AFONode> blockList = nodeManager.getNodeList();
            for (AFONode afnd : blockList) {
                if (afnd instanceof GenericNode) {
                    GenericNode GncNd = (GenericNode) afnd;
                    for (int i = 1; i < GncNd.getCodici().size(); i++) {
                        // In subsystems, a failure on one entry, such as an address list shorter
                        // than the code list, is printed and the loop continues with the next
                        // index.
                        try {
                            blockStr = (String) GncNd.getCodici().get(i) + "_" + GncNd.getAddressList().get(i);
                            blockStr += virgola;
                            blockStr += "HR" + GncNd.getAddressList().get(i);
                            blockStr += virgola;
                            blockStr += "WORD";
                            blockStr += virgola;
                            blockStr += GncNd.getBlockType() + " " + GncNd.getComment();
                            blockStr += virgola;
                            blockStr += "\r\n";
                            addressList = addressList + blockStr;
                            blockStr = "";
                        } catch (Exception exception) {
                            System.out.println("Errore nella scrittura codici per il blocco: " + GncNd.getBlockType().toString());
                        }
                    }
                }
            }
        }

        ConfigFileView cf = new ConfigFileView(addressList, false);
        cf.setVisible(true);
        cf.toFront();

//---INIZIO SALVATAGGIO FILE CODICI---//
        try {
            // Saving follows createAddressFile exactly: ".csv" is appended when missing,
            // overwriting must be confirmed, and the result is true unless an exception occurs.
            if (saveFileOnExit) {
                JFileChooser chooser = new JFileChooser();
                UIManager.put("FileChooser.openButtonText", message.getString("openbutton")); // translate the FileChooser texts
                UIManager.put("FileChooser.cancelButtonText", message.getString("cancelbutton"));
                UIManager.put("FileChooser.saveButtonText", message.getString("savebutton"));
                UIManager.put("FileChooser.filesOfTypeLabelText", message.getString("tipobutton"));
                UIManager.put("FileChooser.fileNameLabelText", message.getString("nomefilebutton"));
                UIManager.put("FileChooser.lookInLabelText", message.getString("guardainbutton"));
                UIManager.put("FileChooser.cancelButtonToolTipText", message.getString("cancelbuttontooltip"));
                SwingUtilities.updateComponentTreeUI(chooser);
                chooser.setApproveButtonText(message.getString("sal"));
                chooser.setDialogTitle(message.getString("salvac"));
                chooser.setMultiSelectionEnabled(false);
                chooser.setCurrentDirectory(new File(options.lastOpenDir));
                chooser.setVisible(true);

                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    File f = chooser.getSelectedFile();
                    String nameOfFile = "";

                    nameOfFile = f.getPath();
                    if (!nameOfFile.endsWith(".csv")) {
                        nameOfFile = nameOfFile + ".csv";
                    }
                    boolean exists = (new File(nameOfFile)).exists();
                    if (exists) {
                        Object[] myOptions = {message.getString("yes"), message.getString("no")};
                        if (JOptionPane.showOptionDialog(null, message.getString("sovrascr"), message.getString("att"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]) != JOptionPane.YES_OPTION) {
                            return true;
                        }
                    }
                    File addressFile = new File(nameOfFile);
                    FileWriter iniWriter = new FileWriter(addressFile);
                    try {
                        iniWriter.write(addressList);
                        iniWriter.flush();
                    } finally {
                        iniWriter.close();
                    }
                    return true;
                }
            }
            return true;
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(null, message.getString("addressfile"), message.getString("info"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Writes config.txt in the project folder as the board's command script: a header, input
     * device blocks, subsystems and other devices, output device blocks, timers, save, hash and
     * start, the serial port settings, and a final RESET. Each subsystem's block list is first
     * reordered so that every block comes after the blocks feeding it. Any exception is shown in a
     * dialog and gives false.
     */
    public boolean createConfigFile() {
        FileWriter iniWriter = null;
        try {
            File configFile = new File(projectFolder + "config.txt");

//--- inizio ordinamento blocchi dell'impianto---//
            boolean nodesSwapped;
            Iterator<AFONode> nodeIt;
            Iterator<AFOPin> pinIt;
            int iterationLimit;

            Iterator<AFOSystemManager> subSystemIt = subSystemsList.iterator();
            while (subSystemIt.hasNext()) {
                AFOSystemManager ssManager = subSystemIt.next();
                nodesSwapped = false;
                // The pass limit turns a feedback loop, where blocks feed each other and would
                // keep swapping, into an error message instead of an endless loop.
                iterationLimit = 100000;
                do {
                    // set() is not a structural change, so swapping entries while nodeIt walks the
                    // list does not raise ConcurrentModificationException, even when both refer to
                    // the same list.
                    ArrayList<AFONode> swapNodeList = (ArrayList<AFONode>) ssManager.getNodeList();
                    nodeIt = (ssManager.getNodeList()).iterator();
                    nodesSwapped = false;
                    while (nodeIt.hasNext()) {
                        AFONode nodeExamined = nodeIt.next();

                        pinIt = nodeExamined.getPinList().iterator();
                        while (pinIt.hasNext()) {
                            AFOPin pinExamined = pinIt.next();
                            if (pinExamined.getPinType() == AFOPin.E_PinType.PIN_INPUT) {
                                //I only look at input pins
                                if ((ssManager.getSubSystemScene()).findPinEdges(pinExamined, false, true).size() > 0) {

                                    // Only the first edge found on each input pin is followed.
                                    AFOEdge edge = (AFOEdge) (ssManager.getSubSystemScene()).findPinEdges(pinExamined, false, true).toArray()[0];
                                    AFOPin sourcePin = (AFOPin) (ssManager.getSubSystemScene()).getEdgeSource(edge);
                                    AFONode sourceNode = (AFONode) (ssManager.getSubSystemScene()).getPinNode(sourcePin);
                                    // A block fed by an IN block is not moved for that input, so
                                    // IN blocks keep their places.
                                    if (!sourceNode.getBlockType().equals(CommonDefinitions.blockTypes.IN)) {
                                        //I don't sort IN's

                                        int sourceNodeIdx = swapNodeList.indexOf(sourceNode);
                                        int examNodeIdx = swapNodeList.indexOf(nodeExamined);
                                        // For the list [B, A] with A feeding B, examNodeIdx 0 is
                                        // less than sourceNodeIdx 1, so the entries are swapped to
                                        // [A, B] and another pass runs to check the new order. One
                                        // swap can put another pair out of order, so a chain may
                                        // need several passes.
                                        if (examNodeIdx < sourceNodeIdx) // If the examined node is placed before the block that feeds it
                                        {
                                            // We have found an ordering error
                                            swapNodeList.set(examNodeIdx, sourceNode); // and swap the blocks.
                                            swapNodeList.set(sourceNodeIdx, nodeExamined);
                                            nodesSwapped = true;
                                        }

                                    }
                                }
                            }
                        }
                    }
                    ssManager.setNodeList(swapNodeList);
                    iterationLimit--;
                } while (nodesSwapped && (iterationLimit > 0));

                // A value of 0 means all 100000 passes ran; the message reports a loop in this
                // subsystem's connections, and the script is still written.
                if (iterationLimit == 0) {
                    JOptionPane.showMessageDialog(null, message.getString("sottloop") + ssManager.getComment() + message.getString("loop"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
                }
            }
//---- fine ordinamento----//

            String blockStr = "";
            subSystemIt = subSystemsList.iterator();
            Iterator<AFONode> nodeManagerIt = mainSystem.getNodeList().iterator();
            if (configFile.exists()) {
                configFile.delete();
            }
            configFile.createNewFile();
            iniWriter = new FileWriter(configFile);
            // These header lines are written unconditionally. The "<BL tmr 0 rem >" line is
            // written once more, before the timers, unless skipTimers is set.
            iniWriter.write("<BL stop >\r\n");
            iniWriter.write("<BL rem all >\r\n");
            iniWriter.write("<BL tmr 0 rem >\r\n");

            // first the input device blocks of the main system
            while (nodeManagerIt.hasNext()) {
                AFONode nm = nodeManagerIt.next();
                // Input device blocks are those whose type ordinal is at most AnalogIN's, so every
                // input type must be declared up to AnalogIN in blockTypes. They are written
                // first.
                if ((nm instanceof DeviceNode) && (nm.getBlockType().ordinal() <= CommonDefinitions.blockTypes.AnalogIN.ordinal())) {
                    DeviceNode dn = (DeviceNode) nm;
                    blockStr = "<BL add ";
                    blockStr = blockStr + dn.getConfigString(0);
                    blockStr = blockStr + " >\r\n";
                    iniWriter.write(blockStr);
                }
            }

            nodeManagerIt = mainSystem.getNodeList().iterator();

            while (nodeManagerIt.hasNext()) {
                AFONode nm = nodeManagerIt.next();
                // input and output device blocks are written in their own loops
                if ((nm.getBlockType().ordinal() <= CommonDefinitions.blockTypes.AnalogIN.ordinal()) || ((nm.getBlockType().ordinal() > CommonDefinitions.blockTypes.AnalogIN.ordinal()) && (nm.getBlockType().ordinal() <= CommonDefinitions.blockTypes.DigitalOUT.ordinal()))) {
                    continue;
                }

                if (nm instanceof AFOSystemManager) {// creation of blocks starting with submodel
                    AFOSystemManager nodeManager = (AFOSystemManager) nm;
                    int nOfBlocks = 0;

                    // Each subsystem on the main diagram writes its own blocks into the same
                    // writer, starting from a count of 0.
                    nOfBlocks = nodeManager.createConfigBlocks(nOfBlocks, iniWriter);

                } else {
                    if (nm instanceof DeviceNode) { // creation of other device blocks
                        DeviceNode dn = (DeviceNode) nm;
                        blockStr = "<BL add ";
                        blockStr = blockStr + dn.getConfigString(0);
                        blockStr = blockStr + " >\r\n";
                        iniWriter.write(blockStr);

                        // Device blocks beyond the output range may need lines after their add
                        // line: input configuration for the station and monitor types that have
                        // inputs, then variable configuration for the monitor, station and logger
                        // types.
                        if (nm.getBlockType().ordinal() > CommonDefinitions.blockTypes.DigitalOUT.ordinal()) {
                            // MonitorNode_5_EX and LoggerNode are not in this test, so they get
                            // variable lines but no input lines.
                            if (((dn instanceof TeleportStation) || (dn instanceof MonitorNode_2) || (dn instanceof MonitorNode_4) || (dn instanceof ModbusStation)) && (dn.getNumberOfInputs() != 0)) {
                                blockStr = dn.getInputConfig();
                                iniWriter.write(blockStr);
                            }

                            if (dn instanceof MonitorNode_2) {
                                blockStr = ((MonitorNode_2) dn).getVarConfiguration();
                                iniWriter.write(blockStr);
                            } else if (dn instanceof MonitorNode_4) {
                                blockStr = ((MonitorNode_4) dn).getVarConfiguration();
                                iniWriter.write(blockStr);
                            } else if (dn instanceof MonitorNode_5_EX) {
                                blockStr = ((MonitorNode_5_EX) dn).getVarConfiguration();
                                iniWriter.write(blockStr);
                            } else if (dn instanceof ModbusStation) {
                                blockStr = ((ModbusStation) dn).getVarConfiguration();
                                iniWriter.write(blockStr);
                            } else if (dn instanceof TeleportStation) {
                                blockStr = ((TeleportStation) dn).getVarConfiguration();
                                iniWriter.write(blockStr);
                            } else if (dn instanceof LoggerNode) {
                                blockStr = ((LoggerNode) dn).getVarConfiguration();
                                iniWriter.write(blockStr);
                            }
                        }
                    }
                }
            }
            // now the output device blocks

            nodeManagerIt = mainSystem.getNodeList().iterator();
            while (nodeManagerIt.hasNext()) {
                AFONode nm = nodeManagerIt.next();
                if (nm instanceof DeviceNode) {
                    if ((nm.getBlockType().ordinal() > CommonDefinitions.blockTypes.AnalogIN.ordinal()) && (nm.getBlockType().ordinal() <= CommonDefinitions.blockTypes.DigitalOUT.ordinal())) {
                        DeviceNode dn = (DeviceNode) nm;
                        blockStr = "<BL add ";
                        blockStr = blockStr + dn.getConfigString(0);
                        blockStr = blockStr + " >\r\n";
                        iniWriter.write(blockStr);

                    }
                }
            }

            // Each timer gets a header with its ID followed by its own configuration text; timer 2
            // starts with "<BL tmr 2 add >". Timers are written in timerList order.
            if (!skipTimers) {
                iniWriter.write("<BL tmr 0 rem >\r\n");
                Iterator<ITimer> timerIt = timerList.iterator();
                ITimer tmr;
                while (timerIt.hasNext()) {
                    tmr = timerIt.next();
                    String config = "<BL tmr " + tmr.getTimerID() + " add >\r\n";
                    config += tmr.getConfiguration();
                    iniWriter.write(config);
                }

            }
            // After all definitions, the script issues save, then "set 0" with the current hash,
            // then start. The hash written is the one held now, so a save that drew a new hash
            // changes it.
            iniWriter.write("<BL save >\r\n");
            iniWriter.write("<BL set 0 " + getHash() + ">\r\n");
            iniWriter.write("<BL start >\r\n");
            //Now I send the configuration of serial ports
            for (int i = 0; i < BoardsTypesAndDescription.boardNOfSerialPorts[boardType.ordinal()]; i++) {
                if (i == 2) {
                    i = 3;
                }
                if (boardPorts[i].writeToConfig) {
                    if (i == 3) {
                        iniWriter.write("<PT set 2 ");
                    } else {
                        iniWriter.write("<PT set " + (i + 1) + " ");
                    }
                    // The protocol code is translated: 0 is written as 1, 1 as 2 and 2 as 5. Any
                    // other value writes nothing for this field.
                    if (boardPorts[i].typeOfProtocol == 0) {
                        iniWriter.write("1 ");
                    } else if (boardPorts[i].typeOfProtocol == 1) {
                        iniWriter.write("2 ");
                    } else if (boardPorts[i].typeOfProtocol == 2) {
                        iniWriter.write("5 ");
                    }

                    // The speed is written as its position in this table, so "115200" is written
                    // as 4 and "9600" as 0. A speed that is not in the table writes no field.
                    String[] speedArray = {"9600", "19200", "38400", "57600", "115200"};
                    for (int j = 0; j < speedArray.length; j++) {
                        if (boardPorts[i].serSpeed.equals(speedArray[j])) {
                            iniWriter.write("" + j + " ");
                            break;
                        }
                    }
                    // Data bits are written as positions too: "8" as 3 and "5" as 0. After them,
                    // parity ODD, EVEN and NONE are written as 0, 1 and 2, and stop bits "1" and
                    // "2" as 0 and 1.
                    String[] dataArray = {"5", "6", "7", "8"};
                    for (int j = 0; j < dataArray.length; j++) {
                        if (boardPorts[i].serNumbits.equals(dataArray[j])) {
                            iniWriter.write("" + j + " ");
                            break;
                        }
                    }
                    if (boardPorts[i].serParity.equals("ODD")) {
                        iniWriter.write("0 ");
                    } else if (boardPorts[i].serParity.equals("EVEN")) {
                        iniWriter.write("1 ");
                    } else if (boardPorts[i].serParity.equals("NONE")) {
                        iniWriter.write("2 ");
                    }
                    if (boardPorts[i].serStopBits.equals("1")) {
                        iniWriter.write("0 ");
                    } else if (boardPorts[i].serStopBits.equals("2")) {
                        iniWriter.write("1 ");
                    }
                    iniWriter.write(">\r\n");
                }
            }

            iniWriter.write("<RESET >\r\n");

            // The finally block closes the writer again; a second close on a FileWriter has no
            // effect.
            iniWriter.flush();
            iniWriter.close();
            return true;
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(null, message.getString("confignotwritten"), message.getString("info"), JOptionPane.ERROR_MESSAGE);
            return false;
        } finally {
            if (iniWriter != null) {
                try {
                    iniWriter.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the project's own settings as attributes of commonProperties, then appends one Port
     * element for each entry of boardPorts, each with a SerPort and an Ethernet child. deserialize
     * reads the same attribute and element names, so the two methods must change together.
     */
    void serialize(Document document, Element commonProperties) {
        SceneSerializer.setAttribute(document, commonProperties, "ProjectName", projectName);
        SceneSerializer.setAttribute(document, commonProperties, "ProjectHash", "" + programHash);
        SceneSerializer.setAttribute(document, commonProperties, "BoardAddress", getBoardAddress());
        SceneSerializer.setAttribute(document, commonProperties, "PortInUseType", "" + portInUse.typeOfPort);
        SceneSerializer.setAttribute(document, commonProperties, "IPAddress", portInUse.ipAddress);
        SceneSerializer.setAttribute(document, commonProperties, "IPPort", portInUse.ipPort);
        SceneSerializer.setAttribute(document, commonProperties, "COMPort", portInUse.serPort);
        SceneSerializer.setAttribute(document, commonProperties, "COMPortSpeed", portInUse.serSpeed);
        SceneSerializer.setAttribute(document, commonProperties, "SkipTimers", "" + skipTimers);

        // The board type is written by its enum name; deserialize finds it again by comparing
        // toString of each BoardType value.
        if (boardType != null) {
            SceneSerializer.setAttribute(document, commonProperties, "BoardType", boardType.toString());
        }

        Element portNode;

        for (int i = 0; i < boardPorts.length; i++) {
            portNode = document.createElement("Port");
            // The id attribute is the array index; deserialize uses it to put the port back into
            // the same slot.
            SceneSerializer.setAttribute(document, portNode, "id", (new Integer(i).toString()));
            SceneSerializer.setAttribute(document, portNode, "enabled", "" + getPortList()[i].enabled);
            SceneSerializer.setAttribute(document, portNode, "type", "" + getPortList()[i].typeOfPort);
            SceneSerializer.setAttribute(document, portNode, "protocol", "" + getPortList()[i].typeOfProtocol);
            Element generic;
            generic = document.createElement("SerPort");
            SceneSerializer.setAttribute(document, generic, "serSpeed", getPortList()[i].serSpeed);
            SceneSerializer.setAttribute(document, generic, "serNumBits", getPortList()[i].serNumbits);
            SceneSerializer.setAttribute(document, generic, "serParity", getPortList()[i].serParity);
            SceneSerializer.setAttribute(document, generic, "serStopBits", getPortList()[i].serStopBits);
            SceneSerializer.setAttribute(document, generic, "writeToConfig", "" + getPortList()[i].writeToConfig);
            portNode.appendChild(generic);
            generic = document.createElement("Ethernet");
            SceneSerializer.setAttribute(document, generic, "ipAddr", getPortList()[i].ipAddress);
            SceneSerializer.setAttribute(document, generic, "ipPort", getPortList()[i].ipPort);
            SceneSerializer.setAttribute(document, generic, "ipGW", getPortList()[i].ipGateway);
            SceneSerializer.setAttribute(document, generic, "ipSubnet", getPortList()[i].ipSubnet);
            SceneSerializer.setAttribute(document, generic, "ipMAC", getPortList()[i].ipMac);
            portNode.appendChild(generic);
            commonProperties.appendChild(portNode);

        }

    }

    /**
     * Restores the settings written by serialize. Missing link attributes fall back to fixed
     * defaults one by one, and an absent or unknown board type falls back to a fixed type. Any
     * other exception, such as a missing or non-numeric ProjectHash, goes to the catch, which
     * resets hash, address and ports; the exception is not rethrown.
     */
    public void deserialize(Node node) throws Exception {
        try {
            programHash = Integer.parseInt(SceneSerializer.getAttributeValue(node, "ProjectHash"));
            boardAddress = SceneSerializer.getAttributeValue(node, "BoardAddress");
            try {
                // Files without PortInUseType load with typeOfPort 0, the Ethernet link.
                portInUse.typeOfPort = Integer.parseInt(SceneSerializer.getAttributeValue(node, "PortInUseType"));
            } catch (Exception ex) // missing or invalid attribute
            {
                portInUse.typeOfPort = 0;
            }
            portInUse.ipAddress = SceneSerializer.getAttributeValue(node, "IPAddress");
            if (portInUse.ipAddress == null) {
                portInUse.ipAddress = "192.168.1.67";
            }

            portInUse.ipPort = SceneSerializer.getAttributeValue(node, "IPPort");
            if (portInUse.ipPort == null) {
                portInUse.ipPort = "23";
            }

            portInUse.serPort = SceneSerializer.getAttributeValue(node, "COMPort");
            if (portInUse.serPort == null) {
                portInUse.serPort = "COM1";
            }

            portInUse.serSpeed = SceneSerializer.getAttributeValue(node, "COMPortSpeed");
            if (portInUse.serSpeed == null) {
                portInUse.serSpeed = "19200";
            }

            String brdType = SceneSerializer.getAttributeValue(node, "BoardType");
            if (brdType != null) {
                // Linear scan by enum name. If no name matches, boardType keeps the value it had
                // from construction, and it is replaced by the fixed default only when that value
                // is null.
                for (BoardsTypesAndDescription.BoardType bt : BoardsTypesAndDescription.BoardType.values()) {
                    if (bt.toString().equals(brdType)) {
                        boardType = bt;
                        break;
                    }
                }
            } else {
                boardType = BoardsTypesAndDescription.BoardType.mPID9_2017;
            }
            if (boardType == null) {
                boardType = BoardsTypesAndDescription.BoardType.mPID9_2017;
            }

            if (SceneSerializer.getAttributeValue(node, "SkipTimers") != null) {
                skipTimers = Boolean.parseBoolean(SceneSerializer.getAttributeValue(node, "SkipTimers"));
            }

            //Iterate all nodes at same level
            for (Node element : SceneSerializer.getChildNode(node)) {
                if (element.getNodeName().equals("Port")) {
                    // id selects the slot in boardPorts. A non-numeric id, or an index of 4 or
                    // more, throws and sends the whole load into the fallback in the catch below.
                    int index = Integer.parseInt(SceneSerializer.getAttributeValue(element, "id"));
                    ComPort port = new ComPort();
                    port.enabled = Boolean.parseBoolean(SceneSerializer.getAttributeValue(element, "enabled"));
                    try {
                        // If either type or protocol is missing or not a number, both become 1,
                        // even when only one of them was bad.
                        port.typeOfPort = Integer.parseInt(SceneSerializer.getAttributeValue(element, "type"));
                        port.typeOfProtocol = Integer.parseInt(SceneSerializer.getAttributeValue(element, "protocol"));
                    } catch (Exception ex) {
                        port.typeOfPort = 1;
                        port.typeOfProtocol = 1;
                    }
                    for (Node subElement : SceneSerializer.getChildNode(element)) {
                        if (subElement.getNodeName().equals("SerPort")) {
                            port.serSpeed = SceneSerializer.getAttributeValue(subElement, "serSpeed");
                            port.serNumbits = SceneSerializer.getAttributeValue(subElement, "serNumBits");
                            port.serParity = SceneSerializer.getAttributeValue(subElement, "serParity");
                            port.serStopBits = SceneSerializer.getAttributeValue(subElement, "serStopBits");
                            // Stop bits default to "1"; the other serial fields stay null when
                            // their attributes are absent.
                            if (port.serStopBits == null) {
                                port.serStopBits = "1";
                            }
                            String temp = SceneSerializer.getAttributeValue(subElement, "writeToConfig");
                            // Only a present value other than "false" (in any case) enables
                            // writeToConfig, so a Port without this attribute is never written
                            // into config.txt.
                            if (temp == null || temp.equalsIgnoreCase("false")) {
                                port.writeToConfig = false;
                            } else {
                                port.writeToConfig = true;
                            }
                        } else if (subElement.getNodeName().equals("Ethernet")) {
                            port.ipAddress = SceneSerializer.getAttributeValue(subElement, "ipAddr");
                            port.ipGateway = SceneSerializer.getAttributeValue(subElement, "ipGW");
                            port.ipPort = SceneSerializer.getAttributeValue(subElement, "ipPort");
                            port.ipSubnet = SceneSerializer.getAttributeValue(subElement, "ipSubnet");
                            port.ipMac = SceneSerializer.getAttributeValue(subElement, "ipMAC");
                            // A missing MAC, or one shorter than 13 characters, is replaced by a
                            // fixed default.
                            if (port.ipMac == null || port.ipMac.length() < 13) {
                                port.ipMac = "02:00:00:00:00:01";
                            }
                        }
                    }
                    boardPorts[index] = port;

                }
            }
        } catch (Exception ex) {
            // Fallback after any failure: the hash becomes 0, the address "65535", and the link a
            // new enabled ComPort with default IP settings. Only slots 0 to 2 of boardPorts are
            // reset to a disabled 9600 8N1 port, so slot 3 keeps whatever it held.
            ex.printStackTrace();
            programHash = 0;
            boardAddress = "65535";

            portInUse = new ComPort();
            portInUse.enabled = true;
            portInUse.ipAddress = "192.168.1.67";
            portInUse.ipPort = "23";

            for (int index = 0; index < 3; index++) {
                ComPort port = new ComPort();
                port.enabled = false;
                port.typeOfPort = 1;
                port.typeOfProtocol = 1;
                port.serSpeed = "9600";
                port.serNumbits = "8";
                port.serParity = "NONE";
                port.serStopBits = "1";
                port.ipAddress = "127.0.0.1";
                port.ipGateway = "127.0.0.1";
                port.ipPort = "23";
                port.ipSubnet = "255.255.255.0";
                boardPorts[index] = port;
            }
        }
    }

    /**
     * Creates a timer with the lowest unused ID, adds its panel as a new tab titled "Clock <id>",
     * and appends the timer to timerList. At most four timers are allowed; a fifth request only
     * shows an error. The new timer receives the current kernel, which is still null before the
     * first connect.
     */
    public void addTimer() {
        boolean isExTimer = true;
        int maxTimer = 4;
        if (BoardsTypesAndDescription.boardTimerNumber[boardType.ordinal()] > 0) {
            isExTimer = true;
        }
        if (timerList.size() >= maxTimer) {
            JOptionPane.showMessageDialog(null, message.getString("nummaxtmr"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        int timerID = findTimerID();
        ITimer timer;
        if (isExTimer) {
            // The tab title must stay "Clock " + ID, because saveProject and stateChanged read the
            // ID back with substring(6).
            timer = new AfoTimerEx(timerID, "Clock " + timerID, kernel, this, null);
        } else {
            timer = new AfoTimerEx(timerID, "Clock " + timerID, kernel, this, null);
        }
        // Without a kernel the timer's connection status is not set at all.
        if (kernel != null) {
            timer.setConnectionStatus(kernel.isConnected());
        }
        myTabbedPane.add(timer.getName(), timer.getTimerPanel());
        myTabbedPane.validate();
        getTimerList().add(timer);
        projectDirty = true;
    }

    /**
     * Returns the smallest positive ID that no timer uses, restarting the scan each time the
     * candidate is found taken. IDs {1, 2, 4} give 3, and IDs {2} give 1.
     */
    private int findTimerID() {
        int timerID = 1;
        boolean IDFound = true;

        do {
            IDFound = true;
            for (int i = 0; i < timerList.size(); i++) {
                if (timerList.get(i).getTimerID() == timerID) {
                    timerID++;
                    IDFound = false;
                    break;
                }
            }
        } while (IDFound == false);
        return timerID;
    }

    /**
     * Adds an already constructed timer under the same four-timer cap. Its ID is not checked
     * against the existing timers, and lastTabSelected is reset to 0, the non-timer tab.
     */
    public void addTimer(AfoTimerEx timer) {
        int maxTimer = 4;
        if (timerList.size() >= maxTimer) {
            JOptionPane.showMessageDialog(null, message.getString("nummaxtmr"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        lastTabSelected = 0;
        myTabbedPane.add(timer.getName(), timer.getTimerPanel());
        myTabbedPane.validate();
        getTimerList().add(timer);
        projectDirty = true;
    }

    /**
     * timerIndex is the timer's position in timerList. The tab removed is 1 + timerIndex because
     * tab 0 holds no timer, so tabs and list must stay in the same order.
     */
    public void deleteTimer(int timerIndex) {
        // Resetting lastTabSelected first means the tab change caused by the removal is not
        // handled as leaving a timer tab, since stateChanged reads the old tab only when
        // lastTabSelected is above 0.
        lastTabSelected = 0;
        myTabbedPane.remove(1 + timerIndex);
        myTabbedPane.validate();
        timerList.remove(timerIndex);
        projectDirty = true;
    }

    public JTabbedPane getTabbedPane() {
        return myTabbedPane;
    }

    /**
     * The project becomes the pane's change listener. The value -1 never equals a real index, so
     * the next selection, even of tab 0, is processed by stateChanged.
     */
    public void setTabbedPane(JTabbedPane myTabbedPane) {
        this.myTabbedPane = myTabbedPane;
        lastTabSelected = -1;
        myTabbedPane.addChangeListener(this);
    }

    public List<ITimer> getTimerList() {
        return timerList;
    }

    /**
     * Null until createKernel runs for the first time, which happens on connect.
     */
    public IKernel getKernel() {
        return kernel;
    }

    public BoardsTypesAndDescription.BoardType getBoardType() {
        return boardType;
    }

    /**
     * A later change of type affects getMaxNumBlocks and the serial port count used by
     * createConfigFile, but not blocks already generated.
     */
    public void setBoardType(BoardsTypesAndDescription.BoardType boardType) {
        this.boardType = boardType;
    }

    public void setBoardAddress(String newAddress) {
        boardAddress = newAddress;
    }

    /**
     * Fills the main diagram with the board's built-in I/O blocks, taking each count from the
     * BoardsTypesAndDescription table at the board type's ordinal. Each kind gets its own column,
     * with blocks 100 units apart, and the next column starts 200 units further right only if that
     * kind had at least one block. Labels are a prefix plus a 1-based index, so the third analog
     * input is X3 at (0, 200).
     */
    public void generateDefaultBlocks() {

        getBoardType();

        int stdBlockNumber;
        int xPosition = 0;

        // Analog input
        stdBlockNumber = BoardsTypesAndDescription.boardAnalogInputNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.AnalogIN.toString();
            param[1] = "X" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardAnalogInputNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }
        // Digital input
        stdBlockNumber = BoardsTypesAndDescription.boardDigitalInputNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.DigitalIN.toString();
            param[1] = "I" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardDigitalInputNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }
        // Universal input
        stdBlockNumber = BoardsTypesAndDescription.boardUniversalInputNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.UniversalIN.toString();
            param[1] = "UI" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardUniversalInputNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Pt100 input
        stdBlockNumber = BoardsTypesAndDescription.boardPtNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.Pt100.toString();
            param[1] = "Pt100-" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardPtNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // NTC input
        stdBlockNumber = BoardsTypesAndDescription.boardNTCNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.NTC.toString();
            param[1] = "NTC-" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardNTCNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // DipSwitch input
        stdBlockNumber = BoardsTypesAndDescription.boardDSNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.DipSwitch.toString();
            param[1] = "DS" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardDSNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // TempHumi input
        stdBlockNumber = BoardsTypesAndDescription.boardTempHumiNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.TempHumi.toString();
            param[1] = "TempHumi" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardTempHumiNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Humidity input
        stdBlockNumber = BoardsTypesAndDescription.boardHumidityNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.Hum.toString();
            param[1] = "Hum" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardHumidityNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Button input
        stdBlockNumber = BoardsTypesAndDescription.boardButtonNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.Button.toString();
            param[1] = "Button" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardButtonNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Jumper input
        stdBlockNumber = BoardsTypesAndDescription.boardJumperNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.Jumper.toString();
            param[1] = "Jumper" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardJumperNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Rit input
        stdBlockNumber = BoardsTypesAndDescription.boardRitNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.Rit.toString();
            param[1] = "Rit" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardRitNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Monitor blocks
        stdBlockNumber = BoardsTypesAndDescription.boardMonitorNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            // A fixed set of board types gets Monitor_4 blocks and every other type gets
            // Monitor_2; the label is the same in both cases.
            if (boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_2) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID9_2017) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID9_2017_DSP) || boardType.equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2017) || boardType.equals(BoardsTypesAndDescription.BoardType.MOB_DSP)) {
                param[0] = CommonDefinitions.blockTypes.Monitor_4.toString();
            } else {
                param[0] = CommonDefinitions.blockTypes.Monitor_2.toString();
            }
            param[1] = "MonitorFPF" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardMonitorNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Analog output
        stdBlockNumber = BoardsTypesAndDescription.boardAnalogOutputNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.AnalogOUT.toString();
            param[1] = "Y" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardAnalogOutputNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        // Led output
        stdBlockNumber = BoardsTypesAndDescription.boardLedNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.Led.toString();
            param[1] = "Led" + (i + 1);
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }
        if (BoardsTypesAndDescription.boardLedNumber[boardType.ordinal()] != 0) {
            xPosition += 200;
        }

        //Digital output
        stdBlockNumber = BoardsTypesAndDescription.boardDigitalOutputNumber[boardType.ordinal()];
        for (int i = 0; i < stdBlockNumber; i++) {
            String param[] = new String[2];
            param[0] = CommonDefinitions.blockTypes.DigitalOUT.toString();
            param[1] = "K" + (i + 1);
            // The digital outputs form the last column, so no x advance follows them.
            mainSystem.addElementToSystem(param, new Point(xPosition, i * 100), null, null, dbEnabled, true);
        }

        projectDirty = true;
    }

    public ComPort getPortInUse() {
        return portInUse;
    }

    /**
     * Always builds a SerialKernel; an Ethernet link (typeOfPort 0) only sets its isEthernet flag.
     * The project registers for kernel events, and the kernel is then handed to every node and
     * timer, replacing any earlier one.
     */
    public void createKernel() throws Exception {
        //Put in kernel
        kernel = new SerialKernel(this, null);
        if (portInUse.typeOfPort == 0) {
            ((SerialKernel) kernel).isEthernet = true;
        } else {
            ((SerialKernel) kernel).isEthernet = false;
        }

        //Cattura eventi da kernel
        kernel.addKernelEventListener(this);
        //Put kernels to all Nodes       
        setKernelToAllNodes();
        setKernelToAllTimers();
    }

    /**
     * Handles moves between the non-timer tab and timer tabs. Leaving a timer tab sorts the
     * timer's tables, takes its panel data and, while connected, asks whether to send the timer to
     * the board. Entering a timer tab loads the timer's data into the panel and marks it clean.
     * Reselecting the same index is ignored.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource().equals(myTabbedPane)) {
            int index = myTabbedPane.getSelectedIndex();
            if (index == lastTabSelected) {
                return;
            }
            if (lastTabSelected > 0) {
                // The timer is found by the ID in the old tab's title, not by tab position. If
                // none matches, the method returns before lastTabSelected is updated.
                int num = Integer.parseInt(myTabbedPane.getTitleAt(lastTabSelected).substring(6));
                ITimer tmr = getTimerbyID(num);
                if (tmr == null) {
                    System.out.println(message.getString("idtimer") + num + message.getString("notexist"));
                    return;
                }
                tmr.sortAllTables();
                tmr.getTimerPanelData();
                try {
                    // Before the first connect kernel is null; the exception this raises is caught
                    // and ignored, so no prompt appears.
                    if (kernel.isConnected()) {
                        Object choices[] = {message.getString("yes"), message.getString("no"),
                            message.getString("cancel")};
                        // Only Yes sends the timer; No and Cancel both just keep the edits in the
                        // project.
                        if (JOptionPane.showOptionDialog(null, message.getString("inviotimer"), message.getString("att"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, choices, choices[0]) == JOptionPane.YES_OPTION) {
                            tmr.sendTimer();
                        }
                    }
                } catch (Exception ex) {
                }
            }
            if (index > 0) {
                int num = Integer.parseInt(myTabbedPane.getTitleAt(index).substring(6));
                ITimer tmr = getTimerbyID(num);
                if (tmr != null) {
                    tmr.setTimerPanelData();
                    // Freshly loaded panel data counts as unchanged, so saveProject prompts only
                    // after later edits.
                    tmr.setTimerDirty(false);
                }
            }
            lastTabSelected = index;
        }
    }

    /**
     * Linear search over timerList; returns null when no timer has that ID.
     */
    public ITimer getTimerbyID(int num) {
        for (ITimer tmr : timerList) {
            if (tmr.getTimerID() == num) {
                return tmr;
            }
        }
        return null;
    }

    public String getBoardAddress() {
        return boardAddress;
    }

    /**
     * Every node, in subsystems and in the main system alike, is cast to GenericNode; a node of
     * any other class would throw ClassCastException.
     */
    private void setKernelToAllNodes() {
        for (AFOSystemManager sm : getSubSystemList()) {
            for (AFONode node : sm.getNodeList()) {
                ((GenericNode) node).setKernel(kernel);
            }
        }
        for (AFONode node : getMainSystem().getNodeList()) {
            ((GenericNode) node).setKernel(kernel);
        }
    }

    private void setKernelToAllTimers() {
        for (ITimer tmr : getTimerList()) {
            tmr.setKernel(kernel);
        }
    }

    /**
     * Dispatches on the kernel's event type string. Disconnection calls
     * enableConnectAndReconnect(true) on every scene and disables the timer buttons. Connection
     * does the opposite, flags every node as connected and queues three queries. Acknowledgements
     * advance outMsgList, and failures or timeouts clear it with an error dialog, but only while a
     * command awaits its reply.
     */
    public void kernelEventOccurred(KernelEvent evt) {
        if (evt.getEventType().equals("Kernel Disconnected")) {
            mainSystem.getSubSystemScene().enableConnectAndReconnect(true);
            for (AFOSystemManager sm : subSystemsList) {
                sm.getSubSystemScene().enableConnectAndReconnect(true);
            }
            for (ITimer tmr : timerList) {
                tmr.enableButtonPanel(false);
            }
        } else if (evt.getEventType().equals("ETH Kernel Connected") || evt.getEventType().equals("Serial Kernel Connected")) {
            // The try skips any main-system node that is not a GenericNode instead of stopping the
            // loop.
            for (AFONode node : mainSystem.getNodeList()) {
                try {
                    ((GenericNode) node).kernelConnected = true;
                } catch (Exception ex) {
                }
            }
            mainSystem.getSubSystemScene().enableConnectAndReconnect(false);
            for (AFOSystemManager sm : subSystemsList) {
                sm.getSubSystemScene().enableConnectAndReconnect(false);
                for (AFONode node : sm.getNodeList()) {
                    try {
                        ((GenericNode) node).kernelConnected = true;
                    } catch (Exception ex) {
                    }
                }
            }
            for (ITimer tmr : timerList) {
                tmr.enableButtonPanel(true);
            }
            // Three queries are queued and the first is sent now; the other two follow one per
            // acknowledgement.
            outMsgList.clear();
            outMsgList.add("<BL get 0 >");
            outMsgList.add("<RT ? >");
            outMsgList.add("<BL ? >");
            sendMessageList();
        } else if (evt.getEventType().equals("Command Executed")
                || evt.getEventType().equals("Valid Reply Received")) {

            // Replies that arrive while nothing is awaited do not advance the queue.
            if (waitingForAnswer) {
                sendMessageList();
            }
        } else if (evt.getEventType().equals("Command Not Executed")
                || evt.getEventType().equals("Timeout on command")) {

            if (waitingForAnswer) {
                // Options and locale are reloaded so the error text follows the current language
                // setting.
                options.LoadOptions();
                currentLocale = new Locale(options.language, options.country);
                message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);    //Internationalization 
                JOptionPane.showMessageDialog(null, message.getString("commandko"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
                outMsgList.clear();
                waitingForAnswer = false;
            }
        }
    }

    /**
     * Sends and removes the head of outMsgList. For startEngine's two commands: the first call
     * sends start, the acknowledgement sends "<BL get 0 >", and the next acknowledgement finds the
     * list empty, clears waitingForAnswer and returns false. A command the kernel refuses is
     * printed, leaves waitingForAnswer unchanged, and still returns true.
     */
    private boolean sendMessageList() {
        if (outMsgList.size() == 0) {
            waitingForAnswer = false;
            return false;
        }
        String msg = outMsgList.get(0).toString();
        outMsgList.remove(0);

        if (kernel.sendCommand(msg)) {
            //Aggiungiamo per risposta ACK
            waitingForAnswer = true;
        } else {
            System.out.println(message.getString("commandnotsend") + msg);
        }
        return true;
    }

    /**
     * While projectIsLoading is set, every scene event is forwarded as "Scene Changed" without
     * marking the project dirty, so load progress still reaches projectEventOccurred. Otherwise a
     * "Scene Changed" event marks the project dirty, draws a new hash when a kernel exists but is
     * offline, and is forwarded.
     */
    public void sceneEventOccurred(SceneEvent evt) {
        if (projectIsLoading) {
            fireEvent(new ProjectEvent(this, "Scene Changed"));
            return;
        }
        if (evt.getEventType().equals("Scene Changed")) {

            projectDirty = true;

            if (kernel != null) {
                if (!kernel.isConnected()) {
                    calcHash();
                }
            }

            fireEvent(new ProjectEvent(this, "Scene Changed"));
        }
    }

    /**
     * EventListenerList stores class/listener pairs and keeps duplicates, so a listener added
     * twice is notified twice.
     */
    public void addEventListener(ProjectEventListener listener) {
        listenerList.add(ProjectEventListener.class, listener);
    }

    public void removeEventListener(ProjectEventListener listener) {
        listenerList.remove(ProjectEventListener.class, listener);
    }

    /**
     * Lets the user pick a .sub file, then imports it into systemManager at position on a
     * SwingWorker thread, while the progress dialog shows the block count and the worker's
     * progress. The name the chooser displays for the file becomes the imported subsystem's ID.
     */
    public void importSubsystem(AFOSystemManager systemManager, Point position) {
        JFileChooser chooser = new JFileChooser();
        // FileNameExtensionFilter expects extensions without the dot, so substring(1) turns ".sub"
        // into "sub".
        FileNameExtensionFilter filter = new FileNameExtensionFilter("AFO Subsystems", ".sub".substring(1));    //subsystem files
        chooser.setDialogTitle(message.getString("openss"));
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(filter);
        chooser.setCurrentDirectory(new File(getProjectFolder()));	//attuale percorso
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

            File openFile = chooser.getSelectedFile();
            String importedSubsystemID = chooser.getName(openFile);// I extract the name of the selected file
            //This can be very long
            subImporter = new SubSystemImporter(systemManager, openFile, importedSubsystemID, position);
            subImporter.addPropertyChangeListener(this);

            pf.setTitle("Opening ...");
            pf.lblNofBlocks.setText("0");
            pf.lblMessageLabel.setText("Importing ...");
            pf.validate();
            // A non-modal dialog returns from setVisible at once, so execute below can start the
            // worker while the dialog stays open.
            pf.setModal(false);
            RefineryUtilities.centerFrameOnScreen(pf);
            pf.setVisible(true);

            try {
                // execute returns immediately; the worker's done method hides the dialog once the
                // import finishes.
                subImporter.execute();
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    /**
     * EventListenerList.getListenerList returns alternating class and listener entries, hence the
     * step of 2. Listeners are called in the order they were added, on the caller's thread.
     */
    void fireEvent(ProjectEvent evt) {

        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ProjectEventListener.class) {
                ((ProjectEventListener) listeners[i + 1]).projectEventOccurred(evt);
            }
        }
    }

    public ComPort[] getPortList() {
        return boardPorts;
    }

    /**
     * Clears the command queue; with the queue empty, sendMessageList only resets
     * waitingForAnswer. A ProgramDownloader is then started with the terminal dialog and its
     * upload panel as listeners. A kernel must exist, since its terminal dialog is read here.
     */
    public void downloadConfiguration() {
        outMsgList.clear();
        sendMessageList();
        ProgramDownloader pu = new ProgramDownloader(this, kernel);
        pu.addKernelEventListener(kernel.getTerminalDialog().getPnlUpload());
        pu.addKernelEventListener(kernel.getTerminalDialog());
        pu.start();
    }

    /**
     * Same queue reset as downloadConfiguration, then the kernel's ping is stopped before a
     * ProgramUploader for filePath starts, with the same two listeners.
     */
    public void uploadFile(String filePath) {
        outMsgList.clear();
        sendMessageList();
        kernel.stopPing();
        ProgramUploader pu = new ProgramUploader(filePath, kernel);
        pu.addKernelEventListener(kernel.getTerminalDialog().getPnlUpload());
        pu.addKernelEventListener(kernel.getTerminalDialog());
        pu.start();
    }

    public void cleanSubsystemFileName() {
        mainSystem.setFileName(" ");
        for (AFOSystemManager sys : subSystemsList) {
            sys.setFileName(" ");
        }
    }

    /**
     * Paints c into an offscreen image of c's current size. The temporary Frame is made
     * displayable with addNotify so that createImage can return an image, and it is disposed
     * afterwards.
     */
    public static Image getImage(Component c) {
        Dimension d = c.getSize();
        Frame f = new Frame();
        f.addNotify();
        f.setSize(d);
        Image img = f.createImage(d.width, d.height);
        c.paint(img.getGraphics());
        f.dispose();
        return img;
    }

    /**
     * Counts subsystems at every nesting level, because subSystemsList is flat.
     */
    public int countSub() {
        int count = subSystemsList.size();
        return count;
    }

    /**
     * Saves the main diagram as Principal.jpeg in the project folder by painting the view into an
     * RGB image of its current size. It then asks each subsystem on the main diagram to save its
     * own pictures through createPrintProject. A failed image write is printed and does not stop
     * that second step.
     */
    public void printprj() {
        Iterator<AFONode> nodeManagerIt = mainSystem.getNodeList().iterator();
        Component image = mainSystem.getAfoView();
        getImage(image);

        String nameoffile = projectFolder + "Principal" + ".jpeg";    // NAME OF FILE IMAGE
        System.out.print(nameoffile + "\r\n");
        Dimension sizeC = image.getSize();
        // An RGB image type is used because the JPEG format stores no alpha channel.
        BufferedImage bi1 = new BufferedImage(sizeC.width, sizeC.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi1.createGraphics();
        image.paint(g2d);
        try {
            FileOutputStream out = new FileOutputStream(nameoffile);
            try {
                ImageIO.write(bi1, "jpeg", out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        while (nodeManagerIt.hasNext()) {

            AFONode nm = nodeManagerIt.next();
            int nOfPrint = 0;

            if (nm instanceof AFOSystemManager) {
                AFOSystemManager nodeManager = (AFOSystemManager) nm;
                try {
                    nOfPrint = nodeManager.createPrintProject(nOfPrint);// here the JPEG
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Hands the database to each block of one system, except IN, OUT, Scope, Comment, Subsystem
     * and TeleportIn blocks, casting the rest to GenericNode. Unlike countNodes, this also
     * excludes Scope blocks.
     */
    private void addSubSystemNodesToDB(AFOSystemManager system) {
        if (this.dbEnabled == false) {
            return;
        }

        for (AFONode nd : system.getNodeList()) {
            if (nd.getBlockType() != CommonDefinitions.blockTypes.IN
                    && nd.getBlockType() != CommonDefinitions.blockTypes.OUT
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Scope
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Comment
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Subsystem
                    && nd.getBlockType() != CommonDefinitions.blockTypes.TeleportIn) {
                ((GenericNode) nd).setDatabase(projectDB);
            }
        }
    }

    /**
     * Registers the blocks of the main system and of every subsystem; does nothing while the
     * database is disabled.
     */
    public void addNodesToDB() {
        if (this.dbEnabled == false) {
            return;
        }
        addSubSystemNodesToDB(mainSystem);
        for (AFOSystemManager mngr : subSystemsList) {
            addSubSystemNodesToDB(mngr);
        }
    }

    /**
     * Adds one child per pin of device, in pin-list order.
     */
    private void getTreeNodeLeafs(GenericNode device, DefaultMutableTreeNode node) {
        List<AFOPin> pinList = device.getPinList();

        for (AFOPin pin : pinList) {
            DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(pin);
            node.add(newNode);
        }
    }

    /**
     * Builds a tree under treeRoot: each ordinary block becomes a node with its pins as leaves,
     * and each Subsystem block becomes a node filled by recursing into that subsystem. IN, OUT,
     * Scope, Comment and TeleportIn blocks are left out. Unlike most methods here, it follows the
     * nesting of the diagrams instead of using subSystemsList.
     */
    public void getProjectTree(DefaultMutableTreeNode treeRoot, AFOSystemManager system) {

        for (AFONode nd : system.getNodeList()) {
            if (nd.getBlockType() != CommonDefinitions.blockTypes.IN
                    && nd.getBlockType() != CommonDefinitions.blockTypes.OUT
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Scope
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Comment
                    && nd.getBlockType() != CommonDefinitions.blockTypes.Subsystem
                    && nd.getBlockType() != CommonDefinitions.blockTypes.TeleportIn) {
                GenericNode genNode = ((GenericNode) nd);
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(genNode);
                getTreeNodeLeafs(genNode, newNode);
                treeRoot.add(newNode);
            } else if (nd.getBlockType() == CommonDefinitions.blockTypes.Subsystem) {
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode((GenericNode) nd);
                getProjectTree(newNode, (AFOSystemManager) nd);
                treeRoot.add(newNode);
            }
        }
    }

    /**
     * While the progress dialog is open, shows the current block count and sets the bar to the
     * count's last digit times ten, so the bar cycles through 0 to 90 as blocks arrive: 37 blocks
     * show 70.
     */
    public void projectEventOccurred(ProjectEvent evt) {
        if (evt.getEventType().equals("Scene Changed")) {
            if (pf.isVisible()) {
                pf.prgBarProgBar.setValue((getNofBlocks() % 10) * 10);
                pf.lblNofBlocks.setText("" + getNofBlocks());
                pf.validate();
            }
        }
    }

    /**
     * Only the importer's progress property moves the bar here. projectEventOccurred also sets the
     * bar, so the value from the last event handled is what shows.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource().equals(subImporter) && evt.getPropertyName().equals("progress")) {
            pf.prgBarProgBar.setValue((int) ((Integer) evt.getNewValue()));
            pf.validate();
        }
    }

    /**
     * Calls resetUndo on the main system and every subsystem once opening is complete.
     */
    public void finalizeOpen() {
        mainSystem.resetUndo();
        for (AFOSystemManager sys : subSystemsList) {
            sys.resetUndo();
        }
    }

    /**
     * Returns a new list with the main-system blocks first, then each subsystem's blocks in
     * subSystemsList order. Subsystem blocks also appear as entries in their parent's list.
     * Changing the returned list does not change the project.
     */
    public ArrayList<AFONode> getNodeList() {
        ArrayList<AFONode> list = new ArrayList<AFONode>();
        list.addAll(mainSystem.getNodeList());
        for (AFOSystemManager mngr : subSystemsList) {
            list.addAll(mngr.getNodeList());
        }
        return list;
    }

    public boolean isDbEnabled() {
        return dbEnabled;
    }

    /**
     * The flag is set first because createProjectDB builds the database only while it is true. If
     * no database exists afterwards, nothing more happens. Otherwise the database gets the new
     * state, and enabling also connects and registers all blocks, switching the database off again
     * if connectDB returns false. Exceptions from connecting are only printed.
     */
    public void setDbEnabled(boolean dbEnabled) {
        this.dbEnabled = dbEnabled;
        if (projectDB == null) {
            createProjectDB();
        }
        if (projectDB == null) {
            return;
        }
        getProjectDB().enableDB(dbEnabled);
        if (dbEnabled == true) {
            try {
                if (!connectDB()) {
                    getProjectDB().enableDB(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs AFOSystemManager.importSubsystem off the event thread. ConcurrentModificationException
     * is ignored and other exceptions are printed, so doInBackground returns normally and done
     * then hides the progress dialog.
     */
    class SubSystemImporter extends SwingWorker<Void, Void> {

        int progress = 0;
        File fileName;
        String systemID;
        AFOSystemManager sm;
        Point position;

        public SubSystemImporter(AFOSystemManager system, File fileName, String systemID, Point position) {
            sm = system;
            this.fileName = fileName;
            this.systemID = systemID;
            this.position = position;
        }

        @Override
        public Void doInBackground() {
            try {
                sm.importSubsystem(fileName, systemID, position);
            } catch (ConcurrentModificationException ex) {
                // ignored
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * SwingWorker runs done on the event dispatch thread after doInBackground returns, so
         * hiding the dialog here happens on the Swing thread.
         */
        @Override
        public void done() {
            pf.setVisible(false);
        }
    }

    /*
     * Sorts the block list of each subsystem so that every block comes after the blocks feeding it
     */
    public void sortBlockList() {
        // Same reordering as the first part of createConfigFile, without writing any file: each
        // subsystem gets swap passes until one makes no swap or 100000 passes have run. The main
        // system's list is not sorted.
        boolean nodesSwapped;
        Iterator<AFONode> nodeIt;
        Iterator<AFOPin> pinIt;
        int iterationLimit;

        Iterator<AFOSystemManager> subSystemIt = subSystemsList.iterator();
        while (subSystemIt.hasNext()) {
            AFOSystemManager ssManager = subSystemIt.next();
            nodesSwapped = false;
            // The pass limit turns a feedback loop, where blocks feed each other and would keep
            // swapping, into an error message instead of an endless loop.
            iterationLimit = 100000;
            do {

                ArrayList<AFONode> swapNodeList = (ArrayList<AFONode>) ssManager.getNodeList();
                nodeIt = (ssManager.getNodeList()).iterator();
                nodesSwapped = false;

                while (nodeIt.hasNext()) {
                    AFONode nodeExamined = nodeIt.next();

                    pinIt = nodeExamined.getPinList().iterator();
                    while (pinIt.hasNext()) {
                        AFOPin pinExamined = pinIt.next();
                        if (pinExamined.getPinType() == AFOPin.E_PinType.PIN_INPUT) //I only look at input pins
                        {
                            if ((ssManager.getSubSystemScene()).findPinEdges(pinExamined, false, true).size() > 0) {

                                AFOEdge edge = (AFOEdge) (ssManager.getSubSystemScene()).findPinEdges(pinExamined, false, true).toArray()[0];
                                AFOPin sourcePin = (AFOPin) (ssManager.getSubSystemScene()).getEdgeSource(edge);
                                AFONode sourceNode = (AFONode) (ssManager.getSubSystemScene()).getPinNode(sourcePin);
                                if (!sourceNode.getBlockType().equals(CommonDefinitions.blockTypes.IN)) //I don't sort IN's
                                {
                                    int sourceNodeIdx = swapNodeList.indexOf(sourceNode);
                                    int examNodeIdx = swapNodeList.indexOf(nodeExamined);
                                    // For the list [B, A] with A feeding B, examNodeIdx 0 is less
                                    // than sourceNodeIdx 1, so the entries become [A, B] and
                                    // another pass is run.
                                    if (examNodeIdx < sourceNodeIdx) // If the examined node is placed before the block that feeds it
                                    {
                                        // We have found an ordering error
                                        swapNodeList.set(examNodeIdx, sourceNode); // and swap the blocks.
                                        swapNodeList.set(sourceNodeIdx, nodeExamined);
                                        nodesSwapped = true;
                                    }

                                }
                            }
                        }
                    }
                }
                ssManager.setNodeList(swapNodeList);
                iterationLimit--;
            } while (nodesSwapped && (iterationLimit > 0));


            // A value of 0 means all 100000 passes ran; the message names the subsystem by its
            // comment.
            if (iterationLimit == 0) {
                JOptionPane.showMessageDialog(null, message.getString("sottloop") + ssManager.getComment() + message.getString("loop"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /*
     * Get a block using its Modbus address
     */
    public AFONode getBlockByAddress(int address) {
        // Compares only the first entry of each block's address list, which must hold an Integer,
        // for an exact match. Blocks without addresses are skipped, the main system is searched
        // before the subsystems, and the first hit is returned, or null when nothing matches.
        for (AFONode node : mainSystem.getNodeList()) {
            if (node.getAddressList().isEmpty()) {
                continue;
            }
            if (((Integer) node.getAddressList().get(0)).intValue() == address) {
                return node;
            }
        }

        for (AFOSystemManager sms : getSubSystemList()) {
            if (sms.getNodeListSize() == 0) {
                continue;
            }
            for (AFONode node : sms.getNodeList()) {
                if (node.getAddressList().isEmpty()) {
                    continue;
                }
                if (((Integer) node.getAddressList().get(0)).intValue() == address) {
                    return node;
                }
            }
        }
        return null;
    }

    /*
     * Return the first block whose address range contains the address
     */
    public ArrayList<AFONode> searchBlocksByAddress(String address) {
        // Finds the block whose range, from its first address over getAddressSpace() addresses,
        // contains the query. A block at 100 with space 8 matches 100 to 107 but not 108. At most
        // one block is returned, the first match in getNodeList order, and a non-numeric query
        // gives an empty list.
        ArrayList<AFONode> retVal = new ArrayList<AFONode>();
        ArrayList<AFONode> nodeList = getNodeList();
        int addrInteger = 0;
        try {
            addrInteger = Integer.parseInt(address);
        } catch (NumberFormatException ex) {
            //Not a number
            ex.printStackTrace();
            return retVal;
        }

        int nodeAddress = 0;
        String nodeAddressStr = "";

        for (AFONode node : nodeList) {
            if (node.getAddressList().isEmpty()) {
                continue;
            }
            //Get the first 
            nodeAddress = 0;
            // The first address is converted through a string, so any numeric type in the list
            // works; an entry that is not a decimal integer skips that block.
            nodeAddressStr = "" + node.getAddressList().get(0);
            try {
                nodeAddress = Integer.parseInt(nodeAddressStr);
            } catch (NumberFormatException ex) {
                //Not a number
                ex.printStackTrace();
                continue;
            }
            if (addrInteger >= nodeAddress
                    && addrInteger < (nodeAddress + node.getAddressSpace())) {
                retVal.add(node);
                break;
            }
        }
        return retVal;
    }

    /*
     * Return the list of blocks with any occurencies in comment
     */
    public ArrayList<AFONode> searchBlocksByComment(String comment) {
        // Case-sensitive substring match on each block's comment, over getNodeList order. Comment
        // blocks are never returned, and an empty query matches every other block.
        ArrayList<AFONode> retVal = new ArrayList<AFONode>();
        ArrayList<AFONode> nodeList = getNodeList();

        String nodeComment = "";

        for (AFONode node : nodeList) {
            nodeComment = node.getComment();
            if (nodeComment.contains(comment)) {
                if (!(node instanceof CommentNode)) {
                    retVal.add(node);
                }

            }
        }
        return retVal;
    }

    /*
     * Return the parent system of the node
     */
    public AFOSystemManager getSubSystemByBlock(AFONode node) {
        // Searches each system's node list using equals, main system first, and returns null for a
        // node that is in no list. For a Subsystem block this gives the system that contains it,
        // not the subsystem the block stands for.
        AFOSystemManager sm = getMainSystem();
        for (AFONode nd : sm.getNodeList()) {
            if (nd.equals(node)) {
                return sm;
            }
        }

        for (AFOSystemManager sms : getSubSystemList()) {
            for (AFONode nd : sms.getNodeList()) {
                if (nd.equals(node)) {
                    return sms;
                }
            }
        }

        return null;
    }
}
