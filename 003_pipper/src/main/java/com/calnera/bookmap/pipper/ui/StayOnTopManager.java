/*
 * Keeps an application's windows always on top while the host asks for it, and steps aside when
 * WindowPolicy says to yield to a newly active window. A global AWT listener watches activations,
 * and each change in the yield state runs a pass. The pass re-applies the flag to the host's
 * windows and raises any extra windows above them. Passes are not re-entrant and repeat at most
 * once, and activations within QUIET_MS of a pass are swallowed as its echoes. The yielded-to
 * window is watched so the yield ends, or moves to an owner, when it closes or hides.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class StayOnTopManager {
    public interface Host {
        boolean isKeepOnTop();
        boolean hasExtraWindows();
        List<Window> fetchExtraWindows();
        List<Window> managedWindows();
        Window[] appWindows();
        List<Window> passiveWindows();
        boolean isDebugEnabled();
        void log(String message);
        default List<Component> ignoredComponents() {
            return Collections.emptyList();
        }
    }
    private final Host host;
    private AWTEventListener eventListener;
    /**
     * While true, passes drop always-on-top instead of lifting, and isProtected protects nothing.
     */
    private volatile boolean yielded;
    private long passes;
    private long reentries;
    private long loggedReentries;
    /**
     * Together with rerunRequested this makes runPass non-reentrant: a nested call only asks for
     * one more loop, capped at MAX_PASSES runs in total.
     */
    private boolean inPass;
    private boolean rerunRequested;
    static final int MAX_PASSES = 2;
    /**
     * Activations before this time count as echoes of the last pass; it is set at the end of every
     * runPass to the current time plus QUIET_MS.
     */
    private long quietUntil;
    private long echoes;
    private long loggedEchoes;
    static final long QUIET_MS = 400L;
    /**
     * The window currently yielded to; the close and hide listeners are on it alone and move when
     * it changes.
     */
    private final AtomicReference<Window> yieldingWindow = new AtomicReference<>();
    private final WindowAdapter closeListener = new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
            runSafely(() -> onWindowGone(e.getWindow()));
        }
    };
    private final ComponentAdapter hideListener = new ComponentAdapter() {
        @Override
        public void componentHidden(ComponentEvent e) {
            if (e.getComponent() instanceof Window) {
                runSafely(() -> onWindowGone((Window) e.getComponent()));
            }
        }
    };
    /**
     * True during refreshGuarded, when passes with a deferred lift leave windows already on top
     * untouched instead of toggling them.
     */
    private boolean restoring;
    /**
     * Makes the window unfocusable and stops it from requesting focus when shown or raised, so it
     * cannot itself become the active window.
     */
    public static void suppressFocus(Window w) {
        w.setFocusableWindowState(false);
        w.setAutoRequestFocus(false);
    }
    public StayOnTopManager(Host host) {
        this.host = host;
    }
    private void logReentry() {
        if (!host.isDebugEnabled()) {
            return;
        }
        // Only log when the counter reaches a power of two, to keep the log short.
        long r = reentries;
        // For example, counts 1, 2, 4 and 8 are logged but 3 and 5 are not; the loggedReentries
        // check stops the same count from being logged twice.
        if (r != 1 && Long.bitCount(r) != 1) {
            return;
        }
        if (r <= loggedReentries) {
            return;
        }
        loggedReentries = r;
        host.log("[AOT] re-entrant keep-on-top request refused; "
                + "reentries=" + r + " passes=" + passes
                + " tourOpen=" + host.hasExtraWindows()
                + " windows=" + host.managedWindows().size()
                + " yielded=" + yielded);
    }
    private void logEcho() {
        if (!host.isDebugEnabled()) {
            return;
        }
        // Only log when the counter reaches a power of two, to keep the log short.
        long e = echoes;
        if (e != 1 && Long.bitCount(e) != 1) {
            return;
        }
        if (e <= loggedEchoes) {
            return;
        }
        loggedEchoes = e;
        host.log("[AOT] own-echo activation swallowed; echoes=" + e
                + " passes=" + passes + " windows=" + host.managedWindows().size()
                + " yielded=" + yielded);
    }
    private void onOwnEcho() {
        // Activations shortly after a pass are most likely caused by that pass itself.
        if (System.currentTimeMillis() < quietUntil) {
            echoes++;
            logEcho();
            return;
        }
        refreshGuarded();
    }
    /**
     * The previous value is restored afterwards, so a nested guarded pass does not clear the outer
     * one's flag early.
     */
    private void refreshGuarded() {
        boolean wasRestoring = restoring;
        restoring = true;
        try {
            runPass();
        } finally {
            restoring = wasRestoring;
        }
    }
    /**
     * Checks with no ignored components, for callers that want to know ahead of time whether
     * activating w would make a manager yield.
     */
    public static boolean wouldYield(Window w, Collection<Window> managed) {
        return WindowPolicy.decide(w, managed, Collections.emptyList())
                == WindowPolicy.Decision.YIELD;
    }
    private void yieldTo(Window w) {
        Window previous = yieldingWindow.getAndSet(w);
        // Listeners move only when the target changes, so yielding to the same window twice does
        // not add them twice.
        if (previous != w) {
            detachListeners(previous);
            w.addWindowListener(closeListener);
            w.addComponentListener(hideListener);
        }
        yielded = true;
    }
    private void releaseYield() {
        yielded = false;
        detachListeners(yieldingWindow.getAndSet(null));
    }
    private void detachListeners(Window w) {
        if (w == null) {
            return;
        }
        // Each removal is guarded on its own, so a failure in the first does not skip the second.
        try {
            w.removeWindowListener(closeListener);
        } catch (Throwable ignored) {
        }
        try {
            w.removeComponentListener(hideListener);
        } catch (Throwable ignored) {
        }
    }
    private void onWindowGone(Window w) {
        if (yieldingWindow.get() != w) {
            return;
        }
        // The nearest showing owner that also gets a yield verdict inherits the yield, for example
        // a dialog's owner frame. Only when no owner qualifies is the yield released and a pass
        // run to lift the windows again.
        for (Window p = w.getOwner(); p != null; p = p.getOwner()) {
            if (p.isShowing() && verdictFor(p) == WindowPolicy.Decision.YIELD) {
                yieldTo(p);
                return;
            }
        }
        releaseYield();
        runPass();
    }
    private WindowPolicy.Decision verdictFor(Window w) {
        return WindowPolicy.decide(w, allWindows(), host.ignoredComponents());
    }
    /**
     * A window is left untouched only when keep-on-top is on, no yield is in force and the window
     * is already on top. It must also either be in a restoring pass with deferLift set, or be the
     * active window or one of its owners.
     */
    private boolean isProtected(Window w, boolean deferLift) {
        if (!host.isKeepOnTop() || yielded || !w.isAlwaysOnTop()) {
            return false;
        }
        if (deferLift && restoring) {
            return true;
        }
        for (Window c = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .getActiveWindow(); c != null; c = c.getOwner()) {
            if (c == w) {
                return true;
            }
        }
        return false;
    }
    private void applyAlwaysOnTop(Window w, boolean deferLift) {
        if (w == null) {
            return;
        }
        if (isProtected(w, deferLift)) {
            return;
        }
        if (host.isKeepOnTop() && !yielded) {
            // Turning the flag off and on again re-asserts it, instead of relying on a call that
            // would leave the value unchanged.
            w.setAlwaysOnTop(false);
            w.setAlwaysOnTop(true);
        } else {
            w.setAlwaysOnTop(false);
        }
    }
    private List<Window> hostExtraWindows() {
        if (!host.hasExtraWindows()) {
            return Collections.emptyList();
        }
        // Any failure while fetching the extra windows counts as having none.
        try {
            return host.fetchExtraWindows();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }
    private List<Window> allWindows() {
        // addAll writes into the list that managedWindows returns, so that list must be
        // modifiable.
        List<Window> all = host.managedWindows();
        for (Window w : all) {
            WindowPolicy.tagWindow(w);
        }
        all.addAll(hostExtraWindows());
        return all;
    }
    private void refreshExtras() {
        List<Window> extras = hostExtraWindows();
        if (extras.isEmpty()) {
            return;
        }
        for (Window w : extras) {
            // Only visible, displayable extras are raised, each inside its own try, so one failure
            // does not stop the rest.
            if (w != null && w.isDisplayable() && w.isVisible()) {
                try {
                    w.setAlwaysOnTop(false);
                    w.setAlwaysOnTop(true);
                    // The toggle leaves it below a focused window, so it is also raised, without focus.
                    boolean ask = w.isAutoRequestFocus();
                    w.setAutoRequestFocus(false);
                    w.toFront();
                    w.setAutoRequestFocus(ask);
                } catch (Throwable ignored) {
                }
            }
        }
    }
    /**
     * For example, a runPass call made during applyPass sets rerunRequested, so the loop runs a
     * second time. A further request during that second run is counted but not run, because count
     * has reached MAX_PASSES, which is 2.
     */
    public void runPass() {
        if (inPass) {
            rerunRequested = true;
            reentries++;
            logReentry();
            return;
        }
        inPass = true;
        int count = 0;
        try {
            do {
                rerunRequested = false;
                applyPass();
                count++;
            } while (rerunRequested && count < MAX_PASSES);
            passes += count;
        } finally {
            inPass = false;
            rerunRequested = false;
            // The quiet period starts when the pass ends, even if the pass threw.
            quietUntil = System.currentTimeMillis() + QUIET_MS;
        }
    }
    private void applyPass() {
        // App windows are handled in WindowActivation's order. While extras exist and keep-on-top
        // is in force, app windows already on top are skipped as they are, and refreshExtras then
        // raises the extras after them.
        for (Window w : WindowActivation.sortedByActivation(host.appWindows())) {
            if (host.hasExtraWindows() && w.isAlwaysOnTop()
                    && host.isKeepOnTop() && !yielded) {
                continue;
            }
            applyAlwaysOnTop(w, true);
        }
        for (Window w : host.passiveWindows()) {
            // Passive windows never get the deferred lift, so restoring does not protect them.
            applyAlwaysOnTop(w, false);
        }
        for (Window w : host.managedWindows()) {
            WindowPolicy.tagWindow(w);
        }
        refreshExtras();
    }
    /**
     * Drops any yield, then re-applies the flags to every window.
     */
    public void reset() {
        releaseYield();
        runPass();
    }
    /**
     * Tags the window and sets its initial flag, runs a pass whenever it is shown, and passes its
     * activations through the echo filter. The global listener is installed only once, however
     * many windows are attached.
     */
    public void attach(Window window) {
        WindowPolicy.tagWindow(window);
        window.setAlwaysOnTop(host.isKeepOnTop());
        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                runSafely(StayOnTopManager.this::runPass);
            }
        });
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                runSafely(StayOnTopManager.this::onOwnEcho);
            }
        });
        installToolkitListener();
    }
    private static void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Throwable ignored) {
        }
    }
    private void installToolkitListener() {
        if (eventListener != null) {
            return;
        }
        // Exceptions from the handler are swallowed so they do not propagate into AWT event
        // dispatch.
        eventListener = event -> {
            try {
                handleEvent(event);
            } catch (Throwable ignored) {
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(
                eventListener, AWTEvent.WINDOW_EVENT_MASK);
    }
    private void handleEvent(java.awt.AWTEvent event) {
        if (event.getID() != WindowEvent.WINDOW_ACTIVATED) {
            return;
        }
        Window w = ((WindowEvent) event).getWindow();
        // While extras exist, an app window activated within the quiet period gets another pass at
        // once, bypassing the echo filter.
        if (host.hasExtraWindows() && System.currentTimeMillis() < quietUntil
                && WindowActivation.containsWindow(w, host.appWindows())) {
            runPass();
        }
        // With keep-on-top off, activations lead to a pass only when extras exist, and then only
        // outside the quiet period.
        if (!host.isKeepOnTop()) {
            if (host.hasExtraWindows()) {
                onOwnEcho();
            }
            return;
        }
        WindowActivation.markActivatedIfListed(w, host.appWindows());
        List<Window> managed = allWindows();
        List<Component> ignored = host.ignoredComponents();
        WindowPolicy.Decision decision = WindowPolicy.decide(w, managed, ignored);
        if (host.isDebugEnabled()) {
            host.log(WindowPolicy.describe(w, managed, ignored));
        }
        // A neutral verdict leaves the yield state and every flag unchanged.
        if (decision == WindowPolicy.Decision.NEUTRAL) {
            return;
        }
        boolean wasYielded = yielded;
        if (decision == WindowPolicy.Decision.YIELD) {
            yieldTo(w);
        } else {
            releaseYield();
        }
        // A guarded pass runs only when the yield state flipped; otherwise the activation goes
        // through the echo filter. For example, a yield window activated while not yielded sets
        // yielded to true, and the pass then drops always-on-top from the app windows.
        if (yielded != wasYielded) {
            refreshGuarded();
        } else {
            onOwnEcho();
        }
    }
    /**
     * Removes the global listener and releases any yield along with its close and hide listeners.
     */
    public void dispose() {
        AWTEventListener l = eventListener;
        eventListener = null;
        releaseYield();
        if (l != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(l);
        }
    }
}
