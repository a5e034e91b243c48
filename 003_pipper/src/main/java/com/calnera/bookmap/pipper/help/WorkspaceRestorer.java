/*
 * Puts a captured workspace back after Help or the guide has changed it, through a GuideHost.
 * While the guide is running, listeners on the host's tabbed pane record the journal tab the user
 * last picked by click or selection change, and ignore the switch that setJournalTab makes itself.
 * restore runs once: it detaches those listeners, leaves compact mode, opens settings, applies the
 * snapshot's visibility, bounds and tab settings when asked to, and hides the guide. Failures from
 * each step are collected, so later steps still run, and they are thrown together at the end.
 */
package com.calnera.bookmap.pipper.help;

import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Restores a captured workspace once, remembering the journal tab the user
 * last picked while the workspace was changed.
 */
public final class WorkspaceRestorer {
    private final GuideHost host;
    private JTabbedPane tabbedPane;
    /**
     * Set only while setJournalTab changes the setting, so that programmatic switch is not
     * recorded as the user's pick.
     */
    private boolean suppressTracking;
    /**
     * The user's last journal-tab pick; restore substitutes it for the captured journal-tabs value
     * and then clears it.
     */
    private String selectedTitle;

    private final ChangeListener selectionListener = event -> trackSelection();

    /**
     * Also catches a click on a tab that is already selected, which fires no change event.
     */
    private final MouseAdapter mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent event) {
            JTabbedPane pane = tabbedPane;
            if (pane != null && !suppressTracking && SwingUtilities.isLeftMouseButton(event)) {
                int index = pane.indexAtLocation(event.getX(), event.getY());
                if (index >= 0 && pane.isEnabledAt(index)) selectedTitle = pane.getTitleAt(index);
            }
        }
    };

    /**
     * Drops the listeners once the pane becomes undisplayable, so a disposed pane is not kept
     * registered.
     */
    private final HierarchyListener hierarchyListener = event -> {
        if ((event.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
                && tabbedPane != null && !tabbedPane.isDisplayable()) {
            detachTabs();
        }
    };

    /**
     * Never cleared in this class, so after the first restore both setJournalTab and attachTabs
     * return at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public WorkspaceRestorer(GuideHost host) {
        if (host == null) {
            throw new IllegalArgumentException("host");
        }
        this.host = host;
    }

    public void setJournalTab(String targetTitle) {
        if (running.get()) {
            return;
        }
        // Attached first, so user picks after this switch are tracked.
        attachTabs();
        suppressTracking = true;
        try {
            host.setSetting("journal-tabs", targetTitle);
        } finally {
            suppressTracking = false;
        }
    }

    /**
     * Only moves the listeners when the host returns a different pane; a null pane leaves nothing
     * attached.
     */
    public void attachTabs() {
        if (running.get()) return;
        JTabbedPane pane = host.getTabbedPane();
        if (pane != tabbedPane) { detachTabs(); tabbedPane = pane;
            if (pane != null) { pane.addChangeListener(selectionListener); pane.addMouseListener(mouseListener);
                pane.addHierarchyListener(hierarchyListener); } }
    }

    private void trackSelection() {
        if (suppressTracking || tabbedPane == null || tabbedPane.getSelectedIndex() < 0) return;
        selectedTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
    }

    private void detachTabs() {
        JTabbedPane pane = tabbedPane; tabbedPane = null;
        if (pane != null) { pane.removeChangeListener(selectionListener); pane.removeMouseListener(mouseListener);
            pane.removeHierarchyListener(hierarchyListener); }
    }

    /**
     * Restores a workspace. The window states, bounds and settings of the
     * workspace are applied only when it is non-null and {@code opensGuide} is
     * true. Runs at most once; later calls return {@code false}.
     */
    public boolean restore(WorkspaceState workspace, boolean opensGuide) {
        // The compare-and-set lets only one caller pass, even if restore is called again while a
        // restore is under way.
        if (!running.compareAndSet(false, true)) {
            return false;
        }

        List<Throwable> failures = new ArrayList<>();
        // Detaching first freezes selectedTitle, so tab changes made while restoring are not
        // tracked.
        runSafely(failures, this::detachTabs);
        runSafely(failures, () -> host.setCompact(false));
        runSafely(failures, host::openSettings);

        if (workspace == null || !opensGuide) {
            // Nothing to apply: only hide the guide.
            runSafely(failures, () -> host.setGuideVisible(false));
            selectedTitle = null;
            throwFailures(failures);
            return true;
        }

        try {
            for (Map.Entry<String, Boolean> visibility : workspace.getPanelVisibility().entrySet()) {
                // Applied in order: visibility, then bounds, then tab settings; each entry runs on
                // its own, so one failure does not stop the rest.
                runSafely(failures, () -> host.setWindowOpen(visibility.getKey(), visibility.getValue()));
            }
            for (Map.Entry<String, Rectangle> bounds : workspace.getPanelBounds().entrySet()) {
                // A panel captured with null bounds is hidden rather than moved.
                runSafely(failures, bounds.getValue() == null
                        ? () -> host.hideWindow(bounds.getKey())
                        : () -> host.setWindowBounds(bounds.getKey(), bounds.getValue()));
            }
            for (Map.Entry<String, String> title : workspace.getTabTitles().entrySet()) {
                // Only the journal-tabs key takes the user's pick, e.g. picking "Trades" during
                // the guide restores "Trades" instead of the captured title.
                runSafely(failures, () -> host.setSetting(title.getKey(),
                        "journal-tabs".equals(title.getKey()) && selectedTitle != null
                                ? selectedTitle : title.getValue()));
            }
        } finally {
            // Runs even if reading the workspace throws, so the guide is still hidden and the pick
            // is cleared.
            selectedTitle = null;
            runSafely(failures, () -> host.setGuideVisible(false));
        }
        throwFailures(failures);
        return true;
    }

    public boolean isRestoring() { return running.get(); }

    private static void runSafely(List<Throwable> failures, Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            failures.add(error);
        }
    }

    /**
     * Wraps every collected error as a suppressed exception of one IllegalStateException whose
     * message gives the count.
     */
    private static void throwFailures(List<Throwable> failures) {
        if (failures.isEmpty()) return;
        IllegalStateException failure = new IllegalStateException(
                "workspace restoration completed with " + failures.size() + " failure(s)");
        for (Throwable error : failures) failure.addSuppressed(error);
        throw failure;
    }
}
