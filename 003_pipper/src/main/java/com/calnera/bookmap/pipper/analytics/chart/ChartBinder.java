package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.postexit.PostExitAnalyticsPanel;

/**
 * Routes analytics pipeline results to the host's panels on the event thread. A result is only
 * delivered when its id matches the host's current id and the relevant panel or section is shown.
 */
public final class ChartBinder
{

	public interface ChartHost
	{
		/** Id of the current request; results carrying another id are ignored. */
		long getId();

		/** Panel whose expanded sections decide which subscribers run. */
		StatsPanel getGate();

		/** Quick overview panel fed with session summaries while the gate's main section is expanded. */
		QuickOverviewPanel getSink();

		/** Panel whose {@code selection} is forwarded with session summaries and checked against results. */
		PostExitAnalyticsPanel getDataSet();

		/** Overview panel fed from the pipeline result. */
		AnalyticsOverviewPanel getStats();

		/** Breakdown panel fed from the pipeline result. */
		BreakdownPanel getHandler();

		/** Charts panel of the breakdown panel, if there is one. */
		default AnalyticsPanel2 getLayout()
		{
			return getHandler() == null ? null : getHandler().getDataUpdater();
		}

		/** Review panel fed from the pipeline result. */
		ReviewFactsPanel getLedger();

		/** Opening-dynamics panel fed from the pipeline result. */
		OpeningContextPanel getCalc();

		/** Risk / tilt panel fed from the pipeline result. */
		BehavioralRiskPanel getDetail();

		/** Emergency-stop panel fed from the pipeline result; none by default. */
		default EmergencyStopPanel getTrend()
		{
			return null;
		}

		/** Rule-break panel fed from the pipeline result; none by default. */
		default RuleBreaksPanel getPanel()
		{
			return null;
		}

		/** "Trade a different size" panel fed from the pipeline result; none by default. */
		default UniformSizePanel getSizer()
		{
			return null;
		}

		/** Plan report sink fed from the pipeline result; none by default. */
		default Consumer<PlanReport> getAlertSink()
		{
			return null;
		}

		/** Scenario sink (What-If results) fed while the gate's what-if section is expanded. */
		Consumer<ScenarioTypes.ScenarioCheck> getPrimarySink();

		/** Scenario sink (size checks) fed while the gate's main or analytics section is expanded. */
		Consumer<ScenarioTypes.ScenarioCheck> getSecondarySink();

		/** Session key forwarded to panels that render per-session widgets. */
		String getSessionKey();

		/** Invoked for every symbol group of a result's query. */
		void store(String groupId, String groupName);

		/** Called when a result does not match the data set's current selection. */
		void reset();
	}

	private final ChartHost host;

	public ChartBinder(ChartHost host)
	{
		// The host is required. Every getter below may return null, and each route then skips that
		// target.
		if (host == null)
			throw new IllegalArgumentException("host");
		this.host = host;
	}

	/** Creates an overview wired to the host's subscribers and journal sink. */
	public Summarizer build(Consumer<String> journalSink)
	{
		Summarizer view = new Summarizer(onEventThread(this::routeRangeData),
				null,
				onEventThread(this::routeSummary),
				onEventThread(this::routeDaily),
				onEventThread(this::routeContext),
				onEventThread(this::routeTilt),
				onEventThread(this::routeSession),
				onEventThread(this::routeResult));
		view.setJournalSink(journalSink);
		view.setWhatIfListener(onEventThread(this::routeSecondSink));
		view.setChartViewListener(onEventThread(this::routeReport));
		view.setSizeCheckListener(onEventThread(this::routeExecution));
		view.setFactsListener(onEventThread(this::routeEmergencyStop));
		view.setTableListener(onEventThread(this::routeDetail));
		view.setAiListener(onEventThread(this::routeAlert));
		return view;
	}

	/**
	 * Wraps a route so it runs later on the Swing event thread. The id check inside each route
	 * runs at that later time, so a result queued before the host moved to a new request id is
	 * still dropped.
	 */
	private static <T> BiConsumer<Long, T> onEventThread(BiConsumer<Long, T> delegate)
	{
		return (id, value) -> SwingUtilities.invokeLater(() -> delegate.accept(id, value));
	}

	private boolean matchesId(long id)
	{
		return id == host.getId();
	}

	/**
	 * Each gate check returns true when the host has no gate, so without a gate only the panel's
	 * own checks decide delivery.
	 */
	private boolean isGatePrimary()
	{
		StatsPanel gate = host.getGate();
		return gate == null || gate.isQuickSection();
	}

	private boolean isGateSecondary()
	{
		StatsPanel gate = host.getGate();
		return gate == null || gate.isAnalyticsSection();
	}

	private boolean isGateTertiary()
	{
		StatsPanel gate = host.getGate();
		return gate == null || gate.isWhatIfSection();
	}

	private boolean isGateQuaternary()
	{
		StatsPanel gate = host.getGate();
		return gate == null || gate.isAiAnalysisSection();
	}

	private void routeRangeData(long id, TradeStatistics2.TradeSummary report)
	{
		AnalyticsOverviewPanel stats = host.getStats();
		if (stats != null && stats.isExpanded() && isGateSecondary() && matchesId(id))
			stats.setStats(report);
	}

	private void routeSummary(long id, TradeSummaryAggregator.SummaryReport report)
	{
		ReviewFactsPanel ledger = host.getLedger();
		if (ledger != null && ledger.isExpanded() && isGateSecondary() && matchesId(id))
			ledger.setTrade(report);

		BreakdownPanel handler = host.getHandler();
		// A non-zero mask means at least one breakdown section is expanded; with all sections
		// collapsed the breakdown panel gets nothing.
		if (handler != null && handler.expandedMask() != 0 && isGateSecondary() && matchesId(id))
			handler.setFilter(report);
	}

	private void routeDaily(long id, UniformSizeSimulator.UniformSizeResult result)
	{
		UniformSizePanel sizer = host.getSizer();
		if (sizer != null && isGateSecondary() && matchesId(id))
			sizer.showResult(result);
	}

	private void routeContext(long id, Curves.ContextSummary context)
	{
		OpeningContextPanel calc = host.getCalc();
		if (calc != null && calc.isExpanded() && isGateSecondary() && matchesId(id))
			calc.showContext(context);
	}

	private void routeTilt(long id, TiltDetector.TiltResult report)
	{
		BehavioralRiskPanel detail = host.getDetail();
		if (detail != null && detail.isExpanded() && isGateSecondary() && matchesId(id))
			detail.setReport(report);
	}

	private void routeEmergencyStop(long id, EmergencyStopStats.EmergencyStopSummary summary)
	{
		EmergencyStopPanel trend = host.getTrend();
		// Unlike the panels above, the emergency-stop and rule-break panels have no expanded
		// check; the gate's analytics section and the id alone decide.
		if (trend != null && isGateSecondary() && matchesId(id))
			trend.setSummary(summary);
	}

	private void routeDetail(long id, RuleBreakStats.RuleBreakSummary summary)
	{
		RuleBreaksPanel panel = host.getPanel();
		if (panel != null && isGateSecondary() && matchesId(id))
			panel.setSummary(summary);
	}

	private void routeAlert(long id, PlanReport report)
	{
		Consumer<PlanReport> sink = host.getAlertSink();
		if (sink != null && isGateQuaternary() && matchesId(id))
			sink.accept(report);
	}

	private void routeSession(long id, TradeSummaries.Summary report)
	{
		QuickOverviewPanel sink = host.getSink();
		if (sink != null && isGatePrimary() && matchesId(id))
		{
			PostExitAnalyticsPanel dataSet = host.getDataSet();
			sink.updateStats(report,
					dataSet == null ? null : dataSet.getSelection(),
					host.getSessionKey());
		}

		BreakdownPanel handler = host.getHandler();
		if (handler != null && handler.expandedMask() != 0 && isGateSecondary() && matchesId(id))
		{
			handler.setAnalytics(report);
		}
		else if (matchesId(id) && host.getLayout() != null && host.getLayout().isShowing())
		{
			// Otherwise feed the charts panel directly while it is showing.
			host.getLayout().setSession(report);
		}
	}

	private void routeReport(long id, ChartScope report)
	{
		AnalyticsPanel2 layout = host.getLayout();
		if (matchesId(id) && report != null && report.isIncluded() && layout != null && layout.isShowing())
			layout.setReport(report);
	}

	private void routeResult(long id, Summarizer.Result result)
	{
		PostExitAnalyticsPanel dataSet = host.getDataSet();
		if (dataSet != null && matchesId(id))
		{
			// Groups are stored and summaries updated before the selection check, so both happen
			// even when the result is rejected through reset below.
			for (SymbolCatalog.SymbolGroup group : result.getQuery().getAssets())
				host.store(group.getKey(), group.getLabel());

			dataSet.updateExitCohorts(result.getQuery(), result.getSymbols());

			// Only apply the result if it still matches the data set's current selection.
			StatsFilter selection = dataSet.getSelection();
			// The ticker comparison treats two null tickers as equal. The selection and its tag
			// keys are dereferenced, so the data set must always return a selection with non-null
			// tag keys.
			if (Objects.equals(selection.getTicker(), result.getOverview().getTicker())
					&& selection.getTagKeys().equals(result.getOverview().getTagKeys()))
			{
				dataSet.showTradeEvent(result, host.getSessionKey());
				StatsPanel gate = host.getGate();
				if (gate != null)
					gate.notifyFilterListeners(result.getFigures(), result.getMode());
			}
			else
			{
				host.reset();
			}
		}
	}

	private void routeExecution(long id, ScenarioTypes.ScenarioCheck eval)
	{
		Consumer<ScenarioTypes.ScenarioCheck> execution = host.getSecondarySink();
		// A null check is forwarded, not filtered, so both scenario sinks must accept null.
		if (execution != null
				&& (isGatePrimary() || isGateSecondary())
				&& matchesId(id)
				&& (eval == null || eval.isApplicable()))
		{
			execution.accept(eval);
		}
	}

	private void routeSecondSink(long id, ScenarioTypes.ScenarioCheck eval)
	{
		Consumer<ScenarioTypes.ScenarioCheck> health = host.getPrimarySink();
		if (health != null
				&& isGateTertiary()
				&& matchesId(id)
				&& (eval == null || eval.isApplicable()))
		{
			health.accept(eval);
		}
	}
}
