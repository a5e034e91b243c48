/*
 * Turns a saved trade review into chart markups and keeps user edits attached to them. buildEvents
 * reads the review's fields in a fixed order: the entry, stop, target and size moves decoded from
 * a semicolon-separated signal string, and recorded protection events. It then adds price levels
 * for the stop, targets, risk-neutral price, MAE, MFE, drift and stats, with the timed items
 * numbered in chronological order. visibleEvents runs buildEvents with every option on and filters
 * by visibility; withPlanExtras then layers a trade note and custom leg markups on top, handing
 * back the same object when nothing changed. attachLegs drives this per execution and returns the
 * trades sorted by start time, while the remaining helpers parse signals and format prices and
 * points.
 */
package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.exit2.FloorEstimator;
import com.calnera.bookmap.pipper.hud.FillAverage;
import com.calnera.bookmap.pipper.riskneutral.RnCover;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Editable dynamic markups derived from a saved trade document.
 */
public final class TradeEvents {

    /**
     * Tolerance for treating two prices as equal; it also decides when a target move or a drift
     * value counts as zero.
     */
    private static final double EPSILON = 0.000000001;

    /** Time tolerance around the trade span, in milliseconds. */
    static final long TOLERANCE_MS = 2000L;

    /** Same-kind signals within this span are merged into one move. */
    public static final long MERGE_GAP_MS = 3000L;

    /**
     * Holds only static helpers, so no instances are made.
     */
    private TradeEvents() {
    }

    /**
     * Builds one markup trade per execution that has a resolvable review and appends the optional
     * manual trade. The list is ordered by the start time of each trade's document and is
     * unmodifiable, or null when nothing was produced. The executions must not hold null entries,
     * and the resolver is needed whenever there is at least one execution.
     */
    public static List<MarkupTrade> attachLegs(List<MarkupTrade> executions,
                                               Function<String, ReviewOptions> reviewResolver,
                                               MarkupVisibility visibility,
                                               MarkupTrade manualTrade) {
        List<MarkupTrade> result = new ArrayList<MarkupTrade>();
        if (executions != null) {
            for (MarkupTrade execution : executions) {
                // Missed executions carry no review and get no markups.
                if (execution.title.startsWith("missed:")) {
                    continue;
                }
                // Executions whose title resolves to no review are skipped rather than added with
                // empty events.
                ReviewOptions review = reviewResolver.apply(execution.title);
                if (review == null) {
                    continue;
                }
                // The execution's meta acts as the annotation store, so a saved note and custom
                // legs are merged into the visible events.
                UntimedAdjustments events =
                        withPlanExtras(visibleEvents(review, visibility), review, execution.meta);
                result.add(new MarkupTrade(execution.title, review,
                        events, execution.settings, execution.meta));
            }
        }
        if (manualTrade != null) {
            result.add(manualTrade);
        }
        result.sort(Comparator.comparingLong(
                (MarkupTrade trade) -> trade.document.startTime));
        // Callers get null instead of an empty list.
        return result.isEmpty() ? null : Collections.unmodifiableList(result);
    }

    /**
     * Decodes rows of the form KIND:from>to@time separated by semicolons; for example "stop:
     * 100.5>101@1700" gives kind STOP, from 100.5, to 101, time 1700. Rows that fail to parse are
     * dropped silently, and a null input gives an empty list.
     */
    public static List<Signal> parseSignals(String encoded) {
        List<Signal> result = new ArrayList<Signal>();
        if (encoded == null) {
            return result;
        }
        // String.split drops trailing empty strings, and blank rows in between are rejected by
        // parseSignal.
        String[] rawRows = encoded.split(";");
        for (int i = 0; i < rawRows.length; i += 1) {
            Signal parsed = parseSignal(rawRows[i]);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    /**
     * Combine consecutive same-kind rows no more than {@link #MERGE_GAP_MS}
     * apart into one move; merged moves that end where they started are dropped.
     */
    public static List<Signal> mergeSignals(List<Signal> signals) {
        // Rows are expected in time order; a row earlier than the previous one starts a new move
        // instead of merging.
        ArrayList<Signal> merged = new ArrayList<Signal>();
        if (signals == null) {
            return merged;
        }
        // State of the move being built: its kind, the first row's from value, the latest to value
        // and time, and the summed move count. A null kind means no move is open yet.
        String kind = null;
        double from = 0.0;
        double to = 0.0;
        long lastTime = 0L;
        int count = 0;
        for (int i = 0; i < signals.size(); i += 1) {
            Signal signal = signals.get(i);
            // Example: STOP 100>101 at 1000 then STOP 101>102 at 3500 differ by 2500 ms, so they
            // merge into STOP 100>102 at 3500 with a count of 2. The merged move takes the last
            // row's time.
            if (kind != null && kind.equals(signal.kind)
                    && signal.timeMs >= lastTime
                    && signal.timeMs - lastTime <= MERGE_GAP_MS) {
                to = signal.toValue;
                lastTime = signal.timeMs;
                count += signal.moveCount;
                continue;
            }
            // Closes the previous move before starting a new one; on the first row the kind is
            // still null, so nothing is emitted.
            addSignalIfChanged(merged, kind, from, to, lastTime, count);
            kind = signal.kind;
            from = signal.fromValue;
            to = signal.toValue;
            lastTime = signal.timeMs;
            count = signal.moveCount;
        }
        // Flushes the last open move.
        addSignalIfChanged(merged, kind, from, to, lastTime, count);
        return merged;
    }

    private static void addSignalIfChanged(List<Signal> output,
                                           String kind,
                                           double from,
                                           double to,
                                           long timeMs,
                                           int moveCount) {
        // Single unmerged rows whose from equals to are dropped too. Rows with a NaN price are
        // kept, because isSamePrice is false for non-finite values.
        if (kind != null && !isSamePrice(from, to)) {
            output.add(new Signal(kind, from, to, timeMs, moveCount));
        }
    }

    /**
     * False whenever either side is NaN or infinite, so unparsed prices never count as equal.
     */
    public static boolean isSamePrice(double left, double right) {
        return isFinite(left) && isFinite(right)
                && Math.abs(right - left) <= EPSILON;
    }

    /**
     * Counts the non-blank rows that parseSignal rejects; buildEvents reports this number as the
     * skipped count. Rows with unreadable prices still parse, with NaN prices, so they are not
     * counted.
     */
    public static int countUnparsed(String encoded) {
        if (encoded == null) {
            return 0;
        }
        int count = 0;
        String[] rawRows = encoded.split(";");
        for (int i = 0; i < rawRows.length; i += 1) {
            String row = rawRows[i].trim();
            if (!row.isEmpty() && parseSignal(rawRows[i]) == null) {
                count += 1;
            }
        }
        return count;
    }

    private static Signal parseSignal(String row) {
        if (row == null) {
            return null;
        }
        String trimmed = row.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Each delimiter is searched after the previous one, so the layout must be ':' then '>'
        // then '@'. A missing ':' gives -1 and is rejected by the first check, and a leading ':'
        // leaves an empty kind.
        int first = trimmed.indexOf(':');
        int second = trimmed.indexOf('>', first + 1);
        int third = trimmed.indexOf('@', second + 1);
        if (first <= 0 || second <= first || third <= second) {
            return null;
        }
        // Kinds are upper-cased with the root locale, so "stop" and "STOP" match the same branch
        // in buildEvents.
        String kind = trimmed.substring(0, first).trim().toUpperCase(Locale.ROOT);
        if (kind.isEmpty()) {
            return null;
        }
        // An unreadable from or to becomes NaN instead of rejecting the row; only the time has to
        // parse.
        double from = parseNumber(trimmed.substring(first + 1, second));
        double to = parseNumber(trimmed.substring(second + 1, third));
        long timeMs;
        try {
            timeMs = Long.parseLong(trimmed.substring(third + 1).trim());
        } catch (RuntimeException ignored) {
            return null;
        }
        // A zero or negative time rejects the row, which keeps timestamps positive for the
        // trade-window test.
        if (timeMs <= 0) {
            return null;
        }
        return new Signal(kind, from, to, timeMs);
    }

    /**
     * NaN stands for a blank or non-numeric field.
     */
    private static double parseNumber(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(trimmed);
        } catch (RuntimeException ignored) {
            return Double.NaN;
        }
    }

    /** Classifies a target move by trade side; no move or a non-finite price gives null. */
    public static MarkupAnnotation.Kind classifyTargetMove(boolean isLong,
                                                            double from,
                                                            double to) {
        // Example: long from 100 to 102 gives TARGET_IMPROVED, while a short with the same move
        // gives TARGET_DETERIORATED.
        if (!isFinite(from) || !isFinite(to)) {
            return null;
        }
        double delta = to - from;
        if (Math.abs(delta) <= EPSILON) {
            return null;
        }
        boolean improved = isLong ? delta > 0.0 : delta < 0.0;
        return improved
                ? MarkupAnnotation.Kind.TARGET_IMPROVED
                : MarkupAnnotation.Kind.TARGET_DETERIORATED;
    }

    /** True when the time lies within the trade span widened by {@link #TOLERANCE_MS}. */
    public static boolean isInTradeWindow(ReviewOptions review, long timeMs) {
        // Example: start 10000 and end 20000 accept times from 8000 to 22000. A missing or
        // inverted span accepts nothing.
        if (review == null || timeMs <= 0) {
            return false;
        }
        return review.startTime > 0
                && review.endTime > 0
                && review.endTime >= review.startTime
                && timeMs >= review.startTime - TOLERANCE_MS
                && timeMs <= review.endTime + TOLERANCE_MS;
    }

    /** Applies the saved trade note and custom leg markups to the derived events. */
    public static UntimedAdjustments withPlanExtras(UntimedAdjustments base,
                                                    ReviewOptions review,
                                                    AssumptionCatalog.AnnotationStore store) {
        // Shares the null contract of withNote and withLegOverrides, so a null base stays null.
        if (base == null) {
            return null;
        }
        AssumptionCatalog.AnnotationStore safeStore = store == null
                ? AssumptionCatalog.AnnotationStore.empty() : store;
        // An empty event list gets no note, because the note has no entry event to sit with; the
        // custom legs are still applied.
        UntimedAdjustments withNote = base.isEmpty() ? base
                : withNote(base, review, safeStore.getTradeNote());
        return withLegOverrides(withNote, review, safeStore.getTrades());
    }

    /**
     * Replaces the custom-type events with those built from the given leg
     * items, appended after the derived events.
     */
    static UntimedAdjustments withLegOverrides(UntimedAdjustments base,
                                               ReviewOptions review,
                                               List<CustomMarkups.MarkupItem> legItems) {
        // Callers pass items saved by the user; items that CustomMarkups cannot turn into a chart
        // event are skipped.
        if (base == null) {
            return null;
        }
        List<MarkupAnnotation> custom = new ArrayList<MarkupAnnotation>();
        if (legItems != null) {
            for (int i = 0; i < legItems.size(); i += 1) {
                MarkupAnnotation leg = CustomMarkups.toChartEvent(legItems.get(i), review);
                if (leg != null) {
                    custom.add(leg);
                }
            }
        }
        // Returning the same instance when nothing differs lets callers detect "no change" by
        // identity.
        if (legsMatch(base, custom)) {
            return base;
        }
        List<MarkupAnnotation> edited = new ArrayList<MarkupAnnotation>(
                base.adjustments.size() + custom.size());
        // Drops every custom-type event wherever it sits, then appends the rebuilt ones, so custom
        // events always end up at the tail. The dropped and skipped counts carry over unchanged.
        for (int i = 0; i < base.adjustments.size(); i += 1) {
            MarkupAnnotation candidate = base.adjustments.get(i);
            if (!CustomMarkups.isCustomType(candidate.kind)) {
                edited.add(candidate);
            }
        }
        edited.addAll(custom);
        return new UntimedAdjustments(edited, base.droppedCount, base.skippedCount);
    }

    /**
     * True when the custom-type events already form the tail of the list and
     * equal the given ones.
     */
    private static boolean legsMatch(UntimedAdjustments base,
                                     List<MarkupAnnotation> custom) {
        // A count mismatch, for example a leg removed by the user, forces a rebuild without
        // comparing fields.
        int legCount = 0;
        for (int i = 0; i < base.adjustments.size(); i += 1) {
            if (CustomMarkups.isCustomType(base.adjustments.get(i).kind)) {
                legCount += 1;
            }
        }
        if (legCount != custom.size()) {
            return false;
        }
        if (custom.isEmpty()) {
            return true;
        }
        // With equal counts, the custom events must occupy exactly the last positions, in the same
        // order as the given items.
        int start = base.adjustments.size() - custom.size();
        if (start < 0) {
            return false;
        }
        for (int i = 0; i < custom.size(); i += 1) {
            MarkupAnnotation existing = base.adjustments.get(start + i);
            MarkupAnnotation wanted = custom.get(i);
            if (!CustomMarkups.isCustomType(existing.kind)) {
                return false;
            }
            // Prices and times are compared exactly, so any edit to a leg's position counts as a
            // change.
            if (existing.kind != wanted.kind
                    || !existing.groupId.equals(wanted.groupId)
                    || !existing.text.equals(wanted.text)
                    || existing.time != wanted.time
                    || existing.price != wanted.price) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bind the saved summary note to the review entry, kept as the final
     * adjustment. An empty note or a missing entry removes any note.
     */
    public static UntimedAdjustments withNote(UntimedAdjustments base,
                                              ReviewOptions review,
                                              String note) {
        if (base == null) {
            return null;
        }
        // A note needs text and an entry with a positive time and price, because it is anchored at
        // the entry time and average entry price.
        String text = note == null ? "" : note.trim();
        boolean hasEntry = review != null && review.startTime > 0 && review.xMin > 0.0;
        boolean present = !text.isEmpty() && hasEntry;
        // Keeps the same instance when the note is already correct, so repeated calls do not
        // rebuild the list.
        if (noteMatches(base, present, review, text)) {
            return base;
        }
        List<MarkupAnnotation> edited = new ArrayList<MarkupAnnotation>(
                base.adjustments.size() + 1);
        // All existing notes are removed before at most one is appended at the end, which keeps a
        // single note as the last event.
        for (int i = 0; i < base.adjustments.size(); i += 1) {
            MarkupAnnotation candidate = base.adjustments.get(i);
            if (candidate.kind != MarkupAnnotation.Kind.NOTE) {
                edited.add(candidate);
            }
        }
        if (present) {
            // The note sits at the entry point with event number 0, so it does not take part in
            // the numbering of timed events.
            edited.add(new MarkupAnnotation(MarkupAnnotation.Kind.NOTE,
                    MarkupAnnotation.Anchor.EVENT, 0, review.startTime,
                    review.xMin, text, null, true, "NOTE"));
        }
        return new UntimedAdjustments(edited, base.droppedCount, base.skippedCount);
    }

    private static boolean noteMatches(UntimedAdjustments base, boolean present,
                                       ReviewOptions review, String text) {
        // Counts the NOTE events and remembers the last one seen; with exactly one, this is that
        // note.
        int count = 0;
        MarkupAnnotation only = null;
        for (int i = 0; i < base.adjustments.size(); i += 1) {
            MarkupAnnotation candidate = base.adjustments.get(i);
            if (candidate.kind == MarkupAnnotation.Kind.NOTE) {
                count += 1;
                only = candidate;
            }
        }
        if (!present) {
            return count == 0;
        }
        // The single note must still be the last event and match the entry.
        return count == 1 && only == base.adjustments.get(base.adjustments.size() - 1)
                && text.equals(only.text)
                && only.time == review.startTime && only.price == review.xMin;
    }

    /** All events, filtered to the kinds the visibility settings show. */
    public static UntimedAdjustments visibleEvents(ReviewOptions review,
                                                   MarkupVisibility visibility) {
        // A null visibility falls back to the default settings, not to showing everything.
        if (visibility == null) {
            visibility = MarkupVisibility.DEFAULT;
        }
        // The review copy keeps or clears review facts and runner labels according to visibility,
        // and all four export options are on. Unwanted kinds are removed afterwards instead of
        // through the build flags.
        UntimedAdjustments complete = buildEvents(review == null ? null
                : review.copyKeeping(
                        visibility.isVisible(MarkupVisibility.Element2.REVIEW_FACTS),
                        visibility.isVisible(MarkupVisibility.Element2.RUNNER_LABELS)),
                true, true, true, true);
        List<MarkupAnnotation> visible = new ArrayList<MarkupAnnotation>(
                complete.adjustments.size());
        for (int i = 0; i < complete.adjustments.size(); i += 1) {
            MarkupAnnotation annotation = complete.adjustments.get(i);
            if (visibility.isKindVisible(annotation.kind)) {
                visible.add(annotation);
            }
        }
        // The dropped and skipped counts come from the complete build, so they also cover events
        // the filter hides.
        return new UntimedAdjustments(visible, complete.droppedCount,
                complete.skippedCount);
    }

    /**
     * Unlike visibleEvents, this builds from the review as given, with no visibility filter, and
     * appends the extra events after the derived ones.
     */
    public static List<MarkupAnnotation> combineEvents(ReviewOptions review,
                                                       UntimedAdjustments untimed) {
        List<MarkupAnnotation> result = new ArrayList<MarkupAnnotation>(
                buildEvents(review, true, true, true, true).adjustments);
        if (untimed != null) {
            result.addAll(untimed.adjustments);
        }
        return result;
    }

    /** Builds the events without the MFE level and trade stats. */
    public static UntimedAdjustments buildEvents(ReviewOptions review,
                                                 boolean exportMae,
                                                 boolean exportDrift) {
        // MFE and stats are both off here.
        return buildEvents(review, exportMae, false, exportDrift);
    }

    public static UntimedAdjustments buildEvents(ReviewOptions review,
                                                 boolean exportMae,
                                                 boolean exportMfe,
                                                 boolean exportDrift) {
        // Stats stay off here.
        return buildEvents(review, exportMae, exportMfe, exportDrift, false);
    }

    /**
     * Timed items are collected first as rows of time, kind, label, detail, price and event id,
     * then sorted and numbered. Level markups follow, and the tilt annotation is added last. A
     * null review gives an empty result with zero counts.
     */
    public static UntimedAdjustments buildEvents(ReviewOptions review,
                                                 boolean exportMae,
                                                 boolean exportMfe,
                                                 boolean exportDrift,
                                                 boolean exportStats) {
        List<MarkupAnnotation> events = new ArrayList<MarkupAnnotation>();
        if (review == null) {
            return new UntimedAdjustments(events, 0, 0);
        }
        int dropped = 0;
        List<Object[]> timed = new ArrayList<Object[]>();

        // The entry marker needs both a positive entry time and a positive average entry price.
        if (review.startTime > 0 && isPositive(review.xMin)) {
            // The flag that picks Buy here is the same one used as the long side for target and
            // MAE/MFE math.
            String side = review.visible ? "Buy" : "Sell";
            // Example: two contracts gives " · 2 contracts", one gives " · 1 contract", and zero
            // or fewer adds nothing.
            String qty = review.channel > 0
                    ? " · " + review.channel + (review.channel == 1 ? " contract" : " contracts")
                    : "";
            String setup = review.source == null || review.source.trim().isEmpty()
                    ? null : "setup: " + review.source.trim();
            String entryEventId = FloorEstimator.findNearestEventId(
                    review.longName, "ENTRY", review.startTime, 0.0, review.channel);
            timed.add(new Object[]{Long.valueOf(review.startTime),
                    MarkupAnnotation.Kind.ENTRY,
                    side + " " + FillAverage.appendAvgSuffix(
                            formatPrice(review.xMin, review.zMin), review.xMin, review.zMin) + qty,
                    joinText(setup, FloorEstimator.describeEvent(
                            review.longName, entryEventId)), Double.valueOf(review.xMin),
                    entryEventId});
        }

        // Signal moves come from the review's encoded signal string, merged before any filtering.
        List<Signal> signals = mergeSignals(parseSignals(review.shortName));
        for (int i = 0; i < signals.size(); i += 1) {
            Signal signal = signals.get(i);
            // Only moves outside the widened trade window add to the dropped count; moves skipped
            // for other reasons below are not counted.
            if (!isInTradeWindow(review, signal.timeMs)) {
                dropped += 1;
                continue;
            }
            MarkupAnnotation.Kind kind;
            String text;
            String description = null;
            Formats.StopMove stop = null;
            if ("STOP".equals(signal.kind)) {
                // A stop move is kept only when Formats can classify it as tightened or widened
                // relative to the entry and side.
                stop = Formats.classifyStopMove(review.visible, review.xMin,
                        signal.fromValue, signal.toValue, review.zMin);
                if (stop == null) {
                    continue;
                }
                kind = stop.direction == Formats.Direction.TIGHTENED
                        ? MarkupAnnotation.Kind.STOP_TIGHTENED
                        : MarkupAnnotation.Kind.STOP_WIDENED;
                text = "Stop " + formatPrice(signal.fromValue, review.zMin)
                        + " to " + formatPrice(signal.toValue, review.zMin);
            } else if ("TARGET".equals(signal.kind)) {
                kind = classifyTargetMove(review.visible,
                        signal.fromValue, signal.toValue);
                if (kind == null) {
                    continue;
                }
                text = "Target " + formatPrice(signal.fromValue, review.zMin)
                        + " to " + formatPrice(signal.toValue, review.zMin);
            } else if ("SIZE".equals(signal.kind)) {
                kind = MarkupAnnotation.Kind.SIZE_CHANGE;
                text = "Size " + formatPointsOrDash(signal.fromValue)
                        + " to " + formatPointsOrDash(signal.toValue);
            } else {
                // Unknown kinds are skipped without being counted.
                continue;
            }
            if (kind == MarkupAnnotation.Kind.SIZE_CHANGE) {
                // Size changes carry no detail text.
                description = null;
            } else if (stop != null) {
                description = stop.describe();
            } else if (kind == MarkupAnnotation.Kind.TARGET_IMPROVED) {
                description = "target extended";
            } else {
                description = "target cut short";
            }
            // A merged move notes how many moves it folded together.
            if (signal.moveCount > 1 && description != null) {
                description = description + " · " + signal.moveCount
                        + " moves";
            }
            // Moves without a positive price are skipped; size changes fall
            // back to the entry price instead.
            double price = isPositive(signal.toValue)
                    ? signal.toValue : signal.fromValue;
            // A move with no usable price is skipped.
            if (!isPositive(price) && kind != MarkupAnnotation.Kind.SIZE_CHANGE) {
                continue;
            }
            if (!isPositive(price)) price = review.xMin;
            // The move is linked to the nearest recorded protection event of kind STOP_MOVE,
            // TARGET_MOVE or SIZE_MOVE, which also supplies extra detail text.
            String moveEventId = FloorEstimator.findNearestEventId(
                    review.longName, signal.kind + "_MOVE", signal.timeMs,
                    signal.fromValue, signal.toValue);
            timed.add(new Object[]{Long.valueOf(signal.timeMs), kind, text,
                    joinText(description, FloorEstimator.describeEvent(
                            review.longName, moveEventId)),
                    Double.valueOf(price), moveEventId});
        }

        // Risk-neutral price: the locked value, else the outer radius if positive.
        double currentExit = review.locked
                ? review.bias
                : (isPositive(review.outerRadius)
                        ? review.outerRadius : review.bias);
        String lockedExitEvent = review.locked
                && isPositive(currentExit)
                ? FloorEstimator.findExitEventId(review.longName,
                        review.xMin,
                        FloorEstimator.entryStopPxOrDefault(
                                review.longName, review.gain))
                : null;
        // Recorded protection events are parsed from the same string the entry and moves were
        // matched against.
        List<FloorEstimator.ProtectionEvent> proofEvents =
                FloorEstimator.parseEvents(review.longName);
        for (FloorEstimator.ProtectionEvent proof : proofEvents) {
            // Recorded size changes inside the window use the event's own price, or the entry
            // price when that is not positive.
            if ("SIZE_CHANGE".equals(proof.automaticClass)
                    && isInTradeWindow(review, proof.timeMs)) {
                timed.add(new Object[]{Long.valueOf(proof.timeMs),
                        MarkupAnnotation.Kind.SIZE_CHANGE,
                        "Size " + formatPointsOrDash(proof.from) + " to "
                                + formatPointsOrDash(proof.to),
                        FloorEstimator.describeEvent(
                                review.longName, proof.eventId),
                        Double.valueOf(isPositive(proof.price)
                                ? proof.price : review.xMin),
                        proof.eventId});
                continue;
            }
            if (!"EXIT".equals(proof.automaticClass)
                    || !isInTradeWindow(review, proof.timeMs)) {
                continue;
            }
            // Exits without a positive fill price are not shown.
            if (!isPositive(proof.price)) {
                continue;
            }
            // A remaining quantity of zero marks the closing fill as the final exit.
            String label = (proof.remainingQty == 0
                            ? "Final exit " : "Exit ")
                    + formatPrice(proof.price, review.zMin) + " · "
                    + describeOrderType(proof.executionSubtype);
            timed.add(new Object[]{Long.valueOf(proof.timeMs),
                    MarkupAnnotation.Kind.EXIT,
                    label,
                    FloorEstimator.describeEventDetail(review.longName, proof.eventId,
                            proof.eventId.equals(lockedExitEvent)),
                    Double.valueOf(proof.price), proof.eventId});
        }
        // Without any recorded events, fall back to the review's own exit.
        if (proofEvents.isEmpty() && review.endTime > 0 && isPositive(review.yMax)) {
            String description = isFinite(review.scaleY)
                    ? "Trade result " + formatSignedPoints(review.scaleY) + " pts"
                    : null;
            String label = "Final exit " + formatPrice(review.yMax, review.zMin)
                    + " · " + Formats.describeExitSource(review);
            timed.add(new Object[]{Long.valueOf(review.endTime),
                    MarkupAnnotation.Kind.EXIT, label,
                    description, Double.valueOf(review.yMax), null});
        }
        // Timed events are numbered in chronological order.
        Collections.sort(timed, new Comparator<Object[]>() {
            public int compare(Object[] left, Object[] right) {
                return Long.compare(((Long) left[0]).longValue(),
                        ((Long) right[0]).longValue());
            }
        });
        // Numbers start at 1 in time order; items without an event id get a group id of E plus
        // that number.
        for (int i = 0; i < timed.size(); i += 1) {
            Object[] item = timed.get(i);
            events.add(new MarkupAnnotation((MarkupAnnotation.Kind) item[1],
                    MarkupAnnotation.Anchor.EVENT, i + 1,
                    ((Long) item[0]).longValue(), ((Double) item[4]).doubleValue(),
                    (String) item[2], (String) item[3], true,
                    item[5] == null ? "E" + (i + 1) : (String) item[5]));
        }

        // Stop level source: the reversed value first, then the locked gain, then the end angle if
        // positive, else xMax. Nothing is drawn unless the chosen value is positive.
        double protection = review.reversed
                ? review.sharpness
                : (review.locked
                        ? review.gain
                        : (isPositive(review.endAngle) ? review.endAngle : review.xMax));
        if (isPositive(protection)) {
            events.add(levelEvent(MarkupAnnotation.Kind.PLAN_LEVEL,
                    protection, "stop " + formatPrice(protection, review.zMin),
                    null, true, "L:stop"));
        }

        // Planned entry, falling back to the average entry price.
        double plannedEntry = isPositive(review.startAngle)
                ? review.startAngle : review.xMin;
        // Targets follow the same precedence as the stop: reversed, then locked, then the plain
        // coefficients.
        double[] targets = review.reversed
                ? review.curve
                : (review.locked ? review.gains : review.coefficients);
        // Tags are split with empty items kept, so "a,,c" gives three tags and tag positions stay
        // aligned with target positions.
        List<String> tags = splitList(review.tag);
        if (targets != null && targets.length > 0) {
            for (int i = 0; i < targets.length; i += 1) {
                // Skipped targets keep their index, so targets {0, 105} produce only T2, with
                // group id L:t2.
                if (!isPositive(targets[i])) {
                    continue;
                }
                String label;
                // The last target is labelled Runner only for an open plan that has a positive
                // extraIndex.
                if (review.extraIndex > 0 && !review.reversed
                        && !review.locked && i == targets.length - 1) {
                    label = "Runner";
                } else {
                    label = "T" + (i + 1);
                }
                label += " " + formatPrice(targets[i], review.zMin);
                String tag = i < tags.size() ? tags.get(i) : null;
                if (tag != null && !tag.isEmpty()) label += " " + tag;
                events.add(levelEvent(MarkupAnnotation.Kind.TARGET_LEVEL,
                        targets[i], label, null, true, "L:t" + (i + 1)));
            }
        } else {
            // Without a target array, a single target is drawn only when the trade is neither
            // locked nor reversed, using innerRadius if positive, else yMin.
            double target = !review.locked && !review.reversed
                    ? (isPositive(review.innerRadius)
                            ? review.innerRadius : review.yMin)
                    : Double.NaN;
            if (isPositive(target)) {
                String label = "target " + formatPrice(target, review.zMin);
                String tag = tags.isEmpty() ? null : tags.get(0);
                if (tag != null && !tag.isEmpty()) label += " " + tag;
                events.add(levelEvent(MarkupAnnotation.Kind.TARGET_LEVEL, target,
                        label, null, true, "L:t1"));
            }
        }

        // A covered mode draws the level at its own cover price, with reached taken from RnCover.
        // Otherwise the level is at the current exit price, with reached taken from the autoUpdate
        // flag.
        if (isPositive(currentExit) && review.mode.isCovered()) {
            double coverPrice = review.mode.coverPrice;
            events.add(levelEvent(MarkupAnnotation.Kind.RISK_NEUTRAL,
                    coverPrice, review.mode.describeCoverage(review.zMin),
                    RnCover.isCoveredAt(review.mode, review.xMin, review.scaleX,
                            review.autoUpdate) ? "reached" : "not reached",
                    true, "L:rn"));
        } else if (isPositive(currentExit)) {
            events.add(levelEvent(MarkupAnnotation.Kind.RISK_NEUTRAL,
                    currentExit, "risk neutral " + formatPrice(currentExit, review.zMin),
                    review.autoUpdate ? "reached" : "not reached", true, "L:rn"));
        }
        // MAE and MFE are point distances from the entry price.
        if (exportMae && isFinite(review.zMax) && review.zMax > 0.0 && isPositive(review.xMin)) {
            // Example: a long entry at 100 with an MAE of 2.5 points draws at 97.5 labelled "MAE
            // 2.5 pts"; a short entry draws at 102.5.
            double mae = review.visible ? review.xMin - review.zMax
                    : review.xMin + review.zMax;
            events.add(levelEvent(MarkupAnnotation.Kind.MAE_LEVEL, mae,
                    "MAE " + formatPoints(review.zMax) + " pts", null, false, "L:mae"));
        }
        if (exportMfe && isFinite(review.scaleX) && review.scaleX > 0.0 && isPositive(review.xMin)) {
            // MFE mirrors MAE: a long entry at 100 with 3 points draws at 103, and a short entry
            // draws at 97.
            double mfe = review.visible ? review.xMin + review.scaleX
                    : review.xMin - review.scaleX;
            events.add(levelEvent(MarkupAnnotation.Kind.MFE_LEVEL, mfe,
                    "MFE " + formatPoints(review.scaleX) + " pts", null, false, "L:mfe"));
        }
        // Drift is shown only on an inverted review with a non-zero tilt, at the planned entry;
        // for example a tilt of 0.5 reads "plan drift +0.5R".
        if (exportDrift && review.inverted && isFinite(review.tiltFactor)
                && Math.abs(review.tiltFactor) > EPSILON && isPositive(plannedEntry)) {
            events.add(levelEvent(MarkupAnnotation.Kind.PLAN_DRIFT, plannedEntry,
                    "plan drift " + formatSignedPoints(review.tiltFactor) + "R", null,
                    false, "L:drift"));
        }
        // Stats sit at the entry time and price, and only when the summary judges the trade
        // usable.
        if (exportStats && TradeSummary.isUsable(new TradeSummary.Trade(review))) {
            events.add(new MarkupAnnotation(MarkupAnnotation.Kind.TRADE_STATS,
                    MarkupAnnotation.Anchor.EVENT, 0, review.startTime, review.xMin,
                    TradeSummary.headline(new TradeSummary.Trade(review)), TradeSummary.details(new TradeSummary.Trade(review)),
                    false, "STATS"));
        }
        MarkupAnnotation tilt = TiltReview.buildTiltAnnotation(review, false);
        if (tilt != null) events.add(tilt);
        // The dropped count covers signal moves outside the window, and the skipped count covers
        // signal rows that could not be parsed.
        return new UntimedAdjustments(events, dropped, countUnparsed(review.shortName));
    }

    private static MarkupAnnotation levelEvent(MarkupAnnotation.Kind kind,
                                               double price,
                                               String text,
                                               String detail,
                                               boolean pinned,
                                               String groupId) {
        // Level markups have no event number and no time, only a price.
        return new MarkupAnnotation(kind, MarkupAnnotation.Anchor.LEVEL, 0, 0L,
                price, text, detail, pinned, groupId);
    }

    private static String joinText(String first, String second) {
        // Joins with " · " and leaves out null or empty parts; when both are empty, the second
        // value is returned as it is.
        return first == null || first.isEmpty() ? second
                : (second == null || second.isEmpty() ? first : first + " · " + second);
    }

    private static List<String> splitList(String raw) {
        List<String> result = new ArrayList<String>();
        if (raw == null || raw.trim().isEmpty()) {
            return result;
        }
        // The -1 limit keeps trailing empty items, so positions match target indexes.
        String[] parts = raw.split(",", -1);
        for (int i = 0; i < parts.length; i += 1) {
            result.add(parts[i].trim());
        }
        return result;
    }

    /**
     * Shared guard for NaN and both infinities before any price use.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean isPositive(double value) {
        return isFinite(value) && value > 0.0;
    }

    public static String describeExitSource(String exitSource) {
        // The source is matched case-insensitively after trimming; any other value gives null.
        String source = exitSource == null
                ? "" : exitSource.trim().toLowerCase(Locale.ROOT);
        if ("stop".equals(source)) return "protective stop fill";
        if ("target".equals(source)) return "resting limit fill";
        if ("manual".equals(source)) return "exit source Unknown";
        return null;
    }

    /** Readable label for an execution subtype. */
    public static String describeOrderType(String executionSubtype) {
        // Market and instant-limit fills read the same. An unknown subtype such as "TRAILING_STOP"
        // becomes "trailing stop", and null gives an empty string.
        String subtype = executionSubtype == null ? "" : executionSubtype.trim();
        if ("MARKET_ORDER".equalsIgnoreCase(subtype)
                || "INSTANT_LIMIT".equalsIgnoreCase(subtype)) {
            return "market order";
        }
        if ("RESTING_LIMIT".equalsIgnoreCase(subtype)) return "limit order";
        if ("PROTECTIVE_STOP".equalsIgnoreCase(subtype)) return "protective stop";
        return subtype.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** Formats a price with as many decimals as the given step needs. */
    public static String formatPrice(double value, double broker) {
        // A non-finite price shows as "?" rather than failing to format.
        if (!isFinite(value)) {
            return "?";
        }
        // Example: a step of 0.25 gives two decimals, 0.5 gives one, and 1 gives none, so 101.25
        // prints as "101.25".
        int places = brokerDecimalPlaces(broker);
        return String.format(Locale.ROOT, "%." + places + "f", Double.valueOf(value));
    }

    static int brokerDecimalPlaces(double value) {
        if (!isFinite(value) || value <= 0.0) {
            return 2;
        }
        // Tries 0 to 8 decimals and returns the first that makes the step a whole number within
        // 1e-7; for example 0.03125 gives 5. Steps that never fit fall back to 2.
        for (int i = 0; i <= 8; i += 1) {
            double scaled = value * Math.pow(10.0, i);
            if (Math.abs(scaled - Math.rint(scaled)) < 0.0000001) {
                return i;
            }
        }
        return 2;
    }

    static String formatSignedPoints(double value) {
        if (!isFinite(value)) {
            return "?";
        }
        // Zero gets a plus sign; for example -1.5 gives "-1.5" and 0 gives "+0".
        return (value < 0.0 ? "-" : "+") + formatPoints(Math.abs(value));
    }

    static String formatPoints(double value) {
        if (!isFinite(value)) {
            return "?";
        }
        // Rounds to two decimals, then trims trailing zeros and a bare point: 2.50 gives "2.5" and
        // 3.00 gives "3".
        String text = String.format(Locale.ROOT, "%.2f", Double.valueOf(value));
        while (text.indexOf('.') >= 0 && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    private static String formatPointsOrDash(double value) {
        return isFinite(value) ? formatPoints(value) : "?";
    }

    /**
     * One decoded or merged move of a single kind from one value to another at a time in
     * milliseconds.
     */
    public static final class Signal {

        public final String kind;
        public final double fromValue;
        public final double toValue;
        public final long timeMs;
        /** Number of moves merged into this one, at least one. */
        public final int moveCount;

        Signal(String kind, double fromValue, double toValue, long timeMs) {
            this(kind, fromValue, toValue, timeMs, 1);
        }

        Signal(String kind, double fromValue, double toValue, long timeMs,
               int moveCount) {
            this.kind = kind;
            this.fromValue = fromValue;
            this.toValue = toValue;
            this.timeMs = timeMs;
            // Counts below one are raised to one, so every signal stands for at least one move.
            this.moveCount = Math.max(1, moveCount);
        }

        @Override
        public String toString() {
            // Writes the kind:from>to@time layout that parseSignal reads; the move count is not
            // written, so re-parsing gives a count of one.
            return kind + ":" + fromValue + ">" + toValue + "@" + timeMs;
        }
    }
}
