/*
 * Builds a ScreenshotHost for the screenshot viewer entirely out of caller-supplied suppliers and
 * callbacks. Each host method forwards to one of them. The capture manager and settings are
 * fetched from their suppliers on every call rather than captured once, so the host always acts on
 * the caller's current objects. Image-task submission failures are passed to the task instead of
 * being thrown. Window bounds are validated and clamped on restore, and written back into the
 * settings on store.
 */
package com.calnera.bookmap.pipper.screenshot;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.CaptureRecord;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

/**
 * Builds the ScreenshotViewer host from caller-owned runtime state and action callbacks.
 */
public final class ScreenshotFactory {

    /**
     * Receives the arguments of ScreenshotHost.removeScreenshot unchanged.
     */
    @FunctionalInterface
    public interface ScreenshotSaveCallback {

        void run(
                String originalDescription,
                CaptureRecord updatedAfter,
                boolean removeSource,
                ScreenshotViewer.Completion completion
        );
    }

    /**
     * Receives the arguments of ScreenshotHost.editScreenshotDetails unchanged.
     */
    @FunctionalInterface
    public interface ScreenshotPairCallback {

        void run(
                String originalDescription,
                CaptureRecord updatedBefore,
                CaptureRecord updatedAfter,
                ScreenshotViewer.Completion completion
        );
    }

    private ScreenshotFactory() {
    }

    public static ScreenshotViewer.ScreenshotHost createCallbacks(
            Supplier<CaptureManager> capturesSupplier,
            Runnable cacheTrimmer,
            Consumer<JDialog> dialogAttacher,
            Supplier<Pipper.PipperSettings> settingsSupplier,
            int unsetDimension,
            Predicate<Rectangle> usableBoundsPredicate,
            UnaryOperator<Rectangle> boundsClamper,
            ScreenshotSaveCallback descriptionSaveCallback,
            ScreenshotPairCallback pairEditor
    ) {
        // Same host, but binding text editors does nothing.
        return createCallbacks(
                capturesSupplier, cacheTrimmer, dialogAttacher, settingsSupplier,
                unsetDimension, usableBoundsPredicate, boundsClamper,
                descriptionSaveCallback, pairEditor, editor -> { }
        );
    }

    public static ScreenshotViewer.ScreenshotHost createCallbacks(
            Supplier<CaptureManager> capturesSupplier,
            Runnable cacheTrimmer,
            Consumer<JDialog> dialogAttacher,
            Supplier<Pipper.PipperSettings> settingsSupplier,
            int unsetDimension,
            Predicate<Rectangle> usableBoundsPredicate,
            UnaryOperator<Rectangle> boundsClamper,
            ScreenshotSaveCallback descriptionSaveCallback,
            ScreenshotPairCallback pairEditor,
            Consumer<JTextComponent> editorBinder
    ) {
        return new ScreenshotViewer.ScreenshotHost() {

            @Override
            public void openEditable(CaptureManager.ImageTask task) {
                // Any failure, including a missing capture manager, is reported through task.fail,
                // so the viewer still hears back about the task.
                try {
                    capturesSupplier.get().submitImageTask(task);
                } catch (Throwable captureUnavailable) {
                    task.fail(captureUnavailable);
                }
            }

            @Override
            public void playGif(CaptureManager.ImageTask task, long deadlineNanos) {
                try {
                    capturesSupplier.get().submitImageTaskAt(task, deadlineNanos);
                } catch (Throwable captureUnavailable) {
                    task.fail(captureUnavailable);
                }
            }

            @Override
            public void onGifFrame(CaptureManager.ImageTask frameTask) {
                // Unlike the submit methods, this and loadImage let exceptions from the capture
                // manager propagate.
                capturesSupplier.get().expediteImageTask(frameTask);
            }

            @Override
            public void bindTextEditor(JTextComponent editor) {
                editorBinder.accept(editor);
            }

            @Override
            public long loadImage(Path path, CaptureManager.LoadCallback callback) {
                return capturesSupplier.get().loadImageAsync(path, callback);
            }

            @Override
            public void trimCache() {
                cacheTrimmer.run();
            }

            @Override
            public void attachToDialog(JDialog dialog) {
                dialogAttacher.accept(dialog);
            }

            @Override
            public Rectangle restoreBounds(Rectangle fallback) {
                // No saved bounds exist when there is no settings object or when the saved width
                // or height equals unsetDimension.
                Rectangle saved = settingsSupplier.get() == null ? null
                        : settingsSupplier.get().screenshotWinW == unsetDimension
                            || settingsSupplier.get().screenshotWinH == unsetDimension ? null
                            : new Rectangle(settingsSupplier.get().screenshotWinX, settingsSupplier.get().screenshotWinY,
                            settingsSupplier.get().screenshotWinW, settingsSupplier.get().screenshotWinH);
                // Saved bounds smaller than 360x260, or rejected by the predicate, are replaced by
                // the fallback. For example, a saved 300x500 window uses the fallback. Whichever
                // rectangle wins still goes through the clamper.
                Rectangle bounds = saved == null
                        || saved.width < 360 || saved.height < 260
                        || !usableBoundsPredicate.test(saved)
                        ? fallback : saved;
                return boundsClamper.apply(bounds);
            }

            @Override
            public void storeBounds(Rectangle bounds) {
                // With no settings object, or no bounds, nothing is stored.
                if (settingsSupplier.get() == null || bounds == null) return;
                settingsSupplier.get().screenshotWinX = bounds.x;
                settingsSupplier.get().screenshotWinY = bounds.y;
                settingsSupplier.get().screenshotWinW = bounds.width;
                settingsSupplier.get().screenshotWinH = bounds.height;
            }

            @Override
            public String managedDeleteBlocker(CaptureRecord capture) {
                // Returns fixed messages when the capture or its path is missing, or when the path
                // cannot be parsed or resolved. Otherwise it returns whatever the capture manager
                // gives for the path.
                if (capture == null || capture.path == null) return "Managed copy is unavailable";
                try {
                    return capturesSupplier.get().managedRelativePath(Paths.get(capture.path));
                } catch (Throwable invalidPath) {
                    return "Managed copy path is invalid";
                }
            }

            @Override
            public void removeScreenshot(
                    String originalDescription,
                    CaptureRecord updatedAfter,
                    boolean removeSource,
                    ScreenshotViewer.Completion completion
            ) {
                // Forwards to the caller's descriptionSaveCallback with the arguments unchanged.
                descriptionSaveCallback.run(
                        originalDescription, updatedAfter, removeSource, completion);
            }

            @Override
            public void editScreenshotDetails(
                    String originalDescription,
                    CaptureRecord updatedBefore,
                    CaptureRecord updatedAfter,
                    ScreenshotViewer.Completion completion
            ) {
                pairEditor.run(
                        originalDescription, updatedBefore, updatedAfter, completion);
            }
        };
    }
}
