package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.review.TradeSummary;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text handling for trade tags and timed notes: encoding and decoding the tag
 * summary, building and editing note lines, and tag/note filtering.
 * {@link TradeTags} builds on this.
 */
public final class TagCodec {

    /** User-facing copy for the tagging UI. */
    public static final String TAG_MOMENT_LABEL = "Tag this moment";
    public static final String EMOTION_LABEL = "Emotional state";
    public static final String EXECUTION_ERRORS_LABEL = "Execution errors";
    public static final String NOTE_LABEL = "Note (saved with time and price)";
    public static final String QUICK_TAGS_TITLE = "Quick tags during a trade";
    public static final String TAG_MOMENT_HELP =
            "Show the Tag this moment button on the HUD and the tag badge on the icon. "
                    + "Tagging in Review always works.";
    public static final String DELETE_ENTRY_PROMPT =
            "Delete this entry? Its time and price are removed too.";
    public static final String ADDED_AFTER_TRADE = "Added after the trade.";

    /** Hard cap on tag entries carried per trade. */
    public static final int MAX_TAGS = 64;

    /** Hard cap on a single tag label, in characters (not bytes). */
    public static final int MAX_TAG_LABEL_LENGTH = 80;

    /** Hard cap on a note, in characters (not bytes). */
    public static final int MAX_NOTE_LENGTH = 500;

    /** Kind of tag: the entry half of a trade. */
    public static final char ENTRY_KIND = 'E';

    /** Kind of tag: the exit half of a trade. */
    public static final char EXIT_KIND = 'X';

    /**
     * Times are always shown in New York time with an " ET" suffix. NOTE_LINE_PATTERN expects
     * exactly "HH:mm ET", so changing this format stops saved lines from being read back.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm", Locale.US);

    /** Unicode minus used in change spans. */
    public static final char MINUS_SIGN = '\u2212';

    /** What a price change frames itself against: the entry it compares to. */
    public static final String AT_ENTRY = "at entry";
    /**
     * AT_ENTRY and this suffix must stay in step with NOTE_LINE_PATTERN, which matches these exact
     * texts when it reads a change clause back.
     */
    public static final String PT_FROM_ENTRY = " pt from entry";

    /**
     * Matches the note lines {@link #buildNoteLine} builds, so the time, price,
     * change, and note can be read back out of a saved line. Group 4 is the
     * note text itself.
     */
    private static final Pattern NOTE_LINE_PATTERN = Pattern.compile(
            "^(\\d{2}:\\d{2} ET)(?: at (-?[0-9][0-9.,]*))?"
                    + "(?:, ((?:[+\u2212-][0-9][0-9.,]* pt from entry)|at entry))?: (.*)$");

    private TagCodec() {
    }

    /**
     * Encodes only the tags whose labels are still in the visible tag lists,
     * keeping the latest entry per kind and label.
     *
     * @param tags       tag entries to encode; null/empty returns null
     * @param entryTags  the comma-separated entry tag list the badge shows;
     *                   an entry only survives when its label is still here
     * @param exitTags   the comma-separated exit tag list, same rule
     * @return the encoded summary, or null when nothing visible remains
     */
    public static String encodeVisibleTags(List<TagEntry> tags, String entryTags,
                                           String exitTags) {
        // Null or empty input gives null rather than a bare "v1", so an empty summary is stored as
        // absent.
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        List<String> shownEntry = splitTags(entryTags);
        List<String> shownExit = splitTags(exitTags);
        LinkedHashMap<String, TagEntry> visible = new LinkedHashMap<>();
        for (TagEntry tag : tags) {
            // Entries with no label are skipped because they cannot match any shown list.
            if (tag == null || tag.label.isEmpty()) {
                continue;
            }
            // Any kind other than EXIT_KIND is checked against the entry list.
            List<String> shown = tag.kind == EXIT_KIND ? shownExit : shownEntry;
            if (!shown.contains(tag.label)) {
                continue;
            }
            // The key holds both kind and label, so the same label can survive once on each side.
            String key = tag.kind + "|" + tag.label;
            // Removing before putting moves a repeated key to the end, because a plain put would
            // keep its first position. The map order is then the order of each key's latest entry,
            // and that entry's time and price win.
            visible.remove(key);
            visible.put(key, tag);
        }
        if (visible.isEmpty()) {
            return null;
        }
        List<TagEntry> kept = new ArrayList<>(visible.values());
        // Over the cap, only the newest MAX_TAGS entries in that order are kept.
        if (kept.size() > MAX_TAGS) {
            kept = kept.subList(kept.size() - MAX_TAGS, kept.size());
        }
        // The format is "v1" followed by one ";kind|label|time|price" record per entry, for
        // example "v1;E|Late+entry|1000|648.25". Labels are URL-encoded so a '|' or ';' inside a
        // label cannot split a record, and a space becomes '+'. A non-finite price is written as
        // an empty field.
        StringBuilder out = new StringBuilder("v1");
        for (TagEntry entry : kept) {
            out.append(';').append(entry.kind)
                    .append('|').append(urlEncode(entry.label))
                    .append('|').append(entry.time)
                    .append('|').append(Double.isFinite(entry.price)
                            ? Double.toString(entry.price) : "");
        }
        return out.toString();
    }

    /** Encodes tag entries into the persisted record format, or null when empty. */
    public static String encodeTags(List<TagEntry> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder("v1");
        // Unlike encodeVisibleTags, this neither removes duplicates nor checks the shown lists. It
        // only keeps the last MAX_TAGS entries in list order.
        List<TagEntry> kept = tags.size() > MAX_TAGS
                ? tags.subList(tags.size() - MAX_TAGS, tags.size())
                : tags;
        for (TagEntry entry : kept) {
            out.append(';')
                    .append(entry.kind)
                    .append('|').append(urlEncode(entry.label))
                    .append('|').append(entry.time)
                    .append('|').append(Double.isFinite(entry.price)
                            ? Double.toString(entry.price) : "");
        }
        return out.toString();
    }

    /** Decodes the persisted record format; a malformed entry never breaks the rest. */
    public static List<TagEntry> decodeTags(String encoded) {
        List<TagEntry> tags = new ArrayList<>();
        // Anything without the "v1" prefix decodes to an empty list, never an error.
        if (encoded == null || !encoded.startsWith("v1")) {
            return tags;
        }
        // The leading "v1" becomes the first record and is dropped by the field check below.
        for (String record : encoded.split(";")) {
            // Decoding stops at MAX_TAGS, so the first records of an oversized summary are kept,
            // whereas both encoders keep the last.
            if (tags.size() >= MAX_TAGS) {
                break;
            }
            // Limit -1 keeps a trailing empty price field, so "E|x|1|" still has four fields.
            String[] fields = record.split("\\|", -1);
            if (fields.length < 4 || fields[0].length() != 1
                    || (fields[0].charAt(0) != ENTRY_KIND && fields[0].charAt(0) != EXIT_KIND)) {
                continue;
            }
            // urlDecode returns null on a malformed escape, and such a record is skipped without
            // failing the rest.
            String label = urlDecode(fields[1]);
            if (label == null || label.trim().isEmpty()) {
                continue;
            }
            long time;
            try {
                time = Long.parseLong(fields[2]);
            } catch (NumberFormatException ex) {
                continue;
            }
            // An empty, unparseable or non-finite price all become NaN, so "Infinity" in a record
            // reads as no price.
            double price = Double.NaN;
            if (!fields[3].isEmpty()) {
                try {
                    price = Double.parseDouble(fields[3]);
                } catch (NumberFormatException ignored) {
                    price = Double.NaN;
                }
            }
            tags.add(new TagEntry(fields[0].charAt(0), label.trim(), time,
                    Double.isFinite(price) ? price : Double.NaN));
        }
        return tags;
    }

    /** Returns the most recently added matching entry, or null. */
    public static TagEntry findTag(List<TagEntry> tags, char kind,
                                   String label) {
        // The whole list is scanned and the last match kept, so with duplicates the newest entry
        // wins.
        TagEntry found = null;
        if (tags == null || label == null) {
            return null;
        }
        for (TagEntry entry : tags) {
            if (entry.kind == kind && entry.label.equals(label)) {
                found = entry;
            }
        }
        return found;
    }

    /**
     * Builds the framing line for a tag chosen during the trade, or the
     * default for a manual addition.
     *
     * @param entry the captured entry, or null when manually added
     * @param tick  instrument tick size, for the price formatting
     * @return the picked-during-trade line
     */
    public static String describePick(TagEntry entry, double tick) {
        if (entry == null) {
            return ADDED_AFTER_TRADE;
        }
        // For example, "Picked during the trade at 10:22 ET, price 648.25." when the price formats
        // as 648.25. The price clause is left out when the price is NaN.
        return "Picked during the trade at " + formatTime(entry.time)
                + (Double.isFinite(entry.price)
                ? ", price " + formatPrice(entry.price, tick) : "") + ".";
    }

    /** "HH:mm ET" in New York time. */
    public static String formatTime(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(NEW_YORK_ZONE).format(TIME_FORMAT) + " ET";
    }

    /**
     * Formats a timestamped note line: {@code "10:22 ET at 648.25: ..."}.
     * Price is omitted when not finite (e.g. a manual add with no captured price).
     * No change clause is added; {@link #buildNoteLine} adds one when given a base price.
     */
    public static String formatNoteLine(long epochMillis, double price, double tick, String note) {
        // NaN base → no change reference: a standalone note only records the price captured with it.
        return buildNoteLine(epochMillis, price, Double.NaN, true, tick, note);
    }

    /**
     * Renders a stored timed note: {@code <time> at <price>[, <change>]: <text>}. The change is
     * the move from {@code basePrice} (the entry) toward the trade's profit, with direction
     * (+ favor / − against) derived from {@code isLong}; a zero move reads as "at entry". When the
     * move can't be computed (no base or no captured price) the price alone is shown
     * ({@link #priceChangeText}).
     *
     * @param epochMillis captured time
     * @param price       captured price (NaN omits the price)
     * @param basePrice   the entry price (NaN omits the change)
     * @param isLong      true for a long entry — favor means price rose
     * @param tick        price tick for formatting
     * @param text        the note; null/blank returns null (nothing to save)
     */
    public static String buildNoteLine(long epochMillis, double price, double basePrice,
                                       boolean isLong, double tick, String text) {
        // Newlines become spaces first, so a note always stays on one line and parseNoteLines can
        // find it again.
        String note = normalizeText(text);
        if (note.isEmpty()) {
            return null;
        }
        // A change is computed only when a price was captured; a base price alone adds nothing.
        String change = Double.isFinite(price)
                ? priceChangeText(price, basePrice, isLong, tick)
                : null;
        // Truncation applies to the note text only. The time, price and change prefix are not
        // counted in MAX_NOTE_LENGTH.
        return formatTime(epochMillis)
                + (Double.isFinite(price) ? " at " + formatPrice(price, tick) : "")
                + (change == null ? "" : ", " + change)
                + ": " + truncate(note, MAX_NOTE_LENGTH);
    }

    /**
     * The change from the base price toward the trade's profit:
     * {@code "+0.25 pt from entry"} (favor), {@code "−0.25 pt from entry"} (against),
     * or {@code "at entry"} for a zero move.
     *
     * @return the change span, or null when either price is not finite or
     *         the base price is not positive
     */
    public static String priceChangeText(double price, double basePrice, boolean isLong,
                                         double tick) {
        // A base price of zero or below is treated as no entry price.
        if (!Double.isFinite(price) || !Double.isFinite(basePrice) || basePrice <= 0) {
            return null;
        }
        // The sign flips for a short, so a positive move always means in the trade's favor. For
        // example, a short from 648.00 with price 647.50 gives (647.50 - 648.00) * -1 = +0.50.
        double move = (price - basePrice) * (isLong ? 1 : -1);
        String span = formatPrice(Math.abs(move), tick);
        // A move that formats to all zeros, such as "0" or "0.00", also counts as no move, so a
        // sub-tick difference never reads "+0.00 pt from entry".
        if (Math.abs(move) < 1e-9 || span.matches("0[.,]?0*")) {
            return AT_ENTRY;
        }
        // A loss gets the Unicode minus. NOTE_LINE_PATTERN also accepts a plain hyphen, so text
        // passed through fallbackMinus still parses.
        return (move > 0 ? "+" : String.valueOf(MINUS_SIGN)) + span + PT_FROM_ENTRY;
    }

    /**
     * Swaps the Unicode minus for a hyphen when the font cannot draw it;
     * otherwise returns the text unchanged.
     */
    public static String fallbackMinus(String text, java.awt.Font font) {
        // The input comes back as is when it holds no Unicode minus or the font can draw one.
        if (text == null || font == null || (text.indexOf(MINUS_SIGN) < 0)
                || font.canDisplay(MINUS_SIGN)) {
            return text;
        }
        return text.replace(MINUS_SIGN, '-');
    }

    /**
     * Joins trade notes into one newline-separated string (empty entries skipped).
     *
     * @param base   optional trailing block, appended after the joined lines when not blank
     * @param joined each trade note as its own output line; null/empty skipped
     * @return the joined text, or {@code base} when nothing was joined
     */
    public static String joinNotes(String base, List<String> joined) {
        // Joined lines come first and base comes last. Empty lines are dropped, but
        // whitespace-only lines are kept.
        StringBuilder builder = new StringBuilder();
        if (joined != null) {
            for (String line : joined) {
                if (line == null || line.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
        }
        if (base != null && !base.trim().isEmpty()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(base);
        }
        // When nothing was appended, base itself comes back, including null or a blank string.
        return builder.length() == 0 ? base : builder.toString();
    }

    /**
     * Appends a note on its own line under any existing notes.
     *
     * @param existing the current notes; may be null/blank
     * @param note     the note to append; truncated to {@link #MAX_NOTE_LENGTH}
     * @return the combined text, or {@code existing} unchanged when {@code note} is blank
     */
    public static String appendNote(String existing, String note) {
        // The note is flattened to one line before the length cap is applied.
        String clean = truncate(normalizeText(note), MAX_NOTE_LENGTH);
        if (clean.isEmpty()) {
            return existing;
        }
        if (existing == null || existing.isEmpty()) {
            return clean;
        }
        // A newline is added only when existing does not already end in one, so no blank line is
        // inserted.
        return existing + (existing.endsWith("\n") ? "" : "\n") + clean;
    }

    /**
     * Pulls note lines apart into their stored parts. Lines that are not
     * timed note lines are skipped.
     *
     * @param notes the trade's notes, one per line
     * @return the note lines in order, each carrying its line index
     */
    public static List<NoteLine> parseNoteLines(String notes) {
        List<NoteLine> lines = new ArrayList<>();
        if (notes == null) {
            return lines;
        }
        // Limit -1 keeps trailing empty lines, so these indexes match the split used by
        // replaceNoteLine and removeNoteLine.
        String[] raw = notes.split("\n", -1);
        for (int i = 0; i < raw.length; i++) {
            Matcher m = NOTE_LINE_PATTERN.matcher(raw[i]);
            if (m.matches()) {
                // Groups 2 and 3 are null when the line had no price or no change clause.
                lines.add(new NoteLine(i, m.group(1), m.group(2), m.group(3), m.group(4)));
            }
        }
        return lines;
    }

    /**
     * Rewrites one line's note text, keeping its time, price, and change
     * prefix. Refuses anything that is not a parseable note line at the index.
     *
     * @param notes     the trade's notes, one per line
     * @param lineIndex the line to rewrite
     * @param newText   the replacement text; truncated; blank leaves notes unchanged
     * @return the updated notes, or {@code notes} unchanged when the index does not
     *         hold a note line or the text is blank
     */
    public static String replaceNoteLine(String notes, int lineIndex, String newText) {
        // A blank replacement is rejected before the index is even checked.
        String clean = truncate(normalizeText(newText), MAX_NOTE_LENGTH);
        if (notes == null || clean.isEmpty()) {
            return notes;
        }
        String[] raw = notes.split("\n", -1);
        if (lineIndex < 0 || lineIndex >= raw.length) {
            return notes;
        }
        Matcher m = NOTE_LINE_PATTERN.matcher(raw[lineIndex]);
        if (!m.matches()) {
            return notes;
        }
        // m.start(4) is just after ": ", so time, price, change and separator are kept verbatim
        // and only the text changes.
        raw[lineIndex] = raw[lineIndex].substring(0, m.start(4)) + clean;
        return String.join("\n", raw);
    }

    /**
     * Removes one note line. Returns null when nothing remains.
     *
     * @param notes     the trade's notes, one per line
     * @param lineIndex the line to remove
     * @return the remaining notes (null when empty), or {@code notes} unchanged
     *         when the index is out of range or does not hold a note line
     */
    public static String removeNoteLine(String notes, int lineIndex) {
        if (notes == null) {
            return null;
        }
        // This uses the same split as parseNoteLines, so a NoteLine.index can be passed straight
        // here.
        List<String> lines = new ArrayList<>(java.util.Arrays.asList(notes.split("\n", -1)));
        if (lineIndex < 0 || lineIndex >= lines.size()) {
            return notes;
        }
        if (!NOTE_LINE_PATTERN.matcher(lines.get(lineIndex)).matches()) {
            return notes;
        }
        lines.remove(lineIndex);
        String joined = String.join("\n", lines);
        // Whitespace-only leftovers count as empty and give null.
        return joined.trim().isEmpty() ? null : joined;
    }

    /**
     * AND filter matching: a trade matches when it carries every selected tag
     * (within its visible entry/exit list) and every selected note substring.
     *
     * @param entryTags entry tag list as shown in Review; may be null
     * @param exitTags  exit tag list as shown in Review; may be null
     * @param notes     the trade notes; may be null
     * @param filter    the selection; null or empty matches everything
     * @return true when every selected tag and note is present
     */
    public static boolean matchesFilter(String entryTags, String exitTags, String notes,
                                        TradeTags filter) {
        if (filter == null) {
            return true;
        }
        List<String> entry = splitTags(entryTags);
        List<String> exit = splitTags(exitTags);
        // Each selected tag must appear on its own side's shown list. Labels are compared exactly
        // against the trimmed list entries.
        for (TagEntry tag : filter.tags) {
            List<String> visibleList = tag.kind == EXIT_KIND ? exit : entry;
            if (!visibleList.contains(tag.label)) {
                return false;
            }
        }
        // Note filters are case-sensitive substring matches against the whole notes text. With
        // null notes, any note filter fails.
        for (String noteFilter : filter.notes) {
            if (notes == null || !notes.contains(noteFilter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nonblank lines of a text: splits on newlines and drops whitespace-only
     * lines, keeping the order.
     *
     * @param text the text; may be null
     * @return the nonblank lines in order
     */
    public static List<String> nonBlankLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        for (String line : text.split("\n", -1)) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Rewrites the I-th (0-based) nonblank line. A note line keeps its time,
     * price, and change prefix ({@link #replaceNoteLine}); any other line is
     * replaced whole. A blank replacement leaves the notes unchanged.
     *
     * @param notes    the trade's notes, one per line
     * @param lineIdx  0-based nonblank-line index
     * @param newText  the replacement text
     * @return the updated notes, or {@code notes} unchanged when the index is
     *         out of range or the replacement is blank
     */
    public static String replaceNoteAt(String notes, int lineIdx, String newText) {
        // lineIdx counts only nonblank lines, as nonBlankLines returns them, and is mapped to a
        // raw line index first.
        int rawIndex = noteLineIndex(notes, lineIdx);
        if (rawIndex < 0) {
            return notes;
        }
        // A timed note line keeps its prefix, and replaceNoteLine repeats the blank check.
        if (NOTE_LINE_PATTERN.matcher(notes.split("\n", -1)[rawIndex]).matches()) {
            return replaceNoteLine(notes, rawIndex, newText);
        }
        // Any other line is replaced whole by the cleaned text.
        String clean = truncate(normalizeText(newText), MAX_NOTE_LENGTH);
        if (clean.isEmpty()) {
            return notes;
        }
        String[] raw = notes.split("\n", -1);
        raw[rawIndex] = clean;
        return String.join("\n", raw);
    }

    /**
     * Removes the I-th (0-based) NONBLANK line. Returns null when the notes
     * empty out entirely.
     */
    public static String removeNoteAt(String notes, int lineIdx) {
        // Unlike removeNoteLine, any nonblank line can be removed here, whether it is timed or
        // not.
        int rawIndex = noteLineIndex(notes, lineIdx);
        if (rawIndex < 0) {
            return notes;
        }
        List<String> lines = new ArrayList<>(java.util.Arrays.asList(notes.split("\n", -1)));
        lines.remove(rawIndex);
        String joined = String.join("\n", lines);
        return joined.trim().isEmpty() ? null : joined;
    }

    /** Maps a nonblank-line index to the raw line index, or -1 when out of range. */
    private static int noteLineIndex(String notes, int lineIdx) {
        if (notes == null || lineIdx < 0) {
            return -1;
        }
        // For example, "a\n \nb" with lineIdx 1 skips the blank middle line and returns raw index
        // 2.
        String[] raw = notes.split("\n", -1);
        int nonBlank = 0;
        for (int i = 0; i < raw.length; i++) {
            if (raw[i].trim().isEmpty()) {
                continue;
            }
            if (nonBlank == lineIdx) {
                return i;
            }
            nonBlank++;
        }
        return -1;
    }

    static List<String> splitTags(String commaSeparated) {
        List<String> out = new ArrayList<>();
        if (commaSeparated == null) {
            return out;
        }
        // Parts are trimmed and empty ones dropped, so " A, ,B " gives [A, B].
        for (String part : commaSeparated.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    static String formatPrice(double price, double tick) {
        return TradeSummary.formatPrice(price, tick);
    }

    static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        // Carriage returns and newlines become spaces, then the ends are trimmed.
        return text.replace('\r', ' ').replace('\n', ' ').trim();
    }

    static String truncate(String text, int maxLength) {
        String value = text == null ? "" : text.trim();
        if (value.length() <= maxLength) {
            return value;
        }
        // When the cut would end on a high surrogate, one more char is dropped so a surrogate pair
        // is never split. The result is then maxLength - 1 chars.
        int cut = maxLength;
        if (Character.isHighSurrogate(value.charAt(cut - 1))) {
            cut--;
        }
        return value.substring(0, cut);
    }

    private static String urlEncode(String value) {
        try {
            // Every Java platform supports UTF-8, so this checked exception does not occur in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String urlDecode(String value) {
        try {
            // Every exception, including IllegalArgumentException from a bad "%" escape, maps to
            // null so decodeTags can skip the record.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /** One note line broken into its stored parts. */
    public static final class NoteLine {

        /** The line's index in the notes; the replace/remove key. */
        public final int index;

        /** The stored time, e.g. {@code "10:22 ET"}. */
        public final String time;

        /** The stored price, or null when the note had none. */
        public final String price;

        /**
         * The change clause: {@code "+0.25 pt from entry"},
         * {@code "−0.25 pt from entry"}, or {@code "at entry"}; null when
         * the note carried no change.
         */
        public final String change;

        /** The note text — the editable part. */
        public final String note;

        NoteLine(int index, String time, String price, String change, String note) {
            this.index = index;
            this.time = time;
            this.price = price;
            this.change = change;
            this.note = note;
        }

        /** The line as it reads in the notes, minus the note text. */
        public String displayText() {
            // This rebuilds the prefix from the parsed groups. It equals the stored line's prefix
            // without the ": " separator.
            return (price == null ? time : time + " at " + price)
                    + (change == null ? "" : ", " + change);
        }
    }

    /** One tag selection entry: a label plus the moment it was chosen. */
    public static final class TagEntry {

        /** {@link TagCodec#ENTRY_KIND} or {@link TagCodec#EXIT_KIND}. */
        public final char kind;

        /** The trimmed label, at most {@link TagCodec#MAX_TAG_LABEL_LENGTH} characters. */
        public final String label;

        /** Epoch millis when the tag entry was added. */
        public final long time;

        /** Instrument price when captured, NaN otherwise. */
        public final double price;

        public TagEntry(char kind, String label, long time, double price) {
            // Any kind other than EXIT_KIND is stored as ENTRY_KIND.
            this.kind = kind == EXIT_KIND ? EXIT_KIND : ENTRY_KIND;
            // Labels are trimmed and capped here, so every entry keeps to MAX_TAG_LABEL_LENGTH
            // whichever path built it.
            this.label = truncate(label, MAX_TAG_LABEL_LENGTH);
            this.time = time;
            this.price = price;
        }
    }
}
