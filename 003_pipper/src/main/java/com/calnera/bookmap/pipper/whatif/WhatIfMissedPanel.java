/*
 * Controls whether missed trades are added: an include toggle, setup and reason chip groups built
 * from report counts, and labels giving what the misses add. The current choice is one immutable
 * WhatIfStats.Filter in selection. Clicks build a new Filter, and updateSelection calls onChange
 * only when it differs from the current one. refresh(Report) writes the selection into the
 * controls under the updating flag, drops picks the report no longer offers, rebuilds chips when
 * the offered keys change, and fills the labels. setSelection and clearSelection change state
 * without calling onChange.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The included-misses section: the include toggle, the setup and reason
 * chips, and the counts of what the misses add.
 */
final class WhatIfMissedPanel {

    private static final int WRAP_WIDTH = 520;

    private final Theme theme;
    private final int fontSize;
    private final Runnable onChange;
    private final Consumer<AbstractButton> styler;

    private final JToggleButton includeToggle = new JToggleButton();
    private final ReasonGroup setupGroup;
    private final ReasonGroup reasonGroup;
    private final JPanel setupsPanel;
    private final JPanel reasonsPanel;
    private final JLabel statusLabel = blankLabel();
    private final JLabel sizeLabel = blankLabel();
    private final JLabel countLabel = blankLabel();
    private final JLabel unsizedLabel = blankLabel();
    private final JLabel noExitLabel = blankLabel();
    private final JLabel repeatLabel = blankLabel();
    private final JLabel noteLabel = blankLabel();
    private final JLabel footerLabel = blankLabel();
    private final JPanel bodyPanel = new JPanel();

    /**
     * Never null: setSelection and clearSelection substitute EMPTY.
     */
    private WhatIfStats.Filter selection = WhatIfStats.Filter.EMPTY;
    /**
     * True only while this class writes to the buttons, so that their action listeners do not
     * report programmatic changes.
     */
    private boolean updating;

    WhatIfMissedPanel(Theme theme, int fontSize,
                      Runnable onChange, Consumer<AbstractButton> styler) {
        this.theme = theme;
        this.fontSize = fontSize;
        // Null callbacks become no-ops so that later calls need no null checks.
        this.onChange = onChange != null ? onChange : () -> { };
        this.styler = styler != null ? styler : b -> { };

        bodyPanel.setName("whatIfMissedBody");
        bodyPanel.setOpaque(false);
        bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
        bodyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        ChipButtonUI.applyChip(includeToggle, theme, Theme.Accent.GOLD, fontSize);
        includeToggle.setName("whatIfMissedInclude");
        styleButton(includeToggle, WhatIfText.includeMissedLabel(0));
        // The toggle builds a new Filter that keeps the current symbol and strategy picks and
        // changes only the include flag.
        includeToggle.addActionListener(e -> {
            if (!updating) {
                updateSelection(WhatIfStats.Filter.of(
                    includeToggle.isSelected(), selection.getSymbols(), selection.getStrategies()));
            }
        });
        // Setup chips edit the filter's symbol set and reason chips its strategy set, as chosen by
        // the isSetup flag.
        setupGroup = new ReasonGroup("whatIfMissedSetup:", true);
        reasonGroup = new ReasonGroup("whatIfMissedReason:", false);
        setupsPanel = createSection("Setups", setupGroup.panel);
        reasonsPanel = createSection("Reasons", reasonGroup.panel);

        JPanel controlsRow = PanelFactory.createWrapPanel(theme.canvas, 4, 4);
        controlsRow.setOpaque(false);
        controlsRow.add(includeToggle);
        for (JComponent component : new JComponent[] {
            controlsRow, setupsPanel, reasonsPanel,
            statusLabel, WhatIfPanel2.markMuted(sizeLabel), WhatIfPanel2.markMuted(countLabel),
            WhatIfPanel2.markMuted(unsizedLabel), WhatIfPanel2.markMuted(noExitLabel),
            WhatIfPanel2.markMuted(repeatLabel), WhatIfPanel2.markMuted(noteLabel),
            WhatIfPanel2.markMuted(footerLabel),
            WhatIfPanel2.markMuted(createLabel("Added after every pick above and never sized. "
                + "Win or loss on the cards follows the money, as for every trade."))
        }) {
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
            bodyPanel.add(component);
        }

        // With no report, both chip sections are hidden and every count label is blank.
        refresh((ReportBuilder.Report) null);
    }

    JPanel getBodyPanel() { return bodyPanel; }

    WhatIfStats.Filter getSelection() { return selection; }

    void setSelection(WhatIfStats.Filter value) {
        // Only the field changes; refresh is needed to show the new selection.
        selection = value != null ? value : WhatIfStats.Filter.EMPTY;
    }

    void setIncludeCount(int count) {
        // Negative counts show as 0. styleButton writes visible text only to a button that has
        // none, so a later count reaches the toggle through the whatIf.plain property, the
        // accessible name and the styler.
        styleButton(includeToggle, WhatIfText.includeMissedLabel(Math.max(0, count)));
    }

    /**
     * The entries of the first set that the second set also holds, in the
     * first set's order.
     */
    static Set<String> intersect(Set<String> entered, Set<String> present) {
        // A copy is made so that neither argument is changed. For example, entered {A, B, C} and
        // present {C, A} give {A, C}.
        Set<String> kept = new LinkedHashSet<>(entered);
        kept.retainAll(present);
        return kept;
    }

    JToggleButton getIncludeToggle() { return includeToggle; }

    void clearSelection() {
        // Resets the state without calling onChange, and mutes the toggle's listener while
        // unselecting it.
        selection = WhatIfStats.Filter.EMPTY;
        updating = true;
        try {
            includeToggle.setSelected(false);
        } finally {
            updating = false;
        }
    }

    /**
     * The include toggle always follows the selection; its label count changes only when a report
     * is given.
     */
    void refresh(ReportBuilder.Report snapshot) {
        WhatIfStats.Summary summary = snapshot == null ? null : snapshot.getFees();
        updating = true;
        try {
            includeToggle.setSelected(selection.isFromSelection());
            if (summary != null) {
                styleButton(includeToggle, WhatIfText.includeMissedLabel(summary.getTotalCount()));
            }

            boolean hasSummary = summary != null;
            if (hasSummary) {
                // Drop picked chips the summary no longer offers and report
                // the change once the current event is done.
                Set<String> symbols = intersect(selection.getSymbols(),
                    summary.getSymbolCounts().keySet());
                Set<String> tags = intersect(selection.getStrategies(),
                    summary.getStrategyCounts().keySet());
                // For example, picks {A, B} with a report that offers only A become {A}, and
                // onChange is queued once. The queued call runs after this method has cleared
                // updating.
                if (!symbols.equals(selection.getSymbols()) || !tags.equals(selection.getStrategies())) {
                    selection = WhatIfStats.Filter.of(selection.isFromSelection(), symbols, tags);
                    SwingUtilities.invokeLater(onChange);
                }
            }

            // Empty maps with no report remove every chip from both groups.
            setupGroup.update(hasSummary ? summary.getSymbolCounts() : new LinkedHashMap<>(),
                selection.getSymbols());
            reasonGroup.update(hasSummary ? summary.getStrategyCounts() : new LinkedHashMap<>(),
                selection.getStrategies());
            setupsPanel.setVisible(hasSummary && !summary.getSymbolCounts().isEmpty());
            reasonsPanel.setVisible(hasSummary && !summary.getStrategyCounts().isEmpty());

            // Each label gets text only when there is a report and its count is positive;
            // otherwise it is cleared with null.
            WhatIfPanel2.setLabelText(statusLabel, hasSummary ? WhatIfText.addsMissedText(summary.getIncludedCount(),
                summary.getTotalPnl()) : null);
            WhatIfPanel2.setLabelText(sizeLabel, !hasSummary || summary.getIncludedCount() <= 0 ? null
                : WhatIfText.winnersLosersText(summary.getLongCount(),
                        summary.getLongPnl(), summary.getShortCount(),
                        summary.getShortPnl()));
            WhatIfPanel2.setLabelText(countLabel, !hasSummary || summary.getPendingCount() <= 0 ? null
                : WhatIfText.unknownResultsText(summary.getPendingCount()));
            WhatIfPanel2.setLabelText(unsizedLabel, !hasSummary || summary.getCancelledCount() <= 0 ? null
                : WhatIfText.noDollarsText(summary.getCancelledCount()));
            WhatIfPanel2.setLabelText(noExitLabel, !hasSummary || summary.getUnpricedCount() <= 0 ? null
                : WhatIfText.missNeedsFeeText(summary.getUnpricedCount()));
            WhatIfPanel2.setLabelText(repeatLabel, !hasSummary || summary.getFlaggedCount() <= 0 ? null
                : WhatIfText.enteredByYouText(summary.getFlaggedCount(),
                        summary.getIncludedCount()));
            WhatIfPanel2.setLabelText(noteLabel,
                !hasSummary || !summary.hasMultiTag() ? null
                : "A miss with two picked reasons is added once.");
        } finally {
            updating = false;
        }
        // Chips and section visibility may have changed, so the layout is redone.
        bodyPanel.revalidate();
        bodyPanel.repaint();
    }

    private void updateSelection(WhatIfStats.Filter next) {
        // An equal Filter reports nothing, so refresh echoes and repeated clicks do not trigger
        // onChange again.
        if (next.equals(selection)) {
            return;
        }
        selection = next;
        onChange.run();
    }

    private void styleButton(AbstractButton button, String text) {
        // The plain text and the accessible name are refreshed on every call, but the visible text
        // is written only once, while it is empty; the styler then applies the look.
        button.putClientProperty("whatIf.plain", text);
        button.getAccessibleContext().setAccessibleName(text);
        if (button.getText() == null || button.getText().isEmpty()) {
            button.setText(text);
        }
        styler.accept(button);
    }

    private JPanel createSection(String title, JPanel content) {
        JPanel section = new JPanel();
        section.setOpaque(false);
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        // The visible heading is normalized by Theme, while the accessible name keeps the raw
        // title.
        JLabel heading = new JLabel(Theme.normalizeLabel(title));
        heading.getAccessibleContext().setAccessibleName(title);
        heading.setForeground(theme.accentColor(Theme.Accent.GOLD));
        heading.setFont(Theme.boldTrackedFont(null, fontSize));
        heading.putClientProperty("whatIf.inked", Boolean.TRUE);
        HtmlLabels.autoFit(heading, WRAP_WIDTH);
        heading.getAccessibleContext().setAccessibleName(title);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.setAlignmentX(Component.LEFT_ALIGNMENT);
        section.add(heading);
        section.add(content);
        // Top padding of 6 is scaled with the font size so that spacing follows zoom.
        section.setBorder(BorderFactory.createEmptyBorder(
            Theme.zoomedSize(6, fontSize), 0, 0, 0));
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        return section;
    }

    private static JLabel blankLabel() {
        return createLabel(" ");
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(label, WRAP_WIDTH);
        return label;
    }

    /**
     * One chip per offered value, kept in the count map's order; prefix plus the value forms each
     * chip's component name.
     */
    private final class ReasonGroup {
        final JPanel panel = PanelFactory.createWrapPanel(null, 4, 4);
        final Map<String, JToggleButton> buttons = new LinkedHashMap<>();
        final String prefix;
        final boolean isSetup;

        ReasonGroup(String prefix, boolean isSetup) {
            this.prefix = prefix;
            this.isSetup = isSetup;
            panel.setOpaque(false);
        }

        void update(Map<String, Integer> counts, Set<String> selected) {
            // Key lists are compared in order, so the chips are rebuilt only when the offered
            // values or their order change. For example, keys [A, B] against existing [A, B] reuse
            // the buttons, while [B, A] rebuilds them.
            if (!new ArrayList<>(counts.keySet()).equals(new ArrayList<>(buttons.keySet()))) {
                panel.removeAll();
                buttons.clear();
                for (String value : counts.keySet()) {
                    JToggleButton button = ChipButtonUI.applyChip(
                        new JToggleButton(), theme, Theme.Accent.GOLD, fontSize);
                    button.setName(prefix + value);
                    button.setFont(includeToggle.getFont());
                    button.addActionListener(e -> {
                        if (!updating) {
                            toggle(value, button.isSelected());
                        }
                    });
                    buttons.put(value, button);
                    panel.add(button);
                }
                panel.revalidate();
            }
            for (Map.Entry<String, JToggleButton> entry : buttons.entrySet()) {
                // After the rebuild check the button keys match the count keys, so each chip gets
                // a count. The text reads as the value, a middle dot, then the count.
                String text = entry.getKey() + " · " + counts.get(entry.getKey());
                styleButton(entry.getValue(), text);
                // This runs from refresh while updating is true, so setting the selection fires no
                // toggle call.
                entry.getValue().setSelected(selected.contains(entry.getKey()));
            }
        }

        /**
         * Copies the current set, adds or removes the value, and keeps the include flag and the
         * other set unchanged.
         */
        void toggle(String value, boolean selected) {
            Set<String> next = new LinkedHashSet<>(
                isSetup ? selection.getSymbols() : selection.getStrategies());
            if (selected) {
                next.add(value);
            } else {
                next.remove(value);
            }
            updateSelection(isSetup
                ? WhatIfStats.Filter.of(selection.isFromSelection(), next, selection.getStrategies())
                : WhatIfStats.Filter.of(selection.isFromSelection(), selection.getSymbols(), next));
        }
    }
}
