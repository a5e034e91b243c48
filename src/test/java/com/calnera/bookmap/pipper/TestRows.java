package com.calnera.bookmap.pipper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A live row the Stats and Review tests share; takes the trade rows a test added out of the day files, so later tests count only their own. */
final class TestRows {
    private TestRows() {
    }

    /**
     * A row as live tracking writes it: long 2 ESZ6.CME @ 5000.25, first stop order 4998.00 later moved to 5000.75,
     * one contract out at the 5002.25 target and one at the stop (average exit 5001.50), the best price 5002.50,
     * risk neutral at 5002.25, the plan locked before entry, tagged Patient and Greedy.
     */
    static String liveLong(String id, long entryMs) {
        return "{\"record\":\"trade\",\"id\":\"" + id + "\",\"mode\":\"live\",\"source\":\"live\",\"symbol\":\"ESZ6.CME\""
                + ",\"side\":\"long\",\"qty\":2,\"entryMs\":" + entryMs + ",\"exitMs\":" + (entryMs + 60_000L)
                + ",\"entryPx\":5000.25,\"exitPx\":5001.5,\"pnl\":125.0,\"netPnl\":116.0,\"pointValue\":50.0"
                + ",\"stopPx\":5000.75,\"targetPx\":5002.25,\"exitReason\":\"stop\",\"liveOrdersRule\":1"
                + ",\"firstStopPx\":4998.0,\"lockTimeline\":\"LOCK@" + (entryMs - 60_000L) + "@4998\",\"lockAuto\":false"
                + ",\"targetsOfRecord\":[5002.25],\"stopTargetSource\":\"orders\""
                + ",\"rnCoverPx\":5002.25,\"rnCoverSells\":1,\"rnCoverExits\":\"5002.25\""
                + ",\"exits\":[{\"seq\":1,\"ms\":" + (entryMs + 30_000L) + ",\"px\":5002.25,\"qty\":1,\"kind\":\"target\"}"
                + ",{\"seq\":2,\"ms\":" + (entryMs + 60_000L) + ",\"px\":5000.75,\"qty\":1,\"kind\":\"stop\"}]"
                + ",\"ruleBreaks\":\"v1;broken=;unknown=\",\"entryTags\":\"Patient,Greedy\""
                + ",\"pathNotes\":\"L1|L|5000.25|0.25|C|1000|3000,2,-|0,0,0,-2,1000;2000,9,-2,2,1000|-\"}";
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
