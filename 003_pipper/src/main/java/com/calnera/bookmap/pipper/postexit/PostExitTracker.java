/*
 * Follows each tracked trade's price after its entry time and snapshots the largest favourable and
 * adverse moves at a fixed list of minute horizons. track claims one of 512 slots and stores a
 * PENDING summary. recordPrice folds each price for the same instrument into running maxima.
 * advanceClock settles every horizon whose due time has passed, publishes the new TradeSummary to
 * the listener and the key map, and frees the slot after the last horizon. The finish methods
 * close still-pending horizons with a given status. Slot and map state is guarded by the instance
 * lock, while enabled is read without it.
 */
package com.calnera.bookmap.pipper.postexit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class PostExitTracker {
    public static final int FORMAT_VERSION = 1;
    public static final String LAST_TRADE_PRINT_KEY = "BOOKMAP_LAST_TRADE_PRINT";
    public static final String CURRENT_TIME_KEY = "BOOKMAP_CURRENT_TIME";
    /**
     * Fixed slot count; when every slot is taken, track returns false instead of evicting a trade.
     */
    private static final int MAX_TRACKED = 512;
    /**
     * Slots may hold gaps after trades finish. trackedCount counts only non-null entries, and the
     * scans rely on that to stop early or to find a free slot.
     */
    private final PendingTrade[] trades = new PendingTrade[MAX_TRACKED];
    private int trackedCount;
    /**
     * Holds the latest summary per key in insertion order. Nothing here removes entries, so
     * getSummary still answers after a trade's slot is freed.
     */
    private final Map<String, TradeSummary> summaries = new LinkedHashMap<String, TradeSummary>();
    private final Consumer<TradeSummary> listener;
    private volatile boolean enabled;
    /**
     * Last positive time seen by advanceClock; it stays 0 until the first such call, which is why
     * the rewind check needs lastClock > 0.
     */
    private long lastClock;

    public PostExitTracker(Consumer<TradeSummary> listener) {
        this.listener = listener == null ? summary -> {
        } : listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean track(String key, String instrument, boolean buy, double entryPrice, long entryTimeMillis,
                                      double quantity) {
        // Rejects input that cannot be measured. A key already in use is not checked, so a second
        // track call with it fills another slot and replaces the stored summary.
        if (!enabled || key == null || instrument == null || !Double.isFinite(entryPrice) || entryTimeMillis <= 0) {
            return false;
        }
        if (trackedCount >= MAX_TRACKED) {
            return false;
        }
        PendingTrade pending = new PendingTrade(key, instrument, buy, entryPrice, entryTimeMillis,
                Double.isFinite(quantity) && quantity > 0 ? quantity : Double.NaN);
        // trackedCount below MAX_TRACKED guarantees a null slot, so this loop always places the
        // trade.
        for (int i = 0; i < trades.length; i++) {
            if (trades[i] == null) {
                trades[i] = pending;
                trackedCount++;
                break;
            }
        }
        // The first summary has every horizon PENDING and is stored but not sent to the listener.
        summaries.put(key, toSummary(pending));
        return true;
    }

    public synchronized void recordPrice(String instrument, double price, long timeMillis) {
        if (!enabled || trackedCount == 0 || instrument == null
                || !Double.isFinite(price) || timeMillis <= 0) {
            return;
        }
        // Counting down the occupied slots lets the scan stop after the last one instead of
        // walking all 512.
        int remaining = trackedCount;
        for (int i = 0; i < trades.length && remaining > 0; i++) {
            PendingTrade pending = trades[i];
            if (pending == null) {
                continue;
            }
            remaining--;
            // Prices for other instruments, or stamped before the entry, are skipped and do not
            // count as samples.
            if (!instrument.equals(pending.instrument) || timeMillis < pending.entryTime) {
                continue;
            }
            // gain and loss are what SignedDiffs returns for the trade's side. Only values above
            // the current maxima, which start at 0, replace them, so these are running peaks over
            // the trade's whole life rather than per horizon.
            double gain = SignedDiffs.positiveDelta(pending.buy, pending.entryPrice, price);
            double loss = SignedDiffs.negativeDelta(pending.buy, pending.entryPrice, price);
            if (gain > pending.maxGain) {
                pending.maxGain = gain;
            }
            if (loss > pending.maxLoss) {
                pending.maxLoss = loss;
            }
            // sampleCount decides later whether a settled horizon counts as COMPLETE.
            pending.sampleCount++;
        }
    }

    public synchronized void advanceClock(long timeMillis) {
        // Even with nothing to settle, the clock is remembered so a rewind can still be detected
        // once trades are tracked.
        if (!enabled || trackedCount == 0 || timeMillis <= 0) {
            if (timeMillis > 0) {
                lastClock = timeMillis;
            }
            return;
        }
        // A clock that runs backwards (e.g. a replay jump) invalidates every open measurement.
        if (lastClock > 0 && timeMillis < lastClock) {
            // Every open horizon is stamped with the earlier time, and all slots are cleared.
            finishAll(MeasurementStatus.INCOMPLETE_CLOCK_REWIND, timeMillis);
            lastClock = timeMillis;
            return;
        }
        lastClock = timeMillis;
        for (int i = 0; i < trades.length; i++) {
            PendingTrade pending = trades[i];
            if (pending == null) {
                continue;
            }
            boolean changed = false;
            for (int horizon = 0; horizon < PostExitHorizons.horizonCount(); horizon++) {
                if (pending.statuses[horizon] != MeasurementStatus.PENDING) {
                    continue;
                }
                // Example: an entry at 1_000_000 with a 5 minute horizon is due at 1_300_000, so a
                // clock of 1_300_000 or later settles it.
                long due = pending.entryTime + PostExitHorizons.horizonAt(horizon) * 60_000L;
                if (timeMillis >= due) {
                    // A horizon reached without any accepted price becomes INCOMPLETE_NO_CLOCK and
                    // records no maxima. Otherwise it freezes the running peaks as they stand now,
                    // so one late clock tick can settle several horizons with the same values.
                    pending.statuses[horizon] = pending.sampleCount > 0
                            ? MeasurementStatus.COMPLETE : MeasurementStatus.INCOMPLETE_NO_CLOCK;
                    if (pending.sampleCount > 0) {
                        pending.maxGains[horizon] = pending.maxGain;
                        pending.maxLosses[horizon] = pending.maxLoss;
                    }
                    pending.completedAt[horizon] = timeMillis;
                    changed = true;
                }
            }
            // At most one summary is published per trade per call, however many horizons settled.
            if (changed) {
                TradeSummary summary = toSummary(pending);
                summaries.put(pending.key, summary);
                listener.accept(summary);
            }
            // Once the longest horizon is settled the slot is freed.
            if (pending.statuses[PostExitHorizons.horizonCount() - 1] != MeasurementStatus.PENDING) {
                trades[i] = null;
                trackedCount--;
            }
        }
    }

    public synchronized void interruptConnection(long timeMillis) {
        finishAll(MeasurementStatus.INCOMPLETE_CONNECTION_INTERRUPTED, timeMillis);
    }

    /**
     * Ends every slot for the instrument, not just the first, filling only still-pending horizons
     * with status; settled horizons keep theirs.
     */
    public synchronized void finishTrade(String instrument, MeasurementStatus status, long timeMillis) {
        if (instrument == null) {
            return;
        }
        for (int i = 0; i < trades.length; i++) {
            PendingTrade pending = trades[i];
            if (pending != null && instrument.equals(pending.instrument)) {
                finishPending(pending, status, timeMillis);
                trades[i] = null;
                trackedCount--;
            }
        }
    }

    public synchronized void finishAll(MeasurementStatus status, long timeMillis) {
        for (int i = 0; i < trades.length; i++) {
            if (trades[i] != null) {
                finishPending(trades[i], status, timeMillis);
                trades[i] = null;
            }
        }
        // Every slot has just been cleared, so the count resets rather than being decremented per
        // slot.
        trackedCount = 0;
    }

    /**
     * Publishes a summary on each call, to both the map and the listener, and stamps timeMillis as
     * the completion time even if it falls before a horizon's due time.
     */
    private void finishPending(PendingTrade pending, MeasurementStatus status, long timeMillis) {
        for (int i = 0; i < pending.statuses.length; i++) {
            if (pending.statuses[i] == MeasurementStatus.PENDING) {
                pending.statuses[i] = status;
                pending.completedAt[i] = timeMillis;
            }
        }
        TradeSummary summary = toSummary(pending);
        summaries.put(pending.key, summary);
        listener.accept(summary);
    }

    public synchronized TradeSummary getSummary(String key) {
        return summaries.get(key);
    }

    public synchronized int getTrackedCount() {
        return trackedCount;
    }

    /**
     * Rewrites the PENDING horizons of a stored summary as INCOMPLETE_ADDON_REMOVED with NaN
     * results, keeping their due, completion and sample data. Returns the same instance when
     * nothing was pending, and a legacy placeholder for null.
     */
    public static TradeSummary markPendingAsRemoved(TradeSummary summary) {
        if (summary == null) {
            return unavailableSummary(MeasurementStatus.UNAVAILABLE_LEGACY);
        }
        boolean changed = false;
        List<HorizonResult> horizons = new ArrayList<HorizonResult>(summary.getHorizons().size());
        for (HorizonResult result : summary.getHorizons()) {
            if (result.getStatus() == MeasurementStatus.PENDING) {
                changed = true;
                horizons.add(new HorizonResult(result.getMinutes(),
                        MeasurementStatus.INCOMPLETE_ADDON_REMOVED, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                        result.getDueAt(), result.getCompletedAt(), result.getSampleCount()));
            } else {
                horizons.add(result);
            }
        }
        return changed ? new TradeSummary(summary.getKey(), summary.getInstrument(), summary.isBuy(),
                summary.getEntryPrice(), summary.getEntryTime(), summary.getQuantity(),
                summary.getMaxGain(), summary.getMaxLoss(), horizons) : summary;
    }

    /**
     * A hand-entered trade loses its measured data entirely; the replacement has a null key and
     * instrument.
     */
    public static TradeSummary applyHandEntered(TradeSummary summary, boolean byHand) {
        return byHand ? unavailableSummary(MeasurementStatus.UNAVAILABLE_HAND_ENTERED) : summary;
    }

    /**
     * null, UNAVAILABLE_LEGACY and any unmatched value share one text, so callers cannot tell them
     * apart from the string.
     */
    public static String describeStatus(MeasurementStatus status) {
        if (status == null) {
            return "older trade without this data";
        }
        switch (status) {
            case PENDING:
                return "still measuring";
            case COMPLETE:
                return "measured";
            case INCOMPLETE_CONNECTION_INTERRUPTED:
                return "connection interrupted";
            case INCOMPLETE_FEED_REMOVED:
                return "instrument feed removed";
            case INCOMPLETE_ADDON_REMOVED:
                return "Pipper closed";
            case INCOMPLETE_CLOCK_REWIND:
                return "Replay clock changed";
            case INCOMPLETE_CAPACITY:
                return "tracking capacity reached";
            case INCOMPLETE_NO_CLOCK:
                return "market clock unavailable";
            case UNAVAILABLE_DISABLED:
                return "tracking off";
            case UNAVAILABLE_HAND_ENTERED:
                return "entered by hand";
            case UNAVAILABLE_LEGACY:
            default:
                return "older trade without this data";
        }
    }

    public static final String HAND_ENTERED_NOTE = "entered by hand";

    /**
     * Example with horizons 1, 5 and 15, where 1 and 5 are COMPLETE and 15 was interrupted:
     * "Measured through 5 min; excluded: 15m — connection interrupted". Horizons are grouped by
     * their text, so statuses with the same wording merge, and groups appear in order of first
     * sight. The measured figure is the largest completed horizon even when a shorter one was
     * excluded.
     */
    public static String describeMeasurement(TradeSummary summary) {
        if (summary == null) {
            summary = unavailableSummary(MeasurementStatus.UNAVAILABLE_LEGACY);
        }
        int measuredThrough = 0;
        Map<String, List<Integer>> excluded = new LinkedHashMap<String, List<Integer>>();
        for (HorizonResult horizon : summary.getHorizons()) {
            if (horizon.getStatus() == MeasurementStatus.COMPLETE) {
                measuredThrough = Math.max(measuredThrough, horizon.getMinutes());
                continue;
            }
            excluded.computeIfAbsent(describeStatus(horizon.getStatus()), key -> new ArrayList<Integer>())
                    .add(horizon.getMinutes());
        }
        StringBuilder builder = new StringBuilder(measuredThrough > 0
                ? "Measured through " + measuredThrough + " min" : "No completed post-exit horizon");
        if (!excluded.isEmpty()) {
            builder.append("; excluded: ");
            boolean first = true;
            for (Map.Entry<String, List<Integer>> entry : excluded.entrySet()) {
                if (!first) {
                    builder.append("; ");
                }
                first = false;
                for (int i = 0; i < entry.getValue().size(); i++) {
                    if (i > 0) {
                        builder.append('/');
                    }
                    builder.append(entry.getValue().get(i)).append('m');
                }
                builder.append(" — ").append(entry.getKey());
            }
        }
        return builder.toString();
    }

    /**
     * Only COMPLETE horizons carry values. Ratios divide by quantity, so a gain of 2.5 on quantity
     * 5 gives 0.5, and a NaN quantity gives NaN. dueAt is recomputed from the entry time, and
     * every horizon gets the trade-wide sampleCount.
     */
    private static TradeSummary toSummary(PendingTrade pending) {
        List<HorizonResult> horizons = new ArrayList<HorizonResult>(PostExitHorizons.horizonCount());
        for (int i = 0; i < PostExitHorizons.horizonCount(); i++) {
            boolean complete = pending.statuses[i] == MeasurementStatus.COMPLETE;
            double gain = complete ? pending.maxGains[i] : Double.NaN;
            double loss = complete ? pending.maxLosses[i] : Double.NaN;
            double gainRatio = complete && Double.isFinite(pending.quantity) ? gain / pending.quantity : Double.NaN;
            double lossRatio = complete && Double.isFinite(pending.quantity) ? loss / pending.quantity : Double.NaN;
            horizons.add(new HorizonResult(PostExitHorizons.horizonAt(i), pending.statuses[i],
                    gain, loss, gainRatio, lossRatio,
                    pending.entryTime + PostExitHorizons.horizonAt(i) * 60_000L,
                    pending.completedAt[i], pending.sampleCount));
        }
        return new TradeSummary(pending.key, pending.instrument, pending.buy, pending.entryPrice,
                pending.entryTime, pending.quantity, pending.maxGain, pending.maxLoss, horizons);
    }

    /**
     * Placeholder with every horizon at the given status, NaN results and zero times. Key and
     * instrument are null, so PostExitWriter.enqueue refuses it.
     */
    public static TradeSummary unavailableSummary(MeasurementStatus status) {
        List<HorizonResult> horizons = new ArrayList<HorizonResult>();
        for (int minutes : PostExitHorizons.copyHorizonMinutes()) {
            horizons.add(new HorizonResult(minutes, status, Double.NaN, Double.NaN,
                    Double.NaN, Double.NaN, 0L, 0L, 0L));
        }
        return new TradeSummary(null, null, false, Double.NaN, 0L, Double.NaN,
                Double.NaN, Double.NaN, horizons);
    }

    /**
     * Within the tracker, PENDING means a horizon is not yet due. advanceClock sets COMPLETE or
     * INCOMPLETE_NO_CLOCK, a rewind sets INCOMPLETE_CLOCK_REWIND, and interruptConnection sets
     * INCOMPLETE_CONNECTION_INTERRUPTED; other values arrive through finishTrade, finishAll or the
     * static summary helpers.
     */
    public enum MeasurementStatus {
        PENDING,
        COMPLETE,
        INCOMPLETE_CONNECTION_INTERRUPTED,
        INCOMPLETE_FEED_REMOVED,
        INCOMPLETE_ADDON_REMOVED,
        INCOMPLETE_CLOCK_REWIND,
        INCOMPLETE_CAPACITY,
        INCOMPLETE_NO_CLOCK,
        UNAVAILABLE_DISABLED,
        UNAVAILABLE_LEGACY,
        UNAVAILABLE_HAND_ENTERED
    }

    /**
     * Immutable per-horizon snapshot; the value fields are NaN unless the status is COMPLETE, and
     * completedAt is 0 for placeholders.
     */
    public static final class HorizonResult {
        private final int minutes;
        private final MeasurementStatus status;
        private final double maxGain;
        private final double maxLoss;
        private final double maxGainRatio;
        private final double maxLossRatio;
        private final long dueAt;
        private final long completedAt;
        private final long sampleCount;

        public HorizonResult(int minutes, MeasurementStatus status, double maxGain, double maxLoss,
                             double maxGainRatio, double maxLossRatio, long dueAt, long completedAt, long sampleCount) {
            this.minutes = minutes;
            this.status = status;
            this.maxGain = maxGain;
            this.maxLoss = maxLoss;
            this.maxGainRatio = maxGainRatio;
            this.maxLossRatio = maxLossRatio;
            this.dueAt = dueAt;
            this.completedAt = completedAt;
            this.sampleCount = sampleCount;
        }

        public int getMinutes() {
            return minutes;
        }

        public MeasurementStatus getStatus() {
            return status;
        }

        public double getMaxGain() {
            return maxGain;
        }

        public double getMaxLoss() {
            return maxLoss;
        }

        public double getMaxGainRatio() {
            return maxGainRatio;
        }

        public double getMaxLossRatio() {
            return maxLossRatio;
        }

        public long getDueAt() {
            return dueAt;
        }

        public long getCompletedAt() {
            return completedAt;
        }

        /**
         * Measures how late a horizon was settled: due at 1_300_000 and completed at 1_304_000
         * gives 4000. An early finish or a zero completedAt gives 0.
         */
        public long getElapsedMillis() {
            return completedAt > 0 ? Math.max(0, completedAt - dueAt) : 0;
        }

        public long getSampleCount() {
            return sampleCount;
        }
    }

    /**
     * maxGain and maxLoss are the trade-wide peaks at snapshot time, which can include prices
     * after a horizon's own values were frozen. The horizon list is copied and cannot be modified.
     */
    public static final class TradeSummary {
        private final String key;
        private final String instrument;
        private final boolean buy;
        private final double entryPrice;
        private final long entryTime;
        private final double quantity;
        private final double maxGain;
        private final double maxLoss;
        private final List<HorizonResult> horizons;

        public TradeSummary(String key, String instrument, boolean buy, double entryPrice, long entryTime,
                            double quantity, double maxGain, double maxLoss, List<HorizonResult> horizons) {
            this.key = key;
            this.instrument = instrument;
            this.buy = buy;
            this.entryPrice = entryPrice;
            this.entryTime = entryTime;
            this.quantity = quantity;
            this.maxGain = maxGain;
            this.maxLoss = maxLoss;
            this.horizons = Collections.unmodifiableList(new ArrayList<HorizonResult>(horizons));
        }

        public String getKey() {
            return key;
        }

        public String getInstrument() {
            return instrument;
        }

        public boolean isBuy() {
            return buy;
        }

        public double getEntryPrice() {
            return entryPrice;
        }

        public long getEntryTime() {
            return entryTime;
        }

        public double getQuantity() {
            return quantity;
        }

        public double getMaxGain() {
            return maxGain;
        }

        public double getMaxLoss() {
            return maxLoss;
        }

        public List<HorizonResult> getHorizons() {
            return horizons;
        }

        /**
         * Comes from PostExitHorizons, not from this summary's own horizon list.
         */
        public int[] getHorizonMinutes() {
            return PostExitHorizons.copyHorizonMinutes();
        }
    }

    /**
     * Mutable state of one tracked trade; the per-horizon arrays share PostExitHorizons' index
     * order, and the maxima start at 0.
     */
    private static final class PendingTrade {
        final String key;
        final String instrument;
        final boolean buy;
        final double entryPrice;
        final long entryTime;
        final double quantity;
        final MeasurementStatus[] statuses = new MeasurementStatus[PostExitHorizons.horizonCount()];
        final double[] maxGains = new double[PostExitHorizons.horizonCount()];
        final double[] maxLosses = new double[PostExitHorizons.horizonCount()];
        final long[] completedAt = new long[PostExitHorizons.horizonCount()];
        long sampleCount;
        double maxGain;
        double maxLoss;

        PendingTrade(String key, String instrument, boolean buy, double entryPrice, long entryTime, double quantity) {
            this.key = key;
            this.instrument = instrument;
            this.buy = buy;
            this.entryPrice = entryPrice;
            this.entryTime = entryTime;
            this.quantity = quantity;
            Arrays.fill(statuses, MeasurementStatus.PENDING);
        }
    }
}
