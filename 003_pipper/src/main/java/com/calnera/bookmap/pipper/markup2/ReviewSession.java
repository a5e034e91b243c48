/*
 * Holds the editable state of one review: the timeline to draw, the per-group marker state, the
 * saved annotations and three pointer gestures. A label gesture runs select, then labelAt or
 * dragTo, and possibly resetPosition; a level gesture runs findLevelAt, selectLevel and
 * updateLevel; a trade drag runs findEventAt, beginDrag and continueDrag, with currentFrame
 * painting the live position. Each gesture writes offsets or extents into the shared MarkerState
 * and sets dirty, which clearAll reports and resets when the gesture ends. Fields are volatile,
 * and several methods copy a field into a local before checking and using it.
 */
package com.calnera.bookmap.pipper.markup2;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import com.calnera.bookmap.pipper.markup2.CustomMarkups.MarkupItem;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog.AnnotationStore;

/*
    Session state for the event review: the timeline, its marker store and
    saved overlay configuration, and the hover, level and drag selections.
*/
public final class ReviewSession {

        public final String overlayId;

    public final String sourceName;

    public final ReviewOptions settings;

    /**
     * Replaced as a whole by the tilt review methods; the hit tests read its adjustments list.
     */
    public volatile UntimedAdjustments timeline;

    /*
        The compact, offset and extent state of this review's markers.
    */
    public final MarkerState store;

    /*
        The saved overlay configuration: annotations, note and trades.
    */
    public final AnnotationStore overlayConfig;

    // hovered leaf marker selection
    private volatile String hoveredKey = null;

        /**
         * The label being moved; set together with hoveredKey by select.
         */
        private volatile MarkupAnnotation hoveredItem = null;
        /**
         * anchor is the press point in screen pixels; center is the middle of the item's bounds at
         * press time, the base to which dragTo adds pointer movement.
         */
        private volatile int anchorX = 0, anchorY = 0, centerX = 0, centerY = 0;
        /**
         * The group's stored offset at press time, or null when it had none; resetPosition
         * restores it.
         */
        private volatile int[] savedPosition = null;

    // named level selection
    private volatile String levelKey = null;
    private volatile MarkupAnnotation levelItem = null;
    /**
     * Level time minus pointer time at selection, so the level keeps its distance from the pointer
     * while moving.
     */
    private volatile long levelOffset = 0;

    // category trade drag
    private volatile String dragKey = null;
    private volatile long dragTime = 0;
    private volatile double dragValue = 0;
    /**
     * Differences from the pointer's time and value at beginDrag to the trade's own, added back on
     * each continueDrag.
     */
    private volatile long dragTimeOffset = 0;
    private volatile double dragValueOffset = 0;
        private volatile int grabX = 0, grabY = 0;
        /**
         * grabX and grabY are the press point, and grabPosition is the label offset stored at that
         * moment, or null.
         */
        private volatile int[] grabPosition = null;

    // Set once a gesture moved something; read by clearAll.
    private volatile boolean dirty = false;

        /** A leaf label press must stay within this many pixels of its press point. */
        public static final int TILT_TOLERANCE = 3;

        /** Hit radius in pixels around a level or event dot. */
        public static final int HIT_RADIUS = 12;

    public ReviewSession(String overlayId, String sourceName,
                         ReviewOptions settings, UntimedAdjustments timeline, MarkerState store) {
        // Starts with no saved annotations.
        this(overlayId, sourceName, settings, timeline, store,
            AnnotationStore.empty());
    }

    public ReviewSession(String overlayId, String sourceName,
                         ReviewOptions settings, UntimedAdjustments timeline, MarkerState store,
                         AnnotationStore overlayConfig) {
        this.overlayId = overlayId;
        this.sourceName = sourceName;
        this.settings = settings;
        // Null store and overlay configuration are replaced here, before the timeline merge below
        // reads them.
        this.store = store != null ? store : new MarkerState();
        this.overlayConfig = overlayConfig != null ? overlayConfig
            : AnnotationStore.empty();
        // Plan extras from the settings and saved overlay are merged first, then the tilt review
        // annotation, which is shown only while the group TILT-REVIEW is compact in the store.
        this.timeline = TiltReview.mergeTiltAnnotation(
            TradeEvents.withPlanExtras(timeline, settings,
                this.overlayConfig), settings,
            this.store.isCompact("TILT-REVIEW"));
    }

    /*
        Rebuilds the tilt review annotation of the timeline. Returns true
        only when the timeline changed.
    */
    public boolean updateTiltReview(boolean tiltVisible) {
        // The tilt annotation is kept when requested or while its compact flag is set.
        boolean visible = tiltVisible || store.isCompact("TILT-REVIEW");
        UntimedAdjustments next =
            TiltReview.mergeTiltAnnotation(timeline, settings, visible);
        // Identity comparison: only a different instance returned by the merge counts as a change.
        if (next == timeline) {
            return false;
        }
        timeline = next;
        return true;
    }

    /*
        Toggles the compact state of the tilt review and rebuilds the
        timeline when it changed.
    */
    public boolean toggleTiltReview() {
        // The rebuild uses the new compact flag alone, unlike updateTiltReview, which also honours
        // its argument.
        boolean changed = store.setCompact("TILT-REVIEW", !store.isCompact("TILT-REVIEW"));
        if (changed) {
            timeline = TiltReview.mergeTiltAnnotation(timeline, settings, store.isCompact("TILT-REVIEW"));
        }
        return changed;
    }

    /*
        Topmost annotation under the bounds source's point, or null.
        Event annotations are tried before level annotations.
    */
    public MarkupAnnotation findHitAt(BoundsSource bounds, ChartRenderer renderer) {
        return findHitAt(bounds, renderer, null);
    }

    public MarkupAnnotation findHitAt(BoundsSource bounds, ChartRenderer renderer, Map<String, int[]> precomputed) {
        return findHitAt(bounds, renderer, precomputed, null);
    }

    /**
     * The point to test comes from bounds; when given, precomputed group anchors and the rendered
     * list replace the positions and timeline adjustments otherwise used here.
     */
    public MarkupAnnotation findHitAt(BoundsSource bounds, ChartRenderer renderer, Map<String, int[]> precomputed, List<MarkupAnnotation> rendered) {
        if (bounds == null || renderer == null || timeline == null) {
            return null;
        }
        Map<String, int[]> anchors = precomputed != null
            ? precomputed
            : MarkerRenderer.positions(settings, timeline, store,
                renderer, overlayConfig);
        List<MarkupAnnotation> items = rendered != null ? rendered : timeline.adjustments;
        // Event annotations are searched first, so an event under the point wins over a level.
        MarkupAnnotation hit = findHitIn(bounds, renderer, anchors, items,
            MarkupAnnotation.Anchor.EVENT);
        if (hit != null) {
            return hit;
        }
        return findHitIn(bounds, renderer, anchors, items,
            MarkupAnnotation.Anchor.LEVEL);
    }

    private MarkupAnnotation findHitIn(BoundsSource bounds, ChartRenderer renderer,
                                       Map<String, int[]> anchors,
                                       List<MarkupAnnotation> rendered,
                                       MarkupAnnotation.Anchor anchor) {
        // Four pixels widen each hit box on every side.
        final int tolerance = 4;
        // Walking backwards tests the last item, drawn on top, first.
        for (int index = rendered.size() - 1; index >= 0; index--) {
            MarkupAnnotation item = rendered.get(index);
            if (item.anchor != anchor) {
                continue;
            }
            int[] own = bounds.boundsOf(item);
            if (own == null) {
                continue;
            }
            // Level annotations of groups for which isHidden is true can never be hit.
            if (anchor == MarkupAnnotation.Anchor.LEVEL
                && MarkerVisibility.isHidden(store,
                    overlayConfig, item.groupId)) {
                continue;
            }
            // A hidden group's event stays hittable only when unhidden and event markers are
            // shown, and then only within a square: with a connector width of 6, half is max(4, 3)
            // + 4 = 8, so both coordinates must be within 8 pixels.
            if (anchor == MarkupAnnotation.Anchor.EVENT
                && MarkerVisibility.isHidden(store, overlayConfig, item.groupId)) {
                // Only the event marker itself can be hit here.
                if (!MarkerVisibility.isUnhidden(store, overlayConfig,
                        item.groupId) || !MarkupStyle.showEventMarkers()) {
                    continue;
                }
                int half = Math.max(4, MarkupStyle.getConnectorWidth() / 2)
                    + tolerance;
                if (Math.abs(own[0]) <= half && Math.abs(own[1]) <= half) {
                    return item;
                }
                continue;
            }
            // Items whose group has no anchor were not placed and are skipped.
            int[] group = anchors.get(item.groupId);
            if (group == null) {
                continue;
            }
            int[] position = MarkerRenderer.boundsOf(item, renderer, group);
            // The point must fall inside the box from MarkerRenderer.boundsOf, read as left, top,
            // right, bottom and widened by the tolerance; a box from x 100 to 140 accepts x 96 to
            // 144.
            if (own[0] >= position[0] - tolerance
                && own[0] <= position[2] + tolerance
                && own[1] >= position[1] - tolerance
                && own[1] <= position[3] + tolerance) {
                return item;
            }
        }
        return null;
    }

        public void select(MarkupAnnotation item, int startX, int startY,
                             ChartRenderer renderer) {
        select(item, startX, startY, renderer, null);
    }

    public void select(MarkupAnnotation item, int startX, int startY,
                             ChartRenderer renderer, Map<String, int[]> precomputed) {
        // Items of groups for which isHidden is true cannot be selected. A renderer is required
        // because the bounds depend on it.
        if (item == null || renderer == null
            || MarkerVisibility.isHidden(store,
                overlayConfig, item.groupId)) {
            return;
        }
        // A precomputed group position skips resolving it again; without one, the bounds are
        // resolved from the settings, timeline and store.
        int[] position = precomputed == null
            ? null : precomputed.get(item.groupId);
        int[] bounds = position != null
            ? MarkerRenderer.boundsOf(item, renderer, position)
            : MarkerRenderer.resolvePosition(item, settings,
                timeline, store, renderer);
        this.hoveredKey = item.groupId;
        this.hoveredItem = item;
        this.anchorX = startX;
        this.anchorY = startY;
        // Captured before any drag so resetPosition can put the label back.
        this.savedPosition = store.getOffset(item.groupId);
        // Center of the bounds: for [10, 20, 50, 40] it is (30, 30).
        this.centerX = bounds[0] + (bounds[2] - bounds[0]) / 2;
        this.centerY = bounds[1] + (bounds[3] - bounds[1]) / 2;
    }

    /*
        Group key of the held annotation while the pointer stays near its
        press point; null otherwise or when nothing is held.
    */
    public String labelAt(int pointX, int pointY) {
        // Local copy, so the null check and the kind test see the same item.
        MarkupAnnotation item = hoveredItem;
        if (hoveredKey == null || item == null) {
            return null;
        }
        // The pointer must stay within 3 pixels on both axes: pressed at (100, 100), a point at
        // (103, 98) qualifies and (104, 100) does not.
        if (Math.abs(pointX - anchorX) > TILT_TOLERANCE
                || Math.abs(pointY - anchorY) > TILT_TOLERANCE) {
            return null;
        }
        // The tilt review annotation answers with its fixed key, which toggleByKey routes to
        // toggleTiltReview.
        if (item.kind == MarkupAnnotation.Kind.TILT_REVIEW) {
            return "TILT-REVIEW";
        }
        return EventGroups.groupHeadFor(timeline, store, overlayConfig, item.groupId);
    }

        /**
         * Nothing happens unless a label is selected; the selection itself is kept.
         */
        public void resetPosition() {
        String key = hoveredKey;
        if (key == null) {
            return;
        }
        int[] position = savedPosition;
        if (position == null) {
            // no stored state means the label is already at its default
            store.clearState(key);
        } else {
            store.setOffset(key, position[0], position[1]);
        }
        // Restoring the press offset and clearing dirty make clearAll report no change for this
        // gesture.
        this.dirty = false;
    }

    public boolean toggleByKey(String key) {
        // The tilt review key also needs the timeline rebuilt, so it bypasses the plain compact
        // toggle.
        if ("TILT-REVIEW".equals(key)) {
            return toggleTiltReview();
        }
        return store.setCompact(key, !store.isCompact(key));
    }

    public boolean hasSelection() {
        return hoveredKey != null || levelKey != null || dragKey != null;
    }

    public boolean hasLevelSelection() {
        return levelKey != null;
    }

    public boolean isDragging() {
        return dragKey != null;
    }

    public String getDragKey() {
        return dragKey;
    }

    public long getDragTime() {
        return dragTime;
    }

    public double getDragValue() {
        return dragValue;
    }

    public String getHoveredKey() {
        return hoveredKey;
    }

    /*
        The hovered/level/drag key currently held, or null when idle.
    */
    public String currentKey() {
        // Priority is label, then level, then drag.
        String key = hoveredKey;
        if (key != null) {
            return key;
        }
        if (levelKey != null) {
            return levelKey;
        }
        return dragKey;
    }

    /*
        The frame to paint: the loaded frame with the active category drag's
        live position baked in.
    */
    public UntimedAdjustments currentFrame() {
        // Without a drag, or when the dragged key is not among the saved trades, the loaded
        // timeline is painted unchanged.
        String key = dragKey;
        if (key == null || timeline == null) {
            return timeline;
        }
        List<MarkupItem> items = overlayConfig.getTrades();
        MarkupItem item = CustomMarkups.findItem(items, key);
        if (item == null) {
            return timeline;
        }
        // The trade is re-anchored at dragTime and dragValue and applied through
        // TradeEvents.withLegOverrides; the result serves only the returned frame.
        List<MarkupItem> next = CustomMarkups.updateItem(
            items, item.withAnchor(dragTime, dragValue));
        return TradeEvents.withLegOverrides(timeline,
            settings, next);
    }

    /*
        Topmost level annotation whose dot lies under the bounds source's
        point, or null.
    */
    public MarkupAnnotation findLevelAt(BoundsSource bounds) {
        if (bounds == null || timeline == null) {
            return null;
        }
        List<MarkupAnnotation> items = timeline.adjustments;
        for (int index = items.size() - 1; index >= 0; index--) {
            MarkupAnnotation item = items.get(index);
            if (item.anchor != MarkupAnnotation.Anchor.LEVEL
                    || MarkerVisibility.isHidden(store,
                        overlayConfig, item.groupId)) {
                continue;
            }
            int[] own = bounds.boundsOf(item);
            // The dot box is asymmetric, x from -12 to 28 and y within 12, so an offset of (20,
            // -5) hits and (30, 0) misses.
            if (own != null && own[0] >= -12 && own[0] <= 28
                    && Math.abs(own[1]) <= 12) {
                return item;
            }
        }
        return null;
    }

        public void selectLevel(MarkupAnnotation item, long updateTime) {
        // Only level annotations can be selected; any other item leaves the state unchanged.
        if (item == null
            || item.anchor != MarkupAnnotation.Anchor.LEVEL) {
            return;
        }
        levelKey = item.groupId;
        levelItem = item;
        // For a level at time 5000 and pointer time 4800, levelOffset is 200.
        levelOffset = MarkerRenderer.timeOf(settings, item, store)
            - updateTime;
    }

    /*
        Moves the selected level to the pointer time; true when its extent
        changed.
    */
    public boolean updateLevel(long updateTime) {
        MarkupAnnotation item = levelItem;
        // Without a selection or settings nothing moves.
        if (levelKey == null || item == null || settings == null) {
            return false;
        }
        // The pointer time plus levelOffset, taken relative to settings.startTime, goes to
        // MarkerState.clampToRange with the start and end times; Math.min keeps a result above
        // Integer.MAX_VALUE from wrapping in the int cast.
        int extent = (int) Math.min(Integer.MAX_VALUE,
            MarkerState.clampToRange(updateTime + levelOffset
                    - settings.startTime, settings.startTime,
                settings.endTime));
        // An unchanged extent writes nothing and leaves dirty as it was.
        if (store.getExtent(item.groupId) == extent) {
            return false;
        }
        store.setExtent(item.groupId, extent);
        this.dirty = true;
        return true;
    }

    /*
        Category trade dot under a click, or null.
    */
    public MarkupAnnotation findEventAt(BoundsSource bounds) {
        if (bounds == null || timeline == null) {
            return null;
        }
        List<MarkupAnnotation> items = timeline.adjustments;
        for (int index = items.size() - 1; index >= 0; index--) {
            MarkupAnnotation item = items.get(index);
            // Only anchored custom types of visible groups count, and only within 12 pixels of the
            // point on both axes.
            if (item.anchor != MarkupAnnotation.Anchor.EVENT
                    || !CustomMarkups.isAnchoredType(item.kind)
                    || MarkerVisibility.isHidden(store,
                        overlayConfig, item.groupId)) {
                continue;
            }
            int[] own = bounds.boundsOf(item);
            if (own != null && Math.abs(own[0]) <= 12
                    && Math.abs(own[1]) <= 12) {
                return item;
            }
        }
        return null;
    }

        public void beginDrag(MarkupAnnotation item, long startTime,
                              double startPrice, int startX, int startY) {
        // The same rules as findEventAt decide what can be dragged; a refused item leaves any
        // earlier drag in place.
        if (item == null
            || !CustomMarkups.isAnchoredType(item.kind)
            || MarkerVisibility.isHidden(store,
                overlayConfig, item.groupId)) {
            return;
        }
        dragKey = item.groupId;
        dragTime = MarkerRenderer.timeOf(settings, item, store);
        dragValue = item.price;
        // For a trade at time 5000 and price 100.5 pressed at 4900 and 100.0, the offsets are 100
        // and 0.5.
        dragTimeOffset = dragTime - startTime;
        dragValueOffset = dragValue - startPrice;
        grabX = startX;
        grabY = startY;
        grabPosition = store.getOffset(item.groupId);
    }

    /*
        Moves the dragged trade with the pointer; true when its anchor
        changed.
    */
    public boolean continueDrag(long pointerTime,
                             double pointerValue, int screenX, int screenY) {
        String key = dragKey;
        if (key == null) {
            return false;
        }
        long nextTime = pointerTime + dragTimeOffset;
        double nextValue = pointerValue + dragValueOffset;
        // Non-positive times and NaN or infinite values are rejected without moving anything.
        if (nextTime <= 0 || !Double.isFinite(nextValue)) {
            return false;
        }
        // Equal time and value mean no change; Double.compare tells 0.0 from -0.0, unlike ==.
        if (nextTime == dragTime
                && Double.compare(nextValue, dragValue) == 0) {
            return false;
        }
        dragTime = nextTime;
        dragValue = nextValue;
        int[] grabbedPosition = grabPosition;
        // The label offset moves opposite to the pointer: grabbed at (10, 5) and moved 4 right and
        // 2 down, it becomes (6, 3). dirty is set only on this path, so a drag of a trade without
        // a stored offset ends with clearAll returning false.
        if (grabbedPosition != null) {
            store.setOffset(key,
                grabbedPosition[0] - (screenX - grabX),
                grabbedPosition[1] - (screenY - grabY));
            this.dirty = true;
        }
        return true;
    }

        public boolean dragTo(int pointerX, int pointerY, ChartRenderer renderer) {
        MarkupAnnotation item = hoveredItem;
        String key = hoveredKey;
        if (key == null) {
            return false;
        }
        // The label center follows the pointer: center (30, 30), press (100, 100) and pointer
        // (110, 95) give (40, 25).
        int nextX = centerX + (pointerX - anchorX);
        int nextY = centerY + (pointerY - anchorY);
        // Clamping needs the item's rendered image size and the pixel of its time and its price in
        // ticks, so it runs only with a renderer and a positive price step.
        if (item != null && renderer != null) {
            BufferedImage image = MarkerRenderer.renderImage(item, renderer);
            double tick = renderer.getPriceStep();
            if (tick > 0) {
                int[] clamped = MarkerState.clampOffset(
                    new int[] {nextX, nextY}, image.getWidth(),
                    image.getHeight(),
                    renderer.toPixel(MarkerRenderer.toNanos(
                        MarkerRenderer.timeOf(settings, item, store)),
                        item.price / tick));
                nextX = clamped[0];
                nextY = clamped[1];
            }
        }
        // An offset equal to the stored one means no write and no dirty flag.
        int[] previous = store.getOffset(key);
        if (previous != null && previous[0] == nextX
                && previous[1] == nextY) {
            return false;
        }
        store.setOffset(key, nextX, nextY);
        this.dirty = true;
        return true;
    }

    /*
        Ends the current gesture; true when it moved something.
    */
    public boolean clearAll() {
        // Read before clearing: a change is reported only when a gesture was held and moved
        // something.
        boolean changed = dirty && (hoveredKey != null || levelKey != null
                || dragKey != null);
        this.hoveredKey = null;
        this.hoveredItem = null;
        this.savedPosition = null;
        this.levelKey = null;
        this.levelItem = null;
        this.levelOffset = 0;
        clearDrag();
        this.dirty = false;
        return changed;
    }

    /*
        Drops all selection state and prunes the store; returns whether the
        store had offsets beforehand.
    */
    public boolean commit() {
        // Offsets are checked before pruning, so the result describes the store as it was.
        boolean reset = store.hasOffsets();
        clearTransient();
        store.pruneEntries();
        return reset;
    }

    /*
        Drops every selection and gesture.
    */
    private void clearTransient() {
        hoveredKey = null;
        hoveredItem = null;
        savedPosition = null;
        levelKey = null;
        levelItem = null;
        levelOffset = 0;
        clearDrag();
        dirty = false;
    }

    /*
        Drops the selection and the stored state of a key; returns whether
        the store changed.
    */
    public boolean removeKey(String key) {
        // Every gesture is dropped, even one holding a different key.
        clearTransient();
        return store.clearState(key);
    }

    /*
        Clears only the drag gesture.
    */
    private void clearDrag() {
        dragKey = null;
        dragTime = 0;
        dragValue = 0;
        dragTimeOffset = 0;
        dragValueOffset = 0;
        grabX = 0;
        grabY = 0;
        grabPosition = null;
    }

    /*
        Maps an annotation to its position relative to the query point, or
        null when it is not drawn.
    */
    public interface BoundsSource {
        /**
         * Hit tests in this class read index 0 of the result as x and index 1 as y.
         */
        int[] boundsOf(MarkupAnnotation item);
    }
}
