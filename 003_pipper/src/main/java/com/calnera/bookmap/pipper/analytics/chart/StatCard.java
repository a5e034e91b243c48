/*
 * Builds a rounded card that shows a metric title, an optional struck-through previous value
 * beside the current value, and an optional change line, stacked top to bottom. Both constructors
 * call buildLayout, which names, colours and adds the labels; the themed constructor then sets
 * zoom-scaled fonts and padding. setValues is the update path: it skips repeated input, chooses
 * which labels show, reapplies the strikethrough and weight rules and gives the whole card one
 * tooltip. Getters read back the shown texts and colours, and return null for hidden parts.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

/**
 * Compact KPI card with a title, before/after values and a change line.
 */
public final class StatCard extends RoundedPanel {
    /**
     * Component names that buildLayout gives the four labels, so other code can look the labels up
     * with getName.
     */
    public static final String titleName = "statCardTitle";
    public static final String beforeName = "statCardBefore";
    public static final String afterName = "statCardAfter";
    public static final String changeName = "statCardChange";

    private final JLabel titleLabel = new JLabel();
    private final JLabel beforeLabel = new JLabel();
    private final JLabel afterLabel = new JLabel();
    private final JLabel changeLabel = new JLabel();
    /**
     * Fixed 8-pixel gap between the previous and current values; setValues hides it together with
     * the previous value.
     */
    private final Component valueSpacer = Box.createHorizontalStrut(8);
    /**
     * Null when the card is built with explicit colours. In that case setColors does nothing and
     * applyStrikethrough makes the current value bold instead of using the fixed fonts.
     */
    private final Theme palette;
    private final String title;
    private final Font afterFont;
    private final Font beforeFont;
    /**
     * Colours last applied to the current value and change labels, kept so getAfterColor and
     * getChangeColor can report them.
     */
    private Color afterColor;
    private Color changeColor;
    /**
     * Joined copy of the last setValues arguments, compared on each call to skip updates that
     * would change nothing.
     */
    private String lastKey;

    /**
     * Explicit-colour variant: the border colour becomes the current value's text colour, and the
     * accent colours the title, the previous value and the change line. Fonts stay as the labels'
     * defaults and the title text is used unnormalised.
     */
    public StatCard(String name, String title, Color background, Color border,
                    Color accent) {
        super(null, background, accent, 0, 0);
        this.palette = null;
        this.title = title;
        this.afterFont = null;
        this.beforeFont = null;
        setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        buildLayout(name, title, border, accent, accent, accent);
    }

    /**
     * Same as the themed constructor with neutral set to false.
     */
    public StatCard(String name, String title, Theme palette, int zoomPercent) {
        this(name, title, palette, zoomPercent, false);
    }

    /**
     * Themed variant: padding and the gap under the title scale with zoomPercent. The current
     * value starts in palette.focus and the change line in palette.track, the same defaults
     * setColors falls back to. The shown title is normalised, while its accessible name and
     * getTitle keep the raw title.
     */
    public StatCard(String name, String title, Theme palette, int zoomPercent,
                    boolean neutral) {
        super(null, palette.outline, palette.hover,
                Theme.zoomedSize(6, zoomPercent), 0);
        this.palette = palette;
        this.title = title;
        this.afterFont = Theme.headingFont(zoomPercent, neutral);
        this.beforeFont = Theme.compactFont(zoomPercent);
        putClientProperty("lab.ownType", Boolean.TRUE);
        int vertical = Theme.zoomedSize(12, zoomPercent);
        int horizontal = Theme.zoomedSize(14, zoomPercent);
        setBorder(BorderFactory.createEmptyBorder(vertical, horizontal,
                vertical, horizontal));
        buildLayout(name, Theme.normalizeLabel(title), palette.focus,
                palette.thumb, palette.track, palette.track);
        beforeLabel.setFont(beforeFont);
        afterLabel.setFont(afterFont);
        changeLabel.setFont(Theme.boldFont(zoomPercent));
        titleLabel.setFont(Theme.captionFont(zoomPercent, neutral));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(
                0, 0, Theme.zoomedSize(4, zoomPercent), 0));
        HtmlLabels.autoFit(titleLabel, 200);
        HtmlLabels.autoFit(changeLabel, 200);
        titleLabel.getAccessibleContext().setAccessibleName(title);
    }

    /**
     * The colour arguments are the text colours for the current value, title, previous value and
     * change line, in that order. All three rows get LEFT_ALIGNMENT because BoxLayout places
     * children by their alignmentX. The change line starts hidden until setValues supplies a
     * non-blank change.
     */
    private void buildLayout(String name, String text, Color after,
                             Color title, Color before, Color change) {
        setName(name);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        titleLabel.setName(titleName);
        beforeLabel.setName(beforeName);
        afterLabel.setName(afterName);
        changeLabel.setName(changeName);
        titleLabel.setText(text);
        titleLabel.setForeground(title);
        beforeLabel.setForeground(before);
        afterLabel.setForeground(after);
        changeLabel.setForeground(change);
        afterColor = after;
        changeColor = change;

        JPanel values = PanelFactory.createWrapPanel(null, 0, 0);
        values.setOpaque(false);
        values.setName("statCardValues");
        values.add(beforeLabel);
        values.add(valueSpacer);
        values.add(afterLabel);
        HtmlLabels.autoFit(beforeLabel);
        HtmlLabels.autoFit(afterLabel);
        JComponent[] parts = {titleLabel, values, changeLabel};
        for (JComponent part : parts) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(part);
        }
        changeLabel.setVisible(false);
    }

    /**
     * Example: ("10", "12", "+2", tip) shows 10 struck through, then 12, then +2, and a second
     * identical call returns at once. When before is null or equals after, only the current value
     * shows. A null after shows as empty text, and a null or blank change hides the change line.
     */
    public void setValues(String before, String after, String change,
                          String tooltip) {
        // Nul characters separate the parts, so shifting text between neighbouring arguments gives
        // a different key.
        String key = before + '\0' + after + '\0' + change + '\0' + tooltip;
        if (key.equals(lastKey)) return;
        lastKey = key;
        boolean comparison = before != null && !before.equals(after);
        beforeLabel.setVisible(comparison);
        valueSpacer.setVisible(comparison);
        beforeLabel.setText(comparison ? before : "");
        afterLabel.setText(after == null ? "" : after);
        boolean visibleChange = change != null && !change.trim().isEmpty();
        changeLabel.setText(visibleChange ? change : " ");
        changeLabel.setVisible(visibleChange);
        applyStrikethrough();
        setToolTipText(tooltip);
        // Each label gets the tip too, so the same tip appears whichever label the pointer is
        // over.
        JLabel[] labels = {titleLabel, beforeLabel, afterLabel, changeLabel};
        for (JLabel label : labels) label.setToolTipText(tooltip);
        // Changes to visibility and text alter the card's preferred size, so layout is redone
        // before repainting.
        revalidate();
        repaint();
    }

    /**
     * Only a themed card can be recoloured. A null accent restores the constructor's default
     * colour for that label.
     */
    public void setColors(Theme.Accent primary, Theme.Accent change) {
        if (palette == null) return;
        afterColor = primary == null ? palette.focus : palette.accentColor(primary);
        changeColor = change == null ? palette.track : palette.accentColor(change);
        afterLabel.setForeground(afterColor);
        changeLabel.setForeground(changeColor);
    }

    public String getTitle() { return title; }
    /**
     * Reads the label's accessible name, which JLabel takes from its text unless a name has been
     * set. Returns null while the previous value is hidden.
     */
    public String getBeforeText() {
        return beforeLabel.isVisible()
                ? beforeLabel.getAccessibleContext().getAccessibleName()
                : null;
    }
    public String getAfterText() {
        return afterLabel.getAccessibleContext().getAccessibleName();
    }
    /**
     * Like getBeforeText, but for the change line, which is hidden whenever the change is blank.
     */
    public String getChangeText() {
        return changeLabel.isVisible()
                ? changeLabel.getAccessibleContext().getAccessibleName()
                : null;
    }
    public Color getAfterColor() { return afterColor; }
    public Color getChangeColor() { return changeColor; }

    /** Strikes through the previous value and keeps the current value's font. */
    private void applyStrikethrough() {
        // The first step strikes through whatever font the previous value has. The themed card
        // then replaces that font with the struck form of its fixed small font and puts back the
        // fixed heading font on the current value. It compares before each set, so an unchanged
        // font is not set again.
        Font font = beforeLabel.getFont();
        if (font != null && !TextAttribute.STRIKETHROUGH_ON.equals(
                font.getAttributes().get(TextAttribute.STRIKETHROUGH))) {
            beforeLabel.setFont(font.deriveFont(Collections.singletonMap(
                    TextAttribute.STRIKETHROUGH,
                    TextAttribute.STRIKETHROUGH_ON)));
        }
        Font after = afterLabel.getFont();
        if (palette != null) {
            if (!afterFont.equals(after)) afterLabel.setFont(afterFont);
            Font struck = beforeFont.deriveFont(Collections.singletonMap(
                    TextAttribute.STRIKETHROUGH,
                    TextAttribute.STRIKETHROUGH_ON));
            if (!struck.equals(beforeLabel.getFont())) beforeLabel.setFont(struck);
        } else if (after != null && !Fonts.isBoldFont(after)) {
            // With no palette, the current value is made bold; a font that is already bold is left
            // alone.
            afterLabel.setFont(Fonts.deriveWeight(after, true));
        }
    }

    /**
     * Checks the previous value's font, whether or not that label is visible.
     */
    public boolean isStrikethrough() {
        Font font = beforeLabel.getFont();
        return font != null && TextAttribute.STRIKETHROUGH_ON.equals(
                font.getAttributes().get(TextAttribute.STRIKETHROUGH));
    }

}
