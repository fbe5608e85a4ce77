/*
 * Builds on ModbusDialog: it hides the inherited pnlModbus and appends a titled Gateway panel to
 * the inherited body, so the new rows sit below the scaling panel. The new fields report edits
 * through the parent's fcl. enableFields switches them together with the inherited fields.
 */
package nodes.gui;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import java.awt.GridBagLayout;

import nodes.devices.GenericNode;

import static nodes.gui.BlockDialogSupport.addRow;

/**
 * Properties dialog of the Gateway block: the Modbus dialog without the Modbus function and master
 * timeout, plus pnlGateway with the number of registers, the read and write functions and the
 * master scaling switch.
 */
public class GatewayDialog extends ModbusDialog {

    public GatewayDialog(java.awt.Frame parent, boolean modal, GenericNode parentNode) {
        super(parent, modal, parentNode);
        // Starts at 1 and allows from 1 to 125 registers.
        spnrNumOfRegs = new JSpinner(new SpinnerNumberModel(1, 1, 125, 1));
        comboReadFunc = new JComboBox(new String[]{"01", "02", "03", "04"});
        comboWriteFunc = new JComboBox(new String[]{"05", "06", "15", "16"});
        chkDisableMasterScaling = new JCheckBox("Do not scale the values sent on the Modbus line");

        // Hidden, not removed, so the inherited function combo and timeout field still exist and
        // still report edits.
        pnlModbus.setVisible(false);
        pnlGateway = new JPanel(new GridBagLayout());
        pnlGateway.setBorder(BorderFactory.createTitledBorder("Gateway"));
        addRow(pnlGateway, new JLabel("Number of registers :"), spnrNumOfRegs);
        addRow(pnlGateway, new JLabel("Read function :"), comboReadFunc);
        addRow(pnlGateway, new JLabel("Write function :"), comboWriteFunc);
        addRow(pnlGateway, new JLabel(""), chkDisableMasterScaling);
        body.add(pnlGateway);

        fcl.listen(spnrNumOfRegs, comboReadFunc, comboWriteFunc, chkDisableMasterScaling);
        // Packs again, because the parent packed before the Gateway panel was added.
        pack();
    }

    @Override
    public void enableFields(boolean enable) {
        super.enableFields(enable);
        for (JComponent c : new JComponent[]{spnrNumOfRegs, comboReadFunc, comboWriteFunc, chkDisableMasterScaling}) {
            c.setEnabled(enable);
        }
    }

    public JCheckBox chkDisableMasterScaling;
    public JComboBox comboReadFunc;
    public JComboBox comboWriteFunc;
    public JPanel pnlGateway;
    public JSpinner spnrNumOfRegs;
}
