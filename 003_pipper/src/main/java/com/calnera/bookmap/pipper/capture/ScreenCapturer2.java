/*
 * Captures a screen rectangle as a BufferedImage through java.awt.Robot. When an owner
 * configuration is given, it clips the rectangle to that display and picks the widest resolution
 * variant, which on a scaled display is the one with the most device pixels.
 */
package com.calnera.bookmap.pipper.capture;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;

public final class ScreenCapturer2 implements ScreenCapturer {
    @Override
    public BufferedImage capture(Rectangle area, GraphicsConfiguration owner) throws AWTException {
        if (area == null || area.width <= 0 || area.height <= 0) throw new IllegalArgumentException("empty capture rectangle");
        GraphicsDevice device = owner != null ? owner.getDevice() : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        Rectangle captureArea = area;
        if (owner != null) {
            captureArea = area.intersection(owner.getBounds());
            // An empty intersection means the rectangle lies off that display, so the unclipped
            // area is captured instead of failing.
            if (captureArea.width <= 0 || captureArea.height <= 0) captureArea = area;
        }
        Robot screen = new Robot(device);
        MultiResolutionImage variants = screen.createMultiResolutionScreenCapture(captureArea);
        Image best = null;
        for (Image candidate : variants.getResolutionVariants()) {
            if (best == null || candidate.getWidth(null) > best.getWidth(null)) best = candidate;
        }
        // If no variants come back at all, it falls back to a plain single-resolution capture.
        if (best == null) return screen.createScreenCapture(captureArea);
        if (best instanceof BufferedImage) return (BufferedImage) best;
        // getWidth(null) can report -1 while an image is not ready, and BufferedImage rejects
        // sizes below 1, hence the clamp; drawing then copies the variant into an RGB bitmap.
        BufferedImage bitmap = new BufferedImage(Math.max(1, best.getWidth(null)), Math.max(1, best.getHeight(null)), BufferedImage.TYPE_INT_RGB);
        Graphics2D scratch = bitmap.createGraphics();
        try { scratch.drawImage(best, 0, 0, null); } finally { scratch.dispose(); }
        return bitmap;
    }
}
