package com.calnera.bookmap.pipper.review;

/**
 * Holds at most one key and value. Putting a different non-null key replaces the entry.
 */
public final class SingleEntryCache<S> {

    private String key;
    private S value;

    public void put(String key, S value) {
        // Putting the cached key again keeps the first value rather than updating it.
        if (key == null || value == null || key.equals(this.key)) {
            return;                            // ignore null entries and repeats of the cached key
        }
        this.key = key;
        this.value = value;
    }

    /** True when an entry is cached for this key. */
    public boolean matches(String key) {
        // A null key never matches, even while the slot is empty.
        return key != null && key.equals(this.key);
    }

    /** Returns the cached value and clears the slot when it matches {@code key}; else null. */
    public S take(String key) {
        if (!matches(key)) {
            return null;
        }
        S result = value;
        clear();
        return result;
    }

    public void clear() {
        key = null;
        value = null;
    }

    /** Drops the entry unless it is cached for this key. */
    public void clearIfMismatch(String key) {
        if (!matches(key)) {
            clear();
        }
    }
}
