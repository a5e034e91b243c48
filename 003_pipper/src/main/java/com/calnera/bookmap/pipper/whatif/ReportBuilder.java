/*
 * Builds a what-if report for one scenario source. It picks a fee basis, optionally fetches a
 * daily balance snapshot, applies risk-plan rules to the source trades, and then runs computeSide
 * to get filter statistics, scenario-profile results and appended fee-selection trades. When
 * comparison is enabled, FilterAnalysis proposes rules, and a second side is computed with the
 * adjusted settings and profile over the same trades. source.throwIfSuperseded() is called between
 * the stages, so a superseded source can stop the work part-way. Everything ends up in an
 * immutable Report.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsData;
import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.missed.MissedSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * evaluate simply delegates to buildReport, so evaluators and direct callers get the same Report.
 */
public final class ReportBuilder implements ScenarioTypes.ScenarioEvaluator {

    private final TradeFilter settings;
    /**
     * May be null, in which case no snapshot is ever fetched and WhatIfStats2.build receives null.
     */
    private final Supplier<DailyBalanceStore.Snapshot> sourceSupplier;
    private final RiskPlan rules;
    private final WhatIfScenario profile;
    private final MissedSummary feeds;
    private final WhatIfStats.Filter feeMode;
    private final boolean comparisonEnabled;

    public ReportBuilder(TradeFilter settings) {
        this(settings, null);
    }

    public ReportBuilder(TradeFilter settings,
                         Supplier<DailyBalanceStore.Snapshot> sourceSupplier) {
        this(settings, sourceSupplier, RiskPlan.DEFAULT);
    }

    public ReportBuilder(TradeFilter settings,
                         Supplier<DailyBalanceStore.Snapshot> sourceSupplier,
                         RiskPlan rules) {
        this(settings, sourceSupplier, rules, WhatIfScenario.EMPTY, null, WhatIfStats.Filter.EMPTY, false);
    }

    public ReportBuilder(TradeFilter settings,
                         Supplier<DailyBalanceStore.Snapshot> sourceSupplier,
                         RiskPlan rules,
                         WhatIfScenario profile,
                         MissedSummary feeds,
                         WhatIfStats.Filter feeMode,
                         boolean comparisonEnabled) {
        // Null settings, rules, profile and fee mode fall back to their defaults, while
        // sourceSupplier and feeds may stay null.
        this.settings = settings == null ? TradeFilter.DEFAULT : settings;
        this.sourceSupplier = sourceSupplier;
        this.rules = rules == null ? RiskPlan.DEFAULT : rules;
        this.profile = profile == null ? WhatIfScenario.EMPTY : profile;
        this.feeMode = feeMode == null ? WhatIfStats.Filter.EMPTY : feeMode;
        // Feeds are kept only for a from-selection fee mode. computeSide reads them under the same
        // isFromSelection check, so the two conditions must change together.
        this.feeds = this.feeMode.isFromSelection() ? feeds : null;
        this.comparisonEnabled = comparisonEnabled;
    }

    public TradeFilter getSettings() {
        return settings;
    }

    public RiskPlan getRules() {
        return rules;
    }

    public WhatIfScenario getProfile() {
        return profile;
    }

    public boolean isComparisonEnabled() {
        return comparisonEnabled;
    }

    @Override
    public ScenarioTypes.ScenarioCheck evaluate(ScenarioTypes.ScenarioSource source) {
        return buildReport(source);
    }

    public Report buildReport(ScenarioTypes.ScenarioSource source) {
        source.throwIfSuperseded();
        // Sized rules force the GROSS basis, whatever basis the source asks for.
        TradeStatistics2.FeeBasis basis = rules.isSized()
                ? TradeStatistics2.FeeBasis.GROSS : source.getBasis();
        // A snapshot is fetched only when there is a supplier and the percent amount is finite. A
        // NaN percent yields a null snapshot without calling the supplier.
        DailyBalanceStore.Snapshot snapshot = sourceSupplier != null
                && Double.isFinite(settings.getPercentAmount())
                ? sourceSupplier.get() : null;

        source.throwIfSuperseded();
        List<TradeSummary> trades = source.getTrades();
        RiskPlan.Outcome ruleOutcome = null;
        UnaryOperator<List<TradeSummary>> operator = null;
        // Without any rule effect, ruleOutcome and operator stay null, the trades pass through
        // unchanged, and the Report gets a null filter.
        if (rules.hasAnyEffect()) {
            source.throwIfSuperseded();
            ruleOutcome = rules.apply(trades, basis);
            // Trades whose ids the rules leave undecided are removed before statistics, and
            // ruleOutcome::resolve is handed on as the operator for WhatIfStats2.build.
            trades = excludeIgnored(trades, ruleOutcome);
            operator = ruleOutcome::resolve;
        }

        Draft draft = computeSide(trades, basis, source, snapshot, operator,
                this.settings, this.profile);
        source.throwIfSuperseded();
        // Summary uses the included trades from the filter statistics plus the side's final trade
        // list, which already holds the profile and fee changes.
        Summary summary = Summary.of(
                draft.summary.getIncluded(), draft.trades, basis);

        FilterAnalysis.FilterReport compare = null;
        if (comparisonEnabled) {
            // The comparison is analyzed against the primary side's statistics, not against the
            // raw trades.
            compare = FilterAnalysis.analyze(
                    draft.summary, basis, source.getCohort(), source.getSelectedTrades());
            // With no top items the analysis is returned as it is, without a second summary.
            if (!compare.getTopItems().isEmpty()) {
                TradeFilter appliedSettings = compare.applyRules(this.settings);
                // The applied side refetches a snapshot when its percent is finite and otherwise
                // reuses the primary one, which may be null. For example, a NaN primary percent
                // changed to 2.0 by the rules triggers a fresh fetch.
                DailyBalanceStore.Snapshot appliedSnapshot = sourceSupplier != null
                        && Double.isFinite(appliedSettings.getPercentAmount())
                        ? sourceSupplier.get() : snapshot;
                WhatIfScenario appliedProfile = compare.applyFilters(this.profile);
                // This uses the same trades and rule operator as the primary side, so only the
                // settings and profile differ between the two summaries.
                Draft appliedDraft = computeSide(trades, basis, source, appliedSnapshot,
                        operator, appliedSettings, appliedProfile);
                Summary appliedSummary = Summary.of(
                        appliedDraft.summary.getIncluded(), appliedDraft.trades, basis);
                compare = compare.withSummary(appliedSummary, appliedProfile.isActive());
            }
        }
        source.throwIfSuperseded();
        // source::isActive is passed as a method reference, so Report.isApplicable asks the source
        // afresh on each call instead of fixing its state at build time.
        return new Report(this.settings, basis, source.getLabel(), draft.summary, summary, rules,
                ruleOutcome, profile, draft.mode, draft.feeResult, compare,
                source::isActive, source.getCancelToken());
    }

    /**
     * Runs one side in a fixed order: filter statistics first, then the scenario profile over the
     * unmatched trades, then the fee-selection trades. The fee trades are appended after the
     * profile, so the profile never sees them. Skipped steps leave mode and feeResult null in the
     * returned Draft.
     */
    private Draft computeSide(List<TradeSummary> trades,
                              TradeStatistics2.FeeBasis basis,
                              ScenarioTypes.ScenarioSource source,
                              DailyBalanceStore.Snapshot snapshot,
                              UnaryOperator<List<TradeSummary>> operator,
                              TradeFilter settings,
                              WhatIfScenario profile) {
        Draft draft = new Draft();
        source.throwIfSuperseded();
        draft.summary = WhatIfStats2.build(trades, basis,
                source.getCohort(), settings, snapshot, source.getSelectedTrades(), operator);
        source.throwIfSuperseded();
        draft.trades = draft.summary.getUnmatched();
        if (profile.isActive()) {
            draft.mode = profile.apply(draft.trades, basis);
            draft.trades = draft.mode.trades();
        }
        if (feeMode.isFromSelection()) {
            source.throwIfSuperseded();
            draft.feeResult = WhatIfStats.summarize(feeds, feeMode, basis);
            // Copies into a new list so that the list returned by getUnmatched() or by the profile
            // outcome is not modified.
            List<TradeSummary> combined = new ArrayList<>(draft.trades);
            combined.addAll(draft.feeResult.getTrades());
            draft.trades = combined;
        }
        return draft;
    }

    /**
     * Returns a new list in input order, without null entries or trades whose id is among the rule
     * outcome's undecided ids. An empty input gives an empty list.
     */
    private static List<TradeSummary> excludeIgnored(List<TradeSummary> trades,
                                                     RiskPlan.Outcome outcome) {
        List<TradeSummary> kept = new ArrayList<>();
        for (TradeSummary trade : trades) {
            if (trade == null || outcome.getUndecidedIds().contains(trade.getTradeId())) {
                continue;
            }
            kept.add(trade);
        }
        return kept;
    }

    /**
     * Mutable per-side holder filled by computeSide; any field whose stage is not reached stays
     * null.
     */
    private static final class Draft {
        WhatIfStats2.Result summary;
        List<TradeSummary> trades;
        WhatIfScenario.Outcome mode;
        WhatIfStats.Summary feeResult;
    }

    /**
     * Immutable result of buildReport. summary is the raw WhatIfStats2 result, while stats is the
     * Summary built from it and the side's final trades.
     */
    public static final class Report implements ScenarioTypes.ScenarioCheck {
        private final TradeFilter settings;
        private final TradeStatistics2.FeeBasis basis;
        private final String symbol;
        private final WhatIfStats2.Result summary;
        private final Summary stats;
        private final RiskPlan rules;
        private final RiskPlan.Outcome filter;
        private final WhatIfScenario profile;
        private final WhatIfScenario.Outcome mode;
        private final WhatIfStats.Summary fees;
        private final FilterAnalysis.FilterReport compare;
        private final BooleanSupplier readySupplier;
        private final AnalyticsData context;

        /**
         * The shorter constructors fill in an empty profile, null mode, fees, compare and context,
         * and a readiness supplier that always returns true.
         */
        Report(TradeFilter settings,
               TradeStatistics2.FeeBasis basis,
               String symbol,
               WhatIfStats2.Result summary,
               Summary stats,
               RiskPlan rules,
               RiskPlan.Outcome filter) {
            this(settings, basis, symbol, summary, stats, rules, filter,
                    WhatIfScenario.EMPTY, null, null, null);
        }

        Report(TradeFilter settings,
               TradeStatistics2.FeeBasis basis,
               String symbol,
               WhatIfStats2.Result summary,
               Summary stats,
               RiskPlan rules,
               RiskPlan.Outcome filter,
               WhatIfScenario profile,
               WhatIfScenario.Outcome mode,
               WhatIfStats.Summary fees,
               FilterAnalysis.FilterReport compare) {
            this(settings, basis, symbol, summary, stats, rules, filter,
                    profile, mode, fees, compare, () -> true, null);
        }

        Report(TradeFilter settings,
               TradeStatistics2.FeeBasis basis,
               String symbol,
               WhatIfStats2.Result summary,
               Summary stats,
               RiskPlan rules,
               RiskPlan.Outcome filter,
               WhatIfScenario profile,
               WhatIfScenario.Outcome mode,
               WhatIfStats.Summary fees,
               FilterAnalysis.FilterReport compare,
               BooleanSupplier readySupplier,
               AnalyticsData context) {
            this.settings = settings;
            this.basis = basis;
            this.symbol = symbol;
            this.summary = summary;
            this.stats = stats;
            this.rules = rules;
            this.filter = filter;
            this.profile = profile;
            this.mode = mode;
            this.fees = fees;
            this.compare = compare;
            this.readySupplier = readySupplier;
            this.context = context;
        }

        @Override
        public boolean isApplicable() {
            return readySupplier.getAsBoolean();
        }

        public AnalyticsData getContext() {
            return context;
        }

        public TradeFilter getSettings() {
            return settings;
        }

        public TradeStatistics2.FeeBasis getBasis() {
            return basis;
        }

        public String getSymbol() {
            return symbol;
        }

        public WhatIfStats2.Result getSummary() {
            return summary;
        }

        public Summary getStats() {
            return stats;
        }

        public RiskPlan getRules() {
            return rules;
        }

        public RiskPlan.Outcome getFilter() {
            return filter;
        }

        public WhatIfScenario getProfile() {
            return profile;
        }

        public WhatIfScenario.Outcome getMode() {
            return mode;
        }

        public WhatIfStats.Summary getFees() {
            return fees;
        }

        public FilterAnalysis.FilterReport getCompare() {
            return compare;
        }

        /**
         * True only when there are no included trades, no undecided rule ids and no included fee
         * trades. A null filter or null fees counts as empty, but summary must be non-null.
         */
        public boolean isEmpty2() {
            return summary.getIncluded().isEmpty()
                    && (filter == null || filter.getUndecidedIds().isEmpty())
                    && (fees == null || fees.getIncludedCount() == 0);
        }

    }
}
