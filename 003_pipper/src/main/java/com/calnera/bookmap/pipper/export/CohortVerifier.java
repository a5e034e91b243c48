/*
 * Checks that an exported cohort directory is internally consistent, failing with an IOException
 * at the first violation. verifyCohort first pins the directory listing to six payload files and
 * validates the metadata JSON. It then streams the JSONL journal companion, checking each record's
 * identity, calendar scope, payload shape and canonical form, and hashes each record's regenerated
 * CSV line so the result can be compared with the bytes of journal-records.csv. The trade and miss
 * CSVs are parsed with a strict CRLF reader and counted, and the HindSight JSONL stream is counted
 * by record kind; these counts must agree with each other and with the metadata. Each stream is
 * capped at MAX_EXPORT_ROWS rows, and each line or record at 262,144 characters.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.StatMetric;
import com.calnera.bookmap.pipper.json.TradeJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Recomputes the pairing invariants of an exported cohort directory. */
public final class CohortVerifier {
    /**
     * Row cap applied separately to journal records, to the rows of each CSV, and to HindSight
     * trades plus misses combined.
     */
    private static final long MAX_EXPORT_ROWS = 500_000L;

    private CohortVerifier() { }

    /**
     * Runs ExportDirectory.prepare with true before the cohort checks; an IOException from either
     * step propagates unchanged.
     */
    public static void verify(final Path directory) throws IOException {
        ExportDirectory.prepare(directory, true);
        verifyCohort(directory);
    }

    public static void verifyCohort(final Path directory) throws IOException {
        final Set<String> names = new HashSet<>();
        String tradesName = null;
        String missedName = null;
        try (Stream<Path> stream = Files.list(directory)) {
            for (final Path path : (Iterable<Path>) stream::iterator) {
                final String name = path.getFileName().toString();
                // COMPLETE and manifest.sha256 are skipped here, so they never count toward the
                // six expected payload names.
                if ("COMPLETE".equals(name) || "manifest.sha256".equals(name)) continue;
                // Trade and miss exports have variable suffixes of letters, digits, underscore or
                // hyphen; a second match for either pattern throws rather than picking one of the
                // two.
                if (name.matches("pipper-trades-[A-Za-z0-9_-]+\\.csv")) {
                    if (tradesName != null) throw new IOException("Multiple trade exports");
                    tradesName = name;
                } else if (name.matches("pipper-missed-trades-[A-Za-z0-9_-]+\\.csv")) {
                    if (missedName != null) throw new IOException("Multiple miss exports");
                    missedName = name;
                } else if (!"journal-records.csv".equals(name)
                        && !"journal-records.jsonl".equals(name)
                        && !"journal-export-meta.json".equals(name)
                        && !"hindsight-trades.jsonl".equals(name)) {
                    // Any name outside the known payload set aborts verification.
                    throw new IOException("Foreign cohort payload: " + name);
                }
                names.add(name);
            }
        }
        // The four fixed files plus one trade export and one miss export must all be present,
        // giving exactly six names.
        if (names.size() != 6 || tradesName == null || missedName == null
                || !names.containsAll(Set.of("journal-export-meta.json",
                "journal-records.csv", "journal-records.jsonl",
                "hindsight-trades.jsonl"))) {
            throw new IOException("Incomplete cohort payload set");
        }
        // The metadata is capped at 256 KiB before parsing; capturedWallMs defaults to 0, so a
        // missing value fails, and recordType and journalFormat must match the literals exactly.
        final Map<String, String> meta = TradeJson.parseFields(
                readMetadata(directory.resolve("journal-export-meta.json")));
        if (!"journal-export-meta".equals(TradeJson.getString(meta, "recordType"))
                || !"sdes.pipper.journal-export/1".equals(
                        TradeJson.getString(meta, "journalFormat"))
                || TradeJson.getLong(meta, "capturedWallMs", 0L) <= 0L
                || isBlank(TradeJson.getString(meta, "captureId")))
            throw new IOException("Invalid cohort metadata");
        final Set<String> keys = new HashSet<>();
        final Set<String> activeRules = new HashSet<>();
        final Set<String> capturedRules = new HashSet<>();
        long journalRows = 0L;
        // The digest is seeded with the CSV header and CRLF, then fed each record's regenerated
        // CSV line, so it matches journal-records.csv only if that file holds exactly this header
        // followed by the same rows in the same order and encoding.
        final java.security.MessageDigest digest = newSha256();
        digest.update("recordType,recordKey,scopeKey,revision,startEt,endEtExclusive,mode,payloadJson\r\n"
                .getBytes(StandardCharsets.UTF_8));
        try (BufferedReader reader = Files.newBufferedReader(
                directory.resolve("journal-records.jsonl"), StandardCharsets.UTF_8)) {
            String line;
            // readJsonlLine rejects CR and still returns a final line with no LF; an empty line in
            // the middle of the stream is refused here.
            while ((line = readJsonlLine(reader)) != null) {
                if (line.isEmpty()) throw new IOException("Empty companion row");
                final Map<String, String> fields = TradeJson.parseFields(line);
                final String type = TradeJson.getString(fields, "recordType");
                final String key = TradeJson.getString(fields, "recordKey");
                final String scope = TradeJson.getString(fields, "scopeKey");
                final String prefix = keyPrefix(type);
                // Each record type requires its own key prefix, and keys.add returns false on a
                // repeat, so a key may appear only once across all types; for example, a
                // day-confirmation keyed facts|x fails the prefix check.
                if (prefix == null || key == null || !key.startsWith(prefix) || !keys.add(key))
                    throw new IOException("Unknown/duplicate Journal identity");
                final String start = TradeJson.getString(fields, "startEt");
                final String end = TradeJson.getString(fields, "endEtExclusive");
                final String mode = TradeJson.getString(fields, "mode");
                // Calendar records must carry a canonical scope, while a rules-version record must
                // leave scope, start, end and mode all null or empty.
                if (!"rules-version".equals(type)) checkCalendarScope(scope, start, end, mode);
                else if (!isBlank(scope) || !isBlank(start) || !isBlank(end) || !isBlank(mode))
                    throw new IOException("Rules record has a calendar scope");
                // The payload string is kept as read for the canonical rebuild below, and its
                // parsed form is used only for the per-type checks; that parse must yield at least
                // one field.
                final String payload = fields.get("payload");
                final Map<String, String> payloadFields = TradeJson.parseFields(payload);
                if (payloadFields.isEmpty()) throw new IOException("Invalid Journal payload");
                // Rules keys defined in the cohort and rules keys referenced by day confirmations
                // are gathered so that, after the loop, every referenced key can be required to
                // exist.
                if ("rules-version".equals(type)) activeRules.add(key);
                if ("day-confirmation".equals(type)) {
                    capturedRules.add(TradeJson.getString(payloadFields, "rulesRecordKey"));
                    // A day confirmation's confirmationTimeFacts must be the literal null.
                    if (!"null".equals(payloadFields.get("confirmationTimeFacts")))
                        throw new IOException("Invented confirmation facts");
                }
                // A period confirmation fails if its facts are anything but null or if
                // capturedPlan is absent; only the key's presence is checked, not its value.
                if ("period-confirmation".equals(type)
                        && (!"null".equals(payloadFields.get("confirmationTimeFacts"))
                                || !payloadFields.containsKey("capturedPlan")))
                    throw new IOException("Missing exact confirmation plan");
                // Current-facts records must declare export-time provenance and carry a metrics
                // object with a key for every StatMetric except NONE; extra metric keys are
                // allowed.
                if ("current-facts".equals(type)) {
                    if (!"export-time-current-facts".equals(TradeJson.getString(
                            payloadFields, "factsProvenance")))
                        throw new IOException("Unknown facts provenance");
                    final Map<String, String> metrics = TradeJson.parseFields(
                            payloadFields.get("metrics"));
                    for (final StatMetric metric : StatMetric.values())
                        if (metric != StatMetric.NONE
                                && !metrics.containsKey(metric.key))
                            throw new IOException("Missing current metric");
                }
                // Revision defaults to -1, so a missing field fails; a value beyond int range
                // makes toIntExact throw ArithmeticException, which the catch below turns into an
                // IOException.
                final int revision = Math.toIntExact(TradeJson.getLong(fields, "revision", -1L));
                if (revision < 0) throw new IOException("Invalid record revision");
                final CompanionRecord record = new CompanionRecord(type, key, scope, revision,
                        start, end, mode, payload);
                // Rebuilding the record and comparing it with the raw line plus LF rejects any
                // field order, spacing or escaping that differs from CompanionRecord's own
                // serialization.
                if (!record.toJsonLine().equals(line + "\n"))
                    throw new IOException("Noncanonical companion JSON record");
                digest.update(record.toCsvLine().getBytes(StandardCharsets.UTF_8));
                journalRows = Math.addExact(journalRows, 1L);
                // The count is checked after the increment, so the 500,001st record fails.
                if (journalRows > MAX_EXPORT_ROWS) throw new IOException("Companion row cap exceeded");
            }
        } catch (final IllegalArgumentException | ArithmeticException e) {
            throw new IOException("Invalid companion record", e);
        }
        if (!activeRules.containsAll(capturedRules))
            throw new IOException("Missing captured rules provenance");
        if (!Arrays.equals(digest.digest(), digestFile(directory.resolve(
                "journal-records.csv"))))
            throw new IOException("CSV/JSONL companion content disagrees");
        // journalRows defaults to -1, which no real count equals, so a missing metadata field
        // fails.
        if (journalRows != TradeJson.getLong(meta, "journalRows", -1L))
            throw new IOException("Companion count disagrees with metadata");
        // Each CSV is fully parsed and its rows are validated before counting; tradeId and missId
        // are the required first headers.
        final long csvTrades = countCsvRows(directory.resolve(tradesName), "tradeId");
        final long csvMisses = countCsvRows(directory.resolve(missedName), "missId");
        long bridgeTrades = 0L;
        long bridgeMisses = 0L;
        try (BufferedReader reader = Files.newBufferedReader(
                directory.resolve("hindsight-trades.jsonl"), StandardCharsets.UTF_8)) {
            String line;
            // Each line must be a trade or missedTrade record with the format tag and all three
            // calendar join keys; only the presence of the join keys is checked here, not their
            // values, unlike in the CSV.
            while ((line = readJsonlLine(reader)) != null) {
                final Map<String, String> fields = TradeJson.parseFields(line);
                final String record = TradeJson.getString(fields, "record");
                if ("trade".equals(record)) {
                    bridgeTrades = Math.addExact(bridgeTrades, 1L);
                } else if ("missedTrade".equals(record)) {
                    bridgeMisses = Math.addExact(bridgeMisses, 1L);
                } else throw new IOException("Foreign record in HindSight trade stream");
                if (!"sdes.pipper.journal-export/1".equals(
                        TradeJson.getString(fields, "journalFormat")))
                    throw new IOException("Missing HindSight format join");
                for (final String join : List.of("journalDayKey", "journalWeekKey",
                        "journalMonthKey")) if (!fields.containsKey(join))
                    throw new IOException("Missing HindSight calendar join");
                // The cap applies to trades and misses combined.
                if (Math.addExact(bridgeTrades, bridgeMisses) > MAX_EXPORT_ROWS)
                    throw new IOException("HindSight row cap exceeded");
            }
        }
        // HindSight counts must equal both the CSV row counts and the metadata's tradeRows and
        // missRows, whose -1 default makes a missing field fail.
        if (bridgeTrades != csvTrades || bridgeMisses != csvMisses
                || bridgeTrades != TradeJson.getLong(meta, "tradeRows", -1L)
                || bridgeMisses != TradeJson.getLong(meta, "missRows", -1L))
            throw new IOException("HindSight counts disagree with captured CSV selection");
    }

    /**
     * day-entry and period-entry share the entry| prefix; a null or unknown type returns null,
     * which the caller treats as an invalid identity.
     */
    private static String keyPrefix(final String type) {
        if (type == null) return null;
        return switch (type) {
            case "day-entry", "period-entry" -> "entry|";
            case "day-confirmation" -> "day-confirm|";
            case "period-confirmation" -> "period-confirm|";
            case "current-facts" -> "facts|";
            case "rules-version" -> "rules|";
            default -> null;
        };
    }

    /**
     * Requires scope to be kind|start|mode, with start and mode equal to the separate fields; day
     * scopes must end exactly one day after start, and other kinds must match the start and end
     * that PeriodScope derives from the same kind, start and mode. Null inputs, unparsable dates
     * and unknown modes all surface as RuntimeExceptions and become one IOException.
     */
    private static void checkCalendarScope(final String scope, final String start,
            final String end, final String mode) throws IOException {
        try {
            // A null mode makes Set.of(...).contains throw NullPointerException, which is caught
            // below like the other failures.
            if (!Set.of("live", "sim", "replay").contains(mode)) throw new IllegalArgumentException();
            final LocalDate startDay = LocalDate.parse(start);
            final LocalDate endExclusive = LocalDate.parse(end);
            // The -1 limit keeps trailing empty parts, so day|D|sim| splits into four parts and
            // fails the length check.
            final String[] label = scope.split("\\|", -1);
            if (label.length != 3 || !start.equals(label[1]) || !mode.equals(label[2]))
                throw new IllegalArgumentException();
            if ("day".equals(label[0])) {
                // For example, a day scope starting on D must have endEtExclusive equal to D plus
                // one day, so a two-day span fails.
                if (!endExclusive.equals(startDay.plusDays(1))) throw new IllegalArgumentException();
            } else {
                final PeriodScope canonical = new PeriodScope(label[0], startDay, mode);
                if (!canonical.start.equals(startDay) || !canonical.end.equals(endExclusive))
                    throw new IllegalArgumentException();
            }
        } catch (final RuntimeException e) {
            throw new IOException("Noncanonical calendar scope", e);
        }
    }

    private static boolean isBlank(final String value) { return value == null || value.isEmpty(); }

    private static String readMetadata(final Path path) throws IOException {
        // The size is checked before reading, so an oversized file is never loaded whole.
        if (Files.size(path) > 262_144L) throw new IOException("Oversized metadata");
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * Reads one character at a time up to, but not including, the next LF. Returns null only at
     * end of input with nothing buffered, so a trailing LF ends the stream cleanly while a last
     * line with no LF is still returned.
     */
    private static String readJsonlLine(final BufferedReader reader) throws IOException {
        final StringBuilder out = new StringBuilder();
        int next;
        while ((next = reader.read()) != -1) {
            if (next == '\n') return out.toString();
            // CR anywhere in a line is refused, so CRLF-terminated JSONL fails.
            if (next == '\r') throw new IOException("Noncanonical JSONL newline");
            if (out.length() >= 262_144L) throw new IOException("Oversized export line");
            out.append((char) next);
        }
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * Validates the header and every row of one export CSV and returns the number of data rows.
     */
    private static long countCsvRows(final Path csv, final String identityHeader)
            throws IOException {
        try (PushbackReader reader = new PushbackReader(Files.newBufferedReader(
                csv, StandardCharsets.UTF_8), 1)) {
            // The first record is the header; null means an empty file, which fails the prefix
            // check below.
            final List<String> preservedHeader = csvRecord(reader);
            final int matchingColumns = preservedHeader == null ? 0
                    : Collections.frequency(preservedHeader, "fillMatchingMethod");
            // fillMatchingMethod is accepted only in the trade CSV, only once and only as the last
            // column; any other placement throws.
            final boolean matchingHeader = preservedHeader != null
                    && "tradeId".equals(identityHeader) && matchingColumns == 1
                    && "fillMatchingMethod".equals(
                            preservedHeader.get(preservedHeader.size() - 1));
            if (matchingColumns > 0 && !matchingHeader)
                throw new IOException("Misplaced or duplicate matching column");
            // stableSize excludes that optional trailing column. Example:
            // tradeId,price,journalFormat,journalDayKey,journalWeekKey,journalMonthKey,fillMatchingMethod
            // has size 7 and stableSize 6, so the joins sit at indexes 2 to 5.
            final int stableSize = preservedHeader == null ? 0
                    : preservedHeader.size() - (matchingHeader ? 1 : 0);
            // At least five stable columns are needed: the identity column plus the four join
            // columns, which must be the last four before any matching column.
            if (preservedHeader == null || stableSize < 5
                    || !identityHeader.equals(preservedHeader.get(0))
                    || !preservedHeader.subList(stableSize - 4, stableSize).equals(List.of(
                            "journalFormat", "journalDayKey", "journalWeekKey",
                            "journalMonthKey")))
                throw new IOException("Missing legacy CSV prefix or appended joins");
            long rows = 0L;
            List<String> fields;
            while ((fields = csvRecord(reader)) != null) {
                // Each row must match the header width exactly.
                if (fields.size() != preservedHeader.size())
                    throw new IOException("CSV row width differs from its preserved header");
                final int joinStart = stableSize - 4;
                if (!"sdes.pipper.journal-export/1".equals(fields.get(joinStart)))
                    throw new IOException("Missing CSV format join");
                final String day = fields.get(joinStart + 1);
                final String week = fields.get(joinStart + 2);
                final String month = fields.get(joinStart + 3);
                // An empty day key means the mode is unknown, and then the week and month keys
                // must be empty too.
                if (day.isEmpty()) {
                    if (!week.isEmpty() || !month.isEmpty())
                        throw new IOException("Partial unknown-mode CSV join");
                } else {
                    // A day key must split into exactly day|date|mode; the day, week and month
                    // keys are then recomputed from that date and mode through
                    // JournalKeys.scopeKey and must all match.
                    final String[] label = day.split("\\|", -1);
                    try {
                        if (label.length != 3 || !"day".equals(label[0]))
                            throw new IllegalArgumentException();
                        final LocalDate date = LocalDate.parse(label[1]);
                        final String mode = label[2];
                        if (!day.equals(JournalKeys.scopeKey("day", date, mode))
                                || !week.equals(JournalKeys.scopeKey("week", date, mode))
                                || !month.equals(JournalKeys.scopeKey("month", date, mode)))
                            throw new IllegalArgumentException();
                    } catch (final RuntimeException e) {
                        throw new IOException("Noncanonical CSV calendar join", e);
                    }
                }
                rows = Math.addExact(rows, 1L);
                if (rows > MAX_EXPORT_ROWS) throw new IOException("CSV row cap exceeded");
            }
            return rows;
        }
    }

    /** Reads one CRLF-terminated CSV record; returns null at end of input. */
    private static List<String> csvRecord(final PushbackReader reader) throws IOException {
        final List<String> fields = new ArrayList<>();
        final StringBuilder field = new StringBuilder();
        // quoted is true inside a quoted field; closedQuote marks a field whose closing quote has
        // been seen, after which only a comma or CRLF may follow.
        boolean quoted = false;
        boolean closedQuote = false;
        boolean any = false;
        long consumed = 0L;
        int next;
        while ((next = reader.read()) != -1) {
            any = true;
            // The record cap counts characters read, including the second quote of an escaped
            // pair.
            consumed = Math.addExact(consumed, 1L);
            if (consumed > 262_144L) throw new IOException("Oversized CSV record");
            // Inside quotes, every character other than a quote, including CR, LF and commas, is
            // field content.
            if (quoted) {
                if (next == '"') {
                    // One character of lookahead tells an escaped quote from a closing quote; any
                    // other character is pushed back, which is why the caller wraps the reader in
                    // a PushbackReader of size 1.
                    final int maybeQuote = reader.read();
                    if (maybeQuote == '"') {
                        field.append('"');
                        consumed = Math.addExact(consumed, 1L);
                    } else {
                        quoted = false;
                        closedQuote = true;
                        if (maybeQuote != -1) reader.unread(maybeQuote);
                    }
                } else field.append((char) next);
            } else if (next == ',') {
                fields.add(field.toString());
                field.setLength(0);
                closedQuote = false;
            } else if (next == '\r' || next == '\n') {
                // Outside quotes, a CR must be followed directly by LF; a bare CR or a bare LF
                // aborts.
                if (next == '\r' && reader.read() == '\n') {
                    fields.add(field.toString());
                    return fields;
                }
                throw new IOException("Noncanonical CSV newline");
            } else if (next == '"') {
                // A quote may only open an empty field, so x"y fails here, while "ab"c fails at
                // the closed-quote check below.
                if (field.length() != 0 || closedQuote) throw new IOException("Invalid CSV quote");
                quoted = true;
            } else if (closedQuote) {
                throw new IOException("Content after CSV closing quote");
            } else field.append((char) next);
            // Checked after every character, so the 1025th comma fails and a record holds at most
            // 1025 fields.
            if (fields.size() > 1024)
                throw new IOException("CSV column cap exceeded");
        }
        // Null is returned only if no character was read; input that ends partway through a record
        // throws.
        if (!any) return null;
        throw new IOException(quoted ? "Unclosed CSV quote"
                : "CSV record lacks final CRLF");
    }

    /**
     * Java platforms must support SHA-256, so the checked exception is rethrown unchecked.
     */
    private static java.security.MessageDigest newSha256() {
        try {
            return java.security.MessageDigest.getInstance("SHA-256");
        } catch (final java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Hashes the raw file bytes in 32 KiB chunks, so line endings and encoding are compared
     * exactly as stored.
     */
    private static byte[] digestFile(final Path path) throws IOException {
        final java.security.MessageDigest digest = newSha256();
        try (var in = Files.newInputStream(path)) {
            final var buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        return digest.digest();
    }
}
