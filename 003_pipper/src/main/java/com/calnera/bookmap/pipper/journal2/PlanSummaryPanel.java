/*
 * Shows a "Plan changes (n)" button above a wrapped, read-only text area that lists recorded plan
 * changes. The button toggles the list. updateSummary replaces the text, relabels the button and
 * always collapses the list.
 */
package com.calnera.bookmap.pipper.journal2;

import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.calnera.bookmap.pipper.ui.TextAreaStyles;

/**
 * Plan changes panel: a button showing the change count that toggles a text area listing the
 * recorded changes.
 */
public final class PlanSummaryPanel extends JPanel {
  private final JButton planButton = new JButton("Plan changes (0)");
  private final JTextArea detailArea = new JTextArea();
  private String summaryText;

  public PlanSummaryPanel(Color panel_bg, Color fg, Color accent) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBackground(panel_bg);
    setBorder(BorderFactory.createEmptyBorder());

    planButton.setFocusable(false);
    planButton.setAlignmentX(LEFT_ALIGNMENT);
    planButton.addActionListener(e -> {
      // The list opens only if it is hidden and there is text to show. Otherwise a click hides it.
      detailArea.setVisible(!detailArea.isVisible() && summaryText != null && !summaryText.isEmpty());
      revalidate();
      repaint();
    });

    detailArea.setEditable(false);
    detailArea.setLineWrap(true);
    detailArea.setWrapStyleWord(true);
    detailArea.setOpaque(false);
    detailArea.setForeground(fg);
    detailArea.setAlignmentX(LEFT_ALIGNMENT);
    detailArea.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 8));
    TextAreaStyles.makeTransparent(detailArea);
    detailArea.setVisible(false);

    add(planButton);
    add(detailArea);
    updateSummary(0, null);
  }

  public void updateSummary(int locked_count, List<String> reviewed) {
    // A null or empty list becomes null, which disables the button and leaves the area blank. The
    // count is clamped at 0 and does not depend on the list, so -3 shows as "(0)".
    summaryText = reviewed == null || reviewed.isEmpty() ? null : String.join("\n", reviewed);
    planButton.setText("Plan changes (" + Math.max(0, locked_count) + ")");
    planButton.setEnabled(summaryText != null);
    // The tooltip adds "and size changes" only when some line contains "Contracts changed".
    boolean has_size_info = summaryText != null && summaryText.contains("Contracts changed");
    planButton.setToolTipText("Show the stop and target moves"
      + (has_size_info ? " and size changes" : "")
      + " Pipper recorded after you locked the plan.");
    detailArea.setText(summaryText == null ? "" : summaryText);
    detailArea.setCaretPosition(0);
    detailArea.setVisible(false);
    revalidate();
    repaint();
  }

  public JButton getPlanButton() { return planButton; }
}
