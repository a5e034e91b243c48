/*
 * Static helpers that read and write the setup list and per-setup definitions in a Properties
 * object. The list is stored under "setupTypes" as names joined by "|", and each definition under
 * "setupdef." followed by the setup name. Readers clean and de-duplicate names, and writers skip
 * empty values and values equal to a base map.
 */
package com.calnera.bookmap.pipper.playbook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class SetupStorage {
    public static final String SETUP_PREFIX = "setupdef.";

    private SetupStorage() {
    }

    /**
     * Removes the characters that would break the pipe-joined list, trims, and cuts to 40
     * characters; for example "  Break|out\n" becomes "Break out".
     */
    public static String cleanField(String raw) {
        if (raw == null) {
            return "";
        }
        String clean = raw.replace('|', ' ')
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .trim();
        if (clean.length() > 40) {
            clean = clean.substring(0, 40).trim();
        }
        return clean;
    }

    /**
     * Only adds keys: definitions that are later removed or blanked keep whatever value the
     * properties already hold.
     */
    public static void writeProperties(Properties properties,
                                       List<String> types,
                                       Map<String, String> definitions,
                                       boolean hasRegistry,
                                       Map<String, String> definitionBase) {
        if (hasRegistry && types != null) {
            properties.setProperty("setupTypes", String.join("|", types));
        }
        if (definitions == null) {
            return;
        }
        for (Map.Entry<String, String> entry : definitions.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // Values equal to the base definition are not written.
            if (definitionBase != null && entry.getValue().equals(definitionBase.get(entry.getKey()))) {
                continue;
            }
            properties.setProperty(SETUP_PREFIX + entry.getKey(), entry.getValue());
        }
    }

    /**
     * The flag is ignored; order is kept and duplicates are dropped.
     */
    public static Set<String> setOf(boolean unused, String... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * Returns the definition keys whose existing value is absent or empty, or an empty set when
     * the registry is not known.
     */
    public static Set<String> missingKeys(Map<String, String> definitions,
                                          Map<String, String> existing,
                                          boolean registryKnown) {
        Set<String> keys = new LinkedHashSet<>();
        if (!registryKnown || definitions == null) {
            return keys;
        }
        for (String key : definitions.keySet()) {
            if (existing == null || existing.get(key) == null || existing.get(key).isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * The target is cleared even when values is null; only non-null, non-empty entries are copied.
     */
    public static void replaceValues(Map<String, String> target, Map<String, String> values) {
        if (target == null) {
            return;
        }
        target.clear();
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The -1 limit keeps empty pieces, which cleaning then drops, and names equal after cleaning
     * collapse; "A||B|A " gives [A, B]. Without the key the default list itself is returned.
     */
    public static List<String> readSetupTypes(Properties properties, List<String> defaultTypes) {
        String stored = properties.getProperty("setupTypes");
        if (stored == null) {
            return defaultTypes;
        }
        LinkedHashSet<String> clean = new LinkedHashSet<>();
        for (String value : stored.split("\\|", -1)) {
            String name = cleanField(value);
            if (!name.isEmpty()) {
                clean.add(name);
            }
        }
        return new ArrayList<>(clean);
    }

    /**
     * Returns true for any key with the prefix, even when the value or name is empty and nothing
     * is stored.
     */
    public static boolean readSetupDef(String key, String value, Map<String, String> values) {
        if (key == null || !key.startsWith(SETUP_PREFIX)) {
            return false;
        }
        String setup = key.substring(SETUP_PREFIX.length());
        if (value != null && !value.isEmpty() && !setup.isEmpty()) {
            values.put(setup, value);
        }
        return true;
    }

    /**
     * The setup name is trimmed for lookup, but the stored value is returned untrimmed; a blank
     * definition counts as none.
     */
    public static String getDefinition(Map<String, String> definitions, String setup) {
        if (setup == null || definitions == null) {
            return null;
        }
        String clean = setup.trim();
        if (clean.isEmpty()) {
            return null;
        }
        String definition = definitions.get(clean);
        return definition == null || definition.trim().isEmpty() ? null : definition;
    }
}
