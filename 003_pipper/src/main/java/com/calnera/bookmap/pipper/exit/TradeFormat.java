/*
 * Converts a trade's fills between in-memory FillRecord.Fill objects and a JSON array, and renders
 * single trades and whole sessions as Swing HTML for the results pane. toJson and fromJson
 * round-trip the fills, and each fill may carry matching evidence written by matchingToJson and
 * rebuilt by matchingFromJson. The HTML builders share small helpers for theme-colored font tags,
 * signed number text, entity escaping and &nbsp; padding that lines up columns despite HTML
 * whitespace collapsing. Two geometry helpers place an overlay at the chart's bottom-left and test
 * whether it stays clear of the HUD. No field holds mutable state, so the methods can be called in
 * any order.
 */
package com.calnera.bookmap.pipper.exit;

import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.fees2.InstrumentMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The FORMATTING layer for trade results: pure, side-effect-free
 * transformations between the {@link FillRecord} model and the text shapes
 * the domain needs:
 * <ul>
 *   <li>recorder JSON: the per-fill array of one trade, including the
 *       matching evidence,</li>
 *   <li>Swing HTML: the trade-results pane and the session summary,</li>
 *   <li>shared presentation helpers (signed points/dollars, decimals,
 *       exit-kind normalization); JSON scanning is the shared
 *       {@link com.calnera.bookmap.pipper.json.TradeJson} reader.</li>
 * </ul>
 *
 * <p>The layer is stateless.
 */
public final class TradeFormat {

    /** Inset of the overlay from the chart's left and bottom edges. */
    static final int MARGIN = 24;

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private TradeFormat() {
    }

    /* =========================================================================
     * RECORDER JSON: one trade's fills as an array of objects. Prices are
     * written with {@code String.valueOf}, non-finite values as null.
     * ========================================================================= */

    /** Writes one trade's fills; "null" when no fill has a finite price. */
    public static String toJson(List<FillRecord.Fill> fills) {
        // Null or empty input gives the JSON literal null rather than "[]", the same value as a
        // list whose fills were all skipped.
        if (fills == null || fills.isEmpty()) {
            return "null";
        }
        // The capacity is only a size hint of about 56 characters per fill plus the two brackets;
        // the builder grows as needed.
        StringBuilder b = new StringBuilder(fills.size() * 56 + 2);
        b.append('[');
        // Counts the fills actually emitted; it drives comma placement and the final choice
        // between the array and null.
        int written = 0;
        for (FillRecord.Fill f : fills) {
            // Null fills and fills with a NaN or infinite price are dropped, because fromJson
            // rejects any element without a finite px.
            if (f == null || !isFinite(f.price)) {
                continue;
            }
            // Post-increment: the first emitted fill sees 0 and gets no leading comma, and every
            // later one gets one.
            if (written++ > 0) {
                b.append(',');
            }
            // A negative time is written as 0 and the kind is normalized. For example, index 2,
            // time 1500, price 4500.25, quantity 1 and kind "target" write
            // {"seq":2,"ms":1500,"px":4500.25,"qty":1,"kind":"target".
            b.append("{\"seq\":").append(f.index)
             .append(",\"ms\":").append(Math.max(0L, f.time))
             .append(",\"px\":").append(numberOrNull(f.price))
             .append(",\"qty\":").append(f.quantity)
             .append(",\"kind\":\"").append(normalizeKind(f.exitKind)).append("\"");
            // The three capture fields appear only when recordedAt is positive; entry and planned
            // exit can still be written as null when non-finite.
            if (f.recordedAt > 0L) { // optional capture facts
                b.append(",\"entryAtFill\":").append(numberOrNull(f.entryPrice))
                 .append(",\"plannedExitAtFill\":").append(numberOrNull(f.plannedExit))
                 .append(",\"comparisonObservedMs\":").append(f.recordedAt);
            }
            // The evidence is spliced in as raw JSON, not quoted, so whatever matchingToJson
            // returns must itself be valid JSON for the array to parse.
            if (f.context != null) {
                b.append(",\"matching\":").append(matchingToJson(f.context));
            }
            b.append('}');
        }
        b.append(']');
        // If every fill was skipped, the built "[]" is discarded and null is returned.
        return written == 0 ? "null" : b.toString();
    }

    /** Reads one row's fills; null when absent, empty or unparseable. */
    public static List<FillRecord.Fill> fromJson(String fillsJson) {
        if (fillsJson == null) {
            return null; // no fills recorded
        }
        // Trimming first lets surrounding whitespace pass. Input shorter than two characters, the
        // literal null, or anything not opening with '[' returns null without parsing.
        String j = fillsJson.trim();
        if (j.length() < 2 || "null".equals(j) || j.charAt(0) != '[') {
            return null;
        }
        List<FillRecord.Fill> fills = new ArrayList<>(4);
        List<String> objects;
        // A malformed array loses the whole row: any runtime exception from the parser yields
        // null.
        try {
            objects = com.calnera.bookmap.pipper.json.TradeJson.parseArray(j);
        } catch (RuntimeException malformed) {
            return null;
        }
        for (String obj : objects) {
            Map<String, String> f;
            // A single malformed element is skipped while the elements around it are still kept.
            try {
                f = com.calnera.bookmap.pipper.json.TradeJson.parseFields(obj);
            } catch (RuntimeException malformed) {
                continue;
            }
            // px is the only required field. getDoubleOr turns a missing or non-finite value into
            // NaN, which the next check rejects.
            double price = getDoubleOr(f, "px", Double.NaN);
            if (!isFinite(price)) {
                continue; // required field missing/garbled — skip the row element
            }
            // A missing seq defaults to the 1-based position among the fills kept so far, so the
            // third kept fill without seq gets 3. Casts truncate toward zero, ms is clamped to at
            // least 0, and qty defaults to 0.
            fills.add(new FillRecord.Fill(
                    (int) getDoubleOr(f, "seq", fills.size() + 1),
                    Math.max(0L, (long) getDoubleOr(f, "ms", 0.0)),
                    price,
                    (int) getDoubleOr(f, "qty", 0.0),
                    normalizeKind(com.calnera.bookmap.pipper.json.TradeJson.getString(f, "kind")),
                    getDoubleOr(f, "entryAtFill", Double.NaN),       // optional capture facts
                    getDoubleOr(f, "plannedExitAtFill", Double.NaN),
                    (long) getDoubleOr(f, "comparisonObservedMs", 0.0),
                    matchingFromJson(f.get("matching"))));
        }
        // A row whose elements were all rejected reads as null, the same as a row with no fills.
        return fills.isEmpty() ? null : fills;
    }

    /** Evidence JSON persisted inside each recorder row. */
    static String matchingToJson(com.calnera.bookmap.pipper.matching.MatchResult m) {
        if (m.note != null) {
            return m.note; // the recorded evidence text, returned verbatim
        }
        // The field names written here are the ones matchingFromJson reads back. usable is written
        // as a bare boolean and later compared to "true". Non-finite prices become null.
        return "{\"version\":1"
                + ",\"method\":" + com.calnera.bookmap.pipper.json.TradeJson.quote(m.matchMethod)
                + ",\"usable\":" + m.matched
                + ",\"reason\":" + com.calnera.bookmap.pipper.json.TradeJson.quote(m.message)
                + ",\"entry\":" + numberOrNull(m.entryPrice)
                + ",\"grossPoints\":" + numberOrNull(m.realizedPnl)
                + ",\"bankedPoints\":" + numberOrNull(m.totalRealizedPnl)
                + ",\"remainingQuantity\":" + m.openQuantity
                + ",\"remainingEntry\":" + numberOrNull(m.avgPriceRemaining) + "}";
    }

    /** Reads one row's evidence; unusable or malformed evidence yields an
     *  unmatched result that keeps the original text. */
    static com.calnera.bookmap.pipper.matching.MatchResult matchingFromJson(String evidence) {
        // A blank evidence slot returns null rather than an unmatched result, so callers can tell
        // "no evidence" apart from "bad evidence".
        if (evidence == null || "null".equals(evidence.trim())) {
            return null; // row without evidence
        }
        // Anything not starting with '{', such as an array or a bare string, becomes an unmatched
        // result with no method.
        if (!evidence.trim().startsWith("{")) {
            return com.calnera.bookmap.pipper.matching.MatchResult.unmatched(null,
                    "Recorded matching value was not an object.");
        }
        // method is declared outside the try so that the catch can still report it when parsing
        // fails after the method was read.
        String method = null;
        try {
            Map<String, String> m = com.calnera.bookmap.pipper.json.TradeJson.parseFields(evidence);
            method = com.calnera.bookmap.pipper.json.TradeJson.getString(m, "method");
            // Only version "1" with method AVERAGE or FIFO is understood. Any other combination
            // returns an unusable result that keeps the raw evidence text.
            if (!"1".equals(m.get("version"))
                    || (!"AVERAGE".equals(method) && !"FIFO".equals(method))) {
                return new com.calnera.bookmap.pipper.matching.MatchResult(method, false,
                        "Recorded matching format is not understood.",
                        Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, evidence);
            }
            // usable must be exactly "true"; otherwise the stored reason is carried over as the
            // message.
            if (!"true".equals(m.get("usable"))) {
                return new com.calnera.bookmap.pipper.matching.MatchResult(method, false,
                        com.calnera.bookmap.pipper.json.TradeJson.getString(m, "reason"),
                        Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, evidence);
            }
            // A missing key gives parseDouble a null and a garbled number throws
            // NumberFormatException. Both are runtime exceptions, so they land in the catch below.
            double entry = Double.parseDouble(m.get("entry"));
            double gross = Double.parseDouble(m.get("grossPoints"));
            double banked = Double.parseDouble(m.get("bankedPoints"));
            int remainder = Integer.parseInt(m.get("remainingQuantity"));
            // remainingEntry is parsed only when a quantity remains; a flat position leaves it NaN
            // and does not require the field.
            double remainingEntry = remainder == 0 ? Double.NaN
                    : Double.parseDouble(m.get("remainingEntry"));
            // Throwing here sends values that are not finite, a non-positive entry, a negative
            // remainder, or a missing price for an open remainder to the same "incomplete" result
            // as parse failures.
            if (!Double.isFinite(entry) || entry <= 0
                    || !Double.isFinite(gross) || !Double.isFinite(banked)
                    || remainder < 0
                    || (remainder > 0 && (!Double.isFinite(remainingEntry)
                    || remainingEntry <= 0))) {
                throw new IllegalArgumentException("Invalid matching evidence.");
            }
            return new com.calnera.bookmap.pipper.matching.MatchResult(method, true, null,
                    entry, gross, banked, remainder, remainingEntry, evidence);
        } catch (RuntimeException malformed) {
            // method may still be null here if parsing failed before it was read.
            return new com.calnera.bookmap.pipper.matching.MatchResult(method, false,
                    "Recorded matching values are incomplete.",
                    Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, evidence);
        }
    }

    /**
     * Only the exact lowercase "stop" and "target" survive. Null, unknown kinds or a different
     * case, such as "Stop", all become "manual".
     */
    static String normalizeKind(String kind) {
        return "stop".equals(kind) || "target".equals(kind) ? kind : "manual";
    }

    /* =========================================================================
     * HTML — the Swing HTML the results pane renders. Colors come from Theme.
     * ========================================================================= */

    /** The pane content when nothing is selected yet (no step, no selection). */
    public static String emptyResultsHtml(Theme t) {
        StringBuilder h = new StringBuilder(160);
        appendHeader(h, t, "TRADE RESULTS");
        h.append(fontOpen(t.neutralColor)).append("no trade selected</font><br>")
         .append(fontOpen(t.mutedText)).append("step ")
         .append("&#9664; &#9654; on the HUD, or pick a trade in the Trade Log")
         .append("</font>");
        return h.toString();
    }

    /** Full results pane content for one trade. */
    public static String tradeDetailHtml(FillRecord s, Theme t,
                                          java.util.function.LongFunction<String> timeOf) {
        // A null trade falls back to the same pane shown when nothing is selected.
        if (s == null) {
            return emptyResultsHtml(t);
        }
        StringBuilder b = new StringBuilder(512);
        appendHeader(b, t, "TRADE RESULTS");
        String sym = tradeLabel(s);
        b.append(fontOpen(t.linkColor)).append(escapeHtml(sym)).append("</font>");
        // A negative quantity shows as 0; timeOf turns the entry and exit times into the displayed
        // range.
        b.append(fontOpen(t.neutralColor)).append("&nbsp;&middot;&nbsp;")
         .append(s.isLong ? "LONG" : "SHORT").append("&nbsp;")
         .append(Math.max(0, s.quantity))
         .append("&nbsp;&middot;&nbsp;").append(escapeHtml(timeOf.apply(s.entryTime)))
         .append("&ndash;").append(escapeHtml(timeOf.apply(s.exitTime)))
         .append("</font><br>");

        // A 1e-9 dead band keeps float residue from deciding the outcome: a netPnl of 1e-12 is
        // neither a win nor a loss and is colored neutral.
        final boolean win = s.netPnl > 1e-9;
        final boolean loss = s.netPnl < -1e-9;
        String pnlColor = colorHex(win ? t.profitColor : loss ? t.lossColor
                                                               : t.neutralColor);
        b.append("<font color='").append(pnlColor).append("'><b>");
        // When InstrumentMath yields no finite dollar value, the bold headline falls back to
        // points and the gold notice below is shown.
        double dollars = InstrumentMath.valueIfEnabled(s.complete, s.maxFavorable);
        boolean dollarsResolved = InstrumentMath.isFiniteValue(dollars);
        if (dollarsResolved) {
            b.append(escapeHtml(signedDollars(dollars)));
        } else {
            b.append(escapeHtml(signedPoints(s.netPnl))).append("&nbsp;pt");
        }
        b.append("</b></font>");
        if (dollarsResolved) { // points follow the dollar value
            b.append(fontOpen(t.neutralColor)).append("&nbsp;&nbsp;")
             .append(escapeHtml(signedPoints(s.netPnl))).append("&nbsp;pt</font>");
        }
        b.append("<br>");

        b.append(fontOpen(t.neutralColor))
         .append(win ? "WIN" : loss ? "LOSS" : "SCRATCH");
        if (s.note != null && !s.note.isEmpty()) {
            b.append("&nbsp;&middot;&nbsp;").append(escapeHtml(ExitComparisons.exitKindLabel(s.note)));
        }
        b.append("</font><br>");
        if (!dollarsResolved) { // say it — never a silent zero
            b.append(fontOpen(t.highlightGold))
             .append("$/pt not resolved at close &mdash; dollar value unavailable &mdash; points only</font><br>");
        }

        // The price line appears only for a positive entry price; stop and target are added only
        // when finite. grossPnl is passed as the tick argument that sets the decimal count.
        if (s.entryPrice > 0) {
            b.append(fontOpen(t.iconColor)).append("entry&nbsp;</font>")
             .append(fontOpen(t.textColor)).append(escapeHtml(
                     com.calnera.bookmap.pipper.hud.FillAverage.appendAvgSuffix(
                             formatDecimals(s.entryPrice, s.grossPnl),
                             s.entryPrice, s.grossPnl)))
             .append("</font>");
            if (isFinite(s.stopPrice)) {
                b.append(fontOpen(t.iconColor)).append("&nbsp;&middot;&nbsp;stop&nbsp;</font>")
                 .append(fontOpen(t.textColor)).append(escapeHtml(
                         formatDecimals(s.stopPrice, s.grossPnl)))
                 .append("</font>");
            }
            if (isFinite(s.targetPrice)) {
                b.append(fontOpen(t.iconColor)).append("&nbsp;&middot;&nbsp;target&nbsp;</font>")
                 .append(fontOpen(t.textColor)).append(escapeHtml(
                         formatDecimals(s.targetPrice, s.grossPnl)))
                 .append("</font>");
            }
            b.append("<br>");
        }

        b.append(fontOpen(t.iconColor)).append("exits</font><br>");
        List<FillRecord.Fill> fills = s.fills;
        if (fills == null || fills.isEmpty()) {
            b.append(fontOpen(t.mutedText)).append("not recorded for this trade</font>");
        } else {
            // Widest price first, so the price column is left-padded to line up.
            int priceWidth = 0;
            // The widest unescaped price text sets the pad width; padLeft measures the escaped
            // text by visible characters, so both sides count the same way.
            for (FillRecord.Fill f : fills) {
                if (f != null) {
                    priceWidth = Math.max(priceWidth, ExitComparisons.plainNumber(f.price).length());
                }
            }
            for (FillRecord.Fill f : fills) {
                if (f == null) continue;
                // The index is right-padded to 2 visible characters and the quantity left-padded
                // to 3, so short values line up across rows.
                b.append(fontOpen(t.mutedText)).append(padRight(String.valueOf(f.index), 2))
                 .append("&nbsp;</font>")
                 .append(fontOpen(t.neutralColor)).append(escapeHtml(timeOf.apply(f.time)))
                 .append("&nbsp;&nbsp;</font>")
                 .append(fontOpen(t.textColor)).append(padLeft(
                         escapeHtml(ExitComparisons.plainNumber(f.price)), priceWidth)).append("</font>")
                 .append(fontOpen(t.neutralColor)).append("&nbsp;&nbsp;")
                 .append(padLeft(String.valueOf(f.quantity), 3))
                 .append("&nbsp;&nbsp;").append(escapeHtml(ExitComparisons.exitKindLabel(f.exitKind)))
                 .append("</font><br>");
                // Each fill gets a second line with its comparison text, computed from the trade's
                // direction.
                b.append(fontOpen(t.neutralColor)).append(escapeHtml(
                        ExitComparisons.comparisonText(f, s.isLong, s.grossPnl)))
                 .append("</font><br>");
            }
        }
        return b.toString();
    }

    /** Day-summary pane content: the at-a-glance session result. */
    public static String sessionSummaryHtml(List<FillRecord> statistics, String symbol, Theme t) {
        StringBuilder b = new StringBuilder(320);
        appendHeader(b, t, "TRADE RESULTS &middot; SESSION");
        // An empty or null symbol shows the placeholder "unknown day" instead of a blank label.
        String sym = (symbol == null || symbol.isEmpty()) ? "unknown day" : symbol;
        b.append(fontOpen(t.linkColor)).append(escapeHtml(sym)).append("</font><br>");
        if (statistics == null || statistics.isEmpty()) {
            b.append(fontOpen(t.mutedText)).append("no trades on this day</font>");
            return b.toString();
        }
        // best and worst start as NaN to mark that no dollar value has been seen yet.
        int wins = 0, losses = 0, scratches = 0, resolvedDollars = 0;
        double netPts = 0, netDollars = 0;
        double best = Double.NaN, worst = Double.NaN;
        for (FillRecord s : statistics) {
            if (s == null) continue;
            // Points sum over every non-null trade, while dollars sum only over resolved ones, so
            // the two totals can cover different sets of trades.
            netPts += s.netPnl;
            if (s.netPnl > 1e-9) wins++;
            else if (s.netPnl < -1e-9) losses++;
            else scratches++;
            double dollars = InstrumentMath.valueIfEnabled(s.complete, s.maxFavorable);
            if (InstrumentMath.isFiniteValue(dollars)) {
                resolvedDollars++;
                netDollars += dollars;
                if (Double.isNaN(best) || dollars > best) best = dollars;
                if (Double.isNaN(worst) || dollars < worst) worst = dollars;
            }
        }
        // total counts non-null trades only, because null entries were skipped in the loop.
        int total = wins + losses + scratches;
        b.append(fontOpen(t.neutralColor)).append(total)
         .append(total == 1 ? "&nbsp;trade" : "&nbsp;trades")
         .append("&nbsp;&middot;&nbsp;</font>")
         .append(fontOpen(t.profitColor)).append(wins).append("W</font>")
         .append(fontOpen(t.neutralColor)).append("&nbsp;/&nbsp;</font>")
         .append(fontOpen(t.lossColor)).append(losses).append("L</font>");
        if (scratches > 0) {
            b.append(fontOpen(t.neutralColor)).append("&nbsp;/&nbsp;")
             .append(scratches).append("&nbsp;scratch</font>");
        }
        b.append("<br>");
        String pnlColor = colorHex(netPts > 1e-9 ? t.profitColor
                : netPts < -1e-9 ? t.lossColor : t.neutralColor);
        b.append("<font color='").append(pnlColor).append("'><b>");
        // The dollar headline shows once any trade resolved. With 3 of 5 resolved it is the sum of
        // those three, and the gold note below explains the gap.
        if (resolvedDollars > 0) {
            b.append(escapeHtml(signedDollars(netDollars)));
        } else {
            b.append(escapeHtml(signedPoints(netPts))).append("&nbsp;pt");
        }
        b.append("</b></font>");
        if (resolvedDollars > 0) {
            b.append(fontOpen(t.neutralColor)).append("&nbsp;&nbsp;")
             .append(escapeHtml(signedPoints(netPts))).append("&nbsp;pt</font>");
        }
        b.append("<br>");
        // best and worst are always set together, so checking best is enough to know worst is a
        // real number too.
        if (!Double.isNaN(best)) {
            b.append(fontOpen(t.iconColor)).append("best&nbsp;</font>")
             .append(fontOpen(t.textColor)).append(escapeHtml(signedDollars(best)))
             .append("</font>")
             .append(fontOpen(t.iconColor)).append("&nbsp;&middot;&nbsp;worst&nbsp;</font>")
             .append(fontOpen(t.textColor)).append(escapeHtml(signedDollars(worst)))
             .append("</font><br>");
        }
        // The note appears whenever some trade lacks a dollar value, with an extra lead-in when
        // none resolved at all.
        if (resolvedDollars < total) { // partial-dollar note, or the
            b.append(fontOpen(t.highlightGold)); // no-value message
            if (resolvedDollars == 0) {
                b.append("dollar value unavailable &mdash; ");
            }
            b.append(escapeHtml(InstrumentMath.resolvedLabel(resolvedDollars, total)))
             .append("; points include every trade</font>");
        }
        return b.toString();
    }

    /** Overlay anchor: bottom-left inside the chart bounds, inset by the
     *  margin and clamped to stay inside them. Missing or empty bounds get
     *  a fixed spot at the margin. */
    public static java.awt.Point overlayLocation(java.awt.Rectangle chart,
                                                  int overlayWidth,
                                                  int overlayHeight) {
        // A null chart or one with zero or negative size gets a fixed spot at (MARGIN, MARGIN).
        if (chart == null || chart.width <= 0 || chart.height <= 0) {
            return new java.awt.Point(MARGIN, MARGIN);
        }
        int x = chart.x + MARGIN;
        // Puts the overlay's bottom edge MARGIN above the chart's bottom. For a chart at
        // (0,0,800,600) and a 200x100 overlay, x is 24 and y is 600-100-24=476.
        int y = chart.y + chart.height - Math.max(0, overlayHeight) - MARGIN;

        // The max is applied last, so the left and top edges win when the overlay is larger than
        // the chart. With width 900 in an 800-wide chart at x 0, min(24,-100) gives -100, and max
        // brings it back to 0.
        x = Math.max(chart.x, Math.min(x, chart.x + chart.width - Math.max(1, overlayWidth)));
        y = Math.max(chart.y, Math.min(y, chart.y + chart.height - Math.max(1, overlayHeight)));
        return new java.awt.Point(x, y);
    }

    /** True when the central half of the overlay does not touch the HUD
     *  panel, so small overlaps around the edges still count as clear. */
    public static boolean isClearOf(java.awt.Rectangle overlay, java.awt.Rectangle hudOnScreen) {
        if (overlay == null || hudOnScreen == null) {
            return true;
        }
        // The core is the middle half in each dimension. A 200x100 overlay at (24,476) gives a
        // core of (74,501,100,50). A minimum size of 1 keeps a core for tiny overlays.
        java.awt.Rectangle core = new java.awt.Rectangle(
                overlay.x + overlay.width / 4, overlay.y + overlay.height / 4,
                Math.max(1, overlay.width / 2), Math.max(1, overlay.height / 2));
        return !core.intersects(hudOnScreen);
    }

    /* ---------- html / text helpers ---------- */

    private static void appendHeader(StringBuilder b, Theme t, String title) {
        // The title is appended unescaped, which lets callers pass entities such as &middot;
        // directly.
        b.append(fontOpen(t.iconColor)).append("<b>").append(title).append("</b></font><br>");
    }

    private static String fontOpen(java.awt.Color c) {
        return "<font color='" + colorHex(c) + "'>";
    }

    static String colorHex(java.awt.Color c) {
        return Theme.toHex(c);
    }

    /** Display label for a trade: its trimmed symbol, or "trade" without one. */
    static String tradeLabel(FillRecord s) {
        // A whitespace-only symbol also falls back to "trade", and surrounding spaces are trimmed
        // off the shown label.
        return (s.symbol != null && !s.symbol.trim().isEmpty()) ? s.symbol.trim() : "trade";
    }

    /** Prices keep the tick's own resolution: 0.25-tick contracts must not
     *  show as rounded whole numbers in a stop/target display. Float noise
     *  within 1e-9 cannot invent a decimal place. */
    static String formatDecimals(double v, double tick) {
        // Counts the tick's decimal places by multiplying by 10 until it is integral, capped at
        // 10. For 0.25 it goes 0.25, 2.5, 25, giving 2; for 0.125 it gives 3. Non-positive ticks
        // keep 0.
        int decimals = 0;
        if (tick > 0) {
            double scaled = tick;
            while (decimals < 10 && Math.abs(scaled - Math.rint(scaled)) > 1e-9) {
                scaled *= 10.0;
                decimals++;
            }
        }
        // At least two decimals are always printed, and Locale.ROOT keeps a dot as the separator
        // whatever the default locale is.
        return String.format(java.util.Locale.ROOT,
                "%." + Math.max(2, decimals) + "f", v);
    }

    /** Signed point P&L with an EXPLICIT plus for profits. */
    static String signedPoints(double netPoints) {
        // Zero, including -0.0, gets a plus sign; -0.001 rounds to "-0.00" but keeps its minus
        // sign.
        return (netPoints >= 0 ? "+" : "-")
                + String.format(java.util.Locale.ROOT, "%.2f", Math.abs(netPoints));
    }

    /** Signed dollar P&L with a grouped magnitude; zero reads "+$0.00". */
    public static String signedDollars(double usd) {
        // Under Locale.ROOT the comma flag groups thousands with commas, so 1234.5 becomes
        // "+$1,234.50" and -20 becomes "-$20.00".
        return (usd >= 0 ? "+$" : "-$")
                + String.format(java.util.Locale.ROOT, "%,.2f", Math.abs(usd));
    }

    private static String numberOrNull(double value) {
        return isFinite(value) ? String.valueOf(value) : "null";
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** Pads to a minimum VISIBLE width with escaped spaces (literal spaces
     *  collapse under HTML rendering; &nbsp; does not). */
    private static String padRight(String text, int width) {
        // Counts raw characters, so it suits plain text such as the digit strings passed here.
        StringBuilder b = new StringBuilder(text);
        int visible = text.length();
        while (visible < width) {
            b.append("&nbsp;");
            visible++;
        }
        return b.toString();
    }

    private static String padLeft(String text, int width) {
        StringBuilder b = new StringBuilder();
        // Measures visible characters, so an escaped price like "&lt;5" pads as two characters,
        // not five.
        int visible = visibleLength(text);
        while (visible < width) {
            b.append("&nbsp;");
            visible++;
        }
        return b.append(text).toString();
    }

    /** Visible (non-entity) character count of a label already escaped by
     *  {@link #escapeHtml} — padding math must ignore "&lt;" and friends. */
    private static int visibleLength(String html) {
        int visible = 0;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '&') {
                // Looks ahead for the nearest semicolon to decide whether the ampersand opens an
                // entity.
                int semicolon = html.indexOf(';', i);
                // An ampersand with a semicolon within eight characters counts as one visible
                // character, so "&lt;5" counts 2. A lone ampersand counts as one.
                if (semicolon > i && semicolon - i <= 8) { // an escaped entity
                    // Jumping to the semicolon skips the entity's body; the increment below then
                    // counts the whole entity once.
                    i = semicolon;                          // renders one char
                }
            }
            visible++;
        }
        return visible;
    }

    /** Minimal HTML entity escaping for text placed into the markup. */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first, so the ampersands introduced by &lt; and &gt; are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static double getDoubleOr(Map<String, String> values, String key, double fallback) {
        // The fallback also replaces a stored NaN or infinite value, not just a missing key.
        double value = com.calnera.bookmap.pipper.json.TradeJson.getDouble(values, key, fallback);
        return isFinite(value) ? value : fallback;
    }
}
