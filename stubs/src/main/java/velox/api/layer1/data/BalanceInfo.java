// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.data;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class BalanceInfo {
    public String accountId;
    public double balance;
    public double previousDayBalance;
}
