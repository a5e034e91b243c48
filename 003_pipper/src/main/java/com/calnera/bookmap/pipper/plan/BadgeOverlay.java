/*
 * Keeps two clickable painted circles in one transparent, non-focusable window owned by the
 * launcher's window, positioned beside a launcher rectangle. Callers build it with two click
 * callbacks and an optional shared context menu, then call place repeatedly. place hides the
 * window when not armed or when a rectangle is null. Otherwise it recomputes each circle's bounds
 * and radius only when the slot size changes, then updates position, layering and visibility only
 * where they differ. close hides and disposes the window.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.categories.TradeIcons;
import com.calnera.bookmap.pipper.ui.WindowPolicy;

/**
 * The two small painted circles beside the launcher: a face badge and a note badge.
 *
 * <p>Both circles live in a single, non-focusable {@link JWindow} so they move as one unit.
 */
final class BadgeOverlay implements AutoCloseable {

    static final String FACE_BADGE_NAME = "pipper.launcher.faceBadge";
    static final String NOTE_BADGE_NAME = "pipper.launcher.noteBadge";
    static final String BADGE_ROW_NAME  = "pipper.launcher.badgeRow";
    static final String TAG_TOOLTIP = "Tag this moment";
    static final String NOTE_TOOLTIP = "Add a note";

    /** Click-versus-drag slop in pixels; a press and release within this box is a click. */
    static final int DRAG_SLOP = 6;

    private final JWindow companion;
    private final BadgeButton faceBadge;
    private final BadgeButton noteBadge;
    /**
     * Slot size the current badge bounds were computed for; starting at -1 makes the first place
     * call with any other size lay out both badges.
     */
    private int sizeSlot = -1;

    BadgeOverlay(Window ownerWindow, Runnable onTagClick, Runnable onNoteClick, JPopupMenu contextMenu) {
        this.companion = new JWindow(ownerWindow);
        companion.setName(BADGE_ROW_NAME);
        WindowPolicy.tagWindow(companion);
        // Zero alpha, with the non-opaque row and buttons, leaves only the painted circles
        // visible.
        companion.setBackground(new Color(0, 0, 0, 0));
        // Keeps the window from becoming focused, so showing or clicking badges leaves focus where
        // it was.
        companion.setFocusableWindowState(false);
        companion.setAutoRequestFocus(false);

        this.faceBadge = new BadgeButton(FACE_BADGE_NAME, TAG_TOOLTIP, true, onTagClick, contextMenu);
        this.noteBadge = new BadgeButton(NOTE_BADGE_NAME, NOTE_TOOLTIP, false, onNoteClick, contextMenu);

        // Null layout, so the bounds set in place are the only positioning the badges get.
        JPanel row = new JPanel(null);
        row.setOpaque(false);
        row.add(faceBadge);
        row.add(noteBadge);
        companion.setContentPane(row);
    }

    /** Places and sizes both circles beside the launcher, or hides them when not armed. */
    void place(boolean armed, Rectangle launcher, Rectangle owner, Rectangle area, int slotSize, boolean alwaysOnTop) {
        if (!armed || launcher == null || owner == null) { hide(); return; }

        // Bounds and radius change only with the slot size, so repeated calls at one size skip
        // this work.
        if (slotSize != sizeSlot) {
            sizeSlot = slotSize;
            Rectangle face = TradeIcons.firstSlotBounds(sizeSlot);
            Rectangle note = TradeIcons.secondSlotBounds(sizeSlot);
            faceBadge.setBounds(face);
            noteBadge.setBounds(note);
            faceBadge.radius = TradeIcons.glyphSize(sizeSlot);
            noteBadge.radius = faceBadge.radius;
        }

        Rectangle target = TradeIcons.computePlacement(launcher, owner, area, sizeSlot);
        // Each setter runs only when the value differs, avoiding redundant window updates on every
        // call.
        if (!companion.getBounds().equals(target)) companion.setBounds(target);
        if (companion.isAlwaysOnTop() != alwaysOnTop) companion.setAlwaysOnTop(alwaysOnTop);
        if (!companion.isVisible()) companion.setVisible(true);
        companion.repaint();
    }

    /** Hides both badges without destroying them. */
    void hide() {
        if (companion.isVisible()) companion.setVisible(false);
    }

    boolean isShowing() {
        return companion.isShowing();
    }

    /** The badges window's on-screen bounds, or null when it is not showing. */
    Rectangle getBoundsIfShowing() {
        return companion.isShowing() ? companion.getBounds() : null;
    }

    Window getWindow() {
        return companion;
    }

    JComponent getFaceBadge() {
        return faceBadge;
    }

    JComponent getNoteBadge() {
        return noteBadge;
    }

    @Override
    public void close() {
        // Separate try blocks let dispose run even if hiding throws.
        try { companion.setVisible(false); } catch (Throwable ignored) {}
        try { companion.dispose(); } catch (Throwable ignored) {}
    }

    /** A painted circle that fires {@code onPress} only for a click, not a drag. */
    private static final class BadgeButton extends JPanel {
        private final boolean face;
        int radius = 14;
        /**
         * Press location of a plain left press; null means the next release is ignored.
         */
        private Point pressPoint;

        BadgeButton(String name, String tooltip, boolean face, Runnable onPress, JPopupMenu contextMenu) {
            this.face = face;
            setOpaque(false);
            setName(name);
            setToolTipText(tooltip);
            getAccessibleContext().setAccessibleName(tooltip);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            if (contextMenu != null) setComponentPopupMenu(contextMenu);
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // Right-button or popup-trigger presses store null, so their release never
                    // fires the callback.
                    pressPoint = (SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger()) ? e.getPoint() : null;
                }
                @Override public void mouseReleased(MouseEvent e) {
                    Point press = pressPoint;
                    pressPoint = null;
                    if (press == null || !SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger()) return;
                    // Example: press at (10,10) and release at (16,12) moves 6 and 2, within slop,
                    // so it counts as a click; release at (17,10) moves 7 and counts as a drag.
                    if (Math.abs(e.getX() - press.x) > DRAG_SLOP || Math.abs(e.getY() - press.y) > DRAG_SLOP) return;
                    // Callback failures are swallowed so they never escape the mouse event
                    // handler.
                    try { onPress.run(); } catch (Throwable ignored) {}
                }
            });
        }

        @Override public Dimension getPreferredSize() {
            // With a null layout the size set by place is the preferred size.
            return getSize();
        }

        @Override protected void paintComponent(Graphics g) {
            // Paints on a copy so drawing state cannot leak to the caller's Graphics; the copy is
            // disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Uses the shorter side so the drawing fits inside non-square bounds.
                int d = Math.min(getWidth(), getHeight());
                if (face) TradeIcons.drawFace(g2, d, radius);
                else TradeIcons.drawNoteIcon(g2, d, radius);
            } finally { g2.dispose(); }
        }
    }
}
