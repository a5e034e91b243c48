/*
 * Decides which missed trades pass a filter on feed source, half-open time range, account and
 * symbol hints, and returns the passing ones sorted newest first. Every criterion is fixed at
 * construction. matches applies them in that order and stops at the first one that fails.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Filters trades by source, time range, account and symbols.
 */
public final class TradeFilter {
    private final boolean live;
    private final boolean simulated;
    private final boolean replay;
    private final long from;
    private final long to;
    private final List<String> symbols;   // upper-cased; empty = all
    private final String account;       // null = all

    public TradeFilter(final boolean live, final boolean simulated, final boolean replay,
                       final long[] range, final Map<String, String> symbolHints, final String account) {
        this.live = live;
        this.simulated = simulated;
        this.replay = replay;
        // A range needs at least two elements, read as from and to. Otherwise both ends stay at
        // the Long sentinels that mean unbounded.
        this.from = range == null || range.length < 2 ? Long.MIN_VALUE : range[0];
        this.to = range == null || range.length < 2 ? Long.MAX_VALUE : range[1];
        final List<String> list = new ArrayList<>();
        if (symbolHints != null) {
            // Both keys and values of the hint map become wanted symbols, trimmed and upper-cased,
            // so either form of a name can match.
            for (final Map.Entry<String, String> entry : symbolHints.entrySet()) {
                if (entry.getKey() != null) {
                    list.add(entry.getKey().trim().toUpperCase(Locale.ROOT));
                }
                if (entry.getValue() != null) {
                    list.add(entry.getValue().trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        this.symbols = Collections.unmodifiableList(list);
        // A null or blank account means no account restriction.
        this.account = account == null || account.trim().isEmpty() ? null : account.trim();
    }

    /** A filter that matches every trade. */
    public static TradeFilter unrestricted() {
        return new TradeFilter(true, true, true, null, null, null);
    }

    public boolean matches(final MissedTrade trade) {
        if (trade == null) {
            return false;
        }
        final String source = FeedSource.sourceOf(trade);
        // With all three sources enabled, every trade passes, even one whose source is none of
        // live, sim or replay. Otherwise, the trade's source must be one of the enabled ones.
        final boolean primaryOk = live && simulated && replay
                || live && "live".equals(source)
                || simulated && "sim".equals(source)
                || replay && "replay".equals(source);
        if (!primaryOk) {
            return false;
        }
        // The range is half-open: a trade at exactly from passes, and one at exactly to does not.
        if (from != Long.MIN_VALUE && trade.ts < from) {
            return false;
        }
        if (to != Long.MAX_VALUE && trade.ts >= to) {
            return false;
        }
        // The account is compared with the trade's setup field, case-sensitively and without
        // trimming the trade's value.
        if (account != null && !account.equals(trade.setup)) {
            return false;
        }
        return symbols.isEmpty() || matchesSymbols(trade);
    }

    private boolean matchesSymbols(final MissedTrade trade) {
        for (final String wanted : symbols) {
            // Blank hints are skipped, so a hint list holding only blanks matches no trade.
            if (wanted.isEmpty()) {
                continue;
            }
            if (symbolEquals(wanted, trade.symbolRoot)
                    || symbolEquals(wanted, trade.symbol)
                    || symbolEquals(wanted, trade.instrument)) {
                return true;
            }
            // A wanted symbol that starts with the trade's symbol also matches.
            if (trade.symbol != null
                    && wanted.startsWith(trade.symbol.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean symbolEquals(final String wanted, final String candidate) {
        return candidate != null && wanted.equals(candidate.trim().toUpperCase(Locale.ROOT));
    }

    /** Filters a loaded set to the matching trades, newest first. */
    public List<MissedTrade> filter(final List<MissedTrade> all) {
        final List<MissedTrade> result = new ArrayList<>();
        if (all != null) {
            for (final MissedTrade trade : all) {
                if (matches(trade)) {
                    result.add(trade);
                }
            }
        }
        // Sorted descending by ts with Long.compare. A null input list gives an empty new list.
        result.sort((a, b) -> Long.compare(b.ts, a.ts));
        return result;
    }
}
