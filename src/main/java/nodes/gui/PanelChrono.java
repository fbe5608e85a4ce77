package nodes.gui;

import ValnoVik.AppOptions;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One chrono of a monitor: its label in the two display languages and its nine levels (minimum,
 * maximum, step, three winter and three summer levels). The monitor dialogs hold one panel per
 * chrono in pnlChronoArray; the monitor blocks fill and read the text fields directly.
 */
public class PanelChrono extends JPanel {

    public JTextField txtLang1 = new JTextField(10);
    public JTextField txtLang2 = new JTextField(10);
    public JTextField txtMin = new JTextField(5);
    public JTextField txtMax = new JTextField(5);
    public JTextField txtStep = new JTextField(5);
    public JTextField txtL1Winter = new JTextField(5);
    public JTextField txtL2Winter = new JTextField(5);
    public JTextField txtL3Winter = new JTextField(5);
    public JTextField txtL1Summer = new JTextField(5);
    public JTextField txtL2Summer = new JTextField(5);
    public JTextField txtL3Summer = new JTextField(5);
    private JPanel fields = new JPanel();

    public PanelChrono() {
        AppOptions options = new AppOptions();
        options.LoadOptions();
        ResourceBundle message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));

        setLayout(new FlowLayout(FlowLayout.LEFT));
        fields.setLayout(new GridLayout(0, 2, 6, 4));
        add(fields);
        addRow(message.getString("cronoLang1"), txtLang1);
        addRow(message.getString("cronoLang2"), txtLang2);
        addRow(message.getString("cronoMin"), txtMin);
        addRow(message.getString("cronoMax"), txtMax);
        addRow(message.getString("cronoStep"), txtStep);
        addRow(message.getString("cronoL1Winter"), txtL1Winter);
        addRow(message.getString("cronoL2Winter"), txtL2Winter);
        addRow(message.getString("cronoL3Winter"), txtL3Winter);
        addRow(message.getString("cronoL1Summer"), txtL1Summer);
        addRow(message.getString("cronoL2Summer"), txtL2Summer);
        addRow(message.getString("cronoL3Summer"), txtL3Summer);
    }

    private void addRow(String text, JTextField field) {
        fields.add(new JLabel(text));
        fields.add(field);
    }
}
