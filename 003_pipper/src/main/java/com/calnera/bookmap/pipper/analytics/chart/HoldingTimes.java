/*
 * Reduces a list of trade summaries to plot points that pair minutes held with an R result, and
 * counts how many trades had each measurement. The list is read once. A row is plotted only when
 * it has both a non-negative hold duration and a finite R. The timed and valued counts are kept
 * apart so callers can report what was dropped, and the result exposes only a read-only view of
 * its points.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import com.calnera.bookmap.pipper.metrics.RatioMath;

/**
 * Pure, immutable one-to-one plot model for time in trade and R result.
 *
 * <p>Null rows and rows that lack one of the two measurements are left out.</p>
 */
public final class HoldingTimes {
	private final List<HoldingPoint> entries;
	private final int totalCount;
	private final int timedCount;
	private final int valuedCount;

	private HoldingTimes(List<HoldingPoint> entries, int totalCount, int timedCount,
			int valuedCount) {
		this.entries = Collections.unmodifiableList(entries);
		this.totalCount = totalCount;
		this.timedCount = timedCount;
		this.valuedCount = valuedCount;
	}

	/** Reads each trade once, in list order. */
	public static HoldingTimes of(List<TradeSummary> trades, BooleanSupplier cancelled) {
		// A null list acts as empty, and a null supplier never cancels. The total uses
		// source.size(), so null rows count toward the total but toward neither measured count.
		List<TradeSummary> source = trades == null ? List.of() : trades;
		List<HoldingPoint> plotted = new ArrayList<>();
		int timed = 0;
		int valued = 0;
		for (TradeSummary trade : source) {
			if (cancelled != null && cancelled.getAsBoolean())
				throw new CancellationException("Holding request superseded");
			if (trade == null)
				continue;
			long elapsedMillis = trade.resolvedHoldDuration();
			// R comes from RatioMath.perContract only when the plan status is MEASURED_LOCKED_PLAN
			// and the count status is RESOLVED. Any other combination gives NaN, so the trade
			// counts as unvalued.
			double r = trade.planMeasure().planStatus() == TradeStatus.MEASURED_LOCKED_PLAN
					&& trade.countStatus() == TradeStatus.RESOLVED
							? RatioMath.perContract(trade.pnlValue(), trade.planMeasure().planValue(),
									trade.tradeCount())
							: Double.NaN;
			// A negative duration means no holding time. Such a trade can still count as valued
			// but is never plotted.
			if (elapsedMillis >= 0L)
				timed++;
			if (Double.isFinite(r))
				valued++;
			if (elapsedMillis >= 0L && Double.isFinite(r))
				plotted.add(new HoldingPoint(trade, elapsedMillis / 60_000d, r));
		}
		return new HoldingTimes(plotted, source.size(), timed, valued);
	}

	public List<HoldingPoint> getEntries() {
		return entries;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTimedCount() {
		return timedCount;
	}

	public int getValuedCount() {
		return valuedCount;
	}

	public int getPlottedCount() {
		return entries.size();
	}

	/** Immutable association of a trade with its holding time and R result. */
	public static final class HoldingPoint {
		private final TradeSummary trade;
		private final double heldMinutes;
		private final double rResult;

		private HoldingPoint(TradeSummary trade, double heldMinutes, double rResult) {
			this.trade = trade;
			this.heldMinutes = heldMinutes;
			this.rResult = rResult;
		}

		public TradeSummary getTrade() {
			return trade;
		}

		public double getHeldMinutes() {
			return heldMinutes;
		}

		public double getRResult() {
			return rResult;
		}
	}
}
