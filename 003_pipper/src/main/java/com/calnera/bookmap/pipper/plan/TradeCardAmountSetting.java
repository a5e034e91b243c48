package com.calnera.bookmap.pipper.plan;

import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

/**
 * The settings-panel choice for how the closed trade card shows an amount: dollars, points, ticks,
 * or both. It governs the trade card only; the Show $ switch still governs the HUD.
 */
public final class TradeCardAmountSetting {
    public static final String bothValue = "both";
    public static final String dollarsValue = "dollars";
    public static final String pointsValue = "points";
    public static final String ticksValue = "ticks";

    public static final String label = "Trade card amounts";
    public static final String description =
            "What the closed trade card shows. The Show $ switch above is separate and still "
                    + "controls the HUD.";

    private static final String[] optionValues = {dollarsValue, pointsValue, ticksValue, bothValue};
    private static final String[] optionLabels = {"Dollars", "Points", "Ticks", "Both"};

    private TradeCardAmountSetting() {
    }

    // Normalize to a known word, defaulting to both.
    public static String normalize(String value) {
        // Null becomes empty text, which matches no option and so falls through to "both".
        String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (String option : optionValues) {
            if (option.equals(text)) {
                return option;
            }
        }
        return bothValue;
    }

    public static boolean showsDollars(String mode) {
        String normalized = normalize(mode);
        return bothValue.equals(normalized) || dollarsValue.equals(normalized);
    }

    // True only in ticks mode with a positive, finite tick size; otherwise amounts read as points.
    public static boolean isTickMode(String mode, double tickSize) {
        // A zero, negative or NaN tick size fails the positive test, as an infinite one fails the
        // finite test. Amounts then show as points, so formatAmount never divides by a zero tick.
        return ticksValue.equals(normalize(mode)) && tickSize > 0 && !Double.isInfinite(tickSize);
    }

    // Format a points amount as points, or as whole ticks rounded to the nearest tick.
    public static String formatAmount(String mode, double amount, double tickSize, boolean signed) {
        // Zero and -0.0 both get "+". For example, -1.25 with tick 0.25, signed, gives "-5t" in
        // ticks mode and "-1.25pt" otherwise.
        String sign = signed ? (amount >= 0.0 ? "+" : "-") : "";
        double magnitude = Math.abs(amount);
        String value = isTickMode(mode, tickSize)
                ? String.format(Locale.US, "%dt", Math.round(magnitude / tickSize))
                : String.format(Locale.US, "%.2fpt", magnitude);
        return sign + value;
    }

    // The stored words and their labels, returned as defensive copies.
    public static String[] values() {
        return optionValues.clone();
    }

    public static String[] labels() {
        return optionLabels.clone();
    }

    public static JComponent createComboBox(String initialValue, String tooltip, Consumer<String> onChanged) {
        JComboBox combo = new PlaceholderComboBox<>(optionLabels);
        String current = normalize(initialValue);
        // normalize always returns a known word, so exactly one index is selected.
        for (int i = 0; i < optionValues.length; i++) {
            if (optionValues[i].equals(current)) {
                combo.setSelectedIndex(i);
            }
        }
        combo.setName("tradeCardAmounts");
        // A copy of the stored words, index for index with the labels, lets the settings mirror
        // select the right entry.
        combo.putClientProperty(SettingsMirror.mirrorValuesKey, optionValues.clone());
        combo.setToolTipText(tooltip);
        combo.getAccessibleContext().setAccessibleName(label);
        combo.addActionListener(event -> {
            int selected = combo.getSelectedIndex();
            // Skips index -1, which a combo reports when nothing is selected.
            if (selected >= 0 && selected < optionValues.length) {
                onChanged.accept(optionValues[selected]);
            }
        });
        return SettingsPanel.createRow(label, combo);
    }
}
