/*
 * Swing panel that edits a project's communication settings and is shown inside a modal JDialog.
 * It covers the upload port (Ethernet or a serial port name from jssc), three timing values
 * persisted through AppOptions, and the speed, parity, protocol, stop bits and "Set" flag of the
 * RS1–RS3 serial ports, taken from a ComPort array. The constructor builds the controls, fills the
 * port list, loads the options and the message bundle, and replaces the protocol choices.
 * showDialog then copies the project, options and ComPort values into the controls, centres the
 * dialog and blocks until Close parses the timing fields, saves the options and hides it. The
 * "Reset RS1" button is asynchronous: it connects the project's serial kernel with this panel as
 * listener. Once connected, kernelEventOccurred writes a CRC-terminated register write to the
 * board and disconnects, and the disconnect event restores the dialog.
 */
package nodes.gui;

import ValnoVik.AppOptions;

import connection.IKernelEventListener;
import connection.KernelEvent;
import connection.SerialKernel;
import connection.gui.CRC16;
import connection.gui.InfoDialog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import jssc.SerialPortList;

import nodes.BoardsTypesAndDescription;
import nodes.ComPort;
import nodes.Project;

import org.openide.util.Exceptions;

/**
 * Acts as a kernel event listener so that it can react to the connect and disconnect events raised
 * during the RS1 reset. Its ActionListener method has an empty body.
 */
public class ProjectDialog extends javax.swing.JPanel implements ActionListener, IKernelEventListener {

    private BoardsTypesAndDescription.BoardType boardType;
    /**
     * Null until showDialog runs, so btnCloseActionPerformed, centerDialog and kernelEventOccurred
     * all rely on showDialog having been called first. It is replaced only when it is null or when
     * a different owner frame is passed.
     */
    private JDialog dialog;
    /**
     * Serial port settings indexed 0, 1 and 3 by showDialog, which skips 2. The array must
     * therefore hold at least four non-null entries. The reference is kept, so later changes by
     * the caller to the same array are what showDialog reads.
     */
    private ComPort portList[];
    /**
     * Source of the board address, board type, port in use and kernel. It is dereferenced in
     * showDialog and by the reset path without a null check.
     */
    private Project proj;
    /**
     * Read from storage in the constructor, shown in showDialog and written back only when Close
     * accepts all three timing fields.
     */
    private AppOptions options = new AppOptions();
    
    
    /**
     * Built from the language and country stored in options, so LoadOptions must run before it is
     * created.
     */
    Locale currentLocale;    
    /**
     * Bundle that supplies the dialog title. getString throws MissingResourceException if the key
     * is absent.
     */
    ResourceBundle message;

    /**
     * Creates new form ProjectDialog
     * @param proj the project being configured
     * @param list the settings of the serial ports
     */
    public ProjectDialog(Project proj, ComPort[] list) {
        // Must come first: every later step touches components that only exist after this call.
        initComponents();
        SetupButtons();
        // Replaces the placeholder port items with "Ethernet" at index 0 followed by the serial
        // port names, and shows the Ethernet fields because Ethernet becomes the selection.
        populatePortCombo();
        invalidate();
        // Stored after the port list is built; populatePortCombo does not use it, so the order of
        // these two steps does not matter.
        portList = list;
        this.proj = proj;
        // Loads the stored language, country and timing values that the next lines and showDialog
        // read.
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        // ResourceBundle.getBundle throws MissingResourceException when no bundle matches this
        // base name, which would abort construction.
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);         
        comboRS1Prot.removeAllItems();  // Replace the designer items with the known protocols
        comboRS2Prot.removeAllItems();
        comboRS3Prot.removeAllItems();
        // RS1 receives every entry of ComPort.protocolsStr in order. The combo index therefore
        // equals the protocol number that showDialog selects with setSelectedIndex.
        for (String str : ComPort.protocolsStr)
            comboRS1Prot.addItem(str);            
        // RS2 and RS3 offer only the first two protocols. A stored typeOfProtocol of 2 or more for
        // those ports makes setSelectedIndex in showDialog throw IllegalArgumentException.
        comboRS2Prot.addItem(ComPort.protocolsStr[0]);
        comboRS2Prot.addItem(ComPort.protocolsStr[1]);
        comboRS3Prot.addItem(ComPort.protocolsStr[0]);
        comboRS3Prot.addItem(ComPort.protocolsStr[1]);        
    }

    /**
     * Information window created anew each time the kernel reports a connection during the RS1
     * reset.
     */
    InfoDialog idlg;
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    
    private void initComponents() {//GEN-BEGIN:initComponents
        // Creates every control first; properties and layouts are applied further down.
        jPanel3 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        spnNewBoardAddress = new javax.swing.JSpinner();
        jLabel2 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        txtMessageTimeout = new javax.swing.JTextField();
        txtSaveTimeout = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        txtMessageDelay = new javax.swing.JTextField();
        chkSkipTimers = new javax.swing.JCheckBox();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        comboPort = new javax.swing.JComboBox();
        lblIPAddress = new javax.swing.JLabel();
        txtIPAddress = new javax.swing.JTextField();
        lblIPPort = new javax.swing.JLabel();
        txtIPPort = new javax.swing.JTextField();
        lblPortSpeed = new javax.swing.JLabel();
        comboPortSpeed = new javax.swing.JComboBox();
        btnRescan = new javax.swing.JButton();
        btnResetToNTH = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();
        pnlRS1Setup = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        comboRS1Prot = new javax.swing.JComboBox();
        jLabel7 = new javax.swing.JLabel();
        comboRS1Speed = new javax.swing.JComboBox();
        comboRS1Parity = new javax.swing.JComboBox();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        comboRS1Data = new javax.swing.JComboBox();
        jLabel10 = new javax.swing.JLabel();
        comboRS1Stop = new javax.swing.JComboBox();
        chkSetRS1 = new javax.swing.JCheckBox();
        pnlRS2Setup = new javax.swing.JPanel();
        jLabel16 = new javax.swing.JLabel();
        comboRS2Prot = new javax.swing.JComboBox();
        jLabel17 = new javax.swing.JLabel();
        comboRS2Speed = new javax.swing.JComboBox();
        comboRS2Parity = new javax.swing.JComboBox();
        jLabel18 = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        comboRS2Data = new javax.swing.JComboBox();
        jLabel20 = new javax.swing.JLabel();
        comboRS2Stop = new javax.swing.JComboBox();
        chkSetRS2 = new javax.swing.JCheckBox();
        pnlRS3Setup = new javax.swing.JPanel();
        jLabel21 = new javax.swing.JLabel();
        comboRS3Prot = new javax.swing.JComboBox();
        jLabel22 = new javax.swing.JLabel();
        comboRS3Speed = new javax.swing.JComboBox();
        comboRS3Parity = new javax.swing.JComboBox();
        jLabel23 = new javax.swing.JLabel();
        jLabel24 = new javax.swing.JLabel();
        comboRS3Data = new javax.swing.JComboBox();
        jLabel25 = new javax.swing.JLabel();
        comboRS3Stop = new javax.swing.JComboBox();
        chkSetRS3 = new javax.swing.JCheckBox();

        // The preferred size is 800 by 600, but showDialog sets the dialog itself to 670 by 630
        // each time it is shown.
        setBackground(new java.awt.Color(255, 255, 255));
        setPreferredSize(new java.awt.Dimension(800, 600));

        jPanel3.setBackground(new java.awt.Color(255, 255, 255));
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("System"));

        jLabel3.setText("Board Address :");

        // Board address spinner with initial value 1, range 1 to 65535 and step 1. showDialog
        // overwrites the value from the project's address string.
        spnNewBoardAddress.setModel(new javax.swing.SpinnerNumberModel(1, 1, 65535, 1));

        jLabel2.setText("Message Timeout (ms) :");

        jLabel4.setText("Save Timeout (ms) :");

        txtMessageTimeout.setColumns(8);
        txtMessageTimeout.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // The defaults 10000, 60000 and 0 are only placeholders; showDialog replaces them with the
        // values held in options.
        txtMessageTimeout.setText("10000");

        txtSaveTimeout.setColumns(8);
        txtSaveTimeout.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtSaveTimeout.setText("60000");

        jLabel5.setText("Messages Delay (ms) :");

        txtMessageDelay.setColumns(8);
        txtMessageDelay.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtMessageDelay.setText("0");

        // Colour with alpha 255, so the check box is painted opaque white to match the panel.
        chkSkipTimers.setBackground(new java.awt.Color(255, 255, 255, 255));
        chkSkipTimers.setText("Skip Timers");

        // Two rows: the address, the message timeout and Skip Timers, then the save timeout and
        // the message delay. The address and save timeout fields share one column.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(spnNewBoardAddress)
                    .addComponent(txtSaveTimeout))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtMessageTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(chkSkipTimers))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addGap(18, 18, 18)
                        .addComponent(txtMessageDelay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(29, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jLabel2)
                    .addComponent(txtMessageTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(spnNewBoardAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chkSkipTimers))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(txtSaveTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5)
                    .addComponent(txtMessageDelay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(15, Short.MAX_VALUE))
        );

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Upload Port"));

        jLabel1.setText("Port :");

        // The four placeholder items never survive: populatePortCombo clears the list in the
        // constructor.
        comboPort.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Any selection change, including those made while the list is rebuilt, switches between
        // the Ethernet fields and the serial speed/reset controls.
        comboPort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboPortActionPerformed(evt);
            }
        });

        lblIPAddress.setText("IP Address:");

        txtIPAddress.setColumns(9);
        txtIPAddress.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // Placeholder address; showDialog and setPortInUse replace it with the ipAddress of the
        // project's port.
        txtIPAddress.setText("192.168.1.67");
        txtIPAddress.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtIPAddressActionPerformed(evt);
            }
        });

        lblIPPort.setText("IP Port :");

        txtIPPort.setColumns(5);
        txtIPPort.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        txtIPPort.setText("23");

        lblPortSpeed.setText("Speed :");

        // Ordered from fastest to slowest, so index 0 is 115200 and index 4 is 9600. setPortInUse
        // relies on exactly this index mapping.
        comboPortSpeed.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "115200", "57600", "38400", "19200", "9600" }));

        btnRescan.setText("Rescan");
        btnRescan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRescanActionPerformed(evt);
            }
        });

        // Serial-only control: displayEthernetParams hides it while Ethernet is selected.
        btnResetToNTH.setText("Reset RS1");
        btnResetToNTH.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnResetToNTHActionPerformed(evt);
            }
        });

        // Two rows: the port and speed with the Rescan and Reset buttons, then the IP address and
        // IP port. The IP row is hidden for serial ports.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblIPAddress)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(comboPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtIPAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(26, 26, 26)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblIPPort)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtIPPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblPortSpeed)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(comboPortSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(btnRescan)
                        .addGap(18, 18, 18)
                        .addComponent(btnResetToNTH)))
                .addContainerGap(85, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(comboPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPortSpeed)
                    .addComponent(comboPortSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnRescan)
                    .addComponent(btnResetToNTH))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblIPAddress)
                    .addComponent(lblIPPort)
                    .addComponent(txtIPPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtIPAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The icon is loaded from the classpath. If the resource is missing, getResource returns
        // null and constructing the ImageIcon throws, stopping the panel from being built.
        btnClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ValnoVik/resources/icons_big/exit.png"))); // NOI18N
        btnClose.setText("Close");
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        pnlRS1Setup.setBackground(new java.awt.Color(255, 255, 255, 255));
        pnlRS1Setup.setBorder(javax.swing.BorderFactory.createTitledBorder("RS1 Setup"));

        jLabel6.setText("Protocol :");

        // Placeholder protocol names; the constructor clears them and refills the list from
        // ComPort.protocolsStr.
        comboRS1Prot.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "MB Slave", "MB Master", "NTH" }));

        jLabel7.setText("Speed :");

        // Speeds here run slowest first, unlike the upload speed list. showDialog selects by item
        // text rather than index, so the order does not affect it.
        comboRS1Speed.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "9600", "19200", "38400", "57600", "115200" }));

        // Selected by matching the stored serParity string. A string not in this list leaves the
        // current selection unchanged, because the combo is not editable.
        comboRS1Parity.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "ODD", "EVEN", "NONE" }));

        jLabel8.setText("Parity :");

        jLabel9.setText("Data :");

        // Data bits: showDialog always selects index 3, which is "8", and disables the combo.
        comboRS1Data.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "5", "6", "7", "8" }));

        jLabel10.setText("Stop :");

        comboRS1Stop.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1", "2" }));

        // Mirrors the port's writeToConfig flag when the dialog opens.
        chkSetRS1.setBackground(new java.awt.Color(255, 255, 255, 255));
        chkSetRS1.setText("Set");

        // The "Set" check box sits above five label/combo rows (protocol, speed, parity, data,
        // stop), and each combo is fixed at 91 pixels wide.
        GroupLayout pnlRS1SetupLayout = new GroupLayout(pnlRS1Setup);
        pnlRS1Setup.setLayout(pnlRS1SetupLayout);
        pnlRS1SetupLayout.setHorizontalGroup(
            pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                        .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                                .addComponent(jLabel10)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                                .addComponent(comboRS1Stop, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                                .addComponent(jLabel6)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(comboRS1Prot, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                                .addComponent(jLabel9)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                                .addComponent(comboRS1Data, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                                .addComponent(jLabel8)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                                .addComponent(comboRS1Parity, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                                .addComponent(jLabel7)
                                .addGap(18, 18, 18)
                                .addComponent(comboRS1Speed, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)))
                        .addGap(28, 28, 28))
                    .addGroup(pnlRS1SetupLayout.createSequentialGroup()
                        .addComponent(chkSetRS1)
                        .addContainerGap(139, Short.MAX_VALUE))))
        );
        // Rows are stacked with 18-pixel gaps. The trailing alignment keeps the block anchored to
        // the bottom when the panel grows taller.
        pnlRS1SetupLayout.setVerticalGroup(
            pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlRS1SetupLayout.createSequentialGroup()
                .addContainerGap(9, Short.MAX_VALUE)
                .addComponent(chkSetRS1)
                .addGap(18, 18, 18)
                .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(comboRS1Prot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(comboRS1Speed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(comboRS1Parity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel9)
                    .addComponent(comboRS1Data, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS1SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel10)
                    .addComponent(comboRS1Stop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // RS2 repeats the RS1 structure with its own labels and combos. The constructor cuts its
        // protocol list to the first two entries.
        pnlRS2Setup.setBackground(new java.awt.Color(255, 255, 255, 255));
        pnlRS2Setup.setBorder(javax.swing.BorderFactory.createTitledBorder("RS2 Setup"));

        jLabel16.setText("Protocol :");

        comboRS2Prot.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "MB Slave", "MB Master", "NTH" }));

        jLabel17.setText("Speed :");

        comboRS2Speed.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "9600", "19200", "38400", "57600", "115200" }));

        comboRS2Parity.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "ODD", "EVEN", "NONE" }));

        jLabel18.setText("Parity :");

        jLabel19.setText("Data :");

        comboRS2Data.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "5", "6", "7", "8" }));

        jLabel20.setText("Stop :");

        comboRS2Stop.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1", "2" }));

        chkSetRS2.setBackground(new java.awt.Color(255, 255, 255, 255));
        chkSetRS2.setText("Set");

        // Same five-row layout as RS1, bound to the RS2 controls.
        GroupLayout pnlRS2SetupLayout = new GroupLayout(pnlRS2Setup);
        pnlRS2Setup.setLayout(pnlRS2SetupLayout);
        pnlRS2SetupLayout.setHorizontalGroup(
            pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                        .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                                .addComponent(jLabel20)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                                .addComponent(comboRS2Stop, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                                .addComponent(jLabel16)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(comboRS2Prot, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                                .addComponent(jLabel19)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                                .addComponent(comboRS2Data, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                                .addComponent(jLabel18)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                                .addComponent(comboRS2Parity, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                            .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                                .addComponent(jLabel17)
                                .addGap(18, 18, 18)
                                .addComponent(comboRS2Speed, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)))
                        .addGap(28, 28, 28))
                    .addGroup(pnlRS2SetupLayout.createSequentialGroup()
                        .addComponent(chkSetRS2)
                        .addContainerGap(139, Short.MAX_VALUE))))
        );
        pnlRS2SetupLayout.setVerticalGroup(
            pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlRS2SetupLayout.createSequentialGroup()
                .addContainerGap(9, Short.MAX_VALUE)
                .addComponent(chkSetRS2)
                .addGap(18, 18, 18)
                .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel16)
                    .addComponent(comboRS2Prot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel17)
                    .addComponent(comboRS2Speed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel18)
                    .addComponent(comboRS2Parity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel19)
                    .addComponent(comboRS2Data, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS2SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel20)
                    .addComponent(comboRS2Stop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // RS3 repeats the RS1 structure. showDialog fills it from portList index 3, not 2.
        pnlRS3Setup.setBackground(new java.awt.Color(255, 255, 255, 255));
        pnlRS3Setup.setBorder(javax.swing.BorderFactory.createTitledBorder("RS3 Setup"));

        jLabel21.setText("Protocol :");

        comboRS3Prot.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "MB Slave", "MB Master", "NTH" }));

        jLabel22.setText("Speed :");

        comboRS3Speed.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "9600", "19200", "38400", "57600", "115200" }));

        comboRS3Parity.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "ODD", "EVEN", "NONE" }));

        jLabel23.setText("Parity :");

        jLabel24.setText("Data :");

        comboRS3Data.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "5", "6", "7", "8" }));

        jLabel25.setText("Stop :");

        comboRS3Stop.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1", "2" }));

        chkSetRS3.setBackground(new java.awt.Color(255, 255, 255, 255));
        chkSetRS3.setText("Set");

        // Unlike RS1 and RS2, the five rows and the check box are placed in one parallel group,
        // with a 147-pixel trailing gap after the check box.
        GroupLayout pnlRS3SetupLayout = new GroupLayout(pnlRS3Setup);
        pnlRS3Setup.setLayout(pnlRS3SetupLayout);
        pnlRS3SetupLayout.setHorizontalGroup(
            pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                        .addComponent(jLabel25)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                        .addComponent(comboRS3Stop, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                        .addComponent(jLabel21)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(comboRS3Prot, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                        .addComponent(jLabel24)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                        .addComponent(comboRS3Data, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                        .addComponent(jLabel23)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                        .addComponent(comboRS3Parity, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                    .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                        .addComponent(jLabel22)
                        .addGap(18, 18, 18)
                        .addComponent(comboRS3Speed, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)))
                .addGap(24, 24, 24))
            .addGroup(pnlRS3SetupLayout.createSequentialGroup()
                .addComponent(chkSetRS3)
                .addContainerGap(147, Short.MAX_VALUE))
        );
        pnlRS3SetupLayout.setVerticalGroup(
            pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlRS3SetupLayout.createSequentialGroup()
                .addContainerGap(9, Short.MAX_VALUE)
                .addComponent(chkSetRS3)
                .addGap(18, 18, 18)
                .addGroup(pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel21)
                    .addComponent(comboRS3Prot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel22)
                    .addComponent(comboRS3Speed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel23)
                    .addComponent(comboRS3Parity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel24)
                    .addComponent(comboRS3Data, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlRS3SetupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel25)
                    .addComponent(comboRS3Stop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Stacks the upload port panel, the system panel and the three serial panels side by side,
        // with Close aligned to the trailing edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(btnClose)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(pnlRS1Setup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(pnlRS2Setup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(pnlRS3Setup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertical order: upload port, system, the row of serial panels (RS1 and RS2 stretch
        // together), an 18-pixel gap, then Close.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(pnlRS1Setup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(pnlRS2Setup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(pnlRS3Setup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(btnClose)
                .addContainerGap(39, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    //GEN-FIRST:event_btnCloseActionPerformed
    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
        // Checks that messageTimeout field is a number
        try {
            // Each value is stored straight into options as soon as it parses. If a later field
            // fails, the earlier ones stay changed in memory but are not saved.
            options.messageTimeout_ms = Integer.parseInt(txtMessageTimeout.getText());
        } catch (NumberFormatException nfe) {
            // The message box has no parent component, so it is centred on the screen rather than
            // over the dialog, and the dialog stays open.
            JOptionPane.showMessageDialog(null, "Il campo message timeout non è valido!", "Warning", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Checks that saveTimeout field is a number
        try {
            // Parsed only after the message timeout succeeded; for example "60000" becomes 60000,
            // while "60 000" or "1e4" raises NumberFormatException.
            options.saveTimeout_ms = Integer.parseInt(txtSaveTimeout.getText());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(null, "Il campo save timeout non è valido!", "Warning", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Checks that messageDelay field is a number
        try {
            options.messageDelay_ms = Integer.parseInt(txtMessageDelay.getText());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(null, "Il campo Message Delay non è valido!", "Warning", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only when all three fields parsed, so storage never receives a partial update
        // from this handler.
        options.SaveOptions();
        // Hiding the modal dialog lets the setVisible(true) call inside showDialog return to its
        // caller.
        dialog.setVisible(false);
    }//GEN-LAST:event_btnCloseActionPerformed
    //GEN-FIRST:event_comboPortActionPerformed
    private void comboPortActionPerformed(java.awt.event.ActionEvent evt) {
        // Index 0 is Ethernet because populatePortCombo always adds it first; every other index is
        // a serial port name.
        if (comboPort.getSelectedIndex() == 0) {  // Ethernet selected
            displayEthernetParams(true);
        } else {
            displayEthernetParams(false);
        }
    }//GEN-LAST:event_comboPortActionPerformed
    //GEN-FIRST:event_txtIPAddressActionPerformed
    private void txtIPAddressActionPerformed(java.awt.event.ActionEvent evt) {
    }//GEN-LAST:event_txtIPAddressActionPerformed
    //GEN-FIRST:event_btnRescanActionPerformed
    private void btnRescanActionPerformed(java.awt.event.ActionEvent evt) {
        // Rebuilds the list so that serial ports added or removed since the last scan appear.
        // Ethernet is selected again and its fields are shown.
        comboPort.removeAllItems();
        populatePortCombo();
    }//GEN-LAST:event_btnRescanActionPerformed
    //GEN-FIRST:event_btnResetToNTHActionPerformed
    private void btnResetToNTHActionPerformed(java.awt.event.ActionEvent evt) {
        // The reset is two-stage: this handler only starts the connection, and kernelEventOccurred
        // sends the message when the "Serial Kernel Connected" event arrives.
        try {
            // Connect to the board; the reset message is sent once the kernel reports the connection
            proj.createKernel();
            ((SerialKernel) proj.getKernel()).removeKernelEventListener(proj);
            ((SerialKernel) proj.getKernel()).addKernelEventListener(this);
            ((SerialKernel) proj.getKernel()).connectAndStop(true);
        } catch (Exception ex) {
            // Any failure to create, cast or connect the kernel is only reported through the
            // platform's exception printer, and the dialog stays open.
            Exceptions.printStackTrace(ex);
        }
    }//GEN-LAST:event_btnResetToNTHActionPerformed

    /**
     * Requires the dialog to be sized already: showDialog sets 670 by 630 before calling it. For
     * example, on a 1920 by 1080 screen it places the dialog at (625, 225).
     */
    private void centerDialog()
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle frame = dialog.getBounds();
        // Integer division; on a screen smaller than the dialog the result is negative, putting
        // the top-left corner off screen.
        dialog.setLocation((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
    }    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton btnClose;
    public javax.swing.JButton btnRescan;
    public javax.swing.JButton btnResetToNTH;
    public javax.swing.JCheckBox chkSetRS1;
    public javax.swing.JCheckBox chkSetRS2;
    public javax.swing.JCheckBox chkSetRS3;
    public javax.swing.JCheckBox chkSkipTimers;
    /**
     * Index 0 is "Ethernet" and the following items are serial port names; the selected index
     * drives which parameter fields are visible.
     */
    public javax.swing.JComboBox comboPort;
    /**
     * Selection indices map to speeds as set by setPortInUse; the disconnect branch of
     * kernelEventOccurred selects "115200".
     */
    public javax.swing.JComboBox comboPortSpeed;
    public javax.swing.JComboBox comboRS1Data;
    public javax.swing.JComboBox comboRS1Parity;
    public javax.swing.JComboBox comboRS1Prot;
    public javax.swing.JComboBox comboRS1Speed;
    public javax.swing.JComboBox comboRS1Stop;
    public javax.swing.JComboBox comboRS2Data;
    public javax.swing.JComboBox comboRS2Parity;
    public javax.swing.JComboBox comboRS2Prot;
    public javax.swing.JComboBox comboRS2Speed;
    public javax.swing.JComboBox comboRS2Stop;
    public javax.swing.JComboBox comboRS3Data;
    public javax.swing.JComboBox comboRS3Parity;
    public javax.swing.JComboBox comboRS3Prot;
    public javax.swing.JComboBox comboRS3Speed;
    public javax.swing.JComboBox comboRS3Stop;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel10;
    public javax.swing.JLabel jLabel16;
    public javax.swing.JLabel jLabel17;
    public javax.swing.JLabel jLabel18;
    public javax.swing.JLabel jLabel19;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JLabel jLabel20;
    public javax.swing.JLabel jLabel21;
    public javax.swing.JLabel jLabel22;
    public javax.swing.JLabel jLabel23;
    public javax.swing.JLabel jLabel24;
    public javax.swing.JLabel jLabel25;
    public javax.swing.JLabel jLabel3;
    public javax.swing.JLabel jLabel4;
    public javax.swing.JLabel jLabel5;
    public javax.swing.JLabel jLabel6;
    public javax.swing.JLabel jLabel7;
    public javax.swing.JLabel jLabel8;
    public javax.swing.JLabel jLabel9;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JPanel jPanel3;
    public javax.swing.JLabel lblIPAddress;
    public javax.swing.JLabel lblIPPort;
    public javax.swing.JLabel lblPortSpeed;
    public javax.swing.JPanel pnlRS1Setup;
    public javax.swing.JPanel pnlRS2Setup;
    public javax.swing.JPanel pnlRS3Setup;
    /**
     * Public and pre-filled from the project's board address in showDialog.
     */
    public javax.swing.JSpinner spnNewBoardAddress;
    public javax.swing.JTextField txtIPAddress;
    public javax.swing.JTextField txtIPPort;
    public javax.swing.JTextField txtMessageDelay;
    public javax.swing.JTextField txtMessageTimeout;
    public javax.swing.JTextField txtSaveTimeout;
    // End of variables declaration//GEN-END:variables

    private void SetupButtons() {
    }//end SetupButtons
    /**
     * Empty body, so any event routed here has no effect.
     */
    public void actionPerformed(ActionEvent e) {
    }//end actionPerformed
    //==========================================================================
    public void showDialog(JFrame f) {
        // The dialog is rebuilt when none exists or the owner frame has changed. Adding this panel
        // to the new content pane detaches it from any previous parent, because a Swing component
        // has only one parent.
        if ((dialog == null) || (dialog.getOwner() != f)) {
            dialog = new JDialog(f, true);
            // Add the panel to the dialog.
            dialog.getContentPane().add(this);
        }//endif
        // The project's address is a string. A non-numeric value throws NumberFormatException
        // here, before the dialog is shown.
        spnNewBoardAddress.setValue(Integer.parseInt(proj.getBoardAddress()));
        txtIPAddress.setText(proj.getPortInUse().ipAddress);
        txtIPPort.setText(proj.getPortInUse().ipPort);
        // Fixed size and bundle title are applied on every call, so manual resizing is not
        // remembered between openings.
        dialog.setSize(new Dimension(670,630));
        dialog.setResizable(true);
        dialog.setTitle(message.getString("carpro"));
//comunicazioni
        txtMessageTimeout.setText("" + options.messageTimeout_ms);
        txtMessageTimeout.validate();
        txtSaveTimeout.setText("" + options.saveTimeout_ms);
        txtSaveTimeout.validate();
        txtMessageDelay.setText("" + options.messageDelay_ms);
        txtMessageDelay.validate();
// Not used        
        comboRS1Data.setEnabled(false);
        comboRS2Data.setEnabled(false);
        comboRS3Data.setEnabled(false);
        // Disable combo and controls for the rs3 port
        if (BoardsTypesAndDescription.boardNOfSerialPorts[proj.getBoardType().ordinal()] < 3) {
            comboRS3Speed.setEnabled(false);
            comboRS3Parity.setEnabled(false);
            comboRS3Prot.setEnabled(false);
            comboRS3Stop.setEnabled(false);
            chkSetRS3.setEnabled(false);
        }
        // Disable combo and controls for the rs2 port
        if (BoardsTypesAndDescription.boardNOfSerialPorts[proj.getBoardType().ordinal()] < 2) {
            comboRS2Speed.setEnabled(false);
            comboRS2Parity.setEnabled(false);
            comboRS2Prot.setEnabled(false);
            comboRS2Stop.setEnabled(false);
            chkSetRS2.setEnabled(false);
        }
        // Select the stored settings of each serial port
        JComboBox speed[] = { comboRS1Speed, comboRS2Speed, null, comboRS3Speed };
        JComboBox parity[] = { comboRS1Parity, comboRS2Parity, null, comboRS3Parity };
        JComboBox protocol[] = { comboRS1Prot, comboRS2Prot, null, comboRS3Prot };
        JComboBox stop[] = { comboRS1Stop, comboRS2Stop, null, comboRS3Stop };
        JComboBox data[] = { comboRS1Data, comboRS2Data, null, comboRS3Data };
        JCheckBox enables[] = { chkSetRS1, chkSetRS2, null, chkSetRS3 };
        // For example, i = 0 loads RS1 from portList[0], i = 1 loads RS2 from portList[1], i = 2
        // is skipped, and i = 3 loads RS3 from portList[3].
        for (int i = 0; i < 4; i++)
        if (i != 2) {   // Index 2 has no controls on the dialog
            enables[i].setSelected(portList[i].writeToConfig);
            // Matching by text means a stored speed not in the list, such as "4800", leaves the
            // previous selection in place.
            speed[i].setSelectedItem(portList[i].serSpeed);
            parity[i].setSelectedItem(portList[i].serParity);
            // Selected by index, so typeOfProtocol must lie within the protocols loaded into that
            // combo by the constructor.
            protocol[i].setSelectedIndex(portList[i].typeOfProtocol);
            stop[i].setSelectedItem(portList[i].serStopBits);
            data[i].setSelectedIndex(3);
        }
        // Centred after sizing so that getBounds reports the final width and height.
        centerDialog();
        // Blocks here while the dialog is modal, until Close hides it.
        dialog.setVisible(true);        
    }
    
    /**
     * Clears the list, then adds "Ethernet" followed by each name returned by jssc. With no serial
     * ports present, the list holds only "Ethernet".
     */
    private void populatePortCombo() {
        comboPort.removeAllItems();
        comboPort.addItem("Ethernet");
        // Ethernet becomes the selected item once added, so the Ethernet fields are shown to match
        // it.
        displayEthernetParams(true);
        String[] ports = SerialPortList.getPortNames();
        for (String str : ports) {
            comboPort.addItem(str);
        }
        // Revalidates the layout so the combo can resize to the longest port name.
        validate();
    }

    /*
     * Shows or hides the Ethernet parameters on the dialog box.
     */
    private void displayEthernetParams(boolean display) {
        // When true, the IP address and port are shown and the serial speed and reset button are
        // hidden; when false, the reverse. The RS1 reset is therefore offered only for serial
        // ports.
        lblIPAddress.setVisible(display);
        txtIPAddress.setVisible(display);
        lblIPPort.setVisible(display);
        txtIPPort.setVisible(display);
        comboPortSpeed.setVisible(!display);
        lblPortSpeed.setVisible(!display);
        btnResetToNTH.setVisible(!display);
        // Marks the layout invalid so the shown and hidden controls are rearranged on the next
        // validation.
        invalidate();
    }

    /* Handles the kernel events: once connected, sends the reset message
     * to the board; on disconnection restores the dialog.
     */
    public void kernelEventOccurred(KernelEvent evt) {
        // Event types are matched by their exact text; any type not listed below falls through
        // every branch and is ignored.
        if (evt.getEventType().equals("Serial Kernel Connected")) {
        // Register address stored as a byte; 0x32 fits, so it is placed unchanged in the low
        // address byte of the frame.
        byte SYSTEM_REG_START_ADDR = 0x0032;        
        byte msg[] = new byte[32];
            // Byte.parseByte accepts only -128 to 127. An address such as 200, allowed by the
            // spinner, throws NumberFormatException and nothing is sent.
            msg[0] = Byte.parseByte(proj.getBoardAddress());
            // The frame follows the Modbus write-single-register layout: slave address, function,
            // register high and low bytes, value high and low bytes, then two CRC bytes.
            msg[1] = 0x06;                     // Function Write Holding Reg
            msg[2] = 0x0;
            msg[3] = SYSTEM_REG_START_ADDR;
            msg[4] = 0x0;
            msg[5] = (byte) 0xAA;
            // Called with msg and the arguments 0 and 6, matching the six bytes filled so far.
            int crcInt = CRC16.doCRC16(msg, 0, 6);
            byte[] crc = CRC16.intToByteArray(crcInt);
            // Bytes 3 and 2 of the array from intToByteArray fill slots 6 and 7 in that order.
            // Only these 8 of the 32 allocated bytes are written.
            msg[6] = crc[3]; msg[7] = crc[2];
            // The cast assumes the project's kernel is a SerialKernel, the same assumption the
            // reset button handler makes.
            SerialKernel kernel = ((SerialKernel) proj.getKernel());
            kernel.writeOutBinaryMessge(msg, 8);
            // Display a dialog and wait ...
            proj.disconnect();
            idlg = new InfoDialog(null, false);
            idlg.label.setText("Attendere ...");
            // The settings dialog stops being modal so that the modal information window can take
            // input while it is shown.
            dialog.setModal(false);
            idlg.setModal(true);
            idlg.toFront();
            idlg.showTimedDialog(10);
        } else if (evt.getEventType().equals("Timeout on command")) {
        } else if (evt.getEventType().equals("Command Not Executed")) {
        } else if (evt.getEventType().equals("Kernel Disconnected")) {
            // Restores modality dropped during the reset and selects 115200 in the upload speed
            // list.
            dialog.setModal(true);
            comboPortSpeed.setSelectedItem("115200");
            invalidate();
        }
    }

    /*
     * Enables and disables all the controls on the dialog box.
     */
    public void enableControls(boolean enable) {
        // Toggles every interactive control, including those showDialog disabled for the data bits
        // and for missing RS2 or RS3 ports. enableControls(true) therefore re-enables them
        // regardless of board type.
        comboPort.setEnabled(enable);
        comboPortSpeed.setEnabled(enable);
        btnResetToNTH.setEnabled(enable);
        
        // Controls on Scheda
        spnNewBoardAddress.setEnabled(enable);
        // Controls on Ethernet
        btnRescan.setEnabled(enable);
        txtIPAddress.setEnabled(enable);
        txtIPPort.setEnabled(enable);
        // Controls on RS1
        chkSetRS1.setEnabled(enable);
        comboRS1Data.setEnabled(enable);
        comboRS1Parity.setEnabled(enable);
        comboRS1Prot.setEnabled(enable);
        comboRS1Speed.setEnabled(enable);
        comboRS1Stop.setEnabled(enable);
        // Controls on RS2
        chkSetRS2.setEnabled(enable);
        comboRS2Data.setEnabled(enable);
        comboRS2Parity.setEnabled(enable);
        comboRS2Prot.setEnabled(enable);
        comboRS2Speed.setEnabled(enable);
        comboRS2Stop.setEnabled(enable);
        // Controls on RS3
        chkSetRS3.setEnabled(enable);
        comboRS3Data.setEnabled(enable);
        comboRS3Parity.setEnabled(enable);
        comboRS3Prot.setEnabled(enable);
        comboRS3Speed.setEnabled(enable);
        comboRS3Stop.setEnabled(enable);
        // Controls on Timeouts
        chkSkipTimers.setEnabled(enable);        
    }    
    
    /**
     * Set the combo boxes and fields using the ComPort object.
     */
    public void setPortInUse(ComPort portInUse) {
        // Rebuilding the list first leaves Ethernet selected. A serial port name that is absent
        // from the new scan keeps Ethernet selected, because the combo is not editable.
        populatePortCombo();
        if (portInUse.typeOfPort != 0) {   // 0 is the Ethernet port
            comboPort.setSelectedItem(portInUse.serPort);
        }
        // Maps the speed text to an index in the upload speed list, for example "38400" selects
        // index 2. A non-numeric string throws NumberFormatException, and an unlisted rate leaves
        // the current selection unchanged.
        switch (Integer.parseInt(portInUse.serSpeed)) {
            case 9600:
                comboPortSpeed.setSelectedIndex(4);
                break;
            case 19200:
                comboPortSpeed.setSelectedIndex(3);
                break;
            case 38400:
                comboPortSpeed.setSelectedIndex(2);
                break;
            case 57600:
                comboPortSpeed.setSelectedIndex(1);
                break;
            case 115200:
                comboPortSpeed.setSelectedIndex(0);
                break;
        }
        // The IP fields are filled even for serial ports; they are simply hidden in that case.
        txtIPAddress.setText(portInUse.ipAddress);
        txtIPPort.setText(portInUse.ipPort);
        // Called explicitly because the serial branch above is skipped for Ethernet, and the
        // selection alone may not reflect the port type.
        displayEthernetParams(portInUse.typeOfPort == 0);
    }
}
