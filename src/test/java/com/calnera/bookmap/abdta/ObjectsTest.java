/*
 * Pins down the rules of the drawing model in Objects and of Settings by plain calls with no
 * chart. Each test builds drawings with the factory methods, runs one group of operations (CSV
 * round trip, hit testing, edits, figures, text helpers, settings properties) and checks fields by
 * exact value. TICK is the tick size passed to the factories and figures, so expected prices are
 * multiples of 0.25. S is one second in nanoseconds, for the time fields.
 */
package com.calnera.bookmap.abdta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules under the drawing tool: CSV, hit testing, editing, figures and settings. */
class ObjectsTest {
    private static final double TICK = 0.25;
    private static final long S = 1_000_000_000L;

    @Test
    void csvRoundTripKeepsEveryField() {
        // One drawing from each factory, with both zone sizing modes and both directions of arrow
        // and position, so the round trip covers the fields compared below.
        List<Objects.Drawing> list = new ArrayList<>();
        list.add(Objects.createZone("ticks", 20, Objects.Type.SUPPORT, 4500.1, 0.1, TICK, 8, 10 * S));
        list.add(Objects.createZone("px", 30, Objects.Type.RESISTANCE, 4510, 0.05, TICK, 8, 11 * S));
        list.add(Objects.createHLine(4501.3, TICK, 12 * S));
        list.add(Objects.createVLine(13 * S));
        list.add(Objects.createRay(4502, TICK, 14 * S));
        list.add(Objects.rectangle(4503, 15 * S, 4499, 20 * S, TICK));
        list.add(Objects.measure(4490, 16 * S, 4495, 21 * S, TICK));
        list.add(Objects.createNote(4504, 17 * S, "buy \"here\", then, wait", TICK));
        list.add(Objects.createArrow(true, 4505, 18 * S, TICK));
        list.add(Objects.createArrow(false, 4506, 19 * S, TICK));
        list.add(Objects.position(true, 4500, 5, 10, 20 * S, 30 * S, TICK));
        list.add(Objects.position(false, 4500, 5, 10, 20 * S, 30 * S, TICK));
        // Colour and line style are set after creation so that some rows carry values other than
        // the defaults.
        list.get(2).color = "#ff8000";
        list.get(4).lineStyle = Objects.LineStyle.DASH_LARGE;

        List<String> csv = new ArrayList<>(Objects.toCsv(list));
        // Three bad rows follow the good ones: an unknown type, an HLINE whose price is NaN, and a
        // blank line. fromCsv is expected to drop all three, which is why the size check matches
        // the original list.
        csv.add("NOT_A_TYPE,1,2,3,4,5,6,0,,,");
        csv.add("HLINE,NaN,1,0,0,5,0,0,,,");
        csv.add("");
        List<Objects.Drawing> back = Objects.fromCsv(csv);

        assertEquals(list.size(), back.size());
        for (int i = 0; i < list.size(); i++) {
            Objects.Drawing a = list.get(i), b = back.get(i);
            assertEquals(a.type, b.type);
            assertEquals(a.top, b.top);
            assertEquals(a.bottom, b.bottom);
            assertEquals(a.stopPrice, b.stopPrice);
            assertEquals(a.targetPrice, b.targetPrice);
            assertEquals(a.createdNs, b.createdNs);
            assertEquals(a.endNs, b.endNs);
            assertEquals(a.pixelSize, b.pixelSize);
            assertEquals(a.color, b.color);
            assertEquals(a.lineStyle, b.lineStyle);
            assertEquals(a.text, b.text);
        }
        // The note text holds quotes and commas, which a CSV field has to escape, and it comes
        // back unchanged.
        assertEquals("buy \"here\", then, wait", back.get(7).text);
    }

    @Test
    void factoriesSnapToTheTickAndSizeZones() {
        // A ticks zone of 8 ticks spans 8 × 0.25 = 2.0 in price and keeps pixelSize 0.
        Objects.Drawing zone = Objects.createZone("ticks", 20, Objects.Type.SUPPORT, 4500.1, 0.1, TICK, 8, 0);
        assertEquals(8, Math.round((zone.top - zone.bottom) / TICK));
        assertEquals(0, zone.pixelSize);
        // A px zone keeps its 20 pixels and, at 0.05 price per pixel, spans 20 × 0.05 = 1.0.
        Objects.Drawing px = Objects.createZone("px", 20, Objects.Type.SUPPORT, 4500, 0.05, TICK, 8, 0);
        assertEquals(20, px.pixelSize);
        assertEquals(1.0, px.top - px.bottom, 1e-9);
        // With a NaN price per pixel, the px zone falls back to tick sizing, which shows as
        // pixelSize 0.
        Objects.Drawing fallback = Objects.createZone("px", 20, Objects.Type.SUPPORT, 4500, Double.NaN, TICK, 8, 0);
        assertEquals(0, fallback.pixelSize);
        // 4501.3 snaps to the nearest tick, 4501.25.
        assertEquals(4501.25, Objects.createHLine(4501.3, TICK, 0).top);
        // A short position puts its stop above the entry and its target below: 4500 + 5 = 4505 and
        // 4500 − 10 = 4490.
        Objects.Drawing shortPos = Objects.position(false, 4500, 5, 10, 0, 100, TICK);
        assertEquals(4505, shortPos.stopPrice);
        assertEquals(4490, shortPos.targetPrice);
    }

    @Test
    void hitTestFindsTheHandleUnderThePointer() {
        // A 40-tick zone around 4500 from 100 s; a rectangle from 4520 at 200 s to 4510 at 300 s;
        // a long at 4540 with stop 4535 and target 4550 over the same span; and a vertical line at
        // 400 s.
        Objects.Drawing zone = Objects.createZone("ticks", 0, Objects.Type.SUPPORT, 4500, 0.1, TICK, 40, 100 * S);
        Objects.Drawing rect = Objects.rectangle(4520, 200 * S, 4510, 300 * S, TICK);
        Objects.Drawing pos = Objects.position(true, 4540, 5, 10, 200 * S, 300 * S, TICK);
        Objects.Drawing vline = Objects.createVLine(400 * S);
        List<Objects.Drawing> list = List.of(zone, rect, pos, vline);
        double tol = 0.5;
        long slop = 2 * S;

        // Parts 0 and 1 are the zone's top and bottom edges, and part 2 is its body.
        assertEquals(0, hit(list, zone.top, 150 * S).part);
        assertEquals(1, hit(list, zone.bottom, 150 * S).part);
        Objects.HitResult body = hit(list, 4500, 150 * S);
        assertEquals(2, body.part);
        assertEquals(0, body.index);
        // A body hit reports price and time as offsets from the drawing's top and start: 4500 −
        // top, and 150 s − 100 s = 50 s.
        assertEquals(4500 - zone.top, body.price, 1e-9);
        assertEquals(50 * S, body.time);
        assertNull(hit(list, 4500, 50 * S), "a zone starts at its time");

        // The rectangle is hit as part 4 at its top-left point (4520, 200 s) and as part 7 at its
        // bottom-right point (4510, 300 s). Its middle is body part 2.
        assertEquals(4, hit(list, 4520, 200 * S).part);
        assertEquals(7, hit(list, 4510, 300 * S).part);
        assertEquals(2, hit(list, 4515, 250 * S).part);
        assertTrue(Objects.isMarkerIndex(5));
        assertFalse(Objects.isMarkerIndex(8));

        // Position parts are 8 for the entry line, 9 for the stop (4540 − 5), 10 for the target
        // (4540 + 10), 11 for the end edge at 300 s and 12 for the start edge at 200 s.
        assertEquals(8, hit(list, 4540, 250 * S).part);
        assertEquals(9, hit(list, 4535, 250 * S).part);
        assertEquals(10, hit(list, 4550, 250 * S).part);
        assertEquals(11, hit(list, 4545, 300 * S).part);
        assertEquals(12, hit(list, 4545, 200 * S).part);

        // The vertical line at 400 s is hit 1 s away, inside the 2 s slop, whatever the price.
        assertEquals(13, hit(list, 1234, 401 * S).part);
        // At 4600 nothing lies within 0.5 in price, so the result is null.
        assertNull(Objects.hitTest(list, 4600, 250 * S, tol, slop, 0.1, S / 10));
    }

    /**
     * The hit test with the tolerances the cases above use: 0.5 in price, 2 s in time, then 0.1
     * and a tenth of a second.
     */
    private static Objects.HitResult hit(List<Objects.Drawing> list, double price, long time) {
        return Objects.hitTest(list, price, time, 0.5, 2 * S, 0.1, S / 10);
    }

    @Test
    void editsKeepDrawingsTheRightWayRound() {
        // A long at 4500 with stop 4495 and target 4510, running from 100 ns to 200 ns.
        Objects.Drawing pos = Objects.position(true, 4500, 5, 10, 100, 200, TICK);
        // Dragging the stop (part 9) above the entry is clamped to one tick below it: 4500 − 0.25
        // = 4499.75.
        Objects.resizeEdge(pos, 9, 4520, TICK);
        assertEquals(4499.75, pos.stopPrice, "a long's stop stays below the entry");
        // The target (part 10) snaps 4512.1 to 4512.0.
        Objects.resizeEdge(pos, 10, 4512.1, TICK);
        assertEquals(4512.0, pos.targetPrice);
        // An end set before the start is held 1 ns after the start, so 100 + 1 = 101. A start
        // moved to 20 stays there because it is still before the end.
        Objects.setEndTime(pos, 50, 0);
        assertEquals(101, pos.endNs);
        Objects.setStartTime(pos, 20, 0);
        assertEquals(20, pos.createdNs);

        // Dragging the top-left corner (part 4) below the bottom and past the end is clamped. The
        // top goes to one tick above the bottom, 4500 + 0.25, and the start to 1 ns before the
        // end, 200 − 1.
        Objects.Drawing rect = Objects.rectangle(4510, 100, 4500, 200, TICK);
        Objects.resizeCorner(rect, 4, 4490, 300, TICK);
        assertEquals(4500.25, rect.top);
        assertEquals(199, rect.createdNs);
        // moveRect keeps the size left by the clamp, one tick high and 1 ns wide: a top of 4600
        // gives a bottom of 4599.75, and a start of 1000 gives an end of 1001.
        Objects.moveRect(rect, 4600, 1000, TICK);
        assertEquals(4600, rect.top);
        assertEquals(4599.75, rect.bottom);
        assertEquals(1001, rect.endNs);

        // After the level of a px zone moves to 4503 at 0.1 per pixel, the size reads 60 pixels.
        // Rescaling to 0.05 per pixel then puts the top at 4501.5.
        Objects.Drawing px = Objects.createZone("px", 20, Objects.Type.RESISTANCE, 4500, 0.1, TICK, 8, 0);
        Objects.setLevelPrice(px, 4503, 0.1);
        assertEquals(60, px.pixelSize);
        Objects.syncPixelBands(px, 0.05);
        assertEquals(4501.5, px.top, 1e-9);
    }

    @Test
    void riskRewardAndDeltaFigures() {
        // Risk is 4500 − 4495 = 5, which is 20 ticks and 20 × 0.25 × 50 = 250 dollars. Reward is
        // 10, which is 40 ticks and 500 dollars. The ratio is 500 / 250 = 2.
        Objects.RiskReward rr = Objects.riskRewardOf(4500, 4495, 4510, TICK, 50);
        assertFalse(rr.unlimited);
        assertEquals(2.0, rr.ratio, 1e-9);
        assertEquals(20, rr.riskTicks, 1e-9);
        assertEquals(250, rr.riskDollars, 1e-9);
        assertEquals(40, rr.rewardTicks, 1e-9);
        assertEquals(500, rr.rewardDollars, 1e-9);
        // A stop equal to the entry gives zero risk, which is reported as unlimited. A dollar
        // value of 0 leaves hasDollars false.
        assertTrue(Objects.riskRewardOf(4500, 4500, 4510, TICK, 0).unlimited);
        assertFalse(Objects.riskRewardOf(4500, 4495, 4510, TICK, 0).hasDollars);

        // A move of 2 points is 8 ticks. 100 dollars for 2 points means the configured value for
        // ES works out to 50 per point. An unknown symbol gives 0.
        Objects.DeltaStats d = Objects.deltaOf(4502, 4500, TICK, Objects.configuredValue("ES"));
        assertEquals(8, d.ticks, 1e-9);
        assertEquals(2.0, d.priceDelta, 1e-9);
        assertEquals(100, d.dollars, 1e-9);
        assertEquals("2.00", Objects.formatPoints(d.priceDelta, TICK));
        assertEquals(0, Objects.configuredValue("ZZZ"));
    }

    @Test
    void queriesAndTexts() {
        List<Objects.Drawing> list = List.of(Objects.createHLine(4500, TICK, 0), Objects.createHLine(4510, TICK, 0));
        // 4508 is 2 away from 4510 and 8 away from 4500, so the nearest is index 1.
        assertEquals(1, Objects.nearestIndex(list, 4508));
        assertEquals(1, Objects.lastIndex(list));
        assertEquals(-1, Objects.lastIndex(List.of()));
        assertEquals(0, Objects.activeMask(Objects.Type.SUPPORT, false, true));
        assertEquals(1, Objects.activeMask(null, false, true));
        assertEquals(2, Objects.activeMask(Objects.Type.RECT, true, false));
        // A ticks support zone is described as Buyers with its range: 8 ticks around 4501 span
        // 4500.00 to 4502.00.
        assertEquals("Buyers 4500.00\u20134502.00 (8t)",
            Objects.describe(Objects.createZone("ticks", 0, Objects.Type.SUPPORT, 4501, 0, TICK, 8, 0), TICK));
        assertEquals("3 objects", Objects.objectCountText(3));
        assertEquals("a b", Objects.normalizeText(" a\nb "));
        assertNull(Objects.dashPattern(Objects.LineStyle.SOLID, 2));

        // The gate needs two presses within the window. 1000 arms it. 3000 comes 2000 later,
        // inside 2500, and confirms. 3100 arms it again after the confirm. 9000 comes 5900 after
        // that, past the window, so it arms anew instead of confirming.
        Objects.ConfirmGate gate = new Objects.ConfirmGate();
        assertFalse(gate.tryConfirm(1000, 2500));
        assertTrue(gate.tryConfirm(3000, 2500));
        assertFalse(gate.tryConfirm(3100, 2500));
        assertFalse(gate.tryConfirm(9000, 2500), "an expired press arms again");
    }

    @Test
    void settingsRoundTripAndNormalizers() {
        // Fields are set to values other than the defaults so the trip through Properties shows
        // they were written and read back.
        Settings s = new Settings();
        s.sizeMode = "ticks";
        s.supportTicks = 12;
        s.paletteX = 100;
        s.objectsWinX = 500;
        s.updateUrl = "http://127.0.0.1:1/v.json";
        s.defaultLineStyle = Objects.LineStyle.DOTTED;
        Properties p = new Properties();
        // A key Settings does not own, checked at the end to show that writeTo left it in place.
        p.setProperty("someoneElses", "kept");
        s.writeTo(p);
        // Bad values are written over the saved ones: an opacity of 250 is read back capped at
        // 100, and an unreadable colour falls back to its default.
        p.setProperty("rectFillOpacity", "250");
        p.setProperty("buyersColor", "nonsense");
        Settings back = Settings.fromProperties(p);
        assertEquals("ticks", back.sizeMode);
        assertEquals(12, back.supportTicks);
        assertEquals(100, back.paletteX);
        assertEquals(500, back.objectsWinX);
        assertEquals("http://127.0.0.1:1/v.json", back.updateUrl);
        assertEquals(Objects.LineStyle.DOTTED, back.defaultLineStyle);
        assertEquals(100, back.rectFillOpacity);
        assertEquals("#46be6e", back.buyersColor);
        assertEquals("kept", p.getProperty("someoneElses"));
        // Empty properties give the defaults, here the built-in update URL constant.
        assertEquals(ABetterDrawingToolAdvanced.VERSION_URL, Settings.fromProperties(new Properties()).updateUrl);
        // A line width of 8 clamps to 3, a negative seed takes the given fallback, and a
        // capitalised colour without # becomes # followed by lower case.
        assertEquals(3, Settings.clampLineWidth(8));
        assertEquals(7.5, Settings.normalizeSeed(-1, 7.5));
        assertEquals("#aabbcc", Settings.normalizeColor("AABBCC"));
    }
}
