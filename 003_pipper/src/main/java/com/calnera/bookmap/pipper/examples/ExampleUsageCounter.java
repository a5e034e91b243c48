package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.util.List;

/**
 * Counts how many chart examples file a category.
 */
public final class ExampleUsageCounter {

    private ExampleUsageCounter() {
    }

    /**
     * Counts the examples that file {@code categoryId}: the given records, plus
     * every manifest line that files it. A line that parses as a record counts by
     * its categories; any other line counts if it contains the quoted id.
     */
    public static int countUsage(String categoryId, List<ExampleStore.ExampleRecord> records, List<String> manifestLines) {
        // A null id counts nothing.
        if (categoryId == null) {
            return 0;
        }
        int count = 0;
        if (records != null) {
            for (ExampleStore.ExampleRecord record : records) {
                // A record counts at most once, however often it lists the id.
                if (record != null && record.categories != null && record.categories.contains(categoryId)) {
                    count++;
                }
            }
        }
        if (manifestLines != null) {
            for (String line : manifestLines) {
                // Records and manifest lines are added, not merged. An example present in both
                // counts once in each.
                ExampleStore.ExampleRecord record = line == null ? null : ExampleStore.parseRecord(line);
                boolean filesIt;
                if (record != null) {
                    // A parsed record counts by the categories it files.
                    filesIt = record.categories != null && record.categories.contains(categoryId);
                } else {
                    // An unparseable line falls back to a substring test.
                    filesIt = line != null && line.contains(JsonFiles.quote(categoryId));
                }
                if (filesIt) {
                    count++;
                }
            }
        }
        return count;
    }
}
