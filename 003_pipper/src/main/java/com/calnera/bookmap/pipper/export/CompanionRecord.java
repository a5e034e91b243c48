/*
 * Holds one Journal export record and renders it two ways: a quoted CSV line matching CSV_HEADER,
 * and a JSON line that nests the payload object unquoted. The constructor rejects payloads that
 * lack surrounding braces or exceed the size cap. percentEncode builds the id fragments that other
 * code embeds in record keys.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.json.TradeJson;

import java.nio.charset.StandardCharsets;

/** One Journal export record, written both as a CSV line and as a JSON line. */
public final class CompanionRecord {
    public static final String CSV_HEADER = "recordType,recordKey,scopeKey,revision,startEt,endEtExclusive,mode,payloadJson";
    public final String recordType; public final String recordKey; public final String scopeKey; public final int revision; public final String startEt; public final String endEtExclusive; public final String mode; public final String payloadJson;
    public CompanionRecord(String recordType, String recordKey, String scopeKey, int revision, String startEt, String endEtExclusive, String mode, String payloadJson) {
        // The payload must be non-null, begin with '{', end with '}' and be at most 262144 UTF-8
        // bytes. Only the braces are checked, not whether the text is valid JSON.
        if (payloadJson == null || !payloadJson.startsWith("{") || !payloadJson.endsWith("}") || payloadJson.getBytes(StandardCharsets.UTF_8).length > 256L*1024) throw new IllegalArgumentException("Export companion record is unavailable or oversized.");
        this.recordType = recordType; this.recordKey = recordKey; this.scopeKey = scopeKey; this.revision = revision; this.startEt = startEt; this.endEtExclusive = endEtExclusive; this.mode = mode; this.payloadJson = payloadJson;
    }
    public String toCsvLine() {
        // Every text field is CSV-quoted, the payload JSON included. The revision stays a bare
        // number, and each line ends with CRLF.
        return quoteCsv(recordType) + ',' + quoteCsv(recordKey) + ',' + quoteCsv(scopeKey) + ','
            + revision + ',' + quoteCsv(startEt) + ',' + quoteCsv(endEtExclusive) + ',' + quoteCsv(mode) + ',' + quoteCsv(payloadJson) + "\r\n";
    }
    public String toJsonLine() {
        // The payload is spliced in raw, so it appears as a nested object under "payload" rather
        // than as a string. Each line ends with a single LF.
        return "{\"recordType\":" + TradeJson.quote(recordType)
            + ",\"recordKey\":" + TradeJson.quote(recordKey)
            + ",\"scopeKey\":" + TradeJson.quote(scopeKey)
            + ",\"revision\":" + revision
            + ",\"startEt\":" + TradeJson.quote(startEt)
            + ",\"endEtExclusive\":" + TradeJson.quote(endEtExclusive)
            + ",\"mode\":" + TradeJson.quote(mode)
            + ",\"payload\":" + payloadJson + "}\n";
    }
    /**
     * Keeps ASCII letters, digits, '-' and '_', and writes every other UTF-8 byte as '%' plus two
     * lowercase hex digits. For example, "a|b" becomes "a%7cb" and a space becomes "%20".
     */
    public static String percentEncode(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so the bytes of multi-byte characters are
            // encoded correctly.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') out.append((char) c);
            else out.append('%').append(Character.forDigit(c >>> 4, 16)).append(Character.forDigit(c & 0xf, 16));
        }
        return out.toString();
    }
    /**
     * Null becomes an empty quoted field, and embedded quotes are doubled.
     */
    private static String quoteCsv(String value) { return "\"" + (value == null ? "" : value).replace("\"", "\"\"") + "\""; }
}
