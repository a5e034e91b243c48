/*
 * Builds the panel that sits above the Stats sections: the caller's filter component on top, then
 * a left-aligned row of theme-coloured check rows. The hover-help toggle is always added. The
 * hand-trades toggle is added only when a callback for it is supplied. Each check row reports its
 * new state through the Consumer it was given. The bar is tagged so that StatsPanel.applyFontSize
 * leaves its fonts alone.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.ui.LabeledCheckRow;
import com.calnera.bookmap.pipper.ui.ThemeColors;

public final class StatsFilterControls {

    private StatsFilterControls() {
    }

    /**
     * Passes a null hand-trades callback, so this variant builds only the hover-help check row.
     * The true default is then never shown.
     */
    public static JComponent buildFilterBar(JComponent ctx, int baseFontSize, Color panelBg,
                                            boolean hoverHelpEnabled, Consumer<Boolean> onHoverHelpChanged) {
        return buildFilterBarWithHandTrades(ctx, baseFontSize, panelBg,
                hoverHelpEnabled, onHoverHelpChanged, true, null);
    }

    public static final String includeHandTradesLabel = "Include trades entered by hand";

    public static JComponent buildFilterBarWithHandTrades(JComponent ctx, int baseFontSize, Color panelBg,
                                                          boolean hoverHelpEnabled, Consumer<Boolean> onHoverHelpChanged,
                                                          boolean includeHandTrades, Consumer<Boolean> onHandTradesChanged) {
        JPanel bar = new JPanel() {
            // Height always follows the current layout, width stays the default preference.
            @Override
            public Dimension getPreferredSize() {
                Dimension preferred = super.getPreferredSize();
                BoxLayout layout = (BoxLayout) getLayout();
                // BoxLayout caches its children's size requirements until invalidateLayout is
                // called. Without this call, a check row that re-wraps to a different height would
                // keep the old bar height.
                layout.invalidateLayout(this);
                return new Dimension(preferred.width, layout.preferredLayoutSize(this).height);
            }
        };
        bar.setName("statsFilterControls");
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setBackground(panelBg);

        ctx.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // The caller's component goes first in the vertical stack. Adding it detaches it from any
        // container that held it before.
        bar.add(ctx);

        Theme theme = Theme.forBackground(panelBg);
        JPanel viewToggles = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        viewToggles.setOpaque(false);
        ThemeColors checkboxColors = new ThemeColors(theme.outline, theme.labelText, theme.thumb,
                theme.thumb, ThemeColors.DEFAULT.accent, theme.hover, theme.outline);
        viewToggles.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // The help text wraps at 24 times the base font size, with a floor of 300. For example,
        // size 14 gives 336, while size 12 gives 288 and is raised to 300.
        int wrapWidth = Math.max(300, 12 * 2 * baseFontSize);
        JComponent hoverHelpToggle = LabeledCheckRow.create(
                "Show card & chart hover help",
                hoverHelpEnabled,
                "Show explanations over Stats cards, charts and analytical results. "
                        + "Filters and buttons keep their own help.",
                wrapWidth,
                onHoverHelpChanged,
                checkboxColors);
        hoverHelpToggle.setName("analyticsContentHoverHelp");
        viewToggles.add(hoverHelpToggle);

        // A null callback leaves this row out entirely, so the hand-trades state cannot be changed
        // from this bar.
        if (onHandTradesChanged != null) {
            JComponent includeHandToggle = LabeledCheckRow.create(
                    includeHandTradesLabel,
                    includeHandTrades,
                    "Trades you added by hand count in Stats. Off: Stats leaves them out. "
                            + "The status line says how many there are.",
                    wrapWidth,
                    onHandTradesChanged,
                    checkboxColors);
            includeHandToggle.setName("statsIncludeHandTrades");
            viewToggles.add(includeHandToggle);
        }

        bar.add(viewToggles);
        // This background, the theme outline colour, replaces the panelBg set earlier.
        bar.setBackground(theme.outline);
        // StatsPanel.applyFontSize skips any component carrying this flag, together with all its
        // children.
        bar.putClientProperty("lab.ownType", Boolean.TRUE);
        ThemeApplier2.apply(viewToggles, theme, baseFontSize);
        return bar;
    }
}
