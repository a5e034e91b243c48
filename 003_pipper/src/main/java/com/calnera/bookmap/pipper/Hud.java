package com.calnera.bookmap.pipper;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolTip;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.calnera.bookmap.pipper.plan.HudLauncher;
import com.calnera.bookmap.pipper.plan.LauncherMenus;
import com.calnera.bookmap.pipper.plan.LockText;
import com.calnera.bookmap.pipper.plan.Periods;
import com.calnera.bookmap.pipper.plan.RunnerCount;
import com.calnera.bookmap.pipper.plan2.PlanPanel;
import com.calnera.bookmap.pipper.plan2.PlanState;
import com.calnera.bookmap.pipper.plan2.PlanWindow;
import com.calnera.bookmap.pipper.riskneutral.RnAnnouncer;
import com.calnera.bookmap.pipper.speech.DebouncedNotifier;
import com.calnera.bookmap.pipper.speech.VoiceEngine;
import com.calnera.bookmap.pipper.speech.VoiceRetry;
import com.calnera.bookmap.pipper.speech.WarmVoiceEngine;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.SingletonIsolationCheck;
import com.calnera.bookmap.pipper.ui.StayOnTopManager;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/**
 * The projection on the chart and the HUD (help "Plan", "HUD", "HUD controls"): the plan drawn at
 * the pointer, the floating info window, the controls window, the restore launcher, Check 6 and
 * the spoken alerts. Pipper's readout and results windows show its texts.
 */
final class Hud implements ScreenSpacePainterFactory {
    static final String SEPARATOR = "──────────";
    private static final Color BACKGROUND = new Color(18, 20, 26);
    private static final Color TEXT = new Color(220, 225, 232);

    private final Pipper pipper;
    final List<ProjectionPainter> painters = new CopyOnWriteArrayList<>();
    private final Map<String, InstrumentInfo> instruments = new ConcurrentHashMap<>();
    volatile String pointerAlias;
    volatile double pointerTicks = Double.NaN;
    volatile Projection projection;
    volatile String projectionAlias;
    private int runners = -1;
    private double plannedExitAt = Double.NaN;
    /** The last notice: a refusal or a spoken line. */
    volatile String notice = " ";
    private final Map<String, Integer> positions = new ConcurrentHashMap<>();

    JFrame infoFrame, controlsFrame;
    final JLabel statusLabel = new JLabel(" "), riskLabel = new JLabel(" "), rnLabel = new JLabel(" ");
    final JLabel noticeLabel = new JLabel(" ");
    HudLauncher launcher;
    private StayOnTopManager stayOnTop;
    private HoverTips hoverTips;
    private final List<Window> windows = new CopyOnWriteArrayList<>();
    private VoiceEngine voice;
    private final ExecutorService speaker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pipper-voice");
        t.setDaemon(true);
        return t;
    });
    private RnAnnouncer rnAnnouncer;
    private final Launcher launcherHost = new Launcher();
    /** The Plan Setup window, built on first use. */
    PlanWindow planWindow;
    private DebouncedNotifier riskOff;

    Hud(Pipper pipper) {
        this.pipper = pipper;
    }

    /** Once at start: the isolation check and the voice. */
    void start() {
        SingletonIsolationCheck.checkIsolation(line -> notice = line);
        voice = WarmVoiceEngine.create(() -> "powershell.exe", line -> { });
        rnAnnouncer = new RnAnnouncer((symbol, text) -> speak(text));
        riskOff = new DebouncedNotifier(symbol -> positions.getOrDefault(symbol, 0) == 0, symbol -> 0,
                (symbol, text) -> speak(text));
    }

    // ===================== chart =====================

    void addInstrument(String alias, InstrumentInfo info) {
        if (info != null && info.pips > 0) instruments.put(alias, info);
    }

    void removeInstrument(String alias) {
        instruments.remove(alias);
    }

    @Override
    public ScreenSpacePainter createScreenSpacePainter(String indicatorName, String indicatorAlias,
                                                       ScreenSpaceCanvasFactory factory) {
        ScreenSpaceCanvas canvas = factory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        ProjectionPainter painter = new ProjectionPainter(indicatorAlias, canvas, this);
        canvas.addMouseListener(painter);
        painters.add(painter);
        return painter;
    }

    void pointerAt(String alias, double ticks) {
        pointerAlias = alias;
        pointerTicks = ticks;
    }

    boolean drawingsShown() {
        return pipper.settings.showChartDrawings;
    }

    /** Long or Short projection at the pointer price; refused above the tier's contracts. */
    void project(boolean isLong) {
        String alias = pointerAlias;
        InstrumentInfo info = alias == null ? null : instruments.get(alias);
        if (info == null || Double.isNaN(pointerTicks)) {
            show("Move the pointer over the chart first.");
            return;
        }
        double entry = Math.round(pointerTicks) * info.pips;
        int wanted = runners >= 0 ? runners : RunnerCount.asCount(pipper.settings.lastContractRunner);
        Projection p = Projection.build(pipper.settings, isLong, entry, info.pips, info.multiplier, wanted, Double.NaN);
        if (!pipper.allowsContracts(p.contracts)) {
            show(Projection.FREE_LIMIT_MESSAGE);
            return;
        }
        plannedExitAt = Double.NaN;
        projectionAlias = alias;
        set(p, " ");
    }

    /** Clear projection: removes the drawing; orders and positions are not touched. */
    void clear() {
        runners = -1;
        plannedExitAt = Double.NaN;
        set(null, " ");
    }

    /** Runners (next count): the next runner setting of the plan, wrapping to none. */
    void nextRunners() {
        Projection p = projection;
        if (p == null) return;
        int rnContracts = Math.max(1, Math.min(pipper.settings.planRnContracts, p.contracts - 1));
        runners = RunnerCount.runnersBeyondCap(p.runners, p.contracts, rnContracts);
        set(p.with(pipper.settings, runners, plannedExitAt), RunnerCount.runnersLabel(runners));
    }

    /** Lock or re-lock plan: records the plan as it stands now. */
    void toggleLock() {
        Projection p = projection;
        if (p == null) return;
        p.locked = true;
        p.lockTime = System.currentTimeMillis();
        set(p, " ");
    }

    /** Set planned exit at cursor: with Emergency stop on, the planned exit moves to the pointer price. */
    void plannedExitAtPointer() {
        Projection p = projection;
        if (p == null || !pipper.settings.emergencyStop || Double.isNaN(pointerTicks)) return;
        plannedExitAt = Math.round(pointerTicks) * p.tick;
        set(p.with(pipper.settings, p.runners, plannedExitAt), " ");
    }

    /** The eye: shows or hides the chart drawings; the choice is saved. */
    void toggleDrawings() {
        pipper.settings.showChartDrawings = !pipper.settings.showChartDrawings;
        pipper.saveSettings();
        set(projection, " ");
    }

    private void set(Projection p, String text) {
        projection = p;
        if (p == null) projectionAlias = null;
        show(text);
        for (ProjectionPainter painter : painters) painter.redraw();
    }

    private void show(String text) {
        notice = text;
        SwingUtilities.invokeLater(this::refresh);
    }

    // ===================== texts =====================

    /** The readout box: entry, stop, target, risk, reward, R:R (and the time the plan was locked). */
    String readoutText() {
        Projection p = projection;
        if (p == null) return "Pipper: no plan drawn";
        String text = String.join("  ", p.readout());
        return p.locked ? text + "  Locked " + LockText.formatTime(p.lockTime) : text;
    }

    String statusText() {
        Projection p = projection;
        if (p == null) return "No plan drawn";
        return LockText.statusLabel(p.locked, false, p.lockTime, "", "\u25c7", "\u25c6")
                + "  " + (p.isLong ? "LONG " : "SHORT ") + p.contracts + "  " + RunnerCount.runnersLabel(p.runners);
    }

    /** What Check 6 reads: the position, then the plan. */
    String check6Sentence() {
        StringBuilder s = new StringBuilder();
        positions.forEach((alias, size) -> {
            if (size != 0) s.append(size > 0 ? "Long " : "Short ").append(Math.abs(size)).append(" in ").append(alias).append(". ");
        });
        if (s.length() == 0) s.append("Flat. ");
        Projection p = projection;
        s.append(p == null ? "No plan drawn." : p.sentence());
        return s.toString();
    }

    /** Redraws the HUD texts; on the Swing thread. */
    void refresh() {
        Projection p = projection;
        statusLabel.setText(statusText());
        riskLabel.setText(p == null ? " " : p.readout().get(3) + "  " + p.readout().get(4) + "  R:R " + p.rrText());
        rnLabel.setText(p == null || p.rn.statusText().isEmpty() ? " " : p.rn.statusText());
        noticeLabel.setText(notice);
        if (infoFrame != null && infoFrame.isVisible()) infoFrame.pack();
        if (launcher != null) launcher.refreshView(0);
        pipper.refreshReadout();
    }

    // ===================== voice =====================

    /** Check 6: speaks the status now, whatever the alert settings. */
    Future<?> check6() {
        return speak(check6Sentence());
    }

    Future<?> speak(String text) {
        notice = text;
        SwingUtilities.invokeLater(this::refresh);
        return speaker.submit(() -> VoiceRetry.speakWithRetry(voice, this, true, text, "", 0, 100));
    }

    /** A print: with a live position (Pro) and spoken alerts on, the risk-neutral state is announced. */
    void onPrint(String alias, double priceTicks) {
        Projection p = projection;
        if (p == null || !alias.equals(projectionAlias) || !pipper.settings.voiceAlerts || !pipper.allowsLiveTracking()) {
            return;
        }
        double price = priceTicks * p.tick;
        boolean reached = positions.getOrDefault(alias, 0) != 0 && Double.isFinite(p.rnGuide)
                && (p.isLong ? price >= p.rnGuide : price <= p.rnGuide);
        rnAnnouncer.setStatus(alias, RnAnnouncer.statusOf(reached, p.rn.covered));
    }

    /** A position update: going flat is announced as "Risk off" (spoken alerts on, Pro). */
    void onStatus(StatusInfo status) {
        Integer before = positions.put(status.instrumentAlias, status.position);
        if (status.position == 0 && before != null && before != 0 && pipper.settings.voiceAlerts
                && pipper.allowsLiveTracking()) {
            SwingUtilities.invokeLater(() -> riskOff.request(status.instrumentAlias, false));
        }
    }

    // ===================== windows =====================

    /** Builds the info and controls windows and the launcher once; on the Swing thread. */
    void buildWindows() {
        if (infoFrame != null) return;
        hoverTips = new HoverTips(() -> true, (owner, html, mouse) -> {
            JToolTip tip = owner.createToolTip();
            tip.setTipText(html);
            return PopupFactory.getSharedInstance().getPopup(owner, tip, mouse.x, mouse.y);
        });
        stayOnTop = new StayOnTopManager(new StayOnTopManager.Host() {
            @Override public boolean isKeepOnTop() { return pipper.settings.hudKeepOnTop; }
            @Override public boolean hasExtraWindows() { return false; }
            @Override public List<Window> fetchExtraWindows() { return List.of(); }
            @Override public List<Window> managedWindows() { return new ArrayList<>(windows); }
            @Override public Window[] appWindows() { return Window.getWindows(); }
            @Override public List<Window> passiveWindows() { return List.of(); }
            @Override public boolean isDebugEnabled() { return false; }
            @Override public void log(String message) { }
        });
        infoFrame = new JFrame("Pipper HUD");
        infoFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel info = new JPanel();
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        for (JLabel l : new JLabel[] {statusLabel, riskLabel, rnLabel, noticeLabel}) info.add(style(l));
        info.setBackground(BACKGROUND);
        infoFrame.add(info);
        infoFrame.addComponentListener(new Pipper$57(pipper, infoFrame));
        infoFrame.addWindowListener(new Pipper$54(pipper));
        infoFrame.setAlwaysOnTop(pipper.settings.hudKeepOnTop);
        place(infoFrame, pipper.settings.infoWinX, pipper.settings.infoWinY);
        controlsFrame = buildControls();
        launcher = new HudLauncher(launcherHost);
        refresh();
    }

    private static JLabel style(JLabel l) {
        l.setForeground(TEXT);
        l.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        return l;
    }

    /** The controls window: Check 6, the eye, lock, runners, clear and a menu of the other windows. */
    private JFrame buildControls() {
        JFrame frame = new JFrame("Pipper controls");
        frame.setUndecorated(true);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        row.setBackground(BACKGROUND);
        JLabel grip = style(new JLabel("\u2630 Pipper"));
        Point grab = new Point();
        grip.addMouseListener(new Pipper$11(pipper, grab));
        grip.addMouseMotionListener(new Pipper$2(pipper, frame, grab));
        row.add(grip);
        row.add(button("Check 6", "Speak the status now", this::check6));
        row.add(button("\ud83d\udc41", "Show or hide the projection's chart drawings", this::toggleDrawings));
        row.add(button("Lock in", "Lock or re-lock the plan", this::toggleLock));
        row.add(button("Runners", "Next runner count", this::nextRunners));
        row.add(button("Clear", "Clear the projection", this::clear));
        JComboBox<String> open = new JComboBox<>();
        open.addItem("Open\u2026");
        for (LauncherMenus.MenuAction a : LauncherMenus.MenuAction.values()) {
            if (a == LauncherMenus.MenuAction.SETTINGS) open.addItem(SEPARATOR);
            open.addItem(a.label);
        }
        open.setRenderer(new Pipper$4(pipper));
        open.addActionListener(e -> {
            for (LauncherMenus.MenuAction a : LauncherMenus.MenuAction.values()) {
                if (a.label.equals(open.getSelectedItem())) LauncherMenus.runAction(launcherHost, a);
            }
            open.setSelectedIndex(0);
        });
        row.add(open);
        frame.add(row);
        frame.addComponentListener(new Pipper$1(pipper, frame));
        frame.setAlwaysOnTop(pipper.settings.hudKeepOnTop);
        place(frame, pipper.settings.controlsWinX, pipper.settings.controlsWinY);
        return frame;
    }

    private JButton button(String text, String tip, Runnable action) {
        JButton b = new JButton(text);
        b.setFocusable(false);
        HoverTips.setTipText(b, tip);
        b.addActionListener(e -> action.run());
        return b;
    }

    /** The Plan Setup window over the plan settings; a change is saved and redraws the projection. */
    void showPlan() {
        if (planWindow == null) {
            planWindow = new PlanWindow(new PlanState(pipper.settings, this::planChanged), new PlanHost());
        }
        planWindow.show();
    }

    /** A plan setting changed: saved, and the drawn plan follows it (refused above the tier's contracts). */
    private void planChanged() {
        pipper.saveSettings();
        Projection p = projection;
        if (p == null) return;
        Projection next = p.with(pipper.settings, p.runners, plannedExitAt);
        if (pipper.allowsContracts(next.contracts)) set(next, " ");
        else set(null, Projection.FREE_LIMIT_MESSAGE);
    }

    /** The Plan Setup window's host: its bounds in the settings and its controls. */
    private final class PlanHost implements PlanWindow.PlanWindowHost, PlanPanel.PanelHost {
        private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

        @Override public boolean isLocked() { return projection != null && projection.locked; }
        @Override public int fontSize() { return 12; }
        @Override public String savedBounds() { return pipper.settings.planWinBounds.isEmpty() ? null : pipper.settings.planWinBounds; }

        @Override
        public void storeBounds(String bounds) {
            pipper.settings.planWinBounds = bounds;
            pipper.saveSettings();
        }

        @Override
        public void placeWindow(Window dialog, Rectangle bounds, Consumer<Rectangle> onMoved) {
            if (bounds != null) dialog.setBounds(bounds);
            dialog.addComponentListener(new ComponentAdapter() {
                @Override public void componentMoved(ComponentEvent e) { onMoved.accept(dialog.getBounds()); }
                @Override public void componentResized(ComponentEvent e) { onMoved.accept(dialog.getBounds()); }
            });
            windows.add(dialog);
            if (stayOnTop != null) stayOnTop.attach(dialog);
        }

        @Override public void trackSpinner(JSpinner spinner) { }
        @Override public String tooltipFor(String base) { return base; }
        @Override public List<Window> openWindows() { return new ArrayList<>(windows); }
        @Override public SettingsPanel createLadder(Font f) { return new SettingsPanel(); }

        @Override
        public PlanPanel.PanelHost createControls(Font f) {
            font = f;
            return this;
        }

        @Override public Font getFont() { return font; }
        @Override public String getTooltip(String key) { return key; }
        @Override public void registerSpinner(JSpinner spinner) { }
        @Override public String[] getComboItems() { return new String[] {"Auto (from chart)"}; }
        @Override public int getSelectedIndex() { return 0; }
        @Override public void registerCombo(JComboBox<String> combo) { }
        @Override public void unregisterCombo(JComboBox<String> combo) { }
    }

    /** Sizes and places a Pipper window, keeps it on top and gives it hover tips. */
    void place(JFrame frame, int x, int y) {
        frame.pack();
        if (x != -1 || y != -1) frame.setLocation(x, y);
        FontSafe.applyTo(frame);
        if (hoverTips != null) hoverTips.attach(frame);
        windows.add(frame);
        if (stayOnTop != null) stayOnTop.attach(frame);
        frame.setVisible(true);
    }

    /** Open HUD: the HUD windows come back and the launcher goes. */
    void openHud() {
        buildWindows();
        for (JFrame f : new JFrame[] {infoFrame, controlsFrame, pipper.readoutFrame, pipper.resultsFrame}) {
            if (f != null) f.setVisible(true);
        }
        launcher.hide();
        refresh();
    }

    /** The HUD was closed: its windows hide and the restore launcher shows. */
    void closeHud() {
        for (JFrame f : new JFrame[] {infoFrame, controlsFrame}) {
            if (f != null) f.setVisible(false);
        }
        if (launcher != null) launcher.show();
    }

    void finish() {
        SwingUtilities.invokeLater(() -> {
            for (Window w : windows) w.dispose();
            if (launcher != null) launcher.close();
            if (planWindow != null) planWindow.close();
            if (stayOnTop != null) stayOnTop.dispose();
            if (hoverTips != null) hoverTips.close();
        });
        for (ProjectionPainter p : painters) p.dispose();
        if (rnAnnouncer != null) rnAnnouncer.close();
        if (riskOff != null) riskOff.close();
        if (voice != null) voice.shutdown();
        speaker.shutdown();
    }

    /** The launcher's host: its place, the plan state, and the windows its menu opens. */
    private final class Launcher implements HudLauncher.LauncherHost {
        @Override public boolean isEnabled() { return true; }
        @Override public boolean isAlwaysOnTop() { return pipper.settings.hudKeepOnTop; }
        @Override public int getX() { return pipper.settings.launcherX; }
        @Override public int getY() { return pipper.settings.launcherY; }
        @Override public int getHudSize() { return pipper.settings.launcherSize; }

        @Override
        public Rectangle getAnchorArea(int currentX, int currentY) {
            return GraphicsEnvironment.isHeadless() ? null
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }

        @Override
        public void saveLocation(int x, int y, int size) {
            pipper.settings.launcherX = x;
            pipper.settings.launcherY = y;
            pipper.settings.launcherSize = size;
            pipper.saveSettings();
        }

        @Override
        public Periods getState() {
            Projection p = projection;
            if (p == null) return Periods.EMPTY;
            return new Periods(true, p.locked, true, statusText(), p.lockTime, 0, Periods.StopState.COVERED,
                    readoutText(), false, Periods.CoverageState.COVERED, true, true);
        }

        @Override public void requestRestore(boolean raiseHud) { pipper.openHud(); }
        @Override public void sendCommand(String command) { show(command); }
        @Override public void lockPlan() { toggleLock(); }
        @Override public void unlockPlan() { }
        @Override public void onHidden() { showPlan(); }
        @Override public void onShown() { pipper.openPlaybook(); }

        @Override
        public void onDetail(String title, String text) {
            pipper.openTradeLog(title == null ? TradeLogWindow.REVIEW : title);
        }

        @Override public void onRefresh() { pipper.openTradeLog(TradeLogWindow.JOURNAL); }
        @Override public void onWindowCreated(Window window) { windows.add(window); }
        @Override public void onSizeChanged(int size) { }
    }
}
