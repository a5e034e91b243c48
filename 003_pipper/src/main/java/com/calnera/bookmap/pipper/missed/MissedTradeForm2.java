/*
 * Hosts a form panel handed in through showDialog, inside a card with a title, an optional gold
 * banner and a row of chip buttons. A non-null banner puts the card in edit mode, with Cancel and,
 * when a delete action is given, Delete. Without a banner it is in add mode, with Clear. The
 * incoming form is restyled once when it arrives. On every layout or resize, its buttons,
 * horizontal rows and text fields are refitted to the card's current width. Save fires once, then
 * stays disabled until onClose or the next showDialog re-enables it.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.SymbolIcon;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Card for the missed-trade wizard and editor.
 */
public final class MissedTradeForm2 extends RoundedPanel implements MissedTradeEditor.EditorListener {
    private final Theme theme;
    private final int fontSize;
    private final JLabel titleLabel = new JLabel();
    private final JLabel bannerLabel = new JLabel();
    private final JPanel bodyPanel = new JPanel(new BorderLayout());
    private final JPanel buttonPanel;
    private final JButton saveButton;
    private final JButton clearButton;
    private final JButton cancelButton;
    private final JButton deleteButton;
    /**
     * Save and cancel default to no-ops so the button listeners need no null check. onDelete alone
     * may be null, which hides Delete.
     */
    private Runnable onSave = () -> {};
    private Runnable onCancel = () -> {};
    private Runnable onDelete = null;

    public MissedTradeForm2(final Theme theme, final int fontSize) {
        // super and the zoomed sizes in this constructor use the raw font size. Labels and buttons
        // use the clamped this.fontSize, which is at least 13.
        super(new BorderLayout(0, Theme.zoomedSize(8, fontSize)), theme, fontSize, 10);
        this.theme = theme;
        this.fontSize = Math.max(13, fontSize);
        setName("missedForm");

        final JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        titleLabel.setText(Theme.normalizeLabel("Add a missed trade"));
        titleLabel.getAccessibleContext().setAccessibleName("Add a missed trade");
        titleLabel.setIcon(new SymbolIcon(SymbolIcon.Symbol.PLUS,
                theme.accentColor(Theme.Accent.GOLD), Theme.zoomedSize(14, fontSize)));
        titleLabel.setIconTextGap(Theme.zoomedSize(8, fontSize));
        titleLabel.setForeground(theme.labelText);
        titleLabel.setFont(Theme.boldTrackedFont(null, this.fontSize));
        HtmlLabels.autoFit(titleLabel, 400);
        titleLabel.getAccessibleContext().setAccessibleName("Add a missed trade");
        bannerLabel.setName("missedFormBanner");
        bannerLabel.setForeground(theme.accentColor(Theme.Accent.GOLD));
        bannerLabel.setFont(Theme.styledFont(10, Font.BOLD, this.fontSize));
        bannerLabel.setVisible(false);
        titleLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        bannerLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        header.add(titleLabel);
        header.add(bannerLabel);

        bodyPanel.setName("missedFormBody");
        bodyPanel.setOpaque(false);

        buttonPanel = PanelFactory.createWrapPanel(
                theme.outline, Theme.zoomedSize(8, fontSize), FlowLayout.TRAILING);
        buttonPanel.setOpaque(false);
        saveButton = createButton("Save", "missedFormSave", Theme.Accent.GOLD);
        clearButton = createButton("Clear", "missedFormClear", Theme.Accent.GOLD);
        cancelButton = createButton("Cancel", "missedFormCancel", Theme.Accent.GOLD);
        deleteButton = createButton("Delete", "missedFormDelete", Theme.Accent.RED);
        saveButton.addActionListener(e -> onSaveClicked());
        // Clear and Cancel both run the cancel callback. Only which one is visible differs between
        // add and edit mode.
        clearButton.addActionListener(e -> onCancel.run());
        cancelButton.addActionListener(e -> onCancel.run());
        deleteButton.addActionListener(e -> {
            if (onDelete != null) {
                onDelete.run();
            }
        });
        buttonPanel.add(saveButton);
        buttonPanel.add(clearButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(deleteButton);

        add(header, BorderLayout.NORTH);
        add(bodyPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // Refits on every resize as well as in doLayout, because wrapping depends on the card's
        // width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent event) {
                resizeColumns();
            }
        });
        // Starts in add mode. onDelete is still null, so Delete stays hidden.
        updateButtons(false);
    }

    private JButton createButton(final String text, final String name, final Theme.Accent accent) {
        final JButton button = ChipButtonUI.applyChip(new JButton(text), theme, accent, fontSize);
        button.setName(name);
        button.setFont(Theme.styledFont(10, Font.PLAIN, fontSize));
        return button;
    }

    private void updateButtons(final boolean edit) {
        clearButton.setVisible(!edit);
        cancelButton.setVisible(edit);
        // Delete needs both edit mode and a delete callback, which is why showDialog sets onDelete
        // before calling this.
        deleteButton.setVisible(edit && onDelete != null);
    }

    private void onSaveClicked() {
        // Save is disabled as soon as it fires. A second click, or Enter in the main field, does
        // nothing until onClose or the next showDialog.
        if (!saveButton.isEnabled()) {
            return;
        }
        saveButton.setEnabled(false);
        onSave.run();
    }

    @Override
    public void onClose() {
        // Called when the editor closes, and re-enables Save for the next use.
        saveButton.setEnabled(true);
    }

    public boolean isBannerVisible() {
        return bannerLabel.isVisible();
    }

    @Override
    public void showDialog(final JPanel form, final String banner, final Runnable save,
            final Runnable cancel, final Runnable delete) {
        // Each call replaces all three callbacks, so nothing carries over from a previous form.
        // Save is re-enabled because a previous save may have left it disabled.
        this.onSave = save == null ? () -> { } : save;
        saveButton.setEnabled(true);
        this.onCancel = cancel == null ? () -> { } : cancel;
        this.onDelete = delete;
        // A banner marks edit mode: it is shown, and Cancel and Delete replace Clear. Without a
        // banner, the label holds a single space and is hidden.
        final boolean hasBanner = banner != null;
        bannerLabel.setText(hasBanner ? banner : " ");
        bannerLabel.setVisible(hasBanner);
        updateButtons(hasBanner);
        bodyPanel.removeAll();
        if (form != null) {
            // Restyled before it is added, so fonts and layouts are settled before the first fit.
            measureWidth(form);
            bodyPanel.add(form, BorderLayout.CENTER);
            // Enter in the form's main text field saves through the same once-only guard as the
            // Save button.
            final JTextField primary = OptionDialog.findTextField(form);
            if (primary != null) {
                primary.addActionListener(e -> onSaveClicked());
            }
        }
        // Fitted now for the current width; doLayout fits again after the revalidate below.
        resizeColumns();
        revalidate();
        repaint();
        if (hasBanner) {
            // Deferred with invokeLater so it runs after this call's revalidate. It scrolls the
            // top of the card, at most 200 pixels of it, into view so the edit banner can be seen.
            SwingUtilities.invokeLater(() -> scrollRectToVisible(
                    new Rectangle(0, 0, getWidth(), Math.min(getHeight(), 200))));
        }
    }

    /** Raises small fonts, recolors labels and radio buttons and clears panel backgrounds throughout the form. */
    private void measureWidth(final Container root) {
        // Fonts smaller than fontSize are raised to it; for example, an 11-point label becomes 13
        // when fontSize is 13. Larger fonts are left alone.
        for (final Component component : root.getComponents()) {
            if (component.getFont() != null && component.getFont().getSize() < fontSize) {
                component.setFont(component.getFont().deriveFont((float) fontSize));
            }
            if (component instanceof JLabel) {
                component.setForeground(theme.labelText);
                final JLabel label = (JLabel) component;
                final boolean vertical = root instanceof JPanel
                        && ((JPanel) root).getLayout() instanceof BoxLayout
                        && ((BoxLayout) ((JPanel) root).getLayout()).getAxis() == BoxLayout.Y_AXIS;
                // Only plain multi-word labels directly inside a vertical BoxLayout are
                // auto-fitted. Labels with an icon, single words and text already in HTML keep
                // their text.
                if (vertical && label.getIcon() == null && label.getText() != null
                        && label.getText().contains(" ") && !label.getText().startsWith("<html>")) {
                    HtmlLabels.autoFit(label, 400);
                }
            }
            if (component instanceof JPanel) {
                ((JPanel) component).setOpaque(false);
                // GridLayout panels are switched to WrapLayout with zoomed gaps of 6 and 4.
                if (((JPanel) component).getLayout() instanceof GridLayout) {
                    ((JPanel) component).setLayout(new WrapLayout(
                            Theme.zoomedSize(6, fontSize), Theme.zoomedSize(4, fontSize)));
                }
            }
            if (component instanceof JRadioButton) {
                ((JRadioButton) component).setOpaque(false);
                component.setForeground(theme.labelText);
            }
            // Recursion stops at combo boxes and buttons, so their inner child components are not
            // restyled.
            if (component instanceof Container && !(component instanceof JComboBox)
                    && !(component instanceof AbstractButton)) {
                measureWidth((Container) component);
            }
        }
        if (root instanceof JPanel) {
            ((JPanel) root).setOpaque(false);
        }
    }

    @Override
    public void doLayout() {
        super.doLayout();
        resizeColumns();
    }

    private void resizeColumns() {
        // Width left for form content: the card width minus its insets and a zoomed 12 margin.
        final int available = getWidth() - getInsets().left - getInsets().right
                - Theme.zoomedSize(12, fontSize);
        // Zero or negative before the card is first sized, in which case nothing is fitted.
        if (available <= 0) {
            return;
        }
        fitContainer(bodyPanel, available);
    }

    private void fitContainer(final Container root, final int available) {
        // The root's x offset inside bodyPanel, found only when both are showing. The budget
        // shrinks by that offset; for example, available 300 with a panel 40 pixels in gives 260,
        // and never less than a zoomed 40.
        final int rootOrigin = root == bodyPanel || !root.isShowing() || !bodyPanel.isShowing()
                ? 0 : SwingUtilities.convertPoint(root, 0, 0, bodyPanel).x;
        final int budget = Math.max(Theme.zoomedSize(40, fontSize), available - Math.max(0, rootOrigin));
        for (final Component component : root.getComponents()) {
            if (component instanceof AbstractButton && !(component instanceof JRadioButton)) {
                final AbstractButton button = (AbstractButton) component;
                // The unwrapped text is stored once in a client property, so each pass wraps from
                // the original text, not from earlier HTML output.
                Object plain = button.getClientProperty("missedFormPlain");
                if (plain == null) {
                    plain = button.getText() == null ? "" : button.getText();
                    button.putClientProperty("missedFormPlain", plain);
                }
                final Insets buttonInsets = button.getInsets();
                final String wrapped = HtmlWrap.wrapHtml((String) plain, button.getFontMetrics(button.getFont()),
                        budget - buttonInsets.left - buttonInsets.right - 6);
                // This runs from doLayout, so text is set only when the wrapped form actually
                // changes.
                if (!wrapped.equals(button.getText())) {
                    button.setText(wrapped);
                }
            } else {
                if (component instanceof JPanel && ((JPanel) component).getLayout() instanceof BoxLayout
                        && ((BoxLayout) ((JPanel) component).getLayout()).getAxis() == BoxLayout.X_AXIS) {
                    final JPanel line = (JPanel) component;
                    // Stacking is one-way. A row that has been switched to vertical and flagged is
                    // not switched back when the card widens.
                    final boolean stacked = Boolean.TRUE.equals(line.getClientProperty("missedFormStacked"));
                    int width = 0;
                    for (final Component child : line.getComponents()) {
                        width += child.getPreferredSize().width;
                    }
                    // For example, children preferring 120, 90 and 100 pixels total 310. That
                    // exceeds a 260 budget, so the row becomes a vertical stack.
                    if (!stacked && width > budget) {
                        line.setLayout(new BoxLayout(line, BoxLayout.Y_AXIS));
                        for (final Component child : line.getComponents()) {
                            if (child instanceof JComponent) {
                                ((JComponent) child).setAlignmentX(LEFT_ALIGNMENT);
                            }
                            if (child instanceof JLabel) {
                                HtmlLabels.autoFit((JLabel) child, 120);
                            } else if (child instanceof JComponent && !(child instanceof Box.Filler)) {
                                // Capping the maximum at the preferred size keeps the other
                                // components from stretching across the stacked column. Box.Filler
                                // spacers are left as they are.
                                child.setMaximumSize(child.getPreferredSize());
                            }
                        }
                        line.putClientProperty("missedFormStacked", Boolean.TRUE);
                        line.revalidate();
                    }
                }
                if (component instanceof JTextField) {
                    final JTextField field = (JTextField) component;
                    // The field's original column count, at least 4, is cached because
                    // setColumns(0) below erases it.
                    Object columns = field.getClientProperty("missedFormColumns");
                    if (columns == null) {
                        columns = Math.max(4, field.getColumns());
                        field.putClientProperty("missedFormColumns", columns);
                    }
                    final FontMetrics metrics = field.getFontMetrics(field.getFont());
                    final Insets insets = field.getInsets();
                    final int wanted = metrics.charWidth('0') * (Integer) columns
                            + insets.left + insets.right + 4;
                    final int textWidth = metrics.stringWidth(field.getText())
                            + insets.left + insets.right + 4;
                    final int floor = metrics.charWidth('0') * 4 + insets.left + insets.right;
                    // The field takes its wanted column width, grows to fit the current text, is
                    // capped at the budget, and never drops below four digits. For example, digit
                    // width 8, 10 columns and insets of 3 and 3 give a wanted width of 90. Text
                    // measuring 150 gives 160, which a 120 budget caps, so the field ends up 120
                    // wide.
                    final int width = Math.max(floor, Math.min(budget, Math.max(wanted, Math.min(textWidth, budget))));
                    // With zero columns, JTextField no longer overrides the width, so the explicit
                    // preferred size set below takes effect.
                    field.setColumns(0);
                    final Dimension preferred = new Dimension(width, field.getPreferredSize().height);
                    // Set only on change, so repeated doLayout passes do not keep resetting the
                    // same size.
                    if (!preferred.equals(field.getPreferredSize())) {
                        field.setPreferredSize(preferred);
                        field.setMaximumSize(preferred);
                    }
                } else if (component instanceof Container && !(component instanceof JComboBox)) {
                    // Nested containers get the full available width again. Each subtracts its own
                    // offset inside bodyPanel when it computes its budget.
                    fitContainer((Container) component, available);
                }
            }
        }
    }

    JComponent saveComponent() {
        return saveButton;
    }
}
