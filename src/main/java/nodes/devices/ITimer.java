/*
 * Defines the contract for a timer component that listens for Swing actions, kernel events and
 * property changes at the same time. Implementations expose their panel, table and spinner
 * widgets, copy data between the panel and their stored state, and save and load themselves as XML
 * elements. A dirty flag, together with sendTimer, setKernel and setConnectionStatus, links the
 * panel state to a connected kernel.
 */
package nodes.devices;

import connection.ICmd;
import connection.IKernel;
import connection.IKernelEventListener;
import connection.KernelEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Because all three listener interfaces are extended, a single implementing object can be
 * registered as an action, kernel-event and property-change listener. The redeclared listener
 * methods keep the inherited signatures unchanged.
 */
public interface ITimer extends ActionListener, IKernelEventListener, PropertyChangeListener {

    @Override
    public void actionPerformed(ActionEvent e);

    public void deserialize(Node timerNode) throws Exception;

    public void enableButtonPanel(boolean enable);

    public void execCommand(ICmd cmd);

    public JSpinner[] getAnalogLevels();

    public String getConfiguration();

    public JSpinner[] getDigitalLevels();

    public String getName();

    public int getTimerID();

    public JPanel getTimerPanel();

    public void getTimerPanelData();

    public JTable[] getTzTable();

    public boolean isTimerDirty();

    @Override
    public void kernelEventOccurred(KernelEvent e);

    @Override
    public void propertyChange(PropertyChangeEvent evt);

    public void restorePanelData();

    public void sendTimer();

    public Element serialize(Document document, Element root) throws Exception;

    public void setConnectionStatus(boolean status);

    public void setEnabled(boolean ena);

    public void setKernel(IKernel kernel);

    /**
     * The dirty flag is set and read only through these two methods; the interface itself adds no
     * rule about when it changes.
     */
    public void setTimerDirty(boolean dirty);

    public void setTimerPanelData();

    public void sortAllTables();

}
