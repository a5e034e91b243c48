package com.calnera.bookmap.pipper.help;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.WindowBounds;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.View;

/**
 * The Pipper guide window.
 *
 * <p>One dialog shows either the stages of the guided tour, driven by {@link OnboardingController}, or the Help book
 * rendered by {@link HelpPanel}.
 */
public final class TourWindow implements OnboardingController.Listener {

    private static final Color BACKGROUND = new Color(35, 39, 44);
    private static final Color TEXT_COLOR = new Color(232, 235, 238);
    private static final Color MUTED_COLOR = new Color(170, 178, 186);

    private final GuideHost host;
    private OnboardingController tour;

    // ===== Window & layout =====
    public final JDialog dialog = new JDialog((Frame) null, "Pipper", false);
    private final JPanel root = new JPanel(new BorderLayout());
    private final ScrollableContent contentPanel = new ScrollableContent();
    private final JScrollPane scrollPane = new JScrollPane(contentPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    // ===== Guided text =====
    private final JLabel stepLabel = new JLabel();
    private final JLabel titleLabel = new JLabel();
    private final JTextPane bodyPane = HelpPanel.createTextPane("");

    // ===== Help =====
    private final HelpPanel helpPanel = new HelpPanel();
    private final JPanel footer = new JPanel();
    private boolean helpMode;
    /** Set only on the EDT while {@link #startTour} cancels the previous tour, so its terminal state is ignored. */
    private boolean notifying;
    private String helpTopic = "Contents";
    private Rectangle lastBounds;

    /**
     * The dialog bounds last saved through the host while in Help mode; only a change is saved again.
     */
    private Rectangle syncedBounds;
    /** Incremented on every mode change, so a deferred tour start can tell that it has been superseded. */
    private long generation;

    /**
     * One action deferred until the current drag ends. A newer request replaces it; it is never a queue.
     */
    private Runnable pendingAction;

    // ===== Tour support =====
    /** Stage preview shown below the body text when the stage supports one. */
    private final TourPreview preview = new TourPreview();
    private final JPanel actionRow = new JPanel(new BorderLayout());

    // ===== Footer =====
    private final JButton previousButton = new JButton("Back");
    private final JButton backButton = new JButton();
    private final JButton nextButton = new JButton();

    /** Callout pointing at the current stage's anchor, shown beside {@link #dialog}. */
    private final CalloutOverlay callout = new CalloutOverlay();
    private final DialogMoveWatcher moveWatcher;

    /** Ensures a deferred tour start runs only once. */
    private final AtomicBoolean startScheduled = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private WorkspaceState workspace;

    /** Whether the UI has been built. Touched only on the EDT. */
    private boolean built;

    /** True while the dialog is being dragged; a stage change arriving mid-drag is buffered and applied on release.
     *  Set only on the EDT. */
    private boolean dragging;
    private Point dragStart;
    private Point dialogStart;
    /** A stage change buffered mid-drag; it always applies (the previous buffered one is superseded). */
    private GuideStage pendingStage;

    /** The stage currently presented. */
    private GuideStage currentStage;
    /**
     * -1 means the body has not been wrapped since its text was set.
     */
    private int lastWrapWidth = -1;
    private Rectangle screenBounds;
    private String pendingWindowKey;
    private int placementPasses;
    private int lastLoggedPass;

    public TourWindow(GuideHost guideHost) {
        if (guideHost == null)
            throw new IllegalArgumentException("host");
        this.host = guideHost;
        this.tour = new OnboardingController(guideHost);
        // The move watcher re-places the callout through reapplyCurrent.
        this.moveWatcher = new DialogMoveWatcher(guideHost, dialog, this::reapplyCurrent);
    }

    /** Shows the guide, starting the tour unless the dialog is already showing. */
    public void open() {
        present(true, null, null);
    }

    /** Whether the Help book (not a tour stage) is what the user currently sees. */
    public boolean isHelpOpen() {
        // A tour in progress makes this false even while Help is on screen.
        return helpMode && tour.getState() != OnboardingController.TourState.IN_PROGRESS;
    }

    /**
     * Opens Help at {@code topicKey}, or starts the lesson {@code lessonId}; the two are mutually exclusive.
     * With neither, a tour starts unless the dialog is already showing.
     */
    public void present(boolean force, String topicKey, String lessonId) {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("EDT only");
        if (topicKey != null && lessonId != null)
            throw new IllegalArgumentException("one education request");
        if (closed.get())
            return;
        // Only the latest request made during a drag is kept.
        if (dragging) {
            // Replayed once the drag ends.
            pendingAction = () -> present(force, topicKey, lessonId);
            return;
        }
        // Without force, a Help page already open is left as it is.
        if (!force && helpMode)
            return;
        buildUi();
        if (topicKey != null) {
            showHelp(topicKey);
        } else if (lessonId != null) {
            // The lesson id "quick" starts the default tour, the same as a null lesson.
            startTour("quick".equals(lessonId) ? null : lessonId);
        } else if (dialog.isShowing()) {
            return;
        } else {
            startTour(null);
        }
    }

    /** @param lessonId the lesson to select, or null. */
    private void startTour(String lessonId) {
        if (lessonId != null)
            LessonCatalog.findLesson(lessonId);
        // syncBounds saves only while helpMode is still true, so it must run before helpMode is
        // cleared below; otherwise the last Help size and place would be lost.
        syncBounds();
        // Create the new UI generation only after the old Help bounds have been read and saved.
        generation++;
        helpPanel.markStale();
        helpMode = false;
        // Cancel the old tour without reacting to its terminal state.
        notifying = true;
        try {
            tour.fail(null);
        } finally {
            notifying = false;
        }
        moveWatcher.stop();
        callout.hide();
        // A fresh controller for each start; startScheduled is reset so that its deferred start
        // may run.
        this.tour = new OnboardingController(host, lessonId);
        startScheduled.set(false);
        workspace = null;
        pendingWindowKey = null;
        currentStage = null;

        root.remove(helpPanel);
        root.add(contentPanel, BorderLayout.CENTER);
        root.add(footer, BorderLayout.SOUTH);
        dialog.setTitle("Pipper tour");
        dialog.setResizable(false);
        // A 1×1 minimum leaves pack free to size the card to its content.
        dialog.setMinimumSize(new Dimension(1, 1));
        FontSafe.installTitleSync(dialog);
        dialog.setVisible(true);

        // A deferred start runs only if no mode change, close or newer start happened since it was
        // queued; startScheduled also stops a second run for the same start.
        final long startGeneration = this.generation;
        // Start once the dialog is shown, unless a newer request has superseded this one.
        SwingUtilities.invokeLater(() -> {
            if (closed.get() || helpMode || generation != startGeneration || !startScheduled.compareAndSet(false, true))
                return;
            try {
                screenBounds = host.getDialogBounds();
                workspace = WorkspaceState.capture(host, dialog.getBounds());
                moveWatcher.start();
                tour.start(workspace, this);
            } catch (Throwable t) {
                tour.fail(t);
                if (tour.getState() == OnboardingController.TourState.NEVER_STARTED)
                    dismiss();
            }
        });
    }

    private void showHelp(String topicKey) {
        if (dragging) {
            pendingAction = () -> showHelp(topicKey);
            return;
        }
        // True only when coming from the tour, which is when the generated demo is suspended and
        // the window is first sized.
        final boolean first = !helpMode;
        // Navigation and lesson selection invalidate old document, focus and Finish continuations.
        generation++;
        helpMode = true;
        if (first) {
            tour.suspendGeneratedDemoForHelp();
        }
        helpTopic = HelpPanel.defaultPageKey(topicKey);
        moveWatcher.stop();
        callout.hide();

        root.remove(contentPanel);
        // showStage may have put the scroll pane rather than the content panel in the centre, so
        // both are removed.
        root.remove(scrollPane);
        root.remove(footer);
        root.add(helpPanel, BorderLayout.CENTER);
        if ("Lessons".equals(topicKey))
            helpPanel.showGuidedLessons(host::selectTab);
        else
            helpPanel.showTopic(helpTopic, this::showHelp);

        final java.util.List<String> pages = HelpPanel.allPageKeys();
        // Topics outside the page list give -1 and disable both Back and Next. Back stays enabled
        // on the first page, where stepHelp falls back to Contents.
        final int idx = pages.indexOf(helpTopic);
        helpPanel.backButton.setEnabled(idx >= 0);
        helpPanel.nextButton.setEnabled(idx >= 0 && idx + 1 < pages.size());
        helpPanel.returnToTourButton.setVisible(tour.getState() == OnboardingController.TourState.IN_PROGRESS);

        host.showComponent(helpPanel);
        dialog.setTitle("Pipper Help \u2014 " + HelpPanel.topicName(helpTopic));
        dialog.setResizable(true);

        // Only entering Help or reshowing a hidden dialog sizes the window; later navigation keeps
        // the size the user gave it.
        if (first || !dialog.isShowing()) {
            Rectangle anchor = lastBounds != null ? lastBounds : host.getHudBounds();
            Dimension pref = helpPanel.computeContentSize();
            Rectangle target = WindowBounds.computeBoundsForWindow(anchor, pref, new Dimension(630, 450), pref, dialog);
            WindowBounds.applyBounds(dialog, target, pref);
            // Recording the applied bounds as already synced means the move and resize events from
            // applying them do not save them to the host again.
            syncedBounds = new Rectangle(dialog.getBounds());
            lastBounds = new Rectangle(syncedBounds);
        }
        root.revalidate();
        root.repaint();
        dialog.setVisible(true);
    }

    private void stepHelp(int dir) {
        final java.util.List<String> pages = HelpPanel.allPageKeys();
        // Stepping past either end opens Contents. Example: from the last page of five (index 4),
        // +1 gives 5, which is out of range.
        final int idx = pages.indexOf(helpTopic) + dir;
        showHelp(idx >= 0 && idx < pages.size() ? pages.get(idx) : "Contents");
    }

    /**
     * In Help mode, remembers the visible dialog bounds and saves them through the host when they changed since
     * {@link #syncedBounds}.
     */
    private void syncBounds() {
        if (!helpMode || !dialog.isShowing() || closed.get())
            return;
        Rectangle current = dialog.getBounds();
        lastBounds = new Rectangle(current);
        // syncedBounds starts as null and equals(null) is false, so the first call in Help always
        // saves.
        if (!current.equals(syncedBounds)) {
            syncedBounds = new Rectangle(current);
            // The host gets its own copy, so later changes to current or syncedBounds do not reach
            // it.
            host.setHudBounds(new Rectangle(current));
        }
    }

    /** Leaves Help and re-enters the current stage of a tour in progress. */
    private void returnToTour() {
        // Checked before the drag deferral, so nothing is buffered when there is no tour to return
        // to.
        if (!helpMode || tour.getState() != OnboardingController.TourState.IN_PROGRESS)
            return;
        if (dragging) {
            pendingAction = this::returnToTour;
            return;
        }
        syncBounds();
        generation++;
        helpPanel.markStale();
        helpMode = false;
        root.remove(helpPanel);
        // Only the footer is put back here; showStage fills the centre when a stage is presented.
        root.add(footer, BorderLayout.SOUTH);
        dialog.setTitle("Pipper tour");
        dialog.setResizable(false);
        dialog.setMinimumSize(new Dimension(1, 1));
        // showHelp stopped the move watcher, so it is started again for the tour.
        moveWatcher.start();
        tour.reenterStage();
    }

    /** Saves the Help bounds and closes the guide. */
    private void dismiss() {
        syncBounds();
        close();
    }

    /** Idempotent — safe to call again after the guide has closed. */
    public void close() {
        // When already closed, teardown runs again without another fail or resetGuide.
        if (closed.get()) {
            teardown();
            return;
        }
        syncBounds();
        generation++;
        // Even if cancelling the tour throws, the guide still closes; compareAndSet makes teardown
        // and resetGuide run once however the guide is closed.
        try {
            tour.fail(null);
        } catch (Throwable ignored) {
            if (closed.compareAndSet(false, true)) {
                teardown();
                try {
                    host.resetGuide();
                } catch (Throwable ignored2) {
                }
            }
            return;
        }

        // If onState already closed the guide during fail, this does nothing.
        if (closed.compareAndSet(false, true)) {
            teardown();
            try {
                host.resetGuide();
            } catch (Throwable ignored) {
            }
        }
    }

    public OnboardingController getTour() {
        return tour;
    }

    public boolean isDragging() {
        return dragging;
    }

    /** Windows Pipper owns. */
    public java.util.List<Window> getWindows() {
        final java.util.List<Window> windows = new ArrayList<Window>(2);
        if (!closed.get() && dialog.isDisplayable())
            windows.add(dialog);
        final Window calloutWindow = callout.getWindow();
        if (calloutWindow != null)
            windows.add(calloutWindow);
        return windows;
    }

    // ======================================================================
    // OnboardingController.Listener
    // ======================================================================

    @Override
    public void onStage(GuideStage stage) {
        // In Help, the stage is only recorded; it is not buffered as pending, and Help stays on
        // screen.
        if (helpMode) {
            // Remember the stage but leave Help on screen.
            currentStage = stage;
            return;
        }
        // Only the latest stage arriving during a drag is kept.
        if (dragging) {
            pendingStage = stage;
            return;
        }
        pendingStage = null;
        showStage(stage);
        applyStage(stage);
    }

    /** A scripted tour that finishes returns to the guided lessons; any other terminal state closes the guide. */
    @Override
    public void onState(OnboardingController.TourState state) {
        if (notifying)
            return; // the previous tour is being cancelled by startTour
        // A finished scripted tour shows the guided lessons and keeps the window; every other
        // terminal state closes the guide once.
        if (tour.hasScript() && state == OnboardingController.TourState.FINISHED) {
            showHelp("Lessons");
            return;
        }
        if (!closed.compareAndSet(false, true))
            return;
        teardown();
        try {
            host.resetGuide();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onFinish() {
        showHelp("Lessons");
    }

    @Override
    public void onError(Throwable error) {
    }

    // ======================================================================
    // UI construction
    // ======================================================================

    private void buildUi() {
        if (built)
            return;
        built = true;
        // Closing goes through the listener below instead of hiding the dialog: Help is dismissed
        // and a tour is finished.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (helpMode) dismiss();
                else tour.finish();
            }
        });

        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(BACKGROUND);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        stepLabel.setForeground(MUTED_COLOR);
        stepLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titleLabel.setForeground(TEXT_COLOR);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 4f));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        bodyPane.setEditable(false);
        bodyPane.setFocusable(false);
        bodyPane.setOpaque(false);
        bodyPane.setForeground(TEXT_COLOR);
        bodyPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        bodyPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        bodyPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // wrapBody resizes bodyPane to the width it records in lastWrapWidth, so the
                // resize event it causes has the same width and is skipped instead of looping.
                if (hasStage(currentStage) && bodyPane.getWidth() > 0
                        && bodyPane.getWidth() != lastWrapWidth && !closed.get()) {
                    wrapBody(bodyPane.getWidth());
                    contentPanel.revalidate();
                }
            }
        });

        preview.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionRow.setOpaque(false);
        actionRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
        footer.setAlignmentX(Component.LEFT_ALIGNMENT);
        footer.add(previousButton);
        footer.add(Box.createHorizontalGlue());
        footer.add(backButton);
        footer.add(Box.createHorizontalStrut(8));
        footer.add(nextButton);

        previousButton.addActionListener(e -> tour.previous());
        backButton.addActionListener(e -> tour.back());
        nextButton.addActionListener(e -> tour.next());

        contentPanel.add(stepLabel);
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(titleLabel);
        contentPanel.add(bodyPane);
        contentPanel.add(preview);
        contentPanel.add(actionRow);
        contentPanel.add(Box.createVerticalStrut(10));
        root.add(footer, BorderLayout.SOUTH);

        // Help footer (used only in help mode).
        helpPanel.contentsButton.addActionListener(e -> showHelp("Contents"));
        helpPanel.backButton.addActionListener(e -> stepHelp(-1));
        helpPanel.nextButton.addActionListener(e -> stepHelp(1));
        helpPanel.guidedLessonsButton.addActionListener(e -> showHelp("Lessons"));
        helpPanel.closeButton.addActionListener(e -> dismiss());
        helpPanel.returnToTourButton.addActionListener(e -> returnToTour());

        // Outside Help, syncBounds returns at once, so only Help moves and resizes are saved.
        dialog.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentMoved(java.awt.event.ComponentEvent e) { syncBounds(); }
            @Override public void componentResized(java.awt.event.ComponentEvent e) { syncBounds(); }
        });

        // ESC dismisses Help or skips the tour.
        root.setBackground(BACKGROUND);
        root.add(contentPanel, BorderLayout.CENTER);
        installDragging(root);
        // Bound in the focused window, so ESC works wherever focus is inside the dialog.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "pipper.onboarding.leave");
        root.getActionMap().put("pipper.onboarding.leave", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (helpMode) dismiss();
                else tour.skip();
            }
        });
        host.measurePanel(dialog, root);
        host.showComponent(root);
    }

    private void installDragging(final JComponent c) {
        MouseAdapter listener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragging = true;
                dragStart = e.getLocationOnScreen();
                dialogStart = dialog.getLocation();
            }
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!dragging || dragStart == null || dialogStart == null)
                    return;
                Point now = e.getLocationOnScreen();
                // The dialog follows the pointer's offset from the press. Example: dialog at
                // 100,200, press at 500,300, pointer now at 520,290 gives 120,190.
                dialog.setLocation(dialogStart.x + (now.x - dragStart.x),
                        dialogStart.y + (now.y - dragStart.y));
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if (!dragging)
                    return;
                // The drag ends first, so an action replayed below is not deferred again by its
                // own dragging check.
                endDrag();
                // The action deferred during the drag, if any, runs instead of anything else.
                Runnable action = pendingAction;
                pendingAction = null;
                if (action != null) {
                    action.run();
                    return;
                }

                // In Help, releasing only saves the bounds; there is no stage to place.
                if (helpMode) {
                    syncBounds();
                    return;
                }
                GuideStage s = pendingStage;
                pendingStage = null;
                if (s != null) {
                    // Apply the stage that arrived during the drag.
                    showStage(s);
                    applyStage(s);
                    return;
                }

                // Re-place the callout for the current stage.
                reapplyCurrent();
            }
        };
        c.addMouseListener(listener);
        c.addMouseMotionListener(listener);
    }

    private void endDrag() {
        dragging = false;
        dragStart = null;
        dialogStart = null;
    }

    // ======================================================================
    // Stage presentation
    // ======================================================================

    private void showStage(GuideStage stage) {
        currentStage = stage;
        stepLabel.setText(progressLabel(stage));
        titleLabel.setText(stage.getTitle());
        HelpPanel.setFormattedText(bodyPane, stage.joinParagraphs());
        // Reset so the first resize after new text always rewraps it.
        lastWrapWidth = -1;
        boolean scrollable = hasStage(stage);
        root.remove(contentPanel);
        root.remove(scrollPane);
        if (scrollable) {
            // The scroll pane only viewports the one content panel.
            scrollPane.setViewportView(contentPanel);
        }
        root.add(scrollable ? scrollPane : (Component) contentPanel, BorderLayout.CENTER);
        // Sizes from the previous stage are cleared so pack measures this stage afresh; sizeBody
        // sets them again.
        bodyPane.setPreferredSize(null);
        bodyPane.setMinimumSize(null);
        bodyPane.setMaximumSize(null);
        preview.setPreferredSize(null);
        // The action row is cleared so per-stage buttons do not pile up across stages.
        actionRow.removeAll();

        if (stage.getId() == 2) {
            JButton dataFolder = new JButton("Open data folder");
            dataFolder.setToolTipText(host.resolveText(
                    "Opens the .pipper folder where your settings, Trade Log and license are kept on this computer."));
            dataFolder.addActionListener(e -> host.flushSettings());
            JPanel folderWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
            folderWrap.setOpaque(false);
            folderWrap.add(dataFolder);
            actionRow.add(folderWrap, BorderLayout.WEST);
        }
        // No Back on stages 1 and 17–19.
        boolean backAvailable = stage.getId() != 1 && stage.getId() != 17
                && stage.getId() != 18 && stage.getId() != 19;
        previousButton.setVisible(backAvailable);

        nextButton.setText(stage.getPrimaryAction());
        // Stage 17 shows its secondary action only when extra stages exist.
        boolean secondary = !stage.getSecondaryAction().isEmpty() && (stage.getId() != 17 || TourStages.hasExtraStages());
        backButton.setText(secondary ? stage.getSecondaryAction() : "");
        backButton.setVisible(secondary);

        host.showComponent(root);
    }

    /** Step counter: the stage's position among the tour's stages that build for this host. */
    private String progressLabel(GuideStage stage) {
        int current = 0;
        int total = 0;
        // Stages that do not build for this host are left out of both counts. Example: ids 1, 2,
        // 3, 4, with 2 not building, and stage 3 current gives "2 of 3".
        for (int id : tour.getStageIds()) {
            if (StageBuilder.buildStage(id, host) == null)
                continue;
            total++;
            if (id == stage.getId())
                current = total;
        }
        // A stage that is not among the built ones gets the generic title instead of a count.
        if (current == 0 || total == 0)
            return "Pipper tour";
        return tour.getTitle() + " \u00b7 " + current + " of " + total;
    }

    private void applyStage(GuideStage stage) {
        // No placement while the user drags the dialog.
        if (dragging)
            return;
        try {
            // Re-evaluate the preview for this stage before measuring.
            syncPreview(stage, isUsable(anchorFor(stage)));
            layoutWindow(true);
            Rectangle authoritativeCard = dialog.getBounds();
            // The window the previous stage opened is closed, if it was closed before the tour,
            // before this stage places its own target.
            consumePendingWindow();
            final Rectangle hud;
            // An interactive stage stacks the card above the HUD; if both do not fit, the stage is
            // replaced by its demo fallback.
            if (isInteractive(stage)) {
                Rectangle hudWindow = host.isWindowOpen("hud") ? host.getWindowBounds("hud") : null;
                PopupLayout.Placement pair = hudWindow == null ? null
                        : PopupLayout.placeStackedPair(screenBounds, dialog.getSize(), hudWindow.getSize());
                if (pair != null) {
                    dialog.setBounds(pair.getTop());
                    host.setWindowBounds("hud", pair.getBottom());
                    authoritativeCard = dialog.getBounds();
                    hud = pair.getBottom();
                } else {
                    // The card and the HUD do not fit together: fall back to the demo stage.
                    try {
                        host.focusWindow("[TOUR] interaction fallback card=" + describe(authoritativeCard)
                                + " hud=" + describe(hudWindow) + " screen=" + describe(screenBounds)
                                + " demo=" + host.hasExtendedAccess());
                    } catch (Throwable ignored) {
                    }
                    GuideStage fallback = tour.prepareStage(stage.getId());
                    // With no demo stage to fall back to, the exception is caught below and fails
                    // the tour.
                    if (fallback == null)
                        throw new IllegalStateException("demo fallback");
                    stage = fallback;
                    showStage(stage);
                    syncPreview(stage, false);
                    layoutWindow(true);
                    authoritativeCard = dialog.getBounds();
                    hud = hudFallbackBounds(authoritativeCard);
                }
            } else {
                restoreHud(stage);
                hud = hudBoundsFor(stage, authoritativeCard);
            }
            placeTarget(stage, authoritativeCard, hud);
            // The callout is placed from the dialog bounds after the target window is placed.
            placeWindow(stage, dialog.getBounds(), true);
        } catch (Throwable t) {
            // Any placement failure fails the tour.
            tour.fail(t);
        }
    }

    /** Packs the dialog, then centres it on the screen or, without recentring, keeps its place clamped to the screen. */
    private void layoutWindow(boolean preserveCenter) {
        Point dialogBefore = dialog.getLocation();
        // Measured before sizeBody, which sizes the scroll pane from screenBounds.
        screenBounds = host.getDialogBounds();
        if (hasStage(currentStage))
            sizeBody();
        dialog.pack();
        // Measure the screen again after packing.
        screenBounds = host.getDialogBounds();
        Rectangle target = PopupLayout.centerIn(screenBounds, dialog.getSize());
        placementPasses++;
        logPlacement(dialogBefore, target, preserveCenter);
        if (target == null)
            return; // no workspace to be centred on: the bounds it arrived with stand
        // Without recentring, the old position is clamped into the display. Example: display x 0,
        // width 1920, card width 600, previous x 1500 gives min(1500, 1320) = 1320. A card wider
        // than the display gets x 0.
        if (!preserveCenter) {
            // A resize keeps the dialog's existing place within the display.
            target.x = Math.min(Math.max(dialogBefore.x, screenBounds.x),
                    Math.max(screenBounds.x, screenBounds.x + screenBounds.width - target.width));
            target.y = Math.min(Math.max(dialogBefore.y, screenBounds.y),
                    Math.max(screenBounds.y, screenBounds.y + screenBounds.height - target.height));
        }
        // Stage 21 sits at the right edge of the display.
        if (preserveCenter && currentStage != null && currentStage.getId() == 21)
            target.x = screenBounds.x + screenBounds.width - target.width;
        dialog.setBounds(target);
    }

    private static boolean hasStage(GuideStage stage) {
        return stage != null;
    }

    /** Caps the scroll pane to the screen so that overflowing text scrolls. */
    private void sizeBody() {
        Insets insets = dialog.getInsets();
        // The width is the larger of 520 and 44 widths of 'm', capped to the display minus the
        // dialog insets. With 'm' 13 px wide and a 1920 px display this is 572.
        int width = Math.max(1, Math.min(Math.max(520, bodyPane.getFontMetrics(bodyPane.getFont()).charWidth('m') * 44),
                screenBounds.width - insets.left - insets.right));
        int height = Math.max(1,
                screenBounds.height - insets.top - insets.bottom - footer.getPreferredSize().height);
        // An interactive stage shares the screen height with the open HUD.
        if (isInteractive(currentStage) && host.isWindowOpen("hud")) {
            Rectangle hud = host.getWindowBounds("hud");
            if (hud != null)
                height = Math.min(height, Math.max(1, PopupLayout.availableHeight(screenBounds, hud.getSize())
                        - insets.top - insets.bottom - footer.getPreferredSize().height));
        }
        // Despite its name, this is the vertical scrollbar width; wrapping the text narrower by
        // that amount keeps it out from under the scrollbar.
        int bodyWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width;
        Insets contentInsets = contentPanel.getInsets();
        int wrapWidth = Math.max(1, width - contentInsets.left - contentInsets.right - bodyWidth - 4);
        wrapBody(wrapWidth);
        if (currentStage.getId() == 21)
            preview.setPreferredSize(preview.sizedFor(Math.min(wrapWidth, preview.getPreferredSize().width)));
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(BACKGROUND);
        scrollPane.getVerticalScrollBar().setUnitIncrement(bodyPane.getFontMetrics(bodyPane.getFont()).getHeight());
        // The viewport is as tall as the content up to the available height; beyond that the body
        // scrolls.
        scrollPane.setPreferredSize(new Dimension(width, Math.min(height, contentPanel.getPreferredSize().height)));
        scrollPane.setMinimumSize(new Dimension(1, 1));
    }

    private void wrapBody(int width) {
        lastWrapWidth = width;
        Insets insets = bodyPane.getInsets();
        View view = bodyPane.getUI().getRootView(bodyPane);
        // An unbounded height lets the root view report the full wrapped height at this width.
        view.setSize(Math.max(1, width - insets.left - insets.right), Float.MAX_VALUE);
        int height = Math.max(1, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom);
        bodyPane.setSize(width, height); // lays the text out at this width
        int end = bodyPane.getDocument().getLength();
        if (end > 0) {
            try {
                // The last character's rectangles must fit below the measured height too.
                Rectangle2D first = bodyPane.modelToView2D(end - 1);
                Rectangle2D last = bodyPane.modelToView2D(end);
                height = Math.max(height, (int) Math.ceil(Math.max(
                        first.getMaxY(), last.getMaxY())) + insets.bottom);
            } catch (BadLocationException e) {
                // This exception reaches the caller; from applyStage it fails the tour.
                throw new IllegalStateException("Unable to measure the complete lesson", e);
            }
        }
        // Keep the text pane's maximum height as well, so BoxLayout does not truncate it below the measured height.
        bodyPane.setPreferredSize(new Dimension(width, height));
        bodyPane.setMinimumSize(new Dimension(1, height));
        bodyPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    }

    /** Whether the anchor exists and has an area. */
    private static boolean isUsable(Rectangle bounds) {
        return bounds != null && bounds.width > 0 && bounds.height > 0;
    }

    /** Placement passes since the tour card was built. */
    int placementPasses() {
        return placementPasses;
    }

    /** Resize count reported by the move watcher. */
    int resizeCount() {
        return moveWatcher.getResizeCount();
    }

    /** Logs placement passes whose count is one or a power of two, each at most once. */
    private void logPlacement(Point before, Rectangle after, boolean rebuilt) {
        final int pass = placementPasses;
        // Passes 1, 2, 4, 8 and so on are logged; lastLoggedPass keeps each from being logged
        // twice.
        final boolean doubling = pass == 1 || Integer.bitCount(pass) == 1;
        if (!doubling || pass <= lastLoggedPass)
            return;
        lastLoggedPass = pass;
        try {
            host.focusWindow("[TOUR] placement pass=" + pass + " schedules="
                    + moveWatcher.getResizeCount() + " recenter=" + rebuilt + " display="
                    + describe(screenBounds) + " cardBefore=" + (before == null
                    ? "null" : before.x + "," + before.y) + " cardAfter=" + describe(after));
        } catch (Throwable ignored) {
        }
    }

    private static String describe(Rectangle rectangle) {
        return rectangle == null ? "null"
                : rectangle.x + "," + rectangle.y + " " + rectangle.width + "x" + rectangle.height;
    }

    /** Single reconciliation for preview shown-ness: shown ⟺ the preview accepts the stage, no callout is anchored and
     *  the stage is not interactive. Returns whether shown-ness changed. */
    private boolean syncPreview(final GuideStage stage, final boolean calloutAnchored) {
        final boolean show = preview.accepts(stage.getId(), stage.getHighlight()) && !calloutAnchored && !isInteractive(stage);
        if (show == preview.isVisible())
            return false;
        preview.setVisible(show);
        return true;
    }

    private boolean isInteractive(GuideStage stage) {
        return stage != null && host.hasExtendedAccess()
                && (stage.getId() == 5 || stage.getId() == 6);
    }

    private Rectangle hudBoundsFor(GuideStage stage, Rectangle dialog) {
        if (stage.getHighlight() != GuideStage.StageHighlight.HUD
                && stage.getHighlight() != GuideStage.StageHighlight.HUD_STRIP) {
            return null;
        }
        if (!host.isWindowOpen("hud"))
            return null;
        Rectangle current = host.getWindowBounds("hud");
        if (current == null) {
            return null;
        }
        // With no room around the card, the HUD is closed rather than overlapping it.
        Rectangle target = PopupLayout.placeAroundAnchor(screenBounds, dialog, current.getSize());
        if (target == null) {
            host.setWindowOpen("hud", false);
            return null;
        }
        host.setWindowBounds("hud", target);
        return target;
    }

    private Rectangle hudFallbackBounds(Rectangle dialog) {
        if (!host.isWindowOpen("hud"))
            return null;
        Rectangle current = host.getWindowBounds("hud");
        if (current == null)
            return null;
        Rectangle target = PopupLayout.placeAroundAnchor(screenBounds, dialog, current.getSize());
        if (target == null) {
            host.setWindowOpen("hud", false);
            return null;
        }
        host.setWindowBounds("hud", target);
        return target;
    }

    private void restoreHud(GuideStage stage) {
        if (stage.getHighlight() == GuideStage.StageHighlight.HUD
                || stage.getHighlight() == GuideStage.StageHighlight.HUD_STRIP || workspace == null) {
            return;
        }
        Boolean wasOpen = workspace.getPanelVisibility().get("hud");
        Rectangle bounds = workspace.getPanelBounds().get("hud");
        // A HUD with no recorded state is left as it is.
        if (wasOpen != null) {
            host.setWindowOpen("hud", wasOpen);
        }
        if (Boolean.TRUE.equals(wasOpen) && bounds != null) {
            // Put the HUD back where it was before the tour.
            host.setWindowBounds("hud", bounds);
        }
    }

    public void pauseTour() {
        tour.pause();
    }

    private void placeTarget(GuideStage stage, Rectangle dialog, Rectangle hud) {
        String key = windowKeyFor(stage.getTarget());
        if (key == null) {
            return;
        }
        host.setWindowOpen(key, true);
        tour.pause();
        Rectangle current = host.getWindowBounds(key);
        Dimension minimum = host.getMinimumSize(key);
        Dimension sized = PopupLayout.fitSizeWithMinimum(current, host.getWindowSize(key), minimum);
        Rectangle target = PopupLayout.placeSideColumnSized(
                screenBounds, dialog, hud, sized, minimum);
        // A panel not recorded in the workspace is closed as well.
        if (target == null) {
            // No room: hide the panel unless it was open before the tour (always on stage 21).
            Boolean wasOpen = workspace == null ? null : workspace.getPanelVisibility().get(key);
            if (stage.getId() == 21 || wasOpen == null || !wasOpen)
                host.setWindowOpen(key, false);
            return;
        }
        host.setWindowBounds(key, target);
        if (stage.getTarget() == GuideStage.StageTarget.SETTINGS_LICENSE) {
            host.setSetting("settings", "About");
        }
        if (stage.getId() == 20) {
            tour.recordNote("Journal");
        }
        if (stage.getId() == 21) {
            tour.recordNote("Stats");
        }
        // Remembered so the next stage can close this panel again if it was closed before the
        // tour.
        pendingWindowKey = key;
    }

    private Rectangle anchorFor(GuideStage stage) {
        // A lesson heading anchors on its tab, stage 21 on the chart, and any other stage on its
        // highlight.
        String key = LessonCatalog.getHeadingKey(stage.getId());
        if (key != null)
            return host.getTabBounds(key);
        return stage.getId() == 21 ? host.getChartBounds() : host.getStageBounds(stage.getHighlight());
    }

    private void consumePendingWindow() {
        String key = pendingWindowKey;
        pendingWindowKey = null;
        if (key == null)
            return;
        Boolean wasOpen = workspace == null ? null : workspace.getPanelVisibility().get(key);
        if (wasOpen != null && !wasOpen) {
            // Close the panel the previous stage opened if it was closed before the tour.
            host.setWindowOpen(key, false);
        }
    }

    private static String windowKeyFor(GuideStage.StageTarget target) {
        switch (target) {
            case JOURNAL:
                return "journal";
            case SETTINGS:
            case SETTINGS_LICENSE:
                return "settings";
            default:
                return null;
        }
    }

    private void placeWindow(GuideStage stage, Rectangle beside, boolean preserveCenter) {
        Rectangle anchor = anchorFor(stage);
        // The callout shows only for an anchor with an area, and only if show reports success.
        boolean anchored = isUsable(anchor) && callout.show(anchor, screenBounds, beside, "stage-" + stage.getId());
        if (!anchored) {
            callout.hide();
        }
        // Showing or hiding the preview changes the card size: lay it out again and re-anchor the callout.
        if (syncPreview(stage, anchored)) {
            layoutWindow(preserveCenter);
            if (anchored)
                callout.show(anchor, screenBounds, dialog.getBounds(), "stage-" + stage.getId());
        }
    }

    private void reapplyCurrent() {
        // Nothing is re-placed during a drag, in Help, after close, or before a stage has been
        // shown.
        if (dragging || helpMode || closed.get() || currentStage == null)
            return;
        try {
            // A card that a window manager kept at the size it was shown at (1×1) is sized for its stage again.
            layoutWindow(false);
            placeWindow(currentStage, dialog.getBounds(), false);
        } catch (Throwable ignored) {
            // Re-placement is cosmetic; on failure only the callout is hidden.
            callout.hide();
        }
    }

    private void teardown() {
        endDrag();
        // Bumping the generation invalidates a start still queued by startTour.
        generation++;
        pendingAction = null;
        helpPanel.markStale();
        pendingStage = null;
        currentStage = null;
        // Each step is guarded on its own, so one failure does not keep the later steps from
        // running.
        try {
            moveWatcher.stop();
        } catch (Throwable ignored) {
        }
        try {
            callout.close();
        } catch (Throwable ignored) {
        }
        try {
            dialog.setVisible(false);
            dialog.dispose();
        } catch (Throwable ignored) {
        }
    }

    /** Tracks the viewport width so the scroll pane scrolls the card only vertically. */
    private static final class ScrollableContent extends JPanel implements Scrollable {
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 24; }
        /**
         * One page minus one unit, and never less than 1.
         */
        @Override public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return Math.max(1, v.height - 24); }
        /**
         * Tracking the viewport width means there is never horizontal scrolling; the text wraps to
         * the viewport width instead.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
