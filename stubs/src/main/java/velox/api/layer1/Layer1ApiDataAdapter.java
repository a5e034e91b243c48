// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface Layer1ApiDataAdapter {
    /** A trade print: price in ticks (price / pip size), size in contracts. */
    default void onTrade(String alias, double price, int size) {
    }
}
