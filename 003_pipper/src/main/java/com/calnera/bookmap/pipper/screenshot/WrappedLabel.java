/*
 * A JLabel that lays out its own text: wrapLines breaks the text into lines no wider than maxWidth
 * in the current font's metrics. getPreferredSize and paintComponent both call wrapLines, so the
 * reported height and the drawn lines always agree. The width comes only from setMaxWidth, never
 * from the parent, and the minimum size equals the preferred size so layouts cannot squeeze it.
 * With no text or no font the label reports zero content height and draws nothing.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * A label that wraps its text to a fixed column width and reports its own
 * size from the wrapped lines.
 */
public final class WrappedLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    /**
     * Column width in pixels; setMaxWidth keeps it at 1 or more.
     */
    private int maxWidth = 200;

    public WrappedLabel(String name) {
        setName(name);
        setOpaque(false);
        setVerticalAlignment(TOP);
    }

    /** Set the column width this label is wrapped to. */
    public void setMaxWidth(int width) {
        // A floor of 1 keeps the character-breaking loop in wrapLines making progress.
        maxWidth = Math.max(1, width);
    }

    int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Greedy word wrap. An unbreakable word wider than the column is broken
     * on characters.
     */
    List<String> wrapLines() {
        List<String> lines = new ArrayList<>();
        // Null text is treated as empty, and leading and trailing whitespace is dropped.
        String source = getText() == null ? "" : getText().trim();
        Font font = getFont();
        if (source.isEmpty() || font == null) {
            return lines;
        }
        FontMetrics metrics = getFontMetrics(font);
        StringBuilder line = new StringBuilder();
        // Splitting on whitespace runs turns tabs and line breaks into single spaces between
        // words.
        for (String word : source.split("\\s+")) {
            // A word joins the current line when the joined text still fits; otherwise the line is
            // flushed and the word starts a new one.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (metrics.stringWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
            }
            String rest = word;
            // An over-wide word is cut into pieces: take starts at 1, so each piece has at least
            // one character even if that alone is too wide.
            while (metrics.stringWidth(rest) > maxWidth) {
                int take = 1;
                // If the column fits 4 characters, "abcdefghij" yields the lines "abcd" and
                // "efgh", and "ij" is left over.
                while (take < rest.length()
                        && metrics.stringWidth(rest.substring(0, take + 1)) <= maxWidth) {
                    take++;
                }
                lines.add(rest.substring(0, take));
                rest = rest.substring(take);
            }
            // The leftover piece starts the next line and can still be joined by following words.
            line.append(rest);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    @Override
    public Dimension getPreferredSize() {
        Font font = getFont();
        // Height is the font's line height times the number of wrapped lines, which is 0 for empty
        // text.
        int lines = font == null ? 0 : getFontMetrics(font).getHeight() * wrapLines().size();
        Insets insets = getInsets();
        // The width is always maxWidth plus insets, however short the text is.
        return new Dimension(maxWidth + insets.left + insets.right,
                lines + insets.top + insets.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Font font = getFont();
        if (font == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Use the desktop's text rendering hints when they are available.
            Object hints = Toolkit.getDefaultToolkit().getDesktopProperty(
                    "awt.font.desktophints");
            // Without a desktop hint map, plain text antialiasing is used instead.
            if (hints instanceof Map) {
                g2.addRenderingHints((Map<?, ?>) hints);
            } else {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            g2.setFont(font);
            g2.setColor(getForeground());
            FontMetrics metrics = g2.getFontMetrics();
            Insets insets = getInsets();
            // The first baseline sits one ascent below the top inset, and each later line moves
            // down by one line height.
            int baseline = insets.top + metrics.getAscent();
            for (String line : wrapLines()) {
                g2.drawString(line, insets.left, baseline);
                baseline += metrics.getHeight();
            }
        } finally {
            g2.dispose();
        }
    }
}
