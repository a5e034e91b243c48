package com.calnera.bookmap.pipper.hud;

import com.calnera.bookmap.pipper.journal2.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Scroll-pane helpers shared by the HUD's scrolling surfaces.
 */
public final class ScrollPanes {

    private ScrollPanes() {}

    /**
     * A vertically scrolling pane whose view has its own background {@code bg}, so unused space
     * below the content never shows the frame background. The pane and its viewport have no border.
     */
    public static JScrollPane wrapInScrollPane(JComponent content, Color bg) {
        var view = new PanelFactory.ScrollablePanel();
        view.setLayout(new BorderLayout());
        view.setOpaque(true);
        view.setBackground(bg);
        view.add(content, BorderLayout.CENTER);
        var scroller = new JScrollPane(view,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(null);
        scroller.setViewportBorder(null);
        scroller.getViewport().setBackground(bg);
        // This fixes each scroll step at 16 px regardless of what the view reports.
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        return scroller;
    }

    /**
     * Height {@code tabs} takes beyond the visible viewport of its selected scroller (tab strip and
     * borders), never negative. {@code 0} when {@code tabs} is not a tabbed pane or its selected tab
     * is not a scroll pane. Lays both out first so the sizes are current.
     */
    public static int overflowHeight(Component tabs) {
        if (!(tabs instanceof JTabbedPane tabbed)) return 0;
        // Both containers are laid out before their sizes are read, so the result reflects the
        // current children rather than the last layout pass.
        tabbed.doLayout();
        if (!(tabbed.getSelectedComponent() instanceof JScrollPane sp)) return 0;
        sp.doLayout();
        // For example, a tabbed pane 300 px tall with a 260 px viewport extent gives 40.
        return Math.max(0, tabbed.getHeight() - sp.getViewport().getExtentSize().height);
    }

    /**
     * Wraps a label inside a scroll pane that scrolls in either direction only when the label
     * overflows its viewport.
     */
    public static JScrollPane wrapLabel(JLabel label) {
        JScrollPane scroller = new JScrollPane(label,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setBorder(null);
        scroller.getViewport().setBackground(label.getBackground());
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        scroller.getHorizontalScrollBar().setUnitIncrement(16);
        return scroller;
    }

    /**
     * Sum of the stacked parts plus 4 px, with negative parts counted as zero and the content at
     * least 1 px; capped at {@code cap} when {@code cap} is positive.
     */
    public static int stackedHeight(int top, int middle, int bottom, int content, int cap) {
        // For example, top 20, middle -5, bottom 10 and content 0 give 20 + 0 + 10 + 1 + 4 = 35.
        int total = Math.max(0, top) + Math.max(0, middle) + Math.max(0, bottom) + Math.max(1, content) + 4;
        return cap > 0 ? Math.min(total, cap) : total;
    }

    /** The look and feel's scroll bar width, or 17 when it does not define one. */
    public static int scrollBarWidth() {
        Object width = UIManager.get("ScrollBar.width");
        // The fallback also covers a value of a type other than Integer.
        return width instanceof Integer w ? w : 17;
    }

    /** Client-property key under which a scroller remembers the kind of content it shows. */
    private static final String BODY_KIND_KEY = "pipper.hudBodyKind";

    /**
     * Tags {@code inner}'s enclosing scroller with the kind of content now filling it, resetting the
     * scroll to the top when that kind changes. Repeats of the same kind keep the scroll position.
     */
    public static void setBodyKind(Component inner, String reportedKind) {
        JScrollPane enclosing = inner == null ? null
                : (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, inner);
        if (enclosing == null || reportedKind == null) return;
        // A scroller that has never been tagged has a null property, so the first call always tags
        // it and resets the position.
        if (!reportedKind.equals(enclosing.getClientProperty(BODY_KIND_KEY))) {
            enclosing.putClientProperty(BODY_KIND_KEY, reportedKind);
            enclosing.getViewport().setViewPosition(new Point(0, 0));
        }
    }

}
