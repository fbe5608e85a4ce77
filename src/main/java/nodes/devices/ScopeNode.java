package nodes.devices;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFOPin;

/**
 * A chart of the values its inputs receive: the outputs wired to it send them while the board
 * is polled and while the program is simulated (sendValueToChart). It has no board addresses.
 */
public class ScopeNode extends GenericNode {

    private static final int NUM_INPUTS = 4;
    /** Values of one input closer than this (ms) to its last point are not charted. */
    private static final long MIN_INTERVAL_MS = 100;
    private static final int MAX_POINTS = 2000;

    private final TimeSeriesCollection dataset = new TimeSeriesCollection();
    private final List<TimeSeries> series = new ArrayList<TimeSeries>();
    private final long[] lastPointMs = new long[NUM_INPUTS];
    private JFrame chartFrame;

    public ScopeNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.Scope;
        numberOfInputs = NUM_INPUTS;
        addressSpace = 0;
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Scope");
        getScene().addNode(this);
        for (int i = 1; i <= NUM_INPUTS; i++) {
            AFOPin pin = new AFOPin("pin" + (++scene.pinIDCounter), "IN" + i, AFOPin.E_PinType.PIN_INPUT);
            pin.setAsBusPin(false);
            pin.setPinIDString("IN" + i);
            pin.setWidget(((AFONodeWidget) widget).addPin(pin));
            pin.setParentNode(this);
            pinList.add(pin);
            getScene().addPin(this, pin);
            TimeSeries s = new TimeSeries("IN" + i);
            s.setMaximumItemCount(MAX_POINTS);
            series.add(s);
            dataset.addSeries(s);
        }
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        cleanSimDialog();
    }

    /** Charts a value that reached one of the scope's input pins. */
    public void addValue(AFOPin inputPin, final double value) {
        final int index = pinList.indexOf(inputPin);
        if (index < 0 || index >= series.size()) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (lastPointMs) {
            if (now - lastPointMs[index] < MIN_INTERVAL_MS) {
                return;
            }
            lastPointMs[index] = now;
        }
        final Millisecond time = new Millisecond(new java.util.Date(now));
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                series.get(index).addOrUpdate(time, value);
            }
        });
    }

    /** The charted values of input index (0 = IN1). */
    public TimeSeries getSeries(int index) {
        return series.get(index);
    }

    /** Shows the chart window; it follows the values as they arrive. */
    public void showChartFrame() {
        if (chartFrame == null) {
            JFreeChart chart = ChartFactory.createTimeSeriesChart(title(), "Time", "Value", dataset, true, true, false);
            chartFrame = new JFrame(title());
            chartFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            chartFrame.setContentPane(new ChartPanel(chart));
            chartFrame.setSize(700, 400);
            chartFrame.setLocationRelativeTo(null);
        }
        chartFrame.setTitle(title());
        chartFrame.setVisible(true);
    }

    private String title() {
        return comment == null || comment.isEmpty() ? "Scope" : "Scope - " + comment;
    }

    @Override
    public void showSimulationDialog() {
    }
}
