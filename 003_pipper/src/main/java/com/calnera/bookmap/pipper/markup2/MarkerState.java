package com.calnera.bookmap.pipper.markup2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-group marker presentation state: offsets, connector extents ({@code key~ext}), hidden flags
 * ({@code key~hide}) and compact flags ({@code key~cx}), serialized as {@code key=x,y;...}.
 */
public final class MarkerState {

    /** Ordered map of group key to [x, y] offset. */
    private final Map<String, int[]> states = new LinkedHashMap<String, int[]>();

    /** Default alternating-step vertical offset unit when no measured layout exists. */
    static final int STEP_OFFSET = 56;

    /** Vertical offset of the first step rows. */
    static final int BASE_OFFSET = 66;

    /** Key suffix marking that a group was explicitly hidden. */
    static final String HIDE_SUFFIX = "~hide";

    /** Key suffix marking an extent-only resource (a measured connector lane). */
    static final String EXT_SUFFIX = "~ext";

    /** Key suffix marking a compact card. */
    static final String CX_SUFFIX = "~cx";

    /** Base horizontal margin of a card: a fixed gap plus the connector width. */
    public static int getBaseMargin() {
        return 18 + MarkupStyle.getConnectorWidth();
    }

    /** Returns the stored offset for a group, or null when no maintained offset exists. */
    public int[] getOffset(String groupId) {
        int[] offset = states.get(groupId);
        // A copy is returned, so callers cannot change the stored offset.
        return offset == null ? null : new int[] {offset[0], offset[1]};
    }

    /** Stores an explicit offset for a group. */
    public void setOffset(String groupId, int dx, int dy) {
        // Offsets, extents and flags share one map; flags and extents are kept apart only by their
        // key suffix.
        if (groupId == null || groupId.isEmpty()) return;
        states.put(groupId, new int[] {dx, dy});
    }

    /** @return whether any maintained value or flag is present. */
    public boolean isEmpty() {
        // Flags and extents count, so a state holding only a hidden flag is not empty.
        return states.isEmpty();
    }

    /** Removes offset and extent entries, keeping the hidden and compact flags. */
    public void pruneEntries() {
        java.util.Iterator<String> it = states.keySet().iterator();
        while (it.hasNext()) {
            // Entries with the ~ext suffix are not flag keys, so extents are removed along with
            // offsets.
            if (!isFlagKey(it.next())) it.remove();
        }
    }

    private static boolean isFlagKey(String key) {
        return key.endsWith(HIDE_SUFFIX) || key.endsWith(CX_SUFFIX);
    }

    /** @return number of stored entries including any flag and extent resources. */
    public int size() {
        return states.size();
    }

    /** @return whether any entry other than a hidden or compact flag is stored. */
    public boolean hasOffsets() {
        for (String key : states.keySet()) {
            // Extent entries count as offsets here.
            if (!isFlagKey(key)) return true;
        }
        return false;
    }

    // Extent (~ext): explicit connector-lane run.

    /** Stored run distance for a group, or 0 when none is recorded. */
    public int getExtent(String groupId) {
        if (groupId == null || groupId.isEmpty()) return 0;
        int[] v = states.get(groupId + EXT_SUFFIX);
        // A negative value loaded from serialized text reads as 0.
        return v == null ? 0 : Math.max(0, v[0]);
    }

    /** Records the connector-lane run; a non-positive value removes it. */
    public void setExtent(String groupId, int extent) {
        if (groupId == null || groupId.isEmpty()) return;
        if (extent <= 0) {
            states.remove(groupId + EXT_SUFFIX);
        } else {
            // Stored as a pair, so every entry fits the key=x,y serialized form.
            states.put(groupId + EXT_SUFFIX, new int[] {extent, 0});
        }
    }

    /** Pins v into [0, hi - lo minus a small margin]. */
    public static long clampToRange(long v, long lo, long hi) {
        // The result is measured from lo, not absolute. Example: lo 0, hi 1000 gives margin 20 and
        // top 980, so 995 becomes 980 and -5 becomes 0.
        long range = hi - lo;
        if (range <= 0) return 0;
        // The margin is at least 1, so a range of 10 allows at most 9.
        long margin = Math.max(1L, range / 50L);
        long top = range - margin;
        if (top < 0) top = 0;
        return Math.max(0L, Math.min(top, v));
    }

    // Hidden (~hide): explicit hidden-state bit.

    /** Returns whether the explicit hidden-state bit is set for this group. */
    public boolean isHidden(String groupId) {
        if (groupId == null || groupId.isEmpty()) return false;
        int[] v = states.get(groupId + HIDE_SUFFIX);
        // Any non-zero first value counts as set, including values loaded from text.
        return v != null && v[0] != 0;
    }

    /**
     * Sets or clears the explicit hidden-state bit. Returns whether state changed.
     */
    public boolean setHidden(String groupId, boolean hidden) {
        if (groupId == null || groupId.isEmpty()) return false;
        // A no-op returns false without touching the map. Clearing removes the key rather than
        // storing 0.
        if (isHidden(groupId) == hidden) return false;
        if (hidden) {
            states.put(groupId + HIDE_SUFFIX, new int[] {1, 0});
        } else {
            states.remove(groupId + HIDE_SUFFIX);
        }
        return true;
    }

    // Compact (~cx): explicit compact-card flag.

    /** Returns whether the group's card is rendered in compact form. */
    public boolean isCompact(String groupId) {
        if (groupId == null || groupId.isEmpty()) return false;
        int[] v = states.get(groupId + CX_SUFFIX);
        return v != null && v[0] != 0;
    }

    /**
     * Sets or clears the compact flag. Returns whether state changed.
     */
    public boolean setCompact(String groupId, boolean compact) {
        if (groupId == null || groupId.isEmpty()) return false;
        // A no-op returns false without touching the map. Clearing removes the key rather than
        // storing 0.
        if (isCompact(groupId) == compact) return false;
        if (compact) {
            states.put(groupId + CX_SUFFIX, new int[] {1, 0});
        } else {
            states.remove(groupId + CX_SUFFIX);
        }
        return true;
    }

    /** Clears the offset and extent of a group; returns whether anything was removed. */
    public boolean clearState(String groupId) {
        if (groupId == null || groupId.isEmpty()) return false;
        boolean removed = states.remove(groupId) != null;
        // The extent removal comes first in the ||, so it always runs and is never skipped by the
        // earlier result.
        return states.remove(groupId + EXT_SUFFIX) != null || removed;
    }

    // Pure offset (no state mutation): offsetFor / defaultOffset / clampOffset.

    /** Explicit or default render offset for a group. */
    public int[] getOffsetFor(MarkupAnnotation annotation, int width, int height) {
        if (annotation == null) return new int[] {0, 0};
        int[] stored = getOffset(annotation.groupId);
        // Width and height only matter when no stored offset exists.
        return stored != null ? stored : defaultOffset(annotation, width, height);
    }

    /** Default offset before explicit resize or move. */
    public static int[] defaultOffset(MarkupAnnotation annotation, int width, int height) {
        if (annotation == null) return new int[] {0, 0};
        int base = getBaseMargin();
        // Places the card left of the anchor by half its width plus the base margin.
        int left = -(width / 2 + base);
        if (annotation.anchor != MarkupAnnotation.Anchor.EVENT) return new int[] {left, 0};
        // Notes, trade stats and custom markups use fixed rows; other events alternate by step.
        if (annotation.kind == MarkupAnnotation.Kind.NOTE) return new int[] {left, 234};
        if (annotation.kind == MarkupAnnotation.Kind.TRADE_STATS) return new int[] {left, 290};
        if (CustomMarkups.isCustomType(annotation.kind)) return new int[] {left, -234};
        // A step of 0 or less counts as step 1. Example: steps 1, 2, 3, 4 give dy +66, -66, +122,
        // -122.
        int band = Math.max(1, annotation.step) - 1;
        int sign = band % 2 == 0 ? 1 : -1;
        int dy = sign * (BASE_OFFSET + (band / 2) * STEP_OFFSET);
        return new int[] {left, dy};
    }

    /** Clamps an offset so a card of the given size stays inside {@code {minX, minY, maxX, maxY}}. */
    public static int[] clampOffset(int[] offset, int disp, int half, int[] bounds) {
        if (offset == null) return null;
        // Bounds that are null or too short return the same array instance, not a copy.
        if (bounds == null || bounds.length < 4) return offset;
        // disp is the card width on x; half is the card height on y.
        int x = clampAxis(offset[0], disp, bounds[0], bounds[2]);
        int y = clampAxis(offset[1], half, bounds[1], bounds[3]);
        return new int[] {x, y};
    }

    private static int clampAxis(int value, int dimension, int lowerBound, int upperBound) {
        // Example: bounds 0..100 and size 31 give min 15 and max 84. The odd pixel is taken from
        // the upper side.
        int min = lowerBound + dimension / 2;
        int max = upperBound - (dimension - dimension / 2);
        // When the card cannot fit, it is pinned to the lower bound.
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    // Serialize/deserialize/prune: key1=x1,y1;key2=x2,y2;...

    /** Serializes the state map to {@code key1=x1,y1;key2=x2,y2;...}. */
    public String serialize() {
        StringBuilder out = new StringBuilder(states.size() * 14);
        for (Map.Entry<String, int[]> entry : states.entrySet()) {
            if (out.length() > 0) out.append(';');
            // Flags and extents are written like offsets; deserialize reads their suffixed keys
            // back as plain group ids, so they round-trip. Keys are not escaped, so a key
            // containing ';' or '=' does not read back intact.
            out.append(entry.getKey()).append('=').append(entry.getValue()[0])
                    .append(',').append(entry.getValue()[1]);
        }
        return out.toString();
    }

    /** Parses the serialized form back; malformed entries are ignored. */
    public static MarkerState deserialize(String text) {
        MarkerState state = new MarkerState();
        // A null input gives an empty state; an empty string splits to one blank entry, which is
        // skipped.
        if (text == null) return state;
        String[] entries = text.split(";");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            if (entry.isEmpty()) continue;
            int eq = entry.indexOf('=');
            int comma = entry.indexOf(',', eq + 1);
            // Rejects a missing '=', an empty key, or a missing comma; indexOf returns -1 in that
            // case.
            if (eq <= 0 || comma <= eq) continue;
            String groupId = entry.substring(0, eq).trim();
            if (groupId.isEmpty()) continue;
            try {
                // NumberFormatException is a RuntimeException, so a bad number drops only this
                // entry.
                int dx = Integer.parseInt(entry.substring(eq + 1, comma).trim());
                int dy = Integer.parseInt(entry.substring(comma + 1).trim());
                // A repeated key takes the last value, but keeps the map position of its first
                // occurrence.
                state.setOffset(groupId, dx, dy);
            } catch (RuntimeException ignored) {
                // Isolate malformed token; let intact partial state prevail.
            }
        }
        return state;
    }

    /**
     * Strips entries whose base key (the part before '~') matches no annotation group.
     */
    public void pruneUnused(List<MarkupAnnotation> annotations) {
        // A null list prunes nothing, while an empty list prunes everything.
        if (annotations == null) return;
        java.util.Set<String> live = new java.util.HashSet<String>();
        for (int i = 0; i < annotations.size(); i++) {
            live.add(annotations.get(i).groupId);
        }
        java.util.Iterator<String> it = states.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            int sep = key.indexOf('~');
            // The base is cut at the first '~', so a group id containing '~' is matched by its
            // prefix only.
            String base = sep > 0 ? key.substring(0, sep) : key;
            if (!live.contains(base)) it.remove();
        }
    }
}
