package com.calnera.bookmap.pipper.plan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

public final class SettingsMirror {
    private SettingsMirror() {
    }

    // Sets the component's Swing name, which the mirror matches against setting keys.
    public static <T extends JComponent> T withName(String name, T component) {
        component.setName(name);
        return component;
    }

    // Mirrors settings values into the named controls of a window. It touches Swing
    // components directly, so call it on the EDT.
    public static void applySettings(Window window, DisplaySettings settings) {
        if (window == null || settings == null) {
            return;
        }
        applyToContainer(window, settings);
    }

    /**
     * Walks the whole tree depth-first. A matched component is still descended into, because
     * JComponents are Containers and may hold named children.
     */
    private static void applyToContainer(Container container, DisplaySettings settings) {
        for (Component child : container.getComponents()) {
            String key = child.getName();
            // Only components whose name is one of the settings keys are touched. Unnamed
            // components are skipped.
            if (key != null && settings.keys().contains(key)) {
                applyToComponent(child, key, settings);
            }
            if (child instanceof Container) {
                applyToContainer((Container) child, settings);
            }
        }
    }

    // Each branch writes only when the value differs. A combo's stored values ride on the
    // clientProperty "pipper.settings.mirrorValues".
    private static void applyToComponent(Component child, String key, DisplaySettings settings) {
        if (child instanceof JCheckBox) {
            boolean desired = settings.getBoolean(key);
            if (((JCheckBox) child).isSelected() != desired) {
                ((JCheckBox) child).setSelected(desired);
            }
        } else if (child instanceof JSpinner) {
            Integer desired = settings.getInt(key);
            if (!desired.equals(((JSpinner) child).getValue())) {
                ((JSpinner) child).setValue(desired);
            }
        } else if (child instanceof JComboBox) {
            // This literal must stay equal to mirrorValuesKey, which the setting classes use when
            // they store a combo's values.
            Object mapped = ((JComboBox) child).getClientProperty("pipper.settings.mirrorValues");
            // A combo without a String[] under that key is left as it is.
            if (!(mapped instanceof String[])) {
                return;
            }
            String desired = settings.getString(key);
            String[] values = (String[]) mapped;
            // If the desired word is not among the stored values, the selection stays unchanged.
            for (int i = 0; i < values.length; i++) {
                // Setting a combo's index runs its action listener, which the setting classes use
                // to report a change. The index check avoids that when nothing differs.
                if (values[i].equals(desired) && ((JComboBox) child).getSelectedIndex() != i) {
                    ((JComboBox) child).setSelectedIndex(i);
                }
            }
        }
    }

    // The client-property key holding a combo's stored values, index for index with its labels.
    public static final String mirrorValuesKey = "pipper.settings.mirrorValues";
}
