package com.calnera.bookmap.pipper.journal2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SetupTypeEditorTest {

    @Test
    @SuppressWarnings("unchecked")
    void removingASetupAsksFirstAndDropsItsDefinition() {
        List<String> setups = new ArrayList<>(List.of("Breakout", "Fade"));
        Map<String, String> definitions = new HashMap<>(Map.of("Fade", "Against the move"));
        boolean[] answer = {false};
        SetupTypeEditor.SetupHost host = (SetupTypeEditor.SetupHost) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SetupTypeEditor.SetupHost.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSetups": return List.copyOf(setups);
                        case "getDefinitions": return definitions;
                        case "setSetups": setups.clear(); setups.addAll((List<String>) args[0]); return null;
                        case "getSetupActions": return new SetupTypeEditor.SetupActions() {
                            @Override public void requestRename(String from, String to, java.util.function.Consumer<String> done) { }
                            @Override public boolean confirmDelete(String name, Component owner) { return answer[0]; }
                            @Override public void openChecklist(String name, Component owner) { }
                        };
                        default: return null;
                    }
                });
        assertFalse(SetupTypeEditor.confirmRemove(host, null, "Fade"));
        assertEquals(List.of("Breakout", "Fade"), setups);
        answer[0] = true;
        assertTrue(SetupTypeEditor.confirmRemove(host, null, "Fade"));
        assertEquals(List.of("Breakout"), setups);
        assertFalse(definitions.containsKey("Fade"));
    }
}
