/*
 * Adapts a base tour stage to what the host offers. A stage is dropped, by returning null, when it
 * needs an open trade, a ready HUD or a Stats tab that is missing. Otherwise it may gain
 * paragraphs for available readout modes, for extended access, or the Pro note on stage 10. An
 * adjusted stage is a new one built by withParagraphs; otherwise the base comes back unchanged.
 */
package com.calnera.bookmap.pipper.help;

import java.util.ArrayList;
import java.util.List;

public final class StageBuilder {
    public static final String PRO_NOTE =
        "Following a live position and trading more than 2 contracts are available on Pipper Pro. "
            + "Open the Pipper product page from About to see what is in it.";

    private StageBuilder() { }

    /** Builds the stage adjusted to what the host currently offers, or null when it is not shown. */
    public static GuideStage buildStage(int stageId, GuideHost host) {
        // A null host fails fast here instead of on the first readiness check below.
        if (host == null) {
            throw new IllegalArgumentException("host");
        }
        GuideStage base = TourStages.stageById(stageId);
        if (base == null) {
            return null;
        }
        if (stageId == 20 && !host.isHudReady()) {
            return null;
        }
        if (stageId == 21 && !host.hasStatsTab()) {
            return null;
        }
        if (stageId == 12 && !host.isTradeOpen()) {
            return null;
        }
        if (stageId == 14 && !host.hasStatsTab()) {
            return null;
        }
        // Stage 7 needs an open trade; when one is open, it is extended like stages 3, 5 and 6.
        if (stageId == 7) {
            return host.isTradeOpen() ? addExtraParagraphs(base, stageId, host) : null;
        }
        if (stageId == 3 || stageId == 5 || stageId == 6) {
            return addExtraParagraphs(base, stageId, host);
        }
        if (stageId == 2) {
            // Each available mode is inserted before the final paragraph.
            List<String> paragraphs = new ArrayList<>(base.getParagraphs());
            for (ReadoutMode mode : ReadoutMode.values()) {
                if (host.isFeatureAvailable(mode)) {
                    // Inserting at size minus one keeps the last paragraph last and keeps the
                    // modes in enum order: from [a, b, c], two available modes give [a, b, m1, m2,
                    // c]. With an empty list the index is 0, so the mode is simply added.
                    paragraphs.add(Math.max(0, paragraphs.size() - 1), mode.getText());
                }
            }
            // Equal sizes mean no mode was available, so the base stage is returned without
            // rebuilding.
            return paragraphs.size() == base.getParagraphs().size()
                ? base
                : base.withParagraphs(paragraphs);
        }
        if (stageId == 10 && !host.isTradeOpen()) {
            List<String> paragraphs = new ArrayList<>(base.getParagraphs());
            paragraphs.add(PRO_NOTE);
            return base.withParagraphs(paragraphs);
        }
        return base;
    }

    /** Appends the stage's extended-access paragraphs, if the host has extended access. */
    private static GuideStage addExtraParagraphs(GuideStage stage, int stageId, GuideHost host) {
        if (!host.hasExtendedAccess()) {
            return stage;
        }
        // An empty array for this id leaves the stage as it was.
        String[] extra = DemoPlanState.textsFor(stageId);
        if (extra.length == 0) {
            return stage;
        }
        List<String> paragraphs = new ArrayList<>(stage.getParagraphs());
        for (String paragraph : extra) {
            paragraphs.add(paragraph);
        }
        return stage.withParagraphs(paragraphs);
    }

}
