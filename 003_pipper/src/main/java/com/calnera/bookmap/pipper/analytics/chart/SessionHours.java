/*
 * Holds an immutable map from instrument keys to daily Eastern-time trading windows, plus a
 * session mode, and classifies trades as regular-hours or extended-hours. New instances come from
 * defaults(), from parse() of a saved string, or from the with* and withoutWindow copy methods.
 * None of these change an existing instance. stateAt looks up a window by the trade's own symbol
 * key first, then by the preset key from instrumentKeyFor, and reads the trade's sequence as epoch
 * milliseconds in New York time. serialize and parse round-trip a "v1;MODE;key,start,end;..."
 * string with URL-safe Base64 keys. When parsing fails, the instance gets default windows and a
 * non-null error, and that error blocks withOverride and serialize.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.markup2.EnumLookup;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Saved hours and immutable session identity for U.S. equities.
 */
public final class SessionHours {
    /**
     * The two preset keys. parse requires both, and withoutWindow refuses to remove either, so
     * describeFiltered can read their windows without a null check.
     */
    public static final String STOCKS_KEY = "US_STOCKS";
    public static final String FUTURES_KEY = "US_EQUITY_FUTURES";

    public enum SessionMode { ALL, RTH, ETH }
    public enum SessionState { RTH, ETH, UNKNOWN }

    /**
     * A daily window in minutes since midnight, each value in 0..1439 and start different from
     * end. A start later than the end means the window crosses midnight.
     */
    public static final class SessionWindow {
        private final int startMinute, endMinute;
        public SessionWindow(int startMinute, int endMinute) {
            if (startMinute < 0 || startMinute >= 1440 || endMinute < 0 || endMinute >= 1440 || startMinute == endMinute)
                throw new IllegalArgumentException("Enter different start and end times (HH:mm).");
            this.startMinute = startMinute; this.endMinute = endMinute;
        }
        public int getStartMinute() { return startMinute; }
        public int getEndMinute() { return endMinute; }
        public String startLabel() { return formatMinutes(startMinute); }
        public String endLabel() { return formatMinutes(endMinute); }
        /**
         * Example: start 1080 and end 120 give "18:00–02:00 next day ET Mon–Fri".
         */
        public String label() { return startLabel() + "–" + endLabel() + (startMinute > endMinute ? " next day" : "") + " ET Mon–Fri"; }
        boolean isActiveAt(ZonedDateTime time) {
            int value = time.getHour() * 60 + time.getMinute();
            // For a window that crosses midnight, a time is active unless it falls in the gap
            // [end, start). With 18:00–02:00, 01:00 (60) is active and 12:00 (720) is not.
            boolean active = startMinute < endMinute ? value >= startMinute && value < endMinute : !(value < startMinute && value >= endMinute);
            LocalDate day = time.toLocalDate();
            // Minutes after midnight in an overnight window belong to the previous day's session,
            // so the weekday test uses that day. With 18:00–02:00, Saturday 01:00 counts as Friday
            // and is active, while Sunday 20:00 stays Sunday and is not.
            if (startMinute > endMinute && value < endMinute) day = day.minusDays(1);
            return active && day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
        }
    }

    /**
     * Counts custom entries on top of the two presets. withOverride therefore allows up to 130
     * entries, and parse allows up to 132 segments (two header segments plus 130 entries).
     */
    public static final int MAX_OVERRIDES = 128;
    /**
     * Character cap on the serialized form. It is checked both when saving an override and when
     * parsing.
     */
    private static final int MAX_CONFIG_LENGTH = 65536;
    /**
     * Window minutes are read as New York wall-clock time, so daylight-saving shifts follow the
     * zone rules.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

    private final SessionMode mode;
    private final Map<String, SessionWindow> windows;
    private final String error;

    /**
     * A null mode becomes ALL. The map is copied in insertion order and wrapped as unmodifiable,
     * so callers of getWindows cannot change this instance.
     */
    private SessionHours(SessionMode mode, Map<String, SessionWindow> windows, String error) {
        this.mode = mode == null ? SessionMode.ALL : mode;
        this.windows = Collections.unmodifiableMap(new LinkedHashMap<String, SessionWindow>(windows));
        this.error = error;
    }

    public static SessionHours defaults() {
        Map<String, SessionWindow> values = new LinkedHashMap<String, SessionWindow>();
        // 09:30 is 570 minutes and 16:00 is 960. The futures preset ends at 16:15, which is 975.
        values.put(STOCKS_KEY, new SessionWindow(9 * 60 + 30, 16 * 60));
        values.put(FUTURES_KEY, new SessionWindow(9 * 60 + 30, 16 * 60 + 15));
        return new SessionHours(SessionMode.ALL, values, null);
    }

    public SessionMode getMode() { return mode; }
    public Map<String, SessionWindow> getWindows() { return windows; }
    public String getError() { return error; }
    public SessionWindow getWindow(String key) { return windows.get(key); }

    /**
     * The error carries over, so an instance from a failed parse keeps refusing overrides and
     * serialization.
     */
    public SessionHours withMode(SessionMode updated) { return new SessionHours(updated, windows, error); }

    /**
     * Adds or replaces a window and returns a new instance; on any rejection it throws and this
     * instance stays as it was. A key must be non-empty, at most 512 chars and encodable as UTF-8,
     * so the Base64 round trip in serialize/parse returns the same key. Replacing an existing key,
     * including a preset, does not count toward the limit. Bad times fail in parseMinutes.
     */
    public SessionHours withOverride(String key, String start, String end) {
        if (error != null) throw new IllegalArgumentException(error);
        if (key == null || key.isEmpty() || key.length() > 512 || !StandardCharsets.UTF_8.newEncoder().canEncode(key))
            throw new IllegalArgumentException("Choose a supported target.");
        Map<String, SessionWindow> values = new LinkedHashMap<String, SessionWindow>(windows);
        if (!values.containsKey(key) && values.size() >= MAX_OVERRIDES + 2)
            throw new IllegalArgumentException("At most 128 instrument overrides are supported.");
        values.put(key, new SessionWindow(parseMinutes(start), parseMinutes(end)));
        SessionHours updated = new SessionHours(mode, values, null);
        // Builds the full serialized string to measure it; this works because the new instance has
        // no error.
        if (updated.serialize().length() > MAX_CONFIG_LENGTH)
            throw new IllegalArgumentException("Session overrides exceed the saved configuration limit; existing hours retained.");
        return updated;
    }

    /**
     * Preset keys return this unchanged, and an absent key returns an equal copy. Any error
     * carries over.
     */
    public SessionHours withoutWindow(String key) {
        if (STOCKS_KEY.equals(key) || FUTURES_KEY.equals(key)) return this;
        Map<String, SessionWindow> values = new LinkedHashMap<String, SessionWindow>(windows);
        values.remove(key);
        return new SessionHours(mode, values, error);
    }

    /**
     * A missing trade, a non-positive sequence or a parse error gives UNKNOWN. An exact window for
     * the symbol wins over the preset found through instrumentKeyFor.
     */
    public SessionState stateAt(TransactionFilter.Trade trade) {
        if (trade == null || trade.getSequence() <= 0 || error != null) return SessionState.UNKNOWN;
        SessionWindow window = windows.get(trade.getSymbol());
        if (window == null) window = windows.get(instrumentKeyFor(trade.getSymbol(), trade.getCategory()));
        if (window == null) return SessionState.UNKNOWN;
        // Time conversion failures map to UNKNOWN instead of propagating to the caller.
        try {
            return window.isActiveAt(Instant.ofEpochMilli(trade.getSequence()).atZone(NEW_YORK_ZONE))
                    ? SessionState.RTH : SessionState.ETH;
        } catch (DateTimeException ex) {
            return SessionState.UNKNOWN;
        } catch (ArithmeticException ex) { return SessionState.UNKNOWN; }
    }

    /**
     * ALL accepts every trade, including UNKNOWN ones. Otherwise the enum names are compared,
     * because SessionMode and SessionState share the RTH and ETH names; UNKNOWN never matches a
     * mode.
     */
    public boolean appliesTo(TransactionFilter.Trade trade) {
        return mode == SessionMode.ALL || stateAt(trade).name().equals(mode.name());
    }
    /**
     * Both tests compare against the category after SymbolCatalog.normalizeCategory.
     * "family|FUTURE|NQ" maps to the futures preset, and "feed|AAPL|NASDAQ" maps to the stocks
     * preset. Anything else returns null.
     */
    public static String instrumentKeyFor(String symbolKey, String category) {
        if (symbolKey == null) return null;
        if ("FUTURE".equals(SymbolCatalog.normalizeCategory(category)))
            for (String root : new String[] { "ES", "MES", "NQ", "MNQ" })
                if (symbolKey.equals("family|FUTURE|" + root)) return FUTURES_KEY;
        if ("STOCK".equals(SymbolCatalog.normalizeCategory(category))) {
            // The -1 limit keeps trailing empty parts, so "feed|X|NYSE|" has four parts and still
            // matches.
            String[] parts = symbolKey.split("\\|", -1);
            if ((parts.length == 3 || parts.length == 4) && "feed".equals(parts[0])
                    && ("NASDAQ".equals(parts[2]) || "NYSE".equals(parts[2]))) return STOCKS_KEY;
        }
        return null;
    }

    public String describe() { return describeFiltered(Collections.<String>emptySet()); }

    /**
     * A null or empty key collection shows every custom window. index counts all custom entries,
     * filtered or not, so an "instrument N" label keeps the same number under any filter.
     */
    public String describeFiltered(Collection<String> keys) {
        if (error != null) return "Session " + mode + " · " + error;
        StringBuilder text = new StringBuilder("Session ").append(mode)
            .append(" · U.S. stocks ").append(windows.get(STOCKS_KEY).label())
            .append(" · ES/MES/NQ/MNQ ").append(windows.get(FUTURES_KEY).label());
        int shown = 0, hidden = 0; int index = 0;
        for (Map.Entry<String, SessionWindow> entry : windows.entrySet()) {
            if (STOCKS_KEY.equals(entry.getKey()) || FUTURES_KEY.equals(entry.getKey())) continue;
            index++;
            if (keys != null && !keys.isEmpty() && !keys.contains(entry.getKey())) continue;
            // The first three matching custom windows are written out; the rest are only counted
            // for the trailing note.
            if (shown++ >= 3) { hidden++; continue; }
            String name = displayName(entry.getKey());
            // Display names longer than 48 chars are replaced by the positional label.
            text.append(" · Custom ").append(name.length() > 48 ? "instrument " + index : name)
                .append(' ').append(entry.getValue().label());
        }
        if (hidden > 0) text.append(" · ").append(hidden).append(" more custom windows (Session hours)");
        return text.toString();
    }

    /**
     * "family|FUTURE|ES" becomes "ES" and "feed|AAPL|NASDAQ" becomes "AAPL / NASDAQ". Other keys
     * are returned unchanged.
     */
    public static String displayName(String key) {
        if (key == null) return "Unknown";
        String[] parts = key.split("\\|", -1);
        if (parts.length == 3 && "family".equals(parts[0])) return parts[2];
        if (parts.length >= 3 && "feed".equals(parts[0])) return parts[1] + " / " + parts[2];
        return key;
    }

    /**
     * Lists only windows whose keys are in the collection, so a null collection falls through to
     * the "No configured hours" text. Presets get fixed names, custom windows get their position
     * among custom entries, and the " ET Mon–Fri" suffix is added once at the end.
     */
    public String summarize(Collection<String> keys) {
        if (mode == SessionMode.ALL) return "All sessions" + (error == null ? "" : " · Saved hours unavailable (Session hours)");
        if (error != null) return "Saved hours unavailable (Session hours)";
        StringBuilder text = new StringBuilder();
        int index = 0, shown = 0, hidden = 0;
        for (Map.Entry<String, SessionWindow> entry : windows.entrySet()) {
            boolean preset = STOCKS_KEY.equals(entry.getKey()) || FUTURES_KEY.equals(entry.getKey());
            if (!preset) index++;
            if (keys == null || !keys.contains(entry.getKey())) continue;
            if (shown++ >= 3) { hidden++; continue; }
            if (text.length() > 0) text.append(" · ");
            text.append(STOCKS_KEY.equals(entry.getKey()) ? "U.S. stocks"
                : FUTURES_KEY.equals(entry.getKey()) ? "ES/MES/NQ/MNQ" : "Custom instrument " + index)
                .append(' ').append(entry.getValue().startLabel()).append('–')
                .append(entry.getValue().endLabel());
            if (entry.getValue().startMinute > entry.getValue().endMinute) text.append(" next day");
        }
        if (text.length() == 0) return "No configured hours for current instruments";
        text.append(" ET Mon–Fri");
        if (hidden > 0) text.append(" · ").append(hidden).append(" more custom windows (Session hours)");
        return text.toString();
    }

    /**
     * Writes "v1;MODE" followed by one ";<Base64 key>,start,end" segment per window in map order.
     * The defaults therefore end with the segments ",570,960" and ",570,975".
     */
    public String serialize() {
        if (error != null) throw new IllegalStateException(error);
        StringBuilder text = new StringBuilder("v1;").append(mode.name());
        for (Map.Entry<String, SessionWindow> entry : windows.entrySet()) {
            text.append(';')
                .append(Base64.getUrlEncoder().withoutPadding().encodeToString(entry.getKey().getBytes(StandardCharsets.UTF_8)))
                .append(',').append(entry.getValue().startMinute).append(',').append(entry.getValue().endMinute);
        }
        return text.toString();
    }
    public static String nullToEmpty(String value) { return value == null ? "" : value; }

    /**
     * Null or empty input gives plain defaults with no error. Any IllegalArgumentException gives
     * the error instance with mode ALL; that includes bad numbers, bad Base64 and out-of-range
     * windows.
     */
    public static SessionHours parse(String value) {
        if (value == null || value.isEmpty()) return defaults();
        try {
            if (value.length() > MAX_CONFIG_LENGTH) throw new IllegalArgumentException();
            String[] parts = value.split(";", -1);
            // The minimum of four segments is the header plus the two presets.
            if (parts.length < 4 || parts.length > MAX_OVERRIDES + 4 || !"v1".equals(parts[0]))
                throw new IllegalArgumentException();
            SessionMode parsedMode = EnumLookup.find(SessionMode.values(), parts[1], null);
            if (parsedMode == null) throw new IllegalArgumentException();
            Map<String, SessionWindow> values = new LinkedHashMap<String, SessionWindow>();
            for (int i = 2; i < parts.length; i++) {
                String[] item = parts[i].split(",", -1);
                if (item.length != 3) throw new IllegalArgumentException();
                String key = new String(Base64.getUrlDecoder().decode(item[0]), StandardCharsets.UTF_8);
                // Duplicate keys are rejected rather than letting the later entry overwrite the
                // earlier one.
                if (key.isEmpty() || key.length() > 512 || values.containsKey(key)) throw new IllegalArgumentException();
                values.put(key, new SessionWindow(Integer.parseInt(item[1]), Integer.parseInt(item[2])));
            }
            if (!values.containsKey(STOCKS_KEY) || !values.containsKey(FUTURES_KEY)) throw new IllegalArgumentException();
            return new SessionHours(parsedMode, values, null);
        } catch (IllegalArgumentException ignored) {
            return new SessionHours(SessionMode.ALL, defaults().windows,
                "Saved session settings unavailable; original settings retained");
        }
    }

    /**
     * Accepts only two-digit 00:00–23:59, so "9:30" is rejected. "23:59" gives 23*60+59 = 1439.
     */
    public static int parseMinutes(String value) {
        if (value == null || !value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))
            throw new IllegalArgumentException("Use 24-hour HH:mm, for example 09:30.");
        return Integer.parseInt(value.substring(0, 2)) * 60 + Integer.parseInt(value.substring(3));
    }
    /**
     * 975 becomes "16:15". The ROOT locale keeps the digits ASCII.
     */
    private static String formatMinutes(int minutes) { return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60); }
}
