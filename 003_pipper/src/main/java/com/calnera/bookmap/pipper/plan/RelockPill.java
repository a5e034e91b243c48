/*
 * Attaches re-lock behaviour to a plan button. A left double-click calls host.relock() only when
 * the plan was locked-and-settled at the first press and still is at the second click. After a
 * re-lock, a one-shot Swing timer keeps isFlashing() true for LOCK_FLASH_MS, so labelFor shows the
 * confirmation text. When the timer fires, the host refreshes again and the normal label returns.
 * The Host supplies the plan and performs the relock and the repaint.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Double-click re-lock on the plan button with a short in-button "re-locked" confirmation. */
public final class RelockPill {

    public static final int LOCK_FLASH_MS = 1_500;
    public static final String RELOCKED_TEXT = "◆ PLAN RE-LOCKED";
    public static final String RELOCKED_ACCESSIBLE_NAME = "Plan re-locked";

    /** Supplies the current plan and performs re-lock and refresh. */
    public interface Host {
        Periods getPlan();
        void relock();
        void refresh();
    }

    private final Host host;
    private Timer flashTimer;
    private boolean canRelock;

    public RelockPill(JButton pill, Host host) {
        if (pill == null || host == null) throw new IllegalArgumentException("pill/host");
        this.host = host;
        pill.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Eligibility is captured on the first press of a click sequence, so the
                // double-click acts on the plan state from when the gesture started.
                if (e.getClickCount() == 1) canRelock = isLockedPlan(host.getPlan());
            }
            @Override public void mouseClicked(MouseEvent e) {
                // Needs the left button, a click count of exactly 2 and eligibility from the first
                // press. relockFrom then checks the current plan again.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && canRelock)
                    relockFrom(pill);
            }
        });
    }

    public static boolean isLockedPlan(Periods plan) {
        // Locked means active, locked and valid, with no pending orders.
        return plan.active && plan.locked && plan.valid && plan.pendingCount == 0;
    }

    public boolean isFlashing() {
        return flashTimer != null && flashTimer.isRunning();
    }

    public String labelFor(Periods plan) {
        return isFlashing() ? RELOCKED_TEXT : HudLauncher.lockButtonText(plan);
    }

    public static String tooltipFor(Periods plan) {
        // Invalid plans are reported first, whatever their lock state. A locked plan with lockTime
        // 0 omits the " at ..." part.
        if (!plan.valid) return plan.message + "; opens the HUD so you can correct it";
        if (isLockedPlan(plan)) {
            return "Plan locked"
                    + (plan.lockTime > 0 ? " at " + HudLauncher.formatTime(plan.lockTime) : "")
                    + ". Double-click to re-lock.";
        }
        return plan.locked ? "Re-lock the plan to its current orders"
                : "Lock the current stop and target plan";
    }

    private void relockFrom(JButton pill) {
        Periods plan = host.getPlan();
        // Ignores double-clicks during a running flash and plans that stopped being locked since
        // the press.
        if (isFlashing() || !isLockedPlan(plan)) return;
        host.relock();
        if (flashTimer != null) flashTimer.stop();
        // The timer is started before the refresh below, so the refresh already sees isFlashing()
        // true and shows RELOCKED_TEXT. Clearing flashTimer in the callback makes the later
        // refresh restore the normal label.
        flashTimer = new Timer(LOCK_FLASH_MS, e -> {
            flashTimer = null;
            host.refresh();
        });
        flashTimer.setRepeats(false);
        flashTimer.start();
        host.refresh();
        pill.getAccessibleContext().setAccessibleName(RELOCKED_ACCESSIBLE_NAME);
    }

    public void cancelFlash() {
        if (flashTimer != null) {
            flashTimer.stop();
            flashTimer = null;
        }
    }
}
