package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.ui.HtmlLabels;

/**
 * One parameter row: a label, the slider, the live formatted value, and an
 * optional tag.
 *
 * <p>The value text comes from an {@link java.util.function.IntFunction}
 * formatter; without one the raw slider value is shown.</p>
 */
public final class LabeledSliderRow extends JPanel {

    private final ThemedSlider slider;
    private final JLabel label = new JLabel();
    private final JLabel valueLabel = new JLabel();
    private final JLabel tagLabel = new JLabel();
    private final IntFunction<String> formatter;

    /**
     * Builds a labeled slider row.
     *
     * @param name      component name stem ({@code name} -> {@code nameRow} /
     *                  {@code nameValue} for the row tree, the slider gets
     *                  {@code name} itself)
     * @param labelText the row label caption
     * @param slider    the themed slider
     * @param formatter formats a slider {@code int} into its display string
     * @param zoom      font-size zoom
     */
    public LabeledSliderRow(String name, String labelText, ThemedSlider slider,
            IntFunction<String> formatter, int zoom) {
        this.slider = slider;
        this.formatter = formatter;
        // Component names: the row gets name+"Row", the slider name, the chip name+"Value", and
        // the tag "whatIfRankTag:"+name.
        setName(name + "Row");
        setOpaque(false);
        slider.setName(name);
        Theme theme = slider.getTheme();
        label.setText(labelText);
        label.setForeground(theme.labelText);
        label.setLabelFor(slider);
        HtmlLabels.autoFit(label, 200);
        valueLabel.setName(name + "Value");
        valueLabel.setForeground(theme.accentColor(Theme.Accent.GOLD));
        slider.getAccessibleContext().setAccessibleName(labelText);
        label.getAccessibleContext().setAccessibleName(labelText);
        // RowLayout places the four labels through the row's fields, not by their add order.
        setLayout(new RowLayout(Theme.zoomedSize(8, zoom)));
        // "Set by Optimize <delta>" tag, hidden until it is stamped.
        tagLabel.setName("whatIfRankTag:" + name);
        // Hidden at the start, so it reserves no width until setTagText shows it.
        tagLabel.setVisible(false);
        tagLabel.setFont(Theme.styledFont(10, Font.BOLD, zoom));
        add(label);
        add(slider);
        add(valueLabel);
        add(tagLabel);
        // The listener is registered before the first refresh; the direct call fills the chip
        // before any change event arrives.
        slider.addChangeListener(e -> refreshValue());
        refreshValue();
    }

    /** The slider this row wraps. @return the themed slider */
    public ThemedSlider getSlider() {
        return slider;
    }

    /** The live value chip. @return the value label */
    public JLabel getValueLabel() {
        return valueLabel;
    }

    /** The row caption. @return the label */
    public JLabel getLabel() {
        return label;
    }

    /**
     * Stamps (or clears) the tag. Empty/absent text hides the tag; its
     * accessible name is "Set by Optimize " followed by the text.
     *
     * @param deltaText the delta portion (e.g. {@code "+20%"}), or empty to hide
     * @param tagColor  the tag foreground
     */
    public void setTagText(String deltaText, Color tagColor) {
        // Both null and "" hide the tag; hiding keeps the previous text and colour.
        boolean show = deltaText != null && !deltaText.isEmpty();
        if (show) {
            tagLabel.setText(deltaText);
            tagLabel.setForeground(tagColor);
            tagLabel.getAccessibleContext().setAccessibleName("Set by Optimize " + deltaText);
        }
        if (tagLabel.isVisible() != show) {
            // Only toggle on an actual visibility change.
            tagLabel.setVisible(show);
        }
        // Always revalidates, because the tag's presence and width feed valueColumnWidth.
        revalidate();
        repaint();
    }

    /** Width of the tag column (0 when hidden), for the layout math. */
    private int tagWidth() {
        return tagLabel.isVisible() ? tagLabel.getPreferredSize().width : 0;
    }

    /** Re-reads the slider value through the formatter into the value chip. */
    public void refreshValue() {
        // A formatter, when set, must return non-null text, since the result is compared with
        // equals below.
        String text = formatter == null
                ? String.valueOf(slider.getValue())
                : formatter.apply(slider.getValue());
        if (!text.equals(valueLabel.getText())) {
            // Re-flow only when the text changes.
            valueLabel.setText(text);
            revalidate();
        }
        // The accessible description follows the value on every call, changed or not.
        slider.getAccessibleContext().setAccessibleDescription(text);
        // Runs on every refresh but only acts while the chip's font is not already bold.
        if (valueLabel.getFont() != null && !Fonts.isBoldFont(valueLabel.getFont())) {
            valueLabel.setFont(Fonts.deriveWeight(valueLabel.getFont(), true));
        }
    }

    /**
     * Lays the row out on one line - label, slider, value chip, tag - while it
     * fits, and otherwise puts the label on its own line with the slider, value
     * chip and tag beneath it.
     */
    private final class RowLayout implements LayoutManager {
        private final int gap;

        /**
         * As an inner class, RowLayout reads the row's fields directly instead of the container's
         * child list, so the add and remove hooks keep nothing.
         */
        RowLayout(int gap) {
            this.gap = gap;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        /** Same as the preferred size. */
        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        /**
         * Width reserved for the right column: the value chip, plus the gap and
         * the tag when the tag is visible.
         */
        private int valueColumnWidth() {
            int chip = valueWidth();
            // The extra gap separates the chip from the tag; a hidden tag reserves nothing.
            return tagLabel.isVisible() ? chip + gap + tagWidth() : chip;
        }

        /**
         * The width of the value chip, widened to fit the formatted minimum,
         * maximum and middle values so the column stays stable while dragging.
         */
        private int valueWidth() {
            int base = valueLabel.getPreferredSize().width;
            // Without a formatter or font, the chip's current width is used, so the column can
            // change width while dragging.
            if (formatter == null || valueLabel.getFont() == null) {
                return base;
            }
            FontMetrics fm = valueLabel.getFontMetrics(valueLabel.getFont());
            int widest = base;
            // Probes min, max and midpoint, so 0..100 probes 0, 100 and 50. Values in between that
            // format wider can still exceed this width.
            for (int probe : new int[] {
                    slider.getMinimum(), slider.getMaximum(),
                    (slider.getMinimum() + slider.getMaximum()) / 2}) {
                String text = formatter.apply(probe);
                // Two pixels of slack beyond the text and the label's insets.
                widest = Math.max(widest, fm.stringWidth(text)
                        + valueLabel.getInsets().left + valueLabel.getInsets().right + 2);
            }
            return widest;
        }

        private boolean fitsWidth(int width) {
            if (width <= 0) {
                return true; // unconstrained: measure as a single line
            }
            // Tests against the slider's minimum width, so the row stays on one line while the
            // slider can still shrink. Example: label 80, slider minimum 60, value column 40, gap
            // 8 needs 80 + 60 + 40 + 16 = 196 px.
            return label.getPreferredSize().width + slider.getMinimumSize().width
                    + valueColumnWidth() + 2 * gap <= width;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // Not clamped: an unsized parent gives 0 or less, which fitsWidth treats as
            // unconstrained.
            int width = parent.getWidth() - in.left - in.right;
            Dimension labelPref = label.getPreferredSize();
            Dimension sliderPref = slider.getPreferredSize();
            Dimension valuePref = valueLabel.getPreferredSize();
            int rightH = Math.max(sliderPref.height, valuePref.height);
            // The preferred size depends on the current width, so a row reflows to two lines when
            // its parent narrows.
            if (fitsWidth(width)) {
                // One line: label · slider · value chip.
                int w = labelPref.width + sliderPref.width
                        + valueColumnWidth() + 2 * gap;
                return new Dimension(in.left + in.right + w,
                        in.top + in.bottom + Math.max(labelPref.height, rightH));
            }
            // Narrow: label on its own line, slider and value chip beneath it.
            int w = Math.max(labelPref.width, slider.getMinimumSize().width + valueColumnWidth() + gap);
            // No gap between the label line and the slider line.
            int h = labelPref.height + rightH;
            return new Dimension(in.left + in.right + w, in.top + in.bottom + h);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int x0 = in.left;
            int y0 = in.top;
            // Clamped at 0, which also takes the one-line branch.
            int width = Math.max(0, parent.getWidth() - in.left - in.right);
            Dimension labelPref = label.getPreferredSize();
            Dimension sliderPref = slider.getPreferredSize();
            Dimension valuePref = valueLabel.getPreferredSize();
            int valueColW = valueColumnWidth();
            int rightH = Math.max(sliderPref.height, valuePref.height);
            // chipW is the stable probed width, not the current text's preferred width.
            int chipW = valueWidth();
            Dimension tagPref = tagLabel.getPreferredSize();

            if (fitsWidth(width)) {
                // One line: label · slider · value chip [· tag]. The slider takes
                // the slack; the value chip follows its right edge.
                int h = Math.max(labelPref.height, rightH);
                label.setBounds(x0, y0 + (h - labelPref.height) / 2, labelPref.width, labelPref.height);
                int sliderX = x0 + labelPref.width + gap;
                // The slider absorbs the slack but never drops below its minimum width.
                int sliderW = Math.max(slider.getMinimumSize().width,
                        width - labelPref.width - valueColW - 2 * gap);
                slider.setBounds(sliderX, y0 + (h - sliderPref.height) / 2, sliderW, sliderPref.height);
                int chipX = sliderX + sliderW + gap;
                valueLabel.setBounds(chipX, y0 + (h - valuePref.height) / 2, chipW, valuePref.height);
                // Equals chipX + chipW + gap; a hidden tag gets width 0.
                int tagX = sliderX + sliderW + gap + chipW + gap;
                tagLabel.setBounds(tagX, y0 + (h - tagPref.height) / 2, tagWidth(), tagPref.height);
            } else {
                // Narrow: label across the top, slider, value chip and tag below.
                label.setBounds(x0, y0, width, labelPref.height);
                int y1 = y0 + labelPref.height;
                // At least 1 px wide, even when the value column takes the whole width.
                int sliderW = Math.max(1, width - valueColW - gap);
                slider.setBounds(x0, y1 + (rightH - sliderPref.height) / 2, sliderW, sliderPref.height);
                valueLabel.setBounds(x0 + sliderW + gap, y1 + (rightH - valuePref.height) / 2,
                        chipW, valuePref.height);
                tagLabel.setBounds(x0 + sliderW + gap + chipW + gap, y1 + (rightH - tagPref.height) / 2,
                        tagWidth(), tagPref.height);
            }
        }
    }
}
