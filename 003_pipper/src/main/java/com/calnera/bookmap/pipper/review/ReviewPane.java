package com.calnera.bookmap.pipper.review;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The note area's details pane: a fee line with a "Set fees" button, and a "More detail"
 * disclosure that shows or hides a read-only HTML detail editor.
 */
public final class ReviewPane {

    /** The whole pane: fee row, disclosure toggle and detail editor. */
    private final JPanel detailPane = new JPanel();
    /** The fee line text, laid out by <code>DetailLayout</code>. */
    private final JLabel feeLine = new JLabel(" ");
    /** The last set fee text, kept so the detail layout can measure its unwrapped width. */
    private String feeText = " ";
    /** Shown only when the caller asks for it in <code>setFeeText</code>. */
    private final JButton setFeesButton = new JButton("Set fees");
    /** The disclosure that shows or hides <code>detailEditor</code>. */
    private final JToggleButton moreDetailToggle = new JToggleButton();
    /** The read-only HTML detail view. */
    private final JEditorPane detailEditor = new JEditorPane("text/html", "");

    /**
     * Both callbacks may be null. Each is checked before it runs. The constructor ends with
     * refreshDetail, so the toggle text and the editor's visibility match moreDetailSelected from
     * the start.
     */
    public ReviewPane(final Color background,
                      final Color foreground,
                      final boolean moreDetailSelected,
                      final Consumer<Boolean> onMoreDetailToggle,
                      final Runnable onSetFees) {
        // Stack the rows top to bottom, left-aligned.
        detailPane.setLayout(new BoxLayout(detailPane, BoxLayout.Y_AXIS));
        detailPane.setBackground(background);
        detailPane.setName("pipper.review.detailPane");

        // Fee line + Set-fees button side by side.
        final JPanel feeRow = new JPanel(new DetailLayout());
        feeRow.setOpaque(false);
        feeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        feeLine.setForeground(foreground);
        feeLine.setName("pipper.review.feeLine");
        HtmlLabels.autoFit(feeLine, 300);
        setFeesButton.setName("pipper.review.setFees");
        setFeesButton.setFocusable(false);
        setFeesButton.setToolTipText("Open the fee settings for this instrument.");
        // Hidden until setFeeText asks for it. While hidden, buttonSpan is 0 and the label may
        // take the whole row.
        setFeesButton.setVisible(false);
        setFeesButton.addActionListener(event -> {
            if (onSetFees != null) {
                onSetFees.run();
            }
        });
        feeRow.add(feeLine);
        feeRow.add(setFeesButton);
        detailPane.add(feeRow);

        // "More detail" shows or hides the detail editor below.
        moreDetailToggle.setName("pipper.review.moreDetail");
        moreDetailToggle.setFocusable(false);
        moreDetailToggle.setAlignmentX(Component.LEFT_ALIGNMENT);
        moreDetailToggle.setSelected(moreDetailSelected);
        moreDetailToggle.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        moreDetailToggle.setContentAreaFilled(false);
        moreDetailToggle.setForeground(foreground);
        moreDetailToggle.getAccessibleContext().setAccessibleName("More detail");
        moreDetailToggle.addActionListener(event -> {
            // Refreshes the label and editor first, so the callback sees the pane in its new
            // state.
            refreshDetail();
            // Report the new state to the caller.
            if (onMoreDetailToggle != null) {
                onMoreDetailToggle.accept(moreDetailToggle.isSelected());
            }
        });
        detailPane.add(moreDetailToggle);

        // Read-only HTML detail view, visible only while "More detail" is selected.
        detailEditor.setEditable(false);
        detailEditor.setBackground(background);
        // Text the HTML does not colour takes the pane's foreground.
        detailEditor.setForeground(foreground);
        detailEditor.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        detailEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
        detailPane.add(detailEditor);

        // Without this, the editor would stay visible whatever the initial selection.
        refreshDetail();
    }

    public JPanel getDetailPane() { return detailPane; }
    public JEditorPane getDetailEditor() { return detailEditor; }

    /** Whether "More detail" is selected. */
    public boolean isMoreDetailSelected() { return moreDetailToggle.isSelected(); }

    public void setFeeText(final String text, final boolean showSetFees) {
        // Null or empty text becomes a single space, so the label always has text to measure and
        // lay out.
        feeText = text == null || text.isEmpty() ? " " : text;
        feeLine.setText(feeText);
        setFeesButton.setVisible(showSetFees);
        // The button's visibility and the text width both change the row's preferred size.
        detailPane.revalidate();
    }

    private void refreshDetail() {
        moreDetailToggle.setText(FontSafe.disclosureLabel(moreDetailToggle, moreDetailToggle.isSelected(), "More detail"));
        detailEditor.setVisible(moreDetailToggle.isSelected());
        detailPane.revalidate();
        detailPane.repaint();
    }

    /**
     * Lays out the fee label and the Set fees button on one row: the label takes its text
     * width, capped so the button still fits beside it, and the button follows the label.
     */
    private final class DetailLayout implements LayoutManager {
        /**
         * Horizontal space between the label and the button.
         */
        private static final int GAP = 6;
        /**
         * Space above and below the row's content.
         */
        private static final int PADDING = 2;

        @Override
        public void addLayoutComponent(final String name, final Component comp) { /* no-op */ }

        @Override
        public void removeLayoutComponent(final Component comp) { /* no-op */ }

        private int buttonSpan() {
            return setFeesButton.isVisible() ? GAP + setFeesButton.getPreferredSize().width : 0;
        }

        /** The label's text width, capped to the part of the row the button leaves, and at least 60. */
        private int fittedLabelWidth(final int innerWidth) {
            final Insets ins = feeLine.getInsets();
            // Text width plus insets plus 18. For example, with text 200 wide, no insets, an inner
            // width of 300 and a button 80 wide (span 86): 218 is capped to 214.
            final int textWidth = feeLine.getFontMetrics(feeLine.getFont()).stringWidth(feeText)
                    + ins.left + ins.right + 18;
            // The floor of 60 holds even when the button leaves less room, so the button can then
            // extend past the right edge.
            return Math.max(60, Math.min(textWidth, innerWidth - buttonSpan()));
        }

        private int innerWidth(final Container parent) {
            final Insets ins = parent.getInsets();
            // Before the parent has a width, the row counts as very wide, so the text width wins.
            // The quarter of MAX_VALUE keeps later sums from overflowing.
            return parent.getWidth() > 0 ? parent.getWidth() - ins.left - ins.right : Integer.MAX_VALUE / 4;
        }

        private int rowHeight() {
            return Math.max(feeLine.getPreferredSize().height,
                    setFeesButton.isVisible() ? setFeesButton.getPreferredSize().height : 0);
        }

        @Override
        public Dimension preferredLayoutSize(final Container parent) {
            final Insets ins = parent.getInsets();
            final int inner = innerWidth(parent);
            // The label plus the button, never wider than the inner width.
            return new Dimension(ins.left + Math.min(inner, fittedLabelWidth(inner) + buttonSpan()) + ins.right,
                    ins.top + rowHeight() + PADDING * 2 + ins.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(final Container parent) {
            final Dimension preferred = preferredLayoutSize(parent);
            // The fixed 60 matches the label's floor but includes neither the insets nor the
            // button.
            return new Dimension(60, preferred.height);
        }

        @Override
        public void layoutContainer(final Container parent) {
            final Insets ins = parent.getInsets();
            final int labelWidth = fittedLabelWidth(innerWidth(parent));
            final int height = rowHeight();
            // Centres the label vertically within the taller of the label and the button.
            final int labelY = ins.top + PADDING + (height - feeLine.getPreferredSize().height) / 2;
            feeLine.setBounds(ins.left, labelY, labelWidth, feeLine.getPreferredSize().height);
            if (setFeesButton.isVisible()) {
                final Dimension bs = setFeesButton.getPreferredSize();
                // The button sits right after the fitted label, one GAP away.
                setFeesButton.setBounds(ins.left + labelWidth + GAP,
                        ins.top + PADDING + (height - bs.height) / 2, bs.width, bs.height);
            }
        }
    }
}
