package com.calnera.bookmap.pipper.help;

/**
 * Two fixed help texts about the readout box and the per-instrument HUD.
 */
public enum ReadoutMode {

    READOUT_BOX("The readout box is the compact version of the same numbers, for when you want the plan on screen and nothing else. Right-click its body and choose Close to put it away. Open readout box reopens it."),

    PER_INSTRUMENT_HUD("You have a separate HUD for each instrument, so every chart carries its own readout and its own strip.");

    /**
     * Set once per constant when the enum is initialized. getText returns it unchanged.
     */
    private final String text;

    ReadoutMode(final String text) {
        this.text = text;
    }

    /**
     * Returns the help text.
     */
    public String getText() {
        return text;
    }
}
