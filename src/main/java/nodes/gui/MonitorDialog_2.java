/*
 * A Swing dialog that edits a table of rows plus an address field, a states checkbox, a six-step
 * password built from button names, and a language choice, and records whether the user changed
 * anything. The constructor builds the components, loads the saved options to choose the locale of
 * the message bundle, and registers the table-model and window listeners. The dataChanged flag is
 * shared state: table-model events, text changes in the address field and the checkbox and combo
 * handlers set it, and getDataChanged reads it. The address listener is attached each time the
 * dialog is shown and detached when it is hidden. OK and Cancel store a return status and hide the
 * dialog, and the caller then reads getReturnStatus.
 */
package nodes.gui;

import ValnoVik.AppOptions;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nodes.BoardsTypesAndDescription;
import nodes.devices.GenericNode;

/**
 * Implements TableModelListener so that every change to the table's model passes through
 * tableChanged and sets dataChanged.
 */
public class MonitorDialog_2 extends javax.swing.JDialog implements TableModelListener {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * Sets the length of pnlChronoArray. Its four slots start as null, because nothing in this
     * class fills them.
     */
    public static final int NUM_OF_CHRONO = 4;
    /**
     * Starts at the int default 0, which equals RET_CANCEL, so a dialog closed from the window
     * frame reports cancel.
     */
    private int returnStatus;
    private final String device_ID;
    /**
     * Built in the constructor from the loaded options' language and country, then used only to
     * select the message bundle.
     */
    Locale currentLocale;
    /**
     * LoadOptions is called in the constructor before language and country are read, so this
     * object holds loaded values only after that call.
     */
    private AppOptions options = new AppOptions();
    /**
     * Source of the prompt and button texts used by the row buttons, in the language of the
     * options.
     */
    ResourceBundle message;
    /**
     * Set to true by the table, address, checkbox and combo handlers. Nothing in this class sets
     * it back to false, so once true it stays true for the life of the dialog.
     */
    boolean dataChanged = false;
    /**
     * Read by the address check in FieldChangeListener and by componentShown through
     * kernelConnected, so both of those paths need a non-null node.
     */
    GenericNode parentNode;

    /**
     * A single instance, so componentShown and componentHidden add and remove the same reference
     * and the listener never stacks on the document.
     */
    FieldChangeListener fcl = new FieldChangeListener();
    public PanelChrono pnlChronoArray[] = new PanelChrono[NUM_OF_CHRONO];
    /**
     * Public and preset to mPID3PT, so a caller can read it or replace it after construction.
     */
    public BoardsTypesAndDescription.BoardType board = BoardsTypesAndDescription.BoardType.mPID3PT;

    /**
     * Creates the dialog for parentNode, whose address check the address field uses.
     */
    public MonitorDialog_2(java.awt.Frame parent, boolean modal, String device_ID, GenericNode parentNode) {
        // Passes the owner frame and the modal flag to JDialog. When modal is true,
        // setVisible(true) blocks the caller until OK or Cancel hides the dialog.
        super(parent, modal);

        this.device_ID = device_ID;
        this.parentNode = parentNode;
        // Must run before the table model is read below, because table and the other component
        // fields are null until initComponents creates them.
        initComponents();
        // Loads the options first so that options.language and options.country hold the saved
        // values when the locale is built on the next line.
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        // The row buttons read their prompts from this bundle. It is set here, before the dialog
        // can be shown, so no handler runs while it is still null.
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        // Delays attaching the address-field listener until the dialog is shown. Text a caller
        // puts in txtAddress before setVisible therefore does not set dataChanged.
        addComponentListener(new ComponentAdapter());
        // Registers on the model created in initComponents. If a caller later installs a different
        // model with table.setModel, this listener stays on the old one.
        table.getModel().addTableModelListener(this);
    }

    /**
     * Collapses a column to zero width. The minimum is lowered first because TableColumn limits
     * the preferred width to the range from minimum to maximum. If the minimum stayed at its
     * default of 15, the preferred width could not reach 0. doLayout then lays the dialog out
     * again.
     */
    private void hideColumn(int index) {
        TableColumn column = table.getColumnModel().getColumn(index);

        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setWidth(0);
        column.setPreferredWidth(0);

        doLayout();
    }

    /**
     * Initializes the form components and their layout.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel4 = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        txtAddress = new javax.swing.JTextField();
        chkUseStates = new javax.swing.JCheckBox();
        indexLabel = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        chkUsePassword = new javax.swing.JCheckBox();
        comboPwd1 = new javax.swing.JComboBox();
        comboPwd2 = new javax.swing.JComboBox();
        comboPwd3 = new javax.swing.JComboBox();
        comboPwd4 = new javax.swing.JComboBox();
        comboPwd5 = new javax.swing.JComboBox();
        comboPwd6 = new javax.swing.JComboBox();
        jPanel2 = new javax.swing.JPanel();
        btnInsert = new javax.swing.JButton();
        btnDeleteRow = new javax.swing.JButton();
        btnGiu = new javax.swing.JButton();
        btnSu = new javax.swing.JButton();
        btnEditProgram = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        comboLanguage = new javax.swing.JComboBox();
        jLabel9 = new javax.swing.JLabel();

        jPanel4.setName("jPanel4"); // NOI18N

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        // Closing from the window frame disposes the dialog without touching returnStatus, so the
        // status stays at its previous value, which is RET_CANCEL on a fresh dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts, fonts, colours and icons below come from this resource map, looked up by keys
        // made of each component's name, so renaming a component also requires renaming its
        // resource keys.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ValnoVik.ValnoVikApp.class).getContext().getResourceMap(MonitorDialog_2.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        // A five-column, right-aligned field. Its text is checked against the parent node by
        // FieldChangeListener.control on every edit.
        txtAddress.setColumns(5);
        txtAddress.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtAddress.setText(resourceMap.getString("txtAddress.text")); // NOI18N
        txtAddress.setName("txtAddress"); // NOI18N

        chkUseStates.setText(resourceMap.getString("chkUseStates.text")); // NOI18N
        chkUseStates.setName("chkUseStates"); // NOI18N
        chkUseStates.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkUseStatesActionPerformed(evt);
            }
        });

        indexLabel.setFont(resourceMap.getFont("indexLabel.font")); // NOI18N
        indexLabel.setForeground(resourceMap.getColor("indexLabel.foreground")); // NOI18N
        indexLabel.setText(resourceMap.getString("indexLabel.text")); // NOI18N
        indexLabel.setName("indexLabel"); // NOI18N

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N

        chkUsePassword.setText(resourceMap.getString("chkUsePassword.text")); // NOI18N
        chkUsePassword.setName("chkUsePassword"); // NOI18N
        chkUsePassword.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkUsePasswordItemStateChanged(evt);
            }
        });

        // Each of the six combos offers the same four button names, and together they form the
        // password sequence. A non-empty DefaultComboBoxModel selects its first item, so each
        // combo starts on "Menu".
        comboPwd1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Menu", "Up", "Cancel", "Down" }));
        comboPwd1.setName("comboPwd1"); // NOI18N
        comboPwd1.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd1ItemStateChanged(evt);
            }
        });

        comboPwd2.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Menu", "Up", "Cancel", "Down" }));
        comboPwd2.setName("comboPwd2"); // NOI18N
        comboPwd2.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd2ItemStateChanged(evt);
            }
        });

        comboPwd3.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Menu", "Up", "Cancel", "Down" }));
        comboPwd3.setName("comboPwd3"); // NOI18N
        comboPwd3.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd3ItemStateChanged(evt);
            }
        });

        comboPwd4.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Menu", "Up", "Cancel", "Down" }));
        comboPwd4.setName("comboPwd4"); // NOI18N
        comboPwd4.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd4ItemStateChanged(evt);
            }
        });

        comboPwd5.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Menu", "Up", "Cancel", "Down" }));
        comboPwd5.setName("comboPwd5"); // NOI18N
        comboPwd5.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd5ItemStateChanged(evt);
            }
        });

        comboPwd6.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Menu", "Up", "Cancel", "Down" }));
        comboPwd6.setName("comboPwd6"); // NOI18N
        comboPwd6.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboPwd6ItemStateChanged(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(chkUsePassword)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(comboPwd1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboPwd2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboPwd3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboPwd4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboPwd5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboPwd6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(180, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chkUsePassword)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(comboPwd1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboPwd2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboPwd3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboPwd4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboPwd5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboPwd6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setName("jPanel2"); // NOI18N

        btnInsert.setText(resourceMap.getString("btnInsert.text")); // NOI18N
        btnInsert.setName("btnInsert"); // NOI18N
        btnInsert.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnInsertActionPerformed(evt);
            }
        });

        btnDeleteRow.setText(resourceMap.getString("btnDeleteRow.text")); // NOI18N
        btnDeleteRow.setToolTipText(resourceMap.getString("btnDeleteRow.toolTipText")); // NOI18N
        btnDeleteRow.setName("btnDeleteRow"); // NOI18N
        btnDeleteRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteRowActionPerformed(evt);
            }
        });

        btnGiu.setText(resourceMap.getString("btnGiu.text")); // NOI18N
        btnGiu.setName("btnGiu"); // NOI18N
        btnGiu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGiuActionPerformed(evt);
            }
        });

        btnSu.setText(resourceMap.getString("btnSu.text")); // NOI18N
        btnSu.setName("btnSu"); // NOI18N
        btnSu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSuActionPerformed(evt);
            }
        });

        btnEditProgram.setText(resourceMap.getString("btnEditProgram.text")); // NOI18N
        btnEditProgram.setName("btnEditProgram"); // NOI18N
        btnEditProgram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditProgramActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(btnEditProgram, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnSu, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnGiu, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnDeleteRow, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnInsert, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(18, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnSu)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnGiu, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnDeleteRow)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnInsert)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnEditProgram)
                .addContainerGap(192, Short.MAX_VALUE))
        );

        jPanel3.setName("jPanel3"); // NOI18N
        jPanel3.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The model starts with one row of "None" labels and zero floats, and has eleven columns.
        // The Float entries in types make JTable use numeric renderers and editors for MIN, MAX,
        // STEP and Default. An edit that cannot be read as a number is rejected by the editor
        // rather than stored.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {"None", "None", new Float(0.0), new Float(0.0), new Float(0.0), new Float(0.0), null, null, null, null, null}
            },
            new String [] {
                "Label", "Label 2", "MIN", "MAX", "STEP", "Default", "Type", "ForceFront", "Integer", "Program", "PinID"
            }
        ) {
            // One class per column, indexed directly by getColumnClass. A column added to the
            // model without a matching entry here, or in canEdit, causes an
            // ArrayIndexOutOfBoundsException when that column is queried.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.Object.class, java.lang.Float.class, java.lang.Float.class, java.lang.Float.class, java.lang.Float.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.String.class, java.lang.Object.class
            };
            // Every column is editable except the last one, PinID, which can change only through
            // the model.
            boolean[] canEdit = new boolean [] {
                true, true, true, true, true, true, true, true, true, true, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        table.setName("table"); // NOI18N
        jScrollPane1.setViewportView(table);
        // Only columns 0 to 8 get headers from the resource map. Program and PinID keep the names
        // given in the model's constructor.
        table.getColumnModel().getColumn(0).setHeaderValue(resourceMap.getString("table.columnModel.title0")); // NOI18N
        table.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("table.columnModel.title1")); // NOI18N
        table.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("table.columnModel.title2")); // NOI18N
        table.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("table.columnModel.title3")); // NOI18N
        table.getColumnModel().getColumn(4).setHeaderValue(resourceMap.getString("table.columnModel.title4")); // NOI18N
        table.getColumnModel().getColumn(5).setHeaderValue(resourceMap.getString("table.columnModel.title5")); // NOI18N
        table.getColumnModel().getColumn(6).setHeaderValue(resourceMap.getString("table.columnModel.title6")); // NOI18N
        table.getColumnModel().getColumn(7).setHeaderValue(resourceMap.getString("table.columnModel.title8")); // NOI18N
        table.getColumnModel().getColumn(8).setHeaderValue(resourceMap.getString("table.columnModel.title7")); // NOI18N

        // With BorderLayout.CENTER, the scroll pane and its table take all the space that jPanel3
        // is given.
        jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        btnCancel.setIcon(resourceMap.getIcon("btnCancel.icon")); // NOI18N
        btnCancel.setText(resourceMap.getString("btnCancel.text")); // NOI18N
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setIcon(resourceMap.getIcon("btnOk.icon")); // NOI18N
        btnOk.setText(resourceMap.getString("btnOk.text")); // NOI18N
        btnOk.setName("btnOk"); // NOI18N
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        // Only two languages are offered. Changing the choice only sets dataChanged. The message
        // bundle's locale comes from the saved options, not from this combo.
        comboLanguage.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Italian", "English" }));
        comboLanguage.setName("comboLanguage"); // NOI18N
        comboLanguage.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboLanguageItemStateChanged(evt);
            }
        });

        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel))
                    .addComponent(jPanel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 624, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(chkUseStates)
                        .addGap(41, 41, 41)
                        .addComponent(jLabel9)
                        .addGap(18, 18, 18)
                        .addComponent(comboLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
                        .addComponent(jLabel10)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(indexLabel))
                    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(chkUseStates)
                            .addComponent(jLabel10)
                            .addComponent(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(indexLabel)
                            .addComponent(comboLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel9))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the group layouts built above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The three checks are exclusive, so exactly one branch runs. With several rows or no row
     * selected, a message is shown with a null parent, which centres it on the screen, and the
     * table is left unchanged.
     */
    private void btnSuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSuActionPerformed
        if (table.getSelectedRows().length > 1)  JOptionPane.showMessageDialog( null, message.getString("seluna"));
        if (table.getSelectedRows().length == 0) JOptionPane.showMessageDialog( null, message.getString("sel"));

        if (table.getSelectedRows().length == 1) {

            int selectedRowIndex = table.getSelectedRow();

            // move the selected row one position up
            if (selectedRowIndex == 0) {
                return;
            }
            ((DefaultTableModel) table.getModel()).moveRow(selectedRowIndex, selectedRowIndex, selectedRowIndex - 1);
            table.setRowSelectionInterval(selectedRowIndex - 1, selectedRowIndex - 1);
        }
    }//GEN-LAST:event_btnSuActionPerformed

    /**
     * Lets the owner decide after the dialog closes whether there is anything to save.
     */
    public boolean getDataChanged()
    {
        return dataChanged;
    }

    /**
     * Detaches only the table-model listener registered in the constructor. The owner can then
     * fill or rearrange rows in code without setting dataChanged. The address-field listener is
     * not affected.
     */
    public void disableListeners()
    {
        table.getModel().removeTableModelListener(this);
    }
    /**
     * Treats every insertion into or removal from the address document as a user change, then
     * re-evaluates whether indexLabel is shown.
     */
    class FieldChangeListener implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
            dataChanged = true;
            control();
        }

        public void removeUpdate(DocumentEvent e) {
            dataChanged = true;
            control();
        }

        public void changedUpdate(DocumentEvent e) {
            // Plain text components do not fire these events
            dataChanged = true;
            control();
        }

        /**
         * The label's final visibility follows the result of parentNode.controlAddress on the
         * current text, called with false as its second argument. With a null parentNode this call
         * throws.
         */
        public void control() {
            if (txtAddress.getText().equals("")) {
                indexLabel.setVisible(true);
            }
            if (parentNode.controlAddress(txtAddress.getText(), false)) {
                indexLabel.setVisible(true);
            }
            else indexLabel.setVisible(false);
        }
    }

    class ComponentAdapter implements ComponentListener {

        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Runs on each show. The address can be edited only while the parent node's kernel is not
         * connected. The document listener is added here and removed in componentHidden, so each
         * show–hide cycle adds and removes it exactly once.
         */
        public void componentShown(ComponentEvent e) {
            txtAddress.setEnabled(!parentNode.kernelConnected);
            txtAddress.getDocument().addDocumentListener(fcl);
        }

        public void componentHidden(ComponentEvent e) {
            txtAddress.getDocument().removeDocumentListener(fcl);
        }
    }

    /**
     * Receives every model event, including the row moves in btnSu and btnGiu and the removals in
     * btnDeleteRow. Any of them sets dataChanged, whether or not a cell value actually changed.
     */
    public void tableChanged(TableModelEvent e) {
        dataChanged = true;
    }

     public void showDialog() {
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

/**
 * Mirror of btnSuActionPerformed. For a selection at row 2 of 5, moveRow moves it to index 3 and
 * the selection follows it. At the last row, index getRowCount() - 1, nothing happens.
 */
private void btnGiuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGiuActionPerformed
        if (table.getSelectedRows().length > 1)  JOptionPane.showMessageDialog( null, message.getString("seluna"));
        if (table.getSelectedRows().length == 0) JOptionPane.showMessageDialog( null, message.getString("sel"));

        if (table.getSelectedRows().length == 1) {

            int selectedRowIndex = table.getSelectedRow();

            // move the selected row one position down
            if (selectedRowIndex == table.getRowCount() - 1) {
                return;
            }
            ((DefaultTableModel) table.getModel()).moveRow(selectedRowIndex, selectedRowIndex, selectedRowIndex + 1);
            table.setRowSelectionInterval(selectedRowIndex + 1, selectedRowIndex + 1);
        }
}//GEN-LAST:event_btnGiuActionPerformed

private void btnInsertActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnInsertActionPerformed
}//GEN-LAST:event_btnInsertActionPerformed

private void btnDeleteRowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteRowActionPerformed

      // The option labels are taken from the message bundle, so the yes and no buttons appear in
      // the language of the saved options.
      Object[] myOptions = {message.getString("yes"), message.getString("no")};
      // this line pops up the dialog

      int confirm = JOptionPane.showOptionDialog( null, message.getString("sicuro"), message.getString("er"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, myOptions, myOptions[0]);
      // Only option index 0, "yes", goes on. "no" or closing the dialog returns.
      if (confirm != 0) return; // exit
      // delete the selected rows
      boolean finish = false;
      // Removes the first selected row each pass and then reads the selection again. JTable shifts
      // the selection indexes when a row is deleted. For rows 1 and 3 selected, removing row 1
      // leaves the old row 3 selected as row 2, and the next pass removes it. With nothing
      // selected, the loop ends at once after the confirmation.
      while (!finish) {
            int[] selRows = table.getSelectedRows();
            if (selRows.length > 0) {
                ((DefaultTableModel) table.getModel()).removeRow(selRows[0]);
            }
            else finish = true;
        }

}//GEN-LAST:event_btnDeleteRowActionPerformed

/**
 * Hides the dialog without disposing it, so the owner can still read the table, fields and
 * dataChanged after a modal setVisible returns.
 */
private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
            returnStatus = RET_OK;
            setVisible(false);
}//GEN-LAST:event_btnOkActionPerformed

/**
 * Also only hides, so the edited values remain in the components. The owner must check the return
 * status to tell a cancel from an OK.
 */
private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
     returnStatus = RET_CANCEL;
    setVisible(false);
}//GEN-LAST:event_btnCancelActionPerformed

private void chkUseStatesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkUseStatesActionPerformed
    
    dataChanged = true;

}//GEN-LAST:event_chkUseStatesActionPerformed

/**
 * Enables the six password combos exactly when the checkbox is selected and marks the data as
 * changed. Item events fire only on a state change, so this runs when the box is toggled, not at
 * construction.
 */
private void chkUsePasswordItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkUsePasswordItemStateChanged
     comboPwd1.setEnabled(chkUsePassword.isSelected());
     comboPwd2.setEnabled(chkUsePassword.isSelected());
     comboPwd3.setEnabled(chkUsePassword.isSelected());
     comboPwd4.setEnabled(chkUsePassword.isSelected());
     comboPwd5.setEnabled(chkUsePassword.isSelected());
     comboPwd6.setEnabled(chkUsePassword.isSelected());
     dataChanged = true;
}//GEN-LAST:event_chkUsePasswordItemStateChanged

/**
 * A change of selection fires two item events, DESELECTED for the old item and SELECTED for the
 * new one. Each only sets the flag, so the double call has no extra effect. The same holds for the
 * other five combos and the language combo.
 */
private void comboPwd1ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboPwd1ItemStateChanged
        
        dataChanged = true;
}//GEN-LAST:event_comboPwd1ItemStateChanged

private void comboPwd2ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboPwd2ItemStateChanged
        dataChanged = true;
}//GEN-LAST:event_comboPwd2ItemStateChanged

private void comboPwd3ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboPwd3ItemStateChanged
        dataChanged = true;
}//GEN-LAST:event_comboPwd3ItemStateChanged

private void comboPwd4ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboPwd4ItemStateChanged
        dataChanged = true;
}//GEN-LAST:event_comboPwd4ItemStateChanged

private void comboPwd6ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboPwd6ItemStateChanged
        dataChanged = true;
}//GEN-LAST:event_comboPwd6ItemStateChanged

private void comboPwd5ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboPwd5ItemStateChanged
        dataChanged = true;
}//GEN-LAST:event_comboPwd5ItemStateChanged

private void comboLanguageItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboLanguageItemStateChanged
        dataChanged = true;
}//GEN-LAST:event_comboLanguageItemStateChanged

private void btnEditProgramActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditProgramActionPerformed

}//GEN-LAST:event_btnEditProgramActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Creates and shows the dialog on the event dispatch thread, where Swing components are
        // meant to be built and used.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Runs with a null parent node, so the paths that read parentNode (the address
                // field's listener, attached when the dialog shows) fail here.
                MonitorDialog_2 dialog = new MonitorDialog_2(new javax.swing.JFrame(), true, "ds18s20", null);

                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    // Exits the whole JVM when the test dialog's window is closed, since the
                    // JFrame created as owner is never shown or disposed.
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Places the dialog in the middle of the screen from its current bounds, so it has to run
     * after pack. For a 1920×1080 screen and a 640×480 dialog, the location is ((1920−640)/2,
     * (1080−480)/2) = (640, 300).
     */
    private void center() {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton btnCancel;
    public javax.swing.JButton btnDeleteRow;
    public javax.swing.JButton btnEditProgram;
    public javax.swing.JButton btnGiu;
    public javax.swing.JButton btnInsert;
    public javax.swing.JButton btnOk;
    public javax.swing.JButton btnSu;
    public javax.swing.JCheckBox chkUsePassword;
    public javax.swing.JCheckBox chkUseStates;
    public javax.swing.JComboBox comboLanguage;
    public javax.swing.JComboBox comboPwd1;
    public javax.swing.JComboBox comboPwd2;
    public javax.swing.JComboBox comboPwd3;
    public javax.swing.JComboBox comboPwd4;
    public javax.swing.JComboBox comboPwd5;
    public javax.swing.JComboBox comboPwd6;
    public javax.swing.JLabel indexLabel;
    public javax.swing.JLabel jLabel10;
    public javax.swing.JLabel jLabel9;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JPanel jPanel2;
    public javax.swing.JPanel jPanel3;
    public javax.swing.JPanel jPanel4;
    public javax.swing.JScrollPane jScrollPane1;
    /**
     * Public so that the owner can load rows into the model before showing the dialog and read
     * them back afterwards. Those loads set dataChanged unless disableListeners was called first.
     */
    public javax.swing.JTable table;
    /**
     * Public so that the owner can set and read the address. Text set before the dialog is shown
     * does not set dataChanged, because the document listener is attached only in componentShown.
     */
    public javax.swing.JTextField txtAddress;
    // End of variables declaration//GEN-END:variables
}
