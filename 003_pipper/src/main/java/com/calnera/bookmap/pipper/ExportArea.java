/*
 * Builds and runs CSV exports of the trade log and missed trades. open shows a form whose Export
 * button turns its fields into an ExportScope and a root folder, then calls start. start builds an
 * ExportCoordinator whose rows are raw trade JSON strings, with lambdas that parse, filter, total
 * and join those rows. Once the coordinator has captured, a daemon writer thread writes the
 * export, and writeLegacy adds the two CSV files. One result line goes back through the done
 * consumer. finish stops the coordinator's keep-going check, cancels the running export and, off
 * the EDT, waits briefly for the writer.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TransactionFilter;
import com.calnera.bookmap.pipper.exit2.ExitOutcomes;
import com.calnera.bookmap.pipper.exit2.TradeRecord;
import com.calnera.bookmap.pipper.export.DialogFit;
import com.calnera.bookmap.pipper.export.ExportCoordinator;
import com.calnera.bookmap.pipper.export.ExportScope;
import com.calnera.bookmap.pipper.export.JournalKeys;
import com.calnera.bookmap.pipper.export.MissFingerprints;
import com.calnera.bookmap.pipper.fees.ModeDefaults;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.fees.overrides.FeeBook;
import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.missed.FeedSource;
import com.calnera.bookmap.pipper.missed.MissedJsonCodec;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.MissedTradeJson;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Export CSV: the dialog (day range, modes, P&amp;L basis, the Stats filter, folder), one export coordinator per export
 * over the journal's capture, and its writer thread, which writes the trade and missed-trade CSV
 * files, the Journal records and the HindSight trades into a fresh export folder.
 */
final class ExportArea {

    /** The default export folder (the one the trade data backup keeps), and the lock the backup holds. */
    static final Path FOLDER = Pipper.DATA_DIR.resolve("exports");
    static final Object LOCK = new Object();
    /** Trade CSV columns after the trade id; the trade record's columns and the journal joins follow them. */
    private static final String[] TRADE_COLUMNS = {"mode", "account", "symbol", "side", "qty", "entryMs", "exitMs",
        "entryPx", "exitPx", "pnl", "pointValue", "stopPx", "targetPx", "setup", "exitReason", "source"};
    /**
     * One shared codec instance; here it is used only for CSV escaping.
     */
    private static final MissedJsonCodec CSV = new MissedJsonCodec();

    private final TradeLogStore tradeLog;
    private final JournalArea journal;
    private final MissedArea missed;
    /** The Stats tab's current filter (null: none). */
    private final Supplier<StatsFilter> statsFilter;
    /** Whether the Stats tab counts the trades entered by hand. */
    private final BooleanSupplier statsHandTrades;
    /** Whether the Trade Log's Show boxes take a mode; the form's boxes open with that choice. */
    private final Predicate<String> shows;
    /**
     * Set by finish and never cleared; the coordinator is given its negation as the keep-going
     * check.
     */
    private volatile boolean finished;
    /**
     * The latest coordinator and its writer thread are set from start and its capture callback and
     * read by finish, possibly on another thread, hence volatile.
     */
    private volatile ExportCoordinator<String> running;
    private volatile Thread writer;

    ExportArea(TradeLogStore tradeLog, JournalArea journal, MissedArea missed, Supplier<StatsFilter> statsFilter,
            BooleanSupplier statsHandTrades, Predicate<String> shows) {
        this.tradeLog = tradeLog;
        this.journal = journal;
        this.missed = missed;
        this.statsFilter = statsFilter;
        this.statsHandTrades = statsHandTrades;
        this.shows = shows;
    }

    /** Opens the export dialog over the Trade Log window (EDT). */
    JDialog open(Component owner) {
        // The owner may itself be a window, or a component whose enclosing window is used.
        JDialog dialog = new JDialog(owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner),
                "Pipper \u2014 Export CSV");
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JTextField from = new JTextField(10);
        JTextField to = new JTextField(10);
        JTextField folder = new JTextField(FOLDER.toString(), 28);
        // Each mode box starts as the Trade Log's Show box for that mode.
        JCheckBox live = new JCheckBox("Live", shows.test("live"));
        JCheckBox sim = new JCheckBox("Sim", shows.test("sim"));
        JCheckBox replay = new JCheckBox("Replay", shows.test("replay"));
        // The entries must stay in the same order as PnlBasis.values(), since the selected index
        // picks the basis.
        JComboBox<String> basis = new JComboBox<>(new String[] {"Gross", "Net (recorded fees)",
            "Net estimate (your current fees)"});
        JCheckBox filtered = new JCheckBox("Filters from Stats", true);
        JButton browse = new JButton("Browse\u2026");
        JButton export = new JButton("Export");
        JButton close = new JButton("Close");
        JLabel status = new JLabel(" ");
        from.setName("exportFrom");
        to.setName("exportTo");
        from.setToolTipText("The first ET trading day to export (yyyy-MM-dd); blank starts at the first record.");
        to.setToolTipText("The last ET trading day to export (yyyy-MM-dd); blank runs through today.");
        folder.setName("exportFolder");
        export.setName("exportStart");
        status.setName("exportStatus");
        filtered.setName("exportFiltered");
        panel.add(row(new JLabel("From:"), from, new JLabel("To:"), to));
        panel.add(row(new JLabel("Folder:"), folder, browse));
        panel.add(row(new JLabel("Show:"), live, sim, replay, new JLabel("P&L:"), basis, filtered));
        panel.add(row(export, close));
        panel.add(row(status));
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(folder.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                folder.setText(chooser.getSelectedFile().getPath());
            }
        });
        close.addActionListener(e -> dialog.dispose());
        export.addActionListener(e -> {
            ExportScope scope;
            try {
                // From and To are passed trimmed and may be blank. The Stats filter is read only
                // when its box is checked, and only at the moment Export is pressed.
                scope = new ExportScope(from.getText().trim(), to.getText().trim(), live.isSelected(),
                        sim.isSelected(), replay.isSelected(), PnlBasis.values()[basis.getSelectedIndex()],
                        filtered.isSelected() ? statsFilter.get() : null, null);
            } catch (RuntimeException bad) {
                // An IllegalArgumentException whose message starts with "From" is shown as it is.
                // Any other failure, such as a date parse error, shows the format hint instead.
                status.setText(bad instanceof IllegalArgumentException && bad.getMessage() != null
                        && bad.getMessage().startsWith("From") ? bad.getMessage() : "Use yyyy-MM-dd for From and To.");
                return;
            }
            Path root;
            try {
                root = Path.of(folder.getText().trim());
            } catch (InvalidPathException bad) {
                status.setText("Choose a valid folder.");
                return;
            }
            // Export stays disabled until the done callback re-enables it, so this dialog runs one
            // export at a time. done may run on the writer thread, hence the invokeLater.
            export.setEnabled(false);
            status.setText("Exporting\u2026");
            start(scope, root, message -> SwingUtilities.invokeLater(() -> {
                status.setText(message);
                export.setEnabled(true);
            }));
        });
        DialogFit.fit(dialog, panel, 13);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        return dialog;
    }

    private static JPanel row(Component... parts) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : parts) row.add(c);
        return row;
    }

    /** Captures on the EDT, then writes below {@code root} on a writer thread; reports one line. */
    void start(ExportScope scope, Path root, Consumer<String> done) {
        // "Filters from Stats" also leaves out the trades entered by hand while Stats leaves them out.
        boolean noHand = scope.tradeFilter != null && !statsHandTrades.getAsBoolean();
        // The coordinator works on raw JSON row strings. Its fee book is empty and marked
        // AVAILABLE, day totals come from the parsed rows, and summaries map rows back to the
        // trade log's records.
        ExportCoordinator<String> coordinator = new ExportCoordinator<>(journal.journal, journal.tab, journal.facts,
                SwingUtilities::invokeLater, row -> (String) row,
                (rows, meta, index) -> () -> new FeeBook(Map.of(), ModeDefaults.Availability.AVAILABLE, ""),
                (day, rows, basis, j) -> JournalArea.dayTotals(day, parse(rows)),
                (rows, index, j) -> summaries(rows),
                (row, tags, j) -> {
                    Map<String, String> r = TradeJson.parseFields(row);
                    // The journal fields are spliced in before the row's last '}', so a row must
                    // end with its closing brace.
                    return row.substring(0, row.lastIndexOf('}'))
                            + JournalKeys.journalJsonFields(entryMs(r), TradeLogStore.mode(r)) + "}";
                },
                miss -> MissFingerprints.formatMiss(missed.codec, miss), keys -> Map.of(), () -> !finished,
                row -> TradeJson.parseFields(row).get("id"),
                (row, l, s, r) -> {
                    Map<String, String> fields = TradeJson.parseFields(row);
                    // A scope built from only the three mode flags decides whether the row's mode
                    // is enabled.
                    return !(noHand && "hand".equals(fields.get("source")))
                            && new ExportScope(null, null, l, s, r, null, null, null).isModeEnabled(TradeLogStore.mode(fields));
                },
                (miss, l, s, r) -> new ExportScope(null, null, l, s, r, null, null, null)
                        .isModeEnabled(FeedSource.sourceOf(miss)));
        // Kept so finish can cancel this export.
        running = coordinator;
        coordinator.startExport(scope, captured -> {
            Thread t = new Thread(() -> {
                try {
                    // The writer thread registers itself with the coordinator before writing.
                    coordinator.admitWriter(Thread.currentThread());
                    // writeLegacy runs as the coordinator's callback on the export directory, and
                    // the coordinator's summary line goes to done.
                    done.accept(coordinator.writeExport(root, captured, dir -> writeLegacy(dir, captured, scope, noHand)));
                } catch (IOException | RuntimeException e) {
                    done.accept("Export failed: " + e.getMessage());
                }
            }, "pipper-export");
            // A daemon thread, so an unfinished export does not keep the JVM alive.
            t.setDaemon(true);
            writer = t;
            t.start();
        }, message -> done.accept("Export failed: " + message));
    }

    /** Cancels a running export and waits for its writer. */
    void finish() {
        // Set first, so the coordinator's keep-going check fails even when no export is running.
        finished = true;
        ExportCoordinator<String> c = running;
        if (c == null) return;
        c.cancel();
        Thread t = writer;
        // Waits up to 2000 ms, and only when a writer exists, is not the calling thread and the
        // caller is not the EDT, because blocking the EDT would stall the Swing thread the
        // coordinator posts to.
        if (t != null && t != Thread.currentThread() && !SwingUtilities.isEventDispatchThread()) {
            c.awaitWriter(2_000L);
        }
    }

    private static List<Map<String, String>> parse(List<String> rows) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String row : rows) out.add(TradeJson.parseFields(row));
        return out;
    }

    private static long entryMs(Map<String, String> trade) {
        // A missing entryMs gives 0, which inScope rejects.
        return TradeJson.getLong(trade, "entryMs", 0L);
    }

    /** The analytics' records of the captured rows, row for row; a trade gone since the capture is left out. */
    private List<TradeSummary> summaries(List<String> rows) {
        // Summaries are indexed by id; if an id repeats, the later summary wins.
        Map<String, TradeSummary> byId = new HashMap<>();
        for (TradeSummary s : tradeLog.summaries()) byId.put(s.getId(), s);
        List<TradeSummary> out = new ArrayList<>();
        for (Map<String, String> r : parse(rows)) {
            TradeSummary s = byId.get(r.get("id"));
            if (s != null) out.add(s);
        }
        return out;
    }

    /** A row's trade record cells, with the stop and targets of record and changesAfterLock the close wrote; empty cells
     *  for a row without a record. */
    private static String recordCells(Map<String, String> r) {
        TradeRecord rec = TradeRecord.fromMap(r);
        if (rec == null) return TradeRecord.toCsv(null, null, 0);
        // A non-numeric target throws NumberFormatException, which fails the whole export through
        // the writer's catch.
        double[] targets = TradeJson.parseArray(r.get("targetsOfRecord")).stream().mapToDouble(Double::parseDouble)
                .toArray();
        ExitOutcomes.Outcome outcome = ExitOutcomes.resolve(false, true,
                TradeJson.getDouble(r, "stopOfRecordPx", Double.NaN), targets, false, Double.NaN, rec);
        // Worked example: a stored changesAfterLock of 5 and a record count of 3 write 2.
        return TradeRecord.toCsv(rec, outcome, (int) TradeJson.getLong(r, "changesAfterLock", 0) - rec.changesAfterLock(0));
    }

    private static boolean inScope(long ms, String mode, ExportScope scope) {
        // Rows without a positive timestamp, or with a disabled mode, are out of scope.
        if (ms <= 0 || !scope.isModeEnabled(mode)) return false;
        // The day is taken in the market zone; with ET, 02:00 UTC on the 5th falls on the 4th.
        LocalDate day = Instant.ofEpochMilli(ms).atZone(PeriodScope.MARKET_ZONE).toLocalDate();
        // The trade's day is tested as the one-day interval from day to the next day.
        return scope.overlapsRange(day, day.plusDays(1));
    }

    /** The trades (within the scope's filter) and missed trades CSV files of the captured rows in scope; their row counts. */
    private int[] writeLegacy(Path dir, ExportCoordinator.CapturedExport<String> captured, ExportScope scope,
            boolean noHand) {
        // Filled only when a Stats filter applies; otherwise no row is excluded by id.
        Set<String> kept = new HashSet<>();
        if (scope.tradeFilter != null) {
            List<TradeSummary> all = summaries(captured.getSource().getRows());
            for (TradeSummary s : TransactionFilter.filter(all, scope.tradeFilter.toSpec())) kept.add(s.getId());
        }
        // One millisecond stamp names both files, so the pair from one export shares a suffix.
        String id = Long.toString(System.currentTimeMillis());
        // The header order must match the cells appended per row: id, TRADE_COLUMNS, record cells,
        // then journal fields.
        StringBuilder trades = new StringBuilder("tradeId," + String.join(",", TRADE_COLUMNS) + "," + TradeRecord.KEYS
                + JournalKeys.HEADER_FIELDS + "\r\n");
        int tradeRows = 0;
        for (Map<String, String> r : parse(captured.getSource().getRows())) {
            long entry = entryMs(r);
            String mode = TradeLogStore.mode(r);
            // A row is skipped when it is out of scope, outside the Stats filter's kept ids, or a
            // hand trade while noHand holds.
            if (!inScope(entry, mode, scope) || scope.tradeFilter != null && !kept.contains(r.get("id"))
                    || noHand && "hand".equals(r.get("source"))) continue;
            trades.append(CSV.csvEscape(r.get("id")));
            for (String column : TRADE_COLUMNS) trades.append(',').append(CSV.csvEscape(TradeJson.getString(r, column)));
            trades.append(recordCells(r)).append(JournalKeys.journalFields(entry, mode)).append("\r\n");
            tradeRows++;
        }
        StringBuilder misses = new StringBuilder(MissedTradeJson.FIELD_NAMES + JournalKeys.HEADER_FIELDS + "\r\n");
        int missRows = 0;
        for (MissedTrade m : captured.getSource().getMisses()) {
            String mode = FeedSource.sourceOf(m);
            // Missed trades are filtered only by timestamp and feed source, not by the Stats
            // filter or the hand flag.
            if (!inScope(m.ts, mode, scope)) continue;
            misses.append(missed.codec.toCsvRow(m, missed.reasonLabels(m))).append(JournalKeys.journalFields(m.ts, mode))
                    .append("\r\n");
            missRows++;
        }
        try {
            // Files.writeString with no options creates the file or overwrites an existing one;
            // lines end in CRLF.
            Files.writeString(dir.resolve("pipper-trades-" + id + ".csv"), trades, StandardCharsets.UTF_8);
            Files.writeString(dir.resolve("pipper-missed-trades-" + id + ".csv"), misses, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked so it surfaces through the writer thread's RuntimeException
            // catch.
            throw new java.io.UncheckedIOException(e);
        }
        // The trade and missed row counts, in that order.
        return new int[] {tradeRows, missRows};
    }

}
