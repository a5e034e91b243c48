/*
 * Records a chosen part of a Replay chart as an animated GIF, one frame per call to run, with each
 * run rescheduling itself at the next frame slot. A run checks that the replay, folder, display
 * and chart size are unchanged, captures the cropped area in horizontal strips, and scales them
 * into one output frame. Each frame is held back until the next one arrives, because its GIF delay
 * is the gap between the two. A stop request, the elapsed duration or the frame quota routes to
 * finish, which writes the held frame, closes the writer and publishes a ClipResult. An optional
 * timing log, enabled by the pipper.replayGifTiming system property, collects per-stage durations
 * and reports them at the end.
 */
package com.calnera.bookmap.pipper.capture;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import velox.api.layer1.common.RunModeHelper;

public final class GifRecorder implements CaptureManager.ImageTask {
    /**
     * Cap on the device-pixel area of the whole crop; a larger crop aborts the frame before any
     * capture.
     */
    static final long MAX_PIXELS = 40_000_000L;
    /**
     * Budget for one strip capture; strip height is chosen so width times scaled strip height
     * stays near this value.
     */
    static final long MAX_STRIP_PIXELS = 2_000_000L;

    /**
     * Everything the recorder reads from the chart host on every run; publish receives the single
     * final result, and exceptions from it are ignored.
     */
    public interface ReplaySource {
        CaptureManager.ChartResolution currentChart();

        boolean isChartAvailable();

        String getFolder();

        String getSymbol();

        long getReplayTime();

        long getBaseMemory();

        void publish(ClipResult result);
    }

    /**
     * Immutable capture options; the region is held as fractions of the chart size, from 0 to 1.
     */
    public static final class CaptureSettings {
        public final int frameRate;
        public final int durationSeconds;
        public final int maxWidth;
        public final int maxHeight;
        public final double regionX;
        public final double regionY;
        public final double regionWidth;
        public final double regionHeight;

        /**
         * Region arguments are percentages, e.g. 10, 20, 50, 50 becomes x 0.1, y 0.2, width 0.5,
         * height 0.5.
         */
        public CaptureSettings(int frameRate, int seconds, int maxWidth, int maxHeight,
                               int regionX, int regionY, int regionWidth, int regionHeight) {
            this(frameRate, seconds, maxWidth, maxHeight, new Rectangle2D.Double(regionX / 100.0,
                    regionY / 100.0, regionWidth / 100.0, regionHeight / 100.0));
        }

        public CaptureSettings(int frameRate, int seconds, int maxWidth, int maxHeight, Rectangle2D fittedRegion) {
            // A null region maps to x -1 and width 0, so validation below rejects it.
            double x = fittedRegion == null ? -1.0 : fittedRegion.getX();
            double y = fittedRegion == null ? -1.0 : fittedRegion.getY();
            double width = fittedRegion == null ? 0 : fittedRegion.getWidth();
            double height = fittedRegion == null ? 0 : fittedRegion.getHeight();
            // Limits are 1 to 10 fps, 1 to 30 s, at most 300 frames in total, and an output area
            // of at most 1280 by 720; the negated comparisons also reject NaN, and the tiny
            // tolerance absorbs floating-point rounding at the right and bottom edges.
            if (frameRate < 1 || frameRate > 10 || seconds < 1 || seconds > 30
                    || maxWidth < 1 || maxHeight < 1 || (long) maxWidth * maxHeight > 1280L * 720L
                    || !(x >= 0) || !(y >= 0) || !(width > 0) || !(height > 0)
                    || x + width > 1.000000001 || y + height > 1.000000001
                    || frameRate * seconds > 300) {
                throw new IllegalArgumentException("Choose a supported frame rate, duration, resolution and region");
            }
            this.frameRate = frameRate;
            this.durationSeconds = seconds;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            regionX = x;
            regionY = y;
            // Trims the rounding tolerance so the stored region never extends past 1.
            regionWidth = Math.min(width, 1 - x);
            regionHeight = Math.min(height, 1 - y);
        }

        public CaptureSettings withRegion(Rectangle2D region) {
            return new CaptureSettings(frameRate, durationSeconds, maxWidth, maxHeight, region);
        }

        public Rectangle applyRegion(Rectangle chartBounds) {
            return cropRegion(chartBounds, new Rectangle2D.Double(regionX, regionY, regionWidth, regionHeight));
        }
    }

    /**
     * Rounds each edge to whole pixels, clamps the result into the chart with a minimum size of 1
     * by 1, and offsets it by the chart origin; e.g. width 801, x 0.25 and maxX 0.75 give 200 and
     * 601, a width of 401.
     */
    public static Rectangle cropRegion(Rectangle chartBounds, Rectangle2D normalizedRegion) {
        int x = (int) Math.round(chartBounds.width * normalizedRegion.getX());
        int y = (int) Math.round(chartBounds.height * normalizedRegion.getY());
        int right = (int) Math.round(chartBounds.width * normalizedRegion.getMaxX());
        int bottom = (int) Math.round(chartBounds.height * normalizedRegion.getMaxY());
        x = Math.max(0, Math.min(x, chartBounds.width - 1));
        y = Math.max(0, Math.min(y, chartBounds.height - 1));
        // Keeps the crop at least one pixel wide and high even when the region rounds to nothing.
        right = Math.max(x + 1, Math.min(right, chartBounds.width));
        bottom = Math.max(y + 1, Math.min(bottom, chartBounds.height));
        return new Rectangle(chartBounds.x + x, chartBounds.y + y, right - x, bottom - y);
    }

    public static final class ClipResult {
        public final Path path;
        public final String status;
        public final int frames;
        public final int skipped;
        public final String timingStatus;
        public final String timingSummary;
        public final long startMillis;
        public final long replayStart;
        public final long elapsedMillis;

        ClipResult(Path path, String status, int frames, int skipped, long startMillis, long replayStart, long elapsedMillis,
                String timingStatus, String timingSummary) {
            this.path = path;
            this.status = status;
            this.frames = frames;
            this.skipped = skipped;
            this.startMillis = startMillis;
            this.replayStart = replayStart;
            this.elapsedMillis = elapsedMillis;
            this.timingStatus = timingStatus;
            this.timingSummary = timingSummary;
        }
    }

    private final CaptureManager capturer;
    private final ScreenCapturer scheduler;
    private final ReplaySource source;
    private final CaptureSettings settings;
    private final BooleanSupplier available;
    /**
     * Set exactly once, by finish; it also serves as the lock that tryCancel and finish share, so
     * a cancel cannot slip in after finish has decided to save.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * The flags below can be written from other threads and are read on the next run or in finish.
     */
    private volatile boolean stopRequested;
    private volatile boolean canceled;
    private volatile boolean failed;
    private final GifTimingLog timing;
    /**
     * Integer nanoseconds per frame slot, e.g. 3 fps gives 333_333_333.
     */
    private final long frameIntervalNanos;
    /**
     * Zero means no run has started yet; the first run sets this and the other start anchors.
     */
    private long startNanos;
    private long lastFrameNanos;
    private long startMillis;
    private long replayStart;
    /**
     * Last positive replay time seen, used to detect the replay moving backward.
     */
    private long lastReplayTime;
    /**
     * Index of the slot the task was last scheduled for, counted from startNanos.
     */
    private long lastFrameIndex;
    private Path folder;
    /**
     * Display and chart size are pinned by the first frame; any later difference aborts the clip.
     */
    private GraphicsConfiguration displayConfig;
    private int chartWidth;
    private int chartHeight;
    private int frames;
    private int skipped;
    /**
     * The frame waiting for its delay, which is known only when the next frame is captured or the
     * clip finishes.
     */
    private BufferedImage lastImage;
    private GifImages.GifWriter writer;

    GifRecorder(CaptureManager capturer, ScreenCapturer scheduler, ReplaySource source,
                CaptureSettings settings) {
        this(capturer, scheduler, source, settings, GifRecorder::isReplayHistorical);
    }

    /**
     * The supplier decides whether Replay is still usable; the other constructor passes
     * isReplayHistorical.
     */
    GifRecorder(CaptureManager capturer, ScreenCapturer scheduler, ReplaySource source,
                CaptureSettings settings, BooleanSupplier replayAvailable) {
        this.capturer = capturer;
        this.scheduler = scheduler;
        this.source = source;
        this.settings = settings;
        available = replayAvailable;
        frameIntervalNanos = 1_000_000_000L / settings.frameRate;
        // The timing log exists only when the system property is true; every timing call below
        // checks for null.
        timing = Boolean.getBoolean("pipper.replayGifTiming") ? new GifTimingLog() : null;
    }

    public boolean isRunning() {
        return !finished.get();
    }

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Marks the clip canceled without finishing it; the next run or finish sees the flag, and
     * false means finish already ran.
     */
    public boolean tryCancel() {
        synchronized (finished) {
            if (finished.get()) return false;
            canceled = true;
            return true;
        }
    }

    /**
     * True only when the run mode is known and isLive is exactly FALSE; a null answer counts as
     * not historical.
     */
    public static boolean isReplayHistorical() {
        return RunModeHelper.isSet() && Boolean.FALSE.equals(RunModeHelper.isLive());
    }

    /**
     * Run before capture and again after it, because capture takes time and the replay can change
     * meanwhile; replay times of zero or less are never compared.
     */
    private void checkReplayState() throws IOException {
        if (!available.getAsBoolean() || !source.isChartAvailable()) throw new IOException("Replay chart is no longer available");
        Path currentFolder = Path.of(source.getFolder()).toAbsolutePath().normalize();
        if (folder != null && !folder.equals(currentFolder)) throw new IOException("The screenshot folder changed; start a new clip");
        long replayTime = source.getReplayTime();
        if (lastReplayTime > 0 && replayTime > 0 && replayTime < lastReplayTime) {
            throw new IOException("Replay moved backward; start a new clip");
        }
        if (replayTime > 0) lastReplayTime = replayTime;
    }

    @Override
    public void run() throws AWTException, IOException {
        // Called on every run, before the finished check.
        GifImages.ensureWorker();
        if (finished.get()) return;
        if (canceled) {
            finish(false, "GIF capture canceled");
            return;
        }
        checkReplayState();
        long now = System.nanoTime();
        // The first run fixes the wall-clock, replay and folder anchors used for the file name and
        // the result.
        if (startNanos == 0) {
            startNanos = now;
            startMillis = System.currentTimeMillis();
            replayStart = source.getReplayTime();
            lastReplayTime = replayStart;
            folder = Path.of(source.getFolder()).toAbsolutePath().normalize();
        }
        // Stop conditions are checked before capturing, so the run that reaches the duration or
        // the frame quota (at most 300) saves instead of adding a frame.
        if (stopRequested || now - startNanos >= settings.durationSeconds * 1_000_000_000L
                || frames >= settings.frameRate * settings.durationSeconds) {
            finish(true, "GIF saved");
            return;
        }
        CaptureManager.ChartResolution resolution = source.currentChart();
        if (resolution == null || resolution.unavailableReason != null
                || resolution.bounds == null || resolution.configuration == null) {
            throw new IOException("Keep the selected Replay chart visible");
        }
        Rectangle chartBounds = resolution.bounds;
        // The chart must fit wholly inside the bounds of its own display.
        if (chartBounds.width < 1 || chartBounds.height < 1
                || !resolution.configuration.getBounds().contains(chartBounds)) {
            throw new IOException("Keep the chart inside one display");
        }
        if (displayConfig == null) {
            displayConfig = resolution.configuration;
            chartWidth = chartBounds.width;
            chartHeight = chartBounds.height;
        }
        // The configuration is compared by identity, so a different object for the same display
        // still aborts the clip.
        if (displayConfig != resolution.configuration
                || chartWidth != chartBounds.width || chartHeight != chartBounds.height) {
            throw new IOException("The chart size or display changed; start a new clip");
        }
        Rectangle crop = settings.applyRegion(chartBounds);
        // The default transform carries the display scale; only a pure positive scale is accepted.
        AffineTransform transform = resolution.configuration.getDefaultTransform();
        if (transform.getShearX() != 0 || transform.getShearY() != 0
                || transform.getScaleX() <= 0 || transform.getScaleY() <= 0) {
            throw new IOException("This display transform is unsupported");
        }
        // Crop size in device pixels, e.g. 800 by 600 at scale 1.5 gives 1200 by 900, which is
        // 1.08 million pixels.
        long width = (long) Math.ceil(crop.width * transform.getScaleX());
        long height = (long) Math.ceil(crop.height * transform.getScaleY());
        // multiplyExact throws ArithmeticException rather than letting the product overflow.
        if (Math.multiplyExact(width, height) > MAX_PIXELS) throw new IOException("The selected image area is too large");
        // With the 1200-pixel width above: 2_000_000 / 1200 is 1666 in long division, divided by
        // ceil(1.5) = 2 gives 833, and min with 600 rows puts the whole crop in one strip.
        int sourceStripHeight = (int) Math.max(1, Math.min(crop.height,
                MAX_STRIP_PIXELS / Math.max(1, width) / Math.max(1, Math.ceil(transform.getScaleY()))));
        // Device pixels of the tallest strip, which is the largest capture buffer; here 1200 ×
        // ceil(600 × 1.5) = 1,080,000.
        long maximumFramePixels = Math.multiplyExact(width, (long) Math.ceil(sourceStripHeight * transform.getScaleY()));
        // The ratio never exceeds 1, so frames are only shrunk, keeping the aspect ratio; e.g.
        // crop 1600 by 900 with limits 640 by 360 gives 0.4 and output 640 by 360.
        double ratio = Math.min(1, Math.min(settings.maxWidth / (double) crop.width,
                settings.maxHeight / (double) crop.height));
        int outputWidth = Math.max(1, (int) Math.floor(crop.width * ratio));
        int outputHeight = Math.max(1, (int) Math.floor(crop.height * ratio));
        // Counts the held frame at 4 bytes per pixel on top of the host's base memory before
        // allocating a new one.
        GifImages.checkMemory(maximumFramePixels, (long) outputWidth * outputHeight,
                source.getBaseMemory() + (lastImage == null ? 0L : (long) lastImage.getWidth() * lastImage.getHeight() * 4));
        // The EDT ping is posted before the frame timer starts, so its dispatch time overlaps the
        // frame's work.
        if (timing != null) timing.requestPing();
        if (timing != null) timing.startFrame();
        BufferedImage scaled = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_RGB);
        BufferedImage strip = null;
        try {
            Graphics2D graphics = scaled.createGraphics();
            long captureNanos = 0;
            long scaleNanos = 0;
            boolean captureOk = false;
            boolean scaleOk = false;
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Each strip is captured, drawn into its proportional band of the output, and
                // released before the next capture, so only one strip is held at a time.
                for (int sourceY = 0; sourceY < crop.height; sourceY += sourceStripHeight) {
                    int stripHeight = Math.min(sourceStripHeight, crop.height - sourceY);
                    long captureStart = System.nanoTime();
                    try {
                        strip = scheduler.capture(new Rectangle(crop.x, crop.y + sourceY, crop.width, stripHeight),
                                resolution.configuration);
                    } finally {
                        captureNanos += System.nanoTime() - captureStart;
                    }
                    // Rejects a null strip or one larger than the admitted size, which is at least
                    // a tenth of MAX_PIXELS.
                    if (strip == null || (long) strip.getWidth() * strip.getHeight() > Math.max(maximumFramePixels, MAX_PIXELS / 10L)) {
                        throw new IOException("Captured display resolution exceeded the admitted size");
                    }
                    long scaleStart = System.nanoTime();
                    // Both band edges come from the same rounding formula, so adjacent bands meet
                    // without gaps or overlap; e.g. output 360 rows, crop 900, strip rows 0 to 300
                    // map to rows 0 to 120.
                    int firstOutputY = (int) Math.round((double) sourceY * outputHeight / crop.height);
                    int afterOutputY = (int) Math.round((double) (sourceY + stripHeight) * outputHeight / crop.height);
                    // A strip whose band rounds to zero rows is captured but not drawn.
                    if (afterOutputY > firstOutputY) {
                        graphics.drawImage(strip, 0, firstOutputY, outputWidth, afterOutputY,
                                0, 0, strip.getWidth(), strip.getHeight(), null);
                    }
                    strip.flush();
                    // Cleared so the outer finally does not flush it a second time.
                    strip = null;
                    scaleNanos += System.nanoTime() - scaleStart;
                }
                captureOk = true;
                scaleOk = true;
            } finally {
                graphics.dispose();
                // recordStage measures from a start time, so shift "now" back by the accumulated duration
                if (timing != null) {
                    timing.recordStage(0, System.nanoTime() - captureNanos, captureOk);
                    // Scale time is recorded only when the strip loop completed, since both flags
                    // are set together.
                    if (captureOk) timing.recordStage(1, System.nanoTime() - scaleNanos, scaleOk);
                }
            }
            // A non-null classification is a reason the frame is unusable, and the whole clip
            // stops with it.
            String black = FrameAnalyzer.classifyFrame(scaled);
            if (black != null) throw new IOException("Screen capture unavailable: " + black);
            checkReplayState();
            // A cancel that arrived during capture is honored before anything is written to disk.
            if (canceled) {
                finish(false, "GIF capture canceled");
                return;
            }
            long current = System.nanoTime();
            // The writer and its directory are created on the first accepted frame, so a clip that
            // fails earlier leaves no file; the name is anchored to the replay start, or to
            // wall-clock time when replay time was zero.
            if (writer == null) {
                long anchor = replayStart > 0 ? replayStart : startMillis;
                Path directoryPath = ScreenshotFileNames.notLinkedDir(folder, anchor);
                Files.createDirectories(directoryPath);
                Path path = directoryPath.resolve(
                        ScreenshotFileNames.clipFileName(anchor, source.getSymbol(), UUID.randomUUID().toString()));
                writer = new GifImages.GifWriter(path);
            }
            if (lastImage != null) {
                // The held frame's delay is the real gap between the two captures, with a floor of
                // 10 ms; e.g. a 260 ms gap gives 260.
                int delay = (int) Math.max(10, (current - lastFrameNanos) / 1_000_000);
                writeFrame(lastImage, delay);
                lastImage.flush();
            }
            lastImage = scaled;
            scaled = null;
            lastFrameNanos = current;
            frames++;
            if (timing != null) timing.endFrame(true);
            // Next slot after the current elapsed time; e.g. at 5 fps (200 ms), 1.05 s in gives
            // 1050 / 200 + 1 = 6, and if the last slot was 3, slots 4 and 5 count as skipped.
            long index = (System.nanoTime() - startNanos) / frameIntervalNanos + 1;
            if (index > lastFrameIndex + 1) skipped += Math.toIntExact(index - lastFrameIndex - 1);
            lastFrameIndex = index;
            // Scheduling at an absolute slot time keeps the frame rhythm from drifting with
            // processing time.
            capturer.submitImageTaskAt(this, startNanos + lastFrameIndex * frameIntervalNanos);
        } finally {
            // Releases any strip or unadopted frame on every exit, including exceptions.
            if (strip != null) strip.flush();
            if (scaled != null) scaled.flush();
        }
    }

    /**
     * Only the first call does any work; a cancel that was recorded under the same lock turns a
     * save into a discard.
     */
    private void finish(boolean save, String reason) {
        synchronized (finished) {
            if (!finished.compareAndSet(false, true)) return;
            if (canceled) save = false;
        }
        if (timing != null) {
            timing.endFrame(false);
            timing.startFinalize();
        }
        Path path = null;
        Throwable error = null;
        try {
            if (save && writer != null && lastImage != null && !canceled) {
                long current = System.nanoTime();
                // The last frame has no successor, so its delay is capped at one interval; e.g. at
                // 5 fps with 900 ms since the last capture it gets 200 ms.
                int delay = (int) Math.max(10, Math.min(frameIntervalNanos, current - lastFrameNanos) / 1_000_000);
                writeFrame(lastImage, delay);
                long start = timing == null ? 0 : System.nanoTime();
                boolean ok = false;
                try {
                    path = writer.finish();
                    ok = true;
                } finally {
                    if (timing != null) timing.recordStage(3, start, ok);
                }
            }
        } catch (Throwable e) {
            error = e;
            if (writer != null) path = writer.result();
        } finally {
            if (lastImage != null) {
                lastImage.flush();
                lastImage = null;
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable e) {
                    if (error == null) error = e;
                    else error.addSuppressed(e);
                }
            }
        }
        // A save with no writer or no held frame produced no file, so the reason says nothing was
        // saved.
        if (save && path == null && error == null) reason = "No GIF frames were captured; nothing was saved";
        // Four outcomes: no file with or without an error, and a saved file with or without a
        // cleanup error.
        String status = path == null
                ? error == null ? reason : "GIF was not saved: " + error.getMessage()
                : error == null ? reason : "GIF saved; cleanup needs attention: " + error.getMessage();
        long elapsed = startNanos == 0 ? 0 : (System.nanoTime() - startNanos) / 1_000_000;
        String timingSummary = null;
        String timingStatus = "OFF";
        if (timing != null) {
            try {
                // Precedence is failure, then cancel, then a saved path, then no clip.
                String outcome = failed || error != null ? "FAILED"
                        : canceled ? "CANCELED" : path != null ? "SAVED" : "NO_CLIP";
                timingSummary = timing.writeReport(capturer.host, frames, skipped, outcome);
                timingStatus = timing.status;
            } catch (Throwable timingError) {
                timingStatus = "FAILED";
                timingSummary = null;
            }
        }
        // The capturer is told before publishing, and publish exceptions are swallowed so finish
        // always completes.
        capturer.gifRecordingFinished(this);
        try {
            source.publish(new ClipResult(path, status, frames, skipped,
                    replayStart > 0 ? replayStart : startMillis, replayStart, elapsed, timingStatus, timingSummary));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Wraps each frame write with timing stage 2.
     */
    private void writeFrame(BufferedImage image, int delayMilliseconds) throws IOException {
        long start = timing == null ? 0 : System.nanoTime();
        boolean ok = false;
        try {
            writer.writeFrame(image, delayMilliseconds);
            ok = true;
        } finally {
            if (timing != null) timing.recordStage(2, start, ok);
        }
    }

    @Override
    public void fail(Throwable error) {
        // The failed flag makes the timing outcome FAILED even when no save error occurred.
        failed = true;
        finish(false, "GIF stopped: " + (error == null ? "unavailable" : error.getMessage()));
    }

    @Override
    public void cancel() {
        // Unlike tryCancel, this finishes the clip at once.
        canceled = true;
        finish(false, "GIF capture canceled");
    }

    /**
     * Fixed arrays hold up to 301 samples per series (300 frames plus one); stage indexes are 0
     * capture, 1 scale, 2 append and 3 finalize, and samples beyond the capacity only increment
     * omitted.
     */
    static final class GifTimingLog {
        static final int MAX_SAMPLES = 301;

        final long[][] stageNanos = new long[4][MAX_SAMPLES];
        final boolean[][] stageOk = new boolean[4][MAX_SAMPLES];
        final ThreadMXBean threadBean;
        final long[] pipelineWall = new long[MAX_SAMPLES];
        final long[] pipelineCpu = new long[MAX_SAMPLES];
        final boolean[] pipelineOk = new boolean[MAX_SAMPLES];
        int pipelineCount;
        long frameWallStart;
        long frameCpuStart;
        long finalizeWallStart;
        long finalizeCpuStart;
        long terminalWallNanos;
        long terminalCpuNanos;
        boolean cpuUnavailable;
        final int[] stageCount = new int[4];
        final long[] edtDispatchNanos = new long[MAX_SAMPLES];
        int edtCount;
        int omitted;
        final AtomicBoolean pingPending = new AtomicBoolean();
        final AtomicLong pendingEdtNanos = new AtomicLong(-1);
        volatile boolean closed;
        int pingFailures;
        int pingRequests;
        int pingPosted;
        int pingSkipped;
        String status = "PENDING";

        GifTimingLog() {
            this(createCpuBean());
        }

        GifTimingLog(ThreadMXBean bean) {
            threadBean = bean;
            cpuUnavailable = bean == null;
        }

        /**
         * Returns null when per-thread CPU time is unsupported or disabled, which marks CPU
         * figures unavailable.
         */
        static ThreadMXBean createCpuBean() {
            try {
                ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                return bean.isCurrentThreadCpuTimeSupported() && bean.isThreadCpuTimeEnabled() ? bean : null;
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Returns -1 and flags CPU time as unavailable when it cannot be read.
         */
        long cpuTime() {
            try {
                long value = threadBean == null ? -1 : threadBean.getCurrentThreadCpuTime();
                if (value < 0) cpuUnavailable = true;
                return value;
            } catch (Throwable t) {
                cpuUnavailable = true;
                return -1;
            }
        }

        void startFinalize() {
            finalizeCpuStart = cpuTime();
            finalizeWallStart = System.nanoTime();
        }

        void startFrame() {
            frameCpuStart = cpuTime();
            frameWallStart = System.nanoTime();
        }

        /**
         * A zero start means no frame is open, so the end-of-clip call records only a frame that
         * was started but never completed.
         */
        void endFrame(boolean ok) {
            if (frameWallStart == 0) return;
            long wall = System.nanoTime();
            long cpu = cpuTime();
            if (pipelineCount < MAX_SAMPLES) {
                pipelineWall[pipelineCount] = Math.max(0, wall - frameWallStart);
                pipelineCpu[pipelineCount] = frameCpuStart < 0 || cpu < 0 ? -1 : Math.max(0, cpu - frameCpuStart);
                pipelineOk[pipelineCount] = ok;
                pipelineCount++;
            } else {
                omitted++;
            }
            frameWallStart = 0;
        }

        /**
         * Durations are measured from the given start time and clamped at zero.
         */
        void recordStage(int stage, long wallStart, boolean ok) {
            if (stageCount[stage] < MAX_SAMPLES) {
                long duration = System.nanoTime() - wallStart;
                stageNanos[stage][stageCount[stage]] = Math.max(0, duration);
                stageOk[stage][stageCount[stage]] = ok;
                stageCount[stage]++;
            } else {
                omitted++;
            }
        }

        /**
         * The pending slot holds one value; draining moves it into the samples and resets it to
         * -1.
         */
        void drainEdt() {
            long value = pendingEdtNanos.getAndSet(-1);
            if (value >= 0) {
                if (edtCount < MAX_SAMPLES) edtDispatchNanos[edtCount++] = value;
                else omitted++;
            }
        }

        /**
         * At most one ping is in flight; the EDT task records the delay from posting to running,
         * and the shared lock keeps its closed and pending checks consistent with this method and
         * writeReport.
         */
        synchronized void requestPing() {
            pingRequests++;
            drainEdt();
            if (closed || !pingPending.compareAndSet(false, true)) {
                pingSkipped++;
                return;
            }
            long posted = System.nanoTime();
            try {
                SwingUtilities.invokeLater(() -> {
                    synchronized (GifTimingLog.this) {
                        try {
                            if (!closed) {
                                long value = Math.max(0, System.nanoTime() - posted);
                                pendingEdtNanos.set(value);
                            }
                        } finally {
                            pingPending.set(false);
                        }
                    }
                });
                pingPosted++;
            } catch (RuntimeException e) {
                pingPending.set(false);
                pingFailures++;
            }
        }

        /**
         * Closing under the lock stops late EDT callbacks from recording; status is RECORDED only
         * when no data is missing and the ping counts balance.
         */
        String writeReport(CaptureManager.CaptureHost host, int frames, int skipped, String outcome) {
            terminalWallNanos = finalizeWallStart == 0 ? 0 : Math.max(0, System.nanoTime() - finalizeWallStart);
            long finalizeCpu = cpuTime();
            terminalCpuNanos = finalizeWallStart == 0 || finalizeCpuStart < 0 || finalizeCpu < 0
                    ? -1 : Math.max(0, finalizeCpu - finalizeCpuStart);
            boolean pending;
            synchronized (this) {
                closed = true;
                drainEdt();
                pending = pingPending.get();
            }
            // Every request is posted, skipped or failed, and every posted ping is either drained
            // or still pending.
            boolean balanced = pingRequests == pingPosted + pingSkipped + pingFailures
                    && pingPosted == edtCount + (pending ? 1 : 0);
            status = cpuUnavailable || !balanced || pending || pingFailures > 0
                    || pingSkipped > 0 || omitted > 0 ? "UNAVAILABLE" : "RECORDED";
            // The report is a header line, tab-separated rows of series, index, value and ok flag,
            // one terminal row, and an END line with the sample total.
            StringBuilder report = new StringBuilder(64 * 1024);
            report.append("[REPLAY_GIF_TIMING] v1 units=nanoseconds frames=").append(frames)
                    .append(" skipped=").append(skipped)
                    .append(" terminalOutcome=").append(outcome)
                    .append(" cpuAvailable=").append(!cpuUnavailable)
                    .append(" pendingEdt=").append(pending)
                    .append(" pingFailures=").append(pingFailures)
                    .append(" pingRequests=").append(pingRequests)
                    .append(" pingPosted=").append(pingPosted)
                    .append(" pingSkipped=").append(pingSkipped)
                    .append(" edtSamples=").append(edtCount)
                    .append(" omitted=").append(omitted).append('\n');
            String[] names = {"capture", "scale", "append", "finalize"};
            for (int stage = 0; stage < 4; stage++) {
                for (int i = 0; i < stageCount[stage]; i++) {
                    report.append(names[stage]).append('\t').append(i).append('\t')
                            .append(stageNanos[stage][i]).append('\t')
                            .append(stageOk[stage][i]).append('\n');
                }
            }
            for (int i = 0; i < edtCount; i++) {
                report.append("edtDispatch\t").append(i).append('\t')
                        .append(edtDispatchNanos[i]).append("\ttrue\n");
            }
            for (int i = 0; i < pipelineCount; i++) {
                report.append("pipeline\t").append(i).append('\t').append(pipelineWall[i]).append('\t')
                        .append(pipelineCpu[i]).append('\t').append(pipelineOk[i]).append('\n');
            }
            report.append("terminal\t0\t").append(terminalWallNanos).append('\t')
                    .append(terminalCpuNanos).append('\t')
                    .append(outcome.equals("SAVED")).append('\n');
            // The extra 1 is the terminal row.
            int sampleCount = edtCount + pipelineCount + 1;
            for (int count : stageCount) sampleCount += count;
            report.append("END_REPLAY_GIF_TIMING v1 samples=").append(sampleCount)
                    .append(" status=").append(status).append('\n');
            String text = report.toString();
            try {
                // The report goes out through the host's error notifier; if that throws, the
                // status becomes FAILED and the exception's class is appended.
                host.notifyError(text);
            } catch (Throwable t) {
                status = "FAILED";
                text += "sinkFailure=" + t.getClass().getName() + "\n";
            }
            return text;
        }
    }
}
