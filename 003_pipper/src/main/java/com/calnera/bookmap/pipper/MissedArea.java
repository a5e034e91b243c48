package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.StatsPanel;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.fees2.InstrumentRegistry;
import com.calnera.bookmap.pipper.fees2.ResolvedInstrument;
import com.calnera.bookmap.pipper.journal2.ReasonTaxonomy;
import com.calnera.bookmap.pipper.missed.FeedSource;
import com.calnera.bookmap.pipper.missed.LevelSpec;
import com.calnera.bookmap.pipper.missed.LevelWatcher;
import com.calnera.bookmap.pipper.missed.MissedDayFiles;
import com.calnera.bookmap.pipper.missed.MissedJsonCodec;
import com.calnera.bookmap.pipper.missed.MissedTableModel;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.MissedTradeEditor;
import com.calnera.bookmap.pipper.missed.MissedTradeJson;
import com.calnera.bookmap.pipper.missed.MissedText;
import com.calnera.bookmap.pipper.missed.MissedTradeStore;
import com.calnera.bookmap.pipper.missed.MissedTradesPanel;
import com.calnera.bookmap.pipper.missed.OptionDialog;
import com.calnera.bookmap.pipper.missed.TitleFormatter;
import com.calnera.bookmap.pipper.missed.TradeFormFields;
import com.calnera.bookmap.pipper.missed.TradeTab;
import com.calnera.bookmap.pipper.missed.WatchState;

import java.awt.Component;
import java.awt.FlowLayout;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import velox.api.layer1.common.RunModeHelper;
import velox.api.layer1.data.InstrumentInfo;

/**
 * Missed trades: the ledger over the trade log's day files, the flag action, the plan watcher fed by
 * the host's prints, and the Missed tab with its editor. It is the panel's and the editor's host.
 */
final class MissedArea implements MissedTradesPanel.Host, MissedTradeEditor.EditorHost {

    /** The missed-trade ledger, and the lock its writers and the backup hold. */
    static final Path LEDGER = Pipper.DATA_DIR.resolve("missed-trades.jsonl");
    static final Object LOCK = new Object();
    /** Text in the setup box when no setup is chosen. */
    private static final String NO_SETUP = "\u2014 none \u2014";

    final MissedTradeJson codec = new MissedTradeJson("1", new MissedJsonCodec());
    final MissedTradeStore store;
    final FeedSource feed = new FeedSource();
    final LevelWatcher watcher;
    final MissedTradeEditor editor = new MissedTradeEditor(this);
    MissedTradesPanel panel;
    /** The setup names the editor offers (the playbook's); none until it is known. */
    Supplier<List<String>> setups = List::of;
    /** The fee estimate of a miss's planned round trip; NaN until the fees are known. */
    ToDoubleFunction<MissedTrade> feeEstimate = t -> Double.NaN;
    /** Draws a miss on the chart ("Show on chart"); nothing until the chart markup is known. */
    Consumer<MissedTrade> showOnChart = t -> { };
    /** Hands the basis chosen here to the Stats tab, which works out "Your trades" on it; nothing until Stats is known. */
    IntConsumer basisChosen = code -> { };

    private final Pipper.PipperSettings settings;
    private final InstrumentRegistry registry;
    private final Supplier<List<String>> instruments;
    private final Supplier<Component> parent;
    /** Whether the Trade Log's Show boxes take a mode (live, sim, replay). */
    private final Predicate<String> shows;
    private final ReasonTaxonomy.Taxonomy reasons = new ReasonTaxonomy.Taxonomy();
    private final Map<String, Double> pips = new ConcurrentHashMap<>();
    private final Map<String, Double> pointValues = new ConcurrentHashMap<>();
    private final Map<String, String> symbols = new ConcurrentHashMap<>();
    private volatile List<MissedTrade> trades = new ArrayList<>();
    /** The Stats tab's filter and the time range it resolved to (null: none yet); this tab's basis code. */
    private StatsFilter statsFilter;
    private long[] statsRange;
    private int basis;
    /** Moves the watcher's clock between prints, so watches end at the session close. */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pipper-missed-clock");
        t.setDaemon(true);
        return t;
    });

    MissedArea(TradeLogStore tradeLog, Pipper.PipperSettings settings, InstrumentRegistry registry,
            Supplier<List<String>> instruments, Supplier<Component> parent, Predicate<String> shows) {
        this.settings = settings;
        this.registry = registry;
        this.instruments = instruments;
        this.parent = parent;
        this.shows = shows;
        // "Save practice trades and manual records" also covers missed trades.
        store = new MissedTradeStore(LEDGER, LOCK, codec,
                new MissedDayFiles(tradeLog.folder(), tradeLog.lock(), () -> settings.simLogging));
        watcher = new LevelWatcher((sig, state) -> store.addAndRun(sig, state, this::reload));
        clock.scheduleAtFixedRate(() -> watcher.advanceTo(System.currentTimeMillis()), 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Builds the Missed tab (EDT) with the stored misses; it follows the Stats tab's selection when
     * there is one, and its Gross/Net chips switch its basis and the Stats tab's.
     */
    MissedTradesPanel buildPanel(StatsPanel stats) {
        panel = new MissedTradesPanel(this, Theme.DARK, 13, "Gross", "No missed trades yet.", stats,
                code -> {
                    panel.setData(statsFilter, statsRange, basis = code);
                    basisChosen.accept(code);
                });
        reload();
        return panel;
    }

    /** Shows the misses within the Stats tab's filter and its time range, on this tab's basis (EDT). */
    void setStatsFilter(StatsFilter filter, long[] range) {
        statsFilter = filter;
        statsRange = range;
        if (panel != null) panel.setData(filter, range, basis);
    }

    /** The Missed tab's table for the what-if lab; null before the tab is built. */
    MissedTableModel lab() {
        return panel == null ? null : panel.getExporter();
    }

    /**
     * Reads the ledger again and shows the misses of the modes the Show boxes take (any thread). On
     * the Swing thread (a change of the boxes) at once: the change clears "Your trades", and the Stats
     * result for the new boxes, which may already be queued, must come after that.
     */
    void reload() {
        trades = store.loadAll();
        Runnable show = () -> {
            if (panel != null) panel.setTrades(trades, shows.test("live"), shows.test("sim"), shows.test("replay"));
        };
        if (SwingUtilities.isEventDispatchThread()) show.run();
        else SwingUtilities.invokeLater(show);
    }

    void instrumentAdded(String alias, InstrumentInfo info) {
        pips.put(alias, info.pips);
        pointValues.put(alias, info.multiplier);
        symbols.put(alias, info.symbol);
    }

    void instrumentRemoved(String alias) {
        watcher.onInstrumentClosed(alias, System.currentTimeMillis());
    }

    /** A trade print in ticks: the watcher's price and clock. */
    void onTrade(String alias, double priceTicks) {
        long now = System.currentTimeMillis();
        watcher.advanceTo(now);
        watcher.onPrice(alias, priceTicks * pips.getOrDefault(alias, 1.0), now);
    }

    /**
     * Flags a missed trade at the pointer's price in ticks, on the pointer's instrument (else the
     * newest one), with the projection drawn there as its plan; saves it and starts watching the plan.
     */
    void flag(double priceTicks, Hud hud) {
        String alias = hud.pointerAlias != null ? hud.pointerAlias : getNote();
        if (alias == null) return;
        Projection p = alias.equals(hud.projectionAlias) ? hud.projection : null;
        long now = System.currentTimeMillis();
        MissedTrade t = new MissedTrade();
        t.ts = now;
        t.wallClockMs = now;
        t.instrument = alias;
        t.symbol = symbols.get(alias);
        t.price = Math.round(priceTicks) * pips.getOrDefault(alias, 1.0);
        t.environment = getOwner();
        t.bucket = feed.resolveSource(t.environment);
        t.reasons = new ArrayList<>();
        if (p != null) {
            t.direction = p.isLong ? "long" : "short";
            // The projection's RN contracts, as it works them out; none below two contracts.
            int rnCount = p.contracts < 2 ? 0 : Math.max(1, Math.min(settings.planRnContracts, p.contracts - 1));
            // In the ledger's meaning: entry, stop, RN price, RN count, targets, contracts, $/point.
            t.plan = new LevelSpec(p.entry, p.stop, p.rnGuide, rnCount, p.targets, p.contracts, p.pointValue,
                    LevelSpec.DRAWN, now);
        }
        t.missId = formatTime(t.ts, alias);
        store.saveAndRun(t, () -> {
            boolean replay = FeedSource.REPLAY.equals(t.environment);
            LevelWatcher.Outcome outcome = watcher.watch(t.missId, alias, t.ts, System.currentTimeMillis(),
                    t.plan, replay);
            if (outcome == LevelWatcher.Outcome.LATE || outcome == LevelWatcher.Outcome.CAPACITY) {
                store.addAndRun(t.missId, WatchState.create(WatchState.WatchStatus.valueOf(outcome.name()),
                        replay ? WatchState.REPLAY_MODE : WatchState.LIVE_MODE, t.ts, now), this::reload);
            }
            reload();
        });
    }

    /** Closes the open watches and waits for the ledger writes. */
    void finish() {
        clock.shutdownNow();
        watcher.closeAll(WatchState.WatchStatus.PIPPER_CLOSED, System.currentTimeMillis());
        store.awaitIdle(2_000L);
        store.sleepFor(2_000L);
    }

    /** The labels of a miss's reasons, joined with ';'. */
    String reasonLabels(MissedTrade t) {
        List<String> labels = new ArrayList<>();
        if (t.reasons != null) for (String key : t.reasons) labels.add(reasonLabel(key));
        return String.join(";", labels);
    }

    private String reasonLabel(String key) {
        return ReasonTaxonomy.labelFor(reasons, ReasonTaxonomy.MISS_REASONS_KEY, key);
    }

    // ===================== MissedTradesPanel.Host =====================

    @Override public boolean hasLivePrices() { return true; }
    @Override public double priceOf(String instrument) { return parseValue(instrument); }
    @Override public String amountLabel(MissedTrade trade, double pointsDiff) {
        return formatValue(trade.instrument, pointsDiff);
    }
    @Override public String friendly(String text) { return text; }
    @Override public String describeTrade(MissedTrade trade) {
        return TitleFormatter.format(trade, instruments.get().contains(trade.instrument),
                () -> showOnChart.accept(trade));
    }
    @Override public String resolveSymbol(String label) { return reasonLabel(label); }
    @Override public boolean isExcluded(String rowKey) { return watcher.isWatching(rowKey); }
    @Override public void onTradeOpened(MissedTrade trade) { editor.save(trade); }
    @Override public void onChanged() { reload(); }
    /** A row's Delete: asks first, with Cancel as the default. */
    @Override public void onTradeSelected(MissedTrade trade) {
        JPanel prompt = new JPanel();
        prompt.add(new JLabel(MissedText.DELETE_CONFIRM));
        String[] options = {"Delete", "Cancel"};
        if (OptionDialog.choose(prompt, MissedText.DELETE_TITLE, options, 1, parent.get()) == 0) editor.delete(trade);
    }
    @Override public void onFilterChanged(MissedTradeEditor.EditorListener listener) { editor.setListener(listener); }
    /** The fee estimate (the callers read it as the miss's fees, not as R). */
    @Override public double rValueOf(MissedTrade trade) { return feeEstimate.applyAsDouble(trade); }

    // ===================== MissedTradeEditor.EditorHost =====================

    /** The heading, the note, the Long/Short toggles and one toggle per miss reason. */
    @Override
    public TradeTab createForm(String record, String note, String side, List<String> chosen) {
        TradeFormFields f = new TradeFormFields();
        f.panel = new JPanel();
        f.panel.setLayout(new BoxLayout(f.panel, BoxLayout.Y_AXIS));
        if (record != null && !record.isEmpty()) f.panel.add(new JLabel(record));
        f.noteField = new JTextField(note == null ? "" : note, 28);
        f.longToggle = new JToggleButton("Long", "long".equals(side));
        f.shortToggle = new JToggleButton("Short", "short".equals(side));
        ButtonGroup sides = new ButtonGroup();
        sides.add(f.longToggle);
        sides.add(f.shortToggle);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Note:"));
        row.add(f.noteField);
        row.add(f.longToggle);
        row.add(f.shortToggle);
        f.panel.add(row);
        JPanel reasonRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (ReasonTaxonomy.Reason r : ReasonTaxonomy.mergedItems(reasons, ReasonTaxonomy.MISS_REASONS_KEY)) {
            JToggleButton b = new JToggleButton(r.label, chosen != null && chosen.contains(r.key));
            b.putClientProperty("reasonId", r.key);
            f.reasonButtons.add(b);
            reasonRow.add(b);
        }
        f.panel.add(reasonRow);
        return f;
    }

    @Override public MissedTradeStore getStore() { return store; }
    @Override public boolean hasBackup() { return true; }
    @Override public String formatLabel(String raw) { return raw; }
    /** The editor's heading: the hint alone, without drawing the miss. */
    @Override public String toRecord(MissedTrade t) {
        return TitleFormatter.format(t, instruments.get().contains(t.instrument), () -> { });
    }
    @Override public void bindField(JTextComponent c) { }
    /** The setup names. */
    @Override public List<String> getTags() { return setups.get(); }
    @Override public List<String> getReasons() { return instruments.get(); }
    @Override public String getSide() { return NO_SETUP; }
    /** The feed's environment: replay when the host runs a replay, else live (as live tracking records it). */
    @Override
    public String getOwner() {
        return RunModeHelper.isSet() && Boolean.FALSE.equals(RunModeHelper.isLive()) ? FeedSource.REPLAY : FeedSource.LIVE;
    }
    @Override
    public String formatValue(String instrument, double p) {
        double pip = pips.getOrDefault(instrument, 0.01);
        int decimals = Math.max(0, java.math.BigDecimal.valueOf(pip).stripTrailingZeros().scale());
        return String.format(java.util.Locale.US, "%." + decimals + "f", p);
    }
    /**
     * Dollars per point of the instrument: its setting, else the instrument saved for it, else the host's multiplier
     * (as the projection takes it).
     */
    @Override
    public double parseValue(String instrument) {
        Double v = instrument == null ? null : settings.instrumentPointValueById.get(instrument);
        ResolvedInstrument resolved = registry.resolve(instrument, v == null ? 0d : v);
        if (resolved.isResolved()) return resolved.getPointValue();
        if (v == null && instrument != null) v = pointValues.get(instrument);
        return v == null ? Double.NaN : v;
    }
    @Override public String formatTime(long ts, String instrument) { return instrument + "@" + ts; }
    @Override public long now() { return System.currentTimeMillis(); }
    @Override public boolean isOnline() { return true; }
    @Override
    public int chooseOption(JPanel prompt, String title, String[] options) {
        return OptionDialog.choose(prompt, title, options, 0, parent.get());
    }
    @Override public void showError(String msg) { if (panel != null) panel.setNotice(msg); }
    @Override public void saveRecord(MissedTrade t) { reload(); }
    @Override public void removeRecord(String missId) { reload(); }
    @Override public void deleteRecord(MissedTrade t) { }
    @Override public boolean isValid(String missId) { return watcher.isWatching(missId); }
    @Override public String getNote() {
        List<String> names = instruments.get();
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }
}
