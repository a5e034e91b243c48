package com.calnera.bookmap.pipper.markup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog.AnnotationStore;

/**
 * Finds runs of consecutive same-kind event markers (stop moves, target moves, size changes, exits) and
 * collapses selected runs into a single summary marker.
 */
public final class EventGroups {

    /** Suffix that marks a collapse-group id ({@code <head groupId>~c}). */
    public static final String SUFFIX = "~c";

    /**
     * One run of at least two consecutive event markers of the same {@link GroupKind}. Its {@link #groupId} is
     * derived from the head member's {@code groupId} plus {@value #SUFFIX}.
     */
    public static final class Group {
        /** The marker family of this run. */
        public final GroupKind kind;

        /** The head member's {@code groupId}. */
        public final String anchorKey;

        /** The group's own id: {@code anchorKey + SUFFIX}. */
        public final String groupId;

        /** The grouped member annotations, in step order. */
        public final List<MarkupAnnotation> events;

        /**
         * events must hold at least one marker, since the head supplies the ids. The list is
         * wrapped, not copied, so callers pass a list they no longer touch.
         */
        Group(GroupKind kind, List<MarkupAnnotation> events) {
            this.kind = kind;
            this.events = Collections.unmodifiableList(events);
            this.anchorKey = events.get(0).groupId;
            // A head member with groupId "s7" gives the group id "s7~c".
            this.groupId = anchorKey + SUFFIX;
        }

        /** @return number of markers in this group. */
        public int eventCount() { return events.size(); }

        @Override public String toString() {
            return "Group[" + groupId + " " + kind + " x" + events.size() + "]";
        }
    }

    private EventGroups() { }

    // ── grouping ──────────────────────

    /**
     * @return the family an annotation kind is grouped under, or {@code null} when the kind is not grouped.
     */
    public static GroupKind kindOf(MarkupAnnotation.Kind kind) {
        if (kind == null) return null;
        switch (kind) {
            case STOP_TIGHTENED: case STOP_WIDENED:           return GroupKind.STOP;
            case TARGET_IMPROVED: case TARGET_DETERIORATED:   return GroupKind.TARGET;
            case SIZE_CHANGE:                                 return GroupKind.SIZE;
            case EXIT:                                        return GroupKind.EXIT;
            default:                                          return null;          // not grouped
        }
    }

    /** @return true when {@code groupId} ends with the collapse-group suffix and has something before it. */
    public static boolean hasGroupSuffix(String groupId) {
        // A bare "~c" is not a group id, so stripSuffix never returns an empty string.
        return groupId != null && groupId.endsWith(SUFFIX) && groupId.length() > SUFFIX.length();
    }

    /** Strips the {@value #SUFFIX} collapse-group suffix from {@code groupId}; returns the input unchanged when it
     *  carries no suffix. */
    public static String stripSuffix(String groupId) {
        // For example, "s7~c" becomes "s7", and "s7" is returned as is.
        return hasGroupSuffix(groupId) ? groupId.substring(0, groupId.length() - SUFFIX.length()) : groupId;
    }

    /**
     * The event markers eligible for grouping: {@code EVENT} anchored, with a positive step, and not excluded by
     * {@link MarkerVisibility#isHidden}; sorted by step.
     */
    private static List<MarkupAnnotation> groupableEvents(UntimedAdjustments adjust, MarkerState state, AnnotationStore anchors) {
        List<MarkupAnnotation> events = new ArrayList<MarkupAnnotation>();
        List<MarkupAnnotation> all = adjust.adjustments;
        for (int p = 0; p < all.size(); p++) {
            MarkupAnnotation e = all.get(p);
            if (e.anchor != MarkupAnnotation.Anchor.EVENT || e.step <= 0
                    || MarkerVisibility.isHidden(state, anchors, e.groupId))
                continue;
            events.add(e);
        }
        // Runs are found among neighbours in this list, so it must be in step order.
        // Collections.sort is stable, so markers with equal steps keep their list order.
        Collections.sort(events, new java.util.Comparator<MarkupAnnotation>() {
            @Override public int compare(MarkupAnnotation a, MarkupAnnotation c) {
                return Integer.compare(a.step, c.step); // order by step
            }
        });
        return events;
    }

    /**
     * The ids of the groups to collapse: every STOP group, plus any other group that has a member whose
     * {@code groupId} is in {@code tagGroupIds}.
     */
    public static Set<String> selectGroupIds(List<Group> groups, Set<String> tagGroupIds) {
        // Insertion order follows group order. A STOP group is always selected, whatever the tags
        // are.
        Set<String> ids = new java.util.LinkedHashSet<String>();
        if (groups == null) return ids;
        for (int g = 0; g < groups.size(); g++) {
            Group gr = groups.get(g);
            if (gr.kind == GroupKind.STOP) ids.add(gr.groupId);
            else if (tagGroupIds != null && !tagGroupIds.isEmpty())
                for (int j = 0; j < gr.events.size(); j++)
                    if (tagGroupIds.contains(gr.events.get(j).groupId)) { ids.add(gr.groupId); break; }
        }
        return ids;
    }

    /**
     * The group ids in {@code tagGroupIds} whose group head is not compact in {@code state}, in group order.
     *
     * @param tagGroupIds the selected group ids; may be {@code null}/empty (then the result is empty).
     * @param groups      the ordered groups ({@link #groupEvents}).
     */
    public static Set<String> visibleGroupIds(Set<String> tagGroupIds, List<Group> groups, MarkerState state) {
        Set<String> out = new LinkedHashSet<String>();
        if (tagGroupIds == null || tagGroupIds.isEmpty() || groups == null) return out;
        for (int g = 0; g < groups.size(); g++) {
            Group group = groups.get(g);
            // A null state treats every head as not compact.
            if (tagGroupIds.contains(group.groupId) && (state == null || !state.isCompact(group.anchorKey)))
                out.add(group.groupId);
        }
        return out;
    }

    /**
     * The head key whose compact state governs the group named by {@code groupId} (a {@link Group#groupId} or
     * any member's groupId), or {@code null} when no such group exists. A member id resolves only while its
     * group's head is compact.
     */
    public static String groupHeadFor(UntimedAdjustments adjust, MarkerState state, AnnotationStore anchors, String groupId) {
        if (groupId == null || adjust == null) return null;
        // Groups are rebuilt from the current inputs, so an id only resolves against the present
        // layout.
        List<Group> groups = groupEvents(adjust, state, anchors);
        for (int g = 0; g < groups.size(); g++) {
            Group group = groups.get(g);
            // A group's own id resolves whether or not its head is compact.
            if (groupId.equals(group.groupId))
                return group.anchorKey;
            for (int e = 0; e < group.events.size(); e++)
                if (groupId.equals(group.events.get(e).groupId))
                    return (state != null && state.isCompact(group.anchorKey)) ? group.anchorKey : null;
        }
        return null;
    }

    /**
     * The runs of at least two consecutive eligible event markers of the same {@link GroupKind}, in step order.
     */
    public static List<Group> groupEvents(UntimedAdjustments adjustments, MarkerState state, AnnotationStore anchors) {
        List<Group> out = new ArrayList<Group>();
        if (adjustments == null || adjustments.isEmpty()) return out;

        List<MarkupAnnotation> all = groupableEvents(adjustments, state, anchors);
        for (int i = 0; i < all.size();) {
            GroupKind kind = kindOf(all.get(i).kind);
            // A marker of an ungrouped kind also ends any run. STOP, EXIT, STOP gives no group.
            if (kind == null) { i++; continue; } // not groupable → stays an individual
            int j = i + 1;
            while (j < all.size() && kindOf(all.get(j).kind) == kind) j++; // the maximal run of this kind
            // A lone marker never forms a group. subList is a view of all, so it is copied into a
            // list the Group can own.
            if (j - i >= 2) out.add(new Group(kind, new ArrayList<MarkupAnnotation>(all.subList(i, j))));
            // The scan jumps past the whole run, so each marker belongs to at most one group.
            i = j;
        }
        return out;
    }

    // ── collapsing ──────────────

    /**
     * The single marker that stands in for a collapsed group: built from the head member and stamped with the
     * group's {@link Group#groupId}.
     */
    public static MarkupAnnotation collapsedEvent(Group group, double noise) {
        MarkupAnnotation head = group.events.get(0);
        // The summary marker reuses the head's kind, step, time and price. Only its texts and id
        // come from the group.
        return new MarkupAnnotation(head.kind, MarkupAnnotation.Anchor.EVENT, head.step, head.time,
                head.price, groupLabel(group, noise), groupSummary(group, noise), true, group.groupId);
    }

    /**
     * Label of a collapsed group: the member count and kind, plus the shared price for an EXIT run whose
     * members all have one.
     */
    public static String groupLabel(Group group, double noise) {
        int count = group.eventCount();
        switch (group.kind) {
            case STOP: return count + " stop moves";
            case TARGET: return count + " target moves";
            case SIZE: return count + " size changes";
            // EXIT is the only kind left here.
            default:
                double price = commonPrice(group);
                // Three exits at one price read as "3 exits @ <price>"; otherwise just "3 exits".
                return Double.isNaN(price) ? count + " exits" : count + " exits @ " + TradeEvents.formatPrice(price, noise);
        }
    }

    /**
     * Detail line of a collapsed group: the final stop/target price, or for an EXIT run without a common price
     * the first-to-last price range; {@code null} otherwise.
     */
    public static String groupSummary(Group group, double noise) {
        List<MarkupAnnotation> ev = group.events;
        // The last member in step order carries the final price.
        MarkupAnnotation tail = ev.get(ev.size() - 1);
        switch (group.kind) {
            case STOP: return isUsablePrice(tail.price) ? "final stop " + TradeEvents.formatPrice(tail.price, noise) : null;
            case TARGET: return isUsablePrice(tail.price) ? "final target " + TradeEvents.formatPrice(tail.price, noise) : null;
            case EXIT:
                // When every exit shares one price, the label already shows it.
                if (!Double.isNaN(commonPrice(group))) return null; // the label already names the price
                MarkupAnnotation first = ev.get(0);
                return isUsablePrice(first.price) && isUsablePrice(tail.price)
                        ? TradeEvents.formatPrice(first.price, noise) + " to " + TradeEvents.formatPrice(tail.price, noise)
                        : null;
        }
        // SIZE groups have no detail line.
        return null;
    }

    /**
     * The price every member shares (within 1e-9), else {@code NaN}; an unusable price on any member also gives
     * {@code NaN}.
     */
    private static double commonPrice(Group g) {
        List<MarkupAnnotation> ev = g.events;
        // Members are compared with the head's price, not with each other. So 1.0, 1.0+8e-10 and
        // 1.0-8e-10 still share the price 1.0.
        double p0 = ev.get(0).price;
        if (!isUsablePrice(p0)) return Double.NaN;
        for (int i = 1; i < ev.size(); i++) {
            double p = ev.get(i).price;
            if (!isUsablePrice(p) || Math.abs(p - p0) > 1e-9) return Double.NaN;
        }
        return p0;
    }

    /**
     * Replaces the head of each group whose id is in {@code groupIds} with its {@link #collapsedEvent} and drops
     * the group's other members; everything else is kept in order. Returns {@code adjustments} itself when there
     * is nothing to collapse.
     */
    public static UntimedAdjustments collapseSeries(UntimedAdjustments adjustments,
            List<Group> groups, Set<String> groupIds, double noise) {
        // The same instance is returned, not a copy; collapseChart relies on that identity to
        // detect a no-op.
        if (adjustments == null || groups == null || groupIds == null || groupIds.isEmpty()) return adjustments;
        // Keyed by the head member's groupId (anchorKey), which is matched against each
        // annotation's groupId below.
        Map<String, Group> head = new HashMap<String, Group>(); // anchorKey → selected group
        Set<String> absorbedMember = new HashSet<String>();       // trailing members the head's chip stands for
        for (int g = 0; g < groups.size(); g++) {
            Group grp = groups.get(g);
            if (!groupIds.contains(grp.groupId)) continue;
            head.put(grp.anchorKey, grp);
            // Starts at 1 because the head is replaced by the summary marker, not dropped.
            for (int e = 1; e < grp.events.size(); e++) absorbedMember.add(grp.events.get(e).groupId);
        }
        if (head.isEmpty()) return adjustments; // none of the requested ids are current → unchanged
        List<MarkupAnnotation> kept = new ArrayList<MarkupAnnotation>(adjustments.adjustments.size());
        for (int i = 0; i < adjustments.adjustments.size(); i++) {
            MarkupAnnotation e = adjustments.adjustments.get(i);
            // The head is checked before the absorbed set. Its summary marker takes its place in
            // the original order.
            Group hit = head.get(e.groupId);
            if (hit != null) { kept.add(collapsedEvent(hit, noise)); continue; } // one chip standing for the run
            if (absorbedMember.contains(e.groupId)) continue;                        // drop a collapsed member
            kept.add(e);                                                                     // ungrouped kept
        }
        // The dropped and skipped counts are carried over unchanged.
        return new UntimedAdjustments(kept, adjustments.droppedCount, adjustments.skippedCount);
    }

    /**
     * Applies {@link #collapseSeries} to the trade's layout. Returns {@code trade} unchanged when nothing
     * collapses; the trade itself is never modified.
     */
    public static MarkupTrade collapseChart(MarkupTrade trade, List<Group> groups, Set<String> groupIds) {
        if (trade == null) return trade;
        // Without a document, prices are formatted with a noise of 0.
        double noise = trade.document == null ? 0d : trade.document.zMin;
        UntimedAdjustments c = collapseSeries(trade.layout, groups, groupIds, noise);
        // Identity, not equals. collapseSeries returns the same layout object exactly when nothing
        // collapsed.
        return c == trade.layout ? trade // nothing collapsed → no-op
                : new MarkupTrade(trade.title, trade.document, c, trade.settings, trade.meta);
    }

    /** True for a finite price greater than zero. */
    private static boolean isUsablePrice(double p) {
        // Zero, negative, NaN and infinite prices all count as unusable.
        return !Double.isNaN(p) && !Double.isInfinite(p) && p > 0d;
    }

    /** Grouped-marker families ({@link #kindOf(MarkupAnnotation.Kind)}). */
    public enum GroupKind {
        /** stop moves. */
        STOP,
        /** target moves. */
        TARGET,
        /** size changes. */
        SIZE,
        /** exits. */
        EXIT
    }
}
