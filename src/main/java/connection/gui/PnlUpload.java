/*
 * A bar driven by upload and download events: progress events set the percent, and the two
 * terminated events fill it to 100. Failed events are not handled, so the bar stays where it
 * stopped.
 */
package connection.gui;

import connection.IKernelEventListener;
import connection.KernelEvent;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress of a command sequence, an upload or a download, from 0 to 100.
 */
public class PnlUpload extends JPanel implements IKernelEventListener
{
    public JProgressBar prgUpload;

    public PnlUpload()
    {
        super(new BorderLayout());
        prgUpload = new JProgressBar(0, 100);
        prgUpload.setStringPainted(true);
        add(prgUpload, BorderLayout.NORTH);
    }

    public void setProgress(int percent)
    {
        // The update runs through invokeLater, so callers on any thread may set it. The bar's
        // model clamps values outside 0 to 100.
        SwingUtilities.invokeLater(() -> prgUpload.setValue(percent));
    }

    public void clearProgressBar()
    {
        setProgress(0);
    }

    @Override
    public void kernelEventOccurred(KernelEvent evt)
    {
        String type = evt.getEventType();
        if (type.equals("Upload Progress") || type.equals("Download Progress"))
            setProgress(evt.getValue());
        else if (type.equals("Upload Terminated") || type.equals("Download Terminated"))
            setProgress(100);
    }
}
