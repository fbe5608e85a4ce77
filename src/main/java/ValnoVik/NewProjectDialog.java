/*
 * Collects what a new project needs and leaves the answer in public fields for the caller to read
 * after the dialog closes. Typing in the name or location field, or choosing a folder with Browse,
 * recomputes the read-only project folder through a document listener. The board combo lists every
 * BoardType by description, preselected from the type saved in AppOptions. OK checks that name and
 * location are filled, then records the board index and the return status before closing; Cancel
 * or closing the window leaves the status at 0.
 */
package ValnoVik;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.BoardsTypesAndDescription;
import nodes.BoardsTypesAndDescription.BoardType;

/**
 * New project: name, location, the project folder made of both, and the board type. After OK,
 * getReturnStatus() is 1 and selectedBoard is the index of the board in BoardType.values().
 */
public class NewProjectDialog extends JDialog {

    /**
     * Public so the caller can read the name, location and folder after the dialog closes.
     */
    public JTextField txtProjectName = new JTextField(24);
    public JTextField txtProjectLocation = new JTextField(24);
    public JTextField txtProjectPath = new JTextField(24);
    /**
     * Set only on a successful OK; until then it stays 0, the first board.
     */
    public int selectedBoard = 0;
    final JComboBox<String> comboBoard = new JComboBox<>();
    final JButton btnOk = new JButton("OK");
    private int returnStatus = 0;

    public NewProjectDialog(java.awt.Frame parent, boolean modal, String lastOpenDir) {
        super(parent, modal);
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));
        setTitle(message.getString("nuovo"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Items are added in values() order, so each combo index equals the board's ordinal, which
        // both the preselection below and selectedBoard rely on.
        for (BoardType bt : BoardType.values()) {
            comboBoard.addItem(BoardsTypesAndDescription.getDescription(bt));
            if (bt.toString().equals(options.getType())) {
                comboBoard.setSelectedIndex(bt.ordinal());
            }
        }
        txtProjectLocation.setText(lastOpenDir == null ? "" : lastOpenDir);
        txtProjectPath.setEditable(false);
        DocumentListener pathUpdater = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updatePath(); }
            public void removeUpdate(DocumentEvent e) { updatePath(); }
            public void changedUpdate(DocumentEvent e) { updatePath(); }
        };
        txtProjectName.getDocument().addDocumentListener(pathUpdater);
        txtProjectLocation.getDocument().addDocumentListener(pathUpdater);
        // The location was filled before the listener was attached, so this call shows the initial
        // folder.
        updatePath();

        JButton btnBrowse = new JButton(message.getString("sfoglia"));
        btnBrowse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(txtProjectLocation.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Setting the text fires the document listener, so the folder field follows the
                // chosen directory.
                txtProjectLocation.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        addRow(form, 0, message.getString("nomeprogetto"), txtProjectName, null);
        addRow(form, 1, message.getString("posizione"), txtProjectLocation, btnBrowse);
        addRow(form, 2, message.getString("cartellaprogetto"), txtProjectPath, null);
        addRow(form, 3, message.getString("tiposcheda"), comboBoard, null);

        JButton btnCancel = new JButton(message.getString("cancel"));
        btnCancel.addActionListener(e -> dispose());
        btnOk.addActionListener(e -> {
            // Both fields are checked trimmed, so blanks alone count as empty; the dialog stays
            // open and the status stays 0.
            if (txtProjectName.getText().trim().isEmpty() || txtProjectLocation.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, message.getString("datimancanti"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            selectedBoard = comboBoard.getSelectedIndex();
            returnStatus = 1;
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnOk);
        pack();
        setLocationRelativeTo(parent);
    }

    /** 1 after OK, 0 otherwise. */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * With no name the folder is the location itself; for example location /home/u/prj and name
     * Boiler give /home/u/prj/Boiler, joined with the platform's separator by File.
     */
    private void updatePath() {
        String name = txtProjectName.getText().trim();
        String location = txtProjectLocation.getText().trim();
        txtProjectPath.setText(name.isEmpty() ? location : new File(location, name).getPath());
    }

    /**
     * Puts a label in column 0 and the field in column 1, which takes all extra width; an optional
     * extra component, such as the Browse button, goes in column 2 at its natural size.
     */
    private static void addRow(JPanel form, int row, String label, java.awt.Component field, java.awt.Component extra) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
        if (extra != null) {
            c.gridx = 2;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            form.add(extra, c);
        }
    }
}
