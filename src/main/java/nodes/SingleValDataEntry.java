package nodes;

import java.sql.Timestamp;

/**
 * One value read from the project database: the block address, when it was stored and the value.
 */
public class SingleValDataEntry {

    private final int address;
    private final Timestamp timestamp;
    private final float value;

    public SingleValDataEntry(int address, Timestamp timestamp, float value) {
        this.address = address;
        this.timestamp = timestamp;
        this.value = value;
    }

    public int getAddress() {
        return address;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public float getValue() {
        return value;
    }
}
