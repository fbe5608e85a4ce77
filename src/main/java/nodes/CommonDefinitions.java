package nodes;

/**
 * Block types, subtypes and Add-menu catalogue shared by the whole program.
 *
 * The names are written to project files, so they never change. The declaration order is
 * behaviour: ordinals are compared and sent to the board.
 */
public class CommonDefinitions {

    /**
     * Every block type. Project writes the configuration in three sections by ordinal: input
     * devices up to AnalogIN, output devices after it up to DigitalOUT, then everything else.
     * Types declared after DigitalOUT get their extra configuration lines, and can be deleted
     * from the block popup.
     */
    public enum blockTypes {
        // board inputs
        DigitalIN, UniversalIN, Pt100, NTC, DipSwitch, TempHumi, Hum, Temp, Button, Jumper, Rit, AnalogIN,
        // board outputs
        AnalogOUT, Led, DigitalOUT,
        // other versions and the legacy monitor: never in a menu
        Monitor, Monitor_5, Monitor_6,
        // the subsystem Add menu offers menuBlockTypes from this ordinal on
        Subsystem, IN, OUT,
        Monitor_2, Monitor_4,
        ModbusIN, ModbusOUT, IModbus, ModbusStation, CheckComm, Gateway, RemoteChrono, Address,
        Logger, Comment, Scope, ClimaticCurve,
        MultiIF, Arithmetic, Logic, MultiLogic,
        PID, Hysteresys2, C3PointCtrl_2, Thermostat, PumpControl2, Cascade, CentralizedHeater, DewPoint,
        Clock, Delay, Timer, PWM, DateTime, MovingAverage, SampleAndHold, StepRelay,
        Costant, MultiCostant, Mux, BinaryEncoder, BinaryDecoder, Address_Compactor,
        TeleportIn, TeleportOUT, TeleportStation
    }

    /**
     * Block subtypes. The ordinals are the board's codes: NONE is 0, the IF types follow from 1,
     * arithmetic codes count from IF_NE, the two-operand operations end at MEAN, logic codes count
     * from AND and PID codes from PID_PF.
     */
    public enum subBlockTypes {
        NONE,
        IF_EQ, IF_NE,
        ADD, SUB, MUL, DIV, REM, MIN, MAX, POW, MEAN,
        SQRT, LN, EXP, ABS, RND, FRAC,
        AND, OR, XOR, NAND, NOR, XNOR, NOT,
        MUX_2, MUX_4, MUX_8,
        PID_PF, PID_LIMIT_2, Derivate, Integral
    }

    /**
     * Texts shown for each subtype, indexed by subBlockTypes ordinal. The arithmetic texts hold no
     * space, because the block label appends " operand" and is cut at the first space.
     */
    public static final String[] subBlockStrings = {
        "NONE",
        "==", "!=",
        "+", "-", "*", "/", "%", "MIN", "MAX", "POW", "MEAN",
        "SQRT", "LN", "EXP", "ABS", "RND", "FRAC",
        "AND", "OR", "XOR", "NAND", "NOR", "XNOR", "NOT",
        "MUX_2", "MUX_4", "MUX_8",
        "PID_PF", "PID_LIMIT_2", "Derivate", "Integral"
    };

    /**
     * Entries of the subsystem Add menu. AFOScenePopup offers those whose ordinal is at least
     * blockTypes.Subsystem's, so the first entries, up to Subsystem's ordinal, are the ones never
     * offered there: the board devices, the monitors, Trigger (no block handles it) and the Modbus
     * blocks of the main system.
     */
    public enum menuBlockTypes {
        DigitalIN, UniversalIN, Pt100, NTC, DipSwitch, TempHumi, Hum, Temp, Button, Jumper, Rit, AnalogIN,
        AnalogOUT, Led, DigitalOUT,
        Trigger, ModbusIN, ModbusOUT,
        // offered
        IN, OUT,
        IF, Arithmetic, Logic, MultiLogic, PID, Timed, Control, Communication, Teleport,
        DewPoint, ClimaticCurve, Scope, Subsystem
    }

    /** IF subtypes, in subBlockTypes order from ordinal 1. */
    public enum ifTypes {
        IF_EQ, IF_NE
    }

    /** Indexed by ifTypes ordinal; equal to subBlockStrings of the same subtype. */
    public static final String[] ifStrings = {"==", "!="};

    /** Arithmetic subtypes. */
    public enum arithmeticTypes {
        ADD, SUB, MUL, DIV, REM, MIN, MAX, POW, MEAN, SQRT, LN, EXP, ABS, RND, FRAC
    }

    /** Indexed by arithmeticTypes ordinal; equal to subBlockStrings of the same subtype. */
    public static final String[] arithmeticStrings = {
        "+", "-", "*", "/", "%", "MIN", "MAX", "POW", "MEAN", "SQRT", "LN", "EXP", "ABS", "RND", "FRAC"
    };

    /** Logic subtypes, in subBlockTypes order from AND. */
    public enum logicTypes {
        AND, OR, XOR, NAND, NOR, XNOR, NOT
    }

    /** Trigger subtypes: no block handles a trigger, so there are none. */
    public enum triggerTypes {
    }

    /** Regulators (PID submenu). Derivate and Integral are PID subtypes. */
    public enum fieldControlBlocks {
        PID, Derivate, Integral, Hysteresys2, C3PointCtrl_2, Thermostat, PumpControl2, Cascade, CentralizedHeater
    }

    /** Time-based blocks (Timed submenu). */
    public enum timedBlocks {
        Clock, Delay, Timer, PWM, DateTime, MovingAverage, SampleAndHold, StepRelay
    }

    /** Blocks that exchange or log data (Communication submenu). */
    public enum communicationBlocks {
        Logger, Address_Compactor
    }

    /** Values and selection (Control submenu). */
    public enum programControlBlocks {
        Costant, MultiCostant, Mux, BinaryEncoder, BinaryDecoder
    }

    /** Teleport submenu. */
    public enum teleportBlocks {
        TeleportIn, TeleportOUT, TeleportStation
    }

    /** Day names, Sunday first, as the timer tables. */
    public static final String[] daysStrings = {
        "Domenica", "Luned\u00ec", "Marted\u00ec", "Mercoled\u00ec", "Gioved\u00ec", "Venerd\u00ec", "Sabato"
    };
}
