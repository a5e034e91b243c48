/*
 * Collapsible Swing panel for exploring a hypothetical uniform trade size. A toggle button shows
 * or hides a details area holding a size spinner, two result labels and the simulator's
 * disclaimer. Spinner changes go to sizeListener as ints, and toggle clicks go to expandListener.
 * The owner is expected to rerun the simulation and pass the result to showResult. The toggle text
 * is re-wrapped on every resize. getVisibleText gathers the panel's text by walking its component
 * tree.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import com.calnera.bookmap.pipper.ui.FontSafe;

/** Explorative side panel for the deterministic uniform-size simulator. */
public final class UniformSizePanel extends JPanel {
    /**
     * Clamped to at least 10 and pushed to every child by applyFont.
     */
    private final int fontSize;
    private final JButton toggleButton = new JButton();
    private final JPanel detailsPanel = new JPanel();
    /**
     * The range 1 to 10,000 matches what UniformSizeSimulator.simulate accepts, so getTargetSize
     * always passes its check.
     */
    private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10_000, 1));
    private final JLabel usageLabel = new JLabel();
    private final JLabel grossLabel = new JLabel();
    private final JLabel disclaimerLabel = new JLabel();
    private final IntConsumer sizeListener;
    private final Consumer<Boolean> expandListener;
    private boolean expanded;

    public UniformSizePanel(int fontSize,
                            boolean expanded,
                            IntConsumer sizeListener,
                            Consumer<Boolean> expandListener,
                            Color background,
                            Color border) {
        super(new BorderLayout(0, 4));
        this.fontSize = Math.max(10, fontSize);
        this.sizeListener = sizeListener;
        this.expandListener = expandListener;

        setBackground(background);
        setBorder(BorderFactory.createLineBorder(border.darker()));
        toggleButton.setHorizontalAlignment(SwingConstants.LEFT);
        toggleButton.getAccessibleContext().setAccessibleName("Trade a different size collapse control");
        // A click flips the state and then reports the new value; calling setExpanded directly
        // does not notify expandListener.
        toggleButton.addActionListener(event -> {
            setExpanded(!this.expanded);
            if (this.expandListener != null) {
                this.expandListener.accept(this.expanded);
            }
        });

        detailsPanel.setOpaque(false);
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));
        JPanel controlRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        controlRow.setOpaque(false);
        JLabel sizeLabel = new JLabel("Uniform starting size:");
        sizeLabel.setLabelFor(sizeSpinner);
        sizeSpinner.getAccessibleContext().setAccessibleName("Hypothetical uniform starting size");
        // Fires on every model value change, including setTargetSize calls that change the value,
        // and reports the current value as an int.
        sizeSpinner.addChangeListener(event -> {
            if (this.sizeListener != null) {
                this.sizeListener.accept(getTargetSize());
            }
        });
        controlRow.add(sizeLabel);
        controlRow.add(sizeSpinner);
        detailsPanel.add(controlRow);
        detailsPanel.add(usageLabel);
        detailsPanel.add(grossLabel);
        disclaimerLabel.setText("<html>" + UniformSizeSimulator.DISCLAIMER + "</html>");
        detailsPanel.add(disclaimerLabel);

        add(toggleButton, BorderLayout.NORTH);
        add(detailsPanel, BorderLayout.CENTER);
        // Runs after all children are added so the recursive walk reaches them; this is also where
        // the spinner editor gets its six-column field.
        applyFont(this);
        setExpanded(expanded);
        // Shows placeholder text until the first result arrives.
        showResult(null);
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { refreshToggleText(); }
        });
    }

    public boolean getExpanded() { return expanded; }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        detailsPanel.setVisible(expanded);
        refreshToggleText();
    }

    private void refreshToggleText() {
        String label = FontSafe.disclosureLabel(toggleButton, expanded,
                "Trade a different size (simulated)");
        toggleButton.getAccessibleContext().setAccessibleDescription(label);
        // Before the first layout the width is 0, so 520 is used instead. Insets and a 12 pixel
        // margin are then subtracted: 520 with insets of 14 and 14 gives 480.
        int availableWidth = (getWidth() > 0 ? getWidth() : 520)
                - toggleButton.getInsets().left - toggleButton.getInsets().right - 12;
        String html = com.calnera.bookmap.pipper.ui.HtmlWrap.wrapHtml(label,
                toggleButton.getFontMetrics(toggleButton.getFont()), availableWidth);
        // An unchanged text is not set again, so a resize does not revalidate and repaint the
        // button needlessly.
        if (!html.equals(toggleButton.getText())) {
            toggleButton.setText(html);
        }
    }

    public int getTargetSize() { return ((Number) sizeSpinner.getValue()).intValue(); }

    public void setTargetSize(int targetSize) { sizeSpinner.setValue(targetSize); }

    public void showResult(UniformSizeSimulator.UniformSizeResult result) {
        if (result == null) {
            usageLabel.setText("No result for these filters.");
            grossLabel.setText("Hypothetical gross P&L: not available");
            return;
        }
        usageLabel.setText("Used " + result.getUsedCount() + " of " + result.getTradeCount()
                + " · no dollars " + result.getNoDollarsCount()
                + " · no size " + result.getNoSizeCount()
                + " · too large " + result.getTooLargeCount());
        // Locale.US fixes the separators, and %+ always prints a sign. Observed 1234.5 with
        // hypothetical 2469 gives "Difference $+1,234.50". A NaN hypothetical total, which the
        // simulator returns when no trade was used, shows the unavailable text instead.
        grossLabel.setText(Double.isFinite(result.getHypotheticalPnl())
                ? String.format(Locale.US, "Observed gross $%,.2f · Hypothetical gross $%,.2f · Difference $%+,.2f",
                result.getObservedPnl(), result.getHypotheticalPnl(), result.getDifference())
                : "Hypothetical gross P&L: not available");
    }

    public String getVisibleText() {
        StringBuilder text = new StringBuilder();
        // The walk ignores visibility, so the detail labels are included even while the panel is
        // collapsed.
        appendText(this, text);
        return text.toString();
    }

    private void applyFont(Component component) {
        component.setFont(component.getFont().deriveFont((float) fontSize));
        // Fixes the spinner's text field at six columns instead of letting it size to its content.
        if (component instanceof JSpinner.DefaultEditor) {
            ((JSpinner.DefaultEditor) component).getTextField().setColumns(6);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyFont(child);
            }
        }
    }

    /**
     * A button contributes its accessible description when set, which refreshToggleText fills with
     * the unwrapped label, and otherwise its possibly HTML text. A label contributes its raw text,
     * including the disclaimer's html tags. Every piece is followed by a space.
     */
    private static void appendText(Component component, StringBuilder text) {
        if (component instanceof AbstractButton
                && ((AbstractButton) component).getAccessibleContext().getAccessibleDescription() != null) {
            text.append(((AbstractButton) component).getAccessibleContext().getAccessibleDescription()).append(' ');
        } else if (component instanceof AbstractButton) {
            text.append(((AbstractButton) component).getText()).append(' ');
        } else if (component instanceof JLabel) {
            text.append(((JLabel) component).getText()).append(' ');
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                appendText(child, text);
            }
        }
    }
}
