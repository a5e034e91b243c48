/*
 * Checks that the Plan Setup rows built by PlanPanel write their values into a PipperSettings
 * through PlanState, and that they stop writing after dispose. A stub PanelHost returns a null
 * font, echoes tooltip keys and offers one combo item, which is enough for the panel to build. The
 * recursive box helper finds a row's check box by its accessible name anywhere in the settings
 * panel.
 */
package com.calnera.bookmap.pipper.plan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;

/** The Plan Setup controls, bound through the settings models to the stored settings. */
class PlanPanelTest {

    /**
     * Counts calls of the save callback given to PlanState; it is a field because a lambda cannot
     * change a local variable.
     */
    private int saves;

    @Test
    void rowsWriteTheSettingsUntilDisposed() {
        Pipper.PipperSettings settings = new Pipper.PipperSettings();
        PlanState state = new PlanState(settings, () -> saves++);
        SettingsPanel panel = SettingsPanel.createDefault();
        PlanPanel plan = PlanPanel.create(panel, state, new PlanPanel.PanelHost() {
            @Override public Font getFont() { return null; }
            @Override public String getTooltip(String key) { return key; }
            @Override public void registerSpinner(JSpinner spinner) { }
            @Override public String[] getComboItems() { return new String[] {"Auto"}; }
            @Override public int getSelectedIndex() { return 0; }
            @Override public void registerCombo(JComboBox<String> combo) { }
            @Override public void unregisterCombo(JComboBox<String> combo) { }
        });
        // The box is found by accessible name, so a row whose check box lacks that name comes back
        // null here.
        JCheckBox sizing = box(panel, "Risk-neutral sizing");
        assertNotNull(sizing);
        sizing.doClick();
        assertTrue(settings.riskNeutralSizing);
        assertTrue(state.isRiskNeutralEnabled());
        // One click gives one save.
        assertEquals(1, saves);
        // The "Scale-out ladder" row holds the ladder setting.
        box(panel, "Scale-out ladder").doClick();
        assertTrue(settings.scaleOutLadder);
        // The combo model takes the display text from AutoLock.describeDelay, while the setting
        // keeps the plain number, so 60 is stored as "60".
        state.autoLockDelayModel.setSelectedItem(AutoLock.describeDelay(60));
        assertEquals("60", settings.autoLockDelay);

        // After dispose, the click still toggles the box but the setting keeps its earlier true
        // value.
        plan.dispose();
        sizing.doClick();
        assertTrue(settings.riskNeutralSizing);
        assertFalse(sizing.isSelected());
    }

    /**
     * Depth-first search of the component tree that returns the first SettingRow check box whose
     * accessible name equals title, or null when nothing matches.
     */
    private static JCheckBox box(Container root, String title) {
        for (Component c : root.getComponents()) {
            if (c instanceof SettingsPanel.SettingRow row && row.getCheckBox() != null
                    && title.equals(row.getCheckBox().getAccessibleContext().getAccessibleName())) {
                return row.getCheckBox();
            }
            // Rows that do not match are searched too, so check boxes in nested panels are found.
            if (c instanceof Container) {
                JCheckBox hit = box((Container) c, title);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
