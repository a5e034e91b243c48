/*
 * Builds a Swing panel summarising wins against losses: a bold headline with both counts, a split
 * bar, lines of average and largest gain and loss, a ratio line and a basis line. Wins and losses
 * come from the positive and negative counts of the P&L stats, and with no stats every figure
 * reads Unavailable and the bar shows only its outline. The same figures are joined into one
 * accessible name and description. WinLossBar paints the win share from the left and the loss
 * share after it.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Win/loss split bar with average and largest results for each side. */
final class WinLossPanel extends JPanel {
    WinLossPanel(TradeSummaries.PnlStats pnlStats, int totalTrades, String basis,
                         int fontSize, Color primary, Color muted, Color win,
                         Color loss, Color track) {
        setName("quickGraphic:Win vs Loss");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // A null stats object is treated as zero wins and zero losses, which makes the panel
        // unavailable.
        int wins = pnlStats == null ? 0 : pnlStats.positiveCount();
        int losses = pnlStats == null ? 0 : pnlStats.negativeCount();
        int withResult = wins + losses;
        // Available once any win or loss exists; with none out of 5 trades the headline reads "Not
        // available · 0 of 5 have a result" in the muted colour.
        boolean available = withResult > 0;
        JLabel title = createLabel(available
                        ? "Wins " + wins + " | Losses " + losses
                        : "Not available \u00b7 0 of " + totalTrades + " have a result",
                Font.BOLD, available ? primary : muted, fontSize);
        add(title);
        add(Box.createVerticalStrut(Math.max(3, fontSize / 3)));
        // The bar is added even when nothing is available, in which case it paints only its track
        // outline; its height is the font size, at least 12.
        WinLossBar bar = new WinLossBar(wins, losses, win, loss, track, Math.max(12, fontSize));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(bar);
        add(Box.createVerticalStrut(Math.max(3, fontSize / 3)));
        // Each NaN fallback makes formatMoney print Unavailable when there are no stats.
        add(createLabel("Wins avg " + formatMoney(pnlStats == null ? Double.NaN : pnlStats.averageGain())
                        + " | largest " + formatMoney(pnlStats == null ? Double.NaN : pnlStats.largestGain()),
                Font.PLAIN, win, fontSize));
        add(createLabel("Losses avg " + formatMoney(pnlStats == null ? Double.NaN : pnlStats.averageLoss())
                        + " | largest " + formatMoney(pnlStats == null ? Double.NaN : pnlStats.largestLoss()),
                Font.PLAIN, loss, fontSize));
        // The ratio line is formatted from profitFactor with two decimals.
        add(createLabel("Average ratio " + formatRatio(pnlStats == null ? Double.NaN : pnlStats.profitFactor()),
                Font.PLAIN, muted, fontSize));
        add(createLabel(basis + ": " + withResult + " of " + totalTrades + " have a result",
                Font.PLAIN, muted, fontSize));
        add(createLabel("Break-even shown apart", Font.PLAIN, muted, fontSize));
        // pnlStats is dereferenced only in the available branch, which needs wins + losses above 0
        // and therefore a non-null pnlStats.
        String accessible = "Win vs Loss. " + (available
                ? "Wins " + wins + ", average " + formatMoney(pnlStats.averageGain())
                + ", largest " + formatMoney(pnlStats.largestGain())
                + ". Losses " + losses + ", average " + formatMoney(pnlStats.averageLoss())
                + ", largest " + formatMoney(pnlStats.largestLoss())
                + ". Average ratio " + formatRatio(pnlStats.profitFactor()) + ". " : "Not available. None of " + totalTrades + " have a result. ")
                + basis + " basis; break-even is shown apart.";
        getAccessibleContext().setAccessibleName(accessible);
        getAccessibleContext().setAccessibleDescription(accessible);
    }

    private static JLabel createLabel(String text, int style, Color color, int fontSize) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(label.getFont().deriveFont(style, fontSize));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static String formatRatio(double value) {
        // Locale.US fixes the decimal point: 1.5 gives "1.50", while NaN or infinity give
        // Unavailable.
        return Double.isFinite(value) ? String.format(Locale.US, "%.2f", value) : "Unavailable";
    }

    private static String formatMoney(double value) {
        // The sign goes before the dollar sign and the amount uses US grouping: -1234.5 gives
        // -$1,234.50 and 1234.5 gives $1,234.50.
        return Double.isFinite(value)
                ? String.format(Locale.US, "%s$%,.2f", value < 0 ? "-" : "", Math.abs(value))
                : "Unavailable";
    }

    private static final class WinLossBar extends JPanel {
        private final int wins;
        private final int losses;
        private final Color win;
        private final Color loss;
        private final Color track;
        WinLossBar(int wins, int losses, Color win, Color loss, Color track, int fontSize) {
            this.wins = wins;
            this.losses = losses;
            this.win = win;
            this.loss = loss;
            this.track = track;
            setOpaque(false);
            // Preferred width 240 is only a hint; BoxLayout may stretch the bar up to the
            // unlimited maximum while its height stays at the font size.
            setPreferredSize(new Dimension(240, fontSize));
            setMinimumSize(new Dimension(1, fontSize));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, fontSize));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D canvas = (Graphics2D) graphics;
            Object previousAntialias = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Color previousColor = canvas.getColor();
            try {
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // One pixel comes off each dimension because drawRoundRect covers one pixel more
                // than its width and height.
                int usableWidth = Math.max(0, getWidth() - 1);
                int usableHeight = Math.max(0, getHeight() - 1);
                int total = wins + losses;
                canvas.setColor(track);
                canvas.drawRoundRect(0, 0, usableWidth, usableHeight,
                        Math.min(8, usableHeight), Math.min(8, usableHeight));
                // The track outline is always drawn; the fills need at least one result and room
                // for a one-pixel inset on each side.
                if (total <= 0 || usableWidth <= 2 || usableHeight <= 2) {
                    return;
                }
                int contentWidth = usableWidth - 2;
                // The win share is rounded and the loss share takes the rest, so the two fills
                // exactly cover the content width: content 198 with 2 wins and 1 loss gives 132
                // and 66.
                int winWidth = (int) Math.round(contentWidth * ((double) wins / total));
                canvas.setColor(win);
                // Square fills sit inside the rounded outline, and a side of zero width is
                // skipped.
                if (winWidth > 0) canvas.fillRect(1, 1, winWidth, usableHeight - 1);
                canvas.setColor(loss);
                int lossWidth = contentWidth - winWidth;
                if (lossWidth > 0) {
                    canvas.fillRect(1 + winWidth, 1, lossWidth, usableHeight - 1);
                }
            } finally {
                // Colour and antialias hint are restored so later painting with the same Graphics
                // is unaffected.
                canvas.setColor(previousColor);
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        previousAntialias == null
                                ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : previousAntialias);
            }
        }
    }
}
