// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.common;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public final class RunModeHelper {
    private static volatile Boolean live;

    private RunModeHelper() {
    }

    /** Sets the run mode: true for live trading, false for replay; null leaves it unknown. */
    public static void setLive(Boolean isLive) {
        live = isLive;
    }

    public static boolean isSet() {
        return live != null;
    }

    public static Boolean isLive() {
        return live;
    }
}
