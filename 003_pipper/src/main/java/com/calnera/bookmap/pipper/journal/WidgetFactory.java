/*
 * Builds the Swing widgets for a journal view with one shared look. The theme and scaled fonts are
 * derived once from the host backend in the constructor, and the instance factory methods reuse
 * them for panels, captions, read-only and editable text areas, chip and painted buttons, toggles,
 * check rows and wrap panels. Sizes are scaled through Theme.zoomedSize against baseSize. Static
 * helpers work on containers that are already built: installNeutralClick moves focus on
 * left-clicks over passive areas, fitButtonTexts re-wraps captions from the plain text stored
 * under PLAIN_TEXT_KEY, and limitLength caps text length with a document filter.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.DatePicker;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.TextAreaStyles;
import com.calnera.bookmap.pipper.ui.TextUndoSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Holds the theme, the fonts and the host reference that its factory methods read. None of them is
 * reassigned after construction, so all widgets from one factory share one look; only warningSink
 * can be replaced.
 */
final class WidgetFactory {

    final Theme theme;
    /**
     * Zoom base passed to Theme for fonts and for every scaled gap, border and inset, and never
     * lower than 13.
     */
    final int baseSize;
    final Font bodyFont;
    final Font titleFont;
    final Font captionFont;
    /**
     * Supplies the window rules, the size count, editor binding and tooltip text lookups.
     */
    final JournalBackend host;
    /**
     * Defaults to a no-op so the truncation warning is harmless until a caller sets a sink. The
     * edit-area lambda reads this field at each cut, so replacing it later also affects areas
     * already created.
     */
    Consumer<String> warningSink = text -> { };

    /**
     * host is assigned first because the theme is read from host.getRules(). The fonts are derived
     * from baseSize, so they follow it: a count of 10 gives baseSize 13, while a count of 16 gives
     * 16.
     */
    WidgetFactory(JournalBackend host) {
        this.host = host;
        theme = Theme.forBackground(host.getRules().windowBackground);
        baseSize = Math.max(13, host.getCount());
        bodyFont = Theme.styledFont(12, 0, baseSize);
        titleFont = Theme.trackedBoldFont(baseSize);
        captionFont = Theme.styledFont(10, 0, baseSize);
    }

    /**
     * Vertical BoxLayout, transparent, and left-aligned so it lines up with the other left-aligned
     * children of a BoxLayout parent.
     */
    JPanel createPanel(String name) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.setName(name);
        panel.setAlignmentX(Container.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Opaque panel on the outline colour, with a one-pixel hover-colour line and scaled padding
     * inside it. A null title gives an untitled panel. The title label stores its normalized text
     * under PLAIN_TEXT_KEY so that fitButtonTexts can wrap it, while the accessible name keeps the
     * raw title.
     */
    JPanel createTitledPanel(String name, String title) {
        JPanel panel = createPanel(name);
        panel.setOpaque(true);
        panel.setBackground(theme.outline);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.hover, 1),
                BorderFactory.createEmptyBorder(
                        Theme.zoomedSize(10, baseSize),
                        Theme.zoomedSize(12, baseSize),
                        Theme.zoomedSize(10, baseSize),
                        Theme.zoomedSize(12, baseSize))));
        if (title != null) {
            JLabel label = new JLabel(Theme.normalizeLabel(title));
            label.setFont(titleFont);
            label.setForeground(theme.accentColor(Theme.Accent.GOLD));
            label.getAccessibleContext().setAccessibleName(title);
            label.setAlignmentX(Container.LEFT_ALIGNMENT);
            label.setName(name + "Title");
            label.putClientProperty(PLAIN_TEXT_KEY, Theme.normalizeLabel(title));
            panel.add(label);
            panel.add(createSpacer());
        }
        return panel;
    }

    /**
     * Gap between stacked children, scaled from 6 against baseSize.
     */
    Component createSpacer() {
        return Box.createVerticalStrut(Theme.zoomedSize(6, baseSize));
    }

    /**
     * Read-only text in the label colour and caption font. removeMaxSize lets it stretch to the
     * full width in a BoxLayout.
     */
    JTextArea createCaptionArea(String text) {
        JTextArea area = createReadOnlyText(null, text, theme.labelText);
        area.setFont(captionFont);
        return removeMaxSize(area);
    }

    JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(captionFont);
        label.setForeground(theme.labelText);
        return label;
    }

    /**
     * Null text becomes empty and a null foreground falls back to theme.focus. The area is not
     * focusable, so it takes no tab stop, and its accessible name mirrors the shown text.
     */
    JTextArea createReadOnlyText(String name, String text, Color foreground) {
        JTextArea area = TextAreaStyles.makeTransparent(new JTextArea(text == null ? "" : text));
        area.setName(name);
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(bodyFont);
        area.setForeground(foreground == null ? theme.focus : foreground);
        area.setAlignmentX(Container.LEFT_ALIGNMENT);
        area.getAccessibleContext().setAccessibleName(text == null ? "" : text);
        return area;
    }

    /**
     * Calls setText only when the text differs, which avoids a needless remove-and-insert on the
     * document. The accessible name is refreshed in both cases.
     */
    void setAreaText(JTextArea area, String text) {
        String next = text == null ? "" : text;
        if (!next.equals(area.getText())) {
            area.setText(next);
        }
        area.getAccessibleContext().setAccessibleName(next);
    }

    /**
     * The area has one column, so its width comes from the layout, and rows sets its preferred
     * height. Typed text is capped at 4000 characters, and each cut sends the warning to
     * warningSink. The optional action runs on every focus loss.
     */
    JTextArea createEditArea(String name, String accessibleName, int rows, Runnable action) {
        JTextArea area = new JTextArea(rows, 1);
        area.setName(name);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(bodyFont);
        area.setBackground(theme.surface);
        area.setForeground(theme.focus);
        area.setCaretColor(theme.focus);
        area.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.pressed, 1),
                BorderFactory.createEmptyBorder(
                        Theme.zoomedSize(3, baseSize),
                        Theme.zoomedSize(6, baseSize),
                        Theme.zoomedSize(3, baseSize),
                        Theme.zoomedSize(6, baseSize))));
        area.setAlignmentX(Container.LEFT_ALIGNMENT);
        area.getAccessibleContext().setAccessibleName(accessibleName);
        area.setFocusTraversalKeysEnabled(true);
        host.bindEditor(area);
        limitLength(area, 4000, () -> warningSink.accept(
                "A box holds up to 4,000 characters; the rest of that text was not added."));
        TextUndoSupport.install(area);
        area.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                // A null action is allowed, and focus then leaves without any callback.
                if (action != null) {
                    action.run();
                }
            }
        });
        return area;
    }

    /**
     * Replaces the whole text inside TextUndoSupport.runSilently, with null becoming empty text.
     */
    static void setTextLater(JTextArea area, String text) {
        TextUndoSupport.runSilently(area, () -> area.setText(text == null ? "" : text));
    }

    /**
     * Marks components that already carry the neutral-click listener, so calling
     * installNeutralClick again on the same tree adds no duplicate listeners.
     */
    static final String NEUTRAL_CLICK_KEY = "dayJournalNeutralClick";
    /** Client property carrying a widget's PLAIN (unwrapped) caption; see {@link #fitButtonTexts}. */
    static final String PLAIN_TEXT_KEY = "dayJournalPlainText";

    /**
     * Walks the tree recursively. Editable text components, buttons, combo boxes, scroll bars and
     * date pickers are skipped and not descended into. Every other JComponent gets a listener that
     * moves focus to target on a left press, and containers are searched deeper.
     */
    static void installNeutralClick(Container container, JComponent target) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent textComponent && textComponent.isEditable()) {
                // editable text keeps its own clicks
            } else if (child instanceof AbstractButton || child instanceof JComboBox
                    || child instanceof JScrollBar || child instanceof DatePicker) {
                // controls keep their own clicks and are not descended into
            } else {
                if (child instanceof JComponent jc && jc.getClientProperty(NEUTRAL_CLICK_KEY) == null) {
                    jc.putClientProperty(NEUTRAL_CLICK_KEY, Boolean.TRUE);
                    child.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent event) {
                            if (SwingUtilities.isLeftMouseButton(event)) {
                                target.requestFocusInWindow();
                            }
                        }
                    });
                }
                // Descent happens even for children that were already marked, so a second call
                // also reaches children added under them since the first.
                if (child instanceof Container nested) {
                    installNeutralClick(nested, target);
                }
            }
        }
    }

    /**
     * Does nothing when the document is not an AbstractDocument, because only that type accepts a
     * DocumentFilter.
     */
    static void limitLength(JTextArea area, int maxLength, Runnable onTruncate) {
        // Caps the document length by trimming inserted text and reports each time text is cut.
        Document doc = area.getDocument();
        if (!(doc instanceof AbstractDocument ad)) {
            return;
        }
        ad.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                    throws BadLocationException {
                // Inserts are routed through replace with a length of 0, so a single rule covers
                // both typing and pasting.
                replace(fb, offset, 0, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                String incoming = text == null ? "" : text;
                // Room left once the replaced span is removed. For example, with a maximum of
                // 4000, a document of 3990 and 5 characters selected, remaining is 15: pasting 20
                // characters keeps the first 15 and runs onTruncate.
                int remaining = maxLength - (fb.getDocument().getLength() - length);
                // When no room is left, non-empty input is dropped and reported, but empty input
                // still passes, so deletions keep working.
                if (remaining <= 0 && !incoming.isEmpty()) {
                    incoming = "";
                    if (onTruncate != null) {
                        onTruncate.run();
                    }
                } else if (incoming.length() > remaining) {
                    incoming = incoming.substring(0, remaining);
                    if (onTruncate != null) {
                        onTruncate.run();
                    }
                }
                // Always called, even with empty text, so the removal part of a replace still
                // takes effect.
                super.replace(fb, offset, length, incoming, attrs);
            }
        });
    }

    /**
     * Starts from createButton for the name, font, caption and action, then swaps the chip UI for
     * a BasicButtonUI subclass with its own colours and border. No tooltip is set.
     */
    JButton createPaintedButton(String name, String text, Runnable action) {
        JButton button = createButton(name, text, null, action);
        button.setUI(new BasicButtonUI() {
            @Override
            public void paint(Graphics g, JComponent c) {
                super.paint(g, c);
                AbstractButton b = (AbstractButton) c;
                // Rollover outline drawn one pixel inside the edge; Math.max keeps the size
                // non-negative on very small buttons.
                if (b.isEnabled() && b.getModel().isRollover()) {
                    g.setColor(theme.focus);
                    g.drawRect(1, 1, Math.max(0, c.getWidth() - 3), Math.max(0, c.getHeight() - 3));
                }
            }

            @Override
            protected void paintText(Graphics g, AbstractButton b, Rectangle rect, String plain) {
                // Enabled text uses the default painting; disabled text is drawn in labelText, and
                // -1 means no mnemonic underline.
                if (b.isEnabled()) {
                    super.paintText(g, b, rect, plain);
                    return;
                }
                FontMetrics fm = g.getFontMetrics(b.getFont());
                g.setColor(theme.labelText);
                BasicGraphicsUtils.drawStringUnderlineCharAt(b, (Graphics2D) g, plain, -1,
                        rect.x + getTextShiftOffset(), rect.y + fm.getAscent() + getTextShiftOffset());
            }

            @Override
            protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
                                      Rectangle textRect, Rectangle iconRect) {
                // Focus rectangle inset by a scaled 3 on every side. With an inset of 3 on a
                // button 30 pixels high, it is 30 - 6 - 1 = 23 high.
                int off = Theme.zoomedSize(3, baseSize);
                g.setColor(theme.accentColor(Theme.Accent.GOLD));
                g.drawRect(off, off, Math.max(0, b.getWidth() - 2 * off - 1), Math.max(0, b.getHeight() - 2 * off - 1));
            }
        });
        button.setFont(bodyFont);
        button.setForeground(theme.focus);
        button.setBackground(theme.surface);
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        button.setFocusPainted(true);
        button.setRolloverEnabled(true);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.pressed),
                BorderFactory.createEmptyBorder(
                        Theme.zoomedSize(5, baseSize),
                        Theme.zoomedSize(10, baseSize),
                        Theme.zoomedSize(5, baseSize),
                        Theme.zoomedSize(10, baseSize))));
        return button;
    }

    /**
     * Creates a themed chip button that runs {@code action} when pressed.
     */
    JButton createButton(String name, String text, String tooltipToken, Runnable action) {
        // action must be non-null, because the listener below calls it directly. setButtonText
        // runs after applyChip so that the plain caption is recorded for later re-wrapping.
        JButton button = ChipButtonUI.applyChip(new JButton(text), theme, Theme.Accent.GOLD, baseSize);
        setButtonText(button, text);
        button.setName(name);
        button.setFont(bodyFont);
        if (tooltipToken != null) {
            button.setToolTipText(host.getTextFor(tooltipToken));
        }
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Set a button's caption, recording the PLAIN text so {@link #fitButtonTexts} can re-wrap it later.
     */
    static void setButtonText(AbstractButton button, String text) {
        // The accessible name keeps the plain text even after fitButtonTexts replaces the shown
        // text with a wrapped one.
        button.putClientProperty(PLAIN_TEXT_KEY, text);
        button.getAccessibleContext().setAccessibleName(text);
        button.setText(text);
    }

    /**
     * Walk a panel and word-wrap every captioned button/label to fit {@code maxWidth}, re-deriving
     * from each widget's PLAIN caption so repeated calls never stack breaks.
     */
    static void fitButtonTexts(Container container, int maxWidth) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton button
                    && button.getClientProperty(PLAIN_TEXT_KEY) instanceof String plain) {
                Insets ins = button.getInsets();
                // Usable width is maxWidth minus the horizontal insets and 8 spare pixels, floored
                // at 40. For example, 200 with 10 + 10 insets gives 172, and 50 gives 40.
                int width = Math.max(40, maxWidth - ins.left - ins.right - 8);
                String wrapped = HtmlWrap.wrapHtml(plain, button.getFontMetrics(button.getFont()), width);
                // Only an actual change is written back, so repeated fitting with the same width
                // triggers no revalidation.
                if (!wrapped.equals(button.getText())) {
                    button.setText(wrapped);
                }
            }
            // Only labels that carry PLAIN_TEXT_KEY are wrapped, such as the titles set in
            // createTitledPanel.
            if (child instanceof JLabel label
                    && label.getClientProperty(PLAIN_TEXT_KEY) instanceof String plain) {
                Insets ins = label.getInsets();
                int width = Math.max(40, maxWidth - ins.left - ins.right - 8);
                String wrapped = HtmlWrap.wrapHtml(plain, label.getFontMetrics(label.getFont()), width);
                if (!wrapped.equals(label.getText())) {
                    label.setText(wrapped);
                }
            }
            // Buttons are containers too, so the walk also descends into them.
            if (child instanceof Container nested) {
                fitButtonTexts(nested, maxWidth);
            }
        }
    }

    /**
     * No PLAIN_TEXT_KEY is stored here, so fitButtonTexts leaves toggle captions unwrapped.
     */
    JToggleButton createToggleButton(String name, String text, Theme.Accent accent) {
        JToggleButton toggle = ChipButtonUI.applyChip(new JToggleButton(text), theme, accent, baseSize);
        toggle.setName(name);
        toggle.setFont(bodyFont);
        toggle.getAccessibleContext().setAccessibleName(text); // keep plain text for screen readers
        return toggle;
    }

    /**
     * The caller supplies the check box. Its own text is cleared and shown instead in a wrapping
     * read-only area beside it, so long text wraps, while the box keeps the text as its accessible
     * name.
     */
    JPanel createCheckRow(String name, String text, JCheckBox checkBox) {
        checkBox.setText("");
        checkBox.setName(name);
        checkBox.setOpaque(true);
        checkBox.setBackground(theme.outline);
        checkBox.setRolloverEnabled(true);
        checkBox.getAccessibleContext().setAccessibleName(text);
        JTextArea label = createReadOnlyText(name + "Words", text, theme.focus);
        label.getAccessibleContext().setAccessibleDescription(text);
        JPanel row = new JPanel(new BorderLayout(Theme.zoomedSize(6, baseSize), 0));
        row.setOpaque(false);
        row.setAlignmentX(Container.LEFT_ALIGNMENT);
        row.add(checkBox, BorderLayout.WEST);
        row.add(label, BorderLayout.CENTER);
        // Swaps the background on rollover, because the box has no text of its own to highlight.
        checkBox.getModel().addChangeListener(event -> checkBox.setBackground(
                checkBox.getModel().isRollover() ? theme.muted : theme.outline));
        return row;
    }

    /**
     * Delegates to PanelFactory.createWrapPanel with the outline colour and gaps scaled from 6 and
     * 4, then makes the panel transparent and left-aligned.
     */
    JPanel createFlowPanel(String name) {
        JPanel panel = PanelFactory.createWrapPanel(
                theme.outline,
                Theme.zoomedSize(6, baseSize),
                Theme.zoomedSize(4, baseSize));
        panel.setOpaque(false);
        panel.setName(name);
        panel.setAlignmentX(Container.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * An unbounded maximum size lets BoxLayout stretch the component. The same component is
     * returned for chaining.
     */
    static <T extends JComponent> T removeMaxSize(T component) {
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return component;
    }

    /**
     * Only a button listed in others ends up selected. If selected is not among them, every listed
     * button is cleared.
     */
    static void selectExclusively(AbstractButton selected, AbstractButton... others) {
        for (AbstractButton button : others) {
            button.setSelected(button == selected);
        }
    }
}
