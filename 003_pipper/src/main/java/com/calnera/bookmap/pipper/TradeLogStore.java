package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.json.JsonFiles;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.journal.RestoreGate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The trade log on disk and in memory: one JSON object a line, one file per ET trading day
 * ({@code <folder>/<yyyy-mm-dd>.jsonl}). Every change goes through the restore gate and tells the
 * listeners.
 */
public final class TradeLogStore {

    private final Path folder;
    private final RestoreGate gate;
    private final Object lock = new Object();
    /** Raw lines by day file name, in day order. */
    private final Map<String, List<String>> days = new TreeMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public TradeLogStore(Path folder, RestoreGate gate) {
        this.folder = folder;
        this.gate = gate;
    }

    /** The folder of the day files. */
    public Path folder() {
        return folder;
    }

    /** The lock that every writer of the day files holds. */
    public Object lock() {
        return lock;
    }

    /** The file of one ET trading day. */
    public Path dayFile(String dayEtYmd) {
        return folder.resolve(dayEtYmd + ".jsonl");
    }

    /** Reads every day file again (at start and after a restore), then tells the listeners. */
    public void load() {
        synchronized (lock) {
            days.clear();
            if (Files.isDirectory(folder)) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jsonl")) {
                    for (Path f : files) {
                        String day = f.getFileName().toString().replace(".jsonl", "");
                        days.put(day, new ArrayList<>(Files.readAllLines(f, StandardCharsets.UTF_8)));
                    }
                } catch (IOException e) {
                    // keep what was read
                }
            }
        }
        fireChanged();
    }

    /** Every non-blank line, oldest day first. */
    public List<String> lines() {
        List<String> all = new ArrayList<>();
        synchronized (lock) {
            for (List<String> day : days.values()) {
                for (String line : day) if (!line.isBlank()) all.add(line);
            }
        }
        return all;
    }

    /** Every row parsed to its fields, oldest day first; lines that don't parse are skipped. */
    public List<Map<String, String>> rows() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines()) {
            try {
                rows.add(TradeJson.parseFields(line));
            } catch (RuntimeException bad) {
                // skip
            }
        }
        return Collections.unmodifiableList(rows);
    }

    /** Appends one row to a day's file, under the gate, and tells the listeners. */
    public boolean append(String dayEtYmd, String json) {
        gate.beginMutation();
        try {
            synchronized (lock) {
                if (!JsonFiles.appendLine(dayFile(dayEtYmd), json)) return false;
                days.computeIfAbsent(dayEtYmd, d -> new ArrayList<>()).add(json);
            }
        } finally {
            gate.finishMutation();
        }
        fireChanged();
        return true;
    }

    /** Tells the listener after every change (load, append, update); any thread. */
    public void addListener(Runnable onChange) {
        listeners.add(onChange);
    }

    void fireChanged() {
        for (Runnable r : listeners) r.run();
    }
}
