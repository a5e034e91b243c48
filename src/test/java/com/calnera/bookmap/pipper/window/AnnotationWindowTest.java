/*
 * Checks that WindowSizer can fit a frame around an AnnotationPanel and then restore its earlier
 * height. A fit request is applied against a 1000 by 800 work area, and a restore request then
 * brings back the 40-pixel height. Everything runs inside invokeAndWait so that each Swing call
 * happens on the event thread.
 */
package com.calnera.bookmap.pipper.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calnera.bookmap.pipper.markup2.MarkerVisibility;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AnnotationWindowTest {

    /**
     * The host has no annotations, does nothing on any action, passes labels through unchanged,
     * disallows callouts and reports annotations as visible.
     */
    private static AnnotationPanel emptyPanel() {
        return new AnnotationPanel(new AnnotationPanel.Host() {
            @Override public List<MarkerVisibility.MarkerRow> getAnnotations() { return List.of(); }
            @Override public void highlight(String id) { }
            @Override public void resetPosition(String id) { }
            @Override public void deleteReview(String id) { }
            @Override public void addNote() { }
            @Override public void addCallout() { }
            @Override public boolean canAddCallout() { return false; }
            @Override public String localize(String label) { return label; }
            @Override public boolean isAnnotationsVisible() { return true; }
            @Override public void setDisplay(String id, MarkerVisibility.Visibility v) { }
        }, Color.BLACK, Color.WHITE, Color.GRAY, Color.YELLOW, 12);
    }

    @Test
    void fitThenRestorePutsTheViewerHeightBack() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            AnnotationPanel panel = emptyPanel();
            panel.refresh();
            frame.add(panel);
            frame.setBounds(10, 10, 300, 40);
            Rectangle work = new Rectangle(0, 0, 1000, 800);
            WindowSizer sizer = new WindowSizer();
            sizer.requestFit(true);
            sizer.applyBounds(frame, panel, work);
            // Once the fit is applied, checkSizeChanged reports no change for the bounds that the
            // sizer itself has just set.
            assertFalse(sizer.checkSizeChanged(frame.getBounds()));
            sizer.requestFit(false);
            sizer.applyBounds(frame, panel, work);
            // 40 is the height that setBounds gave the frame before the fit.
            assertEquals(40, frame.getHeight());
            frame.dispose();
        });
    }
}
