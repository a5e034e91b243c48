package com.calnera.bookmap.pipper.hud;

import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The quick-action toolbar housing and its width measurements.
 * The toolbar is composed of two sibling panels: {@value #STRIP_NAME} and
 * {@value #CHECKS_NAME}.  They sit side by side when the width allows and
 * are stacked (strip over checks) otherwise.
 */
public final class HudToolbars {

    /** Component name of the strip child. */
    public static final String STRIP_NAME = "hudToolbarStrip";
    /** Component name of the wrap row housing the checkboxes. */
    public static final String CHECKS_NAME = "hudToolbarChecks";

    private HudToolbars() {}

    /**
     * Composes {@code strip} + {@code checks} into the toolbar housing,
     * laid out by {@link StackedPairLayout}.
     */
    public static JPanel createToolbar(JPanel strip, JPanel checks, Color background) {
        // Replaces whatever layout checks had, with zero gaps so it wraps without extra spacing.
        checks.setLayout(new WrapLayout(0, 0));

        // The layout holds both children directly, so they must also be added to this panel for it
        // to place them.
        JPanel toolbar = new JPanel(new StackedPairLayout(strip, checks));
        toolbar.setBackground(background);
        toolbar.add(strip);
        toolbar.add(checks);
        return toolbar;
    }

    /**
     * Sum, over the named checks and strip parts found under {@code toolbar},
     * of each part's L+R insets and its children's preferred widths.
     */
    public static int stripWidth(Container toolbar) {
        if (toolbar == null) return 0;
        int width = 0;
        // Resolve the parts by name anywhere in the tree.
        for (String name : new String[]{ CHECKS_NAME, STRIP_NAME }) {
            Component part = findNamed(toolbar, name);
            // A missing or non-container part contributes 0.
            if (!(part instanceof Container)) continue;
            Container c = (Container) part;
            Insets ci = c.getInsets();
            width += ci.left + ci.right;
            for (Component ch : c.getComponents()) {
                width += ch.getPreferredSize().width;
            }
        }
        return width;
    }

    /** First descendant-or-self whose name is {@code name}, or null. */
    private static Component findNamed(Component c, String name) {
        // Depth-first with self checked before children, so an outer match hides deeper ones.
        if (name.equals(c.getName())) return c;
        if (c instanceof Container) {
            for (Component ch : ((Container) c).getComponents()) {
                Component r = findNamed(ch, name);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Minimum panel width (px, at least 1) needed by the widest of
     * {@code requirements}, as measured by {@link #measureWidth}.
     */
    public static int requiredWidth(Component... requirements) {
        // Starts at 1, so no arguments, null or all-zero measurements still give 1.
        int width = 1;
        if (requirements != null) {
            for (Component req : requirements) {
                width = Math.max(width, measureWidth(req, 0));
            }
        }
        return width;
    }

    /**
     * Widest path from {@code c} down to an interactive leaf (button, combo,
     * spinner, text component or non-html label): every container on the way
     * adds its L+R insets, the leaf adds its preferred width.  Html labels and
     * non-container components count as zero.
     */
    private static int measureWidth(Component c, int width) {
        if (c == null) return 0;
        boolean leaf = c instanceof javax.swing.AbstractButton
                    || c instanceof javax.swing.JComboBox
                    || c instanceof javax.swing.JSpinner
                    || c instanceof javax.swing.text.JTextComponent;
        if (c instanceof JLabel) {
            String t = ((JLabel) c).getText();
            // A label is a leaf only when its text is non-null and does not start with "<html"
            // (any case). Otherwise it falls through to the container branch, and with no children
            // it counts 0.
            leaf = t != null && !t.regionMatches(true, 0, "<html", 0, 5);
        }
        if (leaf) {
            return width + c.getPreferredSize().width;
        }
        if (!(c instanceof Container)) {
            return 0;
        }
        Container p = (Container) c;
        Insets pi = p.getInsets();
        // Insets accumulate down the path. Example: a panel with 5px left and right insets holding
        // an 80px button gives 90.
        int inner = width + pi.left + pi.right;
        int maxChild = 0;
        for (Component child : p.getComponents()) {
            maxChild = Math.max(maxChild, measureWidth(child, inner));
        }
        // A container with no measurable descendants returns 0, so its own insets are dropped.
        return maxChild;
    }

    /**
     * Lays out exactly two children: side by side (top on the left, bottom on
     * the right, vertically centred) when their preferred widths fit, else
     * stacked with the top child measured at the available width.
     */
    private static final class StackedPairLayout implements LayoutManager {
        /**
         * Vertical pixels between the stacked top and bottom.
         */
        private static final int GAP = 1;
        private final Component top;
        private final Container bottom;

        StackedPairLayout(Component top, Container bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        /**
         * The children are fixed in the constructor, so add and remove notifications are ignored.
         */
        @Override public void addLayoutComponent(String name, Component comp) {}
        @Override public void removeLayoutComponent(Component comp) {}

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return sizeOf(parent, true);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return sizeOf(parent, false);
        }

        private Dimension sizeOf(Container parent, boolean minimum) {
            int availW = parent.getWidth();
            // Falls back to the parent's width when this panel has no width yet.
            if (availW <= 0 && parent.getParent() != null) {
                availW = parent.getParent().getWidth();   // host not yet laid out
            }
            Insets pi = parent.getInsets();
            availW -= (pi.left + pi.right);

            Dimension tp = minimum ? top.getMinimumSize() : top.getPreferredSize();
            Dimension bp = minimum ? bottom.getMinimumSize() : bottom.getPreferredSize();

            // Overflow: stack, measuring both children at the available width.
            if (tp.width + bp.width > availW && availW > 0) {
                Dimension pw = sizeWhenNarrow(top, availW, minimum);
                // Temporarily gives bottom the available width so a wrapping layout reports its
                // wrapped height, then restores the width. Height is kept at least 1.
                int saved = bottom.getWidth();
                bottom.setSize(availW, Math.max(1, bottom.getHeight()));
                Dimension bm = minimum ? bottom.getMinimumSize() : bottom.getPreferredSize();
                bottom.setSize(saved, bottom.getHeight());
                // Stacked width is the available width, not the children's preferred widths.
                return new Dimension(pi.left + pi.right + availW,
                        pi.top + pi.bottom + pw.height + GAP + bm.height);
            }

            // Fits: side by side on one line.
            return new Dimension(pi.left + pi.right + tp.width + bp.width,
                    pi.top + pi.bottom + Math.max(tp.height, bp.height));
        }

        /**
         * Size of {@code top} when temporarily resized to {@code availW} wide
         * (at least 1px), so a wrapping child reports its wrapped height.
         * The original size is restored afterwards.
         */
        private static Dimension sizeWhenNarrow(Component top, int availW, boolean minimum) {
            int saved = top.getWidth(), sh = top.getHeight();
            top.setSize(Math.max(1, availW), Math.max(1, sh));
            Dimension ps = minimum ? top.getMinimumSize() : top.getPreferredSize();
            top.setSize(saved, sh);
            return ps;
        }

        @Override
        public void layoutContainer(Container parent) {
            // Takes the AWT tree lock, as layout managers do while moving children.
            synchronized (parent.getTreeLock()) {
                Insets i = parent.getInsets();
                int x = i.left, w = Math.max(0, parent.getWidth() - i.left - i.right);
                Dimension tp = top.getPreferredSize();
                Dimension bp = bottom.getPreferredSize();

                // Compares against the width actually assigned; sizeOf may have decided from a
                // fallback width.
                if (tp.width + bp.width <= w) {
                    // Side by side: top left, bottom right, each vertically
                    // centred on the shared line.
                    int lineH = Math.max(tp.height, bp.height);
                    top.setBounds(x, i.top + (lineH - tp.height) / 2, tp.width, tp.height);
                    // Bottom is right-aligned, leaving any spare width between the two children.
                    bottom.setBounds(x + w - bp.width, i.top + (lineH - bp.height) / 2, bp.width, bp.height);
                } else {
                    // Stacked: top gets its wrapped height at the available
                    // width, bottom takes the remaining height beneath it.
                    int h = parent.getHeight();
                    Dimension sized = sizeWhenNarrow(top, w, false);
                    int topH = sized.height;
                    top.setBounds(x, i.top, w, topH);
                    int by = i.top + topH + GAP;
                    // Bottom takes whatever height remains below top, clamped at 0 when top alone
                    // overflows.
                    bottom.setBounds(x, by, w, Math.max(0, h - i.top - i.bottom - topH - GAP));
                }
            }
        }
    }
}
