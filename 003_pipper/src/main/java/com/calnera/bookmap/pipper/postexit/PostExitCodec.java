/*
 * Converts a PostExitTracker.TradeSummary to and from one pipe-separated text line. Decoding never
 * throws: null, blank or malformed input gives an unavailable summary with status
 * UNAVAILABLE_LEGACY. Field order in decodeSnapshot must match encodeSnapshot exactly.
 */
package com.calnera.bookmap.pipper.postexit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class PostExitCodec {
    private PostExitCodec() {
    }

    // Pipe-separated record: header, Base64 text fields, scalar fields, then one comma-separated group per horizon.
    public static String encodeSnapshot(PostExitTracker.TradeSummary summary) {
        if (summary == null) return null;
        StringBuilder out = new StringBuilder(320);
        // Numbers are written with Java's default toString, which Double.parseDouble and
        // Long.parseLong read back, including NaN and Infinity.
        out.append("v1@").append("BOOKMAP_LAST_TRADE_PRINT")
                .append('@').append("BOOKMAP_CURRENT_TIME").append('|')
                .append(encodeText(summary.getKey())).append('|')
                .append(encodeText(summary.getInstrument())).append('|')
                .append(summary.isBuy()).append('|')
                .append(summary.getEntryPrice()).append('|')
                .append(summary.getEntryTime()).append('|')
                .append(summary.getQuantity()).append('|')
                .append(summary.getMaxGain()).append('|')
                .append(summary.getMaxLoss());
        for (PostExitTracker.HorizonResult horizon : summary.getHorizons()) {
            // Nine comma fields per horizon. URL-safe Base64 text never contains '|' or ',', so
            // the splits cannot be thrown off by key or instrument text.
            out.append('|').append(horizon.getMinutes()).append(',')
                    .append(horizon.getStatus().name()).append(',')
                    .append(horizon.getMaxGain()).append(',')
                    .append(horizon.getMaxLoss()).append(',')
                    .append(horizon.getMaxGainRatio()).append(',')
                    .append(horizon.getMaxLossRatio()).append(',')
                    .append(horizon.getDueAt()).append(',')
                    .append(horizon.getCompletedAt()).append(',')
                    .append(horizon.getSampleCount());
        }
        return out.toString();
    }

    public static PostExitTracker.TradeSummary decodeSnapshot(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return PostExitTracker.unavailableSummary(PostExitTracker.MeasurementStatus.UNAVAILABLE_LEGACY);
        }
        try {
            // A limit of -1 keeps empty fields, such as an encoded null text, so positions do not
            // shift.
            String[] parts = encoded.split("\\|", -1);
            // Thirteen parts means the header, eight scalar fields and at least four horizon
            // groups.
            if (parts.length < 13
                    || !"v1@BOOKMAP_LAST_TRADE_PRINT@BOOKMAP_CURRENT_TIME".equals(parts[0])) {
                throw new IllegalArgumentException();
            }
            List<PostExitTracker.HorizonResult> horizons = new ArrayList<>();
            // Every part after index 8 is read as a horizon group.
            for (int i = 9; i < parts.length; i++) {
                String[] fields = parts[i].split(",", -1);
                if (fields.length != 9) throw new IllegalArgumentException();
                horizons.add(new PostExitTracker.HorizonResult(
                        Integer.parseInt(fields[0]), parseStatus(fields[1]),
                        parseNumber(fields[2]), parseNumber(fields[3]),
                        parseNumber(fields[4]), parseNumber(fields[5]),
                        Long.parseLong(fields[6]), Long.parseLong(fields[7]),
                        Long.parseLong(fields[8])));
            }
            return new PostExitTracker.TradeSummary(
                    decodeText(parts[1]), decodeText(parts[2]),
                    Boolean.parseBoolean(parts[3]), parseNumber(parts[4]),
                    Long.parseLong(parts[5]), parseNumber(parts[6]),
                    parseNumber(parts[7]), parseNumber(parts[8]), horizons);
        } catch (RuntimeException malformed) {
            return PostExitTracker.unavailableSummary(PostExitTracker.MeasurementStatus.UNAVAILABLE_LEGACY);
        }
    }

    /**
     * An unknown status name maps to UNAVAILABLE_LEGACY instead of failing the whole record.
     */
    private static PostExitTracker.MeasurementStatus parseStatus(String value) {
        for (PostExitTracker.MeasurementStatus status : PostExitTracker.MeasurementStatus.values()) {
            if (status.name().equals(value)) return status;
        }
        return PostExitTracker.MeasurementStatus.UNAVAILABLE_LEGACY;
    }

    private static double parseNumber(String value) {
        return Double.parseDouble(value);
    }

    /**
     * A null text becomes an empty field. decodeText turns an empty field back into null, so an
     * empty string also comes back as null.
     */
    private static String encodeText(String value) {
        return value == null ? "" : Base64.getUrlEncoder().withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeText(String value) {
        return value.isEmpty() ? null : new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
