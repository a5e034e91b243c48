// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.layers.strategies.interfaces;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public enum MouseModuleScore {
    NONE(0), GRAPH_LAYERS_MODULES_MAX(100);

    /** The listener with the highest score gets the mouse. */
    public final int score;

    MouseModuleScore(int score) {
        this.score = score;
    }
}
