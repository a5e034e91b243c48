/*
 * Receives host actions and turns each into a call on the HUD or on Pipper. The annotation list
 * declares the ten action ids with their display names. performAction then switches on the id it
 * is given, using the HUD that Pipper holds at that moment.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.KeyEvent;
import java.util.Set;

import velox.api.layer1.actions.Layer1ExternalAction;
import velox.api.layer1.actions.annotations.Layer1ActionMetadata;
import velox.api.layer1.actions.annotations.Layer1ActionMetadataList;

/** The host actions Pipper declares (help "Available actions"); each acts at the pointer. */
@Layer1ActionMetadataList({
        @Layer1ActionMetadata(id = PipperActions.LONG, name = "Pipper: Long projection"),
        @Layer1ActionMetadata(id = PipperActions.SHORT, name = "Pipper: Short projection"),
        @Layer1ActionMetadata(id = PipperActions.CLEAR, name = "Pipper: Clear projection"),
        @Layer1ActionMetadata(id = PipperActions.HUD_SETTINGS, name = "Pipper: Show HUD + settings"),
        @Layer1ActionMetadata(id = PipperActions.OPEN_HUD, name = "Pipper: Open HUD"),
        @Layer1ActionMetadata(id = PipperActions.CHECK6, name = "Pipper: Check 6 (speak status now)"),
        @Layer1ActionMetadata(id = PipperActions.MISSED, name = "Pipper: Flag missed trade"),
        @Layer1ActionMetadata(id = PipperActions.RUNNERS, name = "Pipper: Runners (next count)"),
        @Layer1ActionMetadata(id = PipperActions.LOCK, name = "Pipper: Lock or re-lock plan"),
        @Layer1ActionMetadata(id = PipperActions.PLANNED_EXIT, name = "Pipper: Set planned exit at cursor")})
final class PipperActions implements Layer1ExternalAction {
    // The annotation and the switch both use these constants, so a new action needs an entry in
    // both to be listed and handled.
    static final String LONG = "pipper.long", SHORT = "pipper.short", CLEAR = "pipper.clear";
    static final String HUD_SETTINGS = "pipper.hudSettings", OPEN_HUD = "pipper.openHud", CHECK6 = "pipper.check6";
    static final String MISSED = "pipper.flagMissed", RUNNERS = "pipper.runners", LOCK = "pipper.lock";
    static final String PLANNED_EXIT = "pipper.plannedExit";

    private final Pipper pipper;

    PipperActions(Pipper pipper) {
        this.pipper = pipper;
    }

    @Override
    public boolean performAction(String actionId, KeyEvent e) {
        // Read once per call, so every HUD case acts on the same HUD instance.
        Hud hud = pipper.hud;
        switch (actionId) {
            case LONG -> hud.project(true);
            case SHORT -> hud.project(false);
            case CLEAR -> hud.clear();
            // The HUD is opened first, then the settings are shown.
            case HUD_SETTINGS -> {
                pipper.openHud();
                pipper.showSettings(null);
            }
            case OPEN_HUD -> pipper.openHud();
            case CHECK6 -> hud.check6();
            // The missed trade is flagged at the pointer's tick position as the HUD last recorded
            // it.
            case MISSED -> pipper.flagMissedTrade(hud.pointerTicks);
            case RUNNERS -> hud.nextRunners();
            case LOCK -> hud.toggleLock();
            case PLANNED_EXIT -> hud.plannedExitAtPointer();
            // An unknown id reports false; every handled id falls through to return true.
            default -> {
                return false;
            }
        }
        return true;
    }

    // Shortcut changes need no handling here.
    @Override
    public void onShortcutChanged(String actionId, Set<String> shortcuts) {
    }
}
