package com.calnera.bookmap.abdta;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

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
public class ABetterDrawingToolAdvanced implements Layer1ApiAdminAdapter, Layer1ApiFinishable,
        Layer1ApiInstrumentAdapter, Layer1ApiInstrumentSpecificEnabledStateProvider, Layer1CustomPanelsGetter,
        Layer1ActionMapper, ScreenSpacePainterFactory {

    /** Plugin version. */
    static final String VERSION = "0.2.8B";

    private static final int HIGHLIGHT_BOOST = 15;

    static final int PANEL_WIDTH = 140;

    // Two minutes in nanoseconds.
    static final long TWO_MINUTES_NANOS = 120000000000L;

    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Color PANEL_BACKGROUND = new Color(20, 20, 24, 220);
    private static final Color PANEL_FOREGROUND = new Color(236, 238, 242, 255);

    private static final int ICON_SIZE = 22;

    private static final int TOOL_BUTTON_WIDTH = 60;

    private static final Path LOG_FILE = ABetterDrawingToolAdvanced.DATA_DIR.resolve("abdta.log");
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final class Snapshot {
        final Objects.Drawing target;
        final int index;
        final double price;
        final long time;

        Snapshot(Objects.Drawing target, int index, double price, long time) {
            this.target = target;
            this.index = index;
            this.price = price;
            this.time = time;
        }
    }

    /**
     * The tool palette window: tool buttons, the current-color swatch and the color
     * picker controls.
     */
    private final class PaletteWindow {

        final JFrame frame = new JFrame("ABDT");

        /**
         * EnumMap iterates in enum declaration order, so refresh loops visit buttons in a fixed
         * order.
         */
        private final Map<Tools.Tool, ToolButton> toolButtons = new EnumMap<>(Tools.Tool.class);
        // Current-color swatch preview.
        private JComponent currentColorSwatch;
        private JLabel countLabel;
        private JButton customButton;
        private JSpinner widthSpinner;
        private JSpinner heightSpinner;

        /** Custom swatch preview painted in the current drawing color. */
        private JComponent createSwatchPreview() {
            JComponent swatch = new JComponent() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    // Work on a copy so the antialiasing hint does not leak into the caller's
                    // Graphics; the copy is disposed below.
                    Graphics2D g2 = (Graphics2D) graphics.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int width = getWidth();
                    int height = getHeight();
                    // An unparseable color, e.g. the "default" choice, draws a neutral grey fill
                    // instead.
                    Color active = parseHexColor(settings.currentColor);
                    if (active != null) {
                        g2.setColor(active);
                        // Minus one keeps the 1-pixel outline inside the component's bounds.
                        g2.fillRoundRect(0, 0, width - 1, height - 1, 5, 5);
                    } else {
                        g2.setColor(new Color(60, 62, 68));
                        g2.fillRoundRect(0, 0, width - 1, height - 1, 5, 5);
                    }
                    g2.setColor(new Color(140, 144, 150));
                    g2.drawRoundRect(0, 0, width - 1, height - 1, 5, 5);
                    g2.dispose();
                }
            };
            // Preferred, maximum and minimum are all set so layouts cannot stretch or squash the
            // swatch.
            swatch.setPreferredSize(new Dimension(24, 16));
            swatch.setMaximumSize(new Dimension(24, 16));
            swatch.setMinimumSize(new Dimension(24, 16));
            setTooltip(swatch, "The color used for newly-placed objects. Click a swatch below to change it; " + "\u201cdefault\u201d uses each tool's own color.");
            return swatch;
        }

        /** A small fixed-size color-swatch button the user clicks to apply that color. */
        private JButton createColorButton(String hexOrTransparent) {
            Color color = parseHexColor(hexOrTransparent);
            JButton button = new JButton();
            button.setFocusable(false);
            button.setOpaque(true);
            button.setBorderPainted(false);
            // Strings that do not parse to a color show as grey.
            button.setBackground(color != null ? color : Color.GRAY);
            Dimension swatchSize = new Dimension(16, 16);
            button.setPreferredSize(swatchSize);
            button.setMaximumSize(swatchSize);
            button.setMinimumSize(swatchSize);
            setTooltip(button, "Use " + hexOrTransparent + " for newly-placed objects");
            // The original string is stored, not the parsed Color, so non-hex choices keep their
            // meaning.
            button.addActionListener(event -> setPaletteColor(hexOrTransparent));
            return button;
        }

        /** The small "+" button that opens {@link JColorChooser} to pick a custom color. */
        private JButton createCustomColorButton() {
            JButton button = new JButton("+");
            button.setFocusable(false);
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setFont(button.getFont().deriveFont(Font.BOLD, 12f));
            Dimension swatchSize = new Dimension(18, 16);
            button.setPreferredSize(swatchSize);
            button.setMaximumSize(swatchSize);
            button.setMinimumSize(swatchSize);
            setTooltip(button, "Pick a custom color for newly-placed objects");
            button.addActionListener(event -> {
                Color seed = parseHexColor(settings.currentColor);
                // Falls back to white when the current color does not parse. A null result means
                // the chooser was cancelled.
                Color chosen = JColorChooser.showDialog(frame, "Current drawing color", seed != null ? seed : Color.WHITE);
                if (chosen != null) {
                    // Alpha is dropped. For example, Color(255, 128, 0) becomes "#ff8000".
                    setPaletteColor(String.format("#%02x%02x%02x", chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
                }
            });
            return button;
        }

        void refreshPreview() {
            // The swatch is null until the palette UI has been built.
            if (currentColorSwatch != null) currentColorSwatch.repaint();
        }

        // Re-apply each tool button's tooltip.
        void refreshSwatches() {
            for (Map.Entry<Tools.Tool, ToolButton> entry : toolButtons.entrySet()) {
                setTooltip(entry.getValue(), toolDescription(entry.getKey()));
            }
        }

        /**
         * Assert the shared {@code toolState} onto every button: only the active tool
         * is "selected" (armed, or sticky when latched); every other button is deselected.
         */
        void refreshToolButtons() {
            Tools.Tool active = toolState.getTool();
            boolean sticky = toolState.isLatched();
            for (Map.Entry<Tools.Tool, ToolButton> entry : toolButtons.entrySet()) {
                boolean isActive = entry.getKey() == active;
                // Only the active tool can show the sticky icon; every other button gets (false,
                // false).
                entry.getValue().updateState(isActive, isActive && sticky);
            }
        }

        /** Restore the saved bounds if they are still on a current screen. */
        boolean restoreWindowBounds() {
            // Read the volatile field once so every value comes from the same Settings instance
            // even if it is replaced meanwhile.
            Settings s = settings;
            // Integer.MIN_VALUE means no bounds were ever saved.
            if (s.windowX == Integer.MIN_VALUE) return false;
            // Saved sizes of 40 or less count as unset. The on-screen test then uses the frame's
            // current size, floored at 40. For example, a saved width of 30 with a 0-wide frame
            // tests with width 40.
            int w = s.windowWidth > 40 ? s.windowWidth : Math.max(40, frame.getWidth());
            int h = s.windowHeight > 40 ? s.windowHeight : Math.max(40, frame.getHeight());
            Rectangle candidate = new Rectangle(s.windowX, s.windowY, w, h);
            // Only restore if the saved bounds are still on a screen.
            if (intersectsScreen(candidate)) {
                frame.setLocation(s.windowX, s.windowY);
                // Size is only applied when both saved dimensions are usable. Otherwise only the
                // location is restored.
                if (s.windowWidth > 40 && s.windowHeight > 40) frame.setSize(s.windowWidth, s.windowHeight);
                return true;
            }
            return false;
        }

        /** Capture the current frame bounds + persist. */
        void saveWindowBounds() {
            // A hidden or zero-sized frame would overwrite good saved bounds, so nothing is
            // captured then.
            if (!frame.isShowing()) return;
            Rectangle b = frame.getBounds();
            if (b.width <= 0 || b.height <= 0) return;
            Settings s = settings;
            s.windowX = b.x;
            s.windowY = b.y;
            s.windowWidth = b.width;
            s.windowHeight = b.height;
            saveSettings();
        }
    }

    private enum IconState {
        NORMAL, HOVER, ARMED, STICKY
    }

    /**
     * Toolbar button for one tool, with a separate icon per {@link IconState}. The
     * armed/sticky states are shown by swapping the button's selected icon.
     */
    private final class ToolButton extends JToggleButton {
        private final Tools.Tool tool;
        private boolean wasRollover = false;
        // One reusable icon per state, so hovering never re-rasterizes the glyph.
        private final ImageIcon normalIcon, hoverIcon, armedIcon, stickyIcon;

        ToolButton(Tools.Tool tool) {
            this.tool = tool;
            setFocusable(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            // Name under the icon; the description lives in the tooltip.
            setText(toolLabel(tool));
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setFont(getFont().deriveFont(Font.PLAIN, 9.5f));
            setForeground(new Color(196, 200, 206));

            normalIcon = new ImageIcon(iconFor(tool, IconState.NORMAL));
            hoverIcon = new ImageIcon(iconFor(tool, IconState.HOVER));
            armedIcon = new ImageIcon(iconFor(tool, IconState.ARMED));
            stickyIcon = new ImageIcon(iconFor(tool, IconState.STICKY));
            setIcon(normalIcon);
            setRolloverIcon(hoverIcon);
            setSelectedIcon(armedIcon);
            // Rollover while selected keeps the armed icon, so hovering a selected tool does not
            // show the plain hover look.
            setRolloverSelectedIcon(armedIcon);

            Dimension buttonSize = new Dimension(60, 40);
            setPreferredSize(buttonSize);
            setMaximumSize(buttonSize);
            setMinimumSize(buttonSize);
            setTooltip(this, toolDescription(tool));
            // Brighter caption text on hover.
            addChangeListener(event -> {
                boolean hovered = getModel().isRollover();
                // Change events fire for many model changes such as pressed and armed, so the
                // caption color is only reset when rollover actually flips.
                if (hovered != wasRollover) {
                    wasRollover = hovered;
                    setForeground(hovered ? new Color(232, 234, 238) : new Color(196, 200, 206));
                }
            });
            // Single left-click selects; double left-click arms (sticky).
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) return;
                    // Swing delivers a double-click as clickCount 1 and then 2, so selectTool runs
                    // before armTool.
                    if (event.getClickCount() == 2) armTool(tool);
                    else if (event.getClickCount() == 1) selectTool(tool);
                }
            });
        }

        /** Apply the shared tool state: this button is "selected" when it is the active tool. */
        void updateState(boolean selected, boolean sticky) {
            // Only call setSelected on a real change, avoiding needless model events.
            if (isSelected() != selected) setSelected(selected);
            // Sticky (latched) selection uses its own icon.
            ImageIcon selectedIcon = selected && sticky ? stickyIcon : armedIcon;
            // Identity comparison works because the four icons are created once and reused.
            if (getSelectedIcon() != selectedIcon) {
                setSelectedIcon(selectedIcon);
                setRolloverSelectedIcon(selectedIcon);
                repaint();
            }
        }
    }

    /**
     * A small undecorated dialog for typing a text note's label (at most 80 characters).
     * Enter or OK places the note; Esc, the cancel button or losing focus cancels it.
     */
    private final class NoteEditor {

        /**
         * With a null owner the dialog is not tied to the palette frame or any other window.
         */
        final JDialog dialog = new JDialog((Window) null);
        private final JTextField field;
        private final Tools.EditorState editorState = new Tools.EditorState();
        private final ObjectPainter owner;
        private final double anchorX;
        private final long anchorTime;
        /** The note being edited, or {@code null} when placing a new one. */
        private final Objects.Drawing existing;

        NoteEditor(Point screenClick, ObjectPainter owner, double price, long time, Objects.Drawing existing) {
            this.owner = owner;
            this.anchorX = price;
            this.anchorTime = time;
            this.existing = existing;

            field = new JTextField(18);
            // A null text leaves the field empty. Selecting all lets typing replace the old label
            // at once.
            if (existing != null && existing.text != null) {
                field.setText(existing.text);
                field.selectAll();
            }
            // Hard cap: 80 chars max — stops typing any longer and ignores paste past it.
            ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    // The length after the edit is the current length, minus the replaced span,
                    // plus the incoming text. For example, 78 chars with 2 replaced by 4 gives 80
                    // and is accepted, while 5 would give 81 and the whole edit is dropped, not
                    // cut short.
                    int newLen = bypass.getDocument().getLength() - length + (text == null ? 0 : text.length());
                    if (newLen <= 80) super.replace(bypass, offset, length, text, attrs);
                }

                @Override
                public void insertString(FilterBypass bypass, int offset, String text, AttributeSet attrs) throws BadLocationException {
                    // Same 80-char rule for pure inserts. For example, 79 chars plus a 2-char
                    // paste gives 81 and inserts nothing.
                    int newLen = bypass.getDocument().getLength() + (text == null ? 0 : text.length());
                    if (newLen <= 80) super.insertString(bypass, offset, text, attrs);
                }
            });
            field.addActionListener(event -> commit());   // Enter commits (empty = no note)
            JButton ok = new JButton("OK");
            ok.setMargin(new Insets(0, 6, 0, 6));
            ok.addActionListener(event -> commit());
            JButton cancel = new JButton("\u2715");
            cancel.setMargin(new Insets(0, 6, 0, 6));
            cancel.setToolTipText("Cancel (Esc)");
            cancel.addActionListener(event -> cancel("cancel-button"));
            // WHEN_IN_FOCUSED_WINDOW makes Esc work wherever focus sits inside the dialog.
            dialog.getRootPane().registerKeyboardAction(event -> cancel("esc"), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent event) {
                    cancel("focus-loss");
                }
            });
            JPanel buttons = new JPanel(new java.awt.GridLayout(1, 2, 2, 0));
            buttons.add(ok);
            buttons.add(cancel);
            JPanel content = new JPanel(new BorderLayout(3, 0));
            content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(120, 124, 130)), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            content.add(field, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.EAST);
            dialog.setUndecorated(true);
            // Modeless, so the rest of the UI keeps receiving input while a note is being typed.
            dialog.setModalityType(Dialog.ModalityType.MODELESS);
            dialog.setContentPane(content);
            dialog.setAlwaysOnTop(true);
            dialog.setAutoRequestFocus(true);   // lets the text field take focus for inline typing
            dialog.getRootPane().setDefaultButton(ok);
            // pack() first so the dialog has its real size before it is placed at the click point.
            dialog.pack();
            dialog.setLocation(screenClick);
            dialog.setVisible(true);
            // requestFocusInWindow() is only a request; log whether it was accepted so a
            // failure to take focus shows up in the log.
            boolean focused = field.requestFocusInWindow();
            ABetterDrawingToolAdvanced.log("note editor: focusable=" + dialog.isFocusableWindow() + " focusRequestAccepted=" + focused);
        }

        private void commit() {
            // Enter and OK both call commit(). Nothing is saved or closed unless
            // editorState.place() accepts the placement.
            if (!editorState.place()) return;
            String text = Objects.normalizeText(field.getText());
            try {
                if (text.isEmpty()) {
                    ABetterDrawingToolAdvanced.log("note editor: placed len=0 (empty) — nothing placed");
                    // empty → nothing placed.
                } else if (existing != null) {
                    // Editing an existing note only changes its text.
                    existing.text = text;
                    // Persist first, then repaint and refresh the objects window so both show the
                    // saved text.
                    saveObjects(owner.getRootLabel());
                    repaintAll();
                    refreshObjectsWindow(owner.getRootLabel());
                    log("note editor: placed len=" + text.length() + " (edit) root=" + owner.getRootLabel() + " -> \"" + text + "\"");
                } else {
                    log("note editor: placed len=" + text.length() + " (new)");
                    addObject(owner.getRootLabel(), Objects.createNote(anchorX, anchorTime, text, owner.scale()), "editor");
                }
            } finally {
                close("placed");
            }
        }

        /** Cancel the editor if its state still allows it (escape, cancel button, focus loss). */
        void cancel(String reason) {
            // dispose() in close() can itself raise windowLostFocus and land here.
            // editorState.cancel() must refuse once the editor has placed or cancelled, or the
            // editor logs and closes twice.
            if (!editorState.cancel()) return;
            log("note editor: cancelled reason=" + reason + " typedLen=" + field.getText().length());
            close("cancelled:" + reason);
        }

        /** Dispose the dialog and clear the plugin's reference to this editor. */
        private void close(String reason) {
            // Clear the shared reference only if it still points at this editor, so a newer editor
            // opened in the meantime stays registered.
            if (noteEditor == this) noteEditor = null;
            dialog.dispose();
            log("note editor: disposed reason=" + reason);
        }
    }

    private static final Object LOCK = new Object();

    /**
     * Volatile because settings is read from paint and event code and may be swapped as a whole.
     */
    private volatile Settings settings = new Settings();

    // Tool selection state shared by the tool buttons.
    private final Tools.ToolState toolState = new Tools.ToolState();

    // Currently selected tool.
    private volatile Tools.Tool activeTool = Tools.Tool.SELECT;

    // Null when not editing.
    private volatile NoteEditor noteEditor = null;

    // Version information URL.
    static final String VERSION_URL = "https://updates.example/version.json";

    // Action ids.
    private static final String HLINE_ACTION = "abdta.hline";
    private static final String VLINE_ACTION = "abdta.vline";
    private static final String RAY_ACTION = "abdta.ray";
    private static final String NOTE_ACTION = "abdta.note";

    // Time zone choices.
    static final String[] TIME_ZONES = {"America/New_York", "America/Chicago", "UTC", "Local"};

    // Line style display names.
    static final String[] lineStyleNames = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};
    // Parallel LineStyle values. Index maps 1:1 with lineStyleNames.
    static final Objects.LineStyle[] LINE_STYLES = {Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED, Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE};
}
