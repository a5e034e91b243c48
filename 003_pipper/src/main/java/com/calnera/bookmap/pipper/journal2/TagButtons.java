package com.calnera.bookmap.pipper.journal2;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

import com.calnera.bookmap.pipper.calendar.Theme;

/**
 * Toggle-button chips for a trade's tag fields. Each button keeps its tag in a client property;
 * the selected tags are read and written as a comma-separated field.
 */
public final class TagButtons {
    public static final String TAG_PROPERTY = "pipper.tag";

    private TagButtons() {
    }

    /**
     * Builds a tag button. The theme's card, raised and accent backgrounds fill it at rest, on
     * hover and when selected; the label comes from {@code LabelCatalog} and {@code displayText}
     * is the tooltip.
     */
    public static JToggleButton createTagButton(Theme theme, String tag, String displayText) {
        // The button shows the catalog label, but the raw tag is what gets stored and compared.
        JToggleButton button = new JToggleButton(LabelCatalog.label(tag));
        button.putClientProperty(TAG_PROPERTY, tag);
        button.setFocusable(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMargin(new Insets(2, 8, 2, 8));
        button.setToolTipText(displayText);
        final Color restFill = theme.cardBackground;
        final Color hoverFill = theme.raisedBackground;
        final Color selectedFill = theme.accentBackground;
        button.setBackground(restFill);
        button.setForeground(theme.primaryText);
        button.setOpaque(true);
        // Selection takes precedence over hover, and hover over the resting fill.
        final Runnable restyle = () -> button.setBackground(
                button.isSelected() ? selectedFill
                        : button.getModel().isRollover() ? hoverFill : restFill);
        // Also runs when selectTags changes the selection in code, so the fill matches the state.
        button.addItemListener(e -> restyle.run());
        // Entering and leaving with the mouse fire no item events, so hover needs its own
        // listener.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                restyle.run();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                restyle.run();
            }
        });
        return button;
    }

    /** The tag stored on a button, or its text if none is stored. */
    public static String getTag(AbstractButton button) {
        // A missing or non-String property falls back to the button text.
        return button.getClientProperty(TAG_PROPERTY) instanceof String ? (String) button.getClientProperty(TAG_PROPERTY)
                : button.getText();
    }

    /** Selects exactly the buttons whose tag is present in the comma-separated CSV field. */
    public static void selectTags(List<JToggleButton> buttons, String csv) {
        if (buttons == null) {
            return;
        }
        List<String> tags = parseTags(csv);
        for (JToggleButton button : buttons) {
            // Matching is exact and case-sensitive against trimmed tokens; buttons whose tag is
            // not listed are deselected.
            button.setSelected(tags.contains(getTag(button)));
        }
    }

    /** Joins the selected buttons' tags back into a comma-separated CSV field. */
    public static String joinTags(List<JToggleButton> buttons) {
        StringBuilder builder = new StringBuilder();
        if (buttons != null) {
            for (JToggleButton button : buttons) {
                String tag = button.isSelected() ? getTag(button) : null;
                // Unselected buttons and blank tags are skipped, so no empty entries or stray
                // commas appear.
                if (tag == null || tag.trim().isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(tag.trim());
            }
        }
        // null, not an empty string, when nothing is selected.
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * null gives an empty list. " a, ,b " gives [a, b]: tokens are trimmed and empty ones are
     * dropped.
     */
    static List<String> parseTags(String csv) {
        List<String> tags = new ArrayList<String>();
        if (csv == null) {
            return tags;
        }
        for (String token : csv.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                tags.add(trimmed);
            }
        }
        return tags;
    }

}
