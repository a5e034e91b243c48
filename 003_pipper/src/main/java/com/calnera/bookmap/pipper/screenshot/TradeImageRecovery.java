/*
 * Builds undoable changes to the capture-image references stored on trades, working through a
 * caller-supplied TradeStore. Each planning method loads every trade while holding the store's
 * lock. It compares a trade's current reference with a new one and encodes each changed trade as a
 * JSON record of id, mode, before and after. buildRecovery checks those records again and wraps
 * them in a RecycleBin.PendingChange. Its apply and undo reload the trades, merge capture lists
 * and collect snapshots as warnings. Planning, apply and undo refuse to run on the Swing event
 * dispatch thread.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ImageAssociations;
import com.calnera.bookmap.pipper.json.JsonFiles;
import com.calnera.bookmap.pipper.json.TradeJson;

/** Recoverable screenshot-reference changes for stored trades. */
public final class TradeImageRecovery<T> {

    /**
     * Every call this class makes to loadAll, beforeRef, withRef, isValid and snapshot happens
     * inside synchronized (lock()). beforeRef is read as the trade's current capture JSON.
     */
    public interface TradeStore<T> {
        Object lock();
        List<T> loadAll() throws IOException;
        String idOf(T trade);
        String modeOf(T trade);
        String beforeRef(T trade);
        /**
         * planFromNote compares this result with beforeRef. A difference makes the trade part of
         * the change, with this value as its after side.
         */
        String renderRef(T trade, String encoded);
        /**
         * apply calls this only when the merged capture JSON differs from the current reference.
         */
        T withRef(T trade, String ref) throws IOException;
        boolean isValid(T trade);
        /**
         * The strings returned here become the warnings list of the pending change after apply or
         * undo.
         */
        String snapshot(T trade);
    }

    /**
     * readReferenceRows skips lines that are blank after trimming; every other line must parse.
     */
    @FunctionalInterface
    public interface RowReader {
        List<String> read(Path file) throws IOException;
    }

    /**
     * Shared by planning and by every PendingChange this instance builds; its lock object
     * serialises them.
     */
    private final TradeStore<T> store;

    /**
     * Reads the trade rows of all files; rows of mode {@code replay} must be in
     * {@code activeFile} and all other rows elsewhere.
     */
    public static <R> List<R> readReferenceRows(List<Path> files, Path activeFile,
                                                RowReader reader,
                                                Function<String, R> parser,
                                                Function<R, String> encoder,
                                                Function<R, String> modeOf)
            throws IOException {
        // Rows are checked one file at a time, in file order. The first bad row aborts the whole
        // read with an IOException, so no partial list is returned.
        ArrayList<R> refs = new ArrayList<R>();
        for (Path file : files) {
            for (String line : reader.read(file)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                R ref = parser.apply(line);
                // Fails when parsing gave null or when the row's placement is wrong. For example,
                // a "live" row inside activeFile gives false != true and throws, as does a
                // "replay" row in any other file.
                if (ref == null || "replay".equals(modeOf.apply(ref))
                        != file.equals(activeFile)) {
                    throw new IOException("Unreadable or misplaced trade rows were preserved");
                }
                // The raw line is compared with the parsed row after re-encoding it. The canonical
                // map shows which fields survive the parser/encoder round trip.
                Map<String, String> source = TradeJson.parseTradeObject(line);
                Map<String, String> canonical =
                        TradeJson.parseTradeObject(encoder.apply(ref));
                // An empty map means the object parser could read no fields from the line.
                if (source.isEmpty()) {
                    throw new IOException("Unsupported trade fields were preserved; "
                            + "the image reference was not changed");
                }
                // When the raw fields fail the subset check against the canonical ones, a row with
                // no images field, or only [] after trimming, is left out of the result. A row
                // that carries images aborts instead.
                if (!TradeJson.isSubset(source, canonical)) {
                    String shots = source.get("images");
                    if (shots == null || shots.trim().equals("[]")) {
                        continue;
                    }
                    throw new IOException("Unsupported trade fields were preserved; "
                            + "the image reference was not changed");
                }
                // The raw images text, trimmed, must equal the canonical images value exactly. If
                // the canonical map has no images entry, any present array fails and throws.
                String imageArray = source.get("images");
                if (imageArray != null && !imageArray.trim().equals(
                        canonical.get("images"))) {
                    throw new IOException("Unsupported image metadata was preserved");
                }
                refs.add(ref);
            }
        }
        return refs;
    }

    /**
     * A null store fails at once with NullPointerException.
     */
    public TradeImageRecovery(TradeStore<T> store) {
        this.store = Objects.requireNonNull(store);
    }

    /**
     * A trade goes into the plan only when beforeRef and renderRef(trade, replacementNote) differ.
     * If no trade changes, the change has no entries, and apply returns true without touching the
     * store.
     */
    public RecycleBin.PendingChange planFromNote(String replacementNote) throws IOException {
        requireWorkerThread();
        List<String> recovery = new ArrayList<String>();
        synchronized (store.lock()) {
            for (T trade : loadTrades()) {
                String before = store.beforeRef(trade);
                String after = store.renderRef(trade, replacementNote);
                if (!Objects.equals(before, after)) {
                    recovery.add(encodeRecord(store.idOf(trade), store.modeOf(trade),
                            before, after));
                }
            }
        }
        // Built through the same path as saved data, so records made here must pass the same
        // canonical-form and duplicate-id checks.
        return restoreRecovery(recovery);
    }

    public RecycleBin.PendingChange planRelocation(Map<Path, Path> relocation)
            throws IOException {
        requireWorkerThread();
        // Normalised before use, so relocation keys match capture paths in the same absolute,
        // normalised form that buildRecovery checks against.
        Map<Path, Path> normalized = normalizeMap(relocation);
        List<String> recovery = new ArrayList<String>();
        synchronized (store.lock()) {
            for (T trade : loadTrades()) {
                String before = store.beforeRef(trade);
                // The after side is the before captures with each relocated path swapped.
                // buildRecovery later requires exactly this equality for every record.
                String after = relocateReferences(before, normalized);
                if (!Objects.equals(before, after)) {
                    recovery.add(encodeRecord(store.idOf(trade), store.modeOf(trade),
                            before, after));
                }
            }
        }
        return buildRecovery(recovery, normalized);
    }

    /** Recreates a staged recovery and rejects it unless both fingerprints match. */
    public RecycleBin.PendingChange verifyRecovery(Map<Path, Path> relocation,
                                                 List<String> encodedRecords,
                                                 String expectedBefore,
                                                 String expectedAfter)
            throws IOException {
        // Titles and descriptions are SHA-256 fingerprints of the before and after sides. Any
        // change to a record, the order of records or the map that alters a side fails the
        // comparison.
        RecycleBin.PendingChange recovery =
                buildRecovery(encodedRecords, normalizeMap(relocation));
        if (!recovery.getTitle().equals(expectedBefore)
                || !recovery.getDescription().equals(expectedAfter)) {
            throw new IOException("The trade image relocation recovery "
                    + "fingerprints do not match");
        }
        return recovery;
    }

    /**
     * Builds a recovery from old single-image references, each given as the
     * trade id, a tab and the image array.
     */
    public RecycleBin.PendingChange recoverOldReferences(Path target,
                                                       List<String> oldReferences)
            throws IOException {
        // Each old reference is added to its trade's current captures. The record's before is the
        // combined list and its after is the trade's current reference.
        requireWorkerThread();
        Map<String, T> trades = new LinkedHashMap<String, T>();
        Map<String, List<CaptureRecord>> affected =
                new LinkedHashMap<String, List<CaptureRecord>>();
        synchronized (store.lock()) {
            for (T trade : loadTrades()) {
                trades.put(store.idOf(trade), trade);
            }
            for (String reference : oldReferences) {
                int tab = reference.indexOf('\t');
                // The tab must sit at index 1 or later. A missing tab (-1) or an empty id (0) is
                // rejected; for "t7\t[...]" the tab is at 2 and the id is "t7".
                if (tab < 1) {
                    throw new IOException("Unreadable old trade image reference");
                }
                String id = reference.substring(0, tab);
                String legacy = reference.substring(tab + 1);
                T trade = trades.get(id);
                if (trade == null) {
                    throw new IOException("The old image's trade is unavailable");
                }
                TradeJson.parseTradeObject("{\"shots\":" + legacy + "}");
                List<String> array = TradeJson.parseArray(legacy);
                List<CaptureRecord> captures = CaptureRecord.fromJson(legacy);
                // Exactly one element must come from both the generic array parse and the capture
                // parse; a null capture list also fails.
                if (array.size() != 1 || captures == null || captures.size() != 1) {
                    throw new IOException("Ambiguous old trade image reference");
                }
                CaptureRecord capture = captures.get(0);
                // The single capture is re-encoded, and every raw field must reappear unchanged in
                // that form. Fields the capture model would drop are refused, as is any capture
                // whose path is not target.
                String normalized = TradeJson.parseArray(CaptureRecord.toJson(
                        Collections.singletonList(capture))).get(0);
                if (!CaptureRecord.isSamePath(capture.path, target.toString())
                        || !TradeJson.parseTradeObject(normalized).entrySet()
                        .containsAll(TradeJson.parseTradeObject(array.get(0)).entrySet())) {
                    throw new IOException("Unsupported old trade image metadata was preserved");
                }
                // A trade's list is seeded once from its current captures. Later references to the
                // same id add to it, and LinkedHashMap keeps the first-seen order of trades.
                List<CaptureRecord> target_trade = affected.get(id);
                if (target_trade == null) {
                    target_trade = new ArrayList<CaptureRecord>();
                    List<CaptureRecord> existing =
                            CaptureRecord.fromJson(store.beforeRef(trade));
                    if (existing != null) {
                        target_trade.addAll(existing);
                    }
                    affected.put(id, target_trade);
                }
                boolean duplicate = false;
                // Matching runs against both the trade's existing captures and earlier old
                // references, so the same image is added only once.
                for (CaptureRecord existing : target_trade) {
                    if (CaptureRecord.isSameCapture(existing, capture)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    target_trade.add(capture);
                }
            }
            List<String> recovery = new ArrayList<String>();
            for (Map.Entry<String, List<CaptureRecord>> pair
                    : affected.entrySet()) {
                T trade = trades.get(pair.getKey());
                // before is the rebuilt list and after is the unchanged current reference.
                recovery.add(encodeRecord(store.idOf(trade), store.modeOf(trade),
                        CaptureRecord.toJson(pair.getValue()), store.beforeRef(trade)));
            }
            return restoreRecovery(recovery);
        }
    }

    public RecycleBin.PendingChange restoreRecovery(List<String> encodedRecords)
            throws IOException {
        // An empty map turns off both the relocation check in buildRecovery and the path rewriting
        // in apply.
        return buildRecovery(encodedRecords, Collections.<Path, Path>emptyMap());
    }

    private RecycleBin.PendingChange buildRecovery(List<String> encodedRecords,
                                                 Map<Path, Path> relocation)
            throws IOException {
        // Copied, so later edits to the caller's list change neither the checked entries nor
        // getPaths.
        final List<String> raw =
                Collections.unmodifiableList(new ArrayList<String>(encodedRecords));
        final List<RecoveryEntry> entries = new ArrayList<RecoveryEntry>();
        Set<String> keys = new HashSet<String>();
        Set<String> ids = new HashSet<String>();
        for (String source : raw) {
            RecoveryEntry entry = new RecoveryEntry(
                    JsonFiles.readStringField(source, "id"),
                    JsonFiles.readStringField(source, "mode"),
                    JsonFiles.readStringField(source, "before"),
                    JsonFiles.readStringField(source, "after"));
            // Each record must be byte-for-byte what encodeRecord produces from its own fields, so
            // extra keys, another key order or other spacing are refused. An id may appear only
            // once, whatever its mode.
            if (!encodeRecord(entry.id, entry.mode, entry.before, entry.after)
                    .equals(source) || !keys.add(entry.key())
                    || !ids.add(entry.id)) {
                throw new IOException("Ambiguous trade image recovery data");
            }
            // With a relocation map, each record's after must equal its before with the map
            // applied.
            if (!relocation.isEmpty()
                    && !relocateReferences(entry.before, relocation).equals(entry.after)) {
                throw new IOException("The trade image relocation map does not match "
                        + "its saved references");
            }
            entries.add(entry);
        }
        return new RecycleBin.PendingChange() {
            // Stays empty until apply or undo has run; each run replaces it.
            private List<String> recovered = Collections.emptyList();

            @Override public String getId() {
                return "trades";
            }

            @Override public List<String> getPaths() {
                return raw;
            }

            // Computed on every call from the validated entries, so it always matches what
            // verifyRecovery compares.
            @Override public String getTitle() {
                return fingerprint(entries, false);
            }

            @Override public String getDescription() {
                return fingerprint(entries, true);
            }

            @Override public List<String> getWarnings() {
                return recovered;
            }

            @Override public boolean applyChange() {
                // applyChange passes true and undoChange passes false. The flag only picks the
                // order of the two capture lists given to merge.
                return apply(true);
            }

            @Override public boolean undoChange() {
                return apply(false);
            }

            // Failures are recorded per entry. A missing trade, an exception or an invalid result
            // clears the return value, but the remaining entries are still processed.
            private boolean apply(boolean undo) {
                requireWorkerThread();
                boolean restored = true;
                List<String> next = new ArrayList<String>();
                synchronized (store.lock()) {
                    for (RecoveryEntry entry : entries) {
                        try {
                            // Trades are reloaded for each entry, and the match needs both id and
                            // mode.
                            T trade = findTrade(loadTrades(), entry);
                            String current = store.beforeRef(trade);
                            String expected = undo ? entry.before : entry.after;
                            String replacement = undo ? entry.after : entry.before;
                            List<CaptureRecord> oldCaptures =
                                    CaptureRecord.fromJson(entry.before);
                            List<CaptureRecord> expectedCaptures =
                                    CaptureRecord.fromJson(entry.after);
                            List<CaptureRecord> actualCaptures =
                                    CaptureRecord.fromJson(current);
                            // With a relocation map, the after captures and the current captures
                            // are first passed through ImageAssociations, using the before
                            // captures and the map.
                            if (!relocation.isEmpty()) {
                                expectedCaptures = ImageAssociations.relocate(
                                        oldCaptures, expectedCaptures, relocation);
                                actualCaptures = ImageAssociations.applyRelocations(
                                        oldCaptures, actualCaptures, relocation);
                            }
                            // With true, the before captures are passed second and the after
                            // captures third; with false they are swapped.
                            List<CaptureRecord> merged = ImageAssociations.merge(
                                    actualCaptures,
                                    undo ? oldCaptures : expectedCaptures,
                                    undo ? expectedCaptures : oldCaptures);
                            String updatedRef = CaptureRecord.toJson(merged);
                            // Writing is skipped when the merged JSON already equals the stored
                            // reference.
                            T updated = Objects.equals(current, updatedRef) ? trade
                                    : store.withRef(trade, updatedRef);
                            if (!store.isValid(updated)) {
                                restored = false;
                                continue;
                            }
                            next.add(store.snapshot(updated));
                        } catch (Exception ex) {
                            restored = false;
                        }
                    }
                }
                // Holds snapshots only for the entries that succeeded, in entry order.
                recovered = Collections.unmodifiableList(next);
                return restored;
            }
        };
    }

    private static Map<Path, Path> normalizeMap(Map<Path, Path> relocation)
            throws IOException {
        // A null map is an error, not an empty relocation.
        if (relocation == null) {
            throw new IOException("The image relocation map is missing");
        }
        Map<Path, Path> normalized = new LinkedHashMap<Path, Path>();
        for (Map.Entry<Path, Path> entry : relocation.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new IOException("The image relocation map is incomplete");
            }
            Path old = entry.getKey().toAbsolutePath().normalize();
            Path current = entry.getValue().toAbsolutePath().normalize();
            // Pairs whose two paths are the same are dropped. A later pair is rejected if it
            // repeats an earlier source or target: with a.png to b.png and c.png to b.png, the
            // second pair throws.
            if (CaptureRecord.isSamePath(old.toString(), current.toString())) {
                continue;
            }
            for (Map.Entry<Path, Path> other : normalized.entrySet()) {
                if (CaptureRecord.isSamePath(other.getKey().toString(), old.toString())
                        || CaptureRecord.isSamePath(other.getValue().toString(),
                                current.toString())) {
                    throw new IOException("The image relocation map is ambiguous");
                }
            }
            normalized.put(old, current);
        }
        return Collections.unmodifiableMap(normalized);
    }

    private static String relocateReferences(String encoded, Map<Path, Path> relocation) {
        // A null parse result yields the JSON of an empty list. Each capture takes the first map
        // entry whose key matches its path.
        List<CaptureRecord> captures = CaptureRecord.fromJson(encoded);
        List<CaptureRecord> rewritten = new ArrayList<CaptureRecord>();
        if (captures != null) {
            for (CaptureRecord capture : captures) {
                CaptureRecord next = capture;
                for (Map.Entry<Path, Path> entry : relocation.entrySet()) {
                    if (CaptureRecord.isSamePath(capture.path, entry.getKey().toString())) {
                        next = CaptureRecord.withPath(
                                capture, entry.getValue().toString());
                        break;
                    }
                }
                rewritten.add(next);
            }
        }
        return CaptureRecord.toJson(rewritten);
    }

    private List<T> loadTrades() throws IOException {
        List<T> trades = store.loadAll();
        Set<String> ids = new HashSet<String>();
        for (T trade : trades) {
            // Null trades, missing ids or modes, and any repeated id, even in another mode, stop
            // loading with an IOException.
            if (trade == null || store.idOf(trade) == null
                    || store.modeOf(trade) == null
                    || !ids.add(store.idOf(trade))) {
                throw new IOException("Unreadable or duplicate trade rows were preserved");
            }
        }
        return trades;
    }

    private T findTrade(List<T> trades, RecoveryEntry entry) throws IOException {
        for (T trade : trades) {
            if (entry.id.equals(store.idOf(trade))
                    && entry.mode.equals(store.modeOf(trade))) {
                return trade;
            }
        }
        // Inside apply this exception only marks the entry as failed.
        throw new IOException("A referenced trade is unavailable; recovery was retained");
    }

    private static String encodeRecord(String id, String mode, String before, String after) {
        // The fixed key order id, mode, before, after is the exact form buildRecovery requires
        // when it re-encodes records.
        return "{\"id\":" + JsonFiles.quote(id)
                + ",\"mode\":" + JsonFiles.quote(mode)
                + ",\"before\":" + JsonFiles.quote(before)
                + ",\"after\":" + JsonFiles.quote(after) + '}';
    }

    private static String fingerprint(List<RecoveryEntry> entries, boolean useAfter) {
        StringBuilder text = new StringBuilder();
        for (RecoveryEntry entry : entries) {
            // Both fields of each line are set to the same side, so the hash covers only ids,
            // modes, one side and the entry order.
            text.append(encodeRecord(entry.id, entry.mode, useAfter ? entry.after : entry.before,
                    useAfter ? entry.after : entry.before)).append('\n');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff gives values 0 to 255, so each byte prints as two lowercase
                // hex digits and the digest becomes 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void requireWorkerThread() {
        // Planning, apply and undo call this. readReferenceRows, verifyRecovery and
        // restoreRecovery never do.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Trade image I/O requires the existing image worker");
        }
    }

    private static final class RecoveryEntry {
        final String id;
        final String mode;
        final String before;
        final String after;

        RecoveryEntry(String id, String mode, String before, String after)
                throws IOException {
            // Empty before or after strings get past this null check but must still pass the
            // canonical check that follows.
            if (id == null || id.isEmpty() || mode == null || mode.isEmpty()
                    || before == null || after == null) {
                throw new IOException("Incomplete trade image recovery data");
            }
            // Both sides must already be in the exact form CaptureRecord.toJson gives after a
            // parse, so other spacing or field order is rejected.
            if (!before.equals(CaptureRecord.toJson(CaptureRecord.fromJson(before)))
                    || !after.equals(CaptureRecord.toJson(CaptureRecord.fromJson(after)))) {
                throw new IOException("Unsupported trade image recovery data was preserved");
            }
            this.id = id;
            this.mode = mode;
            this.before = before;
            this.after = after;
        }

        String key() {
            // Mode and id are joined with a newline, the same pair that findTrade matches.
            return mode + '\n' + id;
        }
    }
}
