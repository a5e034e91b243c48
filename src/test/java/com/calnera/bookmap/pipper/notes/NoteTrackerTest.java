/*
 * Checks NoteTracker.update with a threshold of 2: notes show once two distinct trimmed conditions
 * arrive, stay fixed for the same key, and reset when the key changes.
 */
package com.calnera.bookmap.pipper.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class NoteTrackerTest {

    @Test
    void notesAreFixedOnceEnoughConditionsArriveAndResetWithANewKey() {
        NoteTracker tracker = new NoteTracker();
        assertFalse(tracker.update("ES long", List.of("Above VWAP"), 2).isVisible());
        // Padding is trimmed and the repeated Above VWAP is dropped, which leaves two notes.
        NoteTracker.NoteSnapshot first = tracker.update("ES long", List.of(" Above VWAP ", "Delta rising", "Above VWAP"), 2);
        assertEquals(List.of("Above VWAP", "Delta rising"), first.getNotes());
        NoteTracker.NoteSnapshot later = tracker.update("ES long", List.of("Other", "Again"), 2);
        assertEquals(first.getNotes(), later.getNotes());
        assertEquals(2, later.getCount());
        assertFalse(tracker.update("NQ short", List.of("One"), 2).isVisible());
    }
}
