package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.fees.overrides.FeeBook;

/**
 * Export-time context that the host's export factory builds once per export and hands back to
 * its own row, day and record factories. The exporter itself reads only the fee-override book.
 */
public interface Journal {

    /** The fee-override book captured with the export; also resolves fee profiles. */
    FeeBook feeBook();
}
