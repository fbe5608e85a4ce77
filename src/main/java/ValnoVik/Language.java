/*
 * Shows a combo box of the languages in NAMES, preselected from the saved options, and on OK
 * writes the matching language and country back through AppOptions. Its own labels come from the
 * bundle of the language in force when it was built, so the closing notice is still in the old
 * language.
 */
package ValnoVik;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Chooses the language of the messages and saves it in the options. Windows read the messages
 * when they are built, so the choice shows in the windows opened afterwards.
 */
public class Language extends JDialog {

    /** Names shown, and the language and country saved for each. */
    static final String[] NAMES = {"Italiano", "English"};
    /**
     * Indexed like NAMES: the combo index the user picks selects the row here.
     */
    static final String[][] LOCALES = {{"it", "IT"}, {"en", "US"}};

    private final AppOptions options = new AppOptions();
    final JComboBox<String> comboLanguage = new JComboBox<>(NAMES);
    final JButton btnOk = new JButton("OK");

    public Language(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        options.LoadOptions();
        ResourceBundle message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));
        setTitle(message.getString("menuchangelanguage"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Matches on the language only; with no match the combo stays on its first entry,
        // Italiano.
        for (int i = 0; i < LOCALES.length; i++) {
            if (LOCALES[i][0].equals(options.language)) {
                comboLanguage.setSelectedIndex(i);
            }
        }

        JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        center.add(new JLabel(message.getString("lingua")));
        center.add(comboLanguage);

        JButton btnCancel = new JButton(message.getString("cancel"));
        btnCancel.addActionListener(e -> dispose());
        btnOk.addActionListener(e -> {
            int i = comboLanguage.getSelectedIndex();
            // Reloads before changing the two fields because SaveOptions rewrites the whole file
            // from this object; without it, options saved elsewhere since the dialog opened would
            // be overwritten with the values read at construction.
            options.LoadOptions();
            options.language = LOCALES[i][0];
            options.country = LOCALES[i][1];
            options.SaveOptions();
            dispose();
            JOptionPane.showMessageDialog(null, message.getString("riavvio"), message.getString("info"), JOptionPane.INFORMATION_MESSAGE);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnOk);
        pack();
        setLocationRelativeTo(parent);
    }
}
