package com.calnera.bookmap.pipper.screenshot;

/**
 * Which trade the next screenshot is linked to, resolved from the latest
 * saved trade.
 */
public final class TradeLink {
    /** Description used when no trade is linked. */
    public static final String UNLINKED = "Not linked to a trade";

    public static final String NO_RECORDED_TRADE = "no recorded trade";
    public static final String NO_TRADE_TODAY = "no trade today";
    public static final String OTHER_ACCOUNT = "the trade shown is on another account";

    /**
     * OPEN_TRADE and UNLINKED carry no trade id.
     */
    public enum Kind { OPEN_TRADE, TRADE, UNLINKED }

    public final Kind kind;
    /** Non-null only for {@link Kind#TRADE}. */
    public final String tradeId;
    /** Without the "Next screenshot:" prefix, which {@link #nextLabel} supplies. */
    public final String description;
    /** Non-null only for {@link Kind#UNLINKED}: why, in one phrase. */
    public final String detail;

    private TradeLink(Kind kind, String tradeId, String description, String detail) {
        this.kind = kind;
        this.tradeId = tradeId;
        this.description = description;
        this.detail = detail;
    }

    /**
     * A null symbol is left out: this gives "the open trade", or "the open ES trade" for ES.
     */
    public static TradeLink openTrade(String symbol) {
        return new TradeLink(Kind.OPEN_TRADE, null,
                "the open " + (symbol == null ? "" : symbol + " ") + "trade", null);
    }

    public static TradeLink unlinked(String reason) {
        // A null reason becomes NO_RECORDED_TRADE, so detail is never null here.
        return new TradeLink(Kind.UNLINKED, null, UNLINKED,
                reason == null ? NO_RECORDED_TRADE : reason);
    }

    /**
     * Resolve the latest saved trade against the one currently on screen.
     *
     * @param liveSymbol   the symbol on screen, or null if unknown
     * @param liveAccount  the account id on screen, or null if unknown
     * @param today        the current day
     * @param tradesToday  how many trades are recorded for {@code today}
     * @param latest       the newest trade, or null if there is none
     */
    public static TradeLink resolve(String liveSymbol, String liveAccount, String today,
            int tradesToday, TradeRecord latest) {
        // The checks run in a fixed order, and the first one that fails supplies the reason.
        if (latest == null || latest.tradeId == null) {
            return unlinked(NO_RECORDED_TRADE);
        }
        // Days are compared as exact strings. A null today never matches.
        if (today == null || !today.equals(latest.day)) {
            return unlinked(tradesToday > 0
                    ? "the trade shown is from " + latest.day
                    : NO_TRADE_TODAY);
        }
        // An unknown live symbol skips this check.
        if (liveSymbol != null && !liveSymbol.equals(latest.symbol)) {
            return unlinked("the trade shown is on "
                    + (latest.instrument == null ? "another instrument" : latest.instrument));
        }
        // The account is compared only when both sides are known.
        if (liveAccount != null && latest.account != null
                && !liveAccount.equals(latest.account)) {
            return unlinked(OTHER_ACCOUNT);
        }
        // The description is the record's summary as given.
        return new TradeLink(Kind.TRADE, latest.tradeId, latest.summary, null);
    }

    public boolean isUnlinked() {
        return kind == Kind.UNLINKED;
    }

    /** The link for display; an unlinked one carries its reason. */
    public String label() {
        // An unlinked link reads, for example, "Not linked to a trade (no trade today)".
        return kind == Kind.UNLINKED ? UNLINKED + " (" + detail + ")" : description;
    }

    public String nextLabel() {
        return "Next screenshot: " + label();
    }

    /** Formats "Trade N · instrument · outcome". */
    public static String describe(int tradeNumber, String instrument, String outcome) {
        String name = instrument == null || instrument.isEmpty() ? "trade" : instrument;
        // For example, (3, "ES", "win") gives "Trade 3 · ES · win", and (0, "ES", "loss") gives
        // "ES trade · loss".
        String trade = tradeNumber > 0 ? "Trade " + tradeNumber + " \u00b7 " + name
                : instrument == null || instrument.isEmpty() ? name : name + " trade";
        return trade + " \u00b7 " + outcome;
    }

    /** The facts of a saved trade that a link is resolved from. */
    public static final class TradeRecord {
        final String tradeId;
        final String symbol;
        final String account;
        final String day;
        final String summary;
        final String instrument;

        public TradeRecord(String tradeId, String symbol, String account, String day,
                String instrument, String summary) {
            this.tradeId = tradeId;
            this.symbol = symbol;
            this.account = account;
            this.day = day;
            this.instrument = instrument;
            this.summary = summary;
        }
    }
}
