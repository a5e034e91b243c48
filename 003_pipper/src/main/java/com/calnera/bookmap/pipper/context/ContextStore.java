/*
 * Keeps manually entered contexts in memory, one per alias key, and turns them into OpeningContext
 * values. Entries arrive from a persisted seed or through put, leave through remove, and all hands
 * back a copy. snapshot returns an entry as stored. retarget checks the stored product and trading
 * day against a chart market and drops contract-qualified fields across a contract change.
 * fromEntry builds a context from an entry alone, without any clock.
 */
package com.calnera.bookmap.pipper.context;

import java.util.Map;

public final class ContextStore {

    public static final int MAX_ENTRIES = 500;

    /** Stored contexts, keyed by alias. */
    private final java.util.concurrent.ConcurrentHashMap<String,ContextEntry>  entries = new java.util.concurrent.ConcurrentHashMap<String, ContextEntry>();

    /** Seeds from persisted entries. */
    public ContextStore(final Map<String, ContextEntry> seed) {
        // A null seed gives an empty store. ConcurrentHashMap.putAll throws on a null key or value
        // in the seed.
        if (seed != null) {
            entries.putAll(seed);
        }
    }

    public void put(final ContextEntry entry) {
        // Never store an entry without an alias.
        if (entry == null || entry.alias == null || entry.alias.isBlank()) return;
        // A later entry for the same alias replaces the earlier one.
        entries.put(entry.alias,entry);
    }

    public void remove(final String alias){
        // The null check matters because ConcurrentHashMap.remove throws on a null key; an unknown
        // alias does nothing.
        if (alias!=null)entries.remove(alias);
    }

    /** The stored context for {@code name} as it was entered, or null when there is none. */
    public OpeningContext snapshot(final String name,  final long nowMillis) {
        // Looks up the exact alias string; no symbol resolution is done here.
        final ContextEntry entry = entries.get(name);
        if (entry == null) return null;
        // createdAt is the call time and updatedAt is the entry's own time. The schema is the
        // fixed "pipper-context/1", and vpoc, ethPctAboveSettle and accountName are null.
        return new OpeningContext(
                OpeningContext.ContextSource.MANUAL,
                nowMillis, entry.updatedAt, "pipper-context/1",
                entry.alias, null, null, null,                                          // contract identity unknown
                entry.dayType, entry.dayTypeSource, entry.autoBias,
                entry.userBias, entry.balance, entry.nearestLevel,
                entry.nodeAbove, entry.nodeBelow, entry.fuelAbove,
                entry.fuelBelow, null, null, entry.ibState,
                entry.confluence, entry.sessionPhase,
                entry.levels, null);
    }

    /** The stored context under {@code symbolRoot} when it is for today's trading day and both
     * its alias and {@code contextMarket} resolve to that product; contract-qualified fields and
     * levels are only carried when {@code contextMarket} is the stored contract. Null otherwise. */
    public OpeningContext retarget(final String symbolRoot,
            final String contextMarket, final long nowMillis) {
        // The lookup key is symbolRoot, and the entry's own symbolRoot field must also equal it.
        final ContextEntry entry = symbolRoot == null ? null : entries.get(symbolRoot);
        // tradingDayOf returns null when nowMillis is not positive, and that fails the check
        // below.
        final String today = SymbolResolver.tradingDayOf(nowMillis);
        if (entry == null || symbolRoot == null || !symbolRoot.equals(entry.symbolRoot)
                || today == null || !today.equals(entry.tradingDay)) return null;
        final SymbolResolver.ResolvedSymbol alias = SymbolResolver.resolve(entry.alias);
        final SymbolResolver.ResolvedSymbol market = SymbolResolver.resolve(contextMarket);
        // Example: an entry with alias "MESM26" under "ES" and contextMarket "ESM26" both resolve
        // to product "ES", so the entry passes. sameContract is false, so only product-level
        // fields are carried.
        if (alias == null || market == null || !symbolRoot.equals(alias.getProduct())
                || !symbolRoot.equals(market.getProduct())) return null;
        final boolean sameContract = SymbolResolver.isSameContract(entry.alias, contextMarket);
        // The root slot takes the alias's root as written, for example "MES", and the market slot
        // takes symbolRoot. On a contract change levels become an empty map, not null.
        return new OpeningContext(
                OpeningContext.ContextSource.MANUAL,
                nowMillis, entry.updatedAt, "pipper-context/1",
                entry.alias, alias.getRoot(), symbolRoot,
                entry.tradingDay, entry.dayType,
                entry.dayTypeSource, entry.autoBias,
                entry.userBias, entry.balance,
                // contract-qualified fields drop across a real contract change
                sameContract ? entry.nearestLevel : null, sameContract ? entry.nodeAbove : null,
                sameContract ? entry.nodeBelow : null, sameContract ? entry.fuelAbove : null,
                sameContract ? entry.fuelBelow : null,
                null, null, entry.ibState, entry.confluence, entry.sessionPhase,
                sameContract ? entry.levels : java.util.Map.of(), null);
    }

    /** Builds a context from an entry, or null when it lacks {@code symbolRoot} or
     * {@code tradingDay}, or its alias doesn't resolve to {@code symbolRoot} as product. */
    public static OpeningContext fromEntry(final ContextEntry entry) {
        // Unlike retarget, there is no check against today's trading day, so entries from earlier
        // days still convert.
        if (entry == null || entry.symbolRoot == null || entry.tradingDay == null) return null;
        final SymbolResolver.ResolvedSymbol alias = SymbolResolver.resolve(entry.alias);
        if (alias == null || !entry.symbolRoot.equals(alias.getProduct())) return null;
        // Both timestamps are the entry's updatedAt, because no call time is available here.
        return new OpeningContext(
                OpeningContext.ContextSource.MANUAL,
                entry.updatedAt, entry.updatedAt, "pipper-context/1",
                entry.alias, alias.getRoot(), entry.symbolRoot,
                entry.tradingDay, entry.dayType,
                entry.dayTypeSource, entry.autoBias,
                entry.userBias, entry.balance, entry.nearestLevel,
                entry.nodeAbove, entry.nodeBelow, entry.fuelAbove,
                entry.fuelBelow, null, null, entry.ibState,
                entry.confluence, entry.sessionPhase, entry.levels, null);
    }

    /** An immutable copy of every retained entry. */
    public Map<String, ContextEntry> all() {
        // Map.copyOf gives a snapshot that later put or remove calls do not change.
        return Map.copyOf(entries);
    }

    /** A manually entered context, keyed by alias. */
    public static final class ContextEntry {
        /**
         * The fields are public and final, and callers read them directly.
         */
        public final String alias,  tradingDay, dayType;
        public final String symbolRoot;
        public final String dayTypeSource, autoBias;
        public final String userBias, balance;
        public final String nearestLevel, nodeAbove, nodeBelow, fuelAbove, fuelBelow, ibState;
        public final String confluence, sessionPhase;
        public final Map<String,Double> levels;
        public final long updatedAt;

        /** Leaves {@code symbolRoot} and {@code tradingDay} null. */
        public ContextEntry (final String alias, final String dayType,
                final String dayTypeSource, final String autoBias,
                final String userBias, final String balance,
                final String nearestLevel, final String nodeAbove,
                final String nodeBelow, final String fuelAbove,
                final String  fuelBelow, final String ibState,
                final String confluence, final String sessionPhase,
                final Map<String,Double> levels, final long updatedAt) {
            // Delegates with symbolRoot and tradingDay null, so fromEntry and retarget both return
            // null for entries built this way.
            this(alias, null, null, dayType, dayTypeSource, autoBias, userBias,
                    balance, nearestLevel, nodeAbove, nodeBelow, fuelAbove, fuelBelow,
                    ibState, confluence, sessionPhase, levels, updatedAt);
        }

        public ContextEntry (final String alias, final String symbolRoot, final String tradingDay, final String dayType,
                final String dayTypeSource, final String autoBias,
                final String userBias, final String balance,
                final String nearestLevel, final String nodeAbove,
                final String nodeBelow, final String fuelAbove,
                final String  fuelBelow, final String ibState,
                final String confluence, final String sessionPhase,
                final Map<String,Double> levels, final long updatedAt) {
            this.alias=alias; this.symbolRoot=symbolRoot; this.tradingDay=tradingDay;this.dayType=dayType;
            this.dayTypeSource=dayTypeSource; this.autoBias=autoBias; this.userBias=userBias; this.balance=balance;
            this.nearestLevel=nearestLevel; this.nodeAbove=nodeAbove; this.nodeBelow=nodeBelow; this.fuelAbove=fuelAbove;
            this.fuelBelow=fuelBelow; this.ibState=ibState; this.confluence=confluence;this.sessionPhase=sessionPhase;
            // Map.copyOf means later changes to the caller's map do not reach the entry. A null
            // map becomes empty, and a null key or value makes copyOf throw.
            this.levels = levels == null ?  java.util.Map.of() : java.util.Map.copyOf(levels); this.updatedAt=updatedAt;
        }
    }

}
