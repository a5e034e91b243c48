/*
 * Checks that FeeTables.createFeeTable attaches its table directly to the SettingsPanel it is
 * given and fills it with three buttons. The ProfileStore stub has no instruments, echoes the
 * symbol back and ignores everything else.
 */
package com.calnera.bookmap.pipper.fees2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class FeeTablesTest {

    @Test
    void feeTableListsTheThreeDefaultsInsideTheSettingsPanel() {
        SettingsPanel panel = new SettingsPanel();
        JPanel table = FeeTables.createFeeTable(panel, new InstrumentSettingsPanel.ProfileStore() {
            @Override public List<ContractSpec> getInstruments() { return List.of(); }
            @Override public void saveInstrument(ContractSpec instrument) { }
            @Override public String describeSymbol(String productSymbol) { return productSymbol; }
            @Override public void bindInputField(JTextComponent field) { }
        });
        // The table's parent must be this exact panel, not a wrapper around it.
        assertSame(panel, table.getParent());
        int edits = 0;
        // Only direct children are counted, so buttons nested inside subpanels would not add to
        // the three.
        for (Component c : table.getComponents()) {
            if (c instanceof JButton) edits++;
        }
        assertEquals(3, edits);
    }
}
