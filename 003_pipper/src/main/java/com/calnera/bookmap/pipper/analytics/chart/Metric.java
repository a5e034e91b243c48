/*
 * Maps each plotted trade statistic to a display label, returned by toString, and to two readings
 * of a TradeStats.GroupRow: the value to plot and the number of samples behind that value.
 */
package com.calnera.bookmap.pipper.analytics.chart;

/** Which trade statistic a chart plots. */
public enum Metric {
    MONEY("P&L"),
    WIN_RATE("Win rate"),
    AVERAGE_R("Avg R"),
    EXPECTANCY("Expectancy"),
    TRADES("Trades");

    private final String label;

    Metric(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /** The metric's value for a row. */
    public double extractValue(TradeStats.GroupRow row) {
        switch (this) {
            case MONEY: return row.getTotalPnl();
            case WIN_RATE: return row.getWinRate();
            case AVERAGE_R: return row.getAverageRisk();
            case EXPECTANCY: return row.getAveragePnl();
            case TRADES: default: return row.getTradeCount();
        }
    }

    /** Number of samples behind the metric's value. */
    public int extractCount(TradeStats.GroupRow row) {
        switch (this) {
            case MONEY: case EXPECTANCY: return row.getPnlCount();
            // Win-rate samples are wins plus losses, not the row's trade count.
            case WIN_RATE: return row.getWinCount() + row.getLossCount();
            case AVERAGE_R: return row.getRiskCount();
            case TRADES: default: return row.getTradeCount();
        }
    }
}
