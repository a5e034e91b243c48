package com.calnera.bookmap.pipper.prompt;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.Fonts;
import com.calnera.bookmap.pipper.analytics.chart.PlanReport;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;
import com.calnera.bookmap.pipper.missed.WatchSummary;
import com.calnera.bookmap.pipper.prompt.PromptFormatter.Note;
import com.calnera.bookmap.pipper.prompt.PromptFormatter.PromptResult;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.LabeledCheckRow;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * "AI Analysis" panel.
 *
 * <p>Pipper only prepares the text; the reader copies it into whatever AI assistant they use.</p>
 *
 * <p>Layout: a prompt selector (one mode at a time), one toggle to include the reader's own
 * typed notes, a "Prompt" / "What came before" view switch, a preview of the exact text that
 * will be copied, then two actions: "Copy prompt" (clipboard) and "Save as file" (a .txt).</p>
 *
 * <p><b>Privacy.</b> Typed notes go into the prompt only when {@code aiIncludeNotes} is on,
 * default OFF; toggling rebuilds the preview. {@link #copyPrompt} copies {@code promptText};
 * {@link #savePrompt} writes either {@code promptText} or, with notes included, the prompt
 * rebuilt with all collected notes.</p>
 *
 * <p>The note collection and preview build run through the host's background runner. When
 * the panel stops showing, the include-notes toggle is switched off again.</p>
 */
public final class AiAnalysisPanel extends JPanel implements Scrollable {

    /** Everything the panel needs from the outside world. */
    public interface PanelHost {
        /** Runs [task] in the background. */
        void runInBackground(Runnable task);

        /** True while a trade edit is being saved; notes are not read then. */
        boolean isSaving();

        /** Labels for the given trade entries. */
        Map<String, String> resolveLabels(Collection<String> allSessions);

        /** Further labels for the prompt. */
        Map<String, String> getLabels();

        /** Missed-trade summaries for the missed-trades prompt, may be null. */
        WatchSummary getMissedTrades();

        /** The review store, may be null. */
        SnapshotMerger.BookStore getReviewData();

        /** Account ids whose day and period notes are collected, may be null. */
        Set<String> getAccountIds();

        /** @return the directory the save chooser opens at, may be null. */
        File getExportDirectory();

        /** Called with the folder a prompt file was saved to. */
        void openFolder(File dir);

        /** A chooser rooted at [start] (null for the default root). */
        JFileChooser createFileChooser(File start);

        /** Posts a diagnostic to the host. */
        void showMessage(String text);
    }

    private final PanelHost host;
    private final FileSaver.ClipboardSink clipboard;
    private final Theme theme;
    private final int fontSize;

    /**
     * Indexed by ReviewKind ordinal, one chip per constant.
     */
    private final JToggleButton[] modeButtons = new JToggleButton[ReviewKind.values().length];
    private final JComponent includeNotes;
    private final JCheckBox includeNotesBox;
    private final JTextArea promptPreview = new JTextArea();
    private final JScrollPane previewScroll;

    /** The "what came before" view. */
    private final WhatCameBeforePanel beforePanel;
    /** Swaps between the prompt preview and the before view. */
    private final JPanel cards = new JPanel(new CardLayout());
    private final JToggleButton promptView;
    private final JToggleButton beforeView;
    private final JButton copyButton;
    private final JButton saveButton;
    private final JLabel statusLabel = new JLabel(" ");

    private final JPanel topPanel;
    private final JPanel bottomPanel;

    private ReviewKind mode = ReviewKind.FULL_REVIEW;
    private PlanReport snapshot;
    private String promptText = "";
    /** The shown text is a real prompt, not the waiting placeholder; copy and save need it. */
    private boolean promptReady;
    /** Invalidates background builds started before the latest refresh. */
    private long generation;
    /** The in-flight save, or null. A second save cannot start while one runs. */
    private volatile Thread saveThread;
    /** Last message on the status line. */
    private String statusText = "";
    /**
     * Entries collected for the active preview. {@code null} when the toggle is off, or when
     * the notes could not be collected; save with notes is refused then.
     */
    private volatile List<Note> notes;

    public AiAnalysisPanel(PanelHost h, int rowFontSize, Color kblBase) {
        this(h, rowFontSize, kblBase, FileSaver.clipboardSink());
    }

    /** [clipboardSink] replaces the system clipboard; null falls back to it. */
    public AiAnalysisPanel(PanelHost h, int rowFontSize, Color kblBase,
                           FileSaver.ClipboardSink clipboardSink) {
        super(new BorderLayout(0, 6));
        if (h == null) throw new IllegalArgumentException("host");
        host = h;
        clipboard = clipboardSink != null ? clipboardSink : FileSaver.clipboardSink();
        // Fonts are never smaller than 13, whatever the row font size.
        fontSize = Math.max(13, rowFontSize);
        theme = Theme.forBackground(kblBase);

        setName("aiAnalysisPanel");
        setBackground(theme.outline);
        setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        putClientProperty("lab.ownType", Boolean.TRUE);

        Font f = Fonts.monoFont(Font.PLAIN, fontSize);

        /* ---- top: prompt selector + include-notes toggle ---- */
        topPanel = createColumn();

        JPanel modeWrap = PanelFactory.createWrapPanel(theme.outline, 6, 4);
        modeWrap.setName("aiPromptChips");
        modeWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        modeWrap.getAccessibleContext().setAccessibleName("AI prompts");
        ButtonGroup group = new ButtonGroup();
        // The loop variable shadows the mode field; each chip's listener captures its own
        // constant.
        for (ReviewKind mode : ReviewKind.values()) {
            JToggleButton chip = ChipButtonUI.applyChip(new JToggleButton(mode.title), theme,
                    Theme.Accent.GOLD, fontSize);
            chip.setName("aiPrompt:" + mode.name());
            chip.setToolTipText(mode.description);
            chip.getAccessibleContext().setAccessibleName(mode.title);
            chip.getAccessibleContext().setAccessibleDescription(mode.description);
            chip.setFont(f);
            chip.addActionListener(e -> setMode(mode));
            group.add(chip);
            modeWrap.add(chip);
            modeButtons[mode.ordinal()] = chip;
        }
        // Selects the chip of the initial mode, FULL_REVIEW; later changes come through the chip
        // listeners.
        modeButtons[mode.ordinal()].setSelected(true);
        topPanel.add(modeWrap);

        /* The check row's first child is the checkbox itself. */
        ThemeColors themeColors = new ThemeColors(
                theme.outline, theme.labelText, theme.thumb, theme.thumb,
                ThemeColors.DEFAULT.accent, theme.hover, theme.outline);
        includeNotes = LabeledCheckRow.create(
                "Include my typed notes (notes may contain anything you wrote)", false,
                "The preview shows what Copy prompt copies. Save as file includes all selected notes "
                        + "in full.",
                Math.max(300, fontSize * 30), selected -> refresh(), themeColors);
        includeNotes.setName("aiIncludeNotes");
        includeNotes.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The cast throws ClassCastException if the row's first child is ever something other than
        // the checkbox.
        includeNotesBox = (JCheckBox) includeNotes.getComponent(0);
        applyFont(includeNotes, f);
        topPanel.add(includeNotes);

        /* The center can swap between the generated prompt and the "what came before" view. */
        JPanel viewWrap = PanelFactory.createWrapPanel(theme.outline, 6, 4);
        viewWrap.setName("aiViews");
        viewWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        ButtonGroup viewGroup = new ButtonGroup();
        promptView = ChipButtonUI.applyChip(new JToggleButton("Prompt"), theme, Theme.Accent.GOLD, fontSize);
        beforeView = ChipButtonUI.applyChip(
                new JToggleButton("What came before"), theme, Theme.Accent.GOLD, fontSize);
        promptView.setName("aiViewPrompt");
        beforeView.setName("aiViewBefore");
        beforeView.setToolTipText("For each error, emotion or rule break recorded on two or more "
                + "trades: what stood before those entries.");
        beforeView.getAccessibleContext().setAccessibleDescription("For each error, emotion or rule break "
                + "recorded on two or more trades: what stood before those entries.");
        for (JToggleButton radio : new JToggleButton[]{promptView, beforeView}) {
            radio.setFont(f);
            viewGroup.add(radio);
            viewWrap.add(radio);
        }
        promptView.setSelected(true);
        promptView.addActionListener(e -> showCard(false));
        beforeView.addActionListener(e -> showCard(true));
        topPanel.add(viewWrap);
        add(topPanel, BorderLayout.NORTH);

        /* ---- center: the preview of exactly what gets copied ---- */
        promptPreview.setName("aiPromptPreview");
        promptPreview.setEditable(false);
        promptPreview.setLineWrap(true);
        promptPreview.setWrapStyleWord(true);
        promptPreview.setFont(f);
        promptPreview.setBackground(theme.surface);
        promptPreview.setForeground(theme.focus);
        promptPreview.setCaretColor(theme.focus);
        promptPreview.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        promptPreview.getAccessibleContext().setAccessibleName("AI prompt preview");
        promptPreview.setText("Working out the prompt…");
        previewScroll = new JScrollPane(promptPreview,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        previewScroll.setName("aiPromptPreviewScroll");
        previewScroll.getVerticalScrollBar().setUnitIncrement(16);
        previewScroll.setBorder(BorderFactory.createLineBorder(theme.hover));

        beforePanel = new WhatCameBeforePanel(theme, fontSize);
        cards.setBackground(theme.outline);
        cards.add(previewScroll, "prompt");
        cards.add(beforePanel, "before");
        add(cards, BorderLayout.CENTER);

        /* ---- bottom: the actions and the privacy notes ---- */
        bottomPanel = createColumn();

        JPanel buttons = PanelFactory.createWrapPanel(theme.outline, 6, 4);
        buttons.setName("aiPromptButtons");
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);

        copyButton = ChipButtonUI.applyChip(new JButton("Copy prompt"), theme, Theme.Accent.GOLD,
                fontSize);
        copyButton.setName("aiCopyPrompt");
        copyButton.setFont(f);
        copyButton.addActionListener(e -> copyPrompt());
        buttons.add(copyButton);

        saveButton = ChipButtonUI.applyChip(new JButton("Save as file"), theme, Theme.Accent.GOLD,
                fontSize);
        saveButton.setName("aiSavePrompt");
        saveButton.setFont(f);
        saveButton.addActionListener(e -> savePrompt());
        buttons.add(saveButton);
        bottomPanel.add(buttons);

        bottomPanel.add(createCaption("Works with any AI you use. Pipper sends nothing.", theme.labelText, f, "aiSendsNothing"));

        statusLabel.setName("aiPromptStatus");
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusLabel.setForeground(theme.labelText);
        statusLabel.setFont(f);
        HtmlLabels.autoFit(statusLabel, Math.max(300, fontSize * 30));
        bottomPanel.add(statusLabel);

        bottomPanel.add(createCaption("AI answers are not financial advice and can be wrong.", theme.thumb, f, "aiDisclaimer"));
        add(bottomPanel, BorderLayout.SOUTH);

        updateButtons(false);

        /* A panel that stops showing drops the include-notes opt-in and rebuilds without notes. */
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                // Only a hide with the toggle on resets it; hides without notes cost no rebuild.
                if (!isShowing() && includeNotesBox.isSelected()) {
                    includeNotesBox.setSelected(false);
                    refresh();
                }
            }
        });
    }

    /**
     * Generates a prompt for [snap] and hands its review to the "what came before" view.
     * Rebuilds the preview; note entries are collected in the background when the toggle is on.
     */
    public void applyPrompt(PlanReport snap) {
        this.snapshot = snap;
        // The before view gets null when there is no snapshot.
        beforePanel.setReview(snap == null ? null : snap.displayMode);
        refresh();
    }

    /** Swaps the center card between the prompt preview and the before view. */
    private void showCard(boolean before) {
        ((CardLayout) cards.getLayout()).show(cards, before ? "before" : "prompt");
        cards.revalidate();
        cards.repaint();
    }

    public WhatCameBeforePanel getBeforePanel() { return beforePanel; }

    /** The view switch button: "What came before" for true, "Prompt" for false. */
    public JToggleButton getViewButton(boolean before) {
        return before ? beforeView : promptView;
    }

    public ReviewKind getMode() { return mode; }

    /** The text in the preview — that is exactly what "Copy prompt" copies. */
    public String getPromptText() { return promptText; }

    public boolean isIncludeNotes() { return includeNotesBox.isSelected(); }

    /** The include-notes checkbox itself. */
    public JCheckBox getIncludeNotesBox() { return includeNotesBox; }

    /** The prompt-mode chip for [mode]. */
    public JToggleButton getModeButton(ReviewKind mode) {
        return modeButtons[mode.ordinal()];
    }

    public JButton getCopyButton() { return copyButton; }

    public JButton getSaveButton() { return saveButton; }

    public JTextArea getPreviewArea() { return promptPreview; }

    /** The status line a copy or save reports into. */
    public JLabel getStatusLabel() { return statusLabel; }

    /** The text on the status line. */
    public String getStatusText() { return statusText; }

    /**
     * Waits until the in-flight file save finishes or [timeoutMillis] elapses. Does nothing
     * when called from the save thread itself.
     */
    public void awaitSave(long timeoutMillis) {
        Thread t = saveThread;
        // Joining the save thread from itself would only wait out the whole timeout.
        if (t != null && t != Thread.currentThread()) {
            // join(0) would wait without limit, so a zero or negative timeout is raised to 1 ms.
            try { t.join(Math.max(1L, timeoutMillis)); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
    }

    /* --- interaction logic --- */

    private void setMode(ReviewKind newMode) {
        // Re-selecting the current chip does not rebuild.
        if (newMode == mode) return;
        mode = newMode;
        refresh();
    }

    private void refresh() {
        // Each refresh takes a new generation number. A background build compares it before it
        // starts, so a build queued before a newer refresh, mode change or toggle change does
        // nothing.
        long gen = ++generation;
        if (snapshot == null) {
            // Without a snapshot the placeholder is shown with ready false, which turns copy and
            // save off.
            showResult(new PromptBuilder2.PromptResult("Working out the prompt…", false));
            return;
        }
        if (!includeNotesBox.isSelected()) {
            // With the toggle off there are no notes, and the plain prompt is built right here on
            // the caller's thread.
            notes = null;
            showResult(PromptBuilder2.buildPrompt(mode, snapshot, loadMissedTrades(mode), null));
            setStatus(" ");
            return;
        }
        // Copy and save stay off until the background build shows its result, so neither acts on
        // the previous preview while notes are being collected.
        promptReady = false;
        updateButtons(false);
        ReviewKind buildMode = mode;
        PlanReport buildSnapshot = snapshot;
        host.runInBackground(() -> {
            // A newer refresh has started since this task was queued, so notes, preview and status
            // are left to that one.
            if (gen != generation) return;
            List<Note> builtNotes;
            String builtStatus;
            PromptBuilder2.PromptResult built;
            try {
                PromptResult notePrompt;
                if (host.isSaving()) {
                    /* A trade edit is being saved right now: build without the notes and say so. */
                    builtNotes = null;
                    notePrompt = null;
                    builtStatus = "A trade edit is still being saved. "
                            + "The notes are not in the prompt yet.";
                } else {
                    List<Note> entries = collectNotes();
                    builtNotes = entries;
                    notePrompt = PromptFormatter.format(entries);
                    builtStatus = " ";
                }
                built = PromptBuilder2.buildPrompt(
                        buildMode, buildSnapshot, loadMissedTrades(buildMode), notePrompt);
            } catch (Throwable t) {
                host.showMessage("[STATS] AI Analysis notes could not be read: " + t);
                // Clearing the notes makes a later save with notes refuse, instead of writing an
                // entry list from an earlier build.
                builtNotes = null;
                builtStatus = null;
                built = PromptBuilder2.buildPrompt(buildMode, buildSnapshot, loadMissedTrades(buildMode), null);
            }
            final List<Note> doneNotes = builtNotes;
            final String doneStatus = builtStatus;
            final PromptBuilder2.PromptResult done = built;
            SwingUtilities.invokeLater(() -> {
                if (gen != generation) return;
                notes = doneNotes;
                if (doneStatus != null) setStatus(doneStatus);
                showResult(done);
            });
        });
    }

    /**
     * Gathers the note entries for the current review: the trades' entries plus the
     * accounts' day and period notes; missed trades only for the missed-trades mode.
     */
    private List<Note> collectNotes() {
        List<String> tradeNotes = new ArrayList<>();
        for (TradeSummary trade : snapshot.trades) tradeNotes.add(trade.id());
        // Missed trades are asked for only in the missed-trades mode.
        WatchSummary missed = mode == ReviewKind.MISSED ? host.getMissedTrades() : null;
        return PromptBuilder2.collectEntries(
                mode, snapshot, host.resolveLabels(tradeNotes),
                host.getLabels(),
                missed,
                PromptBuilder.buildNotes(host.getReviewData(), snapshot.getTimestamps(),
                        host.getAccountIds()));
    }

    /**
     * The missed-trade summaries for the missed-trades mode; null for any other mode or when
     * the host fails to provide them.
     */
    private WatchSummary loadMissedTrades(ReviewKind forMode) {
        if (forMode != ReviewKind.MISSED) return null;
        try {
            return host.getMissedTrades();
        } catch (Throwable t) {
            host.showMessage("[STATS] AI Analysis missed trades could not be read: " + t);
            return null;
        }
    }

    /** Updates the preview with [result] and arms the actions when it is a real prompt. */
    private void showResult(PromptBuilder2.PromptResult result) {
        promptText = result.text;
        promptReady = result.isPrompt;
        promptPreview.setText(result.text);
        // The caret goes back to the start so the preview shows the top of the new text.
        promptPreview.setCaretPosition(0);
        updateButtons(result.isPrompt);
    }

    /** Enables copy and save for a ready prompt; save stays off while a write is in flight. */
    private void updateButtons(boolean canSave) {
        copyButton.setEnabled(canSave && promptReady);
        // Both buttons need a ready prompt, and save also needs no write in flight. canSave false
        // turns both off regardless.
        saveButton.setEnabled(canSave && promptReady && saveThread == null);
    }

    /** Posts a reader-facing message on the status line. */
    private void setStatus(String message) {
        statusText = message == null ? "" : message.trim();
        // A single space keeps the label's line height when there is no message.
        statusLabel.setText(statusText.isEmpty() ? " " : statusText);
    }

    private void copyPrompt() {
        if (!promptReady) return;
        try {
            clipboard.put(promptText);
            setStatus("Prompt copied to the clipboard.");
        } catch (Throwable t) {
            setStatus("Could not copy to the clipboard. The text above can be selected and copied.");
        }
    }

    private void savePrompt() {
        if (!promptReady || saveThread != null) return;
        // With the toggle on, null notes mean the last build skipped or failed the note
        // collection. Saving the plain preview here would drop the notes the reader asked for.
        if (includeNotesBox.isSelected() && notes == null) {
            /* Notes were asked for but are not collected: nothing is saved. */
            setStatus("A trade edit is still being saved. "
                    + "The notes are not in the prompt yet.");
            return;
        }
        // Everything the worker needs is captured here on the event thread, before the dialog
        // opens. A mode change or refresh while the file is written does not change what is saved.
        String body = promptText;
        List<Note> writeNotes = includeNotesBox.isSelected() ? notes : null;
        ReviewKind saveMode = mode;
        PlanReport saveSnapshot = snapshot;
        // Only the rebuild with notes reads missed trades again; the plain path writes promptText
        // exactly as shown.
        WatchSummary writeMissed = writeNotes != null ? loadMissedTrades(mode) : null;

        File exportDir = host.getExportDirectory();
        JFileChooser chooser = host.createFileChooser(
                exportDir != null && exportDir.isDirectory() ? exportDir : null);
        chooser.setDialogTitle("Pipper - Save AI prompt");
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
                PromptText.promptFileName(mode, java.time.LocalDate.now())));
        // Cancel, or approve with no file, saves nothing and leaves the status line as it was.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION
                || chooser.getSelectedFile() == null) {
            return;
        }

        File file = chooser.getSelectedFile();
        // The ".txt" check ignores case: "plan.TXT" is kept, "plan" becomes "plan.txt" and
        // "plan.md" becomes "plan.md.txt".
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".txt")) {
            file = new File(file.getParentFile(), file.getName() + ".txt");
        }
        final File target = file;
        setStatus("Saving…");

        /* The file is written on a worker thread; the outcome is reported on the EDT. */
        Thread task = new Thread(() -> {
            FileSaver.SaveResult result;
            try {
                result = writeNotes == null
                        ? FileSaver.saveText(target.toPath(), body)
                        : FileSaver.saveWith(target.toPath(), w -> PromptBuilder2.writePrompt(
                                w, saveMode, saveSnapshot, writeMissed, writeNotes));
            } catch (Throwable t) {
                // Any failure while building or writing the body is reported to the host and
                // treated as a failed save.
                host.showMessage("[STATS] AI prompt file could not be built: " + t);
                result = FileSaver.SaveResult.FAILED;
            }
            final FileSaver.SaveResult outcome = result;
            SwingUtilities.invokeLater(() -> {
                // Cleared on the event thread before updateButtons, which is what lets save turn
                // back on.
                saveThread = null;
                updateButtons(true);
                if (outcome == FileSaver.SaveResult.SAVED) {
                    // Only a successful write opens the folder; for EXISTS the status says nothing
                    // was saved.
                    host.openFolder(target.getParentFile());
                    setStatus(PromptText.savedMessage(target.getName()));
                } else if (outcome == FileSaver.SaveResult.EXISTS) {
                    setStatus("A file with that name already exists. Nothing was saved.");
                } else {
                    setStatus("Could not save the file.");
                    host.showMessage("[STATS] AI prompt could not be saved.");
                }
            });
        }, "pipper-ai-prompt-save");
        // A daemon thread does not keep the JVM alive, so a write still running at exit may be cut
        // short.
        task.setDaemon(true);
        // saveThread is set before the thread starts, so awaitSave and the button state see it
        // even if the write finishes at once. updateButtons then keeps save off while the write
        // runs.
        saveThread = task;
        updateButtons(true);
        task.start();
    }

    /* --- layout helpers --- */

    private JPanel createColumn() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(theme.outline);
        return panel;
    }

    private JLabel createCaption(String text, Color color, Font font, String name) {
        JLabel label = new JLabel(text);
        label.setName(name);
        label.setForeground(color);
        label.setFont(font);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(label, Math.max(300, fontSize * 30));
        return label;
    }

    /** Sets [font] on [component] and all of its descendants. */
    private static void applyFont(Component component, Font font) {
        component.setFont(font);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyFont(child, font);
            }
        }
    }

    /* --- Scrollable --- */

    /** The minimum height leaves the preview three text lines. */
    @Override
    public Dimension getMinimumSize() {
        int previewMin = getFontMetrics(promptPreview.getFont())
                .getHeight() * 3 + 16 /* viewport border + insets */;
        java.awt.Insets in = getInsets();
        // The 12 extra pixels are the two 6px vertical gaps of the BorderLayout. With a 17px line
        // height, the preview part is 17 * 3 + 16 = 67.
        return new Dimension(super.getMinimumSize().width,
                in.top + in.bottom + topPanel.getPreferredSize().height
                        + bottomPanel.getPreferredSize().height + previewMin + 12);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        // Preferred room is 18 text lines: with a 17px line height, 17 * 18 + 16 = 322.
        int previewWant = getFontMetrics(promptPreview.getFont()).getHeight() * 18 + 16;
        java.awt.Insets in = getInsets();
        return new Dimension(pref.width,
                in.top + in.bottom + topPanel.getPreferredSize().height
                        + bottomPanel.getPreferredSize().height + previewWant + 12);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One block scrolls the visible height minus a 32px overlap, at least 16: a 400px view
        // moves 368.
        return Math.max(16, visibleRect.height - 32);
    }

    /**
     * Width follows the viewport; the preview wraps its lines and has no horizontal scroll bar.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() { return true; }

    /**
     * Comparing against the minimum height keeps at least three preview lines; below that the
     * whole panel scrolls.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        /* Fill the viewport when it is tall enough, scroll otherwise. */
        return getParent() instanceof javax.swing.JViewport
                && getParent().getHeight() >= getMinimumSize().height;
    }
}
