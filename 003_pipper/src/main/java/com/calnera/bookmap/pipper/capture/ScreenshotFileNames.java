/*
 * Builds and recognizes the folder layout and file names for saved chart screenshots, showing all
 * times in the America/New_York zone. resolveDestination and the folder helpers place files under
 * date folders, optionally inside a per-symbol folder. buildFileNameBase makes the shared name of
 * timestamp, layout word, side, modifier and kind. buildRevisionFileName and buildImportedNameFull
 * extend that name. appendIndexBeforeExtension and parseIndexFromName write and read a trailing "
 * #N" index. sanitizeName strips path separators and other unsafe characters from any text that
 * goes into a name.
 */
package com.calnera.bookmap.pipper.capture;

import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScreenshotFileNames {

    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

    public static final String TIMEFRAME_DAY = "day";

    public static final String TIMEFRAME_INSTRUMENT = "instrument";

    public static final String NOT_LINKED_FOLDER = "Not linked to a trade";

    public static final String EXAMPLES_FOLDER = "Examples";

    private ScreenshotFileNames() {
    }

    public static String timeframeKind(String timeframe) {
        // Only "instrument", in any case and with surrounding spaces ignored, selects the
        // per-instrument layout. Null and everything else mean day.
        return TIMEFRAME_INSTRUMENT.equalsIgnoreCase(timeframe == null ? "" : timeframe.trim())
                ? TIMEFRAME_INSTRUMENT
                : TIMEFRAME_DAY;
    }

    public static String dateFolderName(long displayTimeMs) {
        // A non-positive time goes to an "unknown" folder. Otherwise the name is the New York
        // calendar date in yyyy-MM-dd form.
        if (displayTimeMs <= 0L) {
            return "unknown";
        }
        return java.time.Instant.ofEpochMilli(displayTimeMs)
                .atZone(NEW_YORK_ZONE)
                .toLocalDate()
                .toString();
    }

    public static Path resolveDestination(Path root, String timeframe, String symbol, String date) {
        // The instrument layout adds a folder named by the sanitized symbol.
        Path base = TIMEFRAME_INSTRUMENT.equals(timeframeKind(timeframe))
                ? root.resolve(sanitizeName(symbol))
                : root;
        // Full dates are split into a month folder and a day folder.
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // Characters 0 to 7 give the yyyy-MM folder, and characters from 8 give the dd folder
            // inside it.
            return base.resolve(date.substring(0, 7)).resolve(date.substring(8));
        }
        // Other values, including month-only strings, are sanitized and used as a single folder.
        return base.resolve(date == null ? "unknown" : sanitizeName(date));
    }

    public static String chartTitle(long displayTimeMs, String instrument, boolean longSide) {
        return chartTitleWithSuffix(displayTimeMs, instrument, longSide, TIMEFRAME_DAY, "");
    }

    public static String chartTitleWithSuffix(long displayTimeMs,
                                              String identifier,
                                              boolean longSide,
                                              String timeframeKind,
                                              String suffix) {
        // HH-mm in New York time, or 00-00 when the time is missing.
        String time = displayTimeMs <= 0L
                ? "00-00"
                : java.time.Instant.ofEpochMilli(displayTimeMs)
                        .atZone(NEW_YORK_ZONE)
                        .format(DateTimeFormatter.ofPattern("HH-mm"));
        String side = longSide ? "long" : "short";
        // Instrument-layout titles leave out the identifier; resolveDestination puts those files
        // under a per-symbol folder instead.
        String title = TIMEFRAME_INSTRUMENT.equals(timeframeKind(timeframeKind))
                ? time + " " + side
                : time + " " + sanitizeName(identifier) + " " + side;
        return suffix == null || suffix.isEmpty() ? title : title + " " + suffix;
    }

    static String revisionSuffix(int revisionNumber) {
        // 0 or below means no index; 3 gives " #3".
        return revisionNumber <= 0 ? "" : " #" + revisionNumber;
    }

    public static String appendIndexBeforeExtension(String fileName, int revisionNumber) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Names with no dot, or whose last dot is the first character, are returned unchanged.
        if (dot <= 0) {
            return fileName;
        }
        String stem = fileName.substring(0, dot);
        String extension = fileName.substring(dot);
        // Drop an existing " #N" marker before appending the new one.
        int marker = stem.lastIndexOf(" #");
        // marker > 0 keeps a name that starts with " #" intact. With revision 3, "entry #2.png"
        // becomes "entry #3.png"; with revision 0 it becomes "entry.png".
        if (marker > 0 && stem.substring(marker + 2).matches("\\d+")) {
            stem = stem.substring(0, marker);
        }
        return stem + revisionSuffix(revisionNumber) + extension;
    }

    // Returns the " #N" index of a generated screenshot name, or 0 if none or ambiguous.
    public static int parseIndexFromName(String fileName) {
        // The name must start with a 17-character "yyyy-MM-dd HH-mm " prefix, or with the zero
        // date that buildFileNameBase writes for a missing time.
        if (fileName == null || fileName.length() <= 17
                || !fileName.substring(0, 17).matches("(?:0000-00-00|[0-9]{4}-[0-9]{2}-[0-9]{2}) [0-9]{2}-[0-9]{2} ")) {
            return 0;
        }
        // Accepted endings after the side word are entry, exit or annotation with an optional
        // revision, extra-NN, or add or partial with a number, each followed by " #N.png". The
        // other accepted ending is imported #N, then an optional HTF label, the source name, and a
        // dash with a number of at least two digits.
        Pattern indexName = Pattern.compile(
                "(?:(?:(?:entry|exit|annotation)(?: revision-(?:0[2-9]|[1-9][0-9]+))?"
                + "|extra-(?:0[1-9]|[1-9][0-9]+)"
                + "|(?:add|partial) [1-9][0-9]*) #([1-9][0-9]*)\\.png"
                + "|imported #([1-9][0-9]*) (?:HTF(?: [^\\s]+)? )?.+-(?:0[1-9]|[1-9][0-9]+)\\.png)");
        int found = 0;
        // Every " long " and " short " after the prefix is tried as the split point, because the
        // identifier before the side may contain those words.
        for (String side : new String[] {" long ", " short "}) {
            int from = 17;
            int at;
            while ((at = fileName.indexOf(side, from)) >= 0) {
                String stem = fileName.substring(at + side.length());
                // An optional SIM or REPLAY marker after the side is skipped.
                if (stem.startsWith("SIM ")) {
                    stem = stem.substring(4);
                } else if (stem.startsWith("REPLAY ")) {
                    stem = stem.substring(7);
                }
                Matcher match = indexName.matcher(stem);
                if (match.matches()) {
                    // A second matching split makes the name ambiguous, so the result is 0.
                    if (found != 0) {
                        return 0;
                    }
                    String digits = match.group(1) != null ? match.group(1) : match.group(2);
                    try {
                        found = Integer.parseInt(digits);
                    } catch (NumberFormatException ignored) {
                        // The digits are too large for an int.
                        return 0;
                    }
                }
                from = at + side.length();
            }
        }
        return found;
    }

    public static String buildImportedName(String instrument,
                                           int extraIndex,
                                           long displayTimeMs,
                                           String timeframeKind,
                                           boolean longSide,
                                           String timeframe) {
        return buildImportedNameWithIndex(instrument, extraIndex, displayTimeMs, timeframeKind, longSide, timeframe, 0);
    }

    public static String buildImportedNameWithIndex(String instrument,
                                                    int extraIndex,
                                                    long displayTimeMs,
                                                    String timeframeKind,
                                                    boolean longSide,
                                                    String timeframe,
                                                    int indexNumber) {
        return buildImportedNameFull(
                instrument,
                extraIndex,
                displayTimeMs,
                timeframeKind,
                longSide,
                timeframe,
                indexNumber,
                CaptureRecord.CHART_OTHER,
                null);
    }

    public static String buildImportedNameFull(String instrument,
                                               int extraIndex,
                                               long displayTimeMs,
                                               String timeframeKind,
                                               boolean longSide,
                                               String timeframe,
                                               int indexNumber,
                                               String chartType,
                                               String timeframeLabel) {
        // A null source name becomes "pasted screenshot", and any extension on it is dropped
        // before sanitizing.
        String base = instrument == null ? "pasted screenshot" : instrument;
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        String cleaned = sanitizeName(base);
        // Uses kind "imported" for the shared name, then cuts the last four characters (".png") so
        // more text can be appended. With index 2, extraIndex 3, label "15m" and source "My
        // Chart.png", the name ends "day long imported #2 HTF 15m My Chart-03.png".
        String chartPart = buildFileNameBase("imported", Math.max(1, extraIndex), displayTimeMs, timeframeKind, longSide, timeframe, indexNumber);
        String stem = chartPart.substring(0, chartPart.length() - 4);
        // A label that normalizes to null leaves plain " HTF"; chart types other than
        // higher-timeframe add nothing.
        String htfPart = CaptureRecord.CHART_HIGHER_TIMEFRAME.equals(chartType)
                ? " HTF" + (CaptureRecord.normalizeTimeframe(timeframeLabel) == null
                ? "" : " " + sanitizeName(CaptureRecord.normalizeTimeframe(timeframeLabel)))
                : "";
        // An extraIndex below 1 is treated as 1, written with at least two digits.
        return stem + htfPart + " " + cleaned + "-" + String.format("%02d", Math.max(1, extraIndex)) + ".png";
    }

    public static String buildFileNameBase(String kind,
                                           int extraIndex,
                                           long displayTimeMs,
                                           String timeframeKind,
                                           boolean longSide,
                                           String timeframe,
                                           int indexNumber) {
        String timestamp;
        // A missing time gives the fixed zero timestamp that parseIndexFromName also accepts.
        if (displayTimeMs <= 0L) {
            timestamp = "0000-00-00 00-00";
        } else {
            ZonedDateTime time = java.time.Instant.ofEpochMilli(displayTimeMs).atZone(NEW_YORK_ZONE);
            timestamp = time.toLocalDate() + " " + time.format(DateTimeFormatter.ofPattern("HH-mm"));
        }
        String kindPart;
        // extra gets a two-digit number (extra-01), add and partial get a plain number (add 2),
        // and any other kind uses its own name.
        if (CaptureRecord.KIND_EXTRA.equals(kind)) {
            kindPart = String.format("extra-%02d", Math.max(1, extraIndex));
        } else if (CaptureRecord.isRevisionKind(kind)) {
            kindPart = kind + " " + Math.max(1, extraIndex);
        } else {
            kindPart = kind;
        }
        // A non-empty timeframe goes before the kind part. For example, kind extra, index 0,
        // layout day, short side and timeframe "SIM" give "... day short SIM extra-01.png".
        String modifier = timeframe == null || timeframe.isEmpty() ? "" : timeframe + " ";
        return timestamp + " " + sanitizeName(timeframeKind) + " " + (longSide ? "long" : "short")
                + " " + modifier + kindPart + revisionSuffix(indexNumber) + ".png";
    }

    public static String buildRevisionFileName(String slotKind,
                                               int revisionNumber,
                                               long displayTimeMs,
                                               String timeframeKind,
                                               boolean longSide,
                                               String timeframe,
                                               int indexNumber) {
        // Only the three single-slot kinds have revisions, and numbering starts at 1.
        if (revisionNumber < 1
                || !(CaptureRecord.KIND_ENTRY.equals(slotKind)
                        || CaptureRecord.KIND_EXIT.equals(slotKind)
                        || CaptureRecord.KIND_ANNOTATION.equals(slotKind))) {
            throw new IllegalArgumentException("Protected slot filename is unavailable");
        }
        // Revision 1 is the plain slot name, such as "... long entry #2.png".
        if (revisionNumber == 1) {
            return buildFileNameBase(slotKind, 0, displayTimeMs, timeframeKind, longSide, timeframe, indexNumber);
        }
        // Later revisions add a two-digit " revision-NN" before the index, so revision 3 gives
        // "... long entry revision-03.png". Locale.ROOT keeps the digits ASCII.
        String current = buildFileNameBase(slotKind, 0, displayTimeMs, timeframeKind, longSide, timeframe, 0);
        return current.substring(0, current.length() - 4)
                + String.format(Locale.ROOT, " revision-%02d", revisionNumber)
                + revisionSuffix(indexNumber) + ".png";
    }

    public static boolean isChartFileName(String fileName) {
        // Accepts HH-mm, an optional identifier, the side, an optional SIM or REPLAY, and an
        // optional dash with digits; nothing else may follow.
        return fileName != null
                && fileName.matches("[0-9]{2}-[0-9]{2} (?:.+ )?(?:long|short)(?: SIM| REPLAY)?(?:-[0-9]+)?");
    }

    public static boolean isScreenshotName(String name) {
        if (name == null) {
            return false;
        }
        // A trailing " #N" is removed first, so indexed names match the same patterns.
        String normalized = appendIndexBeforeExtension(name, 0);
        // Bare slot names such as entry.png or extra-3.png are accepted.
        if (normalized.matches("(?:entry|exit|annotation|extra-[0-9]+)\\.png")) {
            return true;
        }
        // Full names need a timestamp, some text, the side, an optional SIM or REPLAY, and then a
        // known kind part. Animated GIF imports are checked against the raw name.
        return normalized.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2} .+ (?:long|short) (?:SIM |REPLAY )?(?:(?:entry|exit|annotation)(?: revision-[0-9]+)?|extra-[0-9]+|(?:add|partial) [0-9]+|imported.*)\\.png")
                || name.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2} .+ (?:long|short) (?:SIM |REPLAY )?imported.* animated\\.gif");
    }

    public static String sanitizeName(String name) {
        if (name == null) {
            return "chart";
        }
        // Removes backslashes, slashes, colons, asterisks, question marks, double quotes, angle
        // brackets, pipes and control characters, then collapses whitespace. "a/b:  c" becomes "ab
        // c", and an empty result becomes "chart".
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        return cleaned.isEmpty() ? "chart" : cleaned;
    }

    public static boolean isDateString(String value) {
        return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    public static Path notLinkedDir(Path baseDir, long displayTimeMs) {
        return baseDir.resolve(NOT_LINKED_FOLDER).resolve(dateFolderName(displayTimeMs));
    }

    public static Path examplesDir(Path baseDir, long displayTimeMs) {
        return baseDir.resolve(EXAMPLES_FOLDER).resolve(dateFolderName(displayTimeMs));
    }

    public static String exampleFileName(long displayTimeMs, String sourceName, int duplicate) {
        String time = displayTimeMs <= 0L
                ? "00-00-00"
                : java.time.Instant.ofEpochMilli(displayTimeMs)
                        .atZone(NEW_YORK_ZONE)
                        .format(DateTimeFormatter.ofPattern("HH-mm-ss"));
        // Only a duplicate number above 1 adds a " (N)" suffix. These names include seconds in the
        // time.
        String suffix = duplicate > 1 ? " (" + duplicate + ")" : "";
        return time + " " + sanitizeName(sourceName) + " example" + suffix + ".png";
    }

    public static String notLinkedFileName(long displayTimeMs, String sourceName, int duplicate) {
        String time = displayTimeMs <= 0L
                ? "00-00-00"
                : java.time.Instant.ofEpochMilli(displayTimeMs)
                        .atZone(NEW_YORK_ZONE)
                        .format(DateTimeFormatter.ofPattern("HH-mm-ss"));
        String suffix = duplicate > 1 ? " (" + duplicate + ")" : "";
        return time + " " + sanitizeName(sourceName) + " not linked" + suffix + ".png";
    }

    public static String clipFileName(long displayTimeMs, String sourceName, String clipId) {
        // clipId must be 36 characters of lowercase hex digits and hyphens, the length of a UUID
        // string.
        if (clipId == null || !clipId.matches("[0-9a-f-]{36}")) {
            throw new IllegalArgumentException("Clip name is invalid");
        }
        String still = notLinkedFileName(displayTimeMs, sourceName, 1);
        // Reuses the not-linked name for the first copy and replaces its " not linked.png" ending
        // with " REPLAY clip-", the id and ".gif".
        return still.substring(0, still.length() - " not linked.png".length())
                + " REPLAY clip-" + clipId + ".gif";
    }

    public static boolean isMonthString(String value) {
        // Matches a yyyy-MM month folder name.
        return value != null && value.matches("\\d{4}-\\d{2}");
    }

    public static boolean isDayString(String value) {
        // Matches a two-digit day folder name.
        return value != null && value.matches("\\d{2}");
    }
}
