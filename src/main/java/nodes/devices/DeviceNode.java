package nodes.devices;

import java.util.ArrayList;

import sceneManager.AFOGraphPinScene;

/**
 * Node bound to a device ID and a list of codes.
 */
public class DeviceNode extends GenericNode{
    protected String deviceID = "";
    
    public DeviceNode(String id, String label, String ID, AFOGraphPinScene scene) {
        super(id, label, scene);
        deviceID = ID;
    }
    
    
    public String getDeviceID(){
        return deviceID;
    }

    /** Escapes backslashes and double quotes for a JSON string of the web visor configuration. */
    protected static String jsonEscape(String text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }
             
    @Override
    public ArrayList<String> getCodici(){
        return codici;
    }
    
    /**
     * 
     * @param  codici List of codes mapped to the node
     */
    @Override
    public void setList(ArrayList<String> codici){
        // Keeps the caller's list object, so later changes to it show here.
        this.codici = codici;
    }
    
    /**
     * 
     * @param  deviceID ID of the device mapped to the node
     */
    public void setDeviceID(String deviceID){
        this.deviceID = deviceID;
    }
}
