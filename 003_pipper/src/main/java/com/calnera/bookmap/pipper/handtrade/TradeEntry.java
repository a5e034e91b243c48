package com.calnera.bookmap.pipper.handtrade;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The values of a hand-entered trade, with validation, P&L and the parsing and
 * formatting helpers the form uses.
 */
public final class TradeEntry {

    /** Source label for trades entered by hand. */
    public static final String MANUAL_SOURCE = "Entered by hand";

    /** Shown when a trade has no fills or price path. */
    public static final String NO_PATH_MESSAGE = "No fills or price path recorded";

    /** Zone in which dates and times are read and shown. */
    public static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");

    /** Upper limit for the contract count. */
    public static final int MAX_CONTRACTS = 10_000;

    public final String symbol;
    public final boolean isLong;
    public final boolean hasFills;
    /** Epoch ms of the entry. */
    public final long entryTime;
    /**
     * Epoch ms of the exit.
     */
    public final long exitTime;
    public final double entryPrice;
    public final double exitPrice;
    /** NaN when not set. */
    public final double stop;
    /**
     * Like stop, NaN when not set.
     */
    public final double target;
    public final int contracts;
    public final String entryNote;
    public final String exitNote;

    public TradeEntry(String symbol, boolean isLong, boolean hasFills,
                      long entryTime, double entryPrice,
                      long exitTime, double exitPrice, int contracts,
                      double stop, double target, String entryNote, String exitNote) {
        // A null symbol becomes empty, so validate reports it instead of failing.
        this.symbol = symbol == null ? "" : symbol.trim();
        this.isLong = isLong;
        this.hasFills = hasFills;
        this.entryTime = entryTime;
        this.entryPrice = entryPrice;
        this.exitTime = exitTime;
        this.exitPrice = exitPrice;
        this.contracts = contracts;
        this.stop = stop;
        this.target = target;
        // Blank notes are stored as null, so callers only need to test for null.
        this.entryNote = entryNote == null || entryNote.trim().isEmpty()
            ? null : entryNote.trim();
        this.exitNote = exitNote == null || exitNote.trim().isEmpty()
            ? null : exitNote.trim();
    }

    /** Everything wrong with this entry, worded for the trader to fix. */
    public List<String> validate(long nowMillis) {
        // A tick size of 0 means unknown, which skips the off-tick checks.
        return validate(nowMillis, 0);
    }

    /**
     * Off-tick prices are reported, never corrected.
     */
    public List<String> validate(long nowMillis, double tickSize) {
        List<String> problems = new ArrayList<>();
        if (symbol.isEmpty()) problems.add("Instrument: choose or type one");
        // toEpochMillis returns 0 for unreadable text, so a time of 0 or less means it was not
        // read.
        if (entryTime <= 0) problems.add("Entry: date and time as yyyy-mm-dd and hh:mm");
        // The !(x > 0) form also catches NaN, which parseNumber returns for bad text.
        if (!(entryPrice > 0) || !Double.isFinite(entryPrice))
            problems.add("Entry price: a number above 0");
        if (exitTime <= 0) problems.add("Exit: date and time as yyyy-mm-dd and hh:mm");
        if (!(exitPrice > 0) || !Double.isFinite(exitPrice))
            problems.add("Exit price: a number above 0");
        // Compared only when both times were read, so one bad time is not reported twice.
        if (entryTime > 0 && exitTime > 0 && exitTime < entryTime)
            problems.add("Exit is before the entry");
        if (exitTime > nowMillis) problems.add("Exit is in the future");
        if (contracts < 1 || contracts > MAX_CONTRACTS)
            problems.add("Contracts: a whole number from 1 to " + MAX_CONTRACTS);
        // NaN means empty, so only stops that were set are checked.
        if (!Double.isNaN(stop) && !(stop > 0 && Double.isFinite(stop)))
            problems.add("Stop: a number above 0, or empty");
        if (!Double.isNaN(target) && !(target > 0 && Double.isFinite(target)))
            problems.add("Target: a number above 0, or empty");

        // addPriceProblem skips prices that are not positive and finite. A price already reported
        // above, or an empty stop or target, is not also reported as off-tick.
        addPriceProblem(problems, "Entry price", entryPrice, tickSize);
        addPriceProblem(problems, "Exit price", exitPrice, tickSize);
        addPriceProblem(problems, "Stop", stop, tickSize);
        addPriceProblem(problems, "Target", target, tickSize);
        return problems;
    }

    private void addPriceProblem(List<String> problems, String label, double price,
                                 double tickSize) {
        if (price > 0 && Double.isFinite(price) && !isOnTick(price, tickSize)) {
            // Example: with tick 0.25, a price of 4500.1 is shown as 4500.10, and the tick as
            // 0.25.
            problems.add(label + ": " + formatPrice(price, tickSize)
                + " is not a valid " + symbol + " price; prices move in "
                + formatNumber(tickSize));
        }
    }

    /** Price difference times contracts, signed by side. */
    public double grossPnl() {
        // This is in price points, not money. Example: short, entry 100, exit 98, 3 contracts
        // gives +6.
        return (exitPrice - entryPrice) * (isLong ? 1 : -1) * contracts;
    }

    public double pnlForTickValue(double tickValue) {
        // NaN when the tick value is unknown, meaning 0 or less.
        return tickValue > 0 ? grossPnl() * tickValue : Double.NaN;
    }

    /** Whether a stop or target was set. */
    public boolean hasStopOrTarget() {
        return !Double.isNaN(stop) || !Double.isNaN(target);
    }

    /**
     * Reads a date and time in {@link #MARKET_ZONE}.
     *
     * @return epoch milliseconds, or 0 when either cannot be read
     */
    public static long toEpochMillis(String date, String time) {
        try {
            // Only ISO yyyy-mm-dd parses; anything else throws and yields 0.
            LocalDate day = LocalDate.parse(date == null ? "" : date.trim());
            String clock = normalizeTime(time);
            if (clock == null) return 0;
            LocalTime when = LocalTime.parse(
                clock.length() == 5 ? clock + ":00" : clock);
            // This reads as New York wall time. A time in a daylight-saving gap is moved forward,
            // and an overlap uses the earlier offset.
            return day.atTime(when).atZone(MARKET_ZONE).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Accepts {@code 9:30}, {@code 09:30}, {@code 09:30:15}, {@code 0930} and
     * {@code 093000}.
     *
     * @return {@code "HH:MM"} or {@code "HH:MM:SS"}, or null when the text is not a time
     */
    public static String normalizeTime(String text) {
        String value = text == null ? "" : text.trim();
        int hour;
        int minute;
        int second = -1;
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(value);
        if (m.matches()) {
            hour = Integer.parseInt(m.group(1));
            minute = Integer.parseInt(m.group(2));
            if (m.group(3) != null) second = Integer.parseInt(m.group(3));
        } else if (value.matches("\\d{3,4}")) {
            int digits = Integer.parseInt(value);
            hour = digits / 100;
            minute = digits % 100;
        } else if (value.matches("\\d{5,6}")) {
            int digits = Integer.parseInt(value);
            hour = digits / 10000;
            minute = (digits / 100) % 100;
            second = digits % 100;
        } else {
            return null;
        }
        // The digit-only patterns cannot give negative values. A second of -1 means none was
        // given.
        if (hour > 23 || minute > 59 || second > 59) return null;
        // Locale.ROOT keeps ASCII digits whatever the default locale is.
        return String.format(Locale.ROOT, second < 0 ? "%02d:%02d" : "%02d:%02d:%02d",
            hour, minute, second);
    }

    /**
     * Prints a price with the tick size's decimal count, or at its own scale when it
     * has more decimals than that or no tick size is known.
     *
     * @param tickSize the instrument's minimum move, or 0 when not known
     * @return {@code ""} for a price that is not finite
     */
    public static String formatPrice(double price, double tickSize) {
        if (!Double.isFinite(price)) return "";
        int places = decimalPlaces(tickSize);
        // BigDecimal.valueOf uses the shortest decimal form, so 4500.1 stays 4500.1 rather than
        // its binary expansion.
        BigDecimal exact = BigDecimal.valueOf(price).stripTrailingZeros();
        if (places < 0 || exact.scale() > places) {
            // Stripping zeros can leave a negative scale, such as 4.5E+3 for 4500. setScale(0)
            // prints it as 4500.
            return exact.scale() < 0
                ? exact.setScale(0).toPlainString()
                : exact.toPlainString();
        }
        // Example: 4500.5 with tick 0.25 prints as 4500.50.
        return exact.setScale(places).toPlainString();
    }

    /**
     * Whether a price is a whole multiple of the tick size, within a tolerance of
     * 1e-6 to absorb floating point error.
     *
     * @param tickSize minimum price increment; 0 or less means unknown, which accepts
     *                 every price
     */
    public static boolean isOnTick(double price, double tickSize) {
        if (!(tickSize > 0) || !Double.isFinite(price)) return true;
        double multiple = price / tickSize;
        // Example: 4500.3 / 0.25 = 18001.2 is off-tick. The tolerance absorbs results like 0.3 /
        // 0.1 = 2.9999999999999996.
        return Math.abs(multiple - Math.rint(multiple)) < 1e-6;
    }

    /** {@code 0.25} as {@code "0.25"}, {@code 1.0E-5} as {@code "0.00001"}. */
    static String formatNumber(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** Decimal places displayed by a tick size; {@code -1} when unknown, any count fits. */
    private static int decimalPlaces(double tickSize) {
        if (!(tickSize > 0) || !Double.isFinite(tickSize)) return -1;
        // Examples: 0.25 gives 2 and 5 gives 0. For 10, stripping zeros gives scale -1, which is
        // raised to 0.
        return Math.max(0, BigDecimal.valueOf(tickSize).stripTrailingZeros().scale());
    }

    /**
     * {@code Double.parseDouble} after trimming and dropping spaces, refusing grouping
     * commas.
     *
     * @return the value, or {@code NaN} when the text is not a number
     */
    public static double parseNumber(String text) {
        String clean = text == null ? "" : text.trim().replace(" ", "");
        // Any comma is refused, so a decimal comma like 1,5 fails the same as 1,000.
        if (clean.isEmpty() || clean.indexOf(',') >= 0) return Double.NaN;
        try {
            // parseDouble also accepts forms such as 1e3, Infinity and NaN. validate rejects the
            // values that are not finite.
            return Double.parseDouble(clean);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Returns 0 for blank text, non-integers or values beyond int range. validate then reports 0
     * as out of range.
     */
    public static int parseCount(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Printed as yyyy-mm-dd in MARKET_ZONE, the form toEpochMillis reads back.
     */
    public static String formatDate(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(MARKET_ZONE).toLocalDate().toString();
    }

    public static String formatTime(long epochMillis) {
        // Seconds are dropped, so a time read with seconds prints without them.
        return Instant.ofEpochMilli(epochMillis).atZone(MARKET_ZONE)
            .format(DateTimeFormatter.ofPattern("HH:mm"));
    }
}
