/*
 * Manages the user's callouts as immutable MarkupItem values, held in a list capped at 20. The
 * add, update, anchor and remove operations each work on a fresh copy and never modify the list
 * they are given. serialize and deserialize store the list as one string: items are joined by ';',
 * and each item has five '~'-separated fields (key, anchored flag, time, price, text). The text is
 * URL-safe Base64, so it cannot contain either separator. toChartEvent turns an item into a
 * drawable MarkupAnnotation.
 */
package com.calnera.bookmap.pipper.markup2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** User-made markup items, serialized with URL-safe Base64 text. Invalid entries are skipped when decoding. */
public final class CustomMarkups {
    /**
     * MAX_TEXT_LENGTH is enforced by trimText. MAX_ITEMS caps addItem, serialize and deserialize.
     */
    public static final String ID_PREFIX = "C:"; public static final int MAX_TEXT_LENGTH = 160, MAX_ITEMS = 20;
    private CustomMarkups() { }

    /**
     * At least one character must follow "C:", so "C:" on its own is not a custom id.
     */
    public static boolean isCustomId(String key) { return key != null && key.length() > ID_PREFIX.length() && key.startsWith(ID_PREFIX); }
    public static boolean isCustomType(MarkupAnnotation.Kind k) { return k == MarkupAnnotation.Kind.CUSTOM_NOTE || k == MarkupAnnotation.Kind.CUSTOM_MARK; }
    public static boolean isAnchoredType(MarkupAnnotation.Kind k) { return k == MarkupAnnotation.Kind.CUSTOM_MARK; }

    /**
     * The base id is the prefix plus n in base 36, with negative n clamped to 0: n=100 gives
     * "C:2s". If that id is taken, the suffixes "-1", "-2" and so on are tried up to "-rr" (999).
     * After that, "-x" is returned without being checked against used.
     */
    public static String newId(long n, java.util.Set<String> used) {
        String base = ID_PREFIX + Long.toString(Math.max(0L, n), 36);
        if (used == null || !used.contains(base)) return base;
        for (int i = 1; i < 1000; i++) { String c = base + "-" + Integer.toString(i, 36); if (!used.contains(c)) return c; }
        return base + "-x";
    }

    /**
     * Uses the same test as the unanchored branch of toChartEvent.
     */
    public static boolean hasValidAnchor(ReviewOptions options) { return options != null && options.startTime > 0L && options.xMin > 0d; }

    /** An unanchored item is placed at the options' start time and price; without a valid position it is not drawn. */
    public static MarkupAnnotation toChartEvent(MarkupItem item, ReviewOptions options) {
        if (item == null || item.text.isEmpty()) return null;
        long time; double price;
        // Anchored items use their own position. Unanchored items fall back to the options'
        // startTime and use xMin as the price.
        if (item.anchored) { time = item.anchorTime; price = item.anchorPrice; }
        else if (options != null && options.startTime > 0L && options.xMin > 0d) {
            time = options.startTime; price = options.xMin;
        } else return null;
        return new MarkupAnnotation(item.kind(), MarkupAnnotation.Anchor.EVENT, 0, time, price,
                item.text, null, true, item.key);
    }

    public static List<MarkupItem> addItem(List<MarkupItem> items, MarkupItem item) {
        List<MarkupItem> out = copyItems(items);
        // Empty text, a full list of 20, or a null item all give back a plain copy without the
        // item.
        if (item == null || item.text.isEmpty() || out.size() >= MAX_ITEMS) return out;
        // A duplicate key keeps the existing item and drops the new one.
        for (int i = 0; i < out.size(); i++) if (out.get(i).key.equals(item.key)) return out;
        out.add(item); return Collections.unmodifiableList(out);
    }
    public static List<MarkupItem> updateItem(List<MarkupItem> items, MarkupItem item) {
        List<MarkupItem> out = copyItems(items); if (item == null) return Collections.unmodifiableList(out);
        for (int i = 0; i < out.size(); i++) if (out.get(i).key.equals(item.key)) {
            // Because the constructor trims, whitespace-only text counts as empty here, so the
            // update removes the item.
            if (item.text.isEmpty()) out.remove(i); else out.set(i, item);
            return Collections.unmodifiableList(out);
        }
        // An unknown key is not added; the copy is returned unchanged.
        return Collections.unmodifiableList(out);
    }
    /** Returns {@code null} when the item is missing or the anchor time/price is invalid. */
    public static List<MarkupItem> anchorItem(List<MarkupItem> items, String key, long time, double price) {
        MarkupItem item = findItem(items, key);
        // Null signals failure, as distinct from an unchanged list. The constructor checks the
        // anchor a second time.
        return item == null || time <= 0L || !isFiniteNumber(price) ? null : updateItem(items, item.withAnchor(time, price));
    }
    public static List<MarkupItem> removeItem(List<MarkupItem> items, String key) {
        List<MarkupItem> out = copyItems(items);
        // Only the first match is removed. A missing key gives an unchanged copy.
        for (int i = 0; i < out.size(); i++) if (out.get(i).key.equals(key)) { out.remove(i); break; }
        return Collections.unmodifiableList(out);
    }
    public static MarkupItem findItem(List<MarkupItem> items, String key) {
        if (items == null || key == null) return null;
        for (int i = 0; i < items.size(); i++) if (items.get(i).key.equals(key)) return items.get(i); return null;
    }
    /**
     * A new list is always created, so callers' lists are never mutated.
     */
    private static List<MarkupItem> copyItems(List<MarkupItem> s) { return s == null ? new ArrayList<MarkupItem>() : new ArrayList<MarkupItem>(s); }

    public static String serialize(List<MarkupItem> items) {
        if (items == null || items.isEmpty()) return "";
        StringBuilder b = new StringBuilder(items.size() * 48);
        // Only the first 20 positions are looked at, and null or empty items among them are
        // skipped. An unanchored "Hi" with key "C:2s" is written as "C:2s~0~0~0.0~SGk".
        for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) {
            MarkupItem it = items.get(i); if (it == null || it.text.isEmpty()) continue;
            if (b.length() > 0) b.append(';');
            b.append(it.key).append('~').append(it.anchored ? '1' : '0').append('~').append(it.anchorTime)
             .append('~').append(Double.toString(it.anchorPrice)).append('~').append(encodeText(it.text));
        }
        return b.toString();
    }
    public static List<MarkupItem> deserialize(String raw) {
        List<MarkupItem> out = new ArrayList<MarkupItem>();
        if (raw == null || raw.isEmpty()) return Collections.unmodifiableList(out);
        String[] parts = raw.split(";");
        for (int i = 0; i < parts.length && out.size() < MAX_ITEMS; i++) {
            String part = parts[i].trim(); if (part.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so an entry must have exactly five fields
            // to be accepted.
            String[] f = part.split("~", -1); if (f.length != 5 || !isCustomId(f[0])) continue;
            try {
                // Only the exact flag "1" marks an item as anchored. A bad number or bad Base64
                // throws a RuntimeException, which skips the entry without failing the whole
                // decode.
                MarkupItem item = new MarkupItem(f[0], decodeText(f[4]), "1".equals(f[1]), Long.parseLong(f[2]), Double.parseDouble(f[3]));
                if (!item.text.isEmpty()) out.add(item);
            } catch (RuntimeException ignored) { }
        }
        return Collections.unmodifiableList(out);
    }

    static String trimText(String s) {
        // CRLF and lone CR become LF, the result is trimmed, and anything beyond 160 characters is
        // cut off.
        if (s == null) return ""; String t = s.replace("\r\n", "\n").replace('\r', '\n').trim();
        return t.length() <= MAX_TEXT_LENGTH ? t : t.substring(0, MAX_TEXT_LENGTH);
    }
    private static boolean isFiniteNumber(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }
    /**
     * The URL-safe alphabet without padding produces only letters, digits, '-' and '_', which
     * keeps ';' and '~' free as separators.
     */
    private static String encodeText(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    private static String decodeText(String s) { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); }

    /** Immutable item. If {@code anchored}, the anchor has a positive time and a finite price. */
    public static final class MarkupItem {
        public final String key, text;
        public final boolean anchored; public final long anchorTime; public final double anchorPrice;
        public MarkupItem(String key, String text, boolean anchored, long anchorTime, double anchorPrice) {
            this.key = key; this.text = trimText(text);
            // An anchor with a non-positive time or a non-finite price makes the item unanchored.
            // Its time and price are then zeroed, so serialize writes "0" and "0.0".
            this.anchored = anchored && anchorTime > 0L && isFiniteNumber(anchorPrice);
            this.anchorTime = this.anchored ? anchorTime : 0L;
            this.anchorPrice = this.anchored ? anchorPrice : 0d;
        }
        public MarkupItem withText(String txt) { return new MarkupItem(key, txt, anchored, anchorTime, anchorPrice); }
        public MarkupItem withAnchor(long time, double price) { return new MarkupItem(key, text, true, time, price); }
        public MarkupItem unanchored() { return new MarkupItem(key, text, false, 0L, 0d); }
        /**
         * Anchored items are drawn as CUSTOM_MARK and the rest as CUSTOM_NOTE, which matches
         * isAnchoredType.
         */
        public MarkupAnnotation.Kind kind() { return anchored ? MarkupAnnotation.Kind.CUSTOM_MARK : MarkupAnnotation.Kind.CUSTOM_NOTE; }
        @Override public String toString() { return "MarkupCustom.Item[" + key + " anchored=" + anchored + " \"" + text + "\"]"; }
    }
}
