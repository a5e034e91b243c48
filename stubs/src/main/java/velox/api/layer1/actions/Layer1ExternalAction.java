// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.actions;

import java.awt.event.KeyEvent;
import java.util.Set;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface Layer1ExternalAction {
    /** Runs the action bound to actionId; the key event is null when no key started it. */
    boolean performAction(String actionId, KeyEvent e);

    void onShortcutChanged(String actionId, Set<String> shortcuts);
}
