/*
 * Draws the overlay pieces of a chart markup (numbered entry cards, wrapped text notes, two-column
 * stats boxes, connector lines with optional arrowheads, markers, drag handles and selection
 * rings), each into its own ARGB BufferedImage. Each public render method except the
 * NONE-connector shortcut and the uncached connector path reads the current MarkupStyle colours
 * and geometry, folds them with its inputs into a string key, and returns the image stored under
 * that key in one shared LRU cache when present. On a miss it measures text with metrics from a
 * private 1x1 raster, sizes the image from those measurements, paints it, then stores it. Style
 * changes therefore show up as new keys rather than by invalidating old entries. Connectors come
 * back wrapped in PlacedImage because their drawing origin differs from the image's top-left
 * corner.
 */
package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.exit2.FloorEstimator;
import com.calnera.bookmap.pipper.popup.TextAlign;
import com.calnera.bookmap.pipper.ui.FontSafe;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder whose shared state is the render cache, the metrics raster and the shared
 * empty image; the private constructor prevents instances.
 */
public final class BadgeRenderer {

    /** Render-cache entry ceiling. */
    private static final int CACHE_LIMIT = 512;

    /** Empty 1x1 image returned for connectors that draw nothing. */
    private static final BufferedImage SCRATCH_IMAGE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /**
     * Render cache: an access-ordered {@code LinkedHashMap} capped at
     * {@link #CACHE_LIMIT}, dropping the least recently used entry, and wrapped
     * in {@code synchronizedMap} so renders from several threads are safe.
     */
    private static final Map<String, BufferedImage> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
                // The third constructor argument, true, orders entries by access, so every get or
                // put on a key moves it to the youngest end and the eldest entry is the one least
                // recently used.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                    // Consulted after each put: once a put brings the count to 513 the eldest
                    // entry is removed, keeping at most 512 renders. Hits hand back the same image
                    // object each time, so a caller drawing into a returned image changes it for
                    // all later hits.
                    return size() > CACHE_LIMIT;
                }
            });

    /** Drop every cached render. */
    public static void clearCache() {
        // Any Throwable raised while clearing is discarded, so this call never throws to its
        // caller.
        try { CACHE.clear(); } catch (Throwable ignore) {}
    }

    /** Current number of cached renders. */
    public static int cacheSize() {
        return CACHE.size();
    }

    public static final int LABEL_GAP = 3;

    public static final int DEFAULT_SIZE = 8;

    static final int ACCENT_WIDTH = 2;

    static final int PADDING = 1;

    /** Size (px) of the handle icon. */
    public static final int ICON_WIDTH = 16, ICON_HEIGHT = 14;

    static final int TEXT_GAP = 3;

    /** Lazily created raster used only to obtain font metrics. */
    private static volatile BufferedImage METRICS_IMAGE = null;

    /** A text piece + the font it was measured with. */
    private static final class TextRun {
        final String text;
        final Font font;
        /**
         * Metrics for this run's own font; runsWidth, runsHeight, runsAscent and the drawing loop
         * use it, so plain and bold runs on one line are each measured in the font they are drawn
         * with.
         */
        final FontMetrics metrics;
        TextRun(String text, Font font, FontMetrics metrics) {
            this.text = text; this.font = font; this.metrics = metrics;
        }
    }


    private BadgeRenderer() {
    }

    public static BufferedImage renderEntry(int n, String title, String stats,
                                            Color zoneColor, Font font) {
        // Uses n as its own maxN, so the prefix and badge are sized for n alone and cards with
        // different numbers may differ in width.
        return renderEntry(n, n, title, stats, zoneColor, font);
    }

    /** As above, with the number prefix sized to {@code maxN} so entries stay aligned. */
    public static BufferedImage renderEntry(int n, int maxN, String title, String stats,
                                            Color zoneColor, Font font) {
        // Delegates with the halo outline turned off.
        return renderEntry(n, maxN, title, stats, zoneColor, font, false);
    }

    /**
     * The card builder: an optional number badge, then a title line and stats
     * lines below it.
     *
     * @param halo draw the number badge with an extra outer outline
     */
    public static BufferedImage renderEntry(int n, int maxN, String title, String stats,
                                            Color zoneColor, Font font, boolean halo) {
        // Title and stats pass through FontSafe.toDisplayable before anything else, so the cache
        // key, the measurements and the drawn text all use the same converted strings.
        title = FontSafe.toDisplayable(font, title);
        stats = FontSafe.toDisplayable(font, stats);

        // The larger of n and maxN stands for the widest number in a list: it drives the measured
        // prefix width and the badge size, never the number drawn, which is always n.
        int width = Math.max(n, maxN);
        Color fillC = MarkupStyle.boxFillWithAlpha(), strokeC = MarkupStyle.boxBorderColor();
        Color numBg = MarkupStyle.inkColor(), statsColor = MarkupStyle.inkDimColor();
        MarkupGeometrySet g = MarkupStyle.getBoxes();
        // A number shows only for a positive n with step badges enabled; for n of 0 or below
        // neither the text prefix nor the icon appears.
        boolean withNum = n > 0 && MarkupStyle.showStepBadges();
        // Any badge shape besides TEXT draws the number in an icon instead of a text prefix.
        boolean bodyNum = withNum && g.getBadgeShape() != MarkupGeometrySet.BadgeShape.TEXT;
        // With the TEXT shape the number becomes a prefix. Example: n=3, maxN=12, title "Entry"
        // draws "3.  Entry" but measures "12.  Entry", so entries 3 and 12 get the same text
        // width. A null title counts as empty.
        String bricksTitle = withNum && !bodyNum ? n + ".  " + nz(title) : nz(title);
        String bricksFull = withNum && !bodyNum ? width + ".  " + nz(title) : nz(title);
        // Blank or null stats become null so wrapSegments yields no detail lines; otherwise the
        // trimmed text serves both the key and the layout.
        String excerptEff = (stats == null || stats.trim().isEmpty()) ? null : stats.trim();
        // The key joins the font's name, size and style, the five colours, the geometry settings
        // string, the number fields, the halo flag, the drawn title and the effective stats; each
        // of these changes the picture, so dropping one would let a differently styled render come
        // back from the cache.
        String k = "C|" + font.getName() + "|" + font.getSize() + "|" + font.getStyle()
                + "|" + zoneColor.getRGB() + "|" + fillC.getRGB() + "|" + strokeC.getRGB()
                + "|" + numBg.getRGB() + "|" + statsColor.getRGB()
                + "|" + g.toSettingsString() + "|" + n + "|" + width + "|" + withNum + "|" + halo
                + "|" + bricksTitle + "|" + excerptEff;
        BufferedImage hit = CACHE.get(k);
        if (hit != null) return hit;

        // Only a PLAIN label weight overrides the font; any other weight keeps the caller's font
        // with whatever style it already has.
        Font textFont = g.getLabelWeight() == MarkupGeometrySet.FontWeight.PLAIN
                ? font.deriveFont(Font.PLAIN) : font;
        FontMetrics fm = scratchMetrics(textFont);
        // The detail lines run a step smaller than the title.
        float bricksSize = Math.max(9f, font.getSize2D() - 1f);
        // Example: a 12 pt font gives 11 pt detail lines, while 9 and 10 pt fonts both give 9 pt
        // because of the floor.
        Font baseBricks = font.deriveFont(Font.PLAIN, bricksSize);
        Font bricksFont = g.getDetailWeight() == MarkupGeometrySet.FontWeight.BOLD
                ? font.deriveFont(Font.BOLD, bricksSize) : baseBricks;
        // baseBricks is always the plain detail font; when details are not bold, bricksFont is
        // that very object, so its metrics are reused instead of measured again.
        FontMetrics bricksFm = scratchMetrics(baseBricks);
        FontMetrics bricksScale = bricksFont == baseBricks ? bricksFm : scratchMetrics(bricksFont);
        // A bold detail font exists under either weight setting: the detail font itself when
        // details are bold, otherwise a bold font derived at the same size. splitRuns uses it for
        // the highlighted phrase, so that phrase is bold either way.
        Font detailBoldFont = g.getDetailWeight() == MarkupGeometrySet.FontWeight.BOLD
                ? bricksFont : font.deriveFont(Font.BOLD, bricksSize);
        FontMetrics detailBoldFm = detailBoldFont == bricksFont ? bricksScale : scratchMetrics(detailBoldFont);
        int padPx = g.getPaddingPx();
        int accentPx = g.getAccentBarPx();
        int cornerPx = g.getCornerRadius();
        // Badge size is measured with the title metrics. Example: ascent 11 and "88" 14 px wide
        // with maxN 12 gives max(11, 14) + 5 = 19 px.
        int badgeSize = bodyNum ? iconSize(fm, width, g.getBadgeShape()) : 0;
        // Gap between badge and title is half the padding, at least 3 px: padding 4 gives 3,
        // padding 10 gives 5.
        int iconSlotGap = bodyNum ? Math.max(3, padPx / 2) : 0;

        // Detail segments wrap in the detail metrics with the full title width as the minimum, so
        // detail lines may grow to the title's width before breaking.
        String[] bricks = wrapSegments(excerptEff, bricksScale, fm.stringWidth(bricksFull));
        TextRun[][] bricksRunsArr = new TextRun[bricks.length][];
        int rowsH = 0;
        // textW ends as the widest of the title (measured with the widest number prefix) and every
        // detail line; rowsH ends as the sum of detail line heights, each the height of its
        // tallest run.
        int textW = fm.stringWidth(bricksFull);
        for (int i = 0; i < bricks.length; i++) {
            bricksRunsArr[i] = splitRuns(bricks[i], bricksFont, bricksScale,
                    baseBricks, bricksFm, detailBoldFont, detailBoldFm);
            textW = Math.max(textW, runsWidth(bricksRunsArr[i]));
            rowsH += runsHeight(bricksRunsArr[i]);
        }

        int textH = fm.getHeight();
        // The title row is tall enough for both the text and the badge, so a badge taller than the
        // font enlarges the row and the title is centred within it.
        int rowH = Math.max(textH, badgeSize);
        // Example: accent 2, padding 4, no badge, textW 100 gives 2 + 8 + 0 + 0 + 100 + 2 = 112 px
        // wide; height is 8 plus the title row plus rowsH.
        int w = accentPx + padPx * 2 + badgeSize + iconSlotGap + textW + 2;  // +2 right margin
        int h = padPx * 2 + rowH + rowsH;
        // Dimensions are floored at 1 because BufferedImage rejects zero or negative sizes.
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            int r = cornerPx;
            if (fillC.getAlpha() > 0) {  // skip a fully transparent fill
                g2.setColor(fillC);
                // The rectangle spans w-1 by h-1 so its right and bottom edges land on the last
                // pixel column and row instead of outside the image.
                g2.fillRoundRect(0, 0, w - 1, h - 1, r, r);
            }
            g2.setColor(strokeC);
            g2.setStroke(new BasicStroke(g.getBorderWeight()));
            g2.drawRoundRect(0, 0, w - 1, h - 1, r, r);
            // Accent bar in the zone colour along the left edge.
            if (accentPx > 0) {
                g2.setColor(zoneColor);
                // The bar starts 1 px in and 2 px down and is h-5 tall, ending 3 px above the
                // bottom so it sits inside the rounded border; the text card and stats box use the
                // same placement.
                g2.fillRoundRect(1, 2, accentPx, h - 5, 2, 2);
            }

            // cx tracks the left edge of the next item on the title row, starting after the accent
            // bar and padding and moving right past the badge.
            int cx = accentPx + padPx;
            g2.setFont(textFont);
            if (bodyNum) {
                // Centres the badge vertically in the row; when the badge is the tallest item this
                // offset is 0.
                int badgeY = padPx + (rowH - badgeSize) / 2;
                drawNumberedIcon(g2, g.getBadgeShape(), n, cx, badgeY, badgeSize,
                        zoneColor, fillC, fm, halo);
                cx += badgeSize + iconSlotGap;
            }
            g2.setColor(numBg);
            // Centres the text in the row. Example: rowH 19 and text height 15 leave 2 px above;
            // the baseline then adds the ascent.
            int textTop = padPx + (rowH - textH) / 2;
            g2.drawString(bricksTitle, cx, textTop + fm.getAscent());
            if (bricks.length > 0) {
                g2.setColor(statsColor);
                int y = padPx + rowH;  // detail lines sit directly under the title row
                for (int line = 0; line < bricks.length; line++) {
                    TextRun[] runs = bricksRunsArr[line];
                    // Each detail line's baseline uses the largest ascent among its runs, so plain
                    // and bold runs share one baseline.
                    int by = y + runsAscent(runs);
                    int bx = cx;
                    for (int ri = 0; ri < runs.length; ri++) {
                        // The font switches per run; the title has already been drawn by then, so
                        // only the detail runs are affected.
                        g2.setFont(runs[ri].font);
                        g2.drawString(runs[ri].text, bx, by);
                        // Advances by the run's width in its own font so the next run starts where
                        // this one ends, separator included.
                        bx += runs[ri].metrics.stringWidth(runs[ri].text);
                    }
                    y += runsHeight(runs);
                }
            }
        } finally {
            g2.dispose();
        }

        // Stored only after the Graphics is disposed, so no cached image is still being drawn
        // into.
        CACHE.put(k, img);
        return img;
    }

    /**
     * Joins the " \u00b7 "-separated segments of {@code text} into at most three
     * lines, each no wider than the widest single segment or {@code minWidth}.
     */
    public static String[] wrapSegments(String text, FontMetrics fm, int minWidth) {
        // Null text gives no lines; renderEntry turns blank stats into null before calling here.
        if (text == null) {
            return new String[0];
        }
        // The limit -1 keeps trailing empty segments; empty pieces are skipped below, so doubled
        // separators leave no empty item.
        String[] segments = text.split(" \u00b7 ", -1);
        // The wrap width is the widest trimmed segment or minWidth, whichever is larger, so no
        // single segment ever has to be split.
        int maxWidth = minWidth;
        for (int i = 0; i < segments.length; i++) {
            maxWidth = Math.max(maxWidth, fm.stringWidth(segments[i].trim()));
        }
        List<String> lines = new ArrayList<>(3);
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            if (!segment.isEmpty()) {
                if (current.length() == 0) {
                    current.append(segment);
                } else {
                    String joined = current + " \u00b7 " + segment;
                    // A break happens only while fewer than two lines are finished; after that
                    // every remaining segment joins the third line, which may exceed maxWidth.
                    // Example: minWidth 40, segment widths 30, 50, 20 and a 10 px separator give
                    // maxWidth 50; A·B is 90 and B·C is 80, both too wide, so the result is the
                    // three lines A, B and C.
                    if (fm.stringWidth(joined) > maxWidth && lines.size() < 2) {
                        lines.add(current.toString());
                        current.setLength(0);
                        current.append(segment);
                    } else {
                        current.setLength(0);
                        current.append(joined);
                    }
                }
            }
        }
        // The last line is added only when non-empty, so text made only of separators and blanks
        // yields zero lines.
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines.toArray(new String[0]);
    }

    /** Splits a detail line into runs of equal font, one font chosen per segment. */
    private static TextRun[] splitRuns(String line, Font detailFont, FontMetrics detailFm,
            Font plainFont, FontMetrics plainFm, Font boldFont, FontMetrics boldFm) {
        // Splits on the same separator wrapSegments joins with; segments are compared untrimmed,
        // which matches because wrapSegments joins trimmed segments with exactly that separator.
        String[] segments = line.split(" \u00b7 ", -1);
        List<TextRun> runs = new ArrayList<>(3);
        StringBuilder current = new StringBuilder(line.length());
        Font runFont = null;
        FontMetrics runFm = null;
        for (int i = 0; i < segments.length; i++) {
            Font segFont;
            FontMetrics segFm;
            // Font per segment: segments FloorEstimator.isFeesExcluded accepts get the plain base
            // font, the exact phrase "risk neutral from here" gets bold, everything else the
            // detail font.
            if (FloorEstimator.isFeesExcluded(segments[i])) {
                segFont = plainFont;
                segFm = plainFm;
            } else if ("risk neutral from here".equals(segments[i])) {
                segFont = boldFont;
                segFm = boldFm;
            } else {
                segFont = detailFont;
                segFm = detailFm;
            }
            // The separator is appended before the font check, so it ends the previous run and is
            // drawn in that run's font. Example: "A · risk neutral from here", with A in the
            // detail font, yields the runs "A · " in the detail font and the phrase in bold.
            if (i > 0) {
                current.append(" \u00b7 ");
            }
            // Fonts compare by identity; consecutive segments with the same font object merge, so
            // a line in a single font becomes one run.
            if (runFont != null && segFont != runFont) {
                runs.add(new TextRun(current.toString(), runFont, runFm));
                current.setLength(0);
            }
            current.append(segments[i]);
            runFont = segFont;
            runFm = segFm;
        }
        // The final run collects whatever text followed the last font change.
        runs.add(new TextRun(current.toString(), runFont == null ? detailFont : runFont,
                runFm == null ? detailFm : runFm));
        return runs.toArray(new TextRun[0]);
    }

    /**
     * Sum of run widths, matching how the drawing loop advances bx across the line.
     */
    private static int runsWidth(TextRun[] runs) {
        int width = 0;
        for (int i = 0; i < runs.length; i++) {
            width += runs[i].metrics.stringWidth(runs[i].text);
        }
        return width;
    }

    /**
     * Line height is the tallest run's height, not a sum, since runs sit side by side.
     */
    private static int runsHeight(TextRun[] runs) {
        int height = 0;
        for (int i = 0; i < runs.length; i++) {
            height = Math.max(height, runs[i].metrics.getHeight());
        }
        return height;
    }

    private static int runsAscent(TextRun[] runs) {
        int ascent = 0;
        for (int i = 0; i < runs.length; i++) {
            ascent = Math.max(ascent, runs[i].metrics.getAscent());
        }
        return ascent;
    }

    /**
     * Word-wraps {@code text} to about 44 'n' widths (at least 120 px), keeping
     * explicit line breaks, into at most eight lines.
     */
    public static String[] wrapLines(String text, FontMetrics fm) {
        // Null and blank text both give no lines; renderTextCard still reserves one line of height
        // for them.
        if (text == null) {
            return new String[0];
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        // Example: an 'n' 7 px wide gives 308 px; a 2 px 'n' would give 88, raised to the 120 px
        // floor.
        int maxWidth = Math.max(120, fm.charWidth('n') * 44);
        List<String> lines = new ArrayList<>(8);
        StringBuilder current = new StringBuilder();
        // Each newline starts a paragraph; the limit -1 keeps blank lines so they survive as empty
        // output lines.
        String[] paragraphs = trimmed.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            String paragraph = paragraphs[p].trim();
            // Paragraphs are trimmed and split on whitespace runs, so tabs and repeated spaces
            // collapse to single spaces in the output.
            String[] words = paragraph.isEmpty() ? new String[0] : paragraph.split("\\s+");
            for (int wi = 0; wi < words.length; wi++) {
                String word = words[wi];
                if (current.length() == 0) {
                    current.append(word);
                } else {
                    String joined = current + " " + word;
                    // Word breaks stop once seven lines are stored, so the eighth line collects
                    // the rest of the text regardless of width; a single word wider than maxWidth
                    // is never broken.
                    if (fm.stringWidth(joined) > maxWidth && lines.size() < 7) {
                        lines.add(current.toString());
                        current.setLength(0);
                        current.append(word);
                    } else {
                        current.setLength(0);
                        current.append(joined);
                    }
                }
            }
            // A paragraph end closes the current line even when it is empty, so a blank source
            // line becomes an empty entry; after seven lines, later paragraphs run on into the
            // last line joined by a space.
            if (p < paragraphs.length - 1 && lines.size() < 7) {
                lines.add(current.toString());
                current.setLength(0);
            }
        }
        // The final paragraph is never flushed inside the loop, so its text is added here.
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines.toArray(new String[0]);
    }

    /** A box with wrapped plain text and the zone-coloured accent bar. */
    public static BufferedImage renderTextCard(String text, Color zoneColor, Font font) {
        Color fillC = MarkupStyle.boxFillWithAlpha();
        Color strokeC = MarkupStyle.boxBorderColor();
        Color inkC = MarkupStyle.inkColor();
        MarkupGeometrySet g = MarkupStyle.getBoxes();
        // Note weight picks bold or plain; FontSafe then converts the text for that derived font,
        // and the key uses the converted text.
        Font textFont = font.deriveFont(g.getNoteWeight() == MarkupGeometrySet.FontWeight.BOLD ? Font.BOLD : Font.PLAIN);
        String shown = FontSafe.toDisplayable(textFont, text);
        FontMetrics fm = scratchMetrics(textFont);
        // The key is built before wrapping, so a hit skips both the wrap and the painting.
        String k = "T|" + font.getName() + "|" + font.getSize() + "|" + font.getStyle() + "|" + zoneColor.getRGB()
                + "|" + fillC.getRGB() + "|" + strokeC.getRGB() + "|" + inkC.getRGB() + "|" + g.toSettingsString()
                + "|" + shown;
        BufferedImage hit = CACHE.get(k);
        if (hit != null) {
            return hit;
        }
        String[] lines = wrapLines(shown, fm);
        int padPx = g.getPaddingPx();
        int accentPx = g.getAccentBarPx();
        int cornerPx = g.getCornerRadius();
        // textW starts at 1 and the height counts at least one line, so empty text still yields a
        // small empty box.
        int textW = 1;
        for (int i = 0; i < lines.length; i++) {
            textW = Math.max(textW, fm.stringWidth(lines[i]));
        }
        int lineH = fm.getHeight();
        int w = accentPx + padPx * 2 + textW + 2;
        // Example: padding 4, line height 15 and three lines give 8 + 45 = 53 px.
        int h = padPx * 2 + lineH * Math.max(1, lines.length);
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            if (fillC.getAlpha() > 0) {
                g2.setColor(fillC);
                g2.fillRoundRect(0, 0, w - 1, h - 1, cornerPx, cornerPx);
            }
            g2.setColor(strokeC);
            g2.setStroke(new BasicStroke(g.getBorderWeight()));
            g2.drawRoundRect(0, 0, w - 1, h - 1, cornerPx, cornerPx);
            if (accentPx > 0) {
                g2.setColor(zoneColor);
                g2.fillRoundRect(1, 2, accentPx, h - 5, 2, 2);
            }
            g2.setFont(textFont);
            g2.setColor(inkC);
            int cx = accentPx + padPx;
            for (int i = 0; i < lines.length; i++) {
                // Each baseline sits one line height below the previous one, the first at padding
                // plus ascent.
                g2.drawString(lines[i], cx, padPx + i * lineH + fm.getAscent());
            }
        } finally {
            g2.dispose();
        }
        CACHE.put(k, img);
        return img;
    }

    /**
     * A box with a bold title and two-column rows; each row of {@code rows} is
     * split at its first tab into a label and a value.
     */
    public static BufferedImage renderStatsBox(String title, String rows, Color zoneColor, Font font) {
        Color fillC = MarkupStyle.boxFillWithAlpha();
        Color strokeC = MarkupStyle.boxBorderColor();
        Color inkC = MarkupStyle.inkColor();
        Color inkDimC = MarkupStyle.inkDimColor();
        MarkupGeometrySet g = MarkupStyle.getBoxes();
        // Title and rows are converted with the caller's font, though they are drawn in a derived
        // bold font and a smaller plain one.
        String shownTitle = FontSafe.toDisplayable(font, title);
        String shownRows = FontSafe.toDisplayable(font, rows);
        String k = "SB|" + font.getName() + "|" + font.getSize() + "|" + font.getStyle() + "|" + zoneColor.getRGB()
                + "|" + fillC.getRGB() + "|" + strokeC.getRGB() + "|" + inkC.getRGB() + "|" + inkDimC.getRGB()
                + "|" + g.toSettingsString() + "|" + shownTitle + "|" + shownRows;
        BufferedImage hit = CACHE.get(k);
        if (hit != null) {
            return hit;
        }
        Font titleFont = font.deriveFont(Font.BOLD);
        // Rows follow the entry-detail size rule: one point smaller, floored at 9.
        Font rowFont = font.deriveFont(Font.PLAIN, Math.max(9f, font.getSize2D() - 1f));
        FontMetrics titleFm = scratchMetrics(titleFont);
        FontMetrics rowFm = scratchMetrics(rowFont);
        // Each newline starts a row; an empty string gives no rows, while a trailing newline
        // yields a final empty row that still takes height.
        String[] lines = shownRows.isEmpty() ? new String[0] : shownRows.split("\n", -1);
        String[] labels = new String[lines.length];
        String[] values = new String[lines.length];
        int labelW = 0;
        int valueW = 0;
        for (int i = 0; i < lines.length; i++) {
            // Only the first tab splits; later tabs stay in the value, and a row without a tab is
            // all label with an empty value. Example: "Size\t12\tlots" gives label "Size" and
            // value "12\tlots".
            int tab = lines[i].indexOf('\t');
            labels[i] = tab < 0 ? lines[i] : lines[i].substring(0, tab);
            values[i] = tab < 0 ? "" : lines[i].substring(tab + 1);
            labelW = Math.max(labelW, rowFm.stringWidth(labels[i]));
            valueW = Math.max(valueW, rowFm.stringWidth(values[i]));
        }
        int padPx = g.getPaddingPx();
        int accentPx = g.getAccentBarPx();
        int cornerPx = g.getCornerRadius();
        // The column gap is two 'n' widths, at least 6 px; labelW is the maximum over all rows, so
        // every value starts at the same x.
        int columnGap = Math.max(6, rowFm.charWidth('n') * 2);
        // An empty title takes no height and no width, leaving only the rows in the box.
        int titleH = shownTitle.isEmpty() ? 0 : titleFm.getHeight();
        int rowH = rowFm.getHeight();
        int rowsW = lines.length == 0 ? 0 : labelW + columnGap + valueW;
        // Width is the wider of title and the two-column block; with no title and no rows only
        // padding, accent and the 2 px margin remain.
        int w = accentPx + padPx * 2 + Math.max(shownTitle.isEmpty() ? 0 : titleFm.stringWidth(shownTitle), rowsW) + 2;
        int h = padPx * 2 + titleH + rowH * lines.length;
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            if (fillC.getAlpha() > 0) {
                g2.setColor(fillC);
                g2.fillRoundRect(0, 0, w - 1, h - 1, cornerPx, cornerPx);
            }
            g2.setColor(strokeC);
            g2.setStroke(new BasicStroke(g.getBorderWeight()));
            g2.drawRoundRect(0, 0, w - 1, h - 1, cornerPx, cornerPx);
            if (accentPx > 0) {
                g2.setColor(zoneColor);
                g2.fillRoundRect(1, 2, accentPx, h - 5, 2, 2);
            }
            int cx = accentPx + padPx;
            int y = padPx;
            if (!shownTitle.isEmpty()) {
                g2.setFont(titleFont);
                g2.setColor(inkC);
                g2.drawString(shownTitle, cx, y + titleFm.getAscent());
                y += titleH;
            }
            g2.setFont(rowFont);
            for (int i = 0; i < lines.length; i++) {
                int baseline = y + rowFm.getAscent();
                // Labels draw in the dim ink and values in the main ink, on one shared baseline
                // per row.
                g2.setColor(inkDimC);
                g2.drawString(labels[i], cx, baseline);
                g2.setColor(inkC);
                g2.drawString(values[i], cx + labelW + columnGap, baseline);
                y += rowH;
            }
        } finally {
            g2.dispose();
        }
        CACHE.put(k, img);
        return img;
    }

    /** Square badge size in px, large enough for one or two digits. */
    private static int iconSize(FontMetrics fm, int maxN, MarkupGeometrySet.BadgeShape shape) {
        // Any maxN of 10 or more is measured as "88". CIRCLE_BIG adds 8 px of room, other shapes
        // 5, and the result never drops below 10 px; ascent 11 with "88" at 14 px gives 19, or 22
        // for CIRCLE_BIG.
        return Math.max(10,
                Math.max(fm.getAscent(), fm.stringWidth(maxN >= 10 ? "88" : "8"))
                + (shape == MarkupGeometrySet.BadgeShape.CIRCLE_BIG ? 8 : 5));
    }

    private static void drawShape(Graphics2D g2, MarkupGeometrySet.BadgeShape shape, int x, int y, int size) {
        // Outlines use size-1 so a 1 px stroke stays within size pixels; RING is inset 1 px and
        // shrunk by 3 to fit its 2 px stroke; CIRCLE_BIG is filled. Any other shape draws nothing
        // here, and drawNumberedIcon is only reached with a shape other than TEXT.
        switch (shape) {
            case CIRCLE:
                g2.drawOval(x, y, size - 1, size - 1);
                break;
            case RING:
                g2.drawOval(x + 1, y + 1, size - 3, size - 3);
                break;
            case SQUARE:
                g2.drawRect(x, y, size - 1, size - 1);
                break;
            case HEX:
                g2.drawPolygon(hexXs(x, size), hexYs(y, size), 6);
                break;
            case CIRCLE_BIG:
                g2.fillOval(x, y, size - 1, size - 1);
                break;
            default:
                break;
        }
    }

    /** Shape used for the outer halo outline: ring and filled circle become a plain circle. */
    private static MarkupGeometrySet.BadgeShape outlineShape(MarkupGeometrySet.BadgeShape shape) {
        // The halo's outer outline uses this, so ring and filled circles get a thin plain circle
        // rather than a second thick ring or a larger filled disc covering the inner badge.
        return shape != MarkupGeometrySet.BadgeShape.RING && shape != MarkupGeometrySet.BadgeShape.CIRCLE_BIG
                ? shape : MarkupGeometrySet.BadgeShape.CIRCLE;
    }

    private static void drawNumberedIcon(Graphics2D g2, MarkupGeometrySet.BadgeShape shape, int n, int x, int y,
            int size, Color color, Color fillColor, FontMetrics fm, boolean halo) {
        String digits = String.valueOf(n);
        g2.setColor(color);
        // RING gets a 2 px stroke and every other shape 1 px; it is set before drawShape because
        // the stroked cases use the current stroke.
        g2.setStroke(new BasicStroke(shape == MarkupGeometrySet.BadgeShape.RING ? 2.0f : 1.0f));
        if (halo) {
            // Shrink the shape and surround it with a thin outline.
            drawShape(g2, shape, x + 1, y + 1, size - 2);
            g2.setStroke(new BasicStroke(1.0f));
            drawShape(g2, outlineShape(shape), x - 2, y - 2, size + 4);
        } else {
            drawShape(g2, shape, x, y, size);
        }
        // A filled circle needs the digits in the box fill colour to stay visible.
        g2.setColor(shape == MarkupGeometrySet.BadgeShape.CIRCLE_BIG ? fillColor : color);
        // Digits are centred in the badge square using the title metrics, matching the title font
        // the caller set on g2.
        g2.drawString(digits, TextAlign.centerTextX(x, size, fm, digits),
                TextAlign.centerBaselineY(y, size, fm));
    }

    private static int[] hexXs(int x, int size) {
        // Hexagon with flat top and bottom, vertices clockwise from the top-left. Example: size 16
        // at the origin gives x 4, 11, 15, 11, 4, 0 paired with y 0, 0, 8, 15, 15, 8.
        return new int[]{x + size / 4, x + size - size / 4 - 1, x + size - 1, x + size - size / 4 - 1, x + size / 4, x};
    }

    private static int[] hexYs(int y, int size) {
        // Pairs index by index with hexXs; size/2 places the two side points at mid-height.
        return new int[]{y, y, y + size / 2, y + size - 1, y + size - 1, y + size / 2};
    }

    public static PlacedImage renderConnector(int boxX, int boxY, int boxW, int boxH,
            MarkupStyle.ConnectorShape style, Color color) {
        // Cached variant.
        return renderConnector(boxX, boxY, boxW, boxH, style, color, false);
    }

    /** Renders the line from the box to the anchor; {@code uncached} skips the render cache. */
    public static PlacedImage renderConnector(int boxX, int boxY, int boxW, int boxH,
            MarkupStyle.ConnectorShape style, Color color, boolean uncached) {
        if (style == MarkupStyle.ConnectorShape.NONE) {
            // NONE returns the shared 1x1 image at the origin without touching the cache, the same
            // object on every call.
            return new PlacedImage(SCRATCH_IMAGE, 0, 0);
        }
        float lineWidth = MarkupStyle.getLineSpacing();
        MarkupGeometrySet g = MarkupStyle.getBoxes();
        // Bounds are computed on every call, cache hits included, because the returned PlacedImage
        // needs them as its drawing offset.
        Rectangle bounds = BoundsCheck.boundsWithConnector(boxX, boxY, boxW, boxH, style);
        if (uncached) {
            // The uncached path neither reads nor writes the cache, leaving existing entries in
            // place and adding none.
            return new PlacedImage(paintConnector(boxX, boxY, boxW, boxH, style, color, lineWidth, g, bounds),
                    bounds.x, bounds.y);
        }
        // Box position and size are part of the key, so each distinct geometry is its own entry;
        // the stroke width comes from MarkupStyle.getLineSpacing and is keyed as a float.
        String k = "K|" + boxX + "|" + boxY + "|" + boxW + "|" + boxH + "|" + style + "|" + color.getRGB()
                + "|" + lineWidth + "|" + g.toSettingsString();
        BufferedImage hit = CACHE.get(k);
        if (hit != null) {
            return new PlacedImage(hit, bounds.x, bounds.y);
        }
        BufferedImage img = paintConnector(boxX, boxY, boxW, boxH, style, color, lineWidth, g, bounds);
        CACHE.put(k, img);
        return new PlacedImage(img, bounds.x, bounds.y);
    }

    private static BufferedImage paintConnector(int boxX, int boxY, int boxW, int boxH,
            MarkupStyle.ConnectorShape style, Color color, float lineWidth, MarkupGeometrySet g,
            Rectangle bounds) {
        // The anchor is the origin of the box's coordinate space; the line starts at the point
        // BoundsCheck.nearestEdgePoint returns for the box and that anchor.
        Rectangle box = BoundsCheck.centeredRect(boxX, boxY, boxW, boxH);
        Point anchor = new Point(0, 0);
        Point start = BoundsCheck.nearestEdgePoint(box, anchor);
        BufferedImage img = new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            // Shifting by -bounds.x, -bounds.y maps the bounds' top-left to pixel (0, 0);
            // renderConnector returns the same offset so the caller draws the image back in place.
            g2.translate(-bounds.x, -bounds.y);
            Shape line = BoundsCheck.connectorShape(start, anchor, style);
            g2.setColor(color);
            // Round caps and joins give thick lines and bends rounded ends instead of square ones.
            g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(line);
            if (g.getArrowStyle() != MarkupGeometrySet.ArrowStyle.NONE) {
                // The head's direction comes from BoundsCheck.connectorAnchor for this style, ends
                // at the anchor, and takes its size from the arrow setting; OPEN strokes the
                // outline with the line's stroke, other styles fill it.
                Shape head = BoundsCheck.arrowHead(BoundsCheck.connectorAnchor(start, anchor, style),
                        anchor, g.getArrowPx());
                if (g.getArrowStyle() == MarkupGeometrySet.ArrowStyle.OPEN) {
                    g2.draw(head);
                } else {
                    g2.fill(head);
                }
            }
        } finally {
            g2.dispose();
        }
        return img;
    }

    /** Marker glyph in the configured shape and size. */
    public static BufferedImage renderMarker(Color color) {
        Color outline = MarkupStyle.markerOutlineColor();
        MarkupGeometrySet g = MarkupStyle.getBoxes();
        // The key holds just the inputs this method reads: both colours, the marker shape and the
        // marker size.
        String k = "M|" + color.getRGB() + "|" + outline.getRGB() + "|" + g.getMarkerShape() + "|" + g.getMarkerPx();
        BufferedImage hit = CACHE.get(k);
        if (hit != null) {
            return hit;
        }
        int r = g.getMarkerPx();
        // An odd size of 2r+1 puts a centre pixel at (r, r); r 6 gives a 13 px image.
        int size = r * 2 + 1;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.0f));
            switch (g.getMarkerShape()) {
                case DOT:
                    // The dot starts at r/2 with diameter r+1; r 6 gives a 7 px dot at 3, filled
                    // then outlined in the outline colour.
                    g2.fillOval(r / 2, r / 2, r + 1, r + 1);
                    g2.setColor(outline);
                    g2.drawOval(r / 2, r / 2, r + 1, r + 1);
                    break;
                case RING:
                    // The ring is stroked 2 px in the marker colour only, with no outline colour.
                    g2.setStroke(new BasicStroke(2.0f));
                    g2.drawOval(r / 2, r / 2, r + 1, r + 1);
                    break;
                case BAR:
                    {
                        // Full-width bar centred on row r, at least 2 px tall; r 6 gives height 3
                        // starting at y 5.
                        int barH = Math.max(2, r / 2);
                        g2.fillRect(0, r - barH / 2, size, barH);
                        g2.setColor(outline);
                        g2.drawRect(0, r - barH / 2, size - 1, barH - 1);
                        break;
                    }
                case CHEVRON:
                    g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Upward chevron across the full width; r 6 gives the points (0, 9), (6, 3),
                    // (12, 9).
                    g2.drawPolyline(new int[]{0, r, r * 2}, new int[]{r + r / 2, r - r / 2, r + r / 2}, 3);
                    break;
                default:
                    {
                        // Diamond.
                        int[] xs = {r, r * 2, r, 0};
                        // Vertices sit at the midpoints of the four edges, so the diamond spans
                        // the whole square.
                        int[] ys = {0, r, r * 2, r};
                        g2.fillPolygon(xs, ys, 4);
                        g2.setColor(outline);
                        g2.drawPolygon(xs, ys, 4);
                        break;
                    }
            }
        } finally {
            g2.dispose();
        }
        CACHE.put(k, img);
        return img;
    }

    /** Small rounded handle icon with three horizontal lines. */
    public static BufferedImage renderHandle(Color color) {
        String k = "H|" + color.getRGB();
        BufferedImage hit = CACHE.get(k);
        if (hit != null) {
            return hit;
        }
        final int w = ICON_WIDTH;
        final int h = ICON_HEIGHT;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            g2.setColor(color);
            // Rounded body in the given colour, then a translucent black border around it.
            g2.fillRoundRect(0, 0, w - 1, h - 1, 5, 5);
            g2.setColor(new Color(0, 0, 0, 140));
            g2.setStroke(new BasicStroke(1.0f));
            g2.drawRoundRect(0, 0, w - 1, h - 1, 5, 5);
            // Dark lines on light backgrounds, light lines on dark ones (perceived luminance).
            g2.setColor((0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255.0 > 0.6
                    ? new Color(0, 0, 0, 200) : new Color(255, 255, 255, 210));
            for (int i = 0; i < 3; i++) {
                // Three 1 px lines at y 4, 7 and 10, from x 4 to 11, near the middle of the 16x14
                // icon.
                int y = 4 + i * 3;
                g2.drawLine(4, y, 11, y);
            }
        } finally {
            g2.dispose();
        }
        CACHE.put(k, img);
        return img;
    }

    /** Two-tone rounded outline drawn 3 px around an area of the given size. */
    public static BufferedImage renderSelectionRing(int width, int height, Color color) {
        // Adds 3 px on each side, with sizes below 1 counted as 1. Example: 100x40 gives a 106x46
        // ring image, and the key uses these padded sizes.
        int w = Math.max(1, width) + 6;
        int h = Math.max(1, height) + 6;
        String k = "R|" + w + "|" + h + "|" + color.getRGB();
        BufferedImage hit = CACHE.get(k);
        if (hit != null) {
            return hit;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            enableAntialiasing(g2);
            g2.setStroke(new BasicStroke(1.0f));
            // The outer ring is faint black; the inner one, 1 px inside, uses the given colour at
            // alpha 210 whatever that colour's own alpha, giving the two-tone edge.
            g2.setColor(new Color(0, 0, 0, 90));
            g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
            g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 210));
            g2.drawRoundRect(1, 1, w - 3, h - 3, 5, 5);
        } finally {
            g2.dispose();
        }
        CACHE.put(k, img);
        return img;
    }

    private static void enableAntialiasing(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Font metrics taken from a private 1x1 raster. */
    private static FontMetrics scratchMetrics(Font font) {
        // Created on first use; two threads arriving together may each create a raster and the
        // later write stays, which only changes which raster does the measuring.
        BufferedImage image = METRICS_IMAGE;
        if (image == null) {
            image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            METRICS_IMAGE = image;
        }
        // A fresh Graphics2D per call carries the requested font and is disposed before returning.
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setFont(font);
            return g2.getFontMetrics();
        } finally {
            g2.dispose();
        }
    }

    private static String nz(String s) {
        // Maps null to an empty string so concatenating the title never produces the text "null".
        return s == null ? "" : s;
    }

    /** A rendered image and the offset at which to draw it. */
    public static final class PlacedImage {
        /**
         * The image together with x and y, the top-left position in the box coordinate space at
         * which it is drawn.
         */
        public final BufferedImage image;
        public final int x;
        public final int y;

        PlacedImage(BufferedImage image, int x, int y) {
            this.image = image;
            this.x = x;
            this.y = y;
        }
    }

}
