/*
 * Holds the program's options in public fields and moves them to and from a Java properties file.
 * A caller makes an instance, calls LoadOptions to replace the defaults with what the file holds,
 * reads or changes the fields, and calls SaveOptions to write them back. Instances share nothing
 * but the file, so one sees another's changes only by loading after the other has saved.
 */
package ValnoVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's options, kept in one properties file in the user's home folder
 * (~/.valnovik/options.properties).
 * Every instance reads the file again on LoadOptions and writes it whole on SaveOptions; the
 * field values below are the defaults used when the file or a key is absent.
 */
public class AppOptions {

    public String language = "it";
    public String country = "IT";
    public String lastOpenDir = System.getProperty("user.home");
    public int messageTimeout_ms = 2000;
    public int messageDelay_ms = 50;
    public int saveTimeout_ms = 10000;
    public boolean debugMode = true;
    public boolean superUserMode = false;
    public boolean useDB = false;
    public boolean showUnusedBlocks = true;
    private String type = "";

    static File optionsFile() {
        return new File(new File(System.getProperty("user.home"), ".valnovik"), "options.properties");
    }

    /** Last board type chosen for a new project (BoardType name), "" when none. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void LoadOptions() {
        File file = optionsFile();
        // No file yet, as on a first run, leaves every field at its current value.
        if (!file.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException ex) {
            // A file that can't be read is ignored the same way, with no message.
            return;
        }
        // Each lookup falls back to the field's current value, so a key missing from the file
        // keeps the default or whatever an earlier load set.
        language = p.getProperty("language", language);
        country = p.getProperty("country", country);
        lastOpenDir = p.getProperty("lastOpenDir", lastOpenDir);
        type = p.getProperty("type", type);
        messageTimeout_ms = intValue(p, "messageTimeout_ms", messageTimeout_ms);
        messageDelay_ms = intValue(p, "messageDelay_ms", messageDelay_ms);
        saveTimeout_ms = intValue(p, "saveTimeout_ms", saveTimeout_ms);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a stored "yes" or
        // "1" turns the option off rather than keeping the default.
        debugMode = Boolean.parseBoolean(p.getProperty("debugMode", "" + debugMode));
        superUserMode = Boolean.parseBoolean(p.getProperty("superUserMode", "" + superUserMode));
        useDB = Boolean.parseBoolean(p.getProperty("useDB", "" + useDB));
        showUnusedBlocks = Boolean.parseBoolean(p.getProperty("showUnusedBlocks", "" + showUnusedBlocks));
    }

    public void SaveOptions() {
        // A fresh Properties means the file is rewritten with exactly these eleven keys; any other
        // key it held is not kept.
        Properties p = new Properties();
        p.setProperty("language", language);
        p.setProperty("country", country);
        p.setProperty("lastOpenDir", lastOpenDir);
        p.setProperty("type", type);
        p.setProperty("messageTimeout_ms", "" + messageTimeout_ms);
        p.setProperty("messageDelay_ms", "" + messageDelay_ms);
        p.setProperty("saveTimeout_ms", "" + saveTimeout_ms);
        p.setProperty("debugMode", "" + debugMode);
        p.setProperty("superUserMode", "" + superUserMode);
        p.setProperty("useDB", "" + useDB);
        p.setProperty("showUnusedBlocks", "" + showUnusedBlocks);
        File file = optionsFile();
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "options");
        } catch (IOException ex) {
            // A failed write is only printed; callers get no sign of it.
            System.err.println("Options not saved: " + ex.getMessage());
        }
    }

    /**
     * Parses the trimmed text, so " 3000 " gives 3000; a missing key parses the default's own
     * text, and a value such as "abc" returns def.
     */
    private static int intValue(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, "" + def).trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
