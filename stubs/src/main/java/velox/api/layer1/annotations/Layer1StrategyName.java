// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1StrategyName {
    String value();
}
