/*
 * Turns the current position, the pending orders and the risk-neutral (RN) state into the coloured
 * advisory lines shown in the order pane, with no state of its own. Callers wrap orders in the
 * Order view and gather position, guide and plan data into a TradeContext. buildAdvisories then
 * does one pass over the orders for stop and target quantities, followed by fixed sections in a
 * set order: stop coverage, stop-versus-plan, RN status, plan legs, over-exit, and adding entries.
 * The smaller public builders return null or an empty list when nothing needs saying.
 * isStopWarning recognises some alerts only by their leading text, so the wording in
 * stopShortfallMessage and pendingOrdersWarning is part of that contract.
 */
package com.calnera.bookmap.pipper.plan;

import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralSolver;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralSolver.RiskNeutralResult;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralText;
import com.calnera.bookmap.pipper.riskneutral.RnTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/** Pure builder for the advisory warnings shown in the order pane. */
public final class RiskMessages
{
    private RiskMessages()
    {
    }

    /**
     * The level of each alert, set by the factory used or passed in explicitly.
     */
    public enum Severity
    {
        CRITICAL, CAUTION, OK, NOTE
    }

    /** A colored warning line with its severity. */
    public static final class Alert
    {
        /**
         * Colour string passed through to the pane; stop-coverage and exit-coverage alerts leave
         * it empty.
         */
        public final String color;
        public final String text;
        /**
         * True only for alerts built through createCritical.
         */
        public final boolean emphasized;
        public final Severity level;

        private Alert(String color, String text, boolean emphasized, Severity level)
        {
            this.color = color;
            this.text = text;
            this.emphasized = emphasized;
            this.level = level;
        }

        /**
         * Plain alert at any severity, never emphasized.
         */
        static Alert create(String color, String text, Severity level)
        {
            return new Alert(color, text, false, level);
        }

        /**
         * Emphasized alert whose severity is always CRITICAL.
         */
        static Alert createCritical(String color, String text)
        {
            return new Alert(color, text, true, Severity.CRITICAL);
        }

        /**
         * Same result as create with the arguments reordered, exposed outside the package.
         */
        public static Alert createWithLevel(Severity level, String color, String text)
        {
            return new Alert(color, text, false, level);
        }
    }

    /** What the book holds for the current symbol. */
    public static final class Summary
    {
        public final int orderCount;
        public final int totalQuantity;
        public final List<String> descriptions;

        Summary(int orderCount, int totalQuantity, List<String> descriptions)
        {
            this.orderCount = orderCount;
            this.totalQuantity = totalQuantity;
            // Wraps the caller's list without copying it, so later changes to that list would show
            // through.
            this.descriptions = Collections.unmodifiableList(descriptions);
        }
    }

    /** Read-only order shape the advisories need. */
    public interface Order
    {
        String symbol();

        boolean isBuy();

        String orderType();

        int quantity();

        double price();

        boolean isStop();
    }

    /** Shared formatter facts used by message functions. */
    public interface PriceFormatter
    {
        String formatPrice(double value);

        String formatPriceAt(double price, double tickSize);

        String formatAmount(double amount);
    }

    /** Everything the advisories need, gathered into one value. */
    public static final class TradeContext
    {
        /**
         * Null symbol makes the order scans in buildAdvisories accept orders of every symbol.
         */
        final String symbol;
        /**
         * Signed: positive is long, negative short, zero flat; the advisories use its sign for
         * side and its absolute value for size.
         */
        final int position;
        final double referencePrice;
        final double tickSize;
        final boolean rnEnabled;
        final double rnGuidePrice;

        final boolean rnGuideSet;
        final boolean checkStopPlan;
        final double planStopPrice;
        /**
         * Called only on the RN paths where the guide is enabled, is not NaN and is not set, so it
         * can be costly or stateful.
         */
        final Supplier<RiskNeutralResult> rnStateSupplier;
        final PlanSummary.Summary orderSet;
        final String okColor;
        /**
         * May return null for an unknown symbol; nearestPriceSide then omits the side word.
         */
        final Function<String, Double> priceLookup;
        /**
         * Compared against the open size by contractsToRnDetail.
         */
        final int contractsToRn;

        /** Word a stop past the plan as a stop moved wider than the lock. */
        final boolean stopPastPlanDetailed;

        public TradeContext(String symbol, int position, double referencePrice,
            double tickSize, boolean rnEnabled, double rnGuidePrice, boolean rnGuideSet,
            boolean checkStopPlan, double planStopPrice,
            Supplier<RiskNeutralResult> rnStateSupplier,
            PlanSummary.Summary orderSet, String okColor,
            Function<String, Double> priceLookup, int contractsToRn)
        {
            // Leaves stopPastPlanDetailed false, so a stop past the plan gets the short wording.
            this(symbol, position, referencePrice, tickSize, rnEnabled,
                rnGuidePrice, rnGuideSet, checkStopPlan, planStopPrice,
                rnStateSupplier, orderSet, okColor, priceLookup,
                contractsToRn, false);
        }

        public TradeContext(String symbol, int position, double referencePrice,
            double tickSize, boolean rnEnabled, double rnGuidePrice, boolean rnGuideSet,
            boolean checkStopPlan, double planStopPrice,
            Supplier<RiskNeutralResult> rnStateSupplier,
            PlanSummary.Summary orderSet, String okColor,
            Function<String, Double> priceLookup, int contractsToRn,
            boolean stopPastPlanDetailed)
        {
            this.contractsToRn = contractsToRn;
            this.stopPastPlanDetailed = stopPastPlanDetailed;
            this.symbol = symbol;
            this.position = position;
            this.referencePrice = referencePrice;
            this.tickSize = tickSize;
            this.rnEnabled = rnEnabled;
            this.rnGuidePrice = rnGuidePrice;
            this.rnGuideSet = rnGuideSet;
            this.checkStopPlan = checkStopPlan;
            this.planStopPrice = planStopPrice;
            this.rnStateSupplier = rnStateSupplier;
            this.orderSet = orderSet;
            this.okColor = okColor;
            this.priceLookup = priceLookup;
        }
    }

    /** Describe a stop moved wider than the locked level. */
    public static String wideStopMessage(double stopPrice, double lockedStop,
        double tickSize, PriceFormatter formatter)
    {
        // The gap is unsigned, so a stop 2 points below or above the lock both read as 2 wider.
        return "\u26a0 Stop moved " + formatter.formatPrice(Math.abs(stopPrice - lockedStop))
            + " pt wider than your lock (" + formatter.formatPriceAt(stopPrice, tickSize)
            + ", locked at " + formatter.formatPriceAt(lockedStop, tickSize) + ")";
    }

    /** Format contracts left for break-even when it is worth showing. */
    public static String contractsToRn(int rnContracts, int totalContracts)
    {
        return contractsToRnDetail(rnContracts, totalContracts, true);
    }

    /** Format contracts-to-break-even with an optional runner reminder. */
    public static String contractsToRnDetail(int rnContracts, int totalContracts,
        boolean hasRunnerLeg)
    {
        // Speaks only when the RN count would consume the whole trade: with rnContracts 3 and
        // totalContracts 3 it says "Using 2 for RN and 1 runner."; with 2 of 3, or any
        // single-contract trade, it returns null.
        if (totalContracts < 2 || rnContracts < totalContracts)
        {
            return null;
        }
        return "Contracts to RN is " + rnContracts + ", but this trade has "
            + totalContracts + " contracts. Using " + (totalContracts - 1)
            + " for RN and 1 " + (hasRunnerLeg ? "runner." : "target.");
    }

    /** True when the order set has a runner leg, or when there is no order set. */
    static boolean hasRunnerLeg(PlanSummary.Summary orderSet)
    {
        // With no order set, the runner wording is assumed.
        if (orderSet == null)
        {
            return true;
        }
        for (PlanSummary.Leg leg : orderSet.legs)
        {
            if (leg.kind == PlanSummary.LegKind.RUNNER)
            {
                return true;
            }
        }
        return false;
    }

    /** Describe whether stop orders cover the open quantity. */
    public static Alert stopCoverageMessage(int stopCount, int openContracts)
    {
        // Zero stops with zero open falls through to the last branch and reads as a critical "0 of
        // 0".
        if (stopCount == openContracts && openContracts > 0)
        {
            return Alert.create("", "\u2713 stops cover " + stopCount + " of " + openContracts,
                Severity.OK);
        }
        if (stopCount > openContracts)
        {
            return Alert.create("", "\u2715 too many stops: " + stopCount + " for "
                + openContracts + " open", Severity.CRITICAL);
        }
        return Alert.create("", "\u2715 stops cover " + stopCount + " of " + openContracts,
            Severity.CRITICAL);
    }

    /** Describe exit orders for the risk-neutral position. */
    public static Alert exitCoverageMessage(boolean coversEntries, boolean neutralizes,
        boolean noExitOrders)
    {
        // Both flags true is the only OK case; all other combinations are CAUTION.
        if (coversEntries && neutralizes)
        {
            return Alert.create("", "\u2713 exit orders neutralize", Severity.OK);
        }
        if (coversEntries)
        {
            return Alert.create("", "\u2715 exit orders would cover RN once stops are in",
                Severity.CAUTION);
        }
        return Alert.create("", noExitOrders ? "\u2715 no exit order in" : "\u2715 exits don't reach it",
            Severity.CAUTION);
    }

    /** Warn when the tracked position is no longer risk neutral. */
    public static Alert riskNeutralMessage(RnTracker tracker, int position,
        double ptsPerContract, double runnerPtsSum, double lastPrice,
        double tickSize, int stopQty, TradeContext context,
        PriceFormatter formatter)
    {
        // Speaks only for a tracker that has lost neutrality on a positive position; short or flat
        // positions never warn here.
        if (tracker == null || !tracker.lost || position <= 0)
        {
            return null;
        }
        // Protected when at least 2 contracts are open, some lack stops, and the runner points
        // cover every contract's share. For example, position 2 with ptsPerContract 4 needs
        // runnerPtsSum of at least 8; the 1e-9 absorbs rounding.
        boolean fullyBankedProtected = position >= 2
            && stopQty < position
            && runnerPtsSum >= position * ptsPerContract - 1e-9;
        // With the guide set, only the fully banked case is suppressed. Otherwise the case
        // needsRnOrder detects is suppressed, because buildAdvisories reports it through
        // rnOrdersWarning.
        if (context != null && (context.rnGuideSet
            ? fullyBankedProtected
            : needsRnOrder(context, stopQty)))
        {
            return null;
        }

        double bankedPoints = position * ptsPerContract;
        // Price text is added only when the tracker reports the last price beyond its level.
        String priceLabel = tracker.isBeyond(lastPrice, tickSize)
            ? formatter.formatPriceAt(lastPrice, tickSize)
            : null;
        return Alert.create("#e0a030",
            RiskNeutralText.noLongerNeutralText(bankedPoints, runnerPtsSum, priceLabel),
            Severity.CAUTION);
    }

    /** True when the RN state is covered but stops do not yet cover the position. */
    static boolean needsRnOrder(TradeContext context, int stopQty)
    {
        // Short-circuit order matters: the RN state supplier is called only after every cheaper
        // condition already holds.
        int qty = Math.abs(context.position);
        return context.rnEnabled
            && !Double.isNaN(context.rnGuidePrice)
            && !context.rnGuideSet
            && stopQty < qty
            && context.rnStateSupplier.get().covered;
    }

    /** State why banked profit is not risk neutral before all stops exist. */
    static String rnOrdersWarning(RiskNeutralResult state, int stopQty,
        int position, PriceFormatter formatter)
    {
        // A banked result with no stops, or with negative stopQty, gets the blanket message before
        // any count is computed.
        if (state.banked && stopQty <= 0)
        {
            return "\u26a0 Not risk neutral: no stop order in. Banked points only"
                + " protect you once your stops are in.";
        }
        if (state.banked)
        {
            // At least one is always reported missing. For example, position 3 with stopQty 1
            // gives "2 of 3 contracts have no stop".
            int missing = Math.max(1, position - stopQty);
            return "\u26a0 Not risk neutral: " + missing + " of " + position
                + (missing == 1 ? " contracts has" : " contracts have")
                + " no stop. Banked points only protect you once all your stops are in.";
        }
        double[] prices = state.getExitPrices();
        // With zero or one exit price the single coverPrice is shown instead of the array.
        if (prices.length <= 1)
        {
            return "\u26a0 RN order at " + formatter.formatPriceAt(state.coverPrice, state.tickSize)
                + " covers only once stops are in";
        }
        StringBuilder builder = new StringBuilder("\u26a0 RN orders at ");
        for (int i = 0; i < prices.length; i++)
        {
            if (i > 0)
            {
                // Joins as a spoken list: three prices become "a, b and c", and two become "a and
                // b".
                builder.append(i == prices.length - 1 ? " and " : ", ");
            }
            builder.append(formatter.formatPriceAt(prices[i], state.tickSize));
        }
        builder.append(" cover only once stops are in");
        return builder.toString();
    }

    /** Identify block-close warnings for a stop shortfall or stacking risk. */
    public static boolean isStopWarning(Alert alert)
    {
        // Matching is by prefix text: the first two come from stopShortfallMessage or
        // buildAdvisories, and the third from pendingOrdersWarning with kind "Stop". Rewording any
        // of them stops the match.
        return alert != null
            && (alert.text.startsWith("\u2715 NO STOP-LOSS ORDER IN")
                || alert.text.startsWith("\u26a0 STOP COVERS ONLY")
                || alert.text.startsWith("\u26a0 Stop orders for "));
    }

    /** Describe pending closing orders that would reverse the position if all fill. */
    public static String pendingOrdersWarning(String kind, int pending, int position,
        int ifAllFill, boolean longPosition)
    {
        // For example, kind "Stop", pending 3, position 2, ifAllFill 1, long gives "Stop orders
        // for 3 contracts, 2 open · if all fill you are short 1".
        return "\u26a0 " + kind + " orders for " + pending
            + (pending == 1 ? " contract, " : " contracts, ")
            + position + " open \u00b7 if all fill you are "
            + (longPosition ? "short " : "long ") + ifAllFill;
    }

    /** Describe an under-protected open position. */
    public static Alert stopShortfallMessage(int position, int stopQty)
    {
        // Covering or over-covering stops return null; over-coverage is reported separately by
        // buildAdvisories.
        if (stopQty == 0)
        {
            return Alert.createCritical("#eb5050", "\u2715 NO STOP-LOSS ORDER IN");
        }
        if (stopQty < position)
        {
            return Alert.createCritical("#e0a030",
                "\u26a0 STOP COVERS ONLY " + stopQty + " of " + position);
        }
        return null;
    }

    /** Describe an open order set that would start a position while flat. */
    public static Alert flatPositionMessage(Summary quantity)
    {
        // A null summary or one with no orders gives no alert.
        if (quantity == null || quantity.orderCount <= 0)
        {
            return null;
        }
        return Alert.createCritical("#eb5050",
            "\u2715 FLAT: " + quantity.orderCount
                + (quantity.orderCount == 1 ? " order (" : " orders (")
                + quantity.totalQuantity
                + (quantity.totalQuantity == 1 ? " contract)" : " contracts)")
                + " could open a position");
    }

    /** Explain a target plan that cannot reach the guide level. */
    public static Alert targetBeforeRnMessage(double exitPrice, double rnPrice,
        double tickSize)
    {
        // NaN or infinite prices on either side give no note.
        if (!Double.isFinite(exitPrice) || !Double.isFinite(rnPrice))
        {
            return null;
        }
        return Alert.create("#8a93a6",
            "Target " + RiskNeutralSolver.formatPrice(exitPrice, tickSize)
                + " is before RN " + RiskNeutralSolver.formatPrice(rnPrice, tickSize),
            Severity.NOTE);
    }

    /** Warn when the guide moved or the market has traded beyond the plan. */
    public static List<Alert> rnPriceWarnings(boolean longSide, double last,
        double exitPrice, double rnPrice, boolean exitLegPresent,
        double planStop, double tickSize, PriceFormatter formatter)
    {
        // The two checks are independent, so the list may hold zero, one or two alerts; a
        // non-finite exit returns it empty but still mutable.
        List<Alert> warnings = new ArrayList<>();
        if (!Double.isFinite(exitPrice))
        {
            return warnings;
        }
        if (PlannedExit.isPastExit(longSide, last, exitPrice))
        {
            warnings.add(Alert.create("#e0a030",
                "\u26a0 " + PlannedExit.pastExitLabel(formatter.formatPriceAt(exitPrice, tickSize),
                    Double.isFinite(planStop) ? formatter.formatPriceAt(planStop, tickSize) : null),
                Severity.CAUTION));
        }
        // The moved-far warning needs an exit leg to exist, while the past-exit warning does not.
        if (exitLegPresent && PlannedExit.isBeyondExit(longSide, exitPrice, rnPrice))
        {
            warnings.add(Alert.create("#e0a030",
                "\u26a0 " + PlannedExit.movedFarLabel(
                    formatter.formatPrice(Math.abs(exitPrice - rnPrice)),
                    formatter.formatPriceAt(exitPrice, tickSize),
                    formatter.formatPriceAt(rnPrice, tickSize)),
                Severity.CAUTION));
        }
        return warnings;
    }

    /** Report a locked trade-risk limit when it is exceeded. */
    public static Alert tradeRiskWarning(double risk, double limit,
        PriceFormatter formatter)
    {
        // Any positive risk fires; the limit appears only in the text.
        if (risk > 0)
        {
            return Alert.create("#e0a030",
                "\u26a0 Trade risk " + formatter.formatAmount(risk) + " over your "
                    + formatter.formatAmount(limit) + " max",
                Severity.CAUTION);
        }
        return null;
    }

    /** Report approaching or exceeded session loss. */
    public static Alert dailyLossWarning(double limit, DoubleSupplier pnl,
        int warnPct, PriceFormatter formatter)
    {
        // A zero or negative limit turns the check off, and the P&L supplier is then never called.
        if (limit <= 0)
        {
            return null;
        }
        double realized = pnl.getAsDouble();
        // Any non-negative P&L, allowing 1e-9 of rounding, is not a loss.
        if (realized >= -1e-9)
        {
            return null;
        }
        double loss = -realized;
        if (loss >= limit)
        {
            return Alert.create("#eb5050",
                "\u26a0 Daily loss limit exceeded \u2014 " + formatter.formatAmount(loss)
                    + " / " + formatter.formatAmount(limit),
                Severity.CRITICAL);
        }
        // warnPct is clamped to 10..100. For example, limit 1000 with warnPct 80 warns from a loss
        // of 800 up to just under 1000; warnPct 5 is treated as 10, so the warning starts at 100.
        if (loss >= limit * (Math.max(10, Math.min(100, warnPct)) / 100.0))
        {
            return Alert.create("#e0a030",
                "\u26a0 Approaching daily loss \u2014 " + formatter.formatAmount(loss)
                    + " of " + formatter.formatAmount(limit),
                Severity.CAUTION);
        }
        return null;
    }

    /** Count pending stop quantity on the side needed to close this position. */
    public static int stopQtyForSide(Iterable<? extends Order> orders,
        String symbol, int position)
    {
        // The closing side is sells for a long position and buys when flat or short.
        boolean closeBuys = position <= 0;
        int qty = 0;
        for (Order order : orders)
        {
            // A null symbol counts orders of every symbol.
            if (symbol != null && !symbol.equals(order.symbol()))
            {
                continue;
            }
            // Market orders are skipped, and only stop orders are counted.
            if (order.isBuy() != closeBuys || "MKT".equals(order.orderType()) || !order.isStop())
            {
                continue;
            }
            qty += order.quantity();
        }
        return qty;
    }

    /** Count pending non-stop exit quantity on the position-closing side. */
    public static int targetQtyForSide(Iterable<? extends Order> orders,
        String symbol, int position)
    {
        boolean closeBuys = position <= 0;
        int qty = 0;
        for (Order order : orders)
        {
            if (symbol != null && !symbol.equals(order.symbol()))
            {
                continue;
            }
            // Same filter as stopQtyForSide but keeps only non-stop orders, so the two counts
            // split the closing side's orders.
            if (order.isBuy() != closeBuys || "MKT".equals(order.orderType()) || order.isStop())
            {
                continue;
            }
            qty += order.quantity();
        }
        return qty;
    }

    /** Total entry quantity that would deepen the current position. */
    public static int entryQtyForSide(Iterable<? extends Order> orders,
        String symbol, int position)
    {
        // Flat positions have nothing to add to.
        if (Math.abs(position) == 0)
        {
            return 0;
        }
        boolean add = position > 0;
        int qty = 0;
        for (Order order : orders)
        {
            if (symbol != null && !symbol.equals(order.symbol()))
            {
                continue;
            }
            // Entries are orders on the same side as the position, so buys for a long and sells
            // for a short; market orders and non-positive quantities are skipped.
            if (order.isBuy() != add || "MKT".equals(order.orderType()) || order.quantity() <= 0)
            {
                continue;
            }
            qty += order.quantity();
        }
        return qty;
    }

    /** Side of the closest pending entry relative to the looked-up price. */
    static String nearestPriceSide(Iterable<? extends Order> orders, String symbol,
        Function<String, Double> priceLookup, boolean addBuys)
    {
        // A null symbol or an unknown price gives an empty side, so the caller's text simply omits
        // it.
        if (symbol == null)
        {
            return "";
        }
        Double lookup = priceLookup.apply(symbol);
        if (lookup == null)
        {
            return "";
        }
        double reference = lookup;
        double nearest = Double.NaN;
        for (Order order : orders)
        {
            if (symbol != null && !symbol.equals(order.symbol()))
            {
                continue;
            }
            if (order.isBuy() != addBuys || "MKT".equals(order.orderType()) || order.quantity() <= 0)
            {
                continue;
            }
            // Strict less-than keeps the first of two equally distant orders.
            if (Double.isNaN(nearest) || Math.abs(order.price() - reference)
                < Math.abs(nearest - reference))
            {
                nearest = order.price();
            }
        }
        if (Double.isNaN(nearest))
        {
            return "";
        }
        // Within 1e-9 of the reference counts as at the price and yields an empty string.
        return nearest > reference + 1e-9 ? "above" : nearest < reference - 1e-9 ? "below" : "";
    }

    /** Summarize open orders for the given symbol. */
    public static Summary buildSummary(Iterable<? extends Order> orders,
        String symbol, double tickSize, PriceFormatter formatter)
    {
        int count = 0;
        int quantity = 0;
        List<String> descriptions = new ArrayList<>();
        for (Order order : orders)
        {
            // Unlike the side counters, a null symbol here matches nothing and yields an empty
            // summary.
            if (order == null || symbol == null || !symbol.equals(order.symbol()))
            {
                continue;
            }
            if ("MKT".equals(order.orderType()) || order.quantity() <= 0)
            {
                continue;
            }
            count++;
            quantity += order.quantity();
            // A null type falls back to STP or LMT by the stop flag; underscores become spaces, so
            // a line reads like "BUY 2 STOP LIMIT 4510.25".
            String type = order.orderType() == null
                ? (order.isStop() ? "STP" : "LMT") : order.orderType().replace('_', ' ');
            descriptions.add((order.isBuy() ? "BUY " : "SELL ") + order.quantity()
                + " " + type + " " + formatter.formatPriceAt(order.price(), tickSize));
        }
        return new Summary(count, quantity, descriptions);
    }

    /** Build every order-pane advisory in display order. */
    public static List<Alert> buildAdvisories(TradeContext context,
        Iterable<? extends Order> orders, PriceFormatter formatter)
    {
        // Size is unsigned; when flat, long_ is false, so buys are treated as the closing side.
        int qty = Math.abs(context.position);
        boolean long_ = context.position > 0;
        boolean targetIsBuy = !long_;

        String symbol = context.symbol;
        double tick = context.tickSize;
        int stopQty = 0;
        double nearestStop = Double.NaN;
        boolean rnOrderPresent = false;
        int targetQty = 0;
        for (Order order : orders)
        {
            if (symbol != null && !symbol.equals(order.symbol()))
            {
                continue;
            }
            if (order.isBuy() != targetIsBuy || "MKT".equals(order.orderType()))
            {
                continue;
            }
            if (order.isStop())
            {
                stopQty += order.quantity();
                // Keeps the lowest stop price for a long and the highest for a short, which is the
                // stop farthest from a long or short entry.
                nearestStop = Double.isNaN(nearestStop) ? order.price()
                    : long_ ? Math.min(nearestStop, order.price())
                        : Math.max(nearestStop, order.price());
            }
            else
            {
                targetQty += order.quantity();
                // An exit within 1.5 ticks of the guide counts as the RN order; with tick 0.25
                // that is a 0.375 window.
                if (context.rnEnabled
                    && Math.abs(order.price() - context.rnGuidePrice) <= 1.5 * tick)
                {
                    rnOrderPresent = true;
                }
            }
        }

        List<Alert> advisories = new ArrayList<>();
        // Exactly one stop-coverage line is always added. A flat position with no stops still gets
        // the no-stop alert.
        if (stopQty == 0)
        {
            advisories.add(Alert.createCritical("#eb5050", "\u2715 NO STOP-LOSS ORDER IN"));
        }
        else if (stopQty < qty)
        {
            advisories.add(Alert.createCritical("#e0a030",
                "\u26a0 STOP COVERS ONLY " + stopQty + " of " + qty));
        }
        else if (stopQty > qty)
        {
            // Over-coverage goes through pendingOrdersWarning with kind "Stop", so isStopWarning
            // still recognises it.
            advisories.add(Alert.create("#eb5050",
                pendingOrdersWarning("Stop", stopQty, qty, stopQty - qty, long_),
                Severity.CRITICAL));
        }
        else
        {
            advisories.add(Alert.create(context.okColor, "\u2713 stop in (" + stopQty + ")",
                Severity.OK));
        }

        // Skipped without a plan stop, without any stop, or with a non-positive tick.
        if (context.checkStopPlan && stopQty > 0
            && !Double.isNaN(nearestStop) && !Double.isNaN(context.planStopPrice)
            && tick > 0)
        {
            // Half a tick of slack. For example, a long with plan 100 and tick 0.25 flags a stop
            // below 99.875, so 99.75 is flagged and 99.875 is not.
            boolean pastPlan = long_
                ? nearestStop < context.planStopPrice - 0.5 * tick
                : nearestStop > context.planStopPrice + 0.5 * tick;
            if (pastPlan)
            {
                advisories.add(Alert.create("#e0a030", context.stopPastPlanDetailed
                        ? wideStopMessage(nearestStop, context.planStopPrice, tick, formatter)
                        : "\u26a0 stop past plan by "
                            + formatter.formatPrice(Math.abs(nearestStop - context.planStopPrice))
                            + "pt (" + formatter.formatPriceAt(nearestStop, tick) + " vs plan "
                            + formatter.formatPriceAt(context.planStopPrice, tick) + ")",
                    Severity.CAUTION));
            }
        }

        // A set guide only checks for an order near it; an unset guide consults the solver state
        // and adds status, plan and contract notes.
        if (context.rnEnabled && !Double.isNaN(context.rnGuidePrice) && context.rnGuideSet)
        {
            advisories.add(rnOrderPresent
                ? Alert.create(context.okColor, "\u2713 risk-neutral order in", Severity.OK)
                : Alert.create("#e0a030", "\u26a0 no order at risk-neutral guide "
                    + formatter.formatPriceAt(context.rnGuidePrice, tick), Severity.CAUTION));
        }
        else if (context.rnEnabled && !Double.isNaN(context.rnGuidePrice))
        {
            // Fetched once and reused for the status text and the plan summary.
            RiskNeutralResult state = context.rnStateSupplier.get();
            // Covered but under-stopped is the case riskNeutralMessage suppresses, so it is
            // reported here instead.
            if (state.covered && stopQty < qty)
            {
                advisories.add(Alert.create("#e0a030", rnOrdersWarning(state, stopQty, qty, formatter),
                    Severity.CAUTION));
            }
            else
            {
                advisories.add(Alert.create(state.covered ? context.okColor : "#e0a030",
                    state.statusText(), state.covered ? Severity.OK : Severity.CAUTION));
            }
            if (!state.planSummary().isEmpty())
            {
                advisories.add(Alert.create("#8a93a6", state.planSummary(), Severity.OK));
            }
            String contractsDetail = contractsToRnDetail(context.contractsToRn, qty,
                hasRunnerLeg(context.orderSet));
            if (contractsDetail != null)
            {
                advisories.add(Alert.create("#8a93a6", contractsDetail, Severity.NOTE));
            }
        }

        PlanSummary.Summary orderSet = context.orderSet;
        if (orderSet != null)
        {
            // Only complains when the plan still has pending contracts.
            if (targetQty == 0 && orderSet.pendingContracts() > 0)
            {
                advisories.add(Alert.create("#e0a030", "\u26a0 no target orders in",
                    Severity.CAUTION));
            }
            for (PlanSummary.Leg leg : orderSet.legs)
            {
                // A zero-contract RN leg waiting on stops is hidden.
                if (leg.kind == PlanSummary.LegKind.RN
                    && leg.contracts == 0
                    && leg.status == PlanSummary.LegStatus.RN_NEEDS_STOPS)
                {
                    continue;
                }
                String description = leg.describe();
                // Legs left open by choice are notes; otherwise the leg's own attention flag
                // chooses between CAUTION and OK.
                if (leg.status == PlanSummary.LegStatus.OPEN_BY_CHOICE)
                {
                    advisories.add(Alert.create("#8a93a6", description, Severity.NOTE));
                }
                else if (leg.needsAttention())
                {
                    advisories.add(Alert.create("#e0a030", description, Severity.CAUTION));
                }
                else
                {
                    advisories.add(Alert.create(context.okColor, description, Severity.OK));
                }
            }
        }
        // Exits beyond the open size would reverse the position; for example, 3 exits on 2 open
        // flips it by 1.
        if (targetQty > qty)
        {
            advisories.add(Alert.create("#eb5050",
                pendingOrdersWarning("Exit", targetQty, qty, targetQty - qty, long_),
                Severity.CRITICAL));
        }

        // Entries are counted by a separate pass over orders, so the orders must be iterable more
        // than once.
        int combineQty = entryQtyForSide(orders, context.symbol, context.position);
        if (combineQty > 0)
        {
            int ifAllFill = qty + combineQty;
            int protectedFor = stopQty;
            String side = long_ ? "BUY" : "SELL";
            // Passes long_ as the add side, matching the side entryQtyForSide counted.
            String nearest = nearestPriceSide(orders, context.symbol, context.priceLookup, long_);
            advisories.add(Alert.create("#e0a030",
                "\u26a0 " + side + " " + combineQty
                    + (nearest.isEmpty() ? "" : " " + nearest) + " would ADD \u2014 "
                    + (long_ ? "long " : "short ") + ifAllFill + ", protected for "
                    + protectedFor,
                Severity.CAUTION));
        }
        // Returned read-only, so callers cannot reorder or add to the display list.
        return Collections.unmodifiableList(advisories);
    }
}
