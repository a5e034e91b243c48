// Stand-in for the host program: not the real host, only what lets the add-ons run here.
package velox.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import velox.api.layer1.Layer1ApiDataAdapter;
import velox.api.layer1.Layer1ApiTradingAdapter;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.StatusInfo;

/**
 * Stand-in for the host's price feed, order ticket and account: trade prints at given prices,
 * market, stop and limit orders filled from those prices, and the position and balance that
 * follow. Every change goes to the add-on as the host's trading and data events.
 */
public final class OrderTicket {
    /** The account's balance before the first fill. */
    static final double START_BALANCE = 50_000;
    static final String ACCOUNT = "standin";

    /** A working order. */
    private record Working(String id, boolean buy, OrderType type, double price, int size) {
    }

    private final String alias;
    private final double pips;
    private final double multiplier;
    private final Supplier<List<Object>> listeners;
    private final List<Working> working = new ArrayList<>();
    private int nextOrder = 1;
    private int nextExecution = 1;
    private double last = Double.NaN;
    private int position;
    private double average;
    private double realized;
    /** The account choice: a simulated (practice) account, else a live one. */
    public volatile boolean simulated;

    OrderTicket(String alias, double pips, double multiplier, Supplier<List<Object>> listeners) {
        this.alias = alias;
        this.pips = pips;
        this.multiplier = multiplier;
        this.listeners = listeners;
    }

    /** The last printed price, NaN before the first print. */
    public synchronized double last() {
        return last;
    }

    public synchronized int position() {
        return position;
    }

    /** A trade print at a price: sent to the add-on in ticks, then fills the orders it reaches. */
    public synchronized void print(double price, int size) {
        last = price;
        for (Object l : listeners.get()) {
            if (l instanceof Layer1ApiDataAdapter data) data.onTrade(alias, price / pips, size);
        }
        for (Working w : new ArrayList<>(working)) {
            boolean reached = switch (w.type) {
                case STP -> w.buy ? price >= w.price : price <= w.price;
                case LMT -> w.buy ? price <= w.price : price >= w.price;
                default -> true;
            };
            if (reached) fill(w, w.type == OrderType.LMT ? w.price : price);
        }
        status();
    }

    /** A market order: fills at the last price, or is rejected before the first print. */
    public synchronized String market(boolean buy, int size) {
        Working w = new Working("O" + nextOrder++, buy, OrderType.MKT, last, size);
        if (Double.isNaN(last)) {
            update(w, OrderStatus.REJECTED, 0);
            return w.id;
        }
        update(w, OrderStatus.WORKING, 0);
        fill(w, last);
        return w.id;
    }

    /** A stop (STP) or limit (LMT) order at a price; it works until a print reaches it. */
    public synchronized String place(boolean buy, OrderType type, double price, int size) {
        Working w = new Working("O" + nextOrder++, buy, type, price, size);
        working.add(w);
        update(w, OrderStatus.WORKING, 0);
        return w.id;
    }

    /** Cancels every working order. */
    public synchronized void cancelAll() {
        for (Working w : new ArrayList<>(working)) {
            working.remove(w);
            update(w, OrderStatus.CANCELLED, 0);
        }
    }

    private void fill(Working w, double price) {
        working.remove(w);
        update(w, OrderStatus.FILLED, w.size);
        ExecutionInfo e = new ExecutionInfo();
        e.orderId = w.id;
        e.executionId = "E" + nextExecution++;
        e.size = w.size;
        e.price = price;
        e.time = System.currentTimeMillis();
        for (Object l : listeners.get()) {
            if (l instanceof Layer1ApiTradingAdapter t) t.onOrderExecuted(e);
        }
        int signed = w.buy ? w.size : -w.size;
        if (position == 0 || Integer.signum(position) == Integer.signum(signed)) {
            average = (average * Math.abs(position) + price * w.size) / (Math.abs(position) + w.size);
        } else {
            int closed = Math.min(w.size, Math.abs(position));
            realized += closed * (price - average) * Integer.signum(position) * multiplier;
            if (w.size > closed) average = price;
        }
        position += signed;
        if (position == 0) average = 0;
        status();
        BalanceInfo b = new BalanceInfo();
        b.accountId = ACCOUNT;
        b.previousDayBalance = START_BALANCE;
        b.balance = START_BALANCE + realized;
        for (Object l : listeners.get()) {
            if (l instanceof Layer1ApiTradingAdapter t) t.onBalance(b);
        }
    }

    private void update(Working w, OrderStatus status, int filled) {
        OrderInfoUpdate u = new OrderInfoUpdate();
        u.orderId = w.id;
        u.instrumentAlias = alias;
        u.isBuy = w.buy;
        u.type = w.type;
        u.stopPrice = w.type == OrderType.STP ? w.price : Double.NaN;
        u.limitPrice = w.type == OrderType.LMT ? w.price : Double.NaN;
        u.filled = filled;
        u.unfilled = w.size - filled;
        u.status = status;
        u.isSimulated = simulated;
        for (Object l : listeners.get()) {
            if (l instanceof Layer1ApiTradingAdapter t) t.onOrderUpdated(u);
        }
    }

    private void status() {
        StatusInfo s = new StatusInfo();
        s.instrumentAlias = alias;
        s.accountId = ACCOUNT;
        s.position = position;
        for (Object l : listeners.get()) {
            if (l instanceof Layer1ApiTradingAdapter t) t.onStatus(s);
        }
    }
}
