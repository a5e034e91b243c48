/*
 * Adapts a day-file folder, a caller-owned lock and an on/off switch to the store's file
 * interface, turning the JSON helpers' boolean results into IOExceptions so the store handles
 * write failures through one path.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Trade Log day files ({@code <folder>/<yyyy-mm-dd>.jsonl}) that hold a copy of each missed
 * trade, for the missed-trade store. Saving follows the given setting.
 */
public final class MissedDayFiles implements MissedTradeStore.StoreFiles {

    private final Path folder;
    /**
     * Handed out as is; nothing here synchronizes on it, so the callers that share it decide what
     * it guards.
     */
    private final Object lock;
    private final BooleanSupplier enabled;

    public MissedDayFiles(Path folder, Object lock, BooleanSupplier enabled) {
        this.folder = folder;
        this.lock = lock;
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    @Override
    public Object getLock() {
        return lock;
    }

    @Override
    public Path dayFile(String dayEtYmd) {
        return folder.resolve(dayEtYmd + ".jsonl");
    }

    @Override
    public void appendLine(Path file, String line) throws IOException {
        // A false result from the helper becomes an exception carrying the file path.
        if (!JsonFiles.appendLine(file, line)) {
            throw new IOException("Could not append to " + file);
        }
    }

    @Override
    public void writeLines(Path file, List<String> lines) throws IOException {
        if (!JsonFiles.writeLines(file, lines, "missed")) {
            throw new IOException("Could not write " + file);
        }
    }
}
