package com.calnera.bookmap.pipper.markup2;

import java.util.List;
import java.util.Map;

/*
    Binding from one rendered timeline to the annotations and per-group
    bounds that were used when it was rendered.
*/
public final class ReviewBinding {

    public final ReviewSession state;
    public final Object owner;
    public final List<MarkupAnnotation> targets;
    public final Map<String, int[]> boundsByKey;

    public ReviewBinding(ReviewSession state, Object owner,
                         List<MarkupAnnotation> targets,
                         Map<String, int[]> boundsByKey) {
        this.state = state;
        this.owner = owner;
        this.targets = targets;
        this.boundsByKey = boundsByKey;
    }

    /*
        Captures one render slot; null when the state or the render result
        is missing or the index is outside either of its lists.
    */
    public static ReviewBinding forIndex(ReviewSession state, Object owner,
                                         MarkerRenderer.RenderResult renders,
                                         int index) {
        // The two lists are index-aligned, so the index must be valid for both.
        if (state == null || renders == null || index < 0
                || index >= renders.items.size()
                || index >= renders.maps.size()) {
            return null;
        }
        // The lists and the map are kept as given, not copied.
        return new ReviewBinding(state, owner,
            renders.items.get(index).layout.adjustments, renders.maps.get(index));
    }
}
