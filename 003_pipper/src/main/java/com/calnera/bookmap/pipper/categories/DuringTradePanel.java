package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * "During the trade:" section: one compact line per recorded moment (its time, price and the
 * tags recorded together) and per noted-words line, each with a small Delete button; noted-words
 * lines also get an Edit button.
 *
 * <p>All mutations flow through {@link Listener}.
 */
public final class DuringTradePanel extends JPanel {
  /**
   * Delegate that owns the trade's mutation.
   */
  public interface Listener {
    /**
     * Replaces the noted-words line at {@code zeroBasedLine} with {@code edited}.
     */
    void saveEdit(int zeroBasedLine, String edited);

    /**
     * Deletes one noted-words line by index.
     */
    void deleteEntry(int zeroBasedLine);

    /**
     * Deletes these exact stored values of an entry line.
     */
    void deleteValues(List<TagCodec.TagEntry> values);

    /**
     * Asks the user to confirm a deletion.
     */
    boolean confirm(final Component parent);
  }

  /**
   * Section heading shown above the entries.
   */
  public static final String TITLE = "During the trade";

  /**
   * One "During the trade:" entry: a tagged timestamp ({@code values}) or a noted-words line
   * ({@code id} = its 0-based line index).
   */
  public static final class Row {
    public final String label;
    public final List<TagCodec.TagEntry> values;
    public final int id;
    /**
     * The undecorated words of a noted-words line (its prefix stripped), for in-place edit.
     */
    public final String text;

    Row(
        final String label,
        final List<TagCodec.TagEntry> values,
        final int id,
        final String text) {
      this.label = label;
      this.values = values;
      this.id = id;
      this.text = text;
    }

    public boolean isStored() {
      // Noted-words rows carry their 0-based line index. Tagged rows use -1.
      return id >= 0;
    }
  }

  private final Listener listener;
  private final Color background;
  private final Color textColor;
  private final Color headingColor;
  private final int fontSize;
  private final JPanel rowsPanel = new JPanel();

  /**
   * Asks whether to delete an entry; true when Delete is chosen.
   */
  public static boolean confirmDelete(final Component parent) {
    // Returns true only when the first choice, "Delete", is picked. "Keep" is the preselected
    // choice.
    final Object[] choices = {"Delete", "Keep"};
    return FontSafe.showSelectOption(
        parent,
        "Delete this entry? Its time and price are removed too.",
        "Delete",
        3,
        choices,
        choices[1],
        null)
        == 0;
  }

  /**
   * Builds the entry rows: tagged entries first, sorted by time, with entries that share the same
   * time and price grouped onto one line (the price and its change against the entry reference
   * shown when known), then the noted-words lines.
   */
  public static List<Row> buildEntries(
      final String tags,
      final String annotations,
      final String reviewNote,
      final String notedWords,
      final double entryReference,
      final boolean shortSide,
      final double pricePrecision) {
    final List<Row> rows = new ArrayList<Row>();
    final List<TagCodec.TagEntry> ordered =
        TagCodec.decodeTags(
            TagCodec.encodeVisibleTags(TagCodec.decodeTags(tags), annotations, reviewNote));
    ordered.sort((a, b) -> Long.compare(a.time, b.time));
    final LinkedHashMap<String, List<TagCodec.TagEntry>> grouped =
        new LinkedHashMap<String, List<TagCodec.TagEntry>>();
    for (final TagCodec.TagEntry entry : ordered) {
      // Entries whose formatted time and price match join one line. Prices are compared after
      // formatting at pricePrecision, so values that differ only below that precision merge. A
      // missing price uses an empty key part. LinkedHashMap keeps the time-sorted order of first
      // appearance.
      final String key =
          TagCodec.formatTime(entry.time)
              + "|"
              + (Double.isFinite(entry.price)
                  ? TagCodec.formatPrice(entry.price, pricePrecision)
                  : "");
      List<TagCodec.TagEntry> group = grouped.get(key);
      if (group == null) {
        grouped.put(key, group = new ArrayList<TagCodec.TagEntry>());
      }
      group.add(entry);
    }
    for (final List<TagCodec.TagEntry> group : grouped.values()) {
      // The line's price and its change are taken from the first entry of the group. The change is
      // shown only when the price is finite.
      final TagCodec.TagEntry first = group.get(0);
      final StringBuilder label = new StringBuilder(TagCodec.formatTime(first.time));
      if (Double.isFinite(first.price)) {
        label.append(" · ").append(TagCodec.formatPrice(first.price, pricePrecision));
        final String versus =
            TagCodec.priceChangeText(
                first.price, entryReference, !shortSide, pricePrecision);
        if (versus != null) {
          label.append(", ").append(versus);
        }
      }
      label.append(" · ");
      for (int index = 0; index < group.size(); index++) {
        if (index > 0) {
          label.append(", ");
        }
        label.append(group.get(index).label);
      }
      rows.add(new Row(
          label.toString(), Collections.unmodifiableList(group), -1, null));
    }
    for (final TagCodec.NoteLine line : TagCodec.parseNoteLines(notedWords)) {
      // The label is the display text, then ": ", then the note. The Edit prefix is computed from
      // this layout, so the label must end with the note text.
      rows.add(new Row(
          line.displayText() + ": " + line.note, java.util.Collections.<TagCodec.TagEntry>emptyList(),
          line.index, line.note));
    }
    return rows;
  }

  /**
   * Creates the section; starts hidden and revealed by {@link #setEntries}.
   */
  public DuringTradePanel(
      final Listener listener,
      final Color background,
      final Color textColor,
      final Color headingColor,
      final int fontSize) {
    this.listener = listener;
    this.background = background;
    this.textColor = textColor;
    this.headingColor = headingColor;
    // Rows never use a font size below 12.
    this.fontSize = Math.max(12, fontSize);
    setName("pipper.review.duringTrade");
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBackground(background);
    setAlignmentX(Component.LEFT_ALIGNMENT);
    final JLabel heading = new JLabel(TITLE + ":");
    heading.setForeground(headingColor);
    heading.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(heading);
    rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
    rowsPanel.setBackground(background);
    rowsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(rowsPanel);
    setVisible(false);
  }

  /**
   * Rebuilds the rows; the section is shown only when there are rows.
   */
  public void setEntries(final List<Row> rows) {
    // Old rows are discarded on every call. revalidate and repaint are needed because components
    // were added and removed.
    rowsPanel.removeAll();
    for (final Row row : rows) {
      rowsPanel.add(buildRow(row));
    }
    setVisible(!rows.isEmpty());
    revalidate();
    repaint();
  }

  private JPanel buildRow(final Row row) {
    final JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 1)) {
      @Override
      public Dimension getMaximumSize() {
        // Width may stretch, but height stays at the preferred height, so the vertical BoxLayout
        // does not spread rows apart.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
      }
    };
    line.setName("pipper.review.duringTrade.row");
    line.setBackground(background);
    line.setAlignmentX(Component.LEFT_ALIGNMENT);
    final JLabel text = new JLabel(row.label);
    // The font is available only after the label exists, so the text is set a second time with
    // fallbackMinus applied.
    text.setText(TagCodec.fallbackMinus(row.label, text.getFont()));
    text.setForeground(textColor);
    text.setVerticalAlignment(SwingConstants.TOP);
    HtmlLabels.autoFit(text, 260);
    final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    actions.setBackground(background);
    // Text on the left, action buttons pinned to the top right.
    final JPanel wrapper = new JPanel(new BorderLayout(6, 0));
    wrapper.setBackground(background);
    wrapper.add(text, BorderLayout.CENTER);
    final JPanel top = new JPanel(new BorderLayout());
    top.setBackground(background);
    top.add(actions, BorderLayout.NORTH);
    wrapper.add(top, BorderLayout.EAST);
    // The row starts as a FlowLayout and switches to BorderLayout. Edit switches it back to
    // FlowLayout, and Cancel restores BorderLayout with the same wrapper.
    line.setLayout(new BorderLayout());
    line.add(wrapper, BorderLayout.CENTER);
    if (row.isStored()) {
      final JButton edit = createButton("Edit");
      edit.addActionListener(
          event -> {
            // Edit mode replaces the row's contents. Save only calls the listener, so leaving edit
            // mode depends on the rows being rebuilt.
            line.removeAll();
            line.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 1));
            final JTextField field = new JTextField(row.text, 28);
            field.setName("pipper.review.duringTrade.editWords");
            final JButton save = createButton("Save");
            final JButton cancel = createButton("Cancel");
            save.addActionListener(
                saveEvent -> listener.saveEdit(row.id, field.getText()));
            // Pressing Enter in the field saves, the same as the Save button.
            field.addActionListener(
                saveEvent -> listener.saveEdit(row.id, field.getText()));
            cancel.addActionListener(
                cancelEvent -> {
                  line.removeAll();
                  line.setLayout(new BorderLayout());
                  line.add(wrapper, BorderLayout.CENTER);
                  line.revalidate();
                  line.repaint();
                });
            final JLabel prefix = new JLabel(
                row.label.substring(0, row.label.length() - row.text.length()));
            prefix.setText(TagCodec.fallbackMinus(prefix.getText(), prefix.getFont()));
            prefix.setForeground(headingColor);
            line.add(prefix);
            line.add(field);
            line.add(save);
            line.add(cancel);
            line.revalidate();
            line.repaint();
          });
      actions.add(edit);
    }
    actions.add(deleteButton(row));
    return line;
  }

  private JButton deleteButton(final Row row) {
    final JButton button = createButton("Delete");
    button.addActionListener(
        event -> {
          if (!listener.confirm(DuringTradePanel.this)) {
            return;
          }
          // Stored rows are deleted by line index. Tagged rows pass the exact entries of their
          // group.
          if (row.isStored()) {
            listener.deleteEntry(row.id);
          } else {
            listener.deleteValues(row.values);
          }
        });
    return button;
  }

  private JButton createButton(final String text) {
    final JButton button = new JButton(text);
    button.setFocusable(false);
    button.setMargin(new Insets(1, 6, 1, 6));
    // The button font is one size smaller than the text, but never below 12.
    button.setFont(button.getFont().deriveFont(Font.PLAIN, Math.max(12, fontSize - 1)));
    button.setBorder(
        BorderFactory.createCompoundBorder(button.getBorder(), BorderFactory.createEmptyBorder()));
    return button;
  }
}
