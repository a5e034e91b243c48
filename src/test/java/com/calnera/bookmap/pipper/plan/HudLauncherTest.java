/*
 * Shows the launcher through a stub host and drags its open button far past the host's 400 by 300
 * area on the event thread. The test then checks that the window ends inside that area, that the
 * saved location matches the window, and that no restore was requested. The stub's callbacks
 * record into the saved and restored fields.
 */
package com.calnera.bookmap.pipper.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The restore launcher: a drag keeps it inside the host's area and saves where it lands (runs under Xvfb). */
class HudLauncherTest {

    private static final Rectangle AREA = new Rectangle(0, 0, 400, 300);

    /**
     * Set by the stub's saveLocation to x, y and size.
     */
    private int[] saved;
    /**
     * Set by the stub's requestRestore; the drag must leave it false.
     */
    private boolean restored;

    @Test
    void dragSnapsIntoTheAnchorAreaAndSavesTheLocation() throws Exception {
        HudLauncher launcher = new HudLauncher(new HudLauncher.LauncherHost() {
            @Override public boolean isEnabled() { return true; }
            @Override public boolean isAlwaysOnTop() { return false; }
            @Override public int getX() { return 10; }
            @Override public int getY() { return 10; }
            @Override public int getHudSize() { return HudLauncher.DEFAULT_SIZE; }
            @Override public Rectangle getAnchorArea(int x, int y) { return AREA; }
            @Override public void saveLocation(int x, int y, int size) { saved = new int[] {x, y, size}; }
            @Override public Periods getState() { return Periods.EMPTY; }
            @Override public void requestRestore(boolean raiseHud) { restored = true; }
            @Override public void sendCommand(String command) { }
            @Override public void lockPlan() { }
            @Override public void unlockPlan() { }
        });
        // show and the event dispatch both run on the Swing event thread through invokeAndWait, so
        // the window exists before any events are sent.
        SwingUtilities.invokeAndWait(launcher::show);
        SwingUtilities.invokeAndWait(() -> {
            JButton restore = find(launcher.getWindow());
            assertNotNull(restore);
            Point at = restore.getLocationOnScreen();
            restore.dispatchEvent(mouse(restore, MouseEvent.MOUSE_PRESSED, at, 0));
            // The drag moves 900 px on each axis from the press point, far beyond the 400 by 300
            // area, so the launcher must end up pulled back inside it.
            restore.dispatchEvent(mouse(restore, MouseEvent.MOUSE_DRAGGED, at, 900));
            restore.dispatchEvent(mouse(restore, MouseEvent.MOUSE_RELEASED, at, 900));
        });
        assertNotNull(saved);
        // The window system may still report the place it was shown at: wait until the move has landed.
        Rectangle bounds = launcher.getWindow().getBounds();
        for (long end = System.currentTimeMillis() + 5_000; (bounds.x != saved[0] || bounds.y != saved[1])
                && System.currentTimeMillis() < end; bounds = launcher.getWindow().getBounds()) {
            Thread.sleep(50);
        }
        assertTrue(AREA.contains(bounds), bounds.toString());
        assertEquals(bounds.x, saved[0]);
        assertEquals(bounds.y, saved[1]);
        assertFalse(restored);
        SwingUtilities.invokeAndWait(launcher::close);
    }

    /**
     * Builds a button-1 mouse event 5 px into the button plus delta on both axes, with matching
     * screen coordinates taken from the button's on-screen origin.
     */
    private static MouseEvent mouse(JButton b, int id, Point screen, int delta) {
        return new MouseEvent(b, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5 + delta, 5 + delta,
                screen.x + 5 + delta, screen.y + 5 + delta, 1, false, MouseEvent.BUTTON1);
    }

    /**
     * Searches the tree depth first for the JButton whose accessible name is
     * HudLauncher.OPEN_HUD_TEXT, and returns null if there is none.
     */
    private static JButton find(Component c) {
        if (c instanceof JButton && HudLauncher.OPEN_HUD_TEXT.equals(c.getAccessibleContext().getAccessibleName())) {
            return (JButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JButton hit = find(child);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
