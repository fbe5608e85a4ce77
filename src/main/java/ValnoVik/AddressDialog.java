/*
 * Lets the user pick one of four exports of the project and hands the choice to the Project passed
 * in. The constructor reads the language from AppOptions to label everything, groups the four
 * radio buttons, and wires each one to updateFields, which enables the data source fields for the
 * two WebVisor choices and the save box for the two lists. Pressing Create, or Enter since it is
 * the default button, calls create, which closes the window and then calls the Project method that
 * matches the selected option.
 */
package ValnoVik;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import nodes.Project;

/**
 * The address-file job: builds, shows and optionally saves the project's address list, its
 * Movicon list, or the WebVisor hierarchy or data points for the data source given.
 */
public class AddressDialog extends JDialog {

    /**
     * Receives every export request; the dialog itself builds no output.
     */
    private final Project project;
    final JRadioButton optAddressList = new JRadioButton();
    final JRadioButton optMovicon = new JRadioButton();
    final JRadioButton optWebvisorHierarchy = new JRadioButton();
    final JRadioButton optWebvisorAddresses = new JRadioButton();
    /**
     * Read only for the address list and Movicon exports; the WebVisor calls pass false instead.
     */
    final JCheckBox chkSave = new JCheckBox();
    /**
     * Data source fields, passed untrimmed to the two WebVisor exports and disabled for the other
     * two.
     */
    final JTextField txtDsXID = new JTextField(16);
    final JTextField txtDsName = new JTextField(16);
    final JTextField txtPrefix = new JTextField(16);
    final JButton btnCreate = new JButton();

    public AddressDialog(java.awt.Frame parent, boolean modal, Project project) {
        super(parent, modal);
        this.project = project;
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));
        setTitle(message.getString("listaindirizzi"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        optAddressList.setText(message.getString("listaindirizzi"));
        optMovicon.setText(message.getString("listamovicon"));
        optWebvisorHierarchy.setText(message.getString("webvisorgerarchia"));
        optWebvisorAddresses.setText(message.getString("webvisorindirizzi"));
        chkSave.setText(message.getString("salvasufile"));
        btnCreate.setText(message.getString("crea"));
        ButtonGroup group = new ButtonGroup();
        group.add(optAddressList);
        group.add(optMovicon);
        group.add(optWebvisorHierarchy);
        group.add(optWebvisorAddresses);
        // From here on exactly one option is selected, because a ButtonGroup never lets the user
        // clear the selection; the final else in create relies on this.
        optAddressList.setSelected(true);
        // An ItemListener fires both for the button losing selection and the one gaining it, so
        // updateFields may run twice per click; it recomputes from all four buttons, so the result
        // is the same either way.
        optAddressList.addItemListener(e -> updateFields());
        optMovicon.addItemListener(e -> updateFields());
        optWebvisorHierarchy.addItemListener(e -> updateFields());
        optWebvisorAddresses.addItemListener(e -> updateFields());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 3, 2, 3);
        c.gridy = 0;
        form.add(optAddressList, c);
        c.gridy = 1;
        form.add(optMovicon, c);
        c.gridy = 2;
        // The save box sits right below the two options it applies to, above the WebVisor ones.
        form.add(chkSave, c);
        c.gridy = 3;
        form.add(optWebvisorHierarchy, c);
        c.gridy = 4;
        form.add(optWebvisorAddresses, c);
        String[] labels = {message.getString("dsxid"), message.getString("dsname"), message.getString("prefisso")};
        JTextField[] fields = {txtDsXID, txtDsName, txtPrefix};
        for (int i = 0; i < fields.length; i++) {
            GridBagConstraints l = new GridBagConstraints();
            // Label rows continue after the five option rows, so the three fields take rows 5, 6
            // and 7; the left inset of 24 indents their labels under the options.
            l.gridy = 5 + i;
            l.anchor = GridBagConstraints.WEST;
            l.insets = new Insets(2, 24, 2, 3);
            form.add(new JLabel(labels[i]), l);
            l.gridx = 1;
            l.insets = new Insets(2, 3, 2, 3);
            l.fill = GridBagConstraints.HORIZONTAL;
            form.add(fields[i], l);
        }
        // Sets the enabled state for the preselected address list: text fields off, save box on.
        updateFields();

        JButton btnClose = new JButton(message.getString("cancel"));
        btnClose.addActionListener(e -> dispose());
        btnCreate.addActionListener(e -> create());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnCreate);
        buttons.add(btnClose);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnCreate);
        pack();
        setLocationRelativeTo(parent);
    }

    private void updateFields() {
        boolean webvisor = optWebvisorHierarchy.isSelected() || optWebvisorAddresses.isSelected();
        txtDsXID.setEnabled(webvisor);
        txtDsName.setEnabled(webvisor);
        txtPrefix.setEnabled(webvisor);
        chkSave.setEnabled(!webvisor);
    }

    /** Closes this dialog first, so the text window the project opens can be used. */
    void create() {
        dispose();
        if (optAddressList.isSelected()) {
            project.createAddressFile(chkSave.isSelected());
        } else if (optMovicon.isSelected()) {
            project.createMoviconFile(chkSave.isSelected());
        } else if (optWebvisorHierarchy.isSelected()) {
            project.createWebvisorHyerarchy(false, txtDsXID.getText(), txtDsName.getText(), txtPrefix.getText());
        } else {
            // Reached for the WebVisor addresses option, the one left once the other three are
            // ruled out.
            project.createWebVisorAddressList(false, txtDsXID.getText(), txtDsName.getText(), txtPrefix.getText());
        }
    }
}
