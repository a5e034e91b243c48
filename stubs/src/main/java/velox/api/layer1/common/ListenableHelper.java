// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiProvider;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public final class ListenableHelper {
    private static final Map<Layer1ApiProvider, List<Object>> LISTENERS = new ConcurrentHashMap<>();

    private ListenableHelper() {
    }

    /** Registers an add-on with the provider, which then hands it the host's events. */
    public static void addListeners(Layer1ApiProvider provider, Object listener) {
        LISTENERS.computeIfAbsent(provider, p -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** The listeners registered with a provider, in order. */
    public static List<Object> listenersOf(Layer1ApiProvider provider) {
        return LISTENERS.getOrDefault(provider, List.of());
    }
}
