package connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import connection.testProtocol.TestCmd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The frames the kernel itself names (its ping, and the example of encapsulateMessage) carry a
 * checksum the board accepts; a frame whose checksum is off is refused.
 */
class BoardFramingTest
{
    @Test
    void kernelFramesAreAcceptedAndABadChecksumIsRefused() throws Exception
    {
        try (StandIn board = new StandIn(); Socket s = new Socket("127.0.0.1", board.port))
        {
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));

            out.write("<001 RT ? >00471\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("RT", new TestCmd(in.readLine()).getValue("MESSAGE_TYPE"));

            out.write("<001 BL get 5 >00789\r\n".getBytes(StandardCharsets.ISO_8859_1));
            TestCmd reply = new TestCmd(in.readLine());
            assertEquals("BL", reply.getValue("MESSAGE_TYPE"));
            assertEquals("5", reply.getValue("ADDRESS"));

            out.write("<001 BL get 5 >00790\r\n".getBytes(StandardCharsets.ISO_8859_1));
            reply = new TestCmd(in.readLine());
            assertEquals("ERROR", reply.getValue("MESSAGE_TYPE"));
            assertEquals("checksum", reply.getValue("TOKEN2"));
        }
    }
}
