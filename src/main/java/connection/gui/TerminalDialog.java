/*
 * Provides a window for working with a board through an IKernel: a raw command terminal with a
 * filtered log, date and time commands, program upload, a board address change, port configuration
 * and expansion settings. Most actions fill messageList with bracketed text commands and then call
 * sendMessageList, which sends only the head of the list. kernelEventOccurred sends each following
 * command when a success event arrives, and drops the rest of the list on a failure or timeout
 * event. While a list is being sent, plant data collection is paused, and it is set back to
 * collectStatus once the list ends. Port settings move between the project's ComPort array and the
 * fields of a ConfigureComDlg, which execCommand also fills from the board's PT and WB replies.
 */
package connection.gui;

import ValnoVik.AppOptions;
import ValnoVik.ValnoVikApp;

import connection.IKernel;
import connection.IKernelEventListener;
import connection.KernelEvent;
import connection.ProgramUploader;
import connection.SerialKernel;
import connection.testProtocol.TestCmd;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

import nodes.BoardsTypesAndDescription;
import nodes.ComPort;
import nodes.Project;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.openide.util.Exceptions;

/**
 * Dialog di gestione della scheda
 */
public class TerminalDialog extends javax.swing.JFrame implements IKernelEventListener
{
    /**
     * Set by the constructor and replaceable through setKernel. The constructor does not register
     * this window as an event listener; setKernel does. Without event callbacks, a list started by
     * sendMessageList never gets past its first command.
     */
    private IKernel kernel;
    /**
     * Created anew on every browse, so each browse starts again in the project folder rather than
     * the last folder used.
     */
    JFileChooser chooser;
    /**
     * Source and target of the port list and the board address. The constructor, display,
     * setComParameters and saveComParameters all dereference it, so it must not be null.
     */
    private Project proj;

    /**
     * Direction codes for addMsg. ALLMSG is always logged and is labelled IN:, OUTMSG is logged
     * only when checkShowOUT is ticked, and INMSG only when checkShowIN is ticked.
     */
    public static int ALLMSG = 0;
    public static int OUTMSG = 1;
    public static int INMSG = 2;

    private boolean debugMode = true;

    
    /**
     * Progress panel updated by sendMessageList and kernelEventOccurred. setDebugMode adds it to
     * the frame in place of the terminal panel.
     */
    private PnlUpload pnlUpload = new PnlUpload();
    
    /**
     * kernelEventOccurred hides this dialog when a command list drains or when a command fails or
     * times out.
     */
    InfoDialog dlg = new InfoDialog(null, false);
    /**
     * Port settings dialog, built once in the constructor around the constructor's kernel. Its
     * fields are the common store for setComParameters, saveComParameters and execCommand.
     */
    private ConfigureComDlg dlgComConfig;

    // Lista dei messaggi cdi configurazione da inviare sequenzialmente
    private ArrayList<String> messageList = new ArrayList();
    
    /**
     * Static, so one flag is shared by every TerminalDialog. When it is true, the next fully
     * drained list shows the disconnect message, disconnects the kernel and sets the flag back to
     * false. The send and read handlers here set it to false before they start their own lists.
     */
    public static boolean disconnectOnFinish = false;
    
    /**
     * True only between a successful sendCommand in sendMessageList and the next success, failure
     * or timeout event. kernelEventOccurred ignores those events while it is false. Replies to
     * commands sent straight through kernel.sendCommand, such as date and time or board address,
     * therefore neither advance nor clear the list.
     */
    boolean waitingForAnswer = false;
    /**
     * Acquisition state to restore when a list ends or fails. The terminal and read-time handlers
     * copy it from kernel.getCollectStatus. The port and expansion handlers force it to true, so
     * acquisition runs afterwards in those cases.
     */
    boolean collectStatus = false; 
    Locale currentLocale;
    /**
     * Locale-specific strings used for the labels set in the constructor and for the file chooser
     * and message dialogs.
     */
    ResourceBundle message;
    
    /**
     * Holds the language and country used to build currentLocale; loaded once in the constructor.
     */
    AppOptions options = new AppOptions();
    InfoDialog idlg;
    
    /**
     * Read from the project in the constructor. Its ordinal indexes the BoardsTypesAndDescription
     * port-count arrays when the port requests are built.
     */
    BoardsTypesAndDescription.BoardType boardType;

    /**
     * Line limit for txtLog. trimTxtAreaLength removes the oldest line whenever the count goes
     * above it.
     */
    private static int MAX_NUM_ROWS = 1024;
    
    /**
     * Costruttore
     * @param parent non utilizzato
     * @param modal non utilizzato
     * @param project e' il progetto corrente
     * @param ker e' il kernel che permette la comunicazione con la scheda
     */
    public TerminalDialog(java.awt.Frame parent, boolean modal, Project project, IKernel ker) {

        // initComponents must run first, since it creates every control used below. The two filter
        // boxes start unticked, so they are ticked here to log traffic in both directions from the
        // start.
        initComponents();
        checkShowIN.setSelected(true);
        checkShowOUT.setSelected(true);
        
        proj = project;
        // Centra la finestra sullo schermo
        center();
        
         // The options must be loaded before the Locale is built, because language and country
         // come from them.
         options.LoadOptions();
        
        currentLocale = new Locale(options.language,options.country);
        
        // Labels set from this bundle replace the ResourceMap texts that initComponents assigned.
        // A missing key makes getString throw MissingResourceException, and construction then
        // fails.
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle",currentLocale);
        
       jLabel3.setText(message.getString("date"));
       jLabel4.setText(message.getString("time"));
       btnSendDateTime.setText(message.getString("btnsend"));
       btnReadDateTime.setText(message.getString("btnread"));
       jLabel5.setText(message.getString("file"));
       btnUploadFile.setText(message.getString("upload2"));
       checkShowIN.setText(message.getString("Mostraingressi"));
       checkShowOUT.setText(message.getString("Mostrauscite"));
       jLabel8.setText((message.getString("boardaddress")));
       btnChangeBoardAddress.setText(message.getString("cambia"));
       btnSetupPorts.setText(message.getString("impporta"));
       jLabel1.setText(message.getString("inviai"));
       btnSend.setText(message.getString("invia"));
        
        // Needed by setupPorts below and later by the port request builder. A null project fails
        // here with NullPointerException.
        boardType = proj.getBoardType();
        
        // Inizializza il kernel e crea il dialogo di configurazione della porta di comunicazione
        kernel = ker;
        // The kernel is cast to SerialKernel, so any other IKernel implementation makes this line
        // throw ClassCastException. setupPorts must follow construction and receives the board
        // type read above.
        dlgComConfig = new ConfigureComDlg(null, true, (SerialKernel) kernel, project);
        dlgComConfig.setupPorts(boardType);
        // The fields start from the project's ports, which a drained command sequence writes back.
        setComParameters();
    }
    
    /**
     * Metodo che permette di centrare il modal della finestra stessa 
     */
    private void center() {
        // getBounds returns the size set by pack at the end of initComponents, so the frame
        // already has its final size. For a 1920-pixel-wide screen and a 1000-pixel-wide frame,
        // the left edge is (1920 - 1000) / 2 = 460.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle frame = getBounds();
        setLocation((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
    }

    /**
     * Metodo che permette di far visualizzare la dialog a schermo
     */
    public void display() {
        // Integer.parseInt throws NumberFormatException if the stored address is not a plain
        // integer, and the window is then not shown. The spinner model created in initComponents
        // runs from 1 to 254.
        spnrBoardAddress.setValue(Integer.parseInt(proj.getBoardAddress()));

        if (kernel instanceof SerialKernel)
           ;
        
        // Marks the layout invalid before showing, so the frame is laid out again when it becomes
        // visible, for example after setDebugMode has rearranged it.
        invalidate();
        setVisible(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        txtSysinfo = new javax.swing.JTextArea();
        jLabel3 = new javax.swing.JLabel();
        txtDate = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        txtTime = new javax.swing.JTextField();
        btnSendDateTime = new javax.swing.JButton();
        btnReadDateTime = new javax.swing.JButton();
        pnlTerminal = new javax.swing.JPanel();
        pnlScrollLog = new javax.swing.JScrollPane();
        txtLog = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        btnSend = new javax.swing.JButton();
        comboSendCommand = new javax.swing.JComboBox();
        txtSendCommand = new javax.swing.JTextField();
        btnExit = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        txtFileName = new javax.swing.JTextField();
        btnBrowseFile = new javax.swing.JButton();
        btnUploadFile = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        btnStopDataAcquiring = new javax.swing.JButton();
        btnSetMOB = new javax.swing.JButton();
        btnUnsetMOB = new javax.swing.JButton();
        chkmPID3 = new javax.swing.JCheckBox();
        jPanel5 = new javax.swing.JPanel();
        checkShowIN = new javax.swing.JCheckBox();
        checkShowOUT = new javax.swing.JCheckBox();
        btnClearLog = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        spnrBoardAddress = new javax.swing.JSpinner();
        btnChangeBoardAddress = new javax.swing.JButton();
        btnSetupPorts = new javax.swing.JButton();

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        // Default texts and icons come from the application framework's ResourceMap for this
        // class. The constructor later overwrites many of them with MessagesBundle strings for the
        // chosen locale.
        ResourceMap resourceMap = Application.getInstance(ValnoVikApp.class).getContext().getResourceMap(TerminalDialog.class);
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // Closing the window disposes it, whereas btnExit only hides it. After btnExit the same
        // frame can be shown again through display.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        setResizable(false);
        // The opened-window hook calls formWindowOpened, which does nothing.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N

        jScrollPane3.setEnabled(false);
        jScrollPane3.setName("jScrollPane3"); // NOI18N

        txtSysinfo.setColumns(20);
        txtSysinfo.setRows(5);
        txtSysinfo.setName("txtSysinfo"); // NOI18N
        jScrollPane3.setViewportView(txtSysinfo);

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        txtDate.setColumns(8);
        txtDate.setText(resourceMap.getString("txtDate.text")); // NOI18N
        txtDate.setName("txtDate"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        txtTime.setColumns(8);
        txtTime.setText(resourceMap.getString("txtTime.text")); // NOI18N
        txtTime.setName("txtTime"); // NOI18N

        btnSendDateTime.setText(resourceMap.getString("btnSendDateTime.text")); // NOI18N
        btnSendDateTime.setName("btnSendDateTime"); // NOI18N
        btnSendDateTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendDateTimeActionPerformed(evt);
            }
        });

        btnReadDateTime.setText(resourceMap.getString("btnReadDateTime.text")); // NOI18N
        btnReadDateTime.setName("btnReadDateTime"); // NOI18N
        btnReadDateTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReadDateTimeActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 553, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtDate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel4)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 208, Short.MAX_VALUE)
                        .addComponent(btnSendDateTime)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnReadDateTime)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(txtDate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4)
                    .addComponent(txtTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnReadDateTime)
                    .addComponent(btnSendDateTime))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The terminal panel holds the scrolling log, the history combo and the command entry row.
        // setDebugMode hides it as one unit.
        pnlTerminal.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnlTerminal.border.title"))); // NOI18N
        pnlTerminal.setName("pnlTerminal"); // NOI18N

        pnlScrollLog.setName("pnlScrollLog"); // NOI18N

        txtLog.setColumns(20);
        txtLog.setRows(5);
        pnlScrollLog.setViewportView(txtLog);

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        btnSend.setText(resourceMap.getString("btnSend.text")); // NOI18N
        btnSend.setName("btnSend"); // NOI18N
        btnSend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendActionPerformed(evt);
            }
        });

        comboSendCommand.setName("comboSendCommand"); // NOI18N
        comboSendCommand.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboSendCommandActionPerformed(evt);
            }
        });

        txtSendCommand.setText(resourceMap.getString("txtSendCommand.text")); // NOI18N
        txtSendCommand.setName("txtSendCommand"); // NOI18N
        // keyTyped is used rather than keyPressed, so the check on the Enter character in
        // txtSendCommandKeyTyped sees the typed character.
        txtSendCommand.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                txtSendCommandKeyTyped(evt);
            }
        });

        javax.swing.GroupLayout pnlTerminalLayout = new javax.swing.GroupLayout(pnlTerminal);
        pnlTerminal.setLayout(pnlTerminalLayout);
        pnlTerminalLayout.setHorizontalGroup(
            pnlTerminalLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlScrollLog, javax.swing.GroupLayout.DEFAULT_SIZE, 1009, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlTerminalLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtSendCommand, javax.swing.GroupLayout.DEFAULT_SIZE, 891, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSend)
                .addContainerGap())
            .addGroup(pnlTerminalLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(comboSendCommand, 0, 686, Short.MAX_VALUE)
                .addGap(313, 313, 313))
        );
        pnlTerminalLayout.setVerticalGroup(
            pnlTerminalLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlTerminalLayout.createSequentialGroup()
                .addComponent(pnlScrollLog, javax.swing.GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboSendCommand, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(pnlTerminalLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtSendCommand, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSend))
                .addContainerGap())
        );

        btnExit.setIcon(resourceMap.getIcon("btnExit.icon")); // NOI18N
        btnExit.setText(resourceMap.getString("btnExit.text")); // NOI18N
        btnExit.setName("btnExit"); // NOI18N
        btnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExitActionPerformed(evt);
            }
        });

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel3.border.title"))); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        txtFileName.setColumns(25);
        txtFileName.setText(resourceMap.getString("txtFileName.text")); // NOI18N
        txtFileName.setName("txtFileName"); // NOI18N

        btnBrowseFile.setIcon(resourceMap.getIcon("btnBrowseFile.icon")); // NOI18N
        btnBrowseFile.setText(resourceMap.getString("btnBrowseFile.text")); // NOI18N
        btnBrowseFile.setName("btnBrowseFile"); // NOI18N
        btnBrowseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseFileActionPerformed(evt);
            }
        });

        btnUploadFile.setIcon(resourceMap.getIcon("btnUploadFile.icon")); // NOI18N
        btnUploadFile.setText(resourceMap.getString("btnUploadFile.text")); // NOI18N
        btnUploadFile.setName("btnUploadFile"); // NOI18N
        btnUploadFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUploadFileActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtFileName, javax.swing.GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
                    .addComponent(jLabel5)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addComponent(btnUploadFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 224, Short.MAX_VALUE)
                        .addComponent(btnBrowseFile)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel5)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtFileName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnBrowseFile)
                    .addComponent(btnUploadFile))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel4.border.title"))); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N

        btnStopDataAcquiring.setText(resourceMap.getString("btnStopDataAcquiring.text")); // NOI18N
        btnStopDataAcquiring.setName("btnStopDataAcquiring"); // NOI18N
        btnStopDataAcquiring.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStopDataAcquiringActionPerformed(evt);
            }
        });
        // jPanel4 keeps the default FlowLayout of a JPanel, so its buttons and check box are
        // simply appended from left to right with no GroupLayout setup.
        jPanel4.add(btnStopDataAcquiring);

        btnSetMOB.setText(resourceMap.getString("btnSetMOB.text")); // NOI18N
        btnSetMOB.setName("btnSetMOB"); // NOI18N
        btnSetMOB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetMOBActionPerformed(evt);
            }
        });
        jPanel4.add(btnSetMOB);

        btnUnsetMOB.setText(resourceMap.getString("btnUnsetMOB.text")); // NOI18N
        btnUnsetMOB.setName("btnUnsetMOB"); // NOI18N
        btnUnsetMOB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnsetMOBActionPerformed(evt);
            }
        });
        jPanel4.add(btnUnsetMOB);

        chkmPID3.setText(resourceMap.getString("chkmPID3.text")); // NOI18N
        chkmPID3.setName("chkmPID3"); // NOI18N
        jPanel4.add(chkmPID3);

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel5.setName("jPanel5"); // NOI18N

        checkShowIN.setText(resourceMap.getString("checkShowIN.text")); // NOI18N
        checkShowIN.setName("checkShowIN"); // NOI18N

        checkShowOUT.setText(resourceMap.getString("checkShowOUT.text")); // NOI18N
        checkShowOUT.setName("checkShowOUT"); // NOI18N

        btnClearLog.setIcon(resourceMap.getIcon("btnClearLog.icon")); // NOI18N
        btnClearLog.setText(resourceMap.getString("btnClearLog.text")); // NOI18N
        btnClearLog.setName("btnClearLog"); // NOI18N
        btnClearLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearLogActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(checkShowIN)
                        .addGap(18, 18, 18)
                        .addComponent(checkShowOUT))
                    .addComponent(btnClearLog))
                .addContainerGap(75, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(checkShowIN)
                    .addComponent(checkShowOUT))
                .addGap(18, 18, 18)
                .addComponent(btnClearLog))
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel2.border.title"))); // NOI18N
        jPanel2.setName("jPanel2"); // NOI18N

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // Board addresses run from 1 to 254 in steps of 1, starting at 1. display replaces the
        // start value with the project's stored address.
        spnrBoardAddress.setModel(new javax.swing.SpinnerNumberModel(1, 1, 254, 1));
        spnrBoardAddress.setName("spnrBoardAddress"); // NOI18N

        btnChangeBoardAddress.setText(resourceMap.getString("btnChangeBoardAddress.text")); // NOI18N
        btnChangeBoardAddress.setName("btnChangeBoardAddress"); // NOI18N
        btnChangeBoardAddress.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeBoardAddressActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spnrBoardAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnChangeBoardAddress)
                .addContainerGap(137, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(spnrBoardAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnChangeBoardAddress))
                .addContainerGap(32, Short.MAX_VALUE))
        );

        btnSetupPorts.setIcon(resourceMap.getIcon("btnSetupPorts.icon")); // NOI18N
        btnSetupPorts.setText(resourceMap.getString("btnSetupPorts.text")); // NOI18N
        btnSetupPorts.setName("btnSetupPorts"); // NOI18N
        btnSetupPorts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetupPortsActionPerformed(evt);
            }
        });

        // The top area puts the date, time and system info panel over the log-filter and
        // board-address panels on the left, and the port button, expansion panel and upload panel
        // on the right. The terminal panel and the exit button fill the rows below.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlTerminal, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnExit, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(btnSetupPorts)
                            .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
                            .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel4, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel5, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(btnSetupPorts)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlTerminal, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExit)
                .addContainerGap())
        );

        // pack fixes the frame size that center reads right after initComponents returns.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExitActionPerformed
        // The frame stays in memory with its log and queue state, so display can bring it back as
        // it was.
        this.setVisible(false);
    }//GEN-LAST:event_btnExitActionPerformed

    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        
    }//GEN-LAST:event_formWindowOpened

    private void btnSendActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSendActionPerformed
       String comm;
        // An empty entry does nothing. An entry such as BL ? becomes the single command <BL ? >,
        // which sendMessageList sends at once.
        String msg = txtSendCommand.getText();
        if (msg.length() > 0) {
            // Inizializza la lista dei da inviare
            messageList = null;
            // Replacing the list drops any commands still queued from an earlier action, so only
            // this command is sent.
            messageList = new ArrayList<String>();
            messageList.clear();
            comm = "<";
            comm += msg;
            comm += " >";
            disconnectOnFinish = false;
             getPnlUpload().clearProgressBar();
            // Every send adds the raw text to the history combo, so a repeated command appears
            // more than once.
            comboSendCommand.addItem(msg);
            // The current acquisition state is saved before sendMessageList pauses acquisition, so
            // the state is restored once the reply arrives.
            collectStatus = kernel.getCollectStatus();
            messageList.add(comm);
            sendMessageList();       
        }
    }//GEN-LAST:event_btnSendActionPerformed

    private void btnBrowseFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBrowseFileActionPerformed
        chooser = new JFileChooser();
        // The chooser starts in the project folder and accepts any file. Only an approved choice
        // changes txtFileName.
        chooser.setDialogTitle(message.getString("scegli"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setCurrentDirectory(new File(proj.getProjectFolder()));
        chooser.setAcceptAllFileFilterUsed(true);
        if (chooser.showOpenDialog(TerminalDialog.this) == JFileChooser.APPROVE_OPTION) {
            txtFileName.setText(chooser.getSelectedFile().toString());
            validate();
        }
    }//GEN-LAST:event_btnBrowseFileActionPerformed

    private void btnUploadFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUploadFileActionPerformed
       File confFile;


        // A path that does not exist does nothing, with no message. An existing file first stops
        // the kernel's ping and is then passed, by path, to a ProgramUploader with the same
        // kernel. The end of the upload is reported through the Upload Terminated event.
        confFile = new File(txtFileName.getText());
        if (confFile.exists()) {
            // Interrompe il thread che richiede i dati L e K
            kernel.stopPing();
            ProgramUploader pu = new ProgramUploader(txtFileName.getText(), kernel);
            pu.start();
        }
    }//GEN-LAST:event_btnUploadFileActionPerformed

    private void btnStopDataAcquiringActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnStopDataAcquiringActionPerformed

        // The button text holds the state. kernelEventOccurred sets it to Stop while the data
        // retriever runs and to Run once it stops. Clicking while it reads Stop asks to stop, and
        // any other text, including the initial resource text, asks to start.
        if (btnStopDataAcquiring.getText().equals("Stop"))
             kernel.collectPlantData(false);
        else
            kernel.collectPlantData(true);
    }//GEN-LAST:event_btnStopDataAcquiringActionPerformed

    private void btnClearLogActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearLogActionPerformed
        // Clears only the visible log; no queued command or kernel state is touched.
        txtLog.setText("");
    }//GEN-LAST:event_btnClearLogActionPerformed

    private void btnReadDateTimeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnReadDateTimeActionPerformed
      messageList = null;
            // A new list replaces any pending one. The three commands go out one at a time, each
            // after the success event for the one before.
            messageList = new ArrayList<String>();
            messageList.clear();
            messageList.add("<BL get 0>");
            messageList.add("<BL ? >");
            messageList.add("<RT ? >");

            disconnectOnFinish = false;
             getPnlUpload().clearProgressBar();
            collectStatus = kernel.getCollectStatus();
            // The system info area is emptied before the first of the three requests is sent.
            txtSysinfo.setText("");
            
            sendMessageList();
    }//GEN-LAST:event_btnReadDateTimeActionPerformed

    private void comboSendCommandActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_comboSendCommandActionPerformed
        // Copies the chosen history entry into the entry field without sending it. Adding the
        // first item to an empty combo also selects it and fires this handler.
        txtSendCommand.setText(comboSendCommand.getSelectedItem().toString());
    }//GEN-LAST:event_comboSendCommandActionPerformed

    private void txtSendCommandKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtSendCommandKeyTyped
        // Enter in the entry field sends the command just as the Send button does. The null event
        // is never read by btnSendActionPerformed.
        if (evt.getKeyChar() == '\n')
            btnSendActionPerformed(null);
    }//GEN-LAST:event_txtSendCommandKeyTyped

    private void btnSendDateTimeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSendDateTimeActionPerformed
        // The date is split on / and the time on :, and only the first three and the first two
        // parts are used, each followed by a space. Date a/b/c and time h:m give <RT a b c h m >.
        // Extra parts are ignored, and the parts are not checked for content.
        String msg = "<RT ";

        String tokens[] = txtDate.getText().split("/");
        
        try {
        for (int i = 0; i < 3; i++)
            msg = msg + tokens[i] + " ";

        tokens = txtTime.getText().split(":");

        for (int i= 0;i < 2; i++)
            msg = msg + tokens[i] + " ";

        msg = msg + ">";

        // Sent directly rather than through messageList, so waitingForAnswer stays false and the
        // reply does not drive any list. The boolean result is not examined.
        kernel.sendCommand(msg);

        }
        catch (Exception ex) {
              // Reached when the date has fewer than three parts or the time fewer than two,
              // because the loops above then index past the end of the split array.
              JOptionPane.showMessageDialog(null,message.getString("errdata")); 
        }
    }//GEN-LAST:event_btnSendDateTimeActionPerformed

    private void btnChangeBoardAddressActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeBoardAddressActionPerformed
        String msg;

        msg = "<PT addr ";
        // A spinner value of 12 builds <PT addr 12 >.
        msg = msg + spnrBoardAddress.getValue().toString();
        msg = msg + " >";
       
        // The project address is written whether or not the board accepts the command, because no
        // reply is awaited here.
        kernel.sendCommand(msg);
        
        // Scrive l'indirizzo anche nel file di progetto
         proj.setBoardAddress(spnrBoardAddress.getValue().toString());
    }//GEN-LAST:event_btnChangeBoardAddressActionPerformed

    /**
     * Questo metodo riempie i controlli del dialogo con i valori attualmente
     * salvati nel file di progetto
     */
    private void setComParameters() {

            ComPort comList[];
            
            // Index 0 holds COM1, 1 holds COM2, 2 holds Ethernet and 3 holds COM3, so the array
            // needs at least four entries.
            comList = proj.getPortList();
            
            // COM1 gets speed, data bits, stop bits and timeout from the project, but no protocol,
            // unlike COM2 and COM3.
            dlgComConfig.setComboIdx(comList[0].serSpeed, dlgComConfig.comboCOM1Speed);
            dlgComConfig.setComboIdx(comList[0].serNumbits, dlgComConfig.comboCOM1NumBits);
            dlgComConfig.setComboIdx(comList[0].serStopBits, dlgComConfig.comboCOM1StopBits);
            dlgComConfig.txtCOM1MasterTimeout.setText(comList[0].masterTimeout);

            dlgComConfig.setComboIdx(comList[1].serSpeed, dlgComConfig.comboCOM2Speed);
            dlgComConfig.setComboIdx(comList[1].serNumbits, dlgComConfig.comboCOM2NumBits);
            dlgComConfig.setComboIdx(comList[1].serStopBits, dlgComConfig.comboCOM2StopBits);
            dlgComConfig.comboCOM2Protocol.setSelectedIndex(comList[1].typeOfProtocol);
            dlgComConfig.txtCOM2MasterTimeout.setText(comList[1].masterTimeout);

            dlgComConfig.txtEtherIPAddress.setText(comList[2].ipAddress);
            dlgComConfig.txtEtherSubnetMask.setText(comList[2].ipSubnet);
           if ((comList[2].ipGateway == null) || (comList[2].ipGateway.length() == 0))
               dlgComConfig.txtEtherGateway.setText("127.0.0.1");
            
            else 
                dlgComConfig.txtEtherGateway.setText(comList[2].ipGateway);
            
            
            
            dlgComConfig.txtEtherMacAddr.setText(comList[2].ipMac);

            dlgComConfig.setComboIdx(comList[3].serSpeed, dlgComConfig.comboCOM3Speed);
            dlgComConfig.setComboIdx(comList[3].serNumbits, dlgComConfig.comboCOM3NumBits);
            dlgComConfig.setComboIdx(comList[3].serStopBits, dlgComConfig.comboCOM3StopBits);
            dlgComConfig.comboCOM3Protocol.setSelectedIndex(comList[3].typeOfProtocol);
            dlgComConfig.txtCOM3MasterTimeout.setText(comList[3].masterTimeout);
    }

    /**
     * Questo metodo scrive sul file di progetto i parametri delle porte seriali
     * e della eventuale ethernet
     */

    public void saveComParameters() {

        // Copies the dialog fields into the entries returned by proj.getPortList, using the same
        // index layout as setComParameters. Parity and the COM1 protocol combo are not written.
        // The method runs after every drained command list and after each PT or WB reply given to
        // execCommand.
        ComPort comList[] = proj.getPortList();

        // getSelectedItem returns null when a combo has no selection, and toString on it would
        // throw NullPointerException.
        comList[0].serSpeed = dlgComConfig.comboCOM1Speed.getSelectedItem().toString();
        comList[0].serNumbits = dlgComConfig.comboCOM1NumBits.getSelectedItem().toString();
        comList[0].serStopBits = dlgComConfig.comboCOM1StopBits.getSelectedItem().toString();
        comList[0].masterTimeout = dlgComConfig.txtCOM1MasterTimeout.getText();

        comList[1].serSpeed = dlgComConfig.comboCOM2Speed.getSelectedItem().toString();
        comList[1].serNumbits = dlgComConfig.comboCOM2NumBits.getSelectedItem().toString();
        comList[1].serStopBits = dlgComConfig.comboCOM2StopBits.getSelectedItem().toString();
        comList[1].typeOfProtocol = dlgComConfig.comboCOM2Protocol.getSelectedIndex();
        comList[1].masterTimeout = dlgComConfig.txtCOM2MasterTimeout.getText();

        comList[2].ipAddress = dlgComConfig.txtEtherIPAddress.getText();
        comList[2].ipSubnet = dlgComConfig.txtEtherSubnetMask.getText();
        comList[2].ipGateway = dlgComConfig.txtEtherGateway.getText();
        comList[2].ipMac = dlgComConfig.txtEtherMacAddr.getText();

        comList[3].serSpeed = dlgComConfig.comboCOM3Speed.getSelectedItem().toString();
        comList[3].serNumbits = dlgComConfig.comboCOM3NumBits.getSelectedItem().toString();
        comList[3].serStopBits = dlgComConfig.comboCOM3StopBits.getSelectedItem().toString();
        comList[3].typeOfProtocol = dlgComConfig.comboCOM3Protocol.getSelectedIndex();
        comList[3].masterTimeout = dlgComConfig.txtCOM3MasterTimeout.getText();
    }

    private void btnSetupPortsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetupPortsActionPerformed
        String portRequest;
        
        // Prints the board type to standard output.
        System.out.println(boardType);
        
        int ports=0;
        // Acquisition is paused before the dialog is loaded, so plant data polling does not mix
        // with the port requests.
        kernel.collectPlantData(false);
        
        // Riempie e controlli del dialogo con i parametri attualmente nel file di progetto
            setComParameters();
            
            // Reperisce dalla scheda le impostazioni della porte
            
            // Inizializza la lista dei messaggi sa inviare
            messageList = null;
            messageList = new ArrayList<String>();
            messageList.clear();      
             
            // Port counts are looked up by the board type's ordinal. A board with three serial
            // ports and an Ethernet port queues <PT get 1 >, <PT get 2 >, <PT get 3 > and then <WB
            // get >.
            ports = BoardsTypesAndDescription.boardNOfSerialPorts[boardType.ordinal()];
            
            for (int i=0; i < ports; i++)  {
                portRequest = "<PT get " + (i+1)+" >";
                messageList.add(portRequest);
            }
            
            //porta ethernet solo su alcune schede
            if (BoardsTypesAndDescription.boardNOfEthPorts[boardType.ordinal()] != 0)  {
            portRequest = "<WB get >";
                messageList.add(portRequest);
            }
            
            // Forced to true, so acquisition runs once the requests finish, whatever its state was
            // before.
            collectStatus = true;
            // Only the first request goes out here. The rest are sent as success events arrive
            // while the port dialog is on screen, and their replies reach the dialog fields
            // through execCommand.
            sendMessageList();    
            
            // Visualizza il dialogo che permette di configurare la porta
            dlgComConfig.showDialog();
            // A non-OK return reloads the fields from the project, undoing both user edits and
            // values loaded from board replies.
            if (dlgComConfig.getReturnStatus() != ConfigureComDlg.RET_OK)
                setComParameters();
            
            // Saving happens only for OK with a change reported by the dialog. An unchanged OK
            // leaves the project as it is here.
            if  ((dlgComConfig.getReturnStatus() == ConfigureComDlg.RET_OK) && dlgComConfig.hasChanged())          
                saveComParameters();          
            
            // Acquisition is switched on as soon as the dialog returns, even if requests are still
            // queued. Each later sendMessageList call pauses it again before sending.
            kernel.collectPlantData(true);
          
    }//GEN-LAST:event_btnSetupPortsActionPerformed

    private void btnSetMOBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetMOBActionPerformed
        
        // Nothing is queued unless the user confirms with Yes.
        int res = JOptionPane.showConfirmDialog(null,"Attenzione!!\r\n Impostare la scheda come espansione ?","Avviso",JOptionPane.YES_NO_OPTION);
        if (res != JOptionPane.YES_OPTION)
            return;
        
        // Clearing rather than replacing the list still drops any pending commands before the two
        // writes are added.
        messageList.clear();
        String msg;
        // chkmPID3 chooses between the register pair 36 and 37 and the pair 0 and 1. The same pair
        // of values, 170 and 102, is written in either case.
        if(chkmPID3.isSelected()){
             msg = "<EW 36 170 >";
            messageList.add(msg);
             msg = "<EW 37 102 >";
            messageList.add(msg);
            
        }
        else{
             msg = "<EW 0 170 >";
            messageList.add(msg);
             msg = "<EW 1 102 >";
            messageList.add(msg);
        }
        
        // Acquisition is restored as running once both writes succeed, or after a failure.
        collectStatus = true;
        sendMessageList();
    }//GEN-LAST:event_btnSetMOBActionPerformed

    private void btnUnsetMOBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUnsetMOBActionPerformed
        
        String msg;
        // Writes 0 to the same register pair that btnSetMOBActionPerformed chooses for the current
        // state of chkmPID3. No confirmation is asked.
        if (chkmPID3.isSelected()){
            messageList.clear();
            msg = "<EW 36 0 >";
            messageList.add(msg);
            msg = "<EW 37 0 >";
            messageList.add(msg);            
        }
        else{
            messageList.clear();
            msg = "<EW 0 0 >";
            messageList.add(msg);
             msg = "<EW 1 0 >";
            messageList.add(msg);
        }       
        
        collectStatus = true;
        sendMessageList();
    }//GEN-LAST:event_btnUnsetMOBActionPerformed

    private void trimTxtAreaLength() {
        // Removes only the first line on each call, so the count drops by one each time. addMsg
        // calls this before each append, which keeps the log within about MAX_NUM_ROWS lines.
        if (txtLog.getLineCount() > MAX_NUM_ROWS) {
            int end = 0;

            try {             
                // If the offset lookup fails, end stays 0 and the replaceRange call below removes
                // nothing.
                end = txtLog.getLineEndOffset(0);
                
            } catch (BadLocationException ex) {
                Exceptions.printStackTrace(ex);
            }
           
           
            // Replacing a range with null deletes it, which shifts the remaining text up by one
            // line.
            txtLog.replaceRange(null, 0, end);
        }
    }
    
        public void addMsg(String message, int direction) 
        {
            // A message is dropped when its direction's box is unticked. ALLMSG ignores both
            // boxes, and any other direction code is dropped.
            if (((direction == OUTMSG) && (checkShowOUT.isSelected() == true)) ||
               ((direction == INMSG) && (checkShowIN.isSelected() == true)) ||
             (direction == ALLMSG))
                {
                    JScrollBar vbar = pnlScrollLog.getVerticalScrollBar();

                    boolean autoScroll = false;

                    // Auto-scrolling is chosen only when the view is within 50 units of the
                    // bottom, so a user reading older lines is not pulled down. With value 900,
                    // visible amount 100 and maximum 1040, 900 + 100 = 1000 is at least 990, so
                    // the log follows new text.
                    if ((vbar.getValue() + vbar.getVisibleAmount()) >= (vbar.getMaximum()-50)) {
                        autoScroll = true; 
                    }

                    Date data = new Date();
                    // Each line is prefixed with the current time from Date.toString. Every
                    // direction other than OUTMSG, ALLMSG included, is labelled IN:.
                    String msg = data.toString() + " ";

                    if (direction == OUTMSG)
                         msg += "OUT:";
                    else
                         msg += "IN:";

                    trimTxtAreaLength();

                    txtLog.append(msg + message + "\r\n");

                    // Incoming and ALLMSG entries get an extra blank line after them, with another
                    // trim first so the added line also counts toward the limit.
                    if (direction != OUTMSG) {
                        trimTxtAreaLength();
                        txtLog.append("\r\n");
                    }

                    // Moving the caret to the end of the document makes the text area scroll to
                    // the newest line.
                    if (autoScroll)
                        txtLog.setCaretPosition(txtLog.getDocument().getLength());
                }
        }


    // Variables declaration - do not modify 
    public javax.swing.JButton btnBrowseFile;
    public javax.swing.JButton btnChangeBoardAddress;
    public javax.swing.JButton btnClearLog;
    public javax.swing.JButton btnExit;
    public javax.swing.JButton btnReadDateTime;
    public javax.swing.JButton btnSend;
    public javax.swing.JButton btnSendDateTime;
    public javax.swing.JButton btnSetMOB;
    public javax.swing.JButton btnSetupPorts;
    public javax.swing.JButton btnStopDataAcquiring;
    public javax.swing.JButton btnUnsetMOB;
    public javax.swing.JButton btnUploadFile;
    /**
     * The constructor ticks both boxes. addMsg reads them on every message, so unticking one hides
     * later traffic in that direction but keeps what is already logged.
     */
    public javax.swing.JCheckBox checkShowIN;
    public javax.swing.JCheckBox checkShowOUT;
    /**
     * Chooses which register pair the expansion buttons write. Its visibility follows
     * setSuperUserMode.
     */
    public javax.swing.JCheckBox chkmPID3;
    public javax.swing.JComboBox comboSendCommand;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JLabel jLabel3;
    public javax.swing.JLabel jLabel4;
    public javax.swing.JLabel jLabel5;
    public javax.swing.JLabel jLabel8;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JPanel jPanel2;
    public javax.swing.JPanel jPanel3;
    public javax.swing.JPanel jPanel4;
    public javax.swing.JPanel jPanel5;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JScrollPane jScrollPane3;
    public javax.swing.JTextArea jTextArea1;
    /**
     * addMsg reads this pane's vertical scroll bar to decide whether to auto-scroll.
     */
    public javax.swing.JScrollPane pnlScrollLog;
    public javax.swing.JPanel pnlTerminal;
    public javax.swing.JSpinner spnrBoardAddress;
    public javax.swing.JTextField txtDate;
    public javax.swing.JTextField txtFileName;
    public javax.swing.JTextArea txtLog;
    public javax.swing.JTextField txtSendCommand;
    public javax.swing.JTextArea txtSysinfo;
    public javax.swing.JTextField txtTime;
    // End of variables declaration//GEN-END:variables

	@Override
	public void kernelEventOccurred(KernelEvent evt) 
	{
      // Event types are compared as exact strings. The two retriever events only relabel the
      // acquisition button, which btnStopDataAcquiringActionPerformed then reads as the current
      // state.
      if (evt.getEventType().equals("Data Retriever Running")) {  
		btnStopDataAcquiring.setText("Stop");
          }

      else if (evt.getEventType().equals("Data Retriever Stopped")) { 
		btnStopDataAcquiring.setText("Run");
          }
      
      else if (evt.getEventType().equals("Command Executed") || evt.getEventType().equals("Valid Reply Received")) { 
		  
		  // Replies that arrive when no list command is outstanding are ignored here, including
		  // replies to direct sends.
		  if (waitingForAnswer == false)
			return;
		  
		  // Cleared before the next send, so sendMessageList can set it again for the next
		  // command.
		  waitingForAnswer = false;
		  
		 // The list has drained: the info dialog is hidden, acquisition is restored, the port
		 // fields are saved to the project, the kernel is disconnected if disconnectOnFinish is
		 // set, and progress is shown as 100.
		 if (messageList.isEmpty()) {			 
			dlg.setVisible(false);
			kernel.collectPlantData(collectStatus);         
         
            // Runs after every completed list, including terminal commands, so the dialog fields,
            // with any values execCommand loaded from replies, are written back to the project
            // each time.
            saveComParameters();
            //disconnessione della piattaforma dopo l upload del programma
            if (disconnectOnFinish) {
                JOptionPane.showMessageDialog(null,message.getString("disconn"),message.getString("info2"),JOptionPane.INFORMATION_MESSAGE);
                try{kernel.disconnect();}catch(IOException ex) 
                {Exceptions.printStackTrace(ex);}
                disconnectOnFinish = false;
            }
            getPnlUpload().setProgress(100);
		 }
		 else
			 sendMessageList();
          }

		else if (evt.getEventType().equals("Command Not Executed") || evt.getEventType().equals("Timeout on command")) { 			
			
			// A refused or timed-out command while waiting drops the rest of the list, shows the
			// retry message and restores acquisition. The same events are ignored when nothing is
			// waiting.
			if (waitingForAnswer == true) {          
			dlg.setVisible(false);
			messageList.clear();
			JOptionPane.showMessageDialog(null, message.getString("riprova"),message.getString("er"),JOptionPane.ERROR_MESSAGE);
			waitingForAnswer = false;
			kernel.collectPlantData(collectStatus);
			}
		}
      else if (evt.getEventType().equals("Upload Terminated")) { 
                    //disconnessione della piattaforma dopo l upload del programma

            
		JOptionPane.showMessageDialog(null,message.getString("disconn"),message.getString("info2"),JOptionPane.INFORMATION_MESSAGE);
                // Upload Terminated always shows the message and disconnects, without reading
                // disconnectOnFinish. A failed disconnect is printed and the dialog stays open.
                try{kernel.disconnect();}catch(IOException ex) 
                {Exceptions.printStackTrace(ex);}
		
	}
      
		// Every event, handled or not, ends by marking the frame layout invalid.
		invalidate();
	}
	
    public void setDebugMode (boolean debugActive)
    {
        // With true, only the flag changes and no layout is touched, so calling it again with true
        // does not bring back a hidden terminal panel.
        this.debugMode = debugActive;
        
        if (debugActive == false)
        {
           
          
            
            // The upload panel takes the terminal panel's top-left corner and width, but half its
            // height. A terminal of height 400 gives an upload panel of height 200.
            int x = pnlTerminal.getLocation().x;
          
                    
            int y = pnlTerminal.getLocation().y;
            int width = pnlTerminal.getWidth();
            int height = pnlTerminal.getHeight();
 
            
            getPnlUpload().setSize(width, height / 2);
            
            getPnlUpload().setLocation(x, y);
            
            jPanel5.setSize(241, 102);
            
            pnlTerminal.setVisible(false);
            
            // The upload panel and the exit button are added without layout constraints. The frame
            // is then fixed at 1071 by 600 and the exit button placed at (870, 525).
            this.add(getPnlUpload());
            
            this.remove(btnExit);
            this.setSize(1071, 600);
            btnExit.setLocation(870, 525);
            
            this.add(btnExit);
            
          
        }
        
        this.invalidate();
        
    }
    
    public void setSuperUserMode (boolean superUserActive)
    {
       // The two expansion buttons and the register-pair box are shown or hidden together.
       this.btnSetMOB.setVisible(superUserActive);
       this.btnUnsetMOB.setVisible(superUserActive);
       this.chkmPID3.setVisible(superUserActive);  
    }
    
    public static void main(String args[]) {
        // The frame is created on the Swing event thread with null project and kernel, and closing
        // it ends the JVM through System.exit.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                TerminalDialog dialog = new TerminalDialog(new javax.swing.JFrame(), true, null, null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Only the kernel used for sending changes. dlgComConfig keeps the kernel it was given in the
     * constructor.
     */
    public void setKernel(IKernel kernel)
    {
        this.kernel = kernel;
        
        // Registering here is what delivers KernelEvents to kernelEventOccurred and so lets
        // command lists advance.
        kernel.addKernelEventListener(this);
    }


    /**
     * Appends without the filtering, timestamps or trimming that addMsg applies. It is
     * synchronized on this frame.
     */
    private synchronized void addToTextArea(String txt) 
    {
        txtLog.append(txt);
    }
    
    // Timer non bloccante che al termine nasconde il dialogo informativo
    class GenericWait extends SwingWorker<Void, Void> {

        /**
         * Pause length in milliseconds, set once in the constructor.
         */
        int waitAmountMS = 0;
        
        public GenericWait(int amountSec) {
            super();
            
            // Seconds are converted to milliseconds in int arithmetic. A value of 3 gives 3000,
            // and values above 2147483 seconds overflow.
            this.waitAmountMS = amountSec * 1000;
        }
        
        /**
         * Runs off the event thread, so the pause does not block the window. An interrupt ends the
         * pause early and is ignored.
         */
        @Override
        public Void doInBackground() {     
            // Pausa
            try {Thread.sleep(waitAmountMS); } catch (InterruptedException ignore) {}
            return null;
        }
        
        /**
         * SwingWorker runs done on the event thread after doInBackground returns, so idlg is
         * hidden from the correct thread.
         */
        @Override
        public void done() 
        {
            idlg.setVisible(false);
        }
    }

   
    /**
     * Spedisce il primo messaggio della lista e lo toglie dalla lista
     */
    public boolean sendMessageList() {

        // An empty list completes at once: progress goes to 100, nothing is awaited, and
        // acquisition returns to collectStatus. kernelEventOccurred never calls this with an empty
        // list, because it checks for one first.
        if (messageList.size() == 0) {
            getPnlUpload().setProgress(100);
            waitingForAnswer = false;
            kernel.collectPlantData(collectStatus);
            return false;
        }
        // ferma il thread collectPlantData
        
        
        kernel.collectPlantData(false);
        
        // 30 è un fattore di compensazione per arrivare a 100
        getPnlUpload().setProgress(100-30 * messageList.size());
        // The progress value above uses the size before this removal. With three queued commands
        // the sends report 10, 40 and 70, and the drained list then reports 100.
        String msg = messageList.get(0).toString();
      
        messageList.remove(0);

        // Only a successful send arms waitingForAnswer. If the kernel refuses the command, it has
        // already been taken off the queue, the failure is printed to the console, the rest of
        // the queue is dropped and acquisition returns to collectStatus.
        if (kernel.sendCommand(msg)) {
            waitingForAnswer = true;
        } else {
            System.out.println(message.getString("imp")+msg);
            messageList.clear();
            kernel.collectPlantData(collectStatus);
        }
        // True means a command was taken from the list, whether or not the kernel accepted it.
        // False is returned only for an empty list.
        return true;
    }

    public PnlUpload getPnlUpload() 
    {
        return pnlUpload;
    }

    // Applica ai controlli del dialogo porte le risposte PT e WB della scheda
    public void execCommand (TestCmd cmd)
    {
      int comboVal;
      String protocol;

      // A PT reply carries the port number in TOKEN2. TOKEN3 and TOKEN4 are 1-based and shifted
      // down by one, TOKEN5 to TOKEN7 are used as 0-based combo indexes, and TOKEN8 is copied as
      // text. Any other port number sets nothing but still saves.
      if (cmd.getValue("MESSAGE_TYPE").equals("PT")) 
      {
        protocol = cmd.getValue("TOKEN2");

        if (protocol.equals("1")) 
        {
            // The speed is parsed outside any try block, so a missing or non-numeric TOKEN3 throws
            // out of execCommand before the other fields, the save or the validate run.
            comboVal = (Integer.parseInt(cmd.getValue("TOKEN3"))) - 1;
            dlgComConfig.comboCOM1Speed.setSelectedIndex(comboVal);

            try {
                    // For COM1, protocol 1 selects index 0, 2 selects index 1, and 3 or more
                    // selects index 2. A bad token leaves the combo unchanged, because each field
                    // is parsed in its own try.
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN4"))) - 1;

                    // Trasforma la lista ottenuta dalla risposta per adattarla a quella mostrata dal pc
                    if (comboVal < 2)
                        dlgComConfig.comboCOM1Protocol.setSelectedIndex(comboVal);
                    else
                        dlgComConfig.comboCOM1Protocol.setSelectedIndex(2);

                } catch (Exception ex) {
                }

                try {
                    // Each of the three fields is wrapped on its own, so a bad token or an
                    // out-of-range index skips only that combo and the next one is still read.
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN5")));
                    dlgComConfig.comboCOM1NumBits.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN6")));
                    dlgComConfig.comboCOM1Parity.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN7")));
                    dlgComConfig.comboCOM1StopBits.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                // The timeout is copied as received, without parsing.
                dlgComConfig.txtCOM1MasterTimeout.setText(cmd.getValue("TOKEN8"));

            } 
            else if (protocol.equals("2")) 
            {
                comboVal = (Integer.parseInt(cmd.getValue("TOKEN3"))) - 1;
                dlgComConfig.comboCOM2Speed.setSelectedIndex(comboVal);

                try {
                    // For COM2, protocol values of 3 or more leave the protocol combo unchanged
                    // instead of mapping to a third entry as COM1 does.
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN4"))) - 1;
                    if (comboVal < 2) {
                        dlgComConfig.comboCOM2Protocol.setSelectedIndex(comboVal);
                    }
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN5")));
                    dlgComConfig.comboCOM2NumBits.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN6")));
                    dlgComConfig.comboCOM2Parity.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }                

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN7")));
                    dlgComConfig.comboCOM2StopBits.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                dlgComConfig.txtCOM2MasterTimeout.setText(cmd.getValue("TOKEN8"));

            } 
            else if (protocol.equals("3")) 
            {
                // Handled in the same way as COM2, including the speed parse outside any try and
                // the protocol ignored from 3 upward.
                comboVal = (Integer.parseInt(cmd.getValue("TOKEN3"))) - 1;
                dlgComConfig.comboCOM3Speed.setSelectedIndex(comboVal);

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN4"))) - 1;
                    if (comboVal < 2) {
                        dlgComConfig.comboCOM3Protocol.setSelectedIndex(comboVal);
                    }
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN5")));
                    dlgComConfig.comboCOM3NumBits.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN6")));
                    dlgComConfig.comboCOM3Parity.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                try {
                    comboVal = (Integer.parseInt(cmd.getValue("TOKEN7")));
                    dlgComConfig.comboCOM3StopBits.setSelectedIndex(comboVal);
                } catch (Exception ex) {
                }

                dlgComConfig.txtCOM3MasterTimeout.setText(cmd.getValue("TOKEN8"));
            }

            // Values loaded from the board are written to the project at once. The dialog's change
            // flag is then cleared, so this load is not counted as a user edit.
            saveComParameters();
            dlgComConfig.fieldChanged = false;

        } 
        else if (cmd.getValue("MESSAGE_TYPE").equals("WB")) 
        {
            String val;
            val = cmd.getValue("TOKEN2");
            dlgComConfig.txtEtherIPAddress.setText(val);
            val = cmd.getValue("TOKEN3");
            dlgComConfig.txtEtherSubnetMask.setText(val);
            val = cmd.getValue("TOKEN4");
            dlgComConfig.txtEtherGateway.setText(val);
            val = cmd.getValue("TOKEN5");
            dlgComConfig.txtEtherMacAddr.setText(val);

            // Here the flag is cleared before the save, the reverse of the PT branch. Since
            // saveComParameters only reads the fields, the result is the same.
            dlgComConfig.fieldChanged = false;
            saveComParameters();
        }
       
        // Runs for every reply, including message types other than PT and WB, which change nothing
        // else.
        dlgComConfig.validate();
    }

    /**
     * Returns the kernel most recently set, by the constructor or by setKernel.
     */
    public IKernel getKernel() {
        return kernel;
    }
}
