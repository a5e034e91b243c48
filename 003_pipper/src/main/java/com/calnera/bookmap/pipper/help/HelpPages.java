/*
 * Supplies the fixed user-facing help text for Pipper's windows and HUD as lists of help sections,
 * built on demand from HelpCatalog.newSection and HelpCatalog.newEntry calls. Every static method
 * covers one window, dialog or feature area and returns a List.of holding one or more sections,
 * kept in the order they are passed. An entry pairs a label with explanatory text. Some entries
 * receive further newEntry results after their text; these describe the choices of a menu, toggle
 * or picker, while the parent text holds the rules that span those choices. The class has no
 * fields, so the methods share no state and can be called in any order and any number of times.
 */
package com.calnera.bookmap.pipper.help;

import java.util.List;

/**
 * Help texts for the Trade Log (its shared header, the review calendar and trade rail,
 * the selected-trade review, trade notes, the export and add-by-hand dialogs,
 * lock-plan-after-close, the rule-break-flag correction and the editable-images
 * window with its screenshots viewer) and for setup lists, opening context,
 * markup swatches, Stats, the Calculator and the HUD controls.
 */
final class HelpPages {

    /**
     * Private and empty, so the class cannot be instantiated. Together with the final,
     * package-private class, this leaves the static builders reachable only by callers in the help
     * package.
     */
    private HelpPages() {}

    /**
     * Builds the single section for the Trade Log header strip. The parent text under Show:, P&L:
     * and the tabs entry carries the combined rules, such as all three modes also admitting
     * records whose mode is unknown and no mode leaving the view empty. The nested children stay
     * one short line per choice.
     */
    static List<HelpCatalog.HelpSection> tradeLogHelp() {
        // The A− / A- label names both the Unicode minus and the ASCII hyphen. Its 9-point floor,
        // and the 30-point ceiling in A+, reappear as the HUD range in hudControlsHelp, so a
        // change to either range must be made in both places. Literal characters such as −, ’, …
        // and ◀ throughout this file only survive compilation if the source is read as UTF-8. The
        // three P&L children match the parent text's split between Gross and two Net choices.
        return List.of(HelpCatalog.newSection("Trade Log shared header",
                HelpCatalog.newEntry("Show:",
                        "Choose which account modes to include in the trade list, Stats, Missed and Calendar. Live means real-account trading, Sim means practice-account trading, and Replay means trades in Bookmap Replay. Selecting all three also includes older records whose mode is unknown; selecting none leaves the view empty. Saved trade records keep their original mode.",
                        HelpCatalog.newEntry("Live", "Show real-account trades."),
                        HelpCatalog.newEntry("Sim", "Show practice-account trades."),
                        HelpCatalog.newEntry("Replay", "Show Bookmap Replay trades.")),
                HelpCatalog.newEntry("Reload",
                        "Read the saved trade log and shared reason lists again, including list changes made in HindSight."),
                HelpCatalog.newEntry("Export CSV…",
                        "Open the local export form. The selected Show modes apply to exports."),
                HelpCatalog.newEntry("A− / A-", "Decrease Trade Log text by one point, down to 9. Disabled at the minimum. The HUD keeps its own size."),
                HelpCatalog.newEntry("A+", "Increase Trade Log text by one point, up to 30. Disabled at the maximum. This is separate from on-chart markup Text size."),
                HelpCatalog.newEntry("Text-size waiting notice", "Close the open Trade Log dialog, or use Retry to save your retained edit, before changing text size. The current size stays in place until then."),
                HelpCatalog.newEntry("P&L:",
                        "Choose how profit and loss (P&L) is calculated for review and analysis. Gross is before fees; the Net choices account for fees. A missing fee is not treated as zero.",
                        HelpCatalog.newEntry("Gross", "Before fees."),
                        HelpCatalog.newEntry("Net (recorded fees)", "After each trade’s recorded fee. Trades without a resolved fee are excluded from the net measure."),
                        HelpCatalog.newEntry("Net estimate (your current fees)", "Apply current fee settings to older trades too. For older records this assumes one round trip; it is an estimate, not the original recorded charge.")),
                HelpCatalog.newEntry("Reasons changed — click Reload to apply", "Appears when the shared reason lists changed after Pipper loaded them. Reload adopts the changes."),
                HelpCatalog.newEntry("Add trade by hand…", "Record a trade taken while Pipper was off. It is saved as Entered by hand, rather than presented as an observed fill."),
                HelpCatalog.newEntry("Stats / Review / Missed / Journal", "These are the Trade Log tabs, from left to right. Use Stats to analyze results, Review to examine a trade, Missed to review opportunities you flagged, and Journal to plan and reflect.",
                        HelpCatalog.newEntry("Stats", "Open Quick Overview, Analytics Overview, What-If Lab or AI Analysis."),
                        HelpCatalog.newEntry("Review", "Browse Today or Calendar and select a trade to review."),
                        HelpCatalog.newEntry("Missed", "Review trades you flagged as not taken."),
                        HelpCatalog.newEntry("Journal", "Open day, week or month planning and reflection."))));
    }

    /**
     * Builds the section for the Review tab's calendar and trade rail. Navigation controls come
     * first, then the rail's columns, rows and status marks, and finally the back buttons and the
     * Notes… opener whose window tradeNotesHelp documents.
     */
    static List<HelpCatalog.HelpSection> reviewCalendarHelp() {
        // The column entry states the sorting defaults. A day view shows four columns (Time,
        // Trade, $, Status) with the earliest trade first; month and year views add Date for five
        // columns and start with the newest. The Only outstanding entry describes one saved choice
        // shared by Today and Calendar, and the Status entry treats the square, dot and check as
        // independent facts.
        return List.of(HelpCatalog.newSection("Review calendar and trade rail",
                HelpCatalog.newEntry("Today", "Show the current day according to Bookmap’s data clock. During Replay, this is the day being replayed, which may differ from today on your computer."),
                HelpCatalog.newEntry("Calendar", "Browse a year, month or day. The trade list shows the dates you are viewing."),
                HelpCatalog.newEntry("◀ Month / ◀ Year", "Move from a day to its month, or from a month to its year. The button names the view you will open. A year is the widest view."),
                HelpCatalog.newEntry("Previous period / Next period", "Show the previous or next month or year, depending on the view you have open."),
                HelpCatalog.newEntry("Only outstanding", "Show only trades you have not marked reviewed within the dates you are viewing. Today and Calendar share this saved choice. The other trades remain in your log."),
                HelpCatalog.newEntry("Date / Time / Trade / $ / Status", "Click a column heading to sort the trade list. A day shows Time, Trade, $, Status; a month or year adds Date before Time. Time uses the trade’s actual opening time. A day starts with the earliest trade first; month and year views start with the newest."),
                HelpCatalog.newEntry("Trade row", "Select a trade to read its details and edit your review. Other review windows follow this selection. You can still read the trade when an open position or unavailable chart data prevents showing its markup."),
                HelpCatalog.newEntry("Status", "Square means marked up, dot means setup assigned, and check means reviewed. These are separate facts. A plan-lock icon identifies a locked plan."),
                HelpCatalog.newEntry("Day cell / Month cell", "Open that day or month to see its trades. Hold the pointer over the cell to see the counts for that period."),
                HelpCatalog.newEntry("Back to day / Back to month / Back to year", "Close the trade card and return to the day, month or year you were viewing. The button names that view."),
                HelpCatalog.newEntry("Notes…", "Open the floating notes window for the selected trade.")));
    }

    /**
     * Builds the short section on calendar review coloring. Review coloring and the screenshot
     * camera mark get separate entries, and the second entry's text says the camera mark keeps its
     * own setting and hover counts.
     */
    static List<HelpCatalog.HelpSection> calendarColorsHelp() {
        // The first entry names three display states. An amber ring marks periods with trades
        // still to review, and calm blue with a green check marks a fully reviewed day or month.
        // Turning the setting off hides all three marks but keeps hover counts. The entry also
        // states that the planning and review tools switch must be on for any of them to appear.
        return List.of(HelpCatalog.newSection("Calendar review colors",
                HelpCatalog.newEntry("Show review colors on the calendar", "Amber rings identify periods with trades still to review. When every trade is marked reviewed, the day or month turns calm blue and keeps a green check. Off hides ring, check and blue; hover still gives counts. Planning and review tools must also be on for these review colors to appear."),
                HelpCatalog.newEntry("Screenshot camera mark", "This is separate from review coloring: green means complete screenshot coverage, amber-crossed means missing screenshots. Its setting and hover counts remain separate.")));
    }

    /**
     * Builds two sections: the selected-trade detail pane, then the review seal and stamped-note
     * actions. The first section's title promises display order, so a new entry belongs at the
     * position where its field appears on screen, not at the end.
     */
    static List<HelpCatalog.HelpSection> selectedTradeReviewHelp() {
        // The fee entries describe the two saved origins that ModeDefaults.FeeOrigin models. Save
        // fee stores an entered amount, which corresponds to OVERRIDE, and Use recorded fee
        // returns to the close-time capture, which corresponds to CAPTURED. The zero-or-higher
        // amount rule and the 256-character note limit are written into these strings, so changing
        // a limit means editing this text as well. Setup Quality and Trade grade each list six
        // children, a dash followed by A+ through F. The three score pickers list four, a dash
        // followed by Excellent, Good and Unacceptable. Trigger lists a dash plus four types,
        // while Targets has no dash child.
        return List.of(HelpCatalog.newSection("Selected trade review — fields in display order",
                HelpCatalog.newEntry("Set fees", "When the fee line offers this action, open Instruments at the relevant fee row. It edits fee profiles, not the current trade’s recorded fills."),
                HelpCatalog.newEntry("More detail", "Expand or collapse the detailed trade record. Pipper remembers whether you left it open. It shows the recorded fills, plan and available measurements behind the trade summary."),
                HelpCatalog.newEntry("Setup:", "Choose this trade’s setup from your list. An older setup that you removed from the list remains visible as not in your list. After Mark reviewed, use Unlock before changing the setup."),
                HelpCatalog.newEntry("Edit setups…", "Open the same setup-list editor used by Settings. List changes apply everywhere."),
                HelpCatalog.newEntry("Notes:", "Edit this trade’s free-form notes. Notes autosave and are shared with Trade Notes."),
                HelpCatalog.newEntry("Your fee for this trade ($):", "Enter a valid total fee in dollars, zero or higher. Use zero if no fee was charged. Save fee uses this amount for Net P&L (profit or loss after fees). The recorded fills and original fee stay unchanged."),
                HelpCatalog.newEntry("Note (optional):", "Explain your fee choice in up to 256 characters, if you want to."),
                HelpCatalog.newEntry("Save fee", "Save your fee amount for this trade. If a save fails or the trade has changed since you opened it, the status explains the problem and your entry stays available to try again."),
                HelpCatalog.newEntry("Use recorded fee", "Return to the fee captured when this trade closed. If none was recorded, there is no fee to return to; the status says so."),
                HelpCatalog.newEntry("Setup Quality:", "Grade the opportunity itself, regardless of how you traded it.",
                        HelpCatalog.newEntry("—", "Leave ungraded."), HelpCatalog.newEntry("A+", "Your highest grade for this setup’s quality."), HelpCatalog.newEntry("A", "Your A grade for this setup’s quality."), HelpCatalog.newEntry("B", "Your B grade for this setup’s quality."),
                        HelpCatalog.newEntry("C", "Your C grade for this setup’s quality."), HelpCatalog.newEntry("F", "Your lowest grade for this setup’s quality.")),
                HelpCatalog.newEntry("Trade grade:", "Grade your entry, management and exit, regardless of the result.",
                        HelpCatalog.newEntry("—", "Leave ungraded."), HelpCatalog.newEntry("A+", "Your highest grade for this trade’s execution."), HelpCatalog.newEntry("A", "Your A grade for this trade’s execution."), HelpCatalog.newEntry("B", "Your B grade for this trade’s execution."),
                        HelpCatalog.newEntry("C", "Your C grade for this trade’s execution."), HelpCatalog.newEntry("F", "Your lowest grade for this trade’s execution.")),
                HelpCatalog.newEntry("Pipper flagged this wrongly…", "Appears when an uncorrected automatic rule-break flag forces F. Open the permanent correction form; this is not an ordinary editable grade."),
                HelpCatalog.newEntry("Trigger:", "Record the price pattern that triggered your entry. If the font cannot show the arrows, the same choices use plain-text arrows.",
                        HelpCatalog.newEntry("—", "Leave unset."), HelpCatalog.newEntry("Type 1 — Break High ↑", "Break of the high."), HelpCatalog.newEntry("Type 2 — Break Low ↓", "Break of the low."),
                        HelpCatalog.newEntry("Type 3 — Sweep Low → Long ↑", "Sweep the low into a long."), HelpCatalog.newEntry("Type 4 — Sweep High → Short ↓", "Sweep the high into a short.")),
                HelpCatalog.newEntry("Preparedness score:", "Score whether your plan, levels and if/then plans were ready before the trade.",
                        HelpCatalog.newEntry("—", "Leave unscored."), HelpCatalog.newEntry("Excellent", "Your own Excellent score for how ready you were before entering."), HelpCatalog.newEntry("Good", "Your own Good score for how ready you were before entering."),
                        HelpCatalog.newEntry("Unacceptable", "Your own Unacceptable score for how ready you were before entering.")),
                HelpCatalog.newEntry("Market alignment score:", "Score whether the trade fit the market you planned for.",
                        HelpCatalog.newEntry("—", "Leave unscored."), HelpCatalog.newEntry("Excellent", "Your own Excellent score for whether the trade fit the market you planned for."), HelpCatalog.newEntry("Good", "Your own Good score for whether the trade fit the market you planned for."),
                        HelpCatalog.newEntry("Unacceptable", "Your own Unacceptable score for whether the trade fit the market you planned for.")),
                HelpCatalog.newEntry("Execution score:", "Score how you carried out the plan. Excellent means as planned; Good means a slip caught and fixed; Unacceptable means leaving the plan. Separate from Trade grade.",
                        HelpCatalog.newEntry("—", "Leave unscored."), HelpCatalog.newEntry("Excellent", "You carried out the trade exactly as planned."), HelpCatalog.newEntry("Good", "You caught and fixed a slip while carrying out the plan."),
                        HelpCatalog.newEntry("Unacceptable", "You left your plan.")),
                HelpCatalog.newEntry("Execution errors:", "Choose the mistakes you recorded for this trade. Your current error list is available, and older tags already saved with the trade remain visible."),
                HelpCatalog.newEntry("Emotional state:", "Select your own emotion tags. These are self-reports, not inferred states."),
                HelpCatalog.newEntry("During the trade:", "Read the tags and notes you added while the position was open, with their recorded time and price. The price change is measured from this trade’s entry."),
                HelpCatalog.newEntry("Tags from a trade that was open when Pipper stopped:", "Read saved tags and notes that could not be attached to a closed trade. They are not added automatically. Select the correct trade, then use Add to this trade."),
                HelpCatalog.newEntry("Custom category:", "Choose one value for each custom category you use. — leaves it untagged. Values saved on an older trade remain visible even if you later renamed or retired them."),
                HelpCatalog.newEntry("Checklist", "Tick the setup conditions that were true for this selected trade. Ticks save with the trade and keep the checklist wording from that time; editing the setup’s checklist later does not rewrite that saved record. If no checklist or saved ticks exist, this row is hidden."),
                HelpCatalog.newEntry("Targets (hit / bailed / missed):", "Review one target outcome for each contract you started with, up to eight. Auto shows Pipper’s reading of the recorded facts. Choose an outcome yourself to include that judgment in Stats, exports and markup.",
                        HelpCatalog.newEntry("Auto: Hit / Bailed / Missed / unknown", "Show Pipper’s reading of the recorded orders and price movement. This automatic reading does not save a manual outcome. Missing observations can leave it unknown."),
                        HelpCatalog.newEntry("Hit", "Record your judgment that this contract reached its target."),
                        HelpCatalog.newEntry("Bailed", "Record your judgment that you exited this contract early and price later reached its target."),
                        HelpCatalog.newEntry("Missed", "Record your judgment that this contract did not reach its target.")),
                HelpCatalog.newEntry("Bail reason:", "Record why you bailed early. This and target outcomes are locked after Mark reviewed until Unlock."),
                HelpCatalog.newEntry("Save now", "Write the current review edits immediately. Other controls autosave."),
                HelpCatalog.newEntry("Retry", "Try saving the edit again after a failed save. Pipper retains the edit while you retry; a pending or failed save has not been confirmed saved."),
                HelpCatalog.newEntry("Delete trade…", "After Yes confirmation, remove only this trade from the log, HUD history and review export. A backup is written first. No leaves it in place."),
                HelpCatalog.newEntry("Lock plan after close…", "Add your intended plan to this closed trade. The actual fills stay unchanged. Pipper permanently records that you added the plan after the trade closed and recalculates the plan measurements."),
                HelpCatalog.newEntry("Mark up on chart", "Show this trade’s Auto Trade Markup and My Annotations. Unavailable while a trade is open; it places no orders."),
                HelpCatalog.newEntry("Reset markup layout", "Return this trade’s markup boxes to their initial placement. Its trade, notes and log are untouched."),
                HelpCatalog.newEntry("Show all markup", "Restore hidden or dot-only annotations for this trade. Management, Reason and notes remain."),
                HelpCatalog.newEntry("Add image…", "Import local chart images for this trade."),
                HelpCatalog.newEntry("Paste screenshot", "Import the current clipboard image into Pipper’s managed screenshots for this trade."),
                HelpCatalog.newEntry("View screenshots… (count)", "Open linked screenshots. The count reflects this trade’s usable images; unavailable when none can be viewed.")),
                HelpCatalog.newSection("Review seal and stamped-note actions",
                        HelpCatalog.newEntry("Mark reviewed", "Mark this trade reviewed and lock its setup, target outcomes and bail reason. Grades, trigger, errors, emotions, notes and screenshots remain editable."),
                        HelpCatalog.newEntry("Unlock", "Unlock those three decisions. The trade needs review again and the unlock is recorded."),
                        HelpCatalog.newEntry("Changed on a reviewed trade: Undo", "Restore fields changed during this visit to the reviewed trade. The review stays; this is not a general history undo."),
                        HelpCatalog.newEntry("During the trade — Edit", "Edit a stamped note’s words. Save accepts the edit; Cancel leaves it unchanged."),
                        HelpCatalog.newEntry("During the trade — Delete", "Confirm Delete to remove the selected tags or note recorded during the trade. Choose Keep to leave them in place."),
                        HelpCatalog.newEntry("Add to this trade", "Attach the chosen saved tags and notes to the trade selected in Review. First select the trade they belong to. Pipper saves the attachment and shows any failure; a failed save does not add them.")));
    }

    /**
     * Builds the section for the floating Trade Notes window opened by the Review rail's Notes…
     * button. The window edits the same notes as the Notes: field in the Review pane and follows
     * the trade selected there.
     */
    static List<HelpCatalog.HelpSection> tradeNotesHelp() {
        // The save-status text names three points at which a save is attempted: after typing
        // stops, before a trade switch and when the window closes. It sends failed saves to the
        // Retry action documented in selectedTradeReviewHelp, so the two pages refer to one retry
        // control.
        return List.of(HelpCatalog.newSection("Trade Notes",
                HelpCatalog.newEntry("Trade title", "Identifies the currently selected review trade. Trade Notes follows the trade selected for review."),
                HelpCatalog.newEntry("Notes", "Edit the same notes shown in Review. With no selected trade, the text area is disabled."),
                HelpCatalog.newEntry("Save status", "Notes save after you stop typing, and Pipper also attempts to save them before you switch trades or close this window. Waiting to save means the save has not finished. If it fails, use Retry in the Trade Log detail pane."),
                HelpCatalog.newEntry("Close window", "Save any pending notes and hide this window. When you open Notes again, it follows the trade currently selected for review.")));
    }

    /**
     * Builds the section for the export form opened by the header's Export CSV… entry in
     * tradeLogHelp. Both date bounds are inclusive Eastern Time trading days in yyyy-MM-dd. A
     * blank From starts at the first record and a blank To runs through today, so both blank means
     * full history. From must not fall after To.
     */
    static List<HelpCatalog.HelpSection> exportCsvHelp() {
        // The Export entry lists what the folder receives. It holds the filtered trades, the
        // missed trades from the selected Show modes, and saved Day, Week and Month records that
        // overlap the range. A Week record that begins before From but ends inside the range is
        // included, because overlap rather than containment is the stated rule. The status entry
        // states that an unfinished or failed run does not count as a completed export folder.
        return List.of(HelpCatalog.newSection("Export CSV dialog",
                HelpCatalog.newEntry("From:", "Include trades from this Eastern Time (New York) trading day onward. Use yyyy-MM-dd. Leave blank to start at the first record."),
                HelpCatalog.newEntry("To:", "Include trades through this Eastern Time (New York) trading day. Use yyyy-MM-dd. Leave blank to include through today. Both fields blank includes full history. From must be on or before To."),
                HelpCatalog.newEntry("Folder:", "Choose where Pipper will put the completed export folder. It includes CSV files you can open in a spreadsheet and HindSight records. Back up this folder yourself if you choose a custom location."),
                HelpCatalog.newEntry("Browse…", "Choose an export directory."),
                HelpCatalog.newEntry("Export", "Save the filtered trades, missed trades from the selected modes, and saved Day, Week and Month records that overlap the date range. Files stay on this computer. The button is unavailable while exporting. Finish saving or retry failed trade edits first."),
                HelpCatalog.newEntry("Close", "Close the export dialog."),
                HelpCatalog.newEntry("Export status", "Shows validation, exporting, completion or failure. An unfinished or failed export is not a completed export folder.")));
    }

    /**
     * Builds the section for the manual-entry form. The entries spell out its validation. Prices
     * must be above zero and must match the tick size when it is known; they are refused, not
     * rounded. Times are 24-hour New York time. The exit may not precede the entry or lie in the
     * future. Contracts must be a whole number from 1 to 10,000, starting at 1.
     */
    static List<HelpCatalog.HelpSection> addTradeByHandHelp() {
        // Account: offers only Live and Sim, while the header's Show: filter in tradeLogHelp also
        // lists Replay, so a hand-entered trade can carry only two of those three modes. Save
        // marks records Entered by hand, the same wording as the header's Add trade by hand…
        // entry. Fees come from the fee settings rather than being typed on this form.
        return List.of(HelpCatalog.newSection("Add a trade by hand",
                HelpCatalog.newEntry("Instrument:", "Choose or type the instrument. If its smallest price increment (tick size) is known, your prices must match it. Invalid prices are refused rather than rounded."),
                HelpCatalog.newEntry("Side:", "Choose the direction.",
                        HelpCatalog.newEntry("Long", "Record a trade opened by buying, which benefits from a price rise."),
                        HelpCatalog.newEntry("Short", "Record a trade opened by selling, which benefits from a price fall.")),
                HelpCatalog.newEntry("Account:", "Record whether you took this trade in a real account or a practice account.",
                        HelpCatalog.newEntry("Live", "Record a real trade entered by hand."), HelpCatalog.newEntry("Sim", "Record a practice trade entered by hand.")),
                HelpCatalog.newEntry("Entry (ET): / Price:", "Enter the entry date as yyyy-mm-dd and the time as 24-hour hh:mm in New York time. Enter a valid price above zero."),
                HelpCatalog.newEntry("Exit (ET): / Price:", "Use the same date/time format and a price above zero. Exit cannot precede entry or be in the future."),
                HelpCatalog.newEntry("Contracts:", "Enter a whole number from 1 to 10,000; the field starts at 1."),
                HelpCatalog.newEntry("Setup:", "Choose one of your setup types or — none —."),
                HelpCatalog.newEntry("Note:", "Add an optional trade note."),
                HelpCatalog.newEntry("Plan (optional): / Stop: / Target:", "Leave a stop or target price blank if you do not know it. Any price you enter must be valid and above zero, and must match the instrument’s tick size when known."),
                HelpCatalog.newEntry("Save", "Validate and save as Entered by hand. Fees come from your fee settings. Invalid fields are listed and the form stays open."),
                HelpCatalog.newEntry("Cancel", "Close without saving this manual record.")));
    }

    /**
     * Builds the section for the dialog opened by the Review pane's Lock plan after close… entry.
     * The texts stress that actual fills stay unchanged and that the post-close mark and
     * first-adjusted time are permanent.
     */
    static List<HelpCatalog.HelpSection> lockPlanAfterCloseHelp() {
        // The Plan targets text gives the input grammar: a price, optionally followed by x and a
        // contract count, with the counts adding up to the starting contracts. For a
        // three-contract trade, 6000 x 2 plus 6010 x 1 is valid because 2 + 1 = 3. Repeating a
        // price is allowed. Escape is documented as the same action as Cancel.
        return List.of(HelpCatalog.newSection("Lock Plan After Close",
                HelpCatalog.newEntry("Plan entry", "Enter the intended plan entry price."),
                HelpCatalog.newEntry("Plan stop", "Enter the intended plan stop price."),
                HelpCatalog.newEntry("Plan targets", "Enter each target price, optionally followed by x and its contract count, such as 6000 x 2. The counts must add up to the number of contracts you started with. You may use the same price more than once."),
                HelpCatalog.newEntry("Prefill source", "Shows whether the suggested values came from recorded orders, recorded facts plus manual input, or manual input."),
                HelpCatalog.newEntry("Validation status", "Read what needs correcting, or check the planned reward compared with risk, before saving."),
                HelpCatalog.newEntry("Cancel", "Close without an adjustment. Escape also cancels."),
                HelpCatalog.newEntry("Save permanent adjustment", "Save only when the plan is valid. Actual fills/order facts stay unchanged. The post-close mark and first-adjusted time are permanent.")));
    }

    /**
     * Builds the section for the rule-break correction form opened by the Review pane's Pipper
     * flagged this wrongly… entry. The first five labels carry their step numbers 1 to 5 in the
     * label text itself, so inserting or reordering steps means renumbering those labels by hand.
     */
    static List<HelpCatalog.HelpSection> correctRuleBreakFlagHelp() {
        // Confirm's text restates the four gates from the numbered steps: the statement tick, a
        // reason of at least 20 characters, the exact-case phrase and the wait. The wait is
        // written twice in step 5, as "10" in the label and "ten" in the text, so a changed
        // duration must be edited in both. Cancel's text adds that switching trades also closes
        // the form without saving.
        return List.of(HelpCatalog.newSection("Correct a rule-break flag",
                HelpCatalog.newEntry("1. Flag Pipper got wrong:", "Choose an available uncorrected flag that forces F. Choices depend on this trade’s saved automatic findings."),
                HelpCatalog.newEntry("2. Statement:", "Tick the statement only if accurate: This trade was reported inaccurately. I followed my rules and my stop on this trade."),
                HelpCatalog.newEntry("3. Reason:", "Enter at least 20 characters explaining the correction. The counter shows progress."),
                HelpCatalog.newEntry("4. Type \"I followed my rules\":", "Type the exact phrase, including case."),
                HelpCatalog.newEntry("5. 10 second wait", "Wait ten seconds from opening. The remaining time is shown."),
                HelpCatalog.newEntry("Confirm", "Enabled only after the statement, reason, exact phrase and wait all qualify. The correction is permanent and cannot be undone or deleted. The automatic reading remains beside it in More detail."),
                HelpCatalog.newEntry("Cancel", "Close without a correction. Switching trades also closes this form without saving.")));
    }

    /**
     * Builds three sections: the image editor, the screenshot list with its Show filter and
     * Playbook actions, and the per-trade screenshot viewer. The editor entries distinguish where
     * a change lands. Save changes updates the same item, Save as editable copy writes a new image
     * with its own editing folder, and Export PNG copy writes a flat picture without movable
     * objects. The Replay GIF entry packs the whole recording flow into one paragraph, including
     * the default output size of 1280 x 720 and the changes that stop a recording.
     */
    static List<HelpCatalog.HelpSection> editableImagesHelp() {
        // The Show: filter children overlap. Needs organizing covers images that are both not
        // linked and not in the Playbook, and In Playbook applies whether or not the image is
        // linked. The label In Playbook appears twice in the second section, once as a filter
        // choice and once as the entry for the status line under the list. The viewer entries
        // document its keys: Left and Right arrows step, Home and End jump to the ends, +/- zoom
        // and Escape closes.
        return List.of(
                HelpCatalog.newSection("Editable images",
                        HelpCatalog.newEntry("Edit image", "Open the current screenshot or Example in the same viewer's editor. Text, lines, arrows, boxes, ellipses and freehand drawings are saved as editable objects beside the original image. Saving does not change the original image or a trade's recorded result."),
                        HelpCatalog.newEntry("Ellipse", "Drag to draw an ellipse. Hold Shift while dragging for a circle. Select it to move or resize it like a box."),
                        HelpCatalog.newEntry("Stroke, color and Text size", "Stroke on the main toolbar sets the line size for new drawings. With a drawing selected, changing the color, Stroke or Text size changes that drawing at once; Undo returns the earlier style. Text size is under Style and templates."),
                        HelpCatalog.newEntry("Select, Crop and Fill", "Select an object to move or resize it. Select region draws a rectangle: Crop — keep selection removes the outside from the view; Fill selection covers the inside with the solid color chosen from the palette. Reset crop restores the original extent. Both actions support Undo. Delete annotation removes only the selected drawing, never the image file."),
                        HelpCatalog.newEntry("Replay GIF", "Available only while Bookmap runs Replay. Right-click a chart camera and choose Record Replay GIF, then choose the frame rate, maximum seconds and output size (default 1280 x 720) and select OK. Drag a box on the chart around the area to record: drag inside it to move it, drag an edge or corner to resize it. Enter or Record starts; Esc or Cancel starts nothing. A thin frame shows the recorded area and is not in the clip. Stop and save GIF finishes the clip; Cancel GIF recording discards it. Each frame keeps the chart's own colors. This is separate from Pause Sim/Replay trade recording. Keep the same Replay chart visible and unchanged; a mode, chart, display, folder or backward Replay-time change stops the recording. GIFs play only while their image window is visible. Their original animation is retained, and animated originals cannot be overwritten by still-image edits."),
                        HelpCatalog.newEntry("Replay date and time", "In Replay, unlinked screenshots, Example camera shots and Replay GIFs are named, filed and listed by the replay's date and time, not the computer clock. Trade screenshots follow their trade's time."),
                        HelpCatalog.newEntry("View and text", "Wheel or Zoom buttons change magnification; Fit shows the cropped image, 100% uses original-image pixels, and Pan or right-drag moves the view. Choose Text and type directly on the image: Enter finishes the annotation; Shift+Enter adds a line. Delete and Backspace edit text normally while typing. Stroke and text sizes remain in original-image pixels."),
                        HelpCatalog.newEntry("Save changes", "Update the same image with its editable objects, crop and fills, without adding another visible item. The pristine original stays recoverable internally. Reopen Edit image to continue. Undo and Redo cover this editing session."),
                        HelpCatalog.newEntry("Save as editable copy", "Choose a separate new image filename. The copy keeps the pristine original pixels plus its own editing folder and objects, including unsaved changes, as its own editable image. It does not save changes to the source item. Import that file if you want to add it to a gallery. Keep each image with its neighboring editing folder."),
                        HelpCatalog.newEntry("Export PNG copy", "Choose a new readable filename and folder for a PNG picture of the current edits, including unsaved edits. Exporting does not save your changes for later editing or replace the original or another file. A PNG picture alone does not contain annotation objects you can move."),
                        HelpCatalog.newEntry("Save template and Apply template", "Save reusable drawing styles and copied annotation objects. Applying a template copies its layout into the current image, scaled to that image, with stroke and text sizes kept in image pixels. It does not link future template changes or copy the source image, trade identity or file path."),
                        HelpCatalog.newEntry("Remove template", "Remove the selected reusable template after confirming. Images you already edited are unchanged."),
                        HelpCatalog.newEntry("Original, folders and recovery",
                                "Keep the original image and its neighboring editing folder together when moving files outside Pipper. Pipper's managed bin operations protect linked records and keep editable companions together. An interrupted change may require explicit recovery before another change. This is not an external backup guarantee."),
                        HelpCatalog.newEntry("Large images", "If there is not enough memory to open this image for editing, use a smaller image. Your original is unchanged.")),
                HelpCatalog.newSection("Screenshots and descriptions",
                        HelpCatalog.newEntry("Show:", "Choose which saved images to list.",
                                HelpCatalog.newEntry("All", "Every saved screenshot and Replay GIF."), HelpCatalog.newEntry("Linked", "Images that belong to a trade."),
                                HelpCatalog.newEntry("Not linked", "Images not linked to a trade."), HelpCatalog.newEntry("Needs organizing", "Images neither linked to a trade nor saved to the Playbook."),
                                HelpCatalog.newEntry("In Playbook", "Images saved to a setup's Examples in the Playbook, linked to a trade or not."),
                                HelpCatalog.newEntry("Recently deleted", "Deleted images that can still be restored.")),
                        HelpCatalog.newEntry("Save to Playbook…", "Add the selected image to a setup's Examples in the Playbook. Choose the setup in the card that opens. The file stays where it is and stays linked to its trade if it has one. Once saved, the line under the list names the setup."),
                        HelpCatalog.newEntry("In Playbook", "When the selected image is in the Playbook, the line under the list says which setup it belongs to.")),
                HelpCatalog.newSection("Trade screenshots viewer",
                        HelpCatalog.newEntry("Fit", "Fit the screenshot to the window."),
                        HelpCatalog.newEntry("100%", "Show the image at its original size."),
                        HelpCatalog.newEntry("Edit details…", "Edit the current image’s chart type and optional timeframe."),
                        HelpCatalog.newEntry("Remove screenshot…", "Open confirmation to remove this image’s link from the trade."),
                        HelpCatalog.newEntry("Previous", "Show the previous image. Left arrow does the same; Home selects the first."),
                        HelpCatalog.newEntry("Next", "Show the next image. Right arrow does the same; End selects the last."),
                        HelpCatalog.newEntry("Image", "Use the mouse wheel or +/- to zoom. Drag to pan. Escape closes the viewer."),
                        HelpCatalog.newEntry("Screenshot position and filename", "Shows image position, filename, available chart label and recorded capture time. If the capture time is unavailable, it is shown as unknown instead of guessed."),
                        HelpCatalog.newEntry("Screenshot loading state", "Read whether the image is loading, cannot be read, or has a save or removal problem. Pipper does not substitute a different image for an unreadable one."),
                        HelpCatalog.newEntry("Also delete Pipper’s managed copy", "Optional in removal confirmation. Disabled with an explanation if the copy is not eligible for managed deletion. Otherwise leaving it unticked removes the link only. OK commits the selected removal; Cancel leaves it linked.")));
    }

    /**
     * Builds the section for the dialog behind the viewer's Edit details… entry in
     * editableImagesHelp. OK saves only the chart type and timeframe; the image itself is not
     * converted.
     */
    static List<HelpCatalog.HelpSection> editScreenshotDetailsHelp() {
        // Chart type lists Other, Higher timeframe and Bookmap in that order, and only Higher
        // timeframe enables the Timeframe field. The Timeframe: entry repeats that rule by calling
        // the field disabled for other types, and its examples (15m, 1h, 4h, Daily) are free text
        // rather than a fixed list.
        return List.of(HelpCatalog.newSection("Edit screenshot details",
                HelpCatalog.newEntry("Chart type:", "Label what kind of chart the image shows. This does not convert or change the image.",
                        HelpCatalog.newEntry("Other", "Other chart image."), HelpCatalog.newEntry("Higher timeframe", "A higher-timeframe image; enables Timeframe."), HelpCatalog.newEntry("Bookmap", "Bookmap chart image.")),
                HelpCatalog.newEntry("Timeframe:", "Optional text for Higher timeframe, for example 15m, 1h, 4h or Daily. Disabled for other types."),
                HelpCatalog.newEntry("OK", "Save the chart type and optional timeframe for this screenshot."),
                HelpCatalog.newEntry("Cancel", "Leave image details unchanged.")));
    }

    /**
     * Builds the section on how the setup-list editor treats names, definitions and removals. The
     * Add… / Rename… entry lists the name rules: trimming, a 40-character cap, turning |, line
     * breaks and tabs into spaces, ignoring blanks and not creating a second setup for an existing
     * name.
     */
    static List<HelpCatalog.HelpSection> setupListValidationHelp() {
        // Rename's text warns that renaming onto an existing name can replace that entry, whereas
        // Add with a duplicate name creates nothing, so the same name clash has different outcomes
        // in the two entries. Remove's text keeps historical trades' saved tags, definitions and
        // ticks. Define… treats empty text as removal and Cancel as keeping the current
        // definition.
        return List.of(HelpCatalog.newSection("Setup-list validation and consequences",
                HelpCatalog.newEntry("Add… / Rename… name", "Leading and trailing spaces are removed, names are limited to 40 characters, and |, line breaks and tabs become spaces. A blank name is ignored. Adding a name that already exists does not create another setup. Cancel changes nothing."),
                HelpCatalog.newEntry("Rename…", "Rename the setup and move its definition and Playbook entry to that name. In the current editor, renaming to an existing setup name can replace that entry. Check the name carefully before accepting."),
                HelpCatalog.newEntry("Remove", "Remove the setup’s current list/definition and associated Playbook entry. If it has an image, checklist, caption or market environment, the confirmation explains their removal. Historical trades keep saved tags, definitions and ticks."),
                HelpCatalog.newEntry("Define…", "OK saves trimmed multiline text. Empty text removes the current definition; Cancel preserves it."),
                HelpCatalog.newEntry("Editor busy state", "While a rename or removal is being saved, conflicting controls are unavailable. If the save fails, Pipper shows the problem and enables them again.")));
    }

    /**
     * Builds the section on the three opening-context sources, From ForeSight, Enter by hand and
     * Off. An entry between them states how far general and instrument-specific context apply.
     */
    static List<HelpCatalog.HelpSection> openingContextHelp() {
        // From ForeSight sets a freshness limit of 15 seconds. It lists the failure cases
        // (missing, unreadable, stale or mismatched) that leave context unavailable rather than
        // zero. The instrument entry limits price levels, nodes and fuel information to the exact
        // instrument, while general information may apply across the same market.
        return List.of(HelpCatalog.newSection("Opening context availability",
                HelpCatalog.newEntry("From ForeSight", "Use context for a supported market and the current Bookmap trading day. The source record must be compatible and updated within the last 15 seconds. A missing, unreadable, stale or mismatched record leaves context unavailable, rather than showing zero."),
                HelpCatalog.newEntry("Instrument-specific context", "General information can apply to instruments in the same market. Price levels, nearby nodes and fuel information apply only when the exact instrument matches, so another contract is not treated as having the same prices."),
                HelpCatalog.newEntry("Enter by hand", "Use the market profile you confirmed for the current Bookmap trading day. General information can apply to the matching market; prices apply only to the exact instrument."),
                HelpCatalog.newEntry("Off", "Do not read opening context for this market.")));
    }

    /**
     * Builds one section whose title and first entry share the label Per-element swatches. The
     * shared-color rules live in that entry's text, and its nested entries list the markup
     * elements one by one.
     */
    static List<HelpCatalog.HelpSection> perElementSwatchesHelp() {
        // Each nested text is either the name of the swatch color the element uses, such as Entry,
        // Plan level or Size change, or one repeated sentence for the six elements without a
        // swatch of their own. Missed trades reads Size change, which matches the parent's
        // statement that Missed trades uses Size change. Both move-marker rows read the same pair
        // of move names, matching the shared improved/deteriorated colors. RN, MAE and MFE instead
        // carry full sentences.
        return List.of(HelpCatalog.newSection("Per-element swatches",
                HelpCatalog.newEntry("Per-element swatches", "Use the color swatch beside an element to change that element’s accent. Some elements share a color: both move rows share improved/deteriorated colors; MAE and MFE share their color; Missed trades uses Size change. Changing a shared swatch changes all uses of that color. Event markers and step badges inherit their event’s color. Tilt review uses its fixed amber color. Shared callout text, detail, background and border remain under Callout colors.",
                        HelpCatalog.newEntry("Entry callout", "Entry"), HelpCatalog.newEntry("Exit callout", "Exit"),
                        HelpCatalog.newEntry("Stop move markers", "Tightened / extended move, Widened / shortened move"),
                        HelpCatalog.newEntry("Target move markers", "Tightened / extended move, Widened / shortened move"),
                        HelpCatalog.newEntry("Size change markers", "Size change"),
                        HelpCatalog.newEntry("Stop and plan levels", "Plan level"),
                        HelpCatalog.newEntry("Planned target levels", "Target level"),
                        HelpCatalog.newEntry("RN level", "Set the color of the risk-neutral guide, labeled RN."),
                        HelpCatalog.newEntry("MAE level", "MAE marks the largest price move against the trade while it was open. Both levels use the same color."),
                        HelpCatalog.newEntry("MFE level", "MFE marks the largest price move in the trade’s favor while it was open. Both levels use the same color."),
                        HelpCatalog.newEntry("Plan drift summary", "Plan drift"),
                        HelpCatalog.newEntry("Numbered step badges", "Uses an event color, a fixed color or a shared color; there is no separate swatch for this element."),
                        HelpCatalog.newEntry("Fees/slippage disclaimer", "Uses an event color, a fixed color or a shared color; there is no separate swatch for this element."),
                        HelpCatalog.newEntry("Show event markers", "Uses an event color, a fixed color or a shared color; there is no separate swatch for this element."),
                        HelpCatalog.newEntry("Connector lines", "Connector line"), HelpCatalog.newEntry("Trade-stats callout", "Trade-stats callout"),
                        HelpCatalog.newEntry("Tilt review badge", "Uses an event color, a fixed color or a shared color; there is no separate swatch for this element."),
                        HelpCatalog.newEntry("Review tags and scores", "Uses an event color, a fixed color or a shared color; there is no separate swatch for this element."),
                        HelpCatalog.newEntry("Missed trades", "Size change"),
                        HelpCatalog.newEntry("Runner labels", "Uses an event color, a fixed color or a shared color; there is no separate swatch for this element."))));
    }

    /**
     * Builds the section for the Stats filter bar. Period windows end at the latest matching trade
     * close in Eastern Time, not at the computer's date, and the parent text notes that this also
     * holds during Replay. Custom From: / To: dates are inclusive; invalid dates show an
     * unavailable status instead of a substitute range.
     */
    static List<HelpCatalog.HelpSection> statsHeaderHelp() {
        // Period: has eight children: All, then 1W, 2W, 1M, 2M, 3M, 6M and YTD. YTD starts at the
        // beginning of the year holding the latest close, so a latest close in March covers
        // January through that close. Under Unit:, 1R is the trade's recorded initial risk. A
        // trade risking 4 points that gained 8 points counts as 8 / 4 = 2R, and one without enough
        // recorded risk contributes no R value.
        return List.of(HelpCatalog.newSection("Stats header controls",
                HelpCatalog.newEntry("Filter Trades", "Expand or collapse the filter controls. Active configuration and results status remain visible while collapsed."),
                HelpCatalog.newEntry("Period:", "Choose a period ending at the latest matching trade close, in Eastern Time (New York). This also follows recorded trades during Replay.",
                        HelpCatalog.newEntry("All", "Include all recorded dates, while keeping the other Stats filters."),
                        HelpCatalog.newEntry("1W", "Use the one-week period ending at the latest matching trade close."),
                        HelpCatalog.newEntry("2W", "Use the two-week period ending at the latest matching trade close."),
                        HelpCatalog.newEntry("1M", "Use the one-month period ending at the latest matching trade close."),
                        HelpCatalog.newEntry("2M", "Use the two-month period ending at the latest matching trade close."),
                        HelpCatalog.newEntry("3M", "Use the three-month period ending at the latest matching trade close."),
                        HelpCatalog.newEntry("6M", "Use the six-month period ending at the latest matching trade close."),
                        HelpCatalog.newEntry("YTD", "Use year to date, from the start of the year containing the latest matching trade close.")),
                HelpCatalog.newEntry("From: / To:", "Choose inclusive custom dates, then Apply. Invalid dates show unavailable status instead of calculating a substitute range."),
                HelpCatalog.newEntry("Apply", "Apply the inclusive custom date range."),
                HelpCatalog.newEntry("Instrument:", "Choose All or an available instrument-family button. A family groups related contracts for analysis; it does not rename the instruments saved with your trades."),
                HelpCatalog.newEntry("More instruments...", "Search additional available families; no matching results is shown explicitly."),
                HelpCatalog.newEntry("Asset:", "Filter by the asset types available for your recorded instruments."),
                HelpCatalog.newEntry("Setup:", "Show all setups or choose one saved setup. The available names come from your records."),
                HelpCatalog.newEntry("Exit:", "Filter by recorded exit kind.", HelpCatalog.newEntry("All exits", "Do not filter exits."), HelpCatalog.newEntry("Stop", "Recorded stop exit."),
                        HelpCatalog.newEntry("Target", "Recorded target exit."), HelpCatalog.newEntry("Manual", "Recorded manual exit."), HelpCatalog.newEntry("Unknown", "Exit kind unknown.")),
                HelpCatalog.newEntry("Unit:", "Choose how trade distances and results are measured in the analysis.",
                        HelpCatalog.newEntry("Points", "Show the instrument’s price movement in points."), HelpCatalog.newEntry("R · locked risk", "Measure each result against the trade’s recorded initial risk. A result of 1R equals that initial risk. A trade without enough recorded risk information cannot contribute an R value.")),
                HelpCatalog.newEntry("Show card & chart hover help", "Show explanations when you hold the pointer over Stats cards, charts and results. Filters and buttons keep their own tips when this is off."),
                HelpCatalog.newEntry("Include trades entered by hand", "Include manually added trades in Stats. Off excludes them from Stats; the status shows their count."),
                HelpCatalog.newEntry("Analytics filter availability", "Read which trades, modes, accounts and sessions are included, how fees are handled, and how much data is available. An empty result means no trades match; your filters stay as you chose them.")));
    }

    /**
     * Builds the section for the Stats session filter and its inline hours editor. RTH and ETH are
     * defined against the user's configured analysis window rather than an exchange calendar.
     */
    static List<HelpCatalog.HelpSection> statsSessionFilterHelp() {
        // The three Session: children treat unknown data differently. All keeps trades whose entry
        // time or session hours are unknown, and ETH excludes them. Start and End are Eastern
        // Time, Monday through Friday, and overnight hours end on the following day, so 18:00 to
        // 17:00 spans 23 hours. The Reset target text explains that target means the selected
        // hours window, not a trade's target price.
        return List.of(HelpCatalog.newSection("Stats session filter",
                HelpCatalog.newEntry("Session:", "Group trades by their recorded entry time. RTH means the regular trading hours you configured; ETH means the hours outside that window. These are your analysis hours, rather than an exchange calendar.",
                        HelpCatalog.newEntry("All", "Include every session, including trades whose entry time or session hours are unknown."),
                        HelpCatalog.newEntry("RTH", "Keep entries within the configured regular-hours window."),
                        HelpCatalog.newEntry("ETH", "Keep entries outside that window; unknown time/schedule is excluded.")),
                HelpCatalog.newEntry("Session hours…", "Show or hide the inline hours editor."),
                HelpCatalog.newEntry("Window:", "Choose the default analysis hours or the instrument whose hours you want to change. The full saved instrument name appears below when needed."),
                HelpCatalog.newEntry("Start: / End:", "Enter 24-hour times as HH:mm in Eastern Time (New York), Monday through Friday. If the hours run overnight, the end is on the following day."),
                HelpCatalog.newEntry("Apply hours", "Save the selected analysis-window hours. Invalid time text produces a validation message."),
                HelpCatalog.newEntry("Reset target", "Return the selected analysis-hours window to its applicable default. Here target means the window selected above; this does not move a trade’s target price or change an order.")));
    }

    /**
     * Builds the section explaining how the saved trade record presents stop moves, the protected
     * estimate, the exit source and the fee and slippage wording. A planned line alone is stated
     * not to prove a fill.
     */
    static List<HelpCatalog.HelpSection> savedTradeDetailsHelp() {
        // The protected estimate is defined only when usable stops cover exactly the remaining
        // position. It equals the points already banked plus the remaining contracts valued at the
        // worst usable stop. Take 3 points banked and two long contracts from 100 with the worst
        // stop at 98: the estimate is 3 + 2 × (98 − 100) = −1 point, an estimated loss limit.
        // Partial or excess coverage leaves the estimate unknown, and fees are always excluded.
        return List.of(HelpCatalog.newSection("Read the saved trade details",
                HelpCatalog.newEntry("Stop moves", "Stop-move markers describe tightened or widened protection and its side relative to entry. They report recorded movement, not whether the trade was good or bad."),
                HelpCatalog.newEntry("Protected estimate", "When usable working stop orders cover exactly the whole remaining position, Pipper estimates the least you could have kept: points already banked plus the remaining contracts at the worst usable stop. Partial or excess coverage is unknown. A negative amount is an estimated loss limit, not guaranteed profit."),
                HelpCatalog.newEntry("Unknown protected estimate", "When the recorded stops do not support an estimate, Pipper leaves that estimate out of the callout and keeps the rest visible. The saved record may still show Unknown."),
                HelpCatalog.newEntry("Exit source", "Exits are named from recorded fill reasons and recorded prices. Protective stop, RN target, final target or resting limit fill is shown only when supported; otherwise the exit source is Unknown. A planned line alone does not prove a fill."),
                HelpCatalog.newEntry("Fees and slippage", "Protected estimates exclude fees. Slippage, the difference between an order price and its eventual fill, is excluded only for a price that has not filled. A recorded fill already includes its actual execution price. Estimates are never guaranteed. Hiding the chart disclaimer leaves the full record available in review and exports.")));
    }

    /**
     * Builds four sections for the HUD Calculator: opening it, planning the next trade, reading
     * the whole-trade result, and fees with the fill lists. Throughout, missing history, times or
     * point values leave a figure unavailable rather than zero. This matches the P&L: text in
     * tradeLogHelp, which says a missing fee is not treated as zero. Hypothetical plan exits
     * consume the oldest remaining lot first; the entry times only annotate order and do not sort
     * it.
     */
    static List<HelpCatalog.HelpSection> calculatorHelp() {
        // Break-even before fees carries a worked example. With one long contract left at 100 and
        // 4 points banked, exiting at 96 loses 4 points on that contract, which cancels the 4
        // banked points. In Banked, two contracts closed for one point each give 2 × 1 = 2 points.
        // Fee used for this trade follows the fee choice that ModeDefaults models: an override
        // first, the captured fee after Use recorded fee, and an unreadable fee file left
        // unavailable. The list caps are stated as 64 of 4,096 captured exits and 64 of 256 ledger
        // events.
        return List.of(
                HelpCatalog.newSection("Open the Calculator",
                        HelpCatalog.newEntry("Trade / Calculator", "These tabs live inside the main HUD. Trade keeps the normal trade card and annotations. Calculator follows the current instrument’s tracked trade, or the closed trade currently visible for review. A drawn plan alone supplies no fills. Switching tabs places no order and changes no saved trade or matching choice."),
                        HelpCatalog.newEntry("Core / Trade-around", "When both are open, each has its own banked result and remaining entry basis. Pipper does not use a satellite trade’s profit to change the core’s break-even. The instrument, mode and opening time identify the displayed trade. Closed records also show their saved Trade ID.")),
                HelpCatalog.newSection("Plan next trade",
                        HelpCatalog.newEntry("Automatic actual bank", "Choose mode, instrument and ET exit day. Banked Theo is realized points summed across closed contracts before fees, including partial exits with known results. Replay shows a fixed visible as-of cutoff captured from its known cursor; advancing the cursor does not silently move that cutoff. Refresh banked Theo captures a new cutoff. Unknown Replay time stays unavailable. Missing history, execution time, matching or reconciled exit quantities makes the full bank unavailable, never zero. A separately marked known dated subtotal is not used as a complete bank. Saved and retained session captures are not a broker statement."),
                        HelpCatalog.newEntry("Manual/demo bank (hypothetical)", "Use a clearly marked amount even when no actual trade exists. It changes only this session’s plan; it never changes actual fills, the Trade Log or daily totals. Hypothetical dollars require a known plan point value. Actual bank and combined dollars stay unavailable when historical dollar basis is unproven; plan-only dollar estimates explicitly exclude that actual bank."),
                        HelpCatalog.newEntry("Ordered planned entries", "Entry price and quantity are planned inputs until added to the hypothetical plan. Each added lot retains its sequence, optional ET time and remaining quantity. Hypothetical exits consume the oldest remaining lot first, including partial exits. Times annotate order and never sort it. Actual matching keeps its existing recorded preference."),
                        HelpCatalog.newEntry("Planned outcomes", "Stop and target results combine the known bank, hypothetical realized exits and the remaining planned position before fees. Plan-only estimated fees exclude banked-trade fees; they are not a combined net result. A target ladder pairs each planned target price with a quantity; the combined target outcome is available only when all remaining contracts are allocated. Closed plans have no remaining break-even. No control places orders."),
                        HelpCatalog.newEntry("Retained plan", "HUD refreshes preserve typed inputs and lots. Mode, instrument or day changes make a mismatched bank unavailable; Start new plan deliberately resets the plan. Closing the HUD ends the session plan without saving it.")),
                HelpCatalog.newSection("Read the whole-trade result",
                        HelpCatalog.newEntry("Fill matching", "The displayed method was fixed when this logical trade opened. Average price uses the weighted entry price; FIFO matches the oldest entry first. This describes Pipper’s recorded fills, not a guarantee of your broker’s allocation. An older record without a saved method stays unknown."),
                        HelpCatalog.newEntry("Banked", "The gross result already realized by exits from this logical trade. Points are summed across closed contracts: closing two contracts for one point each banks two points. Dollars appear only when their value is known. This is not a session total."),
                        HelpCatalog.newEntry("Open contracts", "The actual quantity still open in this logical trade. Changing the display or Min does not change it."),
                        HelpCatalog.newEntry("Remaining entry basis", "The entry price of the contracts still open, using this trade’s fixed matching method. Missing or inconsistent fill details are shown as unavailable."),
                        HelpCatalog.newEntry("Break-even before fees", "The remaining exit price that would offset this trade’s banked gains or losses before fees. For example, one contract remaining at 100 with four points already banked breaks even at 96 before fees. This is separate from risk-neutral stop coverage; it does not move a stop or place an order. An exact mathematical price can fall between exchange ticks."),
                        HelpCatalog.newEntry("Estimated break-even after fees", "The remaining exit price after an estimate of total fees. It uses your current fee profile and projects the remaining exit quantity. Future slippage is excluded. An absent fee profile or unknown point value leaves this estimate unavailable; an explicit no-fee profile means zero.")),
                HelpCatalog.newSection("Fees and available fills",
                        HelpCatalog.newEntry("Estimated total fees if closed now ($)", "For an open trade, this includes fees for recorded fills plus the projected remaining exit, using the current profile. It is an estimate, not a fee taken from a broker statement."),
                        HelpCatalog.newEntry("Fee used for this trade ($)", "For a closed trade, use the same saved fee choice as Review: an explicit fee override takes priority, Use recorded fee restores the close-time capture, and a missing or unreadable fee file stays unavailable. The displayed explanation names that source. Calculator does not save a new fee or replace old records with current-profile estimates."),
                        HelpCatalog.newEntry("Attributed exits", "Up to 64 available exits for this logical trade, with recorded time, quantity, price and classification. When matching facts were captured, each exit also shows its matched entry, banked total, remaining basis and resulting break-even. Missing facts are not reconstructed. The underlying exit capture is capped at 4,096."),
                        HelpCatalog.newEntry("Instrument fill observations", "Up to 64 retained entry, add and reduction events from the instrument’s existing 256-event ledger. These can include different logical trades, and observation can pause during trade-around. This is a limited observation list, not a complete entry history or broker allocation report."),
                        HelpCatalog.newEntry("Min", "Keep the Calculator summary while hiding detailed fill history. This changes only the display and its work; calculations, matching, logging and saved data stay the same.")));
    }

    /**
     * Builds the single section for the main HUD's controls. The A− and A+ range of 9 to 30
     * matches the Trade Log text-size range in tradeLogHelp, though the texts of both pages keep
     * the two sizes separate.
     */
    static List<HelpCatalog.HelpSection> hudControlsHelp() {
        // Several entries state that a control places no order (Check 6, Lock in) or changes no
        // working orders (RUNNERS, Reset live tracking). Reset live tracking lists what it clears
        // for all instruments and what survives: saved Trade Log records and separately drawn
        // plans. The right-click entry fixes the order of the three general choices that always
        // come first. The markup entry says the pen starts off on each load but keeps its state
        // across reloads within one running instance.
        return List.of(
                HelpCatalog.newSection("Use the existing HUD controls",
                        HelpCatalog.newEntry("Voice and Check 6", "The speaker turns voice alerts on or off. Check 6 reads the current trade status aloud when speech is available. It places no order."),
                        HelpCatalog.newEntry("A− and A+", "Decrease or increase the shared HUD text size, one point per click, between 9 and 30. Settings > HUD shows the same saved value."),
                        HelpCatalog.newEntry("$ / pt", "Switch displayed amounts between dollars and points. This is presentation, not a change to fills, orders or contract size."),
                        HelpCatalog.newEntry("Chart drawings", "Use the eye to show or hide the projection’s chart drawings while keeping the floating readout available. Drawings start visible on a new installation; a saved choice to hide them is remembered. The eye is separate from the markup pen."),
                        HelpCatalog.newEntry("Lock in", "Record the plan for the currently open trade once its orders are where you want them. Locking again records a revision. An instrument window acts on its own trade; the main control follows the current trade. The control is inactive without an open tracked trade and places no order."),
                        HelpCatalog.newEntry("RUNNERS", "Tell Pipper how many open contracts you intend to leave without a target order. Right-click the row to choose the count. Pipper uses that count in tracking; it does not change your working orders."),
                        HelpCatalog.newEntry("Reset live tracking", "After confirmation, clear Pipper’s open-position tracking, working-order view and closed-trade HUD history for all instruments. Use this if tracking has become out of sync. Saved Trade Log records stay available. Automatically drawn tracking levels and parked plans are cleared; separately drawn plans remain. This does not close your actual positions or cancel orders."),
                        HelpCatalog.newEntry("Markup and annotations", "The pen starts off each time Pipper loads. Click it, or use Mark up on chart, to enable markup. Adding an instrument or reloading settings in the same running instance preserves your choice. Auto Trade Markup contains recorded facts; My Annotations contains your words. Show a row normally, as a dot, or keep it hidden. Trade note… and Custom callout… add your annotations. Point to it on the chart attaches a callout to a price and time; right-click leaves it floating. The arrow below the pen opens the list in its own window; closing that window returns it to the HUD. Trade Markup settings style both groups."),
                        HelpCatalog.newEntry("Screenshots and examples", "Use the camera controls to capture screenshots when the screenshot master switch permits it. Example capture uses the selected Playbook setup. Opening or reading Help does not capture or save an image."),
                        HelpCatalog.newEntry("Notes, Calendar, Playbook, Trade Log and Settings", "Open the window named on the control. You can also open Playbook with the book button in the HUD toolbar, or by right-clicking the round Pipper icon and choosing Playbook. Add setup adds a name to your setup list; assigning a trade’s Setup is a separate choice."),
                        HelpCatalog.newEntry("Pause Sim/Replay logging", "An amber background marks paused new Sim/Replay logging. Live trades always log, and records already started finish normally. This is separate from the trading platform's playback controls."),
                        HelpCatalog.newEntry("Hover tips", "Enable or disable Pipper's tips. With tips enabled, hold the pointer still briefly; moving it restarts the delay. Turning tips off does not remove these Help pages."),
                        HelpCatalog.newEntry("Right-click a HUD line", "The first choices are always Show $ amounts, Show in HUD and All display settings. Right-click visible text for a named This line submenu with its own choices and Settings for this line. Blank space shows only the general choices. Warning lines have no direct hide action. Change text size and Min using the controls at the top."),
                        HelpCatalog.newEntry("Min, Keep on top and X", "Min uses a more compact HUD layout. Keep on top keeps the window above other windows. X closes it; use the optional round restore button or Pipper: Open HUD to open it again.")));
    }
}
