package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * Sends problem reports and feedback to the support service as a JSON POST and sorts the answer
 * into an outcome. The submission ID goes along as an idempotency key, so a retry of an
 * unconfirmed send is safe. The service address is a setting ({@link #setEndpoint}).
 */
public final class SupportReporter implements AutoCloseable {

    /** The support service's base address; reports go to {@code /report}, feedback to {@code /feedback}. */
    public static final String DEFAULT_ENDPOINT = "https://examplesoft.example/pipper/support";
    /** The longest reply address the service takes. */
    static final int MAX_EMAIL_LENGTH = 254;
    /** The send limit for a description or comment, in UTF-8 bytes. */
    static final int MAX_TEXT_BYTES = 8000;

    private static volatile String endpoint = DEFAULT_ENDPOINT;

    /** How a submission ended. */
    public enum SubmitOutcome {
        /** The service confirmed the submission. */
        SENT,
        /** The service refused the content (HTTP 4xx). */
        REJECTED,
        /** The service could not take it now (HTTP 408, 429 or 5xx). */
        UNAVAILABLE,
        /** No connection could be made; nothing was sent. */
        OFFLINE,
        /** It may have arrived, but no confirmation came back. */
        UNCONFIRMED
    }

    /**
     * The result of one submission. {@code statusCode} is 0 without an HTTP answer, {@code detail}
     * a short sanitized reason from the service (never null), {@code message} the confirmation.
     */
    public record SubmitResult(SubmitOutcome outcome, int statusCode, String detail, String message) {
        public boolean isSent() {
            return outcome == SubmitOutcome.SENT;
        }
    }

    private final Supplier<HttpClient> clients;
    private HttpClient client;

    public SupportReporter(Supplier<HttpClient> clients) {
        this.clients = clients;
    }

    /** Points the reporter at another service address; null or blank restores the default. */
    public static void setEndpoint(String url) {
        endpoint = url == null || url.isBlank() ? DEFAULT_ENDPOINT : url.trim();
    }

    /** Null when the reply address and description can be sent, otherwise what to correct. */
    public static String reportProblem(String email, String description) {
        if (email == null || email.isBlank()) {
            return "Enter a reply email.";
        }
        if (email.length() > MAX_EMAIL_LENGTH || !email.matches("[!-?A-~]+@[!-?A-~]+\\.[!-?A-~]+")) {
            return "Enter a valid reply email (standard keyboard characters, at most 254).";
        }
        if (description == null || description.isBlank()) {
            return "Describe what happened.";
        }
        if (description.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            return "The description is over 8,000 bytes; shorten it.";
        }
        return null;
    }

    /** Null when the rating and comment can be sent, otherwise what to correct. */
    public static String feedbackProblem(int rating, String comment) {
        if (rating < 1 || rating > 5) {
            return "Choose a rating from 1 to 5 stars.";
        }
        if (comment != null && comment.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            return "The comment is over 8,000 bytes; shorten it.";
        }
        return null;
    }

    /** Sends a problem report; a null attachment is left out. */
    public SubmitResult submitReport(String version, String submissionId, String email, String description,
            DiagnosticLogManager.DiagnosticSummary diagnostics, DiagnosticLogScanner.ScanResult eventCounts) {
        String body = "{\"type\":\"problem\",\"version\":" + SupportJson.quote(version)
                + ",\"submissionId\":" + SupportJson.quote(submissionId)
                + ",\"email\":" + SupportJson.quote(email)
                + ",\"description\":" + SupportJson.quote(description)
                + ",\"diagnostics\":" + (diagnostics == null ? "null" : diagnosticsJson(diagnostics))
                + ",\"eventCounts\":" + (eventCounts == null ? "null" : eventCounts.toJson()) + "}";
        return post("/report", submissionId, body);
    }

    /** Sends a star rating with its optional comment. */
    public SubmitResult submitFeedback(String version, String submissionId, int rating, String comment) {
        String body = "{\"type\":\"feedback\",\"version\":" + SupportJson.quote(version)
                + ",\"submissionId\":" + SupportJson.quote(submissionId)
                + ",\"rating\":" + rating
                + ",\"comment\":" + SupportJson.quote(comment) + "}";
        return post("/feedback", submissionId, body);
    }

    /** Drops the HTTP client, cancelling a send in flight; the next send makes a new one. */
    @Override
    public synchronized void close() {
        if (client != null) {
            client.shutdownNow();
            client = null;
        }
    }

    private synchronized HttpClient client() {
        if (client == null) {
            client = clients.get();
        }
        return client;
    }

    private SubmitResult post(String path, String submissionId, String body) {
        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint + path))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Idempotency-Key", submissionId)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            response = client().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (ConnectException | HttpConnectTimeoutException e) {
            return new SubmitResult(SubmitOutcome.OFFLINE, 0, "", "");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new SubmitResult(SubmitOutcome.UNCONFIRMED, 0, "", "");
        } catch (IOException | RuntimeException e) {
            return new SubmitResult(SubmitOutcome.UNCONFIRMED, 0, "", "");
        }
        int code = response.statusCode();
        String answer = response.body() == null ? "" : response.body().trim();
        if (code >= 200 && code < 300) {
            String confirmation = JsonFiles.readStringField(answer, "confirmation");
            return confirmation == null || confirmation.isBlank()
                    ? new SubmitResult(SubmitOutcome.UNCONFIRMED, code, "", "")
                    : new SubmitResult(SubmitOutcome.SENT, code, "", sanitize(confirmation));
        }
        if (code == 408 || code == 429 || code >= 500) {
            return new SubmitResult(SubmitOutcome.UNAVAILABLE, code, sanitize(JsonFiles.readStringField(answer, "error")), "");
        }
        if (code >= 400) {
            return new SubmitResult(SubmitOutcome.REJECTED, code, sanitize(JsonFiles.readStringField(answer, "error")), "");
        }
        return new SubmitResult(SubmitOutcome.UNCONFIRMED, code, "", "");
    }

    private static String diagnosticsJson(DiagnosticLogManager.DiagnosticSummary summary) {
        StringBuilder json = new StringBuilder("{\"linesScanned\":").append(summary.getLinesScanned())
                .append(",\"errorLines\":").append(summary.getErrorLines())
                .append(",\"warningLines\":").append(summary.getWarningLines())
                .append(",\"signatures\":[");
        for (int i = 0; i < summary.getSignatures().size(); i++) {
            DiagnosticLogManager.EventSignature signature = summary.getSignatures().get(i);
            json.append(i == 0 ? "" : ",").append("{\"signature\":").append(SupportJson.quote(signature.getSignature()))
                    .append(",\"count\":").append(signature.getCount()).append('}');
        }
        return json.append("]}").toString();
    }

    /** Printable ASCII only, at most 80 characters; null gives "". */
    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String printable = text.replaceAll("[^ -~]", "").trim();
        return printable.length() > 80 ? printable.substring(0, 80) : printable;
    }
}
