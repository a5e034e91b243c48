/*
 * Checks the post-loss continuation signal of the tilt detector. A trade is flagged when it is
 * entered soon enough after a losing trade closes, whenever it closes itself. An entry 10 minutes
 * after the loss closes gives one signal, while an entry 40 minutes after gives none.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.util.List;
import org.junit.jupiter.api.Test;

class BTiltDetectorTest {
    /**
     * Shared by both tests; with these settings the expected signal is the continuation kind.
     */
    private static final TiltDetector.TiltSettings CONTINUATION_ONLY =
            new TiltDetector.TiltSettings(true, true, 30, false, 3, false, 8, 60);

    @Test
    void entryWithinWindowAfterALossSignalsEvenWhenTheTradeClosesLater() {
        // next enters 10 minutes after the loss closes but stays open 70 minutes, so the signal
        // depends on the entry time, not the close time.
        List<TradeSummary> trades = List.of(
                trade("loss", T0, T0 + 10 * MIN, -80).build(),
                trade("next", T0 + 20 * MIN, T0 + 90 * MIN, 40).build());
        TiltDetector.TiltResult result = TiltDetector.analyze(trades,
                NetPnlCalculator.PnlBasis.GROSS, CONTINUATION_ONLY);
        assertEquals(1, result.getSignals().size());
        // Exactly one signal, of the continuation kind.
        assertEquals(TiltDetector.TiltSignalKind.POST_LOSS_CONTINUATION,
                result.getSignals().get(0).getKind());
    }

    @Test
    void entryAfterTheWindowDoesNotSignal() {
        // next enters 40 minutes after the loss closes, which is outside the window.
        List<TradeSummary> trades = List.of(
                trade("loss", T0, T0 + 10 * MIN, -80).build(),
                trade("next", T0 + 50 * MIN, T0 + 55 * MIN, 40).build());
        assertEquals(0, TiltDetector.analyze(trades, NetPnlCalculator.PnlBasis.GROSS,
                CONTINUATION_ONLY).getSignals().size());
    }
}
