// Stand-in for the other add-on (ForeSight): not that add-on, only the record Pipper reads from it.
package foresight;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for ForeSight, the other add-on that publishes the market's opening context: its latest
 * record, the {@code ctx} and {@code levels} key/value maps. Here the record comes from a properties
 * file of {@code ctx.<key>} and {@code levels.<key>} lines, which the stand-in host names with
 * {@code --foresight <file>}; each read loads the file again and stamps {@code updatedAt} with the
 * time it is read. Without a file there is no record.
 */
public final class ForeSightRecords {
    /** One record: ForeSight's ctx and levels maps. */
    public record Record(Map<String, String> ctx, Map<String, String> levels) {
    }

    private static volatile Path file;

    private ForeSightRecords() {
    }

    /** Reads the record from this file from now on; null: no record. */
    public static void readFrom(Path source) {
        file = source;
    }

    /** The latest record for a chart symbol, or null when there is none. */
    public static Record latest(String symbol) {
        Path source = file;
        if (source == null || !Files.isRegularFile(source)) return null;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(source)) {
            p.load(in);
        } catch (IOException unreadable) {
            return null;
        }
        Map<String, String> ctx = new HashMap<>();
        Map<String, String> levels = new HashMap<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("ctx.")) ctx.put(key.substring(4), p.getProperty(key));
            if (key.startsWith("levels.")) levels.put(key.substring(7), p.getProperty(key));
        }
        ctx.put("updatedAt", String.valueOf(System.currentTimeMillis()));
        return new Record(ctx, levels);
    }
}
