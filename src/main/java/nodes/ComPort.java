/*
 * Holds one communication port's settings as public mutable fields, with integer codes for port
 * type and protocol that index the display-name arrays.
 */
package nodes;

public class ComPort {

    public static final int PORT_ETHERNET = 0;
    /**
     * Indexed by PORT_ETHERNET (0) and PORT_SERIAL (1), so the order must match those codes.
     */
    public static final String[] portTypesStr =
    {"Ethernet", "Serial"};
    public static final int PORT_SERIAL = 1;

    
    public static final int PROTOCOL_QUABEREL = 2;
    public static final int PROTOCOL_MODBUS_MASTER = 1;
    public static final int PROTOCOL_MODBUS_SLAVE = 0;
    /**
     * Indexed by the PROTOCOL_ codes: 0 gives "MB Slave", 1 "MB Master", 2 "NTH".
     */
    public static final String[] protocolsStr = {"MB Slave", "MB Master", "NTH"};

    public boolean enabled = false;
    // Global port settings
    public int typeOfPort = PORT_ETHERNET;
    public int typeOfProtocol = PROTOCOL_MODBUS_SLAVE;
    // Port config
    public String ipAddress = "192.168.1.67";
    public String ipSubnet = "255.255.255.0";
    public String ipGateway = "192.168.1.11";
    public String ipMac = "FF:FF:FF:FF:FF:FF";
    /**
     * Numeric settings such as this port and serSpeed are kept as strings.
     */
    public String ipPort = "23";
    public String serPort = "COM1";
    public String serSpeed = "115200";
    public String serNumbits = "8";
    public String serStopBits = "1";
    public String serParity = "N";
    public boolean writeToConfig = false;
    public String masterTimeout = "250";


    public String getPortConfig() {
        return "";
    }

}
