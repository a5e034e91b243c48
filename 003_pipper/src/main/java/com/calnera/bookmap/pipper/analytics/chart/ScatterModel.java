/*
 * Turns plot data into a scatter index in normalized 0 to 1 coordinates: three thinned grids for
 * drawing at different sizes, and a k-d tree for finding the point nearest the mouse. One factory
 * takes HoldingTimes and builds labels and a summary from its counts; the other takes ready-made
 * points with their own tooltips, axis note and summary. Both make two passes, first for ranges
 * that always include zero and then to normalize, and build the grids and tree from the same list.
 * A nullable supplier is polled throughout, and a CancellationException aborts the build. Tooltip
 * HTML with a 44-character wrap is built here as well.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Immutable index for scatter views: thinned grids and a k-d tree for
 * nearest-point lookup.
 */
public final class ScatterModel {
	/**
	 * Cells per side of the three grids; gridFor maps a requested size onto index 0, 1 or 2 of
	 * this array.
	 */
	private static final int[] GRID_SIZES = {16, 32, 64};

	private final List<ScatterPoint> points;
	private final List<List<ScatterPoint>> grids;
	/**
	 * Null when there are no points; nearest then returns null.
	 */
	private final KdNode tree;
	private final double maxMinutes;
	private final double minR;
	private final double maxR;
	private final String maxMinutesLabel;
	private final String minRLabel;
	private final String maxRLabel;
	private final String summary;
	private final String minLabel;
	private final String axisNote;

	/**
	 * Holding-time constructor. The x axis always starts at "0 min". Trades lacking a holding time
	 * or a usable R are the total minus the timed or valued count, so a null source reports zero
	 * of each.
	 */
	private ScatterModel(List<ScatterPoint> points, List<List<ScatterPoint>> grids, KdNode tree,
			double maxMinutes, double minR, double maxR, HoldingTimes source) {
		this.points = Collections.unmodifiableList(points);
		this.grids = Collections.unmodifiableList(grids);
		this.tree = tree;
		this.maxMinutes = maxMinutes;
		this.minR = minR;
		this.maxR = maxR;
		maxMinutesLabel = formatMinutes(maxMinutes);
		minRLabel = ReportFormat.formatR(minR);
		maxRLabel = ReportFormat.formatR(maxR);
		int total = source == null ? 0 : source.getTotalCount();
		int timeless = total - (source == null ? 0 : source.getTimedCount());
		int unvalued = total - (source == null ? 0 : source.getValuedCount());
		summary = ReportFormat.joinWords(new String[] {
				ReportFormat.formatTrades(points.size()) + " plotted.",
				countSentence(timeless, "no holding time"),
				ReportFormat.noUsableRNote(unvalued)});
		minLabel = "0 min";
		axisNote = "Across: minutes held. Up: R result.";
	}

	/**
	 * Generic constructor. The range fields hold the x and y extents instead of minutes and R, and
	 * all four axis labels come from ReportFormat.formatR.
	 */
	private ScatterModel(List<ScatterPoint> points, List<List<ScatterPoint>> grids, KdNode tree,
			double minX, double maxX, double minY, double maxY, String axisNote, String summary) {
		this.points = Collections.unmodifiableList(points);
		this.grids = Collections.unmodifiableList(grids);
		this.tree = tree;
		this.maxMinutes = maxX;
		this.minR = minY;
		this.maxR = maxY;
		minLabel = ReportFormat.formatR(minX);
		maxMinutesLabel = ReportFormat.formatR(maxX);
		minRLabel = ReportFormat.formatR(minY);
		maxRLabel = ReportFormat.formatR(maxY);
		this.axisNote = axisNote;
		this.summary = summary;
	}

	/** Builds every deterministic grid and one balanced k-d tree once. */
	public static ScatterModel of(HoldingTimes source, BooleanSupplier cancelled) {
		List<HoldingTimes.HoldingPoint> sourcePoints = source == null
				? List.of() : source.getEntries();
		// Starting the extents at zero keeps zero on both axes. R values of 1.5 and 3 give minR 0
		// and maxR 3, so 1.5 lands at y 0.5.
		double maxMinutes = 0d;
		double minR = 0d;
		double maxR = 0d;
		for (HoldingTimes.HoldingPoint point : sourcePoints) {
			throwIfCancelled(cancelled);
			maxMinutes = Math.max(maxMinutes, point.getHeldMinutes());
			minR = Math.min(minR, point.getRResult());
			maxR = Math.max(maxR, point.getRResult());
		}

		List<ScatterPoint> points = new ArrayList<>(sourcePoints.size());
		for (HoldingTimes.HoldingPoint point : sourcePoints) {
			throwIfCancelled(cancelled);
			// A zero maximum means every trade held zero minutes, so all points sit in the middle
			// horizontally; equal R extents do the same vertically.
			double x = maxMinutes == 0d ? 0.5d : point.getHeldMinutes() / maxMinutes;
			double y = minR == maxR ? 0.5d : fraction(point.getRResult(), minR, maxR);
			points.add(new ScatterPoint(point, x, y));
		}
		return build(points, maxMinutes, minR, maxR, source, cancelled);
	}

	/** Builds the generic scatter index for non-holding statistics. */
	public static ScatterModel of(List<ScatterPoint> source, String axisNote, String summary,
			BooleanSupplier cancelled) {
		double minX = 0d;
		double maxX = 0d;
		double minY = 0d;
		double maxY = 0d;
		// Non-finite points are skipped in both passes, so they neither widen the range nor appear
		// in the model.
		for (ScatterPoint candidate : source) {
			throwIfCancelled(cancelled);
			if (!Double.isFinite(candidate.x) || !Double.isFinite(candidate.y))
				continue;
			minX = Math.min(minX, candidate.x);
			maxX = Math.max(maxX, candidate.x);
			minY = Math.min(minY, candidate.y);
			maxY = Math.max(maxY, candidate.y);
		}
		List<ScatterPoint> points = new ArrayList<>();
		for (ScatterPoint candidate : source) {
			throwIfCancelled(cancelled);
			if (!Double.isFinite(candidate.x) || !Double.isFinite(candidate.y))
				continue;
			double x = minX == maxX ? 0.5d : fraction(candidate.x, minX, maxX);
			double y = minY == maxY ? 0.5d : fraction(candidate.y, minY, maxY);
			// The rebuilt point keeps only the tooltip, so getEntry is null for points from this
			// factory.
			points.add(new ScatterPoint(x, y, candidate.tooltip));
		}
		List<List<ScatterPoint>> grids = buildGrids(points, cancelled);
		KdNode tree = buildTree(points, cancelled);
		return new ScatterModel(points, grids, tree, minX, maxX, minY, maxY, axisNote, summary);
	}

	private static ScatterModel build(List<ScatterPoint> points, double maxMinutes, double minR,
			double maxR, HoldingTimes source, BooleanSupplier cancelled) {
		List<List<ScatterPoint>> grids = buildGrids(points, cancelled);
		KdNode tree = buildTree(points, cancelled);
		return new ScatterModel(points, grids, tree, maxMinutes, minR, maxR, source);
	}

	private static List<List<ScatterPoint>> buildGrids(List<ScatterPoint> points,
			BooleanSupplier cancelled) {
		List<List<ScatterPoint>> snapshots = new ArrayList<>();
		for (int size : GRID_SIZES) {
			// Cells are row-major, with row 0 at the lowest y.
			ScatterPoint[] buckets = new ScatterPoint[size * size];
			for (ScatterPoint point : points) {
				throwIfCancelled(cancelled);
				// Clamping puts coordinate 1.0, the maximum, into the last column or row instead
				// of one past it.
				int column = Math.min(size - 1, (int) (point.x * size));
				// The first point that lands in a cell represents that cell.
				int row = Math.min(size - 1, (int) (point.y * size));
				int index = row * size + column;
				if (buckets[index] == null)
					buckets[index] = point;
			}
			List<ScatterPoint> selected = new ArrayList<>();
			// Reading the buckets in cell order makes each selected list follow grid position, not
			// input order.
			for (ScatterPoint point : buckets) {
				throwIfCancelled(cancelled);
				if (point != null)
					selected.add(point);
			}
			snapshots.add(Collections.unmodifiableList(selected));
		}
		return snapshots;
	}

	/**
	 * Sorting once by each axis lets buildNode split at the median at every level without sorting
	 * again. The comparators also poll cancellation, so a large sort can stop early.
	 */
	private static KdNode buildTree(List<ScatterPoint> points, BooleanSupplier cancelled) {
		List<ScatterPoint> xs = new ArrayList<>(points);
		List<ScatterPoint> ys = new ArrayList<>(points);
		xs.sort((Comparator<ScatterPoint>) (left, right) -> {
			throwIfCancelled(cancelled);
			return Double.compare(left.x, right.x);
		});
		ys.sort((Comparator<ScatterPoint>) (left, right) -> {
			throwIfCancelled(cancelled);
			return Double.compare(left.y, right.y);
		});
		KdNode root = buildNode(xs, ys, 0, cancelled);
		throwIfCancelled(cancelled);
		return root;
	}

	private static KdNode buildNode(List<ScatterPoint> xs, List<ScatterPoint> ys, int depth,
			BooleanSupplier cancelled) {
		throwIfCancelled(cancelled);
		if (xs.isEmpty())
			return null;
		boolean splitOnX = (depth & 1) == 0;
		List<ScatterPoint> sorted = splitOnX ? xs : ys;
		List<ScatterPoint> other = splitOnX ? ys : xs;
		// The upper median is chosen. With five points, index 2 is the node and two points go each
		// way; with four, two go left and one goes right.
		int median = sorted.size() / 2;
		ScatterPoint point = sorted.get(median);
		ArrayList<ScatterPoint> sortedLeft = new ArrayList<>(sorted.subList(0, median));
		ArrayList<ScatterPoint> sortedRight = new ArrayList<>(sorted.subList(median + 1, sorted.size()));
		// ScatterPoint keeps Object's equals and hashCode, so membership is by identity and points
		// with equal coordinates stay distinct.
		Set<ScatterPoint> left = new HashSet<>(sortedLeft);
		List<ScatterPoint> otherLeft = new ArrayList<>();
		List<ScatterPoint> otherRight = new ArrayList<>();

		// Both children keep their points sorted by x and by y, so deeper
		// levels can split on either axis without sorting again.
		for (ScatterPoint candidate : other) {
			throwIfCancelled(cancelled);
			// The node's own point belongs to neither half. Every other point not in the left set
			// goes right.
			if (candidate == point)
				continue;
			if (left.contains(candidate))
				otherLeft.add(candidate);
			else
				otherRight.add(candidate);
		}
		// Each child gets the split axis's sorted half and the matching filtered list of the other
		// axis, placed in the xs and ys positions. Depth alternates the split axis.
		return new KdNode(point,
				buildNode(splitOnX ? sortedLeft : otherLeft, splitOnX ? otherLeft : sortedLeft,
						depth + 1, cancelled),
				buildNode(splitOnX ? sortedRight : otherRight, splitOnX ? otherRight : sortedRight,
						depth + 1, cancelled),
				splitOnX);
	}

	public List<ScatterPoint> getPoints() {
		return points;
	}

	public int size() {
		return points.size();
	}

	/** Picks the thinned subset of the 16, 32 or 64 cell grid for the given size. */
	public List<ScatterPoint> gridFor(int plottedWidth) {
		// Sizes up to 16 use the 16-cell grid, up to 32 the 32-cell grid, and anything larger the
		// 64-cell grid.
		return grids.get(plottedWidth <= 16 ? 0 : plottedWidth <= 32 ? 1 : 2);
	}

	public double getMaxMinutes() {
		return maxMinutes;
	}

	public double getMinR() {
		return minR;
	}

	public double getMaxR() {
		return maxR;
	}

	public String getMaxMinutesLabel() {
		return maxMinutesLabel;
	}

	public String getMinRLabel() {
		return minRLabel;
	}

	public String getMaxRLabel() {
		return maxRLabel;
	}

	public String getSummary() {
		return summary;
	}

	public String getAxisNote() {
		return axisNote;
	}

	public String getMinLabel() {
		return minLabel;
	}

	/** Returns the point closest to a normalized coordinate. */
	public ScatterPoint nearest(double normalizedX, double normalizedY) {
		return nearest(normalizedX, normalizedY, 1d, 1d);
	}

	/** Uses a viewport-uniform metric for a rectangular display coordinate. */
	public ScatterPoint nearest(double normalizedX, double normalizedY, double plottedWidth,
			double plottedHeight) {
		// An empty tree, non-finite coordinates or a non-positive size yields no point.
		if (tree == null || !Double.isFinite(normalizedX) || !Double.isFinite(normalizedY)
				|| !Double.isFinite(plottedWidth) || !Double.isFinite(plottedHeight)
				|| plottedWidth <= 0 || plottedHeight <= 0)
			return null;
		// Normalized data space is square, so each axis is weighted by its
		// share of the displayed rectangle.
		double divisor = Math.max(plottedWidth, plottedHeight);
		// Each weight is that side over the longer side. A 400 by 200 display gives weights 1 and
		// 0.5, so a normalized step across counts twice as much as one step up, matching pixels.
		NearestSearch search = new NearestSearch(normalizedX, normalizedY,
				plottedWidth / divisor, plottedHeight / divisor);
		search.visit(tree);
		return search.best;
	}

	private static double fraction(double value, double minimum, double maximum) {
		// When maximum minus minimum overflows to infinity, halving each term keeps the quotient
		// finite.
		double range = maximum - minimum;
		return Double.isFinite(range) && range > 0d
				? (value - minimum) / range
				: (value / 2d - minimum / 2d) / (maximum / 2d - minimum / 2d);
	}

	private static String formatMinutes(double minutes) {
		// Whole minutes are shown with grouped digits and no fraction.
		if (Math.abs(minutes - Math.rint(minutes)) < 1e-9d)
			return String.format(Locale.US, "%,.0f min", minutes);
		return ReportFormat.formatNumber(minutes) + " min";
	}

	private static String countSentence(int count, String noun) {
		// Returns an empty string for zero or fewer. A count of one takes "has"; larger counts
		// take "have".
		return count <= 0 ? ""
				: ReportFormat.formatTrades(count) + (count == 1 ? " has " : " have ") + noun + '.';
	}

	private static String tooltipText(HoldingTimes.HoldingPoint point) {
		TradeSummary trade = point.getTrade();
		String identity = ReportFormat.joinDotted(
				"Trade " + trade.id(), trade.symbol(), trade.account());
		// Lines are separated by newlines here; toHtml turns them into <br> and wraps each line.
		return toHtml(identity
				+ "\nEntry " + ReportFormat.formatR(trade.entryPrice())
				+ "\nClose " + ReportFormat.formatR(trade.closePrice())
				+ "\nHeld " + formatMinutes(point.getHeldMinutes())
				+ " · R result " + ReportFormat.formatR(point.getRResult())
				+ "\nTime held runs from entry to close. R is the trade result before fees"
				+ " divided by the recorded trade risk from a locked plan or an actual stop order.");
	}

	/** Wraps and escapes a single line. */
	private static String wrapLine(String line) {
		StringBuilder output = new StringBuilder();
		appendWrapped(output, line == null ? "" : line, true);
		return output.toString();
	}

	/**
	 * Shared line wrapper that breaks at 44 characters with {@code <br>}.
	 */
	static void appendWrapped(StringBuilder output, String value, boolean htmlEscape) {
		final int width = 44;
		int lineLength = 0;
		// HTML mode keeps each token's trailing whitespace, escapes it and
		// splits over-long tokens; plain mode joins words with single spaces.
		for (String word : htmlEscape
				? value.split("(?<=\\s)(?=\\S)") : value.split("\\s+")) {
			if (!htmlEscape) {
				if (lineLength > 0) {
					// Plain mode puts one space before each later word on a line, or breaks
					// instead when the space and word would pass 44 characters.
					if (lineLength + 1 + word.length() <= width) {
						output.append(' ');
						lineLength++;
					} else {
						output.append("<br>");
						lineLength = 0;
					}
				}
				output.append(word);
				lineLength += word.length();
				continue;
			}
			// A token that would push the line past 44 characters, measured without its trailing
			// whitespace, starts a new line. lineLength still counts that whitespace.
			if (lineLength > 0 && lineLength + word.stripTrailing().length() > width) {
				output.append("<br>");
				lineLength = 0;
			}
			String remaining = word;
			// Longer tokens are cut into 44-character pieces, each escaped and followed by <br>;
			// the remainder begins the next line.
			while (remaining.stripTrailing().length() > width) {
				output.append(escapeHtml(remaining.substring(0, width))).append("<br>");
				remaining = remaining.substring(width);
			}
			output.append(escapeHtml(remaining));
			lineLength += remaining.length();
		}
	}

	private static String escapeHtml(String value) {
		// Ampersands are replaced first, so the & inside &lt; and &gt; is not escaped a second
		// time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String toHtml(String wrappedText) {
		StringBuilder html = new StringBuilder("<html>");
		// The -1 limit keeps trailing empty strings, so "a\n" becomes "<html>a<br></html>".
		String[] lines = (wrappedText == null ? "" : wrappedText).split("\n", -1);
		for (int index = 0; index < lines.length; index++) {
			if (index > 0)
				html.append("<br>");
			html.append(wrapLine(lines[index]));
		}
		return html.append("</html>").toString();
	}

	private static void throwIfCancelled(BooleanSupplier cancelled) {
		// A null supplier means the build cannot be cancelled.
		if (cancelled != null && cancelled.getAsBoolean())
			throw new CancellationException("Holding index superseded");
	}

	/** One plotted trade dot with its precomputed tooltip. */
	public static final class ScatterPoint {
		private final HoldingTimes.HoldingPoint entry;
		private final double x;
		private final double y;
		private final String tooltip;

		private ScatterPoint(HoldingTimes.HoldingPoint entry, double x, double y) {
			this.entry = entry;
			this.x = x;
			this.y = y;
			tooltip = tooltipText(entry);
		}

		private ScatterPoint(double x, double y, String tooltip) {
			entry = null;
			this.x = x;
			this.y = y;
			this.tooltip = tooltip;
		}

		public static ScatterPoint of(double x, double y, String tooltip) {
			return new ScatterPoint(x, y, tooltip);
		}

		public HoldingTimes.HoldingPoint getEntry() {
			return entry;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public String getTooltip() {
			return tooltip;
		}
	}

	private static final class KdNode {
		final ScatterPoint point;
		final KdNode left;
		final KdNode right;
		final boolean splitOnX;

		KdNode(ScatterPoint point, KdNode left, KdNode right, boolean splitOnX) {
			this.point = point;
			this.left = left;
			this.right = right;
			this.splitOnX = splitOnX;
		}
	}

	/** Weighted nearest-neighbour search over the k-d tree. */
	private static final class NearestSearch {
		final double queryX;
		final double queryY;
		final double weightX;
		final double weightY;
		ScatterPoint best;
		/**
		 * Distances stay squared throughout, so no square root is taken.
		 */
		double bestDistance = Double.POSITIVE_INFINITY;

		NearestSearch(double queryX, double queryY, double weightX, double weightY) {
			this.queryX = queryX;
			this.queryY = queryY;
			this.weightX = weightX;
			this.weightY = weightY;
		}

		void visit(KdNode node) {
			// An exact hit at distance zero ends the whole search, since nothing can be closer.
			if (node == null || bestDistance == 0d)
				return;
			double dx = queryX - node.point.x;
			double dy = queryY - node.point.y;
			double distance = dx * dx * weightX * weightX + dy * dy * weightY * weightY;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = node.point;
			}
			double axisDelta = node.splitOnX ? dx : dy;
			// The side of the split that holds the query is searched first, which tends to shrink
			// bestDistance before the other side is tested.
			KdNode first = axisDelta < 0d ? node.left : node.right;
			KdNode second = axisDelta < 0d ? node.right : node.left;
			visit(first);
			double axisWeight = node.splitOnX ? weightX : weightY;
			// The far side can hold a closer point only if the weighted squared gap to the split
			// line is below the best so far.
			if (axisDelta * axisDelta * axisWeight * axisWeight < bestDistance)
				visit(second);
		}
	}
}
