package nodes.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The simulated-input window of a block. Tab 0 holds the wave of the block's first simulated
 * value, tab 1 the second one; blocks with one value remove tab 1, blocks with none remove both.
 * The block reads the fields back when btnExit is pressed.
 */
public class SimInputFrame extends JFrame {

    /**
     * The wave shapes a simulated input can follow.
     */
    public enum SIM_IN_TYPES {
        Costant, Triangle, SawTooth1, SawTooth2, Square, Sinusoidal
    }

    public JTabbedPane tabbedPaneMain;
    public JComboBox<SIM_IN_TYPES> comboWaveType;
    public JTextField txtAmplitude;
    public JTextField txtOffset;
    public JTextField txtPeriod;
    public JComboBox<SIM_IN_TYPES> comboWaveType1;
    public JTextField txtAmplitude1;
    public JTextField txtOffset1;
    public JTextField txtPeriod1;
    public JButton btnExit;

    public SimInputFrame() {
        comboWaveType = new JComboBox<>(SIM_IN_TYPES.values());
        txtAmplitude = new JTextField("1.0", 8);
        txtOffset = new JTextField("0.0", 8);
        txtPeriod = new JTextField("60.0", 8);
        comboWaveType1 = new JComboBox<>(SIM_IN_TYPES.values());
        txtAmplitude1 = new JTextField("1.0", 8);
        txtOffset1 = new JTextField("0.0", 8);
        txtPeriod1 = new JTextField("60.0", 8);

        tabbedPaneMain = new JTabbedPane();
        tabbedPaneMain.addTab("Value", wavePanel(comboWaveType, txtAmplitude, txtOffset, txtPeriod));
        tabbedPaneMain.addTab("Alarm", wavePanel(comboWaveType1, txtAmplitude1, txtOffset1, txtPeriod1));

        btnExit = new JButton("Exit");
        // Hiding first; the block's own listener on btnExit copies the values back.
        btnExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnExit);

        // Closing the window keeps the edits, as Exit does.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                btnExit.doClick();
            }
        });

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabbedPaneMain, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    private static JPanel wavePanel(JComboBox<SIM_IN_TYPES> type, JTextField amplitude, JTextField offset, JTextField period) {
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel("Wave Type :"));
        panel.add(type);
        panel.add(new JLabel("Amplitude :"));
        panel.add(amplitude);
        panel.add(new JLabel("Offset :"));
        panel.add(offset);
        panel.add(new JLabel("Period (s) :"));
        panel.add(period);
        return panel;
    }
}
