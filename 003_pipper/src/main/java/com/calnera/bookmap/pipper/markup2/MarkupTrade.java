package com.calnera.bookmap.pipper.markup2;

/**
 * A trade's markup: title, document, layout, settings and annotation metadata. Missing
 * title, layout, settings and metadata are replaced with empty defaults.
 */
public final class MarkupTrade {

    public final String title;
    public final ReviewOptions document;
    public final UntimedAdjustments layout;
    public final MarkerState settings;
    public final AssumptionCatalog.AnnotationStore meta;

    public MarkupTrade(String title, ReviewOptions document,
                       UntimedAdjustments layout, MarkerState settings,
                       AssumptionCatalog.AnnotationStore meta) {
        this.title = title == null ? "" : title;
        // document is the only field kept exactly as given, so it may be null.
        this.document = document;
        this.layout = layout == null ? new UntimedAdjustments(null, 0, 0) : layout;
        this.settings = settings == null ? new MarkerState() : settings;
        this.meta = meta == null ? AssumptionCatalog.AnnotationStore.empty() : meta;
    }

    @Override
    public String toString() {
        // layout is never null here, because the constructor replaces a missing one.
        return "MarkupTrade[" + title + " " + layout.adjustments.size() + " annotations]";
    }

} // MarkupTrade
