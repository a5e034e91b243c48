package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.categories.TagCodec;
import com.calnera.bookmap.pipper.context.ContextCodec;
import com.calnera.bookmap.pipper.context.ContextMode;
import com.calnera.bookmap.pipper.fees.FillTurnover;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.fees2.ResolvedInstrument;
import com.calnera.bookmap.pipper.handtrade.HandTradeDialog;
import com.calnera.bookmap.pipper.handtrade.TradeEntry;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.swing.JDialog;

/**
 * "Add trade by hand…": the dialog's host. A typed trade that passes the dialog's checks becomes a
 * trade row of its entry day, marked as entered by hand.
 */
final class HandTrades implements HandTradeDialog.HandTradeHost {

    private final Pipper pipper;
    final HandTradeDialog dialog = new HandTradeDialog(this);

    HandTrades(Pipper pipper) {
        this.pipper = pipper;
    }

    void open() {
        dialog.open(pipper.tradeLogWindow.component(), null);
    }

    @Override
    public List<String> getSymbols() {
        synchronized (pipper.aliases) {
            return new ArrayList<>(pipper.aliases);
        }
    }

    @Override
    public String getDefaultSymbol() {
        List<String> symbols = getSymbols();
        return symbols.isEmpty() ? null : symbols.get(0);
    }

    @Override
    public List<String> getSetups() {
        return pipper.playbookArea == null ? List.of() : pipper.playbookArea.getSetups();
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public long getEntryTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The dialog hands the account choice in {@code hasFills}, the setup and the note as the two notes. */
    @Override
    public String saveTrade(TradeEntry trade) {
        Double pointValue = pipper.settings.instrumentPointValueById.get(trade.symbol);
        ResolvedInstrument saved = pipper.instrumentRegistry.resolve(trade.symbol, pointValue == null ? 0d : pointValue);
        if (saved.isResolved()) pointValue = saved.getPointValue();
        double pnl = trade.pnlForTickValue(pointValue == null ? 0.0 : pointValue);
        // The fee of the contracts in and out from the saved fee profiles, as live tracking takes it at close.
        TradeFee fee = pipper.settingsArea.fee(trade.symbol, FillTurnover.balanced(trade.contracts, trade.contracts));
        String id = "hand-" + UUID.randomUUID();
        String row = "{\"record\":\"trade\",\"id\":" + TradeJson.quote(id)
                + ",\"mode\":\"" + (trade.hasFills ? "live" : "sim") + "\",\"source\":\"hand\""
                + ",\"symbol\":" + TradeJson.quote(trade.symbol) + ",\"side\":\"" + (trade.isLong ? "long" : "short")
                + "\",\"qty\":" + trade.contracts + ",\"entryMs\":" + trade.entryTime + ",\"exitMs\":" + trade.exitTime
                + ",\"entryPx\":" + trade.entryPrice + ",\"exitPx\":" + trade.exitPrice
                + (Double.isNaN(pnl) ? "" : ",\"pnl\":" + String.format(Locale.US, "%.2f", pnl))
                + (pointValue == null ? "" : ",\"pointValue\":" + pointValue)
                + (fee.isResolved() ? ",\"fee\":" + fee.getFeeAmount() : "") + ",\"feeStatus\":\"" + fee.getStatus()
                + "\",\"feeSource\":\"" + fee.getFeeSource() + "\"" + (fee.isResolved() && !Double.isNaN(pnl)
                ? ",\"netPnl\":" + String.format(Locale.US, "%.2f", pnl - fee.getFeeAmount()) : "")
                + (Double.isNaN(trade.stop) ? "" : ",\"stopPx\":" + trade.stop)
                + (Double.isNaN(trade.target) ? "" : ",\"targetPx\":" + trade.target)
                + (trade.entryNote == null ? "" : ",\"setup\":" + TradeJson.quote(trade.entryNote))
                + (trade.exitNote == null ? "" : ",\"notes\":"
                        + TradeJson.quote(TagCodec.formatNoteLine(trade.exitTime, Double.NaN, 0.0, trade.exitNote))) + "}";
        if (!pipper.tradeLog.append(TradeLogStore.dayOf(trade.entryTime), row)) return "the Trade Log file could not be written";
        // The market's opening context at the typed entry, per the Trade Log setting, as live trades get it.
        SettingsArea area = pipper.settingsArea;
        pipper.openingContext.schedule(id, EnumLookup.parse(ContextMode.values(), pipper.settings.openingContextMode,
                ContextMode.OFF), trade.symbol, trade.entryTime, area == null ? null : area.contexts, c -> {
                    if (c != null) pipper.tradeLog.update(id, ",\"openingContext\":" + ContextCodec.serialize(c));
                });
        return null;
    }

    @Override
    public void attachDialog(JDialog dialog) {
    }

    /** The instrument's tick size (0 when the host has not added it), for the price checks. */
    @Override
    public double parseNumber(String instrument) {
        double tick = pipper.hud.pips(instrument);
        return Double.isNaN(tick) ? 0.0 : tick;
    }
}
