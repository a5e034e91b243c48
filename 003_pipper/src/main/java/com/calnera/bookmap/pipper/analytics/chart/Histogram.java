/*
 * Turns an array of numbers into text summary lines: a header with how many values are finite and
 * how many are not, then one line if every finite value is equal, or ten equal-width range lines
 * with their counts. A first pass finds the finite minimum and maximum and a second pass counts
 * each value into a bin. The supplier is polled before every element, so a long run can stop with
 * a CancellationException.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Pure numeric histogram summary. */
public final class Histogram {
	private Histogram() {
	}

	/**
	 * Same as the four-argument form, with bin edges formatted as ChartSeries.ValueFormat.NUMBER.
	 */
	public static List<ChartSummary.SummaryLine> histogram(double[] values, String what,
			BooleanSupplier cancelled) {
		return histogram(values, what, ChartSeries.ValueFormat.NUMBER, cancelled);
	}

	public static List<ChartSummary.SummaryLine> histogram(double[] values, String what,
			ChartSeries.ValueFormat kind, BooleanSupplier cancelled) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		int finite = 0;
		for (double value : values) {
			throwIfCancelled(cancelled);
			if (!Double.isFinite(value))
				continue;
			min = Math.min(min, value);
			max = Math.max(max, value);
			finite++;
		}
		List<ChartSummary.SummaryLine> lines = new ArrayList<>();
		// NaN and both infinities count as having no value; the header line carries NaN where the
		// other lines carry a count.
		int missing = values.length - finite;
		lines.add(new ChartSummary.SummaryLine(what + " · " + ReportFormat.formatTrades(finite)
				+ (missing > 0 ? " · " + ReportFormat.formatTrades(missing)
						+ (missing == 1 ? " has" : " have") + " no value" : ""), Double.NaN));
		if (finite == 0)
			return List.copyOf(lines);
		if (min == max) {
			lines.add(new ChartSummary.SummaryLine("Every value is " + ChartSeries.format(kind, min)
					+ " · " + ReportFormat.formatTrades(finite), finite));
			return List.copyOf(lines);
		}
		int[] bins = new int[10];
		double range = max - min;
		// When max - min overflows, halving both ends keeps the fraction finite.
		for (double value : values) {
			throwIfCancelled(cancelled);
			if (!Double.isFinite(value))
				continue;
			double fraction = Double.isFinite(range) && range > 0d
					? (value - min) / range
					: (value / 2d - min / 2d) / (max / 2d - min / 2d);
			// Multiplying by ten and clamping puts the maximum itself in the last bin. With min 0
			// and max 10, a value of 10 gives index 10, clamped to 9; a value of 5 gives index 5.
			bins[Math.min(9, Math.max(0, (int) (fraction * 10d)))]++;
		}
		for (int index = 0; index < bins.length; index++) {
			double left = interpolate(min, max, index / 10d);
			double right = interpolate(min, max, (index + 1) / 10d);
			lines.add(new ChartSummary.SummaryLine(ChartSeries.format(kind, left) + " to "
					+ ChartSeries.format(kind, right) + " · "
					+ ReportFormat.formatTrades(bins[index]), bins[index]));
		}
		return List.copyOf(lines);
	}

	/**
	 * Returns the exact ends at fractions 0 and 1, so the first and last edges print the true
	 * minimum and maximum rather than a rounded blend.
	 */
	private static double interpolate(double minimum, double maximum, double fraction) {
		return fraction == 0d
				? minimum
				: fraction == 1d
						? maximum
						: minimum * (1d - fraction) + maximum * fraction;
	}

	/**
	 * cancelled must not be null here, because it is polled without a null check.
	 */
	private static void throwIfCancelled(BooleanSupplier cancelled) {
		if (cancelled.getAsBoolean())
			throw new CancellationException("Histogram request superseded");
	}
}
