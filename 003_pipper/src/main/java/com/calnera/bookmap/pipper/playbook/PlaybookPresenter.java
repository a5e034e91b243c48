package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats;
import com.calnera.bookmap.pipper.examples.ExampleFilter;
import com.calnera.bookmap.pipper.examples.ExampleManager;
import com.calnera.bookmap.pipper.examples.ExampleStore;
import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal2.SetupTypeEditor;
import com.calnera.bookmap.pipper.ui.ClipboardHolder;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Presenter behind the shared Playbook window. The host supplies platform services. Once close()
 * sets closed, late results from the stats lane, image store and store saves stop touching the
 * window.
 */
public final class PlaybookPresenter implements SetupTypeEditor.SetupActions, AutoCloseable {

    /** The services each embedder supplies. */
    public interface Host {
        SetupTypeEditor.SetupHost setupHost();
        default boolean isActive() { return false; }
        int fontSize();
        String title();
        void persist(String setId);
        void restoreBounds(Window window, Rectangle remembered, Consumer<Rectangle> remember);
        List<Window> openWindows();
        /** English message to the displayed language. */
        String translate(String message);
        /** The embedder's Settings panel. */
        SettingsPanel settingsPanel(Font font);
        /** Where the shared playbook file lives (also used for its saved-image store). */
        Path playbookDir();
        /** A file chooser for playbook images. */
        JFileChooser fileChooser();

        // Defaults for an embedder without a trade source, examples library or image import.
        default List<TradeSummary> trades() { return Collections.<TradeSummary>emptyList(); }
        default List<TradeSummary> tradesFor(FlagTriple flags) throws IOException { return trades(); }
        /** The default quantity. */
        default String defaultQuantity() { return "100"; }
        /** Sets the quantity. */
        default void setQuantity(String value) {}
        /** The chart modes available for this embedder. */
        default String[] modes() { return new String[] { "Live", "Sim", "Replay" }; }
        /** Captured examples (shared library), or {@code null} when that embedder has none. */
        default ExampleManager examples() { return null; }
        /** Opens an image-only viewer for a Playbook capture; the embedder owns the frame/theme. */
        default void showImage(java.awt.Component parent, String id, String title, Path image) {}
        /** Resolves a shared-library image path. */
        default Path resolveShared(Path image) throws IOException { return image; }
        /** Called before an image is added. */
        default void markAddingImage() {}
        /** Copies an image from the PC into managed storage. */
        default CaptureManager.EditableImageCopy admitImage(Path source)
                throws IOException, NoSuchAlgorithmException {
            throw new IOException("Shared image import admission is unavailable; the original was retained");
        }
        default void cleanupManaged(String imageId, Consumer<String> completion) {
            completion.accept("The image was retained because managed cleanup is unavailable");
        }
        /** The PnL basis for Playbook stats. */
        NetPnlCalculator.PnlBasis pnlBasis();
        /** Reports a message to the user. */
        default void reportMessage(String message) {}
        /** The default mode. */
        default String defaultMode() { return "Live"; }
        /** The mode reported for the given flags. */
        default String modeFor(FlagTriple flags) { return defaultMode(); }
        /** Writes a line to the add-on's log. */
        default void log(String message) {}
        /** The saved Playbook window bounds ("x,y,w,h"), or null when none are saved. */
        default String playbookBounds() { return null; }
        /** Saves the Playbook window bounds. */
        default void savePlaybookBounds(String bounds) {}
    }

    private final Host host;

    /** The persisted playbook state. */
    private final PlaybookStore store;

    /** The saved-image store. */
    private final PlaybookImages imageStore;

    /** The shared Playbook window. */
    private final PlaybookWindow hud = new PlaybookWindow(this);

    /** A serial lane for the stats computation. */
    private final SerialRunner statsQueue = new SerialRunner("pipper-playbook-stats");

    /**
     * Volatile because the stats lane and store callbacks read it off the EDT.
     */
    private volatile boolean closed;
    /**
     * Non-null only while a rename or delete is in flight. It is cleared on the EDT after that
     * request's onDone has run.
     */
    private String pendingSetupName;

    public PlaybookPresenter(Host host, Path playbookFile) {
        if (host == null) throw new IllegalArgumentException("host");
        this.host = host;
        this.store = new PlaybookStore(playbookFile);
        // The image store reaches host services through these functions. Cleanup hands the host
        // the image path as its string id.
        this.imageStore = new PlaybookImages(host::playbookDir, host::resolveShared, host::admitImage,
                (image, completion) -> host.cleanupManaged(image.toString(), completion));
    }

    Host host() { return host; }
    PlaybookImages imageStore() { return imageStore; }

    /** The playbook store. */
    public PlaybookStore store() { return store; }

    /** The current playbook. */
    public Checklists playbook() { return store.getHandlers(); }

    /** The HUD window. */
    public Window window() { return hud.getWindow(); }

    public boolean isBusy() { return hud.isShowing(); }
    public boolean isClosed() { return closed; }

    /** The Playbook font, sized from the host's font size clamped to 9..30. */
    Font font() {
        // For example, a host size of 40 gives 30 and a size of 6 gives 9.
        return new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, Math.min(30, host.fontSize())));
    }

    /** A copy of the host's setup names. */
    List<String> setupNames() {
        List<String> names = host.setupHost().getSetups();
        // A null host list becomes empty. The copy lets callers change the result without touching
        // the host's list.
        return names == null ? Collections.<String>emptyList() : new ArrayList<String>(names);
    }

    String definitionOf(String setup) {
        return SetupStorage.getDefinition(host.setupHost().getDefinitions(), setup);
    }

    /** Opens the setup's definition editor and refreshes the window once it is saved. */
    void editDefinition(String setup, Component parent) {
        if (setup != null && SetupTypeEditor.defineSetup(host.setupHost(), parent, setup)) refreshHud();
    }

    /** Opens an Example's image through the host's Examples library. */
    void openExample(ExampleStore.ExampleRecord record) {
        ExampleManager examples = host.examples();
        if (examples != null) examples.openImage(record);
    }

    /** Shows the Playbook window for a setup. */
    public void showSetup(String setup) {
        if (closed) return;
        // Each show starts from the host's default quantity.
        host.setQuantity(host.defaultQuantity());
        hud.show(setup);
    }

    /** Refreshes the window when it is showing. */
    public void refreshHud() { if (hud.isShowing()) hud.refresh(); }

    /**
     * Removes a setup from the platform list once the user confirms, then refreshes the window.
     */
    void removeSetup(String setup, Component parent) {
        if (setup == null) return;
        SetupTypeEditor.SetupHost platform = host.setupHost();
        if (confirmDelete(setup, parent)) {
            // Stores a fresh copy of the setup list without the setup.
            List<String> kept = new ArrayList<>(platform.getSetups());
            kept.remove(setup);
            platform.setSetups(kept);
        }
        hud.refresh();
    }

    public void onPathsMoved(Map<Path, Path> moved, boolean hostWillSave) {
        // Throws when called off the EDT. After close the move is ignored.
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("EDT required");
        if (!closed) hud.onPathMoved(moved, hostWillSave);
    }

    /** Edits a setup's checklist items and saves the changed checklist to the store. */
    @Override
    public void openChecklist(String setup, Component parent) {
        if (setup == null) return;
        Checklists backing = store.getHandlers();
        // A setup without a checklist gets one with a fresh id.
        Checklists.Checklist existing = backing.findOrCreate(setup, Checklists.newId());
        List<Checklists.ChecklistItem> chosen = ChecklistEditor.edit(parent, existing);
        // A null result means the editor was cancelled. Nothing is saved and the window is not
        // refreshed.
        if (chosen == null) return;
        Checklists.Checklist replacement = existing.withItems(chosen);
        // The save is skipped when withItems returns the same instance.
        if (replacement != existing) {
            // An error returned by save is shown at once. An error passed to the callback is shown
            // later on the EDT, unless closed.
            showPlaybookMessage(parent,
                    store.save(backing.withChecklist(replacement), error -> {
                        SwingUtilities.invokeLater(() -> {
                            if (closed) return;
                            showPlaybookMessage(parent, error);
                            hud.refresh();
                        });
                    }));
        }
        hud.refresh();
    }

    /** Editor OK callback: replaces the checklist through the store and reports the result on the EDT. */
    void updateChecklist(ChecklistEdit edit, BiConsumer<Checklists.Checklist, String> onDone) {
        updateChecklist(edit, null, onDone);
    }

    void updateChecklist(ChecklistEdit edit, ChecklistEdit other,
                         BiConsumer<Checklists.Checklist, String> onDone) {
        // One-element array so the update lambda can hand the merged checklist to the completion
        // callback. It stays null if the update throws before merging.
        Checklists.Checklist[] updated = new Checklists.Checklist[1];
        store.update(current -> {
            // Looking up by id first finds the checklist even if its setup was renamed during
            // editing. A blank original is matched by setup name instead.
            Checklists.Checklist live = current.findById(edit.original.id);
            if (live == null && edit.original.isBlank()) live = current.findBySetup(edit.original.setup);
            if (live == null) {
                // A non-blank checklist that no longer exists means its setup was removed, so the
                // update throws rather than recreate it.
                if (!edit.original.isBlank()) throw new IllegalStateException("setup removed");
                live = edit.original;
            }
            updated[0] = edit.applyMerged(live, other);
            return current.withChecklist(updated[0]);
        }, error -> SwingUtilities.invokeLater(() -> onDone.accept(updated[0], error)));
    }

    // Image add paths: the image is stored under the setup's checklist id.
    void chooseImage(String setup, Component parent) {
        if (setup == null) return;
        JFileChooser chooser = host.fileChooser();
        chooser.setDialogTitle("Pipper — Image for “" + setup + "”");
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("Images (PNG, JPG, GIF, BMP)",
                "png", "jpg", "jpeg", "gif", "bmp"));
        // Cancel, or an approve with no file, adds nothing.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        addImage(setup, chooser.getSelectedFile().toPath());
    }
    private void addImage(String setup, Path source) {
        // The id is fixed before the asynchronous copy so finishImageAdd can tell whether the
        // checklist changed meanwhile.
        String imageName = imageNameFor(setup);
        host.markAddingImage();
        hud.setStatus("Adding the image…");
        imageStore.addFromFile(imageName, source, (copy, error) ->
                SwingUtilities.invokeLater(() -> finishImageAdd(setup, imageName, copy, error)));
    }

    /** Pastes the clipboard image for a setup. */
    void pasteImage(String setup) {
        if (setup == null) return;
        Transferable transferable;
        // Any failure to reach the clipboard, checked or not, ends with a status and no copy.
        try { transferable = ClipboardHolder.getClipboard().getContents(null); }
        catch (Throwable noClipboard) {
            hud.setStatus("Image not saved: the clipboard is unavailable.");
            return;
        }
        String imageName = imageNameFor(setup);
        host.markAddingImage();
        hud.setStatus("Adding the image…");
        imageStore.addFromClipboard(imageName, transferable, (copy, error) ->
                SwingUtilities.invokeLater(() -> finishImageAdd(setup, imageName, copy, error)));
    }

    /**
     * An existing checklist keeps its id for the image. A setup without one gets a fresh id.
     */
    private String imageNameFor(String setup) {
        Checklists.Checklist existing = store.getHandlers().findBySetup(setup);
        return existing != null ? existing.id : Checklists.newId();
    }

    /**
     * Runs on the EDT. After close, a copy that was saved has nothing to attach to and is cleaned
     * up.
     */
    private void finishImageAdd(String setup, String requestedId, String savedId, String failure) {
        if (closed) {
            if (savedId != null) cleanupImage(savedId);
            return;
        }
        if (savedId == null) {
            hud.setStatus("Image not saved: " + failure);
            return;
        }
        Checklists backing = store.getHandlers();
        Checklists.Checklist current = backing.findBySetup(setup);
        // The copy is discarded when the setup was removed, or its checklist was replaced by one
        // with another id, while copying.
        if (!setupNames().contains(setup)
                || (current != null && !current.id.equals(requestedId))) {
            cleanupImage(savedId);
            hud.setStatus("Image not saved: the setup changed.");
            return;
        }
        // A setup without a checklist gets a new one under the requested id.
        Checklists.Checklist base = current != null ? current
                : new Checklists.Checklist(requestedId, setup, null, 0, null);
        String error = store.save(backing.withChecklist(base.withImage(savedId)), saveError -> {
            // On failure the new copy is cleaned up. On success the image it replaced is cleaned
            // up, unless both ids are equal.
            if (saveError != null) cleanupImage(savedId);
            else if (base.image != null && !base.image.equals(savedId)) cleanupImage(base.image);
            SwingUtilities.invokeLater(() -> {
                if (closed) return;
                hud.setStatus(saveError == null ? "Image saved" : "Image not saved: " + saveError);
                hud.refresh();
            });
        });
        // An error returned at once by save is handled here.
        if (error != null) {
            cleanupImage(savedId);
            hud.setStatus("Image not saved: " + error);
        }
    }

    private void cleanupImage(String imageId) {
        if (imageId == null) return;
        // A null completion message means the image was moved. If the host cleanup throws, the
        // image is kept and reported.
        try {
            host.cleanupManaged(imageId, message -> host.reportMessage(message == null
                    ? "Unused Playbook image moved to Recently deleted"
                    : "Playbook image retained: " + message));
        } catch (Throwable cleanupUnavailable) {
            host.reportMessage("Playbook image retained: cleanup was not admitted");
        }
    }

    // Image view + removal
    void openImage(String setup, Component parent) {
        if (closed) return;
        Checklists.Checklist current = store.getHandlers().findBySetup(setup);
        // A setup without a checklist or image has nothing to show.
        if (current == null || current.image == null) return;
        host.showImage(parent, current.id, "Playbook · " + current.setup, Path.of(current.image));
    }

    void removeImage(String setup, Component parent) {
        Checklists backing = store.getHandlers();
        Checklists.Checklist current = backing.findBySetup(setup);
        if (current == null || current.image == null) return;
        if (FontSafe.showOption(parent,
                "Remove the image of “" + setup + "”? Pipper moves its unused managed copy to Recently "
                        + "deleted; a shared image or the original file you added from your PC is kept.",
                "Pipper — Remove image", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        String removedImage = current.image;
        // The old image is cleaned up only after the save succeeds, so a failed save never leaves
        // the checklist naming a removed file.
        String error = store.save(backing.withChecklist(current.withImage((String) null)), saveError -> {
            if (saveError == null) cleanupImage(removedImage);
            showStatus(saveError);
        });
        if (error != null) {
            hud.setStatus(error);
            return;
        }
    }

    @Override
    public boolean confirmDelete(String setup, Component parent) {
        // Returns true without asking when the setup has no image, items, caption or market
        // environment.
        String message = removalMessage(setup, store.getHandlers().findBySetup(setup));
        if (message == null) return true;
        return FontSafe.showOption(parent, message, "Pipper — Remove setup",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * Returns null when nothing is attached. Caption or market environment takes precedence and
     * gets the full wording. Otherwise, an image alone gives "Its playbook image is removed too…"
     * without the ticks clause.
     */
    static String removalMessage(String setup, Checklists.Checklist attached) {
        boolean image = attached != null && attached.image != null;
        boolean items = attached != null && !attached.items.isEmpty();
        // A caption or market environment counts as authored content just like an item.
        boolean content = attached != null && (!attached.caption.isEmpty()
                || !attached.marketEnvironment.isEmpty());
        if (content) return "Remove “" + setup + "”? Its Playbook image, caption, market environment and "
                + "checklist are removed too. Trades keep their tag, saved definition and ticks.";
        if (!image && !items) return null;
        String content2 = image && items ? "Its playbook image and checklist are"
                : image ? "Its playbook image is" : "Its checklist is";
        return "Remove “" + setup + "”? " + content2 + " removed too. Trades tagged " + setup
                + " keep their tag and definition" + (items ? " and their ticks." : ".");
    }

    @Override
    public String getPendingSave() { return pendingSetupName; }

    @Override
    public void requestRename(String oldName, String newName, Consumer<String> onDone) {
        // Only one rename or delete at a time. A second request is rejected through onDone at
        // once.
        if (pendingSetupName != null) {
            onDone.accept("Pipper is still saving a setup name. Wait for that change to finish, then try again.");
            return;
        }
        // A null newName deletes oldName, so oldName is the pending name.
        pendingSetupName = newName == null ? oldName : newName;
        String[] replacedImage = new String[1];
        store.update(source -> {
            Checklists.Checklist old = source.findBySetup(oldName);
            Checklists.Checklist duplicate = newName == null ? old : source.findBySetup(newName);
            // When deleting, the old checklist's image is collected. When renaming onto a setup
            // whose checklist has another id, that checklist's image is collected. Either is
            // cleaned up only after a successful update.
            if (duplicate != null && (newName == null || old != null && !duplicate.id.equals(old.id))) {
                replacedImage[0] = duplicate.image;
            }
            return newName == null ? source.withoutSetup(oldName) : source.renameSetup(oldName, newName);
        }, error -> {
            if (error == null && replacedImage[0] != null) cleanupImage(replacedImage[0]);
            SwingUtilities.invokeLater(() -> {
                // The pending name is cleared even if onDone throws.
                try { onDone.accept(error); }
                finally { pendingSetupName = null; }
                if (!closed) refreshHud();
            });
        });
    }

    private void showStatus(String message) {
        SwingUtilities.invokeLater(() -> {
            if (closed) return;
            hud.setStatus(message);
            refreshHud();
        });
    }

    /** One completed snapshot for the Playbook window's checklist and facts columns. */
    interface ResultSink {
        void accept(String results, List<String> checklist);
    }

    /**
     * Computes the results and checklist lines for a setup, using the flags parsed from the host's
     * default quantity.
     */
    void search(String setup, ResultSink sink) {
        // The flags come from the host's default quantity string.
        FlagTriple flags = FlagTriple.parse(host.defaultQuantity());
        search(setup, flags, snapshot -> sink.accept(snapshot.results, snapshot.checklist));
    }

    /**
     * Computes the full playbook snapshot on the serial stats lane; a result whose request is no
     * longer current is dropped.
     */
    void search(String setup, FlagTriple flags, Consumer<Snapshot> sink) {
        if (closed) return;
        // Playbook, basis, mode and examples manager are read on the calling thread. The stats
        // lane uses these captured values.
        Checklists handlers = store.getHandlers();
        NetPnlCalculator.PnlBasis basis = host.pnlBasis();
        String mode = host.modeFor(flags);
        final ExampleManager examples = host.examples();
        // current reports whether this request is still the latest one.
        statsQueue.schedule(current -> {
            String results;
            List<String> checklist;
            try {
                List<TradeSummary> trades = host.tradesFor(flags);
                TradeStats.GroupRow summary = SetupSummaries.findSetup(trades, basis, setup);
                results = SetupSummaries.describe(summary, basis, mode);
                checklist = SetupSummaries.checklistLines(trades, setup, handlers);
            } catch (Throwable unavailable) {
                // A failure reading the trade source becomes one line instead of results.
                results = "The results could not be read from your Trade Log.";
                checklist = Collections.emptyList();
            }
            List<ExampleEntry> matches = new ArrayList<ExampleEntry>();
            String examplesError = null;
            try {
                // A null or blank setup skips the Examples lookup and leaves matches empty.
                if (examples != null && setup != null && !setup.trim().isEmpty()) {
                    ExampleFilter filter = new ExampleFilter(false, null, setup, null, null, null, null);
                    for (ExampleStore.ExampleRecord record : examples.getStore().readAll()) {
                        if (filter.matches(record, Collections.<String>emptySet(),
                                System.currentTimeMillis(), ZoneId.systemDefault())) {
                            // An entry is marked missing when its path is null or is not a regular
                            // file.
                            boolean missing = record.path == null || !Files.isRegularFile(Path.of(record.path));
                            matches.add(new ExampleEntry(record, missing));
                        }
                    }
                }
            } catch (Throwable storeUnavailable) {
                examplesError = "Your Examples library could not be read. Please try again.";
            }
            // Stale or post-close results are dropped without calling the sink.
            if (!current.getAsBoolean() || closed) {
                return;
            }
            sink.accept(new Snapshot(results, checklist, matches, examplesError));
        });
    }

    /** Saves a record to the Examples library, when the host has one. */
    void saveExample(ExampleStore.ExampleRecord record) {
        if (closed) return;
        ExampleManager examples = host.examples();
        if (examples != null) examples.saveExample(record, (ok, msg) -> { });
    }

    /**
     * Creates a checklist panel backed by the current playbook, the given note source and saver,
     * and the host's translation.
     */
    public ChecklistPanel createPanel(Supplier<String> noteSource, Consumer<String> noteSaver, ThemeColors colors, java.awt.Font font) {
        return new ChecklistPanel(new ChecklistPanel.ChecklistHost() {
            @Override public Checklists currentSetup() { return store.getHandlers(); }
            @Override public String note() { return noteSource == null ? null : noteSource.get(); }
            @Override public void save(String note) { noteSaver.accept(note); }
            @Override public String orDefault(String english) { return host.translate(english); }
        }, colors, font);
    }

    private static void showPlaybookMessage(Component parent, String error) {
        if (error != null) FontSafe.showMessage(parent, error, "Pipper — Playbook", JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void close() {
        // Set first so callbacks still in flight stop updating the window.
        closed = true;
        // The draft is flushed before the window is disposed.
        hud.flushDraft();
        hud.stopWatching();
        Runnable dispose = () -> {
            try { hud.dispose(); } catch (Throwable ignored) { }
        };
        // Disposal happens on the EDT. From another thread it is queued.
        if (SwingUtilities.isEventDispatchThread()) dispose.run();
        else SwingUtilities.invokeLater(dispose);
        // A failure closing the image store does not stop the stats lane from closing.
        try { imageStore.close(); } catch (Throwable ignored) { }
        statsQueue.close();
        // A failure while stopping the store does not stop the close.
        try { store.shutdown(); } catch (Throwable ignored) { }
    }

    /** One Example and whether its file is currently missing locally. */
    static final class ExampleEntry {
        final ExampleStore.ExampleRecord record;
        final boolean missing;
        ExampleEntry(ExampleStore.ExampleRecord record, boolean missing) {
            this.record = record; this.missing = missing;
        }
    }

    /** Immutable result of one search generation. */
    static final class Snapshot {
        final String results, examplesError;
        final List<String> checklist;
        final List<ExampleEntry> examples;
        Snapshot(String results, List<String> checklist, List<ExampleEntry> examples, String examplesError) {
            this.results = results; this.checklist = checklist;
            // Stored as an unmodifiable copy, so later changes to the caller's list do not reach
            // the snapshot.
            this.examples = Collections.unmodifiableList(new ArrayList<ExampleEntry>(examples));
            this.examplesError = examplesError;
        }
    }
}
