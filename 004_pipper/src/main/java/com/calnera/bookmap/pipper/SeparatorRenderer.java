/*
 * Renders list entries with the default Swing renderer, but disables the component for the entry
 * equal to the dash-line separator string, so that entry paints greyed out.
 */
package com.calnera.bookmap.pipper;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

class SeparatorRenderer extends DefaultListCellRenderer {
    final Pipper pipper;

    SeparatorRenderer(Pipper pipper) {
        this.pipper = pipper;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Disabling only changes how the cell is painted; it does not by itself stop the list from
        // selecting the entry.
        if ("──────────".equals(value)) {
            ((JComponent) c).setEnabled(false);
        }
        return c;
    }
}
