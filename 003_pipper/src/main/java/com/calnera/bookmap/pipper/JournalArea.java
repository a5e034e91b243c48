package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.fees.profiles.Fallback;
import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.export.DetachedPayload;
import com.calnera.bookmap.pipper.export.MissFingerprints;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.journal.DayJournalTab;
import com.calnera.bookmap.pipper.journal.EasternDates;
import com.calnera.bookmap.pipper.journal.ExportSource;
import com.calnera.bookmap.pipper.journal.FactSnapshot;
import com.calnera.bookmap.pipper.journal.HostJournalBackend;
import com.calnera.bookmap.pipper.journal.JournalBackend;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.JournalWorkerHost;
import com.calnera.bookmap.pipper.missed.FeedSource;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.MissedTradeStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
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
     * and adds the Journal and Missed tabs and the Export CSV action to the Trade Log window.
     */
    static void join(Pipper p) {
        p.missedArea = new MissedArea(Pipper.DATA_DIR.resolve("missed-trades.jsonl"), p.tradeLog, p.settings, () -> {
            synchronized (p.aliases) {
                return new ArrayList<>(p.aliases);
            }
        }, p.tradeLogWindow::component);
        p.missedTrades = p.missedArea.store;
        p.journalArea = new JournalArea(p.tradeLog, p.missedTrades, () -> p.summarizer);
        p.journal = p.journalArea.journal;
        p.exportArea = new ExportArea(p.journalArea, p.missedArea, Pipper.DATA_DIR.resolve("exports"));
        Runnable tabs = () -> {
            p.journalTab = p.journalArea.buildTab();
            p.tradeLogWindow.setTab(TradeLogWindow.JOURNAL, p.journalTab);
            p.tradeLogWindow.setTab(TradeLogWindow.MISSED, p.missedArea.buildPanel());
            p.tradeLogWindow.addMenuAction("Export CSV\u2026", () -> p.exportArea.open(p.tradeLogWindow.component()));
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) tabs.run();
            else SwingUtilities.invokeAndWait(tabs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the tab (EDT). */
    DayJournalTab buildTab() {
        tab = new DayJournalTab(new HostJournalBackend(Theme.DARK, 13, facts, System::currentTimeMillis,
                () -> false, this::tradeDays, this::day), journal);
        return tab;
    }

    void finish() {
        if (SwingUtilities.isEventDispatchThread() && tab != null) tab.dispose();
        else SwingUtilities.invokeLater(() -> {
            if (tab != null) tab.dispose();
        });
        facts.close();
        journal.close3(2_000L);
    }

    /** The trade rows of the log (with their later updates), each with its JSON line. */
    private List<Object[]> tradeRows() {
        List<Object[]> rows = new ArrayList<>();
        Map<String, Map<String, String>> updated = new java.util.HashMap<>();
        for (Map<String, String> t : tradeLog.trades()) updated.put(t.get("id"), t);
        for (String line : tradeLog.lines()) {
            Map<String, String> row;
            try {
                row = com.calnera.bookmap.pipper.json.TradeJson.parseFields(line);
            } catch (RuntimeException bad) {
                continue;
            }
            if (TradeRowViews.isTrade(row)) rows.add(new Object[] {updated.getOrDefault(row.get("id"), row), line});
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(Object[] entry) {
        return (Map<String, String>) entry[0];
    }

    private NavigableSet<String> tradeDays(String mode) {
        NavigableSet<String> days = new TreeSet<>();
        for (Object[] e : tradeRows()) {
            if (mode.equals(TradeRowViews.mode(row(e)))) days.add(TradeRowViews.day(row(e)));
        }
        return days;
    }

    /** One day in one mode: its trades, their totals and the misses flagged that day. */
    JournalBackend.DayState day(String day, String mode) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<TradeSummary> summaries = new ArrayList<>();
        for (Object[] e : tradeRows()) {
            Map<String, String> r = row(e);
            if (!mode.equals(TradeRowViews.mode(r)) || !day.equals(TradeRowViews.day(r))) continue;
            summaries.add(TradeRowViews.summary(r, rows.size()));
            rows.add(r);
        }
        List<Feed> dayMisses = new ArrayList<>();
        for (MissedTrade m : misses.loadAll()) {
            if (mode.equals(FeedSource.sourceOf(m)) && day.equals(EasternDates.epochMillisToDate(m.ts))) {
                dayMisses.add(new Feed(m.missId, mode, m.ts));
            }
        }
        return new JournalBackend.DayState(day, mode, TradeRowViews.dayTotals(day, rows), null, PnlBasis.GROSS,
                summaries, Map.of(), List.of(), dayMisses, 0);
    }

    /** The trade log's rows and the missed trades as the facts worker and the export read them. */
    JournalExporter.JournalSource source() {
        List<Object[]> rows = tradeRows();
        List<MissedTrade> missed = misses.loadAll();
        long taken = generation.get();
        JournalExporter.CaptureContext context = new Context(() -> generation.get() == taken);
        return new JournalExporter.JournalSource() {
            @Override public JournalExporter.CaptureContext context() { return context; }
            @Override public int leadingCount() { return rows.size(); }
            @Override public int middleCount() { return 0; }
            @Override public int trailingCount() { return missed.size(); }
            @Override public ExportSource leadingRecord(int i) { return TradeRowViews.exportSource(row(rows.get(i))); }
            @Override public ExportSource middleRecord(int i) { return null; }
            @Override public Feed trailingAttachment(int i) {
                MissedTrade m = missed.get(i);
                return new Feed(m.missId, FeedSource.sourceOf(m), m.ts);
            }
            @Override public Object leadingPayload(int i) {
                String line = (String) rows.get(i)[1];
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
