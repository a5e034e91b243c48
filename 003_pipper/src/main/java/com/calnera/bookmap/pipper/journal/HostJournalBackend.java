package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.calendar.Theme;

import java.util.NavigableSet;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import javax.swing.text.JTextComponent;

/**
 * The journal tab's backend over the host: its theme and text size, the facts worker, the data
 * clock (replay time while replaying), the trade-log facts and whether a mode records new trades,
 * each read through the function it was given. Planning tools and the trade log count as on, the
 * default mode is live, trade notes are not shown and texts are not translated.
 */
public final class HostJournalBackend implements JournalBackend {
    private final Theme theme;
    private final int textSize;
    private final JournalExporter facts;
    private final LongSupplier dataClock;
    private final BooleanSupplier replayOpen;
    private final Function<String, NavigableSet<String>> tradeDays;
    private final BiFunction<String, String, DayState> days;
    private final Predicate<String> recording;

    /**
     * @param tradeDays ISO days with trades for a mode key
     * @param days      the state of one ISO day in one mode
     * @param recording whether new trades in a mode key are recorded
     */
    public HostJournalBackend(Theme theme, int textSize, JournalExporter facts, LongSupplier dataClock,
            BooleanSupplier replayOpen, Function<String, NavigableSet<String>> tradeDays,
            BiFunction<String, String, DayState> days, Predicate<String> recording) {
        this.theme = theme;
        this.textSize = textSize;
        this.facts = facts;
        this.dataClock = dataClock;
        this.replayOpen = replayOpen;
        this.tradeDays = tradeDays;
        this.days = days;
        this.recording = recording;
    }

    @Override public JournalExporter getProfile() { return facts; }
    @Override public String getTextFor(String text) { return text; }
    @Override public String getPath() { return EasternDates.LIVE_KEY; }
    @Override public boolean isLoaded() { return true; }
    @Override public boolean isDirty() { return true; }
    @Override public boolean isDirtyFor(String mode) { return recording.test(mode); }
    @Override public boolean isOpen() { return replayOpen.getAsBoolean(); }
    @Override public long getLastModified() { return dataClock.getAsLong(); }
    @Override public NavigableSet<String> getSortedKeys(String mode) { return tradeDays.apply(mode); }
    @Override public String getNote(String day, String tradeId) { return null; }
    @Override public Theme getRules() { return theme; }
    @Override public int getCount() { return textSize; }
    @Override public void bindEditor(JTextComponent editor) { }
    @Override public DayState createDay(String day, String mode) { return days.apply(day, mode); }

    /** Today's ET date in the mode: the replay clock's day while replaying, else the wall clock's. */
    @Override
    public String getRulesJson(String mode) {
        return EasternDates.epochMillisToDate(EasternDates.REPLAY_KEY.equals(mode)
                ? dataClock.getAsLong() : System.currentTimeMillis());
    }
}
