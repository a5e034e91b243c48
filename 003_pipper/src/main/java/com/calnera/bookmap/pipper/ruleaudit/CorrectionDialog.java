/*
 * Shows a modeless form through which the user contests one flag from a list, and hands the chosen
 * flag and the trimmed reason to a host for saving. show builds the widgets and one shared refresh
 * routine that recomputes the character count, the ten-second countdown and whether Confirm is
 * enabled. Text edits, the checkbox and a 250 ms timer all call that routine. The open dialog and
 * its timer are kept in two fields, so a later show or close tears down the previous form first.
 * Confirm checks again with a fresh time before saving, and a refusal from the host appears in the
 * status line while the form stays open.
 */
package com.calnera.bookmap.pipper.ruleaudit;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WindowLocator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The deliberate steps of a rule-break correction: pick the flag, tick the
 * statement, give a reason, type the phrase and sit out a 10 second wait.
 * The status line beneath them reports what the host refused. It owns no
 * storage: the host supplies the clock and saves the correction.
 */
public final class CorrectionDialog {

    public static final String TITLE = "Correct a rule-break flag";
    public static final String FLAGGED_WRONGLY_TEXT = "Pipper flagged this wrongly\u2026";

    /**
     * Supplies the clock for the wait, receives the dialog right after it is created, saves the
     * correction and takes error lines; logError does nothing unless overridden.
     */
    public interface CorrectionHost {
        long nowMillis();

        /** Saves the correction; returns the refusal text, or null when saved. */
        String saveCorrection(RuleBreaks.RuleFlag flag, String reason);

        void attachDialog(JDialog dialog);

        default void logError(String line) {
        }
    }

    private final CorrectionHost host;
    /**
     * The open form and its countdown timer, both null when none is open; close and the window
     * listener reset them together.
     */
    private JDialog dialog;
    private Timer timer;

    public CorrectionDialog(CorrectionHost host) {
        this.host = host;
    }

    /** The open dialog, or null. */
    public Window getWindow() {
        return dialog;
    }

    /**
     * Closes any open form and opens a new one.
     *
     * @param owner      the component the dialog is placed relative to
     * @param candidates the flags that may be corrected; nothing opens when
     *                   null or empty
     * @param onRecorded receives the status line on success
     */
    public void show(Component owner, List<RuleBreaks.RuleFlag> candidates,
                     Consumer<String> onRecorded) {
        // Tears down any earlier form first, so only one form is tracked at a time.
        close();
        if (candidates == null || candidates.isEmpty()) return;
        // The wait is measured from this host time, not from when the dialog becomes visible.
        long openedAt = host.nowMillis();
        JDialog d = new JDialog(WindowLocator.findTopLevel(owner),
                TITLE, Dialog.ModalityType.MODELESS);
        d.setName("pipper.ruleCorrection.window");
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        host.attachDialog(d);

        // Descriptions are copied in candidate order, so a combo index maps straight back into
        // candidates.
        String[] names = new String[candidates.size()];
        for (int i = 0; i < names.length; i++) names[i] = candidates.get(i).description;
        JComboBox<String> flag = new PlaceholderComboBox<>(names);
        flag.setName("pipper.ruleCorrection.flag");
        flag.getAccessibleContext().setAccessibleName("Flag Pipper got wrong");

        JCheckBox check = new JCheckBox(
                "This trade was reported inaccurately. I followed my rules and my stop on this trade.",
                false);
        check.setName("pipper.ruleCorrection.statement");

        JTextArea reason = new JTextArea(3, 36);
        reason.setName("pipper.ruleCorrection.reason");
        reason.setLineWrap(true);
        reason.setWrapStyleWord(true);
        reason.getAccessibleContext().setAccessibleName("Reason, at least 20 characters");
        JLabel count = new JLabel();
        count.setName("pipper.ruleCorrection.count");

        JTextField phrase = new JTextField(20);
        phrase.setName("pipper.ruleCorrection.phrase");
        phrase.getAccessibleContext().setAccessibleName("Type I followed my rules");
        JLabel wait = new JLabel();
        wait.setName("pipper.ruleCorrection.wait");
        JLabel status = new JLabel(" ");
        status.setName("pipper.ruleCorrection.problem");

        JButton confirm = new JButton("Confirm");
        confirm.setName("pipper.ruleCorrection.confirm");
        confirm.setEnabled(false);
        JButton cancel = new JButton("Cancel");

        // Refreshes the character count, the wait countdown and the Confirm button.
        Runnable refresh = () -> {
            long now = host.nowMillis();
            int n = reason.getText().trim().length();
            count.setText(n < 20
                    ? n + " of 20 characters"
                    : n + " characters");
            // Rounds the remaining time up to whole seconds: with 9001 ms left, (9001 + 999) /
            // 1000 shows 10; with 1 ms left it shows 1.
            long left = 10000L - (now - openedAt);
            wait.setText(left > 0 ? "10 second wait: " + ((left + 999) / 1000) + " s left"
                    : "10 second wait: done");
            // Whether Confirm is enabled rests entirely on TradeNotes.isCompliant, given the tick,
            // the raw reason, the phrase, the open time and now.
            confirm.setEnabled(TradeNotes.isCompliant(check.isSelected(),
                    reason.getText(), phrase.getText(), openedAt, now));
        };
        // Edits run refresh with failures swallowed, so a broken render never interrupts typing.
        DocumentListener on = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                runQuietly(refresh);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                runQuietly(refresh);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                runQuietly(refresh);
            }
        };
        reason.getDocument().addDocumentListener(on);
        phrase.getDocument().addDocumentListener(on);
        check.addActionListener(e -> runQuietly(refresh));
        // Ticks the wait countdown.
        Timer wait10 = new Timer(250, e -> runGuarded(status, d, refresh));
        wait10.setRepeats(true);

        confirm.addActionListener(e -> runGuarded(status, d, () -> {
            // Checked again with a fresh clock, since the button state may be up to one tick
            // stale.
            if (!TradeNotes.isCompliant(check.isSelected(), reason.getText(),
                    phrase.getText(), openedAt, host.nowMillis())) {
                refresh.run(); // not ready: re-render the form
                return;
            }
            // A selected index of -1 falls back to the first candidate through Math.max.
            RuleBreaks.RuleFlag chosen = candidates.get(Math.max(0, flag.getSelectedIndex()));
            String refusalText = host.saveCorrection(chosen, reason.getText().trim());
            // On refusal the dialog stays open and is repacked so the longer status text fits.
            if (refusalText != null) {
                status.setText("Not saved: " + refusalText);
                d.pack();
                return;
            }
            if (onRecorded != null) onRecorded.accept("Grade correction saved \u00b7 " + chosen.description);
            d.dispose();
        }));
        cancel.addActionListener(e -> runGuarded(status, d, d::dispose));

        JPanel form = new JPanel(new GridBagLayout());
        addRow(form, 0, "1. Flag Pipper got wrong:", flag);
        addRow(form, 1, "2. Statement:", check);
        JScrollPane reasonScroll = new JScrollPane(reason);
        // Composed from the field's own colors so the rim stays readable in
        // the light and dark themes alike.
        Color fg = phrase.getForeground();
        Color bg = phrase.getBackground();
        // Each channel is two parts foreground to three parts background; black on white gives
        // (0*2 + 255*3)/5 = 153, a mid grey. Gray is used when either colour is null.
        reasonScroll.setBorder(BorderFactory.createLineBorder(
                fg != null && bg != null
                        ? new Color((fg.getRed() * 2 + bg.getRed() * 3) / 5,
                        (fg.getGreen() * 2 + bg.getGreen() * 3) / 5,
                        (fg.getBlue() * 2 + bg.getBlue() * 3) / 5)
                        : Color.GRAY));
        reason.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        // The text area takes the text field's colours so both inputs match.
        reason.setBackground(phrase.getBackground());
        reason.setForeground(phrase.getForeground());
        reason.setCaretColor(phrase.getCaretColor());
        addRow(form, 2, "3. Reason:", reasonScroll);
        addRow(form, 3, "", count);
        addRow(form, 4, "4. Type \"I followed my rules\":", phrase);
        addRow(form, 5, "5.", wait);
        JLabel note = new JLabel("A correction is permanent. It cannot be undone or deleted. "
                + "The automatic reading stays in More detail beside it.");
        note.setName("pipper.ruleCorrection.facts");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(confirm);
        buttons.add(cancel);
        JPanel lower = new JPanel(new BorderLayout(4, 6));
        lower.add(note, BorderLayout.NORTH);
        lower.add(status, BorderLayout.CENTER);
        lower.add(buttons, BorderLayout.SOUTH);
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(form, BorderLayout.CENTER);
        root.add(lower, BorderLayout.SOUTH);
        d.setContentPane(root);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                wait10.stop();
                // Clears the fields only while they still point at this dialog, so a newer form's
                // references survive the old one closing.
                if (dialog == d) {
                    dialog = null;
                    timer = null;
                }
            }
        });
        // Stored before the first render and before showing, so any later close finds and disposes
        // this form.
        this.dialog = d;
        this.timer = wait10;

        // Initial render.
        refresh.run();
        d.pack();
        d.setLocationRelativeTo(owner);
        wait10.start();
        d.setVisible(true);
    }

    /** Closes the open form, if any; safe to call from any thread. */
    public void close() {
        // The fields are read and nulled before stop and dispose, so the windowClosed listener
        // that dispose triggers sees a different dialog and leaves the fields alone.
        Runnable stop = () -> {
            JDialog d = dialog;
            Timer t = timer;
            dialog = null;
            timer = null;
            if (t != null) {
                try {
                    t.stop();
                } catch (Throwable ignored) {
                }
            }
            if (d != null) {
                try {
                    d.dispose();
                } catch (Throwable ignored) {
                }
            }
        };
        // Swing objects are touched only on the event thread; from any other thread the teardown
        // is queued.
        if (SwingUtilities.isEventDispatchThread()) stop.run();
        else SwingUtilities.invokeLater(stop);
    }

    /**
     * Labels sit in column 0 at the top left; the field in column 1 takes all spare width.
     */
    private static void addRow(JPanel panel, int row, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(3, 0, 3, 8);
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }

    /** Runs a body; a failure is logged and shown in the status line. */
    private void runGuarded(JLabel status, JDialog dialog, Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            try {
                host.logError("[RULE CORRECTION] " + t);
            } catch (Throwable ignored) {
            }
            try {
                status.setText("Not saved: something went wrong; the log has the details");
                dialog.pack();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Swallows every failure, errors included; used where there is no status line to report to.
     */
    private static void runQuietly(Runnable body) {
        try {
            body.run();
        } catch (Throwable ignored) {
        }
    }
}
