/*
 * Defines the fixed set of guided lessons and the text of the stages that only lessons use. Each
 * Lesson names an ordered list of stage ids, and findLesson looks a lesson up by its string id.
 * stageById turns a stage id into a freshly built GuideStage, or returns null for ids it has no
 * case for. getHeadingKey adds a heading string for two of those stages.
 */
package com.calnera.bookmap.pipper.help;

import java.util.List;

import com.calnera.bookmap.pipper.help.GuideStage.StageHighlight;
import com.calnera.bookmap.pipper.help.GuideStage.StageTarget;

public final class LessonCatalog {
    /**
     * Immutable description of one lesson. Only this class can create one, so the catalog below is
     * the complete set.
     */
    public static final class Lesson {
        private final String id;
        private final String title;
        /**
         * Display text such as "2 minutes"; it is not parsed.
         */
        private final String duration;
        private final List<Integer> stageIds;

        private Lesson(String id, String title, String duration, Integer... stages) {
            this.id = id;
            this.title = title;
            this.duration = duration;
            // List.of copies the stage ids into an unmodifiable list and throws on a null element.
            // The order given in the catalog is kept.
            this.stageIds = List.of(stages);
        }
        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getDuration() { return duration; }
        /**
         * Returns the unmodifiable list built in the constructor, so callers cannot reorder or
         * extend a lesson.
         */
        public List<Integer> getStageIds() { return stageIds; }
    }

    /**
     * getLessons returns lessons in this order. Stage ids can appear out of numeric order, as in
     * journal with 9, 20, 13, and each lesson holds between one and three ids.
     */
    private static final List<Lesson> LESSONS = List.of(
        new Lesson("plan", "Plan and HUD", "2 minutes", 5, 6, 11),
        new Lesson("live", "Following a live trade", "1 minute", 7, 12),
        new Lesson("journal", "Journal and review", "2 minutes", 9, 20, 13),
        new Lesson("charts", "Stats and charts", "1 minute", 21, 14),
        new Lesson("profiles", "Instrument profiles and fees", "1 minute", 15),
        new Lesson("appearance", "Appearance, alerts and markup", "2 minutes", 16),
        new Lesson("calculator", "Whole-trade break-even", "1 minute", 22),
        new Lesson("image-editor", "Edit and reuse image annotations", "2 minutes", 23)
    );

    /**
     * No instances; every member is static.
     */
    private LessonCatalog() { }

    /**
     * Returns the shared unmodifiable list, so callers cannot add or remove lessons.
     */
    public static List<Lesson> getLessons() { return LESSONS; }
    /**
     * Matching is exact and case sensitive. An unknown id, including null, throws
     * IllegalArgumentException naming the id instead of returning null.
     */
    public static Lesson findLesson(String id) {
        return LESSONS.stream().filter(l -> l.id.equals(id)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown guided lesson: " + id));
    }

    /** Content of the lesson-only stages; null for any other id. */
    public static GuideStage stageById(int id) {
        // Every call builds a new GuideStage, so the constructor's checks run each time. Each case
        // passes its own case number as the id, which lies inside GuideStage's 1..23 range. Of the
        // ids the lessons list, only 11, 12, 13, 14, 15, 16, 22 and 23 have a case here.
        switch (id) {
        // Last stage of the plan lesson. It points at the HUD strip, opens no window, offers
        // Finish lesson with no secondary label and sets the completion flag. Its three paragraphs
        // cover voice, drawings and review controls.
        case 11:
            return new GuideStage(11, "Your HUD controls", StageHighlight.HUD_STRIP, StageTarget.NONE,
                "Finish lesson", "",
                true,
                "Voice and text: Turn speech on or off, or use Check 6 to hear the current status. "
                    + "A\u2212 and A+ change text size. The dollars/points control changes the displayed units, not the trade.",
                "Drawings and plan: The eye hides or shows drawings. Lock in records the open trade\u2019s plan for later comparison. "
                    + "Reset live tracking clears Pipper\u2019s session tracking and closed-trade HUD history for all instruments. "
                    + "Saved Trade Log records remain; actual positions and orders are untouched. "
                    + "Help lists exactly what is cleared.",
                "Review and windows: Use markup, screenshots and Example capture to record what happened. "
                    + "Notes, Calendar, Playbook, Trade Log and Settings open their windows. "
                    + "Help explains each control.");
        // Second stage of the live lesson. It highlights the whole HUD, opens nothing and sets the
        // completion flag, with three paragraphs on remaining size, exits and R.
        case 12:
            return new GuideStage(12, "Protection and remaining size", StageHighlight.HUD, StageTarget.NONE,
                "Finish lesson", "",
                true,
                "The remaining position: Pipper follows the fills and orders it receives while a trade is open, "
                    + "in Live, Sim or Replay. Stop coverage and missing protection refer to the contracts still open, "
                    + "rather than the original size.",
                "Planned exit and Emergency stop: Planned exit guides an exit you make by hand; Emergency stop refers "
                    + "to protective stop orders. Crossing a line alone does not assign an F grade. Each recorded fill is "
                    + "compared with the Planned exit observed when it was processed; profit or loss since entry is shown "
                    + "separately. Later plan moves do not rewrite that comparison. Older fills may lack this information, "
                    + "and other exit does not prove you clicked manually.",
                "Risk-neutral and R: RN describes coverage intended to offset the risk on the remaining contracts; "
                    + "it is separate from Planned exit. Achieved R measures the result against recorded starting risk, "
                    + "with 1R equal to that risk. Settings Help explains the warnings and when information is unavailable.");
        // Both highlights and opens the journal, as stage 14 does. It sets the completion flag and
        // carries four paragraphs, on review, fill matching, Playbook and planning.
        case 13:
            return new GuideStage(13, "Review with context", StageHighlight.JOURNAL, StageTarget.JOURNAL,
                "Finish lesson", "",
                true,
                "Review a trade: Select it in Trade Log to read its recorded fills, notes, setup and available images. "
                    + "Information missing from older records stays unavailable. "
                    + "A missing observation does not prove what you did.",
                "Fill matching: Live settings offers Average price or FIFO for new trades. Review > More detail shows "
                    + "those recorded entry matches separately from plan, R and excursion measurements. "
                    + "Existing trades and older records are not recalculated when you change the choice.",
                "Use Playbook: Choose a setup to read its definition and checklist. Add setup creates a name in your "
                    + "setup list; it does not assign that setup to a trade. Example images keep their current links.",
                "Plan and reflect: If Planning and review tools is enabled, use the day, week and month pages for your own "
                    + "plans and reviews. This lesson does not write a note, score, rule or setup for you.");
        // Ends the charts lesson on the journal, which it highlights and opens. It sets the
        // completion flag and has two paragraphs.
        case 14:
            return new GuideStage(14, "Read the selected chart", StageHighlight.JOURNAL, StageTarget.JOURNAL,
                "Finish lesson", "",
                true,
                "Read the chart: The period, filters and metric you choose determine which trades are used. "
                    + "Hold the pointer over the chart or metric for its explanation. Use Expand for more room.",
                "Compare like with like: Gross is before fees and Net accounts for fees. "
                    + "R compares the result with initial risk; capture measures how much of an "
                    + "available move you kept. Check each chart\u2019s explanation for the exact "
                    + "measurement and trades left out. Small samples and unavailable values do "
                    + "not predict future results.");
        // Highlights the settings tabs but opens no window. Its completion flag is false, as it is
        // for stages 16, 22 and 23, so isCompletable reports false for all four.
        case 15:
            return new GuideStage(15, "Instrument profiles and fees", StageHighlight.SETTINGS_TABS, StageTarget.NONE,
                "Finish lesson", "",
                false,
                "Instrument profiles: Search for and select an instrument to read its symbol, type, family and dollars per point "
                    + "(the value of a one-point move). Add/save instrument saves those details. "
                    + "Selecting a profile does not load a saved set of settings.",
                "Fees: Product and contract rules take priority over type defaults. "
                    + "How charged tells Pipper whether a fee is per side, round trip, share or "
                    + "completed trade. Closed trades keep the fee recorded when they finished.",
                "Opening context: Off, Enter by hand and From ForeSight choose different sources. "
                    + "Help explains which instrument and current trading day each source covers and when it is available. "
                    + "This lesson does not change your selected tab or instrument profile.");
        // Same highlight, target and flags as stage 15. Its three paragraphs separate display
        // choices, voice and tilt alerts, and markup.
        case 16:
            return new GuideStage(16, "Separate display from alerts", StageHighlight.SETTINGS_TABS, StageTarget.NONE,
                "Finish lesson", "",
                false,
                "Visual and HUD: Change zones, label positions, text size, colors and visible readout lines to suit your display. "
                    + "These choices leave fills, orders and recorded trade data unchanged.",
                "Voice and Tilt: Master switches and individual alert choices determine which messages you hear. "
                    + "Each alert describes its own conditions. A soft cooldown is a Pipper warning, not a broker block on trading.",
                "Trade Markup: The pen starts off whenever Pipper loads. Enable it when you want to annotate. "
                    + "The eye separately shows or hides chart drawings. Help explains the colors, visibility choices and exactly "
                    + "what each reset changes.");

        // Highlights the HUD, opens nothing, leaves the completion flag off and carries four
        // paragraphs. The last of these is built from many concatenated literals.
        case 22:
            return new GuideStage(22, "Whole-trade break-even", StageHighlight.HUD, StageTarget.NONE,
                "Finish lesson", "",
                false,
                "Calculator: Open the main HUD\u2019s Calculator tab yourself. Plan next trade "
                    + "uses a known actual bank for the selected mode, instrument and ET exit day. "
                    + "Current trade keeps actual Core and Trade-around results separate. "
                    + "This lesson opens no position and selects no tab.",
                "Banked and break-even: Banked points are summed across closed contracts. "
                    + "Break-even before fees is the remaining exit price that offsets those "
                    + "gains or losses. It is separate from risk-neutral stop coverage and never "
                    + "moves an order.",
                "Fees: Open-trade fees include a projected exit and can change with your current "
                    + "profile. A closed trade uses Review\u2019s saved fee choice, including an "
                    + "override. Unknown fees stay unavailable rather than becoming zero.",
                "Plan entries: Add ordered hypothetical entry lots, then record hypothetical exits "
                    + "in FIFO order. Remaining quantity shows Open, Partially closed or Closed. "
                    + "Optional times never reorder lots. Planned stop and target prices are "
                    + "outcomes, not orders. Manual/demo bank works without actual trades and never "
                    + "changes the Trade Log. "
                    + "Settings Help > HUD > Calculator explains completeness, Replay cutoff and "
                    + "fee qualifications.");
        // Highlights the journal without opening any window and leaves the completion flag off. It
        // has four paragraphs, and the last three are each a single long literal.
        case 23:
            return new GuideStage(23, "Editable image annotations", StageHighlight.JOURNAL, StageTarget.NONE,
                "Finish lesson", "",
                false,
                "Open an image: In screenshots or Examples, open an image and choose Edit image. "
                    + "This lesson does not capture an image, open a trade, or change a file for you.",
                "Draw, crop and fill: Choose a compact tool, a color and a Stroke size; hold Shift with Ellipse for a circle. With a drawing selected, a new color, Stroke or Text size changes it at once. Type text on the image; Enter finishes and Shift+Enter adds a line. Select region, then Crop \u2014 keep selection or Fill selection with the solid palette color. Both support Undo. Reset crop restores the original extent. Wheel zooms, Fit and 100% change the view, and Pan moves it. Delete annotation removes only the selected drawing.",
                "Save or copy: Save changes updates the same media item and keeps its editable objects; its pristine original remains recoverable internally. Save as editable copy creates a separate image and editing folder. Export PNG copy is a separate flattened picture. No image action places orders or changes a trade result.",
                "Reuse and retain: Save template keeps reusable styles and copied object layouts; Apply template copies them into this image. Remove template deletes the selected reusable template after you confirm; images you already edited stay unchanged. Keep the original and its editing folder together. Read Settings Help > Trade Log > Screenshots for large-image limits and interrupted-change recovery. Replay clips are separate: right-click a chart camera, choose Record Replay GIF, drag a box on the chart around the area to record, then Stop and save GIF or Cancel GIF recording. This never turns trade recording on.");
        // Any other id returns null. This includes ids the lessons list but that have no case
        // here: 5, 6, 7, 9, 20 and 21.
        default:
            return null;
        }
    }

    /** Section heading associated with a stage, or null when it has none. */
    public static String getHeadingKey(int id) {
        // Only 15 and 16 map to something: 15 returns a dotted key string and 16 returns plain
        // heading text, and every other id gives null.
        return id == 15 ? "pipper.instrumentProfiles.heading"
            : id == 16 ? "Shade risk / reward zones" : null;
    }
}
