/*
 * Judges a trade closed by a stop order against its post-entry price peaks. For each COMPLETE
 * horizon it checks whether the peak gain reached the exit's distance from entry, and that
 * distance plus commission. Non-stop orders, a null summary, missing prices, and summaries with no
 * completed horizon each yield their own status with an empty list.
 */
package com.calnera.bookmap.pipper.postexit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StopQualifier {
    private StopQualifier() {
    }

    public static QualificationResult qualify(String orderType, double exitPrice, double commission,
            PostExitTracker.TradeSummary summary) {
        // The order type must be "stop", in any letter case.
        if (!"stop".equalsIgnoreCase(orderType)) {
            return new QualificationResult(QualificationStatus.NOT_STOPPED, List.of());
        }
        if (summary == null) {
            return new QualificationResult(QualificationStatus.LEGACY_OR_INCOMPLETE, List.of());
        }
        if (!Double.isFinite(exitPrice) || exitPrice <= 0 || !Double.isFinite(summary.getEntryPrice())) {
            return new QualificationResult(QualificationStatus.MISSING_PRICE_FACTS, List.of());
        }
        // Signed distance from entry to exit in the trade's favour: a buy at 100 exiting at 102
        // gives 2, and a sell at 100 exiting at 102 gives -2.
        double grossToTarget = summary.isBuy()
                ? exitPrice - summary.getEntryPrice() : summary.getEntryPrice() - exitPrice;
        // A negative commission counts as 0. A non-finite commission makes targetWithCost NaN, so
        // no horizon can pass the with-cost check.
        double costToTarget = Double.isFinite(commission) ? Math.max(0, commission) : Double.NaN;
        double targetWithCost = grossToTarget + costToTarget;
        List<HorizonQualification> values = new ArrayList<HorizonQualification>();
        for (PostExitTracker.HorizonResult h : summary.getHorizons()) {
            if (h.getStatus() != PostExitTracker.MeasurementStatus.COMPLETE) continue;
            // Example with gross 2 and commission 0.5: a peak gain of 2.2 reaches the target of 2
            // but not 2.5 with cost. A negative gross never reaches the plain target.
            double gain = h.getMaxGain();
            // A small tolerance absorbs floating point error in the comparison.
            values.add(new HorizonQualification(h.getMinutes(), gain, h.getMaxLoss(),
                    grossToTarget >= 0 && gain + 0.000000001d >= grossToTarget,
                    Double.isFinite(targetWithCost) && targetWithCost >= 0
                            && gain + 0.000000001d >= targetWithCost));
        }
        // QUALIFIED here only means at least one horizon was judged, not that any reached its
        // target.
        return new QualificationResult(values.isEmpty()
                ? QualificationStatus.LEGACY_OR_INCOMPLETE : QualificationStatus.QUALIFIED, values);
    }

    public enum QualificationStatus {
        QUALIFIED, NOT_STOPPED, LEGACY_OR_INCOMPLETE, MISSING_PRICE_FACTS
    }

    public static final class HorizonQualification {
        private final int minutes;
        private final double gain;
        private final double loss;
        private final boolean reachedTarget;
        private final boolean reachedTargetWithCost;

        HorizonQualification(int minutes, double gain, double loss, boolean target, boolean targetWithCost) {
            this.minutes = minutes;
            this.gain = gain;
            this.loss = loss;
            reachedTarget = target;
            reachedTargetWithCost = targetWithCost;
        }

        public int getMinutes() {
            return minutes;
        }

        public double getGain() {
            return gain;
        }

        public double getLoss() {
            return loss;
        }

        public boolean isReachedTarget() {
            return reachedTarget;
        }

        public boolean isReachedTargetWithCost() {
            return reachedTargetWithCost;
        }
    }

    /**
     * Wraps the given list as read-only without copying it.
     */
    public static final class QualificationResult {
        private final QualificationStatus status;
        private final List<HorizonQualification> qualifications;

        QualificationResult(QualificationStatus status, List<HorizonQualification> values) {
            this.status = status;
            qualifications = Collections.unmodifiableList(values);
        }

        public QualificationStatus getStatus() {
            return status;
        }

        public List<HorizonQualification> getQualifications() {
            return qualifications;
        }
    }
}
