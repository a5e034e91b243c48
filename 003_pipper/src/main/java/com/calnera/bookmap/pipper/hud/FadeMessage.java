package com.calnera.bookmap.pipper.hud;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Objects;
import java.util.function.LongSupplier;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * One-line text that scrolls left, then fades out.
 *
 * <p>If the full string fits, it stays at its start for {@code DEFAULT_FADE_MS} and then fades. If
 * it is too wide, it is held at its start, scrolled left until its end shows, held at the tail, then
 * faded. Any new text restarts the timing.
 */
public final class FadeMessage extends JComponent implements AutoCloseable {
    private static final long NANOS_PER_MILLI = 1_000_000L;

    /** How long a text that fits is shown before it fades. */
    private static final long DEFAULT_FADE_MS = 6_000L;

    /**
     * This serves as both the hold at the start before scrolling and the hold at the tail before
     * fading.
     */
    private static final long FADE_START_MS = 700L;
    /**
     * This caps how long a scroll may last, however wide the overflow.
     */
    private static final long MAX_FADE_MS = 5_600L;
    private static final long FADE_OUT_MS = 2_000L;
    private static final int TEXT_MARGIN = 5;
    private static final int PREFERRED_WIDTH = 210;
    private static final Color TEXT_COLOR = new Color(222, 173, 72);

    private final LongSupplier nanoClock;
    private final Timer fadeTimer;
    private String text;
    private long startNanos;
    private boolean closed;

    public FadeMessage() {
        this(System::nanoTime);
    }

    FadeMessage(LongSupplier nanoClock) {
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        // The strip is non-opaque so the parent shows through while the text is drawn with partial
        // alpha.
        setOpaque(false);
        setFocusable(false);
        setVisible(true);
        HoverTips.setTipText(this, null);

        // The timer fires every 40 ms, about 25 frames per second. Coalescing merges queued ticks
        // when the EDT falls behind.
        fadeTimer = new Timer(40, event -> tick());
        fadeTimer.setCoalesce(true);
        fadeTimer.setRepeats(true);
    }

    /**
     * Shows a new message, marshalled to the Swing EDT. A null, blank, or empty value clears the
     * strip; a real value restarts its timing. Ignored after {@link #close}.
     */
    public void setText(String message) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // The re-dispatched call checks closed again on the EDT, so text queued before close
            // is still dropped.
            SwingUtilities.invokeLater(() -> setText(message));
            return;
        }
        if (closed) return;

        String displayable = FontSafe.toDisplayable(getFont(), message == null ? "" : message.trim());
        // An empty result after conversion clears the strip instead of showing nothing while
        // animating.
        text = displayable.isEmpty() ? null : displayable;
        // The clock restarts on every call, so the same text sent again replays the full scroll
        // and fade.
        startNanos = nanoClock.getAsLong();

        HoverTips.setTipText(this, text);
        AccessibleContext context = getAccessibleContext();
        if (context != null) context.setAccessibleDescription(text);

        // The timer runs only while there is text to animate.
        if (text == null) fadeTimer.stop();
        else if (!fadeTimer.isRunning()) fadeTimer.start();
        repaint();
    }

    /** Retrieves the current message, or {@code null} when the strip is clear. EDT-only reads. */
    public String getText() {
        return text;
    }

    /** Whether the fade clock is running. EDT-only reads. */
    public boolean isAnimating() {
        return fadeTimer.isRunning();
    }

    /** Assistive context provides role as LABEL, and the current message as description. */
    @Override
    public AccessibleContext getAccessibleContext() {
        // The context is created lazily into JComponent's own field, so repeated calls share one
        // instance.
        if (accessibleContext == null) accessibleContext = new AccessibleFadeMessage();
        return accessibleContext;
    }

    void tickNow() {
        tick();
    }

    int textOffset() {
        String message = text;
        if (message == null) return 0;
        FontMetrics metrics = getFontMetrics(getFont());
        return computeState(metrics.stringWidth(message), getWidth(), elapsedMillis()).offset;
    }

    float alpha() {
        String message = text;
        if (message == null) return 0f;
        FontMetrics metrics = getFontMetrics(getFont());
        return computeState(metrics.stringWidth(message), getWidth(), elapsedMillis()).alpha;
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics metrics = getFontMetrics(getFont());
        // The height is the font height plus 4 px of padding, never less than 20.
        return new Dimension(PREFERRED_WIDTH, Math.max(20, metrics.getHeight() + 4));
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(72, getPreferredSize().height);
    }

    /**
     * Caps the strip at its preferred width.
     */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension(PREFERRED_WIDTH, getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        String message = text;
        // Nothing is drawn when the width leaves no room inside the two margins.
        if (message == null || message.isEmpty() || getWidth() <= TEXT_MARGIN * 2) return;
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        try {
            FontMetrics metrics = graphics2D.getFontMetrics(getFont());
            int width = metrics.stringWidth(message);
            FadeState state = computeState(width, getWidth(), elapsedMillis());
            // Returning inside the try still disposes of the copy in finally.
            if (state.alpha <= 0f) return;

            graphics2D.setComposite(AlphaComposite.SrcOver.derive(state.alpha));
            graphics2D.setColor(TEXT_COLOR);
            graphics2D.setFont(getFont());
            // This places the baseline so the text line is centred vertically.
            int baseline = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
            // The clip keeps scrolled text out of the side margins.
            graphics2D.clipRect(TEXT_MARGIN, 0, Math.max(0, getWidth() - TEXT_MARGIN * 2), getHeight());
            // Subtracting the offset moves the text left as the scroll advances.
            graphics2D.drawString(message, TEXT_MARGIN - state.offset, baseline);
        } finally {
            graphics2D.dispose();
        }
    }

    /** Stops animation and bars writes. Idempotent, marshalled to EDT. */
    @Override
    public void close() {
        Runnable action = () -> {
            // closed is set first, so any setText still queued behind this runs as a no-op.
            closed = true;
            fadeTimer.stop();
            text = null;
            HoverTips.setTipText(this, null);
            AccessibleContext context = getAccessibleContext();
            if (context != null) context.setAccessibleDescription(null);
            repaint();
        };
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else SwingUtilities.invokeLater(action);
    }

    private void tick() {
        // Direct calls from other threads are re-dispatched, so the state is only touched on the
        // EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::tick);
            return;
        }
        String message = text;
        if (closed || message == null) {
            fadeTimer.stop();
            return;
        }
        FontMetrics metrics = getFontMetrics(getFont());
        boolean finished = computeState(
                metrics.stringWidth(message), getWidth(), elapsedMillis()).done;
        if (finished) {
            // Clearing the text when the fade ends makes the next timer tick stop without
            // repainting stale text.
            text = null;
            fadeTimer.stop();
            HoverTips.setTipText(this, null);
        }
        repaint();
    }

    private long elapsedMillis() {
        // The result is clamped at 0, so a clock reading before startNanos never gives negative
        // time.
        return Math.max(0L, (nanoClock.getAsLong() - startNanos) / NANOS_PER_MILLI);
    }

    /**
     * Display offset and opacity for time and width.
     */
    private static FadeState computeState(int textWidth, int componentWidth, long elapsedMs) {
        // The visible width is at least 1, so a collapsed strip still yields a defined overflow.
        int visibleWidth = Math.max(1, componentWidth - TEXT_MARGIN * 2);
        int overflow = Math.max(0, textWidth - visibleWidth);
        // Text that fits never scrolls and starts fading at DEFAULT_FADE_MS.
        if (overflow == 0) return fadeState(overflow, elapsedMs, DEFAULT_FADE_MS);

        // The scroll takes 20 ms per overflowing pixel, kept between 800 and 5600 ms. A 100 px
        // overflow scrolls from 700 to 2700 ms, fades from 3400 ms, and is done at 5400 ms. 10 px
        // gets 800 ms; 400 px gets 5600 ms.
        long scrollMs = Math.min(MAX_FADE_MS, overflow * 20L);
        scrollMs = Math.max(800L, scrollMs);
        long scrollStart = FADE_START_MS;
        long scrollEnd = scrollStart + scrollMs;
        long fadeStart = scrollEnd + FADE_START_MS;

        int offset;
        if (elapsedMs <= scrollStart) offset = 0;
        else if (elapsedMs >= scrollEnd) offset = overflow;
        else offset = (int) Math.round((double) (overflow * (elapsedMs - scrollStart)) / scrollMs);

        return fadeState(offset, elapsedMs, fadeStart);
    }

    private static FadeState fadeState(int offset, long elapsedMs, long fadeStart) {
        // The fade is done once it has fully elapsed, which lets tick clear the text and stop the
        // timer.
        if (elapsedMs >= fadeStart + FADE_OUT_MS) return new FadeState(offset, 0f, true);
        // Alpha falls linearly from 1 to 0: 1000 ms into a 2000 ms fade gives 0.5.
        float alpha = elapsedMs <= fadeStart ? 1f
                : 1f - (float) (elapsedMs - fadeStart) / FADE_OUT_MS;
        return new FadeState(offset, Math.max(0f, Math.min(1f, alpha)), false);
    }

    /**
     * Describes a frame's scroll offset and opacity, and whether its fade has ended.
     */
    private static final class FadeState {
        final int offset;
        final float alpha;
        final boolean done;

        FadeState(int offset, float alpha, boolean done) {
            this.offset = offset;
            this.alpha = alpha;
            this.done = done;
        }
    }

    /**
     * Accessible context whose role is LABEL.
     */
    protected final class AccessibleFadeMessage extends AccessibleJComponent {
        protected AccessibleFadeMessage() {
            super();
        }

        @Override
        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.LABEL;
        }
    }
}
