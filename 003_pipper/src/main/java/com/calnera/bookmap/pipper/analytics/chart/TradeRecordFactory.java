/*
 * Builds TradeSummary records from raw trade fields through a chain of overloads. Each overload
 * takes more parameters and passes null, NaN, 0 or a fixed default for the rest to the next one.
 * The chain ends in createTradeRecordWithExitFlagLevelsAndStatus, which alone derives values. It
 * works out statuses for fees, prices, quantity, plan, risk and post-exit measurements, fills a
 * TradeSummary.Builder, then adds instrument profile, direction, fee outcome and TradeFacts parts
 * only when they are non-null. TradeFacts carries per-trade behavioral inputs with its own
 * defaulting constructor chain, and unmodifiableCopy returns read-only list snapshots.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnera.bookmap.pipper.metrics.StopLevels;
import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.fees.FeeSummaries.FeeSummary;
import com.calnera.bookmap.pipper.fees.ResolutionStatus;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;

public final class TradeRecordFactory {
    /**
     * The private constructor blocks instances, since all entry points are static.
     */
    private TradeRecordFactory() { }

    /**
     * Holder of behavioral inputs that the final factory method copies into the summary's context,
     * kind, label, metrics and analysis parts. Lists are stored as passed, not copied.
     */
    public static final class TradeFacts {
        /**
         * sequence, flagged, label, the three tag lists and pending are passed together to
         * summary.context, in the order the constructors take them.
         */
        public final int sequence;
        public final boolean flagged;
        public final boolean pending;
        public final String label;
        public final List<String> tagsA;
        public final List<String> tagsB;
        public final List<String> tagsC;
        /**
         * marked and source go to summary.kind, and note goes to summary.label.
         */
        public final boolean marked;
        public final String source;
        public final String note;
        /**
         * These doubles are NaN when the caller used a shorter constructor; they are passed to
         * summary.metrics unchanged.
         */
        public final double stopPrice, targetPrice, riskAmount, ratio;
        public final String exitNote;
        /**
         * barCount and sampleCount default to 0 in the shorter constructors.
         */
        public final int barCount, sampleCount;
        /**
         * Never null after construction, because the full constructor replaces null with
         * TradeMetrics.EMPTY; the factory calls withChecklist on it without a null check.
         */
        public final TradeMetrics metrics;

        /**
         * Shortest form: marked is false and source is null, and the remaining defaults come from
         * the longer constructors.
         */
        public TradeFacts(int sequence, boolean flagged, String label, List<String> tagsA,
                          List<String> tagsB, List<String> tagsC, boolean pending) {
            this(sequence, flagged, label, tagsA, tagsB, tagsC, pending, false, null);
        }

        /**
         * Adds marked and source; the note stays null.
         */
        public TradeFacts(int sequence, boolean flagged, String label, List<String> tagsA,
                          List<String> tagsB, List<String> tagsC, boolean pending,
                          boolean marked, String source) {
            this(sequence, flagged, label, tagsA, tagsB, tagsC, pending, marked, source, null);
        }

        /**
         * Adds the note. Stop, target, risk and ratio become NaN, exitNote null, and both counts
         * 0. The positional order is stop, target, risk, exitNote, barCount, ratio, sampleCount,
         * which differs from the field declaration order.
         */
        public TradeFacts(int sequence, boolean flagged, String label, List<String> tagsA,
                          List<String> tagsB, List<String> tagsC, boolean pending,
                          boolean marked, String source, String note) {
            this(sequence, flagged, label, tagsA, tagsB, tagsC, pending, marked, source, note,
                    Double.NaN, Double.NaN, Double.NaN, null, 0, Double.NaN, 0);
        }

        /**
         * Adds the numeric levels and counts, and uses TradeMetrics.EMPTY for metrics.
         */
        public TradeFacts(int sequence, boolean flagged, String label, List<String> tagsA,
                          List<String> tagsB, List<String> tagsC, boolean pending,
                          boolean marked, String source, String note, double stopPrice,
                          double targetPrice, double riskAmount, String exitNote,
                          int barCount, double ratio, int sampleCount) {
            this(sequence, flagged, label, tagsA, tagsB, tagsC, pending, marked, source, note,
                    stopPrice, targetPrice, riskAmount, exitNote, barCount, ratio, sampleCount,
                    TradeMetrics.EMPTY);
        }

        /**
         * The only constructor that assigns fields; every shorter overload ends here.
         */
        public TradeFacts(int sequence, boolean flagged, String label, List<String> tagsA,
                          List<String> tagsB, List<String> tagsC, boolean pending,
                          boolean marked, String source, String note, double stopPrice,
                          double targetPrice, double riskAmount, String exitNote,
                          int barCount, double ratio, int sampleCount, TradeMetrics metrics) {
            this.sequence = sequence;
            this.flagged = flagged;
            this.label = label;
            this.tagsA = tagsA;
            this.tagsB = tagsB;
            this.tagsC = tagsC;
            this.pending = pending;
            this.marked = marked;
            this.source = source;
            this.note = note;
            this.stopPrice = stopPrice;
            this.targetPrice = targetPrice;
            this.riskAmount = riskAmount;
            this.exitNote = exitNote;
            this.barCount = barCount;
            this.ratio = ratio;
            this.sampleCount = sampleCount;
            // A null metrics argument falls back to EMPTY, which keeps the non-null rule above.
            this.metrics = metrics == null ? TradeMetrics.EMPTY : metrics;
        }
    }

    /**
     * Entry point without a fee outcome: passes null for feeOutcome and keeps all other arguments
     * in place.
     */
    public static TradeSummary createTradeRecord(String tradeId,
                                                 int storedTableIndex,
                                                 String source,
                                                 long entryTime,
                                                 long exitTime,
                                                 String account,
                                                 String instrument,
                                                 String setup,
                                                 String exitReason,
                                                 double entryPrice,
                                                 double exitPrice,
                                                 double pnl,
                                                 int quantity,
                                                 double trailingStop,
                                                 double takeProfit,
                                                 double configuredRisk,
                                                 boolean correctPosition,
                                                 double actualEntryRisk,
                                                 String noteA,
                                                 String noteB,
                                                 TradeFee fee,
                                                 PostExitTracker.TradeSummary measurementSummary) {
        return createTradeRecordWithBreakdown(tradeId, storedTableIndex, source, entryTime, exitTime,
                account, instrument, setup, exitReason, entryPrice, exitPrice, pnl, quantity,
                trailingStop, takeProfit, configuredRisk, correctPosition, actualEntryRisk, noteA,
                noteB, fee, measurementSummary, null);
    }

    /**
     * Adds the fee outcome. The sequence becomes 0 and the correct-outcome flag null, so no
     * direction is set on the summary.
     */
    public static TradeSummary createTradeRecordWithBreakdown(String tradeId,
                                                              int storedTableIndex,
                                                              String source,
                                                              long entryTime,
                                                              long exitTime,
                                                              String account,
                                                              String instrument,
                                                              String setup,
                                                              String exitReason,
                                                              double entryPrice,
                                                              double exitPrice,
                                                              double pnl,
                                                              int quantity,
                                                              double trailingStop,
                                                              double takeProfit,
                                                              double configuredRisk,
                                                              boolean correctPosition,
                                                              double actualEntryRisk,
                                                              String noteA,
                                                              String noteB,
                                                              TradeFee fee,
                                                              PostExitTracker.TradeSummary measurementSummary,
                                                              FeeSummary feeOutcome) {
        // The two new arguments are inserted after source and after exitTime, so the positions of
        // the later arguments shift relative to this method's own list.
        return createTradeRecordWithFlag(tradeId, storedTableIndex, source, 0, entryTime, exitTime,
                null, account, instrument, setup, exitReason, entryPrice, exitPrice, pnl, quantity,
                trailingStop, takeProfit, configuredRisk, correctPosition, actualEntryRisk, noteA,
                noteB, fee, measurementSummary, feeOutcome);
    }

    /**
     * Adds the persisted sequence and the nullable correct-outcome flag; passes null facts, so no
     * behavioral parts are added.
     */
    public static TradeSummary createTradeRecordWithFlag(String tradeId,
                                                         int storedTableIndex,
                                                         String source,
                                                         long persistedSequence,
                                                         long entryTime,
                                                         long exitTime,
                                                         Boolean correctOutcome,
                                                         String account,
                                                         String instrument,
                                                         String setup,
                                                         String exitReason,
                                                         double entryPrice,
                                                         double exitPrice,
                                                         double pnl,
                                                         int quantity,
                                                         double trailingStop,
                                                         double takeProfit,
                                                         double configuredRisk,
                                                         boolean correctPosition,
                                                         double actualEntryRisk,
                                                         String noteA,
                                                         String noteB,
                                                         TradeFee fee,
                                                         PostExitTracker.TradeSummary measurementSummary,
                                                         FeeSummary feeOutcome) {
        // Passing facts as null skips the whole context, kind, label, metrics and analysis chain
        // in the final method.
        return createTradeRecordWithSignals(tradeId, storedTableIndex, source, persistedSequence,
                entryTime, exitTime, correctOutcome, account, instrument, setup, exitReason,
                entryPrice, exitPrice, pnl, quantity, trailingStop, takeProfit, configuredRisk,
                correctPosition, actualEntryRisk, noteA, noteB, fee, measurementSummary,
                feeOutcome, null);
    }

    /**
     * Creates trade records with behavioral signal facts.
     *
     * @param tradeId             Stable trade identifier
     * @param storedTableIndex    Original table row
     * @param source              Source label
     * @param persistedSequence   Persisted sequence number
     * @param entryTime           Entry time
     * @param exitTime            Exit time
     * @param correctOutcome      Correct outcome flag
     * @param account             Account name
     * @param instrument          Instrument symbol
     * @param setup               Setup name
     * @param exitReason          Exit reason
     * @param entryPrice          Entry price
     * @param exitPrice           Exit price
     * @param pnl                 P&L
     * @param quantity            Quantity
     * @param trailingStop        Trailing stop
     * @param takeProfit          Take profit
     * @param configuredRisk      Configured risk
     * @param correctPosition     Correct position flag
     * @param actualEntryRisk     Actual entry risk
     * @param noteA               Primary note
     * @param noteB               Secondary note
     * @param fee                 Fee information
     * @param measurementSummary  Measurement summary
     * @param feeOutcome          Fee outcome
     * @param facts               Behavioral facts
     * @return Finalized trade record
     */
    public static TradeSummary createTradeRecordWithSignals(String tradeId,
                                                            int storedTableIndex,
                                                            String source,
                                                            long persistedSequence,
                                                            long entryTime,
                                                            long exitTime,
                                                            Boolean correctOutcome,
                                                            String account,
                                                            String instrument,
                                                            String setup,
                                                            String exitReason,
                                                            double entryPrice,
                                                            double exitPrice,
                                                            double pnl,
                                                            int quantity,
                                                            double trailingStop,
                                                            double takeProfit,
                                                            double configuredRisk,
                                                            boolean correctPosition,
                                                            double actualEntryRisk,
                                                            String noteA,
                                                            String noteB,
                                                            TradeFee fee,
                                                            PostExitTracker.TradeSummary measurementSummary,
                                                            FeeSummary feeOutcome,
                                                            TradeFacts facts) {
        // Passes no opening context; the builder receives null through openingContext.
        return createTradeRecordWithSignalsAndContext(tradeId, storedTableIndex, source,
                persistedSequence, entryTime, exitTime, correctOutcome, account, instrument,
                setup, exitReason, entryPrice, exitPrice, pnl, quantity, trailingStop, takeProfit,
                configuredRisk, correctPosition, actualEntryRisk, noteA, noteB, fee,
                measurementSummary, feeOutcome, facts, null);
    }
    /**
     * Creates trade records with behavioral signal facts and opening context.
     *
     * @param tradeId             Stable trade identifier
     * @param storedTableIndex    Original table row
     * @param source              Source label
     * @param persistedSequence   Persisted sequence number
     * @param entryTime           Entry time
     * @param exitTime            Exit time
     * @param correctOutcome      Correct outcome flag
     * @param account             Account name
     * @param instrument          Instrument symbol
     * @param setup               Setup name
     * @param exitReason          Exit reason
     * @param entryPrice          Entry price
     * @param exitPrice           Exit price
     * @param pnl                 P&L
     * @param quantity            Quantity
     * @param trailingStop        Trailing stop
     * @param takeProfit          Take profit
     * @param configuredRisk      Configured risk
     * @param correctPosition     Correct position flag
     * @param actualEntryRisk     Actual entry risk
     * @param noteA               Primary note
     * @param noteB               Secondary note
     * @param fee                 Fee information
     * @param measurementSummary  Measurement summary
     * @param feeOutcome          Fee outcome
     * @param facts               Behavioral facts
     * @param context             Opening context
     * @return Finalized trade record
     */
    public static TradeSummary createTradeRecordWithSignalsAndContext(
            String tradeId, int storedTableIndex, String source, long persistedSequence,
            long entryTime, long exitTime, Boolean correctOutcome, String account,
            String instrument, String setup, String exitReason, double entryPrice,
            double exitPrice, double pnl, int quantity, double trailingStop,
            double takeProfit, double configuredRisk, boolean correctPosition,
            double actualEntryRisk, String noteA, String noteB, TradeFee fee,
            PostExitTracker.TradeSummary measurementSummary, FeeSummary feeOutcome,
            TradeFacts facts, OpeningContext context) {
        // Passes no instrument profile, so summary.instrument is not called.
        return createTradeRecordWithSignalsContextAndExit(tradeId, storedTableIndex, source,
                persistedSequence, entryTime, exitTime, correctOutcome, account, instrument,
                setup, exitReason, entryPrice, exitPrice, pnl, quantity, trailingStop,
                takeProfit, configuredRisk, correctPosition, actualEntryRisk, noteA, noteB,
                fee, measurementSummary, feeOutcome, facts, context, null);
    }

    /**
     * Creates trade records with behavioral signal facts, opening context
     * and instrument profile.
     *
     * @param tradeId             Stable trade identifier
     * @param storedTableIndex    Original table row
     * @param source              Source label
     * @param persistedSequence   Persisted sequence number
     * @param entryTime           Entry time
     * @param exitTime            Exit time
     * @param correctOutcome      Correct outcome flag
     * @param account             Account name
     * @param instrument          Instrument symbol
     * @param setup               Setup name
     * @param exitReason          Exit reason
     * @param entryPrice          Entry price
     * @param exitPrice           Exit price
     * @param pnl                 P&L
     * @param quantity            Quantity
     * @param trailingStop        Trailing stop
     * @param takeProfit          Take profit
     * @param configuredRisk      Configured risk
     * @param correctPosition     Correct position flag
     * @param actualEntryRisk     Actual entry risk
     * @param noteA               Primary note
     * @param noteB               Secondary note
     * @param fee                 Fee information
     * @param measurementSummary  Measurement summary
     * @param feeOutcome          Fee outcome
     * @param facts               Behavioral facts
     * @param context             Opening context
     * @param instrumentProfile   Instrument profile
     * @return Finalized trade record
     */
    public static TradeSummary createTradeRecordWithSignalsContextAndExit(
            String tradeId, int storedTableIndex, String source, long persistedSequence,
            long entryTime, long exitTime, Boolean correctOutcome, String account,
            String instrument, String setup, String exitReason, double entryPrice,
            double exitPrice, double pnl, int quantity, double trailingStop,
            double takeProfit, double configuredRisk, boolean correctPosition,
            double actualEntryRisk, String noteA, String noteB, TradeFee fee,
            PostExitTracker.TradeSummary measurementSummary, FeeSummary feeOutcome,
            TradeFacts facts, OpeningContext context, SymbolCatalog.ResolvedSymbol instrumentProfile) {
        // A null plan-followed flag leads to flagStatus(false, UNKNOWN) in the final method, so a
        // missing flag is told apart from an explicit false only by its status.
        return createTradeRecordWithExitFlag(tradeId, storedTableIndex, source, persistedSequence,
                entryTime, exitTime, correctOutcome, account, instrument, setup, exitReason,
                entryPrice, exitPrice, pnl, quantity, trailingStop, takeProfit, configuredRisk,
                correctPosition, actualEntryRisk, noteA, noteB, fee, measurementSummary,
                feeOutcome, facts, context, instrumentProfile, null);
    }

    /**
     * Creates trade records with behavioral signal facts and opening context
     * and fresh plan-followed flag.
     *
     * @param tradeId             Stable trade identifier
     * @param storedTableIndex    Original table row
     * @param source              Source label
     * @param persistedSequence   Persisted sequence number
     * @param entryTime           Entry time
     * @param exitTime            Exit time
     * @param correctOutcome      Correct outcome flag
     * @param account             Account name
     * @param instrument          Instrument symbol
     * @param setup               Setup name
     * @param exitReason          Exit reason
     * @param entryPrice          Entry price
     * @param exitPrice           Exit price
     * @param pnl                 P&L
     * @param quantity            Quantity
     * @param trailingStop        Trailing stop
     * @param takeProfit          Take profit
     * @param configuredRisk      Configured risk
     * @param correctPosition     Correct position flag
     * @param actualEntryRisk     Actual entry risk
     * @param noteA               Primary note
     * @param noteB               Secondary note
     * @param fee                 Fee information
     * @param measurementSummary  Measurement summary
     * @param feeOutcome          Fee outcome
     * @param facts               Behavioral facts
     * @param context             Opening context
     * @param instrumentProfile   Instrument profile
     * @param planFollowedFresh   Fresh plan-followed flag
     * @return Finalized trade record
     */
    public static TradeSummary createTradeRecordWithExitFlag(
            String tradeId, int storedTableIndex, String source, long persistedSequence,
            long entryTime, long exitTime, Boolean correctOutcome, String account,
            String instrument, String setup, String exitReason, double entryPrice,
            double exitPrice, double pnl, int quantity, double trailingStop,
            double takeProfit, double configuredRisk, boolean correctPosition,
            double actualEntryRisk, String noteA, String noteB, TradeFee fee,
            PostExitTracker.TradeSummary measurementSummary, FeeSummary feeOutcome,
            TradeFacts facts, OpeningContext context, SymbolCatalog.ResolvedSymbol instrumentProfile,
            Boolean planFollowedFresh) {
        // profitLossRatio becomes NaN and movingAverageLength 0; both go straight to planRatio and
        // lotCount.
        return createTradeRecordWithExitFlagAndLevels(tradeId, storedTableIndex, source,
                persistedSequence, entryTime, exitTime, correctOutcome, account, instrument, setup,
                exitReason, entryPrice, exitPrice, pnl, quantity, trailingStop, takeProfit,
                configuredRisk, correctPosition, actualEntryRisk, noteA, noteB, fee,
                measurementSummary, feeOutcome, facts, context, instrumentProfile,
                planFollowedFresh, Double.NaN, 0);
    }

    /**
     * Adds the profit/loss ratio and moving-average length, and defaults the stop source.
     */
    public static TradeSummary createTradeRecordWithExitFlagAndLevels(
            String tradeId, int storedTableIndex, String source, long persistedSequence,
            long entryTime, long exitTime, Boolean correctOutcome, String account,
            String instrument, String setup, String exitReason, double entryPrice,
            double exitPrice, double pnl, int quantity, double trailingStop,
            double takeProfit, double configuredRisk, boolean correctPosition,
            double actualEntryRisk, String noteA, String noteB, TradeFee fee,
            PostExitTracker.TradeSummary measurementSummary, FeeSummary feeOutcome,
            TradeFacts facts, OpeningContext context, SymbolCatalog.ResolvedSymbol instrumentProfile,
            Boolean planFollowedFresh, double profitLossRatio, int movingAverageLength) {
        // Callers without their own stop source get StopLevels.StopSource.LOCKED_PLAN for
        // planKind.
        return createTradeRecordWithExitFlagLevelsAndStatus(tradeId, storedTableIndex, source,
                persistedSequence, entryTime, exitTime, correctOutcome, account, instrument, setup,
                exitReason, entryPrice, exitPrice, pnl, quantity, trailingStop, takeProfit,
                configuredRisk, correctPosition, actualEntryRisk, noteA, noteB, fee,
                measurementSummary, feeOutcome, facts, context, instrumentProfile,
                planFollowedFresh, profitLossRatio, movingAverageLength,
                StopLevels.StopSource.LOCKED_PLAN);
    }

    /**
     * The only overload that builds anything: it works out statuses, fills the builder in one
     * chain, then applies the optional parts. Every other create method ends here with defaults
     * filled in.
     */
    public static TradeSummary createTradeRecordWithExitFlagLevelsAndStatus(
            String tradeId, int storedTableIndex, String source, long persistedSequence,
            long entryTime, long exitTime, Boolean correctOutcome, String account,
            String instrument, String setup, String exitReason, double entryPrice,
            double exitPrice, double pnl, int quantity, double trailingStop,
            double takeProfit, double configuredRisk, boolean correctPosition,
            double actualEntryRisk, String noteA, String noteB, TradeFee fee,
            PostExitTracker.TradeSummary measurementSummary, FeeSummary feeOutcome,
            TradeFacts facts, OpeningContext context, SymbolCatalog.ResolvedSymbol instrumentProfile,
            Boolean planFollowedFresh, double profitLossRatio, int movingAverageLength,
            StopLevels.StopSource stopSource) {
        // Short alias for the status given to values that fail their checks.
        TradeStatus unavailable = TradeStatus.UNKNOWN;
        // A null fee becomes TradeFee.legacy(), so the status, basis and source lookups below
        // always have an object to call.
        TradeFee safeFee = fee == null ? TradeFee.legacy() : fee;
        // Four-way fee status. A resolved fee of exactly 0.0 gives NONE, and any other resolved
        // amount gives RESOLVED. An unresolved LEGACY_UNAVAILABLE fee keeps that status, and any
        // other unresolved fee gives UNRESOLVED_FEES.
        TradeStatus feeStatus = safeFee.isResolved()
                ? (safeFee.getFeeAmount() == 0.0 ? TradeStatus.NONE : TradeStatus.RESOLVED)
                : safeFee.getStatus() == ResolutionStatus.LEGACY_UNAVAILABLE
                ? TradeStatus.LEGACY_UNAVAILABLE : TradeStatus.UNRESOLVED_FEES;
        // Tallies the post-exit horizons: how many exist, how many are COMPLETE, and whether any
        // is PENDING or INCOMPLETE.
        int complete = 0; int total = 0; boolean pending = false; boolean incomplete = false;
        // Example: horizons COMPLETE, PENDING and INCOMPLETE_x give complete 1, total 3, pending
        // true and incomplete true. A null summary leaves all counters at zero.
        if (measurementSummary != null) for (PostExitTracker.HorizonResult r : measurementSummary.getHorizons()) {
            total++; if (r.getStatus() == PostExitTracker.MeasurementStatus.COMPLETE) complete++;
            if (r.getStatus() == PostExitTracker.MeasurementStatus.PENDING) pending = true;
            // The prefix test counts any status whose name begins with INCOMPLETE_, so new
            // variants with that prefix count without changing this code.
            if (r.getStatus().name().startsWith("INCOMPLETE_")) incomplete = true;
        }
        // The order of checks sets priority: all horizons complete, then any pending, then any
        // incomplete, otherwise UNAVAILABLE. With zero horizons, complete == total holds but total
        // > 0 fails, so the result is UNAVAILABLE; the example above gives PENDING.
        TradeStatus checklist = total > 0 && complete == total ? TradeStatus.COMPLETE
                : pending ? TradeStatus.PENDING : incomplete ? TradeStatus.INCOMPLETE : TradeStatus.UNAVAILABLE;
        // A null id becomes "legacy-row-" plus the table index, for example "legacy-row-7". Hold
        // time is exitTime - entryTime only when entryTime > 0, else 0. A non-finite price gets
        // UNRESOLVED_MONEY. Outcome follows the sign of pnl, and NaN fails both tests, so it gives
        // SCRATCH. A quantity of 0 or less gets UNKNOWN. Drawn-stop status needs both stop and
        // target finite. Plan and flag statuses need a finite positive configured risk, and the
        // flag also needs a non-null flag. Contract status depends only on noteB. The fill gets a
        // null basis name when the fee has no basis.
        TradeSummary.Builder summary = TradeSummary.builder(tradeId == null
                        ? "legacy-row-" + storedTableIndex : tradeId)
                .mode(source).holdTime(entryTime > 0 ? exitTime - entryTime : 0).entryTime(entryTime)
                .exitTime(exitTime).account(account).convention(instrument)
                .strategy(setup).exitReason(exitReason)
                .entryPrice(entryPrice, Double.isFinite(entryPrice) ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY)
                .exitPrice(exitPrice, Double.isFinite(exitPrice) ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY)
                .outcome(pnl > 0 ? TradeSummary.TradeOutcome.WIN
                        : pnl < 0 ? TradeSummary.TradeOutcome.LOSS : TradeSummary.TradeOutcome.SCRATCH)
                .pnlValue(pnl).tradeCount(quantity, quantity > 0 ? TradeStatus.RESOLVED : unavailable)
                .extent(trailingStop, takeProfit,
                        Double.isFinite(trailingStop) && Double.isFinite(takeProfit)
                                ? TradeStatus.MEASURED_DRAWN_STOP : unavailable)
                .planValue(configuredRisk,
                        Double.isFinite(configuredRisk) && configuredRisk > 0
                                ? TradeStatus.MEASURED_LOCKED_PLAN : unavailable)
                .riskNeutral(correctPosition, actualEntryRisk,
                        Double.isFinite(actualEntryRisk) ? TradeStatus.MEASURED_RISK_NEUTRAL : unavailable)
                .flagStatus(Boolean.TRUE.equals(planFollowedFresh),
                        planFollowedFresh != null && Double.isFinite(configuredRisk) && configuredRisk > 0
                                ? TradeStatus.MEASURED_LOCKED_PLAN : unavailable)
                .contract(noteA, noteB, noteB == null ? unavailable : TradeStatus.CAPTURED_FRESH_MATCHED)
                .openingContext(context)
                .fill(safeFee.getBasis() == null ? null : safeFee.getBasis().name(),
                        safeFee.getFeeSource().name(), safeFee.getBasisAmount(), feeStatus)
                .quantity(complete, total, checklist)
                .planRatio(profitLossRatio)
                .lotCount(movingAverageLength)
                .planKind(stopSource);
        // The instrument profile is set only when supplied; otherwise the builder keeps whatever
        // it has for that part.
        if (instrumentProfile != null) summary.instrument(instrumentProfile);
        // Direction is recorded as RESOLVED only when the caller gave an explicit true or false.
        if (correctOutcome != null) summary.direction(correctOutcome.booleanValue(), TradeStatus.RESOLVED);
        // When a fee outcome exists, its net P&L and source go to rMultiple; otherwise nothing is
        // set.
        if (feeOutcome != null) summary.rMultiple(feeOutcome.getNetPnl(), feeOutcome.getSource());
        // Behavioral parts are added only with facts. The analysis combines the stored metrics
        // with the same measurementSummary used for the checklist counts, which may be null.
        if (facts != null) summary.context(facts.sequence, facts.flagged,
                facts.label, facts.tagsA, facts.tagsB, facts.tagsC, facts.pending)
            .kind(facts.marked, facts.source).label(facts.note)
                .metrics(facts.stopPrice, facts.targetPrice, facts.riskAmount,
                        facts.exitNote, facts.barCount, facts.ratio, facts.sampleCount)
                .analysis(facts.metrics.withChecklist(measurementSummary));
        // Builds the summary after all required and optional parts have been set.
        return summary.build();
    }

    /**
     * Copies the list first, so later changes to the caller's list do not show through, then wraps
     * the copy so it cannot be modified. The TradeSummary elements themselves are shared, and a
     * null list throws from the ArrayList constructor.
     */
    public static List<TradeSummary> unmodifiableCopy(List<TradeSummary> trades) {
        return Collections.unmodifiableList(new ArrayList<TradeSummary>(trades));
    }
}
