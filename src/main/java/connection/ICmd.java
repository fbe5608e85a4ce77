package connection;

/**
 * A parsed board message. getValue answers "" for a key the message does not hold.
 */
public interface ICmd
{
    public String getValue(String key);

    public int getNofTokens();
}
