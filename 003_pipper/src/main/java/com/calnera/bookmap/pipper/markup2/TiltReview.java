/*
 * Builds the tilt review badge annotation from a ReviewOptions and swaps it into an
 * UntimedAdjustments list. The builder checks the options, then composes a one-line text from
 * options.width as the trade's ordinal and options.height as the reason count, with the caption
 * optionally kept as detail. The merge walks the existing annotations once and keeps the non-tilt
 * entries in order. It returns the original object when the rebuilt badge matches what was already
 * there.
 */
package com.calnera.bookmap.pipper.markup2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TiltReview {

    public static final String TILT_REVIEW_TAG = "TILT-REVIEW";

    private TiltReview() {
    }

    /**
     * Builds the tilt review badge, or returns null when the options are
     * incomplete. The activation reasons are only included when requested.
     */
    public static MarkupAnnotation buildTiltAnnotation(ReviewOptions options,
                                                       boolean showReasons) {
        // Rejects the badge when the ordinal or reason count is not positive, the caption is
        // blank, the start time is not positive, or xMin, used as the badge's price, is not a
        // positive finite number.
        if (options == null
                || options.width <= 0
                || options.height <= 0
                || options.caption == null
                || options.caption.trim().isEmpty()
                || options.startTime <= 0L
                || options.xMin <= 0.0
                || !Double.isFinite(options.xMin)) {
            return null;
        }
        // For example, width 2 and height 3 produce "⚠ Tilt · 2nd trade · 3 reasons", and a height
        // of 1 gives the singular "reason".
        String text = "\u26A0 Tilt \u00B7 "
                + withOrdinalSuffix(options.width)
                + " trade \u00B7 "
                + options.height
                + (options.height == 1 ? " reason" : " reasons");
        // With showReasons false the detail stays null, so the trimmed caption appears only on
        // request.
        String detail = showReasons
                ? "Activation reasons: " + options.caption.trim()
                : null;
        return new MarkupAnnotation(
                MarkupAnnotation.Kind.TILT_REVIEW,
                MarkupAnnotation.Anchor.EVENT,
                0,
                options.startTime,
                options.xMin,
                text,
                detail,
                true,
                TILT_REVIEW_TAG);
    }

    /**
     * Puts the freshly built badge in place of the first tilt review
     * annotation and drops any further ones; the badge is appended when none
     * existed. Returns the entry itself when nothing changed.
     */
    public static UntimedAdjustments mergeTiltAnnotation(UntimedAdjustments base,
                                                    ReviewOptions options,
                                                    boolean showReasons) {
        // A null input list yields null, not an empty result.
        if (base == null) {
            return null;
        }
        // A null badge from invalid options means every existing tilt annotation is removed and
        // nothing replaces it.
        MarkupAnnotation badge = buildTiltAnnotation(options, showReasons);
        List<MarkupAnnotation> merged = new ArrayList<MarkupAnnotation>(
                base.adjustments.size() + 1);
        boolean unchanged = true;
        // Non-tilt annotations keep their relative order. The badge takes the position of the
        // first tilt annotation found.
        for (MarkupAnnotation annotation : base.adjustments) {
            if (annotation.kind != MarkupAnnotation.Kind.TILT_REVIEW) {
                merged.add(annotation);
                continue;
            }
            // The badge is consumed at the first slot, so any later tilt annotation reaches the
            // else branch and is dropped.
            if (badge != null) {
                merged.add(badge);
                unchanged &= sameAnnotation(annotation, badge);
                badge = null;
            } else {
                // Dropping an annotation changes the list, whether it is a duplicate tilt entry or
                // one removed because no valid badge exists.
                unchanged = false;
            }
        }
        // No tilt annotation was present, so the badge goes at the end and the list has changed.
        if (badge != null) {
            merged.add(badge);
            unchanged = false;
        }
        // Returning base itself when unchanged lets a reference comparison detect that no rebuild
        // happened. Otherwise the dropped and skipped counts are carried over untouched.
        return unchanged ? base
                : new UntimedAdjustments(merged, base.droppedCount, base.skippedCount);
    }

    /**
     * Kind, anchor, step and pinned are not compared: the left side is always a TILT_REVIEW entry,
     * and the badge always has fixed values for those fields.
     */
    private static boolean sameAnnotation(MarkupAnnotation left,
                                          MarkupAnnotation right) {
        return left.text.equals(right.text)
                && Objects.equals(left.detail, right.detail)
                && left.time == right.time
                && left.price == right.price
                && left.groupId.equals(right.groupId);
    }

    private static String withOrdinalSuffix(int value) {
        // Values ending in 11, 12 or 13 take "th" before the last-digit rule applies, so 11 gives
        // "11th", 112 gives "112th", 21 gives "21st" and 23 gives "23rd".
        int mod100 = value % 100;
        String suffix;
        if (mod100 >= 11 && mod100 <= 13) {
            suffix = "th";
        } else {
            switch (value % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        }
        return value + suffix;
    }
}
