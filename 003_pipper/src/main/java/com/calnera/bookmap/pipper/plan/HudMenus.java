package com.calnera.bookmap.pipper.plan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.hud.HudHitTester;
import com.calnera.bookmap.pipper.hud.HudHitTester.HudSection;
import com.calnera.bookmap.pipper.hud.ReadoutPopupMenu;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

/**
 * The readout's right-click menu: a "Show in HUD" submenu plus the options for the line that
 * was right-clicked. Every helper is static and driven by a {@link MenuContext}.
 *
 * <ul>
 *   <li>The toggles and choices write display settings through the model and notify the
 *       {@link MenuContext}.</li>
 *   <li>"All display settings…" and "Settings for this line…" go through {@link #applyLine}, which
 *       dismisses the popup, selects the line's settings section and scrolls to the matching
 *       panel with {@link SettingsPanel#findHeader}.</li>
 * </ul>
 */
public final class HudMenus {

    // Menu labels.
    public static final String ALL_SETTINGS = "All display settings…";
    /**
     * These labels are public so other code can find or match menu entries by their text.
     */
    public static final String SMALLER_TEXT = "Smaller text";
    public static final String LARGER_TEXT = "Larger text";
    public static final String MIN_TEXT = "Min";
    public static final String SHOW_IN_HUD = "Show in HUD";
    public static final String SHOW_DOLLARS = "Show $ amounts (off = points / ticks)";
    public static final String RISK_REWARD_LINES = "Risk / reward $ lines";
    public static final String PRICES_LINE = "Entry / Stop / Target prices";
    public static final String LEDGER_LINE = "Trade ledger (started / hit / open / banked / risk)";
    public static final String SETUP_DROPDOWNS = "Show Setup and quick review dropdowns in HUD";
    public static final String CLOSED_REVIEW = "Show closed-trade review (past performance)";
    public static final String SMALLEST_SIZE = "Smallest size: 9 pt";
    public static final String LARGEST_SIZE = "Largest size: 30 pt";

    // Settings section and panel names.
    static final String HUD_TITLE = "HUD";
    static final String LIVE_TITLE = "Live";
    static final String SHOW_IN_READOUT = "Show in readout";
    static final String HUD_READOUT = "HUD readout";
    static final String RR_COLORS = "R:R colors";

    /**
     * Client-property key under which the installed ReadoutPopupMenu is kept, so detachLineMenu
     * can find and close it later.
     */
    private static final String LINE_MENU_PROPERTY = "pipper.hud.lineMenu";

    private HudMenus() {
    }

    /**
     * Wraps the host's callbacks in a {@link MenuContext}.
     *
     * @param modelSupplier returns the settings model the menu reads and writes
     * @param changeListener notified with a setting key after a display change
     * @param dismissAction closes the hovering popup before the settings window is opened
     * @param windowSupplier the settings window to open to a section, or null
     * @param translator localization for the labels, as in {@link MenuContext#translate}
     * @param extraMenuSupplier optional extra menu content (the Exits lines), or null
     * @return a context ready to build and open the menu
     */
    public static MenuContext newMenuContext(Supplier<DisplaySettings> modelSupplier,
                                             Consumer<String> changeListener,
                                             Runnable dismissAction,
                                             Supplier<Window> windowSupplier,
                                             UnaryOperator<String> translator,
                                             Supplier<JPopupMenu> extraMenuSupplier) {
        return new MenuContext() {
            @Override
            public DisplaySettings getModel() {
                return modelSupplier.get();
            }

            @Override
            public void notifyChange(String settingId) {
                changeListener.accept(settingId);
            }

            @Override
            public void dismiss() {
                dismissAction.run();
            }

            @Override
            public Window getWindow() {
                return windowSupplier.get();
            }

            @Override
            public String translate(String key) {
                return translator.apply(key);
            }

            @Override
            public JPopupMenu getExtraMenu() {
                return extraMenuSupplier == null ? null : extraMenuSupplier.get();
            }
        };
    }

    /**
     * Maps a readout line to the settings section it lives in and the panel to scroll to.
     */
    public static LineInfo lineInfoFor(HudSection section) {
        // A null section is treated as NONE, so it reaches the default branch: the HUD section
        // with no panel to scroll to.
        switch (section == null ? HudSection.NONE : section) {
            case TARGET_RR:
                return new LineInfo(HUD_TITLE, RR_COLORS);
            case RISK_REWARD:
            case PRICES:
            case LEDGER:
            case TRADE_2:
            case SETUP:
                return new LineInfo(HUD_TITLE, SHOW_IN_READOUT);
            case EXITS:
            case TRADE_CARD:
                return new LineInfo(HUD_TITLE, HUD_READOUT);
            case WARNINGS:
                // Warnings live in a different section, and a null panel name means applyLine
                // opens that section without scrolling.
                return new LineInfo(LIVE_TITLE, null);
            default:
                return new LineInfo(HUD_TITLE, null);
        }
    }

    /**
     * Attaches the readout's right-click menu to {@code hud}, replacing any line menu installed
     * on it before.
     *
     * @param hud the HUD label that receives the right-click
     * @param menuContext the context whose callbacks reach the host and model
     */
    public static void attachLineMenu(JLabel hud, MenuContext menuContext) {
        // Closing any earlier menu first means repeated attaches never leave two menus answering
        // the same right-click.
        detachLineMenu(hud);
        // The menu is rebuilt on every right-click from the line under the pointer, so check
        // states and radio choices always reflect the model at that moment.
        hud.putClientProperty(LINE_MENU_PROPERTY, ReadoutPopupMenu.install(hud,
                event -> buildMenu(HudHitTester.hitTest(hud, event.getPoint()), menuContext)));
    }

    /**
     * Detaches whatever readout line menu is installed on {@code label}: the client property is
     * cleared and the installed menu is closed. Only the menu this class tracks is touched.
     * Off the EDT the teardown is posted to the EDT.
     */
    public static void detachLineMenu(JComponent label) {
        if (label == null) {
            return;
        }
        // The property is read inside the runnable, so a teardown posted to the EDT closes
        // whatever is installed when it runs, not when it was posted.
        Runnable teardown = () -> {
            try {
                Object installed = label.getClientProperty(LINE_MENU_PROPERTY);
                label.putClientProperty(LINE_MENU_PROPERTY, null);
                // Anything other than a ReadoutPopupMenu under the key is only cleared, never
                // closed.
                if (installed instanceof ReadoutPopupMenu) {
                    ((ReadoutPopupMenu) installed).close();
                }
            } catch (Throwable ignore) {
                // Teardown is best-effort UI cleanup.
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            teardown.run();
        } else {
            SwingUtilities.invokeLater(teardown);
        }
    }

    /** Builds the menu for the section found under the click; {@code NONE} yields just the summary items. */
    public static JPopupMenu buildMenu(HudSection section, MenuContext menuContext) {
        // NONE, for example a click between lines, leaves out the "This line" submenu and keeps
        // only the global items.
        HudSection target = section == null ? HudSection.NONE : section;
        DisplaySettings model = menuContext.getModel();
        JPopupMenu menu = Popups.createPopupMenu();

        // 1) Global quick toggle: $ amounts.
        menu.add(checkItem(menuContext, model, SHOW_DOLLARS, "showDollars"));

        // 2) "Show in HUD" submenu.
        addHudSubmenu(menu, menuContext, model);

        // 3) Settings shortcut.
        JMenuItem settings = ReadoutPopupMenu.createMenuItem(ALL_SETTINGS);
        // NONE opens the HUD section without scrolling to any panel.
        settings.addActionListener(event -> applyLine(menuContext, HudSection.NONE));
        menu.add(settings);

        // 4) This line's options.
        if (target != HudSection.NONE) {
            JMenu lineMenu = Popups.createMenu("This line: " + lineTitle(target));
            JPopupMenu linePopup = lineMenu.getPopupMenu();
            addLineItems(linePopup, target, menuContext, model);
            // The separator is added only when there are line items, so "Settings for this line…"
            // is never preceded by a lone separator.
            if (linePopup.getComponentCount() > 0) {
                linePopup.addSeparator();
            }
            JMenuItem openLine = ReadoutPopupMenu.createMenuItem("Settings for this line…");
            openLine.addActionListener(event -> applyLine(menuContext, target));
            linePopup.add(openLine);
            menu.addSeparator();
            menu.add(lineMenu);
        }
        return menu;
    }

    /** Short line title used in the "This line" submenu heading. */
    private static String lineTitle(HudSection section) {
        switch (section) {
            case TARGET_RR:
                return "Target R:R";
            case RISK_REWARD:
                return "Risk / reward";
            case PRICES:
                return "Entry / Stop / Target prices";
            case LEDGER:
                return "Trade ledger";
            case TRADE_2:
                return "Trade result";
            case SETUP:
                return "Setup and quick review";
            case EXITS:
                return "Exits and runners";
            case TRADE_CARD:
                return "Closed-trade card";
            case WARNINGS:
                return "Warnings";
            default:
                return "HUD";
        }
    }

    /** The section-specific quick options for the clicked line. */
    private static void addLineItems(JPopupMenu linePopup, HudSection section,
                                     MenuContext menuContext, DisplaySettings model) {
        switch (section) {
            case TARGET_RR:
                addChoiceGroup(linePopup, menuContext, model, "R:R shows", "rrHeadline",
                        RrHeadlineSetting.labels(), RrHeadlineSetting.values());
                break;
            case RISK_REWARD:
                linePopup.add(checkItem(menuContext, model, RISK_REWARD_LINES, "showRiskReward"));
                break;
            case PRICES:
                linePopup.add(checkItem(menuContext, model, PRICES_LINE, "showPrices"));
                break;
            case LEDGER:
                linePopup.add(checkItem(menuContext, model, LEDGER_LINE, "showLedger"));
                break;
            case SETUP:
                linePopup.add(checkItem(menuContext, model, SETUP_DROPDOWNS, "showHudSetupSelector"));
                break;
            case EXITS:
                // Container.add takes a component out of its previous parent, so these items move
                // out of the extra menu. getComponents() returns an array, so the loop is not
                // affected as the source empties.
                JPopupMenu extra = menuContext.getExtraMenu();
                if (extra != null) {
                    for (Component item : extra.getComponents()) {
                        linePopup.add(item);
                    }
                }
                break;
            case TRADE_CARD:
                addChoiceGroup(linePopup, menuContext, model, "Trade card amounts", "tradeCardAmounts",
                        TradeCardAmountSetting.labels(), TradeCardAmountSetting.values());
                linePopup.add(checkItem(menuContext, model, CLOSED_REVIEW, "showClosedReview"));
                break;
            default:
                break;
        }
    }

    /** "Show in HUD": the trade lines plus the closed-trade review. */
    private static void addHudSubmenu(JPopupMenu menu, MenuContext menuContext, DisplaySettings model) {
        JMenu showIn = Popups.createMenu(SHOW_IN_HUD);
        // The same keys as the per-line check items, so both places toggle one setting.
        showIn.add(checkItem(menuContext, model, LEDGER_LINE, "showLedger"));
        showIn.add(checkItem(menuContext, model, RISK_REWARD_LINES, "showRiskReward"));
        showIn.add(checkItem(menuContext, model, PRICES_LINE, "showPrices"));
        showIn.add(checkItem(menuContext, model, CLOSED_REVIEW, "showClosedReview"));
        showIn.add(checkItem(menuContext, model, SETUP_DROPDOWNS, "showHudSetupSelector"));
        menu.add(showIn);
    }

    /** Builds a check-box item seeded from {@code key} whose action persists, notifies, and applies. */
    private static JCheckBoxMenuItem checkItem(MenuContext menuContext, DisplaySettings model,
                                               String label, String key) {
        // The model is captured when the menu is built. The action reads isSelected() after Swing
        // has toggled the item, so the new state is written.
        JCheckBoxMenuItem item = ReadoutPopupMenu.createCheckBoxItem(label, model.getBoolean(key));
        item.addActionListener(event -> applySetting(menuContext, model, key, item.isSelected()));
        return item;
    }

    /** Appends a disabled title and a grouped radio per {@code labels}/{@code values} pair. */
    private static void addChoiceGroup(JPopupMenu menu, MenuContext menuContext, DisplaySettings model,
                                       String title, String key, String[] labels, String[] values) {
        JMenuItem header = ReadoutPopupMenu.createMenuItem(title);
        header.setEnabled(false);
        menu.add(header);
        String current = model.getString(key);
        ButtonGroup group = new ButtonGroup();
        // Only pairs present in both arrays are added, so a length mismatch drops the extra
        // entries. If the stored value matches no entry, no radio starts selected.
        for (int i = 0; i < labels.length && i < values.length; i++) {
            final String value = values[i];
            JRadioButtonMenuItem item = ReadoutPopupMenu.createRadioItem(labels[i], value.equals(current));
            item.addActionListener(event -> applySetting(menuContext, model, key, value));
            // The ButtonGroup keeps at most one radio selected at a time.
            group.add(item);
            menu.add(item);
        }
    }

    /** Writes setting {@code key} only when it actually changes, then notifies + mirrors the settings panel. */
    static void applySetting(MenuContext menuContext, DisplaySettings model, String key, Object value) {
        // setValue returns false when the value did not change. In that case there is no
        // notification and no mirror into the settings window.
        if (!model.setValue(key, value)) {
            return; // no change → no churn
        }
        menuContext.notifyChange(key);
        // Sync the changed model into the settings window.
        SettingsMirror.applySettings(menuContext.getWindow(), model);
    }

    /**
     * "Open line settings": dismiss the hovering popup, open the launcher on the line's
     * section, and scroll to the matching panel.
     */
    static void applyLine(MenuContext menuContext, HudSection section) {
        LineInfo info = lineInfoFor(section);
        // Close the hover before the settings window is shown.
        menuContext.dismiss();
        Window window = menuContext.getWindow();
        LauncherMenus.selectTab(window, info.section);
        // Scroll to the panel on a later EDT pass.
        Container visibleContent = null;
        // Only windows with a root pane can be searched for visible content. For any other window,
        // or a null one, the tab is selected but nothing scrolls.
        if (window instanceof javax.swing.RootPaneContainer) {
            visibleContent = HoverTips.visibleContent((javax.swing.RootPaneContainer) window);
        }
        // Scrolling is skipped when there is no panel name (section top) or when the visible
        // content is not a tabbed pane.
        if (info.tabName != null && visibleContent instanceof javax.swing.JTabbedPane) {
            // The tab is captured now, just after selectTab, and scrolled on a later EDT pass.
            final Component tabContent =
                    ((javax.swing.JTabbedPane) visibleContent).getSelectedComponent();
            SwingUtilities.invokeLater(() -> scrollToTab(tabContent, info.tabName));
        }
    }

    /**
     * Scrolls an already-built tab to the group whose caption is {@code tabName}, using
     * {@link SettingsPanel#findHeader}. Operates on the tab's component directly.
     */
    static void scrollToTab(Component tabContent, String tabName) {
        // Content that is not a Container is passed on as null.
        JComponent header = SettingsPanel.findHeader(tabContent instanceof Container
                ? (Container) tabContent : null, tabName);
        if (header == null) {
            return;
        }
        // A header outside any scroll pane has no viewport, so there is nothing to scroll.
        JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, header);
        if (viewport == null || !(viewport.getView() instanceof JComponent)) {
            return;
        }
        JComponent view = (JComponent) viewport.getView();
        // Header bounds are in its parent's coordinates, so they are converted into the view's
        // space before scrolling.
        Rectangle bounds = SwingUtilities.convertRectangle(header.getParent(), header.getBounds(), view);
        // Only the view's scroll position changes, never its preferred size.
        view.scrollRectToVisible(new Rectangle(bounds.x, bounds.y, Math.max(1, bounds.width), viewport.getExtentSize().height));
    }

    /**
     * What the right-click menu needs from the host.
     */
    public interface MenuContext {
        /** The settings model the menu reads and writes. */
        DisplaySettings getModel();

        /** Fired with a setting key after a display change. */
        void notifyChange(String settingId);

        /** Closes the hovering popup before a dialog opens. */
        void dismiss();

        /** The settings window to open to a section, or null. */
        Window getWindow();

        /** Localization for menu labels. */
        String translate(String key);

        /** Optional extra content for the "This line" submenu (the Exits lines); null if none. */
        default JPopupMenu getExtraMenu() {
            // By default there is no extra content, so the Exits submenu holds only its settings
            // item.
            return null;
        }
    }

    /** A settings section plus the panel to scroll to ({@code null} scrolls to the section top). */
    public static final class LineInfo {
        public final String section;
        public final String tabName;

        LineInfo(String section, String tabName) {
            this.section = section;
            this.tabName = tabName;
        }

    }
}
