package com.calnera.bookmap.pipper.context;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The host of Settings › Opening context: manual contexts live in a {@link ContextStore}, the
 * mode is handed to the caller to keep, and every change is reported through {@code onChanged}.
 */
public final class StoreContextHost implements OpeningContextPanel.OpeningContextHost {

    private final ContextStore store;
    private final Consumer<ContextMode> onMode;
    private final Supplier<String[]> instruments;
    private final Runnable onChanged;
    private volatile ContextMode mode;

    /**
     * @param store       the manual contexts
     * @param mode        the mode in effect
     * @param onMode      keeps a newly chosen mode
     * @param instruments the instruments to suggest
     * @param onChanged   runs after each change
     */
    public StoreContextHost(ContextStore store, ContextMode mode, Consumer<ContextMode> onMode,
                            Supplier<String[]> instruments, Runnable onChanged) {
        this.store = store;
        this.mode = mode;
        this.onMode = onMode;
        this.instruments = instruments;
        this.onChanged = onChanged;
    }

    @Override
    public ContextMode currentMode() {
        return mode;
    }

    @Override
    public void setMode(ContextMode mode) {
        this.mode = mode;
        onMode.accept(mode);
    }

    @Override
    public String[] instruments() {
        return instruments.get();
    }

    @Override
    public ContextStore.ContextEntry loadContext(String alias) {
        return alias == null ? null : store.all().get(alias);
    }

    @Override
    public boolean saveContext(ContextStore.ContextEntry entry) {
        if (entry == null || entry.alias == null || entry.alias.isBlank()) {
            return false;
        }
        store.put(entry);
        return true;
    }

    @Override
    public boolean removeContext(String alias) {
        if (loadContext(alias) == null) {
            return false;
        }
        store.remove(alias);
        return true;
    }

    @Override
    public String[] marketList() {
        return SymbolResolver.supportedRoots();
    }

    @Override
    public String tradingDay(String market) {
        return SymbolResolver.tradingDayOf(System.currentTimeMillis());
    }

    /** The market's entry is kept under its instrument alias, which the trades look up. */
    @Override
    public ContextStore.ContextEntry loadContextFor(String market) {
        return store.all().values().stream().filter(e -> market.equals(e.symbolRoot)).findFirst().orElse(null);
    }

    @Override
    public boolean removeContextFor(String market) {
        ContextStore.ContextEntry entry = loadContextFor(market);
        return entry != null && removeContext(entry.alias);
    }

    @Override
    public void refresh() {
        onChanged.run();
    }
}
