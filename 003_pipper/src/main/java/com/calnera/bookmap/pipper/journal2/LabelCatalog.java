package com.calnera.bookmap.pipper.journal2;

/**
 * Display labels for stored tag ids: the default execution errors, emotional states and miss
 * reasons of {@link ReasonTaxonomy} and the built-in reasons. An unknown id is shown as it is.
 */
public final class LabelCatalog {

    private LabelCatalog() {
    }

    /** The label of a tag id from any reason list, or the id itself when no list knows it. */
    public static String labelFor(String id) {
        if (id == null) {
            return null;
        }
        for (String listKey : ReasonTaxonomy.LIST_KEYS) {
            String label = ReasonTaxonomy.labelFor(null, listKey, id);
            if (!label.equals(id)) {
                return label;
            }
        }
        return id;
    }

    /** Same as {@link #labelFor(String)}. */
    public static String displayName(String id) {
        return labelFor(id);
    }

    /** Same as {@link #labelFor(String)}. */
    public static String label(String id) {
        return labelFor(id);
    }
}
