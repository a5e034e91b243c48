package com.calnera.bookmap.pipper.help;

import java.util.concurrent.atomic.AtomicInteger;

/** Lock-free pair of armed/consumed flags for a pending guide trigger. */
public final class StateFlags {
    private static final int FLAG_ARMED = 1;
    private static final int FLAG_CONSUMED = 1 << 1;
    private final AtomicInteger state = new AtomicInteger();

    public void arm() {
        // Uses set rather than OR, so re-arming also clears an earlier consumed mark.
        state.set(FLAG_ARMED);
    }

    /** Marks the trigger consumed if it is armed. Returns false when it is not armed. */
    public boolean tryConsume() {
        while (true) {
            int s = state.get();
            if ((s & FLAG_ARMED) == 0) {
                return false;
            }
            // Retries only when state changed between the read and the CAS. While armed, repeated
            // calls keep returning true.
            if (state.compareAndSet(s, s | FLAG_CONSUMED)) {
                return true;
            }
        }
    }

    public boolean takeConsumed() {
        // Clears both flags in one step. After a consume, exactly one caller gets true, and the
        // trigger is left disarmed.
        return (state.getAndSet(0) & FLAG_CONSUMED) != 0;
    }

    public boolean isArmed() {
        return (state.get() & FLAG_ARMED) != 0;
    }
}
