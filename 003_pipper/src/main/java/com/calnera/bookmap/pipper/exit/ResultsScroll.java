package com.calnera.bookmap.pipper.exit;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

public final class ResultsScroll {

    private ResultsScroll() {
    }

    /** Returns the scroll pane that hosts the results label. */
    public static JScrollPane scrollPaneFor(JLabel resultsLabel) {
        return com.calnera.bookmap.pipper.hud.ScrollPanes.wrapLabel(resultsLabel);
    }

    /**
     * Sizes the results scroll pane to its content, capped by the usable
     * screen area left after the frame's own chrome, re-packs the frame when
     * its size differs from its preferred size and finally clamps the frame
     * onto that area.
     *
     * <p>A scroll bar's thickness is added on the other axis when the content
     * overflows the cap on one axis.
     *
     * @param frame        the results window
     * @param resultsLabel the scroll-wrapped trade/history content
     */
    public static void fitScrollToFrame(javax.swing.JFrame frame, javax.swing.JLabel resultsLabel) {
        if (frame == null || resultsLabel == null) {
            return;
        }
        javax.swing.JScrollPane scroll = (javax.swing.JScrollPane)
                javax.swing.SwingUtilities.getAncestorOfClass(
                        javax.swing.JScrollPane.class, resultsLabel);
        if (scroll == null) {
            // The fitting below needs the label to sit inside a scroll pane such as the one from
            // scrollPaneFor.
            throw new IllegalStateException("Results label has no scroll owner");
        }
        // The viewport takes the label's background so space around a smaller label does not show
        // another color.
        scroll.getViewport().setBackground(resultsLabel.getBackground());

        java.awt.Rectangle usable = com.calnera.bookmap.pipper.ui.WindowBounds.usableScreenArea(
                frame, frame.getBounds());
        // Clearing the cap set by an earlier call lets getPreferredSize report the content's own
        // size again.
        scroll.setPreferredSize(null);
        java.awt.Dimension optimal = scroll.getPreferredSize();
        java.awt.Dimension fp = frame.getPreferredSize();
        // Chrome is everything in the frame except the scroll content, floored at 0 so the caps
        // below never grow from a negative value.
        int chromeW = Math.max(0, fp.width - optimal.width);
        int chromeH = Math.max(0, fp.height - optimal.height);

        int width = optimal.width;
        int height = optimal.height;

        int maxW = Math.max(1, usable.width - chromeW);
        int maxH = Math.max(1, usable.height - chromeH);

        // The vertical check runs first because adding that bar's width can push the width past
        // maxW, which in turn needs a horizontal bar.
        if (height > maxH) {
            width += scroll.getVerticalScrollBar().getPreferredSize().width;
        }
        if (width > maxW) {
            height += scroll.getHorizontalScrollBar().getPreferredSize().height;
        }
        width  = Math.max(1, width);
        height = Math.max(1, height);
        scroll.setPreferredSize(new java.awt.Dimension(
                Math.min(maxW, width), Math.min(maxH, height)));

        // The frame is packed only when its size differs from the new preferred size.
        if (!frame.getSize().equals(frame.getPreferredSize())) {
            frame.pack();
        }
        // Clamping comes after pack because pack can change the frame's size and push it off the
        // usable area.
        java.awt.Rectangle onScreen = com.calnera.bookmap.pipper.ui.WindowBounds.clampToArea(
                frame.getBounds(), usable, new java.awt.Dimension(1, 1));
        if (!onScreen.equals(frame.getBounds())) {
            frame.setBounds(onScreen);
        }
    }
}
