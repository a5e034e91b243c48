/*
 * Wraps an export payload with a caller-supplied byte count and exposes both through
 * JournalExporter.Payload; the constructor rejects a null payload or a count that is negative or
 * above the cap.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.journal.JournalExporter;

/** Export payload paired with its byte size, which is capped at 256 KiB. */
public final class DetachedPayload<T> implements JournalExporter.Payload {
    private final T payload;
    private final long byteCount;

    public DetachedPayload(final T payload, final long byteCount) {
        if (payload == null || byteCount < 0L || byteCount > 262_144L)
            throw new IllegalArgumentException("Invalid detached export payload");
        this.payload = payload;
        this.byteCount = byteCount;
    }

    @Override public T content() { return payload; }
    @Override public long size() { return byteCount; }
}
