/*
 * Computes a taller preferred height for a label whose text renders as HTML by laying out its HTML
 * view at the width the label actually gets, so wrapped lines are counted, and paints FillMarkers
 * on top of the normal label paint. Plain-text labels keep the standard size.
 */
package com.calnera.bookmap.pipper.hud;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.text.View;

public final class HtmlAwareLabel extends JLabel {

    public HtmlAwareLabel() {
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension base = super.getPreferredSize();
        final Object view = this.getClientProperty("html");
        if (!(view instanceof View)) {
            return base;
        }
        final Container parent = this.getParent();
        // The parent's width is used first, because the label's own width may still be zero before
        // the first layout; if both are zero, contentWidth is not positive and the base size is
        // returned.
        final int viewWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth() : this.getWidth();
        final Insets in = this.getInsets();
        final int contentWidth = viewWidth - in.left - in.right;
        if (contentWidth <= 0) {
            return base;
        }
        final View htmlView = (View) view;
        // Fixing the view width with height 0 makes the view wrap to that width. For example, a
        // parent 200 wide with insets of 4 left and 4 right gives 192, and a span of 37.2 with
        // insets of 2 top and 2 bottom gives 38 + 4 = 42.
        htmlView.setSize(contentWidth, 0.0F);
        final int htmlHeight = (int) Math.ceil(htmlView.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom;
        return new Dimension(base.width, Math.max(base.height, htmlHeight));
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        FillMarkers.paintMarkers(this, g);
    }
}
