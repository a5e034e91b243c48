package com.calnera.bookmap.pipper.review;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * The record of having reviewed a trade: <em>whether</em> it was marked reviewed, <em>when</em>,
 * and how often it has been taken back out of reviewed. Immutable; methods return a fresh value.
 */
public final class ReviewState {

    /** The not-reviewed state. */
    public static final ReviewState EMPTY = new ReviewState(false, 0L, 0L, 0L);

    /** Upper bound on the stored unlock count. */
    public static final long MAX_UNLOCKS = 1_000_000L;

    /** Upper bound on stored epoch milliseconds (the end of year 9999 UTC). */
    static final long MAX_EPOCH_MS = 253402300799999L;

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.US);

    private final boolean reviewed;
    /** When it was last marked reviewed; {@code 0} when it is not marked. */
    private final long reviewedAtMs;
    private final long unlockCount;
    private final long lastUnlockMs;

    private ReviewState(final boolean reviewed, final long reviewedAtMs,
                        final long unlockCount, final long lastUnlockMs) {
        this.reviewed = reviewed;
        // A state that is not reviewed never carries a review time. Negative times read as 0.
        this.reviewedAtMs = reviewed ? Math.max(0L, reviewedAtMs) : 0L;
        // The count is held to the range 0 to MAX_UNLOCKS, so unlock's +1 stops at the cap.
        long capped = Math.min(MAX_UNLOCKS, Math.max(0L, unlockCount));
        this.lastUnlockMs = Math.max(0L, lastUnlockMs);
        // An unlock stamp implies at least one unlock.
        this.unlockCount = this.lastUnlockMs > 0L && capped == 0L ? 1L : capped;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public long getReviewedAtMs() {
        return reviewedAtMs;
    }

    public long getUnlockCount() {
        return unlockCount;
    }

    public long getLastUnlockMs() {
        return lastUnlockMs;
    }

    /**
     * Whether a trade counts as reviewed: the marked flag, or non-blank
     * <code>legacyDetail</code> text.
     */
    public static boolean resolveReviewed(final String legacyDetail, final boolean reviewedFlag) {
        final boolean noteworthy = legacyDetail != null && !legacyDetail.trim().isEmpty();
        return reviewedFlag || noteworthy;
    }

    /** The newest activity — mark or unlock, whichever happened last. */
    public long lastActivityMs() {
        return Math.max(reviewedAtMs, lastUnlockMs);
    }

    /** A stamp of at least <code>at</code> and after {@link #lastActivityMs()}, saturating at {@code Long.MAX_VALUE}. */
    private long nextStamp(final long at) {
        final long last = lastActivityMs();
        // Each new stamp is strictly later than all earlier activity, so merge and isNewer prefer
        // it. For example, with last 1000 and at 900, the result is 1001.
        return last >= Long.MAX_VALUE - 1 ? Long.MAX_VALUE : Math.max(at, last + 1);
    }

    /** The trade after being marked reviewed at the given instant (after prior activity). */
    public ReviewState markReviewed(final long at) {
        // Marking keeps the unlock history.
        return new ReviewState(true, nextStamp(at), unlockCount, lastUnlockMs);
    }

    /** The trade after being taken back out of reviewed at the given instant, counting the unlock. */
    public ReviewState unlock(final long at) {
        // Clears the review time and adds an unlock.
        return new ReviewState(false, 0L, unlockCount + 1, nextStamp(at));
    }

    /**
     * The state with the newer last activity of the two, carrying the larger of their unlock
     * counts.
     */
    public static ReviewState merge(final ReviewState stored, final ReviewState session) {
        if (stored == null) {
            return session == null ? EMPTY : session;
        }
        // isNewer needs strictly later activity, so stored wins a tie, and also wins when session
        // is null.
        final ReviewState newer = isNewer(stored, session) ? session : stored;
        // The unlock count never drops, even when the older state's flag and times are kept.
        final long unlocks = Math.max(stored.unlockCount, session == null ? 0L : session.unlockCount);
        return new ReviewState(newer.reviewed, newer.reviewedAtMs, unlocks, newer.lastUnlockMs);
    }

    /**
     * Whether <code>current</code> is marked reviewed and <code>unlocked</code> has no newer
     * activity than it.
     */
    public static boolean stillReviewed(final ReviewState current, final ReviewState unlocked) {
        // A tie in last activity still counts as reviewed.
        return current != null && current.reviewed && !isNewer(current, unlocked);
    }

    /** Appends this state's JSON fields, each preceded by a comma. */
    public void appendJson(final StringBuilder json) {
        // Each field starts with a comma, so the caller must already have written an earlier
        // field.
        json.append(",\"reviewed\":").append(reviewed).append(",\"reviewedAtMs\":").append(reviewedAtMs)
                .append(",\"reviewUnlocks\":").append(unlockCount)
                .append(",\"reviewLastUnlockMs\":").append(lastUnlockMs);
    }

    /**
     * Reads one trade's state from its stored fields, falling back to
     * {@link #resolveReviewed} when the flag is neither "true" nor "false".
     */
    public static ReviewState fromFiles(final Map<String, String> files,
                                        final String legacyDetail,
                                        final boolean fallbackReviewed) {
        final String flag = files == null ? null : files.get("reviewed");
        // Only the exact strings "true" and "false" count as the flag.
        final boolean reviewed;
        // "True", " true" and "1" are not the flag. They fall through to resolveReviewed.
        if ("true".equals(flag)) {
            reviewed = true;
        } else if ("false".equals(flag)) {
            reviewed = false;
        } else {
            reviewed = resolveReviewed(legacyDetail, fallbackReviewed);
        }
        // Times are capped at MAX_EPOCH_MS. The unlock count is capped by the constructor.
        return new ReviewState(reviewed, readCappedMs(files, "reviewedAtMs"),
                readLong(files, "reviewUnlocks"),
                readCappedMs(files, "reviewLastUnlockMs"));
    }

    private static long readLong(final Map<String, String> files, final String fileKey) {
        final String raw = files == null ? null : files.get(fileKey);
        if (raw == null) {
            return 0L;
        }
        try {
            // Negative values read as 0, and so does text that is not a number.
            return Math.max(0L, Long.parseLong(raw.trim()));
        } catch (RuntimeException ex) {
            return 0L;
        }
    }

    private static long readCappedMs(final Map<String, String> files, final String fileKey) {
        return Math.min(MAX_EPOCH_MS, readLong(files, fileKey));
    }

    /** Whether <code>candidate</code> exists and has later activity than <code>current</code> (or <code>current</code> is null). */
    private static boolean isNewer(final ReviewState current, final ReviewState candidate) {
        return candidate != null && (current == null
            || candidate.lastActivityMs() > current.lastActivityMs());
    }

    /** A short human label for displays. */
    public String describe(final ZoneId timeZone) {
        final StringBuilder sb = new StringBuilder(64);
        sb.append(reviewed ? "Reviewed" : "Not reviewed");
        if (reviewed && reviewedAtMs > 0L) {
            // Formatting with a null timeZone throws.
            sb.append(' ').append(TIME_FORMAT.format(Instant.ofEpochMilli(reviewedAtMs).atZone(timeZone)));
        }
        if (unlockCount > 0L) {
            sb.append(" \u00b7 unlocked ").append(unlockCount).append(unlockCount == 1 ? " time" : " times");
        }
        return sb.toString();
    }

}
