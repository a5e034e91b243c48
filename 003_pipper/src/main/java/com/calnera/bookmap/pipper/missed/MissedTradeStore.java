package com.calnera.bookmap.pipper.missed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Ledger of missed trades, one JSON record per line in file, with a copy of each record in per-day
 * files from storage. Ledger reads and writes hold lock; day-file reads and writes hold
 * storage.getLock().
 */
public final class MissedTradeStore {

    public interface StoreFiles {
        boolean isEnabled();
        Object getLock();
        Path dayFile(String dayEtYmd);
        void appendLine(Path file, String line) throws IOException;
        void writeLines(Path file, List<String> lines) throws IOException;

        /** False when the ledger may no longer be changed; a delete then reports unavailable. */
        default boolean isActive() { return true; }
    }

    private final Path file;
    private final Object lock;
    private final MissedTradeJson codec;
    private final StoreFiles storage;

    /** Single-writer chain: every ledger mutation (save / update / remove / add)
     *  runs on it one after another. */
    private final SaveTaskQueue queue = new SaveTaskQueue();

    public MissedTradeStore(Path file, Object lock, MissedTradeJson codec,
                            StoreFiles storage) {
        this.file = file;
        this.lock = lock;
        this.codec = codec;
        this.storage = storage;
    }

    /** Ledger save on the single-writer chain; {@code reconcile} runs after the save. */
    public void saveAndRun(MissedTrade trade, Runnable reconcile) {
        // appendRow swallows its own write errors, so reconcile runs even when the save failed.
        queue.submit(() -> { appendRow(trade); runIfPresent(reconcile); });
    }

    /** Merge-update on the single-writer chain; {@code reconcile} runs after the update. */
    public void updateAndRun(MissedTrade patch, long markPrice, Runnable reconcile) {
        queue.submit(() -> {
            updateRow(patch, markPrice, 1);
            runIfPresent(reconcile);
        });
    }

    /** Edit-dialog save on the single-writer chain; {@code reconcile} runs after the update. */
    public void replaceAndRun(MissedTrade row, long markPrice, Runnable reconcile) {
        queue.submit(() -> {
            updateRow(row, markPrice, 2);
            runIfPresent(reconcile);
        });
    }

    /** Update on the single-writer chain that hands {@code afterwards} the stored
     *  row. {@code afterwards} receives null when no row matched or the queue did
     *  not take the task. */
    public void updateWith(MissedTrade patch, long markPrice,
                           Consumer<MissedTrade> afterwards) {
        // A false return means the task will not run, so afterwards is called here with null and
        // callers still get an answer.
        if (!queue.submit(() -> {
            MissedTrade row = updateRow(patch, markPrice, 59);
            if (afterwards != null) afterwards.accept(row);
        })) {
            if (afterwards != null) afterwards.accept(null);
        }
    }

    /** Missed-trade add on the single-writer chain. The new row is built on the
     *  worker, and {@code reconcile} runs after it is stored. */
    public void addAndRun(String id, WatchState seed, Runnable reconcile) {
        queue.submit(() -> { addRow(id, seed); runIfPresent(reconcile); });
    }

    /** Deletion on the single-writer chain: the ledger row and its day-file
     *  record are removed in one step. When the storage is no longer active
     *  nothing is removed and {@code onUnavailable} runs instead. */
    public void flagAndRun(String id, long dayAnchor, Runnable onSuccess,
                           Runnable onUnavailable) {
        queue.submit(() -> {
            boolean open;
            // A throwing isActive() counts as inactive, so the task runs onUnavailable instead of
            // failing.
            try { open = storage.isActive(); } catch (Throwable ignored) { open = false; }
            if (!open) {
                runIfPresent(onUnavailable);
                return;
            }
            // The ledger row goes first, then the day-file record. The day comes from dayAnchor,
            // not from the stored row. Both calls swallow their errors, so onSuccess runs even if
            // a write failed.
            removeById(id);
            removeFromDayFile(codec.formatEtDay(dayAnchor), id);
            runIfPresent(onSuccess);
        });
    }

    /** Lookup on the single-writer chain so it sees the ledger between mutations.
     *  {@code afterwards} receives null when the queue did not take the task. */
    public void findAndAccept(String id, Consumer<MissedTrade> afterwards) {
        if (!queue.submit(() -> {
            if (afterwards != null) afterwards.accept(findById(id));
        })) {
            if (afterwards != null) afterwards.accept(null);
        }
    }

    public boolean awaitIdle(long timeoutMillis) { return queue.awaitIdle(timeoutMillis); }

    public void sleepFor(long timeoutMillis) { queue.shutdown(timeoutMillis); }

    public boolean isIdle() { return queue.awaitIdle(0); }

    private static void runIfPresent(Runnable runnable) {
        if (runnable != null) runnable.run();
    }

    /**
     * Writes to the ledger, then to the row's day file. A null row or disabled storage writes
     * nothing to either. A ledger write error is swallowed and the day-file append is still tried.
     */
    public void appendRow(MissedTrade row) {
        try {
            if (row == null) return;
            if (!storage.isEnabled()) return;
            String record = codec.toJson(row) + System.lineSeparator();
            synchronized (lock) {
                // Created on every append so the first write into a new directory succeeds.
                Files.createDirectories(file.getParent());
                Files.write(file, record.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
        }
        // Also reached after a ledger write error, so the day file can hold a record the ledger
        // lacks.
        appendToDayFile(row);
    }

    /** Appends the row's record to the day file of its own timestamp. */
    private void appendToDayFile(MissedTrade row) {
        try {
            if (row == null) return;
            if (!storage.isEnabled()) return;
            String day = codec.formatEtDay(row.ts);
            Path target = storage.dayFile(day);
            String record = codec.toJson(row);
            // Held so no other writer on the same lock can come between the day-file changes.
            synchronized (storage.getLock()) {
                storage.appendLine(target, record);
            }
        } catch (Exception ignored) {
        }
    }

    /** Like {@link #readAll} but answers an empty list on any error. */
    public List<MissedTrade> loadAll() {
        try {
            return readAll();
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /** Reads every ledger line; lines the codec cannot parse are skipped. */
    public List<MissedTrade> readAll() throws IOException {
        List<MissedTrade> out = new ArrayList<>();
        // A missing ledger reads as empty, not as an error.
        if (!Files.exists(file)) return out;
        List<String> lines;
        // Only the file read holds the lock; parsing runs outside it.
        synchronized (lock) {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        }
        for (String line : lines) {
            MissedTrade t = codec.fromJson(line);
            if (t != null) out.add(t);
        }
        return out;
    }

    /**
     * Runs on the caller's thread, not on the single-writer chain, so only the locks order it
     * against queued mutations.
     */
    public void updateAtTime(MissedTrade replacement, long at) {
        updateRow(replacement, at, 7);
    }

    /** Merges {@code replacement} into the stored row with the same id, then
     *  places the stored row (or, without a match, {@code replacement}) in the
     *  day files. Returns the stored row, or null when nothing matched. */
    private MissedTrade updateRow(MissedTrade replacement, long at, int mask) {
        MissedTrade row = mergeRow(replacement, mask);
        // With no match, replacement itself still goes to the day files, even though the ledger
        // has no row for it.
        applyMeasurement(row != null ? row : replacement, at);
        return row;
    }

    /** Builds a seed row from {@code id} and {@code seed} and merges it into the ledger. */
    private void addRow(String id, WatchState seed) {
        if (id == null || seed == null) return;
        MissedTrade seedRow = new MissedTrade();
        seedRow.missId = id;
        seedRow.watch = seed;
        // The seed carries only id and watch, and the mask decides which of them reach the stored
        // row. With no ledger row for id, nothing is written anywhere.
        MissedTrade row = mergeRow(seedRow, 64);
        // Passing the row's own ts makes both days equal, so the day record is replaced in place
        // or appended.
        if (row != null) applyMeasurement(row, row.ts);
    }

    /** Lock-guarded read-modify-write of the ledger: the first row with the
     *  replacement's id is merged under {@code mask} and rewritten. Returns the
     *  merged row, or null on no match or error. */
    private MissedTrade mergeRow(MissedTrade replacement, int mask) {
        try {
            if (replacement == null || replacement.missId == null) return null;
            synchronized (lock) {
                if (!Files.exists(file)) return null;
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                MissedTrade stored = null;
                List<String> out = new ArrayList<>(lines.size());
                for (String line : lines) {
                    // Lines after the first match are not parsed. They are copied unchanged,
                    // including later rows with the same id.
                    MissedTrade row = stored == null ? codec.fromJson(line) : null;
                    if (stored == null && row != null
                            && replacement.missId.equals(row.missId)) {
                        stored = TradeUpdater.mergeTrade(row, replacement, mask);
                        out.add(codec.toJson(stored));
                    } else {
                        out.add(line);
                    }
                }
                // Rewritten only on a match, so an update for an unknown id leaves the ledger file
                // untouched.
                if (stored != null) storage.writeLines(file, out);
                return stored;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** First row with {@code id}, read through {@link #loadAll}. */
    public MissedTrade findById(String id) {
        if (id == null) return null;
        // A read error comes back from loadAll as an empty list, so it looks the same as an
        // unknown id: null.
        for (MissedTrade row : loadAll()) {
            if (id.equals(row.missId)) return row;
        }
        return null;
    }

    /** Removes the first row carrying {@code id}; every other line is kept as read. */
    public void removeById(String id) {
        try {
            if (id == null) return;
            synchronized (lock) {
                if (!Files.exists(file)) return;
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                boolean removed = false;
                List<String> out = new ArrayList<>(lines.size());
                for (String line : lines) {
                    // Lines the codec cannot parse never match and are kept.
                    MissedTrade row = codec.fromJson(line);
                    if (!removed && row != null && id.equals(row.missId)) {
                        removed = true;
                        continue;                  // drop only this row; keep the rest
                    }
                    out.add(line);
                }
                if (removed) storage.writeLines(file, out);
            }
        } catch (Exception ignored) {
        }
    }

    /** Places the row's record in the day files: replaced in place when the
     *  row's day matches the day of {@code at}, otherwise removed from the day
     *  of {@code at} and appended to the row's own day. */
    private void applyMeasurement(MissedTrade m, long at) {
        try {
            if (m == null || m.missId == null) return;
            // Example: with ts on one ET day and at on the day before, the record is removed from
            // at's day file and appended to ts's day file.
            String oldDay = codec.formatEtDay(m.ts);
            String newDay = codec.formatEtDay(at);
            // Same day: replace in place, appending when no record is found.
            if (oldDay.equals(newDay)) {
                // Appends when the day file has no record for this id yet.
                if (!replaceInDayFile(newDay, m)) appendToDayFile(m);
            } else {
                removeFromDayFile(newDay, m.missId);
                appendToDayFile(m);
            }
        } catch (Exception ignored) {
        }
    }

    /** Replaces the missedTrade record for {@code row}'s id in one day file.
     *  Returns true only when such a record was found and replaced. */
    private boolean replaceInDayFile(String day, MissedTrade row) {
        try {
            String needle = codec.missIdJson(row.missId);
            Path target = storage.dayFile(day);
            synchronized (storage.getLock()) {
                if (!Files.exists(target)) return false;
                List<String> lines = Files.readAllLines(target, StandardCharsets.UTF_8);
                boolean replaced = false;
                List<String> out = new ArrayList<>(lines.size());
                for (String line : lines) {
                    // A line matches only when it is tagged missedTrade and contains the id's JSON
                    // fragment. Other record kinds with the same id are left alone.
                    if (!replaced && line.contains("\"record\":\"missedTrade\"")
                            && line.contains(needle)) {
                        out.add(codec.toJson(row));
                        replaced = true;
                    } else {
                        out.add(line);
                    }
                }
                if (replaced) storage.writeLines(target, out);
                return replaced;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Removes the first missedTrade record for {@code id} from one day file. */
    public void removeFromDayFile(String day, String id) {
        try {
            if (id == null) return;
            String needle = codec.missIdJson(id);
            Path target = storage.dayFile(day);
            synchronized (storage.getLock()) {
                if (!Files.exists(target)) return;
                List<String> lines = Files.readAllLines(target, StandardCharsets.UTF_8);
                boolean removed = false;
                List<String> out = new ArrayList<>(lines.size());
                for (String line : lines) {
                    if (!removed && line.contains("\"record\":\"missedTrade\"") && line.contains(needle)) {
                        removed = true;
                        continue;
                    }
                    out.add(line);
                }
                if (removed) storage.writeLines(target, out);
            }
        } catch (Exception ignored) {
        }
    }
}
