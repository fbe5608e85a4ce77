package ValnoVik;

import javax.swing.JDialog;

/**
 * Window that holds the satellite view of the main scene; the caller adds the view, sizes and
 * titles the window.
 */
public class SatelliteDialog extends JDialog {

    public SatelliteDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }
}
