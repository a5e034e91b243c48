/*
 * Builds the markup settings section on a fixed-width panel, applies a theme preset through its
 * combo box and button, then undoes the change. The test checks that the applied id and the global
 * theme colour change, and that undo restores the default ENTRY colour and clears the undo
 * setting. It also checks that the save callback ran. MarkupStyle is global state, so it is reset
 * after each test.
 */
package com.calnera.bookmap.pipper.markup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.markup2.MarkupPalette;
import com.calnera.bookmap.pipper.markup2.MarkupStyle;
import com.calnera.bookmap.pipper.markup2.ThemePresets;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MarkupSettingsPageTest {

    /**
     * Walks the component tree depth first and collects every component of the given type,
     * including those inside nested containers.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container) out.addAll(find((Container) c, type));
        }
        return out;
    }

    /**
     * Finds the first button whose text matches exactly, and fails with an AssertionError naming
     * the missing label.
     */
    private static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) if (text.equals(b.getText())) return b;
        throw new AssertionError("no " + text);
    }

    @AfterEach
    void restoreStyle() {
        MarkupStyle.resetDefaults();
    }

    @Test
    void appliedStyleRecolorsTheMarkupAndUndoPutsTheOldLookBack() {
        Pipper.PipperSettings settings = new Pipper.PipperSettings();
        Properties markup = new Properties();
        int[] saves = {0};
        // saves counts calls to the save callback, so the end of the test can check that it ran at
        // least once.
        MarkupSettingsBinding host = new MarkupSettingsBinding(settings, markup, () -> saves[0]++, () -> { },
                new File("unused"));
        SettingsPanel panel = SettingsPanel.createFixedWidth(ThemeColors.DEFAULT, new Font(Font.DIALOG, Font.PLAIN, 12), 400);
        MarkupSettingsPage.buildMarkupSection(panel, host);

        // The style chooser is taken to be the first combo box in the section.
        JComboBox<?> styles = find(panel, JComboBox.class).get(0);
        styles.setSelectedItem(ThemePresets.industrial.getName());
        button(panel, "Apply style").doClick();

        assertEquals(ThemePresets.industrial.getId(), settings.markupThemeApplied);
        assertEquals(ThemePresets.industrial.colorFor(MarkupPalette.Role.ENTRY),
                MarkupStyle.getTheme().colorOf(MarkupPalette.Role.ENTRY));
        assertTrue(button(panel, "Undo the last style change").isEnabled());

        button(panel, "Undo the last style change").doClick();

        assertEquals(MarkupPalette.Role.ENTRY.getDefaultColor(), MarkupStyle.getTheme().colorOf(MarkupPalette.Role.ENTRY));
        assertEquals("", settings.markupThemeUndo);
        assertTrue(saves[0] > 0);
    }
}
