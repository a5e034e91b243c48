package com.calnera.bookmap.pipper.ui;

import java.awt.FontMetrics;

/**
 * Wraps long labels as HTML when the rendered width exceeds the
 * caller-supplied target, breaking lines between words.
 *
 * <p>Measurement is delegated to a {@link FontMetrics} supplied by the
 * caller.</p>
 *
 * <p>HTML escaping covers the three markup characters
 * ({@code &}, {@code <}, {@code >}) so labels containing them
 * render literally.</p>
 */
public final class HtmlWrap {

    private HtmlWrap() {}

    /**
     * Wraps {@code text} as an HTML label. Labels that fit within
     * {@code maxWidthPx} and do not start with {@code <html} are returned
     * unchanged; a fitting label that starts with {@code <html} is escaped
     * and wrapped in a single HTML line.
     *
     * @param text       the label to wrap (may be null)
     * @param metrics    font metrics used for width measurement
     * @param maxWidthPx maximum allowed rendered width in pixels
     * @return the label as-is when it fits, otherwise
     *         a {@code <html>...</html>} string with wrapped lines
     */
    public static String wrapHtml(String text, FontMetrics metrics, int maxWidthPx) {
        if (text == null || metrics == null) {
            return text;
        }
        // Plain text that fits is returned untouched. Text starting with "<html" must be escaped
        // even when it fits, or Swing would render it as markup.
        if (!text.regionMatches(true, 0, "<html", 0, 5) && metrics.stringWidth(text) <= maxWidthPx) {
            return text;
        }
        if (metrics.stringWidth(text) <= maxWidthPx) {
            return "<html>" + escapeHtml(text) + "</html>";
        }
        // Splits on single spaces only, so runs of spaces give empty words and the spacing is
        // kept. A single word wider than maxWidthPx is never broken.
        String[] words = text.split(" ");
        StringBuilder html = new StringBuilder("<html>");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always placed, even if it alone is too wide.
            if (line.length() > 0 && metrics.stringWidth(candidate) > maxWidthPx) {
                html.append(escapeHtml(line.toString())).append("<br>");
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        html.append(escapeHtml(line.toString())).append("</html>");
        return html.toString();
    }

    private static String escapeHtml(String s) {
        // The ampersand must be replaced first, or the ampersands in "&lt;" and "&gt;" would be
        // escaped again.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
