package com.calnera.bookmap.pipper.hud;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps every number in an HTML text snippet in {@code white-space:nowrap} spans, so a value can
 * never wrap mid-figure across lines.
 *
 * <p>The scanner walks the markup: tags, {@code &entities;} and {@code %%...%%} segments pass
 * through verbatim, and plain text between them gets the wrap.
 */
public final class NumberSpans {
    static final String NOWRAP_SPAN_OPEN = "<span style='white-space:nowrap'>";
    static final String SPAN_CLOSE = "</span>";

    // A number with optional sign, dollar sign, thousands separators, decimals and unit
    // (pt/pts, t, %, R), not preceded by a word character, dot or dollar sign.
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![\\w.$])[+\\-]?\\$?[+\\-]?\\d[\\d,]*(?:\\.\\d+)?(?: ?(?:pts|pt)(?![A-Za-z])|t(?![A-Za-z])|%|R(?![A-Za-z]))?");

    // Read back a raw span tag's class, so a wrapped number keeps the style it lives under.
    private static final Pattern CLASS =
            Pattern.compile("class='(hud-[a-z0-9]+)'");

    private NumberSpans() {}

    /** {@code body} with every number outside of tags and entities wrapped in a nowrap span.
     *  Numbers inside a span with a {@code hud-} class are wrapped in a span of the same class. */
    public static String wrapNumbers(String body) {
        // Null and empty input are returned as given.
        if (body == null || body.isEmpty()) return body;
        StringBuilder out = new StringBuilder(body.length() + 64);
        StringBuilder text = new StringBuilder();
        ArrayDeque<String> spans = new ArrayDeque<>();
        int i = 0;
        int n = body.length();
        while (i < n) {
            char c = body.charAt(i);
            int end = -1;
            if (c == '<') {
                // A '<' with no closing '>' stays in the text.
                end = body.indexOf('>', i);
            } else if (c == '&') {
                int semi = body.indexOf(';', i);
                // An '&' counts as an entity only when a ';' follows within 10 chars, as in
                // "&nbsp;". Otherwise it is plain text.
                if (semi > i && semi - i <= 10) end = semi;
            } else if (c == '%' && body.startsWith("%%", i)) {
                int close = body.indexOf("%%", i + 2);
                // The segment ends on the second '%' of the closing pair. An unclosed "%%" stays
                // in the text.
                if (close > i) end = close + 1;
            }
            if (end < 0) {
                text.append(c);
                i++;
                continue;
            }
            // Text before a tag is flushed under the class in effect before that tag is tracked.
            flushNumbers(text, out, currentSpanClass(spans));
            trackSpanTag(spans, body.substring(i, end + 1));
            out.append(body, i, end + 1);
            i = end + 1;
        }
        flushNumbers(text, out, currentSpanClass(spans));
        return out.toString();
    }

    private static void trackSpanTag(ArrayDeque<String> spans, String tag) {
        // Tags are matched case-insensitively with a fixed locale.
        String lower = tag.toLowerCase(Locale.ROOT);
        if (lower.startsWith("<span")) {
            Matcher m = CLASS.matcher(tag);
            // Spans without a hud- class push an empty entry, so their closing tag pops the right
            // one.
            spans.push(m.find() ? m.group(1) : "");
        } else if (lower.startsWith("</span") && !spans.isEmpty()) {
            spans.pop();
        }
    }

    /** Class of the nearest enclosing span that has one, or {@code null} when none does. */
    private static String currentSpanClass(ArrayDeque<String> spans) {
        // push adds at the head, so iteration starts at the innermost span.
        for (String c : spans) {
            if (!c.isEmpty()) return c;
        }
        return null;
    }

    private static void flushNumbers(StringBuilder text, StringBuilder out, String spanClass) {
        if (text.length() == 0) return;
        // One opening tag per segment, built once outside the match loop.
        String open = spanClass == null
                ? NOWRAP_SPAN_OPEN
                : "<span class='" + spanClass + "' style='white-space:nowrap'>";
        Matcher m = NUMBER.matcher(text);
        int last = 0;
        while (m.find()) {
            // Each number is copied unchanged between the opening tag and the closing tag.
            out.append(text, last, m.start()).append(open).append(m.group()).append(SPAN_CLOSE);
            last = m.end();
        }
        out.append(text, last, text.length());
        // The buffer is cleared so the next text segment starts empty.
        text.setLength(0);
    }
}
