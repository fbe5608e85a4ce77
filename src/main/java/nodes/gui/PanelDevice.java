package nodes.gui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A panel of the timer's tabs: its parts stacked top to bottom, in a titled frame when a title is
 * given. The last argument is the panel's index among its kind; the timers pass 0.
 */
public class PanelDevice extends JPanel {

    public PanelDevice(String title, Dimension size, int index) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if (!title.isEmpty()) {
            setBorder(BorderFactory.createTitledBorder(title));
        }
        setPreferredSize(size);
    }
}
