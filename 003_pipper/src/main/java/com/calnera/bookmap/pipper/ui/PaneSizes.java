package com.calnera.bookmap.pipper.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * Content-driven sizing for the Pipper dialogs. The caller hands in
 * content extents as raw pixels, so no component needs to be realized
 * for {@link #preferredSize}.
 */
public final class PaneSizes {

    /** Number of line heights added below the tab area. */
    public static final int TAB_SPACING = 6;

    /** Outer margin added to both width and height. */
    private static final int MARGIN = 24;

    private PaneSizes() {
    }

    /**
     * Content-derived dialog size: width from the longest content line
     * plus a vertical scrollbar width and margin, height from tab area,
     * six line-height units of tab spacing, and margin; capped by the
     * owner bounds when they are positive.
     *
     * @param contentWidth longest content line in pixels
     * @param tabAreaHeight tab header height in pixels
     * @param lineHeight single line height in pixels
     * @param scrollBarWidth vertical scrollbar width in pixels (0 if none)
     * @param ownerBounds owner/screen bounds to cap to; {@code null} = uncapped
     */
    public static Dimension preferredSize(int contentWidth,
                                          int tabAreaHeight,
                                          int lineHeight,
                                          int scrollBarWidth,
                                          Rectangle ownerBounds) {
        // Negative inputs are clamped. For example, content 400 with a 17 px scrollbar gives 400 +
        // 17 + 24 = 441.
        int width = Math.max(1, contentWidth) + Math.max(0, scrollBarWidth) + MARGIN;
        // For example, a 30 px tab area with 16 px lines gives 30 + 6 * 16 + 24 = 150.
        int height = Math.max(1, tabAreaHeight) + TAB_SPACING * Math.max(1, lineHeight) + MARGIN;
        // Bounds with a zero or negative side are ignored. The cap only shrinks the size, with no
        // lower bound applied afterwards.
        if (ownerBounds != null && ownerBounds.width > 0 && ownerBounds.height > 0) {
            width = Math.min(width, ownerBounds.width);
            height = Math.min(height, ownerBounds.height);
        }
        return new Dimension(width, height);
    }

    /**
     * Derives the tab height from the real tab geometry: the lowest tab
     * bottom edge reported by the pane's UI, falling back to two line
     * heights plus 8 px when none is available. The scrollbar width comes
     * from {@code UIManager "ScrollBar.width"}, defaulting to 17.
     */
    public static Dimension tabbedPaneSize(JTabbedPane tabbed,
                                           int contentWidth,
                                           Rectangle ownerBounds) {
        int tabAreaHeight = 0;
        // The UI may throw for a pane not yet laid out. Any failure falls back to the line-height
        // estimate below.
        try {
            for (int i = 0; i < tabbed.getTabCount(); i++) {
                Rectangle r = tabbed.getUI().getTabBounds(tabbed, i);
                if (r != null) {
                    // Bottom edge of the tab. Taking the maximum covers tabs wrapped into several
                    // runs.
                    tabAreaHeight = Math.max(tabAreaHeight, r.y + r.height);
                }
            }
        } catch (RuntimeException defensive) {
            tabAreaHeight = 0;
        }
        int lineHeight = tabbed.getFontMetrics(tabbed.getFont()).getHeight();
        if (tabAreaHeight <= 0) {
            // For example, 16 px lines give 16 * 2 + 8 = 40.
            tabAreaHeight = lineHeight * 2 + 8;
        }
        Object lafWidth = UIManager.get("ScrollBar.width");
        // A missing or non-Integer look-and-feel value falls back to 17.
        int scrollBarWidth = lafWidth instanceof Integer ? (Integer) lafWidth : 17;
        return preferredSize(contentWidth, tabAreaHeight, lineHeight, scrollBarWidth, ownerBounds);
    }
}
