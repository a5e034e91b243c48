/*
 * Lays out the guide panel from top to bottom: version heading, tagline, an optional
 * onboarding-tour button with a hidden hint line, a hotkey note, buttons that open settings and
 * the readouts, a what's-new button, an update check and the support controls. Most dynamic text,
 * the note, spacer and separator components and the button actions come from a GuideActions
 * implementation, so the class keeps no state beyond constants. The update check keeps its
 * button's enabled state in step with canCheckUpdates through a listener on the status label's
 * text.
 */
package com.calnera.bookmap.pipper.ui.panel;

import com.calnera.bookmap.pipper.support.SupportControls;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Builds the Pipper addon's About / getting-started / hotkey-guide panel.
 *
 *  The shell supplies each dynamic piece through {@link GuideActions}. */
public final class GuidePanel {

    /** The update-check helper text shown while a check is possible. */
    public static final String RELEASE_HINT = "Checks the public release once when clicked.";

    /** Wrap width for the check-status label. */
    private static final int WRAP_WIDTH = 264;

    /**
     * Muted grey for secondary text: the tagline and the update status.
     */
    private static final Color MUTED_COLOR = new Color(150, 154, 162);
    /**
     * The tour button is green with dark text so it stands out from the default-styled buttons.
     */
    private static final Color ACCENT_COLOR = new Color(64, 200, 96);
    private static final Color DARK_TEXT_COLOR = new Color(18, 31, 22);
    /**
     * Amber for the tour's running hint.
     */
    private static final Color WARM_COLOR = new Color(194, 154, 77);

    private GuidePanel() {}

    /** Shell-provided dependencies. The layout asks through this for its text, its note /
     *  separator / spacer components, its tooltip text and its support-control callbacks. */
    public interface GuideActions {
        /**
         * Read once, when build creates the heading.
         */
        String getVersion();

        /**
         * Takes HTML markup; build passes entities such as &mdash; and &rarr;.
         */
        JComponent createNote(String html);

        Component spacer(int height);

        Component separator();

        /** Tooltip text for the given description. */
        String tooltipFor(String text);

        /** "Open Pipper settings". */
        void openSettings();

        /**
         * Hands the update status label to the shell, which may change its text later; each text
         * change re-evaluates the check button.
         */
        void bindStatusLabel(JLabel label);

        /**
         * Read at build time, after each check, and on every status text change.
         */
        boolean canCheckUpdates();

        void checkForUpdates();

        /**
         * Shown in the status label at build time when checks are not possible.
         */
        String getUpdateError();

        /** "Open HUD readout". */
        void openHudReadout();

        /** "Open readout box". */
        void openReadoutBox();

        /** Passed to the support controls as their first callback. */
        void dimComponent(Component child);

        /** Passed to the support controls as their second callback. */
        void restoreComponent(Component child);

        /** True when the onboarding tour button should be shown. */
        boolean isTourAvailable();

        /** Starts the onboarding tour; the layout refreshes the button's status line afterwards. */
        void startTour();

        /**
         * Read after startTour returns, to decide whether the hint shows.
         */
        boolean isTourRunning();

        /** Hint shown under the tour button while the tour runs. */
        String getTourHint();
    }

    /** Fills {@code panel} with the guide content. */
    public static void build(JPanel panel, GuideActions actions) {
        // A vertical BoxLayout. Each child created here sets LEFT_ALIGNMENT so the column lines up
        // on the left edge.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));

        JLabel heading = new JLabel("Pipper  v" + actions.getVersion());
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 15f));
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(heading);
        JComponent tagline = actions.createNote(
                "Your trading cockpit in Bookmap &mdash; planning, discipline, and review.");
        tagline.setForeground(MUTED_COLOR);
        panel.add(tagline);
        // The tour button sits under the tagline, before the first separator, and adds nothing
        // when the tour is unavailable.
        addTourButton(panel, actions);

        panel.add(actions.spacer(8));
        panel.add(actions.separator());
        panel.add(actions.spacer(8));

        panel.add(actions.createNote(
                "<b>Hotkeys</b> &mdash; assign once in Settings &rarr; Keyboard&nbsp;shortcuts &rarr; "
                        + "Addons &rarr; Pipper (Long / Short / Clear), then hover the heatmap and "
                        + "press your key. Drag the stop or target line to adjust."));

        panel.add(actions.spacer(10));
        panel.add(actions.separator());
        panel.add(actions.spacer(8));

        JButton settingsButton = new JButton("Open Pipper settings");
        settingsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        settingsButton.setToolTipText(actions.tooltipFor("Opens Pipper's settings "
                + "in its own window (HUD, Voice, License, Plan, Live, Visual). Re-opens/raises "
                + "the same window if it's already open."));
        // Each click calls openSettings; whether an open window is reused is up to the shell.
        settingsButton.addActionListener(event -> actions.openSettings());
        panel.add(settingsButton);
        panel.add(actions.spacer(6));

        JButton hudButton = new JButton("Open HUD readout");
        hudButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        hudButton.addActionListener(event -> actions.openHudReadout());
        panel.add(hudButton);
        panel.add(actions.spacer(4));

        JButton readoutButton = new JButton("Open readout box");
        readoutButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        readoutButton.addActionListener(event -> actions.openReadoutBox());
        panel.add(readoutButton);
        panel.add(actions.spacer(6));

        // This button comes from SupportControls, not from GuideActions.
        panel.add(SupportControls.createWhatsNewButton());

        addUpdateCheck(panel, actions);

        panel.add(actions.spacer(4));
        // The dim and restore callbacks are passed as method references, so the shell decides what
        // they do to each child.
        SupportControls.addSupportControls(panel, actions::dimComponent, actions::restoreComponent);
    }

    private static void addTourButton(JPanel panel, GuideActions actions) {
        if (!actions.isTourAvailable()) return;

        panel.add(actions.spacer(8));
        JButton tour = new JButton("Take the onboarding tour");
        tour.setAlignmentX(Component.LEFT_ALIGNMENT);
        tour.setBackground(ACCENT_COLOR);
        tour.setForeground(DARK_TEXT_COLOR);
        tour.setOpaque(true);
        tour.setFocusPainted(true);
        tour.setFont(tour.getFont().deriveFont(Font.BOLD));
        tour.setMargin(new Insets(10, 14, 10, 14));
        // The hint text is read only once, here, and the label starts hidden.
        JLabel state = new JLabel(actions.getTourHint());
        state.setForeground(WARM_COLOR);
        state.setFocusable(false);
        state.setVisible(false);
        state.setAlignmentX(Component.LEFT_ALIGNMENT);
        // After startTour returns, visibility follows isTourRunning, so a tour that ends at once
        // leaves the hint hidden.
        tour.addActionListener(event -> {
            actions.startTour();
            state.setVisible(actions.isTourRunning());
        });
        panel.add(tour);
        panel.add(state);
    }

    private static void addUpdateCheck(JPanel panel, GuideActions actions) {
        panel.add(actions.spacer(4));
        JButton check = new JButton("Check for updates");
        check.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The button's enabled state and the status text are both chosen from canCheckUpdates at
        // build time.
        check.setEnabled(actions.canCheckUpdates());
        JLabel status = new JLabel(actions.canCheckUpdates() ? RELEASE_HINT : actions.getUpdateError());
        status.setForeground(MUTED_COLOR);
        HtmlLabels.autoFit(status, WRAP_WIDTH);
        // Registered before bindStatusLabel, so text the shell sets during or after binding also
        // refreshes the button.
        status.addPropertyChangeListener("text", event -> check.setEnabled(actions.canCheckUpdates()));
        actions.bindStatusLabel(status);
        check.addActionListener(event -> {
            actions.checkForUpdates();
            // Re-read after the check, so the button reflects whatever canCheckUpdates reports
            // once the check has run.
            check.setEnabled(actions.canCheckUpdates());
        });
        panel.add(check);
        panel.add(status);
    }
}
