package com.calnera.bookmap.pipper.capture;

import java.awt.Component;
import java.awt.Window;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Finds the chart to capture among the chart components the host has shown, by instrument
 * alias; the capture area setting ("chart" or "window") picks the bounds.
 */
public final class ComponentChartLocator implements CaptureManager.ChartLocator {

    private final Map<String, Component> charts = new ConcurrentHashMap<>();
    private final Supplier<String> captureArea;
    private volatile Component last;

    /** @param captureArea the capture area setting, "chart" or "window" */
    public ComponentChartLocator(Supplier<String> captureArea) {
        this.captureArea = captureArea;
    }

    /** Records the chart component shown for an alias. */
    public void put(String alias, Component chart) {
        charts.put(alias, chart);
        last = chart;
    }

    @Override
    public Component componentFor(String pairKey) {
        return pairKey == null ? null : charts.get(pairKey);
    }

    @Override
    public Component defaultComponent() {
        return last;
    }

    @Override
    public boolean isFallbackAllowed() {
        return true;
    }

    @Override
    public Component boundsComponentFor(Component target, boolean fallbackUsed) {
        Window window = "window".equals(captureArea.get()) ? SwingUtilities.getWindowAncestor(target) : null;
        return window != null ? window : target;
    }
}
