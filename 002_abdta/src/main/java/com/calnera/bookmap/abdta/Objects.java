package com.calnera.bookmap.abdta;

import com.calnera.bookmap.abdt.ZoneModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The drawing model of the advanced drawing tool: drawing types and records, their factories,
 * editing by handle, hit testing, the CSV form and the figures and texts shown for them.
 *
 * <p>Prices are stored as prices (not ticks) and times as the chart's nanosecond timestamps.
 * Handle numbers, shared with the painter and the mouse listener: 0 top edge, 1 bottom edge,
 * 2 body, 3 anchor (line, note, arrow), 4-7 corners (top-left, top-right, bottom-left,
 * bottom-right), 8 position entry, 9 stop, 10 target, 11 position right edge, 12 left edge,
 * 13 vertical line.
 */
public final class Objects {

    private Objects() {
    }

    /** Drawing types. SUPPORT and RESISTANCE are the Buyers and Sellers zones. */
    public enum Type {
        SUPPORT, RESISTANCE, HLINE, VLINE, RAY, RECT, NOTE, MEASURE, ARROWUP, ARROWDOWN, LONGPOS, SHORTPOS
    }

    /** Line styles; a drawing with a null style uses the default style of the settings. */
    public enum LineStyle { SOLID, DOTTED, DASH_SMALL, DASH_LARGE }

    /**
     * One drawing. Equality stays identity: the lists, the painter's shape map and the selection
     * compare instances.
     */
    public static final class Drawing {
        public Type type;
        /** Zone and box top, line and note price, position entry. */
        public double top;
        /** Zone and box bottom; equal to top for single-price drawings. */
        public double bottom;
        /** Position stop and target prices. */
        public double stopPrice;
        public double targetPrice;
        /** Start (or only) time, and end time of boxes and positions; 0 when open to the right. */
        public long createdNs;
        public long endNs;
        /** Note text, or null. */
        public String text;
        /** "#rrggbb", or null for the colour of its type. */
        public String color;
        public LineStyle lineStyle;
        /** Screen height of a pixel zone, or 0 for a zone sized in price. */
        public int pixelSize;
        /** Badge size of notes and arrows, in pixels, as last drawn. */
        public int drawnWidth;
        public int drawnHeight;

        public Drawing(Type type) {
            this.type = type;
        }

        public double mid() {
            return (top + bottom) / 2.0;
        }

        /** Zones, rectangles and measures: drawings with a top and a bottom price. */
        public boolean isPriceRange() {
            return type == Type.SUPPORT || type == Type.RESISTANCE || type == Type.RECT || type == Type.MEASURE;
        }

        /** Drawings anchored at one point in time: notes, arrows and vertical lines. */
        public boolean isTimeOnly() {
            return type == Type.NOTE || type == Type.ARROWUP || type == Type.ARROWDOWN || type == Type.VLINE;
        }
    }

    /**
     * The drawing under the pointer: its list index, the handle, and the offset of the press from
     * the drawing's anchor ({@code price - top}, {@code time - createdNs}), so a drag keeps the
     * grab point.
     */
    public static final class HitResult {
        public final int index;
        public final int part;
        public final double price;
        public final long time;

        HitResult(int index, int part, double price, long time) {
            this.index = index;
            this.part = part;
            this.price = price;
            this.time = time;
        }
    }

    /** Size of a measured range: ticks, price and, when $/point is known, dollars. */
    public static final class DeltaStats {
        public final double ticks;
        public final double priceDelta;
        public final double dollars;
        public final boolean hasDollars;

        DeltaStats(double ticks, double priceDelta, double dollars, boolean hasDollars) {
            this.ticks = ticks;
            this.priceDelta = priceDelta;
            this.dollars = dollars;
            this.hasDollars = hasDollars;
        }
    }

    /** Risk and reward of a position box; unlimited when the stop sits at the entry. */
    public static final class RiskReward {
        public final boolean unlimited;
        public final double ratio;
        public final double riskTicks;
        public final double riskDollars;
        public final double rewardTicks;
        public final double rewardDollars;
        public final boolean hasDollars;

        RiskReward(boolean unlimited, double ratio, double riskTicks, double riskDollars,
                   double rewardTicks, double rewardDollars, boolean hasDollars) {
            this.unlimited = unlimited;
            this.ratio = ratio;
            this.riskTicks = riskTicks;
            this.riskDollars = riskDollars;
            this.rewardTicks = rewardTicks;
            this.rewardDollars = rewardDollars;
            this.hasDollars = hasDollars;
        }
    }

    /** Delete-all gate: the first press arms, a second press within the window confirms. */
    public static final class ConfirmGate {
        private long armedAt = -1;

        public synchronized boolean tryConfirm(long nowMs, long windowMs) {
            if (armedAt >= 0 && nowMs - armedAt <= windowMs) {
                armedAt = -1;
                return true;
            }
            armedAt = nowMs;
            return false;
        }
    }

    /** The drawing and handle last hovered on one chart. */
    public static final class HoverState {
        private Drawing drawing;
        private int part = -1;

        public Drawing current() {
            return drawing;
        }

        /** Stores the drawing and handle; true only when either changed. */
        public boolean update(Drawing d, int newPart) {
            if (d == drawing && newPart == part) return false;
            drawing = d;
            part = newPart;
            return true;
        }
    }

    // ---- factories -----------------------------------------------------------------------

    /**
     * A Buyers or Sellers zone at a price. Mode "px": a band of {@code px} pixels (4-100) that
     * keeps its screen height; without a usable price-per-pixel it falls back to ticks. Mode
     * "ticks": {@code heightTicks} ticks centred on the price, on the tick grid.
     */
    public static Drawing createZone(String mode, int px, Type type, double price, double pricePerPixel,
                                     double pricePerTick, int heightTicks, long time) {
        Drawing d = new Drawing(type);
        d.createdNs = time;
        if ("px".equals(Settings.sizeModeName(mode)) && isValidScale(pricePerPixel)) {
            d.pixelSize = clamp(px, 4, 100);
            d.top = price;
            d.bottom = price;
            syncPixelBands(d, pricePerPixel);
            return d;
        }
        int ticks = Math.max(1, heightTicks);
        double tick = pricePerTick > 0 ? pricePerTick : 1.0;
        d.bottom = snap(price - ticks * tick / 2.0, tick);
        d.top = snap(d.bottom + ticks * tick, tick);
        return d;
    }

    public static Drawing createHLine(double price, double tick, long time) {
        return point(Type.HLINE, snap(price, tick), time);
    }

    public static Drawing createVLine(long time) {
        return point(Type.VLINE, 0.0, time);
    }

    public static Drawing createRay(double price, double tick, long time) {
        return point(Type.RAY, snap(price, tick), time);
    }

    public static Drawing createArrow(boolean up, double price, long time, double tick) {
        return point(up ? Type.ARROWUP : Type.ARROWDOWN, snap(price, tick), time);
    }

    public static Drawing createNote(double price, long time, String text, double tick) {
        Drawing d = point(Type.NOTE, snap(price, tick), time);
        d.text = normalizeText(text);
        return d;
    }

    public static Drawing rectangle(double p1, long t1, double p2, long t2, double tick) {
        return box(Type.RECT, p1, t1, p2, t2, tick);
    }

    public static Drawing measure(double p1, long t1, double p2, long t2, double tick) {
        return box(Type.MEASURE, p1, t1, p2, t2, tick);
    }

    /** A long or short position box: entry at the price, stop and target the seeds away (points). */
    public static Drawing position(boolean isLong, double price, double stopPoints, double targetPoints,
                                   long time, long endTime, double tick) {
        Drawing d = point(isLong ? Type.LONGPOS : Type.SHORTPOS, snap(price, tick), time);
        double side = isLong ? 1.0 : -1.0;
        d.stopPrice = snap(d.top - side * stopPoints, tick);
        d.targetPrice = snap(d.top + side * targetPoints, tick);
        d.endNs = Math.max(endTime, time + 1);
        return d;
    }

    private static Drawing point(Type type, double price, long time) {
        Drawing d = new Drawing(type);
        d.top = price;
        d.bottom = price;
        d.createdNs = time;
        return d;
    }

    private static Drawing box(Type type, double p1, long t1, double p2, long t2, double tick) {
        Drawing d = new Drawing(type);
        d.top = snap(Math.max(p1, p2), tick);
        d.bottom = snap(Math.min(p1, p2), tick);
        d.createdNs = Math.min(t1, t2);
        d.endNs = Math.max(Math.max(t1, t2), d.createdNs + 1);
        return d;
    }

    // ---- editing (values are absolute; see HitResult for the grab offset) ------------------

    /** Drags the top (or bottom) edge to a price on the tick grid; it never crosses the other edge. */
    public static void moveEdge(Drawing d, boolean topEdge, double price, double tick) {
        double gap = tick > 0 ? tick : 0.0;
        if (topEdge) d.top = Math.max(snap(price, tick), d.bottom + gap);
        else d.bottom = Math.min(snap(price, tick), d.top - gap);
    }

    /** Drags an edge of a pixel zone: the new height is twice the distance to the middle, 4-100 px. */
    public static void setLevelPrice(Drawing d, double price, double pricePerPixel) {
        if (!isValidScale(pricePerPixel)) return;
        d.pixelSize = clamp((int) Math.round(2.0 * Math.abs(price - d.mid()) / pricePerPixel), 4, 100);
        syncPixelBands(d, pricePerPixel);
    }

    /** Moves a zone so its top is at {@code newTop} and it starts at {@code newStart}. */
    public static void moveBody(Drawing d, double newTop, long newStart, double tick) {
        double height = d.top - d.bottom;
        d.top = d.pixelSize > 0 ? newTop : snap(newTop, tick);
        d.bottom = d.top - height;
        d.createdNs = newStart;
    }

    /** Moves a rectangle or measure, keeping its height and duration. */
    public static void moveRect(Drawing d, double newTop, long newStart, double tick) {
        double height = d.top - d.bottom;
        long duration = d.endNs - d.createdNs;
        d.top = snap(newTop, tick);
        d.bottom = d.top - height;
        d.createdNs = newStart;
        d.endNs = newStart + duration;
    }

    /**
     * Moves a drawing anchored at a price and a time (ray, arrow, position): every price moves
     * with the anchor, and an end time keeps the duration.
     */
    public static void moveTimed(Drawing d, double newPrice, long newStart, double tick, double timePerPixel) {
        double dp = snap(newPrice, tick) - d.top;
        d.top += dp;
        d.bottom += dp;
        d.stopPrice += dp;
        d.targetPrice += dp;
        shiftTime(d, newStart, timePerPixel);
    }

    /** Moves a note (or another point drawing) to a price and a start time. */
    public static void moveNote(Drawing d, double price, long newStart, double tick) {
        d.top = snap(price, tick);
        d.bottom = d.top;
        d.createdNs = newStart;
    }

    /** Moves a horizontal line to a price on the tick grid. */
    public static void moveLine(Drawing d, double price, double tick) {
        d.top = snap(price, tick);
        d.bottom = d.top;
    }

    /** Drags corner 4-7 of a box; the box never turns inside out. */
    public static void resizeCorner(Drawing d, int corner, double price, long time, double tick) {
        boolean top = corner == 4 || corner == 5;
        boolean left = corner == 4 || corner == 6;
        moveEdge(d, top, price, tick);
        if (left) d.createdNs = Math.min(time, d.endNs - 1);
        else d.endNs = Math.max(time, d.createdNs + 1);
    }

    /**
     * Drags line 8 (entry), 9 (stop) or 10 (target) of a position. Each stays on its side: for a
     * long, stop below the entry and target above; the reverse for a short.
     */
    public static void resizeEdge(Drawing d, int line, double price, double tick) {
        double p = snap(price, tick);
        double gap = tick > 0 ? tick : 0.0;
        boolean isLong = d.type != Type.SHORTPOS;
        double lowSide = isLong ? d.stopPrice : d.targetPrice;
        double highSide = isLong ? d.targetPrice : d.stopPrice;
        switch (line) {
            case 8:
                double entry = Math.min(Math.max(p, lowSide + gap), highSide - gap);
                d.top = entry;
                d.bottom = entry;
                break;
            case 9:
                d.stopPrice = isLong ? Math.min(p, d.top - gap) : Math.max(p, d.top + gap);
                break;
            case 10:
                d.targetPrice = isLong ? Math.max(p, d.top + gap) : Math.min(p, d.top - gap);
                break;
            default:
                break;
        }
    }

    /** Sets the start time; at least two pixels (or 1 ns) stay before the end. */
    public static void setStartTime(Drawing d, long time, double timePerPixel) {
        d.createdNs = Math.min(time, d.endNs - minSpan(timePerPixel));
    }

    /** Sets the end time; at least two pixels (or 1 ns) stay after the start. */
    public static void setEndTime(Drawing d, long time, double timePerPixel) {
        d.endNs = Math.max(time, d.createdNs + minSpan(timePerPixel));
    }

    /** Moves the drawing in time to start at {@code newStart}, keeping a set end time's duration. */
    public static void shiftTime(Drawing d, long newStart, double timePerPixel) {
        if (d.endNs > 0) d.endNs += newStart - d.createdNs;
        d.createdNs = newStart;
    }

    private static long minSpan(double timePerPixel) {
        return timePerPixel > 0 ? Math.max(1L, (long) (2 * timePerPixel)) : 1L;
    }

    /** Recomputes the top and bottom of a pixel zone for a new price-per-pixel scale. */
    public static void syncPixelBands(Drawing d, double pricePerPixel) {
        if (d.pixelSize <= 0 || !isValidScale(pricePerPixel)) return;
        double m = d.mid();
        double half = d.pixelSize * pricePerPixel / 2.0;
        d.top = m + half;
        d.bottom = m - half;
    }

    public static boolean isValidScale(double pricePerPixel) {
        return Double.isFinite(pricePerPixel) && pricePerPixel > 0;
    }

    // ---- queries -----------------------------------------------------------------------

    /**
     * The topmost drawing (last in the list) under the pointer, or null. {@code tolPrice} and
     * {@code timeSlop} are the pointer radius in price and time; the scales size the badges of
     * notes and arrows, which are drawn in pixels.
     */
    public static HitResult hitTest(List<Drawing> list, double price, long time, double tolPrice, long timeSlop,
                                    double pricePerPixel, double timePerPixel) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Drawing d = list.get(i);
            int part = partAt(d, price, time, Math.max(0.0, tolPrice), Math.max(0L, timeSlop),
                pricePerPixel, timePerPixel);
            if (part >= 0) return new HitResult(i, part, price - d.top, time - d.createdNs);
        }
        return null;
    }

    private static int partAt(Drawing d, double p, long t, double tol, long slop, double ppp, double tpp) {
        switch (d.type) {
            case SUPPORT:
            case RESISTANCE: {
                if (t < d.createdNs - slop || p > d.top + tol || p < d.bottom - tol) return -1;
                double edge = Math.min(tol, (d.top - d.bottom) / 3.0);
                if (p >= d.top - edge) return 0;
                if (p <= d.bottom + edge) return 1;
                return 2;
            }
            case HLINE:
                return Math.abs(p - d.top) <= tol ? 3 : -1;
            case RAY:
                return t >= d.createdNs - slop && Math.abs(p - d.top) <= tol ? 3 : -1;
            case VLINE:
                return Math.abs(t - d.createdNs) <= slop ? 13 : -1;
            case RECT:
            case MEASURE: {
                if (t < d.createdNs - slop || t > d.endNs + slop || p > d.top + tol || p < d.bottom - tol) return -1;
                boolean nearTop = Math.abs(p - d.top) <= tol;
                boolean nearBottom = !nearTop && Math.abs(p - d.bottom) <= tol;
                boolean nearLeft = Math.abs(t - d.createdNs) <= slop;
                boolean nearRight = !nearLeft && Math.abs(t - d.endNs) <= slop;
                if (nearTop && nearLeft) return 4;
                if (nearTop && nearRight) return 5;
                if (nearBottom && nearLeft) return 6;
                if (nearBottom && nearRight) return 7;
                if (nearTop) return 0;
                if (nearBottom) return 1;
                return 2;
            }
            case NOTE: {
                double w = (d.drawnWidth > 0 ? d.drawnWidth : 40) * tpp;
                double h = (d.drawnHeight > 0 ? d.drawnHeight : 20) * ppp / 2.0;
                boolean inTime = tpp > 0 ? t >= d.createdNs - slop && t <= d.createdNs + w : Math.abs(t - d.createdNs) <= slop;
                return inTime && Math.abs(p - d.top) <= Math.max(h, tol) ? 3 : -1;
            }
            case ARROWUP:
            case ARROWDOWN: {
                double w = (d.drawnWidth > 0 ? d.drawnWidth : 18) * tpp / 2.0;
                double h = (d.drawnHeight > 0 ? d.drawnHeight : 18) * ppp / 2.0;
                return Math.abs(t - d.createdNs) <= Math.max(w, slop) && Math.abs(p - d.top) <= Math.max(h, tol) ? 3 : -1;
            }
            case LONGPOS:
            case SHORTPOS: {
                double hi = Math.max(d.top, Math.max(d.stopPrice, d.targetPrice));
                double lo = Math.min(d.top, Math.min(d.stopPrice, d.targetPrice));
                if (t < d.createdNs - slop || t > d.endNs + slop || p > hi + tol || p < lo - tol) return -1;
                double de = Math.abs(p - d.top), ds = Math.abs(p - d.stopPrice), dt = Math.abs(p - d.targetPrice);
                double best = Math.min(de, Math.min(ds, dt));
                if (best <= tol) return best == de ? 8 : best == ds ? 9 : 10;
                if (Math.abs(t - d.endNs) <= slop) return 11;
                if (Math.abs(t - d.createdNs) <= slop) return 12;
                return 2;
            }
            default:
                return -1;
        }
    }

    /** Corner handles of boxes. */
    public static boolean isMarkerIndex(int part) {
        return part >= 4 && part <= 7;
    }

    /** Index of the most recently added drawing, or -1. */
    public static int lastIndex(List<Drawing> list) {
        return list.size() - 1;
    }

    /** Index of the drawing nearest a price (0 inside a range), or -1 when the list is empty. */
    public static int nearestIndex(List<Drawing> list, double price) {
        int best = -1;
        double bestDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < list.size(); i++) {
            double dist = distance(list.get(i), price);
            if (dist < bestDist) {
                best = i;
                bestDist = dist;
            }
        }
        return best;
    }

    private static double distance(Drawing d, double price) {
        double hi = d.top;
        double lo = d.bottom;
        switch (d.type) {
            case VLINE:
                return Double.MAX_VALUE;
            case LONGPOS:
            case SHORTPOS:
                hi = Math.max(d.top, Math.max(d.stopPrice, d.targetPrice));
                lo = Math.min(d.top, Math.min(d.stopPrice, d.targetPrice));
                break;
            default:
                break;
        }
        return price > hi ? price - hi : price < lo ? lo - price : 0.0;
    }

    /**
     * Which fill setting the palette edits: 0 Buyers, 1 Sellers, 2 the shared fill. The selected
     * drawing decides; with none, the armed Buyers or Sellers tool does.
     */
    public static int activeMask(Type selected, boolean buyersTool, boolean sellersTool) {
        if (selected != null) {
            return selected == Type.SUPPORT ? 0 : selected == Type.RESISTANCE ? 1 : 2;
        }
        return buyersTool ? 0 : sellersTool ? 1 : 2;
    }

    /**
     * Instrument root of an alias: upper case, cut at the first '.' or '@', and a futures
     * contract cut to its root, so ESM6.CME@RITHMIC gives ES; "" when blank. The rule is the zone
     * tool's ({@link ZoneModel#rootSymbol}).
     */
    public static String rootOf(String alias) {
        return ZoneModel.rootSymbol(alias);
    }

    // ---- CSV -----------------------------------------------------------------------------

    static final String CSV_HEADER =
        "# type,top,bottom,stopPrice,targetPrice,createdNs,endNs,pixelSize,color,lineStyle,text";

    /** One line per drawing, after a header line; the text is quoted. */
    public static List<String> toCsv(List<Drawing> list) {
        List<String> lines = new ArrayList<>();
        lines.add(CSV_HEADER);
        for (Drawing d : list) {
            lines.add(d.type + "," + d.top + "," + d.bottom + "," + d.stopPrice + "," + d.targetPrice + ","
                + d.createdNs + "," + d.endNs + "," + d.pixelSize + "," + (d.color == null ? "" : d.color) + ","
                + (d.lineStyle == null ? "" : d.lineStyle.name()) + "," + quote(d.text));
        }
        return lines;
    }

    /** Reads the lines of {@link #toCsv}; blank, comment and malformed lines are skipped. */
    public static List<Drawing> fromCsv(List<String> lines) {
        List<Drawing> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.isBlank() || line.startsWith("#")) continue;
            try {
                List<String> f = splitCsv(line);
                if (f.size() < 11) continue;
                Drawing d = new Drawing(Type.valueOf(f.get(0).trim()));
                d.top = finite(f.get(1));
                d.bottom = finite(f.get(2));
                d.stopPrice = finite(f.get(3));
                d.targetPrice = finite(f.get(4));
                d.createdNs = Long.parseLong(f.get(5).trim());
                d.endNs = Long.parseLong(f.get(6).trim());
                d.pixelSize = Math.max(0, Integer.parseInt(f.get(7).trim()));
                String color = Settings.normalizeColor(f.get(8));
                d.color = color.isEmpty() ? null : color;
                d.lineStyle = f.get(9).isBlank() ? null : LineStyle.valueOf(f.get(9).trim());
                d.text = f.get(10).isEmpty() ? null : normalizeText(f.get(10));
                out.add(d);
            } catch (RuntimeException e) {
                // a bad line is skipped; the others still load
            }
        }
        return out;
    }

    private static double finite(String s) {
        double v = Double.parseDouble(s.trim());
        if (!Double.isFinite(v)) throw new NumberFormatException("not finite: " + s);
        return v;
    }

    private static String quote(String s) {
        return s == null ? "" : "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private static List<String> splitCsv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        fields.add(cur.toString());
        return fields;
    }

    // ---- texts and figures -----------------------------------------------------------------

    private static final DateTimeFormatter ROW_TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

    /** Row text of the objects window, e.g. "Buyers 4500.25–4502.25 (8t)". */
    public static String describe(Drawing d, double tick) {
        String top = formatPriceLabel(d.top, tick);
        String range = formatPriceLabel(d.bottom, tick) + "\u2013" + top;
        String ticks = tick > 0 ? " (" + Math.round((d.top - d.bottom) / tick) + "t)" : "";
        switch (d.type) {
            case SUPPORT:
                return "Buyers " + (d.pixelSize > 0 ? formatPriceLabel(d.mid(), tick) + " (" + d.pixelSize + "px)" : range + ticks);
            case RESISTANCE:
                return "Sellers " + (d.pixelSize > 0 ? formatPriceLabel(d.mid(), tick) + " (" + d.pixelSize + "px)" : range + ticks);
            case HLINE:
                return "H-Line " + top;
            case VLINE:
                return "V-Line " + timeText(d.createdNs);
            case RAY:
                return "Ray " + top + " from " + timeText(d.createdNs);
            case RECT:
                return "Rect " + range;
            case MEASURE:
                return "Range " + range + ticks;
            case NOTE:
                return "Note \u201c" + (d.text == null ? "" : d.text) + "\u201d @ " + top;
            case ARROWUP:
                return "Arrow \u25b2 " + top;
            case ARROWDOWN:
                return "Arrow \u25bc " + top;
            case LONGPOS:
            case SHORTPOS:
                return (d.type == Type.LONGPOS ? "Long " : "Short ") + top + " \u00b7 stop "
                    + formatPriceLabel(d.stopPrice, tick) + " \u00b7 target " + formatPriceLabel(d.targetPrice, tick);
            default:
                return d.type.name();
        }
    }

    private static String timeText(long ns) {
        return ROW_TIME.format(Instant.ofEpochSecond(0, ns).atZone(ZoneId.systemDefault()));
    }

    /** "no objects", "1 object", "5 objects". */
    public static String objectCountText(int n) {
        return n <= 0 ? "no objects" : n == 1 ? "1 object" : n + " objects";
    }

    /** Note text: control characters become spaces, trimmed, at most 80 characters. */
    public static String normalizeText(String s) {
        if (s == null) return "";
        String t = s.replaceAll("\\p{Cntrl}", " ").trim();
        return t.length() > 80 ? t.substring(0, 80).trim() : t;
    }

    /** A price difference with the decimals of the reference tick, e.g. (2, 0.25) gives "2.00". */
    public static String formatPoints(double delta, double ref) {
        return String.format(Locale.ROOT, "%." + decimals(ref) + "f", delta);
    }

    /** A price with the decimals of the tick, e.g. (4500.25, 0.25) gives "4500.25". */
    public static String formatPriceLabel(double price, double tick) {
        return String.format(Locale.ROOT, "%." + decimals(tick) + "f", price);
    }

    /** Dash pattern of a line style at a width, or null for a solid line. */
    public static float[] dashPattern(LineStyle style, int width) {
        float w = Math.max(1, width);
        if (style == null) return null;
        switch (style) {
            case DOTTED: return new float[] {w, 2 * w};
            case DASH_SMALL: return new float[] {4 * w, 3 * w};
            case DASH_LARGE: return new float[] {10 * w, 5 * w};
            default: return null;
        }
    }

    /** Dollars per point of the common futures roots. */
    private static final Map<String, Double> DOLLARS_PER_POINT = Map.ofEntries(
        Map.entry("ES", 50.0), Map.entry("MES", 5.0), Map.entry("NQ", 20.0), Map.entry("MNQ", 2.0),
        Map.entry("YM", 5.0), Map.entry("MYM", 0.5), Map.entry("RTY", 50.0), Map.entry("M2K", 5.0),
        Map.entry("CL", 1000.0), Map.entry("MCL", 100.0), Map.entry("QM", 500.0), Map.entry("NG", 10000.0),
        Map.entry("GC", 100.0), Map.entry("MGC", 10.0), Map.entry("SI", 5000.0), Map.entry("HG", 25000.0),
        Map.entry("ZB", 1000.0), Map.entry("UB", 1000.0), Map.entry("ZN", 1000.0), Map.entry("ZF", 1000.0),
        Map.entry("ZT", 2000.0), Map.entry("6E", 125000.0), Map.entry("6B", 62500.0), Map.entry("6A", 100000.0),
        Map.entry("6C", 100000.0), Map.entry("6J", 12500000.0), Map.entry("FDAX", 25.0), Map.entry("FESX", 10.0));

    /** $/point of an instrument root from its symbol; 0 when unknown. */
    public static double configuredValue(String root) {
        return DOLLARS_PER_POINT.getOrDefault(rootOf(root), 0.0);
    }

    /** Size of the range between two prices. */
    public static DeltaStats deltaOf(double p1, double p2, double tick, double dollarsPerPoint) {
        double delta = Math.abs(p1 - p2);
        double ticks = tick > 0 ? delta / tick : 0.0;
        boolean hasDollars = dollarsPerPoint > 0;
        return new DeltaStats(ticks, delta, hasDollars ? delta * dollarsPerPoint : 0.0, hasDollars);
    }

    /** Risk (entry to stop) and reward (entry to target) in ticks and dollars, and their ratio. */
    public static RiskReward riskRewardOf(double entry, double stop, double target, double tick, double dollarsPerPoint) {
        double risk = Math.abs(entry - stop);
        double reward = Math.abs(target - entry);
        boolean unlimited = risk < 1e-12;
        boolean hasDollars = dollarsPerPoint > 0;
        return new RiskReward(unlimited, unlimited ? 0.0 : reward / risk,
            tick > 0 ? risk / tick : 0.0, hasDollars ? risk * dollarsPerPoint : 0.0,
            tick > 0 ? reward / tick : 0.0, hasDollars ? reward * dollarsPerPoint : 0.0, hasDollars);
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A price on the tick grid (unchanged when the tick is unknown). */
    static double snap(double price, double tick) {
        if (!(tick > 0) || !Double.isFinite(price)) return price;
        return BigDecimal.valueOf(Math.round(price / tick) * tick)
            .setScale(decimals(tick) + 2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Decimals of a tick size, 0-8; 2 when unknown. */
    static int decimals(double tick) {
        if (!(tick > 0) || !Double.isFinite(tick)) return 2;
        int scale = BigDecimal.valueOf(tick).stripTrailingZeros().scale();
        return Math.max(0, Math.min(8, scale));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
