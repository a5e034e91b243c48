package com.calnera.bookmap.pipper.fees;

/**
 * The saved fee choice that {@link NetPnlCalculator#calculate} applies on top of a trade's
 * captured fee: whether the fee book could be read, and the trade's override if it has one.
 */
public final class ModeDefaults {

    private ModeDefaults() {
    }

    /** Whether the fee book behind a fallback could be read. */
    public enum Availability {
        /** Read; an override may or may not be saved. */
        AVAILABLE,
        /** Not readable: the trade's fee stays unresolved. */
        UNAVAILABLE,
        /** No fee book was consulted. */
        NOT_CHECKED
    }

    /** Where a saved override takes its amount from. */
    public enum FeeOrigin {
        /** The amount the user entered. */
        OVERRIDE,
        /** The fee captured at close ("Use captured fee"). */
        CAPTURED
    }

    /** A saved override: its origin and, for {@link FeeOrigin#OVERRIDE}, the amount. */
    public record Override(FeeOrigin origin, double value) {
    }

    /** The fallback handed to the calculator; {@code message} is never null. */
    public record Fallback(Availability availability, String message, Override override) {

        public Fallback {
            message = message == null ? "" : message;
        }

        /** No fee book consulted: the trade's own fee is used. */
        public static Fallback empty() {
            return new Fallback(Availability.NOT_CHECKED, "", null);
        }

        /** The mode default: the fee book was read and holds no override for the trade. */
        public static Fallback defaults() {
            return new Fallback(Availability.AVAILABLE, "", null);
        }
    }
}
