/*
 * Builds a row of two combo boxes, one for the trade bucket and one for the setup, plus a plan
 * summary label, and appends them to a caller's prompt panel. create fills and preselects the
 * boxes and returns a holder whose getters later turn the selections back into values: the bucket
 * by index into MODES, and the setup by index, with slot 0 meaning none.
 */
package com.calnera.bookmap.pipper.missed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/**
 * Bucket (live/sim/replay) and setup selectors added to a missed-trade prompt.
 */
public final class BucketSetup
{
    /**
     * Order matters here: create adds the display texts in this order, and getMode maps the
     * selected index back through this array.
     */
    private static final String[] MODES = {"live", "sim", "replay"};

    private final JComboBox<String> bucketBox;
    private final JComboBox<String> setupBox;

    private BucketSetup(JComboBox<String> bucketBox, JComboBox<String> setupBox)
    {
        this.bucketBox = bucketBox;
        this.setupBox = setupBox;
    }

    /** Build the bucket/setup row into {@code prompt}. {@code setups} may be null or empty. */
    public static BucketSetup create(JPanel prompt, String initialMode, List<String> setups, String initialSetup, String planSummary, String noSetupLabel)
    {
        JComboBox<String> bucketBox = new PlaceholderComboBox<>();
        for (String m : MODES) bucketBox.addItem(MissedText.modeText(m));
        // Any mode that FeedSource.isKnownSource rejects falls back to sim.
        bucketBox.setSelectedItem(MissedText.modeText(FeedSource.isKnownSource(initialMode) ? initialMode : "sim"));

        JComboBox<String> setupBox = new PlaceholderComboBox<>();
        // Slot 0 is the no-setup entry, and getSetup returns null for it. Null or blank setups are
        // skipped and the rest are trimmed.
        setupBox.addItem(noSetupLabel);
        if (setups != null) for (String s : setups) if (s != null && !s.trim().isEmpty()) setupBox.addItem(s.trim());
        // A saved setup that is missing from the list is appended so it can still be selected. If
        // it equals noSetupLabel, that slot is selected and getSetup still returns null.
        if (initialSetup != null && !initialSetup.trim().isEmpty())
        {
            boolean present = false;
            for (int i = 0; i < setupBox.getItemCount(); i++) if (setupBox.getItemAt(i).equals(initialSetup.trim())) present = true;
            if (!present) setupBox.addItem(initialSetup.trim());
            setupBox.setSelectedItem(initialSetup.trim());
        }

        prompt.add(Box.createVerticalStrut(8));
        prompt.add(row(new JLabel("Bucket:"), bucketBox, new JLabel("Setup:"), setupBox));

        prompt.add(Box.createVerticalStrut(6));
        JLabel plan = new JLabel(planSummary == null
                ? "No plan drawn. You can add the stop and targets later on the Missed tab." : planSummary);
        plan.setAlignmentX(Component.LEFT_ALIGNMENT);
        prompt.add(plan);
        return new BucketSetup(bucketBox, setupBox);
    }

    private static JPanel row(Component... comps)
    {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0))
        {
            // Width is unbounded but height is pinned to the preferred height, so a BoxLayout
            // parent stretches the row sideways only.
            @Override
            public Dimension getMaximumSize()
            {
                Dimension pref = getPreferredSize();
                return new Dimension(Integer.MAX_VALUE, pref.height);
            }
        };
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (Component c : comps) p.add(c);
        return p;
    }

    /** The chosen bucket (live/sim/replay). */
    public String getMode()
    {
        int i = bucketBox.getSelectedIndex();
        return (i >= 0 && i < MODES.length) ? MODES[i] : "sim";
    }

    /** The chosen setup label, or null for "no setup". */
    public String getSetup()
    {
        int i = setupBox.getSelectedIndex();
        return i <= 0 ? null : setupBox.getItemAt(i);
    }
}
