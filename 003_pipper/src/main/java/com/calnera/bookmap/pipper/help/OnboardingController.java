/*
 * Runs a guided tour as a sequence of numbered stages, moving through them on next, back,
 * previous, finish and skip. Each built stage and each terminal state is reported to a listener.
 * Stages come from StageBuilder through the host; ids that do not build are skipped in the
 * direction of travel, and a DemoPlanState puts up or clears demonstration content for each stage
 * entered. start must be called first, and navigation acts only while the state is IN_PROGRESS.
 * Skip and finish paths restore the workspace snapshot through WorkspaceRestorer, as fail also
 * attempts, and an exception thrown inside a guarded operation ends the tour through fail.
 */
package com.calnera.bookmap.pipper.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Onboarding tour lifecycle.
 *
 * <p>{@link GuideHost} supplies availability, stage construction inputs and settings hooks, while the
 * controller owns tour state, workspace restoration, temporary demo content, and reports stages and
 * terminal states to its {@link Listener}.</p>
 */
public final class OnboardingController {

    public enum TourState {
        NEVER_STARTED,
        IN_PROGRESS,
        FINISHED,
        SKIPPED,
        CLOSED_UNEXPECTEDLY
    }

    public interface Listener {
        void onStage(GuideStage stage);

        void onState(TourState state);

        void onError(Throwable failure);

        default void onFinish() {
        }
    }

    private final GuideHost host;
    /**
     * Null for the full introduction; otherwise its stage id list replaces the intro order, and
     * reaching id 17 ends the lesson.
     */
    private final LessonCatalog.Lesson script;
    private final WorkspaceRestorer progress;
    private final DemoPlanState demo = new DemoPlanState();

    private WorkspaceState snapshot;
    private Listener listener;
    private TourState state = TourState.NEVER_STARTED;
    private int stage = 1;
    /**
     * Stage to return to when back is pressed on the exit stage 18; finish sets it before entering
     * 18.
     */
    private int resumeStage = 1;
    /**
     * Furthest stage reached. An incomplete tour saves it to the host through setStage on skip or
     * failure. While on stage 18, the resume stage counts instead of 18.
     */
    private int highestStage = 1;
    /**
     * Passed to every restore call. It is set for a complete-restore snapshot, when a
     * demonstration goes up, or when a completable stage is entered, and nothing shown here clears
     * it.
     */
    private boolean demoActive;
    /**
     * True for a scripted lesson, for a licensed host, or once the intro passes stage 10; a
     * complete tour finishes on finish instead of offering the exit stage.
     */
    private boolean complete;

    public OnboardingController(GuideHost host) {
        this(host, null);
    }

    /** Runs the full tour (lessonId null) or a single named lesson. */
    public OnboardingController(GuideHost host, String lessonId) {
        if (host == null) throw new IllegalArgumentException("host");
        this.host = host;
        this.script = lessonId == null ? null : LessonCatalog.findLesson(lessonId);
        this.progress = new WorkspaceRestorer(host);
    }

    /** Starts the tour from the given workspace snapshot. */
    public void start(WorkspaceState snapshot, Listener listener) {
        // A controller runs one tour only; later calls are ignored.
        if (state != TourState.NEVER_STARTED) return;
        if (snapshot == null || listener == null) {
            throw new IllegalArgumentException("snapshot/listener");
        }
        this.snapshot = snapshot;
        this.listener = listener;
        this.complete = script != null || host.isLicensed();
        state = TourState.IN_PROGRESS;
        host.setGuideVisible(true);
        if (snapshot.isCompleteRestore()) {
            demoActive = true;
            host.setCompact(true);
        }
        try {
            progress.attachTabs();
            int firstStage;
            if (script != null) {
                firstStage = script.getStageIds().get(0);
            } else {
                // An unscripted, incomplete tour starts at the stage whose id equals the host's
                // trade count if that id is in the tour order, otherwise at 1. Example: a count of
                // 4 with stage 4 in the order starts there; a count of 42 starts at 1.
                firstStage = complete ? 1 : validStage(host.getTradeCount());
            }
            highestStage = firstStage;
            enterStage(firstStage, 1);
        } catch (Throwable t) {
            // The listener is already assigned by now, so fail can report both the error and the
            // closed state.
            fail(t);
        }
    }

    public void next() {
        runGuarded(() -> {
            if (!isInProgress()) return;
            if (script != null) {
                enterStage(offsetStage(stage, 1), 1);
                return;
            }
            // Intro exits: 10 ends the introduction and moves to 17, 17 and 19 finish the tour,
            // and 18 confirms leaving it as skipped.
            switch (stage) {
                case 10:
                    completeIntro();
                    break;
                case 17:
                    finishTour();
                    break;
                case 18:
                    skipTour();
                    break;
                case 19:
                    finishTour();
                    break;
                default:
                    enterStage(offsetStage(stage, 1), 1);
                    break;
            }
        });
    }

    public void back() {
        runGuarded(() -> {
            if (!isInProgress()) return;
            // Back from stage 1 leaves the tour through finish, from 17 it runs confirm, and from
            // 18 it returns to the stage the user was on before choosing to leave.
            switch (stage) {
                case 1:
                    finish();
                    break;
                case 17:
                    confirm();
                    break;
                case 18:
                    enterStage(resumeStage, 1);
                    break;
                default:
                    previous();
                    break;
            }
        });
    }


    /**
     * Steps the tour backward by one available stage. Unlike {@link #back()}, which leaves the tour
     * from stage 1, this does nothing on stage 1 and on the closing stages.
     */
    public void previous() {
        runGuarded(() -> {
            if (!isInProgress()) return;
            if (script != null) {
                // Walks earlier script ids until one builds for this host; if none does, the stage
                // stays as it is.
                int idx = script.getStageIds().indexOf(stage);
                for (int i = idx - 1; i >= 0; i--) {
                    int candidate = script.getStageIds().get(i);
                    if (StageBuilder.buildStage(candidate, host) != null) {
                        enterStage(candidate, -1);
                        return;
                    }
                }
                return;
            }
            if (stage == 1) {
                return;
            }
            switch (stage) {
                case 17:
                case 19:
                    return;
                case 18:
                    return;
                default:
                    enterStage(offsetStage(stage, -1), -1);
                    break;
            }
        });
    }

    public void confirm() {
        runGuarded(() -> {
            if (!isInProgress()) return;
            // Only signals the listener; the state stays IN_PROGRESS.
            if (stage == 17 && TourStages.hasExtraStages()) {
                listener.onFinish();
            }
        });
    }

    public void finish() {
        runGuarded(() -> {
            if (!isInProgress()) return;
            // Three outcomes are possible. A complete tour restores and finishes. An incomplete
            // tour without demonstration content restores, saves progress and counts as skipped.
            // Otherwise the current stage is remembered and the exit stage 18 is shown.
            if (complete) {
                progress.restore(snapshot, demoActive);
                setState(TourState.FINISHED);
                return;
            }
            if (!demoActive) {
                progress.restore(snapshot, false);
                host.setStage(highestStage);
                setState(TourState.SKIPPED);
                return;
            }
            resumeStage = stage;
            enterStage(18, 1);
        });
    }

    public void skip() {
        runGuarded(() -> {
            if (!isInProgress()) return;
            progress.restore(snapshot, demoActive);
            if (!complete) {
                host.setStage(highestStage);
            }
            setState(TourState.SKIPPED);
        });
    }

    public void fail(Throwable error) {
        // fail is the recovery path itself, so it is not wrapped in runGuarded; once the state has
        // left IN_PROGRESS, further calls do nothing.
        if (!isInProgress()) return;
        Throwable terminal = error;
        // Each recovery step runs even if the one before failed. Later failures are attached as
        // suppressed to the original error, or become the reported error when none was passed.
        try {
            progress.restore(snapshot, demoActive);
        } catch (Throwable restoreFailure) {
            if (terminal == null) terminal = restoreFailure;
            else if (terminal != restoreFailure) terminal.addSuppressed(restoreFailure);
        }
        if (!complete) {
            try {
                host.setStage(highestStage);
            } catch (Throwable progressFailure) {
                if (terminal == null) terminal = progressFailure;
                else if (terminal != progressFailure) terminal.addSuppressed(progressFailure);
            }
        }
        // The state is set before the listener is told, and onError is reported before onState.
        // Listener exceptions are swallowed so that onState is still attempted.
        state = TourState.CLOSED_UNEXPECTEDLY;
        Listener l = listener;
        if (terminal != null && l != null) {
            try {
                l.onError(terminal);
            } catch (Throwable ignored) {
                // terminal recovery must continue to report state
            }
        }
        if (l != null) {
            try {
                l.onState(state);
            } catch (Throwable ignored) {
                // nothing further to surface from a failing listener
            }
        }
    }

    public TourState getState() {
        return state;
    }

    public void reapplyDemo() {
        if (!isInProgress()) return;
        if (demo.update(stage, host)) {
            demoActive = true;
        }
    }

    /** Clears the demonstration the tour put up while the help pages are shown in its place. */
    public void suspendGeneratedDemoForHelp() {
        if (!isInProgress()) return;
        // Clears only the demonstration; stage, state and demoActive are unchanged, and
        // reapplyDemo can put it back.
        demo.reset(host);
    }

    public void reenterStage() {
        runGuarded(() -> {
            if (isInProgress()) enterStage(stage, 1);
        });
    }

    public boolean hasScript() {
        return script != null;
    }

    public String getTitle() {
        return script == null ? "Quick introduction" : script.getTitle();
    }

    /** The ordered stage ids this tour walks (built from the script, or the intro chain). */
    public List<Integer> getStageIds() {
        if (script != null) {
            return script.getStageIds();
        }
        // The intro list is rebuilt on every call and returned read-only.
        List<Integer> ids = new ArrayList<>();
        for (GuideStage s : TourStages.tourOrder()) {
            ids.add(s.getId());
        }
        return Collections.unmodifiableList(ids);
    }

    public int getStage() {
        return stage;
    }

    public int getHighestStage() {
        return highestStage;
    }

    public boolean isDemoActive() {
        return demoActive;
    }

    public void pause() {
        if (isInProgress()) progress.attachTabs();
    }

    public void recordNote(String note) {
        progress.setJournalTab(note);
    }

    public boolean isTracking() {
        return progress.isRestoring();
    }

    /**
     * Returns null unless the tour is running and stageId is the current stage. Otherwise it
     * clears the demonstration and builds the stage again, throwing when it cannot be built.
     */
    GuideStage prepareStage(int stageId) {
        if (!isInProgress() || stage != stageId) return null;
        demo.reset(host);
        GuideStage built = StageBuilder.buildStage(stage, host);
        if (built == null) {
            throw new IllegalStateException("no onboarding fallback for stage " + stage);
        }
        return built;
    }

    private void completeIntro() {
        complete = true;
        // Progress is recorded before the tour moves to the closing stage 17.
        host.setProgress(highestStage);
        enterStage(17, 1);
    }

    private void skipTour() {
        progress.restore(snapshot, demoActive);
        host.setStage(highestStage);
        setState(TourState.SKIPPED);
    }

    private void finishTour() {
        progress.restore(snapshot, demoActive);
        setState(TourState.FINISHED);
    }

    private static int validStage(int requested) {
        for (GuideStage stage : TourStages.tourOrder()) {
            if (stage.getId() == requested) return requested;
        }
        return 1;
    }

    private int offsetStage(int from, int direction) {
        // In a script, stepping past either end yields 17, which enterStage treats as finishing
        // the lesson.
        if (script != null) {
            int index = script.getStageIds().indexOf(from) + direction;
            return (index >= 0 && index < script.getStageIds().size())
                    ? script.getStageIds().get(index)
                    : 17;
        }
        // In the intro order, stepping past either end returns from unchanged; an id not in the
        // order steps numerically.
        List<GuideStage> order = TourStages.tourOrder();
        for (int index = 0; index < order.size(); index++) {
            if (order.get(index).getId() != from) continue;
            int candidate = index + direction;
            if (candidate < 0 || candidate >= order.size()) return from;
            return order.get(candidate).getId();
        }
        return from + direction;
    }

    private void enterStage(int requested, int direction) {
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("direction");
        }
        GuideStage built = null;
        int target = requested;
        // Searches from the requested id in the given direction for a stage the host can build,
        // within ids 1 to 23. A scripted lesson finishes as soon as the search reaches 17.
        while (target >= 1
                && target <= 23 && built == null) {
            if (script != null && target == 17) {
                finishTour();
                return;
            }
            built = StageBuilder.buildStage(target, host);
            if (built == null) target = offsetStage(target, direction);
        }
        if (built == null) {
            throw new IllegalStateException("no available onboarding stage from " + requested);
        }

        // The demonstration is updated for the chosen stage and the stage is built again, so the
        // listener receives a build made after the update; a null rebuild keeps the first build.
        if (demo.update(target, host)) {
            demoActive = true;
        }
        GuideStage rebuilt = StageBuilder.buildStage(target, host);
        if (rebuilt != null) {
            built = rebuilt;
        }
        stage = target;
        // Example: finishing from stage 9 sets resumeStage to 9, so entering 18 records 9 rather
        // than 18 as the highest stage.
        highestStage = Math.max(highestStage,
                target == 18 ? resumeStage : target);
        if (built.isCompletable()) {
            demoActive = true;
        }
        listener.onStage(built);
    }

    private void setState(TourState value) {
        state = value;
        listener.onState(value);
    }

    private boolean isInProgress() {
        return state == TourState.IN_PROGRESS;
    }

    /**
     * Wraps navigation actions so that any exception thrown inside, including one from the
     * listener, ends the tour through fail.
     */
    private void runGuarded(Runnable operation) {
        try {
            operation.run();
        } catch (Throwable failure) {
            fail(failure);
        }
    }
}
