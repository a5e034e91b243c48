/*
 * Drives the edit, add and delete flows for missed trades on top of a host that supplies forms,
 * formatting, persistence and dialogs. Each flow builds a TradeTab and a MissedTradeForm. It then
 * either hands the panel to an EditorListener with save, add and delete callbacks, or asks the
 * host for a modal choice. Store calls are asynchronous, and each completion is posted back to the
 * Swing event thread before it touches the host. When a listener is set, each successful save or
 * delete reopens a blank add form, so the editor cycles instead of closing.
 */
package com.calnera.bookmap.pipper.missed;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.backup.BackupMessages.DeleteOutcome;

public final class MissedTradeEditor
{
    /** Host seam: the panel/tabs supply UI + collaborator access. */
    public interface EditorHost
    {
        TradeTab createForm(String record, String note, String side, List<String> reasons);
        MissedTradeStore getStore();
        boolean hasBackup();
        String formatLabel(String raw);
        String toRecord(MissedTrade t);
        void bindField(JTextComponent c);
        List<String> getTags();
        List<String> getReasons();
        String getSide();
        String getOwner();
        String formatValue(String instrument, double p);
        double parseValue(String s);
        String formatTime(long ts, String instrument);
        long now();
        boolean isOnline();
        int chooseOption(JPanel prompt, String title, String[] options);
        void showError(String msg);
        void saveRecord(MissedTrade t);
        void removeRecord(String missId);
        void deleteRecord(MissedTrade t);
        boolean isValid(String missId);

        /** Instrument pre-filled into a new trade; null by default. */
        default String getNote() { return null; }
    }

    /**
     * Presenter for the edit/add trade form.
     *
     * <p>Without a listener the editor shows a modal option dialog. With one, the same {@link JPanel}
     * form is handed to the listener instead.
     */
    public interface EditorListener
    {
        /**
         * Present the pre-built form. {@code onSave} / {@code onDelete} run the editor's own
         * persistence logic; {@code onAdd} opens a new add form. {@code title} labels the trade
         * being edited, or is null on the add path, where {@code onDelete} is null too.
         */
        void showDialog(JPanel form, String title, Runnable onSave, Runnable onAdd, Runnable onDelete);

        /** Called when saving an edited trade fails. */
        default void onClose()
        {
        }
    }

    private final EditorHost host;
    /**
     * Null means modal dialogs through host.chooseOption. The field is read at call time, so
     * setting it changes which path later calls take.
     */
    private EditorListener listener;

    public MissedTradeEditor(EditorHost host)
    {
        this.host = host;
    }

    public void setListener(EditorListener listener)
    {
        this.listener = listener;
    }

    /** Reloads the trade by id and opens the edit form; shows an error if it cannot be loaded. */
    public void save(MissedTrade t)
    {
        if (t == null || t.missId == null) return;
        String savedId = t.missId;
        // Looks the trade up again by id rather than using the passed copy. A null result from the
        // store shows an error and opens nothing.
        host.getStore().findAndAccept(savedId, acc -> SwingUtilities.invokeLater(() ->
        {
            if (acc == null) { host.showError("Could not save this missed trade."); return; }
            edit(acc);
        }));
    }

    private void edit(MissedTrade trade)
    {
        TradeTab tab = host.createForm(host.toRecord(trade), trade.note, trade.direction, trade.reasons);
        // The classifier gets a copy with manual cleared, so the original trade keeps its manual
        // value for the form and for the save.
        MissedTrade draft = new MissedTrade();
        draft.copyFrom(trade);
        draft.manual = null;
        TradeStateClassifier.Classification state = TradeStateClassifier.classifyWithDefault(draft, host.isValid(trade.missId), host.parseValue(trade.instrument));
        MissedTradeForm form = MissedTradeForm.create(tab.panel(), trade, state, host.hasBackup(),
            host.getTags(), host.getSide(), null, false,
            p -> host.formatValue(trade.instrument, p), host::bindField, host::formatLabel, host.now());
        Runnable save = () ->
        {
            // Each save starts from a fresh copy of the trade as loaded, then layers the tab's
            // note, direction and reasons and the form's fields on top.
            MissedTrade t = new MissedTrade();
            t.copyFrom(trade);
            t.note = tab.title();
            t.direction = tab.subtitle();
            t.reasons = tab.details();
            form.fillTrade(t, host.now(), host.parseValue(trade.instrument));
            // The timestamp passed is the one the trade was loaded with, not whatever fillTrade
            // wrote into t.
            host.getStore().updateWith(t, trade.ts, saved -> SwingUtilities.invokeLater(() ->
            {
                if (saved == null)
                {
                    host.showError("Could not save this missed trade.");
                    if (listener != null) listener.onClose();
                    return;
                }
                host.saveRecord(saved);
                if (listener != null) add();
            }));
        };
        if (listener != null)
        {
            String lbl = TradeReportText.editingLabel(
                DisplayFormat.formatTimestamp(trade.ts, Year.now().getValue()), DisplayFormat.displayName(trade));
            listener.showDialog(tab.panel(), lbl, save, this::add, () -> delete(trade));
            return;
        }
        // Index 0 saves and 1 deletes; Cancel or closing the dialog does nothing.
        int choice = host.chooseOption(tab.panel(), "Pipper — Edit missed trade", new String[]{"Save", "Delete", "Cancel"});
        if (choice == 0)
        {
            save.run();
        }
        else if (choice == 1)
        {
            delete(trade);
        }
    }

    public void delete(MissedTrade trade)
    {
        if (trade == null || trade.missId == null) return;
        // Offline deletes are dropped silently, with no error shown.
        if (!host.isOnline()) return;
        // The first callback runs on success and removes the row; the second runs on failure and
        // shows the backup-failed message.
        host.getStore().flagAndRun(trade.missId, trade.ts,
            () -> SwingUtilities.invokeLater(() ->
            {
                host.removeRecord(trade.missId);
                if (listener != null) add();
            }),
            () -> SwingUtilities.invokeLater(() -> host.showError(DeleteOutcome.BACKUP_FAILED.getLabel())));
    }

    public void add()
    {
        long now = host.now();
        // A new trade starts with the host's note as instrument, the owner as environment and an
        // empty reasons list. Its prices are shown unformatted through String.valueOf.
        MissedTrade trade = new MissedTrade();
        trade.instrument = host.getNote();
        trade.environment = host.getOwner();
        trade.reasons = new ArrayList<>();
        TradeTab tab = host.createForm(listener != null ? "" : "Add missed trade", null, null, null);
        MissedTradeForm form = MissedTradeForm.create(tab.panel(), trade, TradeStateClassifier.classify(trade, false),
            host.hasBackup(), host.getTags(), host.getSide(), host.getReasons(), true, p -> String.valueOf(p),
            host::bindField, host::formatLabel, now);
        // The listener path gets no title and no delete callback, since nothing is stored yet.
        if (listener != null) { listener.showDialog(tab.panel(), null, () -> persist(trade, tab, form), this::add, null); return; }
        if (host.chooseOption(tab.panel(), "Pipper — Add missed trade", new String[]{"Save", "Cancel"}) != 0) return;
        persist(trade, tab, form);
    }

    private void persist(MissedTrade trade, TradeTab tab, MissedTradeForm form)
    {
        // Owner and note are read again at save time, so values that changed while the form was
        // open are the ones used.
        trade.environment = host.getOwner();
        form.reseed(host.now(), host.getNote(), trade.environment);
        MissedTrade t = new MissedTrade();
        t.copyFrom(trade);
        t.wallClockMs = host.now();
        t.note = tab.title();
        t.direction = tab.subtitle();
        t.reasons = tab.details();
        // NaN is passed here where edit passes the instrument's parsed value.
        form.fillTrade(t, t.wallClockMs, Double.NaN);
        host.deleteRecord(t);
        // A plan whose minGap is NaN or infinite is rebuilt from its own fields plus
        // host.parseValue(t.instrument).
        if (t.plan != null && !Double.isFinite(t.plan.minGap))
        {
            LevelSpec p = t.plan;
            t.plan = new LevelSpec(p.startPrice, p.stopPrice, p.rnPrice, p.stopIndex,
                p.copyLevels(), p.maxIndex, host.parseValue(t.instrument), p.kind, p.time);
        }
        // The id is derived from ts and instrument as they stand after fillTrade, so it must come
        // after that call.
        t.missId = host.formatTime(t.ts, t.instrument);
        Consumer<MissedTrade> saveRecord = host::saveRecord;
        host.getStore().saveAndRun(t, () -> SwingUtilities.invokeLater(() ->
        {
            saveRecord.accept(t);
            if (listener != null) add();
        }));
    }
}
