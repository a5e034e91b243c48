/*
 * Builds a FactSnapshot of the journal for a query, and separately captures the journal's payloads
 * for export. A snapshot request reads records in host-posted slices into a Chunk list, then hands
 * them to a worker Period (SnapshotBuilder) that builds the snapshot. The result comes back
 * through a host-posted PendingResult. A generation counter, bumped on every cancel or restart,
 * marks older readers, builders and pending results as stale so they drop their work. Export runs
 * as an ExportJob that copies bounded payloads in host-posted passes, then prepares and transforms
 * an ExportResult on the worker before posting delivery back.
 */
package com.calnera.bookmap.pipper.journal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;

public final class JournalExporter {

  /**
   * pump accepts an entry only if content is non-null and size is between 0 and 256 KiB; any other
   * value fails the whole export.
   */
  public interface Payload {
    Object content();
    long size();
  }

  /**
   * isValid is polled before and during every step of reading, building and exporting; once it
   * returns false, any work in progress gives up.
   */
  public interface CaptureContext {
    boolean isValid();

    FactSnapshot.Settings profile();

    ProfileCatalog viewport();

    NetPnlCalculator.PnlBasis selection();

    default Map<String, String> metadata() {
      return Collections.emptyMap();
    }
  }

  /**
   * Entries are addressed by one combined position: leading first, then middle, then trailing,
   * each section indexed from zero. The default payload accessors throw, so exporting from a
   * source that does not override them ends in pump's catch with an "Export capture failed" error.
   */
  public interface JournalSource {
    CaptureContext context();

    int leadingCount();

    int middleCount();

    int trailingCount();

    ExportSource leadingRecord(int index);

    ExportSource middleRecord(int index);

    Feed trailingAttachment(int index);

    default Object leadingPayload(int index) {
      throw new IllegalStateException("Export source is unavailable");
    }

    default Object middlePayload(int index) {
      throw new IllegalStateException("Export source is unavailable");
    }

    default Object trailingPayload(int index) {
      throw new IllegalStateException("Export source is unavailable");
    }
  }

  /**
   * post is the only way work is handed back from the worker; the snapshot flow uses
   * submitPeriod/releasePeriod on worker(), and export uses tryAcquirePeriod.
   */
  public interface Host {
    JournalSource source();
    Summarizer worker();
    void post(Runnable task);
  }

  /**
   * Built on the worker thread from a job's lists once copying has finished; every list is copied,
   * so the job's later clear() does not empty a result already handed out.
   */
  public static final class ExportResult {
    public final CaptureContext state;
    public final FactSnapshot.Settings profile;
    public final List<Object> leadingPayloads;
    public final List<Object> middlePayloads;
    public final List<Object> trailingPayloads;
    public final List<ExportSource> leadingRecords;
    public final List<ExportSource> middleRecords;
    public final List<Feed> trailingAttachments;

    private final Function<String, List<String>> resolver;

    private static <T> List<T> copyOf(List<T> values) {
      return Collections.unmodifiableList(new ArrayList<>(values));
    }

    private ExportResult(ExportJob<?> job, FactSnapshot.Settings profile) {
      this.state = job.source.context();
      this.profile = profile;
      this.resolver = job.resolver();
      this.leadingPayloads = copyOf(job.leadingPayloads);
      this.middlePayloads = copyOf(job.middlePayloads);
      this.trailingPayloads = copyOf(job.trailingPayloads);
      this.leadingRecords = copyOf(job.leadingRecords);
      this.middleRecords = copyOf(job.middleRecords);
      this.trailingAttachments = copyOf(job.trailingAttachments);
    }

    /**
     * Delegates to the exporter's keyResolver.
     */
    public List<String> resolve(String alias) {
      return resolver.apply(alias);
    }
  }

  // Linked stack of read slices; the most recently read slice is at the head.
  private static final class Chunk {
    final Chunk next;
    final Object[] entries;
    /**
     * Combined position of entries[0]; after reads at offsets 0 and 64 the head has startIndex 64
     * and its next has 0.
     */
    final int startIndex;

    Chunk(Chunk next, Object[] entries, int startIndex) {
      this.next = next;
      this.entries = entries;
      this.startIndex = startIndex;
    }
  }

  /**
   * Holds a finished snapshot until the host runs fire. clear() nulls all three fields, so a
   * replaced or cancelled result finds a null callback and delivers nothing. The lock keeps a
   * worker-side clear from interleaving with fire's read.
   */
  private final class PendingResult {
    final long generation;
    CaptureContext state;
    FactSnapshot snapshot;
    Consumer<FactSnapshot> onReady;

    PendingResult(long generation, CaptureContext state, FactSnapshot snapshot,
        Consumer<FactSnapshot> onReady) {
      this.generation = generation;
      this.state = state;
      this.snapshot = snapshot;
      this.onReady = onReady;
    }

    synchronized void clear() {
      state = null;
      snapshot = null;
      onReady = null;
    }

    // Hands the snapshot over only if no newer request has started meanwhile.
    void fire() {
      CaptureContext ctx;
      FactSnapshot built;
      Consumer<FactSnapshot> callback;
      synchronized (this) {
        ctx = state;
        built = snapshot;
        callback = onReady;
        clear();
      }
      // Only removes itself; if a newer result has already replaced this one, that newer one
      // stays.
      pendingResult.compareAndSet(this, null);
      // generation must still match the exporter's, so any cancelPending between building and
      // firing drops this result.
      if (!closed && generation == JournalExporter.this.generation && ctx != null && ctx.isValid()
          && callback != null) {
        JournalExporter.this.state = ctx;
        current = built;
        callback.accept(built);
      }
    }
  }

  /**
   * Worker task that turns the reader's chunk list into the three section lists and builds the
   * snapshot; cancel() is called from cancelPending, release() by the worker.
   */
  private final class SnapshotBuilder implements Summarizer.Period {
    private CaptureContext context;
    private Chunk chunks;
    private final long generation;
    private final PeriodScope query;
    private Consumer<FactSnapshot> onReady;
    private final int leadingCount;
    private final int middleCount;
    private volatile boolean aborted;

    SnapshotBuilder(CaptureContext context, Chunk chunks, long generation,
        PeriodScope query, Consumer<FactSnapshot> onReady,
        int leadingCount, int middleCount) {
      this.context = context;
      this.chunks = chunks;
      this.generation = generation;
      this.query = query;
      this.onReady = onReady;
      this.leadingCount = leadingCount;
      this.middleCount = middleCount;
    }

    void cancel() {
      aborted = true;
    }

    @Override
    public void run(BooleanSupplier superseded) {
      CaptureContext ctx = context;
      Chunk chunkList = chunks;
      // Combines this builder's abort flag, the worker's supersede signal and context validity; it
      // is checked per chunk and per entry, so a cancel stops the build within one entry.
      BooleanSupplier cancelled = () -> aborted || superseded.getAsBoolean() || !ctx.isValid();
      if (cancelled.getAsBoolean()) return;
      // The list's head is the latest slice, so pushing every chunk and then popping restores
      // ascending order: heads at 128, 64, 0 pop as 0, 64, 128.
      Deque<Chunk> reversed = new ArrayDeque<Chunk>();
      for (Chunk c = chunkList; c != null; c = c.next) {
        if (cancelled.getAsBoolean()) return;
        reversed.push(c);
      }
      List<ExportSource> leading = new ArrayList<>();
      List<ExportSource> middle = new ArrayList<>();
      List<Feed> trailing = new ArrayList<>();
      while (!reversed.isEmpty()) {
        Chunk c = reversed.pop();
        for (int j = 0; j < c.entries.length; j++) {
          if (cancelled.getAsBoolean()) return;
          int index = c.startIndex + j;
          Object entry = c.entries[j];
          // The section is chosen from the combined index against the counts the reader saw on its
          // last slice; with leading 10 and middle 5, index 12 goes to middle and index 15 to
          // trailing.
          if (index < leadingCount) {
            leading.add((ExportSource) entry);
          } else if (index < leadingCount + middleCount) {
            middle.add((ExportSource) entry);
          } else {
            trailing.add((Feed) entry);
          }
        }
      }
      FactSnapshot.Settings profile = ctx.profile();
      // A null profile or a null build ends the run silently; onReady is not called for this
      // generation.
      if (profile == null || cancelled.getAsBoolean()) return;
      FactSnapshot built = FactSnapshot.build(query, ctx.selection(), leading, middle, trailing,
          profile, ctx.viewport(), keyResolver, cancelled);
      if (built == null || cancelled.getAsBoolean()) return;
      PendingResult next = new PendingResult(generation, ctx, built, onReady);
      // Any older unfired result is swapped out and cleared, so only the newest reaches fire.
      PendingResult old = pendingResult.getAndSet(next);
      if (old != null) old.clear();
      // If posting fails, the result is withdrawn and cleared so it cannot be fired later.
      try { host.post(next::fire); }
      catch (Throwable ex) { pendingResult.compareAndSet(next, null); next.clear(); }
    }

    @Override
    public void release() {
      context = null;
      chunks = null;
      onReady = null;
    }
  }

  /**
   * State for one export. position is the next combined index to copy, and bytesRead is the
   * running total of payload sizes. The six lists grow in step, one record or attachment per
   * payload.
   */
  private final class ExportJob<T> {
    JournalSource source;
    Function<ExportResult, T> transform;
    Consumer<T> deliver;
    Consumer<String> onError;
    final List<Object> leadingPayloads = new ArrayList<>();
    final List<Object> middlePayloads = new ArrayList<>();
    final List<Object> trailingPayloads = new ArrayList<>();
    final List<ExportSource> leadingRecords = new ArrayList<>();
    final List<ExportSource> middleRecords = new ArrayList<>();
    final List<Feed> trailingAttachments = new ArrayList<>();
    int position;
    long bytesRead;
    /**
     * Volatile because the worker task and the host-posted delivery both read it.
     */
    volatile boolean finished;
    final BooleanSupplier cancelled;

    ExportJob(JournalSource source, Function<ExportResult, T> transform,
        Consumer<T> deliver, Consumer<String> onError, BooleanSupplier cancelled) {
      this.source = source;
      this.transform = Objects.requireNonNull(transform);
      this.deliver = deliver;
      this.onError = onError;
      this.cancelled = cancelled;
    }

    Function<String, List<String>> resolver() {
      return keyResolver;
    }

    /**
     * Runs once per job, guarded by finished. onError is captured before clear() nulls it, and an
     * exception thrown by the callback is swallowed.
     */
    void fail(String message) {
      if (finished) return;
      finished = true;
      Consumer<String> error = onError;
      clear();
      if (error != null) {
        try { error.accept(message); } catch (Throwable ignored) { }
      }
    }

    void clear() {
      source = null;
      deliver = null;
      onError = null;
      transform = null;
      leadingPayloads.clear();
      middlePayloads.clear();
      trailingPayloads.clear();
      leadingRecords.clear();
      middleRecords.clear();
      trailingAttachments.clear();
      // Frees the exporter's single export slot so a new export can start.
      if (exportJob == this) exportJob = null;
    }

    // Copies up to 64 entries or 1 MiB per pass and reschedules itself until done.
    void pump() {
      if (finished) return;
      try {
        if (cancelled.getAsBoolean()) {
          fail("Export capture was cancelled");
          return;
        }
        if (closed || !source.context().isValid()) {
          fail("Journal changed during capture; export refused");
          return;
        }
        // Counts are re-read on every pass, and position is mapped against the current counts.
        int leading = source.leadingCount();
        int middle = source.middleCount();
        int trailing = source.trailingCount();
        int total = leading + middle + trailing;
        // A pass stops after 64 entries or once taskBytes reaches 1 MiB, checked before each
        // entry, so it can overshoot by one payload; four 256 KiB payloads end a pass after
        // exactly 4 entries.
        int end = Math.min(total, position + 64);
        long taskBytes = 0;
        while (position < end && taskBytes < 1024L * 1024L) {
          if (cancelled.getAsBoolean()) { fail("Export capture was cancelled"); return; }
          Object entry;
          ExportSource record = null;
          Feed attachment = null;
          if (position < leading) {
            entry = source.leadingPayload(position);
            record = source.leadingRecord(position);
          } else if (position < leading + middle) {
            entry = source.middlePayload(position - leading);
            record = source.middleRecord(position - leading);
          } else {
            entry = source.trailingPayload(position - leading - middle);
            attachment = source.trailingAttachment(position - leading - middle);
          }
          // Exceptions thrown here reach the outer catch and fail the job with the exception text.
          if (!(entry instanceof Payload)) {
            throw new IllegalStateException("Detached input has no validated payload bound");
          }
          Payload payload = (Payload) entry;
          if (payload.content() == null || payload.size() < 0 || payload.size() > 256L * 1024L)
            throw new IllegalStateException("Invalid detached export payload bound");
          // addExact throws on long overflow; with at most 250,000 entries of 256 KiB each, the
          // 128 MiB cap below is the limit that actually binds.
          bytesRead = Math.addExact(bytesRead, payload.size());
          taskBytes += payload.size();
          if (bytesRead > 128L * 1024L * 1024L)
            throw new IllegalStateException("Export capture byte limit exceeded");
          if (position < leading) {
            leadingPayloads.add(payload.content());
            leadingRecords.add(record);
          } else if (position < leading + middle) {
            middlePayloads.add(payload.content());
            middleRecords.add(record);
          } else {
            trailingPayloads.add(payload.content());
            trailingAttachments.add(attachment);
          }
          position++;
        }
        if (cancelled.getAsBoolean()) { fail("Export capture was cancelled"); return; }
        if (!source.context().isValid()) { fail("Journal changed during capture; export refused"); return; }
        // Yields back to the host and continues from position on the next posted pass.
        if (position < total) { host.post(this::pump); return; }

        Summarizer runner = host.worker();
        // Worker-side preparation. prepared marks that this task has either posted delivery or
        // reported a failure, so release() raises an error only when neither happened.
        Summarizer.Period task = new Summarizer.Period() {
          private volatile boolean prepared;

          // Shadows the job's fail, routing it through failAsync so the job's state is changed
          // only inside a host-posted task.
          private void fail(String message) {
            prepared = true;
            failAsync(message);
          }

          @Override
          public void run(BooleanSupplier superseded) {
            try {
              if (finished || cancelled.getAsBoolean() || superseded.getAsBoolean()
                  || !source.context().isValid()) {
                fail("Export capture was cancelled or changed");
                return;
              }
              FactSnapshot.Settings profile = source.context().profile();
              if (profile == null || cancelled.getAsBoolean() || superseded.getAsBoolean()
                  || !source.context().isValid()) {
                fail("Fee/profile inputs changed during capture");
                return;
              }
              ExportResult result = new ExportResult(ExportJob.this, profile);
              // The transform runs on the worker thread, and its result is delivered only after
              // the state is checked again.
              T value = transform.apply(result);
              if (finished || cancelled.getAsBoolean() || superseded.getAsBoolean()
                  || !result.state.isValid()) {
                fail("Prepared capture was cancelled or changed");
                return;
              }
              prepared = true;
              // Delivery re-checks cancellation, closure and validity on the host, because state
              // can change after preparation.
              host.post(() -> {
                if (finished) return;
                if (cancelled.getAsBoolean() || closed || !result.state.isValid()) {
                  ExportJob.this.fail("Journal changed or export was cancelled before capture delivery");
                  return;
                }
                // deliver is captured before clear() nulls it; finished is set first so a racing
                // fail does nothing.
                Consumer<T> target = deliver;
                finished = true;
                clear();
                if (target != null) target.accept(value);
              });
            } catch (Throwable ex) {
              fail("Export input preparation failed: " + ex);
            }
          }

          @Override
          public void release() {
            if (!prepared) {
              fail("Export preparation was released before delivery");
            }
          }
        };
        // A busy worker refuses the export instead of queueing it.
        if (runner == null || !runner.tryAcquirePeriod(task)) {
          fail("Journal worker is occupied; export capture refused");
        }
      } catch (Throwable ex) {
        fail("Export capture failed: " + ex);
      }
    }

    /**
     * If posting fails, the job is finished and cleared without calling onError.
     */
    void failAsync(String message) {
      try { host.post(() -> fail(message)); }
      catch (Throwable ex) { finished = true; clear(); }
    }
  }

  // Reads the journal in slices of 64 entries on the host thread.
  private final class ChunkReader {
    JournalSource source;
    final long generation;
    int readOffset;
    /**
     * Fixed when the reader is created; readOffset advances toward it one slice per posted call.
     */
    final int total;
    Chunk chunks;

    ChunkReader(JournalSource source, long generation) {
      this.source = source;
      this.generation = generation;
      this.total = source.leadingCount() + source.middleCount() + source.trailingCount();
    }

    void abort() { source = null; chunks = null; }

    void readChunk() {
      // A reader made for an older generation, or one already aborted, does nothing.
      if (source == null || closed || generation != JournalExporter.this.generation) return;
      try {
        if (!source.context().isValid()) { abort(); return; }
        // With an empty journal, count is 0, no chunk is added, and the builder receives a null
        // list and produces empty sections.
        int count = Math.min(64, total - readOffset);
        Object[] entries = new Object[count];
        int leading = source.leadingCount();
        int middle = source.middleCount();
        for (int i = 0; i < count; i++) {
          entries[i] = readOffset < leading ? source.leadingRecord(readOffset)
              : readOffset < leading + middle ? source.middleRecord(readOffset - leading)
              : source.trailingAttachment(readOffset - leading - middle);
          readOffset++;
        }
        if (!source.context().isValid()) { abort(); return; }
        // startIndex is readOffset - count: after a second full slice, readOffset is 128 and
        // startIndex is 64.
        if (count > 0) chunks = new Chunk(chunks, entries, readOffset - count);
        if (readOffset < total) {
          host.post(this::readChunk);
        } else {
          // The reader gives up its references and its slot before the builder is recorded, so
          // cancelPending then cancels and releases the builder instead.
          SnapshotBuilder task = new SnapshotBuilder(source.context(), chunks, generation,
              query, onReady, leading, middle);
          abort();
          reader = null;
          snapshotBuilder = task;
          worker = host.worker();
          worker.submitPeriod(task);
        }
      } catch (Throwable ex) { abort(); reader = null; }
    }
  }

  /**
   * All fields except pendingResult are read and written without locks; pendingResult is atomic
   * because the worker thread swaps it.
   */
  private final Host host;
  private final Function<String, List<String>> keyResolver;

  /**
   * Set by close() and never cleared; every entry point and posted task checks it.
   */
  private boolean closed;
  private boolean paused;
  /**
   * Bumped only by cancelPending; each reader, builder and pending result keeps the value it was
   * created with.
   */
  private long generation;
  private ChunkReader reader;
  private SnapshotBuilder snapshotBuilder;
  private final AtomicReference<PendingResult> pendingResult = new AtomicReference<>();
  private Summarizer worker;
  private ExportJob<?> exportJob;
  private PeriodScope query;
  private Consumer<FactSnapshot> onReady;
  private CaptureContext state;
  private FactSnapshot current;
  private Runnable onComplete;

  public JournalExporter(Host host, Function<String, List<String>> keyResolver) {
    this.host = host;
    this.keyResolver = keyResolver;
  }

  public void start(PeriodScope query, Consumer<FactSnapshot> onReady) {
    startWithCallback(query, onReady, null);
  }

  /**
   * Cancels earlier work before storing the new query and callback, so stale tasks cannot match
   * the new generation. While paused, the query is stored without reading so resume can start it
   * later. An absent or invalid source leaves no snapshot and no reader.
   */
  public void startWithCallback(PeriodScope query, Consumer<FactSnapshot> onReady,
      Runnable onComplete) {
    if (closed) return;
    this.onComplete = onComplete;
    cancelPending();
    this.query = query;
    this.onReady = onReady;
    notifyCompletion();
    if (paused) return;
    JournalSource source = host.source();
    if (source == null || !source.context().isValid()) return;
    reader = new ChunkReader(source, generation);
    reader.readChunk();
  }

  /**
   * Clears the published snapshot and runs onComplete at once on the EDT, or posts it. A posted
   * run is skipped if the generation changed or onComplete was replaced in the meantime.
   */
  private void notifyCompletion() {
    state = null;
    current = null;
    Runnable completion = onComplete;
    long expected = generation;
    if (completion == null) return;
    Runnable notify = () -> {
      if (closed || expected != generation || onComplete != completion) return;
      try { completion.run(); } catch (Throwable ignored) { }
    };
    try {
      if (SwingUtilities.isEventDispatchThread()) notify.run();
      else host.post(notify);
    } catch (Throwable ignored) {
    }
  }

  /**
   * True only for the exact object last delivered, while its query equals the active one and its
   * context is still valid; an exception thrown by equals or isValid makes the answer false.
   */
  public boolean isCurrent(FactSnapshot snapshot) {
    try {
      return !closed && snapshot != null && snapshot == current
          && snapshot.query.equals(query) && state != null && state.isValid();
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Cancels work in flight but keeps the query and callbacks, so resume can rebuild.
   */
  public void suspend() {
    paused = true;
    cancelPending();
    notifyCompletion();
  }

  public void resume() {
    paused = false;
    restart();
  }

  /**
   * Rebuilds with the stored query and callbacks; it does nothing before the first start and while
   * paused.
   */
  public void restart() {
    if (closed) return;
    notifyCompletion();
    if (paused || query == null) return;
    startWithCallback(query, onReady, onComplete);
  }

  /**
   * Bumping generation first makes every in-flight reader, builder and pending result stale, even
   * one that has already been posted.
   */
  private void cancelPending() {
    generation++;
    state = null;
    current = null;
    if (reader != null) reader.abort();
    reader = null;
    if (snapshotBuilder != null) {
      snapshotBuilder.cancel();
      // The builder is released on the worker it was submitted to, saved in readChunk.
      if (worker != null) worker.releasePeriod(snapshotBuilder);
    }
    snapshotBuilder = null;
    PendingResult pending = pendingResult.getAndSet(null);
    if (pending != null) pending.clear();
  }

  /**
   * cancelPending runs before closed is set, then any running export is failed and all callbacks
   * are dropped.
   */
  public void close() {
    cancelPending();
    closed = true;
    if (exportJob != null) exportJob.fail("Journal was closed");
    query = null;
    onReady = null;
    onComplete = null;
    state = null;
    current = null;
    worker = null;
  }

  /**
   * Uses a cancellation check that never reports cancelled.
   */
  public void startExport(Consumer<ExportResult> onReady, Consumer<String> onError) {
    startExportCancellable(onReady, onError, () -> false);
  }

  public void startExportCancellable(Consumer<ExportResult> onReady,
      Consumer<String> onError, BooleanSupplier cancelled) {
    startExportWith(Function.identity(), onReady, onError, cancelled);
  }

  /**
   * Must be called on the EDT. Immediate refusals go straight to onError, and later failures go
   * through the job's fail.
   */
  public <T> void startExportWith(Function<ExportResult, T> transform,
      Consumer<T> onReady, Consumer<String> onError, BooleanSupplier cancelled) {
    if (!SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("Export capture must start on EDT");
    if (closed || exportJob != null) {
      onError.accept("Journal capture is closed or occupied");
      return;
    }
    try {
      JournalSource source = host.source();
      if (source == null || !source.context().isValid()) {
        onError.accept("Journal source is changing or unavailable");
        return;
      }
      // Summed as long so three large int counts cannot wrap; more than 250,000 entries is refused
      // before any copying.
      long total = (long) source.leadingCount() + source.middleCount() + source.trailingCount();
      if (total < 0 || total > 250_000) {
        onError.accept("Export input limit exceeded");
        return;
      }
      exportJob = new ExportJob<>(source, transform, onReady, onError, cancelled);
      exportJob.pump();
    } catch (Throwable ex) {
      // If the job was already created, its fail also frees the export slot.
      if (exportJob != null) exportJob.fail("Export capture failed: " + ex);
      else onError.accept("Export capture failed: " + ex);
    }
  }
}
