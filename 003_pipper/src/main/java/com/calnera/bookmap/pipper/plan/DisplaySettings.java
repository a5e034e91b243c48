/*
 * Stores a caller-supplied getter and setter for each display key, so settings can be read and
 * written by string key without knowing where each value lives. Callers register keys through the
 * typed bind methods, which wrap values as Object and reject any key outside KEYS. getValue and
 * setValue then look the pair up, and the typed getters fall back to false, an empty string or
 * MIN_FONT_PT when a key is unbound.
 */
package com.calnera.bookmap.pipper.plan;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Binds a getter and a setter to each known display key, so display settings can be
 * read and written by key.
 */
public final class DisplaySettings {

    public static final String SHOW_DOLLARS = "showDollars";
    public static final String SHOW_RISK_REWARD = "showRiskReward";
    public static final String SHOW_PRICES = "showPrices";
    public static final String SHOW_LEDGER = "showLedger";
    public static final String SHOW_CLOSED_REVIEW = "showClosedReview";
    public static final String SHOW_HUD_SETUP_SELECTOR = "showHudSetupSelector";
    public static final String MINIMAL_MODE = "minimalMode";
    public static final String RR_HEADLINE = "rrHeadline";
    public static final String TRADE_CARD_AMOUNTS = "tradeCardAmounts";
    public static final String INFO_FONT_PT = "infoFontPt";

    /**
     * These are the bounds clampFontPt applies, so every value written through a bindInt setter
     * lands in 9..30.
     */
    public static final int MIN_FONT_PT = 9;
    public static final int MAX_FONT_PT = 30;

    /** Every bindable display key (booleans + strings + ints). */
    public static final Set<String> KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            SHOW_DOLLARS, SHOW_RISK_REWARD, SHOW_PRICES, SHOW_LEDGER,
            SHOW_CLOSED_REVIEW, SHOW_HUD_SETUP_SELECTOR, MINIMAL_MODE, RR_HEADLINE, TRADE_CARD_AMOUNTS,
            INFO_FONT_PT)));

    /**
     * Holds the getter of every bound key, whatever its type, in first-binding order; keys()
     * exposes this map's key set.
     */
    private final Map<String, Supplier<Object>> boolSuppliers = new LinkedHashMap<>();
    private final Map<String, Consumer<Object>> consumers = new LinkedHashMap<>();

    /** True only for the display keys this class accepts. */
    public static boolean isKnownKey(String key) {
        return key != null && KEYS.contains(key);
    }

    public DisplaySettings bindBoolean(String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        // Any value other than Boolean.TRUE is written as false, including the string "true" and
        // null.
        return bind(key, getter::getAsBoolean, (Object v) -> setter.accept(Boolean.TRUE.equals(v)));
    }

    public DisplaySettings bindString(String key, Supplier<String> getter, Consumer<String> setter) {
        return bind(key, getter::get,
                (Object v) -> setter.accept(v == null ? null : v.toString()));
    }

    public DisplaySettings bindInt(String key, IntSupplier getter, IntConsumer setter) {
        return bind(key,
                getter::getAsInt,
                (Object v) -> setter.accept(clampFontPt(v instanceof Number
                        ? ((Number) v).intValue()
                        : MIN_FONT_PT)));
    }

    private DisplaySettings bind(String key, Supplier<Object> getter, Consumer<Object> setter) {
        if (!isKnownKey(key)) {
            throw new IllegalArgumentException("not a display key: " + key);
        }
        // Binding a key again replaces both functions but keeps the key's original position in
        // iteration order.
        boolSuppliers.put(key, getter);
        consumers.put(key, setter);
        return this;
    }

    public Set<String> keys() {
        return Collections.unmodifiableSet(boolSuppliers.keySet());
    }

    public Object getValue(String key) {
        Supplier<Object> s = boolSuppliers.get(key);
        return s == null ? null : s.get();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(getValue(key));
    }

    public String getString(String key) {
        Object v = getValue(key);
        return v == null ? "" : v.toString();
    }

    public int getInt(String key) {
        Object v = getValue(key);
        // The getter's value is returned unclamped; only writes pass through clampFontPt.
        return v instanceof Number ? ((Number) v).intValue() : MIN_FONT_PT;
    }

    public boolean setValue(String key, Object value) {
        if (!isKnownKey(key)) {
            return false;
        }
        Consumer<Object> c = consumers.get(key);
        // A known key that was never bound is reported as false here rather than thrown on as bind
        // does.
        if (c == null) {
            return false;
        }
        c.accept(value);
        return true;
    }

    public static int clampFontPt(int pt) {
        return Math.max(MIN_FONT_PT, Math.min(MAX_FONT_PT, pt));
    }
}
