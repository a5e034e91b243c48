package com.calnera.bookmap.pipper.plan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.calnera.bookmap.pipper.categories.NoteBox;
import com.calnera.bookmap.pipper.ui.WindowPolicy;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.PopupPlacement;

/**
 * The launcher's face and note badges and its note box. Keeps the badges placed beside
 * the launcher button, opens the note box, and keeps hover tips quiet while any of the
 * launcher's popup menus or the note box is open (see {@link #setMenuOpen}).
 */
public final class LauncherBadges implements AutoCloseable {

    private final HudLauncher.LauncherHost owner;
    private final JWindow win;
    private final JButton launcher;
    private final JComponent launcherRoot;
    private final WindowDragger.SnapCalculator launcherSnap;
    private final BadgeOverlay overlay;
    private final NoteBox noteBox;

    /** Popup menus and the note box currently open; while any is, hover tips are suppressed. */
    private final Set<Object> visibleSources =
            Collections.newSetFromMap(new IdentityHashMap<>());

    LauncherBadges(HudLauncher.LauncherHost owner,
                   Window ownerWindow,
                   JWindow win,
                   JButton launcher,
                   JComponent launcherRoot,
                   Runnable onFacePopFromHover,
                   WindowDragger.SnapCalculator launcherSnap) {
        this.owner = owner;
        this.win = win;
        this.launcher = launcher;
        this.launcherRoot = launcherRoot;
        this.launcherSnap = launcherSnap;
        // The note badge opens the note box, and both badges share the launcher's popup menu for
        // right-clicks.
        this.overlay = new BadgeOverlay(ownerWindow, onFacePopFromHover, this::showNote, launcher.getComponentPopupMenu());
        WindowPolicy.tagWindow(overlay.getWindow());
        owner.onWindowCreated(overlay.getWindow());
        // The note box joins the open-source set while it is showing, just as a popup menu does.
        this.noteBox = new NoteBox(() -> setMenuOpen(getTask(), getTask().isShowing()));

        // Hover tips go quiet while any of the launcher's popup menus is open.
        Set<JPopupMenu> menus = Collections.newSetFromMap(new IdentityHashMap<>());
        // Menus are collected once here. A menu attached later is watched only if it is passed to
        // watchMenu().
        collectMenus(launcherRoot, menus);
        for (JPopupMenu menu : menus) watchMenu(menu);

        // Re-place the badges whenever the launcher window moves, resizes, shows or hides.
        win.addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e) { place(); }
            @Override public void componentResized(ComponentEvent e) { place(); }
            @Override public void componentShown(ComponentEvent e) { place(); }
            @Override public void componentHidden(ComponentEvent e) { place(); }
        });
    }

    private NoteBox getTask() {
        return noteBox;
    }

    /** Mark a popup-menu's visibility so {@link #updateTooltips()} can suppress and
     *  re-enable hover tips accordingly. */
    void watchMenu(JPopupMenu menu) {
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) { setMenuOpen(menu, true); }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { setMenuOpen(menu, false); }
            // Both the cancel and the hide events remove the menu; removing an absent source
            // changes nothing.
            @Override public void popupMenuCanceled(PopupMenuEvent e) { setMenuOpen(menu, false); }
        });
    }

    /** Refreshes tooltip suppression if needed, then re-places the badges. */
    void sync() {
        // Re-applies suppression while something is open, so components added since the last
        // change are also quieted.
        if (!visibleSources.isEmpty()) updateTooltips();
        place();
    }

    /** Places both badges near the launcher, or hides them when invisible. */
    void place() {
        try {
            boolean armed = owner.hasOpenTrade();
            // The note box follows the latest contract even when the badges end up hidden.
            noteBox.onTargetChanged(owner.getLastContract());
            // Badges show only while a trade is open and both the launcher window and its button
            // are on screen.
            if (!armed || !win.isShowing() || !launcher.isShowing()) {
                overlay.hide();
                return;
            }
            Rectangle button = launcherBounds();
            // The squared button width doubles as the badge slot size.
            overlay.place(true, button, win.getBounds(), launcherSnap.at(win.getX(), win.getY(), button.width),
                    button.width, win.isAlwaysOnTop());
        } catch (Throwable t) {
            // Placement failures are logged, never thrown out of a component callback.
            owner.log("[LAUNCHER] badges not placed: " + t);
        }
    }

    /** Opens the note box beside the launcher and its badges. */
    public void showNote() {
        try {
            // Both checks guard launcherBounds(), which needs the button to be on screen.
            if (!win.isShowing() || !launcher.isShowing()) return;
            Rectangle button = launcherBounds();
            noteBox.show(win, owner.getLastContract(), button,
                    win.getBounds(), overlay.getBoundsIfShowing(),
                    launcherSnap.at(win.getX(), win.getY(), button.width), owner.getFontMax(), win.isAlwaysOnTop());
        } catch (Throwable t) {
            owner.log("[LAUNCHER] note box failed: " + t);
        }
    }

    /** Hides both badges and the note box. */
    void hideBadges() {
        overlay.hide();
        noteBox.hide();
    }

    @Override public void close() {
        // Each close is guarded separately, so a failing note box does not keep the overlay open.
        visibleSources.clear();
        try { noteBox.close(); } catch (Throwable ignored) {}
        try { overlay.close(); } catch (Throwable ignored) {}
    }

    public boolean hasOpenMenus() {
        return !visibleSources.isEmpty();
    }

    public Window getWindow() {
        return overlay.getWindow();
    }

    public JComponent getFaceBadge() {
        return overlay.getFaceBadge();
    }

    public JComponent getNoteBadge() {
        return overlay.getNoteBadge();
    }

    public NoteBox getPlacementTask() {
        return noteBox;
    }

    /** Placement for a popup near the launcher plus the badges, or null when hidden. */
    public Rectangle computeBounds(Dimension size, Point location) {
        if (!win.isShowing() || !launcher.isShowing()) return null;
        Rectangle content = win.getBounds();
        Rectangle overlayBounds = overlay.getBoundsIfShowing();
        // The union lets the placed popup clear the badges as well as the launcher.
        if (overlayBounds != null) content = content.union(overlayBounds);
        // Anchor on the button's screen x rather than the launcher window's.
        Rectangle buttonBounds = launcherBounds();
        return PopupPlacement.placeNear(
                size, location, content, buttonBounds.x,
                launcherSnap.at(win.getX(), win.getY(), buttonBounds.width));
    }

    /** The launcher button's on-screen bounds, squared to its shorter side. */
    private Rectangle launcherBounds() {
        // A 40x32 button gives a 32x32 square at the button's screen origin.
        int size = Math.min(launcher.getWidth(), launcher.getHeight());
        Point onScreen = launcher.getLocationOnScreen();
        return new Rectangle(onScreen.x, onScreen.y, size, size);
    }

    /** Tracks a popup menu's visibility. While any menu is open the underlying tooltips
     *  are disabled so hover text stays quiet under the popup, then come back. */
    private void setMenuOpen(Object source, boolean visible) {
        try {
            boolean before = !visibleSources.isEmpty();
            if (visible) visibleSources.add(source); else visibleSources.remove(source);
            boolean after = !visibleSources.isEmpty();
            // Tooltips are touched only on the empty/non-empty transition; a second menu opening
            // over the first changes nothing.
            if (before != after) updateTooltips();
        } catch (Throwable ignored) {}
    }

    private void updateTooltips() {
        ToolTipManager manager = ToolTipManager.sharedInstance();
        boolean open = !visibleSources.isEmpty();
        List<JComponent> components = new ArrayList<>();
        collectComponents(launcherRoot, components);
        components.add(overlay.getFaceBadge());
        components.add(overlay.getNoteBadge());
        // Suppression starts by dismissing any tip that is already up or pending.
        if (open) {
            // A synthetic press on the launcher dismisses any tip already showing or pending.
            manager.mousePressed(new MouseEvent(launcher,
                    MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    0, 0, 0, 1, false));
        }
        // With no menu open, components whose tips HoverTips does not handle get the
        // standard tooltip back; all others stay unregistered.
        for (JComponent c : components) {
            HoverTips.setQuiet(c, open);
            if (open || HoverTips.isInstalled(c)) {
                manager.unregisterComponent(c);
            } else if (c.getToolTipText() != null) {
                manager.registerComponent(c);
            }
        }
    }

    private static void collectMenus(Component component, Set<JPopupMenu> menus) {
        // The set keeps one listener per menu even when several components share it.
        if (component instanceof JComponent && ((JComponent) component).getComponentPopupMenu() != null) {
            menus.add(((JComponent) component).getComponentPopupMenu());
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) collectMenus(child, menus);
        }
    }

    private static void collectComponents(Component component, List<JComponent> components) {
        if (component instanceof JComponent) components.add((JComponent) component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collectComponents(child, components);
            }
        }
    }
}
