/*
 * Builds a popup menu for choosing a runner count from zero up to a limit, and attaches it to a
 * component. attachContextMenu registers a mouse listener. On each left or right press while the
 * enabled supplier returns true, it builds a fresh menu from the current limit and selection
 * suppliers and shows it at the press point. Choosing an item passes its count to the consumer.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.hud.ReadoutPopupMenu;
import com.calnera.bookmap.pipper.popup.Popups;

public final class RunnerMenus {
    private RunnerMenus() {
    }

    public static JPopupMenu createRunnerMenu(int runnerLimit, int selectedRunners, IntConsumer onSelect) {
        JPopupMenu menu = Popups.createPopupMenu();
        menu.setName("pipper.runnerMenu");
        // The group keeps at most one radio item checked at a time.
        ButtonGroup group = new ButtonGroup();
        // The loop runs from 0 through runnerLimit inclusive, so a limit of 3 gives four items and
        // a negative limit still gives a single 0 item.
        for (int i = 0; i <= Math.max(0, runnerLimit); i++) {
            final int runners = i;
            JRadioButtonMenuItem item = ReadoutPopupMenu.createRadioItem(RunnerCount.runnersShortLabel(runners), runners == selectedRunners);
            item.setName("pipper.runnerMenu." + runners);
            item.addActionListener(event -> onSelect.accept(runners));
            group.add(item);
            menu.add(item);
        }
        return menu;
    }

    public static MouseAdapter attachContextMenu(
            JComponent component,
            BooleanSupplier enabled,
            IntSupplier runnerLimit,
            IntSupplier selectedRunners,
            IntConsumer onSelect
    ) {
        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                handleMouse(event);
            }

            private void handleMouse(MouseEvent event) {
                if (!enabled.getAsBoolean()) {
                    return;
                }
                if (SwingUtilities.isRightMouseButton(event) || SwingUtilities.isLeftMouseButton(event)) {
                    event.consume();
                    // The menu is rebuilt on every press, so its items and checked entry follow
                    // the suppliers' current values.
                    Popups.showPopupMenu(createRunnerMenu(runnerLimit.getAsInt(), selectedRunners.getAsInt(), onSelect), component, event.getX(), event.getY());
                }
            }
        };
        component.addMouseListener(adapter);
        // Returning the adapter lets a caller later pass it to removeMouseListener.
        return adapter;
    }

}
