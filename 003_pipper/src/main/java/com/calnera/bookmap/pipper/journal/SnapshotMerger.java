/*
 * Defines bounded, immutable journal records (snapshots, bookmarks, checkpoints), a builder for
 * snapshots, a three-way merge of snapshots and a read-only store that indexes them. Each record
 * constructor bounds its input: strings are cut to fixed lengths with null turned into "", lists
 * are capped at MAX_LIST_SIZE, and timestamps and mode keys pass through EasternDates. Snapshots
 * can only be made through SnapshotBuilder. merge copies the stored snapshot into a builder with
 * toBuilder, overwrites fields with the results of pick and builds a new snapshot, so raw builder
 * values are bounded once, at build time. BookStore copies its maps on construction and finds
 * snapshots and bookmarks under a "code|url" key.
 */
package com.calnera.bookmap.pipper.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Immutable journal snapshot models and their three-way merge.
 */
public final class SnapshotMerger {

    /**
     * Caps used by the constructors and the builder. truncate counts String.length, so these
     * limits are in UTF-16 chars.
     */
    public static final int MAX_BODY_LENGTH = 4000;
    public static final int MAX_LINE_LENGTH = 300;
    public static final int MAX_LIST_SIZE = 20;
    public static final int MAX_PAGE_SIZE = 50;
    public static final int MAX_ATTRIBUTE_COUNT = 32;

    private SnapshotMerger() {}

    // --- Immutable models ---

    public static final class KeyValue {
        public final String key;
        public final String value;

        /**
         * truncate maps null to "", so neither field is ever null, and equals and hashCode can
         * dereference both without checks.
         */
        public KeyValue(String key, String value) {
            this.key = truncate(key, MAX_LINE_LENGTH);
            this.value = truncate(value, MAX_LINE_LENGTH);
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof KeyValue)) return false;
            KeyValue other = (KeyValue) o;
            return other.key.equals(key) && other.value.equals(value);
        }

        @Override public int hashCode() { return key.hashCode() * 31 + value.hashCode(); }
    }

    public enum FollowState {
        FOLLOWED("followed"),
        NOT_FOLLOWED("not"),
        NOT_APPLICABLE("na");

        public final String label;
        FollowState(String label) { this.label = label; }

        /**
         * Returns null rather than throwing for any label that matches none of the three,
         * including a null label.
         */
        public static FollowState fromLabel(String label) {
            for (FollowState state : values()) {
                if (state.label.equals(label)) return state;
            }
            return null;
        }
    }

    public static final class Snapshot {
        public final String code;
        public final String url;
        public final int pageCount;
        public final long timestamp;
        public final String text;
        public final String version;
        public final String summary;
        public final String headline;
        public final String footer;
        public final String caption;
        public final String note;
        public final String tagline;
        public final String remark;
        public final String choice;
        public final boolean enabled;
        public final boolean archived;
        public final long rangeStart;
        public final long rangeEnd;
        public final Map<String, String> props;
        public final Map<String, List<FollowState>> groups;
        public final List<KeyValue> items;
        public final Map<String, String> attributes;

        /**
         * Bounds every builder value. code and version are cut to 10 chars and the body strings to
         * MAX_BODY_LENGTH, and a negative page count becomes 0. The builder's collections are
         * copied, so later edits to the builder do not reach this snapshot.
         */
        private Snapshot(SnapshotBuilder builder) {
            this.code = truncate(builder.code, 10);
            this.url = EasternDates.normalizeModeKey(builder.url);
            this.pageCount = Math.max(0, builder.pageCount);
            this.timestamp = EasternDates.clampEpochMillis(builder.timestamp);
            this.text = truncate(builder.text, MAX_BODY_LENGTH);
            this.version = truncate(builder.version, 10);
            this.summary = truncate(builder.summary, MAX_BODY_LENGTH);
            this.headline = truncate(builder.headline, MAX_BODY_LENGTH);
            this.footer = truncate(builder.footer, MAX_BODY_LENGTH);
            this.caption = truncate(builder.caption, MAX_BODY_LENGTH);
            this.note = truncate(builder.note, MAX_BODY_LENGTH);
            this.tagline = truncate(builder.tagline, MAX_BODY_LENGTH);
            this.remark = truncate(builder.remark, MAX_BODY_LENGTH);
            // Only exactly "yes" or "no" survives; any other value, such as "Yes", is stored as
            // "".
            this.choice = ("yes".equals(builder.choice) || "no".equals(builder.choice)) ? builder.choice : "";
            this.enabled = builder.enabled;
            this.archived = builder.archived;
            // A range is kept only while enabled, so a disabled snapshot always carries 0 for both
            // ends, whatever the builder held.
            this.rangeStart = builder.enabled ? EasternDates.clampEpochMillis(builder.rangeStart) : 0L;
            this.rangeEnd = builder.enabled ? EasternDates.clampEpochMillis(builder.rangeEnd) : 0L;

            // Props are re-sorted by key in a TreeMap; putProp has already cut their keys and
            // values to 64 chars.
            this.props = Collections.unmodifiableMap(new TreeMap<>(builder.props));

            // Null group keys are dropped, and at most 64 groups are kept, counted on the entries
            // already added. Keys are cut to 64 chars, so two keys that share their first 64 chars
            // land on one entry, and the later one overwrites the earlier.
            Map<String, List<FollowState>> boundedGroups = new LinkedHashMap<>();
            for (Map.Entry<String, List<FollowState>> entry : builder.groups.entrySet()) {
                if (entry.getKey() == null || boundedGroups.size() >= 64) continue;
                // Each group list loses trailing entries until at most MAX_LIST_SIZE remain.
                // Entries may be null, because putGroupItem pads lists with null.
                List<FollowState> bounded = new ArrayList<>(entry.getValue());
                while (bounded.size() > MAX_LIST_SIZE) bounded.remove(bounded.size() - 1);
                boundedGroups.put(truncate(entry.getKey(), 64), Collections.unmodifiableList(bounded));
            }
            this.groups = Collections.unmodifiableMap(boundedGroups);

            // Items get the same tail-trimming cap. Attributes are copied as given, because
            // putAttribute already enforced their limits.
            List<KeyValue> boundedItems = new ArrayList<>(builder.items);
            while (boundedItems.size() > MAX_LIST_SIZE) boundedItems.remove(boundedItems.size() - 1);
            this.items = Collections.unmodifiableList(boundedItems);
            this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.attributes));
        }

        public static SnapshotBuilder builder(String code, String url) {
            return new SnapshotBuilder(code, url);
        }

        public SnapshotBuilder toBuilder() { return new SnapshotBuilder(this); }

        public boolean isBlank() {
            // Consults only the text fields, choice, the two flags, props and groups. version,
            // items, attributes, range, page count and timestamp never make a snapshot non-blank.
            return text.isEmpty() && summary.isEmpty() && headline.isEmpty()
                    && footer.isEmpty() && caption.isEmpty() && note.isEmpty()
                    && tagline.isEmpty() && remark.isEmpty() && choice.isEmpty()
                    && !enabled && !archived && props.isEmpty() && groups.isEmpty();
        }

        public boolean sameAs(Snapshot other) {
            // Field-by-field equality that leaves out pageCount and timestamp, so two snapshots
            // that differ only there count as the same. A null argument gives false.
            return other != null
                    && code.equals(other.code) && url.equals(other.url)
                    && text.equals(other.text) && version.equals(other.version)
                    && summary.equals(other.summary) && headline.equals(other.headline)
                    && footer.equals(other.footer) && caption.equals(other.caption)
                    && note.equals(other.note) && tagline.equals(other.tagline)
                    && remark.equals(other.remark) && choice.equals(other.choice)
                    && enabled == other.enabled && archived == other.archived
                    && props.equals(other.props)
                    && rangeStart == other.rangeStart && rangeEnd == other.rangeEnd
                    && groups.equals(other.groups) && items.equals(other.items)
                    && attributes.equals(other.attributes);
        }
    }

    public static final class Bookmark {
        public final String id;
        public final String day;
        public final String mode;
        public final int rulesVersion;
        public final List<String> rules;
        public final long wallMillis;
        public final long dataMillis;
        public final String zone;
        public final String dayRule;
        public final boolean tradeLogOn;

        /**
         * Bounds each argument as Snapshot does: id, zone and dayRule to 64 chars, day to 10, and
         * a negative rulesVersion to 0. rules go through sanitizeList, which drops blank entries.
         */
        public Bookmark(String id, String day, String mode, int rulesVersion,
                        List<String> rules, long wallMillis, long dataMillis,
                        String zone, String dayRule, boolean tradeLogOn) {
            this.id = truncate(id, 64);
            this.day = truncate(day, 10);
            this.mode = EasternDates.normalizeModeKey(mode);
            this.rulesVersion = Math.max(0, rulesVersion);
            this.rules = sanitizeList(rules);
            this.wallMillis = EasternDates.clampEpochMillis(wallMillis);
            this.dataMillis = EasternDates.clampEpochMillis(dataMillis);
            this.zone = truncate(zone, 64);
            this.dayRule = truncate(dayRule, 64);
            this.tradeLogOn = tradeLogOn;
        }
    }

    public static final class Checkpoint {
        public final int count;
        public final List<String> tags;
        public final long timestamp;

        /**
         * Shared zero checkpoint, which BookStore uses as its baseline when it is given null.
         */
        public static final Checkpoint EMPTY = new Checkpoint(0, Collections.emptyList(), 0L);

        public Checkpoint(int count, List<String> tags, long timestamp) {
            this.count = Math.max(0, count);
            this.tags = sanitizeList(tags);
            this.timestamp = EasternDates.clampEpochMillis(timestamp);
        }
    }

    // --- SnapshotBuilder ---

    public static final class SnapshotBuilder {
        /**
         * The fields are package-private so the Snapshot constructor can read them directly. The
         * string fields start as "", but the setters accept null, which truncate turns back into
         * "" at build time. code and url have no setters and come only from the constructors.
         */
        String code;
        String url;
        String text = "", version = "", summary = "", headline = "";
        String footer = "", caption = "", note = "", tagline = "", remark = "", choice = "";
        int pageCount;
        long timestamp, rangeStart, rangeEnd;
        boolean enabled, archived;
        Map<String, String> props = new TreeMap<>();
        Map<String, List<FollowState>> groups = new LinkedHashMap<>();
        List<KeyValue> items = new ArrayList<>();
        Map<String, String> attributes = new LinkedHashMap<>();

        SnapshotBuilder(String code, String url) { this.code = code; this.url = url; }

        /**
         * Copies the snapshot's collections into fresh mutable ones, so changes made through this
         * builder never touch the unmodifiable maps and lists of s.
         */
        SnapshotBuilder(Snapshot s) {
            this.code = s.code; this.url = s.url; this.pageCount = s.pageCount;
            this.timestamp = s.timestamp; this.text = s.text; this.version = s.version;
            this.summary = s.summary; this.headline = s.headline; this.footer = s.footer;
            this.caption = s.caption; this.note = s.note; this.tagline = s.tagline;
            this.remark = s.remark; this.choice = s.choice; this.enabled = s.enabled;
            this.archived = s.archived; this.props = new TreeMap<>(s.props);
            this.rangeStart = s.rangeStart; this.rangeEnd = s.rangeEnd;
            this.groups = new LinkedHashMap<>(s.groups); this.items = new ArrayList<>(s.items);
            this.attributes = new LinkedHashMap<>(s.attributes);
        }

        public SnapshotBuilder setPageCount(int pageCount) { this.pageCount = pageCount; return this; }
        public SnapshotBuilder setTimestamp(long timestamp) { this.timestamp = timestamp; return this; }
        public SnapshotBuilder setText(String text) { this.text = text; return this; }
        public SnapshotBuilder setVersion(String version) { this.version = version; return this; }
        public SnapshotBuilder setSummary(String summary) { this.summary = summary; return this; }
        public SnapshotBuilder setHeadline(String headline) { this.headline = headline; return this; }
        public SnapshotBuilder setFooter(String footer) { this.footer = footer; return this; }
        public SnapshotBuilder setCaption(String caption) { this.caption = caption; return this; }
        public SnapshotBuilder setNote(String note) { this.note = note; return this; }
        public SnapshotBuilder setTagline(String tagline) { this.tagline = tagline; return this; }
        public SnapshotBuilder setRemark(String remark) { this.remark = remark; return this; }
        public SnapshotBuilder setChoice(String choice) { this.choice = choice == null ? "" : choice; return this; }
        public SnapshotBuilder setEnabled(boolean enabled) { this.enabled = enabled; return this; }
        public SnapshotBuilder setArchived(boolean archived) { this.archived = archived; return this; }
        public SnapshotBuilder setRange(long start, long end) { this.rangeStart = start; this.rangeEnd = end; return this; }

        /**
         * A null or empty value deletes the key instead of storing it; merge relies on this to
         * drop a prop whose picked value is null. Stored keys and values are cut to 64 chars.
         */
        public SnapshotBuilder putProp(String key, String value) {
            if (key == null) return this;
            if (value == null || value.isEmpty()) props.remove(key);
            else props.put(truncate(key, 64), truncate(value, 64));
            return this;
        }

        /**
         * Sets one slot of a group's list, and the index must be below both size and
         * MAX_LIST_SIZE: size 30 with index 25 is ignored. The list is padded with nulls up to
         * size, so an absent group with size 3, index 1 and FOLLOWED becomes [null, FOLLOWED,
         * null]. A null value for an absent group is ignored rather than creating an all-null
         * list.
         */
        public SnapshotBuilder putGroupItem(String group, int index, FollowState value, int size) {
            if (group == null || index < 0 || index >= Math.min(size, MAX_LIST_SIZE)) return this;
            if (value == null && !groups.containsKey(group)) return this;
            List<FollowState> list = new ArrayList<>(groups.getOrDefault(group, Collections.emptyList()));
            while (list.size() < size) list.add(null);
            list.set(index, value);
            groups.put(group, list);
            return this;
        }

        /**
         * A null list clears the items; any other list is copied.
         */
        public SnapshotBuilder setItems(List<KeyValue> items) {
            this.items = new ArrayList<>(items == null ? Collections.emptyList() : items);
            return this;
        }

        /**
         * Silently ignores the entry when the key is null or longer than 64 chars, or the value is
         * null or longer than MAX_BODY_LENGTH. It also ignores it once 32 attributes exist, and
         * that check runs even for an existing key, so at 32 entries an update is dropped too.
         */
        SnapshotBuilder putAttribute(String key, String value) {
            if (attributes.size() < MAX_ATTRIBUTE_COUNT && key != null && key.length() <= 64
                    && value != null && value.length() <= MAX_BODY_LENGTH) {
                attributes.put(key, value);
            }
            return this;
        }

        public Snapshot build() { return new Snapshot(this); }
    }

    // --- Merge result and three-way merge ---

    public static final class MergeResult {
        public final Snapshot snapshot;
        /**
         * Holds merge's page-change result, which is narrower than whether any field differs.
         */
        public final boolean changed;
        MergeResult(Snapshot snapshot, boolean changed) { this.snapshot = snapshot; this.changed = changed; }
    }

    public static MergeResult merge(Snapshot stored, Snapshot expected, Snapshot desired) {
        // A null stored or expected becomes an empty snapshot with desired's code and url, so every field
        // compares against "" and empty collections. Desired itself must not be null.
        stored = stored == null ? Snapshot.builder(desired.code, desired.url).build() : stored;
        expected = expected == null ? Snapshot.builder(desired.code, desired.url).build() : expected;
        // One-element box shared by every pick call, so that a conflict on any field raises one
        // flag.
        boolean[] changed = {false};

        SnapshotBuilder out = stored.toBuilder();
        // Starting from a copy of stored means code, url, pageCount, timestamp and attributes
        // always come from stored. The range is not three-way picked: stored's range is kept when
        // stored is enabled with either end above 0, and otherwise desired's is taken. build then
        // zeroes the range if the picked enabled is false.
        out.setText(pick(stored.text, expected.text, desired.text, changed))
                .setVersion(pick(stored.version, expected.version, desired.version, changed))
                .setSummary(pick(stored.summary, expected.summary, desired.summary, changed))
                .setHeadline(pick(stored.headline, expected.headline, desired.headline, changed))
                .setFooter(pick(stored.footer, expected.footer, desired.footer, changed))
                .setCaption(pick(stored.caption, expected.caption, desired.caption, changed))
                .setNote(pick(stored.note, expected.note, desired.note, changed))
                .setTagline(pick(stored.tagline, expected.tagline, desired.tagline, changed))
                .setRemark(pick(stored.remark, expected.remark, desired.remark, changed))
                .setChoice(pick(stored.choice, expected.choice, desired.choice, changed))
                .setEnabled(pick(stored.enabled, expected.enabled, desired.enabled, changed))
                .setRange(
                        stored.enabled && (stored.rangeStart > 0 || stored.rangeEnd > 0)
                                ? stored.rangeStart : desired.rangeStart,
                        stored.enabled && (stored.rangeStart > 0 || stored.rangeEnd > 0)
                                ? stored.rangeEnd : desired.rangeEnd)
                .setArchived(pick(stored.archived, expected.archived, desired.archived, changed));

        // Props merge: set-union per key, pick for scalar
        Set<String> propKeys = new TreeSet<>(stored.props.keySet());
        // Keys from all three snapshots are visited in sorted order, and a key missing on one side
        // reads as null. Example: a key with equal values in stored and expected but absent in
        // desired picks null, so putProp deletes it from out.
        propKeys.addAll(expected.props.keySet());
        propKeys.addAll(desired.props.keySet());
        for (String key : propKeys) {
            out.putProp(key, pick(
                    stored.props.get(key), expected.props.get(key), desired.props.get(key), changed));
        }

        // Groups merge
        Set<String> groupKeys = new LinkedHashSet<>(stored.groups.keySet());
        // Insertion order is stored's groups first, then expected-only and desired-only keys, and the
        // merged groups keep that order.
        groupKeys.addAll(expected.groups.keySet());
        groupKeys.addAll(desired.groups.keySet());
        for (String key : groupKeys) {
            // Whole lists are compared with List.equals, so one differing slot makes desired's
            // entire list replace stored's; slots are never merged one by one.
            List<FollowState> picked = pick(
                    stored.groups.get(key), expected.groups.get(key), desired.groups.get(key), changed);
            // A null pick removes the group. This happens when desired lacks the group while
            // expected has it, or when desired equals expected and stored lacks it.
            if (picked == null) out.groups.remove(key);
            else out.groups.put(key, picked);
        }

        // Items: desired wins when it has any
        if (!desired.items.isEmpty()) out.setItems(desired.items);

        // pageChanged: only when changed AND page counts disagree
        boolean pageChanged = changed[0] && stored.pageCount != expected.pageCount;
        // Items are not three-way merged: a non-empty desired list replaces stored's, and an empty
        // one keeps stored's, so desired cannot clear items. The flag is true only when some field
        // conflicted and stored.pageCount differs from expected.pageCount; a conflict with equal
        // counts reports false.
        return new MergeResult(out.build(), pageChanged);
    }

    /**
     * Keeps stored only while expected still equals desired. The shared changed flag is raised only when
     * stored differs from both expected and desired. Objects.equals lets any of the three be null, which
     * is how absent prop and group keys flow through.
     */
    private static <T> T pick(T stored, T expected, T desired, boolean[] changed) {
        // Example: stored "a", expected "b", desired "c" returns "c" and raises the flag. With
        // stored "b" it returns "c" without raising the flag. When desired equals expected it
        // returns stored, whatever stored is.
        if (Objects.equals(desired, expected)) return stored;
        if (!Objects.equals(stored, expected) && !Objects.equals(stored, desired)) changed[0] = true;
        return desired;
    }

    // --- BookStore ---

    public static final class BookStore {
        /**
         * Store with no snapshots, bookmarks, checkpoints, states or history.
         */
        public static final BookStore EMPTY = new BookStore(Checkpoint.EMPTY, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
        public final Checkpoint baseline;
        /**
         * Keyed by version number and sorted ascending; checkpointBefore walks it from the highest
         * version down.
         */
        private final NavigableMap<Integer, Checkpoint> checkpoints;
        private final Map<String, List<Bookmark>> bookmarksByKey;
        private final Map<String, Snapshot> snapshotsByKey;
        private final Map<PeriodScope, RuleMerger.RuleSet> statesByRef;
        private final Map<PeriodScope, List<RuleMerger.Confirmation>> historyByRef;

        BookStore(Checkpoint baseline, Map<String, List<Bookmark>> bookmarks,
                  Map<String, Snapshot> snapshots) {
            this(baseline, bookmarks, snapshots, Collections.emptyMap());
        }

        BookStore(Checkpoint baseline, Map<String, List<Bookmark>> bookmarks,
                  Map<String, Snapshot> snapshots, Map<Integer, Checkpoint> checkpoints) {
            this(baseline, bookmarks, snapshots, checkpoints, Collections.emptyMap(), Collections.emptyMap());
        }

        BookStore(Checkpoint baseline, Map<String, List<Bookmark>> bookmarks,
                  Map<String, Snapshot> snapshots, Map<Integer, Checkpoint> checkpoints,
                  Map<PeriodScope, RuleMerger.RuleSet> statesByRef,
                  Map<PeriodScope, List<RuleMerger.Confirmation>> historyByRef) {
            // Each map is copied, with list values copied one level deep, then wrapped as
            // unmodifiable. The Bookmark and Snapshot objects themselves are shared. A null
            // baseline becomes Checkpoint.EMPTY, but the map arguments must not be null, since new
            // TreeMap and new HashMap reject null.
            this.checkpoints = Collections.unmodifiableNavigableMap(new TreeMap<>(checkpoints));
            this.baseline = baseline == null ? Checkpoint.EMPTY : baseline;
            Map<String, List<Bookmark>> b = new HashMap<>();
            for (Map.Entry<String, List<Bookmark>> e : bookmarks.entrySet()) {
                b.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            this.bookmarksByKey = Collections.unmodifiableMap(b);
            this.snapshotsByKey = Collections.unmodifiableMap(new HashMap<>(snapshots));
            this.statesByRef = Collections.unmodifiableMap(new HashMap<>(statesByRef));
            Map<PeriodScope, List<RuleMerger.Confirmation>> h = new HashMap<>();
            for (Map.Entry<PeriodScope, List<RuleMerger.Confirmation>> e : historyByRef.entrySet()) {
                h.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            this.historyByRef = Collections.unmodifiableMap(h);
        }

        /**
         * Returns null when no rule set is stored for ref, whereas historyFor returns an empty
         * list.
         */
        public RuleMerger.RuleSet stateFor(PeriodScope ref) { return statesByRef.get(ref); }
        public List<RuleMerger.Confirmation> historyFor(PeriodScope ref) {
            return historyByRef.getOrDefault(ref, Collections.emptyList());
        }

        /**
         * Returns the first Confirmation whose id equals name. History is held in a HashMap, so
         * when two scopes share an id, which one is returned is not fixed. Returns null when
         * nothing matches.
         */
        public RuleMerger.Confirmation findHistoryByName(String name) {
            for (List<RuleMerger.Confirmation> list : historyByRef.values()) {
                for (RuleMerger.Confirmation item : list) {
                    if (item.id.equals(name)) return item;
                }
            }
            return null;
        }

        /**
         * The key every snapshot and bookmark lookup uses. The maps handed to the constructor must
         * be keyed the same way, or the lookups miss.
         */
        public static String key(String code, String url) {
            return code + "|" + EasternDates.normalizeModeKey(url);
        }
        public List<Bookmark> bookmarksFor(String code, String url) {
            List<Bookmark> found = bookmarksByKey.get(key(code, url));
            return found == null ? Collections.emptyList() : found;
        }
        /**
         * Takes the last element of the stored list, so latest means last in the order the list
         * was supplied, not newest by any timestamp.
         */
        public Bookmark latestBookmark(String code, String url) {
            List<Bookmark> list = bookmarksFor(code, url);
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
        /**
         * Returns null when nothing is stored under key(code, url).
         */
        public Snapshot snapshotFor(String code, String url) {
            return snapshotsByKey.get(key(code, url));
        }

        /** Finds the latest snapshot with the same URL, a smaller code and a non-empty note. */
        public Snapshot findPreviousSnapshot(String beforeCode, String url) {
            Snapshot best = null;
            String normalizedUrl = EasternDates.normalizeModeKey(url);
            for (Snapshot s : snapshotsByKey.values()) {
                if (!s.url.equals(normalizedUrl)) continue;
                // Codes compare as strings, so "9" counts as later than "10". With beforeCode
                // "0300", both "0100" and "0250" qualify, and "0250" wins.
                if (s.code.compareTo(beforeCode) >= 0) continue;
                if (s.note.isEmpty()) continue;
                if (best == null || s.code.compareTo(best.code) > 0) best = s;
            }
            return best;
        }

        /**
         * These return the store's unmodifiable views directly, not copies.
         */
        public Map<String, Snapshot> snapshots() { return snapshotsByKey; }
        public Map<String, List<Bookmark>> bookmarks() { return bookmarksByKey; }
        public Map<PeriodScope, RuleMerger.RuleSet> states() { return statesByRef; }
        public Map<PeriodScope, List<RuleMerger.Confirmation>> history() { return historyByRef; }
        public Map<Integer, Checkpoint> checkpoints() { return checkpoints; }
        int snapshotCount() { return snapshotsByKey.size(); }

        /**
         * Returns the first checkpoint, from highest version down, whose timestamp is strictly
         * below the argument, so versions decide the order, not times. Example: version 1 at t=100
         * and version 2 at t=50, asked for 120, gives version 2. Returns null if none qualifies;
         * baseline is never considered.
         */
        public Checkpoint checkpointBefore(long timestamp) {
            for (Checkpoint cp : checkpoints.descendingMap().values()) {
                if (cp.timestamp < timestamp) return cp;
            }
            return null;
        }

        public Checkpoint checkpointAt(int version) {
            // Returns null when no checkpoint has that version.
            return checkpoints.get(version);
        }

        public Set<String> enabledSnapshotKeys() {
            // Builds a new sorted, mutable set on each call, so callers may change it without
            // affecting the store.
            Set<String> keys = new TreeSet<>();
            for (Map.Entry<String, Snapshot> e : snapshotsByKey.entrySet()) {
                if (e.getValue().enabled) keys.add(e.getKey());
            }
            return keys;
        }
    }

    // --- Shared helpers ---

    static String truncate(String value, int maxLen) {
        // Null becomes "" and longer strings keep their first maxLen chars, so fields bounded
        // through this helper are never null.
        if (value == null) return "";
        return value.length() <= maxLen ? value : value.substring(0, maxLen);
    }

    static List<String> sanitizeList(List<String> items) {
        // Keeps at most MAX_LIST_SIZE non-blank entries, each cut to MAX_LINE_LENGTH. Null and
        // whitespace-only entries are dropped without using a slot, and kept entries are not
        // trimmed, so [" x ", null, "  "] gives [" x "]. A null input gives an empty unmodifiable
        // list.
        List<String> out = new ArrayList<>();
        if (items == null) return Collections.unmodifiableList(out);
        for (String item : items) {
            if (out.size() >= MAX_LIST_SIZE) break;
            String v = truncate(item == null ? "" : item, MAX_LINE_LENGTH);
            if (!v.trim().isEmpty()) out.add(v);
        }
        return Collections.unmodifiableList(out);
    }
}
