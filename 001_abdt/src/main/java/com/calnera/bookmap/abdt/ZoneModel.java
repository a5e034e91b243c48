package com.calnera.bookmap.abdt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The zone model of the drawing tool: zone records, their creation, editing, hit testing,
 * CSV form and the small state holders the add-on keeps per chart.
 *
 * <p>Prices are stored as prices (not ticks). A zone with {@code pixelHeight > 0} keeps a
 * constant screen height: its top and bottom are recomputed around {@link Zone#mid()} whenever
 * the price-per-pixel scale changes.
 */
public final class ZoneModel {

    /** A futures contract: root, month code, one or two year digits. */
    private static final Pattern CONTRACT = Pattern.compile("([A-Z0-9]+?)[FGHJKMNQUVXZ]\\d{1,2}");

    private ZoneModel() {
    }

    /** Buyers (support) or sellers (resistance). */
    public enum ZoneType { SUPPORT, RESISTANCE }

    /** One zone; equality stays identity. */
    public static final class Zone {
        public ZoneType type;
        public double top;
        public double bottom;
        public long startTime;
        /** Screen height in pixels, or 0 for a zone sized in price. */
        public int pixelHeight;
        /** Hex colour, or null for the colour of its type. */
        public String color;

        public double mid() {
            return (top + bottom) / 2.0;
        }
    }

    /** The zone under the pointer: part 0 top edge, 1 bottom edge, 2 body. */
    public static final class ZoneHit {
        public final int index;
        public final int part;
        /** Press price minus the zone's mid price, so a body drag keeps the grab point. */
        public final double offset;

        ZoneHit(int index, int part, double offset) {
            this.index = index;
            this.part = part;
            this.offset = offset;
        }
    }

    /** Delete-all guard: the first press arms, a second within the window confirms. */
    public static final class DeleteGuard {
        private long armedAt = -1;

        public synchronized boolean press(long now, long windowMs) {
            if (armedAt >= 0 && now - armedAt <= windowMs) {
                armedAt = -1;
                return true;
            }
            armedAt = now;
            return false;
        }
    }

    /** The zone and part last hovered on one chart. */
    public static final class HoverState {
        private Zone zone;
        private int part = -1;

        public Zone current() {
            return zone;
        }

        /** Stores the zone and part; true only when either changed. */
        public boolean set(Zone newZone, int newPart) {
            if (newZone == zone && newPart == part) return false;
            zone = newZone;
            part = newPart;
            return true;
        }
    }

    /** Root symbol of an alias: uppercased, cut at '.' or '@', month and year dropped (NQU6.CME gives NQ). */
    public static String rootSymbol(String alias) {
        String s = alias == null ? "" : alias.trim().toUpperCase(Locale.ROOT);
        int end = s.length();
        for (char c : new char[] {'.', '@'}) {
            int i = s.indexOf(c);
            if (i >= 0) end = Math.min(end, i);
        }
        s = s.substring(0, end).trim();
        Matcher contract = CONTRACT.matcher(s);
        return contract.matches() ? contract.group(1) : s;
    }

    public static boolean isUsablePricePerPixel(double pricePerPixel) {
        return Double.isFinite(pricePerPixel) && pricePerPixel > 0;
    }

    /**
     * A new zone at the price. In "px" mode it is a band of {@code px} pixels (clamped) around the
     * price; without a usable scale it falls back to a tick zone. In "ticks" mode it spans
     * {@code heightTicks} ticks centred on the price, snapped to the tick.
     */
    public static Zone createZone(String mode, int px, ZoneType type, double price,
                                  double pricePerPixel, double pricePerTick, int heightTicks, long time) {
        Zone z = new Zone();
        z.type = type;
        z.startTime = time;
        if ("px".equals(ZoneSettings.parseSizingMode(mode)) && isUsablePricePerPixel(pricePerPixel)) {
            z.pixelHeight = ZoneSettings.clampHeight(px);
            z.top = price + z.pixelHeight * pricePerPixel / 2.0;
            z.bottom = price - z.pixelHeight * pricePerPixel / 2.0;
            return z;
        }
        int ticks = Math.max(1, heightTicks);
        double bottom = snap(price - ticks * pricePerTick / 2.0, pricePerTick);
        z.bottom = bottom;
        z.top = bottom + ticks * pricePerTick;
        return z;
    }

    public static int lastZoneIndex(List<Zone> zones) {
        return zones.size() - 1;
    }

    /** Index of the zone whose band is closest to the price (0 inside it), or -1 when empty. */
    public static int nearestZoneIndex(List<Zone> zones, double price) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);
            double distance = price > z.top ? price - z.top : price < z.bottom ? z.bottom - price : 0;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** Zones from CSV lines {@code type,top,bottom,startTime,pixelHeight,color}; bad lines are skipped. */
    public static List<Zone> parseZones(List<String> lines) {
        List<Zone> zones = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.trim().split(",", -1);
            if (f.length < 5) continue;
            try {
                Zone z = new Zone();
                z.type = ZoneType.valueOf(f[0].trim());
                z.top = Double.parseDouble(f[1].trim());
                z.bottom = Double.parseDouble(f[2].trim());
                z.startTime = Long.parseLong(f[3].trim());
                z.pixelHeight = Integer.parseInt(f[4].trim());
                z.color = f.length > 5 && !f[5].trim().isEmpty() ? f[5].trim() : null;
                if (!Double.isFinite(z.top) || !Double.isFinite(z.bottom)) continue;
                zones.add(z);
            } catch (IllegalArgumentException bad) {
                // skip the line
            }
        }
        return zones;
    }

    public static List<String> toCsvLines(List<Zone> zones) {
        List<String> lines = new ArrayList<>();
        for (Zone z : zones) {
            lines.add(z.type + "," + z.top + "," + z.bottom + "," + z.startTime + ","
                    + z.pixelHeight + "," + (z.color == null ? "" : z.color));
        }
        return lines;
    }

    /** A pixel zone keeps its mid price and gets the top and bottom of its height at the new scale. */
    public static void rescaleZone(Zone z, double pricePerPixel) {
        if (z.pixelHeight <= 0 || !isUsablePricePerPixel(pricePerPixel)) return;
        double mid = z.mid();
        z.top = mid + z.pixelHeight * pricePerPixel / 2.0;
        z.bottom = mid - z.pixelHeight * pricePerPixel / 2.0;
    }

    /** The topmost zone at the price: an edge within the tolerance, else the body. */
    public static ZoneHit hitTest(List<Zone> zones, double price, double tolPrice, double pricePerPixel) {
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Math.abs(price - z.top) <= tolPrice) return new ZoneHit(i, 0, price - z.mid());
            if (Math.abs(price - z.bottom) <= tolPrice) return new ZoneHit(i, 1, price - z.mid());
        }
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (price > z.bottom && price < z.top) return new ZoneHit(i, 2, price - z.mid());
        }
        return null;
    }

    /** Moves the top or bottom edge to the price snapped to the tick, keeping at least one tick. */
    public static void dragEdge(Zone z, boolean top, double price, double tick) {
        double p = snap(price, tick);
        if (top) {
            z.top = Math.max(p, z.bottom + tick);
        } else {
            z.bottom = Math.min(p, z.top - tick);
        }
    }

    /** A pixel zone's edge drag: the new height is twice the distance from its mid, in pixels. */
    public static void dragPixelEdge(Zone z, double price, double pricePerPixel) {
        if (!isUsablePricePerPixel(pricePerPixel)) return;
        z.pixelHeight = ZoneSettings.clampHeight((int) Math.round(2 * Math.abs(price - z.mid()) / pricePerPixel));
        rescaleZone(z, pricePerPixel);
    }

    /** Moves the zone so its mid sits at the anchor price, snapped to the tick. */
    public static void moveZone(Zone z, double anchorPrice, double tick) {
        double shift = snap(anchorPrice, tick) - snap(z.mid(), tick);
        z.top += shift;
        z.bottom += shift;
    }

    /** Window row text, e.g. "Buyers 4500.25–4502.25 (8t)". */
    public static String formatZoneRow(Zone z, double tick) {
        String name = z.type == ZoneType.SUPPORT ? "Buyers" : "Sellers";
        int decimals = tick > 0 ? Math.max(0, java.math.BigDecimal.valueOf(tick).stripTrailingZeros().scale()) : 2;
        String range = String.format(Locale.ROOT, "%." + decimals + "f\u2013%." + decimals + "f", z.bottom, z.top);
        String size = z.pixelHeight > 0 ? z.pixelHeight + "px"
                : tick > 0 ? Math.round((z.top - z.bottom) / tick) + "t" : "";
        return name + " " + range + (size.isEmpty() ? "" : " (" + size + ")");
    }

    private static double snap(double price, double tick) {
        return tick > 0 ? Math.round(price / tick) * tick : price;
    }
}
