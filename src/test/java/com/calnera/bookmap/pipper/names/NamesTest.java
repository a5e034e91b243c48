/*
 * Checks findSimilarName: a name matches after the given trim-and-lowercase normalizer, except for
 * the name passed in as the one being renamed.
 */
package com.calnera.bookmap.pipper.names;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NamesTest {

    @Test
    void similarSetupNameIsFoundExceptTheOneBeingRenamed() {
        List<String> setups = List.of("Breakout", "Fade");
        assertEquals("Breakout", Names.findSimilarName(setups, " breakout ", null,
                s -> s.trim().toLowerCase(Locale.ROOT)));
        // BREAKOUT would match Breakout, but Breakout is the name being renamed, so nothing is
        // returned.
        assertNull(Names.findSimilarName(setups, "BREAKOUT", "Breakout",
                s -> s.trim().toLowerCase(Locale.ROOT)));
    }
}
