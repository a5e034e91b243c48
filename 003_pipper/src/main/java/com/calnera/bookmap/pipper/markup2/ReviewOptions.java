package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.riskneutral.RnCover;
import com.calnera.bookmap.pipper.review.TradeScores;

/*
    The options of one review.
*/
public final class ReviewOptions implements Cloneable {

    public String name;
        public String subtitle;
    public String source;
    public String kind;
    public boolean visible;
    public int channel;
    public int track;
    public long startTime;
    public long endTime;
    public double xMin;
    public double xMax;
    public double yMin;
    public double yMax;
    public double zMin;
    public double zMax;
    public double scaleX;
    public double scaleY;
    /**
     * This and the other NaN defaults must be tested with Double.isNaN, because NaN == NaN is
     * false.
     */
    public double threshold = Double.NaN;
    public double offset;
    public String unit;
    public String note;
    public int width;
    public int height;
    public String caption;

    public double startAngle = Double.NaN;
    public double endAngle = Double.NaN;
    public double innerRadius = Double.NaN;
    public double outerRadius = Double.NaN;
    public double tiltFactor = Double.NaN;
    public double[] coefficients;
    public boolean locked;

    public double gain = Double.NaN;
    public double[] gains;
    public double bias = Double.NaN;

    public boolean inverted;
    public boolean reversed;
    public double sharpness = Double.NaN;
    public double[] curve;
    public RnCover mode = RnCover.EMPTY;

    public String shortName;
    public String longName;
    public String tag;
    public boolean autoUpdate;
    public String alias;
    public String ruleText;
    public String overrideLabel;
    // How the trade was closed: "stop", "target" or anything else (unknown).
    public String exitSource;
    // Dollars per point of the instrument; NaN when unknown.
    public double pointValue = Double.NaN;

    public TradeScores reference;

    // Row index; -1 when absent.
    public int extraIndex = -1;

    /*
        Returns this when everything is kept; otherwise a shallow copy with
        the override label and reference, or the extra row, cleared.
    */
    public ReviewOptions copyKeeping(boolean keepOverride, boolean keepExtraIndex) {
        if (keepOverride && keepExtraIndex) {
            // The same instance is returned, so changes to the result also change this object.
            return this;
        }
        ReviewOptions copy;
        try {
            // A shallow copy: the arrays, the mode and the reference object are shared with the
            // original.
            copy = (ReviewOptions) super.clone();
        } catch (CloneNotSupportedException impossible) {
            // Cannot happen since the class implements Cloneable. Falls back to this.
            return this;
        }
        if (!keepOverride) {
            // The reference is dropped together with the override label.
            copy.overrideLabel = null;
            copy.reference = null;
        }
        if (!keepExtraIndex) {
            copy.extraIndex = -1;
        }
        return copy;
    }

}
