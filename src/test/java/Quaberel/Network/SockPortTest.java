/*
 * Exercises SockPort over a real loopback connection, with an anonymous INetworkPort recording
 * what the port reports back. The first test checks both directions. Outgoing writes get the
 * divider byte appended, and a message that already holds the divider is refused. Incoming bytes
 * are cut into messages that each end at the divider. The second test checks that a peer closing
 * its end makes the port drop its connection and report the port's id. Input and disconnects
 * arrive asynchronously, so each test polls against a five-second deadline.
 */
package Quaberel.Network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SockPortTest {

    @Test
    void writesToPeerAndDeliversItsBytesSplitAtTheDivider() throws Exception {
        // A CopyOnWriteArrayList, because parseInput fills it while the test thread polls its
        // size.
        List<int[]> received = new CopyOnWriteArrayList<>();
        INetworkPort contact = new INetworkPort() {
            public void writeLog(int id, String str) { }
            public void parseInput(int id, int numBytes, int[] message) { received.add(message); }
            public void portDisconnected(int id) { }
        };
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            // Id 7 and a one-byte divider, 10.
            SockPort port = new SockPort(7, contact, new int[] { 10 });
            assertTrue(port.connect("127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                // Two bytes, 65 and 66, reach the peer as 65, 66, 10, since the divider is added
                // after them.
                assertTrue(port.write(2, new int[] { 65, 66 }));
                assertFalse(port.write(1, new int[] { 10 }), "a message holding the divider is refused");
                InputStream in = peer.getInputStream();
                assertArrayEquals(new byte[] { 65, 66, 10 }, in.readNBytes(3));

                OutputStream out = peer.getOutputStream();
                // Two messages, {1, 2, 10} and {200, 10}. The byte 200 is sent as a signed -56 and
                // must come back as the int 200.
                out.write(new byte[] { 1, 2, 10, (byte) 200, 10 });
                out.flush();
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                while (received.size() < 2 && System.nanoTime() < end) {
                    Thread.sleep(10);
                }
                assertEquals(2, received.size());
                assertArrayEquals(new int[] { 1, 2, 10 }, received.get(0));
                assertArrayEquals(new int[] { 200, 10 }, received.get(1));
            }
            assertTrue(port.disconnect());
        }
    }

    @Test
    void aPeerThatClosesTheConnectionDisconnectsThePort() throws Exception {
        List<Integer> disconnected = new CopyOnWriteArrayList<>();
        INetworkPort contact = new INetworkPort() {
            public void writeLog(int id, String str) { }
            public void parseInput(int id, int numBytes, int[] message) { }
            public void portDisconnected(int id) { disconnected.add(id); }
        };
        try (ServerSocket server = new ServerSocket(0)) {
            SockPort port = new SockPort(3, contact, new int[] { 10 });
            assertTrue(port.connect("127.0.0.1", server.getLocalPort()));
            // Accepting and closing at once gives the port an end of stream.
            server.accept().close();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (port.isConnected() && System.nanoTime() < end) {
                Thread.sleep(10);
            }
            assertFalse(port.isConnected());
            assertTrue(disconnected.contains(3));
        }
    }
}
