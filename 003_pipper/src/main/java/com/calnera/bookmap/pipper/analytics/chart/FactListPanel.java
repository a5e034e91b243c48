/*
 * Shows summary lines as wrapped text rows, each above a directional bar. updateRows finds the
 * largest finite absolute value and passes it to setRows. setRows installs a model over the given
 * list, a renderer built with that scale, an accessible description and a size hint. The list
 * keeps its fixed cell width equal to its own width, and the renderer wraps each row's text to
 * that width minus the cell border, so row heights follow the viewport.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;

import com.calnera.bookmap.pipper.analytics.chart.ChartSummary.SummaryLine;
import com.calnera.bookmap.pipper.ui.HoverTips;

/** Scrollable list of text rows, each with a bar scaled to the largest absolute value. */
public final class FactListPanel extends JPanel {
    private final JList<SummaryLine> rowList;
    private final int textSize;
    private final Color textColor;

    public FactListPanel(String componentName, int textSize, Color textColor, Color chartSurface) {
        super(new BorderLayout());
        this.textSize = textSize;
        this.textColor = textColor;
        setName(componentName);
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);
        rowList = new HoverTips.HoverList<>() {
            @Override public boolean getScrollableTracksViewportWidth() {
                // Rows wrap to the viewport width instead of scrolling sideways.
                return true;
            }

            // A zero width is skipped, leaving the cell width unset until layout, and the renderer
            // then falls back to textSize * 25.
            @Override public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                // Cells are measured at the list's current width.
                if (width > 0 && getFixedCellWidth() != width) {
                    setFixedCellWidth(width);
                }
            }

        };
        rowList.setName(componentName + "Rows");
        rowList.setFont(rowList.getFont().deriveFont((float) textSize));
        rowList.setBackground(chartSurface);
        rowList.setForeground(this.textColor);
        JScrollPane scroller = new JScrollPane(rowList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getViewport().setBackground(chartSurface);
        add(scroller, BorderLayout.CENTER);
        // Starting with no rows gives the list its empty-state description and size hint before
        // any data arrives.
        updateRows(java.util.List.of());
    }

    /** Replaces the rows, scaling the bars to the largest finite absolute value. */
    void updateRows(java.util.List<SummaryLine> lines) {
        // For values -3, 2 and NaN the scale is 3. An empty list, or one with only non-finite
        // values, leaves it at 0.
        double scale = 0;
        for (SummaryLine line : lines) {
            if (Double.isFinite(line.getValue())) {
                scale = Math.max(scale, Math.abs(line.getValue()));
            }
        }
        setRows(lines, scale);
    }

    public void setRows(java.util.List<SummaryLine> lines,
                        double absoluteScale) {
        // The model reads the passed list on every call, so that list must not change after it is
        // handed over.
        rowList.setModel(new javax.swing.AbstractListModel<>() {
            @Override public int getSize() { return lines.size(); }
            @Override public SummaryLine getElementAt(int index) { return lines.get(index); }
        });
        // A new renderer is built on each call because the bar scale is fixed in its constructor.
        rowList.setCellRenderer(new FactCellRenderer(absoluteScale));
        rowList.getAccessibleContext().setAccessibleDescription(lines.isEmpty()
                ? "No rows have the required data in this chart period."
                : lines.size() + " full captured facts; all rows are available by scrolling and keyboard.");
        // The height is textSize times 4 for no rows, 6 for one row and 24 for four or more. At
        // size 12 that is 48, 72 and 288 pixels; the width is always textSize * 25.
        setPreferredSize(new java.awt.Dimension(
                textSize * 25, textSize * Math.max(4, Math.min(4, lines.size()) * 6)));
        setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        revalidate();
        repaint();
    }

    /**
     * One instance paints every row: it resets its text and bar for each cell and returns itself.
     */
    private final class FactCellRenderer extends JPanel
            implements ListCellRenderer<SummaryLine> {
        // A wrapping text area, so a long row takes more height at the current width.
        private final JTextArea text =
                EquityCurvePanel.createTextArea(
                        null, "", 0, textColor, textSize);
        /** A second text area with the same font, used to measure the row height. */
        private final JTextArea measurement =
                EquityCurvePanel.createTextArea(null, "", 0, textColor, textSize);
        /**
         * Starts at NaN; each row's value is set just before painting.
         */
        private final DirectionalBar value;

        FactCellRenderer(double absoluteScale) {
            super(new BorderLayout(0, 4));
            value = new DirectionalBar(Double.NaN, absoluteScale, textSize, textColor);
            setFont(text.getFont());
            value.setFont(text.getFont());
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            setOpaque(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            add(text, BorderLayout.CENTER);
            add(value, BorderLayout.SOUTH);
        }

        private void applyFont(java.awt.Font font) {
            // Only the style follows the list's font; the size stays as created.
            if (font != null && text.getFont().getStyle() != font.getStyle()) {
                text.setFont(text.getFont().deriveFont(font.getStyle()));
                measurement.setFont(text.getFont());
            }
        }

        @Override
        public java.awt.Component getListCellRendererComponent(
                JList<? extends SummaryLine> list, SummaryLine line,
                int index, boolean selected, boolean focused) {
            applyFont(list.getFont());
            text.setText(line.getText());
            value.setValue(line.getValue());
            // The 8 is the 4-pixel left and right border. A fixed width of 300 wraps text at 292,
            // an unset width uses textSize * 25, and the result is never below 1.
            int width = Math.max(1, list.getFixedCellWidth() > 0
                    ? list.getFixedCellWidth() - 8 : textSize * 25);
            // The measurement area wraps the same text at this width to find its height. The
            // preferred size then pins both dimensions, so the list sizes each row to its wrapped
            // text.
            int cellHeight = EquityCurvePanel.measureTextArea(
                    text, measurement, width);
            text.setPreferredSize(new java.awt.Dimension(width, cellHeight));
            return this;
        }
    }
}
