/*
 * Returns a copy of the given levels, or an empty array for null. When exits reach requiredLegs it
 * stores a copy; otherwise it prefers the stored ladder if its length equals requiredLegs.
 */
package com.calnera.bookmap.pipper.plan;

public final class LadderCache {

    private double[] lastLevels;

    public synchronized double[] resolve(double[] repositoryLevels, int exits, int requiredLegs) {
        double[] levels = repositoryLevels == null ? new double[0] : repositoryLevels.clone();
        if (exits >= requiredLegs) {
            lastLevels = levels.clone();
            return levels;
        }
        return lastLevels != null && lastLevels.length == requiredLegs
                ? lastLevels.clone() : levels;
    }
}
