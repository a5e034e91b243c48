package com.calnera.bookmap.pipper.export;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * One export folder owned by this export. It is created fresh, files are written into it with
 * exclusive create, and every file is tracked. Commit writes {@value #MANIFEST} (the SHA-256 of
 * each tracked file) and then {@value #MARKER} (the SHA-256 of the manifest) last, so a folder
 * without the marker is an incomplete export.
 */
public final class ExportDirectory {
    static final String MANIFEST = "manifest.sha256";
    static final String MARKER = "COMPLETE";

    private final Path root;
    private final Set<String> tracked = new TreeSet<>();
    private boolean committed;

    private ExportDirectory(Path root) {
        this.root = root;
    }

    /** Creates a fresh folder below {@code parent}; fails rather than reuse an existing one. */
    public static ExportDirectory open(Path parent) throws IOException {
        Files.createDirectories(parent);
        String name = "pipper-export-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + "-" + UUID.randomUUID().toString().substring(0, 8);
        return new ExportDirectory(Files.createDirectory(parent.resolve(name)));
    }

    public Path root() {
        return root;
    }

    /** Adds a file that another writer created in this folder to the manifest. */
    public void track(String name) throws IOException {
        Path file = resolve(name);
        if (!Files.isRegularFile(file)) throw new IOException("Export file is missing: " + name);
        tracked.add(name);
    }

    /** Writes a new file; an existing file of that name is never overwritten. */
    public void write(String name, byte[] content) throws IOException {
        Files.write(resolve(name), content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        tracked.add(name);
    }

    /** Writes the manifest and then the completion marker, and runs {@code hook} once both exist. */
    public void onCommit(Runnable hook) throws IOException {
        StringBuilder manifest = new StringBuilder();
        for (String name : tracked) manifest.append(sha256(Files.readAllBytes(root.resolve(name)))).append("  ").append(name).append('\n');
        byte[] bytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        write(MANIFEST, bytes);
        write(MARKER, (sha256(bytes) + "\n").getBytes(StandardCharsets.UTF_8));
        committed = true;
        hook.run();
    }

    /**
     * Checks that {@code dir} is a committed export: the marker matches the manifest, and each
     * payload file is listed. With {@code verify} every listed file's hash is recomputed too.
     */
    public static void prepare(Path dir, boolean verify) throws IOException {
        Path marker = dir.resolve(MARKER);
        Path manifestFile = dir.resolve(MANIFEST);
        if (!Files.isRegularFile(marker) || !Files.isRegularFile(manifestFile)) throw new IOException("Export is incomplete: " + dir);
        byte[] manifest = Files.readAllBytes(manifestFile);
        if (!Files.readString(marker, StandardCharsets.UTF_8).trim().equals(sha256(manifest))) throw new IOException("Export manifest does not match its completion marker");
        TreeMap<String, String> listed = new TreeMap<>();
        for (String line : new String(manifest, StandardCharsets.UTF_8).split("\n")) {
            int cut = line.indexOf("  ");
            if (cut != 64 || listed.put(line.substring(cut + 2), line.substring(0, cut)) != null) throw new IOException("Invalid export manifest line");
        }
        Set<String> present = new TreeSet<>();
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : (Iterable<Path>) children::iterator) present.add(child.getFileName().toString());
        }
        present.removeAll(List.of(MARKER, MANIFEST));
        if (!present.equals(listed.keySet())) throw new IOException("Export files differ from its manifest");
        if (!verify) return;
        for (var entry : listed.entrySet()) {
            if (!sha256(Files.readAllBytes(dir.resolve(entry.getKey()))).equals(entry.getValue())) throw new IOException("Export file changed after commit: " + entry.getKey());
        }
    }

    private Path resolve(String name) throws IOException {
        if (committed) throw new IOException("Export is already committed");
        Path file = root.resolve(name).normalize();
        if (!root.equals(file.getParent())) throw new IOException("Export file name leaves its folder: " + name);
        return file;
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
