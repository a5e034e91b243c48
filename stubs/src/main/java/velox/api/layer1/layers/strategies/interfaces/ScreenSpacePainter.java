// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.layers.strategies.interfaces;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface ScreenSpacePainter {
    /** Lowest visible price, in ticks. */
    void onHeatmapPriceBottom(long priceBottom);

    /** Visible price span, in ticks. */
    void onHeatmapPriceHeight(long priceHeight);

    void onHeatmapPixelsBottom(int pixelsBottom);

    void onHeatmapPixelsHeight(int pixelsHeight);

    void onHeatmapPixelsLeft(int pixelsLeft);

    void onHeatmapFullPixelsWidth(int fullPixelsWidth);

    /** Time at the left edge, in nanoseconds. */
    void onHeatmapTimeLeft(long timeLeft);

    void onHeatmapActiveTimeWidth(long activeTimeWidth);

    void onHeatmapFullTimeWidth(long fullTimeWidth);

    void onHeatmapActivePixelsWidth(int activePixelsWidth);

    void onRightOfTimelineLeft(int rightOfTimelineLeft);

    void onRightOfTimelineWidth(int rightOfTimelineWidth);

    void onMoveStart();

    void onMoveEnd();

    void dispose();
}
