/*
 * Shows a scrollable list with one row per ScoreStage. Each row has the stage's word-wrapped
 * describe() text and, beneath it, a bar split into colored segments sized by each level's count.
 * setStages installs a list model over the given stages and rebuilds the accessible description
 * from every stage's text. One renderer component is reused for all rows: each renderer call
 * stores the row's stage in a field that the bar's paint code reads. The list pins its fixed cell
 * width to its own width, and the renderer uses that width to size the wrapped text height.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;

import com.calnera.bookmap.pipper.ui.HoverTips;

/**
 * A scrollable vertical list of self-score grade shares. One row per stage; the label wraps
 * and the stacked Excellent/Good/Unacceptable bar is full panel width.
 */
final class ScoreStageStacksPanel extends JPanel {

    /** Shared grade colors: Excellent green, Good amber, Unacceptable red. */
    //@formatter:off
    static final Color[] stageColors = {
            new Color(0x67, 0x99, 0x7F),
            new Color(0xB3, 0x95, 0x52),
            new Color(0xA8, 0x6F, 0x69)};
    // @formatter:on
    private final JList<ScoreStage> rowList;
    /** Font size of the rows; also scales the panel's preferred size. */
    private final int size;

    // @formatter:off
    ScoreStageStacksPanel(int size, Color valueInk, Color surface) {
        super(new BorderLayout());
        this.size = size;
        setName("analyticsScoreStageStacks");
        setOpaque(false);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        // The list tracks the viewport width, so it never needs a horizontal scrollbar. The
        // setBounds override copies each new positive width into the fixed cell width, which the
        // renderer reads to wrap text. The inequality check skips the update when the width has
        // not changed.
        rowList = new HoverTips.HoverList<>() {
            @Override public boolean getScrollableTracksViewportWidth() {
                return true;
            }
            @Override public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                if (width > 0 && getFixedCellWidth() != width) {
                    setFixedCellWidth(width);
                }
            }
        };
        rowList.setName("analyticsScoreStageStackRows");
        // The size is cast to float so deriveFont changes the point size; deriveFont(int) would
        // change the style instead.
        rowList.setFont(rowList.getFont().deriveFont((float) size));
        rowList.setForeground(valueInk);
        rowList.setBackground(surface);
        rowList.setCellRenderer(new ScoreStageRenderer(valueInk));
        JScrollPane scroll = new JScrollPane(rowList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(surface);
        add(scroll, BorderLayout.CENTER);
        // Starting with an empty list means the model, accessible description and preferred size
        // exist before any data arrives.
        setStages(List.of());
    }

    /** Replaces the shown stages and updates the accessible description. */
    void setStages(List<ScoreStage> stages) {
        // The model reads the passed list on every call instead of copying it. Installing a new
        // model is what makes the list redraw with the new rows.
        rowList.setModel(new AbstractListModel<>() {
            @Override public int getSize() {
                return stages.size();
            }
            @Override public ScoreStage getElementAt(int index) {
                return stages.get(index);
            }
        });

        StringBuilder accessibleText = new StringBuilder(
                "One grade-share stack per self-scored stage; Excellent / Good / "
                + "Unacceptable. Avg R is separate text.");
        for (ScoreStage stage : stages) {
            accessibleText.append(' ').append(stage.describe());
        }

        getAccessibleContext().setAccessibleDescription(accessibleText.toString());
        rowList.getAccessibleContext().setAccessibleDescription(accessibleText.toString());

        // The preferred size scales with font size, for example 12 gives 300 by 288. The maximum
        // is unbounded so a parent layout can stretch the panel.
        setPreferredSize(new Dimension(size * 25, size * 24));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        revalidate();
        repaint();
    }

    /** Renders one wrapping label followed by a full-width Excellent/Good/Unacceptable stack bar. */
    private final class ScoreStageRenderer extends JPanel implements ListCellRenderer<ScoreStage> {

        private final JTextArea labelArea;
        private final JTextArea measureArea;
        private final JComponent shareBar;
        /**
         * This is set on each renderer call and read by shareBar when it paints, so the bar always
         * shows the row most recently rendered.
         */
        private ScoreStage stage;

        ScoreStageRenderer(Color valueColor) {
            super(new BorderLayout(0, 4));
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            labelArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, valueColor, size);
            measureArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, valueColor, size);
            labelArea.setLineWrap(true);
            labelArea.setWrapStyleWord(true);
            setFont(labelArea.getFont());

            shareBar = new JComponent() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    // Skipping empty stages also avoids dividing by a zero total below.
                    if (stage == null || stage.totalCount() == 0) {
                        return;
                    }
                    // Each segment's right edge comes from the running total, so segments touch
                    // and the last one ends exactly at the full width. For counts 1,1,1 at width
                    // 100, the edges are 33, 67 and 100, giving widths 33, 34 and 33.
                    int left = 0;
                    int cumulative = 0;
                    for (int ordinal = 0; ordinal < 3; ordinal++) {
                        cumulative += stage.countOf(ordinal);
                        int right = (int) Math.round(
                                getWidth() * (double) cumulative / stage.totalCount());
                        graphics.setColor(stageColors[ordinal]);
                        graphics.fillRect(left, 0, right - left, getHeight());
                        left = right;
                    }
                }
            };
            shareBar.setName("analyticsScoreStageShareBar");
            // The width of 1 is nominal, because BorderLayout stretches the SOUTH component across
            // the row. The bar is never shorter than 8 pixels.
            shareBar.setPreferredSize(new Dimension(1, Math.max(8, size)));

            add(labelArea, BorderLayout.CENTER);
            add(shareBar, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends ScoreStage> list, ScoreStage value,
                                                      int index, boolean selected, boolean focused) {
            Font listFont = list.getFont();
            // Only the style comes from the list font, and only when it differs. The label keeps
            // its own point size.
            if (listFont != null && labelArea.getFont().getStyle() != listFont.getStyle()) {
                labelArea.setFont(labelArea.getFont().deriveFont(listFont.getStyle()));
                measureArea.setFont(labelArea.getFont());
            }

            stage = value;
            labelArea.setText(value.describe());
            // Subtracting 8 removes the 4-pixel border on each side. Before the list has a width,
            // the fallback is size*25, which matches the panel's preferred width. The minimum of 1
            // keeps the width positive.
            int width = Math.max(1, list.getFixedCellWidth() > 0 ? list.getFixedCellWidth() - 8 : size * 25);
            // The label's preferred height is set to the measured height of the wrapped text at
            // this width, so each row is as tall as its text needs.
            labelArea.setPreferredSize(new Dimension(width,
                    EquityCurvePanel.measureTextArea(labelArea, measureArea, width)));
            return this;
        }
    }
}
