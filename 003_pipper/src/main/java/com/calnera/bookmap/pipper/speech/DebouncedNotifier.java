package com.calnera.bookmap.pipper.speech;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Debounce for the risk-off notification. Requests collapse in a 400 ms
 * window per symbol, and speaking happens only after the window expires and
 * the symbol is still flat. An event whose symbol is no longer flat is
 * dropped.
 *
 * Message: a target hit in the window adds the "Target hit." prefix before
 * the risk-off phrase.
 */
public final class DebouncedNotifier implements AutoCloseable {

    /** The debounce window. */
    public static final int DEBOUNCE_MS = 400;
    /** Risk-off text when no orders are left. */
    public static final String RISK_OFF_IDLE = "Risk off. No orders active.";
    /** Risk-off text when orders are still working. */
    public static final String RISK_OFF_ACTIVE = "Risk off. Orders still working.";
    /** Prefix when the event included a target hit. */
    static final String TARGET_HIT_PREFIX = "Target hit. ";

    private final Predicate<String> flatNow;
    private final ToIntFunction<String> ordersLeft;
    private final BiConsumer<String, String> speaker;

    private final Map<String, Boolean> pending = new LinkedHashMap<>();
    private Timer timer;
    private boolean closed;

    /**
     * @param flatNow     whether the symbol is flat at firing time
     * @param ordersLeft  number of remaining working orders
     * @param speak       spoken notifications (symbol, text)
     */
    public DebouncedNotifier(Predicate<String> flatNow,
            ToIntFunction<String> ordersLeft,
            BiConsumer<String, String> speak) {
        // Fails fast here, so flush() never needs null checks on the callbacks.
        if (flatNow == null || ordersLeft == null || speak == null) {
            throw new IllegalArgumentException("flatNow/ordersLeft/speak");
        }
        this.flatNow = flatNow;
        this.ordersLeft = ordersLeft;
        this.speaker = speak;
    }

    /**
     * Records a risk-off event. Called off the EDT, the request is re-posted
     * to the EDT.
     *
     * @param targetHit the event included a target hit
     */
    public void request(String symbol, boolean targetHit) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-posting keeps pending, timer and closed touched only on the EDT, which is why
            // none of them are locked.
            SwingUtilities.invokeLater(() -> request(symbol, targetHit));
            return;
        }
        if (closed) {
            return;
        }
        // A null symbol is stored as "", and flush() maps "" back to null. So null and "" share
        // one pending entry.
        String key = symbol == null ? "" : symbol;
        // A target hit dominates within the window as well.
        pending.merge(key, targetHit, Boolean::logicalOr);
        // Only the first request in a window creates the timer. Later ones do not restart it, so
        // the 400 ms run from the first request.
        if (timer == null) {
            timer = new Timer(DEBOUNCE_MS, e -> flush());
            timer.setRepeats(false);
            timer.start();
        }
    }

    /** Window expiry: speaks each pending event whose symbol is still flat. */
    public void flush() {
        if (timer != null) {
            timer.stop();
        }
        timer = null;
        // Copy and clear before speaking, so a request made during the callbacks opens a new
        // window instead of altering this loop.
        Map<String, Boolean> snapshot = new LinkedHashMap<>(pending);
        pending.clear();
        // After close(), pending events are discarded unspoken.
        if (closed) {
            return;
        }
        for (Map.Entry<String, Boolean> event : snapshot.entrySet()) {
            String symbolKey = event.getKey().isEmpty() ? null : event.getKey();
            // Skip symbols that are no longer flat.
            if (!flatNow.test(symbolKey)) {
                continue;
            }
            speaker.accept(symbolKey, messageFor(event.getValue(),
                    ordersLeft.applyAsInt(symbolKey)));
        }
    }

    /** Builds the spoken message. */
    public static String messageFor(boolean targetHit, int remainingOrders) {
        // Any count above zero means orders are still working. Example: messageFor(true, 2) gives
        // "Target hit. Risk off. Orders still working."
        String riskOffPart = (remainingOrders > 0) ? RISK_OFF_ACTIVE : RISK_OFF_IDLE;
        return (targetHit ? TARGET_HIT_PREFIX : "") + riskOffPart;
    }

    @Override
    public void close() {
        // Requests already queued through invokeLater see this flag and return without scheduling.
        closed = true;
        if (timer != null) {
            timer.stop();
        }
        timer = null;
        pending.clear();
    }
}
