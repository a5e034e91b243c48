/*
 * Checks LabelCatalog.labelFor: known tag ids map to their list labels, and an id with no catalog
 * entry comes back unchanged.
 */
package com.calnera.bookmap.pipper.journal2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LabelCatalogTest {

    @Test
    void tagIdsShowTheirListLabelAndUnknownIdsStayAsTheyAre() {
        assertEquals("Chased Entry", LabelCatalog.labelFor("chased"));
        assertEquals("Didn't take a planned trade", LabelCatalog.labelFor("planned-not-taken"));
        assertEquals("my-own-tag", LabelCatalog.labelFor("my-own-tag"));
    }
}
