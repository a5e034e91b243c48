package com.calnera.bookmap.abdta;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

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

    private static final String OBJECTS_TITLE = "ABDT Objects";

    private static final int INSET = 8;

    static final int DEFAULT_WIDTH = 140;

    // 120 seconds in nanoseconds.
    static final long TIME_SPAN_NANOS = 120000000000L;

    private static final Color PANEL_BACKGROUND = new Color(18, 18, 22, 245);

    private static final Color PANEL_FOREGROUND = new Color(236, 238, 242, 255);

    private static final int DEFAULT_PANEL_WIDTH = 220;

    /**
     * Every swatch uses the "#rrggbb" form that parseHexColor accepts.
     */
    private static final String[] SWATCH_COLORS = {"#ffffff", "#46be6e", "#eb5050", "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff"};

    private static final int BUTTON_SIZE = 22;

    private static final int LABEL_WIDTH = 60;

    /**
     * Settings and the log file live under the user's home directory, in a dot-prefixed folder.
     */
    private static final Path SETTINGS_DIR = Paths.get(System.getProperty("user.home"), ".abdt-advanced");

    private static final Path SETTINGS_FILE = SETTINGS_DIR.resolve("settings.properties");

    private static final Path LOG_FILE = SETTINGS_DIR.resolve("abdta.log");

    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Object LOCK = new Object();

    private volatile Settings settings = new Settings();

    private volatile ObjectPainter activePainter = null;

    // Per-instrument list of drawings.
    private final Map<String, List<Objects.Drawing>> objectsByInstrument = new ConcurrentHashMap<>();

    private final Set<String> instrumentKeys = ConcurrentHashMap.newKeySet();

    private final Map<String, Objects.InstrumentInfo> instrumentInfo = new ConcurrentHashMap<>();

    private volatile ChartOverlay infoWindow   = null;

    private volatile PaletteWindow palette = null;

    private final Tools.ToolState toolState = new Tools.ToolState();

    // Currently selected (highlighted) drawing, or null if nothing picked.
    private Objects.Drawing selectedObject = null;

    private volatile NoteEditor noteEditor = null;

    static final String UPDATE_URL = "https://chartwork.example/abdt-advanced/version.json";

    private static final long UPDATE_TIMEOUT_MS = 3000L;

    // Newest version reported by the update check, or null.
    private volatile String latestVersion = null;

    static final String[] TIME_ZONES = {"America/New_York", "America/Chicago", "UTC", "Local"};

    /**
     * Must stay index-aligned with LINE_STYLES. The style combo shows these names and maps its
     * selected index straight into LINE_STYLES.
     */
    static final String[] lineStyleNames = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};

    static final Objects.LineStyle[] LINE_STYLES = {Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED,
            Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE};

    /** Captured state of a Drawing at the moment of press. */
    private static final class Snapshot {
        final Objects.Drawing target;
        final int anchorIdx;
        final double anchorPrice;
        final long anchorTime;
        Snapshot(Objects.Drawing t, int idx, double p, long ts) {
            this.target = t; this.anchorIdx = idx; this.anchorPrice = p; this.anchorTime = ts;
        }
    }

    private void addZoneSettings(JComponent panel) {
        // Pixel zone height is kept within 4..100 by the spinner bounds. It is only enabled in
        // pixel sizing mode.
        JSpinner heightPxSpinner = createIntSpinner(settings.zoneHeightPx, 4, 100, v -> {
            settings.zoneHeightPx = v;
            saveSettings();
        });
        // Tick heights are kept within 1..500 by the spinner bounds. They are only enabled in tick
        // sizing mode.
        JSpinner buyersTicksSpinner = createIntSpinner(settings.buyersZoneTicks, 1, 500, v -> {
            settings.buyersZoneTicks = v; saveSettings();
        });
        JSpinner sellersTicksSpinner = createIntSpinner(settings.sellersZoneTicks, 1, 500, v -> {
            settings.sellersZoneTicks = v; saveSettings();
        });
        JComboBox<String> modeBox = new JComboBox<>(new String[]{
                "Fixed pixels (same size at any zoom)", "Fixed ticks (price band)"});
        // Any mode other than "ticks", including null, selects the pixel entry.
        modeBox.setSelectedIndex("ticks".equals(settings.zoneSizingMode) ? 1 : 0);
        modeBox.setMaximumSize(new Dimension(260, 26));
        Runnable applyEnabled = () -> {
            // Only the exact value "px" enables the pixel spinner. The combo listener always
            // writes either "px" or "ticks".
            boolean px = "px".equals(settings.zoneSizingMode);
            heightPxSpinner.setEnabled(px);
            buyersTicksSpinner.setEnabled(!px);
            sellersTicksSpinner.setEnabled(!px);
        };
        // Run once up front so the enabled state matches the stored mode before the user touches
        // the combo.
        applyEnabled.run();
        modeBox.addActionListener(e -> {
            settings.zoneSizingMode = (modeBox.getSelectedIndex() == 1) ? "ticks" : "px";
            saveSettings(); applyEnabled.run();
        });
        panel.add(createLabeledRow("Zone sizing:", modeBox));
        panel.add(createLabeledRow("Zone height (px):", heightPxSpinner));
        panel.add(createLabeledRow("Buyers zone height (ticks):", buyersTicksSpinner));
        panel.add(createLabeledRow("Sellers zone height (ticks):", sellersTicksSpinner));
        // Fill opacity is a percentage limited to 5..100.
        panel.add(createLabeledRow("Buyers fill opacity (%):", createIntSpinner(settings.buyersFillOpacity, 5, 100, v -> {
            settings.buyersFillOpacity = v; saveSettings(); repaintAll();
        })));
        panel.add(createLabeledRow("Sellers fill opacity (%):", createIntSpinner(settings.sellersFillOpacity, 5, 100, v -> {
            settings.sellersFillOpacity = v; saveSettings(); repaintAll();
        })));
        JCheckBox borderLines = new JCheckBox("Draw outline around zones", settings.zoneOutline);
        borderLines.addActionListener(e -> { settings.zoneOutline = borderLines.isSelected(); saveSettings(); repaintAll(); });
        JPanel borderRow = new JPanel();
        borderRow.setLayout(new BoxLayout(borderRow, BoxLayout.X_AXIS));
        borderRow.setOpaque(false);
        borderRow.add(borderLines);
        borderRow.add(Box.createHorizontalStrut(6));
        borderRow.add(createColorButton("Outline color", () -> settings.zoneOutlineColor, c -> {
            settings.zoneOutlineColor = c; saveSettings(); repaintAll();
        }));
        borderRow.add(Box.createHorizontalGlue());
        borderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(borderRow);
    }

    private void addColorSettings(JComponent panel) {
        panel.add(createColorRow("Buyers color:", () -> settings.buyersColor, c -> {
            settings.buyersColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createColorRow("Sellers color:", () -> settings.sellersColor, c -> {
            settings.sellersColor = c; saveSettings(); repaintAll();
        }));
    }

    private void addDrawingSettings(JComponent panel) {
        panel.add(createColorRow("H-Line color:", () -> settings.hLineColor, c -> {
            settings.hLineColor = c; saveSettings(); repaintAll();
        }));
        JCheckBox hPriceBox = new JCheckBox("Show price label on H-Lines (right edge)", settings.hLinePriceLabel);
        hPriceBox.addActionListener(e -> { settings.hLinePriceLabel = hPriceBox.isSelected(); saveSettings(); repaintAll(); });
        hPriceBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(hPriceBox);
        panel.add(createColorRow("Ray color:", () -> settings.rayColor, c -> {
            settings.rayColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createColorRow("Rectangle color:", () -> settings.rectColor, c -> {
            settings.rectColor = c; saveSettings(); repaintAll();
        }));
        // One opacity value is shared by rectangles, measures and positions. The palette is
        // refreshed as well because it shows this setting.
        panel.add(createLabeledRow("Fill opacity — rect / measure / position (%):", createIntSpinner(settings.rectFillOpacity, 5, 100, v -> {
            settings.rectFillOpacity = v; saveSettings(); repaintAll(); refreshPalette();
        })));
        panel.add(createColorRow("Note text color:", () -> settings.noteTextColor, c -> {
            settings.noteTextColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createColorRow("Note box color:", () -> settings.noteBoxColor, c -> {
            settings.noteBoxColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createLabeledRow("Note text size (pt):", createIntSpinner(settings.noteTextSize, 8, 36, v -> {
            // The palette is refreshed because it reflects the note text size.
            settings.noteTextSize = v; saveSettings(); repaintAll(); refreshPalette();
        })));
        // Global line width.
        panel.add(createLabeledRow("Line width (px):", createIntSpinner(settings.lineWidth, 1, 3, v -> {
            // The width is kept in 1..3 px by the spinner bounds. The palette is refreshed to show
            // the new width.
            settings.lineWidth = v; saveSettings(); repaintAll(); refreshPalette();
        })));
        // $ per point: auto from the symbol, or an explicit manual override below.
        JCheckBox autoDollars = new JCheckBox("Auto-detect $/point from the symbol", settings.autoDetectDollars);
        autoDollars.addActionListener(e -> { settings.autoDetectDollars = autoDollars.isSelected(); saveSettings(); repaintAll(); log("autoDetectDollarsPerPoint -> " + autoDollars.isSelected()); });
        autoDollars.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(autoDollars);
        // The range is 0..100000 in 0.25 steps. The spinner value passes through
        // normalizeDollarsPerPoint before it is stored.
        panel.add(createLabeledRow("$ per point (manual override):", createDoubleSpinner(settings.dollarsPerPoint, 0.0, 100000.0, 0.25, v -> {
            settings.dollarsPerPoint = Settings.normalizeDollarsPerPoint(v);
            saveSettings(); repaintAll();
        })));
        // Position stop / target seed defaults.
        panel.add(createLabeledRow("Position stop seed (points):", createDoubleSpinner(settings.stopSeedPoints, 0.0, 100000.0, 0.25, v -> {
            // The previous stop seed is passed along with the new value to normalizeSeed.
            settings.stopSeedPoints = Settings.normalizeSeed(v, settings.stopSeedPoints); saveSettings();
        })));
        panel.add(createLabeledRow("Position target seed (points):", createDoubleSpinner(settings.targetSeedPoints, 0.0, 100000.0, 0.25, v -> {
            // Same as the stop seed, with the previous target seed passed in.
            settings.targetSeedPoints = Settings.normalizeSeed(v, settings.targetSeedPoints); saveSettings();
        })));
    }

    private void addLineStyleSettings(JComponent panel) {
        // The combo index doubles as the LINE_STYLES index, which relies on lineStyleNames and
        // LINE_STYLES having the same order and length.
        JComboBox<String> styleBox = new JComboBox<>(lineStyleNames);
        styleBox.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
        styleBox.setMaximumSize(new Dimension(180, 26));
        // Applies to the selected object when there is one, otherwise sets the default.
        styleBox.addActionListener(e -> setLineStyle(LINE_STYLES[styleBox.getSelectedIndex()]));
        panel.add(createLabeledRow("Line style:", styleBox));
    }

    /** Index of a LineStyle in {@link #LINE_STYLES} (falls back to Solid). */
    static int indexOfLineStyle(Objects.LineStyle s) {
        for (int i = 0; i < LINE_STYLES.length; i++) {
            if (LINE_STYLES[i] == s) return i;
        }
        // Index 0 means Solid only because LINE_STYLES lists SOLID first. Reordering the array
        // changes this fallback.
        return 0;
    }

    /** Line style the Line-style combo reflects: the selected object's own
     *  style, otherwise the global default. */
    private Objects.LineStyle currentLineStyle() {
        // The selection is read into a local once, so the null check and the use see the same
        // object.
        Objects.Drawing sel = selectedObject;
        if (sel != null) {
            // Fallback chain: the drawing's own style, then the global default, then Solid. This
            // matches how a null per-drawing style is stored.
            Objects.LineStyle own = sel.lineStyle != null ? sel.lineStyle : (settings.defaultLineStyle != null ? settings.defaultLineStyle : Objects.LineStyle.SOLID);
            return own;
        }
        return settings.defaultLineStyle != null ? settings.defaultLineStyle : Objects.LineStyle.SOLID;
    }

    /**
     * Apply a line style: to the selected object when there is one,
     * otherwise as the default for newly-drawn objects.
     */
    private void setLineStyle(Objects.LineStyle style) {
        // A null style is treated as Solid, so the combo and the stored value never carry null
        // from this path.
        if (style == null) style = Objects.LineStyle.SOLID;
        Objects.Drawing sel = selectedObject;
        // With a drawing selected, only that drawing changes and the global default is left alone.
        // Without a selection, only the default changes.
        if (sel != null) {
            // Solid over a Solid default is stored as null.
            sel.lineStyle = (style == Objects.LineStyle.SOLID
                    && (settings.defaultLineStyle == null
                        || settings.defaultLineStyle == Objects.LineStyle.SOLID))
                    ? null : style;
            // The painter is read once because it is volatile. With no active painter, the style
            // change stays in memory on the drawing and is not written out.
            String root = activePainter != null ? activePainter.getRootLabel() : null;
            if (root != null) saveObjects(root);
        } else {
            settings.defaultLineStyle = style;
            saveSettings();
        }
        // Both branches repaint and refresh the palette, so the chart and the palette match the
        // new style.
        repaintAll();
        refreshPalette();
        log("line style -> " + style + (sel != null ? " (selected obj)" : " (global default)"));
    }

    private void addPaletteSettings(JComponent panel) {
        // Paired checkboxes: one for the tool palette window, one for the
        // objects list window; each shows or hides its window on toggle.
        JCheckBox palette = new JCheckBox("Show tool palette", settings.showPaletteOnStart);
        palette.addActionListener(e -> {
            settings.showPaletteOnStart = palette.isSelected();
            saveSettings();
            if (palette.isSelected()) showPalette(); else hidePalette("settings checkbox");
        });
        palette.setAlignmentX(Component.LEFT_ALIGNMENT);
        JCheckBox objects = new JCheckBox("Show objects window", settings.showObjectsWindowOnStart);
        objects.addActionListener(e -> {
            settings.showObjectsWindowOnStart = objects.isSelected();
            saveSettings();
            // The objects window opens for the chart under the cursor, or with a null label when
            // no chart is found there.
            if (objects.isSelected()) { ObjectPainter p = findChartUnderCursor(); showObjectsWindow(p != null ? p.getRootLabel() : null); }
            else hideObjectsWindow("settings checkbox");
        });
        objects.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Direct "Open" buttons that also tick the matching checkbox.
        JButton openPalette = new JButton("Open tool palette");
        // Not focusable, so clicking the button leaves keyboard focus where it was.
        openPalette.setFocusable(false);
        openPalette.addActionListener(e -> {
            settings.showPaletteOnStart = true;
            saveSettings();
            // Calling setSelected from code does not fire the checkbox's ActionListener. That
            // avoids a second save and a second showPalette here.
            palette.setSelected(true);
            showPalette();
        });
        openPalette.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton openObjects = new JButton("Open objects window");
        openObjects.setFocusable(false);
        openObjects.addActionListener(e -> {
            settings.showObjectsWindowOnStart = true;
            saveSettings();
            // The same holds here: ticking the box does not re-run its listener, so the window is
            // opened only once.
            objects.setSelected(true);
            ObjectPainter p = findChartUnderCursor();
            showObjectsWindow(p != null ? p.getRootLabel() : null);
        });
        openObjects.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.add(openPalette);
        panel.add(openObjects);
        panel.add(Box.createVerticalStrut(6));
        panel.add(palette);
        panel.add(objects);
        panel.add(Box.createVerticalStrut(6));
        panel.add(createNoteLabel("The palette shows a live object-count badge; both"));
        panel.add(createNoteLabel("windows remember their size + position across restarts."));
    }

    private void addTooltipSettings(JComponent panel) {
        JCheckBox showTips = new JCheckBox("Show tooltips (wrapped hints on the palette + controls)", settings.showTooltips);
        showTips.addActionListener(e -> {
            settings.showTooltips = showTips.isSelected();
            saveSettings();
            log("showTooltips -> " + showTips.isSelected());
            PaletteWindow window = palette;
            // The volatile palette field is read once, so a window closed in the meantime is not
            // dereferenced as null.
            if (window != null) window.refreshSwatches();
        });
        showTips.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(showTips);
    }

    private void addHeader(JComponent panel) {
        panel.add(createNoteLabel("A Better Drawing Tool v0.2.8B — by CHARTWORK.EXAMPLE"));
        panel.add(createWebsiteLink());
    }

    /** Clickable website link (AWT Desktop, fail-soft). */
    private JLabel createWebsiteLink() {
        final String url = "https://chartwork.example/";
        JLabel link = createNoteLabel("chartwork.example");
        // The label is styled as a link and made clickable only where Desktop is supported;
        // otherwise it stays plain text.
        if (Desktop.isDesktopSupported()) {
            link.setForeground(new Color(98, 176, 255));
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setTooltip(link, "Open " + url + " in your browser");
            link.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    try {
                        // Any failure to open the browser is swallowed, and the log line is
                        // written only on success.
                        Desktop.getDesktop().browse(new URI(url));
                        log("About: opened " + url);
                    } catch (Exception ignored) { }
                }
            });
        }
        return link;
    }

    /** Status line for the update check. */
    private String updateStatusText() {
        // The disabled check comes first, so a known newer version is not reported while checks
        // are off.
        if (!settings.updateCheckEnabled) {
            return "Update check: OFF (no network — turn on below).";
        }
        if (latestVersion != null) {
            return "Update check: v" + latestVersion + " available — chartwork.example.";
        }
        return "Update check: ON (checks chartwork.example once per session; nothing is sent).";
    }

    /** About / License / Update-check / Disclaimer section. */
    private void addLicenseSettings(JComponent panel) {
        panel.add(createSectionHeader("About · License · Disclaimer"));
        panel.add(createNoteLabel("A Better Drawing Tool v0.2.8B · Beta · Free — by CHARTWORK.EXAMPLE"));
        panel.add(createNoteLabel(updateStatusText()));
        panel.add(Box.createVerticalStrut(4));
        panel.add(createNoteLabel("License: free to use, as-is, with no warranty of any kind."));
        panel.add(createNoteLabel("© CHARTWORK.EXAMPLE. Not for resale or redistribution."));
        panel.add(Box.createVerticalStrut(4));
        panel.add(createNoteLabel("Usage: open the floating palette, arm a tool, click the chart."));
        panel.add(createNoteLabel("Drawings are saved per instrument and persist across restarts."));
        panel.add(Box.createVerticalStrut(4));
        // The fixed-width div makes the JLabel wrap this long text instead of widening the panel.
        JLabel disclaimer = createNoteLabel(
                "<html><div style='width:300px'>Risk disclaimer: this tool is provided for informational "
                        + "and educational purposes only. It is NOT financial advice. Trading involves "
                        + "substantial risk of loss. You are solely responsible for your own decisions."
                        + "</div></html>");
        disclaimer.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(disclaimer);
        panel.add(Box.createVerticalStrut(4));
        panel.add(createWebsiteLink());
    }

    /** Small bold section header label. */
    private static JLabel createSectionHeader(String text) {
        JLabel l = createLabel(text);
        l.setForeground(new Color(150, 154, 162));
        l.setFont(l.getFont().deriveFont(Font.BOLD, 10.5f));
        return l;
    }

    private static JLabel createLabel(String text) {
        JLabel l = new JLabel(text);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel createNoteLabel(String text) {
        JLabel l = createLabel(text);
        l.setForeground(new Color(140, 144, 150));
        // Two points smaller than the default label font, but never below 9pt. For example, 12pt
        // becomes 10pt and 10pt becomes 9pt.
        l.setFont(l.getFont().deriveFont(Font.PLAIN, Math.max(9f, l.getFont().getSize2D() - 2f)));
        return l;
    }

    private static JSpinner createIntSpinner(int value, int min, int max, IntConsumer onChange) {
        // The start value is clamped first because SpinnerNumberModel throws
        // IllegalArgumentException when the value lies outside min..max. A stored setting out of
        // range would otherwise break the whole panel.
        SpinnerNumberModel model = new SpinnerNumberModel(clamp(value, min, max), min, max, 1);
        JSpinner spinner = new JSpinner(model);
        spinner.setMaximumSize(new Dimension(80, 26));
        // Commit on valid edit so typed values apply without needing Enter.
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
            if (textField.getFormatter() instanceof DefaultFormatter) {
                ((DefaultFormatter) textField.getFormatter()).setCommitsOnValidEdit(true);
            }
        }
        // The model was built from ints, so its values are Integer and the cast holds. With
        // commit-on-valid-edit, this fires on every valid keystroke, so onChange (and any save
        // inside it) runs once per edit.
        spinner.addChangeListener(e -> onChange.accept((Integer) spinner.getValue()));
        return spinner;
    }

    private static JSpinner createDoubleSpinner(double value, double min, double max, double step, DoubleConsumer onChange) {
        // Same clamp as the int spinner, so an out-of-range stored double cannot make the model
        // constructor throw.
        double clamped = Math.max(min, Math.min(max, value));
        SpinnerNumberModel model = new SpinnerNumberModel(clamped, min, max, step);
        JSpinner spinner = new JSpinner(model);
        spinner.setMaximumSize(new Dimension(90, 26));
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
            if (textField.getFormatter() instanceof DefaultFormatter) {
                ((DefaultFormatter) textField.getFormatter()).setCommitsOnValidEdit(true);
            }
        }
        // The value is read through Number, so whichever boxed type the model holds is accepted.
        spinner.addChangeListener(e -> onChange.accept(((Number) spinner.getValue()).doubleValue()));
        return spinner;
    }

    private static JPanel createLabeledRow(String labelText, JComponent component) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.add(createLabel(labelText));
        row.add(Box.createHorizontalStrut(6));
        row.add(component);
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private JButton createColorButton(String title, Supplier<String> get, Consumer<String> set) {
        JButton button = new JButton();
        button.setMaximumSize(new Dimension(100, 26));
        button.setFocusable(false);
        button.setToolTipText("Click to choose a color");
        Runnable refresh = () -> {
            Color color = parseHexColor(get.get());
            // An unparseable or missing color shows a gray background, while the button text still
            // shows the raw stored string.
            if (color == null) color = Color.GRAY;
            button.setBackground(color);
            button.setOpaque(true);
            button.setBorderPainted(false);
            button.setText(get.get());
            // Choose white or black text based on perceived brightness.
            int luma = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
            button.setForeground(luma >= 128 ? Color.BLACK : Color.WHITE);
        };
        refresh.run();
        button.addActionListener(e -> {
            Color initial = parseHexColor(get.get());
            // A null result means the dialog was cancelled, in which case nothing is stored and
            // the button is unchanged.
            Color picked = JColorChooser.showDialog(button, title, initial != null ? initial : Color.GRAY);
            if (picked != null) {
                // Written as lowercase "#rrggbb" so it parses back through parseHexColor. Any
                // alpha from the chooser is dropped.
                String hex = String.format("#%02x%02x%02x", picked.getRed(), picked.getGreen(), picked.getBlue());
                set.accept(hex);
                refresh.run();
            }
        });
        return button;
    }

    private JPanel createColorRow(String labelText, Supplier<String> get, Consumer<String> set) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.add(createLabel(labelText));
        row.add(Box.createHorizontalStrut(6));
        // The dialog title is the row label without colons, e.g. "Buyers color:" becomes "Buyers
        // color".
        row.add(createColorButton(labelText.replace(":", ""), get, set));
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Parse "#rrggbb"; returns null on any malformed input. */
    static Color parseHexColor(String hex) {
        try {
            // Exactly '#' plus six hex digits, in either case. Null, a missing '#', three-digit
            // shorthand and eight-digit alpha forms all return null. Six hex digits top out at
            // 0xFFFFFF, so parseInt cannot overflow.
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return null;
            int rgb = Integer.parseInt(hex.substring(1), 16);
            return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Three-step fallback: the drawing's own hex, then the settings color for its type, then a
     * fixed color for the type. The fixed step also catches malformed hex from either of the first
     * two.
     */
    private Color colorFor(Objects.Drawing d) {
        String hex = d.color;
        if (hex == null) {
            switch (d.type) {
                case SUPPORT:    hex = settings.buyersColor; break;
                case RESISTANCE: hex = settings.sellersColor; break;
                case HLINE:      hex = settings.hLineColor; break;
                // Vertical lines share the horizontal-line color setting.
                case VLINE:      hex = settings.hLineColor; break;
                case RAY:        hex = settings.rayColor; break;
                case RECT:       hex = settings.rectColor; break;
                case NOTE:       hex = settings.noteTextColor; break;
                case MEASURE:    hex = settings.rectColor; break;
                case ARROWUP:    hex = settings.buyersColor; break;
                case ARROWDOWN:  hex = settings.sellersColor; break;
                // Types not listed keep a null hex and so fall through to the fixed colors below.
                default: break;
            }
        }
        Color c = parseHexColor(hex);
        if (c != null) return c;
        switch (d.type) {
            case SUPPORT:    return new Color(0x46, 0xbe, 0x6e);
            case RESISTANCE: return new Color(0xeb, 0x50, 0x50);
            case RAY:        return new Color(0x62, 0xb0, 0xff);
            case RECT:       return new Color(0x4a, 0x90, 0xd9);
            case MEASURE:    return new Color(0x4a, 0x90, 0xd9);
            case ARROWUP:    return new Color(0x46, 0xbe, 0x6e);
            case ARROWDOWN:  return new Color(0xeb, 0x50, 0x50);
            // HLINE, VLINE, NOTE and any other unlisted type end up white when no valid hex was
            // found.
            default:         return Color.WHITE;
        }
    }

}
