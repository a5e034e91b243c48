package com.calnera.bookmap.pipper.journal;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Objects;

/**
 * The window identity for one review: a week or a calendar month of
 * dates in a fixed market zone, plus the book mode it reviews.
 *
 * @implNote A period is the half-open range {@code [start, end)} of
 *           ET dates. Two scopes are equal when their scope, start
 *           and mode match.
 */
public final class PeriodScope {

    /**
     * The fixed market zone periods partition in
     */
    public static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");

    public final String scope;
    public final String mode;
    public final LocalDate start;
    public final LocalDate end;

    /**
     * Constructs a validated scope and snaps {@code anchor} to its
     * containing period's first day and exclusive end: the Sunday on
     * or before {@code anchor} for {@code "week"}, the 1st of its
     * month for {@code "month"}.
     *
     * @param scope  {@code "week"} or {@code "month"}
     * @param anchor any day inside the period
     * @param mode   book mode {@code live/sim/replay}
     * @throws IllegalArgumentException if scope is unsupported,
     *                                  anchor is missing or mode is
     *                                  unsupported
     */
    public PeriodScope(String scope, LocalDate anchor, String mode) {
        // scope and mode must match exactly, including case.
        if (!("week".equals(scope) || "month".equals(scope))
                || anchor == null
                || !("live".equals(mode) || "sim".equals(mode)
                        || "replay".equals(mode))) {
            throw new IllegalArgumentException("period scope");
        }
        this.scope = scope;
        this.mode = mode;
        // Weeks start on Sunday, so a Wednesday anchor moves back 3 days. Months start on the 1st.
        this.start = "week".equals(scope)
                ? anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                : anchor.withDayOfMonth(1);
        // end is exclusive. plusMonths handles months of differing length.
        this.end = "week".equals(scope) ? start.plusWeeks(1) : start.plusMonths(1);
    }

    /**
     * The adjacent earlier period: the prior week for a week, the
     * prior month for a month.
     *
     * @return the previous-period scope with the same {@code scope} and
     *         {@code mode}
     */
    public PeriodScope previous() {
        // The day before start always lies in the prior period, so snapping it yields that period.
        // For a month, this is the last day of the prior month.
        return new PeriodScope(scope, start.minusDays(1), mode);
    }

    @Override
    public String toString() {
        return scope + '|' + start + '|' + mode;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares "scope|start|mode", the same fields hashCode uses. end is derived from
        // them, so it is left out.
        return o instanceof PeriodScope && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, start, mode);
    }
}
