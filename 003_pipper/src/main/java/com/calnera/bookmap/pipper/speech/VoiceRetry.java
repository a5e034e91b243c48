package com.calnera.bookmap.pipper.speech;

/**
 * Hidden voice-engine retry. A FAILED or TIMED_OUT result gets one
 * more attempt; CLOSED, CANCELLED and SPOKEN are returned as they are.
 */
public final class VoiceRetry {

    private VoiceRetry() {
    }

    /**
     * Speaks with one hidden repeat. The first attempt is spoken through the
     * owner-bound entry. On a retryable result prepare() marks the warm
     * process for replacement, and the line is spoken again for the same
     * owner. If that also fails, a last attempt goes through speakAgain().
     */
    public static VoiceEngine.SpeechResult speakWithRetry(VoiceEngine engine,
            Object owner, boolean retryEnabled, String text, String voice,
            int rate, int volume) {
        // The first attempt is owner-bound, so cancelFor(owner) can abort it.
        VoiceEngine.SpeechResult first = engine.speakFor(owner, text, voice,
                rate, volume);
        if (!retryEnabled || !isRetryable(first)) {
            return first;
        }
        // Called between attempts so an engine can replace a broken process before the second try.
        engine.prepare();
        VoiceEngine.SpeechResult second = engine.speakFor(owner, text, voice,
                rate, volume);
        if (!isRetryable(second)) {
            return second;
        }
        // The third attempt carries no owner. Its result is returned whatever it is, so there are
        // at most three attempts.
        return engine.speakAgain(text, voice, rate, volume);
    }

    /**
     * An interrupted thread counts as not retryable.
     */
    static boolean isRetryable(VoiceEngine.SpeechResult result) {
        // A closed engine or an interrupted thread must not start a new speaking attempt.
        return (result == VoiceEngine.SpeechResult.FAILED
                || result == VoiceEngine.SpeechResult.TIMED_OUT)
                && !Thread.currentThread().isInterrupted();
    }
}
