/*
 * Connects the Trade Markup settings controls to two stores: colours, visibility flags and shape
 * geometry sit in the markup properties, while line weights, connector style, detail level, scope,
 * collapse mode and the theme undo and applied marks sit in the settings fields. Each control
 * builder reads the current stored value into its control through a sync action and registers that
 * action with the binder against the control. On a user change it writes the new value back,
 * saves, and calls refreshMarkup. refreshMarkup rebuilds the live style with applyToStyle and then
 * reloads the trades. applyTheme overwrites both stores at once and then runs the binder's pending
 * tasks.
 */
package com.calnera.bookmap.pipper.markup;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.markup2.CalloutStore;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet;
import com.calnera.bookmap.pipper.markup2.MarkupPalette;
import com.calnera.bookmap.pipper.markup2.MarkupStyle;
import com.calnera.bookmap.pipper.markup2.MarkupTheme;
import com.calnera.bookmap.pipper.markup2.MarkupVisibility;
import com.calnera.bookmap.pipper.markup2.Opacity;
import com.calnera.bookmap.pipper.markup2.ToolPalettes;
import com.calnera.bookmap.pipper.markup2.WindowTasks;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The Trade Markup settings section's host: values live in the add-on's settings and in the
 * {@code markupColor*}, {@code markupShow*} and {@code markupGeo*} properties saved beside them.
 */
public final class MarkupSettingsBinding implements MarkupSettingsPage.MarkupSettingsHost {

    /**
     * Handed to the settings page unchanged through rowWidth and rowInset.
     */
    private static final int ROW_WIDTH = 360;
    private static final int ROW_INSET = 12;

    private final Pipper.PipperSettings settings;
    /**
     * Keys absent from these properties fall back to shipped values, because setProperty removes a
     * key when it is given an empty value.
     */
    private final Properties markup;
    private final Runnable save;
    private final Runnable refreshTrades;
    private final File layoutsFile;
    /**
     * Holds each control's sync action, registered through addTask. applyTheme runs its pending
     * tasks after rewriting the stored values.
     */
    private final WindowTasks binder = new WindowTasks();

    /**
     * @param markup      the markup properties, saved together with the settings by {@code save}
     * @param layoutsFile the remembered callout layouts ({@code ~/.pipper/markup-layouts.properties})
     */
    public MarkupSettingsBinding(Pipper.PipperSettings settings, Properties markup, Runnable save,
            Runnable refreshTrades, File layoutsFile) {
        this.settings = settings;
        this.markup = markup;
        this.save = save;
        this.refreshTrades = refreshTrades;
        this.layoutsFile = layoutsFile;
    }

    /** Makes the live markup style follow the stored values. */
    private void applyToStyle() {
        // The two line weights are kept in the settings rather than the properties. They are
        // therefore layered onto the palette read from the properties, with each parse given its
        // default weight to fall back on.
        MarkupPalette palette = MarkupPalette.readFrom(markup)
                .withLevelWeight(MarkupPalette.LineWeight.parse(settings.markupLevelWeight,
                        MarkupPalette.defaultLevelWeight))
                .withConnectorWeight(MarkupPalette.LineWeight.parse(settings.markupConnectorWeight,
                        MarkupPalette.defaultConnectorWeight));
        MarkupStyle.applyConfig(palette, MarkupVisibility.fromProperties(markup),
                MarkupGeometrySet.fromProperties(markup));
        // Detail level is applied on its own, after the palette, visibility and geometry.
        MarkupStyle.setDensity(MarkupStyle.parseDensity(settings.markupDetailLevel));
    }

    @Override public MarkupTheme getUndoTheme() {
        // A null or empty undo string means there is no previous look, so null is returned without
        // parsing.
        return settings.markupThemeUndo == null || settings.markupThemeUndo.isEmpty()
                ? null : MarkupTheme.parse(settings.markupThemeUndo, "undo");
    }

    @Override public void applyTheme(MarkupTheme theme, boolean rememberForUndo) {
        // The snapshot has to be taken before the writes below, or it would capture the incoming
        // theme instead of the look being replaced.
        if (rememberForUndo) {
            // The look that is live now: every colour, the shapes, the connector and both weights.
            MarkupPalette current = MarkupPalette.readFrom(markup);
            Map<MarkupPalette.Role, Color> colors = new EnumMap<>(MarkupPalette.Role.class);
            for (MarkupPalette.Role role : MarkupPalette.Role.values()) colors.put(role, current.colorOf(role));
            // The previous look is stored as a serialized theme in the settings, so it is saved
            // with them. getUndoTheme parses it back under the id "undo".
            settings.markupThemeUndo = new MarkupTheme("undo", "Previous look", true, colors,
                    MarkupGeometrySet.fromProperties(markup), getConnectorStyle(),
                    MarkupPalette.LineWeight.parse(settings.markupLevelWeight, MarkupPalette.defaultLevelWeight),
                    MarkupPalette.LineWeight.parse(settings.markupConnectorWeight,
                            MarkupPalette.defaultConnectorWeight)).serialize();
        }
        // Colours and geometry go into the properties, while weights, connector shape and the
        // applied theme id go into the settings. Saving and refreshing come only after every part
        // is written.
        theme.toStyle().writeTo(markup);
        theme.getGeometry().writeTo(markup);
        settings.markupLevelWeight = theme.getLevelWeight().name();
        settings.markupConnectorWeight = theme.getConnectorWeight().name();
        settings.markupConnectorStyle = MarkupStyle.connectorShapeName(theme.getConnectorShape());
        settings.markupThemeApplied = theme.getId();
        saveSettings();
        refreshMarkup();
        binder.runPending();
    }

    @Override public Pipper.PipperSettings getSettings() { return settings; }
    @Override public void saveSettings() { save.run(); }
    @Override public WindowTasks getBinder() { return binder; }
    @Override public String localize(String english) { return english; }

    /**
     * Height stays at the control's own preferred height. Setting the maximum size as well keeps a
     * stretching layout from widening the control past the given width.
     */
    @Override public void styleControl(JComponent control, String label, int width) {
        // Full-width controls share the row width; the label is already on the control.
        Dimension size = new Dimension(width, control.getPreferredSize().height);
        control.setPreferredSize(size);
        control.setMaximumSize(size);
    }

    @Override public JButton createButton(String text, String tip) {
        JButton button = new JButton(text);
        button.setToolTipText(tip);
        button.setFocusable(false);
        return button;
    }

    @Override public JComponent createOverlayToggle(MarkupVisibility.Element2 element) {
        JCheckBox box = new JCheckBox(element.getLabel());
        box.setToolTipText(element.getDescription());
        // Visibility is re-read from the properties on every sync, so the box follows changes made
        // elsewhere, such as an applied theme.
        Runnable sync = () -> box.setSelected(MarkupVisibility.fromProperties(markup).isVisible(element));
        sync.run();
        box.addActionListener(e -> {
            // This is a read-modify-write of the whole visibility set: only this element's flag
            // changes and the other elements' flags are written back as they were.
            MarkupVisibility.fromProperties(markup).withVisible(element, box.isSelected()).saveTo(markup);
            saveSettings();
            refreshMarkup();
        });
        binder.addTask(box, sync);
        // The colours this element draws with sit beside its switch.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.add(box);
        // The element's colour swatches are added after its check box, on the same left-aligned
        // row.
        for (MarkupPalette.Role role : ToolPalettes.toolsFor(element)) row.add(createColorControl(role));
        return row;
    }

    @Override public MarkupStyle.LabelDensity getDetailLevel() { return MarkupStyle.parseDensity(settings.markupDetailLevel); }
    @Override public void refreshMarkup() {
        applyToStyle();
        refreshTrades.run();
    }
    @Override public MarkupStyle.Scope getScope() { return MarkupStyle.parseScope(settings.markupScope); }
    @Override public void refreshTrades() { refreshTrades.run(); }
    @Override public MarkupStyle.LockMode getCollapseMode() { return MarkupStyle.parseLockMode(settings.markupCollapseMode); }
    @Override public MarkupStyle.ConnectorShape getConnectorStyle() { return MarkupStyle.parseConnectorShape(settings.markupConnectorStyle); }

    @Override public JComponent createWeightControl(String text, String tip, boolean level) {
        MarkupPalette.LineWeight[] weights = MarkupPalette.LineWeight.values();
        String[] labels = new String[weights.length];
        for (int i = 0; i < weights.length; i++) labels[i] = weights[i].getLabel();
        PlaceholderComboBox<String> combo = new PlaceholderComboBox<>(labels);
        combo.setToolTipText(tip);
        combo.setFocusable(false);
        // Selection is by ordinal, which relies on the combo labels being built in the same order
        // as the weights array.
        Runnable sync = () -> combo.setSelectedIndex(MarkupPalette.LineWeight.parse(
                level ? settings.markupLevelWeight : settings.markupConnectorWeight,
                level ? MarkupPalette.defaultLevelWeight : MarkupPalette.defaultConnectorWeight).ordinal());
        sync.run();
        combo.addActionListener(e -> {
            // With no selection (index -1) an empty name is stored. The next parse then receives
            // the default weight alongside it.
            String name = combo.getSelectedIndex() < 0 ? "" : weights[combo.getSelectedIndex()].name();
            if (level) settings.markupLevelWeight = name; else settings.markupConnectorWeight = name;
            saveSettings();
            refreshMarkup();
        });
        binder.addTask(combo, sync);
        return SettingsPanel.createRow(text, combo);
    }

    @Override public JComponent createOpacityControl() {
        JSlider slider = new JSlider(Opacity.MIN_PERCENT, Opacity.MAX_PERCENT);
        Runnable sync = () -> slider.setValue(Opacity.toPercent(MarkupGeometrySet.fromProperties(markup).getFillAlpha()));
        sync.run();
        slider.addChangeListener(e -> {
            // The value is committed only when the drag ends, so a drag causes one save and
            // refresh instead of one per step.
            if (slider.getValueIsAdjusting()) return;
            // The slider's percent is turned into the stored alpha text before being written
            // through the geometry key.
            setShapeWeight(MarkupGeometrySet.GeoSetting.FILL_ALPHA,
                    MarkupGeometrySet.formatAlphaFromFactory(slider.getValue()));
        });
        binder.addTask(slider, sync);
        return SettingsPanel.createRow(MarkupGeometrySet.GeoSetting.FILL_ALPHA.getLabel(), slider);
    }

    @Override public JComponent createThicknessControl() {
        return createOptionControl(MarkupGeometrySet.GeoSetting.BOX_BORDER_PX);
    }

    @Override public JComponent createShapeControl(MarkupGeometrySet.GeoSetting geo) {
        return createOptionControl(geo);
    }

    /** A drop-down over a setting's stored option texts, shown with their labels. */
    private JComponent createOptionControl(MarkupGeometrySet.GeoSetting geo) {
        String[] options = geo.getOptions();
        PlaceholderComboBox<String> combo = new PlaceholderComboBox<>(geo.getOptionLabels());
        combo.setToolTipText(geo.getHelp());
        combo.setFocusable(false);
        // indexOf gives -1 when the stored text matches none of the options, and that index is
        // passed to the combo as it is.
        Runnable sync = () -> combo.setSelectedIndex(
                java.util.Arrays.asList(options).indexOf(MarkupGeometrySet.fromProperties(markup).settingText(geo)));
        sync.run();
        combo.addActionListener(e -> {
            // A negative index is skipped, since it would fall outside the options array.
            if (combo.getSelectedIndex() >= 0) setShapeWeight(geo, options[combo.getSelectedIndex()]);
        });
        binder.addTask(combo, sync);
        return SettingsPanel.createRow(geo.getLabel(), combo);
    }

    @Override public JComponent createColorControl(MarkupPalette.Role role) {
        JButton swatch = createButton(" ", role.getDescription());
        Runnable sync = () -> swatch.setBackground(MarkupPalette.readFrom(markup).colorOf(role));
        sync.run();
        swatch.addActionListener(e -> {
            // showDialog returns null when the dialog is cancelled, in which case the stored
            // colour is kept.
            Color chosen = JColorChooser.showDialog(swatch, role.getLabel(), swatch.getBackground());
            if (chosen == null) return;
            // Stored as #RRGGBBAA; for example, opaque red (255, 0, 0, 255) becomes "#FF0000FF".
            // The swatch is then re-synced from the stored palette rather than painted with the
            // chosen colour directly.
            setColor(role, String.format("#%02X%02X%02X%02X", chosen.getRed(), chosen.getGreen(),
                    chosen.getBlue(), chosen.getAlpha()));
            sync.run();
        });
        binder.addTask(swatch, sync);
        // Chrome roles get their own labelled row. Any other role returns the bare swatch, which
        // createOverlayToggle places beside its element's check box.
        return role.getScope() == MarkupPalette.Layer.CHROME ? SettingsPanel.createRow(role.getLabel(), swatch) : swatch;
    }

    @Override public void setColor(MarkupPalette.Role role, String hex) {
        setProperty(role.getKey(), hex);
    }

    @Override public void setShapeWeight(MarkupGeometrySet.GeoSetting geo, String value) {
        setProperty(geo.getPropertyKey(), value);
    }

    /** An empty value removes the key, so the shipped value applies again. */
    private void setProperty(String key, String value) {
        // Both null and empty values remove the key; any other value replaces the key's current
        // value.
        if (value == null || value.isEmpty()) markup.remove(key); else markup.setProperty(key, value);
        saveSettings();
        refreshMarkup();
    }

    @Override public void confirmLayoutReset(Component anchor) {
        // The layout file is deleted only on OK. Cancel or any other result from the dialog leaves
        // it in place.
        if (FontSafe.showOption(anchor, "Forget every callout position you have arranged, for all trades?",
                "Reset markup layout", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                == JOptionPane.OK_OPTION) {
            // After deleting the file, refreshMarkup runs so trades are redrawn.
            CalloutStore.deleteFile(layoutsFile);
            refreshMarkup();
        }
    }

    @Override public int rowWidth() { return ROW_WIDTH; }
    @Override public int rowInset() { return ROW_INSET; }
}
