package com.calnera.bookmap.pipper.categories;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JToggleButton;

/**
 * Adapts a card to the quick-tags panel. Reads resolve the current trade
 * record from the host on every call. Edits update the record first and fall
 * back to the card's raw columns when no record is bound. Edits only apply
 * while the key captured by {@link #getTradeKey()} still matches.
 */
public final class TagController implements QuickTagsPanel.QuickTagsHost {

    /** The narrow view surface the panel needs. */
    public interface TagHost {
        /** True when the host can serve the panel. */
        boolean isReady();

        /** Stable key of what the panel is bound to, or null. */
        String currentKey();

        /** The bucket holding the record for {@code key}, or null. */
        TradeTags.TagHolder findBucket(String key);

        /** Saved-at time for note lines. */
        long savedMsOf(String tradeKey);

        /** Entry price for note lines. */
        double entryPrice(String tradeKey);

        /** Exit price for note lines. */
        double exitPrice(String tradeKey);

        /** Emotion tag presets. */
        List<String> emotionOptions();

        /** Execution-error tag presets. */
        List<String> errorOptions();

        /** Card id used for the raw fallback, or null. */
        String cardId();

        /** Raw emotion tags of the card. */
        String emotionRaw();

        /** Raw execution-error tags of the card. */
        String errorRaw();

        /** Raw note text of the card. */
        String defaultNoteRaw();

        /** Applies an edit to the card's raw columns. */
        String updateRaw(UnaryOperator<String[]> editor);

        /** Styled toggle button for a tag. */
        JToggleButton createToggle(String tag, String tooltip);

        /** Tooltip text for a tag. */
        String labelFor(String cardId);

        /** Delete confirmation for the panel's menu, parented to the panel. */
        default boolean confirmDelete(Component parent) {
            return DuringTradePanel.confirmDelete(parent);
        }

        /**
         * Hook fired with the resulting record after every in-panel tag/note
         * edit. No-op by default.
         */
        default void onRecordChanged(TradeTags record) {
        }

        /** Stop price for note lines; NaN by default. */
        default double stopPrice(String tradeKey) {
            return Double.NaN;
        }

        /** True when the trade is long; true by default. */
        default boolean isLong(String tradeKey) {
            return true;
        }
    }

    private final TagHost host;

    /** Key bound by the last {@link #getTradeKey()} call (null before). */
    private String lastKey;

    public TagController(TagHost host) {
        this.host = host;
    }

    /**
     * The record the host is bound to right now, or null when the host's key
     * has no bucket or its current record has another key.
     */
    private TradeTags currentRecord() {
        String key = host.currentKey();
        TradeTags.TagHolder holder = (key == null) ? null : host.findBucket(key);
        TradeTags record = (holder == null) ? null : holder.getCurrent();
        // The bucket may hold another trade's record; only one whose key equals the host's key
        // counts.
        if (record != null && key.equals(record.tradeKey)) {
            return record;
        }
        return null;
    }

    /** The record's key and open time, else the card tag. */
    private String recordKey() {
        TradeTags record = currentRecord();
        // E.g. alias "A" opened at 1000 gives "A@1000"; with no record, card id "c7" gives
        // "card:c7" and a null id gives "card:null".
        return record != null ? record.tradeKey + "@" + record.openTime : "card:" + host.cardId();
    }

    private boolean isCurrentKey() {
        // Edits apply only after getTradeKey was called and while the same record or card is still
        // bound, so a menu opened for one trade cannot edit the next.
        return lastKey != null && lastKey.equals(recordKey());
    }

    /** Edit the current record at its key and open time. */
    private boolean updateRecord(UnaryOperator<TradeTags> editor) {
        TradeTags record = currentRecord();
        // Looks the bucket up again by the record's key and edits only the entry with that open
        // time.
        return record != null && host.findBucket(record.tradeKey)
                .updateTrade(record.tradeKey, record.openTime, editor);
    }

    /** Edit the current record, then report the changed record to the host. */
    private boolean updateAndPersist(UnaryOperator<TradeTags> editor) {
        if (!updateRecord(editor)) {
            return false;
        }
        // Re-read after the edit, so the hook receives the edited record.
        TradeTags updated = currentRecord();
        if (updated != null) {
            host.onRecordChanged(updated);
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        // The card's raw columns are the fallback, so a card id alone is enough.
        return host.isReady() && (currentRecord() != null || host.cardId() != null);
    }

    @Override
    public boolean isTradeActive() {
        return currentRecord() != null;
    }

    @Override
    public String getTradeKey() {
        // Binds this controller to the current trade; every edit method compares against this
        // value.
        lastKey = recordKey();
        return lastKey;
    }

    @Override
    public List<String> getEmotions() {
        return mergedTags(host.emotionOptions(), 'E');
    }

    @Override
    public List<String> getExecutionErrors() {
        return mergedTags(host.errorOptions(), 'X');
    }

    /** Catalog plus every tag already selected, de-duplicated in order. */
    private List<String> mergedTags(List<String> catalog, char flavor) {
        // Copied, so the host's catalog is never modified; a null catalog counts as empty.
        List<String> merged = new ArrayList<>(catalog == null ? new ArrayList<String>() : catalog);
        TradeTags record = currentRecord();
        List<String> onRecord = record != null ? record.tagLabels(flavor)
                : TagCodec.splitTags(flavor == 'X' ? host.errorRaw() : host.emotionRaw());
        // Selected tags missing from the catalog are appended once, after it.
        for (String tag : onRecord) {
            if (!merged.contains(tag)) {
                merged.add(tag);
            }
        }
        return merged;
    }

    @Override
    public boolean isTagSelected(char flavor, String tag) {
        TradeTags record = currentRecord();
        if (record != null) {
            return record.hasTag(flavor, tag);
        }
        return TagCodec.splitTags(flavor == 'X' ? host.errorRaw() : host.emotionRaw()).contains(tag);
    }

    @Override
    public void toggleTag(char flavor, String tag) {
        if (!isCurrentKey()) {
            return;
        }
        String tradeKey = host.currentKey();
        if (updateAndPersist(record -> record.toggleTag(flavor, tag,
                host.savedMsOf(tradeKey), host.entryPrice(tradeKey)))) {
            return; // the record is the source of truth
        }
        if (host.cardId() == null) {
            return; // no card to write back to
        }
        // Raw columns: 0 emotions, 1 execution errors, 2 notes. Any flavor other than 'X' uses 0.
        int flavorIndex = flavor == 'X' ? 1 : 0;
        host.updateRaw(cfg -> {
            List<String> tags = TagCodec.splitTags(cfg[flavorIndex]);
            if (!tags.remove(tag)) {
                tags.add(tag);
            }
            // Removing the last tag stores null, not "", e.g. "calm,fomo" minus "fomo" gives
            // "calm", then minus "calm" gives null.
            cfg[flavorIndex] = tags.isEmpty() ? null : String.join(",", tags);
            return cfg;
        });
    }

    @Override
    public List<String> getNotes() {
        TradeTags record = currentRecord();
        if (record != null) {
            return record.notes;
        }
        return TagCodec.nonBlankLines(host.defaultNoteRaw());
    }

    @Override
    public String getHint() {
        TradeTags record = currentRecord();
        return record != null && record.entryNote != null ? record.entryNote : "";
    }

    @Override
    public void addNote(String text) {
        if (!isCurrentKey()) {
            return;
        }
        String tradeKey = host.currentKey();
        // A null key gives no formatted line, so the note falls through to the card's raw notes.
        String line = (tradeKey == null) ? null
                : TagCodec.buildNoteLine(host.savedMsOf(tradeKey),
                host.entryPrice(tradeKey),
                host.stopPrice(tradeKey),
                host.isLong(tradeKey),
                host.exitPrice(tradeKey),
                text);
        // Add the line and clear the draft in one edit.
        if (line != null && updateAndPersist(record -> record.addNote(line).withEntryNote("", 0L, Double.NaN))) {
            return;
        }
        // The card fallback stores the bare text, without time or price.
        if (host.cardId() != null) {
            host.updateRaw(cfg -> {
                cfg[2] = TagCodec.appendNote(cfg[2], text);
                return cfg;
            });
        }
    }

    @Override
    public void editNote(int index, String text) {
        if (!isCurrentKey()) {
            return;
        }
        if (updateAndPersist(record -> record.editNote(index, text))) {
            return;
        }
        if (host.cardId() != null) {
            host.updateRaw(cfg -> {
                cfg[2] = TagCodec.replaceNoteAt(cfg[2], index, text);
                return cfg;
            });
        }
    }

    @Override
    public void deleteNote(int index) {
        if (!isCurrentKey()) {
            return;
        }
        if (updateAndPersist(record -> record.editNote(index, null))) {
            return;
        }
        if (host.cardId() != null) {
            host.updateRaw(cfg -> {
                cfg[2] = TagCodec.removeNoteAt(cfg[2], index);
                return cfg;
            });
        }
    }

    @Override
    public void updateDraft(String text) {
        if (!isCurrentKey()) {
            return;
        }
        String tradeKey = host.currentKey();
        // Drafts go only to a record, never to the card, and do not fire onRecordChanged.
        updateRecord(record -> record.withEntryNote(text,
                host.savedMsOf(tradeKey), host.entryPrice(tradeKey)));
    }

    /** The panel's delete confirmation, delegated to the host. */
    @Override
    public boolean confirmDelete(Component parent) {
        return host.confirmDelete(parent);
    }

    @Override
    public JToggleButton createTagButton(String tag, String tooltip) {
        return host.createToggle(tag, tooltip);
    }

    @Override
    public String getTooltip(String tag) {
        return host.labelFor(tag);
    }
}
