/*
 * Keeps a bounded history of lock-related events and turns it into a compact text form and back.
 * Each event serializes as TYPE@timestamp@value, with @from>to added for RUNNERS, tokens are
 * joined by ';' and an optional DROPPED@n token ends the text. Parsing skips malformed or
 * out-of-range tokens while keeping the valid ones. HistoryRecorder accumulates events under a
 * lock, evicts entries beyond MAX_EVENTS, and delegates serialization and queries to the static
 * helpers.
 */
package com.calnera.bookmap.pipper.exit2;

import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LockHistory {

    public enum LockType {
        LOCK,
        RELOCK,
        RUNNERS,
        AUTOLOCK,
        PLANNED_EXIT
    }

    public static final class LockEvent {
        public final LockType type;
        public final long timestamp;
        public final double value;
        public final int fromRunner; // RUNNERS: värde före, annars -1
        public final int toRunner;   // RUNNERS: värde efter, annars -1

        public LockEvent(LockType type, long timestamp, double value, int fromRunner, int toRunner) {
            this.type = type;
            this.timestamp = timestamp;
            this.value = value;
            this.fromRunner = fromRunner;
            this.toRunner = toRunner;
        }
    }

    /**
     * Both the recorder's eviction and parse cap the history at this count.
     */
    public static final int MAX_EVENTS = 64;

    private LockHistory() {
    }

    /**
     * Returns null only when there are no events and no dropped count, so callers can tell an
     * empty history from an empty string.
     */
    public static String serialize(List<LockEvent> events, int dropped) {
        if ((events == null || events.isEmpty()) && dropped <= 0) {
            return null;
        }
        // The capacity is only a sizing estimate of about 32 characters per token; the builder
        // still grows if needed.
        StringBuilder sb = new StringBuilder(32 * (events == null ? 1 : events.size() + 1));
        if (events != null) {
            for (LockEvent e : events) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(e.type.name()).append('@').append(e.timestamp).append('@').append(formatDouble(e.value));
                if (e.type == LockType.RUNNERS) {
                    sb.append('@').append(e.fromRunner).append('>').append(e.toRunner);
                }
            }
        }
        if (dropped > 0) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            // Written even with no events, giving the text "DROPPED@3" for an empty list with
            // three drops.
            sb.append("DROPPED@").append(dropped);
        }
        return sb.toString();
    }

    /**
     * Returns an unmodifiable list; null, empty or over-8192-character input yields an empty list.
     */
    public static List<LockEvent> parse(String raw) {
        List<LockEvent> result = new ArrayList<>();
        if (raw == null || raw.isEmpty() || raw.length() > 8192) {
            return result;
        }
        String[] tokens = raw.split(";");
        for (String token : tokens) {
            String[] fields = token.split("@");
            try {
                // A null lookup result skips the token, and the DROPPED token is counted by
                // parseDropped instead.
                LockType type = EnumLookup.parse(LockType.values(), fields[0], null);
                if (type == null) {
                    continue;
                }
                long timestamp = Long.parseLong(fields[1]);
                // Matches the "NaN" that formatDouble writes for non-finite values.
                double value = "NaN".equals(fields[2]) ? Double.NaN : Double.parseDouble(fields[2]);
                int fromRunner = -1;
                int toRunner = -1;
                if (type == LockType.RUNNERS) {
                    String[] runners = fields[3].split(">");
                    fromRunner = Integer.parseInt(runners[0]);
                    toRunner = Integer.parseInt(runners[1]);
                    // Runner counts outside 0 to 999 discard the whole event.
                    if (fromRunner < 0 || toRunner < 0 || fromRunner > 999 || toRunner > 999) {
                        continue;
                    }
                }
                // Once 64 events are kept, later tokens are ignored rather than evicting earlier
                // ones.
                if (timestamp < 0L || result.size() >= MAX_EVENTS) {
                    continue;
                }
                // Non-positive or non-finite values are kept as NaN, so the event survives without
                // a usable value.
                if (!Double.isFinite(value) || value <= 0.0) {
                    value = Double.NaN;
                }
                result.add(new LockEvent(type, timestamp, value, fromRunner, toRunner));
            } catch (RuntimeException ignored) {
                // Korrupta historikfält ska inte förlora giltiga händelser.
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the first DROPPED count found, clamped to at least 0, or 0 when it is absent or
     * unparseable.
     */
    public static int parseDropped(String raw) {
        if (raw == null) {
            return 0;
        }
        String[] tokens = raw.split(";");
        for (String token : tokens) {
            if (token.startsWith("DROPPED@")) {
                try {
                    return Math.max(0, Integer.parseInt(token.substring("DROPPED@".length())));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * LOCK and AUTOLOCK are not counted, so [LOCK, RELOCK, RUNNERS] gives 2.
     */
    public static int countRelocks(List<LockEvent> events) {
        int count = 0;
        if (events != null) {
            for (LockEvent e : events) {
                if (e.type == LockType.RELOCK
                        || e.type == LockType.RUNNERS
                        || e.type == LockType.PLANNED_EXIT) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The last locking-type event decides: [AUTOLOCK, RUNNERS] gives true, while [AUTOLOCK,
     * RELOCK] gives false.
     */
    public static boolean isAutolocked(List<LockEvent> events) {
        boolean autolocked = false;
        if (events != null) {
            for (LockEvent e : events) {
                if (isLockingType(e.type)) {
                    autolocked = e.type == LockType.AUTOLOCK;
                }
            }
        }
        return autolocked;
    }

    public static boolean isLockingType(LockType type) {
        return type == LockType.LOCK || type == LockType.RELOCK || type == LockType.AUTOLOCK;
    }

    /**
     * Picks the first non-locking event after index 0, so [LOCK, RELOCK, RUNNERS, …] evicts index
     * 2.
     */
    private static int findDropIndex(List<LockEvent> events) {
        // Första händelsen behålls alltid.
        for (int i = 1; i < events.size(); i++) {
            LockType type = events.get(i).type;
            if (!isLockingType(type)) {
                return i;
            }
        }
        // When every event after the first is a locking type, the oldest one after the first is
        // evicted.
        return 1;
    }

    private static String formatDouble(double value) {
        if (!Double.isFinite(value)) {
            return "NaN";
        }
        // Whole numbers drop the fraction, so 2.0 becomes "2" and 2.5 stays "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * All methods synchronize on the recorder, so adds and reads from several threads see a
     * consistent list and drop count.
     */
    public static final class HistoryRecorder {
        private final List<LockEvent> events = new ArrayList<>();
        private int dropped;

        public synchronized void add(LockEvent event) {
            if (event == null) {
                return;
            }
            events.add(event);
            // Each add pushes the size to at most 65, so this removes one event and increments
            // dropped once.
            while (events.size() > MAX_EVENTS) {
                events.remove(findDropIndex(events));
                dropped++;
            }
        }

        public synchronized String serialize() {
            return LockHistory.serialize(events, dropped);
        }

        public synchronized int countRelocks() {
            return LockHistory.countRelocks(events);
        }

        public synchronized boolean isAutolocked() {
            return LockHistory.isAutolocked(events);
        }
    }
}
