package com.calnera.bookmap.pipper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.DoubleStream;

import com.calnera.bookmap.pipper.plan.RewardMath;
import com.calnera.bookmap.pipper.plan.RrText;
import com.calnera.bookmap.pipper.plan.RunnerCount;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralSolver;
import com.calnera.bookmap.pipper.riskneutral.RnTargetAligner;

/**
 * The plan drawn from the pointer price (help "Plan"): entry, stop, targets, the risk-neutral
 * guide and hint, and the planned exit, worked out from the plan settings.
 */
final class Projection {
    /** What the Free tier says when a plan asks for more contracts than it allows. */
    static final String FREE_LIMIT_MESSAGE =
            "Free offers the projection HUD for up to two contracts. Pro unlocks unlimited contracts.";

    /**
     * One line of the drawing. {@code grip} is the grip that drags it: 0 the entry, 1 the stop, 2 + i the picker's
     * rung i ({@link Projection#rungs}); -1 for the guides, which have none.
     */
    record Level(String label, double price, Color color, int grip) {
    }

    final boolean isLong;
    final double entry;
    final double tick;
    final double pointValue;
    final int contracts;
    final int runners;
    final double stop;
    final double[] targets;
    final double rnGuide;
    final double plannedExit;
    final RiskNeutralSolver.RiskNeutralResult rn;
    final boolean showRnHint;
    boolean locked;
    long lockTime;
    /** Whether the lock came from Lock the plan automatically. */
    boolean lockAuto;
    /** Prices dragged on the chart, kept when the plan is rebuilt: the stop and each target (NaN: from the settings). */
    private final double stopAt;
    private final double[] targetsAt;
    /** The projected RN targets' alignment: a dragged group keeps its price until "Follow RN again". */
    private final RnTargetAligner.AlignPlan aligned;

    private Projection(Pipper.PipperSettings s, boolean isLong, double entry, double tick, double pointValue,
                       int runnersWanted, double plannedExitAt, double stopAt, double[] targetsAt,
                       RnTargetAligner.AlignState rnState) {
        this.isLong = isLong;
        this.entry = entry;
        this.tick = tick;
        this.pointValue = pointValue;
        this.stopAt = stopAt;
        this.targetsAt = targetsAt;
        int side = isLong ? 1 : -1;
        double risk = Math.max(1, s.planStopTicks) * tick;
        int sized = pointValue > 0 ? (int) Math.floor(s.planRiskBudget / (risk * pointValue)) : s.planContracts;
        contracts = Math.max(1, s.riskNeutralSizing ? sized : s.planContracts);
        int rnContracts = Math.max(1, Math.min(s.planRnContracts, contracts - 1));
        runners = RunnerCount.clampRunners(runnersWanted, contracts, rnContracts);
        stop = Double.isNaN(stopAt) ? entry - side * risk : stopAt;
        // A dragged stop is the risk that the guide and the RN plan cover.
        double stopTicks = Double.isNaN(stopAt) ? s.planStopTicks : Math.round(Math.abs(entry - stop) / tick);
        if (!Double.isNaN(stopAt)) risk = stopTicks * tick;
        int n = contracts - runners;
        double[] exits = new double[n];
        for (int k = 1; k <= n; k++) {
            long ticks = s.scaleOutLadder ? Math.max(1, Math.round((double) s.planTargetTicks * k / n)) : s.planTargetTicks;
            exits[k - 1] = k <= targetsAt.length && !Double.isNaN(targetsAt[k - 1]) ? targetsAt[k - 1] : entry + side * ticks * tick;
        }
        // The guide: where the contracts to RN, sold together, cover the risk of the rest.
        rnGuide = contracts < 2 ? Double.NaN
                : entry + side * Math.ceil((contracts - rnContracts) * stopTicks / rnContracts) * tick;
        aligned = s.alignRnTargets && contracts >= 2 ? RnTargetAligner.buildPlan(exits, rnGuide, tick, contracts,
                rnContracts, 0, 0, true, false, "", false, rnState) : null;
        if (aligned != null) exits = aligned.getExitPrices();
        targets = exits;
        List<Double> exitList = new ArrayList<>();
        for (double t : exits) exitList.add(t);
        rn = RiskNeutralSolver.computePlan(side, entry, risk, 0, contracts, exitList, rnContracts,
                entry + side * risk * (contracts - 1), tick);
        showRnHint = s.rnHint && rn.covered && !rn.banked
                && (s.alwaysShowRnHint || Math.abs(rn.coverPrice - rnGuide) > tick / 2);
        plannedExit = !s.emergencyStop ? Double.NaN
                : Double.isFinite(plannedExitAt) ? plannedExitAt : entry - side * s.plannedExitTicks * tick;
    }

    /** The plan at an entry price; runners and a planned exit price (NaN: from the settings) as the user set them. */
    static Projection build(Pipper.PipperSettings s, boolean isLong, double entry, double tick, double pointValue,
                            int runners, double plannedExitAt) {
        return new Projection(s, isLong, entry, tick, pointValue, runners, plannedExitAt, Double.NaN, new double[0], null);
    }

    /** The same plan with another runner count or planned exit; the lock and the dragged prices stay. */
    Projection with(Pipper.PipperSettings s, int runnersWanted, double plannedExitAt) {
        return rebuilt(s, entry, runnersWanted, plannedExitAt, stopAt, targetsAt, aligned == null ? null : aligned.getState());
    }

    private Projection rebuilt(Pipper.PipperSettings s, double entryAt, int runnersWanted, double plannedExitAt,
                               double stopAt, double[] targetsAt, RnTargetAligner.AlignState rnState) {
        Projection p = new Projection(s, isLong, entryAt, tick, pointValue, runnersWanted, plannedExitAt, stopAt, targetsAt,
                rnState);
        p.locked = locked;
        p.lockTime = lockTime;
        p.lockAuto = lockAuto;
        return p;
    }

    /**
     * The same plan with the line of a grip ({@link Level#grip}) dragged to a price; the other lines stay where they
     * are drawn. A target of the RN group moves the group, which then keeps that price.
     */
    Projection moved(Pipper.PipperSettings s, int grip, double price, double plannedExitAt) {
        double[] lines = targetLines();
        double[] at = new double[targets.length];
        RnTargetAligner.AlignState rnState = aligned == null ? null : aligned.getState();
        for (int i = 0; i < at.length; i++) {
            at[i] = grip == 0 ? targets[i] : i < targetsAt.length ? targetsAt[i] : Double.NaN;
            if (grip < 2 || grip - 2 >= lines.length || targets[i] != lines[grip - 2]) continue;
            if (aligned != null && aligned.containsIndex(i)) rnState = RnTargetAligner.withExitPrice(aligned, i, price).getState();
            else at[i] = price;
        }
        return rebuilt(s, grip == 0 ? price : entry, runners, plannedExitAt, grip == 0 ? stop : grip == 1 ? price : stopAt,
                at, rnState);
    }

    /** "Follow RN again": the same plan with the RN group back on the guide. */
    Projection followingRn(Pipper.PipperSettings s, double plannedExitAt) {
        return rebuilt(s, entry, runners, plannedExitAt, stopAt, targetsAt, null);
    }

    /** Whether a grip holds the RN group after a drag (its right-click menu offers "Follow RN again"). */
    boolean draggedRn(int grip) {
        double[] lines = targetLines();
        if (aligned == null || !aligned.hasManualExits() || grip < 2 || grip - 2 >= lines.length) return false;
        for (int i : aligned.getIndices()) if (targets[i] == lines[grip - 2]) return true;
        return false;
    }

    /** The target lines: each distinct target price. */
    private double[] targetLines() {
        return Arrays.stream(targets).distinct().toArray();
    }

    /** The lines a grip drags besides the entry and stop, as the level picker's rungs: each target line, then the planned exit. */
    double[] rungs() {
        return DoubleStream.concat(Arrays.stream(targetLines()),
                Double.isFinite(plannedExit) ? DoubleStream.of(plannedExit) : DoubleStream.empty()).toArray();
    }

    /** The planned exit's grip, or -1 when it is not drawn. */
    int plannedExitGrip() {
        return Double.isFinite(plannedExit) ? targetLines().length + 2 : -1;
    }

    String price(double value) {
        return RiskNeutralSolver.formatPrice(value, tick);
    }

    /** The lines to draw: entry, stop, each distinct target, the RN guide and hint, the planned exit. */
    List<Level> levels() {
        List<Level> out = new ArrayList<>();
        out.add(new Level((isLong ? "LONG " : "SHORT ") + contracts + " @ " + price(entry), entry, Color.WHITE, 0));
        out.add(new Level("STOP " + price(stop), stop, new Color(230, 70, 70), 1));
        double[] distinct = targetLines();
        for (double t : distinct) {
            long count = Arrays.stream(targets).filter(x -> x == t).count();
            out.add(new Level("TARGET " + price(t) + (count > 1 ? " \u00d7" + count : ""), t, new Color(80, 200, 120),
                    out.size()));
        }
        if (Double.isFinite(rnGuide)) out.add(new Level("RN " + price(rnGuide), rnGuide, new Color(220, 180, 60), -1));
        if (showRnHint) out.add(new Level("RN hint " + price(rn.coverPrice), rn.coverPrice, new Color(220, 180, 60, 110), -1));
        if (Double.isFinite(plannedExit)) {
            out.add(new Level("PLANNED EXIT " + price(plannedExit), plannedExit, new Color(240, 140, 40), plannedExitGrip()));
        }
        return out;
    }

    double riskDollars() {
        return Math.abs(entry - stop) * contracts * pointValue;
    }

    double rewardDollars() {
        double points = 0;
        for (double t : targets) points += Math.abs(t - entry);
        return points * pointValue;
    }

    /** The R:R of the drawn plan, combined or to the farthest target as the "R:R shows" setting says. */
    String rrText(String rrMode) {
        return RrText.formatRr(rrFigures(), rrMode);
    }

    /** The other R:R (farthest or combined) with its name, when it differs enough; else empty. */
    String rrAlternate(String rrMode) {
        return RrText.formatRrUnit(rrFigures(), rrMode);
    }

    private RewardMath.RrFigures rrFigures() {
        double[] stops = new double[contracts];
        Arrays.fill(stops, stop);
        return RewardMath.figures(isLong, entry, contracts, stops, targets);
    }

    double farthestTarget() {
        return targets.length == 0 ? Double.NaN
                : isLong ? Arrays.stream(targets).max().getAsDouble() : Arrays.stream(targets).min().getAsDouble();
    }

    /** The readout box lines: entry, stop, target, risk, reward, R:R. */
    List<String> readout(String rrMode) {
        return List.of("Entry " + price(entry), "Stop " + price(stop),
                "Target " + (targets.length == 0 ? RrText.DASH : price(farthestTarget())),
                String.format(Locale.ROOT, "Risk $%.2f", riskDollars()),
                String.format(Locale.ROOT, "Reward $%.2f", rewardDollars()),
                "R:R " + rrText(rrMode));
    }

    /** What Check 6 reads for the plan. */
    String sentence() {
        String s = (isLong ? "Long" : "Short") + " plan, " + contracts + (contracts == 1 ? " contract" : " contracts")
                + " from " + price(entry) + ". Stop " + price(stop) + "."
                + (targets.length == 0 ? "" : " Target " + price(farthestTarget()) + ".")
                + (runners > 0 ? " " + RunnerCount.runnersShortLabel(runners) + "." : "");
        String rnText = rn.describe();
        return rnText.isEmpty() ? s : s + " " + rnText;
    }
}
