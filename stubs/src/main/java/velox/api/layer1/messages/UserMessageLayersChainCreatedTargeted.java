// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.messages;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class UserMessageLayersChainCreatedTargeted {
    /** The add-on class whose layers chain was created. */
    public final Class<?> targetClass;

    public UserMessageLayersChainCreatedTargeted(Class<?> targetClass) {
        this.targetClass = targetClass;
    }
}
