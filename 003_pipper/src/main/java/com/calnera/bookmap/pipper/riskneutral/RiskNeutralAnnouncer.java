package com.calnera.bookmap.pipper.riskneutral;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Turns per-key risk-neutral edges into at most one spoken sentence each,
 * after a short pause.
 *
 * <p>The pause is measured from the LAST edge of any key, not the first.
 * Everything here runs on the EDT. The spoken status is decided from the
 * tracker's state at fire time.
 */
public final class RiskNeutralAnnouncer implements AutoCloseable {

    /** Pause before speaking. */
    public static final int DELAY_MS = 1500;

    private final Function<String, RnTracker> edgeOf;
    private final BiConsumer<String, RnTracker.RnStatus> speak;
    /**
     * Insertion order makes a flush speak keys in the order they were first reported. The value is
     * true when that first edge was LOST.
     */
    private final Map<String, Boolean> pending = new LinkedHashMap<>();
    private Timer timer;
    private boolean closed;

    /**
     * @param edgeOf current tracker record; null means nothing is spoken
     *               for the key
     * @param speak  receives the key and the status to speak, on the EDT
     */
    public RiskNeutralAnnouncer(Function<String, RnTracker> edgeOf,
                                BiConsumer<String, RnTracker.RnStatus> speak) {
        if (edgeOf == null || speak == null) throw new IllegalArgumentException("edgeOf/speak");
        this.edgeOf = edgeOf;
        this.speak = speak;
    }

    /**
     * Records an edge for a key and restarts the pause.
     */
    public void report(String key, RnTracker.RnStatus status) {
        // NONE is never queued, so it cannot start or restart the pause.
        if (key == null || status == null || status == RnTracker.RnStatus.NONE) return;
        // Calls from other threads are re-posted, so pending and the timer are only touched on the
        // EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> report(key, status));
            return;
        }
        // Checked after the hop, since close may run between the post and this call.
        if (closed) return;
        // The first status reported for a key since the last flush is its direction.
        pending.putIfAbsent(key, status == RnTracker.RnStatus.LOST);
        if (timer == null) {
            // One non-repeating timer. restart() below moves its deadline to DELAY_MS after the
            // latest report.
            timer = new Timer(DELAY_MS, e -> flushPending());
            timer.setRepeats(false);
        }
        timer.restart();
    }

    /** Speaks the current edge of each pending key. */
    public void flushPending() {
        if (timer != null) timer.stop();
        // Copy then clear: a report made from inside speak goes into the next batch instead of
        // changing the map being iterated.
        Map<String, Boolean> snapshot = new LinkedHashMap<>(pending);
        pending.clear();
        // Pending keys are cleared even when closed, so a reopened flow cannot speak them.
        if (closed) return;
        for (Map.Entry<String, Boolean> e : snapshot.entrySet()) {
            RnTracker edge = edgeOf.apply(e.getKey());
            RnTracker.RnStatus s = decide(e.getValue(), edge);
            if (s != RnTracker.RnStatus.NONE) speak.accept(e.getKey(), s);
        }
    }

    /**
     * Pure rule: what to speak when the pause ends, given whether the
     * pending edge started as a loss of neutrality. A reach speaks only when
     * the tracker is armed now; a loss speaks only when it is lost now.
     */
    public static RnTracker.RnStatus decide(boolean departedFromReached, RnTracker edge) {
        // A missing tracker record silences the key, whichever direction it started in.
        if (edge == null) return RnTracker.RnStatus.NONE;
        if (!departedFromReached && edge.armed) return RnTracker.RnStatus.REACHED;
        if (departedFromReached && edge.lost) return RnTracker.RnStatus.LOST;
        return RnTracker.RnStatus.NONE;
    }

    /** Stops the timer and forgets pending keys; nothing is spoken afterwards. */
    @Override
    public void close() {
        closed = true;
        if (timer != null) timer.stop();
        // After close, report returns early, so no new timer is created.
        timer = null;
        pending.clear();
    }
}
