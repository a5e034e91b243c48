/*
 * Records how one trade's fee was reached: profile id and version, basis, rate, basis amount, fee
 * amount, source, status, turnovers and a note. It also carries an override fee with its source
 * and a list of audit markers. Instances are immutable; withTradeOverride and withRecordedFee
 * return copies with one marker appended. legacy marks trades with no captured evidence, and
 * isResolved accepts both RESOLVED and NONE.
 */
package com.calnera.bookmap.pipper.fees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable fee evidence. A resolved fee is paired with profile identity, basis, rate, source,
 * and the turnovers used for the calculation.
 */
public final class TradeFee {
    /**
     * FeeResolver stamps this on new results, while legacy records use schema version 0.
     */
    public static final int SCHEMA_VERSION = 1;

    private final int schemaVersion;
    private final String profileId;
    private final long profileVersion;
    private final FeeBasis basis;
    private final double rate;
    private final double basisAmount;
    private final double feeAmount;
    private final FeeSource feeSource;
    private final ResolutionStatus status;
    private final double openTurnover;
    private final double closeTurnover;
    private final String note;
    /** Fee that withRecordedFee applies as the fee amount. */
    private final double overrideFee;
    private final FeeSource overrideSource;
    private final List<Marker> markers;

    TradeFee(int schemaVersion, String profileId, long profileVersion,
             FeeBasis basis, double rate, double basisAmount,
             double feeAmount, FeeSource feeSource, ResolutionStatus status,
             double openTurnover, double closeTurnover, String note,
             double overrideFee, FeeSource overrideSource, List<Marker> markers) {
        this.schemaVersion = schemaVersion;
        this.profileId = profileId;
        this.profileVersion = profileVersion;
        this.basis = basis;
        this.rate = rate;
        this.basisAmount = basisAmount;
        this.feeAmount = feeAmount;
        this.feeSource = feeSource;
        this.status = status;
        this.openTurnover = openTurnover;
        this.closeTurnover = closeTurnover;
        this.note = note;
        this.overrideFee = overrideFee;
        this.overrideSource = overrideSource;
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // the record. A null list becomes empty.
        this.markers = Collections.unmodifiableList(new ArrayList<>(
                markers == null ? Collections.<Marker>emptyList() : markers));
    }

    /**
     * Amounts are NaN and the status is LEGACY_UNAVAILABLE, so isResolved returns false.
     */
    public static TradeFee legacy() {
        return new TradeFee(0, null, 0L, null, Double.NaN, Double.NaN,
                Double.NaN, FeeSource.UNRESOLVED,
                ResolutionStatus.LEGACY_UNAVAILABLE, 0d, 0d,
                "legacy trade has no captured fee evidence", Double.NaN,
                FeeSource.UNRESOLVED, Collections.<Marker>emptyList());
    }

    /** Restores a persisted fee snapshot. */
    public static TradeFee create(int schemaVersion, String profileId,
                                  long profileVersion, FeeBasis basis,
                                  double rate, double basisAmount,
                                  double feeAmount, FeeSource feeSource,
                                  ResolutionStatus status,
                                  double openTurnover, double closeTurnover,
                                  String note, double overrideFee,
                                  FeeSource overrideSource, List<Marker> markers) {
        // Every value is passed through unchecked, so a restored snapshot keeps exactly what was
        // persisted.
        return new TradeFee(schemaVersion, profileId, profileVersion, basis, rate,
                basisAmount, feeAmount, feeSource, status, openTurnover,
                closeTurnover, note, overrideFee, overrideSource, markers);
    }

    /** Returns an immutable overridden copy and records both before/after values. */
    public TradeFee withTradeOverride(double fee, String label, long timestamp) {
        // Returns this unchanged for a non-finite or negative fee, a list already holding 32
        // markers, or a trimmed label over 256 characters. Without the label check, the Marker
        // constructor would silently turn a long label into null.
        if (!Double.isFinite(fee) || fee < 0d || markers.size() >= 32
                || (label != null && label.trim().length() > 256)) return this;
        List<Marker> updated = new ArrayList<>(markers);
        // For example, overriding a fee of 5.0 with 3.5 appends a marker holding 5.0 before and
        // 3.5 after.
        updated.add(new Marker(feeAmount, fee, timestamp, label));
        // The override becomes the fee, with source TRADE_OVERRIDE and status RESOLVED. The note
        // is cleared, and overrideFee and overrideSource stay as they were.
        return new TradeFee(schemaVersion, profileId, profileVersion, basis, rate,
                basisAmount, fee, FeeSource.TRADE_OVERRIDE,
                ResolutionStatus.RESOLVED, openTurnover, closeTurnover, null,
                overrideFee, overrideSource, updated);
    }

    /** Returns a copy whose fee amount is the override fee, recording both before/after values. */
    public TradeFee withRecordedFee(String label, long timestamp) {
        // Only a non-finite override fee is refused here. With NaN, as on unresolved and legacy
        // records, the record comes back unchanged.
        if (!Double.isFinite(overrideFee) || markers.size() >= 32
                || (label != null && label.trim().length() > 256)) return this;
        List<Marker> updated = new ArrayList<>(markers);
        updated.add(new Marker(feeAmount, overrideFee, timestamp, label));
        // An override fee of 0 reports NONE; any other value reports RESOLVED.
        ResolutionStatus reported = overrideFee == 0d
                ? ResolutionStatus.NONE : ResolutionStatus.RESOLVED;
        // The fee source becomes overrideSource, which on FeeResolver results equals the computed
        // source.
        return new TradeFee(schemaVersion, profileId, profileVersion, basis, rate,
                basisAmount, overrideFee, overrideSource, reported, openTurnover,
                closeTurnover, null, overrideFee, overrideSource, updated);
    }

    public int getSchemaVersion() { return schemaVersion; }
    public String getProfileId() { return profileId; }
    public long getProfileVersion() { return profileVersion; }
    public FeeBasis getBasis() { return basis; }
    public double getRate() { return rate; }
    public double getBasisAmount() { return basisAmount; }
    public double getFeeAmount() { return feeAmount; }
    public FeeSource getFeeSource() { return feeSource; }
    public ResolutionStatus getStatus() { return status; }
    public double getOpenTurnover() { return openTurnover; }
    public double getCloseTurnover() { return closeTurnover; }
    public double getTotalTurnover() { return openTurnover + closeTurnover; }
    public String getNote() { return note; }
    public double getOverrideFee() { return overrideFee; }
    public FeeSource getOverrideSource() { return overrideSource; }
    public List<Marker> getMarkers() { return markers; }

    /**
     * UNRESOLVED and LEGACY_UNAVAILABLE are the statuses that count as not resolved.
     */
    public boolean isResolved() {
        return status == ResolutionStatus.RESOLVED
                || status == ResolutionStatus.NONE;
    }
}
