package connection;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import javax.swing.event.EventListenerList;

/**
 * What ProgramUploader and ProgramDownloader share: their listeners, and sending a list of
 * commands to the board one per reply. Its listeners get "&lt;job&gt; Progress" (percent in the
 * value) after each reply and at the end "&lt;job&gt; Terminated", or "&lt;job&gt; Failed" with the
 * command or the reason in the message.
 */
abstract class CommandSender extends Thread implements IKernelEventListener
{
    final IKernel kernel;
    private final EventListenerList listenerList = new EventListenerList();
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    CommandSender(IKernel kernel)
    {
        this.kernel = kernel;
    }

    public void addKernelEventListener(IKernelEventListener listener)
    {
        listenerList.add(IKernelEventListener.class, listener);
    }

    public void removeKernelEventListener(IKernelEventListener listener)
    {
        listenerList.remove(IKernelEventListener.class, listener);
    }

    void fireEvent(KernelEvent evt)
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
        {
            if (listeners[i] == IKernelEventListener.class)
                ((IKernelEventListener) listeners[i + 1]).kernelEventOccurred(evt);
        }
    }

    /** Keeps the kernel's reply events for the sending thread. */
    @Override
    public void kernelEventOccurred(KernelEvent evt)
    {
        String type = evt.getEventType();
        if (type.equals("Command Executed") || type.equals("Valid Reply Received")
                || type.equals("Command Not Executed") || type.equals("Timeout on command")
                || type.equals("Kernel Disconnected"))
            replies.offer(type);
    }

    /**
     * Sends the commands in order, each once the board has answered the one before. A command the
     * kernel can't send, or a reply other than "Command Executed" or "Valid Reply Received" to a
     * command that anyReply does not accept, stops the job.
     */
    void sendAll(List<String> commands, String job, Predicate<String> anyReply)
    {
        kernel.addKernelEventListener(this);
        try
        {
            for (int i = 0; i < commands.size(); i++)
            {
                String cmd = commands.get(i);
                replies.clear();
                if (!kernel.sendCommand(cmd))
                {
                    fireEvent(new KernelEvent(this, job + " Failed", 0, cmd));
                    return;
                }
                String reply = replies.take();
                if (!anyReply.test(cmd) && !reply.equals("Command Executed") && !reply.equals("Valid Reply Received"))
                {
                    fireEvent(new KernelEvent(this, job + " Failed", 0, cmd));
                    return;
                }
                fireEvent(new KernelEvent(this, job + " Progress", (i + 1) * 100 / commands.size(), cmd));
            }
            fireEvent(new KernelEvent(this, job + " Terminated"));
        } catch (InterruptedException ex)
        {
            fireEvent(new KernelEvent(this, job + " Failed", 0, ex.toString()));
        } finally
        {
            kernel.removeKernelEventListener(this);
        }
    }
}
