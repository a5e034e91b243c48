package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The missed-trade result header counters and the per-reason count table: how
 * many trades there are, how many are winners/losers/unknown, the summed score
 * of each decided group, and a count per reason. A reason is counted at most
 * once per trade even if it repeats in that trade's reasons.
 */
public final class ResultSummary {

	public final int total;
	public final int winners;
	public final double winnerScore;
	public final int losers;
	public final double loserScore;
	public final int undecided;
	public final boolean scored;

	private final List<Map.Entry<String, Integer>> rankedCounts;

	private ResultSummary(int total, int winners, double winnerScore, int losers, double loserScore, int undecided,
			boolean scored, List<Map.Entry<String, Integer>> rankedCounts) {
		this.total = total;
		this.winners = winners;
		this.winnerScore = winnerScore;
		this.losers = losers;
		this.loserScore = loserScore;
		this.undecided = undecided;
		this.scored = scored;
		// Wraps the list built in summarize, so callers of getRankedCounts cannot reorder or
		// change it.
		this.rankedCounts = Collections.unmodifiableList(rankedCounts);
	}

	/**
	 * Summarizes {@code trades} using their parallel {@code classifications}.
	 * Score groups sum {@link TradeStateClassifier.Classification#valueFor}
	 * (NaN when no finite score participates); reason keys are normalized via
	 * {@code reasonNormalizer} and ranked by count descending, ties broken by
	 * label ascending (ignoring case).
	 */
	public static ResultSummary summarize(List<MissedTrade> trades,
			List<TradeStateClassifier.Classification> classifications,
			Function<String, String> reasonNormalizer, boolean scored) {
		int winners = 0;
		int losers = 0;
		int undecided = 0;
		// Group sums start at NaN and only accept finite values, so a group whose
		// scores are absent or infinite stays NaN instead of 0.
		double winnerScore = Double.NaN;
		double loserScore = Double.NaN;
		// Keeps first-seen order. List.sort is stable, so labels that tie on count and differ only
		// by case stay in that order.
		Map<String, Integer> reasonCounts = new LinkedHashMap<>();

		// A null trades list counts as empty. Otherwise classifications must hold an entry for
		// each trade index, and no trade may be null.
		int count = trades == null ? 0 : trades.size();
		for (int index = 0; index < count; index++) {
			TradeStateClassifier.Classification classification = classifications.get(index);
			// The value is computed for every trade, but only winners and losers add it to a sum.
			double value = classification.valueFor(scored);
			if (classification.result == TradeStateClassifier.Result.WINNER) {
				winners++;
				winnerScore = accumulateScore(winnerScore, value);
			} else if (classification.result == TradeStateClassifier.Result.LOSER) {
				losers++;
				loserScore = accumulateScore(loserScore, value);
			} else {
				undecided++;
			}
			MissedTrade trade = trades.get(index);
			if (trade.reasons != null) {
				// Duplicates are judged after normalization. Two raw reasons that map to the same
				// key count once for this trade.
				List<String> seenInTrade = new ArrayList<>();
				for (String reason : trade.reasons) {
					// Null reasons never reach the normalizer. The normalizer can drop a reason by
					// returning null or an empty string.
					String key = reason == null ? null : reasonNormalizer.apply(reason);
					if (key == null || key.isEmpty() || seenInTrade.contains(key)) {
						continue;
					}
					seenInTrade.add(key);
					reasonCounts.merge(key, 1, Integer::sum);
				}
			}
		}

		List<Map.Entry<String, Integer>> rankedCounts = new ArrayList<>(reasonCounts.entrySet());
		rankedCounts.sort((left, right) -> {
			int byCount = Integer.compare(right.getValue(), left.getValue());
			// Example: counts {b=2, A=2, c=5} rank as c, A, b.
			return byCount != 0 ? byCount : left.getKey().compareToIgnoreCase(right.getKey());
		});
		return new ResultSummary(count, winners, winnerScore, losers, loserScore, undecided, scored, rankedCounts);
	}

	/**
	 * Adds {@code value} to {@code sum}, seeding the group at the first finite
	 * value so all-missing groups keep the NaN seed.
	 */
	private static double accumulateScore(double sum, double value) {
		if (!Double.isFinite(value)) {
			return sum;
		}
		// Example: NaN seed, then 1.5 gives 1.5, then 2 gives 3.5. An infinite or NaN value leaves
		// the sum unchanged.
		return Double.isNaN(sum) ? value : sum + value;
	}

	/**
	 * The display lines, in order: header counters then one line per reason, in
	 * the ranked order.
	 */
	public List<String> toLines() {
		List<String> lines = new ArrayList<>();
		// The four header lines always come first, even when there are no trades or reasons.
		lines.add(MissedText.missedCountText(total));
		lines.add(MissedText.winnersText(winners, winnerScore, scored));
		lines.add(MissedText.losersText(losers, loserScore, scored));
		lines.add(MissedText.unknownText(undecided));
		for (Map.Entry<String, Integer> entry : rankedCounts) {
			lines.add(MissedText.countLine(entry.getKey(), entry.getValue()));
		}
		return lines;
	}

	/** Reason-frequency counters as (label, count) pairs, ranked for display. */
	public List<Map.Entry<String, Integer>> getRankedCounts() {
		return rankedCounts;
	}
}
