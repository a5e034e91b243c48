package com.calnera.bookmap.pipper.missed;

/**
 * Clamps millisecond timestamps to the range {@code [0, MAX_MILLIS]}.
 */
public final class TimestampClamp {

	/**
	 * Inclusive maximum epoch-millisecond value: {@code 253402300799999L} (one
	 * millisecond before year 10000).
	 */
	public static final long MAX_MILLIS = 253402300799999L;

	private TimestampClamp() {
	}

	/**
	 * Constrains a millisecond timestamp to {@code [0, MAX_MILLIS]}.
	 * Non-positive values clamp to 0 so callers can keep treating 0 as "unset".
	 */
	public static long clampMillis(long millis) {
		// Covers Long.MIN_VALUE as well; no negative value is returned.
		if (millis <= 0L) {
			return 0L;
		}
		return Math.min(millis, MAX_MILLIS);
	}

	/**
	 * Returns {@code endMillis} clamped so that it lies at least one millisecond
	 * after the clamped {@code startMillis}, and never beyond {@link #MAX_MILLIS}.
	 */
	public static long clampRange(long endMillis, long startMillis) {
		// Example: end 5 with start 10 gives 11. End 0 with start 0 gives 1, so the result always
		// lies past the clamped start.
		long clampedStart = clampMillis(startMillis);
		// One past the start, unless the start already sits at the cap.
		long afterStart = clampedStart >= MAX_MILLIS ? MAX_MILLIS : clampedStart + 1L;
		return clampMillis(Math.max(clampMillis(endMillis), afterStart));
	}
}
