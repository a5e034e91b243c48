package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregated trade-summary sections: resolution by schema, target fills,
 * and label groups (account, security class, currency, exchange).
 *
 * <p>A trade whose contract is not freshly matched and that has no
 * {@link OpeningContext} counts as unresolved and gets no schema group. A
 * resolved trade without a schema label is grouped under
 * {@link #UNAVAILABLE_SCHEMA_LABEL}.</p>
 */
public final class TradeSummaryAggregator {
	/**
	 * Label for resolved trades that carry no schema label.
	 */
	public static final String UNAVAILABLE_SCHEMA_LABEL = "Schema unavailable";

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private TradeSummaryAggregator() {
	}

	/**
	 * Builds the report and attaches the analytics computed over the same
	 * trades.
	 */
	public static SummaryReport summarize(List<TradeSummary> trades,
			PnlBasis selected, List<Feed> feeds,
			long windowStartMillisUtc, long windowEndMillisUtc, String perfFooter) {
		// details is filled in after construction, so a report from buildSummary alone has null
		// details.
		SummaryReport report = buildSummary(trades, selected);
		report.details = TradeAnalytics.analyze(trades, selected, feeds,
				windowStartMillisUtc, windowEndMillisUtc, perfFooter);
		return report;
	}

	public static SummaryReport buildSummary(List<TradeSummary> trades, PnlBasis basis) {
		List<TradeSummary> source = trades == null ? List.of() : trades;
		Map<String, Accumulator> bySchema = new HashMap<>();
		Map<String, Accumulator> byFillTarget = new HashMap<>();
		Map<String, Accumulator> byAccount = new HashMap<>();
		Map<String, Accumulator> bySecurity = new HashMap<>();
		Map<String, Accumulator> byCurrency = new HashMap<>();
		Map<String, Accumulator> byExchange = new HashMap<>();
		int resolved = 0;
		int unresolved = 0;
		int withTarget = 0;
		int withoutTarget = 0;
		int targetFilled = 0;
		int actualTargetFillContractQuantity = 0;
		int fullyResolved = 0;
		for (TradeSummary trade : source) {
			// Null elements are skipped here but still count in totalTrades, which is
			// source.size().
			if (trade == null) {
				continue;
			}
			TradeRow row = new TradeRow(trade, basis);
			OpeningContext ctx = trade.contract().openingContext();
			// The context's day type takes precedence over the contract's schema label. A present
			// context with a null day type therefore lands in UNAVAILABLE_SCHEMA_LABEL even when
			// the contract carries a label.
			if (trade.contract().status() == TradeStatus.CAPTURED_FRESH_MATCHED || ctx != null) {
				resolved++;
				String Schema =
						ctx == null ? trade.contract().schemaLabel()
								: ctx.getDayType();
				putInGroup(bySchema,
						Schema == null ? UNAVAILABLE_SCHEMA_LABEL : Schema, row);
			} else {
				unresolved++;
			}

			TradeSummary.Context context = trade.context();
			if (context.hasTarget()) {
				withTarget++;
				// Every trade with a target adds its count to the amount, but only a count above 0
				// marks it filled.
				actualTargetFillContractQuantity += context.count();
				boolean filled = context.count() > 0;
				if (filled) {
					targetFilled++;
				}
				// These groups use withTarget as their denominator, not totalTrades.
				putInGroup(byFillTarget,
						filled ? "At least one actual target fill" : "No actual target fill", row);
			} else {
				withoutTarget++;
			}

			addToGroup(byAccount, context.name(), row);
			// Labels are trimmed and blanks are skipped. A trade joins every group it lists, and a
			// label repeated within one list adds the trade to that group twice.
			addToGroups(bySecurity, context.securityClasses(), row);
			addToGroups(byCurrency, context.currencies(), row);
			addToGroups(byExchange, context.exchanges(), row);
			// fullyResolved comes from the context alone, independent of the schema resolution
			// counted above.
			if (context.isFullyResolved()) {
				fullyResolved++;
			}
		}
		int totalTrades = source.size();
		return new SummaryReport(totalTrades,
				fullyResolved,
				new ResolutionSummary(resolved, unresolved,
						toSortedRows(bySchema, totalTrades)),
				new FillSummary(withTarget, withoutTarget,
						targetFilled, actualTargetFillContractQuantity),
				toSortedRows(byFillTarget, withTarget),
				toSortedRows(byAccount, totalTrades),
				toSortedRows(bySecurity, totalTrades),
				toSortedRows(byCurrency, totalTrades),
				toSortedRows(byExchange, totalTrades));
	}

	private static void addToGroup(Map<String, Accumulator> target,
			String rawLabel, TradeRow row) {
		String label = trimToNull(rawLabel);
		if (label != null) {
			putInGroup(target, label, row);
		}
	}

	private static void addToGroups(Map<String, Accumulator> target,
			List<String> rawLabels, TradeRow row) {
		if (rawLabels == null) {
			return;
		}
		for (String rawLabel : rawLabels) {
			String label = trimToNull(rawLabel);
			if (label != null) {
				putInGroup(target, label, row);
			}
		}
	}

	private static void putInGroup(Map<String, Accumulator> target,
			String key, TradeRow row) {
		target.computeIfAbsent(key, k -> new Accumulator()).add(row);
	}

	private static String trimToNull(String value) {
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * Count-descending; ties break by label, case-insensitively, with "A+"
	 * sorted just before "A". {@code total} is stored on every row as its
	 * shown-vs-total denominator. At most 32 rows are kept.
	 */
	private static List<GroupStats> toSortedRows(Map<String, Accumulator> source,
			int total) {
		List<GroupStats> rows = new ArrayList<>();
		for (Map.Entry<String, Accumulator> entry : source.entrySet()) {
			rows.add(new GroupStats(entry.getKey(), entry.getValue(), total));
		}
		// With equal counts, the labels "b", "A" and "A+" sort as "A+", "A", "b". Labels that are
		// equal ignoring case, such as "A" and "a", keep HashMap iteration order because the sort
		// is stable.
		rows.sort(Comparator
				.comparingInt(GroupStats::getCount).reversed()
				.thenComparing(g -> "A+".equals(g.getLabel()) ? "A" : g.getLabel(),
						String.CASE_INSENSITIVE_ORDER)
				.thenComparingInt(g -> "A+".equals(g.getLabel()) ? 0 : 1));
		// Truncation happens after sorting, so the smallest groups are dropped. total is
		// unchanged, so the kept counts need not add up to it.
		if (rows.size() > 32) {
			rows = new ArrayList<>(rows.subList(0, 32));
		}
		return Collections.unmodifiableList(rows);
	}

	// ---------- public result types ----------

	public static final class SummaryReport {
		private final int count;
		private final int fullyResolved;
		private final ResolutionSummary resolution;
		private final FillSummary fills;
		private final List<GroupStats> fillGroups;
		private final List<GroupStats> byAccount;
		private final List<GroupStats> bySecurity;
		private final List<GroupStats> byCurrency;
		private final List<GroupStats> byExchange;
		/**
		 * Not final because summarize sets it after construction.
		 */
		private TradeAnalytics.Result details;

		SummaryReport(int count, int fullyResolved, ResolutionSummary resolution,
				FillSummary fills, List<GroupStats> fillGroups,
				List<GroupStats> byAccount, List<GroupStats> bySecurity,
				List<GroupStats> byCurrency, List<GroupStats> byExchange) {
			this.count = count;
			this.fullyResolved = fullyResolved;
			this.resolution = resolution;
			this.fills = fills;
			this.fillGroups = fillGroups;
			this.byAccount = byAccount;
			this.bySecurity = bySecurity;
			this.byCurrency = byCurrency;
			this.byExchange = byExchange;
		}

		public TradeAnalytics.Result getDetails() {
			return details;
		}

		public int getCount() {
			return count;
		}

		public int getFullyResolved() {
			return fullyResolved;
		}

		public ResolutionSummary getResolution() {
			return resolution;
		}

		public FillSummary getFills() {
			return fills;
		}

		public List<GroupStats> getFillGroups() {
			return fillGroups;
		}

		public List<GroupStats> getByAccount() {
			return byAccount;
		}

		public List<GroupStats> getBySecurity() {
			return bySecurity;
		}

		public List<GroupStats> getByCurrency() {
			return byCurrency;
		}

		public List<GroupStats> getByExchange() {
			return byExchange;
		}

	}

	public static final class ResolutionSummary {
		private final int resolved;
		private final int unresolved;
		private final List<GroupStats> groups;

		ResolutionSummary(int resolved, int unresolved, List<GroupStats> groups) {
			this.resolved = resolved;
			this.unresolved = unresolved;
			this.groups = groups;
		}

		public int getResolved() {
			return resolved;
		}

		public int getUnresolved() {
			return unresolved;
		}

		public List<GroupStats> getGroups() {
			return groups;
		}
	}

	public static final class FillSummary {
		private final int withTarget;
		private final int withoutTarget;
		private final int filled;
		private final int filledAmount;

		FillSummary(int withTarget, int withoutTarget, int filled,
				int filledAmount) {
			this.withTarget = withTarget;
			this.withoutTarget = withoutTarget;
			this.filled = filled;
			this.filledAmount = filledAmount;
		}

		/** Trades with a target (the fill-rate denominator). */
		public int getWithTarget() {
			return withTarget;
		}

		/** Trades without a target. */
		public int getWithoutTarget() {
			return withoutTarget;
		}

		/** Trades with at least one actual target fill. */
		public int getFilled() {
			return filled;
		}

		/**
		 * Sum of {@link TradeSummary.Context#count()} over the trades with a target.
		 */
		public int getFilledAmount() {
			return filledAmount;
		}

		/** filled / withTarget, or NaN when no trade carried a target. */
		public double getFillRate() {
			return withTarget > 0 ? (double) filled / withTarget : Double.NaN;
		}
	}

	public static final class GroupStats {
		private final String label;
		private final int count;
		private final int total;
		private final int flagged;
		private final int valued;
		private final int measured;
		private final double valueSum;
		private final double measuredMean;

		GroupStats(String label, Accumulator acc, int total) {
			this.label = label;
			this.count = acc.count;
			this.total = total;
			this.flagged = acc.flaggedCount;
			this.valued = acc.pricedCount;
			this.measured = acc.measuredCount;
			// NaN when no member carried the column -- absence, not zero.
			this.valueSum = acc.pricedCount > 0 ? acc.priceSum : Double.NaN;
			// Divides by measuredCount, so this holds a mean: measures of 2.0 and 4.0 give 3.0.
			this.measuredMean = acc.measuredCount > 0
					? acc.measuredSum / acc.measuredCount : Double.NaN;
		}

		public String getLabel() {
			return label;
		}

		/** Trades in this group (a trade in several groups counts in each). */
		public int getCount() {
			return count;
		}

		/** The denominator passed in for the group's section. */
		public int getTotal() {
			return total;
		}

		public int getFlagged() {
			return flagged;
		}

		/** Members that carried a finite value for the selected basis. */
		public int getValued() {
			return valued;
		}

		/** Members carrying a per-unit measured value (RatioMath output). */
		public int getMeasured() {
			return measured;
		}

		/** Sum of the value column over members; NaN when none valued. */
		public double getValueSum() {
			return valueSum;
		}

		/** Mean of the per-unit measure; NaN when none measured. */
		public double getMeasuredMean() {
			return measuredMean;
		}

	}

	private static final class Accumulator {
		int count;
		int totalCount;
		int flaggedCount;
		int pricedCount;
		int measuredCount;
		double priceSum;
		double measuredSum;

		/**
		 * NaN and infinite values are neither summed nor counted, so each sum and its count cover
		 * only finite members.
		 */
		void add(TradeRow row) {
			count++;
			totalCount++;
			if (row.flags.hasOutcome()) {
				flaggedCount++;
			}
			if (Double.isFinite(row.price)) {
				priceSum += row.price;
				pricedCount++;
			}
			if (Double.isFinite(row.measure)) {
				measuredSum += row.measure;
				measuredCount++;
			}
		}
	}

	/** One trade & its precomputed scalars (avoids re-deriving per group). */
	private static final class TradeRow {
		final TradeSummary trade;
		final OutcomeClassifier.OutcomeResult flags;
		final double price;
		final double measure;

		TradeRow(TradeSummary trade, PnlBasis basis) {
			this.trade = trade;
			this.flags = OutcomeClassifier.resolveWithOverrides(basis, trade.pnlValue(),
					(trade.outcome() != TradeSummary.TradeOutcome.UNKNOWN),
					(trade.netPnl().status() == TradeStatus.RESOLVED ? trade.netPnl().value() : Double.NaN), trade.rMultiple());
			// Price depends on the basis. Null or GROSS takes grossPnl,
			// NET_AFTER_RESOLVED_FEES takes netPnl, and any other basis takes the R
			// multiple. An unresolved value gives NaN, which Accumulator leaves out.
			this.price = basis == null || basis == PnlBasis.GROSS
					? trade.grossPnl().status() == TradeStatus.RESOLVED ? trade.grossPnl().value() : Double.NaN
							: basis == PnlBasis.NET_AFTER_RESOLVED_FEES
							? (trade.netPnl().status() == TradeStatus.RESOLVED ? trade.netPnl().value() : Double.NaN) : trade.rMultiple();
			// A measure exists only when the plan measure is locked and the trade count is
			// resolved. Otherwise NaN keeps the trade out of the mean.
			this.measure = trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN && trade.countStatus() == TradeStatus.RESOLVED
					? RatioMath.perContract(trade.pnlValue(), trade.planMeasure().value(), trade.tradeCount())
					: Double.NaN;
		}
	}
}
