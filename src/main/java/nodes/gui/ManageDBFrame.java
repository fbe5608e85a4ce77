/*
 * A Swing window for working with a project's stored device readings: it shows the project tree,
 * and the chart, export, clean and regenerate buttons act on the leaf pins selected in it. Each
 * selected pin becomes a DeviceData that getDeviceDataFromDB turns into timestamped values, at the
 * sampling step picked in the interval combo box. Charting runs those queries in a TreeChartTask
 * SwingWorker, which posts series and points to the event thread while the shared progress frame
 * pf shows how far it has got. The connection state is shared through db and disconnectOnExit, so
 * the close button only disconnects a connection that this window opened.
 */
package nodes.gui;

import java.awt.BasicStroke;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import nodes.AfoDBDao;
import nodes.AfoDBDao.TimeDiscretization;
import nodes.DeviceData;
import nodes.Project;
import nodes.ProjectTreeRenderer;
import nodes.SingleValDataEntry;
import nodes.devices.GenericNode;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RefineryUtilities;

import sceneManager.AFOPin;

public class ManageDBFrame extends javax.swing.JFrame implements ActionListener, PropertyChangeListener {

	/**
	 * Taken from the project in the constructor; the regenerate button may replace it with a fresh
	 * AfoDBDao.
	 */
	private AfoDBDao db;

	/**
	 * Set to true whenever this window itself connects db, so that closing it disconnects only a
	 * connection it opened and leaves an already open one alone.
	 */
	private boolean disconnectOnExit = false;

	private final float CHART_LINE_WIDTH = 2.0f;
	/**
	 * A single progress frame, made once and reused by every chart run; its cancel button is wired
	 * to this frame's actionPerformed.
	 */
	private ChartDBProgressFrame pf;
	/**
	 * Rebuilt on each chart request; TreeChartTask reads its XYPlot to attach the dataset, axis
	 * and renderer.
	 */
	private JFreeChart myChart;

	private int selectedRows[];
	private ArrayList<DeviceData> selectedNodes;

	private Project prj;

	/**
	 * The chart task currently running, kept so that the cancel button can reach it.
	 */
	TreeChartTask tct;

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// SwingWorker sends property changes on the event thread, and the "state" events are
		// ignored here; only the 0–100 value sent by setProgress moves the bar.
		if (evt.getPropertyName().equals("progress")) {
			pf.prgBarProgBar.setValue((Integer) evt.getNewValue());
			pf.validate();
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == pf.btnCancel) {
			// Passes true so the worker thread is interrupted as well as flagged; done() then
			// still runs and hides pf.
			tct.cancel(true);
		}
	}

    /**
     * Loads all stored values for one pin, using the step chosen in cmbChartInterval. It is called
     * from the chart worker thread and from the event thread during export.
     */
    private ArrayList<SingleValDataEntry> getDeviceDataFromDB(DeviceData dd){
        int address=dd.getAddress();
        String ioID=dd.getPinID();
        int tableIndex=0;
        // The table is chosen by the pin ID: an ID containing "IN" reads table 2, and any other ID
        // reads table 3.
        if (ioID.contains("IN")) {
            tableIndex=2;
        } else {
            tableIndex=3;
        }

        TimeDiscretization timeDiscretization=TimeDiscretization.SECOND;
        // The combo box entries are, in order, seconds, minutes, hours and days, and their indexes
        // 0–3 map to the enum in that same order. The default index set in initComponents is 1, so
        // the default step is MINUTE.
        switch (cmbChartInterval.getSelectedIndex()) {
            case 0:
                timeDiscretization=TimeDiscretization.SECOND;
                break;
            case 1:
                timeDiscretization=TimeDiscretization.MINUTE;
                break;
            case 2:
                timeDiscretization=TimeDiscretization.HOUR;
                break;
            case 3:
                timeDiscretization=TimeDiscretization.DAY;
                break;
        }

        ArrayList<SingleValDataEntry> list=(ArrayList<SingleValDataEntry>) db.getTableDataByAddressLabelAndTime(
                address,ioID,tableIndex,timeDiscretization);
        // The count is posted with invokeLater because this method can run on the worker thread,
        // and Swing labels must be changed on the event thread.
        final String found = "Valori trovati per dispositivo "+address+" : "+list.size();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                pf.lblMessageLabel.setText(found);
            }
        });
        return list;
    }

	/**
	 * Reads the stored values off the event thread and adds them to the chart's series on it. The
	 * chart frame is already visible, so series appear while they are being filled.
	 */
	class TreeChartTask extends SwingWorker<Void, Void> {
		/**
		 * Holds the last percentage sent to setProgress.
		 */
		int progress = 0;

		@Override
		public Void doInBackground() {
			// Initialize progress property.
			setProgress(0);
			taskChartData();
			return null;
		}

		/**
		 * Walks the selected pins in order and adds one time series per pin that has data. All
		 * series share one dataset and one value axis, which are set up on the first pass.
		 */
		private void taskChartData() {
			int nOfDataset = 0;
			int valueDataSetNumber = -1;

			final TimeSeriesCollection valueDataSet = new TimeSeriesCollection();
			// XYItemRenderers do the rendering of the points on the plot
			final StandardXYItemRenderer valueRenderer = new StandardXYItemRenderer();
			// Get access to the plot object itself
			final XYPlot plot = myChart.getXYPlot();
			NumberAxis axis=null; //esiste solo dopo averlo creato

			// Cicla tra tutti i nodi selezionati nell'albero
			for (DeviceData dd : selectedNodes){
				TimeSeries graphSeries=null;
				//Se il dataset dei valori non è stato ancora preparato...
				if (valueDataSetNumber < 0) {
					valueDataSetNumber =nOfDataset;
					nOfDataset++;
					plot.setDataset(valueDataSetNumber, valueDataSet);
					// Value axis (y-axis)
					axis = new NumberAxis("Value");
					plot.setRangeAxis(valueDataSetNumber, axis);
					plot.mapDatasetToRangeAxis(valueDataSetNumber, valueDataSetNumber); //1st axis
					// Auto-ranging is turned off, so every series is drawn against a fixed 0–35
					// axis whatever its values are.
					axis.setAutoRange(false);
					axis.setRange(0,35);
					plot.setRenderer(valueDataSetNumber, valueRenderer);
				}

				ArrayList<SingleValDataEntry> list=getDeviceDataFromDB(dd);
				// A pin with no stored values gets no series at all, so it is also missing from
				// the legend.
				if ((list==null) || (list.size()==0)) {
					continue;
				}
				graphSeries= new TimeSeries(dd.getDeviceComment());
				final TimeSeries series = graphSeries;
				// invokeLater runs tasks in FIFO order, so this addSeries always runs before the
				// addOrUpdate calls that taskDrawData later posts for the same series.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						valueDataSet.addSeries(series);
						// The new series is the last in the collection, so size()-1 is its index;
						// the second series added gets index 1.
						valueRenderer.setSeriesStroke(valueDataSet.getSeries().size()-1, new BasicStroke(CHART_LINE_WIDTH));
					}
				});
				taskDrawData(list, graphSeries);
			}
		}

		/*
		 * Executed in event dispatching thread
		 */
		@Override
		public void done() {
			// Runs after the task finishes, fails or is cancelled, and hides the progress frame in
			// every case.
			pf.setVisible(false);
		}

		/**
		 * Converts each entry into a point on graphSeries. The label and bar are refreshed only on
		 * every tenth entry, so the event queue is not flooded.
		 */
		private void taskDrawData(ArrayList<SingleValDataEntry> list, final TimeSeries graphSeries) {
			final int numTot = list.size();
			for (int i = 0; i < numTot; i++) {
				if (i%10 == 0) {
	                final int shown = i;
	                EventQueue.invokeLater(new Runnable() {
	                    @Override
	                    public void run() {
	                        pf.lblMessageLabel.setText("Dato "+ shown +" su "+numTot);
	                    }
	                });
	                // Example: with 250 entries, i=120 gives (120/250)*100 = 48. The last update
	                // in the loop happens at i=240, which sends 96, so the bar never shows 100
	                // before done() hides it.
	                progress = (int)(((double)i/numTot)*100);
	                setProgress(progress);
	            }
				// create a new second on the event of i
				final Timestamp ts=list.get(i).getTimestamp();
				// Goes through the Timestamp text, which starts "yyyy-mm-dd hh:mm:ss", so
				// fractions of a second are dropped. addOrUpdate then keeps only the last value of
				// any two entries that fall in the same second.
				final Second now = org.jfree.data.time.Second.parseSecond(ts.toString());
				final float val=list.get(i).getValue();
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						graphSeries.addOrUpdate(now, val);
					}
				});
			}
		}
	}


	/**
	 * initComponents must run first because the tree and the buttons used below are created there.
	 * The tree stays empty until loadDB is called.
	 */
	public ManageDBFrame(final Project prj) {
		initComponents();
		this.db=prj.getProjectDB();
		pf = new ChartDBProgressFrame();
		pf.btnCancel.addActionListener(this);
		this.prj=prj;
		// The Errors button is hidden, so its empty handler cannot be reached from the window.
		btnErrors.setVisible(false);
		setResizable(false);
		treeProject.setCellRenderer(new ProjectTreeRenderer());
	}

  private void initComponents() {//GEN-BEGIN:initComponents
        closeBtn = new JButton();
        LoadDBBtn = new JButton();
        eraseDBBtn = new JButton();
        chartBtn = new JButton();
        exportBtn = new JButton();
        rgenerateDBBtn = new JButton();
        btnErrors = new JButton();
        cmbChartInterval = new JComboBox<>();
        jLabel1 = new JLabel();
        scrollPaneTree = new JScrollPane();
        treeProject = new JTree();

        //======== this ========
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Manage Database");

        //---- closeBtn ----
        closeBtn.setIcon(new ImageIcon(getClass().getResource("/ValnoVik/resources/icons_big/exit.png")));
        closeBtn.setText("Chiudi");
        closeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeBtnActionPerformed(e);
            }
        });

        //---- LoadDBBtn ----
        LoadDBBtn.setText("ReLoad DB");
        LoadDBBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LoadDBBtnActionPerformed(e);
            }
        });

        //---- eraseDBBtn ----
        eraseDBBtn.setText("Clean DB");
        eraseDBBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                eraseDBBtnActionPerformed(e);
            }
        });

        //---- chartBtn ----
        chartBtn.setText("Chart");
        chartBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chartBtnActionPerformed(e);
            }
        });

        //---- exportBtn ----
        exportBtn.setText("Export");
        exportBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportBtnActionPerformed(e);
            }
        });

        //---- rgenerateDBBtn ----
        rgenerateDBBtn.setText("Regen DB");
        rgenerateDBBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rgenerateDBBtnActionPerformed(e);
            }
        });

        //---- btnErrors ----
        btnErrors.setText("Errors");
        btnErrors.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnErrorsActionPerformed(e);
            }
        });

        //---- cmbChartInterval ----
        cmbChartInterval.setModel(new DefaultComboBoxModel<String>(new String[] {
            "Secondi",
            "Minuti",
            "Ore",
            "Giorni"
        }));
        // Index 1 is "Minuti", which makes minute steps the default for charts and exports.
        cmbChartInterval.setSelectedIndex(1);

        //---- jLabel1 ----
        jLabel1.setText("Intervallo Dati :");

        //======== scrollPaneTree ========
        {
            scrollPaneTree.setViewportView(treeProject);
        }

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPaneTree, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(closeBtn, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(eraseDBBtn, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addComponent(rgenerateDBBtn, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addComponent(LoadDBBtn, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addComponent(exportBtn, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addComponent(btnErrors, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addComponent(jLabel1)
                        .addComponent(chartBtn, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addComponent(cmbChartInterval, GroupLayout.Alignment.TRAILING, 0, 87, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(LoadDBBtn)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(exportBtn)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(btnErrors)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(chartBtn)
                            .addGap(9, 9, 9)
                            .addComponent(jLabel1)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(cmbChartInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addGap(113, 113, 113)
                            .addComponent(rgenerateDBBtn)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(eraseDBBtn)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 52, Short.MAX_VALUE)
                            .addComponent(closeBtn))
                        .addComponent(scrollPaneTree, GroupLayout.DEFAULT_SIZE, 427, Short.MAX_VALUE))
                    .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents


	private void closeBtnActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_closeBtnActionPerformed
		if (disconnectOnExit) {
			if (db.isConnected()) {
                db.disconnect();
			}
		}
		// The frame is only hidden, not disposed, so it keeps its tree and its connection state if
		// it is shown again.
		setVisible(false);
	}//GEN-LAST:event_closeBtnActionPerformed



	/**
	 * Connects if needed and rebuilds the tree from the project's main system. Any failure,
	 * including one while connecting, ends in an error dialog instead of being thrown.
	 */
	public void loadDB() {
		try {
			if (db.isConnected() == false) {
				db.connect();
				disconnectOnExit = true;
			}
			final DefaultTreeModel model = (DefaultTreeModel) treeProject.getModel();
			final DefaultMutableTreeNode top = ((DefaultMutableTreeNode) model.getRoot());
			// The root label is the project name up to its first '.', so "alpha.cfg" becomes
			// "alpha". A name without a '.' makes substring throw, and the catch block then
			// reports it in the error dialog.
			top.setUserObject(prj.getProjectName().substring(0, prj.getProjectName().indexOf('.')));
			top.removeAllChildren();
			// This first reload shows the cleared tree; the second one below shows the children
			// that getProjectTree has just added under top.
			model.reload();
            //Generazione del nodo principale
			prj.getProjectTree(top, prj.getMainSystem());
			model.reload();
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(this, "Errore in accesso al DB:\n" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fills selectedNodes from the leaf nodes selected in the tree, whose user objects must be
	 * AFOPin instances. Selected branch nodes are skipped and stay selected.
	 */
	private void getSelectedNodes(){
		// get all selected tree nodes for later data query
		TreePath paths[] = treeProject.getSelectionPaths();
		// The list is replaced even when nothing is selected, so callers can test isEmpty() and no
		// earlier selection is reused.
		selectedNodes=new ArrayList<DeviceData>(paths == null ? 0 : paths.length);
		
		if (paths == null || paths.length == 0) {
            JOptionPane.showMessageDialog(this, "Nessun dispositivo selezionato!!");
            return;
        }
		//Per ogni dispositivo selezionato...
		for (int i = 0; i < paths.length; i++) {
			final TreePath temp = paths[i];
			final Object tempObj = temp.getLastPathComponent();
			final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tempObj;
			if (treeNode.isLeaf()) {
                AFOPin pin=(AFOPin) treeNode.getUserObject();
				// Only the first address in the parent node's list is used for the query.
				int address=((GenericNode)pin.getParentNode()).getAddressList().get(0);
				DeviceData dd=new DeviceData(0, address, null, pin.getPinIDString() ,null);
				// The label becomes "<parent comment>-<pin label>", and it is used both as the
				// series name and as the second CSV column.
				dd.setDeviceComment(pin.getParentNode().getComment()+"-"+pin.getLabel());
				selectedNodes.add(dd);
				// Each leaf is deselected once it has been read, so after the call only the branch
				// nodes remain selected.
				treeProject.removeSelectionPath(temp);
			}
		}
	}

	/**
	 * Writes one line per stored value, in the form "address;label;timestamp;value", ending in
	 * CRLF. Pins are written one after another, in selection order.
	 */
	private void generateCsvFile(final File sFileName) {
		try {
			getSelectedNodes();
			// This returns before the FileWriter is opened, so an empty selection creates or
			// truncates no file.
			if (selectedNodes.isEmpty()) return;
			try (final FileWriter writer = new FileWriter(sFileName)) {
			for (DeviceData dd : selectedNodes){
				ArrayList<SingleValDataEntry> list=getDeviceDataFromDB(dd);
				if ((list!=null) && (!list.isEmpty())) {
					for (int i=0; i<list.size(); i++){
						SingleValDataEntry data=list.get(i);
						writer.append(Integer.toString(data.getAddress()) + ";");
						writer.append(dd.getDeviceComment()+ ";");
						// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", with the fractional
						// seconds included.
						writer.append(data.getTimestamp().toString() + ";");
						writer.append(Float.toString(data.getValue()) + "\r\n");
					}
				}
			}
			writer.flush();
			writer.close();
			}
		} catch (final IOException e) {
			JOptionPane.showMessageDialog(this, "Errore in esportazione:\n" + e.getMessage());
			e.printStackTrace();
		}
	}


	private void LoadDBBtnActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_LoadDBBtnActionPerformed
		loadDB();
	}//GEN-LAST:event_LoadDBBtnActionPerformed

	private void eraseDBBtnActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_eraseDBBtnActionPerformed
		// Any answer other than OK, including closing the dialog, cancels the clean.
		if (JOptionPane.showConfirmDialog(this, "Attenzione l'operazione cancellerà i dati contenuti nel DB.\nContinuare ?", "Informazione", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		try {
			if (db.isConnected() == false) {
				db.connect();
				disconnectOnExit = true;
			}
			// The tree is reloaded only when cleanDBData reports success.
			if (db.cleanDBData()){
				loadDB();
			}
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(this, "Errore!! Oggetto DB vuoto\n"+e.getMessage());
		}
	}//GEN-LAST:event_eraseDBBtnActionPerformed

	/**
	 * Collects the selection, starts the background task and then shows the chart and progress
	 * frames. The task fills the already visible chart while it runs.
	 */
	private void chartTreeData() {
		getSelectedNodes();
		if (selectedNodes.size()==0) return;

		myChart = ChartFactory.createTimeSeriesChart("Data Chart", "Time", "", null, true, true,
				false);

		// centers the progress frame on screen
		RefineryUtilities.centerFrameOnScreen(pf);
		tct=new TreeChartTask();
		// This frame listens to the task, so the "progress" events reach propertyChange and move
		// pf's bar.
		tct.addPropertyChangeListener(this);
		tct.execute();
		//Create and set up the window.
		final ChartFrame myChartFrame =new ChartFrame("Data Chart", myChart);
		myChartFrame.pack();
		RefineryUtilities.centerFrameOnScreen(myChartFrame);
		myChartFrame.setVisible(true);
		pf.setVisible(true);
	}


	private void chartBtnActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_chartBtnActionPerformed
		myChart = ChartFactory.createTimeSeriesChart("Data Chart", "Time", "", null, true, true,
				false);
		chartTreeData();
	}//GEN-LAST:event_chartBtnActionPerformed

	private void rgenerateDBBtnActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_rgenerateDBBtnActionPerformed
		// Any answer other than OK cancels the regeneration.
		if (JOptionPane.showConfirmDialog(this, "Attenzione l'operazione cancellerà il database, compresi i dispositivi.\nContinuare ?", "Informazione", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		try {
			// The DAO is disconnected before its directory is deleted.
			if (db.isConnected()) {
                db.disconnect();
			}
            String dbPath=db.getDatabaseLocation();
            File dbDir=new File(dbPath);
            // The DAO is replaced only when the directory delete succeeds; otherwise the existing
            // DAO is reconnected as it is.
            if (Project.deleteDirectory(dbDir)){
                db=new AfoDBDao();
            }
			db.connect();
			// loadDB uses the db field, so after a successful delete the tree is rebuilt from the
			// new DAO.
			loadDB();
		} catch (final Exception ex) {
			JOptionPane.showMessageDialog(this, "Errore in rigenerazione del DB:\n" + ex.getMessage());
			ex.printStackTrace();
		}
	}//GEN-LAST:event_rgenerateDBBtnActionPerformed

	private void exportBtnActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_exportBtnActionPerformed
		final JFileChooser fc = new JFileChooser();
		final int returnVal = fc.showSaveDialog(this);
		// Cancelling the save dialog writes nothing.
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			generateCsvFile(fc.getSelectedFile());
		}
	}//GEN-LAST:event_exportBtnActionPerformed

	private void btnErrorsActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_btnErrorsActionPerformed
	}//GEN-LAST:event_btnErrorsActionPerformed

	/**
	 * @param args the command line arguments
	 */
	public static void main(final String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new ManageDBFrame(null).setVisible(true);
			}
		});
	}

  // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton LoadDBBtn;
    private JButton btnErrors;
    private JButton chartBtn;
    private JButton closeBtn;
    /**
     * Declared without a type argument, and only getSelectedIndex is read from it.
     */
    private JComboBox cmbChartInterval;
    private JButton eraseDBBtn;
    private JButton exportBtn;
    private JLabel jLabel1;
    private JButton rgenerateDBBtn;
    private JScrollPane scrollPaneTree;
    private JTree treeProject;
    // End of variables declaration//GEN-END:variables

}
