/*
 * Shows a small restore launcher for the HUD: a round painted icon button, a lock pill, a
 * runner-count button, and status and detail text lines, all driven through the LauncherHost
 * callbacks. showHud builds the window lazily, pulls the plan state from the host through refresh,
 * sizes the icon, packs, and then clamps the bounds into the host's anchor area; resize repeats
 * the size-and-clamp step at the window's current position. Every instance mutator runs its work
 * through runOnEdt, so the Swing fields are touched only on the event dispatch thread. close sets
 * a permanent flag and nulls those fields, which makes later calls return early. Static helpers
 * supply the shared label text, colors, rectangle clamping, icon painting and settings rows that
 * other callers also use.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.categories.QuickTagsPanel;
import com.calnera.bookmap.pipper.categories.TagMenuBuilder;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;
import com.calnera.bookmap.pipper.ui.WindowPolicy;

/**
 * Renders the compact restore launcher for the Pipper HUD. The host supplies state, actions and
 * persistence; every show and resize clamps the launcher into the host's anchor area.
 */
public final class HudLauncher implements AutoCloseable {
    /**
     * Used as the restore button's tooltip and accessible name at creation, and written back as
     * the tooltip on every refresh.
     */
    public static final String OPEN_HUD_TEXT = "Open Pipper HUD";
    /**
     * Pixel bounds for the square restore button. clampSize enforces MIN_SIZE..MAX_SIZE, so a
     * request of 100 becomes 80 and a request of 10 becomes 32.
     */
    public static final int MIN_SIZE = 32, MAX_SIZE = 80, DEFAULT_SIZE = 48;

    /**
     * The launcher reads its enabled flag, position, size, anchor area and plan state through this
     * interface and hands every action back to it. The abstract methods are required; the rest
     * default to no-ops, nulls or pass-throughs.
     */
    public interface LauncherHost {
        /**
         * Called once for each window that createWindow builds, after the content pane is set and
         * before the launcher's fields point at it.
         */
        default void onWindowCreated(Window window) {}
        boolean isEnabled();
        boolean isAlwaysOnTop();
        /**
         * getX and getY give the stored position that each show starts from before clamping.
         */
        int getX();
        int getY();
        /**
         * Always passed through clampSize before use, so any int is accepted.
         */
        int getHudSize();
        /**
         * Upper font size for the buttons and status line; applySize clamps it to 9..30, so the
         * default of 13 is used unchanged.
         */
        default int getFontMax() { return 13; }

        /** Area the launcher is kept inside; null or empty falls back to a square at the origin. */
        Rectangle getAnchorArea(int currentX, int currentY);
        /**
         * Handed to the drag helper as the callback that persists a moved position together with
         * the size.
         */
        void saveLocation(int x, int y, int size);
        /**
         * Read on every refresh and lock click, and its fields are dereferenced without null
         * checks, so it must return a non-null value.
         */
        Periods getState();
        /**
         * The click, Enter and Space paths all pass true.
         */
        void requestRestore(boolean raiseHud);
        /**
         * Receives the plan's message when a lock is attempted on an invalid plan, after the
         * launcher has been hidden.
         */
        void sendCommand(String command);
        void lockPlan();
        void unlockPlan();
        /** Opens the settings window (the launcher menu's Settings items). */
        default void openSettings() {}
        default void openPlanSetup() {}
        default void onShown() {}
        default void onDetail(String title, String text) {}
        default void onRefresh() {}
        default Window getOwnerWindow() { return null; }
        /** Optional HUD summary shown in the status line. */
        default PlanSummary.Summary getOrderInfo() { return null; }
        /** Formats launcher text before display; unchanged by default. */
        default String formatText(String raw) { return raw; }
        /**
         * Passed as the last argument to PlanSummary.fitHeadline when the headline is fitted.
         */
        default int getTextSize() { return 0; }
        /**
         * Receives the count picked in the runner context menu; a refresh follows immediately.
         */
        default void onRunnersChosen(int count) {}
        default void log(String line) {}
        /**
         * When this returns true, restoring the HUD leaves the launcher visible.
         */
        default boolean isTradingActive() { return false; }
        /**
         * Source for the quick-tags menu; when it returns null, or a host that reports itself
         * unavailable, the menu is not shown.
         */
        default QuickTagsPanel.QuickTagsHost getLastContract() { return null; }
        default boolean hasOpenTrade() { return false; }
        default void onCloseRequested() {}
        /**
         * Lets the host wrap the restore button. The returned component goes in the root's WEST
         * slot, and any component passed to the consumer is added to the root's SOUTH slot. The
         * default returns the button unchanged.
         */
        default JComponent attachPanel(JComponent launcher, Consumer<Component> launcherResized) { return launcher; }
    }

    private final LauncherHost host;
    /**
     * Snapshot copied from the host on each refresh. Starting at EMPTY gives the badge painter and
     * isPulsing a value before the first refresh.
     */
    private Periods state = Periods.EMPTY;
    /**
     * Created by createWindow and nulled by close. The null checks on it are how methods tell "not
     * built yet" or "closed" apart from a live launcher.
     */
    private JWindow window;
    private RestoreButton restoreButton;
    private JButton lockButton, lastContractButton;
    private JLabel statusLabel, detailLabel;
    private JPanel contentPanel;
    private LauncherBadges overlay;
    /**
     * Supplies the lock button label when present; its pending flash is cancelled on close.
     */
    private RelockPill lockController;
    /**
     * Animation phase read by the badge painter; both setters floor it at 0.
     */
    private int pulseTick;
    /**
     * Installed on the restore button to drag the window. Clicks are ignored while it reports a
     * drag, and it is reset whenever the launcher is hidden or closed.
     */
    private final WindowDragger focusGuard = new WindowDragger();
    /** Hidden owner frame of the launcher window. */
    private Frame guardFrame;
    /**
     * Set once by close. After that, showHud hides instead of showing and resize does nothing.
     */
    private boolean closed;

    /**
     * Only stores the host; the window is not built until the first show.
     */
    public HudLauncher(LauncherHost host) {
        if (host == null) throw new IllegalArgumentException("host");
        this.host = host;
    }

    /**
     * Shows without asking for focus.
     */
    public void show() { showHud(false); }
    /** Re-clamps bounds to the host's anchor area on every show. */
    public void showHud(boolean requestFocus) {
        // When called off the event dispatch thread, the whole body is queued, so it can run after
        // this method has returned.
        runOnEdt(() -> {
            // A disabled host or a closed launcher leads to hiding rather than showing.
            if (closed || !host.isEnabled()) { hideAll(); return; }
            try {
                // Returns at once when the window already exists, so the same window and fields
                // are reused across shows.
                createWindow();
                // Focusability is only ever switched on here, never off.
                if (requestFocus && !window.getFocusableWindowState())
                    window.setFocusableWindowState(true);
                int size = clampSize(host.getHudSize());
                // Refresh runs before applySize so the labels hold their text when pack measures
                // them. It also resets the pulse tick to 0. A failure is logged and the show
                // continues with whatever the labels already hold.
                try { refresh(0); }
                catch (Throwable error) { host.log("[LAUNCHER] state failed, last state shown: " + error); }
                applySize(size);
                // The live rectangle uses the packed window size, which can be wider than the icon
                // because of the text panel. Example: a 200x48 window at x=100 inside an anchor of
                // (0,0,150,600) comes out 150 wide at x=0.
                Rectangle anchor = anchorRect(host.getX(), host.getY(), size);
                Rectangle live = new Rectangle(host.getX(), host.getY(), window.getWidth(), window.getHeight());
                window.setBounds(clampToArea(live, anchor));
                window.setAlwaysOnTop(host.isAlwaysOnTop());
                // toFront follows setVisible so an already-visible window is raised as well.
                window.setVisible(true);
                window.toFront();
                host.log("[LAUNCHER] shown x=" + window.getX() + " y=" + window.getY()
                        + " size=" + size + " aot=" + window.isAlwaysOnTop()
                        + " showing=" + window.isShowing());
            } catch (Throwable error) { host.log("[LAUNCHER] show failed: " + error); }
        });
    }

    /** Turns a minimize of the frame into the given action while the supplier allows it. */
    public static void interceptMinimize(JFrame frame, BooleanSupplier intercept, Runnable onMinimize) {
        // When the new state includes ICONIFIED and the supplier agrees, the action runs and only
        // the ICONIFIED bit is cleared. Example: ICONIFIED|MAXIMIZED_BOTH is put back as
        // MAXIMIZED_BOTH.
        frame.addWindowStateListener(event -> {
            if ((event.getNewState() & Frame.ICONIFIED) != 0 && intercept.getAsBoolean()) {
                onMinimize.run();
                frame.setExtendedState(event.getNewState() & ~Frame.ICONIFIED);
            }
        });
    }

    /**
     * Keeps the window and its fields, so a later show reuses them.
     */
    public void hide() { runOnEdt(this::hideAll); }
    /** Resizes in place and immediately corrects the bounds as one consistent operation. */
    public void resize(int requestedSize) {
        runOnEdt(() -> {
            if (closed) return;
            // A launcher that was never shown has nothing to resize, so the request is dropped
            // rather than stored.
            if (window == null) return;
            int size = clampSize(requestedSize);
            applySize(size);
            // The anchor is requested at the window's current position, not the host's stored one,
            // so a dragged window is clamped where it sits.
            Rectangle anchor = anchorRect(window.getX(), window.getY(), size);
            window.setBounds(clampToArea(new Rectangle(window.getX(), window.getY(),
                window.getWidth(), window.getHeight()), anchor));
            if (window.isShowing()) window.repaint();
        });
    }

    /** Re-applies the host's always-on-top setting. */
    public void refreshAlwaysOnTop() {
        // Does nothing before the window exists.
        runOnEdt(() -> { if (window != null) window.setAlwaysOnTop(host.isAlwaysOnTop()); });
    }

    public Window getWindow() { return window; }
    public boolean isShowing() { return window != null && window.isShowing(); }

    /** Synchronizes status from the caller's own cadence; the tick starts no timer. */
    public void refreshView(int tick) { runOnEdt(() -> refresh(tick)); }

    /**
     * Only the restore button repaints, so the pulse animates without rebuilding any text.
     */
    public void setPulseTick(int tick) {
        runOnEdt(() -> {
            if (window == null) return;
            pulseTick = Math.max(0, tick);
            if (restoreButton != null) restoreButton.repaint();
        });
    }

    /** True only while the launcher can show the animated actionable badge. */
    public boolean isPulsing() {
        // Uses the snapshot from the last refresh rather than asking the host. It matches the
        // condition under which paintStatusBadge computes a non-zero pulse wave.
        Periods current = state;
        return isShowing() && current.active && current.flagged
                && current.coverage != Periods.CoverageState.COVERED;
    }

    /**
     * This cannot be undone; afterwards show hides and the other mutators return early.
     */
    @Override public void close() {
        runOnEdt(() -> {
            closed = true;
            if (lockController != null) {
                lockController.cancelFlash();
                lockController = null;
            }
            // The overlay is closed before the window it decorates is disposed.
            if (overlay != null) { overlay.close(); overlay = null; }
            focusGuard.reset();
            // Clear the fields before disposing so later refreshes bail out.
            JWindow win = window; Frame frame = guardFrame;
            guardFrame = null; window = null;
            restoreButton = null; lockButton = null; lastContractButton = null; statusLabel = detailLabel = null; contentPanel = null;
            // Hiding and disposing are guarded separately, so a failure in one still lets the
            // other run.
            if (win != null) { try { win.setVisible(false); } catch (Throwable ignored) {} try { win.dispose(); } catch (Throwable ignored) {} }
            if (frame != null) { try { frame.dispose(); } catch (Throwable ignored) {} }
        });
    }

    private void createWindow() {
        if (window != null) return;
        // A hidden, non-focusable frame owns the launcher; the launcher window itself stays focusable.
        Frame guard = new Frame();
        guard.setUndecorated(true);
        guard.setFocusableWindowState(false);
        guard.setAutoRequestFocus(false);
        guardFrame = guard;
        // The launcher window is owned by the hidden guard frame.
        JWindow created = new JWindow(guard);
        WindowPolicy.tagWindow(created);
        // A fully transparent background lets only the painted shapes show around the round icon.
        created.setBackground(new Color(0, 0, 0, 0));
        created.setFocusableWindowState(true);
        // Showing the window does not pull focus away from other windows.
        created.setAutoRequestFocus(false);
        created.setAlwaysOnTop(host.isAlwaysOnTop());
        RestoreButton restore = new RestoreButton();
        restore.setBorder(BorderFactory.createEmptyBorder());
        HoverTips.setTipText(restore, OPEN_HUD_TEXT);
        restore.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        AccessibleContext restoreA11y = restore.getAccessibleContext();
        restoreA11y.setAccessibleName(OPEN_HUD_TEXT);
        restoreA11y.setAccessibleDescription("Restore and raise the main Pipper HUD");
        // The check skips the restore when the click ends a drag, so moving the launcher does not
        // reopen the HUD.
        restore.addActionListener(e -> { if (!focusGuard.isDragging()) restoreAndShow(); });
        bindRestoreKeys(restore);
        // The drag helper gets the window, the anchor function for clamping and the host's save
        // callback for persisting the drop position.
        focusGuard.install(restore, created, this::anchorRect, host::saveLocation);
        // The menu's lock item re-reads the host state at click time, and its other actions can
        // refresh the overlay note.
        restore.setComponentPopupMenu(LauncherMenus.buildMenu(host,
            () -> applyLockAction(host.getState()), this::refreshOverlay));
        JButton lock = new RoundButton();
        lock.setFocusable(true);
        lock.setBorder(BorderFactory.createEmptyBorder(5, 11, 5, 11));
        lock.addActionListener(e -> onLockClicked());
        // The pill reads fresh plan state from the host, relocks through the host and refreshes
        // with the current pulse tick.
        lockController = new RelockPill(lock, new RelockPill.Host() {
            @Override public Periods getPlan() { return host.getState(); }
            @Override public void relock() { host.lockPlan(); }
            @Override public void refresh() { HudLauncher.this.refresh(pulseTick); }
        });
        JLabel status = new JLabel("", SwingConstants.CENTER);
        status.setOpaque(true); status.setBackground(new Color(5, 12, 17, 242));
        status.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        JLabel detail = new JLabel("", SwingConstants.CENTER);
        detail.setOpaque(true); detail.setBackground(new Color(5, 12, 17, 242));
        detail.setForeground(new Color(160, 178, 188));

        JPanel textPanel = new JPanel(); textPanel.setOpaque(false);
        textPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        JButton lastContract = new RoundButton();
        lastContract.setName("pipper.launcher.lastContract");
        lastContract.setFocusable(true);
        lastContract.setBorder(BorderFactory.createEmptyBorder(5, 11, 5, 11));
        // The suppliers read the state field when the menu opens, so they see the most recent
        // refresh rather than creation-time values.
        RunnerMenus.attachContextMenu(lastContract,
            () -> state != null && state.active && state.reLockable,
            () -> state == null ? 0 : state.pendingBuy,
            () -> state == null ? 0 : state.pendingSell,
            choice -> { host.onRunnersChosen(choice); refresh(pulseTick); });
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttonRow.setOpaque(false);
        buttonRow.add(lock);
        buttonRow.add(lastContract);
        textPanel.add(status); textPanel.add(detail); textPanel.add(buttonRow);
        JPanel root = new JPanel(new BorderLayout(0, 0)); root.setOpaque(false);
        // The restore button, or the host's wrapper around it, sits on the left, with the text
        // panel filling the rest.
        root.add(host.attachPanel(restore, added -> root.add(added, BorderLayout.SOUTH)), BorderLayout.WEST);
        root.add(textPanel, BorderLayout.CENTER);
        created.setContentPane(root);
        FontSafe.installTitleSync(created);
        host.onWindowCreated(created);

        // The fields are assigned only after the whole tree is built. If building throws, window
        // stays null and the next show tries again.
        this.window = created; restoreButton = restore; lockButton = lock; lastContractButton = lastContract;
        statusLabel = status; detailLabel = detail; contentPanel = root;
        // The overlay gets the owner frame, the window, the anchor function and a way to open the
        // tag menu from the restore button.
        overlay = new LauncherBadges(host, guard, created, restore, root, () -> showTagMenu(restore), this::anchorRect);
    }

    /** The overlay, or null before the launcher window exists. */
    public LauncherBadges getOverlay() { return overlay; }

    /** Refreshes the overlay after a menu action. */
    private void refreshOverlay() {
        // Does nothing before the window exists or after close.
        if (overlay != null) overlay.showNote();
    }

    /** Shows the quick-tags menu below the button. */
    void showTagMenu(JButton anchor) {
        // Returns without showing anything when no host is available. Otherwise the anchor area is
        // looked up at the button's screen position, or at the origin when it is not showing, and
        // that area's height is passed to TagMenuBuilder.
        QuickTagsPanel.QuickTagsHost tagHost = host.getLastContract();
        if (tagHost == null || !tagHost.isAvailable()) return;
        JPopupMenu menu = Popups.createPopupMenu();
        menu.setName("pipper.launcher.tagMenu");
        Point p = anchor.isShowing() ? anchor.getLocationOnScreen() : new Point(0, 0);
        Rectangle anchorRect = anchorRect(p.x, p.y, anchor.getWidth());
        for (JComponent item : TagMenuBuilder.buildItems(tagHost, this::refreshOverlay,
                anchorRect == null ? 0 : anchorRect.height)) menu.add(item);
        // The overlay is told about the menu before it opens.
        if (overlay != null) overlay.watchMenu(menu);
        // Opens directly below the button.
        Popups.showPopupMenu(menu, anchor, 0, anchor.getHeight());
    }

    /**
     * The bindings are WHEN_FOCUSED, so the keys act only while the restore button owns focus.
     * They call restoreAndShow directly, without the drag check that the click path has.
     */
    private void bindRestoreKeys(JButton button) {
        AbstractAction restore = new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { restoreAndShow(); }
        };
        button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pipper.restore.enter");
        button.getActionMap().put("pipper.restore.enter", restore);
        button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "pipper.restore.space");
        button.getActionMap().put("pipper.restore.space", restore);
    }

    private void restoreAndShow() {
            // The launcher is hidden unless trading is active; the HUD restore is requested in
            // both cases.
            if (!host.isTradingActive()) hideAll();
        host.requestRestore(true);
    }

    /**
     * An inactive plan only triggers a refresh, and a plan that RelockPill considers locked is
     * left alone. Every other case goes to applyLockAction.
     */
    private void onLockClicked() {
        Periods current = host.getState();
        if (!current.active) { refresh(pulseTick); return; }
        if (RelockPill.isLockedPlan(current)) return;
        applyLockAction(current);
    }

    private void applyLockAction(Periods current) {
        // A valid plan is locked and then redrawn. An invalid plan hides the launcher and forwards
        // its message to the host as a command.
        if (current.valid) { host.lockPlan(); refresh(pulseTick); }
        else { hideAll(); host.sendCommand(current.message); }
    }

    /**
     * Only visibility and the badges change; the window, fields and closed flag stay as they are.
     */
    private void hideAll() {
        focusGuard.reset();
        if (window != null) window.setVisible(false);
        if (overlay != null) overlay.hideBadges();
    }

    /**
     * Fixes the restore button to a size-by-size square and derives the fonts from getFontMax.
     * Example: 13 gives 13-point bold buttons and status with an 11-point detail line, while 40
     * gives 30 and 14.
     */
    private void applySize(int size) {
        Dimension dimension = new Dimension(size, size);
        restoreButton.setPreferredSize(dimension);
        restoreButton.setMinimumSize(dimension);
        restoreButton.setMaximumSize(dimension);
        int fontSize = Math.max(9, Math.min(30, host.getFontMax()));
        lockButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
        lastContractButton.setFont(lockButton.getFont());
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
        detailLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, Math.min(14, fontSize - 2))));
        // Clearing any preferred size on the root lets pack measure from the children.
        if (contentPanel != null) contentPanel.setPreferredSize(null);
        restoreButton.revalidate();
        if (contentPanel != null) contentPanel.invalidate();
        // Pack sets the window to the icon's width plus the text panel's preferred width.
        window.pack();
        if (contentPanel != null) contentPanel.doLayout();
    }

    /**
     * Returns a copy of the host's area when it has a positive width and height. Example: when the
     * host returns null for size 48, the result is (0,0,48,48), so the window is then clamped to
     * 48x48 at the origin.
     */
    private Rectangle anchorRect(int currentX, int currentY, int size) {
        Rectangle provided = host.getAnchorArea(currentX, currentY);
        if (provided != null && provided.width > 0 && provided.height > 0) return new Rectangle(provided);
        // Without a usable host area, fall back to a square of the requested size at the origin.
        return new Rectangle(0, 0, Math.max(size, 1), Math.max(size, 1));
    }

    /**
     * Example: 60 stays 60, -5 becomes 32 and 500 becomes 80.
     */
    public static int clampSize(int size) { return Math.max(MIN_SIZE, Math.min(MAX_SIZE, size)); }

    /**
     * Overload without the R:R option, which passes false for it and ignores its toggles.
     */
    public static JComponent createSettingsPanel(boolean show, boolean showOnEntry, boolean flash, boolean colorSafe,
            int size, int textSize, int width, java.util.function.Consumer<Boolean> onShow,
            java.util.function.Consumer<Boolean> onEntry, java.util.function.Consumer<Boolean> onFlash,
            java.util.function.Consumer<Boolean> onColorSafe, IntConsumer onSize) {
        return createSettingsPanel(show, showOnEntry, flash, colorSafe, false, size, textSize, width,
            onShow, onEntry, onFlash, onColorSafe, on -> {}, onSize);
    }

    public static JComponent createSettingsPanel(boolean show, boolean showOnEntry, boolean flash, boolean colorSafe,
            boolean launcherRn, int size, int textSize, int width, java.util.function.Consumer<Boolean> onShow,
            java.util.function.Consumer<Boolean> onEntry, java.util.function.Consumer<Boolean> onFlash,
            java.util.function.Consumer<Boolean> onColorSafe, java.util.function.Consumer<Boolean> onLauncherRn, IntConsumer onSize) {
        // The font is at least 9 points and the panel is 24 pixels narrower than the given width,
        // but at least 1. Example: 300 gives 276.
        SettingsPanel panel = SettingsPanel.createFixedWidth(ThemeColors.DEFAULT,
            new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, textSize)), Math.max(1, width - 24));
        populateSettings(panel, show, showOnEntry, flash, colorSafe, launcherRn, size, onShow, onEntry, onFlash, onColorSafe, onLauncherRn, onSize);
        return panel;
    }

    /** Adds the launcher settings rows to an existing panel. */
    public static void populateSettings(SettingsPanel panel, boolean show, boolean showOnEntry, boolean flash,
            boolean colorSafe, boolean launcherRn, int size,
            java.util.function.Consumer<Boolean> onShow, java.util.function.Consumer<Boolean> onEntry,
            java.util.function.Consumer<Boolean> onFlash, java.util.function.Consumer<Boolean> onColorSafe,
            java.util.function.Consumer<Boolean> onLauncherRn, IntConsumer onSize) {
        // Each checkbox forwards its toggles to the matching consumer.
        panel.addCheckBox("Show Pipper restore button while HUD is closed", show,
            "Leave a small restore button after closing the main HUD with its X", onShow);
        panel.addCheckBox("Show HUD on trade entry", showOnEntry, null, onEntry);
        panel.addCheckBox("Pulse risk warnings", flash, null, onFlash);
        panel.addCheckBox("Color-vision-safe warnings", colorSafe, null, onColorSafe);
        panel.addCheckBox("Show R:R on restore launcher", launcherRn,
            "Shows Planned R:R until your stop and target orders are in, then Target R:R.", onLauncherRn);
        // The spinner starts at the clamped size, steps by 1 within MIN_SIZE..MAX_SIZE, and clamps
        // again before calling onSize.
        JSpinner size2 = new JSpinner(new SpinnerNumberModel(clampSize(size), MIN_SIZE, MAX_SIZE, 1));
        size2.addChangeListener(e -> onSize.accept(clampSize(((Number) size2.getValue()).intValue())));
        panel.addRow("Pipper restore button size", size2);
    }

    /**
     * Does nothing before the window exists or after close. Otherwise it copies the host state and
     * rewrites every control's text, tooltip, color and visibility. Layout work runs only while
     * the window is showing.
     */
    private void refresh(int tick) {
        if (window == null) return;
        state = host.getState();
        pulseTick = Math.max(0, tick);
        lockButton.setVisible(state.active);
        // The pill's own label is preferred; lockButtonText is used when no pill exists.
        lockButton.setText(lockController == null ? lockButtonText(state) : lockController.labelFor(state));
        HoverTips.setTipText(lockButton, RelockPill.tooltipFor(state));
        // The plan's reviewed flag selects the alternate palette in lockButtonColor.
        lockButton.setBackground(lockButtonColor(state, state.reviewed));
        lockButton.setForeground(Color.WHITE);
        // The accessible name and description mirror the visible text and tooltip.
        lockButton.getAccessibleContext().setAccessibleName(lockButton.getText());
        lockButton.getAccessibleContext().setAccessibleDescription(HoverTips.getTipText(lockButton));
        // The runner button appears only for plans that are both active and relockable.
        boolean relockVisible = state.active && state.reLockable;
        lastContractButton.setVisible(relockVisible);
        lastContractButton.setText(formatCount(state.pendingSell));
        HoverTips.setTipText(lastContractButton,
            host.formatText(RunnerCount.runnersHelpText(state.pendingBuy)));
        lastContractButton.setBackground(new Color(38, 52, 72));
        lastContractButton.setForeground(Color.WHITE);
        lastContractButton.getAccessibleContext().setAccessibleName(lastContractButton.getText());
        // The status line is shown for an active plan, or whenever the state needs action.
        statusLabel.setVisible(state.active || state.needsAction());
        // The HUD summary is only fetched while a plan is active.
        PlanSummary.Summary summary = state.active ? host.getOrderInfo() : null;
        // The prefix is "RN ✓" when stops are covered, "RN LOST" when auto-locked and nothing
        // otherwise, followed by statusText.
        String label = (state.stopsCovered ? "RN ✓  ·  " : state.autoLocked ? "RN LOST  ·  " : "") + statusText(state);
        RiskMessages.Alert critical = findCriticalAlert(state);
        // Precedence, from first to last: a state that needs action shows flat text, built from
        // lockedLevel or else from the first active order's text. Next comes the label plus the
        // first critical non-stop alert. Without a summary, the label is shown plus any stop note.
        // Otherwise PlanSummary.fitHeadline fits the text to the button row's preferred width.
        statusLabel.setText(state.needsAction() ? (state.lockedLevel != null ? flatStatusText(state.lockedLevel)
                : "FLAT  ·  " + state.activeOrders.get(0).text)
                : (critical != null ? label + "  ·  " + critical.text
                : (summary == null ? label + (state.stopNote.isEmpty() ? "" : "  ·  " + state.stopNote)
                : PlanSummary.fitHeadline(label, summary, state.stopsCovered,
                statusLabel.getFontMetrics(statusLabel.getFont()),
                lockButton.getParent().getPreferredSize().width, host.getTextSize()))));
        // The tooltip is the multi-line HTML detail, or null when there is nothing to list.
        HoverTips.setTipText(statusLabel, buildDetailText(state, summary));
        RiskMessages.Severity status = state.status();
        // The color follows severity: critical is red, or amber when reviewed. Caution, or any
        // summary needing attention, is yellow, or blue when reviewed. Everything else is green,
        // or white when reviewed.
        statusLabel.setForeground(status == RiskMessages.Severity.CRITICAL
                ? (state.reviewed ? new Color(255, 176, 0) : new Color(255, 90, 70))
                : (status == RiskMessages.Severity.CAUTION || (summary != null && summary.anyNeedsAttention))
                ? (state.reviewed ? new Color(86, 180, 233) : new Color(255, 190, 40))
                : (state.reviewed ? Color.WHITE : new Color(80, 220, 120)));
        // The separator appears only when both notes are non-empty. Example: "T1 hit" and "" give
        // just "T1 hit".
        String detail = state.targetNote + (!state.targetNote.isEmpty() && !state.lockNote.isEmpty() ? "  ·  " : "") + state.lockNote;
        detailLabel.setText(detail); detailLabel.setVisible(state.active && !detail.isEmpty());
        HoverTips.setTipText(detailLabel, detail.isEmpty() ? null : detail);
        detailLabel.getAccessibleContext().setAccessibleName(detail);
        detailLabel.getAccessibleContext().setAccessibleDescription(detail.isEmpty() ? "" : detail + "; planned values, display only");
        // The status line's accessible name also carries both notes, so a screen reader gets the
        // detail text along with the status.
        String status2 = statusLabel.getText() + (state.targetNote.isEmpty() ? "" : " · " + state.targetNote)
            + (state.lockNote.isEmpty() ? "" : " · " + state.lockNote);
        statusLabel.getAccessibleContext().setAccessibleName(status2);
        statusLabel.getAccessibleContext().setAccessibleDescription(status2 + "; based on actual working orders");
        HoverTips.setTipText(restoreButton, OPEN_HUD_TEXT);
        // Example description: "STOP MISSING. Restore and raise the main Pipper HUD".
        restoreButton.getAccessibleContext().setAccessibleDescription(coverageText(state.coverage)
            + ". Restore and raise the main Pipper HUD");
        Container container = statusLabel.getParent();
        // When all four children are hidden, the text panel is hidden too, so a re-pack can shrink
        // the window to the icon.
        boolean wantPanelVisible = statusLabel.isVisible() || detailLabel.isVisible()
            || lockButton.isVisible() || lastContractButton.isVisible();
        if (container != null && container.isVisible() != wantPanelVisible) container.setVisible(wantPanelVisible);
        // The overlay is synced even while the window is hidden.
        if (overlay != null) overlay.sync();
        // A hidden window skips layout; the next showHud packs it through applySize.
        if (!window.isShowing()) return;
        // Only re-pack when the preferred size changed; otherwise just validate in place.
        if (!window.getPreferredSize().equals(window.getSize())) window.pack(); else window.validate();
        window.repaint();
    }

    /**
     * Prefixes the runner label from RunnerCount with a hollow diamond.
     */
    public static String formatCount(int count) { return "◇ " + RunnerCount.runnersLabel(count); }

    /**
     * Checks in order: invalid, unlocked, pending changes, locked. The message is uppercased with
     * Locale.ROOT so matching ignores the default locale. Examples: "stop required" gives "◆
     * RE-LOCK NEEDS A STOP"; an unlocked plan with anchorIndex 5 gives "◇ LOCK PLAN · 5s";
     * pendingCount 1 or 3 gives "1 CHANGE" or "3 CHANGES"; a lockTime of 0 omits the time.
     */
    public static String lockButtonText(Periods plan) {
        if (!plan.valid) {
            String reason = plan.message.toUpperCase(Locale.ROOT);
            if (reason.contains("STOP REQUIRED")) return "◆ RE-LOCK NEEDS A STOP";
            if (reason.contains("TARGET REQUIRED")) return "◆ RE-LOCK NEEDS A TARGET";
            return "◆ " + reason + " TO RE-LOCK";
        }
        if (!plan.locked) return "◇ LOCK PLAN" + (plan.anchorIndex < 0 ? "" : " · " + plan.anchorIndex + "s");
        if (plan.pendingCount > 0) return "△ RE-LOCK PLAN · " + plan.pendingCount + " CHANGE" + (plan.pendingCount == 1 ? "" : "S");
        return "◆ PLAN LOCKED" + (plan.lockTime <= 0L ? "" : " · " + formatTime(plan.lockTime));
    }

    /**
     * Converts epoch milliseconds to 24-hour local time in the system zone, with no date.
     */
    static String formatTime(long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalTime()
                .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /**
     * There are three bands: invalid, locked with no pending changes, and everything else. The
     * flag switches only the first two bands to their alternate colors.
     */
    public static Color lockButtonColor(Periods plan, boolean red) {
        if (!plan.valid) return red ? new Color(150, 65, 110) : new Color(145, 35, 35);
        if (plan.locked && plan.pendingCount <= 0) return red ? new Color(20, 92, 126) : new Color(18, 104, 58);
        return new Color(126, 86, 16);
    }

    /**
     * Example: PARTIAL with stopQty 1 and targetQty 3 gives "◐ STOP ON 1 OF 3". With targetQty 0
     * it falls back to the plain "◐ PARTIAL".
     */
    public static String statusText(Periods plan) {
        // Count-qualified when row counts are known; otherwise the plain per-state text.
        if (plan.stopState == Periods.StopState.STOP_OVERCOVERED && plan.targetQty > 0)
            return "⬟ TOO MANY STOPS · " + plan.stopQty + " for " + plan.targetQty + " open";
        if (plan.stopState == Periods.StopState.PARTIAL && plan.targetQty > 0)
            return "◐ STOP ON " + plan.stopQty + " OF " + plan.targetQty;
        return stopStateText(plan.stopState);
    }
    /**
     * A null level counts as 0 orders, giving "FLAT · 0 ORDERS STILL WORKING"; exactly 1 uses the
     * singular.
     */
    public static String flatStatusText(RiskMessages.Summary level) {
        int orders = level == null ? 0 : level.orderCount;
        return "FLAT · " + orders + (orders == 1 ? " ORDER STILL WORKING" : " ORDERS STILL WORKING");
    }
    /** First critical alert that is not a stop warning, or null. */
    static RiskMessages.Alert findCriticalAlert(Periods plan) {
        // Returns the first match in list order.
        for (RiskMessages.Alert alert : plan.activeOrders) {
            if (alert.level == RiskMessages.Severity.CRITICAL && !RiskMessages.isStopWarning(alert)) return alert;
        }
        return null;
    }

    /**
     * Gathers lines in this order: active alerts, locked-level descriptions, summary text, note
     * alerts. Returns null when there are none. Because the joined text is split on newlines, a
     * multi-line alert becomes several lines, and each line is passed through host.formatText.
     */
    private String buildDetailText(Periods plan, PlanSummary.Summary summary) {
        StringBuilder raw = new StringBuilder();
        for (RiskMessages.Alert alert : plan.activeOrders) raw.append(raw.length() == 0 ? "" : "\n").append(alert.text);
        if (plan.lockedLevel != null) for (String line : plan.lockedLevel.descriptions) raw.append(raw.length() == 0 ? "" : "\n").append(line);
        if (summary != null && !summary.summaryText.isEmpty()) raw.append(raw.length() == 0 ? "" : "\n").append(summary.summaryText);
        for (RiskMessages.Alert alert : plan.noteOrders) raw.append(raw.length() == 0 ? "" : "\n").append(alert.text);
        if (raw.length() == 0) return null;

        StringBuilder html = new StringBuilder("<html>");
        String[] lines = raw.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) html.append("<br>");
            String displayed = host.formatText(lines[i]);
            // Accept either a plain or host-built HTML line without producing malformed nested HTML.
            html.append(displayed.startsWith("<html>") ? displayed.substring(6,
                displayed.length() - (displayed.endsWith("</html>") ? 7 : 0)) : displayed);
        }
        return html.append("</html>").toString();
    }

    /**
     * Any value other than the three named states, including null, reads as "◆ COVERED".
     */
    public static String stopStateText(Periods.StopState state) {
        return state == Periods.StopState.STOP_OVERCOVERED ? "⬟ TOO MANY STOPS" : state == Periods.StopState.NO_STOP ? "⬟ NO STOP"
            : state == Periods.StopState.PARTIAL ? "◐ PARTIAL" : "◆ COVERED";
    }
    /**
     * As with stopStateText, any unnamed value, including null, reads as "COVERED".
     */
    public static String coverageText(Periods.CoverageState coverage) {
        return coverage == Periods.CoverageState.STOP_OVERCOVERED ? "TOO MANY STOPS" : coverage == Periods.CoverageState.STOP_MISSING ? "STOP MISSING"
            : coverage == Periods.CoverageState.RN_EXIT_MISSING ? "RN EXIT MISSING" : "COVERED";
    }
    /**
     * True only for a missing or over-covered stop.
     */
    private static boolean isStopProblem(Periods.CoverageState coverage) {
        return coverage == Periods.CoverageState.STOP_MISSING || coverage == Periods.CoverageState.STOP_OVERCOVERED;
    }

    /**
     * Forces a square whose side is the clamped shorter side of live, capped by each anchor
     * dimension, then slides it inside the anchor. Example: live (500,10,60,70) in anchor
     * (0,0,400,300) gives size 60, maxX 340, and a result of (340,10,60,60).
     */
    public static Rectangle fitSizeWithin(Rectangle live, Rectangle anchor) {
        int size = clampSize(Math.min(live.width, live.height));
        int width = Math.min(size, anchor.width);
        int height = Math.min(size, anchor.height);
        int maxX = anchor.x + Math.max(0, anchor.width - width);
        int maxY = anchor.y + Math.max(0, anchor.height - height);
        int x = Math.max(anchor.x, Math.min(live.x, maxX));
        int y = Math.max(anchor.y, Math.min(live.y, maxY));
        return new Rectangle(x, y, width, height);
    }

    /** Clamps the rectangle into the anchor area, shrinking it to fit. */
    static Rectangle clampToArea(Rectangle live, Rectangle anchor) {
        int width = Math.min(Math.max(1, live.width), anchor.width);
        int height = Math.min(Math.max(1, live.height), anchor.height);
        int maxX = anchor.x + anchor.width - width;
        int maxY = anchor.y + anchor.height - height;
        return new Rectangle(Math.max(anchor.x, Math.min(live.x, maxX)), Math.max(anchor.y, Math.min(live.y, maxY)), width, height);
    }

    /**
     * An ARGB image keeps the area outside the disc transparent, and the graphics are disposed
     * even if painting throws.
     */
    public static BufferedImage createIcon(int size, boolean focused) {
        int clamped = clampSize(size);
        BufferedImage image = new BufferedImage(clamped, clamped, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try { paintIcon(graphics, clamped, focused); } finally { graphics.dispose(); }
        return image;
    }

    /** All coordinates are laid out on a 48px grid and scaled to the requested size. */
    static void paintIcon(Graphics2D g2, int size, boolean focused) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        float s = size / 48f;
        float c = size / 2f;
        Ellipse2D.Float background = new Ellipse2D.Float(3 * s, 3 * s, size - 6 * s, size - 6 * s);
        g2.setColor(new Color(5, 12, 17, 242)); g2.fill(background);
        // Arc2D angles are degrees counterclockwise from three o'clock, so blue runs from 205 to
        // 335 across the bottom and yellow from -25 to 105 across the top.
        int blue = 205, yellow = -25, span = 130;
        paintGlowArc(g2, size, blue, span, new Color(25, 204, 255), s);
        paintGlowArc(g2, size, yellow, span, new Color(255, 211, 16), s);
        // Stroke widths are floored at 1 pixel so thin lines remain visible at small sizes.
        g2.setStroke(new BasicStroke(Math.max(1.0f, 1.25f * s), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g2.setColor(new Color(45, 215, 255));
        g2.draw(new Arc2D.Float(5 * s, 5 * s, size - 10 * s, size - 10 * s, blue, span, Arc2D.OPEN));
        g2.setColor(new Color(255, 214, 20));
        g2.draw(new Arc2D.Float(5 * s, 5 * s, size - 10 * s, size - 10 * s, yellow, span, Arc2D.OPEN));
        g2.setStroke(new BasicStroke(Math.max(1.0f, 0.85f * s)));
        g2.setColor(new Color(195, 211, 220, 210));
        g2.draw(new Ellipse2D.Float(14 * s, 14 * s, size - 28 * s, size - 28 * s));
        g2.draw(new Line2D.Float(c, 11 * s, c, size - 11 * s));
        g2.draw(new Line2D.Float(11 * s, c, size - 11 * s, c));
        paintCorners(g2, c, s);
        paintMarker(g2, c, 9 * s, s, new Color(100, 245, 87));
        // A negative scale flips the marker so it points down.
        paintMarker(g2, c, size - 9 * s, -s, new Color(255, 69, 68));
        if (focused) {
            g2.setColor(new Color(235, 248, 255, 220));
            g2.setStroke(new BasicStroke(Math.max(1.0f, s)));
            g2.draw(new Ellipse2D.Float(1.5f * s, 1.5f * s, size - 3 * s, size - 3 * s));
        }
    }

    /**
     * Four passes, from widest to narrowest. Example at s=1: layer 4 is 6.8 wide at alpha 36, and
     * layer 1 is 3.05 wide at alpha 18. The centre of the stroke collects all four passes and so
     * reads brightest.
     */
    private static void paintGlowArc(Graphics2D g2, int size, int start, int span, Color color, float s) {
        for (int layer = 4; layer >= 1; layer--) {
            g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 12 + layer * 6));
            g2.setStroke(new BasicStroke((1.8f + layer * 1.25f) * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Arc2D.Float(5 * s, 5 * s, size - 10 * s, size - 10 * s, start, span, Arc2D.OPEN));
        }
    }

    /**
     * Draws four L-shaped brackets, one per quadrant, running from 5 to 9 grid units out from the
     * centre.
     */
    private static void paintCorners(Graphics2D g2, float c, float s) {
        float inner = 5 * s, outer = 9 * s;
        Path2D path = new Path2D.Float();
        path.moveTo(c - outer, c - inner); path.lineTo(c - outer, c - outer); path.lineTo(c - inner, c - outer);
        path.moveTo(c + inner, c - outer); path.lineTo(c + outer, c - outer); path.lineTo(c + outer, c - inner);
        path.moveTo(c - outer, c + inner); path.lineTo(c - outer, c + outer); path.lineTo(c - inner, c + outer);
        path.moveTo(c + inner, c + outer); path.lineTo(c + outer, c + outer); path.lineTo(c + outer, c + inner);
        g2.draw(path);
    }

    /**
     * The sign of pointDown sets the direction and its size sets the scale; with a positive value
     * the tip lies above the base. A faint halo 4d wide at alpha 55 is drawn under the solid fill.
     */
    private static void paintMarker(Graphics2D g2, float x, float y, float pointDown, Color color) {
        float d = Math.abs(pointDown);
        GeneralPath path = new GeneralPath();
        path.moveTo(x - 4f * d, y + 3f * pointDown);
        path.lineTo(x, y - 1f * pointDown);
        path.lineTo(x + 4f * d, y + 3f * pointDown);
        path.lineTo(x, y - 5f * pointDown);
        path.closePath();
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 55));
        g2.setStroke(new BasicStroke(4f * d, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(path);
        g2.setColor(color); g2.fill(path);
    }

    /**
     * Runs immediately on the event dispatch thread and is queued otherwise, so a caller on
     * another thread returns before the work is done.
     */
    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else SwingUtilities.invokeLater(action);
    }

    /**
     * An inner class, so painting reads the outer state and pulseTick each time; a plain repaint
     * after setPulseTick is enough to animate the badge.
     */
    private final class RestoreButton extends JButton {
        RestoreButton() {
            setOpaque(false); setContentAreaFilled(false); setFocusPainted(false); setFocusable(true);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                // The icon is scaled to the shorter side and draws its focus ring while this
                // button owns focus.
                HudLauncher.paintIcon(g2, Math.min(getWidth(), getHeight()), isFocusOwner());
                HudLauncher.paintStatusBadge(g2, getWidth(), getHeight(), state, pulseTick);
            } finally { g2.dispose(); }
        }
    }

    /**
     * The pill background comes from getBackground, lightened by 28 per channel while hovered and
     * capped at 255. Example: (38,52,72) becomes (66,80,100) at alpha 232. The content-area fill
     * is off, so super paints only the text.
     */
    private static final class RoundButton extends JButton {
        RoundButton() {
            setOpaque(false); setContentAreaFilled(false); setFocusPainted(false); setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The corner radius follows the height, with a floor of 12.
                int radius = Math.max(12, getHeight() - 4);
                Color base = getBackground();
                int lift = getModel().isRollover() ? 28 : 0;
                g2.setColor(new Color(Math.min(255, base.getRed() + lift), Math.min(255, base.getGreen() + lift),
                    Math.min(255, base.getBlue() + lift), 232));
                g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, radius, radius);
                g2.setColor(new Color(110, 225, 255, isFocusOwner() ? 245 : 155));
                g2.setStroke(new BasicStroke(isFocusOwner() ? 2f : 1f));
                g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, radius, radius);
                g2.setColor(new Color(220, 250, 255, 85));
                g2.drawLine(radius / 2, 3, Math.max(radius / 2, getWidth() - radius / 2), 3);
            } finally { g2.dispose(); }
            // Called after the custom background so the label text is drawn on top of it.
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws the status glyph in the launcher's bottom-right corner: an octagon for critical, a
     * diamond for caution and a check mark otherwise, with a pulsing ring while coverage is incomplete.
     */
    static void paintStatusBadge(Graphics2D g, int width, int height, Periods plan, int pulseTick) {
        if (!plan.active && !plan.needsAction()) return; // nothing to show
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The diameter is a third of the shorter side, at least 12, and the badge sits 1 pixel
        // from the bottom-right corner. Example: at 48, the diameter is 16 and x = 48-16-1 = 31.
        int diameter = Math.max(12, Math.min(width, height) / 3);
        int x = width - diameter - 1;
        int y = height - diameter - 1;
        Color backup = plan.reviewed ? new Color(255, 176, 0) : new Color(255, 64, 64);
        Color caution = plan.reviewed ? new Color(86, 180, 233) : new Color(255, 214, 20);
        Color safe = plan.reviewed ? new Color(255, 255, 255) : new Color(80, 220, 120);
        RiskMessages.Severity priority = plan.status();
        Color color = priority == RiskMessages.Severity.CRITICAL ? backup
                : priority == RiskMessages.Severity.CAUTION ? caution : safe;
        // A missing RN exit pulses more slowly than other coverage problems.
        double period = plan.coverage == Periods.CoverageState.RN_EXIT_MISSING ? 18.0 : 12.0;
        // The wave runs from 0 to 1. A period of 12 completes a cycle every 24 ticks, and 18 every
        // 36. Example: tick 6 with period 12 gives sin(π/2) = 1, so the ring alpha is 105.
        float wave = plan.active && plan.flagged && plan.coverage != Periods.CoverageState.COVERED
            ? (float) ((Math.sin(pulseTick * Math.PI / period) + 1.0) / 2.0) : 0f;
        // At a trough the wave is exactly 0 and no ring is drawn. Example: tick 18 with period 12
        // gives sin(3π/2) = -1, so the wave is 0.
        if (plan.coverage != Periods.CoverageState.COVERED && wave > 0f) {
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 35 + (int) (70 * wave)));
            // Critical draws two rings, each 2 pixels further out, with strokes of 3 and 4.
            int rings = priority == RiskMessages.Severity.CRITICAL ? 2 : 1;
            for (int ring = 1; ring <= rings; ring++) {
                g.setStroke(new BasicStroke(2f + ring));
                g.drawOval(x - ring * 2, y - ring * 2, diameter + ring * 4, diameter + ring * 4);
            }
        }
        // The stroke is about a ninth of the diameter, with a floor of 1.5.
        g.setStroke(new BasicStroke(Math.max(1.5f, diameter / 9f),
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(color);
        if (priority == RiskMessages.Severity.CRITICAL) {
            Path2D octagon = new Path2D.Float();
            for (int i = 0; i < 8; i++) {
                // Starting at π/8 puts flat edges at the top, bottom and sides, with the vertices
                // at 0.45 of the diameter from the centre. An exclamation bar and dot follow.
                double angle = Math.PI / 8 + i * Math.PI / 4;
                double px = x + diameter / 2.0 + Math.cos(angle) * diameter * .45;
                double py = y + diameter / 2.0 + Math.sin(angle) * diameter * .45;
                if (i == 0) octagon.moveTo(px, py); else octagon.lineTo(px, py);
            }
            octagon.closePath();
            g.draw(octagon);
            g.draw(new Line2D.Double(x + diameter / 2.0, y + diameter * .28,
                x + diameter / 2.0, y + diameter * .58));
            g.fill(new Ellipse2D.Double(x + diameter * .45, y + diameter * .70,
                diameter * .10, diameter * .10));
        } else if (priority == RiskMessages.Severity.CAUTION) {
            // The diamond's corners touch the midpoints of the badge's bounding square.
            Path2D diamond = new Path2D.Float();
            diamond.moveTo(x + diameter / 2.0, y); diamond.lineTo(x + diameter, y + diameter / 2.0);
            diamond.lineTo(x + diameter / 2.0, y + diameter); diamond.lineTo(x, y + diameter / 2.0);
            diamond.closePath();
            g.draw(diamond);
            g.draw(new Line2D.Double(x + diameter / 2.0, y + diameter * .25,
                x + diameter / 2.0, y + diameter * .62));
            g.fill(new Ellipse2D.Double(x + diameter * .45, y + diameter * .73,
                diameter * .10, diameter * .10));
        } else {
            // A three-point polyline is stroked but not filled.
            Path2D check = new Path2D.Float();
            check.moveTo(x + diameter * .12, y + diameter * .52);
            check.lineTo(x + diameter * .40, y + diameter * .78);
            check.lineTo(x + diameter * .90, y + diameter * .18);
            g.draw(check);
        }
    }
}
