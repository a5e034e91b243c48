/*
 * Runs trade statistics on one background daemon thread and hands the results to listeners, keyed
 * by request id. Two kinds of work share the thread: stats Requests from the submit overloads and
 * opaque Period work. Each kind has a single pending slot in which newer work replaces older work,
 * and when both are waiting the worker alternates between them. requestCounter marks a running
 * Request stale once a newer one arrives, and sequence cancels running Period work. publishRequest
 * filters trades in stages, builds every report and publishes them in two batches, each guarded by
 * a cancellation check.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Summarizer {

    /**
     * The supplier passed to run turns true once sequence moves past the value read when the work
     * was picked up. This class calls release after the work has run, or directly when it is
     * replaced, cleared, withdrawn or refused at shutdown.
     */
    public interface Period {
        void run(BooleanSupplier resultCancelled);
        void release();
    }

    /**
     * Guards pendingPeriod, runningPeriod, lastWasPeriod, pendingRequest, worker and closed.
     * Period.release and listeners are always called outside it.
     */
    private final Object lock = new Object();
    /**
     * Used only to pick today's date for the daily series, so its zone decides which calendar day
     * counts as today.
     */
    private volatile Clock clock = Clock.system(ZoneId.of("America/New_York"));
    private volatile Consumer<String> journalSink = message -> {};
    /**
     * Each enqueue takes the next value as the request id. A request stays current only while its
     * id equals this counter, and shutdown also advances it.
     */
    private final AtomicLong requestCounter = new AtomicLong();
    /**
     * Constructor listeners become no-ops when null, except dailyListener. A null dailyListener is
     * what switches off the uniform-size simulation.
     */
    private final BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener;
    private final BiConsumer<Long, TradeStats.TradeReport> tradeListener;
    private final BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener;
    private final BiConsumer<Long, UniformSizeSimulator.UniformSizeResult> dailyListener;
    private final BiConsumer<Long, Curves.ContextSummary> breakdownListener;
    private final BiConsumer<Long, TiltDetector.TiltResult> timingListener;
    private final BiConsumer<Long, Result> resultListener;
    private final BiConsumer<Long, TradeSummaries.Summary> gainListener;
    private volatile BiConsumer<Long, ScenarioTypes.ScenarioCheck> whatIfListener = (id, result) -> {};
    private volatile BiConsumer<Long, ScenarioTypes.ScenarioCheck> sizeCheckListener = (id, result) -> {};
    /**
     * Unlike the other setters, these three keep null. A null listener makes publishRequest skip
     * its work, and the rule-break summary is built only if the table or AI listener is set.
     */
    private volatile BiConsumer<Long, EmergencyStopStats.EmergencyStopSummary> factsListener;
    private volatile BiConsumer<Long, RuleBreakStats.RuleBreakSummary> tableListener;
    private volatile BiConsumer<Long, PlanReport> aiListener;
    private volatile BiConsumer<Long, ChartScope> chartViewListener = (id, view) -> {};

    /**
     * Generation counter for Period work. submitPeriod, clearPeriod and shutdown advance it, but
     * tryAcquirePeriod does not.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Single slots: at most one Period waits and one runs. lastWasPeriod records which kind the
     * worker should favour next when both kinds are pending.
     */
    private Period pendingPeriod;
    private Period runningPeriod;
    private boolean lastWasPeriod;
    private Request pendingRequest;
    private Thread worker;
    private boolean closed;

    /**
     * A null clock is ignored and the current one is kept.
     */
    void setClock(Clock nextClock) {
        if (nextClock != null) clock = nextClock;
    }

    public void setJournalSink(Consumer<String> sink) {
        journalSink = sink == null ? message -> {} : sink;
    }

    public void setWhatIfListener(BiConsumer<Long, ScenarioTypes.ScenarioCheck> listener) {
        whatIfListener = listener == null ? (id, result) -> {} : listener;
    }

    public void setSizeCheckListener(BiConsumer<Long, ScenarioTypes.ScenarioCheck> listener) {
        sizeCheckListener = listener == null ? (id, result) -> {} : listener;
    }

    public void setFactsListener(BiConsumer<Long, EmergencyStopStats.EmergencyStopSummary> listener) {
        factsListener = listener;
    }

    public void setTableListener(BiConsumer<Long, RuleBreakStats.RuleBreakSummary> listener) {
        tableListener = listener;
    }

    public void setAiListener(BiConsumer<Long, PlanReport> listener) {
        aiListener = listener;
    }

    public void setChartViewListener(BiConsumer<Long, ChartScope> listener) {
        chartViewListener = listener == null ? (id, view) -> {} : listener;
    }

    public long submitPeriod(Period work) {
        long id;
        Period dropped;
        boolean reject;
        synchronized (lock) {
            // Advancing sequence flips the resultCancelled supplier of any running Period, so a
            // new submission cancels the one in progress.
            id = sequence.incrementAndGet();
            dropped = pendingPeriod;
            reject = closed;
            // After shutdown the slot is emptied and the new work is released below instead of
            // queued. Passing null also just empties the slot.
            pendingPeriod = reject ? null : work;
            startWorker();
            lock.notifyAll();
        }
        // The replaced work is released outside the lock, so its callback never runs while the
        // lock is held.
        if (dropped != null) releaseQuietly(dropped);
        if (reject && work != null) releaseQuietly(work);
        return id;
    }

    /**
     * Refuses instead of replacing. It returns false for null work, after shutdown, or while any
     * Period is pending or running. It leaves sequence unchanged, so nothing is cancelled, and
     * this class never releases work it refused.
     */
    public boolean tryAcquirePeriod(Period work) {
        if (work == null) return false;
        synchronized (lock) {
            if (closed || pendingPeriod != null || runningPeriod != null) return false;
            pendingPeriod = work;
            startWorker();
            lock.notifyAll();
            return true;
        }
    }

    /**
     * Withdraws work only while the pending slot still holds that same instance. Once the worker
     * has taken it, this call does nothing and the worker releases the work after run.
     */
    public void releasePeriod(Period work) {
        Period release = null;
        synchronized (lock) {
            if (work != null && pendingPeriod == work) {
                release = pendingPeriod;
                pendingPeriod = null;
            }
        }
        if (release != null) releaseQuietly(release);
    }

    /**
     * Cancels a running Period and drops the pending one. Unlike shutdown, later submissions are
     * still accepted.
     */
    public void clearPeriod() {
        Period dropped;
        synchronized (lock) {
            sequence.incrementAndGet();
            dropped = pendingPeriod;
            pendingPeriod = null;
        }
        if (dropped != null) releaseQuietly(dropped);
    }

    public Summarizer(BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener) {
        this(summaryListener, null, null);
    }

    public Summarizer(BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
                      BiConsumer<Long, TradeStats.TradeReport> tradeListener) {
        this(summaryListener, tradeListener, null);
    }

    public Summarizer(BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
                      BiConsumer<Long, TradeStats.TradeReport> tradeListener,
                      BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener) {
        this(summaryListener, tradeListener, statsListener, null);
    }

    public Summarizer(BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
                      BiConsumer<Long, TradeStats.TradeReport> tradeListener,
                      BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener,
                      BiConsumer<Long, UniformSizeSimulator.UniformSizeResult> dailyListener) {
        this(summaryListener, tradeListener, statsListener, dailyListener, null, null);
    }

    public Summarizer(
            BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
            BiConsumer<Long, TradeStats.TradeReport> tradeListener,
            BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener,
            BiConsumer<Long, UniformSizeSimulator.UniformSizeResult> dailyListener,
            BiConsumer<Long, Curves.ContextSummary> breakdownListener) {
        this(summaryListener, tradeListener, statsListener, dailyListener, breakdownListener, null);
    }

    public Summarizer(
            BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
            BiConsumer<Long, TradeStats.TradeReport> tradeListener,
            BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener,
            BiConsumer<Long, UniformSizeSimulator.UniformSizeResult> dailyListener,
            BiConsumer<Long, Curves.ContextSummary> breakdownListener,
            BiConsumer<Long, TiltDetector.TiltResult> timingListener) {
        this(summaryListener, tradeListener, statsListener, dailyListener,
                breakdownListener, timingListener, null);
    }

    public Summarizer(
            BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
            BiConsumer<Long, TradeStats.TradeReport> tradeListener,
            BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener,
            BiConsumer<Long, UniformSizeSimulator.UniformSizeResult> dailyListener,
            BiConsumer<Long, Curves.ContextSummary> breakdownListener,
            BiConsumer<Long, TiltDetector.TiltResult> timingListener,
            BiConsumer<Long, TradeSummaries.Summary> gainListener) {
        this(summaryListener, tradeListener, statsListener, dailyListener,
                breakdownListener, timingListener, gainListener, null);
    }

    public Summarizer(
            BiConsumer<Long, TradeStatistics2.TradeSummary> summaryListener,
            BiConsumer<Long, TradeStats.TradeReport> tradeListener,
            BiConsumer<Long, TradeSummaryAggregator.SummaryReport> statsListener,
            BiConsumer<Long, UniformSizeSimulator.UniformSizeResult> dailyListener,
            BiConsumer<Long, Curves.ContextSummary> breakdownListener,
            BiConsumer<Long, TiltDetector.TiltResult> timingListener,
            BiConsumer<Long, TradeSummaries.Summary> gainListener,
            BiConsumer<Long, Result> resultListener) {
        this.summaryListener = summaryListener == null ? (id, summary) -> {} : summaryListener;
        this.tradeListener = tradeListener == null ? (id, report) -> {} : tradeListener;
        this.statsListener = statsListener == null ? (id, report) -> {} : statsListener;
        // Left as given: null here, or any positive uniformSize with this null, means no
        // UniformSizeSimulator run.
        this.dailyListener = dailyListener;
        this.breakdownListener = breakdownListener == null ? (id, summary) -> {} : breakdownListener;
        this.timingListener = timingListener == null ? (id, result) -> {} : timingListener;
        this.gainListener = gainListener == null ? (id, summary) -> {} : gainListener;
        this.resultListener = resultListener == null ? (id, result) -> {} : resultListener;
    }

    /**
     * A uniformSize of 0 turns the uniform-size simulation off.
     */
    public long submit(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis) {
        return submit(trades, basis, 0);
    }

    public long submit(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis, int uniformSize) {
        return submit(trades, basis, uniformSize, TiltDetector.TiltSettings.defaults());
    }

    public long submit(
            List<TradeSummary> trades, TradeStatistics2.FeeBasis basis, int uniformSize,
            TiltDetector.TiltSettings tiltSettings) {
        // The short overloads pass adjusted=false, so trades keep their own symbol data. They also
        // use a default filter and no symbol index, feeds, label, evaluators, chart period or
        // snapshot source.
        return enqueue(trades, null, StatsFilter.builder().build(), basis,
                uniformSize, tiltSettings, false, null, null, null, null, null, null);
    }

    public long submit(List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings) {
        return submit(trades, symbolIndex, filter, basis,
                uniformSize, tiltSettings, null, null);
    }

    public long submit(List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings,
            List<Feed> feeds, String label) {
        return submit(trades, symbolIndex, filter, basis,
                uniformSize, tiltSettings, feeds, label, null);
    }

    public long submit(List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings,
            List<Feed> feeds, String label, ScenarioTypes.ScenarioEvaluator whatIfEvaluator) {
        return submit(trades, symbolIndex, filter, basis, uniformSize, tiltSettings,
                feeds, label, whatIfEvaluator, null);
    }

    public long submit(List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings,
            List<Feed> feeds, String label, ScenarioTypes.ScenarioEvaluator whatIfEvaluator,
            ScenarioTypes.ScenarioEvaluator sizeCheckEvaluator) {
        return submit(trades, symbolIndex, filter, basis, uniformSize, tiltSettings,
                feeds, label, whatIfEvaluator, sizeCheckEvaluator, null);
    }

    public long submit(List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings,
            List<Feed> feeds, String label, ScenarioTypes.ScenarioEvaluator whatIfEvaluator,
            ScenarioTypes.ScenarioEvaluator sizeCheckEvaluator,
            PeriodRange.PeriodFilter chartPeriod) {
        return submit(trades, symbolIndex, filter, basis, uniformSize, tiltSettings,
                feeds, label, whatIfEvaluator, sizeCheckEvaluator, chartPeriod, null);
    }

    public long submit(List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings,
            List<Feed> feeds, String label, ScenarioTypes.ScenarioEvaluator whatIfEvaluator,
            ScenarioTypes.ScenarioEvaluator sizeCheckEvaluator,
            PeriodRange.PeriodFilter chartPeriod, ChartData.SnapshotSource snapshotSource) {
        // Every long overload ends here with adjusted=true, so each trade is re-resolved against
        // symbolIndex before filtering.
        return enqueue(trades, symbolIndex, filter, basis,
                uniformSize, tiltSettings, true, feeds, label, whatIfEvaluator,
                sizeCheckEvaluator, chartPeriod, snapshotSource);
    }

    private long enqueue(
            List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
            StatsFilter filter, TradeStatistics2.FeeBasis basis,
            int uniformSize, TiltDetector.TiltSettings tiltSettings, boolean adjusted,
            List<Feed> feeds, String label, ScenarioTypes.ScenarioEvaluator whatIfEvaluator,
            ScenarioTypes.ScenarioEvaluator sizeCheckEvaluator,
            PeriodRange.PeriodFilter chartPeriod, ChartData.SnapshotSource snapshotSource) {
        long id;
        synchronized (lock) {
            // The id is issued even after shutdown, so each call returns a new id; a closed
            // instance simply never publishes for it.
            id = requestCounter.incrementAndGet();
            if (closed) return id;
            // Overwrites any waiting request. Because the counter has moved, a request already in
            // flight now fails its cancellation checks and skips its remaining listener calls.
            pendingRequest = new Request(id, trades, symbolIndex, filter,
                    basis, uniformSize, tiltSettings, adjusted, feeds, label,
                    whatIfEvaluator, sizeCheckEvaluator, chartPeriod, snapshotSource);
            startWorker();
            lock.notifyAll();
        }
        return id;
    }

    private void startWorker() {
        // Called with the lock held. A thread is started only when none is recorded and the
        // instance is open, and the thread ends on its own once both slots are empty.
        if (closed || worker != null) return;
        worker = new Thread(this::runWorker, "pipper-analytics-overview");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Failures from release go to the journal and never propagate. A failing journal sink is
     * swallowed as well.
     */
    private void releaseQuietly(Period work) {
        try {
            work.release();
        } catch (Throwable error) {
            try {
                journalSink.accept("[JOURNAL] Period release failed: " + error);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns false after the worker exits for lack of work, and after shutdown, which clears the
     * field even if the join timed out.
     */
    public boolean isWorkerAlive() {
        synchronized (lock) {
            return worker != null && worker.isAlive();
        }
    }

    /**
     * Drains the two slots without ever waiting. It returns as soon as both are empty or the
     * instance is closed, and the next submission starts a new thread.
     */
    private void runWorker() {
        try {
            while (true) {
                Request job = null;
                Period work = null;
                long period = 0;
                synchronized (lock) {
                    if (closed) return;
                    if (pendingRequest == null && pendingPeriod == null) return;
                    // When both are pending, period work and stats requests take turns.
                    if (pendingPeriod != null && (pendingRequest == null || lastWasPeriod)) {
                        work = pendingPeriod;
                        pendingPeriod = null;
                        // Marking it running makes tryAcquirePeriod refuse until the work
                        // finishes. period captures the generation it must stay at.
                        runningPeriod = work;
                        period = sequence.get();
                        lastWasPeriod = false;
                    } else {
                        job = pendingRequest;
                        pendingRequest = null;
                        lastWasPeriod = true;
                    }
                }
                if (work != null) {
                    long running = period;
                    try {
                        // running is the generation read under the lock. Any later submitPeriod,
                        // clearPeriod or shutdown changes sequence and turns the supplier true.
                        work.run(() -> running != sequence.get());
                    } catch (Throwable error) {
                        try {
                            journalSink.accept("[JOURNAL] Period work failed: " + error);
                        } catch (Throwable ignored) {}
                    } finally {
                        synchronized (lock) {
                            // The slot is cleared only if it still holds this work. The work is
                            // then released even when run threw.
                            if (runningPeriod == work) runningPeriod = null;
                        }
                        releaseQuietly(work);
                    }
                    continue;
                }
                try {
                    // Catching everything here keeps one failing request from ending the loop.
                    // Cancellation is the only failure that leaves no journal entry.
                    publishRequest(job);
                } catch (CancellationException ignored) {
                    // Cancelled results are dropped without a journal entry.
                } catch (Throwable error) {
                    try {
                        journalSink.accept("[STATS] Stats results could not be built: " + error);
                    } catch (Throwable ignored) {}
                }
            }
        } finally {
            synchronized (lock) {
                worker = null;
                // The exit check above releases the lock before this block runs. A submitter in
                // that gap sees worker still set and starts nothing, so this recheck starts a
                // thread for such work; it starts nothing if closed.
                if (pendingRequest != null || pendingPeriod != null) startWorker();
            }
        }
    }

    private void publishRequest(Request job) {
        // A request is stale when a newer request or shutdown advanced requestCounter, when the
        // worker is interrupted, or when a snapshot source exists and is not ready. The same
        // supplier goes to builders that may throw CancellationException.
        BooleanSupplier cancelled = () -> job.id != requestCounter.get()
                || Thread.currentThread().isInterrupted()
                || (job.snapshotSource != null && !job.snapshotSource.isReady());
        if (cancelled.getAsBoolean()) return;
        List trades = adjustedTrades(job);
        // The base filter keeps period, dates, setup, exit and rank mode, but drops ticker and
        // tags and widens the time window to all sessions. It drives the first filter pass and the
        // date bounds.
        StatsFilter baseFilter = withDefaults(job.filter, trades);
        List filtered = TransactionFilter.filter(trades, baseFilter.toSpec());
        // The ticker survives only if some filtered trade has the same normalized category;
        // otherwise it becomes null.
        String ticker = matchSymbol(job.filter.getTicker(), filtered);
        // The catalog sees three sets: the filtered trades, their asset-class subset for the
        // ticker with no tags, and all adjusted trades.
        InstrumentCatalog query = InstrumentCatalog.fromRecordSets(filtered,
                TransactionFilter.filterByAssetClass(filtered, ticker, Collections.emptySet()), trades);
        // The final filter adds the ticker and the tag-to-label map and restores the caller's own
        // time window.
        StatsFilter filter = withSymbolMap(job.filter, query, ticker);
        List scoped = TransactionFilter.filterByAssetClass(filtered, ticker, filter.getTagKeys());
        int missing = 0;
        // Counted before time-window matching. If 10 trades are scoped and 3 have UNKNOWN session
        // state, missing is 3, and that becomes the Result row count.
        for (TradeSummary trade : (List<TradeSummary>) scoped) {
            if (filter.getTimeWindow().stateAt(trade) == SessionHours.SessionState.UNKNOWN) missing++;
        }
        List matched = TransactionFilter.filterByMatcher(scoped, filter.getTimeWindow());
        // Setup list comes from all trades, not the filtered ones: sorted, de-duplicated, blanks
        // skipped.
        Set symbols = new TreeSet();
        for (TradeSummary trade : (List<TradeSummary>) trades) {
            if (trade != null && !trade.setup().isEmpty()) symbols.add(trade.setup());
        }
        TradeStatistics2.TradeSummary counts = TradeStatistics2.summarize(matched, job.basis);
        Result overview = new Result(query, symbols, filter, counts, job.basis, missing);
        // Any other basis, null included, falls back to GROSS.
        NetPnlCalculator.PnlBasis basis = job.basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                : job.basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                : NetPnlCalculator.PnlBasis.GROSS;
        TradeStats.TradeReport tradeReport = TradeStats.buildReport(matched, basis);
        TradeSummaries.Summary gainSummary = TradeSummaries.buildSummary(
                matched, job.basis, counts, tradeReport, job.label, cancelled);
        // Bounds come from all trades under the base filter. When they are null, the stats report
        // is built without feeds, bounds or label.
        long[] bounds = TransactionFilter.computeBounds(trades, baseFilter.toSpec());
        try {
            // The joined string passes period label, dates, the filter description, basis and
            // label to DailySeries. On failure the summary gets DailySeries.EMPTY, so the other
            // results still publish.
            gainSummary.setTimeframe(DailySeries.build(tradeReport.getByDate(), filter.getPeriod(),
                    filter.getFromDate(), filter.getToDate(), bounds,
                    LocalDate.now(clock), filter.periodLabel() + "|" + filter.getFromDate()
                    + "|" + filter.getToDate() + "|" + filter.describe()
                    + "|" + job.basis + "|" + job.label));
        } catch (Throwable error) {
            gainSummary.setTimeframe(DailySeries.EMPTY);
            try {
                journalSink.accept("[STATS] Daily P&L days could not be built: " + error);
            } catch (Throwable ignored) {}
        }
        TradeSummaryAggregator.SummaryReport statsReport = bounds == null
                ? TradeSummaryAggregator.buildSummary(matched, basis)
                : TradeSummaryAggregator.summarize(matched, basis, job.feeds,
                bounds[0], bounds[1], job.label);
        // First batch. If a later step sees cancellation, these listeners have already received
        // this id while the second-batch listeners never do.
        if (cancelled.getAsBoolean()) return;
        resultListener.accept(job.id, overview);
        summaryListener.accept(job.id, counts);
        tradeListener.accept(job.id, tradeReport);
        gainListener.accept(job.id, gainSummary);
        statsListener.accept(job.id, statsReport);
        // Each volatile listener is read once, so the null check and the call use the same
        // instance even if a setter runs concurrently.
        BiConsumer facts = factsListener;
        if (facts != null) facts.accept(job.id, EmergencyStopStats.summarize(matched));
        BiConsumer ruleBreaks = tableListener;
        BiConsumer aiBuilder = aiListener;
        // Built once and shared by the table listener and the AI report.
        RuleBreakStats.RuleBreakSummary ruleBreakSummary = ruleBreaks == null && aiBuilder == null
                ? null : RuleBreakStats.summarize(matched);
        if (ruleBreaks != null) ruleBreaks.accept(job.id, ruleBreakSummary);
        ChartScope chartView = null;
        // Cancellation here ends the whole publish. Any other error leaves chartView null, and
        // that null is still delivered to chartViewListener later.
        if (job.chartFilter != null) {
            try {
                chartView = ChartScope.create(job.chartFilter, matched, gainSummary,
                        statsReport, basis, job.label, cancelled);
            } catch (CancellationException ignored) {
                return;
            } catch (Throwable error) {
                try {
                    journalSink.accept("[STATS] Chart view could not be built: " + error);
                } catch (Throwable ignored) {}
            }
        }
        AnalyticsData dataView = null;
        if (job.snapshotSource != null) {
            try {
                // The snapshot holds matched and all trades, the basis, the chart view (possibly
                // null) and the label. A successful view also gives the chart view its state.
                dataView = job.snapshotSource.createView(new ChartData.Snapshot(
                        matched, trades, job.basis, chartView, job.label), cancelled);
                if (cancelled.getAsBoolean()) return;
                if (chartView != null) chartView = chartView.withState(dataView);
            } catch (CancellationException ignored) {
                return;
            } catch (Throwable error) {
                try {
                    journalSink.accept("[STATS] Saved chart facts unavailable: " + error);
                } catch (Throwable ignored) {}
            }
        }
        Curves.ContextSummary context = Curves.buildContext(matched, basis);
        TiltDetector.TiltResult timing = TiltDetector.analyze(matched, basis, job.tiltSettings);
        // The simulation runs only when uniformSize is positive and a dailyListener was given.
        UniformSizeSimulator.UniformSizeResult daily = job.uniformSize > 0 && dailyListener != null
                ? UniformSizeSimulator.simulate(matched, job.uniformSize)
                : null;
        ScenarioTypes.ScenarioCheck whatIf = null;
        // An evaluator error yields a null result that is still passed to whatIfListener.
        // Cancellation ends the publish instead.
        if (job.whatIf != null) {
            try {
                whatIf = job.whatIf.evaluate(new ScenarioTypes.ScenarioSource(
                        matched, job.basis, filter.getTimeWindow(), job.label,
                        job.trades, dataView, cancelled));
            } catch (CancellationException ignored) {
                return;
            } catch (Throwable error) {
                whatIf = null;
                try {
                    journalSink.accept("[STATS] What-If result could not be built: " + error);
                } catch (Throwable ignored) {}
            }
        }
        ScenarioTypes.ScenarioCheck sizeCheck = null;
        // Same rules as the what-if step: an error gives a null result for sizeCheckListener, and
        // cancellation stops publishing.
        if (job.sizeCheck != null) {
            try {
                sizeCheck = job.sizeCheck.evaluate(new ScenarioTypes.ScenarioSource(
                        matched, job.basis, filter.getTimeWindow(), job.label,
                        job.trades, dataView, cancelled));
            } catch (CancellationException ignored) {
                return;
            } catch (Throwable error) {
                sizeCheck = null;
                try {
                    journalSink.accept("[STATS] Size check could not be built: " + error);
                } catch (Throwable ignored) {}
            }
        }
        // Second batch. It is skipped entirely if the request went stale while the later reports
        // were built.
        if (cancelled.getAsBoolean()) return;
        breakdownListener.accept(job.id, context);
        // Called whenever a chart period was requested, even if building the view failed.
        if (job.chartFilter != null) chartViewListener.accept(job.id, chartView);
        timingListener.accept(job.id, timing);
        if (daily != null) dailyListener.accept(job.id, daily);
        if (job.whatIf != null) whatIfListener.accept(job.id, whatIf);
        if (job.sizeCheck != null) sizeCheckListener.accept(job.id, sizeCheck);
        // The AI report reuses every result built above. Grouping errors inside it are reported
        // through the callback instead of failing the request.
        if (aiBuilder != null) {
            aiBuilder.accept(job.id, PlanReport.builder()
                    .setSummary(counts)
                    .setBreakdown(tradeReport)
                    .setCurve(statsReport)
                    .setMetrics(context)
                    .setCostModel(timing, job.tiltSettings)
                    .setBounds(ruleBreakSummary)
                    .setOptions(filter)
                    .setReturnBasis(job.basis)
                    .setLabel(job.label)
                    .setTimestamps(bounds)
                    .setTrades(matched, error -> {
                        try {
                            journalSink.accept("[STATS] AI Analysis groups unavailable: " + error);
                        } catch (Throwable ignored) {}
                    })
                    .setDisplayMode(buildPrecedingReport(trades, matched, basis,
                            filter.getTimeWindow(), job.tiltSettings))
                    .build());
        }
    }

    /**
     * Looks at all trades as well as the matched ones. Null tilt settings fall back to the default
     * continuation minutes, and any failure gives EMPTY_MARKED after a journal entry.
     */
    private TradeInsights.TradeReport buildPrecedingReport(
            List<TradeSummary> trades, List<TradeSummary> matched,
            NetPnlCalculator.PnlBasis basis, SessionHours window,
            TiltDetector.TiltSettings tiltSettings) {
        try {
            return TradeInsights.buildReport(trades, matched, basis, window,
                    tiltSettings == null
                            ? TiltDetector.TiltSettings.defaults().continuationMinutes
                            : tiltSettings.continuationMinutes);
        } catch (Throwable error) {
            try {
                journalSink.accept("[STATS] What came before unavailable: " + error);
            } catch (Throwable ignored) {}
            return TradeInsights.TradeReport.EMPTY_MARKED;
        }
    }

    /**
     * Without adjustment, the request's own copy is returned unchanged, null entries included.
     * With it, nulls are skipped and each trade gets its symbol resolved in the catalog.
     */
    private static List<TradeSummary> adjustedTrades(Request job) {
        if (!job.adjusted) return job.trades;
        List adjusted = new ArrayList(job.trades.size());
        for (TradeSummary trade : job.trades) {
            if (trade == null) continue;
            adjusted.add(trade.withTradeInfo(SymbolCatalog.resolveSymbolInCatalog(trade.symbol(),
                    trade.getCategory(), job.symbolIndex)));
        }
        return Collections.unmodifiableList(adjusted);
    }

    private static StatsFilter withDefaults(StatsFilter filter, List<TradeSummary> trades) {
        return withOverrides(filter, null, Collections.emptyMap(), true);
    }

    /**
     * Returns null for a null ticker, or when no trade has the normalized category. Otherwise it
     * returns the normalized form, not the raw input.
     */
    private static String matchSymbol(String ticker, List<TradeSummary> trades) {
        if (ticker == null) return null;
        String normalized = SymbolCatalog.normalizeCategory(ticker);
        for (TradeSummary trade : trades) {
            if (trade != null && normalized.equals(trade.getCategory())) return normalized;
        }
        return null;
    }

    /**
     * Tag keys are visited in order, and each contributes only the first catalog group that
     * belongs to it. putIfAbsent keeps the first label when two tags hit the same group, and
     * LinkedHashMap keeps that order.
     */
    private static StatsFilter withSymbolMap(StatsFilter filter, InstrumentCatalog query, String ticker) {
        Map map = new LinkedHashMap();
        for (String tag : filter.getTagKeys()) {
            for (SymbolCatalog.SymbolGroup symbol : query.getAssets()) {
                if (SymbolCatalog.belongsToGroup(symbol, tag)) {
                    map.putIfAbsent(symbol.getKey(), symbol.getLabel());
                    break;
                }
            }
        }
        return withOverrides(filter, ticker, map, false);
    }

    private static StatsFilter withOverrides(StatsFilter filter, String ticker, Map<String, String> tags,
                                             boolean scanAllSessions) {
        StatsFilter.StatsFilterBuilder builder = StatsFilter.builder()
                .setPeriod(filter.getPeriod())
                .setTicker(ticker)
                .setTags(tags)
                .setSetup(filter.getSetup())
                .setExit(filter.getExit())
                .setRankMode(filter.getRankMode())
                .setTimeWindow(scanAllSessions
                        ? filter.getTimeWindow().withMode(SessionHours.SessionMode.ALL)
                        : filter.getTimeWindow());
        // Only a CUSTOM period carries explicit from and to dates into the new filter.
        if (filter.getPeriod() == TransactionFilter.DateRange.CUSTOM) {
            builder.setCustomRange(filter.getFromDate(), filter.getToDate());
        }
        return builder.build();
    }

    /**
     * Closing is permanent. Both counters advance so the running request and the running Period
     * see cancellation, the pending request is dropped, and the pending Period is released.
     */
    public void shutdown(long waitMilliseconds) {
        Period dropped;
        Thread active;
        synchronized (lock) {
            closed = true;
            pendingRequest = null;
            requestCounter.incrementAndGet();
            sequence.incrementAndGet();
            dropped = pendingPeriod;
            pendingPeriod = null;
            lock.notifyAll();
            active = worker;
        }
        if (dropped != null) releaseQuietly(dropped);
        // The join waits at least 1 ms, even for a zero or negative wait. It is skipped on the
        // worker thread itself, which would only wait out the timeout.
        if (active != null && active != Thread.currentThread()) {
            try {
                active.join(Math.max(1, waitMilliseconds));
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            // Cleared whether or not the thread has ended. Because closed stays set, no
            // replacement thread is started.
            worker = null;
        }
    }

    /**
     * Immutable overview for one request. Symbols are the sorted, de-duplicated setups of all
     * trades; the row count holds the number of scoped trades in an UNKNOWN session state.
     */
    public static final class Result {
        private final InstrumentCatalog query;
        private final List<String> symbols;
        private final StatsFilter overview;
        private final int leadCount;
        private final int rowCount;
        private final TradeStatistics2.TradeSummary figures;
        private final TradeStatistics2.FeeBasis mode;

        private Result(InstrumentCatalog query, Set<String> symbols, StatsFilter overview,
                       TradeStatistics2.TradeSummary figures, TradeStatistics2.FeeBasis mode, int rowCount) {
            this.query = query;
            this.symbols = Collections.unmodifiableList(new ArrayList(symbols));
            this.overview = overview;
            this.figures = figures;
            this.mode = mode;
            // The total, clamped at zero. A null summary gives 0.
            this.leadCount = figures == null ? 0 : Math.max(0, figures.total());
            this.rowCount = rowCount;
        }

        public InstrumentCatalog getQuery() { return query; }

        public List<String> getSymbols() { return symbols; }

        public StatsFilter getOverview() { return overview; }

        public int getLeadCount() { return leadCount; }

        public int getRowCount() { return rowCount; }

        public TradeStatistics2.TradeSummary getFigures() { return figures; }

        public TradeStatistics2.FeeBasis getMode() { return mode; }
    }

    /**
     * Captures one submission. Trades and feeds are copied into unmodifiable lists, so later
     * changes to the caller's lists do not reach a queued request.
     */
    private static final class Request {
        final long id;
        final List<TradeSummary> trades;
        final SymbolCatalog.SymbolIndex symbolIndex;
        final StatsFilter filter;
        final TradeStatistics2.FeeBasis basis;
        final int uniformSize;
        final TiltDetector.TiltSettings tiltSettings;
        final boolean adjusted;
        final List<Feed> feeds;
        final String label;
        final ScenarioTypes.ScenarioEvaluator whatIf;
        final ScenarioTypes.ScenarioEvaluator sizeCheck;
        final PeriodRange.PeriodFilter chartFilter;
        final ChartData.SnapshotSource snapshotSource;

        Request(long id, List<TradeSummary> trades, SymbolCatalog.SymbolIndex symbolIndex,
                StatsFilter filter, TradeStatistics2.FeeBasis basis,
                int uniformSize, TiltDetector.TiltSettings tiltSettings,
                boolean adjusted, List<Feed> feeds, String label,
                ScenarioTypes.ScenarioEvaluator whatIf,
                ScenarioTypes.ScenarioEvaluator sizeCheck,
                PeriodRange.PeriodFilter chartFilter,
                ChartData.SnapshotSource snapshotSource) {
            this.chartFilter = chartFilter;
            this.snapshotSource = snapshotSource;
            this.label = label;
            this.whatIf = whatIf;
            this.sizeCheck = sizeCheck;
            // Null feeds or trades become empty lists, and a null filter becomes a default-built
            // one.
            this.feeds = Collections.unmodifiableList(new ArrayList(feeds == null
                    ? Collections.emptyList() : feeds));
            this.id = id;
            this.trades = Collections.unmodifiableList(new ArrayList(trades == null
                    ? Collections.emptyList() : trades));
            this.symbolIndex = symbolIndex;
            this.filter = filter == null ? StatsFilter.builder().build() : filter;
            this.basis = basis;
            this.uniformSize = uniformSize;
            this.tiltSettings = tiltSettings;
            this.adjusted = adjusted;
        }
    }
}
