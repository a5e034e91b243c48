package com.calnera.bookmap.pipper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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

    /** One line of the drawing. */
    record Level(String label, double price, Color color) {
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

    private Projection(Pipper.PipperSettings s, boolean isLong, double entry, double tick, double pointValue,
                       int runnersWanted, double plannedExitAt) {
        this.isLong = isLong;
        this.entry = entry;
        this.tick = tick;
        this.pointValue = pointValue;
        int side = isLong ? 1 : -1;
        double risk = Math.max(1, s.planStopTicks) * tick;
        int sized = pointValue > 0 ? (int) Math.floor(s.planRiskBudget / (risk * pointValue)) : s.planContracts;
        contracts = Math.max(1, s.riskNeutralSizing ? sized : s.planContracts);
        int rnContracts = Math.max(1, Math.min(s.planRnContracts, contracts - 1));
        runners = RunnerCount.clampRunners(runnersWanted, contracts, rnContracts);
        stop = entry - side * risk;
        int n = contracts - runners;
        double[] exits = new double[n];
        for (int k = 1; k <= n; k++) {
            long ticks = s.scaleOutLadder ? Math.max(1, Math.round((double) s.planTargetTicks * k / n)) : s.planTargetTicks;
            exits[k - 1] = entry + side * ticks * tick;
        }
        // The guide: where the contracts to RN, sold together, cover the risk of the rest.
        rnGuide = contracts < 2 ? Double.NaN
                : entry + side * Math.ceil((double) (contracts - rnContracts) * s.planStopTicks / rnContracts) * tick;
        if (s.alignRnTargets && contracts >= 2) {
            exits = RnTargetAligner.buildPlan(exits, rnGuide, tick, contracts, rnContracts, 0, 0, true,
                    false, "", false, null).getExitPrices();
        }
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
        return new Projection(s, isLong, entry, tick, pointValue, runners, plannedExitAt);
    }

    /** The same plan with another runner count or planned exit; the lock stays. */
    Projection with(Pipper.PipperSettings s, int runnersWanted, double plannedExitAt) {
        Projection p = new Projection(s, isLong, entry, tick, pointValue, runnersWanted, plannedExitAt);
        p.locked = locked;
        p.lockTime = lockTime;
        return p;
    }

    String price(double value) {
        return RiskNeutralSolver.formatPrice(value, tick);
    }

    /** The lines to draw: entry, stop, each distinct target, the RN guide and hint, the planned exit. */
    List<Level> levels() {
        List<Level> out = new ArrayList<>();
        out.add(new Level((isLong ? "LONG " : "SHORT ") + contracts + " @ " + price(entry), entry, Color.WHITE));
        out.add(new Level("STOP " + price(stop), stop, new Color(230, 70, 70)));
        double[] distinct = Arrays.stream(targets).distinct().toArray();
        for (double t : distinct) {
            long count = Arrays.stream(targets).filter(x -> x == t).count();
            out.add(new Level("TARGET " + price(t) + (count > 1 ? " \u00d7" + count : ""), t, new Color(80, 200, 120)));
        }
        if (Double.isFinite(rnGuide)) out.add(new Level("RN " + price(rnGuide), rnGuide, new Color(220, 180, 60)));
        if (showRnHint) out.add(new Level("RN hint " + price(rn.coverPrice), rn.coverPrice, new Color(220, 180, 60, 110)));
        if (Double.isFinite(plannedExit)) {
            out.add(new Level("PLANNED EXIT " + price(plannedExit), plannedExit, new Color(240, 140, 40)));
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
        return targets.length == 0 ? Double.NaN : targets[targets.length - 1];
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
