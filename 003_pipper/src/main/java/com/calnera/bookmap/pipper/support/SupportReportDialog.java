/*
 * Runs a modal Swing dialog in one of two modes, backed by a locally saved draft: a problem report
 * with reply email, description and two optional previewed attachments, or a star-rating feedback
 * form. show moves to the event dispatch thread, loads the draft on a single-thread background
 * executor and then builds the dialog for the current mode. Edits restart a debounce timer that
 * autosaves through that same executor; sends, mail hand-offs and preview scans also run there.
 * Their results come back through invokeLater, where generation counters and a same-dialog check
 * drop output from a closed session or an unchecked box. Widgets are touched only on the event
 * dispatch thread, and dismiss tears the session down and writes the final draft on a daemon
 * thread.
 */
package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.ui.ClipboardHolder;
import com.calnera.bookmap.pipper.ui.TextAreaStyles;
import com.calnera.bookmap.pipper.ui.WindowBounds;
import com.calnera.bookmap.pipper.ui.WindowLocator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.View;

/** Swing dialog for problem reports and feedback.
 *
 * <p>Drafts are autosaved locally; nothing is transmitted until the user presses a send button.
 * After a confirmed submission the local draft is cleared; every other outcome leaves it untouched.
 * The mail fallback opens the user's email app, copying the report to the clipboard when the
 * mailto URI would be too long. */
public final class SupportReportDialog {
    /**
     * Recipient of every mailto URI built here, and part of the email button's label.
     */
    public static final String SUPPORT_EMAIL = "support@examplesoft.example";
    /** Longest mailto URI passed to the email app; longer reports are copied to the clipboard. */
    private static final int MAX_MAILTO_LENGTH = 1_800;
    /**
     * Width given to the HTML div in check-box labels, so long label text wraps at this width
     * instead of widening the row.
     */
    private static final int HTML_LABEL_WIDTH = 420;
    /**
     * Status shown when the draft could not be saved before an action, or when the worker queue
     * rejected the task; in both cases no submission was attempted.
     */
    private static final String NOT_SENT_MESSAGE = "Not sent. Your complete draft is preserved.";
    /**
     * Shared by worker threads and final-save threads of every instance, so each thread name gets
     * a distinct numeric suffix.
     */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

    /**
     * Chooses which dialog show builds and which half of the draft collectDraft fills; a null mode
     * passed to show becomes PROBLEM.
     */
    public enum ReportMode {
        PROBLEM,
        FEEDBACK
    }

    /**
     * Text area whose preferred height follows its wrapped text at the current width. Notes inside
     * the vertical BoxLayout use it so that long text grows downward rather than widening the
     * dialog.
     */
    private static final class WrappedTextArea extends JTextArea {
        /**
         * Extra pixels added to both the wrapped height and the minimum height.
         */
        private static final int PADDING = 2;

        private final int minRows;

        WrappedTextArea(String text, int minRows) {
            // Zero rows and one column keep the inherited preferred size from dictating a width;
            // the real width is worked out in getPreferredSize. minRows is raised to at least 1.
            super(text, 0, 1);
            this.minRows = Math.max(1, minRows);
            setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension via = super.getPreferredSize();
            // The wrap width falls back in order: the area's own width once laid out, then the
            // parent's inner width, then the superclass preference. This lets the first layout
            // pass, before the area has a size, still get a usable wrap width.
            int width = getWidth();
            if (width <= 0 && getParent() != null) {
                Insets parentInsets = getParent().getInsets();
                width = getParent().getWidth() - parentInsets.left - parentInsets.right;
            }
            if (width <= 0) {
                width = Math.max(1, via.width);
            }
            Insets insets = getInsets();
            View view = getUI().getRootView(this);
            // Sizing the root view to the inner width with unbounded height makes the views report
            // the height that the wrapped text needs at that width.
            view.setSize(Math.max(1, width - insets.left - insets.right), Float.MAX_VALUE);
            int wrapped = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS))
                    + insets.top + insets.bottom + PADDING;
            // Example: with a 16-pixel line height, minRows 3 and zero insets, the minimum is 16 ×
            // 3 + 2 = 50. A one-line note therefore still reserves three lines, while text needing
            // an 80-pixel span yields 82.
            int minimum = getFontMetrics(getFont()).getHeight() * minRows
                    + insets.top + insets.bottom + PADDING;
            return new Dimension(width, Math.max(minimum, wrapped));
        }

        @Override
        public Dimension getMaximumSize() {
            // Width is unbounded but height is capped at the preferred height, so a BoxLayout
            // stretches notes sideways but never adds empty space below them.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        public void setText(String text) {
            // The caret returns to the start so that replaced text is shown from its first line.
            // revalidate makes the layout query the height again, because the height depends on
            // the new text.
            super.setText(text);
            setCaretPosition(0);
            revalidate();
        }
    }

    /**
     * Content panel inside the vertical scroll pane. Tracking the viewport width forces wrapped
     * children to the visible width, with no horizontal scrolling; not tracking the height lets
     * the panel grow taller and scroll.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A fixed 24-pixel step for each arrow click or wheel notch, in either direction.
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll moves by the visible height minus one 24-pixel step, so a strip of the
            // previous view stays visible. A 300-pixel viewport moves 276; a viewport of 48 or
            // less still moves 24.
            return Math.max(24, visibleRect.height - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Caps a document's length by refusing any edit whose result would be too long; the whole edit
     * is dropped, not cut to fit.
     */
    private static final class LengthLimitFilter extends DocumentFilter {
        private final int maxLength;

        LengthLimitFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public void insertString(FilterBypass bypass, int offset, String text, AttributeSet attributes)
                throws BadLocationException {
            // Inserts go through replace with nothing removed, so both paths share one length
            // check.
            replace(bypass, offset, 0, text, attributes);
        }

        @Override
        public void replace(
                FilterBypass bypass, int offset, int length, String text, AttributeSet attributes)
                throws BadLocationException {
            // A null replacement counts as empty, so a replace that only deletes the selected text
            // still goes through.
            String safeText = text == null ? "" : text;
            // The resulting length is the current length, minus the removed span, plus the new
            // text. Example: with maxLength 8000, pasting 10 characters into a 7995-character
            // document gives 8005, so the paste is ignored. The same paste over a 6-character
            // selection gives 7999 and is applied.
            int resultingLength = bypass.getDocument().getLength() - length + safeText.length();
            if (resultingLength <= maxLength) {
                bypass.replace(offset, length, safeText, attributes);
            }
        }
    }

    /**
     * Paints a fixed 22 by 22 pixel five-pointed star, outlined or filled, in the host component's
     * foreground color.
     */
    private static final class StarIcon implements Icon {
        private static final int ICON_SIZE = 22;

        private final boolean filled;

        StarIcon(boolean filled) {
            this.filled = filled;
        }

        @Override
        public int getIconWidth() {
            return ICON_SIZE;
        }

        @Override
        public int getIconHeight() {
            return ICON_SIZE;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Drawing goes through a copy of the graphics context, disposed in finally, so the
            // antialiasing hint and color do not leak into the button's later painting.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                double center = ICON_SIZE / 2.0;
                Polygon polygon = new Polygon();
                // Ten vertices alternate between outer radius 9 and inner radius 4.2, stepping 36
                // degrees clockwise from straight up. The first point lands at (11, 2) from the
                // icon origin, the top tip; the second lands at about (13, 8) on the inner ring.
                for (int i = 0; i < 10; i++) {
                    double angle = -Math.PI / 2 + i * Math.PI / 5;
                    double radius = i % 2 == 0 ? 9.0 : 4.2;
                    polygon.addPoint(
                            x + (int) Math.round(center + Math.cos(angle) * radius),
                            y + (int) Math.round(center + Math.sin(angle) * radius));
                }
                // Falls back to gray when there is no component or the component has no foreground
                // color.
                g2.setColor(component != null && component.getForeground() != null
                        ? component.getForeground()
                        : Color.GRAY);
                if (filled) {
                    g2.fillPolygon(polygon);
                } else {
                    g2.drawPolygon(polygon);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /** Window operations supplied by the owner of the help and feedback dialog. */
    public interface ReportHost {
        /**
         * Owner used when show was given no window. It is passed through
         * WindowLocator.findTopLevel to pick the dialog's parent.
         */
        Window getOwnerWindow();

        /**
         * Called on each newly created dialog after its title, modality and close behavior are
         * set, and before any content is added.
         */
        void decorate(JDialog dialog);

        /**
         * The default returns a copy of the requested bounds, or null for null, so the caller can
         * change the result without altering the input.
         */
        default Rectangle restoreBounds(ReportMode mode, Rectangle requested) {
            return requested == null ? null : new Rectangle(requested);
        }

        /**
         * Receives the dialog's bounds on each move or resize while it is showing, and once more
         * at close. The default ignores them.
         */
        default void saveBounds(ReportMode mode, Rectangle bounds) {
        }

        /** Called after an already open dialog was brought to the front by a repeat request. */
        void focusExisting();
    }

    /**
     * Shown in the title of the problem-report dialog, sent with every submission, and written
     * into the report text.
     */
    private final String version;
    private final DiagnosticLogManager diagnostics;
    /**
     * Scanner over the diagnostics log directory; produces the event-count preview.
     */
    private final DiagnosticLogScanner eventCounter;
    private final DraftStore draftStore;
    private final SupportReporter supportClient;
    private final ReportHost host;

    /**
     * Owner passed to the current show call; null means the host's owner window is used. dismiss
     * clears it.
     */
    private Window owner;

    /**
     * Single worker for draft loads, saves, previews and submissions. It is created lazily and
     * shut down by dismiss, so every session starts with a fresh one.
     */
    private ThreadPoolExecutor executor;
    /**
     * Non-null only while a built dialog is open. Background results compare against it to tell
     * whether their session is still live.
     */
    private JDialog dialog;
    private ReportMode mode;
    /**
     * Draft loaded when the dialog opened; collectDraft copies from it the fields that the current
     * mode does not edit.
     */
    private DraftStore.Draft draft;

    private JTextField emailField;
    private JTextArea descriptionArea;
    private JTextArea commentArea;

    /**
     * Five star buttons, where index 0 stands for one star; the button group keeps at most one of
     * them selected.
     */
    private JToggleButton[] ratingButtons;
    private ButtonGroup ratingGroup;
    /**
     * Chosen star count, or the value restored from the draft; a confirmed send resets it to 0.
     */
    private int rating;
    private JCheckBox diagnosticsCheck;
    private JTextArea diagnosticsArea;
    private JCheckBox eventCountsCheck;
    private JTextArea eventCountsArea;
    private JTextArea statusArea;
    private JButton sendButton;
    private JButton copyButton;
    private JButton emailButton;
    private Timer draftTimer;
    /**
     * Previews shown to the user and sent as attachments. Each is null while its scan runs, after
     * a failed scan, or when its box is unchecked, which blocks sending while that box is checked.
     */
    private DiagnosticLogManager.DiagnosticSummary diagnosticsPreview;
    private DiagnosticLogScanner.ScanResult eventCountsPreview;
    /**
     * Identifier sent with the current mode's submission. It is kept across failed attempts so a
     * retry reuses it, and replaced by a fresh random UUID only after a confirmed send clears the
     * stored draft.
     */
    private String submissionId;
    /**
     * opening is true from the start of a draft load until its result is applied or rejected,
     * which blocks a second load. sending is true while an attempt runs, and stops refreshControls
     * from overwriting the progress status. restoringFields stops autosave while code, not the
     * user, fills fields.
     */
    private boolean opening;
    private boolean sending;
    private boolean restoringFields;

    /** Incremented whenever an open begins or the live dialog closes; a stale draft load cannot
     * populate or overwrite a different session. */
    private long openGeneration;

    /**
     * Bumped when a scan starts or its result must be discarded: box unchecked, confirmed send, or
     * dismiss. A finished scan applies its result only if the counter still holds the value taken
     * when the scan began.
     */
    private long diagnosticsGeneration;
    private long eventCountsGeneration;

    /**
     * Rejects any missing dependency, then builds the reporter from the HTTP client supplier and
     * the event scanner from the log manager's directory.
     */
    public SupportReportDialog(
            String version,
            Supplier<HttpClient> httpClientSupplier,
            DiagnosticLogManager diagnostics,
            DraftStore draftStore,
            ReportHost host) {
        if (version == null
                || httpClientSupplier == null
                || diagnostics == null
                || draftStore == null
                || host == null) {
            throw new IllegalArgumentException("Problem-report dependencies are required");
        }
        this.version = version;
        this.diagnostics = diagnostics;
        this.eventCounter = new DiagnosticLogScanner(
                diagnostics.getLogDirectory(), 98304);
        this.draftStore = draftStore;
        this.supportClient = new SupportReporter(httpClientSupplier);
        this.host = host;
    }

    /**
     * Same checks and wiring as the public constructor, but takes an existing SupportReporter
     * instead of building one from a client supplier.
     */
    SupportReportDialog(
            String version,
            SupportReporter supportClient,
            DiagnosticLogManager diagnostics,
            DraftStore draftStore,
            ReportHost host) {
        if (version == null
                || supportClient == null
                || diagnostics == null
                || draftStore == null
                || host == null) {
            throw new IllegalArgumentException("Problem-report dependencies are required");
        }
        this.version = version;
        this.diagnostics = diagnostics;
        this.eventCounter = new DiagnosticLogScanner(
                diagnostics.getLogDirectory(), 98304);
        this.draftStore = draftStore;
        this.supportClient = supportClient;
        this.host = host;
    }

    public void openProblemReport() {
        show(ReportMode.PROBLEM, null);
    }

    public void openFeedbackReport() {
        show(ReportMode.FEEDBACK, null);
    }

    /**
     * These overloads, like the two open methods, pass no owner, so the host's owner window is
     * used.
     */
    public void show(ReportMode mode) {
        show(mode, null);
    }

    /**
     * Opens a dialog from any thread by posting itself to the event dispatch thread. While a
     * dialog is open, a further call only brings it to the front and notifies the host; while a
     * draft is still loading, a further call is ignored.
     */
    public void show(ReportMode mode, Window owner) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> show(mode, owner));
            return;
        }
        if (dialog != null) {
            dialog.toFront();
            dialog.requestFocus();
            host.focusExisting();
            return;
        }
        if (opening) {
            return;
        }
        // Mode and owner are recorded before the load, so the builder and ownerWindow see them
        // when the load finishes.
        this.mode = mode == null ? ReportMode.PROBLEM : mode;
        this.owner = owner;
        opening = true;
        // The generation taken here lets the load callback detect that dismiss ran, or that a
        // newer open began, while the draft was loading; in that case the callback does nothing.
        long generation = ++openGeneration;
        ensureExecutor();
        // If the queue rejects the load, the rejected action clears opening so that a later call
        // can try again; otherwise the callback clears it.
        runInBackground(() -> {
            DraftStore.Draft loaded;
            boolean failed = false;
            // A failed load still opens the dialog, using a fallback draft of fixed defaults plus
            // a flag that reports the failure in the status area.
            try {
                loaded = draftStore.load();
            } catch (Exception e) {
                loaded = new DraftStore.Draft("", "", false, Integer.MIN_VALUE, Integer.MIN_VALUE, 680, 660);
                failed = true;
            }
            final DraftStore.Draft loadedDraft = loaded;
            final boolean loadFailed = failed;
            SwingUtilities.invokeLater(() -> {
                if (generation != openGeneration) {
                    return;
                }
                opening = false;
                if (dialog == null) {
                    buildProblemDialog(loadedDraft, loadFailed);
                }
            });
        }, () -> opening = false);
    }

    /**
     * Closes the dialog from any thread by running dismiss on the event dispatch thread; this
     * saves the final draft just as Cancel does.
     */
    public void hide() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::hide);
            return;
        }
        dismiss();
    }

    /**
     * Returns the open dialog, or null when none is open or the draft is still loading.
     */
    public JDialog getDialog() {
        return dialog;
    }

    /**
     * Builds and shows the problem-report dialog from the loaded draft, or hands off to the
     * feedback builder in FEEDBACK mode. Field edits feed a debounced autosave and a control
     * refresh, check boxes start preview scans, and the buttons send, copy, email or close.
     */
    private void buildProblemDialog(DraftStore.Draft loadedDraft, boolean loadFailed) {
        if (mode == ReportMode.FEEDBACK) {
            buildFeedbackDialog(loadedDraft, loadFailed);
            return;
        }
        // Application modality blocks input to the application's other windows. setVisible at the
        // end of this method does not return until the dialog closes, so everything the open
        // dialog needs is set up before that call.
        JDialog created = new JDialog(
                WindowLocator.findTopLevel(ownerWindow()),
                "Pipper problem report  v" + version,
                Dialog.ModalityType.APPLICATION_MODAL);
        created.setResizable(true);
        // Closing from the window frame goes through windowClosing to dismiss, so the final draft
        // save and teardown run in that case too.
        created.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        host.decorate(created);
        this.draft = loadedDraft;

        JPanel content = new ScrollablePanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

        JLabel heading = new JLabel("Report a problem");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(heading);
        content.add(createNote(
                "Nothing is sent until you press Send report. Reply email and description are sent"
                        + " to Examplesoft; the ordinal summary and ordinal-only Pipper diagnostic event counts are separate,"
                        + " optional attachments sent only if you select and preview each one.",
                7));
        content.add(Box.createVerticalStrut(9));

        JLabel emailLabel = new JLabel("Reply email");
        emailLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(emailLabel);
        emailField = new JTextField();
        emailField.setAlignmentX(Component.LEFT_ALIGNMENT);
        emailField.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, emailField.getPreferredSize().height));
        ((AbstractDocument) emailField.getDocument()).setDocumentFilter(new LengthLimitFilter(320));
        content.add(emailField);
        content.add(Box.createVerticalStrut(9));

        JLabel descriptionLabel = new JLabel("Describe what happened");
        descriptionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(descriptionLabel);
        descriptionArea = new JTextArea(10, 56);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        ((AbstractDocument) descriptionArea.getDocument())
                .setDocumentFilter(new LengthLimitFilter(8000));
        JScrollPane descriptionScroll = new JScrollPane(descriptionArea);
        descriptionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(descriptionScroll);
        content.add(Box.createVerticalStrut(8));

        // The check box carries no text of its own; checkBoxRow places a wrapping HTML label
        // beside it and links the two.
        diagnosticsCheck = new JCheckBox("");
        content.add(checkBoxRow(
                diagnosticsCheck, "Include sanitized diagnostic summary (optional)"));

        // Preview areas start from the note style but are made focusable again, so the preview
        // text can take keyboard focus.
        diagnosticsArea = createNote("Sanitized diagnostics are not included.", 1);
        diagnosticsArea.setEditable(false);
        diagnosticsArea.setFocusable(true);
        diagnosticsArea.setLineWrap(true);
        diagnosticsArea.setWrapStyleWord(true);
        content.add(diagnosticsArea);
        content.add(Box.createVerticalStrut(8));

        eventCountsCheck = new JCheckBox("");
        content.add(checkBoxRow(
                eventCountsCheck,
                "Include ordinal-only Pipper diagnostic event counts (optional)"));

        eventCountsArea = createNote("Pipper diagnostic event counts are not included.", 1);
        eventCountsArea.setEditable(false);
        eventCountsArea.setFocusable(true);
        eventCountsArea.setLineWrap(true);
        eventCountsArea.setWrapStyleWord(true);
        content.add(eventCountsArea);
        content.add(Box.createVerticalStrut(8));

        // Three-line note that receives every status message in this dialog through setStatus.
        statusArea = createNote(" ", 3);
        content.add(statusArea);

        sendButton = new JButton("Send report");
        copyButton = new JButton("Copy message");
        emailButton = new JButton("Email " + SUPPORT_EMAIL);
        JButton cancelButton = new JButton("Cancel");

        // A single column of buttons with 4-pixel gaps, placed south of the scrolling content so
        // the buttons stay visible however long the content grows.
        JPanel actionPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        actionPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        actionPanel.add(sendButton);
        actionPanel.add(copyButton);
        actionPanel.add(emailButton);
        actionPanel.add(cancelButton);

        JPanel root = new JPanel(new BorderLayout());
        root.add(new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        root.add(actionPanel, BorderLayout.SOUTH);
        created.setContentPane(root);

        // Fields are filled with restoringFields set, so scheduleDraftSave ignores the changes.
        // setSelected fires no action event, so restoring a checked box starts no preview here.
        restoringFields = true;
        emailField.setText(loadedDraft.email());
        descriptionArea.setText(loadedDraft.description());
        // The restored report ID is reused, so a retry after an unconfirmed send keeps the same
        // submission ID.
        submissionId = loadedDraft.submissionId();
        diagnosticsCheck.setSelected(loadedDraft.diagnosticsEnabled());
        eventCountsCheck.setSelected(loadedDraft.eventCountsEnabled());
        restoringFields = false;

        // One-shot 650 ms timer that each edit restarts. Keys typed 200 ms apart keep pushing the
        // save back, and it runs once, 650 ms after the last keystroke. Swing timers fire on the
        // event dispatch thread, so autosave can read the fields directly.
        draftTimer = new Timer(650, event -> autosave());
        draftTimer.setRepeats(false);
        DocumentListener change = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                onDocumentChange();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                onDocumentChange();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                onDocumentChange();
            }

            private void onDocumentChange() {
                scheduleDraftSave();
                refreshControls();
            }
        };
        emailField.getDocument().addDocumentListener(change);
        descriptionArea.getDocument().addDocumentListener(change);
        // Checking a box starts a fresh scan. Unchecking bumps the generation so that a scan still
        // running is ignored, then drops the preview and re-evaluates whether sending is allowed.
        diagnosticsCheck.addActionListener(event -> {
            scheduleDraftSave();
            if (diagnosticsCheck.isSelected()) {
                refreshDiagnostics();
            } else {
                diagnosticsGeneration++;
                diagnosticsPreview = null;
                diagnosticsArea.setText("Sanitized diagnostics are not included.");
                refreshControls();
            }
        });

        eventCountsCheck.addActionListener(event -> {
            scheduleDraftSave();
            if (eventCountsCheck.isSelected()) {
                refreshEventCounts();
            } else {
                eventCountsGeneration++;
                eventCountsPreview = null;
                eventCountsArea.setText("Pipper diagnostic event counts are not included.");
                refreshControls();
            }
        });
        sendButton.addActionListener(event -> sendProblemReport());
        copyButton.addActionListener(event -> copyReport());
        emailButton.addActionListener(event -> emailReport());
        cancelButton.addActionListener(event -> dismiss());
        created.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                dismiss();
            }
        });
        // Every move or resize is passed to the host through saveWindowBounds, which skips a
        // dialog that is not showing.
        created.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
                saveWindowBounds(created);
            }

            @Override
            public void componentResized(ComponentEvent event) {
                saveWindowBounds(created);
            }
        });
        // pack sets the natural size, and compact raises it to at least 560 by 540, so a 500 by
        // 700 preference becomes 560 by 700. The bounds stored in the draft go through the host's
        // restoreBounds and WindowBounds before they are applied.
        created.pack();
        Dimension compact = new Dimension(Math.max(560, created.getPreferredSize().width),
                Math.max(540, created.getPreferredSize().height));
        Rectangle restored = new Rectangle(loadedDraft.windowX(), loadedDraft.windowY(),
                loadedDraft.windowWidth(), loadedDraft.windowHeight());
        WindowBounds.applyBounds(created,
                WindowBounds.computeBoundsForWindow(host.restoreBounds(ReportMode.PROBLEM, restored),
                        created.getSize(), compact, new Dimension(560, 540), ownerWindow()),
                new Dimension(560, 540));
        created.validate();
        // The dialog is published before previews start and before setVisible, because preview
        // callbacks, runIfCurrent and the send checks all require a non-null dialog.
        this.dialog = created;
        if (loadFailed) {
            setStatus("Not sent. The saved draft could not be loaded; text in this window is unchanged.");
        }
        refreshControls();
        // A box restored as checked needs its preview rebuilt, because previews are not part of
        // the draft, and sending stays disabled until the preview arrives.
        if (diagnosticsCheck.isSelected()) {
            refreshDiagnostics();
        }
        if (eventCountsCheck.isSelected()) {
            refreshEventCounts();
        }
        created.setVisible(true);
    }

    /**
     * Builds and shows the feedback dialog: five star toggles that respond to arrow keys, an
     * optional comment of up to 8000 characters, and Send and Cancel. It reuses the draft, timer,
     * bounds and teardown handling of the problem dialog, but has no previews, copy or email.
     */
    private void buildFeedbackDialog(DraftStore.Draft loadedDraft, boolean loadFailed) {
        JDialog created = new JDialog(
                WindowLocator.findTopLevel(ownerWindow()),
                "Tell us what you think",
                Dialog.ModalityType.APPLICATION_MODAL);
        created.setResizable(true);
        created.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        host.decorate(created);
        this.draft = loadedDraft;

        JPanel content = new ScrollablePanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

        JLabel heading = new JLabel("Tell us what you think");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(heading);
        content.add(createNote("Your rating and optional comment are the only information sent when you"
                + " choose Send feedback.", 2));
        content.add(Box.createVerticalStrut(10));

        JLabel ratingLabel = new JLabel("Rating (required)");
        ratingLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(ratingLabel);
        JPanel starRow = new JPanel(new GridLayout(1, 5, 6, 0));
        starRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        ratingGroup = new ButtonGroup();
        ratingButtons = new JToggleButton[5];
        for (int value = 1; value <= ratingButtons.length; value++) {
            int starValue = value;
            // Each star starts with the empty icon for both states; updateRatingIcons then sets
            // the real icons from rating, so the star's look follows the rating rather than the
            // button's selection.
            JToggleButton star = new JToggleButton(STAR_EMPTY_ICON);
            star.setSelectedIcon(STAR_EMPTY_ICON);
            star.setFocusable(true);
            // The tooltip and accessible name both give the count, singular for one, for example 1
            // star and 3 stars.
            star.setToolTipText(starValue + (starValue == 1 ? " star" : " stars"));
            star.getAccessibleContext().setAccessibleName(
                    starValue + (starValue == 1 ? " star" : " stars"));
            // Clicking a star stores its value, redraws the icons, schedules an autosave and
            // re-evaluates the Send button.
            star.addActionListener(event -> {
                rating = starValue;
                updateRatingIcons();
                scheduleDraftSave();
                refreshControls();
            });
            bindRatingKeys(star, starValue - 1);
            ratingGroup.add(star);
            starRow.add(star);
            ratingButtons[starValue - 1] = star;
        }
        content.add(starRow);
        content.add(Box.createVerticalStrut(10));

        JLabel commentLabel = new JLabel("Comment (optional)");
        commentLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(commentLabel);
        commentArea = new JTextArea(10, 56);
        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        ((AbstractDocument) commentArea.getDocument())
                .setDocumentFilter(new LengthLimitFilter(8000));
        JScrollPane commentScroll = new JScrollPane(commentArea);
        commentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        commentScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(commentScroll);
        content.add(Box.createVerticalStrut(8));

        statusArea = createNote(" ", 3);
        statusArea.setFocusable(true);
        content.add(statusArea);

        sendButton = new JButton("Send feedback");
        JButton cancelButton = new JButton("Cancel");

        JPanel actionPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        actionPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        actionPanel.add(sendButton);
        actionPanel.add(cancelButton);

        JPanel root = new JPanel(new BorderLayout());
        root.add(new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        root.add(actionPanel, BorderLayout.SOUTH);
        created.setContentPane(root);

        // Restores the feedback ID, rating and comment; a stored rating outside 1 to 5 selects no
        // button.
        restoringFields = true;
        submissionId = loadedDraft.feedbackSubmissionId();
        rating = loadedDraft.rating();
        commentArea.setText(loadedDraft.comment());
        if (rating >= 1 && rating <= 5) {
            ratingButtons[rating - 1].setSelected(true);
        }
        updateRatingIcons();
        restoringFields = false;

        draftTimer = new Timer(650, event -> autosave());
        draftTimer.setRepeats(false);
        commentArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                onDocumentChange();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                onDocumentChange();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                onDocumentChange();
            }

            private void onDocumentChange() {
                scheduleDraftSave();
                refreshControls();
            }
        });
        sendButton.addActionListener(event -> sendFeedback());
        cancelButton.addActionListener(event -> dismiss());
        created.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                dismiss();
            }
        });
        created.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
                saveWindowBounds(created);
            }

            @Override
            public void componentResized(ComponentEvent event) {
                saveWindowBounds(created);
            }
        });
        created.pack();
        Dimension compact = new Dimension(Math.max(560, created.getPreferredSize().width),
                Math.max(540, created.getPreferredSize().height));
        Rectangle restored = new Rectangle(loadedDraft.windowX(), loadedDraft.windowY(),
                loadedDraft.windowWidth(), loadedDraft.windowHeight());
        WindowBounds.applyBounds(created,
                WindowBounds.computeBoundsForWindow(host.restoreBounds(ReportMode.FEEDBACK, restored),
                        created.getSize(), compact, new Dimension(560, 540), ownerWindow()),
                new Dimension(560, 540));
        created.validate();
        this.dialog = created;
        if (loadFailed) {
            setStatus("Not sent. The saved draft could not be loaded; text in this window is unchanged.");
        }
        refreshControls();
        created.setVisible(true);
    }

    /**
     * Left and Right move to the neighbouring star and choose it; the target index is fixed for
     * each button when it is bound.
     */
    private void bindRatingKeys(JToggleButton star, int index) {
        bindKey(star, "LEFT", "previousRating", index - 1);
        bindKey(star, "RIGHT", "nextRating", index + 1);
    }

    private void bindKey(JToggleButton star, String key, String actionName, int index) {
        star.getInputMap().put(KeyStroke.getKeyStroke(key), actionName);
        star.getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Out-of-range targets are clamped: Left on the first star (target −1) chooses the
                // first star again, and Right on the fifth (target 5) chooses the fifth. doClick
                // fires the star's action listener, so rating and autosave update just as for a
                // mouse click.
                int clamped = Math.max(0, Math.min(ratingButtons.length - 1, index));
                ratingButtons[clamped].requestFocusInWindow();
                ratingButtons[clamped].doClick();
            }
        });
    }

    /**
     * Saves the draft on the worker, submits the rating and comment, and removes the stored
     * feedback draft only after a confirmed send. A failed save stops the attempt before
     * submitFeedback is called.
     */
    private void sendFeedback() {
        if (!canSendFeedback()) {
            return;
        }
        // The draft is captured on the event dispatch thread before the worker runs, so the
        // submission carries what the fields held when Send was pressed.
        DraftStore.Draft outbound = collectDraft();
        setBusy(true);
        setStatus("Sending feedback…");
        // target pins this session's dialog; runIfCurrent drops the UI update if that dialog has
        // since closed.
        JDialog target = dialog;
        runInBackground(() -> {
            try {
                draftStore.save(outbound);
            } catch (Exception unused) {
                runIfCurrent(target, () -> {
                    setBusy(false);
                    setStatus(NOT_SENT_MESSAGE);
                });
                return;
            }
            SupportReporter.SubmitResult result = supportClient.submitFeedback(
                    version,
                    outbound.feedbackSubmissionId(),
                    outbound.rating(),
                    outbound.comment());
            if (!result.isSent()) {
                runIfCurrent(target, () -> {
                    setBusy(false);
                    setStatus(feedbackFailureMessage(result));
                });
                return;
            }
            // Removing the stored draft is tried only after a confirmed send. A failure there does
            // not count as a send failure; it is only mentioned in the confirmation.
            boolean cleared = false;
            try {
                draftStore.removeFeedback(outbound.feedbackSubmissionId());
                cleared = true;
            } catch (Exception unused) {
                cleared = false;
            }
            final boolean clearedFinal = cleared;
            runIfCurrent(target, () -> onFeedbackSent(result.message(), clearedFinal));
        }, () -> {
            setBusy(false);
            setStatus(NOT_SENT_MESSAGE);
        });
    }

    /**
     * When the stored draft was removed, the form is reset and a new ID drawn, so the next
     * feedback becomes a new submission. If removal failed, the fields and ID stay as sent and the
     * confirmation says so.
     */
    private void onFeedbackSent(String confirmationId, boolean draftCleared) {
        if (draftCleared) {
            restoringFields = true;
            commentArea.setText("");
            rating = 0;
            ratingGroup.clearSelection();
            updateRatingIcons();
            submissionId = UUID.randomUUID().toString();
            restoringFields = false;
        }
        setBusy(false);
        setStatus("Feedback sent. Confirmation: " + confirmationId
                + (draftCleared ? "" : " — the local draft could not be cleared."));
    }

    /**
     * Starts an event-count scan on the worker and shows a progress note. The result is applied
     * only if the dialog is open, the box is still checked, and no newer scan or reset has
     * happened. A failed scan leaves the preview null, which blocks sending until the box is
     * unchecked.
     */
    private void refreshEventCounts() {
        final long generation = ++eventCountsGeneration;
        eventCountsPreview = null;
        eventCountsArea.setText("Preparing ordinal-only Pipper event counts…");
        refreshControls();
        runInBackground(() -> {
            DiagnosticLogScanner.ScanResult preview;
            try {
                preview = eventCounter.scan();
            } catch (Exception error) {
                preview = null;
            }
            DiagnosticLogScanner.ScanResult finalPreview = preview;
            SwingUtilities.invokeLater(() -> {
                if (dialog == null || generation != eventCountsGeneration
                        || !eventCountsCheck.isSelected()) {
                    return;
                }
                eventCountsPreview = finalPreview;
                eventCountsArea.setText(finalPreview == null
                        ? "Pipper event-count preview could not be prepared. Uncheck it to continue."
                        : finalPreview.toReport());
                eventCountsArea.setCaretPosition(0);
                refreshControls();
            });
        }, () -> {
            // If the queue rejects the scan, the preview stays null and the failure note is shown
            // on the event dispatch thread.
            eventCountsArea.setText(
                    "Pipper event-count preview could not be prepared. Uncheck it to continue.");
            refreshControls();
        });
    }

    /**
     * Same pattern as refreshEventCounts, for the sanitized diagnostic summary; it has its own
     * generation counter, so the two scans never cancel each other.
     */
    private void refreshDiagnostics() {
        final long generation = ++diagnosticsGeneration;
        diagnosticsPreview = null;
        diagnosticsArea.setText("Preparing the sanitized diagnostic preview…");
        refreshControls();
        runInBackground(() -> {
            DiagnosticLogManager.DiagnosticSummary preview;
            try {
                preview = diagnostics.summarize();
            } catch (Exception error) {
                preview = null;
            }
            DiagnosticLogManager.DiagnosticSummary finalPreview = preview;
            SwingUtilities.invokeLater(() -> {
                if (dialog == null || generation != diagnosticsGeneration || !diagnosticsCheck.isSelected()) {
                    return;
                }
                diagnosticsPreview = finalPreview;
                diagnosticsArea.setText(finalPreview == null
                        ? "Diagnostic preview could not be prepared. Uncheck diagnostics to continue."
                        : finalPreview.toText());
                diagnosticsArea.setCaretPosition(0);
                refreshControls();
            });
        }, () -> {
            diagnosticsArea.setText("Diagnostic preview could not be prepared. Uncheck diagnostics to continue.");
            refreshControls();
        });
    }

    /**
     * Submits the report together with the previews of the checked boxes. Previews are read on the
     * event dispatch thread before the worker starts, so a later uncheck or rescan cannot change
     * what this attempt sends.
     */
    private void sendProblemReport() {
        if (!canSendReport()) {
            return;
        }
        DraftStore.Draft outbound = collectDraft();
        DiagnosticLogManager.DiagnosticSummary diagnosticsPayload = diagnosticsCheck.isSelected()
                ? diagnosticsPreview
                : null;
        DiagnosticLogScanner.ScanResult eventCountsPayload = eventCountsCheck.isSelected()
                ? eventCountsPreview
                : null;
        setBusy(true);
        setStatus("Sending…");
        JDialog target = dialog;
        runInBackground(() -> {
            try {
                // A failed draft save stops the attempt before submitReport is called, and the
                // status reports that nothing was sent.
                draftStore.save(outbound);
            } catch (Exception unused) {
                runIfCurrent(target, () -> {
                    setBusy(false);
                    setStatus(NOT_SENT_MESSAGE);
                });
                return;
            }
            SupportReporter.SubmitResult result = supportClient.submitReport(
                    version,
                    outbound.submissionId(),
                    outbound.email(),
                    outbound.description(),
                    diagnosticsPayload,
                    eventCountsPayload);
            if (!result.isSent()) {
                runIfCurrent(target, () -> {
                    setBusy(false);
                    setStatus(problemFailureMessage(result));
                });
                return;
            }
            boolean cleared = false;
            try {
                draftStore.removeReport(outbound.submissionId());
                cleared = true;
            } catch (Exception unused) {
                cleared = false;
            }
            final boolean clearedFinal = cleared;
            runIfCurrent(target, () -> onReportSent(result.message(), clearedFinal));
        }, () -> {
            setBusy(false);
            setStatus(NOT_SENT_MESSAGE);
        });
    }

    /**
     * After a confirmed send whose stored draft was removed, the fields are cleared and a new ID
     * drawn. setSelected(false) fires no action listener, so the preview state and both
     * generations are reset here by hand, which also discards any scan still running.
     */
    private void onReportSent(String confirmationId, boolean draftCleared) {
        if (draftCleared) {
            restoringFields = true;
            emailField.setText("");
            descriptionArea.setText("");
            diagnosticsCheck.setSelected(false);
            eventCountsCheck.setSelected(false);
            submissionId = UUID.randomUUID().toString();
            restoringFields = false;
            ++diagnosticsGeneration;
            diagnosticsPreview = null;
            diagnosticsArea.setText("Sanitized diagnostics are not included.");
            ++eventCountsGeneration;
            eventCountsPreview = null;
            eventCountsArea.setText("Pipper diagnostic event counts are not included.");
        }
        setBusy(false);
        setStatus("Sent. Confirmation: " + confirmationId
                + (draftCleared ? "" : " — the local draft could not be cleared."));
    }

    /**
     * Copies the full report text to the clipboard on the event dispatch thread. Unlike the other
     * actions, it neither saves the draft nor uses the worker.
     */
    private void copyReport() {
        if (!canSendReport()) {
            return;
        }
        String report = buildReport(collectDraft(),
                diagnosticsCheck.isSelected() ? diagnosticsPreview : null,
                eventCountsCheck.isSelected() ? eventCountsPreview : null);
        try {
            ClipboardHolder.getClipboard().setContents(new StringSelection(report), null);
            setStatus("Copied. Nothing was sent.");
        } catch (Exception e) {
            setStatus("Not sent. Copy failed; your complete draft is preserved.");
        }
    }

    /**
     * Saves the draft, then hands the report to the system email app through a mailto URI. If the
     * URI would exceed MAX_MAILTO_LENGTH, the report goes to the clipboard and the app opens with
     * only the subject. If the app cannot be opened, the report is copied as a fallback.
     */
    private void emailReport() {
        if (!canSendReport()) {
            return;
        }
        DraftStore.Draft outbound = collectDraft();
        String report = buildReport(outbound,
                diagnosticsCheck.isSelected() ? diagnosticsPreview : null,
                eventCountsCheck.isSelected() ? eventCountsPreview : null);
        setBusy(true);
        setStatus("Preparing your email app…");
        JDialog target = dialog;
        runInBackground(() -> {
            try {
                draftStore.save(outbound);
            } catch (Exception unused) {
                runIfCurrent(target, () -> {
                    setBusy(false);
                    setStatus(NOT_SENT_MESSAGE);
                });
                return;
            }
            String subject = "Pipper problem report v" + version;
            URI uri = buildMailto(subject, report);
            boolean copied = false;
            // Example: a report whose encoded URI has 2400 characters exceeds 1800, so it is
            // copied first. If that copy fails, the email app is not opened at all, and the copy
            // is tried once more below.
            boolean bodyTooLongForMailto = uri.toASCIIString().length() > MAX_MAILTO_LENGTH;
            if (bodyTooLongForMailto) {
                copied = copyToClipboard(report);
            }
            boolean opened = false;
            try {
                if (!bodyTooLongForMailto || copied) {
                    if (Desktop.isDesktopSupported()
                            && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                        // With a long body only the subject goes into the URI, because reaching
                        // this branch means the body is already on the clipboard.
                        Desktop.getDesktop().mail(bodyTooLongForMailto ? buildMailto(subject, null) : uri);
                        opened = true;
                    }
                }
            } catch (Exception unused) {
                opened = false;
            }
            if (!opened && !copied) {
                copied = copyToClipboard(report);
            }
            boolean openedFinal = opened;
            boolean copiedFinal = copied;
            runIfCurrent(target, () -> {
                setBusy(false);
                // Four outcomes: the app opened with or without the body copied, or the app did
                // not open and the body was or was not copied.
                if (openedFinal) {
                    setStatus(copiedFinal
                            ? "Email app opened. The full report was copied; paste it, review, and send."
                            : "Email app opened. Review the report and press Send in your email app.");
                } else {
                    setStatus(copiedFinal
                            ? "Not sent. Email app unavailable; the full report was copied."
                            : "Not sent. Email app and clipboard are unavailable; your draft is preserved.");
                }
            });
        }, () -> {
            setBusy(false);
            setStatus(NOT_SENT_MESSAGE);
        });
    }

    /**
     * Sets the clipboard from a worker thread by running the call on the event dispatch thread and
     * waiting for it. Any failure, including an interrupted wait, returns false. Here it is called
     * only from the emailReport worker task.
     */
    private boolean copyToClipboard(String text) {
        // The AtomicBoolean carries the result out of the event-dispatch lambda back to the
        // waiting thread.
        AtomicBoolean copied = new AtomicBoolean();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ClipboardHolder.getClipboard().setContents(new StringSelection(text), null);
                    copied.set(true);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        return copied.get();
    }

    /** Build the exact user-visible report text used by clipboard and optional mail fallback. */
    static String buildReport(
            DraftStore.Draft draft, DiagnosticLogManager.DiagnosticSummary diagnostics, String version) {
        // Prints the event-count section as Not included.
        return buildReport(draft, diagnostics, null, version);
    }

    /**
     * Builds the plain-text report: header, version, reply email and description, then the two
     * attachment sections separated by blank lines. Each section reads Not included. when its
     * argument is null.
     */
    static String buildReport(
            DraftStore.Draft draft,
            DiagnosticLogManager.DiagnosticSummary diagnostics,
            DiagnosticLogScanner.ScanResult eventCounts,
            String version) {
        StringBuilder report = new StringBuilder();
        report.append("Pipper problem report\n")
                .append("Version: ").append(version).append('\n')
                .append("Reply email: ").append(draft.email()).append("\n\n")
                .append("Describe what happened\n").append(draft.description()).append("\n\n")
                .append("Sanitized diagnostics\n");
        report.append(diagnostics == null ? "Not included." : diagnostics.toText());
        report.append("\n\nOrdinal-only Pipper diagnostic event counts\n")
                .append(eventCounts == null ? "Not included." : eventCounts.toReport());
        return report.toString();
    }

    /**
     * Instance overload that supplies this dialog's version.
     */
    private String buildReport(
            DraftStore.Draft draft,
            DiagnosticLogManager.DiagnosticSummary diagnostics,
            DiagnosticLogScanner.ScanResult eventCounts) {
        return buildReport(draft, diagnostics, eventCounts, version);
    }

    /**
     * Builds a mailto URI to the support address with an encoded subject and, when body is
     * non-null, an encoded body.
     */
    private static URI buildMailto(String subject, String body) {
        // URLEncoder turns spaces into '+', which mail clients show literally; use %20 instead.
        StringBuilder uri = new StringBuilder("mailto:")
                .append(SUPPORT_EMAIL)
                .append("?subject=")
                .append(URLEncoder.encode(subject, StandardCharsets.UTF_8).replace("+", "%20"));
        // URLEncoder turns a literal plus into %2B before the replace, so only spaces are changed:
        // a b+c encodes to a+b%2Bc and then becomes a%20b%2Bc.
        if (body != null) {
            uri.append("&body=").append(URLEncoder.encode(body, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return URI.create(uri.toString());
    }

    /**
     * Restarts the debounce timer, unless code is filling the fields or no session is active
     * (timer null).
     */
    private void scheduleDraftSave() {
        if (!restoringFields && draftTimer != null) {
            draftTimer.restart();
        }
    }

    /**
     * Passes bounds to the host only while the dialog is on screen and WindowBounds accepts them.
     */
    private void saveWindowBounds(JDialog source) {
        if (source != null && source.isShowing()) {
            Rectangle bounds = source.getBounds();
            if (WindowBounds.isValid(bounds)) {
                host.saveBounds(mode, bounds);
            }
        }
    }

    /**
     * The snapshot is taken here, on the event dispatch thread, and written by the worker, so the
     * worker never reads widgets; a closed session returns early.
     */
    private void autosave() {
        if (dialog == null) {
            return;
        }
        DraftStore.Draft current = collectDraft();
        runInBackground(() -> {
            try {
                draftStore.save(current);
            } catch (Exception ignored) {
                // Autosave failures are ignored; the draft stays in the dialog.
            }
        }, () -> {
            // Nothing to do when the queue rejects the autosave.
        });
    }

    /**
     * Builds the draft to store from the current mode's fields. Feedback mode updates only the
     * feedback part of the loaded draft. Problem mode builds a new draft from the report fields
     * and copies the feedback part and stored window values from the loaded draft, so neither mode
     * erases the other's unsent text.
     */
    private DraftStore.Draft collectDraft() {
        DraftStore.Draft currentDraft = draft == null
                ? new DraftStore.Draft("", "", false, Integer.MIN_VALUE, Integer.MIN_VALUE, 680, 660)
                : draft;
        return mode == ReportMode.FEEDBACK
                ? currentDraft.withFeedback(submissionId, rating, commentArea.getText())
                : new DraftStore.Draft(submissionId, emailField.getText(),
                        descriptionArea.getText(), diagnosticsCheck.isSelected(),
                        eventCountsCheck.isSelected(),
                        currentDraft.feedbackSubmissionId(), currentDraft.rating(),
                        currentDraft.comment(), currentDraft.windowX(), currentDraft.windowY(),
                        currentDraft.windowWidth(), currentDraft.windowHeight());
    }

    /**
     * Send, Copy and Email need an open dialog, no attempt in progress, no validation message from
     * reportProblem, and a finished preview for each checked attachment.
     */
    private boolean canSendReport() {
        return dialog != null
                && !sending
                && SupportReporter.reportProblem(emailField.getText(), descriptionArea.getText()) == null
                && (!diagnosticsCheck.isSelected() || diagnosticsPreview != null)
                && (!eventCountsCheck.isSelected() || eventCountsPreview != null);
    }

    /**
     * Works out which buttons are enabled and, unless a send is running, which single status line
     * to show, from the current fields. It runs after nearly every change, so the order of the
     * checks decides which message wins.
     */
    private void refreshControls() {
        // Before any dialog is built there are no buttons, so there is nothing to update.
        if (sendButton == null) {
            return;
        }
        if (mode == ReportMode.FEEDBACK) {
            boolean canSend = canSendFeedback();
            sendButton.setEnabled(canSend);
            if (!sending) {
                String problemMessage = SupportReporter.feedbackProblem(rating, commentArea.getText());
                setStatus(problemMessage == null
                        ? "Ready. Nothing is sent until you choose Send feedback."
                        : problemMessage + " Nothing was sent; your feedback is preserved.");
            }
            return;
        }
        boolean send = canSendReport();
        sendButton.setEnabled(send);
        copyButton.setEnabled(send);
        emailButton.setEnabled(send);
        if (!sending) {
            String problem = SupportReporter.reportProblem(emailField.getText(), descriptionArea.getText());
            // Validation problems come before waiting previews: an invalid email combined with a
            // pending diagnostic scan shows the validation message.
            if (problem != null) {
                setStatus(problem + " Nothing was sent; your draft is preserved.");
            } else if (diagnosticsCheck.isSelected() && diagnosticsPreview == null) {
                setStatus("Wait for the sanitized diagnostic preview, or uncheck it.");
            } else if (eventCountsCheck.isSelected() && eventCountsPreview == null) {
                setStatus("Wait for the ordinal-only Pipper event-count preview, or uncheck it.");
            } else {
                setStatus("Ready. Nothing is sent until you choose Send report or Email support.");
            }
        }
    }

    /**
     * Sets the sending flag, enables or disables every input that exists, then refreshes controls,
     * which disables the action buttons through the sending check. Fields of a mode never built
     * are null and skipped.
     */
    private void setBusy(boolean busy) {
        sending = busy;
        if (ratingButtons != null) {
            for (JToggleButton star : ratingButtons) {
                star.setEnabled(!busy);
            }
        }
        if (commentArea != null) {
            commentArea.setEnabled(!busy);
        }
        if (emailField != null) {
            emailField.setEnabled(!busy);
        }
        if (descriptionArea != null) {
            descriptionArea.setEnabled(!busy);
        }
        if (diagnosticsCheck != null) {
            diagnosticsCheck.setEnabled(!busy);
        }
        if (eventCountsCheck != null) {
            eventCountsCheck.setEnabled(!busy);
        }
        refreshControls();
    }

    /** Maps a failed problem-report submission to a user-facing status message. */
    private static String problemFailureMessage(SupportReporter.SubmitResult result) {
        SupportReporter.SubmitOutcome outcome = result.outcome();
        String detail = statusDetail(result);
        if (outcome == SupportReporter.SubmitOutcome.REJECTED) {
            return "Rejected" + detail + ". Check the report and try again. Nothing was accepted; your complete draft is preserved.";
        }
        if (outcome == SupportReporter.SubmitOutcome.UNAVAILABLE) {
            return "Support service unavailable" + detail + ". Nothing was sent; your complete draft is preserved.";
        }
        if (outcome == SupportReporter.SubmitOutcome.OFFLINE) {
            return "Offline. Nothing was sent; your complete draft is preserved.";
        }
        // Any outcome not matched above is treated as unknown; the draft and submission ID are
        // kept for a retry.
        return "Delivery could not be confirmed. Your draft and submission ID are preserved; retry is safe.";
    }

    /**
     * Feedback counterpart of problemFailureMessage, with the same outcome mapping and wording
     * about the rating and comment.
     */
    private static String feedbackFailureMessage(SupportReporter.SubmitResult result) {
        SupportReporter.SubmitOutcome outcome = result.outcome();
        String detail = statusDetail(result);
        if (outcome == SupportReporter.SubmitOutcome.REJECTED) {
            return "Feedback rejected" + detail + ". Check it and try again. Your exact rating and comment are preserved.";
        }
        if (outcome == SupportReporter.SubmitOutcome.UNAVAILABLE) {
            return "Feedback service unavailable" + detail + ". Nothing was sent; your exact rating and comment are preserved.";
        }
        if (outcome == SupportReporter.SubmitOutcome.OFFLINE) {
            return "Offline. Nothing was sent; your exact rating and comment are preserved.";
        }
        return "Delivery could not be confirmed. Your exact rating, comment, and submission ID are preserved; retry is safe.";
    }

    /**
     * Adds the HTTP status and any detail text in parentheses, or nothing when the status code is
     * zero or below. Example: status 429 with empty detail gives (HTTP 429), so the message reads
     * Rejected (HTTP 429). Check the report…
     */
    private static String statusDetail(SupportReporter.SubmitResult result) {
        if (result.statusCode() <= 0) {
            return "";
        }
        String sanitizedDetail = result.detail();
        return " (HTTP " + result.statusCode()
                + (sanitizedDetail.isEmpty() ? "" : " / " + sanitizedDetail) + ")";
    }

    /**
     * The null check covers calls made before a dialog has built its status area.
     */
    private void setStatus(String text) {
        if (statusArea != null) {
            statusArea.setText(text);
        }
    }

    /**
     * Read-only, unfocusable, borderless, transparent wrapped text used for notes and status;
     * callers that need focus switch it back on.
     */
    private static JTextArea createNote(String text, int minRows) {
        JTextArea note = new WrappedTextArea(text, minRows);
        note.setEditable(false);
        note.setFocusable(false);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setBorder(BorderFactory.createEmptyBorder());
        TextAreaStyles.makeTransparent(note);
        return note;
    }

    /**
     * Ends the current session, whether from Cancel, the window frame or hide. It snapshots the
     * draft, clears the session fields so late callbacks find no dialog, then stops the timer,
     * closes the reporter, shuts down the executor and disposes the dialog. Each step runs under
     * runSafely, so one failure cannot skip the rest.
     */
    private void dismiss() {
        // Bumping the open generation makes a draft load still in flight discard its result
        // instead of building a dialog after the close.
        openGeneration++;
        DraftStore.Draft[] finalDraft = new DraftStore.Draft[1];
        if (dialog != null) {
            // The draft must be collected before dialog is nulled and the widgets are disposed; if
            // collecting fails, there is simply no final save.
            runSafely(() -> finalDraft[0] = collectDraft());
        }
        DraftStore.Draft latestDraft = finalDraft[0];
        Timer timerToStop = draftTimer;
        // The timer is detached before it is stopped, so scheduleDraftSave, which checks for null,
        // cannot restart it.
        draftTimer = null;
        JDialog dialogToClose = dialog;
        runSafely(() -> saveWindowBounds(dialogToClose));
        dialog = null;
        ThreadPoolExecutor executorToStop = executor;
        executor = null;
        ++diagnosticsGeneration;
        ++eventCountsGeneration;
        diagnosticsPreview = null;
        eventCountsPreview = null;
        opening = false;
        sending = false;
        owner = null;
        runSafely(() -> {
            if (timerToStop != null) {
                timerToStop.stop();
            }
        });
        runSafely(supportClient::close);
        runSafely(() -> {
            if (executorToStop != null) {
                // shutdownNow drops queued tasks and interrupts the running one; anything such a
                // task posts later is dropped by runIfCurrent or the generation checks.
                executorToStop.shutdownNow();
            }
        });
        runSafely(() -> {
            if (dialogToClose != null) {
                dialogToClose.dispose();
            }
        });
        // The final save runs on its own daemon thread, so closing does not block the event
        // dispatch thread. The thread first waits up to 250 ms for the old executor, so a save or
        // send already running normally finishes before the closing draft is written over it.
        if (executorToStop != null || latestDraft != null) {
            runSafely(() -> {
                Thread finalThread = new Thread(() -> {
                    if (executorToStop != null) {
                        try {
                            executorToStop.awaitTermination(250L, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                        } catch (Throwable ignored) {
                            // Teardown is best-effort.
                        }
                    }
                    if (latestDraft != null) {
                        try {
                            draftStore.save(latestDraft);
                        } catch (Throwable ignored) {
                            // A failed final save is not reported.
                        }
                    }
                }, "pipper-support-draft-final-" + THREAD_COUNTER.incrementAndGet());
                finalThread.setDaemon(true);
                finalThread.start();
            });
        }
    }

    /**
     * Runs the operation and swallows any Throwable, errors included, so teardown steps run
     * independently of each other.
     */
    static void runSafely(Runnable operation) {
        try {
            operation.run();
        } catch (Throwable ignored) {
            // Failures are deliberately ignored.
        }
    }

    /**
     * Creates the worker pool when there is none or the old one is shut down: one thread, a queue
     * of 16 and AbortPolicy. At most one task runs and 16 wait; a further submission throws
     * RejectedExecutionException. The threads are daemons, so they do not keep the JVM alive.
     */
    private void ensureExecutor() {
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(16),
                runnable -> {
                    Thread thread = new Thread(runnable,
                            "pipper-support-report-" + THREAD_COUNTER.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Queues action on the worker. If the queue is full or the executor is shut down,
     * rejectedAction runs on the event dispatch thread instead, directly when already on it.
     */
    private void runInBackground(Runnable action, Runnable rejectedAction) {
        ensureExecutor();
        try {
            executor.execute(action);
        } catch (RejectedExecutionException e) {
            if (SwingUtilities.isEventDispatchThread()) {
                rejectedAction.run();
            } else {
                SwingUtilities.invokeLater(rejectedAction);
            }
        }
    }

    /**
     * Posts action to the event dispatch thread and runs it only if the open dialog is still the
     * expected instance. After dismiss, dialog is null, so the update is dropped.
     */
    private void runIfCurrent(JDialog expected, Runnable action) {
        SwingUtilities.invokeLater(() -> {
            if (dialog == expected) {
                action.run();
            }
        });
    }

    /**
     * Limits value to the range minimum to maximum; used for the color channels in
     * shiftBackground.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Send feedback needs an open dialog, no attempt in progress, and no message from
     * feedbackProblem for the rating and comment.
     */
    private boolean canSendFeedback() {
        return dialog != null
                && !sending
                && SupportReporter.feedbackProblem(rating, commentArea.getText()) == null;
    }

    /**
     * The owner passed to show takes priority over the host's window.
     */
    private Window ownerWindow() {
        return owner == null ? host.getOwnerWindow() : owner;
    }

    /**
     * Fills the first rating stars and empties the rest, using the same icon for the normal and
     * selected states. Example: rating 3 fills indices 0, 1 and 2; rating 0 leaves all five empty.
     */
    private void updateRatingIcons() {
        if (ratingButtons == null) {
            return;
        }
        for (int index = 0; index < ratingButtons.length; index++) {
            Icon icon = index < rating ? STAR_FILLED_ICON : STAR_EMPTY_ICON;
            ratingButtons[index].setIcon(icon);
            ratingButtons[index].setSelectedIcon(icon);
            ratingButtons[index].repaint();
        }
    }

    /**
     * Both icons hold no per-button state, so every star button shares them.
     */
    private static final Icon STAR_EMPTY_ICON = new StarIcon(false);
    private static final Icon STAR_FILLED_ICON = new StarIcon(true);

    /**
     * Hover color for check boxes. A light background (channel sum above 384) darkens by 18 per
     * channel, and a darker one lightens by 20, clamped to 0 to 255 with alpha kept. White (sum
     * 765) becomes 237, 237, 237; black becomes 20, 20, 20. Null gives a fixed pale color.
     */
    private static Color shiftBackground(Color base) {
        if (base == null) {
            return new Color(224, 232, 240);
        }
        int delta = base.getRed() + base.getGreen() + base.getBlue() > 384 ? -18 : 20;
        return new Color(
                clamp(base.getRed() + delta, 0, 255),
                clamp(base.getGreen() + delta, 0, 255),
                clamp(base.getBlue() + delta, 0, 255),
                base.getAlpha());
    }

    /**
     * Places a text-less check box beside a wrapping HTML label in a two-column GridBag row, and
     * gives the check box a hover background.
     */
    private static JPanel checkBoxRow(JCheckBox checkBox, String text) {
        checkBox.setOpaque(true);
        Color normal = checkBox.getBackground();
        Color hover = shiftBackground(normal);
        checkBox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                checkBox.setBackground(hover);
            }

            @Override
            public void mouseExited(MouseEvent event) {
                checkBox.setBackground(normal);
            }
        });

        // The text is escaped before it goes into the HTML, because a JLabel renders text starting
        // with <html> as markup.
        JLabel checkBoxLabel = new JLabel("<html><div width=\""
                + HTML_LABEL_WIDTH + "\">" + escapeHtml(text) + "</div></html>");
        // setLabelFor ties the label to the check box, and the accessible name is the plain text
        // rather than the HTML string.
        checkBoxLabel.setLabelFor(checkBox);
        checkBoxLabel.getAccessibleContext().setAccessibleName(text);
        checkBoxLabel.setVerticalAlignment(SwingConstants.TOP);

        JPanel row = new JPanel(new GridBagLayout());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints checkConstraints = new GridBagConstraints();
        checkConstraints.gridx = 0;
        checkConstraints.anchor = GridBagConstraints.NORTHWEST;
        checkConstraints.insets = new Insets(0, 0, 0, 4);
        row.add(checkBox, checkConstraints);
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 1;
        labelConstraints.weightx = 1.0;
        labelConstraints.fill = GridBagConstraints.HORIZONTAL;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        row.add(checkBoxLabel, labelConstraints);
        // Capping the height at the preferred height stops the vertical BoxLayout from stretching
        // the row when extra space is available.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /**
     * '&' is replaced first. Otherwise the '&' inside "&lt;" would become "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        // Example: a "b" <c> becomes a &quot;b&quot; &lt;c&gt;.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
