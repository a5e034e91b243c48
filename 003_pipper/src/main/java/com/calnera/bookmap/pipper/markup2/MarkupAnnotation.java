/*
 * Holds one chart annotation as an immutable value: its kind, whether it hangs on an event or a
 * level, a step number, a time and price, display text with optional detail, a pinned flag and a
 * group id. The four predicates test for the stop and target move kinds only, and toString gives a
 * one-line debug form.
 */
package com.calnera.bookmap.pipper.markup2;

public final class MarkupAnnotation {
    public enum Kind {
        ENTRY, STOP_TIGHTENED, STOP_WIDENED, TARGET_IMPROVED, TARGET_DETERIORATED,
        SIZE_CHANGE, EXIT, PLAN_LEVEL, RISK_NEUTRAL, TARGET_LEVEL, MAE_LEVEL, MFE_LEVEL, PLAN_DRIFT,
        NOTE, CUSTOM_NOTE, CUSTOM_MARK, TRADE_STATS, TILT_REVIEW, MISSED_TRADE
    }

    public enum Anchor {
        EVENT,
        LEVEL
    }

    public final Kind kind;
    public final Anchor anchor;
    public final int step;
    public final long time;
    public final double price;
    public final String text;
    public final String detail;
    public final boolean pinned;
    public final String groupId;

    public MarkupAnnotation(Kind kind, Anchor anchor, int step, long time, double price, String text,
            String detail, boolean pinned, String groupId) {
        this.kind = kind;
        this.anchor = anchor;
        this.step = step;
        this.time = time;
        this.price = price;
        // A null text becomes the empty string, so text is never null here, while detail and
        // groupId keep whatever was passed, null included.
        this.text = (text == null) ? "" : text;
        this.detail = detail;
        this.pinned = pinned;
        this.groupId = groupId;
    }

    public boolean isTargetDeteriorated() {
        return kind == Kind.TARGET_DETERIORATED;
    }

    public boolean isTargetImproved() {
        return kind == Kind.TARGET_IMPROVED;
    }

    public boolean isStopTightened() {
        return kind == Kind.STOP_TIGHTENED;
    }

    public boolean isStopWidened() {
        return kind == Kind.STOP_WIDENED;
    }

    @Override
    public String toString() {
        return "MarkupAnnotation[" + groupId + " " + kind + " step=" + step + " t=" + time
                + " px=" + price + " \"" + text + "\"]";
    }
}
