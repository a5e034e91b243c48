package com.calnera.bookmap.pipper.fees;

/**
 * TradeFee.isResolved treats RESOLVED and NONE alike as resolved.
 */
public enum ResolutionStatus {
    /** A fee amount was resolved. */
    RESOLVED,
    /** No execution fee applies. */
    NONE,
    /** No safe profile could match or lifecycle evidence was incomplete. */
    UNRESOLVED,
    /** Trade predates structured fee evidence; no fee amount was fabricated. */
    LEGACY_UNAVAILABLE
}
