// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.messages.indicators;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class Layer1ApiUserMessageModifyScreenSpacePainter {
    public final Class<?> source;
    public final String name;
    public final boolean isAdd;
    public final ScreenSpacePainterFactory screenSpacePainterFactory;

    private Layer1ApiUserMessageModifyScreenSpacePainter(Builder b) {
        source = b.source;
        name = b.name;
        isAdd = b.isAdd;
        screenSpacePainterFactory = b.factory;
    }

    public static Builder builder(Class<?> source, String name) {
        return new Builder(source, name);
    }

    /** Builds the message that adds or removes a screen-space painter. */
    public static class Builder {
        private final Class<?> source;
        private final String name;
        private boolean isAdd;
        private ScreenSpacePainterFactory factory;

        Builder(Class<?> source, String name) {
            this.source = source;
            this.name = name;
        }

        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Builder setScreenSpacePainterFactory(ScreenSpacePainterFactory factory) {
            this.factory = factory;
            return this;
        }

        public Layer1ApiUserMessageModifyScreenSpacePainter build() {
            return new Layer1ApiUserMessageModifyScreenSpacePainter(this);
        }
    }
}
