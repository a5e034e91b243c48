package com.calnera.bookmap.pipper.hud;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Decides which HUD section (if any) sits under a screen point of an
 * HTML-rendered {@link JLabel}.
 *
 * <p>The lookup is geometric as well as semantic: the point must lie on a
 * rendered glyph, and the section is taken from the {@code class} attribute
 * of the character element under it (or one of its ancestors).  When that
 * yields nothing, the element tree is walked and the first tagged leaf whose
 * row band contains the point wins.
 */
public final class HudHitTester {

    /** Prefix shared by every HUD section class name. */
    public static final String HUD_PREFIX = "hud-";
    /** Closing tag of a section span. */
    public static final String CLOSE_SPAN = "</span>";

    private HudHitTester() {}

    /** Drill-down regions.  Matching is by class name. */
    public enum HudSection {
        LEDGER("hud-ledger"),
        TRADE_2("hud-trade2"),
        WARNINGS("hud-warn"),
        TARGET_RR("hud-rr"),
        SETUP("hud-setup"),
        RISK_REWARD("hud-riskreward"),
        PRICES("hud-prices"),
        EXITS("hud-exits"),
        /** The whole trade card. */
        TRADE_CARD("hud-card"),
        /**
         * Empty class: fromClass skips NONE, so it is never returned through a class match.
         */
        NONE("");

        /**
         * Same value as the outer CLOSE_SPAN; wrap closes with this one.
         */
        public static final String CLOSE_SPAN = "</span>";

        /** CSS class name of this section, empty for {@link #NONE}. */
        public final String cssClass;

        HudSection(String cssClass) {
            this.cssClass = cssClass;
        }

        /** Opening tag for this section, or empty for {@link #NONE}.  The
         *  matching close tag is {@link #CLOSE_SPAN}. */
        public String openTag() {
            return this == NONE ? "" : "<span class='" + cssClass + "'>";
        }

        /** Wraps {@code text} (which must be a complete, already-converted
         *  HTML fragment) in this section's span.  No-op for {@link #NONE}. */
        public String wrap(String text) {
            // A null text becomes "", while empty text and NONE return the input unchanged.
            if (text == null || text.isEmpty() || this == NONE) return text == null ? "" : text;
            return openTag() + text + CLOSE_SPAN;
        }

        /** Maps a {@code class} attribute value back to a section, or
         *  {@link #NONE} when the value doesn't belong to the HUD vocabulary. */
        public static HudSection fromClass(Object classAttr) {
            if (classAttr == null) return NONE;
            // The whole trimmed value must equal one class name, so "hud-rr" matches but a
            // multi-class value such as "hud-rr big" gives NONE.
            String c = classAttr.toString().trim();
            if (!c.startsWith("hud-")) return NONE;
            for (HudSection s : values()) {
                if (s != NONE && s.cssClass.equals(c)) return s;
            }
            return NONE;
        }
    }

    /**
     * Text-geometry pre-check: {@code true} only when {@code p} falls inside
     * the rendered bounds of an actual glyph on the label.  viewToModel snaps
     * any point outside the text extents to the nearest character, so the
     * glyphs around the mapped position are checked directly.
     */
    public static boolean isOverText(JLabel label, Point p) {
        // BasicHTML keeps the root View of an HTML-rendered label in the "html" client property,
        // so plain-text labels never count as over text.
        Object html = label.getClientProperty("html");
        if (!(html instanceof View)) return false;
        Rectangle bounds = contentBounds(label);
        if (!bounds.contains(p)) return false;
        // Test the glyph at the mapped position and the one before it.
        View root = (View) html;
        try {
            Position.Bias[] biasRet = new Position.Bias[1];
            int pos = root.viewToModel(p.x, p.y, bounds, biasRet);
            int docLen = root.getDocument().getLength();
            // pos may equal docLen, meaning the point maps past the last character; any other
            // out-of-range value is treated as a miss.
            if (pos >= 0 && pos <= docLen) {
                // Tests pos-1 and pos, clipped to [0, docLen-1]: pos 0 tests only 0, and pos ==
                // docLen tests only docLen-1.
                int s = Math.max(0, pos - 1);
                for (int i = s; i <= pos && i < docLen; i++) {
                    // Shape of the single character [i, i+1], so the point has to sit on that
                    // glyph's own box.
                    Shape ch = root.modelToView(i, Position.Bias.Forward, i + 1, Position.Bias.Backward, bounds);
                    if (ch != null && ch.getBounds().contains(p)) return true;
                }
            }
        } catch (BadLocationException | RuntimeException e) {
            // A view that cannot map the point is reported as not over text.
            return false;
        }
        return false;
    }

    /** Returns the deepest HUD section under {@code p}, or
     *  {@link HudSection#NONE}. */
    public static HudSection hitTest(JLabel label, Point p) {
        if (label == null || p == null) return HudSection.NONE;
        if (!isOverText(label, p)) return HudSection.NONE;
        Object html = label.getClientProperty("html");
        if (!(html instanceof View)) return HudSection.NONE;

        View root = (View) html;
        Rectangle bounds = contentBounds(label);
        if (!bounds.contains(p)) return HudSection.NONE;

        try {
            // Primary: resolve the glyph under the cursor by model position.
            HudSection hit = kindAt(root, bounds, p);
            if (hit != HudSection.NONE) return hit;
            // Fallback: row-based containment over the document leaves.
            return kindInRoot(root, bounds, p);
        } catch (RuntimeException ignore) {
            return HudSection.NONE;
        }
    }

    // ── internals ───────────────────────────────────────────────────────────

    /** The label's content area (insets removed). */
    static Rectangle contentBounds(JLabel label) {
        // Example: a 200x50 label with 4px insets on every side gives (4,4,192,42). Insets larger
        // than the label give a negative size that contains no point.
        Insets insets = label.getInsets();
        return new Rectangle(insets.left, insets.top,
                label.getWidth() - insets.left - insets.right,
                label.getHeight() - insets.top - insets.bottom);
    }

    static HudSection kindAt(View root, Rectangle bounds, Point p) {
        Document doc = root.getDocument();
        if (!(doc instanceof StyledDocument)) return HudSection.NONE;
        int length = doc.getLength();
        if (length == 0) return HudSection.NONE;

        Position.Bias[] biasRet = new Position.Bias[1];
        int pos = root.viewToModel(p.x, p.y, bounds, biasRet);
        if (pos < 0) return HudSection.NONE;
        // A Backward bias means the point belongs to the character before pos.
        if (biasRet[0] == Position.Bias.Backward && pos > 0) pos--;
        // The end position (pos == length) is moved onto the last character.
        pos = Math.min(pos, length - 1);

        // viewToModel clamps to the nearest text position rather than
        // reporting "no text here", so require the point to sit near the
        // glyph's rendered Y extent before trusting the model mapping.
        if (!isNearLine(root, bounds, pos, p.y)) return HudSection.NONE;

        // Walk from the leaf up; the first element declaring a section wins.
        Element el = ((StyledDocument) doc).getCharacterElement(pos);
        // Starts at the character leaf, so the deepest declaring element takes precedence over
        // enclosing ones.
        while (el != null) {
            HudSection k = kindOf(el.getAttributes());
            if (k != HudSection.NONE) return k;
            el = el.getParentElement();
        }
        return HudSection.NONE;
    }

    /**
     * Row-based fallback for {@link #hitTest}.  Walks the document leaves and,
     * for the first one whose run carries a section class, returns that
     * section when the cursor falls inside the leaf's vertical band.
     * Horizontal containment is not checked here.
     */
    static HudSection kindInRoot(View root, Rectangle bounds, Point p) {
        Document doc = root.getDocument();
        Element first = doc.getDefaultRootElement();
        if (first == null) return HudSection.NONE;
        return kindInElement(root, bounds, first, p.y);
    }

    private static HudSection kindInElement(View root, Rectangle bounds,
                                            Element el, int py) {
        if (el.isLeaf()) {
            // The section class may live on an ancestor; walk up to find it.
            HudSection k = HudSection.NONE;
            // Stops at the first element, nearest the leaf, that declares a section.
            for (Element ancestor = el; ancestor != null && k == HudSection.NONE; ancestor = ancestor.getParentElement()) {
                k = kindOf(ancestor.getAttributes());
            }
            if (k == HudSection.NONE) return HudSection.NONE;
            int start = el.getStartOffset();
            int end = el.getEndOffset();
            if (end <= start) return HudSection.NONE;
            // end is exclusive, so end-1 is the run's last character.
            Rectangle row = spanBounds(root, bounds, start, end - 1);
            if (row == null) return HudSection.NONE;
            // Only the vertical band is compared, so on a shared row the first tagged leaf in
            // document order shadows every later one.
            if (py >= row.y && py < row.y + row.height) return k;
            return HudSection.NONE;
        }
        int n = el.getElementCount();
        for (int i = 0; i < n; i++) {
            // Children are visited in document order and the first hit wins.
            HudSection k = kindInElement(root, bounds, el.getElement(i), py);
            if (k != HudSection.NONE) return k;
        }
        return HudSection.NONE;
    }

    /** True when Y {@code py} lies within the glyph at {@code pos}, widened
     *  by half its height (at least 2px) above and below. */
    private static boolean isNearLine(View root, Rectangle bounds, int pos, int py) {
        Rectangle glyph = spanBounds(root, bounds, pos, pos);
        if (glyph == null) return false;
        // Example: a 14px glyph gets 7px slop, accepting glyph.y-7 up to (excluding) glyph.y+21. A
        // 3px glyph gets the 2px minimum.
        int slop = Math.max(2, glyph.height / 2);
        return py >= glyph.y - slop && py < glyph.y + glyph.height + slop;
    }

    /** Bounding box of the glyph run [a,b], or null when the view cannot map
     *  either endpoint. */
    private static Rectangle spanBounds(View root, Rectangle bounds, int a, int b) {
        try {
            Shape va = root.modelToView(a, bounds, Position.Bias.Forward);
            // Math.max keeps a reversed pair from measuring before a; when b < a only a is
            // measured.
            Shape vb = root.modelToView(Math.max(a, b), bounds, Position.Bias.Forward);
            if (va == null || vb == null) return null;
            return va.getBounds().union(vb.getBounds());
        } catch (Exception ignore) {
            // Any mapping failure is reported as "no bounds", so callers treat it as a miss.
            return null;
        }
    }

    /** The HUD section an {@link AttributeSet} declares via {@code class},
     *  or {@link HudSection#NONE}.  Accepts both the direct class attribute
     *  and the class of a nested {@code SPAN} attribute set. */
    static HudSection kindOf(AttributeSet as) {
        if (as == null) return HudSection.NONE;
        HudSection k = HudSection.fromClass(as.getAttribute(HTML.Attribute.CLASS));
        if (k != HudSection.NONE) return k;
        // In an HTML document an inline span's attributes are stored as a nested set keyed by the
        // SPAN tag, not on the character element itself.
        Object styles = as.getAttribute(HTML.Tag.SPAN);
        if (styles instanceof AttributeSet) {
            return HudSection.fromClass(((AttributeSet) styles).getAttribute(HTML.Attribute.CLASS));
        }
        return HudSection.NONE;
    }
}
