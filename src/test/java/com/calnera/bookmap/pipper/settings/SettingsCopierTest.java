/*
 * Checks that copyMarkupOverlay copies the trade-markup overlay switch from the source into the
 * target, and turns it off when the source is null.
 */
package com.calnera.bookmap.pipper.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.Pipper;

import org.junit.jupiter.api.Test;

class SettingsCopierTest {

    @Test
    void overlaySwitchIsCopiedAndANullSourceTurnsItOff() {
        Pipper.PipperSettings source = new Pipper.PipperSettings();
        source.tradeMarkupOverlay = true;
        assertTrue(SettingsCopier.copyMarkupOverlay(new Pipper.PipperSettings(), source).tradeMarkupOverlay);
        // Here the target has the switch on, so a false result shows that the null source cleared
        // it.
        assertFalse(SettingsCopier.copyMarkupOverlay(source, null).tradeMarkupOverlay);
    }
}
