/*
 * Builds a dialog of three alike serial-port panels and one Ethernet panel, each a two-column grid
 * of labels and widgets held in public fields that an outside caller fills and reads back. Every
 * combo and text field raises fieldChanged on an edit, and each kind of widget uses its own test
 * to tell an edit from a fill done by code. showDialog resets the return status and the flag
 * before showing, and the OK and Cancel buttons record a status through close before hiding.
 * setupPorts greys out the panels a board type lacks.
 */
package connection.gui;

import ValnoVik.AppOptions;

import connection.SerialKernel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.BoardsTypesAndDescription;
import nodes.ComPort;
import nodes.Project;

/**
 * Set-up of the board's serial and Ethernet ports. TerminalDialog fills the fields from the
 * project, when it creates the dialog and again before it asks the board, and from the board's PT
 * and WB replies; it reads them back when the dialog is closed with OK and when a command sequence
 * drains. The order of the combo items is the order of the board's PT codes.
 */
public class ConfigureComDlg extends JDialog
{
    /**
     * RET_CANCEL is also the result when the window is closed with its frame button, because that
     * hides the dialog without calling close, and showDialog has already reset the status.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /** Set when the user edits a field; TerminalDialog clears it after filling the fields itself. */
    public boolean fieldChanged = false;

    /**
     * Each port has its own set of widgets. setupPorts disables COM2 and COM3 as whole panels, so
     * these fields keep their values while greyed out.
     */
    public JComboBox comboCOM1Speed, comboCOM1NumBits, comboCOM1Parity, comboCOM1StopBits, comboCOM1Protocol;
    public JComboBox comboCOM2Speed, comboCOM2NumBits, comboCOM2Parity, comboCOM2StopBits, comboCOM2Protocol;
    public JComboBox comboCOM3Speed, comboCOM3NumBits, comboCOM3Parity, comboCOM3StopBits, comboCOM3Protocol;
    public JTextField txtCOM1MasterTimeout, txtCOM2MasterTimeout, txtCOM3MasterTimeout;
    public JTextField txtEtherIPAddress, txtEtherSubnetMask, txtEtherGateway, txtEtherMacAddr;

    /**
     * The index of an item is its place in these arrays. setComboIdx matches the exact text, so
     * "115200" selects index 4, while "none" in lower case matches nothing and leaves the
     * selection unchanged.
     */
    private static final String[] SPEEDS = {"9600", "19200", "38400", "57600", "115200"};
    private static final String[] NUM_BITS = {"5", "6", "7", "8"};
    private static final String[] PARITIES = {"ODD", "EVEN", "NONE"};
    private static final String[] STOP_BITS = {"1", "2"};

    private int returnStatus = RET_CANCEL;
    private SerialKernel kernel;
    private Project proj;
    private ResourceBundle messages;
    private JPanel pnlCOM1, pnlCOM2, pnlCOM3, pnlEther;

    public ConfigureComDlg(java.awt.Frame parent, boolean modal, SerialKernel kernel, Project project)
    {
        super(parent, modal);
        this.kernel = kernel;
        this.proj = project;
        // The bundle's language and country come from the saved options, which are loaded again
        // each time a dialog is built.
        AppOptions options = new AppOptions();
        options.LoadOptions();
        messages = ResourceBundle.getBundle("nodes.resources/MessagesBundle",
                new Locale(options.language, options.country));
        setTitle(messages.getString("impporta"));

        comboCOM1Speed = combo(SPEEDS); comboCOM1NumBits = combo(NUM_BITS); comboCOM1Parity = combo(PARITIES);
        comboCOM1StopBits = combo(STOP_BITS); comboCOM1Protocol = combo(ComPort.protocolsStr);
        comboCOM2Speed = combo(SPEEDS); comboCOM2NumBits = combo(NUM_BITS); comboCOM2Parity = combo(PARITIES);
        comboCOM2StopBits = combo(STOP_BITS); comboCOM2Protocol = combo(ComPort.protocolsStr);
        comboCOM3Speed = combo(SPEEDS); comboCOM3NumBits = combo(NUM_BITS); comboCOM3Parity = combo(PARITIES);
        comboCOM3StopBits = combo(STOP_BITS); comboCOM3Protocol = combo(ComPort.protocolsStr);
        txtCOM1MasterTimeout = field(); txtCOM2MasterTimeout = field(); txtCOM3MasterTimeout = field();
        txtEtherIPAddress = field(); txtEtherSubnetMask = field(); txtEtherGateway = field(); txtEtherMacAddr = field();

        // The panels are built after the fields because comPanel lays out the same widget objects
        // that the public fields hold.
        pnlCOM1 = comPanel("COM1", comboCOM1Speed, comboCOM1NumBits, comboCOM1Parity, comboCOM1StopBits, comboCOM1Protocol, txtCOM1MasterTimeout);
        pnlCOM2 = comPanel("COM2", comboCOM2Speed, comboCOM2NumBits, comboCOM2Parity, comboCOM2StopBits, comboCOM2Protocol, txtCOM2MasterTimeout);
        pnlCOM3 = comPanel("COM3", comboCOM3Speed, comboCOM3NumBits, comboCOM3Parity, comboCOM3StopBits, comboCOM3Protocol, txtCOM3MasterTimeout);
        pnlEther = new JPanel(new GridLayout(0, 2, 5, 5));
        pnlEther.setBorder(BorderFactory.createTitledBorder("Ethernet"));
        pnlEther.add(new JLabel(messages.getString("comdlg_ip"))); pnlEther.add(txtEtherIPAddress);
        pnlEther.add(new JLabel(messages.getString("comdlg_mask"))); pnlEther.add(txtEtherSubnetMask);
        pnlEther.add(new JLabel(messages.getString("comdlg_gateway"))); pnlEther.add(txtEtherGateway);
        pnlEther.add(new JLabel(messages.getString("comdlg_mac"))); pnlEther.add(txtEtherMacAddr);

        JPanel pnlPorts = new JPanel(new GridLayout(1, 0, 5, 5));
        pnlPorts.add(pnlCOM1); pnlPorts.add(pnlCOM2); pnlPorts.add(pnlCOM3); pnlPorts.add(pnlEther);

        JButton btnOK = new JButton("OK");
        btnOK.addActionListener(e -> close(RET_OK));
        JButton btnCancel = new JButton(messages.getString("cancel"));
        btnCancel.addActionListener(e -> close(RET_CANCEL));
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnOK); pnlButtons.add(btnCancel);

        getContentPane().add(pnlPorts, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        // pack must follow the adding of both panels, since it sizes the dialog to the preferred
        // size of its content.
        pack();
        setLocationRelativeTo(parent);
    }

    private JComboBox combo(String[] items)
    {
        JComboBox c = new JComboBox(items);
        // Only a choice made by the user counts as a change.
        c.addActionListener(e -> { if (c.isShowing()) fieldChanged = true; });
        return c;
    }

    private JTextField field()
    {
        JTextField t = new JTextField(12);
        // Text fields use focus ownership instead of visibility, so setText from code does not
        // count while another component has the focus. changedUpdate reports attribute changes,
        // not text changes, so it is ignored.
        t.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { if (t.isFocusOwner()) fieldChanged = true; }
            public void removeUpdate(DocumentEvent e) { if (t.isFocusOwner()) fieldChanged = true; }
            public void changedUpdate(DocumentEvent e) { }
        });
        return t;
    }

    private JPanel comPanel(String name, JComboBox speed, JComboBox bits, JComboBox parity, JComboBox stop,
            JComboBox protocol, JTextField timeout)
    {
        // With zero rows and two columns, the grid grows one row per label and widget pair, which
        // gives six rows per port.
        JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
        p.setBorder(BorderFactory.createTitledBorder(name));
        p.add(new JLabel(messages.getString("comdlg_speed"))); p.add(speed);
        p.add(new JLabel(messages.getString("comdlg_bits"))); p.add(bits);
        p.add(new JLabel(messages.getString("comdlg_parity"))); p.add(parity);
        p.add(new JLabel(messages.getString("comdlg_stop"))); p.add(stop);
        p.add(new JLabel(messages.getString("comdlg_protocol"))); p.add(protocol);
        p.add(new JLabel(messages.getString("comdlg_timeout"))); p.add(timeout);
        return p;
    }

    /** Enables COM2, COM3 and Ethernet as far as the board has them; COM1 is always there. */
    public void setupPorts(BoardsTypesAndDescription.BoardType board)
    {
        // Both tables are indexed by the enum ordinal, so they must follow the order of BoardType.
        // For example, nSerial 2 and nEth 0 enable COM2 but disable COM3 and Ethernet.
        int nSerial = BoardsTypesAndDescription.boardNOfSerialPorts[board.ordinal()];
        int nEth = BoardsTypesAndDescription.boardNOfEthPorts[board.ordinal()];
        setPanelEnabled(pnlCOM2, nSerial >= 2);
        setPanelEnabled(pnlCOM3, nSerial >= 3);
        setPanelEnabled(pnlEther, nEth > 0);
    }

    private void setPanelEnabled(JPanel p, boolean enabled)
    {
        // Disabling a JPanel does not disable its children, so each label and widget is disabled
        // one by one. That is enough here because comPanel adds them directly, one level deep.
        p.setEnabled(enabled);
        for (java.awt.Component c : p.getComponents())
            c.setEnabled(enabled);
    }

    /** Selects the item equal to value; an unknown value leaves the selection as it is. */
    public void setComboIdx(String value, JComboBox combo)
    {
        // The search is linear and compares each item's toString with value, so the first equal
        // item wins.
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (combo.getItemAt(i).toString().equals(value))
            {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /** Shows the dialog; with a modal dialog this returns once it is closed. */
    public void showDialog()
    {
        // Both values are reset before setVisible, because for a modal dialog that call blocks
        // until close runs. A status or flag left over from an earlier showing would otherwise be
        // read as the new result.
        returnStatus = RET_CANCEL;
        fieldChanged = false;
        setVisible(true);
    }

    public int getReturnStatus()
    {
        return returnStatus;
    }

    public boolean hasChanged()
    {
        return fieldChanged;
    }

    private void close(int status)
    {
        // The status is stored before hiding, so a modal caller resumed by setVisible(false)
        // already reads the new status.
        returnStatus = status;
        setVisible(false);
    }
}
