package com.calnera.bookmap.pipper.help;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import com.calnera.bookmap.pipper.help.GuideStage.StageHighlight;

/**
 * Everything the guided tour needs from the application in order to find its windows and elements.
 */
public interface GuideHost {

    // ---- Window names, shared between the host and the tour. ----
    String TAB_HUD = "hud";
    /**
     * TAB_SETTINGS and SETTINGS_WINDOW hold the same string, so the value alone cannot tell a tab
     * name from a window name.
     */
    String TAB_SETTINGS = "settings";
    String TAB_JOURNAL = "journal";

    String SETTINGS_WINDOW = "settings";
    String JOURNAL_TABS_KEY = "journal-tabs";

    // ---- Geometry. ----

    /** Bounds of the HUD dialog in screen coordinates, or null by default. */
    default Rectangle getHudBounds() {
        return null;
    }

    default void setHudBounds(Rectangle bounds) {
    }

    default void selectTab(String tabName) {
    }

    /** Bounds of the named host tab, or null by default. */
    default Rectangle getTabBounds(String tabName) {
        return null;
    }

    default JTabbedPane getTabbedPane() {
        return null;
    }

    /**
     * Defaults to false, which makes StageBuilder skip stage 20.
     */
    default boolean isHudReady() {
        return false;
    }

    /** Whether the Stats tab exists, is enabled and contains the analytics chart. */
    default boolean hasStatsTab() {
        // With no tabbed pane this answers false rather than throwing; StageBuilder then skips
        // stages 14 and 21.
        JTabbedPane pane = getTabbedPane();
        if (pane == null) {
            return false;
        }
        int index = pane.indexOfTab("Stats");
        // The index test must come first: indexOfTab returns -1 when no tab is titled "Stats", and
        // isEnabledAt and getComponentAt throw for -1.
        return index >= 0 && pane.isEnabledAt(index)
            && findChartComponent(pane.getComponentAt(index)) != null;
    }

    /**
     * The chart's screen bounds, or null when it is missing, not showing, or has not been laid out.
     */
    default Rectangle getChartBounds() {
        // Searches the whole tabbed pane, not only the Stats tab; a null pane gives null.
        Component chart = findChartComponent(getTabbedPane());
        // getLocationOnScreen throws unless the component is showing, so this check must precede
        // it; a zero width or height means it has not been laid out yet.
        if (chart == null || !chart.isShowing() || chart.getWidth() <= 0 || chart.getHeight() <= 0) {
            return null;
        }
        return new Rectangle(chart.getLocationOnScreen(), chart.getSize());
    }

    /** Depth-first search for the component named "analyticsVisualCharts". */
    static Component findChartComponent(Component component) {
        // The first match in child order wins; the name match is exact, and components with a null
        // name never match.
        if (component == null) {
            return null;
        }
        if ("analyticsVisualCharts".equals(component.getName())) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = findChartComponent(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- Named windows. ----

    boolean isWindowOpen(String name);

    void setWindowOpen(String name, boolean open);

    Rectangle getWindowBounds(String name);

    Dimension getWindowSize(String name);

    default Dimension getMinimumSize(String name) {
        return null;
    }

    default void hideWindow(String name) {
    }

    void setWindowBounds(String name, Rectangle bounds);

    // ---- Settings. ----

    String getSetting(String key);

    void setSetting(String key, String value);

    // ---- Readiness. ----

    boolean isTradeOpen();

    boolean isFeatureAvailable(ReadoutMode feature);

    // ---- Journal. ----

    Path getJournalPath();

    void flushSettings();

    Rectangle getMainBounds();

    Rectangle getDialogBounds();

    default void focusWindow(String name) {
    }

    Rectangle getStageBounds(StageHighlight highlight);

    Dimension measurePanel(JDialog dialog, JPanel panel);

    void showComponent(Component component);

    String resolveText(String key);

    void addCloseAction(Runnable action);

    void closeGuide();

    // ---- Application-owned state. ----

    default void resetGuide() {
    }

    default boolean isCompact() {
        return false;
    }

    default void setCompact(boolean compact) {
    }

    default boolean isSpeechOn() {
        return false;
    }

    default boolean isTiltOn() {
        return false;
    }

    default boolean isMarkupOn() {
        return false;
    }

    default void openTradeLog() {
    }

    default void openSettings() {
    }

    default boolean hasExtendedAccess() {
        return false;
    }

    boolean isLicensed();

    int getTradeCount();

    void setStage(int stageIndex);

    void setProgress(int completedSteps);

    void setGuideVisible(boolean visible);
}
