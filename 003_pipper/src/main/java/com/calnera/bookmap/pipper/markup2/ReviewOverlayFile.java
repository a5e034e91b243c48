/*
 * Reads and writes review annotations for event keys in one java.util.Properties file, with names
 * built as Base64URL(event key) + '.' + suffix. loadEntry and loadEntries load the file and hand
 * it to parseEntry, which turns one event's names back into manual annotations, their previous
 * values, the trade note and the custom trade list. saveEntry reloads the file, replaces every
 * name of one event, prunes the whole file by timestamp through pruneOldest, and writes through a
 * temporary file that is then moved into place. Read and write failures are caught and become an
 * empty store or a false return instead of an exception.
 */
package com.calnera.bookmap.pipper.markup2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.calnera.bookmap.pipper.markup2.CustomMarkups.MarkupItem;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog.Annotation;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog.AnnotationStore;

/*
    Persistence for the editable review overlay state. One properties file
    holds, per event key, the annotation entries with their previous values,
    the trade note and the custom categories. Entries carry a timestamp so
    the oldest are pruned first when the file grows past its limit.
*/
public final class ReviewOverlayFile {

    private ReviewOverlayFile() {
    }

        /**
         * Unit for the size limits below: MAX_FILE_BYTES is 512 * 1024 = 524288 bytes and
         * MAX_CATEGORIES_LENGTH is 16 * 1024 = 16384 characters.
         */
        public static final int BUFFER_SIZE = 1024;

    /**
     * Fixed suffixes for the note and category names under an event's prefix; their values have
     * two '|'-separated fields, so the three-field check in parseEntry's loop skips them there.
     */
    private static final String NOTE_KEY = "TN";
    private static final String CATEGORIES_KEY = "CC";
    private static final long MAX_FILE_BYTES = 512 * BUFFER_SIZE;
    private static final int MAX_CATEGORIES_LENGTH = 16 * BUFFER_SIZE;

    /*
        Loads the entry for one event key; empty when the file is missing,
        too large or unreadable.
    */
    public static AnnotationStore loadEntry(File file, String eventKey) {
        // Null or empty event keys have no prefix to look up, so they get an empty store without
        // touching the file.
        if (file == null || eventKey == null || eventKey.isEmpty()) return AnnotationStore.empty();
        // A missing file, or one over 524288 bytes, is treated as holding no entry rather than
        // being read.
        if (!file.isFile() || file.length() > MAX_FILE_BYTES) return AnnotationStore.empty();
        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            return parseEntry(props, eventKey);
        } catch (Throwable t) {
            return AnnotationStore.empty();
        }
    }

    /*
        Loads many entries from one Properties file, parsing the file only
        once for all keys.
    */
    public static Map<String, AnnotationStore> loadEntries(File file, List<String> eventKeys) {
        Map<String, AnnotationStore> out = new LinkedHashMap<String, AnnotationStore>();
        // Null or empty key lists return an empty map without opening the file.
        if (eventKeys == null || eventKeys.isEmpty()) return out;
        Properties props = new Properties();
        // If the file is missing, too large or fails to load, props stays empty, so each valid key
        // still gets a store parsed from no names.
        if (file != null && file.isFile() && file.length() <= MAX_FILE_BYTES) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Throwable t) {
                props = new Properties();
            }
        }
        for (int i = 0; i < eventKeys.size(); i++) {
            String eventKey = eventKeys.get(i);
            // Null and empty keys get no map entry; a key listed twice is parsed twice and keeps
            // its first position in the LinkedHashMap.
            if (eventKey == null || eventKey.isEmpty()) continue;
            AnnotationStore store;
            try {
                store = parseEntry(props, eventKey);
            } catch (Throwable t) {
                store = AnnotationStore.empty();
            }
            out.put(eventKey, store);
        }
        return out;
    }

    private static AnnotationStore parseEntry(Properties props, String eventKey) {
        // Base64URL output contains no '.', so this prefix never matches the names of a different
        // event.
        String prefix = encodeKey(eventKey) + '.';
        LinkedHashMap<String, Annotation> entries =
            new LinkedHashMap<String, Annotation>();
        LinkedHashMap<String, Annotation> previous =
            new LinkedHashMap<String, Annotation>();
        int readEntries = 0;
        for (String name : props.stringPropertyNames()) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            // At most 256 names under the prefix are examined; the count includes the note and
            // category names and any name skipped below.
            if (++readEntries > 256) {
                break;
            }
            String target = decodeKey(name.substring(prefix.length()));
            if (!AssumptionCatalog.isEventKey(target)) {
                continue;
            }
            // Entry values are 'timestamp|current|previous'; the -1 limit keeps empty trailing
            // fields, so an entry with an empty previous part still splits into three.
            String[] fields = props.getProperty(name, "").split("\\|", -1);
            if (fields.length != 3) {
                continue;
            }
            Annotation annotation = AssumptionCatalog.parse(target, fields[1]);
            Annotation old = AssumptionCatalog.parse(target, fields[2]);
            // Only manual annotations become current entries, while any previous value that parses
            // is kept, so a target can appear in previous alone.
            if (annotation != null && annotation.isManual()) {
                entries.put(target, annotation);
            }
            if (old != null) {
                previous.put(target, old);
            }
        }
        String note = "";
        String encodedNote = props.getProperty(prefix + NOTE_KEY);
        // Stored note values over 4096 characters are ignored; the text after the first '|' is the
        // Base64URL-encoded note.
        if (encodedNote != null && encodedNote.length() <= 4096) {
            int separator = encodedNote.indexOf('|');
            if (separator >= 0) {
                note = decodeKey(encodedNote.substring(separator + 1));
            }
        }
        List<MarkupItem> trades = null;
        String encodedCategories = props.getProperty(prefix + CATEGORIES_KEY);
        // trades stays null when the name is absent, longer than 16384 characters or lacks a
        // separator.
        if (encodedCategories != null && encodedCategories.length() <= MAX_CATEGORIES_LENGTH) {
            int separator = encodedCategories.indexOf('|');
            if (separator >= 0) {
                trades = CustomMarkups.deserialize(
                    decodeKey(encodedCategories.substring(separator + 1)));
            }
        }
        return AnnotationStore.of(entries, previous, note, trades);
    }

        public static boolean saveEntry(File file, String eventKey,
                             AnnotationStore store, long now, int maxEntries) {
        if (file == null || eventKey == null || eventKey.isEmpty() || store == null) {
            return false;
        }
        // Writing goes to a sibling '.tmp' file first, so a failure before the move leaves the
        // existing file as it was.
        File temp = new File(file.getPath() + ".tmp");
        try {
            Properties props = new Properties();
            // A file over 524288 bytes is not read, so the rewritten file then holds only this
            // event's names.
            if (file.isFile() && file.length() <= MAX_FILE_BYTES) {
                try (FileInputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            String prefix = encodeKey(eventKey) + '.';
            // Copying the names first allows removal during the loop; every old name of this event
            // is dropped, so targets no longer in the store disappear from the file.
            for (String name : new ArrayList<String>(props.stringPropertyNames())) {
                if (name.startsWith(prefix)) {
                    props.remove(name);
                }
            }
            // Targets with a current entry and targets with only a previous value are both
            // written, each stamped with now clamped to at least 0.
            LinkedHashSet<String> changed =
                new LinkedHashSet<String>(store.getEntries().keySet());
            changed.addAll(store.getPrevious().keySet());
            for (String target : changed) {
                String key = prefix + encodeKey(target);
                props.setProperty(key, Math.max(0L, now) + "|"
                    + AssumptionCatalog.serialize(store.getEntries().get(target))
                    + "|" + AssumptionCatalog.serialize(store.lookupPrevious(target)));
            }
            // An empty note or an empty serialized trade list writes no name, which parseEntry
            // reads back as an empty note or null trades.
            if (!store.getTradeNote().isEmpty()) {
                props.setProperty(prefix + NOTE_KEY,
                    Math.max(0L, now) + "|" + encodeKey(store.getTradeNote()));
            }
            String encodedCategories = CustomMarkups.serialize(store.getTrades());
            if (!encodedCategories.isEmpty()) {
                props.setProperty(prefix + CATEGORIES_KEY,
                    Math.max(0L, now) + "|" + encodeKey(encodedCategories));
            }
            // Pruning covers every event in the file, and a maxEntries of 0 or less is raised to
            // 1.
            pruneOldest(props, Math.max(1, maxEntries));

            File parent = file.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            try (FileOutputStream out = new FileOutputStream(temp)) {
                props.store(out, "Pipper event review overlay v1");
                // Syncing before the move puts the bytes on disk before the new file replaces the
                // old one.
                out.getFD().sync();
            }
            try {
                Files.move(temp.toPath(), file.toPath(),
                           StandardCopyOption.ATOMIC_MOVE,
                           StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                // On file systems without atomic moves the replace falls back to a plain move.
                Files.move(temp.toPath(), file.toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Throwable write) {
            // Any failure removes the temporary file and reports false; a failed delete is
            // ignored.
            try {
                Files.deleteIfExists(temp.toPath());
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    private static void pruneOldest(Properties props, int maxEntries) {
        // The limit counts every property in the file, not one event's names.
        if (props.size() <= maxEntries) {
            return;
        }
        List<String> names = new ArrayList<String>(props.stringPropertyNames());
        // Names are sorted by the timestamp before the first '|', oldest first, and unreadable
        // stamps count as 0 so they go first; with 10 names and maxEntries 7, the first 3 in this
        // order are removed.
        names.sort(Comparator.comparingLong(
            name -> parseTimestamp(props.getProperty(name, ""))));
        for (int index = 0; index < names.size() - maxEntries; index++) {
            props.remove(names.get(index));
        }
    }

    private static long parseTimestamp(String value) {
        try {
            // A value without '|' makes indexOf return -1 and substring throw, which, like a
            // non-numeric stamp, yields 0.
            return Long.parseLong(value.substring(0, value.indexOf('|')));
        } catch (RuntimeException malformed) {
            return 0L;
        }
    }

    /*
        Key components are stored opaquely in Base64URL so that they cannot
        alter java.util.Properties syntax.
    */
    private static String encodeKey(String value) {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeKey(String value) {
        try {
            // Only malformed Base64 reaches the catch and decodes to an empty string; bytes that
            // are not valid UTF-8 are replaced by the String constructor rather than thrown.
            return new String(Base64.getUrlDecoder().decode(value),
                StandardCharsets.UTF_8);
        } catch (RuntimeException malformed) {
            return "";
        }
    }
}
