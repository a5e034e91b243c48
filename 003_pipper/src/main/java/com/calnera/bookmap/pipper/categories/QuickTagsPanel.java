/*
 * A foldable Swing panel that lets the user tag the current trade with emotion and execution-error
 * toggles and keep a list of short notes, while a QuickTagsHost holds all the data. refresh() is
 * the one sync point: it hides the panel when the host is unavailable, folds it and clears the
 * entry field when the trade key changes, and rebuilds the tag buttons or note rows only when the
 * host's lists print differently from last time. Each tag toggle and each note add, edit, delete
 * or cancel calls the host first and then refresh(), so the display is redrawn from host state.
 * The updating flag is raised during refresh so that changes made there are not passed back to the
 * host as user input.
 */
package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public final class QuickTagsPanel extends JPanel {

    /**
     * Callbacks the panel uses for every read and write of tags, notes and the draft. The kind
     * argument is 'E' for emotion buttons and 'X' for execution-error buttons, as passed by
     * rebuildTagButtons. getTooltip receives plain text and returns what is set as the tooltip.
     */
    public interface QuickTagsHost {

        boolean isAvailable();
        boolean isTradeActive();
        String getTradeKey();
        List<String> getEmotions();
        List<String> getExecutionErrors();
        boolean isTagSelected(char kind, String label);
        void toggleTag(char kind, String label);
        List<String> getNotes();
        void addNote(String note);
        void editNote(int index, String newValue);
        void deleteNote(int index);
        void updateDraft(String draftText);
        default String getHint() {
            return "";
        }
        JToggleButton createTagButton(String label, String tooltip);
        boolean confirmDelete(Component parent);
        String getTooltip(String implementation);
    }

    private final QuickTagsHost host;
    private final Color background;
    private final Color textColor;
    private final Color headerColor;
    /**
     * Clamped to at least 12 in the constructor, so a requested 10 becomes 12.
     */
    private final int fontSize;

    private final JButton tagButton = new JButton("Tag this moment");
    private final JPanel bodyPanel = new JPanel();
    private final JPanel emotionsPanel;
    private final JPanel errorsPanel;
    private final JPanel notesPanel = new JPanel();
    private final JTextField noteField = new JTextField(24);
    private final JButton addButton = new JButton("Add");

    /**
     * Toggle buttons from both sections, kept so refresh can resync their selection from the host
     * without walking the component tree.
     */
    private final List<JToggleButton> tagButtons = new ArrayList<>();

    /**
     * Printed forms of the last rendered tag and note lists. Setting notesKey to "" forces a
     * rebuild, because a list never prints as an empty string (an empty list prints as "[]").
     */
    private String tagsKey = "";
    private String notesKey = "";
    /**
     * Last seen trade key, or "" while the host is unavailable, so the next available refresh
     * counts as a trade change.
     */
    private String tradeKey = "";

    /**
     * True only inside refresh. Tag listeners and the draft listener return early while it is set.
     */
    private boolean updating;

    public QuickTagsPanel(QuickTagsHost host, Color background, Color textColor,
                          Color headerColor, int fontSize) {
        if (host == null) {
            throw new IllegalArgumentException("host");
        }
        this.host = host;
        this.background = background;
        this.textColor = textColor;
        this.headerColor = headerColor;
        this.fontSize = Math.max(12, fontSize);

        setName("pipper.hud.quickTags");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(2, 14, 4, 16));

        tagButton.setName("pipper.hud.quickTags.fold");
        tagButton.setFocusable(false);
        tagButton.setFont(tagButton.getFont().deriveFont(Font.PLAIN, this.fontSize));
        tagButton.setAlignmentX(LEFT_ALIGNMENT);
        tagButton.setToolTipText(host.getTooltip(
                "Pick how you feel or an error, or add a note, for this trade. "
                        + "Nothing opens by itself."));
        // Flips the body based on its current visibility, so the button works both to open and to
        // fold.
        tagButton.addActionListener(e -> setExpanded(!bodyPanel.isVisible()));
        add(tagButton);

        bodyPanel.setName("pipper.hud.quickTags.body");
        bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
        bodyPanel.setBackground(background);
        bodyPanel.setAlignmentX(LEFT_ALIGNMENT);

        emotionsPanel = PanelFactory.createWrapPanel(background, 4, 3);
        errorsPanel = PanelFactory.createWrapPanel(background, 4, 3);
        emotionsPanel.setName("pipper.hud.quickTags.emotions");
        errorsPanel.setName("pipper.hud.quickTags.errors");

        bodyPanel.add(createSectionLabel("Emotional state"));
        bodyPanel.add(alignLeft(emotionsPanel));
        bodyPanel.add(createSectionLabel("Execution errors"));
        bodyPanel.add(alignLeft(errorsPanel));
        bodyPanel.add(createSectionLabel("Note (saved with time and price)"));

        noteField.setName("pipper.hud.quickTags.note");
        noteField.getAccessibleContext().setAccessibleName(
                "Note (saved with time and price)");
        noteField.setToolTipText(host.getTooltip(
                "Press Enter or Add to save it. Up to 500 characters."));
        noteField.setFont(noteField.getFont().deriveFont((float) this.fontSize));
        ((AbstractDocument) noteField.getDocument())
                .setDocumentFilter(new LengthLimitFilter());
        // Every document change, including the field being cleared by setText(""), reaches
        // onNoteEdited. setText("") outside refresh therefore also forwards an empty draft to the
        // host.
        noteField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onNoteEdited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onNoteEdited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onNoteEdited();
            }
        });
        // Enter in the field and the Add button share one submit path.
        noteField.addActionListener(e -> submitNote());

        addButton.setName("pipper.hud.quickTags.add");
        addButton.setFocusable(false);
        addButton.addActionListener(e -> submitNote());

        JPanel entryRow = new JPanel(new BorderLayout(6, 0));
        entryRow.setBackground(background);
        entryRow.add(noteField, BorderLayout.CENTER);
        entryRow.add(addButton, BorderLayout.EAST);
        bodyPanel.add(alignLeft(entryRow));

        notesPanel.setName("pipper.hud.quickTags.notes");
        notesPanel.setLayout(new BoxLayout(notesPanel, BoxLayout.Y_AXIS));
        notesPanel.setBackground(background);
        bodyPanel.add(alignLeft(notesPanel));

        // The body starts folded. refresh() then decides panel visibility and fills the sections.
        bodyPanel.setVisible(false);
        add(bodyPanel);
        refresh();
    }

    public boolean isExpanded() {
        return bodyPanel.isVisible();
    }

    public void focusNote() {
        // Does nothing while the panel is hidden because the host is unavailable.
        if (!isVisible()) {
            return;
        }
        setExpanded(true);
        noteField.requestFocusInWindow();
    }

    public void setExpanded(boolean expanded) {
        bodyPanel.setVisible(expanded);
        // The label never changes. Only the accessible description reports whether the body is
        // open or folded.
        tagButton.setText("Tag this moment");
        tagButton.getAccessibleContext().setAccessibleDescription(
                expanded ? "open" : "folded");
        revalidate();
        repaint();
    }

    public void refresh() {
        boolean available = host.isAvailable();
        setVisible(available);
        // When unavailable, the panel is hidden and folded, and the trade key is reset, so the
        // host is not queried for any lists.
        if (!available) {
            tradeKey = "";
            if (bodyPanel.isVisible()) {
                setExpanded(false);
            }
            return;
        }
        // String.valueOf turns a null key into "null", so equals() is never called on null.
        String currentTradeKey = String.valueOf(host.getTradeKey());
        // A new trade folds the body and clears the field. The clear happens before updating is
        // set, so the host receives an empty draft.
        if (!currentTradeKey.equals(tradeKey)) {
            tradeKey = currentTradeKey;
            setExpanded(false);
            noteField.setText("");
        }

        updating = true;
        try {
            List<String> emotions = host.getEmotions();
            List<String> errors = host.getExecutionErrors();
            // List toString joins both lists. For example, [Calm, Fear] and [Late entry] give
            // "[Calm, Fear]|[Late entry]", and the result always contains "|", so the first
            // refresh always builds the buttons.
            String signature = emotions + "|" + errors;
            if (!signature.equals(tagsKey)) {
                tagsKey = signature;
                rebuildTagButtons(emotionsPanel, emotions, 'E');
                rebuildTagButtons(errorsPanel, errors, 'X');
            }
            // Selection is resynced on every refresh, even without a rebuild, because the host can
            // change which tags are selected without changing the label lists.
            for (JToggleButton button : tagButtons) {
                // The kind and label were stored as client properties when the button was built.
                char kind = (Character) button.getClientProperty(KIND_KEY);
                String label = (String) button.getClientProperty(LABEL_KEY);
                button.setSelected(host.isTagSelected(kind, label));
            }
            List<String> notes = host.getNotes();
            String currentNotesKey = String.valueOf(notes);
            if (!currentNotesKey.equals(notesKey)) {
                notesKey = currentNotesKey;
                rebuildNotes(notes);
            }
        } finally {
            updating = false;
        }
    }

    // Client properties holding a tag button's kind ('E' emotion, 'X' execution error) and label.
    private static final String KIND_KEY = "pipper.quickTags.kind";
    private static final String LABEL_KEY = "pipper.quickTags.label";

    private void rebuildTagButtons(JPanel panel, List<String> labels, char kind) {
        // Buttons are dropped from the shared list by parent before removeAll() clears that
        // parent. Buttons in the other section stay in the list.
        tagButtons.removeIf(candidate -> candidate.getParent() == panel);
        panel.removeAll();
        for (String label : labels) {
            JToggleButton button = host.createTagButton(label,
                    host.getTooltip(kind == 'X'
                            ? "Tag this trade with the \"" + label
                            + "\" execution error. Tap again to remove."
                            : "How you feel now: " + label + ". Tap again to remove."));
            button.setFocusable(false);
            button.putClientProperty(KIND_KEY, kind);
            button.putClientProperty(LABEL_KEY, label);
            button.setFont(button.getFont().deriveFont((float) fontSize));
            // After the host toggles the tag, refresh redraws every button's selection from host
            // state.
            button.addActionListener(event -> {
                if (updating) {
                    return;
                }
                host.toggleTag(kind, label);
                refresh();
            });
            tagButtons.add(button);
            panel.add(button);
        }
        panel.revalidate();
    }

    private void rebuildNotes(List<String> notes) {
        notesPanel.removeAll();
        for (int i = 0; i < notes.size(); i++) {
            // Effectively final copy of the loop index for the lambdas. The index refers to the
            // position in this snapshot of the host's note list.
            int index = i;
            JPanel row = new JPanel(new BorderLayout(0, 2));
            row.setName("pipper.hud.quickTags.noteRow");
            row.setBackground(background);

            JLabel label = new JLabel(notes.get(i));
            label.setText(TagCodec.fallbackMinus(notes.get(i), label.getFont()));
            label.setForeground(textColor);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, fontSize));
            HtmlLabels.autoFit(label, 260);

            JButton edit = createButton("Edit");
            JButton delete = createButton("Delete");
            edit.addActionListener(e -> showNoteEditor(row, index, notes.get(index)));
            delete.addActionListener(e -> {
                // Deletion needs host confirmation. Resetting notesKey forces a rebuild, so the
                // index captured by each row matches the host list again.
                if (host.confirmDelete(this)) {
                    host.deleteNote(index);
                    notesKey = "";
                    refresh();
                }
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            buttons.setBackground(background);
            buttons.add(edit);
            buttons.add(delete);
            row.add(label, BorderLayout.CENTER);
            row.add(buttons, BorderLayout.SOUTH);
            notesPanel.add(alignLeft(row));
        }
        notesPanel.revalidate();
        notesPanel.repaint();
    }

    /**
     * Replaces the row's own contents with an inline editor. The first parsed line's display text
     * is shown as a read-only prefix with a colon, and the field holds its note text, or the whole
     * stored string when parsing yields no lines. Only the field text is passed to editNote.
     */
    private void showNoteEditor(JPanel row, int index, String stored) {
        row.removeAll();
        row.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 1));
        List<TagCodec.NoteLine> decoded = TagCodec.parseNoteLines(stored);
        String prefix = decoded.isEmpty() ? "" : decoded.get(0).displayText() + ":";
        JTextField words = new JTextField(
                decoded.isEmpty() ? stored : decoded.get(0).note, 24);
        words.setName("pipper.hud.quickTags.editWords");
        words.setFont(words.getFont().deriveFont((float) fontSize));
        ((AbstractDocument) words.getDocument())
                .setDocumentFilter(new LengthLimitFilter());
        JLabel prefixLabel = new JLabel(prefix);
        prefixLabel.setText(TagCodec.fallbackMinus(prefix, prefixLabel.getFont()));
        prefixLabel.setForeground(headerColor);
        JButton save = createButton("Save");
        JButton cancel = createButton("Cancel");
        // Save, Enter and Cancel all force a note rebuild. Only that rebuild replaces this editor
        // row with a normal row, even when the host data did not change.
        Runnable close = () -> {
            notesKey = "";
            refresh();
        };
        save.addActionListener(e -> {
            host.editNote(index, words.getText());
            close.run();
        });
        words.addActionListener(e -> {
            host.editNote(index, words.getText());
            close.run();
        });
        cancel.addActionListener(e -> close.run());
        row.add(prefixLabel);
        row.add(words);
        row.add(save);
        row.add(cancel);
        row.revalidate();
        row.repaint();
    }

    private void submitNote() {
        String text = noteField.getText();
        // Empty or whitespace-only text is ignored. Other text is passed to the host untrimmed.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        host.addNote(text);
        // Clearing the field also sends an empty draft to the host through the document listener,
        // because updating is false here.
        noteField.setText("");
        notesKey = "";
        refresh();
    }

    private void onNoteEdited() {
        if (updating) {
            return;
        }
        host.updateDraft(noteField.getText());
    }

    private JLabel createSectionLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(headerColor);
        label.setFont(label.getFont().deriveFont(Font.BOLD, fontSize));
        label.setAlignmentX(LEFT_ALIGNMENT);
        label.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        HtmlLabels.autoFit(label, 260);
        return label;
    }

    private JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        // One point smaller than the body font but never below 12. For example, 16 gives 15, and
        // 12 stays 12.
        button.setFont(button.getFont().deriveFont(Font.PLAIN, Math.max(12, fontSize - 1)));
        return button;
    }

    /**
     * Returns the same component so it can be aligned inline inside add(). The vertical BoxLayouts
     * use alignmentX to left-align rows.
     */
    private static <T extends JComponent> T alignLeft(T component) {
        component.setAlignmentX(LEFT_ALIGNMENT);
        return component;
    }

    // Turns line breaks into spaces and keeps the document at no more than 500 characters.
    static final class LengthLimitFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass bypass, int offset, String text, AttributeSet attrs)
                throws BadLocationException {
            // Inserts go through replace with length 0, so both paths apply the same newline and
            // length rules.
            replace(bypass, offset, 0, text, attrs);
        }

        @Override
        public void replace(FilterBypass bypass, int offset, int length,
                            String text, AttributeSet attrs)
                throws BadLocationException {
            // A CRLF pair becomes two spaces.
            String sanitized = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ');
            // The characters being replaced do not count against the limit. For example, with 498
            // characters and a 3-character selection, room is 500 − 495 = 5, so an 8-character
            // paste keeps its first 5.
            int room = 500 - (bypass.getDocument().getLength() - length);
            if (room <= 0) {
                // With no room, the replaced range is still removed, but nothing is inserted.
                sanitized = "";
            } else if (sanitized.length() > room) {
                sanitized = sanitized.substring(0, room);
            }
            super.replace(bypass, offset, length, sanitized, attrs);
        }
    }
}
