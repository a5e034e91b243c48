/*
 * Filters the trades to one instrument and one day, classifies each with TradeStateClassifier and
 * turns it into a report row. Each row's outcome text gets a suffix that marks a measured or an
 * entered source. The rows are sorted by timestamp before MissedTrades.buildMissedGroup assembles
 * them with the given fees.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.markup2.MarkupTrade;
import com.calnera.bookmap.pipper.markup2.MissedTrades;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Builds the chart's missed-trades report: the instrument's trades of one day, each
 * classified, sorted by time.
 */
public final class ReportBuilder {
    private ReportBuilder() {
    }

    public static MarkupTrade buildReport(List<MissedTrade> input, String instrument,
                                          String day, Predicate<String> entered,
                                          double fallbackRiskDollars, double fees,
                                          Function<MissedTrade, String> noteFor,
                                          java.util.function.LongFunction<String> dayOf) {
        // Missing input, instrument or day gives null rather than an empty report.
        if (input == null || instrument == null || day == null) {
            return null;
        }
        List<MissedTrades.MissedTrade> rows = new ArrayList<>();
        for (MissedTrade trade : input) {
            // Skips null trades, trades with a non-positive timestamp, trades for another
            // instrument and trades whose timestamp dayOf maps to a different day.
            if (trade == null || trade.ts <= 0 || !instrument.equals(trade.instrument)
                    || !day.equals(dayOf.apply(trade.ts))) {
                continue;
            }
            // A null entered predicate passes false as the classifier's session-open argument.
            TradeStateClassifier.Classification classification = TradeStateClassifier.classifyWithDefault(
                    trade, entered != null && entered.test(trade.missId), fallbackRiskDollars);
            // Live and replay measurements both count as measured for the suffix.
            boolean measured = classification.source
                    == TradeStateClassifier.Source.MEASURED_LIVE
                    || classification.source == TradeStateClassifier.Source.MEASURED_REPLAY;
            rows.add(new MissedTrades.MissedTrade(trade.missId, trade.ts, trade.price,
                    trade.direction, noteFor == null ? null : noteFor.apply(trade),
                    MissedTrades.withSourceSuffix(MissedText.outcomeText(classification, true),
                            measured, classification.source
                                    == TradeStateClassifier.Source.ENTERED)));
        }
        // Ascending by timestamp; List.sort is stable, so rows with equal timestamps keep their
        // input order.
        rows.sort(java.util.Comparator.comparingLong(row -> row.timestamp));
        return MissedTrades.buildMissedGroup(instrument, day, fees, rows);
    }
}
