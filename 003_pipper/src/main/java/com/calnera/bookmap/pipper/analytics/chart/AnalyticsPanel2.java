/*
 * Holds the analytics chart view state: chart type, period scope, anchor date, unit per chart
 * type, day grouping and zero hiding. It pushes data into an inline AnalyticsChartPanel and, once
 * opened, into a second panel in its own frame. A host attaches a Listener; changes that alter the
 * query from buildQuery are reported through onRefresh, and scope or compact changes also go
 * through onSettingsChanged. Data arrives in stages: setSession replaces the series and drops
 * rollups and report, setSummary supplies rollups only while no listener is attached, and
 * setReport accepts a ChartScope only when its filter matches the current query. After dispose,
 * most mutators return early.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import com.calnera.bookmap.pipper.ui.WindowActivation;

/**
 * Owns the chart type, scope, anchor date and per-chart settings of the analytics charts and
 * drives the inline chart panel as well as an optional detached chart window.
 */
public final class AnalyticsPanel2
{

	/**
	 * Callback surface the {@link AnalyticsPanel2} requires from its host.
	 */
	public interface Listener
	{
		/**
		 * Receives the scope's enum name, not its label, together with the compact flag;
		 * notifyFilter is the only caller here.
		 */
		void onSettingsChanged(String scopeName, boolean compact);
		void onWindowSized(Window window, Dimension size);
		void onWindowOpened(Window window);
		/** Refresh trigger for chart controls. */
		void onRefresh();
	}

	/**
	 * The label is used in the detached window title, while shortName is what goes into the
	 * PeriodFilter built by buildQuery.
	 */
	enum ChartType
	{
		DAILY("Daily P&L", "Daily"),
		R_DISTRIBUTION("R Distribution", "R"),
		SETUP("By Setup", "Setup"),
		EXECUTION("By Execution", "Execution"),
		ERRORS("By Error", "Error"),
		ERROR_FREE("Error Gap", "ErrorFree"),
		TIME("By Time", "Time"),
		WIN_TREND("Win Rate Trend", "WinTrend"),
		INSTRUMENT("By Instrument", "Instrument"),
		RATIOS("Ratios over time", "Ratios"),
		HOLDING("Holding time", "Holding"),
		UNDERWATER("Underwater", "Underwater"),
		STREAKS("Streaks", "Streaks"),
		EMOTIONS("By Emotion", "Emotion"),
		PLAN("Trades versus plan", "Plan"),
		SCORES("Self-score review", "Scores"),
		REACH("Price reach", "Reach"),
		SIZE_RISK("Size and initial risk", "SizeRisk"),
		ADHERENCE("Self-scored plan adherence", "Adherence"),
		LESSONS("Lessons and reflection", "Lessons"),
		CATEGORY("By category", "Category");

		final String label;
		final String shortName;

		ChartType(String label, String shortName)
		{
			this.label = label;
			this.shortName = shortName;
		}
	}

	private final int cellSize;
	private final Color gainColor;
	private final Color lossColor;
	private final Color neutralColor;
	private final Color accentColor;
	private final StatHelpTooltips settings;
	/**
	 * Reports whether the inline panel is visible; isShowing and shouldRefreshInline both consult
	 * it.
	 */
	private final BooleanSupplier visibilitySupplier;

	private final AnalyticsChartPanel inlineChart;
	/**
	 * Created together with expandWindow in openExpanded and set back to null together with it in
	 * closeExpanded.
	 */
	private AnalyticsChartPanel expandedChart;
	private JFrame expandWindow;

	private Listener listener;
	private ChartType chartType = ChartType.DAILY;
	private PeriodRange.Period scope = PeriodRange.Period.ALL;
	/**
	 * Null means the anchor follows the current report's window end; it is cleared when the scope
	 * changes or a session with a different timeframe label arrives.
	 */
	private LocalDate selectedDate;
	private boolean compact;
	private boolean busy;
	private boolean disposed;
	/**
	 * Starts as a no-op, so onBusyChanged can call it without a null check.
	 */
	private Consumer<Boolean> stateListener = value -> {};
	private TradeSummaries.Summary sessionData;
	private TradeSummaryAggregator.SummaryReport metrics;
	private ChartScope report;
	/**
	 * Timeframe label of the last session passed to setSession, or an empty string when that
	 * session was null.
	 */
	private String lastKey;
	/** Unit chosen per chart type; saved with the view state. */
	private final Map<ChartType, Metric> unitsByChart = new LinkedHashMap<>();
	private TradeBuckets.TimeGrouping dayMode = TradeBuckets.TimeGrouping.WEEKDAY;
	private boolean hideZeros;

	/**
	 * The inline panel uses the chart components passed in here, while the detached panel later
	 * builds its own set.
	 */
	AnalyticsPanel2(int cellSize,
			Color gainColor,
			Color lossColor,
			Color neutralColor,
			Color accentColor,
			StatHelpTooltips settings,
			BooleanSupplier visibilitySupplier,
			DailyChart dailyBars,
			WinRateTrendChart winTrendSection,
			ExecutionView setupBars,
			AnalyticsErrorView errorBars)
	{
		this.cellSize = cellSize;
		this.gainColor = gainColor;
		this.lossColor = lossColor;
		this.neutralColor = neutralColor;
		this.accentColor = accentColor;
		this.settings = settings;
		this.visibilitySupplier = visibilitySupplier;

		inlineChart = new AnalyticsChartPanel(this, false, cellSize, gainColor, lossColor, neutralColor, accentColor, settings,
				dailyBars, winTrendSection, setupBars, errorBars);
	}

	// --- public surface expected by the parent panel ---

	public void attach(String initialScopeLabel, boolean initialCompact, Listener listener)
	{
		this.listener = listener;
		// The scope comes from the label first, so the refreshes below already render with the
		// host's scope.
		this.scope = PeriodRange.Period.fromLabel(initialScopeLabel);
		this.compact = initialCompact;
		inlineChart.refresh();
		refreshPanels();
	}

	/** Normalizes a scope label to the name of its scope. */
	public static String normalizeScope(String value)
	{
		return PeriodRange.Period.fromLabel(value).name();
	}

	public PeriodRange.PeriodFilter buildQuery()
	{
		// Null stands for "no active query" while disposed or while neither panel is showing, and
		// callers compare queries built before and after a change. A chart type with no stored
		// unit queries in MONEY.
		return disposed || !isShowing()
				? null
				: new PeriodRange.PeriodFilter(scope,
						selectedDate,
						chartType.shortName,
						unitFor(chartType).name());
	}

	public boolean isShowing()
	{
		return !disposed
				&& (visibilitySupplier.getAsBoolean()
				|| (expandWindow != null && expandWindow.isVisible()));
	}

	public Window getWindow()
	{
		return expandWindow;
	}

	JPanel getInlinePanel()
	{
		return inlineChart;
	}

	ChartType getChartType()
	{
		return chartType;
	}

	PeriodRange.Period getScope()
	{
		return scope;
	}

	boolean isCompact()
	{
		return compact;
	}

	boolean hasListener()
	{
		return listener != null;
	}

	ChartScope getReport()
	{
		return report;
	}

	Metric unitFor(ChartType type)
	{
		// Types never given a unit fall back to MONEY, which matches what buildQuery sends.
		return unitsByChart.getOrDefault(type, Metric.MONEY);
	}

	TradeBuckets.TimeGrouping getDayMode()
	{
		return dayMode;
	}

	boolean isHideZeros()
	{
		return hideZeros;
	}

	void setUnitFor(ChartType type, Metric selected)
	{
		if (disposed || selected == null)
			return;
		unitsByChart.put(type, selected);
		refreshViews();
		// Only the current chart type's unit is part of the query, so a unit change for another
		// type only redraws.
		if (type == chartType)
			notifyChanged();
	}

	void setDayMode(TradeBuckets.TimeGrouping selected)
	{
		if (disposed || selected == null)
			return;
		this.dayMode = selected;
		refreshViews();
	}

	void setHideZeros(boolean selected)
	{
		if (disposed)
			return;
		this.hideZeros = selected;
		refreshViews();
	}

	private void refreshViews()
	{
		// The scoped chart of the report is preferred; without a listener the full session also
		// serves as the window, and with a listener but no report the window stays null.
		TradeSummaries.Summary currentWindow = report != null
				? report.getScopedChart()
				: listener == null ? sessionData : null;
		if (shouldRefreshInline())
			inlineChart.update(sessionData, currentWindow, metrics, report);
		if (isExpandedVisible())
			expandedChart.update(sessionData, currentWindow, metrics, report);
	}

	// -------- navigation --------

	void setChartType(ChartType type)
	{
		if (disposed)
			return;
		// Switching from DAILY to R_DISTRIBUTION changes the short name from "Daily" to "R", so
		// the two filters differ and a refresh is requested; when nothing is showing both are null
		// and nothing is sent.
		PeriodRange.PeriodFilter before = buildQuery();
		this.chartType = type;
		inlineChart.selectKind(type);
		if (expandedChart != null)
			expandedChart.selectKind(type);
		if (expandWindow != null)
			expandWindow.setTitle("Pipper \u00b7 " + type.label);
		PeriodRange.PeriodFilter after = buildQuery();
		if (before == null ? after != null : !before.isEquivalentTo(after))
			notifyChanged();
	}

	/** Applies a new scope, clearing the anchor date and the current report. */
	void setScope(PeriodRange.Period value)
	{
		// Reselecting the same scope returns here without any notification.
		if (scope == value)
			return;
		scope = value;
		selectedDate = null;
		// The old report belongs to the previous scope's filter, so it is dropped instead of being
		// shown under the new scope.
		report = null;
		notifyFilter();
		refreshViews();
		refreshPanels();
		notifyChanged();
	}

	/** Toggles the compact variant of the analytics-charts panel. */
	void setCompact(boolean value)
	{
		// There is no equality check, so every call reports the settings and refreshes the
		// controls.
		this.compact = value;
		notifyFilter();
		inlineChart.dailyPanel.setRangeMarks(value);
		if (expandedChart != null)
			expandedChart.dailyPanel.setRangeMarks(value);
		refreshPanels();
	}

	/** Moves the anchor date by the given number of days. */
	void shiftDate(int steps)
	{
		// The base is the explicit anchor or, failing that, the report's window end; with window
		// end D and steps -1 this asks setDate for D minus one day, and with no base nothing
		// happens.
		LocalDate base = selectedDate != null
				? selectedDate
				: report == null ? null : report.getScopeRange().getWindowEnd();
		if (base != null)
			setDate(base.plusDays(steps));
	}

	/** Sets the single anchor date while leaving the scope untouched. */
	void setDate(LocalDate value)
	{
		// The ALL scope has no anchor, and an empty series has no first or last day to clamp to.
		if (disposed
				|| value == null
				|| scope == PeriodRange.Period.ALL
				|| sessionData == null
				|| sessionData.timeframe().isEmpty())
			return;

		// Clamp to the first and last day of the series.
		DailySeries series = sessionData.timeframe();
		LocalDate current = selectedDate != null
				? selectedDate
				: report == null ? null : report.getScopeRange().getWindowEnd();
		LocalDate normalized = value;
		// With a series from F to L, a value after L becomes L and a value before F becomes F.
		if (normalized.isAfter(series.dateAt(series.size() - 1)))
			normalized = series.dateAt(series.size() - 1);
		if (normalized.isBefore(series.dateAt(0)))
			normalized = series.dateAt(0);
		// A date equal to the current anchor, including the implicit window end, causes no
		// refresh.
		if (normalized.equals(current))
			return;
		selectedDate = normalized;
		notifyChanged();
	}

	private void notifyChanged()
	{
		if (listener != null && !disposed)
			listener.onRefresh();
	}

	private void notifyFilter()
	{
		if (listener != null)
			listener.onSettingsChanged(scope.name(), compact);
	}

	private boolean shouldRefreshInline()
	{
		return listener == null || visibilitySupplier.getAsBoolean();
	}

	private boolean isExpandedVisible()
	{
		return expandedChart != null && expandWindow != null && expandWindow.isVisible();
	}

	private void refreshPanels()
	{
		if (shouldRefreshInline())
			inlineChart.updateControls();
		if (isExpandedVisible())
			expandedChart.updateControls();
	}

	void setBusy(boolean value, Consumer<Boolean> listener)
	{
		busy = value;
		stateListener = listener == null ? (ignored -> { }) : listener;
		// Each panel gets onBusyChanged as its callback, so a toggle in either panel comes back
		// here and is copied to both.
		inlineChart.dailyPanel.setRunningTotal(busy, this::onBusyChanged);
		if (expandedChart != null)
			expandedChart.dailyPanel.setRunningTotal(busy, this::onBusyChanged);
	}

	private void onBusyChanged(boolean value)
	{
		busy = value;
		// The new value reaches the caller's state listener before it is pushed back to both
		// panels.
		stateListener.accept(busy);
		inlineChart.dailyPanel.setRunningTotal(busy, this::onBusyChanged);
		if (expandedChart != null)
			expandedChart.dailyPanel.setRunningTotal(busy, this::onBusyChanged);
	}

	// -------- data pushes --------

	void setSession(TradeSummaries.Summary report)
	{
		if (disposed)
			return;
		String key = report == null ? "" : report.timeframe().getLabel();
		// The anchor is cleared only when a previous key exists, the key differs and an anchor was
		// set; the first session never resets it.
		boolean reset = lastKey != null && !lastKey.equals(key) && selectedDate != null;
		if (reset)
			selectedDate = null;
		lastKey = key;
		sessionData = report;
		metrics = null;
		this.report = null;
		if (shouldRefreshInline())
			inlineChart.update(sessionData, listener == null ? sessionData : null, null, null);
		if (isExpandedVisible())
			expandedChart.update(sessionData, null, null, null);
		refreshPanels();
		// The refresh lets the host query again with the cleared anchor, but only while something
		// shows.
		if (reset && isShowing())
			notifyChanged();
	}

	void setSummary(TradeSummaryAggregator.SummaryReport report)
	{
		// While a listener is attached, rollups come only from setReport, so this path is ignored.
		if (disposed || listener != null)
			return;
		metrics = report;
		inlineChart.updateDetails(report,
				sessionData == null ? null : sessionData.measureBasis());
	}

	public void setReport(ChartScope report)
	{
		// A report whose filter no longer matches the current query, for example one requested
		// before a chart type or scope change, is dropped.
		if (disposed
				|| !isShowing()
				|| report == null
				|| !report.getFilter().isEquivalentTo(buildQuery()))
			return;
		this.report = report;
		// The report's full chart replaces the session series, and its rollups replace any earlier
		// metrics.
		sessionData = report.getFullChart();
		metrics = report.getRollups();
		if (shouldRefreshInline())
			inlineChart.update(sessionData, report.getScopedChart(), metrics, report);
		if (isExpandedVisible())
			expandedChart.update(sessionData, report.getScopedChart(), metrics, report);
		refreshPanels();
	}

	void openExpanded()
	{
		// The listener is required because it receives the opened window and its initial size.
		if (disposed || listener == null)
			return;
		if (expandWindow == null)
		{
			expandedChart = new AnalyticsChartPanel(this, true, cellSize, gainColor, lossColor, neutralColor,
					accentColor, settings,
					new DailyChart(cellSize, gainColor, lossColor),
					new WinRateTrendChart(cellSize, gainColor, lossColor, settings),
					new ExecutionView(cellSize, gainColor, lossColor, accentColor, settings),
					new AnalyticsErrorView(cellSize, gainColor, lossColor, accentColor, settings));
			expandedChart.refresh();
			expandedChart.dailyPanel.setRunningTotal(busy, this::onBusyChanged);
			expandWindow = new JFrame("Pipper \u00b7 " + chartType.label);
			expandWindow.setName("analyticsChartExpandWindow");
			// Closing the frame does nothing by itself; the listener below routes it through
			// closeExpanded, which clears the panel and disposes the frame.
			expandWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			expandWindow.setResizable(true);
			expandWindow.setContentPane(expandedChart);
			expandWindow.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					closeExpanded();
				}
			});
			expandedChart.selectKind(chartType);
			if (report != null)
				expandedChart.update(sessionData, report.getScopedChart(), metrics, report);
			else
				expandedChart.update(sessionData, listener == null ? sessionData : null, metrics, null);
			listener.onWindowOpened(expandWindow);
			// With cellSize 20 this gives 340 by 280, raised to the minimum of 360 by 320; with
			// cellSize 30 it gives 510 by 420.
			listener.onWindowSized(expandWindow,
					new Dimension(Math.max(360, cellSize * 17),
							Math.max(320, cellSize * 14)));
		}
		// An already open frame is reused and only shown again; the refresh follows because the
		// window becoming visible can turn a null query into a real one.
		WindowActivation.markActivated(expandWindow);
		expandWindow.setVisible(true);
		refreshPanels();
		notifyChanged();
	}

	public Object saveState()
	{
		// The returned object is opaque to callers and holds no scope or anchor date.
		return new ViewState(chartType, unitsByChart, dayMode, hideZeros);
	}

	/**
	 * Restores the chart type, units, day grouping and zero hiding captured by {@link #saveState()}.
	 */
	public void restoreState(Object state)
	{
		if (disposed || !(state instanceof ViewState))
			return;
		ViewState restored = (ViewState) state;
		PeriodRange.PeriodFilter before = buildQuery();
		// Entries are merged, so chart types missing from the snapshot keep their current units.
		unitsByChart.putAll(restored.unitsByChart);
		dayMode = restored.dayMode;
		hideZeros = restored.hideZeros;
		chartType = restored.chartType;
		inlineChart.selectKind(chartType);
		if (expandedChart != null)
			expandedChart.selectKind(chartType);
		if (expandWindow != null)
			expandWindow.setTitle("Pipper \u00b7 " + chartType.label);
		refreshViews();
		// Notify only when restored presentation state alters the query identity.
		PeriodRange.PeriodFilter after = buildQuery();
		if (before == null ? after != null : !before.isEquivalentTo(after))
			notifyChanged();
	}

	private void closeExpanded()
	{
		if (expandedChart != null)
			expandedChart.clear();
		var w = expandWindow;
		// The fields are cleared before the frame is disposed, so any code reached during disposal
		// already sees no detached window.
		expandWindow = null;
		expandedChart = null;
		if (w != null)
			w.dispose();
		// While disposing, no refresh is requested because the listener is about to be dropped.
		if (!disposed)
			notifyChanged();
	}

	public void dispose()
	{
		// The flag is set first, so closeExpanded skips its refresh and later calls to the guarded
		// methods return early.
		disposed = true;
		inlineChart.clear();
		closeExpanded();
		report = null;
		sessionData = null;
		metrics = null;
		listener = null;
		stateListener = value -> { };
	}

	/** Immutable snapshot of the chart view settings. */
	private static final class ViewState
	{
		final ChartType chartType;
		final Map<ChartType, Metric> unitsByChart;
		final TradeBuckets.TimeGrouping dayMode;
		final boolean hideZeros;

		ViewState(ChartType chartType,
				Map<ChartType, Metric> unitsByChart,
				TradeBuckets.TimeGrouping dayMode,
				boolean hideZeros)
		{
			this.chartType = chartType;
			// The map is copied, so later unit changes on the live map do not alter the snapshot.
			this.unitsByChart = Collections.unmodifiableMap(new LinkedHashMap<>(unitsByChart));
			this.dayMode = dayMode;
			this.hideZeros = hideZeros;
		}
	}
}
