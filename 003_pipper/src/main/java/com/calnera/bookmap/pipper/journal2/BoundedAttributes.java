/*
 * A Builder collects string key/value pairs under size limits. It silently drops any pair that
 * breaks them and records the drop in a completeness flag. build copies the accepted pairs into an
 * unmodifiable Snapshot that keeps insertion order.
 */
package com.calnera.bookmap.pipper.journal2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds bounded, immutable attribute snapshots. */
public final class BoundedAttributes {
    /**
     * Caps distinct keys, not puts: once 4096 keys exist, a new key is dropped but an existing key
     * can still be overwritten.
     */
    private static final int MAX_ATTRIBUTES = 4096;

    private BoundedAttributes() {}

    public static Builder builder(long wallTime) { return new Builder(wallTime); }

    public static final class Snapshot {
        private final long timestamp;
        private final boolean complete;
        private final Map<String, String> attributes;

        private Snapshot(long timestamp, boolean complete, Map<String, String> attributes) {
            this.timestamp = timestamp;
            this.complete = complete;
            // The copy means later builder puts do not show up in a snapshot already built, so
            // build can be called more than once.
            this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }

        public long getTimestamp() { return timestamp; }
        public boolean isComplete() { return complete; }
        public Map<String, String> getAttributes() { return attributes; }
    }

    public static final class Builder {
        private final long timestamp;
        /**
         * Starts true and flips to false on the first rejected put; nothing here resets it.
         */
        private boolean complete = true;
        private final Map<String, String> attributes = new LinkedHashMap<>();

        private Builder(long timestamp) { this.timestamp = timestamp; }

        public void put(String key, String value) {
            if (key == null || value == null || key.length() > 4000 || value.length() > 4000
                    || !attributes.containsKey(key) && attributes.size() >= MAX_ATTRIBUTES) {
                complete = false;
                return;
            }
            attributes.put(key, value);
        }

        public void putAll(String built) {
            // Pulls the builtin rows for the given list key; an unknown key yields an empty map,
            // so nothing is put.
            for (Map.Entry<String, String> e : BuiltinReasons.builtinsFor(built).entrySet())
                put(e.getKey(), e.getValue());
        }

        public Snapshot build() { return new Snapshot(timestamp, complete, attributes); }
    }
}
