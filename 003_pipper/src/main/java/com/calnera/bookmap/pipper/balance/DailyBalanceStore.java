/*
 * Keeps one starting-balance record per New York calendar day and account in a JSON-lines file
 * that is only appended to, and answers lookups from an in-memory snapshot of that file.
 * recordBalance filters and deduplicates a sighting, then hands it to a daemon thread that calls
 * writeEntry, which rereads the file under LOCK, skips duplicates and full files, and appends one
 * line. loadSnapshot reparses the file only when its size or modification time changed, and pairs
 * the parsed map with a copy of the id-to-name table built by accountId.
 * Snapshot.getStartingBalance turns an id back into a name and prefers the previous day's balance
 * over the first one seen.
 */
package com.calnera.bookmap.pipper.balance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class DailyBalanceStore {
    public static final Path DEFAULT_PATH = Paths.get(System.getProperty("user.home"), ".pipper", "daily-start-balances.jsonl");
    /**
     * Static, so every instance in this JVM shares it; loadSnapshot and writeEntry both hold it,
     * and the cache fields fileSize, fileModified, snapshot and balances are touched only under
     * it.
     */
    public static final Object LOCK = new Object();
    /**
     * Caps both the number of entries parsed from the file and the count at which writeEntry stops
     * appending.
     */
    static final int MAX_ENTRIES = 20_000;
    /**
     * Lines longer than this, counted before trimming, are ignored when parsing.
     */
    static final int MAX_LINE_LENGTH = 512;
    static final int MAX_ACCOUNT_LENGTH = 128;
    /**
     * Both the most bytes readLines reads and the file size at which writeEntry stops appending.
     */
    static final long MAX_FILE_BYTES = 10_240_000L;
    /**
     * Decides where each day starts and ends, so the day in every key is a New York date, not a
     * UTC one.
     */
    static final ZoneId ZONE = ZoneId.of("America/New_York");
    private final Path file;
    private final Consumer<String> reporter;
    /**
     * Keys of the form date|account already handed to a saver thread in this process; cleared when
     * the file changes on disk or the map grows past 1,000.
     */
    private final Map<String, Boolean> savedKeys = new ConcurrentHashMap<>();
    /**
     * Together with accountNames this forms a two-way table; ids run 1, 2, 3 and so on, and 0
     * means no id.
     */
    private final Map<String, Integer> accountIds = new ConcurrentHashMap<>();
    private final Map<Integer, String> accountNames = new ConcurrentHashMap<>();
    static final int MAX_ACCOUNTS = 10_000;
    /**
     * Caches the last day computed by dateOf; a race between threads only costs a recomputation.
     */
    private volatile DayWindow dayWindow;
    // Time of the last failed save; further saves wait out the interval after it.
    private volatile long lastSaveMillis = Long.MIN_VALUE / 2;
    /**
     * Starting lastSaveMillis at Long.MIN_VALUE / 2 keeps the subtraction in recordBalance from
     * overflowing and lets the first save through.
     */
    static final long MIN_SAVE_INTERVAL_MS = 60_000L;
    /**
     * Size and modification time of the file when balances was last parsed; -1 means nothing is
     * cached.
     */
    private long fileSize = -1L;
    private long fileModified = -1L;
    private Snapshot snapshot = Snapshot.EMPTY;
    private Map<String, Entry> balances = Collections.emptyMap();

    public DailyBalanceStore(Path file, Consumer<String> reporter) {
        this.file = file == null ? DEFAULT_PATH : file;
        this.reporter = reporter == null ? message -> {} : reporter;
    }

    public Path getFile() {
        return file;
    }

    /**
     * Trims the name; a blank name or one over 128 characters gets 0. A lock-free read serves
     * known names, and the second lookup under the lock stops two threads from giving one name two
     * ids. Entries are never removed, so size() + 1 gives contiguous ids: after "A" and "B", "C"
     * gets 3. Once 10,000 names are held, new names get 0.
     */
    public int accountId(String account) {
        String key = account == null ? "" : account.trim();
        if (key.isEmpty() || key.length() > MAX_ACCOUNT_LENGTH) {
            return 0;
        }
        Integer value = accountIds.get(key);
        if (value != null) {
            return value;
        }
        synchronized (accountIds) {
            value = accountIds.get(key);
            if (value != null) {
                return value;
            }
            if (accountIds.size() >= MAX_ACCOUNTS) {
                return 0;
            }
            int next = accountIds.size() + 1;
            accountIds.put(key, next);
            accountNames.put(next, key);
            return next;
        }
    }

    /**
     * Holding the accountIds lock for the whole loop keeps new ids in this batch consecutive;
     * accountId takes the same lock again, which Java monitors allow. Each trimmed name is
     * resolved once, and blank or over-long names map to 0.
     */
    public Map<String, Integer> internAccounts(List<String> accounts) {
        if (accounts == null || accounts.size() > 250_000) {
            throw new IllegalArgumentException("Export account input limit exceeded");
        }
        synchronized (accountIds) {
            Map<String, Integer> result = new HashMap<>();
            for (String account : accounts) {
                String key = account == null ? "" : account.trim();
                if (!result.containsKey(key)) {
                    result.put(key, accountId(key));
                }
            }
            return Collections.unmodifiableMap(result);
        }
    }

    /**
     * Any failure, including one from starting the thread, is swallowed, so callers never see an
     * exception from recording.
     */
    public void recordBalance(String account, double firstBalance, double previousDayBalance, long firstSeenMs) {
        try {
            final String normalizedAccount = account == null ? "" : account.trim();
            if (normalizedAccount.isEmpty() || normalizedAccount.length() > MAX_ACCOUNT_LENGTH) {
                return;
            }
            // At least one balance must be finite and positive; a record with both missing or zero
            // is never stored.
            boolean hasOpening = (Double.isFinite(previousDayBalance) && previousDayBalance > 0)
                    || (Double.isFinite(firstBalance) && firstBalance > 0);
            if (!hasOpening) {
                return;
            }
            // Clamping to the range 0 to Long.MAX_VALUE / 4 bounds the timestamp used for the day
            // and the stored entry.
            long safeSeen = Math.max(0L, Math.min(firstSeenMs, Long.MAX_VALUE / 4));
            LocalDate day = dateOf(safeSeen);
            final String key = key(day, normalizedAccount);
            // This compares the current wall-clock time with the wall-clock time of the last
            // failed save. A record arriving within 60 s after a failure is dropped, not queued.
            if (System.currentTimeMillis() - lastSaveMillis < MIN_SAVE_INTERVAL_MS) {
                return;
            }
            // putIfAbsent lets only the first call for a day and account start a saver; later
            // calls for that key return here.
            if (savedKeys.putIfAbsent(key, Boolean.TRUE) != null) {
                return;
            }
            // After clearing, older keys may be handed to a saver again, but writeEntry rereads
            // the file and skips any key it already holds.
            if (savedKeys.size() > 1_000) {
                savedKeys.clear();
                savedKeys.put(key, Boolean.TRUE);
            }
            final Entry entry = new Entry(day, normalizedAccount, previousDayBalance, firstBalance, safeSeen);
            // The file work runs on its own thread so the caller never waits on disk. writeEntry
            // returns false only when it throws; then the failure time is kept and the key
            // released, so a record arriving after the interval retries.
            Thread saver = new Thread(() -> {
                if (!writeEntry(entry)) {
                    lastSaveMillis = System.currentTimeMillis();
                    savedKeys.remove(key);
                }
            }, "pipper-daily-balance-save");
            // As a daemon, the saver does not keep the JVM alive, so a write still pending at exit
            // may not happen.
            saver.setDaemon(true);
            saver.start();
        } catch (Throwable ignored) {
        }
    }

    public Snapshot loadSnapshot() {
        synchronized (LOCK) {
            try {
                // A missing file resets every cached value, so a file created later is parsed on
                // the next call.
                if (!Files.isRegularFile(file)) {
                    fileSize = -1L;
                    fileModified = -1L;
                    balances = Collections.emptyMap();
                    snapshot = Snapshot.EMPTY;
                    return snapshot;
                }
                long size = Files.size(file);
                long modified = Files.getLastModifiedTime(file).toMillis();
                // Reparsing happens only when size or modification time differs from the cached
                // pair. Clearing savedKeys lets keys absent from a replaced file be saved again.
                if (size != fileSize || modified != fileModified) {
                    balances = Collections.unmodifiableMap(parseEntries(readLines()));
                    savedKeys.clear();
                    fileSize = size;
                    fileModified = modified;
                }
                // The account names are copied now, so ids assigned after this call appear only in
                // a later snapshot.
                snapshot = new Snapshot(balances, Collections.unmodifiableMap(new HashMap<>(accountNames)));
                return snapshot;
            } catch (Throwable error) {
                reporter.accept("daily starting balances could not be read: " + error);
                snapshot = Snapshot.EMPTY;
                balances = Collections.emptyMap();
                fileSize = -1L;
                fileModified = -1L;
                return snapshot;
            }
        }
    }


    /**
     * Returns the cached date when the timestamp falls in the half-open window of the last day
     * computed. Otherwise it converts in New York time: 23:30 there stays on that day even though
     * UTC has moved on. Bounds come from atStartOfDay and plusDays, so days with clock changes get
     * their true 23 or 25 hours.
     */
    LocalDate dateOf(long epochMs) {
        DayWindow current = dayWindow;
        if (current != null && epochMs >= current.startMillis && epochMs < current.endMillis) {
            return current.date;
        }
        LocalDate date = Instant.ofEpochMilli(epochMs).atZone(ZONE).toLocalDate();
        ZonedDateTime start = date.atStartOfDay(ZONE);
        dayWindow = new DayWindow(date,
                start.toInstant().toEpochMilli(),
                start.plusDays(1).toInstant().toEpochMilli());
        return date;
    }

    /**
     * Reads at most MAX_FILE_BYTES bytes, since that is smaller than the other bound. Splitting
     * with limit -1 keeps empty trailing strings, and parseEntry rejects them.
     */
    private List<String> readLines() throws IOException {
        if (!Files.isRegularFile(file)) {
            return Collections.emptyList();
        }
        byte[] bytes;
        try (InputStream in = Files.newInputStream(file)) {
            bytes = in.readNBytes((int) Math.min(MAX_FILE_BYTES, 2_147_483_631L));
        }
        return Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n", -1));
    }

    /**
     * Rereads and parses the whole file on every write because the file can change between the
     * recordBalance check and this call. A key already present or a full file both return true, so
     * recordBalance keeps the key and no retry follows.
     */
    boolean writeEntry(Entry entry) {
        synchronized (LOCK) {
            try {
                Files.createDirectories(file.getParent());
                Map<String, Entry> existing = parseEntries(readLines());
                if (existing.containsKey(key(entry.date, entry.account))) {
                    return true;
                }
                // The file counts as full when it holds MAX_ENTRIES parsed entries or is at least
                // MAX_FILE_BYTES long.
                if (existing.size() >= MAX_ENTRIES
                        || Files.isRegularFile(file) && Files.size(file) >= MAX_FILE_BYTES) {
                    reporter.accept("daily starting balances: the file is full, none added");
                    return true;
                }
                // The size check runs before endsWithNewline, which needs a last byte. A file not
                // ending in a newline gets one first so the record starts on its own line.
                boolean needsNewline = Files.isRegularFile(file) && Files.size(file) > 0 && !endsWithNewline();
                String line = (needsNewline ? "\n" : "") + toJson(entry) + "\n";
                Files.write(file, line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return true;
            } catch (Throwable error) {
                reporter.accept("daily starting balance not saved: " + error);
                return false;
            }
        }
    }

    /**
     * Reads only the final byte; callers must ensure the file is not empty, because a position of
     * -1 throws.
     */
    private boolean endsWithNewline() throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
            channel.position(channel.size() - 1L);
            ByteBuffer buffer = ByteBuffer.allocate(1);
            return channel.read(buffer) == 1 && buffer.get(0) == '\n';
        }
    }

    /**
     * LocalDate prints in ISO-8601 form; this same key is used for the parsed map, the writer's
     * duplicate check, savedKeys and Snapshot lookups.
     */
    static String key(LocalDate date, String account) {
        return date + "|" + account;
    }

    /**
     * Writes fields in a fixed order with v set to 1, which parseEntry requires. A non-finite
     * balance is left out and reads back as NaN. Amounts keep two decimals, so 1234.567 is stored
     * as 1234.57.
     */
    static String toJson(Entry entry) {
        StringBuilder result = new StringBuilder(160)
                .append("{\"v\":1,\"day\":\"").append(entry.date)
                .append("\",\"account\":\"").append(escapeJson(entry.account)).append('"');
        if (Double.isFinite(entry.previousDayBalance)) {
            result.append(",\"previousDayBalance\":").append(formatAmount(entry.previousDayBalance));
        }
        if (Double.isFinite(entry.firstBalance)) {
            result.append(",\"firstBalance\":").append(formatAmount(entry.firstBalance));
        }
        return result.append(",\"firstSeenMs\":").append(entry.firstSeenMs).append('}').toString();
    }

    private static String formatAmount(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    static String escapeJson(String raw) {
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7F) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Invalid lines are skipped. With putIfAbsent the first line for a key wins, which matches the
     * writer never appending a key already present.
     */
    static Map<String, Entry> parseEntries(List<String> lines) {
        Map<String, Entry> result = new HashMap<>();
        for (String line : lines) {
            if (result.size() >= MAX_ENTRIES) {
                break;
            }
            Entry entry = parseEntry(line);
            if (entry != null) {
                result.putIfAbsent(key(entry.date, entry.account), entry);
            }
        }
        return result;
    }

    /**
     * Runtime errors from parsing dates, numbers or hex escapes are caught, so any malformed line
     * yields null instead of an exception.
     */
    static Entry parseEntry(String line) {
        try {
            if (line == null || line.length() > MAX_LINE_LENGTH) {
                return null;
            }
            String trimmed = line.trim();
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                return null;
            }
            Map<String, String> fields = parseFields(trimmed.substring(1, trimmed.length() - 1));
            if (fields == null || !"1".equals(fields.get("v"))) {
                return null;
            }
            String day = fields.get("day");
            String account = fields.get("account");
            if (day == null || account == null || account.isEmpty() || account.length() > MAX_ACCOUNT_LENGTH) {
                return null;
            }
            LocalDate date = LocalDate.parse(day);
            double previousDayBalance = parseAmount(fields.get("previousDayBalance"));
            double firstBalance = parseAmount(fields.get("firstBalance"));
            // One finite amount is enough here; positivity is checked later in resolveBalance.
            if (Double.isNaN(previousDayBalance) && Double.isNaN(firstBalance)) {
                return null;
            }
            String firstSeen = fields.get("firstSeenMs");
            // A missing firstSeenMs becomes Long.MAX_VALUE, so resolveBalance can use that entry's
            // firstBalance only if the caller also passes Long.MAX_VALUE.
            long firstSeenMs = firstSeen == null ? Long.MAX_VALUE : Long.parseLong(firstSeen);
            if (firstSeenMs < 0L) {
                return null;
            }
            return new Entry(date, account, previousDayBalance, firstBalance, firstSeenMs);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Absent, infinite or "NaN" text all give NaN; non-numeric text throws, and parseEntry catches
     * it.
     */
    private static double parseAmount(String value) {
        if (value == null) {
            return Double.NaN;
        }
        double parsed = Double.parseDouble(value);
        return Double.isFinite(parsed) ? parsed : Double.NaN;
    }

    /**
     * A minimal parser for the flat body that toJson writes, without the braces. Keys are taken
     * raw between quotes, with no escapes. An empty body yields an empty map, which parseEntry
     * then rejects for lacking v.
     */
    private static Map<String, String> parseFields(String body) {
        Map<String, String> fields = new HashMap<>();
        int index = 0;
        int length = body.length();
        while (index < length) {
            if (body.charAt(index) != '"') {
                return null;
            }
            int keyEnd = body.indexOf('"', index + 1);
            if (keyEnd < 0) {
                return null;
            }
            String key = body.substring(index + 1, keyEnd);
            index = keyEnd + 1;
            if (index >= length || body.charAt(index) != ':') {
                return null;
            }
            index++;
            String value;
            if (index < length && body.charAt(index) == '"') {
                StringBuilder out = new StringBuilder();
                index++;
                boolean closed = false;
                while (index < length) {
                    char c = body.charAt(index++);
                    if (c == '"') {
                        closed = true;
                        break;
                    }
                    if (c != '\\') {
                        out.append(c);
                        continue;
                    }
                    if (index >= length) {
                        return null;
                    }
                    char escaped = body.charAt(index++);
                    if (escaped == 'u') {
                        if (index + 4 > length) {
                            return null;
                        }
                        out.append((char) Integer.parseInt(body.substring(index, index + 4), 16));
                        index += 4;
                    } else if (escaped == '"' || escaped == '\\') {
                        out.append(escaped);
                    } else {
                        return null;
                    }
                }
                if (!closed) {
                    return null;
                }
                value = out.toString();
            } else {
                // An unquoted value runs to the next comma and is trimmed, so numbers stay as text
                // for parseAmount and Long.parseLong.
                int end = body.indexOf(',', index);
                value = (end < 0 ? body.substring(index) : body.substring(index, end)).trim();
                index = end < 0 ? length : end;
            }
            // A repeated key rejects the whole line, so no field can override an earlier one.
            if (fields.put(key, value) != null) {
                return null;
            }
            // After a value only a comma may follow; a trailing comma ends the loop and is
            // accepted.
            if (index < length) {
                if (body.charAt(index) != ',') {
                    return null;
                }
                index++;
            }
        }
        return fields;
    }

    /**
     * An immutable record in which NaN marks a balance that was not stored.
     */
    public static final class Entry {
        private final LocalDate date;
        private final String account;
        private final double previousDayBalance;
        private final double firstBalance;
        private final long firstSeenMs;

        Entry(LocalDate date, String account, double previousDayBalance, double firstBalance, long firstSeenMs) {
            this.date = date;
            this.account = account;
            this.previousDayBalance = previousDayBalance;
            this.firstBalance = firstBalance;
            this.firstSeenMs = firstSeenMs;
        }

        public LocalDate getDate() {
            return date;
        }

        public String getAccount() {
            return account;
        }

        public double getPreviousDayBalance() {
            return previousDayBalance;
        }

        public double getFirstBalance() {
            return firstBalance;
        }

        public long getFirstSeenMs() {
            return firstSeenMs;
        }
    }

    /**
     * An immutable lookup view built by loadSnapshot from the parsed entries and a copy of the
     * id-to-name table.
     */
    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(Collections.emptyMap());
        private final Map<String, Entry> balances;

        private final Map<Integer, String> accountNames;

        Snapshot(Map<String, Entry> balances) {
            this(balances, Collections.emptyMap());
        }

        Snapshot(Map<String, Entry> balances, Map<Integer, String> accountNames) {
            this.balances = balances;
            this.accountNames = accountNames;
        }

        public int size() {
            return balances.size();
        }

        /**
         * The account must match the stored trimmed text exactly, and a null date or account gives
         * null.
         */
        public Entry findEntry(LocalDate date, String account) {
            return date == null || account == null ? null : balances.get(DailyBalanceStore.key(date, account));
        }

        /**
         * An id of 0 or below, or one missing from the copied table, resolves to no account and so
         * to NaN.
         */
        public double getStartingBalance(LocalDate date, int accountId, long accountTotalFirstSeenMs) {
            return resolveBalance(date, accountId <= 0 ? null : accountNames.get(accountId), accountTotalFirstSeenMs);
        }

        /**
         * A positive previous-day balance wins outright. Otherwise firstBalance counts only if the
         * entry was seen no later than the given time: with firstSeenMs 1000 and firstBalance
         * 5000, passing 2000 gives 5000 and passing 500 gives NaN.
         */
        double resolveBalance(LocalDate date, String account, long accountTotalFirstSeenMs) {
            Entry entry = findEntry(date, account);
            if (entry == null) {
                return Double.NaN;
            }
            if (Double.isFinite(entry.previousDayBalance) && entry.previousDayBalance > 0) {
                return entry.previousDayBalance;
            }
            if (Double.isFinite(entry.firstBalance) && entry.firstBalance > 0
                    && entry.firstSeenMs <= accountTotalFirstSeenMs) {
                return entry.firstBalance;
            }
            return Double.NaN;
        }
    }

    /**
     * Holds the half-open span from startMillis up to but not including endMillis that belongs to
     * date in New York time.
     */
    private static final class DayWindow {
        final LocalDate date;
        final long startMillis;
        final long endMillis;

        DayWindow(LocalDate date, long startMillis, long endMillis) {
            this.date = date;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }
    }
}
