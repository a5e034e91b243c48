package com.calnera.bookmap.pipper.ruleaudit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The objective rule-break checks: pure (no Swing) and handed everything
 * they need as plain values.
 */
public final class RuleBreaks {

    /** Rule set version. */
    public static final int VERSION = 1;

    private RuleBreaks() {
    }

    /**
     * The rule categories, in evaluation order.
     */
    public enum RuleFlag {
        /** The stop, or a stop in the order notes, rests beyond the lock. */
        STOP_WIDER("stop_wider", "stop moved wider than your lock", true),
        /** A recorded order other than a stop rests beyond the lock. */
        PAST_STOP("past_stop", "held past your locked stop", true),
        /** Realized loss on the trade exceeded the stated per-trade maximum. */
        TRADE_LOSS("trade_loss", "loss past your max risk per trade", true),
        /** An open trade with no stop order in. */
        NO_STOP("no_stop", "no stop order in", true),
        /** Held past the planned exit; never counts as a break. */
        PAST_PLANNED_EXIT("past_planned_exit", "held past your planned exit", true),
        /** The daily loss reached the stated daily limit. */
        DAILY_LOSS("daily_loss", "traded after your max daily loss", true),
        /** An add to a losing position. */
        ADDED_TO_LOSER("added_to_loser", "added to a losing trade", true),
        /** Open contracts beyond the locked contract count. */
        MORE_CONTRACTS("more_contracts", "more contracts than your locked plan", false);

        public final String code;
        public final String description;
        public final boolean counted;

        public boolean isBreak() {
            // PAST_PLANNED_EXIT (counted but excluded here) and MORE_CONTRACTS (not counted) are
            // never breaks.
            return counted && this != PAST_PLANNED_EXIT;
        }

        RuleFlag(String code, String description, boolean counted) {
            this.code = code;
            this.description = description;
            this.counted = counted;
        }

        /**
         * Parses a code; {@code null} for anything else.
         */
        public static RuleFlag fromCode(String code) {
            // Exact, case-sensitive match. A null code matches nothing and gives null.
            for (RuleFlag f : values()) if (f.code.equals(code)) return f;
            return null;
        }
    }

    /**
     * One recorded order: its kind and price.
     */
    public static final class StopRecord {
        /** Order kind; records of kind "stop" are not checked for PAST_STOP. */
        final String type;
        final double price;

        public StopRecord(String type, double price) {
            this.type = type;
            this.price = price;
        }
    }

    /**
     * One executed add. {@code totalContracts} is the contract count AFTER
     * the fill.
     */
    public static final class Fill {
        final int contracts;
        final int totalContracts;
        final double averagePrice;
        final double fillPrice;
        final long timestamp;

        public Fill(int contracts, int totalContracts, double averagePrice,
                    double fillPrice, long timestamp) {
            this.contracts = contracts;
            this.totalContracts = totalContracts;
            this.averagePrice = averagePrice;
            this.fillPrice = fillPrice;
            this.timestamp = timestamp;
        }
    }

    /**
     * Every input the evaluator reads, as plain values.
     */
    public static final class RuleInput {
        public boolean isLong;
        public boolean hasPosition;
        /** The position is flat; stop and add rules are then unevaluated. */
        public boolean flat;
        /** A trade is open. */
        public boolean tradeOpen;
        /** A stop order is in. */
        public boolean hasStop;
        /** Half of it is the price tolerance; NaN or non-positive gives a near-zero tolerance. */
        public double riskScale = Double.NaN;
        /** The locked stop price, NaN when none. STOP_WIDER and PAST_STOP compare against it. */
        public double lockPrice = Double.NaN;
        /** Current stop price, NaN = unknown. */
        public double stopPrice = Double.NaN;
        /** The stated planned exit price, NaN = unstated. */
        public double plannedExit = Double.NaN;
        /** Open contracts now. */
        public int contracts;
        /** Locked contract count (0 = none; MORE_CONTRACTS quiet). */
        public int lockedContracts;
        /** When the lock was taken. */
        public long lockTime;
        /** Order notes holding {@code STOP:} clauses; may be null. */
        public String orderNotes;
        /** Recorded orders, null when unknown. */
        public List<StopRecord> stops;
        /** Executed adds on the open position. */
        public List<Fill> fills;
        public Boolean overridden;
        /** Realized trade P&amp;L; NaN = unknown. */
        public double tradePnl = Double.NaN;
        /** Per-trade loss cap; NaN = unstated. */
        public double maxTradeLoss = Double.NaN;
        /** Per-day loss cap; NaN = unstated. */
        public double maxDailyLoss = Double.NaN;
        /** Daily P&amp;L; NaN = unknown. */
        public double dailyPnl = Double.NaN;
    }

    /**
     * The outcome: rules broken and rules that could not be evaluated.
     */
    public static final class RuleVerdict {
        /** No broken and no unknown rules. */
        public static final RuleVerdict EMPTY =
                new RuleVerdict(Collections.<RuleFlag>emptyList(), Collections.<RuleFlag>emptyList());

        /** Pipper-judged breaks this trade. */
        public final List<RuleFlag> broken;
        /** Rules that could not be evaluated from the inputs. */
        public final List<RuleFlag> unknown;

        RuleVerdict(List<RuleFlag> broken, List<RuleFlag> unknown) {
            // Copies are taken, so later changes to the caller's lists do not reach the verdict.
            this.broken = Collections.unmodifiableList(new ArrayList<>(broken));
            this.unknown = Collections.unmodifiableList(new ArrayList<>(unknown));
        }

        /** Whether a countable break was found (PAST_PLANNED_EXIT never counts). */
        public boolean hasBreak() {
            for (RuleFlag f : broken) if (f.isBreak()) return true;
            return false;
        }

        /** The first countable break (evaluation order), or {@code null}. */
        public RuleFlag firstBreak() {
            for (RuleFlag f : broken) if (f.isBreak()) return f;
            return null;
        }

        /** The serialized form: {@code v1;broken=a,b;unknown=c}. */
        public String serialize() {
            // Example: broken STOP_WIDER and NO_STOP with nothing unknown gives
            // "v1;broken=stop_wider,no_stop;unknown=".
            return "v1;broken=" + joinCodes(broken) + ";unknown=" + joinCodes(unknown);
        }

        /**
         * Parses the serialized form; {@code null} when the text is null or
         * does not start with "v". Unknown codes are skipped.
         */
        public static RuleVerdict parse(String spaced) {
            // Only the leading "v" is checked, not the digits after it.
            if (spaced == null || !spaced.startsWith("v")) return null;
            List<RuleFlag> broken = new ArrayList<>();
            List<RuleFlag> unknown = new ArrayList<>();
            // Parts other than broken= and unknown= are ignored. An empty list such as "broken="
            // yields no flags.
            for (String part : spaced.split(";")) {
                if (part.startsWith("broken=")) addFlags(broken, part.substring("broken=".length()));
                else if (part.startsWith("unknown=")) addFlags(unknown, part.substring("unknown=".length()));
            }
            return new RuleVerdict(broken, unknown);
        }

        private static void addFlags(List<RuleFlag> out, String joined) {
            for (String code : joined.split(",")) {
                RuleFlag f = RuleFlag.fromCode(code.trim());
                // Duplicate codes are dropped and first-seen order is kept.
                if (f != null && !out.contains(f)) out.add(f);
            }
        }

        private static String joinCodes(List<RuleFlag> flags) {
            StringBuilder sb = new StringBuilder();
            for (RuleFlag f : flags) {
                if (sb.length() > 0) sb.append(',');
                sb.append(f.code);
            }
            return sb.toString();
        }
    }

    /** Fraction of riskScale used as the price tolerance. */
    static final double HALF_TOLERANCE = 0.5;

    /**
     * Runs all rules and returns what broke and what could not be evaluated.
     */
    public static RuleVerdict evaluate(RuleInput in) {
        List<RuleFlag> broken = new ArrayList<>();
        List<RuleFlag> unknown = new ArrayList<>();
        // Half of riskScale, e.g. riskScale 0.5 gives 0.25. NaN, zero or negative gives 1e-9.
        double comparisonTolerance = Double.isFinite(in.riskScale) && in.riskScale > 0
                ? (double) HALF_TOLERANCE * in.riskScale
                : 1e-9;

        // STOP_WIDER / PAST_STOP: only while a lock exists.
        if (in.hasPosition && Double.isFinite(in.lockPrice) && in.lockPrice > 0) {
            if (!in.flat && in.tradeOpen) {
                if (isBeyondLock(in.isLong, in.stopPrice, in.lockPrice, comparisonTolerance)
                        || hasLockBreach(in.isLong, in.orderNotes, in.lockPrice, comparisonTolerance)) {
                    broken.add(RuleFlag.STOP_WIDER);
                }
            } else {
                unknown.add(RuleFlag.STOP_WIDER);
            }
            // Null or empty stop records make PAST_STOP unknown. Null entries are skipped, and the
            // flag is added at most once.
            if (in.stops != null && !in.stops.isEmpty()) {
                for (StopRecord stop : in.stops) {
                    if (stop != null && !"stop".equals(stop.type)
                            && isBeyondLock(in.isLong, stop.price, in.lockPrice, comparisonTolerance)) {
                        broken.add(RuleFlag.PAST_STOP);
                        break;
                    }
                }
            } else {
                unknown.add(RuleFlag.PAST_STOP);
            }
        }
        // TRADE_LOSS: checked against an unstated or positive cap.
        if (Double.isNaN(in.maxTradeLoss) || in.maxTradeLoss > 0) {
            if (Double.isNaN(in.maxTradeLoss) || !Double.isFinite(in.tradePnl)) {
                unknown.add(RuleFlag.TRADE_LOSS);
            } else if (-in.tradePnl > in.maxTradeLoss + 0.005) {
                broken.add(RuleFlag.TRADE_LOSS);
            }
        }
        // NO_STOP: only judged while a trade is open.
        boolean protectionVerified = false;
        // Flat or no open trade leaves NO_STOP unknown, not passed.
        if (!in.flat && in.tradeOpen) {
            protectionVerified = in.hasStop;
            if (!protectionVerified) {
                broken.add(RuleFlag.NO_STOP);
            }
        } else {
            unknown.add(RuleFlag.NO_STOP);
        }

        // DAILY_LOSS: a loss reaching the cap counts.
        if (Double.isNaN(in.maxDailyLoss) || in.maxDailyLoss > 0) {
            if (Double.isNaN(in.maxDailyLoss) || !Double.isFinite(in.dailyPnl)) {
                unknown.add(RuleFlag.DAILY_LOSS);
            } else {
                // Reaching the cap counts, with 0.005 slack: with cap 500, a daily P&L of -499.996
                // already breaks.
                if (-in.dailyPnl >= in.maxDailyLoss - 0.005) {
                    broken.add(RuleFlag.DAILY_LOSS);
                }
            }
        }

        // ADDED_TO_LOSER: the first add that moved the average against the
        // position and is not exempt.
        if (!in.flat && in.fills != null) {
            for (Fill fill : in.fills) {
                // Skipped: empty adds, fills that opened the position (total not above the add)
                // and non-finite prices.
                if (fill == null || fill.contracts <= 0
                        || fill.totalContracts <= fill.contracts
                        || !Double.isFinite(fill.averagePrice) || !Double.isFinite(fill.fillPrice)) {
                    continue;
                }
                int priorContracts = fill.totalContracts - fill.contracts;
                double priorAverage = (fill.averagePrice * fill.totalContracts - fill.fillPrice * fill.contracts)
                        / priorContracts;
                boolean averagedDown = in.isLong
                        ? fill.averagePrice < priorAverage - comparisonTolerance
                        : fill.averagePrice > priorAverage + comparisonTolerance;
                // Only the first add that is not exempt is flagged.
                if (averagedDown && !isAddedToLoser(in, fill, comparisonTolerance)) {
                    broken.add(RuleFlag.ADDED_TO_LOSER);
                    break;
                }
            }
        } else {
            // Flat or null fills leave the rule unknown. An empty fills list is evaluated and
            // passes.
            unknown.add(RuleFlag.ADDED_TO_LOSER);
        }

        // MORE_CONTRACTS: open contracts beyond the locked count.
        if (in.hasPosition && in.lockedContracts > 0 && in.contracts > in.lockedContracts) {
            broken.add(RuleFlag.MORE_CONTRACTS);
        }

        return new RuleVerdict(broken, unknown);
    }

    /**
     * Whether an add is exempt from ADDED_TO_LOSER: made at or after the
     * lock, within the locked contract count, and at or inside the planned
     * exit.
     */
    static boolean isAddedToLoser(RuleInput in, Fill fill, double comparisonTolerance) {
        // A true result means exempt. A missing (non-positive) lock or fill time, or a lock taken
        // after the fill, is never exempt.
        if (!in.hasPosition
                || in.lockTime <= 0
                || fill.timestamp <= 0
                || in.lockTime > fill.timestamp) {
            return false;
        }
        // The contract count after the fill must stay within the locked count.
        if (in.lockedContracts <= 0 || fill.totalContracts > in.lockedContracts) {
            return false;
        }
        // Without a positive, finite planned exit, no add is exempt.
        if (!Double.isFinite(in.plannedExit) || in.plannedExit <= 0) {
            return false;
        }
        // Long: average at or below plannedExit plus tolerance. Short: at or above plannedExit
        // minus tolerance.
        return in.isLong
                ? (double) fill.averagePrice <= (double) in.plannedExit + comparisonTolerance
                : (double) fill.averagePrice >= (double) in.plannedExit - comparisonTolerance;
    }

    /**
     * True when a price rests on the loss side of the lock, beyond the
     * tolerance.
     */
    static boolean isBeyondLock(boolean isLong, double price, double lockPrice, double comparisonTolerance) {
        // Non-finite or non-positive prices never count. Long example: lock 100, tolerance 0.25,
        // so 99.74 is beyond and 99.75 is not.
        return Double.isFinite(price) && price > 0
                && (isLong ? price < lockPrice - comparisonTolerance : price > lockPrice + comparisonTolerance);
    }

    /**
     * Scans the order notes for any "STOP:" clause whose price (after '>',
     * up to an optional '@') rests beyond the lock.
     */
    static boolean hasLockBreach(boolean isLong, String orderNotes, double lockPrice, double comparisonTolerance) {
        if (orderNotes == null) return false;
        // Clauses are split on ';' and must start exactly with "STOP:". Leading spaces are not
        // trimmed, so " STOP:" is skipped.
        for (String part : orderNotes.split(";")) {
            if (!part.startsWith("STOP:")) continue;
            int gt = part.indexOf('>');
            int at = part.indexOf('@');
            if (gt < 0) continue;
            try {
                double price = Double.parseDouble(
                        part.substring(gt + 1, at > gt ? at : part.length()));
                if (isBeyondLock(isLong, price, lockPrice, comparisonTolerance)) return true;
            } catch (NumberFormatException ignored) {
                // a malformed clause grades nothing
            }
        }
        return false;
    }
}
