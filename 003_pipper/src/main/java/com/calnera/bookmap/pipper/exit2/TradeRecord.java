package com.calnera.bookmap.pipper.exit2;

import com.calnera.bookmap.pipper.json.TradeJson;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Execution record for one trade: the first stop order, the stop prices at that
 * moment, the lock baseline stop, the runner count, the lock timeline and the
 * planned exit, with their trades.json and CSV forms.
 *
 * <p>Pure and framework-free. Values are prices only; risk metrics are derived
 * from them at export or analysis.
 */
public final class TradeRecord {

    /** Marker written on rows recorded with the live orders rule. */
    public static final int LIVE_ORDERS_RULE = 1;

    /** Record format version. */
    public static final int VERSION = 1;

    /** Cap on the start stop prices kept per record. */
    public static final int MAX_STOPS = 64;

    /** Delimited export keys. */
    public static final String KEYS = "liveOrdersRule,firstStopPx,stopOfRecordPx,targetsOfRecord,stopTargetSource,runnerCount,changesAfterLock,liveRnBasis,lockAuto,emergencyStop,plannedExitPx,pastPlannedExitPx,stopTriggerPx";

    /** The trade's first stop order price; NaN when not positive. */
    public final double firstStopPx;
    /** One stop price per contract when the first stop order was placed; null when
     *  none was positive. */
    private final double[] startStopsPx;
    /** On a locked trade whose lock had no stop order covering the position: the
     *  stop the lock measured from (the first stop placed after it); NaN otherwise. */
    public final double lockBaselineStopPx;
    /** True when the stop of record was cancelled before the exit. */
    public final boolean stopCancelledBeforeExit;
    /** Contracts kept as runners (no target order) at the close; -1 when not
     *  recorded. */
    public final int runnerCount;
    /** After the lock: the lock, each re-lock and each runner count change, with
     *  time (ms) and price; null when empty or longer than 8192 chars. */
    public final String lockTimeline;
    /** 1 when liveRnPx was priced from the per contract stop risk of the first stop
     *  orders, else 0. */
    public final int liveRnBasis;
    /** The planned exit, or null when none was recorded. */
    public final PlannedExit plannedExit;

    public TradeRecord(double firstStopPx, double[] startStopsPx,
                       double lockBaselineStopPx, boolean stopCancelledBeforeExit,
                       int runnerCount, String lockTimeline, int liveRnBasis) {
        this(firstStopPx, startStopsPx, lockBaselineStopPx, stopCancelledBeforeExit,
                runnerCount, lockTimeline, liveRnBasis, null);
    }

    public TradeRecord(double firstStopPx, double[] startStopsPx,
                       double lockBaselineStopPx, boolean stopCancelledBeforeExit,
                       int runnerCount, String lockTimeline, int liveRnBasis,
                       PlannedExit plannedExit) {
        this.firstStopPx = positiveOrNaN(firstStopPx);
        // Non-positive and non-finite stops are dropped and the rest closed up, with at most
        // MAX_STOPS read: {5, 0, NaN, 6} gives {5, 6}.
        this.startStopsPx = positivePrices(startStopsPx);
        this.lockBaselineStopPx = positiveOrNaN(lockBaselineStopPx);
        this.stopCancelledBeforeExit = stopCancelledBeforeExit;
        // Out-of-range runner counts are stored as -1 (not recorded).
        this.runnerCount = (runnerCount >= 0 && runnerCount <= 999) ? runnerCount : -1;
        // Empty or overlong timelines are dropped.
        this.lockTimeline = (lockTimeline == null || lockTimeline.isEmpty()
                || lockTimeline.length() > 8192)
                ? null : lockTimeline;
        // Any value other than 1 is stored as 0.
        this.liveRnBasis = liveRnBasis == 1 ? 1 : 0;
        this.plannedExit = plannedExit;
    }

    /** A copy with the planned exit replaced. */
    public TradeRecord withPlannedExit(PlannedExit planned) {
        // The already-filtered fields pass back through the constructor; filtering them again
        // changes nothing.
        return new TradeRecord(firstStopPx, startStopsPx, lockBaselineStopPx,
                stopCancelledBeforeExit, runnerCount, lockTimeline, liveRnBasis, planned);
    }

    /** A copy of the start stop prices, or null when none. */
    public double[] getStartStopsPx() {
        // A clone, so callers cannot alter the record's array.
        return startStopsPx == null ? null : startStopsPx.clone();
    }

    /** True when the lock in force was placed by Lock the plan automatically. */
    public boolean isLockAuto() {
        return LockHistory.isAutolocked(LockHistory.parse(lockTimeline));
    }

    /** Order moves plus re-locks and runner changes after the lock; 0 without a lock. */
    public int changesAfterLock(int extraOrderEvents) {
        // A negative order-event count counts as 0.
        return lockTimeline == null ? 0
                : Math.max(0, extraOrderEvents) + LockHistory.countRelocks(LockHistory.parse(lockTimeline));
    }

    /** The record's trades.json fields, each with a leading comma; empty for a null
     *  record. */
    public static String toJson(TradeRecord r) {
        if (r == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(160);
        sb.append(",\"liveOrdersRule\":").append(TradeRecord.LIVE_ORDERS_RULE)
                .append(",\"firstStopPx\":").append(jsonNumber(r.firstStopPx))
                .append(",\"startStopsPx\":").append(jsonArray(r.startStopsPx))
                .append(",\"lockBaselineStopPx\":").append(jsonNumber(r.lockBaselineStopPx))
                .append(",\"stopCancelledBeforeExit\":").append(r.stopCancelledBeforeExit)
                .append(",\"runnerCount\":").append(r.runnerCount)
                .append(",\"lockTimeline\":").append(TradeJson.quote(r.lockTimeline))
                .append(",\"liveRnBasis\":").append(r.liveRnBasis)
                .append(",\"lockAuto\":").append(r.isLockAuto())
                .append(PlannedExit.toJson(r.plannedExit));
        return sb.toString();
    }

    /** A TradeRecord from a parsed trades.json row, or null when the row has no
     *  liveOrdersRule marker. Missing keys read as not recorded (NaN, -1, false,
     *  null). */
    public static TradeRecord fromMap(Map<String, String> obj) {
        // A missing or zero marker reads as 0 and yields null, so rows recorded without the rule
        // get no record.
        if (obj == null || TradeJson.getLong(obj, "liveOrdersRule", 0) < LIVE_ORDERS_RULE) {
            return null;
        }
        double[] arr = null;
        String raw = obj.get("startStopsPx");
        // A JSON null arrives as the text "null" and is treated as no stops.
        if (raw != null && !"null".equals(raw)) {
            List<String> parts = TradeJson.parseArray(raw);
            // At most MAX_STOPS entries are read; unparsable entries become NaN.
            arr = new double[Math.min(parts.size(), MAX_STOPS)];
            for (int i = 0; i < arr.length; i++) {
                try {
                    arr[i] = Double.parseDouble(parts.get(i).trim());
                } catch (RuntimeException ex) {
                    arr[i] = Double.NaN;
                }
            }
        }
        return new TradeRecord(
                TradeJson.getDouble(obj, "firstStopPx", Double.NaN),
                arr,
                TradeJson.getDouble(obj, "lockBaselineStopPx", Double.NaN),
                TradeJson.getBoolean(obj, "stopCancelledBeforeExit", false),
                (int) Math.max(-1, Math.min(1000, TradeJson.getLong(obj, "runnerCount", -1))),
                TradeJson.getString(obj, "lockTimeline"),
                (int) TradeJson.getLong(obj, "liveRnBasis", 0),
                PlannedExit.fromMap(obj));
    }

    /** The CSV cells for one trade's record: the rule marker, first stop, stop of
     *  record, targets of record (';'-joined), their source, runner count,
     *  changesAfterLock, liveRnBasis and lockAuto, then the planned-exit cells;
     *  empty = not recorded. */
    public static String toCsv(TradeRecord r, ExitOutcomes.Outcome outcome, int extraOrderEvents) {
        if (r == null) {
            // Nine empty cells for the record's nine columns in KEYS, then the planned-exit cells,
            // for 13 in all, as in the non-null branch.
            return ",,,,,,,,," + PlannedExit.toCsv(null);
        }
        StringBuilder sb = new StringBuilder(96);
        sb.append(',').append(LIVE_ORDERS_RULE)
                .append(',').append(csvNumber(r.firstStopPx))
                .append(',').append(csvNumber(outcome == null ? Double.NaN : outcome.stopPx))
                .append(',').append(outcome == null || outcome.targetPxs == null ? "" : joinPrices(outcome.targetPxs, ';'))
                .append(',').append(outcome == null ? "" : outcome.status())
                .append(',').append(r.runnerCount < 0 ? "" : String.valueOf(r.runnerCount))
                .append(',').append(r.changesAfterLock(extraOrderEvents))
                .append(',').append(r.liveRnBasis)
                .append(',').append(r.isLockAuto())
                .append(PlannedExit.toCsv(r.plannedExit));
        return sb.toString();
    }

    /** JSON view of the record followed by the close-resolved stop and targets of
     *  record, their source and changesAfterLock; empty for a null record. */
    public static String toJsonWithOutcome(TradeRecord r, ExitOutcomes.Outcome outcome, int extraOrderEvents) {
        if (r == null) {
            return "";
        }
        return toJson(r)
                + ",\"stopOfRecordPx\":" + jsonNumber(outcome == null ? Double.NaN : outcome.stopPx)
                + ",\"targetsOfRecord\":" + jsonArray(outcome == null ? null : outcome.targetPxs)
                + ",\"stopTargetSource\":" + TradeJson.quote(outcome == null ? null : outcome.status())
                + ",\"changesAfterLock\":" + r.changesAfterLock(extraOrderEvents);
    }

    /**
     * README rows for the record fields, followed by the planned-exit rows.
     */
    public static String[][] documentation() {
        return new String[][] {
                { "liveOrdersRule", "1 on rows recorded with the live orders rule: your stop and target orders are the trade's stop and target; without orders they are unknown. Absent on older rows." },
                { "firstStopPx/startStopsPx", "The first stop order of the trade, and one stop price per contract at that moment." },
                { "lockBaselineStopPx", "On a locked trade whose lock had no stop order covering the position: the stop the lock measured from (the first stop placed after it)." },
                { "stopCancelledBeforeExit", "true when the stop of record was cancelled before the exit." },
                { "runnerCount", "Contracts kept as runners (no target order) at the close." },
                { "lockTimeline", "After the lock: the lock, each re-lock and each runner count change, with time (ms) and price." },
                { "liveRnBasis", "1 when liveRnPx was priced from the per contract stop risk of your first stop orders." },
                { "stopOfRecordPx/targetsOfRecord/stopTargetSource", "The stop and targets of record from your orders, and where they came from (orders, unknown)." },
                { "changesAfterLock", "Order moves, re-locks and runner count changes after the lock." },
                { "riskDistPts/rMultiple/fullStop (rows with liveOrdersRule)", "Measured from the first stop order (unlocked) or the stop at the lock (locked); empty when no stop order was in." },
                { "lockAuto", "true when the lock in force at the close came from Lock the plan automatically; false when you locked it or it was not locked." },
                PlannedExit.documentation()[0],
                PlannedExit.documentation()[1],
                PlannedExit.documentation()[2],
                PlannedExit.documentation()[3],
                PlannedExit.documentation()[4]
        };
    }

    private static double positiveOrNaN(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : Double.NaN;
    }

    private static double[] positivePrices(double[] values) {
        // An empty array is treated the same as null.
        if (values == null || values.length == 0) {
            return null;
        }
        int limit = Math.min(values.length, MAX_STOPS);
        int kept = 0;
        double[] out = new double[limit];
        for (int i = 0; i < limit; i++) {
            double px = positiveOrNaN(values[i]);
            if (Double.isFinite(px)) {
                out[kept++] = px;
            }
        }
        return kept == 0 ? null : Arrays.copyOf(out, kept);
    }

    private static String jsonNumber(double value) {
        return Double.isFinite(value) ? String.valueOf(value) : "null";
    }

    private static String csvNumber(double value) {
        if (!Double.isFinite(value)) {
            return "";
        }
        return String.valueOf(value);
    }

    /** JSON array of prices; null = not recorded. */
    private static String jsonArray(double[] values) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(jsonNumber(values[i]));
        }
        return sb.append(']').toString();
    }

    /** Finite prices joined by sep; non-finite entries are skipped. */
    private static String joinPrices(double[] values, char sep) {
        StringBuilder sb = new StringBuilder();
        for (double v : values) {
            if (Double.isFinite(v)) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                // Locale.ROOT keeps the text independent of the JVM's default locale.
                sb.append(String.format(Locale.ROOT, "%s", v));
            }
        }
        return sb.toString();
    }
}
