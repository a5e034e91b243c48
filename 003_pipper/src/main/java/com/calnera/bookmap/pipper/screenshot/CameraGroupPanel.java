/*
 * Shows one or two camera buttons beside a note label, sized and shown according to two suppliers
 * that refresh() reads again on every call. refresh() runs at construction, whenever the panel
 * becomes showing, and after a secondary button is added. Click actions and popup factories
 * receive the note label's showNote, so they can report text next to the buttons. setContent
 * switches from a single flow row to a BorderLayout: the buttons are stacked on the west side, the
 * caller's content goes in the center, and the note label is handed back to the caller to place.
 * When the buttons' visibility flips, the owning window is repacked.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Camera buttons with a note label, optionally placed beside other content. */
public final class CameraGroupPanel extends JPanel implements AutoCloseable {
  /**
   * The constructor assigns this as the component name of every instance.
   */
  public static final String CAMERA_GROUP_NAME = "pipper.launcher.cameraGroup";

  private final BooleanSupplier visibleSupplier;
  private final IntSupplier sizeSupplier;
  private final CameraButton primaryButton = new CameraButton();
  private final CameraNoteLabel selector;
  /**
   * Stays null until setContent runs; refresh skips it while null.
   */
  private JPanel buttonPanel;
  /**
   * Stays null until addSecondaryButton runs; refresh and setContent both check for null.
   */
  private CameraButton secondaryButton;

  /** Creates a complete camera-button cell with its note area on the right. */
  public CameraGroupPanel(BooleanSupplier visibleSupplier, IntSupplier sizeSupplier,
      Consumer<Consumer<String>> clickAction, JPopupMenu popup, String tooltip) {
    // Wraps the fixed popup in a factory that ignores the note callback; a null popup means no
    // popup menu is attached.
    this(visibleSupplier, sizeSupplier, clickAction, ignored -> popup, tooltip);
  }

  /** Creates a cell whose popup is built against this panel's note label. */
  public CameraGroupPanel(BooleanSupplier visibleSupplier, IntSupplier sizeSupplier,
      Consumer<Consumer<String>> clickAction,
      Function<Consumer<String>, JPopupMenu> popupFactory, String tooltip) {
    super(new FlowLayout(FlowLayout.LEFT, 4, 0));
    this.visibleSupplier = visibleSupplier;
    this.sizeSupplier = sizeSupplier;
    setName(CAMERA_GROUP_NAME);
    setOpaque(false);
    // The label receives packWindow as a callback.
    selector = new CameraNoteLabel(this::packWindow);
    primaryButton.setToolTipText(tooltip);
    // Each click passes the note label's showNote to the action, so the action can put a message
    // beside the button.
    primaryButton.addActionListener(event -> clickAction.accept(selector::showNote));
    JPopupMenu popup = popupFactory == null ? null : popupFactory.apply(selector::showNote);
    if (popup != null) primaryButton.setComponentPopupMenu(popup);
    add(primaryButton);
    add(selector);
    addHierarchyListener(event -> {
      // Rereads the suppliers when the panel becomes showing, so settings that changed while it
      // was hidden are applied.
      if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) refresh();
    });
    refresh();
  }
  /**
   * Adds a second camera button; {@link #setContent} places it below the primary one.
   */
  public CameraGroupPanel addSecondaryButton(Consumer<Consumer<String>> clickAction,
      Function<Consumer<String>, JPopupMenu> popupFactory, String tooltip) {
    // This method does not add the button to the panel; only a later setContent call places it.
    secondaryButton = new CameraButton(true);
    secondaryButton.setToolTipText(tooltip);
    secondaryButton.addActionListener(event -> clickAction.accept(selector::showNote));
    JPopupMenu popup = popupFactory == null ? null : popupFactory.apply(selector::showNote);
    if (popup != null) secondaryButton.setComponentPopupMenu(popup);
    refresh();
    return this;
  }
  /** Applies the current visibility and size; repacks the window when the visibility changes. */
  public void refresh() {
    boolean live = visibleSupplier.getAsBoolean();
    // Clamps the supplied size to 9..30; for example, 40 becomes 30 and 5 becomes 9.
    int renderedSize = Math.max(9, Math.min(30, sizeSupplier.getAsInt()));
    primaryButton.setIconSize(renderedSize);
    if (secondaryButton != null) {
      secondaryButton.setIconSize(renderedSize);
      if (secondaryButton.isVisible() != live) secondaryButton.setVisible(live);
    }
    // The note font size is the icon size minus 2, clamped to 9..14: 30 gives 14, 12 gives 10, and
    // 9 gives 9.
    selector.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, Math.min(14, renderedSize - 2))));
    if (buttonPanel != null && buttonPanel.isVisible() != live) buttonPanel.setVisible(live);
    // The window is repacked only when the primary button's visibility actually flips, so repeated
    // refreshes in the same state do not repack.
    if (primaryButton.isVisible() != live) {
      primaryButton.setVisible(live);
      packWindow();
    }
  }

  /** Places the camera buttons at the left edge and the given content in the center. */
  public CameraGroupPanel setContent(JComponent content, Consumer<Component> selectionTarget) {
    // Removes the primary button and the note label; the label is not re-added here and only
    // reaches the screen if selectionTarget places it.
    removeAll();
    setLayout(new BorderLayout(3, 0));
    buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setOpaque(false);
    buttonPanel.add(primaryButton, BorderLayout.NORTH);
    if (secondaryButton != null) buttonPanel.add(secondaryButton, BorderLayout.SOUTH);
    // Copies the current visibility, so a hidden group stays hidden after the layout switch.
    buttonPanel.setVisible(primaryButton.isVisible());
    add(buttonPanel, BorderLayout.WEST);
    add(content, BorderLayout.CENTER);
    if (selectionTarget != null) selectionTarget.accept(selector);
    return this;
  }

  public CameraButton getPrimaryButton() { return primaryButton; }
  public CameraButton getSecondaryButton() { return secondaryButton; }

  public CameraNoteLabel getSelector() { return selector; }

  private void packWindow() {
    Window window = SwingUtilities.getWindowAncestor(this);
    // Before the window is displayed, or with no window ancestor, this does nothing.
    if (window != null && window.isShowing()) window.pack();
  }

  @Override public void close() { selector.close(); }
}
