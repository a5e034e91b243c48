/*
 * Serializes audit markers to one string and back. Markers are joined by semicolons, and each one
 * is its before value, after value, timestamp and label separated by pipes. The label is URL-safe
 * unpadded Base64, and an empty label field means no label. Encoding the label keeps any semicolon
 * or pipe in its text from splitting the format.
 */
package com.calnera.bookmap.pipper.fees;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class MarkerCodec {
    private MarkerCodec() { }

    public static String encode(List<Marker> markers) {
        // A null or empty list encodes to null, not to an empty string.
        if (markers == null || markers.isEmpty()) return null;
        StringBuilder buf = new StringBuilder();
        for (Marker m : markers) {
            if (m == null) continue;
            if (buf.length() > 0) buf.append(';');
            buf.append(Double.toString(m.getPrice())).append('|')
                    .append(Double.toString(m.getVolume())).append('|')
                    .append(m.getTimestamp()).append('|');
            if (m.getLabel() != null) {
                buf.append(Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(m.getLabel().getBytes(StandardCharsets.UTF_8)));
            }
        }
        // A list holding only nulls also encodes to null.
        return buf.length() == 0 ? null : buf.toString();
    }

    public static List<Marker> decode(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) return Collections.emptyList();
        List<Marker> out = new ArrayList<>();
        for (String part : encoded.split(";", -1)) {
            String[] f = part.split("\\|", -1);
            // A segment without exactly four fields is dropped. So is one whose numbers or Base64
            // fail to parse, so a damaged entry loses only itself.
            if (f.length != 4) continue;
            try {
                String label = f[3].isEmpty() ? null : new String(Base64.getUrlDecoder().decode(f[3]), StandardCharsets.UTF_8);
                out.add(new Marker(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Long.parseLong(f[2]), label));
            } catch (RuntimeException ignored) { }
        }
        return Collections.unmodifiableList(out);
    }
}
