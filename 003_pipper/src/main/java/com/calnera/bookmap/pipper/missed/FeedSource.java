package com.calnera.bookmap.pipper.missed;

public final class FeedSource {

    public static final String LIVE = "live";
    public static final String SIM = "sim";
    public static final String REPLAY = "replay";

    /** The bucket when it is a known source, otherwise the environment, or
     *  "unknown" when neither is set. */
    public static String sourceOf(MissedTrade m) {
        if (m == null) return "unknown";
        if (isKnownSource(m.bucket)) return m.bucket;
        return m.environment == null ? "unknown" : m.environment;
    }

    public static boolean isKnownSource(String s) {
        return LIVE.equals(s) || SIM.equals(s) || REPLAY.equals(s);
    }

    /** True while the replay follows a live feed. */
    private boolean replayFollowsLive;

    /** Replay maps to live while the replay follows a live feed; any other
     *  unknown environment maps to sim. */
    public String resolveSource(String environment) {
        // Example: "replay" while following live gives "live". Null or an unrecognized value gives
        // "sim".
        return REPLAY.equals(environment)
            ? (replayFollowsLive ? LIVE : REPLAY)
            : (isKnownSource(environment) ? environment : SIM);
    }

    public void updateReplayMode(String environment, String playbackMode) {
        // Only a replay environment updates the flag; other environments keep the last value.
        if (REPLAY.equals(environment)) replayFollowsLive = LIVE.equals(playbackMode);
    }
}
