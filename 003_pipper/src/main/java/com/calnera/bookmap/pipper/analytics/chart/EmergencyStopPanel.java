package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.ui.HtmlLabels;
import java.awt.Color;
import java.awt.Font;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The "Emergency stop" Stats section: text rows built by {@link EmergencyStopStats}. The section
 * appears only when a trade in scope had the Emergency stop option on.
 */
public final class EmergencyStopPanel extends JPanel {
    private final int fontSize;
    private final Color textColor;

    public EmergencyStopPanel(int fontSize, Color background, Color textColor) {
        this.fontSize = Math.max(13, fontSize);
        this.textColor = textColor;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        setVisible(false);
    }

    /** Replaces the rows; hides the section when there is nothing to show. */
    public void setSummary(EmergencyStopStats.EmergencyStopSummary summary) {
        List<String> lines = EmergencyStopStats.describeSummary(summary);
        removeAll();
        if (!lines.isEmpty()) {
            add(createLabel(EmergencyStopStats.EMERGENCY_STOP_LABEL, Font.BOLD));
            for (String line : lines) {
                add(createLabel(line, Font.PLAIN));
            }
        }
        setVisible(!lines.isEmpty());
        revalidate();
        repaint();
    }

    private JLabel createLabel(String text, int style) {
        JLabel label = new JLabel(text);
        label.setForeground(textColor);
        label.setFont(label.getFont().deriveFont(style, fontSize));
        HtmlLabels.autoFit(label);
        return label;
    }
}
