package com.calnera.bookmap.pipper.playbook;

/** A pending caption and market-environment edit against a baseline checklist. */
final class ChecklistEdit {
    final Checklists.Checklist original;
    final String caption;
    final String marketEnvironment;
    final long revision;

    ChecklistEdit(Checklists.Checklist original, String caption, String marketEnvironment, long revision) {
        this.original = original;
        this.caption = caption;
        this.marketEnvironment = marketEnvironment;
        this.revision = revision;
    }

    boolean isChanged() {
        // Both fields are compared with equals, so caption and marketEnvironment must be non-null.
        return !caption.equals(original.caption) || !marketEnvironment.equals(original.marketEnvironment);
    }

    Checklists.Checklist apply(Checklists.Checklist current) {
        return applyMerged(current, null);
    }

    Checklists.Checklist applyMerged(Checklists.Checklist current, ChecklistEdit other) {
        // The edit applies to the same checklist, or to a blank baseline of the same setup.
        if (!original.id.equals(current.id) && (!original.isBlank() || !original.setup.equals(current.setup))) {
            throw new IllegalStateException("setup changed");
        }
        Checklists.Checklist result = current;
        // A field is written when this edit changed it, or when the other edit changed it or
        // holds a different value.
        boolean captionWins = !caption.equals(original.caption)
                || other != null && (!other.caption.equals(other.original.caption)
                || !caption.equals(other.caption));
        if (captionWins) result = result.withCaption(caption);
        boolean marketWins = !marketEnvironment.equals(original.marketEnvironment)
                || other != null && (!other.marketEnvironment.equals(other.original.marketEnvironment)
                || !marketEnvironment.equals(other.marketEnvironment));
        if (marketWins) result = result.withMarketEnvironment(marketEnvironment);
        return result;
    }

    /** Rebases onto {@code current}; fields equal to the other edit's take the current value. */
    ChecklistEdit rebase(ChecklistEdit other, Checklists.Checklist current) {
        // The revision is kept. Fields equal to the other edit's take the current value, so they
        // no longer count as changed against the new baseline.
        return new ChecklistEdit(current,
                caption.equals(other.caption) ? current.caption : caption,
                marketEnvironment.equals(other.marketEnvironment) ? current.marketEnvironment : marketEnvironment,
                revision);
    }
}
