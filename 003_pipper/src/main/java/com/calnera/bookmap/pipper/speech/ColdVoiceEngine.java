package com.calnera.bookmap.pipper.speech;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each line starts its own process,
 * {@code <shell> -NoProfile -WindowStyle Hidden -Command <script>}, which
 * loads System.Speech, sets Rate and Volume, selects the configured voice (or
 * a gender hint), and speaks the text that arrives through the PIPPER_TTS_TEXT
 * environment variable. The process is bound to a timeout; when it times out,
 * it is killed. Stdout and stderr are drained in the background so the process
 * never blocks on a full pipe. Every failure is returned from speak() as a
 * result, not thrown. cancel() kills the current process.
 */
public final class ColdVoiceEngine implements VoiceEngine {

    /** Timeout for a line. waitFor returns at exit, so the 20 seconds are
     *  only the ceiling for a stuck engine. */
    public static final long TIMEOUT_SECONDS = 20;

    private final Supplier<String> shellSupplier;
    private final Consumer<String> logger;

    /** The running speech process, or null. */
    private volatile Process process;
    /** Set by cancel() before the kill, so the result is CANCELLED. */
    private volatile boolean cancelled;
    /** Set by shutdown(); speak() then returns CLOSED. */
    private volatile boolean closed;

    public ColdVoiceEngine(Supplier<String> shellSupplier,
            Consumer<String> logger) {
        this.shellSupplier = shellSupplier;
        // A null logger becomes a no-op, so the rest of the class calls logger.accept without null
        // checks.
        this.logger = logger == null ? (line -> { } ) : logger;
    }

    /**
     * Builds the speaker script. Null or empty voice selects the default voice
     * (SelectVoice is not called), the rate and volume are clamped, and the
     * voice name and text come only from the PIPPER_TTS_VOICE and
     * PIPPER_TTS_TEXT environment variables, never from the script itself.
     */
    static String buildScript(String voice, int rate, int volume) {
        // Trimming makes a whitespace-only voice count as empty, so SelectVoice is skipped and the
        // default voice speaks.
        String v = voice == null ? "" : voice.trim();
        // SelectVoiceByHints fallback: a name containing "david" hints Male, anything else Female.
        String gender = v.toLowerCase().contains("david") ? "Male" : "Female";
        StringBuilder s = new StringBuilder();
        s.append("Add-Type -AssemblyName System.Speech; ");
        s.append("$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; ");
        // Only the fixed word Male or Female is spliced into the script text. The voice name
        // itself is read from the environment at run time.
        if (!v.isEmpty()) {
            s.append("try { $s.SelectVoice($env:PIPPER_TTS_VOICE) } ")
                .append("catch { try { $s.SelectVoiceByHints('")
                .append(gender).append("') } catch {} }; ");
        }
        // Rate and volume are clamped before they are spliced into the script, so only in-range
        // integers reach it.
        s.append("$s.Rate = ").append(clampRate(rate)).append("; ");
        s.append("$s.Volume = ").append(clampVolume(volume)).append("; ");
        // PromptBuilder with a 250 ms break before the text.
        s.append("$pb = New-Object System.Speech.Synthesis.PromptBuilder; ");
        s.append("$pb.AppendBreak([TimeSpan]::FromMilliseconds(250)); ");
        s.append("$pb.AppendText($env:PIPPER_TTS_TEXT); ");
        s.append("$s.Speak($pb)");
        return s.toString();
    }

    /** Rate -10..10. */
    static int clampRate(int rate) {
        // Examples: 15 becomes 10, -25 becomes -10, 3 stays 3.
        return Math.max(-10, Math.min(10, rate));
    }

    /** Volume 0..100. */
    static int clampVolume(int volume) {
        // Examples: 150 becomes 100, -5 becomes 0.
        return Math.max(0, Math.min(100, volume));
    }

    @Override
    public SpeechResult speak(String text, String voice, int rate,
            int volume) {
        if (closed) {
            return SpeechResult.CLOSED;
        }
        String t = text == null ? "" : text;
        // The same trimmed value feeds both buildScript's emptiness check and PIPPER_TTS_VOICE, so
        // the two always agree.
        String v = voice == null ? "" : voice.trim();
        try {
            String shell = shellSupplier.get();
            ProcessBuilder pb = new ProcessBuilder(shell, "-NoProfile",
                    "-WindowStyle", "Hidden", "-Command",
                    buildScript(v, rate, volume));
            pb.environment().put("PIPPER_TTS_TEXT", t);
            pb.environment().put("PIPPER_TTS_VOICE", v);
            // This is reset before the start, so a cancel aimed at an earlier line cannot turn
            // this line into CANCELLED.
            cancelled = false;
            Process p = pb.start();
            // Published only after start(), because cancel() has nothing to kill until then.
            process = p;
            StringBuilder err = new StringBuilder();
            // Drains: without readers the process would block on a full pipe.
            Thread errDrain = drainStream(p.getErrorStream(), err);
            Thread outDrain = drainStream(p.getInputStream(), null);

            boolean done = p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            int exit;
            if (!done) {
                // The -1 is only a placeholder; a timed-out line returns TIMED_OUT and never
                // reports it.
                p.destroyForcibly();
                exit = -1;
                logger.accept("VOICE cold engine: TIMEOUT after "
                        + TIMEOUT_SECONDS + "s, killed the SAPI/PowerShell process (stuck engine?)");
            } else {
                exit = p.exitValue();
            }
            // Give the drains up to a second each to finish.
            try {
                // Each join is bounded, so after the process ends speak() waits at most about 2
                // more seconds for both drains.
                errDrain.join(1000);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored so the caller can see it; VoiceRetry.isRetryable
                // then refuses another attempt.
                Thread.currentThread().interrupt();
            }
            try {
                outDrain.join(1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }

            // Checked first, because a cancel kills the process, and that would otherwise look
            // like a timeout or a non-zero exit.
            if (cancelled) {
                return SpeechResult.CANCELLED;
            }
            if (!done) {
                return SpeechResult.TIMED_OUT;
            }
            if (exit == 0) {
                return SpeechResult.SPOKEN;
            }
            // Whitespace is collapsed and the text is capped at 300 characters plus "...", so the
            // log entry stays one bounded line.
            String message;
            synchronized (err) {
                message = err.toString().replaceAll("\\s+", " ").trim();
            }
            if (message.length() > 300) {
                message = message.substring(0, 300) + "...";
            }
            logger.accept("VOICE cold engine: PowerShell exit=" + exit
                    + " (FAILED, check SAPI/PowerShell) err=\"" + message + "\"");
            return SpeechResult.FAILED;
        } catch (InterruptedException ie) {
            // The process is still running, so it is killed here; the interrupt flag is restored
            // for the caller.
            Process running = process;
            if (running != null) {
                running.destroyForcibly();
            }
            Thread.currentThread().interrupt();
            logger.accept("VOICE cold engine: INTERRUPTED, killed the SAPI/PowerShell process");
            return cancelled ? SpeechResult.CANCELLED : SpeechResult.FAILED;
        } catch (Exception ex) {
            logger.accept("VOICE cold engine: EXCEPTION "
                    + ex.getClass().getName() + ": " + ex.getMessage());
            // An exception raised after cancel() is reported as CANCELLED, not FAILED.
            return cancelled ? SpeechResult.CANCELLED : SpeechResult.FAILED;
        } finally {
            // Cleared on every path, so a cancel() after speak() returns finds nothing to kill.
            process = null;
        }
    }

    @Override
    public void cancel() {
        // A local copy, because speak() may null the field at any moment.
        Process p = process;
        if (p == null) {
            return;
        }
        // Set before the kill, so speak() sees the flag when waitFor returns.
        cancelled = true;
        try {
            p.destroyForcibly();
        } catch (Throwable ignored) {
            // The race with a natural exit is harmless.
        }
    }

    @Override
    public void shutdown() {
        // Set before cancel(): later speak() calls return CLOSED, and a line in flight returns
        // CANCELLED.
        closed = true;
        cancel();
    }

    /**
     * Pumps a stream on a daemon thread into a buffer capped at about 4096
     * characters. A null builder means the stream is only drained, not
     * recorded.
     */
    private static Thread drainStream(InputStream stream,
            StringBuilder into) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8))) {
                char[] buf = new char[1024];
                int n;
                while ((n = r.read(buf)) != -1) {
                    if (into != null) {
                        // Locked because the speaking thread reads the buffer after a join that
                        // may have timed out while this thread still appends.
                        synchronized (into) {
                            // The cap is checked before appending a chunk of up to 1024 chars, so
                            // the buffer can reach 4095 + 1024 = 5119 chars.
                            if (into.length() < 4096) {
                                into.append(buf, 0, n);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // The process died; the drain is finished with it as well.
            }
        }, "Pipper-VOICE-drain");
        // Daemon, so a drain blocked on an open pipe cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
