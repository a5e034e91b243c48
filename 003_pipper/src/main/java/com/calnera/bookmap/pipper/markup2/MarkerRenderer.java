package com.calnera.bookmap.pipper.markup2;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws the markups of one or more trades onto a {@link ChartRenderer}: level
 * lines, event connectors and their labels, laid out so that labels avoid one
 * another.
 */
public final class MarkerRenderer {

    /**
     * Only static helpers; not instantiated.
     */
    private MarkerRenderer() {
    }

    /** Draws the markups around a single trade, resolving its own labels. */
    public static void draw(ChartRenderer renderer, ReviewOptions doc,
                            UntimedAdjustments adjustments, MarkerState settings,
                            MarkupStyle.ConnectorShape shape) {

        draw(renderer, doc, adjustments, settings, shape, AssumptionCatalog.AnnotationStore.empty());
    }

    /**
     * Draws the markups around a single trade from a saved {@link ReviewOptions}
     * and its separate {@link UntimedAdjustments}.
     */
    public static void draw(ChartRenderer renderer, ReviewOptions doc,
                            UntimedAdjustments adjustments, MarkerState settings,
                            MarkupStyle.ConnectorShape shape,
                            AssumptionCatalog.AnnotationStore annotations) {

        draw(renderer, doc, adjustments, settings, shape, annotations, null);
    }

    /**
     * Draws the markups around a single trade. When {@code selectedId} is the
     * group id of a marker the caller has chosen, that marker's connector is
     * drawn as selected.
     */
    public static void draw(ChartRenderer renderer, ReviewOptions doc,
                            UntimedAdjustments adjustments, MarkerState settings,
                            MarkupStyle.ConnectorShape shape,
                            AssumptionCatalog.AnnotationStore annotations,
                            String selectedId) {

        draw(renderer, doc, adjustments, settings, shape, annotations, selectedId, null);
    }

    /**
     * Draws the markups around a single trade. When {@code selectedId} is the
     * group id of a marker the caller has chosen, that marker's connector is
     * drawn as selected; the marker whose group id is {@code tabName} is drawn
     * with a frame.
     */
    public static void draw(ChartRenderer renderer, ReviewOptions doc,
                            UntimedAdjustments adjustments, MarkerState settings,
                            MarkupStyle.ConnectorShape shape,
                            AssumptionCatalog.AnnotationStore annotations,
                            String selectedId, String tabName) {

        render(renderer, doc, adjustments, settings, shape, annotations,
                selectedId, tabName, null);
    }

    /**
     * Draws a single trade's markups and returns the layout used, or null when
     * nothing was drawn.
     */
    public static RenderResult render(ChartRenderer renderer, ReviewOptions doc,
                                      UntimedAdjustments adjustments, MarkerState settings,
                                      MarkupStyle.ConnectorShape shape,
                                      AssumptionCatalog.AnnotationStore annotations,
                                      String selectedId, String tabName,
                                      Map<String, Set<String>> selectionCache) {
        // A missing document or empty adjustments draws nothing and returns null, so callers
        // cannot tell this case apart from a missing price step.
        if (renderer == null || doc == null || adjustments == null
                || adjustments.isEmpty()) {
            return null;
        }
        // A null name becomes an empty key. That key is both the trade title and its
        // selection-cache key.
        String key = doc.name == null ? "" : doc.name;
        return render(renderer,
                Collections.singletonList(new MarkupTrade(key, doc, adjustments,
                        settings, annotations)),
                shape, selectedId, key, tabName, selectionCache);
    }

    /**
     * Draws several trades onto one renderer, laying all their labels out in a
     * single pass so labels of different trades avoid one another. Level lines
     * are drawn first, event connectors next, labels last - so text always sits
     * over the line it describes.
     *
     * @param trades trades to draw; skipped when empty or not charting
     * @param shape  connector style for collision-moved labels
     */
    public static void draw(ChartRenderer renderer, List<MarkupTrade> trades,
                            MarkupStyle.ConnectorShape shape) {
        draw(renderer, trades, shape, null);
    }

    /**
     * {@link #draw(ChartRenderer, List, com.calnera.bookmap.pipper.markup2.MarkupStyle.ConnectorShape)}
     * drawing the given marker as selected; pass null for no selection.
     */
    public static void draw(ChartRenderer renderer, List<MarkupTrade> trades,
                            MarkupStyle.ConnectorShape shape, String selectedId) {

        draw(renderer, trades, shape, selectedId, null, null);
    }

    /**
     * Draws every trade in one layout pass. In the trade titled
     * {@code tabName}, the marker whose group id is {@code presetName} is
     * outlined.
     */
    public static void draw(ChartRenderer renderer, List<MarkupTrade> trades,
                            MarkupStyle.ConnectorShape shape, String selectedId,
                            String tabName, String presetName) {
        render(renderer, trades, shape, selectedId, tabName, presetName, null);
    }

    /**
     * Core multi-trade renderer. When {@code selections} supplies every trade
     * key, its stored group ids are honored exactly and the probe layout is
     * skipped. Missing entries use the measured layout and fill the map.
     */
    public static RenderResult render(ChartRenderer renderer, List<MarkupTrade> trades,
                                      MarkupStyle.ConnectorShape shape, String selectedId,
                                      String tabName, String presetName,
                                      Map<String, Set<String>> selections) {
        if (renderer == null || trades == null || trades.isEmpty()) {
            return null;
        }
        // A price step that is zero, negative or NaN leaves no way to map prices to pixels, so
        // nothing is drawn.
        double px = renderer.getPriceStep();
        if (!(px > 0)) {
            return null;
        }
        // A null shape falls back to ARC.
        MarkupStyle.ConnectorShape resolvedShape =
                shape == null ? MarkupStyle.ConnectorShape.ARC : shape;
        Font labelFont = renderer.getFont();
        RenderResult layout = layout(trades, renderer, selections);
        List<MarkupTrade> live = layout.items;
        List<Map<String, int[]>> layouts = layout.maps;

        // Event numbers are counted per trade.
        List<Map<String, Integer>> tradeEventIndexes = new ArrayList<>(live.size());
        for (int i = 0; i < live.size(); i++) {
            tradeEventIndexes.add(indexEvents(live.get(i)));
        }

        // Pass 1 - level lines behind everything.
        for (int i = 0; i < live.size(); i++) {
            MarkupTrade t = live.get(i);
            // The outlined id is non-null only for the trade whose title equals tabName.
            drawLevels(renderer, t, layouts.get(i), resolvedShape, px, selectedId,
                    labelFor(t, tabName, presetName));
        }

        // Pass 2 - event connectors.
        for (int i = 0; i < live.size(); i++) {
            drawEvents(renderer, live.get(i), layouts.get(i), resolvedShape, px,
                    labelFont, selectedId, tradeEventIndexes.get(i));
        }

        // Pass 3 - labels last, so text is never drawn under a level line.
        for (int i = 0; i < live.size(); i++) {
            MarkupTrade t = live.get(i);
            // The outlined group id from labelFor is passed in the selectedId slot, so the frame
            // in this pass marks the outlined marker and not the caller's selection.
            drawEventLabels(renderer, t, layouts.get(i), px, labelFont,
                    labelFor(t, tabName, presetName), tradeEventIndexes.get(i));
        }

        // Icons are drawn over everything else, and only when event markers are turned on in the
        // style.
        if (MarkupStyle.showEventMarkers()) {
            // This loop walks the live list produced by the layout, so folded events get no icon.
            for (MarkupTrade t : live) {
                drawIcons(renderer, t, px);
            }
        }
        return layout;
    }

    /** Maps each event group id to its one-based marker number. */
    public static Map<String, Integer> indexEvents(MarkupTrade trade) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (trade == null || trade.layout.isEmpty()) {
            return out;
        }
        List<MarkupAnnotation> adjustments = trade.layout.adjustments;
        int next = 0;
        for (int i = 0; i < adjustments.size(); i++) {
            MarkupAnnotation a = adjustments.get(i);
            if (a.anchor != MarkupAnnotation.Anchor.EVENT || a.step <= 0
                    || MarkerVisibility.isHidden(trade.settings, trade.meta, a.groupId)) {
                continue;
            }
            out.put(a.groupId, ++next);
        }
        return out;
    }

    /**
     * Falls back to the annotation's own step when no map is given or the group has no number. A
     * null annotation gives 0.
     */
    private static int orderOf(Map<String, Integer> labels, MarkupAnnotation annotation) {
        if (labels == null || annotation == null) {
            return annotation == null ? 0 : annotation.step;
        }
        Integer value = labels.get(annotation.groupId);
        return value == null ? annotation.step : value;
    }

    /** The preset name for the trade titled {@code tabName}, otherwise null. */
    private static String labelFor(MarkupTrade trade, String tabName, String presetName) {
        return tabName != null && tabName.equals(trade == null ? null : trade.title)
                ? presetName : null;
    }

    /** True when there is nothing placeable for a trade. */
    private static boolean isBlank(MarkupTrade t) {
        return t == null || t.document == null || t.layout.isEmpty();
    }

    private static void drawLevels(ChartRenderer renderer, MarkupTrade trade,
                                   Map<String, int[]> layout, MarkupStyle.ConnectorShape shape,
                                   double px, String selectedId, String draggedId) {
        if (isBlank(trade)) {
            return;
        }
        ReviewOptions doc = trade.document;
        MarkerState settings = trade.settings;
        List<MarkupAnnotation> adjustments = trade.layout.adjustments;
        long startNs = toNanos(doc.startTime);
        long endNs = toNanos(doc.endTime);
        // Level lines span the trade window; without a valid one nothing is drawn.
        if (startNs <= 0 || endNs <= startNs) {
            return;
        }

        for (int i = 0; i < adjustments.size(); i++) {
            MarkupAnnotation a = adjustments.get(i);
            if (a.anchor != MarkupAnnotation.Anchor.LEVEL || !isFinite(a.price)) {
                continue;
            }
            if (MarkerVisibility.isHidden(settings, trade.meta, a.groupId)) {
                continue;
            }

            // The level line runs from the marker's time to the trade end.
            double price = a.price / px;
            int thickness = MarkupStyle.getBorderWidth();

            long fromNs = toNanos(timeOf(doc, a, settings));
            BufferedImage swatch = renderer.createSwatch(MarkupStyle.colorFor(a.kind));
            // The band runs from -thickness to +thickness around the price, so its total height is
            // twice the border width.
            renderer.drawSpan(swatch, fromNs, endNs, price, -thickness, thickness);

            BufferedImage image = renderImage(a, renderer);
            int[] anchor = resolvePosition(layout, a, image, doc, settings, renderer);

            // Boxed levels check both axes; the others only the vertical one
            // and take the connector from the left edge.
            boolean boxed = a.kind == MarkupAnnotation.Kind.MAE_LEVEL
                    || a.kind == MarkupAnnotation.Kind.MFE_LEVEL
                    || a.kind == MarkupAnnotation.Kind.PLAN_LEVEL
                    || a.kind == MarkupAnnotation.Kind.RISK_NEUTRAL;

            if (boxed ? BoundsCheck.outsideWithMargin(anchor[0], anchor[1],
                            image.getWidth(), image.getHeight())
                      : BoundsCheck.outsideAxis(anchor[1], image.getHeight())) {
                boolean stressed = selectedId != null && selectedId.equals(a.groupId);
                BadgeRenderer.PlacedImage connector = BadgeRenderer.renderConnector(
                        boxed ? anchor[0] : 0, anchor[1],
                        image.getWidth(), image.getHeight(),
                        shape, MarkupStyle.connectorColor(), stressed);
                int cx = connector.x + (boxed ? 0 : anchor[0]);
                // The sprite's y is negated and its height subtracted to get the vertical draw
                // offset.
                int cy = -connector.y - connector.image.getHeight();
                renderer.drawMarker(connector.image,
                        fromNs, price, cx, cy);
            }

            // The outlined marker gets a frame on its own footprint.
            if (a.groupId.equals(draggedId)) {
                BufferedImage ring = BadgeRenderer.renderSelectionRing(image.getWidth(),
                        image.getHeight(), MarkupStyle.colorFor(a.kind));
                renderer.drawMarker(ring, fromNs, price,
                        anchor[0] - ring.getWidth() / 2,
                        anchor[1] - ring.getHeight() / 2);
            }
            renderer.drawMarker(image, fromNs, price,
                    anchor[0] - image.getWidth() / 2,
                    anchor[1] - image.getHeight() / 2);

            // A level with a stored extent gets a menu icon at its start.
            if (settings.getExtent(a.groupId) > 0) {
                BufferedImage menuIcon = BadgeRenderer.renderHandle(
                        MarkupStyle.colorFor(a.kind));
                renderer.drawMarker(menuIcon, fromNs, price, 0,
                        -menuIcon.getHeight() / 2);
            }
        }
    }

    private static boolean isPlottable(MarkupAnnotation a) {
        return a != null && a.kind != MarkupAnnotation.Kind.NOTE
                && a.kind != MarkupAnnotation.Kind.TRADE_STATS
                && a.kind != MarkupAnnotation.Kind.CUSTOM_NOTE;
    }

    private static void drawEvents(ChartRenderer renderer, MarkupTrade trade,
                                   Map<String, int[]> layout, MarkupStyle.ConnectorShape shape,
                                   double px, Font labelFont, String selectedId,
                                   Map<String, Integer> eventIndexes) {
        if (isBlank(trade)) {
            return;
        }
        ReviewOptions doc = trade.document;
        MarkerState settings = trade.settings;
        List<MarkupAnnotation> adjustments = trade.layout.adjustments;

        for (int i = 0; i < adjustments.size(); i++) {
            MarkupAnnotation b = adjustments.get(i);
            // Connectors are skipped for NOTE, TRADE_STATS and CUSTOM_NOTE, but drawEventLabels
            // still draws the labels of those kinds.
            if (b.anchor != MarkupAnnotation.Anchor.EVENT || !isPlottable(b)) {
                continue;
            }
            if (MarkerVisibility.isHidden(settings, trade.meta, b.groupId)) {
                continue;
            }
            long ns = toNanos(b.time);
            if (ns <= 0 || !isFinite(b.price)) {
                continue;
            }

            BufferedImage image = renderImage(b, labelFont, orderOf(eventIndexes, b));

            // Laid-out position when present, else the marker's own placement.
            int[] anchor = resolvePosition(layout, b, image, doc, settings, renderer);

            boolean stressed = selectedId != null && selectedId.equals(b.groupId);
            BadgeRenderer.PlacedImage connector = BadgeRenderer.renderConnector(anchor[0], anchor[1],
                    image.getWidth(), image.getHeight(), shape, MarkupStyle.connectorColor(), stressed);

            int cx = connector.x;
            int cy = -connector.y - connector.image.getHeight();
            renderer.drawMarker(connector.image, ns, b.price / px, cx, cy);
        }
    }

    private static void drawEventLabels(ChartRenderer renderer, MarkupTrade trade,
                                        Map<String, int[]> layout, double px,
                                        Font labelFont, String selectedId,
                                        Map<String, Integer> eventIndexes) {
        if (isBlank(trade)) {
            return;
        }
        ReviewOptions doc = trade.document;
        MarkerState settings = trade.settings;
        List<MarkupAnnotation> adjustments = trade.layout.adjustments;

        for (int i = 0; i < adjustments.size(); i++) {
            MarkupAnnotation b = adjustments.get(i);
            // Unlike drawEvents, this pass has no plottable filter, so every eligible event gets a
            // label.
            if (b.anchor != MarkupAnnotation.Anchor.EVENT
                    || MarkerVisibility.isHidden(settings, trade.meta, b.groupId)) {
                continue;
            }
            long ns = toNanos(b.time);
            if (ns <= 0 || !isFinite(b.price)) {
                continue;
            }

            BufferedImage image = renderImage(b, labelFont, orderOf(eventIndexes, b));

            int[] anchor = resolvePosition(layout, b, image, doc, settings, renderer);

            if (b.groupId.equals(selectedId)) {
                BufferedImage ring = BadgeRenderer.renderSelectionRing(image.getWidth(),
                        image.getHeight(), MarkupStyle.colorFor(b.kind));
                renderer.drawMarker(ring, ns, b.price / px,
                        anchor[0] - ring.getWidth() / 2, anchor[1] - ring.getHeight() / 2);
            }
            renderer.drawMarker(image, ns, b.price / px,
                    anchor[0] - image.getWidth() / 2, anchor[1] - image.getHeight() / 2);
        }
    }

    /**
     * Whether an event kind gets a pattern icon: notes, trade stats, tilt
     * reviews, missed trades and custom kinds do not.
     */
    public static boolean isDrawable(MarkupAnnotation.Kind kind) {
        return kind != MarkupAnnotation.Kind.NOTE
                && kind != MarkupAnnotation.Kind.TRADE_STATS
                && kind != MarkupAnnotation.Kind.TILT_REVIEW
                && kind != MarkupAnnotation.Kind.MISSED_TRADE
                && !CustomMarkups.isCustomType(kind);
    }

    private static void drawIcons(ChartRenderer renderer, MarkupTrade trade, double px) {
        if (isBlank(trade)) {
            return;
        }
        List<MarkupAnnotation> adjustments = trade.layout.adjustments;
        for (int i = 0; i < adjustments.size(); i++) {
            MarkupAnnotation b = adjustments.get(i);
            if (b.anchor != MarkupAnnotation.Anchor.EVENT || !isDrawable(b.kind)
                    || !MarkerVisibility.isUnhidden(trade.settings, trade.meta, b.groupId)) {
                continue;
            }
            long ns = toNanos(b.time);
            if (ns <= 0 || !isFinite(b.price)) {
                continue;
            }
            BufferedImage icon = BadgeRenderer.renderMarker(MarkupStyle.colorFor(b.kind));
            renderer.drawMarker(icon, ns, b.price / px, -icon.getWidth() / 2, -icon.getHeight() / 2);
        }
    }

    /** Renders an event label numbered with the annotation's own step. */
    public static BufferedImage renderImage(MarkupAnnotation a, Font font) {
        return renderImage(a, font, a == null ? 0 : a.step);
    }

    /** Renders an event with a view-local label order while keeping a.step untouched. */
    public static BufferedImage renderImage(MarkupAnnotation a, Font font, int order) {

        // Trade-stats render as a table, and notes and custom kinds as a plain title; neither gets
        // a number.
        if (a.kind == MarkupAnnotation.Kind.TRADE_STATS) {
            return BadgeRenderer.renderStatsBox(a.text, a.detail, MarkupStyle.colorFor(a.kind), font);
        }
        if (a.kind == MarkupAnnotation.Kind.NOTE || CustomMarkups.isCustomType(a.kind)) {
            return BadgeRenderer.renderTextCard(a.text, MarkupStyle.colorFor(a.kind), font);
        }

        // A positive view order replaces the shown number, but a.step is still passed on unchanged
        // alongside it.
        return BadgeRenderer.renderEntry(order > 0 ? order : a.step, a.step, Formats.describeSize(a.text),
                Formats.describeLine(a.detail, MarkupStyle.getDensity() == MarkupStyle.LabelDensity.MINIMAL,
                        MarkupStyle.isDisclaimerShown()),
                MarkupStyle.colorFor(a.kind), font, EventGroups.hasGroupSuffix(a.groupId));
    }

    // ---- Position + rendering resolution ----------------------------------

    /**
     * Placement time for a marker. Event markups use their own timestamp;
     * level markups use the trade start.
     */
    public static long timeOf(ReviewOptions d, MarkupAnnotation a) {
        if (a == null) return 0L;
        return a.anchor == MarkupAnnotation.Anchor.EVENT ? a.time : (d == null ? 0L : d.startTime);
    }

    /**
     * Placement time for a marker; a level additionally gets its stored extent,
     * resolved against the trade window.
     */
    public static long timeOf(ReviewOptions d, MarkupAnnotation a, MarkerState state) {
        long base = timeOf(d, a);
        if (a == null || a.anchor != MarkupAnnotation.Anchor.LEVEL || base <= 0
                || state == null || d == null) {
            return base;
        }
        // The stored extent is first clamped to the start..end window and then added to the start
        // time. This applies only to LEVEL markers with a positive base time and a non-null state
        // and document.
        return base + MarkerState.clampToRange(state.getExtent(a.groupId),
                d.startTime, d.endTime);
    }

    public static String labelOf(MarkupAnnotation a) {
        if (a == null) return "";
        // A null detail yields the text alone. Otherwise the text and detail are joined with a
        // middle dot.
        return a.detail == null ? a.text : a.text + " \u00b7 " + a.detail;
    }

    /**
     * Renders the image for a markup. Events use the event label path; levels
     * use the renderer's flat label card.
     */
    public static BufferedImage renderImage(MarkupAnnotation a, ChartRenderer renderer) {
        if (a.anchor == MarkupAnnotation.Anchor.EVENT) {
            return renderImage(a, renderer.getFont());
        }
        return renderer.createLabelImage(labelOf(a), MarkupStyle.colorFor(a.kind));
    }

    /**
     * Center of a marker's label from its stored offset, resolved against its
     * chart position when a price step is known.
     */
    public static int[] positionOf(MarkupAnnotation a, ReviewOptions d, MarkerState settings,
                                   BufferedImage image, ChartRenderer renderer) {

        MarkerState resolved = settings == null ? new MarkerState() : settings;
        int[] p = resolved.getOffsetFor(a, image.getWidth(), image.getHeight());
        double px = renderer.getPriceStep();
        if (!(px > 0)) {
            return p;
        }
        // Without a usable price step the stored offset is returned unclamped. Otherwise it is
        // clamped around the marker's pixel origin.
        int[] origin = renderer.toPixel(toNanos(timeOf(d, a, resolved)), a.price / px);
        return MarkerState.clampOffset(p, image.getWidth(), image.getHeight(), origin);
    }

    /**
     * Screen bounds of a marker: its laid-out center when present, otherwise
     * its own placement.
     */
    public static int[] resolvePosition(MarkupAnnotation a, ReviewOptions d,
                                        UntimedAdjustments adjustments, MarkerState settings,
                                        ChartRenderer renderer) {
        // Each call runs a full layout of the whole trade only to read one marker, so calling it
        // inside a loop repeats that work every time.
        int[] resolved = positions(d, adjustments, settings, renderer).get(a.groupId);
        if (resolved == null) {
            resolved = positionOf(a, d, settings == null ? new MarkerState() : settings,
                    renderImage(a, renderer), renderer);
        }
        return boundsOf(a, renderer, resolved);
    }

    /** Integer screen bounds for an already resolved marker center. */
    public static int[] boundsOf(MarkupAnnotation annotation, ChartRenderer renderer, int[] center) {
        // Returns {left, top, right, bottom}. With center (100, 50) and a 40 x 20 image this gives
        // {80, 40, 120, 60}. For an odd width of 41, integer halving gives left 80 and right 121.
        BufferedImage image = renderImage(annotation, renderer);
        int sx = center[0] - image.getWidth() / 2;
        int sy = center[1] - image.getHeight() / 2;
        return new int[]{sx, sy, sx + image.getWidth(), sy + image.getHeight()};
    }

    /**
     * Screen position of every marker in a trade: the anchored point, its label
     * offset, and the collision nudge folded in. A marker with a stored offset
     * keeps it; the others are moved by the sweep.
     */
    public static Map<String, int[]> positions(ReviewOptions d, UntimedAdjustments adjustments,
                                               MarkerState s, ChartRenderer renderer) {
        return positions(d, adjustments, s, renderer, AssumptionCatalog.AnnotationStore.empty());
    }

    public static Map<String, int[]> positions(ReviewOptions d, UntimedAdjustments adjustments,
                                               MarkerState s, ChartRenderer renderer,
                                               AssumptionCatalog.AnnotationStore annotations) {
        // Without adjustments there is nothing to place.
        if (adjustments == null) {
            return new LinkedHashMap<>();
        }
        List<Map<String, int[]>> all = positionsAll(Collections.singletonList(
                new MarkupTrade(d == null ? null : d.name, d, adjustments, s, annotations)),
                renderer);
        return all.isEmpty() ? new LinkedHashMap<>() : all.get(0);
    }

    /**
     * Label placements for several trades in one layout pass, so labels of
     * different trades avoid one another as well. Hidden markers are left out.
     */
    public static List<Map<String, int[]>> positionsAll(
            List<MarkupTrade> trades, ChartRenderer renderer) {

        return positionsAll(trades, renderer, null);
    }

    /**
     * As above; when {@code nudged} is given, it is refilled with, per trade,
     * the group ids whose label the collision sweep moved.
     */
    public static List<Map<String, int[]>> positionsAll(
            List<MarkupTrade> trades, ChartRenderer renderer, List<Set<String>> nudged) {

        int count = trades == null ? 0 : trades.size();
        if (nudged != null) {
            nudged.clear();
            for (int i = 0; i < count; i++) {
                nudged.add(new LinkedHashSet<String>());
            }
        }
        List<Map<String, int[]>> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new LinkedHashMap<String, int[]>());
        }
        if (count == 0 || renderer == null) {
            return result;
        }
        double px = renderer.getPriceStep();

        // label images are measured per own trade; a hidden group contributes no image
        List<List<BufferedImage>> images = new ArrayList<>(count);
        // Each inner list stays index-aligned with trade.layout.adjustments. A marker for which
        // MarkerVisibility.isHidden returns true gets a null entry rather than being dropped, so
        // later lookups by adjustment index still line up.
        for (int i = 0; i < count; i++) {
            MarkupTrade trade = trades.get(i);
            List<BufferedImage> images_i = new ArrayList<>();
            images.add(images_i);
            if (trade == null || trade.layout.isEmpty()) {
                continue;
            }
            List<MarkupAnnotation> adjustments = trade.layout.adjustments;
            for (int j = 0; j < adjustments.size(); j++) {
                MarkupAnnotation a = adjustments.get(j);
                if (MarkerVisibility.isHidden(trade.settings, trade.meta, a.groupId)) {
                    images_i.add(null);
                    continue;
                }
                BufferedImage image = renderImage(a, renderer);
                images_i.add(image);
                // initial position from the marker's stored offset
                result.get(i).put(a.groupId,
                        positionOf(a, trade.document, trade.settings, image, renderer));
            }
        }

        // Without a price step there is no pixel space to resolve collisions in.
        if (!(px > 0)) {
            return result;
        }

        // Per trade, the order in which markers are placed.
        List<List<Integer>> projection = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            MarkupTrade trade = trades.get(i);
            projection.add(trade == null || trade.layout.isEmpty()
                    ? Collections.<Integer>emptyList()
                    : sortedOrder(trade.layout.adjustments));
        }
        // Obstacles are collected across all trades, so labels of one trade also steer clear of
        // every other trade's labels. Markers with a stored offset are added first and never move;
        // every label placed in the next loop is appended as well, so a label placed earlier in
        // the sorted order keeps its spot and later ones are pushed around it.
        List obstacles = new ArrayList<>();
        // Markers with a stored offset stay where they are and become obstacles first.
        for (int i = 0; i < count; i++) {
            MarkupTrade trade = trades.get(i);
            List<Integer> order = projection.get(i);
            for (int k = 0; k < order.size(); k++) {
                int index = order.get(k);
                MarkupAnnotation a = trade.layout.adjustments.get(index);
                BufferedImage image = images.get(i).get(index);
                if (image == null) {
                    continue;
                }
                if (trade.settings.getOffset(a.groupId) == null) {
                    continue;
                }
                int[] fixed = negatedPosition(trade.document, a, trade.settings, px, renderer);
                if (fixed == null) {
                    continue;
                }
                obstacles.add(LabelLayout.boundsAt(result.get(i).get(a.groupId),
                        image.getWidth(), image.getHeight(), fixed));
            }
        }
        boolean[] movedFlag = nudged == null ? null : new boolean[1];
        for (int i = 0; i < count; i++) {
            MarkupTrade trade = trades.get(i);
            List<Integer> order = projection.get(i);
            for (int k = 0; k < order.size(); k++) {
                int index = order.get(k);
                MarkupAnnotation a = trade.layout.adjustments.get(index);
                BufferedImage image = images.get(i).get(index);
                if (image == null) {
                    continue;
                }
                if (trade.settings.getOffset(a.groupId) != null) {
                    continue;
                }
                int[] fixed = negatedPosition(trade.document, a, trade.settings, px, renderer);
                if (fixed == null) {
                    continue;
                }
                BufferedImage img = images.get(i).get(index);
                int[] origin = renderer.toPixel(
                        toNanos(timeOf(trade.document, a, trade.settings)), a.price / px);
                // movedFlag is reused for every label and read straight after each call, so only
                // the latest placement decides whether the group id goes into nudged.
                int[] placed = LabelLayout.placeLabelTracked(result.get(i).get(a.groupId),
                        img.getWidth(), img.getHeight(), fixed, obstacles,
                        new LabelLayout.Nudger() {
                            @Override
                            public int[] nudge(int[] c) {
                                return MarkerState.clampOffset(c, img.getWidth(), img.getHeight(), origin);
                            }
                        }, movedFlag);
                if (movedFlag != null && movedFlag[0]) {
                    nudged.get(i).add(a.groupId);
                }
                result.get(i).put(a.groupId, placed);
                obstacles.add(LabelLayout.boundsAt(placed, img.getWidth(), img.getHeight(), fixed));
            }
        }
        return result;
    }

    /**
     * Draw-ready layout for several trades, with event groups folded where the
     * grouping allows it.
     */
    public static RenderResult layout(List<MarkupTrade> trades, ChartRenderer renderer) {
        return layout(trades, renderer, (Map<String, Set<String>>) null);
    }

    /** Layout that reuses a selected-id cache after a successful evaluation. */
    public static RenderResult layout(List<MarkupTrade> trades, ChartRenderer renderer,
                                      Map<String, Set<String>> selections) {
        // With no trades or no renderer the plain layout is returned, reported as unchanged.
        int count = trades == null ? 0 : trades.size();
        if (count == 0 || renderer == null) {
            return new RenderResult(trades, positionsAll(trades, renderer), false);
        }

        List<List> units = new ArrayList<>(count);
        boolean foldable = false;
        for (int i = 0; i < count; i++) {
            MarkupTrade trade = trades.get(i);
            List folded = trade == null
                    ? Collections.emptyList()
                    : EventGroups.groupEvents(trade.layout, trade.settings, trade.meta);
            units.add(folded);
            foldable |= !folded.isEmpty();
        }
        // When no trade has anything to fold, grouping is skipped entirely and the unfolded layout
        // is returned.
        if (!foldable) {
            return new RenderResult(trades, positionsAll(trades, renderer), false);
        }

        // The cache is complete only when a map is supplied and every trade with foldable units
        // already has an entry. Trades without units need none. One missing entry forces the full
        // probe sweep for all trades.
        List<Set<String>> valid = new ArrayList<>(count);
        boolean complete = selections != null;
        for (int i = 0; i < count; i++) {
            // Entries are keyed by trade title (an empty string for a null trade), so two trades
            // with the same title share one cached selection.
            Set<String> ids = selections == null ? null : selections.get(keyOf(trades.get(i)));
            valid.add(ids);
            if (ids == null && !units.get(i).isEmpty()) {
                complete = false;
            }
        }
        List<Map<String, int[]>> sweep = null;
        if (!complete) {
            // Lay out the unfolded trades first; the moved labels feed the group
            // selection, and this layout is reused when nothing folds.
            List<Set<String>> nudged = new ArrayList<>(count);
            sweep = positionsAll(trades, renderer, nudged);
            for (int i = 0; i < count; i++) {
                Set<String> ids = EventGroups.selectGroupIds(units.get(i), nudged.get(i));
                valid.set(i, ids);
                if (selections != null) {
                    selections.put(keyOf(trades.get(i)), ids);
                }
            }
        }

        List<Set<String>> selectedIds = new ArrayList<>(count);
        boolean any = false;
        for (int i = 0; i < count; i++) {
            MarkupTrade trade = trades.get(i);
            Set<String> visible = EventGroups.visibleGroupIds(valid.get(i),
                    units.get(i), trade == null ? null : trade.settings);
            selectedIds.add(visible);
            any |= !visible.isEmpty();
        }
        // When no group ends up visible, nothing folds and the probe sweep is returned if one was
        // run. Otherwise a new layout is computed.
        if (!any) {
            return new RenderResult(trades,
                    sweep != null ? sweep : positionsAll(trades, renderer), false);
        }

        List<MarkupTrade> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            items.add(EventGroups.collapseChart(trades.get(i), units.get(i), selectedIds.get(i)));
        }
        // Collapsed trades have different annotation lists, so positions are laid out again on the
        // folded items. Only this path reports changed as true.
        return new RenderResult(items, positionsAll(items, renderer), true);
    }

    /** Selection-cache key for a trade. */
    private static String keyOf(MarkupTrade trade) {
        return trade == null ? "" : trade.title;
    }

    /** Placement order: events first, by step, then levels; ties by index. */
    private static List<Integer> sortedOrder(List<MarkupAnnotation> adjustments) {
        List<Integer> order = new ArrayList<>(adjustments.size());
        for (int i = 0; i < adjustments.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                MarkupAnnotation a = adjustments.get(first);
                MarkupAnnotation b = adjustments.get(second);
                boolean ae = a.anchor == MarkupAnnotation.Anchor.EVENT;
                if (ae != (b.anchor == MarkupAnnotation.Anchor.EVENT)) {
                    return ae ? -1 : 1;
                }
                if (ae && a.step != b.step) {
                    return Integer.compare(a.step, b.step);
                }
                return Integer.compare(first, second);
            }
        });
        return order;
    }

    private static int[] negatedPosition(ReviewOptions d, MarkupAnnotation a, MarkerState settings,
                                        double px, ChartRenderer renderer) {
        int[] p = renderer.toPixel(toNanos(timeOf(d, a, settings)), a.price / px);
        if (p == null || p.length < 4) {
            return null;
        }
        // Returns null when toPixel gives null or fewer than four values; such markers are skipped
        // by both placement loops.
        return new int[]{-p[0], -p[1]};
    }

    private static int[] resolvePosition(Map<String, int[]> layout, MarkupAnnotation annotation,
                                         BufferedImage image, ReviewOptions document,
                                         MarkerState settings, ChartRenderer renderer) {
        int[] stored = layout == null ? null : layout.get(annotation.groupId);
        return stored != null ? stored
                : positionOf(annotation, document, settings, image, renderer);
    }

    /** Epoch milliseconds to nanoseconds, the chart's time unit; non-positive times give 0. */
    public static long toNanos(long epochMs) {
        return epochMs <= 0 ? 0L : epochMs * 1_000_000L;
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /** Draw-ready rows plus whether any row differs from its source. */
    public static final class RenderResult {
        public final List<MarkupTrade> items;
        public final List<Map<String, int[]>> maps;
        public final boolean changed;

        RenderResult(List<MarkupTrade> items, List<Map<String, int[]>> maps, boolean changed) {
            this.items = items;
            this.maps = maps;
            this.changed = changed;
        }
    }
}
