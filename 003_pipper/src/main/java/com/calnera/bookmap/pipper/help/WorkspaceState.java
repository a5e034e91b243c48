/*
 * Holds a snapshot of the workspace for WorkspaceRestorer: which named panels were open, their
 * bounds, the values of the tab settings, an outer window rectangle and a flag. capture reads
 * these from a GuideHost for the fixed panel and tab-setting names. The constructor copies every
 * map and rectangle into unmodifiable insertion-ordered maps, so later changes to the caller's
 * inputs do not reach the snapshot.
 */
package com.calnera.bookmap.pipper.help;

import java.util.Collections;
import java.util.Map;

/** Immutable workspace snapshot for Help-triggered, non-destructive restoration. */
public final class WorkspaceState {
    private final Map<String, Boolean> panelVisibility;
    private final Map<String, java.awt.Rectangle> panelBounds;
    /**
     * Panels whose open state and bounds capture records, in this order.
     */
    public static final String[] PANEL_NAMES = {"hud", "settings", "journal"};
    /**
     * Setting keys whose values capture stores as tab titles.
     */
    public static final String[] TAB_PANELS = {"settings", "journal-tabs"};
    private final Map<String, String> tabTitles;
    private final java.awt.Rectangle windowBounds;
    private final boolean completeRestore;

    public WorkspaceState(Map<String, Boolean> visible,
                          Map<String, java.awt.Rectangle> bounds,
                          Map<String, String> tabs,
                          java.awt.Rectangle windowBounds) {
        // completeRestore defaults to false.
        this(visible, bounds, tabs, windowBounds, false);
    }

    public WorkspaceState(Map<String, Boolean> visible,
                          Map<String, java.awt.Rectangle> bounds,
                          Map<String, String> tabs,
                          java.awt.Rectangle windowBounds,
                          boolean completeRestore) {
        // Null maps are not accepted; copying them throws NullPointerException.
        this.panelVisibility = copyVisibility(visible);
        this.panelBounds = copyBounds(bounds);
        this.tabTitles = copyTabTitles(tabs);
        this.windowBounds = copyRectangle(windowBounds);
        this.completeRestore = completeRestore;
    }

    public static WorkspaceState capture(GuideHost host, java.awt.Rectangle windowBounds) {
        if (host == null) throw new IllegalArgumentException("host");
        Map<String, Boolean> visible = new java.util.LinkedHashMap<>();
        Map<String, java.awt.Rectangle> bounds = new java.util.LinkedHashMap<>();
        for (String panel : PANEL_NAMES) {
            visible.put(panel, host.isWindowOpen(panel));
            bounds.put(panel, host.getWindowBounds(panel));
        }
        Map<String, String> tabs = new java.util.LinkedHashMap<>();
        for (String panel : TAB_PANELS) tabs.put(panel, host.getSetting(panel));
        // The host's isCompact() value is stored as completeRestore.
        return new WorkspaceState(visible, bounds, tabs, windowBounds, host.isCompact());
    }

    public Map<String, Boolean> getPanelVisibility() {
        // Already unmodifiable, so it is returned without copying.
        return panelVisibility;
    }

    public Map<String, java.awt.Rectangle> getPanelBounds() {
        // Returns a fresh copy with new rectangles on each call, so callers cannot alter the
        // snapshot's bounds.
        return copyBounds(panelBounds);
    }

    public Map<String, String> getTabTitles() {
        return tabTitles;
    }

    public java.awt.Rectangle getWindowBounds() {
        return copyRectangle(windowBounds);
    }
    public boolean isCompleteRestore() { return completeRestore; }

    private static java.awt.Rectangle copyRectangle(java.awt.Rectangle bounds) {
        // Null stays null, and restore reads a null panel bound as a request to hide that window.
        return bounds == null ? null : new java.awt.Rectangle(bounds);
    }

    private static Map<String, Boolean> copyVisibility(Map<String, Boolean> values) {
        return Collections.unmodifiableMap(new java.util.LinkedHashMap<>(values));
    }

    private static Map<String, String> copyTabTitles(Map<String, String> values) {
        Map<String, String> copy = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null setting value is stored as an empty string.
            copy.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return Collections.unmodifiableMap(copy);
    }

    private static Map<String, java.awt.Rectangle> copyBounds(Map<String, java.awt.Rectangle> values) {
        Map<String, java.awt.Rectangle> copy = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, java.awt.Rectangle> entry : values.entrySet()) {
            copy.put(entry.getKey(), copyRectangle(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }
}
