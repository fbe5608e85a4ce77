package connection.gui;

/**
 * CRC-16 as Modbus RTU uses it (initial value 0xFFFF, reflected polynomial 0xA001).
 */
public class CRC16
{
    /** The CRC of len bytes of b starting at off, in the low 16 bits of the result. */
    public static int doCRC16(byte[] b, int off, int len)
    {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++)
        {
            crc ^= (b[i] & 0xFF);
            for (int bit = 0; bit < 8; bit++)
            {
                if ((crc & 1) != 0)
                    crc = (crc >>> 1) ^ 0xA001;
                else
                    crc >>>= 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** The four bytes of v, most significant first. */
    public static byte[] intToByteArray(int v)
    {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }
}
