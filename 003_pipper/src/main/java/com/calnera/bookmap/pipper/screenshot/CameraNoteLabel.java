package com.calnera.bookmap.pipper.screenshot;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.calnera.bookmap.pipper.ui.HoverTips;

/**
 * One-line status note for the launcher camera, shown for six seconds.
 * Whenever the note shows or hides, the change callback runs.
 */
public final class CameraNoteLabel extends JLabel implements AutoCloseable {
    public static final String NAME = "pipper.launcher.cameraNote";

    /** How long a note stays shown. */
    static final int DISPLAY_MILLIS = 6_000;

    private final Timer timer;
    private final Runnable onChange;

    public CameraNoteLabel(Runnable onChange) {
        this.onChange = onChange;
        setName(NAME);
        setOpaque(true);
        setBackground(new Color(5, 12, 17, 242));
        setForeground(new Color(200, 214, 224));
        setVisible(false);
        // This is a single-shot timer whose only job is to hide the note.
        timer = new Timer(DISPLAY_MILLIS, event -> showNote(null));
        timer.setRepeats(false);
    }

    /** Show a note and re-arm its hide timer; a null or blank note hides now. */
    public void showNote(String note) {
        // Calls from other threads are re-posted, so Swing state is only touched on the event
        // thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showNote(note));
            return;
        }
        boolean show = note != null && !note.trim().isEmpty();
        setText(show ? note : "");
        HoverTips.setTipText(this, show ? note : null);
        getAccessibleContext().setAccessibleName(show ? note : "");
        // onChange runs only when visibility flips, not when the text changes while the note is
        // already shown.
        boolean changed = isVisible() != show;
        setVisible(show);
        if (show) {
            // Each new note restarts the full six seconds.
            timer.restart();
        } else {
            timer.stop();
        }
        if (changed && onChange != null) {
            onChange.run();
        }
    }

    /** Whether a hide is pending. */
    public boolean isCountingDown() {
        return timer.isRunning();
    }

    @Override
    public void removeNotify() {
        // The timer stops when the label is detached, so it cannot fire on a removed component.
        timer.stop();
        super.removeNotify();
    }

    /** Stops the hide timer. */
    @Override
    public void close() {
        timer.stop();
    }
}
