/*
 * Builds a modal dialog with the program name in bold 18-point type, the localised word for
 * version followed by CURRENT_VERSION, and an OK button that closes it. getCurrentVersion is
 * static, so other code can read the version without opening the box.
 */
package ValnoVik;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The about box: program name and version. The version is the one written into project files and
 * compared when a project is opened, so it keeps the digit.digit.digit form those checks read.
 */
public class ValnoVikAboutBox extends JDialog {

    private static final String CURRENT_VERSION = "6.6.2";

    public static String getCurrentVersion() {
        return CURRENT_VERSION;
    }

    public ValnoVikAboutBox(java.awt.Frame parent) {
        // Always modal, whatever the caller wants, so the owner frame is blocked until OK or
        // close.
        super(parent, true);
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));
        setTitle(message.getString("informazioni"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel name = new JLabel("Valnovik");
        name.setFont(name.getFont().deriveFont(Font.BOLD, 18f));
        JPanel info = new JPanel(new GridLayout(2, 1, 4, 4));
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        info.add(name);
        info.add(new JLabel(message.getString("versione") + " " + getCurrentVersion()));

        JButton close = new JButton("OK");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(close);
        pack();
        // pack sets the size from the two labels and the button, and setResizable(false) then
        // keeps it.
        setResizable(false);
    }
}
