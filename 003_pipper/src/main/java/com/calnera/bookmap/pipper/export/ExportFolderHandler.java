package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.json.TradeDataBackup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Backs up and restores the export folders under one managed folder. Only committed exports (see
 * {@link ExportDirectory#prepare}) go into a backup; a restored export must verify in full and
 * lands in a fresh sibling folder, never over an existing one.
 */
public final class ExportFolderHandler implements TradeDataBackup.ExportHandler {
    /** Files of one export: six payload files, the manifest and the completion marker. */
    private static final int MAX_ENTRIES = 8;
    private static final long ENTRY_LIMIT = 256L * 1024 * 1024;
    private static final long TOTAL_LIMIT = 1024L * 1024 * 1024;

    private final String prefix;

    /** @param prefix the managed folder's backup entry prefix, such as {@code "exports/"} */
    public ExportFolderHandler(String prefix) {
        this.prefix = prefix;
    }

    @Override public String getPrefix() { return prefix; }
    @Override public long entryLimit(String relative) { return ENTRY_LIMIT; }
    @Override public long totalLimit() { return TOTAL_LIMIT; }
    @Override public int maxEntries() { return MAX_ENTRIES; }

    @Override
    public void exportTo(Path targetDir, List<Path> files, List<String> incomplete) throws IOException {
        if (!Files.isDirectory(targetDir)) return;
        for (Path folder : list(targetDir)) {
            if (!Files.isDirectory(folder)) continue;
            try {
                ExportDirectory.prepare(folder, true);
            } catch (IOException notCommitted) {
                incomplete.add(folder.getFileName().toString());
                continue;
            }
            files.addAll(list(folder));
        }
    }

    /** The export folder an entry belongs to, as {@code prefix + folder}. */
    @Override
    public String resolveKey(String relative) throws IOException {
        if (!relative.startsWith(prefix)) return null;
        String[] parts = relative.substring(prefix.length()).split("/", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty() || parts[0].startsWith(".")
                || parts[1].startsWith(".")) {
            throw new IOException("not an export file entry: " + relative);
        }
        return prefix + parts[0];
    }

    /** Gathers each export's files into one staging folder and verifies it as a committed export. */
    @Override
    public Map<String, Path> stageFiles(Map<String, Path> zipEntries, Path staging) throws IOException {
        Map<String, Path> folders = new LinkedHashMap<>();
        for (Map.Entry<String, Path> entry : zipEntries.entrySet()) {
            String key = resolveKey(entry.getKey());
            Path folder = folders.get(key);
            if (folder == null) {
                folder = Files.createTempDirectory(staging, "export-");
                folders.put(key, folder);
            }
            Files.move(entry.getValue(), folder.resolve(entry.getKey().substring(key.length() + 1)));
        }
        for (Path folder : folders.values()) ExportDirectory.prepare(folder, true);
        return folders;
    }

    @Override
    public Path resolveTarget(Path folder) {
        return folder.resolveSibling(folder.getFileName() + "-restored-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
    }

    @Override
    public void prepareTarget(Path target) throws IOException {
        if (Files.exists(target)) throw new IOException("export restore target exists: " + target);
    }

    @Override
    public void moveEntry(Path staged, Path target) throws IOException {
        for (Path file : list(staged)) Files.move(file, target.resolve(file.getFileName().toString()));
        ExportDirectory.prepare(target, true);
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            return children.sorted().toList();
        }
    }
}
