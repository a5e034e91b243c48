package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.help.TourStages;
import com.calnera.bookmap.pipper.ui.FontSafe;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The About panel's support buttons: What's New (this version's release notes) and
 * Report a problem / Share feedback, which open the {@link SupportReportDialog} set by
 * {@link #install}.
 */
public final class SupportControls {

    private static volatile SupportReportDialog reportDialog;

    private SupportControls() {
    }

    /** Sets the dialog the report and feedback buttons open. */
    public static void install(SupportReportDialog dialog) {
        reportDialog = dialog;
    }

    /** A button that shows this version's release notes; it reads nothing online. */
    public static JButton createWhatsNewButton() {
        JButton button = new JButton("What's New");
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.addActionListener(event -> {
            JTextArea text = new JTextArea(whatsNew(), 16, 48);
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setCaretPosition(0);
            FontSafe.showMessage(button, new JScrollPane(text), "What's New", JOptionPane.PLAIN_MESSAGE);
        });
        return button;
    }

    /**
     * Adds the Report a problem and Share feedback buttons. While a dialog opened from one is up,
     * that button is handed to {@code dim}; once the dialog is gone, to {@code restore}.
     */
    public static void addSupportControls(JPanel panel, Consumer<Component> dim, Consumer<Component> restore) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton report = new JButton("Report a problem");
        JButton feedback = new JButton("Share feedback");
        report.addActionListener(event -> open(SupportReportDialog.ReportMode.PROBLEM, report, dim, restore));
        feedback.addActionListener(event -> open(SupportReportDialog.ReportMode.FEEDBACK, feedback, dim, restore));
        report.setEnabled(reportDialog != null);
        feedback.setEnabled(reportDialog != null);
        row.add(report);
        row.add(Box.createHorizontalStrut(6));
        row.add(feedback);
        panel.add(row);
    }

    private static void open(SupportReportDialog.ReportMode mode, JButton source,
            Consumer<Component> dim, Consumer<Component> restore) {
        SupportReportDialog report = reportDialog;
        if (report == null) {
            return;
        }
        dim.accept(source);
        report.show(mode, SwingUtilities.getWindowAncestor(source));
        // The dialog is built after its draft loads and is modal; a timer (which still runs in the
        // modal loop) restores the button once it has been seen and is gone, or when it never came.
        int[] ticks = {0};
        boolean[] seen = {false};
        Timer watch = new Timer(200, null);
        watch.addActionListener(event -> {
            if (report.getDialog() != null) {
                seen[0] = true;
            } else if (seen[0] || ++ticks[0] > 50) {
                watch.stop();
                restore.accept(source);
            }
        });
        watch.start();
    }

    /** This version's release notes, one paragraph each. */
    static String whatsNew() {
        return String.join("\n\n", TourStages.releaseNotes());
    }
}
