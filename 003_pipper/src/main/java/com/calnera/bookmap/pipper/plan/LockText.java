/*
 * Static text helpers that turn a lock time and lock state into header labels, tooltips and status
 * text. Each builder uses formatTime, which gives an empty time part for unset times. lockLabel
 * and lockLabelWithAuto pin some arguments and delegate to statusLabel and relockLabel.
 */
package com.calnera.bookmap.pipper.plan;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Lock time and lock label formatting. */
public final class LockText {

    private LockText() {}

    /**
     * Any value of zero or below falls through, so firstPositive(0, 5) and firstPositive(-3, 5)
     * both give 5, while firstPositive(7, 5) gives 7.
     */
    public static long firstPositive(long preferred, long fallback) {
        return preferred > 0 ? preferred : fallback;
    }

    public static String formatTime(long millis) {
        // Zero or a negative time means no lock time, and callers drop the time part when they get
        // the empty string.
        if (millis <= 0) {
            return "";
        }
        // Uses the JVM's default time zone and a 24-hour clock, so the same millis can show
        // different hours on machines set to different zones.
        return LocalTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    public static String lockLabel(boolean locked, long lockTime, String lockIn, String lockedOut) {
        // Passes auto as false and an empty countdown, so a locked state gives lockedOut + "
        // Locked" plus the time, and an unlocked state gives the plain setup prompt.
        return statusLabel(locked, false, lockTime, "", lockIn, lockedOut);
    }

    /** Header label for the locked and setup states; the countdown shows only in setup. */
    public static String statusLabel(boolean locked, boolean auto, long lockTime,
            String countdown, String lockIn, String lockedOut) {
        if (locked) {
            String time = formatTime(lockTime);
            return lockedOut + " Locked" + (time.isEmpty() ? "" : " " + time)
                    + (auto ? " (auto)" : "");
        }
        // A null or empty countdown picks the prompt without a timer. For example, a countdown of
        // "0:30" gives lockIn + " Setup — auto lock in 0:30".
        return lockIn + (countdown == null || countdown.isEmpty()
                ? " Setup — Lock in to track"
                : " Setup — auto lock in " + countdown);
    }

    /** Locked header with a re-lock token, or the "Lock in" label otherwise. */
    public static String lockLabelWithAuto(boolean locked, boolean relock,
            long resolvedLockTime, String lockIn, String lockedOut) {
        return relockLabel(locked, relock, false, resolvedLockTime, lockIn, lockedOut);
    }

    public static String relockLabel(boolean locked, boolean relock, boolean auto,
            long resolvedLockTime, String lockIn, String lockedOut) {
        // When unlocked, the relock flag is ignored.
        if (!locked) {
            return lockIn + " Lock in";
        }
        // Only a locked plan with relock set shows the time and the " · Re-lock" suffix. A locked
        // plan without relock falls through to the same "Lock in" text as an unlocked one.
        if (relock) {
            String time = formatTime(resolvedLockTime);
            return lockedOut + " Locked" + (time.isEmpty() ? "" : " " + time)
                    + (auto ? " (auto)" : "") + " · Re-lock";
        }
        return lockIn + " Lock in";
    }
}
