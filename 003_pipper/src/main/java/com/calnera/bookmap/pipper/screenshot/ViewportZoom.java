package com.calnera.bookmap.pipper.screenshot;

/**
 * Holds the scale and offsets of an image shown in a viewport, either fitted to it or zoomed and
 * panned by the user.
 */
public final class ViewportZoom {
  /**
   * zoomAt clamps every zoom level into this range.
   */
  public static final double MIN_ZOOM = 0.25;
  public static final double MAX_ZOOM = 8.0;

  private double scale = 1.0;
  private double offsetX;
  private double offsetY;
  /**
   * A new instance starts in fit mode.
   */
  private boolean fitted = true;

  public double getScale() { return scale; }
  public double getOffsetX() { return offsetX; }
  public double getOffsetY() { return offsetY; }
  public boolean isFitted() { return fitted; }

  /** Makes the next display calculate a new uniform fit for the current viewport. */
  public void reset() {
    fitted = true;
    scale = 1.0;
    offsetX = offsetY = 0.0;
  }

  /**
   * Displays the image at 100%, centered when it fits in the viewport or dragged at that scale.
   */
  public void centerImage(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
    fitted = false;
    scale = 1.0;
    // An image larger than the view gets a negative offset here, which clampOffsets then bounds.
    offsetX = (viewWidth - imageWidth) / 2.0;
    offsetY = (viewHeight - imageHeight) / 2.0;
    clampOffsets(viewWidth, viewHeight, imageWidth, imageHeight);
  }

  /** Fits the image to the viewport while in fit mode. */
  public void fitToView(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
    if (!fitted || viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) return;
    // Example: an 800x600 view and a 1600x900 image give min(0.5, 0.667) = 0.5, with offsets 0 and
    // 75.
    scale = Math.min((double) viewWidth / imageWidth, (double) viewHeight / imageHeight);
    if (!Double.isFinite(scale) || scale <= 0) scale = 1.0;
    offsetX = (viewWidth - imageWidth * scale) / 2.0;
    offsetY = (viewHeight - imageHeight * scale) / 2.0;
  }

  /** Multiplies the current zoom around the pointer while preserving the pixel under it. */
  public void zoomAt(double multiplier, double screenX, double screenY,
      int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
    if (!Double.isFinite(multiplier) || multiplier <= 0 || imageWidth <= 0 || imageHeight <= 0) return;
    // This only acts while fitted, so the first zoom starts from the fitted scale rather than 1.0.
    fitToView(viewWidth, viewHeight, imageWidth, imageHeight);
    double previous = scale;
    double next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, previous * multiplier));
    if (!Double.isFinite(next) || previous <= 0) return;
    double ratio = next / previous;
    // Keeps (screen - offset) / scale constant, so the image pixel under the pointer stays put.
    offsetX = screenX - (screenX - offsetX) * ratio;
    offsetY = screenY - (screenY - offsetY) * ratio;
    scale = next;
    fitted = false;
    clampOffsets(viewWidth, viewHeight, imageWidth, imageHeight);
  }

  public void pan(double dx, double dy, int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
    // Panning is ignored in fit mode.
    if (!Double.isFinite(dx) || !Double.isFinite(dy) || fitted) return;
    offsetX += dx;
    offsetY += dy;
    clampOffsets(viewWidth, viewHeight, imageWidth, imageHeight);
  }

  /** Centers an axis the image fits on; otherwise keeps the image covering the viewport on it. */
  private void clampOffsets(int vw, int vh, int iw, int ih) {
    // A scaled size of at least one pixel keeps the centering arithmetic defined for tiny images.
    double w = Math.max(1.0, iw * scale);
    double h = Math.max(1.0, ih * scale);
    // Example: a 1000-wide image in a 600-wide view keeps offsetX between -400 and 0.
    offsetX = w <= vw ? (vw - w) / 2.0 : Math.max(vw - w, Math.min(0.0, offsetX));
    offsetY = h <= vh ? (vh - h) / 2.0 : Math.max(vh - h, Math.min(0.0, offsetY));
    if (!Double.isFinite(offsetX)) offsetX = 0;
    if (!Double.isFinite(offsetY)) offsetY = 0;
  }
}
