package com.calnera.bookmap.pipper.speech;

/**
 * The speaking engine seam. One notification = one synchronous speak() call
 * that reports problems as a result.
 *
 * Two implementations exist: ColdVoiceEngine (one PowerShell process per
 * line, with a timeout that kills the process) and WarmVoiceEngine (one warm
 * PowerShell process fed line by line via stdin, with an optional cold
 * fallback).
 */
public interface VoiceEngine {

    /** Speaking result; everything except {@code SPOKEN} is a problem. */
    enum SpeechResult { SPOKEN, FAILED, TIMED_OUT, CANCELLED, CLOSED }

    /**
     * Speaks a text and blocks until speech is finished, fails, or is cancelled.
     *
     * @param text        the sentence to speak
     * @param voice       the configured voice name; null/empty = default voice
     * @param rate        rate -10..10
     * @param volumePct   volume 0..100
     */
    SpeechResult speak(String text, String voice, int rate, int volumePct);

    /**
     * Aborts the current speaking operation; the blocked speak() then
     * returns CANCELLED.
     */
    void cancel();

    /**
     * Shuts the engine down. A speak() call after this returns CLOSED.
     */
    void shutdown();

    // ---- owner-bound API ------------------------------------------------------

    /**
     * Owner-bound speaking. The default implementation ignores the owner;
     * WarmVoiceEngine records it so that cancelFor(owner) only hits this line.
     * Null owner = no owner tracking.
     */
    default SpeechResult speakFor(Object owner, String text, String voice,
            int rate, int volumePct) {
        // The owner is dropped and this is a plain speak().
        return speak(text, voice, rate, volumePct);
    }

    /**
     * Cancels the line of this owner. Default: like cancel().
     */
    default void cancelFor(Object owner) {
        // The default cancels whatever line is in flight, even one started for a different owner.
        cancel();
    }

    /**
     * Prepares the engine for a repeat after a failed or aborted line.
     * Default: nothing to do.
     */
    default void prepare() {
    }

    /**
     * A repeat after an engine failure. Default: like a normal speaking attempt.
     */
    default SpeechResult speakAgain(String text, String voice, int rate,
            int volumePct) {
        // The default is identical to speak(), so VoiceRetry's last attempt is just one more
        // normal attempt.
        return speak(text, voice, rate, volumePct);
    }
}
