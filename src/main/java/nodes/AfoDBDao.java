package nodes;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The project database: an embedded Derby database that is a folder under the project's db/
 * folder. It holds the blocks registered as devices and the values read from their pins, the
 * input pins in table 2 and the output pins in table 3.
 */
public class AfoDBDao {

    public enum TimeDiscretization {
        SECOND, MINUTE, HOUR, DAY
    }

    /** Table names by table index; 2 holds input pin values, 3 output pin values. */
    private static final String[] VALUE_TABLES = {null, null, "INPUT_VALUES", "OUTPUT_VALUES"};

    /** The location of the last database made, so that a new AfoDBDao() reaches it again. */
    private static String lastLocation;

    /**
     * The open connection of each database folder, shared by every AfoDBDao on it: the one the
     * database window makes after regenerating the folder serves the project's blocks too.
     */
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<String, Connection>();

    private final String location;
    private boolean enabled = true;

    public AfoDBDao(String dbName, String dbFolder) {
        int dot = dbName.lastIndexOf('.');
        location = new File(dbFolder, dot > 0 ? dbName.substring(0, dot) : dbName).getPath();
        lastLocation = location;
    }

    public AfoDBDao() {
        this.location = lastLocation;
    }

    public String getDatabaseLocation() {
        return location;
    }

    public void enableDB(boolean enable) {
        this.enabled = enable;
    }

    public boolean isConnected() {
        return CONNECTIONS.containsKey(location);
    }

    /**
     * Opens the database, making the folder and the tables on the first connection.
     */
    public void connect() throws SQLException {
        synchronized (AfoDBDao.class) {
            if (CONNECTIONS.containsKey(location)) {
                return;
            }
            new File(location).getParentFile().mkdirs();
            Connection connection = DriverManager.getConnection("jdbc:derby:" + location + ";create=true");
            try (Statement st = connection.createStatement()) {
                if (!connection.getMetaData().getTables(null, null, "DEVICES", null).next()) {
                    st.executeUpdate("CREATE TABLE DEVICES (ADDRESS INT PRIMARY KEY, TYPE VARCHAR(64), COMMENT VARCHAR(512))");
                    for (int i = 2; i < VALUE_TABLES.length; i++) {
                        st.executeUpdate("CREATE TABLE " + VALUE_TABLES[i]
                                + " (ADDRESS INT, PIN VARCHAR(32), TS TIMESTAMP, VAL REAL)");
                    }
                }
            }
            CONNECTIONS.put(location, connection);
        }
    }

    /**
     * Closes the connection and shuts the database down, so its folder can be removed.
     */
    public void disconnect() {
        Connection connection;
        synchronized (AfoDBDao.class) {
            connection = CONNECTIONS.remove(location);
        }
        if (connection == null) {
            return;
        }
        try {
            connection.close();
            DriverManager.getConnection("jdbc:derby:" + location + ";shutdown=true");
        } catch (SQLException ex) {
            // Derby reports a clean shutdown with an exception
        }
    }

    /**
     * Registers a block; a block already registered keeps its entry, with its type and comment renewed.
     */
    public void addDevice(int address, String type, String comment) {
        Connection connection = CONNECTIONS.get(location);
        if (connection == null) {
            return;
        }
        try (PreparedStatement up = connection.prepareStatement("UPDATE DEVICES SET TYPE = ?, COMMENT = ? WHERE ADDRESS = ?")) {
            up.setString(1, type);
            up.setString(2, comment);
            up.setInt(3, address);
            if (up.executeUpdate() == 0) {
                try (PreparedStatement ins = connection.prepareStatement("INSERT INTO DEVICES VALUES (?, ?, ?)")) {
                    ins.setInt(1, address);
                    ins.setString(2, type);
                    ins.setString(3, comment);
                    ins.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a value of a block's pin with the current time, while the database is enabled.
     */
    public void insertValue(int address, String pinID, int table, float value) {
        Connection connection = CONNECTIONS.get(location);
        if (connection == null || !enabled) {
            return;
        }
        try (PreparedStatement ins = connection.prepareStatement("INSERT INTO " + VALUE_TABLES[table] + " VALUES (?, ?, ?, ?)")) {
            ins.setInt(1, address);
            ins.setString(2, pinID);
            ins.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ins.setFloat(4, value);
            ins.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the stored values; the registered devices stay.
     */
    public boolean cleanDBData() throws SQLException {
        try (Statement st = CONNECTIONS.get(location).createStatement()) {
            for (int i = 2; i < VALUE_TABLES.length; i++) {
                st.executeUpdate("DELETE FROM " + VALUE_TABLES[i]);
            }
        }
        return true;
    }

    /**
     * The values of one pin in time order, one per second, minute, hour or day: the mean of the
     * values in that interval, dated at its start.
     */
    public List<SingleValDataEntry> getTableDataByAddressLabelAndTime(int address, String pinID,
            int table, TimeDiscretization interval) {
        ArrayList<SingleValDataEntry> list = new ArrayList<SingleValDataEntry>();
        try (PreparedStatement q = CONNECTIONS.get(location).prepareStatement("SELECT TS, VAL FROM " + VALUE_TABLES[table]
                + " WHERE ADDRESS = ? AND PIN = ? ORDER BY TS")) {
            q.setInt(1, address);
            q.setString(2, pinID);
            try (ResultSet rs = q.executeQuery()) {
                long bucket = Long.MIN_VALUE;
                double sum = 0;
                int count = 0;
                while (rs.next()) {
                    long start = truncate(rs.getTimestamp(1), interval);
                    if (start != bucket && count > 0) {
                        list.add(new SingleValDataEntry(address, new Timestamp(bucket), (float) (sum / count)));
                        sum = 0;
                        count = 0;
                    }
                    bucket = start;
                    sum += rs.getFloat(2);
                    count++;
                }
                if (count > 0) {
                    list.add(new SingleValDataEntry(address, new Timestamp(bucket), (float) (sum / count)));
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    private static long truncate(Timestamp ts, TimeDiscretization interval) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        c.set(Calendar.MILLISECOND, 0);
        if (interval != TimeDiscretization.SECOND) {
            c.set(Calendar.SECOND, 0);
        }
        if (interval == TimeDiscretization.HOUR || interval == TimeDiscretization.DAY) {
            c.set(Calendar.MINUTE, 0);
        }
        if (interval == TimeDiscretization.DAY) {
            c.set(Calendar.HOUR_OF_DAY, 0);
        }
        return c.getTimeInMillis();
    }
}
