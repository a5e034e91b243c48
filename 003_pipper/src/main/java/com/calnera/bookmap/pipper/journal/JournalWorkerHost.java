package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.Summarizer;

import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * The facts worker's host: the current trade-log source, the shared analytics worker, and the
 * event dispatch thread as the lane results are posted to.
 */
public final class JournalWorkerHost implements JournalExporter.Host {
    private final Supplier<JournalExporter.JournalSource> source;
    private final Supplier<Summarizer> worker;

    /** @param worker the shared analytics worker, read at each use */
    public JournalWorkerHost(Supplier<JournalExporter.JournalSource> source, Supplier<Summarizer> worker) {
        this.source = source;
        this.worker = worker;
    }

    @Override
    public JournalExporter.JournalSource source() {
        return source.get();
    }

    @Override
    public Summarizer worker() {
        return worker.get();
    }

    @Override
    public void post(Runnable task) {
        SwingUtilities.invokeLater(task);
    }
}
