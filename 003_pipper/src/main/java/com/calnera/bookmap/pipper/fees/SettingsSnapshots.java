/*
 * Builds a detached copy of the Pipper settings object, bundled with its symbol set, global trade
 * flag, settings access and label. snapshot creates a fresh settings instance and uses reflection
 * to copy each public non-static field from the source through copyValue. copyValue gives
 * LinkedHashSet, List, Map and array values a new container holding the same elements, and returns
 * any other value as it is. The copy and its companions are wrapped in a Snapshot with final
 * fields and its own unmodifiable symbol set.
 */
package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.Pipper;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import velox.api.layer1.messages.indicators.SettingsAccess;

/**
 * Defensive copies of settings state.
 *
 * Every public instance field of the settings record is copied by reflection,
 * so a newly added field is included without changes here.
 */
public final class SettingsSnapshots {
    private SettingsSnapshots() {}

    public static Snapshot snapshot(Pipper.PipperSettings source,
                                    Collection<String> symbols,
                                    boolean globalTradeEnabled,
                                    SettingsAccess access,
                                    String label) {
        // A null source yields null, and so does any reflective failure below, so callers have to
        // handle a null result.
        if (source == null) return null;
        Pipper.PipperSettings copy = new Pipper.PipperSettings();
        try {
            // getFields returns public fields, including inherited ones; static fields are skipped
            // so only per-instance state is copied.
            for (java.lang.reflect.Field field : Pipper.PipperSettings.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.set(copy, copyValue(field.get(source)));
            }
            return new Snapshot(copy,
                symbols == null ? Collections.emptySet() : symbols,
                globalTradeEnabled,
                access,
                label);
        } catch (ReflectiveOperationException e) {
            // A field that cannot be read or written ends the copy here, and the method returns
            // null rather than a partly filled settings object.
            return null;
        }
    }

    private static Object copyValue(Object value) {
        // LinkedHashSet is the only set type matched, and the copy keeps insertion order; the
        // elements themselves are shared, not copied.
        if (value instanceof LinkedHashSet) return new LinkedHashSet<>((Set<?>) value);
        if (value instanceof List) return new ArrayList<>((List<?>) value);
        // ConcurrentMap is tested before the general Map case so that a concurrent map stays
        // concurrent instead of becoming a LinkedHashMap.
        if (value instanceof ConcurrentMap) return new ConcurrentHashMap<>((Map<?, ?>) value);
        if (value instanceof Map) return new LinkedHashMap<>((Map<?, ?>) value);
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            // Array.newInstance with the original component type also handles primitive arrays,
            // and arraycopy then makes a shallow copy of all length elements.
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return copy;
        }
        return value;
    }

    public static final class Snapshot {
        private final Pipper.PipperSettings settings;
        private final Set<String> symbols;
        private final boolean globalTradeEnabled;
        private final SettingsAccess access;
        private final String label;

        private Snapshot(Pipper.PipperSettings settings,
                         Collection<String> symbols,
                         boolean globalTradeEnabled,
                         SettingsAccess access,
                         String label) {
            this.settings = settings;
            // Symbols pass through a LinkedHashSet, which keeps first-seen order and drops
            // duplicates (for example [A, B, A] becomes [A, B]), and the result is then wrapped
            // read-only.
            this.symbols = Collections.unmodifiableSet(new LinkedHashSet<>(symbols));
            this.globalTradeEnabled = globalTradeEnabled;
            this.access = access;
            this.label = label;
        }

        public Pipper.PipperSettings getSettings() { return settings; }

        public Set<String> getSymbols() { return symbols; }

        public boolean isGlobalTradeEnabled() { return globalTradeEnabled; }

        public SettingsAccess getAccess() { return access; }

        public String getLabel() { return label; }
    }
}
