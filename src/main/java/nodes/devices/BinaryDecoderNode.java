/*
 * A graph-editor node that turns one input value into a configurable number of single-bit outputs.
 * The constructor builds the widget with one IN pin and then the output pins through
 * createOutputPins. That method runs again, followed by createCodici, whenever the properties
 * dialog or deserialization changes numberofOutputs. The properties dialog checks the output count
 * as it is typed through FieldChangeListener, and on OK rebuilds the address list from the typed
 * base address. In simulation, slot i of m_Data receives bit i of the truncated input, while
 * getConfigString and serializeNode export the output count.
 */
package nodes.devices;

import connection.ICmd;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOEdge;
import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class BinaryDecoderNode extends GenericNode
{   

    /**
     * Controls how many OUT pins exist and is written into the config string and the saved scene;
     * the dialog only changes it to values above 1.
     */
    int numberofOutputs = 4;
    public final static int BIN_ENCDEC_ID = 18;


    public BinaryDecoderNode(String id, String label, AFOGraphPinScene scene) {
        super(id,label,scene);
        this.blockType = CommonDefinitions.blockTypes.BinaryDecoder;

        // Two addresses per block: on OK the dialog fills addressList with base and base+1, so a
        // base of 10 gives 10 and 11.
        addressSpace = 2;
        numberOfInputs = 1;

        CreateWidget();
        createCodici();

    }

    @Override
    public void showSimulationDialog()
    {
        createSimulationDialog();

        cleanSimDialog();

        super.showSimulationDialog();
    }

    public String getAddress()
    {
        String newAddress = ((GenericBlockDialog)propertiesDialog).txtAddress.getText();

        return newAddress;
    }

    
    private void CreateWidget()
    {
        widget =  new AFONodeWidget(getScene());

        ((AFONodeWidget)widget).setName("Decoder");

        getScene().addNode(this);


        //-- PIN INPUT


        String pinLabel = "IN";
        // The scene counter is incremented before use, so each new pin gets an ID not used before
        // in this scene.
        String pinID = "pin" + (scene.pinIDCounter += 1);


        AFOPin newPin = new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_INPUT);
        newPin.setAsBusPin(false);
        newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));
        newPin.setPinIDString("IN1");

        pinList.add(newPin);
        getScene().addPin(this,newPin);

        createOutputPins();

        ((AFONodeWidget)widget).getModuleComment().getActions().addAction(editorAction);
    }


    /**
     * Rebuilds the outputs from scratch and can be called repeatedly: edges on the old output
     * pins, their widgets, their labels and the pins themselves are dropped before numberofOutputs
     * new ones are added, while the input pin is kept.
     */
    private void createOutputPins()
    {
        // drop the edges attached to the current output pins before rebuilding them
        for (AFOPin pin : pinList)
        {
            if (pin.getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT))
            {    
                ArrayList<AFOEdge> edgeList = (ArrayList<AFOEdge>)scene.findPinEdges(pin,false,true);

                for (AFOEdge edge : edgeList)
                    scene.removeEdge(edge);
            }
        }

        ((AFONodeWidget)widget).clearOutputPins();


        ((AFONodeWidget)widget).getModuleOUTPinNames().removeChildren();


        // k is stepped back after a removal so the element that shifts into index k is not
        // skipped.
        for (int k=0; k < pinList.size(); k++)
        {
            if (pinList.get(k).getPinType().equals(AFOPin.E_PinType.PIN_OUTPUT))
            {    
                pinList.remove(k);
                k--;
            }
        }

        for (int k = 1; k <=numberofOutputs; k++)
        {
           
            // Labels are zero-based to match the bit index used in simulate, while ID strings are
            // one-based: with 4 outputs, bit 2 is labelled OUT2 and has ID string OUT3.
            String pinLabel = "OUT" + (k-1);
            String pinID = "pin" + (scene.pinIDCounter += 1);
            

            AFOPin newPin = new AFOPin(pinID,pinLabel,AFOPin.E_PinType.PIN_OUTPUT);
            newPin.setAsBusPin(false);
            
            newPin.setPinIDString("OUT" + k);
            newPin.setWidget(((AFONodeWidget)widget).addPin(newPin));

            pinList.add(newPin);
            getScene().addPin(this,newPin);
           
        }

        // Every pin, the input included, gets this node as its parent again.
        for (AFOPin pin : pinList)
            pin.setParentNode(this);

        resetPinValues();
        
        scene.validate();
    }

    /**
     * Only the address and field 2, the output count, stay visible; the listener on txtField2
     * checks each insertion.
     */
    private void CreatePropertiesDialog()
    {
        propertiesDialog = new GenericBlockDialog(null, true,this); 

        ((GenericBlockDialog)propertiesDialog).lblCombo.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).comboSubType.setVisible(false);

        ((GenericBlockDialog)propertiesDialog).lblField1.setVisible(false); 
        ((GenericBlockDialog)propertiesDialog).txtField1.setVisible(false); 


        ((GenericBlockDialog)propertiesDialog).lblField2.setVisible(true); 
        ((GenericBlockDialog)propertiesDialog).lblField2.setText("Number of Outputs :");
        ((GenericBlockDialog)propertiesDialog).txtField2.setVisible(true);

        ((GenericBlockDialog)propertiesDialog).txtField2.getDocument().addDocumentListener(new FieldChangeListener()); 

        ((GenericBlockDialog)propertiesDialog).btnSendParam2.setVisible(false); 
    }


    @Override
    public void showPropertiesDialog() throws Exception
    {
        CreatePropertiesDialog();

        // Refreshes node data before addressList.get(0) is shown, which needs at least one
        // address.
        requestData();

        ((GenericBlockDialog)propertiesDialog).txtAddress.setText(addressList.get(0).toString());
        ((GenericBlockDialog)propertiesDialog).indexLabel.setVisible(false);
        ((GenericBlockDialog)propertiesDialog).txtField2.setText("" + numberofOutputs);

        ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(!kernelConnected);

        propertiesDialog.setModal(true);
        propertiesDialog.setVisible(true);

        if (((GenericBlockDialog)propertiesDialog).getReturnStatus() == 1)
        {   
            // Returns without applying the address or the output count when the dialog reports no
            // field change.
            if (!((GenericBlockDialog)propertiesDialog).fieldChanged )
                return;

            // A non-numeric address throws NumberFormatException out of this method.
            int baseAddress = Integer.parseInt(getAddress());
            addressList.clear();

            for (int i=0; i < addressSpace; i++)
                addressList.add(baseAddress + i);


            propertiesDialog.setVisible(false);

            scene.sceneChanged();


            // The count is parsed as a float and truncated, so "5.7" gives 5; a value of 1 or
            // less, or the current count, leaves the pins and their edges untouched.
            int newouts =  (int)Float.parseFloat(((GenericBlockDialog)propertiesDialog).txtField2.getText()); 

            if ((newouts > 1) && (newouts != numberofOutputs))
            {
                numberofOutputs = newouts;
                createOutputPins();
                createCodici();
            }


        }

        propertiesDialog = null;

    }

    @Override
    public String getConfigString(int deviceIndex) throws Exception
    {
        String retVal="";

        // Produces ID 18, the common data, the output count, then the constants 1.0 and 0.0; with
        // 6 outputs the tail reads "6 1.0 0.0 ".
        retVal+= BIN_ENCDEC_ID  + " " + getCommonData()  + numberofOutputs + " " + 1.0f +" "+ "0.0 ";

        return retVal;
    }

    @Override
    public boolean execCommand(ICmd cmd) throws Exception
    {
        if (!isMsgForMe(cmd))
            return false;

        // Only commands for the first address are parsed, but any command that passes isMsgForMe
        // is reported as handled.
        if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString()))
            parseStandardBlockCmd(cmd);

        return true;
    }

    @Override
    public Element serializeNode(Document document,Element nodeElement) throws Exception
    {
        SceneSerializer.setAttribute(document,nodeElement,"NOfOutputs",""+numberofOutputs);

        return nodeElement;

    }

    @Override
    public void deserializeNode(Node node) throws Exception{

        String nOfInputs = SceneSerializer.getAttributeValue(node,"NOfOutputs");

        // Scenes saved without the attribute fall back to 4 outputs; the pins are rebuilt in
        // either case.
        if (nOfInputs == null)
            numberofOutputs = 4;
        else
            numberofOutputs =Integer.parseInt(nOfInputs);

        createOutputPins();
        createCodici();
    }


    /**
     * Only insertions trigger a check, so deleting characters leaves the OK button as the last
     * insertion set it.
     */
    class FieldChangeListener implements DocumentListener
    {

        private int MAX_OUTPUTS = 16;

        @Override
        public void insertUpdate(DocumentEvent de) {

            control();
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
        }

        @Override
        public void changedUpdate(DocumentEvent de) {
        }

        public void control()
        {
            int nOfIn = 0;

            try
            {
                nOfIn =  (int)Float.parseFloat(((GenericBlockDialog)propertiesDialog).txtField2.getText()); 
                
                // Values above 16, or text that fails to parse, show an error and disable OK;
                // values below 2 disable OK without a message. Typing "17" first disables OK at
                // "1", then raises the error at "17".
                if (nOfIn > MAX_OUTPUTS)
                    throw new Exception("Max Num Inputs");
                
                if (nOfIn < 2)
                   ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
                else
                   ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(true);
                    
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(null,"Errore nel campo Numero Uscite","Errore",JOptionPane.ERROR_MESSAGE );
                ((GenericBlockDialog)propertiesDialog).btnOk.setEnabled(false);
            }

        }
    }


    @Override
    public void simulate()
    {
        super.simulate();

        // The input value is read before its validity is checked; an invalid input resets every
        // output slot to a default SimData.
        double inVal = inputData.get(0).data;

        if (!inputData.get(0).isValid)
            for (int i=0; i < m_Data.size(); i++)
                m_Data.set(i, new SimData());
        else
        {
            // each output reflects one bit of the integer input value
            for (int i=0; i < m_Data.size(); i++)
            {
                // The input is truncated to an int and masked with bit i: an input of 5.0 (binary
                // 101) across 4 outputs yields 1, 0, 1, 0. A negative value such as -1 sets every
                // bit.
                if (((int)inVal & (1 << i)) != 0)
                    m_Data.set(i,new SimData(1.0,true));
                else
                    m_Data.set(i,new SimData(0.0,true));
            }
        }


        // Pushes the filled m_Data to the outputs only after every slot has been written.
        updateSimOutputs();

    }
}
