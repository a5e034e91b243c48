/*
 * Shows the heads-up runner count on a button and shows or hides it from suppliers that are read
 * again on each refresh. The constructor styles the button and wires hover tracking. It attaches
 * the runner context menu with the same suppliers and the count-change callback, then calls
 * refresh once. Callers must call refresh again whenever the suppliers' values change, because no
 * state is cached apart from the hover flag. The mouse listener and refresh share that flag, so a
 * refresh keeps the hover colour while the pointer is over the button.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/** Heads-up runner-count control in the panel. */
public final class LastContractButton extends JButton
{
    private static final Color normalBackground = new Color(30, 38, 52);
    private static final Color hoverBackground = new Color(42, 52, 70);

    /**
     * Decides both whether the control is shown and whether the other two suppliers are read at
     * all during refresh.
     */
    private final BooleanSupplier visibleSupplier;
    private final IntSupplier countSupplier;
    private final IntSupplier lastContractSupplier;
    private final UnaryOperator<String> tooltipFormatter;
    /**
     * Set only by the mouse listener; refresh reads it so that re-rendering does not drop the
     * hover background.
     */
    private boolean hovered;

    public LastContractButton(BooleanSupplier visibleSupplier, IntSupplier countSupplier,
        IntSupplier lastContractSupplier, IntConsumer runnerCountChanged,
        UnaryOperator<String> tooltipFormatter, int fontSize)
    {
        this.visibleSupplier = visibleSupplier;
        this.countSupplier = countSupplier;
        this.lastContractSupplier = lastContractSupplier;
        this.tooltipFormatter = tooltipFormatter;
        setName("pipper.hud.lastContract");
        // The requested size is raised to at least 13 points, so a fontSize of 10 still renders at
        // 13.
        setFont(new Font("SansSerif", Font.BOLD, Math.max(13, fontSize)));
        setForeground(new Color(220, 226, 235));
        setOpaque(true);
        setContentAreaFilled(true);
        setFocusPainted(false);
        setFocusable(false);
        setHorizontalAlignment(SwingConstants.CENTER);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(60, 72, 90), 1),
            BorderFactory.createEmptyBorder(6, 14, 6, 14)));
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent event)
            {
                hovered = true;
                setBackground(hoverBackground);
            }

            @Override
            public void mouseExited(MouseEvent event)
            {
                hovered = false;
                setBackground(normalBackground);
            }
        });
        // The menu receives the same suppliers as refresh, so it sees the same visibility and
        // counts the button shows.
        RunnerMenus.attachContextMenu(
            this,
            visibleSupplier,
            lastContractSupplier,
            countSupplier,
            runnerCountChanged);
        // Paints the initial text, tooltip and visibility before the button is ever shown.
        refresh();
    }

    public void refresh()
    {
        boolean lastContract = visibleSupplier.getAsBoolean();
        // When hidden, the count is forced to 0 and countSupplier is not called.
        int runnerCount = lastContract ? countSupplier.getAsInt() : 0;
        setVisible(lastContract);
        // The parent is null until the button is added to a container, so the first refresh from
        // the constructor cannot hide a parent; a later refresh after adding is what toggles the
        // container too.
        if (getParent() != null)
        {
            getParent().setVisible(lastContract);
        }
        setText(RunnerCount.runnersLabel(runnerCount));
        setToolTipText(tooltipFormatter.apply(
            RunnerCount.runnersHelpText(lastContract ? lastContractSupplier.getAsInt() : 0)));
        // Uses the same label as the visible text, so screen readers announce the current count.
        getAccessibleContext().setAccessibleName(RunnerCount.runnersLabel(runnerCount));
        // Reapplied last so a refresh during hover keeps the hover colour instead of resetting to
        // the normal one.
        setBackground(hovered ? hoverBackground : normalBackground);
    }
}
