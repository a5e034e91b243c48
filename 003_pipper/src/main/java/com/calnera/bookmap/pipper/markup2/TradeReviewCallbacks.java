package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.ui.FontSafe;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * The chart's side of one trade's custom-callout menu: the callouts live in the trade's review
 * store, saved to the review file, and their Hide flag in the trade's markup state.
 */
public final class TradeReviewCallbacks implements CalloutMenu.CalloutHost {

    private final Component owner;
    private final File reviewFile;
    private final String tradeKey;
    private final int maxTrades;
    private final MarkerState state;
    private final Runnable saveLayout;
    private final Runnable onChanged;
    private volatile AssumptionCatalog.AnnotationStore store;

    /**
     * @param maxTrades  how many trades the review file keeps
     * @param saveLayout saves {@code state} (the Hide flags) with the trade's callout layout
     * @param onChanged  redraws the markup after a change
     */
    public TradeReviewCallbacks(Component owner, File reviewFile, String tradeKey, int maxTrades,
            AssumptionCatalog.AnnotationStore store, MarkerState state, Runnable saveLayout, Runnable onChanged) {
        this.owner = owner;
        this.reviewFile = reviewFile;
        this.tradeKey = tradeKey;
        this.maxTrades = maxTrades;
        this.store = store == null ? AssumptionCatalog.AnnotationStore.empty() : store;
        this.state = state;
        this.saveLayout = saveLayout;
        this.onChanged = onChanged;
    }

    /** The trade's review store as last saved. */
    public AssumptionCatalog.AnnotationStore getStore() {
        return store;
    }

    /** Saves the trade's review store to the review file and redraws. */
    private void saveStore(AssumptionCatalog.AnnotationStore next) {
        store = next;
        if (!ReviewOverlayFile.saveEntry(reviewFile, tradeKey, next, System.currentTimeMillis(), maxTrades)) {
            showError("The review could not be saved.");
        }
        onChanged.run();
    }

    @Override public CustomMarkups.MarkupItem findItem(String key) {
        return CustomMarkups.findItem(store.getTrades(), key);
    }

    /** Like {@link MarkerVisibility#isHidden}, this answers whether the callout is hidden. */
    @Override public boolean isHidden(String key) {
        return state.isHidden(key);
    }

    /** Sets the hidden flag, the counterpart of {@link #isHidden}. */
    @Override public void setHidden(String key, boolean hidden) {
        if (state.setHidden(key, hidden)) saveLayout.run();
        onChanged.run();
    }

    @Override public void updateItem(CustomMarkups.MarkupItem item) {
        saveStore(store.withTrades(CustomMarkups.updateItem(store.getTrades(), item)));
    }

    @Override public void removeItem(String key) {
        saveStore(store.withTrades(CustomMarkups.removeItem(store.getTrades(), key)));
    }

    @Override public void showError(String message) {
        FontSafe.showMessage(owner, message, "Trade markup", JOptionPane.WARNING_MESSAGE);
    }

    @Override public Component owner() {
        return owner;
    }
}
