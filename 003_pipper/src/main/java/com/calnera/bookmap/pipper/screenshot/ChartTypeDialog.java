/*
 * Shows a modal OK/Cancel panel with a chart-type box and a timeframe field, prefilled from an
 * existing capture record, and returns the choice as a lowercase chart-type key plus timeframe, or
 * null when the dialog is not confirmed. The timeframe field is enabled only while "Higher
 * timeframe" is selected, and its text is kept only for that type.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

public final class ChartTypeDialog {
    private ChartTypeDialog() {}

    public static ChartTypeChoice chooseChartType(Component anchor, String title, CaptureRecord current) {
        JComboBox<String> type = new PlaceholderComboBox<>(new String[] {
                "Other", "Higher timeframe", "Bookmap"
        });
        type.getAccessibleContext().setAccessibleName("Chart type");
        JTextField timeframe = new JTextField(12);
        timeframe.getAccessibleContext().setAccessibleName("Optional timeframe");
        // String.valueOf turns a null selection into "null", which simply leaves the field
        // disabled.
        ItemListener update = event -> timeframe.setEnabled(
                "Higher timeframe".equals(String.valueOf(type.getSelectedItem())));
        type.addItemListener(update);
        // Only the keys "higher-timeframe" and "bookmap" change the selection; any other stored
        // key leaves the box as constructed.
        if (current != null) {
            if ("higher-timeframe".equals(current.chartType)) {
                type.setSelectedItem("Higher timeframe");
            } else if ("bookmap".equals(current.chartType)) {
                type.setSelectedItem("Bookmap");
            }
            if (current.timeframe != null) {
                timeframe.setText(current.timeframe);
            }
        }
        // Run once by hand because setSelectedItem fires no event when the selection is unchanged
        // (for example with a null record), so the field could otherwise keep the wrong enabled
        // state; the lambda ignores its event, so null is fine.
        update.itemStateChanged(null);

        JLabel note = new JLabel("Timeframe is optional (for example 15m, 1h, 4h, Daily).");
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 4, 4, 8);
        panel.add(new JLabel("Chart type:"), c);
        c.gridx = 1;
        panel.add(type, c);
        c.gridx = 0; c.gridy = 1;
        panel.add(new JLabel("Timeframe:"), c);
        c.gridx = 1;
        panel.add(timeframe, c);
        c.gridx = 0; c.gridy = 2; c.gridwidth = 2;
        panel.add(note, c);
        // Any result other than OK_OPTION, such as closing the window, counts as cancel.
        boolean confirmed = FontSafe.showOption(anchor, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
        if (!confirmed) {
            return null;
        }
        String selected = String.valueOf(type.getSelectedItem());
        // Maps labels back to keys: "Bookmap" becomes "bookmap", and any other label, including
        // "Other", becomes "other".
        String chartType = "Higher timeframe".equals(selected)
                ? "higher-timeframe"
                : "Bookmap".equals(selected) ? "bookmap" : "other";
        // A timeframe typed or prefilled for another chart type is dropped as null.
        return new ChartTypeChoice(chartType,
                "higher-timeframe".equals(chartType) ? CaptureRecord.normalizeTimeframe(timeframe.getText()) : null);
    }

    /**
     * Immutable result; the package-private constructor means only this package creates it.
     */
    public static final class ChartTypeChoice {
        public final String chartType;
        public final String timeframe;

        ChartTypeChoice(String chartType, String timeframe) {
            this.chartType = chartType;
            this.timeframe = timeframe;
        }
    }
}
