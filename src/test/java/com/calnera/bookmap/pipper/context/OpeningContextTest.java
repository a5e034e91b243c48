/*
 * Covers the opening-context flow. Manual context is saved through StoreContextHost and read back
 * by OpeningContextLoader. Labels must stay in their named fields through ContextCodec's serialize
 * and parse. OFF mode must do no reads, and level codes map to labels. The loader is AutoCloseable
 * and is used in try-with-resources.
 */
package com.calnera.bookmap.pipper.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.calnera.bookmap.pipper.json.TradeJson;

class OpeningContextTest {

    /**
     * A manual ES entry with one level, PHIGH at 6050.0, saved at time 1000.
     */
    private static ContextStore.ContextEntry es() {
        return new ContextStore.ContextEntry("ES", "2026-12-17", "Trend", "manual", "LONG", "LONG",
                "IN", "PVPOC", null, null, null, null, null, null, Map.of("PHIGH", 6050.0), 1000L);
    }

    @Test
    void manualContextEnteredInSettingsIsReadForATrade() throws Exception {
        ContextStore store = new ContextStore(null);
        // One-element array so the mode callback can record the mode it receives.
        ContextMode[] kept = {null};
        // The host starts in OFF and reports ES as its only instrument.
        StoreContextHost host = new StoreContextHost(store, ContextMode.OFF, m -> kept[0] = m,
                () -> new String[] {"ES"}, () -> { });
        host.setMode(ContextMode.MANUAL);
        assertTrue(host.saveContext(es()));
        // Switching to MANUAL must reach the mode callback.
        assertEquals(ContextMode.MANUAL, kept[0]);
        // The loader's lookup returns null for every symbol and time.
        try (OpeningContextLoader loader = new OpeningContextLoader((symbol, at) -> null)) {
            CompletableFuture<OpeningContext> read = new CompletableFuture<>();
            // The loader delivers the context through the callback, so the future is completed
            // there.
            loader.schedule("t1", host.currentMode(), "ES", 2000L, store, read::complete);
            OpeningContext context = read.get(5, TimeUnit.SECONDS);
            assertEquals(OpeningContext.ContextSource.MANUAL, context.getSource());
            // The serialized context carries the alias ES.
            assertTrue(ContextCodec.serialize(context).contains("\"alias\":\"ES\""));
        }
    }

    @Test
    void storedContextKeepsEachValueInItsNamedFieldThroughTheTradeRow() {
        // Filled as the settings panel fills it: instrument, market, trading day, then the labels.
        ContextStore store = new ContextStore(null);
        // This constructor takes the instrument ESZ6 before the market ES; the second LONG of the
        // shorter entry is SHORT here, so each label's field can be told apart.
        store.put(new ContextStore.ContextEntry("ESZ6", "ES", "2026-12-17", "Trend", "manual", "LONG",
                "SHORT", "IN", "PVPOC", null, null, null, null, "Wide", null, "RTH", Map.of(), 1000L));
        OpeningContext stored = store.snapshot("ESZ6", 2000L);
        // Serializes the snapshot, parses the fields, and rebuilds a manual context from them.
        OpeningContext read = ContextCodec.parseManualContext(
                TradeJson.parseFields(ContextCodec.serialize(stored)), Map.of(), "acct");
        // The same six labels must come back from the stored snapshot and from the parsed copy.
        for (OpeningContext c : List.of(stored, read)) {
            assertEquals(List.of("Trend", "SHORT", "IN", "PVPOC", "Wide", "RTH"), Arrays.asList(c.getDayType(),
                    c.getUserBias(), c.getBalance(), c.getNearestLevel(), c.getIbState(), c.getSessionPhase()));
        }
    }

    @Test
    void offModeNeverReads() {
        // The lookup throws if it is ever called in OFF mode.
        try (OpeningContextLoader loader = new OpeningContextLoader((symbol, at) -> {
            throw new AssertionError("read while off");
        })) {
            // Passes a null store and a result callback that throws if a result is delivered.
            loader.schedule("k", ContextMode.OFF, "ESZ6", 1L, (ContextStore) null,
                    c -> { throw new AssertionError("result while off"); });
        }
    }

    @Test
    void levelLabelsNameProfileAndSessionLevels() {
        assertEquals("Prior point of control", LevelLabels.levelLabel("PVPOC"));
        assertEquals("Prior high", LevelLabels.levelLabel("PHIGH"));
        // An unknown code comes back unchanged.
        assertEquals("XYZ", LevelLabels.levelLabel("XYZ"));
    }
}
