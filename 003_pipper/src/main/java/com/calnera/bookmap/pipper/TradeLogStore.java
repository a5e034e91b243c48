package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.RuleBreakStats;
import com.calnera.bookmap.pipper.analytics.chart.TradeRecordFactory;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.context.ContextCodec;
import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.exit.TradeFormat;
import com.calnera.bookmap.pipper.exit2.LockHistory;
import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.fees.FeeMessages;
import com.calnera.bookmap.pipper.fees.FeeSource;
import com.calnera.bookmap.pipper.fees.ModeDefaults;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.fees.ResolutionStatus;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.journal.ExportSource;
import com.calnera.bookmap.pipper.json.JsonFiles;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.journal.RestoreGate;
import com.calnera.bookmap.pipper.markup2.EnumLookup;
import com.calnera.bookmap.pipper.metrics.StopLevels;
import com.calnera.bookmap.pipper.postexit.PostExitCodec;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;
import com.calnera.bookmap.pipper.postexit.StopRules;
import com.calnera.bookmap.pipper.review.ReviewState;
import com.calnera.bookmap.pipper.review.TradeScores;
import com.calnera.bookmap.pipper.riskneutral.RnCover;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The trade log on disk and in memory: one JSON object a line, one file per ET trading day
 * ({@code <folder>/<yyyy-mm-dd>.jsonl}). Every change goes through the restore gate and tells the
 * listeners.
 *
 * <p>A trade row is {@code {"record":"trade","id":..,"mode":"live|sim|replay","account":..,
 * "symbol":..,"side":"long|short","qty":..,"entryMs":..,"exitMs":..,"entryPx":..,"exitPx":..,
 * "pnl":<gross dollars>,"pointValue":..,"stopPx":..,"targetPx":..,"setup":..,"exitReason":..,
 * "entryNote":..,"exitNote":..,"source":"live|hand","tradeLog":<what-if fill log>,
 * "ruleBreaks":<RuleVerdict>,"entryTags","exitTags","notes","tagSummary":<TradeTags.TagRecord>,
 * "images":[..]}}. Later edits are {@code {"record":"meta-update","id":..,<fields>}}
 * rows in the same day file; {@link #trades()} lays them over the trade in file order (review state,
 * scores, {@code categories}, {@code ruleNotes}, {@code checklist}, the plan locked after close
 * {@code plan, planAddedMs, planEntryPx, planStopPx, planTargets}, {@code notes}).
 */
public final class TradeLogStore {

    /** Trading days are counted in the market's zone. */
    public static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");

    private final Path folder;
    private final RestoreGate gate;
    private final Object lock = new Object();
    /** Raw lines by day file name, in day order. */
    private final Map<String, List<String>> days = new TreeMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public TradeLogStore(Path folder, RestoreGate gate) {
        this.folder = folder;
        this.gate = gate;
    }

    /** The folder of the day files. */
    public Path folder() {
        return folder;
    }

    /** The lock that every writer of the day files holds. */
    public Object lock() {
        return lock;
    }

    /** The file of one ET trading day. */
    public Path dayFile(String dayEtYmd) {
        return folder.resolve(dayEtYmd + ".jsonl");
    }

    /** Reads every day file again (at start and after a restore), then tells the listeners. */
    public void load() {
        synchronized (lock) {
            days.clear();
            days.putAll(readDays());
        }
        fireChanged();
    }

    private Map<String, List<String>> readDays() {
        Map<String, List<String>> read = new TreeMap<>();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jsonl")) {
                for (Path f : files) {
                    String day = f.getFileName().toString().replace(".jsonl", "");
                    try {
                        read.put(day, new ArrayList<>(Files.readAllLines(f, StandardCharsets.UTF_8)));
                    } catch (IOException unreadable) {
                        // skip this day, keep reading the others
                    }
                }
            } catch (IOException e) {
                // keep what was read
            }
        }
        return read;
    }

    /** Every non-blank line, oldest day first. */
    public List<String> lines() {
        List<String> all = new ArrayList<>();
        synchronized (lock) {
            for (List<String> day : days.values()) {
                for (String line : day) if (!line.isBlank()) all.add(line);
            }
        }
        return all;
    }

    /** Every row parsed to its fields, oldest day first; lines that don't parse are skipped. */
    public List<Map<String, String>> rows() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines()) {
            try {
                rows.add(TradeJson.parseFields(line));
            } catch (RuntimeException bad) {
                // skip
            }
        }
        return Collections.unmodifiableList(rows);
    }

    /** Appends one row to a day's file, under the gate, and tells the listeners. */
    public boolean append(String dayEtYmd, String json) {
        gate.beginMutation();
        try {
            synchronized (lock) {
                if (!JsonFiles.appendLine(dayFile(dayEtYmd), json)) return false;
                days.computeIfAbsent(dayEtYmd, d -> new ArrayList<>()).add(json);
            }
        } finally {
            gate.finishMutation();
        }
        fireChanged();
        return true;
    }

    /** Deletes every day file (after the caller's safety backup), then reads the empty log. */
    public boolean clearAll() {
        boolean ok = true;
        gate.beginMutation();
        try {
            synchronized (lock) {
                if (Files.isDirectory(folder)) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jsonl")) {
                        for (Path f : files) Files.deleteIfExists(f);
                    } catch (IOException e) {
                        ok = false;
                    }
                }
            }
        } finally {
            gate.finishMutation();
        }
        load();
        return ok;
    }

    /** Tells the listener after every change (load, append, update); any thread. */
    public void addListener(Runnable onChange) {
        listeners.add(onChange);
    }

    void fireChanged() {
        for (Runnable r : listeners) r.run();
    }

    /** The ET trading day ({@code yyyy-mm-dd}) of an epoch time. */
    public static String dayOf(long epochMs) {
        return Instant.ofEpochMilli(epochMs).atZone(MARKET_ZONE).toLocalDate().toString();
    }

    /** Trade rows with their meta-update rows laid over them, oldest day first. */
    public List<Map<String, String>> trades() {
        Map<String, Map<String, String>> byId = new LinkedHashMap<>();
        for (Map<String, String> row : rows()) {
            String id = row.get("id");
            if (id == null) continue;
            if ("trade".equals(row.get("record"))) {
                byId.put(id, new LinkedHashMap<>(row));
            } else if ("meta-update".equals(row.get("record")) && byId.containsKey(id)) {
                Map<String, String> merged = byId.get(id);
                row.forEach((k, v) -> { if (!"record".equals(k)) merged.put(k, v); });
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** One trade's fields with its updates, or null. */
    public Map<String, String> trade(String id) {
        for (Map<String, String> t : trades()) if (t.get("id").equals(id)) return t;
        return null;
    }

    /**
     * Records an edit of one trade: a meta-update row with the given comma-led JSON fields (as
     * {@code ReviewState.appendJson} and {@code TradeScores.appendJson} write them), in the trade's
     * day file. False when the trade is unknown or the write fails.
     */
    public boolean update(String id, String commaLedFields) {
        Map<String, String> t = trade(id);
        if (t == null) return false;
        return append(dayOf(TradeJson.getLong(t, "entryMs", 0L)),
                "{\"record\":\"meta-update\",\"id\":" + TradeJson.quote(id) + commaLedFields + "}");
    }

    /** The trades as the analytics take them. */
    public List<TradeSummary> summaries() {
        List<TradeSummary> out = new ArrayList<>();
        List<Map<String, String>> trades = trades();
        for (int i = 0; i < trades.size(); i++) {
            Map<String, String> t = trades.get(i);
            RuleBreaks.RuleVerdict verdict = RuleBreaks.RuleVerdict.parse(t.get("ruleBreaks"));
            List<FillRecord.Fill> exits = TradeFormat.fromJson(t.get("exits"));
            // The grade slot (the facts' label) takes the row's trade grade.
            // The facts' count and flag are the contracts closed at a target and whether the trade had
            // a target order; its tag lists the error tags (the exit tags) and the emotions (the entry
            // tags), its note the trigger saved in Review or on the HUD card. No target outcome is tagged on the rows.
            TradeRecordFactory.TradeFacts facts = new TradeRecordFactory.TradeFacts(
                    targetFills(exits),
                    !TradeJson.parseArray(t.get("targetsOfRecord")).isEmpty(), TradeJson.getString(t, "tradeGrade"),
                    tags(t, "exitTags"),
                    tags(t, "entryTags"), List.of(), false, ReviewState.fromFiles(t, null, false).isReviewed(),
                    t.get("mode"), TradeJson.getString(t, "trigger"));
            // The factory's price slots carry the gross and the net-after-fees P&L, its P&L the points,
            // its outcome flag the side and its ratio the dollars per point, as the analytics read them.
            // The risk is the first stop's distance in points; a stop from the orders counts as one.
            // The flag is whether the trade ended at its first stop, none without a stop.
            // The risk-neutral pair is whether the price reached the recorded cover, and the cover.
            // The rule check takes the verdict, its corrections and the plan's lock: by you or auto at
            // entry (the lock timeline), or after the close.
            RnCover cover = RnCover.fromMap(t);
            long lockMs = LockHistory.parse(t.get("lockTimeline")).stream().filter(e -> LockHistory.isLockingType(e.type))
                    .mapToLong(e -> e.timestamp).min().orElse(0L);
            boolean lockedAfterClose = t.get("planAddedMs") != null;
            out.add(TradeRecordFactory.createTradeRecordWithExitFlagLevelsAndStatus(t.get("id"), i, t.get("mode"), i,
                    TradeJson.getLong(t, "entryMs", 0L), TradeJson.getLong(t, "exitMs", 0L),
                    t.get("side") == null ? null : !"short".equals(t.get("side")),
                    t.get("account"), t.get("symbol"), t.get("setup"), t.get("exitReason"),
                    num(t, "pnl"), num(t, "netPnl"), num(t, "pnl") / num(t, "pointValue"),
                    (int) TradeJson.getLong(t, "qty", 0L), num(t, "stopPx"), num(t, "targetPx"),
                    StopLevels.priceDistance(num(t, "entryPx"), firstStop(t)),
                    coverReached(t, cover, StopRules.parse(TradeJson.getString(t, "pathNotes"))),
                    cover.isCovered() ? cover.coverPrice : Double.NaN,
                    t.get("entryNote"), t.get("exitNote"), fee(t), postExit(t), null, facts, openingContext(t), null,
                    endedAtFirstStop(t, exits), num(t, "pointValue"), 0, "orders".equals(t.get("stopTargetSource"))
                    ? StopLevels.StopSource.STOP_ORDER : StopLevels.StopSource.LOCKED_PLAN)
                    .withAnalysis(new RuleBreakStats.TradeRuleCheck(verdict, lockMs > 0 || lockedAfterClose,
                            TradeJson.getBoolean(t, "lockAuto", false), lockMs - TradeJson.getLong(t, "entryMs", 0L),
                            t.get("ruleNotes"), lockedAfterClose))
                    .withNotesA(TradeJson.getString(t, "categories")).withSource(PlannedExit.fromMap(t)));
        }
        return out;
    }

    /** A comma-joined tag list of the row as its labels. */
    private static List<String> tags(Map<String, String> t, String key) {
        String joined = TradeJson.getString(t, key);
        return joined == null ? List.of() : Arrays.stream(joined.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).toList();
    }

    /** Contracts the exits closed at a target order. */
    private static int targetFills(List<FillRecord.Fill> exits) {
        return exits == null ? 0 : exits.stream().filter(f -> "target".equals(f.exitKind)).mapToInt(f -> f.quantity).sum();
    }

    /** The trade's first stop: the first stop order live tracking saw, else the row's stop. */
    private static double firstStop(Map<String, String> t) {
        return Double.isFinite(num(t, "firstStopPx")) ? num(t, "firstStopPx") : num(t, "stopPx");
    }

    /** Whether the last exit (the average exit without fills) is at or past the first stop; null without a stop. */
    private static Boolean endedAtFirstStop(Map<String, String> t, List<FillRecord.Fill> exits) {
        if (!Double.isFinite(firstStop(t))) return null;
        double last = exits == null || exits.isEmpty() ? num(t, "exitPx") : exits.get(exits.size() - 1).price;
        return (last - firstStop(t)) * ("short".equals(t.get("side")) ? -1 : 1) <= 1e-9;
    }

    /** Whether the row's price path reached its risk-neutral cover. */
    private static boolean coverReached(Map<String, String> t, RnCover cover, StopRules.StopPlan path) {
        if (!cover.isCovered() || path == null || path.levelCount() == 0) return false;
        double best = path.levelAt(path.levelCount() - 1) * path.getStepValue();
        return best >= (cover.coverPrice - path.getBaseValue()) * ("short".equals(t.get("side")) ? -1 : 1) - 1e-9;
    }

    /** The fee recorded on the row, or null when it has none. */
    private static TradeFee fee(Map<String, String> t) {
        return t.get("feeStatus") == null ? null : TradeFee.create(TradeFee.SCHEMA_VERSION, null, 0L, null, Double.NaN,
                Double.NaN, num(t, "fee"), EnumLookup.parse(FeeSource.values(), t.get("feeSource"), FeeSource.UNRESOLVED),
                EnumLookup.parse(ResolutionStatus.values(), t.get("feeStatus"), ResolutionStatus.UNRESOLVED), 0d, 0d, null,
                Double.NaN, FeeSource.UNRESOLVED, null);
    }

    /** The post-exit measurement recorded on the row, or null when it has none. */
    private static PostExitTracker.TradeSummary postExit(Map<String, String> t) {
        return TradeJson.getString(t, "postExit") == null ? null : PostExitCodec.decodeSnapshot(t.get("postExit"));
    }

    /** The trades as journal facts. */
    public List<ExportSource> exportSources() {
        List<ExportSource> out = new ArrayList<>();
        for (Map<String, String> t : trades()) {
            String symbol = t.get("symbol");
            out.add(new ExportSource(t.get("id"), TradeJson.getLong(t, "entryMs", 0L),
                    TradeJson.getLong(t, "exitMs", 0L), mode(t), t.get("notes"),
                    t.get("account"), false, t.get("account"), t.get("account"), symbol, symbol, null, null, null,
                    num(t, "pnl"), Double.isFinite(num(t, "pnl")), (int) TradeJson.getLong(t, "qty", 0L),
                    t.get("id"), t.get("id"), TradeScores.fromMap(t), ReviewState.fromFiles(t, null, false).isReviewed()));
        }
        return out;
    }

    /** One trade as the review summary takes it. */
    public static com.calnera.bookmap.pipper.review.TradeSummary.TradeRecordBuilder recordBuilder(
            Map<String, String> t) {
        com.calnera.bookmap.pipper.review.TradeSummary.TradeRecordBuilder b =
                new com.calnera.bookmap.pipper.review.TradeSummary.TradeRecordBuilder();
        b.symbol = t.get("symbol");
        b.isLong = !"short".equals(t.get("side"));
        b.contracts = (int) TradeJson.getLong(t, "qty", 0L);
        b.entryMillis = TradeJson.getLong(t, "entryMs", 0L);
        b.exitMillis = TradeJson.getLong(t, "exitMs", 0L);
        b.entryPrice = TradeJson.getDouble(t, "entryPx", 0.0);
        b.exitPrice = TradeJson.getDouble(t, "exitPx", 0.0);
        b.grossDollars = num(t, "pnl");
        b.dollarValuePerPoint = TradeJson.getDouble(t, "pointValue", 0.0);
        b.pointResult = (b.exitPrice - b.entryPrice) * (b.isLong ? 1 : -1);
        b.outcome = b.grossDollars > 0 ? "win" : b.grossDollars < 0 ? "loss" : "flat";
        // The fee recorded on the row, its net and whether fees are still to be set.
        TradeFee fee = fee(t);
        b.remark = FeeMessages.forTrade(NetPnlCalculator.calculate(b.grossDollars, Double.isFinite(b.grossDollars), fee,
                ModeDefaults.Fallback.empty(), null, null, null, 0, 0d, 0d), fee, b.symbol);
        b.stopPrice = num(t, "stopPx");
        b.singleTarget = num(t, "targetPx");
        b.exitReason = t.get("exitReason");
        b.setupName = t.get("setup");
        // The review tags: the grades and trigger chosen (in Review or on the HUD card), the error tags (the exit
        // tags) and the emotions (the entry tags).
        b.setupQuality = TradeJson.getString(t, "setupQuality");
        b.tradeGrade = TradeJson.getString(t, "tradeGrade");
        b.trigger = TradeJson.getString(t, "trigger");
        b.errors = tags(t, "exitTags").isEmpty() ? null : String.join(", ", tags(t, "exitTags"));
        b.emotions = tags(t, "entryTags").isEmpty() ? null : String.join(", ", tags(t, "entryTags"));
        b.accountMode = mode(t);
        b.accountName = t.get("account");
        b.enteredByHand = "hand".equals(t.get("source"));
        b.ruleBreaks = RuleBreaks.RuleVerdict.parse(t.get("ruleBreaks"));
        b.gradeContext = t.get("ruleNotes");
        // What live tracking records of the exits, the fill matching, the price path and the events.
        // The exit shown is the last fill's; the point result stays the average exit's.
        b.exits = TradeFormat.fromJson(t.get("exits"));
        b.fillCount = targetFills(b.exits);
        if (b.exits != null && !b.exits.isEmpty()) b.exitPrice = b.exits.get(b.exits.size() - 1).price;
        b.fillMethod = TradeJson.getString(t, "matching");
        b.hasOrders = "orders".equals(t.get("stopTargetSource"));
        b.targetPrices = TradeJson.parseArray(t.get("targetsOfRecord")).stream().mapToDouble(Double::parseDouble)
                .toArray();
        StopRules.StopPlan path = StopRules.parse(TradeJson.getString(t, "pathNotes"));
        if (path != null && path.levelCount() > 0) {
            int top = path.levelCount() - 1;
            b.mfe = path.levelAt(top) * path.getStepValue();
            b.mae = Math.min(path.floorAt(top), path.ceilingAt(top)) * path.getStepValue();
            if (b.mfe > 0) b.captureRatio = b.pointResult / b.mfe;
        }
        b.achievedR = b.pointResult / StopLevels.priceDistance(b.entryPrice, firstStop(t));
        b.riskNeutralReached = coverReached(t, RnCover.fromMap(t), path);
        PostExitTracker.TradeSummary afterExit = postExit(t);
        if (afterExit != null) b.afterExitNote = PostExitTracker.describeMeasurement(afterExit);
        b.eventLog = TradeJson.getString(t, "protectionEvents");
        b.stopHistory = TradeJson.getString(t, "moves");
        b.planEvents = TradeJson.getString(t, "lockTimeline");
        b.planData = PlannedExit.fromMap(t);
        if (t.get("planAddedMs") != null) {
            b.planAddedLater = true;
            b.planAddedTime = TradeJson.getLong(t, "planAddedMs", 0L);
            b.planLockMillis = b.planAddedTime;
            b.planAddedSource = t.get("plan");
            b.planLocked = true;
            b.planEntry = num(t, "planEntryPx");
            b.planStop = num(t, "planStopPx");
            b.planTargets = TradeJson.parseArray(t.get("planTargets")).stream().mapToDouble(Double::parseDouble).toArray();
        }
        OpeningContext c = openingContext(t);
        if (c != null) {
            b.marketSource = c.getSource().name();
            b.marketTime = c.getUpdatedAt();
            b.dayType = c.getDayType();
            b.bias = c.getUserBias() != null ? c.getUserBias() : c.getAutoBias();
            b.session = c.getSessionPhase();
            b.sessionDetail = c.getBalance();
            b.nearestLevel = c.getNearestLevel();
            b.levels = c.getLevelPrices();
        }
        return b;
    }

    /** The opening context live tracking and hand trades store on the row, or null. */
    static OpeningContext openingContext(Map<String, String> t) {
        Map<String, String> c = TradeJson.parseFields(t.getOrDefault("openingContext", ""));
        return ContextCodec.parseManualContext(c, TradeJson.parseFields(c.getOrDefault("levels", "")), t.get("account"));
    }

    /**
     * One calendar position per day with trades: quantity = trades, filled = wins, entryCount =
     * losses, exitCount = flat trades, price = gross P&amp;L, lastIndex = trades still to review,
     * remaining = trades without screenshots. Only the trades of the modes taken count.
     */
    public List<TradePosition> dayPositions(Predicate<String> modes) {
        Map<String, int[]> counts = new TreeMap<>();
        Map<String, Double> pnl = new TreeMap<>();
        for (Map<String, String> t : trades()) {
            if (!modes.test(mode(t))) continue;
            String day = dayOf(TradeJson.getLong(t, "entryMs", 0L));
            int[] c = counts.computeIfAbsent(day, d -> new int[7]);
            double p = num(t, "pnl");
            c[0]++;
            if (p > 0) c[1]++;
            else if (p < 0) c[2]++;
            else if (p == 0) c[3]++;
            if (Double.isFinite(p)) {
                c[4]++;
                pnl.merge(day, p, Double::sum);
            }
            if (!ReviewState.fromFiles(t, null, false).isReviewed()) c[5]++;
            if (TradeJson.parseArray(t.get("images")).isEmpty()) c[6]++;
        }
        List<TradePosition> out = new ArrayList<>();
        counts.forEach((day, c) -> out.add(new TradePosition(day, c[0], c[1], c[2], c[3],
                pnl.getOrDefault(day, Double.NaN), c[4], c[5], c[6])));
        return out;
    }

    static String mode(Map<String, String> t) {
        String m = t.get("mode");
        return "live".equals(m) || "sim".equals(m) || "replay".equals(m) ? m : "unknown";
    }

    static double num(Map<String, String> t, String key) {
        return TradeJson.getDouble(t, key, Double.NaN);
    }
}
