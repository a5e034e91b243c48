package com.calnera.bookmap.pipper.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportJobsTest {

    @TempDir
    Path dir;

    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
        SupportReporter.setEndpoint(null);
    }

    /** Points the reporter at a local service that answers every POST with the given reply. */
    private AtomicReference<String> serve(int status, String reply) throws IOException {
        AtomicReference<String> received = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/support", exchange -> {
            received.set(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Idempotency-Key")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SupportReporter.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/support");
        return received;
    }

    @Test
    void problemReportIsPostedWithItsIdAndTheReceiptComesBack() throws Exception {
        AtomicReference<String> received = serve(200, "{\"confirmation\":\"R-42\"}");
        SupportReporter reporter = new SupportReporter(HttpClient::newHttpClient);
        SupportReporter.SubmitResult result = reporter.submitReport("1.2", "id-1", "me@x.example", "It \"froze\"",
                DiagnosticLogManager.DiagnosticSummary.empty(), null);
        reporter.close();

        assertTrue(result.isSent());
        assertEquals("R-42", result.message());
        assertTrue(received.get().startsWith("/support/report id-1 {\"type\":\"problem\""), received.get());
        assertTrue(received.get().contains("\"description\":\"It \\\"froze\\\"\""), received.get());
        assertTrue(received.get().contains("\"eventCounts\":null"), received.get());
    }

    @Test
    void answersAreSortedIntoOutcomes() throws Exception {
        serve(400, "{\"error\":\"bad\\u0007 email\"}");
        SupportReporter reporter = new SupportReporter(HttpClient::newHttpClient);
        SupportReporter.SubmitResult rejected = reporter.submitFeedback("1.2", "f-1", 5, "");
        assertEquals(SupportReporter.SubmitOutcome.REJECTED, rejected.outcome());
        assertEquals(400, rejected.statusCode());
        assertEquals("bad email", rejected.detail());
        server.stop(0);

        serve(503, "");
        assertEquals(SupportReporter.SubmitOutcome.UNAVAILABLE, reporter.submitFeedback("1.2", "f-1", 5, "").outcome());
        server.stop(0);

        serve(200, "{}");
        assertEquals(SupportReporter.SubmitOutcome.UNCONFIRMED, reporter.submitFeedback("1.2", "f-1", 5, "").outcome());
        server.stop(0);
        server = null;

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SupportReporter.setEndpoint("http://127.0.0.1:" + closedPort + "/support");
        assertEquals(SupportReporter.SubmitOutcome.OFFLINE, reporter.submitFeedback("1.2", "f-1", 5, "").outcome());
        reporter.close();
    }

    @Test
    void sendRulesFollowTheHelpText() {
        assertNull(SupportReporter.reportProblem("me@x.example", "steps"));
        assertNotNull(SupportReporter.reportProblem("me@x", "steps"));
        assertNotNull(SupportReporter.reportProblem("m\u00e9@x.example", "steps"));
        assertNotNull(SupportReporter.reportProblem("me@x.example", " "));
        assertNotNull(SupportReporter.reportProblem("me@x.example", "\u00e9".repeat(4001)));
        assertNull(SupportReporter.feedbackProblem(1, null));
        assertNotNull(SupportReporter.feedbackProblem(0, "ok"));
        assertNotNull(SupportReporter.feedbackProblem(6, "ok"));
    }

    @Test
    void whatsNewShowsThisVersionsReleaseNotes() {
        assertTrue(SupportControls.whatsNew().startsWith("New Features:"), SupportControls.whatsNew());
    }

    @Test
    void draftSurvivesAReloadAndAConfirmedReportClearsOnlyItsOwnPart() throws Exception {
        DraftStore store = new DraftStore(dir.resolve("support-draft.json"));
        DraftStore.Draft fresh = store.load();
        assertEquals(Integer.MIN_VALUE, fresh.windowX());
        DraftStore.Draft draft = new DraftStore.Draft("r-1", "me@x.example", "line\nbreak", true, false,
                "f-1", 4, "nice", 10, 20, 680, 660);
        store.save(draft);
        assertEquals(draft, store.load());

        store.removeReport("other");
        assertEquals(draft, store.load());
        store.removeReport("r-1");
        DraftStore.Draft after = store.load();
        assertEquals("", after.description());
        assertTrue(!after.submissionId().equals("r-1"));
        assertEquals(4, after.rating());
        assertEquals("nice", after.comment());
    }
}
