/*
 * Pins the declaration order of the block, menu, subtype and board enums, and the lengths of the
 * tables indexed by their ordinals, so that ordinal comparisons and ordinal-indexed lookups keep
 * the same meaning when constants are added. The one test walks the groups in turn. Block types
 * split into inputs up to AnalogIN and a few outputs up to DigitalOUT. Menu entries from
 * Subsystem's ordinal onward each name a block or a submenu. Subtype ordinals line up with their
 * string tables, and every per-board table has one single-digit entry per board.
 */
package nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.CommonDefinitions.blockTypes;
import nodes.CommonDefinitions.menuBlockTypes;
import nodes.CommonDefinitions.subBlockTypes;

import org.junit.jupiter.api.Test;

/** The declaration orders the code compares, indexes and sends to the board. */
class CommonDefinitionsTest {

    /**
     * Looks the name up in subBlockTypes, so constants of the separate ifTypes, arithmeticTypes
     * and logicTypes enums are matched to their subtype by name; valueOf throws
     * IllegalArgumentException for a name subBlockTypes lacks, which fails the test.
     */
    private static int ord(String name) {
        return subBlockTypes.valueOf(name).ordinal();
    }

    @Test
    void orderingRulesTheCodeReliesOnHold() {
        // configuration sections (Project.createConfigFile) and the popup's hide-only rule
        for (blockTypes in : new blockTypes[]{blockTypes.DigitalIN, blockTypes.UniversalIN, blockTypes.Pt100, blockTypes.NTC,
            blockTypes.DipSwitch, blockTypes.TempHumi, blockTypes.Hum, blockTypes.Temp, blockTypes.Button, blockTypes.Jumper, blockTypes.Rit}) {
            // Each listed input type must come before AnalogIN, so any test of an ordinal below
            // AnalogIN's counts it among the inputs.
            assertTrue(in.ordinal() < blockTypes.AnalogIN.ordinal(), in.toString());
        }
        for (blockTypes out : new blockTypes[]{blockTypes.AnalogOUT, blockTypes.Led}) {
            // AnalogOUT and Led must fall strictly between AnalogIN and DigitalOUT; the next loop
            // checks that nothing else does.
            assertTrue(out.ordinal() > blockTypes.AnalogIN.ordinal() && out.ordinal() < blockTypes.DigitalOUT.ordinal(), out.toString());
        }
        // Types after DigitalOUT are skipped; every other type is either at or before AnalogIN or
        // one of the three outputs, so no other type can enter the band between AnalogIN and
        // DigitalOUT.
        for (blockTypes t : blockTypes.values()) {
            if (t.ordinal() > blockTypes.DigitalOUT.ordinal()) {
                continue;
            }
            assertTrue(t.ordinal() <= blockTypes.AnalogIN.ordinal() || t == blockTypes.AnalogOUT || t == blockTypes.Led || t == blockTypes.DigitalOUT, t.toString());
        }

        // subsystem Add menu: the entries before Subsystem's ordinal are never offered, every other one resolves
        Set<String> blockNames = new HashSet<>();
        // Names of all block types, for checking that menu entries and offered group members name
        // real blocks.
        for (blockTypes t : blockTypes.values()) {
            blockNames.add(t.toString());
        }
        Set<menuBlockTypes> submenus = new HashSet<>(Arrays.asList(menuBlockTypes.IF, menuBlockTypes.Arithmetic, menuBlockTypes.Logic,
                menuBlockTypes.PID, menuBlockTypes.Timed, menuBlockTypes.Communication, menuBlockTypes.Control, menuBlockTypes.Teleport));
        // The comparison mixes a menuBlockTypes ordinal with a blockTypes one, so a constant added
        // to either enum can move these three entries into the offered part.
        for (menuBlockTypes m : new menuBlockTypes[]{menuBlockTypes.Trigger, menuBlockTypes.ModbusIN, menuBlockTypes.ModbusOUT}) {
            assertTrue(m.ordinal() < blockTypes.Subsystem.ordinal(), m.toString());
        }
        for (menuBlockTypes m : menuBlockTypes.values()) {
            if (m.ordinal() >= blockTypes.Subsystem.ordinal()) {
                // Here resolving means the entry's text equals a block type's name, unless the
                // entry is one of the eight submenus listed above.
                assertTrue(submenus.contains(m) || blockNames.contains(m.toString()), m.toString());
            }
        }
        // OUT has to stay in the offered range.
        assertTrue(menuBlockTypes.OUT.ordinal() >= blockTypes.Subsystem.ordinal());
        // Derivate and Integral may be offered although they name no block type; expectedType in
        // PopupJobsTest maps both to PID.
        Set<String> aliases = new HashSet<>(Arrays.asList("Derivate", "Integral"));
        Set<String> offered = new HashSet<>();
        for (Enum<?>[] group : new Enum<?>[][]{CommonDefinitions.fieldControlBlocks.values(), CommonDefinitions.timedBlocks.values(),
            CommonDefinitions.communicationBlocks.values(), CommonDefinitions.programControlBlocks.values(), CommonDefinitions.teleportBlocks.values()}) {
            for (Enum<?> e : group) {
                // Every member of the five groups must be a block name or one of the two aliases.
                assertTrue(blockNames.contains(e.name()) || aliases.contains(e.name()), e.name());
                // Set.add returns false on a repeat, so a name offered by two groups, or twice by
                // one, fails here.
                assertTrue(offered.add(e.name()), "offered twice: " + e.name());
            }
        }
        // triggerTypes must declare no constants.
        assertEquals(0, CommonDefinitions.triggerTypes.values().length);
        // RemoteChrono, Monitor_5 and Monitor_6 must appear neither in a group nor in the offered
        // part of menuBlockTypes.
        for (String other : new String[]{"RemoteChrono", "Monitor_5", "Monitor_6"}) {
            assertFalse(offered.contains(other), other);
            for (menuBlockTypes m : menuBlockTypes.values()) {
                assertFalse(m.ordinal() >= blockTypes.Subsystem.ordinal() && m.name().equals(other), other);
            }
        }

        // subtype codes and the texts indexed by ordinal
        assertEquals(subBlockTypes.values().length, CommonDefinitions.subBlockStrings.length);
        // NONE at ordinal 0 puts the comparisons at subtype ordinals 1 upward.
        assertEquals(0, subBlockTypes.NONE.ordinal());
        CommonDefinitions.ifTypes[] ifs = CommonDefinitions.ifTypes.values();
        assertEquals(ifs.length, CommonDefinitions.ifStrings.length);
        // For example ifs[0] must have subtype ordinal 1 and the same text as subBlockStrings[1].
        for (int i = 0; i < ifs.length; i++) {
            assertEquals(i + 1, ord(ifs[i].name()));
            assertEquals(CommonDefinitions.subBlockStrings[i + 1], CommonDefinitions.ifStrings[i]);
        }
        // ADD directly follows the last comparison, IF_NE, so the arithmetic subtypes start right
        // after the IF ones.
        assertEquals(subBlockTypes.IF_NE.ordinal() + 1, subBlockTypes.ADD.ordinal());
        CommonDefinitions.arithmeticTypes[] ar = CommonDefinitions.arithmeticTypes.values();
        assertEquals(ar.length, CommonDefinitions.arithmeticStrings.length);
        // The binary operations; the loop requires their subtype ordinals to be at most MEAN's and
        // every other arithmetic type's to be above it.
        Set<String> binary = new HashSet<>(Arrays.asList("ADD", "SUB", "MUL", "DIV", "REM", "MIN", "MAX", "POW", "MEAN"));
        for (int i = 0; i < ar.length; i++) {
            String s = CommonDefinitions.arithmeticStrings[i];
            assertEquals(CommonDefinitions.subBlockStrings[ord(ar[i].name())], s);
            // No arithmetic text may contain a space.
            assertFalse(s.contains(" "), s);
            // Set membership and the ordinal test must agree for each arithmetic type, so the
            // binary ones form one run ending at MEAN and the rest follow it.
            assertEquals(binary.contains(ar[i].name()), ord(ar[i].name()) <= subBlockTypes.MEAN.ordinal(), ar[i].name());
        }
        CommonDefinitions.logicTypes[] lg = CommonDefinitions.logicTypes.values();
        for (int i = 0; i < lg.length; i++) {
            // Logic subtypes run contiguously from AND in logicTypes order, and each one's text
            // equals its name.
            assertEquals(subBlockTypes.AND.ordinal() + i, ord(lg[i].name()));
            assertEquals(lg[i].name(), CommonDefinitions.subBlockStrings[ord(lg[i].name())]);
        }
        assertEquals(subBlockTypes.PID_PF.ordinal() + 1, subBlockTypes.PID_LIMIT_2.ordinal());
        // One text per day of the week.
        assertEquals(7, CommonDefinitions.daysStrings.length);

        // board ranges (Project.getMaxNumBlocks, CalibrationDialog) and the per-board arrays
        for (BoardType b : new BoardType[]{BoardType.mPID6ST, BoardType.mPID9MX, BoardType.mPID9ST}) {
            // These three boards must lie in the inclusive range from mPID6MX to XmPID9STX, so
            // checks bounded by those two boards include them.
            assertTrue(b.ordinal() >= BoardType.mPID6MX.ordinal() && b.ordinal() <= BoardType.XmPID9STX.ordinal(), b.toString());
        }
        // mPID3PT to mPID3PTH and mPID2NTR to mPID2NTHR must each be a non-empty ordinal range.
        assertTrue(BoardType.mPID3PT.ordinal() <= BoardType.mPID3PTH.ordinal());
        assertTrue(BoardType.mPID2NTR.ordinal() <= BoardType.mPID2NTHR.ordinal());
        int n = BoardType.values().length;
        // Every per-board count table, each indexed by BoardType ordinal.
        int[][] arrays = {BoardsTypesAndDescription.boardAnalogInputNumber, BoardsTypesAndDescription.boardDigitalInputNumber,
            BoardsTypesAndDescription.boardUniversalInputNumber, BoardsTypesAndDescription.boardPtNumber, BoardsTypesAndDescription.boardNTCNumber,
            BoardsTypesAndDescription.boardDSNumber, BoardsTypesAndDescription.boardTempHumiNumber, BoardsTypesAndDescription.boardHumidityNumber,
            BoardsTypesAndDescription.boardButtonNumber, BoardsTypesAndDescription.boardJumperNumber, BoardsTypesAndDescription.boardRitNumber,
            BoardsTypesAndDescription.boardMonitorNumber, BoardsTypesAndDescription.boardAnalogOutputNumber, BoardsTypesAndDescription.boardLedNumber,
            BoardsTypesAndDescription.boardDigitalOutputNumber, BoardsTypesAndDescription.boardTimerNumber,
            BoardsTypesAndDescription.boardNOfSerialPorts, BoardsTypesAndDescription.boardNOfEthPorts};
        // Each table needs one entry per board, or a lookup by a later board's ordinal would go
        // out of bounds; each count must be a single digit from 0 to 9.
        for (int[] a : arrays) {
            assertEquals(n, a.length);
            for (int v : a) {
                assertTrue(v >= 0 && v <= 9, "a channel number is one digit: " + v);
            }
        }
        // Every board has one to three serial ports and at most four timers.
        for (BoardType b : BoardType.values()) {
            int s = BoardsTypesAndDescription.boardNOfSerialPorts[b.ordinal()];
            assertTrue(s >= 1 && s <= 3, b.toString());
            assertTrue(BoardsTypesAndDescription.boardTimerNumber[b.ordinal()] <= 4, b.toString());
        }
        // mPID3PT has at least three NTC inputs, and the four boards below have no timers.
        assertTrue(BoardsTypesAndDescription.boardNTCNumber[BoardType.mPID3PT.ordinal()] >= 3);
        for (BoardType b : new BoardType[]{BoardType.mPID2NTHR, BoardType.mPID2NTR, BoardType.mPID4CLT, BoardType.mPID4_EXP}) {
            assertEquals(0, BoardsTypesAndDescription.boardTimerNumber[b.ordinal()], b.toString());
        }
    }
}
