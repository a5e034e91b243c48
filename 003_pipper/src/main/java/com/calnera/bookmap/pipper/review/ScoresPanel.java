package com.calnera.bookmap.pipper.review;

import com.calnera.bookmap.pipper.review.TradeScores.ScoreCategory;
import com.calnera.bookmap.pipper.review.TradeScores.ScoreLevel;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The three score combos, one wrapping line per category. The combos hold level labels, not keys.
 */
public final class ScoresPanel {

    /** Suffix after each category label, so a line reads "Preparedness score: [combo]". */
    public static final String SCORE_SUFFIX = " score:";

    /** One tooltip per <code>ScoreCategory</code>, in enum order. */
    private static final String[] TOOLTIPS = {
        "Score how ready you were for this trade: your plan, levels and if/then "
            + "plans were set before it. Excellent, Good or Unacceptable; the blank "
            + "choice (\u2014) leaves it unscored.",
        "Score whether this trade fit the market you had planned for. Excellent, "
            + "Good or Unacceptable; the blank choice (\u2014) leaves it unscored.",
        "Score how you carried out your plan, whatever the result. Excellent: "
            + "exactly as planned. Good: a slip you caught and fixed. "
            + "Unacceptable: you left your plan. The blank choice (\u2014) leaves "
            + "it unscored. Separate from the Trade grade."
    };

    private final JPanel panel;
    private final Map<ScoreCategory, JComboBox<String>> combos = new LinkedHashMap<>();
    private final String noneLabel;

    /** Set while {@link #setScores} writes the combos, so those writes don't fire the change callback. */
    private boolean suppressed;

    /**
     * @param noneLabel the combo's "unscored" entry.
     * @param tooltip   applied to each category's tooltip text; <code>null</code> leaves the
     *                  tooltips plain.
     * @param changeCallback runs when a combo's selection changes outside {@link #setScores}.
     */
    public ScoresPanel(final Color background, final Color foreground, final String noneLabel,
                       final UnaryOperator<String> tooltip, final Runnable changeCallback) {
        this.noneLabel = noneLabel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(background);
        panel.setName("pipper.journal.scoresRow");
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Follows the ScoreCategory order. TOOLTIPS needs one entry per category, or this index
        // runs past its end.
        int tooltipIndex = 0;
        for (final ScoreCategory category : ScoreCategory.values()) {
            // Entry 0 is noneLabel, followed by the level labels in enum order.
            final JComboBox<String> combo = new PlaceholderComboBox<>(levelChoices(noneLabel));
            combo.setName("pipper.journal.score." + category.key);
            combo.setFocusable(false);
            combo.setToolTipText(tooltip == null ? TOOLTIPS[tooltipIndex] : tooltip.apply(TOOLTIPS[tooltipIndex]));
            combo.getAccessibleContext().setAccessibleName(category.label + " score");
            // Skipped while setScores is writing the selection.
            combo.addActionListener(event -> {
                if (!suppressed && changeCallback != null) {
                    changeCallback.run();
                }
            });
            combos.put(category, combo);
            // One wrapping line per category: the label words, then the combo.
            final JPanel line = new JPanel(new WrapLayout(3, 1));
            line.setOpaque(false);
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            line.setName("pipper.journal.scoreLine." + category.key);
            line.getAccessibleContext().setAccessibleName(category.label + SCORE_SUFFIX);
            // Each word is a separate label, so the line can break between words.
            final String[] labelWords = (category.label + SCORE_SUFFIX).split(" ");
            for (int w = 0; w < labelWords.length; w++) {
                final JLabel labelPart = new JLabel(labelWords[w]);
                labelPart.setForeground(foreground);
                // Only the last word, "score:", is tied to the combo as its label.
                if (w == labelWords.length - 1) {
                    labelPart.setLabelFor(combo);
                }
                line.add(labelPart);
            }
            line.add(combo);
            // Revalidate the stack when a line's preferred height no longer matches its size.
            line.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(final ComponentEvent event) {
                    if (line.getPreferredSize().height != line.getHeight()) {
                        panel.revalidate();
                    }
                }
            });
            panel.add(line);
            tooltipIndex++;
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    /** The unscored label first, then each level's label. */
    private static String[] levelChoices(final String noneLabel) {
        final ScoreLevel[] levels = ScoreLevel.values();
        final String[] choices = new String[levels.length + 1];
        choices[0] = noneLabel;
        for (int i = 0; i < levels.length; i++) {
            choices[i + 1] = levels[i].label;
        }
        return choices;
    }

    /**
     * Write a trade's scores into the combos, unscored categories included. A null input reads
     * as no scores. The suppression guard keeps this from running the change callback.
     */
    public void setScores(final TradeScores scores) {
        final TradeScores shown = scores == null ? TradeScores.EMPTY : scores;
        // setSelectedItem fires the combo's action listeners at once. The flag is set around those
        // writes and cleared in finally, so an exception cannot leave callbacks muted.
        suppressed = true;
        try {
            for (final ScoreCategory category : ScoreCategory.values()) {
                final ScoreLevel level = shown.levelFor(category);
                // Selects by label, so the combo items must stay the level labels.
                combos.get(category).setSelectedItem(level == null ? noneLabel : level.label);
            }
        } finally {
            suppressed = false;
        }
    }

    /** The scores currently selected in the combos, unstamped. */
    public TradeScores getScores() {
        return TradeScores.of(selectedLevel(ScoreCategory.PREPAREDNESS),
                selectedLevel(ScoreCategory.MARKET_ALIGNMENT),
                selectedLevel(ScoreCategory.EXECUTION));
    }

    /** The level whose label is selected in the category's combo, or <code>null</code>. */
    private ScoreLevel selectedLevel(final ScoreCategory category) {
        final Object selected = combos.get(category).getSelectedItem();
        // noneLabel matches no level label and reads as unscored. If it equalled a level label, it
        // would read as that level.
        return selected == null ? null : ScoreLevel.fromLabel(selected.toString());
    }
}
