/*
 * Builds a vertical panel of per-group P&L rows, one for each setup tag or trade direction. Each
 * row shows a name and a colored amount, a bar that grows left or right from a center line, and
 * wrapped metric lines. All bars share one scale: the largest finite absolute P&L among the shown
 * rows. While the rows are built, a spoken summary is assembled alongside them and set as both the
 * accessible name and the description. Setup mode shows at most the first five groups and adds a
 * note about overlapping tags; with no groups, a single unavailable message replaces the rows.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.analytics.chart.TradeStats.GroupRow;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

/// Compact setup/direction P&L graphic.
final class QuickGraphicPanel extends javax.swing.JPanel {
    /**
     * This cap applies only in setup mode; direction groups are all shown.
     */
    private static final int maxVisible = 5;

    QuickGraphicPanel(String title, List<GroupRow> entries, int total,
                      String pnlBasisLabel, boolean setup, int baseSize, Color text,
                      Color muted, Color positive, Color negative, Color track) {
        setName("quickGraphic:" + title); setOpaque(false); setLayout(new BorderLayout());
        JPanel content = new JPanel(); content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // Placing the column in NORTH keeps it at its preferred height instead of stretching it to
        // fill the panel.
        add(content, BorderLayout.NORTH);
        List<GroupRow> safe = entries == null ? List.of() : entries;
        int visibleCount = setup ? Math.min(maxVisible, safe.size()) : safe.size();
        // The shown rows are copied out of the sub-list, so later use does not depend on the
        // caller's list.
        List<GroupRow> visible = Collections.unmodifiableList(
                new ArrayList<>(safe.subList(0, visibleCount)));
        double maxAbsolutePnl = 0.0;
        for (GroupRow entry : visible) {
            // Non-finite totals are skipped so they cannot distort the bar scale; if no total is
            // finite, or all are zero, the scale stays 0 and the bars draw only their track.
            if (Double.isFinite(entry.getTotalPnl())) maxAbsolutePnl = Math.max(maxAbsolutePnl, Math.abs(entry.getTotalPnl()));
        }
        StringBuilder summary = new StringBuilder(title).append(" performance. ");
        if (visible.isEmpty()) {
            String message = "No " + (setup ? "setup" : "direction") + " performance is available for these filters.";
            JLabel empty = createLabel(message, Font.BOLD, muted, baseSize);
            empty.setName("quickGroupUnavailable:" + title); HtmlLabels.autoFit(empty, baseSize * 21);
            // The empty case still reports the total group count, phrased as "0 of N selected".
            content.add(empty); summary.append(message).append(" 0 of ").append(total).append(" selected.");
        } else for (int index = 0; index < visible.size(); index++) {
            GroupRow entry = visible.get(index); String label = displayTag(entry.getLabel(), setup);
            JPanel row = new JPanel(); row.setName("quickGroupRow:" + title + ":" + label);
            row.setOpaque(false); row.setAlignmentX(LEFT_ALIGNMENT);
            row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
            // The header places the group name at the left edge and the amount at the right, with
            // a gap of half the font size but at least 6 pixels.
            JPanel header = new JPanel(new BorderLayout(Math.max(6, baseSize / 2), 0));
            header.setOpaque(false); header.setAlignmentX(LEFT_ALIGNMENT);
            JLabel labelView = createLabel(label, Font.BOLD, text, baseSize);
            JLabel pnl = createLabel(formatPnl(entry.getTotalPnl()), Font.BOLD,
                    pickColor(entry.getTotalPnl(), text, positive, negative), baseSize);
            header.add(labelView, BorderLayout.WEST); header.add(pnl, BorderLayout.EAST); row.add(header);
            row.add(Box.createVerticalStrut(Math.max(2, baseSize / 5)));
            BarPanel bar = new BarPanel(entry.getTotalPnl(), maxAbsolutePnl, positive, negative, track, Math.max(12, baseSize));
            bar.setName("quickGroupBar:" + title + ":" + label); row.add(bar);
            row.add(Box.createVerticalStrut(Math.max(2, baseSize / 5)));
            JPanel metrics = new JPanel(); metrics.setLayout(new BoxLayout(metrics, BoxLayout.Y_AXIS));
            metrics.setOpaque(false); metrics.setAlignmentX(LEFT_ALIGNMENT);
            // Any of the three metric lines that comes back empty is left out, so a group can show
            // fewer lines.
            for (String metric : new String[]{
                    ReportFormat.formatTrades(entry.getTradeCount()) + "   Win rate " + formatAmount(entry.getWinRate()),
                    ReportFormat.avgRSummary(entry.getAverageRisk(), entry.getRiskCount(), entry.getTradeCount()),
                    ReportFormat.sampleLine(entry)}) if (!metric.isEmpty()) {
                JLabel value = createLabel(metric, Font.PLAIN, muted, baseSize);
                HtmlLabels.autoFit(value, baseSize * 21); metrics.add(value);
            }
            row.add(metrics); content.add(row);
            // Spacing is added only between rows, not after the last one.
            if (index + 1 < visible.size()) content.add(Box.createVerticalStrut(Math.max(5, baseSize / 2)));
            appendSummary(summary, label, entry, pnlBasisLabel);
        }
        if (setup) {
            content.add(Box.createVerticalStrut(Math.max(4, baseSize / 3)));
            JLabel note = createLabel("Setup tags may overlap when a trade has more than one tag.",
                    Font.PLAIN, muted, baseSize); note.setName("quickSetupOverlapNote");
            HtmlLabels.autoFit(note, baseSize * 21); content.add(note);
            summary.append("Setup tags may overlap when a trade has more than one tag. ");
        }
        String accessibleSummary = summary.toString();
        getAccessibleContext().setAccessibleName(accessibleSummary);
        getAccessibleContext().setAccessibleDescription(accessibleSummary);
    }

    /**
     * Neutral outcomes are derived as closed trades counted as neither wins nor losses, clamped at
     * zero; 10 closed, 6 wins and 3 losses give 1.
     */
    private static void appendSummary(StringBuilder summary, String label,
                                      GroupRow entry, String pnlBasisLabel) {
        summary.append(label).append(". ").append(ReportFormat.formatTrades(entry.getTradeCount())).append(". ")
                .append(ReportFormat.winRateSummary(entry.getWinCount(), entry.getLossCount(),
                        Math.max(0, entry.getClosedCount() - entry.getWinCount() - entry.getLossCount()))).append(". ")
                .append(pnlBasisLabel).append(" P&L ").append(formatPnl(entry.getTotalPnl())).append(". ")
                .append(ReportFormat.avgRSummary(entry.getAverageRisk(), entry.getRiskCount(), entry.getTradeCount())).append(". ")
                .append(ReportFormat.sampleLine(entry)).append(' ');
    }

    /**
     * The "(no setup)" placeholder is renamed only for setup groups; a null or blank label in
     * either mode becomes "Not recorded".
     */
    private static String displayTag(String raw, boolean setup) {
        if (setup && "(no setup)".equals(raw)) return "Untagged";
        return raw == null || raw.isBlank() ? "Not recorded" : raw;
    }
    private static JLabel createLabel(String text, int style, Color color, int baseSize) {
        JLabel label = new JLabel(text); label.setForeground(color);
        // The int size widens to float, so deriveFont(int, float) sets both the style and the
        // point size.
        label.setFont(label.getFont().deriveFont(style, baseSize));
        label.setAlignmentX(LEFT_ALIGNMENT); return label;
    }

    private static Color pickColor(double value, Color text, Color positive, Color negative) {
        // A band of plus or minus 1e-9 counts as zero, so rounding residue stays in the text
        // color; non-finite values also use the text color.
        return !Double.isFinite(value) ? text : value > 1e-9 ? positive : value < -1e-9 ? negative : text;
    }
    private static String formatAmount(double value) { return ReportFormat.formatPercent(value); }
    /**
     * Non-finite totals read as "No dollar amounts" in place of a formatted sum.
     */
    private static String formatPnl(double value) { return Double.isFinite(value) ? ReportFormat.formatMoney(value) : "No dollar amounts"; }

    /**
     * Draws one centered bar: a rounded track outline with a center line, plus a fill to the right
     * for gains or to the left for losses, sized against the shared maximum.
     */
    private static final class BarPanel extends javax.swing.JPanel {
        private final double value; private final double maxValue; private final Color positive;
        private final Color negative; private final Color track;
        BarPanel(double value, double maxValue, Color positive, Color negative, Color track, int size) {
            this.value = value; this.maxValue = maxValue; this.positive = positive;
            this.negative = negative; this.track = track; setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder()); setAlignmentX(LEFT_ALIGNMENT);
            // The height is fixed by the preferred, minimum and maximum sizes, while the width can
            // stretch from 1 pixel to any width within the row's BoxLayout.
            setPreferredSize(new Dimension(240, size)); setMinimumSize(new Dimension(1, size));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, size));
        }

        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g2 = (Graphics2D) graphics;
            Object oldAA = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Color oldColor = g2.getColor();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Subtracting 1 keeps the outline's right and bottom edges inside the component.
                int width = Math.max(0, getWidth() - 1), height = Math.max(0, getHeight() - 1);
                int center = width / 2, arc = Math.min(8, height);
                g2.setColor(track); g2.drawRoundRect(0, 0, width, height, arc, arc);
                g2.drawLine(center, 1, center, Math.max(1, height - 1));
                // The outline and center line are drawn before this check, so an invalid value, a
                // zero scale or a tiny component still shows an empty track.
                if (!Double.isFinite(value) || maxValue <= 0 || width <= 3 || height <= 2) return;
                int halfWidth = Math.max(1, center - 2);
                // Each side gets the half-width minus 2 pixels, and any nonzero value gets at
                // least 1 pixel; at 241 pixels wide the center is 120 and halfWidth is 118, so -50
                // against a maximum of 200 rounds 29.5 up to 30 pixels, filled from 90 up to the
                // center.
                int barWidth = Math.max(value == 0.0 ? 0 : 1,
                        (int) Math.round(halfWidth * Math.abs(value) / maxValue));
                if (barWidth <= 0) return;
                g2.setColor(value < 0 ? negative : positive);
                // Losses end just left of the center line and gains start just right of it, so the
                // line stays visible.
                g2.fillRoundRect(value < 0 ? center - barWidth : center + 1, 1,
                        barWidth, height - 1, arc, arc);
            } finally {
                // Restoring the color and antialiasing in finally keeps the early returns from
                // leaking settings into the shared Graphics; a null previous hint is restored as
                // the default value.
                g2.setColor(oldColor);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        oldAA == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : oldAA);
            }
        }
    }
}
