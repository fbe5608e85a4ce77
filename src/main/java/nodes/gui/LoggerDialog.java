package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.devices.GenericNode;

/**
 * Properties dialog of the Logger block: the saving settings, the FTP upload settings and the
 * buttons that change them live on a connected board (the block listens to those buttons). OK and
 * Cancel close the dialog; the block reads the fields back when getReturnStatus() is RET_OK and
 * fieldChanged is set.
 */
public class LoggerDialog extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    private int returnStatus = RET_CANCEL;
    /**
     * Set by any edit made while the dialog is shown; cleared each time it is shown.
     */
    public boolean fieldChanged = false;
    GenericNode parentNode;

    public LoggerDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        spnrNofInputs = new JSpinner(intModel(1, 1));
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
        spnrFTPUploadInterval = new JSpinner(intModel(24, 1));
        btnChangeFTPInterval = new JButton("Change");
        txtFTPFileName = new JTextField(12);
        comboTimestamp = new JComboBox(new String[]{"None", "Date", "Date and time"});
        btnChangeTimestamp = new JButton("Change");
        btnUploadNow = new JButton("Upload now");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);
        ButtonGroup dataType = new ButtonGroup();
        dataType.add(radioBtnShortValues);
        dataType.add(radioBtnFloatValues);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), indexLabel);
        row(form, new JLabel("Number of inputs :"), spnrNofInputs);
        row(form, new JLabel("Save interval (s) :"), line(spnrSaveInterval, btnChangeLogInterval));
        row(form, new JLabel("Values :"), line(radioBtnShortValues, radioBtnFloatValues));
        row(form, new JLabel(""), chkSaveOnEEprom);
        row(form, new JLabel("File separator :"), comboFileSeparator);
        row(form, new JLabel("SD file name :"), txtSDFileName);
        row(form, new JLabel(""), btnReset);
        row(form, new JLabel(""), chkUploadDataToFTP);
        row(form, new JLabel("FTP address :"), txtFTPAddress);
        row(form, new JLabel("FTP user name :"), txtFTPUserName);
        row(form, new JLabel("FTP password :"), line(txtFTPPAssword, btnChangeFTPData));
        row(form, new JLabel("FTP upload interval :"), line(spnrFTPUploadInterval, btnChangeFTPInterval));
        row(form, new JLabel("FTP file name :"), txtFTPFileName);
        row(form, new JLabel("Timestamp :"), line(comboTimestamp, btnChangeTimestamp));
        row(form, new JLabel(""), btnUploadNow);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        listen(spnrNofInputs, spnrSaveInterval, radioBtnShortValues, radioBtnFloatValues, chkSaveOnEEprom,
                comboFileSeparator, txtSDFileName, chkUploadDataToFTP, txtFTPAddress, txtFTPUserName,
                txtFTPPAssword, spnrFTPUploadInterval, txtFTPFileName, comboTimestamp);
        txtAddress.getDocument().addDocumentListener(new AddressListener());
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose(RET_OK);
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    private static SpinnerNumberModel intModel(int value, int min) {
        return new SpinnerNumberModel(Integer.valueOf(value), Integer.valueOf(min), null, Integer.valueOf(1));
    }

    /**
     * Puts a field and the button that sends it on one line.
     */
    private static JPanel line(JComponent a, JComponent b) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(a);
        p.add(b);
        return p;
    }

    /**
     * Adds a label and its field as one row of the form.
     */
    private static void row(JPanel form, JComponent label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = form.getComponentCount();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 4, 3, 4);
        form.add(label, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
    }

    private void listen(JComponent... fields) {
        FieldChangeListener fcl = new FieldChangeListener();
        for (JComponent f : fields) {
            if (f instanceof JTextField) ((JTextField) f).getDocument().addDocumentListener(fcl);
            else if (f instanceof JSpinner) ((JSpinner) f).addChangeListener(fcl);
            else if (f instanceof JComboBox) ((JComboBox) f).addActionListener(fcl);
            else if (f instanceof AbstractButton) ((AbstractButton) f).addActionListener(fcl);
        }
    }

    /**
     * Values the block writes while the dialog is hidden are not edits.
     */
    class FieldChangeListener implements DocumentListener, ChangeListener, ActionListener {
        public void insertUpdate(DocumentEvent e) { changed(); }
        public void removeUpdate(DocumentEvent e) { changed(); }
        public void changedUpdate(DocumentEvent e) { changed(); }
        public void stateChanged(ChangeEvent e) { changed(); }
        public void actionPerformed(ActionEvent e) { changed(); }
        void changed() {
            if (isShowing()) fieldChanged = true;
        }
    }

    /**
     * An edited address shows indexLabel while it is empty or already used by another block.
     */
    class AddressListener extends FieldChangeListener {
        @Override
        void changed() {
            if (!isShowing()) return;
            fieldChanged = true;
            String text = txtAddress.getText();
            indexLabel.setVisible(text.equals("") || (parentNode != null && parentNode.controlAddress(text, false)));
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            returnStatus = RET_CANCEL;
            fieldChanged = false;
            indexLabel.setVisible(false);
            pack();
        }
        super.setVisible(b);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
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
