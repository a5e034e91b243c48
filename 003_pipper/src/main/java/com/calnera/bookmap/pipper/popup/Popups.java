/*
 * Builds popup menus and tooltip popups as heavyweight, non-focusable windows and keeps HoverTips
 * informed of them. Each menu reports its visibility changes through HoverTips.trackMenu, and
 * showing a menu first hides tips under its invoker. showTooltip makes a themed tip and wraps its
 * HTML text to a chosen width. It then places the tip below and right of a point and clamps it
 * into a window or screen area. The tip is shown through a factory that forces a heavyweight
 * popup. Failures are caught and turned into false, null or a zero size rather than thrown.
 */
package com.calnera.bookmap.pipper.popup;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.ThemeColors;
import com.calnera.bookmap.pipper.ui.WindowBounds;
import com.calnera.bookmap.pipper.ui.WindowPolicy;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicToolTipUI;
import javax.swing.text.View;

public final class Popups {

    private Popups() {
    }

    public static JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        // A heavyweight popup gets its own window, so the menu can extend past the invoker's
        // window; with focus disabled, opening it leaves keyboard focus where it was.
        menu.setLightWeightPopupEnabled(false);
        menu.setFocusable(false);
        menu.setRequestFocusEnabled(false);
        installVisibilityListener(menu);
        return menu;
    }

    public static JMenu createMenu(String text) {
        JMenu menu = new JMenu(text);
        menu.setFocusable(false);
        menu.setRequestFocusEnabled(false);
        // The submenu's own popup needs the same heavyweight, non-focus settings and listener,
        // because JMenu creates it separately.
        JPopupMenu popup = menu.getPopupMenu();
        popup.setLightWeightPopupEnabled(false);
        popup.setFocusable(false);
        popup.setRequestFocusEnabled(false);
        installVisibilityListener(popup);
        return menu;
    }

    /**
     * Returns 0x0 for a null menu, a null size or any exception, so callers can do layout math
     * without checks.
     */
    public static Dimension preferredSizeOf(JPopupMenu menu) {
        if (menu == null) {
            return new Dimension(0, 0);
        }
        try {
            Dimension size = menu.getPreferredSize();
            return size != null ? size : new Dimension(0, 0);
        } catch (Throwable t) {
            return new Dimension(0, 0);
        }
    }

    public static boolean showPopupMenu(JPopupMenu menu, Component invoker, int x, int y) {
        if (menu == null || invoker == null || !invoker.isShowing()) {
            return false;
        }
        try {
            // Tips still showing under the invoker are hidden first, so they do not stay drawn
            // beside the menu.
            HoverTips.hideTipsUnder(invoker);
            menu.show(invoker, x, y);
            // show can return without displaying the menu, so the real visibility is the result.
            return menu.isVisible();
        } catch (Throwable t) {
            // A failed show may leave the menu half open and attached to the invoker; hiding it
            // and clearing the invoker undoes both.
            try {
                menu.setVisible(false);
            } catch (Throwable ignored) {
            }
            try {
                menu.setInvoker(null);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * All three events go to HoverTips.trackMenu, and both closing paths report false, so a
     * cancelled menu is untracked as well.
     */
    private static void installVisibilityListener(JPopupMenu menu) {
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                HoverTips.trackMenu(menu, true);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                HoverTips.trackMenu(menu, false);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                HoverTips.trackMenu(menu, false);
            }
        });
    }

    public static Popup showTooltip(JComponent component, String text, Point dims) {
        Popup popup = null;
        try {
            TipComponent tip = new TipComponent();
            tip.setFont(component.getFont());
            tip.setTipText(text);
            tip.setBackground(ThemeColors.DEFAULT.background);
            tip.setForeground(ThemeColors.DEFAULT.foreground);
            tip.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(ThemeColors.DEFAULT.foreground),
                    BorderFactory.createEmptyBorder(4, 6, 4, 6)
            ));

            Point screenPoint = new Point(dims);
            SwingUtilities.convertPointToScreen(screenPoint, component);
            // When HoverTips.getWindowBounds(component, false) is true, the wrap width comes from
            // the component's window bounds; otherwise it comes from the usable screen.
            Rectangle usableScreen = WindowBounds.usableScreenArea(SwingUtilities.getWindowAncestor(component), null);

            Rectangle target = HoverTips.getWindowBounds(component, false)
                    ? WindowBounds.boundsForComponent(component)
                    : usableScreen;

            Dimension preferredSize = tip.layoutTip(target.width, text, HoverTips.getWindowBounds(component, false));

            // Fall back to the whole usable screen when the wrapped tip does not fit the component's area
            boolean tipTooTall = HoverTips.getWindowBounds(component, true) && preferredSize.height > target.height;
            if (tipTooTall) {
                target = usableScreen;
                preferredSize = tip.layoutTip(target.width, text, true);
            }

            // When the tip was too tall, target is already the usable screen, so both branches
            // clamp to the screen.
            Rectangle area = HoverTips.getWindowBounds(component, true) ? target : usableScreen;

            // The tip sits 12 px right of and 20 px below the point; a point at screen (100, 200)
            // gives a desired origin of (112, 220).
            Rectangle desired = new Rectangle(
                    screenPoint.x + 12,
                    screenPoint.y + 20,
                    preferredSize.width,
                    preferredSize.height
            );
            // Clamping moves the rectangle back inside the area so the tip stays on screen.
            Rectangle adjusted = WindowBounds.clampToArea(desired, area, new Dimension(1, 1));

            int x = adjusted.x;
            int y = adjusted.y;
            TipPopupFactory factory = new TipPopupFactory();
            popup = factory.createPopup(component, tip, x, y);
            popup.show();
            // The hosting window exists only once the popup is shown, so it is tagged after show.
            Window popupWindow = SwingUtilities.getWindowAncestor(tip);
            if (popupWindow != null) {
                WindowPolicy.tagWindow(popupWindow);
            }
            return popup;
        } catch (Throwable t) {
            // A popup created before the failure is hidden, so no orphan tip stays on screen; null
            // means no tip.
            if (popup != null) {
                try {
                    popup.hide();
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    private static final class TipPopupFactory extends PopupFactory {
        Popup createPopup(Component owner, Component content, int x, int y) {
            // Passing true asks PopupFactory for a heavyweight popup whatever the component's own
            // popup settings are.
            return getPopup(owner, content, x, y, true);
        }
    }

    private static final class TipComponent extends JToolTip {
        @Override
        public void updateUI() {
            // The basic UI is fixed regardless of the look and feel, so layoutTip's measuring
            // matches how the tip paints.
            setUI(new BasicToolTipUI());
        }

        Dimension layoutTip(int maxWidth, String text, boolean wrap) {
            Insets insets = getInsets();
            // The wrap width leaves the border insets and 6 px spare; with showTooltip's 1 px line
            // border plus 6 px side padding, insets are 7 per side, so maxWidth 300 wraps at 280.
            String tipText = wrap
                    ? FontSafe.wrapHtmlLines(text, getFontMetrics(getFont()), maxWidth - insets.left - insets.right - 6)
                    : text;
            // Clearing the fixed size makes super.getPreferredSize measure the new text instead of
            // returning the last layout.
            setPreferredSize(null);
            setTipText(tipText);
            BasicHTML.updateRenderer(this, tipText);

            Dimension pref = super.getPreferredSize();
            // Width is kept between 1 and maxWidth even when the unwrapped text is wider.
            int width = Math.max(1, Math.min(pref.width, maxWidth));
            Object html = getClientProperty(BasicHTML.propertyKey);
            int height = pref.height;
            if (html instanceof View) {
                View view = (View) html;
                // An HTML view is resized to the final width with zero height, so its Y span gives
                // the height of the text rewrapped at that width.
                view.setSize(Math.max(1, width - insets.left - insets.right - 6), 0);
                height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
            }
            Dimension layout = new Dimension(width, Math.max(1, height));
            setPreferredSize(layout);
            return layout;
        }
    }
}
