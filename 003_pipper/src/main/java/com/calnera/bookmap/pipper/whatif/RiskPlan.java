package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.OutcomeClassifier;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Immutable what-if plan: a stop threshold, a risk-neutral target and a position size that are
 * applied to a list of trades by {@link #apply(List, TradeStatistics2.FeeBasis)}. */
public final class RiskPlan {

    /** The multipliers accepted by {@link #withMultiplier(double)}. */
    public static final double[] RATIO_LEVELS = {0.5, 1.0, 1.5, 2.0, 3.0, 4.0};

    /** The plan without any effect. */
    public static final RiskPlan DEFAULT = new RiskPlan(Double.NaN, false, 0, 1.0);

    /** Upper bound of the stop threshold; larger values are treated as unset. */
    static final double MAX_RISK = 100_000.0;

    /** Upper bound of the absolute size; larger values are treated as unset. */
    public static final int MAX_SIZE = 10_000;

    private final double risk;
    private final boolean riskNeutral;
    /** Absolute size per trade; 0 - not set. */
    private final int size;
    /** Relative size factor, one of {@link #RATIO_LEVELS}; 1 - not set. */
    private final double multiplier;

    private RiskPlan(double r, boolean neutral, int size, double multiplier) {
        // A threshold that is not finite, not positive, or above MAX_RISK is stored as NaN, which
        // means unset.
        this.risk = (Double.isFinite(r) && r > 0 && r <= MAX_RISK) ? r : Double.NaN;
        this.riskNeutral = neutral;
        // A size outside 1 to MAX_SIZE is stored as 0, which means unset.
        this.size = (size >= 1 && size <= MAX_SIZE) ? size : 0;
        // the multiplier only counts when no absolute size is set
        this.multiplier = (this.size == 0 && isAllowedMultiplier(multiplier)) ? multiplier : 1.0;
    }

    /**
     * Exact double equality is used, so only values that match a listed level exactly are
     * accepted; anything else falls back to 1.0.
     */
    private static boolean isAllowedMultiplier(double m) {
        for (double step : RATIO_LEVELS) {
            if (step == m) return true;
        }
        return false;
    }

    public static RiskPlan of(double risk, boolean riskNeutral, int size) {
        return new RiskPlan(risk, riskNeutral, size, 1.0);
    }

    /** The stop threshold, or {@code NaN} if not set. */
    public double getRisk() {return risk;}

    public boolean isRiskNeutral() {return riskNeutral;}

    /** The absolute size; 0 - not set. */
    public int getSize() {return size;}

    /** The relative size factor; 1 - not set. */
    public double getMultiplier() { return multiplier; }

    public boolean hasRisk() {return Double.isFinite(risk);}

    /** Whether an absolute size or a relative factor is set. */
    public boolean isSized() { return size > 0 || multiplier != 1.0; }

    /** Whether any rule of the plan is active. */
    public boolean hasAnyEffect() {return hasRisk() || riskNeutral || isSized();}

    public RiskPlan withRisk(double risk) {return new RiskPlan(risk, riskNeutral, size, multiplier);}

    public RiskPlan withRiskNeutral(boolean neutral) {return new RiskPlan(risk, neutral, size, multiplier);}

    /** Copy with an absolute size; the relative factor is reset. */
    public RiskPlan withSize(int size) {return new RiskPlan(risk, riskNeutral, size, 1.0);}

    /** Copy with a relative factor; the absolute size is reset. */
    public RiskPlan withMultiplier(double multiplier) {
        return new RiskPlan(risk, riskNeutral, 0, multiplier);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RiskPlan)) return false;
        RiskPlan p = (RiskPlan) o;
        // Unset thresholds are NaN, so they are compared by isNaN; the plain comparison would make
        // an unset plan unequal to itself.
        return (Double.isNaN(risk) ? Double.isNaN(p.risk) : risk == p.risk)
            && riskNeutral == p.riskNeutral && size == p.size && multiplier == p.multiplier;
    }

    @Override
    public int hashCode() {
        // An unset threshold hashes as 0 so that it matches the NaN handling in equals.
        return Objects.hash(Double.isNaN(risk) ? 0d : risk, riskNeutral, size, multiplier);
    }

    /** Applies the active rules to the trades and collects per-rule statistics. */
    public Outcome apply(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis) {
        // A null list gives an empty result, but active rules still report all-zero statistics.
        List<TradeSummary> source = trades == null ? Collections.<TradeSummary>emptyList() : trades;
        // Symbols are only checked when a threshold is set, so the outcome reports no mixed
        // symbols for a plan without risk, even if the trades mix symbols.
        boolean mixedSymbols = hasRisk() && hasMixedSymbols(source);
        // a single stop threshold is only applied when all trades share one symbol
        boolean stopActive = hasRisk() && !mixedSymbols;

        // Slots 0 to 2 are indexed by Change ordinal; slot 4 counts decided stop trades whose
        // level comes from a drawn stop.
        int[][] counts = new int[Rule.values().length][5];
        // per-rule money: [0]=rounded sizes, [1]=losses, [2]=loss change sum, [3]=wins,
        // [4]=changed wins, [5]=win change sum, [6]=change sum, [7]=change count
        double[][] money = new double[Rule.values().length][8];
        List<TradeSummary> out = new ArrayList<>();
        Set<String> undecidedIds = new LinkedHashSet<>();

        for (TradeSummary t : source) {
            // Null entries are skipped and appear in neither the counts nor the output.
            if (t == null) continue;
            StopTier tier = (stopActive || riskNeutral)
                ? StopTier.of(t.metrics().text()) : StopTier.NONE;
            Change stopChange = stopActive ? classifyStop(t, tier) : Change.UNCHANGED;
            Change riskChange = riskNeutral ? classifyRisk(t, tier, basis) : Change.UNCHANGED;
            Change sizeChange = isSized() ? classifySize(t) : Change.UNCHANGED;
            // the stop and the risk-neutral rule may not both change the same trade
            boolean ruleDecidedContradiction = stopChange == Change.CHANGED
                && riskChange == Change.CHANGED;
            // An undecided trade is counted as can't tell for every active rule, whatever each
            // rule said on its own. It is left out of the adjusted list and only its id is kept.
            boolean undecided = stopChange == Change.CANT_TELL
                || riskChange == Change.CANT_TELL
                || sizeChange == Change.CANT_TELL
                || ruleDecidedContradiction;
            if (stopActive) {
                count(counts[Rule.STOP.ordinal()], undecided ? Change.CANT_TELL : stopChange);
                if (!undecided && readLevels(t)[1] > 0) {
                    // level taken from a drawn stop
                    counts[Rule.STOP.ordinal()][4]++;
                }
            }
            if (riskNeutral) {
                count(counts[Rule.RISK_NEUTRAL.ordinal()],
                    undecided ? Change.CANT_TELL : riskChange);
            }
            if (isSized()) {
                count(counts[Rule.SIZE.ordinal()], undecided ? Change.CANT_TELL : sizeChange);
            }
            if (undecided) {
                undecidedIds.add(t.id());
                continue;
            }
            TradeSummary cur = t;
            // Planned means the trade's level lies beyond the threshold. Such a trade gets either
            // the stop loss or, if the stop did not change it, only the threshold recorded as its
            // risk.
            boolean planned = stopActive && readLevels(t)[0] > risk + 1e-9;
            if (stopChange == Change.CHANGED) {
                cur = applyStopLoss(cur);
            } else if (planned) {
                cur = applyTarget(cur);
            }
            // Stop statistics classify the trade as it was before any rule, so a stopped win still
            // counts as a win.
            if (planned) {
                recordStats(money[Rule.STOP.ordinal()], t, cur, stopChange == Change.CHANGED, basis);
            }
            if (riskChange == Change.CHANGED) {
                cur = resize(cur);
            }
            if (sizeChange == Change.CHANGED) {
                cur = scaleToSize(cur);
                // the relative factor gives a fractional size for this trade
                if (size == 0 && t.countStatus() == TradeStatus.RESOLVED
                    && t.tradeCount() * multiplier != Math.rint(t.tradeCount() * multiplier)) {
                    money[Rule.SIZE.ordinal()][0]++;
                }
            }
            out.add(cur);
        }

        Map<Rule, Stats> stats = new LinkedHashMap<>();
        for (Rule rule : Rule.values()) {
            boolean active = rule == Rule.STOP ? stopActive
                : rule == Rule.RISK_NEUTRAL ? riskNeutral : isSized();
            int[] c = counts[rule.ordinal()];
            // Inactive rules get no entry, so statsFor returns null for them.
            if (active) {
                // Total is unchanged plus changed plus can't tell, decided is unchanged plus
                // changed, and blocked is the drawn-stop count in slot 4.
                stats.put(rule, new Stats(c[0] + c[1] + c[2], c[0] + c[1], c[2], c[1],
                    c[4], money[rule.ordinal()]));
            }
        }
        return new Outcome(out, undecidedIds, stats, mixedSymbols);
    }

    /**
     * The format of a trade's plan log: the version number it starts with ("1;..."). NONE when
     * there is no log or it does not start with a positive version.
     */
    static final class StopTier {
        static final StopTier NONE = new StopTier(0);

        final int level;

        private StopTier(int level) {
            this.level = level;
        }

        static StopTier of(String planLog) {
            int end = planLog == null ? -1 : planLog.indexOf(';');
            if (end <= 0) return NONE;
            try {
                int level = Integer.parseInt(planLog.substring(0, end));
                return level > 0 ? new StopTier(level) : NONE;
            } catch (NumberFormatException e) {
                return NONE;
            }
        }

        boolean isActive() {
            return level > 0;
        }

        /** Only the version-1 log carries the counts the risk-neutral resize reads. */
        boolean allowsRiskNeutral() {
            return level == 1;
        }
    }

    private static void count(int[] c, Change chg) {c[chg.ordinal()]++;}

    /** [0] = stop level or {@code NaN}, [1] = 1 when the level comes from a drawn stop, else 0. */
    private static double[] readLevels(TradeSummary t) {
        if (t.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN)
            return new double[]{t.planMeasure().value(), 0};
        if (t.extent().status() == TradeStatus.MEASURED_DRAWN_STOP
            && Double.isFinite(t.extent().value()) && t.extent().value() > 0)
            return new double[]{t.extent().value(), 1};
        return new double[]{Double.NaN, 0};
    }

    private Change classifyStop(TradeSummary t, StopTier tier) {
        double level = readLevels(t)[0];
        if (!Double.isFinite(level)) return Change.CANT_TELL;
        // A level within 1e-9 of the threshold counts as not beyond it.
        if (level <= risk + 1e-9) return Change.UNCHANGED;
        TradeSummary.Metrics m = t.metrics();
        if (!m.hasValue() || !tier.isActive()) return Change.CANT_TELL;
        // The trade never went as far as the threshold, so the stop would not have been hit.
        if (m.value() < risk - 1e-9) return Change.UNCHANGED;
        // Only tier level 1 with a known quantity and plan ratio can be recomputed; anything else
        // stays undecided.
        if (tier.level != 1 || !hasResolvedQuantity(t) || !Double.isFinite(t.planRatio())) {
            return Change.CANT_TELL;
        }
        return Change.CHANGED;
    }

    /** Closes the trade at the stop threshold: the loss is {@code -risk} per unit. */
    private TradeSummary applyStopLoss(TradeSummary t) {
        // For example, risk 2.0 and 3 units give a pnl of -6.0, scaled by the plan ratio for the
        // second value.
        double newPnl = -risk * t.tradeCount();
        return rebuildWithFlags(t, newPnl, newPnl * t.planRatio(), t.tradeCount(),
            Boolean.TRUE, Boolean.FALSE, risk);
    }

    private TradeSummary applyTarget(TradeSummary t) {
        return t.withAdjustment(TradeSummary.Adjustment
            .of(t.pnlValue(), levelOrNaN(t.grossPnl()),
                levelOrNaN(t.netPnl()), t.rMultiple(), 0)
            .withPlanValue(risk));
    }

    private static void recordStats(double[] m, TradeSummary before, TradeSummary after,
                                    boolean changed, TradeStatistics2.FeeBasis basis) {
        OutcomeClassifier.Outcome out =
            OutcomeClassifier.resolveTradeBasis(TradeStats.toCalcBasis(basis), before).getOutcome();
        if (out == OutcomeClassifier.Outcome.WIN) {
            m[3]++;
        }
        // Wins are counted for every planned trade, but losses, changed wins and change sums only
        // for trades the stop changed.
        if (!changed) return;
        double delta = TradeStats.pnlOf(after, basis)
            - TradeStats.pnlOf(before, basis);
        // A non-finite change is kept out of the sums, but the trade still counts as a loss or a
        // win.
        boolean summed = Double.isFinite(delta);
        if (summed) {
            m[6] += delta;
            m[7]++;
        }
        if (out == OutcomeClassifier.Outcome.LOSS) {
            m[1]++;
            if (summed) m[2] += delta;
        } else if (out == OutcomeClassifier.Outcome.WIN) {
            m[4]++;
            if (summed) m[5] += delta;
        }
    }

    private static Change classifyRisk(TradeSummary t, StopTier tier,
                                       TradeStatistics2.FeeBasis basis) {
        if (OutcomeClassifier.resolveTradeBasis(TradeStats.toCalcBasis(basis), t).getOutcome()
            != OutcomeClassifier.Outcome.LOSS) return Change.UNCHANGED;
        TradeSummary.Metrics m = t.metrics();
        if (m.countA() <= 0 || !Double.isFinite(m.extra())) return Change.CANT_TELL;
        double b = t.riskMeasure().value();
        if (!Double.isFinite(b)) return Change.CANT_TELL;
        // Only trades whose risk measure reaches 1 can change; the 1e-9 margin keeps values just
        // below 1 through rounding from counting as below.
        if (b < 0.999999999) {
            return Change.UNCHANGED;
        }
        // At least one unit must stay outside countA, and both the slippage and the pnl must be
        // usable.
        if (!tier.allowsRiskNeutral() || !hasResolvedQuantity(t)
            || m.countA() >= t.tradeCount()
            || !Double.isFinite(m.slippage()) || m.slippage() <= 0
            || !Double.isFinite(t.planRatio())
            || !Double.isFinite(t.pnlValue())) {
            return Change.CANT_TELL;
        }
        return Change.CHANGED;
    }

    /** Re-prices the {@code countA} units by the metrics distance; the rest keep the average pnl per unit. */
    private static TradeSummary resize(TradeSummary t) {
        TradeSummary.Metrics m = t.metrics();
        int total = t.tradeCount();
        int a = m.countA();
        // For example, 10 units, countA 4, extra 5, slippage 2 and pnl -30 give 4 * 3 + 6 * (-3) =
        // -6. The total is never 0 here, because classifyRisk requires a resolved positive count.
        double newPnl = a * Math.abs(m.extra() - m.slippage()) + (total - a) * (t.pnlValue() / total);
        return rebuild(t, newPnl, newPnl * t.planRatio(), total);
    }

    private Change classifySize(TradeSummary t) {
        boolean resolved = t.grossPnl().status() == TradeStatus.RESOLVED
            && Double.isFinite(t.grossPnl().value())
            && (size == 0 || hasResolvedQuantity(t));
        return resolved ? Change.CHANGED : Change.CANT_TELL;
    }

    /** Scales the trade by the relative factor, or to the absolute size. */
    private TradeSummary scaleToSize(TradeSummary t) {
        // The relative factor keeps the pnl and scales only the gross P&L.
        if (size == 0) {
            return t.withAdjustment(TradeSummary.Adjustment
                .of(t.pnlValue(), t.grossPnl().value() * multiplier,
                    Double.NaN, Double.NaN, 0)
                .withScale(multiplier));
        }
        // For example, size 5 and 2 units give factor 2.5, so a pnl of -4 becomes -10.
        double factor = (double) size / t.tradeCount();
        double pnl = Double.isFinite(t.pnlValue()) ? t.pnlValue() * factor : Double.NaN;
        return t.withMeasures(pnl,
            t.grossPnl().value() * factor,
            Double.NaN, Double.NaN, size);
    }

    private static boolean hasResolvedQuantity(TradeSummary t) {
        return t.countStatus() == TradeStatus.RESOLVED && t.tradeCount() > 0;
    }

    /** Copy with new measures; the net and R values are shifted by the same distance from the gross. */
    static TradeSummary rebuild(TradeSummary t, double newPnl, double newPl, int newQuantity) {
        double gross = t.grossPnl().status() == TradeStatus.RESOLVED
            ? t.grossPnl().value() : Double.NaN;
        // For example, gross 100, net 98 and a new value of -6 give a net value of -8.
        return t.withMeasures(newPnl, newPl,
            t.netPnl().status() == TradeStatus.RESOLVED && Double.isFinite(gross)
                ? newPl - (gross - t.netPnl().value()) : Double.NaN,
            Double.isFinite(t.rMultiple()) && Double.isFinite(gross)
                ? newPl - (gross - t.rMultiple()) : Double.NaN,
            newQuantity);
    }

    static TradeSummary rebuildWithFlags(TradeSummary t, double newPnl, double newPl, int newQuantity,
                                         Boolean flagA, Boolean flagB, double extra) {
        // The rebuilt copy only supplies the values; the adjustment is attached to the original
        // trade.
        TradeSummary r = rebuild(t, newPnl, newPl, newQuantity);
        return t.withAdjustment(TradeSummary.Adjustment
            .of(r.pnlValue(), levelOrNaN(r.grossPnl()),
                levelOrNaN(r.netPnl()), r.rMultiple(), newQuantity)
            .withFlag(flagA)
            .withRiskNeutral(flagB)
            .withPlanValue(extra));
    }

    /** The value if RESOLVED, else {@code NaN}. */
    static double levelOrNaN(TradeSummary.MeasuredValue v) {
        return v.status() == TradeStatus.RESOLVED ? v.value() : Double.NaN;
    }

    private static boolean hasMixedSymbols(List<TradeSummary> trades) {
        String first = null;
        for (TradeSummary t : trades) {
            if (t == null) continue;
            if (first == null) first = t.symbol();
            else if (!first.equals(t.symbol())) return true;
        }
        return false;
    }

    public enum Rule {
        STOP,
        RISK_NEUTRAL,
    SIZE
    }

    /** Counters and money totals of one rule. */
    public static final class Stats {
        private final int total;
        /** Trades counted as unchanged or changed. */
        private final int decided;
        private final int cantTell;
        private final int changed;
        /** Trades whose level comes from a drawn stop. */
        private final int blocked;

        /** Trades whose relative size is fractional. */
        private final int roundingCount;

        private final int lossCount;
        /** Sum of changes over losing trades, or NaN if there are none. */
        private final double lossChangeTotal;
        private final int winCount;
        private final int winChangedCount;
        /** Sum of changes over changed winning trades, or NaN if there are none. */
        private final double winChangeTotal;

        Stats(int total, int decided, int cantTell, int changed, int blocked) {
            this(total, decided, cantTell, changed, blocked, new double[8]);
        }

        Stats(int total, int decided, int cantTell, int changed, int blocked, double[] money) {
            this.total = total;
            this.decided = decided;
            this.cantTell = cantTell;
            this.changed = changed;
            this.blocked = blocked;
            this.roundingCount = (int) money[0];
            this.lossCount = (int) money[1];
            // NaN distinguishes "no such trades" from a sum of zero.
            this.lossChangeTotal = lossCount > 0 ? money[2] : Double.NaN;
            this.winCount = (int) money[3];
            this.winChangedCount = (int) money[4];
            this.winChangeTotal = winChangedCount > 0 ? money[5] : Double.NaN;
            // Slot 7 counts the summed changes, so a real total of 0 is still reported as 0.
            this.changeTotal = money[7] > 0 ? money[6] : Double.NaN;
        }

        public int getTotal() { return total; }
        public int getDecided() { return decided; }
        public int getCantTell() { return cantTell; }
        public int getChanged() { return changed; }
        public int getBlocked() { return blocked; }
        public int getRoundingCount() { return roundingCount; }
        public int getLossCount() { return lossCount; }
        public double getLossChangeTotal() { return lossChangeTotal; }
        public int getWinCount() { return winCount; }
        public int getWinChangedCount() { return winChangedCount; }
        public double getWinChangeTotal() { return winChangeTotal; }
        public double getChangeTotal() { return changeTotal; }

        /** Sum of all finite changes, or NaN if there are none. */
        private final double changeTotal;
    }

    /** The adjusted trades, the ids of undecided trades and the per-rule statistics. */
    public static final class Outcome {
        private final List<TradeSummary> trades;
        private final Set<String> undecidedIds;
        private final Map<Rule, Stats> statsByRule;
        private final boolean mixedSymbols;
        private final Map<String, TradeSummary> tradesById = new LinkedHashMap<>();

        Outcome(List<TradeSummary> trades, Set<String> undecidedIds,
                Map<Rule, Stats> statsByRule, boolean mixedSymbols) {
            this.trades = Collections.unmodifiableList(trades);
            this.undecidedIds = Collections.unmodifiableSet(undecidedIds);
            this.statsByRule = Collections.unmodifiableMap(statsByRule);
            this.mixedSymbols = mixedSymbols;
            // If two trades share an id, the later one is the one resolve returns.
            for (TradeSummary t : trades) tradesById.put(t.id(), t);
        }

        /** Replaces each trade by its adjusted version with the same id, if any. */
        public List<TradeSummary> resolve(List<TradeSummary> take) {
            List<TradeSummary> resolved = new ArrayList<>();
            // The list itself must not be null; null entries are dropped, and trades without an
            // adjusted version are returned as given.
            for (TradeSummary t : take) {
                if (t == null) continue;
                resolved.add(tradesById.getOrDefault(t.id(), t));
            }
            return resolved;
        }

        public List<TradeSummary> getTrades() { return trades; }
        public Set<String> getUndecidedIds() { return undecidedIds; }
        /** Statistics of the rule, or null if the rule was inactive. */
        public Stats statsFor(Rule rule) { return statsByRule.get(rule); }
        public boolean isMixedSymbols() { return mixedSymbols; }
    }

    /**
     * The order of these constants is used as an index into the per-rule counters, and Stats reads
     * slots 0, 1 and 2 as unchanged, changed and can't tell, so reordering them mixes up the
     * statistics.
     */
    private enum Change {UNCHANGED, CHANGED, CANT_TELL}
}
