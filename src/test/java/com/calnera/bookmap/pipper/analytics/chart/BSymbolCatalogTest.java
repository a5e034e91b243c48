/*
 * Checks symbol grouping and resolution. Grouping sorts trades by key, counts each group and keeps
 * the latest close time as the group's weight, with that trade's id as tie-break. A symbol
 * resolved at family level yields a group that accepts sibling contracts and micros but not other
 * roots. A blank symbol falls back to the second argument, and category names are normalized, with
 * null becoming UNCLASSIFIED.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.DAY;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class BSymbolCatalogTest {

    @Test
    void groupsTradesByKeyWithTheLatestCloseAsWeight() {
        // a and b use the default ESZ6 and c uses NQZ6, so there are two groups, and the ESZ6
        // group comes first with two trades.
        List<SymbolCatalog.SymbolGroup> groups = SymbolCatalog.groupSymbols(List.of(
                trade("a", T0, T0 + 1000, 10).build(),
                trade("b", T0 + DAY, T0 + DAY + 1000, 10).build(),
                trade("c", T0, T0 + 1000, 10).convention("NQZ6").build()));
        assertEquals(2, groups.size());
        assertEquals("ESZ6", groups.get(0).getKey());
        assertEquals(2, groups.get(0).getCount());
        // The weight is the later close of the two ESZ6 trades, T0 + DAY + 1000, and the tie-break
        // is the id of that trade, b.
        assertEquals(T0 + DAY + 1000, groups.get(0).getWeight());
        assertEquals("b", groups.get(0).getTieBreak());
    }

    @Test
    void familyGroupTakesItsContractsAndMicros() {
        // Resolves ESZ6 from the "futures" category at the FAMILY index.
        SymbolCatalog.ResolvedSymbol family =
                SymbolCatalog.resolveSymbolInCatalog("ESZ6", "futures", SymbolCatalog.SymbolIndex.FAMILY);
        TradeSummary resolved = trade("a", T0, T0 + 1000, 10).strategy("Breakout").build().withTradeInfo(family);
        // Attaching the resolved symbol keeps the strategy as the trade's setup.
        assertEquals("Breakout", resolved.setup());
        SymbolCatalog.SymbolGroup group = SymbolCatalog.groupSymbols(List.of(resolved)).get(0);
        assertTrue(group.isFamilyLevel());
        // The family group accepts the micro contract MESH7 and its own key, and the assertion
        // below shows it rejects the NQ root.
        assertTrue(SymbolCatalog.belongsToGroup(group, "MESH7"));
        assertTrue(SymbolCatalog.belongsToGroup(group, group.getKey()));
        assertFalse(SymbolCatalog.belongsToGroup(group, "NQZ6"));
    }

    @Test
    void blankSymbolFallsBackAndCategoryIsNormalized() {
        SymbolCatalog.ResolvedSymbol resolved =
                SymbolCatalog.resolveSymbolWithFallback(" ", "AAPL", "stocks", null);
        assertEquals("AAPL", resolved.getKey());
        assertEquals("STOCK", resolved.getCategory());
        assertFalse(resolved.isFamilyLevel());
        assertEquals("UNCLASSIFIED", SymbolCatalog.normalizeCategory(null));
    }
}
