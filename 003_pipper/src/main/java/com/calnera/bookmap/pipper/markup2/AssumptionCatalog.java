/*
 * Keeps manual review annotations for protection events in an immutable AnnotationStore, together
 * with a trade-wide note and a trade list. It also turns these annotations into JSON,
 * semicolon-joined columns and a compact wire form. A store changes only by returning a new
 * instance from its with, undo and reset methods, which copy both maps, apply the change and trim
 * the maps to MAX_CACHE_ENTRIES. Only annotations that differ from the automatic default are kept
 * in entries; a lookup of any other key returns a fresh default. The exports pair each event
 * parsed from the full text by FloorEstimator with its annotation.
 */
package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.exit2.FloorEstimator;
import com.calnera.bookmap.pipper.markup2.CustomMarkups.MarkupItem;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AssumptionCatalog {

    /**
     * Cap on both the entries and previous maps. Past it, the first keys in insertion order are
     * dropped.
     */
    public static final int MAX_CACHE_ENTRIES = 256;
    /**
     * Immutable store. Every map and list is wrapped unmodifiable, and each mutator returns either
     * this, when nothing changes, or a new store built from copies.
     */
    public static final class AnnotationStore {

        /**
         * Holds manual annotations only, keyed by event key in insertion order.
         */
        private final Map<String, Annotation> entries;
        /**
         * One-step undo. For each key it holds the annotation the key had before its latest
         * change, which may be a default, non-manual value.
         */
        private final Map<String, Annotation> previous;
        private final String tradeNote;
        /**
         * A null trade list becomes an empty list, and any other list is copied, so later changes
         * to the caller's list do not reach the store.
         */
        private final List<CustomMarkups.MarkupItem> trades;

        private AnnotationStore(final Map<String, Annotation> entries,
                                final Map<String, Annotation> previous) {
            this(entries, previous, "", null);
        }

        private AnnotationStore(final Map<String, Annotation> entries,
                                final Map<String, Annotation> previous,
                                final String tradeNote) {
            this(entries, previous, tradeNote, null);
        }

        private AnnotationStore(final Map<String, Annotation> entries,
                                final Map<String, Annotation> previous,
                                final String tradeNote,
                                final List<MarkupItem> trades) {
            this.entries = Collections.unmodifiableMap(entries);
            this.previous = Collections.unmodifiableMap(previous);
            // A null trade note is kept as "", so getTradeNote never returns null.
            this.tradeNote = tradeNote == null ? "" : tradeNote;
            this.trades = trades == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(trades));
        }

        public static AnnotationStore empty() {
            return new AnnotationStore(new LinkedHashMap<>(), new LinkedHashMap<>());
        }

        public String getTradeNote() {
            return tradeNote;
        }

        public List<MarkupItem> getTrades() {
            return trades;
        }

        /**
         * The note is clipped before the comparison, so a note that differs only by surrounding
         * whitespace or line-ending style returns the same store.
         */
        public AnnotationStore withTradeNote(final String noteText) {
            final String clipped = clipTradeNote(noteText);
            if (clipped.equals(tradeNote)) {
                return this;
            }
            return new AnnotationStore(
                    new LinkedHashMap<>(entries),
                    new LinkedHashMap<>(previous),
                    clipped,
                    trades);
        }

        /**
         * A change is detected by comparing serialized text. The new list is rebuilt by
         * deserializing that text, so the stored trades are exactly what serialize produced.
         */
        public AnnotationStore withTrades(final List<MarkupItem> nextTrades) {
            final String current = CustomMarkups.serialize(trades);
            final String next = CustomMarkups.serialize(nextTrades);
            if (current.equals(next)) {
                return this;
            }
            return new AnnotationStore(
                    new LinkedHashMap<>(entries),
                    new LinkedHashMap<>(previous),
                    tradeNote,
                    CustomMarkups.deserialize(next));
        }

        public Map<String, Annotation> getEntries() {
            return entries;
        }

        Map<String, Annotation> getPrevious() {
            return previous;
        }

        /**
         * Returns a store in which eventKey has the given fields, and records the old annotation
         * as its undo value. Keys that fail isEventKey, and changes that touch only reviewedAtMs,
         * return this unchanged. An annotation equal to the automatic default is removed from
         * entries instead of stored, but its previous value is still saved, so the removal can be
         * undone.
         */
        public AnnotationStore withAnnotation(final String eventKey,
                                              final ManagementCategory management,
                                              final ReasonCategory reason,
                                              final String note,
                                              final DisplayMode display,
                                              final long reviewedAtMs) {
            if (!isEventKey(eventKey)) {
                return this;
            }
            final LinkedHashMap<String, Annotation> nextEntries = new LinkedHashMap<>(entries);
            final LinkedHashMap<String, Annotation> nextPrevious = new LinkedHashMap<>(previous);
            final Annotation before = get(eventKey);
            final Annotation after = new Annotation(eventKey, management, reason, note, display, reviewedAtMs);
            // sameAnnotation ignores reviewedAtMs, so re-saving identical fields neither refreshes
            // the review time nor overwrites the undo value.
            if (sameAnnotation(before, after)) {
                return this;
            }
            nextPrevious.put(eventKey, before);
            if (after.isManual()) {
                nextEntries.put(eventKey, after);
            } else {
                nextEntries.remove(eventKey);
            }
            // Trimming runs after the put, so adding a 257th key removes the earliest-inserted key
            // from both maps. Putting an existing key again keeps its place in that order.
            trimToLimit(nextEntries, nextPrevious);
            return new AnnotationStore(nextEntries, nextPrevious, tradeNote, trades);
        }

        /**
         * Sets display back to AUTOMATIC on every stored annotation and keeps category and note.
         * An annotation whose only manual field was its display becomes the default and is
         * dropped. Each change also becomes that key's undo value. The loop reads this store's
         * entries while it builds new stores, so the map it iterates is never modified.
         */
        public AnnotationStore resetManualEdits(final long reviewedAtMs) {
            AnnotationStore store = this;
            for (final Annotation annotation : entries.values()) {
                if (annotation.display != DisplayMode.AUTOMATIC) {
                    store = store.withAnnotation(
                            annotation.eventKey,
                            annotation.management,
                            annotation.reason,
                            annotation.note,
                            DisplayMode.AUTOMATIC,
                            reviewedAtMs);
                }
            }
            return store;
        }

        /**
         * Restores the single remembered value and forgets it, so a second undo on the same key
         * returns this. Example: setting EV5 to Trailing and then to Emergency leaves Trailing as
         * its previous value; undo puts Trailing back and empties the undo slot.
         */
        public AnnotationStore undo(final String eventKey) {
            final Annotation oldValue = previous.get(eventKey);
            if (oldValue == null) {
                return this;
            }
            final LinkedHashMap<String, Annotation> nextEntries = new LinkedHashMap<>(entries);
            final LinkedHashMap<String, Annotation> nextPrevious = new LinkedHashMap<>(previous);
            if (oldValue.isManual()) {
                nextEntries.put(eventKey, oldValue);
            } else {
                nextEntries.remove(eventKey);
            }
            nextPrevious.remove(eventKey);
            return new AnnotationStore(nextEntries, nextPrevious, tradeNote, trades);
        }

        /**
         * Drops the manual entry and keeps it as the undo value, so a reset can itself be undone.
         * A key that has only an undo value loses that value, and a key in neither map returns
         * this.
         */
        public AnnotationStore reset(final String eventKey) {
            if (!entries.containsKey(eventKey) && !previous.containsKey(eventKey)) {
                return this;
            }
            final LinkedHashMap<String, Annotation> nextEntries = new LinkedHashMap<>(entries);
            final LinkedHashMap<String, Annotation> nextPrevious = new LinkedHashMap<>(previous);
            final Annotation oldValue = nextEntries.remove(eventKey);
            if (oldValue != null) {
                nextPrevious.put(eventKey, oldValue);
            } else {
                nextPrevious.remove(eventKey);
            }
            return new AnnotationStore(nextEntries, nextPrevious, tradeNote, trades);
        }

        public int size() {
            return entries.size();
        }

        static AnnotationStore of(final Map<String, Annotation> entries,
                                  final Map<String, Annotation> previous) {
            return of(entries, previous, "", null);
        }

        static AnnotationStore of(final Map<String, Annotation> entries,
                                  final Map<String, Annotation> previous,
                                  final String tradeNote) {
            return of(entries, previous, tradeNote, null);
        }

        /**
         * Unlike the private constructors, which wrap their maps as given, these factories copy
         * and trim the maps and clip the trade note.
         */
        static AnnotationStore of(final Map<String, Annotation> entries,
                                  final Map<String, Annotation> previous,
                                  final String tradeNote,
                                  final List<MarkupItem> trades) {
            final LinkedHashMap<String, Annotation> nextEntries = new LinkedHashMap<>(entries);
            final LinkedHashMap<String, Annotation> nextPrevious = new LinkedHashMap<>(previous);
            trimToLimit(nextEntries, nextPrevious);
            return new AnnotationStore(nextEntries, nextPrevious, clipTradeNote(tradeNote), trades);
        }

        /**
         * Never returns null. A missing key, including a null or non-event key, gets a fresh
         * default for which isManual is false.
         */
        public Annotation get(final String eventKey) {
            final Annotation annotation = entries.get(eventKey);
            return annotation == null ? Annotation.of(eventKey) : annotation;
        }

        public boolean hasPrevious(final String eventKey) {
            return previous.containsKey(eventKey);
        }

        Annotation lookupPrevious(final String eventKey) {
            return previous.get(eventKey);
        }
    }
    public static final int MAX_TRADE_NOTE_LENGTH = 600;
    public static final int MAX_NOTE_LENGTH = 160;

    private AssumptionCatalog() {
    }

    /**
     * Turns CRLF and lone CR into LF, trims, and clips to 600 characters; null becomes "". Line
     * breaks are kept here, unlike in event notes.
     */
    static String clipTradeNote(final String value) {
        String text = value == null
                ? ""
                : value.replace("\r\n", "\n").replace('\r', '\n').trim();
        return text.length() <= MAX_TRADE_NOTE_LENGTH
                ? text
                : text.substring(0, MAX_TRADE_NOTE_LENGTH);
    }

    /**
     * Accepts "EV" followed by one or more digits with no leading zero. For example, "EV7" and
     * "EV120" pass, while "EV", "EV07" and "EV1a" fail.
     */
    public static boolean isEventKey(final String eventKey) {
        if (eventKey == null || eventKey.length() < 3
                || eventKey.charAt(0) != 'E' || eventKey.charAt(1) != 'V') {
            return false;
        }
        if (eventKey.charAt(2) == '0') {
            return false;
        }
        for (int i = 2; i < eventKey.length(); i++) {
            if (eventKey.charAt(i) < '0' || eventKey.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * A null store counts as automatic display, so nothing is hidden or dot-only.
     */
    public static boolean isHiddenOrDotOnly(final AnnotationStore store,
                                            final String eventKey) {
        final DisplayMode display = store == null
                ? DisplayMode.AUTOMATIC
                : store.get(eventKey).display;
        return display == DisplayMode.HIDDEN || display == DisplayMode.DOT_ONLY;
    }

    /**
     * Only HIDDEN hides an event: DOT_ONLY still counts as visible, and a null store shows every
     * event.
     */
    public static boolean isVisible(final AnnotationStore store,
                                    final String eventKey) {
        return store == null || store.get(eventKey).display != DisplayMode.HIDDEN;
    }

    /**
     * Emits a JSON array with one object per event parsed from allText, in parse order, and fills
     * unannotated events with defaults. Enum values appear as lowercase names, so DOT_ONLY becomes
     * "dot_only". The builder is presized to 64 characters plus 320 per event.
     */
    public static String toJson(final String allText,
                                final AnnotationStore store) {
        final List<FloorEstimator.ProtectionEvent> events = FloorEstimator.parseEvents(allText);
        final StringBuilder builder = new StringBuilder(64 + events.size() * 320).append('[');
        for (int i = 0; i < events.size(); i++) {
            final FloorEstimator.ProtectionEvent event = events.get(i);
            final Annotation annotation =
                    store == null ? Annotation.of(event.eventId) : store.get(event.eventId);
            if (i > 0) {
                builder.append(',');
            }
            builder.append("{\"eventKey\":").append(quoteJson(event.eventId))
                    .append(",\"autoClass\":").append(quoteJson(event.automaticClass))
                    .append(",\"autoEvidence\":")
                    .append(quoteJson(FloorEstimator.describeEvent(allText, event.eventId)))
                    .append(",\"management\":")
                    .append(quoteJson(lowerName(annotation.management)))
                    .append(",\"reason\":")
                    .append(quoteJson(lowerName(annotation.reason)))
                    .append(",\"note\":").append(quoteJson(annotation.note))
                    .append(",\"reviewedAtMs\":").append(annotation.reviewedAtMs)
                    .append(",\"reviewSource\":")
                    .append(quoteJson(annotation.isManual() ? "manual" : "automatic"))
                    .append(",\"display\":")
                    .append(quoteJson(lowerName(annotation.display)))
                    .append('}');
        }
        return builder.append(']').toString();
    }

    /**
     * Returns eight strings, one per field, each holding the per-event values in parse order.
     * Semicolons inside evidence and note text become commas, so they are not read as separators.
     */
    public static String[] toColumns(final String allText,
                                     final AnnotationStore store) {
        final StringBuilder ids = new StringBuilder();
        final StringBuilder auto = new StringBuilder();
        final StringBuilder evidence = new StringBuilder();
        final StringBuilder management = new StringBuilder();
        final StringBuilder reason = new StringBuilder();
        final StringBuilder note = new StringBuilder();
        final StringBuilder source = new StringBuilder();
        final StringBuilder display = new StringBuilder();
        for (final FloorEstimator.ProtectionEvent event
                : FloorEstimator.parseEvents(allText)) {
            final Annotation annotation =
                    store == null ? Annotation.of(event.eventId) : store.get(event.eventId);
            appendColumn(ids, event.eventId);
            appendColumn(auto, event.automaticClass);
            appendColumn(evidence, FloorEstimator.describeEvent(allText, event.eventId)
                    .replace(';', ','));
            appendColumn(management, lowerName(annotation.management));
            appendColumn(reason, lowerName(annotation.reason));
            appendColumn(note, annotation.note.replace(';', ','));
            appendColumn(source, annotation.isManual() ? "manual" : "automatic");
            appendColumn(display, lowerName(annotation.display));
        }
        return new String[]{
                ids.toString(), auto.toString(), evidence.toString(),
                management.toString(), reason.toString(), note.toString(),
                source.toString(), display.toString()};
    }

    /**
     * The wire form is five fields joined by '~': management, reason, the note as URL-safe
     * unpadded Base64, display, and review time. Base64 text never contains '~', so a note holding
     * "~" cannot break the split. An empty note encodes as an empty field, as in
     * "other~none~~hidden~0".
     */
    static String serialize(final Annotation annotation) {
        if (annotation == null) {
            return "";
        }
        return lowerName(annotation.management)
                + "~" + lowerName(annotation.reason)
                + "~" + encodeBase64(annotation.note)
                + "~" + lowerName(annotation.display)
                + "~" + annotation.reviewedAtMs;
    }

    static Annotation parse(final String eventKey,
                            final String wireValue) {
        // Rejects non-event keys, null values and values longer than 1024 characters before any
        // splitting.
        if (!isEventKey(eventKey) || wireValue == null || wireValue.length() > 1024) {
            return null;
        }
        // The limit of -1 keeps trailing empty fields, so the check for exactly five parts holds
        // even when the last fields are empty.
        final String[] parts = wireValue.split("~", -1);
        if (parts.length != 5) {
            return null;
        }
        // A malformed Base64 note or a non-numeric time throws a RuntimeException, which becomes
        // null. A negative time is clamped to 0 by the constructor.
        try {
            return new Annotation(
                    eventKey,
                    EnumLookup.byName(ManagementCategory.values(), parts[0], ManagementCategory.AUTO_NONE),
                    EnumLookup.byName(ReasonCategory.values(), parts[1], ReasonCategory.NONE),
                    decodeBase64(parts[2]),
                    EnumLookup.byName(DisplayMode.values(), parts[3], DisplayMode.AUTOMATIC),
                    Long.parseLong(parts[4]));
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Removes keys from the front of entries' insertion order until at most 256 remain, and drops
     * their undo values with them. Then it trims any surplus from the front of previous on its
     * own.
     */
    private static void trimToLimit(final LinkedHashMap<String, Annotation> entries,
                                    final LinkedHashMap<String, Annotation> previous) {
        while (entries.size() > MAX_CACHE_ENTRIES) {
            final String firstKey = entries.keySet().iterator().next();
            entries.remove(firstKey);
            previous.remove(firstKey);
        }
        while (previous.size() > MAX_CACHE_ENTRIES) {
            previous.remove(previous.keySet().iterator().next());
        }
    }

    /**
     * Compares only the user-visible fields; eventKey and reviewedAtMs are ignored.
     */
    private static boolean sameAnnotation(final Annotation first,
                                          final Annotation second) {
        return first.management == second.management
                && first.reason == second.reason
                && first.note.equals(second.note)
                && first.display == second.display;
    }

    /**
     * Line breaks become spaces before the text is trimmed and clipped to 160 characters, so an
     * event note always fits on one line.
     */
    private static String clipNote(final String value) {
        final String text = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return text.length() <= MAX_NOTE_LENGTH
                ? text
                : text.substring(0, MAX_NOTE_LENGTH);
    }

    private static String lowerName(final Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    private static void appendColumn(final StringBuilder builder,
                                     final String value) {
        if (builder.length() > 0) {
            builder.append(';');
        }
        builder.append(value == null ? "" : value);
    }

    /**
     * Encodes the UTF-8 bytes with the URL-safe alphabet and no '=' padding.
     */
    private static String encodeBase64(final String value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeBase64(final String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Escapes quote and backslash with a backslash, writes \n, \r and \t as escapes, and drops
     * other control characters below 0x20. A null value becomes the literal null. For '"', the
     * backslash is appended first, and the quote itself follows through the last branch.
     */
    private static String quoteJson(final String value) {
        if (value == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') {
                builder.append('\\');
            }
            if (ch == '\n') {
                builder.append("\\n");
            } else if (ch == '\r') {
                builder.append("\\r");
            } else if (ch == '\t') {
                builder.append("\\t");
            } else if (ch >= 0x20) {
                builder.append(ch);
            }
        }
        return builder.append('"').toString();
    }

    /**
     * Labels are shown in menus, while lowercase names such as "break_even_rule" go into the wire
     * form and the exports. AUTO_NONE is the default that marks no manual choice.
     */
    public enum ManagementCategory {
        AUTO_NONE("Auto / None"),
        BREAK_EVEN_RULE("Break-even rule"),
        PROTECT_PROFIT("Protect profit"),
        TRAILING("Trailing"),
        PLANNED_RULE("Planned rule"),
        EMERGENCY("Emergency"),
        OTHER("Other");

        public final String label;

        ManagementCategory(final String value) {
            label = value;
        }
    }

    /**
     * NONE is the default. Like ManagementCategory, OTHER makes the menu ask for a note when none
     * exists.
     */
    public enum ReasonCategory {
        NONE("None"),
        STRUCTURE("Structure"),
        ORDER_FLOW("Order flow"),
        LIQUIDITY_SWEEP("Liquidity / sweep"),
        NEWS("News"),
        FEAR_HYDE("Fear / Hyde"),
        OTHER("Other");

        public final String label;

        ReasonCategory(final String value) {
            label = value;
        }
    }

    /**
     * AUTOMATIC is the default. HIDDEN and DOT_ONLY each make an annotation manual.
     */
    public enum DisplayMode {
        AUTOMATIC,
        HIDDEN,
        DOT_ONLY
    }
    /**
     * Immutable. The constructor normalises its input, so no field is null, the note goes through
     * clipNote, and the review time is never below 0.
     */
    public static final class Annotation {

        public final String eventKey;
        public final ManagementCategory management;
        public final ReasonCategory reason;
        public final String note;
        public final DisplayMode display;
        public final long reviewedAtMs;

        private Annotation(final String eventKey,
                           final ManagementCategory management,
                           final ReasonCategory reason,
                           final String note,
                           final DisplayMode display,
                           final long reviewedAtMs) {
            this.eventKey = eventKey;
            this.management = management == null ? ManagementCategory.AUTO_NONE : management;
            this.reason = reason == null ? ReasonCategory.NONE : reason;
            this.note = clipNote(note);
            this.display = display == null ? DisplayMode.AUTOMATIC : display;
            this.reviewedAtMs = Math.max(0L, reviewedAtMs);
        }

        public static Annotation of(final String eventKey) {
            return new Annotation(eventKey, ManagementCategory.AUTO_NONE,
                    ReasonCategory.NONE, "", DisplayMode.AUTOMATIC, 0L);
        }

        /**
         * True when any user-visible field differs from its default. reviewedAtMs alone never
         * makes an annotation manual.
         */
        public boolean isManual() {
            return management != ManagementCategory.AUTO_NONE
                    || reason != ReasonCategory.NONE
                    || !note.isEmpty()
                    || display != DisplayMode.AUTOMATIC;
        }
    }
}
