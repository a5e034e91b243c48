/*
 * Sizes journal text in Swing. It resolves a font size and clamps it to the 9..30 range, pushes
 * that size down a component tree, and builds the smaller and larger button pair whose clicks
 * report the next size to a callback. It also tells whether a resize must wait because a given
 * window is showing or a save controller has pending work.
 */
package com.calnera.bookmap.pipper.journal2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.ui.FontSafe;

public final class TextSizing {

    public static final int MIN_FONT_SIZE = 9;
    public static final int MAX_FONT_SIZE = 30;
    public static final String BLOCKED_CHANGE_MESSAGE =
            "Close the open Trade Log dialog or Retry the unsaved change, then change the text size.";

    private TextSizing() {
    }

    /**
     * True when any passed window is on screen or the controller reports pending changes; a null
     * controller counts as nothing pending.
     */
    public static boolean isBlockedByWindows(JournalSaveController<?> sizePreference, Window... windows) {
        return isAnyWindowShowing(windows)
                || (sizePreference != null && sizePreference.hasAnyPending());
    }

    public static boolean isAnyWindowShowing(Window... windows) {
        if (windows == null) {
            return false;
        }
        for (Window window : windows) {
            if (window != null && window.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-positive configured sizes mean unset: resolveFontSize(0, 14) yields 14, while
     * resolveFontSize(40, 14) is clamped to 30.
     */
    public static int resolveFontSize(int configuredSize, int fallbackSize) {
        int requested = configuredSize > 0 ? configuredSize : fallbackSize;
        return clampFontSize(requested);
    }

    /**
     * Walks the tree depth-first; component must not be null, since its font is read first.
     */
    public static void applyFontSize(Component component, int fontSize) {
        Font baseFont = component.getFont();
        if (baseFont != null
                && (component instanceof JLabel
                || component instanceof AbstractButton
                || component instanceof JComboBox
                || component instanceof JTextComponent
                || component instanceof JSpinner
                || component instanceof JList)) {
            // Only these text-bearing types are resized, each from its own current font so family
            // and style stay; other containers just pass the size on to their children.
            component.setFont(baseFont.deriveFont((float) clampFontSize(fontSize)));
        }
        // Makes an editor pane showing styled or HTML content use the component font instead of
        // its document defaults.
        if (component instanceof JEditorPane) {
            ((JEditorPane) component).putClientProperty(
                    "JEditorPane.honorDisplayProperties", Boolean.TRUE);
        }
        // Combo boxes are sized as a whole; their internal children are left alone.
        if (component instanceof Container && !(component instanceof JComboBox)) {
            for (Component child : ((Container) component).getComponents()) {
                applyFontSize(child, fontSize);
            }
        }
    }

    public static int clampFontSize(int candidate) {
        return Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, candidate));
    }

    public static JButton[] createFontSizeButtons(int configuredSize,
                                                  IntConsumer onApply,
                                                  java.util.function.UnaryOperator<String> tooltip) {
        // Buttons are disabled at the limits: at 9 the smaller button is off, and at 30 the larger
        // one is.
        final int current = clampFontSize(configuredSize);
        JButton btnDec = new JButton();
        btnDec.setText(FontSafe.displayableOr(btnDec.getFont(), "A\u2212", "A-"));
        JButton btnInc = new JButton("A+");
        btnDec.setName("journalTextSmaller");
        btnInc.setName("journalTextLarger");
        btnDec.setToolTipText(tooltip.apply(
                "Smaller Trade Log text. Sizes this window only; the HUD keeps its own size."));
        btnInc.setToolTipText(tooltip.apply(
                "Larger Trade Log text. Sizes this window only; the HUD keeps its own size."));
        btnDec.getAccessibleContext().setAccessibleName("Smaller Trade Log text");
        btnInc.getAccessibleContext().setAccessibleName("Larger Trade Log text");
        btnDec.setEnabled(current > MIN_FONT_SIZE);
        btnInc.setEnabled(current < MAX_FONT_SIZE);
        JButton[] buttons = new JButton[]{btnDec, btnInc};
        for (JButton button : buttons) {
            // Non-focusable, so a click does not take keyboard focus from another component.
            button.setFocusable(false);
        }
        // The next size is fixed from current at creation, so repeated clicks on one button send
        // the same value until new buttons are made.
        btnDec.addActionListener(e -> onApply.accept(clampFontSize(current - 1)));
        btnInc.addActionListener(e -> onApply.accept(clampFontSize(current + 1)));
        return new JButton[]{btnDec, btnInc};
    }
}
