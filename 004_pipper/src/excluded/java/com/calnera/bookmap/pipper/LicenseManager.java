/*
 * Keeps a license key and a signed token in memory and in a cache file under the user's home
 * folder. It checks each token's Ed25519 signature against an embedded public key and binds the
 * token to a hashed machine id. boot restores the cache once and starts a background refresh,
 * while activate posts a key and waits for the answer. Both paths go through
 * handleActivationResponse: on success it updates the shared currentToken and currentKey and
 * rewrites the cache, and on a terminal error it clears the token. getTier, isPro and
 * describeStatus only read currentToken.
 */
package com.calnera.bookmap.pipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class LicenseManager {
    private static final String activateUrl = "https://licensing.example/app/api/activate";
    private static final String refreshUrl = "https://licensing.example/app/api/refresh";
    private static final String publicKeyEncoded = "twDKQrbuJLNHxSgkLDe2vC31yHCmBcOLhC2YYhgpvTQ";
    private static final String machineSalt = "pipper-machine-v1";
    /**
     * 259200000 ms is 3 days (259200000 / 86400000). The same figure is written as a literal in
     * isTokenValid and describeStatus, so all three must be kept in step.
     */
    private static final long graceMillis = 259200000;
    private static final Path licenseDir = Paths.get(System.getProperty("user.home"), ".pipper");
    /**
     * Holds the key on the first line and the token on the second; clearLicense leaves the key
     * with an empty second line.
     */
    private static final Path tokenFile = licenseDir.resolve("license.token");
    /**
     * The refresh thread writes both references while callers read them, so they sit in
     * AtomicReferences and are never locked together.
     */
    private static final AtomicReference<LicenseToken> currentToken = new AtomicReference();
    private static final AtomicReference<String> currentKey = new AtomicReference();
    private static volatile boolean booted = false;
    private static String machineIdCache;
    private static PublicKey publicKey;
    private static HttpClient httpClient;

    private LicenseManager() {
    }

    /**
     * booted is set before any work, so a later call does nothing even when the first one failed.
     * The cache is read on the caller's thread, but the network refresh runs on a daemon thread,
     * so boot never waits on the server.
     */
    public static synchronized void boot() {
        if (!booted) {
            booted = true;

            try {
                loadCache();
                String key = (String) currentKey.get();
                if (key != null && !key.isBlank()) {
                    refreshAsync();
                }
            } catch (Exception e) {
                System.err.println("[Pipper] License boot warning: " + e.getMessage());
            }

        }
    }

    /**
     * A token counts only while now is at most expiresAt plus the grace period and its machineId
     * matches this machine. Example: with expiresAt T, now = T + 2 days is still valid and T + 4
     * days is not.
     */
    private static boolean isTokenValid() {
        LicenseToken t = (LicenseToken) currentToken.get();
        if (t == null) {
            return false;
        } else {
            long now = System.currentTimeMillis();
            if (now > t.expiresAt + 259200000L) {
                return false;
            } else {
                return t.machineId.equals(getMachineId());
            }
        }
    }

    /**
     * parse already lowercases the tier and fills in "proplus" when it is blank, so the value seen
     * here is normally the server's tier in lower case.
     */
    public static String getTier() {
        if (!isTokenValid()) {
            return "free";
        }
        LicenseToken t = (LicenseToken) currentToken.get();
        return t.tier != null && !t.tier.isEmpty() ? t.tier : "proplus";
    }

    public static boolean isPro() {
        String tier = getTier();
        // Any tier string other than these two, including "free", counts as not pro.
        return "pro".equals(tier) || "proplus".equals(tier);
    }

    public static boolean hasProAccess() {
        return isPro();
    }

    /**
     * Reads the raw token without checking the machine, so an expired or foreign token still gets
     * a description. There are three bands on msToExpiry: positive is active, between minus the
     * grace period and zero is in grace, and lower than that is expired. Example: a token that
     * expired 5 hours ago gives msToExpiry = -18000000, so the text reads "5h 0m ago".
     */
    public static String describeStatus() {
        LicenseToken t = (LicenseToken) currentToken.get();
        if (t == null) {
            return "Not activated — Free tier (projection HUD, up to 2 contracts).";
        } else {
            long now = System.currentTimeMillis();
            long msToExpiry = t.expiresAt - now;
            if (msToExpiry < 0L && msToExpiry > -259200000L) {
                return "Token expired " + formatDuration(-msToExpiry) + " ago (in grace, refreshing)";
            } else if (msToExpiry < 0L) {
                return "Expired " + formatDuration(-msToExpiry) + " ago — please re-activate.";
            } else {
                String flagNote = t.flags.contains("warn") ? "  ⚠ flagged for review" : "";
                // getTier applies the full validity check here, so a token bound to another
                // machine shows as "Free" even though it has not expired.
                return "Active (" + tierDisplayName(getTier()) + ") — refreshes in " + formatDuration(msToExpiry) + flagNote;
            }
        }
    }

    public static String tierDisplayName(String tier) {
        String value = tier == null ? "" : tier;
        switch(value) {
            case "pro":
                return "Pro";
            case "proplus":
                return "Pro+";
            default:
                return "Free";
        }
    }

    /**
     * Blocks the calling thread for up to the 15 s request timeout. The key is trimmed and
     * upper-cased before it is sent, and that normalized form is what gets stored on success. A
     * null or blank key fails at once with no network call.
     */
    public static LicenseManager.ActivationResult activate(String key) {
        if (key != null && !key.isBlank()) {
            String trimmed = key.trim().toUpperCase();

            try {
                // The JSON is built by hand. Only the key needs escaping, since the machine id is
                // a hex digest.
                String body = "{\"key\":\"" + escapeJson(trimmed) + "\"," + "\"machineId\":\"" + getMachineId() + "\"," + "\"version\":\"3.57B\"}";
                HttpRequest req = HttpRequest.newBuilder(URI.create("https://licensing.example/app/api/activate")).timeout(Duration.ofSeconds(15L)).header("content-type", "application/json").header("user-agent", "Pipper/3.57B").POST(HttpRequest.BodyPublishers.ofString(body)).build();
                HttpResponse<String> resp = httpClient().send(req, HttpResponse.BodyHandlers.ofString());
                return handleActivationResponse(trimmed, resp);
            } catch (IOException | InterruptedException e) {
                return LicenseManager.ActivationResult.failure("network", "Could not reach license server: " + e.getMessage());
            }
        } else {
            return LicenseManager.ActivationResult.failure("empty", "License key is required.");
        }
    }

    /**
     * The key is read once before the thread starts, so the request uses that snapshot even if
     * currentKey changes meanwhile. The result is thrown away; only the side effects of
     * handleActivationResponse (state, cache, clearing) count.
     */
    private static void refreshAsync() {
        String key = (String) currentKey.get();
        if (key != null && !key.isBlank()) {
            Thread t = new Thread(() -> {
                try {
                    String body = "{\"key\":\"" + escapeJson(key) + "\"," + "\"machineId\":\"" + getMachineId() + "\"," + "\"version\":\"3.57B\"}";
                    HttpRequest req = HttpRequest.newBuilder(URI.create("https://licensing.example/app/api/refresh")).timeout(Duration.ofSeconds(15L)).header("content-type", "application/json").header("user-agent", "Pipper/3.57B").POST(HttpRequest.BodyPublishers.ofString(body)).build();
                    HttpResponse<String> resp = httpClient().send(req, HttpResponse.BodyHandlers.ofString());
                    handleActivationResponse(key, resp);
                } catch (Exception e) {
                    System.err.println("[Pipper] License refresh failed: " + e.getMessage());
                }

            }, "Pipper-License-Refresh");
            // A daemon thread, so a pending refresh never keeps the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Success needs HTTP 200, a "token" field, a valid signature and a matching machine, in that
     * order, and only then is any state changed. For other statuses the code comes from "error" or
     * falls back to "http_<status>". Example: a 503 with an empty body gives "http_503" and "HTTP
     * 503", which is not terminal, so the current token is kept.
     */
    private static LicenseManager.ActivationResult handleActivationResponse(String key, HttpResponse<String> resp) {
        int status = resp.statusCode();
        String body = resp.body() == null ? "" : (String) resp.body();
        if (status == 200) {
            String tokenStr = extractJsonString(body, "token");
            if (tokenStr == null) {
                return LicenseManager.ActivationResult.failure("bad_response", "Server returned no token.");
            } else {
                LicenseToken t = verifyToken(tokenStr);
                if (t == null) {
                    // This failure also covers a correctly signed payload that parse rejected,
                    // because verifyToken returns null in both cases.
                    return LicenseManager.ActivationResult.failure("bad_signature", "Token signature invalid.");
                } else if (!t.machineId.equals(getMachineId())) {
                    return LicenseManager.ActivationResult.failure("machine_mismatch", "Token bound to a different machine.");
                } else {
                    // The in-memory state is updated before the cache write, so a failed write
                    // (only logged) still leaves the license active for this run.
                    currentToken.set(t);
                    currentKey.set(key);
                    writeCache(key, tokenStr);
                    String msg = extractJsonString(body, "status");
                    String m = extractJsonString(body, "message");
                    return LicenseManager.ActivationResult.success(msg == null ? "activated" : msg, m == null ? "License activated." : m, t);
                }
            }
        } else {
            String err = extractJsonString(body, "error");
            String reason = extractJsonString(body, "message");
            if (err == null) {
                err = "http_" + status;
            }

            if (reason == null) {
                reason = "HTTP " + status;
            }

            if (isTerminalError(err)) {
                clearLicense();
            }

            return LicenseManager.ActivationResult.failure(err, reason);
        }
    }

    /**
     * A null code is treated as an empty string and so is never terminal.
     */
    private static boolean isTerminalError(String error) {
        String value = error == null ? "" : error;
        switch(value) {
            case "revoked":
            case "unknown_key":
            case "key_expired":
            case "flagged_hard":
                return true;
            default:
                return false;
        }
    }

    /**
     * Expects base64url(payload) + "." + base64url(signature). The signature is checked over the
     * ASCII bytes of the encoded payload, not over the decoded JSON. Any exception, such as bad
     * base64 or a JDK without Ed25519, is logged and turned into null.
     */
    private static LicenseToken verifyToken(String token) {
        try {
            // 46 is the character code of '.'.
            int dot = token.indexOf(46);
            if (dot < 0) {
                return null;
            } else {
                String payloadB64 = token.substring(0, dot);
                String sigB64 = token.substring(dot + 1);
                byte[] payloadBytes = payloadB64.getBytes(StandardCharsets.US_ASCII);
                byte[] sigBytes = base64UrlDecode(sigB64);
                Signature sig = Signature.getInstance("Ed25519");
                sig.initVerify(loadPublicKey());
                sig.update(payloadBytes);
                if (!sig.verify(sigBytes)) {
                    return null;
                } else {
                    String payloadJson = new String(base64UrlDecode(payloadB64), StandardCharsets.UTF_8);
                    return LicenseManager.LicenseToken.parse(payloadJson);
                }
            }
        } catch (Exception e) {
            System.err.println("[Pipper] Token verify failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Turns the embedded raw key into the X.509 form that KeyFactory accepts: 12 header bytes plus
     * 32 key bytes make 44. The result is cached after the first call; synchronized keeps
     * concurrent verifications from building it twice.
     */
    private static synchronized PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (publicKey != null) {
            return publicKey;
        } else {
            byte[] raw = base64UrlDecode("twDKQrbuJLNHxSgkLDe2vC31yHCmBcOLhC2YYhgpvTQ");
            byte[] encoded = new byte[44];
            // DER header of an X.509 SubjectPublicKeyInfo for a raw 32-byte Ed25519 key
            byte[] SPKI_ED25519_PREFIX = new byte[]{48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0};
            System.arraycopy(SPKI_ED25519_PREFIX, 0, encoded, 0, 12);
            // Needs at least 32 decoded bytes; anything shorter throws, and verifyToken's catch
            // turns that into null.
            System.arraycopy(raw, 0, encoded, 12, 32);
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            publicKey = kf.generatePublic(new X509EncodedKeySpec(encoded));
            return publicKey;
        }
    }

    /**
     * Replaces the whole file each time; on an I/O error only a log line is written.
     */
    private static void writeCache(String key, String token) {
        try {
            Files.createDirectories(licenseDir);
            String body = key + "\n" + token + "\n";
            Files.write(tokenFile, body.getBytes(StandardCharsets.UTF_8), new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING});
        } catch (IOException e) {
            System.err.println("[Pipper] License cache write failed: " + e.getMessage());
        }

    }

    /**
     * Keeping the key with a blank token line lets loadCache restore the key, so boot can try a
     * refresh. The empty token line then fails verifyToken because indexOf finds no dot. With no
     * key at all, the file is deleted instead.
     */
    private static void clearLicense() {
        currentToken.set(null);
        String key = (String) currentKey.get();

        try {
            if (key != null && !key.isBlank()) {
                Files.createDirectories(licenseDir);
                Files.write(tokenFile, (key + "\n\n").getBytes(StandardCharsets.UTF_8), new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING});
            } else {
                Files.deleteIfExists(tokenFile);
            }
        } catch (IOException e) {
            System.err.println("[Pipper] License cache clear failed: " + e.getMessage());
        }

    }

    /**
     * Accepts either \n or \r\n endings. The key is set before the token is checked, so a stale or
     * invalid token still leaves a key that boot can refresh. On a machine mismatch it returns
     * early with the key set and no token.
     */
    private static void loadCache() {
        if (Files.isReadable(tokenFile)) {
            try {
                String body = new String(Files.readAllBytes(tokenFile), StandardCharsets.UTF_8);
                String[] lines = body.split("\\r?\\n", 3);
                if (lines.length >= 2) {
                    String key = lines[0].trim();
                    String token = lines[1].trim();
                    if (!key.isEmpty()) {
                        currentKey.set(key);
                    }

                    LicenseToken t = verifyToken(token);
                    if (t != null) {
                        if (!t.machineId.equals(getMachineId())) {
                            return;
                        }

                        currentToken.set(t);
                        // Sets the key again from the same file line, so key and token end up as
                        // one pair.
                        currentKey.set(key);
                    }

                }
            } catch (Exception e) {
                System.err.println("[Pipper] License cache read failed: " + e.getMessage());
            }

        }
    }

    /**
     * The result is cached in memory for the life of the process. A registry GUID, when present,
     * always wins and is hashed with the salt. Without it, a saved machine.id is returned as it
     * stands, since it already holds a digest. Only as a last resort are OS name, arch, user name
     * and home hashed. The salt literal here matches machineSalt.
     */
    static synchronized String getMachineId() {
        if (machineIdCache != null) {
            return machineIdCache;
        } else {
            Path idFile = licenseDir.resolve("machine.id");
            String persisted = null;

            try {
                if (Files.isReadable(idFile)) {
                    String s = (new String(Files.readAllBytes(idFile), StandardCharsets.UTF_8)).trim();
                    if (!s.isEmpty()) {
                        persisted = s;
                    }
                }
            } catch (Exception e) {
            }

            String guid = readMachineGuid();
            String input;
            if (guid != null && !guid.isBlank()) {
                input = guid;
            } else {
                if (persisted != null) {
                    machineIdCache = persisted;
                    return machineIdCache;
                }

                input = System.getProperty("os.name") + "|" + System.getProperty("os.arch") + "|" + System.getProperty("user.name") + "|" + System.getProperty("user.home");
            }

            machineIdCache = sha256Hex(input + "pipper-machine-v1");
            // When persisted is null the comparison is false, so the first run always writes
            // machine.id. Write errors are ignored and the in-memory id is still returned.
            if (!machineIdCache.equals(persisted)) {
                try {
                    Files.createDirectories(licenseDir);
                    Files.write(idFile, machineIdCache.getBytes(StandardCharsets.UTF_8), new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING});
                } catch (Exception e) {
                }
            }

            return machineIdCache;
        }
    }

    // Reads the Windows MachineGuid from the registry; null when unavailable
    private static String readMachineGuid() {
        try {
            Process p = (new ProcessBuilder(new String[]{"reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"})).redirectErrorStream(true).start();

            // Returns the text after the first "REG_SZ" marker, matched case-insensitively. Where
            // the reg command does not exist, start() throws IOException and the method returns
            // null.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while((line = r.readLine()) != null) {
                    String lower = line.toLowerCase();
                    int idx = lower.indexOf("reg_sz");
                    if (idx >= 0) {
                        return line.substring(idx + "reg_sz".length()).trim();
                    }
                }
            }

            p.waitFor();
        } catch (IOException | InterruptedException e) {
        }
        return null;
    }

    /**
     * Always 64 lowercase hex characters. String.format prints each byte, negative ones too, as
     * exactly two hex digits.
     */
    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);

            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * One lazily created client, shared by activate and the refresh thread. It follows redirects
     * except from HTTPS to HTTP and has a 10 s connect timeout.
     */
    private static synchronized HttpClient httpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10L)).followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
        }

        return httpClient;
    }

    private static byte[] base64UrlDecode(String s) {
        // Uses the URL-safe alphabet ('-' and '_'), accepts input with or without '=' padding, and
        // throws IllegalArgumentException on other characters.
        return Base64.getUrlDecoder().decode(s);
    }

    private static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A minimal scanner: it finds the first "field" marker, the next colon, then the next quote,
     * and reads up to an unescaped quote. An escaped character is kept as it is written, so \n
     * comes out as 'n'. A missing marker or closing quote gives null. Example: {"status":"ok"}
     * gives "ok".
     */
    private static String extractJsonString(String json, String field) {
        if (json == null) {
            return null;
        } else {
            String marker = "\"" + field + "\"";
            int keyPos = json.indexOf(marker);
            if (keyPos < 0) {
                return null;
            } else {
                int colon = json.indexOf(58, keyPos + marker.length());
                if (colon < 0) {
                    return null;
                } else {
                    int openQuote = json.indexOf(34, colon + 1);
                    if (openQuote < 0) {
                        return null;
                    } else {
                        StringBuilder sb = new StringBuilder();
                        boolean esc = false;

                        for(int i = openQuote + 1; i < json.length(); ++i) {
                            char c = json.charAt(i);
                            if (esc) {
                                sb.append(c);
                                esc = false;
                            } else if (c == '\\') {
                                esc = true;
                            } else {
                                if (c == '"') {
                                    return sb.toString();
                                }

                                sb.append(c);
                            }
                        }

                        return null;
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the field is missing or unreadable; parse treats 0 as "no expiry". Only
     * digits and '-' are read, so "exp": 12.5 yields 12.
     */
    private static long extractJsonLong(String json, String field) {
        if (json == null) {
            return 0L;
        } else {
            String marker = "\"" + field + "\"";
            int keyPos = json.indexOf(marker);
            if (keyPos < 0) {
                return 0L;
            } else {
                int colon = json.indexOf(58, keyPos + marker.length());
                if (colon < 0) {
                    return 0L;
                } else {
                    int i;
                    for(i = colon + 1; i < json.length() && Character.isWhitespace(json.charAt(i)); ++i) {
                    }

                    int start = i;

                    while(i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-')) {
                        ++i;
                    }

                    if (start == i) {
                        return 0L;
                    } else {
                        try {
                            return Long.parseLong(json.substring(start, i));
                        } catch (NumberFormatException e) {
                            return 0L;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the first bracketed list after the field name and splits it on commas. Only elements
     * wrapped in double quotes are kept, with the quotes removed. Example: ["warn","x"] gives
     * [warn, x], and [] gives an empty list.
     */
    private static List<String> extractJsonStringList(String json, String field) {
        List<String> out = new ArrayList();
        if (json == null) {
            return out;
        } else {
            String marker = "\"" + field + "\"";
            int keyPos = json.indexOf(marker);
            if (keyPos < 0) {
                return out;
            } else {
                int open = json.indexOf(91, keyPos);
                if (open < 0) {
                    return out;
                } else {
                    int close = json.indexOf(93, open);
                    if (close < 0) {
                        return out;
                    } else {
                        String inner = json.substring(open + 1, close);
                        String[] parts = inner.split(",");

                        for (String p : parts) {
                            String s = p.trim();
                            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                                out.add(s.substring(1, s.length() - 1));
                            }
                        }

                        return out;
                    }
                }
            }
        }
    }

    /**
     * From one day up it shows days and hours, below that hours and minutes; seconds are dropped.
     * Example: 90061000 ms gives s = 90061, d = 1, h = 1, so "1d 1h".
     */
    private static String formatDuration(long ms) {
        long s = ms / 1000L;
        long d = s / 86400L;
        long h = s % 86400L / 3600L;
        if (d >= 1L) {
            return d + "d " + h + "h";
        } else {
            long m = s % 3600L / 60L;
            return h + "h " + m + "m";
        }
    }

    /**
     * The fields come from the signed payload. expiresAt is compared with
     * System.currentTimeMillis, so callers treat it as epoch milliseconds.
     */
    static final class LicenseToken {
        final String key;
        final String machineId;
        final long issuedAt;
        final long expiresAt;
        final List<String> flags;
        final String tier;

        LicenseToken(String key, String machineId, long issuedAt, long expiresAt, List<String> flags, String tier) {
            this.key = key;
            this.machineId = machineId;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.flags = flags;
            this.tier = tier;
        }

        /**
         * Returns null unless key, machineId and a non-zero exp are all present. A blank tier
         * becomes "proplus", and every tier is lower-cased.
         */
        static LicenseManager.LicenseToken parse(String json) {
            String key = LicenseManager.extractJsonString(json, "key");
            String machineId = LicenseManager.extractJsonString(json, "machineId");
            long iat = LicenseManager.extractJsonLong(json, "iat");
            long exp = LicenseManager.extractJsonLong(json, "exp");
            if (key != null && machineId != null && exp != 0L) {
                List<String> flags = LicenseManager.extractJsonStringList(json, "flags");
                String tier = LicenseManager.extractJsonString(json, "tier");
                if (tier == null || tier.isEmpty()) {
                    tier = "proplus";
                }

                return new LicenseManager.LicenseToken(key, machineId, iat, exp, flags, tier.toLowerCase());
            } else {
                return null;
            }
        }
    }

    /**
     * status holds the server's status or error code, or a local code such as "network". token is
     * set only on success.
     */
    public static final class ActivationResult {
        public final boolean ok;
        public final String status;
        public final String message;
        public final LicenseManager.LicenseToken token;

        private ActivationResult(boolean ok, String status, String message, LicenseManager.LicenseToken token) {
            this.ok = ok;
            this.status = status;
            this.message = message;
            this.token = token;
        }

        static LicenseManager.ActivationResult success(String status, String message, LicenseManager.LicenseToken token) {
            return new LicenseManager.ActivationResult(true, status, message, token);
        }

        static LicenseManager.ActivationResult failure(String status, String message) {
            return new LicenseManager.ActivationResult(false, status, message, (LicenseManager.LicenseToken)null);
        }
    }
}
