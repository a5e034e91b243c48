/*
 * Card showing one session's title, trade count line and signed profit, each in its own label
 * stacked top to bottom. The constructor sets fonts, base colors and auto-fit once. update is
 * called with fresh stats and rewrites all three texts and their accessible names. It colors the
 * profit green, red or neutral, and tints the title, fill and border red when the session is
 * absent from the preview.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

/** Bordered summary card for one trading session. */
final class WhatIfSession extends RoundedPanel
{
    private final Theme theme;
    private final String title;
    private final JLabel titleLabel = new JLabel();
    private final JLabel detailLabel = new JLabel();
    private final JLabel valueLabel = new JLabel();

    WhatIfSession(String title, Theme theme, int delta)
    {
        // The null layout passed to super is replaced by the BoxLayout just below, which can only
        // be built once this instance exists.
        super(null, theme.surface, theme.hover, Theme.zoomedSize(6, delta), Theme.zoomedSize(10, delta));
        this.theme = theme;
        this.title = title;
        setName("whatIf" + "Session:" + title);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        titleLabel.setText(title);
        // Font size never drops below 13, e.g. delta 10 gives 13 and delta 16 gives 16.
        titleLabel.setFont(Theme.styledFont(10, Font.BOLD, Math.max(13, delta)));
        detailLabel.setFont(Theme.styledFont(10, Font.PLAIN, Math.max(13, delta)));
        valueLabel.setFont(Theme.styledFont(10, Font.BOLD, Math.max(13, delta)));
        for (JLabel label : new JLabel[] {titleLabel, detailLabel, valueLabel})
        {
            label.putClientProperty("whatIf" + ".inked", Boolean.TRUE);
            HtmlLabels.autoFit(label, 200);
            label.setAlignmentX(LEFT_ALIGNMENT);
            add(label);
        }
        titleLabel.setForeground(theme.focus);
        detailLabel.setForeground(theme.thumb);
        valueLabel.setForeground(theme.focus);
    }

    void update(TradeStats stats, boolean absentFromPreview)
    {
        // The suffixed title is only displayed; the stored title is kept, so a later update with
        // absentFromPreview false restores it.
        titleLabel.setText(absentFromPreview ? WhatIfText.leftOutSuffix(title) : title);
        titleLabel.getAccessibleContext().setAccessibleName(titleLabel.getText());
        detailLabel.setText(WhatIfText.tradeCountText(stats));
        detailLabel.getAccessibleContext().setAccessibleName(detailLabel.getText());
        valueLabel.setText(WhatIfText.formatSignedMoney(stats.getPnlSum()));
        valueLabel.getAccessibleContext().setAccessibleName(valueLabel.getText());
        // NaN, infinite and zero totals use the neutral focus color; only a finite nonzero sum
        // picks green for above zero or red for below.
        valueLabel.setForeground(Double.isFinite(stats.getPnlSum()) && stats.getPnlSum() != 0
                ? theme.accentColor(stats.getPnlSum() > 0 ? Theme.Accent.GREEN : Theme.Accent.RED) : theme.focus);
        titleLabel.setForeground(absentFromPreview ? theme.accentColor(Theme.Accent.RED) : theme.focus);
        // Absent sessions get a fill blended from the red accent and the surface with weight .10
        // and a border with weight .25; otherwise the plain surface and hover colors are set
        // again, so no tint survives a later update.
        setColors(absentFromPreview ? Theme.blend(theme.accentColor(Theme.Accent.RED), theme.surface, .10) : theme.surface,
                absentFromPreview ? Theme.blend(theme.accentColor(Theme.Accent.RED), theme.surface, .25) : theme.hover);
        // revalidate is needed because the new texts can change the label sizes.
        revalidate();
        repaint();
    }
}
