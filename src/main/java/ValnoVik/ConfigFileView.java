/*
 * Opens a read-only, monospaced text window of 640 by 480, centred on the screen, for either a
 * file's content or a text given directly; the boolean decides which meaning the string has.
 */
package ValnoVik;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a text: the content of a file (isFile true, e.g. config.txt) or the text passed (the
 * address lists and WebVisor exports).
 */
public class ConfigFileView extends JFrame {

    final JTextArea txtContent = new JTextArea();

    public ConfigFileView(String pathOrText, boolean isFile) {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        txtContent.setEditable(false);
        txtContent.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        if (isFile) {
            File file = new File(pathOrText);
            setTitle(file.getName());
            try {
                // The bytes are decoded with the platform's default charset; if reading fails, the
                // exception text is shown in place of the content.
                txtContent.setText(new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
            } catch (IOException ex) {
                txtContent.setText(ex.toString());
            }
        } else {
            setTitle("Valnovik");
            txtContent.setText(pathOrText);
        }
        // Puts the caret at the start so the window opens scrolled to the top.
        txtContent.setCaretPosition(0);
        getContentPane().add(new JScrollPane(txtContent), BorderLayout.CENTER);
        setSize(640, 480);
        setLocationRelativeTo(null);
    }
}
