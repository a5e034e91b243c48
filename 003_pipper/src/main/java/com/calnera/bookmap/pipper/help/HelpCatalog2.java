/*
 * Supplies the help text for several settings panels as ordered lists of sections, each built from
 * a heading and labelled entries through HelpCatalog's newSection and newEntry factory methods.
 * Each of the five static methods returns the sections for one group of panels by passing newly
 * built sections to List.of, so the class keeps no fields and shares no state between calls. An
 * entry has a title and a description, and it can take further entries as child options where a
 * control offers a fixed set of choices. The order in the source is the order of the returned
 * section list.
 */
package com.calnera.bookmap.pipper.help;

import java.util.List;

/**
 * Help text for the settings panels, grouped into sections of labelled entries.
 */
final class HelpCatalog2 {

    /**
     * Private and empty, so the class cannot be instantiated. With the class final and every other
     * member static, the text is reached only through the static methods. Because those methods
     * are package-private, only code in this package can call them.
     */
    private HelpCatalog2() {
    }

    /**
     * Returns eleven sections in this order: trade log, recording, screenshots, screenshot
     * options, example categories, setup types, checklist editor, custom categories, reason lists,
     * stats options and data management. Every call runs all the newSection and newEntry calls
     * again and returns a new list, since nothing is cached here. Titles repeat across sections:
     * Add, Name, Category, Rename, Move up, Move down and Cancel each occur more than once. A
     * title alone therefore does not identify an entry; its section heading is needed as well.
     */
    static List<HelpCatalog.HelpSection> tradeLogHelp() {
        // List.of keeps the argument order and returns an unmodifiable list, so changing the
        // result throws UnsupportedOperationException. A null from any newSection call makes
        // List.of throw NullPointerException. Extra newEntry arguments after the text, such as
        // Dark and Light under Review windows theme or the four delays under Capture delay, list a
        // control's choices. The limits and defaults written in the text, such as 12 checklist
        // items of at most 120 characters or 1–1,440 minutes, are plain strings that nothing here
        // checks, so a changed limit needs its text edited by hand.
        return List.of(
                HelpCatalog.newSection("Trade Log",
                        HelpCatalog.newEntry("Open Trade Log…", "Open your trade history and review tools."),
                        HelpCatalog.newEntry("Open Trade Notes…", "Open the floating notes window for the trade you are reviewing. It shares the Trade Log detail notes and follows the review card, Trade Log selection and markup pen."),
                        HelpCatalog.newEntry("Open Trade Calendar…", "Open Calendar in the Trade Log, with Today for the current session and the month view for daily results and review coverage."),
                        HelpCatalog.newEntry("Review windows theme", "Choose review-window colors for Trade Log, Trade Notes and Calendar. Dark is the default.",
                                HelpCatalog.newEntry("Dark", "Use the dark palette."),
                                HelpCatalog.newEntry("Light", "Use the light palette.")),
                        HelpCatalog.newEntry("Show review colors on the calendar", "Show calendar review coloring. This is separate from its screenshot camera mark."),
                        HelpCatalog.newEntry("Planning and review tools", "Show Daily Plan, rules, focus, goal, day scores, Mark day reviewed and calendar review colors. Off keeps Journal trades, Plan notes, What went well and What to improve; saved data is not deleted."),
                        HelpCatalog.newEntry("Size notes", "For real-account trades, show a Stats note when your results at larger sizes differ from your smaller-size results beyond the statistical threshold. Also show a gray HUD line when a trade opens larger than usual and your last 30 real-account trades average below zero R. R expresses a result as a multiple of its recorded risk."),
                        HelpCatalog.newEntry("Quick tags during a trade", "Show Tag this moment on the HUD and the tag badge on its icon. Tagging in Review remains available when this is off.")
                ),
                HelpCatalog.newSection("Recording",
                        HelpCatalog.newEntry("Save practice trades and manual records", "Live trades are always recorded. This controls saving Sim and Replay trades, missed trades and manually entered trades. Turning it off keeps existing records. The HUD pause affects automatic Sim and Replay recording only."),
                        HelpCatalog.newEntry("Save Replay trades", "Save Replay trades when practice saving is enabled and recording is not paused. Replay has its own log; existing records are kept."),
                        HelpCatalog.newEntry("Watch price after each exit (5, 10, 15, 30 and 60 min)", "Follow prices already arriving on the Bookmap chart for up to an hour after the trade closes, to measure how far they move each way. A watch that ends early is shown as not measured, rather than counted as zero."),
                        HelpCatalog.newEntry("Trade price data", "Choose how much price history Pipper saves while a trade is open. The choice applies to trades opened afterwards. It cannot add missing price history to older trades.",
                                HelpCatalog.newEntry("Summary", "Save each new price furthest in the trade’s favor, together with the worst price reached before and after it, in the trade record."),
                                HelpCatalog.newEntry("Complete", "Save the Summary details plus every price change in a separate encrypted file on this computer.")),
                        HelpCatalog.newEntry("Disk used by Complete files", "Show how much disk space the saved Complete price-history files use, in KB or MB. Measuring means Pipper has not finished checking their size.")
                ),
                HelpCatalog.newSection("Trade screenshots",
                        HelpCatalog.newEntry("Capture trade screenshots", "Enable automatic entry, exit and finished-markup shots and the HUD camera. Off stops capture work and screenshot writes. Images stay on this computer. Failed captures carry a reason; read capture status in Diagnostics."),
                        HelpCatalog.newEntry("Show the screenshot mark on calendar cells", "Green means all trades in that period have screenshots; amber with a cross means some are missing. Hide the camera without hiding review marks or hover counts. This control appears when capture is off or its mark is already hidden.")
                ),
                HelpCatalog.newSection("Screenshot options",
                        HelpCatalog.newEntry("Capture delay", "Choose the automatic entry/exit shot delay. Exit always waits about a second for its bubble to render; finished-markup shots fire when the pen turns off.",
                                HelpCatalog.newEntry("At the moment", "Capture the fill view, subject to the exit wait."),
                                HelpCatalog.newEntry("1 second", "Wait one second."),
                                HelpCatalog.newEntry("5 seconds", "Wait five seconds."),
                                HelpCatalog.newEntry("10 seconds", "Wait ten seconds.")),
                        HelpCatalog.newEntry("Screenshots folder", "Enter a local folder. Empty uses ~/.pipper/screenshots. Press Enter or leave the field to commit it."),
                        HelpCatalog.newEntry("Browse…", "Choose a screenshot directory; cancel leaves it unchanged."),
                        HelpCatalog.newEntry("Capture area", "Choose how much of Bookmap each shot frames.",
                                HelpCatalog.newEntry("Whole window", "Default. Include the Bookmap window, volume profile and right-side graphs."),
                                HelpCatalog.newEntry("Chart only", "Capture the heatmap chart area.")),
                        HelpCatalog.newEntry("Trade screenshot folders", "Choose the organization of new trade shots. Old shots stay where they are and remain linked. Unlinked shots and examples have separate folders.",
                                HelpCatalog.newEntry("By day", "Default. Group by month and day."),
                                HelpCatalog.newEntry("By instrument", "Group by instrument, month and day.")),
                        HelpCatalog.newEntry("Capture real trades", "Allow automatic screenshots and the camera button for real-account trades when Capture trade screenshots is on."),
                        HelpCatalog.newEntry("Capture sim trades", "Allow automatic screenshots and the camera button for Sim practice-account trades when Capture trade screenshots is on."),
                        HelpCatalog.newEntry("Capture replay trades", "Allow automatic screenshots and the camera button for Replay trades when Capture trade screenshots is on. Sim and Replay image names are marked so you can tell them apart from real trades."),
                        HelpCatalog.newEntry("Also capture adds and partial exits", "Off by default. Take an extra numbered shot for each add or partial exit. Entry, exit and finished-markup shots are unchanged; frequent scaling creates more images.")
                ),
                HelpCatalog.newSection("Example categories",
                        HelpCatalog.newEntry("Category", "Choose a chart-example category, including retired entries. This is the same list used by Examples."),
                        HelpCatalog.newEntry("Name", "Type the name for an addition or rename."),
                        HelpCatalog.newEntry("Add", "Add a nonblank name not already used by an active category."),
                        HelpCatalog.newEntry("Rename", "Rename the selection; its examples follow the renamed category."),
                        HelpCatalog.newEntry("Retire / bring back", "Hide a category from current use or bring it back. Existing examples keep it."),
                        HelpCatalog.newEntry("Delete", "Delete only an unused category, counting references in Recently deleted too. The confirmation names it and warns that deletion cannot be undone. A category in use can be retired.")
                ),
                HelpCatalog.newSection("Setup types",
                        HelpCatalog.newEntry("Setup types", "Select a setup to edit. List order is HUD Setup dropdown order; names are your own data."),
                        HelpCatalog.newEntry("Add…", "Enter a new setup name and choose OK or Cancel. Names must be different even if you change capital letters or add spaces around them. If a name already exists, Pipper tells you which one and keeps your text available to edit. A new setup is selected in Playbook only; it does not tag a trade."),
                        HelpCatalog.newEntry("Rename…", "Enter the selected setup’s new name. Pipper checks for an existing name without treating capital letters or surrounding spaces as a difference. A conflict shows a reason and keeps your text available to edit; Cancel leaves the setup unchanged. If a setup-name change is still saving, wait for it to finish before trying again."),
                        HelpCatalog.newEntry("Remove", "Remove the setup’s current list/definition and associated Playbook entry. If it has an image, checklist, caption or market environment, the confirmation explains their removal. Historical trades keep saved tags, definitions and ticks."),
                        HelpCatalog.newEntry("Define…", "Edit its multiline definition: what qualifies it and its entry, exit and context mechanics. OK accepts the text; Cancel leaves it unchanged."),
                        HelpCatalog.newEntry("Checklist…", "Open its checklist editor. A trade keeps the checklist as it was when ticked."),
                        HelpCatalog.newEntry("Move up", "Move the selected setup earlier in the picker."),
                        HelpCatalog.newEntry("Move down", "Move the selected setup later in the picker.")
                ),
                HelpCatalog.newSection("Checklist editor",
                        HelpCatalog.newEntry("Item", "Type one checklist line. A checklist can have up to 12 items; each line is trimmed to at most 120 characters. An item with the same text, ignoring letter case, is refused."),
                        HelpCatalog.newEntry("Add", "Add the typed item."),
                        HelpCatalog.newEntry("Change", "Replace the selected item with the typed text."),
                        HelpCatalog.newEntry("Remove", "Remove the selected item from this checklist."),
                        HelpCatalog.newEntry("Move up", "Move the selected item earlier."),
                        HelpCatalog.newEntry("Move down", "Move the selected item later."),
                        HelpCatalog.newEntry("OK", "Save this edited checklist."),
                        HelpCatalog.newEntry("Cancel", "Close without saving checklist edits.")
                ),
                HelpCatalog.newSection("Custom categories",
                        HelpCatalog.newEntry("Category", "Choose an active custom category. Up to 20 categories; a trade can have one value per category in Review."),
                        HelpCatalog.newEntry("Value", "Choose a value to rename or retire. To act on the whole category instead, choose the category itself."),
                        HelpCatalog.newEntry("Name", "Enter a name for the next action."),
                        HelpCatalog.newEntry("Add category", "Create a category from Name."),
                        HelpCatalog.newEntry("Add value", "Add Name as a value under the selected category."),
                        HelpCatalog.newEntry("Rename", "Rename the selected value or category itself."),
                        HelpCatalog.newEntry("Retire", "Remove the selection from current pickers. Existing trades keep it.")
                ),
                HelpCatalog.newSection("Reason lists",
                        HelpCatalog.newEntry("Miss reasons", "Reasons for trades you did not take, used by the missed-trade flag."),
                        HelpCatalog.newEntry("Execution errors", "Mistake tags for trades you took, used by the trade card."),
                        HelpCatalog.newEntry("Emotional states", "Your own descriptions of how you felt during a trade."),
                        HelpCatalog.newEntry("×", "Remove this reason from the current picker. Previously tagged trades keep and display it."),
                        HelpCatalog.newEntry("Add", "Type a reason and press Add or Enter. HindSight sees shared-list edits after Reload."),
                        HelpCatalog.newEntry("Reset to defaults", "Reset only this reason list to shipped entries, clearing its additions and removals. Past logged tags remain."),
                        HelpCatalog.newEntry("Reset all reason lists to defaults", "Immediately restore all three reason lists to the supplied entries, removing your list additions and removals. There is no confirmation dialog. Tags already saved on past trades remain.")
                ),
                HelpCatalog.newSection("Stats options",
                        HelpCatalog.newEntry("Capture % compares with", "Choose the reference used to calculate how much of a trade’s available move you kept. A dash means the trade did not save enough information for that comparison.",
                                HelpCatalog.newEntry("Show both", "Show both supported benchmarks."),
                                HelpCatalog.newEntry("Plan-adjusted", "Measure against the plan, only when each target had its own contract."),
                                HelpCatalog.newEntry("Full-size peak", "Compare what you banked with the most the whole position was up, before fees.")),
                        HelpCatalog.newEntry("Show Behavioral Risk Alerts in Stats", "Off by default. Mark possible tilt signals from recorded trades matching the Stats filters. These are review signals, not diagnoses or order controls."),
                        HelpCatalog.newEntry("Post-loss continuation", "Turn this review rule on and choose a time from 1–1,440 minutes. It marks the next entry if it occurs within that time after a loss, using the dollar result selected in Stats. Default 30 minutes."),
                        HelpCatalog.newEntry("Loss streak", "Turn this review rule on and choose 2–20 consecutive losses, using the dollar result selected in Stats. Default 3."),
                        HelpCatalog.newEntry("High frequency", "Turn this review rule on and choose 2–100 trades as its threshold. The time period comes from High frequency within (minutes). Default 8 trades."),
                        HelpCatalog.newEntry("High frequency within (minutes)", "Set the high-frequency window to 1–1440 minutes. Default: 60 minutes.")
                ),
                HelpCatalog.newSection("Your data",
                        HelpCatalog.newEntry("Back up trade data…", "Save a dated backup of trade data and review exports."),
                        HelpCatalog.newEntry("Restore from backup…", "Choose a local backup, newest first. Current trade data and exports are replaced after the current state is backed up. Settings and orders are untouched. The dialog says when no backups are found."),
                        HelpCatalog.newEntry("Clear all trades…", "Erase the trade log, Replay log, review exports and closed-trade HUD history. Type the exact uppercase word DELETE to enable Clear all trades. A backup is written first; settings and real orders are untouched. Cancel leaves records in place."),
                        HelpCatalog.newEntry("Account labels…", "Give observed broker and practice accounts display names. Exports use labels rather than account numbers. This does not move trades between accounts. Edit labels and choose OK or Cancel; no observed accounts means nothing to label.")
                )
        );
    }

    /**
     * Returns four sections: instrument profiles, fees, the source of opening context, and the
     * hand-entered context fields. The title Type occurs in two sections with different children.
     * Under Instrument profiles it has four options, starting with Type not set. Under Fees it has
     * only Futures, Stocks and Crypto. The two lists must be kept separately when the asset types
     * change. Like the other methods, this one builds a new unmodifiable list on every call.
     */
    static List<HelpCatalog.HelpSection> instrumentHelp() {
        // In the Enter by hand section, the eleven price fields from Prior high to Today's open
        // end with the same sentence about optional prices that are omitted when blank or
        // unreadable. Changing that behaviour means rewording all eleven strings. The order of fee
        // lookup stated under Product / How charged / Amount (contract override, then product fee,
        // then asset-type default) and the five charging options under How you are charged are
        // text only. They must be kept in step with the fee settings by hand. The same applies to
        // the four markets listed under Market.
        return List.of(
                HelpCatalog.newSection("Instrument profiles",
                        HelpCatalog.newEntry("Search", "Filter by part of a symbol or family. Filtering changes no saved data."),
                        HelpCatalog.newEntry("Instrument profiles", "Select an instrument to load its saved type, family and dollar value per point into the editor. These are descriptions of instruments, not saved sets of Pipper settings."),
                        HelpCatalog.newEntry("Symbol", "Enter a symbol to add an instrument Pipper has not seen in this session."),
                        HelpCatalog.newEntry("Type", "Set the asset type when Bookmap does not supply it.",
                                HelpCatalog.newEntry("Type not set", "Leave the instrument without a manually specified asset type."),
                                HelpCatalog.newEntry("Futures", "Treat it as a future."),
                                HelpCatalog.newEntry("Stocks", "Treat it as stock."),
                                HelpCatalog.newEntry("Crypto", "Treat it as crypto.")),
                        HelpCatalog.newEntry("Family", "Choose the group used by Stats, such as ES or NQ. Leave blank for Unclassified. For futures, type and family apply to all expiries of that product on its exchange. Past trades are regrouped when displayed; their saved records are not rewritten."),
                        HelpCatalog.newEntry("Dollars per point", "Optionally set the dollars represented by one full price point for this contract. This value stays with that contract. Stocks use $1 per point per share. Fees are set separately. If the entered value cannot be read, no override is saved."),
                        HelpCatalog.newEntry("Add / save instrument", "Save the current editor values. Selecting another instrument loads its saved values; save first to keep your edits."),
                        HelpCatalog.newEntry("Clear family", "Ask before clearing the selected instrument’s Family and resetting Type to Type not set. The confirmation names the instrument and its current Family. Choose Clear family to save those changes along with the Dollars per point currently in the editor. Recorded trades and fees stay unchanged. Cancel, Escape or closing the dialog preserves the saved profile and your unsaved editor values.")
                ),
                HelpCatalog.newSection("Fees",
                        HelpCatalog.newEntry("Product / How charged / Amount", "Show fees for products, individual contract overrides and the futures, stocks and crypto defaults. Pipper uses an individual contract’s override first, then its product fee, then its asset-type default. A futures product fee covers all its expiries. No saved fee and an explicitly saved zero fee are different."),
                        HelpCatalog.newEntry("Edit…", "Open a row’s fee editor. Saved fees apply to trades closing afterwards; already-closed trades keep their recorded fee. Change an individual old trade’s fee in Review."),
                        HelpCatalog.newEntry("Add product…", "Open Add a product to set a fee before trading it."),
                        HelpCatalog.newEntry("Product (for example MES)", "Enter the product symbol for the fee."),
                        HelpCatalog.newEntry("Type", "Select the product asset class.",
                                HelpCatalog.newEntry("Futures", "Classify this product as a futures product."),
                                HelpCatalog.newEntry("Stocks", "Classify this product as stock."),
                                HelpCatalog.newEntry("Crypto", "Classify this product as a cryptocurrency.")),
                        HelpCatalog.newEntry("How you are charged", "Choose the rate’s units.",
                                HelpCatalog.newEntry("No execution fee", "Record $0.00."),
                                HelpCatalog.newEntry("Round trip per contract", "Dollars per contract for a completed entry-and-exit round trip."),
                                HelpCatalog.newEntry("Per contract, each side", "Dollars per executed contract on each side; entry and exit each count."),
                                HelpCatalog.newEntry("Per executed share, each side", "Dollars per executed share on each side; entry and exit each count."),
                                HelpCatalog.newEntry("Flat per completed trade", "One total charge per completed trade, using the dollar value you enter in Amount ($), rather than a charge for each contract or share.")),
                        HelpCatalog.newEntry("Amount ($)", "Enter a dollar rate of zero or more. No execution fee uses zero and needs no amount."),
                        HelpCatalog.newEntry("Save", "Save a valid fee. Failure status means the change was not saved."),
                        HelpCatalog.newEntry("Cancel", "Close the fee dialog without saving edits."),
                        HelpCatalog.newEntry("Remove this fee", "For product and contract rows, remove the override. A contract then uses its product fee or asset default; a product uses its asset default. Default rows have no Remove action.")
                ),
                HelpCatalog.newSection("Opening context (optional)",
                        HelpCatalog.newEntry("Market", "Choose the market whose mode and saved manual context you want to edit.",
                                HelpCatalog.newEntry("ES", "Edit ES opening context."),
                                HelpCatalog.newEntry("NQ", "Edit NQ opening context."),
                                HelpCatalog.newEntry("YM", "Edit YM opening context."),
                                HelpCatalog.newEntry("RTY", "Edit RTY opening context.")),
                        HelpCatalog.newEntry("Mode", "Choose the source for this market.",
                                HelpCatalog.newEntry("Off", "Do not save opening context with its trades."),
                                HelpCatalog.newEntry("Enter by hand", "Show fields you fill in and confirm for the current Bookmap trading day. The description fields store your own words; Pipper does not calculate those descriptions for you."),
                                HelpCatalog.newEntry("From ForeSight", "Read AMT ForeSight context for one market at a time. Selecting this market switches any other ForeSight market off. Missing context remains unavailable.")),
                        HelpCatalog.newEntry("Instrument (as Bookmap names it)", "Select or type the exact Bookmap instrument for this market. Saving refuses a different market’s instrument.")
                ),
                HelpCatalog.newSection("Enter by hand",
                        HelpCatalog.newEntry("Day type", "Enter the day-type description. Optional text, not a fixed choice list; blank means unknown."),
                        HelpCatalog.newEntry("Day type source", "Enter the source of that day-type description. Optional text, not a fixed choice list; blank means unknown."),
                        HelpCatalog.newEntry("Auto bias", "Optionally type the automatic market-bias description you want recorded with the trade. This is a text field, not a choice list. Leave blank when unknown."),
                        HelpCatalog.newEntry("User bias", "Enter your own bias. Optional text, not a fixed choice list; blank means unknown."),
                        HelpCatalog.newEntry("Balance", "Optionally describe the market’s balance context. This is market context, not your account balance. It is a text field, not a choice list; leave blank when unknown."),
                        HelpCatalog.newEntry("Nearest level", "Enter the nearest-level description. Optional text, not a fixed choice list; blank means unknown."),
                        HelpCatalog.newEntry("Node above", "Optional notes about what you call node above price in your own trading method. Pipper saves your words as entered; it does not find or calculate this for you. Leave blank when unknown."),
                        HelpCatalog.newEntry("Node below", "Optional notes about what you call node below price in your own trading method. Pipper saves your words as entered; it does not find or calculate this for you. Leave blank when unknown."),
                        HelpCatalog.newEntry("Fuel above", "Optional notes about what you call fuel above price in your own trading method. Pipper saves your words as entered; it does not find or calculate this for you. Leave blank when unknown."),
                        HelpCatalog.newEntry("Fuel below", "Optional notes about what you call fuel below price in your own trading method. Pipper saves your words as entered; it does not find or calculate this for you. Leave blank when unknown."),
                        HelpCatalog.newEntry("IB state", "Optionally describe the initial balance (IB), the market’s opening balance period. This is a text field, not a choice list; leave blank when unknown."),
                        HelpCatalog.newEntry("Confluence", "Optional notes about confluence in your own trading method. Pipper stores what you type; it does not identify or calculate confluence for you. Leave blank when unknown."),
                        HelpCatalog.newEntry("Session phase", "Enter the session-phase description. Optional text, not a fixed choice list; blank means unknown."),
                        HelpCatalog.newEntry("Prior high", "Prior high. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("Prior low", "Prior low. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("Prior close", "Prior close. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("PVPOC", "Prior point of control. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("PVAH", "Prior value area high. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("PVAL", "Prior value area low. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("Settlement", "Settlement. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("ONH", "Overnight high. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("ONL", "Overnight low. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("ONVPOC", "Overnight point of control. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("Today's open", "Today's open. Enter an optional price, not a distance. Blank or unreadable levels are omitted."),
                        HelpCatalog.newEntry("Save", "Save the displayed manual context for this market and the current Bookmap trading day. A trading day and matching instrument are required."),
                        HelpCatalog.newEntry("Confirm for current Bookmap trading day", "Save the displayed context against the current day. The button names the day when known; old-day context needs confirmation again."),
                        HelpCatalog.newEntry("Remove saved context", "Remove manual context for the selected market."),
                        HelpCatalog.newEntry("Manual context status", "Shows absent, unconfirmed, confirmed, removed or failed-to-save context. Changing markets loads saved fields; uncommitted text is not a separate saved profile.")
                )
        );
    }

    /**
     * Returns six sections: style presets, chart show/hide switches, callout options, lines and
     * shapes, callout colors and saved callout positions. It is the largest list because each
     * numeric control lists every allowed value as its own child entry. Entries such as Apply
     * style, Undo the last style change and Reset markup colors and weights describe what a preset
     * keeps and what it replaces. Those statements are strings only and must be edited if the
     * style behaviour changes.
     */
    static List<HelpCatalog.HelpSection> markupHelp() {
        // Box border weight runs from 0.5 to 2.5 in steps of 0.1, giving (2.5 − 0.5) / 0.1 + 1 =
        // 21 children. Its whole values are titled "1" and "2", while their texts read "1.0
        // pixels." and "2.0 pixels.". Other ranges give these counts: corner radius 0–12 gives 13,
        // accent bar 0–5 gives 6, padding 4–14 gives 11, arrow head 6–14 gives 9 and marker size
        // 5–10 gives 6. Text size has no children even though its text names a 12–22 range. Bold
        // and Plain appear in different orders across the weight entries.
        return List.of(
                HelpCatalog.newSection("Style",
                        HelpCatalog.newEntry("Style",
                                "Choose a preset name, then choose Apply style to use it. Selecting a name alone does not change the markup. Removed styles are hidden until you restore them. Pipper default is always available.",
                                HelpCatalog.newEntry("Pipper default", "The supplied Pipper colors, shapes and line weights. Text size, typeface, arranged positions and show/hide choices are kept."),
                                HelpCatalog.newEntry("Modern", "Thin lines, rounded corners, muted colors and wider spacing."),
                                HelpCatalog.newEntry("Industrial", "Square corners, steel and amber colors, and heavier borders."),
                                HelpCatalog.newEntry("Classic", "Plain rectangular boxes with restrained text and decoration."),
                                HelpCatalog.newEntry("Blueprint", "Blue drawing-style colors, square corners and angled connectors."),
                                HelpCatalog.newEntry("Paper / Sketch", "A pencil-like look with rounded corners and outlined boxes without a background fill."),
                                HelpCatalog.newEntry("High Contrast", "A contrasting palette that does not rely only on red versus green."),
                                HelpCatalog.newEntry("Blush", "Rose colors with warm neutral tones."),
                                HelpCatalog.newEntry("Plum & Sage", "Muted violet and sage colors."),
                                HelpCatalog.newEntry("Presentation", "A heavier border and filled circular step numbers to make the trade sequence easier to follow."),
                                HelpCatalog.newEntry("Xeno", "The more vivid preset with a heavier border and filled circular step numbers.")),
                        HelpCatalog.newEntry("Apply style", "Replace the individual markup colors, shapes and line weights with the selected preset. Keep your show/hide choices, arranged positions, text size and typeface."),
                        HelpCatalog.newEntry("Undo the last style change", "Put back the exact look from before the last Apply style action. There is one undo step. The button is disabled when no saved previous look is available."),
                        HelpCatalog.newEntry("Remove this style from the list", "Hide the selected preset from the list without deleting it. You cannot remove Pipper default or the style currently applied. Apply another style first if you want to hide the current one."),
                        HelpCatalog.newEntry("Restore removed styles", "Bring all removed styles back without changing the current look.")
                ),
                HelpCatalog.newSection("Show on chart",
                        HelpCatalog.newEntry("Entry callout", "The numbered callout at the entry fill, carrying the setup tag and direction. Shipped default: on."),
                        HelpCatalog.newEntry("Exit callout", "The numbered callout at the closing fill, with its exit reason. Shipped default: on."),
                        HelpCatalog.newEntry("Stop-move markers", "Every stop adjustment made after the plan was locked, placed at the moment it moved and tagged tightened or widened, plus its side of entry. Shipped default: on."),
                        HelpCatalog.newEntry("Target-move markers", "Every target adjustment made after the plan was locked, tagged improved or deteriorated. Shipped default: on."),
                        HelpCatalog.newEntry("Size-change markers", "Recorded position-size changes. Shown unclassified — a size change is not judged against the plan. Shipped default: on."),
                        HelpCatalog.newEntry("Stop and plan levels", "The locked plan's stop price line, spanning the trade. Shipped default: on."),
                        HelpCatalog.newEntry("Planned target levels", "The target rungs typed into the plan, each tagged with its recorded outcome (hit, bailed or missed). Hidden by default: these are the planned numbers, not where the exit orders were actually placed. Shipped default: off."),
                        HelpCatalog.newEntry("Risk-neutral level", "Show the recorded price where exits covered the stop risk on the remaining position, marked reached or not reached. Use the saved group of risk-neutral exits where present; otherwise show the single risk-neutral guide. Default on."),
                        HelpCatalog.newEntry("MAE level", "Show the price of the largest move against the trade while it was open. MAE means maximum adverse excursion. Default off."),
                        HelpCatalog.newEntry("MFE level", "Show the price of the largest move in the trade’s favor while it was open. MFE means maximum favorable excursion. Default off."),
                        HelpCatalog.newEntry("Plan-drift summary", "Show how the recorded trade differed from its locked plan. Default off."),
                        HelpCatalog.newEntry("Numbered step badges", "The step number at the front of each callout, which reads the trade as a sequence. Off shows the callout text alone. Shipped default: on."),
                        HelpCatalog.newEntry("Fees/slippage disclaimer", "The disclaimer at the end of a callout's facts: \"fees excluded; never guaranteed\", or \"fees/slippage excluded; never guaranteed\" where the price has not filled yet. Off removes it from the chart callouts only; the review popup, the Trade Log and every export keep the full record. Shipped default: on."),
                        HelpCatalog.newEntry("Show event markers", "The small shape at each event's exact time and price. Off leaves its callout, connector and interaction unchanged. Shipped default: on."),
                        HelpCatalog.newEntry("Connector lines", "The leader lines and arrow heads joining each callout to its point on the chart. Off leaves the callout boxes floating free. Shipped default: on."),
                        HelpCatalog.newEntry("Trade-stats callout", "A summary box on the chart carrying the trade's own numbers — instrument, direction and size, then setup, trigger, time held, planned and achieved R:R, MAE / MFE, how much of the run was captured, and the error tags and scores you gave the trade. Hidden by default: it is the tallest box the markup draws. Drag it anywhere and it stays there; hide this one trade's copy from the annotation manager. Shipped default: off."),
                        HelpCatalog.newEntry("Tilt review badge", "Show the recorded warning signs when a reviewed trade began during a Tilt warning episode that day. These describe what Pipper recorded; they do not establish why you took the trade. Default on."),
                        HelpCatalog.newEntry("Review tags and scores", "Adds your error tags and the three scores you gave the trade to the trade-stats box, only the ones you set. Shipped default: on."),
                        HelpCatalog.newEntry("Missed trades", "In the day view, shows the day's missed trades on this instrument with their reason and outcome. They are trades you did not take, never fills. Shipped default: on."),
                        HelpCatalog.newEntry("Runner labels", "When the trade saved how many contracts were runners, its last target level reads Runner instead of its T number. Where the levels are your real orders, the trade-stats box says how many contracts were runners. Shipped default: on.")
                ),
                HelpCatalog.newSection("Callouts",
                        HelpCatalog.newEntry("Callout detail", "Choose how much text chart callouts show. The Trade Log, review popup and exports keep the complete record regardless of this display choice.",
                                HelpCatalog.newEntry("Full", "Default. Show title and facts."),
                                HelpCatalog.newEntry("Minimal", "Show the title only; intermediate banked-point details are hidden.")),
                        HelpCatalog.newEntry("Markup scope", "Choose whether the chart shows the selected trade or all trades from that day on this instrument. The pen and review card still act on the selected trade.",
                                HelpCatalog.newEntry("Trade", "Default. Selected trade only."),
                                HelpCatalog.newEntry("Day", "All trades of its day on this instrument.")),
                        HelpCatalog.newEntry("Combine crowded callouts", "Choose how Pipper groups callouts that would crowd together. Click a combined box to expand it; click again to combine it.",
                                HelpCatalog.newEntry("Live", "Update which callouts are combined as you zoom and pan. Default. Live here means changing the grouping with the chart, not a real-money account."),
                                HelpCatalog.newEntry("Locked", "Choose the grouping once when the trade markup opens, then keep those groups while you arrange the callouts."))
                ),
                HelpCatalog.newSection("Lines and shapes",
                        HelpCatalog.newEntry("Connector shape", "Choose every connector’s path; it is remembered while connectors are hidden.",
                                HelpCatalog.newEntry("Arc", "Default. Curved leader."),
                                HelpCatalog.newEntry("Straight", "Direct leader."),
                                HelpCatalog.newEntry("Elbow", "Right-angled leader.")),
                        HelpCatalog.newEntry("Level line weight", "Choose the thickness of horizontal plan, target, risk-neutral and excursion lines. Thin is the default. Excursion lines mark the furthest moves against or in favor of the trade.",
                                HelpCatalog.newEntry("Thin", "Draw thin horizontal level lines."),
                                HelpCatalog.newEntry("Normal", "Draw normal horizontal level lines."),
                                HelpCatalog.newEntry("Medium", "Draw medium horizontal level lines."),
                                HelpCatalog.newEntry("Thick", "Draw thick horizontal level lines.")),
                        HelpCatalog.newEntry("Connector weight", "Choose the thickness of the lines and arrow heads joining callouts to chart events. Default Normal.",
                                HelpCatalog.newEntry("Thin", "Draw thin lines joining callouts to chart events."),
                                HelpCatalog.newEntry("Normal", "Draw normal lines joining callouts to chart events."),
                                HelpCatalog.newEntry("Medium", "Draw medium lines joining callouts to chart events."),
                                HelpCatalog.newEntry("Thick", "Draw thick lines joining callouts to chart events.")),
                        HelpCatalog.newEntry("Text size", "Choose 12-22 point markup text; default 12. Resize headlines, detail text, note boxes and level tags together. This is separate from HUD and Settings A-/A+ and is preserved by style presets."),
                        HelpCatalog.newEntry("Text face", "Choose the markup typeface independently of style presets.",
                                HelpCatalog.newEntry("Sans-serif", "Use the default plain-edged typeface."),
                                HelpCatalog.newEntry("Serif", "Use letters with small strokes at their ends."),
                                HelpCatalog.newEntry("Monospaced", "Give every character the same width. Callouts may need more room.")),
                        HelpCatalog.newEntry("Box corner radius", "How rounded a callout box's corners are, in pixels. 0 is a square corner.",
                                HelpCatalog.newEntry("0", "0 pixels."),
                                HelpCatalog.newEntry("1", "1 pixel."),
                                HelpCatalog.newEntry("2", "2 pixels."),
                                HelpCatalog.newEntry("3", "3 pixels."),
                                HelpCatalog.newEntry("4", "4 pixels."),
                                HelpCatalog.newEntry("5", "5 pixels."),
                                HelpCatalog.newEntry("6", "6 pixels."),
                                HelpCatalog.newEntry("7", "7 pixels."),
                                HelpCatalog.newEntry("8", "8 pixels."),
                                HelpCatalog.newEntry("9", "9 pixels."),
                                HelpCatalog.newEntry("10", "10 pixels."),
                                HelpCatalog.newEntry("11", "11 pixels."),
                                HelpCatalog.newEntry("12", "12 pixels.")),
                        HelpCatalog.newEntry("Box border weight", "Thickness of a callout box’s outline, from 0.5 to 2.5 pixels. A thicker outline covers more of the chart behind it.",
                                HelpCatalog.newEntry("0.5", "0.5 pixels."),
                                HelpCatalog.newEntry("0.6", "0.6 pixels."),
                                HelpCatalog.newEntry("0.7", "0.7 pixels."),
                                HelpCatalog.newEntry("0.8", "0.8 pixels."),
                                HelpCatalog.newEntry("0.9", "0.9 pixels."),
                                HelpCatalog.newEntry("1", "1.0 pixels."),
                                HelpCatalog.newEntry("1.1", "1.1 pixels."),
                                HelpCatalog.newEntry("1.2", "1.2 pixels."),
                                HelpCatalog.newEntry("1.3", "1.3 pixels."),
                                HelpCatalog.newEntry("1.4", "1.4 pixels."),
                                HelpCatalog.newEntry("1.5", "1.5 pixels."),
                                HelpCatalog.newEntry("1.6", "1.6 pixels."),
                                HelpCatalog.newEntry("1.7", "1.7 pixels."),
                                HelpCatalog.newEntry("1.8", "1.8 pixels."),
                                HelpCatalog.newEntry("1.9", "1.9 pixels."),
                                HelpCatalog.newEntry("2", "2.0 pixels."),
                                HelpCatalog.newEntry("2.1", "2.1 pixels."),
                                HelpCatalog.newEntry("2.2", "2.2 pixels."),
                                HelpCatalog.newEntry("2.3", "2.3 pixels."),
                                HelpCatalog.newEntry("2.4", "2.4 pixels."),
                                HelpCatalog.newEntry("2.5", "2.5 pixels.")),
                        HelpCatalog.newEntry("Accent bar width", "The width of the colored bar down the left edge of a callout box. 0 removes it.",
                                HelpCatalog.newEntry("0", "0 pixels."),
                                HelpCatalog.newEntry("1", "1 pixel."),
                                HelpCatalog.newEntry("2", "2 pixels."),
                                HelpCatalog.newEntry("3", "3 pixels."),
                                HelpCatalog.newEntry("4", "4 pixels."),
                                HelpCatalog.newEntry("5", "5 pixels.")),
                        HelpCatalog.newEntry("Callout padding", "Space between the callout text and its box edge, in pixels. More padding makes the box larger and covers more chart area.",
                                HelpCatalog.newEntry("4", "4 pixels."),
                                HelpCatalog.newEntry("5", "5 pixels."),
                                HelpCatalog.newEntry("6", "6 pixels."),
                                HelpCatalog.newEntry("7", "7 pixels."),
                                HelpCatalog.newEntry("8", "8 pixels."),
                                HelpCatalog.newEntry("9", "9 pixels."),
                                HelpCatalog.newEntry("10", "10 pixels."),
                                HelpCatalog.newEntry("11", "11 pixels."),
                                HelpCatalog.newEntry("12", "12 pixels."),
                                HelpCatalog.newEntry("13", "13 pixels."),
                                HelpCatalog.newEntry("14", "14 pixels.")),
                        HelpCatalog.newEntry("Callout fill", "Choose whether a callout has a translucent background or only a border and text.",
                                HelpCatalog.newEntry("Wash", "Draw a translucent background behind the callout text."),
                                HelpCatalog.newEntry("Outline only", "Draw the border and text with no background fill.")),
                        HelpCatalog.newEntry("Callout fill opacity", "Set how solid the callout background looks. Fully left is transparent, like Outline only; fully right is solid. The default is the supplied translucent fill."),
                        HelpCatalog.newEntry("Level line pattern", "Unavailable in this build. Horizontal level lines are solid; Settings does not offer a line-pattern choice."),
                        HelpCatalog.newEntry("Arrow head", "Choose the shape at the end of the line that joins a callout to its chart event.",
                                HelpCatalog.newEntry("Filled", "Draw a filled triangular arrow head."),
                                HelpCatalog.newEntry("Open", "Draw an outlined arrow head."),
                                HelpCatalog.newEntry("None", "Draw the connector without an arrow head.")),
                        HelpCatalog.newEntry("Arrow head size", "Set the arrow head size in pixels at the end of the line joining a callout to its chart event.",
                                HelpCatalog.newEntry("6", "6 pixels."),
                                HelpCatalog.newEntry("7", "7 pixels."),
                                HelpCatalog.newEntry("8", "8 pixels."),
                                HelpCatalog.newEntry("9", "9 pixels."),
                                HelpCatalog.newEntry("10", "10 pixels."),
                                HelpCatalog.newEntry("11", "11 pixels."),
                                HelpCatalog.newEntry("12", "12 pixels."),
                                HelpCatalog.newEntry("13", "13 pixels."),
                                HelpCatalog.newEntry("14", "14 pixels.")),
                        HelpCatalog.newEntry("Event marker shape", "Choose the small shape drawn at the recorded event’s exact time and price.",
                                HelpCatalog.newEntry("Diamond", "Mark each event with a diamond."),
                                HelpCatalog.newEntry("Dot", "Mark each event with a dot."),
                                HelpCatalog.newEntry("Chevron", "Mark each event with a V-shaped mark."),
                                HelpCatalog.newEntry("Bar", "Mark each event with a short bar."),
                                HelpCatalog.newEntry("Ring", "Mark each event with an outlined ring.")),
                        HelpCatalog.newEntry("Event marker size", "Set the event marker’s size in pixels. The marker sits directly on the recorded price, so the choices are kept small.",
                                HelpCatalog.newEntry("5", "5 pixels."),
                                HelpCatalog.newEntry("6", "6 pixels."),
                                HelpCatalog.newEntry("7", "7 pixels."),
                                HelpCatalog.newEntry("8", "8 pixels."),
                                HelpCatalog.newEntry("9", "9 pixels."),
                                HelpCatalog.newEntry("10", "10 pixels.")),
                        HelpCatalog.newEntry("Step badge", "Choose how the callout’s step number looks. Number only (default) puts the number at the start of the headline without a surrounding shape.",
                                HelpCatalog.newEntry("Number only", "Put the step number in plain text at the start of the headline."),
                                HelpCatalog.newEntry("Circle", "Put the step number in an outlined circle."),
                                HelpCatalog.newEntry("Square", "Put the step number in a square."),
                                HelpCatalog.newEntry("Hexagon", "Put the step number in a six-sided shape."),
                                HelpCatalog.newEntry("Ring", "Put the step number in an outlined ring."),
                                HelpCatalog.newEntry("Filled circle", "Put the step number in a filled circle.")),
                        HelpCatalog.newEntry("Headline weight", "Choose bold or regular callout headlines. Their size follows the markup Text size setting.",
                                HelpCatalog.newEntry("Bold", "Use heavier text."),
                                HelpCatalog.newEntry("Plain", "Use regular-weight text.")),
                        HelpCatalog.newEntry("Detail line weight", "Choose bold or regular text for the callout’s second line. Its size follows markup Text size and stays one point smaller than the headline. The caution at the end remains regular text, separate from the recorded facts.",
                                HelpCatalog.newEntry("Plain", "Use regular-weight text."),
                                HelpCatalog.newEntry("Bold", "Use heavier text.")),
                        HelpCatalog.newEntry("Note box weight", "Choose bold or regular text in on-chart trade note boxes. Their size follows the markup Text size setting.",
                                HelpCatalog.newEntry("Plain", "Use regular-weight text."),
                                HelpCatalog.newEntry("Bold", "Use heavier text.")),
                        HelpCatalog.newEntry("Level tag weight", "Choose bold or regular price labels on plan, target, risk-neutral and MAE lines. Default bold. Their size follows the markup Text size setting.",
                                HelpCatalog.newEntry("Bold", "Use heavier text."),
                                HelpCatalog.newEntry("Plain", "Use regular-weight text."))
                ),
                HelpCatalog.newSection("Callout colors",
                        HelpCatalog.newEntry("Callout text", "Choose the headline text color used by all callouts."),
                        HelpCatalog.newEntry("Callout detail text", "Choose the second-line text color used by all callouts."),
                        HelpCatalog.newEntry("Callout background", "Choose the callout background color. Callout fill and Callout fill opacity also determine whether and how strongly it appears."),
                        HelpCatalog.newEntry("Callout border", "Choose the outline color used by all callout boxes."),
                        HelpCatalog.newEntry("Remembered callout labels", "Remember 10–100 typed labels, most recent first; default 10. Liquidity and OrderFlow Trigger are always offered and do not count. Lowering the limit hides old labels instead of deleting them."),
                        HelpCatalog.newEntry("Reset markup colors and weights", "Restore shipped colors, both line weights and shapes. Show/hide switches stay as chosen.")
                ),
                HelpCatalog.newSection("Arranged callout positions",
                        HelpCatalog.newEntry("Reset markup layout (all trades)…", "After confirmation, forget saved positions for every trade so callouts reopen at default placement. Trades, notes and settings are kept. If no positions exist the dialog says so. Positions are stored separately in ~/.pipper/markup-layouts.properties.")
                )
        );
    }

    /**
     * Returns a single section with seven entries: the two logging switches, the log file path,
     * the open-folder and copy-path actions, the fresh-report action, and capture status. The file
     * names and locations quoted in the text, such as the rollover from pipper.log to pipper.log.1
     * and the diagnostic-archives folder, are strings only. They must be edited here if the
     * logging code ever writes somewhere else.
     */
    static List<HelpCatalog.HelpSection> diagnosticsHelp() {
        // Even with one element, List.of returns an unmodifiable list, so callers can treat this
        // group the same way as the multi-section groups. Capture status sends the reader to Trade
        // Log for screenshot settings. In turn, Capture trade screenshots in tradeLogHelp sends
        // the reader to Diagnostics for capture status. Renaming either panel or section means
        // updating both cross-references.
        return List.of(
                HelpCatalog.newSection("Diagnostics",
                        HelpCatalog.newEntry("Write the diagnostic log (pipper.log)", "Off by default. Enable local background diagnostic writes to ~/.pipper/pipper.log while investigating a problem. An amber chart note appears while either logging channel is active."),
                        HelpCatalog.newEntry("Log chart-paint performance (diagnostic)", "Leave off for normal use. Sample slow drawing/data work for diagnosis. Active logging can reduce performance."),
                        HelpCatalog.newEntry("Log file", "Shows the exact local path. At the size cap pipper.log rolls to pipper.log.1."),
                        HelpCatalog.newEntry("Open log folder", "Open the local Pipper log directory; the status reports success or failure."),
                        HelpCatalog.newEntry("Copy exact path", "Copy the log path. If the clipboard fails, status still shows the path."),
                        HelpCatalog.newEntry("Start fresh diagnostic report", "Turn both logging channels off first. After OK, archive pipper.log and pipper.log.1 and create a clean log. Previous logs remain in diagnostic-archives. Cancel leaves them alone. Drawings, settings, license and trade data are untouched."),
                        HelpCatalog.newEntry("Capture status", "Show whether the screenshot capture system is ready or why a capture failed. Screenshot settings are in Trade Log. A ready status does not prove every earlier screenshot succeeded.")
                )
        );
    }

    /**
     * Returns four sections: version and update controls, the problem-report form, the feedback
     * form, and licensing. The texts state different limits for drafts and for sending. A reply
     * address can be at most 254 characters to send, but a draft can keep 320. A message can be at
     * most 8,000 bytes to send, but a draft can keep 8,000 characters. For example, 7,000 one-byte
     * characters plus 1,000 characters of two bytes each make 9,000 bytes. That fits in a draft
     * but exceeds the send limit.
     */
    static List<HelpCatalog.HelpSection> aboutHelp() {
        // Cancel appears in both the Report a problem and Share feedback sections, each time with
        // its own description of keeping the local draft. Some titles and texts contain a web
        // address or a mail address. The Email entry's title contains its address, so changing
        // that address means editing the title as well as its text. The Free and Pro contract
        // limits in License status are plain text and must be kept in step with the licensing
        // rules by hand.
        return List.of(
                HelpCatalog.newSection("Pipper",
                        HelpCatalog.newEntry("Pipper version and status", "Show the installed Pipper version, private-beta label and whether this build is display-only."),
                        HelpCatalog.newEntry("Update status", "Read the session update-check result, including when checking is disabled."),
                        HelpCatalog.newEntry("Check for updates", "Ask vendor.example whether a newer version is published. Enabled only while checking is on and this session’s check has not already fired."),
                        HelpCatalog.newEntry("Check for updates on startup", "On by default. Permit one quiet version check per session. Off stops update-check network activity."),
                        HelpCatalog.newEntry("What's New", "Open a list of recent changes in plain words, newest first. It opens nothing online and changes no setting."),
                        HelpCatalog.newEntry("Report a problem", "Open the problem-report draft and optional diagnostic previews."),
                        HelpCatalog.newEntry("Share feedback", "Open the rating and optional-comment form."),
                        HelpCatalog.newEntry("Take the tour again", "Replay the short orientation when available. If a trade prevents launch, follow the displayed notice. The existing tour restores windows it temporarily uses."),
                        HelpCatalog.newEntry("Usage and risk disclaimer", "Read the usage and trading-risk notices. Verify calculations yourself and make your own trading decisions.")
                ),
                HelpCatalog.newSection("Report a problem",
                        HelpCatalog.newEntry("Reply email", "Enter the reply address for your report. Sending requires a valid address using standard English keyboard characters, at most 254 characters. A local draft can keep up to 320 characters, so a saved address may still need correction before sending."),
                        HelpCatalog.newEntry("Describe what happened", "Describe the problem and the steps that caused it. The send limit is 8,000 bytes of text; accented characters and symbols can use more than one byte. Local drafts can keep 8,000 characters, so shorten the message if sending reports it is too long."),
                        HelpCatalog.newEntry("Include sanitized diagnostic summary (optional)", "Attach counts and fixed error or warning codes, rather than raw diagnostic logs. Read the preview before sending. Wait until it is ready, or clear this checkbox to send without it."),
                        HelpCatalog.newEntry("Include ordinal-only Pipper diagnostic event counts (optional)", "Attach the number of recorded diagnostic events, grouped by fixed event codes rather than raw log messages. Read the preview before sending. Wait until it is ready, or clear this checkbox to send without it."),
                        HelpCatalog.newEntry("Send report", "Send your reply address, description and any selected attachments whose previews are ready. Wait while sending finishes. A confirmed success shows a receipt; if sending fails, your draft is kept."),
                        HelpCatalog.newEntry("Copy message", "With a valid reply address and message, copy the report and any selected diagnostic previews to the clipboard without sending them. If copying fails, the draft stays available."),
                        HelpCatalog.newEntry("Email support@vendor.example", "Open a prepared report in your email app so you can review and send it there. If the email link cannot hold the full message, Pipper copies the text for you to paste. The status tells you if the email app or clipboard is unavailable."),
                        HelpCatalog.newEntry("Cancel", "Close the form and retain its local draft for reopening."),
                        HelpCatalog.newEntry("Report status", "Read whether the report was confirmed, rejected or could not be sent. Correct rejected details and try again. If the connection failed or delivery could not be confirmed, Pipper keeps the draft and the information needed to retry safely.")
                ),
                HelpCatalog.newSection("Share feedback",
                        HelpCatalog.newEntry("Rating (required)", "Choose 1–5 stars before sending."),
                        HelpCatalog.newEntry("Comment (optional)", "Add a comment if you want. The send limit is 8,000 bytes of text; some characters use more than one byte. A local draft can keep 8,000 characters."),
                        HelpCatalog.newEntry("Send feedback", "Send your rating and optional comment. Wait while sending finishes. Confirmed success shows a receipt and clears the draft when possible."),
                        HelpCatalog.newEntry("Cancel", "Close and retain the local feedback draft."),
                        HelpCatalog.newEntry("Feedback status", "Read whether feedback was confirmed, rejected or could not be sent. An unsuccessful or unconfirmed attempt keeps your rating and comment so you can retry safely.")
                ),
                HelpCatalog.newSection("License",
                        HelpCatalog.newEntry("License status", "Free offers the projection HUD for up to two contracts. Pro unlocks unlimited contracts and live position tracking. Read the current license status shown here."),
                        HelpCatalog.newEntry("License key", "Paste your Pipper license key or beta key."),
                        HelpCatalog.newEntry("Activate", "Activate the entered key. An empty field asks you to enter a key first. Activate is disabled while activation runs; the result and license status update when it finishes."),
                        HelpCatalog.newEntry("Pipper product page", "Open vendor.example/pipper."),
                        HelpCatalog.newEntry("Private beta key request", "The existing note directs private-beta key requests to beta@vendor.example, free during beta.")
                )
        );
    }
}
