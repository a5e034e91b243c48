/*
 * Shows a list of capture records, or one image file, in a modeless dialog, one image at a time,
 * with zoom, pan, GIF playback, in-place editing, removal and detail editing. The host does the
 * loading, persistence and editing work. A show call filters the records, builds the dialog if
 * needed and calls showCurrent. showCurrent increments a generation counter and starts either a
 * still load through the host or a GifPlayer; every callback compares its captured token with that
 * counter, and flushes stale images. While an edit session is open, navigation and close requests
 * are stored as a pending action and the editor is asked to close; onEditorClosed then runs that
 * action. clear disposes the dialog and nulls every Swing field, so the next show rebuilds it.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.CaptureManager.ImageTask;
import com.calnera.bookmap.pipper.capture.CaptureManager.LoadCallback;
import com.calnera.bookmap.pipper.imageedit.AnnotationEditorPanel;
import com.calnera.bookmap.pipper.imageedit.ImageEditSession;
import com.calnera.bookmap.pipper.imageedit.ImageEditor;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.WindowLocator;

/**
 * Screenshot viewer dialog: arrow keys and bottom buttons page through the
 * trade's screenshot list, images open fitted, wheel zoom is anchored at the
 * cursor, and every asynchronous load is guarded by a generation token.
 */
public final class ScreenshotViewer {

    /**
     * Estimated memory held by the viewer: the displayed image, an open editor
     * and GIF playback.
     */
    public long memoryUsage() {
        // Each volatile field is read once into a local, so the null check and the use below see
        // the same reference even if another thread replaces the field in between.
        ImagePanel panel = imagePanel;
        ImageEditSession editingSession = editor;
        // The total has three parts: the estimate for the panel's image (null is passed when there
        // is no panel), the open session's currentRevision value, and the GIF player's decoder
        // byte estimate. A missing session or player adds zero.
        return ImageEditor.estimateMemory(panel == null ? null : panel.image)
                + (editingSession == null ? 0L : editingSession.currentRevision())
                + (gifPlayer == null ? 0L : gifPlayer.estimatedDecoderBytes());
    }

    /**
     * Platform integration required by the self-contained viewer.
     */
    public interface ScreenshotHost {
        /**
         * Loads an image for the viewer only.
         *
         * @return ticket identifying the asynchronous request
         */
        long loadImage(Path path, LoadCallback callback);

        /**
         * Called before an editor session opens and during clear.
         */
        void trimCache();
        /**
         * By default the task fails with an IllegalStateException, so the session's open request
         * is reported as an error rather than left waiting.
         */
        default void openEditable(ImageTask task) {
            task.fail(new IllegalStateException("Image editing is unavailable"));
        }

        /**
         * Reached through the GifPlayer adapter's schedule call, which passes its limit through
         * unchanged; the default fails the task, so no playback is scheduled.
         */
        default void playGif(ImageTask task, long maximum) {
            task.fail(new IllegalStateException("GIF playback is unavailable"));
        }

        /**
         * Receives the tasks the GifPlayer unschedules; the default ignores them.
         */
        default void onGifFrame(ImageTask task) {
        }

        /**
         * Binds an editor text field to the host. The default does nothing.
         */
        default void bindTextEditor(JTextComponent field) {
        }

        /**
         * Called once for each dialog built, before any listener or content is added.
         */
        void attachToDialog(JDialog dialog);

        /**
         * Receives the computed fallback; a null return makes the dialog use that fallback.
         */
        Rectangle restoreBounds(Rectangle fallback);

        /**
         * Called on every move and resize while the dialog is showing, and once more from clear
         * before disposal.
         */
        void storeBounds(Rectangle bounds);

        /**
         * Returns why managed-copy deletion cannot run, or null when it can.
         * The default always reports it as unavailable.
         */
        default String managedDeleteBlocker(CaptureRecord screenshot) {
            // A non-null reason disables the "also delete managed copy" checkbox in the removal
            // prompt and is shown under it.
            return "Managed copy deletion is unavailable";
        }

        /**
         * Removes a screenshot link, optionally together with its managed copy.
         */
        default void removeScreenshot(String tradeKey, CaptureRecord screenshot,
                                      boolean deleteManagedCopy, Completion completion) {
            // The default reports failure, so the viewer re-enables Remove and shows this message.
            completion.completed(false, "Removal is unavailable");
        }

        /**
         * Replaces a screenshot's editable chart details.
         */
        default void editScreenshotDetails(String tradeKey,
                                             CaptureRecord original,
                                             CaptureRecord updated,
                                             Completion completion) {
            // The default reports failure, so the viewer keeps the list unchanged and shows this
            // message.
            completion.completed(false, "Editing is unavailable");
        }
    }

    /**
     * Completion signal from a host operation back to the viewer.
     */
    public interface Completion {
        /**
         * May be called from any thread: both callers in the viewer repost their handling to the
         * EDT with invokeLater.
         */
        void completed(boolean success, String message);
    }

    /**
     * Draws one image at the scale and offset kept by ViewportZoom. The wheel zooms around the
     * cursor, dragging pans, and the buttons and keys zoom around the panel centre through zoomBy.
     */
    private static final class ImagePanel extends JPanel
            implements MouseWheelListener, MouseListener, MouseMotionListener {
        /**
         * Volatile because memoryUsage may read it from threads other than the EDT.
         */
        private volatile BufferedImage image;
        private final ViewportZoom view = new ViewportZoom();
        /**
         * Last pointer position of a drag in progress, or null when none; a null anchor stops
         * panning until the next press.
         */
        private Point dragAnchor;

        ImagePanel() {
            addMouseWheelListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        /**
         * Resets the view so each newly loaded image opens fitted; updateImage below keeps the
         * view so successive GIF frames do not jump.
         */
        void setImage(BufferedImage value) {
            image = value;
            view.reset();
            repaint();
        }

        void updateImage(BufferedImage value) {
            image = value;
            repaint();
        }

        void fitToWindow() {
            view.reset();
            repaint();
        }

        void actualSize() {
            if (image != null) {
                // Centres the image through ViewportZoom using the current panel and image sizes;
                // it does nothing until an image is present.
                view.centerImage(getWidth(), getHeight(), image.getWidth(), image.getHeight());
                repaint();
            }
        }

        void zoomBy(double factor) {
            if (image != null) {
                // Unlike the wheel, this anchors the zoom at the panel centre, so keyboard zoom
                // keeps the middle of the view in place.
                view.zoomAt(factor, getWidth() / 2.0, getHeight() / 2.0, getWidth(), getHeight(), image.getWidth(), image.getHeight());
                repaint();
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            if (image == null) {
                return;
            }
            // The factor is 1.15 raised to the negative rotation. One notch toward the user
            // (rotation -1) gives 1.15, one notch away gives about 0.87, and fractional trackpad
            // rotations give proportional steps, all anchored at the cursor.
            view.zoomAt(Math.pow(1.15, -event.getPreciseWheelRotation()), event.getX(), event.getY(),
                    getWidth(), getHeight(), image.getWidth(), image.getHeight());
            repaint();
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // Takes focus so the dialog keeps receiving keys after a click on the image.
            dragAnchor = event.getPoint();
            requestFocusInWindow();
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (image == null || dragAnchor == null) {
                return;
            }
            // Pans only by the movement since the last event and then moves the anchor. For
            // example, a drag from (100,100) to (110,105) pans by (10,5); the next event measures
            // from (110,105).
            view.pan(event.getX() - dragAnchor.x, event.getY() - dragAnchor.y,
                    getWidth(), getHeight(), image.getWidth(), image.getHeight());
            dragAnchor = event.getPoint();
            repaint();
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            dragAnchor = null;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // Clearing the anchor on exit means drag events that continue outside the panel no
            // longer pan.
            dragAnchor = null;
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (image == null) {
                return;
            }
            // Each paint passes the current panel and image sizes to the view before reading its
            // scale and offset, so drawing follows the panel's latest size.
            view.fitToView(getWidth(), getHeight(), image.getWidth(), image.getHeight());
            double scale = view.getScale();
            // The rounded size is kept at least one pixel so that tiny scales still draw
            // something. For example, a 1920-pixel-wide image at scale 0.25 draws 480 pixels wide.
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            int x = (int) Math.round(view.getOffsetX());
            int y = (int) Math.round(view.getOffsetY());
            Graphics2D graphics2d = (Graphics2D) graphics;
            graphics2d.drawImage(image, x, y, width, height, null);
        }
    }

    /**
     * Supplies all loading, persistence and editing; it is fixed for the viewer's lifetime.
     */
    private final ScreenshotHost host;
    /**
     * Null before the first show and after clear; it is rebuilt whenever it is null or no longer
     * displayable.
     */
    private JDialog dialog;
    /**
     * Volatile for memoryUsage's reads; it is null whenever the dialog has been cleared.
     */
    private volatile ImagePanel imagePanel;
    private JLabel stateLabel;
    private JLabel positionLabel;
    private JButton previousButton;
    private JButton nextButton;
    private JButton removeButton;
    private JButton editDetailsButton;
    private JButton editImageButton;
    private JButton replayButton;
    private JPanel contentPanel;
    private JPanel bottomPanel;
    /**
     * Non-null from openEditor until onEditorClosed or clear; while it is set, navigation, show
     * and close requests are deferred through pendingAction.
     */
    private volatile ImageEditSession editor;
    /**
     * True for single-file views, where the trade-only buttons (details and removal) stay hidden.
     */
    private boolean imageMode;
    /**
     * False only for deleted images; it gates the Edit image button and openEditor.
     */
    private boolean editable = true;
    /**
     * Title given to showImageFile and passed to the edit session; it is null for trade lists.
     */
    private String sourceName;
    /**
     * The one request waiting for the editor to close; a later request overwrites an earlier one.
     */
    private Runnable pendingAction;
    /**
     * True only while onEditorClosed runs the deferred action, so re-entered show methods proceed
     * instead of deferring again.
     */
    private boolean restoring;
    /**
     * Always an unmodifiable list; changes build a copy and replace the field.
     */
    private List<CaptureRecord> items = Collections.emptyList();
    private int index;
    private String tradeKey;
    /**
     * Ticket of the latest still-image load; -1 means no load result is currently wanted.
     */
    private long loadToken;
    /**
     * Incremented by every showCurrent and by clear; callbacks holding an older value discard
     * their results.
     */
    private long generation;
    private volatile GifPlayer gifPlayer;
    /**
     * Last GIF frame handed to the panel; it is flushed when replaced or when playback stops.
     */
    private BufferedImage currentImage;
    /**
     * Set from GifPlayer's frames. It disables image editing, and it stays true after stopGif so a
     * hidden dialog replays the GIF when shown again.
     */
    private boolean animated;

    public ScreenshotViewer(ScreenshotHost host) {
        this.host = host;
    }

    /**
     * Opens the viewer for a trade's screenshots. Records that are not ok or
     * have a blank path are skipped; nothing opens when none remain.
     */
    public void showTrades(Window parent, String tradeLabel, List<CaptureRecord> screenshots) {
        // The label doubles as the key, so showing the same label again keeps the current
        // position.
        showTradesKeyed(parent, tradeLabel, tradeLabel, screenshots);
    }

    /**
     * Opens a trade's screenshots with an explicit key. The position is kept
     * only when the key is unchanged and still in range; otherwise it starts
     * at the first screenshot.
     */
    public void showTradesKeyed(Window parent, String keyValue, String tradeLabel,
                                List<CaptureRecord> screenshots) {
        // While an editor is open, this request is stored and the editor is asked to close.
        // onEditorClosed later runs it with restoring set, so this branch is skipped on that
        // second pass.
        if (editor != null && !restoring) {
            pendingAction = () -> showTradesKeyed(parent, keyValue, tradeLabel, screenshots);
            editor.tryCloseNow();
            return;
        }
        // Resets the view modes to trade defaults; showImageFile and showDeletedImage change them
        // again after this call returns.
        imageMode = false;
        sourceName = null;
        editable = true;
        ArrayList<CaptureRecord> selected = new ArrayList<>();
        if (screenshots != null) {
            for (CaptureRecord value : screenshots) {
                // Keeps only non-null records that report ok and have a non-blank path.
                if (value != null && value.isOk() && value.path != null && !value.path.trim().isEmpty()) {
                    selected.add(value);
                }
            }
        }
        // An empty selection returns before any state changes, leaving an existing dialog showing
        // what it showed.
        if (selected.isEmpty()) {
            return;
        }
        // Builds the dialog on first use, after clear (null dialog) or after it was disposed by
        // other means.
        if (dialog == null || !dialog.isDisplayable()) {
            buildDialog(parent);
        }
        // Compared before tradeKey is overwritten. For example, reopening the same trade at index
        // 2 keeps 2 if it still has five screenshots, and falls back to 0 if it now has only two.
        boolean samePosition = Objects.equals(tradeKey, keyValue);
        tradeKey = keyValue;
        items = Collections.unmodifiableList(selected);
        if (!samePosition || index >= items.size()) {
            index = 0;
        }
        dialog.setTitle("Trade screenshots — " + (tradeLabel == null ? "selected trade" : tradeLabel));
        // Starts loading before the dialog becomes visible, so the first paint already shows the
        // loading state.
        showCurrent();
        dialog.setVisible(true);
        dialog.toFront();
        dialog.requestFocus();
    }

    /**
     * Opens one image file in the same viewer dialog; the trade-specific
     * details and removal actions are hidden.
     */
    public void showImageFile(Window parent, String title, String displayName, Path image) {
        if (image == null) {
            return;
        }
        if (editor != null && !restoring) {
            pendingAction = () -> showImageFile(parent, title, displayName, image);
            editor.tryCloseNow();
            return;
        }
        // The key is built from the normalized absolute path, and the file is wrapped as a single
        // saved-chart record with capture time 0, so its caption reads "time unknown".
        showTradesKeyed(parent, "image:" + image.toAbsolutePath().normalize(), displayName,
                Collections.singletonList(CaptureRecord.ofSavedChart("imported",
                        image.toAbsolutePath().toString(), 0L)));
        // Set only after showTradesKeyed returns, because that call resets the modes and has
        // already run showCurrent with trade buttons visible; the buttons are therefore hidden
        // directly here.
        imageMode = true;
        sourceName = title;
        editDetailsButton.setVisible(false);
        removeButton.setVisible(false);
        // Replaces the trade-style title set inside showTradesKeyed.
        dialog.setTitle("Image — " + (displayName == null ? "selected image" : displayName));
    }

    /**
     * Shows a deleted image with image editing disabled.
     */
    public void showDeletedImage(Window parent, String displayName, Path trashFile) {
        if (trashFile == null) {
            return;
        }
        if (editor != null && !restoring) {
            pendingAction = () -> showDeletedImage(parent, displayName, trashFile);
            editor.tryCloseNow();
            return;
        }
        // Reuses the image-file path with no source name, then turns editing off. showCurrent has
        // already shown the Edit image button, so it is disabled and hidden directly.
        showImageFile(parent, null, displayName, trashFile);
        editable = false;
        editImageButton.setEnabled(false);
        editImageButton.setVisible(false);
        if (dialog != null) {
            dialog.setTitle("Recently deleted image");
        }
    }

    /**
     * Builds the whole dialog tree, key bindings, bounds and window listeners; every Swing field
     * assigned here is nulled again by clear.
     */
    private void buildDialog(Window parent) {
        dialog = new JDialog(WindowLocator.findTopLevel(parent), "Trade screenshots", Dialog.ModalityType.MODELESS);
        dialog.setResizable(true);
        // Closing does nothing by itself, so the window's close box goes through requestClose,
        // where an open editor can finish or defer before disposal.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        host.attachToDialog(dialog);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                requestClose();
            }
        });

        Color background = new Color(18, 18, 23);
        Color foreground = new Color(220, 225, 233);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        contentPanel = content;
        content.setBackground(background);
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        imagePanel = new ImagePanel();
        imagePanel.setBackground(new Color(11, 12, 16));
        imagePanel.getAccessibleContext().setAccessibleName("Screenshot image");
        content.add(imagePanel, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(8, 4));
        bottom.setBackground(background);
        bottomPanel = bottom;
        positionLabel = new JLabel(" ");
        positionLabel.setForeground(foreground);
        positionLabel.getAccessibleContext().setAccessibleName("Screenshot position and filename");
        bottom.add(positionLabel, BorderLayout.NORTH);
        stateLabel = new JLabel(" ");
        stateLabel.setForeground(new Color(165, 175, 190));
        stateLabel.getAccessibleContext().setAccessibleName("Screenshot loading state");
        bottom.add(stateLabel, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        actions.setBackground(background);
        // These lambdas read imagePanel when clicked, not when built.
        JButton fit = createButton("Fit", "Fit screenshot to window", event -> imagePanel.fitToWindow());
        JButton actualSize = createButton("100%", "Show screenshot at 100 percent", event -> imagePanel.actualSize());
        editDetailsButton = createButton("Edit details…", "Edit screenshot chart details", event -> editDetails());
        removeButton = createButton("Remove screenshot…", "Remove current screenshot from trade", event -> removeCurrent());
        previousButton = createButton("Previous", "Previous screenshot", event -> stepBy(-1));
        nextButton = createButton("Next", "Next screenshot", event -> stepBy(1));
        editImageButton = createButton("Edit image", "Continue editable annotations and crop; keep the original image",
                event -> openEditor());
        // Replay reruns showCurrent, which starts a new generation and a fresh GifPlayer for the
        // same file.
        replayButton = createButton("Replay GIF", "Play the original GIF again from the beginning",
                event -> showCurrent());
        replayButton.setVisible(false);
        actions.add(fit);
        actions.add(actualSize);
        actions.add(replayButton);
        actions.add(editImageButton);
        actions.add(editDetailsButton);
        actions.add(removeButton);
        actions.add(previousButton);
        actions.add(nextButton);
        // The horizontal scrollbar is always present so every button stays reachable in a narrow
        // dialog; the row never grows vertically.
        JScrollPane navigationScroller = new JScrollPane(actions,
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        navigationScroller.setName("pipper.image.navigation");
        navigationScroller.setBorder(BorderFactory.createEmptyBorder());
        navigationScroller.getViewport().setBackground(background);
        bottom.add(navigationScroller, BorderLayout.SOUTH);
        content.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Packing gives the preferred size that the fallback bounds below use as a lower limit.
        dialog.pack();

        // Bound on the root pane for the focused window, so the keys work whichever child has
        // focus. Left and Right clamp through stepBy; Home and End go straight to showIndex.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "previous", () -> stepBy(-1));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next", () -> stepBy(1));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "first", () -> showIndex(0));
        // With no items this asks for index -1, which showIndex rejects.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "last", () -> showIndex(items.size() - 1));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close", this::requestClose);
        // Zoom in is bound three ways (plus key, Shift with equals on the main row, keypad add)
        // and zoom out two ways, all using 1.2 or its inverse around the panel centre.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "zoomIn", () -> imagePanel.zoomBy(1.2));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.SHIFT_DOWN_MASK), "zoomInMain", () -> imagePanel.zoomBy(1.2));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomOut", () -> imagePanel.zoomBy(1.0 / 1.2));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "zoomInPad", () -> imagePanel.zoomBy(1.2));
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "zoomOutPad", () -> imagePanel.zoomBy(1.0 / 1.2));

        // Fallback placement is at (180,120) with at least 900 by 650, or the packed size when
        // that is larger.
        Rectangle fallback = new Rectangle(180, 120,
                Math.max(900, dialog.getWidth()), Math.max(650, dialog.getHeight()));
        Rectangle restored = host.restoreBounds(fallback);
        dialog.setBounds(restored == null ? fallback : restored);
        // Moves and resizes persist the bounds; hiding stops GIF playback; showing again restarts
        // an animated GIF that is no longer playing.
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
                saveBounds();
            }

            @Override
            public void componentResized(ComponentEvent event) {
                saveBounds();
            }

            @Override
            public void componentHidden(ComponentEvent event) {
                stopGif();
            }

            @Override
            public void componentShown(ComponentEvent event) {
                // animated survives stopGif and onPlaybackEnd, so a dialog shown again after
                // hiding replays the GIF from its first frame.
                if (animated && gifPlayer == null) {
                    showCurrent();
                }
            }
        });
    }

    /**
     * The tooltip and the accessible name share one text.
     */
    private JButton createButton(String label, String accessibleLabel,
                                 ActionListener action) {
        JButton button = new JButton(label);
        button.setToolTipText(accessibleLabel);
        button.getAccessibleContext().setAccessibleName(accessibleLabel);
        button.addActionListener(action);
        return button;
    }

    /**
     * The key string links the input map entry to the action map entry; binding the same key
     * string again replaces the earlier action.
     */
    private void bindKey(KeyStroke stroke, String key, Runnable action) {
        JRootPane rootPane = dialog.getRootPane();
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, key);
        rootPane.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Rebinds listed screenshots whose image paths changed, keeping the current
     * position. With the flag set the mapping is applied in reverse. Must run
     * on the EDT.
     */
    public void applyPathChanges(Map<Path, Path> changes, boolean newPathsOnUndo) {
        // Throws when called off the event thread, because items and the caption are only touched
        // on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        // Works on a copy, so the current unmodifiable list is replaced only when something
        // matched.
        ArrayList<CaptureRecord> updated = new ArrayList<>(items);
        boolean changed = false;
        for (int i = 0; i < updated.size(); i++) {
            // With the flag clear, records at a key path move to that key's value; with it set,
            // the direction reverses. For example, with {a→b} and the flag set, a record at b
            // becomes a. Only the first matching entry applies to each record.
            for (Map.Entry<Path, Path> change : changes.entrySet()) {
                Path expected = newPathsOnUndo ? change.getValue() : change.getKey();
                Path replacement = newPathsOnUndo ? change.getKey() : change.getValue();
                CaptureRecord record = updated.get(i);
                if (CaptureRecord.isSamePath(record.path, expected.toString())) {
                    updated.set(i, CaptureRecord.withPath(record, replacement.toString()));
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            items = Collections.unmodifiableList(updated);
            // Only the caption is refreshed; the displayed image is not reloaded. positionLabel is
            // null after clear, which skips the refresh.
            if (positionLabel != null && !items.isEmpty()) {
                updateCaption(items.get(index));
            }
        }
    }

    private void stepBy(int delta) {
        // Clamps to the list bounds. At index 0, Previous yields 0, which showIndex ignores as
        // unchanged, so nothing reloads.
        showIndex(Math.max(0, Math.min(items.size() - 1, index + delta)));
    }

    private void showIndex(int value) {
        // Out-of-range and unchanged indices are ignored, so repeated Home or End presses do not
        // reload the image.
        if (value < 0 || value >= items.size() || value == index) {
            return;
        }
        // An open editor defers the move until it has closed.
        if (editor != null && !restoring) {
            pendingAction = () -> showIndex(value);
            editor.tryCloseNow();
            return;
        }
        index = value;
        showCurrent();
    }

    /**
     * Central render path: it stops any GIF, starts a new generation, refreshes the buttons and
     * caption, then starts a still or GIF load for the current record.
     */
    private void showCurrent() {
        if (dialog == null || items.isEmpty()) {
            return;
        }
        stopGif();
        // The token is captured by every callback started below; any later showCurrent or clear
        // changes generation and makes those callbacks stale.
        long token = ++generation;
        animated = false;
        if (replayButton != null) {
            replayButton.setVisible(false);
        }
        CaptureRecord current = items.get(index);
        imagePanel.fitToWindow();
        // Button states are recomputed on each show because editing, removal and the image modes
        // change them elsewhere.
        removeButton.setEnabled(true);
        editImageButton.setEnabled(editable);
        editImageButton.setVisible(editable);
        removeButton.setVisible(!imageMode);
        editDetailsButton.setVisible(!imageMode);
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index + 1 < items.size());
        Path file;
        // A malformed path string makes Paths.get throw; the panel then shows the message and the
        // caption keeps its previous text.
        try {
            file = Paths.get(current.path);
        } catch (Throwable ex) {
            applyImage(null, "Image path is invalid");
            return;
        }
        updateCaption(current);
        imagePanel.setImage(null);
        stateLabel.setText("Loading image…");
        // The extension check ignores case, so "Chart.GIF" takes the GIF path; every other file
        // loads as a still.
        if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif")) {
            loadStill(file, token);
            return;
        }
        // The adapter routes scheduling to the host, and gates visibility and frame delivery on
        // this show's token.
        gifPlayer = new GifPlayer(new GifPlayer.GifPlayerHost() {
            @Override public void schedule(ImageTask task, long maximum) {
                host.playGif(task, maximum);
            }
            @Override public void unschedule(ImageTask task) {
                host.onGifFrame(task);
            }
            @Override public long getDecodeLimit() {
                return memoryUsage();
            }
            @Override public boolean isVisible() {
                // Reports not visible once the dialog is hidden or a newer show has started, so
                // the player stops presenting frames.
                return dialog != null && dialog.isShowing() && token == generation;
            }
            @Override public void showFrame(BufferedImage frame, boolean isAnimated, String status) {
                // Frames for an older generation are flushed at once instead of being shown.
                if (dialog == null || token != generation) {
                    if (frame != null) frame.flush();
                    return;
                }
                // Each frame re-evaluates animation: replay is offered and image editing is hidden
                // only while the GIF is animated.
                animated = isAnimated;
                replayButton.setVisible(animated);
                editImageButton.setEnabled(editable && !animated);
                editImageButton.setVisible(editable && !animated);
                BufferedImage newImage = frame;
                BufferedImage oldImage = currentImage;
                // The panel receives the new frame before the previous one is flushed; a null
                // frame keeps the current picture and only updates the status.
                if (newImage != null) {
                    currentImage = newImage;
                    imagePanel.updateImage(newImage);
                    if (oldImage != null) oldImage.flush();
                }
                stateLabel.setText(status == null ? " " : status);
            }
            // When playback ends, the same file is loaded as a still under the same token, and
            // gifPlayer becomes null so a later reshow replays the animation.
            @Override public void onPlaybackEnd() {
                if (dialog == null || token != generation) return;
                gifPlayer = null;
                loadStill(file, token);
            }
        }, file);
    }

    /**
     * Updates the caption with position, file name, timeframe and capture time.
     */
    private void updateCaption(CaptureRecord current) {
        // Falls back to the whole path string when the path has no file-name part.
        Path currentImage = Path.of(current.path);
        String filename = currentImage.getFileName() == null ? current.path
                : currentImage.getFileName().toString();
        // Times of zero or less read "time unknown"; other times are formatted in the system zone.
        // A caption then reads like "3 of 7  ·  a.png  ·  time unknown", with the timeframe part
        // left out when htfLabel is empty.
        String timestamp = current.capturedAtMs <= 0L ? "time unknown"
                : Instant.ofEpochMilli(current.capturedAtMs)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String timeframe = current.htfLabel();
        positionLabel.setText((index + 1) + " of " + items.size()
                + "  ·  " + filename + (timeframe.isEmpty() ? "" : "  ·  "
                + timeframe) + "  ·  " + timestamp);
    }

    /**
     * Opens the editor for the current image in place of the image panel.
     */
    private void openEditor() {
        // Editing is refused for deleted images, animated GIFs, an empty list or while a session
        // already exists.
        if (!editable || animated || editor != null || items.isEmpty()) {
            return;
        }
        Path currentFile;
        try {
            currentFile = Path.of(items.get(index).path);
        } catch (RuntimeException ex) {
            stateLabel.setText("Image path is invalid");
            return;
        }
        // Setting loadToken to -1 means a still load still in flight no longer matches the stored
        // ticket, so its image is flushed instead of replacing the editor view.
        host.trimCache();
        loadToken = -1L;
        editImageButton.setEnabled(false);
        stateLabel.setText("Opening editable image…");
        // The session reports back through this adapter; every callback first checks that it comes
        // from the current session, so an older session's late callbacks are ignored.
        editor = new ImageEditSession(new ImageEditSession.EditorHost() {
            @Override
            public void submit(ImageTask task) {
                host.openEditable(task);
            }

            @Override
            public void attachTextField(JTextComponent field) {
                host.bindTextEditor(field);
            }

            @Override
            public void onSessionReady(ImageEditSession session, AnnotationEditorPanel panel) {
                if (dialog == null || editor != session) {
                    return;
                }
                // Hides the navigation area and replaces the image panel with a vertically
                // scrolling editor panel, disabling navigation, removal and details while editing.
                bottomPanel.setVisible(false);
                contentPanel.remove(imagePanel);
                contentPanel.add(new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
                previousButton.setEnabled(false);
                nextButton.setEnabled(false);
                removeButton.setEnabled(false);
                editDetailsButton.setEnabled(false);
                contentPanel.revalidate();
                contentPanel.repaint();
                stateLabel.setText("Save changes updates this same image and keeps editable layers. "
                        + "The original stays recoverable internally; Export PNG copy is separate.");
            }

            @Override
            public void onEditorIdle(ImageEditSession session) {
                // When the session reports idle, any deferred request is dropped, so a navigation
                // that asked the editor to close does not run later.
                if (editor == session) {
                    pendingAction = null;
                }
            }

            @Override
            public void onEditorClosed(ImageEditSession session) {
                if (dialog == null || editor != session) {
                    return;
                }
                // Removes whatever occupies the centre (the editor's scroll pane) and puts the
                // image panel back before clearing editor.
                bottomPanel.setVisible(true);
                if (editor != null) {
                    Component center = ((BorderLayout) contentPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
                    if (center != null) {
                        contentPanel.remove(center);
                    }
                }
                editor = null;
                contentPanel.add(imagePanel, BorderLayout.CENTER);
                editDetailsButton.setEnabled(true);
                contentPanel.revalidate();
                contentPanel.repaint();
                // The deferred action is taken and cleared before it runs, so it cannot run twice.
                // With none waiting, showCurrent reloads the file so saved edits become visible.
                Runnable next = pendingAction;
                pendingAction = null;
                restoring = true;
                try {
                    if (next != null) {
                        next.run();
                    } else {
                        showCurrent();
                    }
                } finally {
                    restoring = false;
                }
            }

            @Override
            public void showMessage(ImageEditSession session, String message) {
                // The session may call this from any thread; the work is posted to the EDT when
                // needed and rechecks there that the session is still current.
                Runnable operation = () -> {
                    if (dialog == null || editor != session) {
                        return;
                    }
                    // The session may handle the message itself; otherwise it
                    // goes to the status line.
                    if (!session.updateText(message) && stateLabel != null) {
                        stateLabel.setText(message == null ? " " : message);
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    operation.run();
                } else {
                    SwingUtilities.invokeLater(operation);
                }
            }

            @Override
            public long nextRevision() {
                return memoryUsage();
            }

            @Override
            public Font getTextFont() {
                return imagePanel.getFont();
            }

            @Override public Color getForeground() {
                return contentPanel.getBackground();
            }

            @Override public Color getBackground() {
                return positionLabel.getForeground();
            }

            @Override
            public Path chooseFile(String suggested) {
                // Returns null when the save dialog is cancelled.
                JFileChooser chooser = new JFileChooser();
                chooser.setSelectedFile(new File(suggested));
                return chooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION
                        ? chooser.getSelectedFile().toPath() : null;
            }
        }, currentFile, sourceName);
        // Opened only after the field is assigned, so the session's first callbacks pass the
        // editor == session checks.
        editor.open();
    }

    private void requestClose() {
        // Without an editor the viewer closes at once; otherwise clearing waits for the editor to
        // close.
        if (editor == null) {
            clear();
        } else {
            pendingAction = this::clear;
            editor.tryCloseNow();
        }
    }

    private void applyImage(BufferedImage image, String error) {
        imagePanel.setImage(image);
        // A null image shows the given error, or a generic message when there is none; a loaded
        // image sets the status to a single space, so the label keeps its line height.
        stateLabel.setText(image == null ? error == null ? "Image could not be opened"
                : error : " ");
    }

    private void editDetails() {
        if (items.isEmpty()) {
            return;
        }
        CaptureRecord original = items.get(index);
        // The chooser is modal on the dialog and returns null on cancel, which leaves everything
        // unchanged.
        ChartTypeDialog.ChartTypeChoice choice = ChartTypeDialog.chooseChartType(
                dialog, "Edit screenshot details", original);
        if (choice == null) {
            return;
        }
        CaptureRecord updated = original.withChartAndTimeframe(
                choice.chartType, choice.timeframe);
        stateLabel.setText("Saving screenshot details…");
        // The position is captured before the asynchronous call, so the slot updated is the one
        // the user edited.
        int editedIndex = index;
        // The host's answer is handled on the EDT. A null message is replaced by a success or
        // failure text; on success the edited slot is replaced (skipped if the list has since
        // shrunk), and the current index is reshown.
        host.editScreenshotDetails(tradeKey, original, updated, (success, message) ->
                SwingUtilities.invokeLater(() -> {
                    stateLabel.setText(message == null ? success
                            ? "Details saved" : "Details were not saved" : message);
                    if (success) {
                        ArrayList<CaptureRecord> updatedItems = new ArrayList<>(items);
                        if (editedIndex < updatedItems.size()) updatedItems.set(editedIndex, updated);
                        items = Collections.unmodifiableList(updatedItems);
                        showCurrent();
                    }
                }));
    }

    private void removeCurrent() {
        if (items.isEmpty()) {
            return;
        }
        CaptureRecord selected = items.get(index);
        JCheckBox deleteBox = new JCheckBox();
        deleteBox.setSelected(false);
        String checkboxLabel = "Also delete Pipper’s managed copy";
        deleteBox.getAccessibleContext().setAccessibleName(checkboxLabel);
        // Wrapped at 300 pixels so the long checkbox text does not widen the prompt.
        WrappedLabel note = new WrappedLabel("pipper.image.removeManagedExplanation");
        note.setText(checkboxLabel);
        note.setMaxWidth(300);
        // The explanation labels the checkbox for assistive technology.
        note.setLabelFor(deleteBox);
        Color normal = deleteBox.getBackground();
        // The hover colour is a brighter version of the checkbox background, or a fixed dark grey
        // when it has none.
        Color hover = normal == null ? new Color(55, 58, 66) : normal.brighter();
        deleteBox.setOpaque(true);
        deleteBox.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) {
                deleteBox.setBackground(hover);
            }

            @Override public void mouseExited(MouseEvent event) {
                deleteBox.setBackground(normal);
            }
        });
        String blocker = host.managedDeleteBlocker(selected);
        JPanel message = new JPanel(new BorderLayout(0, 8));
        message.add(new JLabel("Remove this screenshot from the trade?"), BorderLayout.NORTH);
        JPanel choice = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        choice.add(deleteBox);
        choice.add(note);
        message.add(choice, BorderLayout.CENTER);
        // A non-null blocker disables the checkbox, so removal can only keep the managed copy, and
        // shows the reason under the choice.
        if (blocker != null) {
            deleteBox.setEnabled(false);
            deleteBox.setToolTipText(blocker);
            message.add(new JLabel(blocker), BorderLayout.SOUTH);
        }
        int answer = FontSafe.showOption(dialog,
                message, "Remove screenshot", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Anything but OK, including closing the prompt, cancels without contacting the host.
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        // Remove stays disabled while the host works, so the same screenshot cannot be submitted
        // twice.
        removeButton.setEnabled(false);
        stateLabel.setText("Removing screenshot…");
        int removedIndex = index;
        host.removeScreenshot(tradeKey, selected, deleteBox.isSelected(),
                (success, result) -> SwingUtilities.invokeLater(() -> {
                    if (!success) {
                        removeButton.setEnabled(true);
                        stateLabel.setText(result);
                        return;
                    }
                    ArrayList<CaptureRecord> updated = new ArrayList<>(items);
                    if (removedIndex < updated.size()) {
                        updated.remove(removedIndex);
                    }
                    items = Collections.unmodifiableList(updated);
                    // Removing the last screenshot keeps the dialog open with an empty panel and
                    // all navigation disabled.
                    if (items.isEmpty()) {
                        imagePanel.setImage(null);
                        positionLabel.setText("No screenshots linked to this trade");
                        stateLabel.setText(result);
                        previousButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        removeButton.setEnabled(false);
                    } else {
                        // Clamps to the new end. For example, removing index 3 of 4 leaves three
                        // items and shows index 2. The status is set after showCurrent because
                        // showCurrent overwrites it with the loading text.
                        index = Math.min(removedIndex, items.size() - 1);
                        showCurrent();
                        stateLabel.setText(result);
                    }
                }));
    }

    private void saveBounds() {
        // Bounds are stored only while the dialog is showing, so hidden or disposed states do not
        // overwrite them.
        if (dialog != null && dialog.isShowing()) {
            host.storeBounds(dialog.getBounds());
        }
    }

    /**
     * Stops GIF playback and asks an open editor to close.
     */
    public void releaseResources() {
        GifPlayer activePlayer = gifPlayer;
        if (activePlayer != null) {
            activePlayer.close();
        }
        ImageEditSession activeEditor = editor;
        if (activeEditor != null) {
            activeEditor.scheduleClose();
        }
    }

    /**
     * Full teardown. GIF playback stops, generation advances so pending callbacks are discarded,
     * the deferred action is dropped and the editor is closed without asking. Bounds are saved
     * before disposal, and every Swing field is nulled so the next show rebuilds the dialog.
     */
    public void clear() {
        stopGif();
        generation++;
        pendingAction = null;
        if (editor != null) {
            editor.closeSession();
            editor = null;
        }
        // Host and dispose failures are swallowed so the rest of the teardown still runs.
        try {
            host.trimCache();
        } catch (Throwable ignored) {
        }
        loadToken = -1L;
        if (dialog != null) {
            try {
                saveBounds();
            } catch (Throwable ignored) {
            }
            try {
                dialog.dispose();
            } catch (Throwable ignored) {
            }
            dialog = null;
        }
        // Releases the image reference before the panel itself is dropped.
        if (imagePanel != null) {
            imagePanel.setImage(null);
        }
        if (contentPanel != null) {
            contentPanel.removeAll();
        }
        contentPanel = null;
        bottomPanel = null;
        imagePanel = null;
        positionLabel = null;
        stateLabel = null;
        previousButton = null;
        nextButton = null;
        removeButton = null;
        editDetailsButton = null;
        editImageButton = null;
        replayButton = null;
        items = Collections.emptyList();
        tradeKey = null;
    }

    private void loadStill(Path file, long token) {
        // The host may answer on any thread, so the check is posted to the EDT. An image is
        // applied only if the dialog exists, the generation matches and the id equals the latest
        // ticket; otherwise it is flushed. When this runs on the EDT, the posted check runs after
        // loadToken is assigned, so even a host that answers immediately still matches.
        loadToken = host.loadImage(file, (id, image, error) -> SwingUtilities.invokeLater(() -> {
            if (dialog != null && token == generation && id == loadToken) {
                applyImage(image, error);
                return;
            }
            if (image != null) {
                image.flush();
            }
        }));
    }

    /**
     * The field is cleared before closing, so memoryUsage and componentShown see no player. The
     * last frame is flushed, but animated is left as it was.
     */
    private void stopGif() {
        GifPlayer active = gifPlayer;
        gifPlayer = null;
        if (active != null) {
            active.close();
        }
        BufferedImage image = currentImage;
        if (image != null) {
            image.flush();
            currentImage = null;
        }
    }

    /**
     * Returns the viewer dialog, or null while it is closed.
     */
    public Window getWindow() {
        // Null before the first show and after clear.
        return dialog;
    }
}
