/*
 * Checks how TestCmd splits one reply frame into its message type, address, numbered tokens and
 * output values, and that a token or output index past the end reads as an empty string.
 */
package connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import connection.testProtocol.TestCmd;

import org.junit.jupiter.api.Test;

class TestCmdTest
{
    @Test
    void replyFrameGivesTypeAddressTokensAndOutputs()
    {
        TestCmd cmd = new TestCmd("");
        cmd.parseCmd("<001 BL 40 5.0 7 >00999\r\n");

        assertEquals("BL", cmd.getValue("MESSAGE_TYPE"));
        assertEquals("40", cmd.getValue("ADDRESS"));
        // TOKEN1 is BL, TOKEN3 is 5.0 and TOKEN4 is 7, so the leading <001 field and the trailing
        // >00999 field are not among the four tokens.
        assertEquals(4, cmd.getNofTokens());
        assertEquals("BL", cmd.getValue("TOKEN1"));
        assertEquals("5.0", cmd.getValue("TOKEN3"));
        assertEquals("7", cmd.getValue("TOKEN4"));
        assertEquals("5.0", cmd.getValue("OUT1"));
        assertEquals("7", cmd.getValue("OUT2"));
        assertEquals("", cmd.getValue("TOKEN5"));
        assertEquals("", cmd.getValue("OUT3"));
    }
}
