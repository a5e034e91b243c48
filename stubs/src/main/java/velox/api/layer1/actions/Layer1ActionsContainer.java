// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.actions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class Layer1ActionsContainer {
    /** The actions an add-on declares; the host offers each id of their metadata. */
    public final Set<Layer1ExternalAction> actions;

    public Layer1ActionsContainer(Set<Layer1ExternalAction> actions) {
        this.actions = Collections.unmodifiableSet(new LinkedHashSet<>(actions));
    }
}
