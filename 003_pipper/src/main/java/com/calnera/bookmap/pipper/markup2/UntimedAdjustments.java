package com.calnera.bookmap.pipper.markup2;

import java.util.Collections;
import java.util.List;

/**
 * Stop and target adjustments that reached the markup without a timestamp
 * the chart could place them at.
 */
public final class UntimedAdjustments {

    /**
     * An unmodifiable view rather than a copy: later changes to the caller's list still show
     * through.
     */
    public final List<MarkupAnnotation> adjustments;

    public final int droppedCount;

    public final int skippedCount;

    public UntimedAdjustments(List<MarkupAnnotation> adjustments, int droppedCount, int skippedCount)
    {
        this.adjustments = (adjustments == null) ? Collections.<MarkupAnnotation>emptyList()
                                                  : Collections.unmodifiableList(adjustments);
        this.droppedCount = droppedCount;
        this.skippedCount = skippedCount;
    }

    /**
     * Looks only at the list; describeUntimed can still return text when this is true.
     */
    public boolean isEmpty()
    {
        return adjustments.isEmpty();
    }

    /** How many of the annotations are EVENT anchors. */
    public int countEvents()
    {
        int count = 0;
        for (int i = 0; i < adjustments.size(); i++)
            if (adjustments.get(i).anchor == MarkupAnnotation.Anchor.EVENT)
                count++;
        return count;
    }

    /**
     * A summary line covering both counts, or null when both are zero.
     */
    public String describeUntimed()
    {
        // Returns null only when neither count is positive.
        if (droppedCount <= 0 && skippedCount <= 0)
            return null;

        // With dropped 1 and skipped 0 this gives "1 recorded adjustment has no usable timestamp
        // and is not shown on the chart."
        int missing = droppedCount + skippedCount;
        return missing + (missing == 1 ? " recorded adjustment has no usable timestamp and is"
                                        : " recorded adjustments have no usable timestamp and are")
                + " not shown on the chart.";
    }
}
