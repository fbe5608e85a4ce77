/*
 * Provides a dialog that calibrates a controller board's inputs over a serial kernel by sending
 * two text commands, one after the other. The constructor fills the input-type and input-number
 * combos for the project's board type, subscribes to kernel events and pauses plant data
 * collection. The Calibrate button reads two calibration points from the table, queues a "point"
 * command and a "cal" command, and sends the first one. Each "Command Executed" event removes the
 * head of the queue and sends the next, and a failure or timeout stops the queue. Exit hides the
 * dialog, saves the table into the public point fields that showDialog writes back, and restores
 * the earlier collection state.
 */
package connection.gui;

import ValnoVik.AppOptions;

import connection.IKernel;
import connection.IKernelEventListener;
import connection.KernelEvent;
import connection.SerialKernel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

import nodes.BoardsTypesAndDescription;
import nodes.Project;

public class CalibrationDialog extends javax.swing.JDialog implements IKernelEventListener,ItemListener{

    Locale currentLocale;
    ResourceBundle messages;

    Project proj;
    SerialKernel kernel;
    /**
     * Holds the kernel's collect status as read in the constructor, so that Exit can restore it
     * after calibration has paused collection.
     */
    boolean collectPlantData = false;
    private AppOptions options = new AppOptions();
    
    /**
     * These three strings are both the combo items and the keys that itemStateChanged compares
     * against, so a change here must be made in both places at once.
     */
    private final String PT100 = "PT100";
    private final String ANALOG_VOLT = "0-10 V";
    private final String ANALOG_CURRENT = "4-20mA";
    
    /**
     * These are the two calibration points in the column order of the table. They start at 0.0,
     * are updated by backupValues and are written back into the table by showDialog, so they carry
     * values from one showing of the dialog to the next.
     */
    public double p1_Ohm,p1_Temp;
    public double p2_Ohm,p2_Temp;
    
    /** Creates new form CalibrationDialog */
    public CalibrationDialog(java.awt.Frame parent, boolean modal,Project prj,IKernel krn) {
        // initComponents must run first because FillDialogFields and the listener calls below use
        // the combos it creates.
        super(parent, modal);
        initComponents();
        
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        messages = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale); 
        
        proj = prj;
        // The kernel is used as a SerialKernel for its collect-status calls, so any other IKernel
        // passed in throws ClassCastException here.
        kernel = (SerialKernel)krn;
        FillDialogFields();
        
        // FillDialogFields may already have added this listener. Removing it before adding keeps
        // exactly one registration, so each combo change runs itemStateChanged only once per
        // event. If no board type matched, the removal does nothing.
        comboInputType.removeItemListener(this);
        comboInputType.addItemListener(this);
        
        // cattura gli eventi dal Kernel
        kernel.addKernelEventListener(this);
        
        // Plant data collection is paused while the dialog is open. Exit restores its earlier state.
        collectPlantData = kernel.getCollectStatus();
        kernel.collectPlantData(false);
        
        // The queue is created last, after the kernel listener is registered; kernelEventOccurred
        // reads it only while sendingCommandQueue is true, which happens only after a Calibrate
        // click.
        commandQueue = new ArrayList<String>();
        center();

    }

    /**
     * Centres the dialog on the screen using the size that pack() gave it. For example, a
     * 1920x1080 screen and a 500x400 dialog place it at (710, 340).
     */
    private void center() {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle frame = getBounds();
    setLocation((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
    }
        
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        txtMsgArea = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        tableCalibrationPoints = new javax.swing.JTable();
        comboInputType = new javax.swing.JComboBox();
        comboInNumber = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        btnCalibrate = new javax.swing.JButton();
        chkAllInputs = new javax.swing.JCheckBox();
        btnExit = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Label and button texts and the Exit icon come from the application framework's resource
        // map for this class, not from the locale bundle loaded in the constructor.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ValnoVik.ValnoVikApp.class).getContext().getResourceMap(CalibrationDialog.class);
        setName("Form"); // NOI18N

        jScrollPane1.setAutoscrolls(true);
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        txtMsgArea.setColumns(20);
        txtMsgArea.setEditable(false);
        txtMsgArea.setRows(5);
        txtMsgArea.setName("txtMsgArea"); // NOI18N
        jScrollPane1.setViewportView(txtMsgArea);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        // The table starts with two rows of nulls, one row per calibration point, with column 0 as
        // the measured value and column 1 as the target. cellValue treats null as "keep the
        // current field value".
        tableCalibrationPoints.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null}
            },
            new String [] {
                "Ohm", "Temp"
            }
        ) {
            // Declaring both columns as Double makes JTable edit and render them as numbers, so
            // edited cells come back as Double values.
            Class[] types = new Class [] {
                java.lang.Double.class, java.lang.Double.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        tableCalibrationPoints.setName("tableCalibrationPoints"); // NOI18N
        jScrollPane2.setViewportView(tableCalibrationPoints);

        comboInputType.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboInputType.setName("comboInputType"); // NOI18N

        comboInNumber.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboInNumber.setName("comboInNumber"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        btnCalibrate.setText(resourceMap.getString("btnCalibrate.text")); // NOI18N
        btnCalibrate.setName("btnCalibrate"); // NOI18N
        btnCalibrate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalibrateActionPerformed(evt);
            }
        });

        chkAllInputs.setText(resourceMap.getString("chkAllInputs.text")); // NOI18N
        chkAllInputs.setName("chkAllInputs"); // NOI18N

        btnExit.setIcon(resourceMap.getIcon("btnExit.icon")); // NOI18N
        btnExit.setText(resourceMap.getString("btnExit.text")); // NOI18N
        btnExit.setName("btnExit"); // NOI18N
        btnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExitActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnCalibrate)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnExit))
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(comboInNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addGap(41, 41, 41)
                                .addComponent(comboInputType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGap(18, 18, 18)
                        .addComponent(chkAllInputs)
                        .addGap(18, 18, 18)
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 214, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(comboInputType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(comboInNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel2)
                            .addComponent(chkAllInputs)))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane2, 0, 0, Short.MAX_VALUE)))
                .addGap(31, 31, 31)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCalibrate)
                    .addComponent(btnExit))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCalibrateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCalibrateActionPerformed

        // chiede conferma prima di partire con la calibrazione
        int res= JOptionPane.showConfirmDialog(null, messages.getString("tar")+messages.getString("tar2"), "Info", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the prompt, cancels before anything is
        // sent.
        if (res!=JOptionPane.YES_OPTION) {
            return;
        }

        // azzera la coda dei comandi da eseguire
        this.txtMsgArea.setText("");
        // Clearing the queue drops any commands that were left over when an earlier run stopped on
        // an error.
        commandQueue.clear();
        
        // backup valori su tabella
        backupValues();
        
        String msg;
        
        // compila il comando "calibration point" =====
        msg = "<CL point ";
        
        // The point command is built as "<CL point 1 p1Ohm p1Temp p2Ohm p2Temp >". For example,
        // points (100.0, 0.0) and (138.5, 100.0) give "<CL point 1 100.0 0.0 138.5 100.0 >",
        // because doubles are concatenated with their Double.toString form.
        msg+="1 ";
        
        msg+=""+p1_Ohm+" "+p1_Temp+" ";
        
        msg+=""+p2_Ohm+" "+p2_Temp+" ";
        
        msg+=">";
        commandQueue.add(msg);
        
        // compila il comando "calibration cal" =========
        msg = "<CL cal ";
        
        // The cal command names the target input as ALL or as the 1-based combo index, followed by
        // the 1-based input type. For example, input UI3 (index 2) with PT100 (index 0) gives "<CL
        // cal 3 1>", and ALL with 0-10 V gives "<CL cal ALL 2>".
        if(chkAllInputs.isSelected()){
            msg+="ALL ";
        }else{
            msg+=(comboInNumber.getSelectedIndex()+1);
            msg+=" ";
        }
        
        msg+=(comboInputType.getSelectedIndex()+1);
        msg+=">";
        commandQueue.add(msg);
        
        // Exit stays disabled until kernelEventOccurred sees the queue finish or fail, so the
        // dialog cannot be hidden in the middle of a sequence.
        btnExit.setEnabled(false);

        // invia la coda dei comandi
        sendMessageQueue();
    }//GEN-LAST:event_btnCalibrateActionPerformed

    /**
     * Copies the four table cells into the point fields. An empty cell keeps the field's current
     * value, so a row left null does not reset a point to zero.
     */
    private void backupValues() {

        DefaultTableModel tm = (DefaultTableModel) tableCalibrationPoints.getModel();
        
        p1_Ohm = cellValue(tm, 0, 0, p1_Ohm);
        p1_Temp = cellValue(tm, 0, 1, p1_Temp);

        p2_Ohm = cellValue(tm, 1, 0, p2_Ohm);
        p2_Temp = cellValue(tm, 1, 1, p2_Temp);


    }

    /**
     * Returns the cell as a number, or the current value when the cell is empty.
     */
    private double cellValue(DefaultTableModel tm, int row, int col, double current) {
        Object v = tm.getValueAt(row, col);
        // toString then parseDouble accepts both the Double values from the editor and the values
        // written by showDialog. Text that is not a number throws NumberFormatException, and
        // backupValues passes it on.
        return v == null ? current : Double.parseDouble(v.toString());
    }
  
    
    
    
    /**
     * The dialog is only hidden, not disposed. The table values are saved so that showDialog can
     * show them again, and plant data collection returns to its earlier state.
     */
    private void btnExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExitActionPerformed
        // Hiding rather than disposing keeps the kernel listener registered and the point fields
        // available for the next call to showDialog.
        setVisible(false);

        // backup valori su tabella
        backupValues();
        
        // ripristina lo stato della raccolta dati della pianta
        kernel.collectPlantData(collectPlantData);
    }//GEN-LAST:event_btnExitActionPerformed

    /**
     * Holds the command strings to send in order. The head is the command that is waiting for its
     * acknowledgement and is removed only when it is acknowledged.
     */
    protected ArrayList<String> commandQueue;
    /**
     * This is set only in sendMessageQueue and cleared when the queue is done or a command fails.
     * Acknowledgements are applied to the queue only while it is true.
     */
    protected Boolean sendingCommandQueue = false;
    
    /**
     * Sends only the head of the queue. The rest follow one at a time from kernelEventOccurred as
     * each command is acknowledged. An empty queue returns without setting the flag.
     */
    protected void sendMessageQueue() {
        if (commandQueue.size() == 0) {
            return;
        }

        sendingCommandQueue = true;
        
        // ferma l'aggiornamento della pianta
        kernel.collectPlantData(false);
                
        kernel.sendCommand(commandQueue.get(0));

    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Passes null for the project and the kernel, while the constructor calls
                // FillDialogFields and kernel methods with these values.
                CalibrationDialog dialog = new CalibrationDialog(new javax.swing.JFrame(), true,null,null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    
    @Override
    public void kernelEventOccurred(KernelEvent evt) {

        // Kernel events are told apart by their type strings. Incoming messages are echoed to the
        // log, and types that match none of the branches are ignored.
        if (evt.getEventType().equals("New Message Received")) {
            this.txtMsgArea.append(evt.getEventMessage() + "\r\n");
        }  else if (evt.getEventType().equals("Command Executed")) {

            // Acknowledgements that arrive when no queue is being sent, for example from other
            // senders of the same kernel, are ignored so that they do not remove commands from the
            // queue.
            if (sendingCommandQueue == true) {
                txtMsgArea.append(commandQueue.get(0) + " -- Exec OK\r\n");

                // The head is removed only after it is logged, because the log line names the
                // command that was acknowledged.
                commandQueue.remove(0);

                if (commandQueue.size() > 0) {
                    String msg = (String) commandQueue.get(0);
                    kernel.sendCommand(msg);

                } else {
                    sendingCommandQueue = false;
                    
                    btnExit.setEnabled(true);
                }
            }
        } else if (evt.getEventType().equals("Command Not Executed") || evt.getEventType().equals("Timeout on command")) {
            // A rejected or timed-out command stops the sequence but leaves it in the queue
            // together with any later commands; the next Calibrate click clears them.
            txtMsgArea.append("Errore !!\r\n");
            sendingCommandQueue = false;

            btnExit.setEnabled(true);
        }
    }

    /**
     * Fills both combos from the project's board type. The 9- and 6-input boards get three types
     * and UI1..UI8, the 1CO/1HC and 2T-family boards get two types and P1, P2, and 4DSP/4ST get
     * three types and UI1, UI2. Any other board type keeps the placeholder items from
     * initComponents.
     */
    private void FillDialogFields() {
        
        if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID9MX ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID9ST ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID6ST ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID6MX){
            
            // The listener is removed while the items are rebuilt so that itemStateChanged does
            // not run on half-filled combos. As a result, the table headers keep their initial
            // Ohm/Temp, which matches PT100 being selected at index 0.
            comboInputType.removeItemListener(this);
            comboInputType.removeAllItems();
            comboInputType.addItem(PT100);
            comboInputType.addItem(ANALOG_VOLT);
            comboInputType.addItem(ANALOG_CURRENT);
            comboInputType.setSelectedIndex(0);
            comboInputType.addItemListener(this);
            
            comboInNumber.removeAllItems();
            // The loop runs for i from 1 to 8, which adds UI1 to UI8.
            for(int i=1;i<9;i++){
                comboInNumber.addItem("UI"+i);
            }
            comboInNumber.setSelectedIndex(0);
            
        }else if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID1CO ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID1HC){
            comboInputType.removeItemListener(this);
            comboInputType.removeAllItems();
            comboInputType.addItem(PT100);
            comboInputType.addItem(ANALOG_VOLT);
            comboInputType.setSelectedIndex(0);
            comboInputType.addItemListener(this);
            
            comboInNumber.removeAllItems();
            comboInNumber.addItem("P1");
            comboInNumber.addItem("P2");
            comboInNumber.setSelectedIndex(0);
            
        }else if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2T ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2TH ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2THR ||
                proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2TR){
            comboInputType.removeItemListener(this);
            comboInputType.removeAllItems();
            comboInputType.addItem(PT100);
            comboInputType.addItem(ANALOG_VOLT);
            
            comboInputType.setSelectedIndex(0);
            comboInputType.addItemListener(this);
            comboInNumber.removeAllItems();
            comboInNumber.addItem("P1");
            comboInNumber.addItem("P2");
            comboInNumber.setSelectedIndex(0);
                    
        }else if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID4DSP ||
            proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID4ST){
            
            comboInputType.removeItemListener(this);
            comboInputType.removeAllItems();
            comboInputType.addItem(PT100);
            comboInputType.addItem(ANALOG_VOLT);
            comboInputType.addItem(ANALOG_CURRENT);
            comboInputType.setSelectedIndex(0);
            comboInputType.addItemListener(this);
            
            comboInNumber.removeAllItems();
            for(int i=1;i<3;i++){
                comboInNumber.addItem("UI"+i);
            }
            comboInNumber.setSelectedIndex(0);
        }
        
    }
    
    
    @Override
    public void itemStateChanged(ItemEvent e) {
        // JComboBox sends one event for the deselected item and one for the selected item, so this
        // body runs twice per change. Both passes read the current selection, so the result is the
        // same.
        if(e.getSource().equals(comboInputType)){
            
            // Only the header labels change. The table cells and the point fields keep their
            // values when the input type changes.
            if(comboInputType.getSelectedItem().equals(PT100)){
                tableCalibrationPoints.getColumnModel().getColumn(0).setHeaderValue("Ohm");
                tableCalibrationPoints.getColumnModel().getColumn(1).setHeaderValue("Temp");
                
            }else if(comboInputType.getSelectedItem().equals(ANALOG_VOLT)){
                tableCalibrationPoints.getColumnModel().getColumn(0).setHeaderValue("Volt");
                tableCalibrationPoints.getColumnModel().getColumn(1).setHeaderValue("NA");
                
            }else if(comboInputType.getSelectedItem().equals(ANALOG_CURRENT)){
                tableCalibrationPoints.getColumnModel().getColumn(0).setHeaderValue("mA");
                tableCalibrationPoints.getColumnModel().getColumn(1).setHeaderValue("NA");
            }
            
            // setHeaderValue alone does not redraw the header, so it must be resized and repainted
            // to show the new labels.
            tableCalibrationPoints.getTableHeader().resizeAndRepaint();
            
            if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID9MX ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID9ST ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID6ST ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID6MX){
 
                
            }else if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID1CO ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID1HC){
                // per le schede mPID1CO / mPID1HC...
                if(comboInputType.getSelectedItem().equals(PT100)){
                    // On 1CO/1HC boards the input list depends on the type. PT100 offers P1 and
                    // P2, while 0-10 V offers only X1, so its cal command always uses input number
                    // 1.
                    comboInNumber.removeAllItems();
                    comboInNumber.addItem("P1");
                    comboInNumber.addItem("P2");
                    comboInNumber.setSelectedIndex(0);
                }else if(comboInputType.getSelectedItem().equals(ANALOG_VOLT)){
                    comboInNumber.removeAllItems();
                    comboInNumber.addItem("X1");
                    comboInNumber.setSelectedIndex(0);
                }else if(comboInputType.getSelectedItem().equals(ANALOG_CURRENT)){
                }
 
            }else if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2T ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2TH ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2THR ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID2TR){
                
            }else if(proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID4DSP ||
                    proj.getBoardType()==BoardsTypesAndDescription.BoardType.mPID4ST){
                
            }
        }
    }




    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCalibrate;
    private javax.swing.JButton btnExit;
    private javax.swing.JCheckBox chkAllInputs;
    private javax.swing.JComboBox comboInNumber;
    private javax.swing.JComboBox comboInputType;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTable tableCalibrationPoints;
    private javax.swing.JTextArea txtMsgArea;
    // End of variables declaration//GEN-END:variables


    
    public void showDialog() {

        
        // Rebuilds the table from the point fields before showing the dialog, so that the values
        // saved by backupValues appear again.
        DefaultTableModel dtm = (DefaultTableModel)tableCalibrationPoints.getModel();
        
        // cancella tutte le righe
        for(int i=0;i<dtm.getRowCount();i++){
            // With the usual two rows, the loop removes row 0 and then stops, because the row
            // count drops to one. addRow then brings the count back to two, so both rows written
            // below exist.
            dtm.removeRow(i);
        }

        // scrivi i dati
        dtm.addRow(new Object[] {""});
        
        // scrivi i valori in tabella
        dtm.setValueAt(p1_Ohm, 0, 0);
        // The doubles are autoboxed to Double, which matches the column class and is what
        // cellValue later parses.
        dtm.setValueAt(p1_Temp, 0, 1);
        dtm.setValueAt(p2_Ohm, 1, 0);
        dtm.setValueAt(p2_Temp, 1, 1);

        
        // validate lays the dialog out again after the model change, before setVisible shows it.
        validate();
        
        this.setVisible(true);
    }

    

}
