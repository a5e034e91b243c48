package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.ui.HtmlLabels;
import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The "Rule breaks" Stats section: a plain text panel listing break counts
 * and the recorded lock facts built by {@link RuleBreakStats}. The section
 * appears only when the summary has trades.
 */
public final class RuleBreaksPanel extends JPanel {
    /** Component name of the section. */
    public static final String SECTION_NAME = "statsRuleBreaks";

    private final int fontSize;
    private final Color borderColor;
    private RuleBreakStats.RuleBreakSummary summary;
    private List<String> shownLines = Collections.emptyList();

    public RuleBreaksPanel(int fontSize, Color background, Color borderColor) {
        // Font size has a floor of 13, so smaller requested sizes are raised.
        this.fontSize = Math.max(13, fontSize);
        this.borderColor = borderColor;
        setName(SECTION_NAME);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor.darker()),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)
        ));
        getAccessibleContext().setAccessibleName("Rule breaks Stats section");
        // The panel stays hidden until setSummary receives a summary with trades.
        setVisible(false);
    }

    /** The summary last set; may be {@code null}. */
    public RuleBreakStats.RuleBreakSummary getSummary() {
        return summary;
    }

    /** Updates the rendered rows; the whole section hides when the scoped set
     *  has no trades. */
    public void setSummary(RuleBreakStats.RuleBreakSummary summary) {
        this.summary = summary;
        boolean visible = summary != null && summary.tradeCount > 0;
        List<String> newLines = visible
                ? RuleBreakStats.describeSummary(summary)
                : Collections.emptyList();
        // When the row texts and visibility are unchanged, the labels are not rebuilt and no
        // relayout happens. The summary field above is still replaced.
        if (newLines.equals(shownLines) && visible == isVisible()) {
            return;
        }
        shownLines = newLines;
        removeAll();
        if (visible) {
            // The bold heading is always the first label, followed by one plain label per row.
            add(createLabel(RuleBreakStats.RULE_BREAKS_LABEL, Font.BOLD));
            for (String line : newLines) {
                add(createLabel(line, Font.PLAIN));
            }
        }
        setVisible(visible);
        revalidate();
        repaint();
    }

    private JLabel createLabel(String text, int style) {
        JLabel label = new JLabel(text);
        // The labels take their text color from borderColor, not from a separate foreground color.
        label.setForeground(borderColor);
        if (label.getFont() != null) {
            label.setFont(label.getFont().deriveFont(style, fontSize));
        }
        label.getAccessibleContext().setAccessibleName(text);
        HtmlLabels.autoFit(label);
        return label;
    }
}
