/*
 * Decides which feature tier the app runs at, from a signed token cached on disk and renewed from
 * a license server. boot reads the cache file, checks the token's Ed25519 signature and machine
 * id, and starts one daemon refresh when a key is stored; activate runs the same exchange
 * synchronously for a key the user enters. Both network paths pass the reply to
 * handleActivationResponse, which stores a verified token in memory and on disk, or drops it on a
 * revoked-type error. getTier and the helpers built on it read only the in-memory token and
 * re-check grace window and machine id on every call. All state is static; machine id, public key
 * and HTTP client are built lazily under the class lock.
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

/**
 * License/activation manager for Pipper.
 *
 * On startup, checks for a cached token at ~/.pipper/license.token. If present,
 * verifies its Ed25519 signature and machine binding, then applies the cached
 * tier until 72 hours past the token's expiry even if offline. If no valid
 * cached token is present, the app starts in Free tier.
 *
 * When activate(key) is called, it POSTs to the license server, verifies
 * the returned token and caches license key + signed token. At boot, a cached
 * key triggers a single refresh request on a daemon thread.
 */
public final class LicenseManager {

    // ============ CONFIG ============
    private static final String ACTIVATE_URL   = "https://license-server.example/api/activate";
    /**
     * Refresh sends the same JSON body as activation to a separate endpoint, and its reply goes
     * through the same response handler.
     */
    private static final String REFRESH_URL   = "https://license-server.example/api/refresh";

    // Ed25519 public key (32 raw bytes, base64url-encoded).
    private static final String PUBLIC_KEY_B64 =
            "twDKQrbuJLNHxSgkLDe2vC31yHCmBcOLhC2YYhgpvTQ";


    // Machine-id salt (changing it changes every machine id, so cached tokens no longer match).
    private static final String MACHINE_SALT = "pipper-machine-v1";

    // Grace window: how long to treat a cached token as valid after its expiry.
    private static final long GRACE_MS = 72L * 60 * 60 * 1000L; // 72h
    // ============ END CONFIG ============

    // ---- filesystem layout ----
    private static final Path HOME_DIR   = Paths.get(System.getProperty("user.home"), ".pipper");
    /**
     * The cache file holds two lines, the license key and then the signed token; an empty second
     * line means a key with no usable token.
     */
    private static final Path TOKEN_FILE = HOME_DIR.resolve("license.token");

    // ---- runtime state ----
    private static final AtomicReference<LicenseToken> cachedToken = new AtomicReference<>();
    /**
     * Both references may be written by the daemon refresh thread and read from any caller thread
     * without taking the class lock.
     */
    private static final AtomicReference<String> cachedKey = new AtomicReference<>();
    /**
     * Set before the cache is loaded, so a second boot call returns at once even if the first one
     * failed.
     */
    private static volatile boolean booted = false;
    /**
     * These lazily filled values are touched only inside synchronized static methods, so the class
     * lock guards them.
     */
    private static String machineId;
    private static boolean networkDisabled;
    private static PublicKey publicKey;
    private static HttpClient httpClient;

    private LicenseManager() {}

    /** Call once at boot. Loads cache and kicks off background refresh thread. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        try {
            loadCache();
            String keyVal = cachedKey.get();
            // A key whose cached token failed verification or has expired still triggers the
            // refresh, which is how it can get a fresh token at startup.
            if (keyVal != null && !keyVal.isBlank()) {
                startBackgroundRefresh();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so startup continues, at worst in Free tier.
            System.err.println("[Pipper] License boot warning: " + e.getMessage());
        }
    }

    /** True if we have a valid token for this machine within the grace window. */
    private static boolean isCachedTokenValid() {
        // Example: a token expiring at t=0 stays valid through t=259,200,000 ms, since the test
        // below is strictly greater than expiry plus grace.
        LicenseToken tok = cachedToken.get();
        if (tok == null) return false;
        long now = System.currentTimeMillis();
        if (now > tok.expiresAt + GRACE_MS) return false;  // past grace — treat as free in-memory (keep file for next boot)
        if (!tok.machineId.equals(getMachineId())) return false;  // machine mismatch — treat as free
        return true;
    }

    /** Returns the token's tier (e.g. "pro", "proplus"), or "free". */
    public static String getTier() {
        // A token past grace or bound to another machine stays cached but reports free here.
        if (!isCachedTokenValid()) return "free";
        LicenseToken tok = cachedToken.get();
        // Tokens without a tier claim are treated as Pro+.
        return tok.tier != null && !tok.tier.isEmpty() ? tok.tier : "proplus";
    }

    /** Convenience: true for any paid tier (Pro or Pro+). */
    public static boolean hasProAccess() {
        // Any other tier string, including one this code does not recognise, gives false.
        String t = getTier();
        return "pro".equals(t) || "proplus".equals(t);
    }

    /** Alias for hasProAccess. */
    public static boolean isPro() { return hasProAccess(); }

    /** Human-readable license status string. */
    public static String getStatusMessage() {
        // Reads the stored token directly and chooses the message from msLeft = expiresAt - now;
        // only the Active line asks getTier for a label.
        LicenseToken tok = cachedToken.get();
        if (tok == null) {
            return "Not activated — Free tier (projection HUD, up to 2 contracts).";
        }
        long now = System.currentTimeMillis();
        long msLeft = tok.expiresAt - now;
        // Example: expiry 5 hours ago gives msLeft = -18,000,000, inside the grace window, so the
        // text reads 5h 0m ago.
        if (msLeft < 0 && msLeft > -GRACE_MS) {
            return "Token expired " + formatDuration(-msLeft) + " ago (in grace, refreshing)";
        }
        if (msLeft < 0) {
            // Reached once msLeft is at or below -GRACE_MS.
            return "Expired " + formatDuration(-msLeft) + " ago — please re-activate.";
        }
        // flags is never null, because LicenseToken.parse always supplies a list, possibly empty.
        String flagSuffix = tok.flags.contains("warn") ? "  ⚠ flagged for review" : "";
        return "Active (" + tierLabel(getTier()) + ") — refreshes in " + formatDuration(msLeft) + flagSuffix;
    }

    /** Human-readable tier name. */
    public static String tierLabel(String tier) {
        // null maps to the empty string so the switch cannot throw, and then falls to Free like
        // any unknown tier.
        switch (tier == null ? "" : tier) {
            case "pro":     return "Pro";
            case "proplus": return "Pro+";
            default:        return "Free";
        }
    }

    // ============ ACTIVATION ============

    /**
     * Validate the key against the license server. Returns an outcome class.
     * Blocking call — runs the HTTP request synchronously on the caller's thread.
     */
    public static ActivationResult activate(String key) {
        if (key == null || key.isBlank()) {
            return ActivationResult.failure("empty", "License key is required.");
        }
        // The key is trimmed and upper-cased before sending, and this normalised form is what gets
        // cached on success.
        String norm = key.trim().toUpperCase();
        try {
            // The body carries the normalised key, this machine's id and the client version
            // string.
            String body = "{\"key\":\"" + escapeJson(norm) + "\","
                        + "\"machineId\":\"" + getMachineId() + "\","
                        + "\"version\":\"3.592B\"}";
            HttpRequest req = HttpRequest.newBuilder(URI.create(ACTIVATE_URL))
                    .timeout(Duration.ofSeconds(15))
                    .header("content-type", "application/json")
                    .header("user-agent", "Pipper/3.592B")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            // Uses getHttpClient directly, so activation still sends after disableNetwork,
            // building a new client.
            HttpResponse<String> resp = getHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            return handleActivationResponse(norm, resp);
        } catch (IOException | InterruptedException e) {
            // Only transport failures land here; every HTTP status, including errors, is
            // interpreted by handleActivationResponse.
            return ActivationResult.failure("network", "Could not reach license server: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    // ============ BACKGROUND REFRESH ============

    private static void startBackgroundRefresh() {
        // The thread works with this snapshot of the key even if cachedKey changes later.
        final String key = cachedKey.get();
        if (key == null || key.isBlank()) return;
        Thread t = new Thread(() -> {
            try {
                String body = "{\"key\":\"" + escapeJson(key) + "\","
                            + "\"machineId\":\"" + getMachineId() + "\","
                            + "\"version\":\"3.592B\"}";
                // The body is built before this check, so after disableNetwork the thread exits
                // with no request and no log line.
                HttpClient client = getHttpClientIfEnabled();
                if (client == null) return;
                HttpRequest req = HttpRequest.newBuilder(URI.create(REFRESH_URL))
                        .timeout(Duration.ofSeconds(15))
                        .header("content-type", "application/json")
                        .header("user-agent", "Pipper/3.592B")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // The returned result is discarded; the refresh has effect only through the
                // handler's updates to memory and the cache file.
                handleActivationResponse(key, resp);
            } catch (Exception e) {
                System.err.println("[Pipper] License refresh failed: " + e.getMessage());
            }
        }, "Pipper-License-Refresh");
        // Daemon, so a slow request never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // ============ HTTP RESPONSE HANDLING ============

    private static ActivationResult handleActivationResponse(String key, HttpResponse<String> resp) {
        final int code = resp.statusCode();
        final String body = resp.body() == null ? "" : resp.body();
        // Only status 200 counts as success; any other code, including other 2xx, goes to the
        // error branch.
        if (code == 200) {
            String token = extractJsonString(body, "token");
            if (token == null) {
                return ActivationResult.failure("bad_response", "Server returned no token.");
            }
            // A 200 whose token fails verification or is bound to another machine leaves the
            // previous token and file untouched.
            LicenseToken tok = verifyToken(token);
            if (tok == null) {
                return ActivationResult.failure("bad_signature", "Token signature invalid.");
            }
            if (!tok.machineId.equals(getMachineId())) {
                return ActivationResult.failure("machine_mismatch", "Token bound to a different machine.");
            }
            // Memory is updated before the file write, so if the write fails this session stays
            // activated but nothing survives a restart.
            cachedToken.set(tok);
            cachedKey.set(key);
            saveLicenseCache(key, token);
            String status = extractJsonString(body, "status");
            String message = extractJsonString(body, "message");
            return ActivationResult.success(status == null ? "activated" : status,
                                            message == null ? "License activated." : message,
                                            tok);
        }
        // non-200: pull structured error codes from body if present
        String errCode = extractJsonString(body, "error");
        String errMsg  = extractJsonString(body, "message");
        // Example: a 503 with no error fields gives code http_503 and message HTTP 503.
        if (errCode == null) errCode = "http_" + code;
        if (errMsg  == null) errMsg  = "HTTP " + code;
        // Special: revoked / unknown keys → drop the cached token
        if (isRevokedError(errCode)) {
            clearToken();
        }
        // Any error code outside the revoked set keeps the current token, so it still counts until
        // its grace window ends.
        return ActivationResult.failure(errCode, errMsg);
    }

    /**
     * Error codes that drop the token; null is mapped to the empty string and yields false.
     */
    private static boolean isRevokedError(String code) {
        switch (code == null ? "" : code) {
            case "revoked":
            case "unknown_key":
            case "key_expired":
            case "flagged_hard":
                return true;
            default:
                return false;
        }
    }

    // ============ TOKEN VERIFICATION ============

    /** Token format: base64url(payloadJson).base64url(ed25519sig). Returns parsed or null. */
    private static LicenseToken verifyToken(String signed) {
        try {
            // Splits at the first dot; a string without one, such as the empty token line, gives
            // null.
            int sep = signed.indexOf('.');
            if (sep < 0) return null;
            String payloadB64  = signed.substring(0, sep);
            String sigB64      = signed.substring(sep + 1);
            byte[] sigBytes     = decodeBase64(sigB64);
            // The signature covers the base64url payload text as ASCII, not the decoded JSON, so
            // it is checked before the payload is decoded.
            byte[] payloadASCII = payloadB64.getBytes(StandardCharsets.US_ASCII);

            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(getPublicKey());
            verifier.update(payloadASCII);
            if (!verifier.verify(sigBytes)) return null;

            String json = new String(decodeBase64(payloadB64), StandardCharsets.UTF_8);
            return LicenseToken.parse(json);
        } catch (Exception e) {
            // Bad base64, a missing Ed25519 provider or a bad key all end here as null, which
            // callers treat like an invalid signature.
            System.err.println("[Pipper] Token verify failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the key once and keeps it under the class lock; the decoded value must hold at least
     * 32 bytes, otherwise arraycopy throws and verifyToken returns null.
     */
    private static synchronized PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (publicKey != null) return publicKey;
        byte[] decoded = decodeBase64(PUBLIC_KEY_B64);
        // Raw Ed25519 public key is 32 bytes; wrap in SPKI DER prefix for X509EncodedKeySpec.
        // SPKI prefix for Ed25519: 30 2A 30 05 06 03 2B 65 70 03 21 00
        byte[] spki = new byte[44];
        byte[] prefix = new byte[] {0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00};
        System.arraycopy(prefix, 0, spki, 0, prefix.length);
        System.arraycopy(decoded, 0, spki, prefix.length, 32);
        KeyFactory kf = KeyFactory.getInstance("Ed25519");
        publicKey = kf.generatePublic(new X509EncodedKeySpec(spki));
        return publicKey;
    }

    // ============ CACHE I/O ============

    private static void saveLicenseCache(String key, String token) {
        // Overwrites the whole file with the key and token lines; write errors are only logged.
        try {
            Files.createDirectories(HOME_DIR);
            String content = key + "\n" + token + "\n";
            Files.write(TOKEN_FILE, content.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            System.err.println("[Pipper] License cache write failed: " + e.getMessage());
        }
    }

    /**
     * Keeps the key with an empty token line so the next boot still starts a refresh, and deletes
     * the file when there is no key. Example: key ABC is written as ABC, newline, newline, which
     * loadCache reads as key ABC and an empty token.
     */
    private static void clearToken() {
        cachedToken.set(null);
        String savedKey = cachedKey.get();
        try {
            if (savedKey != null && !savedKey.isBlank()) {
                Files.createDirectories(HOME_DIR);
                Files.write(TOKEN_FILE, (savedKey + "\n\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } else {
                Files.deleteIfExists(TOKEN_FILE);
            }
        } catch (IOException e) {
            System.err.println("[Pipper] License cache clear failed: " + e.getMessage());
        }
    }

    /**
     * Split limit 3 leaves any text after the second line in an ignored third element; a file with
     * no line break, holding only a key, loads nothing.
     */
    private static void loadCache() {
        if (!Files.isReadable(TOKEN_FILE)) return;
        try {
            byte[] raw = Files.readAllBytes(TOKEN_FILE);
            String content = new String(raw, StandardCharsets.UTF_8);
            String[] lines = content.split("\\r?\\n", 3);
            if (lines.length < 2) return;
            String key = lines[0].trim();
            String tok = lines[1].trim();
            // The key is stored before verification so boot can still refresh when the token is
            // bad.
            if (!key.isEmpty()) cachedKey.set(key);
            LicenseToken parsed = verifyToken(tok);
            if (parsed == null) return;  // corrupted/tampered cache — silently treat as free tier
            if (!parsed.machineId.equals(getMachineId())) return;  // machine mismatch — treat as free
            cachedToken.set(parsed);
            // Stores the file's key again; if that line was empty, the empty key is kept and
            // boot's blank check skips the refresh.
            cachedKey.set(key);
        } catch (Exception e) {
            System.err.println("[Pipper] License cache read failed: " + e.getMessage());
        }
    }

    // ============ MACHINE ID (Windows MachineGuid + salt) ============

    static synchronized String getMachineId() {
        // Computed once per process and reused by every token check.
        if (machineId != null) return machineId;

        // 1) Pinned id from a previous run
        Path pin = HOME_DIR.resolve("machine.id");
        String pinned = null;
        try {
            if (Files.isReadable(pin)) {
                String s = new String(Files.readAllBytes(pin), StandardCharsets.UTF_8).trim();
                if (!s.isEmpty()) pinned = s;
            }
        } catch (Exception ignored) {}

        // 2) Live machine info (MachineGuid on Windows; composite on other OS)
        String raw = readMachineGuid();
        // The pin is used only when the live read gives nothing; a live value is always preferred
        // and overwrites the pin.
        if (raw == null || raw.isBlank()) {
            if (pinned != null) {
                machineId = pinned;
                return machineId;
            }
            // Used when there is neither a live value nor a pin: OS name, architecture, user name
            // and home directory joined with a bar.
            raw = System.getProperty("os.name") + "|" + System.getProperty("os.arch") + "|"
                    + System.getProperty("user.name") + "|" + System.getProperty("user.home");
        }

        // 3) compute from current info, write-back/refresh pin so future boots
        //    produce the same ID even if the live read fails
        machineId = sha256Hex(raw + MACHINE_SALT);
        // The result is 64 lowercase hex characters, which a token's machineId must match exactly;
        // the pin file is rewritten only when it differs.
        if (!machineId.equals(pinned)) {
            try {
                Files.createDirectories(HOME_DIR);
                Files.write(pin, machineId.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (Exception ignored) {}
        }
        return machineId;
    }

    /**
     * Runs the Windows reg command and returns the text after the first REG_SZ marker, matched
     * case-insensitively; if the command cannot start, the IOException leads to null.
     */
    private static String readMachineGuid() {
        try {
            Process p = new ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int idx = line.toLowerCase().indexOf("reg_sz");
                    if (idx >= 0) return line.substring(idx + "reg_sz".length()).trim();
                }
            }
            // Reached only when no line contains REG_SZ, after which the method returns null.
            p.waitFor();
        } catch (IOException | InterruptedException ignored) {}
        return null;
    }

    /**
     * %02x on a byte gives two hex digits, adding 256 to negative values, so 32 digest bytes
     * become 64 characters.
     */
    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    // ============ HTTP CLIENT ============

    private static synchronized HttpClient getHttpClient() {
        // Built once with a 10 s connect timeout; each request adds its own 15 s overall timeout.
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
        }
        return httpClient;
    }

    private static synchronized HttpClient getHttpClientIfEnabled() {
        // Only the background refresh goes through this check.
        return networkDisabled ? null : getHttpClient();
    }

    /**
     * Sets the flag and drops the client; a later getHttpClient call would create a new one.
     */
    static synchronized void disableNetwork() {
        networkDisabled = true;
        httpClient = null;
    }

    // ============ UTILITIES ============

    private static byte[] decodeBase64(String s) {
        // URL-safe alphabet with optional padding; invalid characters throw
        // IllegalArgumentException, which verifyToken catches.
        return Base64.getUrlDecoder().decode(s);
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled first, since escaping quotes first would double the backslashes
        // just added. Example: a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Minimal targeted JSON string extraction (no external JSON lib).
    private static String extractJsonString(String json, String key) {
        // Finds the first quoted key, then the first string value after its colon. Example:
        // {"status":"ok"} gives ok, and a value with no closing quote gives null.
        if (json == null) return null;
        String kq = "\"" + key + "\"";
        int k = json.indexOf(kq);
        if (k < 0) return null;
        int colon = json.indexOf(':', k + kq.length());
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        // walk to end honoring backslash escapes
        StringBuilder sb = new StringBuilder();
        boolean esc = false;
        int i = q1 + 1;
        while (i < json.length()) {
            char c = json.charAt(i);
            // An escape keeps the next character literally, so backslash-quote gives a quote and
            // backslash-n gives the letter n.
            if (esc) { sb.append(c); esc = false; }
            else if (c == '\\') { esc = true; }
            else if (c == '"') return sb.toString();
            else sb.append(c);
            i++;
        }
        return null;
    }

    /**
     * Reads digits and minus signs after the colon; missing, empty or unparseable values give 0,
     * which parse treats as no exp. Example: "exp": 42 gives 42.
     */
    private static long extractJsonLong(String json, String key) {
        if (json == null) return 0L;
        String kq = "\"" + key + "\"";
        int k = json.indexOf(kq);
        if (k < 0) return 0L;
        int colon = json.indexOf(':', k + kq.length());
        if (colon < 0) return 0L;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        int start = i;
        while (i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-')) i++;
        if (start == i) return 0L;
        try { return Long.parseLong(json.substring(start, i)); } catch (NumberFormatException e) { return 0L; }
    }

    /**
     * Takes the text between the first [ after the key and the next ], splits it on commas and
     * keeps quoted items without unescaping them. Example: ["warn", 3] gives [warn].
     */
    private static List<String> extractJsonStringList(String json, String key) {
        List<String> out = new ArrayList<>();
        if (json == null) return out;
        String kq = "\"" + key + "\"";
        int k = json.indexOf(kq);
        if (k < 0) return out;
        int lb = json.indexOf('[', k);
        if (lb < 0) return out;
        int rb = json.indexOf(']', lb);
        if (rb < 0) return out;
        String body = json.substring(lb + 1, rb);
        String[] parts = body.split(",");
        for (String p : parts) {
            p = p.trim();
            if (p.length() < 2 || !p.startsWith("\"") || !p.endsWith("\"")) continue;
            out.add(p.substring(1, p.length() - 1));
        }
        return out;
    }

    /**
     * Days and hours from one day up, otherwise hours and minutes. Example: 90,000,000 ms is
     * 90,000 s, giving 1d 1h; 18,000,000 ms gives 5h 0m.
     */
    private static String formatDuration(long ms) {
        long sec = ms / 1000;
        long d = sec / 86400;
        long h = (sec % 86400) / 3600;
        if (d >= 1) return d + "d " + h + "h";
        long m = (sec % 3600) / 60;
        return h + "h " + m + "m";
    }

    // ============ INNER TYPES ============

    /** Parsed token payload. */
    static final class LicenseToken {
        final String key;
        /**
         * Compared with getMachineId when the cache loads, on each server reply and on every tier
         * check.
         */
        final String machineId;
        final long   issuedAt;    // epoch milliseconds
        final long   expiresAt;   // epoch milliseconds
        /**
         * Never null after parse; getStatusMessage looks for warn in it.
         */
        final List<String> flags;
        final String tier;        // lowercase tier name, e.g. "pro" | "proplus"

        LicenseToken(String key, String machineId, long issuedAt, long expiresAt, List<String> flags, String tier) {
            this.key = key;
            this.machineId = machineId;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.flags = flags;
            this.tier = tier;
        }

        /**
         * Returns null without key, machineId or a non-zero exp, while a missing iat just stays 0.
         * Tier is lower-cased, so PRO and pro both mean Pro.
         */
        static LicenseToken parse(String json) {
            String key = extractJsonString(json, "key");
            String machineId = extractJsonString(json, "machineId");
            long   iat = extractJsonLong(json, "iat");
            long   exp = extractJsonLong(json, "exp");
            if (key == null || machineId == null || exp == 0L) return null;
            List<String> flags = extractJsonStringList(json, "flags");
            String tier = extractJsonString(json, "tier");
            if (tier == null || tier.isEmpty()) tier = "proplus";  // tokens without a tier claim
            tier = tier.toLowerCase();
            return new LicenseToken(key, machineId, iat, exp, flags, tier);
        }
    }

    /** Activation outcome returned to callers. */
    public static final class ActivationResult {
        /**
         * Decides which of status's two meanings applies.
         */
        public final boolean ok;
        public final String  status;    // server status on success, error code on failure
        public final String  message;
        public final LicenseToken token; // nullable

        private ActivationResult(boolean ok, String status, String message, LicenseToken token) {
            this.ok = ok;
            this.status = status;
            this.message = message;
            this.token = token;
        }

        static ActivationResult success(String status, String message, LicenseToken tok) {
            return new ActivationResult(true, status, message, tok);
        }

        /**
         * Failures never carry a token.
         */
        static ActivationResult failure(String code, String message) {
            return new ActivationResult(false, code, message, null);
        }
    }
}
