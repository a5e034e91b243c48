/*
 * Supplies the help topics for two windows, Playbook (setups) and Examples (the image library),
 * through two static factories. Each factory returns an ordered, unmodifiable list built with
 * HelpCatalog's newSection and newEntry. A section takes one or more entries, and its title may
 * differ from its entries' titles, as in Results modes, List filters, Add a category and
 * Categories window. An entry may carry child entries after its text, as in Show: and Date:.
 * Neither method keeps state, so each call rebuilds its list from the literals.
 */
package com.calnera.bookmap.pipper.help;

import static com.calnera.bookmap.pipper.help.HelpCatalog.newEntry;
import static com.calnera.bookmap.pipper.help.HelpCatalog.newSection;

import java.util.List;

/**
 * Static-only holder for the two topic factories; it cannot be instantiated or subclassed.
 */
final class PlaybookHelp {
    /**
     * Private so the class is used only through its static methods.
     */
    private PlaybookHelp() {}

    /**
     * Topics for the Playbook window, running from choosing and adding a setup, through its
     * definition, market environment, checklist, results and linked Examples, to the image,
     * caption and image buttons.
     */
    static List<HelpCatalog.HelpSection> setupHelpTopics() {
        // Results modes is the only Playbook section with more than one entry: Live, Sim and
        // Replay. The explanation of how mode choices relate to Trade Log (copied once on first
        // use, Live only on a new installation, independent afterwards) sits only in the Replay
        // entry's text, so a renderer shows it under Replay and not under the section as a whole.
        // Every other section here pairs one entry with a title identical to the section title.
        return List.of(
            newSection("Setup", newEntry("Setup", "Open Playbook with the HUD book button or the button next to Setup. Choose the setup you want to read or edit. Pipper saves changed setup details before switching. Choosing a setup here does not assign it to a trade.")),
            newSection("Add setup…", newEntry("Add setup…", "Enter a name for the new setup. Pipper checks for an existing name even if capital letters or spaces around it differ. If it finds one, the reason names that setup and your text stays available to edit or cancel. A new setup is selected in Playbook; no trade is tagged. Blank names and Cancel leave the list unchanged.")),
            newSection("Definition", newEntry("Definition", "Read what makes a trade qualify for this setup, including the entry, exit and market conditions. No definition yet means you have not saved one.")),
            newSection("Edit definition…", newEntry("Edit definition…", "Open the multiline definition editor. OK saves the text; Cancel preserves the previous definition.")),
            newSection("Market environment", newEntry("Market environment", "Write context for this setup. Text saves on focus loss and before switching or hiding. If saving fails, the warning keeps the draft available so you can retry.")),
            newSection("Checklist", newEntry("Checklist", "Read the requirements for this setup and how many linked trades have checklist ticks. Tick the requirements for an individual trade in the HUD or Review.")),
            newSection("Edit checklist…", newEntry("Edit checklist…", "Change the setup checklist used for future records. Existing recorded checklist snapshots remain with their trades.")),
            newSection("Results", newEntry("Results", "Read this setup’s recorded trade count, win rate, profit or loss, average R and checklist coverage. R compares a trade’s result with its initial risk. Missing values stay unavailable. Choosing which results to show does not change trade logging.")),
            newSection("Results modes", newEntry("Live", "Include real-account trades."), newEntry("Sim", "Include practice-account trades."), newEntry("Replay", "Include Bookmap Replay trades. These mode choices are independent of Trade Log. On first use, saved Trade Log choices are copied once if available; a new installation defaults to Live only. Subsequent Playbook choices stay independent.")),
            newSection("Examples", newEntry("Examples", "See Examples linked to this setup name. Open image opens a saved image when its file is available. Renaming a setup does not change the setup names on Examples; reassign those in Examples if needed.")),
            newSection("Image", newEntry("Image", "View this setup’s saved image. No image, loading, missing-file and failed-load messages describe the current state.")),
            newSection("Caption", newEntry("Caption", "Write text for the image. It is saved with the setup. Replacing or removing an image keeps the caption; clear the text explicitly when it is no longer wanted.")),
            newSection("Add image…", newEntry("Add image…", "Choose a supported image on this computer. Pipper saves a copy in its own image folder and leaves your original file alone. This imports the image as it is; it does not edit annotations or guarantee animated GIF playback.")),
            newSection("Paste image", newEntry("Paste image", "Import the current clipboard image into Pipper’s local image folder. A missing or unusable clipboard image is reported; it does not replace a good image silently.")),
            newSection("Remove image", newEntry("Remove image", "Confirm removal of Pipper’s image copy and the link to this setup. Your original imported file and the caption remain. Clear the caption yourself if you no longer want it. Read the status if loading or saving fails.")));
    }

    /**
     * Topics for the Examples window, in this order: the Show: view selector, the list filters,
     * the editing fields for the selected Example, the action buttons, and finally the separate
     * Categories window.
     */
    static List<HelpCatalog.HelpSection> examplesHelpTopics() {
        // Two nesting shapes appear here. Show: and Date: each place their choices as child
        // entries under a single parent entry. List filters, Tag and search, Add a category and
        // Categories window instead list sibling entries directly in the section, so any renderer
        // must handle both. Entry titles keep trailing colons and ellipses, such as "Show:",
        // "Delete…" and "Categories…", so any lookup by title must include those characters
        // exactly. The Date: children describe windows that include today: Last 7 days is today
        // plus six earlier days, and Last 30 days is today plus 29.
        return List.of(
            newSection("Show:", newEntry("Show:", "Open Examples from the example-camera controls and choose which library items to view.", newEntry("All", "Show active Examples."), newEntry("Needs organizing", "Show Examples with neither a category nor a tag. An Example with only its Setup missing is not included for that reason."), newEntry("Recently deleted", "Show deleted Examples that can still be restored."))),
            newSection("List filters", newEntry("Category:", "Filter by category. Any removes this restriction."), newEntry("Setup:", "Filter by setup name. Any removes this restriction. This filter does not assign a setup to an Example."), newEntry("Instrument:", "Filter by instrument. Any removes this restriction. List filters do not change trade logging.")),
            newSection("Date:", newEntry("Date:", "Filter by local calendar day, including today.", newEntry("Any time", "No date restriction."), newEntry("Today", "Only today."), newEntry("Last 7 days", "Today and the preceding six days."), newEntry("Last 30 days", "Today and the preceding 29 days."))),
            newSection("Tag and search", newEntry("Tag:", "Filter by a saved tag; Any removes the restriction."), newEntry("Search:", "Search descriptions without case sensitivity. Changes apply immediately to the visible list.")),
            newSection("Categories:", newEntry("Categories:", "Assign one or several categories to the selected Example. A retired category is offered only when already assigned to that Example.")),
            newSection("Add a category", newEntry("New category name", "Type the category name to create."), newEntry("Add category", "Create the category and select it in this editor. Save changes writes the Example’s selected categories.")),
            newSection("Setup:", newEntry("Setup:", "Optionally assign a setup name to the selected Example. Use this to reassign images after a setup rename.")),
            newSection("Tags:", newEntry("Tags:", "Enter tags separated by commas. Up to 12 buttons suggest tags you already use, so you can keep names consistent.")),
            newSection("Description:", newEntry("Description:", "Describe what the selected Example shows. These words are saved beside the image; they do not draw annotations on it.")),
            newSection("Save changes", newEntry("Save changes", "Save details for the selected active Example. Editing is unavailable when no active Example is selected. Read the status if a save fails.")),
            newSection("Open image", newEntry("Open image", "Open the selected image with the image viewer, including an available deleted copy. Missing files cannot be opened.")),
            newSection("Open examples folder", newEntry("Open examples folder", "Open Pipper’s managed local Examples folder.")),
            newSection("Categories…", newEntry("Categories…", "Open Examples Categories to create, rename, retire or bring back categories. Use the buttons in that window to apply your changes, then close it when finished.")),
            newSection("Delete…", newEntry("Delete…", "Confirm moving the selected Examples to Recently deleted. This can include multiple selections; missing-file records can still be removed. Trades are not deleted.")),
            newSection("Undo delete", newEntry("Undo delete", "Restore the most recently deleted items without another confirmation. Unavailable when no deletion can be undone.")),
            newSection("Restore", newEntry("Restore", "Restore selected items from Recently deleted without another confirmation. Select deleted items first.")),
            newSection("Empty…", newEntry("Empty…", "Confirm sending the deleted items currently shown to the Windows Recycle Bin. Deleted entries older than 30 days also move there when this window opens. The Recycle Bin controls their eventual permanent deletion; trades are unaffected.")),
            newSection("Categories window", newEntry("Category name", "Select a category to put its name in this field, or type a name for a new category."), newEntry("Create", "Create the category named in the field. If it cannot be created, read the status message."), newEntry("Rename", "Select a category and type its new name. Existing Examples follow the renamed category; read the status if a selection or name is missing."), newEntry("Retire / bring back", "Select a category to retire it or make it available again. Retiring keeps the category on its existing Examples and does not remove those Examples. The status reports the outcome.")));
    }
}
