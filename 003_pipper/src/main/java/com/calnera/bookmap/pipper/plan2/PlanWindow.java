package com.calnera.bookmap.pipper.plan2;

import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * The plan-setup window: a single non-modal {@link JDialog} built on the first
 * {@link #show()}, hidden by Esc, by a focus loss to another application or by
 * a press outside of it (via the {@link OutsideClickListener}), and disposed by
 * {@link #close()}.
 */
public final class PlanWindow implements AutoCloseable {

    /**
     * Shown as the dialog title.
     */
    public static final String TITLE = "Pipper — Plan Setup";
    public static final String TRADE_OPEN_NOTE =
            "Trade open: changes apply to your next trade. Your open trade keeps its locked plan.";
    public static final String CLICK_HINT = "Click here to type";
    public static final int MIN_HEIGHT = 120;

    /** What the plan window needs from its host. */
    public interface PlanWindowHost {
        boolean isLocked();
        /** The plan font size; the window clamps it to 9..30. */
        int fontSize();
        /** The saved bounds as stored ("x,y,width,height"), or null. */
        String savedBounds();
        /** Persists the dialog's bounds. */
        void storeBounds(String bounds);
        /** Places the dialog at the given bounds and reports later moves to {@code onMoved}. */
        void placeWindow(Window dialog, Rectangle bounds, Consumer<Rectangle> onMoved);
        void trackSpinner(JSpinner spinner);
        /** The full tooltip for the given base text. */
        String tooltipFor(String base);
        /** The status line shown while a trade is open, or null for none. */
        default String pendingMessage() { return null; }
        /** Receives diagnostic messages; ignored by default. */
        default void logEvent(String message) {}
        /** Windows whose presses do not count as outside the plan window. Empty by default. */
        default List<Window> openWindows() { return Collections.emptyList(); }

        /** Builds the settings panel at the given font. */
        SettingsPanel createLadder(Font font);
        PlanPanel.PanelHost createControls(Font font);
        /** true (the default) skips the content-height fit on show. */
        default boolean autoSize() { return true; }
        /** Called right before the content-height fit. */
        default void onHide() {}
    }

    private final PlanState models;
    private final PlanWindowHost host;

    private JDialog dialog;
    private JLabel tradeOpenLabel;
    private SettingsPanel.SettingRow ladder;
    private JSpinner primarySpinner;
    private PlanPanel controls;
    private final List<JSpinner> spinners = new ArrayList<>();
    /**
     * Set only by close(), on the EDT; from then on show() and refreshLayout() do nothing.
     */
    private boolean closed;
    /** The "Click here to type" hint, visible while the window is shown without keyboard focus. */
    private JLabel clickHintLabel;
    /** The status line under the trade-open note, visible while the host reports a message. */
    private JLabel statusLabel;
    private final OutsideClickListener outsideClickListener;
    /** The preferred content width plus the vertical scroll bar; recomputed by {@link #refreshLayout}. */
    private int contentWidth;
    /** The last status text shown. */
    private String statusText = "";
    /** The height {@link #growBy} added and may take back. */
    private int grownHeight;
    /** The height after the last {@link #growBy}; any other height resets {@link #grownHeight}. */
    private int lastHeight = -1;

    public PlanWindow(PlanState models, PlanWindowHost host) {
        if (models == null || host == null) throw new IllegalArgumentException("models/host");
        this.models = models;
        this.host = host;
        // The supplier reads the dialog field at each press, so the listener sees null before
        // build() and after close() and stops itself.
        this.outsideClickListener = new OutsideClickListener(() -> dialog,
                host::openWindows,
                w -> hide("outside press on " + describe(w)));
    }

    /** Builds the dialog on first use, refreshes it and shows it (on the EDT). */
    public void show() {
        // Off the EDT this is queued, so show() returns before the dialog is visible.
        runOnEdt(() -> {
            if (closed) return;
            if (dialog == null) build();
            // Runs before setVisible so the note and status line are already in their final state
            // when the dialog appears.
            update();
            dialog.setVisible(true);
            // Runs after setVisible because a window's frame insets are only real once it is
            // displayable.
            refreshLayout();
            updateMinimumWidth();
            fitHeight();
            // componentShown also starts the listener; start() returns early when already active,
            // so calling it twice registers it once.
            outsideClickListener.start();
            dialog.toFront();
            dialog.requestFocus();
        });
    }

    /** Re-applies the current panel font and recomputes the minimum width (on the EDT). */
    public void refreshLayout() {
        runOnEdt(() -> {
            if (closed || dialog == null) return;
            int fontSize = host.fontSize();
            // Same clamp as build(): a size of 40 gives 30, and 5 gives 9.
            Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, Math.min(30, fontSize)));
            controls.applyFont(font);
            // Relies on the content pane being the scroll pane that build() installs.
            JScrollPane scroll = (JScrollPane) HoverTips.visibleContent((RootPaneContainer) dialog);
            Container content = (Container) scroll.getViewport().getView();
            Insets insets = content.getInsets();
            // Content insets are added here but not in build(). For example, 300 + 6 + 6 + 15 for
            // the scroll bar gives 327.
            contentWidth = SettingsPanel.maxContentWidth(content, 0)
                    + insets.left + insets.right
                    + scroll.getVerticalScrollBar().getPreferredSize().width;
            updateMinimumWidth();
            dialog.validate();
            dialog.repaint();
        });
    }

    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    /** The dialog, or null before the first show and after close. */
    public Window window() { return dialog; }

    private void build() {
        // A null owner ties the dialog to no frame. Windows it owns later still count as inside
        // for isClickAway.
        JDialog d = new JDialog((Window) null, TITLE);
        // Closing only hides the dialog.
        d.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        d.setAutoRequestFocus(true);

        // Clamped to 9..30, as in refreshLayout.
        final int size = Math.max(9, Math.min(30, host.fontSize()));
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        SettingsPanel ladderPanel = host.createLadder(f);
        controls = PlanPanel.create(ladderPanel, models, host.createControls(f));
        primarySpinner = controls.getContracts();
        // Esc in a spinner's text field hides the window.
        for (JSpinner spinner : controls.getSpinners()) {
            // Collected so that hide() can commit their pending edits.
            spinners.add(spinner);
            if (spinner.getEditor() instanceof JSpinner.DefaultEditor de) {
                // A focused binding on the text field is looked up before the root pane's
                // window-wide one, so Esc must also be bound here.
                bindEscape(de.getTextField(), JComponent.WHEN_FOCUSED);
            }
        }

        // The trade-open note, the status line and the click hint, all hidden at first.
        JLabel hint = ladderPanel.addWarningText(TRADE_OPEN_NOTE);
        hint.setFont(f);
        hint.setVisible(false);
        JLabel status = ladderPanel.addMutedText("");
        status.setFont(f);
        status.setVisible(false);
        statusLabel = status;
        JLabel click = ladderPanel.addMutedText(CLICK_HINT);
        click.setFont(f);
        click.setVisible(false);
        // Re-adding a component moves it. The three labels end up at indexes 2..4, in note,
        // status, hint order.
        ladderPanel.add(hint, 2);
        ladderPanel.add(status, 3);
        ladderPanel.add(click, 4);

        JScrollPane scroll = SettingsPanel.wrapInScrollPane(ladderPanel);
        d.setContentPane(scroll);

        // Losing focus outside the application hides the window; losing it to
        // another window only shows the click hint.
        d.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                Window other = e.getOppositeWindow();
                // A null opposite window means focus went outside this application.
                if (other == null) {
                    hide("left the app");
                    return;
                }
                host.logEvent("plan window lost the keyboard to "
                        + describe(other) + ", still showing");
                if (clickHintLabel != null) clickHintLabel.setVisible(true);
            }
            @Override public void windowGainedFocus(WindowEvent e) {
                if (clickHintLabel != null) clickHintLabel.setVisible(false);
            }
        });
        // The outside-click listener runs only while the dialog is shown.
        d.addComponentListener(new ComponentAdapter() {
            @Override public void componentShown(ComponentEvent e) {
                // A shown event can arrive after close() or a quick hide, so the state is checked
                // again.
                if (!closed && dialog != null && dialog.isShowing()) outsideClickListener.start();
            }
            @Override public void componentHidden(ComponentEvent e) { outsideClickListener.stop(); }
        });
        // Esc anywhere in the window hides it.
        bindEscape(d.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Assigned after the listeners are added; the focus listener checks clickHintLabel for
        // null.
        clickHintLabel = click;
        tradeOpenLabel = hint;
        ladder = controls.getLadder();
        // Assigned last. Until then the outside-click supplier returns null.
        dialog = d;

        // A first estimate without the content insets; refreshLayout() recomputes it on show.
        contentWidth = ladderPanel.getPreferredSize().width
                + scroll.getVerticalScrollBar().getPreferredSize().width;
        d.setMinimumSize(new Dimension(contentWidth, MIN_HEIGHT));
        // Missing or unparsable bounds give an empty rectangle; placeWindow receives it as is.
        Rectangle bounds = parseBounds(host.savedBounds());
        // Each reported move is stored as "x,y,width,height".
        host.placeWindow(d, bounds, moved -> host.storeBounds(formatBounds(moved)));
    }

    /** Keeps the minimum width at the content width plus the frame insets. */
    private void updateMinimumWidth() {
        // For example, a content width of 327 with frame insets of 8 and 8 gives a minimum width
        // of 343.
        Insets insets = dialog.getInsets();
        int width = contentWidth + insets.left + insets.right;
        // Skipped when unchanged, so the minimum size is not reset on every refresh.
        if (dialog.getMinimumSize().width != width) {
            dialog.setMinimumSize(new Dimension(width, MIN_HEIGHT));
        }
    }

    /** Unless the host skips it, grows the window to the content's preferred height. */
    private void fitHeight() {
        // The default is true, so the fit only runs when the host returns false.
        if (host.autoSize()) {
            return;
        }
        host.onHide();
        Insets insets = dialog.getInsets();
        int content = ((JScrollPane) HoverTips.visibleContent((RootPaneContainer) dialog))
                .getViewport().getView().getPreferredSize().height
                + insets.top + insets.bottom;
        // A negative difference makes growWindow do nothing, so this fit never shrinks the window.
        growWindow(dialog, content - dialog.getHeight());
    }

    /** Hides the window as a click-away. */
    public void onClickAway() { hide("click-away"); }

    /** Commits pending spinner edits, then hides the dialog. */
    private void hide(String what) {
        // Before the first show there is nothing to hide. Esc, click-away, focus loss and outside
        // presses all end here.
        if (dialog == null) return;
        host.logEvent("plan window hid: " + what);
        // Commits typed text so it takes effect when the window hides. Text that fails to parse is
        // left uncommitted.
        for (JSpinner spinner : spinners) {
            try {
                spinner.commitEdit();
            } catch (ParseException invalid) {
                // Unparsable text: repaint the editor.
                spinner.getEditor().repaint();
            }
        }
        // The componentHidden handler then stops the outside-click listener.
        dialog.setVisible(false);
    }

    /** Refreshes the lock-dependent state: the trade-open note, the status line,
     *  the ladder's enabled state and tooltips and the contracts spinner. */
    public void update() {
        if (dialog == null) return;
        boolean locked = host.isLocked();
        // Measured before the visibility changes, so the difference below is exactly what the
        // change added or removed.
        int before = heightOf(tradeOpenLabel) + heightOf(statusLabel);
        tradeOpenLabel.setVisible(locked);
        // The status text is shown only while locked and while the host returns a message.
        String corrupt = locked ? host.pendingMessage() : null;
        String status = corrupt == null ? "" : corrupt;
        // The text is set only when it changes.
        if (!status.equals(statusText)) {
            statusText = status;
            statusLabel.setText(status);
        }
        statusLabel.setVisible(corrupt != null);
        ladder.setEnabled(!locked);
        String base = locked
                ? "The ladder view of the open trade stays as it was locked. Change it after the trade closes."
                : "One draggable target per contract (T1..TN). A single RN✓ marker auto-lands on the target where you turn "
                        + "risk-neutral and follows you as you drag. Targets above it are house-money runners. Fully self-adjusting — no other settings.";
        String rowTip = host.tooltipFor(base);
        // Assumes every child of the ladder row is a JComponent.
        for (Component gear : ladder.getComponents()) ((JComponent) gear).setToolTipText(rowTip);
        // The contracts spinner is disabled while risk-neutral is on.
        primarySpinner.setEnabled(!models.isRiskNeutralEnabled());
        HoverTips.visibleContent((RootPaneContainer) dialog).revalidate();
        // Grow by what the note and status line added, or take back what was grown.
        growBy(heightOf(tradeOpenLabel) + heightOf(statusLabel) - before);
        dialog.repaint();
    }

    /** The height a visible label takes at its parent's current width, plus 4; 0 when hidden. */
    private static int heightOf(JLabel hint) {
        // Hidden labels count as 0, so toggling visibility changes the sum.
        if (!hint.isVisible()) return 0;
        Container parent = hint.getParent();
        // An unparented or not-yet-laid-out label gives width 0, which falls back to the preferred
        // height.
        int width = parent == null ? 0
                : parent.getWidth() - parent.getInsets().left - parent.getInsets().right;
        return 4 + (hint instanceof SettingsPanel.WrappedLabel wrapped && width > 0
                ? wrapped.preferredHeightForWidth(width)
                : hint.getPreferredSize().height);
    }

    /** Grows by up to {@code needed}, or shrinks back only what it grew before.
     * A height change made in between restarts the count.
     */
    private void growBy(int needed) {
        // Any height change since the last call, such as a user resize, drops the record of what
        // was grown.
        if (dialog.getHeight() != lastHeight) grownHeight = 0;
        if (needed > 0) {
            Insets insets = dialog.getInsets();
            int content = ((JScrollPane) HoverTips.visibleContent((RootPaneContainer) dialog))
                    .getViewport().getView().getPreferredSize().height
                    + insets.top + insets.bottom;
            // Capped at what the content still needs. For example, needed 44, content 500 and
            // height 480 grow only 20, and grownHeight records 20.
            grownHeight += growWindow(dialog, Math.min(needed, Math.max(0,
                    content - dialog.getHeight())));
        } else if (needed < 0 && grownHeight > 0) {
            // Only shrinks what was grown. With grownHeight 20 and needed -44, the window shrinks
            // by 20.
            int shrink = Math.min(-needed, grownHeight);
            dialog.setSize(dialog.getWidth(), dialog.getHeight() - shrink);
            dialog.validate();
            grownHeight -= shrink;
        }
        lastHeight = dialog.getHeight();
    }

    /** Grows the window's height by {@code needed}, capped at the bottom of the
     * screen's usable area, and returns the height actually added. A null,
     * undisplayable window or a non-positive amount leaves it untouched (0).
     */
    static int growWindow(Window w, int needed) {
        if (w == null || !w.isDisplayable() || needed <= 0) return 0;
        GraphicsConfiguration gc = w.getGraphicsConfiguration();
        int wanted = w.getHeight() + needed;
        if (gc != null) {
            Rectangle screen = gc.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            // The distance from the window's top to the bottom of the usable area. For example, a
            // screen at y 0 with height 1080, a bottom inset of 40 and a window at y 600 give 440.
            int maxHeight = screen.y + screen.height - insets.bottom - w.getY();
            // The max with the current height means a window already past the limit is never
            // shrunk here.
            wanted = Math.min(wanted, Math.max(w.getHeight(), maxHeight));
        }
        int before = w.getHeight();
        // Only the height changes.
        w.setSize(w.getWidth(), wanted);
        w.validate();
        // The actual change, which can differ from the request if the platform or minimum size
        // adjusts it.
        return w.getHeight() - before;
    }

    /** Stops the outside-click listener. */
    public void stopWatching() { outsideClickListener.stop(); }

    /** Binds Esc on the component, in the given input-map condition, to hiding the window. */
    private void bindEscape(JComponent component, int condition) {
        // Every component uses the same action key, and each binding hides the window.
        component.getInputMap(condition).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "pipper.plan.esc");
        component.getActionMap().put("pipper.plan.esc", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                hide("Esc");
            }
        });
    }

    /** The class name and title of a window, for log lines. */
    private static String describe(Window w) {
        if (w == null) return "no window";
        String title = w instanceof Frame f ? f.getTitle()
                : w instanceof Dialog d ? d.getTitle() : null;
        return w.getClass().getSimpleName()
                + (title == null || title.isEmpty() ? "" : " '" + title + "'");
    }

    /** Stops the listener and disposes the dialog; the window is not shown again afterwards. */
    @Override
    public void close() {
        // Stopped immediately, even off the EDT, so no press is reported while the rest of the
        // teardown is still queued.
        outsideClickListener.stop();
        runOnEdt(() -> {
            // Set on the EDT, so a show() queued earlier but run after this sees it and returns.
            closed = true;
            JDialog d = dialog;
            dialog = null;
            tradeOpenLabel = null;
            ladder = null;
            primarySpinner = null;
            if (controls != null) {
                try { controls.dispose(); } catch (Throwable ignored) {
                    // Teardown goes on even if disposing the controls fails.
                }
            }
            controls = null;
            spinners.clear();
            clickHintLabel = null;
            statusLabel = null;
            if (d != null) {
                try { d.setVisible(false); } catch (Throwable e) {
                    // ignored, teardown goes on
                }
                try { d.dispose(); } catch (Throwable e) {
                    // ignored
                }
            }
        });
    }

    /** Parses "x,y,width,height"; null or anything else gives an empty rectangle. */
    public static Rectangle parseBounds(String raw) {
        if (raw == null) return new Rectangle();
        // A limit of -1 keeps trailing empty fields; they then fail parsing instead of being
        // dropped.
        String[] parts = raw.trim().split(",", -1);
        if (parts.length != 4) return new Rectangle();
        try {
            return new Rectangle(
                    Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (RuntimeException bad) {
            return new Rectangle();
        }
    }

    public static String formatBounds(Rectangle r) {
        // The inverse of parseBounds; null stays null.
        return r == null ? null : r.x + "," + r.y + "," + r.width + "," + r.height;
    }

    private static void runOnEdt(Runnable action) {
        // On the EDT the action runs at once; otherwise it is queued.
        if (SwingUtilities.isEventDispatchThread()) action.run(); else SwingUtilities.invokeLater(action);
    }
}
