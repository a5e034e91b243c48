/*
 * Swing component that shows the cropped part of a captured image and lets the user draw, move,
 * resize and erase annotations and mark a crop region, keeping all geometry in full-image pixels.
 * Mouse listeners convert viewport points to image points through the shared zoom and pan model.
 * They track a drag in anchor, cursor and freehandPoints, and on release either hand a new
 * annotation list to the host or open an in-place text editor. The host owns the document and the
 * selection index, so the canvas rereads them on every use. Painting replays the same drag state,
 * so an unfinished move or shape is drawn through buildDragAnnotation or buildAnnotation before it
 * is committed.
 */
package com.calnera.bookmap.pipper.imageedit;

import com.calnera.bookmap.pipper.screenshot.ViewportZoom;
import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class AnnotationCanvas extends JComponent implements Accessible {
    private final CanvasHost host;
    private final BufferedImage image;
    /**
     * Image-space point where the current left-button drag began; null when no drag is active,
     * which is what drag, release and paint test before using any drag state.
     */
    Point2D.Double anchor;
    /**
     * Latest image-space pointer position of the drag; set equal to anchor on press, so a click
     * with no motion yields zero width and height.
     */
    Point2D.Double cursor;
    /**
     * Image-space stroke samples for the Freehand tool; the first element is always the anchor, so
     * mouseDragged can read the last sample without an empty check.
     */
    final List<Point2D.Double> freehandPoints = new ArrayList<>();
    AnnotatedImage.Annotation selectedAnnotation;
    /**
     * True when the Select press landed within 10 viewport pixels of the selected annotation's end
     * handle; buildDragAnnotation then resizes instead of translating.
     */
    boolean resizing;
    /**
     * Shift state captured at the latest drag or release event; buildAnnotation uses it to force
     * an Ellipse into a circle.
     */
    boolean shiftDown;
    /** Single sequential view model shared by fit, zoom, and pan. */
    private final ViewportZoom viewTransform = new ViewportZoom();
    /**
     * Viewport point of the previous pan step; non-null only during a middle or right button drag
     * or a Pan-tool drag, and while set it short-circuits the drawing logic in drag and release.
     */
    private Point panStart;
    /**
     * Image-pixel rectangle chosen with the crop tool, already clipped to the image;
     * cropToSelection and eraseSelection require it, and fitToWindow clears it.
     */
    private Rectangle cropRegion;
    /**
     * In-place editor child; non-null means text editing is active, and the next canvas press
     * commits it instead of starting a drag.
     */
    private JTextArea textEditor;
    /**
     * Annotation the editor was opened for; commitTextEdit copies its geometry and compares it by
     * identity against the document to detect a change made meanwhile.
     */
    private AnnotatedImage.Annotation editingAnnotation;
    /** Index of the annotation being re-edited, or -1 for a new one. */
    private int editingIndex = -1;

    @Override
    public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            // Created lazily on first request so the constructor's name and description calls and
            // assistive tools share one context reporting the CANVAS role.
            accessibleContext = new AccessibleJComponent() {
                @Override
                public AccessibleRole getAccessibleRole() {
                    return AccessibleRole.CANVAS;
                }
            };
        }
        return accessibleContext;
    }

    /** Clear any in-progress drag. */
    void clearDrag() {
        // Leaves panStart and resizing alone; with anchor null, paintComponent no longer previews
        // a drag.
        this.anchor = null; this.cursor = null;
        this.selectedAnnotation = null; this.freehandPoints.clear();
        repaint();
    }

    /**
     * Callbacks through which the canvas reads and replaces the document, tool, busy flag and
     * selection; the canvas never caches the document, so every method calls getDocument again.
     */
    interface CanvasHost {
        AnnotatedImage getDocument();
        Tool getTool();
        boolean isBusy();
        int getSelectedIndex();
        void setSelectedIndex(int index);
        void setSelectedAnnotation(AnnotatedImage.Annotation annotation);
        /**
         * Factory that lets the host supply style fields; the canvas passes only the type, an
         * image-space box and an optional flattened x,y point array.
         */
        AnnotatedImage.Annotation newAnnotation(AnnotatedImage.AnnotationType type, double x, double y, double w, double h, double[] points);
        void setDocument(AnnotatedImage document);
        /** Replaces the document, then runs the callback. */
        default void replaceDocument(AnnotatedImage document, Runnable committed) {
            setDocument(document);
            committed.run();
        }
        void updateAnnotation(AnnotatedImage.Annotation replacement);
        void showMessage(String message);
        /** Called when the in-place text editor opens or closes. */
        default void clearEditing() {
        }
    }

    /**
     * The label is what toString returns; buildAnnotation maps a tool to an AnnotationType by
     * constant name through EnumLookup with a null default.
     */
    enum Tool {
        SELECT("Select"), PAN("Pan"), TEXT("Text"), LINE("Line"),
        ARROW("Arrow"), BOX("Box"), ELLIPSE("Ellipse"), FREEHAND("Freehand"),
        CROP("Select region");
        private final String label;
        Tool(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * Wires the mouse, wheel and resize listeners to the shared drag and view state.
     */
    AnnotationCanvas(BufferedImage image, CanvasHost host) {
        this.image = image;
        this.host = host;
        setName("pipper.image.editor.canvas");
        getAccessibleContext().setAccessibleName("Editable image");
        getAccessibleContext().setAccessibleDescription(
                "Image annotations and crop in original-image pixels");
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // While the host is busy, presses do nothing, so no drag state is created and drag
                // and release have nothing to commit.
                if (host.isBusy()) {
                    return;
                }
                requestFocusInWindow();
                // A press during text editing only commits the text, with a no-op callback, and is
                // consumed, so the same click never starts a new shape.
                if (textEditor != null) {
                    commitTextEdit(() -> {
                    });
                    return;
                }
                // Middle and right buttons pan with any tool, and the Pan tool pans with any
                // button, including the left.
                if (event.getButton() == MouseEvent.BUTTON2 || event.getButton() == MouseEvent.BUTTON3
                        || host.getTool() == Tool.PAN) {
                    panStart = event.getPoint();
                    return;
                }
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                // toImagePoint clamps into the crop, so every drag starts on a visible image
                // pixel.
                anchor = toImagePoint(event);
                cursor = anchor;
                selectedAnnotation = null;
                freehandPoints.clear();
                Tool tool = host.getTool();
                if (tool == Tool.SELECT) {
                    // Hit testing picks the topmost annotation; the handle tolerance is 10
                    // viewport pixels, for example 5 image pixels at scale 2.
                    host.setSelectedIndex(hitTest(anchor));
                    if (host.getSelectedIndex() >= 0) {
                        selectedAnnotation = host.getDocument().annotations.get(host.getSelectedIndex());
                        Rectangle2D bounds = boundsOf(selectedAnnotation);
                        Point2D.Double handle = endPoint(selectedAnnotation);
                        resizing = anchor.distance(handle) < 10.0 / getScale();
                        host.setSelectedAnnotation(selectedAnnotation);
                    }
                } else if (tool == Tool.FREEHAND) {
                    // Seeds the stroke with the press point so the freehand check in mouseDragged
                    // always has a previous sample.
                    freehandPoints.add(anchor);
                }
                repaint();
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Relies on the first click's press having already set the selection; only TEXT
                // annotations open the editor, at their current index.
                if (event.getClickCount() == 2 && host.getTool() == Tool.SELECT
                        && !host.isBusy() && host.getSelectedIndex() >= 0) {
                    AnnotatedImage.Annotation selected = host.getDocument().annotations.get(host.getSelectedIndex());
                    if (selected.type == AnnotatedImage.AnnotationType.TEXT) {
                        openTextEditor(selected, host.getSelectedIndex());
                    }
                }
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (host.isBusy()) {
                    return;
                }
                if (panStart != null) {
                    // Pans by the delta since the previous event, then moves panStart forward so
                    // deltas stay incremental; the editor is relaid out to follow the image.
                    Rectangle crop = host.getDocument().getCrop();
                    viewTransform.pan(
                            event.getX() - panStart.x,
                            event.getY() - panStart.y,
                            getWidth(), getHeight(),
                            crop.width, crop.height);
                    panStart = event.getPoint();
                    layoutTextEditor();
                    repaint();
                    return;
                }
                if (anchor == null) {
                    return;
                }
                cursor = toImagePoint(event);
                shiftDown = event.isShiftDown();
                // A sample is kept only after the pointer moves at least 1.5 viewport pixels from
                // the last one, which is 3 image pixels at scale 0.5; the stroke is capped at
                // 20,000 points.
                if (host.getTool() == Tool.FREEHAND
                        && freehandPoints.size() < 20_000
                        && freehandPoints.get(freehandPoints.size() - 1).distance(cursor) * getScale() >= 1.5) {
                    freehandPoints.add(cursor);
                }
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Releasing a pan only ends it; no annotation or crop work happens.
                if (panStart != null) {
                    panStart = null;
                    return;
                }
                if (anchor == null || host.isBusy()) {
                    return;
                }
                cursor = toImagePoint(event);
                shiftDown = event.isShiftDown();
                Tool tool = host.getTool();
                try {
                    if (tool == Tool.SELECT && selectedAnnotation != null) {
                        // A Select drag on an annotation is committed as a move or resize through
                        // the host.
                        host.updateAnnotation(buildDragAnnotation());
                    } else if (tool == Tool.CROP) {
                        // Floors the top-left corner, ceils the extent to at least 1 pixel, then
                        // clips to the image. Example: anchor (10.6, 5.2) and cursor (3.1, 8.9)
                        // give x 3, y 5, width ceil(7.5) = 8 and height ceil(3.7) = 4.
                        Rectangle crop = new Rectangle(
                                (int) Math.floor(Math.min(anchor.x, cursor.x)),
                                (int) Math.floor(Math.min(anchor.y, cursor.y)),
                                Math.max(1, (int) Math.ceil(Math.abs(cursor.x - anchor.x))),
                                Math.max(1, (int) Math.ceil(Math.abs(cursor.y - anchor.y))))
                                .intersection(new Rectangle(0, 0,
                                        host.getDocument().width, host.getDocument().height));
                        cropRegion = crop;
                    } else if (tool == Tool.TEXT) {
                        // Index -1 makes the later commit append the text as a new annotation.
                        openTextEditor(buildAnnotation(tool), -1);
                    } else if (tool != Tool.SELECT && tool != Tool.PAN) {
                        // Other drawing tools append to a copy of the list; the selection index is
                        // set before setDocument, so the new shape becomes selected.
                        List<AnnotatedImage.Annotation> annotations =
                                new ArrayList<>(host.getDocument().annotations);
                        annotations.add(buildAnnotation(tool));
                        host.setSelectedIndex(annotations.size() - 1);
                        host.setDocument(host.getDocument().withAnnotations(annotations));
                    }
                } catch (RuntimeException ex) {
                    // Failures from the host or factory are shown as a message instead of
                    // propagating out of the listener.
                    host.showMessage(ex.getMessage());
                } finally {
                    // The drag is reset in all cases, so a failed commit leaves no stale preview.
                    anchor = null; cursor = null; selectedAnnotation = null;
                    freehandPoints.clear();
                    repaint();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        setPreferredSize(new Dimension(640, 400));
        setMinimumSize(new Dimension(80, 80));
        setFocusable(true);
        setLayout(null);
        addMouseWheelListener(this::zoomAt);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                layoutTextEditor();
            }
        });
    }

    // ---- View transform: crop coordinates -> viewport --------------------

    void fitToWindow() {
        // Resets the shared view model and drops any pending crop selection.
        this.cropRegion = null;
        viewTransform.reset();
        layoutTextEditor();
        repaint();
    }

    void actualSize() {
        // Asks the view model to center the current crop in the component's present size.
        Rectangle crop = host.getDocument().getCrop();
        viewTransform.centerImage(getWidth(), getHeight(), crop.width, crop.height);
        layoutTextEditor();
        repaint();
    }

    void zoomAtCenter(double factor) {
        // Zooms around the viewport center with the same call the wheel uses at the pointer.
        Rectangle crop = host.getDocument().getCrop();
        viewTransform.zoomAt(factor, getWidth() / 2.0, getHeight() / 2.0,
                getWidth(), getHeight(), crop.width, crop.height);
        layoutTextEditor();
        repaint();
    }

    double getScale() {
        Rectangle crop = host.getDocument().getCrop();
        // fitToView runs on every call with the current component size and crop, so each caller
        // reads a scale that matches the present size; the scale maps crop pixels to viewport
        // pixels.
        viewTransform.fitToView(getWidth(), getHeight(), crop.width, crop.height);
        return viewTransform.getScale();
    }

    /** Origin of the full image drawing in viewport coordinates. */
    double getOffsetX() {
        // The view model offset places the crop's corner, so subtracting crop.x times scale moves
        // it back to image origin 0. Example: offset 20, crop.x 100 and scale 0.5 give -30.
        double scale = getScale();
        return viewTransform.getOffsetX() - host.getDocument().getCrop().x * scale;
    }

    double getOffsetY() {
        // Same mapping as getOffsetX for the vertical axis.
        double scale = getScale();
        return viewTransform.getOffsetY() - host.getDocument().getCrop().y * scale;
    }

    Point2D.Double toImagePoint(MouseEvent event) {
        // Inverts the offsets as (viewport - offset) / scale, then clamps to the crop's last
        // pixel. Example: crop x 100 width 200, offset -30, scale 0.5, event x 1000 gives 2060,
        // clamped to 299.
        Rectangle crop = host.getDocument().getCrop();
        double scale = getScale();
        return new Point2D.Double(
                Math.max(crop.x, Math.min(crop.x + crop.width - 1,
                        (event.getX() - getOffsetX()) / scale)),
                Math.max(crop.y, Math.min(crop.y + crop.height - 1,
                        (event.getY() - getOffsetY()) / scale)));
    }

    private void zoomAt(MouseWheelEvent event) {
        if (host.isBusy()) {
            return;
        }
        Rectangle crop = host.getDocument().getCrop();
        // Each wheel step zooms by a factor of 1.15 around the pointer.
        viewTransform.zoomAt(Math.pow(1.15, -event.getPreciseWheelRotation()),
                event.getX(), event.getY(),
                getWidth(), getHeight(), crop.width, crop.height);
        layoutTextEditor();
        repaint();
        // Marks the wheel event consumed once the canvas has handled it.
        event.consume();
    }

// ---- Crop / erase ----------------------------------------------------

    void cropToSelection() {
        if (host.isBusy()) {
            return;
        }
        // Reports a missing selection by throwing IllegalArgumentException to the caller rather
        // than showing a message.
        if (cropRegion == null) {
            throw new java.lang.IllegalArgumentException("Drag a rectangle with Select region first.");
        }
        Rectangle selection = cropRegion;
        // The selection is copied to a local first because the callback clears cropRegion;
        // fitToWindow then refits to the new crop size.
        host.replaceDocument(host.getDocument().withCrop(selection), () -> {
            cropRegion = null;
            fitToWindow();
                });
    }

    void eraseSelection() {
        if (host.isBusy()) {
            return;
        }
        if (cropRegion == null) {
            throw new java.lang.IllegalArgumentException("Drag a rectangle with Select region first.");
        }
        List<AnnotatedImage.Annotation> annotations = new ArrayList<>(host.getDocument().annotations);
        Rectangle selection = cropRegion;
        // Erase covers the selected rectangle in image pixels.
        AnnotatedImage.Annotation base = host.newAnnotation(
                AnnotatedImage.AnnotationType.ERASE, selection.x, selection.y, selection.width, selection.height, null);
        // The OR with 0xFF000000 sets the alpha byte to opaque while keeping the host's color
        // channels; text is empty and there are no points.
        annotations.add(new AnnotatedImage.Annotation(base.type, base.x, base.y, base.boxWidth, base.boxHeight,
                base.color | 0xFF000000, base.strokeWidth, base.fontSize, "", null));
        host.replaceDocument(host.getDocument().withAnnotations(annotations), () -> {
            cropRegion = null;
            // The appended erase becomes the selection once the host has replaced the document.
            host.setSelectedIndex(annotations.size() - 1);
                });
    }

    // ---- Text -------------------------------------------------------------

    boolean isEditingText() {
        return textEditor != null;
    }

    /** Discard the in-place editor without changing a selected annotation. */
    void closeTextEditor() {
        if (textEditor != null) {
            remove(textEditor);
            textEditor = null;
            editingAnnotation = null;
            editingIndex = -1;
            // The host is told the editor closed; editingIndex returns to -1, so a later editor
            // starts clean.
            host.clearEditing();
            revalidate();
            repaint();
        }
    }

    /**
     * Finish text as one edit, either replacing the edited annotation or adding a new one.
     * The callback runs after the host has replaced the document.
     */
    void commitTextEdit(Runnable committed) {
        // With no editor, the callback runs at once, so callers can treat it as "after any pending
        // text edit".
        if (textEditor == null) {
            committed.run();
            return;
        }
        AnnotatedImage.Annotation base = editingAnnotation;
        String text = textEditor.getText();
        int editedIndex = editingIndex;
        // Copies every field of the opened annotation and changes only the text.
        AnnotatedImage.Annotation replacement = new AnnotatedImage.Annotation(
                base.type, base.x, base.y, base.boxWidth, base.boxHeight, base.color,
                base.strokeWidth, base.fontSize, text, base.getPoints());
        List<AnnotatedImage.Annotation> annotations = new ArrayList<>(host.getDocument().annotations);
        if (editedIndex >= 0) {
            // The slot must still hold the very object the editor opened; if the document changed
            // meanwhile, this throws and the editor stays open.
            if (editedIndex >= annotations.size() || annotations.get(editedIndex) != base) {
                throw new IllegalStateException("The text changed; reopen its editor.");
            }
            annotations.set(editedIndex, replacement);
        } else {
            annotations.add(replacement);
            // A new text annotation becomes the selection.
            host.setSelectedIndex(annotations.size() - 1);
        }
        host.replaceDocument(host.getDocument().withAnnotations(annotations), () -> {
                    // The editor closes only after the host has replaced the document.
                    closeTextEditor();
                    committed.run();
                });
    }

    /** Opens the in-place text editor for an annotation; index -1 adds a new one. */
    private void openTextEditor(AnnotatedImage.Annotation annotation, int index) {
        // A second open while editing, or while the host is busy, is ignored, so only one editor
        // exists.
        if (textEditor != null || host.isBusy()) {
            return;
        }
        this.editingAnnotation = annotation;
        this.editingIndex = index;
        // Starts with 2 rows and 16 columns and shows the annotation's current text.
        this.textEditor = new JTextArea(annotation.text, 2, 16);
        textEditor.setLineWrap(false);
        // Uses the annotation color including its alpha byte.
        textEditor.setForeground(new Color(annotation.color, true));
        textEditor.setBackground(getBackground());
        ((AbstractDocument) textEditor.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass bypass, int offset, String string, AttributeSet attributes)
                    throws BadLocationException {
                replace(bypass, offset, 0, string, attributes);
            }

            @Override
            public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attributes)
                    throws BadLocationException {
                int delta = (text == null ? 0 : text.length()) - length;
                if (bypass.getDocument().getLength() + delta > 4_096) {
                    host.showMessage("Annotation text supports 4096 characters.");
                    return;
                }
                bypass.replace(offset, length, text, attributes);
            }
        });
        // Every change relays out the editor so its box grows with the text.
        textEditor.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) { layoutTextEditor(); }
            public void removeUpdate(DocumentEvent event) { layoutTextEditor(); }
            public void changedUpdate(DocumentEvent event) { layoutTextEditor(); }
        });
        textEditor.getAccessibleContext().setAccessibleName("Annotation text: Enter finishes, Shift Enter adds a line");
        InputMap input = textEditor.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actions = textEditor.getActionMap();
        // Enter commits, Shift+Enter maps to the text area's insert-break action for a new line,
        // and Escape discards the edit.
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "finish-image-text");
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "insert-break");
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-image-text");
        actions.put("finish-image-text", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                try {
                    // A commit that fails, such as the changed-text check, is shown as a message
                    // and leaves the editor open.
                    commitTextEdit(() -> requestFocusInWindow());
                } catch (RuntimeException ex) {
                    host.showMessage(ex.getMessage());
                }
            }
        });
        actions.put("cancel-image-text", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                closeTextEditor();
                requestFocusInWindow();
            }
        });
        // The editor is added before layout and focus so setBounds and requestFocusInWindow act on
        // a child of the canvas.
        add(textEditor);
        host.clearEditing();
        layoutTextEditor();
        // selectAll makes typing replace the existing text.
        textEditor.requestFocusInWindow();
        textEditor.selectAll();
        revalidate();
        repaint();
    }

    /**
     * Maps the text editor anchor and requested glyph size to viewport pixels.
     * The editor keeps a minimum width of 80 pixels and a height of at least two lines.
     */
    private void layoutTextEditor() {
        if (textEditor == null) {
            return;
        }
        double scale = getScale();
        // The font size follows the zoom, so the text looks as it will when drawn, with at least 1
        // point.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 1)
                .deriveFont((float) Math.max(1.0, editingAnnotation.fontSize * scale));
        textEditor.setFont(font);
        Dimension preferred = textEditor.getPreferredSize();
        int x = (int) Math.round(getOffsetX() + editingAnnotation.x * scale);
        // Moves the editor up by the font ascent, so its first baseline sits near the annotation's
        // y on screen.
        int y = (int) Math.round(getOffsetY() + editingAnnotation.y * scale)
                - textEditor.getFontMetrics(font).getAscent();
        // The width is the preferred width limited to the space right of x, never below 80.
        // Example: width 600, x 560, preferred 200 gives min(max(80, 40), 200) = 80.
        textEditor.setBounds(x, y,
                Math.max(80, Math.min(Math.max(80, getWidth() - x), preferred.width)),
                Math.max(textEditor.getFontMetrics(font).getHeight() * 2, preferred.height));
    }

    // ---- Geometry ---------------------------------------------------------

    AnnotatedImage.Annotation buildAnnotation(Tool tool) {
        double x0 = anchor.x;
        double y0 = anchor.y;
        double width = cursor.x - anchor.x;
        double height = cursor.y - anchor.y;
        double[] points = null;
        AnnotatedImage.AnnotationType type = EnumLookup.byName(
                AnnotatedImage.AnnotationType.values(), tool.name(), null);
        if (tool == Tool.BOX || tool == Tool.ELLIPSE) {
            if (tool == Tool.ELLIPSE && shiftDown) {
                // Shift gives both sides the larger magnitude while keeping each direction.
                // Example: width -30 and height 10 become -30 and 30.
                double side = Math.max(Math.abs(width), Math.abs(height));
                width = Math.copySign(side, width);
                height = Math.copySign(side, height);
            }
            // Box and Ellipse are normalized to a top-left corner and a positive size.
            x0 = Math.min(anchor.x, anchor.x + width);
            y0 = Math.min(anchor.y, anchor.y + height);
            width = Math.abs(width);
            height = Math.abs(height);
        }
        if (tool == Tool.FREEHAND) {
            // Flattens the stroke into x,y pairs and uses its bounding box as the annotation box.
            points = new double[freehandPoints.size() * 2];
            for (int i = 0; i < freehandPoints.size(); i++) {
                points[i * 2] = freehandPoints.get(i).x;
                points[i * 2 + 1] = freehandPoints.get(i).y;
            }
            double minX = anchor.x, maxX = anchor.x, minY = anchor.y, maxY = anchor.y;
            for (Point2D.Double p : freehandPoints) {
                minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
            }
            x0 = minX; y0 = minY; width = maxX - minX; height = maxY - minY;
        }
        return host.newAnnotation(type, x0, y0, width, height, points);
    }

    AnnotatedImage.Annotation buildDragAnnotation() {
        if (!resizing) {
            // A plain drag translates by the pointer delta since the press.
            return selectedAnnotation.translated(cursor.x - anchor.x, cursor.y - anchor.y);
        }
        double width = selectedAnnotation.boxWidth + cursor.x - anchor.x;
        double height = selectedAnnotation.boxHeight + cursor.y - anchor.y;
        if (selectedAnnotation.type == AnnotatedImage.AnnotationType.TEXT) {
            Rectangle2D bounds = boundsOf(selectedAnnotation);
            // Text resizes by scaling the font by the larger relative growth of its bounds, at
            // least 0.05, with the size kept between 1 and 512. Example: bounds width 100, dragged
            // 50 right and not down, factor 1.5, font 20 becomes 30.
            double factor = Math.max(0.05, Math.max(
                    1.0 + (cursor.x - anchor.x) / Math.max(1.0, bounds.getWidth()),
                    1.0 + (cursor.y - anchor.y) / Math.max(1.0, bounds.getHeight())));
            return new AnnotatedImage.Annotation(selectedAnnotation.type, selectedAnnotation.x, selectedAnnotation.y,
                    selectedAnnotation.boxWidth, selectedAnnotation.boxHeight,
                    selectedAnnotation.color, selectedAnnotation.strokeWidth,
                    (float) Math.max(1, Math.min(512, selectedAnnotation.fontSize * factor)),
                    selectedAnnotation.text, selectedAnnotation.getPoints());
        }
        if (selectedAnnotation.type == AnnotatedImage.AnnotationType.BOX
                || selectedAnnotation.type == AnnotatedImage.AnnotationType.ELLIPSE) {
            // Box and Ellipse cannot be dragged past zero size; other types may flip to a negative
            // extent.
            width = Math.max(0, width);
            height = Math.max(0, height);
        }
        double[] points = selectedAnnotation.getPoints();
        // Points scale around the annotation origin by new size over old; an axis of zero size
        // keeps factor 1, so a zero divisor cannot occur.
        double scaleX = selectedAnnotation.boxWidth == 0 ? 1 : width / selectedAnnotation.boxWidth;
        double scaleY = selectedAnnotation.boxHeight == 0 ? 1 : height / selectedAnnotation.boxHeight;
        for (int i = 0; i < points.length; i += 2) {
            points[i] = selectedAnnotation.x + (points[i] - selectedAnnotation.x) * scaleX;
            points[i + 1] = selectedAnnotation.y + (points[i + 1] - selectedAnnotation.y) * scaleY;
        }
        return new AnnotatedImage.Annotation(selectedAnnotation.type, selectedAnnotation.x, selectedAnnotation.y,
                width, height, selectedAnnotation.color, selectedAnnotation.strokeWidth,
                selectedAnnotation.fontSize, selectedAnnotation.text, points);
    }

    Point2D.Double endPoint(AnnotatedImage.Annotation annotation) {
        // Lines and arrows use their far endpoint as the handle; other types use the bottom-right
        // corner of the padded bounds.
        if (annotation.type == AnnotatedImage.AnnotationType.LINE
                || annotation.type == AnnotatedImage.AnnotationType.ARROW) {
            return new Point2D.Double(annotation.x + annotation.boxWidth,
                    annotation.y + annotation.boxHeight);
        }
        Rectangle2D bounds = boundsOf(annotation);
        return new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
    }

    int hitTest(Point2D.Double point) {
        // Walks from the end of the list, so the annotation painted last, on top, wins; -1 means
        // no hit.
        for (int i = host.getDocument().annotations.size() - 1; i >= 0; i--) {
            if (boundsOf(host.getDocument().annotations.get(i)).contains(point)) {
                return i;
            }
        }
        return -1;
    }

    Rectangle2D boundsOf(AnnotatedImage.Annotation annotation) {
        // Sizes are at least 8 viewport pixels and padded by 4 viewport pixels on each side,
        // converted to image pixels by dividing by scale, for example 4 and 2 image pixels at
        // scale 2.
        double x = Math.min(annotation.x, annotation.x + annotation.boxWidth);
        double y = Math.min(annotation.y, annotation.y + annotation.boxHeight);
        double width = Math.max(8 / getScale(), Math.abs(annotation.boxWidth));
        double height = Math.max(8 / getScale(), Math.abs(annotation.boxHeight));
        if (annotation.type == AnnotatedImage.AnnotationType.TEXT) {
            // Text uses the rendered text box for its origin and grows the size to cover it, with
            // metrics from the unscaled font size.
            Rectangle2D text = ImageEditor.textBounds(annotation,
                    getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(annotation.fontSize)));
            x = text.getX(); y = text.getY();
            width = Math.max(width, text.getWidth());
            height = Math.max(height, text.getHeight());
        }
        return new Rectangle2D.Double(x - 4 / getScale(), y - 4 / getScale(),
                width + 8 / getScale(), height + 8 / getScale());
    }

    // ---- Painting ---------------------------------------------------------

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        /*
         * Runtime exceptions while painting are swallowed so that a single failed
         * frame does not propagate out of the repaint path; the next repaint draws again.
         */
        try {
        // Translating then scaling maps full-image coordinates to the viewport, and the crop clip
        // hides everything outside the crop.
        g.translate(getOffsetX(), getOffsetY());
        g.scale(getScale(), getScale());
        g.clip(host.getDocument().getCrop());
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The whole image is drawn at its document size from the origin, so annotations share the
        // same coordinates.
        g.drawImage(image, 0, 0, host.getDocument().width, host.getDocument().height, null);
        for (int i = 0; i < host.getDocument().annotations.size(); i++) {
            AnnotatedImage.Annotation annotation = host.getDocument().annotations.get(i);
            // The selected annotation being dragged is painted at its previewed position instead
            // of its stored one.
            if (i == host.getSelectedIndex() && anchor != null && selectedAnnotation != null) {
                annotation = buildDragAnnotation();
            }
            ImageEditor.drawAnnotation(g, annotation);
        }
        g.setColor(getForeground());
        // A stroke of 1 / scale stays one viewport pixel wide at any zoom.
        g.setStroke(new BasicStroke((float) (1 / getScale())));
        g.draw(host.getDocument().getCrop());
        if (cropRegion != null) {
            g.draw(cropRegion);
        }
        // The index is range-checked because the host's selection may point past a shorter list.
        if (host.getSelectedIndex() >= 0 && host.getSelectedIndex() < host.getDocument().annotations.size()) {
            g.draw(boundsOf(anchor != null && selectedAnnotation != null
                    ? buildDragAnnotation() : host.getDocument().annotations.get(host.getSelectedIndex())));
            // The handle square is 8 viewport pixels, centered on endPoint.
            double handle = 8 / getScale();
            Point2D.Double position = endPoint(anchor != null && selectedAnnotation != null
                    ? buildDragAnnotation() : host.getDocument().annotations.get(host.getSelectedIndex()));
            g.fill(new Rectangle2D.Double(position.x - handle / 2, position.y - handle / 2, handle, handle));
        }
        // Previews an unfinished shape; Text is excluded because it goes through the editor, and
        // Crop shows a plain rectangle.
        if (anchor != null && cursor != null && host.getTool() != Tool.SELECT
                && host.getTool() != Tool.PAN && host.getTool() != Tool.TEXT) {
            if (host.getTool() == Tool.CROP) {
                g.draw(new Rectangle2D.Double(Math.min(anchor.x, cursor.x), Math.min(anchor.y, cursor.y),
                        Math.abs(cursor.x - anchor.x), Math.abs(cursor.y - anchor.y)));
            } else {
                ImageEditor.drawAnnotation(g, buildAnnotation(host.getTool()));
            }
        }
        } catch (RuntimeException torn) {
            // Skip this frame; see the comment above.
        } finally {
        g.dispose();
        }
    }
}
