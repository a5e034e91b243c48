/*
 * Playback is a self-rescheduling task. The constructor schedules the first run at once, and each
 * run decodes one frame, posts it to the Swing thread and schedules the next run after the frame's
 * delay. The first run ends playback without decoding when the file is not animated or when a
 * sibling edit folder holds current.json. The closed, decoder and rendering flags are volatile
 * because both the run thread and the Swing thread touch them, and the decoder is released once
 * closed is seen.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.GifImages;

/** Decodes the frames of a GIF on scheduled ticks and hands them to the host for display. */
public final class GifPlayer implements CaptureManager.ImageTask, AutoCloseable {

    public interface GifPlayerHost {
        void schedule(CaptureManager.ImageTask task, long delayNanos);
        void unschedule(CaptureManager.ImageTask task);
        long getDecodeLimit();
        void showFrame(BufferedImage frame, boolean animated, String status);
        void onPlaybackEnd();
        boolean isVisible();
    }

    private final GifPlayerHost host;
    private final Object monitor = new Object();
    private final Path path;
    private volatile boolean closed;
    private volatile GifImages.GifReader decoder;
    private volatile boolean rendering;
    /**
     * started, loopLimitReached and frameIndex are touched only inside run.
     */
    private boolean started;
    private boolean loopLimitReached;
    private int frameIndex;

    public GifPlayer(GifPlayerHost host, Path path) {
        this.host = host;
        this.path = path;
        // The value passed to schedule is a System.nanoTime timestamp; here it is the current
        // time.
        scheduleNext(System.nanoTime());
    }

    private void scheduleNext(long nextNanos) {
        // The monitor makes the closed check and schedule atomic with close(), so no run can
        // re-register after close has unscheduled the task.
        synchronized (monitor) {
            if (closed) {
                return;
            }
            host.schedule(this, nextNanos);
        }
    }

    @Override
    public void run() throws IOException {
        GifImages.ensureWorker();
        if (closed) {
            releaseDecoder();
            return;
        }
        try {
            if (!started) {
                started = true;
                if (!GifImages.isAnimated(path)) {
                    closed = true;
                    SwingUtilities.invokeLater(host::onPlaybackEnd);
                    return;
                }
                // For "a.gif" this looks for "a.gif.pipper-edit/current.json", without following
                // links.
                if (Files.exists(path.resolveSibling(path.getFileName() + ".pipper-edit")
                        .resolve("current.json"), LinkOption.NOFOLLOW_LINKS)) {
                    closed = true;
                    SwingUtilities.invokeLater(host::onPlaybackEnd);
                    return;
                }
                decoder = new GifImages.GifReader(path, host.getDecodeLimit());
            }
            if (closed) {
                releaseDecoder();
                return;
            }
            // The previous frame's Swing callback has not finished, so the run polls again in 50
            // ms (50,000,000 ns) instead of decoding ahead.
            if (rendering) {
                // The previous frame is still being shown; check again shortly.
                scheduleNext(System.nanoTime() + 50_000_000L);
                return;
            }
            if (loopLimitReached) {
                closed = true;
                releaseDecoder();
                return;
            }
            GifImages.Frame2 f = decoder.nextFrame();
            boolean animated = decoder.frameCount > 1;
            // frameIndex counts completed passes, not frames. With loopCount 2, the last frame of
            // the second pass sets frameIndex to 2, that frame is still shown, and the next run
            // closes playback. A loopCount of 0 never stops.
            if (f.last) {
                frameIndex++;
                if (decoder.loopCount > 0 && frameIndex >= decoder.loopCount) {
                    // The authored loop count is exhausted; playback stops on the next tick.
                    loopLimitReached = true;
                }
            }
            rendering = true;
            SwingUtilities.invokeLater(() -> {
                try {
                    // If the host is hidden, the frame is flushed and close() unschedules further
                    // runs.
                    if (closed || !host.isVisible()) {
                        f.image.flush();
                        close();
                        return;
                    }
                    host.showFrame(f.image, animated,
                            animated ? "GIF animation; original frames are retained" : " ");
                } finally {
                    rendering = false;
                }
            });
            // Milliseconds to nanoseconds: a 100 ms frame delay schedules 100,000,000 ns later.
            scheduleNext(System.nanoTime() + f.delayMs * 1_000_000L);
        } finally {
            // Release the decoder once playback has been closed.
            if (closed) {
                releaseDecoder();
            }
        }
    }

    private void releaseDecoder() throws IOException {
        GifImages.GifReader toClose = decoder;
        decoder = null;
        if (toClose != null) {
            toClose.close();
        }
    }

    @Override
    public void fail(Throwable error) {
        closed = true;
        try {
            releaseDecoder();
        } catch (Exception closeError) {
            if (error != null) {
                error.addSuppressed(closeError);
            }
        }
        String message = error == null ? "unavailable" : error.getMessage();
        SwingUtilities.invokeLater(() -> host.showFrame(null, false,
                "GIF could not play: " + message));
    }

    @Override
    public void cancel() {
        closed = true;
        try {
            releaseDecoder();
        } catch (Exception ignored) {
            // Cleanup failures are ignored after cancellation.
        }
    }

    @Override
    public void close() {
        synchronized (monitor) {
            if (closed) {
                return;
            }
            closed = true;
            host.unschedule(this);
        }
    }

    public long estimatedDecoderBytes() {
        // Reads the volatile field once, so a concurrent release cannot null it between the check
        // and the call.
        GifImages.GifReader current = decoder;
        return current == null ? 0 : current.estimatedBytes();
    }
}
