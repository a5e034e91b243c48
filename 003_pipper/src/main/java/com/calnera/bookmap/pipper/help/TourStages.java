/*
 * Builds a fixed registry of onboarding and lesson stages once, when the class loads. The static
 * initializer makes the core stages through createStage and takes the lesson stages from
 * LessonCatalog. It passes each one to register, which keys it by its own id in an
 * insertion-ordered map and throws on a repeated id. From that map it derives three read-only
 * views: lookup by id, every stage in registration order, and the twelve-stage tour sequence.
 * Afterwards callers only read; releaseNotes returns fixed text and hasExtraStages reports whether
 * any id from 11 to 16 is present.
 */
package com.calnera.bookmap.pipper.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static stage data for the onboarding tour and its guided lessons, keyed by
 * stage id. The tables are built once and are read-only afterwards.
 */
public final class TourStages {

    /**
     * Stage ids do not follow tour order: Find help is 10, while Chart reading (21) and Period
     * review (20) come earlier in the tour. The sequence shown to the user comes only from the
     * selectStages call at the end of the static block, so a new tour stage needs an entry there
     * as well as a free id here.
     */
    public static final int STAGE_WELCOME             = 1;
    public static final int STAGE_WORKSPACE           = 2;
    public static final int STAGE_HUD                 = 3;
    public static final int STAGE_KEY_TRIGGER         = 4;
    public static final int STAGE_FIRST_PROJECTION    = 5;
    public static final int STAGE_ADJUST_PLAN         = 6;
    public static final int STAGE_LIVE_TRADE          = 7;
    public static final int STAGE_SAVED_STATE         = 8;
    public static final int STAGE_TRADE_LOG           = 9;
    public static final int STAGE_PERIOD_REVIEW       = 20;
    public static final int STAGE_CHART_READING       = 21;
    public static final int STAGE_FIND_HELP           = 10;
    /**
     * Inclusive bounds of a block of six ids, 11 to 16, used by the lesson registration loop and
     * by hasExtraStages. No core stage below may use an id in this range, or register throws
     * during class initialization.
     */
    public static final int STAGE_GROUP_START         = 11;
    public static final int STAGE_GROUP_END           = 16;
    public static final int STAGE_COMPLETION          = 17;
    public static final int STAGE_LEAVE_CONFIRMATION  = 18;
    public static final int STAGE_LICENSE_RETAKE      = 19;

    /**
     * Read-only view of the LinkedHashMap built in the static block. A lookup goes through Integer
     * keys, so stageById boxes its int argument.
     */
    private static final Map<Integer, GuideStage> STAGES_BY_ID;
    /**
     * Snapshot of the map's values in registration order: ids 1 to 9, 21, 20, 10, 17, 18, 19, then
     * the lesson stages in the order they were fetched. Stages registered after this copy was
     * taken would not appear here.
     */
    private static final List<GuideStage> ALL_STAGES;
    /**
     * The main tour as an ordered list of twelve stages. Completion, Leave confirmation, License
     * retake and the lesson stages are registered but not in it, so callers reach those through
     * stageById or allStages.
     */
    private static final List<GuideStage> TOUR_ORDER;

    static {
        // Insertion order matters here: ALL_STAGES copies values() in this map's iteration order.
        // A plain HashMap would order the list by hash buckets instead of registration order.
        Map<Integer, GuideStage> stages = new LinkedHashMap<Integer, GuideStage>();

        // Arguments to createStage, in order: id, title, highlight, target, primary button label,
        // secondary button label, the canFinish flag, then any number of paragraphs. This stage
        // passes four paragraphs and sets canFinish to false.
        register(stages, createStage(
                STAGE_WELCOME,
                "Pipper",
                GuideStage.StageHighlight.NONE,
                GuideStage.StageTarget.NONE,
                "Start tour",
                "Skip for now",
                false,
                "Pipper helps you plan and review trades in Bookmap. It draws a plan at the price under your cursor, shows the potential risk and reward in points or dollars, and saves closed trades in a Trade Log for later review.",
                "This optional tour takes about four minutes. Leave at any time with Skip or Esc, and return through Settings > About tab whenever you want.",
                "The tour introduces the main workflow. Afterward, you can choose short guided lessons or use Settings Help to explore individual controls.",
                "Before starting, show some recent price action and move to the live edge of the chart, rather than scrolling back through history. A view of around 30 minutes is a useful starting point on many instruments. Choose the view that suits your instrument and trading style; this is a suggestion, not a requirement."));

        // Same shape as the welcome stage, with no highlight or target, four paragraphs and
        // canFinish false.
        register(stages, createStage(
                STAGE_WORKSPACE,
                "Your workspace",
                GuideStage.StageHighlight.NONE,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                false,
                "Pipper has a HUD (the trade readout and its controls), a separate readout, Settings, Trade Notes and the Trade Log. Its windows remember their size and position for the next session.",
                "You can reopen closed windows from Bookmap’s Pipper panel. It has Open Pipper settings, Open HUD readout and buttons for other windows you have enabled.",
                "Your settings, Trade Log and license are stored on this computer in the .pipper folder inside your home folder.",
                "Settings starts closed unless you choose otherwise. Open it with Open Pipper settings or your Pipper: Show HUD + settings shortcut."));

        // The HUD highlight and five paragraphs; canFinish is true from this stage on, except for
        // the saved-state stage and the three stages after Find help.
        register(stages, createStage(
                STAGE_HUD,
                "The HUD",
                GuideStage.StageHighlight.HUD,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                true,
                "The HUD: Read the direction, entry, stop, target, risk and reward of your drawn plan. R:R compares potential reward with risk; 2:1 means two units of potential reward for each unit risked. Right-click a line to choose what it displays.",
                "Top controls: Pause Sim/Replay logging pauses new practice or Replay records and turns amber. Live means real-account trades, which always log; records already started still finish. Hover tips turns Pipper’s tips on or off. Hold the pointer still briefly to show one; moving it restarts the delay.",
                "Toolbar: Use voice, Check 6, A−/A+, dollars or points, drawings, Lock in and Reset live tracking alongside the markup, screenshot and window buttons. The optional Plan and HUD lesson explains these controls.",
                "Review: While the pen is armed on a closed trade, Auto Trade Markup shows recorded facts and My Annotations holds your words. Trade note… and Custom callout… add annotations. The arrow under the pen opens the list in its own window; closing returns it to the HUD.",
                "Window controls: Min uses a compact layout. Keep on top keeps the HUD above other windows. X closes it; use the optional Pipper restore button or Pipper: Open HUD to return. Help explains the other controls and warnings."));

        // The action list is one paragraph string with embedded newline-dash breaks, not separate
        // paragraphs. Splitting it into several vararg strings would change the paragraph count
        // the stage holds.
        register(stages, createStage(
                STAGE_KEY_TRIGGER,
                "Your key is the trigger",
                GuideStage.StageHighlight.NONE,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                false,
                "To draw a plan, move the pointer to your intended entry price on the heatmap and press your Long or Short shortcut. There is no draw-plan button.",
                "First, assign your keys. Open Bookmap’s Settings > Keyboard shortcuts > Addons > Pipper. Select an action, right-click, choose Add Shortcut, press your chosen key, then choose OK. No Pipper actions have keys until you assign them.",
                "Available actions:\n- Pipper: Long projection\n- Pipper: Short projection\n- Pipper: Clear projection\n- Pipper: Show HUD + settings\n- Pipper: Open HUD\n- Pipper: Check 6 (speak status now)\n- Pipper: Flag missed trade\n- Pipper: Runners (next count)\n- Pipper: Lock or re-lock plan\n- Pipper: Set planned exit at cursor.",
                "Assign Long and Short first so you can draw a plan. Clear projection removes Pipper’s drawing; it does not close a position or cancel an order."));

        // Chart highlight with no target, three paragraphs.
        register(stages, createStage(
                STAGE_FIRST_PROJECTION,
                "Draw your first projection",
                GuideStage.StageHighlight.CHART,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                true,
                "Move the pointer to your intended entry price and press your Long or Short key. Pipper draws the plan from that price, using the stop and target distances on the Plan tab.",
                "Use your Clear key to remove the projection. You can redraw or clear the plan as often as you need; drawing a plan places no trade.",
                "Pipper draws, measures and warns. You place and manage your orders in Bookmap."));

        // Two paragraphs, each long enough to hold several topics; the paragraph, not the
        // sentence, is the unit a GuideStage receives.
        register(stages, createStage(
                STAGE_ADJUST_PLAN,
                "Adjust the plan",
                GuideStage.StageHighlight.CHART,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                true,
                "Try it now: Drag a line’s small rectangular grip up or down to adjust its price, or left or right to move the label column. Planned R:R compares the plan’s potential reward with its risk. With multiple targets, Pipper also shows the farthest target when that differs from the combined result. RN means risk-neutral: the gold guide shows a target intended to cover the remaining risk. Drag an RN target’s grip to override its position.",
                "Risk and exits: Switch between dollars and points on the strip. Pipper flags R:R below your Plan-tab minimum. With Emergency stop on, PLANNED EXIT is your reference for exiting by hand; the stop order is emergency protection. Crossing Planned exit alone does not force an F grade. Review and Trade results compare each fill with the Planned exit Pipper observed when processing it, separately from profit or loss since entry. Beating your planned exit can still mean losing money. RN is a different guide. Achieved R compares the result with recorded trade risk."));

        // HUD highlight again, five paragraphs covering an open trade, locking, ratios, tagging
        // and session tracking.
        register(stages, createStage(
                STAGE_LIVE_TRADE,
                "Following a live trade",
                GuideStage.StageHighlight.HUD,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                true,
                "An open trade: A position activates the tracking HUD even if you have not drawn a plan. This can be a real, Sim or Replay trade; it does not mean only Live account mode. Time in trade appears beside Started, hit and open. Stop and target prices come from working orders; missing orders leave those prices unknown.",
                "Lock in: Record the plan after placing your orders, or use Lock the plan automatically in Plan Setup. RUNNERS tells Pipper which contracts you intend to leave without a target order. Right-click RUNNERS to choose the count; it does not change an order.",
                "Reading the ratios: Target R:R compares reward and risk from working orders. Planned R:R uses your drawn plan. Protection and RN (risk-neutral coverage) refer to contracts still open, rather than the starting size.",
                "While trading: Tag this moment records an emotion, error or note with its time and price. Playbook opens a setup’s definition, checklist and examples. Add setup creates a setup in your list; assigning it to a trade is a separate choice.",
                "Session tracking: Pipper rebuilds its view from received fills and does not save the current tracking state. This HUD edition places no orders. Reset live tracking clears Pipper’s session tracking and closed-trade HUD history for all instruments. Saved Trade Log records remain; it does not close your actual positions or cancel orders."));

        // Neither highlight nor target, and canFinish false, like Welcome, Workspace and Key
        // trigger.
        register(stages, createStage(
                STAGE_SAVED_STATE,
                "What is saved and what is not",
                GuideStage.StageHighlight.NONE,
                GuideStage.StageTarget.NONE,
                "Next",
                "",
                false,
                "Your settings, window positions, closed Trade Log records, flagged missed trades and moved markup boxes are available next session.",
                "Not saved: The current chart projection and open-trade tracking. Closed trades remain saved in the Trade Log and can reappear on the HUD trade card with Show. You can assign the closed trade’s setup there.",
                "Write your thoughts in the trade’s Trade Log notes to keep them for later. Edits autosave; Save now saves immediately, and Retry appears if a save fails. Check the save status before treating an edit as saved.",
                "Your saved settings, trades and notes stay on this computer."));

        // First stage whose target is JOURNAL rather than NONE; the Chart reading and Period
        // review stages that follow use the same target.
        register(stages, createStage(
                STAGE_TRADE_LOG,
                "The Trade Log",
                GuideStage.StageHighlight.JOURNAL,
                GuideStage.StageTarget.JOURNAL,
                "Next",
                "",
                true,
                "The Trade Log: Open it with the notebook button or Settings > Trade Log. Its tabs are Stats, Review, Missed and Journal. Show: selects real-account Live, practice Sim and Replay records. Reload reads the saved local data again.",
                "Review a trade: Use Today or Calendar to select a trade. Its review includes Setup, checklist, Notes, Setup Quality, Trade grade, Trigger, scores, Execution errors, Emotional state, Targets and Bail reason.",
                "Saving your review: Controls save while the Trade Log is open. Notes and Bail reason save after a short pause; Save now saves immediately and Retry appears after a failure. Targets can show Pipper’s automatic reading of observed orders, or an outcome you choose yourself.",
                "Your record: Auto Trade Markup explains recorded facts; notes and callouts contain your words. Missing observations stay unknown. Export CSV… saves the chosen trade modes and Day, Week and Month records. A−/A+ changes Trade Log text size.",
                "Find more help: Settings Help explains each review field, images, notes, exports and deletion choices. Choose the Journal and review lesson for a guided introduction."));

        // Registered before Period review even though its id is higher, so both ALL_STAGES and the
        // tour list show Chart reading first.
        register(stages, createStage(
                STAGE_CHART_READING,
                "Read your charts",
                GuideStage.StageHighlight.JOURNAL,
                GuideStage.StageTarget.JOURNAL,
                "Next",
                "",
                true,
                "Open Visual Charts: Go to Trade Log > Stats > Analytics Overview > Visual Charts. Your Stats filters decide which trades appear; the tour leaves your chart and filter choices unchanged.",
                "Read a chart: Choose a chart and metric, then check its counts and missing-data notes. They show which trades contributed. A missing measurement does not count as zero.",
                "Explore further: Expand gives you a larger view. Settings Help > Trade Log > Chart analysis explains the charts, measurements and limits. The Charts lesson offers a short guided visit."));

        // Uses the JOURNAL_PERIODS highlight while keeping the JOURNAL target of the two stages
        // before it.
        register(stages, createStage(
                STAGE_PERIOD_REVIEW,
                "Plan and review a week",
                GuideStage.StageHighlight.JOURNAL_PERIODS,
                GuideStage.StageTarget.JOURNAL,
                "Next",
                "",
                true,
                "Choose a period: Open the Day, Week or Month card. Previous and Next move through that period. The tour opens Journal but does not change your period or write a plan.",
                "Set your goals: Week includes goals and a weekly risk budget; Month includes goals. Confirm goals explicitly to keep a record of their exact wording, targets and confirmation time.",
                "Follow progress: An optional numerical target lets you compare your results with your goal. The budget starts with Wins offset losses, so gains reduce the losses counted against it. Count losses only counts losses without offsetting wins. Copy summary copies the local results.",
                "Review the period: Later edits keep the earlier confirmation. Choose Met or Not met yourself and add your reflection. Your saved Day writing remains available."));

        // Last entry in TOUR_ORDER, and the only stage in that list whose primary label is Finish
        // rather than Next.
        register(stages, createStage(
                STAGE_FIND_HELP,
                "Where to find things later",
                GuideStage.StageHighlight.SETTINGS_TABS,
                GuideStage.StageTarget.SETTINGS,
                "Finish",
                "",
                true,
                "Settings Help: Use the circled information button on a settings tab. Help follows the controls in order, lists dropdown choices under each setting, and explains limits and unavailable controls without changing your choices.",
                "Settings tabs: Plan, Live, Visual, HUD, Voice, Tilt, Trade Log, Instruments, Trade Markup, Diagnostics and About. Instrument profiles also has its own Help button.",
                "Find details: Trade Markup includes Callout detail, Markup scope, Trade-stats callout, event markers, MAE (largest move against the trade) and MFE (largest move in its favor). Plan changes (N) lists recorded stop and target moves. Trade Log > Stats contains chart filters and Expand.",
                "Return anytime: About shows version, update and license status, the risk notice, Report a problem, Help Contents and Take the tour again. You can choose individual guided lessons without changing your quick-introduction progress."));
        // Not part of TOUR_ORDER; it carries a secondary action and a single paragraph.
        register(stages, createStage(
                STAGE_COMPLETION,
                "Your workspace is ready",
                GuideStage.StageHighlight.COMPLETION,
                GuideStage.StageTarget.NONE,
                "Start Using Pipper",
                "Guided lessons",
                false,
                "Start using Pipper, or choose a guided lesson to explore at your own pace."));
        // Also outside TOUR_ORDER. Its two labels are Leave tour and Keep going, with one
        // paragraph.
        register(stages, createStage(
                STAGE_LEAVE_CONFIRMATION,
                "Leave the tour?",
                GuideStage.StageHighlight.LEAVE_CONFIRMATION,
                GuideStage.StageTarget.NONE,
                "Leave tour",
                "Keep going",
                false,
                "You can return through Settings > About tab. Your windows will return to their previous arrangement. Drawings and edits you made yourself remain as you left them."));
        // Targets SETTINGS_LICENSE with the LICENSE_TAB highlight. Primary label and title are the
        // same text, and the secondary label is empty.
        register(stages, createStage(
                STAGE_LICENSE_RETAKE,
                "Take the tour again",
                GuideStage.StageHighlight.LICENSE_TAB,
                GuideStage.StageTarget.SETTINGS_LICENSE,
                "Take the tour again",
                "",
                true,
                "Open Settings > About tab and choose Take the tour again whenever you want a refresher."));
        // Stages 11-16, 22 and 23 come from the lesson catalog.
        for (int id = STAGE_GROUP_START; id <= STAGE_GROUP_END; id++) {
            // register keys each lesson stage by its own getId(), not by this loop's id. A stage
            // whose id clashes with 1-10 or 17-21 makes register throw and class initialization
            // fail. A null from stageById fails the same way, at getId().
            register(stages, LessonCatalog.stageById(id));
        }
        // Ids 22 and 23 are fetched outside the 11 to 16 loop, so hasExtraStages does not see
        // them. Like the looped stages, each is keyed by its own getId(), and a clash or a null
        // fails class initialization.
        register(stages, LessonCatalog.stageById(22));
        register(stages, LessonCatalog.stageById(23));

        // The wrapper blocks writes through STAGES_BY_ID. The backing map stays local to this
        // block, so nothing else holds a reference that could change it.
        STAGES_BY_ID = Collections.unmodifiableMap(stages);
        // A new ArrayList is taken before wrapping, so ALL_STAGES is a fixed snapshot rather than
        // a live view of values().
        ALL_STAGES = Collections.unmodifiableList(new ArrayList<GuideStage>(stages.values()));
        // Fixes the tour sequence by id. Each id here is a core stage registered above, so every
        // lookup finds a stage; a lesson stage with a clashing id would already have thrown in
        // register.
        TOUR_ORDER = selectStages(stages,
                STAGE_WELCOME,
                STAGE_WORKSPACE,
                STAGE_HUD,
                STAGE_KEY_TRIGGER,
                STAGE_FIRST_PROJECTION,
                STAGE_ADJUST_PLAN,
                STAGE_LIVE_TRADE,
                STAGE_SAVED_STATE,
                STAGE_TRADE_LOG,
                STAGE_CHART_READING,
                STAGE_PERIOD_REVIEW,
                STAGE_FIND_HELP);
    }

    /**
     * Private and empty, so the class cannot be instantiated; all state is static.
     */
    private TourStages() {
    }

    /**
     * Returns null for an id with no registered stage, for example 99. Callers must check before
     * use.
     */
    public static GuideStage stageById(int id) {
        return STAGES_BY_ID.get(Integer.valueOf(id));
    }

    /**
     * Returns the same unmodifiable list on every call; add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<GuideStage> allStages() {
        return ALL_STAGES;
    }

    /**
     * Shared unmodifiable list of twelve stages from Welcome to Find help. Its index, not the
     * stage id, is the position in the tour.
     */
    public static List<GuideStage> tourOrder() {
        return TOUR_ORDER;
    }

    /**
     * Release notes for this version: new features, a short tutorial and
     * behavior changes.
     */
    public static List<String> releaseNotes() {
        // List.of builds a new immutable three-element list on each call; it cannot be modified
        // and does not allow null elements.
        return List.of(
                "New Features: seasonal entry-time charts, holding-time scatter, cumulative-P&L underwater and recovery, streaks, and Sharpe, Sortino, Gain-to-Pain and SQN. By Emotion, Trades versus plan, Self-score review, Price reach, Size and initial risk, Self-scored plan adherence, and Lessons and reflection add recorded trade and Journal review.",
                "Tutorial: open Trade Log > Stats > Analytics > Visual Charts; choose a chart and metric, read the row facts and hover boxes, then use Expand for the same view in one shared window.",
                "Behavior Changes: a missing value is left out and never counted as zero, and a trade with no dollar amount ends a streak or restarts the drawdown line; Week of year and Month combine every year. In Ratios over time each point uses everything from the start of the chart period, not a rolling window or account-balance return. Planned exits need the recorded price order; Self-scored plan adherence names missing scores. Weekly reflection keeps the existing saved field. Measured break-even shows an exact result only when recorded prices prove it, otherwise a range or Cannot tell.");
    }

    /**
     * Whether any lesson stage with an id from 11 to 16 is registered.
     */
    public static boolean hasExtraStages() {
        // Scans ids 11, 12, up to 16 and returns at the first one present. The map is fixed after
        // class loading, so the answer is the same on every call. A lesson stage keyed outside
        // this range does not count, even when fetched by the loop.
        for (int id = STAGE_GROUP_START; id <= STAGE_GROUP_END; id++) {
            if (STAGES_BY_ID.containsKey(Integer.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thin wrapper over the GuideStage constructor. The varargs paragraphs arrive as a String
     * array, and the order of the arguments matches the constructor's.
     */
    private static GuideStage createStage(int id,
                                          String title,
                                          GuideStage.StageHighlight highlight,
                                          GuideStage.StageTarget target,
                                          String primaryAction,
                                          String secondaryAction,
                                          boolean canFinish,
                                          String... paragraphs) {
        return new GuideStage(id, title, highlight, target, primaryAction, secondaryAction,
                canFinish, paragraphs);
    }

    /**
     * put returns the value it replaced, so a non-null result means the id was already taken. The
     * map already holds the new stage at that point, but the exception aborts class
     * initialization. In Java the first access then fails with ExceptionInInitializerError and
     * later accesses with NoClassDefFoundError.
     */
    private static void register(Map<Integer, GuideStage> stages, GuideStage stage) {
        if (stages.put(Integer.valueOf(stage.getId()), stage) != null) {
            throw new IllegalStateException("duplicate onboarding stage " + stage.getId());
        }
    }

    /**
     * Builds the list in argument order, not map order. stages.get gives null for an absent id and
     * ArrayList accepts it, so the result length always equals the number of ids passed.
     */
    private static List<GuideStage> selectStages(Map<Integer, GuideStage> stages, int... ids) {
        List<GuideStage> ordered = new ArrayList<GuideStage>();
        for (int id : ids) {
            ordered.add(stages.get(Integer.valueOf(id)));
        }
        return Collections.unmodifiableList(ordered);
    }
}
