/*
 * Holds the value types passed between scenario evaluators and their callers. A ScenarioSource is
 * the input snapshot: trades, an optional selection, fee basis, session cohort and cancellation
 * hooks. A ScenarioEvaluator turns a source into a ScenarioCheck. ScenarioRequest and
 * ScenarioResult pair a scenario kind, its tags and parameters with named numeric results and a
 * status. Constructors copy incoming collections into unmodifiable views and replace null
 * arguments with empty collections or defaults, so the getters never return null collections.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScenarioTypes {
    private ScenarioTypes() {}

    public interface ScenarioEvaluator {
        ScenarioCheck evaluate(ScenarioSource source);
    }

    /** Evaluator input; without a selection, all trades count as selected. */
    public static final class ScenarioSource {
        private final List<TradeSummary> trades;
        private final List<TradeSummary> selectedTrades;
        private final TradeStatistics2.FeeBasis basis;
        private final SessionHours cohort;
        private final String label;
        private final AnalyticsData cancelToken;
        private final java.util.function.BooleanSupplier cancelCheck;

        public ScenarioSource(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis, SessionHours cohort, String label) {
            // Passing the trades as the selection makes every trade count as selected.
            this(trades, basis, cohort, label, trades);
        }

        public ScenarioSource(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis, SessionHours cohort,
                              String label, List<TradeSummary> selectedTrades) {
            // There is no cancel token, and the check always reports "not cancelled", so the
            // source stays active.
            this(trades, basis, cohort, label, selectedTrades, null,
                    () -> false);
        }

        public ScenarioSource(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis, SessionHours cohort,
                              String label, List<TradeSummary> selectedTrades,
                              AnalyticsData cancelToken,
                              java.util.function.BooleanSupplier cancelCheck) {
            // The list is copied first, so later changes to the caller's list do not affect the
            // snapshot. Null becomes empty.
            this.trades = Collections.unmodifiableList(new ArrayList<>(trades == null ? Collections.emptyList() : trades));
            // A null selection reuses the copied trades list itself.
            this.selectedTrades = selectedTrades == null ? this.trades
                    : Collections.unmodifiableList(new ArrayList<>(selectedTrades));
            // Defaults to gross fees and the default session hours when these are not given.
            this.basis = basis == null ? TradeStatistics2.FeeBasis.GROSS : basis;
            this.cohort = cohort == null ? SessionHours.defaults() : cohort;
            this.label = label;
            this.cancelToken = cancelToken;
            this.cancelCheck = cancelCheck;
        }

        public List<TradeSummary> getTrades() { return trades; }
        public List<TradeSummary> getSelectedTrades() { return selectedTrades; }
        public TradeStatistics2.FeeBasis getBasis() { return basis; }
        public SessionHours getCohort() { return cohort; }
        public String getLabel() { return label; }

        public AnalyticsData getCancelToken() { return cancelToken; }

        /**
         * A source is active only while the cancel check returns false and the token, if present,
         * is not cancelled.
         */
        public boolean isActive() {
            return !cancelCheck.getAsBoolean()
                    && (cancelToken == null || cancelToken.isNotCancelled());
        }

        /**
         * Lets a long evaluation stop with a CancellationException once a newer request has
         * replaced this source.
         */
        public void throwIfSuperseded() {
            if (!isActive()) {
                throw new java.util.concurrent.CancellationException("Scenario source superseded");
            }
        }
    }

    public interface ScenarioCheck {
        default boolean isApplicable() { return true; }
    }

    public enum ScenarioKind {
        INCLUDE_EXCLUDE_COHORT, QUALIFIED_EXECUTION_FEES, QUALIFIED_UNIFORM_SIZE
    }

    public static final class ScenarioRequest {
        private final ScenarioKind kind;
        private final List<String> tags;
        private final Map<String, String> parameters;

        public ScenarioRequest(ScenarioKind kind, List<String> tags, Map<String, String> parameters) {
            // A request needs a kind. Tags and parameters are copied, and LinkedHashMap keeps the
            // parameters in the caller's insertion order.
            if (kind == null) throw new IllegalArgumentException("kind");
            this.kind = kind;
            this.tags = Collections.unmodifiableList(new ArrayList<>(
                    tags == null ? Collections.emptyList() : tags));
            this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(
                    parameters == null ? Collections.emptyMap() : parameters));
        }

        public ScenarioKind getKind() { return kind; }
        public List<String> getTags() { return tags; }
        public Map<String, String> getParameters() { return parameters; }
    }

    public static final class ScenarioResult {
        private final ScenarioRequest request;
        private final Map<String, Double> values;
        private final TradeStatus status;

        public ScenarioResult(ScenarioRequest request, Map<String, Double> values, TradeStatus status) {
            // A result needs a request. The value map keeps insertion order, and a null status
            // becomes UNKNOWN.
            if (request == null) throw new IllegalArgumentException("request");
            this.request = request;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(
                    values == null ? Collections.emptyMap() : values));
            this.status = status == null ? TradeStatus.UNKNOWN : status;
        }

        public ScenarioRequest getRequest() { return request; }
        public Map<String, Double> getValues() { return values; }
        public TradeStatus getStatus() { return status; }
    }
}
