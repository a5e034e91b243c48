package com.calnera.bookmap.pipper.markup2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One (predicate, setter) pair per {@link MarkupVisibility.Element2}. Elements without a registered
 * predicate or setter read and write the settings map directly, falling back to
 * {@link MarkupVisibility.Element2#isDefaultOn}.
 *
 * @param <S> the host's settings type
 */
public final class FlagBindings<S> {

    private final Function<S, Map<String, Boolean>> settingsSource;
    private final Map<MarkupVisibility.Element2, Predicate<S>> predicates
            = new HashMap<MarkupVisibility.Element2, Predicate<S>>();

    private final Map<MarkupVisibility.Element2, java.util.function.BiConsumer<S, Boolean>> setters
            = new HashMap<MarkupVisibility.Element2, java.util.function.BiConsumer<S, Boolean>>();

    /**
     * @param settingsSource how to fetch the flag-key → visibility map from a settings object
     */
    public FlagBindings(Function<S, Map<String, Boolean>> settingsSource) {
        // The source must return a non-null map. set writes into it, so the map must be mutable.
        // It must not store null values, because isOn unboxes what it finds.
        this.settingsSource = settingsSource;
    }

    /** Register a flag's read ({@code isTrue}) and write ({@code setFlag}). */
    public FlagBindings<S> bind(MarkupVisibility.Element2 element,
                                 Predicate<S> isTrue,
                                 java.util.function.BiConsumer<S, Boolean> setFlag) {
        // Passing a null predicate or setter makes that direction fall back to the settings map.
        this.predicates.put(element, isTrue);
        this.setters.put(element, setFlag);
        return this;
    }

    /**
     * The flag's current visibility — predicate when bound, else the settings map with the element's
     * default. A null element reads as on.
     */
    public boolean isOn(S s, MarkupVisibility.Element2 element) {
        if (s == null || element == null) {
            // Without settings, a bound predicate is ignored and the element's default applies. A
            // null element reads as on.
            return element == null || element.isDefaultOn();
        }
        final Predicate<S> p = predicates.get(element);
        if (p != null) {
            return p.test(s);
        }
        final Map<String, Boolean> rows = settingsSource.apply(s);
        // A stored value wins. A missing key reads as the element's default.
        return rows.getOrDefault(element.getKey(), element.isDefaultOn());
    }

    /** Set the flag's visibility through its setter, or directly in the settings map when none is bound. */
    public void set(S s, MarkupVisibility.Element2 element, boolean on) {
        // Null settings or a null element make this a no-op.
        if (s == null || element == null) {
            return;
        }
        final java.util.function.BiConsumer<S, Boolean> f = setters.get(element);
        if (f != null) {
            f.accept(s, on);
        } else {
            settingsSource.apply(s).put(element.getKey(), on);
        }
    }
}
