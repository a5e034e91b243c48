/*
 * Defines three reason lists, each with fixed defaults. A Taxonomy holds per-list user additions
 * and tombstones along with revision, stamp and writer metadata. mergedItems combines defaults,
 * additions and tombstones into the list to display, and labelFor resolves a stored id to text.
 * slugify and cleanLabel normalize user input into keys and labels. toJson and fromJson move a
 * Taxonomy to and from a JSON string through TradeJson.
 */
package com.calnera.bookmap.pipper.journal2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.calnera.bookmap.pipper.json.TradeJson;

public final class ReasonTaxonomy {
    /**
     * fromJson rejects any document whose format field differs from this value.
     */
    public static final String FORMAT = "sdes-reason-taxonomy";
    public static final int FORMAT_VERSION = 1;
    public static final String MISS_REASONS_KEY = "missReasons";
    public static final String EXECUTION_ERRORS_KEY = "executionErrors";
    public static final String EMOTIONAL_STATES_KEY = "emotionalStates";
    /**
     * This order fixes which lists a Taxonomy creates, which lists fromJson reads and the order
     * toJson writes them; other list names in the JSON are ignored.
     */
    public static final String[] LIST_KEYS = {
            MISS_REASONS_KEY, EXECUTION_ERRORS_KEY, EMOTIONAL_STATES_KEY };

    private ReasonTaxonomy() {}

    /**
     * Keys are the stored ids and labels are display text; the same key, such as "revenge", may
     * appear in two lists because each list is looked up separately.
     */
    public static final Reason[] MISS_REASON_DEFAULTS = {
            new Reason("hesitated", "Hesitated"),
            new Reason("froze", "Froze"),
            new Reason("second-guessed", "Second-guessed"),
            new Reason("waited-too-long", "Waited too long"),
            new Reason("wanted-better-price", "Wanted a better price"),
            new Reason("distracted-away", "Distracted / away"),
            new Reason("gun-shy", "Gun-shy after a loss"),
    };

    public static final Reason[] EXECUTION_ERROR_DEFAULTS = {
            new Reason("chased", "Chased Entry"),
            new Reason("early-entry", "Entered Too Early"),
            new Reason("late-entry", "Entered Too Late"),
            new Reason("early-exit", "Exited Too Early"),
            new Reason("moved-stop", "Moved Stop"),
            new Reason("widened-stop", "Widened Stop"),
            new Reason("wrong-size", "Wrong Size"),
            new Reason("fomo", "FOMO Entry"),
            new Reason("no-setup", "No Valid Setup"),
            new Reason("no-plan", "No Trade Plan"),
            new Reason("revenge", "Revenge Trade"),
            new Reason("overtrading", "Overtrading"),
            new Reason("outside-influence", "Swayed Mid-Trade"),
            new Reason("accidental-entry-exit", "Order by Mistake"),
    };

    public static final Reason[] EMOTIONAL_STATE_DEFAULTS = {
            new Reason("neutral", "Neutral"),
            new Reason("patient", "Patient"),
            new Reason("focused", "Focused"),
            new Reason("confident", "Confident"),
            new Reason("frustrated", "Frustrated"),
            new Reason("bored", "Bored"),
            new Reason("greedy", "Greedy"),
            new Reason("revenge", "Revenge"),
            new Reason("anxious", "Anxious"),
            new Reason("fearful", "Fearful"),
    };

    /**
     * A plain holder with no validation, so a key or label can be null; mergedItems skips null
     * keys.
     */
    public static final class Reason {
        public final String key;
        public final String label;

        public Reason(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    public static final class Taxonomy {
        /**
         * revision and stamp are carried through JSON as "rev" and "stamp"; this class only reads
         * and writes them and never increments them.
         */
        public long revision = 0;
        public long stamp = 0;
        public String writer = "pipper";
        /**
         * The constructor seeds an empty mutable list for every key in LIST_KEYS, so fromJson can
         * add to these lists without null checks.
         */
        public final LinkedHashMap<String, List<Reason>> itemsByList = new LinkedHashMap<>();
        public final LinkedHashMap<String, List<String>> tombstonesByList =
                new LinkedHashMap<>();

        public Taxonomy() {
            for (String list : LIST_KEYS) {
                itemsByList.put(list, new ArrayList<>());
                tombstonesByList.put(list, new ArrayList<>());
            }
        }
    }

    /**
     * An unknown or null key gives an empty array; a known key returns the shared defaults array
     * itself.
     */
    public static Reason[] defaultsFor(String listKey) {
        if (MISS_REASONS_KEY.equals(listKey)) return MISS_REASON_DEFAULTS;
        if (EXECUTION_ERRORS_KEY.equals(listKey)) return EXECUTION_ERROR_DEFAULTS;
        if (EMOTIONAL_STATES_KEY.equals(listKey)) return EMOTIONAL_STATE_DEFAULTS;
        return new Reason[0];
    }

    /**
     * A null taxonomy yields the defaults alone. Defaults come first in their own order, minus
     * tombstoned keys. An extra with a default's key replaces that default's label but keeps its
     * position, and new keys are appended. Example: defaults hesitated and froze, tombstone froze,
     * extras (hesitated, "Paused") and (late, "Late") give hesitated labelled "Paused", then late.
     */
    public static List<Reason> mergedItems(Taxonomy taxonomy, String listKey) {
        List<String> tombstones = taxonomy == null
                ? Collections.<String>emptyList()
                : taxonomy.tombstonesByList.getOrDefault(listKey,
                        Collections.<String>emptyList());
        List<Reason> extras = taxonomy == null
                ? Collections.<Reason>emptyList()
                : taxonomy.itemsByList.getOrDefault(listKey,
                        Collections.<Reason>emptyList());
        LinkedHashMap<String, Reason> ordered = new LinkedHashMap<>();
        for (Reason r : defaultsFor(listKey)) {
            if (!tombstones.contains(r.key)) ordered.put(r.key, r);
        }
        for (Reason r : extras) {
            if (r == null || r.key == null) continue;
            // A tombstone beats an extra, so a tombstoned extra is dropped even if it appears
            // after another copy of the same key.
            if (tombstones.contains(r.key)) ordered.remove(r.key);
            else ordered.put(r.key, r);
        }
        return new ArrayList<>(ordered.values());
    }

    /** Resolve a stored reason id to its current label (defaults, builtins, then taxonomy). Falls back to the id itself. */
    public static String labelFor(Taxonomy taxonomy, String listKey, String id) {
        // A null id gives "". Unlike mergedItems, a default's label wins over a taxonomy item with
        // the same key, and tombstones are not checked, so removed ids still resolve to their
        // label.
        if (id == null) return "";
        for (Reason r : defaultsFor(listKey)) {
            if (id.equals(r.key)) return r.label;
        }
        String builtin = BuiltinReasons.builtinLabel(listKey, id);
        if (builtin != null) return builtin;
        if (taxonomy != null) {
            for (Reason r : taxonomy.itemsByList.getOrDefault(listKey,
                    Collections.<Reason>emptyList())) {
                // The first matching extra wins if the same key was added twice.
                if (r != null && id.equals(r.key)) return r.label;
            }
        }
        return id;
    }

    /** Stable key from a label: lowercase [a-z0-9-], max 40 chars. */
    public static String slugify(String label) {
        // Only ASCII letters and digits are kept, and each run of other characters becomes one
        // dash; a leading run adds nothing because the output is still empty. Example: "  Wanted a
        // better price!" becomes "wanted-a-better-price", and "Café" becomes "caf".
        if (label == null) return "item";
        String lower = label.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean lastDash = false;
        // Output stops growing at 40 characters, so a long label is cut and may end in a dash.
        for (int i = 0; i < lower.length() && out.length() < 40; i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
                lastDash = false;
            } else if (!lastDash && out.length() > 0) {
                out.append('-');
                lastDash = true;
            }
        }
        // Trims the trailing dash left by a final separator or by the cut.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '-') {
            out.setLength(out.length() - 1);
        }
        // Input with no letters or digits, such as "!!!", falls back to "item".
        return out.length() == 0 ? "item" : out.toString();
    }

    public static String cleanLabel(String raw) {
        if (raw == null) return "";
        // Carriage returns, line feeds and tabs become spaces, while runs of inner spaces are
        // kept.
        String label = raw.replace('\r', ' ').replace('\n', ' ')
                .replace('\t', ' ').trim();
        // Trimming again after the cut can leave fewer than 48 characters.
        if (label.length() > 48) label = label.substring(0, 48).trim();
        return label;
    }

    /**
     * taxonomy and every Reason in its lists must be non-null. Every key in LIST_KEYS is written,
     * even when empty, in the shape
     * {"format":..,"formatVersion":1,"rev":..,"stamp":..,"writer":..,"lists":{"missReasons":{"added":[{"id":..,"label":..}],"tombstones":[..]},...}}.
     */
    public static String toJson(Taxonomy taxonomy) {
        StringBuilder sb = new StringBuilder(256);
        sb.append('{');
        sb.append("\"format\":").append(TradeJson.quote(FORMAT));
        sb.append(",\"formatVersion\":").append(FORMAT_VERSION);
        sb.append(",\"rev\":").append(taxonomy.revision);
        sb.append(",\"stamp\":").append(taxonomy.stamp);
        sb.append(",\"writer\":").append(TradeJson.quote(taxonomy.writer));
        sb.append(",\"lists\":{");
        for (int i = 0; i < LIST_KEYS.length; i++) {
            String list = LIST_KEYS[i];
            if (i > 0) sb.append(',');
            sb.append(TradeJson.quote(list)).append(":{\"added\":[");
            List<Reason> items = taxonomy.itemsByList.getOrDefault(list,
                    Collections.<Reason>emptyList());
            for (int j = 0; j < items.size(); j++) {
                Reason reason = items.get(j);
                if (j > 0) sb.append(',');
                sb.append("{\"id\":").append(TradeJson.quote(reason.key));
                sb.append(",\"label\":").append(TradeJson.quote(reason.label));
                sb.append('}');
            }
            sb.append("],\"tombstones\":[");
            List<String> tombstones = taxonomy.tombstonesByList.getOrDefault(list,
                    Collections.<String>emptyList());
            for (int j = 0; j < tombstones.size(); j++) {
                if (j > 0) sb.append(',');
                sb.append(TradeJson.quote(tombstones.get(j)));
            }
            sb.append("]}");
        }
        sb.append("}}");
        return sb.toString();
    }

    public static Taxonomy fromJson(String raw) {
        // Null or blank input yields null.
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            Map<String, String> top = TradeJson.parseFields(raw);
            // Only the format field is checked; formatVersion is not read.
            if (!FORMAT.equals(top.get("format"))) return null;
            Taxonomy result = new Taxonomy();
            result.revision = TradeJson.getLong(top, "rev", 0L);
            result.stamp = TradeJson.getLong(top, "stamp", 0L);
            String writer = TradeJson.getString(top, "writer");
            // An empty or missing writer leaves the default value in place.
            if (writer != null && !writer.isEmpty()) result.writer = writer;
            String listsRaw = top.get("lists");
            // A missing or non-object "lists" still returns the metadata, with every list empty.
            if (listsRaw == null || !listsRaw.startsWith("{")) return result;
            Map<String, String> lists = TradeJson.parseFields(listsRaw);
            for (String list : LIST_KEYS) {
                String entry = lists.get(list);
                if (entry == null || !entry.startsWith("{")) continue;
                Map<String, String> fields = TradeJson.parseFields(entry);
                // Never null here, because the constructor seeded every key in LIST_KEYS.
                List<Reason> added = result.itemsByList.get(list);
                for (String item : TradeJson.parseArray(fields.get("added"))) {
                    if (item == null || !item.startsWith("{")) continue;
                    Map<String, String> itemFields = TradeJson.parseFields(item);
                    String id = TradeJson.getString(itemFields, "id");
                    String label = TradeJson.getString(itemFields, "label");
                    // Items without an id are skipped, a missing label falls back to the id, and
                    // duplicate ids are kept as they appear.
                    if (id == null || id.isEmpty()) continue;
                    added.add(new Reason(id, label == null ? id : label));
                }
                List<String> tombstones = result.tombstonesByList.get(list);
                for (String tombstone : TradeJson.parseArray(fields.get("tombstones"))) {
                    // Duplicate and empty tombstones are dropped, and the first occurrence keeps
                    // its place.
                    if (tombstone != null && !tombstone.isEmpty() && !tombstones.contains(tombstone)) {
                        tombstones.add(tombstone);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
