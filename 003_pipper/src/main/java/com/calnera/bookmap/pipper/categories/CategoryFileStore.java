package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The custom-category file. Every save rewrites the whole file on its
 * own writer thread. Lines the codec cannot parse are kept across every
 * rewrite. A failed write drops the cache so the next load reads the
 * file again.
 */
public final class CategoryFileStore implements CategorySettings.CategoryStore {

    /**
     * One file per user home, shared by every store created with this path.
     */
    public static final Path CATEGORY_FILE = Paths.get(System.getProperty("user.home"),
            ".pipper", "custom-categories.jsonl");
    /** The one monitor guarding the cache, the unparsed lines and the
     * id index together. */
    public static final Object LOCK = new Object();

    /** Returned by a save when the file could not be read. */
    public static final String READ_ERROR =
            "Custom categories could not be read; nothing was changed.";

    private final Path file;
    /**
     * volatile lets load return a built catalog without taking LOCK.
     */
    private volatile CategoryCodec.Catalog cache;
    /** Lines without an id and a name, kept as they are. */
    private volatile List<String> unparsedLines = Collections.emptyList();
    /** id -> line, so a save carries an unchanged category's original
     * line through instead of re-serializing it. */
    private volatile Map<String, String> index = Collections.emptyMap();
    /** Set after every failed disk write. */
    private volatile long changedAt;

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pipper-categories");
                thread.setDaemon(true);
                // Records the one thread of the single-thread executor, for isBusy and shutdown.
                worker = thread;
                return thread;
            });
    private volatile Thread worker;
    /** True while the writer thread is alive. */
    public boolean isBusy() {
        Thread current = worker;
        return current != null && current.isAlive();
    }

    public CategoryFileStore(Path file) {
        this.file = file;
    }

    /** Parses the file once; later loads are the cached snapshot. */
    public CategoryCodec.Catalog load() {
        // The field is read once for a lock-free fast path, then checked again under LOCK before
        // building.
        CategoryCodec.Catalog snapshot = cache;
        if (snapshot != null) {
            return snapshot;
        }
        synchronized (LOCK) {
            if (cache != null) {
                return cache;
            }
            List<String> lines;
            try {
                // A missing file reads as no lines, and that empty catalog is cached.
                lines = Files.exists(file)
                        ? Files.readAllLines(file, StandardCharsets.UTF_8)
                        : Collections.<String>emptyList();
            } catch (Throwable error) {
                // An unreadable file leaves the cache unset, so the next
                // load tries again.
                return CategoryCodec.Catalog.empty();
            }
            ArrayList<String> preserved = new ArrayList<>();
            ArrayList<String> parseable = new ArrayList<>();
            LinkedHashMap<String, String> ids = new LinkedHashMap<>();
            for (String line : lines) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String id = JsonFiles.readStringField(line, "id");
                // Blank lines are dropped. Lines lacking an id or a name are kept as they are and
                // never parsed.
                if (id == null || JsonFiles.readStringField(line, "name") == null) {
                    // A line without an id and a name is kept as it is so
                    // a rewrite does not drop it.
                    preserved.add(line);
                    continue;
                }
                parseable.add(line);
                // If an id repeats, the index keeps the later line, while both lines are passed to
                // the parser.
                ids.put(id, line);
            }
            this.unparsedLines = Collections.unmodifiableList(preserved);
            this.index = Collections.unmodifiableMap(ids);
            this.cache = CategoryCodec.Catalog.fromJsonStrings(parseable);
            return cache;
        }
    }

    /**
     * Saves the catalog: the cache takes it at once and the file is
     * rewritten on the writer thread. Unchanged categories keep their
     * original lines; unparsed lines follow at the end.
     * @return {@link #READ_ERROR} when the file could not be read,
     *         otherwise null
     */
    public String save(CategoryCodec.Catalog reviewed) {
        if (reviewed == null) {
            return null;
        }
        // load leaves cache null only when reading failed, so the save returns before anything
        // changes.
        CategoryCodec.Catalog previous;
        synchronized (LOCK) {
            load();
            if (cache == null) {
                return READ_ERROR;
            }
            previous = cache;
            // Readers see the new catalog at once, before the file is written.
            cache = reviewed;
        }
        // Reuse the original file line for any category that is
        // unchanged; only changed or new categories are serialized.
        List<String> cacheLines = new ArrayList<>();
        LinkedHashMap<String, String> savedIds = new LinkedHashMap<>();
        List<String> fresh = reviewed.toJsonStrings();
        for (int i = 0; i < reviewed.categories.size(); i++) {
            CategoryCodec.Category category = reviewed.categories.get(i);
            CategoryCodec.Category before =
                    previous.findCategory(category.id);
            String original = index.get(category.id);
            // A category keeps its original line only when its id is in the index and the earlier
            // catalog holds an identical category. fresh must list the categories in the same
            // order as reviewed.categories.
            String line = original != null && before != null
                    && sameCategory(before, category)
                    ? original : fresh.get(i);
            cacheLines.add(line);
            savedIds.put(category.id, line);
        }
        index = Collections.unmodifiableMap(savedIds);
        // Unparsed lines always go after the categories, whatever their place in the file.
        cacheLines.addAll(unparsedLines);
        runAsync(() -> {
            synchronized (LOCK) {
                // The write holds LOCK, so it does not interleave with a load that is building the
                // cache.
                if (!JsonFiles.writeLines(file, cacheLines, "custom-categories")) {
                    // A failed write drops the cache so the next load
                    // reads the file again.
                    cache = null;
                    // Records when the last failed write happened.
                    changedAt = System.currentTimeMillis();
                }
            }
        });
        return null;
    }

    /** True when two parsed categories have the same name, retired flag
     * and values, so the original line can be reused. */
    static boolean sameCategory(CategoryCodec.Category before,
            CategoryCodec.Category after) {
        // Values are compared in order, so the same values reordered count as a change and are
        // re-serialized.
        if (!before.name.equals(after.name)
                || before.retired != after.retired
                || before.values.size() != after.values.size()) {
            return false;
        }
        for (int i = 0; i < before.values.size(); i++) {
            CategoryCodec.Value b = before.values.get(i);
            CategoryCodec.Value a = after.values.get(i);
            if (!b.id.equals(a.id) || !b.label.equals(a.label)
                    || b.retired != a.retired) {
                return false;
            }
        }
        return true;
    }

    /** Drops the cache so the next load reads the file again. */
    public void invalidate() {
        cache = null;
    }

    /** The time of the last failed disk write, or 0. */
    public long getChangedAt() {
        return changedAt;
    }

    private void runAsync(Runnable task) {
        // Once the executor has stopped, the write runs on the caller's thread and any failure is
        // swallowed.
        if (!executor.isShutdown()) {
            try {
                executor.execute(task);
                return;
            } catch (RejectedExecutionException ignored) {
                // A stopped executor falls through to a direct run.
            }
        }
        try {
            task.run();
        } catch (Throwable ignored) {
            // A write after shutdown fails quietly.
        }
    }

    /** Waits, up to the timeout, for the queued writes to finish. */
    public void waitForQueue(long timeoutMillis) {
        try {
            // An empty task queued behind the writes completes only after they do, because there
            // is one writer thread. A timeout or error is ignored.
            executor.submit(() -> {
            }).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            // A queue that does not drain in time is left to finish.
        }
    }

    /** Drains the queued writes, then stops the writer with bounded
     * waits. */
    public void shutdown() {
        // In the worst case shutdown waits about 5 s: 2 s for the queue, 2 s for termination and 1
        // s for the join.
        waitForQueue(2_000L);
        executor.shutdown();
        try {
            executor.awaitTermination(2_000L,
                    TimeUnit.MILLISECONDS);
            // Give a still-running writer a last bounded wait, unless the
            // caller is that writer itself.
            Thread wedged = worker;
            // Joining its own thread would wait out the whole timeout for nothing.
            if (wedged != null && wedged != Thread.currentThread()) {
                wedged.join(1_000L);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** A lowercase base-36 id from the clock and a random suffix. */
    public static String generateId() {
        // The suffix is 0 to 1295 (36 × 36), so it is one or two base-36 digits; "zz" is 1295.
        return Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
    }
}
