/*
 * Holds one trading day's opening context as an immutable value: free-text fields, two session
 * prices, a map of level prices, the source that produced it and two timestamps. The constructor
 * cleans every input before storing it. Text is trimmed and blank text becomes null, and a null,
 * NaN or infinite price becomes null. Level prices are copied only for keys in PRICE_KEYS. The
 * shorter constructor passes a null user bias to the full one. Getters return the stored values
 * unchanged, except getFuelLevel, which falls back to a second field.
 */
package com.calnera.bookmap.pipper.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable opening context; blank texts and non-finite prices are stored as null. */
public final class OpeningContext {

    public static final int VERSION = 1;

    /** Keys of the level prices kept, in order. */
    public static final List<String> PRICE_KEYS = List.of(
            "PHIGH", "PLOW", "PCLOSE", "PVPOC", "PVAH", "PVAL",
            "SETTLEMENT", "ONH", "ONL", "ONVPOC", "TODAYS_OPEN");

    private final ContextSource source;
    private final long createdAt;
    private final long updatedAt;
    private final String dayType;
    private final String dayTypeSource;
    private final String autoBias;
    private final String userBias;
    private final String balance;
    private final String nearestLevel;
    private final String nodeAbove;
    private final String nodeBelow;
    private final String fuelAbove;
    private final String fuelBelow;
    private final String ibState;
    private final String confluence;
    private final String sessionPhase;
    private final String sessionNote;
    private final String extraNote;
    private final Double sessionPrice;
    private final Double sessionPriceAlt;
    private final String extraOne;
    private final String extraTwo;
    private final String extraThree;
    /**
     * Contains only keys from PRICE_KEYS whose values are finite, in PRICE_KEYS order, and cannot
     * be modified. A key with no usable price is absent, not mapped to null.
     */
    private final Map<String, Double> levelPrices;
    /**
     * Stored exactly as passed. Unlike the text fields it is not trimmed, so a blank note stays
     * blank rather than becoming null.
     */
    private final String note;

    /**
     * Delegates with a null user bias, so getUserBias returns null for contexts built this way.
     * The text parameters come in a different order from the fields (the session and extra notes
     * come before the day type), so callers must match positions exactly.
     */
    public OpeningContext(ContextSource source, long createdAt, long updatedAt,
                          String sessionNote, String extraNote, String extraOne,
                          String extraTwo, String extraThree,
                          String dayType, String dayTypeSource, String autoBias,
                          String balance, String nearestLevel, String nodeAbove, String nodeBelow,
                          String fuelAbove, String fuelBelow,
                          Double sessionPrice, Double sessionPriceAlt,
                          String ibState, String confluence, String sessionPhase,
                          Map<String, Double> levelPrices, String note) {
        this(source, createdAt, updatedAt, sessionNote, extraNote, extraOne, extraTwo, extraThree,
                dayType, dayTypeSource, autoBias, null, balance,
                nearestLevel, nodeAbove, nodeBelow, fuelAbove, fuelBelow,
                sessionPrice, sessionPriceAlt, ibState, confluence, sessionPhase, levelPrices, note);
    }

    /**
     * Every text field goes through normalize and both session prices through finiteOrNull, so the
     * getters never return blank strings or non-finite numbers for those fields.
     */
    public OpeningContext(ContextSource source, long createdAt, long updatedAt,
                          String sessionNote, String extraNote, String extraOne,
                          String extraTwo, String extraThree,
                          String dayType, String dayTypeSource, String autoBias,
                          String userBias, String balance, String nearestLevel, String nodeAbove, String nodeBelow,
                          String fuelAbove, String fuelBelow,
                          Double sessionPrice, Double sessionPriceAlt,
                          String ibState, String confluence, String sessionPhase,
                          Map<String, Double> levelPrices, String note) {
        this.source = source;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.dayType = normalize(dayType);
        this.dayTypeSource = normalize(dayTypeSource);
        this.autoBias = normalize(autoBias);
        this.userBias = normalize(userBias);
        this.balance = normalize(balance);
        this.nearestLevel = normalize(nearestLevel);
        this.nodeAbove = normalize(nodeAbove);
        this.nodeBelow = normalize(nodeBelow);
        this.fuelAbove = normalize(fuelAbove);
        this.fuelBelow = normalize(fuelBelow);
        this.ibState = normalize(ibState);
        this.confluence = normalize(confluence);
        this.sessionPhase = normalize(sessionPhase);
        this.sessionNote = normalize(sessionNote);
        this.extraNote = normalize(extraNote);
        this.sessionPrice = finiteOrNull(sessionPrice);
        this.sessionPriceAlt = finiteOrNull(sessionPriceAlt);
        this.extraOne = normalize(extraOne);
        this.extraTwo = normalize(extraTwo);
        this.extraThree = normalize(extraThree);
        // The copy walks PRICE_KEYS rather than the caller's map, which drops unknown keys and
        // fixes the order. For example, {PLOW=NaN, PHIGH=5012.25, FOO=1.0} becomes
        // {PHIGH=5012.25}. Later changes to the caller's map are not seen.
        LinkedHashMap<String, Double> copy = new LinkedHashMap<>();
        // A null input map gives an empty map, so getLevelPrices never returns null.
        if (levelPrices != null) {
            for (String key : PRICE_KEYS) {
                Double price = finiteOrNull(levelPrices.get(key));
                if (price != null) copy.put(key, price);
            }
        }
        this.levelPrices = Collections.unmodifiableMap(copy);
        this.note = note;
    }

    /**
     * For example, "  P  " becomes "P", while "   " and "" become null.
     */
    private static String normalize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * NaN, positive infinity and negative infinity all map to null, as does null itself.
     */
    private static Double finiteOrNull(Double value) {
        return value != null && Double.isFinite(value) ? value : null;
    }

    /** Who produced the context. */
    public enum ContextSource {
        MANUAL,
        FORESIGHT
    }

    public ContextSource getSource() {
        return source;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getDayType() {
        return dayType;
    }

    public String getDayTypeSource() {
        return dayTypeSource;
    }

    public String getAutoBias() {
        return autoBias;
    }

    public String getUserBias() {
        return userBias;
    }

    public String getBalance() {
        return balance;
    }

    public String getNearestLevel() {
        return nearestLevel;
    }

    public String getNodeAbove() {
        return nodeAbove;
    }

    public String getNodeBelow() {
        return nodeBelow;
    }

    public String getFuelAbove() {
        return fuelAbove;
    }

    /** Fuel above, or node below when fuel above is not set. */
    public String getFuelLevel() {
        // Because the constructor stores blank text as null, a blank fuel-above entry also falls
        // back to the node-below value.
        return fuelAbove != null ? fuelAbove : nodeBelow;
    }

    public String getFuelBelow() {
        return fuelBelow;
    }

    public String getIbState() {
        return ibState;
    }

    public String getConfluence() {
        return confluence;
    }

    public String getSessionPhase() {
        return sessionPhase;
    }

    public String getSessionNote() {
        return sessionNote;
    }

    public String getExtraNote() {
        return extraNote;
    }

    public Double getSessionPrice() {
        return sessionPrice;
    }

    public Double getSessionPriceAlt() {
        return sessionPriceAlt;
    }

    public String getExtraOne() {
        return extraOne;
    }

    public String getExtraTwo() {
        return extraTwo;
    }

    public String getExtraThree() {
        return extraThree;
    }

    /**
     * The returned map is unmodifiable, so any put or remove on it throws
     * UnsupportedOperationException.
     */
    public Map<String, Double> getLevelPrices() {
        return levelPrices;
    }

    public String getNote() {
        return note;
    }
}
