/*
 * Scans the main Java sources and the resource properties files as plain text with regular
 * expressions. It collects the message keys, image paths and resource-map keys the code names,
 * then checks each one against the files under src/main/resources. All paths are relative to the
 * working directory, so the tests only find the sources when run from the project root. Each test
 * also asserts a minimum count of matches, so a pattern that stops matching fails instead of
 * passing with nothing checked.
 */
package nodes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A key or an image the code reads and the build does not ship throws at run time. */
class ResourcesTest {

    private static final Path JAVA = Paths.get("src/main/java");
    private static final Path RESOURCES = Paths.get("src/main/resources");

    /**
     * Walks the whole tree under root recursively and keeps every path whose string ends with
     * suffix; try-with-resources closes the stream, which Files.walk keeps backed by open
     * directory handles.
     */
    private static List<Path> files(Path root, String suffix) throws IOException {
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    @Test
    void everyMessageKeyTheCodeReadsIsInEveryBundle() throws IOException {
        // Only calls with a literal key on a receiver named message or messages are collected:
        // messages.getString("ok") yields ok, while a key held in a variable is not seen.
        Pattern call = Pattern.compile("\\b(?:message|messages)\\.getString\\(\"([^\"]+)\"\\)");
        // A TreeSet drops keys read in several places and sorts the failure list.
        TreeSet<String> keys = new TreeSet<>();
        for (Path p : files(JAVA, ".java")) {
            Matcher m = call.matcher(read(p));
            while (m.find()) {
                keys.add(m.group(1));
            }
        }
        // Without this floor, a pattern that matched nothing would leave keys empty and every
        // bundle would pass.
        assertTrue(keys.size() > 150, "keys found: " + keys.size());
        for (String bundle : new String[]{"MessagesBundle.properties", "MessagesBundle_it.properties", "MessagesBundle_en.properties"}) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(RESOURCES.resolve("nodes/resources").resolve(bundle))) {
                props.load(in);
            }
            List<String> missing = new ArrayList<>();
            for (String k : keys) {
                // Each bundle is loaded on its own, with no fallback to the base bundle, so a key
                // must be in all three files; an empty value still counts as present.
                if (props.getProperty(k) == null) {
                    missing.add(k);
                }
            }
            assertTrue(missing.isEmpty(), bundle + " misses " + missing);
        }
    }

    @Test
    void everyImageTheCodeAndTheResourceMapsNameExistsAndLoads() throws IOException {
        List<Path> images = new ArrayList<>();
        // (?m) makes ^ and $ match at each line, so a whole line of the form key = value is
        // matched when the value ends in png, gif or jpg; a key cannot start with #, so comment
        // lines are skipped.
        Pattern icon = Pattern.compile("(?m)^[ \\t]*[^#=\\s]+[ \\t]*=[ \\t]*(\\S+\\.(?:png|gif|jpg))[ \\t]*$");
        for (Path p : files(RESOURCES, ".properties")) {
            Matcher m = icon.matcher(read(p));
            while (m.find()) {
                String v = m.group(1);
                // A leading slash resolves from the resources root; otherwise the value resolves
                // against the properties file's own folder, e.g. icons/a.png in
                // nodes/resources/X.properties gives
                // src/main/resources/nodes/resources/icons/a.png.
                images.add(v.startsWith("/") ? RESOURCES.resolve(v.substring(1)) : p.getParent().resolve(v));
            }
        }
        Pattern get = Pattern.compile("getResource\\(\"([^\"]+\\.(?:png|gif|jpg))\"");
        for (Path p : files(JAVA, ".java")) {
            Matcher m = get.matcher(read(p));
            while (m.find()) {
                String v = m.group(1);
                // A relative name is resolved against the class's package, mapped by swapping the
                // source root for the resources root: "a.png" read in src/main/java/nodes/devices
                // gives src/main/resources/nodes/devices/a.png.
                images.add(v.startsWith("/") ? RESOURCES.resolve(v.substring(1)) : RESOURCES.resolve(JAVA.relativize(p.getParent())).resolve(v));
            }
        }
        assertTrue(images.size() > 40, "images found: " + images.size());
        List<Path> bad = new ArrayList<>();
        for (Path img : images) {
            // The regular-file check runs first, so a missing path is reported instead of
            // throwing; ImageIO.read returns null when no reader recognises the data, which
            // catches a file that exists but is not a decodable image.
            if (!Files.isRegularFile(img) || ImageIO.read(img.toFile()) == null) {
                bad.add(img);
            }
        }
        assertTrue(bad.isEmpty(), "missing or unreadable: " + bad);
    }

    @Test
    void everyKeyAResourceMapIsAskedForIsInItsFile() throws IOException {
        Pattern map = Pattern.compile("getResourceMap\\((\\w+)\\.class\\)");
        Pattern key = Pattern.compile("resourceMap\\.get\\w*\\(\"([^\"]+)\"");
        int checked = 0;
        for (Path p : files(JAVA, ".java")) {
            String src = read(p);
            Matcher m = map.matcher(src);
            // Only the first getResourceMap call in a source counts, and only when it names the
            // file's own class; files with no call, or asking for another class's map, are
            // skipped.
            if (!m.find() || !p.getFileName().toString().equals(m.group(1) + ".java")) {
                continue;
            }
            Properties props = new Properties();
            // The map lives in a resources subfolder of the package, e.g.
            // src/main/java/nodes/Foo.java gives
            // src/main/resources/nodes/resources/Foo.properties; a missing file throws and fails
            // the test.
            Path file = RESOURCES.resolve(JAVA.relativize(p.getParent())).resolve("resources").resolve(m.group(1) + ".properties");
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
            List<String> missing = new ArrayList<>();
            Matcher k = key.matcher(src);
            while (k.find()) {
                // A key ending in "[" gets an index appended at run time, so the first element is
                // checked: "icon[" becomes "icon[0]".
                String name = k.group(1).endsWith("[") ? k.group(1) + "0]" : k.group(1);
                if (props.getProperty(name) == null) {
                    missing.add(name);
                }
            }
            assertTrue(missing.isEmpty(), file + " misses " + missing);
            checked++;
        }
        // At least five maps must be checked, so the file-name filter above cannot quietly skip
        // them all.
        assertTrue(checked >= 5, "resource maps checked: " + checked);
    }
}
