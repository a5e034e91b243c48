package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.bankedtheo.BankedTheoBuilders;
import com.calnera.bookmap.pipper.bankedtheo.PlanSummary;
import com.calnera.bookmap.pipper.bankedtheo.TradeLogData;
import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.categories.TradeTags;
import com.calnera.bookmap.pipper.context.ContextCodec;
import com.calnera.bookmap.pipper.context.ContextMode;
import com.calnera.bookmap.pipper.context.OpeningContextLoader;
import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.exit.TradeFormat;
import com.calnera.bookmap.pipper.exit2.ExitOutcomes;
import com.calnera.bookmap.pipper.exit2.LockHistory;
import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.exit2.StopHistory;
import com.calnera.bookmap.pipper.exit2.StopTargetTracker;
import com.calnera.bookmap.pipper.exit2.TradeRecord;
import com.calnera.bookmap.pipper.exit2.TriggerEvent;
import com.calnera.bookmap.pipper.fees.FillTurnover;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.fees2.ResolvedInstrument;
import com.calnera.bookmap.pipper.flat.FlatTracker;
import com.calnera.bookmap.pipper.help.StageBuilder;
import com.calnera.bookmap.pipper.hud.PositionSummarizer;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.markup2.EnumLookup;
import com.calnera.bookmap.pipper.matching.MatchResult;
import com.calnera.bookmap.pipper.matching.PositionMatcher;
import com.calnera.bookmap.pipper.plan.AverageFillTracker;
import com.calnera.bookmap.pipper.plan.RewardMath;
import com.calnera.bookmap.pipper.plan.RiskMessages;
import com.calnera.bookmap.pipper.plan.RrText;
import com.calnera.bookmap.pipper.plan2.AutoLock;
import com.calnera.bookmap.pipper.postexit.PostExitCodec;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;
import com.calnera.bookmap.pipper.postexit.PostExitWriter;
import com.calnera.bookmap.pipper.postexit.StopRules;
import com.calnera.bookmap.pipper.postexit.TradePathStore;
import com.calnera.bookmap.pipper.practicerecording.PracticeRecordingState;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralSolver;
import com.calnera.bookmap.pipper.riskneutral.RnCover;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.sizestep.SizeStepNotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.RunModeHelper;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.StatusInfo;

/**
 * Live position tracking (Pro): works out each instrument's open position from the fills it
 * receives, follows the trade's stop and target orders and the prices after entry, and appends
 * each closed trade to the trade log as one {@code "record":"trade"} row. Pipper asks the licence
 * gate before it hands an event here.
 */
final class LiveTracker {

    private final Pipper pipper;
    final StopTargetTracker stopTargets = new StopTargetTracker();
    final FlatTracker flat = new FlatTracker();
    final PracticeRecordingState practice = new PracticeRecordingState();
    final PostExitTracker postExit;
    private final PostExitWriter postExitWriter;
    final TradePathStore paths;
    private final SizeStepNotes.BaselineCache<Map<String, String>> sizeBaselines =
            new SizeStepNotes.BaselineCache<>(LiveTracker::sizeSample);
    private final Timer clock = new Timer("pipper-live-clock", true);

    private final Map<String, InstrumentInfo> instruments = new HashMap<>();
    private final Map<String, OrderInfoUpdate> orders = new HashMap<>();
    private final Map<String, Trade> open = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    /** Instruments holding a position that opened before tracking started. */
    private final Set<String> preStart = new HashSet<>();
    private final List<FillRecord> closed = new ArrayList<>();
    private boolean refusalShown;
    private JDialog refusal;

    LiveTracker(Pipper pipper) {
        this.pipper = pipper;
        postExitWriter = new PostExitWriter(this::savePostExit);
        postExit = new PostExitTracker(postExitWriter::enqueue);
        postExit.setEnabled(true);
        paths = new TradePathStore(TradePathStore.DEFAULT_DIR, this::pathHashed);
        flat.start();
        clock.schedule(new ClockTick(postExit), 1000, 1000);
    }

    // ===================== host events =====================

    synchronized void addInstrument(String alias, InstrumentInfo info) {
        instruments.put(alias, info);
    }

    synchronized void removeInstrument(String alias) {
        postExit.finishTrade(alias, PostExitTracker.MeasurementStatus.INCOMPLETE_FEED_REMOVED, now());
        stopTargets.removeInstrument(alias);
        Trade t = open.remove(alias);
        if (t != null) t.path.cancel();
        instruments.remove(alias);
    }

    /** A trade print: the price in ticks, as the host sends it. */
    synchronized void onPrice(String alias, double priceTicks) {
        InstrumentInfo info = instruments.get(alias);
        if (info == null) return;
        double price = priceTicks * info.pips;
        long now = now();
        postExit.recordPrice(alias, price, now);
        postExit.advanceClock(now);
        Trade t = open.get(alias);
        if (t == null) return;
        t.lastPx = price;
        t.path.record(price, now);
        // The first print past the trade's planned exit in effect (none with Emergency stop off).
        Projection p = t.plan;
        if (p != null && Double.isNaN(t.pastExitPx) && PlannedExit.isPastExit(t.isLong, price,
                PlannedExit.effectiveExitPx(p.locked, t.lockExitPx, p.plannedExit))) {
            t.pastExitPx = price;
            t.pastExitMs = now;
            t.pastExitLocked = p.locked;
        }
    }

    synchronized void onStatus(StatusInfo status) {
        if (status == null || status.instrumentAlias == null) return;
        if (status.accountId != null) accounts.put(status.instrumentAlias, status.accountId);
        // A position this tracker never saw open began before the start: its orders are ignored
        // until the instrument is flat again.
        if (status.position == 0) {
            preStart.remove(status.instrumentAlias);
        } else if (!open.containsKey(status.instrumentAlias) && flat.isActive()
                && preStart.add(status.instrumentAlias)) {
            for (OrderInfoUpdate o : orders.values()) {
                if (status.instrumentAlias.equals(o.instrumentAlias)) flat.track(o.orderId);
            }
        }
    }

    synchronized void onOrder(OrderInfoUpdate u) {
        if (u == null || u.orderId == null || u.instrumentAlias == null) return;
        if (preStart.contains(u.instrumentAlias)) flat.track(u.orderId);
        OrderInfoUpdate before = orders.put(u.orderId, copy(u));
        Trade t = open.get(u.instrumentAlias);
        if (t == null || flat.isTrackedIf(u.orderId, flat.isActive()) || u.isBuy == t.isLong) return;
        long now = now();
        stopTargets.onOrderUpdate(u, u.status == OrderStatus.WORKING, now);
        boolean stop = isStop(u);
        if (!stop && !isLimit(u)) return;
        double px = stop ? u.stopPrice : u.limitPrice;
        if (u.status == OrderStatus.WORKING) {
            double was = before == null ? Double.NaN : (stop ? before.stopPrice : before.limitPrice);
            if (Double.isFinite(was) && was != px && before.status == OrderStatus.WORKING) {
                StopHistory.record(t.stopHistory, stop ? TriggerEvent.TriggerKind.STOP
                        : TriggerEvent.TriggerKind.TARGET, was, px, now);
            }
            t.orders.add(new RuleBreaks.StopRecord(stop ? "stop" : "limit", px));
            if (stop) {
                if (!Double.isFinite(t.firstStopPx)) t.firstStopPx = px;
                t.lastStopPx = px;
                t.stopCancelled = false;
            }
        } else if (stop && u.status == OrderStatus.CANCELLED && px == t.lastStopPx) {
            t.stopCancelled = true;
        }
        if (u.status != OrderStatus.FILLED) refreshRr(t);
    }

    synchronized void onExecution(ExecutionInfo e) {
        if (e == null || e.orderId == null || e.size <= 0) return;
        OrderInfoUpdate order = orders.get(e.orderId);
        if (order == null || flat.isTrackedIf(e.orderId, flat.isActive())) return;
        String alias = order.instrumentAlias;
        long time = e.time > 0 ? e.time : now();
        Trade t = open.get(alias);
        int qty = e.size;
        if (t != null && order.isBuy != t.isLong) {
            int out = Math.min(qty, t.position);
            exit(t, order, out, e.price, time);
            qty -= out;
            if (qty == 0) return;
            t = null;
        }
        if (t == null) {
            t = new Trade(alias, order.isBuy, time, mode(order), pipper.settings.matchingMethod, qty, e.price);
            t.recording = practice.stateFor(!"live".equals(t.mode), true, "replay".equals(t.mode),
                    pipper.settings.simLogging, pipper.settings.replayLogging);
            open.put(alias, t);
            if (pipper.settings.launcherShowOnEntry) pipper.openHud();
            dropFinishedOrders(alias, e.orderId);
            List<StopTargetTracker.OrderRequest> working = exitOrders(alias, t.isLong, false);
            stopTargets.addInstrument(alias, t.isLong, working, true);
            // Stop and target orders working before the entry belong to the position that opens.
            for (StopTargetTracker.OrderRequest o : working) {
                t.orders.add(new RuleBreaks.StopRecord(o.isStop ? "stop" : "limit", o.price));
                if (o.isStop && !Double.isFinite(t.firstStopPx)) t.firstStopPx = o.price;
                if (o.isStop) t.lastStopPx = o.price;
            }
            // The HUD's plan on this instrument and side at entry: its runners, lock and planned exit are the trade's.
            t.plan = plan(t);
            if (t.plan != null && t.plan.locked) {
                t.locks.add(new LockHistory.LockEvent(t.plan.lockAuto ? LockHistory.LockType.AUTOLOCK
                        : LockHistory.LockType.LOCK, t.plan.lockTime, t.plan.stop, -1, -1));
                t.lockExitPx = t.plan.plannedExit;
            }
            int lockAfter = AutoLock.parseDelay(pipper.settings.autoLockDelay);
            if (t.plan != null && lockAfter > 0) {
                t.autoLockAt = time + lockAfter * 1000L;
                clock.schedule(new AutoLockTick(t), Math.max(0, t.autoLockAt - now()));
            }
            t.path.start(t.isLong, e.price, pips(alias), time, pipper.settings.priceDataComplete);
            t.tags.setTrade(alias, time);
            t.sizeNotice = SizeStepNotes.sizeNoteBanner(sizeBaselines.baselinesFor(pipper.tradeLog.trades()), true,
                    t.mode, alias, qty, e.price);
            if (pipper.quickTags != null) pipper.quickTags.refresh();
        } else {
            t.matcher.addEntry(qty, e.price);
            t.adds.add(new RuleBreaks.Fill(qty, t.position + qty, t.matcher.getAveragePrice(), e.price, time));
        }
        int before = t.position;
        t.position += qty;
        t.maxPosition = Math.max(t.maxPosition, t.position);
        t.entryQty += qty;
        t.entryValue += qty * e.price;
        turnover(t, order.isBuy, qty);
        positionUpdate(t, e.orderId, qty, "fill", e.price, before, time);
        capture(t, before == 0 ? "entry" : "add", time);
    }

    private void exit(Trade t, OrderInfoUpdate order, int qty, double price, long time) {
        MatchResult match = t.matcher.exit(qty, price);
        double entry = t.entryValue / t.entryQty;
        t.bankedPts += (t.isLong ? 1 : -1) * (price - entry) * qty;
        if (isStop(order)) t.stopTriggerPx = order.stopPrice;
        t.exits.add(new FillRecord.Fill(t.exits.size() + 1, time, price, qty,
                isStop(order) ? "stop" : isLimit(order) ? "target" : "manual",
                entry, t.plan == null ? Double.NaN : t.plan.plannedExit, time, match));
        int before = t.position;
        t.position -= qty;
        t.exitQty += qty;
        t.exitValue += qty * price;
        turnover(t, order.isBuy, qty);
        positionUpdate(t, order.orderId, qty, isStop(order) ? "stop" : "fill", price, before, time);
        capture(t, t.position == 0 ? "exit" : "partial", time);
        if (t.position == 0) close(t, time);
    }

    /**
     * Hands the fill to the stop/target tracker. Its protection events compute the floor as
     * evaluate(isLong, entry := markPrice slot, qty, banked := avgPrice slot, stops), so the
     * entry price goes in the mark price slot, banked points in the average price slot and
     * banked dollars in the unrealized slot.
     */
    private void positionUpdate(Trade t, String orderId, int qty, String cause, double price, int before, long time) {
        double entry = t.entryValue / t.entryQty;
        stopTargets.onPositionUpdate(t.alias, time, "execution", orderId, qty, cause, price, before, t.position,
                t.bankedPts, t.bankedPts * pointValue(t.alias), entry, exitOrders(t.alias, t.isLong, false));
        refreshRr(t);
    }

    private void refreshRr(Trade t) {
        List<Double> stops = new ArrayList<>();
        List<Double> targets = new ArrayList<>();
        for (StopTargetTracker.OrderRequest o : exitOrders(t.alias, t.isLong, false)) {
            if (o.isStop) {
                for (int i = 0; i < o.quantity; i++) stops.add(o.price);
            } else {
                for (int i = 0; i < o.quantity; i++) targets.add(o.price);
            }
        }
        t.rr = t.rrTracker.plan(t.isLong, t.entryValue / t.entryQty, t.position, t.position,
                t.bankedPts, Double.NaN, toArray(stops), toArray(targets));
    }

    // ===================== close =====================

    private void close(Trade t, long time) {
        open.remove(t.alias);
        int moves = stopTargets.countActiveMoves(t.alias);
        StopTargetTracker.Snapshot snap = stopTargets.closeInstrument(t.alias, exitOrders(t.alias, t.isLong, true));
        dropFinishedOrders(t.alias, null);
        double entryPx = t.entryValue / t.entryQty;
        double exitPx = t.exitValue / t.exitQty;
        StopRules.StopPlan plan = t.path.finish(exitPx, time);
        double pointValue = pointValue(t.alias);
        double pnl = t.bankedPts * pointValue;

        Projection hudPlan = t.plan;
        boolean planned = hudPlan != null;
        boolean locked = planned && hudPlan.locked;

        RnCover cover = RnCover.fromResult(RiskNeutralSolver.computePlan(t.isLong ? 1 : -1, entryPx,
                Math.abs(entryPx - t.firstStopPx), 0, t.maxPosition, targetList(snap.levelPrices),
                pipper.settings.planRnContracts, pointValue, pips(t.alias)));
        TradeRecord rec = new TradeRecord(t.firstStopPx, snap.getStopPrices(), locked ? hudPlan.stop : Double.NaN,
                t.stopCancelled, planned ? hudPlan.runners : -1, t.locks.serialize(), cover.isCovered() ? 1 : 0,
                planned && Double.isFinite(hudPlan.plannedExit) ? new PlannedExit(hudPlan.plannedExit, t.lockExitPx,
                        t.pastExitPx, t.pastExitMs, t.pastExitLocked, t.exitMovedFarther, t.stopTriggerPx) : null);
        ExitOutcomes.Outcome outcome = ExitOutcomes.resolve(false, true, snap.averagePrice, snap.levelPrices,
                locked, locked ? hudPlan.stop : Double.NaN, rec);

        RuleBreaks.RuleInput in = new RuleBreaks.RuleInput();
        in.isLong = t.isLong;
        in.hasPosition = true;
        in.tradeOpen = true;
        in.hasStop = Double.isFinite(t.firstStopPx);
        in.riskScale = pips(t.alias);
        in.stopPrice = t.lastStopPx;
        in.contracts = t.maxPosition;
        in.orderNotes = snap.movesSummary;
        in.stops = t.orders;
        in.fills = t.adds;
        in.tradePnl = pnl;
        in.maxTradeLoss = limit(pipper.settings.maxTradeLoss);
        in.maxDailyLoss = limit(pipper.settings.maxDailyLoss);
        // The day's P&L: this trade and the trade log's rows of its day.
        String day = TradeLogStore.dayOf(t.openMs);
        in.dailyPnl = pnl;
        for (Map<String, String> r : pipper.tradeLog.trades()) {
            if (day.equals(TradeLogStore.dayOf(TradeJson.getLong(r, "entryMs", 0L)))) {
                double rowPnl = TradeJson.getDouble(r, "pnl", Double.NaN);
                if (Double.isFinite(rowPnl)) in.dailyPnl += rowPnl;
            }
        }
        if (planned) in.plannedExit = hudPlan.plannedExit;
        if (locked) {
            in.lockPrice = hudPlan.stop;
            in.lockTime = hudPlan.lockTime;
            in.lockedContracts = hudPlan.contracts;
        }
        RuleBreaks.RuleVerdict verdict = RuleBreaks.evaluate(in);

        TradeFee fee = pipper.settingsArea.fee(t.alias, FillTurnover.balanced(t.buyQty, t.sellQty));
        TradeTags tags = t.tags.takeTrade();
        TradeTags.TagRecord tagRecord = tags == null ? null : tags.toRecord(null, null, null, null, time, pips(t.alias));
        String pathRecord = paths.toRecord(t.id, plan);
        if (pathRecord != null) paths.enqueue(day, t.id, pathRecord, plan);
        // The post-exit watch measures the prices after the exit, from the exit.
        if (pipper.settings.watchAfterExit) postExit.track(t.id, t.alias, t.isLong, exitPx, time, t.maxPosition);

        StringBuilder row = new StringBuilder(1024);
        row.append("{\"record\":\"trade\",\"id\":").append(TradeJson.quote(t.id))
                .append(",\"source\":\"live\",\"symbol\":").append(TradeJson.quote(t.alias))
                .append(",\"account\":").append(TradeJson.quote(accounts.get(t.alias)))
                .append(",\"mode\":").append(TradeJson.quote(t.mode))
                .append(",\"side\":").append(t.isLong ? "\"long\"" : "\"short\"")
                .append(",\"qty\":").append(t.maxPosition)
                .append(",\"entryPx\":").append(number(entryPx))
                .append(",\"exitPx\":").append(number(exitPx))
                .append(",\"entryMs\":").append(t.openMs)
                .append(",\"exitMs\":").append(time)
                .append(",\"pnlPts\":").append(number(t.bankedPts))
                .append(",\"pnl\":").append(number(pnl))
                .append(",\"pointValue\":").append(number(pointValue))
                .append(",\"stopPx\":").append(number(ExitOutcomes.stopPxOrDefault(outcome, Double.NaN)))
                .append(",\"targetPx\":").append(number(ExitOutcomes.targetPxOrDefault(outcome, Double.NaN)))
                .append(",\"exitReason\":").append(TradeJson.quote(t.exits.get(t.exits.size() - 1).exitKind))
                .append(",\"fee\":").append(number(fee.getFeeAmount()))
                .append(",\"feeStatus\":").append(TradeJson.quote(String.valueOf(fee.getStatus())))
                .append(",\"feeSource\":").append(TradeJson.quote(String.valueOf(fee.getFeeSource())))
                .append(",\"netPnl\":").append(number(fee.isResolved() ? pnl - fee.getFeeAmount() : Double.NaN))
                .append(TradeRecord.toJsonWithOutcome(rec, outcome, moves));
        RnCover.appendJson(row, cover);
        row.append(",\"matching\":").append(TradeJson.quote(t.matcher.getMethodName()))
                .append(",\"exits\":").append(TradeFormat.toJson(t.exits))
                .append(",\"moves\":").append(TradeJson.quote(snap.movesSummary))
                .append(",\"protectionEvents\":").append(TradeJson.quote(snap.positionSummary))
                .append(",\"stopHistory\":").append(TradeJson.quote(StopHistory.serialize(t.stopHistory)))
                .append(",\"ruleBreaks\":").append(TradeJson.quote(verdict.serialize()))
                .append(",\"entryTags\":").append(TradeJson.quote(tagRecord == null ? null : tagRecord.entryTags))
                .append(",\"exitTags\":").append(TradeJson.quote(tagRecord == null ? null : tagRecord.exitTags))
                .append(",\"notes\":").append(TradeJson.quote(tagRecord == null ? null : tagRecord.notes))
                .append(",\"tagSummary\":").append(TradeJson.quote(tagRecord == null ? null : tagRecord.summary))
                .append(",\"pathNotes\":").append(TradeJson.quote(plan == null ? null : plan.serialize()))
                .append(",\"pathRecord\":").append(TradeJson.quote(pathRecord))
                .append(",\"postExit\":").append(TradeJson.quote(PostExitCodec.encodeSnapshot(postExit.getSummary(t.id))))
                .append('}');
        if (PracticeRecordingState.isRecorded(t.recording) && pipper.tradeLog.append(day, row.toString())) {
            openingContext(t);
        }
        LiveTagJournal liveTags = pipper.liveTags;
        if (tags != null && !tags.isEmpty() && liveTags != null) liveTags.appendFolded(t.alias, t.openMs, tagRecord.summary, now());

        FillRecord result = new FillRecord();
        result.fills = t.exits;
        result.symbol = t.alias;
        result.direction = t.isLong ? "Long" : "Short";
        result.isLong = t.isLong;
        result.quantity = t.maxPosition;
        result.entryTime = t.openMs;
        result.exitTime = time;
        result.entryPrice = entryPx;
        result.stopPrice = ExitOutcomes.stopPxOrDefault(outcome, Double.NaN);
        result.targetPrice = ExitOutcomes.targetPxOrDefault(outcome, Double.NaN);
        result.fees = fee.getFeeAmount();
        // As TradeFormat reads them: dollars in maxFavorable, points in netPnl, the tick size in grossPnl.
        result.maxFavorable = pnl;
        result.netPnl = t.bankedPts;
        result.grossPnl = pips(t.alias);
        result.note = PracticeRecordingState.skipNotice(t.recording);
        closed.add(result);
        SwingUtilities.invokeLater(pipper::refreshResults);
        if (pipper.quickTags != null) pipper.quickTags.refresh();
    }

    /** The market's opening context at the trade's entry, read per the setting, updates its row. */
    private void openingContext(Trade t) {
        OpeningContextLoader loader = pipper.openingContext;
        SettingsArea area = pipper.settingsArea;
        if (loader == null) return;
        loader.schedule(t.id, EnumLookup.parse(ContextMode.values(), pipper.settings.openingContextMode, ContextMode.OFF),
                t.alias, t.openMs, area == null ? null : area.contexts,
                c -> pipper.tradeLog.update(t.id, ",\"openingContext\":" + ContextCodec.serialize(c)));
    }

    /** The fee of a closed trade from its opening-to-flat turnover and the saved fee profiles. */
    /** A later post-exit measurement of a recorded trade updates its row. */
    private void savePostExit(PostExitTracker.TradeSummary summary) {
        pipper.tradeLog.update(summary.getKey(), ",\"postExit\":" + TradeJson.quote(PostExitCodec.encodeSnapshot(summary)));
    }

    /** The path file is written: its record, now with the file's hash, updates the trade's row. */
    private void pathHashed(String day, String tradeId, String record) {
        pipper.tradeLog.update(tradeId, ",\"pathRecord\":" + TradeJson.quote(record));
    }

    // ===================== gate, views, finish =====================

    /** On Free: the add-on's own message, once; nothing is recorded. */
    synchronized void refuse() {
        if (refusalShown) return;
        refusalShown = true;
        SwingUtilities.invokeLater(() -> {
            refusal = new JOptionPane(StageBuilder.PRO_NOTE, JOptionPane.INFORMATION_MESSAGE).createDialog("Pipper");
            refusal.setModal(false);
            pipper.hud.keepOnTop(refusal);
            refusal.setVisible(true);
        });
    }

    /**
     * A lock, re-lock, runner count or planned exit on the HUD's plan: written in the lock timeline of the trade open
     * with that plan, a runner count or planned exit only once the plan was locked.
     */
    synchronized void lockEvent(LockHistory.LockType type, Projection was, Projection plan) {
        Trade t = open.get(pipper.hud.projectionAlias);
        boolean runners = type == LockHistory.LockType.RUNNERS;
        if (t == null || t.plan == null || plan != plan(t) || !LockHistory.isLockingType(type) && !was.locked
                || runners && was.runners == plan.runners) return;
        t.locks.add(new LockHistory.LockEvent(type, now(), type == LockHistory.LockType.PLANNED_EXIT ? plan.plannedExit
                : plan.stop, runners ? was.runners : -1, runners ? plan.runners : -1));
        if (LockHistory.isLockingType(type)) t.lockExitPx = plan.plannedExit;
        else if (type == LockHistory.LockType.PLANNED_EXIT && PlannedExit.isPastExit(t.isLong, plan.plannedExit, t.lockExitPx)) {
            t.exitMovedFarther++;
        }
    }

    /** The HUD's plan changed: the trade open with it keeps it, so a plan cleared later is recorded as it last stood. */
    synchronized void planChanged() {
        Trade t = open.get(pipper.hud.projectionAlias);
        if (t != null && t.plan != null && plan(t) != null) t.plan = plan(t);
    }

    /** When the auto-lock of the trade open with the HUD's plan is due, or 0. */
    synchronized long autoLockDue() {
        Trade t = open.get(pipper.hud.projectionAlias);
        return t == null || plan(t) == null ? 0 : t.autoLockAt;
    }

    /** The account the host last named for an instrument, or null. */
    synchronized String account(String alias) {
        return accounts.get(alias);
    }

    /** The open position of an instrument, in contracts (negative for short). */
    synchronized int position(String alias) {
        Trade t = open.get(alias);
        return t == null ? 0 : t.isLong ? t.position : -t.position;
    }

    /** The open trade's tags (quick tags act on them), reward figures and size-step notice; null
     *  when flat. */
    synchronized TradeTags.TagHolder tags(String alias) {
        Trade t = open.get(alias);
        return t == null ? null : t.tags;
    }

    synchronized RewardMath.RrFigures rewardRisk(String alias) {
        Trade t = open.get(alias);
        return t == null ? null : t.rr;
    }

    synchronized RiskMessages.Alert sizeNotice(String alias) {
        Trade t = open.get(alias);
        return t == null ? null : t.sizeNotice;
    }

    /** The open trade's last print, its entry and the tick, as its quick-tag notes record them; null when flat. */
    synchronized double[] notePrices(String alias) {
        Trade t = open.get(alias);
        return t == null ? null : new double[] {t.lastPx, t.entryValue / t.entryQty, pips(alias)};
    }

    /** The points the open trade has banked so far, 0 when flat. */
    synchronized double bankedPts(String alias) {
        Trade t = open.get(alias);
        return t == null ? 0 : t.bankedPts;
    }

    /**
     * The HUD's trade ledger of the open trade, or null when flat: contracts started, target fills, contracts open,
     * points banked and the stop risk of the open contracts, then the working exits as PositionSummarizer builds them.
     */
    synchronized List<String> ledger(String alias) {
        Trade t = open.get(alias);
        if (t == null) return null;
        int sign = t.isLong ? 1 : -1;
        double avg = t.entryValue / t.entryQty;
        List<PositionSummarizer.PriceLevel> levels = new ArrayList<>();
        int stopped = 0;
        double risk = 0;
        for (StopTargetTracker.OrderRequest o : exitOrders(alias, t.isLong, false)) {
            levels.add(new PositionSummarizer.PriceLevel(o.price, o.quantity));
            int covers = o.isStop ? Math.min(o.quantity, t.position - stopped) : 0;
            stopped += covers;
            risk += sign * (avg - o.price) * covers;
        }
        int hit = 0;
        for (FillRecord.Fill f : t.exits) if ("target".equals(f.exitKind)) hit += f.quantity;
        PositionSummarizer.PositionSummary s = PositionSummarizer.summarize(sign, avg, levels, t.bankedPts,
                price -> RiskNeutralSolver.formatPrice(price, pips(alias)));
        String hits = hit == 0 ? "no target fill" : hit + (hit == 1 ? " target fill" : " target fills");
        String stopRisk = stopped == 0 ? RrText.NO_STOP_IN
                : risk > 0 ? String.format(Locale.ROOT, "risk %.2f", risk) : RrText.RISK_FREE;
        List<String> lines = new ArrayList<>();
        lines.add("Started " + t.entryQty + " \u00b7 " + hits + " \u00b7 " + t.position + " open \u00b7 "
                + (s.banked.isEmpty() ? "nothing banked" : s.banked) + " \u00b7 " + stopRisk);
        lines.add(s.text);
        lines.addAll(s.lines);
        return lines;
    }

    /** The working orders of an instrument, as the HUD's protection warnings read them; the orders of a position
     *  opened before the start are left out. */
    synchronized List<RiskMessages.Order> workingOrders(String alias) {
        List<RiskMessages.Order> list = new ArrayList<>();
        for (OrderInfoUpdate o : orders.values()) {
            if (o.status == OrderStatus.WORKING && o.instrumentAlias.equals(alias) && !flat.isTracked(o.orderId)) {
                list.add(new WorkingOrder(o));
            }
        }
        return list;
    }

    /**
     * The open trade's whole-trade result from its fills, for the Calculator's Current trade; null when flat. As the
     * Calculator reads them: the open contracts in buildResult's openContracts slot (it checks them against the matcher's),
     * the trade's mode in the log data's instrument slot and no Trade ID (an open trade has no saved one).
     */
    synchronized PlanSummary result(String alias) {
        Trade t = open.get(alias);
        return t == null ? null : BankedTheoBuilders.buildResult(t.mode, alias, t.isLong, t.position, t.matcher,
                FillTurnover.balanced(t.buyQty, t.sellQty), pipper.settingsArea.feeProfile(alias), pointValue(alias),
                "Dollar basis: the instrument's point value.",
                new TradeLogData(t.id, null, t.mode, t.openMs, t.exits, stopTargets.getHistory(alias)));
    }

    /** Trades closed in this session, oldest first, for the results window. */
    synchronized List<FillRecord> closedTrades() {
        return new ArrayList<>(closed);
    }

    void finish() {
        clock.cancel();
        postExit.finishAll(PostExitTracker.MeasurementStatus.INCOMPLETE_ADDON_REMOVED, now());
        postExitWriter.shutdown(2000);
        paths.shutdown(2000);
        SwingUtilities.invokeLater(() -> {
            if (refusal != null) refusal.dispose();
        });
    }

    // ===================== helpers =====================

    /** A chart shot on entry and exit, and on adds and partials when asked, per the trade's mode. */
    private void capture(Trade t, String kind, long time) {
        Pipper.PipperSettings s = pipper.settings;
        Screenshots shots = pipper.screenshots;
        boolean event = "add".equals(kind) || "partial".equals(kind);
        if (shots == null || !s.captureShots || event && !s.capturePerEvent
                || !("replay".equals(t.mode) ? s.captureReplay : s.captureReal)) return;
        shots.captures.queueCapture(t.id, kind, CaptureManager.delayFor(kind, s.captureDelaySec), time,
                t.alias, t.isLong, CaptureManager.resolverFor(shots.charts, t.alias, false));
    }

    /** Working exit orders of an instrument (opposite side to the trade); with filled ones at close. */
    private List<StopTargetTracker.OrderRequest> exitOrders(String alias, boolean isLong, boolean withFilled) {
        List<StopTargetTracker.OrderRequest> list = new ArrayList<>();
        for (OrderInfoUpdate o : orders.values()) {
            boolean live = o.status == OrderStatus.WORKING || withFilled && o.status == OrderStatus.FILLED;
            if (!alias.equals(o.instrumentAlias) || o.isBuy == isLong || !live || flat.isTracked(o.orderId)) continue;
            if (isStop(o) || isLimit(o)) {
                list.add(new StopTargetTracker.OrderRequest(o.orderId, o.isBuy, isStop(o), isLimit(o), false,
                        isStop(o) ? o.stopPrice : o.limitPrice, Math.max(1, o.unfilled + o.filled)));
            }
        }
        return list;
    }

    /** Orders of an instrument that no longer work belong to a closed trade (but the given one). */
    private void dropFinishedOrders(String alias, String keep) {
        orders.values().removeIf(o -> alias.equals(o.instrumentAlias) && o.status != OrderStatus.WORKING
                && !o.orderId.equals(keep));
    }

    private static SizeStepNotes.TradeSample sizeSample(Map<String, String> row) {
        return SizeStepNotes.sample(TradeJson.getString(row, "symbol"), (int) TradeJson.getLong(row, "qty", 0),
                TradeJson.getDouble(row, "entryPx", Double.NaN), TradeJson.getDouble(row, "pnl", Double.NaN),
                TradeJson.getString(row, "mode"));
    }

    private static void turnover(Trade t, boolean buy, int qty) {
        if (buy) t.buyQty += qty;
        else t.sellQty += qty;
    }

    /** The HUD's plan on the trade's instrument and side as it stands now, or null. */
    private Projection plan(Trade t) {
        Projection plan = pipper.hud.projection;
        return plan != null && t.alias.equals(pipper.hud.projectionAlias) && plan.isLong == t.isLong ? plan : null;
    }

    private double pips(String alias) {
        InstrumentInfo info = instruments.get(alias);
        return info == null ? Double.NaN : info.pips;
    }

    /**
     * Dollars per point: the instrument's setting, else the instrument saved for the alias, else the host's multiplier
     * (as the HUD and the host's P&L take it).
     */
    private double pointValue(String alias) {
        Double value = pipper.settings.instrumentPointValueById.get(alias);
        ResolvedInstrument resolved = pipper.instrumentRegistry.resolve(alias, value == null ? 0d : value);
        InstrumentInfo info = instruments.get(alias);
        return resolved.isResolved() ? resolved.getPointValue() : value != null ? value : info == null ? Double.NaN : info.multiplier;
    }

    /** Replay when the host says so, else "sim" or "live" as the host says of the order's account. */
    private static String mode(OrderInfoUpdate order) {
        return RunModeHelper.isSet() && Boolean.FALSE.equals(RunModeHelper.isLive()) ? "replay"
                : order.isSimulated ? "sim" : "live";
    }

    /** A loss limit setting in dollars; empty (or not a number) is no limit, 0 (the cap the rule check skips). */
    static double limit(String dollars) {
        try {
            return Double.parseDouble(dollars.trim());
        } catch (RuntimeException none) {
            return 0;
        }
    }

    private static boolean isStop(OrderInfoUpdate o) {
        return String.valueOf(o.type).startsWith("STP");
    }

    private static boolean isLimit(OrderInfoUpdate o) {
        return String.valueOf(o.type).startsWith("LMT");
    }

    private static OrderInfoUpdate copy(OrderInfoUpdate u) {
        OrderInfoUpdate c = new OrderInfoUpdate();
        c.orderId = u.orderId;
        c.instrumentAlias = u.instrumentAlias;
        c.isBuy = u.isBuy;
        c.type = u.type;
        c.stopPrice = u.stopPrice;
        c.limitPrice = u.limitPrice;
        c.filled = u.filled;
        c.unfilled = u.unfilled;
        c.status = u.status;
        c.isSimulated = u.isSimulated;
        return c;
    }

    private static double[] toArray(List<Double> values) {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    private static List<Double> targetList(double[] prices) {
        List<Double> out = new ArrayList<>();
        if (prices != null) for (double p : prices) out.add(p);
        return out;
    }

    private static String number(double value) {
        return Double.isFinite(value) ? String.valueOf(value) : "null";
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** A working order as RiskMessages reads it: a copy the tracker keeps, so it does not change. */
    private record WorkingOrder(OrderInfoUpdate o) implements RiskMessages.Order {
        @Override public String symbol() { return o.instrumentAlias; }
        @Override public boolean isBuy() { return o.isBuy; }
        @Override public String orderType() { return String.valueOf(o.type); }
        @Override public int quantity() { return o.unfilled; }
        @Override public double price() { return isStop() ? o.stopPrice : o.limitPrice; }
        @Override public boolean isStop() { return LiveTracker.isStop(o); }
    }

    /** Moves the post-exit clock once a second, so horizons settle without new prints. */
    private static final class ClockTick extends TimerTask {
        private final PostExitTracker tracker;

        ClockTick(PostExitTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void run() {
            tracker.advanceClock(now());
        }
    }

    /** Lock the plan automatically: once the delay after the entry fill is over, the open trade's plan locks as Lock in does. */
    private final class AutoLockTick extends TimerTask {
        private final Trade trade;

        AutoLockTick(Trade trade) {
            this.trade = trade;
        }

        @Override
        public void run() {
            synchronized (LiveTracker.this) {
                if (open.get(trade.alias) != trade) return;
            }
            SwingUtilities.invokeLater(() -> {
                Projection plan = plan(trade);
                if (plan != null && !plan.locked) pipper.hud.lock(true);
            });
        }
    }

    /** One open trade of one instrument. */
    private static final class Trade {
        final String alias;
        final String id;
        final boolean isLong;
        final long openMs;
        final String mode;
        final PositionMatcher matcher;
        final AverageFillTracker rrTracker = new AverageFillTracker();
        final StopRules.PlanBuilder path = new StopRules.PlanBuilder();
        final TradeTags.TagHolder tags = new TradeTags.TagHolder();
        final LockHistory.HistoryRecorder locks = new LockHistory.HistoryRecorder();
        final List<TriggerEvent> stopHistory = new ArrayList<>();
        final List<FillRecord.Fill> exits = new ArrayList<>();
        final List<RuleBreaks.Fill> adds = new ArrayList<>();
        final List<RuleBreaks.StopRecord> orders = new ArrayList<>();
        PracticeRecordingState.RecordingStatus recording;
        RewardMath.RrFigures rr;
        RiskMessages.Alert sizeNotice;
        /** The HUD's plan on this instrument and side at entry, or null; as it last stood while the HUD had it. */
        Projection plan;
        int position;
        int maxPosition;
        int entryQty;
        int exitQty;
        double entryValue;
        double exitValue;
        double bankedPts;
        double buyQty;
        double sellQty;
        double firstStopPx = Double.NaN;
        double lastStopPx = Double.NaN;
        boolean stopCancelled;
        /** Emergency stop: the planned exit at the lock, the first print past the planned exit (its time and whether the
         *  plan was locked then), the planned-exit moves farther than the lock's after it, the filled stop's trigger. */
        double lockExitPx = Double.NaN;
        double pastExitPx = Double.NaN;
        long pastExitMs;
        boolean pastExitLocked;
        int exitMovedFarther;
        double stopTriggerPx = Double.NaN;
        /** The last print since the trade opened; the entry fill's price until one follows. */
        double lastPx;
        /** When Lock the plan automatically is due (epoch ms), or 0. */
        long autoLockAt;

        Trade(String alias, boolean isLong, long openMs, String mode, String method, int qty, double price) {
            this.alias = alias;
            this.id = alias + "@" + openMs;
            this.isLong = isLong;
            this.openMs = openMs;
            this.mode = mode;
            this.lastPx = price;
            this.matcher = PositionMatcher.open(method, isLong, qty, price);
        }
    }
}
