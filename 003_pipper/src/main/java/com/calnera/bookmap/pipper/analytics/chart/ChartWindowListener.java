package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The start's side of {@link AnalyticsPanel2.Listener}: saves the chart scope and compact flag,
 * registers and places the expanded chart window next to the Stats panel, and re-submits the
 * analytics request when the chart controls ask for a refresh.
 */
public final class ChartWindowListener implements AnalyticsPanel2.Listener {

    private final BiConsumer<String, Boolean> settingsSaver;
    private final Consumer<Window> windowRegistrar;
    private final Component anchor;
    private final Runnable refresh;

    public ChartWindowListener(BiConsumer<String, Boolean> settingsSaver,
                               Consumer<Window> windowRegistrar, Component anchor,
                               Runnable refresh) {
        this.settingsSaver = settingsSaver;
        this.windowRegistrar = windowRegistrar;
        this.anchor = anchor;
        this.refresh = refresh;
    }

    @Override
    public void onSettingsChanged(String scopeName, boolean compact) {
        settingsSaver.accept(scopeName, compact);
    }

    @Override
    public void onWindowSized(Window window, Dimension size) {
        window.setSize(size);
        window.setLocationRelativeTo(anchor);
    }

    @Override
    public void onWindowOpened(Window window) {
        if (windowRegistrar != null) {
            windowRegistrar.accept(window);
        }
    }

    @Override
    public void onRefresh() {
        refresh.run();
    }
}
