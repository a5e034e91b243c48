package com.calnera.bookmap.pipper.review;

import com.calnera.bookmap.pipper.ui.HoverTips;

import java.util.List;

import javax.swing.JComponent;

/**
 * Review-lock helpers for the review components: a locked component is disabled and shows the
 * read-only tip, and unlocking restores the tip it carried before.
 */
public final class ReviewLocks {

    private ReviewLocks() {}

    /** The review-lock tip. */
    public static final String REVIEWED_TIP = "Reviewed. Unlock to edit.";

    /** Client-property key the tip being locked over is stored under. */
    private static final String OWN_TIP_KEY = "pipper.review.ownTip";

    /**
     * Switch a batch of review components between the locked (disabled) and the editable state,
     * owning each one's tip.
     *
     * @param lock          locked vs unlocked
     * @param tip           the read-only tip (used only when {@code lock})
     * @param fields        components to lock or unlock; may be null
     * @param components    further components to lock or unlock; may be null
     */
    public static void lockComponents(boolean lock,
                                      String tip,
                                      List<? extends JComponent> fields,
                                      JComponent... components) {
        // A null list or array is skipped; lockComponent also skips null elements.
        if (fields != null) {
            for (JComponent field : fields) {
                lockComponent(field, lock, tip);
            }
        }
        if (components != null) {
            for (JComponent component : components) {
                lockComponent(component, lock, tip);
            }
        }
    }

    /**
     * Disable or enable one component, owning the tip. Locking saves the component's current tip
     * under {@link #OWN_TIP_KEY} (the first lock only); unlocking restores exactly that.
     */
    private static void lockComponent(JComponent component, boolean lock, String tip) {
        if (component == null) {
            return;
        }
        Object ownTip = component.getClientProperty(OWN_TIP_KEY);
        if (lock) {
            // The tip is saved only on the first lock, so locking twice still restores the
            // original tip rather than the read-only one.
            if (ownTip == null) {
                // String.valueOf turns a missing tip into "null", so the key is set even for a
                // tip-less component and marks it as locked.
                component.putClientProperty(OWN_TIP_KEY, String.valueOf(HoverTips.getTipText(component)));
            }
            component.setEnabled(false);
            HoverTips.setTipText(component, tip);
        } else {
            component.setEnabled(true);
            // Unlocking a component that was never locked only enables it and leaves its tip as it
            // is.
            if (ownTip != null) {
                // The stored "null" restores as no tip. A real tip whose text was exactly "null"
                // is also restored as no tip.
                HoverTips.setTipText(component, "null".equals(ownTip) ? null : (String) ownTip);
                // Clearing the key lets the next lock save whatever tip the component has then.
                component.putClientProperty(OWN_TIP_KEY, null);
            }
        }
    }
}
