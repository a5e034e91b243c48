/*
 * Coordinates chart examples: it captures a chart through the host, opens a modeless save card to
 * fill in categories, setup, tags and description, and writes the record through ExampleStore on
 * the host's image worker, then reports back on the EDT. It also builds the examples HUD dialog,
 * the camera button and its menu, the category picker callbacks and a recycle-bin record handler
 * that delegates to the store. The saveDialog and card fields hold at most one open save card and
 * one HUD, and are read and replaced on the EDT. close() sets the closing flag first, then
 * releases both dialogs on the EDT.
 */
package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.CaptureManager.ImageTask;
import com.calnera.bookmap.pipper.json.JsonFiles;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.screenshot.CameraButton;
import com.calnera.bookmap.pipper.screenshot.ImageFileChecker;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.RecycleBinButtons;
import com.calnera.bookmap.pipper.screenshot.ScreenshotController;
import com.calnera.bookmap.pipper.ui.WindowLocator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * Owns the open save card and examples HUD, so close() must be called to release them and the
 * image file checker.
 */
public final class ExampleManager implements AutoCloseable {
    public static final String SAVE_EXAMPLE_HINT = "Save an example of this chart (not linked to a trade).";
    public static final String SAVE_EXAMPLE_LABEL = "Save example";
    public static final String EXAMPLES_LABEL = "Examples";
    public static final String NO_CATEGORY_LABEL = "No category";
    public static final String ROUND_LAUNCHER_HINT = "Keeps the round launcher, with its two cameras, on screen while the HUD is open. Off: it shows only while the HUD is closed.";

    private final ExampleHost host;
    private final ExampleStore store;
    private final CategoryStore categories;
    /**
     * The current save card; showSaveCard disposes a still-displayable one before opening the
     * next, and close() clears it.
     */
    private JDialog saveDialog;
    /**
     * The examples HUD; showHud reuses it while its dialog is displayable and builds a new one
     * otherwise.
     */
    private ExamplesDialog card;
    /**
     * Volatile because close() may run off the EDT while the window listener in keepCardPlacement
     * reads it on the EDT.
     */
    private volatile boolean closing;
    /**
     * Its listener, set in showHud, refreshes the HUD selection; close() closes it before the
     * dialogs are released.
     */
    private final ImageFileChecker disposables = new ImageFileChecker();

    /**
     * Everything the manager needs from its surroundings. The defaults are usable fallbacks:
     * opening a file reveals it without selecting it, and no trade log means no recycle bin.
     */
    public interface ExampleHost {
        /**
         * Without an override every worker save fails at once, so saves report "Not saved" with
         * this exception's message.
         */
        default void runWorker(ImageTask task) {
            task.fail(new IllegalStateException("Image worker is unavailable"));
        }
        boolean isScreenshotsEnabled();
        void captureChart(String chartName, Consumer<CaptureRecord> done);
        String buildExampleName(String chartName);
        List<String> getLinkedTradeIds();
        Path getExamplesFolder();
        void revealPath(Path file, boolean select);
        default void openExampleFile(Component owner, String exampleId, String exampleName, Path file) {
            revealPath(file, false);
        }
        default void openFile(Component owner, String openActionName, Path file) {
            revealPath(file, false);
        }
        void placeDialog(JDialog dialog);
        default String localize(String text) { return text; }
        default void styleTextField(JTextComponent field) {}
        default void logError(String message) {}
        /**
         * A null result means countUses counts no deleted entries and a cancelled new capture
         * keeps its image.
         */
        default RecycleBin getTradeLog() { return null; }
        default RecycleBinButtons.Confirmation getPrompter() { return RecycleBinButtons.defaultConfirmation; }
        /**
         * A null result makes the callers centre the dialog on its owner instead.
         */
        default Rectangle getSavedBounds(Dimension size, Component owner, boolean savePlaceOnLaunch) { return null; }
        default void savePlacement(Point place) {}
    }

    /**
     * Writes an edited example on the image worker and reports the result to {@code done} on the EDT.
     */
    public void saveExample(ExampleStore.ExampleRecord item,
                                 BiConsumer<Boolean, String> done) {
        // Callers must be on the EDT; off it this throws before any work is queued.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        // Both outcomes go back through invokeLater, so done always runs on the EDT and may touch
        // Swing components.
        ImageTask task = new ImageTask() {
            @Override public void run() {
                boolean ok = store.update(item);
                SwingUtilities.invokeLater(() -> done.accept(ok, ok ? "Changes saved"
                        : "Not saved: the examples list could not be written"));
            }

            @Override public void fail(Throwable error) {
                // A failure without a message is shown as "image worker unavailable".
                SwingUtilities.invokeLater(() -> done.accept(false, "Not saved: "
                        + (error.getMessage() == null
                        ? "image worker unavailable" : error.getMessage())));
            }
        };
        try {
            // A host that throws instead of queueing is handled like a worker that refused the
            // task, so done still hears exactly one result.
            host.runWorker(task);
        } catch (Throwable error) {
            task.fail(error);
        }
    }

    public void applyPathMoves(Map<Path, Path> moves,
                                    boolean reloadVisible) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        // Only an open HUD is remapped; with no visible card the moves are ignored here.
        if (card != null && card.dialog.isDisplayable()) {
            card.remapPaths(moves, reloadVisible);
        }
    }

    public ExampleManager(ExampleHost host,
                          ExampleStore store,
                          CategoryStore categories) {
        this.host = host;
        this.store = store;
        this.categories = categories;
    }

    public ExampleStore getStore() { return store; }

    public void openImage(ExampleStore.ExampleRecord item) {
        // Records without a path cannot be opened, so the call does nothing.
        if (item == null || item.path == null) {
            return;
        }
        try {
            // The HUD dialog is the owner when one exists, else null; failures are logged and not
            // rethrown to the caller.
            host.openExampleFile(card == null ? null : card.dialog,
                    item.id, "Example", Paths.get(item.path));
        } catch (Throwable error) {
            host.logError("example image could not be opened: " + error);
        }
    }

    public CategoryStore getCategories() { return categories; }

    public ExampleCategoriesController.Host createPickerCallbacks() {
        return new ExampleCategoriesController.Host() {
            @Override public CategoryStore categories() {
                return categories;
            }

            // Builds two inputs for ExampleUsageCounter: the store file's lines that do not parse
            // as example records, plus the ids each recycle-bin entry holds under "examples",
            // alongside every current record.
            @Override public int countUses(String categoryId) {
                List<String> tradeEntries = new ArrayList<>();
                for (String line : JsonFiles.readLines(store.getFile())) {
                    if (ExampleStore.parseRecord(line) == null) {
                        tradeEntries.add(line);
                    }
                }
                RecycleBin bin = host.getTradeLog();
                if (bin != null) {
                    for (RecycleBin.Entry deleted : bin.currentItems()) {
                        // "examples" is the same key createExamplesSource registers with the
                        // recycle bin.
                        List<String> ids = deleted.sets.get("examples");
                        if (ids != null) {
                            tradeEntries.addAll(ids);
                        }
                    }
                }
                return ExampleUsageCounter.countUsage(categoryId,
                        store.getAll(), tradeEntries);
            }

            @Override public boolean confirm(Component owner, String title, String message) {
                return host.getPrompter().ask(owner, title, message);
            }

            // A category change only needs the open HUD's list reloaded.
            @Override public void save() { refreshHud(); }
        };
    }

    public String getMenuLabel() {
        // For example, 3 untagged records give "Examples… (3 to organize)" and 0 give plain
        // "Examples…".
        int uncategorized = ExampleFilter.countUntagged(store.getAll());
        return uncategorized > 0
                ? EXAMPLES_LABEL + "… (" + uncategorized + " to organize)"
                : EXAMPLES_LABEL + "…";
    }

    public void startExample(CaptureRecord image,
                             String chartName,
                             Component owner,
                             Predicate<String> applyToTrade) {
        // An already captured image: created is false, so cancelling leaves the image alone, and
        // there is no status callback to report to.
        runGuarded(null, "The example could not be started", () ->
                showSaveCard(image, chartName, owner, null, false, applyToTrade));
    }

    public void takeExample(String chartName, Component owner,
                                 Consumer<String> status) {
        runGuarded(status, "The example could not be taken", () -> {
        // Checked before capturing, so nothing is captured while screenshots are off.
        if (!host.isScreenshotsEnabled()) {
            reportMessage(status, "Example not taken: "
                    + "trade screenshots are off (Settings > Trade Log)");
            return;
        }
        // The name is built before the capture is requested, from the chart name passed in.
        String name = host.buildExampleName(chartName);
        // The capture callback is moved onto the EDT with invokeLater before any Swing work,
        // whichever thread delivers it.
        host.captureChart(chartName, image -> SwingUtilities.invokeLater(() ->
                runGuarded(status, "The example could not be saved", () -> {
                    // A null record, a failed record or one without a path ends here; the record's
                    // own reason is shown when it has one.
                    if (image == null || !image.isOk()
                            || image.path == null) {
                        reportMessage(status, "Example not taken: "
                                + (image == null || image.reason == null
                                ? "the chart could not be captured" : image.reason));
                        return;
                    }
                    // created is true, so cancelling this card sends the new image to the recycle
                    // bin; no trade link is applied.
                    showSaveCard(image, name, owner, status, true, null);
                })));
        });
    }

    void showSaveCard(CaptureRecord image,
                           String chartName,
                           Component owner,
                           Consumer<String> status,
                           boolean created,
                           Predicate<String> applyToTrade) {
        if (saveDialog != null && saveDialog.isDisplayable()) {
            // dispose() does not fire windowClosing, so the replaced card's cancel handling does
            // not run.
            saveDialog.dispose();
        }
        JDialog dialog = new JDialog(WindowLocator.findTopLevel(owner),
                SAVE_EXAMPLE_LABEL, Dialog.ModalityType.MODELESS);
        dialog.setName("pipper.examples.saveCard");
        // Routes the close button through windowClosing to cancelCard, which may refuse while a
        // save is running.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        host.placeDialog(dialog);
        ExampleEditorPanel form = new ExampleEditorPanel(categories,
                store.getTopTags(), host.getLinkedTradeIds(),
                host::localize, host::styleTextField);
        // A new capture always starts with an empty description; an existing image's description
        // is prefilled when present.
        form.setValues(Collections.emptyList(), null, Collections.emptyList(),
                created || image.description == null ? "" : image.description);
        JLabel message = new JLabel(" ");
        JButton save = new JButton("Save");
        JButton cancel = new JButton("Cancel");
        // One-element arrays act as mutable flags the lambdas share; they are only read and
        // written on the EDT.
        final boolean[] saved = {false};
        final boolean[] saving = {false};
        // Refuses while saving; otherwise, for an unsaved card, a newly created image is relocated
        // into the recycle bin, while an existing image is only reported as not saved. Once saved
        // it just disposes.
        Runnable cancelCard = () -> {
            if (saving[0]) {
                message.setText("The example is still being saved.");
                return;
            }
            if (!saved[0]) {
                if (created) {
                    RecycleBin recycleBin = host.getTradeLog();
                    // Without a configured bin, or if starting the relocation throws, the image
                    // file stays where it is and the user is told why.
                    if (recycleBin != null && recycleBin.isConfigured()) {
                        try {
                            // runChange reports later through the callback; moved.ok picks between
                            // the "moved" and "retained" messages.
                            recycleBin.runChange(recycleBin.beginRelocate(
                                    Path.of(image.path), recycleBin.getListener()),
                                    recycleBin.getExecutor(), moved -> reportMessage(status,
                                            moved.ok
                                                    ? "Example not saved; image moved to Recently deleted"
                                                    : "Example not saved; image retained. "
                                                    + moved.message));
                        } catch (Throwable error) {
                            reportMessage(status, "Example not saved; the image was retained because "
                                    + "its saved links could not be checked.");
                        }
                    } else {
                        reportMessage(status, "Example not saved; the image was retained because "
                                + "its saved links could not be checked.");
                    }
                } else {
                    reportMessage(status, "Example not saved");
                }
            }
            dialog.dispose();
        };
        save.addActionListener(event -> runGuarded(message::setText,
                "The example could not be saved", () -> {
            // The record is built from the form as it is at click time, before the busy check, so
            // a repeated click just discards it.
            ExampleStore.ExampleRecord item = ExampleStore.create(image.path,
                    image.capturedAtMs, chartName, form.selectedCategories(),
                    form.selectedSetup(), form.tags(), form.description());
            // Guards against a second click or Enter on the default button while the worker still
            // holds the first save.
            if (saving[0]) {
                return;
            }
            saving[0] = true;
            // Controls stay disabled until the worker's callback, so the form cannot change under
            // a running save.
            save.setEnabled(false);
            cancel.setEnabled(false);
            form.setEnabled(false);
            message.setText("Saving example...");
            // The callback arrives on the EDT through saveInWorker's invokeLater.
            saveInWorker(item, applyToTrade, (okSaved, doneMessage) -> {
                saving[0] = false;
                // A failed save leaves saved false, so a later cancel still treats the image as
                // unsaved.
                saved[0] = okSaved;
                if (okSaved) {
                    // A null message means a plain success; a non-null one on success carries the
                    // screenshot-link warning.
                    reportMessage(status, doneMessage == null
                            ? buildSavedMessage(item) : doneMessage);
                    refreshHud();
                    dialog.dispose();
                } else if (dialog.isDisplayable()) {
                    save.setEnabled(true);
                    cancel.setEnabled(true);
                    form.setEnabled(true);
                    message.setText(doneMessage);
                }
            });
        }));
        cancel.addActionListener(event -> runGuarded(message::setText,
                "The card could not close", cancelCard));
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                // The window's close button takes the same path as Cancel.
                runGuarded(message::setText, "The card could not close", cancelCard);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(save);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // A null chart name gives "This chart"; otherwise, for example, "ES · 2024-…" with the
        // capture time from formatTime.
        content.add(new JLabel(chartName == null ? "This chart"
                : chartName + " \u00b7 " + formatTime(image.capturedAtMs)), BorderLayout.NORTH);
        content.add(form, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(6, 4));
        bottom.add(buttons, BorderLayout.NORTH);
        bottom.add(message, BorderLayout.SOUTH);
        content.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Enter triggers Save, which the saving flag keeps from running twice.
        dialog.getRootPane().setDefaultButton(save);
        saveDialog = dialog;
        dialog.pack();
        // true asks for the save card's launch placement; when bounds come back, later moves are
        // tracked and stored.
        Rectangle savedBounds = host.getSavedBounds(
                dialog.getSize(), owner, true);
        if (savedBounds != null) {
            dialog.setBounds(savedBounds);
        } else {
            dialog.setLocationRelativeTo(owner);
        }
        dialog.setVisible(true);
        if (savedBounds != null) {
            keepCardPlacement(dialog, savedBounds.getLocation());
        }
    }

    /**
     * Appends the record on the worker and, when applyToTrade is given, links it to the trade by
     * id. A false or throwing link rolls the append back: if removal succeeds the result is "not
     * saved", and if it fails the example stays saved with a warning to review it.
     */
    private void saveInWorker(ExampleStore.ExampleRecord item,
                                  Predicate<String> applyToTrade,
                                  BiConsumer<Boolean, String> done) {
        ImageTask task = new ImageTask() {
            @Override public void run() {
                boolean saved = store.append(item);
                String detail = saved ? null
                        : "Not saved: the image is busy, moved, or its examples list could not be written.";
                if (saved && applyToTrade != null) {
                    boolean linked;
                    try {
                        linked = applyToTrade.test(item.id);
                    } catch (Throwable ignored) {
                        linked = false;
                    }
                    if (!linked) {
                        boolean removed = store.removeIds(
                                Collections.singletonList(ExampleStore.toLine(item)));
                        saved = !removed;
                        detail = removed
                                ? "Not saved: the screenshot list could not be written."
                                : "Example saved, but its screenshot link could not be updated. "
                                + "Review the image in Examples.";
                    }
                }
                // Final copies so the EDT lambda can capture the outcome computed above.
                boolean ok = saved;
                String finishMessage = detail;
                SwingUtilities.invokeLater(() -> done.accept(ok, finishMessage));
            }

            @Override public void fail(Throwable error) {
                // Any worker failure is reported as not saved with one fixed message; the error
                // itself is not shown.
                SwingUtilities.invokeLater(() -> done.accept(false,
                        "Not saved: the image worker is unavailable."));
            }
        };
        try {
            host.runWorker(task);
        } catch (Throwable error) {
            task.fail(error);
        }
    }

    /**
     * Remembers the last location that differs from the starting point and stores it through the
     * host once the card has closed.
     */
    private void keepCardPlacement(JDialog dialog, Point original) {
        Point[] current = {null};
        dialog.addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent event) {
                Point now = dialog.getLocation();
                if (!now.equals(original)) {
                    current[0] = now;
                }
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                // No move means nothing to store, and during close() the dispose-triggered
                // windowClosed must not store a placement.
                if (current[0] == null || closing) {
                    return;
                }
                try {
                    host.savePlacement(current[0]);
                } catch (Throwable error) {
                    host.logError("[EXAMPLES] card place not kept: " + error);
                }
            }
        });
    }

    /**
     * Maps category ids to names, skipping ids no longer in the library. For example, ["setup",
     * "gone"] gives "Example saved · Setup" and no known ids give "Example saved"; each lookup
     * rereads the category file.
     */
    String buildSavedMessage(ExampleStore.ExampleRecord item) {
        ArrayList<String> names = new ArrayList<>();
        for (String id : item.categories) {
            CategoryStore.Category category = categories.findById(id);
            if (category != null) {
                names.add(category.name);
            }
        }
        return names.isEmpty() ? "Example saved"
                : "Example saved \u00b7 " + String.join(", ", names);
    }

    public Window getSaveWindow() {
        return saveDialog;
    }

    public Window getHudWindow() {
        return card == null ? null : card.dialog;
    }

    public JPopupMenu createMenu(Consumer<String> status) {
        JPopupMenu menu = Popups.createPopupMenu();
        JMenuItem showCards = new JMenuItem(EXAMPLES_LABEL + "…");
        JMenuItem openFolder = new JMenuItem("Open examples folder");
        // The menu's invoker, the component it was opened on, owns the HUD.
        showCards.addActionListener(event -> runGuarded(status,
                "Examples could not open", () -> showHud(menu.getInvoker())));
        openFolder.addActionListener(event -> runGuarded(status,
                "The examples folder could not open", this::openFolder));
        menu.add(showCards);
        menu.add(openFolder);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                // The label is rebuilt on every opening so the "to organize" count is current,
                // then the menu is resized to fit it.
                runGuarded(status, "The camera menu could not update", () -> {
                    showCards.setText(getMenuLabel());
                    ScreenshotController.fitMenuSize(menu);
                });
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent event) { /* no cleanup */ }
            @Override public void popupMenuCanceled(PopupMenuEvent event) { /* no cleanup */ }
        });
        return menu;
    }

    /**
     * Example camera button: a click takes an example of {@code chartNamer}'s current chart,
     * with the button as the save card's owner, and its context menu is {@link #createMenu}'s.
     */
    public CameraButton createCameraButton(Supplier<String> chartNamer,
                                               IntSupplier side,
                                               Consumer<String> status) {
        CameraButton button = new CameraButton(true);
        button.setName("pipper.hud.exampleCamera");
        button.setFocusable(false);
        button.setToolTipText(host.localize(SAVE_EXAMPLE_HINT));
        // The side is clamped to 9..30 and then reduced by 2, so 40 gives 28 and 5 gives 7.
        button.setIconSize(Math.max(9, Math.min(30, side.getAsInt())) - 2);
        button.addActionListener(event -> takeExample(
                chartNamer.get(), button, status));
        button.setComponentPopupMenu(createMenu(status));
        return button;
    }

    public void openFolder() {
        Path folder = host.getExamplesFolder();
        // No folder means nothing is revealed; true asks the host to select the folder.
        if (folder != null) {
            host.revealPath(folder, true);
        }
    }

    public void showHud(Component owner) {
        // An open HUD is reloaded and brought forward instead of building a second one.
        if (card != null && card.dialog.isDisplayable()) {
            card.reloadList();
            card.dialog.setVisible(true);
            card.dialog.toFront();
            return;
        }
        card = new ExamplesDialog(owner, this);
        disposables.setListener(() -> {
            // Reads the card field when the event fires, so it targets whichever HUD is current
            // and skips a closed one.
            ExamplesDialog live = card;
            if (live != null && live.dialog.isDisplayable()) {
                live.refreshSelection();
            }
        });
        host.placeDialog(card.dialog);
        // The trash check and list load run before pack(), so the packed size reflects the loaded
        // content.
        card.checkTrash();
        card.reloadList();
        card.dialog.pack();
        Rectangle savedBounds = host.getSavedBounds(
                card.dialog.getSize(), owner, false);
        if (savedBounds != null) {
            card.dialog.setBounds(savedBounds);
        } else {
            card.dialog.setLocationRelativeTo(owner);
        }
        card.dialog.setVisible(true);
    }

    void refreshHud() {
        ExamplesDialog dialog = card;
        // Nothing is reloaded while the HUD is closed; the next showHud reloads anyway.
        if (dialog != null && dialog.dialog.isDisplayable()) {
            dialog.reloadList();
        }
    }

    ExampleHost getHost() { return host; }

    // Runs an operation; a failure is logged and its description passed to the status callback.
    void runGuarded(Consumer<String> status, String description, Runnable operation) {
        try {
            operation.run();
        } catch (Throwable error) {
            try {
                host.logError("[EXAMPLES] " + description + ": " + error);
            } catch (Throwable ignored) {
                // logging must never be able to break the recovery path around it
            }
            if (status != null) {
                try {
                    status.accept(description);
                } catch (Throwable ignored) {
                    // a broken status callback must not mask the reported error
                }
            }
        }
    }

    private static void reportMessage(Consumer<String> status, String text) {
        // A null status callback means the message is dropped.
        if (status != null) {
            try {
                status.accept(text);
            } catch (Throwable ignored) {
                // a broken status callback must not mask the recovery path it reports
            }
        }
    }

    static String formatTime(long millisUtc) {
        // Zero or negative times read "time unknown"; other times are formatted in the system's
        // default zone.
        return millisUtc <= 0L ? "time unknown"
                : Instant.ofEpochMilli(millisUtc).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public ImageFileChecker getDisposables() { return disposables; }

    @Override
    public void close() {
        // Marked closed first so late window events keep no card placement; the dialogs
        // are then released on the EDT.
        closing = true;
        // Closed on the calling thread, before the dialogs are released.
        disposables.close();
        Runnable releaseDialogs = () -> {
            JDialog saved = saveDialog;
            ExamplesDialog examples = card;
            // Both fields are cleared before disposal so later calls see no open card; each
            // dispose is guarded so one failure cannot skip the other.
            saveDialog = null;
            card = null;
            if (saved != null) {
                try {
                    saved.dispose();
                } catch (Throwable ignored) {
                    // disposal failures are ignored during teardown
                }
            }
            if (examples != null) {
                try {
                    examples.dialog.dispose();
                } catch (Throwable ignored) {
                    // disposal failures are ignored during teardown
                }
            }
        };
        // Off the EDT the release is queued, so the dialogs may still exist briefly after close()
        // returns.
        if (SwingUtilities.isEventDispatchThread()) releaseDialogs.run();
        else SwingUtilities.invokeLater(releaseDialogs);
    }

    public RecycleBin.RecordHandler createExamplesSource() {
        return new RecycleBin.RecordHandler() {
            // "examples" is the key countUses reads from recycle-bin entries.
            @Override public String getKey() { return "examples"; }
            // Every method passes straight through to ExampleStore; checked exceptions propagate
            // to the recycle bin unchanged.
            @Override public RecycleBin.PendingChange changeFile(Path trade)
                    throws IOException, NoSuchAlgorithmException {
                return store.sync(trade);
            }
            @Override public RecycleBin.PendingChange restoreLegacy(Path trade, List<String> ids)
                    throws IOException, NoSuchAlgorithmException {
                return store.syncWith(trade, ids);
            }
            @Override
            public RecycleBin.PendingChange restoreChange(Path trade, List<String> removed,
                                                          String fingerprint, String expected) throws IOException {
                return store.syncRecords(trade, removed, fingerprint, expected);
            }
            @Override
            public RecycleBin.PendingChange relocate(Map<Path, Path> moves)
                    throws IOException, NoSuchAlgorithmException {
                return store.syncRelocated(moves);
            }
            @Override
            public RecycleBin.PendingChange relocateChange(Map<Path, Path> moves, List<String> ids,
                                                           String fingerprint, String expected) throws IOException {
                return store.syncRelocatedWith(moves, ids, fingerprint, expected);
            }
            @Override public List<String> listItems(Path trade) {
                return store.findByPath(trade);
            }
            @Override public boolean stage(List<String> ids) {
                // Staging removes the ids from the store; unstaging adds them back.
                return store.removeIds(ids);
            }
            @Override public boolean unstage(List<String> ids) {
                return store.addIds(ids);
            }
        };
    }
}
