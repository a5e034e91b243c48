/*
 * Merges items parsed from several string lists so that each logical item appears once, then
 * filters and sorts them. Items are keyed by their stable id, or by raw text plus occurrence
 * number when the id is missing. A later item with the same key replaces the earlier one. The
 * include filter is applied only after merging, and the survivors are ordered by sortTime, with
 * the key as a tie-break.
 */
package com.calnera.bookmap.pipper.journal2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Merges parsed items from several lists, keeping the last item per stable id (items without an
 * id are keyed by their raw text and occurrence), then filters and sorts by time and key.
 */
public final class StableItemMerger {
  private StableItemMerger() {}

  public static <T> List<T> mergeByKey(
    List<List<String>> jsonArrays,
    Function<String, T> parse,
    Function<T, String> stableId,
    ToLongFunction<T> sortTime,
    Predicate<T> include
  ) {
    return mergeByKey(jsonArrays, parse, stableId, sortTime, include, null);
  }

  public static <T> List<T> mergeByKey(
    List<List<String>> jsonArrays,
    Function<String, T> parse,
    Function<T, String> stableId,
    ToLongFunction<T> sortTime,
    Predicate<T> include,
    Consumer<String> malformed
  ) {
    // Lines that parse to null go to malformed, if it is given, and are skipped. A null outer list
    // gives an empty result, and null inner lists are skipped.
    Map<String, SortableEntry<T>> byKey = new LinkedHashMap<>();
    if (jsonArrays != null) {
      for (List<String> array : jsonArrays) {
        Map<String, Integer> legacyOccurrence = new HashMap<>();
        if (array == null) continue;
        for (String json : array) {
          T value = parse.apply(json);
          if (value == null) {
            if (malformed != null) malformed.accept(json);
            continue;
          }
          String id = stableId.apply(value);
          String key;
          if (id == null || id.trim().isEmpty()) {
            // Occurrence counts restart for each inner list. So the same id-less line twice in one
            // list becomes "#1" and "#2", and both are kept. The same line in a later list reuses
            // "#1" and replaces the earlier copy.
            int occurrence = legacyOccurrence.merge(json, 1, Integer::sum);
            key = "legacy:" + json + "#" + occurrence;
          } else {
            key = "id:" + id;
          }
          byKey.put(key, new SortableEntry<>(value, key, sortTime.applyAsLong(value)));
        }
      }
    }

    List<SortableEntry<T>> entries = new ArrayList<>();
    for (SortableEntry<T> entry : byKey.values()) {
      // Because filtering comes after merging, an excluded later copy still removes an included
      // earlier one.
      if (include.test(entry.value)) entries.add(entry);
    }
    // Ties in time are broken by the key string, so the order does not depend on which list an
    // item came from.
    entries.sort(Comparator.comparingLong((SortableEntry<T> e) -> e.order)
      .thenComparing(e -> e.key));
    List<T> out = new ArrayList<>(entries.size());
    for (SortableEntry<T> entry : entries) out.add(entry.value);
    return out;
  }

  private static final class SortableEntry<T> {
    final T value;
    final String key;
    final long order;
    SortableEntry(T value, String key, long order) {
      this.value = value;
      this.key = key;
      this.order = order;
    }
  }
}
