package com.calnera.bookmap.pipper.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * Keeps Swing UI text displayable in the current font: code points the font cannot show are
 * replaced by ASCII substitutes, and labels, buttons, tabs, tooltips, renderers and window titles
 * are kept in sync as they change.
 */
public final class FontSafe {

    /**
     * Marks a JComponent whose listeners and renderer wrappers are installed. Repeated applyTo
     * calls or re-added children never stack duplicates.
     */
    private static final String installedKey = FontSafe.class.getName() + ".installed";
    /**
     * Holds the text as the application last set it. Re-fixing always starts from this value, so a
     * substitute made for one font is undone when a font that has the glyph is set.
     */
    private static final String sourceKey = FontSafe.class.getName() + ".source";
    /**
     * The application-authored tooltip, kept apart from the substituted tip actually shown.
     */
    private static final String tooltipSourceKey = FontSafe.class.getName() + ".tooltipSource";

    /** Suppresses re-entrant fixing while this class itself changes text or titles. */
    private static final ThreadLocal<Boolean> inUpdate = ThreadLocal.withInitial(() -> false);

    private FontSafe() {}

    /**
     * Returns {@code text} when {@code font} can display all of it, otherwise {@code fallback}.
     *
     * @param font font the text is shown in
     * @param text preferred text
     * @param fallback substitute text; null is treated as an empty string
     * @return {@code text} when displayable, otherwise {@code fallback}
     */
    public static String displayableOr(Font font, String text, String fallback) {
        final String fb = fallback == null ? "" : fallback;
        if (text == null || font == null) return fb;
        // U+FFFD counts as undisplayable even when the font has a glyph for it. canDisplayUpTo
        // returns -1 only when every character can be shown.
        if (text.indexOf('\uFFFD') >= 0 || font.canDisplayUpTo(text) >= 0) return fb;
        return text;
    }

    /**
     * @return a copy of {@code text} in which code points {@code font} cannot display are replaced
     *  by ASCII substitutes; an empty string for null
     */
    public static String toDisplayable(Font font, String text) {
        // Null becomes "", and an empty string is returned as is.
        if (text == null || text.isEmpty()) return text == null ? "" : text;

        // Replace named HTML entities the font cannot show before checking displayability.
        final String t = replaceEntities(font, text);

        // Fast path. A null font always takes the per-code-point loop.
        if (font != null && t.indexOf('\uFFFD') < 0 && font.canDisplayUpTo(t) < 0) {
            return t;
        }
        final StringBuilder sb = new StringBuilder(t.length() + 16);
        // Walks by code point, so a supplementary character such as U+1F512 (two chars) is tested
        // and replaced as one unit.
        for (int i = 0; i < t.length(); ) {
            final int cp = t.codePointAt(i);
            i += Character.charCount(cp);
            // Line breaks and tabs always pass through, whatever the font.
            if (cp == '\n' || cp == '\r' || cp == '\t') { sb.appendCodePoint(cp); continue; }
            // Without a font, only printable ASCII 0x20..0x7E is kept.
            if (cp != '\uFFFD'
                    && (font == null ? cp >= 0x20 && cp <= 0x7E : font.canDisplay(cp))) {
                sb.appendCodePoint(cp);
                continue;
            }
            final String fb = asciiFallback(cp);
            sb.append(fb);
        }
        String r = sb.toString();

        // Without a font, or when substitutes are still not displayable, reduce to printable ASCII.
        if (font == null || font.canDisplayUpTo(r) >= 0) {
            final StringBuilder ascii = new StringBuilder(r.length());
            for (int i = 0; i < r.length(); ) {
                final int cp = r.codePointAt(i);
                i += Character.charCount(cp);
                if (cp == '\n' || cp == '\r' || cp == '\t') { ascii.appendCodePoint(cp); continue; }
                ascii.append(cp >= 0x20 && cp <= 0x7E ? (char) cp : '?');
            }
            r = ascii.toString();
        }
        // Each code point yields at least one character, so non-empty input gives non-empty
        // output. The "?" holds that rule.
        return r.isEmpty() && !t.isEmpty() ? "?" : r;
    }

    /**
     * Word-wraps each {@code <br>}-separated line of a plain {@code <html>} body so that no line is
     * wider than {@code wrapWidth} pixels (at least 40) in {@code fm}. Bodies with other markup are
     * returned unchanged.
     */
    public static String wrapHtmlLines(String html, FontMetrics fm, int wrapWidth) {
        if (html == null || fm == null) return html;
        final boolean isHtml = html.startsWith("<html>") && html.endsWith("</html>");
        if (!isHtml) return html;
        // 6 and 7 are the lengths of "<html>" and "</html>".
        final String body = html.substring(6, html.length() - 7);
        // Only <br> is understood; any other tag returns the body untouched. Entities such as &lt;
        // contain no '<' and are allowed.
        if (body.replace("<br>", "").indexOf('<') >= 0) return html; // other markup; leave as is
        final StringBuilder out = new StringBuilder("<html>");
        boolean first = true;
        // Limit -1 keeps trailing empty pieces, so "a<br>" still ends with a break.
        for (String line : body.split("<br>", -1)) {
            if (!first) out.append("<br>");
            first = false;
            // greedy word wrap
            String cur = "";
            // Runs of whitespace collapse to one space in the output.
            for (String w : line.split("\\s+")) {
                String trial = cur.isEmpty() ? w : cur + " " + w;
                // A word wider than the limit is never split; it gets a line of its own. The limit
                // has a floor: a wrapWidth of 0 or less wraps at 40 px.
                if (!cur.isEmpty() && fm.stringWidth(trial) > Math.max(40, wrapWidth)) {
                    out.append(cur).append("<br>");
                    cur = w;
                } else {
                    cur = trial;
                }
            }
            out.append(cur);
        }
        return out.append("</html>").toString();
    }

    /**
     * Label for an expand/collapse toggle: a triangle glyph (or {@code [-]}/{@code [+]} when the
     * button font lacks it) followed by the displayable label.
     */
    public static String disclosureLabel(AbstractButton button, boolean expanded, String label) {
        final Font f = button == null ? null : button.getFont();
        // The triangle points down when expanded and right when collapsed.
        final String glyph = displayableOr(f, expanded ? "\u25BC" : "\u25B6",
                expanded ? "[-]" : "[+]");
        return glyph + " " + toDisplayable(f, label == null ? "" : label);
    }

    /**
     * Fixes the text of a component and its descendants and installs listeners that keep it
     * displayable. Runs on the EDT; other threads are rescheduled there.
     */
    public static void applyTo(Component root) {
        if (root == null) return;

        // Swing components must be touched on the EDT. Off the EDT, the fix happens later, after
        // this method returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> applyTo(root));
            return;
        }

        fixTree(root);

        // Hover tips are attached here only when the root itself is a window.
        if (root instanceof Window) {
            HoverTips.attachToOwner((Window) root);
        }
    }

    private static void fixTree(Component c) {
        // The title sync goes first, so it records the raw title before fixTextOf substitutes it.
        if (c instanceof Window) installTitleSync((Window) c);

        // repair current text
        fixTextOf(c);

        if (c instanceof JComponent) {
            final JComponent jc = (JComponent) c;
            if (!Boolean.TRUE.equals(jc.getClientProperty(installedKey))) {
                jc.putClientProperty(installedKey, Boolean.TRUE);
                jc.addPropertyChangeListener(new ComponentPropertySync());
                if (jc instanceof Container) {
                    ((Container) jc).addContainerListener(new ContainerAdapter() {
                        // Children added later are fixed and instrumented as they are added.
                        @Override public void componentAdded(ContainerEvent e) { fixTree(e.getChild()); }
                    });
                }
                wrapRenderers(jc);
            }
        }

        if (c instanceof Container) {
            for (Component ch : ((Container) c).getComponents()) fixTree(ch);
        }
    }

    /** Replaces undisplayable text on a single component (no tree walk, no listener install). */
    private static void fixTextOf(Component c) {
        // Setting text fires property events that would re-enter here, so an update already in
        // progress is left alone. The flag is only true inside such a block, so resetting it to
        // false in finally restores the prior state.
        if (Boolean.TRUE.equals(inUpdate.get())) return;
        inUpdate.set(true);
        try {
            if (c instanceof JLabel) {
                final JLabel l = (JLabel) c;
                // Derived from the recorded source, not the current text. "a → b" shown as "a ->
                // b" in a font lacking the arrow becomes "a → b" again after a change to a font
                // that has it.
                l.setText(localizedText(l, l.getText()));
                fixTooltip(l);
            } else if (c instanceof AbstractButton) {
                final AbstractButton b = (AbstractButton) c;
                b.setText(localizedText(b, b.getText()));
                fixTooltip(b);
            } else if (c instanceof JTabbedPane) {
                final JTabbedPane tp = (JTabbedPane) c;
                for (int i = 0; i < tp.getTabCount(); i++) {
                    tp.setTitleAt(i, toDisplayable(tp.getFont(), tp.getTitleAt(i)));
                    final String tip = tp.getToolTipTextAt(i);
                    if (tip != null) tp.setToolTipTextAt(i, toDisplayable(tp.getFont(), tip));
                }
            }
            // Not part of the else-if chain, so titles are handled for any Frame or Dialog. A null
            // title becomes "" once the window has a font; until then the title is left as written.
            if (c instanceof Frame && c.getFont() != null)   ((Frame)   c).setTitle(toDisplayable(c.getFont(), ((Frame)   c).getTitle()));
            if (c instanceof Dialog && c.getFont() != null)  ((Dialog)  c).setTitle(toDisplayable(c.getFont(), ((Dialog)  c).getTitle()));
        } finally {
            inUpdate.set(false);
        }
    }

    private static String localizedText(JComponent c, String fallback) {
        final Object src = c.getClientProperty(sourceKey);
        final String source = src instanceof String ? (String) src : fallback;
        // The first value seen becomes the source, with null stored as "". After that, only "text"
        // property events replace it.
        if (src == null) c.putClientProperty(sourceKey, source != null ? source : "");
        return toDisplayable(c.getFont(), source);
    }

    /** The last tooltip text assigned to {@code c} by the application, or its current tooltip when none was recorded. */
    static String getTooltipSource(JComponent c) {
        final Object src = c.getClientProperty(tooltipSourceKey);
        // "ToolTipText" is the client property in which JComponent keeps its tooltip.
        return src instanceof String ? (String) src : (String) c.getClientProperty("ToolTipText");
    }

    /** Records an application-authored tooltip unless this class is updating text itself. */
    static void setTooltipSource(JComponent c, String tip) {
        // Writes made while this class updates text would otherwise record a substitute as the
        // source.
        if (!Boolean.TRUE.equals(inUpdate.get())) {
            c.putClientProperty(tooltipSourceKey, tip);
        }
    }

    private static void fixTooltip(JComponent c) {
        final Object src = c.getClientProperty(tooltipSourceKey);
        final String current = HoverTips.getTipText(c);
        final String source = src instanceof String ? (String) src : current;
        // The first tip seen becomes the source. A null source leaves the tip as it is.
        if (src == null && current != null) c.putClientProperty(tooltipSourceKey, current);
        if (source != null) HoverTips.setTipText(c, toDisplayable(c.getFont(), source));
    }

    private static void wrapRenderers(JComponent c) {
        if (c instanceof JComboBox) {
            final JComboBox<?> cb = (JComboBox<?>) c;
            final ListCellRenderer<?> r = cb.getRenderer();
            // The wrapper check keeps repeated calls, for example after a "renderer" event, from
            // wrapping a wrapper.
            if (r != null && !(r instanceof ComboRendererWrapper)) {
                cb.setRenderer(new ComboRendererWrapper(cb, (ListCellRenderer<Object>) r));
            }
            // The editor component of an editable combo is a separate tree and is walked on its
            // own.
            if (cb.isEditable() && cb.getEditor() != null) {
                fixTree(cb.getEditor().getEditorComponent());
            }
        } else if (c instanceof JList) {
            final JList<?> l = (JList<?>) c;
            final ListCellRenderer<?> r = l.getCellRenderer();
            if (r != null && !(r instanceof ListRendererWrapper)) {
                l.setCellRenderer(new ListRendererWrapper((ListCellRenderer<Object>) r));
            }
        } else if (c instanceof JTable) {
            final JTable t = (JTable) c;
            // Only the default renderer for Object.class is wrapped; column renderers and other
            // class defaults keep theirs.
            final javax.swing.table.TableCellRenderer r = t.getDefaultRenderer(Object.class);
            if (r != null && !(r instanceof TableRendererWrapper)) {
                t.setDefaultRenderer(Object.class, new TableRendererWrapper(r));
            }
        }
    }

    /** Replaces named HTML entities whose glyph {@code font} cannot display with ASCII equivalents. */
    private static String replaceEntities(Font font, String t) {
        String s = t;
        // An entity is replaced only when the font lacks the glyph it stands for; otherwise HTML
        // renders it.
        if (font == null || !font.canDisplay('\u2014')) s = s.replace("&mdash;", "-");
        if (font == null || !font.canDisplay('\u2013')) s = s.replace("&ndash;", "-");
        // The substitute stays escaped, so the HTML gains no raw '>'.
        if (font == null || !font.canDisplay('\u2192')) s = s.replace("&rarr;", "-&gt;");
        if (font == null || !font.canDisplay('\u00B7')) s = s.replace("&middot;", "|").replace("&bull;",  "|");
        if (font == null || !font.canDisplay('\u2026')) s = s.replace("&hellip;", "...");
        if (font == null || !font.canDisplay('\u00D7')) s = s.replace("&times;",  "x");
        if (font == null || !font.canDisplay('\u25B6')) s = s.replace("&#9654;", "-&gt;").replace("&#9664;", "&lt;-");
        if (font == null || !font.canDisplay('\u26A0')) s = s.replace("&#9888;", "[!]");
        if (font == null || !font.canDisplay('\u221E')) s = s.replace("&#8734;", "uncapped");
        return s;
    }

    /** Installs, once per window, a listener that keeps a {@link Frame}/{@link Dialog} title displayable. */
    public static void installTitleSync(Window w) {
        // One WindowTitleSync per window. windowClosed removes it, so a later walk installs a
        // fresh one.
        for (PropertyChangeListener pcl : w.getPropertyChangeListeners()) {
            if (pcl instanceof WindowTitleSync) return;
        }
        final WindowTitleSync sync = new WindowTitleSync(w);
        w.addPropertyChangeListener(sync);
        w.addWindowListener(sync);
        // Applies the current font at once instead of waiting for the first title or font event.
        sync.refresh();
    }

    // ------------------------------------------------------------------------
    // option panes whose dialog text is made displayable before it is shown (EDT only)
    // ------------------------------------------------------------------------

    /** Shows a message dialog with the default option set. */
    public static void showMessage(Component parent, Object message, String title, int messageType) {
        runDialog(parent, title, new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION));
    }

    /** Shows a question dialog with the given option type; returns the chosen option. */
    public static int showChoice(Component parent, Object message, String title, int optionType) {
        return showOption(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    public static int showOption(Component parent, Object message, String title, int optionType, int messageType) {
        final JOptionPane p = new JOptionPane(message, messageType, optionType);
        runDialog(parent, title, p);
        final Object v = p.getValue();
        // Anything but an Integer, such as null after the window is closed, maps to CLOSED_OPTION.
        return v instanceof Integer ? (Integer) v : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Shows a dialog with custom options; {@code configure} may adjust the pane before display.
     *
     * @return the index of the chosen option, or {@link JOptionPane#CLOSED_OPTION}
     */
    public static int showSelectOption(Component parent, Object message, String title,int messageType,
            Object[] options, Object defaultOption, Consumer<JOptionPane> configure) {
        final JOptionPane p = new JOptionPane(message, messageType,
                JOptionPane.DEFAULT_OPTION, null, options, defaultOption);
        if (configure != null) configure.accept(p);
        runDialog(parent, title, p);
        final Object v = p.getValue();
        for (int i = 0; options != null && i < options.length; i++) {
            // The value is matched by equals against the given options. Null options always yield
            // CLOSED_OPTION.
            if (options[i].equals(v)) return i;
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * @return the entered text, or null if cancelled
     */
    public static String showInputText(Component parent, Object message, String title, int messageType) {
        Object v = showInput(parent, message, title, messageType, null, null, null);
        return v instanceof String ? (String) v : null;
    }

    public static Object showInput(Component parent, Object message, String title, int messageType,
                                   Icon icon, Object[] selectionValues, Object initialSelection) {
        // No custom options are given, so the pane shows OK and Cancel.
        final JOptionPane p = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION, icon, null, null);
        p.setWantsInput(true);
        p.setSelectionValues(selectionValues);
        p.setInitialSelectionValue(initialSelection);
        runDialog(parent, title, p);
        final Object v = p.getValue();
        // Only OK returns input; Cancel or closing the window gives null.
        if (!(v instanceof Integer) || (Integer) v != JOptionPane.OK_OPTION) return null;
        final Object in = p.getInputValue();
        // UNINITIALIZED_VALUE means no input value was set.
        return in == JOptionPane.UNINITIALIZED_VALUE ? null : in;
    }

    /** Creates the pane's dialog, fixes its text, shows it modally and disposes it afterwards. */
    private static void runDialog(Component parent, String title, JOptionPane p) {
        // Callers read the pane's value right after this returns, so the dialog cannot be
        // rescheduled; the call fails instead.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Font-safe option panes are EDT-only");
        }
        final JDialog d = p.createDialog(parent, title == null ? "" : title);
        // Text and listeners are fixed before display, so the first paint already shows
        // substitutes.
        fixTree(d);
        HoverTips.attachToOwner(d);
        // Called before setVisible so the initial value has focus when the dialog opens.
        p.selectInitialValue();
        try {
            // createDialog returns a modal dialog, so this blocks until it closes. dispose runs
            // even if showing throws.
            d.setVisible(true);
        } finally {
            d.dispose();
        }
    }

    // ------------------------------------------------------------------------
    // support
    // ------------------------------------------------------------------------

    /** Tracks text, tooltip, font and renderer changes on a component and re-fixes it. */
    private static final class ComponentPropertySync implements PropertyChangeListener {
        @Override public void propertyChange(PropertyChangeEvent e) {
            final Object src = e.getSource();
            // A tooltip assigned by the application becomes the source, unless HoverTips reports
            // the component as internal.
            if (src instanceof JComponent && "ToolTipText".equals(e.getPropertyName())) {
                final JComponent component = (JComponent) src;
                if (HoverTips.isInternal(component)) return;
                component.putClientProperty(tooltipSourceKey, e.getNewValue());
                HoverTips.setTipValue(component, e.getNewValue());
            }
            // The tooltip handling above runs even during this class's own updates. Everything
            // below ignores events caused by its own setText, setTitle or tooltip writes.
            if (Boolean.TRUE.equals(inUpdate.get())) return; // ignore our own re-write
            if (!(src instanceof JComponent)) return;
            final JComponent c = (JComponent) src;

            if ("text".equals(e.getPropertyName()) && e.getNewValue() instanceof String) {
                c.putClientProperty(sourceKey, e.getNewValue());
            }

            if ("ToolTipText".equals(e.getPropertyName())) {
                // remember the tip exactly as the application assigned it
                final Object source = e.getNewValue();
                // A null or non-string tip clears the recorded source.
                c.putClientProperty(tooltipSourceKey, source instanceof String ? source : null);
            }

            // a replaced renderer or editor needs wrapping again
            if ("renderer".equals(e.getPropertyName()) || "editor".equals(e.getPropertyName())
                    || "editable".equals(e.getPropertyName())) {
                wrapRenderers(c);
            }
            // A font change re-derives text from the recorded source.
            if ("text".equals(e.getPropertyName()) || "font".equals(e.getPropertyName())
                    || "ToolTipText".equals(e.getPropertyName())) {
                fixTextOf(c);
            }
        }
    }

    /** Keeps a {@link Frame}/{@link Dialog} title displayable. */
    private static final class WindowTitleSync extends WindowAdapter implements PropertyChangeListener {
        private final Window w;
        /** latest raw title seen */
        private String title;

        WindowTitleSync(Window w) {
            this.w = w;
            this.title = readTitle(w);
        }

        @Override public void propertyChange(PropertyChangeEvent e) {
            if (Boolean.TRUE.equals(inUpdate.get())) return;
            if ("title".equals(e.getPropertyName()) && e.getNewValue() instanceof String) {
                // The raw title is kept so a font change re-derives from it, not from the
                // substituted title.
                title = (String) e.getNewValue();
            }
            if ("title".equals(e.getPropertyName()) || "font".equals(e.getPropertyName())) {
                refresh();
            }
        }

        void refresh() {
            // Marks the setTitle as this class's own, so the resulting "title" event is not taken
            // as a new raw title.
            inUpdate.set(true);
            try {
                writeTitle(w, w.getFont() == null ? title : toDisplayable(w.getFont(), title));
            } finally {
                inUpdate.set(false);
            }
        }

        /**
         * Fires after dispose, including for option-pane dialogs. With the listeners gone,
         * installTitleSync adds new ones on the next walk.
         */
        @Override public void windowClosed(WindowEvent e) {
            w.removePropertyChangeListener(this);
            w.removeWindowListener(this);
        }

        private static String readTitle(Window w) {
            if (w instanceof Frame)  return ((Frame) w).getTitle();
            if (w instanceof Dialog) return ((Dialog) w).getTitle();
            // Other windows have no title, and writeTitle ignores them too.
            return "";
        }
        private static void writeTitle(Window w, String t) {
            if (w instanceof Frame)  ((Frame) w).setTitle(t);
            else if (w instanceof Dialog) ((Dialog) w).setTitle(t);
        }
    }

    private static final class ListRendererWrapper implements ListCellRenderer {
        private final ListCellRenderer delegate;
        ListRendererWrapper(ListCellRenderer delegate) { this.delegate = delegate; }

        @Override public Component getListCellRendererComponent(JList list, Object value, int index,
                                                                boolean isSelected, boolean cellHasFocus) {
            final Component c = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Runs on every cell paint. The installed flag keeps listeners from being added again
            // when the delegate returns the same component.
            fixTree(c);
            return c;
        }
    }

    private static final class ComboRendererWrapper implements ListCellRenderer {
        private final JComboBox<?> combo;
        private final ListCellRenderer delegate;
        ComboRendererWrapper(JComboBox<?> combo, ListCellRenderer delegate) {
            this.combo = combo;
            this.delegate = delegate;
        }
        @Override public Component getListCellRendererComponent(JList list, Object value, int index,
                                                                boolean isSelected, boolean cellHasFocus) {
            final Component c = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // render cells in the combo box font
            c.setFont(combo.getFont());
            fixTree(c);
            return c;
        }
    }

    /** Table cell renderer wrapper.
     */
    private static final class TableRendererWrapper implements TableCellRenderer {
        private final TableCellRenderer delegate;
        TableRendererWrapper(TableCellRenderer delegate) { this.delegate = delegate; }
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                                 boolean hasFocus, int row, int column) {
            final Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            fixTree(c);
            return c;
        }
    }

    /** ASCII substitute for a code point the font cannot display. */
    private static String asciiFallback(int cp) {
        switch (cp) {
            case '\u2022': case '\u00B7':
                return "|";
            case '\u2010': case '\u2011': case '\u2012': case '\u2013': case '\u2014': case '\u2212':
                return "-";
            case '\u2018': case '\u2019':
                return "'";
            case '\u201C': case '\u201D':
                return "\"";
            case '\u2026':
                return "...";
            case '\u2192': case 0x25B6: case 0x25B7:
                return "->";
            case '\u2190': case 0x25C0: case 0x25C1:
                return "<-";
            case '\u2193': case 0x25BC: case 0x25BD:
                return "v";
            case '\u2191': case 0x25B2: case 0x25B3:
                return "^";
            case 0x26D4:
                return "[STOP]";
            case 0x26A0:
                return "[!]";
            case '\u2713': case '\u2705': case '\u2714':
                return "[OK]";
            case '\u2715': case '\u2716':
                return "x";
            case '\u00D7':
                return "x";
            case 0x270E: case 0x1F58A:
                return "[edit]";
            case 0x1F512:
                return "[locked]";
            case 0x1F513:
                return "[unlocked]";
            case 0x1F4C5:
                return "[calendar]";
            case 0x1F4DD:
                return "[note]";
            case 0x1F5D1:
                return "[delete]";
            case 0x1F4F7:
                return "[camera]";
            case '\u221E':
                return "uncapped";
            default:
                // Unmapped code points become "?". Substitutes can be wider than the original; for
                // example, U+1F512 becomes "[locked]".
                return "?";
        }
    }
}
