package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class MissedTableModel {

    private final Supplier<List<MissedTrade>> rowsSupplier;
    private final Supplier<String> titleSupplier;
    private final MissedTradesPanel.Host priceSource;
    private Runnable onChange;
    /**
     * MIN_VALUE marks "no hash yet". A real hash equal to it would be taken as a first apply.
     */
    private long lastHash = Long.MIN_VALUE;

    MissedTableModel(Supplier<List<MissedTrade>> rowsSupplier,
                     Supplier<String> titleSupplier,
                     MissedTradesPanel.Host priceSource) {
        this.rowsSupplier = rowsSupplier;
        this.titleSupplier = titleSupplier;
        this.priceSource = priceSource;
    }

    public String getTitle() { return titleSupplier.get(); }

    public int getCount() { return rowsSupplier.get().size(); }

    public void setOnChange(Runnable onChange) { this.onChange = onChange; }

    /** Builds one summary row per measurable missed trade; unknown and
     *  unmeasurable trades are only counted. */
    public MissedSummary summarize() {
        List<MissedTrade> missed = rowsSupplier.get();
        List<MissedSummary.MissedRow> rows = new ArrayList<>();
        int unknown = 0;
        int unmeasurable = 0;
        for (MissedTrade m : missed) {
            // Each trade lands in exactly one place: unknown, unmeasurable, or rows.
            TradeStateClassifier.Classification c = TradeStateClassifier.classifyWithDefault(
                m, priceSource.isExcluded(m.missId), priceSource.priceOf(m.instrument));
            if (c.result == TradeStateClassifier.Result.UNKNOWN) {
                unknown++;
                continue;
            }
            if (!c.hasPnl()) {
                unmeasurable++;
                continue;
            }
            TradeEvaluator.Evaluation eval = TradeEvaluator.evaluate(
                m, c, TradeEvaluator.FeeBasis.NET_ESTIMATE, true, priceSource::rValueOf);
            LevelSpec plan = m.plan;
            boolean entered = c.source == TradeStateClassifier.Source.ENTERED;
            // Entered trades get null chart flags and a lastTime equal to ts. Measured trades take
            // both from their watch.
            rows.add(new MissedSummary.MissedRow(
                m.missId,
                c.result == TradeStateClassifier.Result.WINNER,
                entered,
                c.pnl, c.rMultiple,
                eval.isKnown() ? eval.fees : Double.NaN,
                plan != null, plan == null ? 0 : plan.maxIndex,
                plan == null || !plan.isValid() ? Double.NaN
                    : Math.abs(plan.startPrice - plan.stopPrice),
                plan == null ? Double.NaN : plan.minGap,
                m.symbolRoot != null ? m.symbolRoot : m.instrument,
                m.setup,
                tagsOf(m),
                entered ? null : measuredInRange(m),
                entered ? null : stopHitFirst(m, c),
                m.ts,
                entered ? m.ts : displayTimeOf(m)));
        }
        return new MissedSummary(rows, missed.size(), unknown, unmeasurable);
    }

    /** Runs {@code onChange} when a content hash of the rows and flags differs
     *  from the last one seen. */
    void notifyIfChanged(List<MissedTrade> missed, boolean hydrating,
                         boolean replayActive, boolean loadFailed) {
        // The flags take separate bits (1, 2, 4), so each combination starts from a different
        // seed.
        long hash = 17L + (hydrating ? 1 : 0) + (replayActive ? 2 : 0) + (loadFailed ? 4 : 0);
        for (MissedTrade m : missed) {
            // The hash depends on order: the same rows reordered give a different hash and a
            // notify.
            hash = 31L * (31L * hash + (m.missId == null ? 0 : m.missId.hashCode()))
                + m.editedMs + m.ts;
            WatchState watch = m.watch;
            if (watch != null) {
                // status.ordinal() relies on WatchState never holding a null status.
                hash = 31L * hash + watch.status.ordinal() + watch.stopHitTime
                    + watch.rnHitTime + Double.hashCode(watch.estimate);
                for (int i = 0; i < watch.levelCount(); i++) {
                    hash = 31L * hash + watch.levelAt(i);
                }
            }
            if (m.manual != null) {
                hash = 31L * hash + m.manual.outcome.ordinal() + Double.hashCode(m.manual.value);
            }
        }
        // The first ever apply initializes the hash, it does not notify.
        boolean firstApply = lastHash == Long.MIN_VALUE;
        // After an equal hash nothing is stored or run. The first apply stores the hash but skips
        // onChange.
        if (hash == lastHash) return;
        lastHash = hash;
        if (!firstApply && onChange != null) onChange.run();
    }

    /** Reasons resolved to labels, each distinct non-empty label once. */
    private List<String> tagsOf(MissedTrade m) {
        List<String> tags = new ArrayList<>();
        if (m.reasons == null) return tags;
        for (String id : m.reasons) {
            String label = id == null ? null : priceSource.resolveSymbol(id);
            // Duplicates are compared by label, so two ids that resolve to one label appear once,
            // at the first position.
            if (label == null || label.isEmpty() || tags.contains(label)) continue;
            tags.add(label);
        }
        return tags;
    }

    /** Null without a plan RN price or watch; otherwise true when the RN price was
     *  reached and no later than the stop (or no stop was recorded). */
    private static Boolean measuredInRange(MissedTrade m) {
        if (m.plan == null || !Double.isFinite(m.plan.rnPrice) || m.watch == null) return null;
        long level = m.watch.rnHitTime;
        long stop = m.watch.stopHitTime;
        // A nonpositive RN time counts as not reached. A zero stop counts as not recorded, so any
        // reached RN price is in range.
        if (level <= 0L) return Boolean.FALSE;
        return Boolean.valueOf(stop == 0L || level <= stop);
    }

    private static Boolean stopHitFirst(MissedTrade m,
                                        TradeStateClassifier.Classification c) {
        if (m.watch == null || m.plan == null) return null;
        // Only a loser can have hit the stop first. A zero or negative stop gives FALSE.
        if (c.result != TradeStateClassifier.Result.LOSER) return Boolean.FALSE;
        long stop = m.watch.stopHitTime;
        if (stop <= 0L) return Boolean.FALSE;
        // An RN touch no later than the stop rules out stop-first, but only when the plan has
        // a stop index.
        if (m.watch.rnHitTime > 0L && m.watch.rnHitTime <= stop && m.plan.stopIndex > 0) {
            return Boolean.FALSE;
        }
        // Any positive level reached no later than the stop also rules it out.
        for (int i = 0; i < m.watch.levelCount(); i++) {
            long price = m.watch.levelAt(i);
            if (price > 0L && price <= stop) return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /** Latest recorded watch time up to the stop, else the day end, else the row's own time. */
    private static long displayTimeOf(MissedTrade m) {
        WatchState watch = m.watch;
        if (watch == null) return m.ts;
        // Example: RN 0, levels 500 and 900, stop 700. The level 500 is kept, 900 is past the
        // stop and skipped, then the stop raises the result to 700.
        long time = watch.stopHitTime <= 0L || watch.rnHitTime <= watch.stopHitTime
            ? Math.max(0L, watch.rnHitTime) : 0L;
        for (int i = 0; i < watch.levelCount(); i++) {
            long levelTime = watch.levelAt(i);
            if (watch.stopHitTime <= 0L || levelTime <= watch.stopHitTime) {
                time = Math.max(time, levelTime);
            }
        }
        if (watch.stopHitTime > 0L) time = Math.max(time, watch.stopHitTime);
        // The day end is used only when no positive time was found.
        if (time <= 0L && watch.status == WatchState.WatchStatus.DAY_END && watch.endTime > 0L) {
            time = watch.endTime;
        }
        return time > 0L ? time : m.ts;
    }
}
