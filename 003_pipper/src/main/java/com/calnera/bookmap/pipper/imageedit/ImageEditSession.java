/*
 * Runs one image editor: its AnnotationEditorPanel lives on the Swing event dispatch thread, and
 * all file, decode and render work goes to host.submit as ImageTask objects. runTask wraps each
 * Callable so its result or error message returns to the EDT through invokeLater, and it counts
 * mutating operations in pendingOps. open must succeed first, because it takes the ImageEditStore
 * lease and saved state that later saves, copies and exports read on workers. Closing sets closed
 * and submits one cleanup task. The lease is released and onEditorClosed is posted once pendingOps
 * is zero, either by that task or by the last counted operation to finish.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.GifImages;

import lombok.SneakyThrows;

/**
 * Coordinates one image editor: the drawing panel on the EDT and its file work
 * on image workers submitted through the host.
 */
public final class ImageEditSession implements AnnotationEditorPanel.EditorHost {
    /** Services supplied by the editor's owner. */
    public interface EditorHost {
        /**
         * This receives every worker task, including the cleanup task. If it throws, runTask
         * reports the error through the task's fail.
         */
        void submit(CaptureManager.ImageTask task);
        void onSessionReady(ImageEditSession editor, AnnotationEditorPanel panel);
        void onEditorClosed(ImageEditSession editor);
        void onEditorIdle(ImageEditSession editor);
        void showMessage(ImageEditSession editor, String message);
        void attachTextField(JTextComponent field);
        /**
         * It is called on the caller's thread before a worker job, and the value reaches the
         * memory planner as the focused lease figure.
         */
        long nextRevision();
        Font getTextFont();
        Color getForeground();
        Color getBackground();
        /**
         * This returns the chosen path, or null on cancel; null makes the save or export report a
         * cancel message.
         */
        Path chooseFile(String suggested);
    }

    private final EditorHost host;
    private final Path sourcePath;
    private final String sourceName;
    private final TemplateStore templates;
    /**
     * scheduleClose sets this flag. Workers read it to skip uncounted work, and EDT callbacks read
     * it to drop results.
     */
    private volatile boolean closed;
    /**
     * This ensures that only one cleanup task is submitted, however often close is requested.
     */
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    /**
     * This ensures that onEditorClosed is posted only once.
     */
    private final AtomicBoolean releaseScheduled = new AtomicBoolean();
    /**
     * This counts mutating operations from submission until they finish; the release waits for it
     * to reach 0.
     */
    private final AtomicInteger pendingOps = new AtomicInteger();
    /**
     * The open task sets these fields, saves replace state, and releaseIfIdle clears both. They
     * are read and written inside submitted tasks and releaseIfIdle, not in the EDT-side methods.
     */
    private ImageEditStore.EditSession lease;
    private ImageEditStore.SaveState state;
    /**
     * This is set on the EDT once open succeeds and cleared by closeSession. It stays null if
     * opening never finished.
     */
    private volatile AnnotationEditorPanel session;

    public ImageEditSession(EditorHost host, Path imagePath, String fileName) {
        // The session must be built on the EDT. Templates are kept under the user's home in
        // .pipper/image-templates.
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("EDT required");
        if (host == null || imagePath == null) throw new IllegalArgumentException("Image is unavailable");
        this.host = host;
        sourcePath = imagePath;
        sourceName = fileName;
        templates = new TemplateStore(Path.of(System.getProperty("user.home"), ".pipper", "image-templates"));
    }

    /** Opens and decodes the editor on a worker, then mounts the panel on the EDT. */
    public void open() {
        // The value is taken on the EDT before submission and used on the worker as the focused
        // lease figure.
        long revision = host.nextRevision();
        runAsync(() -> {
            lease = ImageEditStore.openEditSession(sourcePath);
            boolean hasCurrent = Files.isRegularFile(lease.editDir.resolve("current.json"), LinkOption.NOFOLLOW_LINKS);
            // An animated GIF is refused only while it has no saved edits.
            if (!hasCurrent && GifImages.isAnimated(lease.imagePath))
                throw new IOException("Animated GIFs keep their frames; choose a separate still image to edit");
            state = ImageEditStore.describeSavedState(lease, sourceName);
            ImageEditor.ImageHeader header = ImageEditor.readHeader(lease.imagePath);
            long document = ImageEditStore.documentByteSize(state.document);
            // The plan is discarded; the call only runs planEditMemory before the full image is
            // decoded.
            buildEncodeParams(header, state.document, revision, document, 0);
            BufferedImage source = CaptureManager.readImage(lease.imagePath);
            try {
                // The decoded bitmap must match the header read just before, which catches a file
                // replaced between the two reads.
                if (source.getWidth() != header.width || source.getHeight() != header.height)
                    throw new IOException("The original image changed while it was opened");
                // Scale the display copy down to the size limit the free heap allows.
                int longest = Math.max(header.width, header.height);
                // For example, an 8192×4096 image with the 4096 limit gives scale 0.5 and a
                // 4096×2048 display. With the 1,600 limit, scale 1600/8192 = 0.1953125 gives
                // 1600×800, and images already within the limit keep scale 1.
                double scale = Math.min(1.0, scaleFor(header.width, header.height) / longest);
                int width = Math.max(1, (int)Math.ceil(header.width * scale));
                int height = Math.max(1, (int)Math.ceil(header.height * scale));
                BufferedImage display = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = display.createGraphics();
                try {
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(source, 0, 0, width, height, null);
                } finally { graphics.dispose(); }
                // The third RenderedImage field receives the document byte size, and the panel
                // constructor gets that value as its revision argument.
                return new RenderedImage(display, state.document, document);
            } finally { source.flush(); }
        }, rendered -> {
            // This runs on the EDT only if the editor is still open. On failure, the message is
            // shown and the session closes.
            session = new AnnotationEditorPanel(this, rendered.image, rendered.settings, rendered.revision,
                    host.getTextFont(), host.getForeground(), host.getBackground());
            host.onSessionReady(this, session);
        }, message -> { host.showMessage(this, message); closeSession(); });
    }

    /** Chooses the display size limit from the currently free heap. */
    static double scaleFor(int width, int height) {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return scaleForMemory(width, height, free);
    }

    /**
     * For example, 8192×4096 gives common = 0.5 and a 4096×2048 ARGB display of 4 × 4096 × 2048 =
     * 33,554,432 bytes. The 4096 limit is chosen only when four times that, 134,217,728 bytes, is
     * free; otherwise the limit is 1,600.
     */
    static double scaleForMemory(int width, int height, long freeMemory) {
        double common = Math.min(1.0,
                4096.0 / (double)Math.max(1, Math.max(width, height)));
        long display = 4L * (long)Math.ceil(width * common) * (long)Math.ceil(height * common);
        boolean fits = freeMemory >= 4L * display;
        return fits ? 4096.0 : 1_600.0;
    }

    /** Builds the memory plan for rendering an edit of the given image. */
    private static ImageEditor.EditMemoryPlan buildEncodeParams(ImageEditor.ImageHeader header,
            AnnotatedImage edit, long focusedLease, long documentBytes, long historyBytes) {
        Runtime runtime = Runtime.getRuntime();
        return ImageEditor.planEditMemory(header, edit.getCrop(), focusedLease, documentBytes,
                historyBytes, runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory());
    }

    @Override
    public void applyEdit(AnnotatedImage edit, BiConsumer<Long, String> consumer) {
        // This task is uncounted, so once the editor is closed neither callback runs.
        runAsync(() -> ImageEditStore.documentByteSize(edit),
                bytes -> consumer.accept(bytes, null), message -> consumer.accept(null, message));
    }

    @Override
    public void saveState(AnnotatedImage edit, Consumer<String> consumer) {
        // The check runs on the caller's thread. After close the consumer gets the message at
        // once, and no work is queued.
        if (closed) { consumer.accept("The image editor is closed."); return; }
        long leaseRevision = host.nextRevision();
        // The history size is read from the panel now, on the caller's thread, and carried into
        // the task.
        long historyBytes = session == null ? 0 : session.getHistoryBytes();
        runTask(true, () -> {
            if (lease == null || state == null)
                throw new IOException("The image editor is no longer open");
            ImageEditor.EditMemoryPlan plan = buildEncodeParams(ImageEditor.readHeader(lease.imagePath),
                    edit, leaseRevision, ImageEditStore.documentByteSize(edit), historyBytes);
            BufferedImage source = CaptureManager.readImage(lease.imagePath);
            BufferedImage image = null;
            try {
                image = ImageEditor.renderCropped(source, edit, plan);
                ImageEditStore.SaveResult result = ImageEditStore.saveEdits(lease, state, edit, image, plan);
                // Storing the returned state makes the next save compare against this one.
                state = result.state;
                return result;
            } finally {
                if (image != null) image.flush();
                source.flush();
            }
        }, result -> {
            consumer.accept(null);
            // A null message tells the panel the save succeeded, and a stale result adds a cleanup
            // notice.
            if (result.stale)
                host.showMessage(this, "Image saved. An older editing copy still needs cleanup.");
        }, consumer);
    }

    @Override
    public void saveEditableCopy(AnnotatedImage edit, Consumer<String> consumer) {
        if (closed) { consumer.accept("The image editor is closed."); return; }
        String stem = sourcePath.getFileName().toString();
        int dot = stem.lastIndexOf('.');
        // For example, photo.jpg suggests "photo editable copy.jpg". A name like .hidden, whose
        // only dot comes first, is kept whole with no extension.
        String extension = dot > 0 ? stem.substring(dot) : "";
        if (dot > 0) stem = stem.substring(0, dot);
        Path target = host.chooseFile(stem + " editable copy" + extension);
        if (target == null) { consumer.accept("Save as copy canceled."); return; }
        long focusedLease = host.nextRevision();
        long historyBytes = session == null ? 0 : session.getHistoryBytes();
        // lease and state are read when the worker runs the task, not when it is submitted.
        runTask(true, () -> ImageCopies.createEditableCopy(lease, state, edit, target, focusedLease, historyBytes),
                saved -> {
                    consumer.accept(null);
                    host.showMessage(this, "Editable copy saved at " + saved
                            + ". It keeps editable objects; import that file to add it to a gallery.");
                }, consumer);
    }

    @Override
    public void exportPng(AnnotatedImage edit, Consumer<String> consumer) {
        if (closed) { consumer.accept("The image editor is closed."); return; }
        String stem = sourcePath.getFileName().toString();
        int dot = stem.lastIndexOf('.');
        // For example, photo.jpg suggests "photo edited.png"; the png ending is used whatever the
        // source format.
        if (dot > 0) stem = stem.substring(0, dot);
        Path target = host.chooseFile(stem + " edited.png");
        if (target == null) { consumer.accept("Export canceled."); return; }
        long focusedLease = host.nextRevision();
        long historyBytes = session == null ? 0 : session.getHistoryBytes();
        runTask(true, () -> {
            if (lease == null) throw new IOException("The image editor is no longer open");
            ImageEditor.EditMemoryPlan plan = buildEncodeParams(ImageEditor.readHeader(lease.imagePath),
                    edit, focusedLease, ImageEditStore.documentByteSize(edit), historyBytes);
            BufferedImage source = CaptureManager.readImage(lease.imagePath);
            BufferedImage image = null;
            try {
                image = ImageEditor.renderCropped(source, edit, plan);
                return ImageEditStore.exportPng(lease, edit, image, plan, target);
            } finally {
                if (image != null) image.flush();
                source.flush();
            }
        }, ignored -> consumer.accept(null), consumer);
    }

    @Override
    public void loadTemplates(Consumer<List<TemplateStore.TemplateFile>> consumer) {
        // On failure the message is shown and the panel still gets an empty list. Because this
        // task is uncounted, nothing is delivered after close.
        runAsync(templates::listTemplates, consumer, message -> {
            host.showMessage(this, message);
            consumer.accept(Collections.emptyList());
        });
    }

    @Override
    public void saveTemplate(String name, AnnotatedImage edit, int color, float thickness,
            float fontSize, TemplateStore.TemplateFile existing, Consumer<String> consumer) {
        if (closed) { consumer.accept("The image editor is closed."); return; }
        runTask(true, () -> {
            TemplateStore.ImageTemplate created = TemplateStore.ImageTemplate.create(
                    name, edit, color, thickness, fontSize);
            // Replacing an existing template keeps its id, while the name, size, style and
            // annotations come from the fresh template.
            if (existing != null) created = new TemplateStore.ImageTemplate(
                    existing.template.id, name, created.width, created.height, color, thickness,
                    fontSize, created.annotations);
            return templates.saveTemplate(created, existing);
        }, ignored -> consumer.accept(null), consumer);
    }

    @Override
    public void removeTemplate(TemplateStore.TemplateFile template, Consumer<String> consumer) {
        if (closed) { consumer.accept("The image editor is closed."); return; }
        runTask(true, () -> { templates.deleteTemplate(template); return Boolean.TRUE; },
                ignored -> consumer.accept(null), consumer);
    }

    @Override public void stayOpen() { host.onEditorIdle(this); }

    @Override
    public void discardAndLeave() {
        host.showMessage(this, "Finishing the image change...");
        closeSession();
    }

    @Override public void registerTextField(JTextComponent field) { host.attachTextField(field); }

    /** Attempts to close immediately; returns false after leaving annotation mode. */
    public boolean tryCloseNow() {
        // With no panel there is nothing to leave, so the session closes and true is returned.
        // Otherwise the panel goes back to the image, and the caller must ask again.
        if (session == null) { closeSession(); return true; }
        session.backToImage();
        return false;
    }

    public long currentRevision() {
        AnnotationEditorPanel current = session;
        // This returns the panel's image byte count, or 0 before the panel exists or after close.
        return current == null ? 0 : current.getImageBytes();
    }

    public boolean updateText(String text) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("EDT required");
        AnnotationEditorPanel current = session;
        if (current == null) return false;
        current.showStatus(text);
        return true;
    }

    public void closeSession() {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("EDT required");
        // scheduleClose runs before the panel is torn down, so closed is already set and later
        // save requests get the closed message.
        scheduleClose();
        AnnotationEditorPanel current = session;
        if (current != null) { current.close(); session = null; }
    }

    public void scheduleClose() {
        // Only the first call does anything.
        if (!closeRequested.compareAndSet(false, true)) return;
        closed = true;
        // Submit a cleanup task that releases the files once no counted operation remains.
        host.submit(new CaptureManager.ImageTask() {
            @Override public boolean isCleanup() { return true; }
            @Override public void run() {
                // While counted work is still pending, the release is left to the last finishOnce,
                // which sees closed and a zero count.
                if (pendingOps.get() == 0) releaseIfIdle();
            }
            @Override public void fail(Throwable error) {
                host.showMessage(ImageEditSession.this, "The image editor could not release its files yet.");
            }
            // A canceled cleanup task still releases when idle, and a failure during that release
            // is shown as a message instead of thrown.
            @Override public void cancel() {
                try {
                    if (pendingOps.get() == 0) releaseIfIdle();
                } catch (Exception warning) {
                    host.showMessage(ImageEditSession.this, "The image editor needs recovery before another edit.");
                }
            }
        });
    }

    @SneakyThrows
    private void releaseIfIdle() {
        // The fields are cleared before closing, so a second call finds no lease and only the
        // notification check remains.
        ImageEditStore.EditSession oldLease = lease;
        lease = null;
        state = null;
        if (oldLease != null) oldLease.close();
        // releaseScheduled guards the notification, so it is posted once even when both the
        // cleanup task and finishOnce reach this point.
        if (closed && pendingOps.get() == 0 && releaseScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> host.onEditorClosed(this));
        }
    }

    private <T> void runAsync(Callable<T> work, Consumer<T> success, Consumer<String> failure) {
        runTask(false, work, success, failure);
    }

    private <T> void runTask(boolean operation, Callable<T> work, Consumer<T> success,
            Consumer<String> failure) {
        // Count from submission until run()/fail()/cancel() finishes.  Queued mutating work therefore
        // keeps its lease even if the editor window is closed before the worker reaches its first line.
        if (operation) pendingOps.incrementAndGet();
        CaptureManager.ImageTask task = new CaptureManager.ImageTask() {
            // This flag lets finishOnce and fail decrement the count at most once per task,
            // whichever of run, fail or cancel comes first.
            final AtomicBoolean completed = new AtomicBoolean();

            void finishOnce() {
                if (!completed.compareAndSet(false, true)) return;
                if (operation) pendingOps.decrementAndGet();
                // The last counted operation to finish after close performs the release.
                if (closed && pendingOps.get() == 0) releaseIfIdle();
            }

            @Override public void run() throws Exception {
                // Uncounted work is skipped once the editor is closed; counted operations still run.
                if (closed && !operation) { finishOnce(); return; }
                try {
                    T result = work.call();
                    // The result is delivered on the EDT. If the editor closed meanwhile, the
                    // result is dropped, and a display bitmap from open is flushed.
                    SwingUtilities.invokeLater(() -> {
                        if (!closed) success.accept(result);
                        else if (result instanceof RenderedImage rendered) rendered.image.flush();
                    });
                } finally {
                    finishOnce();
                }
            }
            @Override public void fail(Throwable error) {
                // fail decrements only if nothing has finished the task yet. After run's or
                // cancel's finishOnce, the compare fails and the count is left alone.
                if (completed.compareAndSet(false, true) && operation) pendingOps.decrementAndGet();
                // A null error or null message becomes a generic text, and nothing is shown after
                // close.
                String message = error == null ? null : error.getMessage();
                SwingUtilities.invokeLater(() -> {
                    if (!closed) failure.accept(message == null
                            ? "The image change could not be completed." : message);
                });
            }
            @Override public void cancel() {
                // cancel finishes the task first, so the fail call that follows only posts the
                // cancellation message.
                try { finishOnce(); } catch (Exception warning) {
                    host.showMessage(ImageEditSession.this, "The image editor needs recovery before another edit.");
                }
                fail(new CancellationException("The image worker stopped."));
            }
        };
        // If the host refuses the task, fail undoes the count and reports the error.
        try {
            host.submit(task);
        } catch (Throwable error) {
            task.fail(error);
        }
    }

    /**
     * This carries the display bitmap and saved document from the open worker to the EDT.
     */
    private static final class RenderedImage {
        final BufferedImage image;
        final AnnotatedImage settings;
        final long revision;
        RenderedImage(BufferedImage image, AnnotatedImage settings, long revision) {
            this.image = image; this.settings = settings; this.revision = revision;
        }
    }
}
