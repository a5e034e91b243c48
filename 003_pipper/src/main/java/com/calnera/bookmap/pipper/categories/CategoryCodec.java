/*
 * Holds an immutable catalog of categories and their levels, and a compact string that records
 * which level is picked in each category. Every Catalog edit builds a fresh Catalog and returns
 * either it or a user-facing error string, so callers must check the result type. The catalog is
 * saved as one JSON object string per category. Assignments use the form
 * "v1;catId=valueId|catName|label" with each field URL-encoded. withEntry, mergeCategory, labelFor
 * and valueIdFor all parse that string with deserialize, then rebuild it with serialize or search
 * it.
 */
package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wire format and catalog model for user-defined tag categories. Deserialization is tolerant:
 * malformed segments or duplicate ids are skipped, never thrown.
 */
public final class CategoryCodec {
  /** A single categorized assignment. */
  public static final class Entry {
    /**
     * The name and label are copied into the serialized string next to the ids, so deserialize can
     * return them without a Catalog.
     */
    public final String categoryId;
    public final String valueId;
    public final String categoryName;
    public final String valueLabel;

    public Entry(
        final String categoryId,
        final String valueId,
        final String categoryName,
        final String valueLabel) {
      this.categoryId = categoryId;
      this.valueId = valueId;
      this.categoryName = categoryName;
      this.valueLabel = valueLabel;
    }
  }

  /** A value (level) inside a {@link Category}. */
  public static final class Value {
    public final String id;
    public final String label;
    /**
     * Retired values stay in the category's list, so ids already written into assignment strings
     * still resolve through findValue.
     */
    public final boolean retired;

    public Value(final String id, final String label, final boolean retired) {
      this.id = id;
      this.label = label;
      this.retired = retired;
    }
  }

  /** A user-defined category and its levels. */
  public static final class Category {
    public final String id;
    public final String name;
    public final boolean retired;
    /**
     * Holds an unmodifiable copy, so edits to the caller's list never reach the category. A null
     * argument gives an empty list.
     */
    public final List<Value> values;

    public Category(
        final String id,
        final String name,
        final boolean retired,
        final List<Value> values) {
      this.id = id;
      this.name = name;
      this.retired = retired;
      this.values =
          Collections.unmodifiableList(
              new ArrayList<Value>(values == null ? Collections.<Value>emptyList() : values));
    }

    /**
     * Returns the value with {@code valueId} or null.
     */
    public Value findValue(final String valueId) {
      // Compares ids exactly. A null valueId matches nothing and returns null.
      for (final Value value : values) {
        if (value.id.equals(valueId)) {
          return value;
        }
      }
      return null;
    }

    /**
     * Returns the non-retired values in stored order.
     */
    public List<Value> activeValues() {
      final List<Value> active = new ArrayList<Value>();
      for (final Value value : values) {
        if (!value.retired) {
          active.add(value);
        }
      }
      return active;
    }
  }

  /** The ordered set of categories. */
  public static final class Catalog {
    public final List<Category> categories;

    public Catalog(final List<Category> categories) {
      this.categories =
          Collections.unmodifiableList(
              new ArrayList<Category>(
                  categories == null ? Collections.<Category>emptyList() : categories));
    }

    public static Catalog empty() {
      return new Catalog(null);
    }

    /**
     * Returns the category with {@code categoryId} or null.
     */
    public Category findCategory(final String categoryId) {
      for (final Category category : categories) {
        if (category.id.equals(categoryId)) {
          return category;
        }
      }
      return null;
    }

    /**
     * Returns the non-retired categories in stored order.
     */
    public List<Category> activeCategories() {
      final List<Category> active = new ArrayList<Category>();
      for (final Category category : categories) {
        if (!category.retired) {
          active.add(category);
        }
      }
      return active;
    }

    /**
     * Adds a category. Returns the new {@link Catalog} or a user-facing error string.
     */
    public Object addCategory(final String rawName, final String newId) {
      // The name is checked only against active category names, so a retired category's name can
      // be reused. Validation runs before the count check, so a blank name reports "Type a name."
      // even when the catalog is full.
      final String name = clean(rawName);
      final String problem = validateName(name, activeCategoryNames());
      if (problem != null) {
        return problem;
      }
      // Only active categories count toward MAX_CATEGORIES. Retired ones stay in the list without
      // limit.
      if (activeCategories().size() >= MAX_CATEGORIES) {
        return "Up to " + MAX_CATEGORIES + " categories. Retire one to add another.";
      }
      // The new category goes at the end, so stored order is creation order.
      final List<Category> next = new ArrayList<Category>(categories);
      next.add(new Category(newId, name, false, null));
      return new Catalog(next);
    }

    /**
     * Adds a level to a category. Returns the new {@link Catalog} or a user-facing error string.
     */
    public Object addValue(
        final String categoryId, final String rawLabel, final String newValueId) {
      final Category category = findCategory(categoryId);
      // A retired category takes no new levels and gets the same message as an unknown id.
      if (category == null || category.retired) {
        return "Pick a category first.";
      }
      final String label = clean(rawLabel);
      // Labels are unique among active values only, compared ignoring case.
      final String problem = validateName(label, valueLabels(category.activeValues()));
      if (problem != null) {
        return problem;
      }
      if (category.activeValues().size() >= MAX_VALUES) {
        return "Up to " + MAX_VALUES + " values in a category. Retire one to add another.";
      }
      final List<Value> nextValues = new ArrayList<Value>(category.values);
      nextValues.add(new Value(newValueId, label, false));
      return replaceCategory(new Category(category.id, category.name, category.retired, nextValues));
    }

    /**
     * Renames a category ({@code valueId} null) or a level. Returns the new {@link Catalog} or a
     * user-facing error string.
     */
    public Object renameItem(final String categoryId, final String valueId, final String rawName) {
      final Category category = findCategory(categoryId);
      if (category == null) {
        return "Pick a category first.";
      }
      final String name = clean(rawName);
      // A null valueId renames the category itself. A retired category can still be renamed.
      if (valueId == null) {
        final List<String> names = activeCategoryNames();
        // Removes the category's own current name from the list, so a case-only change such as
        // "mood" to "Mood" is not flagged as a duplicate of itself.
        names.remove(category.name);
        final String problem = validateName(name, names);
        return problem != null
            ? problem
            : replaceCategory(new Category(category.id, name, category.retired, category.values));
      }
      final Value value = category.findValue(valueId);
      if (value == null) {
        return "Pick a value first.";
      }
      final List<String> labels = valueLabels(category.activeValues());
      // Takes out the value's own label so it can keep that label. For a retired value the label
      // is not in the active list, so this does nothing.
      labels.remove(value.label);
      final String problem = validateName(name, labels);
      if (problem != null) {
        return problem;
      }
      // Rebuilds the list in place and keeps order and retired flags. Only the matching id gets
      // the new label.
      final List<Value> nextValues = new ArrayList<Value>();
      for (final Value existing : category.values) {
        nextValues.add(
            existing.id.equals(valueId)
                ? new Value(existing.id, name, existing.retired)
                : existing);
      }
      return replaceCategory(new Category(category.id, category.name, category.retired, nextValues));
    }

    /**
     * Retires a category ({@code valueId} null) or a level; unknown categories leave the catalog
     * unchanged.
     */
    public Catalog retireItem(final String categoryId, final String valueId) {
      // An unknown category returns this same instance. An unknown valueId still returns a new but
      // equal Catalog.
      final Category category = findCategory(categoryId);
      if (category == null) {
        return this;
      }
      // Retiring only sets the flag, and no method here clears it.
      if (valueId == null) {
        return replaceCategory(
            new Category(category.id, category.name, true, category.values));
      }
      final List<Value> nextValues = new ArrayList<Value>();
      for (final Value value : category.values) {
        nextValues.add(
            value.id.equals(valueId) ? new Value(value.id, value.label, true) : value);
      }
      return replaceCategory(new Category(category.id, category.name, category.retired, nextValues));
    }

    /**
     * Swaps in every category whose id matches. Order is kept, and the list is copied so this
     * catalog stays unchanged.
     */
    private Catalog replaceCategory(final Category category) {
      final List<Category> next = new ArrayList<Category>();
      for (final Category existing : categories) {
        next.add(existing.id.equals(category.id) ? category : existing);
      }
      return new Catalog(next);
    }

    private List<String> activeCategoryNames() {
      final List<String> names = new ArrayList<String>();
      for (final Category category : activeCategories()) {
        names.add(category.name);
      }
      return names;
    }

    /**
     * Serializes each category to a JSON object string.
     */
    public List<String> toJsonStrings() {
      final List<String> strings = new ArrayList<String>();
      for (final Category category : categories) {
        final List<String> valueStrings = new ArrayList<String>();
        for (final Value value : category.values) {
          // Writes each value as "id|retired|label". For example, a retired value "a" labelled
          // "Calm" becomes "a|1|Calm". The label goes last, so any '|' inside it survives parsing.
          valueStrings.add(value.id + SEP + (value.retired ? "1" : "0") + SEP + value.label);
        }
        // The retired flag is written as a bare JSON boolean, which is why fromJsonStrings reads
        // it as a raw field and compares it to "true".
        strings.add(
            "{\"v\":1,\"id\":"
                + JsonFiles.quote(category.id)
                + ",\"name\":"
                + JsonFiles.quote(category.name)
                + ",\"retired\":"
                + category.retired
                + ",\"values\":"
                + JsonFiles.toJsonArray(valueStrings)
                + "}");
      }
      return strings;
    }

    /**
     * Parses a {@link Catalog} back from JSON object strings. Elements without an id or name and
     * malformed values are skipped.
     */
    public static Catalog fromJsonStrings(final List<String> strings) {
      final List<Category> categories = new ArrayList<Category>();
      if (strings != null) {
        for (final String element : strings) {
          final String id = JsonFiles.readStringField(element, "id");
          final String name = JsonFiles.readStringField(element, "name");
          // An element missing id or name is dropped whole, values included. Duplicate category
          // ids are not filtered here.
          if (id == null || name == null) {
            continue;
          }
          final List<Value> values = new ArrayList<Value>();
          for (final String token :
              JsonFiles.readStringArray(element, "values")) {
            // A limit of 3 keeps everything after the second '|' as the label. For example,
            // "a|0|Buy|Sell" gives id "a", flag "0" and label "Buy|Sell".
            final String[] parts = token.split("\\|", 3);
            // A token with fewer than two separators, or with an empty id, is skipped. Any flag
            // other than "1" reads as active.
            if (parts.length == 3 && !parts[0].isEmpty()) {
              values.add(new Value(parts[0], parts[2], "1".equals(parts[1])));
            }
          }
          categories.add(
              new Category(id, name, "true".equals(JsonFiles.readRawField(element, "retired")), values));
        }
      }
      return new Catalog(categories);
    }

  }

  /**
   * Both counts cover active items only.
   */
  public static final int MAX_CATEGORIES = 20;
  public static final int MAX_VALUES = 30;
  /**
   * Counted in UTF-16 chars after clean, and applied to category names and value labels alike.
   */
  public static final int MAX_NAME_LENGTH = 40;
  /**
   * Shared by the assignment string and the stored value tokens.
   */
  private static final char SEP = '|';

  private CategoryCodec() {
  }

  static String clean(final String raw) {
    // Line breaks become spaces before trimming, so "  Calm\n" becomes "Calm". A null input
    // becomes "", which validateName rejects.
    return raw == null ? "" : raw.replace('\n', ' ').replace('\r', ' ').trim();
  }

  /**
   * Returns null when the name is acceptable. Otherwise it returns the first problem found,
   * checking empty, then length, then duplicates.
   */
  static String validateName(final String name, final List<String> taken) {
    if (name.isEmpty()) {
      return "Type a name.";
    }
    if (name.length() > MAX_NAME_LENGTH) {
      return "Up to " + MAX_NAME_LENGTH + " characters.";
    }
    // Compares ignoring case, so "calm" clashes with an existing "Calm".
    for (final String existing : taken) {
      if (existing.equalsIgnoreCase(name)) {
        return "That name is already used.";
      }
    }
    return null;
  }

  static List<String> valueLabels(final List<Value> values) {
    final List<String> labels = new ArrayList<String>();
    for (final Value value : values) {
      labels.add(value.label);
    }
    return labels;
  }

  /**
   * Serializes entries, dropping duplicate category ids. Returns {@code null} when there are no
   * entries so callers can omit the field entirely.
   */
  public static String serialize(final List<Entry> entries) {
    // A null or empty list gives null rather than "v1".
    if (entries == null || entries.isEmpty()) {
      return null;
    }
    final StringBuilder builder = new StringBuilder("v1");
    final Set<String> seen = new HashSet<String>();
    for (final Entry entry : entries) {
      // The first entry for each category id wins, and later ones are dropped. Null entries are
      // skipped.
      if (entry == null || !seen.add(entry.categoryId)) {
        continue;
      }
      builder
          .append(';')
          .append(encode(entry.categoryId))
          .append('=')
          .append(encode(entry.valueId))
          .append(SEP)
          .append(encode(entry.categoryName))
          .append(SEP)
          .append(encode(entry.valueLabel));
    }
    // The length is still 2 only when every entry was null, so nothing follows the "v1" prefix.
    return builder.length() == 2 ? null : builder.toString();
  }

  /**
   * Tolerantly parses a serialized assignment string. Malformed or duplicate segments are skipped.
   * Never throws.
   */
  public static List<Entry> deserialize(final String serialized) {
    final List<Entry> entries = new ArrayList<Entry>();
    // Input without the prefix yields an empty, mutable list.
    if (serialized == null || !serialized.startsWith("v1")) {
      return entries;
    }
    final Set<String> seen = new HashSet<String>();
    // URL-encoding turns ';', '=' and '|' inside fields into %3B, %3D and %7C, so splitting on the
    // raw characters is unambiguous. The leading "v1" segment has no '=' and is skipped below.
    for (final String segment : serialized.split(";")) {
      final int equals = segment.indexOf('=');
      // A value of -1 (no '=') or 0 (empty category id) drops the segment.
      if (equals <= 0) {
        continue;
      }
      // A limit of -1 keeps trailing empty fields, so "c1=v2|Mood|" still yields three fields with
      // an empty label. Any fields past the third are ignored.
      final String[] fields = segment.substring(equals + 1).split("\\|", -1);
      if (fields.length < 3) {
        continue;
      }
      final String categoryId = decode(segment.substring(0, equals));
      // The id is marked as seen before the remaining fields are decoded. A later segment for the
      // same id stays skipped even when this one fails to decode below.
      if (categoryId == null || !seen.add(categoryId)) {
        continue;
      }
      final String valueId = decode(fields[0]);
      final String categoryName = decode(fields[1]);
      final String valueLabel = decode(fields[2]);
      if (valueId == null || categoryName == null || valueLabel == null) {
        continue;
      }
      entries.add(new Entry(categoryId, valueId, categoryName, valueLabel));
    }
    return entries;
  }

  /**
   * Returns a new serialized string with {@code category} set to {@code value}, or cleared when
   * {@code value} is null. Other categories are preserved.
   */
  public static String withEntry(
      final String serialized, final Category category, final Value value) {
    // Because the old entry is removed and the new one appended, the updated category moves to the
    // end of the string. Clearing the only entry returns null.
    final List<Entry> entries = new ArrayList<Entry>();
    for (final Entry entry : deserialize(serialized)) {
      if (!entry.categoryId.equals(category.id)) {
        entries.add(entry);
      }
    }
    if (value != null) {
      entries.add(new Entry(category.id, value.id, category.name, value.label));
    }
    return serialize(entries);
  }

  /**
   * Merges a peer's serialized assignment onto a local one: the peer's choice for
   * {@code categoryId} wins; every other category keeps the local assignment.
   */
  public static String mergeCategory(
      final String local, final String peer, final String categoryId) {
    // Keeps local assignments for every other category, then takes the peer's entry for
    // categoryId. If the peer has none, that category ends up cleared.
    final List<Entry> entries = new ArrayList<Entry>();
    for (final Entry entry : deserialize(local)) {
      if (!entry.categoryId.equals(categoryId)) {
        entries.add(entry);
      }
    }
    for (final Entry entry : deserialize(peer)) {
      if (entry.categoryId.equals(categoryId)) {
        entries.add(entry);
      }
    }
    return serialize(entries);
  }

  /**
   * Returns the value label for {@code categoryId}, or null when unassigned.
   */
  public static String labelFor(final String serialized, final String categoryId) {
    // deserialize has already dropped duplicate ids, so at most one entry can match.
    for (final Entry entry : deserialize(serialized)) {
      if (entry.categoryId.equals(categoryId)) {
        return entry.valueLabel;
      }
    }
    return null;
  }

  /**
   * Returns the value id for {@code categoryId}, or null when unassigned.
   */
  public static String valueIdFor(final String serialized, final String categoryId) {
    for (final Entry entry : deserialize(serialized)) {
      if (entry.categoryId.equals(categoryId)) {
        return entry.valueId;
      }
    }
    return null;
  }

  /**
   * A null field is written as an empty string, and spaces become '+'. Every Java platform must
   * support UTF-8, so the catch exists only to satisfy the checked exception.
   */
  private static String encode(final String raw) {
    try {
      return URLEncoder.encode(raw == null ? "" : raw, "UTF-8");
    } catch (final UnsupportedEncodingException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Malformed percent escapes make URLDecoder throw. That is turned into null, which callers treat
   * as a segment to skip.
   */
  private static String decode(final String raw) {
    try {
      return URLDecoder.decode(raw, "UTF-8");
    } catch (final Exception unreadable) {
      return null;
    }
  }

}
