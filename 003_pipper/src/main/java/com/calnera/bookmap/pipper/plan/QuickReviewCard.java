package com.calnera.bookmap.pipper.plan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.review.LetterGrade;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks.RuleFlag;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/**
 * The quick-review row of the closed-trade HUD card: the Setup line of a
 * {@link SetupCard}, three quality combos (Setup Quality, Trade grade,
 * Trigger), each with its label to its left, and the Open in Review link.
 * <p>
 * The trade's saved values, the guard state and the trigger lists are
 * supplied by {@link QuickReviewHost}. The quality combos' changes are written
 * straight through the host, and the link opens Review through it.
 * </p>
 *
 * <h3>Threading</h3>
 * All methods EDT-only.
 */
public final class QuickReviewCard extends JPanel {

    /** The reason shown for a trade that was not saved. */
    public static final String NOT_SAVED_TRADE_HINT
            = "This trade was not saved, so it can't be changed here.";

    /** The reason shown for a trade whose save failed; the retry lives in the Trade Log. */
    public static final String NOT_SAVED_RETRY_HINT
            = "Not saved · open the Trade Log to retry";

    /** The link's text. */
    public static final String OPEN_IN_REVIEW_TEXT = "Open in Review";

    /** The link's tooltip: what opens. */
    public static final String OPEN_IN_REVIEW_TOOLTIP
            = "Opens this trade in Review: notes, errors, emotions, "
            + "targets and screenshots.";

    /** The settings label for showing the Setup and quick review dropdowns. */
    public static final String SHOW_SETUP_SETTING_LABEL
            = "Show Setup and quick review dropdowns in HUD";

    /** The description under {@link #SHOW_SETUP_SETTING_LABEL}. */
    public static final String SHOW_SETUP_SETTING_DESCRIPTION
            = "Shows the Setup dropdown for the live trade, and Setup, "
            + "Setup Quality, Trade grade and Trigger under the closed trade "
            + "card. Setup types are edited in Settings → Trade Log.";

    /** The blank choice every quality combo leads with; it clears the field. */
    public static final String BLANK_CHOICE = "—";

    /** Marker on a saved trigger that the current trigger list no longer offers. */
    static final String SAVED_PREFIX = "[saved] ";

    /** Muted label text color. */
    public static final Color MUTED_COLOR = new Color(150, 160, 175);

    /** Which of the card's three quality combos a value talks about. */
    public enum ReviewField { SETUP_QUALITY, TRADE_GRADE, TRIGGER }

    /**
     * The card's link to the trade's review data and the rest of the HUD.
     *
     * <p>{@link #setFieldValue} is called only for a value the user chose on a
     * combo, and only when it differs from the saved one.</p>
     */
    public interface QuickReviewHost {

        /** @return whether the row should show at all. */
        boolean isAvailable();

        /** @return {@code field}'s saved value, or null when none is saved. */
        String getFieldValue(ReviewField field);

        /**
         * @return null when the quality combos are interactive; otherwise the
         *         sentence that says why they are not. It becomes their
         *         tooltip, and the Open in Review link is disabled when it is
         *         {@link #NOT_SAVED_TRADE_HINT}.
         */
        String getStateMessage();

        /** @return the raw trigger values, parallel to {@link #getTriggerOptions}. */
        String[] getTriggers();

        /** @return one display name per trigger, parallel to {@link #getTriggers}. */
        String[] getTriggerOptions(Font font);

        /** Saves {@code value} for {@code field}. */
        void setFieldValue(ReviewField field, String value);

        /** Called when the Open in Review link is clicked. */
        void reload();

        /** @return the tooltip text for {@code text}. */
        String getTooltip(String text);

        /**
         * @return the reason the trade was given an automatic F, or null when
         *         it has none. Default null.
         */
        default String getSavedValue() {
            return null;
        }
    }

    private final SetupCard setupCard;
    private final QuickReviewHost host;

    private final JLabel setupQualityLabel = createLabel("Setup Quality:");
    private final JLabel tradeGradeLabel = createLabel("Trade grade:");
    private final JLabel triggerLabel = createLabel("Trigger:");

    /**
     * The combos are built in field initializers, so they exist before the constructor binds
     * listeners to them; the names identify each combo as a component.
     */
    private final JComboBox<String> setupQualityBox = createCombo(
            "pipper.hud.cardQuality", "Setup Quality for this closed trade");
    private final JComboBox<String> tradeGradeBox = createCombo(
            "pipper.hud.cardTradeGrade", "Trade grade for this closed trade");
    private final JComboBox<String> triggerBox = createCombo(
            "pipper.hud.cardTrigger", "Trigger for this closed trade");

    private final JLabel openInReviewLabel = new JLabel(OPEN_IN_REVIEW_TEXT);
    /** The link font at plain weight; the hover underline derives from it. */
    private Font labelFont;
    /** Per combo: the value-or-null list the model was built from, parallel to the items. */
    private final Map<ReviewField, List<String>> optionsByField
            = new LinkedHashMap<>();
    /** Guards the combo models' rebuild-and-select against their events. */
    private boolean updating;

    /**
     * @return the reason the row can't be changed, or null when it can
     */
    public static String stateMessage(boolean notSaved, boolean saveFailed) {
        // A trade that was not saved outranks a failed save: stateMessage(true, true) returns
        // NOT_SAVED_TRADE_HINT.
        if (notSaved) {
            return NOT_SAVED_TRADE_HINT;
        }
        return saveFailed ? NOT_SAVED_RETRY_HINT : null;
    }

    /** @return the tooltip text for an automatic F with the given reason. */
    public static String automaticFlagText(String reason) {
        // The reason is inserted as given, e.g. "stop moved" gives "Automatic F: stop moved. A
        // wrong flag can be corrected in Review."
        return "Automatic F: " + reason + ". A wrong flag can be corrected in Review.";
    }

    /** @return the flags' descriptions joined by "; ", or null when there are none. */
    public static String describeFlags(List<RuleFlag> flags) {
        // Null and empty lists both yield null, so callers can treat "no flags" as no text. Two
        // flags "a" and "b" give "a; b".
        if (flags != null && !flags.isEmpty()) {
            StringJoiner joiner = new StringJoiner("; ");
            for (RuleFlag flag : flags) {
                joiner.add(flag.description);
            }
            return joiner.toString();
        }
        return null;
    }

    /** @return "Today" when {@code day} is {@code today}, else "Calendar". */
    public static String calendarLinkText(String day, String today) {
        // A null day always reads "Calendar", even when today is null too.
        return day != null && day.equals(today) ? "Today" : "Calendar";
    }

    /**
     * Selects {@code item} in {@code box} when the value changed from
     * {@code previous} to {@code current}, with the caller's updating guard
     * set while selecting. Does nothing when the box lacks the item.
     */
    public static void selectChangedItem(JComboBox<String> box, String previous, String current, String item,
            BooleanSupplier busy, Consumer<Boolean> setBusy) {
        // An unchanged value, including null to null, leaves the user's current selection alone.
        // The values are compared, not the combo items.
        if (box == null || item == null || Objects.equals(previous, current)) {
            return;
        }
        for (int i = 0; i < box.getItemCount(); i++) {
            if (!item.equals(box.getItemAt(i))) {
                continue;
            }
            // The previous guard state is restored rather than cleared, so a call made inside an
            // already-guarded rebuild keeps that guard set.
            boolean wasBusy = busy.getAsBoolean();
            setBusy.accept(true);
            try {
                // Changing the selection fires the combo's action listeners, and the guard makes
                // them skip the write-back.
                box.setSelectedIndex(i);
            } finally {
                setBusy.accept(wasBusy);
            }
            // Only the first matching item is selected.
            return;
        }
    }

    /** Like {@link #selectChangedItem}, selecting {@code current} or the blank choice for null. */
    public static void selectChangedValue(JComboBox<String> box, String previous, String current,
            BooleanSupplier busy, Consumer<Boolean> setBusy) {
        // Null maps to the leading blank item, since the blank choice is how a cleared field is
        // shown.
        selectChangedItem(box, previous, current, current == null ? BLANK_CHOICE : current, busy, setBusy);
    }

    /** Caller guarantees EDT; {@link #refresh()} runs at the end. */
    public QuickReviewCard(SetupCard setupCard,
                           QuickReviewHost host,
                           Color background,
                           int fontSize) {
        // Both are dereferenced throughout, including inside refresh, so they are rejected up
        // front.
        if (setupCard == null || host == null) {
            throw new IllegalArgumentException("setup, host");
        }
        this.setupCard = setupCard;
        this.host = host;
        setName("pipper.hud.cardQuickReview");
        setBackground(background);
        // Same insets as SetupCard's border, so the Setup line lines up with the quality rows.
        setBorder(BorderFactory.createEmptyBorder(2, 14, 4, 16));
        PairRowLayout layout = new PairRowLayout();
        setLayout(layout);

        openInReviewLabel.setName("pipper.hud.cardOpenInReview");
        openInReviewLabel.setForeground(MUTED_COLOR);
        openInReviewLabel.setCursor(
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        openInReviewLabel.getAccessibleContext()
                .setAccessibleName(OPEN_IN_REVIEW_TEXT);
        openInReviewLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) {
                // The underline appears only while the link is enabled, while exiting always
                // restores the plain font. A disabled link therefore never looks clickable.
                setHoverUnderline(openInReviewLabel.isEnabled());
            }

            @Override public void mouseExited(MouseEvent event) {
                setHoverUnderline(false);
            }

            @Override public void mouseClicked(MouseEvent event) {
                // The click acts only on an enabled link and only for the left button.
                if (openInReviewLabel.isEnabled()
                        && SwingUtilities.isLeftMouseButton(event)) {
                    host.reload();
                }
            }
        });

        setupQualityLabel.setLabelFor(setupQualityBox);
        tradeGradeLabel.setLabelFor(tradeGradeBox);
        triggerLabel.setLabelFor(triggerBox);

        // Listeners are bound before the first refresh, which runs under the updating guard so the
        // initial selections write nothing.
        bindField(setupQualityBox, ReviewField.SETUP_QUALITY);
        bindField(tradeGradeBox, ReviewField.TRADE_GRADE);
        bindField(triggerBox, ReviewField.TRIGGER);

        // Adding SetupCard's label, combo and button here moves them out of the SetupCard panel,
        // because an AWT component has only one parent. From then on they show only in this card.
        // Every tile must be added here, because PairRowLayout only positions the components named
        // in its rows.
        Component[] tiles = {
                setupCard.getSetupLabel(), setupCard.getSetupCombo(),
                setupCard.getPlaybookButton(), setupQualityLabel,
                setupQualityBox, tradeGradeLabel, tradeGradeBox,
                triggerLabel, triggerBox, openInReviewLabel
        };
        for (Component tile : tiles) {
            add(tile);
        }
        // A row holds pairs at even and odd indexes. The playbook button sits in a label slot with
        // a null partner, so the Setup line is two pairs.
        layout.addRow(setupCard.getSetupLabel(), setupCard.getSetupCombo(),
                setupCard.getPlaybookButton(), null);
        layout.addRow(setupQualityLabel, setupQualityBox,
                tradeGradeLabel, tradeGradeBox);
        layout.addRow(triggerLabel, triggerBox);
        // The link alone: its pair has no component.
        layout.addRow(openInReviewLabel, null);
        // applyFontSize ends with refresh, so this must come last, after binding and rows are in
        // place.
        applyFontSize(fontSize);
    }

    /** @return the combo {@code field} writes through. */
    public JComboBox<String> boxFor(ReviewField field) {
        // Any other field, including null, gets the Trigger combo.
        if (field == ReviewField.SETUP_QUALITY) {
            return setupQualityBox;
        }
        return field == ReviewField.TRADE_GRADE ? tradeGradeBox : triggerBox;
    }

    /** @return the Setup line this card wraps. */
    public SetupCard getHost() {
        return setupCard;
    }

    /**
     * @return the Open in Review link; its enabled state follows
     *         {@link QuickReviewHost#getStateMessage()}.
     */
    public JLabel getOpenInReviewLabel() {
        return openInReviewLabel;
    }

    /** Applies the HUD font size to the whole row. EDT-only; refreshes too. */
    public void applyFontSize(int px) {
        // Sizes below 12 px are raised to 12, e.g. 10 gives 12 and 16 stays 16.
        int clamped = Math.max(12, px);
        for (JLabel label : new JLabel[] {setupCard.getSetupLabel(),
                setupQualityLabel, tradeGradeLabel, triggerLabel}) {
            label.setFont(new Font(Font.SANS_SERIF, Font.BOLD, clamped));
        }
        for (JComboBox<String> item : new JComboBox[] {setupCard.getSetupCombo(),
                setupQualityBox, tradeGradeBox, triggerBox}) {
            item.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, clamped));
        }
        // The button copies the Setup combo's new font, so it must follow the loop above.
        setupCard.getPlaybookButton().setFont(setupCard.getSetupCombo().getFont());
        // Replacing the link font here drops a hover underline until the pointer re-enters.
        labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, clamped);
        openInReviewLabel.setFont(labelFont);
        // Font changes alter preferred sizes, so the row is rebuilt and laid out again.
        refresh();
        revalidate();
        repaint();
    }

    /**
     * Rebuilds the row from the host: visibility, the Setup line, the quality
     * combos' options and selections, the state message as every combo's
     * tooltip, and the Open in Review link's enabled state. EDT-only.
     */
    public void refresh() {
        boolean available = host.isAvailable();
        setVisible(available);
        // The Setup line refreshes before the early return, so its own state is updated even when
        // this row is hidden.
        setupCard.refresh();
        if (!available) {
            return;
        }
        // Every model rebuild and selection below fires combo events. The guard keeps bindField
        // from writing them back, and the finally clears it even if the host throws.
        updating = true;
        try {
            String state = host.getStateMessage();
            /* A state message also replaces the Setup combo's tooltip. */
            if (state != null) {
                // This must run after setupCard.refresh(), which sets its own tooltip and would
                // otherwise replace this one.
                setupCard.getSetupCombo().setToolTipText(host.getTooltip(state));
            }
            // Fresh lists are built per call because applyOptions may append a saved value to
            // them.
            applyOptions(setupQualityBox, ReviewField.SETUP_QUALITY,
                    setupOptions(), setupOptionsWithBlank(), state,
                    "Grade the setup quality of this trade: how good the "
                            + "opportunity itself was, whatever you did with it. "
                            + "A+/A/B/C/F; the blank choice ("
                            + BLANK_CHOICE + ") leaves it ungraded.");
            applyOptions(tradeGradeBox, ReviewField.TRADE_GRADE,
                    setupOptions(), setupOptionsWithBlank(), state,
                    "Grade how you traded this one: entry, management and "
                            + "exit, whatever the result. A+/A/B/C/F; the "
                            + "blank choice (" + BLANK_CHOICE + ") leaves it "
                            + "ungraded.");
            /* An automatic F locks Trade Grade at F. */
            String savedF = host.getSavedValue();
            // This runs after applyOptions so the lock overrides the enabled state and tooltip it
            // set. The F is only selected under the guard, so nothing is written to the host.
            if (savedF != null) {
                tradeGradeBox.setSelectedItem("F");
                tradeGradeBox.setEnabled(false);
                tradeGradeBox.setToolTipText(host.getTooltip(
                        automaticFlagText(savedF)));
            }
            applyOptions(triggerBox, ReviewField.TRIGGER,
                    triggerOptions(), savedTriggerOptions(), state,
                    "The structure that triggered the entry: a break of the "
                            + "high or low, or a sweep of the low into a "
                            + "long / of the high into a short. " + BLANK_CHOICE
                            + " leaves it unset.");
            // Only the exact NOT_SAVED_TRADE_HINT string disables the link. The retry hint leaves
            // Review reachable.
            boolean canOpen = !NOT_SAVED_TRADE_HINT.equals(state);
            openInReviewLabel.setEnabled(canOpen);
            openInReviewLabel.setToolTipText(host.getTooltip(
                    canOpen ? OPEN_IN_REVIEW_TOOLTIP : state));
        } finally {
            updating = false;
        }
        // Layout may change with visibility and with new items, so the row is revalidated after
        // the guard is cleared.
        revalidate();
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(MUTED_COLOR);
        return label;
    }

    private static JComboBox<String> createCombo(String name,
                                                 String accessibleName) {
        JComboBox<String> box = new PlaceholderComboBox<>();
        box.setName(name);
        box.setFocusable(false);
        box.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        box.getAccessibleContext().setAccessibleName(accessibleName);
        return box;
    }

    /** Wires {@code box} to write its chosen value-or-null through the host. */
    private void bindField(JComboBox<String> box, ReviewField field) {
        // The selected index is mapped through optionsByField, which relies on that list being
        // parallel to the combo's items.
        box.addActionListener(ignored -> {
            if (updating) {
                return;
            }
            int index = box.getSelectedIndex();
            List<String> options = optionsByField.get(field);
            // Before the first refresh there is no list, and index -1 means no selection. Both are
            // ignored.
            if (options == null || index < 0 || index >= options.size()) {
                return;
            }
            String value = options.get(index);
            // Only a real change is written. The blank item maps to null, so choosing it on a
            // saved field writes null to clear it.
            if (!Objects.equals(value, host.getFieldValue(field))) {
                host.setFieldValue(field, value);
            }
        });
    }

    /** Underlines the link while hovered, restoring the plain link font otherwise. */
    private void setHoverUnderline(boolean hover) {
        // labelFont is set by applyFontSize, which the constructor calls, so it is non-null by the
        // time mouse events arrive.
        openInReviewLabel.setFont(hover
                ? labelFont.deriveFont(
                        Collections.singletonMap(TextAttribute.UNDERLINE,
                                TextAttribute.UNDERLINE_ON))
                : labelFont);
    }

    /** @return the blank choice followed by the letter grades, as shown. */
    private static List<String> setupOptions() {
        // This list must keep the same length and order as setupOptionsWithBlank: index 0 is the
        // blank item, index n is the nth grade.
        List<String> options = new ArrayList<>();
        options.add(BLANK_CHOICE);
        options.addAll(Arrays.asList(LetterGrade.getGrades()));
        return options;
    }

    /** @return null followed by the letter grades, parallel to {@link #setupOptions}. */
    private static List<String> setupOptionsWithBlank() {
        List<String> options = new ArrayList<>();
        options.add(null); /* blank → null value */
        options.addAll(Arrays.asList(LetterGrade.getGrades()));
        return options;
    }

    /** @return the blank choice followed by the triggers' display names. */
    private List<String> triggerOptions() {
        List<String> options = new ArrayList<>();
        options.add(BLANK_CHOICE);
        // The host must return as many names as getTriggers returns values, in the same order, or
        // choices save the wrong trigger. The font is passed through to the host as given.
        options.addAll(Arrays.asList(host.getTriggerOptions(triggerBox.getFont())));
        return options;
    }

    /** @return null followed by the raw trigger values, parallel to {@link #triggerOptions}. */
    private List<String> savedTriggerOptions() {
        List<String> options = new ArrayList<>();
        options.add(null); /* blank → null value */
        options.addAll(Arrays.asList(host.getTriggers()));
        return options;
    }

    /**
     * Rebuilds {@code box}'s entries to {@code display} when they changed,
     * admitting a saved value the list lacks (a trigger marked as saved),
     * selects the saved value's entry, and applies the state message.
     */
    private void applyOptions(JComboBox<String> box,
                              ReviewField field,
                              List<String> display,
                              List<String> stored,
                              String state,
                              String normalHint) {
        String saved = host.getFieldValue(field);
        // A saved value the list lacks is appended to both lists at the same index, so it stays
        // selectable and maps back to itself. A trigger "X" shows as "[saved] X" but stores "X",
        // while grades show as-is. A null saved value is never appended.
        if (saved != null && !stored.contains(saved)) {
            display.add(field == ReviewField.TRIGGER
                    ? SAVED_PREFIX + saved : saved);
            stored.add(saved);
        }
        // The model is replaced only when the shown items differ in count or text, so an unchanged
        // combo keeps its model.
        boolean changed = box.getItemCount() != display.size();
        for (int i = 0; !changed && i < display.size(); i++) {
            changed = !display.get(i).equals(box.getItemAt(i));
        }
        if (changed) {
            box.setModel(new DefaultComboBoxModel<>(display.toArray(new String[0])));
        }
        // The stored list is replaced even when the model is kept, since raw values can change
        // while the display names stay the same.
        optionsByField.put(field, stored);
        // Index 0 of stored is null, so a null saved value selects the blank item. Any other saved
        // value was appended above if missing, so the index is never -1.
        box.setSelectedIndex(stored.indexOf(saved));
        box.setEnabled(state == null);
        box.setToolTipText(host.getTooltip(state == null ? normalHint : state));
    }

    /**
     * Lays out rows of label/component pairs.
     * <p>A row whose pairs all fit the width is laid out left to right in one
     * line. Otherwise each pair goes on its own line, and a pair too wide even
     * for that stacks its label over its component. When the laid-out height
     * exceeds the panel's, one revalidate is requested per new size.</p>
     */
    static final class PairRowLayout implements LayoutManager {

        /** Between a pair's label and its component. */
        static final int H_GAP = 6;

        /** Between two inline pairs on one row. */
        static final int ROW_GAP = 14;

        /** Between rows, and between a wrapped row's lines. */
        static final int V_GAP = 3;

        /** Between a stacked pair's label and its component. */
        static final int LINE_GAP = 1;
        private final List<Component[]> rows = new ArrayList<>();

        /** The size last requested by a revalidate. */
        private int lastWidth = -1;
        /**
         * Remembering the last size keeps layoutContainer from requesting a revalidate again for
         * the same size, which would loop.
         */
        private int lastHeight = -1;

        /** Adds one row of pairs: {label, component, label, component, ...}; a null component is allowed. */
        void addRow(Component... components) {
            // The array is read in pairs, so a row needs an even length, and only odd slots may be
            // null.
            rows.add(components);
        }

        /**
         * Unused because rows come only from addRow, not from add constraints.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            /* The preferred width: the widest single pair laid out inline. */
            int unit = 0;
            for (Component[] row : rows) {
                for (int i = 0; i < row.length; i += 2) {
                    if (isShown(row[i])) {
                        unit = Math.max(unit, pairPreferredSize(row[i], row[i + 1]).width);
                    }
                }
            }
            // The height is measured at the current width once the panel has one, otherwise at
            // that preferred width.
            int width = parent.getWidth() > 0
                    ? parent.getWidth() : unit + in.left + in.right;
            return new Dimension(unit + in.left + in.right,
                    layoutRows(parent, width, false));
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            /* The minimum width: the widest single pair stacked. */
            Insets in = parent.getInsets();
            int unit = 0;
            for (Component[] row : rows) {
                for (int i = 0; i < row.length; i += 2) {
                    if (isShown(row[i])) {
                        unit = Math.max(unit, stackedPreferredSize(row[i], row[i + 1]).width);
                    }
                }
            }
            // The minimum height is the preferred height at the current width, because wrapping
            // never makes the row shorter.
            return new Dimension(unit + in.left + in.right,
                    preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            int height = layoutRows(parent, parent.getWidth(), true);
            // Content taller than the panel asks for another pass so the parent can grow. It is
            // queued with invokeLater so layout is not re-entered.
            if (height > parent.getHeight() && parent instanceof JComponent) {
                int width = parent.getWidth();
                if (width != lastWidth || height != lastHeight) {
                    lastWidth = width;
                    lastHeight = height;
                    SwingUtilities.invokeLater(((JComponent) parent)::revalidate);
                }
            }
        }

        /**
         * @param width the width the rows wrap at
         * @param place true to set bounds, false to only measure
         * @return the total preferred height at {@code width}
         */
        int layoutRows(Container parent, int width, boolean place) {
            Insets in = parent.getInsets();
            // At least 1 px, so a zero-width panel, or one narrower than its insets, still
            // measures. In that case every multi-pair row wraps.
            int usable = Math.max(1, width - in.left - in.right);
            int y = in.top;
            // Tracks whether a row was already shown, so V_GAP falls only between shown rows.
            boolean previous = false;
            for (Component[] row : rows) {
                /* Measure the row's shown pairs laid out inline. */
                List<Integer> lineStarts = new ArrayList<>();
                int lineWidth = 0;
                for (int i = 0; i < row.length; i += 2) {
                    // A pair counts as hidden when its first component is null or invisible. The
                    // second component's visibility is not checked.
                    if (!isShown(row[i])) {
                        continue;
                    }
                    int pair = pairPreferredSize(row[i], row[i + 1]).width;
                    // ROW_GAP precedes every pair but the first. Pairs 100 and 150 wide give 100 +
                    // 14 + 150 = 264.
                    int advance = (lineStarts.isEmpty() ? 0 : ROW_GAP) + pair;
                    lineWidth += advance;
                    lineStarts.add(i);
                }
                if (lineStarts.isEmpty()) {
                    continue; /* Every pair in the row hidden: no vertical gap. */
                }
                if (previous) {
                    y += V_GAP;
                }
                previous = true;
                if (lineWidth <= usable) {
                    int x = in.left;
                    int height = 0;
                    for (int start : lineStarts) {
                        // All pairs share the tallest pair's height and are centered vertically
                        // within it.
                        height = Math.max(height, pairPreferredSize(row[start], row[start + 1]).height);
                    }
                    for (int start : lineStarts) {
                        // The trailing ROW_GAP after the last pair is added but never used.
                        x = placePair(row[start], row[start + 1], x, y, height, place) + ROW_GAP;
                    }
                    y += height;
                } else {
                    /* Too wide for one line: each pair on its own line, stacked
                       label-over-component when it does not fit even alone. */
                    for (int k = 0; k < lineStarts.size(); k++) {
                        int start = lineStarts.get(k);
                        if (k > 0) {
                            y += V_GAP;
                        }
                        Dimension pair = pairPreferredSize(row[start], row[start + 1]);
                        if (pair.width <= usable) {
                            placePair(row[start], row[start + 1], in.left, y, pair.height, place);
                            y += pair.height;
                        } else {
                            y = placeStacked(row[start], row[start + 1], in.left, y, place);
                        }
                    }
                }
            }
            // With no row shown the height is just the top and bottom insets.
            return y + in.bottom;
        }

        private static boolean isShown(Component component) {
            return component != null && component.isVisible();
        }

        /**
         * @return {@code [first H_GAP second]} side by side, or the plain size
         *         when there is no second component
         */
        static Dimension pairPreferredSize(Component first, Component second) {
            Dimension firstSize = first.getPreferredSize();
            if (second == null) {
                return new Dimension(firstSize.width, firstSize.height);
            }
            Dimension secondSize = second.getPreferredSize();
            // For example, a label 80 wide and a combo 60 wide give 80 + 6 + 60 = 146.
            return new Dimension(firstSize.width + H_GAP + secondSize.width,
                    Math.max(firstSize.height, secondSize.height));
        }

        /** @return the first component over the second */
        static Dimension stackedPreferredSize(Component first, Component second) {
            Dimension firstSize = first.getPreferredSize();
            if (second == null) {
                return new Dimension(firstSize.width, firstSize.height);
            }
            Dimension secondSize = second.getPreferredSize();
            // For example, an 80×16 label over a 60×22 combo gives 80 wide and 16 + 1 + 22 = 39
            // tall.
            return new Dimension(Math.max(firstSize.width, secondSize.width),
                    firstSize.height + LINE_GAP + secondSize.height);
        }

        /** @return the x after the pair, which starts at {@code x} */
        private static int placePair(Component first, Component second,
                                     int x, int y, int rowHeight,
                                     boolean place) {
            Dimension firstSize = first.getPreferredSize();
            if (place) {
                // Integer division rounds the centering down. A 16-px label in a 22-px row sits 3
                // px lower.
                first.setBounds(x, y + (rowHeight - firstSize.height) / 2,
                        firstSize.width, firstSize.height);
            }
            if (second == null) {
                return x + firstSize.width;
            }
            Dimension secondSize = second.getPreferredSize();
            int secondX = x + firstSize.width + H_GAP;
            if (place) {
                second.setBounds(secondX, y + (rowHeight - secondSize.height) / 2,
                        secondSize.width, secondSize.height);
            }
            return secondX + secondSize.width;
        }

        /** @return the y after the stacked pair, which starts at {@code y} */
        private static int placeStacked(Component first, Component second,
                                        int x, int y, boolean place) {
            Dimension firstSize = first.getPreferredSize();
            if (place) {
                first.setBounds(x, y, firstSize.width, firstSize.height);
            }
            if (second == null) {
                return y + firstSize.height;
            }
            Dimension secondSize = second.getPreferredSize();
            int secondY = y + firstSize.height + LINE_GAP;
            if (place) {
                // Both stacked components are left-aligned at x.
                second.setBounds(x, secondY, secondSize.width, secondSize.height);
            }
            return secondY + secondSize.height;
        }
    }
}
