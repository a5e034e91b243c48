package com.calnera.bookmap.pipper.plan;

import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

public final class RrHeadlineSetting {
    // Which number the big R:R headline on Target R:R and Planned R:R leads with, and which
    // number shows beside it. "average" (all exits combined) is the default; "farthest" leads
    // with the farthest target.
    public static final String farthestValue = "farthest";
    public static final String averageValue = "average";

    public static final String resetKey = "rrHeadlineReset";

    public static final String schemaVersion = "1";

    // Row label and tooltip text.
    public static final String label = "R:R shows";
    public static final String description =
            "What the big number on Target R:R and Planned R:R shows. All exits combined "
                    + "(the default): every exit's reward, weighted by its contracts, over your "
                    + "stop risk. Farthest target: your farthest target over your stop risk. The "
                    + "other number shows beside it, smaller, when the two differ.";

    // The stored words and their labels, index for index.
    private static final String[] optionValues = {averageValue, farthestValue};
    private static final String[] optionLabels = {"All exits combined", "Farthest target"};

    private RrHeadlineSetting() {
    }

    // Normalize to exactly "farthest" or "average"; anything missing or unrecognized reads
    // as the default.
    public static String normalize(String value) {
        // Trimmed and lower-cased, so " Farthest " reads as "farthest". Null, "average" and any
        // other text read as "average".
        if (value != null && farthestValue.equals(value.trim().toLowerCase(Locale.ROOT))) {
            return farthestValue;
        }
        return averageValue;
    }

    // A missing or blank raw value reads as the default; otherwise the stored value is normalized.
    public static String normalizeIfSet(String stored, String rawFileValue) {
        // Blankness is judged on the raw file value, but the stored value is what gets normalized.
        // A blank raw value gives "average" whatever is stored.
        return rawFileValue == null || rawFileValue.trim().isEmpty() ? averageValue : normalize(stored);
    }

    // The number the headline leads with, and the number that shows beside it.
    public static double targetValue(RewardMath.RrFigures figures, String mode) {
        // Target and alternate always return opposite fields, swapped by mode.
        return farthestValue.equals(normalize(mode)) ? figures.farthest : figures.combined;
    }

    public static double alternateValue(RewardMath.RrFigures figures, String mode) {
        return farthestValue.equals(normalize(mode)) ? figures.combined : figures.farthest;
    }

    // The word for the mode not currently selected.
    public static String oppositeMode(String currentMode) {
        // Returns "combined", which is not a stored word. Passed to normalize, it reads as
        // "average", so it still round-trips.
        return farthestValue.equals(normalize(currentMode)) ? "combined" : farthestValue;
    }

    // The stored words and their labels, returned as defensive copies.
    public static String[] values() {
        return optionValues.clone();
    }

    public static String[] labels() {
        return optionLabels.clone();
    }

    // Builds the labelled combo row; choosing an entry passes its stored word to the callback.
    public static JComponent createComboBox(String initialValue, String tooltip, Consumer<String> onModeChanged) {
        JComboBox combo = new PlaceholderComboBox<>(optionLabels);
        // Index 1 is "farthest" and index 0 is "average", matching the order of optionValues. Keep
        // these in step if that order changes.
        combo.setSelectedIndex(farthestValue.equals(normalize(initialValue)) ? 1 : 0);
        // The mirror updates this combo only when "rrHeadline" is one of the settings keys.
        combo.setName("rrHeadline");
        combo.putClientProperty(SettingsMirror.mirrorValuesKey, optionValues.clone());
        combo.setToolTipText(tooltip);
        combo.addActionListener(event -> {
            int selected = combo.getSelectedIndex();
            // Skips index -1, which a combo reports when nothing is selected.
            if (selected >= 0 && selected < optionValues.length) {
                onModeChanged.accept(optionValues[selected]);
            }
        });
        return SettingsPanel.createRow(label, combo);
    }
}
