package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Input snapshot and producer contract for building the data of one chart.
 */
public final class ChartData {
    /**
     * Holder for the nested types only; never instantiated.
     */
    private ChartData() {
    }

    /**
     * Builds chart data for a filter snapshot.
     */
    public interface SnapshotSource {
        /** Whether builds can start. */
        boolean isReady();

        /**
         * Builds renderable data for one snapshot. {@code cancelled} reports
         * whether the build has been cancelled.
         */
        AnalyticsData createView(Snapshot snapshot, BooleanSupplier cancelled);
    }

    /** Immutable copy of the trade lists and settings for one chart build. */
    public static final class Snapshot {
        private final List<TradeSummary> primary;
        private final List<TradeSummary> secondary;
        private final TradeStatistics2.FeeBasis bounds;
        private final ChartScope filters;
        private final String label;

        public Snapshot(List<TradeSummary> primary,
                        List<TradeSummary> secondary,
                        TradeStatistics2.FeeBasis bounds,
                        ChartScope filters) {
            // Snapshots built this way have a null label.
            this(primary, secondary, bounds, filters, null);
        }

        public Snapshot(List<TradeSummary> primary,
                        List<TradeSummary> secondary,
                        TradeStatistics2.FeeBasis bounds,
                        ChartScope filters,
                        String label) {
            // Copies the lists, so later changes to the caller's lists do not reach a running
            // build, and the getters return read-only views. Null lists throw. The elements
            // themselves are shared.
            this.primary = Collections.unmodifiableList(new ArrayList<>(primary));
            this.secondary = Collections.unmodifiableList(new ArrayList<>(secondary));
            this.bounds = bounds;
            this.filters = filters;
            this.label = label;
        }

        public List<TradeSummary> getPrimary() {
            return primary;
        }

        public List<TradeSummary> getSecondary() {
            return secondary;
        }

        public TradeStatistics2.FeeBasis getBounds() {
            return bounds;
        }

        public ChartScope getFilters() {
            return filters;
        }

        /**
         * Optional label; {@code null} when the snapshot was created without one.
         */
        public String getLabel() {
            return label;
        }
    }
}
