/*
 * Swing panel for choosing the analytics session mode from a row of toggle buttons, with a hidden
 * editor for setting start and end hours per target window. Every change from the UI goes through
 * selectSession, which rejects a SessionHours that carries an error and otherwise stores it,
 * refreshes the buttons, schedules a rebuild of the target combo and notifies the listener.
 * setSession and setInstruments are the outside entry points. Both rebuild the combo through the
 * PopupDeferrer, and rebuildTargets ends by calling loadTarget to refill the time fields. The
 * updating flag silences the button and combo listeners while the panel changes selections itself.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.analytics.chart.SessionHours.SessionMode;
import com.calnera.bookmap.pipper.analytics.chart.SessionHours.SessionWindow;
import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog.SymbolGroup;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/** Analytics scope: session mode and saved session-hour overrides. */
final class ModeSelector extends JPanel {
    /**
     * Insertion order follows SessionMode.values(), so refreshSessionButtons walks the buttons in
     * declared enum order.
     */
    private final Map<SessionMode, JToggleButton> sessionButtons = new LinkedHashMap<>();
    private final JPanel editorPanel;
    private final JComboBox<TargetItem> targetCombo =
            new PlaceholderComboBox<>();
    private final JTextField startField = new JTextField("09:30", 5);
    private final JTextField endField = new JTextField("16:00", 5);
    private final JTextArea identityArea;
    private final JScrollPane identityScroll;
    private final JLabel errorLabel = new JLabel(" ");
    private final Consumer<SessionHours> sessionListener;
    private final Color background;
    private final Color foreground;
    private final Color selectedForeground;
    /**
     * Replaced only by setSession or by selectSession when the candidate has no error.
     */
    private SessionHours session = SessionHours.defaults();
    /**
     * Unmodifiable snapshot from setInstruments, reused when the combo font changes so labels are
     * re-measured.
     */
    private List<SymbolGroup> instruments = List.of();
    /**
     * True while rebuildTargets or refreshSessionButtons change selections in code, so the button
     * and combo listeners do not call selectSession or loadTarget again.
     */
    private boolean updating;
    /**
     * Every target rebuild goes through its runWhenPopupClosed rather than calling rebuildTargets
     * directly.
     */
    private final PopupDeferrer deferredRunner;
    /**
     * savedStart and savedEnd hold the last times loadTarget wrote into the fields; isEdited
     * compares the fields against them to detect an unsaved draft.
     */
    private String savedStart = "09:30";
    private String savedEnd = "16:00";

    ModeSelector(int fontSize, Color background, Color foreground,
            Color selectedForeground, Consumer<SessionHours> sessionListener) {
        this.sessionListener = sessionListener;
        this.background = background;
        this.foreground = foreground;
        this.selectedForeground = selectedForeground;
        deferredRunner = new PopupDeferrer(targetCombo);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);

        JPanel sessionRow = com.calnera.bookmap.pipper.journal2.PanelFactory.createWrapPanel(background, 6, 3);
        sessionRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        sessionRow.setName("analyticsSessionRow");
        sessionRow.add(new JLabel("Session:"));
        ButtonGroup group = new ButtonGroup();
        for (SessionMode mode : SessionMode.values()) {
            // ALL is shown as "All"; every other mode shows its enum name.
            String text = mode == SessionMode.ALL ? "All" : mode.name();
            JToggleButton button = new JToggleButton(text);
            button.setName("analyticsSession" + mode.name());
            button.setFocusPainted(true);
            button.setOpaque(true);
            button.setContentAreaFilled(false);
            button.getAccessibleContext().setAccessibleName("Analytics session " + mode.name());
            // Ignored while updating; otherwise applies the clicked mode to the current session
            // and keeps its overrides.
            button.addActionListener(event -> {
                if (!updating) {
                    selectSession(session.withMode(mode));
                }
            });
            sessionButtons.put(mode, button);
            group.add(button);
            sessionRow.add(button);
        }
        // Not added to the ButtonGroup, so it toggles on its own and only shows or hides the
        // editor.
        JToggleButton custom = new JToggleButton("Session hours…");
        custom.setName("analyticsSessionCustomize");
        sessionRow.add(custom);

        editorPanel = new JPanel();
        editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
        editorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        editorPanel.setBackground(background);
        editorPanel.setName("analyticsSessionEditor");
        JPanel rowPanel = com.calnera.bookmap.pipper.journal2.PanelFactory.createWrapPanel(background, 6, 3);
        rowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowPanel.setFocusTraversalPolicyProvider(true);
        // Orders focus by each component's child index in rowPanel rather than by screen position,
        // so a wrapped row still tabs Window, Start, End, Apply, Reset.
        rowPanel.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            {
                setComparator((left, right) -> Integer.compare(indexInContainer(rowPanel, left),
                        indexInContainer(rowPanel, right)));
            }
        });
        identityArea = EquityCurvePanel.createTextArea("analyticsSessionIdentity",
                "", Font.PLAIN, foreground, fontSize);
        identityArea.setFocusable(true);
        identityArea.setHighlighter(new javax.swing.text.DefaultHighlighter());
        identityScroll = new JScrollPane(identityArea,
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getPreferredSize() {
                // Before layout gives the parent a width, falls back to 20 characters' worth, e.g.
                // fontSize 12 gives 240.
                int width = getParent() == null || getParent().getWidth() <= 0
                        ? fontSize * 20 : getParent().getWidth();
                JTextArea probe=EquityCurvePanel.createTextArea(null,"",Font.PLAIN,foreground,fontSize);
                // Measures the wrapped text height at the width less 24 for insets and the
                // scrollbar, plus 6 padding, and caps it at four lines plus 6; a 15 px line height
                // caps it at 66.
                int text=EquityCurvePanel.measureTextArea(identityArea,probe,Math.max(1,width-24))+6;
                int max=identityArea.getFontMetrics(identityArea.getFont()).getHeight()*4+6;
                return new Dimension(width,Math.min(text,max));
            }
            // Maximum height equals preferred height, so the vertical BoxLayout cannot stretch the
            // scroll pane.
            @Override public Dimension getMaximumSize(){return new Dimension(Integer.MAX_VALUE,getPreferredSize().height);}
        };
        identityScroll.setName("analyticsSessionIdentityScroll");
        identityScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        identityScroll.getAccessibleContext().setAccessibleName(
                "Full saved instrument identity; scroll to read long identities");
        // Hidden until loadTarget selects a custom item.
        identityScroll.setVisible(false);
        targetCombo.setName("analyticsSessionTarget");
        startField.setName("analyticsSessionStart");
        endField.setName("analyticsSessionEnd");
        addLabeledField(rowPanel, "Window", targetCombo);
        addLabeledField(rowPanel, "Start", startField);
        addLabeledField(rowPanel, "End", endField);
        JButton apply = new JButton("Apply hours");
        apply.setName("analyticsSessionApply");
        rowPanel.add(apply);
        JButton reset = new JButton("Reset target");
        reset.setName("analyticsSessionReset");
        rowPanel.add(reset);
        // withOverride may throw IllegalArgumentException for bad time text; its message is shown
        // and the session is left unchanged.
        apply.addActionListener(event -> {
            TargetItem selected = (TargetItem) targetCombo.getSelectedItem();
            if (selected == null) {
                return;
            }
            try {
                selectSession(session.withOverride(selected.key, startField.getText(),
                        endField.getText()));
                errorLabel.setText("Hours applied.");
            } catch (IllegalArgumentException exception) {
                errorLabel.setText(exception.getMessage());
            }
        });
        // Refuses while the session holds an error. Otherwise it restores the built-in default
        // window for the key, or drops the override when the defaults have no window for that key,
        // then reloads the fields.
        reset.addActionListener(event -> {
            TargetItem selected = (TargetItem) targetCombo.getSelectedItem();
            if (selected == null) {
                return;
            }
            if (session.getError() != null) {
                errorLabel.setText(session.getError());
                return;
            }
            SessionWindow defaults = SessionHours.defaults().getWindow(selected.key);
            selectSession(defaults == null ? session.withoutWindow(selected.key)
                    : session.withOverride(selected.key, defaults.startLabel(),
                            defaults.endLabel()));
            loadTarget(false);
        });
        // A user pick of another target reloads the fields and discards any draft times.
        targetCombo.addActionListener(event -> {
            if (!updating) {
                loadTarget(false);
            }
        });
        custom.addActionListener(event -> {
            editorPanel.setVisible(custom.isSelected());
            revalidate();
            repaint();
        });
        editorPanel.setVisible(false);
        errorLabel.setName("analyticsSessionError");
        JLabel note = new JLabel("Analysis windows, not exchange calendars. "
                + "ET Mon–Fri; overnight ends next day. "
                + "Uses each trade's entry time. Some older "
                + "Replay trades use the recording's clock. A trade with no "
                + "known time counts as neither RTH nor ETH.");
        note.setName("analyticsSessionQualification");
        editorPanel.add(rowPanel);
        editorPanel.add(identityScroll);
        editorPanel.add(errorLabel);
        editorPanel.add(note);
        add(sessionRow);
        add(editorPanel);
        // Runs after every child is added, so labels in both rows get the foreground colour.
        applyForeground(this, foreground);
        com.calnera.bookmap.pipper.ui.HtmlLabels.autoFit(note, fontSize * 56);
        com.calnera.bookmap.pipper.ui.HtmlLabels.autoFit(errorLabel, fontSize * 56);
        // Fills the combo with the two built-in targets and any saved windows before instruments
        // arrive.
        setInstruments(List.of());
        refreshSessionButtons();
        // Labels are shortened and the prototype is chosen using font metrics, so a font change
        // forces a rebuild.
        targetCombo.addPropertyChangeListener("font",
                event -> setInstruments(instruments));
        // Each time field is sized to fit "23:59" and re-fitted whenever its font or border
        // changes.
        for (JTextField field : new JTextField[] {startField, endField}) {
            java.beans.PropertyChangeListener sizer = event ->
                    com.calnera.bookmap.pipper.ui.TextFieldSizer.fitToText(field, "23:59");
            field.addPropertyChangeListener("font", sizer);
            field.addPropertyChangeListener("border", sizer);
            com.calnera.bookmap.pipper.ui.TextFieldSizer.fitToText(field, "23:59");
        }
    }

    /**
     * Only the two time fields are passed; a null action is ignored.
     */
    void forEachTextField(Consumer<JTextComponent> action) {
        if (action != null) {
            action.accept(startField);
            action.accept(endField);
        }
    }

    /**
     * Unlike selectSession, accepts an errored session, does not notify the listener, and discards
     * any draft in the fields. A single space keeps the error label's height when there is no
     * error.
     */
    void setSession(SessionHours session) {
        this.session = session;
        refreshSessionButtons();
        deferredRunner.runWhenPopupClosed(() -> rebuildTargets(false));
        errorLabel.setText(session.getError() == null ? " " : session.getError());
    }

    /**
     * Copies the groups so later changes to the caller's iterable have no effect; null counts as
     * empty. The rebuild asks to keep any draft times.
     */
    void setInstruments(Iterable<SymbolGroup> groups) {
        List<SymbolGroup> copy = new ArrayList<>();
        if (groups != null) {
            for (SymbolGroup group : groups) {
                copy.add(group);
            }
        }
        instruments = Collections.unmodifiableList(copy);
        deferredRunner.runWhenPopupClosed(() -> rebuildTargets(true));
    }

    /**
     * Builds the list in this order: the two fixed defaults, then saved windows marked "(saved)",
     * then instruments. An instrument with an already-stored key replaces that label but keeps its
     * earlier position in the LinkedHashMap.
     */
    private void rebuildTargets(boolean preserveDraft) {
        List<TargetItem> next = new ArrayList<>();
        Map<String, String> stored = new LinkedHashMap<>();
        next.add(new TargetItem("US_STOCKS", "U.S. stocks defaults"));
        next.add(new TargetItem("US_EQUITY_FUTURES", "ES/MES/NQ/MNQ defaults"));
        for (String key : session.getWindows().keySet()) {
            if (!"US_STOCKS".equals(key) && !"US_EQUITY_FUTURES".equals(key)) {
                stored.put(key, SessionHours.displayName(key) + " (saved)");
            }
        }
        for (SymbolGroup group : instruments) {
            stored.put(group.getKey(), group.getLabel());
        }
        // Counts every stored entry, not only wide ones, so "Custom instrument 3" means the third
        // entry after the defaults.
        int custom = 0;
        for (Map.Entry<String, String> entry : stored.entrySet()) {
            custom++;
            // Labels wider than 20 times the font size are swapped for a numbered name and flagged
            // custom. At size 12 the limit is 240 px, and the full key then appears in the
            // identity area.
            boolean wide = targetCombo.getFontMetrics(targetCombo.getFont())
                    .stringWidth(entry.getValue()) > targetCombo.getFont().getSize() * 20;
            next.add(new TargetItem(entry.getKey(),
                    wide ? "Custom instrument " + custom : entry.getValue(), wide));
        }
        // Kept so the same key can be re-selected after the items are replaced.
        TargetItem selectedBeforeUpdate = (TargetItem) targetCombo.getSelectedItem();
        updating = true;
        // Items are replaced only when a key, label or custom flag differs, so an unchanged list
        // keeps its selection.
        if (!sameTargets(next)) {
            targetCombo.removeAllItems();
            for (TargetItem item : next) {
                targetCombo.addItem(item);
            }
            if (selectedBeforeUpdate != null) {
                for (int i = 0; i < targetCombo.getItemCount(); i++) {
                    if (selectedBeforeUpdate.key.equals(targetCombo.getItemAt(i).key)) {
                        targetCombo.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
        // The list always has at least the two defaults, so a widest item is always found and the
        // combo width fits every label.
        TargetItem widest = null; int width = -1;
        for (int i = 0; i < targetCombo.getItemCount(); i++) {
            TargetItem item = targetCombo.getItemAt(i);
            int w = targetCombo.getFontMetrics(targetCombo.getFont()).stringWidth(item.label);
            if (w > width) { width = w; widest = item; }
        }
        targetCombo.setPrototypeDisplayValue(widest);
        TargetItem selected = (TargetItem) targetCombo.getSelectedItem();
        boolean selectionPreserved = selectedBeforeUpdate != null && selected != null
                && selectedBeforeUpdate.key.equals(selected.key);
        updating = false;
        // Draft times survive only when the caller asked to keep them, the same key is still
        // selected, and a field is focused or differs from the loaded values.
        loadTarget(preserveDraft && selectionPreserved && isEdited());
    }

    /**
     * Focus counts as edited so a value being typed is not overwritten mid-edit.
     */
    private boolean isEdited() {
        return startField.isFocusOwner() || endField.isFocusOwner()
                || !startField.getText().equals(savedStart)
                || !endField.getText().equals(savedEnd);
    }

    private boolean sameTargets(List<TargetItem> next) {
        if (targetCombo.getItemCount() != next.size()) {
            return false;
        }
        for (int i = 0; i < next.size(); i++) {
            TargetItem current = targetCombo.getItemAt(i);
            TargetItem desired = next.get(i);
            if (!current.key.equals(desired.key) || !current.label.equals(desired.label)
                    || current.custom != desired.custom) {
                return false;
            }
        }
        return true;
    }

    /**
     * An errored session is never stored; refreshing the buttons reverts the clicked toggle to the
     * current mode.
     */
    private void selectSession(SessionHours next) {
        if (next.getError() != null) {
            errorLabel.setText(next.getError());
            refreshSessionButtons();
            return;
        }
        session = next;
        refreshSessionButtons();
        deferredRunner.runWhenPopupClosed(() -> rebuildTargets(false));
        if (sessionListener != null) {
            sessionListener.accept(next);
        }
    }

    /**
     * Shows the raw key in the identity area only for custom items. When the key has no window of
     * its own, it falls back to instrumentKeyFor with FUTURE for "family|" keys and STOCK
     * otherwise. If neither has a window, the fields are cleared. With preserveTimes it stops
     * after the identity update and leaves the fields and saved values as they are.
     */
    private void loadTarget(boolean preserveTimes) {
        TargetItem target = (TargetItem) targetCombo.getSelectedItem();
        if (target == null) {
            return;
        }
        identityArea.setText(target.custom ? target.key : "");
        identityArea.getAccessibleContext().setAccessibleName(target.custom ? target.key : "");
        identityArea.setCaretPosition(0);
        identityScroll.setVisible(target.custom);
        editorPanel.revalidate();
        SessionWindow window = session.getWindow(target.key);
        if (window == null) {
            String fallback = SessionHours.instrumentKeyFor(target.key,
                    target.key.startsWith("family|") ? "FUTURE" : "STOCK");
            window = session.getWindow(fallback);
        }
        if (preserveTimes) {
            return;
        }
        savedStart = window==null?"":window.startLabel();
        savedEnd = window==null?"":window.endLabel();
        startField.setText(savedStart);
        endField.setText(savedEnd);
    }

    /**
     * Under ChipButtonUI the selected chip is bolded. Otherwise colours change, and an unselected
     * button gets a border in the background colour so both states have the same size.
     */
    private void refreshSessionButtons() {
        updating = true;
        for (Map.Entry<SessionMode, JToggleButton> entry : sessionButtons.entrySet()) {
            boolean selected = entry.getKey() == session.getMode();
            entry.getValue().setSelected(selected);
            if (entry.getValue().getUI() instanceof ChipButtonUI) {
                entry.getValue().setFont(entry.getValue().getFont().deriveFont(
                        selected ? Font.BOLD : Font.PLAIN));
            } else {
                entry.getValue().setBackground(background);
                entry.getValue().setForeground(selected ? selectedForeground : foreground);
                entry.getValue().setBorder(BorderFactory.createLineBorder(
                        selected ? selectedForeground : background));
            }
        }
        updating = false;
    }

    /**
     * setLabelFor ties the label to its field; the accessible name is lowercased with Locale.ROOT
     * so the case mapping does not depend on the default locale.
     */
    private static void addLabeledField(JPanel row, String label, JComponent field) {
        JLabel labelComponent = new JLabel(label + ":");
        labelComponent.setLabelFor(field);
        row.add(labelComponent);
        row.add(field);
        field.getAccessibleContext().setAccessibleName("Analytics session " + label.toLowerCase(Locale.ROOT));
    }

    /**
     * Recurses through every container, but recolours only JLabels.
     */
    private static void applyForeground(Component component, Color foreground) {
        if (component instanceof JLabel) {
            component.setForeground(foreground);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyForeground(child, foreground);
            }
        }
    }

    /**
     * Climbs from the descendant to the direct child of parent. A component outside parent gets
     * Integer.MAX_VALUE and so sorts last in focus order.
     */
    private static int indexInContainer(Container parent, Component descendant) {
        Component current = descendant;
        while (current != null && current.getParent() != parent) {
            current = current.getParent();
        }
        if (current == null) {
            return Integer.MAX_VALUE;
        }
        for (int i = 0; i < parent.getComponentCount(); i++) {
            if (parent.getComponent(i) == current) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * toString returns the label so the combo renders it; custom marks a shortened label whose
     * full key goes to the identity area.
     */
    private static final class TargetItem {
        final String key;
        final String label;
        final boolean custom;

        TargetItem(String key, String label) {
            this(key, label, false);
        }

        TargetItem(String key, String label, boolean custom) {
            this.key = key;
            this.label = label;
            this.custom = custom;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
