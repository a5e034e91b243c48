// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.data;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class OrderInfoUpdate {
    public String orderId;
    public String instrumentAlias;
    public boolean isBuy;
    public OrderType type;
    public double stopPrice;
    public double limitPrice;
    public int filled;
    public int unfilled;
    public OrderStatus status;
    /** True for an order of a simulated (practice) account. */
    public boolean isSimulated;
}
