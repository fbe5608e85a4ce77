/*
 * Builds a graph node with twelve outputs and twenty inputs, and keeps thirteen text parameters
 * that it shows in a dialog, saves as XML attributes, writes into a configuration line and
 * exchanges with a connected kernel. The parameters live in one string array indexed by the
 * ordinals of the private enum, and device addresses are worked out from the first entry of
 * addressList. The constructor must build the pins before computing the internal address span,
 * because the output count is only known after the pins exist. On the device side,
 * showPropertiesDialog and requestData queue "<BL get ...>" and "<BL set ...>" messages, and
 * execCommand copies replies back into the array and refreshes the dialog. actionPerformed sends a
 * single set message for the reset-hours button.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.CascadeDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * Acts as its own ActionListener so that the reset-hours button of the properties dialog is routed
 * to actionPerformed in this class.
 */
public class Cascade extends GenericNode implements ActionListener {
    /**
     * Each of the four generators adds three output pins and one All input, which gives twelve
     * outputs and the inputs All1 to All4.
     */
    private final int NOF_GENERATORS = 4;
    /**
     * Static, so all Cascade instances share one options object, and each constructor call reloads
     * it.
     */
    private static AppOptions options = new AppOptions();
    boolean isSummer=false;
    /**
     * Counts the outputs made by CreateWidget and ends at 12. The parameter block starts at base
     * address plus nOfOut plus 1.
     */
    int nOfOut=0;
    /**
     * With 12 outputs, 1 own address and 13 parameters this is 26. requestData uses it as the
     * exclusive upper bound of its address loop.
     */
    int internalAddressSpace=0;

    /**
     * Parameter values kept as text and indexed by enum ordinal. They are sent, saved and shown
     * exactly as typed or received.
     */
    private String[] nodeParametersArray;
    private void createDefaultParameters()
    {
        // Every slot is filled by ordinal, so the order of the assignments does not matter and no
        // slot stays null.
        nodeParametersArray = new String[nodeParametersEnum.NOfParams.ordinal()];

        nodeParametersArray[nodeParametersEnum.SetTemp.ordinal()]="45.0";
        nodeParametersArray[nodeParametersEnum.ResetHours.ordinal()]="0.0";
        nodeParametersArray[nodeParametersEnum.ModGcOn.ordinal()]="80.0";
        nodeParametersArray[nodeParametersEnum.ModGcOff.ordinal()]="0.0";
        nodeParametersArray[nodeParametersEnum.NGc.ordinal()]="1.0";
        nodeParametersArray[nodeParametersEnum.OreScambio.ordinal()]="10.0";
        nodeParametersArray[nodeParametersEnum.TimeoutOn_sec.ordinal()]="0.0";
        nodeParametersArray[nodeParametersEnum.TimeoutOff_sec.ordinal()]="0.0";
        nodeParametersArray[nodeParametersEnum.Kp.ordinal()]="1";
        nodeParametersArray[nodeParametersEnum.TI.ordinal()]="6.0";
        // RetainHours and Summer must stay integer text such as "0" or "1", because
        // setDialogFields reads them with Integer.parseInt, and text like "0.0" would throw.
        nodeParametersArray[nodeParametersEnum.RetainHours.ordinal()]="0";
        nodeParametersArray[nodeParametersEnum.Summer.ordinal()]="0";
        nodeParametersArray[nodeParametersEnum.NofGcToReserve.ordinal()]="0";

    }

    //equivalent to nodeParametersArray
    private enum nodeParametersEnum
    {
        /*0*/NGc,
        /*1*/SetTemp,
        /*2*/ModGcOn,
        /*3*/ModGcOff,
        /*4*/OreScambio,
        /*5*/TimeoutOn_sec,
        /*6*/TimeoutOff_sec,
        /*7*/Kp,
        /*8*/TI,
        /*9*/RetainHours,
        /*10*/Summer,
        /*11*/ResetHours,
        /*12*/NofGcToReserve,
        /**
         * NOfParams must stay last. Its ordinal, 13, is the parameter count used to size the array
         * and to bound every parameter loop. Reordering the constants changes device addresses and
         * configuration order, and renaming them changes the saved XML attribute names.
         */
        NOfParams,
    }

    /**
     * Written as the first token of the line returned by getConfigString.
     */
    public static final int CASCADE = 57;

    public Cascade(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType=CommonDefinitions.blockTypes.Cascade;
        // Load application options
        options.LoadOptions();
        // Get Locale language from options
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        // showPropertiesDialog rebuilds exactly this many consecutive addresses from the base
        // address.
        addressSpace=100;
        numberOfInputs=0;
        // Must run before internalAddressSpace is computed. Before it, nOfOut is 0, which would
        // give 0+1+13=14 instead of 26.
        CreateWidget();
        // outputs, the node's own address, then the parameters
        internalAddressSpace=nOfOut+1+nodeParametersEnum.NOfParams.ordinal();

        CreatePropertiesDialog();
        cleanSimDialog();
        // Runs after the dialog exists. The defaults only reach the dialog later, when
        // setDialogFields copies them in.
        createDefaultParameters();
        createCodici();
    }

    /**
     * Returns the raw text of the address field. That text starts as "NA" until setDialogFields
     * overwrites it.
     */
    public String getAddress() {
        String newAddress=((CascadeDialog)propertiesDialog).txtAddress.getText();
        return newAddress;
    }

    /**
     * Creates the node widget, registers the node, then adds 12 output pins and 20 input pins,
     * each with a unique scene pin ID and an OUT or IN index string.
     */
    private void CreateWidget() {
        String pinLabel = "";
        String pinID = "";
        AFOPin newPin = null;

        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget)widget).setName("Cascade");

        // The node is added to the scene before any pin is added with this node as its owner.
        getScene().addNode(this);

        //outputs
        for (int i=0; i< NOF_GENERATORS; i++){
            pinLabel="GcMode"+(i+1);
            // The shared scene counter is incremented before use, so each pin gets a fresh "pinN"
            // ID.
            pinID="pin"+(scene.pinIDCounter+=1);
            newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            //add the widget to the node widget
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            // Outputs are numbered in groups of three per generator. For example, generator 2 gets
            // OUT4 GcMode2, OUT5 ModulGc2 and OUT6 OreGc2.
            newPin.setPinIDString("OUT"+(nOfOut+1));
            nOfOut++;

            //add the pin to the scene
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            pinLabel="ModulGc"+(i+1);
            pinID="pin"+(scene.pinIDCounter+=1);
            newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("OUT"+(nOfOut+1));
            nOfOut++;
            getScene().addPin(this, newPin);
            pinList.add(newPin);

            pinLabel="OreGc"+(i+1);
            pinID="pin"+(scene.pinIDCounter+=1);
            newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            newPin.setPinIDString("OUT"+(nOfOut+1));
            nOfOut++;
            getScene().addPin(this, newPin);
            pinList.add(newPin);


        }

        //inputs
        pinLabel = "Temp";
        // Inputs are numbered IN1 for Temp through IN15 for RESETN, in the order they are created
        // here.
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel = "Setpoint";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel = "Summer";
        pinID = "pin" + (scene.pinIDCounter += 1);
        newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="ZeroH";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="ModOn";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="ModOff";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);




        pinLabel="NGc";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="OreScambio";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="TimeoutOn";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="TimeoutOff";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="KP";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="TI";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="EN";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="RESET";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);

        pinLabel="RESETN";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);


        // These continue the input numbering after RESETN: All1 to All4 become IN16 to IN19, and
        // NToRES below becomes IN20.
        for (int i=0; i<this.NOF_GENERATORS; i++) {
            pinLabel="All"+(i+1);
            pinID="pin"+(scene.pinIDCounter+=1);
            newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
            numberOfInputs++;
            newPin.setPinIDString("IN"+numberOfInputs);
            getScene().addPin(this,newPin);
            pinList.add(newPin);
        }
        pinLabel="NToRES";
        pinID="pin"+(scene.pinIDCounter+=1);
        newPin=new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_INPUT);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        numberOfInputs++;
        newPin.setPinIDString("IN"+numberOfInputs);
        getScene().addPin(this,newPin);
        pinList.add(newPin);


        //add the editor action
        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);


    }
    private void CreatePropertiesDialog() {
        // The dialog receives this node, and its reset-hours button is wired to actionPerformed
        // here.
        propertiesDialog = new CascadeDialog(null, true, this);
        ((CascadeDialog) propertiesDialog).txtAddress.setText("NA");
        ((CascadeDialog) propertiesDialog).setTitle("PID Properties");
        ((CascadeDialog) propertiesDialog).btnResetHours.addActionListener(this);
    }

    /**
     * Copies the parameter array into the dialog. When address is true, addressList must already
     * hold a first entry. ModGcOff and ResetHours have no field here and are not shown.
     */
    private void setDialogFields(boolean address){
        if(address)
            ((CascadeDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString()); //the address as first field
        ((CascadeDialog)propertiesDialog).txtSetTemp.setText(nodeParametersArray[nodeParametersEnum.SetTemp.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtModGcOn.setText(nodeParametersArray[nodeParametersEnum.ModGcOn.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtNGc.setText(nodeParametersArray[nodeParametersEnum.NGc.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtSqzModif.setText(nodeParametersArray[nodeParametersEnum.OreScambio.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtSqzBlocOn.setText(nodeParametersArray[nodeParametersEnum.TimeoutOn_sec.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtSqzBlocOff.setText(nodeParametersArray[nodeParametersEnum.TimeoutOff_sec.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtKP.setText(nodeParametersArray[nodeParametersEnum.Kp.ordinal()]);
        ((CascadeDialog)propertiesDialog).txtTI.setText(nodeParametersArray[nodeParametersEnum.TI.ordinal()]);
        ((CascadeDialog)propertiesDialog).chkRetainHours.setSelected(Integer.parseInt(nodeParametersArray[nodeParametersEnum.RetainHours.ordinal()])!=0);
        ((CascadeDialog)propertiesDialog).chkSummer.setSelected(Integer.parseInt(nodeParametersArray[nodeParametersEnum.Summer.ordinal()])!=0);
        ((CascadeDialog)propertiesDialog).txtNGcToReserve.setText(nodeParametersArray[nodeParametersEnum.NofGcToReserve.ordinal()]);

    }
    /**
     * Copies the dialog text into the array without any validation. ModGcOff and ResetHours keep
     * their values, and the two checkboxes become "1" or "0".
     */
    private void getDialogFields(){
        nodeParametersArray[nodeParametersEnum.SetTemp.ordinal()]=((CascadeDialog)propertiesDialog).txtSetTemp.getText();
        nodeParametersArray[nodeParametersEnum.ModGcOn.ordinal()]=((CascadeDialog)propertiesDialog).txtModGcOn.getText();
        nodeParametersArray[nodeParametersEnum.NGc.ordinal()]=((CascadeDialog)propertiesDialog).txtNGc.getText();
        nodeParametersArray[nodeParametersEnum.OreScambio.ordinal()]=((CascadeDialog)propertiesDialog).txtSqzModif.getText();
        nodeParametersArray[nodeParametersEnum.TimeoutOn_sec.ordinal()]=((CascadeDialog)propertiesDialog).txtSqzBlocOn.getText();
        nodeParametersArray[nodeParametersEnum.TimeoutOff_sec.ordinal()]=((CascadeDialog)propertiesDialog).txtSqzBlocOff.getText();
        nodeParametersArray[nodeParametersEnum.Kp.ordinal()]=((CascadeDialog)propertiesDialog).txtKP.getText();
        nodeParametersArray[nodeParametersEnum.TI.ordinal()]=((CascadeDialog)propertiesDialog).txtTI.getText();
        nodeParametersArray[nodeParametersEnum.NofGcToReserve.ordinal()]=((CascadeDialog)propertiesDialog).txtNGcToReserve.getText();
        if (((CascadeDialog)propertiesDialog).chkRetainHours.isSelected()) nodeParametersArray[nodeParametersEnum.RetainHours.ordinal()]="1";
        else nodeParametersArray[nodeParametersEnum.RetainHours.ordinal()]="0";
        if (((CascadeDialog)propertiesDialog).chkSummer.isSelected()) nodeParametersArray[nodeParametersEnum.Summer.ordinal()]="1";
        else nodeParametersArray[nodeParametersEnum.Summer.ordinal()]="0";
    }

    @Override
    public void requestData() throws Exception{
        String msg;int i;

        // Does nothing when there is no kernel or it is disconnected. A queue that is still being
        // sent produces a warning instead.
        if((kernel!=null)&&(kernel.isConnected())){
            if(!sendingCommandQueue){
                commandQueue.clear();
                // Asks the device for each parameter address. With base 1000, addressList entries
                // 13 to 25 hold 1013 to 1025, so the queue holds thirteen messages such as "<BL
                // get 1013 >".
                for(i=nOfOut+1; i<internalAddressSpace;i++)
                {
                    msg="<BL get "+addressList.get(i)+" >";
                    commandQueue.add(msg);
                }
                sendMessageQueue(false);
            }
            else
                JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning",
                        JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Requests fresh values, shows the modal dialog, and on confirmation rebuilds the address list
     * and sends every parameter to the device.
     */
    @Override
    public void showPropertiesDialog() throws Exception {

        String msg;
        // The dialog first shows the local values. Replies that arrive later update it through
        // execCommand.
        requestData();
        setDialogFields(true);
        ((CascadeDialog) propertiesDialog).indexLabel.setVisible(false);
        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);
        if(((CascadeDialog) propertiesDialog).getReturnStatus() == 1){
            // A confirmed dialog with no edited field sends nothing and leaves the addresses as
            // they were.
            if(!((CascadeDialog) propertiesDialog).fieldChanged)
                return;
            // Parsed before getDialogFields, so a non-numeric address throws before the typed
            // parameters are copied into the array.
            int baseAddress = Integer.parseInt(getAddress());
            getDialogFields();

            // the array List should be updated
            addressList.clear();
            // Rebuilds 100 consecutive addresses from the base address typed in the dialog. The
            // text must be an integer or Integer.parseInt throws before the list is cleared.
            for(int i=0; i<addressSpace; i++)
                addressList.add(baseAddress+i);

            // Update graph attributes changing the dialog address
            scene.sceneChanged();
            if((kernel!=null)&&(kernel.isConnected())){
                if(!sendingCommandQueue){
                    commandQueue.clear();
                    // Parameter i goes to base+13+i. For example, with base 1000, NGc goes to 1013
                    // and NofGcToReserve to 1025.
                    int offset=nOfOut+1;
                    for(int i=0; i<nodeParametersEnum.NOfParams.ordinal(); i++) {
                        // Uses the base address just rebuilt from the dialog, so the values are
                        // written at the new address.
                        msg="<BL set "+(addressList.get(0)+offset++)+" "+ nodeParametersArray[i] +" >";
                        commandQueue.add(msg);
                    }
                    sendMessageQueue(true);
                }
                else
                    JOptionPane.showMessageDialog(null, "Another Send is in progress", "Warning",
                            JOptionPane.WARNING_MESSAGE);
            }

        }
    }

    //************** XML serializing **********************//
    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {

        // Each parameter becomes an attribute named after its enum constant, such as
        // SetTemp="45.0", on the element it was given.
        for (int i=0; i<nodeParametersEnum.NOfParams.ordinal(); i++)
            SceneSerializer.setAttribute(document,nodeElement, nodeParametersEnum.values()[i].toString(), nodeParametersArray[i]);

        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        String temp;
        // Reads the same attribute names that serializeNode writes.
        for(int i=0; i<nodeParametersEnum.NOfParams.ordinal(); i++) {
            temp= SceneSerializer.getAttributeValue(node, nodeParametersEnum.values()[i].toString());
            // A missing attribute becomes "0", not the value from createDefaultParameters. For
            // example, a file without SetTemp loads 0 instead of 45.0.
            if(temp!=null)
                nodeParametersArray[i]=temp;
            else
                nodeParametersArray[i]="0";//set default parameter when the attribute is missing
        }

    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception {
        // Builds 57, a space, the common data, then each parameter followed by a space in ordinal
        // order. With the defaults, the parameter part reads "1.0 45.0 80.0 0.0 10.0 0.0 0.0 1 6.0
        // 0 0 0.0 0 ".
        String retVal="";
        retVal+=CASCADE+" "+getCommonData();
        for(int i = 0; i< nodeParametersArray.length; i++)
            retVal += nodeParametersArray[i]+" ";
        return retVal;
    }


    @Override
    public void setConnectionStatus(boolean isConnected) {
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception{
        // Returns false for commands not addressed to this node, and true once a command has been
        // handled.
        if(!isMsgForMe(cmd))
            return false;
        // The addresses are compared as strings, and a command for the base address goes to the
        // standard block handling.
        if(cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {//first address
            parseStandardBlockCmd(cmd);
        }
        else{//other address of the module
            int index;
            String value="";
            int msgAddress=Integer.parseInt(cmd.getValue("ADDRESS"));
            value=cmd.getValue("TOKEN3");
            // Maps an address back to a parameter slot. For example, with base 1000, address 1015
            // gives 1015-1000-12-1=2, which is ModGcOff. Output addresses 1001 to 1012 give
            // negative indexes and are ignored.
            index=msgAddress-addressList.get(0)-nOfOut-1;//choose the right address
            if((index>=0)) {
                nodeParametersArray[index]=value;
                // Passing false refreshes only the parameter fields and leaves the address field
                // as it is.
                setDialogFields(false);
            }
        }
        // Runs for every command this node accepts, whichever branch handled it.
        propertiesDialog.invalidate();
        return true;
    }

    class Generatore{
        public boolean start;
        public int potenza;
        public int oreFunz;
        public int setFunz;
        public int modoOperativo;
        public double tMnd;
        public long lastCheckTime;
        public int lastRegIdx;
        public int nOfErrors; //numero di errori consecutivi
    }

    @Override
    public void initSimulation(){
        super.initSimulation();
    }

    void AcquireParamIn(){
        double tempAmbiente=0.0;
    }

    @Override
    public void simulate(){
        double performUpdate = 1.0;
        // The base simulation step runs before the simulated outputs are refreshed.
        super.simulate();

        updateSimOutputs();
    }
    void GetSummer(){
    }

    /************************** EVENT HANDLER ***************************/
    @Override
    public void actionPerformed(ActionEvent e) {
        // Both the simulation dialog's exit button and the reset-hours button are handled by this
        // one listener.
        if(e.getSource().equals(simDialog.btnExit)) {
            simDialogClosed();
        }
        else if(e.getSource().equals(((CascadeDialog)propertiesDialog).btnResetHours)) {
            // When there is no connection or a send is in progress, the click is ignored without
            // any message.
            if((kernel!=null)&&(kernel.isConnected())&&!sendingCommandQueue){
                commandQueue.clear();
                // ResetHours has ordinal 11, so with base 1000 the message is "<BL set 1024 1.0
                // >". The local ResetHours value is not changed.
                int offset=nOfOut+1+nodeParametersEnum.ResetHours.ordinal();
                String msg="<BL set "+(addressList.get(0)+offset)+" "+ 1.0d +" >";
                commandQueue.add(msg);
                sendMessageQueue(true);
            }
        }
    }

}
