package com.calnera.bookmap.pipper.analytics.chart;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Filter for a chart's transactions. Every parameter defaults to "no
 * constraint", so an unset filter returns ALL trades; a value only restricts
 * when it was actually set.
 *
 * Generic over the caller's own trade type: {@link #filter} is a pure static
 * function over any list whose elements expose what the filter needs.
 */
public final class TransactionFilter {

	/**
	 * Zone for interpreting calendar ranges.
	 */
	private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

	/**
	 * Relative ranges are measured back from the newest matching trade in New York time, not from
	 * the current clock. CUSTOM takes its bounds from startDate and endDate instead.
	 */
	public enum DateRange {
		ALL, ONE_WEEK, TWO_WEEKS, ONE_MONTH, TWO_MONTHS, THREE_MONTHS, SIX_MONTHS, TWELVE_MONTHS, YEAR_TO_DATE, CUSTOM
	}

	/**
	 * The fields the filter needs.
	 */
	public interface Trade {
		String getId();

		String getAccount();

		long getTimestamp();

		String getCategory(); // asset class, e.g. "STOCK" or "FUTURE"

		String getSymbol();

		String getCurrency();

		String getStatus();
		
		default long getSequence() { return 0; }
	}

	private final DateRange range;
	private final Set<String> types; // normalized; empty = all; matched against the account
	private final String assetClass; // normalized upper-case; null = all
	/**
	 * Selected security-class names, matched against a trade's trimmed
	 * symbol. Empty = no class constraint (show all).
	 */
	private final Set<String> securityClasses;
	/**
	 * Derived first selected security class, kept for call sites that still
	 * treat the constraint as singular. NOT consulted by {@link #accepts};
	 * matching uses the {@link #securityClasses} set.
	 */
	private final String securityClass;
	private final String currency; // null = all
	private final String status; // normalized; null = all
	private final LocalDate startDate;
	private final LocalDate endDate;
	private final boolean strict;

	private final SessionHours matcher;

	private TransactionFilter(Builder b) {
		this.range = b.range == null ? DateRange.ALL : b.range;
		// Copied because the Builder's sets are cleared and refilled by its setters, so later
		// builder calls cannot change a built filter.
		this.types = Collections.unmodifiableSet(new LinkedHashSet<>(b.types));
		this.assetClass = normalizeUpper(b.assetClass);
		this.securityClasses = Collections.unmodifiableSet(new LinkedHashSet<>(b.securityClasses));
		// LinkedHashSet keeps insertion order, so this is the first class the caller added.
		this.securityClass = firstOf(this.securityClasses);
		// Currency is only trimmed, so it matches case-sensitively. Status below is lower-cased
		// and matches regardless of case.
		this.currency = trimToNull(b.currency);
		this.status = normalizeLower(b.status);
		this.startDate = b.startDate;
		this.endDate = b.endDate;
		this.strict = b.strict;
		// A null matcher from setMatcher falls back to the defaults, so filter can always call
		// appliesTo.
		this.matcher = b.matcher == null ? SessionHours.defaults() : b.matcher;
	}

	public static Builder builder() {
		return new Builder();
	}

	public DateRange getRange() {
		return range;
	}

	public Set<String> getTypes() {
		return types;
	}

	public String getAssetClass() {
		return assetClass;
	}

	/**
	 * First selected security class, or null when no constraint is set. Kept
	 * so call sites that still treat the constraint as singular keep working;
	 * matching is delegated to {@link #getSecurityClasses()}.
	 */
	public String getSecurityClass() {
		return securityClass;
	}

	/**
	 * Selected security-class names (unmodifiable; may be empty = no class
	 * constraint). Matched against a trade's trimmed symbol.
	 */
	public Set<String> getSecurityClasses() {
		return securityClasses;
	}

	public String getCurrency() {
		return currency;
	}

	public String getStatus() {
		return status;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	/**
	 * A CUSTOM range needs both bounds, with the start not after the end.
	 */
	public boolean isValid() {
		// A start equal to the end is valid and selects that single day.
		return range != DateRange.CUSTOM
				|| (startDate != null && endDate != null && !startDate.isAfter(endDate));
	}

	/**
	 * Returns the transactions selected by this filter. The date range is
	 * anchored to the newest context-matching transaction's timestamp (see
	 * {@link #computeBounds}); an invalid range selects nothing.
	 *
	 * @param trades the full source transaction list (not mutated)
	 * @param filter the filter; null is treated as "no constraint"
	 * @return the selected transactions as a new unmodifiable list, in input order
	 */
	public static <T extends Trade> List<T> filter(List<T> trades, TransactionFilter filter) {
		// A null filter behaves like a fresh builder: ALL range, no field constraints and default
		// session hours.
		TransactionFilter fl = filter == null ? builder().build() : filter;
		List<T> in = trades == null ? Collections.emptyList() : trades;
		long[] bounds = computeBounds(in, fl);
		if (bounds == null) {
			return Collections.emptyList();
		}
		long lo = bounds[0];
		long hi = bounds[1];
		List<T> out = new ArrayList<>();
		for (T t : in) {
			// accepts must run first because it rejects null elements before getTimestamp is
			// called on them. The sentinel checks keep a trade stamped Long.MAX_VALUE when hi is
			// unbounded.
			if (accepts(t, fl)
					&& (lo == Long.MIN_VALUE || t.getTimestamp() >= lo)
					&& (hi == Long.MAX_VALUE || t.getTimestamp() < hi)
					&& fl.matcher.appliesTo(t)) {
				out.add(t);
			}
		}
		return Collections.unmodifiableList(out);
	}

	/**
	 * [lo(inclusive), hi(exclusive)] for the filter's date range, anchored to the
	 * newest context-matching transaction rather than "now". Null means the
	 * range is invalid (e.g. a CUSTOM range with missing/reversed bounds) or
	 * cannot be computed.
	 */
	public static long[] computeBounds(List<? extends Trade> trades, TransactionFilter filter) {
		TransactionFilter fl = filter == null ? builder().build() : filter;
		if (!fl.isValid()) {
			return null;
		}
		// Starting at 0 means rangeStart sees no anchor when no trade matches, or when all
		// matching timestamps are non-positive. The relative range then becomes unbounded.
		long newest = 0L;
		if (trades != null) {
			for (Trade t : trades) {
				// The session-hours matcher is not applied here, so a trade outside the sessions
				// can still anchor the range.
				if (matchesLoose(t, fl)) {
					newest = Math.max(newest, t.getTimestamp());
				}
			}
		}
		try {
			long lo = rangeStart(newest, fl.range);
			long hi = rangeEnd(fl);
			// CUSTOM ignores the anchor. Its start is midnight New York on startDate, inclusive.
			if (fl.range == DateRange.CUSTOM) {
				lo = fl.startDate.atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli();
			}
			return new long[] { lo, hi };
		} catch (DateTimeException | ArithmeticException e) {
			// Date arithmetic outside the supported range counts as invalid.
			return null;
		}
	}

	/** Ids of the given transactions, in input order. */
	public static List<String> names(List<? extends Trade> trades) {
		List<String> out = new ArrayList<>();
		if (trades != null) {
			for (Trade t : trades) {
				out.add(t.getId());
			}
		}
		return Collections.unmodifiableList(out);
	}

	/**
	 * Select transactions by symbol code alone (no asset-class constraint): kept when the trade's
	 * {@link Trade#getSymbol() symbol} is one of the given codes; an empty/null set keeps everything.
	 * Case-sensitive exact match on trimmed values, pure, and keyed on the symbol (a thin wrapper over
	 * {@link #filterByAssetClass}).
	 */
	public static <T extends Trade> List<T> filterByCodes(List<T> trades, Collection<String> codes) {
		return filterByAssetClass(trades, null, codes);
	}

	/**
	 * Select transactions by asset class AND symbol code: kept when the trade's
	 * {@link Trade#getCategory() category} resolves to {@code assetClass} (so "FUTURES"/"STOCKS" still
	 * match "FUTURE"/"STOCK"; a null asset class means no constraint) AND its
	 * {@link Trade#getSymbol() symbol} is in {@code codes} (an empty set means no symbol constraint).
	 */
	public static <T extends Trade> List<T> filterByAssetClass(List<T> trades, String assetClass, Collection<String> codes) {
		List<T> in = trades == null ? Collections.emptyList() : trades;
		Set<String> wanted = new LinkedHashSet<>();
		if (codes != null) {
			for (String c : codes) {
				// Blank codes are dropped rather than matched. Kept codes are trimmed, like the
				// symbols they are compared with.
				String t = trimToNull(c);
				if (t != null) {
					wanted.add(t);
				}
			}
		}
		// A null or blank asset class becomes null, which sameAssetClass treats as no constraint.
		String ac = normalizeUpper(assetClass);
		List<T> out = new ArrayList<>();
		for (T t : in) {
			if (t == null) {
				continue;
			}
			if (!sameAssetClass(ac, t.getCategory())) {
				continue;
			}
			// A trade with a blank symbol compares as null, so it is dropped whenever any code is
			// given.
			if (!wanted.isEmpty() && !wanted.contains(trimToNull(t.getSymbol()))) {
				continue;
			}
			out.add(t);
		}
		return Collections.unmodifiableList(out);
	}

	private static boolean accepts(Trade t, TransactionFilter f) {
		if (t == null) {
			return false;
		}
		// Type filter (multi): empty set = no constraint; otherwise the
		// trade's account must be one of the selected types.
		if (!f.types.isEmpty()
				&& !f.types.contains(normalizeLower(t.getAccount()))) {
			return false;
		}
		// Security classes and currency match the trimmed value case-sensitively. Status matches
		// the lower-cased value.
		return sameAssetClass(f.assetClass, t.getCategory())
				&& (f.securityClasses.isEmpty() || f.securityClasses.contains(trimToNull(t.getSymbol())))
				&& valueMatches(f.currency, trimToNull(t.getCurrency()))
				&& valueMatches(f.status, normalizeLower(t.getStatus()));
	}

	/**
	 * Loose validity test used ONLY to anchor the date range. Outside strict
	 * mode it is {@link #accepts}; in strict mode the asset-class and
	 * security-class constraints are ignored, so the range is anchored on a
	 * context-matching transaction even if none of the selected ones is the
	 * newest.
	 */
	private static boolean matchesLoose(Trade t, TransactionFilter f) {
		if (!f.strict) {
			return accepts(t, f);
		}
		return t != null
				&& (f.types.isEmpty()
						|| f.types.contains(normalizeLower(t.getAccount())))
				&& valueMatches(f.currency, trimToNull(t.getCurrency()))
				&& valueMatches(f.status, normalizeLower(t.getStatus()));
	}

	/**
	 * No date range or field constraint applies here. matcher must be non-null once the list holds
	 * a non-null element.
	 */
	public static <T extends Trade> List<T> filterByMatcher(List<T> trades, SessionHours matcher) {
		List<T> out = new ArrayList<>();
		if (trades != null) {
			for (T t : trades) {
				if (t != null && matcher.appliesTo(t)) {
					out.add(t);
				}
			}
		}
		return Collections.unmodifiableList(out);
	}

	/**
	 * Both sides go through normalizeAssetClass, so a selected "FUTURES" matches a trade category
	 * of " future".
	 */
	private static boolean sameAssetClass(String expectedNormalized, String actualCategory) {
		return expectedNormalized == null
				|| normalizeAssetClass(expectedNormalized).equals(normalizeAssetClass(actualCategory));
	}

	private static String normalizeAssetClass(String category) {
		String c = normalizeUpper(category);
		if ("FUTURES".equals(c)) {
			return "FUTURE";
		}
		if ("STOCKS".equals(c)) {
			return "STOCK";
		}
		// A missing or blank category and these four names all fold to "UNCLASSIFIED", so
		// selecting any one of them matches all of them.
		if (c == null || "AUTO".equals(c) || "UNKNOWN".equals(c) || "OTHER".equals(c)
				|| "UNCLASSIFIED".equals(c)) {
			return "UNCLASSIFIED";
		}
		return c;
	}

	private static boolean valueMatches(String expectedNormalized, String actualNormalized) {
		return expectedNormalized == null || expectedNormalized.equals(actualNormalized);
	}

	private static long rangeStart(long newest, DateRange range) {
		// newest <= 0 is the "no anchor" value from computeBounds and gives an unbounded start.
		if (range == DateRange.ALL || newest <= 0L) {
			return Long.MIN_VALUE;
		}
		// Subtraction works on New York local time. A week that spans a daylight-saving change is
		// therefore 167 or 169 hours, and a month back from the 31st lands on the last day of a
		// shorter month.
		ZonedDateTime z = Instant.ofEpochMilli(newest).atZone(NEW_YORK_ZONE);
		switch (range) {
		case ONE_WEEK:
			return z.minusWeeks(1).toInstant().toEpochMilli();
		case TWO_WEEKS:
			return z.minusWeeks(2).toInstant().toEpochMilli();
		case ONE_MONTH:
			return z.minusMonths(1).toInstant().toEpochMilli();
		case TWO_MONTHS:
			return z.minusMonths(2).toInstant().toEpochMilli();
		case THREE_MONTHS:
			return z.minusMonths(3).toInstant().toEpochMilli();
		case SIX_MONTHS:
			return z.minusMonths(6).toInstant().toEpochMilli();
		case TWELVE_MONTHS:
			return z.minusMonths(12).toInstant().toEpochMilli();
		case YEAR_TO_DATE: {
			// Year-to-date starts at midnight New York on the first day of the anchor's year.
			LocalDate ld = z.toLocalDate();
			return ld.withDayOfYear(1).atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli();
		}
		case CUSTOM:
			// The caller replaces this with the custom start date.
			return Long.MIN_VALUE;
		case ALL:
		default:
			return Long.MIN_VALUE;
		}
	}

	private static long rangeEnd(TransactionFilter f) {
		if (f.range == DateRange.CUSTOM && f.endDate != null) {
			// The end date is inclusive because hi is the exclusive midnight that starts the
			// following day. An end of LocalDate.MAX throws here, and computeBounds turns that
			// into an invalid range.
			return f.endDate.plusDays(1).atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli();
		}
		return Long.MAX_VALUE;
	}

	private static String trimToNull(String value) {
		// Whitespace-only strings become null, so blank input never constrains or matches
		// anything.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private static String normalizeLower(String value) {
		String trimmed = trimToNull(value);
		return trimmed == null ? null : trimmed.toLowerCase(Locale.ROOT);
	}

	private static String normalizeUpper(String value) {
		String trimmed = trimToNull(value);
		return trimmed == null ? null : trimmed.toUpperCase(Locale.ROOT);
	}

	private static String firstOf(Set<String> values) {
		return values.isEmpty() ? null : values.iterator().next();
	}

	public static final class Builder {
		private DateRange range;
		private final Set<String> types;
		private final Set<String> securityClasses;
		private String assetClass;
		private String currency;
		private String status;
		private LocalDate startDate;
		private LocalDate endDate;
		private boolean strict;

		private SessionHours matcher;

		public Builder() {
			this.types = new LinkedHashSet<>();
			this.securityClasses = new LinkedHashSet<>();
			// These defaults give an unconstrained filter: ALL range, empty selections and default
			// session hours.
			this.range = DateRange.ALL;
			this.matcher = SessionHours.defaults();
		}

		public Builder setRange(DateRange r) {
			this.range = r;
			return this;
		}

		/**
		 * Replaces any earlier types. Values are trimmed and lower-cased, and blanks are dropped.
		 * They are matched against a trade's account, not its security class.
		 */
		public Builder setTypes(String... t) {
			types.clear();
			if (t != null) {
				for (String s : t) {
					String normalized = normalizeLower(s);
					if (normalized != null) {
						types.add(normalized);
					}
				}
			}
			return this;
		}

		/**
		 * Stored as given. Trimming and upper-casing happen in the constructor.
		 */
		public Builder setAssetClass(String assetClass) {
			this.assetClass = assetClass;
			return this;
		}

		/**
		 * Single-class convenience: replaces the whole class selection with
		 * this one value, or constrains nothing when blank. Equivalent to the
		 * multi setter with one entry.
		 */
		public Builder setType(String type) {
			// This edits the security-class selection matched against symbols, not the set built
			// by setTypes.
			securityClasses.clear();
			String t = trimToNull(type);
			if (t != null) {
				securityClasses.add(t);
			}
			return this;
		}

		/** Same as {@link #setType}: replaces the selection; blank constrains nothing. */
		public Builder addType(String type) {
			return setType(type);
		}

		/**
		 * Multi-value: the selected security-class names. Blanks and
		 * duplicates are dropped; an empty/null argument constrains nothing
		 * (see {@link TransactionFilter#accepts}).
		 */
		public Builder setSecurityClasses(Collection<String> classes) {
			securityClasses.clear();
			if (classes != null) {
				for (String c : classes) {
					String t = trimToNull(c);
					if (t != null) {
						securityClasses.add(t);
					}
				}
			}
			return this;
		}

		/**
		 * Convenience overload: uses the map's keys as the selected security
		 * classes; a null map constrains nothing.
		 */
		public Builder setSecurityClassesFromMap(Map<String, String> classNameToSourceCategory) {
			return setSecurityClasses(classNameToSourceCategory == null
					? null : classNameToSourceCategory.keySet());
		}

		public Builder setCurrency(String currency) {
			this.currency = currency;
			return this;
		}

		public Builder setStatus(String status) {
			this.status = status;
			return this;
		}

		public Builder setStrict(boolean strict) {
			this.strict = strict;
			return this;
		}

		public Builder setMatcher(SessionHours matcher) {
			this.matcher = matcher;
			return this;
		}

		/**
		 * Switches the range to CUSTOM. A null or reversed pair is accepted here but makes isValid
		 * false, so filter then returns nothing. The dates are ignored if setRange later picks
		 * another range.
		 */
		public Builder setDateRange(LocalDate start, LocalDate end) {
			this.range = DateRange.CUSTOM;
			this.startDate = start;
			this.endDate = end;
			return this;
		}

		public TransactionFilter build() {
			return new TransactionFilter(this);
		}
	}
}
