package com.calnera.bookmap.pipper.export;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 over a sequence of typed values. Each value is fed with a type tag and its length, so
 * no two different sequences feed the same bytes. The byte count fed is the size a wrapped payload
 * carries.
 */
public final class HashBuilder {
    private final MessageDigest digest;
    private long bytes;
    private String hash;

    private HashBuilder(MessageDigest digest) {
        this.digest = digest;
    }

    public static HashBuilder create() {
        try {
            return new HashBuilder(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public HashBuilder add(String value) {
        return value == null ? feed('n', new byte[0]) : feed('s', value.getBytes(StandardCharsets.UTF_8));
    }

    public HashBuilder add(int value) {
        return feed('i', Integer.toString(value).getBytes(StandardCharsets.US_ASCII));
    }

    /** Completes the hash; no value can be added afterwards. Returns it as lower-case hex. */
    public String finish() {
        if (hash == null) hash = HexFormat.of().formatHex(digest.digest());
        return hash;
    }

    /** The payload paired with the byte count hashed; only after {@link #finish()}. */
    public <T> DetachedPayload<T> wrap(T payload) {
        if (hash == null) throw new IllegalStateException("Hash is not finished");
        return new DetachedPayload<>(payload, bytes);
    }

    private HashBuilder feed(char type, byte[] value) {
        if (hash != null) throw new IllegalStateException("Hash is already finished");
        digest.update((byte) type);
        digest.update(Integer.toString(value.length).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) ':');
        digest.update(value);
        bytes += value.length;
        return this;
    }
}
