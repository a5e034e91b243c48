package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.FeeSummaries;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;

/**
 * Classifies trade outcomes as win, loss or breakeven under the selected
 * P&amp;L basis.
 */
public final class OutcomeClassifier {
    /**
     * Values within plus or minus 1e-9 count as breakeven. Example: 5e-10 is BREAKEVEN and -2e-9
     * is LOSS.
     */
    private static final double BREAK_EVEN_EPSILON = 1e-9;

    /** Realized outcome class after accounting for breakeven. */
    public enum Outcome {
        WIN,
        LOSS,
        BREAKEVEN,
        UNAVAILABLE
    }

    /** Classification result with the exact value carried beside the label. */
    public static final class OutcomeResult {
        private final Outcome outcome;
        private final double value;
        private final boolean valued;

        OutcomeResult(Outcome outcome, double value, boolean valued) {
            this.outcome = outcome;
            // An unvalued or non-finite value is stored as NaN with valued false, so getValue is
            // NaN whenever hasValue is false.
            this.value = valued && Double.isFinite(value) ? value : Double.NaN;
            this.valued = valued && Double.isFinite(value);
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public double getValue() {
            return value;
        }

        public boolean hasOutcome() {
            return outcome != Outcome.UNAVAILABLE;
        }

        public boolean hasValue() {
            return valued;
        }
    }

    private OutcomeClassifier() {
    }

    /** Resolves a closed trade according to the selected money basis; a
     *  {@code null} basis counts as gross. */
    public static OutcomeResult resolveTradeBasis(NetPnlCalculator.PnlBasis basis, TradeSummary trade) {
        if (trade == null) {
            return unavailableResult();
        }
        // The resolved-fees basis uses netPnl and needs it RESOLVED. Any other non-gross
        // basis uses the R multiple and needs a measure type other than UNAVAILABLE.
        if (basis != null && basis != NetPnlCalculator.PnlBasis.GROSS) {
            if (basis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES) {
                return fromValue(trade.netPnl().value(),
                        trade.netPnl().status() == TradeStatus.RESOLVED);
            }
            return fromValue(trade.rMultiple(),
                    trade.measureType() != FeeSummaries.EstimateSource.UNAVAILABLE);
        }
        // On the gross basis, the label comes from pnlValue and outcome(), while the value carried
        // beside it is the grossPnl value. That value counts only when grossPnl is RESOLVED and
        // its value is finite.
        Outcome outcome = classifyValue(trade.pnlValue(), trade.outcome() != TradeSummary.TradeOutcome.UNKNOWN);
        boolean valued = trade.grossPnl().status() == TradeStatus.RESOLVED && Double.isFinite(trade.grossPnl().value());
        return new OutcomeResult(outcome, trade.grossPnl().value(), valued);
    }

    /** Classifies caller-supplied gross and net values under the selected
     *  basis; a {@code null} basis counts as gross. */
    public static OutcomeResult resolveWithOverrides(NetPnlCalculator.PnlBasis basis,
            double gross,
            boolean grossValid,
            double resolvedNet,
            double estimatedNet) {
        if (basis != null && basis != NetPnlCalculator.PnlBasis.GROSS) {
            // Non-gross overrides are always treated as valued. A non-finite net value still comes
            // back UNAVAILABLE through fromValue.
            return fromValue(basis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                    ? resolvedNet : estimatedNet, true);
        }
        return fromValue(gross, grossValid);
    }

    /** Classifies a monetary/R value using +/-1e-9 breakeven tolerance. */
    public static OutcomeResult fromValue(double value, boolean valued) {
        if (!valued || !Double.isFinite(value)) {
            return unavailableResult();
        }
        return new OutcomeResult(classifyValue(value, true), value, true);
    }

    private static Outcome classifyValue(double value, boolean valued) {
        if (!valued || !Double.isFinite(value)) {
            return Outcome.UNAVAILABLE;
        }
        // Strict comparisons leave exactly ±1e-9 on the breakeven side.
        if (value > BREAK_EVEN_EPSILON) {
            return Outcome.WIN;
        }
        return value < -BREAK_EVEN_EPSILON ? Outcome.LOSS : Outcome.BREAKEVEN;
    }

    private static OutcomeResult unavailableResult() {
        return new OutcomeResult(Outcome.UNAVAILABLE, Double.NaN, false);
    }
}
