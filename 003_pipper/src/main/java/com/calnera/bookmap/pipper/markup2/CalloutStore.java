package com.calnera.bookmap.pipper.markup2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Remembers where each annotation callout was dragged, in its own {@code .properties} file keyed by the
 * markup's short UUID. The file is pruned to the newest {@code maxEntries} on save.
 *
 * <p>Value format: {@code <savedAtEpochMs>|<MarkerState.serialize()>}. The prefix is what pruning sorts
 * on; {@link #load} strips it.
 *
 * <p>Stateless {@code final} util class. Every method tolerates a null or missing file.
 */
public final class CalloutStore {

    /** The default prune cap. */
    public static final int MAX_ENTRIES = 200;

    /**
     * Only the first '|' splits an entry, so the serialized state may itself contain '|'.
     */
    private static final char SEPARATOR = '|';

    private CalloutStore() { }

    /**
     * Read one markup's saved layout; a missing file, key or blank {@code uuidShort} yields a default state.
     */
    public static MarkerState load(File file, String uuidShort) {
        if (file == null || uuidShort == null || uuidShort.isEmpty()) {
            return new MarkerState();
        }
        // The file is re-read on every call. Use loadAll for several keys.
        return parseEntry(openProperties(file).getProperty(uuidShort));
    }

    /**
     * Bulk read: one entry per requested non-blank UUID, default state for the unknown, reading the file
     * once. A {@code null}/empty {@code uuidShortList} yields an empty map.
     */
    public static Map<String, MarkerState> loadAll(File file, List<String> uuidShortList) {
        final Map<String, MarkerState> out = new LinkedHashMap<>();
        if (uuidShortList == null || uuidShortList.isEmpty()) {
            return out;
        }
        final Properties props = openProperties(file);
        for (int i = 0; i < uuidShortList.size(); i++) {
            final String key = uuidShortList.get(i);
            if (key == null || key.isEmpty()) {
                continue;
            }
            // A repeated key is written again with the same value and keeps its first position in
            // the map.
            out.put(key, parseEntry(props.getProperty(key)));
        }
        return out;
    }

    /**
     * Strip the {@code <timestamp>|} prefix and deserialize — shared by {@link #load} and {@link #loadAll}.
     */
    private static MarkerState parseEntry(String value) {
        if (value == null) {
            return new MarkerState();
        }
        final int sep = value.indexOf(SEPARATOR);
        // A value with no '|' is deserialized whole.
        return MarkerState.deserialize(sep >= 0 ? value.substring(sep + 1) : value);
    }

    /**
     * Persist one markup's callout layout and prune the file to the newest {@code maxEntries} (at least 1).
     * A null or empty state removes the entry instead. Returns whether the file was written.
     */
    public static boolean save(File file, String uuidShort, MarkerState state, long savedAtEpochMs, int maxEntries) {
        if (file == null || uuidShort == null || uuidShort.isEmpty()) {
            return false;
        }
        try {
            final Properties props = openProperties(file);
            if (state == null || state.isEmpty()) {
                props.remove(uuidShort);
            } else {
                // The value is stored as "<savedAtEpochMs>|<serialized>", for example "123|...";
                // pruning orders entries by that prefix.
                props.setProperty(uuidShort, savedAtEpochMs + "" + SEPARATOR + state.serialize());
            }
            // Pruning runs after the put, so the new entry counts toward the cap. The new entry
            // survives pruning only if its timestamp is not among the oldest.
            prune(props, Math.max(1, maxEntries));
            final File parent = file.getParentFile();
            // The mkdirs result is ignored. If the directory still does not exist, the
            // FileOutputStream below throws, and the method returns false.
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // The whole file is rewritten in place from the merged properties, with a comment and
            // a date header.
            final OutputStream out = new FileOutputStream(file);
            try {
                props.store(out, "Pipper trade-markup callout layouts (PIP-R071). Cosmetic only - deleting this file loses no trade data.");
            } finally {
                out.close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Entry count — 0 for a missing or unreadable file. */
    public static int count(File file) {
        return openProperties(file).size();
    }

    /**
     * Delete the layout file. Returns how many entries it held, or 0 when it was missing or could not be
     * deleted.
     */
    public static int deleteFile(File file) {
        if (file == null) {
            return 0;
        }
        try {
            // The count is read before deleting, because the file is gone afterwards.
            final int entries = count(file);
            if (!file.exists()) {
                return 0;
            }
            return file.delete() ? entries : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Drop the oldest entries until the remaining count fits {@code maxEntries}. */
    static void prune(Properties props, int maxEntries) {
        if (props.size() <= maxEntries) {
            return;
        }
        // The sort is stable over stringPropertyNames, whose order is unspecified. Entries are
        // ordered oldest first, and the first "excess" of them are removed.
        final List<String> keys = new ArrayList<>(props.stringPropertyNames());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(parseTimestamp(props.getProperty(a)), parseTimestamp(props.getProperty(b)));
            }
        });
        final int excess = props.size() - maxEntries;
        for (int i = 0; i < excess && i < keys.size(); i++) {
            props.remove(keys.get(i));
        }
    }

    private static long parseTimestamp(String value) {
        if (value == null) {
            return 0L;
        }
        final int sep = value.indexOf(SEPARATOR);
        // Missing, leading or unparseable prefixes all read as 0, which sorts them first for
        // pruning.
        if (sep <= 0) {
            return 0L;
        }
        try {
            return Long.parseLong(value.substring(0, sep).trim());
        } catch (RuntimeException e) {
            return 0L; // unparseable ⇒ oldest, so it's pruned first
        }
    }

    private static Properties openProperties(File file) {
        final Properties props = new Properties();
        if (file == null || !file.isFile()) {
            return props;
        }
        try {
            final InputStream in = new FileInputStream(file);
            try {
                // Properties.load from a stream reads ISO 8859-1 with escapes, and
                // Properties.store writes the same form.
                props.load(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            // Unreadable: callers treat the file as empty.
        }
        return props;
    }
}
