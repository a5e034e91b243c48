package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.missed.FeedSource;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.MissedTradeJson;

/** The canonical wire form + paired identity of a captured miss. */
public final class MissFingerprints {

    private MissFingerprints() {
    }

    /** The canonical wire form, with the journal fields added before the
     * closing brace. */
    public static String formatMiss(MissedTradeJson codec, MissedTrade miss) {
        // Splice the journal fields in before the closing brace.
        String base = codec.toJson(miss);
        // This relies on toJson ending with the object's closing brace. An empty string throws
        // StringIndexOutOfBoundsException.
        String tagged = base.substring(0, base.length() - 1)
                + JournalKeys.journalJsonFields(miss.ts, FeedSource.sourceOf(miss))
                + "}";
        return tagged;
    }

    /**
     * A copy of the miss carried together with a hash of the field values
     * it holds, so the hashed values and the copy come from one read.
     */
    public static DetachedPayload<MissedTrade> fingerprint(MissedTrade miss) {
        // A null miss is refused before any hashing.
        if (miss == null) throw new IllegalArgumentException("Missing export miss");
        // Hash every field, the reasons with their count first.
        HashBuilder h = HashBuilder.create();
        h.add(miss.missId);
        h.add(miss.instrument);
        h.add(miss.symbol);
        h.add(miss.symbolRoot);
        h.add(miss.direction);
        h.add(miss.note);
        h.add(miss.environment);
        h.add(miss.context);
        h.add(miss.bucket);
        h.add(miss.setup);
        if (miss.reasons != null) {
            // The count goes first, so a list of [a, b] hashes as 2, a, b. A null list adds
            // nothing, while an empty list adds 0.
            h.add(miss.reasons.size());
            for (String r : miss.reasons) h.add(r);
        }
        if (miss.plan != null) {
            // The key and the fingerprint of each attached object are hashed only when that object
            // is present.
            h.add(miss.plan.key);
            h.add(miss.plan.fingerprint());
        }
        if (miss.watch != null) {
            h.add(miss.watch.key);
            h.add(miss.watch.fingerprint());
        }
        h.finish();
        // Copy the miss so the returned payload is what was hashed.
        MissedTrade detached = new MissedTrade();
        detached.copyFrom(miss);
        return h.wrap(detached);
    }
}
