/*
 * Finds an existing name that matches a candidate after normalizing both and ignoring case,
 * optionally skipping the caller's own name, and builds the duplicate-setup message.
 */
package com.calnera.bookmap.pipper.names;

import java.util.function.UnaryOperator;

public final class Names {

    private Names() {}

    public static String findSimilarName(Iterable<String> names, String candidate, String ignoreName, UnaryOperator<String> normalizer) {
        String target = normalizer.apply(candidate);
        boolean skippedIgnored = false;
        for (String name : names) {
            // Only the first entry equal to ignoreName is skipped, so a second copy of it still
            // counts as a match.
            if (!skippedIgnored && ignoreName != null && ignoreName.equals(name)) {
                skippedIgnored = true;
                continue;
            }
            if (normalizer.apply(name).equalsIgnoreCase(target)) {
                return name;
            }
        }
        return null;
    }

    public static String duplicateSetupMessage(String name) {
        return "A setup named \u2018" + name + "\u2019 already exists. Choose a different name.";
    }
}
