package nodes;

/**
 * The controller boards a project can target, and what each board carries.
 *
 * The BoardType names are saved in project files and in the options, so they never change. The
 * declaration order is behaviour: Project.getMaxNumBlocks compares ordinal ranges
 * (mPID2NTR..mPID2NTHR, mPID3PT..mPID3PTH, mPID6MX..XmPID9STX), the Clock block is offered only
 * from mPID6MX on, and every array below is indexed by ordinal, one entry per board.
 */
public class BoardsTypesAndDescription {

    public enum BoardType {
        mPID1CO, mPID1HC, mPID2T, mPID2TH, mPID2TR, mPID2THR, mPID2NTR, mPID2NTHR, mPID3PT, mPID3PTH, mPID3Touch, mPID4DSP, mPID4ST, mPID4CLT, mPID4_EXP, mPID4DSP_2014_1, mPID4DSP_2014_2, mPID4DSP_2017, mPID4_CLT_2017, EXP4_2017, mPID6MX, mPID6ST, mPID9MX, mPID9ST, XmPID9STX, mPID9_2017, mPID9_2017_DSP, MOB_DSP
    }

    /** Number of analog inputs X1..Xn, indexed by BoardType ordinal. */
    public static final int[] boardAnalogInputNumber = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of digital inputs I1..In, indexed by BoardType ordinal. */
    public static final int[] boardDigitalInputNumber = {0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 8, 8, 8, 8, 8, 4};

    /** Number of universal inputs UI1..UIn, indexed by BoardType ordinal. */
    public static final int[] boardUniversalInputNumber = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 4, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 4};

    /** Number of Pt100 inputs, indexed by BoardType ordinal. */
    public static final int[] boardPtNumber = {2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of NTC inputs, indexed by BoardType ordinal. */
    public static final int[] boardNTCNumber = {0, 0, 0, 0, 0, 0, 2, 2, 3, 3, 3, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of dip switches, indexed by BoardType ordinal. */
    public static final int[] boardDSNumber = {0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of temperature-humidity sensors, indexed by BoardType ordinal. */
    public static final int[] boardTempHumiNumber = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of humidity sensors, indexed by BoardType ordinal. */
    public static final int[] boardHumidityNumber = {0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of buttons, indexed by BoardType ordinal. */
    public static final int[] boardButtonNumber = {0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 4, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4};

    /** Number of jumpers, indexed by BoardType ordinal. */
    public static final int[] boardJumperNumber = {0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of trimmers (Rit), indexed by BoardType ordinal. */
    public static final int[] boardRitNumber = {0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of display monitors, indexed by BoardType ordinal. */
    public static final int[] boardMonitorNumber = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};

    /** Number of analog outputs Y1..Yn, indexed by BoardType ordinal. */
    public static final int[] boardAnalogOutputNumber = {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 2};

    /** Number of leds, indexed by BoardType ordinal. */
    public static final int[] boardLedNumber = {0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Number of digital outputs K1..Kn, indexed by BoardType ordinal. */
    public static final int[] boardDigitalOutputNumber = {2, 2, 2, 2, 4, 4, 4, 4, 3, 3, 3, 4, 4, 4, 4, 6, 6, 6, 4, 4, 6, 6, 8, 8, 8, 8, 8, 4};

    /** Number of timers a new project gets (mPID6MX and mPID6ST always get 1; at most 4), indexed by BoardType ordinal. */
    public static final int[] boardTimerNumber = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 2, 2, 2, 0, 0, 1, 1, 4, 4, 4, 4, 4, 0};

    /** Number of serial ports (1 to 3), indexed by BoardType ordinal. */
    public static final int[] boardNOfSerialPorts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 3, 3, 2};

    /** Number of Ethernet ports, indexed by BoardType ordinal. */
    public static final int[] boardNOfEthPorts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * One line describing the board, for the new-project choice: its name and the I/O it carries.
     */
    public static String getDescription(BoardType board) {
        int i = board.ordinal();
        String[] names = {"AI", "DI", "UI", "Pt100", "NTC", "DS", "TempHumi", "Hum", "Button", "Jumper", "Rit",
            "Monitor", "AO", "Led", "DO"};
        int[][] counts = {boardAnalogInputNumber, boardDigitalInputNumber, boardUniversalInputNumber, boardPtNumber,
            boardNTCNumber, boardDSNumber, boardTempHumiNumber, boardHumidityNumber, boardButtonNumber,
            boardJumperNumber, boardRitNumber, boardMonitorNumber, boardAnalogOutputNumber, boardLedNumber,
            boardDigitalOutputNumber};
        StringBuilder sb = new StringBuilder(board.toString()).append(" -");
        for (int k = 0; k < names.length; k++) {
            if (counts[k][i] > 0) {
                sb.append(' ').append(counts[k][i]).append(' ').append(names[k]);
            }
        }
        sb.append(", ").append(boardNOfSerialPorts[i]).append(" RS");
        if (boardNOfEthPorts[i] > 0) {
            sb.append(", Ethernet");
        }
        return sb.toString();
    }
}
