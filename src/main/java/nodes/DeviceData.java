/*
 * Holds one device's numeric id and address with a comment, a pin identifier and a pin label, each
 * read and replaced through its own getter and setter without any checking.
 */
package nodes;

public class DeviceData {
    private int id;
    private int address;
    private String deviceComment;
    private String pinID;
    private String pinLabel;   
    
    /**
     * Each argument is stored exactly as given, so null strings are kept and later returned
     * unchanged by the getters.
     */
    public DeviceData(int id, int addr, String devComment, String pinID, String pinLabel)
    {
        this.id=id;
        this.address=addr;
        this.deviceComment=devComment;
        this.pinID=pinID;
        this.pinLabel=pinLabel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public String getDeviceComment() {
        return deviceComment;
    }

    public void setDeviceComment(String deviceComment) {
        this.deviceComment = deviceComment;
    }

    public String getPinID() {
        return pinID;
    }

    public void setPinID(String pinID) {
        this.pinID = pinID;
    }

    public String getPinLabel() {
        return pinLabel;
    }

    public void setPinLabel(String pinLabel) {
        this.pinLabel = pinLabel;
    }
    
    
}
