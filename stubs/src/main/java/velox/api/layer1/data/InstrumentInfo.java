// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.data;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class InstrumentInfo {
    public final String symbol;
    /** Price of one tick. */
    public final double pips;
    /** Size multiplier of the instrument. */
    public final double multiplier;

    public InstrumentInfo(String symbol, double pips, double multiplier) {
        this.symbol = symbol;
        this.pips = pips;
        this.multiplier = multiplier;
    }
}
