package com.calnera.bookmap.pipper.fees;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Owns the bytes of the user settings file: every write goes through a caller-supplied
 * {@link SettingsUpdate}, loads the current file, mutates only the touched keys, and
 * saves through a temp file that replaces the original.
 *
 * <p>The default replacer attempts an atomic move first and falls back to a plain
 * replacing move.</p>
 */
public final class SettingsFile {
    private final Path path;
    private final FileReplacer replacer;

    public SettingsFile(Path file) {
        this(file, SettingsFile::atomicReplace);
    }

    // Package-private seam for a custom file replacer.
    SettingsFile(Path file, FileReplacer replacer) {
        this.path = Objects.requireNonNull(file, "file");
        this.replacer = Objects.requireNonNull(replacer, "replacer");
    }

    /**
     * Apply one update: read current settings, remove the given key prefixes and keys,
     * reset the given instruments, store the update's values, and rewrite the file.
     * Refuses to run on the Swing event thread.
     *
     * <p>Never throws: an unreadable existing file is left untouched (the update is not
     * applied over it), and a failed write removes its temp file.</p>
     *
     * @param change the keys/values this save controls
     * @return the save outcome
     */
    public SaveResult save(SettingsUpdate change) {
        if (change == null) {
            return SaveResult.failure("settings request is unavailable");
        }
        // Blocking file I/O is refused on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            return SaveResult.failure("settings file I/O is unavailable on the event thread");
        }
        Properties current = new Properties();
        try {
            // A missing file starts from empty settings, so the first save creates it.
            if (Files.exists(path)) {
                try (InputStream stored = Files.newInputStream(path)) {
                    current.load(stored);
                }
            }
        } catch (Exception unreadable) {
            // Any read failure, including malformed content, stops before writing, so the file is
            // not replaced.
            return SaveResult.failure("existing settings are unreadable; original bytes were preserved");
        }
        // Order: prefixes, then keys, then instrument resets, then the update's values last, so a
        // value survives the removal of its own key.
        for (String prefix : change.getRemovedPrefixes()) {
            // Iterates a copy of the names while removing entries from current.
            for (String key : new LinkedHashSet<>(current.stringPropertyNames())) {
                if (key.startsWith(prefix)) {
                    current.remove(key);
                }
            }
        }
        for (String stale : change.getRemovedKeys()) {
            current.remove(stale);
        }
        for (String instrument : change.getResetKeys()) {
            FeeProfileProperties.removeInstrument(current, instrument);
        }
        current.putAll(change.getValues());
        // The temp file sits beside the target so the move stays on one file store, which an
        // atomic move requires.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Path parent = path.getParent();
            if (parent != null) {
                // Creates missing parent directories on first save.
                Files.createDirectories(parent);
            }
            try (OutputStream out = Files.newOutputStream(temp)) {
                current.store(out, "Pipper settings");
            }
            // The target is touched only by this move. If any earlier step fails, the target is
            // left as it was and the temp file is deleted.
            replacer.replace(temp, path);
            return SaveResult.success();
        } catch (Exception failure) {
            try {
                Files.deleteIfExists(temp);
            } catch (Exception ignored) {
            }
            return SaveResult.failure("settings were not saved; original bytes were preserved");
        }
    }

    interface FileReplacer {
        void replace(Path temp, Path target) throws IOException;
    }

    private static void atomicReplace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException moved) {
            // Plain replace when the file store cannot move atomically; readers may then see the
            // switch non-atomically.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** One save's key/value changes plus the wholesale removals it owns. */
    public static final class SettingsUpdate {
        private final Map<String, String> values;
        private final Set<String> removedKeys;
        private final Set<String> removedPrefixes;
        private final Set<String> resetKeys;

        /**
         * ignoredKeys and ignoredPrefixes are the keys and prefixes removed from the file.
         */
        public SettingsUpdate(Properties updates,
                              Collection<String> ignoredKeys,
                              Collection<String> ignoredPrefixes) {
            this(updates, ignoredKeys, ignoredPrefixes, Collections.emptySet());
        }

        /**
         * @param resetKeys instruments whose saved fee settings are removed
         */
        public SettingsUpdate(Properties updates,
                              Collection<String> ignoredKeys,
                              Collection<String> ignoredPrefixes,
                              Collection<String> resetKeys) {
            // Copied once, so later changes to the caller's Properties do not affect this update.
            Map<String, String> copied = new LinkedHashMap<>();
            if (updates != null) {
                for (String key : updates.stringPropertyNames()) {
                    if (key != null) {
                        copied.put(key, updates.getProperty(key, ""));
                    }
                }
            }
            values = Collections.unmodifiableMap(copied);
            removedKeys = nonEmptySet(ignoredKeys);
            removedPrefixes = nonEmptySet(ignoredPrefixes);
            this.resetKeys = nonEmptySet(resetKeys);
        }

        Map<String, String> getValues() {
            return values;
        }

        Set<String> getRemovedKeys() {
            return removedKeys;
        }

        Set<String> getRemovedPrefixes() {
            return removedPrefixes;
        }

        Set<String> getResetKeys() {
            return resetKeys;
        }

        private static Set<String> nonEmptySet(Collection<String> keys) {
            Set<String> set = new LinkedHashSet<>();
            if (keys != null) {
                for (String key : keys) {
                    // Null and empty entries are dropped; an empty prefix would otherwise match
                    // every key.
                    if (key != null && !key.isEmpty()) {
                        set.add(key);
                    }
                }
            }
            return Collections.unmodifiableSet(set);
        }
    }

    public static final class SaveResult {
        private final boolean saved;
        private final String message;

        private SaveResult(boolean saved, String message) {
            this.saved = saved;
            // A null message is stored as empty.
            this.message = message == null ? "" : message;
        }

        public static SaveResult success() {
            return new SaveResult(true, "");
        }

        public static SaveResult failure(String message) {
            return new SaveResult(false, message);
        }

        public boolean isSaved() {
            return saved;
        }

        public String getMessage() {
            return message;
        }
    }
}
