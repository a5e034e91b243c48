/*
 * Tracks, per instrument alias, the stop and target orders that sit on the side opposite the
 * instrument's isBuy flag. It fills that state from three sources: layer1 order updates, position
 * updates and lists of OrderRequest. All state lives in an InstrumentState per alias, and every
 * public method synchronizes on the tracker. Order changes set each order's active, resting and
 * cancelled flags, record stop and target moves, and feed a FloorEstimator.EventRecorder.
 * protectOrders freezes an instrument so that only protected ids keep updating until
 * releaseProtectedOrders runs. closeInstrument removes the state and returns a Snapshot of the
 * best stop, the sorted target levels and the move summary, from which a risk ratio can be
 * computed.
 */
package com.calnera.bookmap.pipper.exit2;

import com.calnera.bookmap.pipper.markup2.TradeEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;

public final class StopTargetTracker {
    /**
     * Tolerance for price equality, used by differs, indexOfPrice and the risk ratio checks.
     */
    private static final double PRICE_EPSILON = 1e-9;
    /**
     * Cap on stored moves; addMove drops the oldest entries beyond it.
     */
    private static final int MAX_HISTORY = 256;
    /**
     * Caps tracked orders per instrument, and also seenIds and protectedIds; when either id set
     * overflows, the whole instrument is dropped.
     */
    static final int MAX_ORDERS = 256;
    /**
     * Cap on the number of entries in stopPrices.
     */
    static final int MAX_LEVELS = 64;

    /**
     * Keyed by instrument alias and guarded by this tracker's monitor.
     */
    private final Map<String, InstrumentState> instruments = new HashMap<>();

    /**
     * Replaces any existing state for the alias outright; seeded orders start protected and the
     * instrument starts synced. A null alias is ignored.
     */
    public synchronized void addInstrument(String alias, boolean isBuy, List<OrderRequest> orders, boolean seeded) {
        if (alias == null) return;
        InstrumentState state = new InstrumentState(isBuy);
        state.synced = seeded;
        applyOrders(state, orders, seeded);
        recomputeStopPrices(state);
        instruments.put(alias, state);
    }

    /**
     * Passes userBid as false, so limit updates are never filtered for being user bids.
     */
    public synchronized void onOrderUpdate(OrderInfoUpdate update, boolean automaticSignal, long time) {
        applyOrderUpdate(update, automaticSignal, false, time);
    }

    /**
     * An automatic update makes the order active with an open quantity; a non-automatic one marks
     * it resting with zero open quantity and stamps when it started resting.
     */
    public synchronized void applyOrderUpdate(OrderInfoUpdate update, boolean automaticSignal, boolean userBid, long time) {
        if (update == null || update.orderId == null || update.instrumentAlias == null) return;
        InstrumentState state = instruments.get(update.instrumentAlias);
        if (state == null) return;

        // String.valueOf turns a null type into "null", which matches neither prefix, so the
        // update is then dropped by the type check.
        String type = String.valueOf(update.type);
        boolean isStop = type.startsWith("STP");
        boolean isLimit = type.startsWith("LMT");
        // While frozen, stop and limit updates for unprotected ids are only remembered. The first
        // new id that arrives once 256 are held drops the instrument entirely.
        if (state.frozen && !state.protectedIds.contains(update.orderId)) {
            if (isStop || isLimit) {
                if (!state.seenIds.contains(update.orderId) && state.seenIds.size() >= MAX_ORDERS) {
                    instruments.remove(update.instrumentAlias);
                } else {
                    state.seenIds.add(update.orderId);
                }
            }
            return;
        }
        // Ids remembered while frozen stay ignored for good, even after release.
        if (state.seenIds.contains(update.orderId)) return;

        OrderState order = state.orders.get(update.orderId);
        // A stop update takes its stopPrice and a limit update its limitPrice; the other field is
        // ignored.
        double price = isStop ? update.stopPrice : update.limitPrice;
        // Drops same-side orders, types other than stop or limit, and limit updates flagged as
        // user bids.
        if (!sideMatches(state, update.isBuy) || (!isStop && !isLimit) || (isLimit && userBid)) return;
        // A non-positive or non-finite price drops the update for an unknown order; a known order
        // keeps its previous price.
        if (!isValidPrice(price)) {
            if (order == null) return;
            price = order.price;
        }

        StopMove pending = null;
        StopMove summary = null;
        // A new order is treated as replacing the single resting order of its class when the
        // update is automatic and the instrument is synced. Example: a resting stop at 100 and a
        // new stop at 101 yield a STOP move 100>101.
        if (order == null) {
            OrderState single = automaticSignal && state.synced
                    ? findSingleCandidate(state, isStop)
                    : null;
            // Runs after findSingleCandidate, because it cancels that candidate. Once cancelled,
            // those resting orders become eviction candidates for the next line.
            if (automaticSignal) flagStaleOrders(state, isStop);
            // When the map is full and nothing can be evicted, the update is discarded.
            if (!evictOneOrder(state)) return;

            order = new OrderState(isStop, price);
            order.isProtected = state.synced;
            state.orders.put(update.orderId, order);
            if (single != null && differs(single.price, price)) {
                pending = new StopMove(update.orderId, isStop ? "STOP" : "TARGET", single.price, price, time);
                // Only synced instruments add the move to the summary list; the pending move still
                // goes to the event book.
                if (state.synced) summary = pending;
            }
        } else {
            // A resting order that becomes active again cancels the other resting orders of its
            // class and un-cancels itself.
            if (automaticSignal && order.isResting) {
                flagStaleOrders(state, isStop);
                order.isCancelled = false;
            }
            if (differs(order.price, price)) {
                pending = new StopMove(update.orderId, isStop ? "STOP" : "TARGET", order.price, price, time);
                // Moves of unprotected orders reach the book but not the summary.
                if (state.synced && order.isProtected) summary = pending;
            }
            order.isStop = isStop;
            order.price = price;
            // Protection is granted after the move check, so the move that first activates an
            // unprotected order is not summarised.
            if (state.synced && !order.isProtected && automaticSignal) order.isProtected = true;
        }

        // Negative counts are clamped to zero, and maxQuantity only grows. Example: filled 2 and
        // unfilled 3 give 5.
        int quantity = Math.max(0, update.filled) + Math.max(0, update.unfilled);
        if (quantity > 0) order.maxQuantity = Math.max(order.maxQuantity, quantity);
        int executed = Math.max(0, update.filled);
        order.filledQuantity = Math.max(order.filledQuantity, executed);
        // Takes the larger of the reported fill and the fills credited by position updates.
        // Example: max 5, filled 2, executed 3, unfilled 3 gives min(3, 5-3) = 2. Non-automatic
        // updates always set 0.
        int visibleFilled = Math.max(order.filledQuantity, order.executedQuantity);
        order.openQuantity = automaticSignal
                ? Math.min(Math.max(0, update.unfilled), Math.max(0, order.maxQuantity - visibleFilled))
                : 0;
        // Set from the latest status each time, so a later non-FILLED status clears it.
        order.isFilled = update.status == OrderStatus.FILLED;
        // The first non-automatic time is kept across repeated resting updates; an automatic
        // update resets it to 0.
        if (!automaticSignal && order.restingSince == 0) order.restingSince = time;
        else if (automaticSignal) order.restingSince = 0;
        order.isResting = !automaticSignal;
        order.isActive = automaticSignal;
        order.status = update.status;

        if (summary != null) addMove(state, summary);
        // Stop prices are recomputed after the order changes, so buildPositions and the recorder
        // see the new state.
        recomputeStopPrices(state);
        if (pending != null) {
            state.book.recordUpdate(pending.kind + "_MOVE", pending.timestamp,
                    pending.fromPrice, pending.toPrice,
                    state.position, state.averageCost, state.unrealized, state.markPrice,
                    buildPositions(state));
        }
    }

    /**
     * Re-applies the current order list, credits filledDelta to the triggering order, records the
     * position change and logs it to the event book.
     */
    public synchronized void onPositionUpdate(String alias, long time, String source, String orderId,
                                              int filledDelta, String cause, double fill, int previousSize,
                                              int size, double avgPrice, double unrealized, double markPrice,
                                              List<OrderRequest> orders) {
        InstrumentState state = instruments.get(alias);
        if (state == null) return;
        // Every listed order becomes active and working before the fill is credited.
        applyOrders(state, orders, state.synced);
        recomputeStopPrices(state);
        OrderState trigger = state.orders.get(orderId);
        // A fill is credited only to a known, active order. Example: max 3, filled 0, executed 1
        // then 2 gives open 0, so the order turns inactive, resting and FILLED.
        if (trigger != null && trigger.isActive && filledDelta > 0) {
            trigger.executedQuantity += filledDelta;
            trigger.openQuantity = Math.max(0, trigger.maxQuantity - Math.max(trigger.filledQuantity, trigger.executedQuantity));
            if (trigger.openQuantity == 0) {
                trigger.isActive = false;
                trigger.status = OrderStatus.FILLED;
                trigger.isResting = true;
            }
        }
        // Only a size decrease stores cause and time; closeInstrument later compares a stop's
        // restingSince against that time. Negative sizes count as 0.
        if (Math.max(0, size) < Math.max(0, previousSize)) {
            state.lastReason = cause;
            state.timeLimit = time;
        }
        state.position = Math.max(0, size);
        state.averageCost = avgPrice;
        state.unrealized = unrealized;
        state.markPrice = markPrice;
        state.book.recordOrder(time, source, cause, fill, Math.max(0, previousSize), Math.max(0, size),
                avgPrice, unrealized, markPrice, markPrice, buildPositions(state));
    }

    /**
     * Keeps ENTRY and SIZE_CHANGE events that raised the size, as {to - from, price}. Example:
     * from 1 to 3 at 100 gives {2, 100}. An unknown alias gives an empty list.
     */
    public synchronized List<double[]> getMoveDeltas(String alias) {
        List<double[]> deltas = new ArrayList<>();
        InstrumentState state = alias == null ? null : instruments.get(alias);
        if (state == null) return deltas;
        for (FloorEstimator.ProtectionEvent event : state.book.getEvents()) {
            boolean protect = "ENTRY".equals(event.automaticClass) || "SIZE_CHANGE".equals(event.automaticClass);
            if (protect && event.to > event.from) deltas.add(new double[] { event.to - event.from, event.price });
        }
        return deltas;
    }

    /**
     * Returns the recorder's event list, or an empty immutable list for an unknown alias.
     */
    public synchronized List<FloorEstimator.ProtectionEvent> getHistory(String alias) {
        InstrumentState state = alias == null ? null : instruments.get(alias);
        return state == null ? Collections.emptyList() : state.book.getEvents();
    }

    /**
     * Clears moves and unprotects every order, then re-applies the list so that only listed orders
     * end up protected. fairValue becomes the current best stop, which is NaN when none is active.
     */
    public synchronized void syncOrders(String alias, List<OrderRequest> orders) {
        InstrumentState state = instruments.get(alias);
        if (state == null) return;
        state.synced = true;
        state.moves.clear();
        for (OrderState order : state.orders.values()) order.isProtected = false;
        applyOrders(state, orders, true);
        state.fairValue = bestPrice(state);
        recomputeStopPrices(state);
    }

    /**
     * NaN until the instrument is synced.
     */
    public synchronized double getFairValue(String alias) {
        InstrumentState state = alias == null ? null : instruments.get(alias);
        return state == null || !state.synced ? Double.NaN : state.fairValue;
    }

    /**
     * Moves merged back to their starting price are not counted.
     */
    public synchronized int countActiveMoves(String alias) {
        InstrumentState state = alias == null ? null : instruments.get(alias);
        if (state == null || !state.synced) return 0;
        int count = 0;
        for (StopMove move : state.moves) {
            if (differs(move.fromPrice, move.toPrice)) count++;
        }
        return count;
    }

    /**
     * Removes the instrument and returns Snapshot.EMPTY if it was unknown. The final list, minus
     * ids seen while frozen, forms the base. Tracked filled orders are added to it. Resting,
     * uncancelled orders are added only when the final list has no order of their class.
     */
    public synchronized Snapshot closeInstrument(String alias, List<OrderRequest> finalOrders) {
        InstrumentState state = instruments.remove(alias);
        if (state == null) return Snapshot.EMPTY;

        Map<String, OrderState> snapshot = new LinkedHashMap<>();
        boolean stopSeen = false;
        boolean targetSeen = false;
        if (finalOrders != null) {
            for (OrderRequest order : finalOrders) {
                if (isValidOrder(state, order) && !state.seenIds.contains(order.orderId)) {
                    OrderState retained = new OrderState(order.isStop, order.price);
                    OrderState current = state.orders.get(order.orderId);
                    // Uses the larger of the requested quantity and the tracked maximum, or 1 for
                    // an untracked order.
                    retained.maxQuantity = Math.max(order.quantity, current == null ? 1 : current.maxQuantity);
                    snapshot.put(order.orderId, retained);
                    if (order.isStop) stopSeen = true;
                    else targetSeen = true;
                }
            }
        }
        for (Map.Entry<String, OrderState> entry : state.orders.entrySet()) {
            OrderState order = entry.getValue();
            boolean retainsMissingClass = order.isResting && !order.isCancelled && (order.isStop ? !stopSeen : !targetSeen);
            if ((order.isFilled || retainsMissingClass) && !snapshot.containsKey(entry.getKey())) snapshot.put(entry.getKey(), order);
        }

        double best = Double.NaN;
        int totalQuantity = 0;
        boolean stopFilled = false;
        long restingSince = 0;
        List<Double> prices = new ArrayList<>();
        List<Integer> quantities = new ArrayList<>();
        // Stops collapse into one best price and a total quantity: lowest for a buy instrument,
        // highest for a sell one. Targets are grouped by price within PRICE_EPSILON, summing their
        // quantities.
        for (OrderState order : snapshot.values()) {
            if (order.isStop) {
                stopFilled |= order.isFilled;
                restingSince = Math.max(restingSince, order.restingSince);
                best = !isValidPrice(best) ? order.price : state.isBuy ? Math.min(best, order.price) : Math.max(best, order.price);
                totalQuantity += order.maxQuantity;
                continue;
            }

            int index = indexOfPrice(prices, order.price);
            if (index < 0) {
                prices.add(order.price);
                quantities.add(order.maxQuantity);
            } else {
                quantities.set(index, quantities.get(index) + order.maxQuantity);
            }
        }

        List<Integer> distancePermutation = new ArrayList<>();
        for (int i = 0; i < prices.size(); i++) distancePermutation.add(i);
        // Sorts target levels ascending for a buy instrument and descending otherwise. Example:
        // isBuy with prices [105, 102] gives [102, 105].
        Collections.sort(distancePermutation, (a, b) -> (state.isBuy
                        ? Comparator.<Double>naturalOrder()
                        : Comparator.<Double>reverseOrder())
                .compare(prices.get(a), prices.get(b)));
        // Both arrays stay null when there are no targets.
        double[] levelPrices = prices.isEmpty() ? null : new double[prices.size()];
        int[] levelQuantities = prices.isEmpty() ? null : new int[prices.size()];
        for (int i = 0; i < distancePermutation.size(); i++) {
            int source = distancePermutation.get(i);
            levelPrices[i] = prices.get(source);
            levelQuantities[i] = quantities.get(source);
        }

        // True only when there is a valid best stop, no stop is in the final list, and no stop
        // filled. A stop must also have started resting at or before the last size decrease, whose
        // reason was not RESTING_LIMIT.
        boolean limitFill = isValidPrice(best)
                && !stopSeen
                && !stopFilled
                && restingSince > 0
                && restingSince <= state.timeLimit
                && !"RESTING_LIMIT".equals(state.lastReason);
        // Passes the best stop as averagePrice, the summed stop quantity as totalVolume, and
        // lastBest and stopPrices as captured by recomputeStopPrices.
        return new Snapshot(true, best, totalQuantity, levelPrices, levelQuantities,
                formatMoves(state.moves), state.book.toJson(), state.lastBest, state.stopPrices,
                state.synced ? state.fairValue : Double.NaN, limitFill);
    }

    public synchronized void removeInstrument(String alias) {
        if (alias != null) instruments.remove(alias);
    }

    public synchronized void clear() {
        instruments.clear();
    }

    synchronized int getOrderCount(String alias) {
        InstrumentState state = instruments.get(alias);
        return state == null ? 0 : state.orders.size();
    }

    /**
     * Replaces the protected set with the valid listed ids and freezes the instrument. When a
     * valid order arrives while 256 ids are already held, the instrument is removed instead and
     * never frozen. A null list freezes with nothing protected.
     */
    public synchronized void protectOrders(String alias, List<OrderRequest> orders) {
        InstrumentState state = instruments.get(alias);
        if (state == null) return;
        state.protectedIds.clear();
        if (orders != null) {
            for (OrderRequest order : orders) {
                if (isValidOrder(state, order)) {
                    if (state.protectedIds.size() >= MAX_ORDERS) {
                        instruments.remove(alias);
                        return;
                    }
                    state.protectedIds.add(order.orderId);
                }
            }
        }
        state.frozen = true;
    }

    /**
     * Cancels and unprotects every unfilled protected order, then re-applies only listed orders
     * whose ids were protected, which reactivates them. Protected orders missing from the list
     * stay cancelled. Afterwards the set is emptied and the freeze lifted.
     */
    public synchronized void releaseProtectedOrders(String alias, List<OrderRequest> orders) {
        InstrumentState state = instruments.get(alias);
        if (state == null) return;
        List<OrderRequest> retained = new ArrayList<>();
        if (orders != null) {
            for (OrderRequest order : orders) if (state.protectedIds.contains(order.orderId)) retained.add(order);
        }
        for (Map.Entry<String, OrderState> entry : state.orders.entrySet()) {
            if (state.protectedIds.contains(entry.getKey()) && !entry.getValue().isFilled) {
                entry.getValue().isCancelled = true;
                entry.getValue().isProtected = false;
            }
        }
        applyOrders(state, retained, state.synced);
        state.protectedIds.clear();
        state.frozen = false;
    }

    /**
     * Counts the signals left after TradeEvents merges those parsed from the name.
     */
    public static int countSymbolMatches(String eventName) {
        return TradeEvents.mergeSignals(TradeEvents.parseSignals(eventName)).size();
    }

    /**
     * Upserts each valid order as active, working, non-resting and uncancelled, with protection
     * set from open. Example: quantity 2, visible fill 1 and max 1 give max 3 and open min(2, 2) =
     * 2.
     */
    private static void applyOrders(InstrumentState state, List<OrderRequest> orders, boolean open) {
        if (orders == null) return;
        for (OrderRequest order : orders) {
            if (!isValidOrder(state, order)) continue;
            OrderState item = state.orders.get(order.orderId);
            if (item == null) {
                // New orders are skipped when the map is full and nothing can be evicted.
                if (!evictOneOrder(state)) continue;
                item = new OrderState(order.isStop, order.price);
                state.orders.put(order.orderId, item);
            } else {
                item.isStop = order.isStop;
                item.price = order.price;
            }
            int visibleFilled = Math.max(item.filledQuantity, item.executedQuantity);
            item.maxQuantity = Math.max(item.maxQuantity, order.quantity + visibleFilled);
            item.openQuantity = Math.min(order.quantity, Math.max(0, item.maxQuantity - visibleFilled));
            item.isProtected = open;
            item.isResting = false;
            item.isCancelled = false;
            item.restingSince = 0;
            item.isActive = true;
            item.status = OrderStatus.WORKING;
        }
    }

    /**
     * fairValue is filled in once the instrument is synced. lastBest and stopPrices are captured
     * only at the first call with a valid best stop; later calls return early. Each active stop
     * contributes its price once per open unit, at least once, up to 64 entries. Example: stop 100
     * with open 2 and stop 99 with open 0 give [100, 100, 99].
     */
    private static void recomputeStopPrices(InstrumentState state) {
        double current = bestPrice(state);
        if (!isValidPrice(current)) return;
        if (state.synced && !isValidPrice(state.fairValue)) state.fairValue = current;
        if (isValidPrice(state.lastBest)) return;
        state.lastBest = current;

        List<Double> prices = new ArrayList<>();
        for (OrderState order : state.orders.values()) {
            if (!isActiveStop(order)) continue;
            for (int i = 0, n = Math.max(1, order.openQuantity); i < n && prices.size() < MAX_LEVELS; i++) {
                prices.add(order.price);
            }
        }
        state.stopPrices = new double[prices.size()];
        for (int i = 0; i < prices.size(); i++) state.stopPrices[i] = prices.get(i);
    }

    private static boolean isActiveStop(OrderState order) {
        return order.isStop && order.isActive && !order.isResting && !order.isCancelled && isValidPrice(order.price);
    }

    /**
     * Lowest active stop for a buy instrument, highest for a sell one; NaN when none is active.
     */
    private static double bestPrice(InstrumentState state) {
        double result = Double.NaN;
        for (OrderState order : state.orders.values()) {
            if (!isActiveStop(order)) continue;
            result = !isValidPrice(result) ? order.price : state.isBuy ? Math.min(result, order.price) : Math.max(result, order.price);
        }
        return result;
    }

    /**
     * Lists uncancelled stops with their open quantity, or 0 when inactive.
     */
    private static List<FloorEstimator.WorkingOrder> buildPositions(InstrumentState state) {
        List<FloorEstimator.WorkingOrder> result = new ArrayList<>();
        for (OrderState order : state.orders.values()) {
            if (order.isStop && !order.isCancelled) {
                result.add(new FloorEstimator.WorkingOrder(order.price, order.isActive ? order.openQuantity : 0, order.status));
            }
        }
        return result;
    }

    /**
     * Requires the opposite side, a stop or limit type, no limit flagged as market, and a valid
     * price.
     */
    private static boolean isValidOrder(InstrumentState state, OrderRequest order) {
        return order != null && order.orderId != null && sideMatches(state, order.isBuy) &&
                (order.isStop || order.isLimit) && (!order.isLimit || !order.isMarket) && isValidPrice(order.price);
    }

    /**
     * True when the order's side differs from the instrument's.
     */
    private static boolean sideMatches(InstrumentState state, boolean updateIsBuy) {
        return updateIsBuy != state.isBuy;
    }

    /**
     * Valid prices are finite and strictly positive.
     */
    private static boolean isValidPrice(double price) {
        return Double.isFinite(price) && price > 0;
    }

    private static boolean differs(double first, double second) {
        return Math.abs(first - second) > PRICE_EPSILON;
    }

    /**
     * Only the latest move is a merge candidate, and the merged move keeps the earliest from
     * price. Example: 100>101 at 0 and 101>102 at 2000 become 100>102 at 2000.
     */
    private static void addMove(InstrumentState state, StopMove move) {
        int last = state.moves.size() - 1;
        if (last >= 0) {
            StopMove previous = state.moves.get(last);
            // Consecutive moves of the same order within three seconds are merged into one.
            if (previous.orderId.equals(move.orderId) && previous.kind.equals(move.kind) &&
                    move.timestamp >= previous.timestamp && move.timestamp - previous.timestamp <= 3_000) {
                state.moves.set(last, new StopMove(move.orderId, move.kind, previous.fromPrice, move.toPrice, move.timestamp));
                return;
            }
        }
        state.moves.add(move);
        while (state.moves.size() > MAX_HISTORY) state.moves.remove(0);
    }

    /**
     * Cancels every resting, unfilled order of the given class.
     */
    private static void flagStaleOrders(InstrumentState state, boolean isStop) {
        for (OrderState order : state.orders.values()) {
            if (order.isStop == isStop && order.isResting && !order.isFilled) order.isCancelled = true;
        }
    }

    /**
     * Returns the only resting, unfilled, uncancelled order of the class, or null when there are
     * none or several.
     */
    private static OrderState findSingleCandidate(InstrumentState state, boolean isStop) {
        OrderState candidate = null;
        for (OrderState order : state.orders.values()) {
            if (order.isStop == isStop && order.isResting && !order.isFilled && !order.isCancelled) {
                if (candidate != null) return null;
                candidate = order;
            }
        }
        return candidate;
    }

    /**
     * Returns true at once while below the cap. Otherwise it removes the first resting, cancelled,
     * unfilled order in insertion order, or returns false when there is none.
     */
    private static boolean evictOneOrder(InstrumentState state) {
        if (state.orders.size() < MAX_ORDERS) return true;
        for (Iterator<Map.Entry<String, OrderState>> iterator = state.orders.entrySet().iterator(); iterator.hasNext();) {
            OrderState order = iterator.next().getValue();
            if (order.isResting && order.isCancelled && !order.isFilled) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the moves as KIND:from>to@timestamp separated by ';', skipping moves with no price
     * change. Example: STOP:100>101.5@2000. Returns null when nothing remains.
     */
    private static String formatMoves(List<StopMove> moves) {
        if (moves.isEmpty()) return null;
        StringBuilder builder = new StringBuilder(64);
        for (StopMove move : moves) {
            if (!differs(move.fromPrice, move.toPrice)) continue;
            if (builder.length() > 0) builder.append(';');
            builder.append(move.kind).append(':').append(formatPrice(move.fromPrice))
                    .append('>').append(formatPrice(move.toPrice)).append('@').append(move.timestamp);
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * Returns the first index within PRICE_EPSILON of the value, or -1.
     */
    private static int indexOfPrice(List<Double> prices, double value) {
        for (int i = 0; i < prices.size(); i++) if (!differs(prices.get(i), value)) return i;
        return -1;
    }

    /**
     * Whole values print without a fraction. Example: 100.0 gives "100" and 100.25 gives "100.25";
     * NaN falls through to Double.toString.
     */
    private static String formatPrice(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * The shorter constructors default isMarket to false and quantity to 1; quantity is clamped to
     * at least 1.
     */
    public static final class OrderRequest {
        public final String orderId;
        public final boolean isBuy;
        public final boolean isStop;
        public final boolean isLimit;
        public final boolean isMarket;
        public final double price;
        public final int quantity;

        public OrderRequest(String orderId, boolean isBuy, boolean isStop, boolean isLimit, double price) {
            this(orderId, isBuy, isStop, isLimit, false, price, 1);
        }

        public OrderRequest(String orderId, boolean isBuy, boolean isStop, boolean isLimit, boolean isMarket, double price) {
            this(orderId, isBuy, isStop, isLimit, isMarket, price, 1);
        }

        public OrderRequest(String orderId, boolean isBuy, boolean isStop, boolean isLimit, boolean isMarket, double price, int quantity) {
            this.orderId = orderId;
            this.isBuy = isBuy;
            this.isStop = isStop;
            this.isLimit = isLimit;
            this.isMarket = isMarket;
            this.price = price;
            this.quantity = Math.max(1, quantity);
        }
    }

    /**
     * Result of closeInstrument; stopPrices is copied on entry and on each getter call.
     */
    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(false, Double.NaN, 0,
                null, null, null, null);
        public final boolean valid;
        public final double averagePrice;
        private final int totalVolume;
        public final double[] levelPrices;
        private final int[] levelQuantities;
        public final String movesSummary;
        public final String positionSummary;
        public final double bestPrice;
        private final double[] stopPrices;
        public final double fairValue;
        public final boolean restingLimit;

        Snapshot(boolean valid, double averagePrice, int totalVolume, double[] prices,
                 int[] quantities, String movesSummary, String positionSummary) {
            this(valid, averagePrice, totalVolume, prices, quantities, movesSummary,
                    positionSummary, Double.NaN, null, Double.NaN, false);
        }

        Snapshot(boolean valid, double averagePrice, int totalVolume, double[] prices,
                 int[] quantities, String movesSummary, String positionSummary,
                 double bestPrice, double[] stopPrices, double fairValue, boolean restingLimit) {
            this.bestPrice = bestPrice;
            this.stopPrices = stopPrices == null ? null : stopPrices.clone();
            this.fairValue = fairValue;
            this.restingLimit = restingLimit;
            this.valid = valid;
            this.averagePrice = averagePrice;
            this.totalVolume = totalVolume;
            this.levelPrices = prices;
            this.levelQuantities = quantities;
            this.movesSummary = movesSummary;
            this.positionSummary = positionSummary;
        }

        public double[] getStopPrices() {
            return stopPrices == null ? null : stopPrices.clone();
        }

        public int[] getLevelSizes() {
            return levelQuantities == null ? null : levelQuantities.clone();
        }

        /**
         * Divides the quantity-weighted mean distance from stopPrice to the target levels by the
         * distance between stopPrice and averagePrice. A long needs averagePrice < stopPrice <
         * every level, and level quantities must sum exactly to exitSize. Example: long, average
         * 98, stop 100, levels 104x1 and 106x1, exit 2 gives 5 / 2 = 2.5.
         */
        public double computeRiskRatio(double stopPrice, boolean isLong, int exitSize) {
            if (!valid || !isValidPrice(stopPrice) || !isValidPrice(averagePrice) || exitSize <= 0
                    || totalVolume < exitSize || levelPrices == null || levelQuantities == null
                    || levelPrices.length != levelQuantities.length) {
                return Double.NaN;
            }
            if ((isLong && averagePrice >= stopPrice - PRICE_EPSILON)
                    || (!isLong && averagePrice <= stopPrice + PRICE_EPSILON)) return Double.NaN;

            double averageTarget = 0;
            int selectedVolume = 0;
            double side = isLong ? 1.0 : -1.0;
            for (int i = 0; i < levelPrices.length; i++) {
                int quantity = levelQuantities[i];
                if (!isValidPrice(levelPrices[i]) || quantity <= 0) return Double.NaN;
                double distance = side * (levelPrices[i] - stopPrice);
                if (distance <= PRICE_EPSILON) return Double.NaN;
                averageTarget += distance * quantity;
                selectedVolume += quantity;
            }
            if (selectedVolume != exitSize) return Double.NaN;
            averageTarget /= exitSize;
            double risk = Math.abs(stopPrice - averagePrice);
            return risk > PRICE_EPSILON ? averageTarget / risk : Double.NaN;
        }
    }

    /**
     * maxQuantity is the largest total seen; filledQuantity comes from order updates and
     * executedQuantity from position fills; restingSince is 0 while not resting.
     */
    private static final class OrderState {
        boolean isStop;
        double price;
        boolean isProtected;
        boolean isFilled;
        boolean isResting;
        boolean isCancelled;
        boolean isActive;
        OrderStatus status;
        int maxQuantity = 1;
        int openQuantity = 1;
        int filledQuantity;
        int executedQuantity;
        long restingSince;

        OrderState(boolean isStop, double price) {
            this.isStop = isStop;
            this.price = price;
        }
    }

    /**
     * kind is STOP or TARGET; fromPrice survives merges in addMove.
     */
    private static final class StopMove {
        final String orderId;
        final String kind;
        final double fromPrice;
        final double toPrice;
        final long timestamp;

        StopMove(String orderId, String kind, double fromPrice, double toPrice, long timestamp) {
            this.orderId = orderId;
            this.kind = kind;
            this.fromPrice = fromPrice;
            this.toPrice = toPrice;
            this.timestamp = timestamp;
        }
    }

    /**
     * isBuy is the instrument's side; tracked orders are on the other side.
     */
    private static final class InstrumentState {
        final boolean isBuy;
        final Map<String, OrderState> orders = new LinkedHashMap<>();
        final List<StopMove> moves = new ArrayList<>();
        final Set<String> protectedIds = new HashSet<>();
        /**
         * Ids met while frozen without protection; they are ignored from then on.
         */
        final Set<String> seenIds = new HashSet<>();
        final FloorEstimator.EventRecorder book;
        int position;
        double averageCost;
        double unrealized;
        double markPrice;
        boolean synced;
        boolean frozen;
        /**
         * Captured once by recomputeStopPrices, together with stopPrices.
         */
        double lastBest = Double.NaN;
        double fairValue = Double.NaN;
        double[] stopPrices;
        String lastReason;
        /**
         * Time of the last size decrease, paired with lastReason.
         */
        long timeLimit;

        InstrumentState(boolean isBuy) {
            this.isBuy = isBuy;
            this.book = new FloorEstimator.EventRecorder(isBuy);
        }
    }
}
