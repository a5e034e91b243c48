/*
 * Replaces Swing tooltips with a delayed hover popup, using a JLayer whose UI receives container,
 * hierarchy, mouse and key events for the wrapped tree. Components inside a layer are tagged with
 * this engine through a client property, their tooltip text is moved into another client property,
 * and their Swing tooltip is cleared and unregistered. A plain move or enter on a tagged component
 * restarts a one-shot timer; when it fires, showTip asks the component for text with a query flag
 * set and hands the result to the TipPlacement. Many other events, including keys, presses, menu
 * selection changes and window moves, go through hideTip, which stops the timer and clears the
 * hover state. Windows, standalone layers and popup menus each have their own watcher, and close
 * tears all of them down.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.CellRendererPane;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.Popup;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.LayerUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/** Reusable hover-tip engine. */
public final class HoverTips implements AutoCloseable {
  /** Display title of the hover tips feature. */
  public static final String title = "Hover tips";

  /** Hover delay in milliseconds. */
  public static final int delay = 600;

  /**
   * Client property keys; ownerKey holds the owning HoverTips on each tagged component and on each
   * attached window's root pane.
   */
  private static final String ownerKey = "pipper.hover.owner";
  /**
   * Holds a tagged component's tip text while its Swing tooltip stays cleared.
   */
  private static final String textKey = "pipper.hover.text";
  /**
   * Set only for the duration of showTip's getToolTipText call, so the Hover* subclasses return
   * text then and null otherwise.
   */
  private static final String queryKey = "pipper.hover.query";
  /**
   * Set only inside suppressToolTip, so setTipValue and isInternal callers can tell the engine's
   * own clearing from an application change.
   */
  private static final String internalKey = "pipper.hover.internal";
  /**
   * This key and contentEnabledKey are checked on the component and on every ancestor by
   * isSuppressed.
   */
  private static final String quietKey = "pipper.hover.quiet";
  private static final String contentEnabledKey = "pipper.hover.contentEnabled";
  private static final String windowBoundsKey = "pipper.hover.windowBounds";
  /**
   * Holds a Predicate of Point that onMouse tests before scheduling a tip.
   */
  private static final String hitKey = "pipper.hover.hit";
  /**
   * Container and hierarchy events drive retagging and hiding, mouse events schedule or cancel
   * tips, and key events hide them; wheel events are MouseEvents whose id never matches, so they
   * only hide.
   */
  private static final long layerEventMask = AWTEvent.CONTAINER_EVENT_MASK
      | AWTEvent.HIERARCHY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
      | AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.KEY_EVENT_MASK;

  /**
   * Read on every mouse event and again when the timer fires, so toggling it takes effect without
   * reattaching anything.
   */
  private final BooleanSupplier enabledSupplier;
  private final TipPlacement popupFactory;
  /**
   * Held weakly; install prunes cleared references before adding a new one.
   */
  private final List<WeakReference<ComponentWatcher>> componentWatchers = new ArrayList<>();
  /**
   * Identity maps, so menus and windows are matched by instance rather than by equals.
   */
  private final Map<JPopupMenu, MenuWatcher> menuWatchers = new IdentityHashMap<>();
  private final Map<Window, WindowWatcher> windowWatchers = new IdentityHashMap<>();
  private final Timer timer;
  /**
   * Any change of the shared menu selection hides the tip; registered in the constructor and
   * removed in close.
   */
  private final ChangeListener selectionListener = event -> hideTip();
  /**
   * These three fields are set together in onMouse and cleared together in hideTip, so showTip
   * sees either all of them or none.
   */
  private JComponent hoverComponent;
  private Point hoverPoint;
  private MouseEvent hoverEvent;
  private Popup popup;
  /**
   * Once set, attach, watchMenu, onMouse, showTip and the layer UI all return early.
   */
  private boolean closed;

  /** Stores the window-bounds flag read by {@link #getWindowBounds}. */
  public static void setWindowBounds(JComponent component, boolean windowBounds) {
    component.putClientProperty(windowBoundsKey, windowBounds);
  }

  public static boolean getWindowBounds(JComponent component, boolean defaultValue) {
    // Any value that is not a Boolean, including an unset property, yields defaultValue.
    Object value = component.getClientProperty(windowBoundsKey);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  /**
   * Enables or disables hover content for the component and its descendants, hiding a visible tip
   * when disabled.
   */
  public static void setContentEnabled(JComponent component, boolean enabled) {
    // The flag is stored first, so the isSuppressed check in showTip sees it even if a timer is
    // already pending.
    component.putClientProperty(contentEnabledKey, enabled);
    // Only the component's own tag is consulted, not its ancestors; an untagged component still
    // stores the flag, which isSuppressed reads once a descendant is hovered.
    HoverTips tips = ownerOf(component);
    if (!enabled && tips != null) {
      tips.hideTip();
    }
  }

  /**
   * Tracks a menu immediately when it is showing; otherwise stops tracking it later if it is no
   * longer visible.
   */
  public static void trackMenu(JPopupMenu menu, boolean showing) {
    // The invoker's engine is preferred; the menu's own tag is the fallback, for example when the
    // invoker is not a JComponent.
    HoverTips tips = menu.getInvoker() instanceof JComponent invoker ? ownerOf(invoker) : null;
    if (tips == null)
      tips = ownerOf(menu);
    if (tips == null)
      return;
    // Hidden in both cases, since opening or closing a menu invalidates whatever tip was pending.
    tips.hideTip();
    if (showing) {
      tips.watchMenu(menu);
      return;
    }
    HoverTips owner = tips;
    // The check is deferred, so a menu that becomes visible again before the queued task runs
    // stays watched.
    SwingUtilities.invokeLater(() -> {
      if (!menu.isVisible())
        owner.unwatchMenu(menu);
    });
  }

  /**
   * Sets a hit test that must accept the mouse point, in component coordinates, before a tip is
   * scheduled.
   */
  public static void setHitTest(JComponent component, Predicate<Point> hit) {
    // The predicate receives the event point exactly as onMouse gets it; a non-Predicate value is
    // ignored.
    component.putClientProperty(hitKey, hit);
  }

  /**
   * The constructor registers with the shared MenuSelectionManager, so the instance stays
   * reachable from that singleton until close removes the listener.
   */
  public HoverTips(BooleanSupplier enabledSupplier, TipPlacement popupFactory) {
    this.enabledSupplier = enabledSupplier;
    this.popupFactory = popupFactory;
    // onMouse restarts this timer on each qualifying move, so a tip appears only after the pointer
    // has rested for the full delay.
    timer = new Timer(delay, event -> showTip());
    timer.setRepeats(false);
    MenuSelectionManager.defaultManager().addChangeListener(selectionListener);
  }

  /**
   * Attaches a hover layer to the content pane of a window.
   */
  public void attach(Window window) {
    // Null windows, windows without a root pane, repeat attaches and attaches after close are
    // ignored.
    if (closed || window == null || !(window instanceof RootPaneContainer)
        || windowWatchers.containsKey(window))
      return;
    // The map entry and root pane tag are set before install, so attachToOwner and the watcher's
    // own uninstall already see this engine.
    hideTip();
    WindowWatcher watcher = new WindowWatcher(window, (RootPaneContainer) window);
    windowWatchers.put(window, watcher);
    ((RootPaneContainer) window).getRootPane().putClientProperty(ownerKey, this);
    watcher.install();
  }

  /**
   * Attaches {@code window} to the hover engine of the nearest owner window that has one.
   */
  public static void attachToOwner(Window window) {
    if (!(window instanceof RootPaneContainer))
      return;
    // Walks outward through the owner chain and stops at the first window whose root pane carries
    // an engine; for a dialog owned by a dialog owned by an attached frame, the middle dialog is
    // checked first, then the frame.
    for (Window owner = window.getOwner(); owner != null; owner = owner.getOwner())
      if (owner instanceof RootPaneContainer) {
        HoverTips tips = ownerOf(((RootPaneContainer) owner).getRootPane());
        if (tips != null) {
          tips.attach(window);
          return;
        }
      }
  }

  /**
   * Returns the content pane, unwrapped from a hover layer if present.
   */
  public static Container visibleContent(RootPaneContainer container) {
    Container content = container.getContentPane();
    // The name test matches the name createLayer assigns, so a JLayer the application put there
    // itself is returned unchanged.
    if (content instanceof JLayer && "pipper.hoverLayer".equals(content.getName())) {
      Component view = ((JLayer<?>) content).getView();
      if (view instanceof Container)
        return (Container) view;
    }
    return content;
  }

  /**
   * Installs the hover layer on the supplied component and returns its {@link JLayer}.
   */
  public JComponent install(JComponent component) {
    // Constructing the watcher builds the layer and tags the tree; the layer keeps the watcher
    // alive as its hierarchy listener while the list holds it only weakly.
    ComponentWatcher watcher = new ComponentWatcher(this, component);
    componentWatchers.removeIf(reference -> reference.get() == null);
    componentWatchers.add(new WeakReference<>(watcher));
    return watcher.layer;
  }

  private JLayer<JComponent> createLayer(JComponent component) {
    // Each layer gets its own forwarder instance, an inner class bound to this engine.
    JLayer<JComponent> layer = new JLayer<>(component, new LayerEventForwarder());
    layer.setName("pipper.hoverLayer");
    layer.setLayerEventMask(layerEventMask);
    // The tree is tagged before the layer is returned, so its tooltips are already redirected when
    // the layer is first shown.
    attachTree(component, true);
    FontSafe.applyTo(component);
    return layer;
  }

  private void hideIfAffected(JLayer<?> layer, Component changed) {
    if (hoverComponent == null)
      return;
    // Any hovered component inside this layer counts, so the changed component only matters for
    // hovers outside it; for example, removing a panel that contains the hovered button hides the
    // tip.
    boolean affected =
        SwingUtilities.isDescendingFrom(hoverComponent, layer) || hoverComponent == changed || changed != null
            && SwingUtilities.isDescendingFrom(hoverComponent, changed);
    if (affected)
      hideTip();
  }

  /**
   * Lists, tables and trees add and remove renderers in a CellRendererPane while painting; without
   * this filter every repaint would hide the tip and retag renderer components.
   */
  private static boolean isCellRendererEvent(AWTEvent event) {
    if (event instanceof ContainerEvent)
      return ((ContainerEvent) event).getContainer() instanceof CellRendererPane;
    if (event instanceof HierarchyEvent) {
      HierarchyEvent hierarchy = (HierarchyEvent) event;
      return hierarchy.getChanged() instanceof CellRendererPane
          || hierarchy.getChangedParent() instanceof CellRendererPane;
    }
    return false;
  }

  /**
   * Returns whether the component is registered with a hover engine.
   */
  public static boolean isInstalled(JComponent component) {
    return ownerOf(component) != null;
  }

  /**
   * True while the engine itself is clearing the component's Swing tooltip.
   */
  public static boolean isInternal(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(internalKey));
  }

  /**
   * Synchronizes hover-tip check boxes with the enabled state.
   */
  public void syncAll() {
    // Any visible tip is dropped first, before checkboxes change.
    hideTip();
    // Only checkboxes named "pipper.hoverTips" are set, to the current enabledSupplier value,
    // across window layers and standalone layers.
    for (WindowWatcher watcher : new ArrayList<>(windowWatchers.values()))
      syncCheckBox(watcher.layer);
    for (WeakReference<ComponentWatcher> reference : componentWatchers) {
      ComponentWatcher watcher = reference.get();
      if (watcher != null)
        syncCheckBox(watcher.layer);
    }
  }

  /**
   * Applies a font of the given size, at least 13, to components marked as hover-tip controls and
   * their children.
   */
  public void setFontSize(int size) {
    hideTip();
    // The size is clamped from below: 10 gives 13, 16 stays 16.
    Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(13, size));
    // Only window layers are walked; standalone layers and watched menus keep their fonts.
    for (WindowWatcher watcher : new ArrayList<>(windowWatchers.values()))
      applyFont(watcher.layer, font, false);
  }

  private void applyFont(Component component, Font font, boolean inherited) {
    // Once a component named as a control is found, every descendant receives the font too,
    // whatever its own name.
    boolean control = inherited | "pipper.hoverTips.control".equals(component.getName());
    if (control)
      component.setFont(font);
    if (component instanceof Container)
      for (Component child : ((Container) component).getComponents())
        applyFont(child, font, control);
  }

  private void syncCheckBox(Component component) {
    if (component instanceof JCheckBox && "pipper.hoverTips".equals(component.getName()))
      ((JCheckBox) component).setSelected(enabledSupplier.getAsBoolean());
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents())
        syncCheckBox(child);
    }
  }

  // ----- Tip registry ----------------------------------------------------

  public static void setTipText(JComponent component, String text) {
    // The text goes to FontSafe.setTooltipSource in both branches; attachTree later reads
    // FontSafe.getTooltipSource when it tags a component.
    FontSafe.setTooltipSource(component, text);
    HoverTips tips = ownerOf(component);
    // An untagged component keeps ordinary Swing tooltip behaviour.
    if (tips == null) {
      component.setToolTipText(text);
      return;
    }
    Object previous = component.getClientProperty(textKey);
    component.putClientProperty(textKey, text);
    if (component.getAccessibleContext() != null) {
      String accessible = component.getAccessibleContext().getAccessibleDescription();
      // The accessible description follows the tip only while it is null or still equal to the
      // previous tip; with previous "Save", a description "Save" is replaced but "Saves the file"
      // is kept.
      if (accessible == null || Objects.equals(accessible, previous))
        component.getAccessibleContext().setAccessibleDescription(text);
    }
    // Only clearing the text of the component currently hovered hides the tip; new non-empty text
    // is read at show time anyway.
    if (tips.hoverComponent == component && (text == null || text.isEmpty()))
      tips.hideTip();
  }

  public static String getTipText(JComponent component) {
    // A tagged component returns the stored text, because its Swing tooltip has been cleared.
    return ownerOf(component) == null ? component.getToolTipText()
        : (String) component.getClientProperty(textKey);
  }

  /**
   * True while Swing is asking for this component's tip or when no hover engine owns it.
   */
  public static boolean isQueryEnabled(JComponent component) {
    return ownerOf(component) == null || Boolean.TRUE.equals(component.getClientProperty(queryKey));
  }

  /**
   * Redirects a Swing tooltip value to the hover engine for a hosted component.
   */
  public static void setTipValue(JComponent component, Object text) {
    // Ignored for untagged components and while suppressToolTip is clearing the tooltip, so that
    // clearing never overwrites the stored text with null.
    if (ownerOf(component) == null || Boolean.TRUE.equals(component.getClientProperty(internalKey)))
      return;
    // Any non-String value, including null, clears the stored tip.
    setTipText(component, text instanceof String ? (String) text : null);
    suppressToolTip(component);
  }

  /**
   * Silences hover content for the component and its descendants.
   */
  public static void setQuiet(JComponent component, boolean quiet) {
    // False removes the property rather than storing FALSE, since isSuppressed only tests for
    // TRUE.
    component.putClientProperty(quietKey, quiet ? Boolean.TRUE : null);
    HoverTips tips = ownerOf(component);
    if (tips != null)
      tips.hideTip();
  }

  /**
   * Hides the tip owned by the nearest hosted ancestor, if any.
   */
  public static void hideTipsUnder(Component component) {
    // Stops at the first tagged ancestor; hideTip clears the engine's single hover state, so
    // whatever that engine shows disappears.
    for (Component current = component; current != null; current = current.getParent()) {
      if (current instanceof JComponent) {
        HoverTips tips = ownerOf((JComponent) current);
        if (tips != null) {
          tips.hideTip();
          return;
        }
      }
    }
  }

  private static HoverTips ownerOf(JComponent component) {
    // Only the component's own property is read, with no search up the parent chain.
    Object value = component.getClientProperty(ownerKey);
    return value instanceof HoverTips ? (HoverTips) value : null;
  }

  private static void suppressToolTip(JComponent component) {
    // The flag is cleared in finally, so it never outlives this call even if setToolTipText
    // throws.
    component.putClientProperty(internalKey, Boolean.TRUE);
    try {
      component.setToolTipText(null);
      // Unregistering stops the shared ToolTipManager from showing its own tooltip alongside the
      // hover popup.
      ToolTipManager.sharedInstance().unregisterComponent(component);
    } finally {
      component.putClientProperty(internalKey, null);
    }
  }

  /** Attaches or detaches a component tree to or from the hover tips that own it, if any. */
  public static void attachTreeToOwner(JComponent component, boolean attach) {
    HoverTips tips = ownerOf(component);
    if (tips != null)
      tips.attachTree(component, attach);
  }

  private void attachTree(Component component, boolean attach) {
    // Renderer subtrees are skipped for the same reason their events are filtered.
    if (component instanceof CellRendererPane)
      return;
    if (component instanceof JComponent) {
      JComponent current = (JComponent) component;
      // Components already owned by another engine are left alone on attach, and only this
      // engine's components are released on detach.
      if (attach && ownerOf(current) == null) {
        String original = FontSafe.getTooltipSource(current);
        // Tagging precedes setTipText, so that call takes the tagged branch and stores the text
        // instead of setting a Swing tooltip.
        current.putClientProperty(ownerKey, this);
        setTipText(current, original);
        suppressToolTip(current);
      } else if (!attach && ownerOf(current) == this) {
        String original = getTipText(current);
        current.putClientProperty(ownerKey, null);
        current.putClientProperty(textKey, null);
        // Detaching moves the stored text back into a normal Swing tooltip.
        current.setToolTipText(original);
      }
    }
    // Children are visited whether or not the parent changed, so a tree with mixed owners is still
    // fully walked.
    if (component instanceof Container)
      for (Component child : ((Container) component).getComponents())
        attachTree(child, attach);
  }

  // ----- Event state -----------------------------------------------------

  private void onMouse(MouseEvent event) {
    // Every mouse event first cancels any pending or visible tip; only a move or enter with no
    // buttons or modifier keys held may reschedule one, so a drag or a shift-move just hides.
    hideTip();
    if (closed || !enabledSupplier.getAsBoolean() || event.getID() != MouseEvent.MOUSE_MOVED
        && event.getID() != MouseEvent.MOUSE_ENTERED
        || event.getModifiersEx() != 0 || !(event.getSource() instanceof JComponent)
        || !isMenuFree((JComponent) event.getSource()))
      return;
    JComponent component = (JComponent) event.getSource();
    // The source must belong to this engine, be showing, and have no quiet or content-disabled
    // ancestor.
    if (ownerOf(component) != this || !component.isShowing()
        || isSuppressed(component))
      return;
    Object hit = component.getClientProperty(hitKey);
    // The hit test can veto a point, leaving the tip hidden until a later move passes it.
    if (hit instanceof Predicate && !((Predicate<Point>) hit).test(event.getPoint()))
      return;
    hoverComponent = component;
    hoverPoint = event.getPoint();
    hoverEvent = event;
    // restart resets the full delay, so continued movement keeps postponing the tip.
    timer.restart();
  }

  private boolean isMenuFree(JComponent target) {
    // With no menu selected, anything may show a tip; otherwise only components inside a selected
    // popup that this engine watches may, so the window beneath an open menu shows none.
    MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
    if (path.length == 0)
      return true;
    for (MenuElement element : path) {
      Component component = element.getComponent();
      if (component instanceof JPopupMenu && menuWatchers.containsKey(component)
          && SwingUtilities.isDescendingFrom(target, component))
        return true;
    }
    return false;
  }

  private void watchMenu(JPopupMenu menu) {
    if (closed || menuWatchers.containsKey(menu))
      return;
    MenuWatcher watcher = new MenuWatcher(menu);
    menuWatchers.put(menu, watcher);
    watcher.attach();
  }

  private void unwatchMenu(JPopupMenu menu) {
    MenuWatcher watcher = menuWatchers.remove(menu);
    if (watcher != null)
      watcher.detach();
  }

  private static boolean isSuppressed(Component component) {
    // One quiet or content-disabled ancestor anywhere up the chain suppresses the whole subtree.
    for (Component current = component; current != null; current = current.getParent())
      if (current instanceof JComponent && (Boolean.TRUE.equals(
          ((JComponent) current).getClientProperty(quietKey))
          || Boolean.FALSE.equals(((JComponent) current).getClientProperty(contentEnabledKey))))
        return true;
    return false;
  }

  private void showTip() {
    // Conditions are rechecked because the delay may have let things change; for example, a scroll
    // that moves the stored point outside the visible rectangle cancels the tip.
    if (closed || !enabledSupplier.getAsBoolean() || hoverComponent == null
        || !hoverComponent.isShowing() || isSuppressed(hoverComponent)
        || !hoverComponent.getVisibleRect().contains(hoverPoint)
        || !isMenuFree(hoverComponent)) {
      hideTip();
      return;
    }
    String text;
    // The query flag lets the Hover* subclasses return their per-item text for this one call;
    // finally removes it even if the component throws.
    hoverComponent.putClientProperty(queryKey, Boolean.TRUE);
    try {
      text = hoverComponent.getToolTipText(hoverEvent);
    } finally {
      hoverComponent.putClientProperty(queryKey, null);
    }
    // A null dynamic answer falls back to the text stored by setTipText.
    if (text == null)
      text = getTipText(hoverComponent);
    if (text == null || text.isEmpty()) {
      hideTip();
      return;
    }
    // The popup is kept so hideTip can hide it; the text passes through FontSafe.toDisplayable
    // with the component's font first.
    popup = popupFactory.show(hoverComponent, FontSafe.toDisplayable(hoverComponent.getFont(), text),
        hoverPoint);
  }

  private void hideTip() {
    timer.stop();
    hoverComponent = null;
    hoverPoint = null;
    hoverEvent = null;
    // The field is cleared before hide, so a hideTip reached during hide finds no popup; any
    // Throwable from hide is swallowed so teardown continues.
    Popup current = popup;
    popup = null;
    if (current != null)
      try {
        current.hide();
      } catch (Throwable ignored) {}
  }

  @Override
  public void close() {
    // Repeat calls return at once; the flag is set first so events arriving during teardown are
    // dropped.
    if (closed)
      return;
    closed = true;
    hideTip();
    MenuSelectionManager.defaultManager().removeChangeListener(selectionListener);
    // Copies are iterated because uninstall removes entries from the maps being walked.
    for (WindowWatcher window : new ArrayList<>(windowWatchers.values()))
      window.uninstall();
    windowWatchers.clear();
    for (JPopupMenu menu : new ArrayList<>(menuWatchers.keySet())) {
      // Each watched menu is hidden before its listeners are removed and its tree untagged.
      menu.setVisible(false);
      unwatchMenu(menu);
    }
    for (WeakReference<ComponentWatcher> reference : componentWatchers) {
      ComponentWatcher watcher = reference.get();
      if (watcher != null)
        watcher.uninstall();
    }
    componentWatchers.clear();
  }

  /** Positioning policy that shows a tip popup. */
  @FunctionalInterface
  public interface TipPlacement {
    /**
     * Receives the hovered component, text already run through FontSafe.toDisplayable, and the
     * mouse point in the owner's coordinates.
     */
    Popup show(JComponent owner, String html, Point mouse);
  }

  /**
   * Component-scoped layer that detaches its hover state while the layer has no parent or is not
   * displayable.
   */
  private static final class ComponentWatcher implements HierarchyListener {
    /**
     * Cleared by uninstall; a cleared or closed engine makes the next relevant hierarchy change
     * uninstall this watcher.
     */
    final WeakReference<HoverTips> owner;
    final JLayer<JComponent> layer;
    /**
     * True while the layer has a forwarder UI, an event mask, and a tagged view tree.
     */
    boolean installed;

    ComponentWatcher(HoverTips owner, JComponent component) {
      this.owner = new WeakReference<>(owner);
      layer = owner.createLayer(component);
      installed = true;
      layer.addHierarchyListener(this);
    }

    @Override
    public void hierarchyChanged(HierarchyEvent event) {
      // Only parent and displayability changes matter; showing or bounds changes are ignored.
      if ((event.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED
          | HierarchyEvent.DISPLAYABILITY_CHANGED)) == 0)
        return;
      HoverTips tips = owner.get();
      if (tips == null || tips.closed) {
        uninstall();
        return;
      }
      tips.hideTip();
      // Removing the layer from its parent makes it inactive, so the tree is untagged and the UI
      // dropped; adding it back builds a fresh forwarder and retags the tree.
      boolean active = layer.getParent() != null && layer.isDisplayable();
      if (!active && installed) {
        layer.setLayerEventMask(0);
        tips.attachTree(layer.getView(), false);
        layer.setUI(null);
        installed = false;
      } else if (active && !installed) {
        layer.setUI(tips.new LayerEventForwarder());
        layer.setLayerEventMask(layerEventMask);
        tips.attachTree(layer.getView(), true);
        FontSafe.applyTo(layer.getView());
        installed = true;
      }
    }

    /**
     * Safe to reach from hierarchyChanged and from close; the tree is untagged only if it is still
     * tagged.
     */
    void uninstall() {
      layer.removeHierarchyListener(this);
      layer.setLayerEventMask(0);
      HoverTips tips = owner.get();
      if (tips != null && installed)
        tips.attachTree(layer.getView(), false);
      layer.setUI(null);
      installed = false;
      owner.clear();
    }
  }

  /** Per-window installer and window lifecycle listener. */
  private final class WindowWatcher {
    private final Window window;
    private final RootPaneContainer rootContainer;
    private JLayer<JComponent> layer;
    /**
     * Set while updateContent or uninstall replaces the content pane, so the container listener
     * does not react to those changes.
     */
    private boolean updating;

    private final ContainerAdapter containerListener = new ContainerAdapter() {
      @Override
      public void componentAdded(ContainerEvent event) {
        // The content pane lives in the layered pane, so an application setContentPane shows up
        // here and the new pane gets wrapped.
        if (!updating && rootContainer.getContentPane() != layer)
          updateContent();
      }
    };

    /**
     * Opening, activation, focus loss and deactivation hide the tip; closing removes the window's
     * layer.
     */
    private final WindowAdapter windowListener = new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent event) {
        hideTip();
      }

      @Override
      public void windowActivated(WindowEvent event) {
        hideTip();
      }

      @Override
      public void windowDeactivated(WindowEvent event) {
        hideTip();
      }

      @Override
      public void windowLostFocus(WindowEvent event) {
        hideTip();
      }

      @Override
      public void windowClosed(WindowEvent event) {
        uninstall();
      }
    };

    /**
     * Moving, resizing, hiding or showing the window hides the tip, since a popup placed earlier
     * would no longer sit under the pointer.
     */
    private final ComponentAdapter componentListener = new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent event) {
        hideTip();
      }

      @Override
      public void componentResized(ComponentEvent event) {
        hideTip();
      }

      @Override
      public void componentHidden(ComponentEvent event) {
        hideTip();
      }

      @Override
      public void componentShown(ComponentEvent event) {
        hideTip();
      }
    };

    WindowWatcher(Window window, RootPaneContainer rootContainer) {
      this.window = window;
      this.rootContainer = rootContainer;
    }

    void install() {
      updateContent();
      rootContainer.getLayeredPane().addContainerListener(containerListener);
      window.addWindowListener(windowListener);
      // WindowAdapter implements both listener interfaces, so one object covers window and focus
      // events.
      window.addWindowFocusListener(windowListener);
      window.addComponentListener(componentListener);
    }

    void updateContent() {
      Container content = rootContainer.getContentPane();
      // Returns when the pane is already this layer, or is not a JComponent that can be wrapped.
      if (content == layer || !(content instanceof JComponent))
        return;
      updating = true;
      try {
        // The previous layer is fully dismantled, untagging its view, before the new content is
        // wrapped.
        if (layer != null) {
          layer.setLayerEventMask(0);
          attachTree(layer.getView(), false);
          layer.setUI(null);
          layer.setView(null);
        }
        layer = createLayer((JComponent) content);
        rootContainer.setContentPane(layer);
      } finally {
        updating = false;
      }
    }

    void uninstall() {
      // The field is cleared first, so a second uninstall, such as close after windowClosed,
      // returns at once.
      JLayer<JComponent> current = layer;
      if (current == null)
        return;
      layer = null;
      updating = true;
      rootContainer.getLayeredPane().removeContainerListener(containerListener);
      window.removeWindowListener(windowListener);
      window.removeWindowFocusListener(windowListener);
      window.removeComponentListener(componentListener);
      try {
        hideTip();
        current.setLayerEventMask(0);
        JComponent content = current.getView();
        try {
          attachTree(content, false);
          // The original content is restored only while this layer is still the content pane, so a
          // pane set by the application is left in place.
          if (content != null && rootContainer.getContentPane() == current)
            rootContainer.setContentPane(content);
        } finally {
          // Nested finally blocks detach the view even if removing the UI throws.
          try {
            current.setUI(null);
          } finally {
            current.setView(null);
          }
        }
      } finally {
        // The map entry is removed only if it still maps to this watcher, and the root pane tag
        // only if it still names this engine.
        windowWatchers.remove(window, this);
        if (!windowWatchers.containsKey(window)
            && rootContainer.getRootPane().getClientProperty(ownerKey) == HoverTips.this)
          rootContainer.getRootPane().putClientProperty(ownerKey, null);
      }
    }
  }

  /**
   * Forwards layer events to the engine: container adds and removes tag or untag the child, mouse
   * events go to onMouse, hierarchy changes hide affected tips, and keys hide.
   */
  private final class LayerEventForwarder extends LayerUI<JComponent> {
    @Override
    public void eventDispatched(AWTEvent event, JLayer<? extends JComponent> layer) {
      if (closed || isCellRendererEvent(event))
        return;
      if (event instanceof ContainerEvent) {
        ContainerEvent containerEvent = (ContainerEvent) event;
        hideIfAffected(layer, containerEvent.getChild());
        // Added children are tagged and removed ones untagged, so tooltips set on later components
        // are redirected too.
        attachTree(containerEvent.getChild(),
            containerEvent.getID() == ContainerEvent.COMPONENT_ADDED);
        if (containerEvent.getID() == ContainerEvent.COMPONENT_ADDED)
          FontSafe.applyTo(containerEvent.getChild());
      } else if (event instanceof MouseEvent) {
        onMouse((MouseEvent) event);
      } else if (event instanceof HierarchyEvent) {
        hideIfAffected(layer, ((HierarchyEvent) event).getChanged());
      } else if (event instanceof KeyEvent) {
        hideTip();
      }
    }
  }

  /** Routes mouse events from the components of a tracked popup menu. */
  private final class MenuWatcher {
    final JPopupMenu menu;
    final List<Component> watched = new ArrayList<>();
    final MouseAdapter listener = new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent event) {
        onMouse(event);
      }

      @Override
      public void mouseDragged(MouseEvent event) {
        onMouse(event);
      }

      @Override
      public void mouseEntered(MouseEvent event) {
        onMouse(event);
      }

      // Leaving a menu item or pressing or releasing a button over one hides the tip.
      @Override
      public void mouseExited(MouseEvent event) {
        hideTip();
      }

      @Override
      public void mousePressed(MouseEvent event) {
        hideTip();
      }

      @Override
      public void mouseReleased(MouseEvent event) {
        hideTip();
      }
    };

    MenuWatcher(JPopupMenu menu) {
      this.menu = menu;
    }

    void attach() {
      attachTree(menu, true);
      FontSafe.applyTo(menu);
      watch(menu);
    }

    /**
     * The tree is walked once on attach; every visited component is recorded so detach removes
     * exactly these listeners.
     */
    void watch(Component component) {
      watched.add(component);
      component.addMouseListener(listener);
      component.addMouseMotionListener(listener);
      if (component instanceof Container)
        for (Component child : ((Container) component).getComponents())
          watch(child);
    }

    void detach() {
      hideTip();
      for (Component component : watched) {
        component.removeMouseListener(listener);
        component.removeMouseMotionListener(listener);
      }
      watched.clear();
      // After the listeners are gone, the menu tree is handed back to Swing tooltips.
      attachTree(menu, false);
    }
  }

  /** JTabbedPane that yields its tips only to the hover engine's query when hosted. */
  public static class HoverTabbedPane extends JTabbedPane {
    @Override
    public String getToolTipText(MouseEvent event) {
      // Yields text only during showTip's query or when no engine owns this pane; every other
      // caller gets null while it is hosted.
      return isQueryEnabled(this) ? super.getToolTipText(event) : null;
    }
  }

  /** JList that yields its tips only to the hover engine's query when hosted. */
  public static class HoverList<E> extends JList<E> {
    public HoverList() {}

    public HoverList(ListModel<E> model) {
      super(model);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
      // Same rule as HoverTabbedPane: text only for the engine's query or when unowned.
      return isQueryEnabled(this) ? super.getToolTipText(event) : null;
    }
  }

  /** JTable whose cells and header yield tips only to the hover engine's query when hosted. */
  public static class HoverTable extends JTable {
    public HoverTable() {}

    public HoverTable(TableModel model) {
      super(model);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
      // Same rule for table cells.
      return isQueryEnabled(this) ? super.getToolTipText(event) : null;
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
      // The header is a separate component with its own tag and query flag, so it needs its own
      // override checked against itself.
      return new JTableHeader(columnModel) {
        @Override
        public String getToolTipText(MouseEvent event) {
          return isQueryEnabled(this) ? super.getToolTipText(event) : null;
        }
      };
    }
  }
}
