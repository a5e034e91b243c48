package com.calnera.bookmap.pipper.categories;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.json.JsonFiles;

/**
 * Append-per-edit journal for live trade tag records.
 *
 * Format (one line per changed record; replayed in order, LAST line per trade
 * wins):
 * {@code {"v":1,"trade":"<alias>@<openMs>","alias":"<alias>",
 *   "openMs":...,"savedMs":...,"picks":"...","notes":[...]}}
 * {@code {"v":1,"trade":"...","folded":"trail text","savedMs":...}} — the
 * trade's trail was folded.
 * {@code {"v":1,"trade":"...","attached":"trail text","savedMs":...}} — the
 * trade's trail was attached.
 *
 * The first append after construction or {@link #resetCompaction()} rewrites
 * the journal keeping the last line per trade, dropping spent folded/attached
 * records and records without picks and notes. All disk work runs on one
 * daemon thread.
 */
public final class LiveTagJournal {
    /** Default journal location. */
    public static final Path LIVE_TAGS_PATH = Paths.get(
            System.getProperty("user.home"), ".pipper", "live-tags.jsonl");
    /** Shared lock for journal file reads and writes. */
    public static final Object LOCK = new Object();

    /** Retirement rule: (folded/attached text on disk, record, attached?)
     * -> the journal line is spent. */
    public interface HoldCheck {
        boolean holds(String diskText, TradeTags live, boolean attached);
    }

    private final Path path;
    private final HoldCheck rule;
    /**
     * One thread keeps appends in submission order. As a daemon it never keeps the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, THREAD_NAME);
        thread.setDaemon(true);
        // Kept so isWriterAlive and shutdown can reach the thread.
        writerThread = thread;
        return thread;
    });
    private volatile Thread writerThread;
    /**
     * Volatile, so a resetCompaction call from another thread is seen by the writer.
     */
    private volatile boolean compacted;

    /** The IO thread's name. */
    public static final String THREAD_NAME = "pipper-live-tags";

    /** True while the IO thread is alive. */
    public boolean isWriterAlive() {
        Thread thread = writerThread;
        return thread != null && thread.isAlive();
    }

    /** Journal that treats every folded or attached record as spent. */
    public LiveTagJournal(Path path) {
        this(path, (line, record, attached) -> true);
    }

    /** A folded or attached record is spent when the predicate accepts its text (or the predicate is null). */
    public LiveTagJournal(Path path, Predicate<String> manualCardTag) {
        // Only the folded or attached text is tested; the record and the attached flag are
        // ignored.
        this(path, (line, record, attached) -> manualCardTag == null
                || manualCardTag.test(line));
    }

    /** Uses the given retirement rule; null treats every annexed record as spent. */
    public LiveTagJournal(Path path, HoldCheck rule) {
        this.path = path;
        this.rule = rule == null ? (line, record, attached) -> true : rule;
    }

    public Path getPath() {
        return path;
    }

    /** The record's complete current state (picks + every note). */
    public void appendRecord(TradeTags record, long savedMs) {
        if (record == null) {
            return;
        }
        // Each line holds the full record state, so replay needs only the last one per trade.
        appendLine("{\"v\":1"
                + ",\"trade\":" + JsonFiles.quote(tradeKey(record.tradeKey, record.openTime))
                + ",\"alias\":" + JsonFiles.quote(record.tradeKey)
                + ",\"openMs\":" + record.openTime
                + ",\"savedMs\":" + savedMs
                + ",\"picks\":" + JsonFiles.quote(TagCodec.encodeTags(record.tags))
                + ",\"notes\":" + JsonFiles.toJsonArray(record.notes) + "}");
    }

    /** Mark the trade's trail as folded. */
    public void appendFolded(String tradeKey, long openMs, String trailText, long savedMs) {
        // A null trail is written as "", so the field is present and the line still counts as
        // folded.
        appendLine("{\"v\":1"
                + ",\"trade\":" + JsonFiles.quote(tradeKey(tradeKey, openMs))
                + ",\"folded\":" + JsonFiles.quote(trailText == null ? "" : trailText)
                + ",\"savedMs\":" + savedMs + "}");
    }

    /** Mark the trade's trail as attached. */
    public void appendAttached(String tradeKey, long openMs, String trailText, long savedMs) {
        appendLine("{\"v\":1"
                + ",\"trade\":" + JsonFiles.quote(tradeKey(tradeKey, openMs))
                + ",\"attached\":" + JsonFiles.quote(trailText == null ? "" : trailText)
                + ",\"savedMs\":" + savedMs + "}");
    }

    private void appendLine(String json) {
        runOnWriter(() -> {
            // LOCK is static, so every journal instance shares it. Compaction and append hold it
            // together, so loadEntries never reads a half-rewritten file.
            synchronized (LOCK) {
                // Compaction runs before this line is appended, so it never drops the new line.
                compact();
                JsonFiles.appendLine(path, json);
            }
        });
    }

    /** Runs the task on the writer thread, or inline once the writer is shut down. */
    private void runOnWriter(Runnable task) {
        // After shutdown the task runs on the caller's thread, which may be the EDT.
        if (!writer.isShutdown()) {
            try {
                writer.execute(task);
                return;
            } catch (RejectedExecutionException ignored) {
                // Shut down meanwhile; run inline below.
            }
        }
        try {
            task.run();
        } catch (Throwable ignored) {
            // Inline IO is best-effort and must not crash the caller.
        }
    }

    /** Loads on the writer thread and applies the result (null on failure) on the EDT. */
    public <T> void loadAsync(Supplier<T> disk, Consumer<T> apply) {
        runOnWriter(() -> {
            T data;
            try {
                data = disk.get();
            } catch (Throwable ignored) {
                data = null;
            }
            final T ready = data;
            // apply always runs on the EDT, with null when loading failed.
            SwingUtilities.invokeLater(() -> {
                try {
                    apply.accept(ready);
                } catch (Throwable ignored) {
                    // Best-effort apply.
                }
            });
        });
    }

    /** Replays the journal: last record per trade wins; annexed and empty records are left out. */
    public List<JournalEntry> loadEntries() {
        synchronized (LOCK) {
            // Unlike compaction, replay drops every folded or attached trade without consulting
            // the rule.
            return parseEntries(JsonFiles.readLines(path));
        }
    }

    /** Re-arm the one-shot compaction for the next append. */
    public void resetCompaction() {
        compacted = false;
    }

    /** Wait for accepted background IO to drain, bounded by the timeout. */
    public void awaitIdle(long timeoutMs) {
        try {
            // The empty task completes only after every task queued before it, since the writer
            // has one thread. After shutdown it is rejected and this returns at once.
            writer.submit(() -> { }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            // Closed or timed out; do not block.
        }
    }

    /** Drains and stops the writer; every wait is bounded. */
    public void shutdown() {
        awaitIdle(2000);
        writer.shutdown();
        try {
            writer.awaitTermination(2000, TimeUnit.MILLISECONDS);
            Thread thread = writerThread;
            // The writer thread cannot join itself, so the join is skipped there.
            if (thread != null && thread != Thread.currentThread()) {
                thread.join(1000);
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Rewrite keeping the last line per trade, dropping spent records (trail
     * folded or attached and accepted by the rule) and empty records (no
     * picks, no notes). Runs once until re-armed; lines without a trade key
     * are kept untouched.
     */
    private void compact() {
        if (compacted) {
            return;
        }
        // Set before reading, so a failed read is not retried until resetCompaction.
        compacted = true;
        List<String> lines = JsonFiles.readLines(path);
        if (lines.isEmpty()) {
            return;
        }
        LinkedHashMap<String, String> latest = new LinkedHashMap<>();
        LinkedHashMap<String, String> annexations = new LinkedHashMap<>();
        for (String line : lines) {
            String key = JsonFiles.readStringField(line, "trade");
            if (key == null) {
                // The map never shrinks, so each unreadable line gets a distinct key and keeps its
                // place.
                latest.put("unreadable:" + latest.size(), line); // opaque, never split
            } else if (JsonFiles.readStringField(line, "folded") != null
                    || JsonFiles.readStringField(line, "attached") != null) {
                // Only the last folded or attached line per trade is kept.
                annexations.put(key, line);
            } else {
                // Remove then put moves the trade to the position of its last line.
                latest.remove(key); // re-insert so the LAST line wins
                latest.put(key, line);
            }
        }
        ArrayList<String> kept = new ArrayList<>();
        // A folded or attached line with no record line for its trade is dropped.
        for (Map.Entry<String, String> entry : latest.entrySet()) {
            String line = entry.getValue();
            String annexation = annexations.get(entry.getKey());
            boolean attached = annexation != null
                    && JsonFiles.readStringField(annexation, "attached") != null;
            boolean spent = annexation != null && rule.holds(JsonFiles.readStringField(
                    annexation, attached ? "attached" : "folded"),
                            parseRecord(line), attached);
            // Unreadable lines never count as empty, so they are always kept.
            boolean empty = !entry.getKey().startsWith("unreadable:")
                    && JsonFiles.readStringField(line, "picks") == null
                    && JsonFiles.readStringArray(line, "notes").isEmpty();
            if (!spent && !empty) {
                kept.add(line);
                if (annexation != null) {
                    // Written after its record, so a later replay still sees it.
                    kept.add(annexation);
                }
            }
        }
        // The file is rewritten only when something was dropped.
        if (kept.size() < lines.size()) {
            JsonFiles.writeLines(path, kept, "live-tags");
        }
    }

    /** Parse journal lines into one entry per trade (LAST record wins,
     * annexed — folded or attached — and empty records excluded). */
    static List<JournalEntry> parseEntries(List<String> lines) {
        LinkedHashMap<String, JournalEntry> latest = new LinkedHashMap<>();
        HashSet<String> folded = new HashSet<>();
        for (String line : lines) {
            String key = JsonFiles.readStringField(line, "trade");
            if (key == null) {
                continue;
            }
            if (JsonFiles.readStringField(line, "folded") != null
                    || JsonFiles.readStringField(line, "attached") != null) {
                // This hides the trade whether it comes before or after its record lines.
                folded.add(key);
                continue;
            }
            TradeTags record = parseRecord(line);
            if (record == null) {
                continue;
            }
            latest.remove(key); // re-insert so the LAST line wins
            // A missing or malformed savedMs becomes 0.
            latest.put(key, new JournalEntry(record,
                    parseMillis(JsonFiles.readRawField(line, "savedMs"))));
        }
        ArrayList<JournalEntry> entries = new ArrayList<>();
        for (Map.Entry<String, JournalEntry> e : latest.entrySet()) {
            if (!folded.contains(e.getKey()) && !e.getValue().record.isEmpty()) {
                entries.add(e.getValue());
            }
        }
        return entries;
    }

    static String tradeKey(String alias, long openMs) {
        // E.g. "A" and 1000 give "A@1000".
        return alias + "@" + openMs;
    }

    static TradeTags parseRecord(String line) {
        String alias = JsonFiles.readStringField(line, "alias");
        // A line without an alias is skipped by replay and gives the rule a null record.
        if (alias == null) {
            return null;
        }
        return TradeTags.create(alias,
                parseMillis(JsonFiles.readRawField(line, "openMs")),
                TagCodec.decodeTags(JsonFiles.readStringField(line, "picks")),
                JsonFiles.readStringArray(line, "notes"));
    }

    private static long parseMillis(String raw) {
        try {
            // E.g. " 1500 " gives 1500; null or "12x" gives 0.
            return raw == null ? 0L : Long.parseLong(raw.trim());
        } catch (NumberFormatException malformed) {
            return 0L;
        }
    }

    /** One trade's replayed state: the record plus its save time. */
    public static final class JournalEntry {
        public final TradeTags record;
        public final long savedMs;

        public JournalEntry(TradeTags record, long savedMs) {
            this.record = record;
            this.savedMs = savedMs;
        }
    }
}
