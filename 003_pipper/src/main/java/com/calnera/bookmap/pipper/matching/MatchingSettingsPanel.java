/*
 * Adds a fill matching selector to a settings panel, preselected from the saved method name, along
 * with a warning and two notes. If the saved name is not a known method, fromName returns null, so
 * nothing is selected and the warning shows. Choosing a method passes its constant name to
 * onChange, hides the warning and lays out the panel again.
 */
package com.calnera.bookmap.pipper.matching;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public final class MatchingSettingsPanel {
    private MatchingSettingsPanel() {}

    public static void addMatchingSetting(SettingsPanel panel,
                                          Supplier<String> currentMethodName,
                                          Consumer<String> onChange) {
        JComboBox<MatchingMethod> selector = new PlaceholderComboBox<>(MatchingMethod.values());
        selector.setSelectedItem(MatchingMethod.fromName(currentMethodName.get()));
        panel.addRow("Fill matching", selector);

        JComponent warning = panel.addWarningText(
            "The saved matching choice is not supported by this version. Choose a method for new trades.");
        warning.setVisible(selector.getSelectedItem() == null);

        panel.addMutedText("Applies to new trades. Open trades keep their matching method.");
        panel.addMutedText("Matching facts are shown in Review > More detail.");

        selector.addActionListener(event -> {
            // Null selections are ignored, so onChange only ever receives a name that fromName can
            // read back.
            if (selector.getSelectedItem() == null) return;
            onChange.accept(((MatchingMethod) selector.getSelectedItem()).name());
            warning.setVisible(false);
            panel.revalidate();
        });
    }
}
