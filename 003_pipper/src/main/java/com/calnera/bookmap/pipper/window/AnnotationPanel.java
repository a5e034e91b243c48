package com.calnera.bookmap.pipper.window;

import com.calnera.bookmap.pipper.markup2.CalloutMenu;
import com.calnera.bookmap.pipper.markup2.CustomMarkups;
import com.calnera.bookmap.pipper.markup2.MarkerVisibility;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * "My Annotations": lists the annotations on the current trade, each with its display-mode
 * buttons, and offers actions on the selected one.
 *
 * <p>State is reconciled by ID, not rebuilt wholesale: only a changed set of annotations
 * rebuilds rows, and other refreshes just update text and style, so mouse listeners and the
 * selection survive a refresh.
 *
 * <p>The list's scroll pane carries a maximum height, so a long list scrolls.
 *
 * <p>Everything it needs from its surroundings comes from {@link Host}.
 */
public final class AnnotationPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Maximum height of the annotation list's scroll pane. */
    private static final int LIST_MAX_HEIGHT = 260;

    /** Shown instead of the list when there are no annotations. */
    private static final String EMPTY_TEXT =
        "Nothing is marked up yet. Auto Trade Markup and My Annotations appear here when a trade is marked up.";

    /** Tooltip of the delete button for rows that are not custom callouts. */
    static final String DELETE_REVIEW_HINT =
        "Remove the Management, Reason and note YOU recorded on this annotation. The recorded facts underneath are not touched and cannot be deleted from here.";

    /** The row label: a custom callout's title gets a "Your callout: " prefix. */
    static String labelFor(MarkerVisibility.MarkerRow row) {
        // Used both when a row is built and on each update, so the prefix follows the row's
        // current type.
        return CustomMarkups.isCustomType(row.type) ? "Your callout: " + row.title : row.title;
    }

    /** Everything the panel needs from its surroundings. */
    public interface Host {
        /** The annotation rows to list, in order. */
        List<MarkerVisibility.MarkerRow> getAnnotations();

        /** Highlight an annotation on the chart. */
        void highlight(String annotationId);

        /** Reset one annotation to its original position. */
        void resetPosition(String annotationId);

        /** Delete the annotation's review, or the custom callout itself. */
        void deleteReview(String annotationId);

        /** Add a note box to the trade. */
        void addNote();

        /** Add a custom callout to the trade. */
        void addCallout();

        /** Whether the custom callout button is enabled. */
        boolean canAddCallout();

        /** Localize a label for display; used for tooltips and the note line. */
        String localize(String label);

        /** Whether the panel is shown at all. */
        boolean isAnnotationsVisible();

        /** Whether the trade note button is enabled. */
        default boolean canAddNote() { return true; }

        /** Set one annotation's display mode. */
        void setDisplay(String annotationId, MarkerVisibility.Visibility visibility);
    }

    private final Host host;

    private final Color background;
    private final Color textColor;
    private final Color mutedColor;
    private final Color activeColor;
    private final Color hoverColor;
    private final Color noteColor;
    private final JLabel countLabel;
    private final JLabel noteLabel;
    private final JLabel emptyLabel;
    private final JPanel listPanel;
    private final JScrollPane scrollPane;

    private final JButton highlightButton;
    private final JButton resetButton;
    /** Deletes the selected row's review, or the row itself for a custom callout. See {@link #updateButtons}. */
    private final JButton deleteButton;
    private final JButton noteButton;
    private final JButton calloutButton;

    private final List<AnnotationRow> rows = new ArrayList<>();
    /** Identities of the rows last rebuilt: a refresh that doesn't change them keeps every row. */
    private List<String> shownIds = Collections.emptyList();
    private String selectedId;
    /** The row behind the selection, cached once per refresh by {@link #updateButtons}. */
    private MarkerVisibility.MarkerRow selected;
    private int fontSize;
    /** Natural height of the full list, captured on rebuild. */
    private int listHeight = 1;

    public AnnotationPanel(Host host, Color background, Color textColor, Color mutedColor,
                           Color noteColor, int initialFontSize) {
        super(new GridBagLayout());
        this.host = host;
        this.background = background;
        this.textColor = textColor;
        this.mutedColor = mutedColor;
        this.noteColor = noteColor;
        // Both tints lie between the background and text colours, active 26% of the way and hover
        // 12%. On a black background with white text they are (66, 66, 66) and (31, 31, 31).
        // getDisplayMode reads the active mode back by comparing against activeColor.
        this.activeColor = blend(background, textColor, 0.26f);
        this.hoverColor = blend(background, textColor, 0.12f);
        this.fontSize = initialFontSize;

        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(2, 16, 4, 18));

        this.countLabel = new JLabel("Annotations (0)");
        countLabel.setForeground(mutedColor);
        // The accessible name mirrors the text, and refresh updates both together.
        countLabel.getAccessibleContext().setAccessibleName(countLabel.getText());

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(background);
        header.add(countLabel);

        this.listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBackground(background);
        this.scrollPane = new JScrollPane(listPanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(background);
        scrollPane.setBackground(background);
        // Keep the scroll pane and its scrollbar out of the focus cycle.
        scrollPane.setFocusable(false);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        this.emptyLabel = new JLabel(EMPTY_TEXT);
        emptyLabel.setForeground(mutedColor);
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
        emptyLabel.setVisible(false);

        JPanel listBlock = new JPanel(new BorderLayout());
        listBlock.setBackground(background);
        listBlock.add(emptyLabel, BorderLayout.NORTH);
        listBlock.add(scrollPane, BorderLayout.CENTER);

        JPanel commands = new JPanel(new WrapLayout(6, 2));
        commands.setBackground(background);
        this.highlightButton = createButton(commands, "Highlight on chart",
            "Ring this one on the chart so you can find it, and say where it is. Bookmap gives an add-on no way to "
                + "move the chart, so Pipper tells you which way to scroll rather than pretending to scroll for you.");
        this.resetButton = createButton(commands, "Reset its position",
            "Put THIS annotation back where it started. Every other box you have placed on this trade stays exactly where you put it.");
        // Label and tooltip follow the selected row, see updateButtons.
        this.deleteButton = createButton(commands, "Delete its review", DELETE_REVIEW_HINT);
        this.noteButton = createButton(commands, "Trade note\u2026",
            "Add a free-form note box to this trade. You can move it or hide it, and it is kept in the screenshot.");
        this.calloutButton = createButton(commands, "Custom callout\u2026",
            "Add your own callout to this trade, in the trade's style. It has no step number because it is "
                + "your note, not a recorded event. It can float beside the trade or point at the exact spot "
                + "you mean, and it is kept in the screenshot.");

        this.noteLabel = new JLabel("");
        noteLabel.setForeground(noteColor);

        JPanel noteBlock = new JPanel(new BorderLayout());
        noteBlock.setBackground(background);
        noteBlock.add(commands, BorderLayout.NORTH);
        noteBlock.add(noteLabel, BorderLayout.SOUTH);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        // Rows 0 to 2 have no vertical weight, so any extra height goes only to the filler in row
        // 3.
        add(header, constraints);
        constraints.gridy = 1;
        add(listBlock, constraints);
        constraints.gridy = 2;
        add(noteBlock, constraints);
        // Absorb any slack so the blocks stay anchored to the top.
        JPanel filler = new JPanel();
        // With a zero preferred and minimum size, the filler adds nothing to the panel's preferred
        // height.
        filler.setBackground(background);
        filler.setMinimumSize(new Dimension(0, 0));
        filler.setPreferredSize(new Dimension(0, 0));
        constraints.gridy = 3;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        add(filler, constraints);

        highlightButton.addActionListener(event -> {
            // Does nothing without a selection, even if the button happens to be enabled.
            if (selectedId != null) host.highlight(selectedId);
        });
        resetButton.addActionListener(event -> {
            if (selectedId != null) host.resetPosition(selectedId);
        });
        deleteButton.addActionListener(event -> {
            if (selectedId == null) return;
            // A custom callout is deleted only after the user confirms.
            MarkerVisibility.MarkerRow row = this.selected;
            // Uses the row cached by the last refresh. Only a custom callout asks first, and a
            // refusal leaves everything unchanged.
            if (row != null && CustomMarkups.isCustomType(row.type)
                    && !CalloutMenu.confirmDelete(this, row.title)) {
                return;
            }
            host.deleteReview(selectedId);
        });
        noteButton.addActionListener(event -> host.addNote());
        calloutButton.addActionListener(event -> host.addCallout());

        // Called last because it styles the command buttons created above; no rows exist yet.
        setFontSize(initialFontSize);
    }

    /**
     * Bring the panel in line with the host: its visibility, the rows, the selection and the
     * button state. Only a changed set of annotations rebuilds rows.
     */
    public void refresh() {
        // A hidden panel drops its rows, shown IDs and selection. The next visible refresh that
        // has annotations therefore rebuilds every row.
        boolean enabled = host.isAnnotationsVisible();
        if (isVisible() != enabled) setVisible(enabled);
        if (!enabled) {
            rows.clear();
            listPanel.removeAll();
            shownIds = Collections.emptyList();
            selectedId = null;
            // Clear the trade note line too.
            setNote("");
            return;
        }
        List<MarkerVisibility.MarkerRow> source = host.getAnnotations();
        // A null list from the host is treated as empty.
        if (source == null) source = Collections.emptyList();

        String countText = "Annotations (" + source.size() + ")";
        countLabel.setText(countText);
        countLabel.getAccessibleContext().setAccessibleName(countText);

        boolean hasAnnotations = !source.isEmpty();
        // The empty text and the scroll pane show in turn, and each one is toggled only when it is
        // in the wrong state.
        if (emptyLabel.isVisible() == hasAnnotations) emptyLabel.setVisible(!hasAnnotations);
        if (scrollPane.isVisible() != hasAnnotations) scrollPane.setVisible(hasAnnotations);

        // Rebuild rows only when the set of annotations changed. Other refreshes update labels
        // and state instead, so mouse listeners and the selection survive.
        List<String> ids = new ArrayList<>(source.size());
        // Order counts, so the same annotations in a new order also rebuild the rows. An empty
        // source equals the empty list left after hiding, so it rebuilds nothing.
        for (int i = 0; i < source.size(); i++) ids.add(source.get(i).key);
        if (!ids.equals(shownIds)) {
            rebuildRows(source);
            shownIds = ids;
            // A new set of rows clears the trade note line.
            setNote("");
        }

        // A selection pointing at a vanished row points at nothing.
        if (selectedId != null && !ids.contains(selectedId)) selectedId = null;
        // Rows follow the source index by index. Once the IDs match, both have the same length,
        // and the double bound only keeps the loop in range.
        for (int i = 0; i < rows.size() && i < source.size(); i++) {
            rows.get(i).update(source.get(i));
        }

        // Runs last, after a stale selection is dropped, so the cached selected row and the button
        // state agree with it.
        updateButtons(source);
    }

    private void rebuildRows(List<MarkerVisibility.MarkerRow> source) {
        rows.clear();
        listPanel.removeAll();
        for (int i = 0; i < source.size(); i++) {
            AnnotationRow row = new AnnotationRow(source.get(i));
            rows.add(row);
            listPanel.add(row);
        }
        listPanel.revalidate();
        // Apply the current fonts to the new rows.
        setFontSize(fontSize);
        // Measured after the fonts are applied, so the natural height is that of the current font.
        // Twelve rows of 30 px give a listHeight of 360; the scroll pane asks for 260 and scrolls
        // the other 100.
        Dimension listed = listPanel.getPreferredSize();
        // At least 1, even for an empty list.
        listHeight = Math.max(1, listed.height);
        // Cap the list's visible height; the scroll pane scrolls the rest.
        scrollPane.setPreferredSize(new Dimension(listed.width, Math.min(listHeight, LIST_MAX_HEIGHT)));
    }

    /**
     * Fit the list's visible height so the whole panel needs no more than {@code
     * availableHeight}: the list's natural height, capped at the maximum list height and at what
     * is left beside the rest of the panel. The scroll pane scrolls whatever does not fit.
     */
    public void fitListHeight(int availableHeight) {
        int scrollHeight = Math.max(1, scrollPane.getPreferredSize().height);
        // otherHeight is everything in the panel except the list's viewport. A panel preferring
        // 400 around a 260 scroll pane, with 300 available, gives other 140 and a list of min(260,
        // 160) = 160. Passing Integer.MAX_VALUE cannot overflow, because otherHeight is never
        // negative.
        int otherHeight = Math.max(0, getPreferredSize().height - scrollHeight);
        int showable = Math.min(Math.min(listHeight, LIST_MAX_HEIGHT),
                Math.max(1, availableHeight - otherHeight));
        Dimension pref = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(pref.width, showable));
        revalidate();
    }

    private void updateButtons(List<MarkerVisibility.MarkerRow> items) {
        MarkerVisibility.MarkerRow match = null;
        // Looked up by key; if keys repeat, the first matching row wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key.equals(selectedId)) {
                match = items.get(i);
                break;
            }
        }
        selected = match;

        highlightButton.setEnabled(match != null);
        resetButton.setEnabled(match != null && match.measured);
        deleteButton.setEnabled(match != null && match.hasNotes);

        // One button, two meanings: a custom callout is deleted outright, any other row only
        // loses its review. Label and tooltip say which.
        boolean isCallout = match != null && CustomMarkups.isCustomType(match.type);
        // The tooltip goes through localize again on every pass.
        deleteButton.setText(isCallout ? "Delete callout" : "Delete its review");
        deleteButton.setToolTipText(host.localize(isCallout
            ? "Delete your callout from this trade. Pipper asks first." : DELETE_REVIEW_HINT));

        noteButton.setEnabled(host.canAddNote());
        calloutButton.setEnabled(host.canAddCallout());
    }

    /** Set the trade note line, or clear it. */
    public void setNote(String text) {
        // null and whitespace-only text clear the line; only non-empty text is passed to localize.
        String note = text == null ? "" : text.trim();
        noteLabel.setText(note.isEmpty() ? "" : host.localize(note));
    }

    /** The trade note as shown, with any markup stripped. */
    public String getNote() {
        String rendered = noteLabel.getText();
        // Tags become spaces and runs of whitespace collapse, so "<html>Stop<br>moved</html>"
        // reads back as "Stop moved".
        return rendered == null || rendered.isEmpty()
            ? "" : rendered.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** Apply Pipper's font setting to every text element and scale the rows to match. */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        Font base = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
        // The small font is two points smaller but never below 9: size 10 gives 9, and size 14
        // gives 12.
        Font small = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, fontSize - 2));

        countLabel.setFont(base.deriveFont(Font.BOLD));
        noteLabel.setFont(small);
        emptyLabel.setFont(small);

        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).applyFonts(base, small);
        }
        styleButton(highlightButton, small);
        styleButton(resetButton, small);
        styleButton(deleteButton, small);
        styleButton(noteButton, small);
        styleButton(calloutButton, small);
        revalidate();
    }

    private static void styleButton(AbstractButton button, Font base) {
        button.setFont(base);
        // Widen the button so its label fits in the new font.
        FontMetrics fm = button.getFontMetrics(base);
        Insets in = button.getInsets();
        int pad = in == null ? 0 : in.left + in.right;
        // The width is the text width plus the side insets plus 10 px, and never drops below the
        // preferred width in the new font, whose height is kept.
        int needed = fm.stringWidth(button.getText()) + pad + 10;
        button.setPreferredSize(null);
        Dimension pref = button.getPreferredSize();
        button.setPreferredSize(new Dimension(Math.max(needed, pref.width), pref.height));
        button.setMinimumSize(new Dimension(Math.max(needed, pref.width), pref.height));
    }

    private JButton createButton(JPanel parent, String label, String tip) {
        JButton button = new JButton(label);
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setToolTipText(host.localize(tip));
        // Every command button starts disabled, and updateButtons enables it on refresh.
        button.setEnabled(false);
        parent.add(button);
        return button;
    }

    private static Color blend(Color from, Color to, float fraction) {
        // Each channel moves the given fraction from one colour toward the other and is rounded.
        // The result is opaque.
        return new Color(
            Math.round(from.getRed() + (to.getRed() - from.getRed()) * fraction),
            Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * fraction),
            Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * fraction));
    }

    // -- accessors ---------------------------------------------------------------------------

    /** Annotation IDs shown, in order. An unmodifiable snapshot. */
    public List<String> getShownIds() {
        // This is a copy, so a later rebuild does not change a list that was already handed out.
        return Collections.unmodifiableList(new ArrayList<>(shownIds));
    }

    /**
     * The number of display-mode buttons on one annotation's row: {@code 3} with a Dot button,
     * {@code 2} without, {@code 0} if no such row.
     */
    public int getRowState(String annotationId) {
        for (int i = 0; i < rows.size(); i++) {
            AnnotationRow row = rows.get(i);
            if (row.annotationId.equals(annotationId)) {
                return row.dotButton == null ? 2 : 3;
            }
        }
        return 0;
    }

    /**
     * The display mode shown as active on one annotation's row, read from the buttons' colours.
     * {@code null} when no row matches, or when not exactly one mode shows as active.
     */
    public MarkerVisibility.Visibility getDisplayMode(String annotationId) {
        for (int i = 0; i < rows.size(); i++) {
            AnnotationRow row = rows.get(i);
            if (row.annotationId.equals(annotationId)) {
                List<MarkerVisibility.Visibility> active = new ArrayList<>();
                // Read back from the colours refreshButtons sets, so a mode counts only while its
                // button has exactly activeColor.
                if (row.showButton.getBackground().equals(activeColor)) active.add(MarkerVisibility.Visibility.SHOWN);
                if (row.dotButton != null && row.dotButton.getBackground().equals(activeColor))
                    active.add(MarkerVisibility.Visibility.DOT_ONLY);
                if (row.hideButton.getBackground().equals(activeColor)) active.add(MarkerVisibility.Visibility.HIDDEN);
                return active.size() == 1 ? active.get(0) : null;
            }
        }
        return null;
    }

    /** Every button in the panel. */
    public List<AbstractButton> getButtons() {
        // The command buttons come first, then each row's buttons in row order, with a Dot button
        // only where the row has one.
        List<AbstractButton> all = new ArrayList<>();
        all.add(highlightButton);
        all.add(resetButton);
        all.add(deleteButton);
        all.add(noteButton);
        all.add(calloutButton);
        for (int i = 0; i < rows.size(); i++) {
            AnnotationRow row = rows.get(i);
            all.add(row.showButton);
            if (row.dotButton != null) all.add(row.dotButton);
            all.add(row.hideButton);
        }
        return all;
    }

    /** The selected annotation's ID, or {@code null}. */
    public String getSelectedId() {
        return selectedId;
    }

    /** True while the empty-state text (not the list) is visible. */
    public boolean isEmptyShown() {
        return emptyLabel.isVisible();
    }

    private final class AnnotationRow extends JPanel {

        private static final long serialVersionUID = 1L;

        private final String annotationId;
        private final JLabel label;
        private final JButton showButton;
        /** Null for rows without a Dot mode, see {@link #isCallout}. */
        private final JButton dotButton;
        /** Holds the Dot button's place on rows without one. */
        private final Box.Filler dotSpacer;
        /** Whether this row gets a Dot button. */
        private final boolean isCallout;
        private final JButton hideButton;
        private MarkerVisibility.Visibility mode = MarkerVisibility.Visibility.SHOWN;
        private boolean showHovered;
        private boolean dotHovered;
        private boolean hideHovered;

        AnnotationRow(MarkerVisibility.MarkerRow row) {
            super(new WrapLayout(4, 1));
            this.annotationId = row.key;
            this.isCallout = row.visible;
            setBackground(background);
            setAlignmentX(LEFT_ALIGNMENT);

            showButton = createButton("Show", "Draw this one normally on the chart.");
            // Dot keeps only the small marker on the chart; only some rows offer it.
            dotButton = isCallout ? createButton("Dot",
                "Keep only the small marker for this one \u2014 the callout box comes off the chart, the dot "
                    + "stays so you can still see where it happened.") : null;
            hideButton = createButton("Hide",
                "Take THIS annotation off THIS trade's chart. Every other annotation stays, and the same kind "
                    + "on your other trades is untouched. Bring it back from this same row whenever you want it.");
            // A spacer holds the Dot button's footprint for rows that have none, so the buttons
            // line up down the rows.
            this.dotSpacer = dotButton != null ? null
                : new Box.Filler(new Dimension(), new Dimension(), new Dimension());

            add(showButton);
            add(dotButton != null ? dotButton : dotSpacer);
            add(hideButton);

            // The row's subtitle must not be null, because the tooltip below calls isEmpty on it.
            label = new JLabel(AnnotationPanel.labelFor(row));
            label.setForeground(textColor);
            // The tooltip shows the title and, if there is one, the subtitle.
            String tip = row.subtitle.isEmpty() ? row.title : row.title + " \u00B7 " + row.subtitle;
            label.setToolTipText(host.localize(tip));
            add(label);

            // Clicking the row or its label selects it; the row background shows the selection.
            addMouseListener(new MouseAdapter() {
                // The label carries its own tooltip and so listens to the mouse itself, which
                // means presses on it do not reach the row. That is why the label gets its own
                // listener below.
                @Override public void mousePressed(MouseEvent event) {
                    selectedId = annotationId;
                    // The set of rows is unchanged here, so the rows are kept and only restyled to
                    // show the new selection.
                    AnnotationPanel.this.refresh();
                }
            });
            label.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent event) {
                    selectedId = annotationId;
                    AnnotationPanel.this.refresh();
                }
            });

            // Mode buttons only tell the host. The row shows the new mode once the next refresh
            // calls update.
            showButton.addActionListener(event -> host.setDisplay(annotationId, MarkerVisibility.Visibility.SHOWN));
            if (dotButton != null) dotButton.addActionListener(
                event -> host.setDisplay(annotationId, MarkerVisibility.Visibility.DOT_ONLY));
            hideButton.addActionListener(event -> host.setDisplay(annotationId, MarkerVisibility.Visibility.HIDDEN));
        }

        /** A flat, opaque button for one display mode; hovering tints it. */
        private JButton createButton(String label, String tip) {
            JButton button = new JButton(label);
            button.setFocusable(false);
            button.setFocusPainted(false);
            button.setOpaque(true);
            button.setBorder(BorderFactory.createEmptyBorder(1, 7, 1, 7));
            button.setToolTipText(host.localize(tip));
            button.addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent event) {
                    setHovered(button, true);
                }
                @Override public void mouseExited(MouseEvent event) {
                    setHovered(button, false);
                }
            });
            return button;
        }

        private void setHovered(JButton button, boolean hovered) {
            // Buttons are matched by identity. dotButton is null on rows without one, and the
            // button passed in is never null.
            if (button == showButton) showHovered = hovered;
            else if (button == dotButton) dotHovered = hovered;
            else if (button == hideButton) hideHovered = hovered;
            // Any change of hover restyles all three mode buttons from the current mode.
            refreshButtons();
        }

        /** Refresh the row from the annotation's current state. */
        void update(MarkerVisibility.MarkerRow row) {
            mode = row.visibility;
            // The selected row is marked with the hover tint, the same one a hovered mode button
            // gets.
            setBackground(annotationId.equals(selectedId) ? hoverColor : background);
            label.setForeground(textColor);
            // The title is re-rendered; the tooltip stays as set when the row was built.
            label.setText(AnnotationPanel.labelFor(row));
            refreshButtons();
        }

        private void refreshButtons() {
            styleButton(showButton, mode == MarkerVisibility.Visibility.SHOWN, showHovered);
            if (dotButton != null) styleButton(dotButton, mode == MarkerVisibility.Visibility.DOT_ONLY, dotHovered);
            styleButton(hideButton, mode == MarkerVisibility.Visibility.HIDDEN, hideHovered);
        }

        /** Colour a mode button by whether its mode is active or it is hovered. */
        private void styleButton(JButton button, boolean active, boolean hot) {
            // An active mode keeps its tint while hovered, because hover only tints inactive
            // buttons.
            button.setBackground(active ? activeColor : hot ? hoverColor : background);
            button.setForeground(active ? textColor : mutedColor);
        }

        void applyFonts(Font base, Font small) {
            label.setFont(base);
            AnnotationPanel.styleButton(showButton, small);
            if (dotButton != null) AnnotationPanel.styleButton(dotButton, small);
            // The spacer takes the size a Dot button would have in this font.
            if (dotSpacer != null) {
                // A throwaway button with the mode buttons' border, widened by the same rule,
                // gives the spacer the exact footprint of a real Dot button.
                JButton sized = new JButton("Dot");
                sized.setBorder(BorderFactory.createEmptyBorder(1, 7, 1, 7));
                AnnotationPanel.styleButton(sized, small);
                Dimension pitch = sized.getPreferredSize();
                // Minimum, preferred and maximum sizes are all equal, so the layout never
                // stretches or squeezes the gap.
                dotSpacer.changeShape(pitch, pitch, pitch);
            }
            AnnotationPanel.styleButton(hideButton, small);
        }
    }
}
