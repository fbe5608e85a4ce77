package connection.XMLCommands;

import connection.ICmd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command held as key/value pairs; getValue answers "" for a key it does not hold and
 * getNofTokens counts the pairs.
 */
public class Cmd implements ICmd
{
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setValue(String key, String value)
    {
        values.put(key, value);
    }

    @Override
    public String getValue(String key)
    {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    @Override
    public int getNofTokens()
    {
        return values.size();
    }
}
