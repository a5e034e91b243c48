package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.categories.QuickTagsPanel;
import com.calnera.bookmap.pipper.categories.TagController;
import com.calnera.bookmap.pipper.categories.TradeTags;
import com.calnera.bookmap.pipper.journal2.ReasonTaxonomy;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Quick tags and notes on the open trade: the live tracker holds each open trade's tags from
 * entry to close (and writes them into its row); every edit is also written to the live tag
 * journal, so tags taken while the trade runs survive a restart.
 */
final class QuickTags implements TagController.TagHost {

    private final Pipper pipper;
    /** What the launcher's tag menu and the quick-tags panel act on. */
    final TagController controller = new TagController(this);
    private LiveTagJournal ownJournal;
    /** The HUD's quick-tags panel, once the HUD is built (on the Swing thread). */
    private QuickTagsPanel panel;

    QuickTags(Pipper pipper) {
        this.pipper = pipper;
    }

    /** The instrument whose trade is open (the chart's first), or null when flat. */
    private String openAlias() {
        LiveTracker live = pipper.liveTracker;
        if (live == null) return null;
        List<String> aliases;
        synchronized (pipper.aliases) {
            aliases = new ArrayList<>(pipper.aliases);
        }
        for (String alias : aliases) {
            TradeTags.TagHolder holder = live.tags(alias);
            if (holder != null && holder.getCurrent() != null) return alias;
        }
        return null;
    }

    /** The quick-tags panel for the HUD, kept so that a trade's open and close refresh it. */
    QuickTagsPanel panel(Color background, Color text, Color header, int fontSize) {
        panel = new QuickTagsPanel(controller, background, text, header, fontSize);
        return panel;
    }

    /** A trade opened or closed: the HUD's panel shows the open trade's tags, or hides. */
    void refresh() {
        SwingUtilities.invokeLater(() -> {
            if (panel != null) panel.refresh();
        });
    }

    /** The live tag journal of the categories area, or this area's own when that is not there. */
    private synchronized LiveTagJournal journal() {
        if (pipper.liveTags != null) return pipper.liveTags;
        if (ownJournal == null) ownJournal = new LiveTagJournal(LiveTagJournal.LIVE_TAGS_PATH);
        return ownJournal;
    }

    synchronized void close() {
        if (ownJournal != null) ownJournal.shutdown();
    }

    private static List<String> labels(ReasonTaxonomy.Reason[] reasons) {
        List<String> labels = new ArrayList<>();
        for (ReasonTaxonomy.Reason r : reasons) labels.add(r.label);
        return labels;
    }

    @Override public boolean isReady() {
        return openAlias() != null;
    }

    /** The open trade's key: its instrument, as the live tracker binds its tags. */
    @Override public String currentKey() {
        return openAlias();
    }

    @Override public TradeTags.TagHolder findBucket(String key) {
        LiveTracker live = pipper.liveTracker;
        return live == null || key == null ? null : live.tags(key);
    }

    @Override public long savedMsOf(String tradeKey) {
        return System.currentTimeMillis();
    }

    /** As TagController reads them: the price at the moment is the last print, the stop slot the trade's entry, the
     *  exit slot the tick. */
    @Override public double entryPrice(String tradeKey) {
        return notePrice(tradeKey, 0);
    }

    @Override public double stopPrice(String tradeKey) {
        return notePrice(tradeKey, 1);
    }

    @Override public double exitPrice(String tradeKey) {
        return notePrice(tradeKey, 2);
    }

    @Override public boolean isLong(String tradeKey) {
        LiveTracker live = pipper.liveTracker;
        return live == null || live.position(tradeKey) >= 0;
    }

    private double notePrice(String tradeKey, int slot) {
        LiveTracker live = pipper.liveTracker;
        double[] prices = live == null ? null : live.notePrices(tradeKey);
        return prices == null ? Double.NaN : prices[slot];
    }

    @Override public List<String> emotionOptions() {
        return labels(ReasonTaxonomy.EMOTIONAL_STATE_DEFAULTS);
    }

    @Override public List<String> errorOptions() {
        return labels(ReasonTaxonomy.EXECUTION_ERROR_DEFAULTS);
    }

    /** No review card is bound: tags go to the open trade only. */
    @Override public String cardId() {
        return null;
    }

    @Override public String emotionRaw() {
        return null;
    }

    @Override public String errorRaw() {
        return null;
    }

    @Override public String defaultNoteRaw() {
        return null;
    }

    @Override public String updateRaw(UnaryOperator<String[]> editor) {
        return null;
    }

    @Override public JToggleButton createToggle(String tag, String tooltip) {
        JToggleButton toggle = new JToggleButton(tag);
        toggle.setToolTipText(tooltip);
        return toggle;
    }

    @Override public String labelFor(String cardId) {
        return cardId;
    }

    @Override public void onRecordChanged(TradeTags record) {
        journal().appendRecord(record, System.currentTimeMillis());
        refresh();
    }
}
