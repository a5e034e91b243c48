/*
 * Holds the export's day range as a half-open [fromDay, toDayExclusive) interval with either end
 * open, along with mode flags and filters. It answers the mode and range-overlap questions the
 * exporters ask.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;

import java.time.LocalDate;

/** Export scope: ET day range, mode flags, P&L basis, trade filter and analytics mode. */
public final class ExportScope {
    public final LocalDate fromDay; public final LocalDate toDayExclusive; public final boolean includeLive; public final boolean includeSim; public final boolean includeReplay; public final NetPnlCalculator.PnlBasis accountScope; public final StatsFilter tradeFilter; public final SymbolCatalog.SymbolIndex analyticsMode;
    public ExportScope(String fromIso, String toInclusiveIso, boolean includeLive, boolean includeSim, boolean includeReplay, NetPnlCalculator.PnlBasis accountScope, StatsFilter tradeFilter, SymbolCatalog.SymbolIndex analyticsMode) {
        this.fromDay = fromIso == null || fromIso.isEmpty() ? null : LocalDate.parse(fromIso);
        // The To day arrives inclusive and is stored one day later, so exporting a single day D
        // gives [D, D+1).
        this.toDayExclusive = toInclusiveIso == null || toInclusiveIso.isEmpty() ? null : LocalDate.parse(toInclusiveIso).plusDays(1);
        // Equal From and To days are allowed because the exclusive end is then one day later,
        // while From after To is rejected. Malformed ISO text fails earlier, inside
        // LocalDate.parse.
        if (fromDay != null && toDayExclusive != null && !fromDay.isBefore(toDayExclusive)) throw new IllegalArgumentException("From day must not be after To day.");
        this.includeLive = includeLive; this.includeSim = includeSim; this.includeReplay = includeReplay; this.accountScope = accountScope; this.tradeFilter = tradeFilter; this.analyticsMode = analyticsMode;
    }
    /**
     * Mode names are matched case-sensitively, and any other value is never enabled.
     */
    public boolean isModeEnabled(String mode) { return ("live".equals(mode) && includeLive) || ("sim".equals(mode) && includeSim) || ("replay".equals(mode) && includeReplay); }
    /** True when the half-open range [periodStart, periodEndExclusive) overlaps the exported days. */
    public boolean overlapsRange(LocalDate periodStart, LocalDate periodEndExclusive) {
        // A null bound leaves that side open. Ends are exclusive, so a period ending exactly on
        // fromDay does not overlap, while one starting on fromDay does.
        return (fromDay == null || periodEndExclusive.isAfter(fromDay)) && (toDayExclusive == null || periodStart.isBefore(toDayExclusive));
    }
}
