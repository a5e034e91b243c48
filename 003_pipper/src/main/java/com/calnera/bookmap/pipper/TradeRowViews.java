package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.TradeRecordFactory;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.journal.EasternDates;
import com.calnera.bookmap.pipper.journal.ExportSource;
import com.calnera.bookmap.pipper.json.TradeJson;

import java.util.List;
import java.util.Map;

/**
 * The journal's and the export's views of one trade-log row ({@code "record":"trade"}, the
 * format {@link TradeLogStore} names): its fields {@code id, mode, entryMs, exitMs} (epoch ms),
 * {@code account, symbol, setup, exitReason, entryPx, exitPx, pnl, qty, reviewed}.
 */
final class TradeRowViews {

    private TradeRowViews() {
    }

    static boolean isTrade(Map<String, String> row) {
        return "trade".equals(TradeJson.getString(row, "record"));
    }

    static String mode(Map<String, String> row) {
        return EasternDates.normalizeModeKey(TradeJson.getString(row, "mode"));
    }

    static long entryTime(Map<String, String> row) {
        return TradeJson.getLong(row, "entryMs", 0L);
    }

    /** The ET day of the trade's entry. */
    static String day(Map<String, String> row) {
        return EasternDates.epochMillisToDate(entryTime(row));
    }

    static TradeSummary summary(Map<String, String> row, int index) {
        return TradeRecordFactory.createTradeRecord(TradeJson.getString(row, "id"), index, mode(row),
                entryTime(row), TradeJson.getLong(row, "exitMs", 0L), TradeJson.getString(row, "account"),
                TradeJson.getString(row, "symbol"), TradeJson.getString(row, "setup"),
                TradeJson.getString(row, "exitReason"), TradeJson.getDouble(row, "entryPx", Double.NaN),
                TradeJson.getDouble(row, "exitPx", Double.NaN), TradeJson.getDouble(row, "pnl", Double.NaN),
                (int) TradeJson.getLong(row, "qty", 0L), Double.NaN, Double.NaN, Double.NaN, false, Double.NaN,
                null, null, null, null);
    }

    static ExportSource exportSource(Map<String, String> row) {
        String id = TradeJson.getString(row, "id");
        String account = TradeJson.getString(row, "account");
        String instrument = TradeJson.getString(row, "symbol");
        double pnl = TradeJson.getDouble(row, "pnl", Double.NaN);
        return new ExportSource(id, entryTime(row), mode(row), "", account, false, account, account, instrument,
                instrument, instrument, null, null, pnl, Double.isFinite(pnl), (int) TradeJson.getLong(row, "qty", 0L),
                id, id, null, TradeJson.getBoolean(row, "reviewed", false));
    }

    /** One day's totals as the calendar and the journal's fact cards read them. */
    static TradePosition dayTotals(String day, List<Map<String, String>> rows) {
        int wins = 0, losses = 0, flat = 0;
        double net = 0;
        for (Map<String, String> row : rows) {
            double pnl = TradeJson.getDouble(row, "pnl", 0.0);
            if (pnl > 0) wins++;
            else if (pnl < 0) losses++;
            else flat++;
            net += pnl;
        }
        return new TradePosition(day, rows.size(), wins, losses, flat, net, 0, 0);
    }
}
