/*
 * Turns protective stop orders and position facts into a protected-floor estimate, and keeps a
 * bounded, text-encoded history of protection events. EventRecorder classifies each fill or
 * update, runs evaluate and summarizeStatus on the current stops, and appends a ProtectionEvent
 * built from the FloorResult. encodeEvents writes events as a versioned string of ';'-separated
 * records with '~'-separated fields, and parseEvents reads that same field order back. Each public
 * reader (toJson, entryStopPx, findExitEventId, findNearestEventId, describeEventDetail) reparses
 * the stored text on every call; no parsed state is shared between calls.
 */
package com.calnera.bookmap.pipper.exit2;

import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import velox.api.layer1.data.OrderStatus;

/**
 * Protected-floor estimation and protection event projection.
 *
 * <p>The protected floor counts only WORKING protective orders; CANCELLED and
 * REJECTED orders are never treated as protection.</p>
 */
public final class FloorEstimator {

    private FloorEstimator() {
        // Utility class
    }

    /**
     * ESTIMATED means working stops cover the whole position exactly, BANKED_ONLY means the
     * position is flat, and UNKNOWN carries a reason string with a NaN floor.
     */
    public enum FloorKind {
        ESTIMATED,
        BANKED_ONLY,
        UNKNOWN
    }

    /** One observed protective order. */
    public static final class WorkingOrder {
        /** Stop price; non-finite or non-positive prices never count as coverage. */
        public final double price;
        /**
         * Orders with zero or negative quantity are skipped by evaluate and add nothing to
         * coverage.
         */
        public final int quantity;
        /**
         * Only WORKING counts toward coverage; REJECTED and CANCELLED only change the reason
         * reported. A null status is ignored by both evaluate and summarizeStatus.
         */
        public final OrderStatus status;

        public WorkingOrder(double price, int quantity, OrderStatus status) {
            this.price = price;
            this.quantity = quantity;
            this.status = status;
        }
    }

    /** Result of a floor evaluation. */
    public static final class FloorResult {
        /**
         * Decides how describeEventDetail words the floor and whether an estimate needs the
         * slippage caveat.
         */
        public final FloorKind kind;
        /**
         * Upper-case tokens such as FLAT, MISSING or PARTIAL_COVERAGE; describeEventDetail
         * lowercases them and turns underscores into spaces.
         */
        public final String reason;
        /**
         * NaN for every UNKNOWN result; equals bankedPts for BANKED_ONLY.
         */
        public final double floorPts;
        /**
         * Lowest working stop for a long, highest for a short; NaN unless the result is ESTIMATED.
         */
        public final double stopPx;
        /**
         * Summed quantity of valid WORKING orders, kept even when coverage is partial or too
         * large.
         */
        public final int coveredQty;

        FloorResult(FloorKind kind, String reason, double floorPts, double stopPx,
                    int coveredQty) {
            this.kind = kind;
            this.reason = reason;
            this.floorPts = floorPts;
            this.stopPx = stopPx;
            this.coveredQty = coveredQty;
        }
    }

    /**
     * Caps both the recorder's retained events and the number of records parseEvents reads,
     * skipped ones included.
     */
    public static final int MAX_EVENTS = 256;
    /**
     * Longer stored text is rejected whole by parseEvents.
     */
    public static final int MAX_TEXT_LENGTH = 131072;
    /**
     * Bounds a single record, not a single field: any longer record makes parseEvents return an
     * empty list.
     */
    public static final int MAX_FIELD_LENGTH = 1024;

    /**
     * sanitize replaces both separators in identityBasis and executionSubtype so those values
     * cannot split a record.
     */
    private static final char RECORD_SEPARATOR = ';';
    private static final char FIELD_SEPARATOR = '~';
    /**
     * Stored text must begin with this version followed by the record separator, or nothing is
     * parsed.
     */
    private static final String FORMAT_VERSION = "1";
    public static final String FEES_EXCLUDED_NOTE =
            "fees excluded; never guaranteed";
    public static final String FEES_SLIPPAGE_EXCLUDED_NOTE =
            "fees/slippage excluded; never guaranteed";
    public static final String ESTIMATE_FEES_SLIPPAGE_NOTE =
            "estimate; fees and slippage excluded; never guaranteed";
    public static final String ESTIMATE_FEES_NOTE =
            "estimate; fees excluded; never guaranteed";
    public static final String RISK_NEUTRAL_NOTE = "risk neutral from here";
    /**
     * Tolerance for treating prices and distances as positive and for the banked-points comparison
     * in findExitEventId.
     */
    private static final double EPSILON = 1e-9;

    /**
     * One immutable snapshot of a position change with its floor evaluation. Its fields map
     * one-to-one onto the 18 stored fields, in the order encodeEvents writes them.
     */
    public static final class ProtectionEvent {
        public final String eventId;
        public final String automaticClass;
        public final long timeMs;
        public final String identityBasis;
        public final String executionSubtype;
        public final double from;
        public final double to;
        public final double price;
        public final int remainingQty;
        public final double bankedPts;
        public final double bankedDollars;
        public final double exposureDollars;
        public final FloorKind floorStatus;
        public final String floorReason;
        /** Protected floor in points, or NaN when unknown. */
        public final double protectedFloorPts;
        /**
         * Same stop price evaluate chose; entryStopPx reads it from the first ENTRY event.
         */
        public final double protectiveStopPx;
        public final int coveredQty;
        /** Summary status of the protective orders. */
        public final String protectiveStopStatus;

        ProtectionEvent(String eventId, String automaticClass, long timeMs,
                        String identityBasis,
                        String executionSubtype, double from, double to, double price,
                        int remainingQty, double bankedPts, double bankedDollars,
                        double exposureDollars, FloorResult floor,
                        String protectiveStopStatus) {
            this.eventId = eventId;
            this.automaticClass = automaticClass;
            this.timeMs = timeMs;
            this.identityBasis = identityBasis;
            this.executionSubtype = executionSubtype;
            this.from = from;
            this.to = to;
            this.price = price;
            this.remainingQty = remainingQty;
            this.bankedPts = bankedPts;
            this.bankedDollars = bankedDollars;
            this.exposureDollars = exposureDollars;
            this.floorStatus = floor.kind;
            this.floorReason = floor.reason;
            this.protectedFloorPts = floor.floorPts;
            this.protectiveStopPx = floor.stopPx;
            this.coveredQty = floor.coveredQty;
            this.protectiveStopStatus = protectiveStopStatus;
        }
    }

    /** True only for text that starts with a fee-excluded caveat. */
    public static boolean isFeesExcluded(String text) {
        // Prefix checks, so text that continues after either note still matches; neither note is a
        // prefix of the other.
        return text != null
                && (text.startsWith(FEES_EXCLUDED_NOTE)
                || text.startsWith(FEES_SLIPPAGE_EXCLUDED_NOTE));
    }

    /**
     * Any class ending in _MOVE, or any estimated floor, gets the fees-and-slippage wording
     * instead of the fees-only wording.
     */
    private static boolean needsSlippageCaveat(ProtectionEvent event) {
        return event.automaticClass.endsWith("_MOVE")
                || event.floorStatus == FloorKind.ESTIMATED;
    }

    /** Evaluate the protected floor from position and protective-order facts. */
    public static FloorResult evaluate(boolean isLong, double entryPx,
                                       int positionQty, double bankedPts,
                                       List<WorkingOrder> orders) {
        // Checked before input validation, so a flat position yields BANKED_ONLY even when the
        // entry price or banked points are not finite.
        if (positionQty == 0) {
            return new FloorResult(FloorKind.BANKED_ONLY, "FLAT", bankedPts, Double.NaN, 0);
        }
        // Without a finite entry price and banked points, or without any orders, no floor can be
        // derived.
        if (!isFiniteValue(entryPx) || !isFiniteValue(bankedPts)
                || orders == null || orders.isEmpty()) {
            return unknownResult("MISSING", 0);
        }

        int coveredQty = 0;
        double bestProtectivePrice = Double.NaN;
        // CANCELLED/REJECTED orders are reported as the reason when nothing is covered.
        String invalidatedProtectionState = null;
        for (WorkingOrder order : orders) {
            if (order == null) {
                continue;
            }
            // REJECTED always overwrites the reason, while CANCELLED only fills it when still
            // empty, so REJECTED wins over CANCELLED whatever order they arrive in.
            if (order.status == OrderStatus.REJECTED) {
                invalidatedProtectionState = "REJECTED";
            } else if (invalidatedProtectionState == null
                    && order.status == OrderStatus.CANCELLED) {
                invalidatedProtectionState = "CANCELLED";
            }
            if (order.status != OrderStatus.WORKING) {
                continue;
            }
            // Sizes and prices must be finite and above EPSILON to count as coverage.
            if (order.quantity <= 0 || !isPositiveSize(order.price)) {
                continue;
            }
            coveredQty += order.quantity;
            // The first valid order seeds the best price, since NaN cannot be compared with min or
            // max.
            if (!isPositiveSize(bestProtectivePrice)) {
                bestProtectivePrice = order.price;
            } else if (isLong) {
                // Long: the lowest stop bounds the floor.
                bestProtectivePrice = Math.min(bestProtectivePrice, order.price);
            } else {
                // Short: the highest stop bounds the floor.
                bestProtectivePrice = Math.max(bestProtectivePrice, order.price);
            }
        }

        // When no order covers anything, the reason is REJECTED or CANCELLED if such an order was
        // seen, and otherwise MISSING.
        if (coveredQty == 0) {
            return unknownResult(
                    invalidatedProtectionState == null
                            ? "MISSING" : invalidatedProtectionState, 0);
        }
        // Only exact coverage gives an estimate. Too few or too many covered contracts both report
        // UNKNOWN, keeping the covered count.
        if (coveredQty < positionQty) {
            return unknownResult("PARTIAL_COVERAGE", coveredQty);
        }
        if (coveredQty > positionQty) {
            return unknownResult("INVALID_COVERAGE", coveredQty);
        }

        // The floor is the banked points plus the stop's distance from entry, signed by side,
        // times the quantity. Long, entry 100, two contracts, stops at 98 and 97, banked 1.5: best
        // is 97, so 1.5 + (97 - 100) * 2 = -4.5. A short with entry 100 and stops at 103 and 102
        // uses 103, giving banked - 6.
        double side = isLong ? 1.0 : -1.0;
        double floorPts = bankedPts
                + side * (bestProtectivePrice - entryPx) * positionQty;
        // Guards against overflow to infinity from very large prices or quantities.
        if (!isFiniteValue(floorPts)) {
            return unknownResult("INVALID_PRICE", coveredQty);
        }
        return new FloorResult(FloorKind.ESTIMATED, "FULL_WORKING_COVERAGE",
                floorPts, bestProtectivePrice, coveredQty);
    }

    /**
     * Shared builder for every UNKNOWN result: floor and stop are NaN, and the covered count is
     * kept for reporting.
     */
    private static FloorResult unknownResult(String reason, int coveredQty) {
        return new FloorResult(FloorKind.UNKNOWN, reason, Double.NaN, Double.NaN,
                coveredQty);
    }

    /** Decode stored events; invalid records are skipped. */
    public static List<ProtectionEvent> parseEvents(String storedText) {
        // Text of exactly "1;" holds no records, so it is treated like missing or foreign input.
        if (storedText == null || storedText.length() > MAX_TEXT_LENGTH
                || !storedText.startsWith(FORMAT_VERSION + RECORD_SEPARATOR)
                || storedText.length() == 2) {
            return Collections.emptyList();
        }

        List<ProtectionEvent> parsed = new ArrayList<>();
        int cursor = FORMAT_VERSION.length() + 1;
        int processed = 0;
        // The counter rises once per record read, valid or not, so at most MAX_EVENTS records are
        // examined even with a separator beyond them.
        while (cursor <= storedText.length() && processed++ < MAX_EVENTS) {
            int next = storedText.indexOf(RECORD_SEPARATOR, cursor);
            // With no separator left, the rest of the text is the final record.
            boolean lastRecord = next < 0;
            if (next < 0) {
                next = storedText.length();
            }
            if (next - cursor > MAX_FIELD_LENGTH) {
                return Collections.emptyList();
            }
            String record = storedText.substring(cursor, next);
            cursor = next + 1;

            // The -1 limit keeps trailing empty fields, so a record whose last field is empty
            // still has 18 fields.
            String[] fields = record.split("~", -1);
            // A wrong field count skips only this record. A trailing ';' leaves an empty final
            // record that ends the loop here.
            if (fields.length != 18) {
                if (lastRecord) {
                    break;
                }
                continue;
            }

            try {
                // Field 13 is looked up among the FloorKind values through EnumLookup, with
                // UNKNOWN passed as the default.
                FloorKind kind = EnumLookup.parse(
                        FloorKind.values(), fields[13], FloorKind.UNKNOWN);
                // Fields 12 to 16 rebuild the floor (covered quantity, kind, reason, floor points,
                // stop price) so the event constructor can copy them as evaluate produced them.
                FloorResult floor = new FloorResult(kind, fields[14],
                        parseNumber(fields[15]), parseNumber(fields[16]),
                        Integer.parseInt(fields[12]));
                parsed.add(new ProtectionEvent(fields[0], fields[1],
                        Long.parseLong(fields[2]), fields[3], fields[4],
                        parseNumber(fields[5]), parseNumber(fields[6]),
                        parseNumber(fields[7]), Integer.parseInt(fields[8]),
                        parseNumber(fields[9]), parseNumber(fields[10]),
                        parseNumber(fields[11]), floor, fields[17]));
            } catch (RuntimeException ignored) {
                // Skip malformed records.
            }
            // Checked after the try as well, so a malformed last record also ends the loop.
            if (lastRecord) {
                break;
            }
        }
        // Read-only so callers cannot alter the parsed result.
        return Collections.unmodifiableList(parsed);
    }

    /** Render stored events as JSON; non-finite numbers render as JSON null. */
    public static String toJson(String storedText) {
        // Stored text that fails the header or length checks renders as "[]".
        List<ProtectionEvent> events = parseEvents(storedText);
        // The capacity is only a size guess; the builder grows as needed.
        StringBuilder json = new StringBuilder(64 + events.size() * 320);
        json.append('[');
        for (int i = 0; i < events.size(); i++) {
            ProtectionEvent event = events.get(i);
            if (i > 0) {
                json.append(',');
            }
            // String fields go through TradeJson.quote, while floorStatus is written inside
            // literal quotes since enum names hold only letters and underscores.
            json.append("{\"eventId\":").append(TradeJson.quote(event.eventId))
                    .append(",\"automaticClass\":").append(TradeJson.quote(event.automaticClass))
                    .append(",\"timeMs\":").append(event.timeMs)
                    .append(",\"identityBasis\":").append(TradeJson.quote(event.identityBasis))
                    .append(",\"executionSubtype\":")
                    .append(TradeJson.quote(event.executionSubtype))
                    .append(",\"from\":").append(toJsonNumber(event.from))
                    .append(",\"to\":").append(toJsonNumber(event.to))
                    .append(",\"price\":").append(toJsonNumber(event.price))
                    .append(",\"remainingQty\":").append(event.remainingQty)
                    .append(",\"bankedPts\":").append(toJsonNumber(event.bankedPts))
                    .append(",\"bankedDollars\":").append(toJsonNumber(event.bankedDollars))
                    .append(",\"protectiveStopPx\":")
                    .append(toJsonNumber(event.protectiveStopPx))
                    .append(",\"coveredQty\":").append(event.coveredQty)
                    .append(",\"protectiveStopStatus\":")
                    .append(TradeJson.quote(event.protectiveStopStatus.toLowerCase(java.util.Locale.ROOT)))
                    .append(",\"floorStatus\":\"")
                    .append(event.floorStatus.name()
                            .toLowerCase(java.util.Locale.ROOT))
                    .append("\",\"floorReason\":").append(TradeJson.quote(event.floorReason))
                    .append(",\"protectedFloorPts\":")
                    .append(toJsonNumber(event.protectedFloorPts))
                    .append(",\"floorCaveat\":\"")
                    .append(needsSlippageCaveat(event)
                            ? ESTIMATE_FEES_SLIPPAGE_NOTE : ESTIMATE_FEES_NOTE)
                    .append("\"}");
        }
        return json.append(']').toString();
    }

    /** Protective stop price of the first ENTRY event, or NaN when there is none. */
    public static double entryStopPx(String storedText) {
        // Only the first ENTRY event counts, even when several exist.
        List<ProtectionEvent> events = parseEvents(storedText);
        for (ProtectionEvent event : events) {
            if ("ENTRY".equals(event.automaticClass)) {
                return event.protectiveStopPx;
            }
        }
        return Double.NaN;
    }

    /**
     * ENTRY stop price, or the caller-supplied fallback when that price is not finite.
     */
    public static double entryStopPxOrDefault(String storedText, double fallbackPx) {
        // Falls back when there is no ENTRY event, and also when the event's stop is NaN, as for
        // any non-ESTIMATED floor.
        double stopPx = entryStopPx(storedText);
        return isFiniteValue(stopPx) ? stopPx : fallbackPx;
    }

    /**
     * First EXIT event whose banked points cover its remaining quantity over the
     * distance between the two prices, or null.
     */
    public static String findExitEventId(String storedText, double fromPx,
                                         double toPx) {
        // Non-finite prices or a distance not above EPSILON mean there is nothing to cover.
        if (!isFiniteValue(fromPx) || !isFiniteValue(toPx)) {
            return null;
        }
        double distance = Math.abs(fromPx - toPx);
        if (!(distance > EPSILON)) {
            return null;
        }

        // The test is bankedPts >= remainingQty * distance, with EPSILON slack. From 100 to 98
        // with three contracts remaining, an EXIT event needs at least 6 banked points; the first
        // match in stored order wins.
        for (ProtectionEvent event : parseEvents(storedText)) {
            if ("EXIT".equals(event.automaticClass) && event.remainingQty >= 1
                    && isFiniteValue(event.bankedPts)
                    && event.bankedPts + EPSILON >= event.remainingQty * distance) {
                return event.eventId;
            }
        }
        return null;
    }

    /** Id of the event of the given class nearest in time and price; ties go to the later event. */
    public static String findNearestEventId(String storedText, String automaticClass,
                                            long timeMs, double from, double to) {
        // Returns null when no event has the requested class.
        ProtectionEvent nearest = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (ProtectionEvent event : parseEvents(storedText)) {
            if (!event.automaticClass.equals(automaticClass)) {
                continue;
            }
            // The score is milliseconds apart plus price gaps weighted 1000 for from and 10000 for
            // to. 500 ms apart, from off by 0.25 and to off by 0.1 scores 500 + 250 + 1000 = 1750.
            double score = Math.abs((double) (event.timeMs - timeMs));
            // A non-finite price on either side drops that term, so matching falls back to time
            // and the other price.
            if (isFiniteValue(from) && isFiniteValue(event.from)) {
                score += Math.abs(event.from - from) * 1000.0;
            }
            if (isFiniteValue(to) && isFiniteValue(event.to)) {
                score += Math.abs(event.to - to) * 10000.0;
            }
            // Using <= rather than < hands ties to the later event in stored order.
            if (score <= bestScore) {
                nearest = event;
                bestScore = score;
            }
        }
        return nearest == null ? null : nearest.eventId;
    }

    /** Text description of one event. */
    public static String describeEvent(String storedText, String eventId) {
        // Same as describeEventDetail without the risk-neutral note.
        return describeEventDetail(storedText, eventId, false);
    }

    /**
     * Text description of one event. When {@code riskNeutral} is true a
     * "risk neutral from here" note is added.
     */
    public static String describeEventDetail(String storedText, String eventId,
                                             boolean riskNeutral) {
        if (eventId == null) {
            return null;
        }
        // Returns the first event with a matching id; null when none matches or the text does not
        // parse.
        for (ProtectionEvent event : parseEvents(storedText)) {
            if (!eventId.equals(event.eventId)) {
                continue;
            }
            String floor;
            // ESTIMATED shows the floor value, BANKED_ONLY says the result is final, and UNKNOWN
            // shows its reason, so PARTIAL_COVERAGE reads "partial coverage".
            if (event.floorStatus == FloorKind.ESTIMATED) {
                floor = "estimated protected floor "
                        + formatPoints(event.protectedFloorPts) + " pts";
            } else if (event.floorStatus == FloorKind.BANKED_ONLY) {
                floor = "banked result final";
            } else {
                String reason = event.floorReason.toLowerCase(java.util.Locale.ROOT)
                        .replace('_', ' ');
                floor = "protected floor Unknown (" + reason + ")";
            }
            // Produces for example "remaining 2 · banked 1.5 pts · estimated protected floor -4.5
            // pts · fees/slippage excluded; never guaranteed"; ENTRY events leave out the banked
            // part.
            return "remaining " + event.remainingQty
                    + (("ENTRY".equals(event.automaticClass)) ? "" : " · banked "
                    + formatPoints(event.bankedPts) + " pts")
                    + (riskNeutral ? " · " + RISK_NEUTRAL_NOTE : "")
                    + " · " + floor
                    + " · " + (needsSlippageCaveat(event)
                    ? FEES_SLIPPAGE_EXCLUDED_NOTE : FEES_EXCLUDED_NOTE);
        }
        return null;
    }

    /**
     * Returns null rather than a bare header when there are no events, so no stored text is
     * produced for an empty recorder.
     */
    private static String encodeEvents(List<ProtectionEvent> events) {
        if (events == null || events.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(events.size() * 160).append(FORMAT_VERSION)
                .append(RECORD_SEPARATOR);
        for (int i = 0; i < events.size(); i++) {
            ProtectionEvent event = events.get(i);
            if (i > 0) {
                encoded.append(RECORD_SEPARATOR);
            }
            // The field order here is the index order parseEvents reads (0 eventId through 17
            // protectiveStopStatus); changing either side alone makes parseEvents drop every
            // record.
            encoded.append(event.eventId).append(FIELD_SEPARATOR)
                    .append(event.automaticClass).append(FIELD_SEPARATOR)
                    .append(event.timeMs).append(FIELD_SEPARATOR)
                    .append(event.identityBasis).append(FIELD_SEPARATOR)
                    .append(event.executionSubtype).append(FIELD_SEPARATOR)
                    .append(event.from).append(FIELD_SEPARATOR)
                    .append(event.to).append(FIELD_SEPARATOR)
                    .append(event.price).append(FIELD_SEPARATOR)
                    .append(event.remainingQty).append(FIELD_SEPARATOR)
                    .append(event.bankedPts).append(FIELD_SEPARATOR)
                    .append(event.bankedDollars).append(FIELD_SEPARATOR)
                    .append(event.exposureDollars).append(FIELD_SEPARATOR)
                    .append(event.coveredQty).append(FIELD_SEPARATOR)
                    .append(event.floorStatus.name()).append(FIELD_SEPARATOR)
                    .append(event.floorReason).append(FIELD_SEPARATOR)
                    .append(event.protectedFloorPts).append(FIELD_SEPARATOR)
                    .append(event.protectiveStopPx).append(FIELD_SEPARATOR)
                    .append(event.protectiveStopStatus);
        }
        return encoded.toString();
    }

    /** Summarizes protective order statuses: REJECTED, then WORKING, then CANCELLED. */
    private static String summarizeStatus(List<WorkingOrder> orders) {
        // Differs from evaluate: any REJECTED returns at once, and a single WORKING order gives
        // WORKING even if it does not cover the position.
        if (orders == null || orders.isEmpty()) {
            return "MISSING";
        }
        boolean working = false;
        boolean cancelled = false;
        for (WorkingOrder order : orders) {
            if (order == null || order.status == null) {
                continue;
            }
            if (order.status == OrderStatus.REJECTED) {
                return "REJECTED";
            }
            if (order.status == OrderStatus.WORKING) {
                working = true;
            }
            if (order.status == OrderStatus.CANCELLED) {
                cancelled = true;
            }
        }
        return working ? "WORKING" : cancelled ? "CANCELLED" : "MISSING";
    }

    /**
     * Null becomes "unknown"; each separator becomes '_'.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "unknown";
        }
        return value.replace(FIELD_SEPARATOR, '_').replace(RECORD_SEPARATOR, '_');
    }

    /** Stored-number parsing is bounded by {@link #MAX_FIELD_LENGTH}. */
    private static double parseNumber(String value) {
        // Accepts "NaN" and "Infinity", which is how Double.toString writes non-finite values, so
        // NaN floors round-trip through storage.
        return Double.parseDouble(value);
    }

    /**
     * JSON has no NaN or Infinity, so those values become null.
     */
    private static String toJsonNumber(double value) {
        return isFiniteValue(value) ? Double.toString(value) : "null";
    }

    /**
     * Two decimals, then trailing zeros and a bare point are stripped: 2.50 gives "2.5", 10.00
     * gives "10", and a non-finite value gives "?".
     */
    private static String formatPoints(double value) {
        return isFiniteValue(value) ? String.format(java.util.Locale.ROOT, "%.2f", value)
                .replaceAll("\\.?0+$", "") : "?";
    }

    private static boolean isFiniteValue(double value) {
        return Double.isFinite(value);
    }

    /**
     * NaN fails both checks, so this also tests whether a best price has been set yet.
     */
    private static boolean isPositiveSize(double value) {
        return isFiniteValue(value) && value > EPSILON;
    }

    /** Mutable recorder of protection events, keeping at most {@link #MAX_EVENTS}. */
    public static final class EventRecorder {
        /**
         * Fixed side for every event this recorder evaluates.
         */
        private final boolean isLong;
        private final List<ProtectionEvent> events = new ArrayList<>();
        /**
         * Never reset or reused after trimming, so ids EV1, EV2 and so on stay distinct for the
         * life of the recorder.
         */
        private long nextId = 1L;

        public EventRecorder(boolean isLong) {
            this.isLong = isLong;
        }

        /**
         * A previous quantity of zero makes ENTRY, a drop makes EXIT, and a rise or no change
         * makes SIZE_CHANGE. The from and to fields carry the previous and new quantities, and
         * remainingQty is the new one.
         */
        public void recordOrder(long timeMs, String identityBasis,
                                String executionSubtype, double price,
                                int prevQty, int newQty,
                                double bankedPts, double bankedDollars,
                                double exposureDollars, double protectedFloorPtsUnused,
                                List<WorkingOrder> workingStops) {
            String automaticClass;
            if (prevQty == 0) {
                automaticClass = "ENTRY";
            } else if (newQty < prevQty) {
                automaticClass = "EXIT";
            } else {
                automaticClass = "SIZE_CHANGE";
            }
            appendEvent(automaticClass, timeMs, identityBasis, executionSubtype,
                    prevQty, newQty, price, newQty, bankedPts, bankedDollars,
                    exposureDollars, workingStops);
        }

        /**
         * The caller names the class. identityBasis is fixed to "orderUpdate", executionSubtype to
         * "NONE", and price to the to value.
         */
        public void recordUpdate(String automaticClass, long timeMs,
                                 double from, double to, int remainingQty,
                                 double bankedPts, double bankedDollars,
                                 double exposureDollars,
                                 List<WorkingOrder> workingStops) {
            appendEvent(automaticClass, timeMs, "orderUpdate", "NONE", from, to,
                    to, remainingQty, bankedPts, bankedDollars, exposureDollars,
                    workingStops);
        }

        private void appendEvent(String automaticClass, long timeMs,
                                 String identityBasis,
                                 String executionSubtype, double from, double to,
                                 double price, int remainingQty, double bankedPts,
                                 double bankedDollars, double exposureDollars,
                                 List<WorkingOrder> workingStops) {
            // Negative remaining quantities are clamped to zero here and in the stored event, so
            // they evaluate as a flat position.
            FloorResult floor = FloorEstimator.evaluate(isLong,
                    exposureDollars, Math.max(0, remainingQty), bankedPts,
                    workingStops);
            events.add(new ProtectionEvent("EV" + nextId++, automaticClass,
                    timeMs, sanitize(identityBasis),
                    sanitize(executionSubtype), from,
                    to, price, Math.max(0, remainingQty), bankedPts, bankedDollars,
                    exposureDollars, floor, summarizeStatus(workingStops)));
            // Drops the oldest events so the list never exceeds MAX_EVENTS.
            while (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }

        /**
         * Returns the stored-text format that parseEvents and the static readers take, or null
         * when nothing has been recorded.
         */
        public String toJson() {
            return encodeEvents(events);
        }

        /**
         * Returns a read-only copy, so later recording does not change a list already handed out.
         */
        public List<ProtectionEvent> getEvents() {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }
}
