/*
 * Records the price path after an exit as a staircase of new maximum levels, each counted in whole
 * steps from an anchor price and signed so that profit is positive, then replays threshold sets
 * against it. PlanBuilder takes start, then any mix of record, markExtra and interval-open calls,
 * then finish or cancel; finish freezes copies of its arrays into an immutable StopPlan. serialize
 * and parse turn a StopPlan into a pipe-separated text form and back, and parse accepts only text
 * that serializes back identically. decide walks the plan's levels with a Thresholds and reports
 * where a stop would have filled, or CANT_TELL when capping or recorded CI, FR or RW intervals
 * make the answer uncertain.
 */
package com.calnera.bookmap.pipper.postexit;

import java.util.Arrays;

/**
 * Post-exit level profile: a builder that records it, its compact text form,
 * and a decision whether a set of thresholds would have stopped along it.
 */
public final class StopRules {

    /**
     * First field of the text form; parse rejects any other value.
     */
    public static final String PREFIX = "L1";
    /**
     * Cap on stored levels, the growth limit of the builder's arrays, and the most level entries
     * parse accepts.
     */
    public static final int MAX_ENTRIES = 2000;
    /**
     * Capacity of the interval arrays; further intervals are dropped, and parse rejects more than
     * this many.
     */
    public static final int MAX_STOPS = 64;

    /** A backward clock jump of at least this many ms resyncs the clock and
     *  books a zero-length RW interval at the current instant. */
    public static final long REWIND_TOLERANCE_MS = 5000;

    /**
     * Interval kind tags written into the text form; parse accepts only these three.
     */
    static final String KIND_CI = "CI";
    static final String KIND_FR = "FR";
    static final String KIND_RW = "RW";

    private StopRules() {}

    /** A recorded or parsed post-exit level profile. */
    public static final class StopPlan {
        /**
         * False for a plan from disabled; such a plan has empty arrays and decide answers
         * CANT_TELL for it.
         */
        private final boolean enabled;
        private final boolean forward;
        /** recording anchor price. */
        private final double baseValue;
        /**
         * Price size of one level step; levels are counts of these from the anchor.
         */
        private final double stepValue;
        /**
         * Start instant of recording; the text form stores the other times relative to it or to
         * the previous level.
         */
        private final long origin;
        private final int[] levels;          // running maxima (profit side)
        private final long[] levelTimes;
        private final int[] floors;          // overall minimum when the level was reached
        private final int[] ceilings;        // lowest level seen while this level was the maximum
        private final long[] levelEnds;      // instant of that lowest level
        /**
         * Level of the exit price, which decide reports as the EXIT position; the markExtra count
         * is held in pauses instead.
         */
        private final int extra;
        private final long finish;
        /**
         * Lowest level of the last maximum's run before the exit sample was added; decide compares
         * it with the stop position to tell AT_EXIT from STOPPED.
         */
        private final int limit;             // MAX_VALUE = no limit
        private final long[] stopStarts;
        private final long[] stopEnds;
        private final String[] stopKinds;    // CI, FR or RW
        private final boolean kept;          // entry cap reached while recording
        /**
         * Count of markExtra calls while recording, written as A followed by the count in code().
         */
        private final int pauses;
        private final boolean trailing;      // a timestamp was missing or the anchor time came from the first sample
        private final DeltaSeriesBuilder.DeltaSeries snapshot;

        /**
         * Stores the arrays as given; the builder passes fresh copies and parse passes arrays it
         * built itself.
         */
        StopPlan(boolean enabled, boolean forward, double baseValue, double stepValue, long origin,
                 int[] levels, long[] levelTimes, int[] floors, int[] ceilings, long[] levelEnds,
                 int extra, long finish, int limit, long[] stopStarts, long[] stopEnds,
                 String[] stopKinds, boolean kept, int pauses, boolean trailing,
                 DeltaSeriesBuilder.DeltaSeries snapshot) {
            this.enabled = enabled;
            this.forward = forward;
            this.baseValue = baseValue;
            this.stepValue = stepValue;
            this.origin = origin;
            this.levels = levels;
            this.levelTimes = levelTimes;
            this.floors = floors;
            this.ceilings = ceilings;
            this.levelEnds = levelEnds;
            this.extra = extra;
            this.finish = finish;
            this.limit = limit;
            this.stopStarts = stopStarts;
            this.stopEnds = stopEnds;
            this.stopKinds = stopKinds;
            this.kept = kept;
            this.pauses = pauses;
            this.trailing = trailing;
            this.snapshot = snapshot;
        }

        /**
         * Plan for a recording with an unusable step or base: empty arrays, finish equal to origin
         * and no limit.
         */
        static StopPlan disabled(boolean forward, double baseValue, double stepValue, long origin) {
            return new StopPlan(false, forward, baseValue, stepValue, origin,
                    new int[0], new long[0], new int[0], new int[0], new long[0],
                    0, origin, Integer.MAX_VALUE, new long[0], new long[0], new String[0], false, 0, false, null);
        }

        public boolean isValid() {
            return enabled;
        }

        public int levelAt(int i) {
            return levels[i];
        }

        public boolean isForward() {
            return forward;
        }

        public long levelTimeAt(int i) {
            return levelTimes[i];
        }

        public double getBaseValue() {
            return baseValue;
        }

        public int floorAt(int i) {
            return floors[i];
        }

        public double getStepValue() {
            return stepValue;
        }

        public int ceilingAt(int i) {
            return ceilings[i];
        }

        public int levelCount() {
            return levels.length;
        }

        public long levelEndAt(int i) {
            return levelEnds[i];
        }

        public int getExtra() {
            return extra;
        }

        public long getFinish() {
            return finish;
        }

        public long getOrigin() {
            return origin;
        }

        public int stopCount() {
            return stopStarts.length;
        }

        public int getPauses() {
            return pauses;
        }

        public boolean isKept() {
            return kept;
        }

        public boolean isTrailing() {
            return trailing;
        }

        public DeltaSeriesBuilder.DeltaSeries getSnapshot() {
            return snapshot;
        }

        /**
         * Compact status: N when disabled, else C with no intervals or G plus the interval count,
         * then K if capped, A plus the pause count if any, and T if trailing; two intervals, three
         * pauses and trailing give G2A3T.
         */
        public String code() {
            if (!enabled) {
                return "N";
            }
            String fragmentText = stopStarts.length == 0 ? "C" : "G" + stopStarts.length;
            return fragmentText + (kept ? "K" : "") + (pauses > 0 ? "A" + pauses : "") + (trailing ? "T" : "");
        }

        public String serialize() {
            // Sections are prefix, L or S, base, step, code, origin, the exit triple, the level
            // entries and the intervals, joined by a bar, so parse expects exactly nine parts.
            StringBuilder builder = new StringBuilder(64 + 24 * levels.length);
            builder.append(PREFIX).append('|').append(forward ? 'L' : 'S').append('|')
                    .append(baseValue).append('|').append(stepValue).append('|').append(code())
                    .append('|').append(origin).append('|');
            if (!enabled) {
                // The fixed tail fills the last three sections so a disabled plan still has nine
                // parts.
                return builder.append("0,0,-|-|-").toString();
            }
            // Exit triple: finish as an offset from origin, the exit level, and the limit or a
            // dash for none.
            builder.append(finish - origin).append(',').append(extra).append(',');
            if (limit == Integer.MAX_VALUE) {
                builder.append('-');
            } else {
                builder.append(limit);
            }
            builder.append('|');
            for (int i = 0; i < levels.length; i++) {
                if (i > 0) {
                    builder.append(';');
                }
                // Each entry holds the time since the previous level (the first since origin), the
                // level, floor, ceiling, and the floor instant as an offset from the level time;
                // with origin 1000 and levels at 1000 and 1300 the time fields read 0 and 300.
                builder.append(levelTimes[i] - (i == 0 ? origin : levelTimes[i - 1])).append(',')
                        .append(levels[i]).append(',').append(floors[i]).append(',')
                        .append(ceilings[i]).append(',').append(levelEnds[i] - levelTimes[i]);
            }
            builder.append('|');
            if (stopStarts.length == 0) {
                // A dash marks an empty interval list, which parse maps back to zero intervals.
                builder.append('-');
            }
            for (int i = 0; i < stopStarts.length; i++) {
                if (i > 0) {
                    builder.append(';');
                }
                // Start and end are offsets from origin; the fourth field is F for CI and a dash
                // otherwise, which parse enforces only through its round-trip check.
                builder.append(stopStarts[i] - origin).append(',').append(stopEnds[i] - origin)
                        .append(',').append(stopKinds[i]).append(',')
                        .append(KIND_CI.equals(stopKinds[i]) ? 'F' : '-');
            }
            return builder.toString();
        }
    }

    /** Thresholds of one grid point. */
    public static final class Thresholds {
        /**
         * Level at or above which the stop moves to the anchor level 0; negative = off.
         */
        public final int startAt;
        /**
         * Distance the stop trails behind the level; negative = off.
         */
        public final int delay;
        /** Negative = off. Not part of the start/delay pair. */
        public final int slack;

        private Thresholds(int startAt, int delay, int slack) {
            this.startAt = startAt;
            this.delay = delay;
            this.slack = slack;
        }

        public static Thresholds of(int startAt, int delay, int slack) {
            return new Thresholds(startAt, delay, slack);
        }

        public boolean isActive() {
            return startAt >= 0 || delay >= 0 || slack >= 0;
        }

        /**
         * Highest stop position implied by the active thresholds at the given
         * level, or Integer.MIN_VALUE when none of them applies.
         */
        public int deficitAt(int elapsed) {
            // The largest applicable position wins: with startAt 5, delay 3 and slack 10, level 4
            // gives max(-10, 1) = 1 and level 6 gives max(-10, 0, 3) = 3, while all three off
            // gives MIN_VALUE.
            int deficit = Integer.MIN_VALUE;
            if (slack >= 0) {
                deficit = Math.max(deficit, -slack);
            }
            if (startAt >= 0 && elapsed >= startAt) {
                deficit = Math.max(deficit, 0);
            }
            if (delay >= 0) {
                deficit = Math.max(deficit, elapsed - delay);
            }
            return deficit;
        }
    }

    /**
     * Records price samples after an exit and builds a {@link StopPlan}:
     * every new maximum level with its time, the lowest level seen while it
     * was the maximum, and the CI/FR/RW intervals seen on the way.
     */
    public static final class PlanBuilder {
        /**
         * Parallel arrays indexed by level number and grown together by grow; index 0 is the
         * anchor, builder ceilings holds the overall minimum before a level was reached and
         * builder floors the lowest level while it was the maximum.
         */
        private int[] levels = new int[64];
        private int[] ceilings = new int[64];
        private int[] floors = new int[64];
        private long[] levelTimes = new long[64];
        /**
         * Instant at which each level's floor was last lowered, or the level time if it never was.
         */
        private long[] floorTimes = new long[64];
        private int levelCount;
        private boolean forward;
        private double baseValue;
        private double stepValue;
        /**
         * Anchor price in step units, subtracted in toIndex so that the anchor is level 0.
         */
        private long originIndex;
        private boolean started;
        private boolean valid;
        /** True once MAX_ENTRIES levels are stored; later maxima are no longer recorded. */
        private boolean capped;
        /** Set when a sample had no timestamp or the anchor time was taken
         *  from the first sample. */
        private boolean unbounded;
        private int extraCount;
        /**
         * Anchor instant; stays 0 until a positive timestamp arrives when no anchor time was
         * given.
         */
        private long startTime;
        private long lastTime;                       // last raw timestamp
        /**
         * Advances only by forward deltas of the raw timestamps, so stored times never decrease.
         */
        private long currentTime;                    // monotonic clock
        private final long[] intervalStarts = new long[64];
        private final long[] intervalEnds = new long[64];
        private final String[] intervalKinds = new String[64];
        private int intervalCount;
        /**
         * Index of the interval whose end is not yet set, or -1 when none is open; that end stays
         * Long.MIN_VALUE until closed.
         */
        private int openInterval = -1;
        /** Null unless snapshots were requested and the step is valid. */
        private DeltaSeriesBuilder snapshotRecorder;

        /**
         * Resets all per-recording state so one builder can be reused; the level arrays are kept
         * and overwritten.
         */
        public void start(boolean forward, double baseValue, double stepValue, long anchorTime,
                          boolean recordSnapshots) {
            this.started = true;
            this.forward = forward;
            this.baseValue = baseValue;
            this.stepValue = stepValue;
            // An invalid step or base leaves the builder started but ignoring samples, and finish
            // then returns a disabled plan.
            this.valid = stepValue > 0 && Double.isFinite(stepValue) && Double.isFinite(baseValue);
            this.originIndex = valid ? Math.round(baseValue / stepValue) : 0;
            this.capped = false;
            // A missing anchor time (zero or negative) marks the plan trailing from the start.
            this.unbounded = anchorTime <= 0;
            this.extraCount = 0;
            this.intervalCount = 0;
            this.openInterval = -1;
            this.startTime = Math.max(0, anchorTime);
            this.lastTime = startTime;
            this.currentTime = startTime;
            // The anchor is always level 0, so every enabled plan has at least one level and every
            // later maximum is positive.
            this.levelCount = 1;
            levels[0] = 0;                // the recording anchor itself
            ceilings[0] = 0;
            floors[0] = 0;
            levelTimes[0] = startTime;
            floorTimes[0] = startTime;
            this.minLevel = 0;
            this.snapshotRecorder = recordSnapshots && valid ? new DeltaSeriesBuilder(startTime) : null;
        }

        public boolean isStarted() {
            return started;
        }

        /** Adds a price sample; ignored before start, with an invalid step
         *  or a non-finite price. */
        public void record(double price, long tsMs) {
            if (!started || !valid || !Double.isFinite(price)) {
                return;
            }
            // The clock advances first, then any open CI or FR interval ends at this sample's
            // time, so such an interval spans from its event to the next sample.
            long time = advance(tsMs);
            closeInterval(time);
            int level = toIndex(price);
            addLevel(level, time);
            if (snapshotRecorder != null) {
                snapshotRecorder.append(level, time);
            }
        }

        /**
         * Counts events while started, even with an invalid step; the count becomes the plan's
         * pauses.
         */
        public void markExtra() {
            if (started) {
                extraCount++;
            }
        }

        /**
         * Opens a CI interval at the advanced clock time; nothing is recorded while another
         * interval is open or the interval store is full.
         */
        public void openCiInterval(long eventTimeMs) {
            if (started && valid) {
                openInterval(advance(eventTimeMs), KIND_CI);
            }
        }

        /**
         * Same as the CI opener, with kind FR.
         */
        public void openFrInterval(long eventTimeMs) {
            if (started && valid) {
                openInterval(advance(eventTimeMs), KIND_FR);
            }
        }

        /** Closes the profile at the exit price; null if not started. */
        public StopPlan finish(double exitPrice, long tsMs) {
            if (!started) {
                return null;
            }
            // Cleared first so later record or finish calls are ignored until start runs again.
            started = false;
            if (!valid) {
                return StopPlan.disabled(forward, baseValue, stepValue, startTime);
            }
            long time = advance(tsMs);
            closeInterval(time);
            // A non-finite exit price falls back to the lowest level seen.
            int exit = Double.isFinite(exitPrice) ? toIndex(exitPrice) : minLevel;
            // floor of the last level, unless the exit is a new maximum or the cap was reached
            int limit = capped ? Integer.MAX_VALUE
                    : (exit <= levels[levelCount - 1] ? floors[levelCount - 1] : Integer.MAX_VALUE);
            // The limit was taken before this call because adding the exit may lower the last
            // floor: a last run bottoming at 3 with the exit at 1 keeps limit 3 while the stored
            // low becomes 1, which decide reads as a stop at the exit.
            addLevel(exit, time);
            if (snapshotRecorder != null) {
                snapshotRecorder.append(exit, time);
            }
            DeltaSeriesBuilder.DeltaSeries snapshot = snapshotRecorder == null ? null
                    : snapshotRecorder.build();
            snapshotRecorder = null;
            // Copies cut to the used length, so the plan shares no array with the builder, whose
            // arrays the next start overwrites.
            long[] sStarts = Arrays.copyOf(intervalStarts, intervalCount);
            long[] sEnds = Arrays.copyOf(intervalEnds, intervalCount);
            // intervals still open end at their start
            for (int i = 0; i < intervalCount; i++) {
              // Clamps any end still before its start, such as the Long.MIN_VALUE placeholder.
              if (sEnds[i] < sStarts[i]) {
                sEnds[i] = sStarts[i];
              }
            }
            // Argument order maps builder ceilings to the plan's floors, builder floors to its
            // ceilings, floorTimes to levelEnds, the exit level to extra and extraCount to pauses.
            return new StopPlan(true, forward, baseValue, stepValue, startTime,
                    Arrays.copyOf(levels, levelCount), Arrays.copyOf(levelTimes, levelCount),
                    Arrays.copyOf(ceilings, levelCount), Arrays.copyOf(floors, levelCount),
                    Arrays.copyOf(floorTimes, levelCount), exit, time, limit,
                    sStarts, sEnds, Arrays.copyOf(intervalKinds, intervalCount), capped,
                    extraCount, this.unbounded, snapshot);
        }

        /**
         * Abandons the recording without building a plan; the next start resets the rest.
         */
        public void cancel() {
            started = false;
            snapshotRecorder = null;
        }

        /**
         * Reset to 0 by start; becomes each new level's builder ceiling and the exit fallback in
         * finish.
         */
        private int minLevel;   // lowest level seen so far

        /** Level index of a price: steps from the anchor, negated for short. */
        private int toIndex(double price) {
            // With step 0.25 and base 100.0, originIndex is 400; a short price of 99.5 rounds to
            // 398 and gives level 2, while a long one gives -2.
            long code = Math.round(price / stepValue);
            return (int) ((forward ? 1 : -1) * (code - originIndex));
        }

        private long advance(long tsMs) {
            // A sample without a timestamp reuses the current clock but marks the plan trailing.
            if (tsMs <= 0) {                         // no timestamp
                unbounded = true;
                return currentTime;
            }
            // The first positive timestamp becomes the anchor and restamps the times already
            // stored, which were taken at 0.
            if (startTime <= 0) {                    // no anchor time: take the first timestamp
                startTime = tsMs;
                lastTime = tsMs;
                currentTime = tsMs;
                Arrays.fill(levelTimes, 0, levelCount, tsMs);
                Arrays.fill(floorTimes, 0, levelCount, tsMs);
                unbounded = true;
                return tsMs;
            }
            // With lastTime 10000, a sample at 7000 is ignored, while one at 4000 books RW at the
            // unchanged clock and resyncs lastTime, so a following 4500 moves the clock 500 ms
            // forward.
            long delta = tsMs - lastTime;
            if (delta >= 0) {
                lastTime = tsMs;
                currentTime += delta;
            } else if (delta <= -REWIND_TOLERANCE_MS) {
                lastTime = tsMs;
                // The RW entry has zero length and leaves openInterval alone, so it neither closes
                // nor blocks a CI or FR interval.
                addInterval(currentTime, currentTime, KIND_RW);
            }
            // smaller backward steps are ignored
            return currentTime;
        }

        private void addLevel(int level, long time) {
            // Once capped, floors stop updating, so later lows reach only minLevel and through it
            // the exit fallback.
            if (capped) {
                // past the cap only the running minimum keeps refreshing
                if (level < minLevel) {
                    minLevel = level;
                }
                return;
            }
            // Only a strict new maximum starts a level; a sample equal to the maximum changes no
            // level array.
            if (level > levels[levelCount - 1]) {
                if (levelCount == MAX_ENTRIES) {
                    // cap reached: no further maxima are stored
                    capped = true;
                    if (level < minLevel) {
                        minLevel = level;
                    }
                    return;
                }
                if (levelCount == levels.length) {
                    grow();
                }
                levels[levelCount] = level;
                levelTimes[levelCount] = time;
                // lowest level seen before this maximum
                ceilings[levelCount] = minLevel;
                // the floor of a new level starts at the level itself
                floors[levelCount] = level;
                floorTimes[levelCount] = time;
                levelCount++;
            } else if (level < floors[levelCount - 1]) {
                // a lower sample lowers the floor of the current level
                floors[levelCount - 1] = level;
                floorTimes[levelCount - 1] = time;
            }
            if (level < minLevel) {
                minLevel = level;
            }
        }

        private void grow() {
            // Doubles up to MAX_ENTRIES: 64, 128 and so on to 1024, then 2000; addLevel caps
            // before levelCount would pass it.
            int grown = Math.min(MAX_ENTRIES, levels.length * 2);
            levels = Arrays.copyOf(levels, grown);
            ceilings = Arrays.copyOf(ceilings, grown);
            floors = Arrays.copyOf(floors, grown);
            levelTimes = Arrays.copyOf(levelTimes, grown);
            floorTimes = Arrays.copyOf(floorTimes, grown);
        }

        private void openInterval(long time, String kind) {
            // only one interval may be open at a time
            if (openInterval >= 0) {
                return;
            }
            // Long.MIN_VALUE marks the end as unset; when the store is full the -1 index leaves no
            // interval open.
            int index = addInterval(time, Long.MIN_VALUE, kind);
            openInterval = index;
        }

        /**
         * Runs on every sample and at finish, ending the open interval there.
         */
        private void closeInterval(long time) {
            if (openInterval >= 0) {
                intervalEnds[openInterval] = time;
                openInterval = -1;
            }
        }

        /** Returns the index, or -1 when MAX_STOPS intervals are already stored. */
        private int addInterval(long start, long end, String kind) {
            if (intervalCount >= MAX_STOPS) {
                return -1;
            }
            intervalStarts[intervalCount] = start;
            intervalEnds[intervalCount] = end;
            intervalKinds[intervalCount] = kind;
            return intervalCount++;
        }
    }

    /** Outcome of {@link #decide} and the position it applies to. */
    public static final class Decision {
        public final Outcome outcome;
        public final int position;

        public Decision(Outcome outcome, int position) {
            this.outcome = outcome;
            this.position = position;
        }

        /**
         * STOPPED means a recorded low crossed the stop, AT_EXIT that only the exit sample did,
         * EXIT that no stop filled and the position is the exit level, CANT_TELL that the record
         * cannot decide.
         */
        public enum Outcome { STOPPED, AT_EXIT, EXIT, CANT_TELL }

        @Override
        public String toString() {
            return outcome + " " + position;
        }
    }

    /**
     * One immutable answer shared by every uncertain case.
     */
    private static final Decision UNKNOWN = new Decision(Decision.Outcome.CANT_TELL, 0);

    /** Parses the text form written by {@link StopPlan#serialize()}; null if it is malformed. */
    public static StopPlan parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The -1 limit keeps trailing empty parts, so the nine-part check also rejects missing
            // sections.
            String[] parts = text.split("\\|", -1);
            if (parts.length == 9 && PREFIX.equals(parts[0]) && ("L".equals(parts[1]) || "S".equals(parts[1]))) {
                boolean forward = "L".equals(parts[1]);
                double baseValue = Double.parseDouble(parts[2]);
                double stepValue = Double.parseDouble(parts[3]);
                String code = parts[4];
                long origin = Long.parseLong(parts[5]);
                // A disabled plan is rebuilt from the first six parts with no round-trip check.
                if ("N".equals(code)) {
                    return StopPlan.disabled(forward, baseValue, stepValue, origin);
                }
                String[] exitFields = parts[6].split(",", -1);
                if (exitFields.length != 3) {
                    return null;
                }
                // Relative times are added back to origin.
                long finish = origin + Long.parseLong(exitFields[0]);
                int extra = Integer.parseInt(exitFields[1]);
                int limit = "-".equals(exitFields[2]) ? Integer.MAX_VALUE : Integer.parseInt(exitFields[2]);
                String[] entries = parts[7].split(";", -1);
                // One to MAX_ENTRIES entries; an empty section splits into one empty entry and
                // then fails the five-field check.
                if (entries.length >= 1 && entries.length <= MAX_ENTRIES) {
                    int count = entries.length;
                    int[] levels = new int[count];
                    int[] floors = new int[count];
                    int[] ceilings = new int[count];
                    long[] levelTimes = new long[count];
                    long[] levelEnds = new long[count];
                    long previousTime = origin;
                    for (int i = 0; i < count; i++) {
                        String[] fields = entries[i].split(",", -1);
                        if (fields.length != 5) {
                            return null;
                        }
                        long step = Long.parseLong(fields[0]);
                        // Negative steps are rejected, so parsed level times never decrease.
                        if (step < 0L) {
                            return null;
                        }
                        levelTimes[i] = previousTime + step;
                        previousTime = levelTimes[i];
                        levels[i] = Integer.parseInt(fields[1]);
                        floors[i] = Integer.parseInt(fields[2]);
                        ceilings[i] = Integer.parseInt(fields[3]);
                        levelEnds[i] = levelTimes[i] + Long.parseLong(fields[4]);
                    }
                    // A dash means no intervals; each interval's fourth field is not read here and
                    // is checked only by the round trip.
                    String[] stops = "-".equals(parts[8]) ? new String[0] : parts[8].split(";", -1);
                    if (stops.length > MAX_STOPS) {
                        return null;
                    }
                    long[] stopStarts = new long[stops.length];
                    long[] stopEnds = new long[stops.length];
                    String[] stopKinds = new String[stops.length];
                    for (int i = 0; i < stops.length; i++) {
                        String[] fields = stops[i].split(",", -1);
                        if (fields.length != 4 || !KIND_CI.equals(fields[2]) && !KIND_FR.equals(fields[2])
                                && !KIND_RW.equals(fields[2])) {
                            return null;
                        }
                        stopStarts[i] = origin + Long.parseLong(fields[0]);
                        stopEnds[i] = origin + Long.parseLong(fields[1]);
                        stopKinds[i] = fields[2];
                    }
                    // Flags and pause count come back from the code text; the round trip rejects a
                    // code that disagrees with the parsed data.
                    boolean kept = code.contains("K");
                    boolean trailing = code.contains("T");
                    int pauses = 0;
                    int pauseIndex = code.indexOf('A');
                    if (pauseIndex >= 0) {
                        int end;
                        for (end = pauseIndex + 1; end < code.length() && Character.isDigit(code.charAt(end)); end++) {}
                        // A bare A with no digits makes parseInt fail, and the catch turns that
                        // into null.
                        pauses = Integer.parseInt(code.substring(pauseIndex + 1, end));
                    }
                    // The rebuilt plan has no snapshot; any difference on reserializing, such as
                    // other number formatting or a wrong code, rejects the text.
                    StopPlan plan = new StopPlan(true, forward, baseValue, stepValue, origin, levels, levelTimes,
                            floors, ceilings, levelEnds, extra, finish, limit, stopStarts, stopEnds, stopKinds,
                            kept, pauses, trailing, null);
                    // only the canonical text form is accepted
                    return plan.serialize().equals(text) ? plan : null;
                }
                return null;
            }
            return null;
        } catch (RuntimeException e) {
            // Number format, index and similar runtime errors from malformed fields all yield
            // null.
            return null;
        }
    }

    /**
     * Levels are tried from the anchor up and the first whose run fell to its stop position
     * decides; with delay 2, levels 0, 3, 5 and plan ceilings 0, 2, 2, only level 5 hits, at
     * position 3, giving AT_EXIT when uncapped with limit above 3 and no interval started by
     * finish.
     */
    public static Decision decide(StopPlan plan, Thresholds t) {
        if (plan == null || !plan.enabled) {
            return UNKNOWN;
        }
        int last = plan.levels.length - 1;
        for (int i = 0; i <= last; i++) {
            // Thresholds are evaluated at the level itself, giving the stop position while that
            // level was the maximum.
            int deficit = t.deficitAt(plan.levels[i]);
            if (deficit == Integer.MIN_VALUE) {
                continue;
            }
            if (plan.ceilings[i] <= deficit) {
                // On the last level a limit above the position means only the exit sample crossed
                // it.
                if (i == last && !plan.kept && plan.limit > deficit) {
                    // the exit stayed above the stop position on the last level
                    if (reached(plan, plan.finish)) {
                        return UNKNOWN;
                    }
                    return new Decision(Decision.Outcome.AT_EXIT, deficit);
                }
                // an interval starting no later than the floor instant makes the stop uncertain
                if (reached(plan, plan.levelEnds[i])) {
                    return UNKNOWN;
                }
                return new Decision(Decision.Outcome.STOPPED, deficit);
            }
        }
        // No stop filled, but capping or any interval leaves the path incomplete.
        if (plan.kept || plan.stopStarts.length > 0) {
            return UNKNOWN;
        }
        // The position is the exit level.
        return new Decision(Decision.Outcome.EXIT, plan.extra);
    }

    /** True if any recorded interval starts at or before the instant. */
    private static boolean reached(StopPlan p, long instant) {
        // Every interval counts, whatever its kind or end.
        for (long start : p.stopStarts) {
            if (start <= instant) {
                return true;
            }
        }
        return false;
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("unused");
    }
}
