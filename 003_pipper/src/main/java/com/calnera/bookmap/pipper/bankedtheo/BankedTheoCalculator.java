/*
 * Runs Banked Theo calculations against a CalcSource and hands the callback either a result or an
 * unavailable placeholder. Each calculate bumps a generation counter and closes the previous feed,
 * so older requests' work is cancelled and their callbacks dropped. The work starts at once when
 * the source was seen ready with the same key and version, and otherwise waits for the source's
 * notification. The result is delivered only if capture and source stayed unchanged.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import com.calnera.bookmap.pipper.bankedtheo.BankedTheo.ContractBank;
import com.calnera.bookmap.pipper.journal.JournalExporter;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

public final class BankedTheoCalculator implements AutoCloseable {
    public interface CalcSource {
        Object getKey();
        long getVersion();
        boolean isReady();
        void subscribe(java.util.function.Consumer<Boolean> ready, java.util.function.Consumer<String> failed);
        JournalExporter openFeed();
        CalcSnapshot capture(String mode, String instrument, java.time.LocalDate exitDate);
        ContractBank toTrade(Object entry, boolean closed);
    }

    public interface CalcSnapshot {
        java.util.List<ContractBank> getTrades();
        boolean isComplete();
        boolean isExact();
        long getAsOf();
    }

    private final CalcSource source;
    private JournalExporter feed;
    // Bumped on every new request so callbacks of older requests are ignored.
    private volatile long generation; private volatile boolean closed;
    /**
     * Key, version and readiness recorded at the last ready notification. The key is compared by
     * identity.
     */
    private Object lastKey; private long lastVersion; private boolean lastReady;
    private static final class PendingResult { final BankedTheo result; final JournalExporter.CaptureContext fill; PendingResult(BankedTheo r, JournalExporter.CaptureContext f){result=r;fill=f;} }

    public BankedTheoCalculator(CalcSource source) { this.source = Objects.requireNonNull(source); }

    public void calculate(String mode, String instrument, java.time.LocalDate exitDate, Consumer<BankedTheo> callback) {
        if (closed) return; invalidate(); final long g = generation;
        Runnable compute = () -> { if (!closed && g == generation) calculateAt(mode, instrument, exitDate, callback, g); };
        // The fast path needs the same key object, the same version and a ready source, and then
        // runs synchronously on the caller's thread. Failures the source reports become an
        // unavailable result with a mapped message.
        if (lastKey != null && lastKey == source.getKey() && lastVersion == source.getVersion() && source.isReady()) compute.run(); else source.subscribe(ready -> { if (!closed && g == generation) { lastReady=Boolean.TRUE.equals(ready); lastKey=source.getKey(); lastVersion=source.getVersion(); compute.run();}}, error->deliver(mode,instrument,exitDate,callback,g,unavailableMessage(error)));
    }

    private void calculateAt(String mode, String instrument, java.time.LocalDate exitDate, Consumer<BankedTheo> callback, long g) {
        CalcSnapshot snapshot = source.capture(mode, instrument, exitDate);
        // Copied now so the delivery check compares against the state this run started from.
        boolean ready = lastReady; Object key = lastKey; long version = lastVersion;
        // Kept in a field so that a later request or close can close it.
        feed = source.openFeed();
        feed.startExportWith(image -> {
            checkSource(g, image.state, snapshot);
            java.util.List<ContractBank> contracts = new java.util.ArrayList<>();
            // Leading payloads become closed rows and middle payloads open rows, ahead of the
            // snapshot's trades. Since create keeps the first row per key unless a closed row
            // replaces an open one, this order decides which duplicate is used.
            for (Object fill : image.leadingPayloads) {
                if (closed || g != generation || !image.state.isValid()) throw new CancellationException("Calculator source changed");
                ContractBank row = source.toTrade(fill, true); if (row != null) contracts.add(row);
            }
            for (Object fill : image.middlePayloads) {
                if (closed || g != generation || !image.state.isValid()) throw new CancellationException("Calculator source changed");
                ContractBank row = source.toTrade(fill, false); if (row != null) contracts.add(row);
            }
            contracts.addAll(snapshot.getTrades());
            // Completeness requires both readiness and an exact snapshot. The supplier lets create
            // abort mid-sum once the request is stale or the capture is invalid.
            BankedTheo result = BankedTheo.create(mode, instrument, exitDate, contracts, ready && snapshot.isExact(), snapshot.getAsOf(), () -> closed || g != generation || !image.state.isValid());
            checkSource(g, image.state, snapshot);
            return new PendingResult(result, image.state);
        }, pending -> {
            if (closed || g != generation) return;
            // A result is delivered only if the capture is still valid, the snapshot is complete,
            // and the source key and version are unchanged since the run began.
            if (!pending.fill.isValid() || !snapshot.isComplete() || key != source.getKey() || version != source.getVersion()) {
                failChanged(mode,instrument,exitDate,callback,g); return;
            }
            callback.accept(pending.result);
        }, error->deliver(mode,instrument,exitDate,callback,g,unavailableMessage(error)), () -> closed || g != generation);
    }

    private void checkSource(long g, JournalExporter.CaptureContext fill, CalcSnapshot snapshot) {
        if (closed || g != generation || !fill.isValid() || !snapshot.isComplete()) throw new CancellationException("Calculator source changed");
    }

    private void failChanged(String mode, String instrument, java.time.LocalDate exitDate, Consumer<BankedTheo> callback, long g) {
        deliver(mode,instrument,exitDate,callback,g,"Source changed while Banked Theo was calculated. Refresh to retry; manual/demo remains available.");
    }
    private void deliver(String mode, String instrument, java.time.LocalDate exitDate, Consumer<BankedTheo> callback, long g, String message) {
        if (!closed && g == generation) callback.accept(BankedTheo.unavailable(mode,instrument,exitDate,message));
    }

    private static String unavailableMessage(String error) {
        // Matching is case-insensitive and checked in order, so text containing both busy and
        // limit gives the waiting message. Null gets the generic message.
        String key=error==null?"":error.toLowerCase(Locale.ROOT);
        if(key.contains("occupied")||key.contains("busy")) return "Banked Theo is waiting for the shared worker. Refresh to retry; manual/demo remains available.";
        if(key.contains("limit")) return "The recorded capture exceeds supported limits. Automatic Banked Theo is unavailable; use a deliberate manual/demo bank.";
        return "Banked Theo could not be captured from the current Trade Log. Refresh to retry; manual/demo remains available.";
    }

    private void invalidate() { generation++; if (feed != null) feed.close(); feed = null; }
    @Override public void close() { closed = true; invalidate(); }
}
