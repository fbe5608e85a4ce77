/*
 * Runs the main window of a Swing Application Framework desktop program that edits block-diagram
 * projects. It creates, opens, saves and imports projects in .prj and .sub files, talks to a board
 * through a kernel, runs a local simulation, and prints the diagrams to a PDF. Menu items and
 * toolbar buttons reach the @Action methods by name through the ActionMap, and almost every action
 * works on the single `project` field, which is set only between creating or opening a project and
 * closeProject. Kernel and project events come back through kernelEventOccurred and
 * projectEventOccurred, which switch buttons on and off and update the block counter.
 * ProjectLoader, PDFExporter and ProjectSimulator run on their own threads and share the view's
 * fields, including the progress dialog `pf`.
 */
package ValnoVik;

import Util.GenericProgressDialog;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import connection.IKernelEventListener;
import connection.KernelEvent;
import connection.SerialKernel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import nodes.AFOScenePopup;
import nodes.AFOSystemManager;
import nodes.BoardsTypesAndDescription;
import nodes.BoardsTypesAndDescription.BoardType;
import nodes.ClipBoard;
import nodes.MyGraphPinScene;
import nodes.Project;
import nodes.ProjectEvent;
import nodes.ProjectEventListener;
import nodes.SceneSerializer;
import nodes.WidgetPopupMenu;
import nodes.devices.CommentNode;
import nodes.devices.DeviceNode;
import nodes.devices.GenericNode;
import nodes.devices.ITimer;
import nodes.devices.ScopeNode;
import nodes.devices.TeleportINNode;
import nodes.gui.ManageDBFrame;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;
import org.jfree.ui.RefineryUtilities;
import org.netbeans.api.visual.widget.Widget;
import org.openide.util.Exceptions;

import sceneManager.AFOGraphElement;
import sceneManager.AFONode;
import sceneManager.AFOPin;

/**
 * The application's main frame.
 */
public class ValnoVikView extends FrameView implements IKernelEventListener, Printable, ProjectEventListener, PropertyChangeListener {

    /**
     * Persistent program settings. Each method that changes one value first calls LoadOptions,
     * then changes the field, then calls SaveOptions, so the file is rewritten from the latest
     * stored values and not from a stale copy held in memory.
     */
    private AppOptions options = new AppOptions();
    /**
     * The one project this window works on. It is null before the first create or open and again
     * after closeProject; enableEditTools(false) keeps the project-dependent buttons disabled
     * during those periods, because most actions dereference this field without a null check.
     */
    private Project project;
    /**
     * Holds the project's main scene as tab 0; the project adds further tabs through
     * setTabbedPane. saveProject, saveAs and deleteTimer read tab indexes and titles from it, so
     * tab 0 must stay the main scene.
     */
    private JTabbedPane projectsTabbedPane;

    /**
     * The application instance passed to the constructor, kept for later use by the view.
     */
    SingleFrameApplication myApp;
    private boolean showUnusedBlocks = true;

    /**
     * Built from the language and country in the options, and used to load the matching message
     * bundle.
     */
    Locale currentLocale;
    /**
     * Source of every translated label and dialog text, looked up by key; a key missing from the
     * bundle makes getString throw MissingResourceException.
     */
    ResourceBundle messages;
    AddressDialog dial;

    /**
     * The running program's version string. It appears in the window title and is compared with
     * the version stored in a project file, by character position in importProjItemActionPerformed
     * and by dot-separated fields in ProjectLoader.checkProgVersion.
     */
    private final String VERSION_VALUE_1 = ValnoVikAboutBox.getCurrentVersion(); //il valore attuale della versione

    /**
     * Board type read back from the serializer after a project has been loaded.
     */
    private BoardsTypesAndDescription.BoardType boardType;
    /**
     * The last project file opened by ProjectLoader or written by saveAs. It is static so getFile
     * can return it without a view instance.
     */
    public static File toopen;
    public File filesaveas;
    String importedSubsystemID;
    public int sepIdx;
    /**
     * The directory of the project file chosen in ProjectLoader, returned by getPathFiletoopen.
     */
    public static String path;

    //Dummy
    public double p1_Ohm = 100;
    public double p1_Temp = 0;

    public double p2_Ohm = 120.4;
    public double p2_Temp = 52.5;
    private Image im;
    /**
     * One non-modal progress dialog shared by project loading, PDF export and
     * projectEventOccurred. Whoever starts a long task shows it, and the task hides it when it
     * ends.
     */
    GenericProgressDialog pf = new GenericProgressDialog(null, false);
    /**
     * The loader thread most recently started by openProject; propertyChange only reacts to events
     * whose source is this object.
     */
    ProjectLoader pl;
    Color currentColor;
    /**
     * One chooser kept for the whole session, so each time the dialog opens it shows the colour
     * picked last time.
     */
    JColorChooser colorChooser;
    /**
     * Modal colour dialog built once in the constructor around colorChooser and reused by
     * actionChangeEdgeColor.
     */
    JDialog colordialog;
    /** Set by the colour dialog's OK. */
    boolean edgeColorChosen;

    /**
     * The order matters here. Options are loaded before the locale is built from them, the bundle
     * is loaded before any text is set, and initComponents creates every widget before the status
     * bar and menu code below touches them.
     */
    public ValnoVikView(SingleFrameApplication app) {

        super(app);
        options.LoadOptions();

        // Language and country come from the stored options, so a language change only takes
        // effect for texts loaded after a restart or a later reload of the bundle.
        this.currentLocale = new Locale(options.language, options.country);

        // The bundle base name mixes a package path and a slash; ResourceBundle resolves it
        // against the classpath for the locale built above.
        messages = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        this.myApp = app;
        // Creates all menus, toolbars and labels and binds them to actions; every widget field
        // used below is null until this returns.
        initComponents();

        colorChooser = new JColorChooser();
        // Modal, so setVisible blocks until the dialog closes; actionChangeEdgeColor relies on
        // this to read the chosen color afterwards, and only when OK closed it.
        colordialog = JColorChooser.createDialog(null,
                messages.getString("colori"),
                true, //modal -> nessun'altra finestra può essere utilizzata mentre è aperto
                colorChooser,
                e -> edgeColorChosen = true,
                null);
        // Blue is the starting colour on the first opening; after that the chooser keeps whatever
        // the user last picked.
        colorChooser.setColor(Color.blue);

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Delay in milliseconds, read from the resource map, after which a status message is
        // cleared. The timer fires once because setRepeats(false) is set below, and each new
        // message restarts it.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        messageTimer.setRepeats(false);
        // Frame delay of the busy animation; each tick of busyIconTimer moves to the next of the
        // busyIcons.
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads one icon per array slot under keys StatusBar.busyIcons[0], [1] and so on, so the
        // resource file must define every index up to the array length minus one.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The index wraps modulo the array length, so with 15 icons the frame after index
                // 14 is index 0 and the animation loops.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        // Watches the framework's background tasks; its property events drive the busy animation
        // and the status message below.
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The animation is restarted only when it is not already running, so a second
                    // task starting while one is in progress does not reset the frame.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                } else if ("message".equals(propertyName)) {
                    // A null message is shown as an empty label, and restarting the timer gives
                    // each new message the full timeout before it is cleared.
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    int value = (Integer) (evt.getNewValue());

                }
            }
        });

        // The tab pane fills the centre of mainPanel, whose BorderLayout is set in initComponents.
        projectsTabbedPane = new JTabbedPane();
        mainPanel.add(projectsTabbedPane, java.awt.BorderLayout.CENTER);
        options.LoadOptions();
        // Texts set here from the translated bundle replace those set from the resource map in
        // initComponents. Everything that needs an open project starts disabled.
        this.menuNewPrj.setText(messages.getString("nuovo"));
        this.menuOpenPrj.setText(messages.getString("apri"));
        this.menuSavePrj.setText(messages.getString("salva"));
        this.menuSavePrj.setEnabled(false);
        this.menuSaveAs.setText(messages.getString("salvac"));
        this.menuSaveAs.setEnabled(false);
        this.menuCloseProject.setText(messages.getString("chiudi"));
        this.menuCloseProject.setEnabled(false);
        this.print.setText(messages.getString("stampatutto"));
        this.print.setEnabled(false);
        this.ImportPrijItem.setText(messages.getString("importoldprj"));
        // The stored preference replaces the selection of true made in initComponents; the same
        // holds for the debug and database check boxes below.
        this.menuShowUnusedBlocks.setSelected(options.showUnusedBlocks);
        this.menuShowUnusedBlocks.setEnabled(false);
        this.menuDebugMode.setEnabled(true);
        this.menuDebugMode.setSelected(options.debugMode);
        this.menuEnableDB.setEnabled(false);
        this.menuEnableDB.setSelected(options.useDB);
        this.btnToolClose.setEnabled(false);
        this.btnToolSave.setEnabled(false);
        this.btnSearchBlock.setEnabled(false);
        enableEditTools(false);
        // With no project, project.getKernel() throws inside enableConnectButtons and is treated
        // as disconnected, so Connect and Simulate come out enabled; the enableEditTools(false)
        // call further down then disables both again.
        enableConnectButtons();
        this.menuEdit.setText(messages.getString("edit"));
        this.menuImport.setText(messages.getString("impss"));
        this.menuImport.setEnabled(false);
        this.menuExport.setText(messages.getString("exportss"));
        this.menuExport.setEnabled(false);
        this.menuProjProperties.setText(messages.getString("prop"));
        this.menuProjProperties.setIcon(new ImageIcon(getClass().getResource("/ValnoVik/resources/icons_small/configure.png")));
        this.menuChangeEdgeColor.setText(messages.getString("changeedgecolor"));
        this.menuAddTimer.setText(messages.getString("addtimer"));
        this.menuDeleteTimer.setText(messages.getString("deletetimer"));
        this.menuChangeLanguage.setText(messages.getString("menuchangelanguage"));
        this.View.setText(messages.getString("vista"));
        this.menuShowUnusedBlocks.setText(messages.getString("mostrablocchi"));
        this.btnAddTimer.setIcon(new ImageIcon(getClass().getResource("/ValnoVik/resources/icons_big/history.png")));
        this.btnDeleteTimer.setIcon(new ImageIcon(getClass().getResource("/ValnoVik/resources/icons_big/deleteTimer_big.png")));
        this.btnDisconnect.setEnabled(false);
        // The status bar starts with the disconnected text, matching the state
        // enableConnectButtons sets.
        this.statusMessageLabel.setText(messages.getString("disc"));
        labelNofBlocks.setText("Blocks: 0");
        lblSImulationStatus.setText("Simulation Stopped");
        this.btnAcquireData.setEnabled(false);
        this.btnStopAcquire.setEnabled(false);
        enableEditTools(false);
        // The exit listener lets the framework veto shutdown while bCanExit is false, that is,
        // after the user cancelled a close.
        getApplication().addExitListener(new ExitHandler());
        // The frame ignores the close box by itself, so all closing goes through the listener
        // below, which can refuse to close.
        getFrame().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        getFrame().addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                // With a project open, closeProject decides. It returns false when the user
                // cancels the save prompt, which leaves the frame open and bCanExit false until a
                // later close succeeds.
                if (project != null && projectOpen) {
                    bCanExit = closeProject();
                }
                if (bCanExit) {
                    getFrame().dispose();
                }

            }
        });
        // The title always shows the running version.
        getFrame().setTitle("Valnovik " + VERSION_VALUE_1);
        // The window icon is loaded from the classpath; Toolkit.createImage loads it lazily, so a
        // missing resource only shows up as a missing icon.
        URL url = this.getClass().getResource("/ValnoVik/resources/Icona.png");
        Toolkit kit = Toolkit.getDefaultToolkit();
        java.awt.Image img = kit.createImage(url);
        getFrame().setIconImage(img);

    }

    @Action
    public void showAboutBox() {
        // The about box is created on first use and reused on each later call, centred on the main
        // frame.
        if (aboutBox == null) {
            JFrame mainFrame = ValnoVikApp.getApplication().getMainFrame();
            aboutBox = new ValnoVikAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        ValnoVikApp.getApplication().show(aboutBox);
    }

    /**
     * Deletes a directory tree depth first: plain files are removed, subdirectories are emptied
     * recursively, then the directory itself is deleted. The result is only that last delete, so
     * an earlier failure shows up as false because a non-empty directory cannot be deleted.
     */
    public static boolean deleteDirectory(File path) {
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
     * Deletes only the direct children of the folder whose names end with the given suffix;
     * subfolders are not searched. It returns true whatever the individual deletes did. Given
     * ".prj", both "plant.prj" and "old.prj" go.
     */
    public static boolean deleteFilesByExtension(File path, String extension) {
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
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        menuNewPrj = new javax.swing.JMenuItem();
        menuOpenPrj = new javax.swing.JMenuItem();
        menuSavePrj = new javax.swing.JMenuItem();
        menuSaveAs = new javax.swing.JMenuItem();
        menuCloseProject = new javax.swing.JMenuItem();
        print = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        ImportPrijItem = new javax.swing.JMenuItem();
        menuImport = new javax.swing.JMenuItem();
        menuExport = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        menuExit = new javax.swing.JMenuItem();
        menuEdit = new javax.swing.JMenu();
        menuProjProperties = new javax.swing.JMenuItem();
        menuChangeEdgeColor = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        menuAddTimer = new javax.swing.JMenuItem();
        menuDeleteTimer = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        menuChangeLanguage = new javax.swing.JMenuItem();
        menuDebugMode = new javax.swing.JCheckBoxMenuItem();
        View = new javax.swing.JMenu();
        menuSatellite = new javax.swing.JMenuItem();
        menuShowUnusedBlocks = new javax.swing.JCheckBoxMenuItem();
        menuDB = new javax.swing.JMenu();
        menuEnableDB = new javax.swing.JCheckBoxMenuItem();
        menuOpenDBFrame = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        labelNofBlocks = new javax.swing.JLabel();
        lblSImulationStatus = new javax.swing.JLabel();
        toolBar = new javax.swing.JToolBar();
        toolBarFile = new javax.swing.JToolBar();
        btnToolNew = new javax.swing.JButton();
        btnToolOpen = new javax.swing.JButton();
        btnToolSave = new javax.swing.JButton();
        btnToolClose = new javax.swing.JButton();
        btnImport = new javax.swing.JButton();
        btnExport = new javax.swing.JButton();
        toolBarEdit = new javax.swing.JToolBar();
        btnProjProperties = new javax.swing.JButton();
        btnEditBlock = new javax.swing.JButton();
        btnDeleteBlock = new javax.swing.JButton();
        btnExportToINI = new javax.swing.JButton();
        btnAddressFile = new javax.swing.JButton();
        toolBarTimer = new javax.swing.JToolBar();
        btnAddTimer = new javax.swing.JButton();
        btnDeleteTimer = new javax.swing.JButton();
        toolBarConnect = new javax.swing.JToolBar();
        btnConnect = new javax.swing.JButton();
        btnDisconnect = new javax.swing.JButton();
        btnUploadConfiguration = new javax.swing.JButton();
        btnStopProgram = new javax.swing.JButton();
        btnRunProgram = new javax.swing.JButton();
        btnAcquireData = new javax.swing.JButton();
        btnStopAcquire = new javax.swing.JButton();
        btnDownload = new javax.swing.JButton();
        toolView = new javax.swing.JToolBar();
        btnShowSatellite = new javax.swing.JButton();
        btnSearchBlock = new javax.swing.JButton();
        btnColor = new javax.swing.JButton();
        toolConsole = new javax.swing.JToolBar();
        btnOpenConsole = new javax.swing.JButton();
        btnShowErrors = new javax.swing.JButton();
        toolDB = new javax.swing.JToolBar();
        btnDBDialog = new javax.swing.JButton();
        btnSimulate = new javax.swing.JButton();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.BorderLayout());

        menuBar.setName("menuBar"); // NOI18N
        menuBar.setVerifyInputWhenFocusTarget(false);

        // Texts and icons for every component are looked up in the resource map of this class by
        // the component's name plus a suffix such as ".text" or ".icon".
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ValnoVik.ValnoVikApp.class).getContext().getResourceMap(ValnoVikView.class);
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N
        fileMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileMenuActionPerformed(evt);
            }
        });

        // Maps each @Action method of this view to a Swing Action by its exact method name. The
        // string given to actionMap.get must match the method's spelling, as
        // "actionShowUnusedBlockas" and "openSateliteView" do, or the item gets no action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(ValnoVik.ValnoVikApp.class).getContext().getActionMap(ValnoVikView.class, this);
        // setAction also copies the action's text and icon onto the item, so the setIcon and
        // setText calls after it decide what is shown.
        menuNewPrj.setAction(actionMap.get("newProjectAction")); // NOI18N
        menuNewPrj.setIcon(resourceMap.getIcon("menuNewPrj.icon")); // NOI18N
        menuNewPrj.setText(resourceMap.getString("menuNewPrj.text")); // NOI18N
        menuNewPrj.setName("menuNewPrj"); // NOI18N
        fileMenu.add(menuNewPrj);

        menuOpenPrj.setAction(actionMap.get("openProject")); // NOI18N
        menuOpenPrj.setIcon(resourceMap.getIcon("menuOpenPrj.icon")); // NOI18N
        menuOpenPrj.setText(resourceMap.getString("menuOpenPrj.text")); // NOI18N
        menuOpenPrj.setName("menuOpenPrj"); // NOI18N
        fileMenu.add(menuOpenPrj);

        menuSavePrj.setAction(actionMap.get("saveProject")); // NOI18N
        menuSavePrj.setIcon(resourceMap.getIcon("menuSavePrj.icon")); // NOI18N
        menuSavePrj.setText(resourceMap.getString("menuSavePrj.text")); // NOI18N
        menuSavePrj.setDisabledIcon(resourceMap.getIcon("menuSavePrj.disabledIcon")); // NOI18N
        menuSavePrj.setName("menuSavePrj"); // NOI18N
        fileMenu.add(menuSavePrj);

        menuSaveAs.setAction(actionMap.get("saveAs")); // NOI18N
        menuSaveAs.setIcon(resourceMap.getIcon("menuSaveAs.icon")); // NOI18N
        menuSaveAs.setText(resourceMap.getString("menuSaveAs.text")); // NOI18N
        menuSaveAs.setName("menuSaveAs"); // NOI18N
        fileMenu.add(menuSaveAs);

        menuCloseProject.setAction(actionMap.get("closeProject")); // NOI18N
        menuCloseProject.setIcon(resourceMap.getIcon("menuCloseProject.icon")); // NOI18N
        menuCloseProject.setText(resourceMap.getString("menuCloseProject.text")); // NOI18N
        menuCloseProject.setName("menuCloseProject"); // NOI18N
        fileMenu.add(menuCloseProject);

        print.setAction(actionMap.get("printProject")); // NOI18N
        print.setIcon(resourceMap.getIcon("print.icon")); // NOI18N
        print.setText(resourceMap.getString("print.text")); // NOI18N
        print.setName("print"); // NOI18N
        fileMenu.add(print);

        jSeparator3.setName("jSeparator3"); // NOI18N
        fileMenu.add(jSeparator3);

        ImportPrijItem.setIcon(resourceMap.getIcon("ImportPrijItem.icon")); // NOI18N
        ImportPrijItem.setText(resourceMap.getString("ImportPrijItem.text")); // NOI18N
        ImportPrijItem.setActionCommand(resourceMap.getString("ImportPrijItem.actionCommand")); // NOI18N
        ImportPrijItem.setName("ImportPrijItem"); // NOI18N
        // This item has no framework action and calls importProjItemActionPerformed directly
        // through a plain listener.
        ImportPrijItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importProjItemActionPerformed(evt);
            }
        });
        fileMenu.add(ImportPrijItem);

        menuImport.setText(resourceMap.getString("menuImport.text")); // NOI18N
        menuImport.setName("menuImport"); // NOI18N
        fileMenu.add(menuImport);

        menuExport.setText(resourceMap.getString("menuExport.text")); // NOI18N
        menuExport.setName("menuExport"); // NOI18N
        fileMenu.add(menuExport);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        // The exit item carries both the quit action and a separate listener, and both are called
        // on a single click.
        menuExit.setAction(actionMap.get("quit")); // NOI18N
        menuExit.setIcon(resourceMap.getIcon("menuExit.icon")); // NOI18N
        menuExit.setText(resourceMap.getString("menuExit.text")); // NOI18N
        menuExit.setName("menuExit"); // NOI18N
        menuExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuExitActionPerformed(evt);
            }
        });
        fileMenu.add(menuExit);

        menuBar.add(fileMenu);

        menuEdit.setText(resourceMap.getString("menuEdit.text")); // NOI18N
        menuEdit.setName("menuEdit"); // NOI18N

        menuProjProperties.setAction(actionMap.get("editProjectAction")); // NOI18N
        menuProjProperties.setIcon(resourceMap.getIcon("menuProjProperties.icon")); // NOI18N
        menuProjProperties.setText(resourceMap.getString("menuProjProperties.text")); // NOI18N
        menuProjProperties.setName("menuProjProperties"); // NOI18N
        menuEdit.add(menuProjProperties);

        menuChangeEdgeColor.setAction(actionMap.get("actionChangeEdgeColor")); // NOI18N
        menuChangeEdgeColor.setIcon(resourceMap.getIcon("menuChangeEdgeColor.icon")); // NOI18N
        menuChangeEdgeColor.setText(resourceMap.getString("menuChangeEdgeColor.text")); // NOI18N
        menuChangeEdgeColor.setName("menuChangeEdgeColor"); // NOI18N
        menuEdit.add(menuChangeEdgeColor);

        jSeparator2.setName("jSeparator2"); // NOI18N
        menuEdit.add(jSeparator2);

        menuAddTimer.setAction(actionMap.get("addTimer")); // NOI18N
        menuAddTimer.setIcon(resourceMap.getIcon("menuAddTimer.icon")); // NOI18N
        menuAddTimer.setText(resourceMap.getString("menuAddTimer.text")); // NOI18N
        menuAddTimer.setName("menuAddTimer"); // NOI18N
        menuEdit.add(menuAddTimer);

        menuDeleteTimer.setAction(actionMap.get("deleteTimer")); // NOI18N
        menuDeleteTimer.setIcon(resourceMap.getIcon("menuDeleteTimer.icon")); // NOI18N
        menuDeleteTimer.setText(resourceMap.getString("menuDeleteTimer.text")); // NOI18N
        menuDeleteTimer.setName("menuDeleteTimer"); // NOI18N
        menuEdit.add(menuDeleteTimer);

        jSeparator5.setName("jSeparator4"); // NOI18N
        menuEdit.add(jSeparator5);

        menuChangeLanguage.setAction(actionMap.get("changeLanguageAction")); // NOI18N
        menuChangeLanguage.setText(resourceMap.getString("menuChangeLanguage.text")); // NOI18N
        menuChangeLanguage.setName("menuChangeLanguage"); // NOI18N
        menuEdit.add(menuChangeLanguage);

        menuDebugMode.setAction(actionMap.get("actionDebugMode")); // NOI18N
        // The selection set here is overwritten in the constructor from options.debugMode.
        menuDebugMode.setSelected(true);
        menuDebugMode.setText(resourceMap.getString("menuDebugMode.text")); // NOI18N
        menuDebugMode.setName("menuDebugMode"); // NOI18N
        menuEdit.add(menuDebugMode);

        menuBar.add(menuEdit);

        View.setText(resourceMap.getString("View.text")); // NOI18N
        View.setName("View"); // NOI18N

        menuSatellite.setAction(actionMap.get("openSateliteView")); // NOI18N
        menuSatellite.setIcon(resourceMap.getIcon("menuSatellite.icon")); // NOI18N
        menuSatellite.setText(resourceMap.getString("menuSatellite.text")); // NOI18N
        menuSatellite.setName("menuSatellite"); // NOI18N
        View.add(menuSatellite);

        menuShowUnusedBlocks.setAction(actionMap.get("actionShowUnusedBlockas")); // NOI18N
        // Overwritten in the constructor from options.showUnusedBlocks.
        menuShowUnusedBlocks.setSelected(true);
        menuShowUnusedBlocks.setText(resourceMap.getString("menuShowUnusedBlocks.text")); // NOI18N
        menuShowUnusedBlocks.setName("menuShowUnusedBlocks"); // NOI18N
        View.add(menuShowUnusedBlocks);

        menuBar.add(View);

        menuDB.setText(resourceMap.getString("menuDB.text")); // NOI18N
        menuDB.setName("menuDB"); // NOI18N

        menuEnableDB.setAction(actionMap.get("actionEnableDB")); // NOI18N
        // Overwritten in the constructor from options.useDB.
        menuEnableDB.setSelected(true);
        menuEnableDB.setText(resourceMap.getString("menuEnableDB.text")); // NOI18N
        menuEnableDB.setName("menuEnableDB"); // NOI18N
        menuDB.add(menuEnableDB);

        menuOpenDBFrame.setAction(actionMap.get("actionOpenDBDiag")); // NOI18N
        menuOpenDBFrame.setIcon(resourceMap.getIcon("menuOpenDBFrame.icon")); // NOI18N
        menuOpenDBFrame.setText(resourceMap.getString("menuOpenDBFrame.text")); // NOI18N
        menuOpenDBFrame.setName("menuOpenDBFrame"); // NOI18N
        menuDB.add(menuOpenDBFrame);

        menuBar.add(menuDB);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        labelNofBlocks.setText(resourceMap.getString("labelNofBlocks.text")); // NOI18N
        labelNofBlocks.setName("labelNofBlocks"); // NOI18N

        lblSImulationStatus.setText(resourceMap.getString("lblSImulationStatus.text")); // NOI18N
        lblSImulationStatus.setName("lblSImulationStatus"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // The status bar has two rows: the message and the busy animation on the left, and the
        // separator above the simulation status label and the block counter on the right.
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(statusMessageLabel))
                    .addComponent(statusAnimationLabel, javax.swing.GroupLayout.Alignment.TRAILING))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(statusPanelSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 965, Short.MAX_VALUE)
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(lblSImulationStatus)
                        .addGap(429, 429, 429)
                        .addComponent(labelNofBlocks)
                        .addContainerGap())))
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(statusMessageLabel)
                        .addComponent(statusAnimationLabel))
                    .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(labelNofBlocks)
                        .addComponent(lblSImulationStatus))))
        );

        toolBar.setRollover(true);
        toolBar.setBorderPainted(false);
        toolBar.setName("toolBar"); // NOI18N

        toolBarFile.setRollover(true);
        toolBarFile.setName("toolBarFile"); // NOI18N

        // Toolbar buttons reuse the same named actions as the matching menu items, so a menu item
        // and its button call the same method.
        btnToolNew.setAction(actionMap.get("newProjectAction")); // NOI18N
        btnToolNew.setIcon(resourceMap.getIcon("btnToolNew.icon")); // NOI18N
        btnToolNew.setText(resourceMap.getString("btnToolNew.text")); // NOI18N
        btnToolNew.setToolTipText(resourceMap.getString("btnToolNew.toolTipText")); // NOI18N
        btnToolNew.setFocusable(false);
        btnToolNew.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnToolNew.setName("btnToolNew"); // NOI18N
        btnToolNew.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarFile.add(btnToolNew);

        btnToolOpen.setAction(actionMap.get("openProject")); // NOI18N
        btnToolOpen.setIcon(resourceMap.getIcon("btnToolOpen.icon")); // NOI18N
        btnToolOpen.setText(resourceMap.getString("btnToolOpen.text")); // NOI18N
        btnToolOpen.setToolTipText(resourceMap.getString("btnToolOpen.toolTipText")); // NOI18N
        btnToolOpen.setFocusable(false);
        btnToolOpen.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnToolOpen.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarFile.add(btnToolOpen);

        btnToolSave.setAction(actionMap.get("saveProject")); // NOI18N
        btnToolSave.setIcon(resourceMap.getIcon("btnToolSave.icon")); // NOI18N
        btnToolSave.setText(resourceMap.getString("btnToolSave.text")); // NOI18N
        btnToolSave.setToolTipText(resourceMap.getString("btnToolSave.toolTipText")); // NOI18N
        btnToolSave.setFocusable(false);
        btnToolSave.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnToolSave.setName("btnToolSave"); // NOI18N
        btnToolSave.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarFile.add(btnToolSave);

        btnToolClose.setAction(actionMap.get("closeProject")); // NOI18N
        btnToolClose.setIcon(resourceMap.getIcon("btnToolClose.icon")); // NOI18N
        btnToolClose.setText(resourceMap.getString("btnToolClose.text")); // NOI18N
        btnToolClose.setToolTipText(resourceMap.getString("btnToolClose.toolTipText")); // NOI18N
        btnToolClose.setFocusable(false);
        btnToolClose.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnToolClose.setName("btnToolClose"); // NOI18N
        btnToolClose.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarFile.add(btnToolClose);

        btnImport.setAction(actionMap.get("importSubSystemAction")); // NOI18N
        btnImport.setIcon(resourceMap.getIcon("btnImport.icon")); // NOI18N
        btnImport.setText(resourceMap.getString("btnImport.text")); // NOI18N
        btnImport.setToolTipText(resourceMap.getString("btnImport.toolTipText")); // NOI18N
        btnImport.setFocusable(false);
        btnImport.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnImport.setName("btnImport"); // NOI18N
        btnImport.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarFile.add(btnImport);

        btnExport.setAction(actionMap.get("exportSubSystemAction")); // NOI18N
        btnExport.setIcon(resourceMap.getIcon("btnExport.icon")); // NOI18N
        btnExport.setText(resourceMap.getString("btnExport.text")); // NOI18N
        btnExport.setToolTipText(resourceMap.getString("btnExport.toolTipText")); // NOI18N
        btnExport.setFocusable(false);
        btnExport.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnExport.setName("btnExport"); // NOI18N
        btnExport.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarFile.add(btnExport);

        toolBar.add(toolBarFile);

        toolBarEdit.setRollover(true);
        toolBarEdit.setName("toolBarEdit"); // NOI18N

        btnProjProperties.setAction(actionMap.get("editProjectAction")); // NOI18N
        btnProjProperties.setIcon(resourceMap.getIcon("btnProjProperties.icon")); // NOI18N
        btnProjProperties.setText(resourceMap.getString("btnProjProperties.text")); // NOI18N
        btnProjProperties.setToolTipText(resourceMap.getString("btnProjProperties.toolTipText")); // NOI18N
        btnProjProperties.setFocusable(false);
        btnProjProperties.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnProjProperties.setName("btnProjProperties"); // NOI18N
        btnProjProperties.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarEdit.add(btnProjProperties);

        btnEditBlock.setAction(actionMap.get("editSelectedBlock")); // NOI18N
        btnEditBlock.setIcon(resourceMap.getIcon("btnEditBlock.icon")); // NOI18N
        btnEditBlock.setText(resourceMap.getString("btnEditBlock.text")); // NOI18N
        btnEditBlock.setToolTipText(resourceMap.getString("btnEditBlock.toolTipText")); // NOI18N
        btnEditBlock.setFocusable(false);
        btnEditBlock.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnEditBlock.setName("btnEditBlock"); // NOI18N
        btnEditBlock.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarEdit.add(btnEditBlock);

        btnDeleteBlock.setAction(actionMap.get("deleteBlock")); // NOI18N
        btnDeleteBlock.setIcon(resourceMap.getIcon("btnDeleteBlock.icon")); // NOI18N
        btnDeleteBlock.setText(resourceMap.getString("btnDeleteBlock.text")); // NOI18N
        btnDeleteBlock.setToolTipText(resourceMap.getString("btnDeleteBlock.toolTipText")); // NOI18N
        btnDeleteBlock.setFocusable(false);
        btnDeleteBlock.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnDeleteBlock.setName("btnDeleteBlock"); // NOI18N
        btnDeleteBlock.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarEdit.add(btnDeleteBlock);

        // The configuration viewer button has no framework action and uses a direct listener
        // instead.
        btnExportToINI.setIcon(resourceMap.getIcon("btnExportToINI.icon")); // NOI18N
        btnExportToINI.setText(resourceMap.getString("btnExportToINI.text")); // NOI18N
        btnExportToINI.setToolTipText(resourceMap.getString("btnExportToINI.toolTipText")); // NOI18N
        btnExportToINI.setFocusable(false);
        btnExportToINI.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnExportToINI.setName("btnExportToINI"); // NOI18N
        btnExportToINI.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnExportToINI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportToINIActionPerformed(evt);
            }
        });
        toolBarEdit.add(btnExportToINI);

        // The address button is held at a fixed square size so it lines up with the other toolbar
        // icons.
        btnAddressFile.setIcon(resourceMap.getIcon("btnAddressFile.icon")); // NOI18N
        btnAddressFile.setText(resourceMap.getString("btnAddressFile.text")); // NOI18N
        btnAddressFile.setToolTipText(resourceMap.getString("btnAddressFile.toolTipText")); // NOI18N
        btnAddressFile.setFocusable(false);
        btnAddressFile.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnAddressFile.setMaximumSize(new java.awt.Dimension(29, 29));
        btnAddressFile.setMinimumSize(new java.awt.Dimension(29, 29));
        btnAddressFile.setName("btnAddressFile"); // NOI18N
        btnAddressFile.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnAddressFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddressFileActionPerformed(evt);
            }
        });
        toolBarEdit.add(btnAddressFile);

        toolBar.add(toolBarEdit);

        toolBarTimer.setRollover(true);
        toolBarTimer.setName("toolBarTimer"); // NOI18N

        btnAddTimer.setAction(actionMap.get("addTimer")); // NOI18N
        btnAddTimer.setIcon(resourceMap.getIcon("btnAddTimer.icon")); // NOI18N
        btnAddTimer.setText(resourceMap.getString("btnAddTimer.text")); // NOI18N
        btnAddTimer.setFocusable(false);
        btnAddTimer.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnAddTimer.setName("btnAddTimer"); // NOI18N
        btnAddTimer.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarTimer.add(btnAddTimer);

        btnDeleteTimer.setAction(actionMap.get("deleteTimer")); // NOI18N
        btnDeleteTimer.setIcon(resourceMap.getIcon("btnDeleteTimer.icon")); // NOI18N
        btnDeleteTimer.setText(resourceMap.getString("btnDeleteTimer.text")); // NOI18N
        btnDeleteTimer.setFocusable(false);
        btnDeleteTimer.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnDeleteTimer.setName("btnDeleteTimer"); // NOI18N
        btnDeleteTimer.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarTimer.add(btnDeleteTimer);

        toolBar.add(toolBarTimer);

        toolBarConnect.setRollover(true);
        toolBarConnect.setName("toolBarConnect"); // NOI18N

        btnConnect.setAction(actionMap.get("connectAction")); // NOI18N
        btnConnect.setIcon(resourceMap.getIcon("btnConnect.icon")); // NOI18N
        btnConnect.setText(resourceMap.getString("btnConnect.text")); // NOI18N
        btnConnect.setToolTipText(resourceMap.getString("btnConnect.toolTipText")); // NOI18N
        btnConnect.setFocusable(false);
        btnConnect.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnConnect.setName("btnConnect"); // NOI18N
        btnConnect.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnConnect);

        btnDisconnect.setAction(actionMap.get("disconnectAction")); // NOI18N
        btnDisconnect.setIcon(resourceMap.getIcon("btnDisconnect.icon")); // NOI18N
        btnDisconnect.setText(resourceMap.getString("btnDisconnect.text")); // NOI18N
        btnDisconnect.setToolTipText(resourceMap.getString("btnDisconnect.toolTipText")); // NOI18N
        btnDisconnect.setFocusable(false);
        btnDisconnect.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnDisconnect.setName("btnDisconnect"); // NOI18N
        btnDisconnect.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnDisconnect);

        btnUploadConfiguration.setAction(actionMap.get("sendConfigToDevice")); // NOI18N
        btnUploadConfiguration.setIcon(resourceMap.getIcon("btnUploadConfiguration.icon")); // NOI18N
        btnUploadConfiguration.setText(resourceMap.getString("btnUploadConfiguration.text")); // NOI18N
        btnUploadConfiguration.setToolTipText(resourceMap.getString("btnUploadConfiguration.toolTipText")); // NOI18N
        btnUploadConfiguration.setFocusable(false);
        btnUploadConfiguration.setName("btnUploadConfiguration"); // NOI18N
        btnUploadConfiguration.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnUploadConfiguration);

        btnStopProgram.setAction(actionMap.get("stopProgramAction")); // NOI18N
        btnStopProgram.setIcon(resourceMap.getIcon("btnStopProgram.icon")); // NOI18N
        btnStopProgram.setText(resourceMap.getString("btnStopProgram.text")); // NOI18N
        btnStopProgram.setToolTipText(resourceMap.getString("btnStopProgram.toolTipText")); // NOI18N
        btnStopProgram.setFocusable(false);
        btnStopProgram.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnStopProgram.setName("btnStopProgram"); // NOI18N
        btnStopProgram.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnStopProgram);

        btnRunProgram.setAction(actionMap.get("runProgramAction")); // NOI18N
        btnRunProgram.setIcon(resourceMap.getIcon("btnRunProgram.icon")); // NOI18N
        btnRunProgram.setText(resourceMap.getString("btnRunProgram.text")); // NOI18N
        btnRunProgram.setToolTipText(resourceMap.getString("btnRunProgram.toolTipText")); // NOI18N
        btnRunProgram.setFocusable(false);
        btnRunProgram.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnRunProgram.setName("btnRunProgram"); // NOI18N
        btnRunProgram.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnRunProgram);

        btnAcquireData.setAction(actionMap.get("actionStartDataAcquiring")); // NOI18N
        btnAcquireData.setIcon(resourceMap.getIcon("btnAcquireData.icon")); // NOI18N
        btnAcquireData.setText(resourceMap.getString("btnAcquireData.text")); // NOI18N
        btnAcquireData.setToolTipText(resourceMap.getString("btnAcquireData.toolTipText")); // NOI18N
        btnAcquireData.setFocusable(false);
        btnAcquireData.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnAcquireData.setName("btnAcquireData"); // NOI18N
        btnAcquireData.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnAcquireData);

        btnStopAcquire.setAction(actionMap.get("actionStopDataAcquiring")); // NOI18N
        btnStopAcquire.setIcon(resourceMap.getIcon("btnStopAcquire.icon")); // NOI18N
        btnStopAcquire.setText(resourceMap.getString("btnStopAcquire.text")); // NOI18N
        btnStopAcquire.setToolTipText(resourceMap.getString("btnStopAcquire.toolTipText")); // NOI18N
        btnStopAcquire.setFocusable(false);
        btnStopAcquire.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnStopAcquire.setName("btnStopAcquire"); // NOI18N
        btnStopAcquire.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnStopAcquire);

        btnDownload.setAction(actionMap.get("actionDownloadProgram")); // NOI18N
        btnDownload.setIcon(resourceMap.getIcon("btnDownload.icon")); // NOI18N
        btnDownload.setText(resourceMap.getString("btnDownload.text")); // NOI18N
        btnDownload.setToolTipText(resourceMap.getString("btnDownload.toolTipText")); // NOI18N
        btnDownload.setFocusable(false);
        btnDownload.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnDownload.setName("btnDownload"); // NOI18N
        btnDownload.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBarConnect.add(btnDownload);

        toolBar.add(toolBarConnect);

        toolView.setRollover(true);
        toolView.setName("toolView"); // NOI18N

        btnShowSatellite.setAction(actionMap.get("openSateliteView")); // NOI18N
        btnShowSatellite.setIcon(resourceMap.getIcon("btnShowSatellite.icon")); // NOI18N
        btnShowSatellite.setText(resourceMap.getString("btnShowSatellite.text")); // NOI18N
        btnShowSatellite.setFocusable(false);
        btnShowSatellite.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnShowSatellite.setName("btnShowSatellite"); // NOI18N
        btnShowSatellite.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolView.add(btnShowSatellite);

        btnSearchBlock.setAction(actionMap.get("actionSearchBlock")); // NOI18N
        btnSearchBlock.setIcon(resourceMap.getIcon("btnSearchBlock.icon")); // NOI18N
        btnSearchBlock.setText(resourceMap.getString("btnSearchBlock.text")); // NOI18N
        btnSearchBlock.setFocusable(false);
        btnSearchBlock.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnSearchBlock.setName("btnSearchBlock"); // NOI18N
        btnSearchBlock.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolView.add(btnSearchBlock);

        btnColor.setAction(actionMap.get("actionChangeEdgeColor")); // NOI18N
        btnColor.setIcon(resourceMap.getIcon("btnColor.icon")); // NOI18N
        btnColor.setText(resourceMap.getString("btnColor.text")); // NOI18N
        btnColor.setToolTipText(resourceMap.getString("btnColor.toolTipText")); // NOI18N
        btnColor.setFocusable(false);
        btnColor.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnColor.setName("btnColor"); // NOI18N
        btnColor.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolView.add(btnColor);

        toolBar.add(toolView);

        toolConsole.setRollover(true);
        toolConsole.setName("toolConsole"); // NOI18N

        btnOpenConsole.setAction(actionMap.get("openConsoleAction")); // NOI18N
        btnOpenConsole.setIcon(resourceMap.getIcon("btnOpenConsole.icon")); // NOI18N
        btnOpenConsole.setText(resourceMap.getString("btnOpenConsole.text")); // NOI18N
        btnOpenConsole.setToolTipText(resourceMap.getString("btnOpenConsole.toolTipText")); // NOI18N
        btnOpenConsole.setFocusable(false);
        btnOpenConsole.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnOpenConsole.setName("btnOpenConsole"); // NOI18N
        btnOpenConsole.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolConsole.add(btnOpenConsole);

        btnShowErrors.setAction(actionMap.get("showErrorLogAction")); // NOI18N
        btnShowErrors.setIcon(resourceMap.getIcon("btnShowErrors.icon")); // NOI18N
        btnShowErrors.setText(resourceMap.getString("btnShowErrors.text")); // NOI18N
        btnShowErrors.setToolTipText(resourceMap.getString("btnShowErrors.toolTipText")); // NOI18N
        btnShowErrors.setFocusable(false);
        btnShowErrors.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnShowErrors.setName("btnShowErrors"); // NOI18N
        btnShowErrors.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolConsole.add(btnShowErrors);

        toolBar.add(toolConsole);

        toolDB.setRollover(true);
        toolDB.setName("toolDB"); // NOI18N

        btnDBDialog.setAction(actionMap.get("actionOpenDBDiag")); // NOI18N
        btnDBDialog.setIcon(resourceMap.getIcon("btnDBDialog.icon")); // NOI18N
        btnDBDialog.setText(resourceMap.getString("btnDBDialog.text")); // NOI18N
        btnDBDialog.setFocusable(false);
        btnDBDialog.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnDBDialog.setName("btnDBDialog"); // NOI18N
        btnDBDialog.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolDB.add(btnDBDialog);

        toolBar.add(toolDB);

        // The simulation button goes straight onto the main toolbar and not into one of the
        // grouped sub-toolbars.
        btnSimulate.setAction(actionMap.get("actionSimulate")); // NOI18N
        btnSimulate.setIcon(resourceMap.getIcon("btnSimulate.icon")); // NOI18N
        btnSimulate.setText(resourceMap.getString("btnSimulate.text")); // NOI18N
        btnSimulate.setToolTipText(resourceMap.getString("btnSimulate.toolTipText")); // NOI18N
        btnSimulate.setFocusable(false);
        btnSimulate.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnSimulate.setName("btnSimulate"); // NOI18N
        btnSimulate.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(btnSimulate);

        // Hands the built panel, menu bar, status bar and toolbar to FrameView, which places them
        // in the application frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
        setToolBar(toolBar);
    }// </editor-fold>//GEN-END:initComponents

    private void btnExportToINIActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportToINIActionPerformed
        // createConfigFile writes config.txt into the project folder. The viewer is then opened on
        // folder plus "config.txt" whatever createConfigFile returned; the folder already ends
        // with a separator, as both loaders store it.
        project.createConfigFile();
        ConfigFileView cf = new ConfigFileView(project.getProjectFolder() + "config" + ".txt", true);
        cf.setVisible(true);

    }//GEN-LAST:event_btnExportToINIActionPerformed

    private void btnAddressFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddressFileActionPerformed
        // The dialog is modal, so this handler blocks until it is closed.
        AddressDialog dialog = new AddressDialog(null, true, project);
        dialog.setVisible(true);
    }//GEN-LAST:event_btnAddressFileActionPerformed

    //Cerca e restituisce il path del file
    //Parametri -> dirPath=cartella in cui cercare, fname= nome del file da cercare
    public String findFile(String dirPath, String fname) {
        // Depth-first search under dirPath for a regular file named exactly fname. It returns the
        // first match in listFiles order, descending into each subdirectory as it is met; a match
        // in an earlier subdirectory therefore wins over one in the folder itself that is listed
        // later.
        File f = new File(dirPath);
        File[] files = f.listFiles();

        // This sentinel is both the "not found" result and what the recursive calls are compared
        // against, so callers must test for this exact text and not for null.
        String notFoundMessage = "FILE NON TROVATO! :-(";

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().equals(fname)) {
                return files[i].getAbsolutePath();
            } else if (files[i].isDirectory()) {
                String found = findFile(files[i].getAbsolutePath(), fname);
                // The loop only stops when a subdirectory actually found the file; otherwise it
                // goes on to the next entry.
                if (!found.equals(notFoundMessage)) {
                    return found;
                }
            }
        }
        return notFoundMessage;
    }

    //Serve per importare i file .prj
    private void importProjItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_importProjItemActionPerformed
        // Loads a .prj file on the calling thread with an older version check based on character
        // positions, instead of the background ProjectLoader used by openProject.
        JFileChooser chooser = new JFileChooser();
        // UIManager.put changes global defaults, so these translated labels also apply to every
        // file chooser created later; updateComponentTreeUI applies them to this chooser, which
        // already exists.
        UIManager.put("FileChooser.openButtonText", messages.getString("openbutton"));
        UIManager.put("FileChooser.cancelButtonText", messages.getString("cancelbutton"));
        UIManager.put("FileChooser.saveButtonText", messages.getString("savebutton"));
        UIManager.put("FileChooser.filesOfTypeLabelText", messages.getString("tipobutton"));
        UIManager.put("FileChooser.fileNameLabelText", messages.getString("nomefilebutton"));
        UIManager.put("FileChooser.lookInLabelText", messages.getString("guardainbutton"));
        UIManager.put("FileChooser.cancelButtonToolTipText", messages.getString("cancelbuttontooltip"));

        SwingUtilities.updateComponentTreeUI(chooser);
        // substring(1) turns ".prj" into "prj", because FileNameExtensionFilter expects extensions
        // without the dot.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("AFO projects", ".prj".substring(1));
        JScrollPane scrollPane = new JScrollPane();
        // An open project is closed first; if the user cancels its save prompt the import is
        // abandoned before any chooser appears.
        if (mainPanel.getComponentCount() > 0 && projectsTabbedPane.getComponentCount() > 0) {
            if (!closeProject()) {
                return;
            }
            enableConnectButtons();
        }
        projectsTabbedPane.removeAll();

        ///Open
        chooser.setDialogTitle(messages.getString("carscena"));
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(filter);
        chooser.setCurrentDirectory(new File(options.lastOpenDir));
        // 0 is JFileChooser.APPROVE_OPTION; cancelling the chooser leaves the tab pane empty.
        if (chooser.showOpenDialog(mainPanel) == 0) {

            try {
                //Controllo le versioni
                SceneSerializer.deserializeVersion(chooser.getSelectedFile(), false);
                String versione = SceneSerializer.getVersion();
                // Short forms "1.0" and "1" are widened to three fields so that the character
                // positions below exist.
                if (versione.equals("1.0") || versione.equals("1")) {
                    versione = "1.0.0";
                }
                //prendo i pezzi da controllare
                String versioneprog = Character.toString(versione.charAt(versione.length() - 5)) + Character.toString(versione.charAt(versione.length() - 3))
                        + Character.toString(versione.charAt(versione.length() - 1));
                String versionemio = Character.toString(VERSION_VALUE_1.charAt(VERSION_VALUE_1.length() - 5))
                        + Character.toString(VERSION_VALUE_1.charAt(VERSION_VALUE_1.length() - 3))
                        + Character.toString(VERSION_VALUE_1.charAt(VERSION_VALUE_1.length() - 1));

                int numvermio = Integer.parseInt(versionemio);
                int numverprog = Integer.parseInt(versioneprog);
                System.out.println(numvermio);
                System.out.println(numverprog);
                // A program older than the file refuses to load it. Equal versions ask for
                // confirmation, and a newer program asks too and then warns again at the end of
                // the load.
                if (numvermio < numverprog) {
                    JOptionPane.showMessageDialog(null, messages.getString("versioneprima"), messages.getString("att"), JOptionPane.ERROR_MESSAGE);
                    return;
                } else if (numvermio == numverprog) {
                    Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
                    int retVal = JOptionPane.showOptionDialog(null, messages.getString("versioneuguale") + " " + versione + messages.getString("versionecontinua"), "WARNING",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
                    // Only the second button stops the import; closing the dialog returns -1 and
                    // the import continues.
                    if (retVal == 1) {
                        return;
                    }
                } else if (numvermio > numverprog) {
                    Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
                    int retVal = JOptionPane.showOptionDialog(null, messages.getString("versionefatto") + " " + versione + messages.getString("versionecontinua"), "WARNING",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
                    if (retVal == 1) {
                        return;
                    }
                }
                //Controllo il tipo di board CREO IL PROGETTO
                SceneSerializer.deserializeType(chooser.getSelectedFile(), false);
                System.out.println(SceneSerializer.getTypeSerialized());
                project = new Project();
                project.addEventListener(this);
                // The project is marked as loading for the whole deserialization and the dirty
                // flag is cleared afterwards, so a freshly loaded project does not trigger the
                // save prompt in closeProject.
                project.projectIsLoading = true;
                project.openProject();
                // The folder is stored with a trailing separator, because the save and export
                // paths are built by appending file names to it directly.
                project.setProjectFolder(chooser.getCurrentDirectory().getAbsolutePath() + File.separator);
                project.setProjectName(chooser.getSelectedFile().getName());
                // The folder of the opened file becomes the starting folder of the next chooser.
                options.LoadOptions();
                options.lastOpenDir = project.getProjectFolder();
                options.SaveOptions();
                project.setTabbedPane(projectsTabbedPane);

                String directory = chooser.getCurrentDirectory().toString();
                System.out.println(directory);
                String path = chooser.getSelectedFile().getPath(); //path del file
                String fname = "SubSystem1.sub";
                System.out.println("Il file " + fname + " si trova nel percorso: " + findFile(directory, fname));
                File subsystem = new File(findFile(directory, fname));

                // Loads the whole file into the subsystem scene of the project's system manager.
                SceneSerializer.deserializeScene(project, project.getSystemManager().getSubSystemScene(), chooser.getSelectedFile(), true);

                scrollPane.setViewportView(project.getAfoView());
                scrollPane.addKeyListener(project.getMainScene());
                AFOScenePopup pop = new AFOScenePopup(project, project.getMainScene(), project.getMainSystem(), project.getBoardType());
                WidgetPopupMenu wpop = new WidgetPopupMenu(project.getMainScene(), project.getMainSystem());
                project.getMainScene().setWidgetPopupMenuActiom(wpop);
                project.getMainScene().setScenePopupMenuAction(pop);
                // The main view becomes tab 0, titled with the file name, and is selected at once.
                projectsTabbedPane.add(scrollPane, 0);
                projectsTabbedPane.setTitleAt(0, project.getProjectName());
                project.lastTabSelected = -1;
                projectsTabbedPane.setSelectedIndex(0);
                mainPanel.validate();
                menuSaveAs.setEnabled(true);
                menuSavePrj.setEnabled(true);
                menuCloseProject.setEnabled(true);
                print.setEnabled(true);
                menuShowUnusedBlocks.setSelected(options.showUnusedBlocks);
                menuShowUnusedBlocks.setEnabled(true);
                // Applies the stored show-unused preference to the loaded scene; this requires
                // project to be set, which it is by now.
                actionShowUnusedBlockas();
                btnToolClose.setEnabled(true);
                btnToolSave.setEnabled(true);
                enableEditTools(true);
                boardType = SceneSerializer.getTypeSerialized();

                projectOpen = true;
                project.projectDirty = false;
                project.projectIsLoading = false;
                if (numvermio > numverprog) {
                    JOptionPane.showMessageDialog(null, messages.getString("versioneverifica"), messages.getString("att"), JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                JOptionPane.showMessageDialog(null, messages.getString("errgenerale") + " " + ex.toString(), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
            }

        }

    }//GEN-LAST:event_importProjItemActionPerformed

    private void fileMenuActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fileMenuActionPerformed

    }//GEN-LAST:event_fileMenuActionPerformed

    private void menuExitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuExitActionPerformed
        // Clearing the clipboard from node copies. The item's action, quit, runs after this.
        ClipBoard.writeToClipboard("");
    }//GEN-LAST:event_menuExitActionPerformed

    /**
     * Starts a new project. If a project tab exists, the user chooses: yes saves, no clears the
     * dirty flag so closeProject does not ask again, and cancel aborts. After the new-project
     * dialog's OK, the folder is created if needed, the board type is resolved, and the scene,
     * popups, tab, buttons, timers and default blocks are set up.
     */
    @Action
    public void newProjectAction() {
        if (mainPanel.getComponentCount() > 0 && this.projectsTabbedPane.getComponentCount() > 0) {
            Object[] myOptions = {messages.getString("yes"), messages.getString("no"), messages.getString("cancel")};
            int retVal = JOptionPane.showOptionDialog(null, messages.getString("messsalva"), messages.getString("att"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
            if (retVal == 0) {
                saveProject();
            } else if (retVal == 2) {
                return;
            } else {
                project.projectDirty = false;
            }
            this.closeProject();
            this.enableConnectButtons();
        }
        NewProjectDialog dlg = new NewProjectDialog(null, true, options.lastOpenDir);
        dlg.setVisible(true);
        if (dlg.getReturnStatus() == 1) {
            String projectPath = dlg.txtProjectPath.getText();
            File projectDir = new File(projectPath);
            // A missing project folder is created with mkdir, which makes only the last path
            // element, so its parent must already exist.
            if (projectDir.exists()) {
                if (projectDir.listFiles().length > 0) {
                }
            } else
                projectDir.mkdir();
            BoardType type = null;
            // The dialog's index selects a board by ordinal; the loop then finds the constant
            // whose text matches that name.
            String selected = BoardType.values()[dlg.selectedBoard].toString();
            for (BoardType bl : BoardType.values()) {
                if (bl.toString().equals(selected)) {
                    type = bl;
                    break;
                }
            }
            if (type == null) {
                JOptionPane.showMessageDialog(null, "Unrecognized Board", "Error", JOptionPane.ERROR_MESSAGE);
            }
            project = new Project(dlg.txtProjectName.getText() + ".prj", projectPath, type);
            project.addEventListener(this);
            project.setBoardType(type);
            // The chosen board type is saved as the default for next time, then the location field
            // becomes the chooser's starting folder.
            options.LoadOptions();
            this.options.setType(type.toString());
            options.SaveOptions();
            options.lastOpenDir = dlg.txtProjectLocation.getText();
            options.SaveOptions();
            // Any exception from clearing the tabs is ignored and setup continues.
            try {
               projectsTabbedPane.removeAll();
            }
            catch (Exception ex){
                // Nothing to do               
            }
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(project.getAfoView());
            scrollPane.addKeyListener(project.getMainScene());
            AFOScenePopup pop = new AFOScenePopup(project, project.getMainScene(), project.getMainSystem(), project.getBoardType());
            WidgetPopupMenu wpop = new WidgetPopupMenu(project.getMainScene(), project.getMainSystem());
            project.getMainScene().setWidgetPopupMenuActiom(wpop);
            project.getMainScene().setScenePopupMenuAction(pop);
            project.setTabbedPane(projectsTabbedPane);
            // The new project's tab is titled with its name including ".prj".
            projectsTabbedPane.add(project.getProjectName(), scrollPane);

            mainPanel.validate();
            menuSavePrj.setEnabled(true);
            menuCloseProject.setEnabled(true);
            menuSaveAs.setEnabled(true);
            print.setEnabled(true);
            menuShowUnusedBlocks.setEnabled(true);
            menuShowUnusedBlocks.setSelected(true);
            menuShowUnusedBlocks.invalidate();
            actionShowUnusedBlockas();
            btnToolClose.setEnabled(true);
            btnToolSave.setEnabled(true);
            enableEditTools(true);
            projectOpen = true;
            // The two mPID6 boards get exactly one timer. Every other board gets the count from
            // boardTimerNumber at its ordinal; a table entry of 2, for example, calls addTimer
            // twice.
            if (type.equals(BoardType.mPID6MX) || type.equals(BoardType.mPID6ST)) {
                addTimer();
            } else {
                int nOfTimers = BoardsTypesAndDescription.boardTimerNumber[type.ordinal()];
                for (int i = 0; i < nOfTimers; i++) {
                    addTimer();
                }
            }
            // Default blocks are generated after the timers exist, and finalizeOpen runs last,
            // once DB use has been set.
            project.generateDefaultBlocks();
            project.setDbEnabled(options.useDB);
            project.finalizeOpen();
            // Timer buttons stay usable only for mPID3PT and mPID3PTH boards; enableConnectButtons
            // and ProjectLoader apply the same rule.
            btnAddTimer.setEnabled(false);
            btnDeleteTimer.setEnabled(false);
            if (project.getBoardType().equals(BoardType.mPID3PT) || project.getBoardType().equals(BoardType.mPID3PTH)) {
                btnAddTimer.setEnabled(true);
                btnDeleteTimer.setEnabled(true);
            }

        }
    }

    /**
     * Writes the project to folder plus name. When a tab other than the main scene is selected,
     * the user is asked whether to save that timer; "no" stops the whole save. "Yes" pulls the
     * timer panel's data into the timer before serializing.
     */
    @Action
    public void saveProject() {
        if (this.project.getTabbedPane().getSelectedIndex() > 0) {
            Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
            int retVal = JOptionPane.showOptionDialog(null, messages.getString("salvTimer"), messages.getString("att"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
            if (retVal != 0) {
                return;
            }
            String title = project.getTabbedPane().getTitleAt(project.getTabbedPane().getSelectedIndex());
            // The timer number is parsed from the tab title starting at character index 6; a title
            // without digits from that point makes parseInt throw.
            int num = Integer.parseInt(title.substring(6));
            ITimer tmr = project.getTimerbyID(num);
            if (tmr != null) {
                tmr.getTimerPanelData();
            }
        }
        // Every .prj and .sub file in the project folder is deleted before writing, so after the
        // save only the files the serializer writes remain.
        File file = new File(project.getProjectFolder() + project.getProjectName());
        deleteFilesByExtension(new File(project.getProjectFolder()), ".prj");
        deleteFilesByExtension(new File(project.getProjectFolder()), ".sub");
        // The hash is recalculated only when something changed since the last load or save.
        if (project.projectDirty)
            project.calcHash();
        // The serializer's static subsystem counter is reset to 1 before each full project save.
        SceneSerializer.subSystemNumber = 1;
        SceneSerializer.serialize(project, project.getMainScene(), file, false);
    }

    /**
     * Same save prompt as newProjectAction, then a file chooser. Once a file is picked, the actual
     * loading is handed to a ProjectLoader thread, so this method returns while the project is
     * still being built.
     */
    @Action
    public void openProject() throws Exception {
        JFileChooser chooser = new JFileChooser();
        UIManager.put("FileChooser.openButtonText", messages.getString("openbutton"));
        UIManager.put("FileChooser.cancelButtonText", messages.getString("cancelbutton"));
        UIManager.put("FileChooser.saveButtonText", messages.getString("savebutton"));
        UIManager.put("FileChooser.filesOfTypeLabelText", messages.getString("tipobutton"));
        UIManager.put("FileChooser.fileNameLabelText", messages.getString("nomefilebutton"));
        UIManager.put("FileChooser.lookInLabelText", messages.getString("guardainbutton"));
        UIManager.put("FileChooser.cancelButtonToolTipText", messages.getString("cancelbuttontooltip"));
        SwingUtilities.updateComponentTreeUI(chooser);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("AFO projects", ".prj".substring(1));
        JScrollPane scrollPane = new JScrollPane();

        if (mainPanel.getComponentCount() > 0 && projectsTabbedPane.getComponentCount() > 0) {
            Object[] myOptions = {messages.getString("yes"), messages.getString("no"), messages.getString("cancel")};
            int retVal = JOptionPane.showOptionDialog(null, messages.getString("messsalva"), messages.getString("att"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
            if (retVal == 0) {
                saveProject();
            } else if (retVal == 2) {
                return;
            } else {
                project.projectDirty = false;
            }
            this.closeProject();
            this.enableConnectButtons();
        }

        // The tab pane is emptied even when no project was open, so the loader always inserts the
        // main view at index 0 of an empty pane.
        projectsTabbedPane.removeAll();

        ///Open
        chooser.setDialogTitle(messages.getString("carscena"));
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(filter);
        chooser.setCurrentDirectory(new File(options.lastOpenDir));
        if (chooser.showOpenDialog(mainPanel) == 0) {
            // The loader receives the chooser itself and reads the selected file and directory
            // from it on its own thread.
            pl = new ProjectLoader(this,chooser,chooser.getCurrentDirectory().getAbsolutePath());
            pf.setTitle("Opening ...");
            pf.lblNofBlocks.setText("0");
            pf.validate();  
            // The progress dialog is non-modal, so setVisible returns and the loader can start
            // right after.
            pf.setModal(false);
            RefineryUtilities.centerFrameOnScreen(pf);
            pf.setVisible(true);
            try{
                // start runs the loader on a new thread; progress reaches the dialog through the
                // loader's own updates and through projectEventOccurred.
                pl.start();                
            }
            catch(Exception e)
            {
                e.toString();
            }
        }
    }

    /**
     * Returns false only when the user cancels the save prompt, and then nothing is changed.
     * Otherwise it detaches the project, disconnects kernel and DB, resets the widgets, sets
     * project to null and sets bCanExit. The project must not be null; every caller checks this or
     * runs only with a project open.
     */
    @Action
    public boolean closeProject() {
        if (project.projectDirty) {
            Object[] myOptions = {messages.getString("yes"), messages.getString("no"), messages.getString("cancel")};
            int retVal = JOptionPane.showOptionDialog(null, messages.getString("messsalva"), messages.getString("att"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
            if (retVal == 0) {
                saveProject();
            } else if (retVal == 2) {
                return false;
            }
        }
        // Project events stop reaching the view first. The kernel disconnect below still happens
        // while project is set, so kernelEventOccurred can still read it.
        project.removeEventListener(this);
        // A failing kernel or DB disconnect is only printed; closing continues.
        try {
            if ((project.getKernel() != null) && (project.getKernel().isConnected())) {
                disconnectAction();
            }
            project.disconnectDB();
        } catch (Exception ex) {
            System.out.println(messages.getString("errkernel"));
            ex.printStackTrace();
        }
        menuSaveAs.setEnabled(false);
        menuSavePrj.setEnabled(false);
        menuCloseProject.setEnabled(false);
        print.setEnabled(false);
        menuShowUnusedBlocks.setEnabled(false);
        project.lastTabSelected = 0;
        projectsTabbedPane.removeAll();
        projectsTabbedPane.validate();
        // Property dialogs of every subsystem are hidden so none outlive the project they edit.
        for (AFOSystemManager sm : project.getSubSystemList()) {
            sm.hidePropertiesDialog();
        }
        // The search dialog holds the old project, so it is disposed and actionSearchBlock builds
        // a new one for the next project.
        if (sd != null) {
            sd.dispose();
            sd = null;
        }
        btnDBDialog.setEnabled(false);
        btnToolClose.setEnabled(false);
        btnToolSave.setEnabled(false);
        enableEditTools(false);
        projectOpen = false;
        // The project is removed as a change listener of the tab pane before the reference is
        // dropped.
        projectsTabbedPane.removeChangeListener(project);
        project = null;

        System.gc();
        labelNofBlocks.setText("Blocks: 0");
        // A successful close allows the application to exit through ExitHandler.
        bCanExit = true;
        return true;
    }

    /**
     * Switches all project-dependent controls as a group. Connect and the timer buttons are
     * included, so callers that need a finer state, such as newProjectAction and the loader,
     * adjust those buttons again afterwards.
     */
    private void enableEditTools(boolean enable) {
        btnDeleteBlock.setEnabled(enable);
        btnProjProperties.setEnabled(enable);
        btnEditBlock.setEnabled(enable);
        btnExportToINI.setEnabled(enable);
        menuProjProperties.setEnabled(enable);
        btnAddTimer.setEnabled(enable);
        btnDeleteTimer.setEnabled(enable);
        btnConnect.setEnabled(enable);
        btnExport.setEnabled(enable);
        btnImport.setEnabled(enable);
        btnShowSatellite.setEnabled(enable);
        btnColor.setEnabled(enable);
        btnAddressFile.setEnabled(enable);
        btnDBDialog.setEnabled(enable);
        menuEnableDB.setEnabled(enable);
        menuOpenDBFrame.setEnabled(enable);
        btnSearchBlock.setEnabled(enable);
        btnSimulate.setEnabled(enable);
    }

    /**
     * Acts only when exactly one object is selected; with none or several selected it does
     * nothing. A selected node opens its properties dialog; any other single selection gets a
     * warning.
     */
    @Action
    public void editSelectedBlock() {
        try {
            Set<?> blockList = project.getMainScene().getSelectedObjects();
            if (blockList.size() == 1) {
                if (!(blockList.iterator().next() instanceof AFONode)) {   //non è un nodo ma un semplice blocchetto grafico
                    // The warning offers one button, and its result is not used.
                    Object[] myOptions = {messages.getString("yes")};
                    int retVal = JOptionPane.showOptionDialog(null, messages.getString("selblocco"), messages.getString("att"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
                } else {
                    AFONode node = (AFONode) blockList.iterator().next();
                    node.showPropertiesDialog();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, messages.getString("err") + ex.toString());
        }
    }

    /**
     * Acts only on a single selection. A String-keyed object is deleted by the first loop; an
     * AFOGraphElement that is not a DeviceNode is deleted by the second. Device nodes are
     * therefore never deleted from here. At most one of the loops acts, since a String is not a
     * graph element.
     */
    @Action
    public void deleteBlock() {
        try {
            Set<?> blockList = project.getMainScene().getSelectedObjects();
            Object[] blockArray = blockList.toArray();
            if (blockArray.length == 1) {
                for (int i = 0; i < blockArray.length; i++) {
                    if (blockArray[i] instanceof String) {
                        Widget widg = project.getMainScene().findWidget(blockArray[i]);
                        project.getMainSystem().deleteElementFromSystem(widg, false);
                    }
                }
                for (int i = 0; i < blockArray.length; i++) {
                    if (!(blockArray[i] instanceof DeviceNode) && blockArray[i] instanceof AFOGraphElement) {
                        Widget widg = project.getMainScene().findWidget(blockArray[i]);
                        project.getMainSystem().deleteElementFromSystem(widg, false);

                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, messages.getString("err") + ex.toString());
        }
    }

    @Action
    public void exportToIni() {
    }

    @Action
    public void editProjectAction() {
        project.showDialog();
    }

    @Action
    public void addTimer() {
        // Delegates to the project, which also owns the timer tabs.
        project.addTimer();
    }

    @Action
    public void deleteTimer() {
        // The tab count includes the main scene at tab 0, so with 3 tabs deleteTimer receives 1;
        // with only the main tab nothing is deleted.
        int nOfTabs = projectsTabbedPane.getTabCount();
        if (nOfTabs > 1) {
            project.deleteTimer(nOfTabs - 2);
        }
    }

    @Action
    public void connectAction() {
        try {
            // connectionInProgress blocks repeated clicks until kernelEventOccurred reports
            // connected, disconnected or failed, or until the attempt throws.
            if (connectionInProgress) {
                return;
            }
            connectionInProgress = true;
            // The project is saved before connecting, which can show the timer prompt from
            // saveProject.
            saveProject();
            // A new kernel is created on every connect, and the view registers for its events
            // before connect is called so that the outcome event is not missed.
            project.createKernel();
            project.getKernel().addKernelEventListener(this);
            project.getKernel().connect();
            // The terminal dialog takes the current debug and super-user settings at connect time;
            // toggling debug later only affects the next connection.
            project.getKernel().getTerminalDialog().setDebugMode(options.debugMode);
            project.getKernel().getTerminalDialog().setSuperUserMode(options.superUserMode);

        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            connectionInProgress = false;
            JOptionPane.showMessageDialog(null, messages.getString("err") + ex.toString());
        }
    }

    /**
     * Derives the toolbar state from the kernel's connection. Any exception, such as no project or
     * no kernel yet, counts as disconnected. While connected, Connect and Simulate are off and the
     * device commands are on; while disconnected, the reverse.
     */
    private void enableConnectButtons() {
        boolean connected = false;
        try {
            connected = project.getKernel().isConnected();
        } catch (Exception ex) {
            // exception when Kernel is not instantiated, considered as disconnected.  
        }
        btnConnect.setEnabled(!connected);
        btnDisconnect.setEnabled(connected);
        btnUploadConfiguration.setEnabled(connected);
        // Download is first switched off and then set to the connection state further down; the
        // later call decides.
        btnDownload.setEnabled(false);
        btnOpenConsole.setEnabled(connected);
        btnStopProgram.setEnabled(connected);
        btnRunProgram.setEnabled(connected);
        btnOpenConsole.setEnabled(connected);
        btnDownload.setEnabled(connected);
        btnSimulate.setEnabled(!connected);
        this.btnAddTimer.setEnabled(false);
        this.btnDeleteTimer.setEnabled(false);
        // Timer buttons are usable only on mPID3PT and mPID3PTH boards, and only while
        // disconnected.
        if (project != null && (project.getBoardType().equals(BoardType.mPID3PT) || project.getBoardType().equals(BoardType.mPID3PTH))) {
            btnAddTimer.setEnabled(!connected);
            btnDeleteTimer.setEnabled(!connected);
        }
        btnShowErrors.setEnabled(connected);
        btnStopProgram.setEnabled(connected);
        btnRunProgram.setEnabled(connected);
        // When disconnected both acquisition buttons are turned off. When connected they are left
        // alone and the Data Retriever events in kernelEventOccurred set them.
        if (!connected) {
            this.btnAcquireData.setEnabled(connected);
            this.btnStopAcquire.setEnabled(connected);
        }

        if (!connected) {
            statusMessageLabel.setText(messages.getString("disc"));
        } else {
            statusMessageLabel.setText(messages.getString("conn"));
        }
        statusMessageLabel.invalidate();

    }

    @Action
    public void disconnectAction() {
        try {
            project.getKernel().disconnect();
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            JOptionPane.showMessageDialog(null, messages.getString("err") + ex.toString());
        }

    }

    @Action
    public void showConnectionLogAction() {
        // Any failure, including the NullPointerException thrown when no kernel exists yet, is
        // only printed.
        try {
            project.getKernel().getTerminalDialog().display();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Action
    public void showErrorLogAction() {
        try {
            project.getKernel().getDlgError().setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Importa un sottosistema da file
    public void importOldProject(File file) {
        try {
            File openFile = file;
            String subSystemID = file.getName();
            project.addSubSystem(new Point(500, 200), null);
            int lastNodeIdx = project.getMainSystem().getNodeListSize() - 1;
            AFONode node = (AFONode) project.getMainSystem().getNodeList().get(lastNodeIdx);
            node.setComment(subSystemID);
            int subSystemSize = project.getSubSystemList().size();
            AFOSystemManager newSystemManager = project.getSubSystemList().get(subSystemSize - 1);
            SceneSerializer.deserializeScene(project, newSystemManager.getSubSystemScene(), openFile, true);
            newSystemManager.getForm().setSize(new Dimension(250, 250));
            newSystemManager.getForm().setLocation(0, 0);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, messages.getString("errgenerale") + " " + ex.toString(), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
        }
    }

    @Action
    public void importSubSystemAction() {
        // Only one subsystem is allowed. With one present, the import button is disabled and a
        // message is shown, and the branch below is skipped.
        if (project.getSubSystemList().size() > 0) {
            btnImport.setEnabled(false);
            JOptionPane.showMessageDialog(null, "Un sottosistema è già presente, non è possibile inserirne un secondo!");

        }
        if (project.getSubSystemList().isEmpty()) {
            try {
                JFileChooser chooser = new JFileChooser();
                UIManager.put("FileChooser.openButtonText", messages.getString("openbutton"));
                UIManager.put("FileChooser.cancelButtonText", messages.getString("cancelbutton"));
                UIManager.put("FileChooser.saveButtonText", messages.getString("savebutton"));
                UIManager.put("FileChooser.filesOfTypeLabelText", messages.getString("tipobutton"));
                UIManager.put("FileChooser.fileNameLabelText", messages.getString("nomefilebutton"));
                UIManager.put("FileChooser.lookInLabelText", messages.getString("guardainbutton"));
                UIManager.put("FileChooser.cancelButtonToolTipText", messages.getString("cancelbuttontooltip"));
                SwingUtilities.updateComponentTreeUI(chooser);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("AFO Subsystems", ".sub".substring(1));
                chooser.setDialogTitle(messages.getString("apriss"));
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.addChoosableFileFilter(filter);
                chooser.setCurrentDirectory(new File(options.lastOpenDir));
                if (chooser.showOpenDialog(mainPanel) == 0) {
                    File openFile = chooser.getSelectedFile();
                    // The subsystem block is labelled with the name the chooser shows for the
                    // file.
                    String subSystemID = chooser.getName(openFile);
                    project.addSubSystem(new Point(0, 0), null);
                    int lastNodeIdx = project.getMainSystem().getNodeListSize() - 1;
                    AFONode node = (AFONode) project.getMainSystem().getNodeList().get(lastNodeIdx);
                    node.setComment(subSystemID);
                    int subSystemSize = project.getSubSystemList().size();
                    AFOSystemManager newSystemManager = project.getSubSystemList().get(subSystemSize - 1);
                    // The file is loaded into the scene of the manager just appended, and its form
                    // is then given a small size at the top-left corner.
                    SceneSerializer.deserializeScene(project, newSystemManager.getSubSystemScene(), openFile, true);
                    newSystemManager.getForm().setSize(new Dimension(250, 250));
                    newSystemManager.getForm().setLocation(0, 0);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, messages.getString("errgenerale") + " " + ex.toString(), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
            }

        }

    }

    @Action
    public void exportSubSystemAction() {
        try {
            Set<?> blockList = project.getMainScene().getSelectedObjects();
            Object[] blockArray = blockList.toArray();
            // Export needs exactly one selected object that is a subsystem manager; anything else
            // returns silently.
            if (blockList.size() != 1 || !(blockArray[0] instanceof AFOSystemManager)) {
                return;
            }
            AFOSystemManager manager = (AFOSystemManager) blockArray[0];
            JFileChooser chooser = new JFileChooser();
            UIManager.put("FileChooser.openButtonText", messages.getString("openbutton"));
            UIManager.put("FileChooser.cancelButtonText", messages.getString("cancelbutton"));
            UIManager.put("FileChooser.saveButtonText", messages.getString("savebutton"));
            UIManager.put("FileChooser.filesOfTypeLabelText", messages.getString("tipobutton"));
            UIManager.put("FileChooser.fileNameLabelText", messages.getString("nomefilebutton"));
            UIManager.put("FileChooser.lookInLabelText", messages.getString("guardainbutton"));
            UIManager.put("FileChooser.cancelButtonToolTipText", messages.getString("cancelbuttontooltip"));
            SwingUtilities.updateComponentTreeUI(chooser);
            FileNameExtensionFilter filter = new FileNameExtensionFilter("AFO Subsystems", ".sub".substring(1));
            chooser.setDialogTitle(messages.getString("salvass"));
            chooser.setMultiSelectionEnabled(false);
            // The user picks a directory; the file name comes from the subsystem itself.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.addChoosableFileFilter(filter);
            chooser.setCurrentDirectory(new File(options.lastOpenDir));
            if (chooser.showSaveDialog(mainPanel) == 0) {
                // The file goes into the chosen directory, named after the subsystem's comment plus
                // ".sub". An existing file of that name is replaced.
                String fileName = chooser.getSelectedFile() + File.separator + manager.getComment() + ".sub";
                File saveFile = new File(fileName);
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                // The file is created empty before the serializer writes the subsystem scene into
                // it.
                saveFile.createNewFile();
                SceneSerializer.serialize(project, manager.getSubSystemScene(), saveFile, true);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, messages.getString("errgenerale") + ex.toString(), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
        }
    }

    @Action
    public void openSateliteView() {
        // Each call opens a new non-modal overview window of the main scene, sized 250 by 250.
        SatelliteDialog dlg = new SatelliteDialog(null, false);
        dlg.add(project.getMainScene().createSatelliteView());
        dlg.setSize(250, 250);

        dlg.setTitle(messages.getString("errsatell"));
        dlg.setVisible(true);
    }

    /**
     * True when the project has no subsystems; sendConfigToDevice refuses to send a project with
     * subsystems to a MOB board.
     */
    private boolean isProjectForMob() {
        if (project.getSubSystemList().size() > 0) {
            return false;
        }
        return true;
    }

    @Action
    public void sendConfigToDevice() {
        // The upload is refused when the project has more blocks than its limit; with 101 blocks
        // and a limit of 100, for example, only the error is shown.
        int nOfBlocks = project.getNofBlocks();
        if (nOfBlocks > project.getMaxNumBlocks()) {
            JOptionPane.showMessageDialog(null, messages.getString("max_num_blocks"), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
        int res = JOptionPane.showOptionDialog(null, messages.getString("sendconfig"), messages.getString("info"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
        if (res != 0) {
            return;
        }
        try {
            // The kernel is cast to SerialKernel; any other kernel type throws and ends up in the
            // upload error dialog below.
            SerialKernel krn = (SerialKernel) project.getKernel();
            if (krn.isMobBoard() && !isProjectForMob()) {
                JOptionPane.showMessageDialog(null, messages.getString("programmaMOB_Errore"), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Nothing is sent unless createConfigFile reports success; the terminal is shown first
            // so upload output is visible.
            if (project.createConfigFile()) {
                String filePath = project.getProjectFolder() + "config" + ".txt";
                project.getKernel().getTerminalDialog().setVisible(true);
                project.uploadFile(filePath);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, messages.getString("erroreinviofile"), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
        }
    }

    @Action
    public void openConsoleAction() {
        // Needs a connected kernel; the console button is only enabled in that state.
        project.getKernel().getTerminalDialog().display();

    }

    @Action
    public void quit() {
        // A running simulation is stopped and the project closed before the JVM exits; a cancelled
        // save prompt keeps the program running.
        if ((simulator != null) && (simulator.run == true)) {
            simulator.stopSimulation();
        }
        if (project != null && projectOpen && !closeProject()) {
            return;
        }
        // System.exit ends the JVM directly, so the framework's ExitHandler is not consulted on
        // this path.
        System.exit(0);
    }

    @Action
    public void stopProgramAction() {
        // Warning Dialog
        Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
        int res = JOptionPane.showOptionDialog(null, messages.getString("stop"), messages.getString("info"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
        if (res != 0) {
            return;
        }

        // Sent only after the user confirms; the Run and Stop buttons then follow the "Program
        // Stopped" event.
        project.stopEngine();
    }

    @Action
    public void runProgramAction() {
        // No confirmation is asked; the buttons change when "Program Running" arrives.
        project.startEngine();
    }

    /**
     * Clears the status message once after the timeout.
     */
    private final Timer messageTimer;
    /**
     * Steps through busyIcons while a background task runs.
     */
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    private final Icon[] busyIcons = new Icon[15];
    /**
     * Current animation frame, always kept inside the array bounds by the modulo in the timer.
     */
    private int busyIconIndex = 0;

    private JDialog aboutBox;
    /**
     * True from a successful create or open until closeProject; window close and quit only close a
     * project when this and project != null are both set.
     */
    private boolean projectOpen = false;
    private boolean connectionInProgress = false;

    // Manages kernel events
    public void kernelEventOccurred(KernelEvent evt) {
        // Event types are matched by exact text, so they must stay identical to what the kernel
        // sends. Each of the three connection outcomes clears connectionInProgress; until one
        // arrives or the attempt throws, connectAction stays blocked.
        String event = evt.getEventType();
        if (event.equals("ETH Kernel Connected") || event.equals("Serial Kernel Connected")) {
            enableConnectButtons();
            connectionInProgress = false;
            // this event comes from a kernel connection request
        } else if (event.equals("Kernel Disconnected")) {
            enableConnectButtons();
            connectionInProgress = false;
            // this event comes from a kernel disconnection request
        } else if (event.equals("Connection failed")) {
            connectionInProgress = false;

        } else if (event.equals("Program Running")) {
            // Enable "Stop program" button
            this.btnStopProgram.setEnabled(true);
            this.btnRunProgram.setEnabled(false);

        } else if (event.equals("Program Stopped")) {
            // Enable "Run program" button
            this.btnStopProgram.setEnabled(false);
            this.btnRunProgram.setEnabled(true);

        } else if (event.equals("Kernel force disconnect")) {
            // force kernel disconnection
            if (project.getKernel() != null) {
                try {
                    project.getKernel().disconnect();
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }

        } else if (event.equals("Save Project")) {
            // The kernel can ask the view to save the project, which goes through the same timer
            // prompt as a manual save.
            saveProject();

        } else if (evt.getEventType().equals("Data Retriever Running")) {

            // Acquisition start and stop buttons follow the data retriever's state as reported by
            // the kernel.
            this.btnAcquireData.setEnabled(false);
            this.btnStopAcquire.setEnabled(true);

        } else if (evt.getEventType().equals("Data Retriever Stopped")) {

            this.btnAcquireData.setEnabled(true);
            this.btnStopAcquire.setEnabled(false);
        }
    }

    /**
     * When the menu item is checked, every node is shown. When it is unchecked, each node with no
     * edge on any of its pins is hidden, while subsystem blocks always stay visible. A node with
     * two pins and no edges is hidden; one edge on either pin keeps it visible. The choice is then
     * saved to the options.
     */
    @Action
    public void actionShowUnusedBlockas() {
        MyGraphPinScene scene = (MyGraphPinScene) project.getMainScene();
        if (menuShowUnusedBlocks.isSelected()) {
            for (AFONode node : scene.getNodes()) {
                node.getWidget().setVisible(true);
            }
        } else {
            for (AFONode node : scene.getNodes()) {
                if (node instanceof AFOSystemManager) //sottosistemi sempre visibili
                {
                    continue;
                }
                boolean connected = false;
                for (AFOPin pin : node.getPinList()) {
                    // One edge found on any pin is enough to count the node as connected, and the
                    // loop stops there.
                    if (!(scene.findPinEdges(pin, true, true).isEmpty())) {
                        connected = true;
                        break;
                    }
                }
                if (!connected) {
                    node.getWidget().setVisible(false);
                }
            }
        }
        options.LoadOptions();
        options.showUnusedBlocks = menuShowUnusedBlocks.isSelected();
        options.SaveOptions();
        // A ConcurrentModificationException from validating the scene is swallowed so the menu
        // action still completes.
        try {
            scene.validate();
        } catch (ConcurrentModificationException cex) {
            // faccio validate della scena con la possibilità che venga 
            // sollevata ConcurrentModificationException
        }

    }

    /**
     * Saves the project under a new name and folder chosen by the user, updates the project's
     * folder and name, and retitles tab 0. It can ask whether to save the selected timer and
     * whether to overwrite an existing file.
     */
    @Action
    public void saveAs() {
        JFileChooser chooser = new JFileChooser();

        UIManager.put("FileChooser.openButtonText", messages.getString("openbutton"));
        UIManager.put("FileChooser.cancelButtonText", messages.getString("cancelbutton"));
        UIManager.put("FileChooser.saveButtonText", messages.getString("savebutton"));
        UIManager.put("FileChooser.filesOfTypeLabelText", messages.getString("tipobutton"));
        UIManager.put("FileChooser.fileNameLabelText", messages.getString("nomefilebutton"));
        UIManager.put("FileChooser.lookInLabelText", messages.getString("guardainbutton"));
        UIManager.put("FileChooser.cancelButtonToolTipText", messages.getString("cancelbuttontooltip"));
        SwingUtilities.updateComponentTreeUI(chooser);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("AFO projects", ".prj".substring(1));

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText(messages.getString("sal"));
        chooser.setDialogTitle(messages.getString("salvac"));
        chooser.setMultiSelectionEnabled(false);
        // This second selection mode replaces the directories-only mode set above, so only files
        // can be chosen.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(filter);
        chooser.setCurrentDirectory(new File(options.lastOpenDir));
        chooser.setVisible(true);
        if (chooser.showSaveDialog(mainPanel) == 0) {
            if (project.getTabbedPane().getSelectedIndex() > 0) {
                Object[] myOptions = {messages.getString("yes"), messages.getString("no"), messages.getString("cancel")};
                // Unlike saveProject, answering no or cancel here does not abort; the timer data
                // is just not pulled in.
                int retVal = JOptionPane.showOptionDialog(null, messages.getString("salvTimer"), messages.getString("att"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
                if (retVal == 0) {
                    String title = project.getTabbedPane().getTitleAt(project.getTabbedPane().getSelectedIndex());
                    int num = Integer.parseInt(title.substring(6));
                    ITimer tmr = project.getTimerbyID(num);
                    if (tmr != null) {
                        tmr.getTimerPanelData();
                    }
                }

            }
            File f = chooser.getSelectedFile();
            String nameOfFile = "";
            nameOfFile = f.getPath();
            // The existence check uses the name with ".prj" added when it is missing, so typing
            // "plant" checks for "plant.prj".
            boolean exists = (new File(nameOfFile.endsWith(".prj") ? nameOfFile : nameOfFile + ".prj")).exists();
            if (exists) {
                Object[] myOptions4 = {messages.getString("yes"), messages.getString("no"), messages.getString("cancel")};
                int retVal = JOptionPane.showOptionDialog(null, messages.getString("sovrascr"), messages.getString("att"),
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions4, myOptions4[0]);
                // Anything except yes, including closing the dialog, cancels without writing.
                if (retVal != 0) {
                    return;
                }

            }
            if (project.projectDirty)
                project.calcHash();
            String projectName = chooser.getSelectedFile().getName();
            // For "plant" the file becomes ".../plant.prj" and the project name "plant.prj"; a
            // name already ending in ".prj" is kept as typed.
            if (!nameOfFile.endsWith(".prj")) {
                nameOfFile += ".prj";
                projectName = projectName + ".prj";
            }

            toopen = new File(nameOfFile);
            // The project folder becomes the chooser's current directory, again with a trailing
            // separator.
            project.setProjectFolder(chooser.getCurrentDirectory().getAbsolutePath() + File.separator);
            project.setProjectName(projectName);
            // Subsystem file names are reset before serializing to the new location, and the
            // static counter starts again at 1.
            project.cleanSubsystemFileName();
            SceneSerializer.subSystemNumber = 1;
            SceneSerializer.serialize(project, project.getMainScene(), toopen, false);
            this.projectsTabbedPane.setTitleAt(0, projectName);
        }

    }

    @Action
    public void actionChangeEdgeColor() {
        // Blocks until the modal dialog closes. After OK the chooser's color is applied to the
        // main scene and every subsystem scene.
        edgeColorChosen = false;
        colordialog.setVisible(true);
        if (!edgeColorChosen) {
            return;
        }
        Color c = colorChooser.getColor();
        project.getMainScene().setEdgeColor(c);
        for (AFOSystemManager sm : project.getSubSystemList()) {
            sm.getSubSystemScene().setEdgeColor(c);
        }
    }

    @Action
    public void changeLanguageAction() {

        // Opens the modal language dialog; this method itself changes no text in the window.
        Language lan = new Language(null, true);

        lan.setVisible(true);

    }

    /**
     * Static access to the last opened or saved project file.
     */
    public static File getFile() {
        return toopen;
    }

    /**
     * Static access to the directory of the last file opened through ProjectLoader.
     */
    public static String getPathFiletoopen() {
        return path;
    }

    // Manages ValnoVik events
    @Override
    public void projectEventOccurred(ProjectEvent evt) {
        // Only "Scene Changed" is handled. It updates the counter as "Blocks: n/max" and colours
        // it red once n is over the limit, for example 130/128.
        if (evt.getEventType().equals("Scene Changed")) {
            int nOfBlocks = project.getNofBlocks();
            labelNofBlocks.setText("Blocks: " + nOfBlocks + "/" + project.getMaxNumBlocks());
            if (nOfBlocks > project.getMaxNumBlocks()) {
                labelNofBlocks.setForeground(Color.RED);
            } else {
                labelNofBlocks.setForeground(Color.BLACK);
            }
            labelNofBlocks.validate();
             
            // While a load is showing the progress dialog, each scene change advances its bar as
            // well.
            if (pf.isVisible() == true) {
                int progress = pf.prgBarProgBar.getValue();
                if (project.loadNofBlocks > 0){
                    pf.lblNofBlocks.setText("Blocks: " + nOfBlocks + "/" + project.loadNofBlocks);
                    // With the file's block count known, progress is a percentage: 50 of 200
                    // blocks gives 25. Without it, the bar moves 5 steps per event and wraps, so
                    // 95 becomes 0.
                    progress= (nOfBlocks*100)/project.loadNofBlocks;
                }
                else {
                    pf.lblNofBlocks.setText(nOfBlocks + "");
                    progress = (progress+5)%100;
                }    
                pf.prgBarProgBar.setValue(progress); 
                pf.validate();
            }

        }
    }

    /**
     * The Printable callback is not supported; printing goes through printProject, which builds a
     * PDF.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Action 
    public void printProject() throws IOException, BadElementException, DocumentException {
       
        // PDF export runs on its own thread; the shared progress dialog is shown first and the
        // exporter hides it when it finishes or fails.
        PDFExporter pe= new PDFExporter();
        pf.setTitle("Opening ...");
        pf.lblNofBlocks.setText("0");
        pf.validate();
        pf.setModal(false);
        RefineryUtilities.centerFrameOnScreen(pf);
        pf.setVisible(true);
         try{
                pe.start();                
            }
            catch(Exception e)
            {
                e.toString();
            }
    }
    
    @Action
    public void actionOpenDBDiag() {
        // The frame is shown before loadDB fills it.
        ManageDBFrame dbFrame = new ManageDBFrame(project);
        dbFrame.setVisible(true);
        dbFrame.loadDB();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
            // Only "progress" events whose source is the current loader move the bar; anything
            // else is ignored.
            if(evt.getSource().equals(pl) && evt.getPropertyName().equals("progress"))
            {
                 pf.prgBarProgBar.setValue((Integer)evt.getNewValue()); 
                 pf.validate();
            }
    }
    
    /**
     * Thread that opens the file chosen in openProject. It checks the version, reads the board
     * type, builds the project, loads all blocks, registers them in the DB and enables the
     * widgets. It reports 5, 10, 15, 85 and finally 100 percent along the way. It uses the view's
     * project, options, tab pane and progress dialog directly.
     */
    class ProjectLoader extends Thread 
    {
        int progress =0;
        JFileChooser chooser;
        String projName;
        ValnoVikView view;
        
        public ProjectLoader(ValnoVikView v, JFileChooser file, String name)
        {
            chooser = file;
            projName = name;
            view = v;
        }
        
        
        /**
         * Returns -1 when the file's major number is greater than the program's, 1 when any later
         * compared field differs in either direction or is not a number, and 0 otherwise. Only as
         * many fields as the shorter string has are compared. So "2.0.0" against "1.5.3" gives -1,
         * "1.2.0" against "1.3.0" gives 1, "1.9.9" against "2.0.0" gives 1, and "1.2" against
         * "1.2.7" gives 0.
         */
        int checkProgVersion(String progVersion, String systemVersion)
        {
            int nOfArgs=0;
            String []progTokenized = progVersion.split("\\.");
            String []systemTokenized = systemVersion.split("\\.");
            
            nOfArgs = Math.min(progTokenized.length, systemTokenized.length);
            
            //major
            int proArg = Integer.parseInt(progTokenized[0]);
            int sysArg = Integer.parseInt(systemTokenized[0]);
            if (proArg>sysArg)
                return -1;
            //minor, revision...    
            for (int i=1;i<nOfArgs;i++){
                try{
                    proArg=Integer.parseInt(progTokenized[i]);
                    sysArg = Integer.parseInt(systemTokenized[i]);
                    if (sysArg==proArg)
                        continue;
                    return 1;
                }catch (NumberFormatException ex)
                {
                    ex.printStackTrace();
                    return 1;
                }
            }
            return 0;
        }
        
        @Override
        public void run()
        {
            try {                
                JScrollPane scrollPane = new JScrollPane();
                this.setProgress(progress);
                // The static file and path are set before any check, so getFile already returns
                // this file even if the load is stopped later.
                ValnoVikView.toopen=chooser.getSelectedFile();
                ValnoVikView.path=chooser.getCurrentDirectory().getAbsolutePath();
                //Deserializzo la versione della scena
                try {
                    // If the version cannot be read, the loader only prints the trace and ends;
                    // the finally block hides the progress dialog.
                    SceneSerializer.deserializeVersion(chooser.getSelectedFile(), false);
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                    return;
                }
                //Controllo le versioni
                String versioneprog = SceneSerializer.getVersion();
                
               
                // Short versions get the same three-field form as in the older import path.
                if (versioneprog.equals("1.0") || versioneprog.equals("1")) {
                    versioneprog = "1.0.0";
                }
                pf.lblMessageLabel.setText("Versione Progetto: " +versioneprog);
                progress +=5;
                pf.prgBarProgBar.setValue(progress); 
                this.setProgress(progress);
                int versCheck = checkProgVersion(versioneprog,VERSION_VALUE_1);                                               
                if (versCheck==-1) {
                        // The program is older than the file. Whatever the answer, the load stops.
                        JOptionPane.showConfirmDialog(null, messages.getString("versioneprima"), messages.getString("att"), JOptionPane.YES_NO_OPTION);
                        return;
                } 
                // Different minor or revision: the user may go on. If they do, the warning at the
                // end of the load repeats the notice.
                if(versCheck==1){
                        Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
                        int retVal = JOptionPane.showOptionDialog(null, messages.getString("versionediversa"), "WARNING",
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
                        if (retVal == 1) {
                            return;
                        }
                    }
                //Controllo il tipo di board e creo il progetto
                try {
                    SceneSerializer.deserializeType(chooser.getSelectedFile(),false);
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                    return;
                }               
                pf.lblMessageLabel.setText("Creazione progetto");
                progress +=5;
                pf.prgBarProgBar.setValue(progress); 
                this.setProgress(progress);
                project = new Project();
                project.addEventListener(view);                
                project.projectIsLoading = true;
                project.openProject();
                project.setProjectFolder(chooser.getCurrentDirectory().getAbsolutePath() +
                                       File.separator);
                project.setProjectName(chooser.getSelectedFile().getName());

                // The block count stored in the file lets projectEventOccurred show real
                // percentages while blocks arrive.
                project.loadNofBlocks = SceneSerializer.getNofBlocks();
                options.LoadOptions();
                options.lastOpenDir = project.getProjectFolder();
                options.SaveOptions();
                project.setTabbedPane(projectsTabbedPane);
                pf.lblMessageLabel.setText("Carico i blocchi ...");
                progress+=5;
                pf.prgBarProgBar.setValue(progress); 
                this.setProgress(progress);                 
                try {
                    // All blocks are loaded into the main scene here; each scene change calls
                    // projectEventOccurred, which moves the bar within this step.
                    SceneSerializer.deserialize(project, project.getMainScene(), chooser.getSelectedFile(), false);
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                    // On failure the dialog shows the exception's stack trace elements, and the
                    // load stops.
                    JOptionPane.showMessageDialog(null,ex.getStackTrace());
                    return;
                }
                pf.lblMessageLabel.setText("Aggiornamento DB ... ");
                // The block loading step is counted as 70 percent, which brings the bar to 85.
                progress+=70;
                pf.prgBarProgBar.setValue(progress); 
                this.setProgress(progress); 
                // Inserimento dei simboli all'interno del DB
                project.setDbEnabled(options.useDB);
                project.addNodesToDB();
                scrollPane.setViewportView(project.getAfoView());        
                scrollPane.addKeyListener(project.getMainScene());
                AFOScenePopup pop = new AFOScenePopup(project, project.getMainScene(), project.getMainSystem(), project.getBoardType());
                WidgetPopupMenu wpop = new WidgetPopupMenu(project.getMainScene(), project.getMainSystem());
                project.getMainScene().setWidgetPopupMenuActiom(wpop);
                project.getMainScene().setScenePopupMenuAction(pop);
                project.getMainScene().validate();
                scrollPane.getViewport().validate();
                scrollPane.validate();
                // The loaded view becomes tab 0, and key events on both the scroll pane and the
                // tab pane are routed to the main scene.
                projectsTabbedPane.add(scrollPane, 0);
                projectsTabbedPane.addKeyListener(project.getMainScene());
                projectsTabbedPane.setTitleAt(0, project.getProjectName());
                project.lastTabSelected = -1;
                projectsTabbedPane.setSelectedIndex(0);
                mainPanel.validate();
                menuSaveAs.setEnabled(true);
                menuSavePrj.setEnabled(true);
                menuCloseProject.setEnabled(true);
                print.setEnabled(true);
                menuShowUnusedBlocks.setSelected(options.showUnusedBlocks);
                menuShowUnusedBlocks.setEnabled(true);
                actionShowUnusedBlockas();
                btnToolClose.setEnabled(true);
                btnToolSave.setEnabled(true);
                btnDBDialog.setEnabled(true);
                enableEditTools(true);
                boardType= (SceneSerializer.getTypeSerialized());                             
                // Timer buttons follow the same board rule as in newProjectAction.
                btnAddTimer.setEnabled(false);
                btnDeleteTimer.setEnabled(false);
                if (project.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID3PT) || project.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID3PTH)) {
                    btnAddTimer.setEnabled(true);
                    btnDeleteTimer.setEnabled(true);
                }
                // Flags are set only at the end, so a load that stopped early leaves projectOpen
                // false and the close paths skip closeProject.
                projectOpen=true;
                project.projectDirty = false;
                project.projectIsLoading = false;
                project.addEventListener(view);
                pf.lblMessageLabel.setText("Done");
                pf.prgBarProgBar.setValue(100); 
                this.setProgress(progress);                 
                if(versCheck==1)
                    JOptionPane.showMessageDialog(null, messages.getString("versioneverifica"), messages.getString("att"), JOptionPane.ERROR_MESSAGE);
                // finalizeOpen runs after the dirty and loading flags have been cleared.
                project.finalizeOpen();
                
                pf.setVisible(false);
                
               }
            catch (java.util.ConcurrentModificationException ex)
            {
               }
            finally {
                pf.setVisible(false);
            }
        }
        
        /**
         * Stores the value and moves the bar; the null check protects calls made when no dialog
         * exists.
         */
        private void setProgress(int progress)
        {
            this.progress=progress;
            if (pf != null)
            {
                pf.prgBarProgBar.setValue(progress); 
                pf.validate();
            }
        }
         
         
         
     }
     /**
      * Thread that renders the main scene and each subsystem to JPEG files in the project folder
      * and assembles them into a PDF in the working directory: one page for the main scene, one
      * page per subsystem. It then opens the PDF with the desktop viewer and deletes the JPEGs.
      */
     class PDFExporter extends Thread {
         int progress =0;
        JFileChooser chooser;
        String projName;
        ValnoVikView view;
        
        public PDFExporter()
        {

        }
        
        /**
         * Creates an off-screen image through a throwaway frame. addNotify gives the frame a
         * native peer, without which createImage returns null; the component paints into the image
         * and the frame is disposed.
         */
        public java.awt.Image getImage(Component c) {     
        Dimension d = c.getSize();
        Frame f = new Frame();
        f.addNotify();
        f.setSize(d);    
        java.awt.Image i = f.createImage(d.width, d.height);
        c.paint(i.getGraphics());
        f.dispose();
        return i;
       }

       
         @Override
        
        public void run()
        {
            progress = 0;
            // The main scene counts as one of the images, so with 3 subsystems the total is 4 and
            // the bar shows 25, 50 and 75 as subsystems are written.
            int totalSubSystemsCount = project.getSubSystemList().size()+1;
            AFOSystemManager mainSystem = project.getMainSystem();
            //Creo le immagini del sottosistema principale
            Component image=mainSystem.getAfoView();
            java.awt.Image im=getImage(image);
            String nameoffile=project.getProjectFolder()+"Principal"+".jpeg";
            System.out.print(nameoffile+"\r\n");
            Dimension size = image.getSize();


            // Each view is painted into an RGB image of its current size and written as JPEG; a
            // write failure is only printed and the export goes on.
            BufferedImage myImage =
             new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = myImage.createGraphics();
            image.paint(g2);
            try{
              FileOutputStream out = new FileOutputStream(nameoffile);
              try {
                ImageIO.write(myImage, "jpeg", out);
              } finally {
                out.close();
              }
            }
            catch (Exception e) {
              System.out.println(e);
            }

            //Creo le immagini di tutti i sottosistemi
            ArrayList<AFOSystemManager> subList=(ArrayList<AFOSystemManager>)project.getSubSystemList();
            int nOfPrint = 0;
            for(AFOSystemManager ss: subList){
                nOfPrint ++;
                progress = (nOfPrint * 100) / totalSubSystemsCount;
                pf.prgBarProgBar.setValue(progress); 
                nameoffile=project.getProjectFolder()+"Subsystem"+nOfPrint+".jpeg";
                image=ss.getAfoView();
                // A subsystem whose window was never shown has not been laid out yet.
                if (!image.isDisplayable()) {
                    // addNotify and validate lay out the form so the view has a real size before
                    // it is painted.
                    ss.getForm().addNotify();
                    ss.getForm().validate();
                }
                im=getImage(image);
                size = image.getSize();


              myImage =
               new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
              g2 = myImage.createGraphics();
              image.paint(g2);
              try{
                FileOutputStream out = new FileOutputStream(nameoffile);
                try {
                  ImageIO.write(myImage, "jpeg", out);
                } finally {
                  out.close();
                }
                System.out.println(nameoffile);
              }
              catch (Exception e) {
                System.out.println(e);
              } 
            }

            //converto in pdf
            Document document = new Document();
            String imageName = project.getProjectFolder()+"Subsystem";
            System.out.println(imageName);
            try {
                try {
                    // The PDF goes to a relative path, so it is created in the process's working
                    // directory and not in the project folder.
                    PdfWriter.getInstance(document, new FileOutputStream("Anteprima di stampa.pdf "));
                } catch (DocumentException ex) {
                    Exceptions.printStackTrace(ex);
                }
            } catch (FileNotFoundException ex) {
                Exceptions.printStackTrace(ex);
            }
             document.open();
             // The first page starts with the project name, centred.
             Paragraph p=new Paragraph(project.getProjectName(), FontFactory.getFont(FontFactory.HELVETICA,16));
              p.setAlignment(Paragraph.ALIGN_CENTER);
              document.newPage();
              document.addCreator("Acme Controls");
              document.addSubject("Anteprima di stampa");
              document.addTitle("Esportazione PDF: "+project.getProjectName());
              try {
                document.add(p);
            } catch (DocumentException ex) {
                Exceptions.printStackTrace(ex);
            }
              System.out.println(project.getProjectFolder());
              Image image1;
            try {
                // If the main scene image cannot be read, the document is closed, the dialog
                // hidden and the export abandoned.
                image1 = Image.getInstance(project.getProjectFolder()+"Principal"+".jpeg");
            } catch (BadElementException ex) {
                Exceptions.printStackTrace(ex);
                document.close();
                pf.setVisible(false);
                return;
            } catch (MalformedURLException ex) {
                Exceptions.printStackTrace(ex);
                document.close();
                pf.setVisible(false);
                return;
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
                document.close();
                pf.setVisible(false);
                return;
            }
             image1.setAlignment(Paragraph.ALIGN_CENTER);
             // Every image is scaled to the same fixed page area, whatever its aspect ratio.
             image1.scaleAbsolute(550, 400);
             try {
                document.add(image1);
            } catch (DocumentException ex) {
                Exceptions.printStackTrace(ex);
                document.close();
                pf.setVisible(false);
                return;
            }
             document.newPage();
             
             //Creo tutte le pagine rimanenti del PDF
             System.out.print(project.countSub());
            // One page per subsystem is built from its image file; if any image cannot be read,
            // the export stops there.
            for(int i=1; i<project.countSub()+1; i++){
                try {   
                    try {
                        image1 = Image.getInstance(project.getProjectFolder()+"Subsystem"+i+".jpeg");
                    } catch (BadElementException ex) {
                        Exceptions.printStackTrace(ex);
                        document.close();
                        pf.setVisible(false);
                        return;
                    } catch (MalformedURLException ex) {
                        Exceptions.printStackTrace(ex);
                        document.close();
                        pf.setVisible(false);
                        return;
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                        document.close();
                        pf.setVisible(false);
                        return;
                    }
                    //Aggiungo la pagina di titolo di ogni subsystem
                    Paragraph p2 = new Paragraph(("Subsystem"+i+"\r\n") + project.getSubSystemList().get(i-1).getComment(), FontFactory.getFont(FontFactory.HELVETICA,14));
                    p2.setAlignment(Paragraph.ALIGN_CENTER);
                    image1.setAlignment(Paragraph.ALIGN_CENTER);
                    image1.scaleAbsolute(550, 400);
                    document.add(p2);
                    document.add(image1);
                    document.newPage();
                } catch (DocumentException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
            document.close();
             
            try {
                // The PDF is opened only where the desktop supports opening files; otherwise it is
                // simply left on disk.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(new File("Anteprima di stampa.pdf "));
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
              
              //Pulisco dal programma tutto quello che è stato creato


            File daEliminare = new File(project.getProjectFolder()+"Principal"+".jpeg");
            // The temporary images are deleted once the PDF has been written, whether or not a
            // viewer could open it.
            if (daEliminare.exists()){
                if (daEliminare.delete()){
                    System.out.println("File eliminato!");
                }else{
                    System.out.println("Il file non esiste!");
                } 
            }
              
             // The subsystem images are deleted by the same numbering used to write and read them.
             for(int i=1; i<project.countSub()+1; i++){ 
                 
                 File daEliminare2 = new File(project.getProjectFolder()+"Subsystem"+i+".jpeg");
                 if (daEliminare2.exists()){
                    if (daEliminare2.delete()){
                        System.out.println("File eliminato!");
                    }else{
                        System.out.println("Il file non esiste!");
                    } 
                }
             }  
             // The shared dialog is hidden on the normal path; each early return above hides it
             // too.
             pf.setVisible(false);
        }
     }
    
    @Action
    public void actionStartDataAcquiring() {
        // Only sent while connected; the buttons change when the kernel reports "Data Retriever
        // Running".
        if (project.getKernel() != null && project.getKernel().isConnected()) {
            project.getKernel().collectPlantData(true);
        }

    }

    @Action
    public void actionStopDataAcquiring() {
        // Only sent while connected; the buttons change on "Data Retriever Stopped".
        if (project.getKernel() != null && project.getKernel().isConnected()) {
            project.getKernel().collectPlantData(false);
        }

    }

    @Action
    public void actionDownloadProgram() {
        // show confirmation message
        Object[] myOptions = {messages.getString("yes"), messages.getString("no")};
        int res = JOptionPane.showOptionDialog(null, messages.getString("download_confirm"), messages.getString("info"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
        // Only the first button ("yes") goes on; "no" or closing the dialog cancels the download.
        if (res != 0) {
            return;
        }
        try {
            // The terminal is shown before the download starts, so its output is visible; any
            // failure is logged and reported with the download error text.
            project.getKernel().getTerminalDialog().setVisible(true);
            project.downloadConfiguration();
        } catch (Exception ex) {
            Logger.getLogger(ValnoVikView.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, messages.getString("download_error"), messages.getString("er"), JOptionPane.ERROR_MESSAGE);
        }

    }
    /**
     * Search dialog kept between calls; closeProject disposes it and sets it back to null.
     */
    SearchBlockDialog sd;

    @Action
    public void actionSearchBlock() {
        // Created on first use and reused afterwards, bound to the project passed at that time;
        // closeProject drops it.
        if (sd == null) {
            sd = new SearchBlockDialog(null, false, project);
        }
        sd.setLocationRelativeTo(null);
        sd.setVisible(true);

    }

    /**
     * Local simulation thread. It sorts the project's blocks, initializes every node except
     * subsystems, scopes, comments and teleport inputs, then loops over the node list, stepping
     * each node with the elapsed time, until stopSimulation clears run.
     */
    class ProjectSimulator extends Thread {

        Project proj;
        /**
         * volatile makes the false written by stopSimulation on the event thread visible to this
         * loop.
         */
        volatile boolean run = false;
        /**
         * Iterator over the project's node list, restarted whenever it reaches the end so nodes
         * are stepped round-robin.
         */
        Iterator<AFONode> iter;
        long actTime=0;
        long startTime = 0;
        static final int SIM_STEP_MS=10;

        public ProjectSimulator(Project prj) {
            proj = prj;
        }



        @Override
        public void run() {
            // sorting execution array
            proj.sortBlockList();
            // buid nodes iterator
            iter = proj.getNodeList().iterator();
            GenericNode nm;
            run = true;
            GenericNode nn;
            while (iter.hasNext()) {
                nn=(GenericNode)iter.next();
                if ((nn instanceof AFOSystemManager) || (nn instanceof ScopeNode) || (nn instanceof CommentNode) || 
                        (nn instanceof TeleportINNode)) {
                     //these nodes are not initialized for simulation
                    continue;
                }
                // A node that fails to initialize is skipped silently and still takes part in the
                // loop below.
                try {
                    nn.initSimulation();                    
                } catch (Exception ex) {
                }
            }
            // Time zero of the simulation; every node receives the elapsed milliseconds since this
            // moment.
            startTime=System.currentTimeMillis();
            while (run) {
                long cycleTime=System.currentTimeMillis();
                actTime=cycleTime-startTime;
                // Shows whole seconds, so 12345 ms elapsed reads "12 sec."
                lblSImulationStatus.setText("Simulation Started -- Time: "+(int)(actTime/1000)+" sec.");                
                // At the end of the list a fresh iterator starts the next pass.
                if (!iter.hasNext()) {
                    iter = proj.getNodeList().iterator();
                }
                nm = (GenericNode) iter.next();
                // Subsystem blocks and nodes with an empty address list are not stepped; continue
                // still re-checks run, so stopping works during skips.
                if (nm instanceof AFOSystemManager) {
                    continue;
                }
                if (nm.getAddressList().isEmpty()) {
                   continue;
                }
                if (nm instanceof DeviceNode) {
                    nm.setActTime(actTime);
                    nm.simulate();
                }
                else {
                    nm.setActTime(actTime);
                    nm.simulate(); 
                }

            }
        }

        public void stopSimulation() {
            // The loop ends at its next check of run; the thread is not joined here.
            run = false;
        }
    }
    
    /**
     * Toggles the simulation. A running simulator is stopped and dropped, and Connect is enabled
     * again; otherwise a new simulator thread is started and Connect is disabled. The button icon,
     * tooltip and status label follow the state.
     */
    @Action
    public void actionSimulate() {
        ImageIcon icon;
        if ((simulator != null) && (simulator.run == true)) {
            simulator.stopSimulation();
            project.setSimulationStatus(false);
            this.btnSimulate.setToolTipText("Simulation");
            try {
                // A missing icon resource only logs the error; the toggle still completes.
                icon = new ImageIcon(getClass().getResource("resources/icons_big/utilities-system-monitor.png"));
                btnSimulate.setIcon(icon);
            } catch (Exception e) {
                Logger.getLogger(ValnoVikView.class.getName()).log(Level.SEVERE, null, e);
            }
            btnSimulate.revalidate();
            btnConnect.setEnabled(true);
            lblSImulationStatus.setText("Simulation Stopped");
            // Dropping the reference makes the next click start a new thread, since a finished
            // Thread cannot be restarted.
            simulator = null;
        } else {
            simulator = new ProjectSimulator(project);
            simulator.start();
            project.setSimulationStatus(true);
            try {
                icon = new ImageIcon(getClass().getResource("resources/icons_big/utilities-system-monitor_Off.png"));
                btnSimulate.setIcon(icon);
            } catch (Exception e) {
                Logger.getLogger(ValnoVikView.class.getName()).log(Level.SEVERE, null, e);
            }
            this.btnSimulate.setToolTipText("Stop Simulation");
            btnSimulate.revalidate();
            btnConnect.setEnabled(false);
            lblSImulationStatus.setText("Simulation Started");
        }

    }
    ProjectSimulator simulator;

    /**
     * Lets the framework's exit go ahead only while bCanExit is true.
     */
    class ExitHandler implements Application.ExitListener {

        public boolean canExit(java.util.EventObject e) {
            return bCanExit;
        }

        public void willExit(java.util.EventObject e) {
        }
    }
    /**
     * True until a close is cancelled; closeProject sets it back to true on success.
     */
    boolean bCanExit = true;

    /**
     * Flips the stored debug flag and mirrors it on the menu item. A connected terminal keeps its
     * old mode; connectAction applies the new one on the next connection.
     */
    @Action
    public void actionDebugMode() {
        options.LoadOptions();
        options.debugMode = !options.debugMode;
        options.SaveOptions();
        this.menuDebugMode.setSelected(options.debugMode);
    }

    /**
     * Flips the stored DB flag and pushes it to the open project. The menu item is only enabled
     * while a project is open, as project is dereferenced here.
     */
    @Action
    public void actionEnableDB() {
        options.LoadOptions();
        options.useDB = !options.useDB;
        options.SaveOptions();
        this.menuEnableDB.setSelected(options.useDB);
        project.setDbEnabled(options.useDB);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem ImportPrijItem;
    private javax.swing.JMenu View;
    private javax.swing.JButton btnAcquireData;
    private javax.swing.JButton btnAddTimer;
    private javax.swing.JButton btnAddressFile;
    private javax.swing.JButton btnColor;
    private javax.swing.JButton btnConnect;
    private javax.swing.JButton btnDBDialog;
    private javax.swing.JButton btnDeleteBlock;
    private javax.swing.JButton btnDeleteTimer;
    private javax.swing.JButton btnDisconnect;
    private javax.swing.JButton btnDownload;
    private javax.swing.JButton btnEditBlock;
    private javax.swing.JButton btnExport;
    private javax.swing.JButton btnExportToINI;
    private javax.swing.JButton btnImport;
    private javax.swing.JButton btnOpenConsole;
    private javax.swing.JButton btnProjProperties;
    private javax.swing.JButton btnRunProgram;
    private javax.swing.JButton btnSearchBlock;
    private javax.swing.JButton btnShowErrors;
    private javax.swing.JButton btnShowSatellite;
    private javax.swing.JButton btnSimulate;
    private javax.swing.JButton btnStopAcquire;
    private javax.swing.JButton btnStopProgram;
    private javax.swing.JButton btnToolClose;
    private javax.swing.JButton btnToolNew;
    private javax.swing.JButton btnToolOpen;
    private javax.swing.JButton btnToolSave;
    private javax.swing.JButton btnUploadConfiguration;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JLabel labelNofBlocks;
    private javax.swing.JLabel lblSImulationStatus;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuItem menuAddTimer;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem menuChangeEdgeColor;
    private javax.swing.JMenuItem menuChangeLanguage;
    private javax.swing.JMenuItem menuCloseProject;
    private javax.swing.JMenu menuDB;
    private javax.swing.JCheckBoxMenuItem menuDebugMode;
    private javax.swing.JMenuItem menuDeleteTimer;
    private javax.swing.JMenu menuEdit;
    private javax.swing.JCheckBoxMenuItem menuEnableDB;
    private javax.swing.JMenuItem menuExit;
    private javax.swing.JMenuItem menuExport;
    private javax.swing.JMenuItem menuImport;
    private javax.swing.JMenuItem menuNewPrj;
    private javax.swing.JMenuItem menuOpenDBFrame;
    private javax.swing.JMenuItem menuOpenPrj;
    private javax.swing.JMenuItem menuProjProperties;
    private javax.swing.JMenuItem menuSatellite;
    private javax.swing.JMenuItem menuSaveAs;
    private javax.swing.JMenuItem menuSavePrj;
    private javax.swing.JCheckBoxMenuItem menuShowUnusedBlocks;
    private javax.swing.JMenuItem print;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JToolBar toolBarConnect;
    private javax.swing.JToolBar toolBarEdit;
    private javax.swing.JToolBar toolBarFile;
    private javax.swing.JToolBar toolBarTimer;
    private javax.swing.JToolBar toolConsole;
    private javax.swing.JToolBar toolDB;
    private javax.swing.JToolBar toolView;
    // End of variables declaration//GEN-END:variables
}
