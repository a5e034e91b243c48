package com.calnera.bookmap.pipper.missed;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

/**
 * Watcher for selected level sets.
 *
 * Each watch follows one {@link LevelSpec} on a single instrument and records
 * when its levels, its stop and its end price print.  A watch closes when the
 * end is reached, when every armed level (and the stop, if there is one) has
 * printed, at the exchange session close, when the instrument closes, when the
 * connection is lost, or when the replay clock moves backwards.
 *
 * Hit timestamps are the times of the prints, never earlier than the watch's
 * start.  A watch only reports to the listener after it has been confirmed;
 * a watch that closes before that holds its final state until confirmation.
 */
public final class LevelWatcher {

    /** Sessions close at 17:00 New York time. */
    private static final ZoneId EXCHANGE_ZONE = ZoneId.of("America/New_York");
    /**
     * Wall-clock close time in the exchange zone, so the close stays at 17:00 local on both sides
     * of a daylight-saving change.
     */
    private static final LocalTime CLOSE_TIME = LocalTime.of(17, 0);

    /** Maximum number of watches held at once. */
    public static final int CAPACITY = 64;

    /** Largest allowed gap between the clock and the start time when registering a watch. */
    public static final long LATE_TOLERANCE_MS = 5_000L;

    public enum Outcome { WATCHING, LATE, NO_LEVELS, CAPACITY, NO_CLOCK }

    /**
     * Receives the current state when a watch is confirmed and its final state
     * when a confirmed watch closes.  It is called while the watcher's monitor
     * is held.
     */
    public interface Listener { void watched(String signature, WatchState state); }

    /**
     * Slots are created once and reused; a slot is free exactly when its key is null.
     */
    private final Slot[] slots = new Slot[CAPACITY];
    private final Listener listener;
    private int watchingCount;
    /**
     * Zero until the first positive clock reaches advanceTo, so that first call can never count as
     * a backwards jump.
     */
    private long lastTimestamp;

    public LevelWatcher(Listener listener) {
        // A null listener becomes a no-op, so notifications never need a null check.
        this.listener = listener != null ? listener : (sig, state) -> { };
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
    }

    /**
     * The next exchange session close strictly after the supplied instant.  An
     * instant exactly at the close yields the following day's close.
     */
    public static long nextCloseAfter(long clockMs) {
        ZonedDateTime now = Instant.ofEpochMilli(clockMs).atZone(EXCHANGE_ZONE);
        ZonedDateTime close = now.toLocalDate().atTime(CLOSE_TIME).atZone(EXCHANGE_ZONE);
        // Examples: 16:59:59 ET yields 17:00 the same day; exactly 17:00 ET yields 17:00 the next
        // day.
        if (!close.isAfter(now)) close = close.plusDays(1);
        return close.toInstant().toEpochMilli();
    }

    /** Registers a watch and confirms it right away when it was accepted. */
    public synchronized Outcome watch(String signature, String instrument,
                                      long startedAt, long clockMs, LevelSpec spec,
                                      boolean replay) {
        Outcome outcome = tryWatch(signature, instrument, startedAt, clockMs, spec, replay);
        // Confirming right away sends the WATCHING state to the listener before this returns.
        if (outcome == Outcome.WATCHING) confirm(signature);
        return outcome;
    }

    /**
     * Registers a watch without confirming it.  Until {@link #confirm} is
     * called, the listener is not notified and a closed watch keeps its final
     * state.
     */
    public synchronized Outcome tryWatch(String signature, String instrument,
                                         long startedAt, long clockMs,
                                         LevelSpec spec, boolean replay) {
        // An invalid spec also fails crossesLevel, so it is reported as NO_LEVELS too.
        if (signature == null || instrument == null || spec == null || !spec.crossesLevel()) {
            return Outcome.NO_LEVELS;
        }
        // Both the start time and the clock are needed to install a watch.
        if (clockMs <= 0 || startedAt <= 0) return Outcome.NO_CLOCK;
        // The gap counts in both directions. Clock 10_000 with start 4_000 is 6_000 apart, so the
        // watch is LATE.
        if (Math.abs(clockMs - startedAt) > LATE_TOLERANCE_MS) {
            return Outcome.LATE;
        }
        // watchingCount includes closed watches still awaiting confirmation, so those keep their
        // slots.
        if (watchingCount >= CAPACITY) return Outcome.CAPACITY;
        Slot slot = null;
        // A signature already in use is not looked up; registering it again takes a second slot.
        for (Slot s : slots) if (s.key == null) { slot = s; break; }
        if (slot == null) return Outcome.CAPACITY;

        slot.key = signature;
        slot.instrument = instrument;
        slot.descending = spec.isDescending();
        slot.startPrice = spec.startPrice;
        slot.endPrice = spec.stopPrice;
        slot.stopPrice = spec.rnPrice;
        // LevelSpec sets stopIndex to 0 when there is no RN price, so a zero index means no
        // stop.
        slot.hasStop = spec.stopIndex > 0 && Double.isFinite(spec.rnPrice);
        slot.levelCount = spec.levelCount();
        // Reused slots still hold the previous watch's flags and times.
        Arrays.fill(slot.entered, false);
        Arrays.fill(slot.hitTimes, 0L);
        for (int i = 0; i < slot.levelCount; i++) slot.levels[i] = spec.levelAt(i);
        // Every handle from the stop index up to the last one is armed; handles
        // past the last level fall onto it.
        for (int i = spec.stopIndex; i < spec.maxIndex && slot.levelCount > 0; i++) {
            // Handles clamp onto the last level. With stopIndex 2, maxIndex 6 and 3 levels,
            // handles 2 to 5 all arm levels[2].
            slot.entered[Math.min(i, slot.levelCount - 1)] = true;
        }
        slot.startedAt = startedAt;
        slot.closeAt = nextCloseAfter(startedAt);
        slot.completedAt = 0L;
        slot.stopHitAt = 0L;
        slot.capturedAt = spec.time;
        // NaN until the first print for this instrument arrives.
        slot.lastPrice = Double.NaN;
        slot.mode = replay ? "replay" : "live";
        slot.confirmed = false;
        // A null pending state marks the watch as still open.
        slot.pending = null;
        watchingCount++;
        return Outcome.WATCHING;
    }

    public synchronized void onPrice(String instrument, double price, long tsMs) {
        // Non-finite prices and non-positive timestamps are ignored.
        if (watchingCount == 0 || instrument == null
                || !Double.isFinite(price) || tsMs <= 0) return;

        for (Slot slot : slots) {
            // Skips slots that are free, closed and awaiting confirmation, or on another
            // instrument.
            if (slot.key == null || slot.pending != null || !instrument.equals(slot.instrument)) continue;
            // A hit is never stamped before the watch started.
            long hitTime = Math.max(tsMs, slot.startedAt);
            slot.lastPrice = price;
            // The end check runs first. A print that reaches the end completes the watch even if
            // armed levels never printed.
            boolean reachedEnd = slot.descending ? price <= slot.endPrice : price >= slot.endPrice;
            if (reachedEnd) {
                // Reaching the end completes the watch without recording further hits.
                slot.completedAt = hitTime;
                finish(slot, WatchState.WatchStatus.COMPLETE, hitTime);
                continue;
            }
            // Record the first print through the stop.
            if (slot.hasStop && slot.stopHitAt == 0L
                    && (slot.descending ? price >= slot.stopPrice : price <= slot.stopPrice)) {
                slot.stopHitAt = hitTime;
            }
            // The watch cannot complete on this print unless the stop, when there is one, has
            // already printed.
            boolean allEntriesHit = !slot.hasStop || slot.stopHitAt > 0L;
            for (int i = 0; i < slot.levelCount; i++) {
                // One print can reach several levels; each gets the same hit time.
                if (slot.hitTimes[i] == 0L
                        && (slot.descending ? price >= slot.levels[i] : price <= slot.levels[i])) {
                    slot.hitTimes[i] = hitTime;
                }
                // Only armed levels are required. Unarmed levels still get hit times.
                if (slot.entered[i] && slot.hitTimes[i] == 0L) allEntriesHit = false;
            }
            if (allEntriesHit) finish(slot, WatchState.WatchStatus.COMPLETE, hitTime);
        }
    }

    /**
     * Advances the timeline clock.  A backwards jump closes every open watch;
     * otherwise watches past their session close end.
     */
    public synchronized void advanceTo(long timelineMs) {
        if (timelineMs <= 0) return;
        // With no open watches, a backwards jump closes nothing, but lastTimestamp still moves
        // back.
        if (watchingCount > 0 && lastTimestamp > 0 && timelineMs < lastTimestamp) {
            closeAll(WatchState.WatchStatus.REPLAY_MOVED_BACK, timelineMs);
        } else if (watchingCount > 0) {
            for (Slot slot : slots) {
                if (slot.key != null && slot.pending == null
                        && timelineMs >= slot.closeAt) {
                    // Stamped with the timeline time, which can be later than closeAt.
                    finish(slot, WatchState.WatchStatus.DAY_END, timelineMs);
                }
            }
        }
        // Updated after a backwards jump as well, so later calls compare against the new, earlier
        // time.
        lastTimestamp = timelineMs;
    }

    /** A lost connection ends every open watch. */
    public synchronized void onConnectionLost(long tsMs) {
        closeAll(WatchState.WatchStatus.CONNECTION_LOST, tsMs);
    }

    /** Closes only the open watches on the given instrument. */
    public synchronized void onInstrumentClosed(String instrument, long tsMs) {
        if (instrument == null) return;
        for (Slot slot : slots) {
            if (slot.key != null && slot.pending == null && instrument.equals(slot.instrument)) {
                finish(slot, WatchState.WatchStatus.INSTRUMENT_CLOSED, tsMs);
            }
        }
    }

    /** Closes every open watch with the given status. */
    public synchronized void closeAll(WatchState.WatchStatus status, long tsMs) {
        for (Slot slot : slots) {
            if (slot.key != null && slot.pending == null) {
                finish(slot, status, tsMs);
            }
        }
    }

    /**
     * Confirms a registered watch.  A watch that already closed is released and
     * its final state delivered; an open one reports its current state.
     */
    public synchronized void confirm(String signature) {
        if (signature == null) return;
        for (Slot slot : slots) {
            // A watch that is already confirmed is skipped, so a second confirm notifies nothing.
            if (!signature.equals(slot.key) || slot.confirmed) continue;
            slot.confirmed = true;
            if (slot.pending != null) {
                WatchState state = slot.pending;
                slot.pending = null;
                // The slot is freed before the listener runs. The monitor is reentrant, so a
                // listener that calls back in already sees it gone.
                slot.key = null;
                watchingCount--;
                listener.watched(signature, state);
            } else {
                listener.watched(signature, snapshotOf(slot, WatchState.WatchStatus.WATCHING, 0L));
            }
        }
    }

    /** Drops a watch without notifying the listener. */
    public synchronized void forget(String signature) {
        if (signature == null) return;
        for (Slot slot : slots) {
            // Drops every slot with this signature, whether it is open or pending and whether it
            // is confirmed or not.
            if (signature.equals(slot.key)) {
                slot.key = null;
                slot.pending = null;
                watchingCount--;
            }
        }
    }

    public synchronized boolean isWatching(String signature) {
        if (signature == null) return false;
        for (Slot slot : slots) {
            // A closed watch awaiting confirmation is not counted as watching.
            if (signature.equals(slot.key) && slot.pending == null) return true;
        }
        return false;
    }

    public synchronized int size() { return watchingCount; }

    public synchronized WatchState snapshot(String signature) {
        for (Slot slot : slots) {
            if (signature != null && signature.equals(slot.key)) {
                // A closed slot awaiting confirmation is also reported here as WATCHING with end
                // time 0, not as its held final state.
                return snapshotOf(slot, WatchState.WatchStatus.WATCHING, 0L);
            }
        }
        return null;
    }

    private void finish(Slot slot, WatchState.WatchStatus status, long tsMs) {
        String signature = slot.key;
        WatchState state = snapshotOf(slot, status, tsMs);
        // The slot stays occupied and counted until confirm or forget releases it.
        if (!slot.confirmed) {
            // Hold the final state until the watch is confirmed.
            slot.pending = state;
            return;
        }
        slot.key = null;
        watchingCount--;
        listener.watched(signature, state);
    }

    private static WatchState snapshotOf(Slot slot, WatchState.WatchStatus status, long tsMs) {
        // Hit times are trimmed to levelCount; 0 means not yet hit.
        return new WatchState(status, slot.mode, slot.startedAt, tsMs, slot.completedAt,
                slot.stopHitAt, Arrays.copyOf(slot.hitTimes, slot.levelCount),
                slot.lastPrice, slot.capturedAt);
    }

    /**
     * Mutable slot.  `levels`/`entered`/`hitTimes` are fixed at their maximums,
     * so the watcher has no per-level allocation.  The stop's hit time is kept
     * separately in `stopHitAt`.
     */
    private static final class Slot {
        String key;
        String instrument;
        boolean descending;
        double startPrice;
        double endPrice;
        double stopPrice;
        boolean hasStop;
        /**
         * LevelSpec keeps at most MAX_LEVELS levels, so copying levelAt(0..levelCount-1) always
         * fits.
         */
        final double[] levels = new double[LevelSpec.MAX_LEVELS];
        final boolean[] entered = new boolean[LevelSpec.MAX_LEVELS];
        final long[] hitTimes = new long[LevelSpec.MAX_LEVELS];
        int levelCount;
        long startedAt;
        long closeAt;
        long completedAt;
        long stopHitAt;
        long capturedAt;
        double lastPrice;
        String mode;
        boolean confirmed;
        WatchState pending;
    }
}
