/*
 * Immutable exit trigger record holding a stop, target or size kind, its trigger and limit prices,
 * and a timestamp.
 */
package com.calnera.bookmap.pipper.exit2;

public final class TriggerEvent {

    public enum TriggerKind {
        STOP,
        TARGET,
        SIZE
    }

    public final TriggerKind kind;
    public final double triggerPrice;
    public final double limitPrice;
    public final long timestamp;

    public TriggerEvent(TriggerKind kind, double triggerPrice, double limitPrice, long timestamp) {
        this.kind = kind;
        this.triggerPrice = triggerPrice;
        this.limitPrice = limitPrice;
        this.timestamp = timestamp;
    }
}
