/*
 * Renders the Help window: a bold header, a vertically scrolling column of wrapped text panes and
 * link buttons, and a fixed grid of six navigation buttons. Pages are addressed by string keys,
 * either "Contents", "Lessons", a bare topic name, or a topic joined to a section index by
 * PAGE_SEPARATOR. showTopic and showGuidedLessons rebuild the column from HelpCatalog and
 * LessonCatalog and hand every link's target key to the caller's navigate callback rather than
 * acting on it themselves. Each rebuild bumps generation, so a queued scroll-to-top from an
 * earlier page is ignored.
 */
package com.calnera.bookmap.pipper.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/** Readable Help window with navigable choices for multiple-choice settings. */
public final class HelpPanel extends JPanel {

    public static final Color BACKGROUND = new Color(35, 39, 44);
    public static final Color TEXT_COLOR = new Color(232, 235, 238);
    public static final Color ACCENT_COLOR = new Color(115, 198, 238);
    private static final Color BUTTON_NAVY = new Color(81, 105, 119);

    private static final String CONTENTS = "Contents";
    private static final String LESSONS = "Lessons";
    /**
     * Splits a page key into topic name and section index, for example topicKey("Calendar", 2) is
     * "Calendar" + separator + "2"; topicName and parseIndex both split on its first occurrence.
     */
    private static final char PAGE_SEPARATOR = '\u001F';
    /**
     * A Scrollable panel, so its children are laid out at the viewport's width and long text wraps
     * instead of scrolling sideways.
     */
    private final JPanel content = new ViewportPanel();
    private final JTextPane header = createTextPane("");
    private final JScrollPane scrollPane;
    /**
     * Zero rows and three columns, so the six buttons added in the constructor fill two rows of
     * three.
     */
    private final JPanel buttonPanel = new JPanel(new GridLayout(0, 3, 5, 5));
    public final JButton contentsButton = new JButton("Contents");
    public final JButton backButton = new JButton("Back");
    public final JButton nextButton = new JButton("Next");
    public final JButton guidedLessonsButton = new JButton("Guided lessons");
    public final JButton closeButton = new JButton("Close");
    public final JButton returnToTourButton = new JButton("Return to tour");

    /** Identifies the currently requested scroll surface. */
    private int generation;

    public HelpPanel() {
        super(new BorderLayout(0, 8));
        setBackground(BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BACKGROUND);
        scrollPane = new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(BACKGROUND);
        buttonPanel.setOpaque(false);
        // Insertion order fixes each button's grid cell: Contents, Back and Next form the top row.
        for (JButton b : List.of(contentsButton, backButton, nextButton, guidedLessonsButton, closeButton, returnToTourButton)) {
            b.setBackground(BUTTON_NAVY);
            b.setForeground(TEXT_COLOR);
            // With content-area fill off but the button opaque, the flat background colour is
            // painted instead of the look-and-feel's button fill.
            b.setContentAreaFilled(false);
            b.setOpaque(true);
            b.setMargin(new Insets(6, 8, 6, 8));
            buttonPanel.add(b);
        }
        // Close is styled after the loop so that it alone gets the light blue fill with dark text.
        closeButton.setBackground(new Color(35, 156, 210));
        closeButton.setForeground(BACKGROUND);
        header.setForeground(TEXT_COLOR);
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Rebuilds the column for one page key; navigate receives the key of whichever link is
     * clicked. The index defaults to 0 when the key has no separator and must be within the
     * topic's section count.
     */
    public void showTopic(String page, Consumer<String> navigate) {
        clearContent();
        String topic = topicName(page);
        // The Contents page has no sections, so its title falls back to the topic name.
        List<HelpCatalog.HelpSection> sections = CONTENTS.equals(topic)
                ? List.of() : HelpCatalog.findSections(topic);
        int index = parseIndex(page);
        String title = sections.isEmpty() ? topic : sections.get(index).getTitle();
        // Other pages show the topic, plus the section title on a second line when it is non-empty
        // and differs, e.g. topic "Calendar" with section "Colors" gives "Calendar\nColors".
        header.setText(page.equals(CONTENTS) ? "Pipper Settings Help" : topic + (title.isEmpty()
                || title.equals(topic) ? "" : "\n" + title));
        makeBold(header);
        if (page.equals(CONTENTS)) {
            addParagraph("Choose a topic. Reading Help does not change your settings. "
                    + "Your Help window size and position are remembered.", false);
            // Shared across all roots, so a topic reachable from several roots is listed once, and
            // a cycle in the topic graph cannot recurse forever.
            Set<String> seen = new LinkedHashSet<>();
            for (String root : HelpCatalog.sectionTitles()) addTopicTree(root, navigate, seen);
        } else {
            if (!sections.isEmpty()) {
                for (HelpCatalog.HelpEntry entry : sections.get(index).getEntries()) {
                    JTextPane explanation = createTextPane(entry.getTitle() + "\n" + entry.getText());
                    // Only the entry's title, the first title.length() characters, gets bold
                    // accent styling; the explanation after the newline stays plain.
                    highlightRange(explanation, 0, entry.getTitle().length());
                    content.add(explanation);
                    for (HelpCatalog.HelpEntry choice : entry.getChildren()) {
                        JTextPane choiceText = createTextPane("Choice: " + choice.getTitle()
                                + " — " + choice.getText());
                        // The 14-pixel left inset indents each choice beneath its entry.
                        choiceText.setBorder(BorderFactory.createEmptyBorder(0, 14, 8, 0));
                        content.add(choiceText);
                    }
                }
            }
            // Child links pass a bare topic name rather than a keyed page; defaultPageKey maps
            // such a name to its first section.
            for (String child : childTopics(topic)) {
                addLinkButton(child, () -> navigate.accept(child));
            }
        }
        refreshLayout();
    }

    /**
     * Depth-first walk: a bold topic heading, one link per section keyed by its index, then each
     * child topic in turn.
     */
    private void addTopicTree(String topic, Consumer<String> navigate, Set<String> seen) {
        if (!seen.add(topic)) return;
        addParagraph(topic, true);
        List<HelpCatalog.HelpSection> sections = HelpCatalog.findSections(topic);
        for (int i = 0; i < sections.size(); i++) {
            String page = topicKey(topic, i);
            String title = sections.get(i).getTitle();
            // A section with an empty title is labelled with its topic name.
            addLinkButton(title.isEmpty() ? topic : title, () -> navigate.accept(page));
        }
        for (String child : childTopics(topic)) addTopicTree(child, navigate, seen);
    }

    public static String topicKey(String topic, int index) {
        return topic + PAGE_SEPARATOR + index;
    }

    public static String topicName(String page) {
        int separator = page.indexOf(PAGE_SEPARATOR);
        return separator < 0 ? page : page.substring(0, separator);
    }

    /**
     * Returns Contents, Lessons, already keyed pages and topics with no sections unchanged; any
     * other topic becomes its first section, e.g. "Calendar" becomes topicKey("Calendar", 0).
     */
    public static String defaultPageKey(String page) {
        return CONTENTS.equals(page) || LESSONS.equals(page)
                || page.indexOf(PAGE_SEPARATOR) >= 0
                || HelpCatalog.findSections(page).isEmpty() ? page : topicKey(page, 0);
    }

    private static int parseIndex(String page) {
        int separator = page.indexOf(PAGE_SEPARATOR);
        // Throws NumberFormatException if the text after the separator is not an integer.
        return separator < 0 ? 0 : Integer.parseInt(page.substring(separator + 1));
    }

    private static List<String> childTopics(String topic) {
        // Copied into a new list, so appending the extra Calendar child leaves the catalog's list
        // untouched.
        List<String> children = new ArrayList<>(HelpCatalog.topicItems(topic));
        if ("Calendar".equals(topic) && !children.contains("Calendar colors")) {
            children.add("Calendar colors");
        }
        return children;
    }

    /** Enumerates every page key reachable through navigation. */
    public static List<String> allPageKeys() {
        // Follows the same depth-first order as the Contents tree, but topics without sections
        // contribute no key; the result is an unmodifiable copy.
        List<String> pages = new ArrayList<>();
        Set<String> seen = new java.util.LinkedHashSet<>();
        for (String root : HelpCatalog.sectionTitles()) collectKeys(root, pages, seen);
        return List.copyOf(pages);
    }

    /**
     * Adds one key per section of the topic, then recurses into children; the seen set stops
     * repeats and cycles.
     */
    private static void collectKeys(String topic, List<String> pages, Set<String> seen) {
        if (!seen.add(topic)) return;
        for (int i = 0; i < HelpCatalog.findSections(topic).size(); i++) {
            pages.add(topicKey(topic, i));
        }
        for (String child : childTopics(topic)) collectKeys(child, pages, seen);
    }

    /**
     * Lists the quick introduction under the key "quick", then one link per lesson, keyed by that
     * lesson's id.
     */
    public void showGuidedLessons(Consumer<String> navigate) {
        clearContent();
        header.setText("Guided lessons");
        makeBold(header);
        addParagraph("Choose a short lesson, or replay the quick introduction. Each lesson "
                + "can be skipped or replayed; temporary demonstrations are restored when you leave.", false);
        addLinkButton("Quick introduction · about 4 minutes", () -> navigate.accept("quick"));
        for (LessonCatalog.Lesson lesson : LessonCatalog.getLessons()) {
            addLinkButton(lesson.getTitle() + " · " + lesson.getDuration(),
                    () -> navigate.accept(lesson.getId()));
        }
        refreshLayout();
    }

    private void clearContent() {
        // Bumping generation before clearing makes any scroll reset still queued from the previous
        // page skip itself.
        generation++;
        content.removeAll();
    }

    private void addLinkButton(String text, Runnable action) {
        JButton link = new JButton(text);
        link.setAlignmentX(Component.LEFT_ALIGNMENT);
        link.setForeground(ACCENT_COLOR);
        link.setBackground(BACKGROUND);
        link.setContentAreaFilled(false);
        link.setOpaque(true);
        link.setMargin(new Insets(6, 8, 6, 8));
        // The action only runs on click; navigation itself is left to the Runnable the caller
        // supplied.
        link.addActionListener(e -> action.run());
        content.add(link);
    }

    private void addParagraph(String text, boolean bold) {
        JTextPane pane = createTextPane(text);
        if (bold) makeBold(pane);
        content.add(pane);
    }

    private static void makeBold(JTextPane pane) {
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        // Passing false merges bold into the existing attributes, so colours already set on the
        // text are kept.
        pane.getStyledDocument().setCharacterAttributes(0, pane.getDocument().getLength(), bold, false);
    }

    /** Refresh geometry now, then scroll back to the top once queued events have run. */
    private void refreshLayout() {
        content.revalidate();
        content.repaint();
        // Captured before queuing, so the deferred reset can tell whether another rebuild or
        // markStale happened in between.
        int previewGeneration = generation;
        // Resets at once, and again in invokeLater after the layout queued by revalidate has run,
        // when the new content height is known.
        scrollPane.getVerticalScrollBar().setValue(0);
        SwingUtilities.invokeLater(() -> {
            // Skipped when the panel is not showing, or when generation has moved on because a
            // newer page replaced this one.
            if (previewGeneration == generation && isShowing()) {
                scrollPane.getViewport().setViewPosition(new Point());
            }
        });
    }

    /** Invalidates any queued scroll reset. */
    public void markStale() {
        generation++;
    }


    /** Size derived from the button row plus room for header and content. */
    public Dimension computeContentSize() {
        // Adds 32 for the 16-pixel left and right borders and a fixed 100 for header and content,
        // e.g. buttons of 300x70 give 332x170.
        Dimension btnPref = buttonPanel.getPreferredSize();
        return new Dimension(btnPref.width + 32, btnPref.height + 100);
    }

    /**
     * Tracking the viewport width makes the text wrap, and a minimum width of 1 lets BoxLayout
     * shrink the pane to any Help width.
     */
    public static JTextPane createTextPane(String text) {
        JTextPane pane = new JTextPane() {
            @Override public boolean getScrollableTracksViewportWidth() { return true; }
            @Override public Dimension getMinimumSize() {
                return new Dimension(1, super.getMinimumSize().height);
            }
        };
        pane.setName("pipper.education.copy");
        pane.setEditable(false);
        pane.setFocusable(false);
        pane.setOpaque(false);
        pane.setForeground(TEXT_COLOR);
        pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        pane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Styling comes last, so the text is set and its attributes reset only after the colours
        // and borders are in place.
        applyBodyStyle(pane, text);
        return pane;
    }

    /** Styles the label before each colon in every paragraph. */
    public static void setFormattedText(JTextPane pane, String text) {
        // Paragraphs are split on blank lines and start tracks each one's document offset, adding
        // 2 for the removed "\n\n". For "Mode: fast\n\nSize: big", "Mode" is highlighted at 0 and
        // "Size" at 12; a colon at index 0 or past 64 is not highlighted.
        applyBodyStyle(pane, text);
        int start = 0;
        // The -1 limit keeps trailing empty paragraphs, so offsets stay aligned with the whole
        // text.
        for (String paragraph : text.split("\n\n", -1)) {
            int colon = paragraph.indexOf(':');
            if (colon > 0 && colon < 65) highlightRange(pane, start, colon);
            start += paragraph.length() + 2;
        }
    }

    private static void applyBodyStyle(JTextPane pane, String text) {
        pane.setFont(pane.getFont().deriveFont(java.awt.Font.PLAIN));
        pane.setText(text);
        SimpleAttributeSet plain = new SimpleAttributeSet();
        StyleConstants.setBold(plain, false);
        StyleConstants.setItalic(plain, false);
        StyleConstants.setUnderline(plain, false);
        StyleConstants.setForeground(plain, TEXT_COLOR);
        // Replace mode wipes any earlier bold, italic, underline or colour over the whole text
        // before highlights are laid on.
        pane.getStyledDocument().setCharacterAttributes(0, text.length(), plain, true);
        // Moves the caret to the start so that setting the text does not scroll the pane to its
        // end.
        pane.setCaretPosition(0);
    }

    /** Highlight a range in the text pane with bold + accent color. */
    public static void highlightRange(JTextPane pane, int start, int length) {
        SimpleAttributeSet highlight = new SimpleAttributeSet();
        StyleConstants.setBold(highlight, true);
        StyleConstants.setForeground(highlight, ACCENT_COLOR);
        StyleConstants.setUnderline(highlight, false);
        // Merges rather than replaces, so only bold, colour and underline change within the range.
        pane.getStyledDocument().setCharacterAttributes(start, length, highlight, false);
    }

    /** Vertical-only scrolling makes long labels wrap to the Help width. */
    private static final class ViewportPanel extends JPanel implements Scrollable {
        /**
         * Asks for its full preferred size; the scroll pane's vertical bar handles any overflow.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // One line of the panel's font per scroll step, but never less than 12 pixels.
            return Math.max(12, getFontMetrics(getFont()).getHeight());
        }

        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step scrolls the visible height minus one unit, so one line stays in view; it
            // is at least 1.
            return Math.max(1, visible.height - getScrollableUnitIncrement(visible, orientation, direction));
        }

        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        /**
         * Height is not tracked, so content taller than the viewport scrolls vertically.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
