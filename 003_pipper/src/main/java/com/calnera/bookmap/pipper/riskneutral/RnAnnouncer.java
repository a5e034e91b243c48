/*
 * Collects per-symbol risk-neutral state changes on the Swing event thread and speaks them only
 * after 1.5 seconds without further changes. setStatus stores the latest state in current and
 * keeps the state held before the window in pending. When the timer fires it calls
 * announcePending, which compares that earlier state with the current one through
 * transitionMessage and hands the symbol and message to the speaker. Symbols that reached REACHED
 * during the window stay silent.
 */
package com.calnera.bookmap.pipper.riskneutral;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Multi-instrument RN/NOT-RN announcement queue with a settling window. */
public final class RnAnnouncer implements AutoCloseable {
    public enum RnState { NONE, COVERS, REACHED }
    public static final String COVERED_MESSAGE = "Risk neutral order covers.";
    public static final String NO_LONGER_MESSAGE = "Risk neutral order no longer covers.";

    private final BiConsumer<String, String> speaker;
    private final Map<String, RnState> current = new LinkedHashMap<>();
    /**
     * Holds the state each symbol had when its first change in the window arrived; putIfAbsent
     * keeps it through later changes.
     */
    private final Map<String, RnState> pending = new LinkedHashMap<>();
    /**
     * Symbols that hit REACHED in the current window; announcePending skips them.
     */
    private final Set<String> reachedKeys = new HashSet<>();
    private Timer timer;
    private boolean closed;

    public RnAnnouncer(BiConsumer<String, String> speaker) {
        if (speaker == null) throw new IllegalArgumentException("speak");
        this.speaker = speaker;
    }

    public static RnState statusOf(boolean reached, boolean covers) {
        return reached ? RnState.REACHED : (covers ? RnState.COVERS : RnState.NONE);
    }

    public void setStatus(String quoteSymbol, RnState status) {
        if (quoteSymbol == null) return;
        // Calls from other threads are re-posted, so this method's changes to the maps and the
        // timer happen on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> setStatus(quoteSymbol, status));
            return;
        }
        if (closed) return;
        // A null status forgets the symbol entirely, including any pending announcement.
        if (status == null) {
            current.remove(quoteSymbol);
            pending.remove(quoteSymbol);
            reachedKeys.remove(quoteSymbol);
            return;
        }
        RnState previous = current.put(quoteSymbol, status);
        if (previous == null) previous = RnState.NONE;
        // A first report of NONE, or a repeat of the current state, records nothing as pending.
        if (previous == status) return;
        pending.putIfAbsent(quoteSymbol, previous);
        if (status == RnState.REACHED) reachedKeys.add(quoteSymbol);
        if (timer == null) {
            // Single-shot settling window; each change restarts it.
            timer = new Timer(1500, event -> announcePending());
            timer.setRepeats(false);
        }
        timer.restart();
    }

    public void announcePending() {
        if (timer != null) timer.stop();
        Map<String, RnState> settled = new LinkedHashMap<>(pending);
        java.util.Set<String> reached = new java.util.HashSet<>(reachedKeys);
        pending.clear();
        reachedKeys.clear();
        if (closed) return;
        for (Map.Entry<String, RnState> entry : settled.entrySet()) {
            if (reached.contains(entry.getKey())) continue;
            // A change that reverted within the window, such as NONE to COVERS to NONE, compares
            // equal and yields an empty message, so nothing is spoken.
            String msg = transitionMessage(entry.getValue(), current.get(entry.getKey()));
            if (!msg.isEmpty()) speaker.accept(entry.getKey(), msg);
        }
    }

    /**
     * Only NONE to COVERS and COVERS to NONE produce a message; any transition involving REACHED
     * returns an empty string.
     */
    public static String transitionMessage(RnState oldState, RnState newState) {
        if (oldState == RnState.NONE && newState == RnState.COVERS) return COVERED_MESSAGE;
        if (oldState == RnState.COVERS && newState == RnState.NONE) return NO_LONGER_MESSAGE;
        return "";
    }

    @Override
    public void close() {
        closed = true;
        if (timer != null) timer.stop();
        timer = null;
        current.clear();
        pending.clear();
        reachedKeys.clear();
    }
}
