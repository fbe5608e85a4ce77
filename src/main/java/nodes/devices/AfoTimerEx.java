/*
 * Edits, stores and transmits a weekly schedule for one numbered timer: seven day tables of up to
 * six time/level zones, six analog setpoints paired as winter and summer values, min/max/step
 * bounds, and two text labels. The data lives twice, in the model objects (myTimer, levels,
 * labels) and in the Swing widgets. setTimerPanelData copies model to widgets, and
 * getTimerPanelData copies widgets back, so edits reach serialize only after the latter has run.
 * execCommand parses device replies into the widgets, getConfiguration turns widget state into
 * "<BL tmr ...>" command lines, and sendTimer writes those lines to a file and hands it to a
 * ProgramUploader on the current kernel. The constructor builds defaults and the panel before
 * pushing any data, because the table and spinner arrays exist only once createTimerPanel has run.
 */
package nodes.devices;

import ValnoVik.AppOptions;

import connection.ICmd;
import connection.IKernel;
import connection.KernelEvent;
import connection.ProgramUploader;
import connection.SerialKernel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import nodes.BoardsTypesAndDescription;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;
import nodes.gui.PanelDevice;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance serves as the property-change, action and kernel-event listener for all of its own
 * tables, spinners and buttons, and tells them apart by comparing each event's source against its
 * arrays.
 */
public class AfoTimerEx implements ITimer {

    private int num;
    private String name;
    /**
     * Three spinners: index 0 is the minimum, 1 the maximum and 2 the step, in the order used by
     * execCommand, getConfiguration and the Level fields.
     */
    private JSpinner levelBounds[];
    /**
     * Six spinners in pairs: an even index holds the winter value and the next odd index the
     * summer value of level index/2+1, so indices 0 and 1 belong to level 1.
     */
    private JSpinner analogLevel[];
    /**
     * One table per weekday, index 0 being Sunday, with the same indexing as DAYS and myTimer;
     * each row is an "HH:MM" hour and a level from 0 to 3.
     */
    private JTable tzTable[];
    private JButton insertButtonArray[];
    private JButton deleteButtonArray[];
    private JButton enableButton;
    private JButton btnUpdateTimerData;
    private JButton btnSendTimer;
    private JButton btnAddTimer;
    private JTextField txtLabel1;
    private JTextField txtLabel2;
    /**
     * XML element names of the days; the position in this array is the day index used in every
     * other array here.
     */
    private final String DAYS[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private final String TIMER_NODE = "ClockEx";
    private final String LEVEL_NODE = "Levels";
    private final String LABEL_NODE = "Labels";
    private final String LEVEL_ELEMENT = "Lev";
    private final String LEVEL_MIN_ELEMENT = "Min";
    private final String LEVEL_MAX_ELEMENT = "Max";
    private final String LEVEL_STEP_ELEMENT = "Step";
    /**
     * Three-column grid holding the command panel, the level panel and then the seven day panels.
     */
    JPanel timerPanel;
    private JButton copyButtonArray[];
    private JButton copyAllButtonArray[];
    private IKernel kernel;
    private final Project project;
    Locale currentLocale;
    ResourceBundle message;
    private AppOptions options = new AppOptions();
    /**
     * Shared preferred size for the command panel and every day panel.
     */
    private static Dimension boxdim = new Dimension(250, 450);
    /**
     * Kept so execCommand can revalidate the level area after it pushes new spinner values.
     */
    PanelDevice mainLevelPanel;
    boolean isChronoFromDisplay = false;

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof JTable) {
            int i = 0;
            for (i = 0; i < 7; i++) {
                if (evt.getSource().equals(tzTable[i])) {
                    break;
                }
            }

            // The loop ran to the end without a match, so the table belongs to something other
            // than this timer.
            if (i == 7) {
                return;
            }

            if (evt.getPropertyName().equalsIgnoreCase("tableCellEditor")) {
                // With zero or one row, the order cannot change, so no re-sort is needed.
                if (tzTable[i].getModel().getRowCount() <= 1) {
                    return;
                } else {
                    // The sorter built by sortAllTables compares column 0 as text, ascending;
                    // zero-padded "HH:MM" strings therefore sort by time, e.g. "08:30" comes
                    // before "12:00", but an unpadded "8:30" would sort after "12:00".
                    tzTable[i].getRowSorter().allRowsChanged();
                    tzTable[i].invalidate();
                }
            }
        }
    }

    @Override
    public boolean isTimerDirty() {
        return true;
    }

    @Override
    public void setTimerDirty(boolean timerDirty) {
    }

    /**
     * Registers on exactly 7 tables, 6 level spinners and 3 bound spinners; these counts must
     * match the array sizes built in createDayPanel and createLevelPanel.
     */
    private void addComponentEventListener() {
        for (int i = 0; i < 7; i++) {
            tzTable[i].addPropertyChangeListener(this);
        }
        for (int i = 0; i < 6; i++) {
            analogLevel[i].addPropertyChangeListener(this);
        }
        for (int i = 0; i < 3; i++) {
            levelBounds[i].addPropertyChangeListener(this);
        }
    }

    /**
     * Undoes addComponentEventListener. Copy All and deserialize call it around bulk table
     * rebuilds so that intermediate edits do not trigger re-sorting.
     */
    private void removeComponentEventListener() {
        for (int i = 0; i < 7; i++) {
            tzTable[i].removePropertyChangeListener(this);
        }
        for (int i = 0; i < 6; i++) {
            analogLevel[i].removePropertyChangeListener(this);
        }
        for (int i = 0; i < 3; i++) {
            levelBounds[i].removePropertyChangeListener(this);
        }
    }

    @Override
    public void kernelEventOccurred(KernelEvent evt) {
        if (evt.getEventType().equals("Kernel Disconnected")) {
            kernel.removeKernelEventListener(this);
            setConnectionStatus(false);
        } else if (evt.getEventType().equals("ETH Kernel Connected")
                || evt.getEventType().equals("Serial Kernel Connected")) {
            setConnectionStatus(true);
        }
    }

    /**
     * String copies of the spinner values. analogVal uses the same indexing as analogLevel, and
     * the strings must parse as doubles for setTimerPanelData and deserialize.
     */
    class Level {

        String[] analogVal = new String[NUM_LEVELS];
        String minLevel;
        String maxLevel;
        String step;
    }

    /**
     * One schedule step: the "HH:MM" time at which it starts and the level it selects, both kept
     * as strings exactly as they appear in the table cells.
     */
    class DayZone {

        public String hour;
        public String level;
    }

    class Day {

        /**
         * Zones are kept in table view order when collected by getTimerPanelData, so after a sort
         * they are chronological.
         */
        public ArrayList<DayZone> dailyZones = new ArrayList<>();
    }

    /**
     * Model of the week, indexed like DAYS; every entry is filled by createDefaultTimer, so later
     * code never meets a null day.
     */
    private Day[] myTimer = new Day[7];
    private Level levels = new Level();
    /**
     * Two titles, each shown in its own text field and limited there to MAX_LABEL_LEN characters
     * by JTextFieldLimit.
     */
    private String[] labels = new String[2];
    private final int MAX_LABEL_LEN = 16;

    /**
     * Upper bound on rows that Insert allows in one day table; deserialize also pads each loaded
     * day up to this count.
     */
    public static final int NUM_ZONES = 6;
    public static final int NUM_LEVELS = 6;

    /**
     * Options, locale and resource bundle must be loaded first, because createTimerPanel and its
     * helpers read captions from message. The defaults are then created, the panel built and
     * filled, and the labels written into the fields last.
     */
    public AfoTimerEx(int num, String name, IKernel kernel, Project prj, String[] labels) {
        this.name = name;
        this.num = num;
        this.kernel = kernel;
        this.project = prj;
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        createDefaultTimer();
        createTimerPanel();
        setTimerPanelData();
        addComponentEventListener();
        // The labels array holds two slots, so the caller may pass at most two entries; a third
        // would throw ArrayIndexOutOfBoundsException. For num 2 with no labels, the defaults
        // become "Crono2" and "Chrono2".
        if (labels != null) {
            int i = 0;
            for (String st : labels) {
                this.labels[i++] = st;
            }
        } else {
            this.labels[0] = "Crono" + num;
            this.labels[1] = "Chrono" + num;
        }
        txtLabel1.setText(this.labels[0]);
        txtLabel2.setText(this.labels[1]);

        // Marks the timer as driven from the display for the listed board types only.
        if (project.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID3PT) || project.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID3PTH) ||
                project.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1) || project.getBoardType().equals(BoardsTypesAndDescription.BoardType.mPID4DSP_2014_1)) {
            isChronoFromDisplay = true;
        }
    }

    /**
     * Gives every day the same six zones, alternating level 3 and level 2 from 06:00 to 22:00, and
     * sets bounds of 0 to 100 with a 0.5 step. Only the model is touched; setTimerPanelData later
     * copies it to the widgets.
     */
    private void createDefaultTimer() {
        for (int i = 0; i < 7; i++) {
            Day day = new Day();
            DayZone zs = new DayZone();
            zs.hour = "06:00";
            zs.level = "3";
            day.dailyZones.add(zs);
            zs = new DayZone();
            zs.hour = "08:30";
            zs.level = "2";
            day.dailyZones.add(zs);
            zs = new DayZone();
            zs.hour = "12:00";
            zs.level = "3";
            day.dailyZones.add(zs);
            zs = new DayZone();
            zs.hour = "14:00";
            zs.level = "2";
            day.dailyZones.add(zs);
            zs = new DayZone();
            zs.hour = "17:00";
            zs.level = "3";
            day.dailyZones.add(zs);
            zs = new DayZone();
            zs.hour = "22:00";
            zs.level = "2";
            day.dailyZones.add(zs);
            myTimer[i] = day;
        }
        levels.minLevel = "0.0";
        levels.maxLevel = "100.0";
        levels.step = "0.5";
        levels.analogVal[0] = "5.0";
        levels.analogVal[1] = "16.0";
        levels.analogVal[2] = "20.0";
        levels.analogVal[3] = "35.0";
        levels.analogVal[4] = "30.0";
        levels.analogVal[5] = "26.0";
    }

    @Override
    public int getTimerID() {
        return num;
    }

    @Override
    public void sortAllTables() {
        for (int table = 0; table < 7; table++) {
            tzTable[table].setRowSorter(null);
            TableRowSorter<TableModel> sorter = new TableRowSorter<>(tzTable[table].getModel());
            List<RowSorter.SortKey> sortKeys = new ArrayList<>();
            sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
            sorter.setSortKeys(sortKeys);
            tzTable[table].setRowSorter(sorter);
        }
    }

    @Override
    public void execCommand(ICmd cmd) {
        try {
            if (!cmd.getValue("TOKEN3").equals("" + num)) {
                return;
            }
            if (cmd.getValue("TOKEN4").equals("lev")) {
                // TOKEN5 to TOKEN10 carry the six level values.
                String[] newLevels = new String[6];
                for (int i = 0; i < 6; i++) {
                    String level = cmd.getValue("TOKEN" + (5 + i));
                    newLevels[i] = level;
                }
                int j = 0;
                // The first three tokens fill the winter spinners 0, 2 and 4, and the next three
                // fill the summer spinners 1, 3 and 5. This mirrors the order in which
                // getConfiguration emits them.
                for (int i = 0; i < 6; i = i + 2) {
                    // Only the text after the first '-' that follows the first character is
                    // parsed, e.g. "2-20.5" gives 20.5; with no such '-' the whole token is
                    // parsed, so a bare "-5.0" keeps its sign.
                    int index = newLevels[j].indexOf('-', 1);
                    analogLevel[i].setValue(Double.parseDouble(newLevels[j].substring(index + 1)));
                    j++;
                }
                for (int i = 1; i < 6; i = i + 2) {
                    int index = newLevels[j].indexOf('-', 1);
                    analogLevel[i].setValue(Double.parseDouble(newLevels[j].substring(index + 1)));
                    j++;
                }

                mainLevelPanel.validate();

                // TOKEN11 to TOKEN13 carry minimum, maximum and step, in the levelBounds order.
                String valString = cmd.getValue("TOKEN11");
                levelBounds[0].setValue(Double.parseDouble(valString));
                valString = cmd.getValue("TOKEN12");
                levelBounds[1].setValue(Double.parseDouble(valString));
                valString = cmd.getValue("TOKEN13");
                levelBounds[2].setValue(Double.parseDouble(valString));
            } else if (cmd.getValue("TOKEN4").equals("day")) {
                // TOKEN5 is the day index 0 to 6; any other value throws and is caught below.
                // Exactly six zones are always read, from TOKEN6 to TOKEN11.
                int day = Integer.parseInt(cmd.getValue("TOKEN5"));
                int nOfZones = 6;
                DefaultTableModel tblModel = (DefaultTableModel) tzTable[day].getModel();
                cleanTable(tblModel);
                for (int zone = 0; zone < nOfZones; zone++) {
                    String zoneStr = cmd.getValue("TOKEN" + (zone + 6));
                    // Each zone token has the form "HHMM-L". For example, "0830-2" becomes hour
                    // "08:30" and level "2"; a time shorter than two digits throws
                    // StringIndexOutOfBoundsException.
                    String[] tzToken = zoneStr.split("-");
                    // The table was just emptied, so each new row's index equals the zone number
                    // used in setValueAt.
                    tblModel.addRow(new Object[]{});
                    tblModel.setValueAt(tzToken[0].substring(0, 2) + ":" + tzToken[0].substring(2), zone, 0);
                    tblModel.setValueAt(tzToken[1], zone, 1);
                }
                // Re-sort, then copy the new rows into myTimer so the model matches what the
                // device reported.
                sortAllTables();
                getTimerPanelData();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getConfiguration() {
        // Rebuilding the sorters first guarantees that the view rows walked below are in ascending
        // time order.
        sortAllTables();
        String retVal = "";

        retVal = retVal + "<BL tmr " + num + " set lbl ";
        retVal = retVal + labels[0] + " ";
        retVal = retVal + labels[1] + " >\r\n";
        retVal = retVal + "<BL tmr " + num + " set lev ";
        // Winter values go first, then summer values, then min, max and step. The trailing space
        // of the last value plus " >" puts two spaces before the closing bracket.
        for (int i = 0; i < 6; i = i + 2) {
            retVal = retVal + "" + analogLevel[i].getValue().toString() + " ";
        }
        for (int i = 1; i < 6; i = i + 2) {
            retVal = retVal + "" + analogLevel[i].getValue().toString() + " ";
        }
        for (int i = 0; i < 3; i++) {
            retVal = retVal + "" + levelBounds[i].getValue().toString() + " ";
        }
        retVal = retVal + " >\r\n";
        for (int day = 0; day < 7; day++) {
            retVal = retVal + "<BL tmr " + num + " set day " + day + " ";
            DefaultTableModel tableModel = (DefaultTableModel) tzTable[day].getModel();
            if (tableModel.getRowCount() == 0) {
                JOptionPane.showMessageDialog(null, message.getString("tabpiena")
                        + " " + day + "  (" + CommonDefinitions.daysStrings[day] + ") " + message.getString("tabpiena2"));
                retVal = retVal + "2 0000-1 2359-1";
            } else {
                retVal = retVal + "" + tableModel.getRowCount() + " ";
                for (int row = 0; row < tzTable[day].getRowCount(); row++) {
                    // View rows are sorted while cell reads go to the model, so each view index is
                    // converted before reading.
                    int rowModelIndex = tzTable[day].convertRowIndexToModel(row);
                    String hourStr = tableModel.getValueAt(rowModelIndex, 0).toString();
                    int columnPos = hourStr.indexOf(':');
                    if (columnPos < 0) {
                        JOptionPane.showMessageDialog(null, message.getString("errparam"));
                        return "";
                    }
                    // The colon is dropped and the level appended, e.g. "17:00" at level 3 becomes
                    // "1700-3".
                    retVal = retVal + hourStr.substring(0, columnPos) + hourStr.substring(columnPos + 1) + "-" + tableModel.getValueAt(rowModelIndex, 1).toString() + " ";
                }
                retVal = retVal.substring(0, retVal.length() - 1); //removing tailing space
            }
            retVal = retVal + " >\r\n";

        }
        return retVal;
    }

    @Override
    public String getName() {
        return name;
    }

    private void createTimerPanel() {
        // Zero rows in GridLayout means rows are derived from the component count: 2 panels plus 7
        // days gives three rows of three.
        timerPanel = new JPanel();
        GridLayout gl = new GridLayout(0, 3);
        gl.setHgap(5);
        gl.setVgap(5);
        timerPanel.setLayout(gl);

        //for each timer
        timerPanel.add(createButtonPanel());//first column
        timerPanel.add(createLevelPanel());//second column
        createDayPanel(timerPanel); //all days panels
    }

    @Override
    public void restorePanelData() {

    }

    @Override
    public JPanel getTimerPanel() {

        return timerPanel;
    }

    @Override
    public void setEnabled(boolean b) {
        for (int i = 0; i < 7; i++) {
            insertButtonArray[i].setEnabled(b);
            deleteButtonArray[i].setEnabled(b);
        }

        // The panel builds no enable or add button, so only the buttons it has are set.
        if (enableButton != null) {
            enableButton.setEnabled(b);
        }

        btnUpdateTimerData.setEnabled(b);
        btnSendTimer.setEnabled(b);
        if (btnAddTimer != null) {
            btnAddTimer.setEnabled(b);
        }
    }

    /**
     * Both command buttons start disabled until setEnabled or enableButtonPanel turns them on, and
     * actionPerformed identifies them by source.
     */
    private JPanel createButtonPanel() {
        //frame
        PanelDevice buttonPanel = new PanelDevice(message.getString("com"), boxdim, 0);
        PanelDevice tempPanel = new PanelDevice("", boxdim, 0);
        JScrollPane scroll = new JScrollPane(tempPanel);

        JPanel pd2 = new JPanel();
        pd2.setPreferredSize(new Dimension(150, 50));
        btnUpdateTimerData = new JButton(message.getString("tim"));
        btnUpdateTimerData.setToolTipText(message.getString("timdata"));
        btnUpdateTimerData.addActionListener(this);
        btnUpdateTimerData.setEnabled(false);
        pd2.add(btnUpdateTimerData);

        JPanel pd3 = new JPanel();
        pd3.setPreferredSize(new Dimension(150, 50));
        btnSendTimer = new JButton(message.getString("timsend"));
        btnSendTimer.setToolTipText(message.getString("timsend2"));
        btnSendTimer.addActionListener(this);
        btnSendTimer.setEnabled(false);
        pd3.add(btnSendTimer);

        JPanel pd4 = new JPanel();
        pd4.setPreferredSize(new Dimension(150, 50));
        txtLabel1 = new JTextField(labels[0]);
        txtLabel1.setColumns(MAX_LABEL_LEN);
        txtLabel1.setEnabled(true);
        // setDocument replaces the field's document, so the text passed to the constructor is
        // dropped; the constructor of this class sets the text afterwards.
        txtLabel1.setDocument(new JTextFieldLimit(MAX_LABEL_LEN));
        txtLabel2 = new JTextField(labels[1]);
        // The column count only sets the display width; both fields share the 16-character limit
        // from their documents.
        txtLabel2.setColumns(10);
        txtLabel2.setEnabled(true);
        txtLabel2.setDocument(new JTextFieldLimit(MAX_LABEL_LEN));
        pd4.add(new JLabel("Titolo :"));
        pd4.add(txtLabel1);
        pd4.add(new JLabel("Title :"));
        pd4.add(txtLabel2);

        tempPanel.add(pd2);
        tempPanel.add(pd3);
        tempPanel.add(pd4);
        buttonPanel.add(scroll);
        return buttonPanel;
    }

    @Override
    public void enableButtonPanel(boolean enable) {
        btnSendTimer.setEnabled(enable);
        btnUpdateTimerData.setEnabled(enable);
    }

    /**
     * The min and max spinners accept -1000 to 1000 in 0.5 steps, and the step spinner accepts 0
     * to 500. All start at 0.0 until setTimerPanelData fills them.
     */
    private JPanel createLevelPanel() {
        this.mainLevelPanel = new PanelDevice(message.getString("level"), new Dimension(200, 250), 0);
        PanelDevice tempPanel = new PanelDevice("", new Dimension(200, 250), 0);
        JScrollPane scroll = new JScrollPane(tempPanel);
        scroll.setVerticalScrollBar(scroll.createVerticalScrollBar());

        analogLevel = new JSpinner[NUM_LEVELS];
        levelBounds = new JSpinner[3];

        for (int i = 0; i < 2; i++) {
            levelBounds[i] = new JSpinner(new SpinnerNumberModel(0.0, -1000.0, 1000.0, 0.5));
            levelBounds[i].setPreferredSize(new Dimension(60, 20));
        }
        levelBounds[2] = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 500.0, 0.5));
        levelBounds[2].setPreferredSize(new Dimension(50, 20));

        PanelDevice settingsPanel = new PanelDevice("Settings", new Dimension(200, 250), 0);
        settingsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        settingsPanel.add(new JLabel("Min Value :"));
        settingsPanel.add(levelBounds[0]);
        settingsPanel.add(new JLabel("Max Value :"));
        settingsPanel.add(levelBounds[1]);
        settingsPanel.add(new JLabel("Step :"));
        settingsPanel.add(levelBounds[2]);
        tempPanel.add(settingsPanel);

        // Runs for levels 0, 2 and 4. Each iteration builds one titled panel numbered level/2+1,
        // that is 1, 2 or 3, holding the winter spinner at the even index and the summer spinner
        // at the next index.
        for (int level = 0; level < NUM_LEVELS; level = level + 2) {

            String panelName = message.getString("lev") + " ";
            panelName = panelName + (level / 2 + 1);

            PanelDevice levelPanel = new PanelDevice(panelName, new Dimension(200, 250), 0);

            // setting panels for analog input
            JPanel pd = new JPanel();
            pd.setLayout(new FlowLayout(FlowLayout.CENTER));
            pd.add(new JLabel("Winter :"));
            analogLevel[level] = new JSpinner(new SpinnerNumberModel(0.0, -1000.0, 1000.0, 0.5));
            pd.add(analogLevel[level]);
            pd.add(new JLabel("Summer :"));
            analogLevel[level + 1] = new JSpinner(new SpinnerNumberModel(0.0, -1000.0, 1000.0, 0.5));
            pd.add(analogLevel[level + 1]);
            levelPanel.add(pd);
            tempPanel.add(levelPanel);
        }
        mainLevelPanel.add(scroll);
        return mainLevelPanel;
    }

    private void createDayPanel(JPanel p) {
        // Day titles use the JVM default locale, not the locale chosen in the options.
        Locale myLocale = Locale.getDefault();
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(myLocale);
        // getWeekdays is indexed by the Calendar constants, SUNDAY = 1 to SATURDAY = 7, so
        // dayNames[i + 1] titles table i with Sunday first, matching DAYS.
        String[] dayNames = dateFormatSymbols.getWeekdays(); //dayNames[0] is empty, days start at index 1

        tzTable = new JTable[7];
        insertButtonArray = new JButton[7];
        deleteButtonArray = new JButton[7];
        copyButtonArray = new JButton[7];
        copyAllButtonArray = new JButton[7];

        for (int i = 0; i < 7; i++) {
            // Each model starts empty with an hour column and a level column; setTimerPanelData
            // fills the rows.
            DefaultTableModel tzTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Hour", "Lev"});
            PanelDevice newDay = new PanelDevice(dayNames[i + 1], boxdim, 0);

            PanelDevice tempPanel = new PanelDevice("", boxdim, 0);
            JScrollPane scroll = new JScrollPane(tempPanel);

            tzTable[i] = new JTable();
            tzTable[i].setModel(tzTableModel);

            setupTableColumns(tzTable[i]);

            //panel for table and buttons
            JPanel pd = new JPanel();
            pd.setLayout(new FlowLayout(FlowLayout.CENTER));

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setPreferredSize(new Dimension(150, 200));
            scrollPane.setViewportView(tzTable[i]);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setPreferredSize(new Dimension(125, 200));
            copyButtonArray[i] = new JButton(message.getString("cop"));
            // The action commands set here are what actionPerformed switches on. The day is found
            // afterwards by matching the source against the button arrays.
            copyButtonArray[i].setActionCommand("Copy Next");
            copyButtonArray[i].setToolTipText(message.getString("cop2"));
            copyButtonArray[i].addActionListener(this);
            buttonPanel.add(copyButtonArray[i]);
            Dimension dim = copyButtonArray[i].getPreferredSize();

            copyAllButtonArray[i] = new JButton(message.getString("copia"));
            copyAllButtonArray[i].setActionCommand("Copy All");
            copyAllButtonArray[i].setToolTipText(message.getString("copia2"));
            copyAllButtonArray[i].addActionListener(this);
            buttonPanel.add(copyAllButtonArray[i]);
            // The copy-all button takes the copy button's preferred size so the two match.
            copyAllButtonArray[i].setPreferredSize(dim);

            insertButtonArray[i] = new JButton(message.getString("zonains"));
            insertButtonArray[i].setActionCommand("Insert");
            insertButtonArray[i].addActionListener(this);
            buttonPanel.add(insertButtonArray[i]);

            deleteButtonArray[i] = new JButton(message.getString("zonadel"));
            deleteButtonArray[i].setActionCommand("Delete");
            deleteButtonArray[i].addActionListener(this);
            buttonPanel.add(deleteButtonArray[i]);

            pd.add(buttonPanel);  // add buttons

            pd.add(scrollPane); //add table

            tempPanel.add(pd); //add this panel
            newDay.add(scroll);
            p.add(newDay);
        }
    }

    @Override
    public void setTimerPanelData() {

        for (int day = 0; day < 7; day++) {
            DefaultTableModel model = (DefaultTableModel) tzTable[day].getModel();
            while (model.getRowCount() > 0) {
                model.removeRow(0);
            }

            for (DayZone zs : myTimer[day].dailyZones) {
                // The row is added first and then addressed by getRowCount() - 1, which is always
                // the row just appended.
                model.addRow(new Object[]{""});
                model.setValueAt(zs.hour, model.getRowCount() - 1, 0);
                model.setValueAt(zs.level, model.getRowCount() - 1, 1);
            }

        }
        //set analog levels

        for (int i = 0; i < NUM_LEVELS; i++) {
            try {
                Double pippo = Double.parseDouble(levels.analogVal[i]);
                analogLevel[i].setValue(pippo);
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
        levelBounds[0].setValue(Double.parseDouble(levels.minLevel));
        levelBounds[1].setValue(Double.parseDouble(levels.maxLevel));
        levelBounds[2].setValue(Double.parseDouble(levels.step));
        timerPanel.invalidate();

        sortAllTables();
        addComponentEventListener();
    }

    @Override
    public void getTimerPanelData() {
        timerPanel.validate();

        labels[0] = txtLabel1.getText();
        labels[1] = txtLabel2.getText();

        for (int day = 0; day < 7; day++) {
            DefaultTableModel model = (DefaultTableModel) tzTable[day].getModel();
            myTimer[day].dailyZones.clear();
            for (int zone = 0; zone < tzTable[day].getRowCount(); zone++) {

                int modelIndex = tzTable[day].convertRowIndexToModel(zone);

                DayZone zs = new DayZone();
                zs.hour = (String) model.getValueAt(modelIndex, 0);
                zs.level = (String) model.getValueAt(modelIndex, 1);
                myTimer[day].dailyZones.add(zs);
            }

        }
        //setting analog inputs values
        for (int i = 0; i < NUM_LEVELS; i++) {
            // A Double's toString gives text such as "20.0", which setTimerPanelData can parse
            // back.
            levels.analogVal[i] = analogLevel[i].getValue().toString();
        }

        levels.minLevel = "" + levelBounds[0].getValue();
        levels.maxLevel = "" + levelBounds[1].getValue();
        levels.step = "" + levelBounds[2].getValue();

    }

    @Override
    public JTable[] getTzTable() {
        return tzTable.clone();
    }

    @Override
    public JSpinner[] getAnalogLevels() {
        return analogLevel.clone();
    }

    @Override
    public JSpinner[] getDigitalLevels() {
        return null;
    }

    /**
     * Copies the source rows, in model order rather than sorted order, into a fresh model that
     * replaces the destination's model. The level combo editor is attached again because setModel
     * rebuilds the table's columns by default. The callers clear the destination's sorter before
     * this call and rebuild it afterwards.
     */
    private DefaultTableModel cloneTableModel(JTable tableToClone, JTable tableDest) {
        Object value;
        DefaultTableModel newModel = new DefaultTableModel(new Object[][]{}, new String[]{"Hour", "Lev"});

        cleanTable((DefaultTableModel) tableDest.getModel());
        DefaultTableModel modelToClone = (DefaultTableModel) tableToClone.getModel();
        tableDest.setModel(newModel);

        for (int row = 0; row < modelToClone.getRowCount(); row++) {
            newModel.addRow(new Object[]{""});

            value = modelToClone.getValueAt(row, 0);
            newModel.setValueAt(value, row, 0);
            value = modelToClone.getValueAt(row, 1);
            newModel.setValueAt(value, row, 1);
        }
        newModel.fireTableDataChanged();
        setupTableColumns(tableDest);

        return newModel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int dayIndex;
        int nextDayIdx;
        if (e.getActionCommand().equalsIgnoreCase("Insert")) {
            dayIndex = -1;
            for (int i = 0; i < 7; i++) {
                if (insertButtonArray[i] == e.getSource()) {
                    dayIndex = i;
                    break;
                }
            }
            if (dayIndex < 0) {
                return;
            }
            // NUM_ZONES caps a day at six rows; a seventh insert is refused with a message.
            if (((DefaultTableModel) tzTable[dayIndex].getModel()).getRowCount() == (NUM_ZONES)) {
                JOptionPane.showMessageDialog(null, message.getString("zonemax"));
                return;
            }

            // A new row, at level 0, goes above the selected one. With no selection, a row is
            // added only to an empty table; otherwise nothing happens.
            if (tzTable[dayIndex].getSelectedRow() >= 0) {
                ((DefaultTableModel) tzTable[dayIndex].getModel()).insertRow(tzTable[dayIndex].getSelectedRow(), new Object[]{"", "0"});
            } else if (tzTable[dayIndex].getRowCount() == 0) {
                ((DefaultTableModel) tzTable[dayIndex].getModel()).addRow(new Object[]{"", "0"});
            } else {
                return;
            }

            ((DefaultTableModel) tzTable[dayIndex].getModel()).fireTableDataChanged();
            tzTable[dayIndex].invalidate();
            return;
        } else if (e.getActionCommand().equalsIgnoreCase("Delete")) {
            dayIndex = -1;
            for (int i = 0; i < 7; i++) {
                if (deleteButtonArray[i] == e.getSource()) {
                    dayIndex = i;
                    break;
                }
            }
            if (dayIndex < 0) {
                return;
            }
            if (tzTable[dayIndex].getSelectedRow() >= 0) {
                ((DefaultTableModel) tzTable[dayIndex].getModel()).removeRow(tzTable[dayIndex].convertRowIndexToModel(tzTable[dayIndex].getSelectedRow()));
            }
            return;
        } else if (e.getActionCommand().equalsIgnoreCase("Copy Next")) {
            dayIndex = -1;
            nextDayIdx = -1;
            for (int i = 0; i < 7; i++) { //get source model
                if (copyButtonArray[i] == e.getSource()) {
                    dayIndex = i;
                    break;
                }
            }
            if (dayIndex < 0) {
                return;
            }
            // The copy wraps around: Saturday, index 6, copies into Sunday, index 0.
            nextDayIdx = (dayIndex + 1) % 7; //get destination table
            tzTable[nextDayIdx].setRowSorter(null);

            cloneTableModel(tzTable[dayIndex], tzTable[nextDayIdx]);

            timerPanel.invalidate();
            sortAllTables();
            return;
        } else if (e.getActionCommand().equalsIgnoreCase("Copy All")) {
            dayIndex = -1;

            for (int i = 0; i < 7; i++) { //get source model
                if (copyAllButtonArray[i] == e.getSource()) {
                    dayIndex = i;
                    break;
                }
            }

            // Listeners come off before seven tables are rebuilt and go back on once all are
            // sorted.
            removeComponentEventListener();
            if (dayIndex < 0) {
                return;
            }

            // Every sorter is cleared, including the source's, and sortAllTables rebuilds all
            // seven afterwards.
            for (int i = 0; i < 7; i++) { //for each tzTable
                tzTable[i].setRowSorter(null);
                if (i != dayIndex) { //if the destination table is not the source one
                    cloneTableModel(tzTable[dayIndex], tzTable[i]);
                }
            }

            sortAllTables();
            timerPanel.validate();
            addComponentEventListener();
            return;
        } else if (e.getSource().equals(btnUpdateTimerData)) {
            // Both remote commands are sent only when the kernel is the serial one; any other
            // kernel ignores the buttons.
            if (kernel instanceof SerialKernel) {
                String msg = "<BL tmr " + num + " get >"; // request the remote timer panel data
                kernel.sendCommand(msg);
            }
        } else if (e.getSource().equals(btnSendTimer)) {
            if (kernel instanceof SerialKernel) {
                sendTimer();
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Add Timer")) {
            if (kernel instanceof SerialKernel) {
                // Asks the device to add this timer and then save its configuration, as two
                // separate commands.
                String msg = "<BL tmr " + num + " add >";
                kernel.sendCommand(msg);
                msg = "<BL save >";
                kernel.sendCommand(msg);
            }
        }
    }

    /**
     * Only the level column gets a custom editor, a combo limited to "0" to "3"; the hour column
     * keeps the default text editor, so its format is not checked at entry.
     */
    private void setupTableColumns(JTable table) {
        TableColumn levelColumn = table.getColumnModel().getColumn(1);

        JComboBox comboBox = new JComboBox();
        comboBox.addItem("0");
        comboBox.addItem("1");
        comboBox.addItem("2");
        comboBox.addItem("3");
        comboBox.setAlignmentX((float) 0.5);
        levelColumn.setCellEditor(new DefaultCellEditor(comboBox));
    }

    /**
     * Parses "key:value" pairs separated by commas into a map with trimmed keys and values. For
     * example, " a:1, b : 2" gives a=1 and b=2. The key scan has no end check, so a segment
     * without ':' or a string ending in spaces throws StringIndexOutOfBoundsException.
     */
    private HashMap<String, String> createMap(String inputString) {
        StringBuilder key, value;
        HashMap<String, String> hm = new HashMap<>();
        int pos = 0;
        while (pos < inputString.length()) {

            while (inputString.charAt(pos) == ' ') {
                pos++;
            }
            key = new StringBuilder();
            while (inputString.charAt(pos) != ':') {
                key.append(inputString.charAt(pos));
                pos++;
            }
            pos++; // to skip ':'

            value = new StringBuilder();
            while ((pos < inputString.length()) && (inputString.charAt(pos) != ',')) {
                value.append(inputString.charAt(pos));
                pos++;
            }
            pos++; // to skip ','
            hm.put(key.toString().trim(), value.toString().trim());
        }
        return hm;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        removeComponentEventListener();
        for (Node element : SceneSerializer.getChildNode(node)) {
            if (element.getNodeName().equals(LEVEL_NODE)) {
                int i = -1;
                // Attributes Lev1 to Lev6 fill analogVal 0 to 5, matching the names serialize
                // writes.
                for (i = 1; i <= NUM_LEVELS; i++) {
                    levels.analogVal[i - 1] = SceneSerializer.getAttributeValue(element, "" + LEVEL_ELEMENT + i);
                }
                levels.minLevel = SceneSerializer.getAttributeValue(element, LEVEL_MIN_ELEMENT);
                // The bounds go to the spinners at once and are set again by setTimerPanelData. A
                // missing or non-numeric attribute throws out of deserialize.
                levelBounds[0].setValue(Double.parseDouble(levels.minLevel));
                levels.maxLevel = SceneSerializer.getAttributeValue(element, LEVEL_MAX_ELEMENT);
                levelBounds[1].setValue(Double.parseDouble(levels.maxLevel));
                levels.step = SceneSerializer.getAttributeValue(element, LEVEL_STEP_ELEMENT);
                levelBounds[2].setValue(Double.parseDouble(levels.step));
            } else if (element.getNodeName().equals(LABEL_NODE)) {
                labels[0] = SceneSerializer.getAttributeValue(element, "Label1");
                if (labels[0] == null) {
                    labels[0] = "Crono" + num;
                }
                labels[1] = SceneSerializer.getAttributeValue(element, "Label2");
                if (labels[1] == null) {
                    labels[1] = "Chrono" + num;
                }

                txtLabel1.setText(labels[0]);
                txtLabel2.setText(labels[1]);
            } else { //days' timers
                int dayIndex = -1;
                for (int i = 0; i < 7; i++) {
                    if (element.getNodeName().equals(DAYS[i])) {
                        dayIndex = i;
                        break;
                    }
                }
                if (dayIndex < 0) {
                    continue;
                }
                myTimer[dayIndex].dailyZones.clear();

                for (Node dayInterval : SceneSerializer.getChildNode(element)) {
                    // The name is matched case-insensitively, so the "Interval" elements serialize
                    // writes are accepted.
                    if (dayInterval.getNodeName().equalsIgnoreCase("interval")) {
                        DayZone zs = new DayZone();
                        zs.hour = SceneSerializer.getAttributeValue(dayInterval, "time");
                        zs.level = SceneSerializer.getAttributeValue(dayInterval, "level");
                        myTimer[dayIndex].dailyZones.add(zs);
                    }
                }
                // Short days are padded to six zones with 23:59 at level 0; a day loaded with four
                // intervals gains two such rows.
                for (int i = myTimer[dayIndex].dailyZones.size(); i < NUM_ZONES; i++) {
                    DayZone zs = new DayZone();
                    zs.hour = "23:59";
                    zs.level = "0";
                    myTimer[dayIndex].dailyZones.add(zs);
                }
            }
        }

        setTimerPanelData();

        for (int i = 0; i < 7; i++) {
            tzTable[i].invalidate();
        }

        addComponentEventListener();
    }

    @Override
    public Element serialize(Document document, Element nodeElement) throws Exception {
        Element timerNode = document.createElement(TIMER_NODE);
        SceneSerializer.setAttribute(document, timerNode, "id", (new Integer(num)).toString());

        Element labelsNode = document.createElement(LABEL_NODE);
        SceneSerializer.setAttribute(document, labelsNode, "Label1", labels[0]);
        SceneSerializer.setAttribute(document, labelsNode, "Label2", labels[1]);
        timerNode.appendChild(labelsNode);

        Element levelNode = document.createElement(LEVEL_NODE);
        for (int i = 1; i <= NUM_LEVELS; i++) {
            // Every analogVal entry and bound must be non-null here, which holds after
            // createDefaultTimer, getTimerPanelData or a complete Levels element.
            SceneSerializer.setAttribute(document, levelNode, "" + LEVEL_ELEMENT + i, levels.analogVal[i - 1].toString());
        }
        SceneSerializer.setAttribute(document, levelNode, LEVEL_MIN_ELEMENT, levels.minLevel.toString());
        SceneSerializer.setAttribute(document, levelNode, LEVEL_MAX_ELEMENT, levels.maxLevel.toString());
        SceneSerializer.setAttribute(document, levelNode, LEVEL_STEP_ELEMENT, levels.step.toString());
        timerNode.appendChild(levelNode);

        //stuff for each day
        for (int day = 0; day < 7; day++) {
            Element dayNode = document.createElement(DAYS[day]);
            //intervals for each day
            for (DayZone zs : myTimer[day].dailyZones) {
                Element intervalNode = document.createElement("Interval");
                SceneSerializer.setAttribute(document, intervalNode, "time", zs.hour);
                SceneSerializer.setAttribute(document, intervalNode, "level", zs.level);
                dayNode.appendChild(intervalNode);
            }

            timerNode.appendChild(dayNode);
        }
        nodeElement.appendChild(timerNode);
        return nodeElement;
    }

    private void cleanTable(DefaultTableModel tableModel) {
        // Removing row 0 repeatedly empties the model whatever its size, and does nothing on an
        // empty one.
        while (tableModel.getRowCount() > 0) {
            tableModel.removeRow(0);
        }
    }

    @Override
    public void setKernel(IKernel newKernel) {
        kernel = newKernel;
        if (kernel != null) {
            kernel.addKernelEventListener(this);
        }

    }

    @Override
    public void setConnectionStatus(boolean connected) {
    }

    @Override
    public void sendTimer() {
        try {
            getTimerPanelData();

            String fileName = project.getProjectFolder() + "Clock" + num + ".txt";
            File timerFile = new File(fileName);
            // getConfiguration may return "" after an invalid hour; the file is still written,
            // containing only the save line.
            String config = getConfiguration();
            config.split("\r\n");
            // Any existing file is deleted and recreated, so the file never keeps text from an
            // earlier send.
            if (!timerFile.exists()) {
                timerFile.createNewFile();
            } else {
                timerFile.delete();
                timerFile.createNewFile();
            }

            FileWriter iniWriter = new FileWriter(timerFile);
            try {
                iniWriter.write(config);
                // The save command follows the last day line directly, with no CRLF after it.
                iniWriter.write("<BL tmr " + num + " sav >");
            } finally {
                iniWriter.close();
            }
            kernel.getTerminalDialog().setVisible(true);
            ProgramUploader pu = new ProgramUploader(fileName, kernel);
            pu.addKernelEventListener(kernel.getTerminalDialog().getPnlUpload());
            pu.start();
            // The file has already been written by this point, so the two default rows (00:00 and
            // 23:30, level 1) given to an empty day affect only the table shown, not this upload.
            for (int day = 0; day < 7; day++) {
                DefaultTableModel tableModel = (DefaultTableModel) tzTable[day].getModel();
                if (tableModel.getRowCount() == 0) {
                    JOptionPane.showMessageDialog(null, message.getString("table") + day + message.getString("table2"));
                    tableModel.setNumRows(2);
                    tableModel.setValueAt("00:00", 0, 0);
                    tableModel.setValueAt("1", 0, 1);
                    tableModel.setValueAt("23:30", 1, 0);
                    tableModel.setValueAt("1", 1, 1);
                    tableModel.fireTableDataChanged();
                }

            }
        } catch (IOException iOException) {
            JOptionPane.showMessageDialog(null, message.getString("errtimefile"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Document that refuses any single insertion which would push the length past limit. The whole
     * string is rejected and a beep sounds, so pasting 20 characters into an empty field of limit
     * 16 inserts nothing.
     */
    public class JTextFieldLimit extends PlainDocument {

        private int limit;

        JTextFieldLimit(int limit) {
            this.limit = limit;
        }

        @Override
        public void insertString(int offset, String  str, AttributeSet attr) throws BadLocationException {
            // A null insertion is ignored without a beep.
            if (str == null) {
                return;
            }

            if ((getLength() + str.length()) <= limit) {
                super.insertString(offset, str, attr);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
