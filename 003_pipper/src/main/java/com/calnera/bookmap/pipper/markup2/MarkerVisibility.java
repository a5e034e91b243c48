package com.calnera.bookmap.pipper.markup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Marker visibility and list rows: maps annotation groups to rows and resolves Show/Hide/Reset.
 */
public final class MarkerVisibility {

    /** The three-way marker visibility state shown by the Show / Hide actions. */
    public enum Visibility { SHOWN, DOT_ONLY, HIDDEN }

    private MarkerVisibility() {}

    /** Whether a groupId is one of the assumption event keys. */
    public static boolean isValid(String groupId) {
        // Event keys belong to the annotation store; every other group id falls back to the raw
        // hidden flag in MarkerState.
        return AssumptionCatalog.isEventKey(groupId);
    }

    /** True when the group's marker is hidden; event groups are checked against the annotation store. */
    public static boolean isHidden(MarkerState state, AssumptionCatalog.AnnotationStore annotationStore,
                                    String groupId) {
        // A null group counts as not hidden.
        if (groupId == null) {
            return false;
        }
        // For event groups, dot-only counts as hidden here, not just HIDDEN.
        if (isValid(groupId)) {
            return AssumptionCatalog.isHiddenOrDotOnly(annotationStore, groupId);
        }
        // A null state means no hidden flags, so the group counts as not hidden.
        return state != null && state.isHidden(groupId);
    }

    /** Same check for an annotation, using its group identity. */
    public static boolean isHidden(MarkerState state, AssumptionCatalog.AnnotationStore annotationStore,
                                    MarkupAnnotation marker) {
        return marker != null && isHidden(state, annotationStore, marker.groupId);
    }

    /** Whether the group's marker is fully visible. */
    public static boolean isUnhidden(MarkerState state, AssumptionCatalog.AnnotationStore annotationStore,
                                     String groupId) {
        // A null group counts as fully visible, the opposite default to isHidden.
        if (groupId == null) {
            return true;
        }
        if (isValid(groupId)) {
            // Event groups are fully visible only when the store says so; dot-only does not count.
            return AssumptionCatalog.isVisible(annotationStore, groupId);
        }
        return state == null || !state.isHidden(groupId);
    }

    /**
     * Builds the list rows: event-anchored annotations first, ordered by step, then the rest in
     * their original order.
     */
    public static List<MarkerRow> buildRows(UntimedAdjustments annotations, MarkerState state,
                                            AssumptionCatalog.AnnotationStore annotationStore) {
        // The empty result is immutable, so callers must copy it before adding rows.
        if (annotations == null || annotations.adjustments == null || annotations.adjustments.isEmpty()) {
            return Collections.emptyList();
        }
        final List<MarkupAnnotation> entries = annotations.adjustments;
        // Indices are sorted rather than entries so the original position stays available as the
        // final tie-break.
        List<Integer> order = new ArrayList<Integer>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            order.add(Integer.valueOf(i));
        }
        // Example: anchors [TIME, EVENT step 2, EVENT step 1, TIME] sort to indices [2, 1, 0, 3].
        Collections.sort(order, new Comparator<Integer>() {
            @Override public int compare(Integer firstIndex, Integer secondIndex) {
                MarkupAnnotation a = entries.get(firstIndex.intValue());
                MarkupAnnotation b = entries.get(secondIndex.intValue());
                boolean aEvent = (a.anchor == MarkupAnnotation.Anchor.EVENT);
                boolean bEvent = (b.anchor == MarkupAnnotation.Anchor.EVENT);
                if (aEvent != bEvent) {
                    return aEvent ? -1 : 1;
                }
                // Step only orders event entries; non-event entries keep their list order whatever
                // their step.
                if (aEvent && a.step != b.step) {
                    return Integer.compare(a.step, b.step);
                }
                // Equal steps and non-event entries fall back to list position, so the order is
                // stable and repeatable.
                return Integer.compare(firstIndex.intValue(), secondIndex.intValue());
            }
        });
        List<MarkerRow> rows = new ArrayList<MarkerRow>(entries.size());
        for (int i = 0; i < order.size(); i++) {
            rows.add(buildRow(entries.get(order.get(i).intValue()), state, annotationStore));
        }
        return rows;
    }

    /** Builds one row from a single annotation plus the current marker state. */
    public static MarkerRow buildRow(MarkupAnnotation annotation, MarkerState state,
                                     AssumptionCatalog.AnnotationStore annotationStore) {
        // The annotation must be non-null; its groupId may be null.
        boolean valid = isValid(annotation.groupId);
        Visibility visibility = Visibility.SHOWN;
        boolean hasNotes = false;
        if (valid) {
            // Without a store, the kind comes from the group id alone, so the row shows the
            // default display mode.
            AssumptionCatalog.Annotation kind = annotationStore == null
                    ? AssumptionCatalog.Annotation.of(annotation.groupId)
                    : annotationStore.get(annotation.groupId);
            // Manual management or reason on an event group counts as having notes.
            hasNotes = kind.isManual();
            if (kind.display == AssumptionCatalog.DisplayMode.HIDDEN) {
                visibility = Visibility.HIDDEN;
            } else if (kind.display == AssumptionCatalog.DisplayMode.DOT_ONLY) {
                visibility = Visibility.DOT_ONLY;
            }
        } else if (state != null && state.isHidden(annotation.groupId)) {
            visibility = Visibility.HIDDEN;
        }
        // Note rows follow the trade note; custom markups always count as having notes.
        if (annotation.kind == MarkupAnnotation.Kind.NOTE) {
            hasNotes = annotationStore != null && !annotationStore.getTradeNote().isEmpty();
        } else if (CustomMarkups.isCustomType(annotation.kind)) {
            hasNotes = true;
        }
        // A row counts as measured when an explicit offset or a positive connector extent is
        // stored.
        boolean measured = state != null
                && (state.getOffset(annotation.groupId) != null || state.getExtent(annotation.groupId) > 0);
        return new MarkerRow(annotation.groupId, annotation.kind, annotation.anchor,
                annotation.text, annotation.detail, visibility, measured, hasNotes, valid, annotation.time);
    }

    /**
     * Sets the display mode of an event group's annotation. Non-event groups and a null visibility
     * leave the store unchanged.
     */
    public static AssumptionCatalog.AnnotationStore setVisibility(
            AssumptionCatalog.AnnotationStore annotationStore, String groupId, Visibility visibility,
            long now) {
        // A null store is replaced by an empty one, so the result is never null.
        AssumptionCatalog.AnnotationStore store = annotationStore == null
                ? AssumptionCatalog.AnnotationStore.empty() : annotationStore;
        if (!isValid(groupId) || visibility == null) {
            return store;
        }
        AssumptionCatalog.DisplayMode mode;
        if (visibility == Visibility.HIDDEN) {
            mode = AssumptionCatalog.DisplayMode.HIDDEN;
        } else if (visibility == Visibility.DOT_ONLY) {
            mode = AssumptionCatalog.DisplayMode.DOT_ONLY;
        } else {
            // SHOWN has no own display mode and maps to AUTOMATIC.
            mode = AssumptionCatalog.DisplayMode.AUTOMATIC;
        }
        AssumptionCatalog.Annotation current = store.get(groupId);
        // An unchanged mode returns the same store instance with no new timestamp.
        if (current.display == mode) {
            return store;
        }
        // Only the display mode and time change; management, reason and note carry over.
        return store.withAnnotation(groupId, current.management, current.reason,
                current.note, mode, now);
    }

    /** Hidden-or-automatic variant of {@link #setVisibility}. */
    public static AssumptionCatalog.AnnotationStore setHiddenState(
            AssumptionCatalog.AnnotationStore annotationStore, String groupId, boolean hidden, long now) {
        AssumptionCatalog.AnnotationStore store = annotationStore == null
                ? AssumptionCatalog.AnnotationStore.empty() : annotationStore;
        if (!isValid(groupId)) {
            return store;
        }
        AssumptionCatalog.Annotation current = store.get(groupId);
        // Un-hiding always goes to AUTOMATIC, so it also clears a dot-only mode.
        AssumptionCatalog.DisplayMode mode = hidden
                ? AssumptionCatalog.DisplayMode.HIDDEN
                : AssumptionCatalog.DisplayMode.AUTOMATIC;
        if (current.display == mode) {
            return store;
        }
        return store.withAnnotation(groupId, current.management, current.reason,
                current.note, mode, now);
    }

    /**
     * Applies a hidden-state mutation to the raw hidden flag for non-event groups.
     * Event groups are left to the annotation store.
     */
    public static boolean applyHidden(MarkerState state, String groupId, boolean hidden) {
        // Event groups never get a raw hidden flag, because their visibility lives in the
        // annotation store.
        if (state == null || isValid(groupId)) {
            return false;
        }
        return state.setHidden(groupId, hidden);
    }

    /**
     * Reset removes operator input: notes clear the trade note, custom markups remove their item,
     * and event groups with manual input return to the default management and reason while keeping
     * their display mode.
     */
    public static AssumptionCatalog.AnnotationStore resetState(
            AssumptionCatalog.AnnotationStore annotationStore, MarkupAnnotation target, long now) {
        AssumptionCatalog.AnnotationStore store = annotationStore == null
                ? AssumptionCatalog.AnnotationStore.empty() : annotationStore;
        if (target == null) {
            return store;
        }
        // Notes and custom markups are handled before the event-key check, so they reset even when
        // their group id is not an event key.
        if (target.kind == MarkupAnnotation.Kind.NOTE) {
            // Only the trade note is cleared; no annotation display mode changes.
            return store.withTradeNote("");
        }
        if (CustomMarkups.isCustomType(target.kind)) {
            return store.withTrades(CustomMarkups.removeItem(store.getTrades(), target.groupId));
        }
        if (!isValid(target.groupId)) {
            return store;
        }
        AssumptionCatalog.Annotation current = store.get(target.groupId);
        // Groups without manual input are returned untouched, so no new timestamp is written.
        if (!current.isManual()) {
            return store;
        }
        // The display mode is kept, so a hidden marker stays hidden after reset.
        return store.withAnnotation(target.groupId, AssumptionCatalog.ManagementCategory.AUTO_NONE,
                AssumptionCatalog.ReasonCategory.NONE, "", current.display, now);
    }

    /** Immutable one-row view model for the Show / Hide Marks list. */
    public static final class MarkerRow {
        public final String key;
        public final MarkupAnnotation.Kind type;
        public final MarkupAnnotation.Anchor kind;
        public final String title;
        public final String subtitle;
        public final Visibility visibility;
        public final boolean measured;
        public final boolean hasNotes;
        public final boolean visible;
        public final long time;

        MarkerRow(String key, MarkupAnnotation.Kind type, MarkupAnnotation.Anchor kind,
                  String title, String subtitle, Visibility visibility, boolean measured,
                  boolean hasNotes, boolean visible, long time) {
            this.key = key;
            this.type = type;
            this.kind = kind;
            // Null text becomes "", so buildLabel can call isEmpty without a null check.
            this.title = title == null ? "" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.visibility = visibility;
            this.measured = measured;
            this.hasNotes = hasNotes;
            this.visible = visible;
            this.time = time;
        }

        /** One-line label: title plus detail, with a suffix when hidden or dot-only. */
        public String buildLabel() {
            // Example: title "Entry", subtitle "Break" gives "Entry · Break"; an empty subtitle
            // gives "Entry".
            String base = subtitle.isEmpty() ? title : title + " \u00b7 " + subtitle;
            if (visibility == Visibility.HIDDEN) {
                return base + "  (hidden)";
            }
            if (visibility == Visibility.DOT_ONLY) {
                return base + "  (dot only)";
            }
            return base;
        }
    }

}
