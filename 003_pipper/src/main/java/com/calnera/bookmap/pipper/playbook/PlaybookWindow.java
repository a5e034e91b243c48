/*
 * Shows one trading setup at a time in a lazily built, non-modal dialog: its definition, editable
 * market-environment and caption text, checklist, mode-filtered results, linked examples and
 * image. Typing in the two text areas only rebuilds the in-memory draft. The draft is committed
 * through save, which sends at most one edit to the presenter at a time and queues the latest
 * follow-up action (switching setup, hiding, adding a setup) until that commit succeeds. Results,
 * previews and commits arrive through presenter callbacks. Each result or preview callback checks
 * a generation counter, the selected setup or the draft's image before touching the UI, so a late
 * answer cannot overwrite a newer view. The nested panel draws the setup image scaled to the
 * available width.
 */
package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.journal2.SetupTypeEditor;
import com.calnera.bookmap.pipper.plan2.OutsideClickListener;
import com.calnera.bookmap.pipper.plan2.PlanWindow;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PlaybookWindow {
    static final String TITLE = "Pipper — Playbook";
    static final String NO_DEFINITION_TEXT = "No definition yet.";
    static final String NO_IMAGE_TEXT = "No image yet.";
    static final String NO_CHECKLIST_TEXT = "No checklist yet.";
    static final String NO_SETUPS_TEXT = "No setups yet. Use Add setup to create one.";
    static final String IMAGE_COPY_NOTE =
            "Pipper keeps its own copy in your screenshots folder. "
                    + "Your original file is not changed.";
    static final String WORKING_TEXT = "Working out the results…";
    /**
     * Passed as the height of the dialog's minimum size in buildDialog, while the width there
     * comes from the content.
     */
    static final int MIN_WIDTH = 160;
    private static final String DASH = "—";

    /**
     * Presenter that supplies setup names, the playbook records, searches, image loading and
     * checklist commits; every data change goes through it.
     */
    private final PlaybookPresenter host;
    private JDialog dialog;
    private SettingsPanel contentPanel;
    private JComboBox<String> setupCombo;
    private SettingsPanel.WrappedLabel definitionText;
    private SettingsPanel.WrappedLabel noDefinitionLabel;
    private SettingsPanel.WrappedLabel noImageLabel;
    private SettingsPanel.WrappedLabel noteLabel;
    private SettingsPanel.WrappedLabel noChecklistLabel;
    private SettingsPanel.WrappedLabel checklistText;
    private SettingsPanel.WrappedLabel resultsText;
    private SettingsPanel.WrappedLabel noSetupsLabel;
    /**
     * Thirteen hidden lines created in buildDialog; a search snapshot fills them in order, and
     * lines past the thirteenth are not shown.
     */
    private final List<SettingsPanel.WrappedLabel> resultLabels = new ArrayList<>();
    private SetupImagePanel imagePanel;
    private JButton editDefinitionButton;
    private JButton addImageButton;
    private JButton pasteImageButton;
    private JButton editImageButton;
    private JButton removeImageButton;
    private JButton editChecklistButton;
    /**
     * Everything hidden as a block when no setup is selected; noSetupsLabel and resultLabels are
     * handled separately in refresh.
     */
    private JComponent[] sections;
    /**
     * Started whenever the dialog becomes visible and stopped when it hides or is disposed.
     */
    private volatile OutsideClickListener outsideClickWatcher;
    /**
     * Null only when the host reports no setups, or before the first show.
     */
    private String selectedSetup;
    /**
     * Set around programmatic model or selection changes so the combo's action listener ignores
     * them.
     */
    private boolean updatingCombo;
    private boolean disposed;
    /**
     * Bumped by each refresh; async search results and example buttons compare their captured
     * value with it to ignore stale work.
     */
    private long refreshGeneration;
    private JTextArea environmentArea;
    private JTextArea captionArea;
    private JPanel examplesPanel;
    private SettingsPanel.WrappedLabel examplesEmptyLabel;
    private FlagTriple modes;
    /**
     * Working copy of the selected setup's record plus the unsaved caption and environment text
     * and a revision count that each text change increments.
     */
    private volatile ChecklistEdit draft;
    /**
     * True while pushDraftToFields writes into the text areas, so the resulting document events do
     * not count as user edits.
     */
    private boolean settingDraft;
    /**
     * True only while a save error message is open, which blocks save and hideWindow from
     * re-entering while focus moves to the message box.
     */
    private boolean saving;
    /**
     * The edit handed to host.updateChecklist and not yet answered; while set, no second save
     * starts and the setup combo stays disabled.
     */
    private volatile ChecklistEdit pendingSave;
    /**
     * The last action waiting for a successful commit; a newer request replaces an older one, and
     * a failed commit discards it.
     */
    private Runnable pendingAction;

    PlaybookWindow(PlaybookPresenter host) {
        this.host = host;
    }

    Window getWindow() {
        return dialog;
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    String getSelectedSetup() {
        return selectedSetup;
    }

    /**
     * Chooses the requested setup when the host still lists it, otherwise the first listed,
     * otherwise none; for example setups [A, B] and a request for C gives A. A different choice
     * goes through selectSetup, which commits pending edits first, while the dialog is made
     * visible at once.
     */
    void show(String preferredSetup) {
        if (disposed) {
            return;
        }
        if (dialog == null) {
            buildDialog();
        }
        List<String> setups = host.setupNames();
        String target = preferredSetup != null && setups.contains(preferredSetup)
                ? preferredSetup : (setups.isEmpty() ? null : setups.get(0));
        if (!Objects.equals(selectedSetup, target)) {
            selectSetup(target);
        } else {
            refresh();
        }
        dialog.setVisible(true);
        outsideClickWatcher.start();
        dialog.toFront();
        dialog.requestFocus();
    }

    /**
     * Builds the dialog once. A null owner makes it a top-level window of its own, and
     * DO_NOTHING_ON_CLOSE routes the close button through hideWindow so edits are committed before
     * it hides.
     */
    private void buildDialog() {
        JDialog dlg = new JDialog((Window) null, TITLE);
        dlg.setName("pipper.playbook");
        dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                hideWindow("close");
            }
        });
        dlg.setAutoRequestFocus(true);

        Font f = host.font();
        contentPanel = host.host().settingsPanel(f);
        setupCombo = new PlaceholderComboBox<>();
        imagePanel = new SetupImagePanel();
        setupCombo.setName("pipper.playbook.setup");
        setupCombo.setFont(f);
        setupCombo.setFocusable(false);
        setupCombo.setPrototypeDisplayValue(DASH);
        setupCombo.getAccessibleContext().setAccessibleName("Setup");
        // A user pick is undone at once and handed to selectSetup; the combo shows the new setup
        // only when refresh runs after the commit.
        setupCombo.addActionListener(e -> {
            if (updatingCombo) {
                return;
            }
            Object chosen = setupCombo.getSelectedItem();
            if (chosen != null && !chosen.toString().equals(selectedSetup)) {
                String newSetup = chosen.toString();
                // Keep the current setup shown until pending edits are saved.
                updatingCombo = true;
                try {
                    setupCombo.setSelectedItem(selectedSetup);
                } finally {
                    updatingCombo = false;
                }
                selectSetup(newSetup);
            }
        });
        JPanel setupRow = SettingsPanel.createFlowPanel();
        setupRow.add(setupCombo);
        setupRow.add(createButton("Add setup…", "Add a setup to your list without tagging a trade.",
                () -> save(() -> {
                    String added = SetupTypeEditor.addSetup(
                            host.host().setupHost(), dialog);
                    if (added != null) {
                        selectSetup(added);
                    }
                })));
        contentPanel.addRow("Setup", setupRow);
        noSetupsLabel = contentPanel.addMutedText(NO_SETUPS_TEXT);

        JLabel definitionHeading = contentPanel.addLabel("Definition");
        definitionText = contentPanel.addText("");
        noDefinitionLabel = contentPanel.addMutedText(NO_DEFINITION_TEXT);
        editDefinitionButton = createButton("Edit definition…", null,
                () -> host.editDefinition(selectedSetup, dialog));
        JPanel definitionRow = contentPanel.addGroup(editDefinitionButton);

        JLabel environmentHeading = contentPanel.addLabel("Market environment");
        environmentArea = createTextArea("pipper.playbook.environment");
        JScrollPane environmentScroll = wrapInScroll(environmentArea);
        contentPanel.add(environmentScroll);

        JLabel checklistHeading = contentPanel.addLabel("Checklist");
        checklistText = contentPanel.addText("");
        noChecklistLabel = contentPanel.addMutedText(NO_CHECKLIST_TEXT);
        editChecklistButton = createButton("Edit checklist…", null,
                () -> host.openChecklist(selectedSetup, dialog));
        JPanel checklistRow = contentPanel.addGroup(editChecklistButton);

        // These lines sit above the Results heading and are not in sections; only refresh and its
        // search callback change their visibility.
        for (int i = 0; i < 13; i++) {
            SettingsPanel.WrappedLabel line = contentPanel.addMutedText("");
            line.setVisible(false);
            resultLabels.add(line);
        }
        JLabel resultsHeading = contentPanel.addLabel("Results");
        // The three mode flags are read from the host's stored quantity code, and each checkbox
        // writes the changed code back and reruns refresh so results match the new modes.
        modes = FlagTriple.parse(host.host().defaultQuantity());
        String[] modeNames = host.host().modes();
        // Reads modeNames[0] to modeNames[2], so the host must supply at least three mode names.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            contentPanel.addCheckBox(
                    modeNames[i], modes.get(i),
                    host.host().translate("Choose the trade modes shown in Playbook. This does not change Trade Log."),
                    checked -> {
                        modes = modes.with(index, checked);
                        host.host().setQuantity(modes.toCode());
                        refresh();
                    }).getCheckBox().setName("pipper.playbook.mode." + i);
        }
        resultsText = contentPanel.addText("");

        JLabel examplesHeading = contentPanel.addLabel("Examples");
        examplesEmptyLabel = contentPanel.addMutedText("");
        examplesPanel = new JPanel();
        examplesPanel.setLayout(new BoxLayout(examplesPanel, BoxLayout.Y_AXIS));
        examplesPanel.setOpaque(false);
        examplesPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        contentPanel.add(examplesPanel);

        JLabel imageHeading = contentPanel.addLabel("Image");
        imagePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        contentPanel.add(imagePanel);
        noImageLabel = contentPanel.addMutedText(NO_IMAGE_TEXT);
        JLabel captionHeading = contentPanel.addLabel("Caption");
        captionArea = createTextArea("pipper.playbook.caption");
        JScrollPane captionScroll = wrapInScroll(captionArea);
        contentPanel.add(captionScroll);
        addImageButton = createButton("Add image…", IMAGE_COPY_NOTE,
                () -> host.chooseImage(selectedSetup, dialog));
        pasteImageButton = createButton("Paste image", IMAGE_COPY_NOTE,
                () -> host.pasteImage(selectedSetup));
        editImageButton = createButton("Edit image", "Open editable annotations and crop in Pipper’s image viewer.",
                () -> host.openImage(selectedSetup, dialog));
        removeImageButton = createButton("Remove image", null,
                () -> host.removeImage(selectedSetup, dialog));
        JPanel imageRow = contentPanel.addGroup(
                addImageButton, pasteImageButton, editImageButton, removeImageButton);

        noteLabel = contentPanel.addMutedText("");
        sections = new JComponent[]{
                definitionHeading, definitionText, noDefinitionLabel, definitionRow,
                imageHeading, imagePanel, noImageLabel, imageRow, noteLabel,
                checklistHeading, checklistText, noChecklistLabel, checklistRow,
                resultsHeading, resultsText,
                environmentHeading, environmentScroll,
                captionHeading, captionScroll,
                examplesHeading, examplesEmptyLabel, examplesPanel
        };

        JScrollPane scroll = SettingsPanel.wrapInScrollPane(contentPanel);
        dlg.setContentPane(scroll);

        // A press outside the app's windows hides the dialog only when the host reports that it is
        // not active.
        outsideClickWatcher = new OutsideClickListener(
                () -> dialog,
                () -> host.host().openWindows(),
                target -> {
                    if (!host.host().isActive()) {
                        hideWindow("outside press");
                    }
                });

        dlg.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // A null opposite window means focus went to a window outside this application, so
                // the dialog hides as if it were dismissed.
                if (e.getOppositeWindow() == null) {
                    hideWindow("left the app");
                }
            }
        });

        dlg.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                if (!disposed && dialog != null && dialog.isShowing()) {
                    outsideClickWatcher.start();
                }
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // Hiding also cancels image previews still loading, so their results are not
                // applied to a hidden window.
                outsideClickWatcher.stop();
                host.imageStore().cancelPending();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                if (imagePanel != null) {
                    imagePanel.revalidate();
                }
            }
        });

        dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "pipper.playbook.esc");
        dlg.getRootPane().getActionMap().put("pipper.playbook.esc", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hideWindow("Esc");
            }
        });

        dialog = dlg;
        // Preferred content width plus the scrollbar, capped at 420; a 300-pixel panel with a
        // 15-pixel bar gives 315, and a 500-pixel panel gives 420.
        int minimumWidth = contentPanel.getPreferredSize().width
                + scroll.getVerticalScrollBar().getPreferredSize().width;
        dlg.setMinimumSize(new Dimension(
                Math.min(minimumWidth, 420), MIN_WIDTH));
        // Restores the saved position and size and hands back a callback that stores new bounds in
        // the same text format.
        host.host().restoreBounds(dlg,
                PlanWindow.parseBounds(host.host().playbookBounds()),
                bounds -> host.host().savePlaybookBounds(PlanWindow.formatBounds(bounds)));
    }

    private JButton createButton(String text, String tooltip, Runnable action) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        button.setFont(host.font());
        if (tooltip != null) {
            button.setToolTipText(host.host().translate(tooltip));
        }
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Does nothing while a save error message is open; otherwise the hide runs as the action after
     * save, so a failed commit leaves the dialog open with the warning.
     */
    private void hideWindow(String trigger) {
        if (dialog == null) {
            return;
        }
        if (saving) {
            return;
        }
        save(() -> {
            host.host().log("playbook window hid: " + trigger);
            if (dialog != null) {
                dialog.setVisible(false);
            }
        });
    }

    /**
     * Follows a file move or undo of one: when the draft's image path is among the moved paths,
     * the draft's original record gets the new path and the preview reloads. For {a→b}, an undo
     * turns a into b and a redo turns b back into a. The first matching entry wins, and the
     * revision is not bumped.
     */
    void onPathMoved(Map<Path, Path> moved, boolean redo) {
        if (disposed || draft == null || draft.original.image == null) {
            return;
        }
        String current = draft.original.image;
        for (Map.Entry<Path, Path> entry : moved.entrySet()) {
            // When redo is set the map is read backwards (value to key).
            Path from = redo ? entry.getValue() : entry.getKey();
            Path to = redo ? entry.getKey() : entry.getValue();
            if (CaptureRecord.isSamePath(current, from.toString())) {
                draft = new ChecklistEdit(
                        draft.original.withImage(to.toString()),
                        draft.caption, draft.marketEnvironment, draft.revision);
                if (dialog != null && dialog.isDisplayable()) {
                    loadImage(to.toString());
                }
                return;
            }
        }
    }

    /**
     * The preview arrives asynchronously and is applied on the event thread only when the setup
     * and the draft's image path are still the ones the load was started for; a null image shows
     * the loader's message or a default text.
     */
    private void loadImage(String path) {
        String forSetup = selectedSetup;
        host.imageStore().loadPreview(path, imageWidth(),
                (image, message) -> SwingUtilities.invokeLater(() -> {
                    if (dialog == null || !Objects.equals(forSetup, selectedSetup)
                            || draft == null || !Objects.equals(path, draft.original.image)) {
                        return;
                    }
                    imagePanel.setImage(image);
                    noImageLabel.setText(image == null
                            ? (message == null ? "Image file not found." : message) : "");
                    noImageLabel.setVisible(image == null);
                    revalidateContent();
                }));
    }

    /**
     * Rebuilds every section for selectedSetup and starts an async search. It first follows a
     * rename of the draft's record to another listed setup, then falls back to the first setup
     * when the selected one has vanished and nothing is unsaved or in flight, so unsaved text is
     * never thrown away by a list change.
     */
    void refresh() {
        if (dialog == null) {
            return;
        }
        List<String> setups = host.setupNames();
        Checklists playbook = host.playbook();
        Checklists.Checklist displayed = draft == null ? null : playbook.findById(draft.original.id);
        if (displayed != null && setups.contains(displayed.setup)
                && !displayed.setup.equals(draft.original.setup)) {
            selectedSetup = displayed.setup;
            draft = new ChecklistEdit(
                    draft.original.withSetup(selectedSetup), draft.caption, draft.marketEnvironment, draft.revision);
        }
        if (selectedSetup != null && !setups.contains(selectedSetup)
                && (draft == null || (!draft.isChanged() && pendingSave == null))) {
            selectedSetup = setups.isEmpty() ? null : setups.get(0);
        }
        updatingCombo = true;
        try {
            setupCombo.setModel(new DefaultComboBoxModel<>(setups.toArray(new String[0])));
            // The dash prototype keeps an empty combo from collapsing; with entries the combo
            // sizes to its items.
            setupCombo.setPrototypeDisplayValue(setups.isEmpty() ? DASH : null);
            if (selectedSetup != null) {
                setupCombo.setSelectedItem(selectedSetup);
            }
        } finally {
            updatingCombo = false;
        }
        boolean hasSetup = selectedSetup != null;
        noSetupsLabel.setVisible(!hasSetup);
        // Switching setups is blocked while a commit is in flight, because the edit still belongs
        // to the shown setup.
        setupCombo.setEnabled(hasSetup && pendingSave == null);
        for (JComponent component : sections) {
            component.setVisible(hasSetup);
        }
        for (SettingsPanel.WrappedLabel label : resultLabels) {
            label.setVisible(false);
        }
        if (!hasSetup) {
            imagePanel.setImage(null);
            revalidateContent();
            return;
        }

        String definition = host.definitionOf(selectedSetup);
        definitionText.setText(definition == null ? "" : definition);
        definitionText.setVisible(definition != null);
        noDefinitionLabel.setVisible(definition == null);

        // A setup without a stored record is bound to a fresh in-memory record with a new id, so
        // caption and environment edits have a record to commit into.
        Checklists.Checklist record = playbook.findBySetup(selectedSetup);
        bindRecord(record == null
                ? new Checklists.Checklist(Checklists.newId(), selectedSetup, null, 0, null)
                : record);
        String image = (record == null) ? null : record.image;
        // The old preview is cleared first; a new image appears only when loadImage's callback
        // arrives.
        imagePanel.setImage(null);
        noImageLabel.setText(image == null ? NO_IMAGE_TEXT : "");
        noImageLabel.setVisible(image == null);
        removeImageButton.setEnabled(image != null);
        editImageButton.setEnabled(image != null);
        if (image != null) {
            loadImage(image);
        }
        List<Checklists.ChecklistItem> items = (record == null)
                ? Collections.<Checklists.ChecklistItem>emptyList() : record.items;
        StringBuilder checklistBuilder = new StringBuilder();
        for (Checklists.ChecklistItem item : items) {
            // Items "a" and "b" give the text "• a\n• b"; no items hides the text and shows the
            // empty-checklist label.
            checklistBuilder.append(checklistBuilder.length() == 0 ? "" : "\n")
                    .append("• ").append(item.text);
        }
        checklistText.setText(checklistBuilder.toString());
        checklistText.setVisible(!items.isEmpty());
        noChecklistLabel.setVisible(items.isEmpty());

        resultsText.setText(WORKING_TEXT);
        examplesPanel.removeAll();
        examplesEmptyLabel.setText("");
        examplesEmptyLabel.setVisible(false);
        // The generation and setup are captured now so the search callback can tell whether a
        // newer refresh or a setup change has happened since.
        final long generation = ++refreshGeneration;
        final String setupAtStart = selectedSetup;
        host.search(setupAtStart, modes,
                snapshot -> SwingUtilities.invokeLater(() -> {
                    // Drop results of an older refresh or of another setup.
                    if (dialog == null || generation != refreshGeneration
                            || !setupAtStart.equals(selectedSetup)) {
                        return;
                    }
                    resultsText.setText(snapshot.results);
                    List<String> lines = snapshot.checklist;
                    showResults(snapshot);
                    // With two snapshot lines, labels 0 and 1 show them and the other eleven stay
                    // hidden; a null list hides all thirteen.
                    for (int i = 0; i < resultLabels.size(); i++) {
                        boolean active = lines != null && i < lines.size();
                        resultLabels.get(i).setText(active ? lines.get(i) : "");
                        resultLabels.get(i).setVisible(active);
                    }
                    revalidateContent();
                }));
        revalidateContent();
    }

    /**
     * Every document change rebuilds the draft through saveTexts, and losing focus commits it
     * through save unless a save error message is open.
     */
    private JTextArea createTextArea(String name) {
        JTextArea area = new JTextArea(2, 20);
        area.setName(name);
        area.setFont(host.font());
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
        host.host().setupHost().registerEditor(area);
        area.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                saveTexts();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                saveTexts();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                saveTexts();
            }
        });
        area.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!saving) {
                    save(null);
                }
            }
        });
        return area;
    }

    private JScrollPane wrapInScroll(JTextArea area) {
        JScrollPane scroll = new JScrollPane(area);
        scroll.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        // The maximum height is pinned to the preferred height so the vertical box layout does not
        // stretch the text area to fill spare space.
        scroll.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, scroll.getPreferredSize().height));
        return scroll;
    }

    /**
     * Each change makes a new draft with both areas' current text and the next revision; changes
     * made by pushDraftToFields are skipped through settingDraft.
     */
    private void saveTexts() {
        if (host.isClosed() || settingDraft
                || draft == null || environmentArea == null || captionArea == null) {
            return;
        }
        draft = new ChecklistEdit(draft.original, captionArea.getText(),
                environmentArea.getText(), draft.revision + 1L);
    }

    /**
     * Replaces the draft with the given record unless the draft is for the same setup and has
     * unsaved changes or a commit in flight, so a refresh never wipes text still being edited or
     * saved. The revision count carries over from the previous draft.
     */
    private void bindRecord(Checklists.Checklist record) {
        // Unsaved or in-flight edits of the same setup are kept.
        if (draft != null && Objects.equals(draft.original.setup, record.setup)
                && (draft.isChanged() || pendingSave != null)) {
            return;
        }
        draft = new ChecklistEdit(record, record.caption, record.marketEnvironment,
                draft == null ? 0 : draft.revision);
        pushDraftToFields();
    }

    private void pushDraftToFields() {
        settingDraft = true;
        try {
            captionArea.setText(draft.caption);
            environmentArea.setText(draft.marketEnvironment);
        } finally {
            settingDraft = false;
        }
    }

    /**
     * The target record's id is captured before committing so that, once the commit is done, a
     * rename of that record is followed by id. A target the host no longer lists falls back to the
     * first setup, and clearing the draft makes refresh bind the new setup's record.
     */
    private void selectSetup(String setup) {
        Checklists.Checklist current = host.playbook().findBySetup(setup);
        final String id = (current == null) ? null : current.id;
        save(() -> {
            Checklists.Checklist byId =
                    (id == null) ? null : host.playbook().findById(id);
            String resolved = byId == null ? setup : byId.setup;
            List<String> setups = host.setupNames();
            host.imageStore().cancelPending();
            selectedSetup = setups.contains(resolved)
                    ? resolved : (setups.isEmpty() ? null : setups.get(0));
            draft = null;
            refresh();
        });
    }

    /**
     * Commits the draft and then runs afterCommit. Requests made while a commit is in flight only
     * store their action; the commit callback calls save(null), which either commits edits typed
     * meanwhile or runs the stored action. With nothing changed the action runs at once. It
     * returns without running the action when the window is disposed, the host is closed or an
     * error message is open.
     */
    private void save(Runnable afterCommit) {
        if (disposed || host.isClosed() || saving) {
            return;
        }
        if (afterCommit != null) {
            pendingAction = afterCommit;
        }
        if (pendingSave != null) {
            return;
        }
        final ChecklistEdit edit = draft;
        if (edit == null || !edit.isChanged()) {
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) {
                action.run();
            }
            return;
        }
        pendingSave = edit;
        setupCombo.setEnabled(false);
        // After disposal or host close only the error is logged. On error the queued action is
        // dropped and a warning is shown with saving set, so focus handlers do not start another
        // save while it is open.
        host.updateChecklist(edit, (committed, error) -> {
            if (disposed || host.isClosed() || dialog == null) {
                if (error != null) {
                    host.host().log(error);
                }
                return;
            }
            setupCombo.setEnabled(selectedSetup != null);
            if (error != null) {
                pendingSave = null;
                pendingAction = null;
                saving = true;
                try {
                    FontSafe.showMessage(dialog, error, TITLE, JOptionPane.WARNING_MESSAGE);
                } finally {
                    saving = false;
                }
                return;
            }
            // The draft is rebased only if it still edits the committed record, keeping the
            // draft's setup name, and the fields are rewritten from the rebased draft.
            if (draft != null && draft.original.id.equals(edit.original.id)) {
                draft = draft.rebase(edit, committed.withSetup(draft.original.setup));
                pushDraftToFields();
            }
            pendingSave = null;
            save(null);
        });
    }

    /**
     * Sends the current draft without waiting and without updating the UI, passing the in-flight
     * edit as well when it belongs to the same record; errors are only logged.
     */
    void flushDraft() {
        ChecklistEdit inFlight = pendingSave;
        final ChecklistEdit edit = draft;
        if (edit != null && (edit.isChanged() || inFlight != null)) {
            ChecklistEdit same = inFlight != null && edit.original.id.equals(inFlight.original.id) ? inFlight : null;
            host.updateChecklist(edit, same, (committed, error) -> {
                if (error != null) {
                    host.host().log(error);
                }
            });
        }
    }

    /**
     * Builds one row per example. Each Open button remembers the refresh generation and setup it
     * was built for, so a click on a row from an outdated view does nothing. A missing file
     * disables the button and explains why in its tooltip.
     */
    private void showResults(PlaybookPresenter.Snapshot snapshot) {
        examplesPanel.removeAll();
        examplesEmptyLabel.setText(snapshot.examplesError != null ? snapshot.examplesError :
                (snapshot.examples.isEmpty() ? "No examples linked to this setup." : ""));
        examplesEmptyLabel.setVisible(
                snapshot.examplesError != null || snapshot.examples.isEmpty());
        final String setupAtStart = selectedSetup;
        final long generation = refreshGeneration;
        for (PlaybookPresenter.ExampleEntry example : snapshot.examples) {
            SettingsPanel row = host.host().settingsPanel(host.font());
            if (!example.record.description.isEmpty()) {
                row.addText(example.record.description);
            }
            if (example.missing) {
                row.addMutedText("(image missing)");
            }
            JButton open = createButton("Open image",
                    example.missing
                            ? "The image file is not on disk (it was deleted outside Pipper). "
                            + "Delete removes Pipper's record of it." : null,
                    () -> {
                        if (generation != refreshGeneration
                                || !Objects.equals(setupAtStart, selectedSetup)) {
                            return;
                        }
                        host.openExample(example.record);
                    });
            open.setEnabled(!example.missing);
            row.addGroup(open);
            examplesPanel.add(row);
        }
    }

    /**
     * Null or empty text hides the note line.
     */
    void setStatus(String text) {
        if (noteLabel == null) {
            return;
        }
        noteLabel.setText(text == null ? "" : text);
        noteLabel.setVisible(text != null && !text.isEmpty());
    }

    /**
     * Font size times 120, kept within 320 to 1600; a 12-point font gives 1440, a 14-point font
     * 1600 and a 2-point font 320.
     */
    private int imageWidth() {
        return Math.max(320, Math.min(1600, host.font().getSize() * 120));
    }

    private void revalidateContent() {
        if (contentPanel != null) {
            contentPanel.revalidate();
            contentPanel.repaint();
        }
    }

    void stopWatching() {
        OutsideClickListener watcher = outsideClickWatcher;
        if (watcher != null) {
            watcher.stop();
        }
    }

    /**
     * Marking disposed and clearing the dialog field first makes show, save and late callbacks
     * return early; errors while hiding or disposing are swallowed so shutdown carries on.
     */
    void dispose() {
        if (outsideClickWatcher != null) {
            outsideClickWatcher.stop();
        }
        disposed = true;
        JDialog dlg = dialog;
        dialog = null;
        if (dlg != null) {
            try {
                dlg.setVisible(false);
            } catch (Throwable ignored) {
            }
            try {
                dlg.dispose();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Draws the setup image scaled to fit; it hides itself when no image is set.
     */
    static final class SetupImagePanel extends JPanel {
        private BufferedImage image;

        SetupImagePanel() {
            setOpaque(false);
            setName("pipper.playbook.image");
            getAccessibleContext().setAccessibleName("Setup image");
        }

        void setImage(BufferedImage image) {
            this.image = image;
            setVisible(image != null);
            revalidate();
            repaint();
        }

        BufferedImage getImage() {
            return image;
        }

        /**
         * Uses the parent's inner width, or 360 before the parent has a width, and never exceeds
         * the image width; 800 wide in a 600-pixel parent gives 600.
         */
        private int computeWidth() {
            Container parent = getParent();
            int available = parent == null ? 0
                    : parent.getWidth() - parent.getInsets().left - parent.getInsets().right;
            return image == null ? 0
                    : (available > 0 ? Math.min(image.getWidth(), available)
                    : Math.min(image.getWidth(), 360));
        }

        /**
         * Width is capped at 120 while height follows the full computed width; an 800×400 image
         * with 600 available gives 120×300.
         */
        @Override
        public Dimension getPreferredSize() {
            if (image == null) {
                return new Dimension(0, 0);
            }
            int width = computeWidth();
            return new Dimension(Math.min(width, 120),
                    (int) Math.round(image.getHeight() * ((double) width / image.getWidth())));
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        /**
         * Scales to the smaller of the image and component widths, keeping the aspect ratio;
         * 800×400 drawn in a 600-wide panel becomes 600×300.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            if (image == null) {
                return;
            }
            int width = Math.min(image.getWidth(), getWidth());
            int height = (int) Math.round(image.getHeight() * ((double) width / image.getWidth()));
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(image, 0, 0, width, height, null);
            } finally {
                g2.dispose();
            }
        }
    }
}
