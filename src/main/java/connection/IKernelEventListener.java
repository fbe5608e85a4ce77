package connection;

import java.util.EventListener;

/**
 * Receives the events a kernel fires (connection progress, replies, timeouts, uploads).
 */
public interface IKernelEventListener extends EventListener
{
    public void kernelEventOccurred(KernelEvent evt);
}
