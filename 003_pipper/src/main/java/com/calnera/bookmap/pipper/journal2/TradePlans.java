/*
 * Builds and checks trade plans. buildSnapshot turns order-derived entry, stop and target levels
 * into display text plus a source tag. validatePlan parses user-edited text into a PlanResult with
 * per-contract targets and an R:R ratio, and it requires exactly one target price per contract.
 * sourceFor compares the two results to decide whether the plan is still pure order data, mixed,
 * or manual. Small helpers encode position sizes as a bracketed list or as semicolon text, and
 * compute net amounts.
 */
package com.calnera.bookmap.pipper.journal2;

import com.calnera.bookmap.pipper.hud.FillAverage;
import com.calnera.bookmap.pipper.ui.LocaleNumbers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TradePlans {

    /**
     * These are the three source tags; isKnownSource accepts only these, and any other string is
     * stored as manual or makes a trade not ready.
     */
    public static final String ACTUAL_ORDERS_SOURCE = "actual-orders";
    public static final String ACTUAL_ORDERS_MANUAL_SOURCE = "actual-orders+manual";
    public static final String MANUAL_SOURCE = "manual";

    /**
     * Upper bound on contracts in a plan, which also caps the per-contract arrays built from it.
     */
    private static final int MAX_CONTRACTS = 100_000;
    /**
     * Longer target text is rejected before splitting.
     */
    private static final int MAX_TARGETS_TEXT_LENGTH = 64 * 1024;
    /**
     * Group 1 is a signed decimal with an optional exponent, and group 2 is an optional quantity
     * after x, X or the multiplication sign; for example, '101.25 x 3' gives 101.25 and 3.
     */
    private static final Pattern TARGET_PATTERN =
            Pattern.compile("^([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?)"
                    + "(?:\\s*[xX\u00d7]\\s*(\\d+))?$");

    private TradePlans() {
    }

    public static PlanSnapshot buildSnapshot(double entryPrice,
                                             double stopPrice,
                                             double[] targetPrices,
                                             int[] targetQuantities,
                                             boolean autoSelected,
                                             int startingMaxPosition,
                                             double tickSize) {
        // Snaps a fractional entry to the nearest tick: 100.13 with tick 0.25 is 400.52 ticks,
        // which rounds to 401, giving 100.25.
        if (FillAverage.isFractional(entryPrice, tickSize)) {
            entryPrice = Math.round(entryPrice / tickSize) * tickSize;
        }
        boolean entryInvalid = !isFinite(entryPrice);
        // A stop counts only when the plan was auto-selected from orders.
        boolean stopInvalid = !autoSelected || !isFinite(stopPrice);
        double[] allocation = expandAllocation(targetPrices, targetQuantities,
                autoSelected, startingMaxPosition);
        boolean targetsInvalid = allocation == null;
        String source;
        // The source depends on the stop and targets only: both valid gives actual-orders, both
        // invalid gives manual, and one of each gives the mixed tag; an invalid entry does not
        // change it.
        if (!stopInvalid && !targetsInvalid) {
            source = ACTUAL_ORDERS_SOURCE;
        } else if (stopInvalid && targetsInvalid) {
            source = MANUAL_SOURCE;
        } else {
            source = ACTUAL_ORDERS_MANUAL_SOURCE;
        }
        // Target text comes from the level arrays, not the per-contract expansion, so levels 101 x
        // 2 and 102 x 1 with tick 0.25 print as '101.00 x 2, 102.00'.
        return new PlanSnapshot(
                entryInvalid ? "" : formatPrice(entryPrice, tickSize),
                stopInvalid ? "" : formatPrice(stopPrice, tickSize),
                targetsInvalid ? "" : formatAllocation(
                        targetPrices, targetQuantities, tickSize),
                source, entryInvalid, stopInvalid, targetsInvalid,
                entryInvalid ? Double.NaN : entryPrice,
                stopInvalid ? Double.NaN : stopPrice,
                targetsInvalid ? null : allocation);
    }

    public static PlanSnapshot buildSnapshot(double entryPrice,
                                             double stopPrice,
                                             double[] targetPrices,
                                             boolean autoSelected,
                                             int startingMaxPosition,
                                             double tickSize) {
        // Without quantities, expandAllocation rejects the targets, so this form always yields
        // invalid targets and a source of manual or the mixed tag.
        return buildSnapshot(entryPrice, stopPrice, targetPrices, null,
                autoSelected, startingMaxPosition, tickSize);
    }

    public static PlanSnapshot buildSnapshotFromSource(double entry,
                                                       double stop,
                                                       double[] targets,
                                                       String source,
                                                       double tickSize) {
        // Unknown sources are stored as manual; the targets are copied, and any non-finite entry
        // marks the whole target list invalid.
        String normalizedSource = isKnownSource(source) ? source : MANUAL_SOURCE;
        double[] copy = targets == null ? null : targets.clone();
        boolean targetsInvalid = copy == null || copy.length == 0;
        if (!targetsInvalid) {
            for (double target : copy) {
                targetsInvalid |= !isFinite(target);
            }
        }
        // Unlike buildSnapshot, entry and stop are neither snapped to the tick nor replaced, so a
        // non-finite value is stored as-is with its invalid flag set.
        return new PlanSnapshot(
                isFinite(entry) ? formatPrice(entry, tickSize) : "",
                isFinite(stop) ? formatPrice(stop, tickSize) : "",
                targetsInvalid ? "" : formatTargets(copy, tickSize),
                normalizedSource,
                !isFinite(entry),
                !isFinite(stop),
                targetsInvalid,
                entry,
                stop,
                targetsInvalid ? null : copy);
    }

    /**
     * Checks run in a fixed order, and the first failure returns a PlanResult holding only its
     * message and NaN values. For example, a long plan with 2 contracts, tick 0.25, entry 100,
     * stop 99 and targets '101, 102' expands to [101, 102]; the reward averages (1 + 2) / 2 = 1.5
     * and the risk is 1, so R:R is 1.5.
     */
    public static PlanResult validatePlan(boolean isLong,
                                          int maxQuantity,
                                          double tickSize,
                                          String entryText,
                                          String stopText,
                                          String targetText) {
        if (maxQuantity <= 0 || maxQuantity > MAX_CONTRACTS) {
            return invalidPlan("Recorded starting size is unavailable");
        }
        if (!isFinite(tickSize) || tickSize <= 0.0) {
            return invalidPlan("Instrument tick size is unavailable");
        }
        Double entry = parsePrice(entryText);
        Double stop = parsePrice(stopText);
        if (entry == null) {
            return invalidPlan("Enter a finite plan entry");
        }
        if (stop == null) {
            return invalidPlan("Enter a finite plan stop");
        }
        if (!isOnTick(entry, tickSize) || !isOnTick(stop, tickSize)) {
            return invalidPlan("Entry and stop must be on an instrument tick");
        }
        // Risk under a millionth of a tick counts as zero, so prices that are equal up to rounding
        // are rejected.
        if (Math.abs(entry - stop) <= tickSize * 1.0e-6) {
            return invalidPlan("Plan risk must be greater than zero");
        }
        if (isLong && stop >= entry) return invalidPlan("A long plan stop must be below entry");
        if (!isLong && stop <= entry) return invalidPlan("A short plan stop must be above entry");

        TargetParse targets = parseTargets(targetText, maxQuantity);
        if (targets.error != null) return invalidPlan(targets.error);
        // parseTargets only stops overshoot, so a short list, such as one price for 3 contracts,
        // is caught here.
        if (targets.allocations.length != maxQuantity) {
            return invalidPlan("Target quantities must cover exactly " + maxQuantity + " contracts");
        }
        double reward = 0.0;
        for (double target : targets.allocations) {
            if (!isOnTick(target, tickSize)) {
                return invalidPlan("Every target must be on an instrument tick");
            }
            if (isLong && target <= entry) {
                return invalidPlan("Every long target must be above entry");
            }
            if (!isLong && target >= entry) {
                return invalidPlan("Every short target must be below entry");
            }
            // Reward is summed per contract, so the average weights each level by its quantity.
            reward += isLong ? target - entry : entry - target;
        }
        reward /= targets.allocations.length;
        double risk = Math.abs(entry - stop);
        double rr = reward / risk;
        if (!isFinite(rr) || rr <= 0.0) {
            return invalidPlan("Plan R:R is unavailable from these values");
        }
        return new PlanResult(null, entry, stop, targets.allocations, rr);
    }

    /**
     * Any missing input or invalid current result gives manual, and a manual original stays
     * manual. An actual-orders original keeps that tag only when entry, stop and every
     * per-contract target are bit-for-bit equal. Any edit, or an original whose entry or stop is
     * NaN, yields the mixed tag.
     */
    public static String sourceFor(PlanSnapshot original, PlanResult current) {
        if (original == null || current == null || !current.isValid()) {
            return MANUAL_SOURCE;
        }
        if (MANUAL_SOURCE.equals(original.source)) return MANUAL_SOURCE;
        // Only an untouched order-derived plan keeps the pure order source.
        boolean exactValues = samePrice(original.entryPrice, current.entryPrice)
                && samePrice(original.stopPrice, current.stopPrice)
                && Arrays.equals(original.targets, current.targets);
        return ACTUAL_ORDERS_SOURCE.equals(original.source) && exactValues
                ? ACTUAL_ORDERS_SOURCE : ACTUAL_ORDERS_MANUAL_SOURCE;
    }

    /**
     * A positive recorded size wins; otherwise the starting size is used, raised to at least 1.
     */
    public static long resolveSize(long recordedSize, long startingSize) {
        return recordedSize > 0L ? recordedSize : Math.max(1L, startingSize);
    }

    /**
     * Any non-finite input gives NaN instead of a partial result; for example, 2.5 per unit with
     * multiplier 50 and commission 4.5 gives 120.5.
     */
    public static double netAmount(double perUnit, double multiplier, double commission) {
        if (!isFinite(perUnit) || !isFinite(multiplier) || !isFinite(commission)) {
            return Double.NaN;
        }
        return perUnit * multiplier - commission;
    }

    /**
     * Emits a JSON-style array such as '[1,2,3]', or the literal 'null' for a null or empty list
     * or one with any non-positive size; parseSizes maps both 'null' and malformed text back to
     * null.
     */
    public static String formatSizes(int[] sizes) {
        if (sizes == null || sizes.length == 0) {
            return "null";
        }
        StringBuilder json = new StringBuilder(2 + sizes.length * 4).append('[');
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] <= 0) return "null";
            if (i > 0) json.append(',');
            json.append(sizes[i]);
        }
        return json.append(']').toString();
    }

    public static int[] parseSizes(String value) {
        if (value == null) return null;
        String text = value.trim();
        // Text under three characters cannot hold a bracketed number, so '[]' and bare values are
        // rejected.
        if (text.length() < 3 || "null".equals(text)
                || text.charAt(0) != '[' || text.charAt(text.length() - 1) != ']') {
            return null;
        }
        String body = text.substring(1, text.length() - 1).trim();
        if (body.isEmpty()) return null;
        // The -1 limit keeps empty parts, so '[1,,2]' or '[1,]' fails parseInt and returns null
        // instead of dropping the gap.
        String[] parts = body.split(",", -1);
        int[] sizes = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                sizes[i] = Integer.parseInt(parts[i].trim());
                if (sizes[i] <= 0) return null;
            }
            return sizes;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Follows the same rules as formatSizes but joins with semicolons and no brackets, giving an
     * empty string instead of 'null'.
     */
    public static String joinSizes(int[] sizes) {
        if (sizes == null || sizes.length == 0) {
            return "";
        }
        StringBuilder joined = new StringBuilder();
        for (int size : sizes) {
            if (size <= 0) return "";
            if (joined.length() > 0) joined.append(';');
            joined.append(size);
        }
        return joined.toString();
    }

    /**
     * Ready needs a trade, a positive share count and one of the three source tags.
     */
    public static boolean isReady(boolean hasTrade, long shares, String source) {
        return hasTrade && shares > 0L && isKnownSource(source);
    }

    // Expands price levels into one price per contract; the quantities must sum to the position size.
    private static double[] expandAllocation(double[] targetPrices,
                                             int[] targetQuantities,
                                             boolean autoSelected,
                                             int startingMaxPosition) {
        // Returns null for any missing, mismatched or out-of-range input; only auto-selected plans
        // expand.
        if (!autoSelected || startingMaxPosition <= 0
                || startingMaxPosition > MAX_CONTRACTS
                || targetPrices == null || targetQuantities == null
                || targetPrices.length == 0
                || targetPrices.length != targetQuantities.length) {
            return null;
        }
        long total = 0L;
        for (int i = 0; i < targetPrices.length; i++) {
            if (!isFinite(targetPrices[i]) || targetQuantities[i] <= 0) return null;
            total += targetQuantities[i];
            // The running sum is a long and stops as soon as it passes the position size, so it
            // cannot overflow and oversized quantities are rejected early.
            if (total > startingMaxPosition) return null;
        }
        if (total != startingMaxPosition) return null;
        // For example, prices [101, 102] with quantities [2, 1] fill [101, 101, 102].
        double[] expanded = new double[startingMaxPosition];
        int offset = 0;
        for (int level = 0; level < targetPrices.length; level++) {
            Arrays.fill(expanded, offset, offset + targetQuantities[level],
                    targetPrices[level]);
            offset += targetQuantities[level];
        }
        return expanded;
    }

    /**
     * Returns either the per-contract prices or an error with an empty array; validatePlan then
     * checks that the count equals expectedCount.
     */
    private static TargetParse parseTargets(String text, int expectedCount) {
        if (text == null || text.trim().isEmpty()) {
            return new TargetParse(new double[0], "Enter at least one finite plan target");
        }
        if (text.length() > MAX_TARGETS_TEXT_LENGTH) {
            return new TargetParse(new double[0], "Target allocation is too long");
        }
        // Separators depend on LocaleNumbers: with a comma decimal its separator pattern is used,
        // otherwise commas, semicolons and newlines split entries; empty pieces are skipped.
        String[] parts = text.trim().split(
                LocaleNumbers.usesCommaDecimal() ? LocaleNumbers.separatorPattern(false)
                        : "[,;\\n]+");
        // Initial capacity is capped at 128, so a large expected count does not preallocate a huge
        // list.
        List<Double> allocations = new ArrayList<>(Math.min(expectedCount, 128));
        for (String rawPart : parts) {
            String part = rawPart.trim();
            if (part.isEmpty()) continue;
            // Each part is normalized by LocaleNumbers before matching, and group 1 is then parsed
            // as the price.
            Matcher matcher = TARGET_PATTERN.matcher(LocaleNumbers.normalize(part));
            if (!matcher.matches()) {
                return new TargetParse(new double[0], "Enter targets as price or price x quantity");
            }
            Double target = parsePrice(matcher.group(1));
            if (target == null) {
                return new TargetParse(new double[0], "Enter at least one finite plan target");
            }
            int quantity = 1;
            if (matcher.group(2) != null) {
                try {
                    quantity = Integer.parseInt(matcher.group(2));
                } catch (RuntimeException ex) {
                    // A quantity too large for an int becomes 0, so it falls into the coverage
                    // error below.
                    quantity = 0;
                }
            }
            // The long cast keeps size plus quantity from overflowing; with 3 expected, '101 x 2,
            // 102 x 2' fails on the second part because 2 + 2 > 3.
            if (quantity <= 0 || (long) allocations.size() + quantity > expectedCount) {
                return new TargetParse(new double[0],
                        "Target quantities must cover exactly " + expectedCount + " contracts");
            }
            for (int i = 0; i < quantity; i++) {
                allocations.add(target);
            }
        }
        double[] values = new double[allocations.size()];
        for (int i = 0; i < values.length; i++) values[i] = allocations.get(i);
        return new TargetParse(values, null);
    }

    private static PlanResult invalidPlan(String message) {
        return new PlanResult(message, Double.NaN, Double.NaN, null, Double.NaN);
    }

    private static boolean isFinite(double value) {
        return Double.isFinite(value);
    }

    private static Double parsePrice(String text) {
        // Null, blank, unparsable or non-finite text gives null; the text is normalized by
        // LocaleNumbers before parsing.
        if (text == null || text.trim().isEmpty()) return null;
        try {
            double value = Double.parseDouble(LocaleNumbers.normalize(text.trim()));
            return isFinite(value) ? value : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // Tolerates small floating-point error when checking that the price is a whole number of ticks.
    private static boolean isOnTick(double price, double tick) {
        // For example, 100.25 / 0.25 is exactly 401 and passes, while 100.1 / 0.25 is 400.4, which
        // is 0.4 from 400, and fails; the 8-ulp term widens the tolerance for large tick counts.
        double ticks = price / tick;
        double nearest = Math.rint(ticks);
        return isFinite(ticks) && Math.abs(ticks - nearest)
                <= Math.max(1.0e-7, Math.ulp(ticks) * 8.0);
    }

    private static boolean samePrice(double left, double right) {
        // NaN never matches, so a plan with a missing entry or stop is never treated as unchanged.
        return isFinite(left) && isFinite(right) && Double.compare(left, right) == 0;
    }

    private static boolean isKnownSource(String source) {
        return ACTUAL_ORDERS_SOURCE.equals(source)
                || ACTUAL_ORDERS_MANUAL_SOURCE.equals(source)
                || MANUAL_SOURCE.equals(source);
    }

    private static String formatAllocation(double[] prices,
                                           int[] quantities,
                                           double tick) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < prices.length; i++) {
            if (out.length() > 0) out.append(", ");
            out.append(formatPrice(prices[i], tick));
            if (quantities[i] != 1) out.append(" x ").append(quantities[i]);
        }
        return out.toString();
    }

    // Groups runs of equal consecutive prices as "price x count".
    private static String formatTargets(double[] values, double tick) {
        StringBuilder out = new StringBuilder();
        int start = 0;
        while (start < values.length) {
            int end = start + 1;
            // For example, [101, 101, 102] prints '101.00 x 2, 102.00' with tick 0.25; only
            // adjacent equal values merge, so [101, 102, 101] prints three entries.
            while (end < values.length
                    && Double.compare(values[start], values[end]) == 0) {
                end++;
            }
            if (out.length() > 0) out.append(", ");
            out.append(formatPrice(values[start], tick));
            if (end - start != 1) out.append(" x ").append(end - start);
            start = end;
        }
        return out.toString();
    }

    /**
     * Decimals follow the tick's significant scale, at least 2 and at most 8: tick 0.25 gives 2,
     * tick 0.001 gives 3, and an invalid tick keeps 2. Locale.US forces a dot decimal separator.
     */
    private static String formatPrice(double value, double tick) {
        int scale = 2;
        if (tick > 0.0 && isFinite(tick)) {
            scale = Math.max(scale, Math.max(0,
                    BigDecimal.valueOf(tick).stripTrailingZeros().scale()));
        }
        return String.format(Locale.US, "%." + Math.min(8, scale) + "f", value);
    }

    /**
     * This is the result of parseTargets; allocations is empty whenever error is set.
     */
    private static final class TargetParse {
        final double[] allocations;
        final String error;

        TargetParse(double[] allocations, String error) {
            this.allocations = allocations;
            this.error = error;
        }
    }

    /**
     * An immutable view of an order-derived or stored plan: the text fields are for display, while
     * source, the raw prices and the per-contract targets are read by sourceFor. The targets array
     * is cloned on the way in.
     */
    public static final class PlanSnapshot {
        private final String entryText;
        private final String stopText;
        private final String targetText;
        private final String source;
        private final boolean entryInvalid;
        private final boolean stopInvalid;
        private final boolean targetsInvalid;
        private final double entryPrice;
        private final double stopPrice;
        private final double[] targets;

        private PlanSnapshot(String entryText,
                             String stopText,
                             String targetText,
                             String source,
                             boolean entryInvalid,
                             boolean stopInvalid,
                             boolean targetsInvalid,
                             double entryPrice,
                             double stopPrice,
                             double[] targets) {
            this.entryText = entryText;
            this.stopText = stopText;
            this.targetText = targetText;
            this.source = source;
            this.entryInvalid = entryInvalid;
            this.stopInvalid = stopInvalid;
            this.targetsInvalid = targetsInvalid;
            this.entryPrice = entryPrice;
            this.stopPrice = stopPrice;
            this.targets = targets == null ? null : targets.clone();
        }

        public String getEntryText() { return entryText; }

        public String getStopText() { return stopText; }

        public String getTargetText() { return targetText; }

        public String getSource() { return source; }

        public boolean isEntryInvalid() { return entryInvalid; }

        public boolean isStopInvalid() { return stopInvalid; }

        public boolean isTargetsInvalid() { return targetsInvalid; }
    }

    /**
     * Outcome of validatePlan: a null error marks it valid, and invalid results carry NaN prices
     * and ratio with no targets.
     */
    public static final class PlanResult {
        private final String errorMessage;
        private final double entryPrice;
        private final double stopPrice;
        private final double rrRatio;
        private final double[] targets;

        private PlanResult(String errorMessage,
                           double entryPrice,
                           double stopPrice,
                           double[] targets,
                           double rrRatio) {
            this.errorMessage = errorMessage;
            this.entryPrice = entryPrice;
            this.stopPrice = stopPrice;
            this.targets = targets == null ? null : targets.clone();
            this.rrRatio = rrRatio;
        }

        public boolean isValid() { return errorMessage == null; }

        public String getErrorMessage() {
            // Valid results report an empty string rather than null.
            return errorMessage == null ? "" : errorMessage;
        }

        public double getEntryPrice() { return entryPrice; }

        public double getStopPrice() { return stopPrice; }

        public double[] getTargets() {
            // Returns a copy so callers cannot change the stored targets, or null when the result
            // is invalid.
            return targets == null ? null : targets.clone();
        }

        public double getRrRatio() { return rrRatio; }
    }
}
