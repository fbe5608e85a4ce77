/*
 * Models a clock block that has no inputs and two output pins, a digital one (OUT1) and an analog
 * one (OUT2), and takes four consecutive addresses starting at a base address. The properties
 * dialog edits the base address and a timer ID. When an edit is accepted, the address list is
 * rebuilt, and if a kernel is connected the timer ID is sent to base+3. Incoming commands for the
 * base address or base+3 update the node from the kernel side. In simulation, initSimulation picks
 * a timer from the project's timer list, and each simulate call compares the current weekday and
 * time against that timer's per-day zone tables to set both outputs.
 */
package nodes.devices;

import connection.ICmd;

import java.util.Calendar;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.SceneSerializer;
import nodes.gui.GenericBlockDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

public class ClockNode extends GenericNode {

  /**
   * Holds the timer ID as an integer string. Because initSimulation treats it as 1-based, the
   * default "0" maps to index -1, the lookup throws, and the simulation runs with no timer.
   */
  private String m_TimerID = "0";
  /**
   * Leading token of the configuration string that getConfigString builds.
   */
  public final static int CLOCK_ID = 12;
  ITimer m_Timer;
  JSpinner[] analogVal;
  JSpinner[] digitalVal;
  JTable[] tzTable;

  public ClockNode(String id, String label, AFOGraphPinScene scene) {
    super(id, label, scene);
    blockType = CommonDefinitions.blockTypes.Clock;
    numberOfInputs = 0;
    // Four addresses: the base receives standard block messages and base+3 carries the timer ID.
    addressSpace = 4;
    CreateWidget();
    createCodici();
  }

  /**
   * Runs on every edit of the address field through the document listener. The index label is
   * shown only when controlAddress accepts the text; an empty or rejected address hides it.
   */
  public void control() {
    if (getAddress().equals("")) {
      ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);
    }
    if (controlAddress(getAddress(), false)) {
      ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(true);
    } else {
      ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);
    }
  }

  /**
   * Reads straight from the dialog, so it only works while propertiesDialog is non-null.
   * showPropertiesDialog sets it back to null at its end.
   */
  public String getAddress() {
    String newAddress = ((GenericBlockDialog) propertiesDialog).txtAddress.getText();
    return newAddress;
  }

  public void showSimulationDialog() {
    createSimulationDialog();
    cleanSimDialog();
    super.showSimulationDialog();
  }

  /**
   * The dialog is built and filled before requestData runs. The timer ID field is disabled while a
   * kernel is connected, so in that case only the address can be changed here.
   */
  public void showPropertiesDialog() throws Exception {
    CreatePropertiesDialog();
    requestData();
    ((GenericBlockDialog) propertiesDialog).txtAddress.setText(addressList.get(0).toString());
    ((GenericBlockDialog) propertiesDialog).txtField1.setText(m_TimerID);
    ((GenericBlockDialog) propertiesDialog).indexLabel.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).txtField1.setEnabled(!kernelConnected);

    propertiesDialog.setModal(true);
    propertiesDialog.setVisible(true);


    if (((GenericBlockDialog) propertiesDialog).getReturnStatus() == 1) {
      if (!((GenericBlockDialog) propertiesDialog).fieldChanged) {
        return;
      }

      if (((GenericBlockDialog) propertiesDialog).fieldChanged) {
        int baseAddress = Integer.parseInt(getAddress());
        addressList.clear();
        for (int i = 0; i < addressSpace; i++) {
          // A non-numeric address makes parseInt throw before the list is cleared. A base of 100
          // yields addresses 100, 101, 102 and 103.
          addressList.add(baseAddress + i);
        }
        propertiesDialog.setVisible(false);
        scene.sceneChanged();
        // Goes through Float and then int, so "3.7" is stored as "3". Text that is not a number
        // throws at this point, after the address list has already been rebuilt.
        String temp = "" + ((int) (Float.parseFloat(((GenericBlockDialog) propertiesDialog).txtField1.getText())));
        m_TimerID = temp;
        ((AFONodeWidget) widget).setSubType(m_TimerID);
        if (kernel != null && kernel.isConnected()) {
          commandQueue.clear();
          // With base 100 and timer ID 3, the queued message is "<BL set 103 3 >".
          String msg = "<BL set " + (addressList.get(0) + 3) + " " + m_TimerID + " " + ">";
          commandQueue.add(msg);


          sendMessageQueue(true);
        }
      }
    }

    propertiesDialog = null;

  }

  /**
   * Hides the combo box, the second field and its send button, and relabels the first field for
   * the timer ID. Any change to the address text then re-runs control().
   */
  private void CreatePropertiesDialog() {
    propertiesDialog = new GenericBlockDialog(null, true, this);
    ((GenericBlockDialog) propertiesDialog).lblCombo.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).comboSubType.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).lblField1.setText("TimerID :");
    ((GenericBlockDialog) propertiesDialog).txtField1.setText(m_TimerID);
    ((GenericBlockDialog) propertiesDialog).lblField2.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).txtField2.setVisible(false);
    ((GenericBlockDialog) propertiesDialog).btnSendParam2.setVisible(false);

    ((GenericBlockDialog) propertiesDialog).txtAddress.getDocument().
            addDocumentListener(new DocumentListener() {

              public void changedUpdate(DocumentEvent e) {
                control();
              }

              public void removeUpdate(DocumentEvent e) {
                control();
              }

              public void insertUpdate(DocumentEvent e) {
                control();
              }
            });
  }

  private void CreateWidget() {
    widget = new AFONodeWidget(getScene());
    ((AFONodeWidget) widget).setName("Clock");
    getScene().addNode(this);

    String pinLabel = "Digital";
    // Pin IDs come from a counter that is shared across the whole scene, which keeps them unique
    // among all nodes.
    String pinID = "pin" + (++scene.pinIDCounter);
    AFOPin newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
    newPin.setAsBusPin(false);
    newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
    newPin.setPinIDString("OUT1");
    pinList.add(newPin);
    getScene().addPin(this, newPin);

    pinLabel = "Analog";
    pinID = "pin" + (++scene.pinIDCounter);
    newPin = new AFOPin(pinID, pinLabel, AFOPin.E_PinType.PIN_OUTPUT);
    newPin.setAsBusPin(false);
    newPin.setWidget(((AFONodeWidget) widget).addPin(newPin));
    newPin.setPinIDString("OUT2");
    pinList.add(newPin);
    getScene().addPin(this, newPin);

    ((AFONodeWidget) widget).setSubType(m_TimerID);

    ((AFONodeWidget) widget).getModuleComment().getActions().addAction(
            editorAction);

  }

  /**
   * With timer ID "3" the result is "12 " + common data + "3.0", because the ID is appended as a
   * float.
   */
  public String getConfigString(int deviceIndex) throws Exception {
    String retVal = "";
    float type = Float.parseFloat("" + m_TimerID);
    retVal += CLOCK_ID + " " + getCommonData() + type;


    return retVal;
  }

  public org.w3c.dom.Element serializeNode(org.w3c.dom.Document document,
          org.w3c.dom.Element nodeElement) throws Exception {

    SceneSerializer.setAttribute(document, nodeElement, "TimerID", m_TimerID);

    return nodeElement;
  }

  /**
   * Accepts fractional stored values by truncating them. If the attribute is missing or malformed,
   * the ID falls back to "0" and the widget subtype is left unchanged.
   */
  public void deserializeNode(org.w3c.dom.Node node) throws Exception {
    try {
      String temp = "" + ((int) (Float.parseFloat(SceneSerializer.getAttributeValue(node, "TimerID"))));
      m_TimerID = temp;
      ((AFONodeWidget) widget).setSubType(m_TimerID);
    } catch (Exception ex) {
      ex.printStackTrace();
      m_TimerID = "0";
    }

  }

  /**
   * Any message that isMsgForMe accepts returns true, even for addresses other than base and
   * base+3. The TOKEN3 value at base+3 is stored as received, without truncation.
   */
  public boolean execCommand(ICmd cmd) throws Exception {
    if (!isMsgForMe(cmd)) {
      return false;
    }
    if (cmd.getValue("ADDRESS").equals(addressList.get(0).toString())) {
      parseStandardBlockCmd(cmd);
    } else if (cmd.getValue("ADDRESS").equals(addressList.get(3).toString())) {
      m_TimerID = cmd.getValue("TOKEN3");
      ((AFONodeWidget) widget).setSubType(m_TimerID);
      if (propertiesDialog != null) {
        ((GenericBlockDialog) propertiesDialog).txtField1.setText(m_TimerID);
      }
    }
    return true;
  }

  /**
   * Timer IDs start at 1, so ID n selects element n-1. An ID of 0, an ID past the end of the list,
   * or a non-numeric ID leaves m_Timer null.
   */
  public void initSimulation() {
    super.initSimulation();
    List<ITimer> timerList = prj.getTimerList();
    try {
      int timerID = (int) (Double.parseDouble(m_TimerID));
      m_Timer = timerList.get(timerID - 1);
      analogVal = m_Timer.getAnalogLevels();
    } catch (Exception ex) {
      m_Timer = null;
    }
  }

  public void simulate() {
    super.simulate();
    double digital = 0;
    double analog = 0;

    // With no timer resolved, both outputs are marked invalid rather than set to a value.
    if (m_Timer == null) {
      invalidateOutputs();
      updateSimOutputs();
      return;
    }

    SimData out;
    SimData out1;


    out = GetMData(0);
    out1 = GetMData(1);

    // Each call re-reads the timer's tables and the system clock, so edits to the timer take
    // effect on the next simulation step.
    digital = getLevelsFromTimer(true);
    analog = getLevelsFromTimer(false);

    out.data = digital;
    out.isValid = true;

    out1.data = analog;
    out1.isValid = true;

    SetMData(0, out);
    SetMData(1, out1);

    updateSimOutputs();
  }

  /**
   *
   * @param zoneString A string represesenting the time in the zone,HH:MM
   * @param getHour true for extracting the hour field,false for minute
   * @return the hour/minute on success,-1 on error
   */
  int getZoneHourMinute(String zoneString, boolean getHour) {
    // "07:30" gives 7 for the hour or 30 for the minute. A string without a colon, or with a
    // non-numeric part, gives -1.
    int columnPos = 0;
    try {

      columnPos = zoneString.indexOf(':');

      if (columnPos < 0) {
        return -1;
      }
      if (getHour) {
        return Integer.parseInt(zoneString.substring(0, columnPos));
      } else {
        return Integer.parseInt(zoneString.substring(columnPos + 1));
      }
    } catch (Exception ex) {
      return -1;
    }

  }

  /**
   * Returns 1.0 or 0.0 for the digital output, the analog level for the analog output, or -100
   * when no zone applies or a zone time is malformed.
   */
  double getLevelsFromTimer(boolean digital) {
    int level;
    int dayIndex;
    tzTable = m_Timer.getTzTable();
    analogVal = m_Timer.getAnalogLevels();
    digitalVal = m_Timer.getDigitalLevels();

    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so tzTable[0] is Sunday and tzTable[6]
    // is Saturday.
    dayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    int act_Hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    int act_Minute = Calendar.getInstance().get(Calendar.MINUTE);

    boolean retVal = false;
    int index = 0;

    DefaultTableModel tableModel = (DefaultTableModel) tzTable[dayIndex].
            getModel();
    int nOfTZ = tableModel.getRowCount();

    if (nOfTZ > 0) {
      // Assuming the rows are in ascending start order, the loop stops at the first zone that has
      // not started yet. With zones 06:00, 12:00 and 18:00, a time of 13:15 stops at index 2, and
      // 20:00 runs to the end with index 3.
      for (index = 0; index < nOfTZ; index++) {
        Integer zoneHour = 0;
        Integer zoneMinute = 0;

        String hourStr = tzTable[dayIndex].getValueAt(index, 0).toString();

        zoneHour = getZoneHourMinute(hourStr, true);
        zoneMinute = getZoneHourMinute(hourStr, false);

        if (zoneHour < 0 || zoneMinute < 0) {
          return -100;
        }


        if (act_Hour < zoneHour || (act_Hour == zoneHour && act_Minute < zoneMinute)) {
          break;
        }



      }
    }
    // Stepping back one row gives the zone in force. 13:15 gives row 1 (the 12:00 zone), and 20:00
    // gives row 2.
    if (index > 0) {
      index--;
      retVal = true;
    } else {
// no zone of today has started yet (index=0):
// look back through the previous days for the last entry

      for (int i = 0; i < 6; i++) {
        if (--dayIndex < 0) {
          dayIndex = 6;
        }
        nOfTZ = tzTable[dayIndex].getModel().getRowCount();

        if (nOfTZ != 0) {
          index = nOfTZ - 1;
          retVal = true;
          break;
        }



      }

    }

    if (retVal == true) {
      // Column 1 holds a 1-based level number n, which maps to spinner index (n-1)*2: n=1 gives 0,
      // n=2 gives 2, n=3 gives 4. The digital output is therefore 1.0 exactly when n is 2 or more,
      // and an n below 1 is clamped to index 0 for the analog output.
      level = (Integer.parseInt(tzTable[dayIndex].getValueAt(index,
              1).toString()) - 1);
      level *= 2;


      if (digital) {
        if (level > 0) {
          return 1.0;
        } else {
          return 0.0;
        }
      } else {
        if (level < 0) {
          level = 0;
        }
        return Double.parseDouble(analogVal[level].getValue().toString());
      }


    } else {
      return -100;
    }
  }
}
