/*
 * Decides whether a captured image is blank by sampling a grid of pixels, about 48 per side. It
 * checks whether each color channel stays within a narrow range across the samples. It returns a
 * short problem text, or null when the samples vary.
 */
package com.calnera.bookmap.pipper.capture;

import java.awt.image.BufferedImage;

public final class FrameAnalyzer {

    /**
     * Sets the number of samples per side: the step is the size divided by this, at least 1. A
     * width of 1920 gives a step of 40 and x positions 20, 60 and so on up to 1900, which is 48
     * columns.
     */
    private static final int SAMPLE_STEP = 48;

    /**
     * Largest spread between one channel's minimum and maximum that still counts as uniform.
     */
    private static final int COLOR_TOLERANCE = 2;

    /**
     * A uniform frame whose mean channel value is at or below this counts as black.
     */
    private static final int BLACK_LEVEL = 8;

    private FrameAnalyzer() {
    }

    // Samples a grid of pixels; returns a problem description for blank frames, or null.
    public static String classifyFrame(BufferedImage image) {
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return "empty image";
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int stepX = Math.max(1, width / SAMPLE_STEP);
        int stepY = Math.max(1, height / SAMPLE_STEP);
        int minRed = 255;
        int maxRed = 0;
        int minGreen = 255;
        int maxGreen = 0;
        int minBlue = 255;
        int maxBlue = 0;
        long channelTotal = 0L;
        int samples = 0;
        // Starting at half a step centers the grid. Images narrower or shorter than 96 pixels get
        // a step of 1, so every pixel in that direction is sampled.
        for (int y = stepY / 2; y < height; y += stepY) {
            for (int x = stepX / 2; x < width; x += stepX) {
                // getRGB returns packed ARGB; alpha is ignored.
                int rgb = image.getRGB(x, y);
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                minRed = Math.min(minRed, red);
                maxRed = Math.max(maxRed, red);
                minGreen = Math.min(minGreen, green);
                maxGreen = Math.max(maxGreen, green);
                minBlue = Math.min(minBlue, blue);
                maxBlue = Math.max(maxBlue, blue);
                channelTotal += red + green + blue;
                samples++;
            }
        }
        if (samples == 0) {
            return "empty image";
        }
        boolean uniformColor = maxRed - minRed <= COLOR_TOLERANCE
                && maxGreen - minGreen <= COLOR_TOLERANCE
                && maxBlue - minBlue <= COLOR_TOLERANCE;
        // If any channel spreads beyond the tolerance, the frame has content.
        if (!uniformColor) {
            return null;
        }
        // Mean of all sampled channel values, using integer division. A uniform RGB(5,5,5) frame
        // averages 5 and is black; RGB(30,30,30) is only uniform.
        long averageChannel = channelTotal / (samples * 3L);
        return averageChannel <= BLACK_LEVEL ? "black frame" : "uniform frame";
    }
}
