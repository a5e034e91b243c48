/*
 * Declares a rendering contract: mapping a time and price to a pixel, drawing markers and spans
 * into an image, building swatch and label images, and reporting price step and font.
 */
package com.calnera.bookmap.pipper.markup2;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

public interface ChartRenderer {
    int[] toPixel(long time, double price);

    void drawMarker(BufferedImage image, long time, double price, int length, int radius);

    void drawSpan(BufferedImage image, long startTime, long endTime, double price, int length, int weight);

    BufferedImage createSwatch(Color color);

    BufferedImage createLabelImage(String text, Color color);

    double getPriceStep();

    Font getFont();
}
