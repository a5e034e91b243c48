// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.layers.strategies.interfaces;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface ScreenSpaceCanvasFactory {
    /** The chart areas a canvas can cover. */
    enum ScreenSpaceCanvasType {
        HEATMAP
    }

    ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type);
}
