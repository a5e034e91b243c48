package com.calnera.bookmap.pipper.speech;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One warm PowerShell process keeps System.Speech loaded and speaks lines from
 * stdin, one after the other, answering each with an OK or ERR line on stdout.
 *
 * Protocol:
 *   Startup: a READY line on stdout = warmed. After MAX_FAILURES consecutive
 *   failed starts, all later lines go to the fallback engine.
 *   Lines: request = one line of fields -
 *     rate|volume|gender|voiceB64|textB64
 *   ('M'/'F' as gender tag for the hint fallback, empty voiceB64 = default
 *   voice). Base64 keeps delimiters and special characters in the text from
 *   breaking the request.
 *
 * A missing answer within the answer timeout kills the process; a dead or
 * abort-marked process is replaced at the next speak().
 */
public final class WarmVoiceEngine implements VoiceEngine {

    /** Ceiling for an answer to a line, in milliseconds. */
    public static final long DEFAULT_ANSWER_TIMEOUT_MS = 20000;
    /** Ceiling for the READY line after a start, in milliseconds. */
    public static final long DEFAULT_READY_TIMEOUT_MS = 10000;

    /** Failed starts/READY timeouts: after MAX_FAILURES the session moves on
     *  through the fallback engine only. */
    static final int MAX_FAILURES = 2;

    /** Protocol lines (ASCII). */
    static final String READY_LINE = "PIPPER-TTS-READY";
    static final String OK_LINE = "PIPPER-TTS-OK";
    static final String ERR_LINE = "PIPPER-TTS-ERR";
    /** Internal sentinel in the answer queue: channel closed. */
    private static final String EOF_MARKER = "\u0000EOF";

    /**
     * The warm loop. '$def' keeps the system default voice name; '$enc' is
     * UTF-8 for stdin and the base64-decoded voice name and text.
     */
    static final String SCRIPT = String.join("\n",
            "$ErrorActionPreference = 'Continue'",
            "Add-Type -AssemblyName System.Speech",
            "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer",
            "$def = $s.Voice.Name",
            "$enc = [System.Text.Encoding]::UTF8",
            "$in = New-Object System.IO.StreamReader([Console]::OpenStandardInput(), $enc)",
            "[Console]::Out.WriteLine('" + READY_LINE + "'); [Console]::Out.Flush()",
            "while ($true) {",
            "  $line = $in.ReadLine()",
            "  if ($line -eq $null) { break }",
            "  $ack = '" + ERR_LINE + "'",
            "  try {",
            "    $f = $line.Split('|')",
            "    if ($f.Length -eq 5) {",
            "      $r = [Math]::Max(-10, [Math]::Min(10, [int]$f[0]))",
            "      $v = [Math]::Max(0, [Math]::Min(100, [int]$f[1]))",
            "      $g = 'Female'; if ($f[2] -eq 'M') { $g = 'Male' }",
            "      $vn = $enc.GetString([Convert]::FromBase64String($f[3]))",
            "      $tx = $enc.GetString([Convert]::FromBase64String($f[4]))",
            "      if ($vn.Length -gt 0) { try { $s.SelectVoice($vn) } catch { try { $s.SelectVoiceByHints($g) } catch {} } }",
            "      else { try { $s.SelectVoice($def) } catch {} }",
            "      $s.Rate = $r",
            "      $s.Volume = $v",
            "      $pb = New-Object System.Speech.Synthesis.PromptBuilder",
            "      $pb.AppendBreak([TimeSpan]::FromMilliseconds(250))",
            "      $pb.AppendText($tx)",
            "      $s.Speak($pb)",
            "      $ack = '" + OK_LINE + "'",
            "    }",
            "  } catch { $ack = '" + ERR_LINE + "' }",
            "  [Console]::Out.WriteLine($ack); [Console]::Out.Flush()",
            "}");

    /** Starts a process for a command line. */
    public interface ProcessStarter {
        Process start(List<String> command) throws IOException;
    }

    private final Supplier<String> shellSupplier;
    private final ProcessStarter starter;
    private final Consumer<String> logger;
    /** null = no fallback. */
    private final VoiceEngine fallback;
    private final long answerTimeoutMs;
    private final long readyTimeoutMs;

    // guarded by 'lock':
    private final Object lock = new Object();
    private Process process;
    private BufferedWriter writer;
    private LinkedBlockingQueue<String> lines;
    private Thread outThread;
    private Thread errThread;
    private int starts;
    private int failures;
    private boolean shutDown;

    // The line in flight and its abort state; activeLock guards owner and
    // abortTarget. activeProcess/cancelRequested = what cancel() aborts;
    // abortTarget = a process that must be replaced before the next line.
    private volatile Process activeProcess;
    private volatile boolean cancelRequested;
    /** The owner of the line currently in flight; cancelFor(owner) only
     *  aborts a line with exactly this owner. */
    private Object owner;
    private Process abortTarget;
    private final Object activeLock = new Object();

    public WarmVoiceEngine(Supplier<String> shellSupplier, ProcessStarter starter,
            Consumer<String> logger, VoiceEngine fallback) {
        this(shellSupplier, starter, logger, fallback,
                DEFAULT_ANSWER_TIMEOUT_MS, DEFAULT_READY_TIMEOUT_MS);
    }

    /** Constructor with explicit timeouts (at least 1 ms each). */
    WarmVoiceEngine(Supplier<String> shellSupplier, ProcessStarter starter,
            Consumer<String> logger, VoiceEngine fallback,
            long answerTimeoutMs, long readyTimeoutMs) {
        this.shellSupplier = shellSupplier;
        this.starter = starter;
        this.logger = logger == null ? (line -> { } ) : logger;
        this.fallback = fallback;
        this.answerTimeoutMs = Math.max(1, answerTimeoutMs);
        this.readyTimeoutMs = Math.max(1, readyTimeoutMs);
    }

    /** Default wiring: real process, cold engine as fallback. */
    public static WarmVoiceEngine create(Supplier<String> shellSupplier,
            Consumer<String> logger) {
        return new WarmVoiceEngine(shellSupplier,
                (command) -> new ProcessBuilder(command).start(), logger,
                new ColdVoiceEngine(shellSupplier, logger));
    }

    /** Command line for the warm process; the script is passed as UTF-16LE,
     *  base64-encoded, via -EncodedCommand. */
    static List<String> buildCommand(String shell) {
        String encoded = Base64.getEncoder().encodeToString(
                SCRIPT.getBytes(StandardCharsets.UTF_16LE));
        return new ArrayList<>(Arrays.asList(shell, "-NoProfile",
                "-NonInteractive", "-WindowStyle", "Hidden",
                "-EncodedCommand", encoded));
    }

    /** Encodes a request line (without the trailing newline). */
    static String encodeRequest(String text, String voice, int rate,
            int volume) {
        String v = voice == null ? "" : voice.trim();
        String gender = v.toLowerCase().contains("david") ? "M" : "F";
        Base64.Encoder b64 = Base64.getEncoder();
        return ColdVoiceEngine.clampRate(rate) + "|"
                + ColdVoiceEngine.clampVolume(volume) + "|" + gender + "|"
                + b64.encodeToString(v.getBytes(StandardCharsets.UTF_8)) + "|"
                + b64.encodeToString((text == null ? "" : text).getBytes(
                        StandardCharsets.UTF_8));
    }

    /** Number of speech processes started so far. */
    public int getStarts() {
        synchronized (lock) {
            return starts;
        }
    }

    @Override
    public SpeechResult speak(String text, String voice, int rate, int volume) {
        return speakFor(null, text, voice, rate, volume);
    }

    @Override
    public SpeechResult speakFor(Object owner, String text, String voice,
            int rate, int volume) {
        Process p;
        BufferedWriter w;
        LinkedBlockingQueue<String> ls;
        synchronized (lock) {
            if (shutDown) {
                return SpeechResult.CLOSED;
            }
            if (failures >= MAX_FAILURES) {
                p = null;
                w = null;
                ls = null;
            } else {
                // a dead process or one marked as abort target is replaced now
                if (process == null || !process.isAlive() || isActive(process)) {
                    startProcess();
                }
                p = process;
                w = writer;
                ls = lines;
            }
            cancelRequested = false;
            synchronized (activeLock) {
                activeProcess = p;
                this.owner = owner;
            }
        }
        if (p == null) {
            // no warm process: the fallback speaks the line
            try {
                return fallback == null ? SpeechResult.FAILED
                        : fallback.speak(text, voice, rate, volume);
            } finally {
                synchronized (activeLock) {
                    this.owner = null;
                }
            }
        }
        try {
            w.write(encodeRequest(text, voice, rate, volume));
            w.newLine();
            w.flush();
            // no answer within the timeout means a stuck engine: kill it
            String answer = ls.poll(answerTimeoutMs, TimeUnit.MILLISECONDS);
            if (answer == null) {
                logger.accept("VOICE warm engine: no answer in "
                        + answerTimeoutMs
                        + " ms, killed the SAPI/PowerShell process (stuck engine?)");
                abort(p);
                return SpeechResult.TIMED_OUT;
            }
            if (OK_LINE.equals(answer)) {
                return SpeechResult.SPOKEN;
            }
            if (cancelRequested) {
                return SpeechResult.CANCELLED;
            }
            if (EOF_MARKER.equals(answer)) {
                // stdout closed: the process has ended and is replaced at the next speak()
                logger.accept("VOICE warm engine: the process ended; the next line starts a new one");
                return SpeechResult.FAILED;
            }
            return SpeechResult.FAILED;
        } catch (IOException e) {
            abort(p);
            return cancelRequested ? SpeechResult.CANCELLED : SpeechResult.FAILED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            abort(p);
            return SpeechResult.CANCELLED;
        } finally {
            synchronized (activeLock) {
                activeProcess = null;
                this.owner = null;
            }
        }
    }

    /** Starts the warm process and waits for READY. Failures here never throw;
     *  on failure 'process' stays null. */
    private void startProcess() {
        stopProcess(); // clears up a possibly dead predecessor
        Process p = null;
        try {
            p = starter.start(buildCommand(shellSupplier.get()));
            starts++;
            LinkedBlockingQueue<String> ls = new LinkedBlockingQueue<>();
            Thread out = pumpOutput(p, ls, "Pipper-VoiceEngine-out", true);
            Thread err = pumpOutput(p, null, "Pipper-VoiceEngine-err", false);
            String first = ls.poll(readyTimeoutMs, TimeUnit.MILLISECONDS);
            if (!READY_LINE.equals(first)) {
                failures++;
                logger.accept("VOICE warm engine: no READY from the speech process ("
                        + failures + " of " + MAX_FAILURES + ")"
                        + (failures >= MAX_FAILURES
                                ? "; later lines use the one-process-per-line engine" : ""));
                kill(p);
                awaitThread(out);
                awaitThread(err);
                return;
            }
            failures = 0;
            process = p;
            writer = new BufferedWriter(new OutputStreamWriter(
                    p.getOutputStream(), StandardCharsets.US_ASCII));
            lines = ls;
            outThread = out;
            errThread = err;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            kill(p);
            failures++;
        } catch (Exception ex) {
            failures++;
            logger.accept("VOICE warm engine: start failed "
                    + ex.getClass().getName() + ": " + ex.getMessage());
        }
    }

    /** Kills the current process and clears its state. */
    private void stopProcess() {
        if (process != null) {
            kill(process);
        }
        awaitThread(outThread);
        awaitThread(errThread);
        process = null;
        writer = null;
        lines = null;
        outThread = null;
        errThread = null;
    }

    @Override
    public void cancel() {
        Process p;
        synchronized (activeLock) {
            p = activeProcess;
            if (p != null) {
                cancelRequested = true;
                abortTarget = p;
            }
        }
        if (p != null) {
            kill(p);
        } else if (fallback != null) {
            // no warm line in flight: cancel the fallback instead
            fallback.cancel();
        }
    }

    @Override
    public void cancelFor(Object owner) {
        // only a line with exactly this owner is aborted
        Process p = null;
        boolean fallbackNeeded = false;
        synchronized (activeLock) {
            if (owner != null && owner == this.owner) {
                p = activeProcess;
                fallbackNeeded = (p == null);
                if (p != null) {
                    cancelRequested = true;
                    abortTarget = p;
                }
            }
        }
        if (p != null) {
            kill(p);
        } else if (fallbackNeeded && fallback != null) {
            // the owner's line is running in the fallback engine
            fallback.cancel();
        }
    }

    @Override
    public void prepare() {
        // marks the current process as abort target, so the next speakFor()
        // replaces it with a fresh one
        Process p;
        synchronized (lock) {
            p = process;
            if (p == null) {
                return;
            }
            synchronized (activeLock) {
                abortTarget = p;
            }
        }
    }

    @Override
    public SpeechResult speakAgain(String text, String voice, int rate,
            int volume) {
        // goes straight to the fallback engine, but still honors shutdown
        synchronized (lock) {
            if (shutDown) {
                return SpeechResult.CLOSED;
            }
        }
        return fallback == null ? SpeechResult.FAILED
                : fallback.speak(text, voice, rate, volume);
    }

    /** Whether this process is the abort target, i.e. must be replaced. */
    private boolean isActive(Process p) {
        synchronized (activeLock) {
            return p != null && p == abortTarget;
        }
    }

    /** Marks the process as abort target and kills it. */
    private void abort(Process p) {
        synchronized (activeLock) {
            abortTarget = p;
        }
        kill(p);
    }

    @Override
    public void shutdown() {
        try {
            synchronized (lock) {
                shutDown = true;
                stopProcess();
            }
        } catch (Throwable t) {
            // best effort, shutdown must run through
        }
        try {
            if (fallback != null) {
                fallback.shutdown();
            }
        } catch (Throwable t) {
            // best effort
        }
    }

    private static void kill(Process p) {
        if (p == null) {
            return;
        }
        try {
            // closing stdin ends the script's read loop as well
            p.getOutputStream().close();
        } catch (Throwable ignored) {
        }
        try {
            p.destroyForcibly();
        } catch (Throwable ignored) {
        }
    }

    private static void awaitThread(Thread t) {
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pumps one process stream on its own daemon thread. The stdout pump
     *  pushes every known protocol line into the queue and ends the queue
     *  with EOF when the stream closes. */
    private static Thread pumpOutput(Process process,
            LinkedBlockingQueue<String> queue, String name, boolean stdout) {
        Thread thread = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    stdout ? process.getInputStream() : process.getErrorStream(),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (queue != null) {
                        String trimmed = line.trim();
                        if (READY_LINE.equals(trimmed) || OK_LINE.equals(trimmed)
                                || ERR_LINE.equals(trimmed)) {
                            queue.offer(trimmed);
                        }
                    }
                }
            } catch (Exception ignored) {
                // the stream collapses with the process
            } finally {
                if (queue != null) {
                    queue.offer(EOF_MARKER);
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
