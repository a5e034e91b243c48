/*
 * Attaches a right-click popup menu to a Swing component in one of two modes. In fixed mode there
 * is one menu whose item labels come from suppliers and are refreshed at each show. In builder
 * mode a new menu is built for each click, its item listeners are wrapped so they act only while
 * that menu is current, and the menu is torn down once it hides. A mouse listener on the anchor
 * drives both modes, and the menu is placed inside the anchor's bounds. Installation must happen
 * on the event dispatch thread, and close() removes the listeners and the hit test again.
 */
package com.calnera.bookmap.pipper.hud;

import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.HoverTips;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class ReadoutPopupMenu implements AutoCloseable {

    private JComponent anchor;
    /**
     * Index i pairs with labels.get(i) and, in fixed mode, with items.get(i). It is set to null by
     * dispose, and the item listeners check for that.
     */
    private List<Runnable> actions;
    private List<Supplier<String>> labels;
    private JPopupMenu popup;
    /**
     * Kept parallel to listeners, so that items.get(i) is the item that received listeners.get(i);
     * hideMenu and dispose rely on this to remove each listener from its own item.
     */
    private List<JMenuItem> items;
    private MouseAdapter mouseHandler;
    private List<ActionListener> listeners;
    /**
     * A non-null value selects builder mode; hideMenu does nothing when it is null, so the
     * fixed-mode popup is kept for reuse.
     */
    private Function<MouseEvent, JPopupMenu> menuBuilder;
    /**
     * Set once by dispose; handleMouse and the wrapped item listeners stop acting after that.
     */
    private boolean closed;

    /**
     * Fixed mode: the caller's lists are copied into new ArrayLists, and each item is built with
     * the supplier's text at this moment.
     */
    private ReadoutPopupMenu(final JComponent anchor,
                             final List<Supplier<String>> labels,
                             final List<Runnable> actions) {
        this.anchor = anchor;
        this.actions = new ArrayList<Runnable>(actions);
        this.labels = new ArrayList<Supplier<String>>(labels);
        this.items = new ArrayList<JMenuItem>(labels.size());
        this.listeners = new ArrayList<ActionListener>(labels.size());
        this.popup = Popups.createPopupMenu();
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            final JMenuItem item = new NoRightClickMenuItem(labels.get(i).get());
            item.setFocusable(false);
            item.setRequestFocusEnabled(false);
            // The listener reads this.actions when clicked instead of capturing the list, so a
            // click after dispose finds null and does nothing; the size and null checks skip
            // missing actions.
            final ActionListener listener = e -> {
                final List<Runnable> current = this.actions;
                if (current != null && index < current.size() && current.get(index) != null) {
                    current.get(index).run();
                }
            };
            item.addActionListener(listener);
            this.popup.add(item);
            this.items.add(item);
            this.listeners.add(listener);
        }
        // Both press and release are handled because AWT reports the popup trigger on press on
        // some platforms and on release on others. The visible check in handleMouse stops the
        // second event from re-showing the menu.
        this.mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                handleMouse(e);
            }
        };
        anchor.addMouseListener(this.mouseHandler);
    }

    /**
     * Builder mode: popup stays null until the first right-click builds a menu, and items and
     * listeners start empty and are filled by attachItems.
     */
    private ReadoutPopupMenu(final JComponent anchor,
                             final Function<MouseEvent, JPopupMenu> menuBuilder) {
        this.anchor = anchor;
        this.menuBuilder = menuBuilder;
        this.actions = new ArrayList<Runnable>();
        this.labels = new ArrayList<Supplier<String>>();
        this.items = new ArrayList<JMenuItem>();
        this.listeners = new ArrayList<ActionListener>();
        this.mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                handleMouse(e);
            }
        };
        anchor.addMouseListener(this.mouseHandler);
    }

    public static ReadoutPopupMenu install(final JComponent body,
                                           final Function<MouseEvent, JPopupMenu> menuBuilder) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("readout menu installation must run on the EDT");
        }
        if (body == null || menuBuilder == null) {
            throw new IllegalArgumentException("body and builder");
        }
        if (body instanceof JLabel) {
            // Restrict hits on a label to its painted text.
            HoverTips.setHitTest(body, at -> HudHitTester.isOverText((JLabel) body, at));
        }
        return new ReadoutPopupMenu(body, menuBuilder);
    }

    /**
     * Items for builder menus: right clicks on them are swallowed, they don't take keyboard focus,
     * and the accessible name is fixed to the text given here.
     */
    public static JMenuItem createMenuItem(final String label) {
        return styleItem(new NoRightClickMenuItem(label));
    }

    public static JCheckBoxMenuItem createCheckBoxItem(final String label,
                                                       final boolean selected) {
        return styleItem(new NoRightClickCheckBoxItem(label, selected));
    }

    public static JRadioButtonMenuItem createRadioItem(final String label,
                                                       final boolean selected) {
        return styleItem(new NoRightClickRadioItem(label, selected));
    }

    private static <T extends JMenuItem> T styleItem(final T item) {
        item.setFocusable(false);
        item.setRequestFocusEnabled(false);
        item.getAccessibleContext().setAccessibleName(item.getText());
        return item;
    }

    /**
     * A single "Close" item that runs onClose when chosen.
     */
    public static ReadoutPopupMenu installWithClose(final JComponent body, final Runnable onClose) {
        return installLabels(body, Collections.singletonList("Close"),
                Collections.singletonList(onClose));
    }

    /**
     * Each fixed string is wrapped in a supplier that returns it unchanged; a null actions list or
     * a size mismatch is rejected in installSuppliers.
     */
    public static ReadoutPopupMenu installLabels(final JComponent body,
                                                 final List<String> labels,
                                                 final List<Runnable> actions) {
        if (labels == null) {
            throw new IllegalArgumentException("labels");
        }
        final List<Supplier<String>> suppliers = new ArrayList<Supplier<String>>(labels.size());
        for (final String label : labels) {
            suppliers.add(() -> label);
        }
        return installSuppliers(body, suppliers, actions);
    }

    public static ReadoutPopupMenu installSuppliers(final JComponent body,
                                                    final List<Supplier<String>> labels,
                                                    final List<Runnable> actions) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("readout menu installation must run on the EDT");
        }
        // The lists must be the same length; for example, two labels with one action throw before
        // any listener is added.
        if (labels == null || actions == null || labels.size() != actions.size()) {
            throw new IllegalArgumentException("labels and actions must pair up");
        }
        return new ReadoutPopupMenu(body, labels, actions);
    }

    /**
     * Only a popup trigger or a right-button event gets past the first check, and nothing happens
     * after close.
     */
    private void handleMouse(final MouseEvent e) {
        if (this.closed || !(e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))) {
            return;
        }
        if (this.menuBuilder != null) {
            this.showBuiltMenu(e);
            return;
        }
        final JPopupMenu activePopup = this.popup;
        if (activePopup.isVisible()) {
            return;
        }
        // Null supplier results keep the previous text, and setText runs only when the text
        // changed.
        for (int i = 0; i < this.items.size(); i++) {
            final String label = this.labels.get(i).get();
            if (label != null && !label.equals(this.items.get(i).getText())) {
                this.items.get(i).setText(label);
            }
        }
        final Dimension size = Popups.preferredSizeOf(activePopup);
        // The menu is clamped so it fits inside the anchor where possible. For example, an anchor
        // 300 wide, a menu 120 wide and a click at x 250 give min(250, 180) = 180. A menu wider
        // than the anchor gives a negative limit, which is raised to 0.
        final int x = Math.max(0, Math.min(e.getX(), Math.max(0, this.anchor.getWidth() - size.width)));
        final int y = Math.max(0, Math.min(e.getY(), Math.max(0, this.anchor.getHeight() - size.height)));
        Popups.showPopupMenu(activePopup, this.anchor, x, y);
        e.consume();
    }

    /**
     * A builder that throws or returns null leaves no menu shown and keeps the previous state.
     */
    private void showBuiltMenu(final MouseEvent e) {
        if (this.popup != null && this.popup.isVisible()) {
            return;
        }
        final JPopupMenu built;
        try {
            built = this.menuBuilder.apply(e);
        } catch (RuntimeException ex) {
            return;
        }
        if (built == null) {
            return;
        }
        // The old menu is torn down while this.popup still points to it, so its wrapped listeners
        // are removed before the new menu replaces it.
        this.hideMenu();
        this.popup = built;
        this.attachItems(built, built.getComponents());
        built.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent event) {
                // Runs after the hide finishes and tears down only if this menu is still the
                // current one and still hidden, so a newer menu or a re-shown one is left alone.
                SwingUtilities.invokeLater(() -> {
                    if (ReadoutPopupMenu.this.popup == built && !built.isVisible()) {
                        ReadoutPopupMenu.this.hideMenu();
                    }
                });
            }

            @Override
            public void popupMenuCanceled(final PopupMenuEvent event) {
            }
        });
        final Dimension size = Popups.preferredSizeOf(built);
        final int x = Math.max(0, Math.min(e.getX(), Math.max(0, this.anchor.getWidth() - size.width)));
        final int y = Math.max(0, Math.min(e.getY(), Math.max(0, this.anchor.getHeight() - size.height)));
        Popups.showPopupMenu(built, this.anchor, x, y);
        e.consume();
    }

    /**
     * A JMenu is also a JMenuItem, so a submenu's children are wrapped through the recursion and
     * the submenu itself is wrapped as well.
     */
    private void attachItems(final JPopupMenu menu, final Component[] components) {
        for (final Component component : components) {
            if (component instanceof JMenu) {
                this.attachItems(menu, ((JMenu) component).getMenuComponents());
            }
            if (component instanceof JMenuItem) {
                final JMenuItem item = (JMenuItem) component;
                // The existing listeners are taken off and captured so they can run only through
                // the wrapper below, in their original order.
                final ActionListener[] original = item.getActionListeners();
                for (final ActionListener listener : original) {
                    item.removeActionListener(listener);
                }
                // Forward to the original listeners only while this menu is still open and current.
                final ActionListener listener = event -> {
                    for (final ActionListener delegate : original) {
                        // The check runs before each delegate, so if an earlier delegate closes
                        // the menu or replaces it, the remaining delegates are skipped.
                        if (this.closed || this.popup != menu) {
                            return;
                        }
                        delegate.actionPerformed(event);
                    }
                };
                item.addActionListener(listener);
                this.items.add(item);
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Tears down only in builder mode. Nulling popup first makes the deferred check in
     * showBuiltMenu see that this menu is no longer current, and each wrapped listener is removed
     * from its own item before the menu is emptied.
     */
    private void hideMenu() {
        final JPopupMenu activePopup = this.menuBuilder == null ? null : this.popup;
        if (activePopup == null) {
            return;
        }
        this.popup = null;
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).removeActionListener(this.listeners.get(i));
        }
        this.items.clear();
        this.listeners.clear();
        activePopup.setVisible(false);
        activePopup.removeAll();
        activePopup.setInvoker(null);
    }

    /**
     * May be called from any thread; off the event dispatch thread the work is queued there, so
     * Swing state is only touched on that thread.
     */
    @Override
    public void close() {
        if (SwingUtilities.isEventDispatchThread()) {
            this.dispose();
        }
        else {
            SwingUtilities.invokeLater(this::dispose);
        }
    }

    /**
     * Safe to call more than once because of the closed flag.
     */
    private void dispose() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // In builder mode hideMenu already clears popup, items and listeners, so the popup steps
        // below only affect the fixed-mode menu.
        this.hideMenu();
        if (this.popup != null) {
            this.popup.setVisible(false);
        }
        this.anchor.removeMouseListener(this.mouseHandler);
        // Cleared whether or not install set a hit test.
        HoverTips.setHitTest(this.anchor, (Predicate<Point>) null);
        // In fixed mode this removes the listeners added by the constructor; in builder mode the
        // lists are usually already empty.
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).removeActionListener(this.listeners.get(i));
        }
        if (this.popup != null) {
            this.popup.removeAll();
            this.popup.setInvoker(null);
        }
        this.menuBuilder = null;
        this.anchor = null;
        this.actions = null;
        this.labels = null;
        this.mouseHandler = null;
        this.listeners = null;
        this.items = null;
        // Dropping every reference leaves the object unusable, and later mouse events can no
        // longer reach it because its listener is off the anchor.
        this.popup = null;
    }

    // Menu items that swallow right-button clicks instead of acting on them.
    private static final class NoRightClickMenuItem extends JMenuItem {
        NoRightClickMenuItem(final String text) {
            super(text);
        }

        /**
         * Called while the menu is showing and routing events through the selection manager; the
         * overload below covers normal component dispatch, so right clicks are blocked on both
         * paths.
         */
        @Override
        public void processMouseEvent(final MouseEvent e, final MenuElement[] path,
                                      final MenuSelectionManager manager) {
            if (SwingUtilities.isRightMouseButton(e)) {
                e.consume();
                return;
            }
            super.processMouseEvent(e, path, manager);
        }

        @Override
        protected void processMouseEvent(final MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                e.consume();
                return;
            }
            super.processMouseEvent(e);
        }
    }

    /**
     * Same right-button filtering for check box items.
     */
    private static final class NoRightClickCheckBoxItem extends JCheckBoxMenuItem {
        NoRightClickCheckBoxItem(final String text, final boolean selected) {
            super(text, selected);
        }

        @Override
        public void processMouseEvent(final MouseEvent e, final MenuElement[] path,
                                      final MenuSelectionManager manager) {
            if (SwingUtilities.isRightMouseButton(e)) {
                e.consume();
                return;
            }
            super.processMouseEvent(e, path, manager);
        }

        @Override
        protected void processMouseEvent(final MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                e.consume();
                return;
            }
            super.processMouseEvent(e);
        }
    }

    /**
     * Same right-button filtering for radio items.
     */
    private static final class NoRightClickRadioItem extends JRadioButtonMenuItem {
        NoRightClickRadioItem(final String text, final boolean selected) {
            super(text, selected);
        }

        @Override
        public void processMouseEvent(final MouseEvent e, final MenuElement[] path,
                                      final MenuSelectionManager manager) {
            if (SwingUtilities.isRightMouseButton(e)) {
                e.consume();
                return;
            }
            super.processMouseEvent(e, path, manager);
        }

        @Override
        protected void processMouseEvent(final MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                e.consume();
                return;
            }
            super.processMouseEvent(e);
        }
    }
}
