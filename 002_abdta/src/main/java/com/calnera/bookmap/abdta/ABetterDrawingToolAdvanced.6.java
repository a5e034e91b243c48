package com.calnera.bookmap.abdta;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.actions.Layer1ExternalAction;
import velox.api.layer1.actions.annotations.Layer1ActionMetadata;
import velox.api.layer1.actions.annotations.Layer1ActionMetadataList;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/**
 * A Better Drawing Tool (ABDT) — a Bookmap strategy for drawing lines, zones,
 * arrows, measurers and notes on the chart, with a tool palette window and
 * hot-key actions.
 */
@Layer1Attachable
@Layer1Injectable
@Layer1StrategyName("A Better Drawing Tool")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ABetterDrawingToolAdvanced implements
        Layer1ApiAdminAdapter,
        Layer1ApiFinishable,
        Layer1ApiInstrumentAdapter,
        Layer1ApiInstrumentSpecificEnabledStateProvider,
        Layer1CustomPanelsGetter,
        Layer1ActionMapper,
        ScreenSpacePainterFactory {

    static final String VERSION = "0.2.8B";

    private static final String objectsTitle = "ABDT Objects";

    private static final int DEFAULT_LINE_WIDTH = 8;

    private static final int HIGHLIGHT_BOOST = 15;

    static final int panelWidth = 140;

    /**
     * 120_000_000_000 ns is 120 seconds, or two minutes.
     */
    static final long CACHE_TTL_NANOS = 120_000_000_000L;

    private static final Font labelFont = new Font("SansSerif", Font.BOLD, 12);

    private static final Color panelBackground = new Color(20, 20, 24, 220);

    private static final Color PANEL_BACKGROUND_DARK = new Color(18, 18, 22, 245);

    private static final Color textColor = new Color(236, 238, 242, 255);

    // Swatch colors offered in the palette window's color row.
    private static final String[] PALETTE = {
            "#ffffff", "#46be6e", "#eb5050", "#62b0ff",
            "#f5a623", "#2ee6c8", "#d268ff"
    };

    /**
     * This is the icon edge length in pixels.
     */
    private static final int ICON_SIZE = 22;

    private static final int WIDE_EXTENT = 60;

    private static final int NARROW_EXTENT = 40;

    // ---------------------------------------------------------------
    // State
    // ---------------------------------------------------------------

    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    // Persisted defaults for new drawings.
    private volatile Settings settings = new Settings();
    // Drawings scoped by instrument key.
    private final Map<String, List<Objects.Drawing>> objectsByInstrument = new ConcurrentHashMap<>();
    /**
     * This set is kept separately from objectsByInstrument, so adding or removing an instrument
     * has to update both.
     */
    private final Set<String> instrumentKeys = ConcurrentHashMap.newKeySet();
    // The always-on-top tool palette window.
    private volatile PaletteWindow palette = null;
    // The currently selected drawing, or null.
    private Objects.Drawing selectedObject = null;
    // The open note editor, or null.
    private volatile NoteEditor noteEditor = null;

    // ---------------------------------------------------------------
    // L1 wiring
    // ---------------------------------------------------------------

    @Layer1ActionMetadataList({
            @Layer1ActionMetadata(id = "abdta.support",      name = "Draw Buyers zone"),
            @Layer1ActionMetadata(id = "abdta.resistance",   name = "Draw Sellers zone"),
            @Layer1ActionMetadata(id = "abdta.hline",        name = "H-Line at cursor"),
            @Layer1ActionMetadata(id = "abdta.vline",        name = "V-Line at cursor"),
            @Layer1ActionMetadata(id = "abdta.ray",          name = "Ray at cursor"),
            @Layer1ActionMetadata(id = "abdta.note",         name = "Text note at cursor"),
            @Layer1ActionMetadata(id = "abdta.arrowup",      name = "Arrow up at cursor"),
            @Layer1ActionMetadata(id = "abdta.arrowdown",    name = "Arrow down at cursor"),
            @Layer1ActionMetadata(id = "abdta.deletelast",   name = "Delete last object"),
            @Layer1ActionMetadata(id = "abdta.deletenearest", name = "Delete nearest object"),
            @Layer1ActionMetadata(id = "abdta.deleteall",    name = "Delete all objects"),
            @Layer1ActionMetadata(id = "abdta.palette",      name = "Show tool palette"),
            @Layer1ActionMetadata(id = "abdta.objectswindow", name = "Show objects window"),
    })

    public class ActionHandler implements Layer1ExternalAction {
        @Override
        public void onShortcutChanged(String s, Set<String> set) {
            log("onShortcutChanged " + s + " -> " + set);
        }

        @Override
        public boolean performAction(final String name, final KeyEvent keyEvent) {
            log("performAction " + name);
            // Each action id declared in the metadata list above maps to exactly one branch. A new
            // id needs both an entry there and a case here.
            switch (name) {
                case "abdta.support" -> drawZoneAtCursor(Objects.Type.SUPPORT);
                case "abdta.resistance" -> drawZoneAtCursor(Objects.Type.RESISTANCE);
                case "abdta.hline" -> drawHLineAtCursor();
                case "abdta.vline" -> drawVLineAtCursor();
                case "abdta.ray" -> drawRayAtCursor();
                case "abdta.note" -> noteAtCursor();
                case "abdta.arrowup" -> drawArrowAtCursor(true);
                case "abdta.arrowdown" -> drawArrowAtCursor(false);
                case "abdta.deletelast" -> deleteLastObject();
                case "abdta.deletenearest" -> deleteNearestObject();
                case "abdta.deleteall" -> deleteAllObjects();
                case "abdta.palette" -> togglePalette();
                case "abdta.objectswindow" -> toggleObjectsWindow();
                // Unknown ids return false, so the caller knows the key event was not consumed.
                default -> { return false; }
            }
            return true;
        }

    }

    // URL of the remote version file.
    static final String VERSION_URL = "https://updates.example/abdt-advanced/version.json";

    /** Time zone choices offered for displaying timestamps. */

    static final String[] TIME_ZONES = {
            "America/New_York",
            "America/Chicago",
            "UTC",
            "Local",
    };

    /** Display names of the line styles, in the order of {@link #LINE_STYLES}. */
    static final String[] lineStyleNames = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};

    /** Line styles in the style combo's display order. */
    static final Objects.LineStyle[] LINE_STYLES = {
            Objects.LineStyle.SOLID,
            Objects.LineStyle.DOTTED,
            Objects.LineStyle.DASH_SMALL,
            Objects.LineStyle.DASH_LARGE,
    };

    /**
     * This is an immutable record of a target drawing with an index, a price and a time, all fixed
     * at construction.
     */
    private static final class Snapshot {
        final Objects.Drawing target; final int index; final double price; final long time;

        Snapshot(final Objects.Drawing t, final int i, final double p, final long ts) {
            target = t; index = i; price = p; time = ts;
        }
    }

    /** The always-on-top tool palette: tool toggle buttons plus the shared
        color and style controls. */

    private final class PaletteWindow {
        final JFrame frame = new JFrame("ABDT");

        /**
         * The map holds one button per tool. If a tool is passed to buildToolRow twice, the later
         * button replaces the earlier one here, and only that one is refreshed through the map.
         */
        private final Map<Tools.Tool, ToolButton> toolButtons = new EnumMap<>(Tools.Tool.class);
        private JComponent currentColorSwatch;
        // Label showing the count of objects on the chart last hovered.
        private JLabel countLabel;
        // Opens / closes the Objects window.
        private JButton customButton;
        private JSpinner widthSpinner;
        private JSpinner heightSpinner;
        private JSpinner fillSpinner;
        private JComboBox<String> styleCombo;
        // Set while the controls are being synced so their listeners don't
        // write the values back.
        private boolean syncing = false;



        PaletteWindow() {
            // As a UTILITY, always-on-top frame, the palette floats above the chart windows.
            frame.setType(Window.Type.UTILITY);
            frame.setAlwaysOnTop(true);
            // Closing only hides the frame, so the same PaletteWindow and its controls can be
            // shown again without being rebuilt.
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    // The bounds are saved on close as well as on move or resize.
                    saveWindowBounds();
                    log("palette hidden (X) — reopen via settings, the Show-tool-palette action, or the next attach");
                }
            });

            final JPanel root = new JPanel();
            root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
            root.setBorder(BorderFactory.createEmptyBorder(5, 6, 6, 6));

            // ------ HEADER — title, Objects-window button and settings gear ----
            root.add(buildHeaderRow());
            root.add(Box.createVerticalStrut(4));

            // ------ TOOLS — Select first, then the draw/delete tool groups ----
            root.add(buildSectionLabel("Select"));
            root.add(buildToolRow(Tools.Tool.SELECT));
            root.add(buildSection("Lines"));
            root.add(buildToolRow(Tools.Tool.HLINE, Tools.Tool.VLINE, Tools.Tool.RAY));
            root.add(buildSection("Shapes"));
            root.add(buildToolRow(Tools.Tool.RECT));
            root.add(buildSection("Arrows"));
            root.add(buildToolRow(Tools.Tool.ARROWUP, Tools.Tool.ARROWDOWN));
            root.add(buildSection("Measurers"));
            root.add(buildToolRow(Tools.Tool.MEASURE));
            root.add(buildToolRow(Tools.Tool.LONGPOS, Tools.Tool.SHORTPOS));
            root.add(buildSection("Zones"));
            root.add(buildToolRow(Tools.Tool.BUYERS, Tools.Tool.SELLERS));
            root.add(buildSection("Notes"));
            root.add(buildToolRow(Tools.Tool.NOTE));
            root.add(buildSection("Delete"));
            root.add(buildToolRow(Tools.Tool.DELETE));

            // ------ COLOUR + STYLE ----
            root.add(buildSection("Color"));
            root.add(buildColorRow());
            root.add(buildSection("Style"));
            root.add(buildStyleRow());

            frame.setContentPane(root);
            // ESC anywhere in the palette switches back to the Select tool.
            frame.getRootPane().registerKeyboardAction(
                    e -> selectTool(Tools.Tool.SELECT),
                    KeyStroke.getKeyStroke("ESCAPE"),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            // pack() runs before the saved bounds are restored, so restored bounds replace the
            // packed size. The platform placement is used only when nothing could be restored,
            // before the window is first shown.
            frame.pack();
            // This is called after every buildToolRow, so all tool buttons exist in toolButtons
            // when their state is first set.
            refreshToolButtons();
            if (!restoreWindowBounds()) {
                frame.setLocationByPlatform(true);
            }
            // Persist geometry whenever the user moves or resizes the window.
            frame.addComponentListener(new ComponentAdapter() {
                @Override public void componentMoved(final ComponentEvent e) { saveWindowBounds(); }
                @Override public void componentResized(final ComponentEvent e) { saveWindowBounds(); }
            });
        }

        // ------- header row ---------------------------------------------------

        private JComponent buildHeaderRow() {
            final JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
            wrap.setOpaque(false);
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Row 1 — title, Objects-window button and settings gear.
            final JPanel titleRow = new JPanel();
            titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
            titleRow.setOpaque(false);
            titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);

            final JLabel title = new JLabel("Draw");
            title.setFont(title.getFont().deriveFont(Font.BOLD, 11f));
            title.setForeground(new Color(150, 154, 162));
            titleRow.add(title);
            titleRow.add(Box.createHorizontalGlue());

            // Despite its generic name, this button only toggles the Objects window.
            customButton = new JButton(getCursorIcon());
            customButton.setFocusable(false);
            customButton.setMargin(new Insets(0, 5, 0, 5));
            customButton.setMaximumSize(new Dimension(28, 22));
            setTooltip(customButton,
                    "Open / close the Objects window (list of every drawn object). "
                    + "Same as the Show-objects-window hotkey.");
            customButton.addActionListener(e -> toggleObjectsWindow());
            titleRow.add(customButton);

            titleRow.add(Box.createHorizontalStrut(4));
            final JButton gear = new JButton(getGearIcon());
            gear.setFocusable(false);
            gear.setMargin(new Insets(0, 5, 0, 5));
            gear.setMaximumSize(new Dimension(28, 22));
            setTooltip(gear, "Open drawing settings (colors, sizes, tooltips, About)");
            gear.addActionListener(e -> openDrawingSettings());
            titleRow.add(gear);
            // Capping the height stops the vertical BoxLayout from stretching this row when the
            // frame is taller than needed. The width stays unbounded so the glue can push the
            // buttons to the right edge.
            titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
            wrap.add(titleRow);

            // Row 2 — object count, smaller and dimmer than the title.
            final JPanel countRow = new JPanel();
            countRow.setLayout(new BoxLayout(countRow, BoxLayout.X_AXIS));
            countRow.setOpaque(false);
            countRow.setAlignmentX(Component.LEFT_ALIGNMENT);

            // This starts with a count of 0; refreshCount replaces it with the live count at the
            // cursor.
            countLabel = new JLabel(Objects.objectCountText(0));
            countLabel.setFont(countLabel.getFont().deriveFont(Font.PLAIN, 10f));
            countLabel.setForeground(new Color(128, 132, 140));
            setTooltip(countLabel, "How many objects are on the chart you last hovered (live count).");
            countRow.add(countLabel);
            countRow.add(Box.createHorizontalGlue());
            // This applies the same height cap as the title row, at 16 px.
            countRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
            wrap.add(countRow);

            return wrap;
        }

        /** Refresh the object-count label. */
        void refreshCount() {
            // countLabel is assigned only in buildHeaderRow, so a call made before the header
            // exists is a no-op.
            if (countLabel == null) return;
            countLabel.setText(Objects.objectCountText(countObjectsAtCursor()));
        }


        /**
         * Each section is a 5 px gap, then a full-width divider, then the small group label.
         */
        private JComponent buildSection(final String title) {
            final JPanel section = new JPanel();
            section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
            section.setOpaque(false);
            section.setAlignmentX(Component.LEFT_ALIGNMENT);
            section.add(Box.createVerticalStrut(5));
            final JSeparator rule = new JSeparator();
            rule.setForeground(new Color(70, 72, 78));
            // Without a 2 px maximum height, the separator would grow to absorb extra vertical
            // space in the BoxLayout.
            rule.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
            rule.setAlignmentX(Component.LEFT_ALIGNMENT);
            section.add(rule);
            section.add(buildSectionLabel(title));
            return section;
        }

        /** The group label used under a divider: small, dim, plain 9.5pt,
            left-aligned. Shared by {@link #buildSection} and the standalone
            "Select" label. */
        private JComponent buildSectionLabel(final String title) {
            final JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 9.5f));
            label.setForeground(new Color(128, 132, 140));
            label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 0));
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            return label;
        }

        private JComponent buildToolRow(final Tools.Tool... tools) {
            final JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (int i = 0; i < tools.length; i++) {
                // The strut goes only between buttons, never before the first one. The trailing
                // glue keeps the row left-aligned.
                if (i > 0) row.add(Box.createHorizontalStrut(4));
                final ToolButton b = new ToolButton(tools[i]);
                // A put for a tool already present overwrites its earlier button.
                toolButtons.put(tools[i], b);
                row.add(b);
            }
            row.add(Box.createHorizontalGlue());
            return row;
        }

        // ------- colour row -----------------------------------------------

        private JComponent buildColorRow() {
            final JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
            wrap.setOpaque(false);
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Top row: "current" color preview square.
            final JPanel prevRow = new JPanel();
            prevRow.setLayout(new BoxLayout(prevRow, BoxLayout.X_AXIS));
            prevRow.setOpaque(false);
            prevRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.currentColorSwatch = createSwatchPreview();
            prevRow.add(this.currentColorSwatch);
            prevRow.add(Box.createHorizontalStrut(6));
            final JLabel curLabel = new JLabel("current");
            curLabel.setFont(curLabel.getFont().deriveFont(Font.PLAIN, 10f));
            curLabel.setForeground(new Color(150, 154, 162));
            prevRow.add(curLabel);
            prevRow.add(Box.createHorizontalGlue());
            wrap.add(prevRow);

            wrap.add(Box.createVerticalStrut(3));

            // Swatches.
            final JPanel swatches = new JPanel();
            swatches.setLayout(new BoxLayout(swatches, BoxLayout.X_AXIS));
            swatches.setOpaque(false);
            swatches.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A 3 px strut follows every swatch, including the last, which also spaces the
            // custom-color button from the swatches.
            for (final String rgb : PALETTE) {
                swatches.add(createColorButton(rgb));
                swatches.add(Box.createHorizontalStrut(3));
            }
            // Custom-color button at the end of the swatch row.
            swatches.add(createCustomColorButton());
            swatches.add(Box.createHorizontalGlue());
            wrap.add(swatches);
            return wrap;
        }

        // ------- style row (spinners + style combo) ------------------------

        /** Style sub-panel: labelled rows for Width / Text / Fill % / Style,
            each a small label followed by its control. */
        private JComponent buildStyleRow() {
            final JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
            wrap.setOpaque(false);
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);

            // The width spinner allows 1 to 3 in steps of 1. Each edit is clamped again by
            // Settings, persisted, and then triggers a repaint of all charts.
            widthSpinner = buildSpinner(Settings.clampLineWidth(settings.lineWidth), 1, 3, 1, v -> {
                settings.lineWidth = Settings.clampLineWidth(v);
                saveSettings();
                repaintAll();
            });
            // The text size spinner allows 8 to 36 pt.
            heightSpinner = buildSpinner(Settings.clampTextSize(settings.textSize), 8, 36, 1, v -> {
                settings.textSize = Settings.clampTextSize(v);
                saveSettings();
                repaintAll();
            });
            // Fill runs from 5 to 100 in steps of 5. The starting value and the target of each
            // edit both come from the current context (selected object or armed tool), not from a
            // single stored setting.
            fillSpinner = buildSpinner(currentSetting(), 5, 100, 5, v -> applyFillOpacity(v));
            wrap.add(buildLabeledRow("Width", widthSpinner,
                    "Line width (px) for new lines, rays, rect/measure outlines, arrows."));
            wrap.add(Box.createVerticalStrut(2));
            wrap.add(buildLabeledRow("Text", heightSpinner,
                    "Note text size (pt). Same setting as the gear dialog."));
            wrap.add(Box.createVerticalStrut(2));
            // This tooltip describes applyFillOpacity's two targets: the selected object, or the
            // next placement by the armed tool.
            wrap.add(buildLabeledRow("Fill %", fillSpinner,
                    "Fill opacity (%) \u2014 context-aware: edits the SELECTED object's opacity (a Buyers/Sellers zone uses its own; rect / measure / position use the shared fill), or sets it for the next object the armed tool places."));

            // The combo entries are display names only; the actual style comes from LINE_STYLES at
            // the same index.
            styleCombo = new JComboBox<>(lineStyleNames);
            // The combo index and LINE_STYLES share one order with lineStyleNames. The listener
            // indexes LINE_STYLES directly by the selected position, so reordering either array
            // alone applies the wrong style.
            styleCombo.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
            styleCombo.setMaximumSize(new Dimension(120, 22));
            styleCombo.setPreferredSize(new Dimension(120, 22));
            styleCombo.addActionListener(e -> {
                // This ignores the selection change made while syncing, so a refresh never
                // overwrites the selected line or the default style.
                if (syncing) return;
                applyLineStyle(LINE_STYLES[styleCombo.getSelectedIndex()]);
            });
            wrap.add(Box.createVerticalStrut(2));
            wrap.add(buildLabeledRow("Style", styleCombo,
                    "Line style (Solid / Dotted / Dash) \u2014 context-aware: edits the SELECTED line's style, or sets the default for new lines."));
            return wrap;
        }

        // ------- helpers ---------------------------------------------------

        private JComponent buildLabeledRow(final String title, final JComponent control, final String tooltip) {
            final JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            final JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 10f));
            label.setForeground(new Color(150, 154, 162));
            // A fixed 36 px label width keeps the Width, Text, Fill % and Style controls lined up
            // in one column.
            label.setPreferredSize(new Dimension(36, 18));
            label.setMaximumSize(new Dimension(36, 18));
            setTooltip(label, tooltip);
            row.add(label);
            row.add(Box.createHorizontalStrut(4));
            row.add(control);
            row.add(Box.createHorizontalGlue());
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
            return row;
        }

        /** A compact number spinner that commits on every valid edit and
            reports changes unless the controls are being synced. */
        private JSpinner buildSpinner(final int value, final int min, final int max, final int step,
                                      final IntConsumer onChange) {
            // SpinnerNumberModel throws IllegalArgumentException when the initial value lies
            // outside [min, max], so the value is clamped first. For example, a stored width of 8
            // (DEFAULT_LINE_WIDTH) would start the 1–3 width spinner at 3.
            final JSpinner spinner = new JSpinner(new SpinnerNumberModel(clamp(value, min, max), min, max, step));
            spinner.setMaximumSize(new Dimension(58, 22));
            spinner.setPreferredSize(new Dimension(58, 22));
            final JComponent editor = spinner.getEditor();
            // The check guards against a custom editor. With the default text editor,
            // commit-on-valid-edit makes typed digits update the model, and fire the listener,
            // without waiting for Enter or a focus change.
            if (editor instanceof JSpinner.DefaultEditor) {
                final JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
                if (textField.getFormatter() instanceof DefaultFormatter) {
                    ((DefaultFormatter) textField.getFormatter()).setCommitsOnValidEdit(true);
                }
            }
            spinner.addChangeListener(e -> {
                // Programmatic setValue calls made by syncFromSettings or refreshFillAndStyle stop
                // here, so they are not written back as user edits.
                if (syncing) return;
                // The model is built from int arguments, so its values are Integers and this cast
                // holds.
                onChange.accept((Integer) spinner.getValue());
            });
            return spinner;
        }

        /** Re-read every style control from the settings and the current
            fill / line style, without echoing the values back. */
        void syncFromSettings() {
            // The flag is raised before any control is touched and cleared in finally. If a
            // setValue throws, the listeners are still re-enabled; otherwise every later user edit
            // would be ignored.
            syncing = true;
            try {
                if (widthSpinner != null) {
                    widthSpinner.setValue(Settings.clampLineWidth(settings.lineWidth));
                }
                if (heightSpinner != null) {
                    heightSpinner.setValue(Settings.clampTextSize(settings.textSize));
                }
                if (fillSpinner != null) {
                    fillSpinner.setValue(currentSetting());
                }
                if (styleCombo != null) {
                    styleCombo.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
                }
            } finally {
                syncing = false;
            }
        }

        /** Refresh the fill spinner and style combo to the current fill and
            line style, without echoing the values back. */
        void refreshFillAndStyle() {
            // This takes the same no-echo guard as syncFromSettings, but only touches the two
            // context-dependent controls, leaving width and text size alone.
            syncing = true;
            try {
                if (fillSpinner != null) {
                    fillSpinner.setValue(currentSetting());
                }
                if (styleCombo != null) {
                    styleCombo.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
                }
            } finally {
                syncing = false;
            }
        }
    }

}
