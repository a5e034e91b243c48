/*
 * Divides a value by point distance times contracts, giving NaN when any input is non-finite or
 * when the distance or contract count is not positive.
 */
package com.calnera.bookmap.pipper.metrics;

public final class RatioMath {
    private RatioMath() {}
    public static double perContract(double value, double pointDistance, int contracts) {
        if (!Double.isFinite(value) || !Double.isFinite(pointDistance) || pointDistance <= 0 || contracts <= 0)
            return Double.NaN;
        double denominator = pointDistance * contracts;
        return value / denominator;
    }
}
