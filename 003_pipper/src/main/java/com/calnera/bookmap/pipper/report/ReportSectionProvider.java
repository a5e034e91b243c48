/*
 * Supplies report data for a chart snapshot. createView runs the builder for the selected tab,
 * then, when exit options are set, resolves a measured break-even exit for every primary trade and
 * adds one text line per trade. Readiness is tied to the restore-session version captured at
 * construction, so the provider goes stale once that version moves, saved paths stop or the
 * journal closes. One stale check combining the caller's signal, readiness and thread interruption
 * is threaded through every builder.
 */
package com.calnera.bookmap.pipper.report;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsData;
import com.calnera.bookmap.pipper.analytics.chart.ChartData;
import com.calnera.bookmap.pipper.analytics.chart.ChartScope;
import com.calnera.bookmap.pipper.analytics.chart.ChartSummary;
import com.calnera.bookmap.pipper.analytics.chart.PlanMetrics;
import com.calnera.bookmap.pipper.analytics.chart.ReachStats;
import com.calnera.bookmap.pipper.analytics.chart.SizeRiskChart;
import com.calnera.bookmap.pipper.analytics.chart.StopResolver;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TradeMetrics;
import com.calnera.bookmap.pipper.analytics.chart.TradeReportBuilder;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.journal.RestoreGate;
import com.calnera.bookmap.pipper.postexit.DeltaSeriesBuilder;
import com.calnera.bookmap.pipper.postexit.StopRules;
import com.calnera.bookmap.pipper.postexit.TradePathStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Builds the report facts for the selected tab of a chart snapshot and, when exit options are set,
 * the measured break-even lines for each trade.
 */
public final class ReportSectionProvider implements ChartData.SnapshotSource {
    private final DayJournal2 journal;
    private final DailyBalanceStore chartSource;
    private final TradePathStore savedCharts;
    private final RestoreGate session;
    private final long sourceVersion;
    private final Runnable onChanged;
    private final StopResolver.ActivationTicks exitOptions;

    private ReportSectionProvider(DayJournal2 journal, DailyBalanceStore chartSource,
                                    TradePathStore savedCharts, RestoreGate session,
                                    Runnable onChanged, StopResolver.ActivationTicks exitOptions) {
        this.journal = journal;
        this.chartSource = chartSource;
        this.savedCharts = savedCharts;
        this.session = session;
        // -1 is kept when there is no session, but isReady also requires a session, so such a
        // provider is never ready.
        this.sourceVersion = session == null ? -1:session.currentVersion();
        this.onChanged = onChanged;
        this.exitOptions = exitOptions;
    }

    public static ReportSectionProvider create(DayJournal2 journal, DailyBalanceStore chartSource,
                                            TradePathStore savedCharts, RestoreGate session,
                                            Runnable onChanged,
                                            StopResolver.ActivationTicks exitOptions) {
        return new ReportSectionProvider(journal, chartSource, savedCharts, session, onChanged,
            exitOptions);
    }

    /**
     * A null savedCharts or journal does not block readiness.
     */
    @Override
    public boolean isReady() {
        return session != null && session.isCurrent(sourceVersion)
            && (savedCharts == null || !savedCharts.isStopped()) && (journal == null || !journal.isClosed());
    }

    @Override
    public AnalyticsData createView(ChartData.Snapshot snapshot, BooleanSupplier stale) {
        BooleanSupplier effectivelyStale = () -> stale.getAsBoolean() || !isReady()
            || Thread.currentThread().isInterrupted();
        throwIfCancelled(effectivelyStale);
        AnalyticsData.Builder builder = new AnalyticsData.Builder();
        ChartScope scope = snapshot.getFilters();
        // tab is null when there are no filters, so every tab branch below is skipped and scope is
        // non-null inside them; in that case the trades fall back to the primary list.
        String tab = scope == null ? null : scope.getFilter().getTab();
        List<TradeSummary> trades = scope == null ? snapshot.getPrimary() : scope.getTrades();
        TradeStatistics2.FeeBasis outcomeBasis = snapshot.getBounds();
        // GROSS and NET_AFTER_RESOLVED_FEES map by name; any other basis, null included, becomes
        // NET_ESTIMATE_CURRENT_PROFILES.
        NetPnlCalculator.PnlBasis pnlBasis = outcomeBasis == TradeStatistics2.FeeBasis.GROSS
            ? NetPnlCalculator.PnlBasis.GROSS : outcomeBasis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
            ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
            : NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES;

        if ("Scores".equals(tab) || "Adherence".equals(tab)) {
            TradeReportBuilder.buildReport(trades, pnlBasis, builder, effectivelyStale,
                scope.getScopedChart().activeCurve());
        }
        if ("Reach".equals(tab)) ReachStats.populateReach(trades, builder, effectivelyStale);
        // priceFor supplies each trade's value, loading a saved path only when the pathless result
        // is not finite.
        if ("Plan".equals(tab)) PlanMetrics.addPlanCharts(trades, builder, effectivelyStale,
            t -> priceFor(t, effectivelyStale));
        if ("SizeRisk".equals(tab)) {
            throwIfCancelled(effectivelyStale);
            // Without a chart source, balances is passed on as null.
            DailyBalanceStore.Snapshot balances = chartSource != null ? chartSource.loadSnapshot() : null;
            throwIfCancelled(effectivelyStale);
            SizeRiskChart.report(trades, snapshot.getSecondary(), balances, builder, effectivelyStale);
        }
        if ("Lessons".equals(tab)) {
            // An unloaded journal gets a load scheduled whose callback notifies onChanged only if
            // this provider is still ready. Meanwhile, lessons are built now with
            // journal.isReady() as the loaded flag.
            if (journal != null && !journal.isLoaded()) journal.scheduleLatest(() -> {
                if (isReady() && onChanged != null) onChanged.run();
            });
            builder.withFacts("Lessons", JournalLessons.buildLessons(
                journal == null ? null : journal.getState(), journal != null && journal.isReady(),
                scope, snapshot.getLabel(), effectivelyStale));
        }

        // Runs for every primary trade whatever tab is selected, skipping null trades.
        if (exitOptions != null) {
            List<ChartSummary.SummaryLine> lines = new ArrayList<>();
            for (TradeSummary trade:snapshot.getPrimary()) {
                throwIfCancelled(effectivelyStale);
                if (trade == null) continue;
                TradeMetrics metrics = trade.tradeMetrics();
                StopRules.StopPlan plan = StopRules.parse(metrics.getNotes());
                // The first pass resolves with no path. Only a result other than
                // EXACT_UNCHANGED_EXIT, for an eligible trade from a saved source, triggers
                // loading its path and resolving again, and a null path keeps the first result.
                DeltaSeriesBuilder.DeltaSeries path = null;
                StopResolver.Result result = StopResolver.resolveExit(metrics, plan, path,
                    exitOptions, effectivelyStale);
                if (result.outcome != StopResolver.Outcome.EXACT_UNCHANGED_EXIT && savedCharts != null
                        && isSavedSource(metrics.getLabel())
                        && ReachStats.isEligible(metrics, plan, true)) {
                    path = savedCharts.loadPathsCancellable(metrics.getLabel(), effectivelyStale);
                    throwIfCancelled(effectivelyStale);
                    if (path != null) result = StopResolver.resolveExit(metrics, plan, path,
                        exitOptions, effectivelyStale);
                }
                throwIfCancelled(effectivelyStale);
                // The status is recorded per trade, and the text line prints any non-finite bound
                // as "Unavailable" through formatPrice.
                builder.withStatus(trade, result);
                lines.add(new ChartSummary.SummaryLine("Trade " + trade.getId() + " · "
                    + trade.getSummary() + " · measured +" + exitOptions.getTicks()
                    + " ticks · " + result.outcome + " · stop level "
                    + formatPrice(result.bound) + " ticks · price bounds ["
                    + formatPrice(result.lowerBound) + ", " + formatPrice(result.upperBound)
                    + "] ticks from original entry · " + result.message, Double.NaN));
            }
            builder.withFacts("MeasuredBreakEven", lines, effectivelyStale);
        }
        throwIfCancelled(effectivelyStale);
        // isReady is handed to the builder as its readiness check.
        return builder.build(this::isReady);
    }

    /**
     * Tries planned R without a path and returns it if finite. Otherwise it uses actual R unless a
     * saved, eligible path exists; then it loads that path and retries planned R, falling back to
     * actual R when loading yields null.
     */
    private double priceFor(TradeSummary trade, BooleanSupplier stale) {
        throwIfCancelled(stale);
        TradeMetrics metrics = trade.tradeMetrics();
        StopRules.StopPlan plan = StopRules.parse(metrics.getNotes());
        double exactPathUnavailable = PlanMetrics.plannedR(trade, plan, null, stale);
        if (Double.isFinite(exactPathUnavailable)) return exactPathUnavailable;
        if (savedCharts == null || !isSavedSource(metrics.getLabel())
                || !ReachStats.isEligible(metrics, plan, true)) {
            return PlanMetrics.actualR(trade, stale);
        }
        DeltaSeriesBuilder.DeltaSeries exactPath =
            savedCharts.loadPathsCancellable(metrics.getLabel(), stale);
        throwIfCancelled(stale);
        return exactPath == null ? PlanMetrics.actualR(trade, stale)
            : PlanMetrics.plannedR(trade, plan, exactPath, stale);
    }

    /**
     * The split keeps trailing empty fields, so "P1|a|<64 lowercase hex>|b|" has five parts and
     * qualifies, while uppercase hex or a missing field does not.
     */
    private static boolean isSavedSource(String source) {
        if (source == null) return false;
        String[] parts = source.split("\\|", -1);
        return parts.length == 5 && "P1".equals(parts[0]) && parts[2].matches("[0-9a-f]{64}");
    }

    /**
     * The CancellationException propagates out of createView.
     */
    private static void throwIfCancelled(BooleanSupplier stale) {
        if (stale.getAsBoolean()) throw new CancellationException("Saved chart source changed");
    }

    /**
     * NaN and infinities print as "Unavailable".
     */
    private static String formatPrice(double value) {
        return Double.isFinite(value) ? Double.toString(value) : "Unavailable";
    }
}
