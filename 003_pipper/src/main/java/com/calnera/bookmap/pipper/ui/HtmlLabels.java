/*
 * Makes JLabels fit their width by rendering the text as width-limited HTML, and keeps that fit
 * current as size, font and text change. Each entry point attaches one AutoFitLabel per label and
 * stores it as a client property, so later calls can find it and a second attach does nothing. The
 * fitter listens to the label's component, property and hierarchy events, and in wrap mode also to
 * its parent's resizes. It re-measures with a scratch JLabel, and a flag stops the label's own
 * resulting text change from starting another fit.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JLabel;

public final class HtmlLabels {

    /**
     * Client property key for the fitter; prefixing it with the class name keeps it apart from
     * other client properties.
     */
    private static final String OWNER_KEY = HtmlLabels.class.getName() + ".owner";

    private HtmlLabels() {

    }

    /**
     * Truncation mode: the current text is escaped now, and later plain-text setText calls are
     * escaped again by the fitter. A minWidth below 60 is raised to 60.
     */
    public static void autoFit(JLabel label, int minWidth) {
        String text = label.getText() == null ? "" : label.getText();
        attachFitter(label, escapeHtml(text), text, minWidth, true, false);
    }

    /**
     * Wrap mode: the text breaks onto more lines only when the parent is narrower than the
     * one-line text.
     */
    public static void autoFit(JLabel label) {
        String text = label.getText() == null ? "" : label.getText();
        attachFitter(label, escapeHtml(text), text, 60, true, true);
    }

    /**
     * The caller gives escaped HTML and plain text separately and escaping stays off. A later
     * setText only triggers a refit, which puts back HTML built from the escaped text given here.
     */
    public static JLabel createFitLabel(String escapedHtml, String fullText, int minWidth) {
        JLabel label = new JLabel();
        attachFitter(label, escapedHtml, fullText, minWidth, false, false);
        return label;
    }

    /**
     * Compares against the fitter's plain text when one is attached, because the label's own text
     * is then the generated HTML. Equal text is not set again, so no refit runs; null counts as
     * empty.
     */
    public static void updateText(JLabel label, String text) {
        String value = text == null ? "" : text;
        Object owner = label.getClientProperty(OWNER_KEY);
        String current = owner instanceof AutoFitLabel
                ? ((AutoFitLabel) owner).plainText : label.getText();
        if (!value.equals(current)) {
            label.setText(value);
        }
    }

    /**
     * Refits only if the width, font or text differ from the last fit; a null label or one with no
     * fitter is ignored.
     */
    public static void refreshFit(JLabel label) {
        Object owner = label == null ? null : label.getClientProperty(OWNER_KEY);
        if (owner instanceof AutoFitLabel) {
            ((AutoFitLabel) owner).refreshIfChanged();
        }
    }

    /**
     * Refits regardless of what has changed.
     */
    public static void fitNow(JLabel label) {
        Object owner = label == null ? null : label.getClientProperty(OWNER_KEY);
        if (owner instanceof AutoFitLabel) {
            ((AutoFitLabel) owner).refit();
        }
    }

    private static void attachFitter(JLabel label, String escapedHtml, String fullText,
            int minWidth, boolean escaping, boolean wrapping) {
        // Attaching twice does nothing, so the first call's text, width and mode stay in force.
        if (label.getClientProperty(OWNER_KEY) instanceof AutoFitLabel) {
            return;
        }
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        AutoFitLabel fitter = new AutoFitLabel(label, escapedHtml, fullText, minWidth,
                escaping, wrapping);
        label.putClientProperty(OWNER_KEY, fitter);
        label.addComponentListener(fitter);
        // The parent is watched only if the label already has one at attach time; the watch then
        // moves with the label when its parent changes.
        if (wrapping && label.getParent() != null) {
            fitter.followsParent = true;
            fitter.watchParent(label.getParent());
        }
        label.addPropertyChangeListener(fitter);
        label.addHierarchyListener(fitter::onHierarchyChanged);
        // The first fit runs immediately, so the label holds its HTML or wrapped form before it is
        // first shown.
        fitter.refit();
    }

    /**
     * Escapes the five HTML-special characters: "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        // The 16 spare characters leave room for a few entities before the builder has to grow.
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Per-label state and listener: a component listener on the label and possibly its parent, a
     * property listener on the label, and a hierarchy listener through onHierarchyChanged.
     */
    private static final class AutoFitLabel extends ComponentAdapter
            implements PropertyChangeListener {

        private final JLabel label;
        private final int minWidth;
        private final boolean escapeText;
        private final boolean wrapMode;
        private String escapedText;
        private String plainText;
        /**
         * Set while refit runs, so the setText and size calls it makes do not start a nested fit
         * through propertyChange.
         */
        private boolean updating;
        /**
         * Width, font and escaped text of the last fit; refreshIfChanged compares against them,
         * and -1 means no fit has run yet.
         */
        private int lastWidth = -1;
        private Font lastFont;
        private String lastText;
        /** The name the fitter last gave the label. */
        private String ownName;
        /** The parent this fitter currently listens to, if any. */
        private Container watchedParent;
        /** Whether the watch follows the label to a new parent. */
        private boolean followsParent;

        AutoFitLabel(JLabel label, String escapedText, String plainText,
                int minWidth, boolean escapeText, boolean wrapMode) {
            this.label = label;
            this.escapedText = escapedText;
            this.plainText = plainText == null ? "" : plainText;
            // For example, a requested minimum of 40 becomes 60.
            this.minWidth = Math.max(60, minWidth);
            this.escapeText = escapeText;
            this.wrapMode = wrapMode;
        }

        @Override
        public void componentResized(ComponentEvent e) {
            // Resizes while the label is off screen are ignored; the hierarchy listener refreshes
            // the fit once the label is showing.
            if (label.isShowing()) {
                refreshIfChanged();
            }
        }

        private void watchParent(Container parent) {
            if (watchedParent != null) {
                watchedParent.removeComponentListener(this);
            }
            watchedParent = parent;
            if (parent != null) {
                parent.addComponentListener(this);
            }
        }

        void onHierarchyChanged(HierarchyEvent e) {
            // When the label moves to another container the parent watch moves with it; removal
            // gives a null parent, which only drops the old watch.
            if (followsParent && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0
                    && e.getChanged() == label) {
                watchParent(label.getParent());
            }
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && label.isShowing()) {
                refreshIfChanged();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (updating) {
                return;
            }
            // In escaping mode, plain text set from outside replaces the stored text. Text
            // starting with <html>, in any case, leaves the stored text unchanged, which includes
            // the fitter's own HTML.
            if ("text".equals(e.getPropertyName()) && escapeText) {
                String newText = e.getNewValue() instanceof String
                        ? (String) e.getNewValue() : "";
                if (!newText.toLowerCase(Locale.ROOT).startsWith("<html>")) {
                    plainText = newText;
                    escapedText = escapeHtml(newText);
                }
            }
            // A UI change is included because a look-and-feel switch can replace the label's font.
            if ("text".equals(e.getPropertyName())
                    || "font".equals(e.getPropertyName())
                    || "UI".equals(e.getPropertyName())) {
                refit();
            }
        }

        private void refreshIfChanged() {
            // Wrap mode compares against the parent's available width and truncation mode against
            // the label's target width, matching what each records in lastWidth.
            int candidate = wrapMode ? availableWidth() : targetWidth();
            if (candidate != lastWidth || !Objects.equals(label.getFont(), lastFont)
                    || !escapedText.equals(lastText)) {
                refit();
            }
        }

        void refit() {
            if (updating) {
                return;
            }
            updating = true;
            try {
                if (wrapMode) {
                    wrapText();
                    return;
                }
                int labelWidth = targetWidth();
                // 12 px is kept back from the label width, with a floor of 60; for example, a 300
                // px label gives innerWidth 288.
                int innerWidth = Math.max(60, labelWidth - 12);
                JLabel measure = new JLabel();
                measure.setFont(label.getFont());
                // Binary search for the fewest 6px steps that make the HTML fit.
                int maxSteps = (innerWidth - 60) / 6;
                int bestSteps = 0;
                // If the text already fits at full inner width, no steps are used. Otherwise the
                // search looks in 1..maxSteps for the smallest step count that fits, defaulting to
                // maxSteps. For example, innerWidth 288 gives maxSteps 38, so the body width
                // ranges from 288 down to 60.
                if (maxSteps > 0 && !fitsAt(measure, innerWidth, 0)) {
                    int lo = 1;
                    int hi = maxSteps;
                    bestSteps = maxSteps;
                    while (lo <= hi) {
                        int mid = (lo + hi) >>> 1;
                        if (fitsAt(measure, innerWidth, mid)) {
                            bestSteps = mid;
                            hi = mid - 1;
                        } else {
                            lo = mid + 1;
                        }
                    }
                }
                String html = truncatedHtml(innerWidth - 6 * bestSteps);
                measure.setText(html);
                // The height comes from the measured HTML. Setting the maximum height to the same
                // value lets layouts that honour maximum size widen the label but not stretch it
                // vertically.
                int height = Math.max(1, measure.getPreferredSize().height);
                label.setText(html);
                nameLabel();
                label.setPreferredSize(new Dimension(labelWidth, height));
                label.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
                label.revalidate();
                label.repaint();
                lastWidth = labelWidth;
                lastFont = label.getFont();
                lastText = escapedText;
            } finally {
                updating = false;
            }
        }

        private void wrapText() {
            // Wrapping happens only when the parent has a width, a font is set, the one-line text
            // plus insets is wider than that space, and the trimmed text has a space to break at.
            // Otherwise the plain text is shown, and the null sizes hand sizing back to the
            // label's own computation.
            int parentWidth = availableWidth();
            Font font = label.getFont();
            Insets insets = label.getInsets();
            int unwrappedWidth = font == null ? 0
                    : label.getFontMetrics(font).stringWidth(plainText)
                            + insets.left + insets.right;

            Dimension preferredSize = null;
            if (parentWidth > 0 && font != null && unwrappedWidth > parentWidth
                    && plainText.trim().indexOf(' ') >= 0) {
                // A strikethrough font is mirrored with a strike tag around the body.
                String body = TextAttribute.STRIKETHROUGH_ON.equals(
                        font.getAttributes().get(TextAttribute.STRIKETHROUGH))
                        ? "<strike>" + escapedText + "</strike>" : escapedText;
                // The width left for text is the parent width minus the label's horizontal insets,
                // at least 1.
                int textWidth = Math.max(1, parentWidth - insets.left - insets.right);
                JLabel measure = new JLabel();
                measure.setFont(font);
                // Binary search for the widest HTML body width that still fits.
                int lo = 1;
                int hi = textWidth;
                int bestWidth = 1;
                // For example, a textWidth of 200 first tries 100, then halves the range up or
                // down, keeping the largest body width whose rendered width is at most 200.
                while (lo <= hi) {
                    int mid = (lo + hi) >>> 1;
                    measure.setText(htmlWrap(body, mid));
                    if (measure.getPreferredSize().width <= textWidth) {
                        bestWidth = mid;
                        lo = mid + 1;
                    } else {
                        hi = mid - 1;
                    }
                }
                String html = htmlWrap(body, bestWidth);
                measure.setText(html);
                Dimension natural = measure.getPreferredSize();
                label.setText(html);
                // The preferred width is capped at the parent width; the height grows with the
                // wrapped lines plus insets.
                preferredSize = new Dimension(
                        Math.min(parentWidth, natural.width + insets.left + insets.right),
                        Math.max(1, natural.height + insets.top + insets.bottom));
            } else {
                label.setText(plainText);
            }
            nameLabel();
            label.setPreferredSize(preferredSize);
            label.setMaximumSize(preferredSize);
            label.revalidate();
            label.repaint();
            lastWidth = parentWidth;
            lastFont = font;
            lastText = escapedText;
        }

        /** Names the label by its plain text, unless its owner has set another name since the last fit. */
        private void nameLabel() {
            if (ownName == null || ownName.equals(label.getAccessibleContext().getAccessibleName())) {
                ownName = plainText;
                label.getAccessibleContext().setAccessibleName(plainText);
            }
        }

        private static String htmlWrap(String body, int width) {
            return "<html><body style='width:" + width + "px'>" + body + "</body></html>";
        }

        /**
         * Returns 0 when there is no parent or it has not been laid out yet, which turns wrapping
         * off. For example, a 400 px parent with 5 px insets on each side and a FlowLayout hgap of
         * 5 gives 400 − 10 − 10 = 380.
         */
        private int availableWidth() {
            Container parent = label.getParent();
            if (parent == null || parent.getWidth() <= 0) {
                return 0;
            }
            Insets margins = parent.getInsets();
            int horizontalGaps = parent.getLayout() instanceof FlowLayout
                    ? 2 * ((FlowLayout) parent.getLayout()).getHgap() : 0;
            return parent.getWidth() - margins.left - margins.right - horizontalGaps;
        }

        private String truncatedHtml(int width) {
            return "<html><body style='width:" + width + "px'>" + escapedText + "</body></html>";
        }

        /**
         * The text fits when the HTML, rendered at the narrowed body width, is no wider than
         * innerWidth.
         */
        private boolean fitsAt(JLabel measure, int innerWidth, int steps) {
            measure.setText(truncatedHtml(innerWidth - 6 * steps));
            return measure.getPreferredSize().width <= innerWidth;
        }

        /**
         * Uses the label's own width, then the parent's inner width, then minWidth, and never goes
         * below 60. For example, a label that has not been laid out, inside a parent of width 0,
         * gets minWidth.
         */
        private int targetWidth() {
            int width = label.getWidth();
            if (width <= 0 && label.getParent() != null) {
                Insets margins = label.getParent().getInsets();
                width = label.getParent().getWidth() - margins.left - margins.right;
            }
            return Math.max(60, width > 0 ? width : minWidth);
        }
    }
}
