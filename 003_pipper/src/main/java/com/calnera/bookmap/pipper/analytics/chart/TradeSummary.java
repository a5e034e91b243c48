/*
 * Holds one trade as an immutable value in which missing numbers show as NaN, zero or an empty
 * optional, each paired with a TradeStatus, instead of as a real zero. Builder collects raw
 * inputs, and the private Builder constructor normalizes them once: blanks become null or empty,
 * mode and exit-reason words are matched against fixed sets, and negative counts clamp to zero.
 * Each TradeSummary with-method that takes an object returns this when given null. Otherwise a
 * private copy constructor shares every field except the ones it replaces, so nested value objects
 * are shared between copies. The SymbolCatalog.SymbolEntry and TransactionFilter.Trade getters,
 * and a block of alias accessors, answer from these same fields.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.fees.FeeSummaries;
import com.calnera.bookmap.pipper.metrics.StopLevels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

/**
 * Immutable trade record. Values carry a {@link TradeStatus} so missing data
 * stays NaN or unknown instead of being mistaken for zero.
 */
public final class TradeSummary
        implements SymbolCatalog.SymbolEntry, TransactionFilter.Trade {
    /**
     * Trimmed builder symbol, or null when blank. getId, getTieBreak and the id, tradeId and
     * getTradeId aliases all return it.
     */
    private final String symbol;
    /**
     * Always live, sim, replay or unknown after normalizeMode. getAccount returns this field, so a
     * caller asking for the account receives the mode.
     */
    private final String mode;
    /**
     * Category text passed through SymbolCatalog.normalizeCategory, both at build time and again
     * when withTradeInfo replaces it. getCategory returns it.
     */
    private final String tradeId;
    /**
     * Trimmed instrument key, held as an empty string rather than null when missing. getSymbol,
     * getKey, symbol(), instrument(), venue() and planId() all return it.
     */
    private final String instrument;
    /**
     * Display label, which falls back to instrument when the given label is blank, so getLabel is
     * never blank unless instrument is too.
     */
    private final String displaySymbol;
    private final String strategy;
    /**
     * Holds the value of whichever of Builder.account or Builder.strategy ran last, since both
     * write the same builder field. getCurrency, setup() and strategy() return it, and
     * withTradeInfo leaves it untouched.
     */
    private final String account;
    /**
     * Catalog family-level flag returned by isFamilyLevel. The long-valued closed() accessor does
     * not read it; that accessor returns the exit time.
     */
    private final boolean closed;
    /**
     * Entry time in the builder's units, clamped to 0 when not positive. A 0 here means unknown,
     * as entryStatus records.
     */
    private final long entryTime;
    /**
     * Exit time copied from the builder without clamping, so a negative input survives here even
     * though durations treats it as unknown.
     */
    private final long exitTime;
    private final long holdDuration;
    private final TradeStatus entryStatus;
    private final TradeStatus pnlStatus;
    private final Direction direction;
    /**
     * Built from exitTime and holdDuration in that order. Its entry slot therefore tracks the exit
     * time, and getWeight and resolvedHoldDuration use it as the check that the exit time is
     * positive.
     */
    private final Durations durations;
    /**
     * Wraps the builder's entry price and status, or the entry amount given to withMeasures or
     * withAdjustment. The value reads NaN unless the status is RESOLVED.
     */
    private final MeasuredValue grossPnl;
    /**
     * Wraps the builder's exit price and status, or the exit amount given to withMeasures or
     * withAdjustment, under the same RESOLVED-only rule as grossPnl.
     */
    private final MeasuredValue netPnl;
    /**
     * NaN unless finite and paired with a measure type other than UNAVAILABLE at build time. The
     * copy constructors apply their own variant of this rule.
     */
    private final double rMultiple;
    private final FeeSummaries.EstimateSource measureType;
    /**
     * Never null. UNKNOWN when the builder gave none; the adjustment copies derive it from the
     * sign of a finite P&L.
     */
    private final TradeOutcome outcome;
    private final double pnlValue;
    /**
     * Positive trade count, or 0 when the builder gave none or a non-positive value. countStatus
     * says whether the 0 is real.
     */
    private final int tradeCount;
    private final TradeStatus countStatus;
    private final Extent extent;
    private final PlanMeasure planMeasure;
    private final RiskMeasure riskMeasure;
    private final FlagStatus flagStatus;
    private final ExitInfo exitInfo;
    private final Contract contract;
    private final Fill fill;
    private final Quantity quantity;
    private final Context context;
    private final Metrics metrics;
    /**
     * Positive finite ratio, or NaN. Zero and negatives are treated as missing.
     */
    private final double planRatio;
    private final int lotCount;
    /**
     * Multiplier that starts at 1 from the builder and changes only through withAdjustment, with a
     * finite positive scale.
     */
    private final double scale;
    private final TradeMetrics analysis;
    /**
     * PlannedExit passed to the builder or replaced by withSource. It may be null.
     */
    private final PlannedExit sourceInfo;
    /**
     * Always null after build. Only withAnalysis sets it, and every other copy constructor carries
     * it over.
     */
    private final RuleBreakStats.TradeRuleCheck analysisInfo;
    /**
     * Always null after build. withNotesA sets it, and getNotesA and getCategoryData read it.
     */
    private final String notesA;

    /**
     * The parameter shadows the field here, so the copy receives the new notesA and the current
     * notesB. A null argument returns this, so a note cannot be cleared back to null through this
     * method.
     */
    public TradeSummary withNotesA(String notesA) {
        return notesA == null ? this : new TradeSummary(this, notesA, notesB);
    }

    public String getNotesA() {
        return notesA;
    }
    /**
     * Always null after build. withNotesB sets it, and getNotesB and getPlaybookData read it.
     */
    private final String notesB;

    /**
     * The parameter shadows the field, so the copy keeps the current notesA and takes the new
     * notesB. A null argument returns this unchanged.
     */
    public TradeSummary withNotesB(String notesB) {
        return notesB == null ? this : new TradeSummary(this, notesA, notesB);
    }

    public String getNotesB() {
        return notesB;
    }

    /**
     * Attaches a rule-check result through the copy constructor that replaces only analysisInfo. A
     * null argument returns this.
     */
    public TradeSummary withAnalysis(
            RuleBreakStats.TradeRuleCheck info) {
        return info == null ? this
                : new TradeSummary(this, info);
    }

    public RuleBreakStats.TradeRuleCheck
    getAnalysis() {
        return analysisInfo;
    }

    /**
     * Replaces only sourceInfo. A null argument returns this, so an existing source cannot be
     * cleared this way.
     */
    public TradeSummary withSource(PlannedExit source) {
        return source == null ? this : new TradeSummary(this, source);
    }

    /**
     * The single path from builder state to a trade. Each value is checked and paired with a
     * status here, and later copies trust these fields without re-checking them. Fields that
     * depend on others are assigned after them: entryStatus after entryTime, pnlStatus after
     * direction, and durations after the raw times.
     */
    private TradeSummary(Builder b) {
        symbol = trimOrNull(b.symbol);
        // For example, " SIM " becomes "sim", while "paper", blank or null become "unknown".
        mode = normalizeMode(b.mode);
        entryTime = b.entryTime > 0 ? b.entryTime : 0L;
        // Status follows the clamped value, so an entry time of 0 or below gives UNKNOWN with an
        // entryTime of 0.
        entryStatus = entryTime > 0 ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN;
        direction = b.direction == null ? Direction.UNKNOWN : b.direction;
        // RESOLVED needs both a known direction and a RESOLVED status from Builder.direction. Any
        // other status, such as UNRESOLVED_MONEY, collapses to UNKNOWN here.
        pnlStatus = direction != Direction.UNKNOWN
                && b.pnlStatus == TradeStatus.RESOLVED
                ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN;
        // The two raw times feed Durations below, which does its own clamping.
        exitTime = b.exitTime;
        holdDuration = b.holdTime;
        durations = new Durations(exitTime, holdDuration);
        tradeId = cleanText(b.tradeId);
        instrument = trimOrEmpty(b.instrument);
        // For example, a blank label with instrument "abc" makes displaySymbol "abc". trimOrEmpty
        // runs twice on the label, once for the test and once for the value.
        displaySymbol = trimOrEmpty(b.displaySymbol).isEmpty()
                ? instrument : trimOrEmpty(b.displaySymbol);
        strategy = trimOrEmpty(b.strategy);
        closed = b.closed;
        account = trimOrEmpty(b.account);
        // MeasuredValue discards the price unless the builder status is RESOLVED, so a price given
        // with UNKNOWN reads NaN.
        grossPnl = new MeasuredValue(b.entryPrice, b.entryStatus);
        netPnl = new MeasuredValue(b.exitPrice, b.exitStatus);
        // Because the builder's measure type defaults to UNAVAILABLE, rMultiple survives only when
        // Builder.rMultiple was called with a real source. For example, 2.5 with UNAVAILABLE gives
        // NaN.
        rMultiple = b.measureType == FeeSummaries.EstimateSource.UNAVAILABLE
                || !Double.isFinite(b.rMultiple) ? Double.NaN : b.rMultiple;
        measureType = b.measureType;
        outcome = b.outcome == null ? TradeOutcome.UNKNOWN : b.outcome;
        pnlValue = finiteOrNaN(b.pnlValue);
        // A count of 3 with RESOLVED gives 3 and RESOLVED. A count of 0 with RESOLVED gives 0 and
        // UNKNOWN, so a zero count is never reported as resolved.
        tradeCount = b.tradeCount > 0 ? b.tradeCount : 0;
        countStatus = b.tradeCount > 0
                && b.countStatus == TradeStatus.RESOLVED
                ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN;
        extent = new Extent(b.extentLow, b.extentHigh, b.extentStatus);
        planMeasure = new PlanMeasure(b.planValue, b.planStatus, b.planKind);
        riskMeasure = new RiskMeasure(b.riskNeutral, b.riskValue, b.riskStatus);
        flagStatus = new FlagStatus(b.flag, b.flagStatus);
        exitInfo = new ExitInfo(b.exitReason);
        contract = new Contract(b.contractCode, b.detailCode, b.contractStatus, b.holder);
        fill = new Fill(b.instrumentName, b.venue, b.commission, b.feeStatus);
        quantity = new Quantity(b.lots, b.units, b.quantityStatus);
        // The kind falls back to the raw builder mode when Builder.kind gave null.
        // Context.normalizeKind then maps it to the same four words as mode.
        context = new Context(b.count, b.flagB, b.name, b.tagsA, b.tagsB, b.tagsC,
                b.flagC, b.flagD, b.kind != null ? b.kind : b.mode, b.label);
        // For example, 0.0, -1.5 and infinity all become NaN, while 1.8 stays.
        planRatio = Double.isFinite(b.planRatio) && b.planRatio > 0
                ? b.planRatio : Double.NaN;
        // Negative lot counts clamp to 0 and carry no status, so 0 can mean either none or
        // unknown.
        lotCount = Math.max(0, b.lotCount);
        // Missing metrics and analysis use shared EMPTY instances rather than null, so
        // entryPrice() and closePrice() can read metrics without a null check.
        metrics = b.metrics == null ? Metrics.EMPTY : b.metrics;
        analysis = b.analysis == null
                ? TradeMetrics.EMPTY : b.analysis;
        // A new trade always starts unscaled. Only withAdjustment changes the scale.
        scale = 1;
        sourceInfo = b.sourceInfo;
        // The analysis and both notes start empty and are attached later through the with-methods.
        analysisInfo = null;
        notesA = null;
        notesB = null;
    }

    /**
     * Copy used by withTradeInfo. It replaces only the catalog-derived fields (category, key,
     * label, detail and family flag) and keeps account, which is where Builder.strategy put the
     * setup.
     */
    private TradeSummary(TradeSummary source, SymbolCatalog.ResolvedSymbol info) {
        symbol = source.symbol;
        mode = source.mode;
        // The category is normalized the same way as in the builder path, so both routes produce
        // comparable ids.
        tradeId = cleanText(info.getCategory());
        instrument = trimOrEmpty(info.getKey());
        // The same label fallback to instrument as at build time.
        displaySymbol = trimOrEmpty(info.getLabel())
                .isEmpty() ? instrument : trimOrEmpty(info.getLabel());
        strategy = trimOrEmpty(info.getDetail());
        account = source.account;
        closed = info.isFamilyLevel();
        entryTime = source.entryTime;
        exitTime = source.exitTime;
        holdDuration = source.holdDuration;
        entryStatus = source.entryStatus;
        pnlStatus = source.pnlStatus;
        direction = source.direction;
        durations = source.durations;
        grossPnl = source.grossPnl;
        netPnl = source.netPnl;
        rMultiple = source.rMultiple;
        measureType = source.measureType;
        outcome = source.outcome;
        pnlValue = source.pnlValue;
        tradeCount = source.tradeCount;
        countStatus = source.countStatus;
        extent = source.extent;
        planMeasure = source.planMeasure;
        riskMeasure = source.riskMeasure;
        flagStatus = source.flagStatus;
        exitInfo = source.exitInfo;
        contract = source.contract;
        fill = source.fill;
        quantity = source.quantity;
        context = source.context;
        planRatio = source.planRatio;
        lotCount = source.lotCount;
        metrics = source.metrics;
        analysis = source.analysis;
        scale = source.scale;
        sourceInfo = source.sourceInfo;
        analysisInfo = source.analysisInfo;
        notesA = source.notesA;
        notesB = source.notesB;
    }

    /**
     * Copy used by withSource. It shares every field and replaces only sourceInfo.
     */
    private TradeSummary(TradeSummary source,
                         PlannedExit info) {
        symbol = source.symbol;
        mode = source.mode;
        tradeId = source.tradeId;
        instrument = source.instrument;
        displaySymbol = source.displaySymbol;
        strategy = source.strategy;
        account = source.account;
        closed = source.closed;
        entryTime = source.entryTime;
        exitTime = source.exitTime;
        holdDuration = source.holdDuration;
        entryStatus = source.entryStatus;
        pnlStatus = source.pnlStatus;
        direction = source.direction;
        durations = source.durations;
        grossPnl = source.grossPnl;
        netPnl = source.netPnl;
        rMultiple = source.rMultiple;
        measureType = source.measureType;
        outcome = source.outcome;
        pnlValue = source.pnlValue;
        tradeCount = source.tradeCount;
        countStatus = source.countStatus;
        extent = source.extent;
        planMeasure = source.planMeasure;
        riskMeasure = source.riskMeasure;
        flagStatus = source.flagStatus;
        exitInfo = source.exitInfo;
        contract = source.contract;
        fill = source.fill;
        quantity = source.quantity;
        context = source.context;
        planRatio = source.planRatio;
        lotCount = source.lotCount;
        metrics = source.metrics;
        analysis = source.analysis;
        scale = source.scale;
        sourceInfo = info;
        analysisInfo = source.analysisInfo;
        notesA = source.notesA;
        notesB = source.notesB;
    }

    /**
     * Copy used by withAnalysis. It shares every field and replaces only analysisInfo.
     */
    private TradeSummary(TradeSummary source,
                         RuleBreakStats.TradeRuleCheck value) {
        symbol = source.symbol;
        mode = source.mode;
        tradeId = source.tradeId;
        instrument = source.instrument;
        displaySymbol = source.displaySymbol;
        strategy = source.strategy;
        account = source.account;
        closed = source.closed;
        entryTime = source.entryTime;
        exitTime = source.exitTime;
        holdDuration = source.holdDuration;
        entryStatus = source.entryStatus;
        pnlStatus = source.pnlStatus;
        direction = source.direction;
        durations = source.durations;
        grossPnl = source.grossPnl;
        netPnl = source.netPnl;
        rMultiple = source.rMultiple;
        measureType = source.measureType;
        outcome = source.outcome;
        pnlValue = source.pnlValue;
        tradeCount = source.tradeCount;
        countStatus = source.countStatus;
        extent = source.extent;
        planMeasure = source.planMeasure;
        riskMeasure = source.riskMeasure;
        flagStatus = source.flagStatus;
        exitInfo = source.exitInfo;
        contract = source.contract;
        fill = source.fill;
        quantity = source.quantity;
        context = source.context;
        planRatio = source.planRatio;
        lotCount = source.lotCount;
        metrics = source.metrics;
        analysis = source.analysis;
        scale = source.scale;
        sourceInfo = source.sourceInfo;
        analysisInfo = value;
        notesA = source.notesA;
        notesB = source.notesB;
    }

    /**
     * Copy used by withNotesA and withNotesB. Both notes are written from the arguments, so each
     * caller passes through the note it keeps.
     */
    private TradeSummary(TradeSummary source,
                         String textA, String textB) {
        symbol = source.symbol;
        mode = source.mode;
        tradeId = source.tradeId;
        instrument = source.instrument;
        displaySymbol = source.displaySymbol;
        strategy = source.strategy;
        account = source.account;
        closed = source.closed;
        entryTime = source.entryTime;
        exitTime = source.exitTime;
        holdDuration = source.holdDuration;
        entryStatus = source.entryStatus;
        pnlStatus = source.pnlStatus;
        direction = source.direction;
        durations = source.durations;
        grossPnl = source.grossPnl;
        netPnl = source.netPnl;
        rMultiple = source.rMultiple;
        measureType = source.measureType;
        outcome = source.outcome;
        pnlValue = source.pnlValue;
        tradeCount = source.tradeCount;
        countStatus = source.countStatus;
        extent = source.extent;
        planMeasure = source.planMeasure;
        riskMeasure = source.riskMeasure;
        flagStatus = source.flagStatus;
        exitInfo = source.exitInfo;
        contract = source.contract;
        fill = source.fill;
        quantity = source.quantity;
        context = source.context;
        planRatio = source.planRatio;
        lotCount = source.lotCount;
        metrics = source.metrics;
        analysis = source.analysis;
        scale = source.scale;
        sourceInfo = source.sourceInfo;
        analysisInfo = source.analysisInfo;
        notesA = textA;
        notesB = textB;
    }

    /**
     * Copy for withMeasures. Gross, net, R-multiple, P&L, outcome and count are recomputed from the
     * arguments; every other field is shared with the source.
     */
    private TradeSummary(TradeSummary source, double adjustedPnl,
                         double adjustedEntry, double adjustedExit,
                         double adjustedMeasure, int adjustedCount) {
        symbol = source.symbol;
        mode = source.mode;
        tradeId = source.tradeId;
        instrument = source.instrument;
        displaySymbol = source.displaySymbol;
        strategy = source.strategy;
        account = source.account;
        closed = source.closed;
        entryTime = source.entryTime;
        exitTime = source.exitTime;
        holdDuration = source.holdDuration;
        entryStatus = source.entryStatus;
        pnlStatus = source.pnlStatus;
        direction = source.direction;
        durations = source.durations;
        // A non-finite amount is stored as NaN with UNRESOLVED_MONEY status, because MeasuredValue
        // keeps values only when they are RESOLVED.
        grossPnl = new MeasuredValue(adjustedEntry,
                Double.isFinite(adjustedEntry) ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY);
        netPnl = new MeasuredValue(adjustedExit,
                Double.isFinite(adjustedExit) ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY);
        // R-multiple 1.2 survives only if the source had a real measure type. With an UNAVAILABLE
        // source it becomes NaN, even when finite.
        rMultiple = Double.isFinite(adjustedMeasure)
                && source.measureType != FeeSummaries.EstimateSource.UNAVAILABLE
                ? adjustedMeasure : Double.NaN;
        // A non-finite measurement marks the type UNAVAILABLE, so a later withMeasures on this
        // copy also yields NaN until the type is set again through the builder.
        measureType = Double.isFinite(adjustedMeasure) ? source.measureType
                : FeeSummaries.EstimateSource.UNAVAILABLE;
        pnlValue = finiteOrNaN(adjustedPnl);
        // For example, P&L 15.0 gives WIN, -3.0 gives LOSS and 0.0 gives SCRATCH. NaN keeps the
        // source outcome even though pnlValue becomes NaN.
        outcome = !Double.isFinite(adjustedPnl) ? source.outcome
                : adjustedPnl > 0 ? TradeOutcome.WIN
                : adjustedPnl < 0 ? TradeOutcome.LOSS : TradeOutcome.SCRATCH;
        // A count of 0 or below means no change, so the source count and its status are both kept.
        tradeCount = adjustedCount > 0 ? adjustedCount : source.tradeCount;
        countStatus = adjustedCount > 0 ? TradeStatus.RESOLVED : source.countStatus;
        extent = source.extent;
        planMeasure = source.planMeasure;
        riskMeasure = source.riskMeasure;
        flagStatus = source.flagStatus;
        exitInfo = source.exitInfo;
        contract = source.contract;
        fill = source.fill;
        quantity = source.quantity;
        context = source.context;
        planRatio = source.planRatio;
        lotCount = source.lotCount;
        metrics = source.metrics;
        analysis = source.analysis;
        scale = source.scale;
        sourceInfo = source.sourceInfo;
        analysisInfo = source.analysisInfo;
        notesA = source.notesA;
        notesB = source.notesB;
    }

    /**
     * Copy used by withAdjustment. It recomputes the same measures as withMeasures and may also
     * change the plan, risk, flag and scale. Each optional part of the Adjustment falls back to
     * the source when it is null or NaN.
     */
    private TradeSummary(TradeSummary source, Adjustment adjustment) {
        symbol = source.symbol;
        mode = source.mode;
        tradeId = source.tradeId;
        instrument = source.instrument;
        displaySymbol = source.displaySymbol;
        strategy = source.strategy;
        account = source.account;
        closed = source.closed;
        entryTime = source.entryTime;
        exitTime = source.exitTime;
        holdDuration = source.holdDuration;
        entryStatus = source.entryStatus;
        pnlStatus = source.pnlStatus;
        direction = source.direction;
        durations = source.durations;
        // The same rule as the withMeasures copy: a non-finite fill is stored as NaN with
        // UNRESOLVED_MONEY.
        grossPnl = new MeasuredValue(adjustment.entryFill,
                Double.isFinite(adjustment.entryFill)
                        ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY);
        netPnl = new MeasuredValue(adjustment.exitFill,
                Double.isFinite(adjustment.exitFill)
                        ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY);
        // Unlike the withMeasures copy, the source measure type is not consulted. A finite
        // R-multiple is kept even when the source type is UNAVAILABLE.
        rMultiple = Double.isFinite(adjustment.rMultiple)
                ? adjustment.rMultiple : Double.NaN;
        measureType = Double.isFinite(adjustment.rMultiple)
                ? source.measureType : FeeSummaries.EstimateSource.UNAVAILABLE;
        pnlValue = finiteOrNaN(adjustment.pnl);
        // For example, an adjusted P&L of -0.5 gives LOSS, while NaN keeps the source outcome.
        outcome = !Double.isFinite(adjustment.pnl) ? source.outcome
                : adjustment.pnl > 0 ? TradeOutcome.WIN
                : adjustment.pnl < 0 ? TradeOutcome.LOSS : TradeOutcome.SCRATCH;
        // As in withMeasures, a count of 0 or below keeps the source count and its status.
        tradeCount = adjustment.tradeCount > 0
                ? adjustment.tradeCount : source.tradeCount;
        countStatus = adjustment.tradeCount > 0
                ? TradeStatus.RESOLVED : source.countStatus;
        extent = source.extent;
        // The plan value is replaced only when the new value is finite and positive and the source
        // plan is already MEASURED_LOCKED_PLAN. The source kind carries over. A NaN plan value,
        // the default from Adjustment.of, leaves the plan as it was.
        planMeasure = Double.isFinite(adjustment.planValue)
                && adjustment.planValue > 0
                && source.planMeasure.status == TradeStatus.MEASURED_LOCKED_PLAN
                ? new PlanMeasure(adjustment.planValue,
                TradeStatus.MEASURED_LOCKED_PLAN, source.planMeasure.kind)
                : source.planMeasure;
        // Null keeps the source risk. True raises the value to at least 1.0 (source 0.6 gives 1.0,
        // 1.4 stays 1.4, NaN gives 1.0). False caps it below 1 (1.4 gives 0.999, 0.5 stays, NaN
        // gives 0.0). Either way the status becomes MEASURED_RISK_NEUTRAL.
        riskMeasure = adjustment.riskNeutral == null ? source.riskMeasure
                : new RiskMeasure(adjustment.riskNeutral,
                adjustment.riskNeutral
                        ? Math.max(1.0, finiteOrDefault(source.riskMeasure.riskValue, 1.0))
                        : Math.min(finiteOrDefault(source.riskMeasure.riskValue,
                        0.0), 0.999),
                TradeStatus.MEASURED_RISK_NEUTRAL);
        // This reads the planMeasure field assigned above, so plan must be assigned first. Java
        // rejects a read of a blank final field before its assignment. The new flag takes
        // MEASURED_LOCKED_PLAN when the plan has that status, and otherwise keeps the source
        // flag's status.
        flagStatus = adjustment.flag == null ? source.flagStatus
                : new FlagStatus(adjustment.flag,
                planMeasure.status == TradeStatus.MEASURED_LOCKED_PLAN
                        ? TradeStatus.MEASURED_LOCKED_PLAN
                        : source.flagStatus.flagStatus);
        exitInfo = source.exitInfo;
        contract = source.contract;
        fill = source.fill;
        quantity = source.quantity;
        context = source.context;
        planRatio = source.planRatio;
        lotCount = source.lotCount;
        metrics = source.metrics;
        analysis = source.analysis;
        // A non-positive or non-finite scale, including the NaN default from Adjustment.of, keeps
        // the source scale.
        scale = Double.isFinite(adjustment.scale) && adjustment.scale > 0
                ? adjustment.scale : source.scale;
        sourceInfo = source.sourceInfo;
        analysisInfo = source.analysisInfo;
        notesA = source.notesA;
        notesB = source.notesB;
    }

    /**
     * The symbol is stored raw and trimmed only by build(), so a blank symbol yields a trade whose
     * getId is null.
     */
    public static Builder builder(String symbol) {
        return new Builder(symbol);
    }

    @Override
    public String getId() {
        return symbol;
    }

    /**
     * Returns the normalized mode, not the account field. The account value is exposed through
     * getCurrency.
     */
    @Override
    public String getAccount() {
        return mode;
    }

    /**
     * The raw exit time, which may be 0 or negative when unknown. Callers that need to know
     * whether it is real should check durationsInfo().entryStatus().
     */
    @Override
    public long getTimestamp() {
        return exitTime;
    }

    /**
     * Reports only whether the entry time is known. It says nothing about prices or P&L.
     */
    public TradeStatus status() {
        return entryStatus;
    }

    public Direction direction() {
        return direction;
    }

    public TradeStatus pnlStatusOf() {
        return pnlStatus;
    }

    /**
     * Requires a positive entry time, a positive exit time (through durations) and an exit no
     * earlier than the entry. For example, entry 1000 and exit 4000 give 3000, while exit 500
     * gives -1. Callers treat -1 as unknown.
     */
    public long resolvedHoldDuration() {
        return entryStatus == TradeStatus.RESOLVED
                && durations.entryStatus() == TradeStatus.RESOLVED
                && exitTime >= entryTime ? exitTime - entryTime : -1L;
    }

    /**
     * The builder hold time as given, which may be 0 or negative. durationsInfo().exitStatus()
     * says whether it was positive.
     */
    public long holdDuration() {
        return holdDuration;
    }

    @Override
    public String getCategory() {
        return tradeId;
    }

    @Override
    public String getSymbol() {
        return instrument;
    }

    @Override
    public String getKey() {
        return instrument;
    }

    @Override
    public String getLabel() {
        return displaySymbol;
    }

    @Override
    public String getDetail() {
        return strategy;
    }

    @Override
    public boolean isFamilyLevel() {
        return closed;
    }

    /**
     * Exit time when it is positive, otherwise 0, so trades with no exit time share the lowest
     * weight.
     */
    @Override
    public long getWeight() {
        return durations.entryStatus() == TradeStatus.RESOLVED ? exitTime : 0L;
    }

    @Override
    public String getTieBreak() {
        return symbol;
    }

    @Override
    public String getCurrency() {
        return account;
    }

    /**
     * The normalized exit reason, or the literal "unknown" when there is none. exitReason()
     * returns null in that case instead.
     */
    @Override
    public String getStatus() {
        return exitInfo.reason() == null ? "unknown" : exitInfo.reason();
    }

    /**
     * The clamped entry time, so an unknown entry sorts as 0.
     */
    @Override
    public long getSequence() {
        return entryTime;
    }

    public MeasuredValue grossPnl() {
        return grossPnl;
    }

    public MeasuredValue netPnl() {
        return netPnl;
    }

    public double rMultiple() {
        return rMultiple;
    }

    public FeeSummaries.EstimateSource measureType() {
        return measureType;
    }

    public TradeOutcome outcome() {
        return outcome;
    }

    public double pnlValue() {
        return pnlValue;
    }

    public int tradeCount() {
        return tradeCount;
    }

    public TradeStatus countStatus() {
        return countStatus;
    }

    public Extent extent() {
        return extent;
    }

    public PlanMeasure planMeasure() {
        return planMeasure;
    }

    public RiskMeasure riskMeasure() {
        return riskMeasure;
    }

    public FlagStatus flagStatus() {
        return flagStatus;
    }

    public ExitInfo exitInfo() {
        return exitInfo;
    }

    public Contract contract() {
        return contract;
    }

    public Fill fill() {
        return fill;
    }

    public Quantity quantity() {
        return quantity;
    }

    public Context context() {
        return context;
    }

    public Durations durationsInfo() {
        return durations;
    }

    public double planRatio() {
        return planRatio;
    }

    public int lotCount() {
        return lotCount;
    }

    public Metrics metrics() {
        return metrics;
    }

    public TradeMetrics tradeMetrics() {
        return analysis;
    }

    public PlannedExit sourceInfo() {
        return sourceInfo;
    }

    /**
     * Re-resolves the catalog fields of an existing trade. A null result from the catalog leaves
     * the trade unchanged.
     */
    public TradeSummary withTradeInfo(SymbolCatalog.ResolvedSymbol info) {
        return info == null ? this : new TradeSummary(this, info);
    }

    /**
     * Takes primitives, so there is no null shortcut, and every call makes a new copy. A NaN
     * amount becomes unresolved, and a count of 0 or below means keep the current count.
     */
    public TradeSummary withMeasures(double profitAndLoss,
                                     double entryPrice,
                                     double exitPrice,
                                     double measurement,
                                     int tradeCount) {
        return new TradeSummary(this, profitAndLoss, entryPrice, exitPrice,
                measurement, tradeCount);
    }

    /**
     * A null adjustment returns this. Otherwise the copy applies only the parts of the Adjustment
     * that are set.
     */
    public TradeSummary withAdjustment(Adjustment value) {
        return value == null ? this : new TradeSummary(this, value);
    }

    /** Scale factor; defaults to 1. */
    public double getScale() {
        return scale;
    }

    // Names the callers use for the accessors above.
    public String symbol() { return getSymbol(); }
    public String instrument() { return getSymbol(); }
    /**
     * Returns the instrument key through getKey, not the venue held in fill().
     */
    public String venue() { return getKey(); }
    public String displaySymbol() { return getLabel(); }
    public String getSummary() { return getLabel(); }
    public String mode() { return getAccount(); }
    public String account() { return getAccount(); }
    /**
     * Both return the account field, which holds the setup when Builder.strategy was used. The
     * strategy field is reached only through getDetail.
     */
    public String setup() { return getCurrency(); }
    public String strategy() { return getCurrency(); }
    /**
     * The trade id aliases return the symbol. The normalized category is exposed through
     * getCategory instead.
     */
    public String tradeId() { return getId(); }
    public String getTradeId() { return getId(); }
    public String id() { return getId(); }
    public String planId() { return getSymbol(); }
    public long timestamp() { return getTimestamp(); }
    public long timestampMillis() { return getTimestamp(); }
    /**
     * Returns the exit time as a long, not the boolean family-level flag stored in the closed
     * field.
     */
    public long closed() { return getTimestamp(); }
    public long getClosed() { return getTimestamp(); }
    public long closeTime() { return getTimestamp(); }
    public long closeMillis() { return getTimestamp(); }
    public long exitTime() { return getTimestamp(); }
    public long exitMs() { return getTimestamp(); }
    public long entryTime() { return getSequence(); }
    public long entryMillis() { return getSequence(); }
    public long entryMs() { return getSequence(); }
    /**
     * Both return -1 when either time is unknown or the exit precedes the entry, as
     * resolvedHoldDuration does.
     */
    public long holdMillis() { return resolvedHoldDuration(); }
    public long holdMs() { return resolvedHoldDuration(); }
    /**
     * The trade count, which is 0 when unknown.
     */
    public int contracts() { return tradeCount(); }
    public TradeMetrics analysis() { return analysis; }
    public String getCategoryData() { return notesA; }
    public String getPlaybookData() { return notesB; }
    /**
     * Prices come from metrics rather than from grossPnl or netPnl. They read NaN when the builder
     * gave no metrics, because EMPTY holds NaN.
     */
    public double entryPrice() { return metrics.entryPrice(); }
    public double closePrice() { return metrics.exitPrice(); }
    public String exitReason() { return exitInfo.reason(); }

    /**
     * Maps NaN and both infinities to NaN, so later checks need only Double.isFinite or isNaN.
     */
    private static double finiteOrNaN(double value) {
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Used by the risk adjustment to substitute 1.0 or 0.0 when the source risk value is NaN.
     */
    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * For example, "  abc " gives "abc", while "   ", "" and null all give null.
     */
    private static String trimOrNull(String value) {
        return value == null || value.trim().isEmpty()
                ? null : value.trim();
    }

    /**
     * The same trimming as trimOrNull, but yields "" instead of null for fields that must not be
     * null.
     */
    private static String trimOrEmpty(String value) {
        String trimmed = trimOrNull(value);
        return trimmed == null ? "" : trimmed;
    }

    /**
     * Trims each entry and drops blanks into a fresh list, so later changes to the caller's list
     * do not reach the trade. A null list gives an empty unmodifiable list.
     */
    private static List<String> nonBlankList(List<String> values) {
        List<String> trimmed = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                String clean = trimOrNull(value);
                if (clean != null) {
                    trimmed.add(clean);
                }
            }
        }
        return Collections.unmodifiableList(trimmed);
    }

    /**
     * Comparison happens after trimming and lower-casing with Locale.ROOT, so the result does not
     * depend on the default locale.
     */
    private static String normalizeMode(String value) {
        String trimmed = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return "live".equals(trimmed) || "sim".equals(trimmed)
                || "replay".equals(trimmed) ? trimmed : "unknown";
    }

    /**
     * Routes both category paths through one normalizer so that builder-built and catalog-resolved
     * trades match.
     */
    private static String cleanText(String value) {
        return SymbolCatalog.normalizeCategory(value);
    }

    /**
     * For example, " Stop" gives "stop" and "TARGET" gives "target". Any other word, such as
     * "timeout", gives null, which ExitInfo records as UNKNOWN.
     */
    private static String normalizeExitReason(String value) {
        String trimmed = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return "stop".equals(trimmed) || "target".equals(trimmed)
                || "manual".equals(trimmed) ? trimmed : null;
    }

    public enum TradeOutcome {WIN, LOSS, SCRATCH, UNKNOWN}

    /**
     * UNKNOWN is the builder default. Builder.direction can set only LONG or SHORT.
     */
    public enum Direction {LONG, SHORT, UNKNOWN}

    /**
     * A number whose value is NaN unless its status is RESOLVED and the number is finite. For
     * example, (12.0, UNRESOLVED_MONEY) reads NaN but keeps UNRESOLVED_MONEY as its status.
     */
    public static final class MeasuredValue {
        private final double value;
        private final TradeStatus status;

        MeasuredValue(double value, TradeStatus status) {
            this.value = status == TradeStatus.RESOLVED && Double.isFinite(value)
                    ? value : Double.NaN;
            // A null status becomes UNKNOWN, so status() never returns null.
            this.status = status == null ? TradeStatus.UNKNOWN : status;
        }

        public double value() {
            return value;
        }

        public TradeStatus status() {
            return status;
        }

        /**
         * Empty unless the value is resolved and finite, which matches the constructor's rule.
         */
        public OptionalDouble toOptional() {
            return status == TradeStatus.RESOLVED && Double.isFinite(value)
                    ? OptionalDouble.of(value) : OptionalDouble.empty();
        }
    }

    /**
     * Two time values, each clamped to 0 and marked UNKNOWN when not positive. TradeSummary passes
     * the exit time and hold time in that order.
     */
    public static final class Durations {
        private final long entryDuration;
        private final long exitDuration;
        private final TradeStatus entryStatus;
        private final TradeStatus exitStatus;

        Durations(long entryDuration, long exitDuration) {
            // For example, 0 or -5 becomes 0 with UNKNOWN, while 1200 stays with RESOLVED.
            this.entryDuration = entryDuration > 0 ? entryDuration : 0L;
            this.exitDuration = exitDuration > 0 ? exitDuration : 0L;
            this.entryStatus = entryDuration > 0
                    ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN;
            this.exitStatus = exitDuration > 0
                    ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN;
        }

        public long entryDuration() {
            return entryDuration;
        }

        public long exitDuration() {
            return exitDuration;
        }

        public TradeStatus entryStatus() {
            return entryStatus;
        }

        public TradeStatus exitStatus() {
            return exitStatus;
        }

        /**
         * Aliases for the first slot only.
         */
        public TradeStatus status() { return entryStatus; }
        public long timeMillis() { return entryDuration; }
    }

    /**
     * A low and high pair, each stored finite or NaN. The order is not checked, so low may exceed
     * high if given that way.
     */
    public static final class Extent {
        private final double low;
        private final double high;
        private final TradeStatus status;

        Extent(double low, double high, TradeStatus status) {
            this.low = finiteOrNaN(low);
            this.high = finiteOrNaN(high);
            this.status = status == null ? TradeStatus.UNKNOWN : status;
        }

        public double low() {
            return low;
        }

        public double high() {
            return high;
        }

        public TradeStatus status() {
            return status;
        }

        /**
         * Returns the low bound.
         */
        public double value() { return low; }
    }

    /**
     * A plan value whose stop source is kept only when the plan is a positive, finite
     * MEASURED_LOCKED_PLAN. Any other combination reports UNAVAILABLE as its kind.
     */
    public static final class PlanMeasure {
        private final double value;
        private final TradeStatus status;
        private final StopLevels.StopSource kind;

        /**
         * Defaults the kind to LOCKED_PLAN. The three-argument constructor still downgrades it to
         * UNAVAILABLE when the status or value does not qualify.
         */
        PlanMeasure(double value, TradeStatus status) {
            this(value, status, StopLevels.StopSource.LOCKED_PLAN);
        }

        PlanMeasure(double value, TradeStatus status,
                    StopLevels.StopSource kind) {
            this.value = finiteOrNaN(value);
            this.status = status == null ? TradeStatus.UNKNOWN : status;
            // For example, (25.0, MEASURED_LOCKED_PLAN, k) keeps k, while (25.0, UNKNOWN, k) or
            // (0.0, MEASURED_LOCKED_PLAN, k) give UNAVAILABLE.
            this.kind = this.status == TradeStatus.MEASURED_LOCKED_PLAN
                    && Double.isFinite(value) && value > 0
                    && kind != null
                    ? kind : StopLevels.StopSource.UNAVAILABLE;
        }

        public StopLevels.StopSource planKind() {
            return kind;
        }

        public double planValue() {
            return value;
        }

        public TradeStatus status() { return status; }
        public double value() { return value; }
        public double plannedValue() { return value; }
        public StopLevels.StopSource stopSource() { return kind; }

        public TradeStatus planStatus() {
            return status;
        }
    }

    /**
     * A neutral flag with a risk value stored finite or NaN. The value is not tied to the flag
     * here; withAdjustment enforces the 1.0 threshold.
     */
    public static final class RiskMeasure {
        private final boolean neutral;
        private final double riskValue;
        private final TradeStatus riskStatus;

        RiskMeasure(boolean neutral, double riskValue,
                    TradeStatus status) {
            this.neutral = neutral;
            this.riskValue = finiteOrNaN(riskValue);
            this.riskStatus = status == null
                    ? TradeStatus.UNKNOWN : status;
        }

        public boolean neutral() {
            return neutral;
        }

        public double riskValue() {
            return riskValue;
        }

        public TradeStatus riskStatus() {
            return riskStatus;
        }

        public TradeStatus status() { return riskStatus(); }
        public boolean isFlagged() { return neutral(); }
        public double value() { return riskValue(); }
    }

    /**
     * A boolean flag with a status, where a null status becomes UNKNOWN. The flag itself has no
     * unknown state, so the status carries that information.
     */
    public static final class FlagStatus {
        private final boolean flag;
        private final TradeStatus flagStatus;

        FlagStatus(boolean flag, TradeStatus status) {
            this.flag = flag;
            this.flagStatus = status == null
                    ? TradeStatus.UNKNOWN : status;
        }

        public boolean flag() {
            return flag;
        }

        public TradeStatus flagStatus() {
            return flagStatus;
        }

        public TradeStatus status() { return flagStatus; }
        public boolean value() { return flag; }
        public boolean isFlagged() { return flag; }
    }

    /**
     * An exit reason limited to stop, target or manual. The status is ACTUAL_EXIT when a reason
     * was recognized.
     */
    public static final class ExitInfo {
        private final String reason;
        private final TradeStatus reasonStatus;

        ExitInfo(String reason) {
            // For example, "Target " gives "target" with ACTUAL_EXIT, while null or "other" give a
            // null reason with UNKNOWN.
            String value = normalizeExitReason(reason);
            this.reason = value;
            reasonStatus = value == null ? TradeStatus.UNKNOWN : TradeStatus.ACTUAL_EXIT;
        }

        public String reason() {
            return reason;
        }

        public TradeStatus reasonStatus() {
            return reasonStatus;
        }
    }

    /**
     * Contract code and detail, each trimmed to null when blank, with a status and an opening
     * context.
     */
    public static final class Contract {
        private final String code;
        private final String detail;
        private final TradeStatus detailStatus;
        private final OpeningContext holder;

        Contract(String code, String detail, TradeStatus status,
                 OpeningContext holder) {
            this.code = trimOrNull(code);
            this.detail = trimOrNull(detail);
            detailStatus = status == null ? TradeStatus.UNKNOWN : status;
            // The opening context is stored as given and may be null.
            this.holder = holder;
        }

        public String code() {
            return code;
        }

        public boolean hasDetail() {
            return detail != null;
        }

        public TradeStatus detailStatus() {
            return detailStatus;
        }

        public String detail() {
            return detail;
        }

        public OpeningContext holder() {
            return holder;
        }

        public OpeningContext openingContext() { return holder; }
        public TradeStatus status() { return detailStatus; }
        public String schemaLabel() { return detail; }
    }

    /**
     * Fill details, with names trimmed to null when blank and the commission stored finite or NaN.
     */
    public static final class Fill {
        private final String instrumentName;
        private final String venue;
        private final double commission;
        private final TradeStatus feeStatus;

        Fill(String instrumentName, String venue, double commission,
             TradeStatus feeStatus) {
            this.instrumentName = trimOrNull(instrumentName);
            this.venue = trimOrNull(venue);
            this.commission = finiteOrNaN(commission);
            this.feeStatus = feeStatus == null ? TradeStatus.UNKNOWN : feeStatus;
        }

        public String instrumentName() {
            return instrumentName;
        }

        public String venue() {
            return venue;
        }

        public double commission() {
            return commission;
        }

        public TradeStatus feeStatus() {
            return feeStatus;
        }
    }

    /**
     * Lot and unit counts, each clamped at 0, with a status that says whether a 0 is real.
     */
    public static final class Quantity {
        private final int lots;
        private final int units;
        private final TradeStatus quantityStatus;

        Quantity(int lots, int units, TradeStatus quantityStatus) {
            this.lots = Math.max(0, lots);
            this.units = Math.max(0, units);
            this.quantityStatus = quantityStatus == null ? TradeStatus.UNKNOWN : quantityStatus;
        }

        public int lots() {
            return lots;
        }

        public int units() {
            return units;
        }

        public TradeStatus quantityStatus() {
            return quantityStatus;
        }
    }

    /**
     * Tag lists and flags for a trade. All three lists are unmodifiable copies with blanks
     * removed, and kind is one of live, sim, replay or unknown.
     */
    public static final class Context {
        private final int count;
        private final boolean flagB;
        private final String name;
        private final List<String> tagsA;
        private final List<String> tagsB;
        private final List<String> tagsC;
        private final boolean flagC;
        private final boolean flagD;
        private final String kind;
        private final String label;

        Context(int count, boolean flagB, String name,
                List<String> tagsA, List<String> tagsB, List<String> tagsC,
                boolean flagC, boolean flagD, String kind, String label) {
            this.flagD = flagD;
            // The value here is the builder kind, or the raw builder mode when kind was null.
            this.kind = normalizeKind(kind);
            this.label = trimOrNull(label);
            this.count = Math.max(0, count);
            this.flagB = flagB;
            this.name = trimOrNull(name);
            // Each list is copied by nonBlankList, so a null list from the builder reads as an
            // empty list and never as null.
            this.tagsA = nonBlankList(tagsA);
            this.tagsB = nonBlankList(tagsB);
            this.tagsC = nonBlankList(tagsC);
            this.flagC = flagC;
        }

        public int count() {
            return count;
        }

        public boolean flagB() {
            return flagB;
        }

        public String name() {
            return name;
        }

        public List<String> tagsA() {
            return tagsA;
        }

        public List<String> tagsB() {
            return tagsB;
        }

        public List<String> tagsC() {
            return tagsC;
        }

        public boolean flagC() {
            return flagC;
        }

        public boolean flagD() {
            return flagD;
        }

        public String kind() {
            return kind;
        }

        public String label() {
            return label;
        }

        /**
         * Alias accessors for the same fields. tagsA, tagsB and tagsC each have several alias
         * names, and flagB, flagC, flagD, name and label each have one.
         */
        public List<String> errors() { return tagsA; }
        public List<String> errorTags() { return tagsA; }
        public List<String> getTags() { return tagsA; }
        public List<String> securityClasses() { return tagsA; }
        public List<String> tags() { return tagsA; }
        public List<String> reasons() { return tagsA; }
        public List<String> emotions() { return tagsB; }
        public List<String> currencies() { return tagsB; }
        public List<String> exchanges() { return tagsC; }
        public List<String> checklistTags() { return tagsB; }
        public String executionGrade() { return name; }
        public String grade() { return name; }
        public String trigger() { return label; }
        public String getSource() { return kind; }
        public String mode() { return kind; }
        public String status() { return kind; }
        public boolean flagged() { return flagD; }
        public boolean hasTarget() { return flagB; }
        public boolean isFullyResolved() { return flagC; }

        /**
         * Gives the same result as the outer normalizeMode: trims, lower-cases with Locale.ROOT,
         * and maps anything outside live, sim and replay to unknown.
         */
        private static String normalizeKind(String value) {
            String normalized = value == null
                    ? "" : value.trim().toLowerCase(Locale.ROOT);
            return "live".equals(normalized) || "sim".equals(normalized)
                    || "replay".equals(normalized)
                    ? normalized : "unknown";
        }
    }

    /**
     * Price and excursion numbers with no status of their own. Non-finite numbers are stored as
     * NaN and negative counts as 0.
     */
    public static final class Metrics {
        /**
         * The shared instance used when the builder gave no metrics. Its prices are NaN, so
         * hasValue() is false.
         */
        static final Metrics EMPTY = new Metrics(
                Double.NaN, Double.NaN, Double.NaN,
                null, 0, Double.NaN, 0);

        private final double entryPrice;
        private final double exitPrice;
        private final double slippage;
        private final double extra;
        private final String text;
        private final int countA;
        private final int countB;

        /**
         * The argument order places text and countA before extra, which differs from the field
         * order, so callers must follow this signature.
         */
        Metrics(double entryPrice, double exitPrice, double slippage,
                String text, int countA, double extra, int countB) {
            this.entryPrice = finiteOrNaN(entryPrice);
            this.exitPrice = finiteOrNaN(exitPrice);
            this.slippage = finiteOrNaN(slippage);
            // Only null and "" become null. Whitespace-only text is kept, because it is not
            // trimmed.
            this.text = text == null || text.isEmpty() ? null : text;
            this.countA = Math.max(0, countA);
            this.extra = finiteOrNaN(extra);
            this.countB = Math.max(0, countB);
        }

        public double entryPrice() {
            return entryPrice;
        }

        public double exitPrice() {
            return exitPrice;
        }

        /**
         * True when either price is positive. NaN fails both comparisons, so EMPTY and all-NaN
         * metrics report false.
         */
        public boolean hasValue() {
            return entryPrice > 0 || exitPrice > 0;
        }

        public double slippage() {
            return slippage;
        }

        public String text() {
            return text;
        }

        public int countA() {
            return countA;
        }

        public double extra() {
            return extra;
        }

        public int countB() {
            return countB;
        }

        public String getPlanLog() { return text; }
        /**
         * maxGain and mfe read entryPrice, while maxLoss, mae and value read exitPrice.
         */
        public double maxGain() { return entryPrice; }
        public double mfe() { return entryPrice; }
        public double maxLoss() { return exitPrice; }
        public double mae() { return exitPrice; }
        public double value() { return exitPrice; }
        public boolean complete() { return hasValue(); }
        public boolean hasExcursion() { return hasValue(); }
    }

    /**
     * Changes for withAdjustment. The values are stored as given, and TradeSummary decides which
     * to apply: null Booleans, a NaN plan value, a NaN scale and a count of 0 or below mean no
     * change.
     */
    public static final class Adjustment {
        final double pnl;
        final double entryFill;
        final double exitFill;
        final double rMultiple;
        final int tradeCount;
        final Boolean flag;
        final Boolean riskNeutral;
        final double planValue;
        final double scale;

        private Adjustment(double pnl,
                           double entryFill,
                           double exitFill,
                           double rMultiple,
                           int tradeCount,
                           Boolean flag,
                           Boolean riskNeutral,
                           double planValue,
                           double scale) {
            this.pnl = pnl;
            this.entryFill = entryFill;
            this.exitFill = exitFill;
            this.rMultiple = rMultiple;
            this.tradeCount = tradeCount;
            this.flag = flag;
            this.riskNeutral = riskNeutral;
            this.planValue = planValue;
            this.scale = scale;
        }

        /**
         * Sets only the required measures. Flag and risk are null, and plan value and scale are
         * NaN, so by default those parts of the trade stay as they were.
         */
        public static Adjustment of(double pnl,
                                    double entryFill,
                                    double exitFill,
                                    double rMultiple,
                                    int tradeCount) {
            return new Adjustment(pnl, entryFill, exitFill, rMultiple,
                    tradeCount, null, null, Double.NaN, Double.NaN);
        }

        /**
         * Each with-method returns a new Adjustment. Passing null to withFlag or withRiskNeutral
         * turns that part back off.
         */
        public Adjustment withFlag(Boolean value) {
            return new Adjustment(pnl, entryFill, exitFill, rMultiple,
                    tradeCount, value, riskNeutral, planValue, scale);
        }

        public Adjustment withRiskNeutral(Boolean value) {
            return new Adjustment(pnl, entryFill, exitFill, rMultiple,
                    tradeCount, flag, value, planValue, scale);
        }

        public Adjustment withPlanValue(double value) {
            return new Adjustment(pnl, entryFill, exitFill, rMultiple,
                    tradeCount, flag, riskNeutral, value, scale);
        }

        public Adjustment withScale(double value) {
            return new Adjustment(pnl, entryFill, exitFill, rMultiple,
                    tradeCount, flag, riskNeutral, planValue, value);
        }
    }

    /**
     * Mutable and not validated. Every check happens in build(), so setters accept any value, and
     * the last call to a setter wins.
     */
    public static final class Builder {
        private final String symbol;
        private String mode;
        private String tradeId;
        private String instrument;
        private String displaySymbol;
        private String strategy;
        private String account;
        private String exitReason;
        private boolean closed;
        private long entryTime;
        private long holdTime;
        private long exitTime;
        private Direction direction = Direction.UNKNOWN;
        private TradeStatus pnlStatus = TradeStatus.UNKNOWN;
        private double entryPrice = Double.NaN;
        private double exitPrice = Double.NaN;
        private double rMultiple = Double.NaN;
        /**
         * The UNAVAILABLE default makes build() discard any R-multiple unless rMultiple() is
         * called with a real source.
         */
        private FeeSummaries.EstimateSource measureType =
                FeeSummaries.EstimateSource.UNAVAILABLE;
        private TradeStatus entryStatus = TradeStatus.UNKNOWN;
        private TradeStatus exitStatus = TradeStatus.UNKNOWN;
        private TradeOutcome outcome = TradeOutcome.UNKNOWN;
        private double pnlValue = Double.NaN;
        private int tradeCount;
        private TradeStatus countStatus = TradeStatus.UNKNOWN;
        private double extentLow = Double.NaN;
        private double extentHigh = Double.NaN;
        private TradeStatus extentStatus = TradeStatus.UNKNOWN;
        /**
         * The default stop source is used only if the plan status and value qualify in
         * PlanMeasure.
         */
        private StopLevels.StopSource planKind =
                StopLevels.StopSource.LOCKED_PLAN;
        private double planValue = Double.NaN;
        private TradeStatus planStatus = TradeStatus.UNKNOWN;
        private boolean riskNeutral;
        private boolean flag;
        private double riskValue = Double.NaN;
        private TradeStatus riskStatus = TradeStatus.UNKNOWN;
        private TradeStatus flagStatus = TradeStatus.UNKNOWN;
        private String contractCode;
        private String detailCode;
        private TradeStatus contractStatus = TradeStatus.UNKNOWN;
        private OpeningContext holder;
        private String instrumentName;
        private String venue;
        private double commission = Double.NaN;
        private TradeStatus feeStatus = TradeStatus.UNKNOWN;
        private int lots;
        private int units;
        private TradeStatus quantityStatus = TradeStatus.UNKNOWN;
        private int count;
        private boolean flagB;
        private boolean flagC;
        private String name;
        private List<String> tagsA;
        private List<String> tagsB;
        private List<String> tagsC;
        private boolean flagD;
        private String kind;
        private String label;
        private double planRatio = Double.NaN;
        private int lotCount;
        private Metrics metrics;
        private TradeMetrics analysis;
        private PlannedExit sourceInfo;

        private Builder(String symbol) {
            this.symbol = symbol;
        }

        public Builder mode(String value) {
            this.mode = value;
            return this;
        }

        public Builder entryTime(long time) {
            entryTime = time;
            return this;
        }

        /**
         * Sets both direction and P&L status. build() marks P&L resolved only when this status is
         * RESOLVED.
         */
        public Builder direction(boolean longSide, TradeStatus status) {
            direction = longSide ? Direction.LONG : Direction.SHORT;
            pnlStatus = status;
            return this;
        }

        public Builder holdTime(long time) {
            holdTime = time;
            return this;
        }

        public Builder exitTime(long time) {
            exitTime = time;
            return this;
        }

        /**
         * Writes the same field as instrument(info), so whichever of the two runs last decides the
         * category.
         */
        public Builder category(String value) {
            tradeId = value;
            return this;
        }

        /**
         * Sets the key and label to the same instrument, clears the catalog detail and resets the
         * family flag. The category is left as it was.
         */
        public Builder convention(String instrument) {
            this.instrument = instrument;
            this.displaySymbol = instrument;
            this.strategy = null;
            this.closed = false;
            return this;
        }

        /**
         * Copies all five catalog fields. A null argument is ignored rather than clearing earlier
         * values.
         */
        public Builder instrument(SymbolCatalog.ResolvedSymbol info) {
            if (info == null) {
                return this;
            }
            instrument = info.getKey();
            displaySymbol = info.getLabel();
            strategy = info.getDetail();
            tradeId = info.getCategory();
            closed = info.isFamilyLevel();
            return this;
        }

        /**
         * Shares its field with strategy(), so a later call to either replaces the value set by
         * the other.
         */
        public Builder account(String value) {
            this.account = value;
            return this;
        }

        /**
         * The trade's setup. It is kept where the Stats setup filter reads it ({@code getCurrency}),
         * so symbol resolution, which replaces the catalog detail, leaves it in place.
         */
        public Builder strategy(String setup) {
            this.account = setup;
            return this;
        }

        public Builder exitReason(String value) {
            this.exitReason = value;
            return this;
        }

        /**
         * The status decides whether build() keeps the price. Anything other than RESOLVED makes
         * it NaN.
         */
        public Builder entryPrice(double value, TradeStatus status) {
            entryPrice = value;
            entryStatus = status;
            return this;
        }

        public Builder exitPrice(double value, TradeStatus status) {
            exitPrice = value;
            exitStatus = status;
            return this;
        }

        /**
         * A null source is stored as UNAVAILABLE, which makes build() turn the value into NaN.
         */
        public Builder rMultiple(double value,
                                 FeeSummaries.EstimateSource estimateSource) {
            rMultiple = value;
            measureType = estimateSource == null
                    ? FeeSummaries.EstimateSource.UNAVAILABLE : estimateSource;
            return this;
        }

        public Builder outcome(TradeOutcome value) {
            outcome = value;
            return this;
        }

        public Builder pnlValue(double value) {
            pnlValue = value;
            return this;
        }

        /**
         * build() keeps a count only when it is positive, and marks it resolved only when the
         * status is also RESOLVED.
         */
        public Builder tradeCount(int value, TradeStatus status) {
            tradeCount = value;
            countStatus = status;
            return this;
        }

        public Builder extent(double low, double high, TradeStatus status) {
            extentLow = low;
            extentHigh = high;
            extentStatus = status;
            return this;
        }

        /**
         * The value and status here, together with planKind, decide at build time whether the plan
         * kind survives.
         */
        public Builder planValue(double value, TradeStatus status) {
            planValue = value;
            planStatus = status;
            return this;
        }

        public Builder planKind(StopLevels.StopSource value) {
            planKind = value;
            return this;
        }

        /**
         * The risk value is kept as given and made finite or NaN by RiskMeasure. No threshold is
         * applied at build time.
         */
        public Builder riskNeutral(boolean value, double riskValue,
                                   TradeStatus status) {
            this.riskNeutral = value;
            this.riskValue = riskValue;
            this.riskStatus = status;
            return this;
        }

        public Builder flagStatus(boolean value, TradeStatus status) {
            flag = value;
            flagStatus = status;
            return this;
        }

        public Builder contract(String code, String detail,
                                TradeStatus detailStatus) {
            contractCode = code;
            detailCode = detail;
            contractStatus = detailStatus;
            return this;
        }

        public Builder openingContext(OpeningContext value) {
            this.holder = value;
            return this;
        }

        public Builder fill(String instrument, String venue,
                            double commission, TradeStatus feeStatus) {
            this.instrumentName = instrument;
            this.venue = venue;
            this.commission = commission;
            this.feeStatus = feeStatus;
            return this;
        }

        public Builder quantity(int lots, int units, TradeStatus status) {
            this.lots = lots;
            this.units = units;
            this.quantityStatus = status;
            return this;
        }

        /**
         * The lists are held by reference until build(), which copies them. Changes to them before
         * build() are therefore seen.
         */
        public Builder context(int count, boolean flagB, String name,
                               List<String> tagsA, List<String> tagsB,
                               List<String> tagsC, boolean flagC) {
            this.count = count;
            this.flagB = flagB;
            this.name = name;
            this.tagsA = tagsA;
            this.tagsB = tagsB;
            this.tagsC = tagsC;
            this.flagC = flagC;
            return this;
        }

        /** When kind is null, the trade's mode is used instead. */
        public Builder kind(boolean flagD, String kind) {
            this.flagD = flagD;
            this.kind = kind;
            return this;
        }

        public Builder label(String value) {
            this.label = value;
            return this;
        }

        public Builder planRatio(double value) {
            this.planRatio = value;
            return this;
        }

        public Builder lotCount(int value) {
            this.lotCount = value;
            return this;
        }

        /**
         * Builds the Metrics object at once, so its NaN and clamping rules apply at this call
         * rather than in build().
         */
        public Builder metrics(double entryPrice, double exitPrice,
                               double slippage, String text, int countA,
                               double extra, int countB) {
            this.metrics = new Metrics(entryPrice, exitPrice, slippage,
                    text, countA, extra, countB);
            return this;
        }

        public Builder analysis(TradeMetrics value) {
            this.analysis = value;
            return this;
        }

        public Builder sourceInfo(PlannedExit value) {
            this.sourceInfo = value;
            return this;
        }

        /**
         * Each call makes a new trade from the current builder state, so one builder can produce
         * several trades.
         */
        public TradeSummary build() {
            return new TradeSummary(this);
        }
    }

}
