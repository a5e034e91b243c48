/*
 * Builds a vertical Swing settings form whose rows are added through the add methods and stacked
 * by an inner column layout that re-wraps text to the width it is given. Every child added to a
 * themed panel passes through addImpl, which turns a labelled checkbox into a two-part row and
 * pushes the panel's theme, fold listener and font down the new subtree; plain nested panels take
 * those values from their themed ancestor. Heights are measured per width: the column layout asks
 * wrapped labels, rows and nested panels for their height at the column width, and they re-wrap
 * their HTML text to answer. Fold buttons show or hide a nested content panel and report each
 * change to a listener keyed by section id.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * Vertical settings panel.
 *
 * The same panel renders in two modes:
 * - **bordered** — themed opaque background and padding;
 * - **plain** — transparent; it takes the theme, fold listener and font of
 *   the themed panel it is added to.
 *
 * {@link VerticalLayout} stacks the rows; horizontal groups use
 * {@link WrapLayout} and wrap at the panel width.
 */
public class SettingsPanel extends JPanel implements Scrollable {

    /** Vertical gap between rows. */
    public static final int INDENT_SMALL = 4;

    /** Padding around content */
    public static final int PADDING = 12;
    /** Minimum label width beside a row's control before the control moves below the label. */
    public static final int FIELD_MIN_WIDTH = 120;
    /** Large padding */
    public static final int PADDING_LARGE = 12;
    /** Top gap above a section heading. */
    public static final int HEADER_TOP_GAP = 14;
    /** Gap between items of a wrapped row. */
    public static final int ROW_GAP = 6;
    /** Client property storing a fold button's section id for reconciliation. */
    public static final String FOLD_ID_KEY = "pipper.settings.foldId";

    /** Client property storing a row label's plain text for row matching. */
    public static final String ROW_TEXT_KEY = "pipper.settings.rowText";

    /**
     * Callback for fold state keyed by the id given to addFold; isFolded supplies a button's
     * starting state and setFolded receives each toggle, where true means the content panel is
     * visible.
     */
    public interface FoldListener {
        boolean isFolded(String foldId);
        void setFolded(String foldId, boolean folded);
    }

    /**
     * Null on plain panels until applyTheme copies one in from a themed ancestor; getTheme falls
     * back to ThemeColors.DEFAULT, while addImpl only propagates styling when this is non-null.
     */
    private ThemeColors theme;
    /**
     * May stay null; addFold then starts sections with their content hidden, and a FoldButton
     * looks up its parent's listener again at toggle time.
     */
    private FoldListener foldListener;
    /**
     * Font handed down to descendants by applyTheme, kept apart from this component's own Swing
     * font and read back through getFont2; when null, labelWidth measures with the Label.font
     * default.
     */
    private Font font;
    /**
     * Fixed at construction; it decides opacity and padding, the width rule in
     * VerticalLayout.computeWidth, which panels applyTheme leaves opaque, and where a fold toggle
     * starts revalidating.
     */
    private final boolean bordered;
    /** Set by {@link #createFixedWidth}. */
    private boolean hasFixedWidth;
    /**
     * Zero unless set by createFixedWidth; a positive value replaces labelWidth as the content
     * width in computeContentWidth.
     */
    private int fixedWidth;

    /**
     * Plain panel with no theme, listener or font; it receives these from the first themed
     * SettingsPanel it is added into.
     */
    public SettingsPanel() {
        this(false, null, null, null);
    }

    /** Plain panel whose folds all start open. */
    public static SettingsPanel createDefault() {
        // The anonymous listener reports every id as folded, which FoldButton treats as content
        // visible, and it discards toggles, so no state is remembered between panels.
        return new SettingsPanel(false, null,
                new FoldListener() {
                    public boolean isFolded(String id) { return true; }
                    public void setFolded(String id, boolean f) {}
                }, null);
    }

    /**
     * The layout is installed before anything is added, so every child that addImpl accepts is
     * stacked by VerticalLayout.
     */
    private SettingsPanel(boolean bordered, ThemeColors theme, FoldListener foldListener, Font font) {
        this.bordered = bordered;
        this.theme = theme;
        this.foldListener = foldListener;
        this.font = font;
        setLayout(new VerticalLayout());
        setAlignmentX(Component.LEFT_ALIGNMENT);
        if (bordered) {
            setOpaque(true);
            // A bordered panel with no theme still paints an opaque background, taken from the
            // default colors.
            setBackground(theme == null ? ThemeColors.DEFAULT.background : theme.background);
            // The top inset is 10 pixels, slightly less than the 12-pixel PADDING used on the
            // other three sides.
            setBorder(BorderFactory.createEmptyBorder(10, PADDING, PADDING, PADDING));
        } else {
            setOpaque(false);
        }
    }

    /** Create a bordered settings panel. */
    public static SettingsPanel create(ThemeColors theme, FoldListener foldListener, Font font) {
        // Being bordered, its preferred width is the content width from labelWidth rather than the
        // width it currently has; see VerticalLayout.preferredLayoutSize.
        return new SettingsPanel(true, theme, foldListener, font);
    }

    /**
     * Create a bordered panel with a fixed content width. Its column takes
     * the available width when there is one; its preferred width is always
     * the fixed width.
     */
    public static SettingsPanel createFixedWidth(ThemeColors theme, Font font, int width) {
        // No fold listener is passed, so sections added with addFold start hidden and toggles are
        // not reported unless a listener is later inherited through applyTheme.
        SettingsPanel p = new SettingsPanel(true, theme, null, font);
        p.hasFixedWidth = true;
        // A width of zero or less leaves computeContentWidth on labelWidth, although hasFixedWidth
        // still makes computeWidth take the full available width.
        p.fixedWidth = width;
        return p;
    }

    /**
     * Wrap a bordered settings panel in a {@link JScrollPane} with a vertical
     * scroll bar as needed and no horizontal scroll bar.
     */
    public static JScrollPane wrapInScrollPane(SettingsPanel content) {
        // No horizontal bar is needed because getScrollableTracksViewportWidth returns true, so
        // the viewport sizes the panel to its own width and the text wraps instead.
        JScrollPane scroll = new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        // Matches getScrollableUnitIncrement, so the scroll bar arrows and the view scroll by the
        // same 16 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // The viewport and the pane take the panel background so any area below short content
        // shows the same color.
        scroll.getViewport().setBackground(content.getTheme().background);
        scroll.setBackground(content.getTheme().background);
        return scroll;
    }

    public ThemeColors getTheme() {
        // Falls back to ThemeColors.DEFAULT so callers can read colors from a panel that has not
        // been themed yet.
        return theme == null ? ThemeColors.DEFAULT : theme;
    }

    public FoldListener getFoldListener() {
        return foldListener;
    }

    /**
     * Returns the inherited font, which may be null; getFont still returns this panel's own Swing
     * font.
     */
    public Font getFont2() {
        return font;
    }

    public boolean isBordered() {
        return bordered;
    }

    // ---- Row construction ----

    /** Section heading (plain text). */
    public JLabel addLabel(String text) {
        // HeaderLabel is a WrappedLabel in HEADING style; findHeader locates it later by this same
        // plain text.
        HeaderLabel label = new HeaderLabel(text);
        add(label);
        return label;
    }

    /** Muted wrapped paragraph. */
    public WrappedLabel addMutedText(String text) {
        return addStyledText(text, WrappedLabel.Style.MUTED);
    }

    /** Warning wrapped paragraph. */
    public WrappedLabel addWarningText(String text) {
        return addStyledText(text, WrappedLabel.Style.WARN);
    }

    /** Normal wrapped paragraph. */
    public WrappedLabel addText(String text) {
        return addStyledText(text, WrappedLabel.Style.TEXT);
    }

    /**
     * Added through add, so addImpl themes the label at once when this panel already has a theme.
     */
    private WrappedLabel addStyledText(String text, WrappedLabel.Style style) {
        WrappedLabel label = new WrappedLabel(text, style);
        add(label);
        return label;
    }

    /** Label-and-widget row. */
    public SettingRow addRow(String labelText, JComponent control) {
        // The row is returned so callers can set a suffix with setLabelText or change its enabled
        // state.
        SettingRow row = createRow(labelText, control);
        add(row);
        return row;
    }

    /** Single-line checkbox with its hover tooltip. */
    public SettingRow addCheckBox(String text, boolean selected, String hover,
            Consumer<Boolean> whenChanged) {
        SettingRow row = createCheckBoxRow(text, selected, hover, whenChanged);
        add(row);
        return row;
    }

    /** Wrapped row of checkboxes and/or buttons. */
    public JPanel addGroup(JComponent... controls) {
        // Controls go into the group with the group's own add, not through this panel's addImpl,
        // so checkboxes in a group keep their text and are not turned into rows.
        JPanel group = createFlowPanel();
        for (JComponent control : controls) {
            group.add(control);
        }
        add(group);
        return group;
    }

    /** Left-aligned wrapping flow panel with the standard row gaps. */
    public static JPanel createFlowPanel() {
        JPanel p = new JPanel(new WrapLayout());
        p.setOpaque(false);
        return p;
    }

    /**
     * Collapsible section. Adds the fold button and returns the (initially
     * empty) content panel; populate it with this same API.
     */
    public SettingsPanel addFold(String id, String title) {
        // The content panel is plain and sits directly after its button; VerticalLayout skips it
        // entirely while it is hidden. Without a listener the section starts hidden.
        SettingsPanel content = new SettingsPanel();
        add(new FoldButton(id, title, content,
                foldListener != null && foldListener.isFolded(id), foldListener));
        add(content);
        return content;
    }

    /**
     * Find a section heading by plain text anywhere in a component tree.
     */
    public static JComponent findHeader(Container root, String text) {
        // Depth-first search in component order that returns the first HeaderLabel whose plain
        // text, without any suffix, equals the given text; hidden and folded subtrees are searched
        // too.
        if (root == null || text == null) {
            return null;
        }
        for (Component child : root.getComponents()) {
            if (child instanceof HeaderLabel
                    && text.equals(((HeaderLabel) child).getPlainText())) {
                return (HeaderLabel) child;
            }
            if (child instanceof Container) {
                JComponent hit = findHeader((Container) child, text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    // ---- Row builders ----

    public static SettingRow createRow(String labelText, JComponent control) {
        // Static so the row can be placed in any container; it receives theme colors only once it
        // ends up inside a themed SettingsPanel.
        return new SettingRow(
                new WrappedLabel(labelText, WrappedLabel.Style.TEXT), control, false);
    }

    /** Single-line checkbox wrapped in a shared row. */
    public static SettingRow createCheckBoxRow(String text, boolean selected, String hover,
            Consumer<Boolean> whenChanged) {
        JCheckBox box = new JCheckBox(text, selected);
        // The tooltip is set before wrapping so wrapCheckBox can copy it to the label and to both
        // accessible descriptions.
        box.setToolTipText(hover);
        if (whenChanged != null) {
            // The callback receives the selected state after each action event; a null callback
            // adds no listener.
            box.addActionListener(e -> whenChanged.accept(box.isSelected()));
        }
        return wrapCheckBox(box);
    }

    /** Checkbox row whose control area also holds extra controls. */
    public static SettingRow createCheckBoxRowWithControls(
            JCheckBox checkBox, JComponent... controls) {
        SettingRow row = wrapCheckBox(checkBox);
        // With no extra controls the plain checkbox row is returned unchanged.
        if (controls.length == 0) {
            return row;
        }

        // Extra controls share one wrapping flow panel, which becomes the row's control and sits
        // at the row's right edge.
        JPanel control = new JPanel(new WrapLayout());
        control.setOpaque(false);
        for (JComponent c : controls) {
            control.add(c);
        }

        // Move the checkbox into the control group, after the extra controls.
        row.remove(checkBox);
        control.add(checkBox);
        // The control field is replaced so RowLayout measures and places the whole group; the
        // listeners bound to the checkbox in the row constructor stay on the box, and getCheckBox
        // still finds it inside the group.
        row.control = control;
        row.add(control);
        return row;
    }

    /** Width for a tabbed pane of settings, capped at the maximum. */
    public static int tabbedPaneWidth(JTabbedPane tabs, int maximum) {
        // Example: if the Label.font 'n' is 7 pixels wide, labelWidth gives 560; with no integer
        // ScrollBar.width the scroller defaults to 17, so with zero insets the result is 560 + 24
        // + 17 + 12 = 613, then capped at the maximum and kept at least 1.
        int tabWidth = labelWidth(tabs, null);
        Object scrollBarWidth = UIManager.get("ScrollBar.width");
        int scroller = scrollBarWidth instanceof Integer ? (Integer) scrollBarWidth : 17;
        Insets insets = tabs.getInsets();
        return Math.max(1, Math.min(tabWidth + 24 + scroller
                + insets.left + insets.right + PADDING, maximum));
    }

    /**
     * Widest content of a component tree, at least the minimum. Native
     * controls are measured by their preferred width and not descended into;
     * rows and plain panels are traversed.
     */
    public static int maxContentWidth(Container root, int minimum) {
        // Hidden children are skipped except SettingsPanels, so hidden fold contents still count
        // toward the width.
        int width = minimum;
        for (Component child : root.getComponents()) {
            // A scroll pane whose view is a SettingsPanel is looked through to that panel; other
            // scroll panes are measured as ordinary children.
            if (child instanceof JScrollPane && ((JScrollPane) child)
                    .getViewport().getView() instanceof SettingsPanel) {
                width = Math.max(width, maxContentWidth(
                        (SettingsPanel) ((JScrollPane) child).getViewport().getView(), minimum));
            } else if (child.isVisible() || child instanceof SettingsPanel) {
                // Fold buttons count their whole preferred width, because their title is not
                // wrapped.
                if (child instanceof FoldButton) {
                    width = Math.max(width, child.getPreferredSize().width);
                } else if (child instanceof WrappedLabel) {
                    WrappedLabel label = (WrappedLabel) child;
                    FontMetrics fm = label.getFontMetrics(label.getFont());
                    Insets insets = label.getInsets();
                    // A wrapped label can break between words, so only its longest word plus
                    // insets counts; for "Enable notifications" the width is that of
                    // "notifications". The suffix is not included.
                    for (String token : label.getPlainText().split("\\s+")) {
                        width = Math.max(width, fm.stringWidth(token) + insets.left + insets.right);
                    }
                } else {
                    // Standard controls and items of a wrapping group count their preferred width;
                    // leaves and native controls stop there, while other containers are still
                    // descended into below.
                    if (isStandardControl(child)
                            || (child.getParent() != null && child.getParent().getLayout() instanceof WrapLayout)) {
                        width = Math.max(width, child.getPreferredSize().width);
                        if (!(child instanceof Container) || isNativeControl(child)) {
                            continue;
                        }
                    }
                    // A row also contributes its control's preferred width, and the recursion
                    // below then measures its label word by word.
                    if (child instanceof SettingRow) {
                        width = Math.max(width, ((SettingRow) child).control.getPreferredSize().width);
                    }
                    if (child instanceof Container && !isNativeControl(child)) {
                        width = Math.max(width, maxContentWidth((Container) child, minimum));
                    }
                }
            }
        }
        return width;
    }

    /** Readable content width: eighty 'n' characters of the font, at least 300 pixels. */
    public static int labelWidth(Component component, Font font) {
        // Fonts are tried in order: the argument, the Label.font default, then a 12-point dialog
        // font.
        Font f = font == null ? UIManager.getFont("Label.font") : font;
        if (f == null) {
            f = new Font(Font.DIALOG, Font.PLAIN, 12);
        }
        // Example: an 'n' of 7 pixels gives 80 × 7 = 560; an 'n' of 3 pixels gives 240, raised to
        // the 300-pixel floor.
        return Math.max(300, 80 * component.getFontMetrics(f).charWidth('n'));
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // All add overloads reach this method. A checkbox with non-blank text that is not already
        // inside a SettingRow is replaced by a new row, so the component actually added differs
        // from the argument and the checkbox's own text is emptied.
        Component rendered = comp;
        if (rendered instanceof JCheckBox && !(rendered.getParent() instanceof SettingRow)
                && hasCheckBoxText((JCheckBox) rendered)) {
            rendered = wrapCheckBox((JCheckBox) rendered);
        }
        super.addImpl(rendered, constraints, index);
        // Plain panels without a theme skip this; their children are themed later, when applyTheme
        // recurses from a themed ancestor the panel is added to.
        if (theme != null) {
            applyTheme(rendered, theme, foldListener, font);
        }
    }


    /**
     * A blank or null text leaves the checkbox to be added as it is, without a row.
     */
    private static boolean hasCheckBoxText(JCheckBox box) {
        return box.getText() != null && !box.getText().trim().isEmpty();
    }

    private static SettingRow wrapCheckBox(JCheckBox box) {
        String text = box.getText() == null ? "" : box.getText();
        // HTML detection ignores case; tags are removed without decoding entities, so "<html>Show
        // <b>grid</b></html>" becomes "Show grid".
        if (text.toLowerCase(Locale.ROOT).startsWith("<html>")) {
            text = text.replaceAll("<[^>]*>", "").trim();
        }
        WrappedLabel label = new WrappedLabel(text, WrappedLabel.Style.TEXT);
        // Cleared before the SettingRow constructor binds its "text" listener, so this empty text
        // is not copied back into the label.
        box.setText("");
        box.setOpaque(false);
        box.getAccessibleContext().setAccessibleName(text);
        // With no tooltip source, both accessible descriptions fall back to the checkbox text.
        String hover = FontSafe.getTooltipSource(box);
        box.getAccessibleContext().setAccessibleDescription(
                hover == null || hover.isEmpty() ? text : hover);
        label.getAccessibleContext().setAccessibleDescription(
                hover == null || hover.isEmpty() ? text : hover);
        label.setLabelFor(box);
        label.setToolTipText(hover);
        return new SettingRow(label, box, true);
    }

    /**
     * Make a component inherit the theme, fold listener and font of its
     * nearest themed SettingsPanel ancestor.
     * Does nothing when no ancestor is themed.
     */
    public static void applyThemeFromAncestor(Component component) {
        // The search starts at the parent, so the component must already be added; the nearest
        // SettingsPanel with a theme wins, even when the component is deeper than a direct child.
        Container parent = component == null ? null : component.getParent();
        while (parent != null) {
            if (parent instanceof SettingsPanel && ((SettingsPanel) parent).theme != null) {
                SettingsPanel p = (SettingsPanel) parent;
                applyTheme(component, p.theme, p.foldListener, p.font);
                return;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Recursive styling pass. A SettingsPanel has only its null fields filled, so a panel keeps
     * its own theme, listener and font, while the recursion carries on with the values passed in.
     */
    static void applyTheme(Component c, ThemeColors t, FoldListener fl, Font f) {
        if (c instanceof SettingsPanel) {
            SettingsPanel sp = (SettingsPanel) c;
            if (sp.theme == null) sp.theme = t;
            if (sp.foldListener == null) sp.foldListener = fl;
            if (sp.font == null) sp.font = f;
        }
        if (c instanceof WrappedLabel) {
            ((WrappedLabel) c).applyTheme(t);
            // Headings take the bold form of the inherited font; other styles take it unchanged.
            if (f != null) {
                c.setFont(((WrappedLabel) c).style == WrappedLabel.Style.HEADING
                        ? f.deriveFont(Font.BOLD) : f);
            }
        } else if (c instanceof FoldButton) {
            // Fold buttons always take the theme foreground and a bold font; updateText then
            // rebuilds their text with the new font.
            c.setForeground(t.foreground);
            if (f != null) c.setFont(f.deriveFont(Font.BOLD));
            ((FoldButton) c).updateText();
        } else if (c instanceof JLabel) {
            // Other labels are recolored only when their foreground is unset or a look-and-feel
            // default, so explicitly chosen colors survive.
            Color fg = c.getForeground();
            if (fg == null || fg instanceof UIResource) {
                c.setForeground(t.foreground);
            }
        }

        // Row colors are set before recursing, so the label's own applyTheme runs afterwards and,
        // for TEXT style, keeps the enabled or disabled tone set here unless it is null or a
        // UIResource.
        if (c instanceof SettingRow) {
            ((SettingRow) c).theme = t;
            ((SettingRow) c).refreshColors();
        }
        // Must come before the native-control return below, because JSlider counts as native and
        // would otherwise be skipped.
        if (c instanceof JSlider) {
            // Transparent sliders in themed panels show the panel background
            ((JSlider) c).setOpaque(false);
        }
        // Native controls keep their own Look-and-Feel styling and are not
        // descended into.
        if (isNativeControl(c)) {
            return;
        }
        // Plain panels become transparent; bordered SettingsPanels and rows
        // keep their own opacity.
        if (c instanceof JPanel && !(c instanceof SettingsPanel && ((SettingsPanel) c).bordered)
                && !(c instanceof SettingRow)) {
            ((JPanel) c).setOpaque(false);
        }
        // Children are styled after their container, so nested panels already have their fields
        // filled when their own children are reached.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                applyTheme(child, t, fl, f);
            }
        }
    }

    /** `true` for components that keep native Look-and-Feel styling. */
    private static boolean isNativeControl(Component c) {
        // applyTheme stops at these and maxContentWidth does not descend into them; a scroll
        // pane's view is therefore reached only through the special case in maxContentWidth.
        return c instanceof AbstractButton || c instanceof JComboBox
                || c instanceof JSpinner || c instanceof JScrollPane
                || c instanceof JViewport || c instanceof JTextComponent
                || c instanceof JList || c instanceof JTable || c instanceof JTabbedPane
                || c instanceof JSlider;
    }

    static boolean isStandardControl(Component component) {
        // Controls that VerticalLayout gives their preferred width, capped at the column, instead
        // of the full column; fold buttons and text areas are left out so they span the column, as
        // do lists, tables and scroll panes.
        return component instanceof AbstractButton && !(component instanceof FoldButton)
                || component instanceof JComboBox
                || component instanceof JSpinner
                || component instanceof JSlider
                || component instanceof JTextComponent && !(component instanceof JTextArea);
    }

    // ---- Scrollable: used inside a scroll pane, the view tracks the
    //      viewport width, so wrapped text reflows instead of clipping. ----

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The viewport asks for the full preferred size; the width is overridden anyway while the
        // view tracks the viewport width.
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A fixed 16 pixels for either orientation and direction, matching the scroll pane unit
        // increment set in wrapInScrollPane.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A fixed 100-pixel page step, whatever the visible area.
        return 100;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The viewport sets the panel width, so VerticalLayout lays out at that width and the text
        // reflows.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Height stays at the preferred height, so tall content scrolls vertically rather than
        // being squeezed.
        return false;
    }

    // ---- Layout ----

    /**
     * Height of a child laid out at the given width. Wrapped labels, rows and
     * nested panels are measured by re-wrapping at that width.
     */
    static int preferredHeightForWidth(Component component, int width) {
        // Wrapped labels and rows compute their height for the width without being resized.
        if (component instanceof WrappedLabel) {
            return ((WrappedLabel) component).preferredHeightForWidth(width);
        }
        if (component instanceof SettingRow) {
            return ((SettingRow) component).preferredHeightForWidth(width);
        }
        if (component instanceof SettingsPanel) {
            SettingsPanel child = (SettingsPanel) component;
            Insets insets = child.getInsets();
            // A nested panel is measured with its own insets removed from the width, at least 1,
            // and with place false, so none of its children move.
            return ((VerticalLayout) child.getLayout())
                    .layoutHeight(child, Math.max(1, width - insets.left - insets.right), false);
        }
        // Other components are resized to the width first, so those whose preferred size reads
        // their current width answer for it; a WrapLayout group of width 0 reports one line, but
        // after setSize to 300 it reports its wrapped height. The height is kept, at least 1.
        if (component.getWidth() != width) {
            component.setSize(width, Math.max(1, component.getHeight()));
        }
        return component.getPreferredSize().height;
    }

    /**
     * Inner class that reads bordered, hasFixedWidth, fixedWidth and font from the panel that
     * created it. Children are stacked left-aligned at the left inset with INDENT_SMALL between
     * visible rows.
     */
    final class VerticalLayout implements LayoutManager {

        /**
         * No constraints are kept; each pass reads the target's current children.
         */
        public void addLayoutComponent(String name, Component comp) { }

        public void removeLayoutComponent(Component comp) { }

        /** Bordered panels without a fixed width use at most their content width; others take the available width. */
        int computeWidth(Container target) {
            // Example for a bordered panel without fixed width and content width 560: available
            // 900 gives 560, available 400 gives 400, and an unsized panel with width 0 gives 560.
            Insets insets = target.getInsets();
            int availableWidth = target.getWidth() - insets.left - insets.right;
            int contentWidth = computeContentWidth(target);
            if (bordered && !hasFixedWidth) {
                return availableWidth > 0 ? Math.min(availableWidth, contentWidth) : contentWidth;
            }
            // Plain panels and fixed-width panels fill whatever width they are given, and use the
            // content width only before they have one.
            return availableWidth > 0 ? availableWidth : contentWidth;
        }

        /** Fixed width if set, else the readable label width. */
        int computeContentWidth(Container target) {
            // Zero or a negative fixed width falls back to the readable label width.
            return fixedWidth > 0
                    ? fixedWidth
                    : labelWidth(target, font);
        }

        public Dimension preferredLayoutSize(Container target) {
            Insets insets = target.getInsets();
            int width = computeWidth(target);
            // The height is measured at the same width the next layout pass will use, so the
            // reported height matches what layoutContainer produces.
            int height = layoutHeight(target, width, false);
            // A bordered panel reports its content width regardless of its current size, so its
            // preferred width does not grow or shrink with earlier layouts; a plain panel reports
            // the width it computed.
            int preferredWidth = bordered ? computeContentWidth(target) : width;
            return new Dimension(preferredWidth + insets.left + insets.right, height);
        }

        public Dimension minimumLayoutSize(Container target) {
            Insets insets = target.getInsets();
            // The minimum width is the content width capped at 300 plus insets, and the height is
            // 1, so the minimum never limits height.
            return new Dimension(Math.min(computeContentWidth(target), 300)
                    + insets.left + insets.right, 1);
        }

        public void layoutContainer(Container target) {
            // Layout places every visible child using the same walk that computes the height.
            int width = computeWidth(target);
            layoutHeight(target, width, true);
        }

        /** Returns the total wrapped height for a column width, optionally placing children. */
        int layoutHeight(Container target, int columnWidth, boolean place) {
            // Example: visible rows of heights 20, 30 and 20 with top inset 10 and bottom inset 12
            // give 10 + 20 + 4 + 30 + 4 + 20 + 12 = 100.
            Insets insets = target.getInsets();
            int y = insets.top;
            boolean firstRow = true;
            for (Component comp : target.getComponents()) {
                // Hidden children take no space and add no gap, so a closed fold leaves nothing
                // behind.
                if (!comp.isVisible()) {
                    continue;
                }
                // Fillers span the column at their preferred height with no gap on either side;
                // the row after a filler also gets no gap.
                if (comp instanceof Box.Filler) {
                    int height = comp.getPreferredSize().height;
                    if (place) {
                        comp.setBounds(insets.left, y, columnWidth, height);
                    }
                    y += height;
                    firstRow = true;
                } else {
                    if (!firstRow) {
                        y += INDENT_SMALL;
                    }
                    firstRow = false;
                    // Example: with a 200-pixel column, a combo box preferring 260 pixels gets 200
                    // and one preferring 90 keeps 90; a row or label gets 200.
                    int width = isStandardControl(comp)
                            ? Math.min(comp.getPreferredSize().width, columnWidth) : columnWidth;
                    int height = preferredHeightForWidth(comp, width);
                    if (place) {
                        comp.setBounds(insets.left, y, width, height);
                    }
                    y += height;
                }
            }
            return y + insets.bottom;
        }

    }

    /**
     * Multi-line label that re-wraps its text through HTML at the width it is
     * measured at, with an optional muted suffix.
     */
    public static class WrappedLabel extends JLabel {

        /**
         * The style picks the color in applyTheme; HEADING is also drawn bold.
         */
        public enum Style { TEXT, MUTED, WARN, HEADING }

        /**
         * Fixed at construction; applyTheme and SettingsPanel.applyTheme branch on it.
         */
        final Style style;
        /**
         * Plain source text, without HTML and without the suffix; JLabel's own text holds the
         * wrapped HTML built from it.
         */
        private String text;
        /**
         * Width of the last wrap; -1 forces a re-wrap and is reset whenever the text, suffix or
         * theme changes.
         */
        private int cachedWrapWidth = -1;
        /**
         * A different font also forces a re-wrap, because line breaks depend on its metrics.
         */
        private Font cachedFont;
        /**
         * True while wrapToWidth writes HTML through setText, so the override passes it straight
         * to JLabel instead of treating it as new source text.
         */
        private boolean updatingText;
        /**
         * Shown after the text in suffixColor but never stored in text, so getPlainText and row
         * matching ignore it.
         */
        private String suffix;
        /**
         * Default muted color until applyTheme supplies the theme's.
         */
        private Color suffixColor = ThemeColors.DEFAULT.mutedText;

        /**
         * The style field is set before setText so the override runs on a fully typed label; a
         * heading starts bold from the look-and-feel font, and applyTheme later swaps in the bold
         * form of the inherited font when one is given.
         */
        public WrappedLabel(String text, Style style) {
            this.style = style;
            setText(text);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            if (style == Style.HEADING) {
                setFont(getFont().deriveFont(Font.BOLD));
            }
        }

        /** Plain source text, for appliers matching against live rows. */
        public String getPlainText() {
            return text == null ? "" : text;
        }

        /** Stores the plain source text; HTML input is stripped. */
        @Override
        public void setText(String text) {
            // Text written by wrapToWidth skips the processing below and goes straight to JLabel.
            if (updatingText) {
                super.setText(text);
                return;
            }
            // HTML input, detected by an exact "<html>" prefix, is reduced to plain text; if it
            // ends with the suffix as rendered (a space, then the suffix with non-breaking
            // spaces), that tail is cut, so the text read back from getText can be set again
            // without doubling the suffix.
            if (text != null && text.startsWith("<html>")) {
                text = stripHtml(text);
                String coloredSuffix = suffix == null ? null : " " + suffix.replace(' ', '\u00a0');
                if (coloredSuffix != null && text.endsWith(coloredSuffix)) {
                    text = text.substring(0, text.length() - coloredSuffix.length());
                }
            }
            String previous = this.text;
            this.text = text == null ? "" : text;
            // Invalidates the wrap cache so the next measurement builds HTML for the new text.
            cachedWrapWidth = -1;
            // JLabel first receives the plain text; the HTML line breaks arrive at the next
            // measurement.
            super.setText(this.text);
            // Keep screen-reader identity in sync with visible text. Explicitly
            // supplied accessibility names remain authoritative.
            String accessibleName = getAccessibleContext().getAccessibleName();
            // The accessible name is replaced only when it is unset, still equals the old text or
            // the old text plus suffix, or this is the first setText; for example, a name of
            // "Volume dB" with suffix "dB" becomes "Level dB" when the text changes from "Volume"
            // to "Level".
            String previousName = suffix == null || previous == null ? previous : previous + " " + suffix;
            if (accessibleName == null || accessibleName.equals(previous)
                    || accessibleName.equals(previousName) || previous == null) {
                getAccessibleContext().setAccessibleName(suffix == null
                        ? this.text : this.text + " " + suffix);
            }
            revalidate();
            repaint();
        }

        public void setPlainText(String text) {
            // Same path as setText, so HTML input is still stripped.
            setText(text);
        }

        /** Theme-derived tone: muted/warn follow the theme colors. */
        void applyTheme(ThemeColors t) {
            // The suffix color and cache are reset so the next wrap regenerates the font tag in
            // the theme's muted color.
            suffixColor = t.mutedText;
            cachedWrapWidth = -1;
            Color current = getForeground();
            boolean unset = current == null || current instanceof UIResource;
            // Muted and warning labels are always recolored; TEXT keeps an explicit foreground,
            // and headings are always recolored.
            if (style == Style.MUTED) {
                setForeground(t.mutedText);
            } else if (style == Style.WARN) {
                setForeground(t.accent);
            } else {
                // Keep an explicitly set color; headings always take the theme
                if (unset || style == Style.HEADING) {
                    setForeground(t.foreground);
                }
            }
        }

        public int preferredHeightForWidth(int width) {
            // Wrapping first means JLabel's preferred height reflects the number of HTML lines for
            // this width.
            wrapToWidth(width);
            return getPreferredSize().height;
        }

        /**
         * Rebuilds the label's HTML for a width, skipping the work when neither the width nor the
         * font has changed since the last call.
         */
        void wrapToWidth(int availableWidth) {
            Font font = getFont();
            // Re-wrap only when the width or the font changed.
            if (availableWidth == cachedWrapWidth
                    && font != null && font.equals(cachedFont)) {
                return;
            }
            cachedWrapWidth = availableWidth;
            cachedFont = font;
            if (font == null) {
                return;
            }
            Insets insets = getInsets();
            // Never wrap narrower than 40 pixels
            int wrapWidth = Math.max(40, availableWidth - insets.left - insets.right);
            FontMetrics metrics = getFontMetrics(font);
            // Spaces in the suffix become non-breaking so wrapLines, which splits only on plain
            // spaces, keeps the suffix as one unbroken word at the end of the last line.
            String coloredSuffix = suffix == null ? "" : suffix.replace(' ', '\u00a0');
            String layoutText = suffix == null ? getPlainText()
                    : getPlainText() + " " + coloredSuffix;
            List<String> lines = wrapLines(layoutText, metrics, wrapWidth);
            String wrappedHtml;
            // A single line with no suffix stays plain text; any suffix forces HTML because it
            // needs the font color tag.
            if (lines.size() <= 1 && suffix == null) {
                wrappedHtml = getPlainText();
            } else {
                StringBuilder html = new StringBuilder("<html>");
                for (int i = 0; i < lines.size(); i++) {
                    if (i > 0) {
                        html.append("<br>");
                    }
                    String line = lines.get(i);
                    // Only the last line can end with the suffix, and only that part is wrapped in
                    // the color tag; the rest is escaped as ordinary text.
                    if (suffix != null && i == lines.size() - 1 && line.endsWith(coloredSuffix)) {
                        html.append(escapeHtml(line.substring(0,
                                line.length() - coloredSuffix.length())));
                        html.append("<font color='").append(toHex(suffixColor)).append("'>")
                                .append(escapeHtml(coloredSuffix)).append("</font>");
                    } else {
                        html.append(escapeHtml(line));
                    }
                }
                wrappedHtml = html.append("</html>").toString();
            }
            // An identical string is not set again, so repeated measurement at the same layout
            // does not trigger another JLabel text update.
            if (wrappedHtml.equals(getText())) {
                return;
            }
            // The flag is cleared in finally so a failing setText cannot leave the override
            // bypassed.
            updatingText = true;
            try {
                super.setText(wrappedHtml);
            } finally {
                updatingText = false;
            }
        }

        /** Greedy word wrapping; every newline starts a new line. */
        static List<String> wrapLines(String text, FontMetrics metrics, int maxWidth) {
            // Newlines always start a new line, and a trailing newline yields an empty last line
            // because of the -1 split limit. Runs of spaces collapse, tabs are not break points,
            // and a word wider than maxWidth sits alone on its line unbroken. Example with
            // maxWidth 100, a 5-pixel space and words "alpha" 40, "beta" 35, "gamma" 45: "alpha
            // beta" is 80 and fits, adding "gamma" makes 130, so "gamma" starts line two.
            List<String> lines = new ArrayList<>();
            for (String paragraph : text.split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : paragraph.split(" ")) {
                    if (word.isEmpty()) {
                        continue;
                    }
                    String candidate = line.length() == 0 ? word : line + " " + word;
                    if (line.length() > 0
                            && metrics.stringWidth(candidate) > maxWidth) {
                        lines.add(line.toString());
                        line = new StringBuilder(word);
                    } else {
                        line = new StringBuilder(candidate);
                    }
                }
                lines.add(line.toString());
            }
            return lines;
        }

        /** Append a muted suffix without changing the plain source text. */
        public void setSuffix(String suffix) {
            // The accessible name is overwritten here unconditionally; setText afterwards keeps it
            // in step as long as it still matches.
            this.suffix = suffix;
            getAccessibleContext().setAccessibleName(suffix == null
                    ? getPlainText() : getPlainText() + " " + suffix);
            cachedWrapWidth = -1;
            revalidate();
            repaint();
        }

        /**
         * Alpha is dropped; for example Color(128, 160, 255) becomes "#80a0ff".
         */
        private static String toHex(Color color) {
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }

        /**
         * The ampersand is replaced first so the entities produced by the two later replacements
         * are not escaped a second time.
         */
        private static String escapeHtml(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        static String stripHtml(String s) {
            // <br> becomes a space so wrapped lines re-join. &amp; is decoded last, so "&amp;lt;"
            // yields "&lt;", not "<".
            return s.replace("<br>", " ").replaceAll("<[^>]*>", "")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        /** Stretches horizontally and keeps its preferred height. */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }


    /** Section heading with a separator line above it unless it is the first visible row. */
    static final class HeaderLabel extends WrappedLabel {

        /**
         * The 14-pixel top border leaves room for the separator line drawn at half that height; 6
         * pixels sit below the text.
         */
        HeaderLabel(String text) {
            super(text, Style.HEADING);
            setBorder(BorderFactory.createEmptyBorder(
                    HEADER_TOP_GAP, 0, 6, 0));
        }

        /**
         * Whether this is the first visible child of its panel, ignoring fillers.
         */
        private boolean isFirstVisible() {
            // A label without a parent counts as first, so it draws no separator.
            Container parent = getParent();
            if (parent == null) {
                return true;
            }
            for (Component c : parent.getComponents()) {
                // Hidden rows and fillers are passed over, so a heading whose predecessors are all
                // hidden draws no line.
                if (c.isVisible() && !(c instanceof Box.Filler)) {
                    return c == this;
                }
            }
            return true;
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (!isFirstVisible()) {
                Container parent = getParent();
                // The line uses the parent panel's theme border color, or the default colors when
                // the parent is not a SettingsPanel; it is drawn before the text so the text
                // paints over it.
                g.setColor((parent instanceof SettingsPanel
                        ? ((SettingsPanel) parent).getTheme() : ThemeColors.DEFAULT).border);
                g.fillRect(0, HEADER_TOP_GAP / 2, getWidth(), 1);
            }
            super.paintComponent(g);
        }
    }

    /**
     * A label-and-control row: the control keeps its preferred width at the
     * right edge and the label wraps into the space that remains, or sits
     * above the control when less than {@link #FIELD_MIN_WIDTH} would remain.
     * Checkbox rows share tooltip, hover and enabled behavior between the
     * checkbox and its wrapped label.
     */
    public static final class SettingRow extends JPanel {

        /**
         * The label is fixed; the control may be replaced by createCheckBoxRowWithControls, so
         * RowLayout and the other methods read the field each time.
         */
        final WrappedLabel label;
        JComponent control;
        /**
         * Chooses between the full checkbox binding and a plain enabled listener in the
         * constructor.
         */
        final boolean hasCheckBox;
        /**
         * Set by SettingsPanel.applyTheme; while null, the default colors are used.
         */
        ThemeColors theme;
        /**
         * Only true while the pointer is over the row and the control is enabled.
         */
        private boolean hovered;

        /**
         * The panel starts with no layout; RowLayout is installed after both children are added,
         * and it reads this row's label and control fields rather than its target.
         */
        SettingRow(WrappedLabel label, JComponent control, boolean hasCheckBox) {
            super(null);
            this.label = label;
            this.control = control;
            this.hasCheckBox = hasCheckBox;
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            putClientProperty(ROW_TEXT_KEY, label.getPlainText());
            label.setLabelFor(control);
            // An accessible name already set on the control is kept; otherwise the label's plain
            // text is used.
            if (control.getAccessibleContext().getAccessibleName() == null) {
                control.getAccessibleContext().setAccessibleName(label.getPlainText());
            }
            // When the control has a tooltip source and the label has none, the label shows the
            // control's tooltip.
            if (FontSafe.getTooltipSource(control) != null && FontSafe.getTooltipSource(label) == null) {
                label.setToolTipText(FontSafe.getTooltipSource(control));
            }
            add(label);
            add(control);
            setLayout(new RowLayout());
            // Checkbox rows get hover, tooltip, text and visibility binding; other rows only
            // recolor their label when the control's enabled state changes.
            if (hasCheckBox) {
                bindCheckBox((JCheckBox) control);
            } else {
                control.addPropertyChangeListener("enabled", event -> refreshColors());
            }
            refreshColors();
        }

        public JLabel getLabel() {
            return label;
        }

        /** Set the muted suffix shown after the row label. */
        public SettingRow setLabelText(String text) {
            // Only the label's muted suffix is set; the plain label text and ROW_TEXT_KEY stay
            // unchanged.
            label.setSuffix(text);
            return this;
        }

        public JComponent getControl() {
            return control;
        }

        /**
         * Looks one level into the control, which finds the checkbox inside a group built by
         * createCheckBoxRowWithControls; null when there is none.
         */
        public JCheckBox getCheckBox() {
            if (control instanceof JCheckBox) {
                return (JCheckBox) control;
            }
            for (Component c : control.getComponents()) {
                if (c instanceof JCheckBox) {
                    return (JCheckBox) c;
                }
            }
            return null;
        }

        private void bindCheckBox(JCheckBox box) {
            box.addPropertyChangeListener("enabled", event -> refreshColors());
            // Tooltip changes on the box are copied to the label and to the box's accessible
            // description.
            box.addPropertyChangeListener("ToolTipText", event -> {
                label.setToolTipText(FontSafe.getTooltipSource(box));
                box.getAccessibleContext().setAccessibleDescription(FontSafe.getTooltipSource(box));
            });
            // Text set on the box later is moved into the label and ROW_TEXT_KEY and the box is
            // emptied again; that clearing fires this listener with empty text, which the check
            // ignores.
            box.addPropertyChangeListener("text", event -> {
                String text = box.getText();
                if (text != null && !text.isEmpty()) {
                    label.setPlainText(text);
                    putClientProperty(ROW_TEXT_KEY, text);
                    box.getAccessibleContext().setAccessibleName(text);
                    box.setText("");
                }
            });
            // The row is shown and hidden together with its checkbox, starting from the box's
            // current visibility.
            box.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    setVisible(true);
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    setVisible(false);
                }
            });
            setVisible(box.isVisible());

            // One adapter is shared by the row, the label and the box, so moving the pointer from
            // the row onto a child fires exit on one and enter on the other and the highlight
            // stays on.
            MouseAdapter hover = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setHovered(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setHovered(false);
                }
            };
            addMouseListener(hover);
            label.addMouseListener(hover);
            box.addMouseListener(hover);
        }

        private void setHovered(boolean hovered) {
            // A disabled control never shows hover, and a repaint happens only when the state
            // changes.
            boolean next = hovered && isControlEnabled();
            if (next == this.hovered) {
                return;
            }
            this.hovered = next;
            repaint();
        }

        boolean isControlEnabled() {
            JCheckBox box = getCheckBox();
            // With extra controls this follows the checkbox alone, not the other controls in the
            // group.
            return box == null ? control.isEnabled() : box.isEnabled();
        }

        public boolean isHovered() {
            return hovered;
        }

        /**
         * Disabled controls dim the label to the subtle text color and drop any hover highlight.
         */
        void refreshColors() {
            ThemeColors t = theme == null ? ThemeColors.DEFAULT : theme;
            label.setForeground(isControlEnabled() ? t.foreground : t.subtleText);
            if (!isControlEnabled()) {
                hovered = false;
            }
            repaint();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The state is forwarded to the checkbox when one is found, otherwise to the control;
            // in a group built with extra controls only the checkbox changes, and the other
            // controls keep their own state.
            super.setEnabled(enabled);
            JCheckBox box = getCheckBox();
            if (box != null) {
                box.setEnabled(enabled);
            } else {
                control.setEnabled(enabled);
            }
            refreshColors();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The hover fill is painted before the children; the row is not opaque, so super does
            // not paint over it.
            if (hovered) {
                Color paint = theme == null ? ThemeColors.DEFAULT.surface : theme.surface;
                g.setColor(paint);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            super.paintComponent(g);
        }

        int preferredHeightForWidth(int width) {
            // Runs the row layout without moving children to obtain the height for the width.
            return ((RowLayout) getLayout()).layoutRow(this, width, false);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        final class RowLayout implements LayoutManager {

            public void addLayoutComponent(String name, Component comp) { }

            public void removeLayoutComponent(Component comp) { }

            /**
             * Once sized, the current width is used; before that the label, PADDING and the
             * control are laid side by side on one line.
             */
            public Dimension preferredLayoutSize(Container target) {
                int width = target.getWidth() > 0 ? target.getWidth()
                        : label.getPreferredSize().width + PADDING + control.getPreferredSize().width;
                return new Dimension(width, layoutRow(SettingRow.this, width, false));
            }

            public Dimension minimumLayoutSize(Container target) {
                // The minimum is the control's preferred size alone, since the label can move
                // above the control.
                return control.getPreferredSize();
            }

            public void layoutContainer(Container target) {
                layoutRow(SettingRow.this, target.getWidth(), true);
            }

            /**
             * Example: width 400 with a 150-pixel control leaves 400 − 150 − 12 = 238, at least
             * FIELD_MIN_WIDTH, so the label wraps at 238 beside the control and both are centered
             * vertically in the taller of their heights.
             */
            int layoutRow(SettingRow row, int width, boolean place) {
                Dimension controlSize = control.getPreferredSize();
                // The control keeps its preferred width but never more than the row, and is always
                // aligned to the right edge.
                int fieldWidth = Math.min(controlSize.width, width);
                int remaining = width - fieldWidth - PADDING;

                // Put the label above the control when too little room is left
                // beside it for the label.
                if (remaining < FIELD_MIN_WIDTH
                        && remaining < label.getPreferredSize().width) {
                    // Stacked case, e.g. width 250 with a 150-pixel control leaves 88: a label
                    // preferring more than 88 pixels at its current wrap spans the full width, and
                    // the control sits 2 pixels below it, right-aligned.
                    int labelHeight = label.preferredHeightForWidth(width);
                    if (place) {
                        label.setBounds(0, 0, width, labelHeight);
                        control.setBounds(width - fieldWidth, labelHeight + 2,
                                fieldWidth, controlSize.height);
                    }
                    return labelHeight + 2 + controlSize.height;
                }

                int labelHeight = label.preferredHeightForWidth(remaining);
                int height = Math.max(labelHeight, controlSize.height);
                if (place) {
                    label.setBounds(0, (height - labelHeight) / 2,
                            remaining, labelHeight);
                    control.setBounds(width - fieldWidth,
                            (height - controlSize.height) / 2,
                            fieldWidth, controlSize.height);
                }
                return height;
            }
        }

    }

    /**
     * Collapsible section header: a {@link JButton} that shows or hides its
     * content panel, by mouse or with Enter.
     */
    static final class FoldButton extends JButton {

        /**
         * Section id passed to the listener and stored as FOLD_ID_KEY.
         */
        final String foldId;
        final String title;
        /**
         * Content panel whose visibility this button controls; it is the component added right
         * after the button by addFold.
         */
        final SettingsPanel panel;
        private final FoldListener listener;
        /**
         * True means the content panel is visible and the accessible name ends in ", open".
         */
        private boolean folded;

        /**
         * The fields are assigned before any setFont call below, because the setFont override
         * needs the title; setFont may also run earlier during JButton construction, when the
         * null-title check skips updateText.
         */
        FoldButton(String foldId, String title, SettingsPanel panel, boolean folded, FoldListener listener) {
            this.foldId = foldId;
            this.title = title;
            this.panel = panel;
            this.listener = listener;
            this.folded = folded;
            putClientProperty(FOLD_ID_KEY, foldId);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(true);
            setOpaque(false);
            setMargin(new Insets(10, 0, INDENT_SMALL, 0));
            setHorizontalAlignment(SwingConstants.LEFT);
            setFont(getFont().deriveFont(Font.BOLD));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Mouse clicks and the focused Enter key both go through toggle.
            addActionListener(e -> toggle());
            getInputMap(JComponent.WHEN_FOCUSED).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pipper.fold");
            getActionMap().put("pipper.fold", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    toggle();
                }
            });
            // The content's visibility is set from the starting state before the first text is
            // built.
            panel.setVisible(folded);
            updateText();
        }

        boolean isFolded() {
            return folded;
        }

        /**
         * Flips the state, shows or hides the content, reports it to the button's listener or the
         * parent panel's, and rebuilds the text.
         */
        void toggle() {
            folded = !folded;
            panel.setVisible(folded);
            FoldListener fl = listener != null ? listener : findListener();
            if (fl != null) {
                fl.setFolded(foldId, folded);
            }
            updateText();
            // Revalidate from the nearest bordered panel so the whole tree re-lays out.
            Container h = getParent();
            // Revalidation starts at the nearest bordered panel, or the parent when there is none,
            // because the height of each plain nested panel feeds into that panel's layout.
            while (h != null && !(h instanceof SettingsPanel && ((SettingsPanel) h).bordered)) {
                h = h.getParent();
            }
            Container hierarchy = h == null ? getParent() : h;
            if (hierarchy instanceof JComponent) {
                ((JComponent) hierarchy).revalidate();
                hierarchy.repaint();
            }
            // When the content is opened, scrolling waits until the pending layout has run so the
            // button's bounds are current.
            if (folded) {
                // Bring the opened section's header into view.
                SwingUtilities.invokeLater(() -> {
                    if (isShowing()) {
                        scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
                    }
                });
            }
        }

        /** The fold listener of the containing panel. */
        private FoldListener findListener() {
            // Only the direct parent is asked, at toggle time, so a listener the panel inherited
            // through applyTheme after the button was created is still found.
            Container p = getParent();
            return p instanceof SettingsPanel ? ((SettingsPanel) p).foldListener : null;
        }

        /**
         * The text comes from FontSafe.disclosureLabel with this button, the state and the title;
         * the accessible name adds ", open" or ", closed".
         */
        void updateText() {
            setText(FontSafe.disclosureLabel(this, folded, title));
            getAccessibleContext().setAccessibleName(title + (folded ? ", open" : ", closed"));
        }

        @Override
        public void setFont(Font font) {
            // Any font change, including the bold font set by applyTheme, rebuilds the text once
            // the title is known.
            super.setFont(font);
            if (title != null) {
                updateText();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Container p = getParent();
            // The line is skipped only for the parent's first component, hidden or not, and drawn
            // 2 pixels from the top in the parent theme's border color.
            if (p != null && p.getComponentCount() > 0 && p.getComponent(0) != this) {
                g.setColor((p instanceof SettingsPanel
                        ? ((SettingsPanel) p).getTheme() : ThemeColors.DEFAULT).border);
                g.fillRect(0, INDENT_SMALL / 2, getWidth(), 1);
            }
            super.paintComponent(g);
        }
    }

    /**
     * Flow layout for groups of checkboxes/buttons: items flow left to right
     * and wrap at the container width.
     *
     * The preferred height is computed against the current width, or as a
     * single line when the container has no width yet.
     */
    static final class WrapLayout implements LayoutManager {

        /**
         * The same 6-pixel gap separates items on a line and lines from each other.
         */
        static final int GAP = 6;

        public void addLayoutComponent(String name, Component comp) { }

        public void removeLayoutComponent(Component comp) { }

        /**
         * The width is all visible items on one line; the height is measured at the current width,
         * or as one line while the container has no width.
         */
        public Dimension preferredLayoutSize(Container target) {
            return new Dimension(preferredWidth(target),
                    layoutWrapped(target, target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE, false));
        }

        public Dimension minimumLayoutSize(Container target) {
            // The minimum equals the preferred size, so the group is never given less than its
            // current wrapping.
            return preferredLayoutSize(target);
        }

        public void layoutContainer(Container target) {
            layoutWrapped(target, target.getWidth(), true);
        }

        private static int preferredWidth(Container target) {
            // Example: visible items of 80, 90 and 70 pixels give 80 + 6 + 90 + 6 + 70 = 252.
            int each = 0;
            for (Component comp : target.getComponents()) {
                if (comp.isVisible()) {
                    each += (each > 0 ? GAP : 0) + comp.getPreferredSize().width;
                }
            }
            return each;
        }

        /** Returns total wrapped height for the supplied width. */
        private static int layoutWrapped(Container target, int targetWidth, boolean place) {
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (Component comp : target.getComponents()) {
                if (!comp.isVisible()) {
                    continue;
                }
                Dimension size = comp.getPreferredSize();
                // The first item on a line is placed even when it is wider than the container, so
                // a wide item never produces an empty line.
                if (x > 0 && x + size.width > targetWidth) {
                    x = 0;
                    y += rowHeight + GAP;
                    rowHeight = 0;
                }
                if (place) {
                    comp.setBounds(x, y, size.width, size.height);
                }
                x += size.width + GAP;
                rowHeight = Math.max(rowHeight, size.height);
            }
            return y + rowHeight;
        }

    }

}
