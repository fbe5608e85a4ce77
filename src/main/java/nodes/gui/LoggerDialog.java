/*
 * Builds one long form: the address and its in-use label, the number of inputs, the save interval,
 * the value type, the EEPROM and SD file settings, the FTP upload settings and the timestamp. Each
 * Change button sits on the line of the field it sends. The two value-type radio buttons are
 * grouped, so exactly one stays selected. Every setting field reports edits to changed(), but no
 * button does, and the address is also checked against parentNode. The Change, Reset indexes and
 * Upload now buttons get no listener here, so whatever they do is attached from outside.
 */
package nodes.gui;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the Logger block: the saving settings, the FTP upload settings and the
 * buttons that change them live on a connected board (the block listens to those buttons). OK and
 * Cancel close the dialog; the block reads the fields back when getReturnStatus() is RET_OK and
 * fieldChanged is set.
 */
public class LoggerDialog extends BlockDialogSupport.BlockDialog {

    GenericNode parentNode;

    public LoggerDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, true);
        // Assigned before initComponents, so checkAddress receives the block and not null.
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = BlockDialogSupport.indexLabel("Address already in use");
        // Number of inputs starts at 1, with no upper limit.
        spnrNofInputs = new JSpinner(intModel(1, 1));
        // Save interval starts at 60 s, with a minimum of 1.
        spnrSaveInterval = new JSpinner(intModel(60, 1));
        btnChangeLogInterval = new JButton("Change");
        radioBtnShortValues = new JRadioButton("Short values", true);
        radioBtnFloatValues = new JRadioButton("Float values");
        chkSaveOnEEprom = new JCheckBox("Save on EEPROM");
        comboFileSeparator = new JComboBox(new String[]{",", ";"});
        txtSDFileName = new JTextField(12);
        btnReset = new JButton("Reset indexes");
        chkUploadDataToFTP = new JCheckBox("Upload data to FTP");
        txtFTPAddress = new JTextField(12);
        txtFTPUserName = new JTextField(12);
        txtFTPPAssword = new JTextField(12);
        btnChangeFTPData = new JButton("Change");
        // Upload interval starts at 24, with a minimum of 1.
        spnrFTPUploadInterval = new JSpinner(intModel(24, 1));
        btnChangeFTPInterval = new JButton("Change");
        txtFTPFileName = new JTextField(12);
        // Index 0 is no timestamp, 1 the date and 2 the date and time.
        comboTimestamp = new JComboBox(new String[]{"None", "Date", "Date and time"});
        btnChangeTimestamp = new JButton("Change");
        btnUploadNow = new JButton("Upload now");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        // Grouping makes the two radio buttons exclusive; the short-values one starts selected.
        ButtonGroup dataType = new ButtonGroup();
        dataType.add(radioBtnShortValues);
        dataType.add(radioBtnFloatValues);

        JPanel form = BlockDialogSupport.newForm();
        addRow(form, new JLabel("Address :"), txtAddress);
        addRow(form, new JLabel(""), indexLabel);
        addRow(form, new JLabel("Number of inputs :"), spnrNofInputs);
        addRow(form, new JLabel("Save interval (s) :"), line(spnrSaveInterval, btnChangeLogInterval));
        addRow(form, new JLabel("Values :"), line(radioBtnShortValues, radioBtnFloatValues));
        addRow(form, new JLabel(""), chkSaveOnEEprom);
        addRow(form, new JLabel("File separator :"), comboFileSeparator);
        addRow(form, new JLabel("SD file name :"), txtSDFileName);
        addRow(form, new JLabel(""), btnReset);
        addRow(form, new JLabel(""), chkUploadDataToFTP);
        addRow(form, new JLabel("FTP address :"), txtFTPAddress);
        addRow(form, new JLabel("FTP user name :"), txtFTPUserName);
        addRow(form, new JLabel("FTP password :"), line(txtFTPPAssword, btnChangeFTPData));
        addRow(form, new JLabel("FTP upload interval :"), line(spnrFTPUploadInterval, btnChangeFTPInterval));
        addRow(form, new JLabel("FTP file name :"), txtFTPFileName);
        addRow(form, new JLabel("Timestamp :"), line(comboTimestamp, btnChangeTimestamp));
        addRow(form, new JLabel(""), btnUploadNow);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(BlockDialogSupport.buttons(btnOk, btnCancel), BorderLayout.SOUTH);

        // Buttons are left out, so pressing Change, Reset indexes or Upload now does not count as
        // an edit.
        new BlockDialogSupport.FieldChangeListener(this::changed).listen(txtAddress, spnrNofInputs, spnrSaveInterval,
                radioBtnShortValues, radioBtnFloatValues, chkSaveOnEEprom, comboFileSeparator, txtSDFileName,
                chkUploadDataToFTP, txtFTPAddress, txtFTPUserName, txtFTPPAssword, spnrFTPUploadInterval,
                txtFTPFileName, comboTimestamp);
        // parentNode is already set here, because the constructor assigns it before calling
        // initComponents.
        BlockDialogSupport.checkAddress(this, txtAddress, indexLabel, parentNode);
        btnOk.addActionListener(e -> doClose(RET_OK));
        btnCancel.addActionListener(e -> doClose(RET_CANCEL));
        // Packs after every row is added, then the next line centres the sized dialog on the
        // screen.
        pack();
        setLocationRelativeTo(null);
    }

    private static SpinnerNumberModel intModel(int value, int min) {
        // A null maximum leaves the spinner without an upper bound; values step by 1.
        return new SpinnerNumberModel(Integer.valueOf(value), Integer.valueOf(min), null, Integer.valueOf(1));
    }

    /**
     * Puts a field and the button that sends it on one line.
     */
    private static JPanel line(JComponent a, JComponent b) {
        JPanel p = new JPanel();
        // Lays the two components out left to right, so the button follows its field.
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(a);
        p.add(b);
        return p;
    }

    /**
     * Each showing also starts with the address label hidden.
     */
    @Override
    public void setVisible(boolean b) {
        // Runs only when showing; hiding leaves the label as it is.
        if (b) {
            // Cleared so a warning from an earlier showing is not carried into this one.
            indexLabel.setVisible(false);
        }
        super.setVisible(b);
    }

    public JButton btnCancel;
    public JButton btnChangeFTPData;
    public JButton btnChangeFTPInterval;
    public JButton btnChangeLogInterval;
    public JButton btnChangeTimestamp;
    public JButton btnOk;
    public JButton btnReset;
    public JButton btnUploadNow;
    public JCheckBox chkSaveOnEEprom;
    public JCheckBox chkUploadDataToFTP;
    public JComboBox comboFileSeparator;
    public JComboBox comboTimestamp;
    public JLabel indexLabel;
    public JRadioButton radioBtnFloatValues;
    public JRadioButton radioBtnShortValues;
    public JSpinner spnrFTPUploadInterval;
    public JSpinner spnrNofInputs;
    public JSpinner spnrSaveInterval;
    public JTextField txtAddress;
    public JTextField txtFTPAddress;
    public JTextField txtFTPFileName;
    public JTextField txtFTPPAssword;
    public JTextField txtFTPUserName;
    public JTextField txtSDFileName;
}
