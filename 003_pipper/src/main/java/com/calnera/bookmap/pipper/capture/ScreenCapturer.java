/*
 * Grabs a screen region as an image for a graphics configuration; may throw AWTException.
 */
package com.calnera.bookmap.pipper.capture;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public interface ScreenCapturer{
  BufferedImage capture(Rectangle bounds,GraphicsConfiguration configuration)throws AWTException;
}
