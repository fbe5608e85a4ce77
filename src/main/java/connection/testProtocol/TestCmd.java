package connection.testProtocol;

import connection.ICmd;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses one reply frame from the board, framed like the requests: "&lt;AAA TYPE t2 t3 ... &gt;CCCCC\r\n".
 * The text between '<' and the first '>' is split on whitespace; a leading all-digit token is the
 * board address and is not counted. The keys are TOKEN1..TOKENn (TOKEN1 is also MESSAGE_TYPE),
 * ADDRESS (= TOKEN2) and OUTn (= TOKEN(n+2), the values that follow the address). A key the frame
 * does not hold answers "".
 */
public class TestCmd implements ICmd
{
    private final Map<String, String> values = new HashMap<String, String>();
    private int nOfTokens = 0;

    public TestCmd(String raw)
    {
        parseCmd(raw);
    }

    /** Replaces the content with the frame given; false when it holds no token. */
    public boolean parseCmd(String raw)
    {
        values.clear();
        nOfTokens = 0;
        if (raw == null)
            return false;
        String body = raw;
        int start = body.indexOf('<');
        if (start >= 0)
            body = body.substring(start + 1);
        int end = body.indexOf('>');
        if (end >= 0)
            body = body.substring(0, end);
        String[] toks = body.trim().split("\\s+");
        int first = 0;
        if (toks.length > 0 && toks[0].matches("\\d+"))
            first = 1;
        for (int i = first; i < toks.length; i++)
        {
            if (toks[i].isEmpty())
                continue;
            nOfTokens++;
            values.put("TOKEN" + nOfTokens, toks[i]);
            if (nOfTokens > 2)
                values.put("OUT" + (nOfTokens - 2), toks[i]);
        }
        if (nOfTokens == 0)
            return false;
        values.put("MESSAGE_TYPE", values.get("TOKEN1"));
        if (nOfTokens > 1)
            values.put("ADDRESS", values.get("TOKEN2"));
        return true;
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
        return nOfTokens;
    }
}
