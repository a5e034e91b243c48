package com.calnera.bookmap.pipper.practicerecording;

import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.LabeledCheckRow;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The account-wide practice-recording control panel. Every instance toggles the shared
 * {@link PracticeRecordingState}, so all of them show the same paused state.
 */
public final class PracticeRecordingPanel extends JPanel {

    /** The checkbox's text. */
    public static final String PAUSE_LABEL = "Pause Sim/Replay logging";

    /**
     * One text serves as the tooltip for both the checkbox and the notice label below it.
     */
    public static final String TOOLTIP =
            "Pause logging of new Sim and Replay trades. Live trades are always logged. Trades already "
                    + "being logged finish normally. Unpausing applies to new trades and keeps your "
                    + "existing logging settings. The pause resets when Pipper starts again.";

    private final PracticeRecordingState controller;
    private final IntSupplier fontSize;
    private final BooleanSupplier simEnabled;
    private final BooleanSupplier replayEnabled;
    /** The checkbox row holding the pause toggle. */
    private final JComponent row;
    /** The "Pause Sim/Replay logging" checkbox inside {@link #row}. */
    private final JCheckBox pauseBox;
    /** The logging notice, hidden when it is empty. */
    private final JLabel stateLabel = new JLabel();
    /** Last applied font size, to skip redundant deep font re-application on refresh. */
    private int lastFontSize = -1;

    public PracticeRecordingPanel(PracticeRecordingState controller,
                                  Color background,
                                  IntSupplier fontSize,
                                  BooleanSupplier simEnabled,
                                  BooleanSupplier replayEnabled,
                                  Runnable onPauseChanged,
                                  Function<String, String> html) {
        super();
        this.controller = controller;
        this.fontSize = fontSize;
        this.simEnabled = simEnabled;
        this.replayEnabled = replayEnabled;
        setName("practiceRecording.control");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);

        // The pause toggle is the shared checkbox row; toggling it updates the shared pause flag.
        row = LabeledCheckRow.create(
                PAUSE_LABEL,
                controller.isPaused(),
                html.apply(TOOLTIP),
                300, // same wrap width as the notice below
                pressed -> {
                    // The flag is set before the callback runs, so the callback sees the new
                    // value. Other panels pick it up only when their refresh() runs.
                    controller.setPaused(pressed);
                    onPauseChanged.run();
                });
        // Only direct children of the row are searched. A row built without a direct JCheckBox
        // child throws IllegalStateException here.
        pauseBox = findCheckBox(row);
        pauseBox.setName("practiceRecording.pause");
        row.setAlignmentX(LEFT_ALIGNMENT);
        add(row);

        stateLabel.setName("practiceRecording.state");
        stateLabel.setForeground(ThemeColors.DEFAULT.foreground);
        stateLabel.setAlignmentX(LEFT_ALIGNMENT);
        stateLabel.setToolTipText(html.apply(TOOLTIP));
        // Wrap the notice at a fixed width.
        HtmlLabels.autoFit(stateLabel, 300);
        add(stateLabel);

        // lastFontSize starts at -1, so this first refresh always applies the font, then sets the
        // notice and its visibility.
        refresh();
    }

    /**
     * Sync every visual element from the shared in-memory pause flag and the logging settings.
     */
    public void refresh() {
        pauseBox.setSelected(controller.isPaused());
        // Mark the row as paused through a client property, repainting only when it changes.
        Boolean wantFloat = controller.isPaused() ? Boolean.TRUE : null;
        if (!java.util.Objects.equals(row.getClientProperty("pipper.pausedLogging"), wantFloat)) {
            row.putClientProperty("pipper.pausedLogging", wantFloat);
            row.repaint();
        }

        // Gate the deep font re-application on a font-size change.
        int size = Math.max(13, fontSize.getAsInt());
        if (lastFontSize != size) {
            lastFontSize = size;
            applyFont(this, new Font(Font.SANS_SERIF, Font.PLAIN, size));
        }

        String notice = controller.pausedNotice(simEnabled.getAsBoolean(), replayEnabled.getAsBoolean());
        HtmlLabels.updateText(stateLabel, notice);
        // pausedNotice never returns null, so an empty notice is the only thing that hides the
        // label. The layout is revalidated only when visibility actually changes.
        boolean shown = !notice.isEmpty();
        if (stateLabel.isVisible() != shown) {
            stateLabel.setVisible(shown);
            revalidate();
        }
    }

    /** Finds the checkbox among the row's children. */
    private static JCheckBox findCheckBox(JComponent box) {
        for (Component child : box.getComponents()) {
            if (child instanceof JCheckBox) {
                return (JCheckBox) child;
            }
        }
        throw new IllegalStateException("Box-only row has no checkbox");
    }

    /**
     * Recurses through every descendant, so the checkbox and label inside the row get the same
     * font.
     */
    private static void applyFont(Component comp, Font font) {
        comp.setFont(font);
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                applyFont(child, font);
            }
        }
    }

    // ---- Skip-notice composition (static). ----

    /**
     * Combine a core and trade-around recording decision into one HTML notice fragment. The
     * trade-around is consulted only when {@code hasTradeAround}, and then the core line gets a
     * "Core: " prefix. Returns {@code ""} when neither is skipped.
     */
    public static String combinedNote(PracticeRecordingState.RecordingStatus core,
                                      PracticeRecordingState.RecordingStatus around,
                                      boolean hasTradeAround,
                                      String italic) {
        String coreReason = PracticeRecordingState.skipNotice(core);
        // The trade-around status is ignored without a trade-around. A null status on either side
        // reads as recorded and adds nothing.
        String aroundReason = hasTradeAround ? PracticeRecordingState.skipNotice(around) : null;
        // The "Core: " prefix appears only alongside a trade-around line. Each non-empty line
        // becomes its own "<br>"-prefixed fragment.
        String coreLine = coreReason == null ? null
                : (hasTradeAround ? "Core: " : "") + coreReason;
        String aroundLine = aroundReason == null ? null : "Trade-around: " + aroundReason;
        return wrapNote(coreLine, italic) + wrapNote(aroundLine, italic);
    }

    /**
     * HTML notice fragment for a single recording decision. A missing status reads as logging
     * being off (Replay logging when {@code practice}, else the Trade Log).
     */
    public static String skipNote(PracticeRecordingState.RecordingStatus status,
                                  boolean practice,
                                  String italic) {
        // Here a null status means logging is off, unlike skipNotice, where null means the trade
        // is recorded.
        String reason = status == null
                ? (practice ? "Replay logging is off, so this trade is not saved."
                            : "Trade Log is off, so this trade is not saved.")
                : PracticeRecordingState.skipNotice(status);
        return wrapNote(reason, italic);
    }

    private static String wrapNote(String line, String italic) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        // The italic text goes into the font tag exactly as given. Only the line text is escaped.
        return "<br><font color='#8a93a6' " + italic + ">" + esc(line) + "</font>";
    }

    private static String esc(String s) {
        // "&" is replaced first, so the entities added by the later replacements are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
