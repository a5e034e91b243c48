package com.calnera.bookmap.pipper.ui;

import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.plaf.synth.SynthTabbedPaneUI;

/**
 * Tabbed pane whose tab runs are never rotated.
 *
 * <p>{@link #setUI(TabbedPaneUI) setUI} replaces a plain Basic or Synth UI
 * delegate with a subclass that only overrides
 * {@code shouldRotateTabRuns(int)} to return {@code false}; any other
 * delegate is installed unchanged.
 */
public final class NonRotatingTabbedPaneUI extends HoverTips.HoverTabbedPane {

    private static final long serialVersionUID = 1L;

    @Override
    public void setUI(TabbedPaneUI ui) {
        // Every delegate passed to setUI is wrapped here, so a later setUI call cannot bring
        // rotation back for Basic or Synth delegates.
        super.setUI(wrap(ui));
    }

    static TabbedPaneUI wrap(TabbedPaneUI ui) {
        if (ui == null) {
            // Null is passed through so super.setUI behaves as it would without wrapping.
            return null;
        }
        Class<?> uiClass = ui.getClass();
        // Exact class match, not instanceof: a look-and-feel's own subclass keeps its painting and
        // is not replaced by a plain delegate.
        if (uiClass == SynthTabbedPaneUI.class) {
            // A fresh delegate is returned and the one passed in is never installed.
            return new SynthNonRotatingTabbedPaneUI();
        }
        if (uiClass == BasicTabbedPaneUI.class) {
            return new BasicNonRotatingTabbedPaneUI();
        }
        // Subclassed or foreign delegates are left as installed.
        return ui;
    }

    /** True when the UI delegate is one of the non-rotating wrappers. */
    public static boolean isNonRotating(TabbedPaneUI ui) {
        return ui instanceof SynthNonRotatingTabbedPaneUI
                || ui instanceof BasicNonRotatingTabbedPaneUI;
    }

    private static final class SynthNonRotatingTabbedPaneUI extends SynthTabbedPaneUI {
        @Override
        protected boolean shouldRotateTabRuns(int tabPlacement) {
            // Returning false keeps each tab run where it is, instead of moving the selected tab's
            // run next to the content area.
            return false;
        }
    }

    private static final class BasicNonRotatingTabbedPaneUI extends BasicTabbedPaneUI {
        @Override
        protected boolean shouldRotateTabRuns(int tabPlacement) {
            return false;
        }
    }
}
