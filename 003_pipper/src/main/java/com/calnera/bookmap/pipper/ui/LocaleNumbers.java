package com.calnera.bookmap.pipper.ui;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Locale-aware numeric input handling.
 *
 * <p>On comma-decimal locales {@link #normalize(String)} converts
 * comma-decimal input to dot-decimal form; on other locales the input is
 * passed through unchanged.
 */
public final class LocaleNumbers {

    private LocaleNumbers() {
    }

    /** True when the default format locale uses a comma as decimal separator. */
    public static boolean usesCommaDecimal() {
        return usesCommaDecimal(Locale.getDefault(Locale.Category.FORMAT));
    }

    static boolean usesCommaDecimal(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale).getDecimalSeparator() == ',';
    }

    /** The runtime normalize: comma-decimal locales convert, dot-decimal input passes through. */
    public static String normalize(String raw) {
        // On dot-decimal locales "3,5" is passed through unchanged, so parseNumber then throws.
        return usesCommaDecimal() ? toDotDecimal(raw) : raw;
    }

    /**
     * Locale-independent conversion to dot-decimal form. When both
     * separators occur, the later one is the decimal separator and the other
     * one is stripped as grouping. A single comma becomes the decimal point;
     * several commas without a dot pass through unchanged.
     */
    static String toDotDecimal(String raw) {
        if (raw == null) {
            return null;
        }
        int lastComma = raw.lastIndexOf(',');
        if (lastComma < 0) {
            return raw;
        }
        int lastDot = raw.lastIndexOf('.');
        // Both separators present: "1.234,5" becomes "1234.5" and "1,234.5" becomes "1234.5".
        if (lastDot >= 0) {
            // Later separator is decimal; the earlier one must be a group.
            return lastComma > lastDot
                    ? raw.replace(".", "").replace(',', '.')
                    : raw.replace(",", "");
        }
        // "1,234,567" is left as is, so Double.parseDouble rejects it.
        if (raw.indexOf(',') != lastComma) {
            return raw; // several commas cannot be one radix
        }
        // A single comma is always read as the decimal point, so "1,234" becomes "1.234", not
        // 1234.
        return raw.replace(',', '.');
    }

    /**
     * Parse a locale-typed decimal after trimming and normalizing it.
     *
     * @throws NumberFormatException when the (trimmed) text is not a decimal
     */
    public static double parseNumber(String raw) {
        // A null argument fails in trim with NullPointerException, not NumberFormatException.
        return Double.parseDouble(normalize(raw.trim()));
    }

    /**
     * Regex token-separator pattern that leaves a decimal comma intact: a
     * comma followed by exactly 1-2 digits and then whitespace, a comma, a
     * semicolon, a multiply marker or the end of input is preserved; any
     * other comma is a separator.
     *
     * @param allowSpaceSeparator {@code true} treats any whitespace as a
     *        separator; {@code false} treats only newlines and semicolons
     *        (besides commas) as separators
     */
    public static String separatorPattern(boolean allowSpaceSeparator) {
        // "1,5x2" keeps its comma, while "1,234" splits into "1" and "234" because three digits
        // follow the comma.
        String comma = ",(?!\\d{1,2}(?=[\\s,;xX×]|$))";
        return allowSpaceSeparator
                ? "(?:[;\\s]|" + comma + ")+"
                : "(?:[;\\n]|" + comma + ")+";
    }
}
