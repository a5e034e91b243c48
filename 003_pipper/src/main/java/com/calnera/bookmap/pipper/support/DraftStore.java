package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Local draft of the problem report and the feedback form, kept as one JSON object in a file
 * (under ~/.pipper) so a closed or failed send can be picked up again.
 */
public final class DraftStore {

    /**
     * One saved draft. The report and the feedback each carry their own submission ID, which a
     * retry reuses until a confirmed send clears that part.
     */
    public record Draft(String submissionId, String email, String description, boolean diagnosticsEnabled,
                        boolean eventCountsEnabled, String feedbackSubmissionId, int rating, String comment,
                        int windowX, int windowY, int windowWidth, int windowHeight) {

        /** A report draft with fresh submission IDs, event counts off and an empty feedback part. */
        public Draft(String email, String description, boolean diagnosticsEnabled,
                     int windowX, int windowY, int windowWidth, int windowHeight) {
            this(newId(), email, description, diagnosticsEnabled, false, newId(), 0, "",
                    windowX, windowY, windowWidth, windowHeight);
        }

        /** This draft with its feedback part replaced. */
        public Draft withFeedback(String feedbackSubmissionId, int rating, String comment) {
            return new Draft(submissionId, email, description, diagnosticsEnabled, eventCountsEnabled,
                    feedbackSubmissionId, rating, comment, windowX, windowY, windowWidth, windowHeight);
        }
    }

    private final Path file;

    public DraftStore(Path file) {
        this.file = file;
    }

    /** The saved draft, or an empty one when none was saved. A file that cannot be read throws. */
    public synchronized Draft load() throws IOException {
        if (!Files.exists(file)) {
            return new Draft("", "", false, Integer.MIN_VALUE, Integer.MIN_VALUE, 680, 660);
        }
        String json = Files.readString(file, StandardCharsets.UTF_8).trim();
        return new Draft(idOr(JsonFiles.readStringField(json, "submissionId")),
                textOf(json, "email"), textOf(json, "description"),
                "true".equals(JsonFiles.readRawField(json, "diagnosticsEnabled")),
                "true".equals(JsonFiles.readRawField(json, "eventCountsEnabled")),
                idOr(JsonFiles.readStringField(json, "feedbackSubmissionId")),
                intOf(json, "rating", 0), textOf(json, "comment"),
                intOf(json, "windowX", Integer.MIN_VALUE), intOf(json, "windowY", Integer.MIN_VALUE),
                intOf(json, "windowWidth", 680), intOf(json, "windowHeight", 660));
    }

    /** Replaces the saved draft; throws when it could not be written. */
    public synchronized void save(Draft draft) throws IOException {
        String json = "{\"submissionId\":" + JsonFiles.quote(draft.submissionId())
                + ",\"email\":" + JsonFiles.quote(draft.email())
                + ",\"description\":" + JsonFiles.quote(draft.description())
                + ",\"diagnosticsEnabled\":" + draft.diagnosticsEnabled()
                + ",\"eventCountsEnabled\":" + draft.eventCountsEnabled()
                + ",\"feedbackSubmissionId\":" + JsonFiles.quote(draft.feedbackSubmissionId())
                + ",\"rating\":" + draft.rating()
                + ",\"comment\":" + JsonFiles.quote(draft.comment())
                + ",\"windowX\":" + draft.windowX() + ",\"windowY\":" + draft.windowY()
                + ",\"windowWidth\":" + draft.windowWidth() + ",\"windowHeight\":" + draft.windowHeight() + "}";
        if (!JsonFiles.writeLines(file, List.of(json), "support-draft")) {
            throw new IOException("Draft not saved: " + file);
        }
    }

    /** Clears the report part when the saved draft still holds the report sent under {@code submissionId}. */
    public synchronized void removeReport(String submissionId) throws IOException {
        Draft d = load();
        if (d.submissionId().equals(submissionId)) {
            save(new Draft(newId(), "", "", false, false, d.feedbackSubmissionId(), d.rating(), d.comment(),
                    d.windowX(), d.windowY(), d.windowWidth(), d.windowHeight()));
        }
    }

    /** Clears the feedback part when the saved draft still holds the feedback sent under {@code submissionId}. */
    public synchronized void removeFeedback(String submissionId) throws IOException {
        Draft d = load();
        if (d.feedbackSubmissionId().equals(submissionId)) {
            save(d.withFeedback(newId(), 0, ""));
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static String idOr(String id) {
        return id == null || id.isBlank() ? newId() : id;
    }

    private static String textOf(String json, String field) {
        String value = JsonFiles.readStringField(json, field);
        return value == null ? "" : value;
    }

    private static int intOf(String json, String field, int fallback) {
        try {
            return Integer.parseInt(JsonFiles.readRawField(json, field));
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
