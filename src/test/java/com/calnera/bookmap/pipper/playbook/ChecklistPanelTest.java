package com.calnera.bookmap.pipper.playbook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChecklistPanelTest {

    @Test
    void checklistShowsForTheTradesSetup() {
        Checklists playbook = Checklists.empty().withChecklist(new Checklists.Checklist("c1",
                "Breakout", null, 1, List.of(new Checklists.ChecklistItem("k1", "Volume rising"))));
        ChecklistPanel panel = new ChecklistPanel(new ChecklistPanel.ChecklistHost() {
            @Override public Checklists currentSetup() { return playbook; }
            @Override public void save(String newState) { }
        }, ChecklistPanel.buildColors(Color.WHITE, Color.GRAY, Color.WHITE, Color.GRAY),
                new Font(Font.DIALOG, Font.PLAIN, 12));
        panel.update("Breakout", "trade-42", null);
        assertTrue(panel.isVisible());
    }
}
