/*
 * Paints a JTabbedPane in Theme colors: unselected tabs get the outline fill and a pressed-color
 * frame, while the selected tab gets a gold tint, a gold frame, a two-pixel gold underline and a
 * bold gold title. installDefaults points the basic look's edge colors at the palette, and only
 * the top edge of the content border is drawn. Tab widths are measured against the bold font, so a
 * title never outgrows its tab when selected.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/** Palette-driven tab pane UI. */
public final class PaletteTabbedPaneUI extends BasicTabbedPaneUI {
    private final Theme palette;

    public PaletteTabbedPaneUI(Theme palette) {
        this.palette = palette;
    }

    @Override
    protected void installDefaults() {
        // The basic defaults are installed first and then overwritten; in the other order the
        // basic colors would win.
        super.installDefaults();
        lightHighlight = palette.hover;
        shadow = palette.hover;
        darkShadow = palette.hover;
        focus = palette.accentColor(Theme.Accent.GOLD);
        highlight = palette.hover;
    }

    @Override
    protected boolean shouldRotateTabRuns(int tabPlacement) {
        // Tab rows keep their order when tabs wrap, so selecting a tab in a back row does not move
        // that row next to the content.
        return false;
    }

    @Override
    protected void paintTabBackground(Graphics g, int placement, int tabIndex,
                                       int x, int y, int w, int h, boolean selected) {
        g.setColor(selected ? palette.tint(Theme.Accent.GOLD) : palette.outline);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int placement, int tabIndex,
                                   int x, int y, int w, int h, boolean selected) {
        g.setColor(selected ? palette.accentColor(Theme.Accent.GOLD) : palette.pressed);
        g.drawRect(x, y, w - 1, h - 1);
        if (selected) g.fillRect(x, y + h - 2, w, 2); // active underline in accent
    }

    @Override
    protected void paintText(Graphics g, int placement, Font font, FontMetrics metrics,
                              int tabIndex, String title, Rectangle textRect, boolean selected) {
        Font tabFont = selected ? Fonts.deriveWeight(font, true) : font;
        g.setFont(tabFont);
        // Disabled tabs use the track color whether or not they are selected.
        g.setColor(!tabPane.isEnabledAt(tabIndex) ? palette.track
                : selected ? palette.accentColor(Theme.Accent.GOLD) : palette.thumb);
        // The baseline uses the metrics of the font actually set, which for a selected tab is the
        // bold one rather than the metrics passed in.
        int baseline = textRect.y + g.getFontMetrics(tabFont).getAscent();
        g.drawString(title, textRect.x, baseline);
    }

    @Override
    protected int calculateTabWidth(int placement, int tabIndex, FontMetrics metrics) {
        // Selected tabs paint bold, so the width must also fit the bolded title.
        Font bold = Fonts.deriveWeight(tabPane.getFont(), true);
        int plain = super.calculateTabWidth(placement, tabIndex, metrics);
        // Example: if a title needs a tab 70 wide in plain and 74 in bold, the tab is 74 wide in
        // every state.
        return Math.max(plain, super.calculateTabWidth(placement, tabIndex,
                tabPane.getFontMetrics(bold)));
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int placement,
                                        Rectangle[] rects, int tabIndex,
                                        Rectangle iconRect, Rectangle textRect, boolean selected) {
        // The focus box is drawn only on the selected tab of a focused pane, inset 2 pixels from
        // the tab's top and left.
        if (!tabPane.hasFocus() || !selected) return;
        g.setColor(palette.accentColor(Theme.Accent.GOLD));
        Rectangle rect = rects[tabIndex];
        g.drawRect(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 6);
    }

    @Override
    protected void paintContentBorderTopEdge(Graphics g, int placement, int selectedIndex,
                                              int x, int y, int w, int h) {
        g.setColor(palette.hover);
        g.drawLine(x, y, x + w - 1, y);
    }

    @Override
    protected void paintContentBorderLeftEdge(Graphics g, int placement, int selectedIndex,
                                               int x, int y, int w, int h) { }

    @Override
    protected void paintContentBorderRightEdge(Graphics g, int placement, int selectedIndex,
                                                int x, int y, int w, int h) { }

    @Override
    protected void paintContentBorderBottomEdge(Graphics g, int placement, int selectedIndex,
                                                 int x, int y, int w, int h) { }
}
