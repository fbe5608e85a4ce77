package connection;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: runs stubs/BoardStandIn.java as its own process on a free port of 127.0.0.1.
 */
class StandIn implements AutoCloseable
{
    final int port;
    private final Process process;

    StandIn() throws Exception
    {
        // Binding port 0 lets the system pick a free port, which is released at once for the child
        // to bind.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The script path is resolved against the working directory; output is discarded so the
        // child never blocks on a full pipe.
        process = new ProcessBuilder(java, "stubs/BoardStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        while (true)
        {
            try (Socket probe = new Socket("127.0.0.1", port))
            {
                return;
            } catch (IOException notYet)
            {
                // Gives up after 30 s or once the process has exited, keeping the last connect
                // failure as the cause.
                if (System.currentTimeMillis() > end || !process.isAlive())
                    throw new IllegalStateException("board stand-in did not start", notYet);
                Thread.sleep(200);
            }
        }
    }

    @Override
    public void close()
    {
        process.destroy();
    }
}
