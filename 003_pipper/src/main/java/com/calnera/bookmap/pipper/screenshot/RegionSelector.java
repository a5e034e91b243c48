/*
 * Shows a translucent overlay window over a target component where the user drags or resizes a
 * box, then reports the box as fractions of the target's size to a record callback, or runs a
 * cancel callback. It also shows a separate click-free outline window around a region. Inside the
 * overlay, SelectionPanel keeps the box in panel pixels and maps mouse positions to eight edge and
 * corner handles plus a move area. Enter, Escape, the Record and Cancel buttons, and closing the
 * window all go through one guarded finish step, so only the first of them takes effect.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.GifRecorder;

/**
 * Translucent overlay for selecting a screen region to record, plus a frame window outlining a region.
 */
public final class RegionSelector {

    /**
     * Smallest box side in pixels that clampSelection enforces; a target smaller than this on
     * either side is refused outright.
     */
    static final int MIN_SELECTION_SIZE = 16;
    /**
     * How many pixels on either side of an edge still count as grabbing that edge in hitHandle.
     */
    static final int HANDLE_TOLERANCE = 8;
    /**
     * Fractions of the target used when no initial region is given: 15% inset from the left and
     * top, 70% of the width and height.
     */
    static final Rectangle2D DEFAULT_REGION = new Rectangle2D.Double(0.15, 0.15, 0.70, 0.70);
    static final Color OUTLINE_COLOR = new Color(0x6FB7D8);
    static final Color SHADE_COLOR = new Color(0, 0, 0, 110);

    private RegionSelector() {
    }

    public static JWindow showSelectionWindow(
            Component target,
            Rectangle2D initialRegion,
            Consumer<Rectangle2D> onRecord,
            Runnable onCancel
    ) {
        // Both overlay sides must be at least MIN_SELECTION_SIZE, so the fractions computed later
        // never divide by zero.
        if (target == null || !target.isShowing() || target.getWidth() < MIN_SELECTION_SIZE || target.getHeight() < MIN_SELECTION_SIZE) {
            throw new IllegalStateException("Move the mouse over the Replay chart first");
        }
        Point location = target.getLocationOnScreen();
        Rectangle targetBounds = new Rectangle(location.x, location.y, target.getWidth(), target.getHeight());
        JWindow window = new JWindow(SwingUtilities.getWindowAncestor(target));
        SelectionPanel selectionPanel = new SelectionPanel(targetBounds.getSize(), initialRegion, target.getFont());
        // Single-element arrays let the lambdas below share and update this state, since captured
        // locals must be effectively final.
        boolean[] closed = new boolean[]{false};
        KeyEventDispatcher[] dispatcher = new KeyEventDispatcher[]{null};
        // Runs at most once. It removes the global key dispatcher, reads the selection before the
        // window is disposed, then disposes and calls exactly one callback. The closed flag
        // matters because dispose fires windowClosed, which calls finish(false) again and must not
        // also run onCancel after a record.
        Consumer<Boolean> finish = record -> {
            if (closed[0]) return;
            closed[0] = true;
            removeDispatcher(dispatcher[0]);
            Rectangle2D selected = selectionPanel.getSelectedRegion();
            window.dispose();
            if (record) onRecord.accept(selected);
            else if (onCancel != null) onCancel.run();
        };
        selectionPanel.recordButton.addActionListener(action -> runQuietly(() -> finish.accept(true)));
        selectionPanel.cancelButton.addActionListener(action -> runQuietly(() -> finish.accept(false)));
        // WHEN_IN_FOCUSED_WINDOW bindings fire wherever focus sits inside this window; the global
        // dispatcher added below covers key events the input map may not receive.
        InputMap inputMap = selectionPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "record");
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        selectionPanel.getActionMap().put("record", createAction(() -> finish.accept(true)));
        selectionPanel.getActionMap().put("cancel", createAction(() -> finish.accept(false)));
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                runQuietly(() -> finish.accept(false));
            }
        });
        window.setContentPane(selectionPanel);
        // Must come after setContentPane, because it clears opacity on whichever content pane is
        // installed at that moment.
        makeWindowTransparent(window);
        window.setBounds(targetBounds);
        window.setFocusableWindowState(true);
        window.setAlwaysOnTop(true);
        window.setVisible(true);
        // The dispatcher is installed only while the window is still open, so a window already
        // finished during setVisible does not leave a dispatcher behind.
        if (!closed[0] && window.isDisplayable()) {
            dispatcher[0] = new EnterEscapeDispatcher(() -> finish.accept(true), () -> finish.accept(false));
            try {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher[0]);
            } catch (Throwable ignored) {
                dispatcher[0] = null; // Best effort; the focused input map remains active.
            }
        }
        // Focus is requested now, again after pending events, and on every mouse press, so Enter
        // and Escape reach this window even if the first request loses out.
        focusWindow(window, selectionPanel);
        SwingUtilities.invokeLater(() -> runQuietly(() -> focusWindow(window, selectionPanel)));
        selectionPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                runQuietly(() -> focusWindow(window, selectionPanel));
            }
        });
        return window;
    }

    /**
     * Returns null, and shows nothing, when the target is absent, not showing, or its screen
     * cannot do per-pixel translucency. Otherwise the window stays on top and cannot take focus.
     */
    public static JWindow showFrameWindow(Component target, Rectangle2D region) {
        if (target == null || !target.isShowing() || !isTranslucencySupported(target)) return null;
        Point location = target.getLocationOnScreen();
        Rectangle bounds = GifRecorder.cropRegion(
                new Rectangle(location.x, location.y, target.getWidth(), target.getHeight()), region);
        // The window is grown by 3 pixels on every side so the 2-pixel outline sits just outside
        // the region. For example, bounds (100,100,400,300) give an outer window of
        // (97,97,406,306).
        int border = 3;
        Rectangle outer = new Rectangle(
                bounds.x - border, bounds.y - border, bounds.width + 2 * border, bounds.height + 2 * border);
        JWindow window = new JWindow(SwingUtilities.getWindowAncestor(target));
        window.setContentPane(new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                // Two nested one-pixel rectangles form a 2-pixel frame. The rest of the
                // transparent window is left unpainted.
                g.setColor(OUTLINE_COLOR);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
            }
        });
        makeWindowTransparent(window);
        window.setFocusableWindowState(false);
        window.setAlwaysOnTop(true);
        window.setBounds(outer);
        window.setVisible(true);
        return window;
    }

    /**
     * A null dispatcher means none was installed, or installing it failed; failures while removing
     * it are ignored.
     */
    private static void removeDispatcher(KeyEventDispatcher dispatcher) {
        if (dispatcher == null) return;
        try {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing once the window has been disposed, which is why the deferred and
     * mouse-triggered calls are harmless after finish.
     */
    private static void focusWindow(JWindow window, JComponent panel) {
        if (!window.isDisplayable()) return;
        window.toFront();
        window.requestFocus();
        panel.requestFocus();
    }

    /**
     * Any failure while querying the graphics device is treated as no support.
     */
    static boolean isTranslucencySupported(Component target) {
        try {
            GraphicsConfiguration configuration = target.getGraphicsConfiguration();
            return configuration != null && configuration.getDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A fully transparent background can throw where translucency is unsupported. That failure is
     * ignored, and the window keeps its default background.
     */
    private static void makeWindowTransparent(JWindow window) {
        try {
            window.setBackground(new Color(0, 0, 0, 0));
        } catch (Throwable ignored) {
        }
        if (window.getContentPane() instanceof JComponent) {
            ((JComponent) window.getContentPane()).setOpaque(false);
        }
    }

    /**
     * Swallows every Throwable, including Errors, so a failing UI step never propagates out of an
     * event handler.
     */
    private static void runQuietly(Runnable action) {
        try {
            action.run();
        } catch (Throwable ignored) {
        }
    }

    private static Action createAction(Runnable action) {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                runQuietly(action);
            }
        };
    }

    /**
     * Global key hook for Enter and Escape. It swallows their pressed, typed and released events
     * so no other component reacts, and runs at most one of its two actions.
     */
    static final class EnterEscapeDispatcher implements KeyEventDispatcher {

        private final Runnable enterAction;
        private final Runnable escapeAction;
        /**
         * Set on the first matching KEY_PRESSED and never cleared, so this dispatcher acts only
         * once in its lifetime.
         */
        private boolean fired;

        EnterEscapeDispatcher(Runnable enterAction, Runnable escapeAction) {
            this.enterAction = enterAction;
            this.escapeAction = escapeAction;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            try {
                // Typed events carry VK_UNDEFINED as their key code, so those are matched by
                // character instead.
                boolean enter = event.getKeyCode() == KeyEvent.VK_ENTER
                        || (event.getID() == KeyEvent.KEY_TYPED && event.getKeyChar() == '\n');
                boolean escape = event.getKeyCode() == KeyEvent.VK_ESCAPE
                        || (event.getID() == KeyEvent.KEY_TYPED && event.getKeyChar() == (char) 27);
                if (!enter && !escape) return false;
                if (event.getID() == KeyEvent.KEY_PRESSED && !fired) {
                    fired = true;
                    // Fire only once, on the EDT after the current key event has been dispatched.
                    Runnable action = enter ? enterAction : escapeAction;
                    SwingUtilities.invokeLater(() -> runQuietly(action));
                }
                // Returning true consumes the event, including the typed and released events of
                // the key that already fired.
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Overlay content: a shaded backdrop with a clear box, eight drag handles, a pixel-size label,
     * and a button bar placed beside the box. Handle codes run clockwise from the top edge: 0 top,
     * 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5 bottom-left, 6 left, 7 top-left, 8 move,
     * and -1 for none.
     */
    static final class SelectionPanel extends JComponent {

        final Dimension size;
        /**
         * Box in panel pixel coordinates, kept inside the panel by clampSelection and
         * clampToPanel.
         */
        final Rectangle selection;
        final JButton recordButton = new JButton("Record");
        final JButton cancelButton = new JButton("Cancel");
        final JLabel hintLabel = new JLabel("Drag a box around the area to record. Enter records; Esc cancels.");
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));

        /**
         * Handle currently being dragged, or -1 when no drag is active. dragStart and startBounds
         * record the press point and the box at press time, so each drag step is measured from the
         * start rather than accumulated.
         */
        private int dragHandle = -1;
        private Point dragStart;
        private Rectangle startBounds;

        SelectionPanel(Dimension size, Rectangle2D initialFraction, Font labelFont) {
            this.size = new Dimension(size);
            Rectangle2D normalized = initialFraction == null ? DEFAULT_REGION : initialFraction;
            // The initial fractions are turned into panel pixels through GifRecorder.cropRegion
            // applied to the panel's own rectangle.
            selection = GifRecorder.cropRegion(new Rectangle(0, 0, size.width, size.height), normalized);
            // A null layout keeps the button bar exactly where layoutButtons puts it.
            setLayout(null);
            setOpaque(false);
            setFocusable(true);
            Font effectiveLabelFont = labelFont == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : labelFont;
            for (Component component : new Component[]{hintLabel, recordButton, cancelButton}) {
                component.setFont(effectiveLabelFont);
            }
            hintLabel.setForeground(Color.WHITE);
            buttonPanel.setBackground(new Color(0x1E2A30));
            buttonPanel.add(hintLabel);
            buttonPanel.add(recordButton);
            buttonPanel.add(cancelButton);
            add(buttonPanel);
            layoutButtons();
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent event) {
                    runQuietly(() -> beginDrag(event.getPoint()));
                }

                @Override public void mouseDragged(MouseEvent event) {
                    runQuietly(() -> dragTo(event.getPoint()));
                }

                @Override public void mouseReleased(MouseEvent event) {
                    // Ends the drag, enforces the minimum size, and brings back the button bar
                    // that beginDrag hid.
                    runQuietly(() -> {
                        dragHandle = -1;
                        clampSelection();
                        layoutButtons();
                        repaint();
                    });
                }

                @Override public void mouseMoved(MouseEvent event) {
                    runQuietly(() -> setCursor(Cursor.getPredefinedCursor(cursorForHandle(hitHandle(event.getPoint())))));
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * Converts the pixel box back to fractions of the panel. For example, (80,60,400,300) on
         * an 800x600 panel gives (0.1, 0.1, 0.5, 0.5).
         */
        Rectangle2D getSelectedRegion() {
            return new Rectangle2D.Double(
                    (double) selection.x / size.width,
                    (double) selection.y / size.height,
                    (double) selection.width / size.width,
                    (double) selection.height / size.height);
        }

        /**
         * Corners are checked before edges, so a point near two edges gets the corner code. Points
         * outside the box plus tolerance get -1. Example: for box (100,100,200,150), point
         * (305,95) is within 8 of both the right and top edges, so it returns 1.
         */
        int hitHandle(Point point) {
            boolean left = Math.abs(point.x - selection.x) <= HANDLE_TOLERANCE;
            boolean right = Math.abs(point.x - (selection.x + selection.width)) <= HANDLE_TOLERANCE;
            boolean top = Math.abs(point.y - selection.y) <= HANDLE_TOLERANCE;
            boolean bottom = Math.abs(point.y - (selection.y + selection.height)) <= HANDLE_TOLERANCE;
            boolean hotX = point.x >= selection.x - HANDLE_TOLERANCE && point.x <= selection.x + selection.width + HANDLE_TOLERANCE;
            boolean hotY = point.y >= selection.y - HANDLE_TOLERANCE && point.y <= selection.y + selection.height + HANDLE_TOLERANCE;
            if (!hotX || !hotY) return -1;
            if (top && right) return 1;
            if (bottom && right) return 3;
            if (bottom && left) return 5;
            if (top && left) return 7;
            if (top) return 0;
            if (right) return 2;
            if (bottom) return 4;
            if (left) return 6;
            return selection.contains(point) ? 8 : -1;
        }

        /**
         * A press away from every handle starts a fresh zero-size box at the press point and
         * treats the drag as pulling its bottom-right corner.
         */
        void beginDrag(Point point) {
            Point clamped = clampToPanel(point);
            dragHandle = hitHandle(clamped);
            dragStart = clamped;
            if (dragHandle < 0) {
                selection.setBounds(clamped.x, clamped.y, 0, 0);
                dragHandle = 3;
            }
            startBounds = new Rectangle(selection);
            buttonPanel.setVisible(false);
            repaint();
        }

        void dragTo(Point point) {
            // A missing drag start means no press was recorded, so there is no drag to apply.
            if (dragHandle < 0 || dragStart == null) return;
            Point next = clampToPanel(point);
            int dx = next.x - dragStart.x;
            int dy = next.y - dragStart.y;
            int left = startBounds.x;
            int top = startBounds.y;
            int right = startBounds.x + startBounds.width;
            int bottom = startBounds.y + startBounds.height;
            // Moving keeps the size and clamps the origin so the whole box stays inside the panel.
            if (dragHandle == 8) {
                left = Math.max(0, Math.min(size.width - startBounds.width, startBounds.x + dx));
                top = Math.max(0, Math.min(size.height - startBounds.height, startBounds.y + dy));
                selection.setBounds(left, top, startBounds.width, startBounds.height);
                repaint();
                return;
            }
            if (dragHandle == 7 || dragHandle == 6 || dragHandle == 5) left += dx;
            if (dragHandle == 1 || dragHandle == 2 || dragHandle == 3) right += dx;
            if (dragHandle == 7 || dragHandle == 0 || dragHandle == 1) top += dy;
            if (dragHandle == 5 || dragHandle == 4 || dragHandle == 3) bottom += dy;
            // Using min and abs lets an edge be dragged past its opposite edge and flip. Example:
            // a new box at (50,50) with handle 3, dragged to (30,80), gives dx=-20 and dy=30, so
            // the box becomes (30,50,20,30).
            selection.setBounds(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
            clampSelection();
            repaint();
        }

        /**
         * Raises each side to MIN_SELECTION_SIZE, capped by the panel size, then slides the box
         * back inside. Example: on an 800-wide panel, width 10 at x=795 becomes width 16 at x=784.
         */
        void clampSelection() {
            selection.width = Math.max(Math.min(MIN_SELECTION_SIZE, size.width), selection.width);
            selection.height = Math.max(Math.min(MIN_SELECTION_SIZE, size.height), selection.height);
            selection.x = Math.max(0, Math.min(size.width - selection.width, selection.x));
            selection.y = Math.max(0, Math.min(size.height - selection.height, selection.y));
        }

        private Point clampToPanel(Point point) {
            return new Point(
                    Math.max(0, Math.min(size.width, point.x)),
                    Math.max(0, Math.min(size.height, point.y)));
        }

        private static int cursorForHandle(int handle) {
            switch (handle) {
                case 0: return Cursor.N_RESIZE_CURSOR;
                case 1: return Cursor.NE_RESIZE_CURSOR;
                case 2: return Cursor.E_RESIZE_CURSOR;
                case 3: return Cursor.SE_RESIZE_CURSOR;
                case 4: return Cursor.S_RESIZE_CURSOR;
                case 5: return Cursor.SW_RESIZE_CURSOR;
                case 6: return Cursor.W_RESIZE_CURSOR;
                case 7: return Cursor.NW_RESIZE_CURSOR;
                case 8: return Cursor.MOVE_CURSOR;
                default: return Cursor.CROSSHAIR_CURSOR;
            }
        }

        /**
         * Centres the bar under the box. It uses 6 pixels below if that fits, else 6 pixels above,
         * else the top of the panel. The bar is never wider than the panel.
         */
        void layoutButtons() {
            Dimension preferred = buttonPanel.getPreferredSize();
            int width = Math.min(preferred.width, size.width);
            int height = preferred.height;
            int x = Math.max(0, Math.min(size.width - width, selection.x + selection.width / 2 - width / 2));
            int y;
            if (selection.y + selection.height + 6 + height <= size.height) y = selection.y + selection.height + 6;
            else if (selection.y - 6 - height >= 0) y = selection.y - 6 - height;
            else y = 0;
            buttonPanel.setBounds(x, y, width, height);
            buttonPanel.setVisible(true);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                // Shades everything except the box, so the chosen area shows through undimmed.
                Area outside = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
                outside.subtract(new Area(selection));
                g.setColor(SHADE_COLOR);
                g.fill(outside);
                // An almost invisible fill keeps the inside of the box from being a fully
                // transparent part of the window.
                g.setColor(new Color(0, 0, 0, 1));
                g.fill(selection);
                g.setColor(OUTLINE_COLOR);
                g.setStroke(new BasicStroke(2f));
                g.drawRect(selection.x, selection.y, selection.width - 1, selection.height - 1);
                for (Point handle : handlePoints()) g.fillRect(handle.x - 3, handle.y - 3, 7, 7);
                String label = selection.width + " x " + selection.height;
                // Falls back to the button bar's font when the panel has none, because the panel's
                // own font is never set here.
                FontMetrics metrics = g.getFontMetrics(getFont() == null ? buttonPanel.getFont() : getFont());
                int labelX = selection.x + 6;
                int labelY = selection.y + 6 + metrics.getAscent();
                g.setColor(new Color(0x1E2A30));
                // The dark backing box is sized from the font metrics so the white size text stays
                // readable over any content.
                g.fillRect(labelX - 3, selection.y + 4, metrics.stringWidth(label) + 6, metrics.getHeight() + 2);
                g.setColor(Color.WHITE);
                g.setFont(metrics.getFont());
                g.drawString(label, labelX, labelY);
            } finally {
                g.dispose();
            }
        }

        /**
         * Returns the four corners and four edge midpoints in the same clockwise order as the
         * handle codes. Right and bottom are the last drawn pixel, so each 7x7 square is centred
         * on the outline.
         */
        private Point[] handlePoints() {
            int left = selection.x;
            int centerX = selection.x + selection.width / 2;
            int right = selection.x + selection.width - 1;
            int top = selection.y;
            int centerY = selection.y + selection.height / 2;
            int bottom = selection.y + selection.height - 1;
            return new Point[]{
                    new Point(left, top), new Point(centerX, top), new Point(right, top), new Point(right, centerY),
                    new Point(right, bottom), new Point(centerX, bottom), new Point(left, bottom), new Point(left, centerY)
            };
        }
    }
}
