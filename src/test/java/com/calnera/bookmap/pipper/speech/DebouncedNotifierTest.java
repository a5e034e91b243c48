/*
 * Drives DebouncedNotifier with requests for two symbols and checks that only one risk-off phrase
 * is spoken: the one for ES, with the target-hit prefix.
 */
package com.calnera.bookmap.pipper.speech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DebouncedNotifierTest {

    @Test
    void riskOffIsSpokenOncePerFlatSymbolWithTheTargetHitPrefix() throws Exception {
        List<String> spoken = new ArrayList<>();
        // The first function treats only ES as flat and the second returns 0 for every symbol; the
        // third records each phrase that is spoken.
        DebouncedNotifier notifier = new DebouncedNotifier(symbol -> "ES".equals(symbol), symbol -> 0,
                (symbol, text) -> spoken.add(symbol + ": " + text));
        // Both ES requests merge into one phrase that keeps the target-hit flag from the first; NQ
        // is not flat, so nothing is spoken for it.
        SwingUtilities.invokeAndWait(() -> {
            notifier.request("ES", true);
            notifier.request("ES", false);
            notifier.request("NQ", false);
            notifier.flush();
        });
        notifier.close();

        assertEquals(List.of("ES: Target hit. Risk off. No orders active."), spoken);
    }
}
