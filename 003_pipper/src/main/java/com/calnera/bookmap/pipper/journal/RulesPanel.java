/*
 * Edits a list of one-line rules as a stack of rows, kept in the same order in the rows list and
 * in rowsPanel, and exchanges them with callers as newline-joined text through getText2 and
 * setText. Each row's document filter caps the combined text at MAX_LENGTH characters and turns
 * typed or pasted line breaks into new rows below the edited one. Every change to the list ends in
 * refreshRows, which renumbers labels, component names and accessible names and updates which
 * buttons are enabled. Pressing a row's drag handle sets the shared drag fields that rowsPanel's
 * painting reads, and a setText that arrives mid-drag is held in pendingText until release or
 * removal.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.ui.TextUndoSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A "My Trading Rules" editor: a vertical stack of single-line rule boxes, each with a drag handle for reordering
 * and Up/Down/remove buttons. The rules are read and written as newline-delimited text.
 *
 * <p>{@code onFocusLost} runs when keyboard focus leaves the panel entirely.</p>
 */
public final class RulesPanel extends JPanel {
    /**
     * Limit on the length of getText2, so the newline between each pair of rules counts toward it.
     */
    static final int MAX_LENGTH = 6084;
    private final WidgetFactory owner;
    private final Runnable onFocusLost;

    private final JPanel rowsPanel;
    private final JButton addButton;
    /**
     * Parallel to rowsPanel's children: index i here is child i there, which is why every insert,
     * remove and move updates both.
     */
    private final List<RuleRow> rows = new ArrayList<>();
    private boolean dragging;
    /** Set while the whole list is rebuilt, so the document filter passes text through unchanged. */
    private boolean suppressFilter;
    /** Text passed to setText during a drag, applied once the drag ends. */
    private String pendingText;
    /**
     * Index of the row whose handle was pressed, or -1 when no drag is in progress.
     */
    private int dragFrom = -1;
    /**
     * Slot the dragged row would land in, from 0 to rows.size(), or -1 before the mouse has moved.
     */
    private int dropIndex = -1;

    /** Runs onFocusLost when focus moves to a component outside this panel. */
    private final FocusAdapter focusLostListener = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent event) {
            Component next = event.getOppositeComponent();
            // A null opposite component means focus went outside the window, which also counts as
            // leaving the panel.
            if (next == null || !SwingUtilities.isDescendingFrom(next, RulesPanel.this)) onFocusLost.run();
        }
    };

    RulesPanel(WidgetFactory owner, Runnable onFocusLost) {
        this.owner = owner;
        // A null callback is replaced by a no-op so the focus listener can call it without a
        // check.
        this.onFocusLost = onFocusLost == null ? () -> { } : onFocusLost;
        setName("dayJournalRules");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);
        getAccessibleContext().setAccessibleName("My Trading Rules");

        rowsPanel = new JPanel() {
            @Override
            protected void paintChildren(Graphics graphics) {
                super.paintChildren(graphics);
                // The drop marker is a 2-pixel line at the top edge of row dropIndex, or at the
                // bottom edge of the panel when dropIndex equals the row count.
                if (dragging && dropIndex >= 0) {
                    int y = dropIndex < rows.size() ? rows.get(dropIndex).rowPanel.getY() : getHeight() - 1;
                    graphics.setColor(owner.theme.accentColor(Theme.Accent.GOLD));
                    graphics.fillRect(0, Math.max(0, y - 1), getWidth(), 2);
                }
            }
        };
        rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
        rowsPanel.setOpaque(false);
        rowsPanel.setName("dayJournalRulesRows");
        rowsPanel.setAlignmentX(LEFT_ALIGNMENT);
        add(WidgetFactory.removeMaxSize(rowsPanel));

        JPanel addRow = owner.createFlowPanel("dayJournalRulesAddRow");
        addButton = owner.createButton("dayJournalRulesAdd", "Add rule", null, this::addEmptyRule);
        addButton.addFocusListener(focusLostListener);
        addRow.add(addButton);
        add(WidgetFactory.removeMaxSize(addRow));
        // Run once with no rows so the Add button's enabled state is set from the start.
        refreshRows();
    }

    /** The rules, one per line in on-screen order. */
    public String getText2() {
        StringBuilder text = new StringBuilder();
        // Zero rows give an empty string; rows "a" and "" give "a\n".
        for (int i = 0; i < rows.size(); i++) text.append(i == 0 ? "" : "\n").append(rows.get(i).textArea.getText());
        return text.toString();
    }

    /** Replace the whole list from newline-delimited text with the limit filter suppressed, then refresh every label
     *  and enabled state. A call during a drag is deferred until the drag ends. */
    public void setText(String text) {
        if (dragging) {
            // A null is stored as an empty string so that pendingText being non-null alone marks a
            // deferred call.
            pendingText = text == null ? "" : text;
            return;
        }
        // Suppression lets the new rows' initial text bypass the length limit; it is reset in
        // finally so an exception cannot leave the filter off.
        suppressFilter = true;
        try {
            rows.clear();
            rowsPanel.removeAll();
            String normalized = text == null ? "" : text;
            // An empty text yields no rows at all rather than one empty row.
            if (!normalized.isEmpty()) {
                // The -1 limit keeps trailing empty pieces, so "a\n" gives two rows, "a" and "".
                for (String part : normalized.split("\r?\n", -1)) addRule(rows.size(), part);
            }
        } finally {
            suppressFilter = false;
        }
        refreshRows();
    }

    /** Insert text at the focused rule's selection, or into the last rule, or into a new first rule when the list
     *  is empty. */
    public void appendText(String text) {
        RuleRow target = focusedRow();
        // With no focused rule the text goes to the last rule.
        if (target == null) target = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        if (target == null) {
            addRule(0, "");
            // Refreshing before the insert gives the new row its index-based names before its
            // filter runs.
            refreshRows();
            target = rows.get(0);
        }
        // The insert passes through the row's filter, so it is truncated at the limit and any line
        // breaks in it create new rows.
        target.textArea.replaceSelection(text);
    }

    public int getRuleCount() {
        return rows.size();
    }

    public JTextArea getRuleBox(int index) {
        return rows.get(index).textArea;
    }

    /** Whether the keyboard focus owner is anywhere inside this panel. */
    public boolean isFocusInside() {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return focused != null && SwingUtilities.isDescendingFrom(focused, this);
    }

    /** Move one rule to another on-screen slot. */
    public void moveRule(int fromIndex, int toIndex) {
        // Out-of-range or equal indexes are ignored by reorderRows.
        reorderRows(fromIndex, toIndex);
    }

    private void addRule(int index, String initialText) {
        // The row's filter is installed before its initial text is set, so that text is subject to
        // the limit unless suppressFilter is on.
        RuleRow row = new RuleRow(initialText);
        rows.add(index, row);
        rowsPanel.add(WidgetFactory.removeMaxSize(row.rowPanel), index);
    }

    private void addEmptyRule() {
        // At twenty rows the request is dropped silently; refreshRows also disables the Add button
        // at that count.
        if (rows.size() >= 20) return;
        addRule(rows.size(), "");
        refreshRows();
        // Focus is requested after the pending events run, once the new row is in the component
        // tree.
        SwingUtilities.invokeLater(rows.get(rows.size() - 1).textArea::requestFocusInWindow);
    }

    private void removeRow(int index) {
        // A row no longer in the list yields -1 from indexOfRow and is ignored here.
        if (index < 0 || index >= rows.size()) return;
        rows.remove(index);
        rowsPanel.remove(index);
        refreshRows();
    }

    private void reorderRows(int from, int to) {
        // Up on the first row asks for index -1 and Down on the last asks for rows.size(); both
        // fall out here.
        if (from < 0 || from >= rows.size() || to < 0 || to >= rows.size() || from == to) return;
        RuleRow moving = rows.remove(from);
        rows.add(to, moving);
        // The panel child is moved by reference, so its position matches the list after the move.
        rowsPanel.remove(moving.rowPanel);
        rowsPanel.add(moving.rowPanel, to);
        refreshRows();
    }

    /** Current position of a row, looked up at click time rather than captured when the row was built. */
    private int indexOfRow(RuleRow row) {
        // Indexes shift after any add, remove or move, so a value captured when the row was built
        // would go stale.
        return rows.indexOf(row);
    }

    private RuleRow focusedRow() {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        for (RuleRow row : rows) if (row.textArea == focused) return row;
        return null;
    }

    private void refreshRows() {
        int count = rows.size();
        for (int index = 0; index < count; index++) {
            RuleRow row = rows.get(index);
            int position = index + 1;
            // Names and labels carry the current index, so they are rewritten for every row after
            // each change.
            row.rowPanel.setName("dayJournalRulesRow:" + index);
            row.numberLabel.setName("dayJournalRulesNumber:" + index);
            row.numberLabel.setText(position + ".");
            row.textArea.setName("dayJournalRulesBox:" + index);
            row.textArea.getAccessibleContext().setAccessibleName(JournalText.describeRulePosition(position, count));
            configureButton(row.upButton, "dayJournalRulesUp:" + index, JournalText.describeMoveRuleUp(position));
            configureButton(row.downButton, "dayJournalRulesDown:" + index, JournalText.describeMoveRuleDown(position));
            configureButton(row.removeButton, "dayJournalRulesRemove:" + index, JournalText.describeRemoveRule(position));
            row.handle.setName("dayJournalRulesDrag:" + index);
            row.handle.getAccessibleContext().setAccessibleName(JournalText.describeDragRule(position));
            // Up is enabled on all rows but the first and Down on all but the last; with one row
            // both are off.
            row.upButton.setEnabled(index > 0);
            row.downButton.setEnabled(index < count - 1);
        }
        addButton.setEnabled(count < 20);
        revalidate();
        repaint();
    }

    private static void configureButton(JButton button, String name, String accessibility) {
        button.setName(name);
        button.getAccessibleContext().setAccessibleName(accessibility);
    }

    private int textLength() {
        return getText2().length();
    }

    private void installLimitFilter(JTextArea area) {
        ((AbstractDocument) area.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass filter, int offset, String text, AttributeSet attrs)
                    throws BadLocationException {
                replace(filter, offset, 0, text, attrs);
            }

            @Override
            public void replace(FilterBypass filter, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                String value = text == null ? "" : text;
                if (!suppressFilter) {
                    // Space left is the limit minus the total text with the replaced range taken
                    // out, e.g. total 6080 replacing 2 selected characters with 10 leaves 6084 -
                    // 6078 = 6, so only 6 characters are inserted and a warning is sent.
                    int allowed = MAX_LENGTH - (textLength() - length);
                    if (value.length() > Math.max(0, allowed)) {
                        value = value.substring(0, Math.max(0, allowed));
                        owner.warningSink.accept("The rules box is full; the rest of that text was not added.");
                    }
                }
                // The length check runs first, so only the kept part of the text is split into
                // rules.
                if (!suppressFilter && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
                    // Typed or pasted line breaks split the text into new rules below this one.
                    String existing = filter.getDocument().getText(0, filter.getDocument().getLength());
                    String prefix = existing.substring(0, offset);
                    String suffix = existing.substring(Math.min(existing.length(), offset + length));
                    // The pattern splits on CRLF, LF or a lone CR, and -1 keeps a trailing empty
                    // piece, so "a\n" gives "a" and "".
                    List<String> lines = new ArrayList<>(Arrays.asList(value.split("\r?\n|\r", -1)));
                    // The whole document is rewritten as the text before the caret plus the first
                    // line; the text after the edited range moves to the last new rule.
                    super.replace(filter, 0, filter.getDocument().getLength(), prefix + lines.get(0), attrs);
                    RuleRow source = null;
                    for (RuleRow row : rows) if (row.textArea == area) source = row;
                    // The source row is found by comparing text areas; if none matches, new rules
                    // go after the last row.
                    int sourceIndex = source == null ? rows.size() - 1 : indexOfRow(source);
                    for (int split = 1; split < lines.size(); split++) {
                        // For "x\ny" typed into "ab|cd", this row becomes "abx" and a new row
                        // "ycd" is inserted right below it.
                        addRule(sourceIndex + split, lines.get(split) + (split == lines.size() - 1 ? suffix : ""));
                    }
                    refreshRows();
                    // The caret goes into the last new rule, placed at the end of the inserted
                    // line and before the carried-over suffix.
                    JTextArea target = rows.get(Math.min(rows.size() - 1, sourceIndex + lines.size() - 1)).textArea;
                    int caret = lines.get(lines.size() - 1).length();
                    SwingUtilities.invokeLater(() -> {
                        target.requestFocusInWindow();
                        target.setCaretPosition(Math.min(caret, target.getDocument().getLength()));
                    });
                    return;
                }
                super.replace(filter, offset, length, value, attrs);
            }
        });
    }

    private int indexOfComponent(Component component) {
        // Maps a pressed handle to its row's current index, or -1 if that row is no longer in the
        // list.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).handle == component) return i;
        return -1;
    }

    private int rowAtY(int y) {
        for (int i = 0; i < rows.size(); i++) {
            JPanel row = rows.get(i).rowPanel;
            // A point above a row's vertical midpoint drops before that row; below the last
            // midpoint it drops at the end.
            if (y < row.getY() + row.getHeight() / 2) return i;
        }
        return rows.size();
    }

    @Override
    public void removeNotify() {
        // Drag state is cleared because a release may never arrive once the panel leaves the
        // hierarchy.
        dragging = false;
        dragFrom = -1;
        dropIndex = -1;
        if (pendingText != null) {
            String deferred = pendingText;
            pendingText = null;
            // dragging is already false, so this setText applies at once instead of being deferred
            // again.
            setText(deferred);
        }
        super.removeNotify();
    }

    /** One rule line: its editable single-line box, position label, drag handle, and per-rule controls. */
    private final class RuleRow {
        final JPanel rowPanel;
        final JLabel numberLabel;
        final JTextArea textArea;
        final JButton upButton;
        final JButton downButton;
        final JButton removeButton;
        final JComponent handle;

        RuleRow(String initialText) {
            // Gap scaled by the owner's base size, as are the other spacings built here.
            rowPanel = new JPanel(new BorderLayout(Theme.zoomedSize(6, owner.baseSize), 0));
            rowPanel.setOpaque(false);
            rowPanel.setAlignmentX(LEFT_ALIGNMENT);

            JPanel leading = new JPanel(new FlowLayout(FlowLayout.LEFT, Theme.zoomedSize(3, owner.baseSize), 0));
            leading.setOpaque(false);
            handle = new DragHandle();
            numberLabel = new JLabel();
            numberLabel.setFont(owner.bodyFont);
            numberLabel.setForeground(owner.theme.labelText);
            leading.add(handle);
            leading.add(numberLabel);

            textArea = owner.createEditArea("dayJournalRulesBox", "", 1, null);
            textArea.setToolTipText(owner.host.getTextFor("One rule per line. Each change is saved as a new version."));
            installLimitFilter(textArea);
            // The initial text is set inside TextUndoSupport.runSilently.
            TextUndoSupport.runSilently(textArea, () -> textArea.setText(initialText));

            JPanel controls = owner.createFlowPanel("dayJournalRulesControls");
            upButton = owner.createButton("dayJournalRulesUp", "Up", null,
                    () -> reorderRows(indexOfRow(this), indexOfRow(this) - 1));
            downButton = owner.createButton("dayJournalRulesDown", "Down", null,
                    () -> reorderRows(indexOfRow(this), indexOfRow(this) + 1));
            removeButton = owner.createButton("dayJournalRulesRemove", "x", null,
                    () -> removeRow(indexOfRow(this)));
            controls.add(upButton);
            controls.add(downButton);
            controls.add(removeButton);

            JPanel body = owner.createPanel("dayJournalRulesBody");
            body.add(WidgetFactory.removeMaxSize(textArea));
            body.add(WidgetFactory.removeMaxSize(controls));
            rowPanel.add(leading, BorderLayout.WEST);
            rowPanel.add(body, BorderLayout.CENTER);

            // Every focusable part of the row reports focus loss, so leaving the panel is noticed
            // whichever part had focus.
            for (Component component : new Component[]{textArea, upButton, downButton, removeButton, handle}) {
                component.addFocusListener(focusLostListener);
            }
        }
    }

    /** The drag handle: three bars, a move cursor, and the drag-and-drop gesture that reorders rules. A drop marker
     *  is painted while dragging; releasing moves the dragged rule to the marked slot. */
    private final class DragHandle extends JPanel {
        DragHandle() {
            setOpaque(false);
            // Not focusable, so pressing the handle does not take focus from the rule being
            // edited.
            setFocusable(false);
            putClientProperty("dayJournalNeutralClick", Boolean.TRUE);
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            MouseAdapter drag = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) return;
                    // An unknown handle gives -1 and leaves dragging false, so the later drag and
                    // release events do nothing.
                    dragFrom = indexOfComponent(DragHandle.this);
                    dragging = dragFrom >= 0;
                    dropIndex = -1;
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    if (!dragging) return;
                    Point rowsPoint = SwingUtilities.convertPoint(DragHandle.this, event.getPoint(), rowsPanel);
                    dropIndex = rowAtY(rowsPoint.y);
                    // Only the rows panel is repainted, since its paintChildren draws the marker.
                    rowsPanel.repaint();
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    if (!dragging) return;
                    int fromIndex = dragFrom;
                    // Values are copied before the shared fields are reset so the move below uses
                    // the drag's own indexes.
                    int requestedIndex = dropIndex;
                    dragging = false;
                    dragFrom = -1;
                    dropIndex = -1;
                    // Whether the drop moved the rule; a deferred setText is applied only when it did not.
                    boolean ruleDropped = requestedIndex >= 0
                            && (requestedIndex > fromIndex ? requestedIndex - 1 : requestedIndex) != fromIndex;
                    if (requestedIndex >= 0) {
                        // Removing the row first shifts later slots up by one: from 1 to slot 3
                        // moves it to index 2, while slot 2 maps back to 1 and changes nothing.
                        int toIndex = requestedIndex > fromIndex ? requestedIndex - 1 : requestedIndex;
                        reorderRows(fromIndex, toIndex);
                    }
                    // Repaint clears the drop marker now that dropIndex is -1.
                    rowsPanel.repaint();
                    if (pendingText != null) {
                        String deferred = pendingText;
                        pendingText = null;
                        // When the drop moved a rule the deferred text is dropped, leaving the
                        // reordered list in place.
                        if (!ruleDropped) setText(deferred);
                    }
                }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        @Override
        public Dimension getPreferredSize() {
            // Height is the body font height with a floor of 12; width is two thirds of it with a
            // floor of 10, e.g. font height 18 gives 12 by 18.
            int size = Math.max(12, getFontMetrics(owner.bodyFont).getHeight());
            return new Dimension(Math.max(10, size * 2 / 3), size);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawing on a copy keeps the antialiasing hint and color from leaking into the
            // caller's Graphics.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(owner.theme.thumb);
                int width = getWidth();
                int height = getHeight();
                int dot = Math.max(1, height / 12);
                int step = Math.max(2, height / 5);
                // Three bars are spaced step apart around the middle, e.g. height 18 gives
                // thickness 1, step 3 and bars at y 6, 9 and 12.
                int start = height / 2 - step;
                for (int i = 0; i < 3; i++) {
                    g.fillRect(1, start + i * step - dot / 2, Math.max(2, width - 2), dot);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
