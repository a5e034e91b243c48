/*
 * Hosts the image editor: it builds the tool, style, action and template rows above an
 * AnnotationCanvas and a footer of save, export and leave buttons, and it passes edits between the
 * canvas and an EditorHost. Every document change goes through commitState, which marks the panel
 * busy, asks the host to apply the edit, and on the callback records an undo step, trims the
 * history and installs the new state. Undo and redo only swap `current` between recorded
 * snapshots, and they do not call the host. The color field and the two spinners supply the style
 * for new annotations, and after a 150 ms pause they also restyle the selected annotation. Save,
 * export, copy and template actions set `busy`, call the host, and clear `busy` in the callback
 * unless the panel has been closed.
 */
package com.calnera.bookmap.pipper.imageedit;

import com.calnera.bookmap.pipper.hud.HtmlAwareLabel;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Editing panel for one image: annotations, crop, undo history and saved templates.
 */
public final class AnnotationEditorPanel extends JPanel implements Scrollable {
    /**
     * Byte budget for the history. After each commit the oldest undo steps are dropped while
     * historyBytes is above it.
     */
    private static final long MAX_HISTORY_BYTES = 16L * 1024 * 1024;

    /**
     * Operations the panel hands off. Each one reports back through a callback, and the panel
     * treats a null error string as success and any other string as a message to show.
     */
    public interface EditorHost {
        /**
         * The Long given to onDone is read as the stored size of the new state. commitState
         * rejects a null, a negative value, or a value above its 4194304-byte cap.
         */
        void applyEdit(AnnotatedImage document, BiConsumer<Long, String> onDone);

        void saveState(AnnotatedImage document, Consumer<String> onDone);

        /**
         * Reports failure through the callback rather than throwing, so the caller still clears
         * `busy` and shows the text.
         */
        default void saveEditableCopy(AnnotatedImage document, Consumer<String> onDone) {
            onDone.accept("Saving an editable copy is unavailable.");
        }

        void exportPng(AnnotatedImage document, Consumer<String> onDone);

        void loadTemplates(Consumer<List<TemplateStore.TemplateFile>> onLoaded);

        void saveTemplate(String name, AnnotatedImage document, int color, float stroke, float fontSize,
                          TemplateStore.TemplateFile original, Consumer<String> onDone);

        void removeTemplate(TemplateStore.TemplateFile file, Consumer<String> onDone);

        /**
         * Called when leaving is allowed: there are no changes, the user chose Discard, or a
         * save-and-leave succeeded.
         */
        void discardAndLeave();

        /**
         * Called whenever a leave request is refused because the panel is busy, is cancelled, or
         * its save fails.
         */
        void stayOpen();

        /**
         * Receives every editable text component the panel creates, including the spinner editors
         * and the opacity spinner in the color dialog.
         */
        void registerTextField(JTextComponent field);
    }

    /**
     * One history entry: the document before and after a committed edit, with each side's stored
     * size, so undo and redo can restore currentSize without asking the host.
     */
    private static final class UndoStep {
        final AnnotatedImage before;
        final AnnotatedImage after;
        final long beforeBytes;
        final long afterBytes;

        UndoStep(AnnotatedImage before, AnnotatedImage after, long beforeBytes, long afterBytes) {
            this.before = before;
            this.after = after;
            this.beforeBytes = beforeBytes;
            this.afterBytes = afterBytes;
        }

        /**
         * Counts both sides of the step. This is the amount added to or removed from historyBytes
         * when the step enters or leaves the history.
         */
        long totalBytes() {
            return beforeBytes + afterBytes;
        }
    }

    private final EditorHost host;
    private final BufferedImage image;
    private final AnnotationCanvas canvas;
    /**
     * Always receives HTML built by setStatusText, which escapes the message and turns newlines
     * into line breaks.
     */
    private final JLabel statusLabel = new HtmlAwareLabel();
    private final PlaceholderComboBox<AnnotationCanvas.Tool> toolSelector =
            new PlaceholderComboBox<>(AnnotationCanvas.Tool.values());
    private final JTextField textField = new JTextField("Note", 16);
    private final JTextField templateNameField = new JTextField(14);
    private final JSpinner strokeSpinner = new JSpinner(new SpinnerNumberModel(3.0, 1.0, 100.0, 1.0));
    private final JSpinner textSizeSpinner = new JSpinner(new SpinnerNumberModel(24.0, 1.0, 512.0, 1.0));
    /**
     * Holds the current color as "#aarrggbb" text. Swatches, the color dialog, templates and
     * selection sync all write here, and currentColor parses it back.
     */
    private final JTextField colorField = new JTextField("#ffd6ad62", 10);
    private final PlaceholderComboBox<String> templateSelector = new PlaceholderComboBox<>();
    /**
     * Kept index-aligned with templateSelector's items: reloadTemplates adds to both together, so
     * a combo index also indexes this list.
     */
    private final List<TemplateStore.TemplateFile> templates = new ArrayList<>();
    /**
     * Both stacks push and pop at the tail, so the last element is the most recent step. Any new
     * commit empties the redo stack.
     */
    private final ArrayDeque<UndoStep> undoStack = new ArrayDeque<>();
    private final ArrayDeque<UndoStep> redoStack = new ArrayDeque<>();
    private final JButton saveButton;
    private final JButton undoButton;
    private final JButton redoButton;

    /**
     * `current` and `saved` are compared by reference. Any committed edit counts as unsaved until
     * a save succeeds, and undoing back to the saved object makes the panel clean again.
     */
    private AnnotatedImage current;
    private AnnotatedImage saved;
    /**
     * Stored size of `current`, as reported by the host or given to the constructor. It becomes a
     * step's beforeBytes on the next commit.
     */
    private long currentSize;
    /**
     * Sum of totalBytes over every step in both stacks. Moving a step between stacks leaves it
     * unchanged.
     */
    private long historyBytes;
    /**
     * True while a host call is outstanding. It blocks further commits, saves, undo and redo, and
     * the canvas sees it through isBusy.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Set while setSelectedAnnotation copies a selection into the controls, so the change
     * listeners it triggers do not write those values back as an edit.
     */
    private boolean syncing;
    /**
     * Debounce timer for restyling the selection. scheduleRefresh makes it single-shot, so it
     * fires once, 150 ms after the last control change.
     */
    private final Timer refreshTimer = new Timer(150, event -> refreshSelected());
    /**
     * Index into current.annotations, or -1 for no selection. Every reader bounds-checks it
     * because edits and undo can change the list.
     */
    private int selectedAnnotation = -1;

    /**
     * Must run on the event dispatch thread. Both `current` and `saved` start as `document`, so
     * the panel opens with no unsaved changes, and storedBytes becomes the size of that first
     * state.
     */
    public AnnotationEditorPanel(EditorHost host, BufferedImage image, AnnotatedImage document,
                                 long storedBytes, Font font, Color background, Color foreground) {
        super(new BorderLayout(6, 6));
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (host == null || image == null || document == null || storedBytes < 0) {
            throw new IllegalArgumentException("Image editor is unavailable");
        }
        this.host = host;
        setFont(font);
        this.image = image;
        this.current = document;
        this.saved = document;
        this.currentSize = storedBytes;

        // Adapter through which the canvas reads the document, tool, style and selection, and
        // sends every document change back through commitState.
        canvas = new AnnotationCanvas(image, new AnnotationCanvas.CanvasHost() {
            @Override
            public AnnotatedImage getDocument() {
                return current;
            }

            @Override
            public AnnotationCanvas.Tool getTool() {
                return (AnnotationCanvas.Tool) toolSelector.getSelectedItem();
            }

            @Override
            public boolean isBusy() {
                // A closed panel reports itself busy, so the canvas also stops editing after
                // close.
                return busy || closed;
            }

            @Override
            public int getSelectedIndex() {
                return selectedAnnotation;
            }

            @Override
            public void setSelectedIndex(int index) {
                selectedAnnotation = index;
            }

            @Override
            public void setSelectedAnnotation(AnnotatedImage.Annotation annotation) {
                // Guards against feedback: setting the field and spinners fires their listeners,
                // and scheduleRefresh ignores calls while this is set.
                syncing = true;
                try {
                    colorField.setText(String.format(Locale.ROOT, "#%08x", annotation.color));
                    strokeSpinner.setValue((double) annotation.strokeWidth);
                    textSizeSpinner.setValue((double) annotation.fontSize);
                    // Only text annotations copy their text into the text field, so selecting a
                    // shape leaves the last typed note in place.
                    if (annotation.type == AnnotatedImage.AnnotationType.TEXT) {
                        textField.setText(annotation.text);
                    }
                } finally {
                    syncing = false;
                    // Stopping the timer cancels any refresh queued before the selection changed,
                    // so it cannot fire against the newly selected annotation.
                    refreshTimer.stop();
                }
            }

            @Override
            public AnnotatedImage.Annotation newAnnotation(AnnotatedImage.AnnotationType type, double x, double y,
                                                           double width, double height, double[] points) {
                // New annotations take the current color, stroke and text size, with "Note" as
                // their text. currentColor throws if the color field holds incomplete text.
                return new AnnotatedImage.Annotation(type, x, y, width, height, currentColor(),
                        readSpinner(strokeSpinner), readSpinner(textSizeSpinner), "Note", points);
            }

            @Override
            public void setDocument(AnnotatedImage next) {
                // Commits with nothing to run afterwards. The change still goes through the host
                // and may be rejected.
                setState(next);
            }

            @Override
            public void replaceDocument(AnnotatedImage next, Runnable done) {
                // `done` runs only if the host accepts the edit and no other change replaced the
                // state first.
                commitState(next, done);
            }

            @Override
            public void updateAnnotation(AnnotatedImage.Annotation annotation) {
                replaceSelected(annotation);
            }

            @Override
            public void showMessage(String message) {
                setStatusText(message);
            }

            @Override
            public void clearEditing() {
                updateButtons();
            }
        });
        // Changing the tool drops any drag the canvas has in progress.
        toolSelector.addActionListener(event -> canvas.clearDrag());
        JPanel controls = new JPanel();
        controls.setLayout(new javax.swing.BoxLayout(controls, javax.swing.BoxLayout.Y_AXIS));

        JPanel styleRow = flowPanel();
        ButtonGroup toolGroup = new ButtonGroup();
        Map<AnnotationCanvas.Tool, JToggleButton> toolButtons = new HashMap<>();
        // The combo box is the tool source the canvas reads. Each toggle sets the combo, and the
        // combo listener below selects the matching toggle, so either path keeps the two in step.
        for (AnnotationCanvas.Tool tool : AnnotationCanvas.Tool.values()) {
            JToggleButton button = new JToggleButton(tool.toString());
            button.getAccessibleContext().setAccessibleName(tool.toString());
            button.addActionListener(event -> toolSelector.setSelectedItem(tool));
            toolGroup.add(button);
            toolButtons.put(tool, button);
            styleRow.add(button);
        }
        // Relies on the combo box having a selected tool at construction, since the map lookup
        // returns null otherwise.
        toolButtons.get(toolSelector.getSelectedItem()).setSelected(true);
        toolSelector.addActionListener(event -> toolButtons.get(toolSelector.getSelectedItem()).setSelected(true));
        JButton colorButton = actionButton("Color", this::pickColor);
        colorButton.setIcon(currentColorIcon());
        // Any edit to the color field refreshes the color button's icon and schedules a restyle of
        // the selection. currentColorIcon parses the field, so partial text throws, which is why
        // it is caught.
        colorField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            private void refreshSwatch() {
                try {
                    colorButton.setIcon(currentColorIcon());
                } catch (RuntimeException ignored) {
                    // The field may contain transient invalid text while typing.
                }
                scheduleRefresh();
            }

            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                refreshSwatch();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                refreshSwatch();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
                refreshSwatch();
            }
        });
        styleRow.add(colorButton);
        // Preset ARGB colors. Clicking one writes its "#aarrggbb" text into the field, which then
        // goes through the same listener as typing.
        int[] swatches = {0xffd6ad62, 0xffff4444, 0xff44bb66, 0xff3399ff, 0xffffffff, 0xff000000};
        for (int value : swatches) {
            JButton swatch = actionButton("", () -> colorField.setText(String.format(Locale.ROOT, "#%08x", value)));
            swatch.setIcon(swatchIcon(value));
            swatch.getAccessibleContext().setAccessibleName(String.format(Locale.ROOT, "Color #%08x", value));
            styleRow.add(swatch);
        }
        styleRow.add(labelFor("Stroke", strokeSpinner));
        styleRow.add(strokeSpinner);
        strokeSpinner.addChangeListener(event -> scheduleRefresh());
        textSizeSpinner.addChangeListener(event -> scheduleRefresh());
        // Text size, the raw ARGB field and the template row stay hidden until the "Style and
        // templates" toggle is on.
        JPanel advancedStyle = flowPanel();
        advancedStyle.add(labelFor("Text size", textSizeSpinner));
        advancedStyle.add(textSizeSpinner);
        advancedStyle.add(labelFor("ARGB (advanced)", colorField));
        advancedStyle.add(colorField);
        advancedStyle.setVisible(false);
        JToggleButton advancedToggle = new JToggleButton("Style and templates");
        styleRow.add(advancedToggle);

        JPanel actionRow = flowPanel();
        undoButton = actionButton("Undo", this::undo);
        redoButton = actionButton("Redo", this::redo);
        actionRow.add(undoButton);
        actionRow.add(redoButton);
        actionRow.add(actionButton("Delete annotation", this::deleteSelected));
        // These buttons act on the canvas, which sends any resulting document change back through
        // replaceDocument or setDocument.
        actionRow.add(actionButton("Crop — keep selection", canvas::cropToSelection));
        actionRow.add(actionButton("Fill selection", canvas::eraseSelection));
        actionRow.add(actionButton("Fit", canvas::fitToWindow));
        actionRow.add(actionButton("100%", canvas::actualSize));
        actionRow.add(actionButton("Zoom in", () -> canvas.zoomAtCenter(1.25)));
        actionRow.add(actionButton("Zoom out", () -> canvas.zoomAtCenter(0.8)));
        // Clears the crop as a normal undoable commit. The view is refitted only after the host
        // accepts the uncropped state.
        actionRow.add(actionButton("Reset crop", () -> commitState(current.withCrop((Rectangle) null), canvas::fitToWindow)));

        JPanel templateRow = flowPanel();
        templateRow.add(labelFor("Saved template", templateSelector));
        templateRow.add(templateSelector);
        templateRow.add(actionButton("Apply template", this::applyTemplate));
        templateRow.add(labelFor("Template name", templateNameField));
        templateRow.add(templateNameField);
        templateRow.add(actionButton("Save template", this::saveTemplate));
        templateRow.add(actionButton("Refresh templates", this::reloadTemplates));
        JButton removeTemplate = actionButton("Remove template", this::removeTemplate);
        HoverTips.setTipText(removeTemplate,
                "Remove the selected saved template. Existing images keep their copied annotations.");
        templateRow.add(removeTemplate);
        templateRow.setVisible(false);
        advancedToggle.addActionListener(event -> {
            advancedStyle.setVisible(advancedToggle.isSelected());
            templateRow.setVisible(advancedToggle.isSelected());
            revalidate();
            repaint();
        });

        controls.add(styleRow);
        controls.add(actionRow);
        controls.add(advancedStyle);
        controls.add(templateRow);
        // The control rows can scroll sideways but never vertically, so a narrow window gets a
        // horizontal scrollbar.
        add(new JScrollPane(controls, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.NORTH);
        add(canvas, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(6, 6));
        footer.add(statusLabel, BorderLayout.NORTH);
        JPanel bottomButtons = new JPanel(new GridLayout(0, 3, 6, 6));
        saveButton = actionButton("Save changes", this::save);
        bottomButtons.add(saveButton);
        bottomButtons.add(actionButton("Save as editable copy", this::saveEditableCopy));
        bottomButtons.add(actionButton("Export PNG copy", this::requestExport));
        bottomButtons.add(actionButton("Back to image", this::backToImage));
        footer.add(new JScrollPane(bottomButtons, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        setStatusText("Draw or select an annotation. Text: Enter finishes; Shift Enter adds a line. Select region "
                + "then Crop or Fill; Fill covers the selection with the solid palette color. Wheel zooms; "
                + "Pan or right-drag moves the view.");
        // When the canvas has focus, the Delete key removes the selected annotation unless the
        // panel is busy or closed.
        canvas.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                "delete-annotation");
        canvas.getActionMap().put("delete-annotation", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (!busy && !closed) {
                    deleteSelected();
                }
            }
        });
        // Copies the chosen template's name into the name field. A later Save template then finds
        // it by name and asks before replacing it.
        templateSelector.addActionListener(event -> {
            int index = templateSelector.getSelectedIndex();
            if (index >= 0 && index < templates.size()) {
                templateNameField.setText(templates.get(index).template.name);
            }
        });
        for (JTextField field :
                new JTextField[] {templateNameField, colorField}) {
            host.registerTextField(field);
        }
        // The spinners' inner text fields are registered as well, since typing happens in them
        // rather than in the spinners.
        host.registerTextField(((JSpinner.DefaultEditor) strokeSpinner.getEditor()).getTextField());
        host.registerTextField(((JSpinner.DefaultEditor) textSizeSpinner.getEditor()).getTextField());
        // Applied after every child is added, because applyStyle walks only the components that
        // exist when it runs.
        applyStyle(this, font, background, foreground);
        FontSafe.applyTo(this);
        updateButtons();
        // Loads the template list once at start. Later loads follow template saves, removals and
        // the Refresh button.
        reloadTemplates();
    }

    /**
     * `&` is escaped first so the entities added next are not escaped twice. For example, "a<b"
     * then a newline then "c" becomes "<html>a&lt;b<br>c</html>". A null message shows as a single
     * space.
     */
    private void setStatusText(String message) {
        String text = message == null ? " " : message;
        statusLabel.setText("<html>" + text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\n", "<br>") + "</html>");
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int axis, int direction) {
        // One scroll unit is a line of the panel's font, but never less than 12 pixels.
        return Math.max(12, getFontMetrics(getFont()).getHeight());
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int axis, int direction) {
        // A block scroll is the visible extent minus one unit, and at least 1. For example, a
        // 400-pixel-high view with 16-pixel lines scrolls by 384.
        return Math.max(1, (axis == SwingConstants.VERTICAL ? visible.height : visible.width)
                - getScrollableUnitIncrement(visible, axis, direction));
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Always matching the viewport width means an enclosing scroll pane never scrolls this
        // panel sideways. The control rows have their own scroll pane for that.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Stretches to fill a taller viewport, but keeps its preferred height and scrolls once the
        // viewport is shorter than that.
        return getParent() instanceof JViewport
                && getPreferredSize().height < ((JViewport) getParent()).getExtentSize().height;
    }

    private Icon currentColorIcon() {
        return swatchIcon(currentColor());
    }

    /**
     * A square swatch whose side is the font line height, at least 16, filled with the ARGB color
     * including its alpha. The anonymous Icon has no font or foreground of its own, so those calls
     * use the panel's.
     */
    private Icon swatchIcon(int color) {
        return new Icon() {
            @Override
            public int getIconWidth() {
                return Math.max(16, getFontMetrics(getFont()).getHeight());
            }

            @Override
            public int getIconHeight() {
                return getIconWidth();
            }

            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                graphics.setColor(new Color(color, true));
                graphics.fillRect(x, y, getIconWidth(), getIconHeight());
                graphics.setColor(getForeground());
                graphics.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }
        };
    }

    /**
     * JColorChooser does not edit alpha here, so a separate spinner carries opacity, seeded from
     * the current color's top byte. If the field holds invalid text, currentColor throws before
     * the dialog opens and actionButton shows the message.
     */
    private void pickColor() {
        JColorChooser chooser = new JColorChooser(new Color(currentColor(), true));
        JSpinner alpha = new JSpinner(new SpinnerNumberModel(currentColor() >>> 24 & 255, 0, 255, 1));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(chooser, BorderLayout.CENTER);
        JPanel alphaRow = flowPanel();
        alphaRow.add(new JLabel("Opacity (0 to 255; Fill is always solid)"));
        alphaRow.add(alpha);
        panel.add(alphaRow, BorderLayout.SOUTH);
        host.registerTextField(((JSpinner.DefaultEditor) alpha.getEditor()).getTextField());
        applyStyle(panel, getFont(), getBackground(), getForeground());
        if (FontSafe.showOption(this, panel, "Annotation color", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Puts the spinner value in the top byte over the chooser's RGB. For example, opacity
            // 128 and chooser color 0x3399ff give 0x803399ff, written as "#803399ff".
            int value = ((Integer) alpha.getValue()) << 24 | chooser.getColor().getRGB() & 0xffffff;
            colorField.setText(String.format(Locale.ROOT, "#%08x", value));
        }
    }

    private static JPanel flowPanel() {
        return new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 3));
    }

    /**
     * Recursively styles the component and all its current descendants. A null argument leaves
     * that property as it is.
     */
    private static void applyStyle(Component component, Font font, Color background, Color foreground) {
        if (font != null) {
            component.setFont(font);
        }
        if (background != null) {
            component.setBackground(background);
        }
        if (foreground != null) {
            component.setForeground(foreground);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyStyle(child, font, background, foreground);
            }
        }
    }

    /**
     * Also gives the component the same accessible name, so a screen reader announces the label's
     * text.
     */
    private JLabel labelFor(String text, JComponent component) {
        JLabel label = new JLabel(text);
        label.setLabelFor(component);
        component.getAccessibleContext().setAccessibleName(text);
        return label;
    }

    /**
     * Clicks after close are ignored. A RuntimeException from the action, such as an invalid
     * color, becomes the status message instead of escaping to Swing.
     */
    private JButton actionButton(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(event -> {
            if (!closed) {
                try {
                    action.run();
                } catch (RuntimeException ex) {
                    setStatusText(ex.getMessage() == null ? "Image action could not be completed."
                            : ex.getMessage());
                }
            }
        });
        return button;
    }

    public long getHistoryBytes() {
        return historyBytes;
    }

    public long getImageBytes() {
        return ImageEditor.estimateMemory(image);
    }

    /**
     * Text still being typed on the canvas counts as unsaved even before it is committed into
     * `current`.
     */
    public boolean hasUnsavedChanges() {
        return current != saved || canvas.isEditingText();
    }

    public boolean isBusy() {
        return busy;
    }

    public AnnotatedImage getCurrentState() {
        return current;
    }

    public void showStatus(String message) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        setStatusText(message);
    }

    /**
     * `closed` is set first so any host callback that arrives later returns early. The image is
     * flushed and the history is dropped.
     */
    public void close() {
        closed = true;
        image.flush();
        undoStack.clear();
        redoStack.clear();
    }

    /**
     * While busy, leaving is refused. Otherwise any in-progress text is committed first, so the
     * unsaved-changes check includes it.
     */
    public void backToImage() {
        if (busy) {
            host.stayOpen();
            setStatusText("Finishing the image change. Please wait.");
            return;
        }
        canvas.commitTextEdit(this::confirmLeave);
    }

    /**
     * `busy` is checked again because it may have become set between the leave request and this
     * callback.
     */
    private void confirmLeave() {
        if (busy) {
            setStatusText("Finishing the image change. Please wait.");
            host.stayOpen();
            return;
        }
        if (!hasUnsavedChanges()) {
            host.discardAndLeave();
            return;
        }
        int choice = FontSafe.showSelectOption(this, "Save your image changes before leaving?",
                "Image changes", JOptionPane.YES_NO_CANCEL_OPTION, new String[] {"Save", "Discard", "Cancel"},
                "Cancel", null);
        // Save maps to YES and Discard to NO. Cancel or closing the dialog falls through to
        // stayOpen.
        if (choice == JOptionPane.YES_OPTION) {
            // The host's leave action runs only after the save succeeds. A failed save calls
            // stayOpen instead.
            requestSave(true);
        } else if (choice == JOptionPane.NO_OPTION) {
            host.discardAndLeave();
        } else {
            host.stayOpen();
        }
    }

    private void setState(AnnotatedImage next) {
        commitState(next, () -> { });
    }

    /**
     * Does nothing when busy, closed, or given the current object. `before` and its size are
     * captured now, so the step records what this edit replaced.
     */
    private void commitState(AnnotatedImage next, Runnable afterCommit) {
        if (busy || closed || next == current) {
            return;
        }
        AnnotatedImage before = current;
        long beforeBytes = currentSize;
        // Set before the host call, so a second edit that arrives before the callback is refused
        // rather than queued.
        busy = true;
        updateButtons();
        host.applyEdit(next, (afterBytes, error) -> {
            // After close the callback returns without touching any state, including `busy`.
            if (closed) {
                return;
            }
            busy = false;
            if (error != null) {
                setStatusText(error);
                updateButtons();
                return;
            }
            if (afterBytes == null || afterBytes < 0 || afterBytes > 4194304L) {
                setStatusText("This image has too many saved annotations.");
                updateButtons();
                return;
            }
            // `current` is checked again so an edit built on an older state is not stacked on top
            // of a different one.
            if (current != before) {
                setStatusText("The image changed before this edit was ready.");
                updateButtons();
                return;
            }
            // A new edit makes redo impossible, so the bytes of discarded redo steps are released
            // before the new step is added.
            for (UndoStep discarded : redoStack) {
                historyBytes -= discarded.totalBytes();
            }
            redoStack.clear();
            UndoStep step = new UndoStep(before, next, beforeBytes, afterBytes);
            undoStack.addLast(step);
            historyBytes += step.totalBytes();
            // Drop the oldest steps beyond 50 entries or the history byte budget.
            while (!undoStack.isEmpty()
                    && (undoStack.size() + redoStack.size() > 50 || historyBytes > MAX_HISTORY_BYTES)) {
                UndoStep removed = undoStack.removeFirst();
                historyBytes -= removed.totalBytes();
            }
            current = next;
            currentSize = afterBytes;
            setStatusText("Image changes are not saved yet.");
            updateButtons();
            canvas.repaint();
            // Runs only on success, after the new state is installed and repainted.
            afterCommit.run();
        });
    }

    private void undo() {
        if (canvas.isEditingText()) {
            // Commits in-progress text before undoing, so the typed text becomes its own step
            // rather than being lost.
            canvas.commitTextEdit(this::applyUndo);
            return;
        }
        applyUndo();
    }

    private void applyUndo() {
        if (busy || undoStack.isEmpty()) {
            return;
        }
        // The step moves to the redo stack unchanged, so historyBytes stays the same. The
        // selection is cleared because its index may not exist in the restored list.
        UndoStep step = undoStack.removeLast();
        redoStack.addLast(step);
        current = step.before;
        currentSize = step.beforeBytes;
        selectedAnnotation = -1;
        updateButtons();
        canvas.repaint();
    }

    private void redo() {
        if (canvas.isEditingText()) {
            canvas.commitTextEdit(this::applyRedo);
            return;
        }
        applyRedo();
    }

    private void applyRedo() {
        if (busy || redoStack.isEmpty()) {
            return;
        }
        // Mirror of applyUndo: the step moves back to the undo stack and its `after` state and
        // size are restored.
        UndoStep step = redoStack.removeLast();
        undoStack.addLast(step);
        current = step.after;
        currentSize = step.afterBytes;
        selectedAnnotation = -1;
        updateButtons();
        canvas.repaint();
    }

    private void deleteSelected() {
        if (selectedAnnotation < 0 || selectedAnnotation >= current.annotations.size()) {
            return;
        }
        // Works on a copy because the document's list belongs to the current snapshot, which undo
        // may restore. The selection is cleared before committing, since its index no longer
        // points at the same annotation.
        ArrayList<AnnotatedImage.Annotation> annotations = new ArrayList<>(current.annotations);
        annotations.remove(selectedAnnotation);
        selectedAnnotation = -1;
        setState(current.withAnnotations(annotations));
    }

    private void scheduleRefresh() {
        // Only a valid selection is restyled. restart on a single-shot timer makes rapid spinner
        // or typing changes collapse into one refresh.
        if (syncing || closed || selectedAnnotation < 0 || selectedAnnotation >= current.annotations.size()) {
            return;
        }
        refreshTimer.setRepeats(false);
        refreshTimer.restart();
    }

    private void refreshSelected() {
        if (closed || syncing) {
            return;
        }
        // A refresh that arrives while busy is retried after another 150 ms rather than dropped.
        if (busy) {
            refreshTimer.restart();
            return;
        }
        if (selectedAnnotation < 0 || selectedAnnotation >= current.annotations.size()) {
            return;
        }
        int color;
        // Incomplete color text leaves the selected annotation unchanged until the field parses.
        try {
            color = currentColor();
        } catch (RuntimeException ignored) {
            // Incomplete color text leaves the selected annotation unchanged.
            return;
        }
        AnnotatedImage.Annotation old = current.annotations.get(selectedAnnotation);
        float stroke = readSpinner(strokeSpinner);
        float fontSize = readSpinner(textSizeSpinner);
        // Skips a commit when the controls already match, so syncing a selection or re-selecting
        // the same values adds no undo step.
        if (old.color == color && old.strokeWidth == stroke && old.fontSize == fontSize) {
            return;
        }
        // Rebuilds the annotation with its geometry, points and text unchanged, and only the
        // color, stroke and text size replaced.
        replaceSelected(new AnnotatedImage.Annotation(old.type, old.x, old.y, old.boxWidth, old.boxHeight,
                color, stroke, fontSize, old.text, old.getPoints()));
    }

    /**
     * Relies on the caller holding a valid selection index, since ArrayList.set throws on -1 or an
     * index past the end.
     */
    private void replaceSelected(AnnotatedImage.Annotation annotation) {
        ArrayList<AnnotatedImage.Annotation> annotations = new ArrayList<>(current.annotations);
        annotations.set(selectedAnnotation, annotation);
        setState(current.withAnnotations(annotations));
    }

    private void save() {
        requestSave(false);
    }

    private void requestSave(boolean leaveAfterSave) {
        if (busy) {
            return;
        }
        // Commits in-progress text before saving, so typed text is included in the saved snapshot.
        canvas.commitTextEdit(() -> performSave(leaveAfterSave));
    }

    private void performSave(boolean leaveAfterSave) {
        if (busy) {
            return;
        }
        busy = true;
        updateButtons();
        // `saved` becomes this snapshot rather than whatever is current when the callback runs, so
        // the clean state matches exactly what the host stored.
        AnnotatedImage snapshot = current;
        host.saveState(snapshot, error -> {
            if (closed) {
                return;
            }
            busy = false;
            if (error == null) {
                saved = snapshot;
                setStatusText("Changes saved to this image. Its original is kept internally for recovery.");
                if (leaveAfterSave) {
                    host.discardAndLeave();
                }
            } else {
                setStatusText(error);
                if (leaveAfterSave) {
                    host.stayOpen();
                }
            }
            updateButtons();
        });
    }

    /**
     * Does not change `saved`: after the copy is written, the panel still reports its own unsaved
     * changes.
     */
    private void saveEditableCopy() {
        if (busy) {
            return;
        }
        canvas.commitTextEdit(() -> {
            busy = true;
            updateButtons();
            host.saveEditableCopy(current, error -> {
                if (closed) {
                    return;
                }
                busy = false;
                setStatusText(error == null
                        ? "Editable copy saved separately; this image and its unsaved state are retained."
                        : error);
                updateButtons();
            });
        });
    }

    private void requestExport() {
        if (!busy) {
            canvas.commitTextEdit(this::exportPng);
        }
    }

    /**
     * Exports `current` as it stands, committed text included. It does not change `saved` or the
     * history.
     */
    private void exportPng() {
        if (busy) {
            return;
        }
        busy = true;
        updateButtons();
        host.exportPng(current, error -> {
            if (closed) {
                return;
            }
            busy = false;
            setStatusText(error == null ? "PNG copy exported. The editable image is kept separately."
                    : error);
            updateButtons();
        });
    }

    /**
     * Skipped while busy. Rebuilds the list and the combo together, and skips entries without a
     * parsed template so indices stay aligned. A null result empties both.
     */
    private void reloadTemplates() {
        if (busy) {
            return;
        }
        host.loadTemplates(loaded -> {
            if (closed) {
                return;
            }
            templates.clear();
            templateSelector.removeAllItems();
            if (loaded != null) {
                for (TemplateStore.TemplateFile file : loaded) {
                    if (file.template != null) {
                        templates.add(file);
                        templateSelector.addItem(file.template.name);
                    }
                }
            }
        });
    }

    private void applyTemplate() {
        int index = templateSelector.getSelectedIndex();
        if (index < 0 || index >= templates.size()) {
            return;
        }
        // Copies the template's style into the controls, then commits the template scaled to the
        // current document as one undoable step.
        TemplateStore.ImageTemplate template = templates.get(index).template;
        colorField.setText(String.format(Locale.ROOT, "#%08x", template.argb));
        strokeSpinner.setValue((double) template.stroke);
        textSizeSpinner.setValue((double) template.fontSize);
        setState(template.scaleTo(current));
    }

    private void saveTemplate() {
        if (busy) {
            return;
        }
        // Names are compared after trimming and must match exactly, including case, to count as a
        // replacement.
        String name = templateNameField.getText().trim();
        if (name.isEmpty()) {
            setStatusText("Give the template a name first.");
            return;
        }
        TemplateStore.TemplateFile original = null;
        for (TemplateStore.TemplateFile entry : templates) {
            // Every entry here has a template, because reloadTemplates filters out those without
            // one.
            if (entry.template.name.equals(name)) {
                original = entry;
                break;
            }
        }
        if (original != null && FontSafe.showOption(this,
                "Replace the saved template named " + name
                        + "? Images that already used it keep their own copies.",
                "Save template", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        // The color is read before `busy` is set, so invalid color text aborts through
        // actionButton without leaving the panel stuck busy.
        int color = currentColor();
        busy = true;
        updateButtons();
        host.saveTemplate(name, current, color, readSpinner(strokeSpinner),
                readSpinner(textSizeSpinner), original, error -> {
                    if (closed) {
                        return;
                    }
                    busy = false;
                    setStatusText(error == null ? "Template saved as a separate copy." : error);
                    updateButtons();
                    // `busy` is cleared above before this runs, because reloadTemplates does
                    // nothing while busy.
                    if (error == null) {
                        reloadTemplates();
                    }
                });
    }

    /**
     * The selection is checked against the parallel `templates` list, and the user must confirm
     * before the host call.
     */
    private void removeTemplate() {
        if (busy || closed) {
            return;
        }
        int index = templateSelector.getSelectedIndex();
        if (index < 0 || index >= templates.size()) {
            setStatusText("Choose a saved template first.");
            return;
        }
        TemplateStore.TemplateFile selected = templates.get(index);
        if (selected.template == null) {
            setStatusText("This template cannot be removed safely. Its file was preserved.");
            return;
        }
        if (FontSafe.showOption(this,
                "Remove the saved template named " + selected.template.name
                        + "? Images that used it keep their copied annotations.",
                "Remove template", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        busy = true;
        updateButtons();
        host.removeTemplate(selected, error -> {
            if (closed) {
                return;
            }
            busy = false;
            setStatusText(error == null
                    ? "Template removed. Images that used it keep their own copies." : error);
            updateButtons();
            if (error == null) {
                reloadTemplates();
            }
        });
    }

    /**
     * Save needs committed changes or text in progress. Undo and redo need a non-empty stack. All
     * three are disabled while busy.
     */
    private void updateButtons() {
        saveButton.setEnabled(!busy && hasUnsavedChanges());
        undoButton.setEnabled(!busy && !undoStack.isEmpty());
        redoButton.setEnabled(!busy && !redoStack.isEmpty());
    }

    /**
     * All `#` characters are removed, then exactly 6 or 8 hex digits are accepted, and 6 digits
     * get an opaque "ff" alpha prefix. For example, "#3399ff" parses as 0xff3399ff. Parsing as a
     * long and narrowing lets values with alpha 0x80 or above wrap to a negative int instead of
     * failing.
     */
    private int currentColor() {
        String value = colorField.getText().trim().replace("#", "");
        if (!value.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            throw new IllegalArgumentException("Use six color digits, or eight digits including transparency.");
        }
        return (int) Long.parseLong(value.length() == 6 ? "ff" + value : value, 16);
    }

    /**
     * Spinner models hold Doubles, so the value is narrowed to float to match the annotation and
     * template fields.
     */
    private static float readSpinner(JSpinner spinner) {
        return ((Number) spinner.getValue()).floatValue();
    }
}
