package nodes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.devices.GenericNode;

/**
 * Properties dialog of the Hysteresys2 block. The block listens to btnOk and btnCancel itself: it
 * checks the fields, and it hides the dialog. OK and Cancel here only set the return status. The
 * block turns the edit listeners off with removeListeners while it writes the fields, and back on
 * with addListeners, so fieldChanged reports the user's edits only.
 */
public class HysteresisDialog2 extends javax.swing.JDialog {

    /**
     * A return status code - OK
     */
    public static final int RET_OK = 1;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    private int returnStatus = RET_CANCEL;
    public boolean fieldChanged = false;
    GenericNode parentNode;
    private final FieldChangeListener fcl = new FieldChangeListener();

    public HysteresisDialog2(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal);
        this.parentNode = parentNode;
        initComponents();
        // The block's handler for btnRead asks the board for the parameters.
        if (parentNode instanceof ActionListener) {
            btnRead.addActionListener((ActionListener) parentNode);
        }
    }

    private void initComponents() {
        txtAddress = new JTextField(6);
        indexLabel = new JLabel("Address already in use");
        txtSetpoint = new JTextField(8);
        txtBandPlus = new JTextField(8);
        txtBandMinus = new JTextField(8);
        txtMinOut = new JTextField(8);
        txtMaxOut = new JTextField(8);
        checkInvertLevels = new JCheckBox("Invert levels");
        btnRead = new JButton("Read");
        btnSend = new JButton("Send");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Hysteresis");
        indexLabel.setForeground(Color.RED);
        indexLabel.setVisible(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        row(form, new JLabel("Address :"), txtAddress);
        row(form, new JLabel(""), indexLabel);
        row(form, new JLabel("Setpoint :"), txtSetpoint);
        row(form, new JLabel("Band + :"), txtBandPlus);
        row(form, new JLabel("Band - :"), txtBandMinus);
        row(form, new JLabel("Min output :"), txtMinOut);
        row(form, new JLabel("Max output :"), txtMaxOut);
        row(form, new JLabel(""), checkInvertLevels);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnRead);
        buttons.add(btnSend);
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        txtAddress.getDocument().addDocumentListener(new AddressListener());
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                returnStatus = RET_OK;
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                returnStatus = RET_CANCEL;
                setVisible(false);
            }
        });
        pack();
        setLocationRelativeTo(null);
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

    /**
     * From now on, edits of the parameters set fieldChanged.
     */
    public void addListeners() {
        txtSetpoint.getDocument().addDocumentListener(fcl);
        txtBandPlus.getDocument().addDocumentListener(fcl);
        txtBandMinus.getDocument().addDocumentListener(fcl);
        txtMinOut.getDocument().addDocumentListener(fcl);
        txtMaxOut.getDocument().addDocumentListener(fcl);
        checkInvertLevels.addActionListener(fcl);
    }

    /**
     * Edits of the parameters no longer set fieldChanged until addListeners is called.
     */
    public void removeListeners() {
        txtSetpoint.getDocument().removeDocumentListener(fcl);
        txtBandPlus.getDocument().removeDocumentListener(fcl);
        txtBandMinus.getDocument().removeDocumentListener(fcl);
        txtMinOut.getDocument().removeDocumentListener(fcl);
        txtMaxOut.getDocument().removeDocumentListener(fcl);
        checkInvertLevels.removeActionListener(fcl);
    }

    class FieldChangeListener implements DocumentListener, ActionListener {
        public void insertUpdate(DocumentEvent e) { changed(); }
        public void removeUpdate(DocumentEvent e) { changed(); }
        public void changedUpdate(DocumentEvent e) { changed(); }
        public void actionPerformed(ActionEvent e) { changed(); }
        void changed() {
            fieldChanged = true;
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

    public JButton btnCancel;
    public JButton btnOk;
    public JButton btnRead;
    public JButton btnSend;
    public JCheckBox checkInvertLevels;
    public JLabel indexLabel;
    public JTextField txtAddress;
    public JTextField txtBandMinus;
    public JTextField txtBandPlus;
    public JTextField txtMaxOut;
    public JTextField txtMinOut;
    public JTextField txtSetpoint;
}
