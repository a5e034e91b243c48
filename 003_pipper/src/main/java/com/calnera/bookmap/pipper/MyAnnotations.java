/*
 * Backs the "My Annotations" list and the callout picker for the trade shown in the chart markup,
 * working through the markup's current review session. Most actions return early when there is no
 * session. Each change is saved one of two ways: a new overlay config goes through saveReview, or
 * the session's store is changed and then saveLayout is called. The remembered callout words are
 * kept in the settings as one encoded string, decoded on every read and saved with the settings on
 * every change.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.markup2.AssumptionCatalog;
import com.calnera.bookmap.pipper.markup2.CustomMarkups;
import com.calnera.bookmap.pipper.markup2.MarkerVisibility;
import com.calnera.bookmap.pipper.markup2.MarkupAnnotation;
import com.calnera.bookmap.pipper.markup2.ReviewSession;
import com.calnera.bookmap.pipper.markup2.TagList;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.window.AnnotationPanel;
import com.calnera.bookmap.pipper.window.CalloutPanel;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * "My Annotations": the list of the shown trade's marks, each shown, as a dot or hidden, with
 * reset, delete, a trade note and custom callouts (their words picked from the remembered labels).
 * Every change is saved with the trade's review or layout and redrawn.
 */
final class MyAnnotations implements AnnotationPanel.Host, CalloutPanel.PhraseSource {

    private final ChartMarkup markup;

    MyAnnotations(ChartMarkup markup) {
        this.markup = markup;
    }

    @Override public List<MarkerVisibility.MarkerRow> getAnnotations() {
        ReviewSession s = markup.session;
        // With no session the list is empty, not null, so the panel can always iterate it.
        return s == null ? List.of() : MarkerVisibility.buildRows(s.timeline, s.store, s.overlayConfig);
    }

    @Override public void highlight(String annotationId) {
        markup.highlight(annotationId);
    }

    @Override public void resetPosition(String annotationId) {
        ReviewSession s = markup.session;
        // The layout is saved only when removeKey reports that a key was removed, so resetting a
        // mark that was never moved writes nothing.
        if (s != null && s.removeKey(annotationId)) markup.saveLayout();
    }

    @Override public void deleteReview(String annotationId) {
        ReviewSession s = markup.session;
        if (s == null) return;
        // Only the first adjustment whose groupId matches is reset, stamped with the current time;
        // with no match nothing is saved.
        for (MarkupAnnotation a : s.timeline.adjustments) {
            if (a.groupId.equals(annotationId)) {
                markup.saveReview(MarkerVisibility.resetState(s.overlayConfig, a, System.currentTimeMillis()));
                return;
            }
        }
    }

    @Override public void addNote() {
        ReviewSession s = markup.session;
        if (s == null) return;
        String note = JOptionPane.showInputDialog(markup.chart(), "Trade note", s.overlayConfig.getTradeNote());
        // A null from the dialog means Cancel and leaves the note alone; an empty string is still
        // saved as the note.
        if (note != null) markup.saveReview(s.overlayConfig.withTradeNote(note));
    }

    @Override public void addCallout() {
        ReviewSession s = markup.session;
        if (s == null) return;
        CalloutPanel picker = new CalloutPanel(this, new Color(24, 26, 32), Color.WHITE, Color.GRAY, 12);
        if (FontSafe.showOption(markup.chart(), picker, "Custom callout", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        String text = picker.getText();
        // An empty callout is dropped before its text joins the remembered labels or the review.
        if (text.isEmpty()) return;
        // The label list is saved to the settings before the review is written, capped at
        // TagList.MAX_LIST_SIZE entries.
        saveLabels(TagList.addTag(labels(), text, TagList.MAX_LIST_SIZE));
        Set<String> used = new HashSet<>();
        for (CustomMarkups.MarkupItem item : s.overlayConfig.getTrades()) used.add(item.key);
        // The new key is built from the count of distinct keys in use plus one, with the used set
        // passed along; with three distinct keys the call is newId(4, used).
        String key = CustomMarkups.newId(used.size() + 1, used);
        AssumptionCatalog.AnnotationStore next = s.overlayConfig.withTrades(CustomMarkups.addItem(
                s.overlayConfig.getTrades(), new CustomMarkups.MarkupItem(key, text, false, 0L, 0d)));
        markup.saveReview(next);
        // "Point to it on the chart": the next click on the chart sets its point.
        if (picker.getActiveMode() == CalloutPanel.CalloutMode.POINTED) markup.pointing = key;
    }

    /** The typed labels, most recent first; the cap hides the oldest without deleting them. */
    @Override public List<String> getPhrases() {
        return TagList.withBuiltins(labels(), markup.pipper.settings.markupCalloutLabelCap);
    }

    @Override public void forgetPhrase(String phrase) {
        saveLabels(TagList.removeTag(labels(), phrase));
    }

    @Override public String expandText(String text) {
        return text;
    }

    private List<String> labels() {
        // The labels are decoded from the settings string on every call, so no list is held here.
        return TagList.decodeTags(markup.pipper.settings.markupCalloutLabels);
    }

    private void saveLabels(List<String> labels) {
        // Writing the encoded list back and saving at once lets the next getPhrases or
        // forgetPhrase see the change.
        markup.pipper.settings.markupCalloutLabels = TagList.encodeTags(labels);
        markup.pipper.saveSettings();
    }

    @Override public boolean canAddCallout() {
        // A callout can be added only while a review session is open, the same check that
        // addCallout makes.
        return markup.session != null;
    }

    @Override public String localize(String label) {
        return label;
    }

    @Override public boolean isAnnotationsVisible() {
        return markup.session != null;
    }

    /** Event marks keep their display in the review; the others a hidden flag in the layout. */
    @Override public void setDisplay(String annotationId, MarkerVisibility.Visibility visibility) {
        ReviewSession s = markup.session;
        if (s == null) return;
        // Ids that pass isValid change their visibility in the review with a timestamp. Any other
        // id only flips a hidden flag in the store, and the layout is saved only when applyHidden
        // reports a change.
        if (MarkerVisibility.isValid(annotationId)) {
            markup.saveReview(MarkerVisibility.setVisibility(s.overlayConfig, annotationId, visibility,
                    System.currentTimeMillis()));
        } else if (MarkerVisibility.applyHidden(s.store, annotationId,
                visibility == MarkerVisibility.Visibility.HIDDEN)) {
            markup.saveLayout();
        }
    }
}
