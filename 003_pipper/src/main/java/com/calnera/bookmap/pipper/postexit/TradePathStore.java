/*
 * Saves trade delta series to disk as compressed, sealed .ptp files and loads them back after
 * strict checks. Callers turn a stop plan into a pipe-separated record with toRecord and pass it
 * to enqueue. A lazily started daemon worker then encodes, deflates and seals the snapshot, and
 * reports a final record carrying the file hash through the HashListener. The in-memory queue and
 * its counters are guarded by queueLock. Every file operation, including the worker's write,
 * deletes and listings, is serialized on the process-wide FILE_LOCK. Loading checks the record,
 * the file size, the optional hash and the decoded header before any points are returned.
 */
package com.calnera.bookmap.pipper.postexit;

import com.calnera.bookmap.pipper.postexit.DeltaSeriesBuilder.DeltaSeries;
import com.calnera.bookmap.pipper.postexit.StopRules.StopPlan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Persists delta series as deflated, sealed .ptp files, written by a background worker thread.
 */
public final class TradePathStore {
    /**
     * Used when the constructor receives a null directory.
     */
    public static final Path DEFAULT_DIR = Paths.get(System.getProperty("user.home"), ".pipper", "trade-paths");
    /**
     * Static, so file operations from every store instance in the process are serialized against
     * each other, not just within one instance.
     */
    public static final Object FILE_LOCK = new Object();
    public static final String PATH_SUFFIX = ".ptp";
    public static final String KEY_SUFFIX = ".key";

    /**
     * Cap on waiting jobs plus jobs currently being persisted.
     */
    static final int MAX_QUEUED = 16;
    /**
     * 64 << 20 is 67,108,864 bytes of estimated snapshot memory, counted from enqueue until the
     * worker finishes that job.
     */
    static final long MAX_QUEUED_BYTES = 64L << 20;

    public interface HashListener { void hashed(String bookId, String traceId, String hash); }

    private static final class PendingJob {
        final String bookId;
        final String traceId;
        final String record;
        final DeltaSeries paths;
        /**
         * Captured once at construction so the exact amount added to queuedBytes is later
         * subtracted.
         */
        final long cost;

        PendingJob(String bookId, String traceId, String record, DeltaSeries paths) {
            this.bookId = bookId;
            this.traceId = traceId;
            this.record = record;
            this.paths = paths;
            this.cost = paths.getMemoryBytes();
        }
    }

    private final Path dir;
    private final HashListener listener;
    private final Object queueLock = new Object();
    private final ArrayDeque<PendingJob> queue = new ArrayDeque<>();
    /**
     * inFlight, queuedBytes and workerThread are read and written only while holding queueLock.
     */
    private int inFlight;
    private long queuedBytes;
    /**
     * Volatile because loadPaths and the cancel supplier read it without taking queueLock.
     */
    private volatile boolean stopped;
    private Thread workerThread;

    public TradePathStore(Path dir, HashListener listener) {
        this.dir = dir == null ? DEFAULT_DIR : dir;
        // A null listener becomes a no-op, so the worker can call it without a null check.
        this.listener = listener == null ? (book, trace, hash) -> { } : listener;
    }

    /** Short public filename id. The full public filename is {@code <id>.ptp}. */
    public static String shortHash(String traceId) {
        // A null trace id is hashed as the empty string instead of failing.
        String safeTrace = traceId == null ? "" : traceId;
        byte[] sha = SavedPathCodec.sha256(safeTrace.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 32 hex characters, which is 128 of the 256 digest bits, matching the
        // 32-hex pattern that the loaders require.
        return SavedPathCodec.toHex(sha).substring(0, 32);
    }

    public String toRecord(String traceId, StopPlan stopPlan) {
        if (stopPlan == null || stopPlan.getSnapshot() == null || traceId == null) return null;
        DeltaSeries s = stopPlan.getSnapshot();
        // Gives e.g. "P1|<32 hex>|-|250|T" for a 250-point overflowed snapshot; the "-" hash field
        // is replaced once the worker has written the file.
        return "P1|" + shortHash(traceId) + "|-|" + s.getSize() + "|" + (s.isOverflowed() ? "T" : "C");
    }

    public boolean enqueue(String bookId, String traceId, String record, StopPlan stopPlan) {
        // Returns false instead of throwing, so callers must treat false as "not saved".
        if (stopPlan == null || stopPlan.getSnapshot() == null || bookId == null || record == null) return false;
        PendingJob job = new PendingJob(bookId, traceId, record, stopPlan.getSnapshot());
        synchronized (queueLock) {
            // Jobs in flight count toward the limit, so with one job persisting only 15 more can
            // wait. A job is also rejected when its cost would push the total over 64 MiB, or
            // after shutdown.
            if (stopped || inFlight + queue.size() >= MAX_QUEUED
                    || queuedBytes + job.cost > MAX_QUEUED_BYTES) {
                return false;
            }
            queue.addLast(job);
            queuedBytes += job.cost;
            // The worker exits after 30 s idle and nulls this field, so a new thread is started
            // whenever none is alive.
            if (workerThread == null || !workerThread.isAlive()) {
                workerThread = new Thread(this::drainQueue, "pipper-trade-paths");
                workerThread.setDaemon(true);
                workerThread.start();
            }
            // Wakes an idle worker that is waiting in drainQueue.
            queueLock.notifyAll();
            return true;
        }
    }

    private void drainQueue() {
        while (true) {
            PendingJob job;
            synchronized (queueLock) {
                // The idle deadline is reset each time the worker comes back for another job.
                long idleDeadline = System.currentTimeMillis() + 30000L;
                while (queue.isEmpty() && !stopped) {
                    long wait = idleDeadline - System.currentTimeMillis();
                    if (wait <= 0L) {
                        // Clearing the field under the lock lets the next enqueue see that no
                        // worker is running and start one.
                        workerThread = null;
                        return;
                    }
                    try { queueLock.wait(wait); }
                    catch (InterruptedException ex) { workerThread = null; return; }
                }
                // Reached only when stopped with nothing queued. A stopped worker still drains
                // jobs already queued until shutdown clears them.
                if (queue.isEmpty()) {
                    workerThread = null;
                    // Wakes awaitIdle and anything else waiting on queueLock.
                    queueLock.notifyAll();
                    return;
                }
                job = queue.removeFirst();
                inFlight++;
            }
            String hash = null;
            // Any failure leaves hash null, so the job is dropped silently and the listener is not
            // told.
            try { hash = persist(job); } catch (Throwable ignored) { /* fail closed */ }
            // Listener exceptions are swallowed so one bad callback cannot kill the worker loop.
            try { if (hash != null) listener.hashed(job.bookId, job.traceId, hash); } catch (Throwable ignored) { }
            synchronized (queueLock) {
                inFlight--;
                // The job's cost stays counted until it is fully persisted, so a large write in
                // progress still limits new enqueues.
                queuedBytes -= job.cost;
                // Lets awaitIdle re-check once inFlight drops.
                queueLock.notifyAll();
            }
        }
    }

    private String persist(PendingJob job) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Encoding and compression run before FILE_LOCK is taken, so this CPU work does not block
        // other file operations.
        byte[] compact = encodePaths(job.paths);
        byte[] payload = deflate(compact);
        synchronized (FILE_LOCK) {
            Map.Entry<String, byte[]> salt = SavedPathCodec.loadOrCreateSalt(dir);
            // Without a salt nothing is written and the job counts as failed.
            if (salt == null) return null;
            // Field 1 of the record is the short hash produced by toRecord.
            String base = job.record.split("\\|")[1];
            String shortId = base;
            // Avoids overwriting an existing file: for id X it tries X.ptp, then X-2.ptp, X-3.ptp,
            // and so on. These names fit the "-\d{1,6}" suffix that the loaders accept.
            for (int n = 2; Files.exists(dir.resolve(shortId + PATH_SUFFIX)); n++) shortId = base + "-" + n;
            byte[] file = SavedPathCodec.seal(payload, salt.getKey(), salt.getValue(), shortId);
            // Writing a temporary file and then atomically renaming it means a .ptp name never
            // points at a half-written file.
            Path tmp = dir.resolve(shortId + PATH_SUFFIX + ".tmp");
            SavedPathCodec.writeFile(tmp, file);
            Files.move(tmp, dir.resolve(shortId + PATH_SUFFIX), StandardCopyOption.ATOMIC_MOVE);
            String[] old = job.record.split("\\|");
            // The returned record names the file actually used and replaces "-" with the SHA-256
            // hex of the sealed bytes. The point count and the overflow flag are copied unchanged.
            return "P1|" + shortId + "|" + SavedPathCodec.toHex(SavedPathCodec.sha256(file)) + "|" + old[3] + "|" + old[4];
        }
    }


    /**
     * Hides cancellation: a stopped store or a stop during the load both yield null.
     */
    public DeltaSeries loadPaths(String record) {
        if (stopped) return null;
        try { return loadPathsCancellable(record, () -> false); }
        catch (CancellationException ex) { return null; }
    }

    public DeltaSeries loadPathsCancellable(String record, BooleanSupplier cancelRequested) {
        // A load stops when either the store shuts down or the caller asks it to.
        BooleanSupplier cancel = () -> stopped || cancelRequested != null && cancelRequested.getAsBoolean();
        try {
            SavedPathCodec.checkCancelled(cancel);
            if (record == null) return null;
            String[] p = record.split("\\|", -1);
            // Parsing with limit -1 keeps empty trailing fields, so a record with a missing field
            // fails the length check. The id pattern allows only hex digits and an optional
            // numeric suffix in the resolved filename.
            if (p.length != 5 || !"P1".equals(p[0]) || !p[1].matches("[0-9a-f]{32}(-\\d{1,6})?")) return null;
            int points = Integer.parseInt(p[3]);
            if (points < 1 || points > 1000000 || !("C".equals(p[4]) || "T".equals(p[4]))) return null;
            // "-" means the record has no file hash yet, so the hash comparison below is skipped.
            if (!"-".equals(p[2]) && !p[2].matches("[0-9a-f]{64}")) return null;
            // Each point is two varints of at most 10 bytes each, plus 16 bytes for the header.
            // For 1 point this is 36.
            long worstRaw = 16L + 20L * points;
            // Upper bound on deflated size for worstRaw input. For 1 point it is 36+0+0+0+13=49,
            // giving maxFile 146. At the 1,000,000 maximum it is 20,006,131, giving 20,006,228,
            // which fits the int cast below.
            long maxCompressed = worstRaw + (worstRaw >> 12) + (worstRaw >> 14) + (worstRaw >> 25) + 13L;
            long maxFile = 49L + maxCompressed + 48L;
            Path file = dir.resolve(p[1] + PATH_SUFFIX);
            long size = Files.size(file);
            if (size < 49L || size > maxFile) return null;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] data = new byte[(int) size];
            try (InputStream input = Files.newInputStream(file)) {
                int offset = 0;
                while (offset < data.length) {
                    SavedPathCodec.checkCancelled(cancel);
                    // Reads in chunks of at most 32 KiB so cancellation is checked between chunks,
                    // and hashes each chunk as it arrives.
                    int read = input.read(data, offset, Math.min(32_768, data.length - offset));
                    if (read < 0) return null;
                    // A zero-byte read simply retries.
                    if (read == 0) continue;
                    digest.update(data, offset, read);
                    offset += read;
                }
                SavedPathCodec.checkCancelled(cancel);
                // Any byte past the measured size means the file changed while being read, so the
                // load is rejected.
                if (input.read() != -1) return null;
            }
            if (!"-".equals(p[2]) && !SavedPathCodec.toHex(digest.digest()).equals(p[2])) return null;

            SavedPathCodec.checkCancelled(cancel);
            // Returns null if unsealing fails for this id and directory.
            byte[] compact = SavedPathCodec.unseal(data, p[1], dir, cancel);
            if (compact == null) return null;
            DeltaSeries paths = readPaths(compact, worstRaw, points, "T".equals(p[4]), cancel);
            SavedPathCodec.checkCancelled(cancel);
            return paths;
        } catch (CancellationException ex) {
            // Cancellation is rethrown so callers can tell it apart from the null returned for
            // invalid or unreadable data.
            throw ex;
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean isStopped() { return stopped; }

    /**
     * maxSize is the exact point count expected from the record, and maxRaw limits how many
     * decompressed bytes may be read.
     */
    private static DeltaSeries readPaths(byte[] compressed, long maxRaw, int maxSize, boolean expectedOverflow,
                                         BooleanSupplier cancel) throws IOException {
        Inflater inflater = new Inflater();
        try (ByteArrayInputStream source = new ByteArrayInputStream(compressed);
             InflaterInputStream raw = new InflaterInputStream(source, inflater, 16_384)) {
            BoundedStreamReader input = new BoundedStreamReader(raw, maxRaw, cancel);
            // The header must hold version 1 and exactly the count and overflow flag from the
            // record.
            if (input.readVarint() != 1L || input.readVarint() != maxSize
                    || input.readVarint() != (expectedOverflow ? 1L : 0L)) return null;
            SavedPathCodec.checkCancelled(cancel);
            int[] dx = new int[maxSize];
            int[] mtm = new int[maxSize];
            int previous = 0;
            for (int i = 0; i < maxSize; i++) {
                // Checks cancellation once every 4096 points.
                if ((i & 0xFFF) == 0) SavedPathCodec.checkCancelled(cancel);
                long gap = zigzagDecode(input.readVarint());
                long delta = zigzagDecode(input.readVarint());
                // The range check keeps previous + delta inside int, so the cast below cannot
                // wrap.
                if (gap < 0L || gap > Integer.MAX_VALUE || delta < (long) Integer.MIN_VALUE - previous
                        || delta > (long) Integer.MAX_VALUE - previous) return null;
                dx[i] = (int) gap;
                mtm[i] = (int) (previous + delta);
                previous = mtm[i];
            }
            // Rejects trailing data. There must be no decompressed byte after the last point, the
            // deflate stream must have ended, and no compressed input may remain unread.
            if (input.readByte() != -1 || !inflater.finished() || inflater.getRemaining() != 0
                    || source.available() != 0) return null;
            SavedPathCodec.checkCancelled(cancel);
            return new DeltaSeries(dx, mtm, maxSize, expectedOverflow);
        } finally {
            // Releases the inflater's native memory on every path, including early returns.
            inflater.end();
        }
    }

    public boolean deleteRecord(String record) {
        try {
            if (record == null) return false;
            String[] p = record.split("\\|", -1);
            // Uses the same id pattern as the loader, so only hex-named .ptp files in this
            // directory can be deleted.
            if (p.length != 5 || !p[1].matches("[0-9a-f]{32}(-\\d{1,6})?")) return false;
            synchronized (FILE_LOCK) { return Files.deleteIfExists(dir.resolve(p[1] + PATH_SUFFIX)); }
        } catch (Throwable t) { return false; }
    }

    public void deleteAll() {
        synchronized (FILE_LOCK) {
            // collectFiles(false) leaves salt key files in place, so only .ptp files are removed.
            for (Path p : collectFiles(false)) try { Files.deleteIfExists(p); } catch (Throwable ignored) { }
        }
    }

    public List<String> listNames() { synchronized (FILE_LOCK) { return SavedPathCodec.listSaltIds(dir); } }

    public List<Path> listFiles() {
        // Unlike deleteAll, this listing also returns the salt-*.key files.
        synchronized (FILE_LOCK) { return collectFiles(true); }
    }

    /**
     * Files that disappear or cannot be measured are skipped, not counted as failures.
     */
    public long totalSize() { long t = 0; for (Path p : listFiles()) try { t += Files.size(p); } catch (Throwable ignored) { } return t; }

    public boolean awaitIdle(long timeoutMillis) {
        // A timeout of 0 or less is raised to 1 ms.
        long deadline = System.currentTimeMillis() + Math.max(1L, timeoutMillis);
        synchronized (queueLock) {
            while (!queue.isEmpty() || inFlight > 0) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0L) return false;
                try { queueLock.wait(wait); }
                catch (InterruptedException ex) { Thread.currentThread().interrupt(); return false; }
            }
            return true;
        }
    }


    public void shutdown(long awaitMillis) {
        Thread thread;
        synchronized (queueLock) {
            stopped = true;
            // Wakes an idle worker so it sees stopped and exits if the queue is empty.
            queueLock.notifyAll();
            thread = workerThread;
        }
        try {
            // The join happens outside queueLock, because the worker needs that lock to finish.
            // Joining is skipped when shutdown runs on the worker itself.
            if (thread != null && thread != Thread.currentThread()) {
                thread.join(Math.max(1L, awaitMillis));
                // Interrupting cuts short a worker still waiting on the queue, followed by one
                // more 500 ms join.
                if (thread.isAlive()) { thread.interrupt(); thread.join(500L); }
            }
        } catch (Throwable ignored) { }
        synchronized (queueLock) {
            // Jobs the worker did not reach are discarded. inFlight is left as it is.
            queue.clear();
            queuedBytes = 0L;
        }
    }
    private List<Path> collectFiles(boolean includeSalts) {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(dir)) return files;
        try (Stream<Path> s = Files.list(dir)) {
            // Non-directory entries ending in .ptp are kept, plus salt-*.key files when
            // includeSalts is set.
            for (Path p : s.toArray(Path[]::new)) {
                String name = p.getFileName().toString();
                if (!Files.isDirectory(p) && (name.endsWith(PATH_SUFFIX)
                        || includeSalts && name.startsWith("salt-") && name.endsWith(KEY_SUFFIX))) files.add(p);
            }
        } catch (Throwable ignored) { }
        // Sorting with null uses Path's natural order, so listings come back in a fixed order.
        files.sort(null);
        return files;
    }

    static byte[] encodePaths(DeltaSeries paths) {
        // The initial capacity is only a size hint, and the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 + paths.getSize() * 3);
        writeVarint(out, 1L);
        writeVarint(out, paths.getSize());
        writeVarint(out, paths.isOverflowed() ? 1L : 0L);
        int previous = 0;
        for (int i = 0; i < paths.getSize(); i++) {
            writeVarint(out, zigzagEncode(paths.getDelta(i)));
            // Values are stored as differences from the previous point, widened to long so the
            // subtraction cannot overflow; readPaths undoes this with a running sum.
            writeVarint(out, zigzagEncode((long) paths.getValue(i) - previous));
            previous = paths.getValue(i);
        }
        return out.toByteArray();
    }

    static DeltaSeries parsePaths(byte[] bytes) {
        if (bytes == null) return null;
        int[] pos = new int[] { 0 };
        if (readVarint(bytes, pos) != 1L) return null;
        long count = readVarint(bytes, pos);
        // A truncated buffer makes readVarint throw IllegalArgumentException instead of returning
        // null.
        if (count < 1 || count > 1000000L) return null;
        boolean overflowed = readVarint(bytes, pos) == 1L;
        int[] time = new int[(int) count];
        int[] mtm = new int[(int) count];
        int previous = 0;
        for (int i = 0; i < count; i++) {
            long dt = zigzagDecode(readVarint(bytes, pos));
            long value = (long) previous + zigzagDecode(readVarint(bytes, pos));
            // The running sum is checked against int range before storing.
            if (dt < 0 || dt > Integer.MAX_VALUE || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) return null;
            time[i] = (int) dt;
            mtm[i] = (int) value;
            previous = mtm[i];
        }
        // Extra bytes after the last point cause rejection.
        if (pos[0] != bytes.length) return null;
        return new DeltaSeries(time, mtm, (int) count, overflowed);
    }

    /**
     * Maps signed to unsigned so small magnitudes stay short: 0→0, -1→1, 1→2, -2→3.
     */
    private static long zigzagEncode(long value) { return (value << 1) ^ (value >> 63); }
    /**
     * Inverse mapping, e.g. 3 → (1) ^ -1 = -2.
     */
    private static long zigzagDecode(long value) { return (value >>> 1) ^ -(value & 1L); }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Little-endian base-128 with the high bit as the continuation flag, so 300 becomes 0xAC
        // 0x02.
        while ((value & ~0x7FL) != 0) { out.write((int) ((value & 0x7F) | 0x80)); value >>>= 7; }
        out.write((int) value);
    }

    /**
     * pos is a one-element array so the caller's read position moves forward across calls.
     */
    private static long readVarint(byte[] bytes, int[] pos) {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= bytes.length) throw new IllegalArgumentException("end");
            int b = bytes[pos[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("varint");
    }

    private static final class BoundedStreamReader {
        final InputStream input;
        final long maxBytes;
        final BooleanSupplier cancel;
        long read;

        BoundedStreamReader(InputStream input, long maxBytes, BooleanSupplier cancel) {
            this.input = input;
            this.maxBytes = maxBytes;
            this.cancel = cancel;
        }

        int readByte() throws IOException {
            // Checks cancellation before the first byte and then every 16,384 bytes.
            if ((read & 0x3FFF) == 0) SavedPathCodec.checkCancelled(cancel);
            int value = input.read();
            if (value < 0) return value;
            // End of stream does not count against the limit, but each real byte does.
            if (++read > maxBytes) throw new IOException("Saved path expansion exceeds its count bound");
            return value;
        }

        long readVarint() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = readByte();
                // The tenth byte (shift 63) may only carry bit 0, so longer or wider varints are
                // rejected.
                if (b < 0 || shift == 63 && (b & 0xFE) != 0) throw new IOException("Invalid saved path varint");
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IOException("Invalid saved path varint");
        }
    }

    static byte[] deflate(byte[] input) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(input);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, input.length / 3));
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    static byte[] inflate(byte[] input, long maxBytes) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(input);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // Stops with null when the input ends before the stream does or a preset
                // dictionary is needed, since further calls would make no progress.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null;
                out.write(chunk, 0, n);
                // The limit is checked after each chunk, so the buffer can briefly hold up to one
                // chunk past maxBytes before returning null.
                if (out.size() > maxBytes) return null;
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
