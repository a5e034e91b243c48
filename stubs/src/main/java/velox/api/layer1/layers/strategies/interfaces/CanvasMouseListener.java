// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.layers.strategies.interfaces;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface CanvasMouseListener {
    int getEventScore(CanvasMouseEvent e);

    void mousePressed(CanvasMouseEvent e);

    void mouseDragged(CanvasMouseEvent e);

    void mouseReleased(CanvasMouseEvent e);

    void mouseMoved(CanvasMouseEvent e);

    void mouseEntered(CanvasMouseEvent e);

    void mouseExited(CanvasMouseEvent e);
}
