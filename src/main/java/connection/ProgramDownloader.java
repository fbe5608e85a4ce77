package connection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.event.EventListenerList;

import nodes.AFOSystemManager;
import nodes.Project;
import nodes.devices.GenericNode;

import sceneManager.AFONode;

/**
 * Reads the program's values back from the board: asks "&lt;BL get a &gt;" for every address of every
 * block of the main system and the subsystems, one per reply. The kernel hands each reply to the
 * block it belongs to (execCommand). Polling is paused meanwhile and then set back. Its listeners
 * get "Download Progress" (percent in the value) and at the end "Download Terminated", or
 * "Download Failed" with the command in the message.
 */
public class ProgramDownloader extends Thread implements IKernelEventListener
{
    private final Project proj;
    private final IKernel kernel;
    private final EventListenerList listenerList = new EventListenerList();
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    public ProgramDownloader(Project p, IKernel k)
    {
        this.proj = p;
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

    /** Keeps the kernel's reply events for the download thread. */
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
        List<String> commands = new ArrayList<String>();
        List<AFONode> nodes = new ArrayList<AFONode>(proj.getMainSystem().getNodeList());
        for (AFOSystemManager sm : proj.getSubSystemList())
            nodes.addAll(sm.getNodeList());
        for (AFONode node : nodes)
        {
            for (Object address : ((GenericNode) node).getAddressList())
                commands.add("<BL get " + address + " >");
        }

        boolean collect = kernel.getCollectStatus();
        kernel.collectPlantData(false);
        kernel.addKernelEventListener(this);
        try
        {
            for (int i = 0; i < commands.size(); i++)
            {
                String cmd = commands.get(i);
                replies.clear();
                if (!kernel.sendCommand(cmd))
                {
                    fireEvent(new KernelEvent(this, "Download Failed", 0, cmd));
                    return;
                }
                String reply = replies.take();
                if (!reply.equals("Command Executed") && !reply.equals("Valid Reply Received"))
                {
                    fireEvent(new KernelEvent(this, "Download Failed", 0, cmd));
                    return;
                }
                fireEvent(new KernelEvent(this, "Download Progress", (i + 1) * 100 / commands.size(), cmd));
            }
            fireEvent(new KernelEvent(this, "Download Terminated"));
        } catch (InterruptedException ex)
        {
            fireEvent(new KernelEvent(this, "Download Failed", 0, ex.toString()));
        } finally
        {
            kernel.removeKernelEventListener(this);
            kernel.collectPlantData(collect);
        }
    }
}
