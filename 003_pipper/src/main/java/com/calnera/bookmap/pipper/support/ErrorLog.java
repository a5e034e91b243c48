package com.calnera.bookmap.pipper.support;

import java.util.function.Consumer;

/**
 * Once-per-latch failure reporting: formats a throwable as a single line and
 * hands it to a caller-supplied sink.
 */
public final class ErrorLog {

    /**
     * Shared non-null marker; a caller holding it has already logged once.
     */
    public static final ErrorLog INSTANCE = new ErrorLog();

    private ErrorLog() {
    }

    /** Type, message with line breaks flattened, and the top stack frame. */
    public static String describeThrowable(Throwable thrown) {
        // Only the first stack frame is kept. Only '\n' is flattened; a '\r' in the message stays.
        StackTraceElement[] frames = thrown.getStackTrace();
        String message = thrown.getMessage();
        String detail = thrown.getClass().getName()
                + (message == null ? "" : ": " + message.replace('\n', ' '))
                + ((frames == null || frames.length == 0) ? "" : " at " + frames[0]);
        return detail;
    }

    /**
     * Writes {@code context} plus the throwable description to {@code sink}
     * when the latch is still unset, a throwable is given and {@code automatic}
     * is true. Sink failures are ignored.
     *
     * @param latch the current latch, or null if nothing was logged yet
     * @param context short note written ahead of the description
     * @param thrown the throwable to describe
     * @param automatic whether this entry may be written
     * @param sink where the entry lands; may be null
     * @return {@link #INSTANCE} once a write was attempted, otherwise the latch unchanged
     */
    public static ErrorLog logFailureOnce(ErrorLog latch, String context, Throwable thrown,
            boolean automatic, Consumer<String> sink) {
        // No write when already latched, with no throwable, or when not automatic; the caller must
        // keep the returned value.
        if (latch != null || thrown == null || !automatic) {
            return latch;
        }
        try {
            if (sink != null) {
                sink.accept(context + " " + describeThrowable(thrown));
            }
        } catch (Throwable ignored) {
            // Sink failures are ignored.
        }
        // Latches after one attempt even when the sink is null or throws.
        return INSTANCE;
    }
}
