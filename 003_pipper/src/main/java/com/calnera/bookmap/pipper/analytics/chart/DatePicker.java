/*
 * Builds a Swing date field whose text must parse strictly as MM/dd/uuuu, with a button beside it
 * that opens and closes a month-grid calendar in a popup menu. showPopup takes the highlighted
 * date from the text, or from the today supplier, and builds the popup; refreshDays rebuilds the
 * grid whenever the month or the highlighted day changes. Arrow, page and Enter/Escape keys reach
 * the same named actions through panel key bindings and a key listener on the text field and
 * button. Choosing a day writes the text, closes the popup, refocuses the button and calls the
 * date listener. Focus listeners close the popup once focus leaves both the picker and the
 * calendar.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicButtonUI;

import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.FontSafe;

/** Text-entry date editor with an attached temporary calendar popup. */
public final class DatePicker extends JPanel {
  /**
   * Strict resolving with the proleptic year field "uuuu" rejects impossible dates such as day 31
   * of a 30-day month instead of adjusting them. The two-letter MM and dd fields need exactly two
   * digits each, so single-digit months or days fail to parse.
   */
  static final DateTimeFormatter dateFormat =
      DateTimeFormatter.ofPattern("MM/dd/uuuu", Locale.US)
          .withResolverStyle(ResolverStyle.STRICT);

  /**
   * Used as a client property, in the tooltip, and as the hint painted when the field is empty and
   * unfocused.
   */
  private static final String placeholderPattern = "mm/dd/yyyy";

  /**
   * Sunday-first headers; they must match the Sunday-first start that refreshDays computes for the
   * grid.
   */
  private static final String[] dayNames = {
    "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
  };

  /**
   * Used in accessible names and tooltips, and, with its first character lowercased, as the prefix
   * of component names.
   */
  private final String surface;
  private final String role;
  /**
   * Font size in points, never below 13; it also sets the minimum sizes of the icons.
   */
  private final int size;
  private final Color background;
  private final Color foreground;
  /**
   * May be null; then foreground stands in for the positive colour and the accent fill and border
   * are dropped.
   */
  private final com.calnera.bookmap.pipper.analytics.chart.AnalyticsFilterPanel.ColorPalette theme;
  private final PlaceholderTextField textField = new PlaceholderTextField();
  private final JButton calendarButton = new JButton();
  /**
   * Read when the popup opens and on every grid rebuild to mark the current day.
   */
  private final Supplier<LocalDate> today;

  /**
   * Called with the date when Enter is pressed in the text field on parseable text, and when a
   * calendar day is committed.
   */
  private Consumer<LocalDate> dateListener;
  /**
   * The popup now showing, or null. closePopup clears it before hiding the menu, so the menu's own
   * listener sees a different value and does not close it a second time.
   */
  private JPopupMenu popup;
  /**
   * Created by createPopup; refreshDays does nothing while this is still null.
   */
  private JPanel dayGrid;
  private JLabel monthLabel;
  private YearMonth displayedMonth;
  /**
   * The keyboard-highlighted day in the calendar; it reaches the text field only when a day is
   * committed.
   */
  private LocalDate selectedDate;
  /**
   * Stops several refocus requests from queuing more than one deferred task.
   */
  private boolean focusPending;
  /**
   * Set on the first Space press and cleared on release, so auto-repeated presses do nothing.
   */
  private boolean spaceHeld;
  /**
   * The text-field action listener is added at most once; it reads dateListener when the event
   * fires, so later calls to setDateListener replace the target instead of adding listeners.
   */
  private boolean dateActionInstalled;

  public DatePicker(
      final String role,
      final int size,
      final Color background,
      final Color foreground,
      final com.calnera.bookmap.pipper.analytics.chart.AnalyticsFilterPanel.ColorPalette theme) {
    this(role, size, background, foreground, theme, LocalDate::now);
  }

  DatePicker(
      final String role,
      final int size,
      final Color background,
      final Color foreground,
      final com.calnera.bookmap.pipper.analytics.chart.AnalyticsFilterPanel.ColorPalette theme,
      final Supplier<LocalDate> today) {
    // The "Analytics" surface also adds "inclusive" to the text field's accessible name,
    // description and tooltip.
    this("Analytics", role, size, background, foreground, theme, today);
  }

  public DatePicker(
      final String surface,
      final String role,
      final int size,
      final Color background,
      final Color foreground,
      final com.calnera.bookmap.pipper.analytics.chart.AnalyticsFilterPanel.ColorPalette theme,
      final Supplier<LocalDate> today) {
    this.surface = Objects.requireNonNull(surface, "surface");
    // For surface "Analytics" and role "Start" this gives the names analyticsStartDate and
    // analyticsStartCalendar; an empty surface makes charAt throw.
    final String namePrefix =
        Character.toLowerCase(surface.charAt(0)) + surface.substring(1);
    this.role = Objects.requireNonNull(role, "role");
    // A requested size of 11 becomes 13.
    this.size = Math.max(13, size);
    this.background = background;
    this.foreground = foreground;
    this.theme = theme;
    // A null supplier falls back to the system clock.
    this.today = today == null ? LocalDate::now : today;

    setOpaque(false);
    setLayout(new BorderLayout(2, 0));
    textField.setColumns(10);
    textField.setName(namePrefix + role + "Date");
    textField.putClientProperty("placeholder", placeholderPattern);
    textField.getAccessibleContext().setAccessibleName(surface + " " + role + " date" + ("Analytics".equals(surface) ? " inclusive" : ""));
    textField.getAccessibleContext().setAccessibleDescription(
        "Manual date in month/day/four-digit-year format" + ("Analytics".equals(surface) ? ", inclusive" : ""));
    textField.setToolTipText(role + " date in ET, " + placeholderPattern + ("Analytics".equals(surface) ? " (inclusive)" : ""));

    calendarButton.setName(namePrefix + role + "Calendar");
    calendarButton.setIcon(new CalendarIcon(Math.max(14, this.size), foreground));
    calendarButton.setMargin(new Insets(2, 4, 2, 4));
    calendarButton.setFocusPainted(true);
    calendarButton.getAccessibleContext()
        .setAccessibleName("Open " + surface + " " + role + " calendar");
    calendarButton.setToolTipText("Choose " + surface + " " + role + " date from a calendar");
    // Toggles the popup; closing from the button gives focus back to the button.
    calendarButton.addActionListener(event -> {
      if (isPopupVisible()) {
        closePopup(true);
      } else {
        showPopup();
      }
    });

    add(textField, BorderLayout.CENTER);
    add(calendarButton, BorderLayout.EAST);
    // Runs after both children are added so the text field and the button both get the scaled
    // font.
    scaleFont(this, this.size);
    bindKeys();
    bindFocus();
  }

  public JTextField getTextField() {
    return textField;
  }

  /**
   * Passing null stops notifications; the installed action listener stays and does nothing until a
   * listener is set again.
   */
  public void setDateListener(final Consumer<LocalDate> dateListener) {
    if (!dateActionInstalled && dateListener != null) {
      dateActionInstalled = true;
      textField.addActionListener(event -> {
        final LocalDate date = getDate();
        if (date != null && this.dateListener != null) {
          this.dateListener.accept(date);
        }
      });
    }
    this.dateListener = dateListener;
  }

  /**
   * Null for empty or unparseable text; see parse.
   */
  public LocalDate getDate() {
    return parse(textField.getText());
  }

  public void setDate(final LocalDate date) {
    // Null empties the field.
    textField.setText(date == null ? "" : dateFormat.format(date));
  }

  public boolean isPopupVisible() {
    return popup != null && popup.isVisible();
  }

  /**
   * Null counts as empty text and surrounding whitespace is trimmed; any parse failure, such as
   * month 13 or a one-digit day, returns null.
   */
  public static LocalDate parse(final String text) {
    try {
      return dateFormat.parse(text == null ? "" : text.trim(), LocalDate::from);
    } catch (final DateTimeParseException ex) {
      return null;
    }
  }

  public static String format(final LocalDate date) {
    return date == null ? "" : dateFormat.format(date);
  }

  public void showPopup() {
    // Discards any earlier popup without refocusing, so every call builds a fresh one.
    closePopup(false);
    final LocalDate existing = getDate();
    selectedDate = existing == null ? today.get() : existing;
    // Covers a today supplier that returns null.
    if (selectedDate == null) selectedDate = LocalDate.now();
    displayedMonth = YearMonth.from(selectedDate);

    popup = createPopup();
    final Dimension preferred = Popups.preferredSizeOf(popup);
    final Point position = computePopupPosition(calendarButton, preferred);
    // When the popup cannot be shown the field is cleared, so isPopupVisible stays false and the
    // accessible description is not changed.
    if (!Popups.showPopupMenu(popup, calendarButton, position.x, position.y)) {
      popup = null;
      return;
    }
    calendarButton
        .getAccessibleContext()
        .setAccessibleDescription(
            "Calendar open for "
                + role
                + "; "
                + selectedDate.format(DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.US)));
  }

  public void closePopup(final boolean refocus) {
    // popup is cleared before setVisible(false) because hiding fires popupMenuWillBecomeInvisible,
    // whose identity check must then fail to avoid re-entering here; setInvoker(null) runs even if
    // hiding throws.
    final JPopupMenu current = popup;
    popup = null;
    if (current != null) {
      try {
        current.setVisible(false);
      } finally {
        current.setInvoker(null);
      }
    }
    if (refocus && !focusPending) {
      focusPending = true;
      // Deferred so it runs after the events of the hide have been handled.
      SwingUtilities.invokeLater(
          () -> {
            try {
              calendarButton.requestFocusInWindow();
            } finally {
              focusPending = false;
            }
          });
    }
  }

  @Override
  public void removeNotify() {
    // The popup is closed when the picker leaves its hierarchy; there is no refocus because the
    // picker is going away.
    closePopup(false);
    super.removeNotify();
  }

  /**
   * Builds header, grid and footer in a fresh popup menu each time; the border uses
   * theme.positive, or foreground without a theme.
   */
  private JPopupMenu createPopup() {
    final JPopupMenu menu = Popups.createPopupMenu();
    final JPanel content = new JPanel(new BorderLayout(4, 4));
    content.setName("analyticsCalendarPopup");
    content.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(theme == null ? foreground : theme.positive),
            BorderFactory.createEmptyBorder(6, 6, 6, 6)));
    content.setBackground(background);

    final JPanel header = new JPanel(new BorderLayout(4, 0));
    header.setOpaque(false);
    final JButton previous = createNavButton(false, "Previous month");
    final JButton next = createNavButton(true, "Next month");
    monthLabel = new JLabel("", SwingConstants.CENTER);
    monthLabel.setForeground(foreground);
    monthLabel.getAccessibleContext().setAccessibleName("Displayed calendar month");
    header.add(previous, BorderLayout.WEST);
    header.add(monthLabel, BorderLayout.CENTER);
    header.add(next, BorderLayout.EAST);
    content.add(header, BorderLayout.NORTH);

    // Seven rows: the day-name header row plus six weeks, 49 cells in all.
    dayGrid = new JPanel(new GridLayout(7, 7, 2, 2));
    dayGrid.setOpaque(false);
    content.add(dayGrid, BorderLayout.CENTER);

    final JButton clear = new JButton("Clear");
    final String namePrefix = Character.toLowerCase(surface.charAt(0)) + surface.substring(1);
    clear.setName(namePrefix + role + "CalendarClear");
    clear.getAccessibleContext().setAccessibleName("Clear " + surface + " " + role + " date");
    clear.addActionListener(
        event -> {
          // Clear empties the text and closes the popup without calling the date listener.
          setDate(null);
          closePopup(true);
        });
    final JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    footer.setOpaque(false);
    footer.add(clear);
    content.add(footer, BorderLayout.SOUTH);

    styleButton(previous);
    styleButton(next);
    styleButton(clear);
    menu.add(content);
    // Handles hides and cancels started by Swing itself, for example a click outside; hides
    // started by closePopup fail the identity check.
    menu.addPopupMenuListener(
        new PopupMenuListener() {
          @Override
          public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {}

          @Override
          public void popupMenuWillBecomeInvisible(final PopupMenuEvent event) {
            if (DatePicker.this.popup == menu) {
              DatePicker.this.popup = null;
              closePopup(true);
            }
          }

          @Override
          public void popupMenuCanceled(final PopupMenuEvent event) {
            if (DatePicker.this.popup == menu) {
              DatePicker.this.popup = null;
              closePopup(true);
            }
          }
        });
    // The grid is filled before the fonts are scaled so the day buttons get the scaled size as
    // well.
    refreshDays();
    scaleFont(content, size);
    FontSafe.applyTo(content);
    return menu;
  }

  private JButton createNavButton(final boolean next, final String accessibleName) {
    final JButton button = new JButton(new ArrowIcon(next, Math.max(12, size), foreground));
    button.setMargin(new Insets(2, 5, 2, 5));
    button.setFocusPainted(true);
    button.getAccessibleContext().setAccessibleName(accessibleName);
    // The next arrow moves forward one month and the previous arrow moves back one.
    button.addActionListener(event -> shiftMonth(next ? 1 : -1));
    return button;
  }

  /**
   * Removes and recreates all 49 cells and their listeners on each call, taking colours and names
   * from displayedMonth, selectedDate and today.
   */
  private void refreshDays() {
    if (dayGrid == null) return;
    dayGrid.removeAll();
    monthLabel.setText(
        displayedMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.US)
            + " "
            + displayedMonth.getYear());
    monthLabel.getAccessibleContext().setAccessibleDescription("Showing " + monthLabel.getText());
    for (final String dayName : dayNames) {
      final JLabel label = new JLabel(dayName, SwingConstants.CENTER);
      label.setForeground(theme == null ? foreground : theme.positive);
      dayGrid.add(label);
    }

    // Six Sunday-first weeks, starting on the Sunday on or before the first of the month.
    final LocalDate firstOfMonth = displayedMonth.atDay(1);
    // getValue runs from Monday=1 to Sunday=7, and % 7 maps Sunday to 0; a month starting on
    // Wednesday (3) shows 3 days of the previous month first.
    final int leading = firstOfMonth.getDayOfWeek().getValue() % 7;
    final LocalDate gridStart = firstOfMonth.minusDays(leading);
    final LocalDate todayValue = today.get();
    // 42 cells are six weeks, which always holds a month: at most 6 leading days plus 31 days is
    // 37.
    for (int index = 0; index < 42; index++) {
      final LocalDate day = gridStart.plusDays(index);
      final JButton button = new JButton(Integer.toString(day.getDayOfMonth()));
      button.setName("analyticsCalendarDay" + dateFormat.format(day));
      button.setMargin(new Insets(2, 2, 2, 2));
      button.setFocusPainted(true);
      button.setOpaque(true);

      final boolean inMonth = YearMonth.from(day).equals(displayedMonth);
      final boolean selected = day.equals(selectedDate);
      final boolean current = day.equals(todayValue);
      // Only the selected day gets the accent fill, and only when a theme exists.
      final Color fill = selected && theme != null ? theme.accent : background;
      // Days from the adjacent months are drawn in a colour blended toward the background.
      final Color fallback = inMonth ? foreground : blend(foreground, background);
      button.setUI(new BasicButtonUI());
      button.setContentAreaFilled(true);
      button.setForeground(Theme.ensureContrast(fallback, fill));
      button.setBackground(fill);
      // When a day is both today and selected, today's positive colour wins; both get width 2, and
      // other days get a 1-pixel border in the background colour.
      button.setBorder(
          BorderFactory.createLineBorder(
              current && theme != null
                  ? theme.positive
                  : selected && theme != null ? theme.accent : background,
              selected || current ? 2 : 1));

      // The accessible name joins the full date with any of ", adjacent month", ", today" and ",
      // selected".
      String name = day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, uuuu", Locale.US));
      if (!inMonth) name += ", adjacent month";
      if (current) name += ", today";
      if (selected) name += ", selected";
      button.getAccessibleContext().setAccessibleName(name);
      button.getAccessibleContext()
          .setAccessibleDescription("Select " + name + " for " + surface + " " + role);
      // Clicking any cell, including days of an adjacent month, commits it and notifies the
      // listener.
      button.addActionListener(event -> selectAndNotify(day));
      dayGrid.add(button);
    }
    dayGrid.revalidate();
    dayGrid.repaint();
  }

  /**
   * Runs only while the popup is open, so selectedDate is set. Day 31 moved into a 30-day month
   * becomes 30, and into a non-leap February becomes 28.
   */
  private void shiftMonth(final int delta) {
    displayedMonth = displayedMonth.plusMonths(delta);
    final int day = Math.min(selectedDate.getDayOfMonth(), displayedMonth.lengthOfMonth());
    selectedDate = displayedMonth.atDay(day);
    refreshDays();
    updateDescription();
  }

  /**
   * Crossing a month edge moves displayedMonth with the day, so the grid shows the new month.
   */
  private void shiftDay(final int delta) {
    selectedDate = selectedDate.plusDays(delta);
    displayedMonth = YearMonth.from(selectedDate);
    refreshDays();
    updateDescription();
  }

  private void updateDescription() {
    calendarButton
        .getAccessibleContext()
        .setAccessibleDescription(
            "Calendar date "
                + selectedDate.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, uuuu", Locale.US)));
  }

  private void select(final LocalDate date) {
    selectedDate = date;
    // The date goes into the text field before the popup closes, so getDate returns it at once.
    setDate(date);
    closePopup(true);
  }

  private void selectAndNotify(final LocalDate date) {
    select(date);
    // Called only after the popup has closed and the text has been updated.
    if (dateListener != null) dateListener.accept(date);
  }

  private void bindKeys() {
    // The bindings sit on the panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so they work while the
    // text field or button has focus; every action checks that the popup is open.
    final InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    bindArrowKey(inputMap, "LEFT", -1);
    bindArrowKey(inputMap, "RIGHT", 1);
    bindArrowKey(inputMap, "UP", -7);
    bindArrowKey(inputMap, "DOWN", 7);
    inputMap.put(KeyStroke.getKeyStroke("PAGE_UP"), "previousMonth");
    inputMap.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "nextMonth");
    inputMap.put(KeyStroke.getKeyStroke("ENTER"), "calendarEnter");
    inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "calendarEscape");
    getActionMap().put(
        "previousMonth",
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            if (isPopupVisible()) shiftMonth(-1);
          }
        });
    getActionMap().put(
        "nextMonth",
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            if (isPopupVisible()) shiftMonth(1);
          }
        });
    getActionMap().put(
        "calendarEnter",
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            if (isPopupVisible()) selectAndNotify(selectedDate);
          }

          // While it reports disabled, with no popup open, Enter is not treated as handled and can
          // reach other bindings.
          @Override
          public boolean isEnabled() {
            return isPopupVisible();
          }
        });
    getActionMap().put(
        "calendarEscape",
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            if (isPopupVisible()) closePopup(true);
          }

          @Override
          public boolean isEnabled() {
            return isPopupVisible();
          }
        });

    // Entries in the button's own focused map take precedence over the look and feel's Space
    // bindings, so Space does not click the button and toggle the popup.
    final InputMap buttonInput = calendarButton.getInputMap(WHEN_FOCUSED);
    buttonInput.put(KeyStroke.getKeyStroke("pressed SPACE"), "calendarSpacePressed");
    buttonInput.put(KeyStroke.getKeyStroke("released SPACE"), "calendarSpaceReleased");
    calendarButton.getActionMap().put(
        "calendarSpacePressed",
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            if (spaceHeld) return;
            spaceHeld = true;
            // With the popup open, Space commits the highlighted day, just as Enter does.
            if (isPopupVisible()) selectAndNotify(selectedDate);
            else showPopup();
          }
        });
    calendarButton.getActionMap().put(
        "calendarSpaceReleased",
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            spaceHeld = false;
          }
        });

    // Key listeners run before key bindings; consuming the event here keeps the text field's own
    // arrow, page and Enter handling from also acting while the popup is open.
    final KeyAdapter keyHandler =
        new KeyAdapter() {
          @Override
          public void keyPressed(final KeyEvent event) {
            if (!isPopupVisible()) return;
            switch (event.getKeyCode()) {
              case KeyEvent.VK_LEFT -> dispatchAction("calendarMoveLEFT");
              case KeyEvent.VK_RIGHT -> dispatchAction("calendarMoveRIGHT");
              case KeyEvent.VK_UP -> dispatchAction("calendarMoveUP");
              case KeyEvent.VK_DOWN -> dispatchAction("calendarMoveDOWN");
              case KeyEvent.VK_PAGE_UP -> dispatchAction("previousMonth");
              case KeyEvent.VK_PAGE_DOWN -> dispatchAction("nextMonth");
              case KeyEvent.VK_ENTER -> dispatchAction("calendarEnter");
              case KeyEvent.VK_ESCAPE -> dispatchAction("calendarEscape");
              // Other keys return without consuming, so typing into the field is unaffected.
              default -> {
                return;
              }
            }
            event.consume();
          }
        };
    textField.addKeyListener(keyHandler);
    calendarButton.addKeyListener(keyHandler);
  }

  /**
   * Calls the action directly, bypassing isEnabled; each action checks popup visibility itself.
   */
  private void dispatchAction(final String key) {
    final Action action = getActionMap().get(key);
    if (action != null) {
      action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, key));
    }
  }

  private void bindFocus() {
    final FocusAdapter handler =
        new FocusAdapter() {
          @Override
          public void focusLost(final FocusEvent event) {
            // If focus leaves the button for a component outside the open calendar, the popup
            // closes at once. The space-release event may never arrive, so spaceHeld is reset here.
            final Component opposite = event.getOppositeComponent();
            // Closes without refocusing, since the focus is already going somewhere else.
            if (event.getComponent() == calendarButton && isPopupVisible()
                && (opposite == null || !SwingUtilities.isDescendingFrom(opposite, popup))) {
              closePopup(false);
              spaceHeld = false;
              return;
            }
            // The check is deferred because the new focus owner is only known after this event
            // finishes. The popup closes only if focus has left this picker and its calendar.
            SwingUtilities.invokeLater(
                () -> {
                  final Component owner =
                      KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                  if (isPopupVisible()
                      && (owner == null
                          || (!SwingUtilities.isDescendingFrom(owner, DatePicker.this)
                              && !SwingUtilities.isDescendingFrom(owner, popup)))) {
                    closePopup(false);
                  }
                });
          }
        };
    // The same handler covers both children, so moving focus between them leaves the popup open.
    textField.addFocusListener(handler);
    calendarButton.addFocusListener(handler);
  }

  private void bindArrowKey(final InputMap inputMap, final String key, final int delta) {
    // The action names, such as calendarMoveUP with a delta of -7 (one week back), must match the
    // strings used by the key listener.
    final String action = "calendarMove" + key;
    inputMap.put(KeyStroke.getKeyStroke(key), action);
    getActionMap().put(
        action,
        new AbstractAction() {
          @Override
          public void actionPerformed(final ActionEvent event) {
            if (isPopupVisible()) shiftDay(delta);
          }
        });
  }

  /** Places the popup below the anchor, or above it when it would overflow the bottom edge. */
  static Point computePopupLocation(
      final Rectangle fullScreen,
      final Dimension popupSize,
      final Point anchorLocation,
      final Dimension anchorSize) {
    // Negative popup sizes count as zero.
    final int width = Math.max(0, popupSize.width);
    final int height = Math.max(0, popupSize.height);
    // The left edge stays within the screen: for a screen starting at 0 that is 800 wide, a
    // 300-wide popup and an anchor at 600, x = max(0, min(600, 500)) = 500.
    final int x =
        Math.max(
            fullScreen.x,
            Math.min(anchorLocation.x, fullScreen.x + Math.max(0, fullScreen.width - width)));
    final int below = anchorLocation.y + anchorSize.height;
    // For a screen height of 600, an anchor at y 500 that is 20 high and a popup 200 high, below
    // is 520, and 720 exceeds 600, so y = max(0, 300) = 300.
    final int y =
        below + height <= fullScreen.y + fullScreen.height
            ? below
            : Math.max(fullScreen.y, anchorLocation.y - height);
    return new Point(x, y);
  }

  private static Point computePopupPosition(final Component component, final Dimension popupSize) {
    // Walks to the topmost container, whose own bounds stand in for the screen rectangle.
    Container root = component.getParent();
    while (root != null && root.getParent() != null) root = root.getParent();
    // A button with no parent gets a point just below itself.
    if (root == null) return new Point(0, component.getHeight());
    final Point anchor = SwingUtilities.convertPoint(component, 0, 0, root);
    final Point local =
        computePopupLocation(
            new Rectangle(0, 0, root.getWidth(), root.getHeight()),
            popupSize,
            anchor,
            component.getSize());
    // Converted back into the button's coordinates, which is what the show call takes.
    return SwingUtilities.convertPoint(root, local, component);
  }

  private void styleButton(final JButton button) {
    // BasicButtonUI replaces the look-and-feel UI so the opaque background colour is actually
    // painted.
    button.setUI(new BasicButtonUI());
    button.setContentAreaFilled(true);
    button.setOpaque(true);
    button.setBackground(background);
    button.setForeground(Theme.ensureContrast(foreground, background));
    button.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(blend(foreground, background)),
            BorderFactory.createEmptyBorder(2, 6, 2, 6)));
  }

  /**
   * Weights first by one third and second by two thirds: white over black gives 85 per channel. A
   * null first gives gray and a null second darkens first.
   */
  private static Color blend(final Color first, final Color second) {
    if (first == null) return Color.GRAY;
    if (second == null) return first.darker();
    return new Color(
        (first.getRed() + second.getRed() * 2) / 3,
        (first.getGreen() + second.getGreen() * 2) / 3,
        (first.getBlue() + second.getBlue() * 2) / 3);
  }

  /**
   * Recurses through every descendant; deriveFont keeps each component's family and style and only
   * sets the point size.
   */
  private static void scaleFont(final Component component, final int size) {
    final Font font = component.getFont();
    if (font != null) {
      component.setFont(font.deriveFont((float) size));
    }
    if (component instanceof Container) {
      for (final Component child : ((Container) component).getComponents()) {
        scaleFont(child, size);
      }
    }
  }

  private final class PlaceholderTextField extends JTextField {
    @Override
    protected void paintComponent(final java.awt.Graphics g) {
      super.paintComponent(g);
      // The hint appears only when the field is empty and not focused.
      if (!getText().isEmpty() || isFocusOwner()) return;
      final Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setFont(getFont());
        g2.setColor(
            Theme.ensureContrast(blend(foreground, background), getBackground()));
        final Insets insets = getInsets();
        final FontMetrics fm = g2.getFontMetrics();
        final String hint = FontSafe.toDisplayable(getFont(), placeholderPattern);
        // The baseline is half the height plus half of ascent minus descent, which centres the
        // text vertically.
        g2.drawString(hint, insets.left, getHeight() / 2 + (fm.getAscent() - fm.getDescent()) / 2);
      } finally {
        g2.dispose();
      }
    }
  }

  /**
   * Draws a square outline icon: a body, a header line and two rings, all scaled from size.
   */
  private static final class CalendarIcon implements Icon {
    private final int size;
    private final Color color;

    CalendarIcon(final int size, final Color color) {
      this.size = size;
      this.color = color == null ? Color.GRAY : color;
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }

    @Override
    public void paintIcon(final Component component, final Graphics g, final int x, final int y) {
      final Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(Math.max(1f, size / 12f)));
        // For size 16: inset 2 and top at y+4; the body is 12 wide and 10 high, the header line is
        // 4 below top, and the rings are at 1/3 and 2/3 of the width.
        final int inset = Math.max(1, size / 8);
        final int top = y + inset * 2;
        g2.drawRoundRect(x + inset, top, size - inset * 2, size - inset * 3, 2, 2);
        g2.drawLine(
            x + inset, top + Math.max(3, size / 4), x + size - inset, top + Math.max(3, size / 4));
        g2.drawLine(x + size / 3, y + inset, x + size / 3, top + 2);
        g2.drawLine(x + size * 2 / 3, y + inset, x + size * 2 / 3, top + 2);
      } finally {
        g2.dispose();
      }
    }
  }

  /**
   * Fills a triangle pointing right for the next month or left for the previous one.
   */
  private static final class ArrowIcon implements Icon {
    private final boolean pointsRight;
    private final int size;
    private final Color color;

    ArrowIcon(final boolean pointsRight, final int size, final Color color) {
      this.pointsRight = pointsRight;
      this.size = size;
      this.color = color == null ? Color.GRAY : color;
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }

    @Override
    public void paintIcon(final Component component, final Graphics g, final int x, final int y) {
      final Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // For size 12 the inset is 3, so the triangle spans from 3 to 9 on both axes, with its tip
        // at the middle row.
        final int inset = Math.max(2, size / 4);
        final int middle = y + size / 2;
        final Polygon polygon = new Polygon();
        if (pointsRight) {
          polygon.addPoint(x + inset, y + inset);
          polygon.addPoint(x + size - inset, middle);
          polygon.addPoint(x + inset, y + size - inset);
        } else {
          polygon.addPoint(x + size - inset, y + inset);
          polygon.addPoint(x + inset, middle);
          polygon.addPoint(x + size - inset, y + size - inset);
        }
        g2.fill(polygon);
      } finally {
        g2.dispose();
      }
    }
  }
}
