package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.KeyValue;
import com.calnera.bookmap.pipper.review.TradeScores;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.swing.text.JTextComponent;

/**
 * Storage boundary of the journal card.
 */
public interface JournalBackend {

    /** Optional extension of this backend; none by default. */
    default JournalExporter getProfile() {
        // Callers must handle null, since that is what this default returns.
        return null;
    }

    String getTextFor(String dayCode);

    String getPath();

    boolean isLoaded();

    boolean isDirty();

    /** Whether {@code prefix} has unsaved changes; by default the same as {@link #isDirty()}. */
    default boolean isDirtyFor(String prefix) { return isDirty(); }

    boolean isOpen();

    long getLastModified();

    /** Saved keys starting with {@code prefix}, sorted ascending; empty by default. */
    default NavigableSet<String> getSortedKeys(String prefix) {
        // Returns a new empty set on each call, so callers may modify it freely.
        return new TreeSet<>();
    }

    String getNote(String ticker, String day);

    Theme getRules();

    int getCount();

    String getRulesJson(String dayCode);

    void bindEditor(JTextComponent editor);

    DayState createDay(String startFocus, String trackedMode);

    /** Persists pending changes; a no-op by default. */
    default void reset() {}

    /**
     * State of one journal day. A missing mode defaults to gross, a missing day rule to the mode's
     * description, missing collections to empty unmodifiable ones and a negative rules version to 0.
     */
    final class DayState {
        public final String id;
        public final String day;
        public final String dayRule;
        public final TradePosition zone;
        public final NetPnlCalculator.PnlBasis mode;
        public final List<TradeSummary> ruleIds;
        public final Map<String, TradeScores> ruleStates;
        public final List<KeyValue> accounts;
        public final List<Feed> trades;
        public final int rulesVersion;

        public DayState(String id, String day, TradePosition zone, String dayRule,
                        NetPnlCalculator.PnlBasis mode, List<TradeSummary> ruleIds,
                        Map<String, TradeScores> ruleStates,
                        List<KeyValue> accounts,
                        List<Feed> trades, int rulesVersion) {
            this.id = id;
            this.day = EasternDates.normalizeModeKey(day);
            this.zone = zone;
            this.mode = mode == null ? NetPnlCalculator.PnlBasis.GROSS : mode;
            // mode must be assigned first, because a missing day rule is derived from the
            // already-defaulted mode.
            this.dayRule = dayRule != null && !dayRule.isEmpty() ? dayRule : JournalText.describeNetBasis(this.mode);
            // These are unmodifiable views, not copies, so later changes to the caller's
            // collection show through.
            this.ruleIds = ruleIds == null ? Collections.emptyList() : Collections.unmodifiableList(ruleIds);
            this.ruleStates = ruleStates == null ? Collections.emptyMap() : Collections.unmodifiableMap(ruleStates);
            this.accounts = accounts == null ? Collections.emptyList() : Collections.unmodifiableList(accounts);
            this.trades = trades == null ? Collections.emptyList() : Collections.unmodifiableList(trades);
            // A negative version such as -1 becomes 0.
            this.rulesVersion = Math.max(0, rulesVersion);
        }
    }
}
