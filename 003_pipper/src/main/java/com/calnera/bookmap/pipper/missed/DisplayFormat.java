package com.calnera.bookmap.pipper.missed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Formatting helpers for missed-trade display text. Depends only on the JDK and
 * holds no mutable state.
 */
public final class DisplayFormat {

	/** Maximum length of single-line text before it is truncated. */
	public static final int MAX_TEXT_LENGTH = 60;

	private static final ZoneId EASTERN_ZONE = ZoneId.of("America/New_York");
	private static final DateTimeFormatter SAME_YEAR_FORMAT = DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.US);
	private static final DateTimeFormatter OTHER_YEAR_FORMAT = DateTimeFormatter.ofPattern("MMM d yyyy HH:mm",
			Locale.US);

	private DisplayFormat() {
	}

	/** Formats an epoch-millisecond timestamp in US Eastern time: {@code Aug 4 09:30} (same year) or {@code Aug 4 2024 09:30}. */
	public static String formatTimestamp(long epochMillis, int currentYear) {
		// Zero and negative timestamps render empty, so an unset 0 never shows as a 1969 date.
		if (epochMillis <= 0L) {
			return "";
		}
		ZonedDateTime time = Instant.ofEpochMilli(epochMillis).atZone(EASTERN_ZONE);
		// The year is compared in Eastern time, so near New Year it can differ from the UTC year.
		// currentYear comes from the caller.
		return (time.getYear() == currentYear ? SAME_YEAR_FORMAT : OTHER_YEAR_FORMAT).format(time);
	}

	/**
	 * The {@code symbolRoot} when set, otherwise the {@code symbol}. The
	 * {@code instrument} is used as a last resort.
	 */
	public static String displayName(MissedTrade trade) {
		if (trade == null) {
			return "";
		}
		if (trade.symbolRoot != null && !trade.symbolRoot.isEmpty()) {
			return trade.symbolRoot;
		}
		if (trade.symbol != null && !trade.symbol.isEmpty()) {
			return trade.symbol;
		}
		return trade.instrument == null ? "" : trade.instrument;
	}

	/**
	 * The {@code symbol} when set, otherwise the span of {@code instrument} before
	 * its first {@code '.'} (or all of {@code instrument} when no period follows
	 * its first character).
	 */
	public static String shortName(MissedTrade trade) {
		if (trade == null) {
			return "";
		}
		if (trade.symbol != null && !trade.symbol.isEmpty()) {
			return trade.symbol;
		}
		if (trade.instrument == null) {
			return "";
		}
		int dot = trade.instrument.indexOf('.');
		// Uses dot > 0 rather than >= 0, so an instrument that starts with '.' comes back whole
		// instead of as an empty string.
		return dot > 0 ? trade.instrument.substring(0, dot) : trade.instrument;
	}

	/**
	 * Formats a score: the value rounded to 10 decimal places (HALF_UP), trailing
	 * zeros stripped, then padded to at least two decimal places. {@code -3}
	 * renders as {@code -3.00}, {@code 3.5} as {@code 3.50}. Non-finite values
	 * render empty.
	 */
	public static String formatScore(double score) {
		if (!Double.isFinite(score)) {
			return "";
		}
		// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1. Example:
		// 2.12345678901 rounds to 2.1234567890 and strips to 2.123456789.
		BigDecimal rounded = BigDecimal.valueOf(score).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
		// Stripping can make the scale negative (100 becomes 1E+2). setScale(2) and toPlainString
		// turn that into 100.00 with no exponent.
		if (rounded.scale() < 2) {
			rounded = rounded.setScale(2);
		}
		return rounded.toPlainString();
	}

	/**
	 * Replaces each carriage return, line feed and tab in {@code text} with a
	 * space, trims it, and truncates it to {@link #MAX_TEXT_LENGTH} characters
	 * followed by an ellipsis. Null renders as empty.
	 */
	public static String toSingleLine(String text) {
		if (text == null) {
			return "";
		}
		String flattened = text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
		if (flattened.length() <= MAX_TEXT_LENGTH) {
			return flattened;
		}
		// The result is at most 61 characters: 60 kept plus the ellipsis.
		return flattened.substring(0, MAX_TEXT_LENGTH) + "\u2026";
	}
}
