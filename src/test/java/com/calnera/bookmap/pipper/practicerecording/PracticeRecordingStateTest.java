/*
 * Checks which skip reason PracticeRecordingState.stateFor returns for practice and live trades
 * while recording is paused, and after it resumes.
 */
package com.calnera.bookmap.pipper.practicerecording;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PracticeRecordingStateTest {

    @Test
    void pauseSkipsPracticeTradesButNeverLive() {
        PracticeRecordingState state = new PracticeRecordingState();
        state.setPaused(true);
        assertEquals(PracticeRecordingState.SkipReason.PAUSED,
                state.stateFor(true, true, false, true, true).reason);
        // With the first flag false, the reason is RECORDED even while paused, so pausing does not
        // skip that trade.
        assertEquals(PracticeRecordingState.SkipReason.RECORDED,
                state.stateFor(false, true, false, true, true).reason);
        state.setPaused(false);
        // Once unpaused, a false last flag gives REPLAY_OFF.
        assertEquals(PracticeRecordingState.SkipReason.REPLAY_OFF,
                state.stateFor(true, true, true, true, false).reason);
    }
}
