/*
 * Builds one Quick KPI card as a panel that lays out its own stacked, wrapping text areas: the
 * bold value first, then the muted title, then one area per detail line. The card is its own
 * layout manager, so preferred size, minimum size and child placement all come from one height
 * calculation. Its width is the widest natural width among visible sibling cards, clamped to the
 * parent's usable width. The value-row height and the total height are shared with cards judged to
 * sit on the same wrapped row, so a row of cards lines up.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import com.calnera.bookmap.pipper.ui.TextAreaStyles;

/// Fixed-header, content-height Quick KPI card.
final class KpiCard extends JPanel implements LayoutManager {
    /**
     * measureArea is a scratch text area created on first measurement and reused for every height
     * query; cardWidth is this card's natural width before siblings and the parent are considered.
     */
    private JTextArea measureArea; private final int cardWidth;

    KpiCard(String key, String value, String[] details, int fontSize,
            Color elevated, Color border, Color muted, Color primary) {
        // Installing the card as its own layout manager routes sizing and placement through
        // preferredLayoutSize and layoutContainer below.
        setLayout(this); setName("quickKpi:" + key); setBackground(elevated);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border),
                BorderFactory.createEmptyBorder(9, 11, 9, 11)));
        Font detail = getFont().deriveFont((float) fontSize);
        Font valueFont = detail.deriveFont(Font.BOLD, fontSize * 1.35f);
        // The 32 pixels cover the 11-pixel side padding on both sides and the line border, with a
        // few pixels to spare beyond the wider of the value and the title.
        int desired = 32 + Math.max(getFontMetrics(valueFont).stringWidth(value),
                getFontMetrics(detail).stringWidth(key));
        // The natural width is clamped between a floor of the larger of 180 and 14 font sizes and
        // a cap of 20 font sizes, and the floor wins if the two cross; at fontSize 12 the range is
        // 180 to 240, so a desired 150 becomes 180 and a desired 300 becomes 240.
        cardWidth = Math.max(Math.max(180, fontSize * 14),
                Math.min(fontSize * 20, desired));
        // Child order matters: index 0 is the value, index 1 the title and indices from 2 the
        // details, and the height code treats each position differently.
        JTextArea valueArea = createTextArea("quickKpiValue:" + key, value, valueFont, primary);
        add(valueArea);
        Color mutedReadable = Theme.ensureContrast(muted, elevated);
        add(createTextArea("quickKpiTitle:" + key, key, detail, mutedReadable));
        for (int index = 0; index < details.length; index++)
            add(createTextArea("quickKpiDetail:" + key + ":" + index, details[index],
                    detail, mutedReadable));
        getAccessibleContext().setAccessibleName(key + ": " + value + ". "
                + String.join(" | ", details));
        getAccessibleContext().setAccessibleDescription("Drag this card with the mouse to reorder it.");
    }

    private JTextArea createTextArea(String name, String text, Font font, Color foreground) {
        // NEVER_UPDATE keeps setText from moving the caret and scrolling the area; with editing,
        // focus and highlighting also off, the area behaves as a wrapping label.
        JTextArea area = new JTextArea(); ((DefaultCaret) area.getCaret()).setUpdatePolicy(
                DefaultCaret.NEVER_UPDATE); area.setText(text); area.setName(name);
        area.setFont(font); area.setForeground(foreground);
        TextAreaStyles.makeTransparent(area); area.setMargin(new Insets(0, 0, 0, 0));
        area.setEditable(false); area.setFocusable(false); area.setHighlighter(null);
        area.setLineWrap(true); area.setWrapStyleWord(true);
        area.getAccessibleContext().setAccessibleName(text); return area;
    }

    /**
     * Both sizes come from the layout calculation, so parent layouts see the same content-driven
     * size as both minimum and preferred.
     */
    @Override public Dimension getPreferredSize() { return preferredLayoutSize(this); }
    @Override public Dimension getMinimumSize() { return preferredLayoutSize(this); }

    @Override public Dimension preferredLayoutSize(Container parent) {
        int width = cardWidth;
        // Taking the widest visible sibling gives every card in the parent the same width.
        if (getParent() != null) {
            for (Component child : getParent().getComponents()) if (child.isVisible()
                    && child instanceof KpiCard) width = Math.max(width,
                    ((KpiCard) child).cardWidth);
        }
        // Once the parent has a real width, the card is narrowed to fit inside it, less its insets
        // and a FlowLayout gap on each side, and is never narrower than 1 pixel.
        if (getParent() != null && getParent().getWidth() > 0) {
            Insets pi = getParent().getInsets(); int hgap = getParent().getLayout() instanceof
                    FlowLayout ? ((FlowLayout) getParent().getLayout()).getHgap() : 0;
            width = Math.min(width, Math.max(1, getParent().getWidth() - pi.left
                    - pi.right - 2 * hgap));
        }
        // The height is computed without moving any children, using the same routine that
        // layoutContainer applies.
        return new Dimension(width, layoutCards(width, false));
    }

    @Override public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }
    /**
     * Placement uses the width actually assigned, which may differ from the preferred width.
     */
    @Override public void layoutContainer(Container parent) { layoutCards(getWidth(), true); }
    @Override public void addLayoutComponent(String name, Component component) {}
    @Override public void removeLayoutComponent(Component component) {}

    private int textHeight(int index, int width) {
        // The scratch area is built once and handed to measureTextArea along with the child at the
        // given index, at the card width minus its insets.
        Insets i = getInsets(); if (measureArea == null) measureArea = EquityCurvePanel
                .createTextArea(null, "", 0, getForeground(), 13);
        return EquityCurvePanel.measureTextArea((JTextArea) getComponent(index), measureArea,
                Math.max(1, width - i.left - i.right));
    }

    private Dimension contentSize(int width) {
        // The returned Dimension packs two heights: its width slot holds the value row's height
        // plus 5 pixels of spacing, and its height slot holds the insets plus every later row,
        // with 4 pixels after the title and 1 after each detail.
        Insets i = getInsets(); int height = i.top + i.bottom;
        for (int index = 1; index < getComponentCount(); index++)
            height += textHeight(index, width) + (index == 1 ? 4 : 1);
        return new Dimension(textHeight(0, width) + 5, height);
    }

    private Dimension sharedSize(int width) {
        Dimension shared = contentSize(width);
        // Taking the maximum of both heights over the cards on the same row makes their value rows
        // and total heights match.
        for (KpiCard card : sameRowCards(width)) if (card != this) {
            Dimension size = card.contentSize(width); shared.width = Math.max(
                    shared.width, size.width); shared.height = Math.max(shared.height, size.height);
        }
        return shared;
    }

    /// Cards currently wrapped onto this row, falling back to all cards before
    /// the parent has a realized coordinate system.
    private List<KpiCard> sameRowCards(int width) {
        List<KpiCard> cards = new ArrayList<>(); Container parent = getParent();
        if (parent == null) return cards;
        for (Component c : parent.getComponents()) if (c.isVisible() && c instanceof KpiCard)
            cards.add((KpiCard) c);
        int index = cards.indexOf(this);
        // A hidden card is absent from the list, so it also gets the all-cards fallback.
        if (parent.getWidth() <= 0 || index < 0) return cards;
        Insets pi = parent.getInsets(); int hgap = parent.getLayout() instanceof FlowLayout
                ? ((FlowLayout) parent.getLayout()).getHgap() : 0;
        int usable = parent.getWidth() - pi.left - pi.right - 2 * hgap;
        // Rows are derived as a row-major flow of equal-width cards, where each column takes the
        // width plus one gap and the trailing gap is given back; with usable 620, hgap 5 and width
        // 200, 625 / 205 gives 3 columns, so the card at index 4 belongs to the row starting at
        // index 3.
        int columns = Math.max(1, (usable + hgap) / (Math.max(1, width) + hgap));
        int start = index / columns * columns;
        return cards.subList(start, Math.min(cards.size(), start + columns));
    }

    private int layoutCards(int width, boolean apply) {
        // With apply false this only reports the height; with apply true each child is also placed
        // at full inner width and its own measured height.
        Dimension shared = sharedSize(width); Insets i = getInsets(); int y = i.top;
        if (apply) for (int index = 0; index < getComponentCount(); index++) {
            Component child = getComponent(index); int height = textHeight(index, width);
            // Each child is laid out at once so its wrapped text reflows at the new width; after
            // the value area, y advances by the shared value-row height instead of the area's own,
            // so titles on the same row start at the same y.
            child.setBounds(i.left, y, Math.max(1, width - i.left - i.right), height);
            ((Container) child).doLayout(); y += index == 0 ? shared.width : height + (index == 1 ? 4 : 1);
        }
        // The total is the shared value-row height plus the shared remaining height, which makes
        // it equal for every card on the row.
        return shared.width + shared.height;
    }
}
