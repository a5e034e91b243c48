/*
 * Picks one survivor per normalized content key and returns the survivors in their original order.
 * dedupeBy extracts an id and a key from each item and hands both lists to preferredIndices. It
 * then maps the surviving indices back to the items.
 */
package com.calnera.bookmap.pipper.journal2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stable convergence for flat journal2 collections. Copies share a content
 * identity when their normalized keys match. A kept copy whose id is in
 * {@code preferredIds} gives way to a later copy whose id is not; otherwise
 * the first copy in order survives.
 */
public final class ItemDeduper {
    private ItemDeduper() {}

    /**
     * Both arguments must be non-null; matching ignores surrounding whitespace and case, so "
     * Froze " equals "froze".
     */
    public static boolean sameItem(String contentIdentity, String contentIdentityKey) {
        return contentIdentity != null && contentIdentityKey != null
                && normalize(contentIdentity).equals(normalize(contentIdentityKey));
    }

    /**
     * contentIdentityKeys must be at least as long as ids, and preferredIds must be non-null.
     */
    public static List<Integer> preferredIndices(List<String> ids, List<String> contentIdentityKeys,
                                                 Set<String> preferredIds) {
        Map<String, Integer> winners = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            // Null and blank keys both normalize to "", so all such items collapse into one group.
            String key = normalize(contentIdentityKeys.get(i));
            Integer current = winners.get(key);
            if (current == null) {
                winners.put(key, i);
                continue;
            }
            boolean currentPreferred = preferredIds.contains(ids.get(current));
            boolean candidatePreferred = preferredIds.contains(ids.get(i));
            // Example: ids a, b and c share a key and only a is preferred. b replaces a, but c
            // cannot replace b because b is not preferred, so the result is [1]. If both copies
            // are preferred, or neither is, the earlier one stays.
            if (currentPreferred && !candidatePreferred) winners.put(key, i);
        }
        ArrayList<Integer> out = new ArrayList<>(winners.values());
        // A replacing winner can have a higher index than a later group's winner, so sorting
        // restores input order.
        Collections.sort(out);
        return out;
    }

    public static <T> List<T> dedupeBy(List<T> items,
                                       Function<T, String> idFn,
                                       Function<T, String> contentIdentityKeyFn,
                                       Set<String> preferredIds) {
        List<String> ids = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (T item : items) {
            ids.add(idFn.apply(item));
            keys.add(contentIdentityKeyFn.apply(item));
        }
        List<T> out = new ArrayList<>();
        for (Integer index : preferredIndices(ids, keys, preferredIds)) {
            out.add(items.get(index.intValue()));
        }
        return out;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
