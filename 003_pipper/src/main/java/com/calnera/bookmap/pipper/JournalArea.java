package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.fees.profiles.Fallback;
import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.export.DetachedPayload;
import com.calnera.bookmap.pipper.export.MissFingerprints;
import com.calnera.bookmap.pipper.fees.FillTurnover;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.journal.DayJournalTab;
import com.calnera.bookmap.pipper.journal.ExportSource;
import com.calnera.bookmap.pipper.journal.FactSnapshot;
import com.calnera.bookmap.pipper.journal.HostJournalBackend;
import com.calnera.bookmap.pipper.journal.JournalBackend;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.JournalWorkerHost;
import com.calnera.bookmap.pipper.missed.FeedSource;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.missed.MissedTradeStore;
import com.calnera.bookmap.pipper.review.TradeScores;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * The Journal tab: the day journal store, the facts worker over the trade log and the missed
 * trades, and the backend that builds each journal day from the trade log.
 */
final class JournalArea {

    final DayJournal2 journal = new DayJournal2(null, null, SwingUtilities::invokeLater);
    final JournalExporter facts;
    DayJournalTab tab;

    private final TradeLogStore tradeLog;
    private final MissedTradeStore misses;
    /** Moves on every trade-log change; a capture taken over an older one is refused. */
    private final AtomicLong generation = new AtomicLong();

    JournalArea(TradeLogStore tradeLog, MissedTradeStore misses, Supplier<Summarizer> worker) {
        this.tradeLog = tradeLog;
        this.misses = misses;
        facts = new JournalExporter(new JournalWorkerHost(this::source, worker), key -> List.of());
        tradeLog.addListener(() -> {
            generation.incrementAndGet();
            SwingUtilities.invokeLater(() -> {
                if (tab != null) tab.onShown();
            });
        });
    }

    /**
     * Creates the missed trades, the journal and the export for Pipper, assigns its shared fields,
     * and adds the Missed and Journal tabs and the Export CSV action to the Trade Log window.
     */
    static void join(Pipper p) {
        p.missedArea = new MissedArea(p.tradeLog, p.settings, p.instrumentRegistry, () -> {
            synchronized (p.aliases) {
                return new ArrayList<>(p.aliases);
            }
        }, p.tradeLogWindow::component, p.tradeLogWindow::shows);
        p.tradeLogWindow.addShowListener(p.missedArea::reload);
        p.missedTrades = p.missedArea.store;
        p.missedArea.setups = () -> p.playbookArea == null ? List.of() : p.playbookArea.getSetups();
        p.missedArea.showOnChart = t -> { if (p.markup != null) p.markup.showMiss(t); };
        // A miss's planned round trip takes its fee as a trade's is taken (the instrument's key and saved type).
        p.missedArea.feeEstimate = t -> {
            if (p.settingsArea == null || t.plan == null) return Double.NaN;
            TradeFee fee = p.settingsArea.fee(t.instrument, FillTurnover.balanced(t.plan.maxIndex, t.plan.maxIndex));
            return fee.isResolved() ? fee.getFeeAmount() : Double.NaN;
        };
        // The Missed tab's Gross/Net is the Stats basis: Stats computes again on it for "Your trades".
        p.missedArea.basisChosen = code -> {
            if (p.statsArea == null) return;
            p.statsArea.basis = TradeStatistics2.FeeBasis.values()[code];
            p.statsArea.refresh();
        };
        p.journalArea = new JournalArea(p.tradeLog, p.missedTrades, () -> p.summarizer);
        p.journal = p.journalArea.journal;
        p.exportArea = new ExportArea(p.tradeLog, p.journalArea, p.missedArea,
                () -> p.statsArea == null ? null : p.statsArea.postExit.getSelection(),
                () -> p.settings.statsIncludeHandTrades, p.tradeLogWindow::shows);
        Runnable tabs = () -> {
            p.journalTab = p.journalArea.buildTab(mode -> p.liveTracker.practice.isRecordingFor(mode,
                    p.settings.simLogging, p.settings.replayLogging));
            p.tradeLogWindow.setTab(TradeLogWindow.MISSED,
                    p.missedArea.buildPanel(p.statsArea == null ? null : p.statsArea.stats));
            // Stats' first result came before the Missed tab had its misses (which clears the
            // selection it follows): Stats computes again for the tab.
            if (p.statsArea != null) p.statsArea.refresh();
            p.tradeLogWindow.setTab(TradeLogWindow.JOURNAL, p.journalTab);
            p.tradeLogWindow.addMenuAction("Export CSV\u2026", () -> p.exportArea.open(p.tradeLogWindow.component()));
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) tabs.run();
            else SwingUtilities.invokeAndWait(tabs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the tab (EDT); {@code recording} tells whether a mode records new trades. */
    DayJournalTab buildTab(Predicate<String> recording) {
        tab = new DayJournalTab(new HostJournalBackend(Theme.DARK, 13, facts, System::currentTimeMillis,
                () -> false, this::tradeDays, this::day, recording), journal);
        return tab;
    }

    /** Saves the tab's pending edits, closes the tab (and with it the facts worker) and the journal. */
    void finish() {
        Runnable close = () -> {
            tab.cancelEdits();
            tab.dispose();
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) close.run();
            else SwingUtilities.invokeAndWait(close);
        } catch (Exception e) {
            // the journal closes all the same
        }
        journal.close3(2_000L);
    }

    private NavigableSet<String> tradeDays(String mode) {
        NavigableSet<String> days = new TreeSet<>();
        for (Map<String, String> t : tradeLog.trades()) {
            if (mode.equals(TradeLogStore.mode(t))) days.add(TradeLogStore.dayOf(TradeJson.getLong(t, "entryMs", 0L)));
        }
        return days;
    }

    /** One day in one mode: its trades with their scores, their totals and the misses flagged that day. */
    JournalBackend.DayState day(String day, String mode) {
        List<Map<String, String>> trades = tradeLog.trades();
        List<TradeSummary> all = tradeLog.summaries();
        List<Map<String, String>> rows = new ArrayList<>();
        List<TradeSummary> summaries = new ArrayList<>();
        Map<String, TradeScores> scores = new HashMap<>();
        for (int i = 0; i < trades.size(); i++) {
            Map<String, String> t = trades.get(i);
            if (!mode.equals(TradeLogStore.mode(t))
                    || !day.equals(TradeLogStore.dayOf(TradeJson.getLong(t, "entryMs", 0L)))) continue;
            rows.add(t);
            summaries.add(all.get(i));
            TradeScores s = TradeScores.fromMap(t);
            if (s != null) scores.put(t.get("id"), s);
        }
        List<Feed> dayMisses = new ArrayList<>();
        for (MissedTrade m : misses.loadAll()) {
            if (mode.equals(FeedSource.sourceOf(m)) && day.equals(TradeLogStore.dayOf(m.ts))) {
                dayMisses.add(new Feed(m.missId, mode, m.ts));
            }
        }
        return new JournalBackend.DayState(day, mode, dayTotals(day, rows), null, PnlBasis.GROSS, summaries, scores,
                List.of(), dayMisses, 0);
    }

    /** One day's totals as the fact cards read them: trades, wins, losses, flat trades and gross P&amp;L. */
    static TradePosition dayTotals(String day, List<Map<String, String>> trades) {
        int wins = 0, losses = 0, flat = 0;
        double net = 0;
        for (Map<String, String> t : trades) {
            double pnl = TradeLogStore.num(t, "pnl");
            if (pnl > 0) wins++;
            else if (pnl < 0) losses++;
            else if (pnl == 0) flat++;
            if (Double.isFinite(pnl)) net += pnl;
        }
        return new TradePosition(day, trades.size(), wins, losses, flat, net, 0, 0);
    }

    /**
     * The trade log's trade rows by id, with their meta-update rows laid over them as {@code TradeLogStore.trades()}
     * does; a row that isn't strict JSON stays as first written.
     */
    private Map<String, String> tradeLines() {
        Map<String, String> lines = new HashMap<>();
        Map<String, Map<String, String>> fields = new HashMap<>();
        for (String line : tradeLog.lines()) {
            Map<String, String> row, raw;
            try {
                row = TradeJson.parseFields(line);
            } catch (RuntimeException bad) {
                continue;
            }
            try {
                raw = TradeJson.parseTradeObject(line);
            } catch (RuntimeException notStrict) {
                raw = null;
            }
            if ("trade".equals(row.get("record")) && row.get("id") != null) {
                lines.put(row.get("id"), line);
                fields.put(row.get("id"), raw);
            } else if ("meta-update".equals(row.get("record")) && raw != null && fields.get(row.get("id")) != null) {
                raw.remove("record");
                fields.get(row.get("id")).putAll(raw);
            }
        }
        fields.forEach((id, raw) -> {
            if (raw == null) return;
            StringJoiner line = new StringJoiner(",", "{", "}");
            raw.forEach((k, v) -> line.add(TradeJson.quote(k) + ":" + v));
            lines.put(id, line.toString());
        });
        return lines;
    }

    /** The trade log's trades and the missed trades as the facts worker and the export read them. */
    JournalExporter.JournalSource source() {
        List<ExportSource> trades = tradeLog.exportSources();
        Map<String, String> lines = tradeLines();
        List<MissedTrade> missed = misses.loadAll();
        long taken = generation.get();
        JournalExporter.CaptureContext context = new Context(() -> generation.get() == taken);
        return new JournalExporter.JournalSource() {
            @Override public JournalExporter.CaptureContext context() { return context; }
            @Override public int leadingCount() { return trades.size(); }
            @Override public int middleCount() { return 0; }
            @Override public int trailingCount() { return missed.size(); }
            @Override public ExportSource leadingRecord(int i) { return trades.get(i); }
            @Override public ExportSource middleRecord(int i) { return null; }
            @Override public Feed trailingAttachment(int i) {
                MissedTrade m = missed.get(i);
                return new Feed(m.missId, FeedSource.sourceOf(m), m.ts);
            }
            @Override public Object leadingPayload(int i) {
                String line = lines.get(trades.get(i).id);
                return new DetachedPayload<>(line, line.getBytes(StandardCharsets.UTF_8).length);
            }
            @Override public Object trailingPayload(int i) { return MissFingerprints.fingerprint(missed.get(i)); }
        };
    }

    /** A capture's context: valid while the trade log is unchanged; gross P&amp;L, default fees. */
    private record Context(java.util.function.BooleanSupplier valid) implements JournalExporter.CaptureContext {
        @Override public boolean isValid() { return valid.getAsBoolean(); }
        @Override public FactSnapshot.Settings profile() { return new FactSnapshot.Settings(List.of()); }
        @Override public ProfileCatalog viewport() { return ref -> Fallback.defaultProfile(); }
        @Override public PnlBasis selection() { return PnlBasis.GROSS; }
    }
}
