/*
 * Exposes a missed-trade form's widgets as TradeTab values: the note as title, the direction
 * toggles as subtitle and the selected reason buttons as details. The public fields are filled by
 * whoever builds the panel, and each getter tolerates unset ones.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/** Form fields of a missed-trade form: note, direction toggles and reason buttons. */
public final class TradeFormFields implements TradeTab
{
    public JPanel panel;
    public JTextField noteField;
    public JToggleButton longToggle;
    public JToggleButton shortToggle;
    public final List<JToggleButton> reasonButtons = new ArrayList<>();

    @Override
    public JPanel panel()
    {
        return panel;
    }

    @Override
    public String subtitle()
    {
        // Long wins if both toggles are selected; if neither is, the result is null.
        return longToggle != null && longToggle.isSelected() ? "long"
                : shortToggle != null && shortToggle.isSelected() ? "short" : null;
    }

    @Override
    public String title()
    {
        String raw = noteField == null ? null : noteField.getText();
        return raw == null || raw.trim().isEmpty() ? null : raw.trim();
    }

    @Override
    public List<String> details()
    {
        List<String> selected = new ArrayList<>();
        for (JToggleButton button : reasonButtons) if (button.isSelected())
        {
            // Buttons without a reasonId property are skipped. The list is empty, never null, when
            // nothing is picked.
            Object id = button.getClientProperty("reasonId");
            if (id != null) selected.add(id.toString());
        }
        return selected;
    }
}
