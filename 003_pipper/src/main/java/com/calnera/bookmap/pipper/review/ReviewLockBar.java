package com.calnera.bookmap.pipper.review;

import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.function.UnaryOperator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Mark reviewed / Unlock button, plus an Undo bar shown only for unsaved changes on a reviewed
 * trade.
 */
public final class ReviewLockBar {

    public static final String MARK_LABEL = "Mark reviewed";
    public static final String UNLOCK_LABEL = "Unlock";
    public static final String CHANGED_NOTE = "Changed on a reviewed trade:";
    public static final String UNDO_LABEL = "Undo";
    public static final String UNDO_BAR_NAME = "pipper.review.undoBar";

    public final JPanel root = new JPanel();

    /** The lock button. */
    private final JButton markButton = new JButton(MARK_LABEL);
    private final JPanel undoBar = new JPanel(new WrapLayout(6, 2));

    private boolean reviewed;
    private final String markTip;
    private final String unlockTip;

    /**
     * @param onMark runs when the user clicks the button on an unreviewed trade.
     * @param onUnlock runs when clicked on a reviewed trade.
     * @param onUndo runs when the Undo button is clicked.
     */
    public ReviewLockBar(Theme theme, Font buttonFont, UnaryOperator<String> wrap,
                         Runnable onMark, Runnable onUnlock, Runnable onUndo) {
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setOpaque(false);
        root.setAlignmentX(Component.LEFT_ALIGNMENT);

        markButton.setFont(buttonFont);
        markTip = wrap.apply("Mark this trade reviewed. This locks the setup tag, target outcomes and "
                + "bail reason; grades, trigger, errors, emotions, notes and screenshots stay editable.");
        unlockTip = wrap.apply("Unlock this review so the setup tag, target outcomes and bail reason "
                + "can be edited. The trade then needs review again, and the unlock is recorded.");
        markButton.setToolTipText(markTip);
        // The action depends on the reviewed flag set by the last update(). Before any update it
        // is false, so a click runs onMark.
        markButton.addActionListener(e -> { if (reviewed) { onUnlock.run(); } else { onMark.run(); } });

        JPanel lockRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        lockRow.setOpaque(false);
        lockRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        lockRow.add(markButton);

        undoBar.setName(UNDO_BAR_NAME);
        // Break the fixed CHANGED_NOTE into its own words, each a label, so the WrapLayout can flow
        // the note and Undo onto a second line.
        for (String word : CHANGED_NOTE.split(" ")) {
            JLabel wordLabel = new JLabel(word);
            wordLabel.setFont(buttonFont);
            wordLabel.setForeground(theme.outstandingColor);
            undoBar.add(wordLabel);
        }
        // Screen readers get the whole note plus the button text, since the words live in separate
        // labels.
        undoBar.getAccessibleContext().setAccessibleName(CHANGED_NOTE + " " + UNDO_LABEL);

        JButton undoButton = new JButton(UNDO_LABEL);
        undoButton.setFont(buttonFont);
        undoButton.setToolTipText(wrap.apply("Put back every field you changed on this reviewed trade "
                + "since you opened this trade. The review stays."));
        undoButton.addActionListener(e -> onUndo.run());
        undoBar.setOpaque(false);
        undoBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        undoBar.add(undoButton);
        // The bar stays hidden until update() finds the trade enabled, reviewed and dirty.
        undoBar.setVisible(false);
        // Re-lay only when the bar's preferred height differs from its actual height.
        undoBar.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // When a resize makes WrapLayout need a different number of lines, the parent is
                // laid out again. Checking the height first keeps an already correct bar from
                // revalidating on every resize.
                if (undoBar.getPreferredSize().height != undoBar.getHeight()) {
                    root.revalidate();
                }
            }
        });

        root.add(lockRow);
        root.add(undoBar);
    }

    /**
     * @param enabled  whether the button is enabled
     * @param reviewed the trade is reviewed
     * @param dirty    whether there are changes to undo
     */
    public void update(boolean enabled, boolean reviewed, boolean dirty) {
        this.reviewed = reviewed;
        markButton.setText(reviewed ? UNLOCK_LABEL : MARK_LABEL);
        markButton.setToolTipText(reviewed ? unlockTip : markTip);
        markButton.setEnabled(enabled);
        undoBar.setVisible(enabled && reviewed && dirty);
        root.revalidate();
        root.repaint();
    }
}
