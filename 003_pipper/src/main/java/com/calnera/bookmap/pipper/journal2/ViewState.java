/*
 * Captures the Trade Log's view from the given components and later pushes it back: two tab
 * selections, the stats section, the review and analytics panels' own opaque states, the
 * calendar's selected day and mode, and the vertical scroll value of every named scroll pane under
 * a top container. Any component passed as null is stored as -1 or null and skipped again on
 * restore. Restore applies each panel step on its own guard, then queues the scroll pass for later
 * on the event thread.
 */
package com.calnera.bookmap.pipper.journal2;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsPanel2;
import com.calnera.bookmap.pipper.analytics.chart.StatsPanel;
import com.calnera.bookmap.pipper.journal.DayJournalTab;
import com.calnera.bookmap.pipper.whatif.WhatIfPanel2;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Immutable snapshot of the Trade Log's view state: selected tabs, panel states and the scroll
 * positions of named scroll panes, so the view can be put back.
 */
public final class ViewState {
    private final int tabIndex;
    private final int secondaryTabIndex;
    private final StatsPanel.Section layoutState;
    /**
     * Opaque state from the review panel, handed back unchanged to restoreSnapshot; the same holds
     * for panelState and the analytics panel.
     */
    private final Object reviewState;
    private final Object panelState;
    /**
     * Despite their names, filterKey holds the calendar's selected day and filterValue its
     * selected mode.
     */
    private final String filterKey;
    private final String filterValue;
    /**
     * Keyed by component name, so unnamed panes are never recorded, and if two panes share a name
     * the one visited last in the depth-first walk wins.
     */
    private final Map<String, Integer> scrollPositions;

    private ViewState(int tabIndex, int secondaryTabIndex, StatsPanel.Section layoutState,
            Object reviewState,
            String filterKey, String filterValue, Map<String, Integer> scrollPositions,
            Object panelState) {
        this.tabIndex = tabIndex;
        this.secondaryTabIndex = secondaryTabIndex;
        this.layoutState = layoutState;
        this.reviewState = reviewState;
        this.filterKey = filterKey;
        this.filterValue = filterValue;
        this.scrollPositions = scrollPositions;
        this.panelState = panelState;
    }

    public static ViewState snapshot(Container top, JTabbedPane tabs, JTabbedPane secondary,
            StatsPanel layout, WhatIfPanel2 review, DayJournalTab calendar,
            AnalyticsPanel2 analytics) {
        Map<String, Integer> scroll = new HashMap<String, Integer>();
        captureScrollPositions(top, scroll);
        return new ViewState(tabs == null ? -1 : tabs.getSelectedIndex(),
                secondary == null ? -1 : secondary.getSelectedIndex(),
                layout == null ? null : layout.getSection(),
                review == null ? null : review.saveSnapshot(),
                calendar == null ? null : calendar.getSelectedDay(),
                calendar == null ? null : calendar.getSelectedMode(),
                scroll,
                analytics == null ? null : analytics.saveState());
    }

    public void restore(Container top, JTabbedPane tabs, JTabbedPane secondary, StatsPanel layout,
            WhatIfPanel2 review, DayJournalTab calendar, AnalyticsPanel2 analytics) {
        // Each step is best-effort; one failure does not stop the others.
        if (tabs != null && tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
            // The bounds check skips stale indices: -1 when no pane or selection existed, or for
            // example index 4 when only 3 tabs remain.
            runSafely(() -> tabs.setSelectedIndex(tabIndex));
        }
        if (secondary != null && secondaryTabIndex >= 0 && secondaryTabIndex < secondary.getTabCount()) {
            runSafely(() -> secondary.setSelectedIndex(secondaryTabIndex));
        }
        if (layout != null && layoutState != null) {
            runSafely(() -> layout.showSection(layoutState));
        }
        if (review != null && reviewState != null) {
            runSafely(() -> review.restoreSnapshot(reviewState));
        }
        // Only the day decides whether the calendar is restored; the mode is passed even when
        // null.
        if (calendar != null && filterKey != null) {
            runSafely(() -> calendar.selectDayInMode(filterKey, filterValue));
        }
        if (analytics != null && panelState != null) {
            runSafely(() -> analytics.restoreState(panelState));
        }
        // Deferred so the scroll pass runs after events queued by the selections above; validate
        // first so scroll bars reflect the new layout before values are set, since a scroll bar
        // clamps values to its current range.
        SwingUtilities.invokeLater(() -> {
            if (top == null) {
                return;
            }
            top.validate();
            restoreScrollPositions(top);
        });
    }

    /** Runs one restore step; a failure is logged and does not stop the rest. */
    private static void runSafely(Runnable selection) {
        try {
            selection.run();
        } catch (Throwable solos) {
            System.err.println("[Pipper] the Trade Log view could not be put back: "
                    + solos);
        }
    }

    private static void captureScrollPositions(Component component, Map<String, Integer> positions) {
        // The pane itself is recorded before its children are walked, so named panes nested inside
        // it are captured too.
        if (component instanceof JScrollPane && component.getName() != null) {
            positions.put(component.getName(), ((JScrollPane) component).getVerticalScrollBar().getValue());
        }
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (Component child : children) {
                captureScrollPositions(child, positions);
            }
        }
    }

    private void restoreScrollPositions(Component component) {
        // Panes without a saved entry keep their current position.
        if (component instanceof JScrollPane && component.getName() != null && scrollPositions.containsKey(component.getName())) {
            ((JScrollPane) component).getVerticalScrollBar().setValue(scrollPositions.get(component.getName()));
        }
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (Component child : children) {
                restoreScrollPositions(child);
            }
        }
    }
}
