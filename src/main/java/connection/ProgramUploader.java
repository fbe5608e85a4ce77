package connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.event.EventListenerList;

/**
 * Sends a command file (config.txt, Clock&lt;n&gt;.txt or any file of "&lt;...&gt;" lines) to the board,
 * one line per reply. Polling is paused first. A "Command Not Executed" or "Timeout on command"
 * stops the upload, as does a disconnection, except on the final RESET, which the board may not
 * answer. Its listeners get
 * "Upload Progress" (percent in the value) and at the end "Upload Terminated", or "Upload Failed"
 * with the reason in the message.
 */
public class ProgramUploader extends Thread implements IKernelEventListener
{
    private final String filePath;
    private final IKernel kernel;
    private final EventListenerList listenerList = new EventListenerList();
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    public ProgramUploader(String filePath, IKernel k)
    {
        this.filePath = filePath;
        this.kernel = k;
    }

    public void addKernelEventListener(IKernelEventListener listener)
    {
        listenerList.add(IKernelEventListener.class, listener);
    }

    public void removeKernelEventListener(IKernelEventListener listener)
    {
        listenerList.remove(IKernelEventListener.class, listener);
    }

    private void fireEvent(KernelEvent evt)
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
        {
            if (listeners[i] == IKernelEventListener.class)
                ((IKernelEventListener) listeners[i + 1]).kernelEventOccurred(evt);
        }
    }

    /** Keeps the kernel's reply events for the upload thread. */
    @Override
    public void kernelEventOccurred(KernelEvent evt)
    {
        String type = evt.getEventType();
        if (type.equals("Command Executed") || type.equals("Valid Reply Received")
                || type.equals("Command Not Executed") || type.equals("Timeout on command")
                || type.equals("Kernel Disconnected"))
            replies.offer(type);
    }

    @Override
    public void run()
    {
        List<String> lines = new ArrayList<String>();
        try
        {
            for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.ISO_8859_1))
            {
                String cmd = line.trim();
                if (cmd.startsWith("<"))
                    lines.add(cmd);
            }
        } catch (IOException ex)
        {
            fireEvent(new KernelEvent(this, "Upload Failed", 0, ex.toString()));
            return;
        }

        kernel.collectPlantData(false);
        kernel.addKernelEventListener(this);
        try
        {
            for (int i = 0; i < lines.size(); i++)
            {
                String cmd = lines.get(i);
                replies.clear();
                if (!kernel.sendCommand(cmd))
                {
                    fireEvent(new KernelEvent(this, "Upload Failed", 0, cmd));
                    return;
                }
                String reply = replies.take();
                boolean isReset = cmd.replace(" ", "").equalsIgnoreCase("<RESET>");
                if (!isReset && !reply.equals("Command Executed") && !reply.equals("Valid Reply Received"))
                {
                    fireEvent(new KernelEvent(this, "Upload Failed", 0, cmd));
                    return;
                }
                fireEvent(new KernelEvent(this, "Upload Progress", (i + 1) * 100 / lines.size(), cmd));
            }
            fireEvent(new KernelEvent(this, "Upload Terminated"));
        } catch (InterruptedException ex)
        {
            fireEvent(new KernelEvent(this, "Upload Failed", 0, ex.toString()));
        } finally
        {
            kernel.removeKernelEventListener(this);
        }
    }
}
