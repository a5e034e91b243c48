package com.calnera.bookmap.pipper.review;

import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Works out, for each contract of a trade, whether its target was hit, bailed on or missed, from
 * the exit fills and the post-exit watch.
 */
public final class TradeOutcomes {

    private TradeOutcomes() { }

    /** The four outcomes a contract can have. */
    public enum OutcomeKind { HIT, BAILED, MISSED, UNKNOWN }

    /** The display wording for a kind. */
    public static String outcomeLabel(OutcomeKind kind) {
        switch (kind) {
            case HIT:    return "Hit";
            case BAILED: return "Bailed";
            case MISSED: return "Missed";
            default:     return "unknown";
        }
    }

    /** One contract's resolved outcome. {@code slot} is the fixed 1-based T number (0 when no target applies). */
    public static final class TargetOutcome {
        public final OutcomeKind kind;
        public final int slot;
        public final double price;
        public final String note;
        TargetOutcome(OutcomeKind kind, int slot, double price, String note) {
            this.kind = kind;
            this.slot = slot;
            this.price = price;
            this.note = note;
        }
        /** Short kind label: Hit / Bailed / Missed / unknown. */
        public String label() { return outcomeLabel(kind); }
    }

    /** Tip for an outcome left on Auto. */
    public static String autoTip(TargetOutcome outcome) {
        // Only a HIT tip adds the hint on overriding.
        String tip = "Auto: " + outcome.label() + ". " + outcome.note;
        return outcome.kind == OutcomeKind.HIT
                ? tip + " Pick Hit, Bailed or Missed to set it yourself; pick Auto to go back." : tip;
    }

    /** Tip for an outcome the user set by hand; {@code auto} may be null. */
    public static String manualTip(TargetOutcome auto) {
        return "You set this. Auto would say " + (auto == null ? "unknown" : auto.label()) + ". Pick Auto to use it.";
    }

    /**
     * The outcome per contract. {@code filledCount} is how many contracts a target order filled on;
     * {@code hasPlan} is whether the trade had any exit fills.
     */
    public static final class OutcomeSummary {
        public final List<TargetOutcome> outcomes;
        public final int filledCount;
        public final boolean hasPlan;
        OutcomeSummary(List<TargetOutcome> outcomes, int filledCount, boolean hasPlan) {
            this.outcomes = Collections.unmodifiableList(outcomes);
            this.filledCount = filledCount;
            this.hasPlan = hasPlan;
        }
    }

    /**
     * Everything {@link #computeOutcomes} reads.
     */
    public static final class OutcomeInput {
        final boolean isLong;
        final double entryPrice;
        /** The furthest price moved in the trade's favour while it was open, in price points. */
        final double bailTolerance;
        final double tickSize;
        final int contractCount;
        final double[] targetPrices;
        /** Matching quantity for each target, or null. */
        final int[] targetQuantities;
        /** The exit fills. Never null after construction. */
        final List<FillRecord.Fill> rules;
        /** Post-exit watch result, or null when the trade was not tracked. */
        final PostExitTracker.TradeSummary watch;

        public OutcomeInput(boolean isLong, double entryPrice, double bailTolerance, double tickSize,
                int contractCount, double[] targetPrices, int[] targetQuantities,
                List<FillRecord.Fill> rules, PostExitTracker.TradeSummary watch) {
            this.isLong = isLong;
            this.entryPrice = entryPrice;
            this.bailTolerance = bailTolerance;
            this.tickSize = tickSize;
            // A negative count is clamped to 0.
            this.contractCount = Math.max(0, contractCount);
            // The arrays and fill list are copied, so changes the caller makes later do not alter
            // this input.
            this.targetPrices = targetPrices == null ? null : targetPrices.clone();
            this.targetQuantities = targetQuantities == null ? null : targetQuantities.clone();
            this.rules = rules == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(rules));
            this.watch = watch;
        }
    }

    /** The target number a fill price matches: the first equal target, 1-based, 0 = no target. */
    private static int targetNumber(double[] targetPrices, double price, double tolerance) {
        // The first target within tolerance wins, so when two targets lie closer than the
        // tolerance, the lower-numbered one claims the fill.
        if (targetPrices == null || !Double.isFinite(price)) {
            return 0;
        }
        for (int i = 0; i < targetPrices.length; i++) {
            if (Double.isFinite(targetPrices[i]) && Math.abs(targetPrices[i] - price) <= tolerance) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The lowest un-taken slot labelled with this t_number; -1 when every such contract is taken. */
    private static int firstFreeSlot(int[] tNumberForContract, boolean[] taken, int tNumber) {
        for (int slot = 0; slot < tNumberForContract.length; slot++) {
            if (tNumberForContract[slot] == tNumber && !taken[slot]) {
                return slot;
            }
        }
        return -1;
    }

    /** tNumberForContract[slot] = the 1-based target number, or 0 when none applies. */
    static int[] contractTNumbers(OutcomeInput input, int contractCount) {
        // Example: targets [a, b] with quantities [2, 1] and 4 contracts give [1, 1, 2, 0].
        // Contracts past the quantity total stay 0, and a negative quantity takes none.
        int[] tNumberForContract = new int[contractCount];
        if (input.targetPrices == null || input.targetPrices.length == 0) {
            return tNumberForContract;
        }
        int[] quantities = input.targetQuantities;
        if (quantities == null || quantities.length != input.targetPrices.length) {
            // Without matching quantities, assume one contract per target.
            if (input.targetPrices.length != contractCount) {
                return new int[contractCount];
            }
            quantities = new int[contractCount];
            Arrays.fill(quantities, 1);
        }
        int slot = 0;
        for (int t = 0; t < quantities.length && slot < contractCount; t++) {
            int takes = Math.max(0, quantities[t]);
            for (int copy = 0; copy < takes && slot < contractCount; copy++) {
                tNumberForContract[slot++] = t + 1;
            }
        }
        return tNumberForContract;
    }

    /**
     * What the post-exit watch saw for one contract's target.
     *
     * @param watchedMinutes window observed, 0 = no complete window
     * @param reached        price reached the target within the window
     * @param note           user-facing account of the watch when there is no complete window
     */
    private static final class WatchResult {
        final int watchedMinutes;
        final boolean reached;
        final String note;
        WatchResult(int watchedMinutes, boolean reached, String note) {
            this.watchedMinutes = watchedMinutes;
            this.reached = reached;
            this.note = note;
        }
    }

    /** Note for a watch that never ran. */
    static final String WATCH_NOT_RUN =
            "Pipper did not watch price after your exit. Turn on \"Watch price after each exit\" "
            + "in Settings > Trade Log to fill this in.";

    /** Note for a trade without a post-exit watch. */
    static final String NOT_TRACKED = "Not tracked for this trade.";

    /**
     * Phrases why the post-exit watch has no complete window; {@code reached} is true, false, or
     * null when unknown.
     */
    private static String incompleteReason(PostExitTracker.MeasurementStatus status, Boolean reached,
                                           String targetPriceText) {
        if (status == null) {
            return WATCH_NOT_RUN;
        }
        switch (status) {
            case PENDING:
                return "Pipper is still watching price after your exit.";
            case INCOMPLETE_CONNECTION_INTERRUPTED:
                return watchNote("the connection dropped", reached, targetPriceText);
            case INCOMPLETE_FEED_REMOVED:
                return watchNote("the instrument was closed", reached, targetPriceText);
            case INCOMPLETE_ADDON_REMOVED:
                return watchNote("Pipper was closed", reached, targetPriceText);
            case INCOMPLETE_CLOCK_REWIND:
                return watchNote("the Replay clock changed", reached, targetPriceText);
            case INCOMPLETE_CAPACITY:
                return watchNote("too many trades were being watched", reached, targetPriceText);
            case INCOMPLETE_NO_CLOCK:
                return watchNote("the market clock was not available", reached, targetPriceText);
            case UNAVAILABLE_LEGACY:
                return NOT_TRACKED;
            default:
                return WATCH_NOT_RUN;
        }
    }

    /**
     * User-facing account of a watch that stopped early: {@code cause} names why it stopped.
     */
    private static String watchNote(String cause, Boolean reached, String targetPriceText) {
        String note = "Pipper's watch after your exit stopped early (" + cause + ")";
        if (reached == null) {
            return note + ", so it cannot say whether price reached " + targetPriceText + ".";
        }
        return reached
                ? note + "; price had " + "reached " + targetPriceText + " before it stopped."
                : note + "; price had not reached " + targetPriceText + " by then.";
    }

    /**
     * The longest complete window Pipper watched after the exit and whether price reached the
     * target in it; without one, a note on why.
     */
    private static WatchResult watchResult(PostExitTracker.TradeSummary watch, boolean isLong,
                                           double targetPrice, String targetPriceText) {
        if (watch == null) {
            return new WatchResult(0, false, NOT_TRACKED);
        }
        PostExitTracker.HorizonResult best = null;
        PostExitTracker.MeasurementStatus status = null;
        // The longest COMPLETE window is kept. The first non-complete status is remembered to
        // explain the case where none is usable.
        for (PostExitTracker.HorizonResult window : watch.getHorizons()) {
            if (window.getStatus() == PostExitTracker.MeasurementStatus.COMPLETE) {
                if (best == null || window.getMinutes() > best.getMinutes()) {
                    best = window;
                }
            } else if (status == null) {
                status = window.getStatus();
            }
        }
        // Without a usable complete window, the summary's own max gain can still say whether the
        // target was reached, for the note only.
        if (best == null || !Double.isFinite(best.getMaxGain()) || !Double.isFinite(watch.getEntryPrice())) {
            // No usable complete window: report what the summary still shows, if anything.
            Boolean reached = null;
            if (Double.isFinite(watch.getEntryPrice()) && Double.isFinite(watch.getMaxGain())) {
                reached = reachedAfterExit(watch.getEntryPrice(), watch.getMaxGain(), isLong, targetPrice);
            }
            // watchedMinutes 0 tells computeOutcomes there is no complete window, and it then
            // reports UNKNOWN with this note.
            return new WatchResult(0, false, incompleteReason(status, reached, targetPriceText));
        }
        return new WatchResult(best.getMinutes(), reachedAfterExit(watch.getEntryPrice(),
                best.getMaxGain(), isLong, targetPrice), "");
    }

    /** Whether price reached {@code target} at any point after the exit. */
    private static boolean reachedAfterExit(double entry, double maxGain, boolean isLong, double target) {
        // Example: a long entered at 100 with maxGain 2.5 gives 102.5, which reaches 102. A short
        // gives 97.5.
        double bestPriceAfter = entry + (isLong ? 1 : -1) * maxGain;
        // The 1e-9 slack keeps floating-point rounding from missing a target touched exactly.
        return isLong ? bestPriceAfter >= target - 1e-9 : bestPriceAfter <= target + 1e-9;
    }

    /**
     * Judges every contract from the exit fills, the excursion while in the trade and the post-exit
     * watch: HIT (its target order filled), BAILED (closed by hand and price reached the target
     * later), MISSED (price did not reach the target in the watched window), or UNKNOWN.
     *
     * @return the outcome record, with {@code hasPlan} false when the trade had no exit fills
     */
    public static OutcomeSummary computeOutcomes(OutcomeInput input, int contractCount) {
        int contracts = Math.max(0, contractCount);
        List<TargetOutcome> outcomes = new ArrayList<>(contracts);
        // The array holds each contract's 1-based target number, indexed by contract.
        int[] slotOf = contractTNumbers(input, contracts);
        // Half a tick matches a fill to a target price.
        double tolerance = input.tickSize > 0.0 && Double.isFinite(input.tickSize) ? input.tickSize * 0.5 : 1e-9;
        boolean hasRules = !input.rules.isEmpty();

        // Target fills claim a free contract on the matching target; every other fill is kept, in
        // order, as the way one of the remaining contracts closed.
        boolean[] filled = new boolean[contracts];
        int filledCount = 0;
        List<String> unclaimed = new ArrayList<>();
        for (FillRecord.Fill rule : input.rules) {
            if (rule == null) {
                continue;
            }
            // A quantity below 1 still counts as one contract.
            int quantity = Math.max(1, rule.quantity);
            int targetSlot = "target".equals(rule.exitKind)
                    ? targetNumber(input.targetPrices, rule.price, tolerance) : 0;
            for (int copy = 0; copy < quantity; copy++) {
                // A target fill with no free contract left on its target becomes a "manual"
                // leftover, like any non-stop fill.
                int slot = targetSlot > 0 ? firstFreeSlot(slotOf, filled, targetSlot) : -1;
                if (slot >= 0) {
                    filled[slot] = true;
                    filledCount++;
                } else {
                    unclaimed.add("stop".equals(rule.exitKind) ? "stop" : "manual");
                }
            }
        }
        int nextLeftover = 0;

        for (int slot = 0; slot < contracts; slot++) {
            int n = slotOf[slot];
            double price = n > 0 ? input.targetPrices[n - 1] : Double.NaN;
            String label = "T" + n;
            if (filled[slot]) {
                outcomes.add(new TargetOutcome(OutcomeKind.HIT, n, price,
                        "Your " + label + " order at " + formatPrice(price, input.tickSize) + " filled."));
                continue;
            }
            // Leftover fills go out in fill order to unfilled contracts in contract order. A
            // contract with no target also uses one up, before the n == 0 check.
            String unclaimedKind = nextLeftover < unclaimed.size() ? unclaimed.get(nextLeftover++) : null;
            if (n == 0) {
                outcomes.add(new TargetOutcome(OutcomeKind.UNKNOWN, 0, Double.NaN,
                        input.targetPrices == null || input.targetPrices.length == 0
                                ? "This contract had no target order."
                                : "Pipper does not know which target this contract had."));
                continue;
            }
            String priceText = label + " (" + formatPrice(price, input.tickSize) + ")";
            // A target reached while the trade was open but not filled is UNKNOWN, whatever the
            // watch saw later.
            if (isReachedWhileIn(input, price)) {
                outcomes.add(new TargetOutcome(OutcomeKind.UNKNOWN, n, price,
                        "Price reached " + formatPrice(price, input.tickSize)
                                + " while you were in, but the order did not fill."));
            } else if (hasRules && unclaimedKind != null) {
                WatchResult watch = watchResult(input.watch, input.isLong, price, priceText);
                if (watch.watchedMinutes == 0) {
                    outcomes.add(new TargetOutcome(OutcomeKind.UNKNOWN, n, price, watch.note));
                } else {
                    boolean stopKind = "stop".equals(unclaimedKind);
                    // Price reaching the target after a stop-out is UNKNOWN, not BAILED; only a
                    // hand close counts as a bail.
                    if (watch.reached) {
                        outcomes.add(stopKind
                                ? new TargetOutcome(OutcomeKind.UNKNOWN, n, price,
                                        "You were stopped out; price reached " + priceText + " later.")
                                : new TargetOutcome(OutcomeKind.BAILED, n, price,
                                        "You closed before " + priceText + "; price reached it later."));
                    } else {
                        outcomes.add(new TargetOutcome(OutcomeKind.MISSED, n, price,
                                (stopKind ? "You were stopped out before "
                                        : "You closed before ") + priceText
                                        + " and price did not reach it in the " + watch.watchedMinutes
                                        + " minutes Pipper watched after your exit."));
                    }
                }
            } else {
                outcomes.add(new TargetOutcome(OutcomeKind.UNKNOWN, n, price,
                        "Pipper has no record of how this contract closed."));
            }
        }
        return new OutcomeSummary(outcomes, filledCount, hasRules);
    }

    /**
     * Whether price moved in the trade's favour to {@code targetPrice} while the trade was open.
     * A non-finite or non-positive entry, or a non-finite excursion, reads as "no".
     */
    private static boolean isReachedWhileIn(OutcomeInput input, double targetPrice) {
        if (!Double.isFinite(input.entryPrice) || input.entryPrice <= 0
                || !Double.isFinite(input.bailTolerance)) {
            return false;
        }
        double move = (input.isLong ? 1 : -1) * (targetPrice - input.entryPrice);
        // Example: a long at 100 with target 102 and an excursion of 2.0 gives a move of 2, which
        // counts as reached. A target on the losing side (move <= 0) never does.
        return move > 0.0 && input.bailTolerance >= move - 1e-9;
    }

    /** Formats a price with the tick size's decimals, between 2 and 8; "—" when not finite. */
    public static String formatPrice(double price, double tickSize) {
        if (!Double.isFinite(price)) {
            return "—";
        }
        int scale = 2;
        if (Double.isFinite(tickSize) && tickSize > 0) {
            // Example: a tick of 0.0001 gives 4 decimals and 0.25 gives 2. Ticks of 1 or 10 give a
            // scale of 0 or -1, which is raised to 2.
            scale = Math.max(2, Math.min(8, BigDecimal.valueOf(tickSize).stripTrailingZeros().scale()));
        }
        // Locale.ROOT keeps the decimal separator a "." whatever the user's locale.
        return String.format(Locale.ROOT, "%." + scale + "f", price);
    }
}
