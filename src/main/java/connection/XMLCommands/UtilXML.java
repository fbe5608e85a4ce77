package connection.XMLCommands;

import connection.ICmd;

/**
 * Helpers for reading command values.
 */
public class UtilXML
{
    /** True when the value under key is the integer given; false when it is missing or no number. */
    public static boolean cmpCmdValue(ICmd c, String key, int value)
    {
        try
        {
            return Integer.parseInt(c.getValue(key).trim()) == value;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }
}
