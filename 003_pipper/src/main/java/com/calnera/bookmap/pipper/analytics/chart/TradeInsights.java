package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Cross-trade pattern read. Groups the trades that share a flag the trader
 * recorded - an execution error, an emotion or a rule break - and describes each
 * group with facts about its trades: the outcome of the trade just before, the
 * loss run, the minutes since a loss close, day P&amp;L before the entry, hour of
 * day, minutes into the session, size against recent sizing, setup and trigger.
 */
public final class TradeInsights {

    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

    private TradeInsights() {
    }

    /** What kind of flag grouped the trades. */
    public enum IssueKind {
        ERROR("Execution error"),
        EMOTION("Emotion"),
        RULE_BREAK("Rule break");

        public final String label;

        IssueKind(final String label) {
            this.label = label;
        }
    }

    /** One flagged trade's derived metrics. */
    public static final class TradeMetrics {
        public final TradeSummary trade;
        /** "win" / "loss" / "break even" / "no earlier trade" / "unknown". */
        public final String outcome;
        /** 0 = no loss immediately before, {@code -1} = unknown. */
        public final int consecutiveLosses;
        /** {@code -1} = no earlier loss or unknown; otherwise close-to-entry minutes. */
        public final long minutesSinceLoss;
        /** Day P&amp;L of the earlier trades closed since the start of the ET day; NaN unknown. */
        public final double dayPnl;
        public final int earlierTradesToday;
        /** "HH:00–HH:00" (entry hour to the next hour) in New York wall-clock. */
        public final String entryHour;
        /** Minutes from the session window start when the trade is in RTH; {@code -1} otherwise. */
        public final int minutesIntoSession;
        /** "larger" / "smaller" / "same" / "unknown" vs the median of recent entry contracts. */
        public final String sizeVsMedian;
        public final double medianContracts;
        public final int medianSampleCount;
        public final boolean planLocked;
        public final String setup;
        public final String trigger;
        public final List<String> emotions;

        TradeMetrics(final TradeSummary trade, final String outcome, final int consecutiveLosses, final long minutesSinceLoss,
                     final double dayPnl, final int earlierTradesToday, final String entryHour,
                     final int minutesIntoSession, final String sizeVsMedian, final double medianContracts,
                     final int medianSampleCount, final boolean planLocked, final String setup, final String trigger,
                     final List<String> emotions) {
            this.trade = trade;
            this.outcome = outcome;
            this.consecutiveLosses = consecutiveLosses;
            this.minutesSinceLoss = minutesSinceLoss;
            this.dayPnl = dayPnl;
            this.earlierTradesToday = earlierTradesToday;
            this.entryHour = entryHour;
            this.minutesIntoSession = minutesIntoSession;
            this.sizeVsMedian = sizeVsMedian;
            this.medianContracts = medianContracts;
            this.medianSampleCount = medianSampleCount;
            this.planLocked = planLocked;
            this.setup = setup;
            this.trigger = trigger;
            this.emotions = Collections.unmodifiableList(new ArrayList<>(emotions));
        }
    }

    /** One pattern group: the flag, the shared word, and the flagged trades. */
    public static final class PatternGroup {
        public final IssueKind kind;
        public final String label;
        public final List<TradeMetrics> trades;
        private final int withinMinutes;

        PatternGroup(final IssueKind kind, final String label, final List<TradeMetrics> trades,
                     final int withinMinutes) {
            this.kind = kind;
            this.label = label;
            this.trades = Collections.unmodifiableList(trades);
            this.withinMinutes = withinMinutes;
        }

        /** One-line summary for the group header. */
        public String summary() {
            return this.kind.label + ": " + this.label + " · " + ReportFormat.formatTrades(this.trades.size());
        }

        /** The report lines for this card, every one with the group size visible. */
        public List<String> reportLines() {
            final int n = this.trades.size();
            final List<String> lines = new ArrayList<>();
            lines.add("Trade just before: "
                    + formatCountsOf(countBy(m -> m.outcome,
                            "loss", "win", "break even", "no earlier trade", "unknown"), n));
            final Map<String, Integer> runs = new TreeMap<>();
            int withKnownRun = 0;
            for (final TradeMetrics m : this.trades) {
                if (m.consecutiveLosses >= 0) {
                    withKnownRun++;
                    runs.merge(m.consecutiveLosses >= 3 ? "3 or more in a row"
                            : (m.consecutiveLosses == 0 ? "no loss" : m.consecutiveLosses + " in a row"), 1, Integer::sum);
                }
            }
            final List<String> runParts = new ArrayList<>();
            for (final Map.Entry<String, Integer> e : runs.entrySet()) {
                runParts.add(e.getKey() + " on " + ReportFormat.formatTrades(e.getValue()));
            }
            lines.add("Losses just before: "
                    + (withKnownRun == 0 ? "unknown on all"
                            : String.join(" · ", runParts)
                                    + (withKnownRun < n ? " · unknown " + (n - withKnownRun) : ""))
                    + " (of " + n + ")");
            int withKnownGap = 0;
            int withinWindow = 0;
            for (final TradeMetrics m : this.trades) {
                if (m.minutesSinceLoss >= 0) {
                    withKnownGap++;
                    if (m.minutesSinceLoss <= this.withinMinutes) {
                        withinWindow++;
                    }
                }
            }
            lines.add("Entered within " + this.withinMinutes + " min of a loss close: " + withinWindow
                    + " of " + withKnownGap + " with an earlier loss (the post-loss minutes of your Stats warning signs)");
            int belowZero = 0;
            int atZero = 0;
            int aboveZero = 0;
            int unknownPnl = 0;
            for (final TradeMetrics m : this.trades) {
                if (Double.isNaN(m.dayPnl)) {
                    unknownPnl++;
                } else if (m.dayPnl < 0) {
                    belowZero++;
                } else if (m.dayPnl > 0) {
                    aboveZero++;
                } else {
                    atZero++;
                }
            }
            lines.add("Day P&L before entry: below zero " + belowZero
                    + " · zero or no trade yet " + atZero
                    + " · above zero " + aboveZero
                    + (unknownPnl > 0 ? " · unknown " + unknownPnl : "") + " (of " + n + ")");
            lines.add("Entry hour (ET): " + formatCounts(countBy(m -> m.entryHour)));
            int withSessionClock = 0;
            long minutesIntoSessionSum = 0;
            for (final TradeMetrics m : this.trades) {
                if (m.minutesIntoSession >= 0) {
                    withSessionClock++;
                    minutesIntoSessionSum += m.minutesIntoSession;
                }
            }
            if (withSessionClock > 0) {
                lines.add("Minutes into the regular session: average "
                        + Math.round(minutesIntoSessionSum / (double) withSessionClock)
                        + " (" + withSessionClock + " of " + n + " in the session)");
            }
            lines.add("Size against the median entry contracts of the 20 earlier trades (same instrument and mode): "
                    + formatCountsOf(countBy(m -> m.sizeVsMedian,
                            "larger", "same", "smaller", "unknown"), n));
            int planLocked = 0;
            for (final TradeMetrics m : this.trades) {
                if (m.planLocked) {
                    planLocked++;
                }
            }
            lines.add("Plan locked: " + planLocked + " of " + n);
            lines.add("Setup: " + formatCounts(countBy(m -> m.setup)));
            final Map<String, Integer> triggers = countBy(m -> m.trigger);
            if (triggers.size() != 1 || !triggers.containsKey("not recorded")) {
                lines.add("Trigger: " + formatCounts(triggers));
            }
            final Map<String, Integer> emotionTags = new LinkedHashMap<>();
            for (final TradeMetrics m : this.trades) {
                final List<String> augments = m.emotions;
                for (final String emotion : augments) {
                    emotionTags.merge(emotion, 1, Integer::sum);
                }
            }
            lines.add("Emotions recorded on these trades (any time, not only before): "
                    + (emotionTags.isEmpty() ? "none" : formatCounts(sortByCountDesc(emotionTags))));
            return lines;
        }

        private Map<String, Integer> countBy(final Function<TradeMetrics, String> key, final String... preferredOrder) {
            final Map<String, Integer> counts = new LinkedHashMap<>();
            for (final String p : preferredOrder) {
                counts.put(p, 0);
            }
            for (final TradeMetrics m : this.trades) {
                counts.merge(key.apply(m), 1, Integer::sum);
            }
            counts.values().removeIf(v -> v == 0);
            return preferredOrder.length == 0 ? sortByCountDesc(counts) : counts;
        }
    }

    /** The full report for one scope: ordered pattern groups plus the scope sample size. */
    public static final class TradeReport {
        public final List<PatternGroup> groups;
        /** Trades in the scope - the sample every count is out of. */
        public final int tradeCount;
        /** True only for the marked empty report, not for a real mining result. */
        public final boolean marked;
        public static final TradeReport EMPTY = new TradeReport(Collections.emptyList(), 0);
        /** Empty report carrying the marker. */
        public static final TradeReport EMPTY_MARKED = new TradeReport(Collections.emptyList(), 0, true);

        TradeReport(final List<PatternGroup> groups, final int tradeCount) {
            this(groups, tradeCount, false);
        }

        private TradeReport(final List<PatternGroup> groups, final int tradeCount, final boolean marked) {
            this.groups = Collections.unmodifiableList(groups);
            this.tradeCount = tradeCount;
            this.marked = marked;
        }
    }

    /**
     * Mines {@code scoped} against a loss run built from {@code all}.
     *
     * @param withinMinutes the close-to-entry threshold of the post-loss grouping line
     *        (at least 1)
     */
    public static TradeReport buildReport(final List<TradeSummary> all, final List<TradeSummary> scoped,
                                          final NetPnlCalculator.PnlBasis basis,
                                          final SessionHours sessions, final int withinMinutes) {
        final List<TradeSummary> runUniverse = new ArrayList<>();
        if (all != null) {
            for (final TradeSummary s : all) {
                if (s != null && isCounted(s)) {
                    runUniverse.add(s);
                }
            }
        }
        runUniverse.sort(Comparator.comparingLong(TradeSummary::closeMillis)
                .thenComparing(TradeSummary::symbol, Comparator.nullsFirst(String::compareTo)));

        // Group the flags over the scoped trades.
        final Map<String, List<TradeSummary>> buckets = new LinkedHashMap<>();
        final Map<String, IssueKind> bucketKinds = new LinkedHashMap<>();
        final Map<String, String> bucketLabels = new LinkedHashMap<>();
        for (final TradeSummary t : (scoped == null ? Collections.<TradeSummary>emptyList() : scoped)) {
            if (t == null) {
                continue;
            }
            final Set<String> seen = new LinkedHashSet<>();
            for (final String error : t.context().errors()) {
                addFlag(buckets, bucketKinds, bucketLabels, seen, IssueKind.ERROR, error, t);
            }
            for (final String emotion : t.context().emotions()) {
                addFlag(buckets, bucketKinds, bucketLabels, seen, IssueKind.EMOTION, emotion, t);
            }
            // Rule flags come only from a trade that carries a rule check.
            final RuleBreakStats.TradeRuleCheck ruleCheck = t.getAnalysis();
            if (ruleCheck != null && ruleCheck.check != null) {
                for (final RuleBreaks.RuleFlag flag : ruleCheck.check.broken) {
                    addFlag(buckets, bucketKinds, bucketLabels, seen, IssueKind.RULE_BREAK, flag.description, t);
                }
            }
        }

        final List<PatternGroup> groups = new ArrayList<>();
        for (final Map.Entry<String, List<TradeSummary>> bucket : buckets.entrySet()) {
            if (bucket.getValue().size() < 2) {
                continue; // a pattern needs at least two trades
            }
            final List<TradeMetrics> members = new ArrayList<>();
            for (final TradeSummary t : bucket.getValue()) {
                members.add(summarizeTrade(t, runUniverse, basis, sessions));
            }
            members.sort(Comparator.<TradeMetrics>comparingLong(m -> m.trade.entryMillis()).reversed());
            groups.add(new PatternGroup(bucketKinds.get(bucket.getKey()),
                    bucketLabels.get(bucket.getKey()), members, Math.max(1, withinMinutes)));
        }
        groups.sort(Comparator.<PatternGroup>comparingInt(g -> g.kind.ordinal())
                .thenComparing(Comparator.<PatternGroup>comparingInt(g -> g.trades.size()).reversed())
                .thenComparing(g -> g.label, String.CASE_INSENSITIVE_ORDER));
        return new TradeReport(groups, scoped == null ? 0 : scoped.size());
    }

    private static void addFlag(final Map<String, List<TradeSummary>> buckets,
                                final Map<String, IssueKind> kinds,
                                final Map<String, String> labels, final Set<String> seenInTrade,
                                final IssueKind kind, final String word, final TradeSummary trade) {
        if (word == null || word.trim().isEmpty()) {
            return;
        }
        final String key = kind.name() + "\u0000" + word.trim();
        if (!seenInTrade.add(key)) {
            return; // a word counts once per trade
        }
        buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(trade);
        kinds.put(key, kind);
        labels.put(key, word.trim());
    }

    private static TradeMetrics summarizeTrade(final TradeSummary t, final List<TradeSummary> runUniverse,
                                               final NetPnlCalculator.PnlBasis basis,
                                               final SessionHours sessions) {
        final boolean countedTrade = t.status() == TradeStatus.RESOLVED && t.entryMillis() > 0;
        final String setup = t.setup() == null || t.setup().trim().isEmpty() ? "Untagged" : t.setup().trim();
        final String trigger = t.context().trigger() == null || t.context().trigger().trim().isEmpty()
                ? "not recorded" : t.context().trigger().trim();
        final List<String> emotions = new ArrayList<>(new LinkedHashSet<>(t.context().emotions()));
        final boolean planLocked = t.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN;
        if (!countedTrade) {
            return new TradeMetrics(t, "unknown", -1, -1, Double.NaN, 0, "unknown", -1, "unknown",
                    Double.NaN, 0, planLocked, setup, trigger, emotions);
        }
        final long entryMillis = t.entryMillis();
        // Trades that closed strictly before this entry, without the trade itself.
        // A close at the entry's millisecond, or two last closes at the same millisecond,
        // makes the run ambiguous.
        final int lower = lowerBound(runUniverse, entryMillis);
        boolean ambiguous = false;
        for (int k = lower; k < runUniverse.size() && runUniverse.get(k).closeMillis() == entryMillis; k++) {
            final TradeSummary cand = runUniverse.get(k);
            if (cand != t) {
                ambiguous = true;
            }
        }
        final List<TradeSummary> earlier = new ArrayList<>(lower);
        for (int k = 0; k < lower; k++) {
            final TradeSummary cand = runUniverse.get(k);
            if (cand != t) {
                earlier.add(cand);
            }
        }
        if (earlier.size() >= 2
                && earlier.get(earlier.size() - 1).closeMillis() == earlier.get(earlier.size() - 2).closeMillis()) {
            ambiguous = true;
        }

        final String previousOutcome;
        if (ambiguous) {
            previousOutcome = "unknown";
        } else if (earlier.isEmpty()) {
            previousOutcome = "no earlier trade";
        } else {
            previousOutcome = outcomeLabel(OutcomeClassifier.resolveTradeBasis(basis,
                    earlier.get(earlier.size() - 1)));
        }

        int consecutiveLosses = ambiguous ? -1 : 0;
        if (!ambiguous) {
            for (int k = earlier.size() - 1; k >= 0; k--) {
                final OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveTradeBasis(basis, earlier.get(k));
                if (result.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                    consecutiveLosses++;
                    continue;
                }
                if (result.getOutcome() == OutcomeClassifier.Outcome.UNAVAILABLE) {
                    consecutiveLosses = -1; // an unavailable outcome makes the run unknown
                }
                break;
            }
        }

        // Minutes from the close of the most recent earlier loss to the entry;
        // left unknown when the run is ambiguous.
        long minutesSinceLoss = -1;
        for (int k = ambiguous ? -1 : earlier.size() - 1; k >= 0; k--) {
            final OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveTradeBasis(basis, earlier.get(k));
            if (result.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                minutesSinceLoss = (entryMillis - earlier.get(k).closeMillis()) / 60_000L;
                break;
            }
        }

        final ZonedDateTime entryEt = Instant.ofEpochMilli(entryMillis).atZone(NEW_YORK_ZONE);
        final LocalDate day = entryEt.toLocalDate();
        double dayPnl = 0;
        int earlierTradesToday = 0;
        final long dayStart = day.atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli();
        for (int k = earlier.size() - 1; k >= 0 && earlier.get(k).closeMillis() >= dayStart; k--) {
            final OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveTradeBasis(basis, earlier.get(k));
            earlierTradesToday++;
            if (!result.hasValue()) {
                dayPnl = Double.NaN;
            } else if (!Double.isNaN(dayPnl)) {
                dayPnl += result.getValue();
            }
        }
        if (ambiguous) {
            dayPnl = Double.NaN;
        }
        final String entryHour = String.format(Locale.US, "%02d:00–%02d:00", entryEt.getHour(),
                (entryEt.getHour() + 1) % 24);

        int minutesIntoSession = -1;
        if (sessions != null && sessions.stateAt(t) == SessionHours.SessionState.RTH) {
            final SessionHours.SessionWindow window = sessions.getWindow(
                    SessionHours.instrumentKeyFor(t.venue(), t.getCategory()));
            if (window != null) {
                final int elapsed = entryEt.getHour() * 60 + entryEt.getMinute() - window.getStartMinute();
                minutesIntoSession = elapsed >= 0 ? elapsed : -1;
            }
        }

        final List<Integer> recentSizes = new ArrayList<>();
        for (int k = earlier.size() - 1; k >= 0 && recentSizes.size() < 20; k--) {
            final TradeSummary e = earlier.get(k);
            if (equalsNullable(e.venue(), t.venue()) && equalsNullable(e.mode(), t.mode())
                    && e.countStatus() == TradeStatus.RESOLVED) {
                recentSizes.add(e.contracts());
            }
        }
        double median = Double.NaN;
        String sizeVsMedian = "unknown";
        if (!recentSizes.isEmpty() && t.countStatus() == TradeStatus.RESOLVED) {
            Collections.sort(recentSizes);
            final int n = recentSizes.size();
            median = n % 2 == 1 ? recentSizes.get(n / 2)
                    : (recentSizes.get(n / 2 - 1) + recentSizes.get(n / 2)) / 2.0;
            sizeVsMedian = t.contracts() > median ? "larger"
                    : (t.contracts() < median ? "smaller" : "same");
        }

        return new TradeMetrics(t, previousOutcome, consecutiveLosses, minutesSinceLoss, dayPnl,
                earlierTradesToday, entryHour, minutesIntoSession, sizeVsMedian, median,
                recentSizes.size(), planLocked, setup, trigger, emotions);
    }

    /** First index in the sorted universe whose close is not before {@code millis}. */
    private static int lowerBound(final List<TradeSummary> sorted, final long millis) {
        int lo = 0;
        int hi = sorted.size();
        while (lo < hi) {
            final int mid = (lo + hi) >>> 1;
            if (sorted.get(mid).closeMillis() < millis) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private static boolean isCounted(final TradeSummary s) {
        return s.durationsInfo().status() == TradeStatus.RESOLVED && s.closeMillis() > 0;
    }

    private static boolean equalsNullable(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String outcomeLabel(final OutcomeClassifier.OutcomeResult result) {
        switch (result.getOutcome()) {
            case WIN:
                return "win";
            case LOSS:
                return "loss";
            case BREAKEVEN:
                return "break even";
            default:
                return "unknown";
        }
    }

    /** "5 loss · 2 win · ... (of N)" - the group size is always on the line. */
    private static String formatCountsOf(final Map<String, Integer> counts, final int groupSize) {
        final List<String> parts = new ArrayList<>();
        for (final Map.Entry<String, Integer> e : counts.entrySet()) {
            parts.add(e.getKey() + " " + e.getValue());
        }
        return (parts.isEmpty() ? "none" : String.join(" · ", parts)) + " (of " + groupSize + ")";
    }

    private static String formatCounts(final Map<String, Integer> counts) {
        final List<String> parts = new ArrayList<>();
        for (final Map.Entry<String, Integer> e : counts.entrySet()) {
            parts.add(e.getKey() + " " + e.getValue());
        }
        return parts.isEmpty() ? "none" : String.join(" · ", parts);
    }

    private static Map<String, Integer> sortByCountDesc(final Map<String, Integer> counts) {
        final List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue().intValue() != a.getValue().intValue()
                ? Integer.compare(b.getValue(), a.getValue())
                : a.getKey().compareToIgnoreCase(b.getKey()));
        final Map<String, Integer> sorted = new LinkedHashMap<>();
        for (final Map.Entry<String, Integer> e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }
}
