/*
 * Holds an immutable set of trade selection criteria that is compared by value and can only be
 * made through its Builder. Builder setters collect raw choices with light checks. The private
 * constructor then copies every collection and normalizes each value: a null grade or session
 * becomes the default, a minute off the 15-minute grid or outside one day becomes NONE, and an
 * amount outside its range becomes NaN. toBuilder copies a filter back into a fresh Builder for
 * editing; because stored values are already normalized, building it again gives an equal filter.
 * NaN marks an unset amount, and equals and hashCode treat two NaN amounts as equal.
 */
package com.calnera.bookmap.pipper.whatif;

import java.time.DayOfWeek;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Immutable set of trade filters: symbol / setup / tag / account sets,
 * letter-grade band, time-of-day window, weekday set, hour-of-day,
 * RTH/ETH session, the included assumed-P&L standing, and an optional
 * absolute or percent amount.
 *
 * <p>{@link #equals} and {@link #hashCode} are value-based.
 */
public final class TradeFilter {
    /**
     * Grade bands with a numeric rank; ALL has rank 0 and each band further down the list has a
     * higher rank.
     */
    public enum Grade {
        ALL(0),
        C_OR_BETTER(2),
        B_OR_BETTER(3),
        A_GRADES(4);
        private final int rank;

        Grade(int rank) {
            this.rank = rank;
        }

        public int getRank() {
            return rank;
        }
    }

    public enum Session {
        BOTH,
        RTH_ONLY,
        ETH_ONLY
    }

    /**
     * Sentinel for an unset time bound; every valid minute is 0 or more, so -1 never collides with
     * a real value.
     */
    public static final int NONE = -1;

    /**
     * Time bounds must be whole multiples of this step, which gives the 96 values 0, 15, ..., 1425
     * within a day.
     */
    public static final int MINUTE_STEP = 15;

    public static final String EMPTY = "";

    /**
     * Upper bound on entries per string set, enforced both when the Builder adds a value and when
     * the constructor copies the set.
     */
    static final int MAX_ITEMS = 512;

    /**
     * Strings longer than this are dropped rather than truncated, in both the Builder and the
     * constructor.
     */
    static final int MAX_LENGTH = 200;

    /**
     * Largest accepted absolute amount, also used as the upper bound of the absolute lane in
     * Limit.
     */
    static final double MAX_MEASURE = 1_000_000_000.0;

    /**
     * Built during class initialization from untouched Builder defaults, so isFiltered() is false
     * for it; anything it relies on must be a compile-time constant or be declared above this
     * line.
     */
    public static final TradeFilter DEFAULT = new Builder().build();

    /**
     * String sets keep the order in which values were first added; the days and hours sets below
     * are kept sorted.
     */
    private final Set<String> symbols;
    private final Set<String> setups;
    private final Set<String> tags;
    private final Set<String> accounts;
    private final Grade grade;
    private final int fromMinute;
    private final int toMinute;
    private final Set<DayOfWeek> days;
    private final Set<Integer> hours;
    private final Session session;
    private final boolean includeAssumed;
    /**
     * Unset amounts are NaN, and at most one of absoluteAmount and percentAmount is finite.
     */
    private final double absoluteAmount;
    private final double percentAmount;

    /**
     * Copies every builder collection, so later edits to the Builder never change a filter that is
     * already built.
     */
    private TradeFilter(Builder builder) {
        this.symbols = copyBounded(builder.symbols);
        this.setups = copyBounded(builder.setups);
        this.tags = copyBounded(builder.tags);
        this.accounts = copyBounded(builder.accounts);
        this.grade = builder.grade == null ? Grade.ALL : builder.grade;
        // Each bound is checked on its own. minuteWindow(570, 975) keeps both 570 and 975, while
        // 575 (575 % 15 = 5) or 1440 becomes NONE, which can leave a window open on one side.
        this.fromMinute = normalizeMinute(builder.fromMinute);
        this.toMinute = normalizeMinute(builder.toMinute);
        // Both branches yield a fresh sorted copy, ordered Monday first by the natural order of
        // DayOfWeek.
        this.days = Collections.unmodifiableSet(builder.days.isEmpty()
                ? new TreeSet<>() : new TreeSet<>(builder.days));
        this.hours = Collections.unmodifiableSet(new TreeSet<>(builder.hours));
        this.session = builder.session == null ? Session.BOTH : builder.session;
        this.includeAssumed = builder.includeAssumed;
        // The absolute amount is kept only when it is finite and in (0, MAX_MEASURE]; 0, a
        // negative value, infinity or 2e9 all become NaN.
        this.absoluteAmount = Double.isFinite(builder.absoluteAmount)
                && builder.absoluteAmount > 0 && builder.absoluteAmount <= MAX_MEASURE
                ? builder.absoluteAmount : Double.NaN;
        // The percent survives only if the absolute amount ended up NaN and the percent lies in
        // (0, 100]. For example, absolute -5 with percent 40 keeps 40, while absolute 250 with
        // percent 40 keeps only 250.
        this.percentAmount = Double.isNaN(absoluteAmount)
                && Double.isFinite(builder.percentAmount) && builder.percentAmount > 0
                && builder.percentAmount <= 100 ? builder.percentAmount : Double.NaN;
    }

    public Set<String> getSymbols() {
        return symbols;
    }

    public Set<String> getSetups() {
        return setups;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Set<String> getAccounts() {
        return accounts;
    }

    public Grade getGrade() {
        return grade;
    }

    public int getFromMinute() {
        return fromMinute;
    }

    public int getToMinute() {
        return toMinute;
    }

    public Set<DayOfWeek> getDays() {
        return days;
    }

    public Set<Integer> getHours() {
        return hours;
    }

    public Session getSession() {
        return session;
    }

    public boolean isIncludeAssumed() {
        return includeAssumed;
    }

    public double getAbsoluteAmount() {
        return absoluteAmount;
    }

    public double getPercentAmount() {
        return percentAmount;
    }

    /**
     * True when either bound is set, so a window with only a start or only an end counts.
     */
    public boolean hasTimeWindow() {
        return fromMinute != NONE || toMinute != NONE;
    }

    public boolean hasAmount() {
        return Double.isFinite(absoluteAmount) || Double.isFinite(percentAmount);
    }

    /**
     * True when any criterion differs from the values DEFAULT holds; includeAssumed set to true
     * also counts as filtering.
     */
    public boolean isFiltered() {
        return !symbols.isEmpty()
                || !setups.isEmpty()
                || !tags.isEmpty()
                || !accounts.isEmpty()
                || grade != Grade.ALL
                || hasTimeWindow()
                || !days.isEmpty()
                || !hours.isEmpty()
                || session != Session.BOTH
                || includeAssumed
                || hasAmount();
    }

    /**
     * Copies every field, including NaN amounts, into a new Builder; since the values were already
     * normalized, build() reproduces an equal filter.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.symbols.addAll(symbols);
        builder.setups.addAll(setups);
        builder.tags.addAll(tags);
        builder.accounts.addAll(accounts);
        builder.grade = grade;
        builder.fromMinute = fromMinute;
        builder.toMinute = toMinute;
        builder.days.addAll(days);
        builder.hours.addAll(hours);
        builder.session = session;
        builder.includeAssumed = includeAssumed;
        builder.absoluteAmount = absoluteAmount;
        builder.percentAmount = percentAmount;
        return builder;
    }

    /**
     * Amounts are compared by hand because NaN == NaN is false in Java, and two unset amounts must
     * count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TradeFilter)) {
            return false;
        }
        TradeFilter that = (TradeFilter) other;
        return symbols.equals(that.symbols)
                && setups.equals(that.setups)
                && tags.equals(that.tags)
                && accounts.equals(that.accounts)
                && grade == that.grade
                && fromMinute == that.fromMinute
                && toMinute == that.toMinute
                && days.equals(that.days)
                && hours.equals(that.hours)
                && session == that.session
                && includeAssumed == that.includeAssumed
                && (Double.isNaN(absoluteAmount) ? Double.isNaN(that.absoluteAmount)
                : absoluteAmount == that.absoluteAmount)
                && (Double.isNaN(percentAmount) ? Double.isNaN(that.percentAmount)
                : percentAmount == that.percentAmount);
    }

    /**
     * NaN amounts hash as 0.0 to agree with equals; a kept amount is always above 0, so 0.0 here
     * only ever stands for unset.
     */
    @Override
    public int hashCode() {
        return Objects.hash(symbols, setups, tags, accounts, grade, fromMinute, toMinute,
                days, hours, session, includeAssumed,
                Double.isNaN(absoluteAmount) ? 0.0 : absoluteAmount,
                Double.isNaN(percentAmount) ? 0.0 : percentAmount);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Walks the values in iteration order, skipping null and over-long strings and ignoring
     * anything after the 512th kept value; with 600 valid values, only the first 512 remain.
     */
    private static Set<String> copyBounded(Set<String> values) {
        Set<String> copy = new LinkedHashSet<>();
        for (String value : values) {
            if (value != null && value.length() <= MAX_LENGTH
                    && copy.size() < MAX_ITEMS) {
                copy.add(value);
            }
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Returns the minute when it is in [0, 1440) and a multiple of MINUTE_STEP, otherwise NONE;
     * 1425 passes, 1430 does not.
     */
    private static int normalizeMinute(int minute) {
        return minute >= 0 && minute < 1440 && minute % MINUTE_STEP == 0 ? minute : NONE;
    }

    /** A limit value together with the measure lane it applies to. */
    public static final class Limit {
        /**
         * Sentinel with value 0; isPositive() is false only for this instance, since of() never
         * builds a Limit with a value of 0 or less.
         */
        public static final Limit NONE = new Limit(false, 0);

        private final boolean isPercent;
        private final double value;

        private Limit(boolean percent, double value) {
            this.isPercent = percent;
            this.value = value;
        }

        /** Takes the value of the lane picked by the flag; an out-of-range value gives NONE. */
        public static Limit of(boolean percentLane, double absolute, double percent) {
            // For example, of(true, 500, 120) returns NONE because 120 exceeds 100, while
            // of(false, 500, 120) returns an absolute Limit of 500.
            double candidate = percentLane ? percent : absolute;
            return Double.isFinite(candidate) && candidate > 0
                    && candidate <= (percentLane ? 100.0 : MAX_MEASURE)
                    ? new Limit(percentLane, candidate) : NONE;
        }

        public boolean isPercent() {
            return isPercent;
        }

        public double getValue() {
            return value;
        }

        public boolean isPositive() {
            return value > 0;
        }
    }

    /**
     * Mutable collector whose string sets keep insertion order while days and hours stay sorted,
     * matching what the built filter stores.
     */
    public static final class Builder {
        private final Set<String> symbols = new LinkedHashSet<>();
        private final Set<String> setups = new LinkedHashSet<>();
        private final Set<String> tags = new LinkedHashSet<>();
        private final Set<String> accounts = new LinkedHashSet<>();
        private Grade grade = Grade.ALL;
        private int fromMinute = NONE;
        private int toMinute = NONE;
        private final Set<DayOfWeek> days = new TreeSet<>();
        private final Set<Integer> hours = new TreeSet<>();
        private Session session = Session.BOTH;
        private boolean includeAssumed;
        /**
         * NaN means no amount; the two amount setters below clear each other.
         */
        private double absoluteAmount = Double.NaN;
        private double percentAmount = Double.NaN;

        private Builder() {
        }

        /**
         * include true adds the value and false removes it; a null value or one over MAX_LENGTH is
         * ignored either way.
         */
        public Builder symbol(String symbol, boolean include) {
            applyTo(symbols, symbol, include);
            return this;
        }

        public Builder setup(String setup, boolean include) {
            applyTo(setups, setup, include);
            return this;
        }

        public Builder tag(String tag, boolean include) {
            applyTo(tags, tag, include);
            return this;
        }

        public Builder account(String account, boolean include) {
            applyTo(accounts, account, include);
            return this;
        }

        /**
         * Null is accepted here and becomes Grade.ALL at build time.
         */
        public Builder grade(Grade grade) {
            this.grade = grade;
            return this;
        }

        /**
         * Bounds are stored unchecked; build() normalizes each one.
         */
        public Builder minuteWindow(int from, int to) {
            this.fromMinute = from;
            this.toMinute = to;
            return this;
        }

        /**
         * Null days are ignored.
         */
        public Builder day(DayOfWeek day, boolean include) {
            if (day != null) {
                if (include) {
                    days.add(day);
                } else {
                    days.remove(day);
                }
            }
            return this;
        }

        /**
         * Hours outside 0 to 23 are ignored silently, both when adding and when removing.
         */
        public Builder hour(int hour, boolean include) {
            if (hour >= 0 && hour < 24) {
                if (include) {
                    hours.add(hour);
                } else {
                    hours.remove(hour);
                }
            }
            return this;
        }

        public Builder session(Session session) {
            this.session = session;
            return this;
        }

        public Builder includeAssumed(boolean include) {
            this.includeAssumed = include;
            return this;
        }

        /**
         * Setting one lane clears the other, so the last amount call decides which lane is active.
         */
        public Builder absoluteAmount(double amount) {
            this.absoluteAmount = amount;
            this.percentAmount = Double.NaN;
            return this;
        }

        public Builder percentAmount(double percent) {
            this.percentAmount = percent;
            this.absoluteAmount = Double.NaN;
            return this;
        }

        /** Keeps only the values that are also in the given sets. */
        public Builder retainOnly(Set<String> symbolValues,
                                  Set<String> setupValues,
                                  Set<String> tagValues,
                                  Set<String> accountValues) {
            // Each argument must be a non-null set, and an empty set clears that category
            // entirely.
            symbols.retainAll(symbolValues);
            setups.retainAll(setupValues);
            tags.retainAll(tagValues);
            accounts.retainAll(accountValues);
            return this;
        }

        /**
         * Can be called repeatedly; each call gives an independent filter because the constructor
         * copies everything.
         */
        public TradeFilter build() {
            return new TradeFilter(this);
        }

        /**
         * An add is dropped without notice once the set holds MAX_ITEMS values, but removal always
         * works.
         */
        private static void applyTo(Set<String> target, String value, boolean include) {
            if (value == null || value.length() > MAX_LENGTH) {
                return;
            }
            if (include) {
                if (target.size() < MAX_ITEMS) {
                    target.add(value);
                }
            } else {
                target.remove(value);
            }
        }
    }
}
