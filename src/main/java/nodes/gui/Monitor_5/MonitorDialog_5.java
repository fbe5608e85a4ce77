/*
 * Swing dialog that edits a monitor menu as a JTree. Each tree node holds a MonitorBaseItem, which
 * is a menu, a variable or a touch variable, and the dialog also carries four chrono tabs.
 * Clicking a node makes it selectedNode and copies its item into the editor panels; document, item
 * and action listeners then write each edit straight back into that item and raise dataChanged or,
 * for simulation fields, simDataChanged. The board given to setBoardType decides the menu and
 * variable limits and the count label, and on the three mPID3 boards it keeps new root children in
 * front of the first root menu through configMenuIndex. Callers set the board and the tree model,
 * call showDialog, then read getReturnStatus, the two change flags and getTreeModel; OK closes the
 * dialog only when checkTree accepts the numeric fields of every Variable node.
 */
package nodes.gui.Monitor_5;

import Util.FieldChecker;

import ValnoVik.AppOptions;
import ValnoVik.ValnoVikApp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.devices.MonitorNode_2;
import nodes.devices.MonitorNode_4;
import nodes.devices.MonitorVars.MonitorBaseItem;
import nodes.devices.MonitorVars.MonitorBaseItem.monitor4Types;
import nodes.devices.MonitorVars.MonitorLeafItem;
import nodes.devices.MonitorVars.MonitorMenuItem;
import nodes.devices.MonitorVars.MonitorSingleVariableItem;
import nodes.devices.MonitorVars.MonitorTouchVariable;
import nodes.gui.Monitor_2_ProgramSelection_Dialog;
import nodes.gui.Monitor_4.ItemPopup;
import nodes.gui.PanelChrono;

/**
 * All listeners run on the Swing event thread and share the fields below without locking.
 * ActionListener is implemented so that initFieldListeners can register this dialog on the
 * sub-variable, mini-field and icon controls.
 */
public class MonitorDialog_5 extends javax.swing.JDialog implements ActionListener {

    /**
     * Size of pnlChronoArray. The constructor fills it with one panel per chrono.
     */
    public static final int NUM_OF_CHRONO = 4;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /**
     * Starts as RET_CANCEL and becomes RET_OK only in the OK handler, after checkTree passes.
     * Cancel sets RET_CANCEL again, and closing the window leaves the value unchanged.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * Receives the tree and this dialog when it is built. showPopup prepares it for each node
     * through setupMenu before showing it.
     */
    private ItemPopup itemPopupMenu;
    /**
     * Node whose item the editor fields mirror and write into. It is null until the first click or
     * addNode, and most field listeners dereference it. It must therefore be set before any field
     * text changes, and before setItemView fills the fields; otherwise the values would land in
     * the previous node.
     */
    DefaultMutableTreeNode selectedNode;
    /**
     * Slot i holds the panel shown in the tab titled with the crono message and i + 1, so slot 0
     * appears as tab 1.
     */
    public PanelChrono[] pnlChronoArray = new PanelChrono[NUM_OF_CHRONO];
    /**
     * Raised by these edits: the label, limit, step, default and program fields, the data and
     * binary type combos, the password combos, the use-states box, the chrono fields, and adding,
     * removing or pasting nodes. No code in this class sets it back to false.
     */
    private boolean dataChanged = false;
    /**
     * Kept apart from dataChanged. Only the simulation type combo and the amplitude, offset and
     * period fields raise it.
     */
    private boolean simDataChanged = false;
    /**
     * These counters and nOfVars are filled by getLeafList, which only adds to them, so every full
     * recount zeroes both first. The root is not counted, and touch variables are never counted.
     */
    private int nOfMenus = 0;
    private int nOfVars = 0;

    /**
     * Bundle for the tab titles, loaded in initChronoPanels for the language and country held in
     * AppOptions.
     */
    ResourceBundle message;
    Locale currentLocale;
    /**
     * Null until setBoardType is called. addNode, removeNode, moveNode, pasteTree,
     * updateNofVarsLabel and therefore showDialog all call board.equals, so the board must be set
     * before any of them runs.
     */
    private BoardType board;
    /**
     * Used only on mPID3 boards: the root index before which new root children are inserted.
     * addNode raises it by one per root insert, and recalcConfigMenuIndex resets it to the first
     * root child holding a menu. It stays 0 until one of these runs.
     */
    int configMenuIndex = 0;

    /**
     * The build order matters. initComponents creates every widget the later steps use, and
     * createDefaultTree clears the sample root before any field listener exists.
     * initFieldListeners needs the finished fields. initChronoPanels must come last because it
     * moves the finished content pane into the first tab.
     */
    public MonitorDialog_5(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        initComponents();
        // With this on, the setSelectionPath calls in moveNode and addNode also expand the
        // ancestors of the chosen node.
        treeMenu.setExpandsSelectedPaths(true);
        itemPopupMenu = new ItemPopup(treeMenu, this);
        createDefaultTree();
        setupContextMenu();
        initFieldListeners();
        initChronoPanels();
    }

    /**
     * Builds the chrono panels of pnlChronoArray and shows each in a tab beside the menu editor.
     * The blocks fill and read their fields; an edit there sets dataChanged like the other fields.
     */
    private void initChronoPanels() {
        // LoadOptions fills the language and country read on the next line; they serve only to
        // pick the locale of the tab titles.
        AppOptions options = new AppOptions();
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        // One listener is shared by every chrono field. Any insert, removal or attribute change in
        // those fields sets dataChanged.
        DocumentListener changeListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                dataChanged = true;
            }

            public void removeUpdate(DocumentEvent e) {
                dataChanged = true;
            }

            public void insertUpdate(DocumentEvent e) {
                dataChanged = true;
            }
        };
        JTabbedPane tabs = new JTabbedPane();
        // getContentPane still holds the editor laid out by initComponents. It becomes the first
        // tab, and the tabbed pane then takes its place as the content pane.
        tabs.addTab(message.getString("monitorMenu"), getContentPane());
        for (int i = 0; i < NUM_OF_CHRONO; i++) {
            PanelChrono pnl = new PanelChrono();
            // Only these eleven text fields of each panel get the change listener.
            JTextField[] fields = {pnl.txtLang1, pnl.txtLang2, pnl.txtMin, pnl.txtMax, pnl.txtStep, pnl.txtL1Winter,
                pnl.txtL2Winter, pnl.txtL3Winter, pnl.txtL1Summer, pnl.txtL2Summer, pnl.txtL3Summer};
            for (JTextField field : fields) {
                field.getDocument().addDocumentListener(changeListener);
            }
            pnlChronoArray[i] = pnl;
            // Titles use a 1-based number: the loop index 0 gives tab 1 and index 3 gives tab 4.
            tabs.addTab(message.getString("crono") + " " + (i + 1), pnlChronoArray[i]);
        }
        setContentPane(tabs);
        // Packed a second time because wrapping the editor in tabs changes the preferred size
        // computed by the first pack.
        pack();
    }

    /**
     * Creates every widget, sets its text, font, colour or icon from the resource map, and builds
     * the GroupLayout of each panel. It wires buttons, combos and checkboxes to the handlers
     * below; the text field document listeners are added later by initFieldListeners.
     */
    private void initComponents() {

        jCheckBox1 = new JCheckBox();
        jScrollPane1 = new JScrollPane();
        treeMenu = new JTree();
        jPanel1 = new JPanel();
        lblAddress = new JLabel();
        txtAddress = new JTextField();
        indexLabel = new JLabel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        txtLabel = new JTextField();
        txtLabel2 = new JTextField();
        chkPasswordProtected = new JCheckBox();
        txtProgram = new JTextField();
        btnEditProgram = new JButton();
        jLabel7 = new JLabel();
        chkShowValueInTile = new JCheckBox();
        btnCancel = new JButton();
        btnOK = new JButton();
        jPanel3 = new JPanel();
        comboPwd1 = new JComboBox<>();
        comboPwd2 = new JComboBox<>();
        comboPwd3 = new JComboBox<>();
        comboPwd4 = new JComboBox<>();
        comboPwd5 = new JComboBox<>();
        comboPwd6 = new JComboBox<>();
        jPanel4 = new JPanel();
        btnUp = new JButton();
        btnDown = new JButton();
        chkUseStates = new JCheckBox();
        lblNofVars = new JLabel();
        pnlVariable = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        txtMinVal = new JTextField();
        txtMaxVal = new JTextField();
        txtStep = new JTextField();
        txtDefVal = new JTextField();
        comboDataType = new JComboBox<>();
        jLabel8 = new JLabel();
        comboBinaryType = new JComboBox<>();
        chkUseIco1 = new JCheckBox();
        chkUseSubVar = new JCheckBox();
        comboIconType1 = new JComboBox<>();
        chkUseIco2 = new JCheckBox();
        comboIconType2 = new JComboBox<>();
        chkUseIco3 = new JCheckBox();
        comboIconType3 = new JComboBox<>();
        comboIconType4 = new JComboBox<>();
        chkUseIco4 = new JCheckBox();
        chkUseIco5 = new JCheckBox();
        comboIconType5 = new JComboBox<>();
        chkDisplayMiniField = new JCheckBox();
        comboIconOutput1 = new JComboBox<>();
        comboIconOutput2 = new JComboBox<>();
        comboIconOutput3 = new JComboBox<>();
        comboIconOutput4 = new JComboBox<>();
        comboIconOutput5 = new JComboBox<>();
        pnlSimulation = new JPanel();
        jLabel9 = new JLabel();
        comboSimType = new JComboBox<>();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        txtSimOffset = new JTextField();
        txtSimAmplitude = new JTextField();
        txtSimPeriod = new JTextField();

        // Label, field, icon and border texts all come from the Swing Application Framework
        // resource map for this class, keyed by component name.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ValnoVik.ValnoVikApp.class).getContext().getResourceMap(MonitorDialog_5.class);
        jCheckBox1.setText(resourceMap.getString("jCheckBox1.text")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N

        // The window close button only disposes the dialog. returnStatus keeps its last value,
        // which is RET_CANCEL unless an earlier OK succeeded.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        treeMenu.setName("treeMenu"); // NOI18N
        // Root handles let the user collapse and expand the top-level menus.
        treeMenu.setShowsRootHandles(true);
        jScrollPane1.setViewportView(treeMenu);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel1.setName("jPanel1"); // NOI18N

        lblAddress.setText(resourceMap.getString("lblAddress.text")); // NOI18N
        lblAddress.setName("lblAddress"); // NOI18N

        txtAddress.setColumns(5);
        txtAddress.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtAddress.setText(resourceMap.getString("txtAddress.text")); // NOI18N
        txtAddress.setName("txtAddress"); // NOI18N

        indexLabel.setFont(resourceMap.getFont("indexLabel.font")); // NOI18N
        indexLabel.setForeground(resourceMap.getColor("indexLabel.foreground")); // NOI18N
        indexLabel.setText(resourceMap.getString("indexLabel.text")); // NOI18N
        indexLabel.setName("indexLabel"); // NOI18N

        // The address row and the index label sit in two overlapping groups of one parallel group,
        // so the label floats above the address field.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblAddress)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 84, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(130, Short.MAX_VALUE))
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGap(159, 159, 159)
                                        .addComponent(indexLabel)
                                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap(44, Short.MAX_VALUE)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblAddress)
                                        .addComponent(txtAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGap(13, 13, 13)
                                        .addComponent(indexLabel)
                                        .addContainerGap(46, Short.MAX_VALUE)))
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel2.setName("jPanel2"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        txtLabel.setColumns(10);
        txtLabel.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtLabel.setText(resourceMap.getString("txtLabel.text")); // NOI18N
        txtLabel.setName("txtLabel"); // NOI18N

        txtLabel2.setColumns(10);
        txtLabel2.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtLabel2.setText(resourceMap.getString("txtLabel2.text")); // NOI18N
        txtLabel2.setName("txtLabel2"); // NOI18N

        chkPasswordProtected.setText(resourceMap.getString("chkPasswordProtected.text")); // NOI18N
        chkPasswordProtected.setName("chkPasswordProtected"); // NOI18N
        chkPasswordProtected.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkPasswordProtectedItemStateChanged(evt);
            }
        });

        txtProgram.setColumns(5);
        txtProgram.setText(resourceMap.getString("txtProgram.text")); // NOI18N
        txtProgram.setName("txtProgram"); // NOI18N

        btnEditProgram.setText(resourceMap.getString("btnEditProgram.text")); // NOI18N
        btnEditProgram.setName("btnEditProgram"); // NOI18N
        btnEditProgram.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditProgramActionPerformed(evt);
            }
        });

        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        chkShowValueInTile.setText(resourceMap.getString("chkShowValueInTile.text")); // NOI18N
        chkShowValueInTile.setName("chkShowValueInTile"); // NOI18N

        // Label fields come first, with the show-value box beside the first one. Below them are
        // the password box and the program field with its edit button.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(chkPasswordProtected)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel1)
                                                        .addComponent(jLabel7))
                                                .addGap(18, 18, 18)
                                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                                .addComponent(txtLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 124, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(chkShowValueInTile))
                                                        .addComponent(txtLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 124, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                                .addComponent(txtProgram, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(btnEditProgram)))))
                                .addContainerGap(248, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(txtLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(chkShowValueInTile))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(txtLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chkPasswordProtected)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel7)
                                        .addComponent(btnEditProgram)
                                        .addComponent(txtProgram, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnCancel.setIcon(resourceMap.getIcon("btnCancel.icon")); // NOI18N
        btnCancel.setText(resourceMap.getString("btnCancel.text")); // NOI18N
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOK.setIcon(resourceMap.getIcon("btnOK.icon")); // NOI18N
        btnOK.setText(resourceMap.getString("btnOK.text")); // NOI18N
        btnOK.setName("btnOK"); // NOI18N
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel3.border.title"))); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N

        // All six password combos offer the same four key names. A selection in any of them only
        // sets dataChanged.
        comboPwd1.setModel(new DefaultComboBoxModel<>(new String[] {"Menu", "Up", "Cancel", "Down"}));
        comboPwd1.setName("comboPwd1"); // NOI18N
        comboPwd1.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd1ItemStateChanged(evt);
            }
        });

        comboPwd2.setModel(new DefaultComboBoxModel<>(new String[] {"Menu", "Up", "Cancel", "Down"}));
        comboPwd2.setName("comboPwd2"); // NOI18N
        comboPwd2.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd2ItemStateChanged(evt);
            }
        });

        comboPwd3.setModel(new DefaultComboBoxModel<>(new String[] {"Menu", "Up", "Cancel", "Down"}));
        comboPwd3.setName("comboPwd3"); // NOI18N
        comboPwd3.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd3ItemStateChanged(evt);
            }
        });

        comboPwd4.setModel(new DefaultComboBoxModel<>(new String[] {"Menu", "Up", "Cancel", "Down"}));
        comboPwd4.setName("comboPwd4"); // NOI18N
        comboPwd4.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd4ItemStateChanged(evt);
            }
        });

        comboPwd5.setModel(new DefaultComboBoxModel<>(new String[] {"Menu", "Up", "Cancel", "Down"}));
        comboPwd5.setName("comboPwd5"); // NOI18N
        comboPwd5.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd5ItemStateChanged(evt);
            }
        });

        comboPwd6.setModel(new DefaultComboBoxModel<>(new String[] {"Menu", "Up", "Cancel", "Down"}));
        comboPwd6.setName("comboPwd6"); // NOI18N
        comboPwd6.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd6ItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(comboPwd1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(comboPwd2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(comboPwd3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(comboPwd4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(comboPwd5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(comboPwd6, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(416, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(comboPwd1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboPwd2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboPwd3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboPwd4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboPwd5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboPwd6, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel4.setName("jPanel4"); // NOI18N

        btnUp.setText(resourceMap.getString("btnUp.text")); // NOI18N
        // Up and Down start disabled; setItemView enables them for any non-root node it shows.
        btnUp.setEnabled(false);
        btnUp.setName("btnUp"); // NOI18N
        btnUp.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpActionPerformed(evt);
            }
        });

        btnDown.setText(resourceMap.getString("btnDown.text")); // NOI18N
        btnDown.setEnabled(false);
        btnDown.setName("btnDown"); // NOI18N
        btnDown.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDownActionPerformed(evt);
            }
        });

        chkUseStates.setText(resourceMap.getString("chkUseStates.text")); // NOI18N
        chkUseStates.setName("chkUseStates"); // NOI18N
        // The use-states box only sets dataChanged.
        chkUseStates.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkUseStatesActionPerformed(evt);
            }
        });

        lblNofVars.setText(resourceMap.getString("lblNofVars.text")); // NOI18N
        lblNofVars.setName("lblNofVars"); // NOI18N

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(chkUseStates)
                                .addGap(18, 18, 18)
                                .addComponent(lblNofVars)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 259, Short.MAX_VALUE)
                                .addComponent(btnUp, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(btnDown)
                                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnDown)
                                        .addComponent(btnUp)
                                        .addComponent(chkUseStates)
                                        .addComponent(lblNofVars))
                                .addContainerGap(41, Short.MAX_VALUE))
        );

        pnlVariable.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        pnlVariable.setName("pnlVariable"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        txtMinVal.setColumns(10);
        txtMinVal.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtMinVal.setText(resourceMap.getString("txtMinVal.text")); // NOI18N
        txtMinVal.setName("txtMinVal"); // NOI18N

        txtMaxVal.setColumns(10);
        txtMaxVal.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtMaxVal.setText(resourceMap.getString("txtMaxVal.text")); // NOI18N
        txtMaxVal.setName("txtMaxVal"); // NOI18N

        txtStep.setColumns(10);
        txtStep.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtStep.setText(resourceMap.getString("txtStep.text")); // NOI18N
        txtStep.setName("txtStep"); // NOI18N

        txtDefVal.setColumns(10);
        txtDefVal.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtDefVal.setText(resourceMap.getString("txtDefVal.text")); // NOI18N
        txtDefVal.setName("txtDefVal"); // NOI18N

        // The position in this list is what comboDataTypeItemStateChanged stores as dataType and
        // what setItemView selects back. Reordering the entries therefore changes the meaning of
        // values already stored in items.
        comboDataType.setModel(new DefaultComboBoxModel<>(new String[] {"Normale", "Intera", "Off/On", "Man/Auto", "Inv/Est", "Ok/All"}));
        comboDataType.setName("comboDataType"); // NOI18N
        comboDataType.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboDataTypeItemStateChanged(evt);
            }
        });

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // The index here is likewise stored as binaryType and selected back by setItemView.
        comboBinaryType.setModel(new DefaultComboBoxModel<>(new String[] {"Off-On", "Inverno-Estate", "Manuale-Automatico", "Ok-Allarme"}));
        comboBinaryType.setName("comboBinaryType"); // NOI18N
        comboBinaryType.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBinaryTypeItemStateChanged(evt);
            }
        });

        chkUseIco1.setText(resourceMap.getString("chkUseIco1.text")); // NOI18N
        chkUseIco1.setName("chkUseIco1"); // NOI18N

        chkUseSubVar.setText(resourceMap.getString("chkUseSubVar.text")); // NOI18N
        chkUseSubVar.setName("chkUseSubVar"); // NOI18N

        // The first icon list ends with a blank entry that the other four lists lack, so it has 27
        // positions against their 26.
        comboIconType1.setModel(new DefaultComboBoxModel<>(new String[] {"ON", "Check", "Cancel", "Clock", "Sync", "List", "Droplet", "Warning", "Down", "Up", "Head", "WiFi", "Hand", "Usb", "Snow", "Fire", "Wind", "RoundCheck", "RoundCanc", "Home", "RoundUp", "RoundDown", "Gear", "Thermo", "Right", "Left", " "}));
        comboIconType1.setName("comboIconType1"); // NOI18N

        chkUseIco2.setText(resourceMap.getString("chkUseIco2.text")); // NOI18N
        chkUseIco2.setName("chkUseIco2"); // NOI18N

        comboIconType2.setModel(new DefaultComboBoxModel<>(new String[] {"ON", "Check", "Cancel", "Clock", "Sync", "List", "Droplet", "Warning", "Down", "Up", "Head", "WiFi", "Hand", "Usb", "Snow", "Fire", "Wind", "RoundCheck", "RoundCanc", "Home", "RoundUp", "RoundDown", "Gear", "Thermo", "Right", "Left"}));
        comboIconType2.setName("comboIconType2"); // NOI18N

        chkUseIco3.setText(resourceMap.getString("chkUseIco3.text")); // NOI18N
        chkUseIco3.setName("chkUseIco3"); // NOI18N

        comboIconType3.setModel(new DefaultComboBoxModel<>(new String[] {"ON", "Check", "Cancel", "Clock", "Sync", "List", "Droplet", "Warning", "Down", "Up", "Head", "WiFi", "Hand", "Usb", "Snow", "Fire", "Wind", "RoundCheck", "RoundCanc", "Home", "RoundUp", "RoundDown", "Gear", "Thermo", "Right", "Left"}));
        comboIconType3.setName("comboIconType3"); // NOI18N

        comboIconType4.setModel(new DefaultComboBoxModel<>(new String[] {"ON", "Check", "Cancel", "Clock", "Sync", "List", "Droplet", "Warning", "Down", "Up", "Head", "WiFi", "Hand", "Usb", "Snow", "Fire", "Wind", "RoundCheck", "RoundCanc", "Home", "RoundUp", "RoundDown", "Gear", "Thermo", "Right", "Left"}));
        comboIconType4.setName("comboIconType4"); // NOI18N

        chkUseIco4.setText(resourceMap.getString("chkUseIco4.text")); // NOI18N
        chkUseIco4.setName("chkUseIco4"); // NOI18N

        chkUseIco5.setText(resourceMap.getString("chkUseIco5.text")); // NOI18N
        chkUseIco5.setName("chkUseIco5"); // NOI18N

        comboIconType5.setModel(new DefaultComboBoxModel<>(new String[] {"ON", "Check", "Cancel", "Clock", "Sync", "List", "Droplet", "Warning", "Down", "Up", "Head", "WiFi", "Hand", "Usb", "Snow", "Fire", "Wind", "RoundCheck", "RoundCanc", "Home", "RoundUp", "RoundDown", "Gear", "Thermo", "Right", "Left"}));
        comboIconType5.setName("comboIconType5"); // NOI18N

        chkDisplayMiniField.setText(resourceMap.getString("chkDisplayMiniField.text")); // NOI18N
        chkDisplayMiniField.setName("chkDisplayMiniField"); // NOI18N

        // Index 0 stands for a false IconsAsOutput flag and index 1 for a true one, as setItemView
        // maps them.
        comboIconOutput1.setModel(new DefaultComboBoxModel<>(new String[] {"Read", "Write"}));
        comboIconOutput1.setName("comboIconOutput1"); // NOI18N

        comboIconOutput2.setModel(new DefaultComboBoxModel<>(new String[] {"Read", "Write"}));
        comboIconOutput2.setName("comboIconOutput2"); // NOI18N

        comboIconOutput3.setModel(new DefaultComboBoxModel<>(new String[] {"Read", "Write"}));
        comboIconOutput3.setName("comboIconOutput3"); // NOI18N

        comboIconOutput4.setModel(new DefaultComboBoxModel<>(new String[] {"Read", "Write"}));
        comboIconOutput4.setName("comboIconOutput4"); // NOI18N

        comboIconOutput5.setModel(new DefaultComboBoxModel<>(new String[] {"Read", "Write"}));
        comboIconOutput5.setName("comboIconOutput5"); // NOI18N

        javax.swing.GroupLayout pnlVariableLayout = new javax.swing.GroupLayout(pnlVariable);
        pnlVariable.setLayout(pnlVariableLayout);
        pnlVariableLayout.setHorizontalGroup(
                pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel3)
                                                        .addComponent(jLabel4)
                                                        .addComponent(jLabel5)
                                                        .addComponent(jLabel6)
                                                        .addComponent(jLabel8))
                                                .addGap(18, 18, 18)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                                        .addComponent(comboBinaryType, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                                                        .addComponent(comboDataType, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(txtMaxVal, javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(txtMinVal, javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(txtDefVal, javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(txtStep, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(chkDisplayMiniField)
                                        .addComponent(chkUseSubVar))
                                .addGap(18, 18, 18)
                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(chkUseIco3)
                                        .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                                .addComponent(comboIconOutput3, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(comboIconType3, javax.swing.GroupLayout.Alignment.LEADING, 0, 79, Short.MAX_VALUE))
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                                                .addComponent(comboIconOutput2, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(comboIconType2, javax.swing.GroupLayout.Alignment.LEADING, 0, 79, Short.MAX_VALUE)
                                                                .addComponent(chkUseIco2, javax.swing.GroupLayout.Alignment.LEADING)
                                                                .addComponent(comboIconOutput1, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(comboIconType1, javax.swing.GroupLayout.Alignment.LEADING, 0, 79, Short.MAX_VALUE))
                                                        .addComponent(chkUseIco1))
                                                .addGap(54, 54, 54)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(comboIconType4, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                .addComponent(comboIconOutput5, 0, 107, Short.MAX_VALUE)
                                                                .addComponent(comboIconOutput4, 0, 107, Short.MAX_VALUE)
                                                                .addComponent(chkUseIco4)
                                                                .addComponent(comboIconType5, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(chkUseIco5)))))
                                .addContainerGap(123, Short.MAX_VALUE))
        );
        pnlVariableLayout.setVerticalGroup(
                pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlVariableLayout.createSequentialGroup()
                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel3)
                                                        .addComponent(txtMinVal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel4)
                                                        .addComponent(txtMaxVal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(comboIconType1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(comboIconType4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(chkUseIco1))
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(chkUseIco4)))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel5)
                                                        .addComponent(txtStep, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(comboIconOutput1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel6)
                                                        .addComponent(txtDefVal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(chkUseIco2))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel8)
                                                        .addComponent(comboDataType, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addComponent(comboIconOutput4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                .addGroup(pnlVariableLayout.createSequentialGroup()
                                                                        .addGap(24, 24, 24)
                                                                        .addComponent(comboIconType5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                .addComponent(chkUseIco5))
                                                        .addComponent(comboIconType2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGap(3, 3, 3)))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(comboBinaryType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(comboIconOutput2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(pnlVariableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                                .addComponent(chkUseSubVar)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                .addComponent(chkDisplayMiniField))
                                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                                .addGap(24, 24, 24)
                                                                .addComponent(comboIconType3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(chkUseIco3))
                                                .addGap(3, 3, 3)
                                                .addComponent(comboIconOutput3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGroup(pnlVariableLayout.createSequentialGroup()
                                                .addComponent(comboIconOutput5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addContainerGap())))
        );

        pnlSimulation.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnlSimulation.border.title"))); // NOI18N
        pnlSimulation.setName("pnlSimulation"); // NOI18N

        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        // The index here is stored as sim_type by comboSimTypeItemStateChanged.
        comboSimType.setModel(new DefaultComboBoxModel<>(new String[] {"Costant", "Triangle", "SawTooth 1", "SawTooth 2", "Square", "Sinusoidal"}));
        comboSimType.setName("comboSimType"); // NOI18N
        comboSimType.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboSimTypeItemStateChanged(evt);
            }
        });

        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N

        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N

        txtSimOffset.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtSimOffset.setText(resourceMap.getString("txtSimOffset.text")); // NOI18N
        txtSimOffset.setName("txtSimOffset"); // NOI18N

        txtSimAmplitude.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtSimAmplitude.setText(resourceMap.getString("txtSimAmplitude.text")); // NOI18N
        txtSimAmplitude.setName("txtSimAmplitude"); // NOI18N

        txtSimPeriod.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtSimPeriod.setText(resourceMap.getString("txtSimPeriod.text")); // NOI18N
        txtSimPeriod.setName("txtSimPeriod"); // NOI18N

        javax.swing.GroupLayout pnlSimulationLayout = new javax.swing.GroupLayout(pnlSimulation);
        pnlSimulation.setLayout(pnlSimulationLayout);
        pnlSimulationLayout.setHorizontalGroup(
                pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlSimulationLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel10)
                                        .addComponent(jLabel9))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addComponent(txtSimAmplitude)
                                        .addComponent(comboSimType, 0, 114, Short.MAX_VALUE))
                                .addGap(18, 18, 18)
                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addGroup(pnlSimulationLayout.createSequentialGroup()
                                                .addComponent(jLabel11)
                                                .addGap(18, 18, 18)
                                                .addComponent(txtSimOffset))
                                        .addGroup(pnlSimulationLayout.createSequentialGroup()
                                                .addComponent(jLabel12)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(txtSimPeriod, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(234, Short.MAX_VALUE))
        );
        pnlSimulationLayout.setVerticalGroup(
                pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlSimulationLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(pnlSimulationLayout.createSequentialGroup()
                                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel11)
                                                        .addComponent(txtSimOffset, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGap(18, 18, 18)
                                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel12)
                                                        .addComponent(txtSimPeriod, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addGroup(pnlSimulationLayout.createSequentialGroup()
                                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel9)
                                                        .addComponent(comboSimType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGap(18, 18, 18)
                                                .addGroup(pnlSimulationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel10)
                                                        .addComponent(txtSimAmplitude, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap(153, Short.MAX_VALUE))
        );

        // Main editor layout. The tree and the address panel are on the left. The label, variable,
        // simulation and state panels are stacked on the right. The password combos and the OK and
        // Cancel buttons run along the bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                                                        .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(pnlSimulation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(pnlVariable, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(btnOK)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnCancel))
                                        .addComponent(jPanel3, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(pnlVariable, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(pnlSimulation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 639, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancel)
                                        .addComponent(btnOK))
                                .addContainerGap())
        );

        // Sizes the dialog to these preferred sizes; initChronoPanels packs again once the tabs
        // wrap it.
        pack();
    }

    /**
     * checkTree runs first. On failure it has already shown its error, and the dialog stays open
     * with returnStatus unchanged.
     */
    private void btnOKActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnOKActionPerformed
        if(!checkTree())
            return;
        
        returnStatus=RET_OK;
        // Hiding rather than disposing lets a blocked showDialog call return while the tree model
        // and the flags stay readable.
        setVisible(false);
    }//GEN-LAST:event_btnOKActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnCancelActionPerformed
        // Nothing is rolled back: every edit was already written into the items as it was typed or
        // chosen.
        returnStatus = RET_CANCEL;
        setVisible(false);
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * JComboBox item listeners fire for both the deselection and the selection, so one change sets
     * the flag twice, which has no further effect on a boolean.
     */
    private void comboPwd1ItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboPwd1ItemStateChanged
        dataChanged = true;
    }//GEN-LAST:event_comboPwd1ItemStateChanged

    private void comboPwd2ItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboPwd2ItemStateChanged
        dataChanged = true;
    }//GEN-LAST:event_comboPwd2ItemStateChanged

    private void comboPwd3ItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboPwd3ItemStateChanged
        dataChanged = true;
    }//GEN-LAST:event_comboPwd3ItemStateChanged

    private void comboPwd4ItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboPwd4ItemStateChanged
        dataChanged = true;
    }//GEN-LAST:event_comboPwd4ItemStateChanged

    private void comboPwd5ItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboPwd5ItemStateChanged
        dataChanged = true;
    }//GEN-LAST:event_comboPwd5ItemStateChanged

    private void comboPwd6ItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboPwd6ItemStateChanged
        dataChanged = true;
    }//GEN-LAST:event_comboPwd6ItemStateChanged

    /**
     * Stores the box state in the selected menu item. setItemView calls setSelected only for
     * menus, after making that menu selectedNode, and a checkbox fires this only when its state
     * actually changes, so the cast matches on that path. A null selectedNode would throw here.
     */
    private void chkPasswordProtectedItemStateChanged(ItemEvent evt){//GEN-FIRST:event_chkPasswordProtectedItemStateChanged
        ((MonitorMenuItem) selectedNode.getUserObject()).passwordProtected = chkPasswordProtected.isSelected();
    }//GEN-LAST:event_chkPasswordProtectedItemStateChanged

    private void btnUpActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnUpActionPerformed
        moveNode(true);
    }//GEN-LAST:event_btnUpActionPerformed

    private void btnDownActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnDownActionPerformed
        moveNode(false);
    }//GEN-LAST:event_btnDownActionPerformed

    /**
     * Opens the program selection dialog with the selected item's first label and current program,
     * then stores the chosen assignment as an int and shows it in txtProgram.
     */
    private void btnEditProgramActionPerformed(ActionEvent evt){//GEN-FIRST:event_btnEditProgramActionPerformed

        Monitor_2_ProgramSelection_Dialog dlg = new Monitor_2_ProgramSelection_Dialog(null, true);
        try {
            MonitorBaseItem item = (MonitorBaseItem) selectedNode.getUserObject();
            dlg.showDialog(item.label[0], item.program);

            // A non-numeric assignment throws here and leaves both program and txtProgram
            // unchanged. Setting txtProgram also runs its document listener, which parses the text
            // again and sets dataChanged.
            item.program = Integer.parseInt(dlg.getProgramAssignement());
            txtProgram.setText(dlg.getProgramAssignement());
            txtProgram.revalidate();

        } catch (Exception ex) {
            // Every failure is caught, but a message appears only when no node is selected; a
            // parse failure passes silently.
            if (selectedNode == null) {
                JOptionPane.showMessageDialog(null,
                        "Please select a node",
                        "Error",
                        JOptionPane.WARNING_MESSAGE);
            }
        }

    }//GEN-LAST:event_btnEditProgramActionPerformed

    private void chkUseStatesActionPerformed(ActionEvent evt){//GEN-FIRST:event_chkUseStatesActionPerformed
        dataChanged = true;
    }//GEN-LAST:event_chkUseStatesActionPerformed

    private void comboDataTypeItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboDataTypeItemStateChanged
        // The whole update is wrapped, so a null selectedNode, which is the case before any click,
        // is ignored without a message or a flag.
        try {
            MonitorBaseItem item = (MonitorBaseItem) (selectedNode.getUserObject());
            // The item type decides the cast. A touch variable or a variable gets the index as
            // dataType, and a menu returns before any flag is touched. This handler also runs when
            // setItemView selects the stored index, and then it writes the same value back.
            if (item.itemType == MonitorBaseItem.monitor4Types.TouchVariable)
                ((MonitorTouchVariable) (selectedNode.getUserObject())).dataType = comboDataType.getSelectedIndex();
            else if (item.itemType == MonitorBaseItem.monitor4Types.Variable)
                ((MonitorSingleVariableItem) (selectedNode.getUserObject())).dataType = comboDataType.getSelectedIndex();
            else return;

            dataChanged = true;
            // The binary type combo is enabled only at index 1. Choosing index 1 enables it; any
            // other index, for example 3, disables it.
            if (comboDataType.getSelectedIndex() != 1) {
                comboBinaryType.setEnabled(false);
            } else {
                comboBinaryType.setEnabled(true);
            }
        } catch (Exception e) {
        }
    }//GEN-LAST:event_comboDataTypeItemStateChanged

    /**
     * Stores binaryType through a MonitorSingleVariableItem cast and notifies the model so the
     * node's row is redrawn. Any exception, including a failed cast, is swallowed and no flag is
     * set.
     */
    private void comboBinaryTypeItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboBinaryTypeItemStateChanged
        try {
            ((MonitorSingleVariableItem) (selectedNode.getUserObject())).binaryType = comboBinaryType.getSelectedIndex();
            ((DefaultTreeModel) treeMenu.getModel()).nodeChanged(selectedNode);
            dataChanged = true;
        } catch (Exception e) {
        }
    }//GEN-LAST:event_comboBinaryTypeItemStateChanged

    /**
     * Follows the same pattern for sim_type but raises simDataChanged instead of dataChanged.
     */
    private void comboSimTypeItemStateChanged(ItemEvent evt){//GEN-FIRST:event_comboSimTypeItemStateChanged
        try {
            ((MonitorSingleVariableItem) (selectedNode.getUserObject())).sim_type = comboSimType.getSelectedIndex();
            ((DefaultTreeModel) treeMenu.getModel()).nodeChanged(selectedNode);
            simDataChanged = true;
        } catch (Exception e) {
        }
    }//GEN-LAST:event_comboSimTypeItemStateChanged

    /**
     * Moves the selected node one place up or down among its siblings. It shows an error when
     * nothing is selected or the node is the root. It silently does nothing when the target index
     * falls outside the siblings or, at mPID3 root level, reaches configMenuIndex.
     */
    public void moveNode(boolean moveUp) {
        int step;
        step = 1;
        DefaultMutableTreeNode parentNode = null;

        if (selectedNode == null) {
            JOptionPane.showMessageDialog(null, "No node selected", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        parentNode = (DefaultMutableTreeNode) selectedNode.getParent();
        if (parentNode == null) {
            JOptionPane.showMessageDialog(null, "Node is root", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        DefaultTreeModel dtm = (DefaultTreeModel) treeMenu.getModel();
        int childCount = parentNode.getChildCount();
        int currentNodeIndex = parentNode.getIndex(selectedNode);

        int destIndex;
        if (moveUp) {
            // Example: from index 2, moving up gives 1 and moving down gives 3.
            destIndex = currentNodeIndex - step;
        } else {
            destIndex = currentNodeIndex + step;
        }

        /* on mpid3 boards, root items cannot be moved past the config menu */
        if ((board.equals(BoardType.mPID3PT) ||
                board.equals(BoardType.mPID3PTH) ||
                board.equals(BoardType.mPID3Touch)) &&
                parentNode.isRoot())
            if (destIndex >= configMenuIndex)
                return;

        // Example: with 4 siblings, index 3 moving down gives 4 and index 0 moving up gives -1;
        // both calls return without change. At mPID3 root level with configMenuIndex 3, a node at
        // index 2 moving down is already stopped by the check above.
        if ((destIndex > childCount - 1) || (destIndex < 0)) {
            return;
        }

        // The path is captured before the move because the full reload below clears the selection.
        // The node objects stay the same, so the old path still resolves afterwards.
        TreePath path = treeMenu.getSelectionPath();
        // DefaultMutableTreeNode.insert first removes the node from its current parent, so
        // inserting under the same parent is a move. Example: in [A, B, C, D], C at 2 moving down
        // is removed, leaving [A, B, D], and is inserted at 3, giving [A, B, D, C].
        dtm.insertNodeInto(selectedNode, parentNode, destIndex);

        ((DefaultTreeModel) treeMenu.getModel()).nodeStructureChanged(parentNode);
        ((DefaultTreeModel) treeMenu.getModel()).reload(parentNode);


        // A full reload fires a structure change from the root, which collapses the tree.
        // Re-selecting the saved path re-expands its ancestors because setExpandsSelectedPaths was
        // turned on in the constructor.
        dtm.reload();
        treeMenu.setSelectionPath(path);
    }

    /**
     * Depth-first walk below parentNode. It returns the Variable items in tree order, adds one to
     * nOfMenus for each Menu and to nOfVars for each Variable, and skips every other type.
     * Children of non-menu nodes are never visited. Example: a root holding menu A with two
     * variables, then variable B, returns A's two items and B, with nOfMenus 1 and nOfVars 3.
     * Every user object must be a MonitorBaseItem, or the cast throws.
     */
    private ArrayList<MonitorSingleVariableItem> getLeafList(DefaultMutableTreeNode parentNode) {
        ArrayList<MonitorSingleVariableItem> retVal = new ArrayList<MonitorSingleVariableItem>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            MonitorBaseItem.monitor4Types nodeType = ((MonitorBaseItem) (node.getUserObject())).getType();

            if (nodeType.equals(MonitorBaseItem.monitor4Types.Menu)) {
                // The submenu's leaves are appended before the submenu is counted, so the result
                // follows tree order.
                retVal.addAll(getLeafList(node));
                nOfMenus++;
            } else if (nodeType.equals(MonitorBaseItem.monitor4Types.Variable)) {
                retVal.add(((MonitorSingleVariableItem) node.getUserObject()));
                nOfVars++;
            }
        }

        return retVal;
    }

    /**
     * Returns true when every Variable item has defVal, maxVal, minVal and step accepted by
     * FieldChecker.checkStringIsNumeric; an empty tree passes. It stops at the first failing item,
     * shows one error naming its first label and returns false. Touch variables are not collected
     * by getLeafList, so they are not checked. The walk also adds to nOfMenus and nOfVars without
     * zeroing them first.
     */
    private boolean checkTree() {
        boolean retVal = true;
        ArrayList<MonitorSingleVariableItem> leafArray =
                getLeafList((DefaultMutableTreeNode) (treeMenu.getModel().getRoot()));


        for (MonitorSingleVariableItem it : leafArray) {
            /* check default value */
            if (!FieldChecker.checkStringIsNumeric(it.defVal))
                retVal = false;
            if (!FieldChecker.checkStringIsNumeric(it.maxVal))
                retVal = false;
            if (!FieldChecker.checkStringIsNumeric(it.minVal))
                retVal = false;
            if (!FieldChecker.checkStringIsNumeric(it.step))
                retVal = false;
            // All four fields of an item are tested before the message, so a node with several bad
            // fields still produces a single error.
            if (!retVal) {
                JOptionPane.showMessageDialog(null, "Errore nei campi del nodo: " + it.label[0], "Errore", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return retVal;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Builds and shows the dialog on the Swing event thread. In this standalone run
        // setBoardType and showDialog are never called.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                MonitorDialog_5 dialog = new MonitorDialog_5(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    // Closing the dialog window ends the whole process.
                    public void windowClosing (java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
// Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton btnCancel;
    public javax.swing.JButton btnDown;
    public javax.swing.JButton btnEditProgram;
    public javax.swing.JButton btnOK;
    public javax.swing.JButton btnUp;
    public javax.swing.JCheckBox chkDisplayMiniField;
    public javax.swing.JCheckBox chkPasswordProtected;
    public javax.swing.JCheckBox chkShowValueInTile;
    public javax.swing.JCheckBox chkUseIco1;
    public javax.swing.JCheckBox chkUseIco2;
    public javax.swing.JCheckBox chkUseIco3;
    public javax.swing.JCheckBox chkUseIco4;
    public javax.swing.JCheckBox chkUseIco5;
    public javax.swing.JCheckBox chkUseStates;
    public javax.swing.JCheckBox chkUseSubVar;
    public javax.swing.JComboBox comboBinaryType;
    public javax.swing.JComboBox comboDataType;
    public javax.swing.JComboBox comboIconOutput1;
    public javax.swing.JComboBox comboIconOutput2;
    public javax.swing.JComboBox comboIconOutput3;
    public javax.swing.JComboBox comboIconOutput4;
    public javax.swing.JComboBox comboIconOutput5;
    public javax.swing.JComboBox comboIconType1;
    public javax.swing.JComboBox comboIconType2;
    public javax.swing.JComboBox comboIconType3;
    public javax.swing.JComboBox comboIconType4;
    public javax.swing.JComboBox comboIconType5;
    public javax.swing.JComboBox comboPwd1;
    public javax.swing.JComboBox comboPwd2;
    public javax.swing.JComboBox comboPwd3;
    public javax.swing.JComboBox comboPwd4;
    public javax.swing.JComboBox comboPwd5;
    public javax.swing.JComboBox comboPwd6;
    public javax.swing.JComboBox comboSimType;
    public javax.swing.JLabel indexLabel;
    public javax.swing.JCheckBox jCheckBox1;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel10;
    public javax.swing.JLabel jLabel11;
    public javax.swing.JLabel jLabel12;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JLabel jLabel3;
    public javax.swing.JLabel jLabel4;
    public javax.swing.JLabel jLabel5;
    public javax.swing.JLabel jLabel6;
    public javax.swing.JLabel jLabel7;
    public javax.swing.JLabel jLabel8;
    public javax.swing.JLabel jLabel9;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JPanel jPanel2;
    public javax.swing.JPanel jPanel3;
    public javax.swing.JPanel jPanel4;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JLabel lblAddress;
    public javax.swing.JLabel lblNofVars;
    public javax.swing.JPanel pnlSimulation;
    public javax.swing.JPanel pnlVariable;
    /**
     * Every handler casts this tree's model to DefaultTreeModel, its nodes to
     * DefaultMutableTreeNode and their user objects to MonitorBaseItem, so any model passed in
     * must keep to these types.
     */
    public javax.swing.JTree treeMenu;
    public javax.swing.JTextField txtAddress;
    public javax.swing.JTextField txtDefVal;
    public javax.swing.JTextField txtLabel;
    public javax.swing.JTextField txtLabel2;
    public javax.swing.JTextField txtMaxVal;
    public javax.swing.JTextField txtMinVal;
    public javax.swing.JTextField txtProgram;
    public javax.swing.JTextField txtSimAmplitude;
    public javax.swing.JTextField txtSimOffset;
    public javax.swing.JTextField txtSimPeriod;
    public javax.swing.JTextField txtStep;
// End of variables declaration//GEN-END:variables

    public int getReturnStatus() {
        // RET_OK only after an OK that passed checkTree; RET_CANCEL otherwise.
        return returnStatus;
    }

    /**
     * Installs one mouse listener on the tree. A left press on a row selects and shows that node;
     * a right press does the same and then opens the popup. Presses outside any row are ignored.
     */
    private void setupContextMenu() {
        MouseListener ml = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // getRowForLocation returns -1 when the press is not on a row, and then no node is
                // read.
                int selRow = treeMenu.getRowForLocation(e.getX(), e.getY());
                treeMenu.getPathForLocation(e.getX(), e.getY());
                if (selRow != -1) {
                    // showPopup calls setItemView itself, so both buttons refresh selectedNode and
                    // the editor fields before anything else happens.
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        // right mouse button
                        showPopup(e);
                    } else if (e.getButton() == MouseEvent.BUTTON1) {
                        // left mouse button
                        setItemView(e);
                    }
                }
            }
        };
        treeMenu.addMouseListener(ml);
    }

    /*
     * This methods handles item view field on the editor panel
     */
    private void setItemView(MouseEvent e) {
        // selectedNode is assigned before the fields are filled, so that the listeners fired by
        // the setText calls write into the node being shown.
        selectedNode = getSelectedNode(e);
        setItemView(selectedNode);
    }

    /**
     * Shows or hides all touch-variable-only controls together. The binary type combo is hidden
     * whatever the argument.
     */
    private void TouchVarSetVisibleItems(boolean visible) {
        comboBinaryType.setVisible(false);
        chkUseSubVar.setVisible(visible);
        chkDisplayMiniField.setVisible(visible);
        chkShowValueInTile.setVisible(visible);

        chkUseIco1.setVisible(visible);
        chkUseIco2.setVisible(visible);
        chkUseIco3.setVisible(visible);
        chkUseIco4.setVisible(visible);
        chkUseIco5.setVisible(visible);

        comboIconType1.setVisible(visible);
        comboIconType2.setVisible(visible);
        comboIconType3.setVisible(visible);
        comboIconType4.setVisible(visible);
        comboIconType5.setVisible(visible);

        comboIconOutput1.setVisible(visible);
        comboIconOutput2.setVisible(visible);
        comboIconOutput3.setVisible(visible);
        comboIconOutput4.setVisible(visible);
        comboIconOutput5.setVisible(visible);
    }

    /**
     * Copies one node's item into the editor. A menu hides the variable and simulation panels and
     * shows the password box. Variables and touch variables show the variable panel with their
     * limits, types and simulation values, and touch variables add their sub-variable, mini-field
     * and icon settings. setText and setSelectedIndex fire the field listeners, so filling the
     * fields writes the same values back into selectedNode and can set dataChanged. For that
     * reason node must already be selectedNode. A null node throws.
     */
    private void setItemView(DefaultMutableTreeNode node) {
        // The itemType field, not the Java class, picks the branch; every user object is read as a
        // MonitorBaseItem.
        MonitorBaseItem item = (MonitorBaseItem) (node.getUserObject());
        txtLabel.setText(item.label[0]);
        txtLabel2.setText(item.label[1]);
        txtProgram.setText("" + item.program);

        if (item.itemType.equals(monitor4Types.Menu)) {
            pnlVariable.setVisible(false);
            pnlSimulation.setVisible(false);
            chkPasswordProtected.setVisible(true);
            chkPasswordProtected.setSelected(((MonitorMenuItem) item).passwordProtected);

        } else if (item.itemType.equals(monitor4Types.Variable)) {
            TouchVarSetVisibleItems(false);
            chkPasswordProtected.setVisible(false);
            pnlVariable.setVisible(true);
            // The simulation panel shows only when the step parses to a non-zero number. "0.5"
            // shows it, "0" hides it, and an empty or non-numeric step throws and hides it.
            Double stepAsNumber;
            try {
                stepAsNumber = Double.parseDouble(((MonitorSingleVariableItem) item).step);
                if (stepAsNumber != 0)
                    pnlSimulation.setVisible(true);
                else
                    pnlSimulation.setVisible(false);
            } catch (Exception ex) {
                pnlSimulation.setVisible(false);
            }
            txtMaxVal.setText(((MonitorSingleVariableItem) item).maxVal);
            txtMinVal.setText(((MonitorSingleVariableItem) item).minVal);
            txtStep.setText(((MonitorSingleVariableItem) item).step);
            txtDefVal.setText(((MonitorSingleVariableItem) item).defVal);
            txtProgram.setText("" + ((MonitorSingleVariableItem) item).program);

            // JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or
            // past the end of the list. The stored dataType, binaryType and sim_type values must
            // therefore fit the combo lists.
            comboDataType.setSelectedIndex(((MonitorSingleVariableItem) item).dataType);
            comboBinaryType.setSelectedIndex(((MonitorSingleVariableItem) item).binaryType);

            comboSimType.setSelectedIndex(((MonitorSingleVariableItem) item).sim_type);
            txtSimAmplitude.setText(((MonitorSingleVariableItem) item).sim_amplitude);
            txtSimOffset.setText(((MonitorSingleVariableItem) item).sim_offset);
            txtSimPeriod.setText(((MonitorSingleVariableItem) item).sim_period);
            pnlVariable.revalidate();
        } else if (item.itemType.equals(monitor4Types.TouchVariable)) {
            // var is the same item seen as a MonitorTouchVariable. Its values fill the shared
            // fields and the touch-only controls.
            MonitorTouchVariable var = (MonitorTouchVariable) item;
            TouchVarSetVisibleItems(true);
            chkPasswordProtected.setVisible(false);
            pnlVariable.setVisible(true);

            Double stepAsNumber;
            try {
                // The step is read through a MonitorSingleVariableItem cast here. Any exception, a
                // failed cast included, reaches the catch and hides the simulation panel.
                stepAsNumber = Double.parseDouble(((MonitorSingleVariableItem) item).step);
                if (stepAsNumber != 0)
                    pnlSimulation.setVisible(true);
                else
                    pnlSimulation.setVisible(false);
            } catch (Exception ex) {
                pnlSimulation.setVisible(false);
            }

            txtMaxVal.setText(var.maxVal);
            txtMinVal.setText(var.minVal);
            txtStep.setText(var.step);
            txtDefVal.setText(var.defVal);
            txtProgram.setText("" + var.program);

            comboDataType.setSelectedIndex(((MonitorTouchVariable) item).dataType);
            comboBinaryType.setSelectedIndex(((MonitorTouchVariable) item).binaryType);


            // useSubVar and useMiniVar map straight to the two boxes. useIcons and IconsAsOutput
            // are read at indexes 0 to 4, so each must hold at least five flags.
            chkUseSubVar.setSelected(var.useSubVar);
            chkDisplayMiniField.setSelected(var.useMiniVar);

            chkUseIco1.setSelected(var.useIcons[0]);
            chkUseIco2.setSelected(var.useIcons[1]);
            chkUseIco3.setSelected(var.useIcons[2]);
            chkUseIco4.setSelected(var.useIcons[3]);
            chkUseIco5.setSelected(var.useIcons[4]);

            // A true output flag selects index 1 and a false one index 0, matching the two-entry
            // output combos.
            if (var.IconsAsOutput[0]) comboIconOutput1.setSelectedIndex(1);
            else comboIconOutput1.setSelectedIndex(0);
            if (var.IconsAsOutput[1]) comboIconOutput2.setSelectedIndex(1);
            else comboIconOutput2.setSelectedIndex(0);
            if (var.IconsAsOutput[2]) comboIconOutput3.setSelectedIndex(1);
            else comboIconOutput3.setSelectedIndex(0);
            if (var.IconsAsOutput[3]) comboIconOutput4.setSelectedIndex(1);
            else comboIconOutput4.setSelectedIndex(0);
            if (var.IconsAsOutput[4]) comboIconOutput5.setSelectedIndex(1);
            else comboIconOutput5.setSelectedIndex(0);


            comboSimType.setSelectedIndex(((MonitorTouchVariable) item).sim_type);
            txtSimAmplitude.setText(((MonitorTouchVariable) item).sim_amplitude);
            txtSimOffset.setText(((MonitorTouchVariable) item).sim_offset);
            txtSimPeriod.setText(((MonitorTouchVariable) item).sim_period);
            pnlVariable.revalidate();
        }

        // The root's labels are read-only. DefaultMutableTreeNode keeps Object.equals, so this
        // comparison tests identity with the model root.
        txtLabel.setEditable(!node.equals(treeMenu.getModel().getRoot()));
        txtLabel2.setEditable(!node.equals(treeMenu.getModel().getRoot()));
        // Any shown node but the root can be moved among its siblings.
        btnUp.setEnabled(!node.isRoot());
        btnDown.setEnabled(!node.isRoot());
    }

    /**
     * True once any tracked edit has happened since construction. Selecting a node with non-empty
     * fields also sets it, because filling those fields fires their listeners.
     */
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * Tracks only the simulation type, amplitude, offset and period edits.
     */
    public boolean getSimDataChanged() {
        return simDataChanged;
    }

    /**
     * Replaces the model the dialog edits, and the reload makes the tree show the new root.
     * selectedNode is not reset by this call.
     */
    public void setTreeModel(DefaultTreeModel newModel) {
        treeMenu.setModel(newModel);
        ((DefaultTreeModel) treeMenu.getModel()).reload();
    }

    /**
     * Returns the live model rather than a copy, so callers see every edit made in the dialog.
     */
    public DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel) treeMenu.getModel();
    }

    /**
     * A new JTree comes with a sample model. This keeps the sample root node, gives it a
     * MonitorMenuItem with two labels and drops the sample children, so the tree starts as an
     * empty main menu.
     */
    private void createDefaultTree() {
        // Forces the Metal tree UI, so the Angled line style client property, which that UI reads,
        // takes effect under any look and feel.
        treeMenu.setUI(new javax.swing.plaf.metal.MetalTreeUI());
        treeMenu.putClientProperty("JTree.lineStyle", "Angled");
        DefaultTreeModel model = (DefaultTreeModel) treeMenu.getModel();
        DefaultMutableTreeNode top = (DefaultMutableTreeNode) model.getRoot();
        top.setUserObject(new MonitorMenuItem("Menu Principale", "Main Menu"));
        top.removeAllChildren();
        model.reload();
    }

    /**
     * Only stores the board; nothing is recounted or redrawn until the next addNode, removeNode or
     * showDialog.
     */
    public void setBoardType(BoardType brd) {
        board = brd;
    }

    /**
     * Adds a child under parentNode for the action text "Add Menu", "Add Variable" or "Add Touch
     * Variable". It refuses with a warning when the board's menu or variable limit is reached.
     * Otherwise it selects and shows the new node, sets dataChanged and refreshes the count label.
     */
    public void addNode(DefaultMutableTreeNode parentNode, String action) {
        MonitorBaseItem newItem = new MonitorBaseItem();
        // The MPID4 limits are the default. mPID9_2017_DSP and the three mPID3 boards swap in
        // their own.
        int mnuLimit = MonitorNode_4.MPID4_MAX_NUM_MENU, varLimit = MonitorNode_4.MPID4_MAX_NUM_VAR;

        if (board.equals(BoardType.mPID9_2017_DSP)) {
            mnuLimit = MonitorNode_4.MPID9_MAX_NUM_MENU;
            varLimit = MonitorNode_4.MPID9_MAX_NUM_VAR;
        } else if (board.equals(BoardType.mPID3PT) ||
                board.equals(BoardType.mPID3PTH) ||
                board.equals(BoardType.mPID3Touch)) {
            mnuLimit = MonitorNode_2.MAX_NUM_MENU;
            varLimit = MonitorNode_2.MAX_NUM_VAR;
        }

        // The counters are rebuilt from the whole tree so the limit checks use current counts.
        // getLeafList does not count touch variables, so existing touch variables take no variable
        // slots in this check.
        nOfVars = 0;
        nOfMenus = 0;
        getLeafList((DefaultMutableTreeNode) (treeMenu.getModel().getRoot()));

        // Example: with a menu limit of 8 and 8 menus already counted, Add Menu warns and returns
        // without changing the tree.
        if (action.equals("Add Menu")) {
            //You can't have more than k menus

            if (nOfMenus >= mnuLimit) {
                JOptionPane.showMessageDialog(null, "Massimo numero menu raggiunto", "Attenzione", JOptionPane.WARNING_MESSAGE);
                return;
            }
            /* new menu */
            newItem = new MonitorMenuItem("NewMenu", "NewMenu");
            nOfMenus++;

        } else if (action.equals("Add Variable")) {
            /* new variable */
            if (nOfVars >= varLimit) {
                JOptionPane.showMessageDialog(null, "Massimo numero variabili raggiunto", "Attenzione", JOptionPane.WARNING_MESSAGE);
                return;
            }
            newItem = new MonitorSingleVariableItem();
            newItem.label[0] = "NewItem";
            newItem.label[1] = "NewItem";
            nOfVars++;
        } else if (action.equals("Add Touch Variable")) {
            /* new variable */
            if (nOfVars >= varLimit) {
                JOptionPane.showMessageDialog(null, "Massimo numero variabili raggiunto", "Attenzione", JOptionPane.WARNING_MESSAGE);
                return;
            }
            newItem = new MonitorTouchVariable();
            newItem.label[0] = "NewItem";
            newItem.label[1] = "NewItem";
            nOfVars++;
        }
        // An action other than the three above also reaches this point and inserts the plain
        // MonitorBaseItem created at the start.
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newItem);
        /* if it's mpid3, then we have a config menu*/
        if (board.equals(BoardType.mPID3PT) ||
                board.equals(BoardType.mPID3PTH) ||
                board.equals(BoardType.mPID3Touch)) {
            // On mPID3 boards a root child goes in at configMenuIndex, and the index moves up with
            // it so the first menu stays behind. Example: root [V0, V1, Config] with index 2
            // becomes [V0, V1, New, Config] with index 3. Below the root, and on other boards, the
            // node is appended.
            if (parentNode.isRoot()) {
                parentNode.insert(newNode, configMenuIndex);
                configMenuIndex++;
            } else {
                parentNode.add(newNode);
            }
        } else {
            parentNode.add(newNode);
        }
        ((DefaultTreeModel) treeMenu.getModel()).nodeStructureChanged(parentNode);
        ((DefaultTreeModel) treeMenu.getModel()).reload(parentNode);

        // Firing the expanded event and selecting the new path bring the node into view;
        // setExpandsSelectedPaths also expands its ancestors.
        treeMenu.fireTreeExpanded(new TreePath(newNode.getPath()));
        treeMenu.setSelectionPath(new TreePath(newNode.getPath()));
        // selectedNode is set before setItemView, so the listeners fired while the fields fill
        // write into the new node.
        selectedNode = newNode;
        setItemView(newNode);
        dataChanged = true;
        updateNofVarsLabel();
    }

    /**
     * Removes node from its parent, reloads the model, re-expands the parent and recounts for the
     * label. node must have a parent, because removeNodeFromParent throws IllegalArgumentException
     * for the root. selectedNode is not changed here.
     */
    public void removeNode(DefaultMutableTreeNode node) {
        DefaultMutableTreeNode parentNode = ((DefaultMutableTreeNode) node.getParent());

        DefaultTreeModel model = (DefaultTreeModel) treeMenu.getModel();
        model.removeNodeFromParent(node);
        // The full reload collapses the tree, which is why the parent is expanded again next.
        model.reload();

        treeMenu.expandPath(new TreePath(parentNode.getPath()));
        treeMenu.validate();
        dataChanged = true;

        if (board.equals(BoardType.mPID3PT) ||
                board.equals(BoardType.mPID3PTH) ||
                board.equals(BoardType.mPID3Touch)) {
            // The removed node may have been the first root menu or may have sat before it, so the
            // index is recomputed by scanning.
            recalcConfigMenuIndex();
        }
        // The counters are rebuilt from scratch because the removed subtree may have held several
        // menus and variables.
        nOfVars = 0;
        nOfMenus = 0;
        getLeafList((DefaultMutableTreeNode) (treeMenu.getModel().getRoot()));
        updateNofVarsLabel();
    }

    /**
     * Right-click handler. It selects the node under the cursor, makes it selectedNode, shows its
     * fields and shows the item popup. If the node already has as many children as its limit
     * allows, only a warning is shown and the popup does not open. Any exception, such as a null
     * board, is swallowed and no popup appears.
     */
    private void showPopup(MouseEvent e) {
        try {
            boolean isMPID3 = false;
            setItemView(e);
            // limit is how many children the clicked node may already have before the popup is
            // refused; it starts at the MPID4 value.
            int limit = MonitorNode_4.MPID4_MAX_MENU_ITEM;
            if (board.equals(BoardType.mPID9_2017_DSP)) {
                limit = MonitorNode_4.MPID9_MAX_MENU_ITEM;
            } else if (board.equals(BoardType.mPID3PT) ||
                    board.equals(BoardType.mPID3PTH) ||
                    board.equals(BoardType.mPID3Touch)) {
                // On mPID3 boards the variable limit also caps the children of a node, and isMPID3
                // tells setupMenu which board family to prepare for.
                limit = MonitorNode_2.MAX_NUM_VAR;
                isMPID3 = true;
            }

            // At the root, other boards lose two places. If limit were 10, the root popup would
            // open only while the root has fewer than 8 children. mPID3 boards keep MAX_NUM_VAR.
            if (selectedNode.equals(treeMenu.getModel().getRoot())) {
                if (!(board.equals(BoardType.mPID3PT) ||
                        board.equals(BoardType.mPID3PTH) ||
                        board.equals(BoardType.mPID3Touch))) {
                    limit = limit - 2;
                } else {
                    limit = MonitorNode_2.MAX_NUM_VAR;
                }
            }

            // Once the child count reaches the limit, a warning is shown instead and the popup
            // does not open for that node.
            if (selectedNode.getChildCount() >= limit) {
                JOptionPane.showMessageDialog(null, "Numero massimo item del menu raggiunto", "Attenzione",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // setupMenu prepares the popup for this node before show places it at the press point,
            // in tree coordinates.
            itemPopupMenu.setupMenu(selectedNode, isMPID3);
            itemPopupMenu.show(treeMenu, e.getX(), e.getY());
        } catch (Exception E) {
        }
    }

    /**
     * Returns the node under the press and selects its path. When no path is there, the resulting
     * exception is caught, null is returned and the selection stays as it was.
     */
    private DefaultMutableTreeNode getSelectedNode(MouseEvent e) {
        TreePath selPath = treeMenu.getPathForLocation(e.getX(), e.getY());
        DefaultMutableTreeNode selNode = null;
        try {
            selNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
            treeMenu.setSelectionPath(selPath);
        } catch (Exception E) {
        }
        return selNode;
    }

    /**
     * Wires the editor fields to the selected node. Each change to a field's text writes that text
     * into the matching member of selectedNode's item and raises a change flag. The sub-variable,
     * mini-field and icon controls are routed to this dialog's actionPerformed. Most of these
     * listeners dereference selectedNode without a check.
     */
    private void initFieldListeners() {
        chkUseSubVar.addActionListener(this);
        chkDisplayMiniField.addActionListener(this);
        chkUseIco1.addActionListener(this);
        chkUseIco2.addActionListener(this);
        chkUseIco3.addActionListener(this);
        chkUseIco4.addActionListener(this);
        chkUseIco5.addActionListener(this);

        comboIconType1.addActionListener(this);
        comboIconType2.addActionListener(this);
        comboIconType3.addActionListener(this);
        comboIconType4.addActionListener(this);
        comboIconType5.addActionListener(this);

        comboIconOutput1.addActionListener(this);
        comboIconOutput2.addActionListener(this);
        comboIconOutput3.addActionListener(this);
        comboIconOutput4.addActionListener(this);
        comboIconOutput5.addActionListener(this);

        // Removals, inserts and attribute changes all copy the whole text into label[0].
        txtLabel.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                // A text longer than 16 characters triggers a warning on each insert, but the text
                // is kept and stored. Example: typing a 17th character warns, and label[0] still
                // receives all 17. The root is exempt from the warning.
                if (!selectedNode.isRoot()) {
                    if (txtLabel.getText().length() > 16) {
                        JOptionPane.showMessageDialog(null,
                                "Massimo Numero Caratteri Raggiunto",
                                "Attenzione", JOptionPane.WARNING_MESSAGE);
                    }
                }
                UpdateText();
            }

            // nodeChanged lets the tree redraw the node's row after label[0] changes.
            private void UpdateText() {
                ((MonitorBaseItem) (selectedNode.getUserObject())).label[0] = txtLabel.getText();
                ((DefaultTreeModel) treeMenu.getModel()).nodeChanged(selectedNode);
                dataChanged = true;
            }

        });

        txtLabel2.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                if (!selectedNode.isRoot()) {
                    if (txtLabel2.getText().length() > 16) {
                        JOptionPane.showMessageDialog(null,
                                "Massimo Numero Caratteri Raggiunto",
                                "Attenzione", JOptionPane.WARNING_MESSAGE);
                    }
                }
                UpdateText();
            }

            // Stores label[1] only; unlike the first label field, the tree model is not notified.
            private void UpdateText() {
                ((MonitorBaseItem) (selectedNode.getUserObject())).label[1] = txtLabel2.getText();
                dataChanged = true;
            }
        });

        txtMinVal.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            // Min, max and default are stored as raw text with no check while typing; checkTree
            // validates them when OK is pressed. The cast needs a leaf item, so these fields may
            // change only while a variable is selected.
            private void UpdateText() {
                ((MonitorLeafItem) (selectedNode.getUserObject())).minVal = txtMinVal.getText();
                dataChanged = true;
            }
        });

        txtMaxVal.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            private void UpdateText() {
                ((MonitorLeafItem) (selectedNode.getUserObject())).maxVal = txtMaxVal.getText();
                dataChanged = true;
            }
        });

        txtStep.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            // The step text is stored only when both the stored step and the new text parse as
            // numbers. Crossing between zero and non-zero also drops the pin. For a touch variable
            // this goes through DeletePin on the sub or main variable index, depending on the
            // sub-variable box; for a plain variable pin is set to null.
            private void UpdateText() {

                boolean deletePin = false;
                MonitorLeafItem selNodeObj = ((MonitorLeafItem) (selectedNode.getUserObject()));

                Double oldVal = 0.0, newVal = 0.0;
                if (selectedNode.getUserObject() instanceof MonitorTouchVariable) {
                    try {
                        oldVal = Double.parseDouble(((MonitorTouchVariable) (selectedNode.getUserObject())).step);
                        newVal = Double.parseDouble(txtStep.getText());
                        // Example: "0" to "0.5", or "1" to "0", sets deletePin; "1" to "2" does
                        // not.
                        if ((oldVal == 0 && newVal != 0) || (oldVal != 0 && newVal == 0))
                            deletePin = true;
                    } catch (Exception ex) {
                        // If either value fails to parse, nothing is stored and no flag is set.
                        // Example: a stored "1" with the text "abc" returns here, and the item
                        // keeps "1". When setText fills the field, the removal step sees empty
                        // text and returns here, and the insert step then compares equal values.
                        return;
                    }

                    // selNodeObj is the same item seen as a MonitorLeafItem.
                    selNodeObj.step = txtStep.getText();
                    if (deletePin) {
                        // The box state, not the item, decides which pin index is deleted.
                        if (chkUseSubVar.isSelected())
                            ((MonitorTouchVariable) (selectedNode.getUserObject())).DeletePin(MonitorTouchVariable.SUB_VAR_IDX);
                        else
                            ((MonitorTouchVariable) (selectedNode.getUserObject())).DeletePin(MonitorTouchVariable.MAIN_VAR_IDX);
                    }
                } else {
                    try {
                        oldVal = Double.parseDouble(((MonitorSingleVariableItem) (selectedNode.getUserObject())).step);
                        newVal = Double.parseDouble(txtStep.getText());
                        if ((oldVal == 0 && newVal != 0) || (oldVal != 0 && newVal == 0))
                            deletePin = true;
                    } catch (Exception ex) {
                        return;
                    }

                    ((MonitorSingleVariableItem) (selectedNode.getUserObject())).step = txtStep.getText();
                    if (deletePin) {
                        ((MonitorSingleVariableItem) (selectedNode.getUserObject())).pin = null;
                    }
                }

                dataChanged = true;
            }
        });


        txtDefVal.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            private void UpdateText() {
                ((MonitorLeafItem) (selectedNode.getUserObject())).defVal = txtDefVal.getText();
                dataChanged = true;
            }
        });

        txtProgram.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            // A non-integer program text is ignored and the old program kept, yet dataChanged is
            // still set. An empty text, as seen during setText's removal step, also ends up here.
            private void UpdateText() {
                try {
                    ((MonitorBaseItem) (selectedNode.getUserObject())).program = Integer.parseInt(txtProgram.getText());
                } catch (Exception ex) {
                }
                dataChanged = true;
            }
        });

        txtSimAmplitude.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            // The simulation fields write raw, unchecked text and raise simDataChanged instead of
            // dataChanged.
            private void UpdateText() {
                ((MonitorLeafItem) (selectedNode.getUserObject())).sim_amplitude = txtSimAmplitude.getText();
                simDataChanged = true;
            }
        });

        txtSimOffset.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            private void UpdateText() {
                ((MonitorLeafItem) (selectedNode.getUserObject())).sim_offset = txtSimOffset.getText();
                simDataChanged = true;
            }
        });

        txtSimPeriod.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void removeUpdate(DocumentEvent e) {
                UpdateText();
            }

            public void insertUpdate(DocumentEvent e) {
                UpdateText();
            }

            private void UpdateText() {
                ((MonitorLeafItem) (selectedNode.getUserObject())).sim_period = txtSimPeriod.getText();
                simDataChanged = true;
            }
        });

    }

    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Puts a copy of origin under destination, so the origin subtree stays where it is; keepPIN
     * passes through to cloneTree. On mPID3 boards a paste at the root goes in at configMenuIndex,
     * and the index is then recomputed; elsewhere the copy is appended. The counters and the count
     * label wait for the next recount.
     */
    public void pasteTree(DefaultMutableTreeNode destination, DefaultMutableTreeNode origin, boolean keepPIN) {
		/* 1st, we clone the copied tree */
        DefaultMutableTreeNode treeCopy = cloneTree(origin, keepPIN);
		/* 2nd, insert the copy */
        if (board.equals(BoardType.mPID3PT) ||
                board.equals(BoardType.mPID3PTH) ||
                board.equals(BoardType.mPID3Touch)) {
            if (destination.isRoot()) {
                destination.insert(treeCopy, configMenuIndex);
                // The index is recomputed rather than incremented because the pasted subtree may
                // itself be a menu, which the scan then finds first.
                recalcConfigMenuIndex();
            } else {
                destination.add(treeCopy);
            }
        } else {
            destination.add(treeCopy);
        }
        dataChanged = true;
        ((DefaultTreeModel) treeMenu.getModel()).nodeStructureChanged(destination);
        ((DefaultTreeModel) treeMenu.getModel()).reload(destination);
    }

    /**
     * Recursively copies a subtree, creating a new item for every node.
     *
     * @param root    the subtree to copy
     * @param keepPIN whether variable items keep their pins
     * @return the root of the copy
     */
    public DefaultMutableTreeNode cloneTree(DefaultMutableTreeNode root, boolean keepPIN) {
        MonitorBaseItem base = (MonitorBaseItem) root.getUserObject();
        DefaultMutableTreeNode newRoot;
        // The item type decides which copy constructor runs. Anything that is not a variable or a
        // touch variable is copied as a MonitorMenuItem, so its user object must be one, or the
        // cast throws.
        if (base.itemType == monitor4Types.Variable) {
            MonitorSingleVariableItem newItem = new
                    MonitorSingleVariableItem((MonitorSingleVariableItem) base, keepPIN);
            newRoot = new DefaultMutableTreeNode(newItem);

        } else if (base.itemType == monitor4Types.TouchVariable) {
            MonitorTouchVariable newItem = new
                    MonitorTouchVariable((MonitorTouchVariable) base, keepPIN);
            newRoot = new DefaultMutableTreeNode(newItem);

        } else {
            MonitorMenuItem newItem = new
                    MonitorMenuItem((MonitorMenuItem) base);
            newRoot = new DefaultMutableTreeNode(newItem);
        }

        // Children are copied in their original order through the same recursion, so menus nested
        // at any depth are reproduced.
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) root.getChildAt(i);
            newRoot.add(cloneTree(c, keepPIN));
        }
        return newRoot;
    }


    /**
     * Sets configMenuIndex to the position of the first root child whose item is a menu. Example:
     * root [V, V, M, M] gives 2. With no menu at root level, the previous value is kept.
     */
    private void recalcConfigMenuIndex() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeMenu.getModel().getRoot();

        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode nd = (DefaultMutableTreeNode) root.getChildAt(i);
            MonitorBaseItem item = (MonitorBaseItem) nd.getUserObject();
            if (item.itemType == monitor4Types.Menu) {
                configMenuIndex = i;
                break;
            }
        }
    }

    /**
     * Writes the current counts and limits into lblNofVars, adding fixed amounts to what the tree
     * holds. Example: on a non-mPID3 board with nOfVars 3 and nOfMenus 1, the label reads "Vars:
     * 22/" plus varLimit and "Menus: 3/" plus mnuLimit. On mPID3 boards the same counts read 19
     * and 4. Callers must zero and refill the counters first.
     */
    private void updateNofVarsLabel() {
        int mnuLimit = MonitorNode_4.MPID4_MAX_NUM_MENU,
                varLimit = MonitorNode_4.MPID4_MAX_NUM_VAR;
        int hiddenVars = 19, hiddenMenus = 2;
        if (board.equals(BoardType.mPID9_2017_DSP)) {
            mnuLimit = MonitorNode_4.MPID9_MAX_NUM_MENU;
            varLimit = MonitorNode_4.MPID9_MAX_NUM_VAR;
        } else if (board.equals(BoardType.mPID3PT) ||
                board.equals(BoardType.mPID3PTH) ||
                board.equals(BoardType.mPID3Touch)) {
            mnuLimit = MonitorNode_2.MAX_NUM_MENU;
            varLimit = MonitorNode_2.MAX_NUM_VAR;
            hiddenVars = 16;
            hiddenMenus = 3;
        }

        lblNofVars.setText("Vars: " + (nOfVars + hiddenVars) + "/" + varLimit + " Menus: "
                + (nOfMenus + hiddenMenus) + "/" + mnuLimit);
        // invalidate marks the label for the next layout pass, so a longer text can resize it.
        lblNofVars.invalidate();
    }

    /**
     * Refreshes configMenuIndex and the counts for the current model, centres the dialog on the
     * application's main frame and shows it. For a modal dialog, setVisible blocks until OK or
     * Cancel hides it. setBoardType and setTreeModel belong before this call.
     */
    public void showDialog() {
        recalcConfigMenuIndex();
        nOfVars = 0;
        nOfMenus = 0;
        getLeafList((DefaultMutableTreeNode) (treeMenu.getModel().getRoot()));
        updateNofVarsLabel();

        JFrame mainFrame = ValnoVikApp.getApplication().getMainFrame();
        setLocationRelativeTo(mainFrame);
        setVisible(true);
    }

    /**
     * Performs the same recount and label refresh as showDialog, but without recomputing
     * configMenuIndex or positioning the dialog relative to the main frame.
     */
    public void showDialog4() {
        nOfVars = 0;
        nOfMenus = 0;
        getLeafList((DefaultMutableTreeNode) (treeMenu.getModel().getRoot()));
        updateNofVarsLabel();
        setVisible(true);
    }
}
