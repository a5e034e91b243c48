package com.calnera.bookmap.pipper.plan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Small surfaces attached to the HUD panel: the hover-button primitive, the column that stacks
 * the collapse toggle with a header toggle, and the closed-card control group. All take the
 * fields they touch as parameters.
 */
public final class HudButtons {

    private HudButtons() {
    }

    /**
     * Replaces {@code collapseBtn} in {@code hud} with a column holding the collapse toggle
     * above a fresh header button from {@code headButtonFactory}, at the toggle's position.
     * Returns {@code hud} unchanged when {@code collapseBtn} is null.
     *
     * @param buttonBackground the HUD's background color, for the wrapper column
     */
    public static JPanel wrapInColumn(JPanel hud, JButton collapseBtn, Supplier<JButton> headButtonFactory,
                                      Color buttonBackground) {
        if (collapseBtn == null) {
            return hud;
        }
        // If collapseBtn is not in hud, the column goes in at index 0.
        int idx = 0;
        for (int i = 0; i < hud.getComponentCount(); i++) {
            if (hud.getComponent(i) == collapseBtn) {
                idx = i;
                break;
            }
        }
        JPanel col = new JPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setBackground(buttonBackground);
        // Removing first keeps idx valid for reinserting the column at the toggle's old slot.
        // Adding the button to col would take it out of hud anyway.
        hud.remove(collapseBtn);
        collapseBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        // A fresh header button for the stack.
        JButton headBtnStacked = headButtonFactory.get();
        headBtnStacked.setAlignmentX(Component.CENTER_ALIGNMENT);
        col.add(collapseBtn);
        col.add(headBtnStacked);
        hud.add(col, idx);
        return hud;
    }

    /**
     * The small hover-highlight button used for the HUD's controls (transparent at rest,
     * highlighted on hover).
     *
     * @param bg the button's resting background
     * @param font the button's font
     * @param action run when the button is clicked
     */
    public static JButton createHoverButton(Color bg, Font font, Runnable action) {
        JButton b = new JButton("");
        b.setBackground(bg);
        b.setForeground(new Color(150, 160, 175));
        b.setFont(font);
        b.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        b.setFocusPainted(false);
        // Not focusable, so clicking leaves keyboard focus where it was.
        b.setFocusable(false);
        b.setContentAreaFilled(false);
        // With the content area unfilled, opacity alone decides whether the background paints. The
        // button is transparent at rest, and hover turns opacity on.
        b.setOpaque(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                b.setOpaque(true);
                b.setBackground(new Color(46, 48, 56));
                b.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                b.setOpaque(false);
                // Restores the resting color passed in, not the hover color.
                b.setBackground(bg);
                b.repaint();
            }
        });
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Adds the closed-card controls to {@code buttonRow}: the older/newer step buttons and a
     * close-card button, all hidden initially.
     *
     * @param buttonRow the panel the buttons are added to
     * @param bg the HUD's background color
     * @param labels button labels: [3] older, [4] newer, [5] close-card prefix, [6] second card label
     * @param translate localization for the tooltips
     * @param onCardCloseAlt run by the close-card button when it is in its alternate state
     * @param onCloseTrade run by the close-card button otherwise
     * @param onCloseTradeExtra also run there, after {@code onCloseTrade}
     * @param onCardStep runs with -1 (older) or +1 (newer)
     * @param configureCard receives the close-card button for further setup
     * @param retune receives the older and newer buttons
     */
    public static void addCardControls(JPanel buttonRow, Color bg, String[] labels, UnaryOperator<String> translate,
                                       Runnable onCardCloseAlt, Runnable onCloseTrade, Runnable onCloseTradeExtra,
                                       IntConsumer onCardStep, Consumer<TradeCardButton> configureCard,
                                       BiConsumer<JButton, JButton> retune) {
        // labels must have at least seven entries: indexes 3 to 6 are read.
        TradeCardButton prev = new TradeCardButton(
                labels[5] + " Close",
                labels[6],
                translate.apply("Hide this trade card. The trade stays saved."),
                translate.apply("Show the last closed trade again"),
                translate.apply("The HUD steps through your latest 500 trades. Older trades are in the Trade Log."));
        prev.setForeground(new Color(210, 150, 150));
        prev.setBackground(bg);
        prev.setFont(new Font("SansSerif", Font.PLAIN, 12));
        prev.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        prev.setFocusPainted(false);
        prev.setContentAreaFilled(false);
        prev.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        prev.setVisible(false);
        // Which callback runs depends on the button's text state at click time.
        prev.addActionListener(e -> {
            if (prev.isAltText()) {
                onCardCloseAlt.run();
            } else {
                onCloseTrade.run();
                // This runs only after onCloseTrade returns.
                onCloseTradeExtra.run();
            }
        });
        // The caller configures the button before it is added to the row.
        configureCard.accept(prev);

        JButton older = new JButton(labels[3]);
        JButton newer = new JButton(labels[4]);
        JButton[] cardSteps = {older, newer};
        for (JButton cardStep : cardSteps) {
            cardStep.setForeground(new Color(150, 160, 175));
            cardStep.setBackground(bg);
            cardStep.setFont(new Font("SansSerif", Font.PLAIN, 12));
            cardStep.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            cardStep.setFocusPainted(false);
            cardStep.setContentAreaFilled(false);
            cardStep.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // All step and close buttons start hidden, and other code must make them visible.
            cardStep.setVisible(false);
        }
        older.setToolTipText(translate.apply("Older closed trade — with the pen on, the markup follows the card."));
        newer.setToolTipText(translate.apply("Newer closed trade — with the pen on, the markup follows the card."));

        // -1 steps to an older card and +1 to a newer one.
        older.addActionListener(e -> onCardStep.accept(-1));
        newer.addActionListener(e -> onCardStep.accept(1));
        retune.accept(older, newer);

        // The row order is older, newer, then the close-card button.
        buttonRow.add(older);
        buttonRow.add(newer);
        buttonRow.add(prev);
    }

}
