package com.calnera.bookmap.pipper.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleFunction;

/**
 * Summarises the working exits of a position against its average price.
 *
 * <p>Pure logic, no Swing.  The host supplies the exit levels, the banked
 * P&L and a price formatter; this class merges same-price exits, orders them
 * by signed distance from the average, sums the side-aware unrealised P&L
 * and builds the display lines.
 */
public final class PositionSummarizer {

    private PositionSummarizer() {}

    /** Exits drawn per wrapped line. */
    static final int GROUP_SIZE = 4;

    /** An exit level (price + contract count). */
    public static final class PriceLevel {
        public final double price;
        public final int count;
        public PriceLevel(double price, int count) {
            this.price = price;
            this.count = count;
        }
    }

    /** The assembled position summary. */
    public static final class PositionSummary {
        /** {@code "N contract(s) on M working exit(s)"}. */
        public final String text;
        /** Exit stack wrapped into lines of {@link #GROUP_SIZE} (joined by {@code \u00b7}). */
        public final List<String> lines;
        /** Banked figure, or {@code ""} when nothing is banked. */
        public final String banked;
        /** Banked P&L plus the side-aware sum over the exits. */
        public final double total;

        PositionSummary(String text, List<String> lines, String banked, double total) {
            this.text = text;
            this.lines = Collections.unmodifiableList(lines);
            this.banked = banked;
            this.total = total;
        }
    }

    /**
     * Builds the summary.
     *
     * @param sign        direction multiplier applied to {@code (price - avg)}.
     * @param avg         the position's average price.
     * @param levels      the exits; null entries, non-positive counts and
     *                    non-finite prices are skipped.
     * @param lockedPnl   P&L already banked (added to {@code total}).
     * @param formatter   formats an exit price for display.
     */
    public static PositionSummary summarize(int sign, double avg, List<PriceLevel> levels,
                                            double lockedPnl, DoubleFunction<String> formatter) {
        // The comparator also defines key equality. Exits at the same signed distance merge. With
        // sign 0 every price compares equal, so all levels merge under the first price. Order runs
        // from most adverse to most favourable: avg 100 and sign -1 put 102 (-2) before 101 (-1).
        TreeMap<Double, Integer> merged = new TreeMap<>((a, b) ->
                Double.compare(sign * (a - avg), sign * (b - avg)));
        double total = lockedPnl;
        int contracts = 0;
        for (PriceLevel l : levels) {
            if (l == null || l.count <= 0 || !Double.isFinite(l.price)) continue;
            merged.merge(l.price, l.count, Integer::sum);
            // Example: sign 1, avg 100 and 2 @ 101.5 add +3.00.
            total += sign * (l.price - avg) * l.count;
            contracts += l.count;
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<Double, Integer> e : merged.entrySet()) {
            double signed = sign * (e.getKey() - avg);
            // "N @ " prefix only for multi-contract levels; the sign stays
            // outside the formatted magnitude.
            parts.add((e.getValue() > 1 ? e.getValue() + " @ " : "") + formatter.apply(e.getKey())
                    + " " + (signed < -5e-10 ? "-" : "+") + String.format(Locale.US, "%.2f", Math.abs(signed)));
        }
        // wrap the exit stack into rows of GROUP_SIZE, joined by dots.
        List<String> lines = new ArrayList<>();
        // Example: 9 exits give lines of 4, 4 and 1. With no exits, lines is empty.
        for (int i = 0; i < parts.size(); i += GROUP_SIZE) {
            lines.add(String.join(" \u00b7 ", parts.subList(i, Math.min(parts.size(), i + GROUP_SIZE))));
        }

        // contracts counts every accepted level, while the exit count is distinct merged prices,
        // e.g. "3 contracts on 2 working exits".
        String text = contracts + (contracts == 1 ? " contract on " : " contracts on ")
                + merged.size() + (merged.size() == 1 ? " working exit" : " working exits");
        // A banked figure within 5e-10 of zero is shown as "", though it is still included in
        // total.
        String banked = Math.abs(lockedPnl) < 5e-10 ? ""
                : "banked " + (lockedPnl < 0 ? "-" : "+") + String.format(Locale.US, "%.2f", Math.abs(lockedPnl));
        return new PositionSummary(text, lines, banked, total);
    }
}
