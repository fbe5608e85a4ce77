package ValnoVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppOptionsTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearProperty() {
        System.clearProperty("valnovik.options");
    }

    @Test
    void optionsSavedThenLoadedComeBackAndDefaultsHoldWithoutFile() {
        File file = dir.resolve("sub/options.properties").toFile();
        System.setProperty("valnovik.options", file.getPath());

        AppOptions fresh = new AppOptions();
        fresh.LoadOptions();
        assertFalse(file.exists());
        assertEquals("it", fresh.language);
        assertEquals("IT", fresh.country);
        assertTrue(fresh.showUnusedBlocks);

        AppOptions saved = new AppOptions();
        saved.language = "en";
        saved.country = "US";
        saved.lastOpenDir = dir.toString();
        saved.messageTimeout_ms = 1234;
        saved.messageDelay_ms = 7;
        saved.saveTimeout_ms = 4321;
        saved.debugMode = false;
        saved.superUserMode = true;
        saved.useDB = true;
        saved.showUnusedBlocks = false;
        saved.setType("mPID6MX");
        saved.SaveOptions();

        AppOptions loaded = new AppOptions();
        loaded.LoadOptions();
        assertEquals("en", loaded.language);
        assertEquals("US", loaded.country);
        assertEquals(dir.toString(), loaded.lastOpenDir);
        assertEquals(1234, loaded.messageTimeout_ms);
        assertEquals(7, loaded.messageDelay_ms);
        assertEquals(4321, loaded.saveTimeout_ms);
        assertFalse(loaded.debugMode);
        assertTrue(loaded.superUserMode);
        assertTrue(loaded.useDB);
        assertFalse(loaded.showUnusedBlocks);
        assertEquals("mPID6MX", loaded.getType());
    }
}
