package connection;

import java.util.LinkedList;

/**
 * Bounded first-in first-out queue of framed commands waiting to be sent. It is used from the
 * event thread, the kernel thread and other threads, so every method is synchronised.
 */
public class CommandQueue
{
    public static final int MAX_SIZE = 256;

    private final LinkedList<String> queue = new LinkedList<String>();

    /** Appends a command; false when the queue is full. */
    public synchronized boolean pushMessage(String msg)
    {
        if (queue.size() >= MAX_SIZE)
            return false;
        queue.addLast(msg);
        return true;
    }

    /** The oldest command, or null when the queue is empty. */
    public synchronized String popMessage()
    {
        return queue.pollFirst();
    }

    public synchronized int size()
    {
        return queue.size();
    }
}
