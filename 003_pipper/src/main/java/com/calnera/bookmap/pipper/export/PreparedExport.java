/*
 * Builds one export snapshot on a worker thread from a JournalExporter result. Leading and middle
 * payloads become typed rows, trailing payloads become misses, and the annotation stores for the
 * leading records' annotation keys are fetched. Each leading and middle record is paired by
 * identity with its row, and rowsForDay later looks rows up through that pairing. The constructor
 * checks the cancel flag between items. It throws IllegalStateException on cancellation, on a
 * count mismatch, or when the capture index is null or the exported state is no longer valid.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;
import com.calnera.bookmap.pipper.journal.ExportSource;
import com.calnera.bookmap.pipper.journal.FactSnapshot;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.SwingUtilities;

/**
 * A coherent export: the facts, typed rows, typed misses and annotation
 * state, all captured together off the EDT.
 */
public final class PreparedExport<T> {

    private final List<T> rows;
    private final List<T> allRows;
    private final List<MissedTrade> misses;
    private final Map<String, AssumptionCatalog.AnnotationStore> labels;
    private final Journal export;
    private final FactSnapshot.Index capture;
    private final JournalExporter.ExportResult facts;
    /**
     * Keys are matched by object identity, so a lookup needs the very record instance from the
     * export result, and two equal records stay separate.
     */
    private final Map<ExportSource, T> rowByKey = new IdentityHashMap<>();

    public PreparedExport(JournalExporter.ExportResult exported,
            Function<Object, T> toRow, ExportFactory<T> factory,
            SymbolCatalog.SymbolIndex index,
            Function<List<String>, Map<String, AssumptionCatalog.AnnotationStore>>
                    fingerprint, BooleanSupplier cancelled) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Export preparation cannot run on EDT");
        }
        this.facts = exported;
        this.rows = mapRows(exported.leadingPayloads, toRow, cancelled);
        // rows holds only the leading rows, while allRows holds the leading rows followed by the
        // middle ones.
        this.allRows = new ArrayList<>(rows);
        this.allRows.addAll(mapRows(exported.middlePayloads, toRow,
                cancelled));
        // With 3 leading and 2 middle records, rows must have 3 entries and allRows must have 5.
        if (exported.leadingRecords.size() != rows.size()
                || exported.middleRecords.size()
                        != allRows.size() - rows.size()) {
            throw new IllegalStateException(
                    "Export facts and typed rows are not paired");
        }
        for (int i = 0; i < rows.size(); i++) {
            rowByKey.put(exported.leadingRecords.get(i), rows.get(i));
        }
        // Middle row i sits at allRows index rows.size() + i, after the leading rows.
        for (int i = 0; i < exported.middleRecords.size(); i++) {
            rowByKey.put(exported.middleRecords.get(i),
                    allRows.get(rows.size() + i));
        }
        List<MissedTrade> capturedMisses = new ArrayList<>();
        for (Object item : exported.trailingPayloads) {
            checkCancelled(cancelled);
            // A trailing payload that is not a MissedTrade makes this cast throw
            // ClassCastException.
            capturedMisses.add((MissedTrade) item);
        }
        this.misses = capturedMisses;
        List<String> referenced = new ArrayList<>();
        for (ExportSource bound : exported.leadingRecords) {
            checkCancelled(cancelled);
            // Null records and null or empty keys are skipped; repeated keys stay in the list.
            if (bound != null && bound.annotationKey != null
                    && !bound.annotationKey.isEmpty()) {
                referenced.add(bound.annotationKey);
            }
        }
        // The result is copied in its own iteration order and wrapped read-only, so later changes
        // to the returned map do not reach this export.
        this.labels = Collections.unmodifiableMap(
                new LinkedHashMap<>(fingerprint.apply(referenced)));
        // isValid always answers true here; the other methods read the exported result each time
        // they are called.
        JournalExporter.CaptureContext meta =
                new JournalExporter.CaptureContext() {
                    @Override public boolean isValid() {
                        return true;
                    }

                    @Override public FactSnapshot.Settings profile() {
                        return exported.profile;
                    }

                    @Override public ProfileCatalog viewport() {
                        return exported.state.viewport();
                    }

                    @Override public NetPnlCalculator.PnlBasis selection() {
                        return exported.state.selection();
                    }

                    @Override public Map<String, String> metadata() {
                        return exported.state.metadata();
                    }
                };
        this.export = factory.create(Collections.unmodifiableList(allRows),
                meta, index);
        this.capture = FactSnapshot.indexFacts(
                exported.leadingRecords, exported.middleRecords,
                exported.trailingAttachments, cancelled);
        checkCancelled(cancelled);
        // State validity is checked last, so a change made while the capture ran refuses the
        // export.
        if (this.capture == null || !exported.state.isValid()) {
            throw new IllegalStateException(
                    "Export inputs changed before coherent capture completed");
        }
    }

    private static <T> List<T> mapRows(List<Object> payloads,
            Function<Object, T> toRow, BooleanSupplier cancelled) {
        List<T> out = new ArrayList<>(payloads.size());
        for (Object item : payloads) {
            checkCancelled(cancelled);
            // A row mapper that returns null makes this throw NullPointerException.
            out.add(Objects.requireNonNull(toRow.apply(item)));
        }
        return out;
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new IllegalStateException("Export was cancelled");
        }
    }

    /** A copy, so callers cannot change the captured rows. */
    public List<T> getRows() { return new ArrayList<>(rows); }

    public List<MissedTrade> getMisses() {
        return new ArrayList<>(misses);
    }

    public Journal getExport() { return export; }

    /** The captured entry for the key, or an empty one when it was not
     * captured. */
    public AssumptionCatalog.AnnotationStore getRuleOption(String baselineFingerprint) {
        // A key that was not captured gets an empty store rather than null.
        return labels.getOrDefault(baselineFingerprint,
                AssumptionCatalog.AnnotationStore.empty());
    }

    public FactSnapshot.Index getCapture() { return capture; }

    public FactSnapshot.Settings getCaptureLabels() { return facts.profile; }

    public List<String> getLabelsFor(String fingerprint) {
        return facts.resolve(fingerprint);
    }

    public interface ExportFactory<T> {
        Journal create(List<T> rows, JournalExporter.CaptureContext meta,
                SymbolCatalog.SymbolIndex index);
    }

    /** The rows of one exported day, resolved from the captured facts. */
    public List<T> rowsForDay(FactSnapshot.Result result, String dayIso) {
        List<T> out = new ArrayList<>();
        for (FactSnapshot.Entry entry : result.entries) {
            // The entry's timestamp becomes a market-zone calendar day in ISO form, so dayIso must
            // use the same yyyy-MM-dd text.
            String day = Instant.ofEpochMilli(entry.record.timestamp())
                    .atZone(PeriodScope.MARKET_ZONE).toLocalDate().toString();
            if (!dayIso.equals(day)) continue;
            T row = rowByKey.get(entry.record);
            // An entry whose record instance was never paired, such as a trailing record, throws
            // instead of being skipped.
            if (row == null) {
                throw new IllegalStateException(
                        "Export day row is not paired with its typed source");
            }
            out.add(row);
        }
        return Collections.unmodifiableList(out);
    }
}
