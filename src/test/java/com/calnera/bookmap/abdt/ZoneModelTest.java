/*
 * Checks the zone rules on their own, without a host. The rules covered are CSV round trips,
 * sizing in pixels or ticks, snapping to the tick, hit testing, dragging, row text, the two-press
 * delete guard and root symbols. The numbers follow one pattern: a ticks zone of n ticks at tick t
 * is n × t tall around its snapped mid. A pixel zone is pixelHeight × scale tall.
 */
package com.calnera.bookmap.abdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the zone jobs rest on. */
class ZoneModelTest {

    @Test
    void csvRoundTripSkipsBadLines() {
        ZoneModel.Zone px = ZoneModel.createZone("px", 16, ZoneModel.ZoneType.RESISTANCE, 4500, 0.1, 0.25, 8, 7L);
        px.color = "#112233";
        ZoneModel.Zone ticks = ZoneModel.createZone("ticks", 16, ZoneModel.ZoneType.SUPPORT, 4500.1, 0.1, 0.25, 8, 9L);
        List<String> lines = new java.util.ArrayList<>(ZoneModel.toCsvLines(List.of(px, ticks)));
        // A malformed row is inserted between the two good ones and garbage is appended;
        // parseZones must skip both and keep order.
        lines.add(1, "SUPPORT,notanumber,1,2,0,");
        lines.add("garbage");

        List<ZoneModel.Zone> back = ZoneModel.parseZones(lines);
        assertEquals(2, back.size());
        assertEquals(16, back.get(0).pixelHeight);
        assertEquals("#112233", back.get(0).color);
        // 16 pixels at scale 0.1 give a height of 1.6, so top is 4500 + 0.8.
        assertEquals(4500.8, back.get(0).top, 1e-9);
        assertNull(back.get(1).color);
        // The mid 4500.1 snaps to 4500.0 at tick 0.25, and 8 ticks × 0.25 = 2.0, giving 4499.0 to
        // 4501.0.
        assertEquals(4499.0, back.get(1).bottom, 1e-9);
        assertEquals(4501.0, back.get(1).top, 1e-9);
        assertEquals(9L, back.get(1).startTime);
    }

    @Test
    void pixelZoneFallsBackToTicksWithoutAScaleAndRescalesAroundItsMid() {
        // With a NaN scale the pixel zone falls back to ticks: pixelHeight becomes 0 and the
        // height is 4 × 0.5 = 2.0.
        ZoneModel.Zone z = ZoneModel.createZone("px", 20, ZoneModel.ZoneType.SUPPORT, 100, Double.NaN, 0.5, 4, 0);
        assertEquals(0, z.pixelHeight);
        assertEquals(2.0, z.top - z.bottom, 1e-9);

        ZoneModel.Zone p = ZoneModel.createZone("px", 20, ZoneModel.ZoneType.SUPPORT, 100, 0.1, 0.5, 4, 0);
        // At scale 0.1 the 20-pixel zone spans 99 to 101. At 0.2 it spans 20 × 0.2 = 4 around the
        // same mid 100, so 98 to 102.
        ZoneModel.rescaleZone(p, 0.2);
        assertEquals(102, p.top, 1e-9);
        assertEquals(98, p.bottom, 1e-9);
    }

    @Test
    void hitTestFindsEdgesThenBodyAndMisses() {
        // Ten ticks of 1 give 95 to 105. Part 0 is the top edge, 1 the bottom edge and 2 the body,
        // whose offset is the price minus the mid: 102 − 100 = 2. At 110 nothing is hit.
        ZoneModel.Zone z = ZoneModel.createZone("ticks", 0, ZoneModel.ZoneType.SUPPORT, 100, 0.1, 1, 10, 0);
        List<ZoneModel.Zone> list = List.of(z);
        assertEquals(0, ZoneModel.hitTest(list, 105.2, 0.5, 0.1).part);
        assertEquals(1, ZoneModel.hitTest(list, 94.8, 0.5, 0.1).part);
        ZoneModel.ZoneHit body = ZoneModel.hitTest(list, 102, 0.5, 0.1);
        assertEquals(2, body.part);
        assertEquals(2, body.offset, 1e-9);
        assertNull(ZoneModel.hitTest(list, 110, 0.5, 0.1));
    }

    @Test
    void edgeDragsSnapToTheTickAndKeepOneTick() {
        // Four ticks of 0.25 give 99.5 to 100.5. Top dragged to 101.6 snaps to 101.5. Bottom
        // dragged far above stops one tick under the top, at 101.25.
        ZoneModel.Zone z = ZoneModel.createZone("ticks", 0, ZoneModel.ZoneType.SUPPORT, 100, 0.1, 0.25, 4, 0);
        ZoneModel.dragEdge(z, true, 101.6, 0.25);
        assertEquals(101.5, z.top, 1e-9);
        ZoneModel.dragEdge(z, false, 200, 0.25);
        assertEquals(101.25, z.bottom, 1e-9);
        ZoneModel.moveZone(z, 90.1, 0.25);
        assertEquals(90.0, z.mid(), 0.13);
    }

    @Test
    void zoneRowShowsAsManyDecimalsAsTheTick() {
        ZoneModel.Zone q = ZoneModel.createZone("ticks", 0, ZoneModel.ZoneType.SUPPORT, 5001.25, 0.1, 0.25, 8, 0);
        // Two decimals for tick 0.25 and one for tick 0.5. The height in ticks is shown in
        // brackets.
        assertEquals("Buyers 5000.25\u20135002.25 (8t)", ZoneModel.formatZoneRow(q, 0.25));
        ZoneModel.Zone h = ZoneModel.createZone("ticks", 0, ZoneModel.ZoneType.RESISTANCE, 5001.5, 0.1, 0.5, 4, 0);
        assertEquals("Sellers 5000.5\u20135002.5 (4t)", ZoneModel.formatZoneRow(h, 0.5));
    }

    @Test
    void deleteGuardConfirmsOnlyASecondPressInsideTheWindow() {
        // The second argument is the confirm window. Press at 1000 arms; 4000 is 3000 later, past
        // 2500, so it arms again; 5000 is 1000 after that, so it confirms. The next press starts
        // over.
        ZoneModel.DeleteGuard g = new ZoneModel.DeleteGuard();
        assertFalse(g.press(1000, 2500));
        assertFalse(g.press(4000, 2500), "too late: arms again");
        assertTrue(g.press(5000, 2500));
        assertFalse(g.press(5100, 2500), "a confirm resets the guard");
    }

    @Test
    void rootSymbolDropsExchangeAndContractMonth() {
        assertEquals("NQ", ZoneModel.rootSymbol("NQU6.CME"));
        assertEquals("SPY", ZoneModel.rootSymbol("spy@ARCA"));
    }
}
