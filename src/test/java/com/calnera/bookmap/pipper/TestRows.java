package com.calnera.bookmap.pipper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Takes the trade rows a test added out of the day files, so later tests count only their own. */
final class TestRows {
    private TestRows() {
    }

    static void remove(List<String> ids) throws IOException {
        Path folder = Pipper.DATA_DIR.resolve("trades");
        if (ids.isEmpty() || !Files.isDirectory(folder)) return;
        try (DirectoryStream<Path> days = Files.newDirectoryStream(folder, "*.jsonl")) {
            for (Path day : days) {
                List<String> kept = new ArrayList<>(Files.readAllLines(day));
                if (kept.removeIf(line -> ids.stream().anyMatch(id -> line.contains("\"" + id + "\"")))) {
                    Files.write(day, kept);
                }
            }
        }
        ids.clear();
    }
}
